/*
 * Drives the remove-ads screen: each public action starts an AsyncTask that calls the API client
 * on a background thread and reports back through the RemoveAdsView callbacks on the UI thread. A
 * purchase comes from one of three paths: an Alipay payment, a redeem code or a Google Play
 * purchase time. Each path records the purchase on the account through savePayment and, on
 * success, unlocks ads through the app flag and a broadcast. Start methods show the loading
 * dialog, and each task's completion callback dismisses it. release cancels running tasks and
 * drops every reference, so it belongs at the end of the screen's life.
 */
package app.ads;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;

import app.api.BravoTiaApiClient;
import app.api.BaseResponse;
import app.api.PriceResponse;
import app.api.UnlockResponse;
import app.db.Preferences;
import app.util2.Log2;
import app.util2.ViewUtils;

import com.alipay.sdk.app.PayTask;
import com.galrilor.airindex.App;
import com.galrilor.airindex.R;
import com.galrilor.airindex.activity.FIRemoveADActivity;
import com.galrilor.airindex.bean.AccountBean;
import com.galrilor.airindex.bean.AlipayOrder;
import com.galrilor.airindex.bean.AppConfig;

import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Date;

import org.json.JSONException;

import ads.AppEvents;

public class RemoveAdsPresenter {

    private RemoveAdsView view;
    /**
     * Application context, so the unlock broadcast does not depend on the activity; the activity
     * itself is kept only because PayTask is built from it.
     */
    private Context context;
    private FIRemoveADActivity activity;
    private App app;
    private BravoTiaApiClient apiService;
    private Preferences adRemovalStore;

    /**
     * Latest task of each kind, kept so release can cancel it; starting a new task replaces the
     * reference without cancelling the previous one.
     */
    private FetchNoticeTask mNoticeTask;
    private FetchConfigTask mConfigTask;
    private AlipayPayTask mAlipayTask;
    private RedeemCodeTask mRedeemTask;
    private PlayStoreSaveTask mPlayStoreTask;
    /***********支付宝相关********************/
    private PayResult payResult;
    /**
     * Created lazily on the first payment and reused for later ones.
     */
    private PayTask payTask;

    public RemoveAdsPresenter(RemoveAdsView view, FIRemoveADActivity activity) {
        this.view = view;
        this.context = activity.getApplicationContext();
        this.activity = activity;
        this.app = App.Companion.getInstance();
        this.apiService = BravoTiaApiClient.getInstance(context);
        this.adRemovalStore = Preferences.getInstance();
    }

    //****************Google Play相关****************
    public void savePlayStorePurchase(long purchaseTime) {
        view.showLoadingDialog();
        mPlayStoreTask = new PlayStoreSaveTask(purchaseTime);
        mPlayStoreTask.execute();
    }

    public void loadNotice() {
        mNoticeTask = new FetchNoticeTask();
        mNoticeTask.execute();
    }

    public void redeemCode(String code) {
        AppEvents.trackPurchaseRestoreBegin();
        view.showLoadingDialog();
        mRedeemTask = new RedeemCodeTask(code, app.getApiToken());
        mRedeemTask.execute();
    }

    /*********************支付宝相关********************/
    public void payWithAlipay() {
        AppEvents.trackPurchaseBegin();
        view.showLoadingDialog();
        if (payTask == null) {
            payTask = new PayTask(activity);
        }
        mAlipayTask = new AlipayPayTask();
        // The API token becomes params[0] in AlipayPayTask.doInBackground; without it the task
        // returns null and the view gets the pay-fail error.
        mAlipayTask.execute(app.getApiToken());
    }

    public void fetchConfig() {
        view.showLoadingDialog();
        mConfigTask = new FetchConfigTask();
        mConfigTask.execute();
    }

    public Date getExpiryDate() {
        AccountBean mAccount = app.getIndexConfig();
        if (mAccount == null)
            return null;

        return mAccount.getExpireTime();
    }

    /**
     * The app flag set by unlockAds wins; otherwise the answer comes from the account's isExpired
     * result, and it is false when there is no account.
     */
    public boolean isAdFree() {
        if (app.isNotifyEnabled())
            return true;

        AccountBean mAccount = app.getIndexConfig();
        if (mAccount == null)
            return false;

        return mAccount.isExpired();
    }

    public boolean hasAccount() {
        return app.getIndexConfig() != null;
    }

