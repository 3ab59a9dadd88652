/*
 * Defines the fixed set of event list filters. Each filter bundles a title string, a provider that
 * maps event rows to list entry types, and the content URI, projection, selection and optional
 * selection-argument builder used to query them. A caller picks a constant and builds its query
 * from the URI, projection, where clause and the args getArgs builds from the caller's argument
 * Bundle. The caller then hands the constant's provider to the adapter that renders the rows. The
 * nested providers keep their entry objects in static maps, so constants that share a provider
 * class share the same entry instances.
 */
package unique.packagename.messages.threads;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;

import unique.packagename.R;
import unique.packagename.events.EventsContract;
import unique.packagename.events.entry.EventEntry;
import unique.packagename.events.entry.FileGalleryEventEntry;
import unique.packagename.events.entry.GroupChatAggregateEventEntry;
import unique.packagename.events.entry.IEntryTypeProvider;
import unique.packagename.events.entry.LinkGalleryEventEntry;
import unique.packagename.events.entry.MessageAggregateEventEntry;
import unique.packagename.events.entry.VoicemailEventEntry;

public enum EventTypeFilter {
	/**
	 * Aggregated rows of types 3 and 4 whose th_archive column is 1; it has no argument provider,
	 * so getArgs returns null for it.
	 */
	ARCHIVED(R.string.archive_chat_tittle, new AggregatedTypeProvider(), EventsContract.Message.CONTENT_GROUP_BY_NAME_URI, EventsContract.DataColumns.JOINED_PROJECTION,
			 "type in (3,4) AND th_archive =1", null), 
	
	GROUP_CHAT(R.string.forward_tab_gc, new GCTypeProvider(), EventsContract.Message.CONTENT_GROUP_BY_NAME_URI, EventsContract.DataColumns.JOINED_PROJECTION,
			"type = 4", null), 

	/**
	 * Selects the same rows as ARCHIVED but without the th_archive condition.
	 */
	RECENT(R.string.forward_tab_recent, new AggregatedTypeProvider(), EventsContract.Message.CONTENT_GROUP_BY_NAME_URI, EventsContract.DataColumns.JOINED_PROJECTION,
			"type in (3,4)", null), 
	
	/**
	 * The four attachment filters bind their single '?' to the number read from the argument
	 * Bundle; the free-chat and group-chat variants differ only in URI, and the file and link
	 * variants differ in subtype and provider.
	 */
	FILE_ATTACHMENTS_FREE_CHAT(R.string.media_links_docs, new FileAttachmentsProvider(), EventsContract.Message.CONTENT_URI, EventsContract.DataColumns.PROJECTION,
			"number=? AND subtype = 6", new IArgumentProvider() {
				@Override
				public String[] getArgs(Bundle arguments) {
					return new String[] { arguments.getString(EXTRA_NUMBER) };
				}
			}), 
	
	FILE_ATTACHMENTS_GROUP_CHAT(R.string.media_links_docs, new FileAttachmentsProvider(), EventsContract.GroupChat.CONTENT_URI, EventsContract.DataColumns.PROJECTION,
			"number=? AND subtype = 6", new IArgumentProvider() {
				@Override
				public String[] getArgs(Bundle arguments) {
					return new String[] { arguments.getString(EXTRA_NUMBER) };
				}
			}), 
	
	LINK_ATTACHMENTS_FREE_CHAT(R.string.media_links_docs, new LinkAttachmentProvider(), EventsContract.Message.CONTENT_URI, EventsContract.DataColumns.PROJECTION,
			"number=? AND subtype = 7", new IArgumentProvider() {
				@Override
				public String[] getArgs(Bundle arguments) {
					return new String[] { arguments.getString(EXTRA_NUMBER) };
				}
			}), 
	
