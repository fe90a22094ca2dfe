/*
 * Wraps a ListView in a FrameLayout with a pull-down header and an optional tap-to-load footer,
 * moving the header and the list together as one block. Every touch goes through
 * dispatchTouchEvent, which feeds the GestureDetector; its onScroll drives moveHeader, and lifting
 * the finger runs handleRelease. Releasing with the header pulled past its top edge scrolls it to
 * top 0 through ScrollRunner, which then shows the spinner and calls onRefresh. The header stays
 * there until the caller runs hideLoading, which scrolls it back out of view. onLayout places both
 * views from headerTop, so every offset also writes the header's new top back into headerTop.
 */
package com.galrilor.airindex.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Scroller;
import android.widget.TextView;

import com.galrilor.airindex.R;

/**
 *  带下拉刷新的List控件.
 */
public class PullListViewLayout extends FrameLayout implements GestureDetector.OnGestureListener, Animation.AnimationListener {

    
    /**
     * 下拉刷新监听器.
     *
     */
    public interface OnRefreshListener {        
        /** 下拉刷新时被回调. */
        void onRefresh();
        /**
         * 通知下拉状态改变<br>
         * state:描述状态
         */
        void onPullStateChanged(int state);
        /** 加载更多时被回调*/
        void onLoadMore();
    }

    /**
     * Animates the header by handing each Scroller step to moveHeader with lastAllow true, so the
     * steps are clamped at targetTop.
     */
    class ScrollRunner implements Runnable {
        /** 总的偏移量 */
        private int scrollOffset;
        private Scroller scroller;

        /**
         * Posts itself once per frame until the Scroller finishes, passing only the change since
         * the previous frame.
         */
        public void run() {
            boolean more = scroller.computeScrollOffset();
            int currentY = scroller.getCurrY();
            // scrollOffset holds the Y already applied, so a scroll of 100 seen as 30 then 70
            // yields deltas of 30 and 40.
            int deltaY = currentY - scrollOffset;
            if (more) {
                moveHeader(deltaY, true);
                scrollOffset = currentY;
                post(this);
            } else {
                removeCallbacks(this);
                // Only a hide that hideLoading started ends the loading cycle; a scroll started by
                // startRefreshing leaves the state alone.
                if (refreshState == 2) refreshState = -1;
            }
        }

        /**
         * A positive y moves the header up, because moveHeader offsets by minus the distance.
         */
        public void startScroll(int y, int duration) {
            // A zero distance becomes -1, one pixel downward.
            if (y == 0) y -= 1;
            stopScroll();
            scrollOffset = 0;
            scroller.startScroll(0, 0, 0, y, duration);
            post(this);
        }

        private void stopScroll() {
            removeCallbacks(this);
        }
        
        public ScrollRunner() {
            this.scroller = new Scroller(getContext());
        }
    }
    private ListView listView;
    private LinearLayout headerLayout;
    private ImageView arrowImage;
    private TextView headText;
    private GestureDetector gestureDetector;
    private ScrollRunner scrollRunner;
    /**
     * Top edge of the header used by onLayout: -headerHeight when hidden, 0 when fully shown.
     */
    private int headerTop;
    private float lastY;
    /**
     * Position that the current ScrollRunner animation must not pass: 0 when refreshing,
     * -headerHeight when hiding.
     */
    private int targetTop;    
    /** 头部高度 */
    public static int headerHeight = 0;
    /**
     * Header top at the previous updateHeaderState call, used to detect crossing the zero line.
     */
    private int lastTop;
    private boolean moveStarted;
    private boolean consumeNext;
    private boolean longPressed;
    private LongPressChecker longPressChecker;
    private LongPressRunnable longPressRunnable;
    /**
     * Copy of the last ACTION_DOWN, kept for LongPressRunnable to build its cancel event.
     */
    private MotionEvent downEvent;
    private boolean footerEnabled;
    private TextView footerText;
    /**
     * Footer text saved before showing loading, restored by hideLoading.
     */
    private CharSequence footerIdleText;
    private ProgressBar footerProgress;
    private LinearLayout footerLayout;
    private Animation rotateUpAnim;
    private Animation rotateDownAnim;
    private String pullText;
    private String releaseText;
    private String loadingText;
    private FrameLayout contentLayout;
    private ProgressBar headerProgress;
    private OnRefreshListener refreshListener;
    private boolean touchDisabled;//为true时不响应触摸
    /**
     * 刷新状态：-1为初始状态，1为loading状态，2为hideLoading状态，3为开始刷新
     */
    private int refreshState;
    /**
     * onScroll clears it after sending state 1, and only requestRefresh sets it again.
     */
    private boolean pullNotified;//为true时下一次下拉会通知监听器
    
    
    /**
     * No XML children exist yet during construction, so the header added by initialize becomes
     * child 0 and the ListView follows it.
     */
    public PullListViewLayout(Context context, AttributeSet attributeSet){
        super(context,attributeSet);
        this.longPressChecker = new LongPressChecker();
        this.longPressRunnable = new LongPressRunnable();
        this.moveStarted = false;
        this.consumeNext = false;
        this.touchDisabled = false;
        
        pullNotified = true;
        TypedArray a = context.obtainStyledAttributes(attributeSet, R.styleable.PullToRefresh);
        // Index 0 of the PullToRefresh styleable decides whether the footer is added once
        // inflation finishes.
        footerEnabled = a.getBoolean(0, false);
        initialize();
        a.recycle();
    }
    
