/*
 * Shows the signed-in customer's jewellery items as an expandable card list and lets the user
 * narrow it by gemstone, jewellery type or country of origin, by a filter screen, or by scanning a
 * QR code. FetchItemsTask loads the items from WebAPI, mirrors them into the database, and builds
 * per-category counts. populateCategoryTabs turns those counts into tabs, and selecting a tab
 * makes onCategorySelected rebuild the static refinedItems list and the list adapter. The flags
 * selectedItem, isInCountrySearchMode, isFilterActive, isCategorySelectorShowing and
 * isSettingsDrawerOpen are shared by onResume, onBackPressed and the click handlers, and decide
 * which state a Back press undoes first. Other screens (filter, map, scanners) are started for a
 * result, and onActivityResult applies what they return.
 */
package bratelor.com.myjewelleryapp;

import android.animation.Animator;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.FirebaseInstanceId;

import bratelor.com.myjewelleryapp.data.Customer;
import bratelor.com.myjewelleryapp.data.DatabaseManager;
import bratelor.com.myjewelleryapp.data.Gemstone;
import bratelor.com.myjewelleryapp.data.Item;
import bratelor.com.myjewelleryapp.data.OnProductReviewDeletedListener;
import bratelor.com.myjewelleryapp.data.WebAPI;
import bratelor.com.myjewelleryapp.data.adapters.MainListViewArrayAdapter;
import bratelor.com.myjewelleryapp.data.adapters.SettingsDrawerBaseAdapter;
import bratelor.com.myjewelleryapp.firebase.Analytics;
import bratelor.com.myjewelleryapp.ui.CategoryTabLayout;
import bratelor.com.myjewelleryapp.ui.FragmentCategorySelector;
import bratelor.com.myjewelleryapp.ui.legacy.LegacyScannerActivity;
import bratelor.com.myjewelleryapp.view.ListViewItem;
import bratelor.com.myjewelleryapp.view.MyTextView;
import bratelor.com.myjewelleryapp.view.TouchyListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * The main activity, where users can view all their jewellery cards,
 * on a great big list.
 *
 * Consists of {@link MainListViewArrayAdapter}, {@link SettingsDrawerBaseAdapter},
 * and a {@link FragmentCategorySelector} for displaying the list of jewellery cards, the settings
 * drawer items, and the different ways to browse through the jewellery cards, respectively.
 */
