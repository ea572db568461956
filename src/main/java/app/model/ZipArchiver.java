package app.model;

import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs the listed files into the zip at zipPath, naming each entry by the text after the last
 * '/'. It then deletes every source file it packed whose path does not contain ".xml".
 * zipFiles returns false when the zip cannot be created or written.
 */
public class ZipArchiver {
	private ArrayList<String> files = null;
	private File storageDir = null;
	private int pending = 1;
	int processedCount = 0;
	private String zipPath;
	FileOutputStream outputStream = null;
	
	public ZipArchiver(ArrayList<String> files, String zipPath) {
		this.files = files;
		this.zipPath = zipPath;
		processedCount = 0;

	}
	
	public boolean zipFiles(){
		BufferedInputStream origin = null;
		ZipOutputStream out = null;
	    try { 
	    	
	    	storageDir = Environment.getExternalStorageDirectory(); 
	    	//create the zipped file, replacing any existing one
	    	outputStream = new	FileOutputStream(zipPath);
	      out = new ZipOutputStream(new BufferedOutputStream( outputStream)); 
	      byte data[] = new byte[2048]; 
	      boolean[] added = new boolean[files.size()];
	      
	      for(int i=0; i <files.size(); i++) { 
	    	  try{  
				processedCount++;
	    		 File mFile = new File(files.get(i));
	    		 // Missing or unreadable files are skipped, but they still add to processedCount.
	    		 if(mFile.exists() && mFile.canRead()){
	    			 
	    			 }else{
	    				 continue;
	    			 } 
	    		
	    		 FileInputStream fi = new FileInputStream(files.get(i)); 
	    		 origin = new BufferedInputStream(fi, 2048); 
	    		 // Two paths with the same file name in different folders give the same entry
	    		 // name. putNextEntry then throws, the inner catch logs it, and the loop moves on.
	    		 ZipEntry entry = new ZipEntry(files.get(i).substring(files.get(i).lastIndexOf("/") + 1)); 
	    		 
	    		
	    		 out.putNextEntry(entry); 
	 
	    		 int count;
	    		 while((count = origin.read(data, 0, 2048)) != -1) { 
	    		     out.write(data, 0, count); 
	    		 }
	    		

	    		
	    		 out.closeEntry();
	    		 added[i] = true;
	    		 //clean up
	    		 fi.close();
	    		 origin.close();
	    		  
	    		 }catch (Exception e) {
					e.printStackTrace();
				}finally{
					if(origin != null){
						try{ origin.close(); }catch (Exception ignored) {}
						origin = null;
					}
				}
	    		
	    		 
	      } 
	      
	      out.close(); 
	      
	      
	      
	      //delete the un-zipped files
	      
	      
	      for (int i = 0; i < files.size(); i++){
	    	  // The match is ".xml" anywhere in the path, not only as a suffix.
	    	  if(!added[i] || files.get(i).indexOf(".xml") != -1){
	    		  continue;
	    	  }
	    	  File mFile = new File(files.get(i));
	    	  if (mFile.exists())
	    		  mFile.delete();
	    	  
	      }
	    } catch(Exception e) { 
	      e.printStackTrace(); 
	      return false;
	    } finally {
	      if (out != null) {
	        try { out.close(); } catch (Exception ignored) {}
	      }
	      if (outputStream != null) {
	        try { outputStream.close(); } catch (Exception ignored) {}
	      }
	    }
	    return true;
	  }
	
}
