package com.sylazo.mobile;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.util.concurrent.CountDownLatch;

/**
 * Starts MainActivity under Robolectric, which stands in for the phone, and posts plugin calls
 * through its bridge as the page's JavaScript does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BridgeTest {
    protected MainActivity activity;
    protected Bridge bridge;
    private int callbackId;

    @Before
    public void startApp() {
        // The phone's WebView package, whose version the bridge reads.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge = activity.getBridge();
    }

    /** Posts the call as the page does, lets the plugin run it and returns the answer it sends back. */
    protected JSONObject post(String pluginId, String method, String options) throws Exception {
        String id = String.valueOf(++callbackId);
        WebView webView = bridge.getWebView();
        MessageHandler handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        handler.postMessage("{\"callbackId\":\"" + id + "\",\"pluginId\":\"" + pluginId
            + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        return answer(id);
    }

    /** The answer to callback id, once the plugin thread and the main looper have run. */
    protected JSONObject answer(String id) throws Exception {
        CountDownLatch ran = new CountDownLatch(1);
        bridge.execute(ran::countDown);
        assertTrue(ran.await(10, SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        String js = shadowOf(bridge.getWebView()).getLastEvaluatedJavascript();
        if (js == null || !js.contains("\"callbackId\":\"" + id + "\"")) return null;
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }
}