public class ActivityMyJewellery extends AppCompatActivity
        implements
        View.OnClickListener,
        AdapterView.OnItemClickListener,
        AdapterView.OnItemSelectedListener,
        TabLayout.OnTabSelectedListener,
        FragmentCategorySelector.OnCategorySelectorSelectedListener,
        ListViewItem.OnCardScaleCompleteListener,
        MainListViewArrayAdapter.OnCardItemClickListener,
        OnProductReviewDeletedListener {

    /**
     * Log tag used by every Log call in this activity, including those in its inner tasks.
     */
    static final String TAG = "ActivityMyJewellery";

    // Tabs for the categories of the current refinement
    private CategoryTabLayout categoryTL;

    // This will be expanded based upon user's clicks
    private TouchyListView listView;

    /**
     * Item GUID or product code passed in by the login screen. FetchItemsTask's onPostExecute
     * expands the matching card once, then sets this to "" so later refreshes do not search again.
     */
    private String searchItemGUID;

    /**
     * Ensures the session start is only logged once per process.
     */
    private static boolean RUN_ONCE = true;

    /**
     * The card view that is currently expanded, or null when no card is expanded. onBackPressed
     * and onResume check it to collapse or restore the card.
     */
    private ListViewItem selectedItem = null;

    /**
     * The drawer is locked closed, so it opens and closes only through the settings button and
     * code; isSettingsDrawerOpen tracks its state.
     */
    private DrawerLayout settingsDrawer;
    private ListView settingsLV;
    private RelativeLayout toolbarContainer;
    /**
     * Set to true when a toolbar move starts and cleared when the animated move ends.
     */
    private boolean isToolbarAnimating = false;
    /**
     * False while a card is expanded or country search mode is on, so scrolling does not move the
     * toolbar then.
     */
    private boolean isScrollListenerEnabled = true;
    /**
     * Data index of the expanded card, without the list header, or -1 when no card is expanded. A
     * value of 0 or more means a card was expanded before, which onCardItemClick passes on to
     * expand() and onResume uses to re-expand it.
     */
    private int selectedItemPosition = -1;
    /**
     * Scroll distance seen by the previous onScroll call; the sign of the change decides whether
     * the toolbar hides or shows.
     */
    private int prevDistFromCellToTop = 0;

    /**
     * Receives the local delete broadcast registered in onCreate and unregistered in onDestroy,
     * and removes the matching review from the list.
     */
    BroadcastReceiver deleteReciever = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reads the asset ID from the broadcast; a broadcast without the extra yields 0.
            int assetID = intent.getIntExtra(ActivityVVHome.IK_ASSET_ID, 0);
            for (Item item : refinedItems) {
                Log.e(TAG, "assetID = " + (item.VV_REVIEW != null ? item.VV_REVIEW.getAssetID() : null));
                // Only the first item whose review has this asset ID is handled; the loop stops
                // there.
                if (item.VV_REVIEW != null && item.VV_REVIEW.getAssetID() == assetID) {
                    onProductReviewDeleted(item.VV_REVIEW.getAssetID());
                    break;
                }
            }
        }
    };

    /** These define the different ways of refining the list of items */
    RefinementCategory cRefineCat = RefinementCategory.GEM_TYPE;
    /**
     * The items the list currently shows. It is static, so it outlives this instance and can be
     * read through the class. onCategorySelected and FetchItemsTask replace it with new lists, and
     * the filter result branch compares its size with the full item list.
     */
    public static ArrayList<Item> refinedItems = new ArrayList<>();
    /**
     * The order GEM_TYPE, JEWELLERY_TYPE, ORIGIN matches indices 0, 1 and 2 in
     * onCategorySelectorSelected.
     */
    public enum RefinementCategory {
        GEM_TYPE, JEWELLERY_TYPE, ORIGIN
    }

    /**
     * Item counts per category, used for the category tab titles
     */
    HashMap<String, Integer> gemTypeCountMap = new HashMap<>();
    /**
     * Keys are upper-cased names plus the localised "All" string mapped to the total.
     * FetchItemsTask rebuilds all three maps on each fetch.
     */
    HashMap<String, Integer> jTypeCountMap = new HashMap<>();
    HashMap<String, Integer> originCountMap = new HashMap<>();

    /**
     * Used for interactions between flags, and UI elements within the action bar
     */
    private boolean isSettingsDrawerOpen = false;
    /**
     * True while the category selector fragment fills the container; Back and the title button
     * replace it with an empty Fragment.
     */
    private boolean isCategorySelectorShowing = false;
    /**
     * True when the list shows a subset of all items. While it is set, the tabs and the QR button
     * are hidden and swipe refresh is disabled.
     */
    private boolean isFilterActive = false;
    /**
     * Set when a country was picked from the map. While it is set, Back reopens the map, and swipe
     * refresh and toolbar scroll-hiding are disabled.
     */
    private boolean isInCountrySearchMode = false;
    private MainListViewArrayAdapter arrayAdapter;


    // Action bar UI elements
    private Toolbar actionBar;
    /**
     * filterIV switches between filled and outline icons with isFilterActive; abTitleArrowIV is
     * hidden while a filter is active.
     */
    private ImageView filterIV, abTitleArrowIV;
    private MyTextView abTitleTV;
    private LinearLayout settingsLL, refineCatLL, fitlerLL, qrSearchLL;

    private SwipeRefreshLayout swipeRefreshLayout;
    private ProgressBar activityIndicator;

    /**
     * Intent extra keys for the results of the scanner and map screens, read in onActivityResult.
     */
    public static final String IK_ITEMS_GUID = "bratelor.com.myjewelleryapp.ActivityMyJewellery.IK_ITEMS_GUID";
    public static final String IK_COUNTRY_SELECTED = "bratelor.com.myjewelleryapp.ActivityMyJewellery.IK_COUNTRY_SELECTED";

    /**
     * Request codes that onActivityResult uses to tell which screen returned.
     */
    public static final int ACT_SCAN_QR = 1;
    public static final int ACT_FILTER = 2;
    public static final int ACT_CHOOSE_COUNTRY = 3;
    /**
     * A scanned code is split on "=", and its first part must equal this text exactly for the code
     * to count as valid.
     */
    public static final String QR_CODE_PREFIX = "http://card.example/my/?id";

    public static String filt_gemstones, filt_jewelleryType, filt_leadColour, filt_purchaseDate;

    /**
     * Sets up the list, drawer, action bar and refresh views, then starts the first item fetch.
     * The rate prompt check and the once-per-process session log also run from here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myjewellery);
        // Registered here and unregistered in onDestroy, so delete broadcasts are received for
        // this activity's whole lifetime.
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(deleteReciever,
                        new IntentFilter(ActivityVVHome.BRK_DELETE));
        toolbarContainer = (RelativeLayout) findViewById(R.id.mj_ll_actionbarcontainer);

        // The list's own item click listener only logs; card taps reach onCardItemClick through
        // MainListViewArrayAdapter.
        listView = (TouchyListView) findViewById(R.id.mj_lv_listview);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.e(TAG, "onItemClick: " + position);
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {}

            // Estimates the scroll offset from the top and hides the toolbar header when the
            // offset grows (scrolling down) or shows it when it shrinks.
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                if (isScrollListenerEnabled) {
                    // With no rows laid out, or no support action bar, there is nothing to measure
                    // and the previous distance is kept.
                    View v = listView.getChildAt(0);
                    if (v != null && getSupportActionBar() != null) {
                        // Treats every row above the first visible one as being as tall as the
                        // first visible child. Example: first visible position 3, child height 400
                        // and top -50 give 3*400+50 = 1250.
                        int distFromFirstToTop = (listView.getFirstVisiblePosition() * v.getHeight()) - v.getTop();

                        // Equal distances change nothing, so a still list does not move the
                        // toolbar.
                        if (distFromFirstToTop < prevDistFromCellToTop) {
                            setToolbarHide(false, false, true);
                        } else if (distFromFirstToTop > prevDistFromCellToTop) {
                            setToolbarHide(true, false, true);
                        }
                        prevDistFromCellToTop = distFromFirstToTop;
                    }
                }
            }
        });
        LayoutInflater inflater = getLayoutInflater();
        // The header is added as not selectable. It occupies list position 0, which is why card
        // data index i is list position i + 1 throughout this class.
        ViewGroup lvHeader = (ViewGroup) inflater.inflate(R.layout.listview_header, listView, false);
        listView.addHeaderView(lvHeader, null, false);

        settingsDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        // This prevents the settings drawer from being opened with a "swipe"
        settingsDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        // Keeps isSettingsDrawerOpen in step with the drawer's actual open and closed events.
        settingsDrawer.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                isSettingsDrawerOpen = true;
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                isSettingsDrawerOpen = false;
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });

        settingsLV = (ListView) findViewById(R.id.mj_lv_settings);
        // Settings item clicks reach onItemClick, which switches on fixed row positions.
        SettingsDrawerBaseAdapter drawerAdapter = new SettingsDrawerBaseAdapter();
        settingsLV.setAdapter(drawerAdapter);
        settingsLV.setOnItemClickListener(this);

        // The drawer's language spinner shows the stored language; a choice reaches onItemSelected
        Spinner languageS = (Spinner) findViewById(R.id.mj_sp_language);
        languageS.setAdapter(ArrayAdapter.createFromResource(this, R.array.language_names, android.R.layout.simple_spinner_item));
        int[] languageIDs = getResources().getIntArray(R.array.language_values);
        // Preselects the entry whose language ID equals the customer's stored ID. There is no
        // break, so if several entries match, the last one wins.
        for (int i = 0; i < languageIDs.length; i++) {
            if (languageIDs[i] == Customer.getInstance(this).getLanguageID()) languageS.setSelection(i);
        }
        languageS.setOnItemSelectedListener(this);

        // May be null when the login screen sent no search value; onPostExecute checks for both
        // null and empty.
        searchItemGUID = getIntent().getStringExtra(ActivityLogin.IK_SEARCH_ITEM_GUID);

        // Set up the action bar
        actionBar = (Toolbar) findViewById(R.id.actionbar_include);
        setSupportActionBar(actionBar);

        filterIV = (ImageView) findViewById(R.id.actionbar_iv_filter);
        abTitleTV = (MyTextView) findViewById(R.id.actionbar_tv_title);
        abTitleArrowIV = (ImageView) findViewById(R.id.actionbar_iv_dropdown);
        fitlerLL = (LinearLayout) findViewById(R.id.actionbar_ll_filter);
        qrSearchLL = (LinearLayout) findViewById(R.id.actionbar_ll_qr);
        settingsLL = (LinearLayout) findViewById(R.id.actionbar_ll_settings);
        refineCatLL = (LinearLayout) findViewById(R.id.actionbar_ll_title);
        categoryTL = (CategoryTabLayout) findViewById(R.id.mj_tl_categories);
        categoryTL.setSmoothScrollingEnabled(true);
        categoryTL.addOnTabSelectedListener(this);

        // All four action bar areas share onClick, which switches on the view ID.
        fitlerLL.setOnClickListener(this);
        qrSearchLL.setOnClickListener(this);
        settingsLL.setOnClickListener(this);
        refineCatLL.setOnClickListener(this);

        // Offset the refresh spinner so it appears below the action bar
        final int spinnerStart = (int) getResources().getDimension(R.dimen.actionbar_total_height);
        // A pull to refresh starts a new FetchItemsTask, which resets the list to the full fetched
        // set.
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.mj_srl_refresh);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                new FetchItemsTask().execute();
            }
        });
        // Places the refresh spinner between the action bar height and 70 px below it.
        swipeRefreshLayout.setProgressViewOffset(true, spinnerStart, spinnerStart + 70);
        // Posted so the spinner is shown after the layout pass, only while the first fetch still
        // runs.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                if (activityIndicator.getVisibility() == View.VISIBLE)
                    swipeRefreshLayout.setRefreshing(true);
            }
        });

        activityIndicator = (ProgressBar) findViewById(R.id.mj_pb_activity);

        // The first fetch. onPreExecute shows activityIndicator, which the posted runnable above
        // checks.
        new FetchItemsTask().execute();

        performRateMeCheck();

        // For tracking & logging
        runOnce();

        Log.e(TAG, "onCreate");
    }

    /**
     * Unregisters the receiver registered in onCreate.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(deleteReciever);
    }

    /**
     * Restores the toolbar and the expanded card when the user returns from another screen, and
     * registers the notification token again on each resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        // The dropdown arrow is hidden while a filter is active, because the title then reads
        // "results" and the title button does not open the selector.
        abTitleArrowIV.setVisibility(isFilterActive ? View.GONE : View.VISIBLE);

        // Perform notification token registry
        new RegisterAppNotificationTokenTask().execute();

        // Refresh is allowed only on the unfiltered list outside country search mode, because a
        // fetch replaces refinedItems with the full set.
        swipeRefreshLayout.setEnabled(!isInCountrySearchMode && !isFilterActive);

        // Scroll-hiding of the toolbar is disabled while in country search mode
        isScrollListenerEnabled = !isInCountrySearchMode;

        // If a card was expanded or country search mode is on, the toolbar keeps its position;
        // otherwise both toolbar bars are shown at once without animation.
        if (isInCountrySearchMode || selectedItem != null) {
            if (isInCountrySearchMode && selectedItem != null) {
                // Nothing to restore while in country search mode
            } else if (selectedItem != null) {
                // A card is still expanded, so toolbar scroll-hiding stays off while it is
                // re-expanded.
                isScrollListenerEnabled = false;
                arrayAdapter.refreshReviewThumbnail();
                if (selectedItemPosition >= 0) {
                    Log.e(TAG, "settt9g CURRENT page");
                    // The previous card was in expanded mode
                    selectedItem = null;
                    // selectedItem is cleared first because onCardItemClick does nothing while it
                    // is non-null. With localClick false the scroll is instant and the expand runs
                    // after 1000 ms, and selectedItemPosition >= 0 makes expand() receive true.
                    onCardItemClick(selectedItemPosition, false);
                }
                Log.e(TAG, "selected item != null, selectedItemPosition = " + selectedItemPosition);
            }
        } else {
            setToolbarHide(false, false, false);
        }
    }

    /**
     * Applies the result of the scanner, filter or map screen; results other than RESULT_OK are
     * ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ACT_SCAN_QR && resultCode == RESULT_OK) {
            // Resets the list to every item first, so the index found in the customer's full item
            // list below is also the card's index in the adapter.
            onCategorySelected(getString(R.string.all));

            String rawGUIDdata = data.getStringExtra(IK_ITEMS_GUID);

            Log.d("GUID", "rawGUIDData = " + rawGUIDdata);
            // Example: a code made of QR_CODE_PREFIX, "=" and "ABC123" splits into exactly two
            // parts, the prefix and "ABC123". A code with a second "=" gives three parts and is
            // rejected as invalid.
            String[] compons = rawGUIDdata.split("=");

            // Every scan with RESULT_OK is logged as a scan before the code is checked; a code
            // that matches no item is also logged as not recognised.
            Analytics.logNumberOfCardScan(this, true);

            if (compons.length == 2 && compons[0].equals(QR_CODE_PREFIX)) {
                ArrayList<Item> allItems = Customer.getInstance(this).getItems();
                boolean isCardFound = false;
                for (int i = 0; i < allItems.size(); i++) {
                    Item item = allItems.get(i);
                    // The scanned value may match either the item GUID or the product code,
                    // ignoring case.
                    if (item.ITEM_GUID.equalsIgnoreCase(compons[1])
                            || item.PRODUCT_CODE.equalsIgnoreCase(compons[1])) {
                        isCardFound = true;
                        Log.e(TAG, "compons[1]=" + compons[1]);
                        // Position i + 1 skips the list header.
                        listView.setSelection(i + 1);
                        final int I = i;
                        setToolbarHide(true, true, true);
                        // Waits 100 ms so the scrolled-to row exists before onCardItemClick looks
                        // it up.
                        listView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                onCardItemClick(I, true);
                            }
                        }, 100);
                        break;
                    }
                }
                if (!isCardFound) {
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.not_recognised)
                            .setMessage(R.string.not_recognised_msg)
                            .setPositiveButton(android.R.string.ok, null)
                            .create()
                            .show();
                    Analytics.logNumberOfCardScan(this, false, getString(R.string.not_recognised));
                }
            } else {
                Toast.makeText(this, R.string.invalid_qr, Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == ACT_FILTER && resultCode == RESULT_OK) {
            // The filter is treated as active whenever refinedItems, as it stands on return,
            // differs in size from the full item list. Equal sizes count as no filter.
            setFilterActive(Customer.getInstance(this).getItems().size() != refinedItems.size());
            // The adapter is rebuilt so the list shows refinedItems as it stands on return.
            arrayAdapter = new MainListViewArrayAdapter(this, R.layout.lvitem_card, refinedItems, this, this);
            listView.setAdapter(arrayAdapter);

        } else if (requestCode == ACT_CHOOSE_COUNTRY && resultCode == RESULT_OK) {
            // Index 2 is ORIGIN; this rebuilds the country tabs before the picked country is
            // searched among them.
            onCategorySelectorSelected(2);  // Ensure origin is selected
            final String country = data.getStringExtra(IK_COUNTRY_SELECTED);
            // Select the country
            for (int i = 0; i < categoryTL.getTabCount(); i++) {
                final TabLayout.Tab tab = categoryTL.getTabAt(i);
                if (tab != null) {
                    // Cuts the tab title before the " (" that precedes its count. For example, a
                    // title "FRANCE (4)" has "(" at index 7, so characters 0 to 5 give "FRANCE".
                    String category = (String) tab.getText().subSequence(0, ((String) tab.getText()).indexOf("(")-1);
                    if (category.equalsIgnoreCase(country)) {
                        // Collapses any expanded card and hides the header bar so the country's
                        // list starts at the top.
                        setToolbarHide(true, false, true);
                        isInCountrySearchMode = true;
                        if (selectedItem != null) {
                            selectedItem.collapse();
                            selectedItem = null;
                        }
                        listView.setShouldInterceptTouchEvent(false);
                        Log.e(TAG, "smooth scrtoll to 0");
                        // populateCategoryTabs posts a selection of tab 0 after 50 ms. This
                        // runnable runs after that one at 100 ms and selects the country tab
                        // again, so the country stays chosen. It then scrolls the list back to the
                        // top.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                tab.select();
                                listView.clearFocus();
                                listView.smoothScrollToPosition(0);
                            }
                        }, 100);
                        // Selects the tab at once so onTabSelected refreshes the list for this
                        // country right away; the posted runnable selects it again later.
                        tab.select();
                    }
                }
            }
        }
    }

    /**
     * Undoes one state per press, in this order: open drawer, expanded card, country search,
     * active filter, open category selector. Only when none applies does it ask before exiting.
     */
    @Override
    public void onBackPressed() {
        if (isSettingsDrawerOpen) {
            settingsDrawer.closeDrawer(Gravity.END);
        } else if (selectedItem != null) {
            // Collapses the card and re-enables toolbar scroll-hiding, which onCardItemClick
            // turned off.
            Log.e(TAG, "collapsing item card");
            isScrollListenerEnabled = true;
            setToolbarHide(false, false, true);
            selectedItem.collapse();
            selectedItemPosition = -1;
            selectedItem = null;
            listView.setShouldInterceptTouchEvent(false);
        } else if (isInCountrySearchMode) {
            // Leaving country search reopens the map picker instead of returning to the full list.
            settingsDrawer.closeDrawer(Gravity.END);
            isInCountrySearchMode = false;
            startActivityForResult(new Intent(this, ActivityMaps.class), ACT_CHOOSE_COUNTRY);
        } else if (isFilterActive) {
            // With a filter active, Back reopens the filter screen instead of clearing the filter.
            Intent filterIntent = new Intent(this, ActivityFilter.class);
            startActivityForResult(filterIntent, ACT_FILTER);
        } else if (isCategorySelectorShowing) {
            // Replacing the selector with an empty Fragment hides it.
            getFragmentManager()
                    .beginTransaction()
                    .replace(R.id.mj_fl_container, new Fragment())
                    .commit();
            isCategorySelectorShowing = false;
        } else {
            new AlertDialog.Builder(this)
                    .setTitle("Exit")
                    .setMessage("Are you sure you want to exit?")
                    .setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            superBackPress();
                        }
                    })
                    .setNegativeButton("Stay", null)
                    .create()
                    .show();
        }
    }

    /**
     * Back press without dialog confirmation
     */
    public void superBackPress() {
        super.onBackPressed();
    }

    /**
     * Logout runs in LogoutUserTask, which ends by starting the login screen and finishing this
     * activity.
     */
    private void performLogout() {
        new LogoutUserTask().execute();
    }

    /**
     * Scrolls the tapped card to the top, then expands it after a delay. It does nothing while
     * another card is expanded. position is a data index, so the list position is position + 1.
     */
    @Override
    public void onCardItemClick(final int position, boolean localClick) {
        if (selectedItem == null) {
            // The card view is only available once the list has scrolled to it,
            // so it is looked up asynchronously
            if (localClick && selectedItemPosition < 0) {
                // A tap with no card expanded before scrolls over 200 ms; restores and remote
                // requests jump at once.
                listView.smoothScrollToPositionFromTop(position + 1, 0, 200);
            } else {
                listView.smoothScrollToPositionFromTop(position + 1, 0, 0);
            }

            // Scans and taps use no delay, while restores from onResume and searches from
            // FetchItemsTask wait 1000 ms for the list to settle.
            listView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Converts the list position to a child index among the views on screen.
                    // Example: position 5 and first visible position 4 give child 2.
                    selectedItem = (ListViewItem) listView.getChildAt(position + 1 - listView.getFirstVisiblePosition());
                    // If the row is off screen or still animating, nothing is expanded.
                    // selectedItem then keeps the value just read, which is null when the row is
                    // off screen.
                    if (selectedItem == null || selectedItem.getIsAnimating())
                        return;
                    selectedItem.setOnScaleCompleteListener(ActivityMyJewellery.this);
                    isScrollListenerEnabled = false;
                    setToolbarHide(true, true, true);
                    Analytics.logNumberOfTimesCardClicked(ActivityMyJewellery.this);
                    Log.e(TAG, "selected itemposit = " + selectedItemPosition);
                    // Expands the card to the list's height. The last argument is true when
                    // selectedItemPosition is 0 or more, which happens on the restore path in
                    // onResume.
                    selectedItem.expand(listView.getHeight(), 0, selectedItemPosition >= 0);
                    listView.setShouldInterceptTouchEvent(true);
                    // Stored after expand() so that the call above still sees the previous
                    // position.
                    selectedItemPosition = position;
                }
            }, !localClick ? 1000 : 0);
        }
    }

    /**
     * Once the card's size change finishes, the list scrolls again so the expanded card sits at
     * the top.
     */
    @Override
    public void onCardScaleComplete(boolean isNowExpanded) {
        listView.smoothScrollToPositionFromTop(selectedItemPosition + 1, 0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.actionbar_ll_settings:
                // Also toggles isSettingsDrawerOpen here, before the drawer listener's callbacks
                // set it again when the open or close finishes.
                if (isSettingsDrawerOpen) {
                    settingsDrawer.closeDrawer(Gravity.END);
                    toolbarContainer.animate()
                            .translationX(0f)
                            .setDuration(400)
                            .setInterpolator(new DecelerateInterpolator())
                            .start();
                    Log.e(TAG, "closing");
                } else {
                    settingsDrawer.openDrawer(Gravity.END);
                }
                isSettingsDrawerOpen = !isSettingsDrawerOpen;
                break;
            case R.id.actionbar_ll_title:
                // The selector only opens on the unfiltered list and only when there are items to
                // group.
                if (!isFilterActive && refinedItems.size() > 0) {
                    FragmentCategorySelector fragmentCategorySelector = FragmentCategorySelector.getInstance();
                    fragmentCategorySelector.setCategorySelectorSelectedListener(this);

                    // Toggles: if the selector is showing, an empty Fragment replaces it;
                    // otherwise the selector replaces the empty container.
                    Fragment replacementFrag = isCategorySelectorShowing ? new Fragment() : fragmentCategorySelector;
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
                    ft
                            .replace(R.id.mj_fl_container, replacementFrag)
                            .commit();
                    isCategorySelectorShowing = !isCategorySelectorShowing;
                }
                break;
            case R.id.actionbar_ll_filter:
                Intent filterIntent = new Intent(this, ActivityFilter.class);
                startActivityForResult(filterIntent, ACT_FILTER);
                break;
            case R.id.actionbar_ll_qr:
                // Uses the Play Services scanner when Google Play Services is available. Otherwise
                // it uses the Camera2-based scanner on Lollipop and above, and the legacy scanner
                // below that.
                GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
                int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
                // Without Play Services, fall back to the camera based scanners
                Intent intent = new Intent(this, resultCode == ConnectionResult.SUCCESS ?
                        ActivityScanQR.class :
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? Camera2ScannerActivity.class : LegacyScannerActivity.class);
                startActivityForResult(intent, ACT_SCAN_QR);
                break;
            default:
                break;
        }
    }

    /**
     * Removes a deleted review from the adapter and from the item that holds it. Called directly
     * and through deleteReciever.
     */
    @Override
    public void onProductReviewDeleted(int assetID) {
        // For immediate visual effect
        arrayAdapter.removeReviewByAssetID(assetID);

        // Clear the review data held by the item itself
        for (Item item : refinedItems) {
            if (item.VV_REVIEW != null && item.VV_REVIEW.getAssetID() == assetID) {
                item.VV_REVIEW.emptyReviewData();
                break;
            }
        }
    }

    /*****************************************************************
     *               START Settings Drawer Item Actions              *
     ****************************************************************/

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Maps fixed settings rows to actions; positions without a case, such as 0, 2 and 8, do
        // nothing here.
        switch (position) {
            case 1:
                settingsClick_logout();
                break;
            case 3:
                settingsClick_viewMaps();
                break;
            case 4:
                settingsClick_liveAuctions();
                break;
            case 5:
                settingsClick_ringSizerApp();
                break;
            case 6:
                settingsClick_viewersVoice();
                break;
            case 7:
                settingsClick_shop();
                break;
            case 9:
                settingsClick_privacyPolicy();
                break;
            case 10:
                settingsClick_termsAndConditions();
                break;
            case 11:
                settingsClick_reportAProblem();
                break;
            default:
                break;
        }
    }

    /**
     * Stores the language chosen in the drawer spinner and reports it to Analytics.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Retrieve Language ID for the selected position
        int[] langsArray = parent.getResources().getIntArray(R.array.language_values);
        // Positions beyond the ID array are ignored, so the names and values arrays must stay the
        // same length.
        if (position < langsArray.length) {
            // Styles the spinner's selected view as white 14 sp text, which assumes that view is a
            // TextView.
            TextView spinnerSelectedTV = (TextView) parent.getChildAt(0);
            spinnerSelectedTV.setTextColor(Color.WHITE);
            spinnerSelectedTV.setTextSize(14f);
            int newID = langsArray[position];
            Customer.getInstance().setLanguageID(this, newID);
            Analytics.setUserLanguageID(getApplicationContext(), newID);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /*****************************************************************
     *               END  Settings Drawer Item Actions               *
     ****************************************************************/

    /*****************************************************************
     *          START Category Spinner Item Selection Actions        *
     ****************************************************************/
    @Override
    public void onCategorySelectorSelected(int index) {
        // Index 0, 1 or 2 rebuilds the tabs for that refinement and sets the matching title. The
        // selector is then dismissed for every index, including unknown ones.
        switch (index) {
            case 0:
                populateCategoryTabs(RefinementCategory.GEM_TYPE);
                abTitleTV.setText(R.string.gemstones);
                break;
            case 1:
                populateCategoryTabs(RefinementCategory.JEWELLERY_TYPE);
                abTitleTV.setText(R.string.jewellery_type_caps);
                break;
            case 2:
                populateCategoryTabs(RefinementCategory.ORIGIN);
                abTitleTV.setText(R.string.country_of_origin);
                break;
            default:
                break;
        }
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.mj_fl_container, new Fragment())
                .commit();
        isCategorySelectorShowing = false;
    }

    /*****************************************************************
     *          END Category Spinner Item Selection Actions          *
     ****************************************************************/

    public void onCategorySelected(String category) {
        // Builds a new list of items in the chosen category of cRefineCat and shows it. The value
        // "All" selects every item.
        ArrayList<Item> allItems = Customer.getInstance(this).getItems();
        // This local list shadows the static field until it is assigned to it below.
        ArrayList<Item> refinedItems = new ArrayList<>();

        String allString = getString(R.string.all);
        // Compared ignoring case, because tab titles come from the count maps, whose names are
        // upper-cased.
        if (category.equalsIgnoreCase(allString)) {
            for (Item item : allItems) {
                refinedItems.add(item);
            }
        } else {
            switch (cRefineCat) {
                case GEM_TYPE:
                    for (Item item : allItems) {
                        // The inner break adds an item only once, even when several of its
                        // gemstones match.
                        for (Gemstone gem : item.GEMSTONES) {
                            if (gem.GEMSTONE.equalsIgnoreCase(category)) {
                                refinedItems.add(item);
                                break;
                            }
                        }
                    }
                    break;
                case JEWELLERY_TYPE:
                    for (Item item : allItems) {
                        if (item.JEWELLERY_TYPE.equalsIgnoreCase(category)) {
                            refinedItems.add(item);
                        }
                    }
                    break;
                case ORIGIN:
                    for (Item item : allItems) {
                        // Origin matching uses only the item's first gem origin, the same value
                        // FetchItemsTask counts.
                        if (item.getFirstGemOrigin().equalsIgnoreCase(category)) {
                            refinedItems.add(item);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        // The static field is replaced with a new list rather than changed in place; the same list
        // then backs the new adapter.
        ActivityMyJewellery.refinedItems = refinedItems;

        arrayAdapter = new MainListViewArrayAdapter(this, R.layout.lvitem_card, refinedItems, this, this);
        listView.setAdapter(arrayAdapter);
    }

    /**
     * Each tab selection, whether from the user or from code, rebuilds the list for the tab's
     * category.
     */
    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Same title parsing as in onActivityResult: the text before " (" is the category name.
        String category = (String) tab.getText().subSequence(0, ((String) tab.getText()).indexOf("(")-1);
        onCategorySelected(category);
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    /**
     * AsyncTask responsible for populating the main list with data, prior to displaying.
     */
    public class FetchItemsTask extends AsyncTask<Void, Void, ArrayList<Item>> {

        /**
         * Shows the progress bar, which onCreate's posted runnable uses to start the refresh
         * spinner, and closes the drawer before loading.
         */
        @Override
        protected void onPreExecute() {
            activityIndicator.setVisibility(View.VISIBLE);
            settingsDrawer.closeDrawer(Gravity.END);
        }

        /**
         * Fetches the full item list over the network and replaces the local item table with it.
         */
        @Override
        protected ArrayList<Item> doInBackground(Void... params) {
            // Cannot be called on the UI thread
            ArrayList<Item> items = WebAPI.API_getFullItemsList(ActivityMyJewellery.this);

            // Save to database
            DatabaseManager dbM = new DatabaseManager(ActivityMyJewellery.this);
            // The table is emptied before inserting, so afterwards it holds only the items from
            // this fetch.
            dbM.emptyItemTable();
            for (Item item : items) {
                dbM.addItem(item);
            }
            dbM.close();
            return items;
        }

        /**
         * Builds the category counts, rebuilds the tabs and list, stores the items on the
         * customer, and handles a pending item search from the login screen.
         */
        @Override
        protected void onPostExecute(ArrayList<Item> items) {
            // refinedItems is set before populateCategoryTabs, whose posted tab-0 selection later
            // replaces it through onCategorySelected.
            refinedItems = items;
            Log.e(TAG, "refinedItemsCount = " + refinedItems.size());
            Log.e(TAG, "itemsCount = " + items.size());

            // Prepare data for category titles
            gemTypeCountMap = new HashMap<>();
            jTypeCountMap = new HashMap<>();
            originCountMap = new HashMap<>();

            // Each map's "All" entry holds the total item count, so its tab title shows the size
            // of the whole list.
            gemTypeCountMap.put(getString(R.string.all), items.size());
            jTypeCountMap.put(getString(R.string.all), items.size());
            originCountMap.put(getString(R.string.all), items.size());

            // An empty result shows the empty view and hides the tabs; the maps then hold only
            // "All".
            if (items.size() > 0) {
                categoryTL.setVisibility(View.VISIBLE);
                for (Item item : items) {
                    // Uses unique gem names, so an item with two rubies and a diamond adds 1 to
                    // RUBY and 1 to DIAMOND. The gem counts can therefore add up to more than
                    // "All".
                    ArrayList<String> gemNames = item.getUniqueGemNames();
                    for (String s : gemNames) {
                        // Keys are upper-cased, so names differing only in case, such as "Ruby"
                        // and "RUBY", share one count.
                        if (!gemTypeCountMap.containsKey(s.toUpperCase())) {
                            gemTypeCountMap.put(s.toUpperCase(), 1);
                        } else {
                            gemTypeCountMap.put(s.toUpperCase(), gemTypeCountMap.get(s.toUpperCase()) + 1);
                        }
                    }
                    if (!jTypeCountMap.containsKey(item.JEWELLERY_TYPE.toUpperCase())) {
                        jTypeCountMap.put(item.JEWELLERY_TYPE.toUpperCase(), 1);
                    } else {
                        jTypeCountMap.put(item.JEWELLERY_TYPE.toUpperCase(), jTypeCountMap.get(item.JEWELLERY_TYPE.toUpperCase()) + 1);
                    }

                    // Items whose first gem origin is empty are counted under the "" key, which
                    // getTypeCountMap leaves out of the ORIGIN tabs.
                    String country = item.getFirstGemOrigin().toUpperCase();
                    if (!originCountMap.containsKey(country)) {
                        originCountMap.put(country, 1);
                    } else {
                        originCountMap.put(country, originCountMap.get(country) + 1);
                    }
                }
            } else {
                listView.setEmptyView(findViewById(R.id.mj_fl_emptyitems));
                categoryTL.setVisibility(View.GONE);
            }

            // Keeps the refinement chosen before the refresh; only its tabs are rebuilt.
            populateCategoryTabs(cRefineCat);

            refinedItems = items;

            // The adapter first shows all fetched items; the posted tab-0 selection from
            // populateCategoryTabs may replace the list later.
            arrayAdapter = new MainListViewArrayAdapter(ActivityMyJewellery.this, R.layout.lvitem_card, refinedItems, ActivityMyJewellery.this, ActivityMyJewellery.this);
            listView.setAdapter(arrayAdapter);
            // Hiding the indicator means the posted runnable in onCreate will no longer turn on
            // the refresh spinner.
            activityIndicator.setVisibility(View.INVISIBLE);

            // Store items
            Customer.getInstance(ActivityMyJewellery.this).setAllItems(items);

            Log.e(TAG, "searchItemGUID = " + searchItemGUID);
            // Looks for the searched GUID or product code, ignoring case, and expands the first
            // match after 100 ms so the new adapter has laid out its rows.
            if (searchItemGUID != null && !searchItemGUID.isEmpty()) {
                boolean isCertFound = false;
                for (int i = 0; i < items.size(); i++) {
                    Item item = items.get(i);

                    Log.e(TAG, "prodCode = " + item.PRODUCT_CODE);

                    if (item.ITEM_GUID.equalsIgnoreCase(searchItemGUID)
                            || item.PRODUCT_CODE.equalsIgnoreCase(searchItemGUID)) {
                        isCertFound = true;
                        final int I = i;
                        listView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                onCardItemClick(I, false);
                            }
                        }, 100);
                        Log.d(TAG, "cert found");
                        break;
                    }
                }
                if (!isCertFound) {
                    Toast.makeText(ActivityMyJewellery.this, R.string.certificate_not_found, Toast.LENGTH_SHORT).show();
                }
                // Cleared so that later refreshes do not repeat the search or the not-found
                // message.
                searchItemGUID = "";
            }

            // The items were stored on the customer just above and refinedItems holds the same
            // list, so this is normally false after a fetch.
            isFilterActive = Customer.getInstance(ActivityMyJewellery.this).getItems().size() != refinedItems.size();

            swipeRefreshLayout.setRefreshing(false);
            // The list's adapter count includes the header row, so 1 is subtracted to give the
            // number of cards.
            Log.e("Number of cards: ", String.valueOf(listView.getAdapter().getCount() -1));
        }
    }

    /**
     * Records the refinement and rebuilds the tabs from its counts. Selecting tab 0 after 50 ms
     * then makes onCategorySelected rebuild the list.
     */
    public void populateCategoryTabs(RefinementCategory newCat) {
        cRefineCat = newCat;

        // getTypeCountMap returns a copy, so draining it below leaves the stored counts intact.
        HashMap<String, Integer> tmpMap = getTypeCountMap(newCat);

        ArrayList<CategoryTabLayout.CategoryCount> catCounts = new ArrayList<>();
        Iterator<Map.Entry<String, Integer>> it = tmpMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Integer> pair = it.next();
            catCounts.add(new CategoryTabLayout.CategoryCount(pair.getKey(), pair.getValue()));
            // Each entry is removed once copied, leaving the copy empty when the loop ends.
            it.remove();
        }
        // The order of the tabs comes entirely from CategoryTabLayout.CategoryCountComparator.
        Collections.sort(catCounts, new CategoryTabLayout.CategoryCountComparator());
        // Old tabs are removed first so that switching refinement does not mix in tabs from
        // another category.
        categoryTL.removeAllTabs();
        for (CategoryTabLayout.CategoryCount catCount : catCounts) {
            categoryTL.addTab(categoryTL.newTab().setText(catCount.getTitleCount()));
        }
        // Posted so that tab 0 is selected after the new tabs are laid out. onActivityResult
        // relies on this 50 ms delay when it reselects the country at 100 ms.
        categoryTL.postDelayed(new Runnable() {
            @Override
            public void run() {
                TabLayout.Tab zeroTab = categoryTL.getTabAt(0);
                if (zeroTab != null)
                    zeroTab.select();
            }
        }, 50);
    }

    /**
     * Returns a copy, because populateCategoryTabs empties the map it is given. ORIGIN leaves out
     * the empty-string key, so items without a first gem origin get no tab of their own but are
     * still counted in "All". An unknown category returns null.
     */
    public HashMap<String, Integer> getTypeCountMap(RefinementCategory cat) {
        // Copies the counts for the given refinement; ORIGIN skips the empty-string key.
        HashMap<String, Integer> tempMap;
        switch (cat) {
            case GEM_TYPE:
                tempMap = new HashMap<>();
                for (Map.Entry<String, Integer> e : gemTypeCountMap.entrySet())
                    tempMap.put(e.getKey(), e.getValue());
                break;
            case JEWELLERY_TYPE:
                tempMap = new HashMap<>();
                for (Map.Entry<String, Integer> e : jTypeCountMap.entrySet())
                    tempMap.put(e.getKey(), e.getValue());
                break;
            case ORIGIN:
                tempMap = new HashMap<>();
                for (Map.Entry<String, Integer> e : originCountMap.entrySet()) {
                    if (!e.getKey().isEmpty())
                        tempMap.put(e.getKey(), e.getValue());
                }
                break;
            default:
                tempMap = null;
                break;
        }
        return tempMap;
    }


    /**
     * Moves the toolbar container up by the total height of the parts being hidden, with a 100 ms
     * animation or at once.
     */
    public void setToolbarHide(boolean toHideHeader, boolean toHideCatScroller, boolean toAnimate) {
        // Each offset is its dimension converted to whole pixels, plus 12.
        int categoryScrollerOffset = (int) getResources().getDimension(R.dimen.actionbar_category_scroller_height) + 12;
        int headerOffset = (int) getResources().getDimension(R.dimen.actionbar_header_height) + 12;

        isToolbarAnimating = true;

        // The header flag adds the category-scroller offset and the scroller flag adds the header
        // offset. Example: with a 48 px scroller and a 56 px header, hiding both moves the
        // container up by 60 + 68 = 128 px.
        int contY = (!toHideHeader ? 0 : categoryScrollerOffset) + (!toHideCatScroller ? 0 : headerOffset);

        // A false pair of flags gives contY 0, which moves the container back to its full
        // position.
        if (toAnimate) {
            toolbarContainer.animate()
                    .translationY(-contY)
                    .setDuration(100)
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            isToolbarAnimating = false;
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    })
                    .start();
        } else {
            // Without animation the translation is set directly and isToolbarAnimating stays true.
            toolbarContainer.setTranslationY(-contY);
        }
    }

    /**
     * Preference keys: how many times the rate check has run, and whether the user asked not to be
     * prompted again.
     */
    private static final String SPK_CHECK_COUNT = "bratelor.com.myjewelleryapp.ActivityMyJewellery.SPK_CHECK_COUNT";
    private static final String SPK_NOT_AGAIN = "bratelor.com.myjewelleryapp.ActivityMyJewellery.SPK_NOT_AGAIN";

    /**
     * To be run any time the activity is created!
     */
    private void performRateMeCheck() {
        // The same editor is kept for the whole method, so the dialog buttons can store "don't ask
        // again" after the method has returned.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        final SharedPreferences.Editor edit = sp.edit();

        // Starts at 1 when nothing is stored. Reads go 1, 2, 3, 4 on the first four creations, so
        // the prompt first shows on the fourth and then on every fourth after that (8, 12, ...).
        int timesChecked = sp.getInt(SPK_CHECK_COUNT, 1);
        // Both "Rate" and "Don't ask again" set SPK_NOT_AGAIN, which stops all later prompts;
        // "Remind me later" leaves it unset.
        if (!sp.getBoolean(SPK_NOT_AGAIN, false) && (timesChecked % 4) == 0) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.rate_app_title)
                    .setMessage(R.string.rate_app_msg)
                    .setNeutralButton(R.string.remind_me_later, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setPositiveButton(R.string.rate, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("market://details?id=bratelor.com.myjewelleryapp"));
                            startActivity(intent);
                            edit.putBoolean(SPK_NOT_AGAIN, true);
                            edit.apply();
                        }
                    })
                    .setNegativeButton(R.string.dont_ask_again, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            edit.putBoolean(SPK_NOT_AGAIN, true);
                            edit.apply();
                        }
                    })
                    .create()
                    .show();
        }
        // The count grows on every check, whether the dialog was shown or not.
        timesChecked++;

        // Count the checks; the prompt is shown every 4th time
        edit.putInt(SPK_CHECK_COUNT, timesChecked);
        edit.apply();
    }

    /**
     * Updates the filter flag and the action bar controls that depend on it.
     */
    public void setFilterActive(boolean isActive) {
        isFilterActive = isActive;

        // While filtered, the category tabs and QR button are hidden, because tab selection and
        // scanning would replace the filtered list.
        categoryTL.setVisibility(isFilterActive ? View.GONE : View.VISIBLE);
        qrSearchLL.setVisibility(!isFilterActive ? View.VISIBLE : View.GONE);

        filterIV.setImageResource(isFilterActive ? R.drawable.filter_fill : R.drawable.filter);

        // Clearing the filter switches back to the gemstone refinement, which rebuilds the tabs,
        // and the posted tab-0 selection then rebuilds the list.
        if (isFilterActive) {
            abTitleTV.setText(R.string.results);
        } else
            onCategorySelectorSelected(0);
    }

    /**
     * RUN_ONCE is static, so recreating the activity within the same process does not log another
     * session.
     */
    private void runOnce() {
        if (RUN_ONCE) {
            RUN_ONCE = false;
            Analytics.logNumberOfSessionsStarted(this);
        }
    }

    /**
     * Asks for confirmation before starting the logout task.
     */
    private void settingsClick_logout() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.logout)
                .setMessage(R.string.logout_confirm)
                .setCancelable(true)
                .setPositiveButton(R.string.logout, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        performLogout();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create()
                .show();
    }

    /**
     * Closes the drawer and opens the map picker; a country picked there comes back through
     * ACT_CHOOSE_COUNTRY.
     */
    private void settingsClick_viewMaps() {
        settingsDrawer.closeDrawer(Gravity.RIGHT);
        isInCountrySearchMode = false;
        Analytics.logNumberOfTimeDrawerMapClicked(getApplicationContext());
        startActivityForResult(new Intent(this, ActivityMaps.class), ACT_CHOOSE_COUNTRY);
    }

    /**
     * Opens the installed auctions app after confirmation. If that app is not installed, it offers
     * to open its app store page instead.
     */
    private void settingsClick_liveAuctions() {
        // A null launch intent means the package is not installed.
        final Intent auctionIntent = getPackageManager().getLaunchIntentForPackage("uk.co.gemtv");
        if (auctionIntent != null) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.view_auctions)
                    .setMessage(R.string.continue_to_jewellery_auctions)
                    .setCancelable(false)
                    .setPositiveButton(R.string.cont, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(auctionIntent);
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .create()
                    .show();
        } else { // Bring user to app store
            new AlertDialog.Builder(this)
                    .setTitle(R.string.view_auctions)
                    .setMessage(R.string.download_bratelor)
                    .setCancelable(false)
                    .setPositiveButton(R.string.app_store, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Uri uri;
                            // Devices whose brand matches this check get a different app store
                            // URI; all others use the market URI.
                            if (Build.BRAND.equalsIgnoreCase("amazon")) {
                                uri = Uri.parse("amzn://apps/android?p=uk.co.gemtv");
                            } else {
                                uri = Uri.parse("market://details?id=uk.co.gemtv");
                            }
                            Intent viewIntent = new Intent(Intent.ACTION_VIEW, uri);
                            viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(viewIntent);
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .create()
                    .show();
        }
    }

    /**
     * Same pattern as the auctions entry: launch the installed ring sizer app, or offer its app
     * store page when it is missing.
     */
    private void settingsClick_ringSizerApp() {
        final Intent ringSizerIntent = getPackageManager().getLaunchIntentForPackage("com.bratelor.ringsizer");
        if (ringSizerIntent != null) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.measure_ring_size)
                    .setMessage(R.string.continue_to_ring_sizer)
                    .setCancelable(false)
                    .setPositiveButton(R.string.cont, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ringSizerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(ringSizerIntent);
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .create()
                    .show();
        } else { // Bring user to app store
            new AlertDialog.Builder(this)
                    .setTitle(R.string.measure_ring_size)
                    .setMessage(R.string.download_ring_sizer)
                    .setCancelable(false)
                    .setPositiveButton(R.string.app_store, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Uri uri;
                            if (Build.BRAND.equalsIgnoreCase("amazon")) {
                                uri = Uri.parse("amzn://apps/android?p=com.bratelor.ringsizer");
                            } else {
                                uri = Uri.parse("market://details?id=com.bratelor.ringsizer");
                            }
                            Intent viewIntent = new Intent(Intent.ACTION_VIEW, uri);
                            viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(viewIntent);
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .create()
                    .show();
        }
    }

    /**
     * Opens the review screen with no result expected; deletions made there come back through the
     * BRK_DELETE broadcast.
     */
    private void settingsClick_viewersVoice() {
        startActivity(new Intent(ActivityMyJewellery.this, ActivityVVHome.class));
    }

    /**
     * Opens the shop website in the browser after the user confirms.
     */
    private void settingsClick_shop() {
        new AlertDialog.Builder(ActivityMyJewellery.this)
                .setTitle(R.string.try_our_website)
                .setMessage(R.string.continue_to_browser)
                .setCancelable(false)
                .setPositiveButton(R.string.cont, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Uri webpage = Uri.parse("https://www.jewellery-shop.example");
                        Intent shopIntent = new Intent(Intent.ACTION_VIEW, webpage);
                        shopIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(shopIntent);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create()
                .show();
    }

    /**
     * Opens the privacy section of the terms page in the browser after confirmation.
     */
    private void settingsClick_privacyPolicy() {
        new AlertDialog.Builder(ActivityMyJewellery.this)
                .setTitle(R.string.view_privacy_policy)
                .setMessage(R.string.continue_to_browser)
                .setCancelable(false)
                .setPositiveButton(R.string.cont, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The interest here is in #privacy
                        Uri webpage = Uri.parse("https://www.jewellery-shop.example/terms-and-conditions/#privacy");
                        Intent shopIntent = new Intent(Intent.ACTION_VIEW, webpage);
                        shopIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(shopIntent);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create()
                .show();
    }

    private void settingsClick_termsAndConditions() {
        new AlertDialog.Builder(ActivityMyJewellery.this)
                .setTitle(R.string.view_terms_and_conditions)
                .setMessage(R.string.continue_to_browser)
                .setCancelable(false)
                .setPositiveButton(R.string.cont, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The interest here is in #tandc
                        Uri webpage = Uri.parse("https://www.jewellery-shop.example/terms-and-conditions/#tandc");
                        Intent shopIntent = new Intent(Intent.ACTION_VIEW, webpage);
                        shopIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(shopIntent);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create()
                .show();
    }

    /**
     * Hands the problem report to WebAPI along with the customer's email address.
     */
    private void settingsClick_reportAProblem() {
        WebAPI.reportAProblem(this, Customer.getInstance().getEmailAddress());
    }

    /*****************************************************************
     *                       START AsyncTasks                        *
     ****************************************************************/

    /**
     * Responsible for the logout of an authenticated user
     */
    private class LogoutUserTask extends AsyncTask<Void, Void, JSONObject> {
        /**
         * A non-cancellable spinner shown for as long as the server logout call runs.
         */
        ProgressDialog progressDialog;

        @Override
        public void onPreExecute() {
            progressDialog = ProgressDialog.show(ActivityMyJewellery.this, "", "Logging out", true, false);
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            // The server's reply is not used; onPostExecute logs the customer out locally whatever
            // the result.
            return WebAPI.API_logout();
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            // Clears the local session before going back to the login screen.
            Customer.getInstance(ActivityMyJewellery.this).logout(ActivityMyJewellery.this);
            Intent logoutIntent = new Intent(ActivityMyJewellery.this, ActivityLogin.class);
            // FLAG_ACTIVITY_CLEAR_TOP removes activities above an existing login screen in the
            // task, and finish() closes this one.
            logoutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Dismissed before this activity finishes, so the dialog does not outlive its window.
            progressDialog.dismiss();
            startActivity(logoutIntent);
            finish();
        }
    }

    /**
     * Sends the Instance ID token to the backend server
     * so it can identify the current user, and send push notifications to them at a later date.
     */
    public class RegisterAppNotificationTokenTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... params) {

            // Fetch the Instance ID token and register it with the server
            String token = FirebaseInstanceId.getInstance().getToken();

            // Runs on each onResume, so the token is sent to the server every time the list screen
            // comes back into view.
            return WebAPI.API_registerAppNotificationToken(token);
        }

        @Override
        protected void onPostExecute(Integer result) {
            // A result of 0 is treated as success; any other code is only logged.
            if (result != 0) {
                Log.e(TAG, "Error registering notification token: " + result);
            }
        }
    }

    /*****************************************************************
     *                         END AsyncTasks                        *
     ****************************************************************/
}
