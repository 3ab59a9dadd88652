/*
 * Searches users of the service from the keyboard's search action and shows the results.
 * UserSearch runs the search on its own thread, and SearchListener moves each of its callbacks
 * onto the UI thread. The results replace mUsers, the list behind mAdapter. Tapping a row, or a
 * result with a single user, hides the list and shows that user in a child FoundUserInfoFragment.
 * The next search brings the list back.
 */
package unique.packagename.features.search;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import unique.packagename.R;
import unique.packagename.VippieFragment;
import unique.packagename.contacts.FoundUserInfoFragment;

/**
 * The "search" tab of the add-contact screen: finds users of the service by login, number or
 * e-mail, and shows the one tapped with FoundUserInfoFragment, from where it can be saved.
 */
public class SearchContactFragment extends VippieFragment {

    /**
     * Backing list of mAdapter. It is changed only inside runnables posted to the UI thread, each
     * followed by notifyDataSetChanged.
     */
    private final ArrayList<FoundUser> mUsers = new ArrayList<FoundUser>();
    private ArrayAdapter<FoundUser> mAdapter;
    private ListView mList;
    private View mProgress;
    /**
     * Holds the child FoundUserInfoFragment. showFoundUser shows this frame and hides the list;
     * showList does the reverse.
     */
    private View mFoundUserFrame;
    private UserSearch mSearch;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.search_contact_fragment, container, false);
        mProgress = view.findViewById(R.id.search_progress);
        mFoundUserFrame = view.findViewById(R.id.found_user_frame);
        mList = (ListView) view.findViewById(android.R.id.list);
        // Two-line rows. super.getView fills text1 from the item's toString, and both lines are
        // then overwritten: the name on top, the login below.
        mAdapter = new ArrayAdapter<FoundUser>(inflater.getContext(), android.R.layout.simple_list_item_2, android.R.id.text1, mUsers) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                FoundUser user = getItem(position);
                // First name "Ann" with an empty last name gives "Ann". Both names empty trim to
                // "", so the login is shown on the top line as well.
                String name = (user.getFirstName() + " " + user.getLastName()).trim();
                ((TextView) row.findViewById(android.R.id.text1)).setText(TextUtils.isEmpty(name) ? user.getLogin() : name);
                ((TextView) row.findViewById(android.R.id.text2)).setText(user.getLogin());
                return row;
            }
        };
        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The adapter wraps mUsers itself, so the clicked position indexes it directly.
                showFoundUser(mUsers.get(position));
            }
        });

        mSearch = new UserSearch(new SearchListener());
        final EditText query = (EditText) view.findViewById(R.id.search_query);
        query.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action starts a search. Returning false lets the EditText handle
                // every other action as usual.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // Hides any user shown before, so the new results land in a visible list.
                    showList();
                    // Returns at once, since UserSearch works on its own thread. It trims the
                    // query and ignores an empty one.
                    mSearch.search(query.getText().toString());
                    return true;
                }
                return false;
            }
        });
        return view;
    }

    private void showFoundUser(FoundUser user) {
        mList.setVisibility(View.GONE);
        mFoundUserFrame.setVisibility(View.VISIBLE);
        // commitAllowingStateLoss lets this run from a posted callback even after the state was
        // saved; the shown user may then be missing after a restore.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.found_user_frame, FoundUserInfoFragment.newInstance(user)).commitAllowingStateLoss();
    }

    private void showList() {
        mFoundUserFrame.setVisibility(View.GONE);
        mList.setVisibility(View.VISIBLE);
    }

    @Override
    public String getName(Context context) {
        return context.getString(R.string.add_contact_search_tab);
    }

    /**
     * Brings the search's background callbacks to the UI thread while the fragment is shown.
     */
    private class SearchListener implements IUserSearch {

        /**
         * Drops the update once the fragment is detached, because getActivity is then null.
         * runOnUiThread queues the runnable when called from the search thread, so updates keep
         * the order they were posted in.
         */
        private void post(Runnable runnable) {
            Activity activity = getActivity();
            if (activity != null && isAdded()) {
                activity.runOnUiThread(runnable);
            }
        }

        @Override
        public void onStart() {
            post(new Runnable() {
                @Override
                public void run() {
                    mProgress.setVisibility(View.VISIBLE);
                }
            });
        }

        /**
         * The results for each kind of query are ignored here. The list is filled from
         * onAllQueryUsersFound, which UserSearch calls right after.
         */
        @Override
        public void onVippieId(ArrayList<FoundUser> users) {
        }

        @Override
        public void onNumber(ArrayList<FoundUser> users) {
        }

        @Override
        public void onEmail(ArrayList<FoundUser> users) {
        }

        @Override
        public void onAllQueryUsersFound(final ArrayList<FoundUser> users) {
            post(new Runnable() {
                @Override
                public void run() {
                    mUsers.clear();
                    mUsers.addAll(users);
                    mAdapter.notifyDataSetChanged();
                }
            });
            // A single user found is shown at once.
            if (users.size() == 1) {
                // This post is queued after the list update above, so the single user replaces a
                // list that is already filled.
                onFoundUserAdd(users.get(0));
            }
        }

        @Override
        public void onFoundUserAdd(final FoundUser user) {
            post(new Runnable() {
                @Override
                public void run() {
                    showFoundUser(user);
                }
            });
        }

        @Override
        public void onUpdateView() {
            post(new Runnable() {
                @Override
                public void run() {
                    // UserSearch calls this after it has marked the users whose thumbnail arrived.
                    mAdapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public void onError() {
            post(new Runnable() {
                @Override
                public void run() {
                    // Shown both when the server cannot be reached and when the profile cannot be
                    // read. onEnd follows and hides the progress.
                    Toast.makeText(getActivity(), R.string.http_connection_failed, Toast.LENGTH_SHORT).show();
                }
            });
        }

        @Override
        public void onEnd() {
            post(new Runnable() {
                @Override
                public void run() {
                    // Comes last, after the results or the error, and hides the progress that
                    // onStart showed.
                    mProgress.setVisibility(View.GONE);
                }
            });
        }
    }
}
