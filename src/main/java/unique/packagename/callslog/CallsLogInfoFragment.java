/*
 * Shows the details of one call-log event: the contact name, action buttons, the call and SMS
 * rates, the matching call entries, and buttons to save the number to the phone book. newInstance
 * stores the EventData in the arguments. onCreate reads it back and subscribes to the shared
 * check-rate handler. onCreateView binds the views, sets up the toolbar and starts a rate query.
 * onViewCreated then shows the free or paid buttons and starts the cursor loader that fills the
 * list. Rate replies arrive through onCheckRate and are cached in mRatesMap, keyed by the plain
 * number, so later lookups by eventData.getNumber() can find them.
 */
package unique.packagename.callslog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import unique.packagename.InnerActivity;
import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.VippieFragment;
import unique.packagename.calling.CallActivity;
import unique.packagename.contacts.add.PhoneBookActionsHandler;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.entry.CallEventEntry;
import unique.packagename.events.entry.EventEntry;
import unique.packagename.events.entry.IEntryTypeProvider;
import unique.packagename.events.view.EventsAdapter;
import unique.packagename.features.balance.Money;
import unique.packagename.features.checkrate.ICheckRateHandler;
import unique.packagename.features.tellfriend.TellFriendUtils;
import unique.packagename.messages.MessagesFragmentActivity;
import unique.packagename.settings.AndroidSettings;
import unique.packagename.widget.LinearListView;

