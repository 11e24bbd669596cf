// Stand-in, not part of the app: the config and update web servers, served from a local folder.
package com.ixreno.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A stand-in for the web servers the app talks to, which are not here: the config server
 * (SettingListActivity's configUpload/&lt;name&gt;.json) and the update server
 * (firmware_update/, m0_update/, version.txt, forerider.apk).
 *
 * It serves the files of a folder its caller fills: a request path maps to the file of the same
 * relative path under that folder (/configUpload/a.json -> root/configUpload/a.json); anything
 * else gets 404. It listens on 127.0.0.1 at the port of the JVM's http.proxyPort (18080 if
 * unset), so the app's requests for any host arrive here in proxy form, with an absolute URI
 * whose path is what is looked up.
 */
public class WebStandIn {
    private final File root;
    private final Set<String> heldPaths = Collections.synchronizedSet(new HashSet<String>());
    private final CountDownLatch released = new CountDownLatch(1);
    private HttpServer server;
    private ExecutorService executor;

    public WebStandIn(File root) {
        this.root = root;
    }

    public void start() throws IOException {
        int port = Integer.getInteger("http.proxyPort", 18080);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        // Several threads, so a held request does not block the others.
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
    }

    /**
     * Requests for this path get no answer until stop(), so the client's read timeout fires.
     */
    public void hold(String path) {
        heldPaths.add(path);
    }

    public void stop() {
        released.countDown();
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            // In proxy form the request line holds "http://host/path"; getPath() drops the
            // scheme and host either way.
            String path = exchange.getRequestURI().getPath();
            if (heldPaths.contains(path)) {
                released.await();
                return;
            }
            File file = new File(root, path);
            if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] data = Files.readAllBytes(file.toPath());
            exchange.sendResponseHeaders(200, data.length);
            OutputStream out = exchange.getResponseBody();
            out.write(data);
            out.close();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            exchange.close();
        }
    }
}
