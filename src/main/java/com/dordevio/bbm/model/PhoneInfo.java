/*
 * Wraps the system TelephonyManager, fetched in the constructor, to read device and SIM details.
 * The single getters return the device id or the line-1 number. getPhoneInfo builds a multi-line
 * text report of fifteen fields. getProvidersName maps the subscriber id's leading digits to one
 * of three carrier names and stores that id in IMSI as a side effect.
 */
package com.dordevio.bbm.model;

import android.content.Context;
import android.telephony.TelephonyManager;

public class PhoneInfo {

	private TelephonyManager telephonemanager;// 获取android手机信息类；
	private Context ctx;

	/** 包含目的：指定手机的SIM 卡 */
	private String IMSI;

	public PhoneInfo(Context ctx) {
		this.ctx = ctx;
		telephonemanager = (TelephonyManager) ctx
				.getSystemService(Context.TELEPHONY_SERVICE);
	}

	/**
	 * Returns TelephonyManager.getDeviceId() (the IMEI). The subscriber id is read in getProvidersName.
	 */
	public String getDeviceId() {
		return telephonemanager.getDeviceId();
	}

	public String getNativePhoneNumber() {
		return telephonemanager.getLine1Number();
	}

	/**
	 * Asks the context for the telephony service again instead of using the stored manager.
	 * Nothing here catches exceptions, so a denied phone-state permission surfaces to the caller.
	 */
	public String getPhoneInfo() {

		TelephonyManager tm = (TelephonyManager) ctx
				.getSystemService(Context.TELEPHONY_SERVICE);
		StringBuilder sb = new StringBuilder();

		String DeviceId = tm.getDeviceId();
		// Each value is joined with string concatenation, so an unavailable value shows as text,
		// e.g. "\nVoiceMailNumber:null".
		sb.append("\nDeviceID(IMEI)" + DeviceId);
		String DeviceSoftwareVersion = tm.getDeviceSoftwareVersion();
		sb.append("\nDeviceSoftwareVersion:" + DeviceSoftwareVersion);
		String Line1Number = tm.getLine1Number();
		sb.append("\ngetLine1Number:" + Line1Number);
		String NetworkCountryIso = tm.getNetworkCountryIso();
		sb.append("\nNetworkCountryIso:" + NetworkCountryIso);
		String NetworkOperator = tm.getNetworkOperator();
		sb.append("\nNetworkOperator:" + NetworkOperator);
		String NetworkOperatorName = tm.getNetworkOperatorName();
		sb.append("\nNetworkOperatorName:" + NetworkOperatorName);
		int NetworkType = tm.getNetworkType();
		sb.append("\nNetworkType:" + NetworkType);
		int PhoneType = tm.getPhoneType();
		sb.append("\nPhoneType:" + PhoneType);
		String SimCountryIso = tm.getSimCountryIso();
		sb.append("\nSimCountryIso:" + SimCountryIso);
		String SimOperator = tm.getSimOperator();
		sb.append("\nSimOperator:" + SimOperator);
		String SimOperatorName = tm.getSimOperatorName();
		sb.append("\nSimOperatorName:" + SimOperatorName);
		String SimSerialNumber = tm.getSimSerialNumber();
		sb.append("\nSimSerialNumber:" + SimSerialNumber);

		int SimState = tm.getSimState();
		sb.append("\ngetSimState:" + SimState);
		String SubscriberId = tm.getSubscriberId();
		sb.append("\nSubscriberId:" + SubscriberId);
		String VoiceMailNumber = tm.getVoiceMailNumber();
		sb.append("\nVoiceMailNumber:" + VoiceMailNumber);
		return sb.toString();
	}

	public String getProvidersName() {

		String ProvidersName = null;
		try {
			IMSI = telephonemanager.getSubscriberId();
			System.out.print("IMSI是：" + IMSI);
			// Example: an id starting "46001" gives the second name. Any other prefix leaves the
			// result null, and a null id throws inside the try, so null is returned as well.
			if (IMSI.startsWith("46000") || IMSI.startsWith("46002")) {

				ProvidersName = "中国移动";
			} else if (IMSI.startsWith("46001")) {

				ProvidersName = "中国联通";
			} else if (IMSI.startsWith("46003")) {

				ProvidersName = "中国电信";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ProvidersName;

	}
}
