package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the cloud config server: the JDK's HTTP server on loopback, serving the files of
 * one folder by name (404 for any other path). Point SmoSdkApplication.cloudConfigUrl at url().
 */
public class CloudConfigServer {
    public final File folder;
    public final HttpServer server;

    public CloudConfigServer(File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                File file = new File(CloudConfigServer.this.folder, exchange.getRequestURI().getPath().substring(1));
                boolean found = file.isFile() && file.getParentFile().equals(CloudConfigServer.this.folder);
                byte[] body = found ? Files.readAllBytes(file.toPath()) : "not found".getBytes();
                exchange.sendResponseHeaders(found ? 200 : 404, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }
}
