/*
 * Builds a MobaFrameworkLib for tests without a real device identity, using fixed test values. It
 * writes ten strings and then a FrameworkConnection.Config into a Parcel, rewinds it and reads the
 * whole thing back through MobaFrameworkLib.Config.CREATOR. A Parcel is read in the order it was
 * written, so the write order has to match the order in which that CREATOR reads its fields.
 */
package jp.co.evrevan.framework;

import android.content.Context;
import android.os.Environment;
import android.os.Parcel;

import jp.co.evrevan.kemokare.Host;

/**
 * Tests begin behind the signature check: the framework is built from a Config read out of a
 * Parcel (Config.CREATOR) holding test keys, and new MobaFrameworkLib(context, config).
 */
public final class TestFramework {
    /**
     * Public so BehindCheck can start its server with the same access key that the framework
     * sends.
     */
    public static final String ACCESS_KEY = "test-access-key!";
    public static final String SHARED_KEY = "test-shared-key!";

    private TestFramework() {
    }

    public static MobaFrameworkLib create(Context context) throws MobaFrameworkException {
        Parcel parcel = Parcel.obtain();
        parcel.writeString("test-android-id");
        parcel.writeString("test-device-key");
        parcel.writeString(SHARED_KEY);
        parcel.writeString(ACCESS_KEY);
        parcel.writeString("evrevan");
        parcel.writeString("jp.co.evrevan");
        parcel.writeString(Host.SERVER + "/login");
        parcel.writeString("");
        // The two storage paths are built from the external storage directory; the first ends in
        // the app's package name.
        parcel.writeString(Environment.getExternalStorageDirectory() + "/" + context.getPackageName());
        parcel.writeString(Environment.getExternalStorageDirectory() + "/evrevan");
        // Flags 0 writes the nested config for plain storage, not as a return value.
        parcel.writeParcelable(new FrameworkConnection.Config(), 0);
        // Writing leaves the position at the end, so without this rewind createFromParcel would
        // start reading past the data.
        parcel.setDataPosition(0);
        MobaFrameworkLib.Config config = MobaFrameworkLib.Config.CREATOR.createFromParcel(parcel);
        // The Parcel is recycled only after the config has been read out of it.
        parcel.recycle();
        return new MobaFrameworkLib(context, config);
    }
}
