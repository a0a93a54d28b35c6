/*
 * Builds a process-wide singleton. It reads the app's bundled XML config, checks its required
 * keys, maps the server type to a ServerMode, decrypts the verifier into a client secret, and
 * gathers device identifiers, the carrier name and the app version. getInstance does this once
 * under a class lock and later calls return the cached object. A RalnevanException during setup is
 * logged and leaves the singleton null, so the next call tries again. The controllers, server
 * config and client parameters created during setup are exposed through plain getters, and
 * parseConfigXml is the only reader of the XML, turning named string elements into a map.
 */
package com.ralnevan.android;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Xml;
import android.view.KeyEvent;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import com.ralnevan.android.Ralnevan.Region;
import com.ralnevan.android.Ralnevan.ServerMode;
import com.ralnevan.android.error.RalnevanException;
import com.ralnevan.android.util.BuildInfo;
import com.ralnevan.android.util.Crypto;
import com.ralnevan.android.util.IdProvider;
import com.ralnevan.android.util.Logger;
import com.ralnevan.android.util.StringResources;
import com.ralnevan.android.webdialog.ConfirmDialogController;
import com.ralnevan.android.webdialog.JPServerConfig;
import com.ralnevan.android.webdialog.LoginController;
import com.ralnevan.android.webdialog.ResourceLoader;
import com.ralnevan.android.webdialog.WebDialogController;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.GeneralSecurityException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Internal Platform class
 */
@SuppressWarnings("boxing")
public final class Platform
{    
    /**
     * Package-private constructor; outside this package, instances come only from getInstance.
     */
    Platform()
    {
    }

    /**
     * Cached singleton; it stays null until a setup run succeeds and is reset to null when setup
     * throws RalnevanException.
     */
    private static Platform instance = null;
    /**
     * Set true once the required keys have been validated and the verifier decrypted, before any
     * device data is gathered.
     */
    private boolean configured = false;
    /**
     * Stays false until the last step of a successful setup.
     */
    private boolean initialized;

    private ServerMode serverMode;
    private ServerConfig serverConfig;
    private ContextInitializer initializer;
    private DialogPresenter dialogPresenter;
    private AdController adController;
    /**
     * Holds the app-id key and the decrypted secret built from the config.
     */
    private SdkParams clientInfo;
    private Region region;
    /**
     * The telephony device id, otherwise a non-empty Wi-Fi MAC address, otherwise a fixed
     * placeholder string.
     */
    private String deviceId;
    private String macAddress;
    private String androidId;
    /**
     * Name-based UUID built from the telephony id or the MAC address; otherwise the IdProvider id,
     * or empty.
     */
    private String uuid;
    /**
     * Network operator name, or "unknown" when the system returns null or empty.
     */
    private String carrierName;
    private String appId;
    private String appVersionName;
    /**
     * Stays at the int default of 0 when the package lookup fails.
     */
    private int appVersionCode;

