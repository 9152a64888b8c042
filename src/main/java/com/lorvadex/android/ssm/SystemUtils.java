package com.lorvadex.android.ssm;

import android.os.SystemProperties;

/**
 * Utility class for interacting with system elements.
 */
public class SystemUtils {

    private static final String TAG = SystemUtils.class.getSimpleName();

    /** System property for debugging */
    private static final String DEBUG_PROPERTY = "persist.sys.ssmdebug";

    /**
     * Tells if the system is debugged
     * @return true if the SecureSpace Manager has been set to debug mode
     */
    public static boolean isDebug() {
        // Reads persist.sys.ssmdebug and defaults to false when it is unset. SpacesManager reads
        // this only once, when its class loads.
        return SystemProperties.getBoolean(DEBUG_PROPERTY, false);
    }

}
