/*
 * Shows a "No network connection" alert as soon as it is constructed. The alert cannot be
 * cancelled and has one Retry button. Clicking the button dismisses the alert and calls yes(),
 * which a subclass overrides.
 */
package com.cydetix.common;

import android.app.AlertDialog;
import android.content.DialogInterface;

public abstract class DialogConnectionError implements DialogInterface.OnClickListener {

    public void yes() {}
    public void no() {}

	public DialogConnectionError(BaseActivity activity){
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(activity.translate("You must be connected to the internet to use this app."))
		       .setPositiveButton(activity.translate("Retry"), this);
		builder.setTitle(activity.translate("No network connection"));
		// Since the alert cannot be cancelled and has no negative button, Retry is the only way
		// out.
		builder.setCancelable(false);
		builder.create().show();
	}

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        if(which == DialogInterface.BUTTON_POSITIVE) {
            yes();
        }
        if(which == DialogInterface.BUTTON_NEGATIVE) {
        	no();
        }
    }
}
