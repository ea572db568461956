/*
 * Wraps an untyped ArrayList so it can be passed wherever Android needs a Parcelable, writing and
 * reading the whole list as one value.
 */
package com.dordero.android.ibackup.activity.util;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ParcelList implements Parcelable{

    private ArrayList list;

    public ArrayList getList() {
        return list;
    }

    public void setList(ArrayList list) {
        this.list = list;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest,int flag)
    {
        // writeValue records each element's type, so the elements must be types Parcel supports;
        // readValue in the private constructor restores them.
        dest.writeValue(this.list);
    }

    public static final Creator CREATOR =new Creator(){
        @Override
        public ParcelList createFromParcel(Parcel parcel) {
            return new ParcelList(parcel);
        }

        @Override
        public ParcelList[] newArray(int i) {
            return new ParcelList[i];
        }
    };

    private ParcelList(Parcel in)
    {
        // The class's own loader is passed so that app-defined Parcelable or Serializable elements
        // can be resolved on read.
        this.list =(ArrayList) in.readValue(ParcelList.class.getClassLoader());
    }
    public ParcelList() {}
}
