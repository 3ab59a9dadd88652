/*
 * Routes group-chat events between local storage and the group-chat server. Incoming notifications
 * update the locally stored group state, which is fetched from the server first when it is
 * missing. Incoming plain messages are confirmed or marked read according to their state. Outgoing
 * notifications and messages go out as synchronous HTTP actions. Nearly every path ends by calling
 * saveAndFinishProcessing or saveWithError on the event, so the event's stored state reflects the
 * outcome. The group state is shared through GroupEntityImpl, read with fetchGroup, changed in
 * memory, then written back with saveGroup.
 */
package unique.packagename.events.factory;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.attachement.AttachmentUploader;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.GroupChatEventData;
import unique.packagename.events.data.GroupChatNotificationEventData;
import unique.packagename.events.data.parser.GroupChatEventDataParser;
import unique.packagename.events.data.parser.ISipMessageEventParser;
import unique.packagename.events.data.thread.GroupChatThreadData;
import unique.packagename.events.data.thread.ThreadData;
import unique.packagename.events.data.thread.params.GroupChatMemberData;
import unique.packagename.events.entry.EventEntry;
import unique.packagename.events.entry.GroupChatEventEntry;
import unique.packagename.events.tiny.entry.TinyEventEntry;
import unique.packagename.features.avatar.AvatarManager;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpRequestAsyncTask;
import unique.packagename.messages.groupchat.GroupEntityImpl;
import unique.packagename.messages.groupchat.action.GcAddAdminsAction;
import unique.packagename.messages.groupchat.action.GcAddMembersAction;
import unique.packagename.messages.groupchat.action.GcConfMessageAction;
import unique.packagename.messages.groupchat.action.GcCreateAction;
import unique.packagename.messages.groupchat.action.GcDelAdminsAction;
import unique.packagename.messages.groupchat.action.GcDelAvatarAction;
import unique.packagename.messages.groupchat.action.GcDelMembersAction;
import unique.packagename.messages.groupchat.action.GcGetStatusAction;
import unique.packagename.messages.groupchat.action.GcJoinGroupAction;
import unique.packagename.messages.groupchat.action.GcLeaveGroupAction;
import unique.packagename.messages.groupchat.action.GcReadMessageAction;
import unique.packagename.messages.groupchat.action.GcSendMessageAction;
import unique.packagename.messages.groupchat.action.GcSubjectChangeAction;
import unique.packagename.util.StorageUtils;
import unique.packagename.util.VersionManager;
import unique.packagename.util.imageloader.AppImageLoader;

/**
 * Group-chat implementation of IBaseEventFactory. It creates GroupChatEventData and
 * GroupChatEventEntry objects and holds the dispatch logic for the group-chat event type. The
 * class is stateless apart from the shared parser, so one instance can serve any number of events.
 */
class GroupChatEventFactory implements IBaseEventFactory {

  private static final String TAG = "GroupChatEventFactory";

  /**
   * Static, so every instance of this factory returns the same parser object from getParser.
   */
  private static final GroupChatEventDataParser NEW_INSTANCE_PARSER = new GroupChatEventDataParser();

  @Override
  public EventData newData() {
    return new GroupChatEventData();
  }

  @Override
  public EventData newData(Cursor pCursor) {
    return new GroupChatEventData(pCursor);
  }

  @Override
  public EventData newData(EventData eventData) {
    return new GroupChatEventData(eventData);
  }

  @Override
  public EventEntry getEntry() {
    return new GroupChatEventEntry();
  }

  @Override
  public TinyEventEntry getTinyEventEntry() {
    // Group chat has no tiny entry form, so callers always get null here.
    return null;
  }

  @Override
  public List<EventData> findMatched(ContentResolver contentResolver, EventData eventData) {
    // Selects stored group-chat rows with the same conf_id and direction as the given event, under
    // the fixed type=4 condition. Columns 6 and 7 of the projection choose the factory that
    // rebuilds each row. A row can therefore come back as a data class other than
    // GroupChatEventData, and a row with no registered factory is skipped. The result is an empty
    // list, never null, when nothing matches or the query yields no cursor.
    Cursor cursor = contentResolver.query(EventsContract.GroupChat.CONTENT_URI,
      EventsContract.DataColumns.PROJECTION, "type=4 AND conf_id=? AND direction=?",
      new String[] {eventData.getConfId(), Integer.toString(eventData.getDirection())}, null);
    List<EventData> result = new ArrayList<EventData>();
    if (cursor != null) {
      while (cursor.moveToNext()) {
        IEventFactory eventFactory = EventFactoryProvider.getFactoryByType(
          cursor.getInt(6),
          cursor.getInt(7));
        if (eventFactory != null) {
          result.add(eventFactory.newData(cursor));
        }
      }
      // Closed only inside the null check, after every row has been read.
      cursor.close();
    }
    return result;
  }

