package bratelor.com.myjewelleryapp.data.adapters;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import bratelor.com.myjewelleryapp.R;
import bratelor.com.myjewelleryapp.data.Item;
import bratelor.com.myjewelleryapp.data.OnProductReviewDeletedListener;
import bratelor.com.myjewelleryapp.view.ListViewItem;
import bratelor.com.myjewelleryapp.view.ViewPagerAdapterWithView;

import java.util.List;

/**
 * One card per item, and each card holds its own ViewPager of pages.
 */
public class MainListViewArrayAdapter extends ArrayAdapter<Item> {
    private final Context CXT;

    private OnCardItemClickListener onCardItemClickListener;
    private OnProductReviewDeletedListener onProductReviewDeletedListener;
    static final String TAG = "LVArrayAdapter";
    public List<Item> itemsList;



    public MainListViewArrayAdapter(Context context, int tvResId, List<Item> items, OnCardItemClickListener itemClickListener, OnProductReviewDeletedListener onProductReviewDeletedListener) {
        super(context, tvResId, items);
        // getCount and getItem read this field directly, so it is the list that decides what the
        // list view shows.
        this.itemsList = items;
        this.CXT = context;
        this.onCardItemClickListener = itemClickListener;
        this.onProductReviewDeletedListener = onProductReviewDeletedListener;

    }

    @Override
    public int getCount() {
        return this.itemsList.size();
    }

    @Override
    public Item getItem(int position) {
        return this.itemsList.get(position);
    }

    @NonNull
    @Override
    public View getView(final int position, View view, @NonNull ViewGroup viewGroup) {

        // Recycled views are always ListViewItem, because this adapter creates no other kind of
        // view.
        ListViewItem v = (ListViewItem) view;
        VHolder vHolder;

        if (v == null) {
            v = new ListViewItem(getContext());

            vHolder = new VHolder();
            //grab all the references to the display elements in the view
            vHolder.pager = (ViewPager) v.findViewById(R.id.card_vp_viewpager);

            //add the view holder to the tag so we can retrieve later
            v.setTag(vHolder);
        }
        else {
            vHolder = (VHolder) v.getTag();
        }

        //updating the view with the item's data
        final Item item = this.itemsList.get(position);

        // For example, Lollipop or newer with a location gives 5 pages, and older versions without
        // a location give 3.
        int maxPages;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //one page fewer when the item has no location
            maxPages = item.getFirstLatLngString().isEmpty() ? 4 : 5;
        }
        else {

            maxPages = item.getFirstLatLngString().isEmpty() ? 3 : 4;
        }

        v.setMaxPages(maxPages);
        v.setItem(item);

        ViewPager vp = vHolder.pager;
        vp.setOffscreenPageLimit(1);

        // A new pager adapter is built on every bind, so a recycled card never keeps the pages of
        // the item it showed before.
        ViewPagerAdapterWithView pagerAdapter = new ViewPagerAdapterWithView(getContext(), item, onProductReviewDeletedListener);
        pagerAdapter.setIsPagingEnabled(false);
        vp.setAdapter(pagerAdapter);

        // Asks the parent list not to intercept the current touch gesture, so the touch goes to
        // the card and its pager.
        viewGroup.requestDisallowInterceptTouchEvent(true);

        //report clicks on the card back to the listener
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is replaced on each bind, so the captured position always belongs
                // to the item now shown. This adapter always passes true for localClick.
                MainListViewArrayAdapter.this.onCardItemClickListener.onCardItemClick(position, true);
                Log.e("TAG", "adatpet on click: " +position);
            }
        });

        return v;
    }

    /**
     * Clears the review data of only the first item whose review asset ID matches; items without a
     * review are skipped. Nothing is refreshed here, so the change appears the next time the rows
     * are bound.
     */
    public void removeReviewByAssetID(int assetID){
        for(Item item : itemsList) {

            //the reviewvideo used to exist
            if(item.VV_REVIEW != null) {

                //test the video reference ID match
                if (item.VV_REVIEW.getAssetID() == assetID) {

                    item.VV_REVIEW.emptyReviewData();
                    break;

                }
            }
        }
    }


    public void refreshReviewThumbnail(){
        // Rebinding the rows gives each card a new pager built from its item's current review
        notifyDataSetChanged();
    }

    private class VHolder {
        ViewPager pager;
    }

    public interface OnCardItemClickListener{
        void onCardItemClick(int position, boolean localClick);
    }


}
