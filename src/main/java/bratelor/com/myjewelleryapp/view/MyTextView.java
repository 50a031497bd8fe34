package bratelor.com.myjewelleryapp.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView for titles, drawn in the app's font, fonts/Montserrat.ttf, the font the other screens
 * set on their views.
 */
public class MyTextView extends TextView {

    public MyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // The layout editor has no assets to load the font from
        if (!isInEditMode()) {
            setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/Montserrat.ttf"));
        }
    }
}
