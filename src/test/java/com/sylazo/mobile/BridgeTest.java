package com.sylazo.mobile;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;
import com.sylazo.mobile.stubs.SmsStoreProvider;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWebView;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

/**
 * Starts MainActivity under Robolectric, which stands in for the phone, and posts plugin calls
 * through its bridge as the page's JavaScript does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BridgeTest {
    protected MainActivity activity;
    protected Bridge bridge;
    private SmsStoreProvider smsStore;
    private int callbackId;

    @Before
    public void startApp() {
        // The phone's WebView package, whose version the bridge reads.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // The phone's SMS store.
        smsStore = Robolectric.setupContentProvider(SmsStoreProvider.class, "sms");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge = activity.getBridge();
    }

    @After
    public void closeSmsStore() {
        smsStore.shutdown();
    }

    /** Posts the call as the page does, lets the plugin run it and returns the answer it sends back. */
    protected JSONObject post(String pluginId, String method, String options) throws Exception {
        String id = String.valueOf(++callbackId);
        WebView webView = bridge.getWebView();
        MessageHandler handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        handler.postMessage("{\"callbackId\":\"" + id + "\",\"pluginId\":\"" + pluginId
            + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        return answer();
    }

    /**
     * The answer to the last call posted, once the plugin thread and the main looper have run;
     * null while the call still waits.
     */
    protected JSONObject answer() throws Exception {
        String id = String.valueOf(callbackId);
        CountDownLatch ran = new CountDownLatch(1);
        bridge.execute(ran::countDown);
        assertTrue(ran.await(10, SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        String js = shadowOf(bridge.getWebView()).getLastEvaluatedJavascript();
        if (js == null || !js.contains("\"callbackId\":\"" + id + "\"")) return null;
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }

    /** The data of an answer that succeeded. */
    protected static JSONObject data(JSONObject answer) throws Exception {
        assertTrue(answer.toString(), answer.getBoolean("success"));
        return answer.getJSONObject("data");
    }

    /** The error message of a rejected answer. */
    protected static String error(JSONObject answer) throws Exception {
        assertFalse(answer.toString(), answer.getBoolean("success"));
        return answer.getJSONObject("error").getString("message");
    }

    protected void grant(String... permissions) {
        shadowOf(activity.getApplication()).grantPermissions(permissions);
    }

    /** Answers the app's last permission request with a refusal, as the user would. */
    protected void refuseLastPermissionRequest() {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    protected Intent nextStartedActivity() {
        return shadowOf(activity.getApplication()).getNextStartedActivity();
    }

    /** Installs an app with an activity that opens VIEW intents of the given schemes. */
    protected void installApp(String packageName, String... schemes) throws Exception {
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        PackageInfo app = new PackageInfo();
        app.packageName = packageName;
        packages.installPackage(app);
        ComponentName viewer = new ComponentName(packageName, packageName + ".Viewer");
        packages.addActivityIfNotPresent(viewer);
        for (String scheme : schemes) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataScheme(scheme);
            packages.addIntentFilterForActivity(viewer, filter);
        }
    }
}
