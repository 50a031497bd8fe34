/*
 * Wraps the store's HTTPS web API for the app: public methods build a JSONObject of parameters,
 * send it through getResponseForAPI (GET, parameters in the query string) or postResponseForAPI
 * (POST, parameters in the query string and again as JSON text in the body), and turn the text
 * reply into app objects such as Item, VVReview, VVTopic or ExtendedNotificationDetails. Every
 * request goes to BASE_URL plus a controller name (AppLogin, AppVersion, MyJewellery,
 * ViewersVoice), and most carry SOURCE_ID plus IDs and the security key read from the Customer
 * singleton. A failed request surfaces as an empty string, which each layer above turns into its
 * own fallback: an empty object, an empty or partial list, 0, -1, false or null. Password calls
 * hash the clear text with PasswordHash and a salt obtained from AppLogin before anything is sent.
 * All calls are synchronous and block while the connection is open.
 */
package bratelor.com.myjewelleryapp.data;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;

import bratelor.com.myjewelleryapp.R;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebAPI {
    /**
     * Read once when the class loads; setting the system property beforehand redirects every
     * request and every URL built here, otherwise the default is used. It must end with a slash,
     * because controller names are appended with no separator.
     */
    private static final String BASE_URL = System.getProperty("bratelor.api.base", "https://api.jewelstore.example/api/");
    private static final boolean DEBUG_ON = true;
    /**
     * Sent to the server under several parameter names (AppSourceID, appSourceID, sourceID,
     * websiteID), depending on the endpoint.
     */
    public static final int SOURCE_ID = 50;
    private static final String TAG = "WebAPI";

    // GET request for string response
    private static String getResponseFor(String fullURL) {
        // Returns the whole body only for HTTP 200; any other status or any exception gives an
        // empty string, so callers cannot tell an empty body from a failure.
        try {
            URL obj = new URL(fullURL);
            // The cast means the URL must be https; an http URL yields a different connection
            // class, the cast throws, and the catch below turns that into an empty result.
            HttpsURLConnection con = (HttpsURLConnection) obj.openConnection();

            // Only the read timeout is set, at 60 seconds; connecting uses the platform default.
            con.setReadTimeout(60000);
            con.setDoInput(true);

            // getResponseCode is what sends the request and blocks until the status line arrives.
            int responseCode = con.getResponseCode();

            if (responseCode == HttpsURLConnection.HTTP_OK) { //success
                BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                String inputLine;
                StringBuilder response = new StringBuilder();

                // readLine drops line terminators, so a multi-line body comes back joined into one
                // line, which is harmless for JSON but changes any plain-text reply.
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();

                // query string and body may carry credentials, so only the path and size are logged
                Log.e(TAG, "repsponse for " + fullURL.split("\\?")[0] + " = " + response.length() + " chars");
                return response.toString();

            } else {
                Log.e(TAG, "request not worked: " + fullURL.split("\\?")[0] + ", repsone code = " + responseCode);
                con.connect();

            }
        } catch (Exception e) {
            Log.e(TAG, "getRersponseFor error: " + e.toString());
        }

        return "";
    }

    /**
     * Same contract as getResponseFor: the body text on HTTP 200, an empty string otherwise. The
     * params object is sent as its JSON text, encoded as UTF-8.
     */
    private static String postResponseFor(String fullURL, JSONObject params) {
        try {
            URL obj = new URL(fullURL);
            HttpsURLConnection con = (HttpsURLConnection) obj.openConnection();

            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            con.setRequestProperty("charset", "utf-8");

            con.setReadTimeout(60000);
            con.setDoInput(true);
            con.setDoOutput(true);

            // The body has to be written and closed before getResponseCode, because asking for the
            // status sends the request and the output stream can no longer be used.
            DataOutputStream wr = new DataOutputStream(con.getOutputStream());
            //json data parameters
            wr.write(params.toString().getBytes("UTF-8"));
            wr.flush();
            wr.close();


            int responseCode = con.getResponseCode();

            if (responseCode == HttpsURLConnection.HTTP_OK) { //success
                BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                String inputLine;
                StringBuilder response = new StringBuilder();

                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();

                // body may carry credentials, so only its size is logged
                Log.e(TAG, "repsponse = " + response.length() + " chars");
                return response.toString();

            } else {
                Log.e(TAG, "request not worked: " + fullURL.split("\\?")[0] + ", repsone code = " + responseCode);
                con.connect();

            }
        } catch (Exception e) {
            Log.e(TAG, "getRersponseFor error: " + e.toString());
        }

        return "";
    }

    // create the url-encoded GET request string. EnCODE the VALUE only. e.g.
    // name1=value1&name2=value%202

    private static String makeParameterString(JSONObject parameters) {
        // Builds name=value pairs in the order names() returns them and URL-encodes only the
        // values; for example {"AppSourceID":50,"UserEmail":"a b@x"} gives
        // AppSourceID=50&UserEmail=a+b%40x, since URLEncoder turns a space into a plus sign.
        String result = "";

        try {
            // names() returns null for an object with no keys; the resulting exception is caught
            // and the method returns an empty string.
            for (int i = 0; i < parameters.names().length(); i++) {
                if (i != 0) {
                    result += "&";
                }
                String keyname = parameters.names().getString(i);
                // getString converts numbers and booleans to their text form, so integer
                // parameters such as customerID need no special handling.
                result += keyname + "=" + URLEncoder.encode(parameters.getString(keyname), "utf-8");
            }
        } catch (Exception e) {
            Log.e(TAG, "ERROR in makeParameterString: " + e.toString());
            // Any failure discards the pairs built so far, so the result is either complete or
            // empty.
            result = "";
        }
        return result;
    }


    /**
     * Builds the GET URL from the controller name; for example "AppVersion" with
     * {"AppSourceID":50} becomes BASE_URL + "AppVersion?AppSourceID=50".
     */
    private static String getResponseForAPI(String controller, JSONObject params) {

        String paramString = "";
        // With null params no "?" is added, and the bare controller URL is requested.
        if (params != null) {
            paramString = "?" + makeParameterString(params);
        }
        return getResponseFor(BASE_URL + controller + paramString);
    }

    /**
     * Never returns null: any transport failure or non-JSON body becomes an empty JSONObject, so
     * callers reading a key such as "error" get a JSONException and fall back to their own
     * default.
     */
    private static JSONObject postResponseForAPI(String controller, JSONObject params) {
        // The same parameters are put in the query string here and are sent again as the JSON body
        // by postResponseFor.
        String fullURL = BASE_URL + controller + "?" + makeParameterString(params);

        JSONObject result;

        try {
            // A failed request returns "", and new JSONObject("") throws, which is how failures
            // reach the empty-object fallback below.
            result = new JSONObject(postResponseFor(fullURL, params));
        } catch (Exception e) {
            Log.e(TAG, "ERROR in postResponseForAPI: " + e.toString());
            result = new JSONObject();
        }

        return result;
    }

    /**
     * Asks AppLogin for the salt tied to an email address; the result is "" when the request
     * fails, the body is not JSON or it has no "salt" key.
     */
    public static String getSaltForEmail(String emailAddress) {
        Customer user = Customer.getInstance();
        String salt = "";

        try {
            JSONObject param = new JSONObject().accumulate("AppSourceID", SOURCE_ID)
                .accumulate("LanguageID", user.getLanguageID())
                .accumulate("UserEmail", emailAddress);

            // The reply must be a JSON object with a string field named salt.
            JSONObject result = new JSONObject(getResponseForAPI("AppLogin", param));
            salt = result.getString("salt");

        } catch (Exception e) {
            Log.e(TAG, "error in API_getSalt: " + e.toString());
            salt = "";
        }

        return salt;
    }

    /**
     * Returns the integer the server reports for this app source; for example a body of " 42 "
     * gives 42 after trim.
     */
    public static Integer API_checkApplicationVersion() {
        Integer result;

        try {
            JSONObject params = new JSONObject().accumulate("AppSourceID", SOURCE_ID);

            // The body is the minimum version code as text. A failed request or any other body
            // gives 0, so it never blocks the login.
            result = Integer.parseInt(getResponseForAPI("AppVersion", params).trim());
        } catch (Exception e) {
            Log.e(TAG, "error in API_checkApplicationVersion: " + e.toString());
            result = 0;
        }

        return result;
    }

    /**
     * Requests a fresh salt from AppLogin with no parameters and strips every double quote, so a
     * body sent as a quoted JSON string becomes the bare text. A failed request gives "".
     */
    private static String API_getGeneratedSalt() {
        return getResponseForAPI("AppLogin", null).replace("\"", "");
    }

    /**
     * True only when the body reads true, in any letter case; a failed request, any other body, or
     * the word sent in quotes all give false.
     */
    public static boolean API_verifyUserWithToken(int customerId, String securityKey) {
        boolean result = false;

        try {
            JSONObject params = new JSONObject().accumulate("customerID", customerId)
                .accumulate("securityKey", securityKey)
                .accumulate("appSourceID", SOURCE_ID)
                .accumulate("secure", 1);

            // Boolean.parseBoolean never throws, so this line cannot reach the catch; only
            // building the params can.
            result = Boolean.parseBoolean(getResponseForAPI("AppLogin", params));
        } catch (Exception e) {
            Log.e(TAG, "Error in API_verifyUserEithToken: " + e.toString());
            result = false;
        }

        return result;
    }

    /**
     * The salt is used as given; getSaltForEmail is the call in this class that fetches a
     * per-email salt from the same AppLogin controller. On any failure the result is an empty
     * JSONObject, never null.
     */
    public static JSONObject API_verifyUserWithPassword(String emailAddress, String salt, String clearTextPass) {
        JSONObject result = null;

        try {
            // Only the hash is sent; the clear-text password never leaves this method.
            String hashedPass = PasswordHash.createHash(clearTextPass.toCharArray(), salt);

            JSONObject param = new JSONObject().accumulate("AppSourceID", SOURCE_ID)
                .accumulate("LanguageID", Customer.getInstance().getLanguageID())
                .accumulate("Email", emailAddress)
                .accumulate("Password", hashedPass)
                .accumulate("CookieID", 0);

            result = new JSONObject(getResponseForAPI("AppLogin", param));
        } catch (Exception e) {
            Log.e(TAG, "Error in API_verifyUserWithPassword: " + e.toString());
            result = new JSONObject();
        }

        return result;
    }

    // parameters: customerID, websiteID, securityKey, notificationToken
    public static JSONObject API_logout() {
        // Sends the stored customer ID and security key together with the current Firebase token
        // through POST; the reply object comes back as is, and an empty object when the request
        // fails.
        JSONObject result = null;

        try {
            Customer user = Customer.getInstance();

            JSONObject param = new JSONObject().accumulate("customerID", user.getCustomerID())
                .accumulate("websiteID", WebAPI.SOURCE_ID)
                .accumulate("securityKey", user.getSecurityKey())
                .accumulate("notificationToken", FirebaseInstanceId.getInstance().getToken());

            result = postResponseForAPI("AppLogin", param);
        } catch (Exception e) {
            Log.e(TAG, "error in API_logout: " + e.toString());
            result = new JSONObject();
        }

        return result;
    }


    // if there is an exception then return null

    public static JSONObject API_requestPasswordReset(String emailAddress) {
        JSONObject result;

        try {
            JSONObject params = new JSONObject().accumulate("email", emailAddress)
                .accumulate("language", Customer.getInstance().getLanguageID())
                .accumulate("AppSourceID", SOURCE_ID);

            // postResponseForAPI gives an empty object on a failed request, so callers can receive
            // both null and an empty object from this method.
            result = postResponseForAPI("AppLogin", params);

        } catch (Exception e) {
            Log.e(TAG, "Exception in API_requestPasswordReset: " + e.toString());
            result = null;
        }

        return result;
    }

    /**
     * Registers an account with a fresh salt from API_getGeneratedSalt; both the hashed password
     * and that salt are sent so the server can store them together.
     */
    public static JSONObject API_registerExistingUser(String emailAddress, String clearTextPass, int orderID, String cardID) {
        JSONObject result = new JSONObject();

        // Called outside the try because it cannot throw; when its request fails the salt is ""
        // and hashing continues with it.
        String salt = API_getGeneratedSalt();

        try {
            String hashedPass = PasswordHash.createHash(clearTextPass.toCharArray(), salt);

            JSONObject params = new JSONObject().accumulate("AppSourceID", SOURCE_ID)
                .accumulate("Language", Customer.getInstance().getLanguageID())
                .accumulate("Password", hashedPass)
                .accumulate("Email", emailAddress)
                .accumulate("OrderID", orderID)
                .accumulate("CardIdentifier", cardID)
                .accumulate("Salt", salt);

            // The result stays an empty JSONObject if hashing or building the params throws.
            result = postResponseForAPI("AppLogin", params);
        } catch (Exception e) {
            Log.e(TAG, "Error in API_registerExistingUser: " + e.toString());
        }

        return result;
    }

    /**
     * Loads every jewellery item of the current customer, with its gemstones and video review,
     * from MyJewellery. Items are added one by one, so a missing key or wrong type anywhere stops
     * parsing and returns only the items built before it, or an empty list.
     */
    public static ArrayList<Item> API_getFullItemsList(Context cxt) {
        Customer user = Customer.getInstance();
        ArrayList<Item> itemList = new ArrayList<Item>();

        try {
            JSONObject params = new JSONObject()
                .accumulate("customerID", user.getCustomerID())
                .accumulate("languageID", user.getLanguageID())
                .accumulate("securityKey", user.getSecurityKey())
                .accumulate("appSourceID", SOURCE_ID);

            // only the parameter names are logged, the values include the security key
            Log.e(TAG, "param names = " + params.names());

            // Each of these two lines sends its own GET request; only the second response is
            // parsed.
            Log.e(TAG, "resp = " + getResponseForAPI("MyJewellery", params));

            JSONObject result = new JSONObject(getResponseForAPI("MyJewellery", params));

            // The reply must be an object holding a myJewelleryItems array; any other shape throws
            // straight away and the list stays empty.
            JSONArray itemArray = result.getJSONArray("myJewelleryItems");

            Log.e(TAG, "items response = " + itemArray);

            for (int i = 0; i < itemArray.length(); i++) {
                JSONObject item = itemArray.getJSONObject(i);

                String description = item.getString("description");
                String imageURL = item.getString("imageURL");
                String limitedEdition = item.getString("limitedEdition");
                String collection = item.getString("collection");
                String metalWeight = item.getString("metalWeight");
                String metal = item.getString("metal");
                String productCode = item.getString("productCode");
                String jewelleryType = item.getString("jewelleryType");
                String totalGemQuantity = item.getString("totalGemQuantity");
                String totalCarats = item.getString("totalCarats");
                String dimension = item.getString("dimension");

                String itemGUID = item.getString("itemGUID");

                String price = item.getString("price");
                String purchaseDate = item.getString("purchaseDate");
                String leadGemstoneName = item.getString("gemstone");
                String leadColour = item.getString("leadColour");
                String chargedDate = item.getString("chargedDate");
                // getInt fails on a value that is not numeric, which ends the whole loop, not just
                // this item.
                int orderID = item.getInt("orderID");
                int orderItemID = item.getInt("orderItemID");
                // The reply carries no item ID, so every Item is built with 0 here.
                int itemID = 0;
                String variationOption = item.getString("variationOption");

                // get gems list

                ArrayList<Gemstone> gemList = new ArrayList<Gemstone>();
                // Every item must have a gemstones array, even an empty one; each gem needs all
                // the keys read below.
                JSONArray gemArray = item.getJSONArray("gemstones");

                for (int g = 0; g < gemArray.length(); g++) {
                    JSONObject gem = gemArray.getJSONObject(g);

                    String gemGemstone = gem.getString("gemstone");
                    String size = gem.getString("size");
                    String origin = gem.getString("origin");
                    String shape = gem.getString("shape");
                    String quantity = gem.getString("quantity");
                    String carats = gem.getString("carats");

                    String family = gem.getString("family");
                    String hardness = gem.getString("hardness");
                    String specificGravity = gem.getString("specificGravity");
                    String crystalGroup = gem.getString("crystalGroup");
                    String refractiveIndex = gem.getString("refractiveIndex");
                    String criticalAngle = gem.getString("criticalAngle");
                    String cuttingAngle = gem.getString("cuttingAngle");
                    String giaClarity = gem.getString("giaClarity");
                    String care = gem.getString("care");
                    String chemComp = gem.getString("chemicalComposition");
                    String originLatitude = gem.getString("originLatitude");
                    String originLongitude = gem.getString("originLongitude");
                    String originZoomLevel = gem.getString("originZoomLevel");

                    String diamondCut = gem.getString("cut");
                    String diamondCutGrade = gem.getString("cutGrade");
                    String gemGrade = gem.getString("grade");
                    String setting = gem.getString("setting");
                    String diamondColour = gem.getString("diamondColour");

                    // Arguments are positional; the order must follow the Gemstone constructor.
                    gemList.add(new Gemstone(gemGemstone, size, origin, shape, quantity, carats,
                            family, hardness, specificGravity, crystalGroup, refractiveIndex,
                            criticalAngle, cuttingAngle, giaClarity, care, chemComp, originLatitude, originLongitude,
                            originZoomLevel, diamondCut, diamondCutGrade, gemGrade, setting, diamondColour));
                }

                // Every item must carry a videoReview object; without it getJSONObject throws and
                // no later items are read.
                JSONObject vVReviewJSON = item.getJSONObject("videoReview");
                VVReview vVReview;
                String vvTitle = vVReviewJSON.getString("reviewTitle");
                String vvCreated = vVReviewJSON.getString("created");
                Log.e(TAG, "creaed2 = " + vvCreated);
                String vvTopicName = vVReviewJSON.getString("topic");
                String vvFlename = vVReviewJSON.getString("filename");
                String vvThumbFname = vVReviewJSON.getString("thumbnailFilename");
                int vvAssetID = vVReviewJSON.getInt("assetID");
                int vvTopicID = vVReviewJSON.getInt("topicID");

                vVReview = new VVReview(cxt, vvTitle, vvCreated, vvFlename, vvTopicName, vvThumbFname, vvAssetID, vvTopicID);

                Log.e(TAG, "assetID = " + vvAssetID);

                // The Item constructor is positional, so this argument order must follow its
                // parameter list.
                Item myItem = new Item(orderID, description, gemList, imageURL, limitedEdition,
                    collection, metalWeight, metal, productCode, jewelleryType, totalGemQuantity,
                    totalCarats, dimension, itemGUID, price, purchaseDate,
                    leadGemstoneName, leadColour, chargedDate, orderItemID, itemID, variationOption,
                    vVReview);

                itemList.add(myItem);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error in API_getFullItemsList: " + e.getLocalizedMessage() + ", " + e.getMessage());
            e.printStackTrace();
        }

        return itemList;
    }

    // parameters: MessageID, CustomerID, LanguageID

    public static ExtendedNotificationDetails API_getNotificationFullMessage(String notificationID) {
        // Fetches the detailed message for one notification from MyJewellery and returns null when
        // the request fails or any expected field is missing or has the wrong type.
        Customer user = Customer.getInstance();
        ExtendedNotificationDetails result = null;

        try {
            JSONObject params = new JSONObject().accumulate("MessageID", notificationID)
                .accumulate("CustomerID", user.getCustomerID())
                .accumulate("LanguageID", user.getLanguageID());

            // MessageID is sent as the string given; the response must be a single JSON object.
            JSONObject fullNoti = new JSONObject(getResponseForAPI("MyJewellery", params));

            String appTitleText = fullNoti.getString("appTitleText");
            String appMessageText = fullNoti.getString("appMessageText");
            String appWarningHeader = fullNoti.getString("appWarningHeader");
            String appWarningMessage = fullNoti.getString("appWarningMessage");
            String appFooterTitle = fullNoti.getString("appFooterTitle");
            String appFooterMessage = fullNoti.getString("appFooterMessage");
            String emailAddress = fullNoti.getString("emailAddress");
            String telephoneNumber = fullNoti.getString("telephoneNumber");
            String customerName = fullNoti.getString("customerName");
            String shippingIncVAT = fullNoti.getString("shippingIncVAT");
            String currencySymbol = fullNoti.getString("currencySymbol");
            String street = fullNoti.getString("street");
            String town = fullNoti.getString("town");
            String county = fullNoti.getString("county");
            String postCode = fullNoti.getString("postCode");
            String country = fullNoti.getString("country");

            String subTotal = fullNoti.getString("subTotal");
            String preSubTotal = fullNoti.getString("prevSubTotal");
            String taxTotal = fullNoti.getString("taxTotal");
            String grandTotal = fullNoti.getString("grandTotal");
            String singlePaymentMessage = fullNoti.getString("singlePaymentMessage");
            String singlePaymentAmount = fullNoti.getString("singlePaymentAmount");
            String singlePaymentCardID = fullNoti.getString("singlePaymentCardID");

            int orderID = fullNoti.getInt("orderID");
            int singlePaymentType = fullNoti.getInt("singlePaymentType");

            ArrayList<ExtendedNotificationDetails.OrderItemEntry> orderItems = new ArrayList<ExtendedNotificationDetails.OrderItemEntry>();
            ArrayList<ExtendedNotificationDetails.SplitPayPaymentEntry> splitPayPayments = new ArrayList<ExtendedNotificationDetails.SplitPayPaymentEntry>();

            // A JSON null in splitPayments reads back from getString as the text "null", which is
            // how an order with no split payments is recognised; a missing key throws instead and
            // the whole result is null.
            String splitPayments = fullNoti.getString("splitPayments");

            // The comparison ignores case, and only the literal null text skips the array; an
            // empty array just gives an empty list.
            if (!splitPayments.equalsIgnoreCase("null")) {

                JSONArray splitPayPayArray = fullNoti.getJSONArray("splitPayments");

                for (int i = 0; i < splitPayPayArray.length(); i++) {
                    Log.e(TAG, "split pay: " + i);
                    JSONObject splitPayPay = splitPayPayArray.getJSONObject(i);

                    String paymentCard = splitPayPay.getString("paymentCard");
                    String paymentAmount = splitPayPay.getString("paymentAmount");
                    String expectedCollectionDate = splitPayPay.getString("expectedCollectionDate");
                    int paymentNumber = splitPayPay.getInt("paymentNumber");
                    int paymentStatus = splitPayPay.getInt("paymentStatus");

                    splitPayPayments.add(new ExtendedNotificationDetails.SplitPayPaymentEntry(paymentCard, paymentAmount, expectedCollectionDate, paymentNumber, paymentStatus));
                }
            }

            // Unlike splitPayments, orderItems has no null check and must always be an array.
            JSONArray orderItemsArray = fullNoti.getJSONArray("orderItems");

            for (int i = 0; i < orderItemsArray.length(); i++) {
                JSONObject orderItem = orderItemsArray.getJSONObject(i);

                String productCode = orderItem.getString("productCode");
                String productImageURL = orderItem.getString("productImageURL");
                String itemPrice = orderItem.getString("itemPrice");
                String description = orderItem.getString("description");
                int itemQty = orderItem.getInt("itemQty");
                boolean isSplitPayPurchase = orderItem.getBoolean("isSplitPayPurchase");

                orderItems.add(new ExtendedNotificationDetails.OrderItemEntry(productCode, productImageURL, itemPrice, description, itemQty, isSplitPayPurchase));
            }

            // The constructor is positional; the order of these 27 arguments must match
            // ExtendedNotificationDetails exactly.
            result = new ExtendedNotificationDetails(appTitleText, appMessageText, appWarningHeader, appWarningMessage, appFooterTitle, appFooterMessage, emailAddress, telephoneNumber, customerName, shippingIncVAT, currencySymbol, street, town, county, postCode, country, subTotal, preSubTotal, taxTotal, grandTotal, singlePaymentMessage, singlePaymentAmount, singlePaymentCardID, orderID, singlePaymentType, orderItems, splitPayPayments);
        } catch (Exception e) {
            Log.e(TAG, "error in API_getNotificationFullMessage: " + e.toString());
            Log.e(TAG, "returning empty Full Notification");
            result = null;
        }

        return result;
    }

    // parameters: customerID, notificationToken, notificationService

    public static Integer API_registerAppNotificationToken(String token) {
        // Registers a push token for the current customer and returns the server's error field, or
        // -1 when the request fails or the reply has no integer error field.
        Customer user = Customer.getInstance();

        JSONObject result = null;
        int error = -1;
        Log.e(TAG, "noti tokem = " + token);
        try {
            JSONObject params = new JSONObject().accumulate("customerID", user.getCustomerID())
                .accumulate("notificationToken", token)
                .accumulate("notificationService", user.getNotificationServiceID());

            Log.e(TAG, "reg noti token params = " + params);

            result = postResponseForAPI("MyJewellery", params);
            Log.e(TAG, "reg noti rsult = " + result);
            // A failed POST yields an empty object, so getInt throws here and the catch sets -1.
            error = result.getInt("error");

        } catch (Exception e) {
            Log.e(TAG, "register app notification error: " + e.toString());
            error = -1;
        }

        return error;
    }


    /**
     * Swaps an old push token for a new one and returns the server's error field, with -1 for any
     * failure, as in the register call.
     */
    public static Integer API_updateAppNotificationToken(String oldToken, String newToken) {
        JSONObject result = null;
        int error = -1;

        try {
            JSONObject params = new JSONObject().accumulate("oldNotificationToken", oldToken)
                .accumulate("newNotificationToken", newToken)
                .accumulate("notificationService", Customer.getInstance().getNotificationServiceID());

            result = postResponseForAPI("MyJewellery", params);
            error = result.getInt("error");
        } catch (Exception e) {
            Log.e(TAG, "update app notification error: " + e.toString());
            error = -1;
        }

        return error;

    }

    /**
     * Builds a URL only; no request is sent. The customer ID comes from the Customer singleton at
     * call time.
     */
    public static String getVVReviewThumbnailImageURL(String localURL) {
        // localURL is appended without URL encoding.
        return BASE_URL + "Images" + "?customerID=" + Customer.getInstance().getCustomerID() + "&vvThumbnailFilename=" + localURL;
    }

    /**
     * Builds a streaming URL for a review video without contacting the server; the parameters,
     * security key included, are URL-encoded into its query string by makeParameterString.
     */
    public static String API_getVVReviewVideoURL(String filename) {
        String url = "";

        try {
            Customer user = Customer.getInstance();

            JSONObject params = new JSONObject()
                .accumulate("customerID", user.getCustomerID())
                .accumulate("appSourceID", SOURCE_ID)
                .accumulate("securityKey", user.getSecurityKey())
                .accumulate("videoFilename", filename);


            // If makeParameterString fails it returns "", leaving a URL that ends in "?" with no
            // parameters.
            url = BASE_URL + "ViewersVoice" + "?" + makeParameterString(params);

        } catch (Exception e) {
            Log.e(TAG, "Error in API_getVVReviewVideoURL: " + e.toString());
            url = "";
        }

        return url;
    }

    /**
     * Returns the raw response body as the URL text, with no parsing or trimming; a failed request
     * gives "".
     */
    public static String API_getVideoTipsURL() {
        String url = "";

        try {
            JSONObject params = new JSONObject().accumulate("presenterLangID", Customer.getInstance().getLanguageID());

            url = getResponseForAPI("ViewersVoice", params);
        } catch (Exception e) {
            Log.e(TAG, "getVideoTipsURL error: " + e.toString());
        }

        return url;
    }

    /**
     * Fetches the video review topics for the customer's language and keeps only those not marked
     * hidden.
     */
    public static List<VVTopic> API_getVVTopics() {
        List<VVTopic> result = new ArrayList<VVTopic>();

        try {
            JSONObject params = new JSONObject()
                .accumulate("langID", Customer.getInstance().getLanguageID())
                .accumulate("appSourceID", SOURCE_ID);

            JSONObject responseJson = new JSONObject(getResponseForAPI("ViewersVoice", params));

            JSONArray topicsArr = responseJson.getJSONArray("topics");

            for (int i = 0; i < topicsArr.length(); i++) {
                JSONObject topic = topicsArr.getJSONObject(i);
                boolean isHidden = topic.getBoolean("hidden");      // only get topics which are NOT hidden in the app

                // Topics are added as they are read, so an error on a later topic still returns
                // the ones already added.
                if (!isHidden) {
                    String description = topic.getString("description");
                    int id = topic.getInt("id");
                    String offer = topic.getString("offer");

                    result.add(new VVTopic(id, description, offer));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "error in getVVTopics: " + e.toString());
        }

        return result;
    }

    /**
     * Lists all video reviews of the current customer from ViewersVoice; like the item list, it
     * returns whatever was parsed before the first error.
     */
    public static List<VVReview> API_getAllViewersVoiceReviews(Context cxt) {
        ArrayList<VVReview> viewerVoiceReviews = new ArrayList<VVReview>();
        Customer user = Customer.getInstance();

        try {
            JSONObject params = new JSONObject()
                .accumulate("customerID", user.getCustomerID())
                .accumulate("languageID", user.getLanguageID())
                .accumulate("securityKey", user.getSecurityKey())
                .accumulate("sourceID", SOURCE_ID);

            // The reply must be a JSON object with a reviews array; anything else leaves the list
            // empty.
            JSONObject responseJson = new JSONObject(getResponseForAPI("ViewersVoice", params));

            JSONArray reviewArray = responseJson.getJSONArray("reviews");        // series of videos (reviews)

            for (int i = 0; i < reviewArray.length(); i++) {

                JSONObject review = reviewArray.getJSONObject(i);

                int assetID = review.getInt("assetID");
                String created = review.getString("created");
                Log.e(TAG, "created = " + created);
                String filename = review.getString("filename");
                int topicID = review.getInt("topicID");
                String topic = review.getString("topic");
                String reviewTitle = review.getString("reviewTitle");
                String thumbnailFilename = review.getString("thumbnailFilename");

                // The VVReview constructor is positional and also receives the context, matching
                // the call used for item reviews in API_getFullItemsList.
                viewerVoiceReviews.add(new VVReview(cxt, reviewTitle, created, filename, topic, thumbnailFilename, assetID, topicID));
            }
        } catch (Exception e) {
            Log.e(TAG, "error in getAllViewerVoiceReviews: " + e.toString());
        }

        return viewerVoiceReviews;
    }

    /**
     * Deletes one review by asset ID through POST and returns the server's error field, or -1 when
     * the request fails or that field is missing.
     */
    public static int API_deleteViewersVoiceReview(int assetID) {
        int result = -1;

        try {
            Customer user = Customer.getInstance();

            JSONObject params = new JSONObject().accumulate("assetID", assetID)
                .accumulate("customerID", user.getCustomerID())
                .accumulate("sourceID", SOURCE_ID)
                .accumulate("languageID", user.getLanguageID())
                .accumulate("securityKey", user.getSecurityKey());

            JSONObject response = postResponseForAPI("ViewersVoice", params);
            Log.e(TAG, "response = " + response);
            // A failed POST gives an empty object, so getInt throws and result keeps its initial
            // -1.
            result = response.getInt("error");
        } catch (Exception e) {
            Log.e(TAG, "error in API_deleteViewersVoiceReview: " + e.toString());
        }

        return result;
    }

    /**
     * The trailing slash is part of the returned URL; callers append nothing between it and the
     * upload path.
     */
    public static String getVVUploadURL() {
        return BASE_URL + "ViewersVoice/";
    }

    // opens the mail app with device and account details for the support team
    public static void reportAProblem(Activity ctx, String emailBody) {
        // Stays 0 when the package lookup fails, and that 0 appears in the report.
        int verCode = 0;

        try {
            PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            // versionCode is the integer build number, not the display version name.
            verCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String version = Build.VERSION.RELEASE;
        String make = Build.BRAND;
        String model = Build.MODEL;
        String appVer = Integer.toString(verCode);
        // Customer IDs come from the context-taking getInstance, unlike the request methods, which
        // use the no-argument form.
        int custID = Customer.getInstance(ctx).getCustomerID();
        int langID = Customer.getInstance(ctx).getLanguageID();

        String problemMessage = "androidLevel=" + version + "\n";
        problemMessage += "AppVersion=" + appVer + "\n";
        problemMessage += "make=" + make + "\n";
        problemMessage += "model=" + model + "\n";
        problemMessage += "CustID=" + custID + "\n";
        problemMessage += "langID=" + langID + "\n";
        problemMessage += "Email=" + emailBody;

        // The localized description is appended directly after the Email line with no separator,
        // so any spacing has to come from the string resource.
        String messageBody = problemMessage + ctx.getString(R.string.report_a_problem_desc);

        String mto = "appsupport@jewelstore.example";
        String subject = Uri.encode("My Jewellery Problem (Android)");
        // Subject and body are encoded with Uri.encode so newlines and spaces survive inside the
        // mailto query string.
        String bodyString = Uri.encode(messageBody);

        String uriString = "mailto:" + mto + "?" + "subject=" + subject + "&body=" + bodyString;

        Uri uri = Uri.parse(uriString);

        // ACTION_SENDTO with a mailto URI limits the chooser to email apps; startActivity raises
        // ActivityNotFoundException when no app can handle it.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(uri);

        ctx.startActivity(emailIntent);
    }

    /**
     * Creates a new account with a fresh server salt and the hashed password. The result is null
     * when hashing or building the params throws, and an empty JSONObject when only the request
     * fails.
     */
    public static JSONObject API_registerNewUser(String emailAddress, int title, String firstName, String lastName, String phoneNumber, String clearTextPass, boolean wantsMarketing) {
        JSONObject result = null;

        try {
            // A failed salt request gives "", and the password is then hashed with that empty
            // salt.
            String salt = API_getGeneratedSalt();

            Log.d(TAG, "API_generatedSalt = " + salt);
            String hashedPass = PasswordHash.createHash(clearTextPass.toCharArray(), salt);

            // Marketing is sent as 1 for opt-in and -1 for opt-out, never 0.
            JSONObject params = new JSONObject().accumulate("AppSourceID", WebAPI.SOURCE_ID)
                .accumulate("LanguageID", Customer.getInstance().getLanguageID())
                .accumulate("Title", title)
                .accumulate("FirstName", firstName)
                .accumulate("Surname", lastName)
                .accumulate("Password", hashedPass)
                .accumulate("Email", emailAddress)
                .accumulate("Salt", salt)
                .accumulate("ContactNumber", phoneNumber)
                .accumulate("Marketing", wantsMarketing ? 1 : -1);

            result = postResponseForAPI("AppLogin", params);
        } catch (Exception e) {
            Log.e(TAG, "error in API_registerNewUser: " + e.toString());
        }

        return result;
    }
}
