/*
 * Round-trips SpaceInfo, SpacePackageInfo and PhoneHandle through a Parcel that carries a single
 * Bundle. read writes a Bundle into a new Parcel and hands it to a record's CREATOR. write has a
 * record write itself, then reads the Parcel back as a Bundle. Tests can therefore set and inspect
 * fields by their Bundle keys. They check that fields survive the round trip, that SpaceInfo
 * prints its flags in hex, and that SpacePackageInfo sorts by name ignoring case.
 */
package com.lorvadex.android.ssm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecordsTest {

    private static <T> T read(Bundle bundle, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(bundle);
        // The position must go back to 0 after writing, or createFromParcel would start reading
        // after the Bundle.
        parcel.setDataPosition(0);
        return creator.createFromParcel(parcel);
    }

    private static Bundle write(Parcelable record) {
        Parcel parcel = Parcel.obtain();
        record.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // This relies on the record writing exactly one Bundle, which readBundle then returns with
        // the record's keys.
        return parcel.readBundle();
    }

    /**
     * For "Mail" this gives package com.example.mail, flags 3 and version code 42, all set through
     * Bundle keys.
     */
    private static SpacePackageInfo packageInfo(String name) {
        Bundle bundle = new Bundle();
        bundle.putString("mName", name);
        bundle.putString("mPackageName", "com.example." + name.toLowerCase());
        bundle.putInt("mFlags", 3);
        bundle.putInt("mVersionCode", 42);
        return read(bundle, SpacePackageInfo.CREATOR);
    }

    @Test
    public void spaceInfoCarriesItsFieldsAndPrintsFlagsInHex() {
        SpaceInfo info = new SpaceInfo();
        info.id = 7;
        info.name = "Work";
        info.iconPath = "/data/icon.png";
        info.serialNumber = 11;
        info.creationTime = 1000L;
        info.lastLoggedInTime = 2000L;
        info.partial = true;
        info.profileGroupId = 3;
        info.guestToRemove = true;
        info.statusCode = 5;
        info.restrictions = new ArrayList<>(Arrays.asList("ss_disable_screen_lock"));
        Bundle written = write(info);
        // None of the fields set above is the flags, so flags go in under the Bundle key "flags";
        // 20 is 0x14.
        written.putInt("flags", 20);

        SpaceInfo copy = read(written, SpaceInfo.CREATOR);
        // toString gives id, name and flags in hex, so flags 20 prints as 14.
        assertEquals("SpaceInfo{7:Work:14}", copy.toString());
        assertEquals(Arrays.asList(7, "Work", "/data/icon.png", 11, 1000L, 2000L, true, 3, true, 5,
                        info.restrictions),
                Arrays.asList(copy.id, copy.name, copy.iconPath, copy.serialNumber, copy.creationTime,
                        copy.lastLoggedInTime, copy.partial, copy.profileGroupId, copy.guestToRemove,
                        copy.statusCode, copy.restrictions));
        // Writing the copy again must keep the flags value that came in through the Bundle.
        assertEquals(20, write(copy).getInt("flags"));
    }

    @Test
    public void spacePackageInfoCarriesItsFieldsAndSortsByName() {
        SpacePackageInfo info = packageInfo("Mail");
        Bundle written = write(info);
        assertEquals("Mail", written.getString("mName"));
        assertEquals("com.example.mail", written.getString("mPackageName"));
        assertEquals(3, written.getInt("mFlags"));
        assertEquals(42, written.getInt("mVersionCode"));
        // No icon key was put in the Bundle, so the icon stays null and toString shows it that
        // way.
        assertTrue(info.toString().contains("mIcon=null"));

        List<SpacePackageInfo> infos = new ArrayList<>(Arrays.asList(
                packageInfo("charlie"), packageInfo("Alpha"), packageInfo("beta")));
        // Names are read back through write, because the test reaches a record's name only through
        // its Bundle.
        Collections.sort(infos);
        assertEquals("Alpha", write(infos.get(0)).getString("mName"));
        assertEquals("beta", write(infos.get(1)).getString("mName"));
        assertEquals("charlie", write(infos.get(2)).getString("mName"));
        // Names that differ only in case compare as 0, so ordering by name ignores case.
        assertEquals(0, packageInfo("alpha").compareTo(packageInfo("ALPHA")));
    }

    @Test
    public void phoneHandleCarriesItsBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("number", "+15550100");
        bundle.putInt("slot", 1);
        // PhoneHandle carries its whole Bundle, so keys such as number and slot come back
        // unchanged after read then write.
        Bundle written = write(read(bundle, PhoneHandle.CREATOR));
        assertEquals("+15550100", written.getString("number"));
        assertEquals(1, written.getInt("slot"));
    }
}
