/*
 * Binds a list of ZMTItemProBean entries to a RecyclerView, giving each entry one of several row
 * layouts chosen from its type string ("news", "video", "image", "ad") and, for news and ads, from
 * the image count or the reported ad width. getItemViewType turns an entry into an int code,
 * onCreateViewHolder inflates the matching layout and wraps it in ViewHolder, which builds just
 * the one sub-holder for that code, and onBindViewHolder repeats the same decision to fill that
 * sub-holder. Each bound row takes its colors from the ThemUtil theme, loads pictures through
 * Glide with one shared RequestOptions, and sends taps to the registered onClickItem with the row
 * position. The type rules in getItemViewType and onBindViewHolder must stay identical, because
 * binding reads the sub-holder field that creation filled and any other field of that ViewHolder
 * is null.
 */
package com.obmevia.zmtfeeds.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Priority;
import com.bumptech.glide.request.RequestOptions;
import com.obmevia.zmtfeeds.R;
import com.obmevia.zmtfeeds.model.ZMTItemBean;
import com.obmevia.zmtfeeds.model.ZMTItemProBean;
import com.obmevia.zmtfeeds.model.ZMTUserDAO;
import com.obmevia.zmtfeeds.model.request.ZMTImageItemBean;
import com.obmevia.zmtfeeds.model.request.ZMTVideoItemBean;
import com.obmevia.zmtfeeds.util.CodeUtil;
import com.obmevia.zmtfeeds.util.NoDoubleClickListener;
import com.obmevia.zmtfeeds.util.StringUtils;
import com.obmevia.zmtfeeds.util.ThemUtil;
import com.obmevia.zmtfeeds.util.Utility;
import com.obmevia.zmtfeeds.util.ZMTTagDrawable;

import java.util.ArrayList;

import target.BaseMapView;

import listener.ResourceListener;

/**
 * 信息流列表基本类型 适配器
 */
public class ZMTItemAdapter extends RecyclerView.Adapter {
    /**
     * Context used for inflating layouts, dp-to-pixel conversion, screen width and ZMTUserDAO
     * lookups; it is kept for the whole life of the adapter.
     */
    private Context mContext;
    /**
     * View type codes. getItemViewType returns them, onCreateViewHolder and ViewHolder switch on
     * them, and RecyclerView only needs them to be distinct ints, so the negative values are as
     * valid as the positive ones.
     */
    private static final int TYPE_NEWS = 0;                         // 文章
    private static final int TYPE_AD = 1;                           // 广告
    private static final int TYPE_AD_BIG = 2;                       // 大图广告
    private static final int TYPE_VIDEO = 3;                        // 视频
    private static final int TYPE_IMAGE = 4;                        // 图集
    /**
     * Chosen for a news entry whose image list holds more than two entries, so three or more
     * images give the three-thumbnail layout.
     */
    private static final int TYPE_NEWS_MORE = -1;                   // 三张小图文章
    private static final int TYPE_NEWS_BIG = -2;                   // 一张大图文章
    /**
     * One request configuration shared by every Glide load in this adapter; it is built once in
     * the constructor, so a change here affects all row types at once.
     */
    private RequestOptions options;
    /**
     * Two dp in pixels, computed once in the constructor and reused by addTextTag as the
     * horizontal padding of each tag and as the gap to its right.
     */
    private int dip2;
    /**
     * The constructor replaces this empty initial list with the caller's list, so the adapter
     * reads the caller's list directly; after changing it the caller has to send the usual
     * RecyclerView notify calls for rows to update.
     */
    private ArrayList<ZMTItemProBean> list = new ArrayList<>();
    /**
     * Tap callback set through setOnClickItem; it can be null, and every row click handler checks
     * it at click time before calling it.
     */
    private onClickItem onClickItem;
    /**
     * Settings source read for the big-ad width threshold, for whether ad height comes from the
     * loaded picture, and indirectly for URL prefixes.
     */
    private ZMTUserDAO zmtUserDAO;

    /**
     * Takes the context and the shared entry list; the list is not copied, and both fields plus
     * the DAO, dip2 and options must be ready before the first bind.
     */
    public ZMTItemAdapter(Context context, ArrayList<ZMTItemProBean> list) {
        this.mContext = context;
        this.zmtUserDAO = ZMTUserDAO.getInstance(context);
        this.list = list;
        dip2 = CodeUtil.dip2px(mContext, 2);
        // All the odd-named calls on RequestOptions are used as they stand; two of them receive
        // the same default picture resource, and the request priority is set to HIGH so these feed
        // pictures are favored by Glide's loader.
        options = new RequestOptions()
                .d()
                .j()
                .Z(R.mipmap.zmt_default_picture)
                .l(R.mipmap.zmt_default_picture)
                .priority(Priority.HIGH); // 优先级
    }

    /**
     * The count is exactly the number of entries; there are no extra header or footer rows, so
     * adapter positions and list indexes are the same.
     */
    @Override
    public int getItemCount() {
        // Reads the size on every call, so the count follows whatever the shared list holds at
        // that moment.
        return list.size();
    }

    /**
     * Maps the entry at a position to a layout code from its type string. For "news" with images
     * [a, b] it returns TYPE_NEWS, with [a, b, c] TYPE_NEWS_MORE; "video" and "image" map
     * directly; "ad" depends on its reported width. onBindViewHolder repeats these rules, so both
     * must be changed together.
     */
    @Override
    public int getItemViewType(int position) {
        //根据itemType来加载不同xml
        switch (list.get(position).getType()) {
            case "news":
                // A null or empty image list skips the count test and falls to TYPE_NEWS below,
                // which the single-image layout handles by loading an empty address.
                if (!Utility.isNullOrEmpty(list.get(position).getZmtItemBean().getImages())) {
                    // Strictly more than two: exactly two images still give the single-image
                    // layout, which shows only the first one.
                    if (list.get(position).getZmtItemBean().getImages().size() > 2) {
                        return TYPE_NEWS_MORE;
                    } else {
                        return TYPE_NEWS;
                    }
                }
                // Reached when the news entry has no images at all.
                return TYPE_NEWS;
            case "video":
                return TYPE_VIDEO;
            case "image":
                return TYPE_IMAGE;
            case "ad":
                // An ad counts as big when its width is missing, as judged by
                // Utility.isNullOrEmpty, or is at least the DAO minimum. With a minimum of 600, a
                // width of 720 or no width gives TYPE_AD_BIG, while 300 gives TYPE_AD.
                if (Utility.isNullOrEmpty(list.get(position).getZmtItemBean().getSize().getWidth())
                        || list.get(position).getZmtItemBean().getSize().getWidth() >= zmtUserDAO.getAdBigImageWidthMin()) {
                    return TYPE_AD_BIG;
                } else {
                    return TYPE_AD;
                }
            // Any other type string yields 0, the same code as TYPE_NEWS, so such an entry gets
            // the news layout; onBindViewHolder has no case for that string, so its views are left
            // as they were.
            default:
                return 0;
        }
    }

