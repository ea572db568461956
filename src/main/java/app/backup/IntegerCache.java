/*
 * Holds one static String-to-Integer map that getCache creates lazily on first use and setCache
 * replaces wholesale.
 */
package app.backup;

import java.util.HashMap;

public class IntegerCache {
	static HashMap<String, Integer> cache;

	public static HashMap<String, Integer> getCache() {
		if(cache==null){
			cache=new HashMap<String, Integer>();
		}
		return cache;
	}

	public static void setCache(HashMap<String, Integer> cache) {
		IntegerCache.cache = cache;
	}
}
