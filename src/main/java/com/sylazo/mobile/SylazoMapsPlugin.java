/*
 * Gives the web layer three bridge calls: a status report, a hand-off that opens a destination in
 * a maps app, and a one-shot position read. openMaps picks the strongest intent available:
 * turn-by-turn when Google Maps is installed, then a directions web link, then a geo: search. If
 * the chosen intent has no handler, it retries with geo: alone. getLocation checks for a fine or
 * coarse grant, asks for fine when neither is held, and resumes in locPermCallback. readLocation
 * then answers from a recent cached fix, or from one live fix raced against a timeout.
 */
package com.sylazo.mobile;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

/**
 * SylazoMaps opens a destination in Google Maps (or whatever maps app the
 * phone has) and can report where the phone currently is.
 *
 * Location needs the OS location permission (fine or coarse); it is requested
 * here when {@link #getLocation} is called without it.
 */
@CapacitorPlugin(
    name = "SylazoMaps",
    permissions = {
        @Permission(alias = "location", strings = { Manifest.permission.ACCESS_FINE_LOCATION }),
        @Permission(alias = "coarse", strings = { Manifest.permission.ACCESS_COARSE_LOCATION })
    }
)
public class SylazoMapsPlugin extends Plugin {

    // Checked through installed() to decide whether the google.navigation: path is tried and to
    // report googleMaps to the caller.
    private static final String MAPS_PKG = "com.google.android.apps.maps";
    // Give up on a fresh fix rather than wait forever.
    private static final long LOCATION_TIMEOUT_MS = 15000;

