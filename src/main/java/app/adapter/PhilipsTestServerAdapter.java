/*
 * Shows a list of network check sets, one row per set with its name and an overall result. The
 * adapter starts with no list and shows zero rows until setData supplies the list together with
 * the two result icons. Each bind then maps the set's overall status to a checking label, a
 * success icon, a failure icon or a blank result view.
 */
package app.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galrilor.airindex.R;
import com.galrilor.airindex.bean.NetworkCheckSet;

import app.util2.ViewUtils;

import java.util.ArrayList;

public class PhilipsTestServerAdapter extends SimpleRecyclerAdapter<NetworkCheckSet, PhilipsTestServerAdapter.PairTestViewHolder> {
    private Drawable successIcon;
    private Drawable failureIcon;

    public PhilipsTestServerAdapter(Context context) {
        super(null, context);
    }

    @Override
    public PairTestViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = ViewUtils.inflate(context, viewGroup, R.layout.philips_pair_test_server_item_layout);
        return new PairTestViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PairTestViewHolder holder, int position) {
        NetworkCheckSet checkSet = getItem(position);
        holder.titleView.setText(checkSet.name);
        // Each case sets both the text and the left drawable, because a recycled holder may still
        // show a previous row's result. A status outside 0 to 3 leaves the result view as it was.
        switch (checkSet.getOverallStatus()) {
            case 0:
                holder.resultView.setText(null);
                holder.resultView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                break;
            case 1:
                holder.resultView.setText(R.string.PhilipsPair_TestConnectionChecking);
                holder.resultView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                break;
            case 2:
                holder.resultView.setText(null);
                holder.resultView.setCompoundDrawablesWithIntrinsicBounds(successIcon, null, null, null);
                break;
            case 3:
                holder.resultView.setText(null);
                holder.resultView.setCompoundDrawablesWithIntrinsicBounds(failureIcon, null, null, null);
                break;
        }
    }

    /**
     * The icons are stored before notifyDataSetChanged so that the rebind uses them. The failure
     * icon comes before the success icon in the parameters.
     */
    public void setData(ArrayList<NetworkCheckSet> checkSetList, Drawable failureIcon, Drawable successIcon) {
        this.items = checkSetList;
        this.failureIcon = failureIcon;
        this.successIcon = successIcon;
        notifyDataSetChanged();
    }

    class PairTestViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        TextView resultView;

        public PairTestViewHolder(View itemView) {
            super(itemView);
            // Both views are looked up once per holder and reused on every bind.
            titleView = itemView.findViewById(R.id.philips_pair_test_server_title);
            resultView = itemView.findViewById(R.id.philips_pair_test_connection_result);
        }
    }

}
