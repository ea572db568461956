package com.dordero.android.ibackup.activity.phone;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Decompress {
	private String _zipFile;
	private String _location;

	public Decompress(String zipFile) {
		_zipFile = zipFile;
		_location = zipFile;
	}

	/**
	 * Returns the stream positioned at entry entryName, ready to read its bytes. If nothing matches, the
	 * stream is at its end. It is null if the file could not be opened or read. The caller owns the
	 * stream.
	 */
	public ZipInputStream getInputStream(String entryName) {

		ZipInputStream zin=null;
		ZipEntry mEntry;
		try  {
			FileInputStream fin = new FileInputStream(_zipFile);
			zin = new ZipInputStream(fin);
			// Advance the stream to the requested entry
			while ((mEntry = zin.getNextEntry()) != null) {
				if(mEntry.getName().equals(entryName))
					break;
			}
		} catch(FileNotFoundException e) {
			e.printStackTrace();
		} catch(IOException e) {
			e.printStackTrace();
			if (zin != null) {
				try {
					zin.close();
				} catch (IOException ignored) {
				}
			}
			zin = null;
		}
		return zin;
	}

	private void _dirChecker(String dir) {
		File f = new File(_location + dir);

		if(!f.isDirectory()) {
			f.mkdirs();
		}
	}
}
