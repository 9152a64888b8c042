package com.lorvadex.android.ssm;

/**
 * Binder interface of the spaces service, with the calls that SpacesManager makes.
 */
interface ISpacesManager {
    boolean hasSpaceRestriction(String restrictionKey, int userId);
    void lockSpace(int userId);
    boolean isSpacePendingLock(int userId);
    long getSpaceBlockTime(int userId);
}
