/*
 * Runs a one-screen "backup all" flow that queues every photo, and every video when enabled, as a
 * row in the local uploadinfo table, then moves to the file list. The backup button starts
 * BackupAllTask, whose background step runBackup sets the "isbackup" preference, starts a worker
 * thread for insertMediaRows, and checks whether calendar events and contacts exist. Toasts for
 * empty categories are sent through two handlers, so background code never touches the UI
 * directly. insertUploadRow and the finally block of insertMediaRows share databaseHelper,
 * database and insertHelper: the first row opens a transaction and the finally block commits it. A
 * loader over the fileinfo table at folder "/" runs while the progress dialog opened in onCreate
 * is showing, and onLoadFinished dismisses that dialog.
 */
package com.dordero.android.ibackup.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.backup.AppPreferences;
import app.dao.ShortcutDatabase;
import app.backup.ThumbnailChecksum;
import app.backup.Utility;

import java.io.File;
import java.util.ArrayList;

import app.cursor.BrowseCursor;

import com.dordero.android.ibackup.activity.database.DbFileInfo;

/**
 * Backup all progress screen.
 */
public class WelcomeBackupAllActivity extends BaseActivity implements
		LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {

	/** The insert helper. */
	DatabaseUtils.InsertHelper insertHelper = null;

	/** The auto upload button. */
	private ImageButton autoUploadButton;

	/** The Files button. */
	private ImageButton filesButton;

	/** The Settings button. */
	private ImageButton settingsButton;

	/** The calendar layout. */
	RelativeLayout calendarLayout;

	/** The backup all button. */
	private ImageButton backupAllButton;

	/** The backuprunning. */
	private boolean backupRunning = false;

	/** The file loader. */
	public BrowseCursor fileLoader = null;

	/** The query. */
	private String query = "";

    /**
     * The progress dialog.
     * progress dialog shown when view starts
     */
	private ProgressDialog progressDialog = null;

	/** The photo and video counts. */
	private int photoCount = 0, videoCount = 0;

	/** The drive name. */
	String driveName = "";

	/** The drive path. */
	String drivePath = "";

	/** The device id. */
	String accountId = "";

	/** The device model. */
	String deviceModel = "";

	/** The worker thread. */
	Thread workerThread = null;

	/** The db. */
	ShortcutDatabase databaseHelper = null;
    /**
     * Opened lazily by insertUploadRow and used by the finally block of insertMediaRows to commit;
     * it is never set back to null, so later runs reuse the same connection.
     */
    SQLiteDatabase database = null;

    /**
     * Contacts enable flag/checked
     */
     private Boolean contactsEnabled = true;

    /**
     * Photo enable flag/ready for backup
     */
    private Boolean photosEnabled = contactsEnabled;

    /**
     * Video enabled flag/ready for backup
     */
    private Boolean videosEnabled = photosEnabled;

    /**
     * Calendar enabled flag/ready for back up
     */
    private Boolean calendarEnabled = videosEnabled;

    /**
     * Autoupload enable flag
     */
     private boolean autoUploadEnabled = false;

	/** The extras. */
	Bundle extras;

	/**
	 * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
	 * creates the activity; runBackup, running on the AsyncTask thread, can therefore request
	 * toasts through it.
	 */
	public Handler emptyCategoryHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// msg.obj is the category string that runBackup sends; the match ignores case, and any
			// other string shows nothing.
			String message = (String) msg.obj;
			try {
				if (message.equalsIgnoreCase("calendar")) {
					Utility.showShortToast(getApplicationContext(), "No Calendar Events found");
				}
				if (message.equalsIgnoreCase("contact")) {
					Utility.showShortToast(getApplicationContext(),
							"Address book is empty");
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Ignores msg.obj and decides from the photoCount and videoCount fields, which insertMediaRows
	 * only sets when its cursor has rows. For example, 12 photos and no videos show only "No
	 * videos", and that toast also appears when videos are disabled because videoCount stays 0.
	 */
	Handler emptyMediaHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (photoCount <= 0) {
                Utility.showShortToast(getApplicationContext(), "No photos");
			}
			if (videoCount <= 0) {
                Utility.showShortToast(getApplicationContext(), "No videos");

			}
		}
	};

	/**
	 * Checks for contacts/checked
     *
	 * @param context
	 *            the context
	 * @return the boolean
	 */
	public static boolean hasContacts(Context context) {
		// Only the row ids are requested, because the method counts rows and never reads columns;
		// "deleted=0" leaves out raw contacts that are flagged as deleted.
		final String[] PROJECTION2 = new String[] { ContactsContract.RawContacts._ID, ContactsContract.RawContacts.CONTACT_ID };
		boolean contacts = false;

		Uri uri = ContactsContract.RawContacts.CONTENT_URI;
		Cursor res = context.getContentResolver().query(uri, PROJECTION2, "deleted=0", null, null);
		// Returns true only when the provider returned a cursor that has at least one row; a null
		// cursor counts as no contacts.
		if (res != null && res.getCount() > 0) {
			if (res.moveToFirst()) {
				contacts = true;
			}
		}
		// The cursor is closed in every case where one was returned, whether it had rows or not.
		if (res != null) {
			res.close();
		}
		return contacts;
	}

	/**
	 * Checks for calendar events/checked
	 *
	 * @param context
	 *            the context
	 * @return the boolean
	 */
	public static Boolean hasCalendarEvents(Context context) {
		boolean calendar = false;
		Cursor cursor = null;
        String type;
        String name;
        // Account column names depend on the platform level: ICE_CREAM_SANDWICH and later use
        // account_type and account_name, earlier levels use _sync_account_type and ownerAccount.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            type = "account_type";
            name = "account_name";
        } else {
            type = "_sync_account_type";
            name = "ownerAccount";
        }

    	String [] PROJECTION = new String[] {
				"_id", type,
                name,
				"title", "eventLocation", "description",
                "eventTimezone", "rrule", "hasAlarm", "dtstart",
                "dtend", "calendar_id"};

        // A null selection asks for every event; queryCalendar tries two provider authorities and
        // may return null.
        cursor = queryCalendar(PROJECTION, null, "events", context);
		// Only the row count decides the result; the projected columns are never read.
		if (cursor != null && cursor.getCount() > 0) {
			calendar = true;
		}
		if (cursor != null) {
			cursor.close();
		}
		return calendar;
	}

	// start backup of all categories
	/**
	 * Run backup.
	 *
	 * @param context
	 *            the context
	 */
	private void runBackup(Context context) {
		// The non-short-circuit | unboxes all four flags, and the body runs if any one of them is
		// true.
		if (contactsEnabled | calendarEnabled | photosEnabled | videosEnabled) {
			// The "isbackup" preference is written before any category is processed, so it is set
			// even if every category turns out to be empty.
			SharedPreferences.Editor editor_isbackup = AppPreferences.getPreferences().edit();
			editor_isbackup.putBoolean("isbackup", true);
			editor_isbackup.apply();

			// insertMediaRows reads this field from the worker thread, so it must be set before
			// startInsertThread; for example, model "Pixel 5" and account "abc" give "Pixel
			// 5_abc".
			driveName = deviceModel + "_" + accountId;
			drivePath = "/";

			if (photosEnabled) {
				try {
					Thread.sleep(0);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Only the "photo" category is started, and that pass also inserts videos when
				// videosEnabled is set. runBackup goes on to calendar and contacts without waiting
				// for the thread.
				startInsertThread("photo");
			}

			// When there are no events, "calendar" is posted to emptyCategoryHandler instead,
			// which shows a toast on the handler's thread.
			if (calendarEnabled) {
				if (hasCalendarEvents(getApplicationContext())) {
					onCalendarReady();
				} else {
					Message msg = new Message();
					String message = "calendar";
					msg.obj = message;
					emptyCategoryHandler.sendMessage(msg);
				}
			}
			try {
				Thread.sleep(0);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			// Contacts follow the same pattern as the calendar: onContactsReady runs when rows
			// exist, and otherwise "contact" is posted for a toast.
			if (contactsEnabled) {
				if (hasContacts(getApplicationContext())) {
					if (photosEnabled | calendarEnabled | videosEnabled) {
						try {
							Thread.sleep(0);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

					onContactsReady();
				} else {
					Message msg = new Message();
					String message = "contact";
					msg.obj = message;
					emptyCategoryHandler.sendMessage(msg);
				}
			}
		}

	}

    /**
     * Called when calendar events are available for backup.
     */
    protected void onCalendarReady() {
    }

    /**
     * Called when contacts are available for backup.
     */
    protected void onContactsReady() {
    }

	// insert media records
	private void insertMediaRows(String category) {
		/**
		 * Path where the media content will be stored.
		 */
		String drivePathImage;
		// Sets the root folder for each category; for example, driveName "Pixel 5_abc" gives
		// "/Pixel 5_abc/Photos", and any category other than photo or video gives an empty root.
		if (category.equals("photo")) {
			drivePathImage = "/" + driveName + "/Photos";
		} else if (category.equals("video")) {
			drivePathImage = "/" + driveName + "/Videos";
		} else {
			drivePathImage = "";
		}
		int rowscount = 0;
		Cursor cursor = null, videoCursor = null;
		try {
			// For "photo" both cursors are opened when videos are enabled, so one pass covers both
			// media kinds; "video" opens only the video cursor.
			if (category.equals("photo")) {
				cursor = queryImages();
				if (videosEnabled) {
					videoCursor = queryVideos();
				}
			} else if (category.equals("video")) {
				videoCursor = queryVideos();
			}

			// check if have any records
			if (cursor != null) {
				if (cursor.getCount() > 0 && cursor.moveToFirst()) {
					// Set to the full row count of the cursor, however many of those rows are
					// later inserted successfully.
					photoCount = cursor.getCount();
					// Column indexes are looked up once, before the loop, and reused for every
					// row.
					int bucketNameIndex = cursor.getColumnIndex("bucket_display_name");
					int bucketIdIndex = cursor.getColumnIndex("bucket_id");
					int realPathIndex = cursor.getColumnIndex("_data");
					int idIndex = cursor.getColumnIndex("_id");
					do {
						// a row that fails (no path, unreadable file) is skipped
						try {
						String bucket = cursor.getString(bucketNameIndex);
						// The bucket id is read but its value is not kept.
						cursor.getString(bucketIdIndex);
						String realPath = cursor.getString(realPathIndex);
						String id = cursor.getString(idIndex);

						// check
						if (realPath.indexOf("/DCIM/") != -1) {
							// Any file whose path contains /DCIM/ goes under bucket "Camera",
							// whatever bucket name MediaStore reports.
							bucket = "Camera";
						}
						Uri u = Uri.fromFile(new File(realPath));
						// Takes the text after the last slash; for example,
						// "/storage/emulated/0/DCIM/Camera/IMG_1.jpg" gives "IMG_1.jpg", and with
						// bucket "Camera" the destination becomes "/Pixel 5_abc/Photos/Camera".
						String filename = realPath.substring(realPath.lastIndexOf("/") + 1);
						String contentMime = Utility.getMimeTypeFromPath(filename);
						String contentLength = Utility.getFileLengthString(realPath);
						String md5Value = ThumbnailChecksum.computeChecksum(getApplicationContext(),
								realPath, id, Utility.getMimeTypeFromPath(realPath));
						int orientation = Utility.getImageRotation(getApplicationContext(), u);

						String destPath;
						// Joins root and bucket with exactly one slash; an empty root gives "/"
						// plus the bucket.
						if (drivePathImage.endsWith("/")) {
							destPath = drivePathImage + bucket;
						} else {
							destPath = drivePathImage + "/" + bucket;
						}

						// The order of entries must match the indexes 0 to 11 that insertUploadRow
						// binds, for example index 8 as the image or video flag and index 9 as the
						// checksum.
						ArrayList<String> contentListArray = new ArrayList<String>();
						contentListArray.add(filename);// filename
						contentListArray.add(realPath);// src path
						contentListArray.add(destPath);// dest path
						contentListArray.add(orientation + "");// orientation
						contentListArray.add(contentLength);// file size
						contentListArray.add("0");// backup status

						// adding current time formatting
						contentListArray.add(Utility.formatCurrentDate("yyyy-MM-dd"));
						contentListArray.add("1");// isbackupall

						// check the type
						if (contentMime.indexOf("image") != -1) {
							// "0" marks an image MIME type and "1" anything else; insertUploadRow
							// sets isphoto from this value.
							contentListArray.add("0");
						} else {
							contentListArray.add("1");
						}

						contentListArray.add(md5Value);// md5
						contentListArray.add(AppPreferences.getPreferences().getString("username", ""));
						contentListArray.add("0");// isautoupload
						// The count goes up before the insert, and insertUploadRow swallows its
						// own errors, so rows that failed to insert are counted too.
						rowscount++;
						// insert row
						insertUploadRow(contentListArray);
						} catch (Exception e) {
							e.printStackTrace();
						}
					} while (cursor.moveToNext());
				}
			}

			// videos cursor checking
			if (videosEnabled && videoCursor != null && videoCursor.getCount() > 0 && videoCursor.moveToFirst()) {
				// Like photoCount, this is the cursor's row count, not the number of rows
				// inserted.
				videoCount = videoCursor.getCount();
				int videoBucketNameIndex = videoCursor.getColumnIndex("bucket_display_name");
				int videoBucketIdIndex = videoCursor.getColumnIndex("bucket_id");
				int videoRealPathIndex = videoCursor.getColumnIndex("_data");
				int videoIdIndex = videoCursor.getColumnIndex("_id");

				do {
					try {
					String bucket = videoCursor.getString(videoBucketNameIndex);
					videoCursor.getString(videoBucketIdIndex);
					String realPath = videoCursor.getString(videoRealPathIndex);
					String id = videoCursor.getString(videoIdIndex);

					// check
					if (realPath.indexOf("/DCIM/") != -1) {
						// The same /DCIM/ rule as for photos puts camera videos under "Camera".
						bucket = "Camera";
					}

					Uri u = Uri.fromFile(new File(realPath));
					String filename = realPath.substring(realPath
							.lastIndexOf("/") + 1);

					String contentMime = Utility.getMimeTypeFromPath(filename);
					String contentLength = Utility.getFileLengthString(realPath);
					String md5Value = ThumbnailChecksum.computeChecksum(
							getApplicationContext(), realPath, id,
							Utility.getMimeTypeFromPath(realPath));

					int orientation = Utility.getImageRotation(
							getApplicationContext(), u);

					// Video rows always go under the Videos folder, whichever category this call
					// was started with.
					String videoDrivePath = "/" + driveName + "/Videos";
					String destPath;
					if (videoDrivePath.endsWith("/")) {
						destPath = videoDrivePath + bucket;
					} else {
						destPath = videoDrivePath + "/" + bucket;
					}

					ArrayList<String> contentListArray = new ArrayList<String>();
					contentListArray.add(filename);// filename
					contentListArray.add(realPath);// src path
					contentListArray.add(destPath);// dest path
					contentListArray.add(orientation + "");// orientation
					contentListArray.add(contentLength);// file size
					contentListArray.add("0");// backup status

					// adding current time formatting
					contentListArray.add(Utility.formatCurrentDate("yyyy-MM-dd"));
					contentListArray.add("1");// isbackupall

					// check the type
					if (contentMime.indexOf("image") != -1) {
						// A video whose file name maps to an image MIME type would still be
						// flagged as an image here, because the flag is taken from the MIME type,
						// not from the cursor it came from.
						contentListArray.add("0");
					} else {
						contentListArray.add("1");
					}

					contentListArray.add(md5Value);// md5
					contentListArray.add(AppPreferences.getPreferences().getString("username", ""));
					contentListArray.add("0");// isautoupload
					rowscount++;
					// insert row
					insertUploadRow(contentListArray);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} while (videoCursor.moveToNext());
			}

			if (cursor != null) {
				cursor.close();
			}
			if (videoCursor != null) {
				videoCursor.close();
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (videoCursor != null) {
				videoCursor.close();
			}
			// commit the transaction opened by insertUploadRow
			try {
				// Closes the helper, marks the transaction that insertUploadRow began as
				// successful, and ends it. Resetting insertHelper and databaseHelper makes the
				// next insert open a new transaction. If no row was inserted, database or
				// insertHelper may be null, and the empty catch absorbs the resulting error.
				insertHelper.close();
				database.setTransactionSuccessful();
				database.endTransaction();
				insertHelper = null;
				databaseHelper = null;
			} catch (Exception e) {
			}
		}

		// The row count travels as a boxed Integer in msg.obj, but emptyMediaHandler reads only
		// the two count fields.
		Message msg = new Message();
		msg.obj = rowscount;
		emptyMediaHandler.sendMessage(msg);
	}

    /**
     * the calendar cursor query
     * @param projection - calendar cursor columns
     * @param sel - defaults to null
     * @param backupCategory - 'events' for calendar events
     * @param context - the application context
     * @return the cursor, or null if neither provider answered
     */
    private static Cursor queryCalendar(String[] projection, String sel,
        String backupCategory, Context context) {

        Cursor cursor = null;
        Uri uri = Uri.parse("content://calendar/" + backupCategory);

        try {
            cursor = context.getContentResolver().query(uri, projection, sel,
                    null, null);
        } catch (IllegalArgumentException e) {
            cursor = null;
        }
        if (cursor == null) {
            uri = Uri.parse("content://com.android.calendar/" + backupCategory);
            try {
                cursor = context.getContentResolver().query(uri, projection,
                        sel, null, null);
            } catch (IllegalArgumentException e) {
                cursor = null;
            }
        }
        return cursor;
    }

    /**
     * Query for the photo images
     * @return - query results for photos
     */
    private Cursor queryImages() {
        Cursor photoCursor = null;
        try {
            String[] PROJECTION = new String[] { "_id", "bucket_id", "_data",
                    "bucket_display_name" };

            Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            // Empty selection and sort strings ask for every external image in the provider's
            // default order; any exception leaves the cursor null, which insertMediaRows treats as
            // having nothing to insert.
            photoCursor = getContentResolver().query(imageUri, PROJECTION, "",null, "");
        } catch (Exception e) {
        }

        return photoCursor;
    }
    /**
     * query for the videos
     * @return - query results for videos
     */
    private Cursor queryVideos() {
        Cursor videoCursor = null;
        try {

            String[] videoPROJECTION = new String[] { "_id", "bucket_id",
                    "_data", "bucket_display_name" };
            Uri imgUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            videoCursor = getContentResolver().query(imgUri, videoPROJECTION, "", null,
                    "");
        } catch (Exception e) {
        }

        return videoCursor;
    }

    /**
	 * Open dashboard.
	 */
	private void openDashboard() {
		// finish removes this screen, so going back from the dashboard does not return here.
		Intent backupIntent = new Intent(WelcomeBackupAllActivity.this,
				DashboardActivity.class);
		startActivity(backupIntent);
		finish();
	}

	/**
	 * Open file list.
	 */
	private void openFileList() {
        // Marks that a backup-all run was started, before control leaves for the file list.
        SharedPreferences.Editor editor_isbackupallinitiated = AppPreferences.getPreferences().edit();
		editor_isbackupallinitiated.putBoolean("backupallinitiated", true);
		editor_isbackupallinitiated.apply();

		Intent fileList = new Intent(getApplicationContext(),
				FileListActivity.class);
		fileList.putExtra("drivename", driveName);
		// drivepath here is "/" plus driveName, while the Files button passes plain "/".
		fileList.putExtra("drivepath", "/" + driveName);
		fileList.putExtra("category", "welcome");
		startActivity(fileList);

		// Closes the progress dialog that onPreExecute showed before the activity finishes.
		dismissDialog();
		finish();
	}

	@Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The loader id and args are ignored; the loader always lists fileinfo rows at folder "/",
		// and the SQL is kept in the query field.
		DbFileInfo infoStr = new DbFileInfo(getApplicationContext());
		query = buildFileQuery("/");
		fileLoader = new BrowseCursor(getApplicationContext(), infoStr, query, null,"/", 0, null, null, null);

		return fileLoader;
	}

	/**
	 * Each call starts a new thread named "insertdata" and overwrites workerThread; nothing here
	 * joins or stops earlier threads.
	 */
	public void startInsertThread(String category) {
		Runnable insertThread = new Runnable() {
			@Override
			public void run() {
				insertMediaRows(category);
			}
		};

		workerThread = new Thread(insertThread, "insertdata");
		try {
			workerThread.start();
		} catch (Exception e) {

		}
	}

	/**
	 * Builds the file query.
	 * 
	 * @param referenceFolder
	 *            the path
	 * @return the string
	 */
	public String buildFileQuery(String referenceFolder) {
		// sqlEscapeString wraps the value in single quotes and doubles any quote inside it, so "/"
		// becomes '/'.
		String selection = "fileinfo.referencefolder=" + DatabaseUtils.sqlEscapeString(referenceFolder);
		// The LEFT JOIN keeps fileinfo rows that have no matching downloadinfo row, leaving
		// downloadfilestatus null. Rows are sorted with current-device entries first, then device
		// entries, then by file type, then by file name ignoring case.
		String query = "SELECT fileinfo._id,downloadinfo.downloadfilestatus,fileinfo.filename,"
				+ "fileinfo.contentlength,fileinfo.lastmodifieddate,fileinfo.filetype,"
				+ "fileinfo.hasthumbnail,fileinfo.version,fileinfo.referencefolder,"
				+ "fileinfo.devicetype,fileinfo.version,fileinfo.isdevice,fileinfo.isshortcut"
				+ " FROM fileinfo LEFT JOIN downloadinfo ON downloadinfo.referencefolder = fileinfo.referencefolder"
				+ " AND downloadinfo.filename = fileinfo.filename WHERE " + selection
				+ " ORDER BY fileinfo.iscurrentdevice DESC ,fileinfo.isdevice DESC ,fileinfo.filetype ,"
				+ "fileinfo.filename COLLATE NOCASE";

		return query;
	}

	/**
	 * Insert/upload row.
	 *
	 * @param contentListArray
	 *            the content list array
	 */
	public void insertUploadRow(ArrayList<String> contentListArray) {
		// The first call opens the writable database, begins a transaction and builds an
		// InsertHelper on uploadinfo; later calls reuse them while insertHelper is non-null.
		// Committing is left to the finally block in insertMediaRows.
		try {
			if (insertHelper == null) {
				if (databaseHelper == null) {
					databaseHelper = new ShortcutDatabase(
							getApplicationContext(), 48);
					databaseHelper.getWritableDatabase();
				}
				if (database == null) {
					database = databaseHelper.getWritableDatabase();
				}
				database.beginTransaction();
				insertHelper = new DatabaseUtils.InsertHelper(database,
						"uploadinfo");

			}

			// Clears the bindings of the previous row so the next bind calls start a new insert.
			insertHelper.prepareForInsert();

			// Each bind takes one position of the list built in insertMediaRows and writes it to
			// the column with the matching name.
			insertHelper.bind(insertHelper.getColumnIndex("uploadfilename"),
					contentListArray.get(0).toString());
			insertHelper.bind(insertHelper.getColumnIndex("uploadfilepath"),
					contentListArray.get(1).toString());
			insertHelper.bind(insertHelper.getColumnIndex("uploaddestpath"),
					contentListArray.get(2).toString());
			insertHelper.bind(insertHelper.getColumnIndex("uploadfileornt"),
					contentListArray.get(3).toString());
			insertHelper.bind(insertHelper.getColumnIndex("uploadfilesize"),
					contentListArray.get(4).toString());
			insertHelper.bind(insertHelper.getColumnIndex("uploadstatus"),
					contentListArray.get(5).toString());
			insertHelper.bind(insertHelper.getColumnIndex("uploaddatetime"),
					contentListArray.get(6).toString());
			insertHelper.bind(insertHelper.getColumnIndex("isbackupall"),
					contentListArray.get(7).toString());
			insertHelper.bind(insertHelper.getColumnIndex("uploadfilemime"),
					contentListArray.get(8).toString());
			insertHelper.bind(insertHelper.getColumnIndex("uploadfilemd5"),
					contentListArray.get(9).toString());
			insertHelper.bind(insertHelper.getColumnIndex("uploadusername"),
					contentListArray.get(10).toString());
			insertHelper.bind(insertHelper.getColumnIndex("uploadautoupload"),
					contentListArray.get(11).toString());

			// Position 8 is "0" for an image MIME type, so images get isphoto "1" and everything
			// else gets "0".
			if (contentListArray.get(8).toString().equals("0")) {
				insertHelper.bind(insertHelper.getColumnIndex("isphoto"), "1");
			} else {
				insertHelper.bind(insertHelper.getColumnIndex("isphoto"), "0");
			}

			// Any exception in setup, binding or execution is swallowed, so that row is dropped
			// without notice.
			insertHelper.execute();
		} catch (Exception e) {
		} finally {
			// The helper is closed after every row, whether or not the insert succeeded.
			insertHelper.close();
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

    /**
     * the list cursor query loader callback
     * @param loader  - results from the query
     * @param data - data results
     */
	@Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The message comes from the BrowseCursor that onCreateLoader built, and it is compared to
        // "SUCCESS" ignoring case.
        String msg = this.fileLoader.getResultMessage();
        dismissDialog();

        if (!msg.equalsIgnoreCase("SUCCESS")) {
        } else if (data.getCount() <= 0) {

        }
        if (msg.equalsIgnoreCase("SUCCESS")) {
            if (data.getCount() > 0) {
            }
        }

    }

	@Override
	public void onClick(View v) {
		// Only the auto-upload checkbox is routed here; the other buttons have their own listeners
		// set in onCreate.
		switch (v.getId()) {
        case R.id.image_autoupload:
            // Flips the flag and its checkbox image together, then saves the new state.
            if (autoUploadEnabled) {
                autoUploadButton.setImageResource(R.drawable.checkbox_gry_btn);
                autoUploadEnabled = false;
            }
            else {
                autoUploadButton.setImageResource(R.drawable.checkbox_green_btn);
                autoUploadEnabled =  true;
            }
            saveAutoUploadPref(autoUploadEnabled);
            break;
		}
	}

    /**
     * save the auto upload attribute for media
     * @param state
     */
    private void saveAutoUploadPref(boolean state) {
        // Uses the same preference file and "Autocameraupload" key that onCreate reads; commit
        // writes synchronously, unlike the apply calls used elsewhere in this activity.
        SharedPreferences prefs = getSharedPreferences(Utility.getPreferenceName(getApplicationContext()), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("Autocameraupload", state);
        editor.commit();
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, getClass().getName());
		setContentView(R.layout.welcome_backupall);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        calendarLayout = findViewById(R.id.layout_CalendarBtn);
        filesButton = findViewById(R.id.ImagebuttonFiles);
        settingsButton = findViewById(R.id.ImagebuttonSettings);
        backupAllButton = findViewById(R.id.backupAll_button);
		autoUploadButton = findViewById(R.id.image_autoupload);
		autoUploadButton.setOnClickListener(this);
		// Restores the checkbox from the saved preference, defaulting to unchecked when the key is
		// absent.
		SharedPreferences prefs = getSharedPreferences(Utility.getPreferenceName(getApplicationContext()), Context.MODE_PRIVATE);
		boolean isAutoUpload = prefs.getBoolean("Autocameraupload", false);
		autoUploadEnabled = isAutoUpload;
		//if Autocamera upload is true then set Green Check box button otherwise keep Grey.
		if(isAutoUpload){
			autoUploadButton.setImageResource(R.drawable.checkbox_green_btn);
		
		}else{
			autoUploadButton.setImageResource(R.drawable.checkbox_gry_btn);
		}


		backupAllButton.setEnabled(true);
		extras = getIntent().getExtras();
		getSupportActionBar().setTitle("SafeStore");
		getSupportActionBar().setIcon(R.drawable.home_icon_blue);

		// The account id and Build.MODEL are combined into driveName later, in runBackup and in
		// the Files button.
		accountId = Utility.getPhoneState(getApplicationContext());
		deviceModel = Build.MODEL;
		// Dialog id 0 is built by onCreateDialog and is dismissed in onLoadFinished once the
		// loader delivers.
		showDialog(0);
		getSupportLoaderManager().initLoader(0, null, this);

		backupAllButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

                // Disabling the button stops a second task from starting; it is not enabled again
                // because openFileList finishes the activity.
                backupAllButton.setEnabled(false);
				new BackupAllTask(getApplicationContext(),WelcomeBackupAllActivity.this).execute();
			}
		});

		filesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Builds the same driveName as runBackup so that the file list opens for this
				// device.
				driveName = deviceModel + "_" + accountId;
				drivePath = "/";
				Intent fileList = new Intent(getApplicationContext(),FileListActivity.class);
				fileList.putExtra("drivename", driveName);
				fileList.putExtra("drivepath", "/");
               fileList.putExtra("category", "welcome");
				startActivity(fileList);
				finish();
			}
		});

		settingsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The fragment is shown with tag "dialog", which dismissDialog looks up.
				showOptionsDialog();
			}
		});

	}

    /**
     * async task for all backups
     *
     */
    public class BackupAllTask extends AsyncTask<String,Void,String>{

        private String result;
        Context context;
        WelcomeBackupAllActivity activity;

        /**
         * constructor for the backup all task
         * @param context - application context
         * @param activity - this activity
         */
        public BackupAllTask(Context context, WelcomeBackupAllActivity activity){
            this.activity =  activity;
            this.context =  context;
        }

        @Override
        protected String doInBackground(String... args) {
        	// runBackup queries the providers and starts the insert thread off the UI thread; its
        	// toasts go through the handlers.
        	runBackup(activity.getApplicationContext());
            return this.result;
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            // Runs on the UI thread after runBackup returns, and the insert thread it started may
            // still be running.
            openFileList(); //go to the file list
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the same non-cancelable progress dialog that onCreate shows; openFileList
            // dismisses it.
            activity.showDialog(0);
        }
    }

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 0:
			// Only id 0 is handled; the dialog cannot be dismissed by the back key or by touching
			// outside it.
			progressDialog = new ProgressDialog(this);
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setMessage("Loading...");
			return progressDialog;
		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every key goes to the default handling first, then opens the dashboard and finishes this
		// screen, and the default result is returned.
		boolean handled = super.onKeyDown(keyCode, event);
		openDashboard();
		return handled;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	// dismiss the progress dialog and the dialog fragment tagged "dialog"
	public void dismissDialog() {
		// Checks for null and for visibility first, so calling this twice or before the dialog
		// exists does nothing.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		try {
			// Looks up the options fragment that showOptionsDialog added with tag "dialog"; any
			// error in the lookup or dismissal is ignored.
			DialogFragment ndf = (DialogFragment) getSupportFragmentManager()
					.findFragmentByTag("dialog");

			// Dismiss the dialog
			if (ndf != null) {
				ndf.dismiss();
			}
		} catch (Exception e) {
		}
	}

	// show options dialog
	private void showOptionsDialog() {
		DialogFragment newFragment;
		newFragment = new AccountInfoFragment();
		// The tag must match the one dismissDialog searches for.
		newFragment.show(getSupportFragmentManager(), "dialog");
	}
	
}