  @Override
  public EventData findReplayByConfirmationId(ContentResolver contentResolver, EventData eventData) {
    // The reply id names another event by its conf_id. An empty or null id skips the query and
    // returns null.
    String idReplay = eventData.getConfIdReplay();
    EventData result = null;
    if (!TextUtils.isEmpty(idReplay)) {
      Cursor cursor = contentResolver.query(EventsContract.GroupChat.CONTENT_URI,
        EventsContract.DataColumns.PROJECTION, "conf_id=?", new String[] {idReplay}, null);
      if (cursor != null) {
        // Each matching row overwrites result, so when several rows share the conf_id the last one
        // read is returned.
        while (cursor.moveToNext()) {
          IEventFactory eventFactory = EventFactoryProvider.getFactoryByType(
            cursor.getInt(6),
            cursor.getInt(7));
          if (eventFactory != null) {
            result = eventFactory.newData(cursor);
          }
        }
        cursor.close();
      }
    }
    return result;
  }

  @Override
  public void dispatchIncomingEvent(Context context, EventData eventData) {
    Log.d(TAG, "dispatchIncomingEvent:" + eventData);
    // fromSubtype gives null for subtypes that are not group notifications, and those are handled
    // as ordinary chat messages.
    EventsContract.GroupChatNotification.SubType subtype = EventsContract.GroupChatNotification.SubType
      .fromSubtype(eventData.getSubtype());
    if (subtype == null) {
      dispatchIncomingMessage(context, eventData);
    } else {
      GroupChatThreadData groupChatThreadData = GroupEntityImpl.getInstance().fetchGroup(context,
        eventData.getNumber());
      // With no local group, or a group with no status, the group info is downloaded. Its photo
      // and video thumbnail are fetched when the server reports them, and the group is stored
      // before the switch reads it. If the download fails the group stays null, and the event is
      // neither saved nor finished here.
      if (groupChatThreadData == null || groupChatThreadData.getStatus() == null) {
        groupChatThreadData = downloadGroupInfo(eventData, context);
        if (groupChatThreadData != null) {
          if (groupChatThreadData.isPhotoExist()) {
            downloadGCPhoto(eventData.getNumber());
          }

          if (groupChatThreadData.hasVideo()) {
            downloadGCVideoThumb(eventData.getNumber());
          }

          GroupEntityImpl.getInstance().saveGroup(context, eventData.getNumber(), groupChatThreadData);
        }
      }
      if (groupChatThreadData != null) {
        // Membership cases write the group back only when the affected member is found, but they
        // always finish the event and return. DEL_YOU, SUBJECT_CHANGE and a successful
        // PHOTO_CHANGE break out to the shared finish after the switch.
        switch (subtype) {
        case JOIN_GROUP:
          // JOIN_GROUP and LEAVE_GROUP act on the sender login from getGcFrom. The admin and
          // member-removal cases act on the login carried in data1.
          GroupChatMemberData groupChatMemberData = groupChatThreadData.getMember(eventData.getGcFrom());
          if (groupChatMemberData != null) {
            groupChatMemberData.setStatus(GroupChatMemberData.Status.JOINED);
            GroupEntityImpl.getInstance().saveGroup(context, eventData.getNumber(), groupChatThreadData);
          }
          eventData.saveAndFinishProcessing(context);
          return;
        case NEW_GROUP:
          eventData.saveAndFinishProcessing(context);
          return;
        case LEAVE_GROUP:
          groupChatMemberData = groupChatThreadData.getMember(eventData.getGcFrom());
          if (groupChatMemberData != null) {
            groupChatThreadData.removeMember(groupChatMemberData.getLogin());
            GroupEntityImpl.getInstance().saveGroup(context, eventData.getNumber(), groupChatThreadData);
          }
          eventData.saveAndFinishProcessing(context);
          return;
        case ADD_ADMINS:
          groupChatMemberData = groupChatThreadData.getMember(eventData.getData("data1"));
          if (groupChatMemberData != null) {
            groupChatMemberData.setAdmin(true);
            GroupEntityImpl.getInstance().saveGroup(context, eventData.getNumber(), groupChatThreadData);
          }
          eventData.saveAndFinishProcessing(context);
          return;
        case DEL_ADMINS:
          groupChatMemberData = groupChatThreadData.getMember(eventData.getData("data1"));
          if (groupChatMemberData != null) {
            groupChatMemberData.setAdmin(false);
            GroupEntityImpl.getInstance().saveGroup(context, eventData.getNumber(), groupChatThreadData);
          }
          eventData.saveAndFinishProcessing(context);
          return;
        case DEL_MEMBER:
          groupChatMemberData = groupChatThreadData.getMember(eventData.getData("data1"));
          if (groupChatMemberData != null) {
            groupChatThreadData.removeMember(groupChatMemberData.getLogin());
            GroupEntityImpl.getInstance().saveGroup(context, eventData.getNumber(), groupChatThreadData);
          }
          eventData.saveAndFinishProcessing(context);
          return;
        case ADD_MEMBER:
          // For ADD_MEMBER, data1 holds a JSON array of member objects, and every added member
          // starts as WAITING. If data1 is empty or unparsable the map is null, the group is left
          // untouched, and the event is still finished.
          Map<String, GroupChatMemberData> groupChatMemberDatas = convertJSonMembersToMap(eventData
            .getData("data1"));
          if (groupChatMemberDatas != null) {
            for (GroupChatMemberData memberData : groupChatMemberDatas.values()) {
              memberData.setStatus(GroupChatMemberData.Status.WAITING);
            }
            groupChatThreadData.addMembers(groupChatMemberDatas);
            GroupEntityImpl.getInstance().saveGroup(context, eventData.getNumber(), groupChatThreadData);
          }
          eventData.saveAndFinishProcessing(context);
          return;
        case DEL_YOU:
          groupChatThreadData.setStatus(GroupChatMemberData.Status.DELETED);
          GroupEntityImpl.getInstance().saveGroup(context, eventData.getNumber(), groupChatThreadData);
          break;
        case SUBJECT_CHANGE:
          groupChatThreadData.setSubject(eventData.getData("data2"));
          GroupEntityImpl.getInstance().saveGroup(context, eventData.getNumber(), groupChatThreadData);
          break;
        case PHOTO_CHANGE:
          // Same path formula as getPhotoPath, so a change here must be matched there and in
          // renameAndTriggerPhotoChangeIfExist.
          String avatarPath = StorageUtils.getFolder("avatars/") + eventData.getNumber() + ".jpg";
          // An empty data1 means the group photo was removed. The local file is deleted and its
          // cache entry dropped, so no stale image stays on screen.
          if (TextUtils.isEmpty(eventData.getData("data1"))) {
            File avatar = new File(avatarPath);
            if (avatar.exists()) {
              avatar.delete();
            }
            AppImageLoader.getInstance().removeFromCache(avatarPath);
          } else {
            // Only a result of 2 evicts the cached image and falls through to the shared finish.
            // Any other value is stored as the error text, and the method returns without
            // finishing the event.
            int res = downloadGCPhoto(eventData.getNumber());
            if (res == 2) {
              AppImageLoader.getInstance().removeFromCache(avatarPath);
            } else {
              eventData.saveWithError(context, Integer.toString(res));
              return;
            }
          }
          break;
        case VIDEO_CHANGE:
          String gcId = groupChatThreadData.getGcId();
          String filePathAnimated = AvatarManager.getFileGroupVideoPath(gcId);
          String videoPathThumb = AvatarManager.getFileGroupChatVideoThumbPath(gcId);
          // The data1 timestamp is compared with the stored photo timestamp. For example, data1
          // 1500 against a stored 1000 deletes both local files and downloads a fresh thumbnail.
          // An equal or older value, such as 1000 against 1000, only finishes the event.
          long currentAvatarTs = eventData.getDataLong("data1");
          long prevAvatarTs = groupChatThreadData.getPhotoTimeStamp();

          if (groupChatThreadData.hasVideo()) {
            if (currentAvatarTs > prevAvatarTs) {
              File imageFile = new File(filePathAnimated);
              if (imageFile.exists()) {
                imageFile.delete();
              }
              AppImageLoader.getInstance().removeFromCache(filePathAnimated);
              imageFile = new File(videoPathThumb);
              if (imageFile.exists()) {
                imageFile.delete();
              }
              // The animated file is deleted but only the thumbnail is downloaded here. Its cache
              // entry is cleared only after a download that returns 2.
              int res = downloadGCVideoThumb(eventData.getNumber());
              if (res != 2) {
                eventData.saveWithError(context, Integer.toString(res));
              } else {
                AppImageLoader.getInstance().removeFromCache(videoPathThumb);
                eventData.saveAndFinishProcessing(context);
              }
            } else {
              eventData.saveAndFinishProcessing(context);
            }
            groupChatThreadData.setVideoSeen(false);
            return;
          } else {
            // When the group no longer has a video, both local files and both cache entries are
            // removed whatever timestamp data1 holds.
            File imageFile = new File(filePathAnimated);
            if (imageFile.exists()) {
              imageFile.delete();
            }
            AppImageLoader.getInstance().removeFromCache(filePathAnimated);
            imageFile = new File(videoPathThumb);
            if (imageFile.exists()) {
              imageFile.delete();
            }
            AppImageLoader.getInstance().removeFromCache(videoPathThumb);
            eventData.saveAndFinishProcessing(context);
            return;
          }
        }
        // Reached only by the cases that break out of the switch: DEL_YOU, SUBJECT_CHANGE and a
        // successful PHOTO_CHANGE.
        eventData.saveAndFinishProcessing(context);
      }
    }
  }

