package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.io.File;
import java.io.IOException;

/**
 * Stand-in for the app's API server (part of the server replacement, see ApiServer): the in-memory
 * state seeded from stubs/server/data.json and the work behind each request. Each method takes
 * the request's parameters and returns the response body.
 */
public class ApiState {

    private final File dir;
    private final String baseUrl;
    private final SecureRandom random = new SecureRandom();

    private JSONArray customers, orders, items, topics, reviews, messages;
    private String tipsVideo;
    private int minimumAppVersion;
    private final Map<String, Integer> sessions = new HashMap<>();
    private final Map<String, JSONObject> notificationTokens = new HashMap<>();
    private final Map<String, byte[]> videos = new HashMap<>();
    private final List<String> passwordResets = new ArrayList<>();
    private int nextAssetID;

    ApiState(File dir, String baseUrl) throws IOException, JSONException {
        this.dir = dir;
        this.baseUrl = baseUrl;
        reset();
    }

    /** Drops everything and loads data.json again: {base} becomes this server's API address, {date:N} today plus N days. */
    public synchronized void reset() throws IOException, JSONException {
        String text = new String(Files.readAllBytes(new File(dir, "data.json").toPath()), StandardCharsets.UTF_8)
                .replace("{base}", baseUrl);
        Matcher m = Pattern.compile("\\{date:(-?\\d+)\\}").matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DAY_OF_YEAR, Integer.parseInt(m.group(1)));
            m.appendReplacement(sb, new SimpleDateFormat("dd/MM/yyyy").format(cal.getTime()));
        }
        m.appendTail(sb);
        JSONObject seed = new JSONObject(sb.toString());
        customers = seed.getJSONArray("customers");
        orders = seed.getJSONArray("orders");
        items = seed.getJSONArray("items");
        topics = seed.getJSONArray("topics");
        reviews = seed.getJSONArray("reviews");
        messages = seed.getJSONArray("messages");
        tipsVideo = seed.getString("tipsVideo");
        minimumAppVersion = seed.getInt("minimumAppVersion");

        sessions.clear();
        notificationTokens.clear();
        videos.clear();
        passwordResets.clear();
        for (int i = 0; i < customers.length(); i++) {
            JSONArray keys = customers.getJSONObject(i).getJSONArray("securityKeys");
            for (int k = 0; k < keys.length(); k++) {
                sessions.put(keys.getString(k), customers.getJSONObject(i).getInt("customerID"));
            }
        }
        byte[] seedVideo = Files.readAllBytes(new File(dir, "video.mp4").toPath());
        nextAssetID = 1;
        for (int i = 0; i < reviews.length(); i++) {
            videos.put(reviews.getJSONObject(i).getString("filename"), seedVideo);
            nextAssetID = Math.max(nextAssetID, reviews.getJSONObject(i).getInt("assetID") + 1);
        }
        videos.put(tipsVideo, seedVideo);
    }

    /** Emails for which a password reset was requested, oldest first. */
    public synchronized List<String> passwordResets() {
        return new ArrayList<>(passwordResets);
    }

    /** A copy of the customer registered with this email, or null. */
    public synchronized JSONObject customer(String email) throws JSONException {
        JSONObject customer = customerByEmail(email);
        return customer == null ? null : new JSONObject(customer.toString());
    }

    /** Customer ID each registered push token belongs to (0 before login). */
    public synchronized Map<String, Integer> notificationTokens() throws JSONException {
        Map<String, Integer> result = new HashMap<>();
        for (Map.Entry<String, JSONObject> e : notificationTokens.entrySet()) {
            result.put(e.getKey(), e.getValue().getInt("customerID"));
        }
        return result;
    }

    /** Sets the minimum version code AppVersion answers, until the next reset. */
    public synchronized void setMinimumAppVersion(int versionCode) {
        minimumAppVersion = versionCode;
    }

    // ---- AppVersion and AppLogin

    synchronized String minimumAppVersion() {
        return String.valueOf(minimumAppVersion);
    }

    synchronized String generatedSalt() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return JSONObject.quote(hex(bytes));
    }

    synchronized JSONObject saltForEmail(Map<String, String> p) throws JSONException {
        JSONObject customer = customerByEmail(p.get("UserEmail"));
        if (customer == null) return error(-100);
        return new JSONObject().put("salt", customer.getString("salt"));
    }

    synchronized JSONObject login(Map<String, String> p) throws JSONException {
        JSONObject customer = customerByEmail(p.get("Email"));
        if (customer == null || !customer.getString("passwordHash").equals(p.get("Password"))) return error(-100);
        return startSession(customer);
    }

    synchronized boolean verifyToken(Map<String, String> p) {
        return sessionMatches(p.get("customerID"), p.get("securityKey"));
    }

    synchronized JSONObject logout(Map<String, String> p) {
        if (!sessionMatches(p.get("customerID"), p.get("securityKey"))) return error(-1);
        sessions.remove(p.get("securityKey"));
        if (p.containsKey("notificationToken")) notificationTokens.remove(p.get("notificationToken"));
        return error(0);
    }

    synchronized JSONObject requestPasswordReset(Map<String, String> p) {
        // the reply never tells whether the email is known
        passwordResets.add(p.get("email"));
        return error(0);
    }

    synchronized JSONObject registerNewUser(Map<String, String> p) throws JSONException {
        if (isEmpty(p.get("Email")) || isEmpty(p.get("Salt")) || isEmpty(p.get("Password"))) return error(-1);
        if (customerByEmail(p.get("Email")) != null) return error(-210);
        int id = 0;
        for (int i = 0; i < customers.length(); i++) {
            id = Math.max(id, customers.getJSONObject(i).getInt("customerID"));
        }
        JSONObject customer = new JSONObject().put("customerID", id + 1)
                .put("title", Integer.parseInt(p.get("Title"))).put("firstName", p.get("FirstName"))
                .put("surname", p.get("Surname")).put("contactNumber", p.get("ContactNumber"))
                .put("marketing", Integer.parseInt(p.get("Marketing")))
                .put("securityKeys", new JSONArray());
        setPassword(customer, p);
        customers.put(customer);
        return error(0).put("customerID", id + 1);
    }

    synchronized JSONObject registerExistingUser(Map<String, String> p) throws JSONException {
        JSONObject order = find(orders, "orderID", p.get("OrderID"));
        if (order == null || !order.getString("cardLast4").equals(p.get("CardIdentifier"))) return error(-810);
        JSONObject customer = find(customers, "customerID", order.getString("customerID"));
        if (!customer.getString("email").isEmpty()) return error(-700);
        if (isEmpty(p.get("Email")) || isEmpty(p.get("Salt")) || isEmpty(p.get("Password"))) return error(-1);
        if (customerByEmail(p.get("Email")) != null) return error(-210);
        setPassword(customer, p);
        return startSession(customer);
    }

    // ---- MyJewellery

    synchronized JSONObject items(Map<String, String> p) throws JSONException {
        if (!sessionMatches(p.get("customerID"), p.get("securityKey"))) return error(-1);
        JSONArray result = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (find(orders, "orderID", item.getString("orderID")).getString("customerID").equals(p.get("customerID"))) {
                JSONObject copy = new JSONObject(item.toString());
                JSONObject review = null;
                for (int r = 0; r < reviews.length(); r++) {
                    if (reviews.getJSONObject(r).getInt("orderItemID") == item.getInt("orderItemID")) review = reviews.getJSONObject(r);
                }
                copy.put("videoReview", review != null ? reviewJSON(review) : new JSONObject()
                        .put("reviewTitle", "").put("created", "").put("topic", "").put("filename", "")
                        .put("thumbnailFilename", "").put("assetID", 0).put("topicID", 0));
                result.put(copy);
            }
        }
        return new JSONObject().put("myJewelleryItems", result);
    }

    synchronized JSONObject notificationMessage(Map<String, String> p) throws JSONException {
        JSONObject message = find(messages, "messageID", p.get("MessageID"));
        if (message == null || !message.getString("customerID").equals(p.get("CustomerID"))) return error(-1);
        return new JSONObject(message.toString());
    }

    synchronized JSONObject registerNotificationToken(Map<String, String> p) throws JSONException {
        if (isEmpty(p.get("notificationToken"))) return error(-1);
        notificationTokens.put(p.get("notificationToken"), new JSONObject()
                .put("customerID", Integer.parseInt(p.get("customerID")))
                .put("service", Integer.parseInt(p.get("notificationService"))));
        return error(0);
    }

    synchronized JSONObject updateNotificationToken(Map<String, String> p) throws JSONException {
        JSONObject entry = notificationTokens.remove(p.get("oldNotificationToken"));
        if (entry == null || isEmpty(p.get("newNotificationToken"))) return error(-1);
        notificationTokens.put(p.get("newNotificationToken"),
                entry.put("service", Integer.parseInt(p.get("notificationService"))));
        return error(0);
    }

    // ---- ViewersVoice and Images

    synchronized String tipsVideoURL() {
        return baseUrl.replaceFirst("api/$", "media/") + tipsVideo;
    }

    synchronized JSONObject topics() throws JSONException {
        return new JSONObject().put("topics", topics);
    }

    synchronized JSONObject reviews(Map<String, String> p) throws JSONException {
        if (!sessionMatches(p.get("customerID"), p.get("securityKey"))) return error(-1);
        JSONArray result = new JSONArray();
        for (int i = 0; i < reviews.length(); i++) {
            if (reviews.getJSONObject(i).getString("customerID").equals(p.get("customerID"))) {
                result.put(reviewJSON(reviews.getJSONObject(i)));
            }
        }
        return new JSONObject().put("reviews", result);
    }

    synchronized JSONObject deleteReview(Map<String, String> p) throws JSONException {
        JSONObject review = find(reviews, "assetID", p.get("assetID"));
        if (review == null || !sessionMatches(p.get("customerID"), p.get("securityKey"))
                || !review.getString("customerID").equals(p.get("customerID"))) return error(-1);
        for (int i = 0; i < reviews.length(); i++) {
            if (reviews.getJSONObject(i) == review) {
                reviews.remove(i);
                break;
            }
        }
        videos.remove(review.getString("filename"));
        return error(0);
    }

    /** The multipart upload: stores the video and adds a review with a new asset ID. */
    synchronized JSONObject upload(Map<String, String> p, String fileName, byte[] video) throws JSONException {
        JSONObject result = new JSONObject().put("assetID", 0);
        if (!sessionMatches(p.get("customerID"), p.get("securityKey"))) return result.put("error", -1).put("errorMessage", "Session not recognised");
        if (video == null || video.length == 0) return result.put("error", -2).put("errorMessage", "No video received");
        if (find(topics, "id", p.get("topicID")) == null) return result.put("error", -3).put("errorMessage", "Unknown topic");
        int assetID = nextAssetID++;
        String filename = p.containsKey("filename") ? p.get("filename") : fileName;
        filename = filename.replace("ASID", String.valueOf(assetID));
        JSONObject item = find(items, "orderItemID", p.get("orderItemID"));
        boolean ownsItem = item != null && find(orders, "orderID", item.getString("orderID")).getString("customerID").equals(p.get("customerID"));
        reviews.put(new JSONObject().put("assetID", assetID)
                .put("customerID", Integer.parseInt(p.get("customerID")))
                .put("orderItemID", ownsItem ? item.getInt("orderItemID") : -1)
                .put("topicID", Integer.parseInt(p.get("topicID")))
                .put("reviewTitle", p.get("videoTitle"))
                .put("created", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()))
                .put("filename", filename)
                .put("thumbnailFilename", filename.replaceFirst("\\.[^.]*$", "") + ".png"));
        videos.put(filename, video);
        return result.put("error", 0).put("errorMessage", "").put("assetID", assetID);
    }

    /** The review's video for its owner, or null. */
    synchronized byte[] video(Map<String, String> p) throws JSONException {
        JSONObject review = find(reviews, "filename", p.get("videoFilename"));
        if (review == null || !sessionMatches(p.get("customerID"), p.get("securityKey"))
                || !review.getString("customerID").equals(p.get("customerID"))) return null;
        return videos.get(review.getString("filename"));
    }

    synchronized byte[] media(String name) {
        return name.equals(tipsVideo) ? videos.get(tipsVideo) : null;
    }

    /** True when Images may answer: a known product code, or a thumbnail of the customer's own review. */
    synchronized boolean hasImage(Map<String, String> p) throws JSONException {
        if (p.containsKey("productCode")) return find(items, "productCode", p.get("productCode")) != null;
        JSONObject review = find(reviews, "thumbnailFilename", p.get("vvThumbnailFilename"));
        return review != null && review.getString("customerID").equals(p.get("customerID"));
    }

    // ---- helpers

    private JSONObject reviewJSON(JSONObject review) throws JSONException {
        JSONObject topic = find(topics, "id", review.getString("topicID"));
        return new JSONObject().put("assetID", review.getInt("assetID")).put("created", review.getString("created"))
                .put("filename", review.getString("filename")).put("topicID", review.getInt("topicID"))
                .put("topic", topic != null ? topic.getString("description") : "")
                .put("reviewTitle", review.getString("reviewTitle"))
                .put("thumbnailFilename", review.getString("thumbnailFilename"));
    }

    private JSONObject startSession(JSONObject customer) throws JSONException {
        String key = UUID.randomUUID().toString();
        sessions.put(key, customer.getInt("customerID"));
        return error(0).put("customerID", customer.getInt("customerID")).put("securityKey", key);
    }

    private boolean sessionMatches(String customerID, String securityKey) {
        Integer owner = securityKey == null ? null : sessions.get(securityKey);
        return owner != null && String.valueOf(owner).equals(customerID);
    }

    private void setPassword(JSONObject customer, Map<String, String> p) throws JSONException {
        customer.put("email", p.get("Email")).put("salt", p.get("Salt")).put("passwordHash", p.get("Password"));
    }

    private JSONObject customerByEmail(String email) throws JSONException {
        for (int i = 0; email != null && !email.isEmpty() && i < customers.length(); i++) {
            if (customers.getJSONObject(i).getString("email").equalsIgnoreCase(email)) return customers.getJSONObject(i);
        }
        return null;
    }

    /** The first object whose key, read as text, equals value. */
    private static JSONObject find(JSONArray array, String key, String value) throws JSONException {
        for (int i = 0; value != null && i < array.length(); i++) {
            if (array.getJSONObject(i).getString(key).equals(value)) return array.getJSONObject(i);
        }
        return null;
    }

    private static JSONObject error(int code) {
        try {
            return new JSONObject().put("error", code);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }
}
