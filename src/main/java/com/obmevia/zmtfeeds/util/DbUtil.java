/*
 * Keeps the ad action log in the local database so it can be reported later, with one row for each
 * show or click of an item in a request. insertShowAd and insertClickAd each add a row only if the
 * table has no row with the same request id, item id and action. resetWinDb records the result
 * code of each win-notice URL in a show row's JSON. sendLog promotes show rows whose win notices
 * are settled, deletes expired or finished rows, then locks and returns the rows that can be sent.
 * resetLogDb is meant to run after that send, to unlock those rows and record the outcome.
 */
package com.obmevia.zmtfeeds.util;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obmevia.zmtfeeds.common.ZMTAppConst;
import com.obmevia.zmtfeeds.dao.ActionsDao;
import com.obmevia.zmtfeeds.dao.ActionsEntity;
import com.obmevia.zmtfeeds.dao.WinnoticeEntity;
import com.obmevia.zmtfeeds.model.ZMTItemBean;
import com.obmevia.zmtfeeds.model.ZMTItemProBean;
import com.obmevia.zmtfeeds.model.ZMTUserDAO;

import java.util.ArrayList;

public class DbUtil {

    /**
     * Log tag for insert, resetWinDb and sendLog; sendLog also logs one line under a separate tag.
     */
    private String TAG = "DbUtil";

    /**
     * 写入数据库
     * @param requestId 本次请求的Id
     * @param itemId searchKey:clickUrl
     * @param url winNotice的url值
     * @param actionsEntities 新建的日志添加到该列表
     * @param logStatus 日志发送状态。-1：暂不发送；0：表示可以发送；>0：表示发送的次数
     * @param action 1:展现；2：点击
     */
    private void insert(String requestId, String itemId, ArrayList<String> url, ArrayList<ActionsEntity> actionsEntities, int logStatus, int action) {
        // Builds the row in memory only and appends it to actionsEntities; the caller writes that
        // list to the database.
        try{
            ActionsEntity actionsEntity = new ActionsEntity();
            actionsEntity.setRequestId(requestId);
            actionsEntity.setItemId(itemId);
            actionsEntity.setItemType(2);
            actionsEntity.setAction(action);
            // Stored in whole seconds, cast to int, so sendLog can compare it with its own
            // seconds-based clock and keep-interval.
            actionsEntity.setActionTime((int) (System.currentTimeMillis() / 1000));
            ArrayList<WinnoticeEntity> winnoticeEntityArrayList = new ArrayList<>();
            // A null URL list gives an empty JSON array "[]". Every URL starts with code 0, which
            // sendLog reads as a result that has not arrived yet.
            for(int i = 0; url != null && i < url.size(); i ++){
                WinnoticeEntity winnoticeEntity = new WinnoticeEntity(url.get(i), 0);
                winnoticeEntityArrayList.add(winnoticeEntity);
            }
            actionsEntity.setWinnotice(new Gson().toJson(winnoticeEntityArrayList));
            actionsEntity.setLogStatus(logStatus);
            actionsEntity.setIsLocked(ZMTAppConst.LOG_UN_LOCKED);
            // Any exception leaves the list unchanged, so the caller sees no new row and writes
            // nothing.
            actionsEntities.add(actionsEntity);
        }catch(Exception e){
            Log.e(TAG, "insert failed", e);
        }
    }

    /**
     * 记录点击日志
     */
    public void insertClickAd(Context context, ZMTItemProBean itemProBean) {
        // Exceptions are swallowed, so a failed lookup or write just drops this click.
        try{
            //本次请求的requestId
            String requestId = itemProBean.getRequestId();
            //itemId，searchKey+url
            String itemId = itemProBean.getZmtItemBean().getSearchKey() + ":" + itemProBean.getZmtItemBean().getClickUrl();
            ActionsDao actionsDao = new ActionsDao(context);
            ArrayList<ActionsEntity> actionsEntities = new ArrayList<>();
            //全量数据
            ArrayList<ActionsEntity> totalActionsEntities = actionsDao.query(null, "", new String[]{}, null);
            if(totalActionsEntities == null){
                totalActionsEntities = new ArrayList<>();
            }
            boolean isEqual = false;
            for(int i = 0; i < totalActionsEntities.size(); i ++){
                ActionsEntity actionsEntity = totalActionsEntities.get(i);
                // A click is a duplicate only when the request id, item id and action 2 all match.
                // A show row for the same item does not block the click row.
                if(actionsEntity.getRequestId().equals(requestId) && actionsEntity.getItemId().equals(itemId)
                        && 2 == actionsEntity.getAction()){
                    isEqual = true;
                    break;
                }
            }
            //入库的逻辑
            if(!isEqual){
                // Status 0 makes the click row sendable at once, because no win-notice results
                // have to arrive first.
                insert(requestId, itemId, itemProBean.getZmtItemBean().getWinNoticeUrl(), actionsEntities, 0,
                        2);
            }

            // The list stays empty when a duplicate was found or insert failed, so no database
            // write is made.
            if(actionsEntities.size() > 0) {
                actionsDao.insert(actionsEntities);
            }

        } catch(Exception e){

        }
    }