	LINK_ATTACHMENTS_GROUP_CHAT(R.string.media_links_docs, new LinkAttachmentProvider(), EventsContract.GroupChat.CONTENT_URI, EventsContract.DataColumns.PROJECTION,
			"number=? AND subtype = 7", new IArgumentProvider() {
				@Override
				public String[] getArgs(Bundle arguments) {
					return new String[] { arguments.getString(EXTRA_NUMBER) };
				}
			}), 
	
	/**
	 * With no where clause and no argument provider, the query covers every row of the voicemail
	 * URI.
	 */
	VOICEMAIL(R.string.call_voicemail_displayname, new VoicemailEntryTypeProvider(), EventsContract.VoiceMail.CONTENT_URI, EventsContract.DataColumns.PROJECTION,
			null, null);
	
	private final int titleId;
	private final IEntryTypeProvider provider;
	private Uri uri;
	private String[] projection;
	private final String where;
	private IArgumentProvider argsProvider;

	/**
	 * Bundle key read by the argument providers; EventsFragment.newInstance(type, number) writes
	 * it.
	 */
	public static final String EXTRA_NUMBER = "number";

	private EventTypeFilter(int titleId, IEntryTypeProvider provider, Uri uri, String[] projection, String where,
			IArgumentProvider argsProvider) {
		this.titleId = titleId;
		this.provider = provider;
		this.uri = uri;
		this.projection = projection;
		this.where = where;
		this.argsProvider = argsProvider;
	}

	public final int getTitleId() {
		return titleId;
	}

	public final IEntryTypeProvider getProvider() {
		return provider;
	}

	public final String getWhere() {
		return where;
	}

	public final String[] getProjection() {
		return projection;
	}

	public final Uri getUri() {
		return uri;
	}

	/**
	 * Builds selectionArgs from fragment arguments, one value per '?' placeholder in the owning
	 * constant's where clause.
	 */
	private interface IArgumentProvider {
		String[] getArgs(Bundle arguments);
	}

	/**
	 * Returns null for ARCHIVED, GROUP_CHAT, RECENT and VOICEMAIL, whose where clauses have no
	 * placeholders.
	 */
	public final String[] getArgs(Bundle arguments) {
		return argsProvider != null ? argsProvider.getArgs(arguments) : null;
	}

	/**
	 * Every row maps to the one voicemail entry whatever its type, so the index is always 0 and
	 * the view-type count is the map size, 1.
	 */
	private static class VoicemailEntryTypeProvider implements IEntryTypeProvider {

		static final VoicemailEventEntry sEntry = new VoicemailEventEntry();
		static final LinkedHashMap<Integer, EventEntry> sEventsMap;

		static {
			sEventsMap = new LinkedHashMap<Integer, EventEntry>();
			sEventsMap.put(2, sEntry);
		}

		@Override
		public EventEntry getEntryByType(Integer type, Integer subType) {
			return sEntry;
		}

		@Override
		public int getIndexOfType(Integer type, Integer subType, Cursor cursor) {
			return 0;
		}

		@Override
		public Collection<EventEntry> getEventTypeMap() {
			return sEventsMap.values();
		}

		@Override
		public int getViewTypeCount() {
			return sEventsMap.size();
		}

		@Override
		public ViewMode getViewMode() {
			return ViewMode.COMMON;
		}
	}

	/**
	 * Single-entry provider: any type yields the link gallery entry at index 0, and the map exists
	 * only to supply getEventTypeMap.
	 */
	private static class LinkAttachmentProvider implements IEntryTypeProvider {

		static final LinkGalleryEventEntry sEntry = new LinkGalleryEventEntry();
		static final LinkedHashMap<Integer, EventEntry> sEventsMap;

		static {
			sEventsMap = new LinkedHashMap<Integer, EventEntry>();
			sEventsMap.put(3, sEntry);
		}

		@Override
		public Collection<EventEntry> getEventTypeMap() {
			return sEventsMap.values();
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public ViewMode getViewMode() {
			return ViewMode.COMMON;
		}

		@Override
		public EventEntry getEntryByType(Integer type, Integer subType) {
			return sEntry;
		}

		@Override
		public int getIndexOfType(Integer type, Integer subType, Cursor cursor) {
			return 0;
		}
	}

