package com.galrilor.airindex.philips;

import static com.galrilor.airindex.philips.PurifierLink.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.galrilor.airindex.App;
import com.galrilor.airindex.R;
import com.galrilor.airindex.activity.DevicesEditActivity;
import com.galrilor.airindex.activity.PhilipsAccountActivity;
import com.galrilor.airindex.activity.PhilipsAgreementActivity;
import com.galrilor.airindex.activity.PhilipsPrivacyActivity;
import com.galrilor.airindex.activity.PhilipsSpamActivity;
import com.galrilor.airindex.activity.PhilipsURActivity;
import com.galrilor.airindex.bean.AccountBean;
import com.philips.platform.uappframework.listener.BackEventListener;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import app.api.BravoTiaApiClient;
import app.cloud.CloudSession;
import app.db.AirDatabase;
import app.db.Preferences;
import backend.BackendServer;
import io.bravotia.philips.ur.PhilipsUrClient;
import purifier.StandInPurifier;

@RunWith(RobolectricTestRunner.class)
public class PhilipsAccountTest {

    /** The screen a caller fragment sits in; the activities under test start from it. */
    private static Fragment callerFragment() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Fragment fragment = new Fragment();
        host.getSupportFragmentManager().beginTransaction().add(fragment, "caller").commitNow();
        return fragment;
    }

    private static Intent nextStarted(Activity from) {
        return shadowOf(from).getNextStartedActivity();
    }

    @Test
    public void accountScreenSignsInThroughTheMakersRegistration() {
        Activity settings = Robolectric.buildActivity(Activity.class).setup().get();
        // As the settings screen opens it.
        PhilipsAccountActivity.Companion2.launchManage(settings);
        Intent intent = nextStarted(settings);
        assertEquals("manage", intent.getStringExtra("scenes"));
        PhilipsAccountActivity account = Robolectric.buildActivity(PhilipsAccountActivity.class, intent).setup().get();

        // Nobody is signed in: the login page, whose button opens the maker's sign-in.
        account.findViewById(R.id.user_philips_login_btn).performClick();
        Intent signIn = shadowOf(account).getNextStartedActivity();
        assertEquals(PhilipsURActivity.class.getName(), signIn.getComponent().getClassName());

        // The sign-in stand-in shows its screen and leaves back to the host.
        PhilipsURActivity ur = Robolectric.buildActivity(PhilipsURActivity.class, signIn).setup().get();
        Fragment screen = ur.getSupportFragmentManager().findFragmentById(R.id.philips_fragment_container_id);
        assertTrue(screen instanceof BackEventListener);
        ur.onBackPressed();
        assertTrue(ur.isFinishing());
    }

    @Test
    public void signingInStoresTheAccountAndTheCloudPurifier() throws Exception {
        String device = "1c5f2b00a1b2c3d4";
        PurifierLink.forget(device);
        // The device cloud's session of an earlier test asks for the user of that test's App.
        ReflectionHelpers.setStaticField(CloudSession.class, "instance", null);
        BackendServer backend = BackendServer.start(new File("stubs/backend/data.json"));
        StandInPurifier purifier = PurifierLink.start();
        AirDatabase db = AirDatabase.getInstance(RuntimeEnvironment.getApplication());
        try {
            App app = App.getInstance();
            app.setBrandRegistry(BravoTiaApiClient.getInstance(app).fetchConf("app", null));
            DevicesEditActivity devices = Robolectric.buildActivity(DevicesEditActivity.class).setup().get();
            devices.showDeviceTypeFragment(app.getBrand("philips"));
            ShadowLooper.idleMainLooper();
            devices.findViewById(R.id.philips_products_purifier_btn).performClick();
            PhilipsAccountActivity account = Robolectric.buildActivity(PhilipsAccountActivity.class,
                    nextStarted(devices)).setup().get();
            account.findViewById(R.id.user_philips_login_btn).performClick();
            Intent signIn = nextStarted(account);
            PhilipsURActivity ur = Robolectric.buildActivity(PhilipsURActivity.class, signIn).setup().get();

            // The sign-in service's screen: its one button signs in.
            Fragment screen = ur.getSupportFragmentManager().findFragmentById(R.id.philips_fragment_container_id);
            ((ViewGroup) screen.requireView()).getChildAt(0).performClick();
            PhilipsUrClient client = PhilipsUrClient.getInstance();
            assertTrue(client.isLoggedIn());
            assertEquals(client.getUserId(), shadowOf(ur).getResultIntent().getStringExtra("id"));
            // The new user's purifier, bound to that user at the device cloud before.
            purifier.bind(client.getUserId());
            shadowOf(account).receiveResult(signIn, shadowOf(ur).getResultCode(), shadowOf(ur).getResultIntent());
            // The privacy page follows; Done.
            shadowOf(account).receiveResult(nextStarted(account), Activity.RESULT_OK, null);

            // The account is stored, the device cloud's purifier synced, and the login scene ends.
            waitFor(account::isFinishing);
            assertEquals(client.getUserId(), db.getAccountP().userId);
            assertEquals(6, db.getDevice(device).type);
        } finally {
            PhilipsServiceManager.getInstance().getUserRegistration(RuntimeEnvironment.getApplication()).logout();
            db.clearPhilipsAccount();
            db.deleteDevice(device);
            App.getInstance().setSecondaryConfig(null);
            purifier.stop();
            backend.stop();
        }
    }

    @Test
    public void loginSceneSkipEndsWithSkip() {
        Fragment caller = callerFragment();
        PhilipsAccountActivity.Companion2.launchLogin(caller, 7);
        Intent intent = nextStarted(caller.requireActivity());
        PhilipsAccountActivity account = Robolectric.buildActivity(PhilipsAccountActivity.class, intent).setup().get();
        account.findViewById(R.id.user_philips_skip).performClick();
        ShadowActivity shadow = shadowOf(account);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertTrue(shadow.getResultIntent().getBooleanExtra("skip", false));
    }

    @Test
    public void privacySettingsEndWithOk() {
        Fragment caller = callerFragment();
        PhilipsPrivacyActivity.Companion.startForResult(caller, 11);
        PhilipsPrivacyActivity privacy = Robolectric.buildActivity(PhilipsPrivacyActivity.class,
                nextStarted(caller.requireActivity())).setup().get();
        assertNotNull(privacy.getSupportFragmentManager().findFragmentById(R.id.philips_fragment_container_id));
        privacy.onOptionsItemSelected(new RoboMenuItem(R.id.menu_done_id));
        assertEquals(Activity.RESULT_OK, shadowOf(privacy).getResultCode());
        assertTrue(privacy.isFinishing());
    }

    @Test
    public void promotionsChoiceIsKeptOnTheAccount() throws Exception {
        JSONObject root = new JSONObject().put("error_num", 0).put("account_info", new JSONObject());
        AccountBean account = new AccountBean("philips");
        account.parse(root.toString());
        App.getInstance().setSecondaryConfig(account);
        Activity settings = Robolectric.buildActivity(Activity.class).setup().get();
        PhilipsSpamActivity.Companion.start(settings);
        PhilipsSpamActivity spam = Robolectric.buildActivity(PhilipsSpamActivity.class, nextStarted(settings)).setup().get();

        spam.findViewById(R.id.philips_spam_yes_btn).performClick();
        assertTrue(account.getAccountJson().getBoolean("philips_spam"));
        assertTrue(spam.isFinishing());
    }

    @Test
    public void agreementDoneIsRemembered() {
        Fragment caller = callerFragment();
        PhilipsAgreementActivity.AgreementLauncher.startForResult(caller, 3);
        PhilipsAgreementActivity agreement = Robolectric.buildActivity(PhilipsAgreementActivity.class,
                nextStarted(caller.requireActivity())).setup().get();
        agreement.onOptionsItemSelected(new RoboMenuItem(R.id.menu_done_id));
        assertEquals(Activity.RESULT_OK, shadowOf(agreement).getResultCode());
        assertTrue(Preferences.getInstance().isAgreementAccepted());
    }
}
