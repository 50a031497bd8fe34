/*
 * Shows ten fixed label/value rows for one jewellery item, such as product code, size, metal and
 * dimensions. getView reuses recycled rows: a holder stored as the view's tag keeps the looked-up
 * text views and root layout, and the row for the position is then filled in. Values of "NULL" are
 * shown as empty text, and the size row is collapsed entirely when it has no value.
 */
package bratelor.com.myjewelleryapp.data.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import bratelor.com.myjewelleryapp.R;
import bratelor.com.myjewelleryapp.data.Item;

public class JewelleryDetailsAdapter extends BaseAdapter {

    private final Item ITEM;

    public JewelleryDetailsAdapter(Item item) {
        this.ITEM = item;
    }

    @Override
    public int getCount() {
        // Fixed at ten to match positions 0 to 9 in getView's switch; changing the set of rows
        // means changing both.
        return 10;
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        // A non-null recycled view is taken to be one this adapter inflated, so it carries a
        // VHolder tag.
        View v = view;
        VHolder vHolder;

        if (v == null) {
            v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.deetscell_keyvalue, viewGroup, false);

            vHolder = new VHolder();

            //grab all the references to the display elements in the view
            vHolder.keyTV = (TextView) v.findViewById(R.id.deetscell_tv_key);
            vHolder.valTV = (TextView) v.findViewById(R.id.deetscell_tv_value);
            vHolder.rootLL = (LinearLayout) v.findViewById(R.id.deetscell_ll_root);

            //add the view holder to the tag so we can retrieve later
            v.setTag(vHolder);
        } else {
            // Takes back the holder attached when the row was first inflated, which avoids
            // repeated findViewById lookups.
            vHolder = (VHolder) v.getTag();

        }

        //a recycled cell may still be hidden from the size row
        vHolder.rootLL.setVisibility(View.VISIBLE);

        switch (position) {
            case 0:
                vHolder.keyTV.setText(R.string.product_code);
                vHolder.valTV.setText( removeNULLfromEmptyString(ITEM.PRODUCT_CODE).toUpperCase() );
                break;
            case 1:
                vHolder.keyTV.setText(R.string.size);
                vHolder.valTV.setText( removeNULLfromEmptyString(ITEM.VARIATION_OPTION).toUpperCase() );
                //hide the whole cell if the 'variationOption' is empty
                vHolder.rootLL.setVisibility( removeNULLfromEmptyString(ITEM.VARIATION_OPTION).isEmpty() ? View.GONE : View.VISIBLE );
                break;
            case 2:
                vHolder.keyTV.setText(R.string.collection);
                vHolder.valTV.setText( removeNULLfromEmptyString(ITEM.COLLECTION).toUpperCase() );
                break;
            case 3:
                vHolder.keyTV.setText(R.string.limited_edition);
                vHolder.valTV.setText( removeNULLfromEmptyString(ITEM.LIMITED_EDITION).toUpperCase() );
                break;
            case 4:
                vHolder.keyTV.setText(R.string.metal);
                vHolder.valTV.setText( removeNULLfromEmptyString(ITEM.METAL).toUpperCase() );
                break;
            case 5:
                vHolder.keyTV.setText(R.string.metal_weight);
                vHolder.valTV.setText( removeNULLfromEmptyString(ITEM.METAL_WEIGHT).toUpperCase() );
                break;
            case 6:
                vHolder.keyTV.setText(R.string.jewellery_type);
                vHolder.valTV.setText( removeNULLfromEmptyString(ITEM.JEWELLERY_TYPE).toUpperCase() );
                break;
            case 7:
                vHolder.keyTV.setText(R.string.gemstone_qty);
                vHolder.valTV.setText( removeNULLfromEmptyString(ITEM.TOTAL_GEM_COUNT).toUpperCase() );
                break;
            case 8:
                vHolder.keyTV.setText(R.string.total_carats);
                vHolder.valTV.setText( removeNULLfromEmptyString(ITEM.TOTAL_CARATS).toUpperCase() );
                break;
            case 9:
                vHolder.keyTV.setText(R.string.dimensions);
                // Dimensions is the only value here that is not upper-cased.
                vHolder.valTV.setText( removeNULLfromEmptyString(ITEM.DIMENSIONS) );
                break;
        }
        return v;
    }

    private String removeNULLfromEmptyString(String string){
        // Maps "NULL" in any letter case to "" and passes other text through; a null argument
        // would throw.
        return string.equalsIgnoreCase("NULL") ? "" : string;
    }

    /**
     * Keeps a row's views between binds and is attached to the row with setTag.
     */
    private class VHolder {
        TextView keyTV, valTV;
        LinearLayout rootLL;
    }
}
