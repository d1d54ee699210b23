/*
 * Composes a support email. show() takes the subject from setSubject or a default title with the
 * current time, and writes client details plus any extra text into the body. It lets the app's
 * onSendEmailToServer hook produce the final body, then hands it to a chooser for an email app.
 * getClientDetails is static and reports registration, device and subscription state.
 */
package com.dorsaza.radarnow.ui;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.fentavik.lib.MightyLog;
import com.fentavik.lib.ThisApp;
import com.dorsaza.radar_now.R;
import com.dorsaza.radarnow.api.networking.RegistrationManager;
import com.dorsaza.radarnow.core.RadarNow;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ContactUsUI extends AbsActivityPartial<Activity> {
	private String _subject;
	private String _extra;
	
	public ContactUsUI(Activity activity) {
		super(activity);
	}

	public void setExtraText(String text) {
		_extra = text;
	}
	
	public void setSubject(String subject) {
		_subject = subject;
	}

	public static String getClientDetails(boolean detailed) {
		String msg = "";
		RegistrationManager rm = new RegistrationManager();
		msg += String.format("rid: %s\nA_ID: %s\nstatus: %s, %s\n", 
				RegistrationManager.registrationId(), 
				rm.deviceId(),
				RadarNow.core().upgradeManager().getSubscriptionStatusCode(),
				RadarNow.core().upgradeManager().getSubscriptionStatus()
		);
		// Detailed mode appends the device usage info after a blank line.
		if (detailed) {
			msg +="\n";
			msg += MightyLog.getDeviceUsageInfo();
		}
		return msg;
	}

	
	@Override
	public void show() {
		String tm = new SimpleDateFormat().format(new Date());
		// The default subject appends the current time in the default locale's short date-time
		// pattern.
		String subject = _subject != null ? _subject : activity().getString(R.string.title_contact_email) + " " + tm;

		// build message text
		String msg = "\n\n\n\n" + getClientDetails(true);
		if (!TextUtils.isEmpty(_extra)) {
			msg += "\n\n" + _extra;
		}
		// The body actually sent is whatever this hook returns, not msg itself.
		String text = ThisApp.instance().onSendEmailToServer(msg, subject, MightyLog.getUsageScenario());

		// send email

		Intent intent = new Intent(Intent.ACTION_SEND);
		// This MIME type limits the chooser to apps that handle email messages.
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@mail.example" });
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		activity().startActivity(Intent.createChooser(intent, activity().getString(R.string.title_contact_us)));
	}
}
