/*
 * Values stored under the AW_COMMAND key of work-configuration policy bundles.
 */
package com.Android.Afaria.androidwork;

public enum AndroidWorkCommand {
    AW_COMMAND,
    AW_CONFIGURE,
    AW_WIPE,
    AW_LOCK,
    AW_CLEAR
}
