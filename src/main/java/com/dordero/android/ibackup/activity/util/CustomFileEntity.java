/*
 * Lets a file upload report progress. writeTo wraps the target stream in a CountingOutputStream,
 * which calls the listener after every write with the running total plus uploadedBytes. For
 * example, with uploadedBytes 1000, writes of 512 and 256 bytes report 1512 and then 1768. The
 * listener is called without a null check, so it must not be null.
 */
package com.dordero.android.ibackup.activity.util;

import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class CustomFileEntity extends FileEntity 
{
	private final ProgressListener listener;
	private final long uploadedBytes;

	public CustomFileEntity(File file,long uploadedBytes, String contentType, ProgressListener listener) 
	{
		super(file, uploadedBytes, contentType);
		this.listener = listener;
		this.uploadedBytes = uploadedBytes;
	}

	@Override
	public void writeTo(OutputStream outstream) throws IOException

	{
		// uploadedBytes is also passed to the FileEntity constructor.
		super.writeTo(new CountingOutputStream(outstream, this.listener,this.uploadedBytes));
	}

	public static interface ProgressListener 
	{
		void transferred(long num);
	}

	public static class CountingOutputStream extends FilterOutputStream 
	{
		private final ProgressListener listener;
		private long transferred;
		private final long uploadedBytes;

		public CountingOutputStream(OutputStream out,ProgressListener listener, long uploadedBytes)
		{
			super(out);
			this.listener = listener;
			this.transferred = 0;
			this.uploadedBytes = uploadedBytes;
		}

		@Override
		public void write(byte[] buffer, int offset, int length) throws IOException 
		{
			out.write(buffer, offset, length);
			this.transferred += length;
			this.listener.transferred(this.transferred+this.uploadedBytes);
		}

		@Override
		public void write(int oneByte) throws IOException 
		{
			out.write(oneByte);
			this.transferred++;
			this.listener.transferred(this.transferred+this.uploadedBytes);
		}
	}
}