    /**
     * 写入到数据库
     */
    public void insertShowAd(Context context, String requestId, ZMTItemBean itemBean) {
        // Mirrors insertClickAd with action 1, except that the row starts at status -1.
        try{
            ArrayList<ActionsEntity> actionsEntities = new ArrayList<>();
            ActionsDao actionsDao = new ActionsDao(context);
            //取全量的日志。如果没有相同的日志，则写入该日志
            ArrayList<ActionsEntity> totalActionsEntities = actionsDao.query(null, "", new String[]{}, null);
            if(totalActionsEntities == null){
                totalActionsEntities = new ArrayList<>();
            }
            String itemId = itemBean.getSearchKey() + ":" + itemBean.getClickUrl();
            boolean isEqual = false;
            for(int i = 0; i < totalActionsEntities.size(); i ++){
                ActionsEntity actionsEntity = totalActionsEntities.get(i);
                if(actionsEntity.getRequestId().equals(requestId) && actionsEntity.getItemId().equals(itemId)
                        && 1 == actionsEntity.getAction()){
                    isEqual = true;
                    break;
                }
            }
            //入库的逻辑
            if(!isEqual){
                // Status -1 holds the show row out of sending until sendLog sees its win-notice
                // codes settle and moves it to the wait status.
                insert(requestId, itemId, itemBean.getWinNoticeUrl(), actionsEntities,-1,
                        1);
            }

            if(actionsEntities.size() > 0){
                actionsDao.insert(actionsEntities);
            }
        }catch(Exception exception){

        }
    }


    /**
     * 重置，logStatus状态更新
     */
    public void resetLogDb(Context context, ArrayList<ActionsEntity> overActionsEntities, int code) {
        // Takes the locked rows that sendLog returned, once their send has finished with the given
        // HTTP code.
        try{
            ActionsDao actionsDao = new ActionsDao(context);
            for(ActionsEntity actionsEntity : overActionsEntities){
                // A 200 marks each row with LOG_STATUS_999, which sendLog deletes on its next
                // pass. Any other code adds one retry. For example, status 0 becomes 1, and with
                // maxRetryTimes 3 a row that reaches 3 is no longer selected and is then deleted.
                if(code == 200){
                    actionsEntity.setLogStatus(ZMTAppConst.LOG_STATUS_999);
                } else {
                    actionsEntity.setLogStatus(actionsEntity.getLogStatus() + 1);
                }
                // Unlocking is needed so that a failed row can pass sendLog's isLocked filter
                // again.
                actionsEntity.setIsLocked(ZMTAppConst.LOG_UN_LOCKED);
                actionsDao.update(actionsEntity, "requestId = ? and itemId = ? and action = ?", new String[]{actionsEntity.getRequestId(), actionsEntity.getItemId(), actionsEntity.getAction() + ""});
            }
        }catch(Exception e){

        }
    }

    /**
     * synchronized because each call reads, edits and rewrites the same JSON column, so parallel
     * win-notice callbacks on one instance cannot overwrite each other's codes.
     */
    public synchronized void resetWinDb(Context context, String url, String requestId, String itemId, int code) {
        try{
            ActionsDao actionsDao = new ActionsDao(context);
            // Only show rows (action "1") carry win notices that wait for a result. Only the first
            // match is used.
            ArrayList<ActionsEntity> actionsEntities = actionsDao.query(null, "requestId = ? and itemId = ? and action = ?",
                    new String[]{requestId, itemId, "1"}, null);
            ActionsEntity actionsEntity = null;
            if(actionsEntities != null && actionsEntities.size() >0){
                actionsEntity = actionsEntities.get(0);
            }
            if(actionsEntity != null){
                String winnotice =  actionsEntity.getWinnotice();
                Gson gson = new Gson();
                ArrayList<WinnoticeEntity> winnoticeEntities = gson.fromJson(winnotice, new TypeToken<ArrayList<WinnoticeEntity>>(){}.getType());
                for(int i = 0; i < winnoticeEntities.size(); i ++){
                    WinnoticeEntity winnoticeEntity = winnoticeEntities.get(i);
                    Log.d(TAG, "winnoticeEntity.getUrl() = " + winnoticeEntity.getUrl());
                    Log.d(TAG, "winNoticeUrl = " + url);
                    // Only the first entry with an equal URL gets the code. If no entry matches,
                    // the JSON is written back unchanged.
                    if(winnoticeEntity.getUrl().equals(url)){
                        Log.d(TAG, "code = " + code);
                        winnoticeEntity.setCode(code);
                        break;
                    }
                }
                actionsEntity.setWinnotice(new Gson().toJson(winnoticeEntities));
                actionsDao.update(actionsEntity, "requestId = ? and itemId = ? and action = ?", new String[]{actionsEntity.getRequestId(),actionsEntity.getItemId(),actionsEntity.getAction() + ""});
            }
        }catch(Exception e){

        }
    }

