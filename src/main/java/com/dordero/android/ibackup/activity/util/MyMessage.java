package com.dordero.android.ibackup.activity.util;

/**
 * Class to hold the file info and the response from the stream.
 */
public class MyMessage {
	
	//holds the response from the server.
	private String _response;
	//holds the fileinfo
	private FileInfo _filename;
	
	/**
	 * method to get the filename.
	 */
	public FileInfo get_filename() {
		return _filename;
	}
	/**
	 * method to get the response.
	 */
	public String get_response() {
		return _response;
	}
	
	/**
	 * method to set the filename.
	 */
	public void set_filename(FileInfo filename) {
		_filename = filename;
	}
	/**
	 * method to set the response.
	 */
	public void set_response(String response) {
		_response = response;
	}

	
}
