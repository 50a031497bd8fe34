package bratelor.com.myjewelleryapp.ui;

import android.content.Context;
import android.support.design.widget.TabLayout;
import android.util.AttributeSet;

import java.util.Comparator;

/**
 * The scrolling row of category tabs under the action bar. Each tab is titled "NAME (count)", the
 * form ActivityMyJewellery parses back into the category name.
 */
public class CategoryTabLayout extends TabLayout {

    public CategoryTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * One category and the number of items in it.
     */
    public static class CategoryCount {
        private final String title;
        private final int count;

        public CategoryCount(String title, int count) {
            this.title = title;
            this.count = count;
        }

        /**
         * The tab title, e.g. "RUBY (3)".
         */
        public String getTitleCount() {
            return title + " (" + count + ")";
        }
    }

    /**
     * Puts the "All" entry first, then the others by count, highest first, and equal counts by
     * name. "All" counts every item, so only a category holding every item can tie with it; the
     * tie goes to "All" by its title, the English of R.string.all.
     */
    public static class CategoryCountComparator implements Comparator<CategoryCount> {
        private static final String ALL_TITLE = "All";

        @Override
        public int compare(CategoryCount a, CategoryCount b) {
            if (a.count != b.count) {
                return a.count > b.count ? -1 : 1;
            }
            boolean aIsAll = a.title.equalsIgnoreCase(ALL_TITLE);
            boolean bIsAll = b.title.equalsIgnoreCase(ALL_TITLE);
            if (aIsAll != bIsAll) {
                return aIsAll ? -1 : 1;
            }
            return a.title.compareTo(b.title);
        }
    }
}
