package com.galrilor.airindex.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galrilor.airindex.App;
import com.galrilor.airindex.R;
import com.galrilor.airindex.activity.FIPlaceDetailActivity;
import com.galrilor.airindex.card.AdvisoryCard;
import com.galrilor.airindex.card.BulletinCard;
import com.galrilor.airindex.card.CardEntry;
import com.galrilor.airindex.card.CardItem2;
import com.galrilor.airindex.card.PlaceEntry;
import com.galrilor.airindex.model.City;
import com.galrilor.airindex.util.IndexTable;
import com.galrilor.airindex.views.AIHomeFragment;

import java.util.ArrayList;

/**
 * The older main screen's cards (older_card_item): a place with its index and level (a tap opens
 * its details), a bulletin, an advisory, a device. The view type is the card's type.
 */
public class CardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList cards;

    public CardAdapter(ArrayList cards, AIHomeFragment fragment) {
        this.cards = cards;
    }

    public Object getItem(int position) {
        return cards.get(position);
    }

    @Override
    public int getItemCount() {
        return cards == null ? 0 : cards.size();
    }

    @Override
    public int getItemViewType(int position) {
        return ((CardItem2) cards.get(position)).cardType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CardHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.older_card_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        CardHolder holder = (CardHolder) viewHolder;
        Object card = cards.get(position);
        holder.itemView.setOnClickListener(null);
        holder.value.setVisibility(View.GONE);
        if (card instanceof PlaceEntry) {
            bindPlace(holder, (PlaceEntry) card);
        } else if (card instanceof BulletinCard) {
            BulletinCard bulletin = (BulletinCard) card;
            holder.title.setText(bulletin.primary == null ? null : bulletin.primary.date);
            String before = bulletin.secondary == null ? "" : "\n" + bulletin.secondary.date + "\n" + bulletin.secondary.text;
            holder.text.setText(bulletin.primary == null ? null : bulletin.primary.text + before);
        } else if (card instanceof AdvisoryCard) {
            holder.title.setText(((AdvisoryCard) card).title);
            holder.text.setText(((AdvisoryCard) card).message);
        } else if (card instanceof CardEntry) {
            holder.title.setText(((CardEntry) card).name);
            holder.text.setText(((CardEntry) card).device.displayBrandModel);
        }
    }

    private void bindPlace(CardHolder holder, final PlaceEntry entry) {
        String title = entry.isStation() ? entry.stationName : entry.cityName;
        if ("embassy".equals(entry.source)) {
            title += " " + holder.itemView.getContext().getString(entry.isUsEmbassy() ? R.string.us_embassy : R.string.us_consulate);
        }
        holder.title.setText(title);
        holder.value.setVisibility(View.VISIBLE);
        if (entry.aqi < 0) {
            holder.value.setText("N/A");
            holder.text.setText(null);
        } else {
            IndexTable table = IndexTable.getInstance();
            holder.value.setText(String.valueOf(entry.aqi));
            holder.value.setBackgroundColor(table.getColor(entry.aqi, entry.source, 1));
            holder.text.setText(table.getIndexLevel(entry.aqi, entry.source));
        }
        holder.itemView.setOnClickListener(v -> openDetails(v, entry));
    }

    private static void openDetails(View view, PlaceEntry entry) {
        City city = App.getInstance().getCityData() == null ? null : App.getInstance().getCityData().getCity(entry.cityName);
        if (city != null && entry.isStation()) city = city.getStation(entry.stationName);
        if (city != null) FIPlaceDetailActivity.startWithId(view.getContext(), city.id, city.name);
    }

    /** Lets go of the cards. */
    public void release() {
        cards = null;
    }

    public static class CardHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView value;
        final TextView text;

        CardHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.card_title_id);
            value = itemView.findViewById(R.id.card_value_id);
            text = itemView.findViewById(R.id.card_text_id);
        }
    }
}
