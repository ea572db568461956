/*
 * Resolves the host name in params[0] with InetAddress.getByName and returns its textual address,
 * or an empty string when UnknownHostException is thrown.
 */
package app.backup;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class HostAddressResolver extends BackgroundTask<String, Integer, String>{

	@Override
	protected String doInBackground(String... params) {
		String hostName=params[0];
		InetAddress address = null;
		try {
			address = InetAddress.getByName(hostName);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		if(address!=null)
			return address.getHostAddress();
		return "";
	}
}
