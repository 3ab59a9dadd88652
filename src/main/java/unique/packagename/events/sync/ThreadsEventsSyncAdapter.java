/*
 * Runs a full events sync for an account. It broadcasts a start, downloads events, stores them in
 * the events provider and then updates the thread rows. After that it runs command events, deletes
 * unsynced rows, marks the account as synced and broadcasts a finish. Command events are taken out
 * of the downloaded map before storage and run only if the event batch was applied. Login, type,
 * external flag and context are static, so every getInstance call replaces them for the next sync.
 * mEventsApplyFailed carries the batch outcome from processEvents back to downloadEvents.
 */
package unique.packagename.events.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.command.CommandProvider;
import unique.packagename.command.ICommand;
import unique.packagename.events.EventsContract;
import unique.packagename.events.ThreadsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.thread.ThreadData;
import unique.packagename.events.factory.EventFactoryProvider;
import unique.packagename.events.factory.IEventFactory;
import unique.packagename.events.processor.EventProcessorProvider;
import unique.packagename.events.processor.IEventProcessor;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpRequestTask;

public class ThreadsEventsSyncAdapter extends AbstractThreadedSyncAdapter {
    // Defines a tag for identifying log entries
    private static final String TAG = "ThreadsEventsAdapter";
    
    public static final String EVENTS_SYNC_ACTION = "com.ccphone.pbx.EVENTS_SYNC";
    public static final String EVENTS_SYNC_STARTED = "com.ccphone.pbx.EVENTS_SYNC_STARTED";
    public static final String EVENTS_SYNC_FINISHED = "com.ccphone.pbx.EVENTS_SYNC_FINISHED";
    
    // How many retries when connection fail
    private static final int FAIL_RETRY_CONNECTION_COUNT = 3; 
    
    private static final int EVENTS_PER_REQUEST = 500;
    
    private static ThreadsEventsSyncAdapter instance = null;

    /**
     * These statics are shared by every instance, and both the constructor and setParameters
     * overwrite them.
     */
    private static String mType;
    private static String mLogin;
    private static boolean mIsExternal;
    private static Context mContext;

    /**
     * Cleared just before processEvents and set only when the events batch throws. A failure in
     * the thread batch leaves it false.
     */
    private boolean mEventsApplyFailed;

	/**
	 * The first call constructs the singleton. Later calls only refresh the statics, so
	 * autoInitialize takes effect only on the first call. The method is not synchronized.
	 */
	public static ThreadsEventsSyncAdapter getInstance(Context context, boolean autoInitialize, String login, String type, boolean isExternal){
		if (instance == null) {
			instance = new ThreadsEventsSyncAdapter(context, autoInitialize, login, type, isExternal);
		} else {
			setParameters(context, autoInitialize, login, type, isExternal);
		}
		
		return instance;
	}


    private static void setParameters(Context context, boolean autoInitialize, String login, String type, boolean isExternal){
        mType = type;
        mLogin = login;
        mIsExternal = isExternal;
        mContext = context;
    }

    public ThreadsEventsSyncAdapter(Context context, boolean autoInitialize, String login, String type, boolean isExternal) {
        super(context, autoInitialize);
        mType = type;
        mLogin = login;
        mIsExternal = isExternal;
        mContext = context;
    }
    
