/*
 * Stand-in for the streaming SDK's publish controller, its licence server (not rebuilt here): a small
 * HTTP server on this machine, at the address the app's manifest names, that refuses every client.
 */
package com.selvalio.ulive.service;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class PublishControllerStandIn {
    /** The port of the manifest's com.selvalio.ulive.PUBLISH_CONTROLLER address. */
    public static final int PORT = 18935;
    private final HttpServer server;

    public PublishControllerStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/", exchange -> {
            byte[] body = "{\"success\":false,\"code\":403,\"message\":\"this client has no publish licence\"}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(403, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }
}
