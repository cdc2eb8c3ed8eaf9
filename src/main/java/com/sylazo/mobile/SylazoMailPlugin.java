package com.sylazo.mobile;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * SylazoMail is registered by MainActivity for mail; nothing calls a method of it yet.
 */
@CapacitorPlugin(name = "SylazoMail")
public class SylazoMailPlugin extends Plugin {
}
