/*
 * Stand-in for the shop's server, written from the app's API use (shared/api.md), not from
 * the real server. This class is the HTTP side: the conventions of api.md §1 and the image files of
 * §15, uploaded ones included. The endpoints live in one file per area of the app (the Api classes).
 */
package shopserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every endpoint is POST {@code /api/v3/<path>.php} with a form body, and answers HTTP 200 with
 * {@code {"error":false,...}} or {@code {"error":true,"error_msg":"..."}}. Images are GET
 * {@code /api/<folder>/<file>}. Handlers run one at a time on the server's single thread.
 */
public class ShopServer {

    private static final List<String> IMAGE_FOLDERS = Arrays.asList("userphoto", "appicon", "appslider",
            "compicon", "compbackground", "listimage", "appsplash", "reviewimage", "complainimage", "messageimage");

    interface Handler {
        JSONObject handle(Map<String, String> params) throws Exception;
    }

    private final Store store;
    private final Map<String, Handler> endpoints = new HashMap<>();
    /** Uploaded images by "folder/file"; other image paths get a drawn placeholder. */
    private final Map<String, byte[]> uploads = new HashMap<>();
    private HttpServer server;

    public ShopServer(File seedFile) {
        try {
            store = new Store(seedFile);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Bad seed file " + seedFile, e);
        }
        for (Api area : new Api[]{new HomeApi(this, store), new ItemApi(this, store), new CartApi(this, store),
                new OrderApi(this, store), new AccountApi(this, store), new ChatApi(this, store), new CourierApi(this, store)}) {
            area.register(endpoints);
        }
    }

    public void start(int port) {
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", this::serve);
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** Logs a seed user in as basic/login does and returns the new token, or null (for tests). */
    public String login(String username, String password) {
        return store.login(username, password);
    }

    /** The records of a table whose key equals the value, as JSON text (for tests). */
    public String records(String table, String key, String value) {
        return new JSONArray(store.all(table, key, value)).toString();
    }

    /** The first stored record of the table whose key equals the value, or null (for tests). */
    public JSONObject find(String table, String key, Object value) {
        return store.find(table, key, value);
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18089;
        new ShopServer(new File("stubs/server/seed.json")).start(port);
        System.out.println("Shop server on http://127.0.0.1:" + port + "/api/v3/");
    }

    // ---- HTTP ------------------------------------------------------------------------------------

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Handler handler = path.startsWith("/api/v3/") && path.endsWith(".php")
                    ? endpoints.get(path.substring("/api/v3/".length(), path.length() - ".php".length())) : null;
            String[] image = path.split("/", -1); // "", "api", folder, file
            if (handler != null) {
                JSONObject answer;
                try {
                    answer = handler.handle(form(exchange));
                } catch (Api.Refused refused) {
                    answer = error(refused.getMessage());
                }
                send(exchange, 200, "application/json; charset=UTF-8", answer.toString().getBytes(StandardCharsets.UTF_8));
            } else if (image.length == 4 && image[1].equals("api") && IMAGE_FOLDERS.contains(image[2]) && !image[3].isEmpty()) {
                byte[] uploaded = uploads.get(image[2] + "/" + image[3]);
                send(exchange, 200, uploaded != null && image[3].endsWith(".jpg") ? "image/jpeg" : "image/png",
                        uploaded != null ? uploaded : Images.png(image[3]));
            } else {
                send(exchange, 404, "text/plain; charset=UTF-8", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain; charset=UTF-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        }
        Map<String, String> params = new HashMap<>();
        for (String pair : new String(bytes.toByteArray(), StandardCharsets.US_ASCII).split("&")) {
            if (!pair.isEmpty()) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        }
        return params;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static JSONObject ok() throws JSONException {
        return new JSONObject().put("error", false);
    }

    static JSONObject error(String message) throws JSONException {
        return new JSONObject().put("error", true).put("error_msg", message);
    }

    /**
     * Stores an uploaded image (api.md §1: base64 with line breaks, PNG when image_type is "png",
     * else JPEG) under a new file name in the folder, and returns that name.
     */
    String upload(String folder, String base64, String imageType) {
        String file = Store.newId() + ("png".equals(imageType) ? ".png" : ".jpg");
        uploads.put(folder + "/" + file, Base64.getMimeDecoder().decode(base64));
        return file;
    }

    /** The absolute URL the server serves an image file of a folder under. */
    String imageUrl(String folder, String file) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/" + folder + "/" + file;
    }

    /** Copies the keys the source has (JSON null included). */
    static void copy(JSONObject from, JSONObject to, String... keys) throws JSONException {
        for (String key : keys) {
            if (from.has(key)) {
                to.put(key, from.get(key));
            }
        }
    }
}
