package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's HTTPS JSON API server (the real one can't be had): a JDK HttpsServer on
 * 127.0.0.1 with a free port and the self-signed certificate in stubs/server/keystore.p12. It
 * answers the controllers WebAPI calls (AppVersion, AppLogin, MyJewellery, ViewersVoice, Images), the
 * multipart upload at ViewersVoice/ and the tips video under /media/, from in-memory state seeded
 * from stubs/server/data.json (see ApiState). Request kinds are told apart by their parameters.
 * It also stands in for Mapbox's static-image renderer (a renderer is not rebuilt): the card's map
 * page asks /styles/.../WxH and /v4/.../WxH.png, answered with a plain one-colour placeholder of
 * that size; ViewPagerAdapterWithView reads this address from bratelor.mapbox.base.
 *
 * Seeded data (data.json):
 *   alice@example.com / Sparkle123  customer 1001, session key seed-key-1001, orders 50001 (card
 *                                   4242) and 50002 (card 1881), items R1001 P2002 E3003 B4004
 *   empty@example.com / Sparkle123  customer 1003, session key seed-key-1003, no items
 *   not registered                  customer 1002, order 60001 (card 5678), item R5005
 *   topics 1 2 3 visible, 4 and 9 hidden; reviews 3001 (on R1001) and 3002 of customer 1001;
 *   order messages 7001 (split payments) and 7002 (single payment) for customer 1001;
 *   minimum app version 1.
 */
public class ApiServer {

    private static ApiServer shared;

    private final HttpsServer server;
    private final String baseUrl;
    private final ApiState state;
    private final byte[] image;

    /** Starts the server once per class loader and points bratelor.api.base and bratelor.mapbox.base at it. */
    public static synchronized ApiServer shared() {
        if (shared == null) {
            try {
                shared = new ApiServer(new File(System.getProperty("bratelor.stubs.dir", "stubs/server")));
            } catch (Exception e) {
                throw new IllegalStateException("server replacement did not start", e);
            }
            System.setProperty("bratelor.api.base", shared.baseUrl);
            System.setProperty("bratelor.mapbox.base", shared.baseUrl.replaceFirst("api/$", ""));
        }
        return shared;
    }

    private ApiServer(File dir) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(dir, "keystore.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);
        // The JDK's TLS classes fill their static tables at the first engine; Conscrypt, which
        // Robolectric puts first among the security providers, breaks them with its EC parameters,
        // so it is set aside while the first engine is made.
        Provider[] providers = Security.getProviders();
        for (int i = 0; i < providers.length; i++) {
            if (providers[i].getName().equals("Conscrypt")) {
                Security.removeProvider("Conscrypt");
                try {
                    ssl.createSSLEngine();
                } finally {
                    Security.insertProviderAt(providers[i], i + 1);
                }
            }
        }
        ssl.createSSLEngine();

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "api-server");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
        server.start();