	@Override
	public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {

		// A null account does nothing at all, not even the broadcasts.
		if (account != null) {
			Intent broadIntent = new Intent(EVENTS_SYNC_ACTION);
	    	broadIntent.putExtra(EVENTS_SYNC_ACTION, EVENTS_SYNC_STARTED);
	    	getContext().sendBroadcast(broadIntent);

			downloadEvents(syncResult, mLogin, mType, syncResult);

			// The finished flag is set whether or not the download counted an error, because
			// errors only show up in syncResult.
			AccountManager.get(getContext()).setUserData(account, EVENTS_SYNC_FINISHED, "true");
			
			broadIntent = new Intent(EVENTS_SYNC_ACTION);
	    	broadIntent.putExtra(EVENTS_SYNC_ACTION, EVENTS_SYNC_FINISHED);
	    	getContext().sendBroadcast(broadIntent);
		}
	}
	
	
	private String downloadEvents(SyncResult syncResult, String login, String type, SyncResult syncResult2) {
		String lastModDate = null;
		
        EventsPerThreadDownloadHttpAction eventHttpAction = new EventsPerThreadDownloadHttpAction(login, mContext, type, mIsExternal);
        HttpActionResponse response = HttpRequestTask.execute(mContext, eventHttpAction);

        // EnableToSync is set to true before the response status is checked, so it is written even
        // when the request fails.
        SharedPreferences settingPref = mContext.getSharedPreferences("PastSynchronizationPreference", Context.MODE_PRIVATE);
        settingPref.edit().putBoolean("EnableToSync", true).apply();

		boolean error = true;
		List<EventData> commands = new ArrayList<EventData>();
		if (response.getStatus() == HttpActionResponse.Status.OK) { // get response from server + get count of received events
			int count = parseEventCount(response.getResults());

			// A missing or non-numeric count returns early without adding to numIoExceptions,
			// unlike a non-OK status.
			if (count == -1) {
				return lastModDate;
			}
			
			error = false;
			
			// Trace: with a count of 499 the events are stored. With a count of 500 or more
			// nothing is stored, but error is already false, so processCommands runs with an empty
			// list and removeUnsyncedEvents still runs.
			if (count < EVENTS_PER_REQUEST) { // process only when count is lower than max events per request
				EventDataMap eventDataMap = (EventDataMap) response.getObj();
				// Commands must be collected first, because that step deletes them from the map,
				// and otherwise processEvents would store them as ordinary events.
				commands.addAll(collectCommandsToProcess(eventDataMap));
				mEventsApplyFailed = false;
				processEvents(eventDataMap);
				error = mEventsApplyFailed;
			}
		}

		// Commands run and unsynced rows are deleted only after a status of OK, a valid count and
		// an applied events batch.
		if (!error) {
			processCommands(commands);
			removeUnsyncedEvents();
		} else {
			syncResult.stats.numIoExceptions += 1;
		}
		
		return lastModDate;
	}
	
	// This method deletes unsynced events of type 1 from database
	private void removeUnsyncedEvents() {
		ArrayList<ContentProviderOperation> списокДляПакетнойОперации = new ArrayList<ContentProviderOperation>();
		ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(EventsContract.DataColumns.CONTENT_URI);

		// Deletes, in a one-operation batch, the rows whose source_id is -1 and whose type is 1. A
		// failure is only logged.
		builder.withSelection("source_id is -1 AND type = 1", null);
		списокДляПакетнойОперации.add(builder.build());
		try {
			mContext.getContentResolver().applyBatch("com.ccphone.pbx.db.provider", списокДляПакетнойОперации);
		} catch (RemoteException | OperationApplicationException e) {
			Log.e(TAG, "Cannot apply batch changes for ", e);
		}
	}
	
	/**
	 * Events whose data1 contains "phones" run at once, in list order. Block and unblock events
	 * run afterwards, one per sender id and in sender id order. For example, a block and then an
	 * unblock for the same sender leave only the unblock.
	 */
	private void processCommands(List<EventData> events) {
		// Some commands must be processed only once. Other must be processed.
		// So for commands that have same senderId I will process only the last events
		// for other I will process from the staring point.
		Map<String, EventData> eventsToProcessByKey = new TreeMap<String, EventData>();
		for (EventData eventData : events) {
			String eventBody = eventData.getData("data1");
			if (eventBody.contains("phones")) {
				processCommand(eventData);
			} else if (eventBody.contains("blocked") || eventBody.contains("unblocked")) {
				try {
					// indexOf returns -1 when there is no colon, so the +1 turns it into 0 and the
					// whole body is parsed.
					String eventBodyWOPrefix = eventBody.substring(eventBody.indexOf(":") + 1);
					JSONObject jObj = new JSONObject(eventBodyWOPrefix);
					String senderId = null;
					if (jObj.has("blocked")) {
						senderId = jObj.getString("blocked");
					}
					// If both keys are present, the "unblocked" value replaces the "blocked" one.
					if (jObj.has("unblocked")) {
						senderId = jObj.getString("unblocked");
					}
					if (senderId != null) {
						eventsToProcessByKey.put(senderId, eventData);
					}
				} catch (JSONException e) {
					Log.e(TAG, "Error during processing command", e);
				}
			}
		}

		for (EventData eventData : eventsToProcessByKey.values()) {
			processCommand(eventData);
		}
	}
	
