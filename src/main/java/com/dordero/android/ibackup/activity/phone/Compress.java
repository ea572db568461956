/*
 * Packs a list of files into one zip archive, each stored under its bare file name, then deletes
 * the sources that made it in. The constructor only records the file list and the zip path, and
 * zip() does all the work in one pass. zip() returns false only when opening or finishing the
 * archive itself throws.
 */
package com.dordero.android.ibackup.activity.phone;

import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Compress {
	private static final int BUFFER = 2048;
	private ArrayList<String> _files = null;
	private String _zipFile;

	private File ZipPath = null;
	private int nZipCount = 1;
	FileOutputStream dest = null;

	int tcount = 0;

	public Compress(ArrayList<String> files, String zipFile) {
		_files = files;
		_zipFile = zipFile;
		tcount = 0;
	}

	/**
	 * Returns false when the zip cannot be created or written.
	 */
	public boolean zip() {
		try  {
			ZipPath = Environment.getExternalStorageDirectory();
			// Opened in append mode, so the bytes are added after anything already at that path
			// instead of replacing it.
			dest = new FileOutputStream(_zipFile,true);

			BufferedInputStream origin = null;
			ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
					dest));
			byte data[] = new byte[BUFFER];
			ArrayList<String> zipped = new ArrayList<String>();

			for(int i = 0; i < _files.size(); i++) {
				// A failure on one file is caught inside the loop, so the remaining files are
				// still added.
				try{
					tcount++;
					File fe= new File(_files.get(i));
					if(fe.exists() && fe.canRead()){
						FileInputStream fi = new FileInputStream(_files.get(i));
						origin = new BufferedInputStream(fi, BUFFER);
						// The entry name is the text after the last slash, so /sdcard/a/x.vcf and
						// /sdcard/b/x.vcf both become x.vcf. The second putNextEntry then throws
						// on the duplicate, and that file is skipped, so it is not recorded in
						// zipped and not deleted.
						String fname=_files.get(i).substring(_files.get(i).lastIndexOf("/")+1);
						ZipEntry entry = new ZipEntry(fname);
						out.putNextEntry(entry);
						int count;
						while ((count = origin.read(data, 0, BUFFER)) != -1) {
							out.write(data, 0, count);
						}
						out.closeEntry();
						zipped.add(_files.get(i));
						fi.close();
						origin.close();
					}
				}catch(Exception ex){
					ex.printStackTrace();
				}finally{
					if(origin != null){
						try{
							origin.close();
						}catch(Exception ce){
							ce.printStackTrace();
						}
					}
					origin = null;
				}
			}		
			out.close();
			// Remove the source files once zipped, keeping any XML files
			for(int i = 0; i < _files.size(); i++) {
				// A file is removed only if it was written to the archive and no .xml appears
				// anywhere in its path. Missing or unreadable sources were never zipped, so they
				// stay.
				if(_files.get(i).indexOf(".xml") == -1 && zipped.contains(_files.get(i))){
					File fe= new File(_files.get(i));
					if(fe.exists()){
						fe.delete();
					}
				}
			}
		}catch(Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

}
