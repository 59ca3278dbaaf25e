package com.weltarix.guilib;

/**
 * The session information of a recording: its first packet (SRfbProto.readSessionInfo fills it).
 */
public class SessionInfo {

	long startTime;
	String userName = "";
	String accountName = "";
	String proto = "";
	String userAddress = "";
	String deviceName = "";
	String deviceAddress = "";

	public SessionInfo() {
	}

	/**
	 * Milliseconds since 1970 at the session start; packet stamps count from it.
	 */
	public long getStartTime() {
		return startTime;
	}

	public String getUserName() {
		return userName;
	}

	public String getAccountName() {
		return accountName;
	}

	public String getProto() {
		return proto;
	}

	public String getUserAddress() {
		return userAddress;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public String getDeviceAddress() {
		return deviceAddress;
	}
}
