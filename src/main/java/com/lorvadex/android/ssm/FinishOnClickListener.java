package com.lorvadex.android.ssm;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * OnClickListener that finishes the activity associated with the dialog
 * when a button on the dialog is clicked.
 */
class FinishOnClickListener implements DialogInterface.OnClickListener {

    /**
     * Must be assigned before any button is clicked. Every button finishes the activity, whatever
     * the value of which.
     */
    Activity activity;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
