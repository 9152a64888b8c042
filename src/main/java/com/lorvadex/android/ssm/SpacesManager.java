/*
 * Gives a client a blocking interface to a remote spaces management service by binding anew for
 * each request. Each public query takes the instance lock, binds through bindSpacesManager, waits
 * in SpacesManagerConnection until onServiceConnected hands over the binder, makes one remote call
 * and unbinds in a finally block, so no connection outlives a call. Binding first uses a
 * compatibility class loaded in the constructor from a jar on the system partition. When that
 * class could not be loaded, it falls back to calling the activity manager's bindService by
 * reflection.
 */
package com.lorvadex.android.ssm;

import android.app.ActivityManagerNative;
import android.app.ActivityThread;
import android.app.IApplicationThread;
import android.app.IServiceConnection;
import android.app.LoadedApk;
import android.content.ComponentName;
import android.content.Context;
import android.content.IContentProvider;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.UserHandle;
import android.util.Log;

import com.lorvadex.android.ssm.contacts.ContactImporterCallback;

import dalvik.system.DexClassLoader;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Manages multiple spaces on a single device by binding to the
 * SpacesManagerService for each request.
 */
public class SpacesManager {

    private static final String TAG = SpacesManager.class.getSimpleName();

    /**
     * Read once when the class loads; later changes to the property are not seen by this process.
     */
    private static final boolean DBG = SystemUtils.isDebug();

    public static final Uri SPACE_PROVIDER_CONTENT_URI = Provider.SPACE_PROVIDER_CONTENT_URI;

    /**
     * Holds the provider URI that the outer constant re-exports.
     */
    public static class Provider {
        /**
         * The content:// style URL for this table
         *
         * @hide
         */
        public static final Uri SPACE_PROVIDER_CONTENT_URI =
                Uri.parse("content://com.lorvadex.android.ssm.service.provider/spaces");

        private IContentProvider mContentProvider = null;
    }

    /**
     * One thread shared by every instance, used to deliver connection callbacks on the fallback
     * bind route.
     */
    private static HandlerThread sServiceHandlerThread = new HandlerThread("BindServiceThread");
    private static Handler sServiceHandler;

    static {
        // The thread must be started before getLooper, which returns null for a thread that is not
        // alive.
        sServiceHandlerThread.start();
        sServiceHandler = new Handler(sServiceHandlerThread.getLooper());
    }

    private Context mContext;

    /**
     * Set only when the class load succeeds, so a failed load leaves mSpaceCompatClazz null and
     * binding uses the reflection fallback.
     */
    private boolean mSpacesCompatLoaded = false;

    /**
     * Connection of the request in progress; set by bindSpacesManager and cleared by unBind. The
     * synchronized blocks keep two requests from sharing it.
     */
    private SpacesManagerConnection mConnection = null;

    private Class mSpaceCompatClazz = null;

    private SpacesManager() {
    }

    public SpacesManager(Context ctx) {
        if (ctx == null) {
            // Rejected up front because binding and the class loader's cache directory both need
            // the context.
            throw new NullPointerException("context can not be null for spaces manager.");
        }

        mContext = ctx;

        loadSpacesCompat();
    }

    private void loadSpacesCompat() {

        if (mSpacesCompatLoaded) {
            return;
        }

        // The optimized-dex output goes to the app's code cache, and this class's loader is the
        // parent, so framework types such as Context resolve to the same classes on both sides.
        DexClassLoader cl = new DexClassLoader("/system/framework/libspacescompat.jar",
                mContext.getCodeCacheDir().getAbsolutePath(),
                null,
                SpacesManager.class.getClassLoader());

        try {
            final String spacesCompatClass = "com.lorvadex.android.spacescompat.SpacesCompat";
            mSpaceCompatClazz = cl.loadClass(spacesCompatClass);
            mSpacesCompatLoaded = true;
        } catch (Exception e) {
            // The failure is only logged; construction still succeeds and binding uses the
            // fallback route.
            Log.e(TAG, "Could not load Spaces Compatibility class.", e);
        }
    }

