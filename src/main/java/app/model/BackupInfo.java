/*
 * Holds the description of one backup (account, names, source and destination paths, checksum,
 * timestamp, size, item names, tags and error state) as a Serializable bean. Its fields are public
 * and are also reachable through plain getters and setters. No method does more than assign or
 * return a field, so nothing is checked. Lists passed to setTags and setItemNames are stored as
 * the given reference, so later changes by the caller show through the getters.
 */
package app.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * No serialVersionUID is declared, so Java serialization derives one from the class shape; adding
 * or removing fields can make previously serialized instances unreadable.
 */
public class BackupInfo implements Serializable {

  public String accountName = null;
  public String backupName = null; 
  /**
   * Only label and comment start as the empty string and version as "0"; every other field starts
   * as null. getLabel and getVersion therefore return non-null until a caller sets null.
   */
  public String label = ""; 
  public String description = null;
  public String sourcePath = null;
  public String destinationPath = null;
  public String checksum = null; 
  /**
   * Boxed Long and Integer let null stand for "not set"; unboxing a null into a primitive long or
   * int throws NullPointerException.
   */
  public Long timestamp = null;
  public Long size = null;                
  /**
   * extraData has no getter or setter and is read and written only through the public field.
   */
  public String extraData = null; 
  public String mimeType = null;
  public String comment = ""; 
  public String deviceModel = null;
  public String version = "0";
  public ArrayList<String> itemNames = null;
  
  public Integer errorCode = null;
  public Integer retryCount = null;
  
  public String folderName = null;
  public String folderPath = null;
  public  ArrayList<String> tags = null;
  
  public void setAccountName(String accountName) {
		this.accountName= accountName;
  }
  
  public void  setDestinationPath(String  destinationPath){
	  this.destinationPath = destinationPath;
  }
  
  
  
  public void setErrorCode(Integer errorCode) {
		this.errorCode = errorCode;
}

  public void setComment(String comment) {
		this.comment= comment;
}
  
  
  public void setRetryCount(Integer retryCount) {
		this.retryCount = retryCount;
}
  

  

  public void setTags(ArrayList<String> tags) {
		this.tags = tags;
  }
  
  
  public void setItemNames(ArrayList<String> itemNames) {
		this.itemNames = itemNames;
}

  public void setDeviceModel(String deviceModel) {
		this.deviceModel = deviceModel;
	}
  
  public void setTimestamp(Long timestamp) {
		this.timestamp= timestamp;
}
  
  public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
}
  
  
  public void setSourcePath(String sourcePath){
	  this.sourcePath = sourcePath;
  }

  
 public String getLabel(){
	  return label;
  }  
 
 public String getBackupName(){
	  return backupName;
  }  

 public String getVersion(){
	  return version;
}  

 
 public String getFolderName(){
	  return folderName;
}  
 
 
 public String getFolderPath(){
	  return folderPath;
}  

  public String getDescription(){
	  return description;
  }
  
  public String getChecksum(){
	  return checksum;
  }
  
  public Long getSize(){
	  return size;
  }
  
  public String getAccountName(){
	  return accountName;
  }
  
  public String getDestinationPath(){
	  return destinationPath;
  }
  
  
 public Integer getErrorCode() {
	return errorCode;
}

 public Integer getRetryCount() {
		return retryCount;
}

   public ArrayList<String> getTags(){
	  return tags;
}  

public ArrayList<String> getItemNames() {
	return itemNames;
}

public String getDeviceModel() {
	return deviceModel;
}


public Long getTimestamp() {
	return timestamp;
}



public String getMimeType() {
	return mimeType;
}



public String getSourcePath() {
	return sourcePath;
}


public void setLabel(String label) {
	 this.label =label;
}



public void setBackupName(String backupName) {
	 this.backupName =backupName;
}


public void setVersion(String version) {
	 this.version =version;
}

public void setFolderName(String folderName) {
	 this.folderName =folderName;
}

public void setFolderPath(String folderPath) {
	 this.folderPath =folderPath;
}


public void setDescription(String description) {
	 this.description =description;
}

public void setChecksum(String checksum) {
	 this.checksum =checksum;
}


public void setSize(Long size) {
	 this.size =size;
}



  
  
}
