/*
 * Supplies display names for senders who are not contacts. A cached name comes back at once from
 * private SharedPreferences, while a user search runs asynchronously and reports a name later. The
 * searcher is built once in the constructor. Each search callback that receives a non-empty list
 * takes the first user and posts to a static Handler, which then notifies IUnknownNumbers and
 * caches the name under that user's login.
 */
package unique.packagename.events;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import java.util.ArrayList;

import unique.packagename.features.search.FoundUser;
import unique.packagename.features.search.IUserSearch;
import unique.packagename.features.search.UserSearch;
import unique.packagename.util.StringUtils;

public class NonContactNameManager {
	
	public interface IUnknownNumbers
	{
		public void onName(String subscriber, String name);
	}

	/**
	 * Created when the class first initializes and bound to that thread's Looper. The first use
	 * must therefore come from a thread with a Looper, and every posted name update runs on that
	 * thread.
	 */
	private static Handler handler = new Handler();
	private IUnknownNumbers unknownNumbersCallback;

	private static final String PREFS_NAME = "unknown_numbers_preferences";
	/**
	 * Returned by loadName when nothing is cached for the subscriber.
	 */
	private static final String DEFAULT_USER_FIRST_NAME = "";
	private SharedPreferences prefs;
	private UserSearch mSearcher;
	/**
	 * The last user taken from any search result; each new result overwrites it.
	 */
	private FoundUser user;
	
	public NonContactNameManager(Context context, IUnknownNumbers unknownNumbersCallback)
	{
		super();
		this.unknownNumbersCallback = unknownNumbersCallback;
		prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		setupSearcher();
	}
	
	/**
	 * Returns the cached name for subscriber right away ("" if none), then starts a search by
	 * number whose result arrives only through the callback. Names are cached under the found
	 * login, so a later call hits the cache only when subscriber equals that login.
	 */
	public String loadName(String number, String subscriber)
	{ 
		String result = getUserFirstName(subscriber);
		mSearcher.search(number);
		return result;
		
	}
	
	private String getUserFirstName(String from) {
		String result = prefs.getString(from, DEFAULT_USER_FIRST_NAME);
		return result;
	}
	
	private void setUserFirstName(String from, String firstName) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(from, firstName);
		// commit writes synchronously on the Handler's thread before run returns.
		editor.commit();
	}
	
	private void setupSearcher()
	{
        IUserSearch onUserSearch = new IUserSearch() {

			@Override
            public void onStart() {

            }

            @Override
            public void onVippieId(ArrayList<FoundUser> users) {
                // Only the first user of a non-empty list is used; an empty list produces no
                // callback.
                if (users.size() > 0) {
                    user = users.get(0);
                    onFoundUserAdd(user);
                }
            }

            @Override
            public void onNumber(ArrayList<FoundUser> users) {
                if (users.size() > 0) {
                	user = users.get(0);
                    onFoundUserAdd(user);
                }
            }

            @Override
            public void onEmail(ArrayList<FoundUser> users) {
                if (users.size() > 0) {
                	user = users.get(0);
                    onFoundUserAdd(user);
                }
            }

            @Override
            public void onFoundUserAdd(final FoundUser user) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        // The callback and the cache are touched only for a non-null user, and
                        // both receive the same built name.
                        if (user != null) {
                        	unknownNumbersCallback.onName(user.getLogin(), buildDisplayName(user.getFirstName(), user.getLastName()));
                        	setUserFirstName(user.getLogin(), buildDisplayName(user.getFirstName(), user.getLastName()));
                        }
                    }
                });
            }

            @Override
            public void onError() {
            }

            @Override
            public void onEnd() {

            }
            

            @Override
            public void onUpdateView() {
                
            }

            @Override
            public void onAllQueryUsersFound(ArrayList<FoundUser> vippieList) {

            }
        };
        
        mSearcher = new UserSearch(onUserSearch);
	}
	
    /**
     * "Ann" and "Lee" give "Ann Lee". A null or empty first name returns the last name alone, for
     * example "Lee".
     */
    private static String buildDisplayName(String firstName, String lastName) {
        if (!StringUtils.isNullOrEmpty(firstName)) {
            return firstName + " " + lastName;
        }
        return lastName;
    }
}