    /**
     * Returns whether user is restricted by the restriction specified by the
     * restrictionKey.
     *
     * @param restrictionKey the string key representing the restriction
     * @param userHandle the UserHandle of the user making the query.
     *
     * @return true if the user has the specified restriction, false otherwise
     */
    public boolean hasSpaceRestriction(String restrictionKey, UserHandle userHandle) {

        // The lock covers the whole bind, call and unbind sequence because mConnection is one
        // shared field.
        synchronized (this) {

            if (DBG) {
                Log.d(TAG, "hasSpaceRestriction - checking space restriction for space: " + userHandle);
            }

            try {
                ISpacesManager service = bindSpacesManager();
                // A null userHandle throws NullPointerException here, after binding; the finally
                // block still unbinds.
                return service.hasSpaceRestriction(restrictionKey, userHandle.getIdentifier());
            } catch (RemoteException e) {
                Log.e(TAG, "hasSpaceRestriction - error communicating with SpacesManagerService", e);
            } finally {
                // Unbinds on every path, a refused bind included, so its connection is released.
                unBind();
            }

            // Reached only after a caught RemoteException, including a refused bind or an
            // interrupted wait. Unlike the other queries, this one throws instead of returning a
            // default.
            throw new RuntimeException("Cannot determine if space has restriction " + restrictionKey + " due to an error.");
        }
    }


    /**
     * Does nothing when mConnection is null, so a second call after a completed unbind just
     * returns.
     */
    private void unBind() {
        if (mConnection != null) {
            try {
                mContext.unbindService(mConnection);
                if (DBG) {
                    Log.d(TAG, "unbound from service");
                }
            } catch (IllegalArgumentException e) {
                // ignore if we were already unbound.
                Log.w(TAG, "unBind - can not unbind, already unbound.");
            } finally {
                // Cleared even if unbinding threw, so the next request never sees a stale
                // connection.
                mConnection = null;
            }
        }
    }

    /**
     * Creates a fresh connection and stores it before binding, so the caller's finally can release
     * it even when the bind is refused.
     */
    private ISpacesManager bindSpacesManager() throws RemoteException {

        if (DBG) {
            Log.d(TAG, "bindSpacesManager - attempting to bind to service");
        }

        // The action is the interface's fully qualified name, and setPackage restricts resolution
        // to the service package.
        Intent intent = new Intent(ISpacesManager.class.getName());
        intent.setPackage("com.lorvadex.android.ssm.service");

        mConnection = new SpacesManagerConnection();
        boolean isBound = bindServiceLocal(intent, mConnection, Context.BIND_AUTO_CREATE);

        if (!isBound) {
            // A refused bind is reported as a RemoteException so callers handle it with
            // remote-call failures; mConnection is still set and is unbound by the caller.
            throw new RemoteException("Could not bind to SpacesManagerService");
        }

        // Blocks with no timeout until onServiceConnected queues the binder.
        return mConnection.waitConnectEvent();
    }


