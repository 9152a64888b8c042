package com.lorvadex.android.ssm;

import android.net.Uri;

/**
 * Holds constants only. The private constructor keeps it from being instantiated.
 */
public class SpaceIntent {

    /**
     * Root URI of the spaces sharing documents provider.
     */
    public static final Uri SPACES_SHARING_CONTENT_URI_ROOT = Uri.parse(
            "content://com.lorvadex.android.sharing.documentsprovider/root/root");

    private SpaceIntent() { }

}
