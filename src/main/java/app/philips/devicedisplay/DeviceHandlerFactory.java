/*
 * Chooses the appliance class for a device, from either a local network node or a cloud record. It
 * runs DeviceDisplayHelper's model predicates in a fixed order and takes the first match. The node
 * path wires each handler to a CombinedChannel built from the node-info mapper and status provider
 * for that node, while the cloud path passes only the cloud record and AppContext. isSupported
 * accepts a node only when its device type is in the product list taken from AppContext when the
 * factory is built.
 */
package app.philips.devicedisplay;

import android.text.TextUtils;

import app.philips.control.AC5660Control;
import app.philips.control.AC5665Control;
import app.philips.control.AC6675Control;
import app.philips.control.Ac27Node;
import app.philips.control.Ac32Node;
import app.philips.control.Ac56Node;
import app.philips.control.Ac86Node;
import app.philips.control.AirVibeToonControl;
import app.philips.control.AirVibeUmcgControl;
import app.philips.control.AllergenControl;
import app.philips.control.BasicFilterPurifier;
import app.philips.control.DiComfortControl;
import app.philips.control.Fc87Node;
import app.philips.control.Fc88Node;
import app.philips.control.FilterControl;
import app.philips.control.JaguarControl;
import app.philips.control.MarioControl;
import app.philips.control.MarioPurifier;
import app.philips.control.MarsControl;
import app.philips.control.MarsLeControl;
import app.philips.control.MicrocubeControl;
import app.philips.control.MicrocubePurifier;
import app.philips.control.PumaPurifier;
import app.philips.control.SimbaControl;
import app.philips.control.SimbaPurifier;
import app.philips.control.SimpleFilterControl;
import app.philips.control.ThreeSensorPurifier;
import app.cloud.CloudDevice;
import appliance.AbstractDevice;
import appliance.BaseAppliance;
import appliance.NodeAppliance;
import appliance.SimpleAppliance;

import com.philips.cdp.dicommclient.networknode.NetworkNode;
import com.philips.cdp2.commlib.core.communication.CombinedChannel;
import com.philips.cdp2.commlib.core.communication.CommunicationChannel;


import java.util.ArrayList;

import nodeinfo.NodeInfoMapper;
import nodestatus.NodeStatusProvider;

public class DeviceHandlerFactory {

    private NodeInfoMapper nodeInfoMapper;
    private NodeStatusProvider nodeStatusProvider;
    private AppContext appContext;
    /**
     * Fetched once from AppContext in the main constructor; isSupported reads this field rather
     * than asking AppContext on each call.
     */
    private ArrayList<String> supportedProducts;

    public DeviceHandlerFactory(NodeInfoMapper mapper, NodeStatusProvider statusProvider, AppContext appCtx) {
        nodeInfoMapper = mapper;
        nodeStatusProvider = statusProvider;
        appContext = appCtx;
        supportedProducts = appContext.getSupportedProducts();
    }

    public boolean isSupported(NetworkNode node) {
        // Exact, case-sensitive membership test of the node's device type.
        String deviceType = node.getDeviceType();
        return supportedProducts.contains(deviceType);
    }

