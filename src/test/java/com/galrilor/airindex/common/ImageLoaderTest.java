package com.galrilor.airindex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import app.image.BitmapCache;
import app.image.ImageLoader;
import app.util2.FileUtils;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The image loader that the screens' lists and cards show remote pictures with. */
@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {
    private HttpServer server;
    private final AtomicInteger requests = new AtomicInteger();
    private String baseUrl;

    @Before
    public void setUp() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        byte[] body = png.toByteArray();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static ImageView newView() {
        return new ImageView(RuntimeEnvironment.getApplication());
    }

    /** Runs the main looper until the loader's task has handed its result on. */
    private static void awaitShown(ImageView view) throws InterruptedException {
        for (int i = 0; i < 200 && view.getDrawable() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void aDownloadedImageIsShownAndTheNextViewGetsItFromMemory() throws Exception {
        ImageView first = newView();
        ImageLoader.getInstance().display(first, baseUrl + "logo.png");
        awaitShown(first);

        Bitmap shown = ((BitmapDrawable) first.getDrawable()).getBitmap();
        assertEquals(40, shown.getWidth());
        assertEquals(20, shown.getHeight());

        ImageView second = newView();
        ImageLoader.getInstance().display(second, baseUrl + "logo.png");
        assertTrue(second.getDrawable() instanceof BitmapDrawable);
        assertEquals(1, requests.get());
    }

    @Test
    public void aPartFileLeftByAnInterruptedLoadDoesNotReplaceTheDownloadedImage() throws Exception {
        String url = baseUrl + "cut.png";
        try (FileOutputStream part = new FileOutputStream(new File(FileUtils.getCachePath(url) + ".temp"))) {
            part.write(new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        }
        ImageView view = newView();
        ImageLoader.getInstance().display(view, url);
        awaitShown(view);

        assertTrue(view.getDrawable() instanceof BitmapDrawable);
        assertEquals(40, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void aViewReboundToAnotherImageIgnoresTheLateResult() throws Exception {
        ImageView view = newView();
        ImageLoader.getInstance().display(view, baseUrl + "old.png");
        view.setContentDescription(baseUrl + "new.png");
        for (int i = 0; i < 200 && BitmapCache.getInstance().get(baseUrl + "old.png") == null; i++) {
            Thread.sleep(20);
        }
        for (int i = 0; i < 10; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(1, requests.get());
        assertNull(view.getDrawable());
    }
}
