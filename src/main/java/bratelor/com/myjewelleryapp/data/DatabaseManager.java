/*
 * Stores purchased jewellery items in one SQLite table, MyItems, and rebuilds them as Item objects
 * with their Gemstone lists. The table is denormalised. addItem writes one row per gemstone and
 * repeats every item-level column on each row, or writes a single row with placeholder gem columns
 * when the item has no gemstones. getAllItems groups the rows back together by OrderItemID, takes
 * the item fields from the first row of each group and makes one Gemstone from every row. The
 * constructor opens the writable database and keeps it in sqlDB, which every other method uses.
 */
package bratelor.com.myjewelleryapp.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

public class DatabaseManager extends SQLiteOpenHelper {

    //Database Constants

    //DB Info
    private static final String DB_NAME = "MyJewelleryDB";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open, which wipes
     * every stored item. Setting it below the version already on the device makes the open fail,
     * because the default onDowngrade throws.
     */
    private static final int DB_VERSION = 5;

    /**
     * INTEGER PRIMARY KEY makes this column an alias of SQLite's rowid, so SQLite assigns it;
     * addItem never supplies it.
     */
    static final String C_ID = "_id";
    static final String C_ITEM_ID = "ItemID";
    static final String C_ITEM_GUID = "ItemGUID";
    static final String C_ORDER_ID = "OrderID";
    /**
     * getAllItems uses this column as the grouping key that turns gemstone rows back into one
     * item. The table declares it TEXT, and getAllItems reads it with getInt.
     */
    static final String C_ORDER_ITEM_ID = "OrderItemID";
    static final String C_LIMITED_EDITION = "LimitedEdition";
    static final String C_COLLECTION = "Collection";
    static final String C_METAL_WEIGHT = "MetalWeight";
    static final String C_METAL = "Metal";
    static final String C_PROD_CODE = "ProductCode";
    static final String C_JEWELLERY_TYPE = "JewelleryType";
    static final String C_TOTAL_GEM_COUNT = "TotalGemCount";
    static final String C_TOTAL_CARATS = "TotalCarats";
    static final String C_DIMENSIONS = "Dimensions";
    static final String C_PURCHASE_DATE = "PurchaseDate";
    static final String C_VARIATION_OPTION = "VariationOption";
    static final String C_LEAD_GEMSTONE = "LeadGemstone";
    static final String C_LEAD_COLOUR = "LeadColour";
    static final String C_CHARGED_DATE = "ChargedDate";
    static final String C_PROD_TITLE = "ProdTitle";

    static final String C_PRICE = "Price";
    static final String C_IMAGE_URL = "ImageURL";

    static final String C_EPOCH_PURCHASE_TIME = "EpochPurchaseTime";

    //GEMSTONE COLUMNS
    static final String C_GEM_TITLE = "GemTitle";
    /**
     * The columns from here on describe a single gemstone. Each row holds at most one, so an item
     * with several gemstones spans several rows.
     */
    static final String C_SIZE = "Size";
    static final String C_ORIGIN = "Origin";
    static final String C_SHAPE = "Shape";
    /**
     * This column is declared INTEGER and the origin columns below are declared REAL, but addItem
     * writes the text "null" into them for items without gemstones. SQLite's column affinity keeps
     * non-numeric text as TEXT, and getAllItems reads all of these columns with getString.
     */
    static final String C_QTY = "QTY";
    static final String C_CARATS = "Carats";
    static final String C_FAMILY = "Family";
    static final String C_HARDNESS = "Hardness";
    static final String C_SPECIFIC_GRAVITY = "SpecificGravity";
    static final String C_CRYSTAL_GROUP = "CrystalGroup";
    static final String C_REFRACTIVE_INDEX = "RefractiveIndex";
    static final String C_CRITICAL_ANGLE = "CriticalAngle";
    static final String C_CUTTING_ANGLE = "CuttingAngle";
    static final String C_GIA_CLARITY = "GIAclarity";
    static final String C_CARE = "Care";
    static final String C_CHEMICAL_COMP = "ChemicalComposition";
    static final String C_ORIGIN_LATITUDE = "OriginLatitude";
    static final String C_ORIGIN_LONGITUDE = "OriginLongitude";
    static final String C_ORIGIN_ZOOM = "OriginZoom";
    static final String C_CUT = "Cut";
    static final String C_CUT_GRADE = "CutGrade";
    static final String C_SETTING = "Setting";
    static final String C_GRADE = "Grade";
    static final String C_DIAMOND_COLOUR = "DiamondColour";