  protected void dispatchIncomingMessage(Context context, EventData eventData) {
    saveTransferredBytes(eventData);
    // State 0 sends a delivery confirmation, which moves the event to 1 on success. State 1 sends
    // a read receipt, moving it to 2, unless the event is still new; a new state-1 event is only
    // saved. Every other state is saved unchanged.
    switch (eventData.getState()) {
    case 0:
      sendGCConfirm(eventData, context);
      break;
    case 1:
      if (!eventData.isNew()) {
        sendGCRead(eventData, context);
      } else {
        eventData.saveAndFinishProcessing(context);
      }
      break;
    default:
      eventData.saveAndFinishProcessing(context);
    }
  }

  private void saveTransferredBytes(EventData eventData) {
    // Only subtype 0 counts its body. The count is the byte length in the platform default
    // charset, so "héllo" under UTF-8 gives 6, not 5. The value replaces any earlier count rather
    // than adding to it.
    if (eventData.getSubtype() == 0) {
      eventData.setTransferredBytes(eventData.getMessageBody().getBytes().length);
    }
  }

  @Override
  public void dispatchOutgoingEvent(Context context, EventData eventData) {
    Log.d(TAG, "dispatchOutgoingEvent:" + eventData);
    saveTransferredBytes(eventData);
    // Notifications with an empty conf id have not been accepted by the server yet, so they are
    // sent. An event that already carries a conf id is saved without any new request.
    EventsContract.GroupChatNotification.SubType subtype = EventsContract.GroupChatNotification.SubType
      .fromSubtype(eventData.getSubtype());
    if (subtype == null) {
      dispatchOutgoingMessage(context, eventData);
    } else if (TextUtils.isEmpty(eventData.getConfId())) {
      switch (subtype) {
      case NEW_GROUP:
        sendCreateGroup(eventData, context);
        break;
      case JOIN_GROUP:
        sendJoinGroup(eventData, context);
        break;
      case LEAVE_GROUP:
        sendLeaveGroup(eventData, context);
        break;
      case SUBJECT_CHANGE:
        sendSubjectChange(eventData, context);
        break;
      case PHOTO_CHANGE:
        sendAvatarChange(eventData, context);
        break;
      case VIDEO_CHANGE:
        sendVideoChange(eventData, context);
        break;
      case ADD_ADMINS:
        sendAddAdmins(eventData, context);
        break;
      case DEL_ADMINS:
        sendDelAdmins(eventData, context);
        break;
      case ADD_MEMBER:
        sendAddMember(eventData, context);
        break;
      case DEL_MEMBER:
        sendDelMember(eventData, context);
        break;
      // FAKE events are stored locally and never reach the server.
      case FAKE:
        eventData.saveAndFinishProcessing(context);
        break;
      default:
        eventData.saveAndFinishProcessing(context);
        break;
      }
    } else {
      eventData.saveAndFinishProcessing(context);
    }
  }