    /**
     * Generates a singleton instance of the Platform class.
     * @param context Application context.
     * @return Platform instance.
     */
    public static synchronized Platform getInstance(Context context)
    {
        // Used only for the elapsed-time log; cached calls skip both the setup and that log.
        Date startDate = null;
        if (instance == null)
        {
            startDate = new Date();
            // The instance is stored before setup finishes. Because the method is synchronized, no
            // other thread sees it half built, and a failed run sets it back to null.
            instance = new Platform();
            try
            {
                Platform platform = instance;

                // Parse app config for server mode and app version
                Map<String, String> config = null;
                try
                {
                    // Every link in the asset chain is checked; if any is missing, nothing is read
                    // and only a verbose message is logged.
                    if (context != null && context.getResources() != null && context.getResources().getAssets() != null)
                    {
                        InputStream input = context.getResources().getAssets()
                            .open("dena_app_config.xml");
                        try
                        {
                            // The stream is closed in the finally block even when parsing throws.
                            config = parseConfigXml(input);
                        }
                        finally
                        {
                            input.close();
                        }
                    }
                    else
                    {
                        Logger.verbose("Platform", "Application assets is null");
                    }
                }
                catch (IOException e)
                {
                    // Read and parse failures both become RalnevanException, which the outer catch
                    // turns into a logged failure and a null singleton.
                    throw new RalnevanException("Failed to read dena_app_config.xml", e);
                }
                catch (XmlPullParserException e)
                {
                    throw new RalnevanException("Failed to parse dena_app_config.xml", e);
                }

                // Region is fixed to JP and never reassigned, so every region switch and check
                // below takes the JP branch.
                Region region = Region.JP;
                String appId = config.get("appId");
                String serverMode = config.get("serverType");
                // Key under which the decrypted secret is stored, formed from a fixed prefix and
                // the appId; an appId of 12345 gives sdk_app_id:12345.
                String sdkAppId = "sdk_app_id" + ":" + appId;
                String verifier = config.get("verifier");
                // The three keys are checked in this order, so the first missing key names the
                // exception.
                if (appId == null)
                {
                    throw new RalnevanException("appId is not found");
                }
                if (serverMode == null)
                {
                    throw new RalnevanException("serverType is not found");
                }
                if (verifier == null)
                {
                    throw new RalnevanException("verifier is not found");
                }
                
                switch (region)
                {
                    case JP:
                        break;
                    default:
                        throw new RuntimeException("only JP region available");
                }

                ServerMode mode;
                // Each accepted serverType string maps to exactly one ServerMode, and production
                // and sandbox also accept the prod_service and prod_sandbox aliases; for example,
                // stg_sandbox gives STAGING_SANDBOX.
                if (serverMode.equals("production") || serverMode.equals("prod_service"))
                {
                    mode = ServerMode.PRODUCTION_SERVICE;
                }
                else if (serverMode.equals("sandbox") || serverMode.equals("prod_sandbox"))
                {
                    mode = ServerMode.PRODUCTION_SANDBOX;
                }
                else if (serverMode.equals("prod_service_nossl"))
                {
                    mode = ServerMode.PRODUCTION_SERVICE_NO_SSL;
                }
                else if (serverMode.equals("stg_service"))
                {
                   mode = ServerMode.STAGING_SERVICE;
                }
                else if (serverMode.equals("stg_sandbox"))
                {
                    mode = ServerMode.STAGING_SANDBOX;
                }
                else if (serverMode.equals("test_service"))
                {
                    mode = ServerMode.TESTING_SERVICE;
                }
                else if (serverMode.equals("test_sandbox"))
                {
                    mode = ServerMode.TESTING_SANDBOX;
                }
                else if (serverMode.equals("dev_service"))
                {
                    mode = ServerMode.DEVELOPMENT_SERVICE;
                }
                else if (serverMode.equals("dev_sandbox"))
                {
                    mode = ServerMode.DEVELOPMENT_SANDBOX;
                }
                else
                {
                    Logger.error("Platform", "Unknown server mode: " + serverMode);
                    // An unrecognized string leaves mode null, and the check below turns that into
                    // an exception; INVALID is never chosen here.
                    mode = null;
                }

                if (mode == null)
                {
                    throw new RalnevanException("Unable to parse severType: " + serverMode);
                }

                String clientSecret;

                try
                {
                    // The verifier from the XML is decrypted into the client secret; a
                    // GeneralSecurityException aborts setup the same way as the other config
                    // errors.
                    clientSecret = Crypto.decrypt(verifier);
                }
                catch (GeneralSecurityException e)
                {
                    throw new RalnevanException("Failed to decrypt verifier", e);
                }
                platform.appId = appId;
                platform.serverMode = mode;
                platform.region = region;
                platform.initialized = false;
                // configured marks the config as validated; initialized waits until every later
                // step has run.
                platform.configured = true;
                // The debug JSON is loaded once here and applied to logging at once, then reused
                // further down for host overrides.
                JSONObject developmentConfig = DebugConfig.loadDebugConfig();
                DebugConfig.applyDebugConfig(developmentConfig);
                Logger.verbose("Platform","developmentConfig:"+developmentConfig);
                if ( region != Region.JP )
                {
                    Logger.error("Platform", "Only Region.JP and KR available in this SDK version.");
                }
                else
                {
                    CookieSyncManager.createInstance(context);
                    BuildInfo.initialize(context);
                    switch (region)
                    {
                        case JP:
                            StringResources.setLoader(ResourceLoader.getInstance());
                            break;
                            
                        default:
                            Logger.error("Platform","unknown region:"+region);
                            break;
                    }

                    // Set MacAddress and DeviceId.
                    platform.macAddress = ((WifiManager)context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress();
                    // A null MAC address becomes the empty string, which the length checks below
                    // treat as absent.
                    if (platform.macAddress == null)
                    {
                        platform.macAddress = "";
                    }

                    // The device id prefers the telephony id, then a non-empty MAC address, and
                    // only then logs an error and stores a fixed placeholder.
                    String deviceId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
                    if (deviceId != null)
                    {
                        platform.deviceId = deviceId;
                    }
                    else if (platform.macAddress != null && platform.macAddress.length() > 0)
                    {
                            platform.deviceId = platform.macAddress;
                    }
                    else
                    {
                        Logger.error("Platform", "device has no Telephony or Wifi id");
                        platform.deviceId = "DEAD-BEEF";
                    }

                    // Generate UUID
                    if (region == Region.JP)
                    {
                        // nameUUIDFromBytes is deterministic, so the same telephony id or MAC
                        // always yields the same UUID; the imei: and mac: prefixes keep the two
                        // sources apart even if their raw strings were equal.
                        String imei = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
                        if (imei != null)
                        {
                            platform.uuid = java.util.UUID.nameUUIDFromBytes(("imei:" + imei).getBytes()).toString();
                        }
                        else if (platform.macAddress != null && platform.macAddress.length() > 0)
                        {
                            platform.uuid = java.util.UUID.nameUUIDFromBytes(("mac:" + platform.macAddress).getBytes()).toString();
                        }
                        else if (getFallbackId() != null)
                        {
                            // The IdProvider id is used only when there is neither a telephony id
                            // nor a non-empty MAC address.
                            platform.uuid = getFallbackId();
                        }
                        else
                        {
                            platform.uuid = "";
                        }
                    }
                    else
                    {
                        platform.uuid= "";
                    }

                    // Set carrierName
                    String carrierName = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
                    // A null or empty operator name is stored as "unknown", so getCarrierName
                    // returns a non-empty string after setup.
                    if (carrierName != null && carrierName.length() > 0)
                    {
                        platform.carrierName = carrierName;
                    }
                    else
                    {
                        platform.carrierName = "unknown";
                    }

                    // Set app version
                    String packageName = context.getPackageName();
                    // The package's own name is looked up to read its versionCode and versionName.
                    Logger.debug("Platform", "calcAppVersion:Application's package name=" + packageName);
                    try
                    {
                        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName,
                            PackageManager.GET_META_DATA);

                        platform.appVersionCode = packageInfo.versionCode;
                        platform.appVersionName = packageInfo.versionName;
                    }
                    catch (PackageManager.NameNotFoundException e)
                    {
                        // A failed lookup only logs a warning, leaving appVersionCode at 0 and
                        // appVersionName null.
                        Logger.warn("Platform", "AppVersion error:" + packageName, e);
                    }
                    Logger.debug("Platform", "calcAppVersion:Application version=" + platform.appVersionCode);

                    // Set Android Id.
                    platform.androidId = android.provider.Settings.Secure.getString(context.getContentResolver(),
                        android.provider.Settings.Secure.ANDROID_ID);
                    // A null Android ID is stored as empty, so getAndroidId returns a string after
                    // a successful setup.
                    if (platform.androidId == null)
                    {
                        platform.androidId = "";
                    }

                    // Set client info
                    platform.clientInfo = new SdkParams();
                    // The app-id key and the decrypted secret go into the client parameters that
                    // getClientInfo exposes.
                    platform.clientInfo.put(sdkAppId, clientSecret);

                    switch (region)
                    {
                        case JP:
                            // Only the JP branch creates a ServerConfig, and it receives the
                            // ServerMode parsed above.
                            JPServerConfig webdialogServerConfig = new JPServerConfig();
                            webdialogServerConfig.setServerMode(mode);
                            platform.serverConfig = webdialogServerConfig;
                            break;
                        default:
                            Logger.error("Platform",region.name()+" is not implemented yet.");
                            break;
                    }
                    
                    // The three controllers are created in order. A RalnevanException from any
                    // constructor is logged and leaves it and the later fields null, and setup
                    // continues.
                    if (region == Region.JP || region == Region.KR)
                    {
                        try
                        {
                            platform.initializer = new LoginController();
                            platform.clientInfo.put(sdkAppId, clientSecret);
                            platform.dialogPresenter = new ConfirmDialogController();
                            platform.adController = new WebDialogController();
                        }
                        catch (RalnevanException e)
                        {
                            Logger.warn("Platform", "initialize error:", e);
                        }
                    }
                    else
                    {
                        Logger.error("Platform","Region:" + region.name()+ " is not implemented yet.");
                    }

                    Logger.info("Platform", "Client Type:\t" + BuildInfo.getTarget());
                    Logger.info("Platform", "SDK Version:\t" + BuildInfo.getSdkVersion());
                    Logger.info("Platform", "Build Hash:\t\t" + BuildInfo.getBuildHash());
                    // The ordinal follows the ServerMode declaration order; for example,
                    // STAGING_SERVICE logs as 5.
                    Logger.info("Platform", "Server Mode:\t" + mode + "(" + mode.ordinal() + ")");
                    Logger.info("Platform", "App ID:\t\t\t" + appId);
                    Logger.info("Platform", "OS Type:\t\t" + "android");
                    final ServerConfig serverConfig = platform.serverConfig;
                    // Host overrides from the debug JSON apply to every mode except
                    // PRODUCTION_SERVICE, and only when that file was found. They are read through
                    // regions, then the region name, then hostConfig, and a missing level is only
                    // logged.
                    if ( mode == ServerMode.PRODUCTION_SERVICE )
                    {
                        Logger.verbose("DebugUtil","loadHostConfigForDevelopment skiped.  servermode is mismatch:"+mode);
                    }
                    else if ( developmentConfig == null )
                    {
                        Logger.verbose("DebugUtil","Internal development config not found.");
                    }
                    else
                    {
                        try
                        {
                            serverConfig.loadHostConfig(developmentConfig.getJSONObject("regions").getJSONObject(region.toString()).getJSONObject("hostConfig"));
                        }
                        catch (JSONException e)
                        {
                            Logger.verbose("DebugUtil","loadHostConfigForDevelopment does not complete:", e);
                        }
                    }

                    // Reached only when no RalnevanException escaped the steps above.
                    platform.initialized = true;
                }
            }
            catch (RalnevanException e)
            {
                Logger.warn("Platform", "Fail to initialize AdSDK", e);
                // serverMode is still null when setup failed before the mode was stored, so the
                // toast shows then too; only a failure after PRODUCTION_SERVICE was stored stays
                // silent.
                if (instance.serverMode != ServerMode.PRODUCTION_SERVICE)
                {
                    Toast.makeText(context, "Failed to initialize AdSDK: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
                // Clearing the instance makes the next getInstance call run setup again from the
                // start.
                instance = null;
            }
            Date endDate = new Date();
            // Logged after both success and caught failure, because startDate is set whenever
            // setup was attempted.
            Logger.debug("Platform", "Initialize complete. Elapsed time: " + (endDate.getTime() - startDate.getTime()) + " ms");

        }
        // Null after a failed setup, so callers have to handle a null result.
        return instance;
    }

    /**
     * @return SDK client parameters.
     */
    public SdkParams getClientInfo()
    {
        return this.clientInfo;
    }

    /**
     * @return Ralnevan service server configuration.
     */
    public ServerConfig getServerConfig()
    {
        return this.serverConfig;
    }

    /**
     * @return SDK initializer.
     */
    public ContextInitializer getInitializer()
    {
        // Null if the LoginController constructor threw during setup.
        return this.initializer;
    }

    /**
     * @return Dialog presenter.
     */
    public DialogPresenter getDialogPresenter()
    {
        // Null if the LoginController or ConfirmDialogController constructor threw during setup,
        // because it is created second.
        return this.dialogPresenter;
    }

    /**
     * @return Web dialog controller.
     */
    public AdController getAdController()
    {
        // Null if any of the three controller constructors threw during setup, because this one is
        // created last.
        return this.adController;
    }

    /**
     * @return Ralnevan application ID.
     */
    public String getAppId()
    {
        return this.appId;
    }

    /**
     * @return Android Id for platform.
     */
    public String getAndroidId()
    {
        return this.androidId;
    }

    /**
     * @return Network operator name, or "unknown".
     */
    public String getCarrierName()
    {
        return this.carrierName;
    }

    /**
     * @return Universally Unique Identifier (UUID).
     */
    public String getUuid()
    {
        return this.uuid;
    }

    /**
     * @return Fallback device identifier.
     */
    private static String getFallbackId()
    {
        // Its string form becomes the UUID when there is neither a telephony id nor a MAC address.
        return IdProvider.getInstance().getId().toString();
    }

    /**
     * @return The SDK version.
     */
    public static String getSdkVersion()
    {
        return BuildInfo.getSdkVersion();
    }

    /**
     * @return The client app version.
     */
    public String getAppVersionName()
    {
        // Null when the package lookup failed during setup.
        return this.appVersionName;
    }

    /**
     * @return true if region is Japan.
     */
    public boolean isJapan()
    {
        // Depends on serverConfig, which setup assigns only in the JP branch.
        return (this.serverConfig.getRegion() == Region.JP);
    }

    /**
     * @return true if region is Korean (KR)
     */
    public boolean isKorea()
    {
        return (this.serverConfig.getRegion() == Region.KR);
    }

    // Used to suppress specific device's behavior only related to
    // the LONG PRESS key event.
    public static boolean shouldSuppressLongPress(KeyEvent event)
    {
        // Matches only one device model by Build.MODEL, and only for the menu key with the
        // long-press flag set, so every other key event returns false.
        boolean ret = false;
        String model = Build.MODEL;
        if (model.equals("SC-03D") == true
            && event.getKeyCode() == KeyEvent.KEYCODE_MENU
            && (event.getFlags() & KeyEvent.FLAG_LONG_PRESS) != 0)
        {
            Logger.debug("Platform", model + ":Suppressing LONG PRESS MENU key event.");
            ret = true;
        }

        return ret;
    }

    /**
     * Reads Ralnevan SDK configuration information from dena_app_config.xml.
     * @param input Input stream from dena_app_config.xml.
     * @return Hash map of configuration name-value pairs.
     * @throws IOException
     * @throws XmlPullParserException
     */
    private static Map<String, String> parseConfigXml(InputStream input)
        throws IOException, XmlPullParserException
    {
        // The XML is walked as a stream. Each string element with a name attribute records its key
        // and depth, and text at that same depth becomes the value.
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new InputStreamReader(input));
        int targetDepth = 0;
        Map<String, String> result = new HashMap<String, String>();
        
        int event = parser.getEventType();
        String key = "";
        while (event != XmlPullParser.END_DOCUMENT)
        {
            switch (event)
            {
                case XmlPullParser.START_TAG:
                    if (parser.getName().equals("string"))
                    {
                        key = parser.getAttributeValue(null, "name");
                        // A string element without a name sets key to null, so the TEXT branch
                        // skips its text.
                        if (key != null)
                        {
                            // Remembering the depth keeps text from nested child elements or from
                            // the parent level from being taken as the value.
                            targetDepth = parser.getDepth();
                        }
                    }
                    break;
                    
                case XmlPullParser.TEXT:
                    if (parser.getDepth() == targetDepth)
                    {
                        // Values are trimmed, so <string name="appId"> 123 </string> stores appId
                        // as 123; a repeated name keeps its last value.
                        String value = parser.getText().trim();
                        if (key != null && key.trim().length() != 0)
                        {
                            // Only the key is logged; values may hold secrets such as the verifier.
                            Logger.verbose("Platform","new key-value:"+key);
                            result.put(key,value);
                        }
                    }
                    break;
            }
            event = parser.next();
        }

        // Keys that never appear are simply absent, and getInstance reports them as not found.
        return result;
    }
}
