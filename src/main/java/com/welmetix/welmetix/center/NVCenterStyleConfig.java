/*
 * Holds the notification center's three tab colours and up to three tab definitions as nine plain
 * strings. Parcelable lets the whole setup travel inside an Intent or Bundle.
 */
package com.welmetix.welmetix.center;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Tab setup for the notification center, passed by the app to openNotificationCenterWithConfig
 * and fetchUnreadCount. a, b and c are "#RRGGBB" colours: selected tab text, normal tab text and
 * the indicator. d/e, f/g and h/i are the type and name of tabs one, two and three; a type is a
 * category, "all", or "other"/"others" for notifications no other tab takes. A tab is shown only
 * when both its type and name are set.
 */
public class NVCenterStyleConfig implements Parcelable {
    public String a, b, c;
    public String d, e;
    public String f, g;
    public String h, i;

    /**
     * Android looks up this static CREATOR to rebuild the object, and it delegates to the Parcel
     * constructor.
     */
    public static final Creator<NVCenterStyleConfig> CREATOR = new Creator<NVCenterStyleConfig>() {

        @Override
        public NVCenterStyleConfig createFromParcel(Parcel in) {
            return new NVCenterStyleConfig(in);
        }

        @Override
        public NVCenterStyleConfig[] newArray(int size) {
            return new NVCenterStyleConfig[size];
        }
    };

    /**
     * Leaves all nine fields null, so no colours and no tabs are set until the caller fills them
     * in.
     */
    public NVCenterStyleConfig() {
    }

    /**
     * Reads a through i in exactly the order writeToParcel writes them. Reordering either side
     * would shift every value into the wrong field.
     */
    public NVCenterStyleConfig(Parcel in) {
        a = in.readString();
        b = in.readString();
        c = in.readString();
        d = in.readString();
        e = in.readString();
        f = in.readString();
        g = in.readString();
        h = in.readString();
        i = in.readString();
    }

    @Override
    public int describeContents() {
        // No file descriptors are held, so there are no special contents to report.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(a);
        out.writeString(b);
        out.writeString(c);
        out.writeString(d);
        out.writeString(e);
        out.writeString(f);
        out.writeString(g);
        out.writeString(h);
        out.writeString(i);
    }
}
