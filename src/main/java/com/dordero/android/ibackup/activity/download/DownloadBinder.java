/*
 * Hands a bound client a weak reference to its service, so getService returns the service, or null
 * once it has been garbage collected.
 */
package com.dordero.android.ibackup.activity.download;

import android.os.Binder;

import java.lang.ref.WeakReference;

public class DownloadBinder<S> extends Binder {

	private String TAG = DownloadBinder.class.getSimpleName();

	private WeakReference<S> mService;

	public DownloadBinder(S service) {
		mService = new WeakReference<S>(service);
	}

	public S getService() {
		return mService.get();
	}

}
