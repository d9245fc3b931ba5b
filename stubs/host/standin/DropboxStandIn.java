package standin;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stand-in for Dropbox's API servers, which can't be reached here: a small HTTP server on
 * 127.0.0.1 that serves one local folder as the app folder, for the tests and the start. It
 * answers POST /2/files/list_folder, /2/files/download and /2/files/get_thumbnail as the
 * Dropbox SDK calls them, each with an Authorization header.
 *
 * The SDK builds https URLs for Dropbox's hosts and pins Dropbox's certificates, so start()
 * also routes this JVM's https URLs for those hosts to the stand-in's plain http address (a
 * URLStreamHandlerFactory); other hosts keep the JDK's handler. After stop() the route stays,
 * so the app finds no Dropbox.
 */
public class DropboxStandIn {
    private static final String ADDRESS = "dropbox.standin.address";
    private static final JsonFactory JSON = new JsonFactory();
    private static final Pattern SIZE = Pattern.compile("w(\\d+)h(\\d+)");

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
    public static DropboxStandIn start(File folder) throws IOException {
        DropboxStandIn standIn = new DropboxStandIn(folder);
        standIn.server.start();
        System.setProperty(ADDRESS, "127.0.0.1:" + standIn.server.getAddress().getPort());
        synchronized (JSON) {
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
        }
        return standIn;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String call = exchange.getRequestURI().getPath();
        if (exchange.getRequestHeaders().getFirst("Authorization") == null) {
            send(exchange, 401, "{\"error_summary\":\"invalid_access_token/\",\"error\":{\".tag\":\"invalid_access_token\"}}", null);
        } else if (call.equals("/2/files/list_folder")) {
            String path = fields(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).get("path");
            if (!"".equals(path)) {
                send(exchange, 409, NOT_FOUND, null);
                return;
            }
            File[] files = folder.listFiles(File::isFile);
            Arrays.sort(files);
            StringWriter out = new StringWriter();
            try (JsonGenerator json = JSON.createGenerator(out)) {
                json.writeStartObject();
                json.writeArrayFieldStart("entries");
                for (File file : files)
                    writeMetadata(json, file);
                json.writeEndArray();
                json.writeStringField("cursor", "end");
                json.writeBooleanField("has_more", false);
                json.writeEndObject();
            }
            send(exchange, 200, out.toString(), null);
        } else {
            Map<String, String> arg = fields(exchange.getRequestHeaders().getFirst("Dropbox-API-Arg"));
            File file = new File(folder, String.valueOf(arg.get("path")));
            for (File each : folder.listFiles(File::isFile)) {
                if (("/" + each.getName()).equalsIgnoreCase(arg.get("path")))
                    file = each;
            }
            StringWriter metadata = new StringWriter();
            try (JsonGenerator json = JSON.createGenerator(metadata)) {
                writeMetadata(json, file);
            }
            if (!file.isFile())
                send(exchange, 409, NOT_FOUND, null);
            else if (call.equals("/2/files/download"))
                send(exchange, 200, Files.readAllBytes(file.toPath()), metadata.toString());
            else if (call.equals("/2/files/get_thumbnail"))
                send(exchange, 200, thumbnail(file, arg.get("size")), metadata.toString());
            else
                send(exchange, 404, "{\"error_summary\":\"unknown_call/\"}", null);
        }
    }

    private static final String NOT_FOUND = "{\"error_summary\":\"path/not_found/\",\"error\":{\".tag\":\"path\",\"path\":{\".tag\":\"not_found\"}}}";

    /** The image scaled to fit the size ("w640h480"), never enlarged, as JPEG. */
    private static byte[] thumbnail(File file, String size) throws IOException {
        BufferedImage image = ImageIO.read(file);
        Matcher bounds = SIZE.matcher(size);
        bounds.matches();
        double scale = Math.min(1, Math.min(Double.parseDouble(bounds.group(1)) / image.getWidth(),
                Double.parseDouble(bounds.group(2)) / image.getHeight()));
        int width = (int) Math.max(1, Math.round(image.getWidth() * scale));
        int height = (int) Math.max(1, Math.round(image.getHeight() * scale));
        BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        scaled.createGraphics().drawImage(image, 0, 0, width, height, null);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(scaled, "jpg", jpeg);
        return jpeg.toByteArray();
    }

    private static void writeMetadata(JsonGenerator json, File file) throws IOException {
        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        time.setTimeZone(TimeZone.getTimeZone("UTC"));
        String modified = time.format(new Date(file.lastModified()));
        json.writeStartObject();
        json.writeStringField(".tag", "file");
        json.writeStringField("name", file.getName());
        json.writeStringField("id", "id:" + file.getName());
        json.writeStringField("client_modified", modified);
        json.writeStringField("server_modified", modified);
        json.writeStringField("rev", String.format("%09x", file.lastModified()));
        json.writeNumberField("size", file.length());
        json.writeStringField("path_lower", ("/" + file.getName()).toLowerCase());
        json.writeStringField("path_display", "/" + file.getName());
        json.writeEndObject();
    }

    /** The scalar fields of a JSON object. */
    private static Map<String, String> fields(String text) throws IOException {
        Map<String, String> fields = new HashMap<>();
        JsonParser json = JSON.createParser(text == null ? "{}" : text);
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
