package app.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.galrilor.airindex.R;
import com.galrilor.airindex.bean.NewsItem;

import app.util2.ViewUtils;

import java.util.ArrayList;

/**
 * The news pane's list: one row per item (title, source and time, its first image) and, while more
 * pages may come, a footer row (a NewsItem.create() item, displayType -10) that shows either the
 * spinner or "load more".
 */
public class NewsAdapter extends SimpleRecyclerAdapter<NewsItem, RecyclerView.ViewHolder> {
    private static final int TYPE_FOOTER = -10;

    private final NewsItem footer = NewsItem.create();
    private boolean hasMore;
    /** true: the footer offers "load more" (the last load failed); false: it shows the spinner. */
    private boolean loadingFooter;

    public NewsAdapter(ArrayList<NewsItem> items, Context context) {
        super(items, context);
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    public void setLoadingFooter(boolean loadingFooter) {
        this.loadingFooter = loadingFooter;
    }

    /** The item at position, the footer item just past the items, or null. */
    public NewsItem getNewsAt(int position) {
        if (hasMore && items != null && position == items.size()) return footer;
        return getItem(position);
    }

    @Override
    public int getItemCount() {
        int count = super.getItemCount();
        return count > 0 && hasMore ? count + 1 : count;
    }

    @Override
    public int getItemViewType(int position) {
        return getNewsAt(position).displayType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_FOOTER) {
            return new LoadingHolder(ViewUtils.inflate(context, parent, R.layout.news_footer_layout));
        }
        return new NewsHolder(ViewUtils.inflate(context, parent, R.layout.news_item_layout));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dispatchItemClick(v);
            }
        });
        if (holder instanceof LoadingHolder) {
            LoadingHolder footerHolder = (LoadingHolder) holder;
            footerHolder.loadingView().setVisibility(loadingFooter ? View.GONE : View.VISIBLE);
            footerHolder.loadMoreView().setVisibility(loadingFooter ? View.VISIBLE : View.GONE);
            return;
        }
        NewsItem news = getNewsAt(position);
        NewsHolder newsHolder = (NewsHolder) holder;
        newsHolder.titleView.setText(news.title);
        newsHolder.sourceView.setText(TextUtils.isEmpty(news.updateTime) ? news.source : news.source + "  " + news.updateTime);
        String image = news.getImage(0);
        newsHolder.imageView.setVisibility(TextUtils.isEmpty(image) ? View.GONE : View.VISIBLE);
        if (!TextUtils.isEmpty(image)) Glide.with(newsHolder.imageView).load(image).into(newsHolder.imageView);
    }

    static class NewsHolder extends RecyclerView.ViewHolder {
        final TextView titleView;
        final TextView sourceView;
        final ImageView imageView;

        NewsHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.news_item_title);
            sourceView = view.findViewById(R.id.news_item_source);
            imageView = view.findViewById(R.id.news_item_image);
        }
    }

    public static class LoadingHolder extends RecyclerView.ViewHolder {
        private final View loadingView;
        private final View loadMoreView;

        LoadingHolder(View view) {
            super(view);
            loadingView = view.findViewById(R.id.news_footer_loading);
            loadMoreView = view.findViewById(R.id.news_footer_load_more);
        }

        public View loadingView() {
            return loadingView;
        }

        public View loadMoreView() {
            return loadMoreView;
        }
    }
}
