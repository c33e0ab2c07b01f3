package stubs.server;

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
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the event-log (ad attribution) server: the JDK's HTTP server on loopback. It
 * records every posted event and answers {"code":0,"ascribe":..,"ad_cfg":..}. Its rule: a post
 * is attributed when its channel is one of the server's ad channels, and the ad config then turns
 * ads on ("ad":1), otherwise off ("ad":0). A body that is not JSON gets code 1.
 * Point SmoSdkApplication.eventLogUrl at url().
 */
public class EventLogServer {
    public final Set<String> adChannels;
    public final List<JSONObject> posts = new CopyOnWriteArrayList<>();
    public final HttpServer server;

    public EventLogServer(String... adChannels) throws IOException {
        this.adChannels = Set.of(adChannels);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/event_log/index", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                byte[] body = answer(text).getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        server.start();
    }

    public String answer(String text) {
        try {
            JSONObject post = new JSONObject(text);
            posts.add(post);
            String channel = post.optString("channel");
            boolean ascribe = adChannels.contains(channel);
            JSONObject adCfg = new JSONObject().put("channel", channel).put("ad", ascribe ? 1 : 0);
            return new JSONObject().put("code", 0).put("ascribe", ascribe).put("ad_cfg", adCfg.toString()).toString();
        } catch (JSONException e) {
            return "{\"code\":1}";
        }
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/event_log/index";
    }

    public void stop() {
        server.stop(0);
    }
}
