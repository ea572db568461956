/*
 * Shows a searchable, checkable list of friends for sharing a file, with a bottom bar that checks
 * that at least one friend is chosen. onCreate reads the file details from the intent extras,
 * wires up the search field, list and bottom bar, and builds an image loader. A FriendsLoader
 * background task builds a list of {name, id} pairs and hands it to onFriendsLoaded, which shows
 * or hides the controls. The activity's friends list stays the full sorted set; FriendFilter
 * matches against it and replaces only the adapter's list. Selections live in selectedFriends
 * keyed by id, so filtering and row recycling do not lose them.
 */
package com.dordero.android.ibackup.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dordero.android.ibackup.activity.util.ClearableEditText;

import app.backup.AppPreferences;
import app.backup.DiskBitmapLoader;
import app.backup.ImageCache;
import app.backup.Utility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles both list row clicks and the bottom bar's click itself.
 */
public class FbFriendShareActivity extends BaseActivity implements
		AdapterView.OnItemClickListener, View.OnClickListener {
	private ProgressDialog progressDialog;
	FriendsLoader loader;
	private DiskBitmapLoader imageFetcher;
	FriendListAdapter adapter;
	private ClearableEditText searchField;
	ListView listView;

	RelativeLayout bottomBar;
	TextView middleText;
	String filePath;
	String fileType;
	String fileName;
	String fileLink;
	String privateMessage;
	String isSyncFile;
	ImageView shareImage;
	TextView shareText;
	SharedPreferences prefs;
	/**
	 * Joins id and name in each row's content description. StringTokenizer in onItemClick treats
	 * each character of this string as a delimiter, so any '<' or '>' splits tokens.
	 */
	private final String separator = "<<<<>>>>";
	/**
	 * Full friend list, each entry {name, id}. Filtering always reads this list, so clearing the
	 * search brings every friend back.
	 */
	ArrayList<String[]> friends = new ArrayList<String[]>();
	/**
	 * Selected friends, id to name. onItemClick toggles entries; getView and validateSelection
	 * read them.
	 */
	HashMap<String, String> selectedFriends = new HashMap<String, String>();

	/**
	 * Runs on the UI thread from the loader's onPostExecute. On SUCCESS the adapter gets the same
	 * sorted list object, and the search field and bottom bar appear; an empty list shows a toast
	 * and closes the activity. Any other status text is shown as a toast. Dialog 0 from
	 * onPreExecute is removed in every case.
	 */
	void onFriendsLoaded() {

		String str = loader.getResultStatus();
		if (str.equalsIgnoreCase("SUCCESS")) {
			friends = loader.getFriends();

			adapter.setFriends(friends);

			adapter.notifyDataSetChanged();

			if (friends.size() > 0) {
				searchField.setVisibility(View.VISIBLE);
				bottomBar.setVisibility(View.VISIBLE);
				middleText.setText("");
			} else {
				Utility.showShortToast(getApplicationContext(), "No friends to share!");
				this.finish();
			}
		} else {
			Utility.showShortToast(getApplicationContext(), str);
		}
		this.removeDialog(0);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	private TextWatcher searchWatcher = new TextWatcher() {
		public void afterTextChanged(Editable s) {
			// Filter.filter runs performFiltering off the UI thread and publishResults back on it,
			// so the list changes shortly after the text does.
			adapter.getFilter().filter(s);
			listView.setAdapter(adapter);
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	};

	/**
	 * Only the empty case acts: with nothing selected it shows a toast.
	 */
	private void validateSelection() {
		if (selectedFriends != null && selectedFriends.size() > 0) {
		} else {

			Utility.showShortToast(getApplicationContext(),
					"Select friends to share");
		}

	}

	public void onClick(View v) {
		if (v.getId() == R.id.bottomBar) {

			validateSelection();
		}

	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, this.getClass().getName());
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.contactshare);
		// Without extras the file fields stay null.
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			filePath = bundle.getString("filepath");
			fileType = bundle.getString("filetype");
			fileName = bundle.getString("fileName");
			fileLink = bundle.getString("fileLink");
			isSyncFile = bundle.getString("isSyncFile");
			privateMessage = bundle.getString("privatemesg");

		}

		searchField = (ClearableEditText) findViewById(R.id.Searchfilter_id);
		searchField.setHint(R.string.searchname);
		searchField.addTextChangedListener(searchWatcher);

		listView = (ListView) findViewById(R.id.EmailList_id);
		bottomBar = (RelativeLayout) findViewById(R.id.bottomBar);
		middleText = (TextView) findViewById(R.id.textMiddle);
		shareImage = (ImageView) findViewById(R.id.shareImage);
		shareText = (TextView) findViewById(R.id.shareText);

		shareText.setText("Post on wall");

		prefs = AppPreferences.getPreferences();

		adapter = new FriendListAdapter();
		adapter.setFriends(friends);

		listView.setAdapter(adapter);
		bottomBar.setOnClickListener(this);
		listView.setOnItemClickListener(this);
		// Hidden until onFriendsLoaded finds at least one friend.
		searchField.setVisibility(View.INVISIBLE);
		bottomBar.setVisibility(View.INVISIBLE);
		// The loader keeps a reference to this activity until onKeyDown detaches it.
		loader = new FriendsLoader(this);

		ImageCache.CacheListener cacheListener = new ImageCache.CacheListener(this, "thumbs");
		cacheListener.setMemCacheSizePercent(this, 0.25f);
		imageFetcher = new DiskBitmapLoader(this, 50);
		imageFetcher.setLoadingImageResource(R.drawable.fb_default_image);
		imageFetcher.initCache(getSupportFragmentManager(), cacheListener);
		try {
			Thread.sleep(2000);
		} catch (InterruptedException e) {

			e.printStackTrace();
		}

	}

	/**
	 * Id 0 is the loading dialog and id 1 the posting dialog. Both close on back but not on a
	 * touch outside. Other ids go to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 0: {
			progressDialog = new ProgressDialog(this);
			progressDialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setMessage("Loading...");
			return progressDialog;
		}
		case 1: {
			progressDialog = new ProgressDialog(this);
			progressDialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setMessage("Posting on friends' wall...");
			return progressDialog;
		}
		default: {
			return super.onCreateDialog(id);
		}
		}
	}

	/**
	 * Keeps its own reference to the shown list, which FriendFilter swaps for the matching subset
	 * while the activity's friends list stays complete.
	 */
	public class FriendListAdapter extends BaseAdapter implements Filterable {
		ArrayList<String[]> friends = new ArrayList<String[]>();
		LayoutInflater inflater = getLayoutInflater();
		FriendFilter filter = new FriendFilter();

		public void setFriends(ArrayList<String[]> users) {
			this.friends = users;
		}

		public int getCount() {
			return friends.size();
		}

		public Object getItem(int position) {

			return friends.get(position);
		}

		/**
		 * Every row reports id 0; the friend id is read from the row's content description
		 * instead.
		 */
		public long getItemId(int position) {

			return 0;
		}

		public Filter getFilter() {
			return filter;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A new row is inflated with its views cached in a ViewHolder tag; a recycled row
			// reuses the cached views.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.friendlistitem, null);
				holder.picture = (ImageView) convertView
						.findViewById(R.id.id_webImageView);
				holder.nameText = (TextView) convertView.findViewById(R.id.listdata);
				holder.checkBox = (CheckBox) convertView.findViewById(R.id.id_checkBox);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			String[] user = (String[]) this.getItem(position);
			String userName = user[0];
			String userId = user[1];
			com.dordero.android.ibackup.activity.util.Utility.loadImage(FbFriendShareActivity.this, holder.picture, "");

			// Lets onItemClick recover the id and name from the clicked view.
			convertView.setContentDescription(userId + separator + userName);
			// Set on every call because a recycled row may still show the previous row's check
			// state.
			if (selectedFriends.containsKey(userId)) {
				holder.checkBox.setChecked(true);
			} else {
				holder.checkBox.setChecked(false);
			}

			holder.nameText.setText(userName);

			return convertView;
		}
	}

	/*** OnItemClick ***/

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		String contentDesc = (String) view.getContentDescription();

		// content description holds the user id and the name joined by the separator
		StringTokenizer sTokenizer = new StringTokenizer(contentDesc, separator);
		// For example "42<<<<>>>>Ann" yields "42" and then "Ann".
		String userId = sTokenizer.nextToken();
		String userName = sTokenizer.nextToken();
		boolean added = false;
		CheckBox checkBox = (CheckBox) view.findViewById(R.id.id_checkBox);

		// Each click toggles: a selected id is removed and unchecked, otherwise added and checked.
		if (selectedFriends.containsKey(userId)) {
			selectedFriends.remove(userId);
			added = false;
		} else {
			added = true;
			selectedFriends.put(userId, userName);

		}
		checkBox.setChecked(added);
	}

	/** Back key press */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The superclass handles the key first and its result is returned unchanged.
		boolean handled = super.onKeyDown(keyCode, event);

		if (keyCode == KeyEvent.KEYCODE_BACK) {

			// Cancelling keeps onPostExecute from running, and clearing the activity stops the
			// loader from showing or using this screen.
			if (loader != null) {
				loader.cancel(true);
				loader.setActivity(null);
			} else {
				loader = null;
			}

			this.finish();
		}
		return handled;
	}

	private static class ViewHolder {
		ImageView picture;
		TextView nameText;
		CheckBox checkBox;
	}

	/**
	 * Matches the friend's name, entry index 0, as a case-insensitive substring.
	 */
	class FriendFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			String newText = constraint.toString();

			FilterResults results = new FilterResults();

			ArrayList<String[]> filterList = new ArrayList<String[]>();

			if (friends == null) {
				results.values = friends;
				return results;
			}

			// Blank or whitespace-only text returns the full list itself, not a copy.
			if (newText.trim().equals("")) {
				results.values = friends;

			} else {

				for (int i = 0; i < friends.size(); i++) {
					String[] tempUser = friends.get(i);

					String text = tempUser[0];

					// For example "an" matches "Dan" and "ANNA" but not "Bob".
					if (text.toLowerCase()
							.contains(newText.toLowerCase()) == true) {

						filterList.add(tempUser);
					}
				}

				results.values = filterList;
			}
			return results;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// Null values, as when friends is null, leave the adapter unchanged.
			if (results == null || results.values == null)
				return;

			ArrayList<String[]> filterlist = (ArrayList<String[]>) results.values;

			// An empty result is published too, so the list shows only current matches.
			adapter.setFriends(filterlist);
			adapter.notifyDataSetChanged();
		}

	}


	/**
	 * Fills its own friends list from the "data" array of a JSON response, taking "name" and "id"
	 * from each element. Any exception sets the status to "Server not responding" instead of
	 * SUCCESS.
	 */
	private class FriendsLoader extends AsyncTask<Void, Void, Void> {
		private ArrayList<String[]> friends = new ArrayList<String[]>();
		private JSONArray getFriends;
		private String getStatus;
		private FbFriendShareActivity activity;

		public FriendsLoader(FbFriendShareActivity a) {
			activity = a;
		}

		protected Void doInBackground(Void... arg0) {

			JSONObject jsonResponse;
			String result = null;
			Bundle bundle = new Bundle();
			try {
				jsonResponse = new JSONObject(result);
				getFriends = jsonResponse.getJSONArray("data");

				for (int i = 0; i < getFriends.length(); i++) {
					String[] friend = new String[2];
					JSONObject jsonObject = (JSONObject) getFriends.get(i);
					String name = jsonObject.getString("name");
					String id = jsonObject.getString("id");
					friend[0] = name;
					friend[1] = id;
					friends.add(friend);
				}

				// Set only after every element is parsed. A failure part way leaves friends partly
				// filled without SUCCESS.
				getStatus = "SUCCESS";
			} catch (Exception e) {

				getStatus = "Server not responding";
			}
			return null;

		}

		public String getResultStatus() {
			return getStatus;
		}

		/**
		 * Sorts in place by lower-cased name and returns the same list, so "bob" comes before
		 * "Carl" even though 'C' sorts before 'b' in plain string order.
		 */
		public ArrayList<String[]> getFriends() {

			Collections.sort(friends, new Comparator<String[]>() {
				public int compare(String[] s1, String[] s2) {
					return s1[0].toLowerCase().compareTo(
							s2[0].toLowerCase());
				}
			});

			return friends;
		}

		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			if (activity != null) {
				// onFriendsLoaded belongs to the enclosing activity; the activity field only
				// decides whether it runs.
				onFriendsLoaded();
			}
		}

		protected void onPreExecute() {
			super.onPreExecute();
			Activity current = activity;
			if (current != null) {
				// Shows the loading dialog that onFriendsLoaded later removes.
				current.showDialog(0);
			}
		}

		public void setActivity(FbFriendShareActivity a) {
			this.activity = a;
		}

	}

}
