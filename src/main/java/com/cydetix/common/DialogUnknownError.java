/*
 * Shows a Retry/Cancel alert as soon as it is constructed, using either the given message or a
 * translated default. onClick dismisses the alert and then calls yes() for Retry or no() for
 * Cancel, both empty hooks that subclasses override. The alert can still be cancelled with Back,
 * and then neither hook runs.
 */
package com.cydetix.common;

import android.app.AlertDialog;
import android.content.DialogInterface;

public abstract class DialogUnknownError implements DialogInterface.OnClickListener {

    public void yes() {}
    public void no() {}
    
    private void show(BaseActivity activity, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(message)
		       .setPositiveButton(activity.translate("Retry"), this)
		       .setNegativeButton(activity.translate("Cancel"), this);
		builder.create().show();
    }
	public DialogUnknownError(BaseActivity activity, String message){
		show(activity, message);
	}
	/**
	 * The default message goes through activity.translate like the button labels.
	 */
	public DialogUnknownError(BaseActivity activity){
		show(activity,activity.translate("Unknown error. Please try again later."));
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
