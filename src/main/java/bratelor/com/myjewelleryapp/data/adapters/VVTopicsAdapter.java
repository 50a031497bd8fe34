/*
 * Shows one row per topic with its title and subtext, read from the list passed to the
 * constructor.
 */
package bratelor.com.myjewelleryapp.data.adapters;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import bratelor.com.myjewelleryapp.R;
import bratelor.com.myjewelleryapp.data.VVTopic;

import java.util.List;

public class VVTopicsAdapter extends ArrayAdapter<VVTopic> {

    static final String TAG = "VVTopicsAdapter";

    List<VVTopic> topics;

    public VVTopicsAdapter(@NonNull Context context, @LayoutRes int resource, @NonNull List<VVTopic> objects) {
        super(context, resource, objects);
        this.topics = objects;
    }

    @Override
    public int getCount() {
        return topics.size();
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        View result = convertView;

        if (convertView == null) {
            result = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_topic, parent, false);
            VVTopicViewHolder topicVH = new VVTopicViewHolder();
            topicVH.titleTV   = result.findViewById(R.id.topics_tv_title);
            topicVH.subTextTV = result.findViewById(R.id.topics_tv_subtext);
            result.setTag(topicVH);
        }

        VVTopicViewHolder vvtopicVH = (VVTopicViewHolder) result.getTag();

        VVTopic topic = topics.get(position);

        vvtopicVH.titleTV.setText(topic.getTopicTitle());
        vvtopicVH.subTextTV.setText(topic.getTopicSubText());

        return result;
    }

    private class VVTopicViewHolder {
        TextView titleTV;
        TextView subTextTV;
    }

}
