/*
 * Makes an HTTP request body from the part of a file that follows uploadedBytes, so an upload can
 * resume at that offset. Both getContent and writeTo open the file again on each call, which lets
 * isRepeatable return true.
 */
package com.dordero.android.ibackup.activity.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

import org.apache.http.entity.AbstractHttpEntity;

public class FileEntity  extends AbstractHttpEntity implements Cloneable {

	protected final File file;
	protected final long uploadedBytes;

	public FileEntity( final File file,final long uploadedBytes,final String contentType ) {
		super();
		if (file == null) {
			throw new IllegalArgumentException("File may not be null");
		}
		this.file = file;
		this.uploadedBytes=uploadedBytes;
		setContentType(contentType);
	}

	public boolean isRepeatable() {
		return true;
	}

	public long getContentLength() {
		// For example, a 1000-byte file with 400 bytes uploaded reports 600.
		return this.file.length()-this.uploadedBytes;
	}

	public InputStream getContent() throws IOException {
		FileInputStream in = new FileInputStream(this.file);
		in.getChannel().position(this.uploadedBytes);
		return in;
	}

	/**
	 * Seeks past the bytes already uploaded and copies the rest in 61440-byte chunks. It closes
	 * both the file and the given output stream, even when the copy fails.
	 */
	public void writeTo(final OutputStream outstream) throws IOException {
		if (outstream == null) {
			throw new IllegalArgumentException("Output stream may not be null");
		}

		RandomAccessFile rbt = new RandomAccessFile(this.file, "r");

		rbt.seek(this.uploadedBytes);
		try {
			byte[] buffer = new byte[61440];
			int l;
			while ((l = rbt.read(buffer)) != -1) {
				outstream.write(buffer, 0, l);
			}
			outstream.flush();
		} finally {
			rbt.close();
			outstream.close();
		}
	}     

	public boolean isStreaming() {
		return false;
	}

	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

}
