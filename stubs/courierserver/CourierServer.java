// Stand-in for the courier server behind the app's upload, status and location calls:
// upload.php, pickup.php, status.php and location.php, served on a loopback address.
package courierserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obletor.app.courier.kuriersystem.src.ApplicationConfig;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stores what the app sends under a folder and keeps it in received(); answers the location call
 * from an orders file of the form
 * {"assigned":[{"id","courier","name","title"}], "unassigned":[{"id","address","service"}]}.
 */
public class CourierServer {

    /** One request the server took. */
    public static class Received {
        public final String endpoint;
        public final Map<String, String> query = new LinkedHashMap<>();
        public final Map<String, String> fields = new LinkedHashMap<>();
        public final Map<String, byte[]> files = new LinkedHashMap<>();
        public String body;

        Received(String endpoint) {
            this.endpoint = endpoint;
        }
    }

    private final HttpServer server;
    private final File orders;
    private final File store;
    private final List<Received> received = new CopyOnWriteArrayList<>();

    /**
     * Starts the server on the host and port of the address (port 0 takes a free one).
     */
    public CourierServer(String address, File orders, File store) throws IOException {
        URI uri = URI.create(address);
        this.orders = orders;
        this.store = store;
        store.mkdirs();
        server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/";
    }

    public List<Received> received(String endpoint) {
        List<Received> list = new ArrayList<>();
        for (Received r : received) {
            if (r.endpoint.equals(endpoint)) {
                list.add(r);
            }
        }
        return list;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String endpoint = exchange.getRequestURI().getPath().substring(1);
        Received r = new Received(endpoint);
        parseForm(exchange.getRequestURI().getRawQuery(), r.query);
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        String reply;
        int status = 200;
        switch (endpoint) {
            case "upload.php":
            case "pickup.php":
                if (type.startsWith("multipart/form-data")) {
                    parseMultipart(body, type.substring(type.indexOf("boundary=") + 9), r);
                } else {
                    parseForm(new String(body, StandardCharsets.UTF_8), r.fields);
                    if (r.fields.containsKey("image")) {
                        r.files.put("image", Base64.getDecoder().decode(r.fields.get("image")));
                    }
                }
                reply = save(r);
                break;
            case "status.php":
                r.body = new String(body, StandardCharsets.UTF_8);
                reply = save(r);
                break;
            case "location.php":
                r.body = new String(body, StandardCharsets.UTF_8);
                JsonObject position = JsonParser.parseString(r.body).getAsJsonObject();
                for (Map.Entry<String, JsonElement> e : position.entrySet()) {
                    r.fields.put(e.getKey(), e.getValue().getAsString());
                }
                Files.write(new File(store, "positions.jsonl").toPath(), (r.body + "\n").getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                reply = ordersFor(r.fields.get("account"));
                break;
            default:
                status = 404;
                reply = "not found";
        }
        if (status == 200) {
            received.add(r);
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /**
     * The courier's newest assigned order (id 0 when none) and all unassigned orders.
     */
    private String ordersFor(String account) throws IOException {
        JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(orders.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject reply = new JsonObject();
        reply.addProperty("id", 0);
        reply.addProperty("name", "");
        reply.addProperty("title", "");
        for (JsonElement e : data.getAsJsonArray("assigned")) {
            JsonObject order = e.getAsJsonObject();
            if (order.get("courier").getAsString().equals(account) && order.get("id").getAsInt() > reply.get("id").getAsInt()) {
                reply.add("id", order.get("id"));
                reply.add("name", order.get("name"));
                reply.add("title", order.get("title"));
            }
        }
        JsonArray unassigned = data.has("unassigned") ? data.getAsJsonArray("unassigned") : new JsonArray();
        reply.add("unassigned_order_list", unassigned);
        return reply.toString();
    }

    /**
     * Writes the request's files (or its body) under the store folder; returns the names written.
     */
    private String save(Received r) throws IOException {
        String prefix = r.endpoint.replace(".php", "") + "_" + (received.size() + 1);
        List<String> names = new ArrayList<>();
        if (r.body != null) {
            names.add(prefix + ".json");
            Files.write(new File(store, prefix + ".json").toPath(), r.body.getBytes(StandardCharsets.UTF_8));
        }
        for (Map.Entry<String, byte[]> file : r.files.entrySet()) {
            String name = prefix + "_" + new File(file.getKey()).getName();
            names.add(name);
            Files.write(new File(store, name).toPath(), file.getValue());
        }
        return String.join(",", names);
    }

    private static void parseForm(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    /**
     * Text parts go to fields; parts with a filename go to files under that filename.
     */
    private static void parseMultipart(byte[] body, String boundary, Received r) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        int start = text.indexOf(delimiter);
        while (start >= 0) {
            int headersStart = start + delimiter.length();
            if (text.startsWith("--", headersStart)) {
                break;
            }
            int headersEnd = text.indexOf("\r\n\r\n", headersStart);
            int next = text.indexOf("\r\n" + delimiter, headersEnd);
            String headers = text.substring(headersStart, headersEnd);
            byte[] content = text.substring(headersEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1);
            String name = headerValue(headers, "name");
            String filename = headerValue(headers, "filename");
            if (filename != null) {
                r.files.put(filename, content);
                r.fields.put(name, filename);
            } else {
                r.fields.put(name, new String(content, StandardCharsets.UTF_8));
            }
            start = next + 2;
        }
    }

    private static String headerValue(String headers, String key) {
        String marker = " " + key + "=\"";
        int i = headers.indexOf(marker);
        return i < 0 ? null : headers.substring(i + marker.length(), headers.indexOf('"', i + marker.length()));
    }

    /**
     * java courierserver.CourierServer ORDERS_JSON STORE_DIR, on the address of ApplicationConfig
     * (-Dcourier.server=http://127.0.0.1:PORT/).
     */
    public static void main(String[] args) throws IOException {
        CourierServer server = new CourierServer(ApplicationConfig.serverUrl(), new File(args[0]), new File(args[1]));
        System.out.println("courier server on " + server.url());
    }
}
