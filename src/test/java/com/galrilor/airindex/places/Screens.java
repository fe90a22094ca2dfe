package com.galrilor.airindex.places;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galrilor.airindex.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

/** Waits for a screen's background loads and finds what they show. */
final class Screens {
    static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(25);
        }
        fail("timed out");
    }

    /** The view under root whose text or content description (flags) is the given text. */
    static View find(ViewGroup root, String text, int flags) throws InterruptedException {
        ArrayList<View> found = new ArrayList<>();
        until(() -> {
            root.findViewsWithText(found, text, flags);
            return !found.isEmpty();
        });
        return found.get(0);
    }

    /** The answer's code and text for a page a web view loaded (Robolectric's WebView fetches nothing). */
    static String fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        try (Scanner scanner = new Scanner(in, StandardCharsets.UTF_8.name())) {
            return connection.getResponseCode() + " " + scanner.useDelimiter("\\A").next();
        }
    }

    /** The row that shows the given name in the shown place list (place_item_layout rows) with this id. */
    static View placeRow(Activity activity, int listId, String name) throws InterruptedException {
        View[] row = new View[1];
        until(() -> (row[0] = placeRow(activity.getWindow().getDecorView(), listId, name)) != null);
        return row[0];
    }

    private static View placeRow(View view, int listId, String name) {
        if (!view.isShown()) return null;
        if (view.getId() == listId && view instanceof RecyclerView) {
            RecyclerView list = (RecyclerView) view;
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView nameView = list.getChildAt(i).findViewById(R.id.placeItem_name_id);
                if (nameView != null && name.contentEquals(nameView.getText())) return list.getChildAt(i);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View row = placeRow(((ViewGroup) view).getChildAt(i), listId, name);
                if (row != null) return row;
            }
        }
        return null;
    }
}