    /**
     * Shows the price text as a notice, and shows nothing when the server returns an empty value.
     */
    private class FetchNoticeTask extends AsyncTask<Void, Integer, String> {
        @Override
        protected String doInBackground(Void... params) {
            PriceResponse res = apiService.fetchPrice();
            return res.price;
        }

        @Override
        protected void onPostExecute(String s) {
            if (TextUtils.isEmpty(s))
                return;

            view.showNotice(s);
        }
    }

    /**
     * The notice is read only when the price request succeeds; the account config is then fetched
     * using the locally stored account.
     */
    private class FetchConfigTask extends AsyncTask<Void, Void, AccountBean> {

        private String notice;

        @Override
        protected AccountBean doInBackground(Void... params) {
            PriceResponse price = apiService.fetchPrice();
            if (price.isSuccess())
                notice = price.price;

            AccountBean mConfig = app.getIndexConfig();
            AccountBean mZone = apiService.getConfig(mConfig);
            return mZone;
        }

        @Override
        protected void onPostExecute(AccountBean mZone) {
            view.dismissLoadingDialog();
            if (!TextUtils.isEmpty(notice))
                view.showNotice(notice);

            if (!mZone.isSuccess()) {
                view.showConfigError(String.format("GET CONFIG FAILED [%s]", mZone.getStatus()));
            }
        }
    }

    /**
     * On success the unlock is followed by a savePayment upload, and the upload's response
     * replaces the unlock response.
     */
    private class RedeemCodeTask extends AsyncTask<Void, Integer, BaseResponse> {
        private String account;
        private String code;

        public RedeemCodeTask(String account, String code) {
            this.account = account;
            this.code = code;
        }

