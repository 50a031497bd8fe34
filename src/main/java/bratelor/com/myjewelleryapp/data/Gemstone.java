/*
 * Holds one gemstone's descriptive and origin-map attributes as public strings, and converts them
 * to and from a flat JSONObject. The positional constructor fills the fields directly. The
 * JSONObject constructor reads each field by a key, and toJSON writes those same keys, so an
 * object passed through toJSON and back keeps its values, except that null fields return as empty
 * strings. toString gives a tab-indented dump with one field per line, which Item.toString places
 * inside its own text.
 */
package bratelor.com.myjewelleryapp.data;

import android.util.Log;

import org.json.JSONObject;

public class Gemstone {

    /**
     * Every attribute is kept as text, including number-like ones such as quantity, carats and
     * coordinates. Callers that need numbers, such as Item.getFirstLatLng, parse them themselves.
     */
    public String GEMSTONE;
    public String SIZE;
    public String ORIGIN;
    public String SHAPE;
    public String QTY;
    public String CARATS;
    public String FAMILY;
    public String HARDNESS;
    public String SPECIFIC_GRAVITY;
    public String CRYSTAL_GROUP;
    public String REFRACTIVE_INDEX;
    public String CRITICAL_ANGLE;
    public String CUTTING_ANGLE;
    public String CARE;
    public String CHEMICAL_COMPOSITION;
    public String GIA_CLARITY;
    /**
     * Latitude, longitude and zoom are read by Item's getFirst helpers. Those helpers skip a
     * gemstone whose value is empty and call isEmpty on it, so these fields must be non-null when
     * read there.
     */
    public String ORIGIN_LAT;
    public String ORIGIN_LNG;
    public String ORIGIN_ZOOM;
    public String CUT;
    public String CUT_GRADE;
    public String GRADE;
    public String SETTING;
    public String DIAMOND_COLOUR;

    /* Gemstone Constructor */
    public Gemstone(String gemstone,
                    String size,
                    String origin,
                    String shape,
                    String qty,
                    String carats,
                    String family,
                    String hardness,
                    String specificGravity,
                    String crystalGroup,
                    String refractiveIndex,
                    String criticalAngle,
                    String cuttingAngle,
                    String giaClarity,
                    String care,
                    String chemicalComposition,
                    String origin_lat,
                    String origin_lng,
                    String origin_zoom,
                    String cut,
                    String cutGrade,
                    String grade,
                    String setting,
                    String diamondColour)
    {
        // The arguments are positional and all Strings, so the compiler cannot catch a swapped
        // pair. Note that giaClarity is passed before care, although the fields declare CARE
        // first.
        this.GEMSTONE = gemstone;
        this.SIZE = size;
        this.ORIGIN = origin;
        this.SHAPE = shape;
        this.QTY = qty;
        this.CARATS = carats;
        this.FAMILY = family;
        this.HARDNESS = hardness;
        this.SPECIFIC_GRAVITY = specificGravity;
        this.CRYSTAL_GROUP = crystalGroup;
        this.REFRACTIVE_INDEX = refractiveIndex;
        this.CRITICAL_ANGLE = criticalAngle;
        this.CUTTING_ANGLE = cuttingAngle;
        this.GIA_CLARITY = giaClarity;
        this.CARE = care;
        this.CHEMICAL_COMPOSITION = chemicalComposition;
        this.ORIGIN_LAT = origin_lat;
        this.ORIGIN_LNG = origin_lng;
        this.ORIGIN_ZOOM = origin_zoom;
        this.CUT = cut;
        this.CUT_GRADE = cutGrade;
        this.GRADE = grade;
        this.SETTING = setting;
        this.DIAMOND_COLOUR = diamondColour;
    }

    /* Constructor builds object from JSONObject */
    public Gemstone(JSONObject gem){

        // optString reads a missing key, such as a null field left out by toJSON, as "", so no
        // field stays null.
        try{
            // Each key here must match the key toJSON writes for the same field. Renaming a key in
            // only one of the two places leaves that field empty after a round trip.
            this.GEMSTONE = gem.optString("Gemstone");
            this.SIZE = gem.optString("Size");
            this.ORIGIN = gem.optString("Origin");
            this.SHAPE = gem.optString("Shape");
            this.QTY = gem.optString("Qty");
            this.CARATS = gem.optString("Carats");
            this.FAMILY = gem.optString("Family");
            this.HARDNESS = gem.optString("Hardness");
            this.SPECIFIC_GRAVITY = gem.optString("SpecificGravity");
            this.CRYSTAL_GROUP = gem.optString("CrystalGroup");
            this.REFRACTIVE_INDEX = gem.optString("RefractiveIndex");
            this.CRITICAL_ANGLE = gem.optString("CriticalAngle");
            this.CUTTING_ANGLE = gem.optString("CuttingAngle");
            this.GIA_CLARITY = gem.optString("GIAClarity");
            this.CARE = gem.optString("Care");
            this.CHEMICAL_COMPOSITION = gem.optString("ChemicalComposition");
            this.ORIGIN_LAT = gem.optString("OriginLatitude");
            this.ORIGIN_LNG = gem.optString("OriginLongitude");
            this.ORIGIN_ZOOM = gem.optString("OriginZoomLevel");
            this.CUT = gem.optString("Cut");
            this.CUT_GRADE = gem.optString("CutGrade");
            this.GRADE = gem.optString("Grade");
            this.SETTING = gem.optString("Setting");
            this.DIAMOND_COLOUR = gem.optString("DiamondColour");
        } catch (Exception e){
            // Only a logged message is produced here; the object is still created with whatever
            // fields were set before the failure.
            Log.e("GEMSTONE", "error construction gemstone from JSON: "+e.toString());
        }
    }

