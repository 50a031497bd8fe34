package bratelor.com.myjewelleryapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import bratelor.com.myjewelleryapp.data.Customer;
import bratelor.com.myjewelleryapp.data.Item;

/**
 * The gem origins: every country of origin among the customer's items, once each, with its
 * position. The origin passed in BK_SELECTED_ORIGIN (a card's own) is marked. Choosing an origin
 * finishes with RESULT_OK and the origin in ActivityMyJewellery.IK_COUNTRY_SELECTED; back finishes
 * without a result.
 */
public class ActivityMaps extends AppCompatActivity implements AdapterView.OnItemClickListener {
    public static final String BK_SELECTED_ORIGIN = "bratelor.com.myjewelleryapp.ActivityMaps.BK_SELECTED_ORIGIN";

    /**
     * The origins in list order, spelled as on the first item that has them.
     */
    private final ArrayList<String> origins = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.maps_activity);

        // Origins are told apart ignoring case, as My Jewellery's origin tabs are. Each keeps the
        // first of its items that has a position. Items without an origin have no tab, so they
        // are left out here too.
        TreeMap<String, Item> itemByOrigin = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (Item item : Customer.getInstance(this).getItems()) {
            String origin = item.getFirstGemOrigin();
            if (origin.isEmpty()) {
                continue;
            }
            Item known = itemByOrigin.get(origin);
            if (known == null || (known.getFirstLatLngString().isEmpty() && !item.getFirstLatLngString().isEmpty())) {
                itemByOrigin.put(origin, item);
            }
        }

        ArrayList<String> labels = new ArrayList<>();
        for (Map.Entry<String, Item> entry : itemByOrigin.entrySet()) {
            origins.add(entry.getKey());
            Item item = entry.getValue();
            if (item.getFirstLatLngString().isEmpty()) {
                labels.add(entry.getKey());
            } else {
                LatLng position = item.getFirstLatLng();
                labels.add(getString(R.string.maps_origin_position, entry.getKey(),
                        position.getLatitude(), position.getLongitude()));
            }
        }

        ListView originsLV = (ListView) findViewById(R.id.maps_lv_origins);
        originsLV.setEmptyView(findViewById(R.id.maps_tv_empty));
        originsLV.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        originsLV.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, labels));
        originsLV.setOnItemClickListener(this);

        String selectedOrigin = getIntent().getStringExtra(BK_SELECTED_ORIGIN);
        for (int i = 0; i < origins.size(); i++) {
            if (origins.get(i).equalsIgnoreCase(selectedOrigin)) {
                originsLV.setItemChecked(i, true);
                originsLV.setSelection(i);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent data = new Intent();
        data.putExtra(ActivityMyJewellery.IK_COUNTRY_SELECTED, origins.get(position));
        setResult(RESULT_OK, data);
        finish();
    }
}