        @Override
        protected BaseResponse doInBackground(Void... params) {
            BaseResponse res = apiService.unlockPayment(account, code);
            if (res.isSuccess()) {
                try {
                    // If savePayment throws, the catch falls through and the successful unlock
                    // response is still returned, so the view reports success without the upload.
                    return savePayment("alipay", getPurchaseDate());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return res;
        }

        @Override
        protected void onPostExecute(BaseResponse baseResponse) {
            view.dismissLoadingDialog();
            if (baseResponse.isSuccess()) {
                unlockAds();
                // Persists the ad-removal state after the app flag is set.
                adRemovalStore.save();
                view.onPaymentResult(true, null);
                AppEvents.trackPurchaseDone();
            } else {
                int status = baseResponse.getStatus();
                // Statuses 1 and 2 carry a server message to show
                if (baseResponse instanceof UnlockResponse) {
                    if (status == 1
                            || status == 2) {
                        UnlockResponse mRes = (UnlockResponse) baseResponse;
                        String msg = mRes.getMessage();
                        view.onPaymentResult(false, msg);
                        return;
                    }
                }

                // Status 3 gets the fetch-failure message; any other failing status, including 1
                // or 2 on a non-UnlockResponse, gets the invalid-request message.
                if (status == 3) {
                    view.onPaymentResult(false, context.getString(R.string.network_obtain_data_fail));
                } else {
                    view.onPaymentResult(false, context.getString(R.string.network_request_invalid));
                }
            }
        }
    }

    private class AlipayPayTask extends AsyncTask<String, Boolean, PayResult> {

        /**
         * Builds the order string from the account's userId, signs its UTF-8 bytes with
         * SHA1withRSA using a Base64 PKCS8 RSA key, then appends the Base64 signature
         * (URL-encoded) and sign_type. Any exception gives null, which doInBackground treats as a
         * failed payment.
         */
        private String signOrderInfo(AlipayOrder alipayOrder) {
            try {
                String userId = app.getIndexConfig().userId;
                String orderInfo = alipayOrder.buildPayParams(userId);

                String ALIPAY_PRIVATE = "YOUR_ALIPAY_PRIVATE_KEY";
                byte[] keyBytes = Base64.decode(ALIPAY_PRIVATE, Base64.NO_WRAP);

                PKCS8EncodedKeySpec e = new PKCS8EncodedKeySpec(keyBytes);
                KeyFactory keyFactory = KeyFactory.getInstance("RSA");
                PrivateKey priKey = keyFactory.generatePrivate(e);

                Signature signature = Signature.getInstance("SHA1WithRSA");
                signature.initSign(priKey);
                signature.update(orderInfo.getBytes("UTF-8"));
                byte[] signed = signature.sign();
                String base64Str = Base64.encodeToString(signed, Base64.NO_WRAP);

                String result = String.format("%s&sign=\"%s\"&sign_type=\"RSA\"", orderInfo, URLEncoder.encode(base64Str, "UTF-8"));
                return result;
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected PayResult doInBackground(String... params) {
            if (params == null || params.length <= 0)
                return null;

            // An order that fails to create is reported as result code 6002, so the view shows the
            // connection-failure message instead of trying to pay.
            AlipayOrder order = apiService.createAlipayOrder(params[0]);
            if (!order.isSuccess()) {
                payResult = new PayResult(null);
                payResult.resultCode = "6002";
                return payResult;
            }

            String orderInfo = signOrderInfo(order);
            if (TextUtils.isEmpty(orderInfo)) {
                return null;
            }

            // Dismisses the loading dialog on the UI thread before pay, which shows the payment UI
            // and blocks this background thread until the user finishes.
            publishProgress(false);
            String result = payTask.pay(orderInfo, true);
            payResult = new PayResult(result);
            if ("9000".equals(payResult.resultCode)) {
                payResult.userId = order.code;

                // Ads are unlocked before the purchase is uploaded, so the unlock holds even if
                // savePayment later fails; the dialog is shown again while the upload runs.
                unlockAds();
                publishProgress(true);

                try {
                    savePayment("alipay", getPurchaseDate());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return payResult;
        }

        @Override
        protected void onPostExecute(PayResult result) {
            // Result codes not listed below produce no message and no callback beyond dismissing
            // the dialog.
            view.dismissLoadingDialog();
            if (result != null) {
                String resultCode = result.resultCode;
                if ("9000".equals(resultCode)) {
                    view.onUnlockSuccess();
                    AppEvents.trackPurchaseDone();
                } else {
                    if ("6001".equals(resultCode)) {
                        // 6001	用户中途取消
                        view.showError(R.string.remove_ads_pay_cancel);
                    } else if ("6002".equals(resultCode)) {
                        // 6002	网络连接出错
                        view.showError(R.string.network_connection_fail);
                    } else if ("4000".equals(resultCode)) {
                        // 4000	支付失败
                        view.showError(R.string.remove_ads_pay_fail);
                    } else if ("8000".equals(resultCode)) {
                        // 8000	正在处理中
                        view.onPaymentPending();
                    }
                }
            } else {
                view.showError(R.string.remove_ads_pay_fail);
            }
        }

        @Override
        protected void onProgressUpdate(Boolean... values) {
            // false hides the dialog before the payment UI appears; true shows it again for the
            // post-payment upload.
            if (values[0]) {
                view.showLoadingDialog();
            } else {
                view.dismissLoadingDialog();
            }
        }
    }

    /**
     * Unlike the Alipay path, ads are unlocked only after the upload succeeds; any exception
     * becomes null and shows the connection-failure message.
     */
    private class PlayStoreSaveTask extends AsyncTask<Void, Void, BaseResponse> {

        private long timestamp;

        public PlayStoreSaveTask(long purchaseTime) {
            this.timestamp = purchaseTime;
        }

        @Override
        protected BaseResponse doInBackground(Void... params) {
            try {
                // The purchase time is taken as milliseconds since the epoch, as Date(long)
                // expects.
                return savePayment("playstore", new Date(timestamp));
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(BaseResponse s) {
            view.dismissLoadingDialog();
            if (s != null && s.isSuccess()) {
                unlockAds();
                view.onUnlockSuccess();
                AppEvents.trackPurchaseDone();
            } else {
                view.showError(R.string.network_connection_fail);
            }
        }
    }

    /**
     * Runs on background threads and needs an account from getIndexConfig; the account is updated
     * in memory with the payment type and both dates, then uploaded, and the upload's response is
     * returned.
     */
    private BaseResponse savePayment(String type, Date purchaseTime) throws JSONException {
        // The expiry is the purchase time truncated by startOfDay, so for a purchase at 15:30 the
        // expiry string holds 00:00 of that same day.
        Date expire = ViewUtils.startOfDay(purchaseTime);
        String expireDate = ViewUtils.formatDate(expire, 0);
        String purchaseDate = ViewUtils.formatDate(purchaseTime, 0);

        Log2.logVerbose("D-Purchase", String.format("Save payment to account(%s) - %s, %s", type, purchaseTime, expire));

        AccountBean account = app.getIndexConfig();
        account.updateProfile(type, purchaseDate, expireDate);
        BaseResponse res = apiService.uploadConfig(account);
        return res;
    }

    /**
     * Tasks are cancelled before references are cleared; a task cancelled with cancel(true) gets
     * onCancelled instead of onPostExecute, so it does not reach the cleared view.
     */
    public void release() {
        cancelAlipayTask();
        cancelConfigTask();
        cancelNoticeTask();
        cancelRedeemTask();
        cancelPlayStoreTask();

        app = null;
        view = null;
        apiService = null;
        activity = null;
        context = null;
        adRemovalStore = null;
    }

    private void cancelConfigTask() {
        if (isTaskRunning(mConfigTask)) {
            mConfigTask.cancel(true);
        }
        mConfigTask = null;
    }

    private void cancelNoticeTask() {
        if (isTaskRunning(mNoticeTask)) {
            mNoticeTask.cancel(true);
        }
        mNoticeTask = null;
    }

    private void cancelAlipayTask() {
        if (isTaskRunning(mAlipayTask)) {
            mAlipayTask.cancel(true);
        }
        mAlipayTask = null;
    }

    private void cancelPlayStoreTask() {
        if (isTaskRunning(mPlayStoreTask)) {
            mPlayStoreTask.cancel(true);
        }
        mPlayStoreTask = null;
    }

    private void cancelRedeemTask() {
        if (isTaskRunning(mRedeemTask)) {
            mRedeemTask.cancel(true);
        }
        mRedeemTask = null;
    }

    /**
     * True only for a non-null task that is not cancelled and is still PENDING or RUNNING.
     */
    private boolean isTaskRunning(AsyncTask task) {
        return task != null
                && !task.isCancelled()
                && task.getStatus() != AsyncTask.Status.FINISHED;
    }

    /**
     * Prefers the server's app config time, then the app's stored config, and finally the device
     * clock, so a purchase still gets a date when offline.
     */
    private Date getPurchaseDate() {
        AppConfig appConfig = apiService.fetchConf("app", null);
        if (!appConfig.isSuccess()) {
            appConfig = app.getBrandRegistry();
        }

        if (appConfig == null || !appConfig.isSuccess()) {
            appConfig = AppConfig.getInstance();
            appConfig.now = new Date();
        }

        return appConfig.now;
    }

    /**
     * Can run on a background thread (the Alipay path) or the UI thread; it sets the flag that
     * isAdFree checks first, then broadcasts the unlock action to any registered receivers.
     */
    private void unlockAds() {
        app.setNotifyEnabled(true);
        /*
         * 发送解锁广告广播
         */
        Intent intent = new Intent("com.galrilor.airindex.UNLOCK");
        context.sendBroadcast(intent);
    }

    /**
     * Parses the semicolon-separated string returned by PayTask.pay; only resultStatus is kept,
     * and it stays 4000 when the string is empty or has no semicolon.
     */
    private class PayResult {

        String resultCode;
        String userId;

        public PayResult(String resultObj) {
            resultCode = "4000";
            Log2.logVerbose("D-Purchase", String.format("AIPay raw result = %s", resultObj));
            if (TextUtils.isEmpty(resultObj))
                return;

            if (resultObj.contains(";")) {
                String[] resultParams = resultObj.split(";");
                for (String resultParam : resultParams) {
                    if (resultParam.startsWith("resultStatus")) {
                        resultCode = extractField(resultParam, "resultStatus");
                    }
                    // A resultStatus segment also starts with result, so this branch runs for it
                    // as well; the values extracted here and for memo are discarded.
                    if (resultParam.startsWith("result")) {
                        extractField(resultParam, "result");
                    }
                    if (resultParam.startsWith("memo")) {
                        extractField(resultParam, "memo");
                    }
                }
            }
        }

        /**
         * Returns the text between the key's opening brace and the segment's last closing brace,
         * e.g. for resultStatus={9000} the prefix length 14 gives begin 14, the last brace is at
         * 18, and substring(14, 18) yields 9000.
         */
        private String extractField(String src, String key) {
            String prefix = String.format("%s={", key);
            int start = src.indexOf(prefix);
            final int begin = start + prefix.length();
            int end = src.lastIndexOf("}");
            return src.substring(begin, end);
        }
    }

    /**
     * Screen callbacks: the task callbacks call them on the UI thread, and the public start
     * methods call showLoadingDialog on the caller's thread.
     */
    public interface RemoveAdsView {

        void showError(int errorText);

        void showNotice(String notice);

        void showLoadingDialog();

        void dismissLoadingDialog();

        void showConfigError(String msg);

        void onUnlockSuccess();

        void onPaymentPending();

        void onPaymentResult(boolean success, String result);
    }
}
