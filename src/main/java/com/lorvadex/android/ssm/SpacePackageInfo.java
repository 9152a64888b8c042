package com.lorvadex.android.ssm;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Container for information about a specific package.
 */
public class SpacePackageInfo implements Comparable<SpacePackageInfo>, Parcelable {

    public static final Creator<SpacePackageInfo> CREATOR = new Creator<SpacePackageInfo>() {
        @Override
        public SpacePackageInfo createFromParcel(Parcel source) {
            return new SpacePackageInfo(source);
        }

        @Override
        public SpacePackageInfo[] newArray(int size) {
            return new SpacePackageInfo[size];
        }
    };

    /**
     * The user-visible name of the application
     */
    private String mName = "";

    /**
     * The package name of the application
     */
    private String mPackageName = "";

    /**
     * Flags of the application
     */
    private int mFlags;

    /**
     * Package icon
     */
    private Drawable mIcon;

    /**
     * The version code of the application
     */
    private int mVersionCode;

    /**
     * Both constructors are private, so instances are created through CREATOR.
     */
    private SpacePackageInfo() { }

    /**
     * Only the four keys written by writeToParcel are read back. mIcon stays null, and a key that
     * is missing leaves mName or mPackageName null.
     */
    private SpacePackageInfo(Parcel parcel) {
        Bundle bundle = parcel.readBundle();
        mName = bundle.getString("mName");
        mPackageName = bundle.getString("mPackageName");
        mFlags = bundle.getInt("mFlags");
        mVersionCode = bundle.getInt("mVersionCode");
    }

    /**
     * Compares two SpacePackageInfo objects by name, ignoring case.
     * @param another the object to be compared.
     * @return ordinal of the comparison result
     */
    @Override
    public int compareTo(SpacePackageInfo another) {
        // Case is ignored, so "alpha" and "Alpha" compare as 0. A null mName on either side throws
        // NullPointerException.
        return mName.compareToIgnoreCase(another.mName);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // mIcon is not written, so the icon never crosses a parcel.
        Bundle bundle = new Bundle();
        bundle.putString("mName", mName);
        bundle.putString("mPackageName", mPackageName);
        bundle.putInt("mFlags", mFlags);
        bundle.putInt("mVersionCode", mVersionCode);
        dest.writeBundle(bundle);
    }

    @Override
    public String toString() {
        return "SpacePackageInfo [mName=" + mName + ", mPackageName="
                + mPackageName + ", mFlags=" + mFlags + ", mIcon=" + mIcon
                + ", mVersionCode=" + mVersionCode + "]";
    }
}
