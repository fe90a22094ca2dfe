package com.galrilor.airindex.adapter;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galrilor.airindex.R;
import com.galrilor.airindex.bean.RankItem;
import com.galrilor.airindex.util.IndexTable;

import java.util.ArrayList;

import app.adapter.SimpleRecyclerAdapter;
import app.util2.ViewUtils;

/**
 * The older rank page's rows (rank_item_layout): place, name and the reading of the chosen tab on
 * a badge in the colour of its level.
 */
public class RankAdapter extends SimpleRecyclerAdapter<RankItem, RankAdapter.RankHolder> {
    private int type = 1;

    public RankAdapter(ArrayList items, Context context) {
        super(items, context);
    }

    /** The tab (1 to 7) whose readings the rows show. */
    public void setType(int type) {
        this.type = type;
    }

    @Override
    public RankHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RankHolder(ViewUtils.inflate(context, parent, R.layout.rank_item_layout));
    }

    @Override
    public void onBindViewHolder(RankHolder holder, int position) {
        RankItem item = getItem(position);
        int value = item.getValue(type);
        holder.ranking.setText(String.valueOf(position + 1));
        holder.name.setText(item.displayName);
        holder.value.setText(String.valueOf(value));
        ((GradientDrawable) holder.value.getBackground()).setColor(IndexTable.getInstance().getColor(value, "gov", type));
    }

    static class RankHolder extends RecyclerView.ViewHolder {
        final TextView ranking;
        final TextView name;
        final TextView value;

        RankHolder(View itemView) {
            super(itemView);
            ranking = itemView.findViewById(R.id.rankItem_ranking_id);
            name = itemView.findViewById(R.id.rankItem_cityName_id);
            value = itemView.findViewById(R.id.rankItem_value_id);
        }
    }
}
