package unique.packagename.features.search;

import java.util.ArrayList;

/**
 * Hears a UserSearch, on its background thread: onStart, then the users found for the kind of
 * query (login, number or e-mail) and all of them, onUpdateView when avatars arrived, and onEnd;
 * onError instead of results when the search failed.
 */
public interface IUserSearch {

    void onStart();

    void onVippieId(ArrayList<FoundUser> users);

    void onNumber(ArrayList<FoundUser> users);

    void onEmail(ArrayList<FoundUser> users);

    void onFoundUserAdd(FoundUser user);

    void onError();

    void onEnd();

    void onUpdateView();

    void onAllQueryUsersFound(ArrayList<FoundUser> users);
}
