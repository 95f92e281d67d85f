/*
 * Wraps the platform alert dialog builder in one static call that shows a titled message with a
 * single OK button, which back and outside touches cannot dismiss, and reports the press to a
 * CrudStateCallback.
 */
package com.mibevo.vidyocore.utils;

import android.app.Activity;
import android.content.DialogInterface;

import com.mibevo.vidyocore.interfaces.CrudStateCallback;

public class AlertDialog {
    /**
     * Shows a dialog with one OK button that can't be cancelled. OK calls back.onResponse.
     */
    public static void show(Activity activity, String title, String message, final CrudStateCallback back) {
        new android.app.AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the platform's positive-button value, and the second argument
                        // is always null.
                        back.onResponse(which, null);
                    }
                })
                .show();
    }
}
