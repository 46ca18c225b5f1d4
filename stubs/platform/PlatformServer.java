/*
 * Stand-in for the game platform's back end (its mobile API at <platform URL>server/mobile_api_new/),
 * a server that can't be had here. It listens on loopback and is reached through the JVM's
 * http.proxyHost/http.proxyPort settings, so the SDK's own platform URLs stay. Knowing the client
 * secret, it checks each request's sign as the SDK makes it, keeps every request it received, and
 * answers {"error_code":0} for a good sign and a non-zero error_code for a bad one.
 */
package platform;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;

public class PlatformServer implements HttpHandler {

    public static final int BAD_SIGN = 1001;
    public static final int BAD_REQUEST = 1002;

    /** Every request received, as its JSON body {"mid":..,"payload":{..}}. */
    public final List<JSONObject> received = new CopyOnWriteArrayList<>();
    /** The error_code answered to each of them. */
    public final List<Integer> answers = new CopyOnWriteArrayList<>();

    private final String clientSecret;
    private final HttpServer server;

    public PlatformServer(String clientSecret) throws IOException {
        this.clientSecret = clientSecret;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/server/mobile_api_new/", this);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        int errorCode;
        try {
            JSONObject request = new JSONObject(new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next());
            received.add(request);
            JSONObject payload = request.getJSONObject("payload");
            errorCode = sign(payload).equals(payload.optString("sign")) ? 0 : BAD_SIGN;
            answers.add(errorCode);
        } catch (JSONException | RuntimeException e) {
            errorCode = BAD_REQUEST;
        }
        byte[] answer = ("{\"error_code\":" + errorCode + "}").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    /** md5 of the key-sorted k=v&... of the payload without its sign, plus client_secret. */
    private String sign(JSONObject payload) throws JSONException {
        List<String> keys = new ArrayList<>();
        for (Iterator<String> it = payload.keys(); it.hasNext(); ) {
            keys.add(it.next());
        }
        keys.remove("sign");
        keys.add("client_secret");
        Collections.sort(keys);
        StringBuilder text = new StringBuilder();
        for (String key : keys) {
            String value = key.equals("client_secret") ? clientSecret : payload.getString(key);
            text.append(text.length() == 0 ? "" : "&").append(key).append('=').append(value);
        }
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.toString().getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