    //Table Names
    static final String T_MY_ITEMS = "MyItems";


    //Debug
    static final String TAG = "DatabaseHelper";

    /**
     * Writable handle opened in the constructor and used by every method; nothing in this class
     * closes it.
     */
    SQLiteDatabase sqlDB;

    /**
     * Calling getWritableDatabase here runs onCreate on a fresh install, or onUpgrade after a
     * version change, during construction on the caller's thread. Construction therefore does disk
     * I/O and throws if the database cannot be opened.
     */
    public DatabaseManager(Context context){
        super(context, DB_NAME, null, DB_VERSION);
        sqlDB = this.getWritableDatabase();
    }
    /**
     * This schema must contain every column that addItem puts and getAllItems reads. For a missing
     * column, getColumnIndex returns -1 and the getString call that follows throws.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        String SQL_CREATE = "CREATE TABLE " + T_MY_ITEMS +"("
                + C_ID + " INTEGER PRIMARY KEY,"
                + C_PROD_TITLE + " TEXT, "
                + C_IMAGE_URL + " TEXT, "
                + C_LIMITED_EDITION + " TEXT, "
                + C_COLLECTION + " TEXT, "
                + C_METAL_WEIGHT + " TEXT, "
                + C_METAL + " TEXT, "
                + C_PROD_CODE + " TEXT, "
                + C_JEWELLERY_TYPE + " TEXT, "
                + C_TOTAL_GEM_COUNT + " TEXT, "
                + C_TOTAL_CARATS + " TEXT, "
                + C_DIMENSIONS + " TEXT, "
                + C_ITEM_GUID + " TEXT, "
                + C_PRICE + " TEXT, "
                + C_PURCHASE_DATE + " TEXT, "
                + C_LEAD_GEMSTONE + " TEXT, "
                + C_LEAD_COLOUR + " TEXT, "
                + C_CHARGED_DATE + " TEXT, "
                + C_ORDER_ID + " INTEGER, "
                + C_ORDER_ITEM_ID + " TEXT, "
                + C_VARIATION_OPTION + " TEXT, "
                + C_ITEM_ID + " TEXT, "
                + C_EPOCH_PURCHASE_TIME + " TEXT, "
                + C_SIZE + " TEXT, "
                + C_GEM_TITLE + " TEXT, "
                + C_ORIGIN + " TEXT, "
                + C_SHAPE + " TEXT, "
                + C_QTY + " INTEGER, "
                + C_CARATS + " TEXT, "
                + C_FAMILY + " TEXT, "
                + C_HARDNESS + " TEXT, "
                + C_SPECIFIC_GRAVITY + " TEXT, "
                + C_CRYSTAL_GROUP + " TEXT, "
                + C_REFRACTIVE_INDEX + " TEXT, "
                + C_CRITICAL_ANGLE + " TEXT, "
                + C_CUTTING_ANGLE + " TEXT, "
                + C_GIA_CLARITY + " TEXT, "
                + C_CARE + " TEXT, "
                + C_CHEMICAL_COMP + " TEXT, "
                + C_ORIGIN_LATITUDE + " REAL, "
                + C_ORIGIN_LONGITUDE + " REAL, "
                + C_ORIGIN_ZOOM + " REAL, "
                + C_CUT + " TEXT, "
                + C_CUT_GRADE + " TEXT, "
                + C_SETTING + " TEXT, "
                + C_GRADE + " TEXT, "
                + C_DIAMOND_COLOUR + " TEXT" + ");";
        Log.e(TAG, "on DB CREATED");
        db.execSQL(SQL_CREATE);
    }
    /**
     * oldVersion and newVersion are ignored: any version change drops MyItems and recreates it
     * empty, so stored items are not carried over.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        String sql = "DROP TABLE IF EXISTS " + T_MY_ITEMS;
        db.execSQL(sql);
        onCreate(db);
    }

    /**
     * A null where clause makes delete remove every row; the table and its schema stay.
     */
    public void emptyItemTable(){
        sqlDB.delete(T_MY_ITEMS, null, null);
    }

