/*
 * Stores session, layout-style, splash and cached app-view data in one private SharedPreferences
 * file named "customjj". Each instance opens that file and keeps one editor. Each save method
 * writes a group of keys and commits them together. Getters return a fixed default for any key
 * that has not been stored.
 */
package com.telrolia.mubeng.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

public class SessionPrefs {
	Context context;
	SharedPreferences prefs;
	SharedPreferences.Editor editor;

	int mode = Context.MODE_PRIVATE; // mode private

	private static String TAG = SessionPrefs.class.getSimpleName();

	public SessionPrefs(Context context) {
		this.context = context;
		prefs = this.context.getSharedPreferences("customjj", mode);
		// The same editor serves every save call on this instance, and each call commits its own
		// batch.
		editor = prefs.edit();
	}

	public void logout() {
		editor.putBoolean("isLoggedIn", false);
		// Storing a null string removes the key, so getUserToken goes back to its "-" default.
		editor.putString("userToken", null);
		// commit writes to disk before it returns.
		editor.commit();
	}

	public void saveLayoutStyle(int layoutColor, int layoutCustomColor, int layoutCustomColorFlag, boolean layoutPremiumFlag, int layoutColorFont, int layoutColorIcon) {
		editor.putInt("layout_color", layoutColor);
		editor.putInt("layout_color_custom", layoutCustomColor);
		editor.putInt("layout_color_custom_flag", layoutCustomColorFlag);
		editor.putBoolean("layout_premium_flag", layoutPremiumFlag);
		editor.putInt("layout_color_font", layoutColorFont);
		editor.putInt("layout_color_icon", layoutColorIcon);
		editor.commit();
	}

	public void saveSplashConfig(int splashFlag, int splashColor, String splashLogo, int splashType) {
		editor.putInt("splash_flag", splashFlag);
		editor.putInt("splash_color", splashColor);
		editor.putString("splash_logo", splashLogo);
		editor.putInt("splash_type", splashType);
		editor.commit();
	}

	public void saveLogin(String userToken) {
		editor.putBoolean("isLoggedIn", true);
		editor.putString("userToken", userToken);
		editor.commit();
	}

	public void saveAppViewResponse(String appViewResponse) {
		editor.putString("app_view_response", appViewResponse);
		editor.commit();
	}

	public boolean isLoggedIn() {
		return prefs.getBoolean("isLoggedIn", false);
	}

	public String getUserToken() {
		// "-" is returned both when no user has logged in and after logout.
		return prefs.getString("userToken", "-");
	}

	public int getLayoutColor() {
		return prefs.getInt("layout_color", 0);
	}

	public int getLayoutColorCustom() {
		return prefs.getInt("layout_color_custom", 0);
	}

	public int getLayoutColorCustomFlag() {
		return prefs.getInt("layout_color_custom_flag", 0);
	}

	public boolean getLayoutPremiumFlag() {
		return prefs.getBoolean("layout_premium_flag", false);
	}

	public int getLayoutColorFont() {
		// Defaults to white, so isOpacityEnabled stays false until another font colour is saved.
		return prefs.getInt("layout_color_font", Color.WHITE);
	}

	public boolean isOpacityEnabled() {
		// A premium layout whose font colour differs from the default white.
		return getLayoutPremiumFlag() && getLayoutColorFont() != Color.WHITE;
	}

	public boolean isPremiumIconEnabled() {
		// Only a stored value of exactly 1 counts, and only when the premium flag is also set.
		return getLayoutPremiumFlag() && prefs.getInt("layout_color_icon", 0) == 1;
	}

	public int getSplashFlag() {
		return prefs.getInt("splash_flag", 0);
	}

	public int getSplashColor() {
		return prefs.getInt("splash_color", 0);
	}

	public String getSplashLogo() {
		return prefs.getString("splash_logo", "");
	}

	public int getSplashType() {
		return prefs.getInt("splash_type", 0);
	}

	public String getAppViewResponse() {
		// When nothing is cached, callers get this fixed text with an error field instead of null.
		return prefs.getString("app_view_response", "{error:true}");
	}
}