  protected void dispatchOutgoingMessage(Context context, EventData eventData) {
    // States -1 and 0 are sent, and states 2 and 3 are saved unchanged. Any other state, such as
    // 1, matches no case, and this method makes no call for it.
    switch (eventData.getState()) {
    case -1:
    case 0:
      sendMessage(eventData, context);
      break;
    case 2:
    case 3:
      eventData.saveAndFinishProcessing(context);
      break;
    }
  }

  @Override
  public void dispatchEventConf(Context context, EventData eventData, IEventFactory.Status status, int value) {
  }

  @Override
  public ISipMessageEventParser getParser() {
    return NEW_INSTANCE_PARSER;
  }

  @Override
  public void sendMessage(EventData eventData, Context context) {
    // The request runs synchronously on the calling thread. On OK, the first result becomes the
    // event's conf id and the state moves to 1. Otherwise the HTTP status code is saved as the
    // error text.
    GcSendMessageAction gcOutgoingAction = new GcSendMessageAction(eventData.getNumber(),
      eventData.getHttpFormatedBody());
    HttpActionResponse response = new HttpRequestAsyncTask(context).runInSyncMode(gcOutgoingAction);
    if (HttpActionResponse.Status.OK == response.getStatus()) {
      eventData.setConfId(response.getResults()[0]);
      eventData.setState(1);
      eventData.saveAndFinishProcessing(context);
    } else {
      eventData.saveWithError(context, Integer.toString(response.getStatusCode()));
    }
  }

