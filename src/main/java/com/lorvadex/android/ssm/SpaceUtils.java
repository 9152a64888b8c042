package com.lorvadex.android.ssm;

/*
 * Utility class for managing spaces.
 */
public class SpaceUtils {

    /**
     * This log tag comes from the class name, so renaming the class changes the log output.
     */
    private static final String TAG = SpaceUtils.class.getSimpleName();

    private SpaceUtils() {
        // prevent instantiation.
    }

}
