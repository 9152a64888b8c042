/*
 * Drives SpacesTrustAgent through its binder and broadcasts, and checks what it tells the host's
 * trust callback. setUp makes this process's user the foreground user and registers a
 * SpacesManagerService, so the agent's restriction, lock and block-time queries reach state the
 * test controls. start destroys any previous agent, builds a new one and gives it a new mock
 * callback, so each verify sees only the newest agent. send broadcasts with a user extra and runs
 * the main looper until the receivers have run. trustOnReturn switches away and back and reports
 * the trust duration granted, if any.
 */
package com.lorvadex.android.trustagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.atMost;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.os.UserHandle;
import android.provider.Settings;
import android.service.trust.ITrustAgentService;
import android.service.trust.ITrustAgentServiceCallback;
import android.service.trust.TrustAgentService;

import com.lorvadex.android.ssm.ISpacesManager;
import com.lorvadex.android.ssm.service.SpacesManagerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDevicePolicyManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * These shadows replace Robolectric's own for ActivityManager, DevicePolicyManager and
 * PowerManager in every test of the class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SpacesTrustAgentTest.ForegroundUser.class, SpacesTrustAgentTest.Policy.class,
        SpacesTrustAgentTest.Sleep.class})
public class SpacesTrustAgentTest {

    /** The platform's foreground user, which Robolectric ties to this process's user. */
    @Implements(ActivityManager.class)
    public static class ForegroundUser extends ShadowActivityManager {
        /**
         * Static so that every agent in a test reads the same value; setUp resets it to USER
         * before each test.
         */
        static int sCurrentUser;

        @Implementation
        protected static int getCurrentUser() {
            return sCurrentUser;
        }
    }

    /** The device policy for a user, which Robolectric answers only without a user. */
    @Implements(DevicePolicyManager.class)
    public static class Policy extends ShadowDevicePolicyManager {
        @Implementation
        protected long getMaximumTimeToLock(ComponentName admin, int userHandle) {
            // Drops the user id and answers with the policy set without one, so a cap set for the
            // admin applies to every user.
            return getMaximumTimeToLock(admin);
        }
    }

    /** Going to sleep, which Robolectric does not record. */
    @Implements(PowerManager.class)
    public static class Sleep extends ShadowPowerManager {
        @Implementation
        protected void goToSleep(long time, int reason, int flags) {
            // Clears interactivity, so a test can see from isInteractive that the agent put the
            // device to sleep.
            setIsInteractive(false);
        }
    }

    private static final String NO_SCREEN_LOCK = "ss_disable_screen_lock";
    // One hour in milliseconds, the grant expected while the no-screen-lock restriction holds.
    private static final long HOUR = 3600000;
    // Flags value expected with the hour granted at start or on a switch back; the renewal on a
    // trust timeout passes 0.
    private static final int BY_USER = 1;
    private static final int USER = UserHandle.myUserId();
    // A user id other than USER, used for switching away and for events aimed at another user.
    private static final int OTHER_USER = USER + 10;

    private final Application mApp = RuntimeEnvironment.getApplication();
    private SpacesManagerService mSpaces;
    private ServiceController<SpacesTrustAgent> mController;
    private ITrustAgentService mAgent;
    private ITrustAgentServiceCallback mCallback;

    @Before
    public void setUp() {
        ForegroundUser.sCurrentUser = USER;
        mSpaces = Robolectric.setupService(SpacesManagerService.class);
        // Binding to this component then yields mSpaces's binder, so restrictions and block times
        // added on mSpaces are what the agent sees.
        shadowOf(mApp).setComponentNameAndServiceForBindService(
                new ComponentName("com.lorvadex.android.ssm.service", SpacesManagerService.class.getName()),
                mSpaces.onBind(null));
    }

    /** Creates the agent as its host does, and sets the host's callback on its binder. */
    private void start() throws Exception {
        if (mController != null) {
            // Destroying the old agent first keeps only one agent's receiver registered, and
            // agentReceivers expects exactly one.
            mController.destroy();
        }
        mController = Robolectric.buildService(SpacesTrustAgent.class).create();
        mAgent = ITrustAgentService.Stub.asInterface(
                mController.get().onBind(new Intent(TrustAgentService.SERVICE_INTERFACE)));
        // A new mock each time, so verify counts only calls from the newest agent.
        mCallback = mock(ITrustAgentServiceCallback.class);
        // The host sets the callback after binding, and the agent's first calls, such as
        // setManagingTrust and any grant at start, arrive on it.
        mAgent.setCallback(mCallback);
    }

    private void send(String action, int userId) {
        mApp.sendBroadcast(new Intent(action).putExtra(Intent.EXTRA_USER_HANDLE, userId));
        // Broadcasts are delivered on the main looper; running it here makes the agent act before
        // the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void setKeyguardLocked(boolean locked) {
        shadowOf(mApp.getSystemService(KeyguardManager.class)).setKeyguardLocked(locked);
    }

