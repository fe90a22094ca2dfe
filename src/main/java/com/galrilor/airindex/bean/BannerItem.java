/*
 * Banner entry of kind 14 read from JSON, carrying a web view URL, an action type and address, a
 * title, a campaign id, a display order and fold flags.
 */
package com.galrilor.airindex.bean;

import androidx.compose.runtime.internal.StabilityInferred;

import kotlin.jvm.JvmField;

import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;

@StabilityInferred(parameters = 0)
public final class BannerItem extends ItemBean {
  @JvmField
  @Nullable
  public String webviewUrl;

  @JvmField
  @Nullable
  public String actionType;

  @JvmField
  @Nullable
  public String actionAddress;

  @JvmField
  @Nullable
  public String title;

  @JvmField
  @Nullable
  public String campaignId;
  private int order;

  @JvmField
  public boolean foldable;

  @JvmField
  public boolean folded;
  public final int getOrder() {
    return this.order;
  }

  @JvmField
  public boolean enabled = true;

  /**
   * Every constructor reaches this one, so kind is always 14.
   */
  public BannerItem() {
    kind = 14;
  }

  public BannerItem(@Nullable JSONObject json) {
    this();
    // Null JSON keeps the defaults: null strings, order 0, both fold flags false and enabled true.
    if(json == null) return;
    this.webviewUrl = json.optString("webview_url");
    JSONObject action = json.optJSONObject("action");
    // Precondition: the JSON must contain an action object.
    this.actionType = action.optString("type");
    this.actionAddress = action.optString("address");
    this.title = json.optString("title");
    this.campaignId = json.optString("campaign_id");
    // A missing order reads as 0.
    this.order = json.optInt("order");
    this.foldable = json.optBoolean("foldable");
    this.folded = json.optBoolean("folded");
  }
}
