/*
 * Lays out an item's gemstones as one flat list, giving each gemstone a block of 21 rows: a header
 * row with the gemstone name, then 20 label/value rows. getCount multiplies the gemstone count by
 * the block size. getItemViewType uses the position within a block to choose a header or a
 * label/value row. getView divides the position by the block size to find the gemstone and uses
 * the remainder to pick the field. Each getView call inflates a new row, and field values of
 * "NULL" are shown as empty text.
 */
package bratelor.com.myjewelleryapp.data.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import bratelor.com.myjewelleryapp.R;
import bratelor.com.myjewelleryapp.data.Gemstone;
import bratelor.com.myjewelleryapp.data.Item;

public class GemstoneDetailsAdapter extends BaseAdapter {

    private static final String TAG = "GemstoneDeetsAdap";
    /**
     * Rows per gemstone block: the header at offset 0 plus field rows at offsets 1 to 20.
     * getView's inner switch has one case per offset, so adding a field means raising this number
     * and adding a case.
     */
    private final static int FIELD_COUNT = 21;


    private static final int CELL_HEADER = 1;
    private static final int CELL_KEYVAL = 2;

    /**
     * GEMSTONES is read again on every getCount and getView call rather than copied here.
     */
    final Item ITEM;


    public GemstoneDetailsAdapter(Item item) {
        this.ITEM = item;
    }

    @Override
    public int getCount() {
        Log.e(TAG, "geCount = " + ITEM.GEMSTONES.size() * FIELD_COUNT);

        // With 2 gemstones this gives 42 rows; with an empty list it gives 0, and getView is never
        // asked for a row.
        return ITEM.GEMSTONES.size() * FIELD_COUNT;
    }

    @Override
    public Object getItem(int i) {return null;}

    @Override
    public long getItemId(int i) {return 0;}

