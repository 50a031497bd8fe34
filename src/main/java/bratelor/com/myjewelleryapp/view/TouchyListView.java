package bratelor.com.myjewelleryapp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * The list of cards. While a card is expanded (setShouldInterceptTouchEvent(true)) the list keeps
 * still: it takes no drag away from the card, so the card's pages still get their swipes, and a
 * drag that reaches the list itself does not scroll it. Programmatic scrolling still works.
 */
public class TouchyListView extends ListView {

    private boolean shouldInterceptTouchEvent = false;

    public TouchyListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setShouldInterceptTouchEvent(boolean shouldInterceptTouchEvent) {
        this.shouldInterceptTouchEvent = shouldInterceptTouchEvent;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The expanded card keeps every gesture that starts on it
        if (shouldInterceptTouchEvent) {
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Consumed without scrolling while a card is expanded
        if (shouldInterceptTouchEvent) {
            return true;
        }
        return super.onTouchEvent(ev);
    }
}
