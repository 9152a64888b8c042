/*
 * Checks that SystemUtils.isDebug follows the system property persist.sys.ssmdebug. It is false
 * when the property is unset, true when it reads "true", and false again when it reads "false".
 */
package com.lorvadex.android.ssm;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class SystemUtilsTest {

    @Test
    public void debugFollowsTheProperty() {
        assertFalse(SystemUtils.isDebug());
        // The override changes what the property reads within this test run.
        ShadowSystemProperties.override("persist.sys.ssmdebug", "true");
        assertTrue(SystemUtils.isDebug());
        ShadowSystemProperties.override("persist.sys.ssmdebug", "false");
        assertFalse(SystemUtils.isDebug());
    }
}
