/*
 * Writes the contacts picked by a parallel boolean list into one vCard file on a background
 * thread, then tells a listener. The constructor prepares the output path right away, before
 * execute is called. doInBackground collects the selected contacts and passes them, with that
 * path, to VcardExporter. onPostExecute then calls onShareReady on the main thread. setActivity
 * swaps the listener; when it is null, nobody is notified.
 */
package com.dordero.android.ibackup.activity.phone;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;

import app.model.Contact;
import app.model.VcardExporter;

public class ExportTask extends AsyncTask<Void, Void, Void>
{
  Context myCon;
  ShareListener shareInterface;
  ArrayList<Boolean> selectedList;
  ArrayList<Contact> contactList;
  String strversion;
  boolean isMyPhone;
  String path;
  /**
   * Only exportContacts' return value sets this, so it stays false unless the export actually ran.
   */
  boolean success = false;

  interface ShareListener
  {
    void onShareReady();
  }

  ExportTask(Context context, ShareListener shareInterface,
      ArrayList<Boolean> selectedList, ArrayList<Contact> contactList, String strversion,
      boolean isMyPhone)
  {
    this.myCon = context;
    this.shareInterface = shareInterface;
    this.selectedList = selectedList;
    this.contactList = contactList;
    this.strversion = strversion;
    this.isMyPhone = isMyPhone;
    // Resolves to <external storage>/Android/data/<package name>/vcard, the folder for this app's
    // package.
    String str_path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + context.getPackageName()
        + "/vcard";
    File vcardDir = new File(str_path);
    if (!vcardDir.exists())
      vcardDir.mkdirs();

    File file = new File(str_path + "/contacts.vcf");

    // Deleting the old contacts.vcf means no earlier export is left at the path if this run writes
    // nothing.
    if (file.exists())
    {
      file.delete();
    }
    path = file.getAbsolutePath();

  }

  /**
   * Returns the target path even when generation did not run or failed, so callers should check
   * success.
   */
  String getPath()
  {
    return path;
  }

  void setActivity(ShareListener shareInterface)
  {
    this.shareInterface = shareInterface;
  }

  /**
   * selectedList is parallel to contactList. success stays false when nothing is selected, the task
   * is cancelled, or an exception is swallowed.
   */
  @Override
  protected Void doInBackground(Void... params)
  {
    try
    {
      ArrayList<Contact> getList_tmp = null;

      getList_tmp = new ArrayList<Contact>();
      ArrayList<Integer> posArr = new ArrayList<Integer>();

      for (int i = 0; i < selectedList.size(); i++)
      {
        if (selectedList.get(i))
          posArr.add(i);
      }
      // Cancellation is checked before gathering and again before exporting, but not during the
      // export itself.
      if (posArr.size() > 0 && !isCancelled())
      {
        for (int i = 0; i < posArr.size(); i++)
        {
          getList_tmp.add(contactList.get(posArr.get(i)));
        }
        if (!isCancelled())
        {
          VcardExporter vcard = new VcardExporter(myCon);
          // The task passes itself as the last argument, together with the Context, the chosen
          // contacts, the path, strversion and isMyPhone.
          success = vcard.exportContacts(myCon, getList_tmp, path, strversion,
              isMyPhone, this);
        }
      }

    }

    catch (Exception e)
    {
    }

    return null;
  }

  @Override
  protected void onPostExecute(Void result)
  {
    super.onPostExecute(result);
    // This runs after any outcome except cancellation, so a listener is told even when success is
    // false.
    if (shareInterface != null)
      shareInterface.onShareReady();
  }

  @Override
  protected void onCancelled()
  {
    super.onCancelled();

  }

}
