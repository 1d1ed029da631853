package com.cynevan.musicbox.ui.mine;

import static org.junit.Assert.assertNotNull;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * Test-side: another client's login screen (a display) on the cloud's /ws/client WebSocket. It asks
 * for a QR scene and hears what the cloud tells it: scanned, confirmed with a token, cancelled.
 */
final class DisplayClient implements AutoCloseable {

    private final OkHttpClient client = new OkHttpClient();
    private final LinkedBlockingQueue<JsonObject> heard = new LinkedBlockingQueue<>();
    private final WebSocket socket;

    DisplayClient(String baseUrl) {
        socket = client.newWebSocket(new Request.Builder().url(baseUrl + "/ws/client").build(), new WebSocketListener() {
            @Override
            public void onMessage(WebSocket ws, String text) {
                heard.add(JsonParser.parseString(text).getAsJsonObject());
            }
        });
    }

    /** Asks for a login QR and returns its scene id. */
    String requestQr() throws InterruptedException {
        socket.send("{\"code\":100,\"data\":\"LOGIN_GET_QRCODE\"}");
        return next("LOGIN_QRCODE_DATA").getAsJsonObject("data").get("sceneId").getAsString();
    }

    /** The next message with this key (others are skipped). */
    JsonObject next(String key) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            JsonObject msg = heard.poll(100, TimeUnit.MILLISECONDS);
            if (msg != null && key.equals(msg.get("key").getAsString())) {
                return msg;
            }
        }
        assertNotNull("the display heard no " + key, null);
        return null;
    }

    @Override
    public void close() {
        socket.close(1000, null);
        client.dispatcher().executorService().shutdown();
    }
}
