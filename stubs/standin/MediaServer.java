package standin;

// Stand-in for the app's music and theme server (LoveVm/LoveVideoList.php, LoveVm/Songs/, LoveVm/Themes/), serving a local folder; the app reaches it through http.proxyHost/http.proxyPort.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.util.Arrays;

public class MediaServer {
    static HttpServer server;

    /** Serves folder (with Songs/ and Themes/) for any host; returns the port. */
    public static int start(final File folder) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath(); // a proxied request's URI is the whole URL
                File file = new File(folder, path.substring(path.indexOf("/LoveVm/") + "/LoveVm/".length()));
                byte[] body = null;
                if (path.endsWith("/LoveVm/LoveVideoList.php")) {
                    body = ("{\"result\":[{\"thumb\":" + list(new File(folder, "Themes"), "_thumb_")
                            + "},{\"song\":" + list(new File(folder, "Songs"), "") + "}]}").getBytes("UTF-8");
                    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                } else if (file.isFile()) {
                    body = Files.readAllBytes(file.toPath());
                }
                if (body == null) {
                    exchange.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, -1);
                } else {
                    exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length);
                    OutputStream output = exchange.getResponseBody();
                    output.write(body);
                    output.close();
                }
                exchange.close();
            }
        });
        server.start();
        return server.getAddress().getPort();
    }

    public static void stop() {
        server.stop(0);
    }

    // the names of the folder's files that contain part, as a JSON array
    static String list(File folder, String part) {
        StringBuilder json = new StringBuilder("[");
        String[] names = folder.list();
        if (names != null) {
            Arrays.sort(names);
            for (String name : names) {
                if (name.contains(part)) {
                    json.append(json.length() > 1 ? "," : "").append('"').append(name).append('"');
                }
            }
        }
        return json.append("]").toString();
    }
}