  @Override
  public String uploadToServer(Context context, String number, String path, String contentType, String fileName,
    EventData eventData) {
    // The upload recipients are the group's member logins joined with ';'. For example, logins 101
    // and 102 give "101;102", in whatever order the map's key set yields them. An unknown group
    // returns "" and nothing is uploaded.
    GroupChatThreadData threadData = GroupEntityImpl.getInstance().fetchGroup(context, number);
    if (threadData == null) {
      return "";
    }
    AttachmentUploader.Result result = AttachmentUploader.uploadToServerSync(path,
      TextUtils.join(";", threadData.getLoginMembersMap().keySet()), contentType, fileName, eventData);
    // The uploaded size is added to the bytes already recorded, so repeated uploads for one event
    // accumulate.
    eventData.setTransferredBytes(eventData.getTransferredBytes() + result.size);
    return result.statusCode;
  }

  @Override
  public int uploadParticipantsToServer(Context context, String confId, String number) {
    // The recipient list has the same ';'-joined form as in uploadToServer. An unknown group
    // yields 0, no status code, so the event is saved with an error.
    GroupChatThreadData threadData = GroupEntityImpl.getInstance().fetchGroup(context, number);
    if (threadData == null) {
      return 0;
    }
    String participants = TextUtils.join(";", threadData.getLoginMembersMap().keySet());
    return AttachmentUploader.uploadParticipantsToServer(participants, confId);
  }

  private void sendGCConfirm(EventData eventData, Context context) {
    // Confirms receipt of an incoming message by its conf id. On OK the state moves from 0 to 1,
    // which makes a later dispatch send the read receipt instead.
    GcConfMessageAction gcIncomingAction = new GcConfMessageAction(eventData.getNumber(), eventData.getConfId());
    HttpActionResponse response = new HttpRequestAsyncTask(context).runInSyncMode(gcIncomingAction);
    if (HttpActionResponse.Status.OK == response.getStatus()) {
      eventData.setState(1);
      eventData.saveAndFinishProcessing(context);
    } else {
      eventData.saveWithError(context, Integer.toString(response.getStatusCode()));
    }
  }

  private void sendGCRead(EventData eventData, Context context) {
    // The second argument is passed as an empty string. The message is identified by the group
    // number and conf id.
    GcReadMessageAction gcReadAction = new GcReadMessageAction(eventData.getNumber(), "", eventData.getConfId());
    HttpActionResponse response = new HttpRequestAsyncTask(context).runInSyncMode(gcReadAction);
    if (HttpActionResponse.Status.OK == response.getStatus()) {
      eventData.setState(2);
      eventData.saveAndFinishProcessing(context);
    } else {
      eventData.saveWithError(context, Integer.toString(response.getStatusCode()));
    }
  }

  private void sendAddMember(EventData eventData, Context context) {
    // The server is asked first, and the local member list changes only after an OK. The
    // conversion matches the incoming ADD_MEMBER path, with every new member set to WAITING. If
    // data1 cannot be parsed, a successful request still finishes the event without touching the
    // local list.
    GcAddMembersAction groupChatAddMembersAction = new GcAddMembersAction(eventData.getNumber(),
      eventData.getData("data1"));
    HttpActionResponse response = new HttpRequestAsyncTask(context).runInSyncMode(groupChatAddMembersAction);
    if (HttpActionResponse.Status.OK == response.getStatus()) {
      GroupChatThreadData groupChatThreadData = GroupEntityImpl.getInstance()
        .fetchGroup(context, eventData.getNumber());
      if (groupChatThreadData != null) {
        Map<String, GroupChatMemberData> groupChatMemberDatas = convertJSonMembersToMap(eventData
          .getData("data1"));
        if (groupChatMemberDatas != null) {
          for (GroupChatMemberData memberData : groupChatMemberDatas.values()) {
            memberData.setStatus(GroupChatMemberData.Status.WAITING);
          }
          groupChatThreadData.addMembers(groupChatMemberDatas);
          GroupEntityImpl.getInstance().saveGroup(context, eventData.getNumber(), groupChatThreadData);
        }
      }
      eventData.setConfId(response.getResults()[0]);
      eventData.setState(3);
      eventData.saveAndFinishProcessing(context);
    } else {
      eventData.saveWithError(context, Integer.toString(response.getStatusCode()));
    }
  }

