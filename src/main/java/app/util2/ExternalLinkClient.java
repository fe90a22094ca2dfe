/*
 * Decides per clicked URL whether the WebView loads it. tel: links open the dialer, and mailto:
 * links start a send intent addressed to the link's recipient. http, https, file and ftp links
 * stay in the WebView, and any other scheme is handed to an ACTION_VIEW activity.
 */
package app.util2;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class ExternalLinkClient extends WebViewClient {
    private Context context;

    public ExternalLinkClient(Context context) {
        this.context = context;
    }

    public void detach() {
        this.context = null;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // A null or empty URL goes straight to the default handling.
        if (TextUtils.isEmpty(url)) {
            return super.shouldOverrideUrlLoading(view, url) ;
        }
        try {
            Intent goIntent = null ;
            // The scheme test uses a lower-cased copy, so "TEL:" matches too, while the unchanged
            // url is what gets parsed and passed on.
            String lowerUrl = url.toLowerCase() ;
            if( lowerUrl.startsWith("tel:") ) {
                goIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                // FLAG_ACTIVITY_NEW_TASK is required when context is not an Activity.
                goIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(goIntent);
                return true ;
            } else if( lowerUrl.startsWith("mailto:") ) {
                goIntent = new Intent(Intent.ACTION_SEND);
                goIntent.setType("application/octet-stream");
                goIntent.putExtra(Intent.EXTRA_EMAIL , new String[]{url.replaceFirst("mailto:", "")});
                goIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(goIntent);
                return true ;
            } else if( lowerUrl.startsWith("http:") || lowerUrl.startsWith("https:") ||
                    lowerUrl.startsWith("file:") || lowerUrl.startsWith("ftp:") ) {
                // left to the WebView itself
            } else {
                Uri uri = Uri.parse(url);
                goIntent = new Intent(Intent.ACTION_VIEW , uri ) ;
                goIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(goIntent);
                return true ;
            }
        } catch (Exception e) {/* empty */}

        // Reached for web schemes and whenever starting an activity throws, for example when no
        // app handles the intent or context is null after detach.
        return super.shouldOverrideUrlLoading(view, url) ;
    }
}
