/*
 * Feeds a fixed twelve-row settings drawer list. getItemViewType marks positions 0, 2 and 8 as
 * rows with text plus an icon, and every other position as a text-only row. getView inflates the
 * matching layout on each call and fills in the label, plus the icon where the layout has one. A
 * second, private pair of methods holds another arrangement covering positions 0 to 10, with its
 * icon rows at 0, 2 and 7.
 */
package bratelor.com.myjewelleryapp.data.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import bratelor.com.myjewelleryapp.R;

public class SettingsDrawerBaseAdapter extends BaseAdapter {


    /**
     * View type ids. Android requires getItemViewType to return values from 0 up to
     * getViewTypeCount() minus one, so with a count of 2 only these first two can be returned.
     */
    private static final int CELL_TEXTVIEW=0;
    private static final int CELL_TEXTVIEW_ICON=1;
    /**
     * Returning this type from getItemViewType would require getViewTypeCount to be raised to 3.
     */
    private static final int CELL_TEXTVIEW_SPINNER=2;

    @Override
    public int getCount() {
        // Positions 0 to 11 each have a label case in getView, so changing this count needs
        // matching cases there.
        return 12;
    }

    @Override
    public int getViewTypeCount(){
        return 2; //CELL_TEXTVIEW, CELL_TEXTVIEW_ICON
    }

    @Override
    public int getItemViewType(int position) {
        int returnType;
        // For example, position 8 gets the icon layout with the legal label, while position 9
        // falls to the default and gets plain text.
        switch(position){
            case 0:
            case 2:
            case 8:
                returnType = CELL_TEXTVIEW_ICON;
                break;
            default:
                returnType = CELL_TEXTVIEW;
        }
        return returnType;
    }

    @Override
    public Object getItem(int i) {return null;}

    @Override
    public long getItemId(int i) {return 0;}

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        LayoutInflater inflater = (LayoutInflater) viewGroup.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = null;
        TextView tvIsolated;
        // The type decides both the layout and which inner switch runs, so each position's label
        // case must sit under the type getItemViewType gives it, or its row would show no text.
        switch (getItemViewType(position)) {
            case CELL_TEXTVIEW_ICON:
                //inflate this view
                v = inflater.inflate(R.layout.settingscell_textview_icon, viewGroup, false);

                //grab tv/iv references
                tvIsolated = (TextView) v.findViewById(R.id.settingscell_tv_textview);
                ImageView iconIV = (ImageView) v.findViewById(R.id.settingscell_iv_icon);

                switch(position) {
                    case 0:
                        tvIsolated.setText(R.string.app_settings);
                        iconIV.setImageResource(R.drawable.asi);
                        break;
                    case 2:
                        tvIsolated.setText(R.string.more_bratelor);
                        iconIV.setImageResource(R.drawable.more);
                        break;
                    case 8:
                        tvIsolated.setText(R.string.legal);
                        iconIV.setImageResource(R.drawable.legal);
                        break;
                }
                break;
            case CELL_TEXTVIEW:
                //inflate this view
                v = inflater.inflate(R.layout.settingscell_textview, viewGroup, false);

                //grab it
                tvIsolated = (TextView) v.findViewById(R.id.settingscell_tv_textview);

                //delegate string setting
                switch(position){
                    case 1:
                        tvIsolated.setText(R.string.logout);
                        break;
                    case 3:
                        // Positions 3 and 6 set literal text instead of string resources, so
                        // changes to the string resources do not affect them.
                        tvIsolated.setText("View Maps");
                        break;
                    case 4:
                        tvIsolated.setText(R.string.bratelor_live_auctions);
                        break;
                    case 5:
                        tvIsolated.setText(R.string.ring_sizer_app);
                        break;
                    case 6:
                        tvIsolated.setText("Viewers' Voice");
                        break;
                    case 7:
                        tvIsolated.setText(R.string.shop);
                        break;
                    case 9:
                        tvIsolated.setText(R.string.privacy_policy);
                        break;
                    case 10:
                        tvIsolated.setText(R.string.terms_conditions);
                        break;
                    case 11:
                        tvIsolated.setText(R.string.report_a_problem);
                        break;
                }
                break;
        }
        // v is set in both branches, because getItemViewType returns only these two types.
        return v;
    }

    //older row layout without the Viewers' Voice entry
    private int getItemViewTypeLegacy(int position) {
        int returnType;
        // Same two types as getItemViewType, but the icon row for legal sits at 7 instead of 8.
        switch(position){
            case 0:
            case 2:
            case 7:
                returnType = CELL_TEXTVIEW_ICON;
                break;
            default:
                returnType = CELL_TEXTVIEW;
        }
        return returnType;
    }

    private View getViewLegacy(int position, View view, ViewGroup viewGroup) {
        // Builds rows like getView, but its label cases follow the positions 0 to 10: shop at 6,
        // privacy policy, terms and report a problem at 8 to 10, and no Viewers' Voice entry.
        LayoutInflater inflater = (LayoutInflater) viewGroup.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = null;
        TextView tvIsolated;
        switch (getItemViewType(position)) {
            case CELL_TEXTVIEW_ICON:
                //inflate this view
                v = inflater.inflate(R.layout.settingscell_textview_icon, viewGroup, false);

                //grab tv/iv references
                tvIsolated = (TextView) v.findViewById(R.id.settingscell_tv_textview);
                ImageView iconIV = (ImageView) v.findViewById(R.id.settingscell_iv_icon);

                switch(position) {
                    case 0:
                        tvIsolated.setText(R.string.app_settings);
                        iconIV.setImageResource(R.drawable.asi);
                        break;
                    case 2:
                        tvIsolated.setText(R.string.more_bratelor);
                        iconIV.setImageResource(R.drawable.more);
                        break;
                    case 7:
                        tvIsolated.setText(R.string.legal);
                        iconIV.setImageResource(R.drawable.legal);
                        break;
                }
                break;
            case CELL_TEXTVIEW:
                //inflate this view
                v = inflater.inflate(R.layout.settingscell_textview, viewGroup, false);

                //grab it
                tvIsolated = (TextView) v.findViewById(R.id.settingscell_tv_textview);

                //delegate string setting
                switch(position){
                    case 1:
                        tvIsolated.setText(R.string.logout);
                        break;
                    case 3:
                        tvIsolated.setText("View Maps");
                        break;
                    case 4:
                        tvIsolated.setText(R.string.bratelor_live_auctions);
                        break;
                    case 5:
                        tvIsolated.setText(R.string.ring_sizer_app);
                        break;
                    case 6:
                        tvIsolated.setText(R.string.shop);
                        break;
                    case 8:
                        tvIsolated.setText(R.string.privacy_policy);
                        break;
                    case 9:
                        tvIsolated.setText(R.string.terms_conditions);
                        break;
                    case 10:
                        tvIsolated.setText(R.string.report_a_problem);
                        break;
                }
                break;
        }
        return v;
    }

}