    /** Sends the user to the background and back: the trust it is then granted, or 0. */
    private long trustOnReturn() throws Exception {
        // The user goes to the background, another user becomes foreground, and then USER returns;
        // only that last switch can lead to a grant.
        send(Intent.ACTION_USER_BACKGROUND, USER);
        send(Intent.ACTION_USER_SWITCHED, OTHER_USER);
        send(Intent.ACTION_USER_SWITCHED, USER);
        ArgumentCaptor<Long> duration = ArgumentCaptor.forClass(Long.class);
        // atMost(1) accepts no grant but fails if trust was granted twice; when nothing was
        // captured the result is 0.
        verify(mCallback, atMost(1)).grantTrust(any(), duration.capture(), anyInt(), any());
        return duration.getAllValues().isEmpty() ? 0 : duration.getValue();
    }

    private List<ShadowApplication.Wrapper> agentReceivers() {
        // Keeps only receivers whose class is nested in SpacesTrustAgent, so other receivers in
        // the application are not counted.
        return shadowOf(mApp).getRegisteredReceivers().stream()
                .filter(wrapper -> wrapper.broadcastReceiver.getClass().getEnclosingClass() == SpacesTrustAgent.class)
                .collect(Collectors.toList());
    }

    @Test
    public void startManagesTrustAndGrantsAnHourWithTheRestriction() throws Exception {
        start();
        verify(mCallback).setManagingTrust(true);
        // Without the restriction, the agent takes over managing trust but grants none at start.
        verify(mCallback, never()).grantTrust(any(), anyLong(), anyInt(), any());
        assertEquals(1, agentReceivers().size());
        List<String> actions = Arrays.asList(Intent.ACTION_USER_SWITCHED, Intent.ACTION_USER_BACKGROUND,
                Intent.ACTION_USER_PRESENT, Intent.ACTION_USER_STOPPING, Intent.ACTION_SCREEN_ON,
                Intent.ACTION_SCREEN_OFF);
        for (String action : actions) {
            assertTrue(action, agentReceivers().get(0).intentFilter.hasAction(action));
        }
        // No log line may start with "Can't get ServiceInfo", so the agent is expected to find its
        // own service entry.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.startsWith("Can't get ServiceInfo")));

        mSpaces.addSpaceRestriction(USER, NO_SCREEN_LOCK);
        // Restarting after the restriction is added shows the grant comes at start: one hour, with
        // flags BY_USER.
        start();
        verify(mCallback).grantTrust(any(), eq(HOUR), eq(BY_USER), any());
    }

    @Test
    public void switchingAwayRevokesTrust() throws Exception {
        start();
        // Switching to another user revokes the trust this user held.
        send(Intent.ACTION_USER_SWITCHED, OTHER_USER);
        verify(mCallback).revokeTrust();
    }

    @Test
    public void switchingBackGrantsTheHourOrWhatIsLeftOfTheTimeout() throws Exception {
        setKeyguardLocked(false);
        start();
        long defaultTimeout = trustOnReturn();
        // With no timeout setting and no admin cap, the grant falls between 4000 and 5000 ms,
        // which is what is left of a 5000 ms window after the switches.
        assertTrue(defaultTimeout > 4000 && defaultTimeout <= 5000);

        Settings.Secure.putInt(mApp.getContentResolver(), Settings.Secure.LOCK_SCREEN_LOCK_AFTER_TIMEOUT, 60000);
        ComponentName admin = new ComponentName(mApp, "Admin");
        DevicePolicyManager policy = mApp.getSystemService(DevicePolicyManager.class);
        shadowOf(policy).setActiveAdmin(admin);
        // The setting asks for 60000 ms but the admin caps locking at 30000 ms, so the grant is
        // what remains of 30000 ms, the smaller of the two.
        policy.setMaximumTimeToLock(admin, 30000);
        start();
        long capped = trustOnReturn();
        assertTrue(capped > 29000 && capped <= 30000);

        start();
        // The restriction is added after start and still gives the full hour on a switch back, so
        // restrictions are checked at switch time.
        mSpaces.addSpaceRestriction(USER, NO_SCREEN_LOCK);
        send(Intent.ACTION_USER_SWITCHED, USER);
        verify(mCallback).grantTrust(any(), eq(HOUR), eq(BY_USER), any());
    }

    @Test
    public void switchingBackGrantsNothingWhenPendingLockOrTimedOut() throws Exception {
        setKeyguardLocked(true);
        start();
        // The keyguard was locked when the user left, so there is no unlocked time to carry over
        // and nothing is granted.
        assertEquals("never left unlocked", 0, trustOnReturn());

        setKeyguardLocked(false);
        // With a timeout of 0, the lock time has already passed when the user returns.
        Settings.Secure.putInt(mApp.getContentResolver(), Settings.Secure.LOCK_SCREEN_LOCK_AFTER_TIMEOUT, 0);
        start();
        assertEquals("timed out", 0, trustOnReturn());

        start();
        mSpaces.addSpaceRestriction(USER, NO_SCREEN_LOCK);
        // With USER pending lock, the hour is withheld even though the restriction is set.
        ISpacesManager.Stub.asInterface(mSpaces.onBind(null)).lockSpace(USER);
        send(Intent.ACTION_USER_SWITCHED, USER);
        verify(mCallback, never()).grantTrust(any(), eq(HOUR), anyInt(), any());
    }

