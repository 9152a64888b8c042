package com.lorvadex.android.ssm;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * OnCancelListener that finishes the activity associated with the dialog
 * when the dialog is canceled.
 */
class FinishOnCancelListener implements DialogInterface.OnCancelListener {

    /**
     * Must be assigned before the dialog is canceled, otherwise onCancel throws
     * NullPointerException.
     */
    Activity activity;

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.finish();
    }
}
