package com.obmevia.zmtfeeds.dao;

/**
 * A row of TABLE_ACTIONS: a shown (action 1) or clicked (action 2) ad of a list request, its win
 * notice results as a JSON array, and its send state (logStatus -1 waits for the win notices, 0
 * may be sent, 1 and up was sent that often, 999 was accepted; isLocked 1 while it is sent).
 */
public class ActionsEntity extends BaseEntity {
    private String requestId;
    private int itemType;
    private String itemId;
    private int action;
    private int actionTime;
    private String winnotice;
    private int logStatus;
    private int isLocked;

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public int getItemType() {
        return itemType;
    }

    public void setItemType(int itemType) {
        this.itemType = itemType;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public int getActionTime() {
        return actionTime;
    }

    public void setActionTime(int actionTime) {
        this.actionTime = actionTime;
    }

    public String getWinnotice() {
        return winnotice;
    }

    public void setWinnotice(String winnotice) {
        this.winnotice = winnotice;
    }

    public int getLogStatus() {
        return logStatus;
    }

    public void setLogStatus(int logStatus) {
        this.logStatus = logStatus;
    }

    public int getIsLocked() {
        return isLocked;
    }

    public void setIsLocked(int isLocked) {
        this.isLocked = isLocked;
    }
}
