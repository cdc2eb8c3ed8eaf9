package com.sylazo.mobile;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * SylazoFiles is registered by MainActivity for the app's files; nothing calls a method of it yet.
 */
@CapacitorPlugin(name = "SylazoFiles")
public class SylazoFilesPlugin extends Plugin {
}