    /**
     * Returns true only when one of the two bind routes reports success; failures that are caught
     * are logged and end in false.
     */
    private boolean bindServiceLocal(
            Intent service, ServiceConnection conn, int flags) {

        if (mSpaceCompatClazz != null) {
            try {
                final String bindServiceName = "bindService";
                final Method bindServiceMethod = mSpaceCompatClazz.getDeclaredMethod(
                        bindServiceName,
                        Context.class,
                        Intent.class,
                        ServiceConnection.class,
                        int.class);
                // Needs a no-argument constructor on the compatibility class, and a new instance
                // is created for each bind.
                Object res = bindServiceMethod.invoke(mSpaceCompatClazz.newInstance(),
                        this.mContext,
                        service,
                        conn,
                        flags);

                // invoke boxes a primitive boolean return, so a Boolean is expected.
                if (res instanceof Boolean) {
                    return (Boolean) res;
                } else {
                    Log.wtf(TAG, "Got a result from Space Compat but it is not a boolean: " +
                            res.toString());
                }
            } catch (IllegalAccessException | InvocationTargetException |
                    InstantiationException | NoSuchMethodException e) {
                Log.e(TAG, "Could not invoke Space Compat bindService", e);
            }
        } else {
            try {
                UserHandle user = android.os.Process.myUserHandle();
                ActivityThread mainThread = ActivityThread.currentActivityThread();
                LoadedApk packageInfo = mainThread.getApplication().mLoadedApk;
                if (conn == null) {
                    throw new IllegalArgumentException("connection is null");
                }
                // The dispatcher delivers conn's callbacks on sServiceHandler's background thread,
                // not the caller's thread, so the caller can block in waitConnectEvent while the
                // binder arrives.
                IServiceConnection sd = packageInfo.getServiceDispatcher(conn
                        , mContext, sServiceHandler, flags);
                final Class am = ActivityManagerNative.getDefault().getClass();
                final String bindServiceName = "bindService";
                Object res;
                // Above LOLLIPOP_MR1 the method looked up takes an extra String for the calling
                // package before the user id; each branch passes arguments matching the signature
                // it looks up.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                    final Method bindServiceMethod = am.getDeclaredMethod(
                            bindServiceName,
                            IApplicationThread.class,
                            IBinder.class,
                            Intent.class,
                            String.class,
                            IServiceConnection.class,
                            int.class,
                            String.class,
                            int.class
                    );
                    res = bindServiceMethod.invoke(
                            ActivityManagerNative.getDefault(),
                            mainThread.getApplicationThread(),
                            null,
                            service,
                            service.resolveTypeIfNeeded(this.mContext.getContentResolver()),
                            sd,
                            flags,
                            this.mContext.getPackageName(),
                            user.getIdentifier()
                    );
                } else {
                    final Method bindServiceMethod = am.getDeclaredMethod(
                            bindServiceName,
                            IApplicationThread.class,
                            IBinder.class,
                            Intent.class,
                            String.class,
                            IServiceConnection.class,
                            int.class,
                            int.class
                    );
                    res = bindServiceMethod.invoke(
                            ActivityManagerNative.getDefault(),
                            mainThread.getApplicationThread(),
                            null,
                            service,
                            service.resolveTypeIfNeeded(this.mContext.getContentResolver()),
                            sd,
                            flags,
                            user.getIdentifier()
                    );
                }
                if (res instanceof Integer) {
                    // The activity manager reports the bind as an int, and any nonzero value
                    // counts as bound: 1 gives true and 0 gives false.
                    return (Integer) res != 0;
                } else {
                    Log.wtf(TAG, "Got a result from ActivityManagerNative but it is not an integer: " +
                            res.toString());
                }
            } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
                Log.e(TAG, "Could not invoke failover bindService", e);
            }
        }
        // Reached after a logged failure or a result of unexpected type on either route.
        return false;
    }

    /**
     * Lock the space.
     *
     * @param spaceHandle the unique identifier of the space
     */
    public void lockSpace(UserHandle spaceHandle) {
        synchronized (this) {
            if (DBG) {
                Log.d(TAG, "lockSpace - lock space userHandle: " + spaceHandle.getIdentifier());
            }

            try {
                ISpacesManager service = bindSpacesManager();
                service.lockSpace(spaceHandle.getIdentifier());
            } catch (RemoteException e) {
                // The failure is only logged, so the caller gets no sign that the lock did not
                // happen.
                Log.e(TAG, "lockSpace - error communicating with SpacesManagerService");
            } finally {
                unBind();
            }
        }
    }

    /**
     * Indicates whether space is pending lock
     *
     * @param spaceHandle the unique identifier of the space
     */
    public boolean isSpacePendingLock(UserHandle spaceHandle) {
        synchronized (this) {
            if (DBG) {
                Log.d(TAG, "isSpacePendingLock - is space pending lock: " + spaceHandle.getIdentifier());
            }

            try {
                ISpacesManager service = bindSpacesManager();
                return service.isSpacePendingLock(spaceHandle.getIdentifier());
            } catch (RemoteException e) {
                Log.e(TAG, "isSpacePendingLock - error communicating with SpacesManagerService");
            } finally {
                unBind();
            }

            // A failed bind or remote call reads as not pending lock.
            return false;
        }
    }

    /**
     * Get space blocked time, or -1 if the service could not be reached
     *
     * @param spaceHandle the unique identifier of the space
     */
    public long getSpaceBlockTime(UserHandle spaceHandle) {
        synchronized (this) {
            if (DBG) {
                Log.d(TAG, "getSpaceBlocked - get space blocked userHandle: " + spaceHandle.getIdentifier());
            }

            try {
                ISpacesManager service = bindSpacesManager();
                return service.getSpaceBlockTime(spaceHandle.getIdentifier());
            } catch (RemoteException e) {
                Log.e(TAG, "getSpaceBlocked - error communicating with SpacesManagerService");
            } finally {
                unBind();
            }

            // Callers must check for -1 before treating the value as a time.
            return -1;
        }
    }

    /**
     * SOURCE retention means the annotation is dropped at compile time and never seen at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface CrossSpaceNotificationState {}

    /**
     * Passes the binder from the callback thread to the waiting caller through a bounded queue.
     */
    private class SpacesManagerConnection implements ServiceConnection {

        /**
         * Each bind creates a new connection, so normally one event arrives; the capacity of 5
         * leaves room for repeated connect events.
         */
        private BlockingQueue<ISpacesManager> mQueue = new LinkedBlockingQueue<>(5);

        public SpacesManagerConnection() { }

        public ISpacesManager waitConnectEvent() throws RemoteException {
            try {
                // take waits as long as needed, and a connection whose service never connects
                // keeps the caller and the instance lock waiting.
                return mQueue.take();
            } catch (Exception e) {
                final String message;
                if (e instanceof InterruptedException) {
                    message = "waitConnection - interrupted.";
                } else {
                    message = "waitConnection - encountered exception.";
                }
                Log.e(TAG, message, e);
                // Interrupts and other failures become a RemoteException, which every caller
                // already catches.
                throw new RemoteException(message);
            }
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                if (DBG) {
                    Log.d(TAG, "onServiceConnected - connected to service");
                }
                // Checking capacity first keeps put from blocking the callback thread when the
                // queue is full; extra events are dropped.
                if (mQueue.remainingCapacity() > 0) {
                    mQueue.put(ISpacesManager.Stub.asInterface(service));
                } else {
                    Log.w(TAG, "onServiceConnected - queue is full. Discarding service connect event");
                }
            } catch (InterruptedException e) {
                Log.e(TAG, "onServiceConnected - failed to add connection to queue.", e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only logs; nothing is removed from the queue.
            if (DBG) {
                Log.d(TAG, "onServiceDisconnected - disconnected from service");
            }
        }

    }

    /**
     * Relays import messages to mCallback, which must be set before any message arrives.
     */
    private class ContactImporterHandler extends Handler {

        private ContactImporterCallback mCallback;

        @Override
        public void handleMessage(Message msg) {
            Bundle b;
            switch (msg.what) {
                case 1:
                    b = (Bundle) msg.obj;
                    // Code 1 expects a Bundle in msg.obj with a string array under "uris"; each
                    // entry is parsed into a Uri in the same position, so two strings yield a
                    // two-element array.
                    String[] uriStrings = b.getStringArray("uris");
                    Uri[] uris = new Uri[uriStrings.length];
                    // create uri objects from strings
                    for (int i = 0; i < uriStrings.length; i++) {
                        uris[i] = Uri.parse(uriStrings[i]);
                    }
                    mCallback.onImportSuccess(uris);
                    break;
                case 2:
                    b = (Bundle) msg.obj;
                    // Code 2 passes the "message" string, which is null if the key is absent.
                    mCallback.onImportError(b.getString("message"));
                    break;
                case 3:
                    b = (Bundle) msg.obj;
                    // Code 3 passes the float under "progress", which is 0 if the key is absent.
                    mCallback.onImportProgressChanged(b.getFloat("progress"));
                    break;
            }
            // Other codes skip the switch and reach only the base handler.
            super.handleMessage(msg);
        }

    }

}
