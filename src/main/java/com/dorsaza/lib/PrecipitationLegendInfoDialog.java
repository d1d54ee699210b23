/*
 * Shows the precipitation legend layout in a title-less dialog with a transparent window, closed
 * by its okay button. A static field holds the last shown instance, so isDialogShowing and
 * dismissDialog work without a reference to it. show sets that field, and dismiss clears it only
 * when it still points at this dialog.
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

public class PrecipitationLegendInfoDialog extends Dialog {
    
    private Button btnOkay;
    private static PrecipitationLegendInfoDialog currentDialog;
    
    public PrecipitationLegendInfoDialog(Context context) {
        super(context);
        setupDialog();
    }
    
    private void setupDialog() {
        // Must come before setContentView, since a window feature cannot be requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_precipitation_legend_info);
        
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        
        initViews();
        setupClickListeners();
    }
    
    private void initViews() {
        btnOkay = findViewById(R.id.btnOkay);
    }
    
    private void setupClickListeners() {
        btnOkay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
    
    @Override
    public void show() {
        super.show();
        currentDialog = this;
    }
    
    @Override
    public void dismiss() {
        super.dismiss();
        // If an older dialog is dismissed after a newer one was shown, the reference to the newer
        // one stays.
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
