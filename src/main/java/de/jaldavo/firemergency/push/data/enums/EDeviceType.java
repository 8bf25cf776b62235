/*
 * Names the kinds of devices a push can target, with a tolerant lookup by constant name.
 */
package de.jaldavo.firemergency.push.data.enums;

public enum EDeviceType {

	ANDROID,
	IOS,
	WINDOWS_PHONE,
	WINDOWS_STORE,
	UNKNOWN;

	/**
	 * Both a null and an unmatched name make valueOf throw. That exception is caught, so callers
	 * get null instead.
	 */
	public static EDeviceType getEnum(String s){
		try{
			return EDeviceType.valueOf(s);
		}catch (Exception e){
			return null;
		}
	}

	/**
	 * Leaves out UNKNOWN and returns a fresh array on each call.
	 */
	public static EDeviceType[] getDeviceTypes() {
		return new EDeviceType[]{ANDROID, IOS, WINDOWS_PHONE, WINDOWS_STORE};
	}
}
