/*
 * Holds a bucket name and an image count, both kept as strings and reached through plain getters
 * and setters; the constructor sets both.
 */
package com.dordero.android.ibackup.activity.util;

public class BucketItem {
	
	String BucketName = "";
	/**
	 * The count is kept as text, so callers do any number parsing.
	 */
	String ImageCount = ""; 
	
	public BucketItem(String bucketName, String imageCount){
		
		this.BucketName = bucketName;
		this.ImageCount = imageCount;
	}
	
	public void setBucketName(String bucketName){
		
		this.BucketName = bucketName;
		
	}
	
	public String getBucketName(){
		return this.BucketName;
	}
	
	public void setImageCount(String imageCount){
		
		this.ImageCount = imageCount;
		
	}
	
	public String getImageCount(){
				return this.ImageCount;

	}

}
