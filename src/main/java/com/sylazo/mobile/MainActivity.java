package com.sylazo.mobile;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Register Sylazo native plugins BEFORE super.onCreate loads the bridge.
    registerPlugin(SylazoFilesPlugin.class);
    registerPlugin(SylazoKeyStorePlugin.class);
    registerPlugin(SylazoBiometricPlugin.class);
    // Dialler hand-off and SMS reader. See SylazoTelephonyPlugin.
    registerPlugin(SylazoTelephonyPlugin.class);
    registerPlugin(SylazoMailPlugin.class);
    // Ride — open the Uber app with pickup + drop pre-filled. Handoff,
    // never booking; see SylazoRidePlugin.
    registerPlugin(SylazoRidePlugin.class);
    // Maps — open Google Maps to a destination + one-shot current location.
    // See SylazoMapsPlugin.
    registerPlugin(SylazoMapsPlugin.class);
    // Keep this call last so every registerPlugin above runs before the bridge loads, as required
    // by the comment at the top.
    super.onCreate(savedInstanceState);
  }
}
