/*
 * Connects the app to a head-unit display service. init registers input-event injection and starts
 * tracking the connection status, start announces the app to the head unit, and stop reverses
 * both. The singleton exists only after createInstance, and release clears it along with the three
 * service handles.
 */
package ads;

import android.content.Context;

import com.autonavi.cvc.hud.apps.App2DAMes;
import com.autonavi.cvc.hud.apps.DAStatus;
import com.autonavi.cvc.hud.apps.inputEvent.InputEvent_inject;

public class HudConnector {

    private static HudConnector sInstance;

    private DAStatus carStatus;
    private InputEvent_inject inputEvent;
    private App2DAMes appMessenger;

    /**
     * Returns null until createInstance runs, and again after release.
     */
    public static HudConnector getInstance() {
        return sInstance;
    }

    /**
     * Each call replaces the previous instance.
     */
    public static HudConnector createInstance() {
        sInstance = new HudConnector();
        return sInstance;
    }

    public void release() {
        sInstance = null;
        carStatus = null;
        inputEvent = null;
        appMessenger = null;
    }

    public void init(Context context) {
        //注册input监听
        initInput(context);

        //手机跟车机连接的状态
        carStatus = DAStatus.getInstance();
        carStatus.init(context);
    }

    public boolean isConnected() {
        if (carStatus == null) return false;
        // Reports connected only when the status service returns 1; returns false before init or
        // after release.
        return carStatus.getCarConnection() == 1;
    }

    /**
     * carStatus is used without a null check, so init must have run first. Errors from appQuit are
     * swallowed, and the messenger is reset in finally either way.
     */
    public void stop() {
        carStatus.init(null);
        if (inputEvent != null) {
            inputEvent.Input_event_ctrl(false);
        }
        if (appMessenger != null){
            try {
                appMessenger.appQuit("com.galrilor.airindex");
            } catch (Exception e){}
            finally {
                appMessenger.init(null);
            }
        }
    }

    public void start(Context context){
        //注册车机连接后响应消息接口
        appMessenger = App2DAMes.getInstance();
        appMessenger.init(context);

        String version = String.valueOf(94);
        appMessenger.appStart("com.galrilor.airindex", version, "4.7.4");
    }

    private void initInput(Context context) {
        inputEvent = InputEvent_inject.getInstance();
        inputEvent.InputEventInit(context);
        inputEvent.Input_event_ctrl(true);
    }

}
