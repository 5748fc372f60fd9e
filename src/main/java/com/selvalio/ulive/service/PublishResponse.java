/*
 * Holds the controller's verdict as immutable fields, builds it from a JSON body, and computes the
 * uppercase hex MD5 string used as a request signature.
 */
package com.selvalio.ulive.service;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** The publish controller's answer: whether this client may publish. */
public final class PublishResponse {
    public final boolean success;
    public final int code;
    public final String message;

    public PublishResponse(boolean success, int code, String message) {
        this.success = success;
        this.code = code;
        this.message = message;
    }

    /** Reads {"success": .., "code": .., "message": ..}. */
    static PublishResponse parse(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        // success and code are required, so a body missing either throws JSONException; message
        // becomes an empty string when absent.
        return new PublishResponse(object.getBoolean("success"), object.getInt("code"), object.optString("message"));
    }

    /** The request's signature: MD5 of host, secret key and timestamp, in hex. */
    public static String computeSignature(String host, String secret, String ts) {
        try {
            // A null secret counts as empty, while a null host or ts is concatenated as the text
            // "null".
            byte[] digest = MessageDigest.getInstance("MD5").digest((host + (secret == null ? "" : secret) + ts).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // %02X renders each signed byte unsigned as two uppercase digits, e.g. -1 as FF,
                // so the 16-byte digest always gives 32 characters.
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected in practice.
            throw new IllegalStateException(e);
        }
    }
}
