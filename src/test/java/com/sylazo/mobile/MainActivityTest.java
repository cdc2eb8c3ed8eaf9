/*
 * Checks that launching MainActivity puts each of the seven plugin ids on its bridge and that the
 * activity_main layout resource resolves under the app's package.
 */
package com.sylazo.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** The start: MainActivity launches with every plugin on its bridge. */
public class MainActivityTest extends BridgeTest {

    @Test
    public void startsWithAllPluginsRegistered() throws Exception {
        for (String id : new String[] { "SylazoFiles", "SylazoKeyStore", "SylazoBiometric",
            "SylazoTelephony", "SylazoMail", "SylazoRide", "SylazoMaps" }) {
            assertNotNull(id, bridge.getPlugin(id));
        }
        assertEquals("com.sylazo.mobile:layout/activity_main",
            activity.getResources().getResourceName(R.layout.activity_main));

        // A full round trip through the bridge: with no app installed, SylazoRide reports
        // available as false.
        assertFalse(data(post("SylazoRide", "available", "{}")).getBoolean("available"));
    }
}
