/*
 * Declares an empty final class with no members or behaviour.
 */
package com.sylazo.mobile;

public final class SylazoTelephonyPlugin$$ExternalSyntheticBackport0 {
}
