package com.lorvadex.android.spacescompat;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

/**
 * Stand-in for the platform's compat class in /system/framework/libspacescompat.jar, which
 * SpacesManager loads by name. It binds through the Context and delivers the connection's
 * callbacks on a thread of their own, since SpacesManager blocks its caller until
 * onServiceConnected.
 */
public class SpacesCompat {

    public boolean bindService(Context context, Intent service, ServiceConnection conn, int flags) {
        return context.bindService(service, flags, command -> new Thread(command).start(), conn);
    }
}
