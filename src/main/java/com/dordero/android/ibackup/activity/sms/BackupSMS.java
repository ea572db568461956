/*
 * Backs up the device's text messages. It reads them from the SMS content provider, writes them as
 * XML to the app's folder on external storage, and starts SMSBackupService with the file's path.
 * backupSMS collects the distinct thread ids with their message counts, then queries each thread's
 * messages into SMSInfo records. createXMLAndUpload groups those records under one SMSThread
 * element per thread. The two methods share the threadId, msgCount and smsList fields, so
 * createXMLAndUpload depends on backupSMS filling them first.
 */
package com.dordero.android.ibackup.activity.sms;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import com.dordero.android.ibackup.activity.BaseActivity;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BackupSMS extends BaseActivity {

	private Map<Integer, SMSInfo> map;

	/**
	 * Parallel to msgCount: position i in both lists describes the same thread.
	 */
	private List<String> threadId;

	private List<String> msgCount;

	private SMSInfo mSmsInfo;

	/**
	 * Each entry is a one-element map keyed by that message's position in this list, so entry j
	 * holds key j.
	 */
	private List<Map<Integer, SMSInfo>> smsList = new ArrayList<Map<Integer, SMSInfo>>();

	public void backupSMS() {

		/* Code for backing up of SMS starts here */
		smsList.clear();
		Uri mSmsQueryUri = Uri.parse("content://sms/conversations");
		Cursor mThreadCursor = getContentResolver().query(mSmsQueryUri, null, null, null, null);
		threadId = new ArrayList<String>();
		msgCount = new ArrayList<String>();
		threadId.clear();
		msgCount.clear();
		while (mThreadCursor.moveToNext()) {
			String threadid = mThreadCursor.getString(mThreadCursor.getColumnIndexOrThrow("thread_id"));
			// A thread id that repeats in the conversations cursor keeps only the msg_count from
			// its first row.
			if (!threadId.contains(threadid)) {
				threadId.add(threadid);
				msgCount.add(mThreadCursor.getString(mThreadCursor.getColumnIndexOrThrow("msg_count")));
			}
		}
		String threadIdToCompare = null;
		// index is not reset per thread, so all messages share one running sequence. Threads with
		// 3 and 2 messages give keys 0 to 4.
		int index = 0;
		for (int i = 0; i < threadId.size(); i++) {
			Uri mSmsUri = Uri.parse("content://sms/");
			// The list has no duplicates after the loop above, so every thread id is queried
			// exactly once.
			if (!threadId.get(i).equalsIgnoreCase(threadIdToCompare)) {
				Cursor mSmsCursor = getContentResolver().query(mSmsUri, null, "thread_id=" + threadId.get(i), null,
						null);
				if (null != mSmsCursor && mSmsCursor.getCount() != 0) {
					while (mSmsCursor.moveToNext()) {
						mSmsInfo = new SMSInfo();
						map = new HashMap<Integer, SMSInfo>();
						mSmsInfo.setEventID(mSmsCursor.getString(mSmsCursor.getColumnIndexOrThrow("_id")));
						mSmsInfo.setThreadId(mSmsCursor.getString(mSmsCursor.getColumnIndexOrThrow("thread_id")));
						mSmsInfo.setAddress(mSmsCursor.getString(mSmsCursor.getColumnIndexOrThrow("address")));
						// A null person column is stored as "Unknown".
						if (mSmsCursor.getString(mSmsCursor.getColumnIndexOrThrow("person")) == null) {
							mSmsInfo.setContactName("Unknown");
						} else {
							mSmsInfo.setContactName(mSmsCursor.getString(mSmsCursor.getColumnIndexOrThrow("person")));
						}
						mSmsInfo.setDate(mSmsCursor.getString(mSmsCursor.getColumnIndexOrThrow("date")));
						mSmsInfo.setRead(mSmsCursor.getString(mSmsCursor.getColumnIndexOrThrow("read")));
						mSmsInfo.setStatus(mSmsCursor.getString(mSmsCursor.getColumnIndexOrThrow("status")));
						mSmsInfo.setType(mSmsCursor.getString(mSmsCursor.getColumnIndexOrThrow("type")));
						mSmsInfo.setBody(mSmsCursor.getString(mSmsCursor.getColumnIndexOrThrow("body")));
						map.put(index, mSmsInfo);
						smsList.add(map);
						index++;
					}
				}
				if (null != mSmsCursor) {
					mSmsCursor.close();
				}
			}
			threadIdToCompare = threadId.get(i);
		}

		// Every exception from building, writing or starting the service is printed and swallowed.
		// The returned XML is not used here.
		try {
			createXMLAndUpload(smsList, threadId, null);

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		mThreadCursor.close();
	}

	private String createXMLAndUpload(List<Map<Integer, SMSInfo>> smsList, List<String> threadId, String backupType)
			throws IllegalArgumentException, IllegalStateException {
		StringBuffer xmlContent = new StringBuffer();

		xmlContent.append("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>");
		xmlContent.append("\n");
		xmlContent.append("<Conversations>");
		xmlContent.append("\n");
		for (int i = 0; i < threadId.size(); i++) {
			xmlContent.append("<SMSThread threadId=" + "\"" + threadId.get(i) + "\"" + " msgCount=" + "\""
					+ msgCount.get(i) + "\"" + ">");
			xmlContent.append("\n");
			// For each thread, every stored message is scanned and matched by thread id, so the
			// work grows with threads times messages.
			for (int j = 0; j < smsList.size(); j++) {
				Map<Integer, SMSInfo> smsMap = smsList.get(j);
				if (null == smsMap) {
					continue;
				}
				// get(j) finds the record because entry j was stored under key j.
				SMSInfo info = smsMap.get(j);
				// Ids are compared as integers. A non-numeric id throws NumberFormatException,
				// which reaches the catch-all in backupSMS.
				if (Integer.parseInt(threadId.get(i)) == Integer.parseInt(info.getThreadId())) {
					if (info.getBody() == null) {
						info.setBody("");
					}
					// Newlines in a multi-line body become spaces before escaping, so "hi\nthere"
					// is written as "hi there". A single-line body is escaped as it is.
					if (info.getBody().split("\n").length > 1) {
						String bodStr = escapeXmlAttribute(info.getBody().replaceAll("\n", " "));
						xmlContent.append("<SMS eventid=" + "\"" + info.getEventID() + "\"" + " address=" + "\""
								+ escapeXmlAttribute(info.getAddress()) + "\"" + " body=" + "\"" + bodStr + "\"" + " type=" + "\""
								+ info.getType() + "\"" + " status=" + "\"" + info.getStatus() + "\"" + " read="
								+ "\"" + info.getRead() + "\"" + " date=" + "\"" + info.getDate() + "\"" + "/>");
						xmlContent.append("\n");
					} else {
						xmlContent.append("<SMS eventid=" + "\"" + info.getEventID() + "\"" + " address=" + "\""
								+ escapeXmlAttribute(info.getAddress()) + "\"" + " body=" + "\""
								+ escapeXmlAttribute(info.getBody()) + "\"" + " type=" + "\"" + info.getType()
								+ "\"" + " status=" + "\"" + info.getStatus() + "\"" + " read=" + "\""
								+ info.getRead() + "\"" + " date=" + "\"" + info.getDate() + "\"" + "/>");
						xmlContent.append("\n");
					}
				}
			}
			xmlContent.append("</SMSThread>");
			xmlContent.append("\n");
		}
		xmlContent.append("</Conversations>");

		try {
			File extstorage = Environment.getExternalStorageDirectory();
			File folder = new File((extstorage.getAbsolutePath() + "/Android/data/"
					+ getApplication().getPackageName() + "/sms"));
			if (!folder.exists()) {
				folder.mkdirs();
			}
			// The file is overwritten on each backup at Android/data/<package>/sms/sms.xml under
			// external storage, the same path sent to the service as the "filename" extra.
			FileWriter fw = new FileWriter(folder + "/sms.xml");
			fw.write(xmlContent.toString());
			fw.flush();
			fw.close();
			// start smsbackupservice here
			Intent intent = new Intent(getApplicationContext(), SMSBackupService.class);
			intent.putExtra("filename", (extstorage.getAbsolutePath() + "/Android/data/"
					+ getApplication().getPackageName() + "/" + "sms" + "/sms.xml"));

			startService(intent);

		} catch (Exception e) {
			// Failures while writing the file or starting the service are rethrown as
			// IllegalStateException wrapping the cause.
			throw new IllegalStateException(e);
		}
		return xmlContent.toString();
	}

	private static String escapeXmlAttribute(String value) {
		if (value == null) {
			return null;
		}
		// & is replaced first so that entities added by later replacements are not escaped again;
		// for example a<b&c becomes a&lt;b&amp;c. A null value is returned as null, and string
		// concatenation in the caller writes it as the text null.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&apos;");
	}

}
