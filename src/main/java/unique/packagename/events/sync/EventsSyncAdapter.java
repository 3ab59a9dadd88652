/*
 * Runs a two-way sync of events and conversation threads between the app's content provider and
 * the server. A run first gathers locally changed events and threads into one EventsIdCollector
 * and uploads them in a single request. It then downloads events changed since the stored
 * Last-Modified date, in pages of EVENTS_PER_REQUEST, and writes them as provider batches. If the
 * server sends a threads timestamp, it also downloads threads. Dates, the first-sync flag and the
 * started, finished and failed flags are kept as account user data, and the start and finish of a
 * run are broadcast; mEventsBatchFailed carries batch failures from processEvents back to
 * downloadEvents.
 */
package unique.packagename.events.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SyncResult;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.command.CommandProvider;
import unique.packagename.command.ICommand;
import unique.packagename.events.EventsContract;
import unique.packagename.events.ThreadsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.thread.GroupChatThreadData;
import unique.packagename.events.data.thread.ThreadData;
import unique.packagename.events.factory.EventFactoryProvider;
import unique.packagename.events.factory.IEventFactory;
import unique.packagename.events.processor.EventProcessorProvider;
import unique.packagename.events.processor.IEventProcessor;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpActionResponse.Status;
import unique.packagename.http.HttpRequestTask;
import unique.packagename.messages.groupchat.GroupEntityImpl;

public class EventsSyncAdapter extends AbstractThreadedSyncAdapter {

    /**
     * Account user-data key holding the Last-Modified header of the last fully successful events
     * download; it is sent back so the server returns only later changes.
     */
    static final String SYNC_LAST_DATE = "event_sync_last_date";
    /**
     * Account user-data key holding the last X-Threads-Last-Modified value for which threads were
     * downloaded with an OK response.
     */
    private static final String SYNC_THREAD_LAST_DATE = "event_sync_thread_last_date";
    /**
     * Used both as the broadcast action and as the extra key, whose value is EVENTS_SYNC_STARTED
     * or EVENTS_SYNC_FINISHED; those two and EVENTS_SYNC_FAILED also serve as account user-data
     * keys.
     */
    public static final String EVENTS_SYNC_ACTION = "com.ccphone.pbx.EVENTS_SYNC";
    public static final String EVENTS_SYNC_STARTED = "com.ccphone.pbx.EVENTS_SYNC_STARTED";
    public static final String EVENTS_SYNC_FINISHED = "com.ccphone.pbx.EVENTS_SYNC_FINISHED";
    public static final String EVENTS_SYNC_FAILED = "com.ccphone.pbx.EVENTS_SYNC_FAILED";
    public static final String EVENTS_SYNC_CUSTOM = "com.ccphone.pbx.EVENTS_SYNC_CUSTOM";
    private static final String TAG = "EventsSyncAdapter";
    public static final String EVENTS_FIRST_TIME_SYNC_FINISHED = "com.ccphone.pbx.EVENTS_FIRST_TIME_SYNC_FINISHED";
    /**
     * Page size: a total below this is handled from the first response, otherwise the events are
     * fetched again in ranges of this size.
     */
    private static final int EVENTS_PER_REQUEST = 500;
    public static final String EVENTS_FIRST_SYNC = "com.ccphone.pbx.EVENTS_FIRST_SYNC";
    private boolean mIsFirstSync = false;
    /**
     * Set by processEvents when the events batch throws and cleared at the start of each
     * downloadEvents, so a failed write stops the stored date from advancing.
     */
    private boolean mEventsBatchFailed = false;
    /**
     * Consecutive failed page requests allowed before paging stops; the count is restored after
     * each successful page.
     */
    private static final int FAIL_RETRY_CONNECTION_COUNT = 3;

    public EventsSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    public EventsSyncAdapter(Context context, boolean autoInitialize, boolean allowParallelSyncs) {
        super(context, autoInitialize, allowParallelSyncs);
    }

