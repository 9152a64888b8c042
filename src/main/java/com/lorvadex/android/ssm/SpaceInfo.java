package com.lorvadex.android.ssm;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Container for information about a space.
 */
public class SpaceInfo implements Parcelable {

    public static final Creator<SpaceInfo> CREATOR = new Creator<SpaceInfo>() {
        @Override
        public SpaceInfo createFromParcel(Parcel source) {
            return new SpaceInfo(source);
        }

        @Override
        public SpaceInfo[] newArray(int size) {
            return new SpaceInfo[size];
        }
    };

    /** A unique identifier for the space */
    public int id;

    /** The user-visible name for the space */
    public String name;

    /** The user-visible icon for the space */
    public String iconPath;

    /** The information about the space as a bit field */
    private int flags;

    /** The serial number associated with this space */
    public int serialNumber;

    /** The time, in milliseconds since 1970, when the space was created */
    public long creationTime;

    /** The time, in milliseconds since 1970, when the space was last logged into */
    public long lastLoggedInTime;

    /** Whether this space is only partially created */
    public boolean partial;

    /** ID of another space which is linked to this one */
    public int profileGroupId;

    /** Indicates that this space should be removed immediately **/
    public boolean guestToRemove;

    /** Indicates the status of the space **/
    public int statusCode;

    /** Restrictions for the space */
    public List<String> restrictions;

    /**
     * Leaves every field at its default value: 0, false or null.
     */
    public SpaceInfo() { }

    @Override
    public String toString() {
        // Flags are printed in hex. For example, a flags value of 20 prints as "14".
        return "SpaceInfo{"+id+":"+name+":"+Integer.toHexString(flags)+"}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields travel inside a Bundle keyed by field name, so these keys must match the parcel
        // constructor exactly. A key that is missing reads back as 0, false or null.
        Bundle bundle = new Bundle();
        bundle.putInt("id", id);
        bundle.putString("name", name);
        bundle.putString("iconPath", iconPath);
        // this.flags is the space's bit field. The flags parameter is the parcel write flag and is
        // not stored.
        bundle.putInt("flags", this.flags);
        bundle.putInt("serialNumber", serialNumber);
        bundle.putLong("creationTime", creationTime);
        bundle.putLong("lastLoggedInTime", lastLoggedInTime);
        bundle.putBoolean("partial", partial);
        bundle.putInt("profileGroupId", profileGroupId);
        bundle.putBoolean("guestToRemove", guestToRemove);
        bundle.putInt("statusCode", statusCode);
        // This cast requires restrictions to be an ArrayList or null. Any other List
        // implementation throws ClassCastException here.
        bundle.putStringArrayList("restrictions", (ArrayList<String>)restrictions);
        dest.writeBundle(bundle);
    }

    private SpaceInfo(Parcel source) {
        Bundle bundle = source.readBundle();
        id = bundle.getInt("id");
        name = bundle.getString("name");
        iconPath = bundle.getString("iconPath");
        flags = bundle.getInt("flags");
        serialNumber = bundle.getInt("serialNumber");
        creationTime = bundle.getLong("creationTime");
        lastLoggedInTime = bundle.getLong("lastLoggedInTime");
        partial = bundle.getBoolean("partial");
        profileGroupId = bundle.getInt("profileGroupId");
        guestToRemove = bundle.getBoolean("guestToRemove");
        statusCode = bundle.getInt("statusCode");
        restrictions = bundle.getStringArrayList("restrictions");
    }
}
