/*
 * Describes one share request and turns it into an ACTION_SEND intent. A factory fills the target,
 * source, app name and either an image path or text, then ShareLauncher calls createIntent.
 * Whether imagePath is null picks the MIME type, and whether text is empty picks what goes into
 * the text extras.
 */
package share;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.galrilor.airindex.App;
import com.galrilor.airindex.R;

import java.io.File;

public class ShareData {
   public String appName;
   public String subject;
   public String text;
   public String imagePath;
   public String source;
   public ShareSheet.ShareTarget target;
   
   public static ShareData createImageShare(ShareSheet.ShareTarget target, String imagePath, String body, String source) {
      ShareData data = new ShareData();
      data.target = target;
      data.source = source;
      App app = App.Companion.getInstance();
      data.appName = app.getString(R.string.app_name);
      
      // An image share with no body falls back to the app name, so its text extras still carry
      // something.
      data.subject = body == null ? data.appName : body;
      data.imagePath = imagePath;
      return data;
   }
   
   public static ShareData createTextShare(ShareSheet.ShareTarget target, String text, String body, String source) {
      ShareData data = new ShareData();
      data.target = target;
      data.source = source;
      App app = App.Companion.getInstance();
      data.appName = app.getString(R.string.app_name);
   
      // Unlike the image factory, a null body stays null, and createIntent then sends the text
      // alone.
      data.subject = body;
      data.text = text;
      return data;
   }
   
   public Intent createIntent(Context context) {
      Intent intent = new Intent(Intent.ACTION_SEND);
      if (imagePath == null) {
         intent.setType("text/plain");
      } else {
         intent.setType("image/*");
         Uri uri;
         // Below API 24 a plain file URI is attached; from 24 on, the file goes through
         // FileProvider under the app's authority, which must be configured for that path.
         if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            uri = Uri.fromFile(new File(imagePath));
         } else {
            uri = FileProvider.getUriForFile(context, "com.galrilor.airindex", new File(imagePath));
         }
         intent.putExtra(Intent.EXTRA_STREAM, uri);
      }
   
      if (!TextUtils.isEmpty(text)) {
         // Example: subject "Air" and text "link" put "Air\nlink" in the text and sms_body extras,
         // while url carries "link" alone.
         String message = subject == null ? text : String.format("%s\n%s", subject, text);
         intent.putExtra(Intent.EXTRA_TEXT, message);
         intent.putExtra("sms_body", message);
         intent.putExtra("url", text);
      } else {
         // Without text, the subject is sent on its own; createImageShare never leaves it null.
         intent.putExtra(Intent.EXTRA_TEXT, subject);
         intent.putExtra("sms_body", subject);
      }
      intent.putExtra(Intent.EXTRA_TITLE, appName);
      return intent;
   }
}
