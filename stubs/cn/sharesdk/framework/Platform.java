package cn.sharesdk.framework;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.HashMap;

/**
 * Stand-in for a ShareSDK platform: share() starts a send intent with the text (the apps that take
 * it do the sharing) and tells the listener it completed; authorize() binds the account at once
 * (kept in the app's "sharesdk" preferences) and removeAccount() unbinds it.
 */
public class Platform {

    public static class ShareParams {
        private String text;
        private String imagePath;

        public void setText(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }

        public void setImagePath(String imagePath) {
            this.imagePath = imagePath;
        }

        public String getImagePath() {
            return imagePath;
        }
    }

    private final Context context;
    private final String name;
    private PlatformActionListener listener;

    Platform(Context context, String name) {
        this.context = context;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    public boolean isAuthValid() {
        return accounts().getBoolean(name, false);
    }

    public void authorize() {
        accounts().edit().putBoolean(name, true).apply();
        if (listener != null) listener.onComplete(this, 1, new HashMap<>());
    }

    public void removeAccount(boolean removeCookie) {
        accounts().edit().remove(name).apply();
    }

    private SharedPreferences accounts() {
        return context.getSharedPreferences("sharesdk", Context.MODE_PRIVATE);
    }

    public void share(ShareParams params) {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, params.getText());
        Intent chooser = Intent.createChooser(send, name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
        if (listener != null) listener.onComplete(this, 9, new HashMap<>());
    }
}
