/*
 * Each request under /2/files/ reaches handle, which checks for an Authorization header and then
 * answers list_folder, download or get_thumbnail from the folder's plain files in sorted order;
 * send sets Dropbox-API-Result when it is given metadata. The https route is installed once per
 * JVM but reads the port property on each connection, so every later start redirects to its own
 * server.
 */
package standin;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stand-in for Dropbox's API servers, which can't be reached here: an HTTP server on 127.0.0.1
 * serving a local folder as the app folder (list_folder, download, get_thumbnail), for the tests
 * and the start. As the SDK pins Dropbox's certificates, this JVM's https URLs for Dropbox's
 * hosts are routed to it over plain http; after stop() the route stays, so no Dropbox answers.
 */
public class DropboxStandIn {
    private static final String ADDRESS = "dropbox.standin.address";
    private static final String NOT_FOUND = "{\"error_summary\":\"path/not_found/\",\"error\":{\".tag\":\"path\",\"path\":{\".tag\":\"not_found\"}}}";

    /** When set, the next download breaks off halfway, as a dropped connection does. */
    public volatile boolean breakNextDownload;
    private final File folder;
    private final HttpServer server;

    private DropboxStandIn(File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/2/files/", exchange -> {
            try (exchange) {
                handle(exchange);
            }
        });
    }

    /** Serves the files of folder as the app folder's root. */
    public static synchronized DropboxStandIn start(File folder) throws IOException {
        DropboxStandIn standIn = new DropboxStandIn(folder);
        standIn.server.start();
        System.setProperty(ADDRESS, "127.0.0.1:" + standIn.server.getAddress().getPort());
        if (System.getProperty(ADDRESS + ".routed") == null) {
            // Made before the factory is set, so it keeps the JDK's https handler.
            URL jdkHttps = new URL("https://localhost/");
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    return openConnection(url, Proxy.NO_PROXY);
                }

                @Override
                protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
                    if (url.getHost().endsWith("dropboxapi.com") || url.getHost().endsWith("dropbox.com"))
                        return new URL("http://" + System.getProperty(ADDRESS) + url.getFile()).openConnection(Proxy.NO_PROXY);
                    return new URL(jdkHttps, url.toString()).openConnection(proxy);
                }
            });
            System.setProperty(ADDRESS + ".routed", "true");
        }
        return standIn;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String call = exchange.getRequestURI().getPath();
        File[] files = folder.listFiles(File::isFile);
        Arrays.sort(files);
        // Any Authorization header passes and its token is never checked, unlike Dropbox, which
        // rejects invalid tokens.
        if (exchange.getRequestHeaders().getFirst("Authorization") == null) {
            send(exchange, 401, "{\"error_summary\":\"invalid_access_token/\",\"error\":{\".tag\":\"invalid_access_token\"}}", null);
        } else if (call.equals("/2/files/list_folder")) {
            // Only the root path can be listed; any other folder gives path/not_found here, where
            // Dropbox would list it.
            if (!"".equals(fields(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).get("path"))) {
                send(exchange, 409, NOT_FOUND, null);
                return;
            }
            List<String> entries = new ArrayList<>();
            for (File file : files)
                entries.add(metadata(file));
            // One page of plain files only, unlike Dropbox, which also lists folders and may page
            // its results with has_more.
            send(exchange, 200, "{\"entries\":[" + String.join(",", entries) + "],\"cursor\":\"end\",\"has_more\":false}", null);
        } else {
            Map<String, String> arg = fields(exchange.getRequestHeaders().getFirst("Dropbox-API-Arg"));
            File file = null;
            for (File each : files) {
                if (("/" + each.getName()).equalsIgnoreCase(arg.get("path")))
                    file = each;
            }
            if (file == null)
                send(exchange, 409, NOT_FOUND, null);
            else if (call.equals("/2/files/download") && breakNextDownload) {
                breakNextDownload = false;
                byte[] body = Files.readAllBytes(file.toPath());
                exchange.getResponseHeaders().set("Dropbox-API-Result", metadata(file));
                exchange.sendResponseHeaders(200, 0);
                exchange.getResponseBody().write(body, 0, body.length / 2);
                exchange.getResponseBody().flush();
                // Closing this stream fails, so the connection closes before the last chunk.
                exchange.setStreams(null, new OutputStream() {
                    @Override
                    public void write(int b) {
                    }

                    @Override
                    public void close() throws IOException {
                        throw new IOException("dropped");
                    }
                });
            } else if (call.equals("/2/files/download"))
                send(exchange, 200, Files.readAllBytes(file.toPath()), metadata(file));
            else if (call.equals("/2/files/get_thumbnail"))
                send(exchange, 200, thumbnail(file, arg.get("size")), metadata(file));
            else
                send(exchange, 404, "{\"error_summary\":\"unknown_call/\"}", null);
        }
    }

    /** The image scaled to fit the size ("w640h480"), never enlarged, as JPEG. */
    private static byte[] thumbnail(File file, String size) throws IOException {
        // Always JPEG, whatever format the argument asks for, unlike Dropbox, which also offers
        // PNG.
        BufferedImage image = ImageIO.read(file);
        String[] bounds = size.substring(1).split("h");
        double scale = Math.min(1, Math.min(Double.parseDouble(bounds[0]) / image.getWidth(), Double.parseDouble(bounds[1]) / image.getHeight()));
        int width = (int) Math.max(1, Math.round(image.getWidth() * scale));
        int height = (int) Math.max(1, Math.round(image.getHeight() * scale));
        BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        scaled.createGraphics().drawImage(image, 0, 0, width, height, null);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(scaled, "jpg", jpeg);
        return jpeg.toByteArray();
    }

    private static String metadata(File file) {
        String name = new String(JsonStringEncoder.getInstance().quoteAsString(file.getName()));
        String modified = Instant.ofEpochMilli(file.lastModified()).truncatedTo(ChronoUnit.SECONDS).toString();
        // rev is the modification time in hex and id comes from the name, unlike Dropbox's opaque
        // values.
        return String.format("{\".tag\":\"file\",\"name\":\"%1$s\",\"id\":\"id:%1$s\",\"client_modified\":\"%2$s\","
                + "\"server_modified\":\"%2$s\",\"rev\":\"%3$09x\",\"size\":%4$d,\"path_lower\":\"/%5$s\",\"path_display\":\"/%1$s\"}",
                name, modified, file.lastModified(), file.length(), name.toLowerCase());
    }

    /** The scalar fields of a JSON object. */
    private static Map<String, String> fields(String text) throws IOException {
        Map<String, String> fields = new HashMap<>();
        JsonParser json = new JsonFactory().createParser(text == null ? "{}" : text);
        json.nextToken();
        while (json.nextToken() == JsonToken.FIELD_NAME) {
            String name = json.getCurrentName();
            if (json.nextToken().isScalarValue())
                fields.put(name, json.getText());
            else
                json.skipChildren();
        }
        return fields;
    }

    private static void send(HttpExchange exchange, int status, String json, String result) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        send(exchange, status, json.getBytes(StandardCharsets.UTF_8), result);
    }

    private static void send(HttpExchange exchange, int status, byte[] body, String result) throws IOException {
        if (result != null)
            exchange.getResponseHeaders().set("Dropbox-API-Result", result);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
    }
}
