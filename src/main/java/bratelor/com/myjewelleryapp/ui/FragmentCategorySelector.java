/*
 * Shows a full-screen list of filter category names and reports the index of the tapped row to one
 * registered listener. getInstance hands out one shared fragment, the host wires a listener with
 * setCategorySelectorSelectedListener, and onCreateView builds the list from the
 * main_filter_categories string array each time the view is made.
 */
package bratelor.com.myjewelleryapp.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import bratelor.com.myjewelleryapp.R;

import java.util.Arrays;
import java.util.List;

public class FragmentCategorySelector extends Fragment {

    private final static String TAG = "CategorySelector";

    /**
     * Created on the first getInstance call and kept in a static field, so every later caller gets
     * the same fragment and the same listener slot.
     */
    private static FragmentCategorySelector instance = null;

    public FragmentCategorySelector() {
    }

    public static FragmentCategorySelector getInstance() {

        if( instance == null ) {
            instance = new FragmentCategorySelector();
        }

        return instance;
    }

    private OnCategorySelectorSelectedListener categorySelectorSelectedListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_category_selector, container, false);

        /// set onClickListener for semi-transparent overlay to stop users from pressing widgets behind it
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        ListView lv = (ListView) v.findViewById(R.id.catselector_lv_listview );

        lv.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        // The listener must be set before a row is tapped, because it is called
                        // with no null check; position is the index into main_filter_categories,
                        // e.g. 0 for its first entry.
                        categorySelectorSelectedListener.onCategorySelectorSelected( position );
                    }
                }
        );
        // Rows follow the resource array's order exactly, which is what makes the reported
        // position meaningful to the listener.
        List<String> values = Arrays.asList( this.getResources().getStringArray( R.array.main_filter_categories) );
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                R.layout.lvitem_category_selection,
                R.id.lvitem_catselect_tv_main, values);
        // Assign adapter to ListView
        lv.setAdapter(adapter);

        return v;
    }

    public void setCategorySelectorSelectedListener( OnCategorySelectorSelectedListener listener ) {
        this.categorySelectorSelectedListener = listener;
    }

    public interface OnCategorySelectorSelectedListener {
        public void onCategorySelectorSelected(int position);
    }
}
