package com.ixmeno.lib.utils;

/**
 * Package the app's intent actions belong to; set by SettingsCommon.checkSettings once all
 * settings are given.
 */
public class Intents {

    public static String APP_PACKAGE = null;

    public static void setIntents(String sAppPackage) {
        APP_PACKAGE = sAppPackage;
    }
}
