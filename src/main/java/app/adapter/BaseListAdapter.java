/*
 * Base for ListView adapters over a replaceable list of T. Subclasses supply getView, while this
 * class answers count, item and id lookups from items and handles a null list.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.widget.BaseAdapter;

import app.util2.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseListAdapter<T> extends BaseAdapter {
    protected Context context;
    protected List<T> items;

    public BaseListAdapter(Context context, List<T> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so an item's id changes when the list is reordered or replaced.
        return position;
    }

    public void clear() {
        // After clear, getCount returns 0, so the adapter reports no rows.
        items = null;
        context = null;
    }

    public void setItems(ArrayList<T> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    protected void setVisibility(View view, int visibility) {
        if (view == null) return;

        if (view.getVisibility() != visibility) {
            view.setVisibility(visibility);
        }
    }

    @Override
    public int getCount() {
        if (items == null) return 0;
        else return items.size();
    }

    @Override
    public T getItem(int position) {
        if (ViewUtils.isOutOfBounds(items, position)) return null;
        else return items.get(position);
    }
}