    /**
     * Inflates the layout for the code from getItemViewType and wraps it in ViewHolder, which
     * picks the matching sub-holder from the same code.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //该方法负责加载item的xml,返回一个具体的ViewHolder
        RecyclerView.ViewHolder holder = null;
        switch (viewType) {
            case TYPE_AD:
                // Inflated without a parent, so the layout root's own layout_ attributes are not
                // resolved against the RecyclerView; the big-ad, video and atlas layouts below
                // pass the parent with attachToRoot false instead.
                View view1 = LayoutInflater.from(mContext)
                        .inflate(R.layout.adapter_zmt_item_advertising, null);
                // The same code is passed on so ViewHolder builds the AdvertisingViewHolder that
                // the small-ad branch of onBindViewHolder reads.
                holder = new ViewHolder(view1, TYPE_AD);
                break;
            case TYPE_NEWS:
                View view2 = LayoutInflater.from(mContext)
                        .inflate(R.layout.adapter_zmt_item_news, null);
                holder = new ViewHolder(view2, TYPE_NEWS);
                break;
            case TYPE_NEWS_MORE:
                View view3 = LayoutInflater.from(mContext)
                        .inflate(R.layout.adapter_zmt_item_more, null);
                holder = new ViewHolder(view3, TYPE_NEWS_MORE);
                break;
            case TYPE_AD_BIG:
                View view4 = LayoutInflater.from(mContext)
                        .inflate(R.layout.adapter_zmt_item_ad_big, parent, false);
                holder = new ViewHolder(view4, TYPE_AD_BIG);
                break;
            case TYPE_VIDEO:
                View view5 = LayoutInflater.from(mContext)
                        .inflate(R.layout.adapter_zmt_item_video, parent, false);
                holder = new ViewHolder(view5, TYPE_VIDEO);
                break;
            // Has its own layout and sub-holder even though getItemViewType, as written, never
            // returns this code.
            case TYPE_NEWS_BIG:
                View view6 = LayoutInflater.from(mContext)
                        .inflate(R.layout.adapter_zmt_item_big, null);
                holder = new ViewHolder(view6, TYPE_NEWS_BIG);
                break;
            case TYPE_IMAGE:
                View view7 = LayoutInflater.from(mContext)
                        .inflate(R.layout.adapter_zmt_item_atlas, parent, false);
                holder = new ViewHolder(view7, TYPE_IMAGE);
                break;
            // Any other code leaves holder null, and that null is what gets returned.
            default:

                break;
        }
        return holder;
    }

    /**
     * Fills the sub-holder for one entry. Each branch sets theme colors, then title, tags, source,
     * view and comment counts and relative time, then starts Glide loads, then installs the click
     * handler; every text view is set visible or gone on each bind because holders are reused
     * between entries.
     */
    @SuppressLint({"RecyclerView", "SetTextI18n"})
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder_, final int position) {
        // Every holder this adapter creates is a ViewHolder, so the downcast matches what
        // onCreateViewHolder returned.
        ViewHolder holder = (ViewHolder) holder_;
        final ZMTItemProBean zmtItemProBean = list.get(position);
        ZMTItemBean zmtItemBean = zmtItemProBean.getZmtItemBean();
        // Fetched for every entry but read only in the "video" branch; other branches use their
        // own beans.
        ZMTVideoItemBean zmtVideoItemBean = zmtItemProBean.getZmtVideoItemBean();
        ImageViewHolder imageViewHolder;
        NewsViewHolder newsViewHolder;
        VideoViewHolder videoViewHolder;
        //根据位置得到对应的数据
        switch (zmtItemProBean.getType()) {
            case "news":
                // Same test as getItemViewType for TYPE_NEWS_MORE, so holder.newsMoreViewHolder
                // was filled when this holder was created.
                if (!Utility.isNullOrEmpty(list.get(position).getZmtItemBean().getImages()) && list.get(position).getZmtItemBean().getImages().size() > 2) {
                    NewsMoreViewHolder newsMoreViewHolder = holder.newsMoreViewHolder;
                    // Theme colors are stored as hex without '#', so it is prefixed before
                    // Color.parseColor; a value that does not parse makes parseColor throw
                    // IllegalArgumentException during binding.
                    newsMoreViewHolder.zmt_item_news_RelativeLayout.setBackgroundColor(Color.parseColor("#" + ThemUtil.getInstance().getThemBean().getRowBGColor()));
                    newsMoreViewHolder.zmt_item_news_textView.setTextColor(Color.parseColor("#" + ThemUtil.getInstance().getThemBean().getRowTitleColor()));
                    newsMoreViewHolder.zmt_item_come_textView.setTextColor(Color.parseColor("#" + ThemUtil.getInstance().getThemBean().getRowAddtionalInfoColor()));
                    newsMoreViewHolder.zmt_item_read_textView.setTextColor(Color.parseColor("#" + ThemUtil.getInstance().getThemBean().getRowAddtionalInfoColor()));
                    newsMoreViewHolder.zmt_item_commentaries_textView.setTextColor(Color.parseColor("#" + ThemUtil.getInstance().getThemBean().getRowAddtionalInfoColor()));
                    newsMoreViewHolder.zmt_item_time_textView.setTextColor(Color.parseColor("#" + ThemUtil.getInstance().getThemBean().getRowAddtionalInfoColor()));

                    //标题
                    if (!CodeUtil.isEmpty(zmtItemBean.getTitle())) {
                        newsMoreViewHolder.zmt_item_news_textView.setText(zmtItemBean.getTitle());
                        newsMoreViewHolder.zmt_item_news_textView.setVisibility(View.VISIBLE);
                    } else {
                        newsMoreViewHolder.zmt_item_news_textView.setVisibility(View.GONE);
                    }

                    //标签
                    newsMoreViewHolder.zmt_item_tag_layout.removeAllViews();
                    if (zmtItemProBean.getTags() != null) {
                        for (int j = 0; j < zmtItemProBean.getTags().size(); j++) {
                            // Adds one label per tag with its own color; addTextTag itself may
                            // skip a "置顶" tag when the position is past 10.
                            addTextTag(newsMoreViewHolder.zmt_item_tag_layout, zmtItemProBean.getTags().get(j).getLabel(),
                                    zmtItemProBean.getTags().get(j).getColor(), position);
                        }
                    }

                    //来源
                    if (CodeUtil.isEmpty(zmtItemBean.getSource())) {
                        newsMoreViewHolder.zmt_item_come_textView.setVisibility(View.GONE);
                    } else {
                        newsMoreViewHolder.zmt_item_come_textView.setVisibility(View.VISIBLE);
                        newsMoreViewHolder.zmt_item_come_textView.setText(zmtItemBean.getSource());
                    }

                    //阅读
                    if (zmtItemProBean.getViewCounts() > 0) {
                        newsMoreViewHolder.zmt_item_read_textView.setVisibility(View.VISIBLE);
                        newsMoreViewHolder.zmt_item_read_textView.setText((zmtItemProBean.getViewCounts() > 10000 ? (zmtItemProBean.getViewCounts() / 10000 + "万") : (zmtItemProBean.getViewCounts())) + "阅读");
                    } else {
                        newsMoreViewHolder.zmt_item_read_textView.setVisibility(View.GONE);
                    }

                    //评论
                    if (zmtItemProBean.getCommentCounts() > 0) {
                        newsMoreViewHolder.zmt_item_commentaries_textView.setVisibility(View.VISIBLE);
                        newsMoreViewHolder.zmt_item_commentaries_textView.setText((zmtItemProBean.getCommentCounts() > 10000 ? (zmtItemProBean.getCommentCounts() / 10000 + "万") : (zmtItemProBean.getCommentCounts())) + "评论");
                    } else {
                        newsMoreViewHolder.zmt_item_commentaries_textView.setVisibility(View.GONE);
                    }

                    //时间
                    String text = StringUtils.showTime(System.currentTimeMillis(), zmtItemBean.getUpdateTime());
                    if (CodeUtil.isEmpty(text)) {
                        newsMoreViewHolder.zmt_item_time_textView.setVisibility(View.GONE);
                    } else {
                        newsMoreViewHolder.zmt_item_time_textView.setText(text);
                        newsMoreViewHolder.zmt_item_time_textView.setVisibility(View.VISIBLE);
                    }
                    // Each thumbnail takes one third of the screen width after subtracting 36dp.
                    // If the screen is 1080px and 36dp converts to 108px, width is (1080 - 108) /
                    // 3 = 324 and height 324 * 2 / 3 = 216, a 3:2 box.
                    int width = (CodeUtil.getScreenWidth(mContext) - CodeUtil.dip2px(mContext, 36)) / 3;
                    int height = width * 2 / 3;

                    //图片
                    LayoutParams lp_imageView1 = newsMoreViewHolder.zmt_item_news_imageView1.getLayoutParams();
                    lp_imageView1.width = width;
                    lp_imageView1.height = height;
                    newsMoreViewHolder.zmt_item_news_imageView1.setLayoutParams(lp_imageView1);

                    // The size guards fall back to an empty address, but this branch is entered
                    // only with three or more images, so all three indexes exist here.
                    com.bumptech.glide.Glide.with(newsMoreViewHolder.zmt_item_news_imageView1)
                            .load(zmtItemBean.getImages().size() > 0 ? zmtItemBean.getImages().get(0) : "")
                            .apply(options)
                            .into(newsMoreViewHolder.zmt_item_news_imageView1);

                    LayoutParams lp_imageView2 = newsMoreViewHolder.zmt_item_news_imageView2.getLayoutParams();
                    lp_imageView2.width = width;
                    lp_imageView2.height = height;
                    newsMoreViewHolder.zmt_item_news_imageView2.setLayoutParams(lp_imageView2);
                    com.bumptech.glide.Glide.with(newsMoreViewHolder.zmt_item_news_imageView2)
                            .load(zmtItemBean.getImages().size() > 1 ? zmtItemBean.getImages().get(1) : "")
                            .apply(options).into(newsMoreViewHolder.zmt_item_news_imageView2);

                    LayoutParams lp_imageView3 = newsMoreViewHolder.zmt_item_news_imageView3.getLayoutParams();
                    lp_imageView3.width = width;
                    lp_imageView3.height = height;
                    newsMoreViewHolder.zmt_item_news_imageView3.setLayoutParams(lp_imageView3);
                    com.bumptech.glide.Glide.with(newsMoreViewHolder.zmt_item_news_imageView3)
                            .load(zmtItemBean.getImages().size() > 2 ? zmtItemBean.getImages().get(2) : "")
                            .apply(options).into(newsMoreViewHolder.zmt_item_news_imageView3);

                    // 条目点击事件
                    newsMoreViewHolder.zmt_item_news_RelativeLayout.setOnClickListener(new NoDoubleClickListener() {

                        @Override
                        protected void onNoDoubleClick(View v) {
                            if (getOnClickItem() != null) {
                                getOnClickItem().onClick(position);
                            }
                        }
                    });
                    // Returns so the single-image news code below does not run for this entry.
                    return;
                }
                // Single-image news path: reached for news entries with zero, one or two images.
                newsViewHolder = holder.newsViewHolder;
                newsViewHolder.zmt_item_news_RelativeLayout.setBackgroundColor(Color.parseColor("#" + ThemUtil.getInstance().getThemBean().getRowBGColor()));
                newsViewHolder.zmt_item_news_textView.setTextColor(Color.parseColor("#" + ThemUtil.getInstance().getThemBean().getRowTitleColor()));
                newsViewHolder.zmt_item_come_textView.setTextColor(Color.parseColor("#" + ThemUtil.getInstance().getThemBean().getRowAddtionalInfoColor()));
                newsViewHolder.zmt_item_read_textView.setTextColor(Color.parseColor("#" + ThemUtil.getInstance().getThemBean().getRowAddtionalInfoColor()));
                newsViewHolder.zmt_item_commentaries_textView.setTextColor(Color.parseColor("#" + ThemUtil.getInstance().getThemBean().getRowAddtionalInfoColor()));
                newsViewHolder.zmt_item_time_textView.setTextColor(Color.parseColor("#" + ThemUtil.getInstance().getThemBean().getRowAddtionalInfoColor()));

                //标题
                if (!CodeUtil.isEmpty(zmtItemBean.getTitle())) {
                    newsViewHolder.zmt_item_news_textView.setText(zmtItemBean.getTitle());
                    newsViewHolder.zmt_item_news_textView.setVisibility(View.VISIBLE);
                } else {
                    newsViewHolder.zmt_item_news_textView.setVisibility(View.GONE);
                }

                //标签
                newsViewHolder.zmt_item_tag_layout.removeAllViews();
                if (zmtItemProBean.getTags() != null) {
                    for (int j = 0; j < zmtItemProBean.getTags().size(); j++) {
                        addTextTag(newsViewHolder.zmt_item_tag_layout, zmtItemProBean.getTags().get(j).getLabel(),
                                zmtItemProBean.getTags().get(j).getColor(), position);
                    }
                }

                //来源
                if (CodeUtil.isEmpty(zmtItemBean.getSource())) {
                    newsViewHolder.zmt_item_come_textView.setVisibility(View.GONE);
                } else {
                    newsViewHolder.zmt_item_come_textView.setText(zmtItemBean.getSource());
                    newsViewHolder.zmt_item_come_textView.setVisibility(View.VISIBLE);
                }

                //阅读
                if (zmtItemProBean.getViewCounts() > 0) {
                    newsViewHolder.zmt_item_read_textView.setText((zmtItemProBean.getViewCounts() > 10000 ? (zmtItemProBean.getViewCounts() / 10000 + "万") : (zmtItemProBean.getViewCounts())) + "阅读");
                    newsViewHolder.zmt_item_read_textView.setVisibility(View.VISIBLE);
                } else {
                    newsViewHolder.zmt_item_read_textView.setVisibility(View.GONE);
                }

                //评论
                if (zmtItemProBean.getCommentCounts() > 0) {
                    newsViewHolder.zmt_item_commentaries_textView.setText((zmtItemProBean.getCommentCounts() > 10000 ? (zmtItemProBean.getCommentCounts() / 10000 + "万") : (zmtItemProBean.getCommentCounts())) + "评论");
                    newsViewHolder.zmt_item_commentaries_textView.setVisibility(View.VISIBLE);
                } else {
                    newsViewHolder.zmt_item_commentaries_textView.setVisibility(View.GONE);
                }

                //时间
                String postTime = StringUtils.showTime(System.currentTimeMillis(), zmtItemBean.getUpdateTime());
                if (CodeUtil.isEmpty(postTime)) {
                    newsViewHolder.zmt_item_time_textView.setVisibility(View.GONE);
                } else {
                    newsViewHolder.zmt_item_time_textView.setText(postTime);
                    newsViewHolder.zmt_item_time_textView.setVisibility(View.VISIBLE);
                }

                //图片
                int width = (CodeUtil.getScreenWidth(mContext) - CodeUtil.dip2px(mContext, 36)) / 3;
                int height = width * 2 / 3;
                // The single picture uses the same one-third-width, 3:2 box as each thumbnail of
                // the three-image layout.
                LayoutParams lp = newsViewHolder.zmt_item_news_imageView.getLayoutParams();
                lp.width = width;
                lp.height = height;
                newsViewHolder.zmt_item_news_imageView.setLayoutParams(lp);
                // Loads the first image, or an empty address when the list is null or empty.
                com.bumptech.glide.Glide.with(newsViewHolder.zmt_item_news_imageView)
                        .load(!Utility.isNullOrEmpty(zmtItemBean.getImages()) ? zmtItemBean.getImages().get(0) : "")
                        .apply(options)
                        .into(newsViewHolder.zmt_item_news_imageView);
                // 条目点击事件
                newsViewHolder.zmt_item_news_RelativeLayout.setOnClickListener(new NoDoubleClickListener() {

                    @Override
                    protected void onNoDoubleClick(View v) {
                        if (getOnClickItem() != null) {
                            getOnClickItem().onClick(position);
                        }
                    }
                });
                // Leaves the switch once the news row is filled.
                return;
            case "video":
                videoViewHolder = holder.videoViewHolder;
                // A video entry without a video bean leaves the row unbound and returns.
                if (zmtVideoItemBean == null) {
                    return;
                }
                // Same theme coloring as the news rows, applied to the video layout's views.
                videoViewHolder.zmt_item_video_RelativeLayout.setBackgroundColor(Color.parseColor("#" + ThemUtil.getInstance().getThemBean().getRowBGColor()));
                videoViewHolder.zmt_item_video_textView.setTextColor(Color.parseColor("#" + ThemUtil.getInstance().getThemBean().getRowTitleColor()));
                videoViewHolder.zmt_item_come_textView.setTextColor(Color.parseColor("#" + ThemUtil.getInstance().getThemBean().getRowAddtionalInfoColor()));
                videoViewHolder.zmt_item_read_textView.setTextColor(Color.parseColor("#" + ThemUtil.getInstance().getThemBean().getRowAddtionalInfoColor()));
                videoViewHolder.zmt_item_commentaries_textView.setTextColor(Color.parseColor("#" + ThemUtil.getInstance().getThemBean().getRowAddtionalInfoColor()));
                videoViewHolder.zmt_item_time_textView.setTextColor(Color.parseColor("#" + ThemUtil.getInstance().getThemBean().getRowAddtionalInfoColor()));
                //标题
                if (!CodeUtil.isEmpty(zmtVideoItemBean.getTitle())) {
                    videoViewHolder.zmt_item_video_textView.setText(zmtVideoItemBean.getTitle());
                    videoViewHolder.zmt_item_video_textView.setVisibility(View.VISIBLE);
                } else {
                    videoViewHolder.zmt_item_video_textView.setVisibility(View.GONE);
                }

                //标签
                videoViewHolder.zmt_item_tag_layout.removeAllViews();
                if (zmtItemProBean.getTags() != null) {
                    for (int j = 0; j < zmtItemProBean.getTags().size(); j++) {
                        addTextTag(videoViewHolder.zmt_item_tag_layout, zmtItemProBean.getTags().get(j).getLabel(),
                                zmtItemProBean.getTags().get(j).getColor(), position);
                    }
                }

                //来源
                if (CodeUtil.isEmpty(zmtVideoItemBean.getSource().getName())) {
                    videoViewHolder.zmt_item_come_textView.setVisibility(View.GONE);
                } else {
                    videoViewHolder.zmt_item_come_textView.setText(zmtVideoItemBean.getSource().getName());
                    videoViewHolder.zmt_item_come_textView.setVisibility(View.VISIBLE);
                }

                //阅读
                if (zmtItemProBean.getViewCounts() > 0) {
                    videoViewHolder.zmt_item_read_textView.setVisibility(View.VISIBLE);
                    videoViewHolder.zmt_item_read_textView.setText((zmtItemProBean.getViewCounts() > 10000 ? (zmtItemProBean.getViewCounts() / 10000 + "万") : (zmtItemProBean.getViewCounts())) + "阅读");
                } else {
                    videoViewHolder.zmt_item_read_textView.setVisibility(View.GONE);
                }

                //评论
                if (zmtItemProBean.getCommentCounts() > 0) {
                    videoViewHolder.zmt_item_commentaries_textView.setVisibility(View.VISIBLE);
                    videoViewHolder.zmt_item_commentaries_textView.setText((zmtItemProBean.getCommentCounts() > 10000 ? (zmtItemProBean.getCommentCounts() / 10000 + "万") : (zmtItemProBean.getCommentCounts())) + "评论");
                } else {
                    videoViewHolder.zmt_item_commentaries_textView.setVisibility(View.GONE);
                }

                //时间
                String time = StringUtils.showTime(System.currentTimeMillis(), zmtVideoItemBean.getUpdateTime());
                if (CodeUtil.isEmpty(time)) {
                    videoViewHolder.zmt_item_time_textView.setVisibility(View.GONE);
                } else {
                    videoViewHolder.zmt_item_time_textView.setText(time);
                    videoViewHolder.zmt_item_time_textView.setVisibility(View.VISIBLE);
                }
                // Shows the default picture first so a reused row does not keep the previous
                // entry's thumbnail while the new one loads.
                videoViewHolder.zmt_item_video_imageView.setImageResource(R.mipmap.zmt_default_picture);
                // Stores the thumbnail URL and the detail URL under two view ids as tag keys; the
                // load callback compares both to decide whether this row still shows the same
                // video.
                videoViewHolder.zmt_item_video_imageView.setTag(R.id.zmt_item_video_imageView, zmtVideoItemBean.thumbUrl);
                videoViewHolder.zmt_item_video_imageView.setTag(R.id.zmt_item_video_textView, zmtVideoItemBean.getDetailUrl());
                // A thumbnail address not starting with "http" (which also covers "https") gets
                // the video image prefix from ZMTUserDAO prepended; for example "v/1.jpg" becomes
                // that prefix followed by "v/1.jpg".
                String image = zmtVideoItemBean.thumbUrl.trim();
                if (!image.startsWith("http")) {
                    image = (ZMTUserDAO.getInstance(mContext).getImageURLPrefixOfVideo() + image).trim();
                }
                // Final copies so the anonymous load callback below can read the bean and holder.
                final ZMTVideoItemBean finalZmtVideoItemBean = zmtVideoItemBean;
                final VideoViewHolder finalVideoViewHolder = videoViewHolder;
                // Loads into a BaseMapView instead of straight into the ImageView, so the row
                // height can be set from the picture's shape before the picture is shown.
                com.bumptech.glide.Glide.with(videoViewHolder.zmt_item_video_imageView)
                        .load(image)
                        .apply(options)
                        .into(new BaseMapView<Drawable>() {
                            @Override
                            public void onResourceReady(Drawable resource, ResourceListener<? super Drawable> transition) {
                                // 复用的条目已绑定其他数据时不处理
                                if (!(finalVideoViewHolder.zmt_item_video_imageView.getTag(R.id.zmt_item_video_imageView).equals(finalZmtVideoItemBean.thumbUrl)
                                        && finalVideoViewHolder.zmt_item_video_imageView.getTag(R.id.zmt_item_video_textView).equals(finalZmtVideoItemBean.getDetailUrl()))) {
                                    return;
                                }
                                LayoutParams lp = finalVideoViewHolder.zmt_item_video_imageView.getLayoutParams();
                                RelativeLayout.LayoutParams lp_text = (RelativeLayout.LayoutParams) finalVideoViewHolder.zmt_item_video.getLayoutParams();
                                int imgW = resource.getIntrinsicWidth();
                                int imgH = resource.getIntrinsicHeight();
                                // A picture with no intrinsic width or height falls back to a
                                // height equal to the full width (screen minus 30dp, times 128 /
                                // 128) and the default picture.
                                if (imgW == 0 || imgH == 0) {
                                    lp.height = (CodeUtil.getScreenWidth(mContext) - CodeUtil.dip2px(mContext, 30)) * 128 / 128;
                                    finalVideoViewHolder.zmt_item_video_imageView.setLayoutParams(lp);
                                    finalVideoViewHolder.zmt_item_video_imageView.setImageResource(R.mipmap.zmt_default_picture);
                                } else {
                                    // Height keeps the picture's aspect ratio across the screen
                                    // width minus 30dp. With 1080px and 30dp as 90px, a 640 x 360
                                    // picture gives 990 * 360 / 640 = 556px after integer
                                    // division.
                                    lp.height = (CodeUtil.getScreenWidth(mContext) - CodeUtil.dip2px(mContext, 30)) * imgH / imgW;
                                    finalVideoViewHolder.zmt_item_video_imageView.setLayoutParams(lp);
                                    finalVideoViewHolder.zmt_item_video_imageView.setImageDrawable(resource);
                                }
                                // Centers the zmt_item_video overlay over the resized picture; the
                                // rule is added each time the load finishes.
                                lp_text.addRule(RelativeLayout.CENTER_IN_PARENT);
                                finalVideoViewHolder.zmt_item_video.setLayoutParams(lp_text);
                            }
                        });
                // 条目点击事件
                videoViewHolder.zmt_item_video_RelativeLayout.setOnClickListener(new NoDoubleClickListener() {

                    @Override
                    protected void onNoDoubleClick(View v) {
                        if (getOnClickItem() != null) {
                            getOnClickItem().onClick(position);
                        }
                    }
                });
                break;
            case "ad":
                // Same test as getItemViewType for TYPE_AD_BIG, so holder.advertisingBigViewHolder
                // was filled when this holder was created.
                if (Utility.isNullOrEmpty(list.get(position).getZmtItemBean().getSize().getWidth())
                        || list.get(position).getZmtItemBean().getSize().getWidth() >= zmtUserDAO.getAdBigImageWidthMin()) {
                    final AdvertisingBigViewHolder advertisingViewHolder = holder.advertisingBigViewHolder;
                    advertisingViewHolder.zmt_item_news_RelativeLayout.setBackgroundColor(Color.parseColor("#" + ThemUtil.getInstance().getThemBean().getRowBGColor()));
                    advertisingViewHolder.zmt_item_news_textView.setTextColor(Color.parseColor("#" + ThemUtil.getInstance().getThemBean().getRowTitleColor()));
                    advertisingViewHolder.zmt_item_advertising_textView.setTextColor(Color.parseColor("#" + ThemUtil.getInstance().getThemBean().getRowAddtionalInfoColor()));
                    // The "广告" label gets a ZMTTagDrawable in the secondary text color as its
                    // background.
                    ZMTTagDrawable zmtTagDrawable2 = new ZMTTagDrawable(Color.parseColor("#" + ThemUtil.getInstance().getThemBean().getRowAddtionalInfoColor()));
                    // setBackground exists from API 16; older versions use the older
                    // setBackgroundDrawable for the same effect.
                    if (Build.VERSION.SDK_INT >= 16) {
                        advertisingViewHolder.zmt_item_advertising_textView.setBackground(zmtTagDrawable2);
                    } else {
                        advertisingViewHolder.zmt_item_advertising_textView.setBackgroundDrawable(zmtTagDrawable2);
                    }
                    // Falls back to the description when there is no title, and hides the text
                    // only when both are empty.
                    if (!CodeUtil.isEmpty(zmtItemBean.getTitle())) {
                        advertisingViewHolder.zmt_item_news_textView.setText(zmtItemBean.getTitle());
                        advertisingViewHolder.zmt_item_news_textView.setVisibility(View.VISIBLE);
                    } else if (!CodeUtil.isEmpty(zmtItemBean.getDescription())) {
                        advertisingViewHolder.zmt_item_news_textView.setText(zmtItemBean.getDescription());
                        advertisingViewHolder.zmt_item_news_textView.setVisibility(View.VISIBLE);
                    } else {
                        advertisingViewHolder.zmt_item_news_textView.setVisibility(View.GONE);
                    }
                    advertisingViewHolder.zmt_item_advertising_textView.setText("广告");
                    // Resets to the default picture and tags the view with this entry's bean
                    // before loading, so the callback can tell whether the row still shows this
                    // ad.
                    advertisingViewHolder.zmt_item_news_imageView.setImageResource(R.mipmap.zmt_default_picture);
                    advertisingViewHolder.zmt_item_news_imageView.setTag(R.id.zmt_item_news_imageView, zmtItemBean);
                    com.bumptech.glide.Glide.with(advertisingViewHolder.zmt_item_news_imageView)
                            .load(zmtItemBean.getImageSrc())
                            .apply(options)
                            .into(new BaseMapView<Drawable>() {
                                @Override
                                public void onResourceReady(Drawable resource, ResourceListener<? super Drawable> transition) {
                                    // 复用的条目已绑定其他数据时不处理
                                    if (advertisingViewHolder.zmt_item_news_imageView.getTag(R.id.zmt_item_news_imageView) != zmtItemBean) {
                                        return;
                                    }
                                    // Logs the ad picture address at error level each time a
                                    // big-ad picture arrives.
                                    Log.e("广告url", zmtItemBean.getImageSrc());
                                    LayoutParams lp = advertisingViewHolder.zmt_item_news_imageView.getLayoutParams();
                                    int imgW;
                                    int imgH;
                                    // 按实际图片尺寸或接口返回的尺寸计算高度
                                    if (zmtUserDAO.getCalcAdSizeByRealImage()) {
                                        imgW = resource.getIntrinsicWidth();
                                        imgH = resource.getIntrinsicHeight();
                                    } else {
                                        // A missing reported width becomes 0, which sends the code
                                        // to the square fallback below.
                                        imgW = Utility.isNullOrEmpty(zmtItemBean.getSize().getWidth()) ? 0 : zmtItemBean.getSize().getWidth();
                                        imgH = zmtItemBean.getSize().getHeight();
                                    }
                                    // Zero width or height gives a square box with the default
                                    // picture; otherwise height = (screen - 30dp) * imgH / imgW,
                                    // so a 600 x 300 ad across 990px gets 495px.
                                    if (imgW == 0 || imgH == 0) {
                                        lp.height = (CodeUtil.getScreenWidth(mContext) - CodeUtil.dip2px(mContext, 30)) * 128 / 128;
                                        advertisingViewHolder.zmt_item_news_imageView.setLayoutParams(lp);
                                        advertisingViewHolder.zmt_item_news_imageView.setImageResource(R.mipmap.zmt_default_picture);
                                    } else {
                                        lp.height = (CodeUtil.getScreenWidth(mContext) - CodeUtil.dip2px(mContext, 30)) * imgH / imgW;
                                        advertisingViewHolder.zmt_item_news_imageView.setLayoutParams(lp);
                                        advertisingViewHolder.zmt_item_news_imageView.setImageDrawable(resource);
                                    }
                                }
                            });
                    // Taps on the big-ad row report the bound position.
                    advertisingViewHolder.zmt_item_news_RelativeLayout.setOnClickListener(new NoDoubleClickListener() {
                        @Override
                        protected void onNoDoubleClick(View v) {
                            if (getOnClickItem() != null) {
                                getOnClickItem().onClick(position);
                            }
                        }
                    });
                    // Returns so the small-ad code below does not run for this entry.
                    return;
                }
                // Small-ad path: same coloring and text rules as the big ad, but the picture goes
                // straight into the ImageView at its layout size.
                AdvertisingViewHolder advertisingViewHolder = holder.advertisingViewHolder;
                advertisingViewHolder.zmt_item_news_RelativeLayout.setBackgroundColor(Color.parseColor("#" + ThemUtil.getInstance().getThemBean().getRowBGColor()));
                advertisingViewHolder.zmt_item_news_textView.setTextColor(Color.parseColor("#" + ThemUtil.getInstance().getThemBean().getRowTitleColor()));
                advertisingViewHolder.zmt_item_advertising_textView.setTextColor(Color.parseColor("#" + ThemUtil.getInstance().getThemBean().getRowAddtionalInfoColor()));
                ZMTTagDrawable zmtTagDrawable2 = new ZMTTagDrawable(Color.parseColor("#" + ThemUtil.getInstance().getThemBean().getRowAddtionalInfoColor()));
                if (Build.VERSION.SDK_INT >= 16) {
                    advertisingViewHolder.zmt_item_advertising_textView.setBackground(zmtTagDrawable2);
                } else {
                    advertisingViewHolder.zmt_item_advertising_textView.setBackgroundDrawable(zmtTagDrawable2);
                }
                if (!CodeUtil.isEmpty(zmtItemBean.getTitle())) {
                    advertisingViewHolder.zmt_item_news_textView.setText(zmtItemBean.getTitle());
                    advertisingViewHolder.zmt_item_news_textView.setVisibility(View.VISIBLE);
                } else if (!CodeUtil.isEmpty(zmtItemBean.getDescription())) {
                    advertisingViewHolder.zmt_item_news_textView.setText(zmtItemBean.getDescription());
                    advertisingViewHolder.zmt_item_news_textView.setVisibility(View.VISIBLE);
                } else {
                    advertisingViewHolder.zmt_item_news_textView.setVisibility(View.GONE);
                }
                advertisingViewHolder.zmt_item_advertising_textView.setText("广告");
                // No tag check or resizing here; Glide binds the load to the ImageView itself.
                com.bumptech.glide.Glide.with(advertisingViewHolder.zmt_item_news_imageView).load(zmtItemBean.getImageSrc()).apply(options).into(advertisingViewHolder.zmt_item_news_imageView);
                advertisingViewHolder.zmt_item_news_RelativeLayout.setOnClickListener(new NoDoubleClickListener() {
                    @Override
                    protected void onNoDoubleClick(View v) {
                        if (getOnClickItem() != null) {
                            getOnClickItem().onClick(position);
                        }
                    }
                });

                // Leaves the switch once the small ad row is filled.
                break;
            case "image":
                // Picture-set path; the entry's own image bean holds the title, source, time and
                // picture list.
                imageViewHolder = holder.imageViewHolder;
                ZMTImageItemBean zmtImageItemBean = zmtItemProBean.getZmtImageItemBean();
                // An entry without an image bean leaves the row unbound and returns.
                if (zmtImageItemBean == null) {
                    return;
                }
                imageViewHolder.zmt_item_video_RelativeLayout.setBackgroundColor(Color.parseColor("#" + ThemUtil.getInstance().getThemBean().getRowBGColor()));
                imageViewHolder.zmt_item_title_textView.setTextColor(Color.parseColor("#" + ThemUtil.getInstance().getThemBean().getRowTitleColor()));
                imageViewHolder.zmt_item_come_textView.setTextColor(Color.parseColor("#" + ThemUtil.getInstance().getThemBean().getRowAddtionalInfoColor()));
                imageViewHolder.zmt_item_read_textView.setTextColor(Color.parseColor("#" + ThemUtil.getInstance().getThemBean().getRowAddtionalInfoColor()));
                imageViewHolder.zmt_item_commentaries_textView.setTextColor(Color.parseColor("#" + ThemUtil.getInstance().getThemBean().getRowAddtionalInfoColor()));
                imageViewHolder.zmt_item_time_textView.setTextColor(Color.parseColor("#" + ThemUtil.getInstance().getThemBean().getRowAddtionalInfoColor()));
                //标题
                if (!CodeUtil.isEmpty(zmtImageItemBean.getTitle())) {
                    imageViewHolder.zmt_item_title_textView.setText(zmtImageItemBean.getTitle());
                    imageViewHolder.zmt_item_title_textView.setVisibility(View.VISIBLE);
                } else {
                    imageViewHolder.zmt_item_title_textView.setVisibility(View.GONE);
                }
                //标签
                imageViewHolder.zmt_item_tag_layout.removeAllViews();
                if (zmtItemProBean.getTags() != null) {
                    for (int j = 0; j < zmtItemProBean.getTags().size(); j++) {
                        addTextTag(imageViewHolder.zmt_item_tag_layout, zmtItemProBean.getTags().get(j).getLabel(),
                                zmtItemProBean.getTags().get(j).getColor(), position);
                    }
                }

                //来源
                if (CodeUtil.isEmpty(zmtImageItemBean.getSource().getName())) {
                    imageViewHolder.zmt_item_come_textView.setVisibility(View.GONE);
                } else {
                    imageViewHolder.zmt_item_come_textView.setText(zmtImageItemBean.getSource().getName());
                    imageViewHolder.zmt_item_come_textView.setVisibility(View.VISIBLE);
                }


                //阅读
                if (zmtItemProBean.getViewCounts() > 0) {
                    imageViewHolder.zmt_item_read_textView.setVisibility(View.VISIBLE);
                    imageViewHolder.zmt_item_read_textView.setText((zmtItemProBean.getViewCounts() > 10000 ? (zmtItemProBean.getViewCounts() / 10000 + "万") : (zmtItemProBean.getViewCounts())) + "阅读");
                } else {
                    imageViewHolder.zmt_item_read_textView.setVisibility(View.GONE);
                }
                //评论
                if (zmtItemProBean.getCommentCounts() > 0) {
                    imageViewHolder.zmt_item_commentaries_textView.setVisibility(View.VISIBLE);
                    imageViewHolder.zmt_item_commentaries_textView.setText((zmtItemProBean.getCommentCounts() > 10000 ? (zmtItemProBean.getCommentCounts() / 10000 + "万") : (zmtItemProBean.getCommentCounts())) + "评论");
                } else {
                    imageViewHolder.zmt_item_commentaries_textView.setVisibility(View.GONE);
                }
                //时间
                String feedString = StringUtils.showTime(System.currentTimeMillis(), zmtImageItemBean.getUpdateTime());
                if (CodeUtil.isEmpty(feedString)) {
                    imageViewHolder.zmt_item_time_textView.setVisibility(View.GONE);
                } else {
                    imageViewHolder.zmt_item_time_textView.setText(feedString);
                    imageViewHolder.zmt_item_time_textView.setVisibility(View.VISIBLE);
                }
                // Shows the picture count with a "图" suffix; a count of 12 gives "12图".
                imageViewHolder.zmt_item_image_textView.setText(zmtImageItemBean.getColImageCount() + "图");
                imageViewHolder.zmt_item_imageView.setImageResource(R.mipmap.zmt_default_picture);
                // Starts empty and takes the trimmed first picture address when the list has any.
                String imageURL = "";
                if (zmtImageItemBean.getImageList().size() > 0) {
                    imageURL = zmtImageItemBean.getImageList().get(0).getImageUrl().trim();
                }
                // Addresses not starting with "http" get the picture-set prefix from ZMTUserDAO;
                // an empty address also fails this test, so it becomes the prefix alone.
                if (!imageURL.startsWith("http")) {
                    imageURL = (ZMTUserDAO.getInstance(mContext).getImageURLPrefixOfImageSet() + imageURL).trim();
                }
                // The bean is stored as the tag before loading so the callback's identity check
                // can spot a row rebound to another entry.
                imageViewHolder.zmt_item_imageView.setTag(R.id.zmt_item_imageView, zmtImageItemBean);
                final ImageViewHolder finalImageViewHolder = imageViewHolder;
                com.bumptech.glide.Glide.with(imageViewHolder.zmt_item_imageView).load(imageURL).apply(options).into(new BaseMapView<Drawable>() {
                    @Override
                    public void onResourceReady(Drawable resource, ResourceListener<? super Drawable> transition) {
                        // 复用的条目已绑定其他数据时不处理
                        if (finalImageViewHolder.zmt_item_imageView.getTag(R.id.zmt_item_imageView) != zmtImageItemBean) {
                            return;
                        }
                        // Made visible each time a picture arrives, whatever its size.
                        finalImageViewHolder.zmt_item_imageView.setVisibility(View.VISIBLE);
                        LayoutParams layoutParams = finalImageViewHolder.zmt_item_imageView.getLayoutParams();
                        RelativeLayout.LayoutParams layoutParams_ = (RelativeLayout.LayoutParams) finalImageViewHolder.zmt_item_image_textView.getLayoutParams();
                        int imgW = resource.getIntrinsicWidth();
                        int imgH = resource.getIntrinsicHeight();
                        // Same sizing as the video row: zero size gives a square box with the
                        // default picture, otherwise height = (screen - 30dp) * imgH / imgW.
                        if (imgW == 0 || imgH == 0) {
                            layoutParams.height = (CodeUtil.getScreenWidth(mContext) - CodeUtil.dip2px(mContext, 30)) * 128 / 128;
                            finalImageViewHolder.zmt_item_imageView.setLayoutParams(layoutParams);
                            finalImageViewHolder.zmt_item_imageView.setImageResource(R.mipmap.zmt_default_picture);
                        } else {
                            layoutParams.height = (CodeUtil.getScreenWidth(mContext) - CodeUtil.dip2px(mContext, 30)) * imgH / imgW;
                            finalImageViewHolder.zmt_item_imageView.setLayoutParams(layoutParams);
                            finalImageViewHolder.zmt_item_imageView.setImageDrawable(resource);
                        }
                        // Centers the count label vertically once the picture's height is known.
                        layoutParams_.addRule(RelativeLayout.CENTER_VERTICAL);
                        finalImageViewHolder.zmt_item_image_textView.setLayoutParams(layoutParams_);
                    }
                });
                // Taps on the picture-set row report the bound position.
                imageViewHolder.zmt_item_video_RelativeLayout.setOnClickListener(new NoDoubleClickListener() {
                    @Override
                    protected void onNoDoubleClick(View v) {
                        if (getOnClickItem() != null) {
                            getOnClickItem().onClick(position);
                        }
                    }
                });
                break;
        }
    }

    /**
     * 创建文字Tag
     */
    private void addTextTag(LinearLayout tag_Layout, String text, String color_, int position) {
        // A "置顶" tag is left out for rows past position 10: position 11 skips it and position 10
        // still shows it. text must be non-null because equals is called on it.
        if (position > 10 && text.equals("置顶")) {
            return;
        }
        TextView textView = new TextView(mContext);
        // Tags use a fixed 10dp text size, independent of the user's font scale.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
        // The tag color comes as hex without '#'; the same color is used for the text and for the
        // ZMTTagDrawable background below.
        textView.setTextColor(Color.parseColor("#" + color_));
        textView.setPadding(dip2, 0, dip2, 0);
        textView.setText(text);
        // setBackground exists from API 16; older versions use setBackgroundDrawable.
        ZMTTagDrawable zmtTagDrawable = new ZMTTagDrawable(Color.parseColor("#" + color_));
        if (Build.VERSION.SDK_INT >= 16) {
            textView.setBackground(zmtTagDrawable);
        } else {
            textView.setBackgroundDrawable(zmtTagDrawable);
        }
        // Each tag wraps its text, with a 1dp top margin and a dip2 right margin that spaces the
        // tags in the row.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, CodeUtil.dip2px(mContext, 1), dip2, 0);
        tag_Layout.addView(textView, lp);
    }

    /**
     * 文章
     */
    private static class NewsViewHolder {
        /**
         * Caches the views of the single-image news layout; every lookup runs once in the
         * constructor, so binding does no findViewById work.
         */
        View rootView;
        public TextView zmt_item_news_textView;
        public ImageView zmt_item_news_imageView;
        public LinearLayout zmt_item_tag_layout;
        public TextView zmt_item_come_textView;
        public TextView zmt_item_time_textView;
        public TextView zmt_item_read_textView;
        public TextView zmt_item_commentaries_textView;
        /**
         * Root row of the news layout: binding sets its background color and click handler on it.
         */
        public RelativeLayout zmt_item_news_RelativeLayout;
        public RelativeLayout zmt_item_news_click_RelativeLayout;

        /**
         * A lookup whose id is not in the inflated layout leaves that field null.
         */
        NewsViewHolder(View rootView_) {
            this.rootView = rootView_;
            zmt_item_news_imageView = (ImageView) rootView.findViewById(R.id.zmt_item_news_imageView);
            zmt_item_news_textView = (TextView) rootView.findViewById(R.id.zmt_item_news_textView);
            zmt_item_tag_layout = (LinearLayout) rootView.findViewById(R.id.zmt_item_tag_layout);
            zmt_item_come_textView = (TextView) rootView.findViewById(R.id.zmt_item_come_textView);
            zmt_item_time_textView = (TextView) rootView.findViewById(R.id.zmt_item_time_textView);
            zmt_item_read_textView = (TextView) rootView.findViewById(R.id.zmt_item_read_textView);
            zmt_item_commentaries_textView = (TextView) rootView.findViewById(R.id.zmt_item_commentaries_textView);
            zmt_item_news_RelativeLayout = (RelativeLayout) rootView.findViewById(R.id.zmt_item_news_RelativeLayout);
            zmt_item_news_click_RelativeLayout = (RelativeLayout) rootView.findViewById(R.id.zmt_item_news_click_RelativeLayout);
        }
    }

    /**
     * 三张小图文章
     */
    private static class NewsMoreViewHolder {
        /**
         * Caches the views of the three-thumbnail news layout, each found once by id when the
         * holder is created.
         */
        public View rootView;
        public TextView zmt_item_news_textView;
        public ImageView zmt_item_news_imageView1;
        public ImageView zmt_item_news_imageView2;
        public ImageView zmt_item_news_imageView3;
        public LinearLayout zmt_image_layout;
        public LinearLayout zmt_item_tag_layout;
        public TextView zmt_item_come_textView;
        public TextView zmt_item_time_textView;
        public TextView zmt_item_read_textView;
        public TextView zmt_item_commentaries_textView;
        /**
         * Root row: theme background and click handler are set on it during binding.
         */
        public RelativeLayout zmt_item_news_RelativeLayout;

        public NewsMoreViewHolder(View rootView_) {
            this.rootView = rootView_;
            zmt_item_news_textView = (TextView) rootView.findViewById(R.id.zmt_item_news_textView);
            zmt_item_news_imageView1 = (ImageView) rootView.findViewById(R.id.zmt_item_news_imageView1);
            zmt_item_news_imageView2 = (ImageView) rootView.findViewById(R.id.zmt_item_news_imageView2);
            zmt_item_news_imageView3 = (ImageView) rootView.findViewById(R.id.zmt_item_news_imageView3);
            zmt_image_layout = (LinearLayout) rootView.findViewById(R.id.zmt_image_layout);
            zmt_item_tag_layout = (LinearLayout) rootView.findViewById(R.id.zmt_item_tag_layout);
            zmt_item_come_textView = (TextView) rootView.findViewById(R.id.zmt_item_come_textView);
            zmt_item_time_textView = (TextView) rootView.findViewById(R.id.zmt_item_time_textView);
            zmt_item_read_textView = (TextView) rootView.findViewById(R.id.zmt_item_read_textView);
            zmt_item_commentaries_textView = (TextView) rootView.findViewById(R.id.zmt_item_commentaries_textView);
            zmt_item_news_RelativeLayout = (RelativeLayout) rootView.findViewById(R.id.zmt_item_news_RelativeLayout);
        }
    }

    /**
     * 广告
     */
    private static class AdvertisingViewHolder {
        /**
         * Caches the small-ad layout views; binding fills the title, the "广告" label, the picture
         * and the click handler.
         */
        public View rootView;
        public ImageView zmt_item_news_imageView;
        public TextView zmt_item_news_textView;
        public TextView zmt_item_advertising_textView;
        public RelativeLayout zmt_item_news_RelativeLayout;

        public AdvertisingViewHolder(View rootView_) {
            this.rootView = rootView_;
            zmt_item_news_imageView = (ImageView) rootView.findViewById(R.id.zmt_item_news_imageView);
            zmt_item_news_textView = (TextView) rootView.findViewById(R.id.zmt_item_news_textView);
            zmt_item_advertising_textView = (TextView) rootView.findViewById(R.id.zmt_item_advertising_textView);
            zmt_item_news_RelativeLayout = (RelativeLayout) rootView.findViewById(R.id.zmt_item_news_RelativeLayout);
        }
    }

    /**
     * 大图广告
     */
    private static class AdvertisingBigViewHolder {
        /**
         * Same ids as the small-ad holder, but looked up in the big-ad layout, where binding
         * resizes the picture from its aspect ratio.
         */
        public View rootView;
        public ImageView zmt_item_news_imageView;
        public TextView zmt_item_news_textView;
        public TextView zmt_item_advertising_textView;
        public RelativeLayout zmt_item_news_RelativeLayout;

        public AdvertisingBigViewHolder(View rootView_) {
            this.rootView = rootView_;
            zmt_item_news_imageView = (ImageView) rootView.findViewById(R.id.zmt_item_news_imageView);
            zmt_item_news_textView = (TextView) rootView.findViewById(R.id.zmt_item_news_textView);
            zmt_item_advertising_textView = (TextView) rootView.findViewById(R.id.zmt_item_advertising_textView);
            zmt_item_news_RelativeLayout = (RelativeLayout) rootView.findViewById(R.id.zmt_item_news_RelativeLayout);
        }
    }

    /**
     * 视频
     */
    private static class VideoViewHolder {
        /**
         * Caches the video layout views, each found once by id when the holder is created.
         */
        public View rootView;
        public TextView zmt_item_video_textView;
        public ImageView zmt_item_video_imageView;
        /**
         * Overlay image that the load callback centers over the thumbnail once its height is
         * known.
         */
        public ImageView zmt_item_video;
        public LinearLayout zmt_item_tag_layout;
        public TextView zmt_item_come_textView;
        public TextView zmt_item_time_textView;
        public TextView zmt_item_read_textView;
        public TextView zmt_item_commentaries_textView;
        /**
         * Root row of the video layout, holding the theme background and the click handler.
         */
        public RelativeLayout zmt_item_video_RelativeLayout;

        public VideoViewHolder(View rootView_) {
            this.rootView = rootView_;
            zmt_item_video_textView = (TextView) rootView.findViewById(R.id.zmt_item_video_textView);
            zmt_item_video_imageView = (ImageView) rootView.findViewById(R.id.zmt_item_video_imageView);
            zmt_item_video = (ImageView) rootView.findViewById(R.id.zmt_item_video);
            zmt_item_tag_layout = (LinearLayout) rootView.findViewById(R.id.zmt_item_tag_layout);
            zmt_item_come_textView = (TextView) rootView.findViewById(R.id.zmt_item_come_textView);
            zmt_item_time_textView = (TextView) rootView.findViewById(R.id.zmt_item_time_textView);
            zmt_item_read_textView = (TextView) rootView.findViewById(R.id.zmt_item_read_textView);
            zmt_item_commentaries_textView = (TextView) rootView.findViewById(R.id.zmt_item_commentaries_textView);
            zmt_item_video_RelativeLayout = (RelativeLayout) rootView.findViewById(R.id.zmt_item_video_RelativeLayout);
        }
    }

    /**
     * 图集
     */
    private static class ImageViewHolder {
        /**
         * Caches the picture-set layout views, each found once by id when the holder is created.
         */
        public View rootView;
        public TextView zmt_item_title_textView;
        public ImageView zmt_item_imageView;
        /**
         * Shows the picture count; the load callback centers it vertically.
         */
        public TextView zmt_item_image_textView;
        public LinearLayout zmt_item_tag_layout;
        public TextView zmt_item_come_textView;
        public TextView zmt_item_time_textView;
        public TextView zmt_item_read_textView;
        public TextView zmt_item_commentaries_textView;
        /**
         * Root row of the picture-set layout, despite its name; binding sets the background and
         * click handler on it.
         */
        public RelativeLayout zmt_item_video_RelativeLayout;

        public ImageViewHolder(View rootView_) {
            this.rootView = rootView_;
            zmt_item_title_textView = (TextView) rootView.findViewById(R.id.zmt_item_title_textView);
            zmt_item_imageView = (ImageView) rootView.findViewById(R.id.zmt_item_imageView);
            zmt_item_image_textView = (TextView) rootView.findViewById(R.id.zmt_item_image_textView);
            zmt_item_tag_layout = (LinearLayout) rootView.findViewById(R.id.zmt_item_tag_layout);
            zmt_item_come_textView = (TextView) rootView.findViewById(R.id.zmt_item_come_textView);
            zmt_item_time_textView = (TextView) rootView.findViewById(R.id.zmt_item_time_textView);
            zmt_item_read_textView = (TextView) rootView.findViewById(R.id.zmt_item_read_textView);
            zmt_item_commentaries_textView = (TextView) rootView.findViewById(R.id.zmt_item_commentaries_textView);
            zmt_item_video_RelativeLayout = (RelativeLayout) rootView.findViewById(R.id.zmt_item_video_RelativeLayout);
        }
    }

    /**
     * 大图文章
     */
    private static class NewsBigViewHolder {
        /**
         * Caches the views of the big-picture news layout, created for TYPE_NEWS_BIG.
         */
        public View rootView;
        public TextView zmt_item_news_textView;
        public ImageView zmt_item_news_imageView;
        public TextView zmt_item_come_textView;
        public RelativeLayout zmt_item_news_RelativeLayout;

        public NewsBigViewHolder(View rootView_) {
            this.rootView = rootView_;
            zmt_item_news_textView = (TextView) rootView.findViewById(R.id.zmt_item_news_textView);
            zmt_item_news_imageView = (ImageView) rootView.findViewById(R.id.zmt_item_news_imageView);
            zmt_item_come_textView = (TextView) rootView.findViewById(R.id.zmt_item_come_textView);
            zmt_item_news_RelativeLayout = (RelativeLayout) rootView.findViewById(R.id.zmt_item_news_RelativeLayout);
        }
    }

    /**
     * RecyclerView holder wrapping one sub-holder per layout kind; for any one holder only the
     * field matching its creation code is non-null.
     */
    private static class ViewHolder extends RecyclerView.ViewHolder {
        NewsViewHolder newsViewHolder;// 文章
        AdvertisingViewHolder advertisingViewHolder;// 广告
        AdvertisingBigViewHolder advertisingBigViewHolder;// 大图广告
        VideoViewHolder videoViewHolder;// 视频
        ImageViewHolder imageViewHolder;// 图集
        NewsMoreViewHolder newsMoreViewHolder;// 三张小图文章
        NewsBigViewHolder newsBigViewHolder;// 大图文章

        /**
         * Builds the one sub-holder matching the code from onCreateViewHolder; an unknown code
         * leaves all sub-holder fields null.
         */
        ViewHolder(View itemView, int itemViewType) {
            super(itemView);
            switch (itemViewType) {
                case TYPE_AD://广告
                    advertisingViewHolder = new AdvertisingViewHolder(itemView);
                    break;
                case TYPE_AD_BIG://大图广告
                    advertisingBigViewHolder = new AdvertisingBigViewHolder(itemView);
                    break;
                case TYPE_NEWS://文章
                    newsViewHolder = new NewsViewHolder(itemView);
                    break;
                case TYPE_NEWS_MORE://三张小图文章
                    newsMoreViewHolder = new NewsMoreViewHolder(itemView);
                    break;
                case TYPE_VIDEO://视频
                    videoViewHolder = new VideoViewHolder(itemView);
                    break;
                case TYPE_IMAGE://图集
                    imageViewHolder = new ImageViewHolder(itemView);
                    break;
                case TYPE_NEWS_BIG://大图文章
                    newsBigViewHolder = new NewsBigViewHolder(itemView);
                    break;
            }
        }
    }

    /**
     * Row tap callback; it receives the position that was passed to onBindViewHolder when the row
     * was last bound.
     */
    public interface onClickItem {
        void onClick(int position);
    }

    /**
     * Replaces the current callback; click handlers read it at tap time, so this also affects rows
     * already on screen, and null turns taps off.
     */
    public void setOnClickItem(onClickItem onClickItem_) {
        this.onClickItem = onClickItem_;
    }

    /**
     * Used by every row click handler so the current callback is read at click time rather than at
     * bind time.
     */
    private onClickItem getOnClickItem() {
        return onClickItem;
    }
}
