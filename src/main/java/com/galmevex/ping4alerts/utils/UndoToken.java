package com.galmevex.ping4alerts.utils;

import android.os.Parcel;
import android.os.Parcelable;

import com.galmevex.ping4alerts.data.AlertInfo;

/**
 * Holds a soft-deleted alert so the list's UNDO action can bring it back.
 */
public class UndoToken implements Parcelable {
    private AlertInfo mAlertInfo;

    public UndoToken(AlertInfo alertInfo) {
        mAlertInfo = alertInfo;
    }

    private UndoToken(Parcel in) {
        // Reads back the single serializable value written in writeToParcel.
        mAlertInfo = (AlertInfo) in.readSerializable();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int parcelable_flags) {
        dest.writeSerializable(mAlertInfo);
    }

    public static final Parcelable.Creator<UndoToken> CREATOR = new Parcelable.Creator<UndoToken>() {
        public UndoToken createFromParcel(Parcel in) {
            return new UndoToken(in);
        }

        public UndoToken[] newArray(int size) {
            return new UndoToken[size];
        }
    };

    public AlertInfo getAlertInfo() {
        return mAlertInfo;
    }
}
