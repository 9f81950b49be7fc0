/*
 * Gives the tests an event sink, polling helpers and a phone-like client. Each SDK callback
 * becomes one line of text in events, and await or waitFor run the main looper until an expected
 * line shows up. get reads pages over HTTP. Client performs the WebSocket upgrade by hand and
 * frames small text messages itself, so tests see the raw JSON the server sends.
 */
package com.renmevex;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.renmevex.gamesdk.interfaces.GameControlSDKInterface;
import com.renmevex.webserver.interfaces.RenmevexWebSocketCallback;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The game's side in tests: records every event as one line, and waits for events while running
 * the main looper, where they are delivered.
 */
public class RecordingGame implements GameControlSDKInterface, RenmevexWebSocketCallback {
    /**
     * Filled by the callbacks below in the order they arrive; await and waitFor scan it.
     */
    public final List<String> events = new ArrayList<>();

    public static void await(BooleanSupplier condition) {
        // Gives up after 15 seconds with a test failure; the condition is checked before each 10
        // ms round of looper idling.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            idleFor(10);
        }
    }

    public static void idleFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        // This is a do-while, so even idleFor(0) idles the looper once; the 5 ms sleeps give the
        // server's own threads time to work between idles.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (System.currentTimeMillis() < end);
    }

    public void waitFor(String event) {
        await(() -> events.contains(event));
    }

    /**
     * "CODE CONTENT-TYPE BODY" of a GET from the server on this machine.
     */
    public static String get(int port, String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        connection.setReadTimeout(5000);
        // Throws IOException when nothing listens on the port, which the stop test relies on.
        int code = connection.getResponseCode();
        if (code != 200) {
            // Any other status is returned as the bare code, for example 404, without reading the
            // body.
            return String.valueOf(code);
        }
        try (InputStream in = connection.getInputStream()) {
            return code + " " + connection.getContentType() + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Override
    public void onStartServerSuccess(String ssid, String host, int port, boolean isWifiApEnable, String wifiApKey) {
        events.add("start " + ssid + " " + host + " " + port + " " + isWifiApEnable + " " + wifiApKey);
    }

    @Override
    public void onHandleConnected(String ip) {
        events.add("connected " + ip);
    }

    @Override
    public void onHandleDisconnect(String ip) {
        events.add("disconnected " + ip);
    }

    @Override
    public void onReceivedCMD(String ip, int cmd) {
        events.add("cmd " + ip + " " + cmd);
    }

    @Override
    public void onReceivedData(String ip, String data) {
        events.add("data " + ip + " " + data);
    }

    @Override
    public void onUnifiedOrderSuccess(String openid, String orderid, String params, String goodsId, int num) {
        events.add("ordered " + openid + " " + orderid + " " + params + " " + goodsId + " " + num);
    }

    @Override
    public void onUnifiedOrderFailed(String openid, int errorCode, String errMessage) {
        events.add("orderFailed " + openid + " " + errorCode + " " + errMessage);
    }

    @Override
    public void onPayOrderSuccess(String openid, String orderid, String goodsId, int num) {
        events.add("paid " + openid + " " + orderid + " " + goodsId + " " + num);
    }

    @Override
    public void onPayOrderFailed(String openid, String orderid, String goodsId, int num) {
        events.add("payFailed " + openid + " " + orderid + " " + goodsId + " " + num);
    }

    @Override
    public void onPayMissingOrderSuccess(String openid, String orderid, String goodsId, int num) {
        events.add("missingPaid " + openid + " " + orderid + " " + goodsId + " " + num);
    }

    /**
     * A phone's WebSocket on /socket, from a chosen loopback address, so that two clients have
     * two keys. Text frames only.
     */
    public static class Client implements AutoCloseable {
        private final Socket socket = new Socket();
        private final DataInputStream in;
        private final OutputStream out;

        public Client(String fromAddress, int port) throws IOException {
            // Binding before connect fixes the source address the server sees; port 0 lets the
            // system pick a free one.
            socket.bind(new InetSocketAddress(fromAddress, 0));
            socket.connect(new InetSocketAddress("127.0.0.1", port));
            socket.setSoTimeout(5000);
            in = new DataInputStream(socket.getInputStream());
            out = socket.getOutputStream();
            // A fixed Sec-WebSocket-Key is sent; only the reply's status line is checked, not its
            // accept header.
            out.write(("GET /socket HTTP/1.1\r\nHost: 127.0.0.1:" + port + "\r\nUpgrade: websocket\r\n"
                    + "Connection: Upgrade\r\nSec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\n"
                    + "Sec-WebSocket-Version: 13\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            String headers = "";
            // Reads one byte at a time up to the blank line, so no byte of a later frame is taken
            // as header.
            while (!headers.endsWith("\r\n\r\n")) {
                headers += (char) in.readUnsignedByte();
            }
            if (!headers.startsWith("HTTP/1.1 101")) {
                throw new IOException(headers);
            }
        }

        public void send(String text) throws IOException {
            byte[] payload = text.getBytes(StandardCharsets.UTF_8);
            byte[] mask = {1, 2, 3, 4};
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            // 0x81 marks a final text frame. The second byte sets the mask bit and puts the length
            // in its low 7 bits, so the text must be under 126 UTF-8 bytes: "jump high" is 9 bytes
            // and gives 0x89.
            frame.write(0x81);
            frame.write(0x80 | payload.length);
            frame.write(mask);
            for (int i = 0; i < payload.length; i++) {
                // Client frames must be masked: each payload byte is XORed with mask byte i mod 4.
                frame.write(payload[i] ^ mask[i % 4]);
            }
            out.write(frame.toByteArray());
        }

        public String receive() throws IOException {
            // The first byte, holding the fin bit and opcode, is skipped, so any frame is read as
            // text.
            in.readUnsignedByte();
            int length = in.readUnsignedByte();
            // Server frames carry no mask. A length of 126 means the real length follows in two
            // bytes, which covers frames up to 65535 bytes.
            if (length == 126) {
                length = in.readUnsignedShort();
            }
            byte[] payload = new byte[length];
            in.readFully(payload);
            return new String(payload, StandardCharsets.UTF_8);
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }
    }
}
