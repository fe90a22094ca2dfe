package app.philips.control;

import com.philips.cdp.dicommclient.networknode.NetworkNode;
import com.philips.cdp2.commlib.core.communication.CommunicationChannel;

import android.content.res.Resources;

import java.util.HashMap;

import app.philips.devicedisplay.AppContext;
import app.philips.devicedisplay.DeviceDisplayHelper;
import appliance.AbstractDevice;
import io.bravotia.philips.appliance.R;
import io.bravotia.philips.port.AirPort;
import port.Command;

/**
 * Base for the purifiers reached over the local network. Their "air" port holds the controls
 * (pwr, mode, om, cl, err, ...) and the readings; a write goes to the port and the answer comes
 * back through onDataUpdated, like every other port update. The mode titles, the mode menu and the
 * fan speed label are those of the cloud purifiers (AbstractPurifier); a model overrides its own.
 */
public abstract class ApplianceControl extends AbstractDevice implements ControlContract {
    protected final AirPort airPort;
    protected String modelName;

    public ApplianceControl(NetworkNode networkNode, CommunicationChannel channel, AppContext appContext) {
        super(networkNode, channel, appContext);
        airPort = new AirPort(networkNode, channel);
        registerPort(airPort);
        onInitialized();
    }

    public AirPort getAirPort() {
        return airPort;
    }

    protected void registerPort(Command<?> port) {
        addPort(port);
    }

    /** Runs once the air port is registered. */
    protected void onInitialized() {
    }

    /** Asks the appliance again for the users it is bound to. */
    protected void refreshUserInfo() {
    }

    /** Told of every port update while subscribed. */
    protected void onDataUpdated(Command<?> port) {
    }

    @Override
    protected void onSubscribed() {
        refreshUserInfo();
    }

    @Override
    protected void onPortUpdated(Command<?> port) {
        onDataUpdated(port);
    }

    @Override
    public boolean isAvailable() {
        return airPort.getPortProperties() != null;
    }

    @Override
    public String getAlias() {
        return modelName;
    }

    @Override
    public String getLocation() {
        return networkNode.getDeviceType();
    }

    @Override
    public void setLocation(String location) {
    }

    @Override
    public void setDeviceType(String deviceType) {
    }

    @Override
    public void setPower(String on) {
        airPort.putProperty("pwr", on);
    }

    @Override
    public String getPowerState() {
        return airPort.getStringProperty("pwr");
    }

    @Override
    public boolean isPowerOn() {
        return "1".equals(getPowerState());
    }

    @Override
    public void setReserved(String mode) {
        airPort.putProperty("mode", mode);
    }

    @Override
    public String getModeCodeValue() {
        return airPort.getStringProperty("mode");
    }

    @Override
    public void setOscillationMode(String speed) {
        airPort.putProperty("om", speed);
    }

    @Override
    public String getFanSpeedMode() {
        return airPort.getStringProperty("om");
    }

    @Override
    public void setFunction(String function) {
        airPort.putProperty("func", function);
    }

    @Override
    public void setHumiditySetpoint(int value) {
        HashMap<String, Object> properties = new HashMap<>();
        properties.put("rhset", value);
        airPort.putProperties(properties);
    }

    @Override
    public void setTimer(int delay) {
        HashMap<String, Object> properties = new HashMap<>();
        properties.put("dt", delay);
        airPort.putProperties(properties);
    }

    @Override
    public String getFunction() {
        return airPort.getStringProperty("func");
    }

    @Override
    public int getHumiditySetpoint() {
        return airPort.getIntProperty("rhset");
    }

    @Override
    public int getCountdownValue() {
        return airPort.getIntProperty("dt");
    }

    /** The timer's minutes left. */
    @Override
    public int getTimer() {
        return airPort.getIntProperty("dtrs");
    }

    @Override
    public void setRoutingMode(String mode) {
        airPort.putProperty("ddp", mode);
    }

    @Override
    public int getErrorCode() {
        return airPort.getIntProperty("err");
    }

    @Override
    public int getAqiIndex() {
        return airPort.getIntProperty("iaql");
    }

    @Override
    public int getPm25Level() {
        return airPort.getIntProperty("pm25");
    }

    @Override
    public int getPm25Value() {
        return getPm25Level();
    }

    @Override
    public int getTvocLevel() {
        return airPort.getIntProperty("tvoc");
    }

    @Override
    public int getHumidity() {
        return airPort.getIntProperty("rh");
    }

    @Override
    public int getModeTitleRes() {
        return DeviceDisplayHelper.isMarketVariant(getModelId()) ?
                R.string.Philips_ModePollution : R.string.Philips_ModeGeneral;
    }

    /** The formaldehyde mode's title: "/00" and "/01" models filter formaldehyde, others gas. */
    @Override
    public int getFilterCount() {
        String model = getModelId();
        return model != null && (model.endsWith("/00") || model.endsWith("/01")) ?
                R.string.Philips_ModeFormaldehyde : R.string.Philips_ModeGas;
    }

    @Override
    public int getAllergenModeRes() {
        return R.string.Philips_ModeAllergen;
    }

    @Override
    public int getBacteriaModeRes() {
        return R.string.Philips_ModeBacteria;
    }

    @Override
    public int getAutoModeRes() {
        return R.string.Philips_ModeAuto;
    }

    @Override
    public int getModeMenuRes() {
        return DeviceDisplayHelper.isMarketVariant(getModelId()) ?
                R.menu.menu_philips_defualt_pollution_mode : R.menu.menu_philips_defualt_allergen_mode;
    }

    /** Auto outside manual mode ("M"); in it the label of the "om" speed, or the raw code. */
    @Override
    public String getFanSpeedLabel() {
        Resources r = appContext.getAppResources();
        if (!"M".equals(getModeCodeValue())) return r.getString(R.string.PA_Auto);
        String speed = getFanSpeedMode();
        if (speed == null) return null;
        if ("s".equals(speed)) return r.getString(R.string.Philips_SpeedSleep);
        if ("t".equals(speed)) return r.getString(R.string.PA_Turbo);
        if ("1".equals(speed)) return r.getString(R.string.fan_speed_1);
        if ("2".equals(speed)) return r.getString(R.string.fan_speed_2);
        if ("3".equals(speed)) return r.getString(R.string.fan_speed_3);
        if ("a".equals(speed)) return r.getString(R.string.PA_Auto);
        return speed;
    }
}
