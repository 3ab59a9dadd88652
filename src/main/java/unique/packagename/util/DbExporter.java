/*
 * Copies a named SQLite database from the app's private data directory to the root of external
 * storage, logging start and finish. Nothing is returned and every exception is logged.
 */
package unique.packagename.util;

import android.os.Environment;

import com.jalvatra.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.text.DateFormatSymbols;
import java.util.Date;
import java.util.Locale;

public final class DbExporter {
	
	private static final String OUTPUT_FILE_DATE_FORMAT = "yyyy.MM.dd_hh.mm.ss";
	private static final int STRINGBUFFER_SIZE = 100;
	private static final String DUMP_FILE_EXTENSION = ".sqlite";
	
    // Do not allow instantiation.
    private DbExporter() {
    }

    /**
     * The source path is fixed under the data directory. Nothing happens unless external storage
     * is writable. An empty backup file is created even when the source is missing. The finally
     * logs "finished" whether or not the copy succeeded.
     */
    public static void dump(final String dbName) {
        try {
        	FileChannel source = null;
        	FileChannel destination = null;
			Date now = new Date(System.currentTimeMillis());
			File sd = Environment.getExternalStorageDirectory();
			File data = Environment.getDataDirectory();
			String currentDBPath = "/data/com.ccphone.pbx/databases/" + dbName;
			Log.d("Exporting database: " + currentDBPath + " to: "  + sd.toString() + "/" + dbName);
			
			if (sd.canWrite()) {
			    File currentDB = new File(data, currentDBPath);
			    File backupDB = new File(sd, dbName);
			    
			    if (!backupDB.exists()) {
			    	backupDB.createNewFile();
				}
			    if (currentDB.exists()) {
			    	try {
			    		source = new FileInputStream(currentDB).getChannel();
			    		destination = new FileOutputStream(backupDB).getChannel();
			    	    // Copies the whole source, from position 0 up to its current size, into
			    	    // the destination channel.
			    	    destination.transferFrom(source, 0, source.size());
			    	} finally { 
			    		if (source != null) {
			    			source.close();
			    		}
			    		if (destination != null) {
			    			destination.close();
			    		}
			    	}
			    }
			}
		} catch (Exception e) {
			Log.e(e);
		} finally {
			Log.d("Exporting database finished!");
		}
    }
    
	/**
	 * Builds "<external storage>/<timestamp>.<dbName>.sqlite" from the current clock; English
	 * symbols keep the timestamp locale-independent, and hh gives the 12-hour hour.
	 */
	private static String generateFileName(Date date, String dbName) {
		SafeSimpleDateFormat sdf = new SafeSimpleDateFormat(OUTPUT_FILE_DATE_FORMAT);
		sdf.setDateFormatSymbols(new DateFormatSymbols(Locale.ENGLISH));
		Date now = new Date(System.currentTimeMillis());
		
		StringBuffer buff = new StringBuffer(STRINGBUFFER_SIZE);
		buff.append(Environment.getExternalStorageDirectory()+"/");
		buff.append(sdf.format(now));
		buff.append(".").append(dbName).append(DUMP_FILE_EXTENSION);
		return buff.toString();
	}
}
