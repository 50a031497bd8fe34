/*
 * Shows a QR scanning tutorial with a checkbox and a continue button. Pressing the button saves
 * the checkbox choice to default shared preferences under PK_SHOW_AGAIN and then tells the host
 * activity to dismiss the fragment.
 */
package bratelor.com.myjewelleryapp.ui;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import bratelor.com.myjewelleryapp.R;

public class FragmentQRTutorial extends Fragment {

    CheckBox showAgainCB;
    Button dismissBtn;

    /**
     * The key includes the full class path, so it cannot clash with other keys in the default
     * shared preferences file.
     */
    public static final String PK_SHOW_AGAIN = "bratelor.com.myjewelleryapp.ui.FragmentQRTutorial.PK_SHOW_AGAIN";

    /// - Called when the fragment has been created, pass back the inflated layout
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        /// - Inflate layout for this fragment
        View rootView = inflater.inflate(R.layout.qr_tutorial, container, false);

        showAgainCB = (CheckBox)rootView.findViewById(R.id.qrtut_cb_showagain );
        dismissBtn  = (Button)rootView.findViewById( R.id.qrtut_btn_continue );

        Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Montserrat.ttf");

        this.showAgainCB.setTypeface(font);
        this.dismissBtn.setTypeface(font);

        /// set event listener to button
        dismissBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                /// - Get "show help on startup" value and store to shared preferences
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                SharedPreferences.Editor edit = sp.edit();
                // The stored flag is the inverse of the box: ticking it saves false, meaning the
                // tutorial should not be shown again.
                edit.putBoolean(PK_SHOW_AGAIN, !showAgainCB.isChecked());
                edit.apply();

                /// - Exit fragment
                ((OnQRTutDismissClickListener)getActivity()).onQRTutDismissClick();
            }
        });

        return rootView;
    }

    public interface OnQRTutDismissClickListener {
        public void onQRTutDismissClick();
    }
}
