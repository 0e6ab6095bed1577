/*
 * Carries one WatchLocation inside an Android Parcel so it can travel between components and be
 * read back through getWatchLocationInfo; the location crosses as a single serialized object.
 */
package com.galmevex.ping4alerts.utils;

import android.os.Parcel;
import android.os.Parcelable;

import com.galmevex.ping4alerts.data.WatchLocation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WatchItemUndoToken implements Parcelable{
    private static final Logger log = LoggerFactory.getLogger(WatchItemUndoToken.class);
    private WatchLocation mWatchLocation;

    public WatchItemUndoToken(WatchLocation watchLocation){
        mWatchLocation = watchLocation;
    }

    /**
     * Reads the one value that writeToParcel wrote, so the two must stay in the same order if
     * fields are added.
     */
    private WatchItemUndoToken(Parcel in){
        mWatchLocation = (WatchLocation) in.readSerializable();
    }

    @Override
    public int describeContents(){
        // No file descriptors are written, so no special content flags.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int parcelable_flags){
        // Uses Java serialization, which requires WatchLocation to implement Serializable.
        dest.writeSerializable(mWatchLocation);
    }

    /**
     * Android finds this static field by name to rebuild tokens from a Parcel.
     */
    public static final Parcelable.Creator<WatchItemUndoToken> CREATOR = new Parcelable.Creator<WatchItemUndoToken>(){
        public WatchItemUndoToken createFromParcel(Parcel in){
            return new WatchItemUndoToken(in);
        }

        public WatchItemUndoToken[] newArray(int size){
            return new WatchItemUndoToken[size];
        }

    };

    public WatchLocation getWatchLocationInfo(){
        return mWatchLocation;
    }
}
