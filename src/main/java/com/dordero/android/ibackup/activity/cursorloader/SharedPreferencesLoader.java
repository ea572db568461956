/*
 * Loads the app's default SharedPreferences in the background and keeps the instance so later
 * starts deliver it at once. It also offers a static helper that saves an editor's changes without
 * blocking the caller.
 */
package com.dordero.android.ibackup.activity.cursorloader;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.loader.content.AsyncTaskLoader;

public class SharedPreferencesLoader extends AsyncTaskLoader<SharedPreferences> {
	private SharedPreferences prefs=null;
  
	public SharedPreferencesLoader(Context context) {
		super(context);
	}
  
	@SuppressWarnings("deprecation")
	public static void persist(final SharedPreferences.Editor prefs) {
		if(Build.VERSION.SDK_INT<Build.VERSION_CODES.GINGERBREAD) {
			new Thread() {
				@Override
				public void run() {
					prefs.commit();
				}
			}.start();
		}       
		else {
			prefs.apply();
		}   
	}
  
	@Override
	public SharedPreferences loadInBackground() {
		prefs=PreferenceManager.getDefaultSharedPreferences(getContext());
			return(prefs);
	}
  
	@Override
	protected void onStartLoading() {
		if(prefs!=null) {
			deliverResult(prefs);
		}
		// The cached instance is delivered first. A reload is forced only when nothing is cached
		// yet or a content change was flagged.
		if(takeContentChanged() || prefs==null) {
			forceLoad();  
		}
	}
}
