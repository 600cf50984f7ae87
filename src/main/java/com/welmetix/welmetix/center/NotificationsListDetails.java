package com.welmetix.welmetix.center;

import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.ImageView;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Parcelable row data for the notification center. Only the fields written in writeToParcel
 * survive a parcel round trip; the animation, both ImageViews and both JSONArrays come back null.
 */
public class NotificationsListDetails implements Parcelable {
    public AnimationDrawable loadingAnimation;
    public String title;
    public String subtitle;
    public String message;
    public String imageUrl;
    public String tag = "";
    public String link;
    public Bitmap iconBitmap;
    public ImageView bannerView;
    public ImageView iconView;
    // Visibility flags default to View.GONE (8)
    public int titleVisibility = 8;
    public int subtitleVisibility = 8;
    public int messageVisibility = 8;
    public int imageVisibility = 8;
    public int buttonVisibility = 8;
    public int dotVisibility = 8;
    public String sound = null;
    public String timestamp = "";
    public Bitmap bannerBitmap;
    public String deepLink = "";
    public String primaryActionTitle;
    public String primaryActionLink;
    public String secondaryActionTitle;
    public String secondaryActionLink;
    public String ctaText;
    public String ctaLink;
    public String extraData;
    public String badge;
    public String category;
    public String notificationId;
    public String status;
    public String readState;
    /**
     * writeToParcel treats tags, keywords, urls, labels, ids, categories and extras as String
     * lists, and thumbnails and iconBitmaps as Bitmap lists, so these raw lists must hold only
     * those element types.
     */
    public ArrayList tags;
    public ArrayList keywords;
    public ArrayList thumbnails;
    public ArrayList urls;
    public ArrayList labels;
    public ArrayList ids;
    public ArrayList iconBitmaps;
    public ArrayList categories;
    public ArrayList extras;
    public JSONArray jsonItems;
    public JSONArray jsonActions;
    public static final Creator<NotificationsListDetails> CREATOR = new Creator<NotificationsListDetails>() {

        @Override
        public NotificationsListDetails createFromParcel(Parcel in) {
            return new NotificationsListDetails(in);
        }

        @Override
        public NotificationsListDetails[] newArray(int size) {
            return new NotificationsListDetails[size];
        }
    };

    /**
     * Empty constructor for building rows in code; every field keeps its default.
     */
    public NotificationsListDetails() {

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Adding, removing or reordering
     * a field on one side only shifts every later value.
     */
    public NotificationsListDetails(Parcel in) {
        title = in.readString();
        subtitle = in.readString();
        message = in.readString();
        imageUrl = in.readString();
        tag = in.readString();
        link = in.readString();
        // Bitmaps are copied into the parcel, so large icons or banners count against the Binder
        // transaction limit when passed through an Intent.
        iconBitmap = in.readParcelable(Bitmap.class.getClassLoader());
        titleVisibility = in.readInt();
        subtitleVisibility = in.readInt();
        messageVisibility = in.readInt();
        imageVisibility = in.readInt();
        buttonVisibility = in.readInt();
        dotVisibility = in.readInt();
        sound = in.readString();
        timestamp = in.readString();
        bannerBitmap = in.readParcelable(Bitmap.class.getClassLoader());
        deepLink = in.readString();
        primaryActionTitle = in.readString();
        primaryActionLink = in.readString();
        secondaryActionTitle = in.readString();
        secondaryActionLink = in.readString();
        ctaText = in.readString();
        ctaLink = in.readString();
        extraData = in.readString();
        badge = in.readString();
        category = in.readString();
        notificationId = in.readString();
        status = in.readString();
        readState = in.readString();
        // A list written as null by writeStringList is read back as null, not as an empty list.
        tags = in.createStringArrayList();
        keywords = in.createStringArrayList();
        thumbnails = in.createTypedArrayList(Bitmap.CREATOR);
        urls = in.createStringArrayList();
        labels = in.createStringArrayList();
        ids = in.createStringArrayList();
        iconBitmaps = in.createTypedArrayList(Bitmap.CREATOR);
        categories = in.createStringArrayList();
        extras = in.createStringArrayList();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so this is 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel writeObject, int i) {
        // The write order is the read order in the Parcel constructor; keep both in step.
        writeObject.writeString(title);
        writeObject.writeString(subtitle);
        writeObject.writeString(message);
        writeObject.writeString(imageUrl);
        writeObject.writeString(tag);
        writeObject.writeString(link);
        writeObject.writeParcelable(iconBitmap, i);
        writeObject.writeInt(titleVisibility);
        writeObject.writeInt(subtitleVisibility);
        writeObject.writeInt(messageVisibility);
        writeObject.writeInt(imageVisibility);
        writeObject.writeInt(buttonVisibility);
        writeObject.writeInt(dotVisibility);
        writeObject.writeString(sound);
        writeObject.writeString(timestamp);
        writeObject.writeParcelable(bannerBitmap, i);
        writeObject.writeString(deepLink);
        writeObject.writeString(primaryActionTitle);
        writeObject.writeString(primaryActionLink);
        writeObject.writeString(secondaryActionTitle);
        writeObject.writeString(secondaryActionLink);
        writeObject.writeString(ctaText);
        writeObject.writeString(ctaLink);
        writeObject.writeString(extraData);
        writeObject.writeString(badge);
        writeObject.writeString(category);
        writeObject.writeString(notificationId);
        writeObject.writeString(status);
        writeObject.writeString(readState);
        writeObject.writeStringList(tags);
        writeObject.writeStringList(keywords);
        writeObject.writeTypedList(thumbnails);
        writeObject.writeStringList(urls);
        writeObject.writeStringList(labels);
        writeObject.writeStringList(ids);
        writeObject.writeTypedList(iconBitmaps);
        writeObject.writeStringList(categories);
        writeObject.writeStringList(extras);
    }
}
