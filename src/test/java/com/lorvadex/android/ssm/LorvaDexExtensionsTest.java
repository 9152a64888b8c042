/*
 * Checks that LorvaDexExtensions finds nothing until a binder is registered under the name
 * "lorvadex". Once a SecureSpacesService holding a list is registered there, it returns that list
 * both directly and through the service it hands back.
 */
package com.lorvadex.android.ssm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.securespaces.ISecureSpacesService;
import android.os.securespaces.SecureSpacesService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowServiceManager;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LorvaDexExtensionsTest {

    @Test
    public void extensionsComeFromThePlatformServiceOrAreNull() throws Exception {
        // A fresh Robolectric run has nothing registered under that name, so both lookups are
        // expected to give null rather than throw.
        assertNull(LorvaDexExtensions.getService());
        assertNull(LorvaDexExtensions.getExtensions());

        // Robolectric's ServiceManager.addService keeps nothing; this registers the binder.
        List<String> extensions = Arrays.asList("spaces", "sharing");
        ShadowServiceManager.addBinderService("lorvadex", ISecureSpacesService.class,
                new SecureSpacesService(extensions));

        // Both paths must give the list the registered service was built with.
        assertEquals(extensions, LorvaDexExtensions.getExtensions());
        assertEquals(extensions, LorvaDexExtensions.getService().getExtensions());
    }
}
