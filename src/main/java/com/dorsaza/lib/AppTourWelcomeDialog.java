/*
 * Shows a title-less dialog with two buttons, each of which dismisses the dialog and then runs an
 * optional callback. A static reference to the most recently shown instance lets other code ask
 * whether it is up, or close it, without holding the object. Construction always sets the layout,
 * looks up the buttons and attaches the listeners, in that order.
 */
package com.dorsaza.lib;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.dorsaza.radar_now.R;

/**
 * Welcome dialog that offers to start the guided tour or skip it.
 */
public class AppTourWelcomeDialog extends Dialog {

	private Button btnStartTour;
	private Button btnNotNow;
	/**
	 * Either callback may be null, since the one-argument constructor leaves both unset; a click
	 * then only dismisses the dialog.
	 */
	private View.OnClickListener onStartTourCallback;
	private View.OnClickListener onNotNowCallback;

	// Static field to track current instance
	private static AppTourWelcomeDialog currentDialog;

	public AppTourWelcomeDialog(Context context) {
		super(context);
		setupDialog();
	}

	public AppTourWelcomeDialog(Context context, View.OnClickListener onStartTour, View.OnClickListener onNotNow) {
		super(context);
		this.onStartTourCallback = onStartTour;
		this.onNotNowCallback = onNotNow;
		setupDialog();
	}

	/**
	 * The window feature must be requested before setContentView or Android throws, and the
	 * buttons can only be found after the layout is set, so these steps cannot be reordered.
	 */
	private void setupDialog() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_app_tour_welcome);

		if (getWindow() != null) {
			getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}

		initViews();
		setupClickListeners();
	}

	private void initViews() {
		btnStartTour = (Button) findViewById(R.id.btn_start_tour);
		btnNotNow = (Button) findViewById(R.id.btn_not_now);
	}

	private void setupClickListeners() {
		btnStartTour.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismissing first means the callback already sees isDialogShowing() return false
				// for this dialog.
				dismiss();
				if (onStartTourCallback != null) {
					onStartTourCallback.onClick(v);
				}
			}
		});

		btnNotNow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (onNotNowCallback != null) {
					onNotNowCallback.onClick(v);
				}
			}
		});
	}

	@Override
	public void show() {
		super.show();
		// Only the most recently shown instance is tracked. Its own dismiss() clears it, and the
		// static methods act only on that instance.
		currentDialog = this;
	}

	@Override
	public void dismiss() {
		super.dismiss();
		// This check stops an older dialog's dismissal from clearing the reference to a newer one.
		if (currentDialog == this) {
			currentDialog = null;
		}
	}

	public static boolean isDialogShowing() {
		return currentDialog != null && currentDialog.isShowing();
	}

	public static void dismissDialog() {
		if (currentDialog != null && currentDialog.isShowing()) {
			currentDialog.dismiss();
		}
	}
}
