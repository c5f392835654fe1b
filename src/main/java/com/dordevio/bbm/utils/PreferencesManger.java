/*
 * Wraps PreferencesUtils with one static getter and setter per stored value, each pair tied to a
 * fixed key literal. Getters pass a fallback to PreferencesUtils: empty for most strings, true for
 * isExit and isFirst, and "0" for expire_time. deletePreferences overwrites a listed subset of
 * these keys, so a new key that must be reset has to be added there too.
 */
package com.dordevio.bbm.utils;

import android.content.Context;

public class PreferencesManger {

	/**
	 * A setter and its getter must use the same key literal; a mismatch silently reads the
	 * fallback instead.
	 */
	public static void setAccount(Context context, String data) {
		PreferencesUtils.setStringPreferences(context, "account", data);
	}

	public static String getAccount(Context context) {
		return PreferencesUtils.getStringPreference(context, "account", "");
	}

	/**
	 * Stored under its own key like the other strings; this class applies no transformation to it.
	 */
	public static void setPassword(Context context, String data) {
		PreferencesUtils.setStringPreferences(context, "password", data);
	}

	public static String getPassword(Context context) {
		return PreferencesUtils.getStringPreference(context, "password", "");
	}

	public static void setExit(Context context, boolean data) {
		PreferencesUtils.setBooleanPreference(context, "isExit", data);
	}

	/**
	 * The true fallback means a device that never stored isExit reads as exited.
	 */
	public static boolean getExit(Context context) {
		return PreferencesUtils.getBooleanPreference(context, "isExit", true);
	}

	/**
	 * tokens, access_token and refresh_token are separate keys, and deletePreferences resets only
	 * the first two.
	 */
	public static void setTokens(Context context, String data) {
		PreferencesUtils.setStringPreferences(context, "tokens", data);
	}

	public static String getTokens(Context context) {
		return PreferencesUtils.getStringPreference(context, "tokens", "");
	}

	public static void setUserId(Context context, String data) {
		PreferencesUtils.setStringPreferences(context, "user_id", data);
	}

	public static String getUserId(Context context) {
		return PreferencesUtils.getStringPreference(context, "user_id", "");
	}

	public static void setNickname(Context context, String data) {
		PreferencesUtils.setStringPreferences(context, "nickname", data);
	}

	public static String getNickname(Context context) {
		return PreferencesUtils.getStringPreference(context, "nickname", "");
	}

	public static void setIcon(Context context, String data) {
		PreferencesUtils.setStringPreferences(context, "icon", data);
	}

	public static String getIcon(Context context) {
		return PreferencesUtils.getStringPreference(context, "icon", "");
	}

	public static void setSex(Context context, String data) {
		PreferencesUtils.setStringPreferences(context, "sex", data);
	}

	public static String getSex(Context context) {
		return PreferencesUtils.getStringPreference(context, "sex", "");
	}

	public static void setBday(Context context, String data) {
		PreferencesUtils.setStringPreferences(context, "bday", data);
	}

	public static String getBday(Context context) {
		return PreferencesUtils.getStringPreference(context, "bday", "");
	}

	public static void setCity(Context context, String data) {
		PreferencesUtils.setStringPreferences(context, "city", data);
	}

	public static String getCity(Context context) {
		return PreferencesUtils.getStringPreference(context, "city", "");
	}

	public static void setLevel(Context context, String data) {
		PreferencesUtils.setStringPreferences(context, "level", data);
	}

	public static String getLevel(Context context) {
		return PreferencesUtils.getStringPreference(context, "level", "");
	}

	public static void setMode(Context context, String data) {
		PreferencesUtils.setStringPreferences(context, "mode", data);
	}

	public static String getMode(Context context) {
		return PreferencesUtils.getStringPreference(context, "mode", "");
	}

	public static void setGid(Context context, String data) {
		PreferencesUtils.setStringPreferences(context, "gid", data);
	}

	public static String getGid(Context context) {
		return PreferencesUtils.getStringPreference(context, "gid", "");
	}

	public static void setTags(Context context, String data) {
		PreferencesUtils.setStringPreferences(context, "tags", data);
	}

	public static String getTags(Context context) {
		return PreferencesUtils.getStringPreference(context, "tags", "");
	}

	public static void setAccessToken(Context context, String data) {
		PreferencesUtils.setStringPreferences(context, "access_token", data);
	}

	public static String getAccessToken(Context contex) {
		return PreferencesUtils
				.getStringPreference(contex, "access_token", "");
	}

	/**
	 * access_token, openid and expire_time are separate entries, and nothing here keeps them
	 * consistent with each other.
	 */
	public static void setOpenid(Context context, String data) {
		PreferencesUtils.setStringPreferences(context, "openid", data);
	}

	public static String getOpenid(Context context) {
		return PreferencesUtils.getStringPreference(context, "openid", "");
	}

	public static void setExpireTime(Context context, String data) {
		PreferencesUtils.setStringPreferences(context, "expire_time", data);
	}

	/**
	 * Unlike the empty fallback of the other strings, "0" parses as a number when no expiry was
	 * ever stored.
	 */
	public static String getExpireTime(Context context) {
		return PreferencesUtils.getStringPreference(context, "expire_time", "0");
	}
	
	public static void setRefreshToken(Context context, String data) {
		PreferencesUtils.setStringPreferences(context, "refresh_token", data);
	}

	public static String getRefreshToken(Context context) {
		return PreferencesUtils.getStringPreference(context, "refresh_token", "");
	}
	
	public static void setCountFeed(Context context, String data) {
		PreferencesUtils.setStringPreferences(context, "count_feed", data);
	}

	/**
	 * The fallback here is empty but deletePreferences writes "1", so a reset store and a
	 * never-written one read differently.
	 */
	public static String getCountFeed(Context context) {
		return PreferencesUtils.getStringPreference(context, "count_feed", "");
	}

	public static void setIsFirst(Context context, boolean data) {
		PreferencesUtils.setBooleanPreference(context, "isFirst", data);
	}

	/**
	 * Also falls back to true; deletePreferences never touches isFirst, so it keeps its value
	 * across a reset.
	 */
	public static boolean getIsFirst(Context context) {
		return PreferencesUtils.getBooleanPreference(context, "isFirst", true);
	}

	/**
	 * Writes reset values rather than removing keys, so afterwards the getters return these
	 * values, not their own fallbacks.
	 */
	public static void deletePreferences(Context context) {
		// true here matches getExit's fallback.
		PreferencesUtils.setBooleanPreference(context, "isExit", true);
		PreferencesUtils.setStringPreferences(context, "tokens", "");
		PreferencesUtils.setStringPreferences(context, "user_id", "");
		PreferencesUtils.setStringPreferences(context, "nickname", "");
		PreferencesUtils.setStringPreferences(context, "icon", "");
		PreferencesUtils.setStringPreferences(context, "sex", "");
		PreferencesUtils.setStringPreferences(context, "bday", "");
		PreferencesUtils.setStringPreferences(context, "city", "");
		PreferencesUtils.setStringPreferences(context, "level", "");
		PreferencesUtils.setStringPreferences(context, "mode", "");
		PreferencesUtils.setStringPreferences(context, "gid", "");
		PreferencesUtils.setStringPreferences(context, "tags", "");
		// The only key reset to a non-empty string.
		PreferencesUtils.setStringPreferences(context, "count_feed", "1");
		PreferencesUtils.setStringPreferences(context, "account", "");
		PreferencesUtils.setStringPreferences(context, "password", "");
		PreferencesUtils.setStringPreferences(context, "access_token", "");
		PreferencesUtils.setStringPreferences(context, "openid", "");
	}

}
