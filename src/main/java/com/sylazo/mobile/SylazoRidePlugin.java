package com.sylazo.mobile;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Locale;

/**
 * Opens an Uber ride request with pickup and drop pre-filled, in the Uber app
 * if it is installed, otherwise through Uber's universal link.
 *
 * HANDOFF, NOT BOOKING. Nothing is booked here; the user confirms and pays in
 * the Uber app.
 *
 * URL SCHEME, NOT THE API. No key or secret is needed:
 *     uber://?action=setPickup&pickup=…&drop[0]=…&product_id=…
 *     https://m.uber.com/ul/?action=setPickup&…   (universal link, if app absent)
 */
@CapacitorPlugin(name = "SylazoRide")
public class SylazoRidePlugin extends Plugin {

    /**
     * Both the app check and the product-specific eats check are derived from this package name.
     */
    private static final String UBER_PKG = "com.ubercab";            // Uber (rider)
    private static final String UNIVERSAL = "https://m.uber.com/ul/";
    private static final String SCHEME = "uber://";

    private boolean installed(String pkg) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) getContext().getPackageManager().getPackageInfo(pkg, PackageManager.PackageInfoFlags.of(0));
            else getContext().getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (Exception e) { return false; }
    }

    @PluginMethod
    public void available(PluginCall call) {
        JSObject r = new JSObject();
        boolean uber = installed(UBER_PKG);
        // This resolves to "com.ubercab.eats". It is only reported here; openRide never looks at
        // it.
        boolean eats = installed(UBER_PKG + ".eats");
        r.put("ok", true);
        // Both only say the Uber rider app is installed.
        r.put("available", uber);
        r.put("rider", uber);
        r.put("eats", eats);
        r.put("sdk", Build.VERSION.SDK_INT);
        call.resolve(r);
    }

    private static String enc(String s) {
        return Uri.encode(s == null ? "" : s);
    }

    // Escapes backslashes and quotes so the text stays inside a JSON string.
    private static String jsonText(String s) {
        // Backslashes are doubled first, so the backslashes added before quotes are not doubled
        // again. For example, a"b\c becomes a\"b\\c.
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    // "{\"latitude\":…,\"longitude\":…}" from a lat/lon pair, or null if absent.
    private static String coord(Double la, Double lo) {
        // Both values are needed. With either one missing, the caller's address, if any, is used
        // instead.
        if (la == null || lo == null) return null;
        // Locale.US keeps '.' as the decimal separator in every device locale. Six places, e.g.
        // 12.5 gives "12.500000".
        return "{\"latitude\":" + String.format(Locale.US, "%.6f", la)
            + ",\"longitude\":" + String.format(Locale.US, "%.6f", lo) + "}";
    }

    // The setPickup query, URL-encoded, WITHOUT the scheme.
    private String buildUrl(PluginCall call) {
        // The query always starts with action=setPickup, so every optional parameter is appended
        // with a leading '&'.
        StringBuilder q = new StringBuilder("action=setPickup");

        String clientId = call.getString("clientId", "");
        if (clientId != null && !clientId.trim().isEmpty()) {
            q.append("&client_id=").append(enc(clientId.trim()));
        }

        // 1. pickup — coordinates, an address, or nothing at all.
        Double plat = call.getDouble("pickupLat");
        Double plon = call.getDouble("pickupLon");
        String paddr = call.getString("pickupAddress", "");
        String p = coord(plat, plon);
        if (p != null) {
            // The whole JSON object is URL-encoded once and sent as a single parameter value.
            q.append("&pickup=").append(enc(p));
        } else if (paddr != null && !paddr.trim().isEmpty()) {
            // one-key JSON holding the address
            q.append("&pickup=").append(enc("{\"addressLine1\":\"" + jsonText(paddr.trim()) + "\"}"));
        }
        // with neither, no pickup parameter is added at all.

        // 2. drop-off. drop[0] is Uber's per-stop index; only one drop is set.
        Double dlat = call.getDouble("dropLat");
        Double dlon = call.getDouble("dropLon");
        String daddr = call.getString("dropAddress", "");
        String d = coord(dlat, dlon);
        if (d != null) {
            // The brackets in the key drop[0] are written as they are, not encoded.
            q.append("&drop[0]=").append(enc(d));
        } else if (daddr != null && !daddr.trim().isEmpty()) {
            q.append("&drop[0]=").append(enc("{\"addressLine1\":\"" + jsonText(daddr.trim()) + "\"}"));
        }

        // optional: pin a specific Uber product; omitted, the user chooses in the app.
        String product = call.getString("productId", "");
        if (product != null && !product.trim().isEmpty()) {
            q.append("&product_id=").append(enc(product.trim()));
        }
        // optional: pre-select a saved payment method.
        String payment = call.getString("paymentMethodId", "");
        if (payment != null && !payment.trim().isEmpty()) {
            q.append("&payment_method_id=").append(enc(payment.trim()));
        }
        return q.toString();
    }

    /**
     * Open the ride request with pickup + drop pre-filled, so the user only has
     * to confirm and pay in the Uber app. Does NOT book anything.
     */
    @PluginMethod
    public void openRide(PluginCall call) {
        String q = buildUrl(call);

        // Prefer the installed app; fall back to the universal link rather than failing.
        Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(SCHEME + "?" + q));
        // The new-task flag is required because these activities are started from the plugin's
        // context.
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            if (installed(UBER_PKG) && it.resolveActivity(getContext().getPackageManager()) != null) {
                getContext().startActivity(it);
                JSObject r = new JSObject();
                r.put("ok", true); r.put("opened", true); r.put("via", "app"); r.put("booked", false);
                call.resolve(r);
                return;
            }
            Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse(UNIVERSAL + "?" + q));
            web.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (web.resolveActivity(getContext().getPackageManager()) == null) {
                call.reject("no browser or Uber app on this phone could open that ride|no_handler");
                return;
            }
            getContext().startActivity(web);
            JSObject r = new JSObject();
            r.put("ok", true); r.put("opened", true); r.put("via", "web"); r.put("booked", false);
            call.resolve(r);
        } catch (Exception e) {
            call.reject("the ride request could not be opened: " + e.getMessage() + "|failed");
        }
    }
}