        baseUrl = "https://127.0.0.1:" + server.getAddress().getPort() + "/api/";
        image = Files.readAllBytes(new File(dir, "image.png").toPath());
        state = new ApiState(dir, baseUrl);
    }

    public String baseUrl() {
        return baseUrl;
    }

    public ApiState state() {
        return state;
    }

    /** Reseeds the state from data.json; sessions issued since are forgotten. */
    public void reset() throws Exception {
        state.reset();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            boolean post = ex.getRequestMethod().equals("POST");
            byte[] body = readAll(ex.getRequestBody());
            Map<String, String> p = parseQuery(ex.getRequestURI().getRawQuery());
            String contentType = ex.getRequestHeaders().getFirst("Content-Type");

            if (path.startsWith("/media/")) {
                send(ex, state.media(path.substring(7)), "video/mp4");
                return;
            }
            if (path.startsWith("/styles/") || path.startsWith("/v4/")) {
                // Mapbox's static map (sea blue) and world inset (navy): a placeholder of the size the path asks for
                Matcher size = Pattern.compile("/(\\d+)x(\\d+)(\\.png)?$").matcher(path);
                send(ex, size.find() ? placeholder(Integer.parseInt(size.group(1)), Integer.parseInt(size.group(2)),
                        path.startsWith("/v4/") ? 0x1F4E79 : 0x3F7FBF) : null, "image/png");
                return;
            }
            if (!path.startsWith("/api/")) {
                send(ex, 404, "text/plain", new byte[0]);
                return;
            }
            if (post && body.length > 0 && contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
                // the JSON text of the parameters, as postResponseFor writes it; it wins over the query string
                JSONObject json = new JSONObject(new String(body, StandardCharsets.UTF_8));
                for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                    String key = it.next();
                    p.put(key, json.getString(key));
                }
            }
            String controller = path.substring(5).replaceAll("/+$", "");
            Object result = null;

            switch (controller) {
                case "AppVersion":
                    if (!post && p.containsKey("AppSourceID")) result = state.minimumAppVersion();
                    break;

                case "AppLogin":
                    if (post) {
                        if (p.containsKey("OrderID")) result = state.registerExistingUser(p);
                        else if (p.containsKey("FirstName")) result = state.registerNewUser(p);
                        else if (p.containsKey("email")) result = state.requestPasswordReset(p);
                        else if (p.containsKey("websiteID")) result = state.logout(p);
                    } else {
                        if (p.isEmpty()) result = state.generatedSalt();
                        else if (p.containsKey("UserEmail")) result = state.saltForEmail(p);
                        else if (p.containsKey("secure")) result = String.valueOf(state.verifyToken(p));
                        else if (p.containsKey("Password")) result = state.login(p);
                    }
                    break;

                case "MyJewellery":
                    if (post) {
                        if (p.containsKey("oldNotificationToken")) result = state.updateNotificationToken(p);
                        else if (p.containsKey("notificationService")) result = state.registerNotificationToken(p);
                    } else {
                        if (p.containsKey("MessageID")) result = state.notificationMessage(p);
                        else if (p.containsKey("securityKey")) result = state.items(p);
                    }
                    break;

                case "ViewersVoice":
                    if (post && contentType != null && contentType.startsWith("multipart/form-data")) {
                        result = upload(contentType, body);
                    } else if (post) {
                        if (p.containsKey("assetID")) result = state.deleteReview(p);
                    } else {
                        if (p.containsKey("presenterLangID")) result = state.tipsVideoURL();
                        else if (p.containsKey("videoFilename")) {
                            send(ex, state.video(p), "video/mp4");
                            return;
                        }
                        else if (p.containsKey("langID")) result = state.topics();
                        else if (p.containsKey("securityKey")) result = state.reviews(p);
                    }
                    break;

                case "Images":
                    send(ex, !post && state.hasImage(p) ? image : null, "image/png");
                    return;
            }

            if (result == null) {
                send(ex, 400, "text/plain", "unknown request".getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, result instanceof JSONObject ? "application/json" : "text/plain",
                        result.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Splits a multipart/form-data body into text fields and the videoFilepath file part. */
    private JSONObject upload(String contentType, byte[] body) throws Exception {
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (!b.find()) return null;
        byte[] delimiter = ("\r\n--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, String> fields = new HashMap<>();
        String fileName = null;
        byte[] file = null;

        // the body starts with the delimiter without its leading line break
        int pos = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0);
        int start = pos < 0 ? -1 : pos + delimiter.length - 2;
        while (start >= 0 && start + 2 <= body.length && body[start] != '-') {
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delimiter, headersEnd);
            if (headersEnd < 0 || next < 0) break;
            String headers = new String(body, start + 2, headersEnd - start - 2, StandardCharsets.ISO_8859_1);
            byte[] content = Arrays.copyOfRange(body, headersEnd + 4, next);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            Matcher filename = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (name.find()) {
                if (name.group(1).equals("videoFilepath")) {
                    fileName = filename.find() ? filename.group(1) : "";
                    file = content;
                } else {
                    fields.put(name.group(1), new String(content, StandardCharsets.UTF_8));
                }
            }
            start = next + delimiter.length;
        }
        return state.upload(fields, fileName, file);
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> p = new HashMap<>();
        if (rawQuery == null || rawQuery.isEmpty()) return p;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) p.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return p;
    }

    /** A PNG of width x height in one solid colour: blues, unlike the light product picture. */
    private static byte[] placeholder(int width, int height, int rgb) throws IOException {
        BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Arrays.fill(((DataBufferInt) picture.getRaster().getDataBuffer()).getData(), rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(picture, "png", out);
        return out.toByteArray();
    }

    private static int indexOf(byte[] data, byte[] needle, int from) {
        for (int i = Math.max(from, 0); from >= 0 && i <= data.length - needle.length; i++) {
            int j = 0;
            while (j < needle.length && data[i + j] == needle[j]) j++;
            if (j == needle.length) return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, byte[] data, String type) throws IOException {
        if (data == null) send(ex, 404, "text/plain", new byte[0]);
        else send(ex, 200, type, data);
    }

    private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }
}
