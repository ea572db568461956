package app.backup;

import android.content.Context;

import app.cursor.DatabaseHelper;

public abstract class ClientHolder {
	/**
	 * Static, so every constructor call sets it to 62 for all holders.
	 */
	public static int version;
	private DatabaseHelper client = null;
	private Context context;
	public ClientHolder (Context context) {
		this.context = context;
		 try {
			  version = 62;
		 } catch(Exception e) {
			 e.printStackTrace();
		 }
	}
	
	/**
	 * Creates the helper once per holder. synchronized stops concurrent first calls from building
	 * two.
	 */
	public synchronized  DatabaseHelper getClient() {
		if(client==null)
		 client = new DatabaseHelper(context,version);
		return client;
	}
}
