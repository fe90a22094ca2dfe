package com.galrilor.airindex.philips;

import static com.galrilor.airindex.philips.PurifierLink.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galrilor.airindex.App;
import com.galrilor.airindex.R;
import com.galrilor.airindex.activity.DevicesEditActivity;
import com.galrilor.airindex.activity.PhilipsAccountActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import app.api.BravoTiaApiClient;
import app.db.AirDatabase;
import app.fragments.PhilipsAppliancesFragment;
import backend.BackendServer;
import purifier.StandInPurifier;

/** The brand's product page and the list of purifiers found on the network, in the add-device screen. */
@RunWith(RobolectricTestRunner.class)
public class PhilipsProductsTest {
    private static final String DEVICE = "1c5f2b00a1b2c3d4";
    private BackendServer backend;
    private StandInPurifier purifier;

    @Before
    public void setUp() throws Exception {
        PurifierLink.forget(DEVICE);
        backend = BackendServer.start(new File("stubs/backend/data.json"));
        App app = App.getInstance();
        app.setBrandRegistry(BravoTiaApiClient.getInstance(app).fetchConf("app", null));
        purifier = PurifierLink.start();
    }

    @After
    public void tearDown() {
        purifier.stop();
        backend.stop();
    }

    @Test
    public void purifierFoundOnTheNetworkIsAddedFromTheList() throws Exception {
        DevicesEditActivity activity = Robolectric.buildActivity(DevicesEditActivity.class).setup().get();
        // As the brand list opens the brand's products.
        activity.showDeviceTypeFragment(App.getInstance().getBrand("philips"));
        ShadowLooper.idleMainLooper();

        // No purifier account yet: the login comes first; skipping it opens the list.
        activity.findViewById(R.id.philips_products_purifier_btn).performClick();
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhilipsAccountActivity.class.getName(), login.getComponent().getClassName());
        shadowOf(activity).receiveResult(login, Activity.RESULT_OK, new Intent().putExtra("skip", false));
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("PhilipsAppliancesFragment")
                instanceof PhilipsAppliancesFragment);

        RecyclerView list = activity.findViewById(R.id.philips_choose_list_id);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        assertEquals(activity.getString(R.string.EWS_DiscoveredFound, 1),
                ((TextView) activity.findViewById(R.id.start_flow_footer)).getText().toString());
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.getChildAt(0).performClick();

        assertNotNull(AirDatabase.getInstance(RuntimeEnvironment.getApplication()).getDevice(DEVICE));
        assertTrue(activity.isFinishing());
    }
}
