/*
 * Carries one notification's display data (texts, links, button details, visibility flags, images
 * and carousel or slider lists) and flattens it into an Android Parcel. The Parcel constructor
 * must read fields in exactly the order writeToParcel writes them, because a Parcel holds values
 * without names. The view, animation and JSONArray fields are never written, so a copy rebuilt
 * through CREATOR has them null. Nothing here checks or fills values; producers set the public
 * fields directly and readers take them as they are.
 */
package com.welmetix.welmetix.center;

import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.ImageView;

import java.util.ArrayList;

import org.json.JSONArray;

public class NotificationsListDetails implements Parcelable {
    public AnimationDrawable loadingAnimation;
    public String message;
    public String title;
    public String url;
    public String time;
    /**
     * A new object starts with an empty summary, but the Parcel constructor replaces it with
     * whatever was written, which is null if summary was null at write time.
     */
    public String summary = "";
    public String richImageUrl;
    public Bitmap richImageBitmap;
    public ImageView gifView;
    public ImageView playIconView;
    // Visibility flags default to View.GONE (8)
    public int summaryVisibility = 8;
    public int couponVisibility = 8;
    public int richImageVisibility = 8;
    public int actionButtonsVisibility = 8;
    public int firstButtonVisibility = 8;
    public int secondButtonVisibility = 8;
    public String type = null;
    public String iconUrl = "";
    public Bitmap iconBitmap;
    public String actionExtra = "";
    public String target;
    public String firstButtonTitle;
    public String firstButtonUrl;
    public String secondButtonTitle;
    public String secondButtonUrl;
    public String firstButtonTarget;
    public String secondButtonTarget;
    public String firstButtonResource;
    public String secondButtonResource;
    public String notificationId;
    public String tag;
    public String sendTime;
    /**
     * writeToParcel treats the image URL, target and target value lists as String lists, and
     * carouselBitmaps and sliderBitmaps as Bitmap lists, so these raw lists must hold only
     * those element types.
     */
    public ArrayList gifFrameUrls;
    public ArrayList carouselImageUrls;
    public ArrayList carouselBitmaps;
    public ArrayList carouselTargets;
    public ArrayList carouselTargetValues;
    public ArrayList sliderImageUrls;
    public ArrayList sliderBitmaps;
    public ArrayList sliderTargets;
    public ArrayList sliderTargetValues;
    /**
     * Neither JSONArray is written to the Parcel, so code needing them must use the original
     * object rather than a copy made by CREATOR.
     */
    public JSONArray actionParams;
    public JSONArray campaignLabels;
    /**
     * Android finds this static field by name when unparcelling; createFromParcel delegates to the
     * Parcel constructor and newArray only allocates an array of nulls.
     */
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
     * Leaves every list, bitmap and text without a default as null; writeToParcel writes those
     * nulls as null markers.
     */
    public NotificationsListDetails() {

    }

    /**
     * Reads each value in writeToParcel's order; moving or adding a field on only one side shifts
     * every later read and yields wrong values or a read failure.
     */
    public NotificationsListDetails(Parcel in) {
        message = in.readString();
        title = in.readString();
        url = in.readString();
        time = in.readString();
        summary = in.readString();
        richImageUrl = in.readString();
        // readParcelable gives null when a null bitmap was written, so richImageBitmap and
        // iconBitmap may be null after unparcelling.
        richImageBitmap = in.readParcelable(Bitmap.class.getClassLoader());
        summaryVisibility = in.readInt();
        couponVisibility = in.readInt();
        richImageVisibility = in.readInt();
        actionButtonsVisibility = in.readInt();
        firstButtonVisibility = in.readInt();
        secondButtonVisibility = in.readInt();
        type = in.readString();
        iconUrl = in.readString();
        iconBitmap = in.readParcelable(Bitmap.class.getClassLoader());
        actionExtra = in.readString();
        target = in.readString();
        firstButtonTitle = in.readString();
        firstButtonUrl = in.readString();
        secondButtonTitle = in.readString();
        secondButtonUrl = in.readString();
        firstButtonTarget = in.readString();
        secondButtonTarget = in.readString();
        firstButtonResource = in.readString();
        secondButtonResource = in.readString();
        notificationId = in.readString();
        tag = in.readString();
        sendTime = in.readString();
        // A list written as null comes back as null here, not as an empty list, because the writer
        // stores -1 as its length.
        gifFrameUrls = in.createStringArrayList();
        carouselImageUrls = in.createStringArrayList();
        // The bitmap lists are rebuilt element by element through Bitmap.CREATOR, matching
        // writeTypedList on the writing side.
        carouselBitmaps = in.createTypedArrayList(Bitmap.CREATOR);
        carouselTargets = in.createStringArrayList();
        carouselTargetValues = in.createStringArrayList();
        sliderImageUrls = in.createStringArrayList();
        sliderBitmaps = in.createTypedArrayList(Bitmap.CREATOR);
        sliderTargets = in.createStringArrayList();
        sliderTargetValues = in.createStringArrayList();
    }

    /**
     * Returns 0, declaring no special contents such as file descriptors in the parcelled data.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes 29 strings, ints and bitmaps, then nine lists; the flags argument i is passed only to
     * the two writeParcelable calls.
     */
    @Override
    public void writeToParcel(Parcel writeObject, int i) {
        writeObject.writeString(message);
        writeObject.writeString(title);
        writeObject.writeString(url);
        writeObject.writeString(time);
        writeObject.writeString(summary);
        writeObject.writeString(richImageUrl);
        writeObject.writeParcelable(richImageBitmap, i);
        writeObject.writeInt(summaryVisibility);
        writeObject.writeInt(couponVisibility);
        writeObject.writeInt(richImageVisibility);
        writeObject.writeInt(actionButtonsVisibility);
        writeObject.writeInt(firstButtonVisibility);
        writeObject.writeInt(secondButtonVisibility);
        writeObject.writeString(type);
        writeObject.writeString(iconUrl);
        writeObject.writeParcelable(iconBitmap, i);
        writeObject.writeString(actionExtra);
        writeObject.writeString(target);
        writeObject.writeString(firstButtonTitle);
        writeObject.writeString(firstButtonUrl);
        writeObject.writeString(secondButtonTitle);
        writeObject.writeString(secondButtonUrl);
        writeObject.writeString(firstButtonTarget);
        writeObject.writeString(secondButtonTarget);
        writeObject.writeString(firstButtonResource);
        writeObject.writeString(secondButtonResource);
        writeObject.writeString(notificationId);
        writeObject.writeString(tag);
        writeObject.writeString(sendTime);
        // Each list write stores a length first and -1 for a null list, which is what lets the
        // constructor return null for it.
        writeObject.writeStringList(gifFrameUrls);
        writeObject.writeStringList(carouselImageUrls);
        writeObject.writeTypedList(carouselBitmaps);
        writeObject.writeStringList(carouselTargets);
        writeObject.writeStringList(carouselTargetValues);
        writeObject.writeStringList(sliderImageUrls);
        writeObject.writeTypedList(sliderBitmaps);
        writeObject.writeStringList(sliderTargets);
        writeObject.writeStringList(sliderTargetValues);
    }
}
