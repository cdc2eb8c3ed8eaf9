package com.sylazo.mobile;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Telephony;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Phone capabilities:
 *
 *  1. {@link #dial}    — opens the dialler with a number ready; the user
 *     still taps call. Nothing is placed from here.
 *
 *  2. {@link #listSms} — READS text messages, after the user grants the
 *     READ_SMS runtime permission.
 */
@CapacitorPlugin(
    name = "SylazoTelephony",
    permissions = {
        @Permission(alias = "sms", strings = { Manifest.permission.READ_SMS })
    }
)
public class SylazoTelephonyPlugin extends Plugin {

    // The limit is clamped to at most 50. An absent or non-positive limit gives 20.
    private static final int MAX_MESSAGES = 50;
    private static final int DEFAULT_MESSAGES = 20;
    // A longer body is cut to 700 chars and followed by an ellipsis, so it is at most 701.
    private static final int MAX_BODY_CHARS = 700;

    /** Normalise a string to something the Dialer will take; null if unusable. */
    private String dialable(String raw) {
        if (raw == null) return null;
        String s = raw.trim();
        if (s.isEmpty()) return null;
        // USSD / service codes (*123#) are refused.
        if (s.contains("*") || s.contains("#")) return null;
        // Keep dialling digits, spaces, brackets, dots, dashes, a leading +.
        s = s.replaceAll("[^0-9+().\\-\\s]", "");
        // Strip the separators now so we validate the digits that would actually dial.
        s = s.replaceAll("[\\s().\\-]", "");
        // This is reached when the input held only letters or separators.
        if (s.isEmpty()) return null;
        // A dialable number is 3 to 15 digits, optionally with one leading +.
        if (!s.matches("\\+?[0-9]{3,15}")) return null;
        return s;
    }

    // With direct set, ACTION_CALL would place the call. This class only ever passes false.
    private void launch(String number, boolean direct) {
        Uri uri = Uri.parse("tel:" + number);
        Intent intent = new Intent(direct ? Intent.ACTION_CALL : Intent.ACTION_DIAL, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
    }

    // ---------------------------------------------------------------------
    // dial — open the dialler, do not call
    //
    // NO CALL PERMISSION. ACTION_DIAL needs no declared permission and never
    // places anything; the user taps call.
    // ---------------------------------------------------------------------

    @PluginMethod
    public void dial(PluginCall call) {
        String number = dialable(call.getString("number"));
        if (number == null) {
            call.reject("that is not a phone number I can dial (USSD and service codes such as *123# are refused on purpose)|bad_number");
            return;
        }

        try {
            launch(number, false);

            JSObject out = new JSObject();
            out.put("ok", true);
            out.put("number", number);
            out.put("placed", false);
            out.put("note", "the dialler is open with the number ready; the user still taps call");
            call.resolve(out);
        } catch (Exception e) {
            call.reject("could not open the dialler: " + e.getMessage() + "|failed");
        }
    }

    // ---------------------------------------------------------------------
    // listSms — read the inbox / outbox
    // ---------------------------------------------------------------------

    /**
     * Permission status, so JS can show whether SMS reading is possible
     * without triggering the dialog. Also reports whether READ_SMS is declared
     * in the manifest at all.
     */
    @PluginMethod
    public void status(PluginCall call) {
        JSObject out = new JSObject();
        out.put("smsPermission", getPermissionState("sms").toString());
        out.put("canReadSms", getPermissionState("sms") == PermissionState.GRANTED);
        // Calls are only handed to the dialler, never placed, so this is always false.
        out.put("canPlaceCalls", false);

        boolean smsDeclared = false;
        try {
            // GET_PERMISSIONS is what fills requestedPermissions. Without it the array is empty.
            PackageInfo pi = getContext().getPackageManager()
                .getPackageInfo(getContext().getPackageName(), PackageManager.GET_PERMISSIONS);
            // This array is null when the app requests no permissions at all.
            String[] req = pi.requestedPermissions;
            if (req != null) {
                for (String p : req) {
                    if (Manifest.permission.READ_SMS.equals(p)) { smsDeclared = true; break; }
                }
            }
        } catch (Exception ignored) {}
        out.put("smsDeclared", smsDeclared);
        out.put("sdk", Build.VERSION.SDK_INT);
        call.resolve(out);
    }

    @PluginMethod
    public void listSms(PluginCall call) {
        if (getPermissionState("sms") != PermissionState.GRANTED) {
            requestPermissionForAlias("sms", call, "smsPermCallback");
            return;
        }
        readNow(call);
    }

    @PermissionCallback
    private void smsPermCallback(PluginCall call) {
        if (getPermissionState("sms") == PermissionState.GRANTED) {
            readNow(call);
        } else {
            call.reject("the user did not allow reading messages, so nothing was read. Do not ask again unless they bring it up.|denied");
        }
    }

    private void readNow(PluginCall call) {
        // box: "inbox" (received, the default) | "sent" | "all".
        String box = String.valueOf(call.getString("box", "inbox")).toLowerCase(Locale.ROOT);
        // from: optional substring match on the other party's number.
        String from = call.getString("from", "");
        // query: optional text the body must contain.
        String query = call.getString("query", "");
        // Optional caps by age in days and by count.
        Double days = call.getDouble("days");
        Integer limit = call.getInt("limit");
        int cap = DEFAULT_MESSAGES;
        // Example: limit 80 gives a cap of 50; limit 5 gives 5.
        if (limit != null && limit > 0) cap = Math.min(limit, MAX_MESSAGES);

        Uri uri;
        if ("sent".equals(box)) uri = Telephony.Sms.Sent.CONTENT_URI;
        else if ("all".equals(box)) uri = Telephony.Sms.CONTENT_URI;
        else uri = Telephony.Sms.Inbox.CONTENT_URI;

        // Build the WHERE clause. LIKE '%…%' on address/body — SQLite's LIKE
        // is case-insensitive for ASCII.
        List<String> where = new ArrayList<>();
        List<String> args = new ArrayList<>();
        if (from != null && !from.trim().isEmpty()) {
            where.add(Telephony.Sms.ADDRESS + " LIKE ?");
            // A '%' or '_' inside from or query also acts as a LIKE wildcard.
            args.add("%" + from.trim() + "%");
        }
        if (query != null && !query.trim().isEmpty()) {
            where.add(Telephony.Sms.BODY + " LIKE ?");
            args.add("%" + query.trim() + "%");
        }
        if (days != null && days > 0) {
            // Fractional days work: 0.5 is 43,200,000 ms before now.
            long since = System.currentTimeMillis() - (long) (days * 24 * 60 * 60 * 1000);
            where.add(Telephony.Sms.DATE + " >= ?");
            args.add(String.valueOf(since));
        }
        // With no filters the selection is null, which returns every row of the chosen box.
        String selection = where.isEmpty() ? null : String.join(" AND ", where);
        String[] selectionArgs = args.isEmpty() ? null : args.toArray(new String[0]);

        String[] projection = new String[] {
            Telephony.Sms._ID,
            Telephony.Sms.ADDRESS,
            Telephony.Sms.BODY,
            Telephony.Sms.DATE,
            Telephony.Sms.TYPE,
            Telephony.Sms.READ
        };

        JSArray messages = new JSArray();
        Cursor c = null;
        int matched = 0;
        boolean truncated = false;
        try {
            // Newest first, so the cap keeps the most recent matches.
            c = getContext().getContentResolver().query(uri, projection, selection, selectionArgs,
                Telephony.Sms.DATE + " DESC");
            if (c != null) {
                // The format uses the device's default time zone. Locale.US keeps the digits
                // ASCII.
                SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
                while (c.moveToNext()) {
                    matched++;
                    // Rows past the cap are still counted in matched but not read, so matched can
                    // exceed returned.
                    if (messages.length() >= cap) { truncated = true; continue; }
                    String body = c.getString(c.getColumnIndexOrThrow(Telephony.Sms.BODY));
                    if (body == null) body = "";
                    if (body.length() > MAX_BODY_CHARS) body = body.substring(0, MAX_BODY_CHARS) + "…";
                    String addr = c.getString(c.getColumnIndexOrThrow(Telephony.Sms.ADDRESS));
                    long date = c.getLong(c.getColumnIndexOrThrow(Telephony.Sms.DATE));
                    int type = c.getInt(c.getColumnIndexOrThrow(Telephony.Sms.TYPE));
                    JSObject m = new JSObject();
                    m.put("from", addr == null ? "" : addr);
                    m.put("at", fmt.format(new Date(date)));   // readable date and time
                    m.put("when", date);                        // ms epoch
                    m.put("body", body);
                    // In the "all" box, types other than inbox and sent are reported as "other".
                    m.put("box", type == Telephony.Sms.MESSAGE_TYPE_INBOX ? "received"
                        : type == Telephony.Sms.MESSAGE_TYPE_SENT ? "sent" : "other");
                    messages.put(m);
                }
            }
        } catch (Exception e) {
            // Return here so the success resolve below is not sent as well.
            call.reject("could not read messages: " + e.getMessage() + "|failed");
            return;
        } finally {
            // The cursor is closed on every path, including the reject.
            if (c != null) c.close();
        }
        JSObject out = new JSObject();
        out.put("messages", messages);
        out.put("returned", messages.length());
        out.put("matched", matched);
        out.put("truncated", truncated);
        out.put("box", box);
        call.resolve(out);
    }
}