    /**
     * item2Add.GEMSTONES must be non-null, because size() is called on it first. Example: an item
     * with three gemstones produces three rows that share the same item columns and OrderItemID
     * and differ only in the gem columns.
     */
    public void addItem(Item item2Add){

        if(item2Add.GEMSTONES.size() > 0){
            for(Gemstone gem : item2Add.GEMSTONES) {
                ContentValues vals = new ContentValues();

                vals.put(C_PROD_TITLE, item2Add.TITLE);
                vals.put(C_IMAGE_URL, item2Add.IMAGE_URL);
                vals.put(C_LIMITED_EDITION, item2Add.LIMITED_EDITION);
                vals.put(C_COLLECTION, item2Add.COLLECTION);
                vals.put(C_METAL_WEIGHT, item2Add.METAL_WEIGHT);
                vals.put(C_METAL, item2Add.METAL);
                vals.put(C_PROD_CODE, item2Add.PRODUCT_CODE);
                vals.put(C_JEWELLERY_TYPE, item2Add.JEWELLERY_TYPE);
                vals.put(C_TOTAL_GEM_COUNT, item2Add.TOTAL_GEM_COUNT);
                vals.put(C_TOTAL_CARATS, item2Add.TOTAL_CARATS);
                vals.put(C_DIMENSIONS, item2Add.DIMENSIONS);
                vals.put(C_ITEM_GUID, item2Add.ITEM_GUID);
                vals.put(C_PRICE, item2Add.PRICE);
                vals.put(C_PURCHASE_DATE, item2Add.PURCHASE_DATE);
                vals.put(C_LEAD_GEMSTONE, item2Add.LEAD_GEMSTONE);
                vals.put(C_LEAD_COLOUR, item2Add.LEAD_COLOUR);
                vals.put(C_CHARGED_DATE, item2Add.CHARGED_DATE);
                vals.put(C_ORDER_ID, item2Add.ORDER_ID);
                vals.put(C_ORDER_ITEM_ID, item2Add.ORDER_ITEM_ID);
                vals.put(C_VARIATION_OPTION, item2Add.VARIATION_OPTION);
                vals.put(C_ITEM_ID, item2Add.ITEM_ID);
                vals.put(C_EPOCH_PURCHASE_TIME, item2Add.SECONDS_PURCHASED_ELAPSED);


                vals.put(C_SIZE, gem.SIZE);
                vals.put(C_GEM_TITLE, gem.GEMSTONE);
                vals.put(C_ORIGIN, gem.ORIGIN);
                vals.put(C_SHAPE, gem.SHAPE);
                vals.put(C_QTY, gem.QTY);
                vals.put(C_CARATS, gem.CARATS);
                vals.put(C_FAMILY, gem.FAMILY);
                vals.put(C_HARDNESS, gem.HARDNESS);
                vals.put(C_SPECIFIC_GRAVITY, gem.SPECIFIC_GRAVITY);
                vals.put(C_CRYSTAL_GROUP, gem.CRYSTAL_GROUP);
                vals.put(C_REFRACTIVE_INDEX, gem.REFRACTIVE_INDEX);
                vals.put(C_CRITICAL_ANGLE, gem.CRITICAL_ANGLE);
                vals.put(C_CUTTING_ANGLE, gem.CUTTING_ANGLE);
                vals.put(C_GIA_CLARITY, gem.GIA_CLARITY);
                vals.put(C_CARE, gem.CARE);
                vals.put(C_CHEMICAL_COMP, gem.CHEMICAL_COMPOSITION);
                vals.put(C_ORIGIN_LATITUDE, gem.ORIGIN_LAT);
                vals.put(C_ORIGIN_LONGITUDE, gem.ORIGIN_LNG);
                vals.put(C_ORIGIN_ZOOM, gem.ORIGIN_ZOOM);
                vals.put(C_CUT, gem.CUT);
                vals.put(C_CUT_GRADE, gem.CUT_GRADE);
                vals.put(C_SETTING, gem.SETTING);
                vals.put(C_GRADE, gem.GRADE);
                vals.put(C_DIAMOND_COLOUR, gem.DIAMOND_COLOUR);

                sqlDB.insert(T_MY_ITEMS, null, vals);
            }
        }
        else{
            // An item without gemstones still gets one row. Without it, getAllItems would never
            // see its OrderItemID and the item would not be reloaded.
            ContentValues vals = new ContentValues();

            vals.put(C_PROD_TITLE, item2Add.TITLE);
            vals.put(C_IMAGE_URL, item2Add.IMAGE_URL);
            vals.put(C_LIMITED_EDITION, item2Add.LIMITED_EDITION);
            vals.put(C_COLLECTION, item2Add.COLLECTION);
            vals.put(C_METAL_WEIGHT, item2Add.METAL_WEIGHT);
            vals.put(C_METAL, item2Add.METAL);
            vals.put(C_PROD_CODE, item2Add.PRODUCT_CODE);
            vals.put(C_JEWELLERY_TYPE, item2Add.JEWELLERY_TYPE);
            vals.put(C_TOTAL_GEM_COUNT, item2Add.TOTAL_GEM_COUNT);
            vals.put(C_TOTAL_CARATS, item2Add.TOTAL_CARATS);
            vals.put(C_DIMENSIONS, item2Add.DIMENSIONS);
            vals.put(C_ITEM_GUID, item2Add.ITEM_GUID);
            vals.put(C_PRICE, item2Add.PRICE);
            vals.put(C_PURCHASE_DATE, item2Add.PURCHASE_DATE);
            vals.put(C_LEAD_GEMSTONE, item2Add.LEAD_GEMSTONE);
            vals.put(C_LEAD_COLOUR, item2Add.LEAD_COLOUR);
            vals.put(C_CHARGED_DATE, item2Add.CHARGED_DATE);
            vals.put(C_VARIATION_OPTION, item2Add.VARIATION_OPTION);
            vals.put(C_ORDER_ID, item2Add.ORDER_ID);
            vals.put(C_ORDER_ITEM_ID, item2Add.ORDER_ITEM_ID);
            vals.put(C_ITEM_ID, item2Add.ITEM_ID);
            vals.put(C_EPOCH_PURCHASE_TIME, item2Add.SECONDS_PURCHASED_ELAPSED);

            // The gem columns get the text "null", not SQL NULL. getAllItems reads that text back,
            // so a gemless item is rebuilt with one Gemstone whose fields all hold "null".
            vals.put(C_SIZE, "null");
            vals.put(C_GEM_TITLE, "null");
            vals.put(C_ORIGIN, "null");
            vals.put(C_SHAPE, "null");
            vals.put(C_QTY, "null");
            vals.put(C_CARATS, "null");
            vals.put(C_FAMILY, "null");
            vals.put(C_HARDNESS, "null");
            vals.put(C_SPECIFIC_GRAVITY, "null");
            vals.put(C_CRYSTAL_GROUP, "null");
            vals.put(C_REFRACTIVE_INDEX, "null");
            vals.put(C_CRITICAL_ANGLE, "null");
            vals.put(C_CUTTING_ANGLE, "null");
            vals.put(C_GIA_CLARITY, "null");
            vals.put(C_CARE, "null");
            vals.put(C_CHEMICAL_COMP, "null");
            vals.put(C_ORIGIN_LATITUDE, "null");
            vals.put(C_ORIGIN_LONGITUDE, "null");
            vals.put(C_ORIGIN_ZOOM, "null");
            vals.put(C_CUT, "null");
            vals.put(C_CUT_GRADE, "null");
            vals.put(C_SETTING, "null");
            vals.put(C_GRADE, "null");
            vals.put(C_DIAMOND_COLOUR, "null");



            // insert returns the new rowid, or -1 if the insert fails; here the value is only
            // logged.
            long result = sqlDB.insert(T_MY_ITEMS, null, vals);

            Log.e(TAG, "insert reuslt  =" + result);
        }

    }


