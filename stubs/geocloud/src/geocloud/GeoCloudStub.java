/*
 * Stand-in for the app's back end, www.geocloud.example (its REST API, its WMS map server and the
 * spot images with their world files), and for the map tile servers (Tianditu's and osmdroid's
 * default): a small HTTP server on loopback that the JVM reaches as its HTTP proxy
 * (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>). It answers from a data file
 * (data/geocloud.json: the user, its regions, the stages, the regions and the spots) and serves
 * the images from data/images. Map renderers are not rebuilt: every tile is a plain 256x256 PNG.
 * The API answers over HTTPS only: the JVM's HTTPS proxy (-Dhttps.proxyPort) is a tunnel here that
 * takes CONNECT to www.geocloud.example:443 only and hands it to an HTTPS server with the same
 * answers, whose key is the build's javax.net.ssl.keyStore (made by keytool, trusted as the JVM's
 * javax.net.ssl.trustStore).
 */
package geocloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class GeoCloudStub {

    public static final File DATA_DIR = new File("stubs/geocloud/data");

    private static final String API = "/api";

    private final HttpServer server;
    private final HttpsServer tlsServer;
    private final ServerSocket tunnel;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final JSONObject data;
    private final byte[] tile;

    private GeoCloudStub(int port, JSONObject data) throws IOException {
        this.data = data;
        BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 256; x++) {
            for (int y = 0; y < 256; y++) {
                image.setRGB(x, y, 0xC8D7C0);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        tile = png.toByteArray();

        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();

        tlsServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        tlsServer.setHttpsConfigurator(new HttpsConfigurator(serverContext()));
        tlsServer.createContext("/", this::handle);
        tlsServer.setExecutor(executor);
        tlsServer.start();
        tunnel = new ServerSocket(Integer.getInteger("https.proxyPort"), 50, InetAddress.getLoopbackAddress());
        executor.execute(this::acceptTunnels);
    }

    /** TLS with the key of the JVM's javax.net.ssl.keyStore. */
    private static SSLContext serverContext() throws IOException {
        char[] password = System.getProperty("javax.net.ssl.keyStorePassword").toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.keyStore"))) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, password);
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** The HTTPS proxy: CONNECT www.geocloud.example:443 is joined to the HTTPS server, anything else refused. */
    private void acceptTunnels() {
        while (!tunnel.isClosed()) {
            try {
                Socket client = tunnel.accept();
                executor.execute(() -> openTunnel(client));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void openTunnel(Socket client) {
        try (Socket in = client) {
            String request = readHead(in.getInputStream());
            OutputStream out = in.getOutputStream();
            if (!request.startsWith("CONNECT www.geocloud.example:443 ")) {
                out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            try (Socket server = new Socket(InetAddress.getLoopbackAddress(), tlsServer.getAddress().getPort())) {
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                executor.execute(() -> pipe(server, in));
                pipe(in, server);
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    /** The request line and headers, up to the blank line. */
    private static String readHead(InputStream in) throws IOException {
        StringBuilder head = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && !(c == '\n' && head.toString().endsWith("\n\r"))) {
            head.append((char) c);
        }
        return head.toString();
    }

    private static void pipe(Socket from, Socket to) {
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = from.getInputStream().read(buffer)) != -1; ) {
                to.getOutputStream().write(buffer, 0, n);
            }
            to.shutdownOutput();
        } catch (IOException e) {
            // either side closed
        }
    }

    /** Serves data/geocloud.json on the port of the JVM's HTTP proxy. */
    public static GeoCloudStub start() throws IOException, JSONException {
        return start(readData());
    }

    /** Serves the given data (the shape of data/geocloud.json) on the port of the JVM's HTTP proxy. */
    public static GeoCloudStub start(JSONObject data) throws IOException {
        return new GeoCloudStub(Integer.getInteger("http.proxyPort"), data);
    }

    public static JSONObject readData() throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(new File(DATA_DIR, "geocloud.json").toPath()), StandardCharsets.UTF_8));
    }

    public void stop() throws IOException {
        server.stop(0);
        tlsServer.stop(0);
        tunnel.close();
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host"));
        String path = uri.getPath();
        boolean geocloud = host.startsWith("www.geocloud.example");
        File image = new File(DATA_DIR, path.substring(1));
        try {
            Object answer;
            if (geocloud ? path.startsWith("/map/") : host.contains("tianditu.com") || host.contains("openstreetmap.org")) {
                send(exchange, 200, "image/png", tile);
            } else if (geocloud && path.startsWith("/images/") && !path.contains("..") && image.isFile()) {
                send(exchange, 200, path.endsWith("gw") ? "text/plain" : "image/jpeg", Files.readAllBytes(image.toPath()));
            } else if (geocloud && path.startsWith(API) && exchange instanceof HttpsExchange && (answer = answer(path.substring(API.length()), uri.getQuery())) != null) {
                send(exchange, 200, "application/json;charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException e) {
            send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The API's answer to a path (after /api), or null for an unknown path. */
    private JSONObject answer(String path, String query) throws JSONException {
        String[] parts = path.split("/");
        if (path.equals("/usercenter/v1/userinfo/detail")) {
            return ok(data.getJSONObject("user"));
        } else if (path.startsWith("/usercenter/v1/arearange/userid/") && parts.length == 7) {
            JSONArray regionIds = data.getJSONObject("arearange").optJSONArray(parts[5]);
            if (regionIds == null) {
                return fail("用户不存在: " + parts[5]).put("data", new JSONArray());
            }
            JSONArray ranges = new JSONArray();
            for (int i = 0; i < regionIds.length(); i++) {
                ranges.put(new JSONObject().put("regionId", regionIds.getString(i)));
            }
            return ok(ranges);
        } else if (path.equals("/system/v1/dic/code/SPOT_META_STAGE/item/s")) {
            return ok(data.getJSONArray("stages"));
        } else if (path.startsWith("/region/v1/region/id/") && parts.length == 6) {
            JSONObject region = data.getJSONObject("regions").optJSONObject(parts[5]);
            return region == null ? fail("行政区不存在: " + parts[5]) : ok(region);
        } else if (path.startsWith("/spot/v1/spotmeta/id/") && parts.length == 6) {
            JSONObject spot = findSpot(parts[5]);
            return spot == null ? fail("图斑不存在: " + parts[5]) : ok(spot);
        } else if (path.equals("/spot/v1/spotmeta")) {
            String position = param(query, "position");
            return position != null ? spotsAt(position) : spotPage(query);
        }
        return null;
    }

    private JSONObject findSpot(String id) throws JSONException {
        JSONArray spots = data.getJSONArray("spots");
        for (int i = 0; i < spots.length(); i++) {
            if (spots.getJSONObject(i).getString("id").equals(id)) {
                return spots.getJSONObject(i);
            }
        }
        return null;
    }

    /** The spots whose boundary holds the point "lon,lat". */
    private JSONObject spotsAt(String position) throws JSONException {
        double lon = Double.parseDouble(position.split(",")[0]);
        double lat = Double.parseDouble(position.split(",")[1]);
        JSONArray spots = data.getJSONArray("spots");
        JSONArray found = new JSONArray();
        for (int i = 0; i < spots.length(); i++) {
            JSONArray ring = spots.getJSONObject(i).getJSONObject("boundary").getJSONArray("coordinates").getJSONArray(0);
            if (contains(ring, lon, lat)) {
                found.put(spots.getJSONObject(i));
            }
        }
        return ok(found);
    }

    /** Ray casting: a point is inside when a ray from it crosses the ring an odd number of times. */
    static boolean contains(JSONArray ring, double lon, double lat) throws JSONException {
        boolean inside = false;
        for (int i = 0, j = ring.length() - 1; i < ring.length(); j = i++) {
            double xi = ring.getJSONArray(i).getDouble(0), yi = ring.getJSONArray(i).getDouble(1);
            double xj = ring.getJSONArray(j).getDouble(0), yj = ring.getJSONArray(j).getDouble(1);
            if ((yi > lat) != (yj > lat) && lon < (xj - xi) * (lat - yi) / (yj - yi) + xi) {
                inside = !inside;
            }
        }
        return inside;
    }

    /** One page of the stage's spots inside the regions, with pageInfo.total. */
    private JSONObject spotPage(String query) throws JSONException {
        String[] regionIds = String.valueOf(param(query, "regionId")).split(",");
        String stage = param(query, "stage");
        int pageSize = Integer.parseInt(param(query, "pageSize"));
        int pageNum = Integer.parseInt(param(query, "pageNum"));

        JSONArray spots = data.getJSONArray("spots");
        JSONArray page = new JSONArray();
        int total = 0;
        for (int i = 0; i < spots.length(); i++) {
            JSONObject spot = spots.getJSONObject(i);
            if (spot.getString("stage").equals(stage) && inRegions(regionIds, spot.getString("regionId"))) {
                if (total >= (pageNum - 1) * pageSize && total < pageNum * pageSize) {
                    page.put(spot);
                }
                total++;
            }
        }
        return ok(page).put("pageInfo", new JSONObject().put("pageNum", pageNum).put("pageSize", pageSize).put("total", total));
    }

    /** A code ending 0000 covers its province, 00 its city, 100000 everything. */
    static boolean inRegions(String[] regionIds, String regionId) {
        for (String id : regionIds) {
            if (id.substring(1).equals("00000")
                    || id.endsWith("0000") && regionId.startsWith(id.substring(0, 2))
                    || id.endsWith("00") && regionId.startsWith(id.substring(0, 4))
                    || id.equals(regionId)) {
                return true;
            }
        }
        return false;
    }

    private static String param(String query, String name) {
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return pair.substring(name.length() + 1);
                }
            }
        }
        return null;
    }

    private static JSONObject ok(Object data) throws JSONException {
        return new JSONObject().put("code", 0).put("message", "成功").put("data", data);
    }

    private static JSONObject fail(String message) throws JSONException {
        return new JSONObject().put("code", 1).put("message", message);
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
