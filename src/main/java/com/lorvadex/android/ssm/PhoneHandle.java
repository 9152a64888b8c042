package com.lorvadex.android.ssm;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * <p>
 * PhoneHandle carries its data in a {@link Bundle} that is passed on as a Parcelable.
 * </p>
 */
public class PhoneHandle implements Parcelable {

    public static final Creator<PhoneHandle> CREATOR = new Creator<PhoneHandle>() {
        @Override
        public PhoneHandle createFromParcel(Parcel source) {
            return new PhoneHandle(source);
        }

        @Override
        public PhoneHandle[] newArray(int size) {
            return new PhoneHandle[size];
        }
    };

    private final Bundle mBundle;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        mBundle.writeToParcel(dest, flags);
    }

    /**
     * Reads back the single Bundle that writeToParcel wrote. The parcel holds nothing else, so
     * both sides must keep the whole layout inside that one bundle.
     */
    private PhoneHandle(Parcel source) {
        mBundle = source.readBundle();
    }
}
