/*
 * Drives SylazoTelephony through the bridge. dial cleans a number and opens the dialler without
 * placing the call. status reports the READ_SMS grant. listSms reads the SMS store newest first,
 * filtered by box, sender, text, age and count. Tests insert messages through the content resolver
 * into the store BridgeTest registers, dated from a fixed now, then grant READ_SMS and post.
 */
package com.sylazo.mobile;

import static android.Manifest.permission.READ_SMS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.Telephony;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class SylazoTelephonyPluginTest extends BridgeTest {
    private static final long MINUTE = 60_000;
    /**
     * Fixed once per test so message dates and the expected when values agree to the millisecond.
     */
    private final long now = System.currentTimeMillis();

    private void sms(Uri box, String address, String body, long minutesAgo) {
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("body", body);
        values.put("date", now - minutesAgo * MINUTE);
        // Inserting through the inbox or sent uri sets the message's type, which decides the box
        // it is listed under.
        activity.getContentResolver().insert(box, values);
    }

    private JSONObject listSms(String options) throws Exception {
        return data(post("SylazoTelephony", "listSms", options));
    }

    /**
     * Flattens the answer to body/box pairs joined by commas, so one string checks both order and
     * labels.
     */
    private static String bodies(JSONObject list) throws Exception {
        JSONArray messages = list.getJSONArray("messages");
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < messages.length(); i++) {
            JSONObject m = messages.getJSONObject(i);
            out.append(i == 0 ? "" : ",").append(m.getString("body")).append('/').append(m.getString("box"));
        }
        return out.toString();
    }

    @Test
    public void dialOpensTheDiallerWithTheCleanedNumber() throws Exception {
        // Spaces, brackets and dashes are removed and the leading plus stays.
        JSONObject data = data(post("SylazoTelephony", "dial", "{\"number\":\" +1 (555) 123-4567 \"}"));
        assertEquals("+15551234567", data.getString("number"));
        // placed is false and the intent is ACTION_DIAL, which opens the dialler with the number
        // rather than calling.
        assertFalse(data.getBoolean("placed"));
        Intent started = nextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, started.getAction());
        assertEquals("tel:+15551234567", started.getDataString());
    }

    @Test
    public void dialRefusesServiceCodesAndWhatIsNoNumber() throws Exception {
        // A service code, an empty string, words and a two-digit number all reject with
        // bad_number, and none starts an activity.
        for (String number : new String[] { "*123#", "", "call me", "12" }) {
            String message = error(post("SylazoTelephony", "dial", "{\"number\":\"" + number + "\"}"));
            assertTrue(number, message.endsWith("|bad_number"));
        }
        assertNull(nextStartedActivity());
    }

    @Test
    public void statusFollowsTheReadSmsGrant() throws Exception {
        JSONObject before = data(post("SylazoTelephony", "status", "{}"));
        assertFalse(before.getBoolean("canReadSms"));
        // smsDeclared is true even before the grant, while canReadSms follows it.
        assertTrue(before.getBoolean("smsDeclared"));
        grant(READ_SMS);
        assertTrue(data(post("SylazoTelephony", "status", "{}")).getBoolean("canReadSms"));
    }

    @Test
    public void listSmsReadsTheInboxNewestFirst() throws Exception {
        sms(Telephony.Sms.Inbox.CONTENT_URI, "+4411", "older", 30);
        sms(Telephony.Sms.Inbox.CONTENT_URI, "+4422", "newer", 5);
        // The sent message is newer than both but stays out, since the default box is the inbox.
        sms(Telephony.Sms.Sent.CONTENT_URI, "+4433", "mine", 1);
        grant(READ_SMS);
        JSONObject list = listSms("{}");
        assertEquals("newer/received,older/received", bodies(list));
        JSONObject newest = list.getJSONArray("messages").getJSONObject(0);
        assertEquals("+4422", newest.getString("from"));
        assertEquals(now - 5 * MINUTE, newest.getLong("when"));
        assertEquals("inbox", list.getString("box"));
    }

    @Test
    public void listSmsSentAndAllBoxesAreLabelled() throws Exception {
        sms(Telephony.Sms.Inbox.CONTENT_URI, "+4411", "theirs", 10);
        sms(Telephony.Sms.Sent.CONTENT_URI, "+4411", "mine", 5);
        grant(READ_SMS);
        assertEquals("mine/sent", bodies(listSms("{\"box\":\"sent\"}")));
        // Box names match regardless of case; ALL merges both boxes newest first, labelling each
        // message sent or received.
        assertEquals("mine/sent,theirs/received", bodies(listSms("{\"box\":\"ALL\"}")));
    }

    @Test
    public void listSmsFiltersBySenderTextAndAge() throws Exception {
        sms(Telephony.Sms.Inbox.CONTENT_URI, "+44 7700 900123", "Your code is 4411", 10);
        sms(Telephony.Sms.Inbox.CONTENT_URI, "+44 7700 900999", "Lunch today?", 20);
        sms(Telephony.Sms.Inbox.CONTENT_URI, "+44 7700 900123", "Old code 1234", 3 * 24 * 60);
        grant(READ_SMS);
        // from matches part of the address, so both messages from the 900123 number pass whatever
        // their age.
        assertEquals("Your code is 4411/received,Old code 1234/received",
            bodies(listSms("{\"from\":\"900123\"}")));
        // query is trimmed and matched regardless of case, so " CODE " finds both code messages.
        assertEquals("Your code is 4411/received,Old code 1234/received",
            bodies(listSms("{\"query\":\" CODE \"}")));
        // days 0.5 keeps the last 12 hours, dropping the three-day-old message.
        assertEquals("Your code is 4411/received,Lunch today?/received",
            bodies(listSms("{\"days\":0.5}")));
    }

    @Test
    public void listSmsCapsTheCountAndCutsLongBodies() throws Exception {
        sms(Telephony.Sms.Inbox.CONTENT_URI, "+4411", "x".repeat(800), 1);
        sms(Telephony.Sms.Inbox.CONTENT_URI, "+4411", "two", 2);
        sms(Telephony.Sms.Inbox.CONTENT_URI, "+4411", "three", 3);
        grant(READ_SMS);
        // With limit 2 of 3 matches the answer returns 2, reports matched 3 and truncated true,
        // and cuts the 800-character body to 700 plus an ellipsis.
        JSONObject list = listSms("{\"limit\":2}");
        assertEquals(2, list.getInt("returned"));
        assertEquals(3, list.getInt("matched"));
        assertTrue(list.getBoolean("truncated"));
        assertEquals("x".repeat(700) + "…", list.getJSONArray("messages").getJSONObject(0).getString("body"));
        // A limit of 0 gives truncated false.
        assertFalse(listSms("{\"limit\":0}").getBoolean("truncated"));
    }

    @Test
    public void listSmsAsksForTheGrantAndARefusalReadsNothing() throws Exception {
        sms(Telephony.Sms.Inbox.CONTENT_URI, "+4411", "secret", 1);
        // Without READ_SMS the call asks for it and waits; refusing rejects with denied.
        assertNull(post("SylazoTelephony", "listSms", "{}"));
        refuseLastPermissionRequest();
        assertTrue(error(answer()).endsWith("|denied"));
    }
}
