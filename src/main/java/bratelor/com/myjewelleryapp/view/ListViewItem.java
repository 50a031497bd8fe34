package bratelor.com.myjewelleryapp.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import bratelor.com.myjewelleryapp.R;
import bratelor.com.myjewelleryapp.data.Item;

/**
 * One jewellery card in the list (R.layout.lvitem_card). Collapsed it shows only the item's title
 * page and a tap on it goes to the card itself. Expanded it grows to the height of the list and its
 * pager takes swipes through the item's pages.
 */
public class ListViewItem extends FrameLayout {

    private static final int SCALE_DURATION = 300;

    private final View cardRoot;
    private final ViewPager pager;
    private final int collapsedHeight;

    private Item item;
    private int maxPages = 1;
    /**
     * The page last shown while expanded, for a card restored after the activity resumes.
     */
    private int lastPage = 0;
    private boolean isExpanded = false;
    private boolean isAnimating = false;
    private ValueAnimator scaleAnimator;
    private OnCardScaleCompleteListener onScaleCompleteListener;

    public ListViewItem(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.lvitem_card, this, true);
        cardRoot = getChildAt(0);
        pager = (ViewPager) findViewById(R.id.card_vp_viewpager);
        collapsedHeight = cardRoot.getLayoutParams().height;
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (isExpanded) {
                    lastPage = position;
                }
            }
        });
    }

    public void setMaxPages(int maxPages) {
        this.maxPages = maxPages;
    }

    public void setItem(Item item) {
        // A recycled card showing another item starts again from its first page
        if (this.item != item) {
            lastPage = 0;
        }
        this.item = item;
    }

    public void setOnScaleCompleteListener(OnCardScaleCompleteListener listener) {
        this.onScaleCompleteListener = listener;
    }

    public boolean getIsAnimating() {
        return isAnimating;
    }

    public boolean getIsExpanded() {
        return isExpanded;
    }

    /**
     * Grows the card, margins included, to listHeight less heightOffset and turns paging on. A restored card (one
     * that was expanded before the activity was paused) takes its size at once and goes back to
     * the page it showed.
     */
    public void expand(int listHeight, int heightOffset, boolean restoring) {
        if (isAnimating) {
            return;
        }
        isExpanded = true;
        setPagingEnabled(true);
        if (restoring) {
            pager.setCurrentItem(Math.min(lastPage, maxPages - 1), false);
        } else {
            lastPage = 0;
        }
        MarginLayoutParams margins = (MarginLayoutParams) cardRoot.getLayoutParams();
        scaleTo(listHeight - heightOffset - margins.topMargin - margins.bottomMargin, !restoring);
    }

    /**
     * Shrinks the card back to its list size, on its first page, with paging off.
     */
    public void collapse() {
        isExpanded = false;
        lastPage = 0;
        if (isAnimating) {
            // An expansion still running stops where it is, without reporting its end
            scaleAnimator.removeAllListeners();
            scaleAnimator.cancel();
            isAnimating = false;
        }
        pager.setCurrentItem(0, false);
        setPagingEnabled(false);
        scaleTo(collapsedHeight, true);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A collapsed card is one tap target; only an expanded card lets its pages have touches
        if (!isExpanded) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    private void setPagingEnabled(boolean enabled) {
        ViewPagerAdapterWithView adapter = (ViewPagerAdapterWithView) pager.getAdapter();
        if (adapter != null) {
            adapter.setIsPagingEnabled(enabled);
            if (enabled) {
                adapter.notifyDataSetChanged();
            } else {
                // Setting the adapter again drops the other pages and leaves the first one
                pager.setAdapter(adapter);
            }
        }
    }

    private void scaleTo(int targetHeight, boolean toAnimate) {
        final ViewGroup.LayoutParams params = cardRoot.getLayoutParams();
        int startHeight = cardRoot.getHeight() > 0 ? cardRoot.getHeight() : params.height;
        if (!toAnimate || startHeight == targetHeight) {
            params.height = targetHeight;
            cardRoot.setLayoutParams(params);
            onScaleComplete();
            return;
        }
        isAnimating = true;
        ValueAnimator animator = ValueAnimator.ofInt(startHeight, targetHeight);
        scaleAnimator = animator;
        animator.setDuration(SCALE_DURATION);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                params.height = (Integer) animation.getAnimatedValue();
                cardRoot.setLayoutParams(params);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                isAnimating = false;
                onScaleComplete();
            }
        });
        animator.start();
    }

    private void onScaleComplete() {
        if (onScaleCompleteListener != null) {
            onScaleCompleteListener.onCardScaleComplete(isExpanded);
        }
    }

    public interface OnCardScaleCompleteListener {
        void onCardScaleComplete(boolean isNowExpanded);
    }
}