public class CallsLogInfoFragment extends VippieFragment implements
        LoaderManager.LoaderCallbacks<Cursor>, ICheckRateHandler.ICheckRateListener
{

   static final private String TAG = "CallsLogInfoFragment";

   /**
    * Holds the action buttons and rate labels found in onCreateView; every field stays null until
    * that method runs, so the setup methods that use them must run after it.
    */
   protected class Buttons
   {

      LinearLayout free_sms;
      LinearLayout free_call;
      LinearLayout free_vid;

      LinearLayout int_sms;
      LinearLayout int_call;

      TextView free_options_text;

      TextView callRate;
      TextView smsRate;
   }

   /**
    * Contact name
    */
   protected TextView mName;

   /**
    * Event data
    */
   protected EventData eventData;

   /**
    * The save found user panel
    */
   protected LinearLayout mAddUserSection;

   /**
    * The calls log entries list
    */
   private LinearListView mCallsLogView;

   /**
    * The calls log section layout
    */
   private LinearLayout mCallSection;

   /**
    * The create new contact button
    */
   private LinearLayout mAddUserCreateNew;

   /**
    * The add to existing button
    */
   private LinearLayout mAddUserAddExisting;

   /**
    * The current call log info fragment adapter
    */
   private EventsAdapter mCallsLogAdapter;
   /**
    * Set when the collapsing header scrolls away from fully collapsed and cleared when it becomes
    * fully collapsed; it makes the title and subtitle update once per collapse instead of on every
    * offset callback.
    */
   private AppBarLayout mAppBarLAyout;
   private boolean mIsAppBarDisplayed = false;

   private ICheckRateHandler mCheckRateHandler;
   /**
    * Rate replies keyed by number with the "int" marker removed, so a reply for "int4812" is
    * stored under "4812" and found by eventData.getNumber().
    */
   public HashMap< String, ICheckRateHandler.RateInfo>               mRatesMap     = new HashMap< String, ICheckRateHandler.RateInfo>();

   /**
    * Once true, a later view creation reuses cached rates from mRatesMap instead of querying
    * again; it stays true until resetRatesCheck clears it.
    */
   private boolean                                 mIsCheckingRates = false;

   protected Buttons                               mButtons         = new Buttons();

   /**
    * Phone book provider actions handler
    */
   private PhoneBookActionsHandler mPhoneBookActionsHandler;

   public static final int REQUEST_INSERT = 0;
   public static final int REQUEST_VIEW = 1;
   public static final int REQUEST_EDIT = 3;

   private static final int REQUEST_PICK_CONTACT_FOR_PHONE_BOOK_ADD = 4;




   /**
    * The EventData must go through here, because onCreate reads it only from the arguments bundle;
    * a fragment built another way has no arguments to read.
    */
   public static CallsLogInfoFragment newInstance(@NonNull EventData data)
   {
      CallsLogInfoFragment activity = new CallsLogInfoFragment();

      Bundle b = new Bundle();
      b.putParcelable(KEY_EVENT_DATA, data);

      activity.setArguments(b);

      return activity;
   }

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      // The handler may be null, so registration and unregistration are both guarded; the listener
      // stays registered from onCreate to onDestroy and outlives any single view.
      mCheckRateHandler = VippieApplication.getFeaturesManager().getCheckRateHandler();
      if (this.mCheckRateHandler != null)
      {
         mCheckRateHandler.registerListener(this);
      }

      eventData = getArguments().getParcelable(KEY_EVENT_DATA);
   }

   @Override
   public void onDestroy()
   {
      super.onDestroy();

      // Pairs with registerListener in onCreate, so the app-wide handler lets this fragment go.
      if (this.mCheckRateHandler != null)
      {
         mCheckRateHandler.unregisterListener(this);
      }
   }

   /*
    * (non-Javadoc)
    *
    * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup,
    * android.os.Bundle)
    */
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container,
                            Bundle savedInstanceState)
   {
      // Every later setup step relies on the lookups below, so they must finish before the title,
      // listeners and rate queries touch any of these views.
      View view = inflater.inflate(R.layout.callslog_info, container, false);

      mCallSection = (LinearLayout) view.findViewById(R.id.actions_row);
      mCallsLogView = (LinearListView) view.findViewById(R.id.contact_callog_incoming);
      //@formatter:off
      mAddUserSection =

      (LinearLayout)view. findViewById(R.id.panel_found_user_save);
      mAddUserCreateNew =  (LinearLayout)view.findViewById(R.id.panel_found_user_add_new);
      mAddUserAddExisting =  (LinearLayout)view.findViewById(R.id.panel_found_user_add_existing);
      mButtons.free_sms       = (LinearLayout)view.findViewById(R.id.freesms);
      mButtons.free_call    = (LinearLayout)view.findViewById(R.id.freecall);
      mButtons.free_vid           = (LinearLayout)view.findViewById(R.id.freevid);
      mButtons.int_sms        =(LinearLayout)  view.findViewById(R.id.int_sms);
      mButtons.int_call     = (LinearLayout) view.findViewById(R.id.int_call);
      mButtons.callRate = (TextView) view.findViewById(R.id.call_rate);
      mButtons.smsRate = (TextView) view.findViewById(R.id.sms_rate);
      mName  =                 (TextView) view. findViewById(R.id.callslog_info_name);
      mAppBarLAyout = (AppBarLayout) view.findViewById(R.id.appbar);

      mButtons.free_options_text = (TextView)view.findViewById(R.id.free_options_text);
      //@formatter:on

      // hide presence text section on Call Log screen
      View presenceView = view.findViewById(R.id.callslog_info_presence_text_section);
      presenceView.setVisibility(View.INVISIBLE);

      // getName falls back to the number when the event has no display name.
      mName.setText(getName());
      mAddUserSection.setVisibility(View.VISIBLE);

      setupSaveFoundUserListener();
      setupToolbar(view);

      // The call rate is set first and only from the cache; the SMS call that follows either fills
      // its label from the cache or sets the flag and sends one query whose reply fills both
      // labels.
      setupCallCheckrate(eventData.getNumber());
      setupSmsCheckrate(eventData.getNumber());
      return view;
   }

   @Override
   public void onCheckRate(ICheckRateHandler.RateInfo info)
   {
      // A reply whose call rate equals the empty string is ignored, so neither label is
      // overwritten with an empty value.
      if (!"".equals(info.mRate))
      {
         setObtainedRate(info);
         // Both rates come from the one reply.
         mButtons.smsRate.setText(Money.getFormatedValueCurrency(info.mSmsRate));
         mButtons.callRate.setText(Money.getFormatedValueCurrency(info.mRate));
      }
   }

   /**
    * Stores the reply in mRatesMap after removing every "int" from its prefix, so that the map
    * matches the numbers used for lookups; a null info is ignored.
    */
   public void setObtainedRate(ICheckRateHandler.RateInfo info)
   {
      if (info != null)
      {
         String mPrefix = info.mPrefix;
         mRatesMap.put(mPrefix.replace("int", ""), info);
      }
   }

   @Override
   public void onError()
   {
   }

   /**
    * On the first view creation the flag is false, so this sends a query for "int" plus the
    * number; on later view creations with the flag set and a cached entry, it shows the cached SMS
    * rate.
    */
   private void setupSmsCheckrate(String number)
   {
      if (mIsCheckingRates && mRatesMap.containsKey(number))
      {
         mButtons.smsRate.setText(Money.getFormatedValueCurrency(mRatesMap.get(number).mSmsRate));
      } else
      {
         mIsCheckingRates = true;
         checkRate("int" + number);

      }
   }

   /**
    * Empty or null input is skipped; any exception from the query, including one from the handler,
    * is logged and not rethrown, and the reply arrives later through onCheckRate.
    */
   protected final void checkRate(String currentNumber)
   {
      if (currentNumber == null || currentNumber.length() == 0)
      {
         return;
      }
      try
      {
         // The query is sent with the stored user name and password, and the current activity as
         // context.
         AndroidSettings settings = VippieApplication.getSettings();
         this.mCheckRateHandler.check(this.getActivity(),
                                      settings.getUserName(),
                                      settings.getPassword(),
                                      currentNumber);
      } catch (Exception e)
      {
         Log.e(TAG, "", e);
      }
   }

   /**
    * Only fills the call rate from the cache; it never starts a query itself and relies on
    * setupSmsCheckrate for that.
    */
   private void setupCallCheckrate(String number)
   {
      if (mIsCheckingRates && mRatesMap.containsKey(number))
      {
         mButtons.callRate.setText(Money.getFormatedValueCurrency(mRatesMap.get(number).mRate));
         mButtons.callRate.invalidate();
      }
   }

   /**
    * Makes the next onCreateView query the rates again instead of reusing mRatesMap.
    */
   public void resetRatesCheck()
   {
      mIsCheckingRates = false;
   }

   /*
    * (non-Javadoc)
    *
    * @see
    * android.support.v4.app.Fragment#onViewCreated(android.view.View, android.os.Bundle)
    */
   @Override
   public void onViewCreated(View view, @Nullable final Bundle savedInstanceState)
   {
      super.onViewCreated(view, savedInstanceState);

      // Sections come before the loader so the buttons are wired before the list fills; both rely
      // on the views bound in onCreateView.
      loadCallSections();
      loadCalls();
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      super.onActivityResult(requestCode, resultCode, data);

      // The handler exists only after one of the save-contact buttons was tapped, so results from
      // before that are not forwarded to it.
      if (mPhoneBookActionsHandler != null)
      {
         mPhoneBookActionsHandler.handleActivityResult(this, requestCode, resultCode, data);
      }
      // Any successful result closes the host activity, whatever the request code.
      if (resultCode == Activity.RESULT_OK)
      {
         getActivity().finish();
      }
   }

   private void setupToolbar(View view)
   {
      // Toolbar setup and the collapse listener only apply when the host is an InnerActivity;
      // other hosts keep their own action bar.
      if (getActivity() instanceof InnerActivity)
      {
         final Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
         ((InnerActivity) getActivity()).setSupportActionBar(toolbar);

         final ActionBar ab =
               ((InnerActivity) getActivity()).getSupportActionBar();
         ab.setDisplayHomeAsUpEnabled(true);
         ab.setHomeButtonEnabled(true);

         // create listener for collapsing collapsingtoolbar layout
         mAppBarLAyout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener()
         {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset)
            {
               // verticalOffset runs from 0 when expanded down to minus the scroll range when
               // collapsed, so with a range of 300 an offset of -300 sums to 0 and counts as fully
               // collapsed.
               if (appBarLayout.getTotalScrollRange() + verticalOffset == 0)
               {
                  if (mIsAppBarDisplayed)
                  {
                     // collapsing view is completely collapsed
                     ab.setDisplayShowTitleEnabled(true);
                     mIsAppBarDisplayed = false;
                     ab.setTitle(getName());
                     ab.setSubtitle(getSubTitle());
                  }
               } else
               {
                  // Any offset short of full collapse hides the action bar title, because the
                  // expanded header already shows the name.
                  ab.setDisplayShowTitleEnabled(false);
                  mIsAppBarDisplayed = true;
               }
            }
         });
      }
   }

   protected String getName()
   {
      return eventData.getDisplayName() != null
            ? eventData.getDisplayName()
            : eventData.getNumber();
   }

   /**
    * Subclasses can override this to give a subtitle; here the collapsed toolbar subtitle is
    * blank.
    */
   protected String getSubTitle()
   {
      return "";
   }

   /**
    * Setup save contact listener
    */
   private void setupSaveFoundUserListener()
   {
      // Creating a new contact closes the activity right after the action starts, while adding to
      // an existing contact waits for onActivityResult to close it on success.
      mAddUserCreateNew.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            createNewContact();
            getActivity().finish();
         }
      });

      mAddUserAddExisting.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            updateExistingContact();
         }
      });
   }

   /**
    * Keeps the returned handler so onActivityResult can pass it the picker result.
    */
   private void updateExistingContact()
   {
      // Add to existing
      mPhoneBookActionsHandler = new PhoneBookActionsHandler.UpdateContactAction()
         .setData(eventData).perform(this);
   }

   private void createNewContact()
   {
      // Create new user
      mPhoneBookActionsHandler = new PhoneBookActionsHandler.AddNewContactAction()
         .setData(eventData).perform(this);
   }

   /**
    * Delegates to TellFriendUtils to send an invitation by SMS to the given phone number.
    */
   private static void invite(Activity activity, String phone)
   {
      final TellFriendUtils TellFriendUtil = new TellFriendUtils(activity);
      TellFriendUtil.tellBySms(phone);
   }

   @SuppressWarnings("unused")
   private View.OnClickListener provideInviteOnClickListener()
   {
      return new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            inviteCurrentNumber();
         }
      };
   }

   private void inviteCurrentNumber()
   {
      final String number = eventData.getNumber();
      invite(getActivity(), number);
   }

   private void loadCalls()
   {
      // The adapter must exist before initLoader, because onLoadFinished and onLoaderReset call
      // changeCursor on it.
      mCallsLogAdapter = new EventsAdapter(getActivity(), new CallsEntryTypeProvider());
      mCallsLogView.setAdapter(mCallsLogAdapter);

      eventData.getNumber();

      // initLoader reuses an existing loader with this id if there is one, and its results go to
      // the callbacks below.
      getLoaderManager().initLoader(CALLS_LOADER, null, this);
   }

   /**
    * Load sms and call sections
    */
   private void loadCallSections()
   {
      mCallSection.setVisibility(View.VISIBLE);

      // A paid event gets the paid SMS and GSM call buttons, and any other event gets the free
      // SMS, voice and video buttons.
      if (eventData.isPay())
         setupIntCallsLogButtons();
      else
         setupFreeCallsLogButtons();

   }

   /**
    * Setup call and send sms section
    *
    */
   protected void setupFreeCallsLogButtons()
   {
      // setup free part
      mButtons.free_sms.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            startActivity(MessagesFragmentActivity.newInstance(getActivity(), eventData.getRemoteSipUri(), null));
         }
      });

      mButtons.free_sms.setVisibility(View.VISIBLE);

      mButtons.free_call.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            // The false flag starts a voice-only call; the video button passes true instead.
            CallActivity.makeOutgoingCall(getActivity(), eventData.getRemoteSipUri(), false);
         }
      });
      mButtons.free_call.setVisibility(View.VISIBLE);

      mButtons.free_vid.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            CallActivity.makeOutgoingCall(getActivity(), eventData.getRemoteSipUri(), true);
         }
      });
      mButtons.free_vid.setVisibility(View.VISIBLE);
   }

   protected void setupIntCallsLogButtons()
   {
      mButtons.int_sms.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            startActivity(MessagesFragmentActivity.newInstance(getActivity(), eventData.getRemoteSipUri(), null));
         }
      });

      mButtons.int_sms.setVisibility(View.VISIBLE);

      mButtons.int_call.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            // Paid calls go through the SIP-to-GSM path instead of makeOutgoingCall.
            CallActivity.makeOutgoingSipToGsmCall(getActivity(), eventData.getRemoteSipUri(), null);
         }
      });

      mButtons.int_call.setVisibility(View.VISIBLE);

      // the rate may not have been obtained yet
      ICheckRateHandler.RateInfo rateInfo = mRatesMap.get(eventData.getNumber());
      // Uses the cache keyed by the plain number; when it is empty the label keeps its current
      // text until onCheckRate fills it.
      if (rateInfo != null)
      {
         mButtons.callRate.setText(Money.getFormatedValueCurrency(rateInfo.mRate));
      }

   }




   /**
    * Returns null for the context-based name; the toolbar title comes from getName() instead.
    */
   @Override
   public String getName(Context context)
   {
      return null;
   }

   /*
    * //////////////////////////////////////////////////////////////////// //// LOADER CALLBACKS /////
    * ////////////////////////////////////////////////////////////////
    */

   /**
    * Call log loader id
    */
   private static final int CALLS_LOADER = 1;

   /**
    * Contact history selection
    */
   private static final String CALLS_SELECTIONS = "number=? AND date= ?";

   /**
    * The argument key shared by newInstance and onCreate for the parcelled EventData.
    */
   protected static final String KEY_EVENT_DATA = "event_data";

   @Override
   public Loader<Cursor> onCreateLoader(int id, Bundle args)
   {
      CursorLoader loader = null;
      switch (id)
      {
         case CALLS_LOADER:
            // Selects the call rows that match both this event's number and its timestamp date,
            // given as a decimal string, newest first.
            loader = new CursorLoader(getActivity(), EventsContract.Call.CONTENT_URI,
                                      EventsContract.DataColumns.PROJECTION,
                                      CALLS_SELECTIONS, new String[]{
                  eventData.getNumber(), Long.toString(eventData.getTimestampDate())
            },
                                      "timestamp DESC");
            break;
      }
      // Any id other than CALLS_LOADER gets null here.
      return loader;
   }

   @Override
   public void onLoadFinished(Loader<Cursor> loader, Cursor data)
   {
      switch (loader.getId())
      {
         case CALLS_LOADER:
            // Hands the new cursor to the adapter, which then redraws the list.
            mCallsLogAdapter.changeCursor(data);
            break;
      }
   }

   @Override
   public void onLoaderReset(Loader<Cursor> loader)
   {
      switch (loader.getId())
      {
         case CALLS_LOADER:
            // Clears the adapter's cursor when the loader resets, so it holds no reference to the
            // old data.
            mCallsLogAdapter.changeCursor(null);
            break;
      }
   }

   /**
    * Maps event types to list entries: only type 1 exists, mapped to CallEventEntry, so the
    * adapter has one view type and the subtype is ignored.
    */
   private static class CallsEntryTypeProvider implements IEntryTypeProvider
   {

      static final LinkedHashMap<Integer, EventEntry> sEventsMap =
            new LinkedHashMap<Integer, EventEntry>();

      static
      {
         sEventsMap.put(1, new CallEventEntry());
         // The list is built from the map keys after the map is filled, so type 1 is at index 0.
         sEventsList = new ArrayList<Integer>(sEventsMap.keySet());
      }
      static final List<Integer> sEventsList;

      @Override
      public Collection<EventEntry> getEventTypeMap()
      {
         return sEventsMap.values();
      }

      @Override
      public int getViewTypeCount()
      {
         return sEventsMap.size();
      }

      @Override
      public IEntryTypeProvider.ViewMode getViewMode()
      {
         return IEntryTypeProvider.ViewMode.COMMON;
      }

      @Override
      public EventEntry getEntryByType(Integer type, Integer subtype)
      {
         // Any type other than 1 gives null.
         return sEventsMap.get(type);
      }

      @Override
      public int getIndexOfType(Integer type, Integer subtype, Cursor cursor)
      {
         // Returns 0 for type 1 and -1 for any other type, because indexOf finds no match.
         return sEventsList.indexOf(type);
      }

   }

}
