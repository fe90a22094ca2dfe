/*
 * Sends analytics events to a remote HTTPS endpoint on a bounded background thread pool. A caller
 * gets the single process-wide instance from getInstance and calls track, which queues an
 * EventTrackRunnable. On a worker thread the runnable builds a JSON payload from the database and
 * App state through buildPayload and buildUserInfo, signs the request path plus body with
 * signPayload, and POSTs it. The constructor reads device, channel, time-zone and key values once
 * and builds the SSL socket factory, and every later request reuses them. A failed request is
 * logged and dropped; nothing is retried.
 */
package ads;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.util.DisplayMetrics;

import com.galrilor.airindex.App;
import com.galrilor.airindex.R;
import com.galrilor.airindex.bean.AccountBean;
import com.galrilor.airindex.bean.DeviceBean;
import com.galrilor.airindex.bean.PlaceBean;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.crypto.KeyManager;
import app.crypto.StreamDecoder;
import app.db.AirDatabase;
import app.util2.Log2;
import app.util2.ViewUtils;

public class EventTracker {

    /**
     * Stays null when initSslSocketFactory fails, and the runnable then keeps the connection's
     * default factory.
     */
    private SSLSocketFactory sslSocketFactory;
    /**
     * Created lazily by getInstance and never replaced, so only the Context passed on the first
     * call is kept.
     */
    private static EventTracker instance;
    private Context context;
    private ThreadPoolExecutor executor;
    /**
     * These values are read once in the constructor, so later changes in App, such as a new
     * channel or time zone, never reach this instance.
     */
    private String userAgent;
    private String deviceId;
    private String channel;
    private TimeZone timeZone;
    private String timeZoneId;
    /**
     * Both come from KeyManager; appId is sent as a header only when non-null, and signingKey
     * signs every request.
     */
    private String appId;
    private String signingKey;


    /**
     * The default of 1.0 is always overwritten by the display density in the constructor.
     */
    private float displayDensity = 1.0f;

    private final int cpuCount = Runtime.getRuntime().availableProcessors();
    /**
     * Clamped to the range 2 to 4: with 8 cores min(7, 4) gives 4, and with 1 core max(2, 0) gives
     * 2.
     */
    private final int corePoolSize = Math.max(2, Math.min(cpuCount - 1, 4));
    /**
     * With 8 cores this is 17. Threads beyond the core size are only started once the 128-slot
     * queue is full.
     */
    private final int maxPoolSize = cpuCount * 2 + 1;

    /**
     * Runs once, inside the synchronized getInstance. Field initializers such as threadFactory and
     * the pool sizes run before this body, even though threadFactory is declared further down.
     */
    private EventTracker(Context context) {
        this.context = context;
        App app = App.Companion.getInstance();

        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        this.displayDensity = displayMetrics.density;

        deviceId = app.getApiToken();
        userAgent = app.getUserAgent();
        channel = app.getChannel();
        timeZone = TimeZone.getDefault();
        timeZoneId = timeZone.getID();

        KeyManager key = KeyManager.getInstance();
        appId = key.getKey("FMpHwTLDWBgGfRBKDgz9es63PI/VyvNqjQ37Nr8k0vU=");
        signingKey = key.getKey("LA84fFo/4BXG4Uei0X1Kc0n5tP+d/78Rd8bDDQ+cXn0=");

        // Must come after this.context is set, because the certificate is read from the app's raw
        // resources.
        initSslSocketFactory();

        // With the queue full and maxPoolSize threads busy, execute throws
        // RejectedExecutionException back to the caller of track, since the executor's default
        // rejection policy is used.
        final BlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>(128);
        executor = new ThreadPoolExecutor(corePoolSize, maxPoolSize, 30, TimeUnit.SECONDS, queue, threadFactory);
        // Lets even the core threads exit after 30 idle seconds, so an idle tracker holds no
        // threads.
        executor.allowCoreThreadTimeOut(true);
    }

    /**
     * The signed text is the path, a newline, then the body. For example, event "open" with body
     * "{}" signs "/event/open\n{}". A null body signs the path and newline alone.
     */
    private String signPayload(String path, String body) {
        if(body == null) return ViewUtils.sign(path + "\n", signingKey);
        return ViewUtils.sign(path + "\n" + body, signingKey);
    }

