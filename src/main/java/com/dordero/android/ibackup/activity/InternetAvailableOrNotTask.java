package com.dordero.android.ibackup.activity;

import android.content.Context;
import android.view.View;

import app.backup.BackgroundTask;
import com.dordero.android.ibackup.activity.util.Utility;

/**
 * Checks connectivity in doInBackground and hands the result to the callback in onPostExecute. The
 * view, position and module tag given at construction are passed back unchanged. Note that this
 * extends the app's own BackgroundTask, not the platform one.
 */
public class InternetAvailableOrNotTask extends BackgroundTask<String, String, Boolean> {
	private Context context;
	private View view;
	private int position;
	private InternetCallBack internetCallBack;
	public interface InternetCallBack {
		void isInternetAvailable(boolean isInternetAvailable, View view, int position, String isFromWhichModule);
	}
	private String isFromWhichModule;
	public InternetAvailableOrNotTask(Context context, View view, int position, InternetCallBack internetCallBack, String isFromWhichModule) {
		this.context = context;
		this.view = view;
		this.position = position;
		this.internetCallBack = internetCallBack;
		this.isFromWhichModule = isFromWhichModule;
	}
	@Override
	protected void onPreExecute() {
		super.onPreExecute();

	}
	@Override
	protected Boolean doInBackground(String... params) {

		return Utility.isOnline1(this.context);
	}
	@Override
	protected void onPostExecute(Boolean isAvailable) {
		super.onPostExecute(isAvailable);
		// Both branches pass the same arguments apart from the availability flag.
		if(isAvailable){
			internetCallBack.isInternetAvailable(true, view, position, isFromWhichModule);
		} else {
			internetCallBack.isInternetAvailable(false, view, position, isFromWhichModule);
		}
	}
}