	/******************************* PROVIDERS ************************************/
	private static class FileAttachmentsProvider implements IEntryTypeProvider {

		/**
		 * Same shape as LinkAttachmentProvider but with a file gallery entry; because the field is
		 * static, FILE_ATTACHMENTS_FREE_CHAT and FILE_ATTACHMENTS_GROUP_CHAT share this one entry.
		 */
		static final FileGalleryEventEntry sEntry = new FileGalleryEventEntry();
		static final LinkedHashMap<Integer, EventEntry> sEventsMap;

		static {
			sEventsMap = new LinkedHashMap<Integer, EventEntry>();
			sEventsMap.put(3, sEntry);
		}

		@Override
		public Collection<EventEntry> getEventTypeMap() {
			return sEventsMap.values();
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public ViewMode getViewMode() {
			return ViewMode.COMMON;
		}

		@Override
		public EventEntry getEntryByType(Integer type, Integer subType) {
			return sEntry;
		}

		@Override
		public int getIndexOfType(Integer type, Integer subType, Cursor cursor) {
			return 0;
		}
	}

	/**
	 * Knows only type 4: getEntryByType returns null and getIndexOfType returns -1 for any other
	 * type.
	 */
	private static class GCTypeProvider implements IEntryTypeProvider {

		static final LinkedHashMap<Integer, EventEntry> sEventsMap;
		static final List<Integer> sEventsList;
		static {
			sEventsMap = new LinkedHashMap<Integer, EventEntry>();
			sEventsMap.put(4, new GroupChatAggregateEventEntry());
			// Built from keySet after all puts, so list positions match the LinkedHashMap's
			// insertion order and therefore the order of getEventTypeMap values.
			sEventsList = new ArrayList<Integer>(sEventsMap.keySet());
		}

		@Override
		public Collection<EventEntry> getEventTypeMap() {
			return sEventsMap.values();
		}

		@Override
		public int getViewTypeCount() {
			return sEventsMap.size();
		}

		@Override
		public ViewMode getViewMode() {
			return ViewMode.COMMON;
		}

		@Override
		public EventEntry getEntryByType(Integer type, Integer subType) {
			return sEventsMap.get(type);
		}

		@Override
		public int getIndexOfType(Integer type, Integer subType, Cursor cursor) {
			return sEventsList.indexOf(type);
		}

	}

	/**
	 * Serves both ARCHIVED and RECENT, whose where clauses restrict rows to types 3 and 4, the
	 * only keys in this map.
	 */
	private static class AggregatedTypeProvider implements IEntryTypeProvider {

		static final LinkedHashMap<Integer, EventEntry> sEventsMap;
		static final List<Integer> sEventsList;
		static {
			sEventsMap = new LinkedHashMap<Integer, EventEntry>();
			sEventsMap.put(3, new MessageAggregateEventEntry());
			sEventsMap.put(4, new GroupChatAggregateEventEntry());
			// Taken after both puts so that index 0 is type 3 and index 1 is type 4, matching the
			// values order.
			sEventsList = new ArrayList<Integer>(sEventsMap.keySet());
		}

		AggregatedTypeProvider() {
		}

		@Override
		public Collection<EventEntry> getEventTypeMap() {
			return sEventsMap.values();
		}

		@Override
		public int getViewTypeCount() {
			return sEventsMap.size();
		}

		@Override
		public ViewMode getViewMode() {
			return ViewMode.COMMON;
		}

		@Override
		public EventEntry getEntryByType(Integer type, Integer subType) {
			// Returns null for any type other than 3 or 4.
			return sEventsMap.get(type);
		}

		@Override
		public int getIndexOfType(Integer type, Integer subType, Cursor cursor) {
			// Position in insertion order: type 3 gives 0, type 4 gives 1, anything else gives -1.
			return sEventsList.indexOf(type);
		}

	}
	/******************************* PROVIDERS ************************************/
}
