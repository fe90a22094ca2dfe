package com.obmevia.zmtfeeds.api;

import java.io.Serializable;

/**
 * A news channel: its id (the category id sent with a list request) and its name.
 */
public class ZMTNFChannelInfo implements Serializable {
    private String channelID;
    private String channelName;

    public String getChannelID() {
        return channelID;
    }

    public void setChannelID(String channelID) {
        this.channelID = channelID;
    }

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }
}