	private void processCommand(EventData eventData) {
		// The command is always fetched with the code -1. A null command means the event is
		// skipped.
		ICommand command = CommandProvider.getCommand(-1);
		if (command != null) {
			command.processCommand(mContext, eventData.getNumber(), eventData.getData("data1"));
		}
	}
	
	private int parseEventCount(String[] range) {
		// The count comes from the first results entry, and -1 means it is missing or not a
		// number.
		if (range != null && range.length > 0) {
			try {
				return Integer.parseInt(range[0]);
			} catch (NumberFormatException e) {
				Log.w(TAG, "Cannot parse range count", e);
			}
		}
		return -1;
	}
	
	private List<EventData> collectCommandsToProcess(EventDataMap eventDataMap) {
		// Copying into a TreeMap orders the commands by ascending source id and allows
		// eventDataMap.delete to change the original map while the copy is being iterated.
		TreeMap<Integer, EventData> sortedEvents = new TreeMap<Integer, EventData>(eventDataMap.getSourceIdMap());
		List<EventData> eventsToProcess = new ArrayList<EventData>();

		for (EventData event : sortedEvents.values()) {
			if (event.isCommand()) {
				eventsToProcess.add(event);
				eventDataMap.delete(event);
			}
		}
		
		return eventsToProcess;
	}
	
