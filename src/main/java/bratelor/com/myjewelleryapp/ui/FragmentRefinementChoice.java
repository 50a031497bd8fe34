/*
 * Shows one refinement filter as a titled spinner with a plus/x label, and tells a listener
 * whenever the choice changes. onCreateView must run first; then the host calls setupFragment to
 * set the title and listener and setSpinnerOptions to fill the list, since both touch the views
 * and the listener is called with no null check. The options list should end with the
 * EMPTY_SPINNER entry, which the adapter hides from the dropdown but which still stands for
 * "nothing chosen"; getOption, setOption and clearSelection all index into the same spinnerOptions
 * list.
 */
package bratelor.com.myjewelleryapp.ui;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import bratelor.com.myjewelleryapp.R;

import java.util.ArrayList;
import java.util.List;

public class FragmentRefinementChoice extends Fragment {

    TextView closeTV;
    Spinner  choiceSpinner;
    TextView titleTV;

    ArrayList<String> spinnerOptions = new ArrayList<>();

    /**
     * Text of the placeholder choice; getOption also returns it when the spinner position is out
     * of range, and comparisons against it decide between the plus and x labels.
     */
    public static String EMPTY_SPINNER = "...";

    OnRefinementSelectedListener refinementSelectedListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate( R.layout.fragment_refinement_choice, container, false );

        this.closeTV = (TextView) v.findViewById(R.id.refinechoice_tv_x);
        v.findViewById(R.id.refinechoice_tv_x).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Clears only when a real option is chosen, so tapping the plus label with nothing
                // selected does nothing.
                if( !getOption().equals(EMPTY_SPINNER) ) {
                    clearSelection();
                }

            }
        });

        choiceSpinner = (Spinner) v.findViewById(R.id.refinechoice_s_chooser );

        titleTV = (TextView) v.findViewById(R.id.refinechoice_tv_category);

        return v;
    }

    public void clearSelection() {
        closeTV.setText( R.string.plus_symbol );
        // getCount is one less than the list size, so this index points at the hidden last entry:
        // with options [Gold, Silver, ...] the count is 2, and position 2 selects the placeholder.
        choiceSpinner.setSelection( choiceSpinner.getAdapter().getCount() );
    }

    public void setOption(String option) {

        /// - Find option in arrayAdapter that correponds to optional argument
        for( int i = 0; i < spinnerOptions.size(); i++) {
            String item = spinnerOptions.get(i);

            // The match ignores case but the label check below compares exactly, and the first
            // case-insensitive match wins the selection.
            if (item.equalsIgnoreCase(option)) {
                /// - Correct +,x text is displayed
                closeTV.setText( option.equals(EMPTY_SPINNER) ? R.string.plus_symbol : R.string.x );

                choiceSpinner.setSelection( i );
                break;
            }
        }

    }

    public void setupFragment( int titleID, OnRefinementSelectedListener listener) {
        this.refinementSelectedListener = listener;
        this.titleTV.setText( titleID );
    }

    public void setSpinnerOptions(ArrayList<String> options, String cOption) {
        this.spinnerOptions = options;
        SpinnerChoiceArrayAdapter adapter = new SpinnerChoiceArrayAdapter(getActivity(),
                                                         android.R.layout.simple_list_item_1,options);
        choiceSpinner.setAdapter( adapter );

        /// detach the listener so presetting the selection does not notify it
        choiceSpinner.setOnItemSelectedListener(null);

        /// set to pre-determined option
        for( int i = 0; i < options.size(); i++) {
            // With no break, a cOption that appears twice leaves the later index selected; with no
            // match, the spinner keeps whatever position the new adapter gave it.
            if( options.get(i).equals( cOption ) ) {
                choiceSpinner.setSelection(i,false);
            }
        }

        choiceSpinner.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                closeTV.setText( getOption().equals(EMPTY_SPINNER) ? R.string.plus_symbol : R.string.x );

                refinementSelectedListener.onRefinementSelected();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                refinementSelectedListener.onRefinementSelected();
            }
        });
    }

    public String getOption() {

        String selectedString = EMPTY_SPINNER;

        // Bounds are checked against spinnerOptions rather than the adapter count, so the hidden
        // last entry can still be returned.
        if( choiceSpinner.getSelectedItemPosition() >= 0 && choiceSpinner.getSelectedItemPosition() < spinnerOptions.size() ) {
            selectedString = spinnerOptions.get( choiceSpinner.getSelectedItemPosition() );
        }

        return selectedString;
    }

    public class SpinnerChoiceArrayAdapter extends ArrayAdapter<String> {
        List<String> vals;

        public SpinnerChoiceArrayAdapter(Context context, int resource, List<String> objects) {
            super(context, resource, objects);
            this.vals = objects;
        }

        /// - The last option is hidden from the list
        @Override
        public int getCount() {
            int count = super.getCount();
            // Hiding the final item keeps the placeholder out of the dropdown; an empty list stays
            // at 0 instead of going to -1.
            return count > 0 ? count - 1 : count;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A new holder is built on every call but is stored only on a freshly inflated row;
            // recycled rows reuse the holder already kept in their tag.
            MHolder holder = new MHolder();

            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.spinner_refinement_layout, parent, false);
                holder.valueTV = (TextView) convertView.findViewById(R.id.spinnerrefine_tv_value);
                convertView.setTag(holder);
            }

            MHolder holder1 = (MHolder) convertView.getTag();
            holder1.valueTV.setText(vals.get(position));

            return convertView;
        }

        class MHolder {
            TextView valueTV;
        }
    }


    public interface OnRefinementSelectedListener {
        public void onRefinementSelected();
    }
}
