package com.selvalio.ulive.packets.rtmp;

import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/** Publishes the encoded stream to an RTMP server from its work thread. */
public final class RtmpPublisher {
    public final Object lock = new Object();
    public HandlerThread workThread;
    public WorkHandler workHandler;

    public interface PublisherListener {
        /** 0 when the server accepted the stream. */
        void onConnectResult(int result);

        void onSendFailed();

        /** 0 when the stream was closed cleanly. */
        void onStopResult(int result);

        /** The send queue is full and frames are dropped. */
        void onNetworkBlock();
    }

    /** Queues an Annex-B video access unit, presented at ptsMs. */
    public void sendVideo(byte[] annexB, long ptsMs) {
        synchronized (lock) {
            if (workHandler != null) {
                workHandler.send(WorkHandler.MSG_VIDEO, annexB, ptsMs, false);
            }
        }
    }

    /** Queues AAC data: its AudioSpecificConfig when config is true, else a raw frame. */
    public void sendAudio(byte[] aac, long ptsMs, boolean config) {
        synchronized (lock) {
            if (workHandler != null) {
                workHandler.send(WorkHandler.MSG_AUDIO, aac, ptsMs, config);
            }
        }
    }

    public String getServerIpAddress() {
        return workHandler == null ? null : workHandler.serverIp;
    }

    /** Bytes per second sent over the last second. */
    public float getUploadSpeed() {
        return workHandler == null ? 0f : workHandler.speed;
    }

    public float getBufferedDataSize() {
        return workHandler == null ? 0f : workHandler.queuedBytes.get();
    }

    /** Seconds since the stream was published. */
    public int getPublishTime() {
        return workHandler == null || workHandler.publishStartMs == 0 ? 0
                : (int) ((SystemClock.elapsedRealtime() - workHandler.publishStartMs) / 1000);
    }

    public static final class WorkHandler extends Handler {
        static final int MSG_CONNECT = 1;
        static final int MSG_VIDEO = 2;
        static final int MSG_AUDIO = 3;
        static final int MSG_DISCONNECT = 4;
        private static final int OUT_CHUNK_SIZE = 4096;

        private final int queueSize;
        private final RtmpPacketFactory factory;
        private final AtomicInteger queued = new AtomicInteger();
        final AtomicLong queuedBytes = new AtomicLong();
        private PublisherListener listener;
        private Socket socket;
        private DataInputStream in;
        private OutputStream out;
        private int inChunkSize = 128;
        private long bytesRead;
        private long ackWindow = Long.MAX_VALUE;
        private long lastAck;
        private int streamId;
        private final Map<Integer, int[]> inHeaders = new HashMap<>();
        private final Map<Integer, java.io.ByteArrayOutputStream> inMessages = new HashMap<>();
        volatile String serverIp;
        volatile long publishStartMs;
        volatile float speed;
        private long speedWindowStart;
        private long speedWindowBytes;

        public WorkHandler(int queueSize, RtmpPacketFactory factory, Looper looper) {
            super(looper);
            this.queueSize = queueSize;
            this.factory = factory;
        }

        public void setListener(PublisherListener listener) {
            this.listener = listener;
        }

        public void connect(String streamUrl, String publishUrl) {
            obtainMessage(MSG_CONNECT, new String[] {streamUrl, publishUrl}).sendToTarget();
        }

        public void disconnect() {
            sendEmptyMessage(MSG_DISCONNECT);
        }

        void send(int what, byte[] data, long ptsMs, boolean config) {
            if (queued.get() >= queueSize) {
                // Heard on this thread, not the encoder's: the listener may wait for a lock that a stop holds while it waits for the encoder.
                post(listener::onNetworkBlock);
                return;
            }
            queued.incrementAndGet();
            queuedBytes.addAndGet(data.length);
            obtainMessage(what, config ? 1 : 0, 0, new Object[] {data, ptsMs}).sendToTarget();
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CONNECT:
                    String[] urls = (String[]) msg.obj;
                    try {
                        open(urls[0], urls[1]);
                        listener.onConnectResult(0);
                    } catch (IOException | IllegalArgumentException e) {
                        close();
                        listener.onConnectResult(-1);
                    }
                    break;
                case MSG_VIDEO:
                case MSG_AUDIO:
                    Object[] frame = (Object[]) msg.obj;
                    byte[] data = (byte[]) frame[0];
                    queued.decrementAndGet();
                    queuedBytes.addAndGet(-data.length);
                    if (socket == null || publishStartMs == 0) {
                        break;
                    }
                    int timestamp = (int) Math.max(0, (Long) frame[1]);
                    try {
                        if (msg.what == MSG_VIDEO) {
                            for (byte[] tag : factory.video(data)) {
                                write(6, 9, streamId, timestamp, tag);
                            }
                        } else {
                            write(4, 8, streamId, timestamp, factory.audio(data, msg.arg1 == 1));
                        }
                    } catch (IOException e) {
                        close();
                        listener.onSendFailed();
                    }
                    break;
                case MSG_DISCONNECT:
                    int result = 0;
                    if (socket != null) {
                        try {
                            write(3, 20, 0, 0, factory.deleteStream(streamId));
                        } catch (IOException e) {
                            result = -1;
                        }
                    }
                    close();
                    listener.onStopResult(result);
                    break;
                default:
                    break;
            }
        }

