/*
 * Gathers device and app identifiers, region settings and lifecycle events for the SDK, and passes
 * lifecycle and listener calls to native code. init must run first: it fills the identifier
 * fields, reads the market code from an asset, creates listenerPointers and picks the region
 * backend that the portal, profile, stop and restart methods forward to. Each native call is a
 * JSON string whose "method" field holds a NativeFunctions ordinal, passed to JNIProxy.callNative.
 * enableTick starts a timer that posts Ralnevan.tick to a Handler. onPause sets the paused flag,
 * which stops that timer, and onResume starts a new one.
 */
package com.ralnevan.android;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Xml;
import android.view.KeyEvent;

import com.ralnevan.android.JNIProxy.NativeFunctions;
import com.ralnevan.android.Ralnevan.MarketCode;
import com.ralnevan.android.Ralnevan.PlatformListener;
import com.ralnevan.android.Ralnevan.Region;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.common.Service.OnDialogComplete;
import com.ralnevan.android.utils.CallbackRegistry;
import com.ralnevan.android.utils.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class Platform {
    /**
     * Region-specific implementation that init chooses. Platform forwards the portal, profile and
     * stop/restart calls to it unchanged.
     */
    public interface Backend {
        public void launchPortalApp(final OnDialogComplete dialogCallback) throws SDKException;
        public void openUserProfile(final String userId, final OnDialogComplete dialogCallback) throws SDKException;
        public void onStop();
        public void onRestart();
    }
    
    /**
     * Created on the first getInstance call. Its fields stay empty until setResources and init
     * fill them.
     */
    private static Platform instance = null;
    /**
     * Stays RALNEVAN until init runs loadMarketCode, which sets it from the region default or the
     * billing asset.
     */
    private Ralnevan.MarketCode marketCode = Ralnevan.MarketCode.RALNEVAN;
    private int splashLayoutId;
    private int closeButtonImageId;
    private int screenDensity;
    private int balanceIconId;
    private Activity activity;
    private String appId;
    private String androidId;
    private String deviceId;
    private String carrierName;
    private String macAddress;
    private String sdkVersion;
    private int appVersionCode;
    private Backend backend;
    private boolean ready;
    private boolean tickStarted;
    /**
     * A new Handler is created on each startBuiltInTick call, and the timer thread posts tick
     * runnables to it.
     */
    Handler handler;
    /**
     * onPause sets this and tick runnables read it on the handler's thread. onResume clears it
     * only when tickStarted is true, so without an enabled tick it stays true after resume.
     */
    boolean paused;
    /**
     * Maps each added listener to the pointer string native code returned for it.
     * removePlatformListener needs that string, and the keys are also the set that
     * notifySplashComplete calls.
     */
    private HashMap<PlatformListener, String> listenerPointers;
    private String userId;
    
    public static Platform getInstance() {
        if (instance == null) {
            instance = new Platform();
        }
        return instance;
    }

    public final void setResources(int splashLayoutId, int closeButtonImageId, int density, int balanceIconId) {
        this.splashLayoutId = splashLayoutId;
        this.closeButtonImageId = closeButtonImageId;
        screenDensity = density;
        this.balanceIconId = balanceIconId;
    }

    public final int getSplashLayoutId() {
        return splashLayoutId;
    }

    public final int getCloseButtonImageId() {
        return closeButtonImageId;
    }
    
    public final int getBalanceIconId() {
        return balanceIconId;
    }
    
    public final void init(final Activity activity, final String appId, final Ralnevan.Region region) {
        this.activity = activity;
        this.appId = appId;
        // Reads the MAC from the current Wi-Fi connection info. The result can be null, which the
        // next step turns into an empty string.
        WifiManager wifiMan = (WifiManager)this.activity.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInf = wifiMan.getConnectionInfo();
        this.macAddress = wifiInf.getMacAddress();

        if (macAddress == null) {
            macAddress = "";
        }
        
        // Device id preference is the telephony id, then a non-empty MAC, then the fixed literal
        // below. For example, a device whose getDeviceId returns null but has MAC text gets the
        // MAC as its id.
        TelephonyManager telMan = (TelephonyManager) activity.getSystemService(android.content.Context.TELEPHONY_SERVICE);
        String telephonyId = telMan.getDeviceId();
        if (telephonyId != null) {
            this.deviceId = telephonyId;
        } else {
            if (this.macAddress != null && this.macAddress.length() > 0) {
                this.deviceId = this.macAddress;
            } else {
                Logger.error("Platform", "device has no Telephony or Wifi id");
                this.deviceId = "DEAD-BEEF";
            }
        }

        // A null or empty operator name is stored as "unknown", so after init getCarrierName does
        // not return null.
        TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(android.content.Context.TELEPHONY_SERVICE);
        String cName = telephonyManager.getNetworkOperatorName();
        if (cName != null && cName.length() > 0) {
            this.carrierName = cName;
        } else {
            this.carrierName = "unknown";
        }
        
        String packageName = activity.getPackageName();
        Logger.info("Platform", "calcAppVersion:Application's package name=" + packageName);            
        // If the package lookup fails, only a warning is logged and appVersionCode keeps its
        // previous value, which is 0 on the first init.
        try {
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(packageName,  PackageManager.GET_META_DATA);
            appVersionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.warn("Platform", "AppVersion error:" + packageName, e);
        }
        Logger.info("Platform", "calcAppVersion:Application version=" + appVersionCode);

        // Sets marketCode before the backend is chosen, reading the billing asset through this
        // activity's resources.
        loadMarketCode(activity, region);
        
        // A null Android id becomes an empty string, so callers of getAndroidId get a non-null
        // value after init.
        androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId == null) {
            androidId = "";
        }
        // The map is recreated on every init. Pointers from earlier registrations are dropped
        // without any REMOVE_PLATFORM_LISTENER call.
        this.listenerPointers = new HashMap<PlatformListener, String>();
        // JP and KR both construct JPPlatform. Any other region only logs an error and leaves
        // backend unchanged, which is null on the first init.
        switch (region) {
        case JP:
            this.backend = new com.ralnevan.android.jp.JPPlatform(activity);
            break;
        case KR:
        	this.backend = new com.ralnevan.android.jp.JPPlatform(activity);
        	break;
        default:
            Logger.error("Platform", "unknown region:" + region);
            break;
        }
        // Every init clears ready, tickStarted and paused, so markReady and enableTick have to be
        // called again after a second init.
        this.ready = false;
        this.tickStarted = false;
        this.paused = false;
    }
    
    public final void markReady() {
        // ready turns true only here and returns to false only in init.
        ready = true;
    }
    
    public final boolean isReady() {
        return ready; 
    }
    
    public final String getAppId() {
        return this.appId;
    }

    public static String getPackageName() {
        // Reads the package of the activity held by ActivityProvider, not the activity passed to
        // init.
        return ActivityProvider.getInstance().getActivity().getComponentName().getPackageName();
    }
    
    public final String getAndroidId() {
        return this.androidId;
    }

    public final String getDeviceId() {
        return this.deviceId;
    }

    public final String getCarrierName() {
        return this.carrierName;
    }

    public final String getMacAddress() {
        return this.macAddress;
    }

    public final String getSdkVersion() {
        // Asks native code once for the version and caches the answer. If the call throws or
        // returns null, sdkVersion stays null and the next call asks again.
        if (sdkVersion == null) {
            try {			
                JSONObject jsnObj = new JSONObject();
                jsnObj.put("method", NativeFunctions.GET_SDK_VERSION.ordinal());
                sdkVersion = JNIProxy.callNative(jsnObj.toString());
            } catch (Exception e) {
                Logger.warn("Platform", "json serialize error:", e);
            }
        }
        return sdkVersion;
    }

    public final int getAppVersionCode() {
        return appVersionCode;
    }

    public final void addPlatformListener(PlatformListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener is null.");
        }
        // The registry push gives the request id sent with the native call. Adding the same
        // listener twice pushes it again and replaces its map entry, so only the latest pointer is
        // kept.
        int requestId = CallbackRegistry.getInstance().push(listener);
        try {
            JSONObject jsnObj = new JSONObject();
            jsnObj.put("request_id", Integer.toString(requestId));
            jsnObj.put("method", NativeFunctions.ADD_PLATFORM_LISTENER.ordinal());
            Logger.debug("Platform", "calling native function:" + jsnObj.toString());
            String pointer = JNIProxy.callNative(jsnObj.toString());
            this.listenerPointers.put(listener, pointer);
        } catch (Exception e) {
            Logger.error("Platform", "json serialize error:" + e.getMessage());
        }
    }

    public final void removePlatformListener(PlatformListener listener) {
        // A null entry is pushed to get a request id even when no native call follows, for example
        // for a listener that was never added.
        int requestId = CallbackRegistry.getInstance().push(null);
        try {
            String pointer = this.listenerPointers.remove(listener);
            // Only a listener with a stored pointer triggers REMOVE_PLATFORM_LISTENER. Removing an
            // unknown or null listener sends nothing to native code.
            if (pointer != null) {
                JSONObject jsnObj = new JSONObject();                
                jsnObj.put("request_id", Integer.toString(requestId));
                jsnObj.put("method", NativeFunctions.REMOVE_PLATFORM_LISTENER.ordinal());
                jsnObj.put("pointer", pointer);
                Logger.debug("Platform", "calling native function:" + jsnObj.toString());
                JNIProxy.callNative(jsnObj.toString());
            }
        } catch (Exception e) {
            Logger.error("Platform", "json serialize error:" + e.getMessage());
        }
    }
    
    /**
     * Iterates a copy of the key set in no fixed order, so a listener may add or remove listeners
     * inside onSplashComplete.
     */
    public final void notifySplashComplete() {
        // Calls listeners in HashSet order, which is unspecified.
        Set<PlatformListener> listeners = new HashSet<PlatformListener>(this.listenerPointers.keySet());
        for (PlatformListener listener : listeners) {
            listener.onSplashComplete();
        }
    }
    
    public static boolean isJapan() {
        boolean result = false;
        // If ApiEndpoints is not set up yet, the SDKException is printed and false is returned. A
        // false result can therefore mean another region or no region yet.
        try {
            result = (ApiEndpoints.getInstance().getRegion() == Region.JP); 
        } catch (SDKException e) {
            e.printStackTrace();
        }
        return result;
    }
    
    public static boolean isKorea() {
        boolean result = false;
        // Same fallback as isJapan: an uninitialized ApiEndpoints yields false after printing the
        // exception.
        try {
            result = (ApiEndpoints.getInstance().getRegion() == Region.KR); 
        } catch (SDKException e) {
            e.printStackTrace();
        }
        return result;
    }
    
    public final void setUserId(final String userId) {
        this.userId = userId;
    }
    
    public final String getUserId() {
        return this.userId;
    }
    
    /**
     * Only delegates to the backend, so it needs the backend that init sets.
     */
    public final void launchPortalApp(final OnDialogComplete dialogCallback) throws SDKException {
        backend.launchPortalApp(dialogCallback);
    }
    
    public final void openUserProfile(final String userId, final OnDialogComplete dialogCallback) throws SDKException {
        backend.openUserProfile(userId, dialogCallback);
    }
    
    public final MarketCode getMarketCode() {
        return this.marketCode;
    }
    
    /**
     * Starts from the region default (KR gives DAUM, others RALNEVAN). The billing_config.xml asset
     * can override it. A missing or unparsable file restores the default, even if a value was
     * already read.
     */
    private void loadMarketCode(Activity activity, Ralnevan.Region region) {
        MarketCode defaultMarketCode;
        switch (region) {
        case JP:
            defaultMarketCode = MarketCode.RALNEVAN;
            break;
        case KR:
            defaultMarketCode = MarketCode.DAUM;
            break;
        default:
            defaultMarketCode = MarketCode.RALNEVAN;
            break;
        }
        
        XmlPullParser confParser = Xml.newPullParser();        
        AssetManager assetMgr = activity.getResources().getAssets();
        InputStream inputStream;
        try {
            inputStream = assetMgr.open("billing_config.xml");
        } catch (IOException e) {
            Logger.debug("Platform", "Billing configuration file not found.", e);
            marketCode = defaultMarketCode;
            return;
        }
        // No charset is given, so the reader uses the platform default charset.
        InputStreamReader inputreader = new InputStreamReader(inputStream);
        try {
            confParser.setInput(inputreader);
        } catch (XmlPullParserException e) {
            Logger.debug("Platform", "Billing configuration file parse error.", e);
            marketCode = defaultMarketCode;
            return;
        }
        try {
            int eventType = confParser.getEventType();
            String name = "";
            // If the file has no marketCode element, the field keeps its current value rather than
            // the region default. For example, KR with such a file stays RALNEVAN.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch(eventType){
                case XmlPullParser.START_TAG:
                    // name holds the most recent start tag and is not cleared at end tags, so
                    // later non-blank text before the next start tag is matched against that tag
                    // too. For example, <marketCode>DAUM</marketCode> gives a TEXT event "DAUM"
                    // with name "marketCode", which goes to MarketCode.fromString. If several such
                    // elements appear, the last one wins.
                    name = confParser.getName();
                    break;
                case XmlPullParser.TEXT:
                    String value = confParser.getText();
                    if (value.trim().length() != 0) {
                        if (name.equals("marketCode")) {
                            marketCode = MarketCode.fromString(value);
                        }
                    }
                    break;
                }
                eventType = confParser.next();
            }
        } catch (Exception e) {
            // Any exception raised inside the loop, including one from MarketCode.fromString,
            // restores the region default.
            Logger.warn("Platform", "Billing configuration file parse error.", e);
            marketCode = defaultMarketCode;
            return;
        }
        Logger.info("Platform", "calcMarketCode:Application's market code=" + marketCode);
    }
    
    public final void onPause() {
        try {
            // paused is set before the native call, so the tick stops even if building or sending
            // the JSON fails.
            paused = true;
            JSONObject jsnObj = new JSONObject();
            jsnObj.put("method", NativeFunctions.ON_PAUSE.ordinal());
            JNIProxy.callNative(jsnObj.toString());
        } catch (Exception e) {
            Logger.warn("Platform", "json serialize error:", e);
        }
    }
    
    public final void onResume() {
        try {
            JSONObject jsnObj = new JSONObject();
            jsnObj.put("method", NativeFunctions.ON_RESUME.ordinal());
            JNIProxy.callNative(jsnObj.toString());
            // The old timer cancels itself once a posted runnable sees paused, so a new timer is
            // started here. paused is cleared only after that start and only when the tick had
            // been enabled.
            if (paused && tickStarted) {
                startBuiltInTick();
                paused = false;
            }                
        } catch (Exception e) {
            Logger.warn("Platform", "json serialize error:", e);
        }
    }
    
    public final void onStop() {
        try {
            JSONObject jsnObj = new JSONObject();
            jsnObj.put("method", NativeFunctions.ON_STOP.ordinal());
            JNIProxy.callNative(jsnObj.toString());
        } catch (Exception e) {
            Logger.warn("Platform", "json serialize error:", e);
        }
        // The backend call is outside the try, so its exceptions reach the caller after native
        // code has been told about the stop.
        backend.onStop();
    }
    
    public final void onRestart() {
        try {
            JSONObject jsnObj = new JSONObject();
            jsnObj.put("method", NativeFunctions.ON_RESTART.ordinal());
            JNIProxy.callNative(jsnObj.toString());
        } catch (Exception e) {
            Logger.warn("Platform", "json serialize error:", e);
        }
        // As in onStop, native code is told first, and backend exceptions are not caught here.
        backend.onRestart();
    }
    
    public final void enableTick() {
        // tickStarted lets onResume restart ticking after a pause. startBuiltInTick creates a new
        // Handler, so this call needs a Looper thread.
        tickStarted = true;
        startBuiltInTick();                
    }

    /**
     * new Handler binds to the calling thread's Looper, so this must run on a Looper thread.
     * Ralnevan.tick runs there every 33 ms after a 1 ms delay, about 30 times a second.
     */
    private void startBuiltInTick() {
        Logger.info("Platform", "kicking buit-in tick.");
        handler = new Handler();
        // The timer thread only posts work. Ralnevan.tick and the pause check both run on the
        // handler's thread.
        final Timer timer = new Timer(false);
        timer.scheduleAtFixedRate(new TimerTask() {
            public final void run() {
                handler.post(new Runnable() {
                    public final void run() {
                        // Once paused is seen, cancel and purge stop all later runs of this timer,
                        // and this tick is skipped. Ticks already posted still run this same
                        // check.
                        if (paused) {
                            Logger.info("Platform", "cancel tick because onPause is true");
                            timer.cancel();
                            timer.purge();
                        } else {
                            Ralnevan.tick();
                        }
                    }
                });
            }
        }, 1, 33);
    }
    
    /**
     * Returns true only for long-press MENU key events on the single device model compared below.
     * Every other event or model returns false.
     */
    public static boolean shouldSuppressKeyEvent(KeyEvent event) {
        boolean shouldSuppress = false;
        String buildModel = Build.MODEL;
        if (buildModel.equals("SC-03D")) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
                if ((event.getFlags() & KeyEvent.FLAG_LONG_PRESS) != 0) {
                    shouldSuppress = true;
                    Logger.info("Platform", buildModel + ":Suppressing LONG PRESS MENU key event.");
                }
            }
        }
        return shouldSuppress;
    }
    
    /**
     * Returns null when the context, its resources or its assets are null, when the file cannot be
     * opened or set as input, or when parsing throws. A readable file with no named string
     * elements gives an empty map. For example, <string name="ok">OK</string> adds the entry "ok"
     * → "OK", and a repeated name keeps the later value.
     */
    public static Map<String, String> loadStringResources(Context applicationContext,
            String fileName) {
        XmlPullParser confParser = Xml.newPullParser();
        HashMap<String, String> localResources = null;
        if (applicationContext != null && applicationContext.getResources() != null
                && applicationContext.getResources().getAssets() != null) {
            AssetManager assetMgr = applicationContext.getResources().getAssets();
            InputStream inputStream;
            try {
                inputStream = assetMgr.open(fileName);
            } catch (IOException e) {
                Logger.debug("Platform", "File not found:" + fileName, e);
                return null;
            }
            InputStreamReader inputreader = new InputStreamReader(inputStream);
            try {
                confParser.setInput(inputreader);
            } catch (XmlPullParserException e) {
                Logger.debug("Platform", "File parse error:" + fileName, e);
                return null;
            }
            try {
                // keyDepth is not reset between elements, so the keyName check below decides
                // whether text belongs to a named string element.
                int eventType = confParser.getEventType();
                String keyName = null;
                int keyDepth = 0;
                localResources = new HashMap<String, String>();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch(eventType){
                    case XmlPullParser.START_TAG:
                        keyName = null;
                        if (confParser.getName().equals("string")) {
                            keyName = confParser.getAttributeValue(null, "name");
                            if (keyName != null) {
                                // Recorded only when the name attribute is present. Every other
                                // start tag resets keyName, so its text is not taken.
                                keyDepth = confParser.getDepth(); 
                            }
                        }
                        break;
                    case XmlPullParser.TEXT:
                        // A text event reports the depth of its enclosing element, so text
                        // directly inside the recorded string element matches. Text after its end
                        // tag sits one level up and is ignored.
                        int curDepth = confParser.getDepth();
                        if (curDepth == keyDepth) {
                            String keyValue = confParser.getText();
                            // The value is stored untrimmed, but a name that is empty or only
                            // spaces is skipped.
                            if (keyName != null) {
                                if (keyName.trim().length() != 0) {
                                    Logger.debug("Platform", "new key-value:" + keyName + ":" + keyValue);
                                    localResources.put(keyName, keyValue);
                                }
                            }
                        }
                        break;
                    }
                    eventType = confParser.next();
                }
            } catch (Exception e) {
                Logger.warn("Platform", "File parse error:" + fileName, e);
                return null;
            }
        } else {
            Logger.debug("Platform", "Application assets is null");
        }
        return localResources;
    }
}