  private void sendDelMember(EventData eventData, Context context) {
    // Here data1 is a single login, wrapped into a one-element list for the action and reused as
    // the key passed to removeMember.
    GcDelMembersAction groupChatDeleteMemberAction = new GcDelMembersAction(eventData.getNumber(),
      Arrays.asList(eventData.getData("data1")));
    HttpActionResponse response = new HttpRequestAsyncTask(context)
      .runInSyncMode(groupChatDeleteMemberAction);
    if (HttpActionResponse.Status.OK == response.getStatus()) {
      GroupChatThreadData groupChatThreadData = GroupEntityImpl.getInstance()
        .fetchGroup(context, eventData.getNumber());
      if (groupChatThreadData != null) {
        groupChatThreadData.removeMember(eventData.getData("data1"));
        GroupEntityImpl.getInstance().saveGroup(context, eventData.getNumber(), groupChatThreadData);
      }
      eventData.setConfId(response.getResults()[0]);
      eventData.setState(3);
      eventData.saveAndFinishProcessing(context);
    } else {
      eventData.saveWithError(context, Integer.toString(response.getStatusCode()));
    }
  }

  private void sendAddAdmins(EventData eventData, Context context) {
    // Grants admin to the single login in data1. After an OK the local group is written back even
    // when that login is not found, which leaves it unchanged in that case.
    GcAddAdminsAction groupChatAddAdminsAction = new GcAddAdminsAction(eventData.getNumber(), "",
      Arrays.asList(eventData.getData("data1")));
    HttpActionResponse response = new HttpRequestAsyncTask(context).runInSyncMode(groupChatAddAdminsAction);
    if (HttpActionResponse.Status.OK == response.getStatus()) {
      GroupChatThreadData groupChatThreadData = GroupEntityImpl.getInstance()
        .fetchGroup(context, eventData.getNumber());
      if (groupChatThreadData != null) {
        GroupChatMemberData groupChatMemberData = groupChatThreadData.getMember(eventData
          .getData("data1"));
        if (groupChatMemberData != null) {
          groupChatMemberData.setAdmin(true);
        }
        GroupEntityImpl.getInstance().saveGroup(context, eventData.getNumber(), groupChatThreadData);
      }
      eventData.setConfId(response.getResults()[0]);
      eventData.setState(3);
      eventData.saveAndFinishProcessing(context);
    } else {
      eventData.saveWithError(context, Integer.toString(response.getStatusCode()));
    }
  }

  private void sendDelAdmins(EventData eventData, Context context) {
    // Mirrors sendAddAdmins with the admin flag cleared. The same single-login data1 and the same
    // write-back rule apply.
    GcDelAdminsAction groupChatDeleteAdminAction = new GcDelAdminsAction(eventData.getNumber(), "",
      Arrays.asList(eventData.getData("data1")));
    HttpActionResponse response = new HttpRequestAsyncTask(context).runInSyncMode(groupChatDeleteAdminAction);
    if (HttpActionResponse.Status.OK == response.getStatus()) {
      GroupChatThreadData groupChatThreadData = GroupEntityImpl.getInstance()
        .fetchGroup(context, eventData.getNumber());
      if (groupChatThreadData != null) {
        GroupChatMemberData groupChatMemberData = groupChatThreadData.getMember(eventData
          .getData("data1"));
        if (groupChatMemberData != null) {
          groupChatMemberData.setAdmin(false);
        }
        GroupEntityImpl.getInstance().saveGroup(context, eventData.getNumber(), groupChatThreadData);
      }
      eventData.setConfId(response.getResults()[0]);
      eventData.setState(3);
      eventData.saveAndFinishProcessing(context);
    } else {
      eventData.saveWithError(context, Integer.toString(response.getStatusCode()));
    }
  }

  private void sendCreateGroup(EventData eventData, Context context) {
    // data2 carries the subject and data1 the member list for the create request. On OK,
    // results[0] is the new conf id and results[1] the chat id.
    String subject = eventData.getData("data2");
    GcCreateAction groupChatCreateAction = new GcCreateAction(subject, eventData
      .getData("data1"));
    HttpActionResponse response = new HttpRequestAsyncTask(context).runInSyncMode(groupChatCreateAction);
    if (HttpActionResponse.Status.OK == response.getStatus()) {
      // The provisional number is captured and its thread deleted before the ids are set. This
      // lets an avatar stored under the old number be moved once the event is saved.
      String oldNumber = eventData.getNumber();
      ThreadData oldThreadData = new ThreadData(eventData, "");
      oldThreadData.delete(context);
      eventData.setConfId(response.getResults()[0]);
      eventData.setChatId(response.getResults()[1]);
      eventData.setThread(new ThreadData(eventData, subject));
      // A failed info download leaves the group unsaved, but the event is still finished with
      // state 3.
      GroupChatThreadData groupChatThreadData = downloadGroupInfo(eventData, context);
      if (groupChatThreadData != null) {
        GroupEntityImpl.getInstance().saveGroup(context, eventData.getNumber(), groupChatThreadData);
      }
      eventData.setState(3);
      eventData.saveAndFinishProcessing(context);
      // Runs after the event is saved, so any queued photo change follows the stored creation
      // event.
      renameAndTriggerPhotoChangeIfExist(eventData, oldNumber, context);
    } else {
      eventData.saveWithError(context, Integer.toString(response.getStatusCode()));
    }
  }

