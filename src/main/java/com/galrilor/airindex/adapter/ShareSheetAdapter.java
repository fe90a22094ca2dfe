package com.galrilor.airindex.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrilor.airindex.R;
import com.galrilor.airindex.util.ShareManager;

/**
 * The share sheet's channels, in the order of ShareManager.SHARE_PLATFORMS.
 */
public class ShareSheetAdapter extends BaseAdapter {
    private LayoutInflater inflater;

    public ShareSheetAdapter(Activity activity) {
        inflater = LayoutInflater.from(activity);
    }

    @Override
    public int getCount() {
        return ShareManager.SHARE_PLATFORMS.length;
    }

    @Override
    public Object getItem(int position) {
        return ShareManager.SHARE_PLATFORMS[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View item = convertView != null ? convertView : inflater.inflate(R.layout.share_sheet_item_layout, parent, false);
        ((ImageView) item.findViewById(R.id.share_sheet_item_image_id)).setImageResource(R.drawable.ic_menu_share);
        ((TextView) item.findViewById(R.id.share_sheet_item_title_id)).setText(ShareManager.SHARE_PLATFORMS[position]);
        return item;
    }

    public void release() {
        inflater = null;
    }
}
