/*
 * Wraps a list of arbitrary objects so it can travel in a Parcel. writeToParcel and the private
 * constructor must stay symmetric: the list is written as one value and read back with this
 * class's loader. Every element must therefore be a type Parcel.writeValue accepts.
 */
package com.dordero.android.ibackup.activity.phone;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ParcelList  implements Parcelable {
	private ArrayList<Object> list;

	public ArrayList<Object> getList() {
		return list;
	}

	public void setList(ArrayList<Object> list) {
		this.list = list;
	}

	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeValue(this.list);
	}
	public ParcelList() {	
	}
	private ParcelList(Parcel in) {
		this.list = (ArrayList<Object>) in.readValue(ParcelList.class.getClassLoader());
	}
	public static final Parcelable.Creator<ParcelList> CREATOR = new Parcelable.Creator<ParcelList>() {
		public ParcelList createFromParcel(Parcel source) {
			return new ParcelList(source);
		}
		public ParcelList[] newArray(int size) {
			return new ParcelList[size];
		}
	};		
}
