/*
 * Defines the schema for one content provider: the authority, the column names of the events
 * table, the URIs that route queries, and the numeric codes stored in the type, subtype, direction
 * and status columns. DataColumns holds the shared column set, three projections, and cursor
 * indexes that must match the projection order. Each nested event kind extends DataColumns, or
 * another kind, and gives the generic data1–data7 columns its own names, so what a row's payload
 * means depends on its type and subtype. Kinds are told apart by CONTENT_ITEM_TYPE (1–4) and,
 * within messages, by CONTENT_ITEM_SUBTYPE. Group chat notifications use subtypes 41–53, resolved
 * through a lookup map.
 */
package unique.packagename.events;

import android.net.Uri;
import android.provider.BaseColumns;

import java.util.HashMap;

public interface EventsContract {

	/**
	 * Every URI in this contract is built from AUTHORITY_URI, so changing this value moves all of
	 * them together.
	 */
	public static final String AUTHORITY = "com.ccphone.pbx.db.provider";
	/**
	 * The MIME prefixes are joined to a table or kind name. For example, BASE_CONTENT_TYPE +
	 * "events" gives "vnd.android.cursor.dir/events" for a list of rows, and the item prefix gives
	 * the single-row form.
	 */
	static final String BASE_CONTENT_TYPE = "vnd.android.cursor.dir/";
	static final String BASE_CONTENT_ITEM_TYPE = "vnd.android.cursor.item/";
	public static final String DATABASE_NAME = "com.ccphone.pbx";
	static final int DATABASE_VERSION = 4;
	public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);
	
	/**
	 * Columns shared by every event kind. It inherits _ID and _COUNT from BaseColumns.
	 */
	interface DataColumns extends BaseColumns
	{
		public static final String TABLE_NAME= "events"; 
		/**
		 * Resolves to AUTHORITY_URI + "/events". Each kind appends its TYPE_NAME to it, so
		 * Call.CONTENT_URI becomes ".../events/calls".
		 */
		public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI,TABLE_NAME);
		/**
		 * Sits directly under the authority as ".../events_thread", not under /events.
		 * JOINED_TABLE is declared further down, but this qualified reference reads a compile-time
		 * constant, so the value is already set here.
		 */
		public static final Uri CONTENT_JOIN_URI = Uri.withAppendedPath(AUTHORITY_URI,DataColumns.JOINED_TABLE);
		/**
		 * Both group-by URIs are nested under /events, for example
		 * ".../events/events_group_by_date".
		 */
		public static final Uri CONTENT_GROUP_BY_DATE_URI = Uri.withAppendedPath(CONTENT_URI,"events_group_by_date");
		public static final Uri CONTENT_GROUP_BY_NAME_URI = Uri.withAppendedPath(CONTENT_URI,"events_group_by_name");
		
		public static final String CONTENT_TYPE = BASE_CONTENT_TYPE+TABLE_NAME;
		public static final String CONTENT_ITEM_TYPE_NAME = BASE_CONTENT_ITEM_TYPE+TABLE_NAME;
		/**
		 * Qualified as "events._id" so the name stays unambiguous when the joined and aggregate
		 * projections also select threads._id.
		 */
		public static final String ID = TABLE_NAME+"._id"; // primary key
		public static final String SOURCE_ID = "source_id"; // source id
		public static final String CONF_ID = "conf_id";
		public static final String NUMBER = "number";
		public static final String DISPLAY_NAME = "display_name";
		public static final String GC_FROM = "gc_from";
		// calls and messages are grouped together under the message type
		public static final String TYPE_GROUPED = "CASE " + DataColumns.TYPE + " WHEN '" + EventsContract.Call.CONTENT_ITEM_TYPE +"'"
											+ " THEN '" + EventsContract.Message.CONTENT_ITEM_TYPE + "'"
											+ " WHEN '" + EventsContract.Message.CONTENT_ITEM_TYPE + "'"
											+ " THEN '" + EventsContract.Message.CONTENT_ITEM_TYPE + "'"
											+ " WHEN '" + EventsContract.GroupChat.CONTENT_ITEM_TYPE + "'"
											+ " THEN '" + EventsContract.GroupChat.CONTENT_ITEM_TYPE + "'" + " END";
	
		/**
		 * Holds the kind code: 1 call, 2 voicemail, 3 message, 4 group chat. TYPE_GROUPED above
		 * expands to CASE type WHEN '1' THEN '3' WHEN '3' THEN '3' WHEN '4' THEN '4' END.
		 * Voicemail rows (2) therefore get NULL, because the CASE has no ELSE.
		 */
		public static final String TYPE = "type";		
		/**
		 * A kind-specific code, for example message content 0–8 or group chat notification 41–53.
		 */
		public static final String SUBTYPE = "subtype";
		public static final String TIMESTAMP = "timestamp";
		public static final String DATE = "date";
		public static final String MODIFY_TIMESTAMP = "mod_timestamp";
		public static final String PROCESS_TIMESTAMP = "process_timestamp";
		/**
		 * Holds a Direction value: 1 incoming, 0 outgoing. Call.Direction adds 2 and 3 for calls.
		 */
		public static final String DIRECTION = "direction";
		public static final String STATE = "state";
		public static final String PAY = "pay";
		public static final String SYNC = "sync";
		public static final String DIRTY = "dirty";
		public static final String PRIORITY = "priority";
		public static final String NEW = "new";
		public static final String STAR = "star";
		public static final String DELETED = "deleted";
		public static final String ARCHIVED = "archived";
		public static final String ERROR = "error";
		public static final String FLAGS = "flags";
		public static final String SIZE = "size";
		public static final String TRANSFERRED_BYTES = "transferredBytes";
		public static final String DATA_REPLAY = "data_replay";
		/**
		 * The generic payload columns data1–data7. Each kind interface below gives them its own
		 * names, and several names can point at the same column.
		 */
		public static final String DATA1 = "data1";
		public static final String DATA2 = "data2";
		public static final String DATA3 = "data3";
		public static final String DATA4 = "data4";
		public static final String DATA5 = "data5";
		public static final String DATA6 = "data6";
		public static final String DATA7 = "data7";
		
		/**
		 * -1 lies outside every subtype code defined in this contract (0–8 and 41–53).
		 */
		public static final int CONTENT_ITEM_SUBTYPE_TO_IGNORE = -1;
		
		/**
		 * Gives "events_thread", which is used as the path segment of CONTENT_JOIN_URI.
		 */
		public static final String JOINED_TABLE = TABLE_NAME + "_thread";
		/**
		 * Contains 34 columns. Their positions must stay in step with the *_CURSOR_INDEX constants
		 * 0–33, so inserting or reordering a column shifts every index after it.
		 */
		public static final String[] PROJECTION = new String[]{
			ID,
			SOURCE_ID,
			CONF_ID,
			NUMBER,
			DISPLAY_NAME,
			GC_FROM,
			TYPE,
			SUBTYPE, 
			TIMESTAMP,
			DATE,
			MODIFY_TIMESTAMP,
			PROCESS_TIMESTAMP,
			DIRECTION,
			STATE,
			PAY,
			SYNC,
			DIRTY,
			PRIORITY,
			NEW,
			STAR,
			DELETED,
			ARCHIVED,
			ERROR,
			FLAGS,
			SIZE,
			TRANSFERRED_BYTES,
			DATA_REPLAY,
			DATA1,
			DATA2,
			DATA3,
			DATA4,
			DATA5,
			DATA6,
			DATA7

		};
		/**
		 * The first 34 positions line up with the same cursor indexes, but several of them are
		 * aggregates. Distinct display names are concatenated, and NEW is summed, so
		 * NEW_CURSOR_INDEX reads the count of new rows in the group. Size and transferred bytes
		 * are summed and aliased back to their own names. Thread columns follow at 34–47, with
		 * threads._id aliased to th_id so it does not clash with _id, and count(*) comes last at
		 * index 48. This needs a grouped query over events joined with a table named threads.
		 */
		public static final String AGGREGATE_PROJECTION [] = new String[]
		        {
				ID,
				SOURCE_ID,
				CONF_ID,
				NUMBER,
				"group_concat(distinct " + DISPLAY_NAME+")",
				GC_FROM,
				TYPE,
				SUBTYPE,
				TIMESTAMP,
				DATE,
				MODIFY_TIMESTAMP,
				PROCESS_TIMESTAMP,
				DIRECTION,
				STATE,
				PAY,
				SYNC,
				DIRTY,
				PRIORITY,
				"sum(" + NEW + ")",
				STAR,
				DELETED,
				ARCHIVED,
				ERROR,
				FLAGS,
				"sum(" + SIZE + ") as " + SIZE,
				"sum(" + TRANSFERRED_BYTES + ") as " + TRANSFERRED_BYTES,
				DATA_REPLAY,
				DATA1,
				DATA2,
				DATA3,
				DATA4,
				DATA5,
				DATA6,
				DATA7,
				"threads._id as th_id",
				"th_number",
				"th_type",
				"th_name",
				"th_archive",
				"th_sync",
				"th_sync_finished",
				"th_last_modify_date",
				"th_data1",
				"th_data2",
				"th_data3",
				"th_data4",
				"th_data5",
				"th_data6",
				"count(*) as count"
			
		        };
		/**
		 * Has the same 34 event columns, then 14 thread columns at 34–47, without aggregation and
		 * with threads._id left unaliased.
		 */
		public static final String[] JOINED_PROJECTION = new String[]
		        {
				ID,
				SOURCE_ID,
				CONF_ID,
				NUMBER,
				DISPLAY_NAME,
				GC_FROM,
				TYPE,
				SUBTYPE,
				TIMESTAMP,
				DATE,
				MODIFY_TIMESTAMP,
				PROCESS_TIMESTAMP,
				DIRECTION,
				STATE,
				PAY,
				SYNC,
				DIRTY,
				PRIORITY,
				NEW,
				STAR,
				DELETED,
				ARCHIVED,
				ERROR,
				FLAGS,
				SIZE,
				TRANSFERRED_BYTES,
				DATA_REPLAY,
				DATA1,
				DATA2,
				DATA3,
				DATA4,
				DATA5,
				DATA6,
				DATA7,
				"threads._id",
				"th_number",
				"th_type",
				"th_name",
				"th_archive",
				"th_sync",
				"th_sync_finished",
				"th_last_modify_date",
				"th_data1",
				"th_data2",
				"th_data3",
				"th_data4",
				"th_data5",
				"th_data6"
		        };
		
		/**
		 * Direction codes for the DIRECTION column.
		 */
		interface Direction
		{
			public static final int INCOMING = 1;
			public static final int OUTGOING = 0;
		}
		
		interface Flags
		{
			public static final int FLAG_OPEN_STORAGE = 1;
		}
		
		/**
		 * Positions in PROJECTION; they also hold for the first 34 entries of JOINED_PROJECTION
		 * and AGGREGATE_PROJECTION.
		 */
		public static final int ID_CURSOR_INDEX = 0;
		public static final int SOURCE_ID_CURSOR_INDEX = 1;
		public static final int CONF_ID_CURSOR_INDEX = 2;
		public static final int NUMBER_CURSOR_INDEX = 3;
		public static final int DISPLAY_NAME_CURSOR_INDEX = 4;
		public static final int GC_FROM_CURSOR_INDEX = 5;
		public static final int TYPE_CURSOR_INDEX = 6;
		public static final int SUBTYPE_CURSOR_INDEX = 7;
		public static final int TIMESTAMP_CURSOR_INDEX = 8;
		public static final int DATE_CURSOR_INDEX = 9;
		public static final int MODIFY_TIMESTAMP_CURSOR_INDEX = 10;
		public static final int PROCESS_TIMESTAMP_CURSOR_INDEX = 11;
		public static final int DIRECTION_CURSOR_INDEX = 12;
		public static final int STATE_CURSOR_INDEX = 13;
		public static final int PAY_CURSOR_INDEX = 14;
		public static final int SYNC_CURSOR_INDEX = 15;
		public static final int DIRTY_CURSOR_INDEX = 16;
		public static final int PRIORITY_CURSOR_INDEX = 17;
		public static final int NEW_CURSOR_INDEX = 18;
		public static final int STAR_CURSOR_INDEX = 19;
		public static final int DELETED_CURSOR_INDEX = 20;
		public static final int ARCHIVED_CURSOR_INDEX = 21;
		public static final int ERROR_CURSOR_INDEX = 22;
		public static final int FLAGS_CURSOR_INDEX = 23;
		public static final int SIZE_CURSOR_INDEX = 24;
		public static final int TRANSFERRED_BYTES_CURSOR_INDEX = 25;
		public static final int DATA_REPLAY_CURSOR_INDEX = 26;
		public static final int DATA1_CURSOR_INDEX = 27;
		public static final int DATA2_CURSOR_INDEX = 28;
		public static final int DATA3_CURSOR_INDEX = 29;
		public static final int DATA4_CURSOR_INDEX = 30;
		public static final int DATA5_CURSOR_INDEX = 31;
		public static final int DATA6_CURSOR_INDEX = 32;
		public static final int DATA7_CURSOR_INDEX = 33;
	}
	
	/**
	 * Call rows use type 1 and keep the call duration in data1.
	 */
	interface Call extends DataColumns
	{
		public static final String TYPE_NAME = "calls";
		public static final Uri CONTENT_URI = Uri.withAppendedPath(DataColumns.CONTENT_URI,TYPE_NAME);
		/**
		 * Extra routes under /events, for example ".../events/callWithVoicemails", that take no
		 * row kind of their own.
		 */
		public static final Uri CONTENT_CALLS_WITH_VOICEMAILS_URI = Uri.withAppendedPath(DataColumns.CONTENT_URI,"callWithVoicemails");
		public static final Uri CONTENT_LAST_CALLED_NUMBER_URI = Uri.withAppendedPath(DataColumns.CONTENT_URI,"lastCalledNumber");
		/**
		 * Redeclares CONTENT_TYPE as "vnd.android.cursor.dir/calls", hiding the events value
		 * inherited from DataColumns.
		 */
		public static final String CONTENT_TYPE = BASE_CONTENT_TYPE+TYPE_NAME;
		public static final String CONTENT_ITEM_TYPE_NAME = BASE_CONTENT_ITEM_TYPE + TYPE_NAME;
		
		public static final String CALL_DURATION = DATA1; // call duration
		
		public static final int CALL_DURATION_CURSOR_INDEX = DATA1_CURSOR_INDEX;
		
		public static final int CONTENT_ITEM_TYPE = 1;
		
		/**
		 * Hides DataColumns.Direction inside Call. It keeps 1 and 0 and adds MISSED 2 and FAILED
		 * 3.
		 */
		interface Direction
		{
			public static final int INCOMING = 1;
			public static final int OUTGOING = 0;
			public static final int MISSED = 2;
			public static final int FAILED = 3;
		}
	}
	
	/**
	 * Voicemail rows use type 2, with the duration in data1 and the voicemail id in data2.
	 */
	interface VoiceMail extends DataColumns
	{
		public static final String TYPE_NAME = "voicemails";
		public static final Uri CONTENT_URI = Uri.withAppendedPath(DataColumns.CONTENT_URI,TYPE_NAME);
		public static final String CONTENT_TYPE = BASE_CONTENT_TYPE+TYPE_NAME;
		public static final String CONTENT_ITEM_TYPE_NAME = BASE_CONTENT_ITEM_TYPE + TYPE_NAME;
		
		
		public static final String CALL_DURATION = DATA1;
		public static final String VOICEMAIL_ID = DATA2;
		
		public static final int CALL_DURATION_CURSOR_INDEX = DATA1_CURSOR_INDEX;
		public static final int VOICEMAIL_ID_CURSOR_INDEX = DATA2_CURSOR_INDEX;
		
		public static final int CONTENT_ITEM_TYPE = 2;
		
		/**
		 * Status codes: 0 is new, 1 is sent.
		 */
		public static final int STATUS_NEW = 0;
		public static final int STATUS_SENT = 1;
		
	}
	
	/**
	 * Message rows use type 3. Subtype 0 is plain text in data1, and content kinds such as Image,
	 * File and Location declare their own subtypes.
	 */
	interface Message extends DataColumns
	{
		public static final String TYPE_NAME = "messages";
		public static final Uri CONTENT_URI = Uri.withAppendedPath(DataColumns.CONTENT_URI,TYPE_NAME);	
		public static final String CONTENT_TYPE = BASE_CONTENT_TYPE+TYPE_NAME;
		public static final String CONTENT_ITEM_TYPE_NAME = BASE_CONTENT_ITEM_TYPE + TYPE_NAME;
		
		public static final String MESSAGE_BODY = DATA1;
		
		public static final int CONTENT_ITEM_SUBTYPE = 0; // simple message
		
		public static final int CONTENT_ITEM_TYPE = 3;
		
		
		/**
		 * The incoming and outgoing status sets reuse the same numbers. For example, 1 is
		 * CONFIRMED when incoming and SENT when outgoing, so the direction must be known before
		 * reading a status.
		 */
		interface IncomingStatus
		{
			public static final int NEW = 0;
			public static final int CONFIRMED = 1;
			public static final int READ = 2;
		}
		interface OutgoingStatus
		{
			/**
			 * The outgoing codes go below NEW, down to -2.
			 */
			public static final int BLOCKED = -2;
			public static final int FORWARD = -1;
			public static final int NEW = 0;
			public static final int SENT = 1;
			public static final int DELIVERED = 2;
			public static final int DISPLAYED = 3;
		}
	}
		
	/**
	 * Inherits Image's column names and adds names for data4–data6. Its CONTENT_TYPE is a column
	 * name (data6) that hides the MIME-type constant from DataColumns, and subtype 6 hides Image's
	 * 2.
	 */
	interface File extends Image
	{
		public static final String TYPE_NAME = "file";
		public static final Uri CONTENT_URI = Uri.withAppendedPath(DataColumns.CONTENT_URI,TYPE_NAME);
		
		public static final String TEMPORARY_URI = DATA4;
		public static final String FILENAME = DATA5;
		public static final String CONTENT_TYPE = DATA6;
	
		public static final int CONTENT_ITEM_SUBTYPE = 6; // file
	}
	
	
	/**
	 * Subtype 2. It maps the attachment source id, temporary filename, extension, caption and
	 * full-download marker onto data1, data2, data3, data5 and data7.
	 */
	interface Image extends DataColumns
	{
		public static final String TYPE_NAME = "image";
		public static final Uri CONTENT_URI = Uri.withAppendedPath(DataColumns.CONTENT_URI,TYPE_NAME);
		
		public static final String ATT_SOURCE_ID = DATA1;
		public static final String TEMPORARY_FILENAME = DATA2;
		public static final String EXTENSION = DATA3;
		public static final String CAPTION = DATA5;
		public static final String HAS_DOWNLOAD_FULL_CONTENT = DATA7;
		
		public static final int CONTENT_ITEM_SUBTYPE = 2; // image
		
	}
	/**
	 * Reuses every Image column and adds the duration in data4. Subtype 3 hides Image's 2.
	 */
	interface Video extends Image
	{
		public static final String TYPE_NAME = "video";
		public static final Uri CONTENT_URI = Uri.withAppendedPath(DataColumns.CONTENT_URI,TYPE_NAME);
		 
		public static final String DURATION = DATA4;
		
		public static final int CONTENT_ITEM_SUBTYPE = 3;
	}
	
	/**
	 * Has the same layout as Video, with subtype 4 and its own TYPE_NAME and URI.
	 */
	interface Audio extends Image
	{
		public static final String TYPE_NAME = "audio";
		public static final Uri CONTENT_URI = Uri.withAppendedPath(DataColumns.CONTENT_URI,TYPE_NAME);
		
		public static final String DURATION = DATA4;
		
		public static final int CONTENT_ITEM_SUBTYPE = 4; // audio;
	}
		
	/**
	 * Subtype 1. Longitude, latitude and zoom take data1–data3, and the text and place details
	 * take data4–data7.
	 */
	interface Location extends DataColumns
	{
		public static final String TYPE_NAME = "location";
		public static final Uri CONTENT_URI = Uri.withAppendedPath(DataColumns.CONTENT_URI,TYPE_NAME);
		public static final String LONGITUDE = DATA1;
		public static final String LATITIDE = DATA2;
		public static final String ZOOMLEVEL = DATA3;
		public static final String TEXT = DATA4;
		public static final String PLACENAME = DATA5;
		public static final String PLACEURL = DATA6;
		public static final String PLACEADRESS = DATA7;
		
		public static final int CONTENT_ITEM_SUBTYPE = 1; // location
	}
	
	/**
	 * Subtype 5. The vCard, contact name, login and two photo ids take data1–data5.
	 */
	interface ContactVCard extends DataColumns
	{
		public static final String TYPE_NAME = "contact_vcard";
		public static final Uri CONTENT_URI = Uri.withAppendedPath(DataColumns.CONTENT_URI,TYPE_NAME);
		
		public static final String VCARD = DATA1;
		public static final String CONTACT_NAME = DATA2;
		public static final String CONTACT_LOGIN = DATA3;
		public static final String PHOTO_ID = DATA4;
		public static final String PHOTO_TEMP_ID = DATA5;
		
		public static final int CONTENT_ITEM_SUBTYPE = 5; // contact vcard
	}
	
	/**
	 * Subtype 7. The body, link, headline, description and icon link take data1–data5.
	 */
	interface Link extends DataColumns
	{
		public static final String TYPE_NAME = "link";
		public static final Uri CONTENT_URI = Uri.withAppendedPath(DataColumns.CONTENT_URI,TYPE_NAME);
		
		public static final String MESSAGE_BODY = DATA1;
		public static final String MESSAGE_LINK = DATA2;
		public static final String HEADLINE = DATA3;
		public static final String DESCRIPTION = DATA4;
		public static final String ICON_LINK = DATA5;
		
		public static final int CONTENT_ITEM_SUBTYPE = 7; // link
	}
	
	/**
	 * Subtype 8, with its body in data1.
	 */
	interface Stickers extends DataColumns
	{
		public static final String TYPE_NAME = "stickers";
		public static final Uri CONTENT_URI = Uri.withAppendedPath(DataColumns.CONTENT_URI,TYPE_NAME);
		
		public static final String MESSAGE_BODY = DATA1;		
		public static final int CONTENT_ITEM_SUBTYPE = 8; // stickers
	}
	
	/**
	 * Extends Message, so it inherits IncomingStatus and OutgoingStatus. Type 4 hides Message's 3,
	 * and the chat id is kept in the NUMBER column. Subtype 0 marks plain text, the same value
	 * Message uses.
	 */
	interface GroupChat extends Message
	{
		public static final String TYPE_NAME = "groupchat";
		public static final String JOINED_TYPE_NAME = "groupchat_thread";
		
		public static final Uri CONTENT_URI = Uri.withAppendedPath(DataColumns.CONTENT_URI,TYPE_NAME);
		/**
		 * Nested under /events as ".../events/groupchat_thread", unlike
		 * DataColumns.CONTENT_JOIN_URI.
		 */
		public static final Uri CONTENT_JOIN_URI = Uri.withAppendedPath(DataColumns.CONTENT_URI,JOINED_TYPE_NAME);
		public static final int CONTENT_ITEM_TYPE = 4;
		public static final String CHAT_ID = NUMBER;
		public static final String MESSAGE_BODY = DATA1;
		public static final int CONTENT_ITEM_SUBTYPE = 0; // simple message
	}
	
	interface Commands
	{
		/**
		 * -1 lies outside the kind codes 1–4 used by Call, VoiceMail, Message and GroupChat.
		 */
		public static final int SIPLINK_CONTENT_ITEM_TYPE = -1; // link
	}
	
	/**
	 * Inherits type 4 from GroupChat, so only the subtype separates a notification from a chat
	 * message. Every payload name here maps to data1 or data2, and the subtype chooses the
	 * reading. A SUBJECT_CHANGE row reads data1 as the old subject, while an ADD_MEMBER row reads
	 * data1 as a member JSON list.
	 */
	interface GroupChatNotification extends GroupChat
	{
		public static final String TYPE_NAME = "gcnotification";
		public static final Uri CONTENT_URI = Uri.withAppendedPath(DataColumns.CONTENT_URI,TYPE_NAME);
		
		public static final String OLD_SUBJECT = DATA1;
		public static final String NEW_SUBJECT = DATA2;
		
		public static final String MEMBER_LOGIN = DATA1;
		public static final String MEMBER_DISPLAY_NAME = DATA2;
		
		public static final String MEMBER_LIST_JSON = DATA1;
		
		public static final String PHOTO_CHANGE_TIMESTAMP = DATA1;
		
		public static final String VIDEO_CHANGE_TIMESTAMP = DATA1;
		
		/**
		 * Filled by the SubType constructor as each constant is created. fromSubtype loads the
		 * enum first, but reading this map directly before SubType is used anywhere finds it
		 * empty.
		 */
		static HashMap<Integer, SubType> intToSubtype = new HashMap<Integer, SubType>();
		/**
		 * Notification subtype codes 41–53, stored in the SUBTYPE column of type-4 rows.
		 */
		enum SubType
		{
			NEW_GROUP(41), // new group
			LEAVE_GROUP(42), // member leaves group
			DEL_MEMBER(43), // delete member
			SUBJECT_CHANGE(44), // change subject
			PHOTO_CHANGE(45), // change photo
			ADD_MEMBER(46), // add member
			DEL_GROUP(47), // delete group
			JOIN_GROUP(48), // join group
			ADD_ADMINS(49), // add group admins
			DEL_ADMINS(50), // del group admins
			DEL_YOU(51), // delete you
			VIDEO_CHANGE(52),// change video
			FAKE(53); // fake message with an empty description
			
			private int subtype;
			private SubType(int subtype) 
			{
				this.subtype=subtype;
				// Registers each constant under its code. If two constants shared a code, the
				// later one would replace the earlier one in the map.
				intToSubtype.put(subtype, this);
			}
			public final int getSubtype() {
				return subtype;
			}
			
			/**
			 * Looks the code up in the map: 44 gives SUBJECT_CHANGE, while 0, 54 or null give
			 * null.
			 */
			public static SubType fromSubtype(Integer subtype)
			{
				return intToSubtype.get(subtype);
			}
		}

	}

}
