/*
 * Shared string constants for push registration: the sender id and the marker values used in
 * stored ids.
 */
package com.dorsaza.radarnow.gcm;

public interface GCMConsts {
	String SENDER_ID = "YOUR_GCM_SENDER_ID";

	String UNREGISTER = "unregister";
	String RESEND = "resend";
	String GOOGLE_PLAY_UNAVAILABLE = "googlePlayUnavailable";
}
