package app.backup;

import android.content.Context;

import app.dao.ShortcutDatabase;

public abstract class ClientHolder {
	/**
	 * Static, so every constructor call sets it to 48 for all holders.
	 */
	public static int version;
	private ShortcutDatabase client = null;
	private Context context;
	public ClientHolder (Context context) {
		this.context = context;
		 try {
			  version = 48;
		 } catch(Exception e) {
			 e.printStackTrace();
		 }
	}
	
	/**
	 * Creates the helper once per holder. synchronized stops concurrent first calls from building
	 * two.
	 */
	public synchronized  ShortcutDatabase getClient() {
		if(client==null)
		 client = new ShortcutDatabase(context,version);
		return client;
	}
}
