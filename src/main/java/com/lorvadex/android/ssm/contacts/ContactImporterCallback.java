/*
 * Callback through which a contact import reports its progress, the imported contact URIs or an
 * error.
 */
package com.lorvadex.android.ssm.contacts;

import android.net.Uri;

public interface ContactImporterCallback {
    public void onImportProgressChanged(float percent);
    public void onImportSuccess(Uri[] uri);
    public void onImportError(String error);
}
