/*
 * Loads bundled resources into byte arrays, with an optional in-memory cache keyed by lowercased
 * name. It also keeps one byte record per record store: saveRecordStore replaces the whole store
 * so the data lands in record 1, which readRecord and readString read back. parseQuotedStrings
 * splits a resource into the texts found between pairs of double quotes.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * Util class for record store
 *
 */
public class RecordStoreUtil {
	public static Hashtable cache = new Hashtable();

	public static byte[] loadResource(String name,boolean store){
	    byte[] bytes = RecordStoreUtil.getResource(name);
	    if( store && bytes != null) RecordStoreUtil.cacheResource(name,bytes);
	    return bytes;
	}
	public static byte[] getResource(String name) {
		// The cache key is lowercased, but the resource is opened with the name as given, so a
		// cached entry matches any letter case.
		byte[] bytes = (byte[])cache.get(name.toLowerCase());
		if( bytes != null) return bytes;

		DataInputStream dataIS = null;
		try{
			dataIS = new DataInputStream( RecordStoreUtil.cache.getClass().getResourceAsStream( name ));
			bytes = new byte[dataIS.available()];
			dataIS.read(bytes);
			return bytes;
		} catch (Exception e) {
			return null;
		} finally {
			try{ dataIS.close(); dataIS = null; } catch (Exception e){}
		}
	}

	public static boolean resourceExists(String name) {
		InputStream is = null;
		try {
			is = name.getClass().getResourceAsStream( name );
			is.close();
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			try{ is.close(); is = null; } catch (Exception e){}
		}
	}

	public static boolean cacheResource(String name,byte[] bytes){
		cache.put(name.toLowerCase(),bytes);
		return true;
	}

	public static void clearCache()
	{
		cache.clear();
	}

	public static void deleteRecordStore( String name ){
		try{
			RecordStore.deleteRecordStore(name);
		} catch (Exception e){}
	}

	public static boolean saveString(String name, String str){
	    return saveRecordStore(name,str.getBytes());
	}
	
	public static boolean saveRecordStore(String name, byte[] bytes) {
	    System.gc();
	    try {
	        // Deleting first means the add below creates record 1 in a fresh store, which
	        // readRecord expects.
	        RecordStore.deleteRecordStore(name);
	    } catch (Exception e) {}
	    RecordStore  rs = null;
		try {
	        rs = RecordStore.openRecordStore(name,true);
	        rs.addRecord(bytes,0,bytes.length);
	        rs.closeRecordStore();
	    } catch (Exception e) {
	        try{ rs.closeRecordStore(); }catch (Exception e2) {}
	        return false;
	    }
	    return true;
	}

	public static String readString(String name, String defaultValue) {
	    byte[] bytes = RecordStoreUtil.readRecord(name,null);
	    return bytes != null ? new String(bytes) : defaultValue;
	}

	public static byte[] readRecord(String name, byte[] defaultValue){
	    RecordStore rs = null;
	    try {
	        // Opens without creating, so a missing store returns defaultValue.
	        rs = RecordStore.openRecordStore(name,false);
	        return rs.getRecord(1);
	    } catch (Exception e) {
	    	return defaultValue;
	    } finally {
	        try{
	            rs.closeRecordStore();
	        }catch (Exception e2) {}
	    }
	}
	
	public static String[] parseQuotedStrings(String name){
		Vector results = new Vector();
		byte[] bytes = getResource( name );
		int start = 0;
		int len = 0;
		boolean inQuotedString = false;
		// Each quote toggles inQuotedString and moves start past it, so text outside quotes is
		// dropped. For example, the bytes a"bc"d"e" give bc and e, and text after an unmatched
		// last quote is lost.
		while( (start + len) < bytes.length ) {
			if( bytes[start + len] == '"' ) {
				if( inQuotedString ) {
					// found end
					results.addElement( new String(bytes, start, len) );
					inQuotedString = false;
				} else {
					inQuotedString = true;
				}
				start += len +1;
				len = 0;
			} else
				len++;
		}
		String[] strings = new String[results.size()];
		for( int i = 0; i < strings.length; i++ ){
			strings[i] = (String)results.elementAt( i );
		}
		return strings;
	}

}
