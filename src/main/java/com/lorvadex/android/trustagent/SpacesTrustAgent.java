/*
 * Manages lock-screen trust for the user space this service runs in, based on user switches,
 * screen events and space restrictions. A receiver registered in onCreate keeps two flags, whether
 * the space is unlocked and whether its user is in the foreground. It records the time when an
 * unlocked space goes to the background. On switching away it revokes trust, and on switching back
 * it grants trust for what is left of the lock timeout. The "ss_disable_screen_lock" restriction
 * grants one hour of trust at creation, on switch-back and on trust timeout, and onDeviceUnlocked
 * locks a blocked space.
 */
package com.lorvadex.android.trustagent;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.UserHandle;
import android.provider.Settings;
import android.service.trust.TrustAgentService;
import android.text.format.DateUtils;
import android.util.Log;

import com.android.internal.widget.LockPatternUtils;
import com.lorvadex.android.ssm.SpacesManager;

public class SpacesTrustAgent extends TrustAgentService {
    
    /**
     * Created in onCreate and asked for the space's pending-lock, restriction and block-time
     * state.
     */
    private SpacesManager mSpacesManager;
    
    private KeyguardManager mKm;
	private PowerManager mPowerManager;
	private LockPatternUtils mLockPatternUtils;
    /**
     * Set by user-present and screen-on events and cleared by screen off and switching away; it
     * decides whether going to the background starts the timer.
     */
    private boolean mUnlocked;
    
    private boolean mIsCurrentUser = true;
    /**
     * Wall-clock time in ms when this space last went to the background while unlocked, or -1 if
     * that has not happened, which makes the remaining timeout on switch-back negative.
     */
    private long mLastTimeCurrent = -1;

