package com.sylazo.mobile;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * SylazoKeyStore is registered by MainActivity for the app's key store; nothing calls a method of it yet.
 */
@CapacitorPlugin(name = "SylazoKeyStore")
public class SylazoKeyStorePlugin extends Plugin {
}
