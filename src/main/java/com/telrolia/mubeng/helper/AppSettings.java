/*
 * Holds process-wide mutable static settings that other code reads as defaults and may change at
 * run time.
 */
package com.telrolia.mubeng.helper;

//Global settings as flags
public class AppSettings {
	public static boolean webJavaScriptEnabled = true;
	public static boolean flagB = true;
	public static boolean flagC = true;

	public static boolean flagD = false;

	public static boolean webGeolocationEnabled = true;

	public static boolean flagF = true;

	public static boolean flagG = true;

	public static boolean webSupportZoom = true;

	public static boolean webSaveFormData = false;

	public static boolean webJavaScriptDisabled = false;

	public static boolean flagK = true;

	/**
	 * The wildcard accepts any MIME type.
	 */
	public static String acceptedMimeType = "*/*";

	public static int retryLimit = 3;

	public static int itemLimit = 10;

	public static int columnCount = 2;
}