  private void sendJoinGroup(EventData eventData, Context context) {
    // Unlike leave and the member actions, this saves and finishes the event before the local
    // group is marked JOINED.
    GcJoinGroupAction joinGroupAction = new GcJoinGroupAction(eventData.getNumber());
    HttpActionResponse response = new HttpRequestAsyncTask(context).runInSyncMode(joinGroupAction);
    if (HttpActionResponse.Status.OK == response.getStatus()) {
      eventData.setConfId(response.getResults()[0]);
      eventData.setState(3);
      eventData.saveAndFinishProcessing(context);
      GroupChatThreadData groupChatThreadData = GroupEntityImpl.getInstance()
        .fetchGroup(context, eventData.getNumber());
      if (groupChatThreadData != null) {
        groupChatThreadData.setStatus(GroupChatMemberData.Status.JOINED);
        GroupEntityImpl.getInstance().saveGroup(context, eventData.getNumber(), groupChatThreadData);
      }
    } else {
      eventData.saveWithError(context, Integer.toString(response.getStatusCode()));
    }
  }

  private GroupChatThreadData downloadGroupInfo(EventData eventData, Context context) {
    // Returns null for any non-OK status. On OK, the response object is cast to
    // GroupChatThreadData.
    GcGetStatusAction getStatusAction = new GcGetStatusAction(eventData.getNumber());
    HttpActionResponse response = new HttpRequestAsyncTask(context).runInSyncMode(getStatusAction);
    return HttpActionResponse.Status.OK == response.getStatus() ? (GroupChatThreadData) response.getObj() : null;
  }

  private void renameAndTriggerPhotoChangeIfExist(EventData eventData, String oldnumber, Context context) {
    // If a photo was stored under the provisional number, it is moved to the current number's
    // path. A photo-change notification is then saved for processing, which later uploads it
    // through sendAvatarChange.
    String oldPhotopath = StorageUtils.getFolder("avatars/") + oldnumber + ".jpg";
    if (new File(oldPhotopath).exists()) {
      StorageUtils.renameFile(oldPhotopath, getPhotoPath(eventData));
      GroupChatNotificationEventData.newAvatarChange(eventData.getNumber(), true).saveForProcessing(context);
    }
  }

  private void sendLeaveGroup(EventData eventData, Context context) {
    // On OK the local group is marked LEFT before the event is finished. A missing local group
    // skips only that update.
    GcLeaveGroupAction leaveGroupAction = new GcLeaveGroupAction(eventData.getNumber());
    HttpActionResponse response = new HttpRequestAsyncTask(context).runInSyncMode(leaveGroupAction);
    if (HttpActionResponse.Status.OK == response.getStatus()) {
      GroupChatThreadData groupChatThreadData = GroupEntityImpl.getInstance()
        .fetchGroup(context, eventData.getNumber());
      if (groupChatThreadData != null) {
        groupChatThreadData.setStatus(GroupChatMemberData.Status.LEFT);
        GroupEntityImpl.getInstance().saveGroup(context, eventData.getNumber(), groupChatThreadData);
      }
      eventData.setConfId(response.getResults()[0]);
      eventData.setState(3);
      eventData.saveAndFinishProcessing(context);
    } else {
      eventData.saveWithError(context, Integer.toString(response.getStatusCode()));
    }
  }

  private void sendSubjectChange(EventData eventData, Context context) {
    // The new subject comes from data2, the same field the incoming SUBJECT_CHANGE case reads. The
    // local group is not changed here.
    GcSubjectChangeAction groupChatChangeSubjectAction = new GcSubjectChangeAction(eventData.getNumber(),
      eventData.getData("data2"));
    HttpActionResponse response = new HttpRequestAsyncTask(context)
      .runInSyncMode(groupChatChangeSubjectAction);
    if (HttpActionResponse.Status.OK == response.getStatus()) {
      eventData.setConfId(response.getResults()[0]);
      eventData.setState(3);
      eventData.saveAndFinishProcessing(context);
    } else {
      eventData.saveWithError(context, Integer.toString(response.getStatusCode()));
    }
  }

