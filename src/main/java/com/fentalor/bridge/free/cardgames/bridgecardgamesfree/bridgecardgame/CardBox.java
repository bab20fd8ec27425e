/*
 * Holds five strings for one entry (name, link, thumb, type and package name) and lets it travel
 * between Android components as a Parcelable. The parcel constructor reads the strings in exactly
 * the order writeToParcel writes them, so adding, removing or reordering a field means changing
 * both methods together.
 */
package com.fentalor.bridge.free.cardgames.bridgecardgamesfree.bridgecardgame;

import android.os.Parcel;
import android.os.Parcelable;

public class CardBox implements Parcelable {
        String name,link,thumb,type,packageName;

        public CardBox(String name, String link, String thumb, String type, String packageName) {
            this.name = name;
            this.link = link;
            this.thumb = thumb;
            this.type = type;
            this.packageName = packageName;
        }

    /**
     * Called only through CREATOR. A field written as null comes back as null, since Parcel string
     * writes and reads accept null.
     */
    protected CardBox(Parcel in) {
        name = in.readString();
        link = in.readString();
        thumb = in.readString();
        type = in.readString();
        packageName = in.readString();
    }

    public String getName() {
        return name;
    }

    public String getLink() {
        return link;
    }

    public String getThumb() {
        return thumb;
    }

    public String getType() {
        return type;
    }

    public String getPackageName() {
        return packageName;
    }

    public static final Creator<CardBox> CREATOR = new Creator<CardBox>() {
        @Override
        public CardBox createFromParcel(Parcel in) {
            return new CardBox(in);
        }

        @Override
        public CardBox[] newArray(int size) {
            return new CardBox[size];
        }
    };

    @Override
    public int describeContents() {
        // None of the written fields is a file descriptor, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(name);
        parcel.writeString(link);
        parcel.writeString(thumb);
        parcel.writeString(type);
        parcel.writeString(packageName);
    }
}
