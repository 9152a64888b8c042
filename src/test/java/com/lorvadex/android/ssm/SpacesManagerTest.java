/*
 * Checks that SpacesManager answers its queries by binding to SpacesManagerService in the package
 * com.lorvadex.android.ssm.service. The first test registers that service's binder for its
 * component and seeds per-user state on it. It then reads that state back through two managers.
 * The second test makes the bind fail and checks what each call gives without a service.
 */
package com.lorvadex.android.ssm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.UserHandle;

import com.lorvadex.android.ssm.service.SpacesManagerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SpacesManagerTest {

    private static final UserHandle USER = UserHandle.of(0);
    private static final UserHandle OTHER_USER = UserHandle.of(10);

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void queriesGoThroughTheSpacesService() {
        SpacesManagerService service = Robolectric.setupService(SpacesManagerService.class);
        // Robolectric hands out a binder only for a component registered here, so the manager's
        // bind reaches this service instance and its state.
        shadowOf(mApp).setComponentNameAndServiceForBindService(
                new ComponentName("com.lorvadex.android.ssm.service", SpacesManagerService.class.getName()),
                service.onBind(null));
        // State is seeded on the service directly: a restriction for user 0 and a block time of
        // 1234 for user 10.
        service.addSpaceRestriction(0, "ss_disable_screen_lock");
        service.setSpaceBlockTime(10, 1234L);

        SpacesManager manager = new SpacesManager(mApp);
        assertTrue(manager.hasSpaceRestriction("ss_disable_screen_lock", USER));
        assertFalse(manager.hasSpaceRestriction("another_restriction", USER));
        // Restrictions are kept per user, so the key set for user 0 is not found for user 10.
        assertFalse(manager.hasSpaceRestriction("ss_disable_screen_lock", OTHER_USER));

        assertFalse(manager.isSpacePendingLock(OTHER_USER));
        // lockSpace marks only user 10 as pending, and user 0 stays unmarked.
        manager.lockSpace(OTHER_USER);
        assertTrue(manager.isSpacePendingLock(OTHER_USER));
        assertFalse(manager.isSpacePendingLock(USER));

        // A second manager in the same process binds through the compat class as well.
        SpacesManager second = new SpacesManager(mApp);
        assertEquals(1234L, second.getSpaceBlockTime(OTHER_USER));
        // User 0 has no block time, so -1 comes back.
        assertEquals(-1L, second.getSpaceBlockTime(USER));
    }

    @Test
    public void refusedBindGivesTheDefaults() {
        // Binds by the ISpacesManager action are made to fail, so the manager gets no service.
        shadowOf(mApp).declareActionUnbindable(ISpacesManager.class.getName());
        SpacesManager manager = new SpacesManager(mApp);

        // Without a service, hasSpaceRestriction throws a RuntimeException. The other calls fall
        // back to false and -1, and lockSpace returns without throwing.
        assertThrows(RuntimeException.class, () -> manager.hasSpaceRestriction("ss_disable_screen_lock", USER));
        assertFalse(manager.isSpacePendingLock(USER));
        assertEquals(-1L, manager.getSpaceBlockTime(USER));
        manager.lockSpace(USER);
    }
}