    public AbstractDevice createNode(NetworkNode node) {
        // Called on the node before any channel is built for it.
        node.disableHttps();
        // Each node gets its own channel, combining the per-node channels made by the mapper and
        // the status provider.
        CommunicationChannel conn = new CombinedChannel(nodeInfoMapper.createFor(node), nodeStatusProvider.createFor(node));
        String model = node.getModelId();
        // Null or empty model ids also take this first branch.
        if (DeviceDisplayHelper.isAc4370Model(model) || TextUtils.isEmpty(model)) {
            return new JaguarControl(node, conn, appContext);
        }
        if (DeviceDisplayHelper.isAc28Model(model)) {
            return new DiComfortControl(node, conn, appContext);
        }
        if (DeviceDisplayHelper.isAc12Model(model)) {
            return new SimbaControl(node, conn, appContext);
        }
        if (DeviceDisplayHelper.isAs3501Model(model)) {
            return new AirVibeToonControl(node, conn, appContext);
        }
        if (DeviceDisplayHelper.isAs3502Model(model)) {
            return new AirVibeUmcgControl(node, conn, appContext);
        }
        if (DeviceDisplayHelper.isAc32Model(model)) {
            return new Ac32Node(node, conn, appContext);
        }
        if (DeviceDisplayHelper.isAc3829Model(model)) {
            return new MarioPurifier(node, conn, appContext);
        }
        if (DeviceDisplayHelper.isAc56Model(model)) {
            return new Ac56Node(node, conn, appContext);
        }
        // Must stay ahead of the AC66 test, since "AC6675" also starts with "AC66" and would
        // otherwise get SimpleFilterControl.
        if (DeviceDisplayHelper.isAc6675Model(model)) {
            return new MicrocubeControl(node, conn, appContext);
        }
        if (DeviceDisplayHelper.isAc66Model(model)) {
            return new SimpleFilterControl(node, conn, appContext);
        }
        if (DeviceDisplayHelper.isAc86Model(model)) {
            return new Ac86Node(node, conn, appContext);
        }
        if (DeviceDisplayHelper.isAc27Model(model)) {
            return new Ac27Node(node, conn, appContext);
        }
        if (DeviceDisplayHelper.isFc88Model(model)) {
            return new Fc88Node(node, conn, appContext);
        }
        if (DeviceDisplayHelper.isFc87Model(model)) {
            return new Fc87Node(node, conn, appContext);
        }
        // A model that matches none of the predicates gets the generic node appliance.
        return new NodeAppliance(node, conn, appContext);
    }

    public BaseAppliance createComponent(CloudDevice cloudDevice) {
        String model = cloudDevice.modelId;
        if (DeviceDisplayHelper.isAc45Model(model)) {
            return new MicrocubePurifier(cloudDevice, appContext);
        }
        // Must stay ahead of the AC66 test for the same prefix overlap as in createNode.
        if (DeviceDisplayHelper.isAc6675Model(model)) {
            return new AC6675Control(cloudDevice, appContext);
        }
        if (DeviceDisplayHelper.isAc66Model(model)) {
            return new FilterControl(cloudDevice, appContext);
        }
        if (DeviceDisplayHelper.isAc86Model(model)) {
            return new BasicFilterPurifier(cloudDevice, appContext);
        }
        if (DeviceDisplayHelper.isAc28Model(model)) {
            return new AllergenControl(cloudDevice, appContext);
        }
        // Must stay ahead of the AC56 test because "AC5665" starts with "AC56"; the sub-model
        // comes from cloudDevice.modelType.
        if (DeviceDisplayHelper.isAc5665Model(model, cloudDevice.modelType)) {
            return new AC5665Control(cloudDevice, appContext);
        }
        if (DeviceDisplayHelper.isAc56Model(model)) {
            return new AC5660Control(cloudDevice, appContext);
        }
        if (DeviceDisplayHelper.isAc27Model(model)) {
            return new ThreeSensorPurifier(cloudDevice, appContext);
        }
        if (DeviceDisplayHelper.isAc3829Model(model)) {
            return new MarioControl(cloudDevice, appContext);
        }
        if (DeviceDisplayHelper.isAc32Model(model)) {
            return new PumaPurifier(cloudDevice, appContext);
        }
        if (DeviceDisplayHelper.isAc12Model(model)) {
            return new SimbaPurifier(cloudDevice, appContext);
        }
        // The Ms tests read cloudDevice.type rather than modelId; the Ms3/Ms4 and Ms2 prefixes do
        // not overlap, so their order does not matter.
        if (DeviceDisplayHelper.isMsDevice(cloudDevice.type)) {
            return new MarsControl(cloudDevice, appContext);
        }
        if (DeviceDisplayHelper.isMs2Model(cloudDevice.type)) {
            return new MarsLeControl(cloudDevice, appContext);
        }
        return new SimpleAppliance(cloudDevice, appContext);
    }

    /**
     * Leaves the mapper, status provider and supportedProducts null, so isSupported and createNode
     * throw NullPointerException on an instance built this way; only createComponent needs nothing
     * but appContext.
     */
    public DeviceHandlerFactory(AppContext appCtx) {
        appContext = appCtx;
    }
}