    /**
     * Reads only account and syncResult, so EventsSyncService can pass null for extras, authority
     * and provider.
     */
    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
                              ContentProviderClient provider, SyncResult syncResult) {

        AccountManager accountManager = AccountManager.get(getContext());
        // A null account returns before any broadcast or flag is written.
        if (account == null) {
            return;
        }
        Intent intent = new Intent(EVENTS_SYNC_ACTION);
        intent.putExtra(EVENTS_SYNC_ACTION, EVENTS_SYNC_STARTED);
        getContext().sendBroadcast(intent);
        // The started flag stays "true" until the last line of this method sets it back to
        // "false".
        accountManager.setUserData(account, EVENTS_SYNC_STARTED, "true");
            //upload data
            EventsIdCollector idsToDelete = new EventsIdCollector();
            collectEventsToUpload(idsToDelete);
            collectThreadsToUpload(idsToDelete);
            if(!idsToDelete.isEmpty()) {
                uploadEventsAndThreads(idsToDelete);
            }

            //download data
            String threadsLastModDate = downloadEvents(account, syncResult);
            if(!TextUtils.isEmpty(threadsLastModDate)){
                downloadThreadsIfNeeded(account, threadsLastModDate);
            }

        // Only downloadEvents reports errors into syncResult, so a failed upload still counts as a
        // successful run here.
        if(!syncResult.hasError()){
            String firstTimeSyncFinished = accountManager.getUserData(account, EVENTS_FIRST_TIME_SYNC_FINISHED);
                // The first error-free run sets this flag once; downloadEvents reads it to build
                // its request in first-sync mode until then.
                if(TextUtils.isEmpty(firstTimeSyncFinished)){
                    accountManager.setUserData(account, EVENTS_FIRST_TIME_SYNC_FINISHED, "true");
                }
                accountManager.setUserData(account, EVENTS_SYNC_FINISHED, "true");
                accountManager.setUserData(account, EVENTS_SYNC_FAILED, "false");
        } else {
            // Both outcomes set finished to "true"; the failed flag is what tells them apart.
            accountManager.setUserData(account, EVENTS_SYNC_FINISHED, "true");
            accountManager.setUserData(account, EVENTS_SYNC_FAILED, "true");
        }

        // The finished broadcast goes out on success and on failure alike, so receivers read
        // EVENTS_SYNC_FAILED to learn the outcome.
        intent = new Intent(EVENTS_SYNC_ACTION);
        intent.putExtra(EVENTS_SYNC_ACTION, EVENTS_SYNC_FINISHED);
        getContext().sendBroadcast(intent);

        accountManager.setUserData(account, EVENTS_SYNC_STARTED, "false");
    }

    /**
     * A row with a nonzero column 20 goes to the delete list. Otherwise a nonzero column 15 sends
     * it to the starred or unstarred list, chosen by column 19. A row matching neither check is
     * skipped.
     */
    private void collectEventsToUpload(EventsIdCollector idsToDelete) {
        // Only rows with a source id are collected, whether flagged for sync or deletion.
        Cursor cursor = getContext().getContentResolver().query(EventsContract.DataColumns.CONTENT_URI, EventsContract.DataColumns.PROJECTION, "source_id >=0 AND (sync>=1 OR deleted>=1)", null, null);
        if(cursor != null) {
            while (cursor.moveToNext()) {
                long sourceId = cursor.getLong(1);
                if (cursor.getInt(20) > 0)
                    idsToDelete.idsToDelete.add(sourceId);
                else if (cursor.getInt(15) > 0) {
                    if(cursor.getInt(19) > 0){
                        idsToDelete.idsToStarred.add(sourceId);
                    } else {
                        idsToDelete.idsToUnStarred.add(sourceId);
                    }
                }
            }
            cursor.close();
        }
    }

    /**
     * Each thread with th_sync set becomes one Item built from the int in column 2, the archive
     * state and the string in column 1, with no de-duplication.
     */
    private void collectThreadsToUpload(EventsIdCollector idsToDelete) {
        Cursor cursor = getContext().getContentResolver().query(ThreadsContract.DataColumns.CONTENT_URI, ThreadsContract.DataColumns.PROJECTION, "th_sync>=1", null, null);
        if(cursor != null){
            while (cursor.moveToNext()){
                // 1 - archived, 2 - unarchived
                int thItemState = cursor.getInt(4) > 0? 1 : 2;
                EventsIdCollector.Item item = new EventsIdCollector.Item(cursor.getInt(2), thItemState, cursor.getString(1));
                idsToDelete.thItems.add(item);
            }
            cursor.close();
        }

    }

    /**
     * Local rows are changed only after an OK response; on any other status the sync flags stay
     * set, so the same changes are collected and sent again on the next run.
     */
    private void uploadEventsAndThreads(EventsIdCollector idsToDelete) {
        HttpActionResponse httpActionResponse = HttpRequestTask.execute(getContext(), new EventsUploadHttpAction(idsToDelete));
        if(httpActionResponse.getStatus() == Status.OK){
            if(!idsToDelete.idsToDelete.isEmpty()){
                deleteEvents(idsToDelete.idsToDelete);
            }
            List<Long> markAsSyncedEvents = idsToDelete.getMarkAsSyncedEvents();
            if(!markAsSyncedEvents.isEmpty()){
                markEventsAsSynced(markAsSyncedEvents);
            }
            List<String> markAsSyncedThreads = idsToDelete.getMarkAsSyncedThreads();
            if(!markAsSyncedThreads.isEmpty()){
                markThreadsAsSynced(markAsSyncedThreads);
            }
        }

    }

    /**
     * Source ids are numbers, so they are joined into the IN clause unquoted, e.g. [5, 9] gives
     * "source_id in (5,9)".
     */
    private void deleteEvents(List<Long> idsToDelete) {
        StringBuilder sb = new StringBuilder();
        sb.append("deleting followed events with sourceId:");
        sb.append(idsToDelete.toString());
        getContext().getContentResolver().delete(EventsContract.DataColumns.CONTENT_URI, "source_id in (" + TextUtils.join(",", idsToDelete) + ")", null);
    }

    /**
     * Clearing sync takes these rows out of the sync>=1 half of the upload query.
     */
    private void markEventsAsSynced(List<Long> sourcesIds) {
        StringBuilder sb = new StringBuilder();
        sb.append("mark as synced followed events with sourceId:");
        sb.append(sourcesIds.toString());
        ContentValues values = new ContentValues();
        values.put("sync", 0);
        getContext().getContentResolver().update(EventsContract.DataColumns.CONTENT_URI, values, "source_id in (" + TextUtils.join(",", sourcesIds) + ")", null);
    }

    /**
     * Thread numbers are strings, so each is passed through sqlEscapeString, which quotes it and
     * doubles any inner quote (a'b becomes 'a''b'), before being joined into the IN clause.
     */
    private void markThreadsAsSynced(List<String> thNumbers) {
        StringBuilder sb = new StringBuilder();
        sb.append("mark as synced followed threads:");
        sb.append(thNumbers.toString());
        ContentValues values = new ContentValues();
        values.put("th_sync", 0);
        List<String> escapedNumbers = new ArrayList<>();
        for (String number : thNumbers) {
            escapedNumbers.add(DatabaseUtils.sqlEscapeString(String.valueOf(number)));
        }
        getContext().getContentResolver().update(ThreadsContract.DataColumns.CONTENT_URI, values, "th_number in (" + TextUtils.join(",", escapedNumbers) + ")", null);
    }

    /**
     * The first request asks for range 0 to EVENTS_PER_REQUEST after the stored date, and its
     * first result is the count of events after that date. The method returns the threads header
     * in every case, including early exits and failures.
     */
    private String downloadEvents(Account account, SyncResult syncResult) {
        AccountManager accountManager = AccountManager.get(getContext());
        String lastModDate = accountManager.getUserData(account, SYNC_LAST_DATE);
        String threadLastModDate = null;
        String firstTimeSyncFinished = accountManager.getUserData(account, EVENTS_FIRST_TIME_SYNC_FINISHED);
        // The second argument stays true until onPerformSync has saved the first-time flag as
        // "true".
        EventsDownloadHttpAction action = new EventsDownloadHttpAction(getContext(), !"true".equals(firstTimeSyncFinished));
        action.setRange(0, EVENTS_PER_REQUEST);
        if (!TextUtils.isEmpty(lastModDate)) {
            action.setLastModDate(lastModDate);
        }
        HttpActionResponse response = HttpRequestTask.execute(getContext(), action);
        int retryCountLeft = FAIL_RETRY_CONNECTION_COUNT;
        boolean succeeded = false;
        mEventsBatchFailed = false;
        List<EventData> processedCommands = new ArrayList<>();
        List<EventData> eventsMarkAsRead = new ArrayList<>();
        if (response.getStatus() == Status.OK) {
            Map<String, String> headers = response.getHeaders();
            if (headers != null) {
                // Dates from the first response replace the stored value in this local, but they
                // are saved only if the whole download succeeds.
                lastModDate = headers.get("Last-Modified");
                threadLastModDate = headers.get("X-Threads-Last-Modified");
            }
            int eventsAfter = parseEventCount(response.getResults());
            // When the count is missing or not a number, the method returns before saving the date
            // or processing data, and records no error in syncResult.
            if(eventsAfter == -1){
                return threadLastModDate;
            }
            StringBuilder sb = new StringBuilder();
            sb.append("downloadEvents: after lastModDate:");
            sb.append(lastModDate);
            sb.append(" eventsCount:");
            sb.append(eventsAfter);
            // For example, a count of 120 uses the events already returned by the first request,
            // with no further request.
            if (eventsAfter < EVENTS_PER_REQUEST) {
                EventDataMap dataMap = (EventDataMap) response.getObj();
                processedCommands.addAll(collectCommandsToProcess(dataMap));
                eventsMarkAsRead.addAll(collectEventsToMarkAsRead(dataMap));
                processEvents(dataMap);
            } else {
                // Paging goes from the newest range down. With a count of 1200 the requests are
                // 700–1200, 200–700 and then 0–200. lastEvent moves down only after an OK page, so
                // a failed page is requested again until three failures in a row end the loop.
                int lastEvent = eventsAfter;
                // download pages from the newest to the oldest, retrying failed pages
                while (lastEvent > 0 && retryCountLeft > 0) {
                    int fromRange = Math.max(0, lastEvent - EVENTS_PER_REQUEST);
                    action.setRange(fromRange, lastEvent);
                    StringBuilder rangeSb = new StringBuilder();
                    rangeSb.append("downloadEvents: range from:");
                    rangeSb.append(fromRange);
                    rangeSb.append(" to:");
                    rangeSb.append(lastEvent);
                    response = HttpRequestTask.execute(getContext(), action);
                    if (response.getStatus() == Status.OK) {
                        retryCountLeft = FAIL_RETRY_CONNECTION_COUNT;
                        EventDataMap dataMap = (EventDataMap) response.getObj();
                        processedCommands.addAll(collectCommandsToProcess(dataMap));
                        eventsMarkAsRead.addAll(collectEventsToMarkAsRead(dataMap));
                        processEvents(dataMap);
                        lastEvent = fromRange;
                    } else {
                        retryCountLeft--;
                    }
                }
            }
            // Success needs the loop to end with retries left and no failed events batch; a page
            // loop cut short by failures leaves retryCountLeft at 0.
            succeeded = retryCountLeft > 0 && !mEventsBatchFailed;
        } else if (response.getStatusCode() == 304) {
            succeeded = true;
        }
        // Commands, read marks and cleanup run only after a fully successful download, although
        // each page's events were already written by processEvents.
        if (succeeded) {
            if (!TextUtils.isEmpty(lastModDate)) {
                accountManager.setUserData(account, SYNC_LAST_DATE, lastModDate);
            }
            processCommands(processedCommands);
            processServerEvents(eventsMarkAsRead);
            removeUnsyncedEvents();
        } else {
            // This counter is what makes syncResult.hasError() true in onPerformSync.
            syncResult.stats.numIoExceptions++;
        }
        return threadLastModDate;
    }

    /**
     * Iterates over a sorted copy so that removing commands from dataMap does not disturb the
     * loop. Commands come out in ascending source id order within the page, and removing them
     * keeps processEvents from storing them as events.
     */
    private List<EventData> collectCommandsToProcess(EventDataMap dataMap) {
        TreeMap<Integer, EventData> sortedMap = new TreeMap<>(dataMap.getSourceIdMap());
        List<EventData> commandList = new ArrayList<>();
        for(EventData eventData : sortedMap.values()){
            if(eventData.isCommand()){
                commandList.add(eventData);
                dataMap.delete(eventData);
            }
        }
        return commandList;
    }

    /**
     * Picks incoming, new events with no conference id. It runs after command removal, so commands
     * are never included.
     */
    private List<EventData> collectEventsToMarkAsRead(EventDataMap dataMap) {
        List<EventData> result = new ArrayList<>();
        for(EventData eventData : dataMap.getSourceIdMap().values()){
            if(TextUtils.isEmpty(eventData.getConfId()) && eventData.isIncoming() && eventData.isNew()){
                result.add(eventData);
            }
        }
        return result;
    }

    /**
     * Returns -1 when the first result is absent or not an integer; downloadEvents treats -1 as a
     * reason to stop.
     */
    private int parseEventCount(String[] results) {
        int eventsCount = -1;
        if(results != null && results.length > 0){
            try {
                eventsCount = Integer.parseInt(results[0]);
            } catch (NumberFormatException e1) {
                Log.w(TAG, "Cannot parse range count", e1);
            }
        }
        return eventsCount;
    }

    /**
     * Returns the second result, or an empty string when fewer than two results exist.
     */
    private String parseLastModDate(String[] results) {
        String lastModDate = "";
        if(results != null && results.length > 1){
            lastModDate = results[1];
        }
        return lastModDate;
    }

    private void processEvents(EventDataMap dataMap) {
        // The copy's key set is taken before the processors run, so the source ids matched below
        // are fixed by then; entries are removed from the copy as they are matched.
        SortedMap<Integer, EventData> serverEvents = new TreeMap<>(dataMap.getSourceIdMap());
        // An empty page returns before the processors or any query run.
        if(serverEvents.isEmpty()){
            return;
        }
        List<IEventProcessor> processorList = EventProcessorProvider.getProcessorList();
        for(IEventProcessor processor : processorList){
            processor.process(getContext(), dataMap);
        }
        Set<Integer> sourceIds = serverEvents.keySet();
        // The keys are integers, so they are joined unquoted into the IN clause.
        Cursor cursor = getContext().getContentResolver().query(EventsContract.DataColumns.CONTENT_URI, EventsContract.DataColumns.PROJECTION, "source_id IN (" + TextUtils.join(",", sourceIds)+ ")", null, null);
        List<EventData> clientEvents = new ArrayList<>();
        if(cursor != null){
            while(cursor.moveToNext()){
                // The factory is chosen from the row's columns 6 and 7; rows with no factory are
                // skipped.
                IEventFactory eventFactory = EventFactoryProvider.getFactoryByType(cursor.getInt(6), cursor.getInt(7));
                if(eventFactory != null){
                    EventData eventData = eventFactory.newData(cursor);
                    EventData cmpEventData = serverEvents.get(eventData.getSourceId());
                    if(cmpEventData != null){
                        // A local row with the same source id takes the server's values, and its
                        // entry is removed so it is not inserted again below.
                        eventData.updateSync(cmpEventData);
                        clientEvents.add(eventData);
                        serverEvents.remove(eventData.getSourceId());
                    } else {
                        Log.e(TAG, "Cannot handle this event!! Fix me event for sourceId:" + eventData.getSourceId() + " event:" + eventData);
                    }
                }
            }
            cursor.close();
        }
        // Server events with no local row of the same source id are matched through the factory's
        // own lookup. Every match is updated, and a matched entry is removed so it is not also
        // inserted.
        Iterator<EventData> it = serverEvents.values().iterator();
        while (it.hasNext()) {
            EventData eventCmp = it.next();
            IEventFactory eventFactory = EventFactoryProvider.getFactoryByType(eventCmp.getType(), eventCmp.getSubtype());
            if(eventFactory != null){
                List<EventData> dataList = eventFactory.findMatched(getContext().getContentResolver(), eventCmp);
                if(dataList != null && !dataList.isEmpty()){
                    if(dataList.size() > 1){
                        StringBuilder sb = new StringBuilder();
                        sb.append("found ");
                        sb.append(dataList.size());
                        sb.append(" events matched to ");
                        sb.append(eventCmp);
                        sb.append(". Please report this and fixme me!!");
                        Log.e(TAG, sb.toString());
                    }
                    for(EventData eventData : dataList){
                        eventData.updateSync(eventCmp);
                        clientEvents.add(eventData);
                    }
                    it.remove();
                }
            }
        }
        // Updates to matched local rows come first; the server events still left are then added as
        // new rows, except deleted ones, which are dropped.
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        for(EventData eventData : clientEvents){
            operations.add(eventData.getContentProviderOperation());
        }
        Map<String, ThreadData> serverThreads = new HashMap<>();
        for(EventData eventData : serverEvents.values()){
            if(!eventData.isDeleted()) {
                ThreadData threadData = eventData.getThread();
                if (threadData != null) {
                    // Keyed by number and type, so one thread is kept per pair; events are visited
                    // in ascending source id, so the highest source id's thread wins.
                    serverThreads.put(eventData.getNumber() + ":" + eventData.getType(), threadData);
                }
                operations.add(eventData.getContentProviderOperation());
            }
        }
        // events are applied before threads are matched against the database
        try {
            // A failed batch marks the download as failed, so the date does not advance.
            getContext().getContentResolver().applyBatch("com.ccphone.pbx.db.provider", operations);
        } catch (RemoteException| OperationApplicationException e) {
            mEventsBatchFailed = true;
            Log.e(TAG, "Cannot apply batch changes for ", e);
        }

        // The list is reused for thread writes, which run only after the events batch; a failure
        // in this second batch is only logged and does not set mEventsBatchFailed.
        operations.clear();
        for(ThreadData threadData : serverThreads.values()){
            if (threadData instanceof GroupChatThreadData) {
                // a group's members go to thread_params, which the thread row alone leaves out
                GroupEntityImpl.getInstance().saveGroup(getContext(), threadData.getNumber(), (GroupChatThreadData) threadData);
                continue;
            }
            // A thread row is inserted when no row has the same number and type. It is updated
            // only when it differs and its allowed operation is INSERT_OR_UPDATE.
            ThreadData matched = findMatchedThread(threadData.getNumber(), threadData.getType());
            if(matched == null){
                operations.add(threadData.getInsertOperation());
            } else if(!matched.equals(threadData) && ThreadData.Operation.INSERT_OR_UPDATE.equals(threadData.getAllowedOperation())){
                // Copying the existing row's id makes the update target that row and not create a
                // new one.
                threadData.setId(matched.getId());
                operations.add(threadData.getUpdateOperation());
            }
        }
        try {
            getContext().getContentResolver().applyBatch("com.ccphone.pbx.db.provider", operations);
        } catch (RemoteException| OperationApplicationException e) {
            Log.e(TAG, "Cannot apply batch changes for ", e);
        }

    }


    /**
     * Returns the first thread row with this number and type, or null when none exists; bound
     * arguments make escaping unnecessary here.
     */
    private ThreadData findMatchedThread(String number, int type) {
        ThreadData result = null;
        Cursor cursor = getContext().getContentResolver().query(ThreadsContract.DataColumns.CONTENT_URI, ThreadsContract.DataColumns.PROJECTION, "th_number=? AND th_type=?", new String[]{number, Integer.toString(type)}, null);
        if(cursor != null){
            if(cursor.moveToFirst()){
                result = new ThreadData(cursor);
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Runs after a successful download and deletes rows with source_id -1 and type 1. A batch
     * failure is only logged.
     */
    private void removeUnsyncedEvents() {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(EventsContract.DataColumns.CONTENT_URI);
        builder.withSelection("source_id is -1 AND type = 1", null);
        operations.add(builder.build());
        try {
            getContext().getContentResolver().applyBatch("com.ccphone.pbx.db.provider", operations);
        } catch (RemoteException|OperationApplicationException e) {
            Log.e(TAG, "Cannot apply batch changes for ", e);
        }
    }

    /**
     * Runs only when the server's threads timestamp differs from the stored one. The request
     * carries the previously stored value, which is null before the first thread download, and the
     * new timestamp is saved only on an OK response.
     */
    private void downloadThreadsIfNeeded(Account account, @NonNull String threadLastModDate) {
        AccountManager accountManager = AccountManager.get(getContext());
        String lastThreadModDate = accountManager.getUserData(account, SYNC_THREAD_LAST_DATE);
        if(!threadLastModDate.equals(lastThreadModDate)){
            ThreadsDownloadHttpAction action = new ThreadsDownloadHttpAction(lastThreadModDate);
            HttpActionResponse actionResponse = HttpRequestTask.execute(getContext(), action);
            if(actionResponse.getStatus() == Status.OK){
                Map<String, ThreadData> threadsMap = (Map<String, ThreadData>) actionResponse.getObj();
                if(threadsMap != null && !threadsMap.isEmpty()){
                    processThreads(threadsMap);
                }
                accountManager.setUserData(account, SYNC_THREAD_LAST_DATE, threadLastModDate);
            }
        }
    }

    /**
     * Only existing rows are touched: a row changes when its number is a map key, its type equals
     * the server thread's type and its archive state differs. Server threads with no local row are
     * not inserted here.
     */
    private void processThreads(Map<String, ThreadData> threadsMap) {
        List<String> escapedNumbers = new ArrayList<>();
        for (String number : threadsMap.keySet()) {
            escapedNumbers.add(DatabaseUtils.sqlEscapeString(String.valueOf(number)));
        }
        Cursor cursor = getContext().getContentResolver().query(ThreadsContract.DataColumns.CONTENT_URI, ThreadsContract.DataColumns.PROJECTION, "th_number in (" + TextUtils.join(",", escapedNumbers)+ ")", null, null);
        if(cursor != null){
            ArrayList<ContentProviderOperation> operations = new ArrayList<>();
            // This comparator returns 0 only when both archive flags are equal, so it serves as an
            // equality test, not as an ordering.
            Comparator<ThreadData> comparator = new ThreadToUpdateComparator();
            while(cursor.moveToNext()){
                ThreadData currentThread = new ThreadData(cursor);
                ThreadData serverThread = threadsMap.get(currentThread.getNumber());
                if(serverThread != null && serverThread.getType() == currentThread.getType()){
                    if (comparator.compare(currentThread, serverThread) != 0) {
                        currentThread.updateTo(serverThread);
                        operations.add(currentThread.getInsertOrUpdateOperation());
                    }
                }
            }
            cursor.close();
            if(!operations.isEmpty()){
                try {
                    getContext().getContentResolver().applyBatch("com.ccphone.pbx.db.provider", operations);
                } catch (RemoteException|OperationApplicationException e) {
                    Log.e(TAG, "Cannot apply batch changes for ", e);
                }
            }
        }
    }

    public void setAsFirstSync(boolean isFirstSync){
        mIsFirstSync = isFirstSync;
    }
    private static class ThreadToUpdateComparator implements Comparator<ThreadData> {
        @Override
        public int compare(ThreadData left, ThreadData right) {
            return (left.isArchived() == right.isArchived()) ? 0 : 1;
        }
    }

    /**
     * Commands whose data1 contains "phones" run at once, in list order. Block commands parse the
     * JSON after the first colon, so "x:{"blocked":"123"}" gives the key 123. The TreeMap keeps
     * the later command per key and runs them in key order. "unblocked" also contains "blocked",
     * and when both fields are present the unblocked value is used.
     */
    private void processCommands(List<EventData> processedCommands) {
        Map<String, EventData> cmdMap = new TreeMap<>();
        for(EventData eventData : processedCommands){
            String data1 = eventData.getData("data1");
            if(data1.contains("phones")){
                processCommand(eventData);
            } else if(data1.contains("blocked") || data1.contains("unblocked")){
                String key = null;
                try {
                    JSONObject jsonObject = new JSONObject(data1.substring(data1.indexOf(":") + 1));
                    if(jsonObject.has("blocked")){
                        key = jsonObject.getString("blocked");
                    }
                    if(jsonObject.has("unblocked")){
                        key = jsonObject.getString("unblocked");
                    }
                    if (key != null) {
                        cmdMap.put(key, eventData);//this way current map cleanup duplicates and leave last one.
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Error during processing command", e);
                }
            }
        }
        for(EventData eventData : cmdMap.values()){
            processCommand(eventData);
        }
    }

    /**
     * Every command goes through the handler registered under -1, with the event's number and its
     * raw data1 text.
     */
    private void processCommand(EventData eventData) {
        ICommand iCommand = CommandProvider.getCommand(-1);
        if(iCommand != null){
            iCommand.processCommand(getContext(), eventData.getNumber(), eventData.getData("data1"));
        }
    }

    /**
     * Sends one setRead request with all source ids, e.g. {"id":[4,7]}. Only on OK is state 2 set
     * on these EventData objects; a JSON error is printed and the request is skipped.
     */
    private void processServerEvents(List<EventData> eventsMarkAsRead) {
        if(!eventsMarkAsRead.isEmpty()) {
            try {
                List<Integer> sourceIds = new ArrayList<>();
                for (EventData eventData: eventsMarkAsRead) {
                    sourceIds.add(eventData.getSourceId());
                }
                JSONObject requestData = new JSONObject();
                requestData.put("id", new JSONArray("[" + TextUtils.join(",", sourceIds) + "]"));
                EventsHttpAction action = new EventsHttpAction("setRead", requestData);
                HttpActionResponse response = HttpRequestTask.execute(getContext(), action);
                if (response.getStatus() == Status.OK) {
                    for (EventData eventData : eventsMarkAsRead) {
                        eventData.setState(2);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