    @Test
    public void tracksWhetherTheUserLeftUnlocked() throws Exception {
        setKeyguardLocked(true);
        start();
        // USER_PRESENT for USER counts as unlocked, even though the keyguard was locked at start,
        // so returning grants trust.
        send(Intent.ACTION_USER_PRESENT, USER);
        assertTrue("user present", trustOnReturn() > 0);

        setKeyguardLocked(false);
        start();
        // Screen off for USER counts as locking, so returning grants nothing.
        send(Intent.ACTION_SCREEN_OFF, USER);
        assertEquals("screen off", 0, trustOnReturn());

        start();
        send(Intent.ACTION_SCREEN_OFF, USER);
        // Screen on while the keyguard is unlocked undoes the earlier screen off.
        send(Intent.ACTION_SCREEN_ON, USER);
        assertTrue("screen on without keyguard", trustOnReturn() > 0);

        start();
        setKeyguardLocked(true);
        // Screen on while the keyguard is locked keeps the user counted as locked.
        send(Intent.ACTION_SCREEN_ON, USER);
        assertEquals("screen on with keyguard", 0, trustOnReturn());

        setKeyguardLocked(false);
        start();
        // With another user in the foreground, screen events for USER change nothing, so these
        // cases come out as if no event was sent.
        ForegroundUser.sCurrentUser = OTHER_USER;
        send(Intent.ACTION_SCREEN_OFF, USER);
        ForegroundUser.sCurrentUser = USER;
        assertTrue("screen off for another user", trustOnReturn() > 0);

        setKeyguardLocked(true);
        start();
        setKeyguardLocked(false);
        ForegroundUser.sCurrentUser = OTHER_USER;
        send(Intent.ACTION_SCREEN_ON, USER);
        ForegroundUser.sCurrentUser = USER;
        assertEquals("screen on for another user", 0, trustOnReturn());
    }

    @Test
    public void userStoppingStopsTheAgentForItsOwnUser() throws Exception {
        start();
        // Stopping another user leaves the agent running; only its own user stopping makes it stop
        // itself.
        send(Intent.ACTION_USER_STOPPING, OTHER_USER);
        assertFalse(shadowOf(mController.get()).isStoppedBySelf());
        send(Intent.ACTION_USER_STOPPING, USER);
        assertTrue(shadowOf(mController.get()).isStoppedBySelf());
    }

    @Test
    public void trustTimeoutRenewsTheHourForTheForegroundUser() throws Exception {
        start();
        mSpaces.addSpaceRestriction(USER, NO_SCREEN_LOCK);
        ForegroundUser.sCurrentUser = OTHER_USER;
        // A timeout while another user is in the foreground renews nothing, even with the
        // restriction set.
        mAgent.onTrustTimeout();
        shadowOf(Looper.getMainLooper()).idle();
        verify(mCallback, never()).grantTrust(any(), anyLong(), anyInt(), any());

        ForegroundUser.sCurrentUser = USER;
        mAgent.onTrustTimeout();
        shadowOf(Looper.getMainLooper()).idle();
        // For the foreground user with the restriction, the timeout renews the hour with flags 0.
        verify(mCallback).grantTrust(any(), eq(HOUR), eq(0), any());
    }

    @Test
    public void deviceUnlockedWhileBlockedLocksTheSpace() throws Exception {
        PowerManager power = mApp.getSystemService(PowerManager.class);
        ISpacesManager spaces = ISpacesManager.Stub.asInterface(mSpaces.onBind(null));
        start();
        // No block time is set (-1), so an unlock leaves the space unlocked, the device awake and
        // trust in place.
        mAgent.onDeviceUnlocked();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(spaces.isSpacePendingLock(USER));
        assertTrue(power.isInteractive());
        verify(mCallback, never()).revokeTrust();

        // With a block time of 0, an unlock makes the agent lock the space, put the device to
        // sleep and revoke trust.
        mSpaces.setSpaceBlockTime(USER, 0);
        mAgent.onDeviceUnlocked();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(spaces.isSpacePendingLock(USER));
        assertFalse(power.isInteractive());
        verify(mCallback).revokeTrust();
    }

    @Test
    public void destroyUnregistersTheReceiver() throws Exception {
        start();
        mController.destroy();
        // Destroying the agent must also unregister its receiver.
        assertTrue(agentReceivers().isEmpty());
    }
}
