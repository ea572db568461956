/*
 * Renders one SMS conversation as a scrolling, chat-style column built in code. onCreateView takes
 * the header address and a time-zone ID from the fragment arguments, and newInstance attaches
 * those arguments. It then walks the shared list MySMSActivity.sList from its last element to its
 * first. Received messages (type "1") become left-aligned bubbles and all others become
 * right-aligned ones, each with a time label. A date bar is inserted whenever the day changes from
 * that of the previous message.
 */
package com.dordero.android.ibackup.activity.sms;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dordero.android.ibackup.activity.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class SMSThreadDetailsFragment extends Fragment implements SMSListFragment.SMSThreadClickListener {
	
	/**
	 * These fields hold the most recently built views; each loop pass replaces them.
	 */
	SMSInfo info;
	TextView sms,time,header,date;
	
	/**
	 * Create a new instance of SMSThreadDetailsFragment, initialized to
	 * show the given data in the supplied bundle 
	 */
	public static SMSThreadDetailsFragment newInstance(Bundle b)
	{
		
		SMSThreadDetailsFragment details = new SMSThreadDetailsFragment();

		details.setArguments(b);
		return details;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		String addr = null,tz = null;
		Bundle bundle = getArguments();
		// Without arguments, addr stays null and the header shows no text.
		if(bundle!=null){
			addr = bundle.getString("address");
			tz = bundle.getString("timezone");
		}
		header = new TextView(getActivity());
		header.setText(addr);
		header.setTextSize(22);
		header.setTextColor(Color.BLACK);
		
		ArrayList<SMSInfo> sList = MySMSActivity.sList;
		String prevDate = null;
		ScrollView scrollView = new ScrollView(getActivity());
		LinearLayout ll = new LinearLayout(getActivity());
		ll.addView(header);
		ll.setOrientation(LinearLayout.VERTICAL);
		if(sList!=null){
			// Walks from last to first, so the list's final element is drawn at the top.
			for(int i=sList.size()-1;i>=0;i--){
				
				//First of all check whether it's a received ("1") or a sent message
				String type = (sList.get(i).getType());
				String d = sList.get(i).getDate();
				String nd = sList.get(i).getsDate();
				String date = "";
				try{
					// d is read as epoch milliseconds, so 0 formats as "Jan,01 1970" in GMT. An
					// unknown zone ID makes getTimeZone return GMT, and a non-numeric d throws, so
					// the raw string becomes the day label.
					Date mDate = new Date(Long.parseLong(d));
					TimeZone tZone = TimeZone.getTimeZone(tz);
					SimpleDateFormat sdf = new SimpleDateFormat("MMM,dd yyyy");
					sdf.setTimeZone(tZone);
					date = sdf.format(mDate);
				}catch(Exception e){
					date = d; // date is not in milliseconds
				}
				RelativeLayout rel ;
				if("1".equals(type)){
					LinearLayout lll = new LinearLayout(getActivity());
					lll.setOrientation(LinearLayout.VERTICAL);
					lll.setGravity(Gravity.LEFT);
					lll.setPadding(5, 0, 0, 0);
					
					rel = new RelativeLayout(getActivity());
					rel.setGravity(Gravity.LEFT);
					time = new TextView(getActivity());
					String dt[]={"",""};
					try{
						Date mDate = new Date(Long.parseLong(d));
						TimeZone tZone = TimeZone.getTimeZone(tz);
						SimpleDateFormat sdf = new SimpleDateFormat("MMM:dd:yyyy-HH:mm:ss");
						sdf.setTimeZone(tZone);
						// Splitting on "-" separates the day from the clock:
						// "Mar:05:2011-14:22:09" gives dt[1] = "14:22:09".
						dt = sdf.format(mDate).split("-");
					}catch(Exception e){
						try{
							// For a non-numeric date, the second space-separated token is the
							// time: "2011-03-05 14:22:09" gives "14:22:09". With no space, the
							// index throws and the whole string is used.
							dt[1] = d.split(" ")[1]; 	// date is not in milliseconds
						}catch(Exception e1){
							dt[1] = d;
						}
					}
					
					
					
					// A non-null getsDate value takes precedence over d; its second
					// space-separated token becomes the time label.
					if(nd!=null){
						String yy[] = nd.split(" ");
						time.setText(yy[1]);
					}else{
						time.setText(dt[1]);
					}
					
					sms = new TextView(getActivity());
					sms.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
					sms.setText(sList.get(i).getBody());
					sms.setTextColor(Color.BLACK);
					sms.setGravity(Gravity.LEFT);
					sms.setTextSize(20);
					sms.setBackgroundResource(R.drawable.leftpatch);
					rel.addView(sms);
					rel.addView(time);
				}else{
					rel = new RelativeLayout(getActivity());
					rel.setGravity(Gravity.RIGHT);
					time = new TextView(getActivity());
					String dt[]={"",""};
					try{
						Date mDate = new Date(Long.parseLong(d));
						TimeZone tZone = TimeZone.getTimeZone(tz);
						SimpleDateFormat sdf = new SimpleDateFormat("MMM:dd:yyyy-HH:mm:ss");
						sdf.setTimeZone(tZone);
						dt = sdf.format(mDate).split("-");
					}catch(Exception e){
						try{
							// Outgoing messages split the raw date on "-" instead: for "05-14:22"
							// the label is "14:22".
							dt[1] = d.split("-")[1]; 	// date is not in milliseconds
						}catch(Exception e1){
							dt[1] = d;
						}
					}
	
					
					if(nd!=null){
						String yy[] = nd.split(" ");
						time.setText(yy[1]);
					}else{
						time.setText(dt[1]);
					}
					
					LinearLayout lll = new LinearLayout(getActivity());
					lll.setOrientation(LinearLayout.VERTICAL);
					lll.setGravity(Gravity.RIGHT);
					lll.setPadding(0, 0, 5, 0);
					sms = new TextView(getActivity());
					sms.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
					sms.setText(sList.get(i).getBody());
					sms.setTextColor(Color.BLACK);
					sms.setGravity(Gravity.RIGHT);
					sms.setTextSize(20);
					sms.setBackgroundResource(R.drawable.rightpatch1);
					
						// The time view is added before the bubble here, the reverse of the order
						// for incoming messages.
						rel.addView(time);
						rel.addView(sms);
				}
				// The bar is compared only with the previous message's day, so only consecutive
				// messages share a bar. With nd set, its first token is the day: "05/03/2011
				// 14:22" and "05/03/2011 15:00" share one bar.
				if(nd != null){
					if(!nd.split(" ")[0].equals(prevDate)){
						this.date = new TextView(getActivity());
						this.date.setText(nd.split(" ")[0]);
						this.date.setTextColor(Color.BLACK);
						this.date.setBackgroundResource(R.drawable.bardate);
						ll.addView(this.date);
						prevDate = nd.split(" ")[0];
					}
					
				}else if(!date.equals(prevDate)){
					this.date = new TextView(getActivity());
					this.date.setText(date);
					this.date.setTextColor(Color.BLACK);
					this.date.setBackgroundResource(R.drawable.bardate);
					ll.addView(this.date);
					prevDate = date;
				}
				ll.addView(rel);
				
			}
			
		}
		ll.setBackgroundColor(Color.WHITE);
		// A ScrollView holds a single child, so all bubbles and bars go into ll first.
		scrollView.addView(ll);
		return scrollView;
	}

	@Override
	public void onSMSThreadClick(ArrayList<SMSInfo> smsInfoList) {
	}
	 
}