        /** Connects, shakes hands, and publishes the stream named by the rest of streamUrl. */
        private void open(String streamUrl, String publishUrl) throws IOException {
            Uri uri = Uri.parse(publishUrl);
            String app = uri.getPath().substring(1);
            String prefix = "/" + app + "/";
            int at = streamUrl.indexOf(prefix, streamUrl.indexOf("//") + 2);
            String streamName = at < 0 ? "" : streamUrl.substring(at + prefix.length());
            socket = new Socket();
            socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort() < 0 ? 1935 : uri.getPort()), 5000);
            socket.setSoTimeout(10000);
            serverIp = socket.getInetAddress().getHostAddress();
            in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            out = new BufferedOutputStream(socket.getOutputStream());
            handshake();
            write(2, 1, 0, 0, new byte[] {0, 0, OUT_CHUNK_SIZE >> 8 & 0xff, 0});
            write(3, 20, 0, 0, factory.connect(app, publishUrl));
            expectResult("_result");
            write(3, 20, 0, 0, factory.createStream());
            List<Object> created = expectResult("_result");
            streamId = ((Double) created.get(3)).intValue();
            write(8, 20, streamId, 0, factory.publish(streamName));
            List<Object> status = expectResult("onStatus");
            Object info = status.size() > 3 ? status.get(3) : null;
            if (!(info instanceof Map) || !"NetStream.Publish.Start".equals(((Map<?, ?>) info).get("code"))) {
                throw new IOException("publish refused: " + info);
            }
            write(4, 18, streamId, 0, factory.metaData());
            publishStartMs = SystemClock.elapsedRealtime();
        }

        private void handshake() throws IOException {
            byte[] c1 = new byte[1536];
            new Random().nextBytes(c1);
            int time = (int) SystemClock.uptimeMillis();
            c1[0] = (byte) (time >>> 24);
            c1[1] = (byte) (time >>> 16);
            c1[2] = (byte) (time >>> 8);
            c1[3] = (byte) time;
            c1[4] = c1[5] = c1[6] = c1[7] = 0;
            out.write(3);
            out.write(c1);
            out.flush();
            byte[] s0s1 = new byte[1537];
            in.readFully(s0s1);
            out.write(s0s1, 1, 1536);
            out.flush();
            in.readFully(new byte[1536]);
            bytesRead += 1537 + 1536;
        }

        /** Writes one message in chunks: a type 0 header, then type 3 headers. */
        private void write(int csid, int type, int msgStreamId, int timestamp, byte[] body) throws IOException {
            boolean extended = timestamp >= 0xffffff;
            out.write(csid);
            writeInt(Math.min(timestamp, 0xffffff), 3);
            writeInt(body.length, 3);
            out.write(type);
            out.write(msgStreamId);
            out.write(msgStreamId >>> 8);
            out.write(msgStreamId >>> 16);
            out.write(msgStreamId >>> 24);
            if (extended) {
                writeInt(timestamp, 4);
            }
            for (int offset = 0; offset < body.length; offset += OUT_CHUNK_SIZE) {
                if (offset > 0) {
                    out.write(0xc0 | csid);
                    if (extended) {
                        writeInt(timestamp, 4);
                    }
                }
                out.write(body, offset, Math.min(OUT_CHUNK_SIZE, body.length - offset));
            }
            out.flush();
            countSent(body.length);
        }

        private void writeInt(int value, int bytes) throws IOException {
            for (int shift = (bytes - 1) * 8; shift >= 0; shift -= 8) {
                out.write(value >>> shift);
            }
        }

        private void countSent(int bytes) {
            long now = SystemClock.elapsedRealtime();
            speedWindowBytes += bytes;
            if (now - speedWindowStart >= 1000) {
                speed = speedWindowStart == 0 ? 0f : speedWindowBytes * 1000f / (now - speedWindowStart);
                speedWindowStart = now;
                speedWindowBytes = 0;
            }
        }

        /** Reads commands until the named one arrives; an _error answer fails. */
        private List<Object> expectResult(String name) throws IOException {
            while (true) {
                int[] type = new int[1];
                byte[] body = readMessage(type);
                if (type[0] == 20) {
                    List<Object> values = readAmf(new DataInputStream(new java.io.ByteArrayInputStream(body)));
                    if (name.equals(values.get(0))) {
                        return values;
                    }
                    if ("_error".equals(values.get(0))) {
                        throw new IOException("server answered _error: " + values);
                    }
                }
            }
        }

        /** Reads chunks until a whole message is in; handles chunk size and acknowledgements. */
        private byte[] readMessage(int[] typeOut) throws IOException {
            while (true) {
                int basic = readByte();
                int fmt = basic >>> 6;
                int csid = basic & 0x3f;
                if (csid == 0) {
                    csid = 64 + readByte();
                } else if (csid == 1) {
                    csid = 64 + readByte() + readByte() * 256;
                }
                int[] header = inHeaders.get(csid);
                if (header == null) {
                    header = new int[3];
                    inHeaders.put(csid, header);
                }
                int timestamp = 0;
                if (fmt <= 2) {
                    timestamp = readInt(3);
                }
                if (fmt <= 1) {
                    header[0] = readInt(3);
                    header[1] = readByte();
                }
                if (fmt == 0) {
                    readInt(4);
                }
                if (timestamp == 0xffffff) {
                    readInt(4);
                }
                java.io.ByteArrayOutputStream message = inMessages.get(csid);
                if (message == null) {
                    message = new java.io.ByteArrayOutputStream();
                    inMessages.put(csid, message);
                }
                byte[] chunk = new byte[Math.min(inChunkSize, header[0] - message.size())];
                in.readFully(chunk);
                bytesRead += chunk.length;
                message.write(chunk, 0, chunk.length);
                acknowledge();
                if (message.size() < header[0]) {
                    continue;
                }
                inMessages.remove(csid);
                byte[] body = message.toByteArray();
                if (header[1] == 1) {
                    inChunkSize = (body[0] & 0x7f) << 24 | (body[1] & 0xff) << 16 | (body[2] & 0xff) << 8 | body[3] & 0xff;
                } else if (header[1] == 5) {
                    ackWindow = (body[0] & 0xffL) << 24 | (body[1] & 0xff) << 16 | (body[2] & 0xff) << 8 | body[3] & 0xff;
                } else {
                    typeOut[0] = header[1];
                    return body;
                }
            }
        }

        private void acknowledge() throws IOException {
            if (bytesRead - lastAck >= ackWindow) {
                lastAck = bytesRead;
                write(2, 3, 0, 0, new byte[] {(byte) (bytesRead >>> 24), (byte) (bytesRead >>> 16), (byte) (bytesRead >>> 8), (byte) bytesRead});
            }
        }

        private int readByte() throws IOException {
            bytesRead++;
            return in.readUnsignedByte();
        }

        private int readInt(int bytes) throws IOException {
            int value = 0;
            for (int i = 0; i < bytes; i++) {
                value = value << 8 | readByte();
            }
            return value;
        }

        private static List<Object> readAmf(DataInputStream data) throws IOException {
            List<Object> values = new ArrayList<>();
            while (data.available() > 0) {
                values.add(readAmfValue(data, data.readUnsignedByte()));
            }
            return values;
        }

        private static Object readAmfValue(DataInputStream data, int marker) throws IOException {
            switch (marker) {
                case 0:
                    return data.readDouble();
                case 1:
                    return data.readBoolean();
                case 2:
                    return data.readUTF();
                case 3:
                case 8:
                    if (marker == 8) {
                        data.readInt();
                    }
                    Map<String, Object> object = new HashMap<>();
                    for (String key = data.readUTF(); ; key = data.readUTF()) {
                        int valueMarker = data.readUnsignedByte();
                        if (key.isEmpty() && valueMarker == 9) {
                            return object;
                        }
                        object.put(key, readAmfValue(data, valueMarker));
                    }
                default:
                    return null;
            }
        }

        private void close() {
            publishStartMs = 0;
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
                socket = null;
            }
            inHeaders.clear();
            inMessages.clear();
        }
    }
}