  private void sendAvatarChange(EventData eventData, Context context) {
    // An empty data1 requests deletion of the group photo. Otherwise the local photo at
    // getPhotoPath is uploaded with a form holding the numeric group id, the display name and a
    // true "mid" flag.
    if (TextUtils.isEmpty(eventData.getData("data1"))) {
      GcDelAvatarAction gcDelAvatarAction = new GcDelAvatarAction(eventData.getNumber());
      HttpActionResponse response = new HttpRequestAsyncTask(context).runInSyncMode(gcDelAvatarAction);
      if (HttpActionResponse.Status.OK == response.getStatus()) {
        eventData.setConfId(response.getResults()[0]);
        eventData.setState(3);
        eventData.saveAndFinishProcessing(context);
      } else {
        eventData.saveWithError(context, Integer.toString(response.getStatusCode()));
      }
    } else {
      JSONObject form = new JSONObject();
      try {
        form.put("id", Long.parseLong(eventData.getNumber()));
        form.put("dn", VippieApplication.getSettings().getDisplayName());
        form.put("mid", true);
        String p = AvatarManager.sendGroupChatAvatar(getPhotoPath(eventData), form.toString());
        // The reply's "mid" becomes the conf id. Its "at" text is parsed with VersionManager.SDF
        // into epoch milliseconds and stored in data1 as a decimal string.
        JSONObject pJson = new JSONObject(p);
        eventData.setConfId(pJson.getString("mid"));
        eventData.setData("data1", Long.toString(VersionManager.SDF.parse(
          pJson.getString("at")).getTime()));
        eventData.setState(3);
        eventData.saveAndFinishProcessing(context);
      } catch (JSONException e) {
        Log.e(TAG, "", e);
        eventData.saveWithError(context, e.toString());
      } catch (ParseException e) {
        Log.e(TAG, "", e);
        eventData.saveWithError(context, e.toString());
      }
    }
  }

  private void sendVideoChange(EventData eventData, Context context) {
    // A resized thumbnail is created from the local group video, and both files are uploaded with
    // the id and display-name form. The reply's "vt" timestamp is stored in data1 in milliseconds,
    // the same value the incoming VIDEO_CHANGE case compares.
    JSONObject form = new JSONObject();
    try {
      form.put("id", Long.parseLong(eventData.getNumber()));
      form.put("dn", VippieApplication.getSettings().getDisplayName());
      String videoPath = AvatarManager.getFileGroupVideoPath(eventData.getNumber());
      if (new File(videoPath).exists()) {
        String videoThumbPath = StorageUtils.createResizedVideoThumbnail(videoPath,
          AvatarManager.getFileGroupChatVideoThumbPath(eventData.getNumber()));
        String p = AvatarManager.sendGroupChatAvatarVideo(videoPath, videoThumbPath, form.toString());
        JSONObject pJson = new JSONObject(p);
        eventData.setConfId(pJson.getString("mid"));
        eventData.setData("data1", Long.toString(VersionManager.SDF.parse(
          pJson.getString("vt")).getTime()));
        eventData.setState(3);
        eventData.saveAndFinishProcessing(context);
      }
    } catch (JSONException e) {
      Log.e(TAG, "", e);
      eventData.saveWithError(context, e.toString());
    } catch (ParseException e) {
      Log.e(TAG, "", e);
      eventData.saveWithError(context, e.toString());
    }
  }

  private String getPhotoPath(EventData eventData) {
    // For example, number 12345 gives the avatars folder followed by "12345.jpg".
    return StorageUtils.getFolder("avatars/") + eventData.getNumber() + ".jpg";
  }

  private int downloadGCPhoto(String groupId) {
    // Returns the avatar manager's integer result unchanged. PHOTO_CHANGE treats only 2 as success
    // and stores any other value as the error text.
    return VippieApplication.getSipManager().getAvatarsManager().getGCAvatar(groupId,
      AvatarManager.AvatarType.FULL_SIZE);
  }

  private int downloadGCVideoThumb(String groupId) {
    // Returns the avatar manager's integer result, which VIDEO_CHANGE checks against 2 in the same
    // way as the photo result.
    return VippieApplication.getSipManager().getAvatarsManager().getGCVideoAvatarThumbnail(groupId);
  }

  private Map<String, GroupChatMemberData> convertJSonMembersToMap(String data) {
    // The map is keyed by login, so a login repeated in the array keeps only its last object.
    // Empty or null input, or any JSON error, returns null rather than an empty map, and callers
    // check for null. Every parsed member is typed MEMBER.
    if (!TextUtils.isEmpty(data)) {
      try {
        JSONArray jsonArray = new JSONArray(data);
        Map<String, GroupChatMemberData> membersData = new HashMap<>();
        for (int i = 0; i < jsonArray.length(); i++) {
          GroupChatMemberData member = GroupChatMemberData.newInstance(jsonArray.getJSONObject(i),
            GroupChatMemberData.Type.MEMBER);
          membersData.put(member.getLogin(), member);
        }
        return membersData;
      } catch (JSONException e) {
        Log.e(TAG, "", e);
      }
    }
    return null;
  }
}
