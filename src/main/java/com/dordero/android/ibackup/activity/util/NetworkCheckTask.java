/*
 * Resolves the host name given as the first argument in the background and returns its address as
 * text, or an empty string when it cannot be resolved.
 */
package com.dordero.android.ibackup.activity.util;

import app.backup.BackgroundTask;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class NetworkCheckTask extends BackgroundTask<String,Integer,String>{
@Override
protected String doInBackground(String... strings) {
   String ipAddress = "";
   InetAddress inetAddress= null;
   try {
       // Only strings[0] is used.
       inetAddress = InetAddress.getByName(strings[0]);
   } catch (UnknownHostException e) {
       e.printStackTrace();
   }//end catch block
   if(inetAddress != null){
       ipAddress = inetAddress.getHostAddress();
   }
   return ipAddress;
}//end doInBackground method
}//end NetworkCheckTask
