package com.sylazo.mobile;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * SylazoBiometric is registered by MainActivity for biometric checks; nothing calls a method of it yet.
 */
@CapacitorPlugin(name = "SylazoBiometric")
public class SylazoBiometricPlugin extends Plugin {
}
