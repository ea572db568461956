package app.model;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipReader {
	
	private String sourcePath;
	private String zipPath;
	
	public ZipReader(String zipPath) {

		this.zipPath = zipPath;
		this.sourcePath = zipPath;

	}
	
	/**
	 * Returns the stream positioned at the start of the first entry whose name equals the given
	 * name exactly, case included. If no entry matches, the stream has no current entry and reads
	 * return -1. If the file cannot be opened or read, the result is null. The caller must close the
	 * stream.
	 */
	public ZipInputStream openEntry(String entry){
		ZipInputStream  inputStream = null;
		try {
			FileInputStream fi = new FileInputStream(zipPath);
			inputStream = new ZipInputStream(fi); 
			ZipEntry zipEntry = null;
			while ((zipEntry = inputStream.getNextEntry())!= null){
				if(zipEntry.getName().equals(entry)){
					break;
				}
			}
			
			
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException ignored) {
				}
			}
			inputStream = null;
		}
		return inputStream;
	}
}
