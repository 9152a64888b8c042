package com.lorvadex.android.ssm.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.lorvadex.android.ssm.ISpacesManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the spaces service app (package com.lorvadex.android.ssm.service) that
 * SpacesManager binds to. It keeps its state per user id: the restrictions set by the host side,
 * the spaces that lockSpace was asked to lock, and the block times set by the host side.
 */
public class SpacesManagerService extends Service {

    private final Map<Integer, Set<String>> mRestrictions = new HashMap<>();
    private final Set<Integer> mPendingLocks = new HashSet<>();
    private final Map<Integer, Long> mBlockTimes = new HashMap<>();

    private final ISpacesManager.Stub mBinder = new ISpacesManager.Stub() {
        @Override
        public boolean hasSpaceRestriction(String restrictionKey, int userId) {
            return mRestrictions.getOrDefault(userId, new HashSet<>()).contains(restrictionKey);
        }

        @Override
        public void lockSpace(int userId) {
            mPendingLocks.add(userId);
        }

        @Override
        public boolean isSpacePendingLock(int userId) {
            return mPendingLocks.contains(userId);
        }

        @Override
        public long getSpaceBlockTime(int userId) {
            return mBlockTimes.getOrDefault(userId, -1L);
        }
    };

    public void addSpaceRestriction(int userId, String restrictionKey) {
        mRestrictions.computeIfAbsent(userId, id -> new HashSet<>()).add(restrictionKey);
    }

    public void setSpaceBlockTime(int userId, long blockTime) {
        mBlockTimes.put(userId, blockTime);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
