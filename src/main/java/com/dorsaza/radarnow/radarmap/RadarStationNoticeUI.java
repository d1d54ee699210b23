/*
 * Shows the local-view notice for the current station and handles its dismissal. The notice shows
 * only in local view, with a station, text that is not empty, and a noticeSeq above the shared
 * static RadarStation.noticeDisplayedSeq. Got it stores the station's seq as displayed and checks
 * again; the receiver checks again on any broadcast it gets.
 */
package com.dorsaza.radarnow.radarmap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.fentavik.lib.MightyLog;
import com.dorsaza.radar_now.R;
import com.dorsaza.radarnow.model.RadarStation;

public class RadarStationNoticeUI {
	private final RadarMapUpdateUIControls ui;

	RadarStationNoticeUI( RadarMapUpdateUIControls ui ) {
		this.ui = ui;
	}

	void update() {
		ui.scope.ctrl( R.id.LocalViewNoticeGotIt ).onClick().set( onGotItClicked );

		RadarStation station = ui.station();
		if( !ui.getMapView().isLocalView() || station == null ) {
			ui.controller.isShowLocalViewNotice.set(false);
			return;
		}

		// Example: noticeSeq 3 against displayed 2 shows the notice; after Got it the displayed
		// value is 3 and it hides. The value is static, so any notice with seq 3 or lower stays
		// hidden too.
		boolean isShowLocalViewNotice = station.noticeSeq > RadarStation.noticeDisplayedSeq && !TextUtils.isEmpty(station.notice); 
		ui.controller.isShowLocalViewNotice.set(isShowLocalViewNotice);
		ui.controller.localViewNoticeText.set(station.notice);
	}

	final View.OnClickListener onGotItClicked = new View.OnClickListener() {
		@Override public void onClick(android.view.View v) {
			MightyLog.i("UI: GotIt: Radar Station Notice");
			RadarStation station = ui.station();
			if( station == null )
				return;

			RadarStation.noticeDisplayedSeq = station.noticeSeq;
			update();
		}
	};
	final BroadcastReceiver receiver = new BroadcastReceiver() { 
	    @Override 
	    public void onReceive(Context context, Intent intent) {
	        update();
	    }
	};
}
