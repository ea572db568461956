/*
 * Appends a timestamped line to a text log in a subfolder of the app's private files directory,
 * creating the folder and file when needed. Before each append it deletes a log that has grown
 * past 5 whole megabytes. It also recreates the file when its first line differs from a version
 * header built from the installed package's version name, so the log always opens with the running
 * version. Exceptions raised inside are caught and printed rather than passed to the caller.
 */
package app.backup;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Logger {

	
	public static void log(Context context, String log) {
		
		try {

			File root = context.getFilesDir();
			File subDirectory = new File(root, "Applogger");
			if (!subDirectory.exists()) {
				subDirectory.mkdir();
			}

			File logFile = new File(subDirectory, "ibackup_log.txt");

			File tmpFile = new File(subDirectory, "ibackup_test.txt");

			// Integer division rounds down, so a file just under 6 MB counts as 5 and is kept;
			// deletion starts at 6291456 bytes.
			long lengthInMB = logFile.length() / (1024 * 1024);

			// Stays empty if the package lookup fails, and the header then ends with " : " and no
			// version.
			String version = "";
			try {
				PackageInfo pInfo = context.getPackageManager().getPackageInfo(
						context.getPackageName(), 0);
				version = pInfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			try {
				// delete old log if size exceeds 5 mb
				if (logFile.exists() && lengthInMB > 5) {
					logFile.delete();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				if (!logFile.exists()) {
					try {
						// createNewFile returns false if the file already exists by now; the entry
						// is then dropped without writing.
						if (!logFile.createNewFile()) {
							return;
						}
						BufferedWriter buf = new BufferedWriter(new FileWriter(
								logFile, true));
						buf.append("IBackup Version").append(" : ")
								.append(version);
						buf.newLine();
						buf.append("-----------------------");
						buf.newLine();
						buf.newLine();
						buf.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				if (logFile.exists()) {

					if (tmpFile.exists()) {
						tmpFile.renameTo(logFile);
					}

					try {

						BufferedReader br = new BufferedReader(new FileReader(
								logFile));

						try {
							PackageInfo pInfo = context
									.getPackageManager()
									.getPackageInfo(context.getPackageName(), 0);
							version = pInfo.versionName;
						} catch (PackageManager.NameNotFoundException e) {
							e.printStackTrace();
						}

						String ver = "";
						// Must equal the header written when the file is created, ignoring case,
						// or every call would wipe and restart the log.
						ver = "IBackup Version : " + version;

						// start a new log when the version header differs
						String firstLine;
						// The finally closes the reader even if readLine throws. An empty file
						// gives null, which never equals the header, so the file is restarted with
						// a header.
						try {
							firstLine = br.readLine();
						} finally {
							br.close();
						}
						if (!ver.equalsIgnoreCase(firstLine)) {

							// The file gets a fresh header only when deletion succeeds; otherwise
							// the old content stays and the entry is appended below it.
							if (logFile.delete()) {
								try {
									PackageInfo pInfo = context
											.getPackageManager()
											.getPackageInfo(
													context.getPackageName(), 0);
									version = pInfo.versionName;
								} catch (PackageManager.NameNotFoundException e) {
									e.printStackTrace();
								}
								logFile.createNewFile();
								try {
									BufferedWriter buf = new BufferedWriter(
											new FileWriter(logFile, true));
									buf.append("IBackup Version : " + version);
									buf.newLine();
									buf.append("-----------------------");
									buf.newLine();
									buf.newLine();
									buf.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}

						}

					} catch (IOException e) {
						e.printStackTrace();

					}

				} else {

					// Reached when the file still does not exist, for example after creation
					// failed with an IOException; nothing is written.
					return;
				}
			} catch (Exception io) {
				io.printStackTrace();
				return;
			}
			
			BufferedWriter buf = null;
			try {
				// Append mode keeps the header and earlier entries and adds this one at the end.
				buf = new BufferedWriter(new FileWriter(logFile, true));
				Date date = new Date();
				// Used as the timestamp if formatting throws; the pattern gives the day name,
				// year/month/day, 24-hour time and zone abbreviation.
				String dateStr = "@";
				try {
					dateStr = new SimpleDateFormat(
							"E yyyy/MM/dd HH:mm:ss zzz").format(date);
				} catch (Exception e) {
						e.printStackTrace();
				}
				buf.append(dateStr).append(" : ").append(log);
				buf.newLine();

			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Closing flushes the buffered entry; the line reaches the file only here.
				try {
					if (buf != null) {
						buf.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
}