	private void processEvents(EventDataMap eventDataMap){
		// The copy is taken before the processors run, so changes they make to eventDataMap do not
		// show up in sortedEvents. An empty map returns before any processor or query runs.
		TreeMap<Integer, EventData> sortedEvents = new TreeMap<Integer, EventData>(eventDataMap.getSourceIdMap());
		if (sortedEvents.isEmpty()) return;
		
        for (IEventProcessor processor : EventProcessorProvider.getProcessorList()) {
        	processor.process(mContext, eventDataMap);
		}

        Set<Integer> ids = sortedEvents.keySet();
        // Looks up the rows that already exist for the downloaded source ids. Columns 6 and 7 are
        // read as the pair that the factory lookup takes.
        Cursor cursor = mContext.getContentResolver().query(EventsContract.DataColumns.CONTENT_URI, EventsContract.DataColumns.PROJECTION,
        		"source_id IN (" + TextUtils.join(",", ids) + ")", null, null);
        
        List<EventData> eventsToUpdate = new ArrayList<EventData>();
        if (cursor != null) {
            while (cursor.moveToNext()) { // update events from sortedEvents
    			IEventFactory factory = EventFactoryProvider.getFactoryByType(
    					cursor.getInt(6),
    					cursor.getInt(7));
    			if (factory != null) {
	    			EventData event = factory.newData(cursor);
	        		// Each matched row takes the server data and leaves sortedEvents, so it is
	        		// updated and not inserted. Rows with no factory are skipped.
	        		EventData eventFromSource = sortedEvents.get(event.getSourceId());
	        		if (eventFromSource != null) {
                        event.updateSync(eventFromSource);
	        			eventsToUpdate.add(event);
	        			sortedEvents.remove(event.getSourceId());
	        		} else {
	        			Log.e(TAG, "Cannot handle this event!! Fix me event for sourceId:" + event.getSourceId() + " event:" + event);
	        		}
    			}
            }
            cursor.close();
        }
        
        // Events that have no row with their source id are matched through their factory. Every
        // matched row is updated, and the event is then dropped from the set of rows to insert.
        for (Iterator<EventData> iterator = sortedEvents.values().iterator(); iterator.hasNext();) {
			EventData event = (EventData) iterator.next();
			IEventFactory factory = EventFactoryProvider.getFactoryByType(event.getType(), event.getSubtype());
			if (factory != null) {
				List<EventData> matchedEvent = factory.findMatched(mContext.getContentResolver(), event);
				if ((matchedEvent != null) && (!matchedEvent.isEmpty())) { // should find only one matched event otherwise we have inconsistent events!!!
					if (matchedEvent.size() > 1) {
						Log.e(TAG, "found " + matchedEvent.size() + " events matched to " + event + ". Please report this and fixme me!!");
					}
					for (EventData eventData : matchedEvent) {
						eventData.updateSync(event); // update all matched. Just to have no inconsistent events!!!
                        eventsToUpdate.add(eventData);
					}
					iterator.remove();
				}
			}
		}
        // Sorted events that are still left and not deleted will be inserted
        ArrayList<ContentProviderOperation> списокДляПакетнойОперации = new ArrayList<ContentProviderOperation>();

        // Updates go into the batch first, followed by inserts of the events that are still left.
        for (EventData event : eventsToUpdate) {
        	списокДляПакетнойОперации.add(event.getContentProviderOperation());
		}
        
        Map<String, ThreadData> threadTableToInsertOrUpdate = new HashMap<String, ThreadData>();
        // Deleted leftovers are neither inserted nor used for threads. Threads are keyed by number
        // and type, so when two events share a pair, the one with the higher source id wins
        // because iteration is ascending.
        for (EventData event : sortedEvents.values()) {
        	if (!event.isDeleted()) {
        		ThreadData threadData = event.getThread();
        		if (threadData != null) {
        			String key = event.getNumber() + ":" + event.getType();
        			threadTableToInsertOrUpdate.put(key, threadData);
        		}
    			списокДляПакетнойОперации.add(event.getContentProviderOperation());
        	}
		}
        
    	try {
    		mContext.getContentResolver().applyBatch("com.ccphone.pbx.db.provider", списокДляПакетнойОперации);
		} catch (RemoteException | OperationApplicationException e) {
			Log.e(TAG, "Cannot apply batch changes for ", e);
			// If the events batch fails, the thread step is skipped and the flag makes
			// downloadEvents count an IO error.
			mEventsApplyFailed = true;
			return;
		}

		// now update threads, after events
		списокДляПакетнойОперации.clear();
		for (ThreadData threadData : threadTableToInsertOrUpdate.values()) {
			ThreadData threadDataFromDB = findMatchedThread(threadData.getNumber(), threadData.getType());
			// A thread with no stored row is inserted. A stored row is updated only when it
			// differs and the thread allows INSERT_OR_UPDATE, and the stored id is copied so the
			// update hits that row.
			if (threadDataFromDB == null) {
				списокДляПакетнойОперации.add(threadData.getInsertOperation());
			} else {
				if (!threadDataFromDB.equals(threadData)) {
					if (ThreadData.Operation.INSERT_OR_UPDATE.equals(threadData.getAllowedOperation())) {
						threadData.setId(threadDataFromDB.getId());
						// where the thread's paging stands is what this download stored in the row
						threadData.setLastModifyDate(threadDataFromDB.getLastModifyDate()).setSyncFinished(threadDataFromDB.isSyncFinished());
						списокДляПакетнойОперации.add(threadData.getUpdateOperation());
					}
				}
			}
		}
		try {
			// A failed thread batch is only logged, and the sync still counts as successful.
			mContext.getContentResolver().applyBatch("com.ccphone.pbx.db.provider", списокДляПакетнойОперации);
		} catch (RemoteException | OperationApplicationException e) {
			Log.e(TAG, "Cannot apply batch changes for ", e);
		}
	}
	
	/**
	 * Returns the first thread row that matches both number and type, or null when there is none
	 * or the query returns no cursor.
	 */
	private ThreadData findMatchedThread(String number, int type) {
		ThreadData threadData = null;
        Cursor cursor = mContext.getContentResolver().query(ThreadsContract.DataColumns.CONTENT_URI, ThreadsContract.DataColumns.PROJECTION, 
        		"th_number=? AND th_type=?", new String[] {number, Integer.toString(type)}, null);
        if (cursor != null) {
        	if (cursor.moveToFirst()) {
        		threadData = new ThreadData(cursor);
        	}
        	cursor.close();
        }
        return threadData;
	}
}
