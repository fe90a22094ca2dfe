package com.galrilor.airindex.background;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.work.ListenableWorker;
import androidx.work.testing.TestListenableWorkerBuilder;

import com.galrilor.airindex.AirQualityWidget2x2;
import com.galrilor.airindex.R;
import com.galrilor.airindex.appwidget.AirQualityNotificationWorker;
import com.galrilor.airindex.appwidget.AirQualityWidgetWorker;
import com.galrilor.airindex.bean.DataBean;

import app.ads.AirWidgetSettings;
import app.db.Preferences;
import backend.BackendServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

@RunWith(RobolectricTestRunner.class)
public class WorkersTest {
    private static BackendServer backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = BackendServer.start(new File("stubs/backend/data.json"));
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    private static Future<ListenableWorker.Result> run(ExecutorService pool, ListenableWorker worker) {
        return pool.submit(() -> BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, continuation) -> ((androidx.work.CoroutineWorker) worker).doWork(continuation)));
    }

    /**
     * Both workers give their tasks the minute that doWork waits: the widget worker refreshes the
     * placed widget with its saved place, the notification worker loads the ongoing place.
     */
    @Test
    public void workersRefreshTheWidgetsAndTheNotificationPlace() throws Exception {
        Widgets widgets = new Widgets();
        int id = widgets.place(AirQualityWidget2x2.class, R.layout.app_widget_hint);
        DataBean place = new DataBean();
        place.value = "shanghai-pudong";
        place.label = "place";
        new AirWidgetSettings(widgets.app, id).saveWidgetConfig(id, place, null, 3);
        Preferences.getInstance().setOngoingPlace("london");
        shadowOf(widgets.app).clearStartedServices();

        ExecutorService pool = Executors.newFixedThreadPool(2);
        Future<ListenableWorker.Result> widgetRun =
                run(pool, TestListenableWorkerBuilder.from(widgets.app, AirQualityWidgetWorker.class).build());
        Future<ListenableWorker.Result> notificationRun =
                run(pool, TestListenableWorkerBuilder.from(widgets.app, AirQualityNotificationWorker.class).build());
        while (!widgetRun.isDone() || !notificationRun.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(200);
        }
        pool.shutdown();
        assertEquals(ListenableWorker.Result.success(), widgetRun.get(1, TimeUnit.SECONDS));
        assertEquals(ListenableWorker.Result.success(), notificationRun.get(1, TimeUnit.SECONDS));

        shadowOf(Looper.getMainLooper()).idle();
        widgets.runUpdateService();
        assertEquals("Pudong", widgets.text(id, R.id.appwidget_title_id));
    }
}
