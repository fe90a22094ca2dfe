/*
 * BaseData carrying share text and a URL, set at construction.
 */
package model;

public final class ShareContent extends BaseData {
   public String text;
   public String url;

   public ShareContent(String text, String url) {
      this.text = text;
      this.url = url;
   }
}
