/*
 * Drives SylazoRide through the bridge: available reports which of the com.ubercab and
 * com.ubercab.eats packages are installed. openRide builds a setPickup uri from the pickup and
 * drop options and hands it to an app taking uber: or else to the https universal link, answering
 * booked false in every case here.
 */
package com.sylazo.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class SylazoRidePluginTest extends BridgeTest {

    /** Opens the ride, checks it was handed on via the given way unbooked, and returns the uri. */
    private String openRide(String options, String via) throws Exception {
        JSONObject data = data(post("SylazoRide", "openRide", options));
        assertEquals(via, data.getString("via"));
        assertFalse(data.getBoolean("booked"));
        return nextStartedActivity().getDataString();
    }

    @Test
    public void availableFollowsTheUberApps() throws Exception {
        installApp("com.ubercab");
        JSONObject data = data(post("SylazoRide", "available", "{}"));
        assertTrue(data.getBoolean("available"));
        assertTrue(data.getBoolean("rider"));
        assertFalse(data.getBoolean("eats"));
        installApp("com.ubercab.eats");
        assertTrue(data(post("SylazoRide", "available", "{}")).getBoolean("eats"));
    }

    @Test
    public void openRideHandsPickupAndDropToTheUberApp() throws Exception {
        installApp("com.ubercab", "uber");
        // Pickup coordinates go in as JSON with six decimals and the drop as addressLine1; the
        // address is trimmed, its quotes and backslash JSON-escaped, then the JSON
        // percent-encoded.
        assertEquals("uber://?action=setPickup"
                + "&pickup=%7B%22latitude%22%3A12.500000%2C%22longitude%22%3A-0.100000%7D"
                + "&drop[0]=%7B%22addressLine1%22%3A%22Gare%20%5C%22Nord%5C%22%20%5C%5C%20Paris%22%7D",
            openRide("{\"pickupLat\":12.5,\"pickupLon\":-0.1,\"dropAddress\":\" Gare \\\"Nord\\\" \\\\ Paris \"}", "app"));
    }

    @Test
    public void openRideCoordinatesWinAndOptionsOnlyWhenGiven() throws Exception {
        installApp("com.ubercab", "uber");
        // Pickup coordinates win over pickupAddress, a drop with only a latitude falls back to its
        // address, and client_id, product_id and payment_method_id appear only when given.
        assertEquals("uber://?action=setPickup&client_id=c1"
                + "&pickup=%7B%22latitude%22%3A1.000000%2C%22longitude%22%3A2.000000%7D"
                + "&drop[0]=%7B%22addressLine1%22%3A%22Home%22%7D&product_id=p%201&payment_method_id=m1",
            openRide("{\"clientId\":\"c1\",\"pickupLat\":1,\"pickupLon\":2,\"pickupAddress\":\"Work\","
                + "\"dropLat\":3,\"dropAddress\":\"Home\",\"productId\":\"p 1\",\"paymentMethodId\":\"m1\"}", "app"));
        // A blank clientId, an empty productId and a lone longitude all drop out, leaving the bare
        // action.
        assertEquals("uber://?action=setPickup",
            openRide("{\"clientId\":\" \",\"pickupLon\":2,\"productId\":\"\"}", "app"));
    }

    @Test
    public void openRideFallsBackToTheUniversalLink() throws Exception {
        // With no handler at all the call rejects with no_handler and starts nothing; once a
        // browser takes https, the same kind of options go to the universal link via web.
        assertTrue(error(post("SylazoRide", "openRide", "{}")).endsWith("|no_handler"));
        assertNull(nextStartedActivity());
        installApp("com.android.browser", "https");
        assertEquals("https://m.uber.com/ul/?action=setPickup&pickup=%7B%22addressLine1%22%3A%22Work%22%7D",
            openRide("{\"pickupAddress\":\"Work\"}", "web"));
    }
}
