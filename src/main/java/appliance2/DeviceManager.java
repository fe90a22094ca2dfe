/*
 * Process-wide facade over device handling. The constructor wires the DC1 controller, a
 * NodeInfoMapper with AES encryption, a NodeStatusProvider, a DeviceHandlerFactory and the
 * ApplianceManager that tracks discovered and connected appliances. Most public methods forward to
 * the ApplianceManager or the controller, and return early or return null when the
 * ApplianceManager is absent. Removal paths clear listeners, unsubscribe, drop the appliance and
 * then unpair it through the controller if it is paired. unpairDevice marks a device not paired,
 * re-adds it, registers it with the UR client and records it in SessionConfig.
 */
package appliance2;

import android.content.Context;

import androidx.annotation.Nullable;

import app.philips.devicedisplay.AppContext;
import app.philips.devicedisplay.AppLog;
import app.philips.devicedisplay.DeviceDisplayHelper;
import app.philips.devicedisplay.DeviceHandlerFactory;
import appliance.AbstractDevice;
import auth.AuthCallback;
import nodeinfo.NodeInfoMapper;
import com.philips.cdp.dicommclient.networknode.NetworkNode;
import com.philips.cdp.dicommclient.port.common.DevicePairingHelper;
import com.philips.cdp.dicommclient.port.common.PairingCallback;
import com.philips.cdp.dicommclient.util.DICommLog;
import com.philips.dc1controller.DefaultDC1Controller;
import app.discovery.ApplianceDiscoveryListener;
import io.bravotia.philips.model.SessionConfig;
import io.bravotia.philips.ur.PhilipsUrClient;
import message.DeviceInfo;
import message.DeviceMessage;
import callback.ResultCallback;
import nodestatus.NodeStatusProvider;

import java.util.ArrayList;

public class DeviceManager {

    private SessionConfig device;
    private ApplianceManager devices;
    private DefaultDC1Controller controller;
    private NodeStatusProvider networkHelper;
    private DeviceHandlerFactory session;
    private NodeInfoMapper commLayer;
    private static DeviceManager instance;
    /**
     * True when DeviceDisplayHelper reports the base's device id as belonging to the China region.
     * It is fixed for the life of the instance.
     */
    private boolean ready = false;

    /**
     * Construction order matters because each object takes the ones built before it. The cipher is
     * set on commLayer before commLayer is handed to the status provider, the factory and the
     * ApplianceManager.
     */
    private DeviceManager(Context ctx, DeviceBase base, SessionConfig model, AppContext appContext) {
        DICommLog.setLogger(new AppLog());
        device = model;
        DeviceContextHolder contextHolder = new DeviceContextHolder(ctx);
        ready = DeviceDisplayHelper.isChinaRegion(base.getDeviceId());
        controller = new DefaultDC1Controller(ctx, base);
        commLayer = new NodeInfoMapper(contextHolder);
        commLayer.setCipher(new AesCipher());
        networkHelper = new NodeStatusProvider(contextHolder, controller);
        session = new DeviceHandlerFactory(commLayer, networkHelper, appContext);
        devices = new ApplianceManager(session, model, contextHolder, commLayer, networkHelper);
    }

    public final static DeviceManager getInstance() {
        return instance;
    }

    /**
     * Only the first call's arguments are used; later calls return the existing instance
     * unchanged. Until this runs, getInstance returns null.
     */
    public final static DeviceManager initialize(Context ctx, DeviceBase base, SessionConfig connection, AppContext appContext) {
        if (instance == null) {
            instance = new DeviceManager(ctx, base, connection, appContext);
        }
        return instance;
    }

    /**
     * Does nothing when PhilipsUrClient has no instance.
     */
    private void pushUpdate(AbstractDevice device) {
        PhilipsUrClient urClient = PhilipsUrClient.getInstance();
        if (urClient != null) {
            urClient.registerDevice(device.getEui64(), device.getModelId());
        }
    }

    /**
     * Forwards to the ApplianceManager's release.
     */
    public void resume() {
        devices.release();
    }

    public void pause() {
        if (devices == null) {
            return;
        }
        devices.stopDiscovery();
    }

    public void stopController() {
        controller.setAuthCallback( null);
    }

    /**
     * Unsubscribes each connected appliance but leaves it in the ApplianceManager, unlike
     * removeDevice.
     */
    public void disconnectAll() {
        if (devices == null) {
            return;
        }

        ArrayList<AbstractDevice> connectedDevices = devices.getConnectedAppliances();
        if (connectedDevices != null) {
            for (AbstractDevice appliance : connectedDevices) {
                appliance.unsubscribe();
            }
        }
    }

    public void addDevice(AbstractDevice device) {
        if (devices == null || device == null) {
            return;
        }

        devices.saveAppliance(device);
    }

    public void setListener(ApplianceDiscoveryListener listener) {
        if (devices == null) {
            return;
        }

        devices.addListener(listener);
    }