    @Override
    public int getItemViewType(int position) {
        //position within gemstone
        int MOD = position % FIELD_COUNT;
        // Position 21 leaves remainder 0 and so is the header of the second gemstone; position 23
        // leaves 2, a label/value row.
        int type = CELL_KEYVAL;
        if(MOD==0) type = CELL_HEADER; //means its the title
        return type;
    }



    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        LayoutInflater inflater = (LayoutInflater) viewGroup.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Integer division picks the gemstone block: position 23 gives index 1 (the second
        // gemstone), and the offset computed below is 2, which is its size row.
        int INDEX = position / FIELD_COUNT;
        View v = null;
        Gemstone GEM = ITEM.GEMSTONES.get(INDEX);
        TextView tvHeaderTitle;
        // getItemViewType returns only these two types, so v is always set before the method
        // returns.
        switch (getItemViewType(position)){
            case CELL_HEADER:
                //headercell
                v = inflater.inflate(R.layout.deetscell_headertitle, viewGroup, false);
                tvHeaderTitle = (TextView) v.findViewById(R.id.deetscell_tv_headertitle);
                tvHeaderTitle.setText(GEM.GEMSTONE);
                break;
            case CELL_KEYVAL:
                //keyval cell
                View keyValView = inflater.inflate(R.layout.deetscell_keyvalue, viewGroup, false);
                //blank placeholder returned for rows that have no value
                v = new View(viewGroup.getContext());
                TextView tvKey = (TextView) keyValView.findViewById(R.id.deetscell_tv_key);
                TextView tvVal = (TextView) keyValView.findViewById(R.id.deetscell_tv_value);
                int relativePos = position % FIELD_COUNT;
                switch(relativePos){
                    case 0:
                        // Not reached through this branch, because a remainder of 0 is routed to
                        // the header layout above.
                        Log.e(TAG, "error! should be caughtby above switch");
                        break;
                    case 1:
                        //quantity
                        String qty = removeNULLfromEmptyString(GEM.QTY);
                        // A quantity of "0" is shown as an empty value, but the row keeps its
                        // label, unlike grade below.
                        if(qty.equalsIgnoreCase("0")) qty = "";
                        tvKey.setText(R.string.quantity);
                        tvVal.setText(qty);
                        break;
                    case 2:
                        //size
                        tvKey.setText(R.string.size);
                        tvVal.setText(removeNULLfromEmptyString(GEM.SIZE));
                        break;
                    case 3:
                        //carats
                        tvKey.setText(R.string.carats);
                        // Carats, like most fields here, is upper-cased after cleanup; size, cut,
                        // setting and chemical composition keep their original case.
                        tvVal.setText( removeNULLfromEmptyString( GEM.CARATS ).toUpperCase() );
                        break;
                    case 4:
                        //grade
                        String grade = removeNULLfromEmptyString(GEM.GRADE);
                        // An empty or "NULL" grade returns the bare placeholder View, so the row
                        // has no label or value. Cut grade and diamond colour follow the same
                        // rule, while other empty fields still show their label.
                        if(grade.isEmpty()) return v;
                        tvKey.setText(R.string.grade);
                        tvVal.setText(grade);

                        break;
                    case 5:
                        //family
                        tvKey.setText(R.string.family);
                        tvVal.setText(removeNULLfromEmptyString(GEM.FAMILY).toUpperCase());
                        break;
                    case 6:
                        //shape
                        tvKey.setText(R.string.shape);
                        tvVal.setText(removeNULLfromEmptyString(GEM.SHAPE).toUpperCase());
                        break;
                    case 7:
                        //cut
                        tvKey.setText(R.string.cut);
                        tvVal.setText(removeNULLfromEmptyString(GEM.CUT));
                        break;
                    case 8:
                        //cut grade
                        String cutGrade = removeNULLfromEmptyString(GEM.CUT_GRADE);
                        if(cutGrade.isEmpty()) return v;
                        tvKey.setText(R.string.cut_grade);
                        tvVal.setText(cutGrade);
                        break;
                    case 9:
                        //setting
                        tvKey.setText(R.string.setting);
                        tvVal.setText(removeNULLfromEmptyString(GEM.SETTING));
                        break;
                    case 10:
                        //diamond colour
                        String diamondColour = removeNULLfromEmptyString(GEM.DIAMOND_COLOUR);
                        if(diamondColour.isEmpty()) return v;
                        tvKey.setText(R.string.diamond_colour);
                        tvVal.setText(diamondColour);
                        break;
                    case 11:
                        //Origin
                        tvKey.setText(R.string.origin);
                        tvVal.setText(removeNULLfromEmptyString(GEM.ORIGIN).toUpperCase());
                        break;
                    case 12:
                        //Care
                        tvKey.setText(R.string.care);
                        tvVal.setText(removeNULLfromEmptyString(GEM.CARE).toUpperCase());
                        break;
                    case 13:
                        tvKey.setText(R.string.chemical_composition);
                        tvVal.setText(removeNULLfromEmptyString(GEM.CHEMICAL_COMPOSITION));
                        break;
                    case 14:
                        tvKey.setText(R.string.crystal_group);
                        tvVal.setText(removeNULLfromEmptyString(GEM.CRYSTAL_GROUP).toUpperCase());
                        break;
                    case 15:
                        tvKey.setText(R.string.hardness);
                        tvVal.setText(removeNULLfromEmptyString(GEM.HARDNESS).toUpperCase());
                        break;
                    case 16:
                        tvKey.setText(R.string.specific_gravity);
                        tvVal.setText(removeNULLfromEmptyString(GEM.SPECIFIC_GRAVITY).toUpperCase());
                        break;
                    case 17:
                        tvKey.setText(R.string.refractive_index);
                        tvVal.setText(removeNULLfromEmptyString(GEM.REFRACTIVE_INDEX).toUpperCase());
                        break;
                    case 18:
                        tvKey.setText(R.string.critical_angle);
                        tvVal.setText(removeNULLfromEmptyString(GEM.CRITICAL_ANGLE).toUpperCase());
                        break;
                    case 19:
                        tvKey.setText(R.string.cutting_angle);
                        tvVal.setText(removeNULLfromEmptyString(GEM.CUTTING_ANGLE).toUpperCase());
                        break;
                    case 20:
                        tvKey.setText(R.string.gia_clarity);
                        tvVal.setText(removeNULLfromEmptyString(GEM.GIA_CLARITY).toUpperCase());
                        break;

                }

                // Reached only by rows that did not return early; it replaces the blank
                // placeholder with the filled label/value layout.
                v = keyValView;
                break;

        }
        return v;
    }



    /**
     * Treats the text "NULL" in any letter case as missing and returns ""; any other value,
     * including "", passes through unchanged. The argument must not be null, because
     * equalsIgnoreCase is called on it.
     */
    private String removeNULLfromEmptyString(String string){
        return string.equalsIgnoreCase("NULL") ? "" : string;
    }

}
