package com.lorvadex.android.ssm;

import android.os.UserHandle;

/**
 *
 * class for managing users.
 *
 *
 */
public class UserUtils {

    private static final String TAG = UserUtils.class.getSimpleName();

    /**
     * Alias for UserHandle.ALL, the handle that stands for every user.
     */
    public static final UserHandle ALL_USERS = UserHandle.ALL;

    // This class cannot be instantiated.
    private UserUtils() {
    }

}