    /**
     * Names threads "TrackTask #1", "TrackTask #2" and so on from a counter shared across the
     * whole pool.
     */
    private final ThreadFactory threadFactory = new ThreadFactory() {
        private final AtomicInteger threadCount = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            return new Thread(r, "TrackTask #" + threadCount.getAndIncrement());
        }
    };

    /**
     * Synchronized so that two threads racing on the first call cannot build two trackers.
     */
    public static synchronized EventTracker getInstance(Context context) {
        if (instance != null) return instance;
        return instance = new EventTracker(context);
    }

    /**
     * The parameter named context shadows the Context field, so the database is opened with
     * this.context. A JSONException stops filling further keys, but the JSON built so far is still
     * returned. Empty lists and maps are left out rather than sent as empty arrays.
     */
    private String buildPayload(String context, HashMap<String, Object> attributes) {
        JSONObject json = new JSONObject();
        try {
            AirDatabase db = AirDatabase.getInstance(this.context);

            json.put("user_info", buildUserInfo(db));
            json.put("context", context);
            json.put("app_type", "SkyGauge");

            ArrayList<DeviceBean> devices = db.getDevices();
            if(!ViewUtils.isListEmpty(devices)) {
                JSONArray deviceArr = new JSONArray();
                for(DeviceBean device : devices) {
                    deviceArr.put(device.toJson());
                }
                json.put("device_list", deviceArr);
            }

            ArrayList<PlaceBean> places = db.getPlaces();
            if(!ViewUtils.isListEmpty(places)) {
                JSONArray placeArr = new JSONArray();
                for(PlaceBean place : places) {
                    placeArr.put(place.toJson());
                }
                json.put("saved_places", placeArr);
            }

            if(!ViewUtils.isMapEmpty(attributes)) {
                JSONObject attrJson = new JSONObject();
                for(Map.Entry<String, Object> entry : attributes.entrySet()) {
                    // A null value leaves that key out, because JSONObject.put removes the mapping
                    // for null.
                    attrJson.put(entry.getKey() , entry.getValue());
                }
                json.put("attrs", attrJson);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json.toString();
    }

    /**
     * Coordinates are added only when App has a last location, and each user id only when its
     * config exists. A JSONException propagates to buildPayload, which drops the rest of the
     * payload.
     */
    private JSONObject buildUserInfo(AirDatabase db) throws JSONException {
        JSONObject json = new JSONObject();

        App app = App.Companion.getInstance();
        Location location = app.getLastLocation();
        if(location != null) {
            json.put("lat" , location.getLatitude());
            json.put("lon" , location.getLongitude() );
        }

        AccountBean indexConfig = app.getIndexConfig();
        AccountBean secondConfig = app.getSecondaryConfig();

        if(indexConfig != null) {
            json.put("user_id" , indexConfig.userId);
        }

        if(secondConfig != null) {
            json.put("philips_user_id" , secondConfig.userId);
        }

        json.put("idfv" , deviceId);
        json.put("device_type" , "Android");
        json.put("device_os" , Build.VERSION.RELEASE); // android version
        json.put("device_brand" , Build.BRAND); // device brand
        json.put("device_model" , Build.MODEL);
        // A fixed string, so it must be edited by hand when the app version changes.
        json.put("app_version" , "4.7.4");
        json.put("channel" , channel);
        json.put("purchased" , app.isNotifyEnabled());
        json.put("display_scale" , displayDensity);
        json.put("locale" , app.getDeviceUuid());
        json.put("lang" , app.getLanguageTag());
        json.put("time_zone_name" , timeZoneId);

        String selectedId = app.getSelectedId();
        if(selectedId != null) {
            json.put("preferred_standard" , selectedId);
        }

        json.put("previous_version" , app.getVersion());

        String theme = ViewUtils.themeName(app.getThemeMode());
        json.put("theme" , theme);

        // Campaign ids and hidden promote ids become two separate arrays, and each is omitted when
        // empty.
        ArrayList<String> campaigns = db.getCampaignIds();
        if(!ViewUtils.isListEmpty(campaigns)) {
            JSONArray campaignsJson = new JSONArray();
            for(String campaign : campaigns) {
                campaignsJson.put(campaign);
            }

            json.put("campaigns" , campaignsJson);
        }

        ArrayList<String> excluded = db.getHiddenPromoteIds();
        if(!ViewUtils.isListEmpty(excluded)) {
            JSONArray excludeJson = new JSONArray();
            for(String campaign : excluded) {
                excludeJson.put(campaign);
            }

            json.put("campaigns_not_interested" , excludeJson);
        }

        return json;
    }

    /**
     * Builds a trust store holding only the certificate decoded from the raw resource, so a
     * connection using this factory accepts only servers whose chain leads to that certificate.
     * Every checked exception is printed and swallowed, which leaves sslSocketFactory null.
     */
    private void initSslSocketFactory() throws IllegalStateException {
        try {
            StreamDecoder decoder = StreamDecoder.getInstance();

            InputStream certInputStream = decoder.decode(context.getResources().openRawResource(R.raw.amc));
            /* Generate certificate from cert file */
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            X509Certificate certificate = (X509Certificate) cf.generateCertificate(certInputStream);
            certInputStream.close();

            /* Create a KeyStore containing our trusted CAs */
            String keyStoreType = KeyStore.getDefaultType();
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            // Loading with null arguments creates an empty key store, which must happen before an
            // entry can be set.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("airmatterscer", certificate);

            /* Create a TrustManager that trusts the CAs in our KeyStore */
            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            tmf.init(keyStore);

            /* Create an SSLContext that uses our TrustManager */
            TrustManager[] trustManagers = tmf.getTrustManagers();
            // This local SSLContext shadows the Context field within this method.
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, trustManagers, null);
            sslSocketFactory = context.getSocketFactory();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns at once; the raw HashMap is passed unchecked into the runnable. The map is read
     * later on a worker thread, so changes the caller makes to it after this call can show up in
     * the sent payload.
     */
    public final void track(String context, String eventName,
                            HashMap attributes) {
        executor.execute(new EventTrackRunnable(context, eventName, attributes));
    }

    /**
     * Holds one event's arguments until a pool thread runs it; each instance makes exactly one
     * request.
     */
    private class EventTrackRunnable implements Runnable {

        private String context;
        private String eventName;
        private HashMap<String , Object> attributes;

        public EventTrackRunnable(String context, String eventName,
                                  HashMap<String, Object> attributes) {
            this.context = context;
            this.eventName = eventName;
            this.attributes = attributes;
        }

        @Override
        public void run() {
            String url = "https://data.events.example/event/" + eventName;
            HttpsURLConnection urlc = null;

            try {
                // The payload is built here on the worker thread, so the database reads happen off
                // the caller's thread and reflect the state at send time.
                String payload = buildPayload(context, attributes);
                // The signed path must match the path part of the URL built above.
                String signature = signPayload("/event/" + eventName, payload);

                URL trackUrl = new URL(url);
                urlc = (HttpsURLConnection) trackUrl.openConnection();

                // Falls back to the connection's default socket factory when the pinned one could
                // not be built.
                if (sslSocketFactory != null) {
                    urlc.setSSLSocketFactory(sslSocketFactory);
                }

                // Only a 15 s connect timeout is set here; no read timeout is set.
                urlc.setConnectTimeout(15000);
                urlc.setDoInput(false);
                urlc.setDoOutput(true);
                urlc.setRequestMethod("POST");

                // Asks for the socket to be closed after this exchange instead of being kept for
                // reuse.
                urlc.setRequestProperty("Connection", "close");
                urlc.addRequestProperty("Content-Type", "application/json; charset=utf-8");
                urlc.addRequestProperty("User-Agent", userAgent);

                if(appId != null) {
                    urlc.addRequestProperty("x-am-app" , appId);
                }

                if(signature != null) {
                    urlc.addRequestProperty("x-am-authentication" , signature);
                }

                urlc.connect();
                // getBytes uses the platform default charset, which is UTF-8 on Android and
                // matches the declared content type.
                urlc.getOutputStream().write(payload.getBytes());

                // getResponseCode waits for the server's reply; only the status code is logged,
                // and the response body is never read.
                Log2.logWarning("AppTrackRunnable",  url + " response" + " code = " + urlc.getResponseCode());
            } catch (IOException e) {
                Log2.logErrorWithThrowable("AppTrackRunnable" , url + " Error in track request -", e);
            } finally {
                if (urlc != null)
                    urlc.disconnect();
            }
        }
    }
}
