/*
 * Runs a device setup flow as a series of fragments in one container. Each show method creates its
 * fragment on first use and reuses it afterwards, passes in fresh data, then calls showFragment.
 * showFragment replaces the container's content and pushes the fragment onto fragmentStack, and
 * puts every screen except home on the FragmentManager back stack. fragmentStack tracks the
 * fragment on screen, so touch dispatch and back handling can ask the top fragment first, and
 * back, up and popToHome pop both stacks together.
 */
package com.galrilor.airindex;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;

import com.galrilor.airindex.model.Device;
import com.galrilor.airindex.model.SampleDevice;
import com.galrilor.airindex.views.BrandListFragment;
import com.galrilor.airindex.views.DeviceListEditFragment;
import com.galrilor.airindex.views.DeviceListFragment;
import com.galrilor.airindex.views.DeviceResultFragment;
import com.galrilor.airindex.views.IkairFragment;
import com.galrilor.airindex.views.LaserEggFragment;
import com.galrilor.airindex.views.LaserEggWiFiFragment;
import com.galrilor.airindex.views.SampleDevicesFragment;

import java.util.ArrayList;
import java.util.Stack;

public class DeviceActivity extends BaseActivity
{
    private Toolbar toolbar; // Actionbar
    private LaserEggFragment laserEggFragment;
    private LaserEggWiFiFragment laserEggWiFiFragment;
    private IkairFragment ikairFragment; // IkairFragment
    private BrandListFragment brandListFragment; // Device Brand List
    private DeviceListEditFragment homeFragment;
    private SampleDevicesFragment sampleDevicesFragment;
    private DeviceResultFragment deviceResultFragment;
    private DeviceListFragment deviceListFragment;
    /**
     * The top is the fragment last shown, with home at the bottom. It must stay in step with the
     * FragmentManager back stack: showFragment pushes, and onBackPressed and popFragment pop.
     */
    private Stack fragmentStack; // UI: All fragment is pushed onto stack for handling 'BackPressed'

    public DeviceActivity()
    {
        fragmentStack = new Stack();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device);
        initToolbar();
        showHome();
    }

    private void initToolbar()
    {
        toolbar = (Toolbar) findViewById(R.id.device_toolbar_id);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        // The up arrow is shown, and its clicks arrive in onOptionsItemSelected as
        // android.R.id.home.
        actionBar.setDisplayShowHomeEnabled(false);
    }

    private void showHome()
    {
        if (homeFragment == null)
            homeFragment = DeviceListEditFragment.newInstance();
        // Home is shown without a back stack entry. When back is pressed on home,
        // super.onBackPressed has nothing to pop and the activity finishes.
        showFragment(homeFragment,"Home",false);
    }

    public void showBrandList()
    {
        if (brandListFragment == null)
            brandListFragment = BrandListFragment.newInstance();
        showFragment(brandListFragment,"BrandList", true);
    }

    public void showSampleDevices()
    {
        if (sampleDevicesFragment == null)
            sampleDevicesFragment = SampleDevicesFragment.newInstance();
        showFragment(sampleDevicesFragment,"Sample", true);
    }

    public void showLaserEggWiFi(SampleDevice sampleDevice)
    {
        if (laserEggWiFiFragment == null)
            laserEggWiFiFragment = LaserEggWiFiFragment.newInstance();
        // The same instance is reused, so the device is set before each show.
        laserEggWiFiFragment.setSampleDevice(sampleDevice);
        showFragment(laserEggWiFiFragment,"", true);
    }

    public void showLaserEgg(SampleDevice sampleDevice)
    {
        if (laserEggFragment == null)
            laserEggFragment = LaserEggFragment.newInstance();
        laserEggFragment.setSampleDevice(sampleDevice);
        showFragment(laserEggFragment,"LaserEgg", true);
    }

    public void showIkair(SampleDevice sampleDevice)
    {
        // The first call passes the device through newInstance. Later calls clear the existing
        // arguments Bundle and put the new device under "object".
        if (ikairFragment == null)
            ikairFragment = IkairFragment.newInstance(sampleDevice);
        else
        {
            Bundle bundle = ikairFragment.getArguments();
            bundle.clear();
            bundle.putParcelable("object",sampleDevice);
            ikairFragment.setArguments(bundle);
        }
        showFragment(ikairFragment,"Ikair", true);
    }

    public void showDeviceList(ArrayList deviceList)
    {
        if (deviceListFragment == null)
            deviceListFragment = DeviceListFragment.newInstance();
        deviceListFragment.setDevices(deviceList);
        showFragment(deviceListFragment,"DeviceList", true);
    }

    public void showDeviceResult(Device device)
    {
        if (deviceResultFragment == null)
            deviceResultFragment = DeviceResultFragment.newInstance();
        deviceResultFragment.setDevice(device);
        showFragment(deviceResultFragment, "Result", true);
    }

    /**
     * 《 显示一个 fragment 》
     * @param fragment
     * @param tag
     * @param backToStack
     */
    private void showFragment(Fragment fragment, String tag, boolean backToStack)
    {
        if (fragment != null)
        {
            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            // replace swaps out whatever the container holds. The push below happens whether or
            // not a back stack entry is added.
            transaction.replace(R.id.device_fragment_container_id, fragment, tag);
            fragmentStack.push(fragment);

            if (backToStack)
            {
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                // The entry is named by the tag. Popping it puts the previous fragment back in the
                // container.
                transaction.addToBackStack(tag);
            }
            transaction.commit();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent)
    {
        // Touches go to the home fragment first only while it is on top. If interceptTouchEvent
        // returns true, the event is consumed and no view receives it.
        if (!fragmentStack.isEmpty() && fragmentStack.peek() == homeFragment && homeFragment.interceptTouchEvent(motionEvent))
            return true;
        return super.dispatchTouchEvent(motionEvent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean isFinish;
        switch (item.getItemId())
        {
            case android.R.id.home: // 处理 ”返回键“
                onBackPressed();
                // Up is always reported as handled, even when onBackPressed finishes the activity.
                isFinish = true;
                break;
            default:
                isFinish = super.onOptionsItemSelected(item);
                break;
        }
        return isFinish;
    }

    @Override
    public void onBackPressed()
    {
        if (!fragmentStack.isEmpty())
        {
            Fragment fragment = (Fragment) fragmentStack.peek();
            // The LaserEgg, LaserEgg WiFi and Ikair screens may consume back themselves. When one
            // does, both stacks stay unchanged.
            if (fragment == laserEggFragment && laserEggFragment.handleBackPressed())
                return ;

            if (fragment == laserEggWiFiFragment && laserEggWiFiFragment.handleBackPressed())
                return ;

            if (fragment == ikairFragment && ikairFragment.handleBackPressed())
                return ;

            // Popping before super keeps the top of fragmentStack on the fragment that
            // FragmentManager restores. Popping home empties the stack, and super then finishes
            // the activity.
            fragmentStack.pop();
        }
        super.onBackPressed();
    }

    /**
     * 《 pop最上面的 Fragment 》
     */
    private void popFragment()
    {
        // popBackStack is queued, but the fragmentStack pop happens at once.
        getSupportFragmentManager().popBackStack();
        fragmentStack.pop();
    }

    public void popToHome()
    {
        // Each pass removes one back stack entry. For example, with Home, BrandList and Sample on
        // the stack, two passes leave Home on top. homeFragment must be on the stack; otherwise
        // the loop empties it and peek throws EmptyStackException.
        while (fragmentStack.peek() != homeFragment)
            popFragment();
    }

    @Override
    protected void onDestroy()
    {
        releaseResources();
        super.onDestroy();
    }
}
