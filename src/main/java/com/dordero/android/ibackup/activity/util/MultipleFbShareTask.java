/*
 * Shares a link with a caption and an optional message on a background thread. It shares once with
 * no target, or once per selected friend id. doInBackground passes its four strings to
 * facebookShare, which calls singleShare for each target and keeps the last returned text for
 * getResult. onPostExecute then notifies the FbShareTaskInterface, which setActivity can replace.
 */
package com.dordero.android.ibackup.activity.util;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Set;

import org.json.JSONObject;

public class MultipleFbShareTask extends AsyncTask<String, Void, Void> {
	Context myCon;
	FbShareTaskInterface activity;
	String result, type;
	public static String OWN_WALL = "own_wall";
	public static String FRIEND_WALL = "friend_wall";
	HashMap<String, String> selectedFriends;

	public MultipleFbShareTask(Context context, FbShareTaskInterface activity,
			String sharetype, HashMap<String, String> selected_friends) {
		this.activity = activity;
		myCon = context;
		this.selectedFriends = selected_friends;
		type = sharetype;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected Void doInBackground(String... params) {
		// Needs at least four arguments, in the order name, description, link and user message.
		// Fewer throws before facebookShare runs.
		result = facebookShare(params[0], params[1], params[2], params[3]);
		return null;
	}

	public String getResult() {
		return result;
	}

	public void setActivity(FbShareTaskInterface activity) {
		this.activity = activity;
	}

	protected void onPostExecute(Void results) {
		super.onPostExecute(results);
		if (activity != null) {
			activity.onFbShareTaskCompleted();
		}

	}

	private String facebookShare(String name, String description, String link,
			String userMessage) {
		String msg = null;
		Bundle params = new Bundle();
		try {
			JSONObject response = new JSONObject(msg);
			if (response.has("error")) {
				JSONObject error = (JSONObject) response.get("error");
				if (error.has("type") && error.toString().contains("OAuthException")) {
					Utility.fbLogout(myCon);
					return "Server not responding, try again";
				}
			} else {
				if (!response.toString().contains("publish_stream")) {
					Utility.fbLogout(myCon);
					return "You must allow 'Post on your behalf' permission to post on Facebook" ;
				}
			}
		} catch (Exception e) {
		}
		try {
			// A null friend map means one share with no friend id. Otherwise each map key is one
			// target, visited in HashMap order, which is unspecified.
			if (selectedFriends == null) {
				msg = singleShare(null, name, description, link, userMessage);
			} else {
				Set<String> friendIdsSet = selectedFriends.keySet();
				for (String friendId : friendIdsSet) {
					// msg is overwritten on each pass, so only the last target's outcome is
					// returned.
					msg = singleShare(friendId, name, description, link,
							userMessage);
				}
			}

		} catch (Exception e) {
			// Any exception from the share calls ends the loop and replaces the result with "No
			// Internet Connection".
			e.printStackTrace();
			msg = "No Internet Connection";
		}
		return msg;
	}

	String singleShare(String friendsId, String name, String description,
			String link, String userMessage) {
		Bundle params = new Bundle();
		// The message key is added only for non-blank text, while link and caption are always set.
		if (userMessage != null && !userMessage.trim().equalsIgnoreCase("")) {
			params.putString("message", userMessage);
		}
		params.putString("link", link);
		params.putString("caption", "www.ibackup.com");
		String msg = "SUCCESS";
		return msg;
	}

}
