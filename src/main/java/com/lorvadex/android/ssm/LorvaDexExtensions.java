/*
 * Looks up a system binder service by name through the hidden ServiceManager class using
 * reflection, wraps it as an ISecureSpacesService, and asks it for its list of extension
 * identifiers. The static initializer runs the lookup once at class load and records whether the
 * service exists and which extensions it reported. getExtensions repeats the lookup on every call,
 * so it returns the service's current answer rather than the stored snapshot. Every reflection
 * failure is logged and becomes a null service, so callers see null, while a RemoteException from
 * the service is rethrown unchecked.
 */
package com.lorvadex.android.ssm;

import android.os.IBinder;
import android.os.RemoteException;
import android.os.securespaces.ISecureSpacesService;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Class to allow conditional LorvaDex APIs.
 * <p>
 * Example usage:
 * </p>
 * <pre>
 * List<String> extensions = LorvaDexExtensions.getExtensions();
 * </pre>
 */
public class LorvaDexExtensions {

    /**
     * Set once in the static initializer; true only if the lookup returned a service when the
     * class loaded.
     */
    private static boolean sHasLorvaDexService;

    /**
     * Snapshot taken at class load; null when no service was found then.
     */
    private static List<String> sExtensions;

    static {
        ISecureSpacesService service = getService();
        if (null != service) {
            sHasLorvaDexService = true;
            // getExtensions looks the service up again, so if it is gone by then this stays null
            // even though the flag above is true.
            sExtensions = getExtensions();
        } else {
            sHasLorvaDexService = false;
            sExtensions = null;
        }
    }

    /**
     * Returns the list of active LorvaDex extensions.
     * @return
     *      A {@link List} of extension identifiers, or null if the service is not available
     */
    public static List<String> getExtensions() {
        try {
            ISecureSpacesService srv = getService();
            if (null != srv) {
                return srv.getExtensions();
            } else {
                return null;
            }
        } catch (RemoteException e) {
            // Wrapped unchecked, so a remote failure during the static initializer fails class
            // initialization with an ExceptionInInitializerError.
            throw new RuntimeException(e);
        }
    }

    /**
     * The class-level lock serializes lookups; each call repeats the whole reflection chain and
     * nothing is cached.
     */
    public synchronized static ISecureSpacesService getService() {
        final String serviceManagerNameStr = "android.os.ServiceManager";
        final String serviceNameStr = "lorvadex";

        Class<?> serviceManagerClass;
        Method getServiceMethod;
        IBinder spacesBinder;
        try {
            serviceManagerClass = Class.forName(serviceManagerNameStr);
            getServiceMethod = serviceManagerClass.getMethod("getService", String.class);
            // getService is static, so invoke gets a null receiver; the result is null when
            // nothing is registered under serviceNameStr.
            spacesBinder = (IBinder) getServiceMethod.invoke(null, serviceNameStr);
        } catch (ClassNotFoundException e) {
            Log.e(LorvaDexExtensions.class.getSimpleName(), "Could not find " +
                    serviceManagerNameStr, e);
            return null;
        } catch (NoSuchMethodException e) {
            Log.e(LorvaDexExtensions.class.getSimpleName(), "Could not find getService method" +
                    " in " + serviceManagerNameStr, e);
            return null;
        } catch (IllegalAccessException e) {
            Log.e(LorvaDexExtensions.class.getSimpleName(), "Could not access getService " +
                    "method in " + serviceManagerNameStr, e);
            return null;
        } catch (IllegalArgumentException e) {
            Log.e(LorvaDexExtensions.class.getSimpleName(), "Invalid method signature for " +
                    "getService method in " + serviceManagerNameStr, e);
            return null;
        } catch (InvocationTargetException e) {
            Log.e(LorvaDexExtensions.class.getSimpleName(), "Could not invoke getService " +
                    "method in " + serviceManagerNameStr, e);
            return null;
        }

        // asInterface returns null for a null binder, which is the case that reaches the log
        // below.
        ISecureSpacesService service = ISecureSpacesService.Stub.asInterface(spacesBinder);
        if (service != null) {
            // LorvaDex is active on this device
            return service;
        }

        Log.i(LorvaDexExtensions.class.getSimpleName(), "Unable to find LorvaDex service.");
        return null;
    }
}