    /**
     * Sends a "notify" message with action "Push" through the controller, tagged "cpp" with the
     * device's eui64 and location. The result is discarded by a no-op listener.
     */
    public void sendPushNotification(AbstractDevice device) {
        DeviceInfo dd = new DeviceInfo("cpp", device.getEui64(), device.getLocation(), null);
        DeviceMessage response = new DeviceMessage(null, dd, "notify");
        response.setAction("Push");
        controller.sendMessage(response, new NoOpApplianceListener());
    }

    public void startDiscovery() {
        devices.startSession();
    }

    /**
     * Forwards to the ApplianceManager's reset.
     */
    public void stopDiscovery() {
        if (devices == null) {
            return;
        }

        devices.reset();
    }

    public com.philips.cdp2.commlib.core.communication.CommunicationChannel getCommunicationPort(NetworkNode networkNode) {
        return commLayer.createFor(networkNode);
    }

    public void removeAllDevices() {
        if (devices == null) {
            return;
        }

        ArrayList<AbstractDevice> connectedDevices = devices.getConnectedAppliances();
        if (connectedDevices == null || connectedDevices.isEmpty()) {
            return;
        }

        // Iterating from the end keeps the remaining indices valid if the list shrinks as each
        // device is removed.
        for (int i = connectedDevices.size() - 1; i > -1; i--) {
            removeDevice(connectedDevices.get(i));
        }
    }

    @Nullable
    public AbstractDevice removeDeviceById(String id) {
        if (devices == null || id == null) {
            return null;
        }

        // Same teardown as removeDevice. It returns the appliance found, or null if the id matched
        // nothing, in which case nothing changes.
        AbstractDevice appliance = devices.getApplianceById(id);
        if (appliance != null) {
            appliance.clearListeners();
            appliance.unsubscribe();
            devices.removeAppliance(appliance);
            syncDevice(appliance);
        }
        return appliance;
    }

    public void removeDevice(AbstractDevice target) {
        if (devices == null || target == null) {
            return;
        }

        // Listeners are cleared and the subscription dropped before the appliance leaves the
        // ApplianceManager. syncDevice runs last and unpairs only if the device is still paired.
        target.clearListeners();
        target.unsubscribe();
        devices.removeAppliance(target);
        syncDevice(target);
    }

    public void setDeviceValue(String eui64, int purifierSpeed) {
        controller.requestData(eui64, purifierSpeed);
    }

    public ArrayList<AbstractDevice> getDeviceList() {
        if (devices == null) {
            return null;
        }
        return devices.getConnectedAppliances();
    }

    public String getControllerId() {
        return controller.getAppId();
    }

    public AbstractDevice getDeviceById(String id) {
        if (devices == null) {
            return null;
        }
        return devices.getApplianceById(id);
    }

    public DefaultDC1Controller getController() {
        return controller;
    }

    public ArrayList<AbstractDevice> getAllDevices() {
        if (devices == null) {
            return null;
        }

        return devices.getDiscoveredAppliances();
    }

    public void unpairDevice(AbstractDevice target) {
        if (devices == null || target == null) {
            return;
        }

        // The pairing state is changed on the local network node only; no unpair request is sent
        // here.
        target.getNetworkNode().setPairingState(NetworkNode.PairingState.NOT_PAIRED);
        // add this device to list
        devices.addAppliance(target);

        pushUpdate(target);

        // The hasDevice check keeps SessionConfig from getting a duplicate entry for the same
        // eui64.
        if (!device.hasDevice(target.getEui64())) {
            device.addAppliance(target);
        }
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Starts a pairing through DevicePairingHelper, and the outcome is reported to callback.
     */
    public void fetchDeviceInfo(AbstractDevice device, PairingCallback<AbstractDevice> callback) {
        DevicePairingHelper<AbstractDevice> helper = new DevicePairingHelper<>(device, controller);
        helper.pair(callback);
    }

    public void loginUser(String username, String password, AuthCallback callback) {
        // A null username or password returns without calling the callback, so the caller hears
        // nothing.
        if (username == null || password == null) {
            return;
        }

        controller.setAuthCallback(callback);
        controller.signIn(username, password);
    }

    /**
     * Unpairs the device from the controller when it is paired; the result is ignored.
     */
    public void syncDevice(AbstractDevice device) {
        if (!device.isPaired()) {
            return;
        }

        DevicePairingHelper<AbstractDevice> helper = new DevicePairingHelper<>(device, controller);
        helper.unpair(new PairingCallback<AbstractDevice>() {
            @Override
            public void onSuccess(AbstractDevice appliance) {
            }

            @Override
            public void onFailure(AbstractDevice appliance) {
            }
        });
    }

    public void removeListener(ApplianceDiscoveryListener listener) {
        if (devices == null) {
            return;
        }

        devices.removeListener(listener);
    }

    public void startController() {
        controller.start();
    }

    public void setCallback(ResultCallback callback) {
        controller.setResultCallback(callback);
    }

    /**
     * Forwards to the ApplianceManager's startDiscovery.
     */
    public void stopService() {
        if (devices == null) {
            return;
        }

        devices.startDiscovery();
    }
}