    // Installed means the PackageManager returns package info; any exception, such as the package
    // not being found, counts as absent. API 33 and later need the PackageInfoFlags overload.
    private boolean installed(String pkg) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) getContext().getPackageManager().getPackageInfo(pkg, PackageManager.PackageInfoFlags.of(0));
            else getContext().getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (Exception e) { return false; }
    }

    @PluginMethod
    public void status(PluginCall call) {
        JSObject r = new JSObject();
        r.put("ok", true);
        r.put("googleMaps", installed(MAPS_PKG));
        // Locating needs the OS grant.
        r.put("locationPermission", getPermissionState("location").toString());
        // canLocate accepts either grant, while locationPermission above reports only the
        // fine-location alias, so the two can disagree when only coarse is granted.
        r.put("canLocate", getPermissionState("location") == PermissionState.GRANTED
            || getPermissionState("coarse") == PermissionState.GRANTED);
        r.put("sdk", Build.VERSION.SDK_INT);
        call.resolve(r);
    }

    /**
     * Open a destination in Google Maps (navigation or directions), or failing
     * that in any maps app that takes a geo: search.
     */
    @PluginMethod
    public void openMaps(PluginCall call) {
        String destination = call.getString("destination", "");
        // String.valueOf turns a null mode into the text "null", which matches no mode and so ends
        // on the geo: search path.
        String mode = String.valueOf(call.getString("mode", "directions")).toLowerCase();
        if (destination == null || destination.trim().isEmpty()) {
            // Each reject message carries a machine-readable code after the final pipe, here
            // no_destination.
            call.reject("no destination was given|no_destination");
            return;
        }
        String dest = destination.trim();
        String encoded = Uri.encode(dest);
        try {
            Intent it = null;
            String via = "";

            // Worked cases: "navigate" with Google Maps installed gives google.navigation:;
            // "navigate" without it, or "directions", gives the web directions link; any other
            // mode such as "search" gives geo:0,0?q=.
            if ("navigate".equals(mode) && installed(MAPS_PKG)) {
                it = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + encoded));
                via = "navigate";
            }
            if (it == null && ("directions".equals(mode) || "navigate".equals(mode))) {
                it = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/maps/dir/?api=1&destination=" + encoded));
                via = "directions";
            }
            if (it == null) {
                it = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + encoded));
                via = "search";
            }
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // When no activity handles the chosen URI, a plain geo: search is tried instead; its
            // result reports via "geo" and has no googleMaps key.
            if (it.resolveActivity(getContext().getPackageManager()) == null) {
                Intent g = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + encoded));
                g.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (g.resolveActivity(getContext().getPackageManager()) == null) {
                    call.reject("there is no maps app on this phone to open that in|no_maps_app");
                    return;
                }
                getContext().startActivity(g);
                JSObject r = new JSObject();
                r.put("ok", true); r.put("opened", true); r.put("via", "geo"); r.put("destination", dest);
                call.resolve(r);
                return;
            }
            getContext().startActivity(it);
            JSObject r = new JSObject();
            r.put("ok", true);
            r.put("opened", true);
            r.put("via", via);
            r.put("destination", dest);
            r.put("googleMaps", installed(MAPS_PKG));
            call.resolve(r);
        } catch (Exception e) {
            call.reject("the map could not be opened: " + e.getMessage() + "|failed");
        }
    }

    /**
     * One-shot current position. Asks for the OS location grant if needed,
     * uses the last-known fix if it is under two minutes old, otherwise takes
     * one fresh fix with a hard timeout.
     */
    @PluginMethod
    public void getLocation(PluginCall call) {
        // Only the fine-location alias is requested, but the callback also accepts a coarse grant.
        if (getPermissionState("location") != PermissionState.GRANTED
            && getPermissionState("coarse") != PermissionState.GRANTED) {
            requestPermissionForAlias("location", call, "locPermCallback");
            return;
        }
        readLocation(call);
    }

    @PermissionCallback
    private void locPermCallback(PluginCall call) {
        if (getPermissionState("location") != PermissionState.GRANTED
            && getPermissionState("coarse") != PermissionState.GRANTED) {
            call.reject("the user did not allow location, so I do not know where they are|denied");
            return;
        }
        readLocation(call);
    }

    @SuppressLint("MissingPermission") // gated above by the location grant
    private void readLocation(PluginCall call) {
        try {
            LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
            if (lm == null) {
                call.reject("this phone has no location service|unavailable");
                return;
            }

            // Best last-known fix across the enabled providers.
            Location best = null;
            // Keeps the newest last-known fix among the enabled providers; a provider that throws
            // is skipped without affecting the others.
            for (String p : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER }) {
                try {
                    if (!lm.isProviderEnabled(p)) continue;
                    Location l = lm.getLastKnownLocation(p);
                    if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
                } catch (Exception ignored) {}
            }

            // Fresh enough — answer straight away.
            if (best != null && (System.currentTimeMillis() - best.getTime()) < 2 * 60 * 1000) {
                // Under 120000 ms old counts as fresh: a fix 90 s old answers as "cached", while
                // one 3 minutes old falls through to a live request.
                resolveLocation(call, best, "cached");
                return;
            }

            // Otherwise take one fresh fix, with a hard timeout so we never hang.
            final Handler h = new Handler(Looper.getMainLooper());
            // A one-element array lets the listener and the timeout share one flag; both run on
            // the main looper, so whichever sets it first wins and the other returns early.
            final boolean[] done = { false };
            final LocationListener listener = new LocationListener() {
                @Override public void onLocationChanged(Location loc) {
                    if (done[0] || loc == null) return;
                    done[0] = true;
                    // Unregistering right away stops further fixes from arriving after the call is
                    // already resolved.
                    try { lm.removeUpdates(this); } catch (Exception ignored) {}
                    resolveLocation(call, loc, "live");
                }
                @Override public void onProviderDisabled(String p) {}
                @Override public void onProviderEnabled(String p) {}
                @Override public void onStatusChanged(String p, int s, Bundle e) {}
            };

            // After LOCATION_TIMEOUT_MS (15 s) without a fix, the listener is removed and the call
            // is rejected with timeout.
            h.postDelayed(new Runnable() {
                @Override public void run() {
                    if (done[0]) return;
                    done[0] = true;
                    try { lm.removeUpdates(listener); } catch (Exception ignored) {}
                    call.reject("could not get a location fix in time|timeout");
                }
            }, LOCATION_TIMEOUT_MS);

            Looper looper = Looper.getMainLooper();
            boolean asked = false;
            // GPS is tried first and network only if GPS is disabled or throws; passive is used
            // only for cached fixes. A zero interval and zero distance ask for the first fix as
            // soon as possible.
            for (String p : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
                try {
                    if (!lm.isProviderEnabled(p)) continue;
                    lm.requestLocationUpdates(p, 0L, 0.0F, listener, looper);
                    asked = true;
                    break;
                } catch (Exception ignored) {}
            }
            // No provider could be registered, so the caller learns that location is switched off.
            if (!asked) {
                call.reject("location is switched off on this phone|disabled");
            }
        } catch (Exception e) {
            call.reject("could not read the location: " + e.getMessage() + "|failed");
        }
    }

    // Accuracy is added only when the fix has one, rounded to whole metres. ageSeconds is
    // milliseconds since the fix divided by 1000 and rounded, so 90400 ms becomes 90.
    private void resolveLocation(PluginCall call, Location loc, String source) {
        JSObject r = new JSObject();
        r.put("ok", true);
        r.put("latitude", loc.getLatitude());
        r.put("longitude", loc.getLongitude());
        if (loc.hasAccuracy()) r.put("accuracyMetres", Math.round(loc.getAccuracy()));
        r.put("source", source);
        r.put("ageSeconds", Math.round((System.currentTimeMillis() - loc.getTime()) / 1000.0));
        call.resolve(r);
    }
}
