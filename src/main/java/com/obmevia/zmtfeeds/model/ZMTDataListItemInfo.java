/*
 * Serializable feed item holding a type string, a raw data string, tags, view and comment counts,
 * and three typed beans for plain, image and video content. Nothing here ties type to which bean
 * is set; each field is independent and starts null or 0. Accessor spelling differs: the image
 * bean uses ZMT while the plain and video beans use Zmt.
 */
package com.obmevia.zmtfeeds.model;

import com.obmevia.zmtfeeds.model.request.ZMTImageItemBean;
import com.obmevia.zmtfeeds.model.request.ZMTTag;
import com.obmevia.zmtfeeds.model.request.ZMTVideoItemBean;

import java.io.Serializable;
import java.util.ArrayList;

public class ZMTDataListItemInfo implements Serializable {
    private String requestId;
    private String type;
    /**
     * data is kept as a raw string; this class does no parsing of it.
     */
    private String data;
    private ArrayList<ZMTTag> tags;
    private ZMTItemBean zmtItemBean;
    private ZMTImageItemBean zmtImageItemBean;
    private ZMTVideoItemBean zmtVideoItemBean;
    /**
     * The counts are primitive ints, so an absent value reads as 0 rather than null.
     */
    private int viewCounts;
    private int commentCounts;

    public int getCommentCounts() {
        return commentCounts;
    }

    public void setCommentCounts(int commentCounts) {
        this.commentCounts = commentCounts;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public ArrayList<ZMTTag> getTags() {
        return tags;
    }

    public void setTags(ArrayList<ZMTTag> tags) {
        this.tags = tags;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getViewCounts() {
        return viewCounts;
    }

    public void setViewCounts(int viewCounts) {
        this.viewCounts = viewCounts;
    }

    public ZMTItemBean getZmtItemBean() {
        return zmtItemBean;
    }

    public void setZmtItemBean(ZMTItemBean zmtItemBean) {
        this.zmtItemBean = zmtItemBean;
    }

    /**
     * Named getZMTImageItemBean, with uppercase ZMT, so callers and property-based tools must use
     * that exact spelling.
     */
    public ZMTImageItemBean getZMTImageItemBean() {
        return zmtImageItemBean;
    }

    public void setZMTImageItemBean(ZMTImageItemBean zmtImageItemBean) {
        this.zmtImageItemBean = zmtImageItemBean;
    }

    public ZMTVideoItemBean getZmtVideoItemBean() {
        return zmtVideoItemBean;
    }

    public void setZmtVideoItemBean(ZMTVideoItemBean zmtVideoItemBean) {
        this.zmtVideoItemBean = zmtVideoItemBean;
    }
}
