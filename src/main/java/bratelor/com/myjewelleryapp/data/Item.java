/*
 * Represents one purchased jewellery item: its descriptive text, order identifiers, an attached
 * review and the list of Gemstones it contains. Besides storing the values, the constructor works
 * out how many seconds have passed since CHARGED_DATE. toJSON nests each gemstone's own JSON under
 * "Gems". The getFirst helpers scan the gemstones in list order and return the first usable
 * origin, coordinates or zoom, or an empty value if none is found. Every helper, toString and
 * toJSON iterate GEMSTONES, so that list must be non-null before any of them runs.
 */
package bratelor.com.myjewelleryapp.data;

import android.util.Log;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class Item {
    private static final String TAG = "Item";

    /**
     * The arguments are positional and mostly Strings, so the compiler cannot catch a swapped
     * pair. leadGemstone is passed before leadColour, and itemID before variationOption, which
     * differs from the field order below.
     */
    public Item(int orderID,
         String title,
         ArrayList<Gemstone> gemstones,
         String imageURL,
         String limitedEdition,
         String collection,
         String metalWeight,
         String metal,
         String prodCode,
         String jewelleryType,
         String totalGemCount,
         String totalCarats,
         String dimensions,
         String itemGUID,
         String price,
         String purchaseDate,
         String leadGemstone,
         String leadColour,
         String chargedDate,
         int orderItemID,
         int itemID,
         String variationOption,
         VVReview vvReview)
    {
        this.TITLE = title;
        this.GEMSTONES = gemstones;
        this.IMAGE_URL = imageURL;
        this.LIMITED_EDITION = limitedEdition;
        this.COLLECTION = collection;
        this.METAL_WEIGHT = metalWeight;
        this.METAL = metal;
        this.PRODUCT_CODE = prodCode;
        this.JEWELLERY_TYPE = jewelleryType;
        this.TOTAL_GEM_COUNT = totalGemCount;
        this.TOTAL_CARATS = totalCarats;
        this.DIMENSIONS = dimensions;
        this.ITEM_GUID = itemGUID;
        this.PRICE = price;
        this.PURCHASE_DATE = purchaseDate;
        this.LEAD_COLOUR = leadColour;
        this.LEAD_GEMSTONE = leadGemstone;
        this.CHARGED_DATE = chargedDate;
        this.ORDER_ITEM_ID = orderItemID;
        this.VARIATION_OPTION = variationOption;
        this.ITEM_ID = itemID;
        this.ORDER_ID = orderID;
        this.VV_REVIEW = vvReview;

        // The pattern puts the day before the month and uses a 24-hour clock. The formatter uses
        // the device's default time zone, so the elapsed count treats CHARGED_DATE as local time.
        SimpleDateFormat fmt = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        Date d;
        try {
            d = fmt.parse(this.CHARGED_DATE);
            Date now = Calendar.getInstance().getTime();
            // The millisecond difference is divided by 1000 with integer division, which
            // truncates: a charge 90,500 ms ago gives 90. A charge time in the future gives a
            // negative count.
            this.SECONDS_PURCHASED_ELAPSED = (now.getTime() - d.getTime()) / 1000;
        } catch(ParseException ex){
            // If parsing fails, SECONDS_PURCHASED_ELAPSED keeps its default of 0. That value
            // cannot be told apart from a charge made within the last second.
            Log.e(TAG, "Error parsing chargedDate: " + ex.toString());
        }
    }

    public String TITLE;
    public ArrayList<Gemstone> GEMSTONES;
    public String IMAGE_URL;
    public String LIMITED_EDITION;
    public String COLLECTION;
    public String METAL_WEIGHT;
    public String METAL;
    public String PRODUCT_CODE;
    public String JEWELLERY_TYPE;
    public String TOTAL_GEM_COUNT;
    public String TOTAL_CARATS;
    public String DIMENSIONS;
    public String ITEM_GUID;
    public String PRICE;
    public String PURCHASE_DATE;
    public String LEAD_COLOUR;
    public String LEAD_GEMSTONE;
    public String CHARGED_DATE;
    public int ORDER_ITEM_ID;
    public String VARIATION_OPTION;
    public int ITEM_ID;
    public int ORDER_ID;
    public VVReview VV_REVIEW;

    /**
     * This value is fixed at construction and does not advance as time passes.
     */
    public long SECONDS_PURCHASED_ELAPSED;

    @Override
    public String toString() {
        String gStoneString = "\n";
        for (Gemstone gem : GEMSTONES){
            gStoneString += gem.toString() + "\n";
        }

        // ORDER_ID, VARIATION_OPTION and VV_REVIEW are not printed. The gemstones follow the
        // "GEMS" label, each block ending in a newline.
        return "TITLE="+ TITLE+"\n"+
                "IMAGE URL="+IMAGE_URL+"\n"+
                "LIMITED EDITION="+ LIMITED_EDITION+"\n"+
                "COLLECTION="+ COLLECTION+"\n"+
                "METAL WEIGHT="+ METAL_WEIGHT+"\n"+
                "METAL="+ METAL+"\n"+
                "PROD CODE="+ PRODUCT_CODE+"\n"+
                "J TYPE="+ JEWELLERY_TYPE+"\n"+
                "GEM COUNT="+ TOTAL_GEM_COUNT+"\n"+
                "TOTAL CARATS="+ TOTAL_CARATS+"\n"+
                "DIMENS="+ DIMENSIONS+"\n"+
                "GUID="+ ITEM_GUID+"\n"+
                "PRICE="+ PRICE+"\n"+
                "PURCHASE DATE="+ PURCHASE_DATE+"\n"+
                "LEAD COLOUR="+ LEAD_COLOUR+"\n"+
                "LEAD GEMSTONE="+ LEAD_GEMSTONE+"\n"+
                "CHARGE DATE="+ CHARGED_DATE+"\n"+
                "ORDER ITEM ID="+ ORDER_ITEM_ID+"\n"+
                "ITEM ID="+ ITEM_ID+"\n"+
                "GEMS"+ gStoneString;
    }

    public JSONObject toJSON(){

        JSONObject jItem = new JSONObject();
        try {
            // ORDER_ID and VV_REVIEW are not written. The two int IDs go in as JSON numbers rather
            // than strings.
            jItem.accumulate("Title", TITLE)
                    .accumulate("ImageURL", IMAGE_URL)
                    .accumulate("LimitedEdition", LIMITED_EDITION)
                    .accumulate("Collection", COLLECTION)
                    .accumulate("MetalWeight", METAL_WEIGHT)
                    .accumulate("Metal", METAL)
                    .accumulate("ProductCode", PRODUCT_CODE)
                    .accumulate("JewelleryType", JEWELLERY_TYPE)
                    .accumulate("TotalGemCount", TOTAL_GEM_COUNT)
                    .accumulate("TotalCarats", TOTAL_CARATS)
                    .accumulate("Dimensions", DIMENSIONS)
                    .accumulate("ItemGUID", ITEM_GUID)
                    .accumulate("Price", PRICE)
                    .accumulate("PurchaseDate", PURCHASE_DATE)
                    .accumulate("LeadColour", LEAD_COLOUR)
                    .accumulate("LeadGemstone", LEAD_GEMSTONE)
                    .accumulate("ChargedDate", CHARGED_DATE)
                    .accumulate("OrderItemID", ORDER_ITEM_ID)
                    .accumulate("ItemID", ITEM_ID)
                    .accumulate("VariationOption", VARIATION_OPTION);

            // The gems in the array keep the same order as GEMSTONES.
            JSONArray gemArray = new JSONArray();
            for (Gemstone gem : GEMSTONES) {
                gemArray.put(gem.toJSON());
            }
            jItem.put("Gems", gemArray);
        } catch (Exception e) {
            Log.e("ITEM", "error creating json:"+e.toString());
        }

        return jItem;
    }

    /**
     * Gemstone does not override equals, so contains compares references. The result drops only
     * repeated entries of the same object; two separate Gemstones with the same GEMSTONE name are
     * both kept.
     */
    public ArrayList<Gemstone> getUniqueGemstonesByName(){
        ArrayList<Gemstone> gemsUnique = new ArrayList<>();
        for (Gemstone gem: GEMSTONES){
            if (!gemsUnique.contains(gem)){
                gemsUnique.add(gem);
            }
        }
        return gemsUnique;
    }

    /**
     * Names are compared with String.equals, so "Ruby" and "ruby" count as two different names.
     * The names keep the order in which they were first seen.
     */
    public ArrayList<String> getUniqueGemNames(){
        ArrayList<String> gemsUnique = new ArrayList<>();
        for (Gemstone gem: GEMSTONES){
            if (!gemsUnique.contains(gem.GEMSTONE)){
                gemsUnique.add(gem.GEMSTONE);
            }
        }
        return gemsUnique;
    }

    /**
     * Returns the first non-empty ORIGIN in list order, or "" if there is none. Every ORIGIN must
     * be non-null, which the JSON constructor of Gemstone guarantees.
     */
    public String getFirstGemOrigin() {
        for (Gemstone gem : GEMSTONES) {
            if (!gem.ORIGIN.isEmpty()) {
                return gem.ORIGIN;
            }
        }
        return "";
    }

    /**
     * Only a gemstone with both coordinates set counts. Its text goes to Double.parseDouble, so a
     * non-numeric value throws NumberFormatException instead of moving on to the next gemstone.
     */
    public LatLng getFirstLatLng() {
        for(Gemstone gem: GEMSTONES){

            if(!gem.ORIGIN_LAT.isEmpty() && !gem.ORIGIN_LNG.isEmpty()){
                return new LatLng(Double.parseDouble(gem.ORIGIN_LAT),
                        Double.parseDouble(gem.ORIGIN_LNG));
            }
        }
        // This is the fallback used when no gemstone has both coordinates.
        return new LatLng();
    }

    /**
     * The output puts longitude first: LAT "-25.5" and LNG "133.2" give "133.2,-25.5".
     */
    public String getFirstLatLngString(){
        for(Gemstone gem: GEMSTONES){

            if(!gem.ORIGIN_LAT.isEmpty() && !gem.ORIGIN_LNG.isEmpty()){
                return gem.ORIGIN_LNG+","+gem.ORIGIN_LAT;
            }
        }
        return "";
    }

    /**
     * This needs only a longitude. It can therefore pick an earlier gemstone than
     * getFirstLatLngString does, when that gemstone lacks a latitude.
     */
    public String getFirstLngString(){
        for(Gemstone gem: GEMSTONES){
            if(!gem.ORIGIN_LNG.isEmpty()){
                return gem.ORIGIN_LNG;
            }
        }
        return "";
    }

    /**
     * The zoom is returned as text, with no check that it parses as a number.
     */
    public String getFirstGemZoom(){
        for(Gemstone gem: GEMSTONES) {
            if (!gem.ORIGIN_ZOOM.isEmpty()) {
                return gem.ORIGIN_ZOOM;
            }
        }
        return "";
    }
}
