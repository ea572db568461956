/*
 * Appends timestamped lines to a text log in an Applogger folder under the app's internal files
 * directory. Each call of log works only from what is on disk: it deletes an oversized log,
 * creates a missing one with a version header, recreates the file when its first line names
 * another app version, and then appends one line. Nothing is kept in memory between calls.
 * Exceptions raised inside are caught and printed rather than passed to the caller.
 */
package com.dordero.android.ibackup.activity.util;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AppLogger
{
    public static void log(final Context ctx, String logMessage)
    {
        try
        {
            File root = ctx.getFilesDir();
            File outFile;
            File outTest;

            File dir = new File(root, "Applogger");
            if (!dir.exists())
            {
                dir.mkdir();
            }
            outFile = new File(dir, "ibackup_log.txt");
            outTest = new File(dir, "ibackup_test.txt");

            long lengthInBytes = outFile.length();
            // Integer division rounds the size down to whole MiB, so a 5.9 MiB file counts as 5
            // and is kept; deletion only starts once the file reaches 6 MiB.
            long megaBytes = lengthInBytes / (1024 * 1024);

            String versionName = "";

            try
            {
                versionName = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
            }
            catch (PackageManager.NameNotFoundException e1)
            {
                e1.printStackTrace();
            }

            try
            {
                if (outFile.exists() && megaBytes > 5)
                {
                    outFile.delete();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            // Reached for a first log, or right after the size check removed the file; the header
            // written here is the same text that the version check below compares against, so a
            // fresh file passes that check.
            if (!outFile.exists())
            {

                try
                {
                    if (outFile.createNewFile())
                    {
                        BufferedWriter out = new BufferedWriter(new FileWriter(outFile, true));
                        out.append("IBackup Version").append(" : ").append(versionName);
                        out.newLine();
                        out.append("-----------------------");
                        out.newLine();
                        out.newLine();
                        out.close();
                    }
                    else
                    {
                        // createNewFile returns false when the file already exists, and in that
                        // case this message is dropped and nothing is written.
                        return;
                    }

                }
                catch (IOException e)
                {
                    e.printStackTrace();

                }
            }

            if (outFile.exists())
            {
                // If ibackup_test.txt exists, it is renamed onto the log's name before reading, so
                // when the rename succeeds its first line is what the version check sees.
                if (outTest.exists())
                {
                    outTest.renameTo(outFile);
                }

                BufferedReader reader = null;
                try
                {
                    reader = new BufferedReader(new FileReader(outFile));

                    try
                    {
                        versionName = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
                    }
                    catch (PackageManager.NameNotFoundException e1)
                    {
                        e1.printStackTrace();
                    }


                    String lineJustFetched = null;

                    // Runs at most once: both branches break, so only the file's first line is
                    // ever read.
                    while (true)
                    {

                        lineJustFetched = reader.readLine();
                        // Recreate the log when its header names another app version
                        String line = "IBackup Version : " + versionName;

                        // readLine returns null for an empty file, and equalsIgnoreCase(null) is
                        // false, so an empty log is also recreated with a header.
                        if (!line.equalsIgnoreCase(lineJustFetched))
                        {

                            // If the delete fails, the old file stays and the message is still
                            // appended to it below.
                            if (outFile.delete())
                            {
                                try
                                {
                                    versionName = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
                                }
                                catch (PackageManager.NameNotFoundException e1)
                                {
                                    e1.printStackTrace();
                                }

                                outFile.createNewFile();

                                try
                                {
                                    BufferedWriter out = new BufferedWriter(new FileWriter(outFile, true));
                                    out.append("IBackup Version : " + versionName);
                                    out.newLine();
                                    out.append("-----------------------");
                                    out.newLine();
                                    out.newLine();
                                    out.close();
                                }
                                catch (IOException e)
                                {
                                    e.printStackTrace();
                                }
                            }

                            break;
                        }
                        else
                        {
                            break;
                        }
                    }
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    if (reader != null)
                        reader.close();
                }

                BufferedWriter out = null;

                try
                {

                    // Opened in append mode after the reader is closed, so the entry goes after
                    // the header and any earlier entries.
                    out = new BufferedWriter(new FileWriter(outFile, true));


                    String msgTime = "@";

                    try
                    {
                        Date now = new Date();

                        // The pattern gives the abbreviated weekday, the date as year/month/day,
                        // 24-hour time and the zone name; if formatting throws, the entry starts
                        // with "@" instead.
                        SimpleDateFormat sdfDate = new SimpleDateFormat("E yyyy/MM/dd HH:mm:ss zzz");
                        msgTime = sdfDate.format(now);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }


                    // Each entry is a single line made of the timestamp, " : ", and then the
                    // message exactly as given.
                    out.append(msgTime).append(" : ").append(logMessage);

                    out.newLine();

                }
                catch (IOException e)
                {
                    e.printStackTrace();

                }
                finally
                {
                    if (out != null)
                        out.close();
                }
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

}
