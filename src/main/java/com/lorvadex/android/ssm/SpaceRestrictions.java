package com.lorvadex.android.ssm;

/**
 * SpaceRestrictions holds the keys used to identify restrictions
 * for SpacesManager.hasSpaceRestriction(String, UserHandle).
 */
public final class SpaceRestrictions {

    /* cannot be instantiated */
    private SpaceRestrictions() { };

}
