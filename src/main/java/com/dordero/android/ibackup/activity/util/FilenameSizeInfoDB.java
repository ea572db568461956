/*
 * Wraps one SQLite table, filenamesizeinfo, that records files by path, checksum and common path,
 * and offers inserts, deletes, existence checks and cursor queries on it. Every method shares the
 * single SQLiteDatabase field. open() must run once first, because db starts null and each method
 * only calls isOpen() on it, reopening through getDb() after a close(). Paths compare
 * case-insensitively through COLLATE NOCASE, checksums compare exactly, and prefix deletes and
 * queries use LIKE with a trailing %. Values are quoted with DatabaseUtils.sqlEscapeString rather
 * than bound as arguments, and methods returning a Cursor leave closing it to the caller.
 */
package com.dordero.android.ibackup.activity.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.dordero.android.ibackup.activity.database.DBAdapterNew;

public class FilenameSizeInfoDB extends DBAdapterNew {

	 /**
	  * Shared by every method; null until open() runs, and reopened on demand after close().
	  */
	 SQLiteDatabase db=null;
	
	public FilenameSizeInfoDB(Context ctx) {
		super(ctx);
	}



	/**
	 * Any failure here, including a null db when open() was never called, is printed and
	 * swallowed.
	 */
	public void close(){
		
		try{
			db.close();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	 
	 public void open(){
	      // Takes a writable handle from the helper supplied by DBAdapterNew; calling it again
	      // replaces the field with whatever handle the helper returns.
	      db=getDatabaseHelper().getWritableDatabase();
	    }

	    /**
	     * Returns the shared handle and reopens it if it was closed; open() must already have set
	     * db.
	     */
	    public SQLiteDatabase getDb() {
		if(db.isOpen()){
			return db;
		}
		else{
			open();
			return db;
		}
		
	    }


	    //---insert a record into the database---
	    public long insertFNSInfo(ContentValues content)
	    {
	    	if(!db.isOpen()){
	    		db=getDb();
	    	}
	    	
	        // Returns the new row id, or -1 when SQLite rejects the row, as SQLiteDatabase.insert
	        // reports.
	        return db.insert("filenamesizeinfo", null, content);
	    }

	    //deletes all records of the table
	    public int deleteMd5table() {
	    	
	    	if(!db.isOpen()){
	    		db=getDb();
	    	}
			// A null where clause removes every row; the return value is the number of rows
			// deleted.
			return db.delete("filenamesizeinfo", null, null);
		
		}
	    
	    //delete a record based on path
	    public int deleteMD5_path(String path)
		{
	    	if(!db.isOpen()){
	    		db=getDb();
	    	}
	    	// sqlEscapeString wraps the value in single quotes and doubles any quote inside it,
	    	// and COLLATE NOCASE lets '/SDCard/a.jpg' match a stored '/sdcard/a.jpg'.
	    	String where = "fnamesizepath"+"=" +
    		DatabaseUtils.sqlEscapeString(path)+" COLLATE NOCASE" ;		
			return db.delete("filenamesizeinfo", where, null);
		}

	    //delete a record based on checksum
	    public int deleteMD5_checksum(String checksum)
		{
	    	if(!db.isOpen()){
	    		db=getDb();
	    	}
	    	
	    	// No collation is applied, so checksums must match case and all.
	    	String where = "fnamesizechecksum"+"=" +
    		DatabaseUtils.sqlEscapeString(checksum);		
			return db.delete("filenamesizeinfo", where, null);
		}
	    
	    public int delete_checksum_commonpath(String checksum,String commonpath)
	    {
	    	if(!db.isOpen()){
	    		db=getDb();
	    	}
	    	
	    	// COLLATE NOCASE binds only to the common path comparison, so the checksum must still
	    	// match exactly.
	    	String where = "fnamesizechecksum"+"=" +
    		DatabaseUtils.sqlEscapeString(checksum)+" AND "+"fnamesizecommonpath"+"="+
    				DatabaseUtils.sqlEscapeString(commonpath)+" COLLATE NOCASE" ;
			return db.delete("filenamesizeinfo", where, null);
	    }
	    
	    public int deleteMD5_allfiles_commonpath(String commonpath)
		{
	    	if(!db.isOpen()){
	    		db=getDb();
	    	}
	    	// Prefix match: commonpath '/photos' becomes LIKE '/photos%', which also removes rows
	    	// whose common path starts with '/photos2'.
	    	String where = "fnamesizecommonpath"+" LIKE " +
    		DatabaseUtils.sqlEscapeString(commonpath+"%");		
			return db.delete("filenamesizeinfo", where, null);
		}
	    //delete a record based on path and checksum
	    public int deleteMD5_checksum_filepath(String checksum, String filepath)
	    {
	    	if(!db.isOpen()){
	    		db=getDb();
	    	}
	    	
	    	String where = "fnamesizechecksum"+"=" +
    		DatabaseUtils.sqlEscapeString(checksum)+" AND "+"fnamesizepath"+"="+
    				DatabaseUtils.sqlEscapeString(filepath)+" COLLATE NOCASE" ;
			return db.delete("filenamesizeinfo", where, null);
	    }
	    
	    public int deleteMD5_folderpath(String folderpath)
		{
	    	if(!db.isOpen()){
	    		db=getDb();
	    	}
	    	// Same prefix rule as the common path delete, applied to fnamesizepath, so every file
	    	// stored under the folder is removed.
	    	String where = "fnamesizepath"+" LIKE " +
    		DatabaseUtils.sqlEscapeString(folderpath+"%");		
			return db.delete("filenamesizeinfo", where, null);
		}
	    public Cursor get_files_commonpath(String commonpath)
		{
	    	if(!db.isOpen()){
	    		db=getDb();
	    	}
	    	// Stays null and is returned as null if the query throws SQLException; otherwise the
	    	// caller owns the cursor and must close it.
	    	Cursor mCursor=null;
			try{
				String where = "fnamesizecommonpath"+" LIKE " +
				DatabaseUtils.sqlEscapeString(commonpath+"%");		
			
				mCursor =  db.query("filenamesizeinfo",null,
					where
					, null,
					null, null, null);
			} catch(SQLException s) {
	    	
			}
			return mCursor;	    
	    }  
	    
	    //get total no of records in the table filenamesizeinfo
	    public int getTotalFileCount()
		{
	    	if(!db.isOpen()){
	    		db=getDb();
	    	}
	    	Cursor mCursor=null;
	    	int count=0;
			try{
				
				// Counts by loading a cursor over the whole table, so the result is 0 when the
				// table is empty or the query fails.
				mCursor =  db.query("filenamesizeinfo",null,
					null
					, null,
					null, null, null);
				
				if(mCursor!=null){
					if(mCursor.getCount()>0){
						count=mCursor.getCount();
					}
					
				}	
			} catch(SQLException s) {
	    	
			}finally{
				try{
					if(mCursor!=null && !mCursor.isClosed()){
						mCursor.close();
					}
				}catch(Exception e){}
			}
			
			return count;
		}
	    
	    //check whether the path is present in the database
		public boolean isPathExists(String filepath) {
			if(!db.isOpen()){
				db=getDb();
			}

			
			Cursor mCursor = null;
			
			boolean isTrue=false;
			try{
				String where="fnamesizepath="+DatabaseUtils.sqlEscapeString(filepath)+" COLLATE NOCASE";
				
				mCursor =  db.query("filenamesizeinfo",null,
						where
						, null,
						null, null, null);
				
				if(mCursor!=null){
					
					// Only getCount() decides the result; moving to the first row does not change
					// it.
					mCursor.moveToFirst();
					if(mCursor.getCount()>0){
						isTrue=true;
					}
				}
			} catch(SQLException s) {
		    	
			}finally{
				try{
					if(mCursor!=null && !mCursor.isClosed()){
						mCursor.close();
					}
				}catch(Exception e){}
			}
			return isTrue;

		}
    
		//Check whether the file exists in the database
		public boolean isFileExists(String filepath, String fNameSizeChecksum) {
			if(!db.isOpen()){
				db=getDb();
			}

			
			Cursor mCursor = null;
			
			boolean isTrue=false;
			try{
				// Unlike the other existence checks, an SQLException here reaches the caller,
				// after the finally block has closed the cursor.
				String where="fnamesizechecksum="+DatabaseUtils.sqlEscapeString(fNameSizeChecksum)+" AND "+"fnamesizepath="+
				DatabaseUtils.sqlEscapeString(filepath)+" COLLATE NOCASE";
				mCursor =  db.query("filenamesizeinfo",null,
						where, null,
					null, null, null);
				if(mCursor!=null){
					mCursor.moveToFirst();
					if(mCursor.getCount()>0){
						isTrue=true;
					}
				}
			} catch(SQLException s) {
				throw s;
		    	
			}finally{
				try{
					if(mCursor!=null && !mCursor.isClosed()){
						mCursor.close();
					}
				}catch(Exception e){}
			}
			return isTrue;

		}
	    
		public boolean isFileExists_commonpath(String commonPath, String fNameSizeChecksum) {
			if(!db.isOpen()){
				db=getDb();
			}

			
			Cursor mCursor = null;
			
			boolean isTrue=false;
			try{
				// True when some row pairs this exact checksum with the given common path, which
				// compares case-insensitively.
				String where="fnamesizechecksum="+DatabaseUtils.sqlEscapeString(fNameSizeChecksum)+" AND "+"fnamesizecommonpath="+
				DatabaseUtils.sqlEscapeString(commonPath)+" COLLATE NOCASE";
				mCursor =  db.query("filenamesizeinfo",null,
						where, null,
					null, null, null);
				if(mCursor!=null){
					mCursor.moveToFirst();
					if(mCursor.getCount()>0){
						isTrue=true;
					}
				}
			} catch(SQLException s) {
		    	
			}finally{
				try{
					if(mCursor!=null && !mCursor.isClosed()){
						mCursor.close();
					}
				}catch(Exception e){}
			}
			return isTrue;

		}
	    
		//Check whether any entry is in the database for the selected checksum
		public boolean isChecksumExists(String fNameSizeChecksum) {
			if(!db.isOpen()){
				db=getDb();
			}

			
			Cursor mCursor = null;
			
			boolean isTrue=false;
			try{
				String where="fnamesizechecksum="+DatabaseUtils.sqlEscapeString(fNameSizeChecksum);
				mCursor =  db.query("filenamesizeinfo",null,
						where, null,
					null, null, null);
				if(mCursor!=null){
					
					mCursor.moveToFirst();
					if(mCursor.getCount()>0){
						isTrue=true;
					}
				}
			} catch(SQLException s) {
		    	
			}finally{
				try{
					if(mCursor!=null && !mCursor.isClosed()){
						mCursor.close();
					}
				}catch(Exception e){}
			}
			return isTrue;

		}
	    //retrieves all the records
	    public Cursor get_Allfiles() {
	    	if(!db.isOpen()){
	    		db=getDb();
	    	}
	    	Cursor mCursor=null;
				try{
					// Returns every row, or null if the query throws; the caller must close the
					// cursor.
					mCursor =  db.query("filenamesizeinfo",null,
						null
						, null,
						null, null, null);
				} catch(SQLException s) {
		    	
				}
					return mCursor; 
		    
		}
	  		
		

}
