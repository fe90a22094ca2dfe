/*
 * Generic RecyclerView adapter base that holds a list of T, a context and an optional click
 * listener. Subclasses create and bind holders and call dispatchItemClick from their click
 * handlers to report the tapped row's adapter position.
 */
package app.adapter;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.util2.ViewUtils;

import java.util.ArrayList;

public abstract class SimpleRecyclerAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    protected Context context;
    protected ArrayList<T> items;
    protected OnItemClickListener listener;

    public SimpleRecyclerAdapter(ArrayList<T> items, Context context) {
        this.items = items;
        this.context = context;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void setItems(ArrayList<T> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public T getItem(int position) {
        if (ViewUtils.isOutOfBounds(items, position)) return null;
        else return items.get(position);
    }

    protected void dispatchItemClick(View view) {
        if (listener != null) {
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
            // The position comes from the view's RecyclerView layout params, so view must be an
            // item root view attached to the RecyclerView.
            listener.onItemClick(view, params.getViewAdapterPosition());
        }
    }

    @Override
    public int getItemCount() {
        // A null context also yields zero rows, so after clear the list shows empty.
        return (context == null || items == null) ? 0 : items.size();
    }

    public void clear() {
        if (items != null) items.clear();
        items = null;
        context = null;
        listener = null;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }
}
