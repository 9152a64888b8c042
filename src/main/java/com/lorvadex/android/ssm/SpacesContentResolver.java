package com.lorvadex.android.ssm;

/**
 *
 * Class to allow access to other spaces content providers.
 *
 */

public class SpacesContentResolver {

    /**
     * This log tag comes from the class name, so renaming the class changes the tag.
     */
    private static final String TAG = SpacesContentResolver.class.getSimpleName();

}