    /**
     * Holds a receiver that aggregates a list of all broadcasts that are
     * needed for this service.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
		        Log.v("SpacesTrustAgent", "User present: " + UserHandle.myUserId());
		        mUnlocked = true;
			} else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				// Check this is the current user
				int userId = ActivityManager.getCurrentUser();
				// Screen events count only when this service's user is in the foreground, so a
				// background space keeps its unlock state.
				if (userId != UserHandle.myUserId()) {
					return;
				}
				Log.v("SpacesTrustAgent", "Screen off: " + UserHandle.myUserId());
				mUnlocked = false;
			} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                Log.v("SpacesTrustAgent", "Screen on: " + UserHandle.myUserId());
				// Check this is the current user
				int userId = ActivityManager.getCurrentUser();
				if (userId != UserHandle.myUserId()) {
					return;
				}
				// After screen on, the space counts as unlocked only if the keyguard is not
				// showing.
				mUnlocked = !mKm.isKeyguardLocked();
			} else if (intent.getAction().equals(Intent.ACTION_USER_STOPPING)) {
                // The -1 default never equals a real user id, so a missing extra is ignored.
                int userId = intent.getIntExtra(Intent.EXTRA_USER_HANDLE, -1);
                if (userId == UserHandle.myUserId()) {
                    Log.d("SpacesTrustAgent", "User stopping: " + UserHandle.myUserId());
                    stopSelf();
                }
            } else if (intent.getAction().equals(Intent.ACTION_USER_BACKGROUND)) {
                Log.v("SpacesTrustAgent", "User going to background: " + UserHandle.myUserId() + ", Starting timer");
                
                // Otherwise the earlier timestamp stays, so going to the background while locked
                // does not extend any later grant.
                if (mIsCurrentUser && mUnlocked)
                    mLastTimeCurrent = System.currentTimeMillis();
            } else if (intent.getAction().equals(Intent.ACTION_USER_SWITCHED)) {
                int userId = intent.getIntExtra(Intent.EXTRA_USER_HANDLE, -1);
                
                // Clearing both flags here means the background event that follows the switch does
                // not start the timer.
                if (userId != UserHandle.myUserId()) {
                    Log.d("SpacesTrustAgent", "Revoking trust for userId: " + UserHandle.myUserId());
                    
                    mUnlocked = false;
                    mIsCurrentUser = false;
            		revokeTrust();
                } else {
                    mIsCurrentUser = true;
                    
                    //Do not grant trust if the space is pending a lock.
                    if(mSpacesManager.isSpacePendingLock(new UserHandle(userId))) {
                    	Log.d("SpacesTrustAgent", "Not granting trust, space is pending a lock.");
                    	return;
                    }
                    
                    if(mSpacesManager.hasSpaceRestriction("ss_disable_screen_lock", new UserHandle(userId))) {
                    	grantTrust("Lock screen has been disabled", DateUtils.HOUR_IN_MILLIS, true);
                    	Log.d("SpacesTrustAgent", "Granted trust for " + DateUtils.HOUR_IN_MILLIS + ", userId: " + UserHandle.myUserId());
                    	return;
                    }
                	
                    // The user's lock-after-timeout setting in ms, read with a default of 5000.
                    long timeout = Settings.Secure.getIntForUser(getContentResolver(), Settings.Secure.LOCK_SCREEN_LOCK_AFTER_TIMEOUT, 5000, userId);
                    DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
                    // A value of 0 means no admin policy applies, so only a positive value caps
                    // the setting.
                    long policyTimeout = dpm.getMaximumTimeToLock(null, userId);
					if (policyTimeout > 0) {
			            // policy in effect. Make sure we don't go beyond policy limit.
			            timeout = Math.min(policyTimeout, timeout);
			        }
					// Subtracts the time spent away: with a 3000 ms policy cap, a 5000 ms setting
					// and a switch-back 1000 ms after backgrounding, 3000 + (T - (T + 1000)) =
					// 2000 ms of trust.
					timeout += mLastTimeCurrent - System.currentTimeMillis();
                    // If the timeout has run out, nothing is granted, and the trust revoked on
                    // switching away remains revoked.
                    if (timeout > 0) {
                        grantTrust("Lock screen has not yet timed out for Secure Space", timeout, false);
                        Log.d("SpacesTrustAgent", "Granted trust for " + timeout + ", userId: " + UserHandle.myUserId());
                    }
                }
            } else {
                Log.w("SpacesTrustAgent", "Unknown broadcast received: " + intent.getAction());
            }
		}
	};
    
	@Override
	public void onCreate() {
		Log.d("SpacesTrustAgent", "Created for userId: " + UserHandle.myUserId());
		super.onCreate();
		// Tells the system this agent manages trust, which is what makes the later grantTrust
		// calls take effect.
		setManagingTrust(true);
        
        mSpacesManager = new SpacesManager(this);
        
        mLockPatternUtils = new LockPatternUtils(this);
		mKm = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		mPowerManager = (PowerManager) getSystemService(POWER_SERVICE);

        
        IntentFilter filter = new IntentFilter(Intent.ACTION_USER_SWITCHED);
        filter.addAction(Intent.ACTION_USER_BACKGROUND);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction(Intent.ACTION_USER_STOPPING);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);

		// The unlock state is taken from the keyguard before the receiver starts updating it.
		mUnlocked = !mKm.isKeyguardLocked();
		
		registerReceiver(mBroadcastReceiver, filter);
        
		if(mSpacesManager.hasSpaceRestriction("ss_disable_screen_lock", new UserHandle(UserHandle.myUserId()))) {
			grantTrust("Lock screen has been disabled", DateUtils.HOUR_IN_MILLIS, true);
            Log.d("SpacesTrustAgent", "Granted trust for " + DateUtils.HOUR_IN_MILLIS + ", userId: " + UserHandle.myUserId());
		}
	}
	
	@Override
	public void onTrustTimeout() {
		super.onTrustTimeout();
		
		// If this is not the current user, return
		int userId = ActivityManager.getCurrentUser();
		// Trust is renewed only for the foreground user; a background space lets its trust lapse.
		if (userId != UserHandle.myUserId()) {
			return;
		}
		
		Log.v("SpacesTrustAgent", "onTrustTimeout for userId: " + UserHandle.myUserId());
		
		if(mSpacesManager.hasSpaceRestriction("ss_disable_screen_lock", new UserHandle(UserHandle.myUserId()))) {
			// This renewal passes false as the last argument, unlike the grants made at creation
			// and on switch-back.
			grantTrust("Lock screen has been disabled", DateUtils.HOUR_IN_MILLIS, false);
		}
	}
	
	@Override
	public void onUnlockAttempt(boolean successful) {
		Log.d("SpacesTrustAgent", "onUnlockAttempt(successful=" + successful + ")");
	}
	
	@Override
	public void onDeviceUnlocked() {
		// This is called when the keyguard goes away
		Log.d("SpacesTrustAgent", "onDeviceUnlocked");
		
		//If the space is blocked, lock it, put the device to sleep and revoke trust.
		if(mSpacesManager.getSpaceBlockTime(Binder.getCallingUserHandle()) >= 0) {
			// A block time of zero or more marks the space as blocked. The space is locked first,
			// then the device sleeps, and then trust is revoked so the keyguard is needed again.
			mSpacesManager.lockSpace(Binder.getCallingUserHandle());
			mPowerManager.goToSleep(SystemClock.uptimeMillis(), PowerManager.GO_TO_SLEEP_REASON_APPLICATION, 0);
			revokeTrust();
		}
	}
	
	@Override
	public void onDestroy() {
		Log.d("SpacesTrustAgent", "Destroyed");
		
		// Pairs with the registration in onCreate and happens before the base class tears the
		// service down.
		unregisterReceiver(mBroadcastReceiver);
		
		super.onDestroy();
	}
}
