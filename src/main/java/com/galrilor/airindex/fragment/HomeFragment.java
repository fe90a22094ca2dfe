/*
 * Drives the home dashboard screen: a SwipeRefreshLayout wrapping a vertical RecyclerView whose
 * ItemListAdapter shows HomeItem cards supplied by a HomePresenter. The fragment serves as the
 * presenter's view and receives loaded item lists, per-device updates, ad instructions and
 * firmware-update progress. In return it forwards lifecycle and pull-to-refresh events to the
 * presenter as pause, resume, refresh and stop-polling calls. Card clicks from the adapter are
 * routed to detail, control, web or edit activities by clicked view id and item type. Sharing goes
 * through a share-sheet activity whose result renders every adapter item off-screen into one
 * bitmap, builds a text summary, and hands both to ShareHelper.
 */
package com.galrilor.airindex.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.collection.LruCache;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.galrilor.airindex.MainActivity;
import com.galrilor.airindex.R;
import com.galrilor.airindex.activity.DevicesEditActivity;
import com.galrilor.airindex.activity.FIPlaceDetailActivity;
import com.galrilor.airindex.activity.FIPlacesActivity;
import com.galrilor.airindex.activity.FIShareSheetActivity;
import com.galrilor.airindex.activity.FIWebActivity;
import com.galrilor.airindex.activity.FennoBexDetailsActivity;
import com.galrilor.airindex.activity.HomeLabActivity;
import com.galrilor.airindex.activity.MonitorDetailsActivity;
import com.galrilor.airindex.activity.PhilipsControlActivity;
import com.galrilor.airindex.adapter.ItemListAdapter;
import com.galrilor.airindex.util.AppUtils;
import com.galrilor.airindex.util.BitmapFileUtils;
import com.galrilor.airindex.bean.ApiResponse;
import com.galrilor.airindex.bean.DeviceBean;
import com.galrilor.airindex.bean.DeviceItem;
import com.galrilor.airindex.bean.HomeItem;
import com.galrilor.airindex.bean.LatestBean;
import com.galrilor.airindex.bean.PlaceItem;
import com.galrilor.airindex.bean.PromoteItem;
import com.galrilor.airindex.bean.ReadingBean;
import com.galrilor.airindex.bean.ShareItem;
import com.galrilor.airindex.bean.WeatherAlert;
import com.galrilor.airindex.device.common.AirDevice;
import com.galrilor.airindex.kit.AdManager;
import com.galrilor.airindex.kit.Analytics;
import com.galrilor.airindex.kit.ShareHelper;
import com.galrilor.airindex.presenter.HomePresenter;
import com.galrilor.airindex.widget.ToastUtils;
import com.galrilor.airindex.widget.recycler.SpacingItemDecoration;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class HomeFragment extends BaseFragment implements HomePresenter.HomeView,
        SwipeRefreshLayout.OnRefreshListener,
        ItemListAdapter.OnItemActionListener {

    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private ItemListAdapter adapter;
    private SpacingItemDecoration itemDecoration;
    /**
     * Pixel gap used both by the item decoration and as the vertical gap between item bitmaps in
     * the share image, so the image keeps the on-screen spacing.
     */
    private int itemSpacing;
    /**
     * One third of the screen width minus the RecyclerView's horizontal padding, computed in
     * onCreateView and passed to the adapter built in setupAdapter.
     */
    private int columnWidth;

    /**
     * Supplied by MainActivity rather than inflated here; removeAdView hides it, empties it and
     * detaches it from its parent.
     */
    private FrameLayout adContainer;
    /**
     * Created lazily by the first non-null showAd response, which is why onResume, onPause and
     * onDestroy check it for null.
     */
    private AdManager adManager;

    private MenuItem shareMenuItem;
    // 创建图片时子View的holder
    private HashMap<Integer, RecyclerView.ViewHolder> viewHolderCache;
    /**
     * Request code for the share sheet; onActivityResult acts only on an OK result that carries
     * this code.
     */
    private final int requestCodeShare = 11;

    HomePresenter presenter;
    /**
     * Cast from getActivity() in onCreate, so this fragment only works inside MainActivity; it is
     * cleared in onDestroy.
     */
    MainActivity activity;
    // 断点续传
    private AlertDialog resumeDialog;
    /**
     * Makes showOtaResumePrompt do its pending-file check only on its first call for this fragment
     * instance, even when no file is found.
     */
    private boolean firstResume = true;
    // 固件升级
    private AlertDialog otaDialog;
    /**
     * Assigned only when showOtaDialog first inflates the dialog layout; setOtaProgress uses it
     * directly.
     */
    private ProgressBar otaProgressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registers for menu callbacks so onCreateOptionsMenu runs and the share item can be
        // captured.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);

        activity = (MainActivity) getActivity();
        // The presenter is created before any view exists, so onCreateView can ask it for items
        // straight away.
        presenter = new HomePresenter(this, activity);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.menu_share, menu);
        // Kept so applyTheme can tint the share icon to the theme's text color.
        shareMenuItem = menu.findItem(R.id.menu_share_id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_share_id) {
            // Sharing is refused with a warning while the activity reports it is disconnected; the
            // item is still reported as handled.
            if (activity.isDisconnected()) {
                ToastUtils.showWarning(R.string.amap_da_disconnect);
                return true;
            }
            FIShareSheetActivity.launchFromFragment(this, requestCodeShare);
            return true;
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A canceled result returns early, without reaching the superclass handler.
        if (resultCode == Activity.RESULT_CANCELED) return;

        if (requestCodeShare == requestCode && resultCode == Activity.RESULT_OK) {
            // The share sheet returns the chosen ShareItem under the sharePlatform extra, and its
            // platform value is passed to shareTo.
            ShareItem shareItem = data.getParcelableExtra("sharePlatform");
            shareTo(shareItem.platform);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        refreshLayout = (SwipeRefreshLayout) inflater.inflate(R.layout.fragment_home_layout, container, false);
        recyclerView = refreshLayout.findViewById(R.id.home_recyclerView_id);
        adContainer = activity.getAdContainer();

        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(R.color.colorPrimary);

        layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
        itemSpacing = getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin);

        // Example: a 1080 px wide screen with 24 px padding on each side gives 1032 px of content,
        // so columnWidth is 1032 / 3 = 344.
        int contentWidth = getResources().getDisplayMetrics().widthPixels -
                recyclerView.getPaddingLeft() -
                recyclerView.getPaddingRight();
        columnWidth = contentWidth / 3;
        itemDecoration = new SpacingItemDecoration(itemSpacing);

        recyclerView.setHasFixedSize(false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(itemDecoration);

        // The spinner is started before data arrives; onDataLoaded stops it, and onRefresh relies
        // on the same pairing.
        startRefreshing();

        ArrayList<HomeItem> holders =  presenter.getItems();
        // The adapter field can outlive an earlier view, so it is only built when absent;
        // otherwise its items are replaced.
        if (adapter == null) {
            setupAdapter(holders);
        } else {
            adapter.setItems(holders);
        }

        return refreshLayout;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Show and hide transactions do not trigger onPause or onResume, so presenter polling is
        // paused and resumed here as well.
        super.onHiddenChanged(hidden);
        if (hidden) {
            presenter.pause();
        } else {
            presenter.resume();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        presenter.resume();
        if (adManager != null) adManager.resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        presenter.pause();
        if (adManager != null) adManager.pause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Listeners, adapter and decoration are detached before the fields are nulled, so the null
        // checks in later presenter callbacks turn them into no-ops.
        refreshLayout.setOnRefreshListener(null);
        refreshLayout.setOnRefreshListener(null);

        layoutManager.removeAllViews();
        recyclerView.setAdapter(null);
        recyclerView.removeItemDecoration(itemDecoration);
        presenter.destroy();

        if (adapter != null) adapter.release();
        if (adManager != null) adManager.destroy();

        adapter = null;
        recyclerView = null;
        layoutManager = null;
        shareMenuItem = null;
        refreshLayout = null;
        adContainer = null;
        presenter = null;
        adManager = null;
        activity = null;
    }

    @Override
    public void onItemChildClick(View view, int position) {
        // Dispatch is by the id of the clicked child view; a position with no item ends the
        // handling.
        HomeItem item = adapter.getItem(position);
        if (item == null) return;

        int viewId = view.getId();
        if (viewId == R.id.dashboard_general_layout) {
            openItemDetails(item);
        } else if (viewId == R.id.dashboard_footer_layout) {
            int type = item.type;
            // The footer's item type picks the screen: 301 opens device editing, 302 opens the
            // places list with true.
            if (301 == type) {
                DevicesEditActivity.start(activity);
            } else if (302 == type) {
                FIPlacesActivity.start(activity, true);
            }
        } else if (viewId == R.id.dashboard_section_layout) {
            if (200 == item.type) {
                // The adapter is reset first, the presenter then handles the section click, and
                // finally the whole list is rebound.
                resetItems();
                presenter.onSectionClick();
                adapter.notifyDataSetChanged();
            }
        } else if (viewId == R.id.dashboard_comfort_layout) {
            DeviceItem deviceItem = (DeviceItem)item;
            PhilipsControlActivity.start(activity, deviceItem.device);
        } else if (viewId == R.id.dashboard_purifier_layout) {
            DeviceItem deviceItem = (DeviceItem)item;
            PhilipsControlActivity.start(activity, deviceItem.device);
        } else if (viewId == R.id.dashboard_bulletin_icon_layout) { // 打开天气警报
            if (activity.isDisconnected()) {
                ToastUtils.showWarning(R.string.amap_da_disconnect);
                return;
            }
            // The bulletin view carries its BulletinViewHolder under view_holder_tag; that
            // holder's index selects which of the place's alerts is opened.
            ItemListAdapter.BulletinViewHolder holder = (ItemListAdapter.BulletinViewHolder) view.getTag(R.id.view_holder_tag);
            PlaceItem placeItem = (PlaceItem)item;
            // A null or empty alert list stops here, before the list is indexed.
            if (AppUtils.isEmpty(placeItem.alerts)) return;
            WeatherAlert weatherAlert = placeItem.alerts.get(holder.index);
            FIWebActivity.start(activity, weatherAlert.url, null);
            // 记录
            Analytics.logBulletinClick(weatherAlert.id);
        } else if (viewId == R.id.dashboard_fennobex_layout) {
            // Clicks are ignored until the presenter reports isFennoBexReady.
            if (!presenter.isFennoBexReady()) return;
            DeviceItem deviceItem = (DeviceItem)item;
            FennoBexDetailsActivity.start(getContext(), deviceItem.deviceId);
        }
    }

    // handle click in adapter
    @Override
    public void onPromoteWebClick(View view) {
        // The clicked view's parent is the item's root view, and its RecyclerView.LayoutParams
        // give the adapter position.
        int position = ((RecyclerView.LayoutParams)((View)view.getParent()).getLayoutParams()).getViewAdapterPosition();
        PromoteItem bean = (PromoteItem) adapter.getItem(position);

        // The promote type chooses the target: homelab opens HomeLabActivity from this fragment,
        // web opens the in-app web screen, and any other value goes to AppUtils.openUrl with the
        // application context.
        if ("homelab".equals(bean.type)) {
            HomeLabActivity.start(this, bean.url);
        } else if("web".equals(bean.type)) {
            FIWebActivity.start(activity, bean.url, "");
        } else {
            AppUtils.openUrl(getContext().getApplicationContext(), bean.url);
        }
        Analytics.logPromoteWebClick(bean.id);
    }

    @Override
    public void onPromoteButtonClick(View view) {
        int position = ((RecyclerView.LayoutParams)((View)view.getParent()).getLayoutParams()).getViewAdapterPosition();
        PromoteItem bean = (PromoteItem) adapter.getItemAt(position);
        presenter.handlePromote(bean.id);
        Analytics.logPromoteButtonClick(bean.id);
    }

    @Override
    public void onPromoteSectionClick(View view) {
        int position = ((RecyclerView.LayoutParams)((View)view.getParent()).getLayoutParams()).getViewAdapterPosition();
        PromoteItem bean = (PromoteItem) adapter.getItem(position);
        // Only collapsible promote cards react; the expanded flag is flipped, logged, and only
        // that row is rebound.
        if (!bean.collapsible) return;

        bean.expanded = !bean.expanded;
        if (bean.expanded) {
            Analytics.logPromoteExpand(bean.id);
        } else {
            Analytics.logPromoteCollapse(bean.id);
        }
        adapter.notifyItemChanged(position);
    }

    @Override
    public void onRefresh() {
        // Polling is stopped with false before reloading; the spinner started by the pull gesture
        // is stopped later in onDataLoaded.
        if (presenter != null) {
            presenter.stopPolling(false);
            presenter.refresh();
        }
    }

    @Override
    public void onFirmwareFlashed(boolean flashed, boolean customFW) {
        // The progress dialog is dismissed first; on success customFW swaps the flash-succeeded
        // text for the restore-succeeded text.
        dismissOtaDialog();
        int textId;
        if (flashed) {
            textId = R.string.FennoBex_FlashFirmwareSucceeded;
            if (customFW) {
                textId = R.string.FennoBex_FirmwareRestoreSucceeded;
            }
            ToastUtils.showMessage(textId);
        }
        else {
            textId = R.string.FennoBex_FlashFirmwareFailed;
            ToastUtils.showMessage(textId);
        }
    }

    public void stopPolling() {
        if (presenter != null) presenter.stopPolling(false);
    }

    @Override
    public void refreshAllItems() {
        // The null checks cover callbacks that arrive before the view is built or after onDestroy.
        if (recyclerView != null && adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    // 所有需要轮询的View，停止轮询, 同步设备时
    @Override
    public void onSyncStarted() {
        // During a sync the ad container is taken out of the layout and polling is stopped with
        // true, unlike the false used by refresh and stopPolling.
        removeAdView();
        // 停止定时器
        if (presenter != null) presenter.stopPolling(true);
    }

    @Override
    public void onDataLoaded(ArrayList<HomeItem> items) {
        // The spinner stops even for an empty result, but a null or empty list leaves the current
        // adapter contents unchanged.
        stopRefreshing();
        if (AppUtils.isEmpty(items)) return;
        if (adapter == null) {
            setupAdapter(items);
        } else {
            adapter.setItems(items);
        }
    }

    @Override
    public void refreshFennoBexItem() {
        if (recyclerView == null || adapter == null) return;
        // findViewWithTag only searches the views attached to the RecyclerView, so a card scrolled
        // off-screen is skipped.
        View view = recyclerView.findViewWithTag("philips_fennobex");
        if (view == null) return;

        RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(view);
        int position = holder.getAdapterPosition();
        // A negative adapter position, such as RecyclerView.NO_POSITION for a holder being
        // removed, aborts the rebind.
        if (position < 0) return;

        // Binding the holder directly redraws the visible card at once, without routing a change
        // notification through the adapter.
        adapter.bindViewHolder(holder, position);
    }

    @Override
    public void showAd(ApiResponse response, LatestBean latestBean) {
        if (response == null) return;
        // The provider string selects the AdManager call; two provider values both use
        // showDomobAd, "none" removes the container, and an unrecognised provider leaves the ad as
        // it is.
        if (adManager == null) adManager = AdManager.create(activity);

        if ("BlueFocus".equals(response.provider)) {
            adManager.showBlueFocusAd(adContainer, latestBean);
        } else if ("domob_pmp".equals(response.provider)) {
            adManager.showDomobAd(adContainer, latestBean);
        } else if ("domob".equals(response.provider)) {
            adManager.showDomobAd(adContainer, latestBean);
        } else if ("admob".equals(response.provider)) {
            adManager.showAdmobAd(adContainer);
        } else if ("custom".equals(response.provider)) {
            adManager.showCustomAd(adContainer, response.content);
        } else if ("none".equals(response.provider)) {
            removeAdView();
        }
    }

    // 刷新设备对应的item
    @Override
    public DeviceBean updateDevice(AirDevice airDevice) {
        if (recyclerView == null || adapter == null) return null;
        // The device's card is found by its view tag. Its name and device info are copied into the
        // DeviceItem, and the item's device is returned, or null when the card is not attached.
        View view = recyclerView.findViewWithTag(airDevice.getViewTag());
        if (view == null) return null;

        RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(view);
        int position = holder.getAdapterPosition();
        if (position < 0) return null;

        DeviceItem bean = (DeviceItem) adapter.getItem(position);
        bean.name = airDevice.getName();
        bean.update(airDevice.getDeviceInfo());
        // If the update changed the item's viewType, notifyItemChanged lets RecyclerView supply a
        // holder of the matching type; otherwise the existing holder is rebound in place.
        if (bean.viewType != holder.getItemViewType()) { // 不相等的时候
            adapter.notifyItemChanged(position);
        } else { // 相等的时候
            adapter.bindViewHolder(holder, position);
        }

        return bean.device;
    }

    @Override
    public void resetItems() {
        adapter.reset();
    }

    // 显示同步提示
    private void showSyncPrompt() {
        // Shown only when the presenter asks for it; the single button just closes it, and back
        // closes it but touching outside does not.
        if (!presenter.shouldShowSyncPrompt()) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.Login_SyncPromptTitlePhilips);
        builder.setMessage(R.string.Login_SyncPromptMessagePhilips);
        builder.setPositiveButton(R.string.Text_GotIt, null);
        Dialog dialog = builder.create();
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    // 显示Fix420登录提示
    private void showFirmwareFixPrompt() {
        if (!presenter.shouldShowFix420Prompt()) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.Login_Fix420Title);
        builder.setMessage(R.string.Login_Fix420Message);
        // The login button runs Fix420LoginListener with this fragment; cancel only closes the
        // dialog.
        builder.setPositiveButton(R.string.Login_PhilipsLogin, new Fix420LoginListener(this));
        builder.setNegativeButton(R.string.Text_Cancel, null);
        Dialog dialog = builder.create();
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    @Override
    public void showStartupPrompts() {
        // The sync prompt is created first; each prompt checks its own presenter condition, so
        // either, both or neither may appear.
        showSyncPrompt();
        showFirmwareFixPrompt();
    }

    // 升级过程中的进度条
    final void showOtaDialog() {
        // The dialog and its progress bar are built once and then reused. The dialog cannot be
        // cancelled by the user and is closed only through dismissOtaDialog, which
        // onFirmwareFlashed calls.
        if (otaDialog == null) {
            LayoutInflater inflater = getLayoutInflater();
            View layout = inflater.inflate(R.layout.philips_fennobex_ota_dialog, null, false);
            otaProgressBar = layout.findViewById(R.id.fennobex_ota_progressbar);

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setView(layout);
            builder.setCancelable(false);
            otaDialog = builder.create();
        }
        if (!otaDialog.isShowing()) {
            otaDialog.show();
        }
    }

    // 隐藏升级过程中的进度条
    private void dismissOtaDialog() {
        if (otaDialog != null && otaDialog.isShowing()) {
            otaDialog.dismiss();
        }
    }

    @Override
    public void setOtaProgress(int progress) {
        // Assumes showOtaDialog has already run, because the progress bar is created together with
        // the dialog.
        otaProgressBar.setProgress(progress);
    }

    // 断点续传
    @Override
    public void showOtaResumePrompt() {
        if (!firstResume) return;
        firstResume = false;
        // Whether or not a file is found, the flag is already cleared, so later calls return at
        // once. The OK button hands the file to OtaResumeListener, and cancel only closes the
        // prompt.
        File file = presenter.getPendingOtaFile();
        if (file == null) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(false);
        builder.setMessage(R.string.FennoBex_OTAResumePrompt);
        builder.setNegativeButton(R.string.Text_Cancel, null);
        builder.setPositiveButton(R.string.Text_Ok,  new OtaResumeListener(this, file));
        resumeDialog = builder.create();
        resumeDialog.show();
    }

    private void stopRefreshing() {
        // Checking the current state avoids redundant setRefreshing calls, and the null check
        // covers calls made after onDestroy.
        if (refreshLayout != null && refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(false);
        }
    }

    private void startRefreshing() {
        if (refreshLayout != null && !refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(true);
        }
    }

    private void setupAdapter(ArrayList<HomeItem> items) {
        // Column width and the click listener are set before the adapter is attached, so the first
        // bind already has them.
        adapter = new ItemListAdapter(items, activity);
        adapter.setColumnWidth(columnWidth);
        adapter.setOnItemActionListener(this);
        recyclerView.setAdapter(adapter);
    }

    private void removeAdView() {
        if (adContainer == null) return;
        adContainer.setVisibility(View.GONE);
        // Each step is skipped when already done: children are removed only if present, and
        // detaching happens only while the container still has a parent.
        if (adContainer.getChildCount() > 0) {
            adContainer.removeAllViews();
        }

        ViewParent parent = adContainer.getParent();
        if (parent == null) return;

        ViewGroup group = (ViewGroup) parent;
        group.removeView(adContainer);
    }

    private void openItemDetails(HomeItem item) {
        // Types 103 and 108 are cast to DeviceItem and 102 to PlaceItem. Their bodies open monitor
        // details, place details with the place and its latest data, or the device control screen;
        // any other type opens nothing.
        switch (item.type) {
            case 103:
                DeviceItem monitorItem = (DeviceItem) item;
                MonitorDetailsActivity.start(getContext(), monitorItem.device);
                break;
            case 102:
                PlaceItem placeItem = (PlaceItem) item;
                FIPlaceDetailActivity.start(activity, placeItem.place, placeItem.latest);
                break;
            case 108:
                DeviceItem purifierItem = (DeviceItem) item;
                PhilipsControlActivity.start(activity, purifierItem.device);
                break;
            default:
                break;
        }
    }

    public void applyTheme(int bgColor, int textColor, int dividerColor) {
        adapter.setColors(textColor, dividerColor);
        // Setting the adapter again drops the current item views, so every card is rebound with
        // the new colors. This needs the adapter, view and share menu item to exist.
        recyclerView.setAdapter(adapter);
        recyclerView.setBackgroundColor(bgColor);
        DrawableCompat.setTint(shareMenuItem.getIcon(), textColor);
    }



    /**
     *      对数据进行截图分享
     */
    // 构建要分享的文本
    public String buildShareText() {
        // Walks every adapter item. Type 102 adds the place name plus its primary and secondary
        // readings, then " ,"; type 103 adds the device name and its first reading, then ", ";
        // other types add nothing.
        if (adapter == null) return "";
        HomeItem item;
        PlaceItem placeItem;
        DeviceItem deviceItem;
        ReadingBean readingBean;
        LatestBean latestBean;
        StringBuilder str = new StringBuilder();
        int count = adapter.getItemCount();
        int itemType;

        for (int i = 0; i < count; i ++) {
            item = adapter.getItem(i);
            itemType = item.type;
            if (102 == itemType) {
                placeItem = (PlaceItem) item;
                readingBean = placeItem.latest.getPrimaryReading();
                str.append(String.format("%s: ", placeItem.place.name));
                // Example: place "Home" with primary reading PM2.5 35 ug/m3 and no secondary gives
                // "Home:  PM2.5 35 ug/m3  ," because of the padding spaces in both formats.
                if (readingBean != null) str.append(String.format(" %s %s %s ", readingBean.name, readingBean.value, readingBean.unit));
                readingBean = placeItem.latest.getSecondaryReading();
                if (readingBean != null) str.append(String.format("%s %s %s", readingBean.name, readingBean.value, readingBean.unit));
                str.append(" ,");
            } else if (103 == itemType) {
                deviceItem = (DeviceItem) item;
                latestBean = deviceItem.device.latest;
                if (latestBean != null) {
                    ReadingBean bean = latestBean.getReading(0);
                    if (bean != null) {
                        str.append(String.format("%s: %s %s %s, ", deviceItem.name, bean.name, bean.value, bean.unit));
                    }
                }
            }
        }
        return str.toString();
    }


    // 构建分享图片; 返回本地路径
    public String buildShareImage() {
        // Total height is toolbar height plus footer height plus, for each item, its bitmap height
        // plus itemSpacing. Example: a 168 px toolbar, 200 px footer and three 300 px items with
        // 32 px spacing give 168 + 200 + 3 × 332 = 1364 px.
        if (adapter == null) return null;

        final int activityMargin = getResources().getDimensionPixelSize(R.dimen.home_horizontal_margin);
        // Items are measured at the RecyclerView width minus both margins, e.g. 1080 − 2 × 48 =
        // 984 px, and drawn at x = activityMargin.
        final int recyclerMaxWidth = recyclerView.getWidth() - 2 * activityMargin;
        final int footerHeight = getResources().getDimensionPixelSize(R.dimen.share_footer_height);

        // use toolbar's real height
        int recyclerTop = activity.toolbar.getHeight();
        boolean island = AppUtils.isTablet(getContext());
        // 平板默认960，手机是recyclerView的宽度
        int width = island ? 960 : recyclerView.getWidth();
        int height = recyclerTop + footerHeight;
        int itemCount = adapter.getItemCount();
        Canvas canvas;
        Bitmap itemBitmap;
        Paint paint;

        // 缓存
        int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024L) / 8;
        LruCache<String, Bitmap> lruCache = new LruCache<>(cacheSize);

        // 测量子View的height
        for (int i = 0; i < itemCount; i ++) {
            // Every item is rendered before the output bitmap is allocated, because the output
            // height depends on all item heights.
            itemBitmap = measureItemBitmap(i, recyclerMaxWidth);
            height += itemBitmap.getHeight() + itemSpacing;
            lruCache.put("" + i, itemBitmap);
        }

        // 保存截图的bitmap
        Bitmap shareBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(shareBitmap);
        // 设置背景色
        canvas.drawColor(activity.getAttrColor(R.attr.colorHomeBackground));

        // 绘制activity toolbar
        activity.toolbar.draw(canvas);

        paint = new Paint();
        paint.setFilterBitmap(true);
        paint.setAntiAlias(true);

        // 绘制RecyclerView中的item
        for (int i = 0; i < itemCount; i ++) {
            itemBitmap = (Bitmap)lruCache.get("" + i);
            // A bitmap missing from the cache is skipped, and no vertical space is advanced for
            // it.
            if (itemBitmap == null) continue;

            canvas.drawBitmap(itemBitmap, activityMargin, recyclerTop, paint);
            recyclerTop += itemBitmap.getHeight() + itemSpacing;
            // Each item bitmap is recycled right after it is drawn, so only the output bitmap
            // stays alive afterwards.
            itemBitmap.recycle();
        }

        // 绘制分享的底部标签
        canvas.save();
        // The footer is drawn just below the last item; save and restore keep the translation from
        // affecting later drawing.
        canvas.translate(0, recyclerTop);
        AppUtils.createShareFooter(getContext(), width, footerHeight).draw(canvas);
        canvas.restore();

        // save bitmap to filesystem and return path
        String filename = String.format("%s.png", System.currentTimeMillis());
        // The file is named after the current time in milliseconds; the returned path comes from
        // BitmapFileUtils and is passed to ShareHelper.
        String path = BitmapFileUtils.saveBitmap(filename, shareBitmap);

        // recycle
        shareBitmap.recycle();
        // Clearing the holder cache after each image means the next share creates fresh holders.
        if (viewHolderCache != null) viewHolderCache.clear();

        return path;
    }

    /**
     * Keeps one ViewHolder per view type, created with recyclerView as parent but never attached,
     * and binds the requested position into it. The view is measured at exactly width and laid out
     * off-screen, and its drawing cache is copied to a bitmap.
     */
    private Bitmap measureItemBitmap(int position, int width) {
        if (viewHolderCache == null) {
            viewHolderCache = new HashMap<>();
        }

        int type = adapter.getItemViewType(position);
        RecyclerView.ViewHolder holder = viewHolderCache.get(type);
        if (holder == null) {
            holder = adapter.createViewHolder(recyclerView, type);
            viewHolderCache.put(type, holder);
        }
        // if holder's instanceOf MixViewHolder , need to remove its subViews before rebind
        if (2 == type) {  //  ItemType.MIXED
            ItemListAdapter.MixedViewHolder mixedHolder = (ItemListAdapter.MixedViewHolder)holder;
            // Binding a mixed holder adds child views to its container, so a reused holder would
            // stack old children without this clear.
            mixedHolder.container.removeAllViews();
        }
        adapter.onBindViewHolder(holder, position);

        int itemHeight = holder.itemView.getLayoutParams().height;
        int widthMode = View.MeasureSpec.EXACTLY;
        int heightMode = View.MeasureSpec.EXACTLY;

        // measure the height unbounded if itemHeight is not a fixed size
        if (itemHeight < 1) {
            itemHeight = 0;
            heightMode = View.MeasureSpec.UNSPECIFIED;
        }

        holder.itemView.measure(
                View.MeasureSpec.makeMeasureSpec(width, widthMode),
                View.MeasureSpec.makeMeasureSpec(itemHeight, heightMode));

        holder.itemView.layout(0, 0, holder.itemView.getMeasuredWidth(), holder.itemView.getMeasuredHeight());
        holder.itemView.setDrawingCacheEnabled(true);
        holder.itemView.buildDrawingCache();
        // The drawing cache is copied because it is destroyed on the next line.
        Bitmap bitmap = Bitmap.createBitmap(holder.itemView.getDrawingCache());
        holder.itemView.destroyDrawingCache();

        return bitmap;
    }

    // 分享图片文本
    private void shareTo(SHARE_MEDIA media) {
        // The image is built before the text, and both reflect the adapter's current items;
        // "dashboard" is passed to ShareHelper with them.
        String imagePath = buildShareImage();
        String content = buildShareText();
        ShareHelper.Parameter parameter = ShareHelper.Parameter.createTextShare(media, imagePath, content, "dashboard");
        ShareHelper.getInstance().share(getActivity(), parameter);
    }



    @Override
    public String getPageName() {return "AIHomeFragment";}
}
