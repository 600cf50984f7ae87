/*
 * Holds the text, colors, border radii, display counts and template choice for a custom push
 * permission popup, each starting from a built-in default that a setter can replace. It travels as
 * a Parcelable: NVPushPermissionActivity reads it from the "nv_custom_push_permission_popup_data"
 * extra and uses templateID to choose between its two popup views. The Parcel constructor reads
 * fields in the order writeToParcel writes them, so both must change together. @Keep on the
 * constructor and setters keeps them callable by those names after code shrinking.
 */
package com.welmetix.welmetix.permission;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

public class NVPopupDesign implements Parcelable {
    /**
     * Produces an object holding every default below; callers then override only the values that
     * differ.
     */
    @Keep
    public NVPopupDesign() {
    }

    /**
     * Radii are plain ints with no unit or range checked in this class; both buttons default to
     * 25.
     */
    public int buttonOneBorderRadius = 25;
    public int buttonTwoBorderRadius = 25;
    /**
     * numberOfSessions, resumeInDays and numberOfTimesPerSession are only stored and parcelled in
     * this class.
     */
    public int numberOfSessions = 1;
    public int resumeInDays = 1;
    public String title = "Get Notified  \uD83D\uDD14";
    /**
     * Colors are kept as "#RRGGBB" hex strings and are not parsed or checked in this class.
     */
    public String titleTextColor = "#000000";
    public String description = "Please Enable Push Notifications on Your Device For Latest Updates !!";
    public String descriptionTextColor = "#000000";
    public String backgroundColor = "#EBEDEF";
    public String buttonOneText = "Allow";
    public String buttonOneTextColor = "#FFFFFF";
    public String buttonTwoText = "Maybe later";
    public String buttonTwoTextColor = "#2254F5";
    public String buttonOneBackgroundColor = "#2254F5";
    public String buttonTwoBackgroundColor = "#EBEDEF";
    public String buttonOneBorderColor = "#2254F5";
    public String buttonTwoBorderColor = "#2254F5";
    public int numberOfTimesPerSession = 1;
    /**
     * In NVPushPermissionActivity, 0 selects DefaultPopupView, and any other value, including this
     * default of 1, selects TemplatePopupView.
     */
    public int templateID = 1;

    /**
     * Each setter assigns its argument unchanged; null or an ill-formed color is accepted here and
     * written to the Parcel as is.
     */
    @Keep
    public void setBackgroundColor(String backgroundColor){
        this.backgroundColor = backgroundColor;
    }

    @Keep
    public void setButtonOneBackgroundColor(String buttonOneBackgroundColor){
        this.buttonOneBackgroundColor = buttonOneBackgroundColor;
    }

    @Keep
    public void setButtonOneBorderColor(String buttonOneBorderColor){
        this.buttonOneBorderColor = buttonOneBorderColor;
    }

    @Keep
    public void setButtonOneBorderRadius(int buttonOneBorderRadius){
        this.buttonOneBorderRadius = buttonOneBorderRadius;
    }

    @Keep
    public void setButtonOneText(String buttonOneText){
        this.buttonOneText = buttonOneText;
    }

    @Keep
    public void setButtonOneTextColor(String buttonOneTextColor){
        this.buttonOneTextColor = buttonOneTextColor;
    }

    @Keep
    public void setButtonTwoBackgroundColor(String buttonTwoBackgroundColor){
        this.buttonTwoBackgroundColor = buttonTwoBackgroundColor;
    }

    @Keep
    public void setButtonTwoBorderColor(String buttonTwoBorderColor){
        this.buttonTwoBorderColor = buttonTwoBorderColor;
    }

    @Keep
    public void setButtonTwoBorderRadius(int buttonTwoBorderRadius){
        this.buttonTwoBorderRadius = buttonTwoBorderRadius;
    }

    @Keep
    public void setButtonTwoText(String buttonTwoText){
        this.buttonTwoText = buttonTwoText;
    }

    @Keep
    public void setButtonTwoTextColor(String buttonTwoTextColor){
        this.buttonTwoTextColor = buttonTwoTextColor;
    }

    @Keep
    public void setDescription(String description){
        this.description = description;
    }

    @Keep
    public void setDescriptionTextColor(String descriptionTextColor){
        this.descriptionTextColor = descriptionTextColor;
    }

    @Keep
    public void setNumberOfSessions(int numberOfSessions){
        this.numberOfSessions = numberOfSessions;
    }

    @Keep
    public void setNumberOfTimesPerSession(int numberOfTimesPerSession){
        this.numberOfTimesPerSession = numberOfTimesPerSession;
    }

    @Keep
    public void setResumeInDays(int resumeInDays){
        this.resumeInDays = resumeInDays;
    }

    @Keep
    public void setTemplateID(int templateID) {
        this.templateID = templateID;
    }

    @Keep
    public void setTitle(String title){
        this.title = title;
    }

    @Keep
    public void setTitleTextColor(String titleTextColor){
        this.titleTextColor = titleTextColor;
    }

    /**
     * Used by Android to rebuild the object from a Parcel, for example when getParcelableExtra
     * reads it in NVPushPermissionActivity.
     */
    public static final Creator<NVPopupDesign> CREATOR = new Creator<NVPopupDesign>() {
        @Override
        public NVPopupDesign createFromParcel(Parcel in) {
            return new NVPopupDesign(in);
        }

        @Override
        public NVPopupDesign[] newArray(int size) {
            return new NVPopupDesign[size];
        }
    };

    /**
     * Reads four ints, thirteen strings, then two ints, matching writeToParcel exactly; any shift
     * would read string data as ints and give wrong values.
     */
    public NVPopupDesign(Parcel in) {
        buttonOneBorderRadius = in.readInt();
        buttonTwoBorderRadius = in.readInt();
        numberOfSessions = in.readInt();
        resumeInDays = in.readInt();
        title = in.readString();
        titleTextColor = in.readString();
        description = in.readString();
        descriptionTextColor = in.readString();
        backgroundColor = in.readString();
        buttonOneText = in.readString();
        buttonOneTextColor = in.readString();
        buttonTwoText = in.readString();
        buttonTwoTextColor = in.readString();
        buttonOneBackgroundColor = in.readString();
        buttonTwoBackgroundColor = in.readString();
        buttonOneBorderColor = in.readString();
        buttonTwoBorderColor = in.readString();
        numberOfTimesPerSession = in.readInt();
        templateID = in.readInt();
    }

    /**
     * 0 declares that no file descriptors are among the parcelled contents.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes in the constructor's read order; the flags argument is unused because no nested
     * Parcelable is written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(buttonOneBorderRadius);
        dest.writeInt(buttonTwoBorderRadius);
        dest.writeInt(numberOfSessions);
        dest.writeInt(resumeInDays);
        dest.writeString(title);
        dest.writeString(titleTextColor);
        dest.writeString(description);
        dest.writeString(descriptionTextColor);
        dest.writeString(backgroundColor);
        dest.writeString(buttonOneText);
        dest.writeString(buttonOneTextColor);
        dest.writeString(buttonTwoText);
        dest.writeString(buttonTwoTextColor);
        dest.writeString(buttonOneBackgroundColor);
        dest.writeString(buttonTwoBackgroundColor);
        dest.writeString(buttonOneBorderColor);
        dest.writeString(buttonTwoBorderColor);
        dest.writeInt(numberOfTimesPerSession);
        dest.writeInt(templateID);
    }
}