    /**
     * 更新等待winnotice结果的日志，删除超时或超过重试次数的日志，返回可以发送的日志并将其加锁
     */
    public ArrayList<ActionsEntity> sendLog(Context context) {
        // Runs three passes against the database in a fixed order: promote, prune, then select and
        // lock.
        ActionsDao actionsDao = new ActionsDao(context);
        //查询出所有的日志信息
        ArrayList<ActionsEntity> actionsEntities = actionsDao.query(null, "",
                new String[]{}, null);
        Log.d("ZMTFeedsSdk", "是否有日志 actionsEntities = " + actionsEntities);
        // The full table is read once here, before any update. The prune pass below reads this
        // snapshot, not the promoted statuses.
        if(actionsEntities != null && actionsEntities.size() > 0) {
            //获取所有等待winnotice结果的日志
            ArrayList<ActionsEntity> winActionsEntities = actionsDao.query(null, "logStatus = ?",
                    new String[]{"-1"}, null);
            if(winActionsEntities != null && winActionsEntities.size() > 0){
                Log.d(TAG, "不具备发送条件的日志：winActionsEntities 长度 = " + winActionsEntities.size());
                for(int i = 0; i < winActionsEntities.size(); i ++){
                    ActionsEntity actionsEntity = winActionsEntities.get(i);

                    String winnotice =  actionsEntity.getWinnotice();
                    Gson gson = new Gson();
                    ArrayList<WinnoticeEntity> winnoticeEntities = gson.fromJson(winnotice, new TypeToken<ArrayList<WinnoticeEntity>>(){}.getType());
                    // Entries are scanned in order, and the row stays waiting if any entry before
                    // the first 4xx or 5xx code still has code 0. For example, codes [200, 0] keep
                    // the row at -1, while [404, 0] stop at the 404 and promote the row.
                    boolean isResetClickStatus = true;
                    for(int j = 0; j < winnoticeEntities.size(); j ++){
                        WinnoticeEntity winnoticeEntity = winnoticeEntities.get(j);
                        Log.d(TAG, "winnoticeEntity.getUrl() = " + winnoticeEntity.getUrl());
                        int code = winnoticeEntity.getCode();
                        Log.d(TAG, "code = " + code);
                        if(code >= 400 && code < 600){
                            //错误码，不再检查后面的winnotice
                            break;
                        }
                        if(winnoticeEntity.getCode() == 0){
                            isResetClickStatus = false;
                        }
                    }
                    if(isResetClickStatus){
                        //将log状态设置0，可以发送。
                        actionsEntity.setLogStatus(ZMTAppConst.LOG_STATUS_WAIT);
                        actionsDao.update(actionsEntity, "requestId = ? and itemId = ? and action = ?", new String[]{actionsEntity.getRequestId(), actionsEntity.getItemId(), actionsEntity.getAction() + ""});
                    }
                }
            }
            //遍历所有的日志，判断是否超过max_retry_times，或者时间超过max_keep_interval
            ZMTUserDAO zmtUserDAO = ZMTUserDAO.getInstance(context);
            // A row is kept only while it is younger than maxKeepInterval seconds, not marked done
            // with 999, and below maxRetryTimes. Failing any one of these deletes it.
            int maxRetryTimes = zmtUserDAO.getMaxRetryTimes();
            long currentTime = System.currentTimeMillis() / 1000;
            long maxKeeplong = zmtUserDAO.getMaxKeepInterval();
            for(ActionsEntity actionsEntity : actionsEntities){
                if((currentTime - actionsEntity.getActionTime() < maxKeeplong) && actionsEntity.getLogStatus() != ZMTAppConst.LOG_STATUS_999 && actionsEntity.getLogStatus() < maxRetryTimes){
                    continue;
                }

                // Deletes by the request id, item id and action key, so any other rows sharing
                // that key are removed too.
                actionsDao.delete("requestId = ? and itemId = ? and action = ?", new String[]{actionsEntity.getRequestId(),actionsEntity.getItemId(),actionsEntity.getAction() + ""});

            }

            // Without a network, nothing is locked and null is returned, so the rows stay
            // selectable next time.
            if(NetworkUtil.isNetworkAvailable(context)){
                //获取可以发送的日志
                ArrayList<ActionsEntity> sendActionsEntities = actionsDao.query(null, "logStatus >= ? and logStatus < ? and isLocked = ? and actionTime > ?", new String[]{"0", maxRetryTimes + "", "0", (currentTime - maxKeeplong) + ""}, null);
                if(sendActionsEntities != null && sendActionsEntities.size() > 0){
                    for(ActionsEntity actionsEntity : sendActionsEntities){
                        // Locking keeps a later sendLog call from returning the same rows until
                        // resetLogDb unlocks them.
                        actionsEntity.setIsLocked(ZMTAppConst.LOG_LOCKED);
                        actionsDao.update(actionsEntity, "requestId = ? and itemId = ? and action = ?", new String[]{actionsEntity.getRequestId(), actionsEntity.getItemId(), actionsEntity.getAction() + ""});
                    }
                    // The caller owns this list and should pass it, with the response code, to
                    // resetLogDb.
                    return sendActionsEntities;
                }
            }

        } else {
            //没有日志，不用发的
            return null;
        }

        //不用发送的日志
        return null;
    }
}