    @Override
    public String toString() {
        // Each field is printed as a tab, a label and its value, with fields separated by
        // newlines. A null field prints as the text "null" through string concatenation.
        return  "\tGEMSTONE=" + GEMSTONE+
                "\n\tSIZE=" + SIZE+
                "\n\tORIGIN=" + ORIGIN+
                "\n\tSHAPE=" + SHAPE+
                "\n\tQTY=" + QTY+
                "\n\tCARATS=" + CARATS+
                "\n\tFAMILY=" + FAMILY+
                "\n\tHARDNESS=" + HARDNESS+
                "\n\tSPECIFIC GRAVITY=" + SPECIFIC_GRAVITY+
                "\n\tCRYSTAL GROUP=" + CRYSTAL_GROUP+
                "\n\tREFRACTIVE INDEX=" + REFRACTIVE_INDEX+
                "\n\tCRITICAL ANGLE=" + CRITICAL_ANGLE+
                "\n\tCUTTING ANGLE=" + CUTTING_ANGLE +
                "\n\tGIA CLARITY="+GIA_CLARITY+
                "\n\tCARE="+CARE+
                "\n\tCHEMICAL COMPOSITION="+CHEMICAL_COMPOSITION+
                "\n\tORIGIN LAT="+ORIGIN_LAT+
                "\n\tORIGIN LONG="+ORIGIN_LNG+
                "\n\tORIGIN ZOOM="+ORIGIN_ZOOM+
                "\n\tCUT="+CUT+
                "\n\tCUT GRADE="+CUT_GRADE+
                "\n\tGRADE="+GRADE+
                "\n\tSETTING="+SETTING+
                "\n\tDIAMOND COLOUR="+DIAMOND_COLOUR;
    }

    /**
     * A new JSONObject is built on each call, so later changes to the fields do not reach an
     * object already returned.
     */
    public JSONObject toJSON() {
        JSONObject gem = new JSONObject();
        // The calls are chained, so an exception partway through leaves the keys added before it
        // in place.
        try {
            // The keys are all distinct, so each accumulate stores a plain value. Repeating a key
            // would turn its value into an array, which optString in the JSON constructor would
            // then return as array text.
            gem.put("Gemstone", GEMSTONE)
                    .accumulate("Size", SIZE)
                    .accumulate("Origin", ORIGIN)
                    .accumulate("Shape", SHAPE)
                    .accumulate("Qty", QTY)
                    .accumulate("Carats", CARATS)
                    .accumulate("Family", FAMILY)
                    .accumulate("Hardness", HARDNESS)
                    .accumulate("SpecificGravity", SPECIFIC_GRAVITY )
                    .accumulate("CrystalGroup", CRYSTAL_GROUP)
                    .accumulate("RefractiveIndex", REFRACTIVE_INDEX )
                    .accumulate("CriticalAngle", CRITICAL_ANGLE)
                    .accumulate("CuttingAngle", CUTTING_ANGLE )
                    .accumulate("GIAClarity", GIA_CLARITY)
                    .accumulate("Care", CARE  )
                    .accumulate("ChemicalComposition", CHEMICAL_COMPOSITION )
                    .accumulate("OriginLatitude", ORIGIN_LAT)
                    .accumulate("OriginLongitude", ORIGIN_LNG)
                    .accumulate("OriginZoomLevel", ORIGIN_ZOOM )
                    .accumulate("Cut", CUT)
                    .accumulate("CutGrade", CUT_GRADE)
                    .accumulate("Grade", GRADE  )
                    .accumulate("Setting", SETTING  )
                    .accumulate("DiamondColour", DIAMOND_COLOUR );
        } catch (Exception e){
            // The object is still returned after an error, holding only the keys added before the
            // failure.
            Log.e("GEMSTONE", "error building JSON: "+e.toString());
        }
        return gem;
    }


}
