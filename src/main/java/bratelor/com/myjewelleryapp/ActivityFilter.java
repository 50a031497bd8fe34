/*
 * Lets the user narrow the customer's items by gemstone, jewellery type, purchase-date range and
 * lead colour, each chosen in a FragmentRefinementChoice. Each change runs onRefinementSelected.
 * It refilters the full item list into refinedItems, saves the four choices in
 * ActivityMyJewellery's static filt_ fields, and calls populateSpinners. That method rebuilds
 * every spinner from only the values found in refinedItems, so each choice narrows what the others
 * offer. Apply hands refinedItems to ActivityMyJewellery through a static field and closes. Reset
 * clears the choices and stays open; back clears them and restores the full list. The "..." entry
 * matches everything.
 */
package bratelor.com.myjewelleryapp;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;

import bratelor.com.myjewelleryapp.data.Customer;
import bratelor.com.myjewelleryapp.data.DatabaseManager;
import bratelor.com.myjewelleryapp.data.Gemstone;
import bratelor.com.myjewelleryapp.data.Item;
import bratelor.com.myjewelleryapp.firebase.Analytics;
import bratelor.com.myjewelleryapp.ui.FragmentRefinementChoice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class ActivityFilter extends AppCompatActivity implements  View.OnClickListener, FragmentRefinementChoice.OnRefinementSelectedListener {

    private static String q_gemstones = "";
    private static String q_jewelleryType = "";
    private static String q_purchaseDate = "";
    private static String q_leadColor = "";

    FragmentRefinementChoice gemstoneRef;
    FragmentRefinementChoice jewelleryTypeRef;
    FragmentRefinementChoice purchasedDateRef;
    FragmentRefinementChoice leadColourRef;

    /**
     * Items matching all current choices. populateSpinners reads this list, so it must be
     * recomputed before the spinners are rebuilt.
     */
    ArrayList<Item> refinedItems = new ArrayList<>();

    private Button applyBtn;
    private Button resetBtn;
    /**
     * Appended as the last option of every spinner; when selected, that category accepts any item.
     */
    public final static String EMPTY_SPINNER ="...";

    /**
     * Upper bounds in seconds, matched by index to R.array.date_purchased_filter: entry j means
     * bought less than dateTimeSecs[j] seconds ago. Months count as 30 days, so 2592000 = 30 ×
     * 86400. The Long.MAX_VALUE entry accepts every item. The resource array must not have more
     * entries than this one.
     */
    final long[] dateTimeSecs = {
            2592000, //1  m
            7776000, //3m
            15552000, //6 m
            31104000, //12 m
            62208000, //24 m
            Long.MAX_VALUE

    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter);

        DatabaseManager dbM = new DatabaseManager(this);
        dbM.dumpRows();
        dbM.close();

        applyBtn = (Button) findViewById(R.id.filter_btn_apply);
        resetBtn =  (Button) findViewById(R.id.filter_btn_reset);
        applyBtn.setOnClickListener(this);
        resetBtn.setOnClickListener(this);


        // Starts from the full list so the first populateSpinners in onResume offers every value.
        refinedItems  = Customer.getInstance(this).getItems();
        //init refinement Choices
        gemstoneRef =  (FragmentRefinementChoice)getFragmentManager().findFragmentById(R.id.filter_frag_gemstone);
        jewelleryTypeRef= (FragmentRefinementChoice)getFragmentManager().findFragmentById(R.id.filter_frag_jewellerytype);
        purchasedDateRef = (FragmentRefinementChoice)getFragmentManager().findFragmentById(R.id.filter_frag_purchasedate);
        leadColourRef = (FragmentRefinementChoice)getFragmentManager().findFragmentById(R.id.filter_frag_leadcolour);

        //apply options
        gemstoneRef.setupFragment(R.string.gemstones,this);
        // Each fragment gets this activity, which implements OnRefinementSelectedListener, as its
        // listener.
        jewelleryTypeRef.setupFragment(R.string.jewellery_type_caps,this);
        purchasedDateRef.setupFragment(R.string.purchase_date,this);
        leadColourRef.setupFragment(R.string.lead_colour,this);

        //Actionbar
        Toolbar actionBar = (Toolbar)findViewById(R.id.actionbar_include);
        setSupportActionBar(actionBar);
    }

    @Override
    public void onResume(){
        super.onResume();

        // Spinners are filled, the saved choices are restored from ActivityMyJewellery, and the
        // spinners are filled again. Then the filter is rerun so refinedItems and the Apply button
        // match the restored choices.
        populateSpinners();
        //apply options from last saved state


        gemstoneRef.setOption(ActivityMyJewellery.filt_gemstones);
        jewelleryTypeRef.setOption(ActivityMyJewellery.filt_jewelleryType);
        purchasedDateRef.setOption(ActivityMyJewellery.filt_purchaseDate);
        leadColourRef.setOption(ActivityMyJewellery.filt_leadColour);
        populateSpinners();
        onRefinementSelected();

    }



    @Override
    public void onBackPressed(){
       // Back discards the selection: the choices and their saved copies are cleared,
       // ActivityMyJewellery gets the full list, and RESULT_OK is still returned.
       resetForm();
        ActivityMyJewellery.refinedItems = Customer.getInstance(this).getItems();
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onClick(View v){
        switch(v.getId()){
            case R.id.filter_btn_apply:
                // Publishes the filtered list through ActivityMyJewellery's static field before
                // finishing; reset, by contrast, keeps the screen open.
                ActivityMyJewellery.refinedItems = refinedItems;
                setResult(RESULT_OK);
                Analytics.logNumberOfFilterApplied(this);
                finish();
                break;
            case R.id.filter_btn_reset:
                resetForm();
                break;


        }}

    @Override
    public void onRefinementSelected(){
        // Rebuilt from the full list each time, not from the previous result, so loosening a
        // choice brings items back.
        refinedItems  = new ArrayList<Item>();
        ArrayList<Item>  items  = Customer.getInstance(this).getItems();

        //setup all values before populating spinners

        ActivityMyJewellery.filt_gemstones= gemstoneRef.getOption();
        // Saved so onResume can restore these choices when the screen is reopened.
        ActivityMyJewellery.filt_jewelleryType= jewelleryTypeRef.getOption();
        ActivityMyJewellery.filt_purchaseDate =purchasedDateRef.getOption();
        ActivityMyJewellery.filt_leadColour = leadColourRef.getOption();


        //apply filter

        for (Item i : items) {
            //if refinement option "..."  then all are true for compare
            boolean gem = gemstoneRef.getOption().equals(EMPTY_SPINNER);
            // These start false and turn true only on a match or "...". gem starts true under
            // "..." so an item with no gemstones can still pass.
            boolean jT = false;
            boolean lC = false;
            boolean date = false;

            Gemstone g;
            //handle gemstones it is an array
            for (Iterator<Gemstone> gemstone = i.GEMSTONES.iterator(); gemstone.hasNext();){
                // An item passes the gemstone test if any one of its gemstones equals the chosen
                // name.
                g = gemstone.next();

                if(g.GEMSTONE.equals(gemstoneRef.getOption())||
                        gemstoneRef.getOption().equals(EMPTY_SPINNER)){
                    gem = true;
                    break;
                }

            }

            //handle  Jewellery type
            if(i.JEWELLERY_TYPE.equals(jewelleryTypeRef.getOption())||
                    jewelleryTypeRef.getOption().equals(EMPTY_SPINNER)){
                jT = true;
            }

            //handle  lead colour
            if(i.LEAD_COLOUR.equals(leadColourRef.getOption())||
                    leadColourRef.getOption().equals(EMPTY_SPINNER)){
                lC =true;
            }

            //handle purchase date
            String[] dateStrings  =  getResources().getStringArray(R.array.date_purchased_filter);

                // For example, if the choice equals dateStrings[1], the item passes only when
                // SECONDS_PURCHASED_ELAPSED < 7776000 (90 days). A choice found nowhere in the
                // array leaves date false and excludes the item.
                for (int j =0; j<dateStrings.length; j++) {
                    if(purchasedDateRef.getOption().equals(EMPTY_SPINNER)){
                        date = true;
                        break;

                    }else if (purchasedDateRef.getOption().equals(dateStrings[j])) {
                        //check if item added in range choosen
                        if(i.SECONDS_PURCHASED_ELAPSED < dateTimeSecs[j]){
                            //item under date limit
                            date= true;
                            break;
                        }

                    }
                }



            // An item is kept only when all four categories match.
            if(gem&&jT&&lC&&date){
                refinedItems.add(i);
            }
        }

        //disable Apply btn if no Item or all items
        populateSpinners();
        // Apply is disabled when nothing matches or everything matches, since neither narrows the
        // list. For example, with 4 of 10 items matching, the button is enabled and shows the
        // apply string followed by "(4)".
        applyBtn.setEnabled(!((refinedItems.size()==0)||(refinedItems.size()==items.size())));

        //display new result number
        String applyBtnTxt = getResources().getString(R.string.apply)+
                "("+Integer.toString(refinedItems.size())+")";
        if ((refinedItems.size()>0)&&(refinedItems.size()<items.size())){
            applyBtn.setText(applyBtnTxt);
        }
        else{
            applyBtn.setText(R.string.apply);
        }

    }


    /**
     * Builds each spinner's options from the values present in refinedItems and passes back the
     * current choice for each spinner. When a category's option is "...", the contains check is
     * bypassed and duplicates are added, but setAndOrderList removes them for three of the lists.
     */
    public void populateSpinners(){
        //current options selected , if cleared and none mentioned it is "...", meaning reset to default.
        String cGemOption = gemstoneRef.getOption();
        String cJTypeOption = jewelleryTypeRef.getOption();
        String cPurchaseDateOption = purchasedDateRef.getOption();
        String cLeadColourOption = leadColourRef.getOption();

        ArrayList<String> gemstones  = new ArrayList<>();
        ArrayList<String> jewelleryTypes = new ArrayList<>();
        ArrayList<String> purchaseDates = new ArrayList<>();
        ArrayList<String> leadColours = new ArrayList<>();
        long minSecs =  Long.MAX_VALUE;

        //fill with possible options
        for (Iterator<Item> iter = refinedItems.iterator(); iter.hasNext(); ) {
            Item item = iter.next();
            for (Gemstone gemstone : item.GEMSTONES) {

                if (!gemstones.contains(gemstone.GEMSTONE) || cGemOption.equals(EMPTY_SPINNER)) {
                    gemstones.add(gemstone.GEMSTONE);
                }
            }

            if (!jewelleryTypes.contains(item.JEWELLERY_TYPE) || cJTypeOption.equals(EMPTY_SPINNER)) {
                jewelleryTypes.add(item.JEWELLERY_TYPE);
            }

            // minSecs ends as the newest purchase. A range is offered only if that item falls
            // inside it. For example, a newest purchase 100 days ago (8640000 s) skips indices 0
            // and 1 and keeps index 2 onward. With no refined items, minSecs stays Long.MAX_VALUE,
            // no range passes, and only "..." is offered.
            if (item.SECONDS_PURCHASED_ELAPSED < minSecs) {
                minSecs = item.SECONDS_PURCHASED_ELAPSED;
            }

            if (!leadColours.contains(item.LEAD_COLOUR) || cLeadColourOption.equals(EMPTY_SPINNER)) {
                leadColours.add(item.LEAD_COLOUR);
            }
        }

        String[] dateStrings  =  getResources().getStringArray(R.array.date_purchased_filter);
        for (int i = 0; i < dateStrings.length; i++){
            if( minSecs <  dateTimeSecs[i]){

                purchaseDates.add(dateStrings[i]);

            }
        }

        //order arrays alphabetically
        gemstones =  setAndOrderList(gemstones);
        jewelleryTypes = setAndOrderList(jewelleryTypes);

        //purchase dates keep the order of the resource array
        leadColours = setAndOrderList(leadColours);

        // Added after sorting so "..." is always the last entry and survives deduplication.
        gemstones.add(EMPTY_SPINNER);
        jewelleryTypes.add(EMPTY_SPINNER);
        purchaseDates.add(EMPTY_SPINNER);
        leadColours.add(EMPTY_SPINNER);

        gemstoneRef.setSpinnerOptions(gemstones,cGemOption);
        jewelleryTypeRef.setSpinnerOptions(jewelleryTypes, cJTypeOption);
        purchasedDateRef.setSpinnerOptions(purchaseDates,cPurchaseDateOption);
        leadColourRef.setSpinnerOptions(leadColours,cLeadColourOption);
    }

    /**
     * Clears all four choices, saves the cleared values for onResume, and reruns the filter, which
     * recomputes the Apply button's state and label from the full list.
     */
    public void resetForm(){
        //clear selection
        gemstoneRef.clearSelection();
        jewelleryTypeRef.clearSelection();
        purchasedDateRef.clearSelection();
        leadColourRef.clearSelection();

        //store the cleared options
        ActivityMyJewellery.filt_gemstones= gemstoneRef.getOption();
        ActivityMyJewellery.filt_jewelleryType= jewelleryTypeRef.getOption();
        ActivityMyJewellery.filt_purchaseDate =purchasedDateRef.getOption();
        ActivityMyJewellery.filt_leadColour = leadColourRef.getOption();

        //disable apply, reset results back to apply
        applyBtn.setText(R.string.apply);
        applyBtn.setEnabled(false);
        populateSpinners();
        onRefinementSelected();
    }

    /**
     * Deduplicates through a HashSet, then sorts by String's natural order, which is
     * case-sensitive. For example, ["Ruby","Opal","Ruby"] becomes ["Opal","Ruby"]. A new list is
     * returned and the argument is left unchanged.
     */
    private ArrayList<String> setAndOrderList(ArrayList<String> params){
        //order arrays alphabetically and removing duplicates
        ArrayList<String> returnSet  = new ArrayList<>();
        Set<String>  hs = new HashSet<>();
        hs.addAll(params);
        returnSet.addAll(hs);
        Collections.sort(returnSet);
        return returnSet;
    }
}