    /**
     * Returns one Item per distinct OrderItemID, or an empty list when the table is empty. No
     * ORDER BY is given, so the order is whatever SQLite yields. Each group costs one more query,
     * so five items take six queries.
     */
    public ArrayList<Item> getAllItems(){
        ArrayList<Item> itemList = new ArrayList<Item>();

        // distinct=true over only the OrderItemID column collapses the per-gemstone rows, so an
        // item stored as three rows contributes one value here.
        Cursor orderItemIDCursor = sqlDB.query(true, T_MY_ITEMS,new String[] {C_ORDER_ITEM_ID},null,null,null,null,null,null);

        // On an empty cursor, moveToFirst returns false and isAfterLast is true, so the loop body
        // never runs.
        orderItemIDCursor.moveToFirst();
        while(!orderItemIDCursor.isAfterLast()) {


            // The ID is read as an int and turned back into a string for the selection argument,
            // which SQLite compares against the TEXT column. For example, stored "42" gives getInt
            // 42, which gives "42" and matches its rows. Every row has a unique _id, so distinct
            // removes nothing from this query.
            Cursor curr = sqlDB.query(true, T_MY_ITEMS, null, C_ORDER_ITEM_ID + "=?", new String[]{Integer.toString(orderItemIDCursor.getInt(0))}, null, null, null, null);
            // The ID was just read from this same table, so the group has at least one row and the
            // first row can supply the item-level fields below.
            curr.moveToFirst();

            String img, limit, col, mw, metal, prodCode, jewType, totGemCount, totCarats, dim, varOpt, guid, title, price, purchaseDate, leadGem, leadCol, chargedDate;
            int orderID, orderItemID, itemID;
            ArrayList<Gemstone> gemTemp = new ArrayList<Gemstone>();

            // Every row of the group repeats the item-level columns, so reading them once from the
            // first row is enough.
            img = curr.getString(curr.getColumnIndex(C_IMAGE_URL));
            limit = curr.getString(curr.getColumnIndex(C_LIMITED_EDITION));
            col = curr.getString(curr.getColumnIndex(C_COLLECTION));
            mw = curr.getString(curr.getColumnIndex(C_METAL_WEIGHT));
            metal = curr.getString(curr.getColumnIndex(C_METAL));
            prodCode = curr.getString(curr.getColumnIndex(C_PROD_CODE));
            jewType = curr.getString(curr.getColumnIndex(C_JEWELLERY_TYPE));
            totGemCount = curr.getString(curr.getColumnIndex(C_TOTAL_GEM_COUNT));
            totCarats = curr.getString(curr.getColumnIndex(C_TOTAL_CARATS));
            dim = curr.getString(curr.getColumnIndex(C_DIMENSIONS));
            varOpt = curr.getString(curr.getColumnIndex(C_VARIATION_OPTION));
            guid = curr.getString(curr.getColumnIndex(C_ITEM_GUID));
            title = curr.getString(curr.getColumnIndex(C_PROD_TITLE));
            price = curr.getString(curr.getColumnIndex(C_PRICE));
            purchaseDate = curr.getString(curr.getColumnIndex(C_PURCHASE_DATE));
            leadGem = curr.getString(curr.getColumnIndex(C_LEAD_GEMSTONE));
            leadCol = curr.getString(curr.getColumnIndex(C_LEAD_COLOUR));
            chargedDate = curr.getString(curr.getColumnIndex(C_CHARGED_DATE));

            // ItemID and OrderItemID are stored as TEXT, and getInt converts them through SQLite's
            // numeric conversion.
            orderID = curr.getInt(curr.getColumnIndex(C_ORDER_ID));
            orderItemID = curr.getInt(curr.getColumnIndex(C_ORDER_ITEM_ID));
            itemID = curr.getInt(curr.getColumnIndex(C_ITEM_ID));


            // The loop starts again at the row already used for the item fields, so every row in
            // the group, the first included, becomes one Gemstone.
            while(!curr.isAfterLast()){
                //Build the gemstone object from each cursor field.
                String gem, size, origin, shape, qty, carats, family, hardness, specGrav,
                        cryGrp, refInd, crTAng, cuttingAng, giaClar, care, chem, oriLat, oriLng, oriZoom, cut,
                        cutGrade, setting, gemGrade, dColour;

                gem = curr.getString(curr.getColumnIndex(C_GEM_TITLE));
                size = curr.getString(curr.getColumnIndex(C_SIZE));
                origin = curr.getString(curr.getColumnIndex(C_ORIGIN));
                shape = curr.getString(curr.getColumnIndex(C_SHAPE));
                qty = curr.getString(curr.getColumnIndex(C_QTY));
                carats = curr.getString(curr.getColumnIndex(C_CARATS));
                family = curr.getString(curr.getColumnIndex(C_FAMILY));
                hardness = curr.getString(curr.getColumnIndex(C_HARDNESS));
                specGrav = curr.getString(curr.getColumnIndex(C_SPECIFIC_GRAVITY));
                cryGrp = curr.getString(curr.getColumnIndex(C_CRYSTAL_GROUP));
                refInd = curr.getString(curr.getColumnIndex(C_REFRACTIVE_INDEX));
                crTAng = curr.getString(curr.getColumnIndex(C_CRITICAL_ANGLE));
                cuttingAng = curr.getString(curr.getColumnIndex(C_CUTTING_ANGLE));
                giaClar = curr.getString(curr.getColumnIndex(C_GIA_CLARITY));
                care = curr.getString(curr.getColumnIndex(C_CARE));
                chem = curr.getString(curr.getColumnIndex(C_CHEMICAL_COMP));
                oriLat = curr.getString(curr.getColumnIndex(C_ORIGIN_LATITUDE));
                oriLng = curr.getString(curr.getColumnIndex(C_ORIGIN_LONGITUDE));
                oriZoom = curr.getString(curr.getColumnIndex(C_ORIGIN_ZOOM));
                cut = curr.getString(curr.getColumnIndex(C_CUT));
                cutGrade = curr.getString(curr.getColumnIndex(C_CUT_GRADE));
                setting = curr.getString(curr.getColumnIndex(C_SETTING));
                gemGrade = curr.getString(curr.getColumnIndex(C_GRADE));
                dColour = curr.getString(curr.getColumnIndex(C_DIAMOND_COLOUR));



                gemTemp.add(new Gemstone(gem, size, origin, shape, qty, carats, family, hardness, specGrav,
                        cryGrp, refInd, crTAng, cuttingAng, giaClar, care, chem, oriLat, oriLng, oriZoom, cut,
                        cutGrade, gemGrade, setting, dColour));

                curr.moveToNext();
            }
            // gemTemp has one entry per row in the group, so an item saved with two gemstones
            // comes back with two.
            itemList.add(new Item(orderID, title, gemTemp, img, limit, col, mw, metal, prodCode, jewType, totGemCount, totCarats, dim, guid,
                    price, purchaseDate, leadGem, leadCol, chargedDate, orderItemID, itemID, varOpt, null));

            // Each group's cursor is closed before the next one is opened, so at most two cursors
            // are open at once.
            curr.close();

            orderItemIDCursor.moveToNext();
        }

        orderItemIDCursor.close();

        return itemList;
    }

    /**
     * Debug helper: DatabaseUtils.dumpCursor prints every row and column of MyItems to System.out.
     */
    public void dumpRows(){
        Cursor curr = sqlDB.query(T_MY_ITEMS, null,null,null,null,null,null);
        curr.moveToFirst();
        DatabaseUtils.dumpCursor(curr);
        curr.close();
    }

}