    /**
     * If there are several ListView children, the last one wins. A ListView child is required,
     * because showFooter, moveHeader and onLayout use it without a null check.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child instanceof ListView) {
            	this.listView = (ListView) child;
            }
        }
        if (this.footerEnabled) {
            showFooter();
        }
    }
    
    /**
     * Inflates the footer only once and reuses it, but adds it to the list on every call, so
     * callers guard with footerEnabled as setFootVisibility does.
     */
    public void showFooter() {
        this.footerEnabled = true;
        if(this.footerLayout == null){
        	this.footerLayout = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.footer_layout, null);
        	this.footerText = (TextView) this.footerLayout.findViewById(R.id.footer_textView_id);
        	this.footerProgress = (ProgressBar) this.footerLayout.findViewById(R.id.footer_progressBar_id);
        	this.footerProgress.setVisibility(View.GONE);
        }
        this.listView.addFooterView(this.footerLayout);
        footerLayout.setOnClickListener(new FooterClickListener(this));
    }
    
    /**
     * 初始化选项
     */
    private void initialize() {
        this.gestureDetector = new GestureDetector(getContext(), this);
        this.scrollRunner = new ScrollRunner();
        // Also sets the hidden offset: headerTop and lastTop start at -headerHeight.
        headerHeight = getResources().getDimensionPixelSize(R.dimen.updateBar_height);
        setDrawingCacheEnabled(false);
        setBackgroundDrawable(null);
        //允许子控件超出边界绘制
        setClipChildren(false);
        // 禁止长按响应
        gestureDetector.setIsLongpressEnabled(false);
        // 初始时头部移出屏幕
        headerTop = -headerHeight;
        lastTop = -headerHeight;
        pullText = getContext().getText(R.string.pull_refresh).toString();
        releaseText = getContext().getText(R.string.release_update).toString();
        loadingText = getContext().getText(R.string.loading).toString();
        initHeader();
    }
    
    /**
     * 初始化头部视图
     */
    private void initHeader() {
        this.rotateUpAnim = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_up);
        this.rotateUpAnim.setAnimationListener(this);
        this.rotateDownAnim = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_down);
        this.rotateDownAnim.setAnimationListener(this);
        this.headerLayout = (LinearLayout)LayoutInflater.from(getContext()).inflate(R.layout.header_layout, null);
        addView(this.headerLayout);
        // Child 0 is the header just added, so the arrow and spinner go into the header's own
        // frame.
        this.contentLayout = (FrameLayout) getChildAt(0).findViewById(R.id.pullFrame_contentLayout_id);
        //箭头图片
        this.arrowImage = new ImageView(getContext());
        FrameLayout.LayoutParams arrowParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        this.arrowImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        this.arrowImage.setLayoutParams(arrowParams);
        this.arrowImage.setImageResource(R.drawable.refresh_arrow_down);
        this.contentLayout.addView(this.arrowImage);
        
        FrameLayout.LayoutParams spinnerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        spinnerParams.gravity = Gravity.CENTER;
        
        this.headerProgress = new ProgressBar(getContext(), null,android.R.attr.progressBarStyleSmallInverse);
        this.headerProgress.setIndeterminate(false);
        int padding = getResources().getDimensionPixelSize(R.dimen.updateBar_padding);
        this.headerProgress.setPadding(padding, padding, padding, padding);
        this.headerProgress.setLayoutParams(spinnerParams);
        this.contentLayout.addView(this.headerProgress);

        // Found through this layout's children, which at this point are the header only.
        this.headText = (TextView) findViewById(R.id.pullFrame_header_textView_id);
    }

    /**
     * 移动头部. lastAllow为true时表示由回弹动画调用
     */
    private boolean moveHeader(float distance, boolean lastAllow) {
        // Returns true when the movement was taken here. onScroll passes this back to
        // dispatchTouchEvent as eventConsumed, and a false result lets the list scroll instead.
        boolean rtn = false;
        // Already hidden and asked to move further up: nothing moves, which lets animateToHidden
        // finish without overshooting.
        if (distance > 0 && headerLayout.getTop() == -headerHeight) headerTop = -headerHeight;
        else if (lastAllow) {// 回弹动画中
            /** 不超过目标位置*/
            if (headerLayout.getTop() - distance < targetTop) {
                // If the step would carry the top below targetTop, it is cut to the remaining gap.
                // Example with headerHeight 100: top -30, target -100 and step 80 would reach
                // -110, so the step becomes 70. A downward step that starts below the target lands
                // on it at once.
                distance = headerLayout.getTop() - targetTop;
            }  
            headerLayout.offsetTopAndBottom((int) -distance);
            listView.offsetTopAndBottom((int) -distance);
            headerTop = headerLayout.getTop();
            // Arriving at 0 after startRefreshing is the only place where loading starts and
            // onRefresh is called.
            if (targetTop == 0 && headerLayout.getTop() == 0 && refreshState == 3) {
                showLoading();
            } else if (targetTop == -headerHeight) {
            }
            invalidate();
            updateHeaderState();
            rtn = true;
        } else {// 当手指在move时
            // While loading, pushing the header up is free, but a downward pull is capped so the
            // top never goes below 0.
            if (refreshState != 1 || (refreshState == 1 && distance > 0)) {
                headerLayout.offsetTopAndBottom((int) -distance);
                listView.offsetTopAndBottom((int) -distance);
                headerTop = headerLayout.getTop();
            }else if(refreshState == 1 && distance < 0){
            	// loading时头部最多拉到顶部位置
            	if(headerLayout.getTop() <= 0){
            		if(headerLayout.getTop() - distance > 0){
                    	distance = headerLayout.getTop();
                	}
            		 headerLayout.offsetTopAndBottom((int) -distance);
                     listView.offsetTopAndBottom((int) -distance);
                     headerTop = headerLayout.getTop();
            	}
            }
            // 上移超过隐藏位置时回到隐藏位置
            if (distance > 0 && headerLayout.getTop() <= -headerHeight) {
                // An upward drag cannot hide the header past -headerHeight. The overshoot is
                // undone and false is returned, so the list gets the rest of the move.
                headerTop = -headerHeight;
                float delt = -headerHeight - headerLayout.getTop();
                headerLayout.offsetTopAndBottom((int) delt);
                listView.offsetTopAndBottom((int) delt);
                headerTop = headerLayout.getTop();
                updateHeaderState();
                invalidate();
            } else {
                updateHeaderState();
                invalidate();
                // Dragging down by 20 px gives dY -20 and distance -18, which moves the header 18
                // px down.
                rtn = true;
            }
        }
        return rtn;
    }

    /** 
     * 根据头部位置更新箭头和提示文字
     */
    private void updateHeaderState() {
    	
    	/**
    	 * loading状态时不更新
    	 */
        if (refreshState != 1) { 
        	
            // A top of exactly 0 changes neither text nor arrow.
            if (headerLayout.getTop() < 0) {
                arrowImage.setVisibility(View.VISIBLE);
                headerProgress.setVisibility(View.INVISIBLE);
                headText.setText(pullText);
                // Crossing back above 0 rotates the arrow, except during the hide that follows
                // loading.
                if (lastTop >= 0 && refreshState != 2) {
                    arrowImage.startAnimation(rotateUpAnim);
                }
            
            } else if (headerLayout.getTop() > 0) {
                headText.setText("" + releaseText);//"松开刷新"
                headerProgress.setVisibility(View.INVISIBLE);
                arrowImage.setVisibility(View.VISIBLE);
                // Crossing from at or above 0 to below it rotates the arrow to point for release.
                if (lastTop <= 0) {
                    arrowImage.startAnimation(rotateDownAnim);
                }
            }
        }
        // Updated even while loading, so the crossing checks compare against the latest position.
        lastTop = headerLayout.getTop();
    }

    /**
     * 处理松开手指后的动作
     */
    private boolean handleRelease() {
        // Its return value is ignored by both callers in dispatchTouchEvent.
        boolean rtn = false;
        if (consumeNext) {
            consumeNext = false;
            rtn = true;
        } else {
            if (headerLayout.getTop() > 0) {//头部完全拉出时开始刷新
                // Any release short of the fully pulled header notifies state -1 and slides the
                // header back out.
                startRefreshing(false);
            } else {
            	requestRefresh();
                animateToHidden();//收回头部
            }
            invalidate();
        }
        return rtn;
    }

    /**
     * 隐藏动画
     */
    private void animateToHidden() {
        targetTop = -headerHeight;
        // Scrolling the full header height is enough from any top between -headerHeight and 0,
        // because the clamp in moveHeader stops it at -headerHeight.
        scrollRunner.startScroll(headerHeight, 300);
    }
    
    /**
     * 将头部滚动到刷新位置，到达后显示loading并回调onRefresh()
     */
    public void startRefreshing(boolean instantly) {
        // State 3 marks that arriving at top 0 should start loading; moveHeader checks it.
        refreshState = 3;
        targetTop = 0;
        if (instantly) {
            // Both branches scroll by the current top, so the header ends at 0: a top of 40
            // scrolls 40 up, and a hidden top of -100 scrolls down.
            scrollRunner.startScroll(headerLayout.getTop(), 300);
        } else scrollRunner.startScroll(headerLayout.getTop(), 300);
    }

    /** 开始刷新时显示"Loading..."*/
    private void showLoading() {
        // State 1 freezes the header text and arrow and limits downward pulls.
        refreshState = 1;
        headText.setText(loadingText);
        headerProgress.setVisibility(View.VISIBLE);
        arrowImage.setVisibility(View.INVISIBLE);
        // Called on the UI thread from the scroll animation; the caller must later call
        // hideLoading.
        if (refreshListener != null) refreshListener.onRefresh();
    }

    /**
     * 设置刷新头部的可视状态
     */
    public void setHeaderVisibility(boolean visible) {
        if (visible) headerLayout.setVisibility(View.VISIBLE);
        else headerLayout.setVisibility(View.GONE);
    }
    
    /**
     * 设置刷新底部的可视状态
     */
    public void setFootVisibility(boolean visible){
    	// Showing again re-adds the footer only when it is not already marked enabled.
    	if(visible){
    		this.listView.setFooterDividersEnabled(true);
    		if(footerEnabled == false){
    			showFooter();
    		}
    	}else{
    		this.listView.setFooterDividersEnabled(false);
    		this.footerEnabled = false;
    		// Clearing footerEnabled lets a later setFootVisibility(true) add the footer again.
    		this.listView.removeFooterView(footerLayout);
    	}
    }
    
    /**
     * 显示正在加载
     */
    final void showFooterLoading() {
        // The disabled footer doubles as the sign of loading more that hideLoading checks.
        footerLayout.setEnabled(false);
        // Shares state 1 with header loading, so header pulls are also limited until hideLoading.
        this.refreshState = 1;
        this.footerIdleText = this.footerText.getText();
        this.footerProgress.setVisibility(View.VISIBLE);
        this.footerText.setText(R.string.loading);
        if (this.refreshListener != null) this.refreshListener.onLoadMore();
    }

    /**
     * 刷新或加载更多结束时调用: 收回头部, 恢复底部
     */
    public void hideLoading() {
        // If the header is already hidden, as after loading more, the hide scroll leaves it in
        // place and then returns the state to -1.
        refreshState = 2;
        if (footerLayout != null && !footerLayout.isEnabled()) {
            footerLayout.setEnabled(true);
            footerProgress.setVisibility(View.GONE);
            footerText.setText(footerIdleText);
        }
        animateToHidden();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean rtn = false;
        if (!touchDisabled) {
            float eventY = event.getY();
            final int action = event.getAction();
            // 长按取消后，直到下一次按下前不再处理事件
            if (!longPressed || action == MotionEvent.ACTION_DOWN) {
                // While longPressed is true, every event but ACTION_DOWN is dropped.
                if (event.getAction() == MotionEvent.ACTION_DOWN) longPressed = true;
                boolean eventConsumed = gestureDetector.onTouchEvent(event);
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        // MotionEvent.obtain makes a copy that outlives this dispatch, which
                        // LongPressRunnable needs later.
                        downEvent = MotionEvent.obtain(event);
                        longPressed = false;
                        lastY = eventY;
                        removeCallbacks(longPressChecker);
                        removeCallbacks(longPressRunnable);
                        // Starts the long-press check 100 ms after the system long-press timeout;
                        // the first move cancels it.
                        postDelayed(longPressChecker, ViewConfiguration.getLongPressTimeout() + 100);
                        moveStarted = false;
                        // Children always get the down event, so list presses and clicks can
                        // begin.
                        super.dispatchTouchEvent(event);// 给子View分发事件
                        break;

                    case MotionEvent.ACTION_UP:
                        boolean tapOnListView = isTapOnListView(event.getY());
                        // The list gets the lift only when the header is hidden, the gesture did
                        // not take it, and it lies within the list's vertical bounds, or while
                        // loading; otherwise the release is handled here and the list never sees
                        // the up.
                        if ((!eventConsumed && headerLayout.getTop() == -headerHeight && tapOnListView) || this.refreshState == 1) {
                            super.dispatchTouchEvent(event);
                            break;
                        }
                        handleRelease(); // 放开手指时的处理
                        break;

                    case MotionEvent.ACTION_MOVE:
                        // Positive when the finger moves up; used only for the cancel check below.
                        final float dY = lastY - eventY;
                        lastY = eventY;
                        if (!moveStarted) {
                            removeCallbacks(longPressChecker);
                            moveStarted = true;
                        }
                        // 头部隐藏且未在onScroll中移动时交给子View处理
                        if (!eventConsumed && headerLayout.getTop() == -headerHeight) {
                            // Each move passed to the list re-arms pullNotified and reports state
                            // -1. An exception from a child is printed and the event counts as
                            // handled.
                            try {
                                requestRefresh();
                                return super.dispatchTouchEvent(event);
                            } catch (Exception e) {
                                e.printStackTrace();
                                return true;
                            }
                        }
                        // While the header is pulled down by the gesture, the list gets a cancel
                        // so it drops its own scroll or press; the event object itself is changed
                        // to ACTION_CANCEL.
                        if (eventConsumed && listView.getTop() > 0 && dY < 0) {// 拉动头部时撤销子View的事件
                            event.setAction(MotionEvent.ACTION_CANCEL);
                            super.dispatchTouchEvent(event);
                        }
                        break;

                    case MotionEvent.ACTION_CANCEL:
                        // A cancel is handled like a release, so a pulled header still refreshes
                        // or hides.
                        handleRelease();
                        super.dispatchTouchEvent(event);
                        break;

                    default:
                        break;
                }
                // Except for moves passed to the list, every event reaching the switch reports
                // true, so this layout receives the whole gesture.
                rtn = true;
            }
        }
        return rtn;
    }
    
    
    /**
     * 点击区域是否在ListView上
     * @param y 点击区域的Y轴
     */
    private boolean isTapOnListView(float y) {
		// Compares in this layout's coordinates, where the list's top moves with the header.
		return listView.getTop() <= y && y <= listView.getBottom();
	}
    
    /**
     * State -1 is sent whenever a pull ends without refreshing or the list takes a move.
     */
    private void requestRefresh() {
        if (this.refreshListener != null) {
        	this.pullNotified = true;
        	this.refreshListener.onPullStateChanged(-1);
        }   
    }
    
    @Override
    public void onAnimationEnd(Animation animation) {
        // Resets the arrow image to match the side of 0 the header ended on; at exactly 0, the
        // comparison with lastTop chooses.
        final int top = headerLayout.getTop();
        if (top < 0) arrowImage.setImageResource(R.drawable.refresh_arrow_down);
        else if (top > 0) arrowImage.setImageResource(R.drawable.refresh_arrow_up);
        else {
            if (top < lastTop) {
                arrowImage.setImageResource(R.drawable.refresh_arrow_down);
            }  else {
                arrowImage.setImageResource(R.drawable.refresh_arrow_up);
            }
        }
    }    
    @Override
    public void onAnimationRepeat(Animation animation) {
       
    }
    @Override
    public void onAnimationStart(Animation animation) {
        
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Returning false keeps the down event from counting as consumed.
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {
        return false;
    }
    
    /**
     * Runs only if no move cancelled it.
     */
    private class LongPressChecker implements Runnable {
        public void run() {
            // Without an item long-click listener on the list, nothing further happens.
            if (listView.getOnItemLongClickListener() != null) {
                // 列表有长按监听时，稍后取消当前触摸
                postDelayed(longPressRunnable, 100);
            }
        }
    }

    /**
     * 向子View发送取消事件
     *
     */
    private class LongPressRunnable implements Runnable {
        @Override
        public void run() {
            // Makes dispatchTouchEvent ignore the rest of this gesture until the next ACTION_DOWN.
            longPressed = true;
            // The cancel reuses the down's time and position, its event time shifted by the
            // long-press timeout.
            MotionEvent evt = MotionEvent.obtain(
                    downEvent.getDownTime(), downEvent.getEventTime()
                            + ViewConfiguration.getLongPressTimeout(),
                    MotionEvent.ACTION_CANCEL, downEvent.getX(),
                    downEvent.getY(), downEvent.getMetaState());
            // Calls the FrameLayout dispatch directly, so the cancel reaches the children without
            // passing this class's own handling.
            PullListViewLayout.super.dispatchTouchEvent(evt);
        }
    }
    

    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Header spans headerTop to headerTop plus headerHeight, and the list starts where the
        // header ends, keeping its measured height. With headerHeight 100 and headerTop -100, the
        // list fills 0 to the full height; with headerTop 0 it is shifted 100 down.
        final int topMargin = this.headerTop;
        final int width = getMeasuredWidth();
        this.headerLayout.layout(0, topMargin, width, topMargin + headerHeight);
        final int blockHeight = getMeasuredHeight() + this.headerTop + headerHeight;
        this.listView.layout(0, headerHeight + topMargin, width, blockHeight);
    }
    @Override
    public void onLongPress(MotionEvent e) {}

    /**
     * 响应移动
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float dX, float dY) {
        // Header movement is 90% of the finger's, and a downward drag gives negative values.
        boolean result = false;
        // 下拉时dY为负值
        float distance = (float) (dY * 0.9);
        boolean isFirstOnTop;
        int count = this.listView.getCount();
        //列表为空时判定在最上部
        if (count == 0) isFirstOnTop = true;
        else{
        	//获得第一项可见view
        	View firstVisibleView = this.listView.getChildAt(0);
            // At the top only when item 0 is first and its top edge is flush with the list's top.
            isFirstOnTop = (this.listView.getFirstVisiblePosition() == 0)
                    && (firstVisibleView != null && firstVisibleView.getTop() == 0);
        }
        //列表在顶部且下拉，或者头部已经露出
        if ((distance < 0 && isFirstOnTop) || getChildAt(0).getTop() > -headerHeight) {
            // Takes over when the list is at its top and the finger pulls down, or whenever the
            // header (child 0) is at least partly shown; the listener hears state 1 once per pull.
            if(this.pullNotified && refreshListener != null){
            	this.pullNotified = false;
            	this.refreshListener.onPullStateChanged(1);
            }
        	result = moveHeader(distance, false);
        } 
        return result;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    /**
     * The listener is called on the UI thread for refresh, load-more and pull-state changes; null
     * disables all callbacks.
     */
    public void setOnRefreshListener(OnRefreshListener listener){
    	this.refreshListener = listener;
    }
}
