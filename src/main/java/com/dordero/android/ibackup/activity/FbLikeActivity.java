/*
 * Shows a web page in a WebView with JavaScript on, tracks like and unlike actions from the
 * resource URLs that page loads, and hands the final like flag back to the caller as the "like"
 * extra of the result intent. FacebookWebViewClient, onBackPressed and
 * onFbLikeGetStatusTaskCompleted all read or change the shared mLiked flag. When the flag is
 * false, a back press first starts FbLikeGetStatusTask to check the status. The completion method
 * then either steps back in the page history or returns the result and finishes.
 */
package com.dordero.android.ibackup.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.dordero.android.ibackup.activity.util.FbLikeGetStatusTask;

public class FbLikeActivity extends Activity {
	 FbLikeGetStatusTask fbLikeGetStatusTask;
	private WebView mWebView;
	private boolean mLiked = false;
	private final String  likeURL = "?fan&";
	private final String  unlikeURL = "?unfan&";
	private final String url = "https://m.facebook.com/179224278770517";
	private boolean hasError = false;

	private String likeStatus = "";
	 @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	    setContentView(R.layout.facebook_like);
	    
	    Bundle extras = getIntent().getExtras();
	    
	    // The caller's "like" extra sets the starting state, and that same intent is returned with
	    // the updated value.
	    mLiked = extras.getBoolean("like");
	    	mWebView = (WebView) findViewById(R.id.webview);
	    	mWebView.getSettings().setJavaScriptEnabled(true);
	    	mWebView.setWebViewClient(new FacebookWebViewClient());
	    	
	    	mWebView.loadUrl(url);
	    }
	 
	 /**
	  * Reads fbLikeGetStatusTask, so it must run only after onBackPressed has created that task
	  * and the task has produced its result.
	  */
	 public void onFbLikeGetStatusTaskCompleted() {
		    likeStatus = fbLikeGetStatusTask.getFBLikeResult();
		    // A status text containing "likes" sets the flag, but nothing here clears it; a status
		    // without "likes" keeps the current value.
		    if(likeStatus.contains("likes"))
		    {
		    	mLiked = true;
		    }
		    // Back steps through the page history first and closes the screen only once there is
		    // nowhere left to go back to.
		    if (!mWebView.canGoBack()) {
				Intent i = getIntent();
				
				i.putExtra("like", mLiked);
				setResult(RESULT_OK, i);
				finish();
			} else {
				mWebView.goBack();
			}
}
	 @Override
	    public void onBackPressed() {
		 // A liked state needs no server check, so back just navigates or finishes.
		 if(mLiked)
		 {
			 if (!mWebView.canGoBack()) {
					Intent i = getIntent();
					
					i.putExtra("like", mLiked);
					setResult(RESULT_OK, i);
					finish();
				} else {
					mWebView.goBack();
				}
		 }
		 else
		 {
			 // While a status task is pending or running, further back presses are ignored, so at
			 // most one check runs at a time.
			 if (fbLikeGetStatusTask != null && fbLikeGetStatusTask.getStatus() != AsyncTask.Status.FINISHED) {
				 return;
			 }
			 fbLikeGetStatusTask = new FbLikeGetStatusTask(this,this);
				// From API 14 on, executeOnExecutor runs the task on the shared thread pool
				// instead of the serial default.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					fbLikeGetStatusTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					fbLikeGetStatusTask.execute();
				}
		 }
		
	    }

	 class FacebookWebViewClient extends WebViewClient {
		    
		 /**
		  * One dialog serves the whole client: each page start shows it and each resource load
		  * dismisses it.
		  */
		 ProgressDialog progressDialog = new  ProgressDialog(FbLikeActivity.this);
		 
		 
			@Override
			public void onFormResubmission(WebView view, Message dontResend,
					Message resend) {
				super.onFormResubmission(view, dontResend, resend);
			}

			@Override
			public void onLoadResource(WebView view, String url) {
				super.onLoadResource(view, url);
				progressDialog.dismiss();
				// The two markers cannot match the same URL: "?unfan&" has no "?f", so an unlike
				// URL never counts as a like.
				boolean isLiked = url.indexOf(likeURL) > -1;
				boolean isUnLiked = url.indexOf(unlikeURL) > -1;
				boolean isFacebookPageId = url.indexOf("179224278770517") > -1;
				// Resource URLs without the page id are ignored, so only actions on that page
				// change mLiked.
				if(!isFacebookPageId){
					return;
				}
				if(isLiked){
					mLiked = true;
					Toast.makeText(getApplicationContext(), "You have just selected 'like' ", Toast.LENGTH_LONG).show();
				}
				else if(isUnLiked)
				{
					mLiked = false;
					Toast.makeText(getApplicationContext(), "You have just selected 'unlike' ", Toast.LENGTH_LONG).show();
				
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				progressDialog.setMessage("Loading...");
				progressDialog.show();
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
			}

			@Override
			public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
				super.onUnhandledKeyEvent(view, event);
				
				
			}

			
			
			@Override
			public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
				
				return super.shouldOverrideKeyEvent(view, event);			
			}
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning false lets the WebView load every link itself, so navigation stays
				// inside this screen.
				return false;
			}
		    
		}
	 
	
	}
