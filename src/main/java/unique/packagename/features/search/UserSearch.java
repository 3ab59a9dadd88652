package unique.packagename.features.search;

import android.text.TextUtils;

import com.jalvatra.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import unique.packagename.VippieApplication;
import unique.packagename.features.avatar.AvatarManager;
import unique.packagename.features.profile.UserProfileHttpAction;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpRequestTask;
import unique.packagename.registration.PhoneNumberUtil;
import unique.packagename.sip.PhoneNumberVippie;
import unique.packagename.util.StorageUtils;

/**
 * Looks a user of the service up by login, phone number or e-mail: the profile endpoint is asked
 * for the user under "cl" (a number normalized, without "+"), on a background thread, and the
 * avatar thumbnail of each user found is fetched into "temp/&lt;login&gt;_thumbnail.jpg".
 */
public class UserSearch {

    private final IUserSearch mListener;

    public UserSearch(IUserSearch listener) {
        mListener = listener;
    }

    public void search(final String query) {
        if (TextUtils.isEmpty(query)) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                runSearch(query.trim());
            }
        }).start();
    }

    private void runSearch(String query) {
        mListener.onStart();
        boolean isEmail = query.contains("@");
        boolean isNumber = !isEmail && PhoneNumberUtil.isPhoneNumber(query.replace(" ", ""));
        String key = isNumber ? PhoneNumberVippie.normalizeNumber(query) : query;

        ArrayList<FoundUser> users = new ArrayList<FoundUser>();
        HttpActionResponse response = HttpRequestTask.execute(VippieApplication.getContext(), new UserProfileHttpAction(key));
        if (HttpActionResponse.Status.OK.equals(response.getStatus())) {
            try {
                users.add(new FoundUser(new JSONObject(response.getResults()[0]), key));
            } catch (JSONException e) {
                Log.e("UserSearch: bad profile", e);
                mListener.onError();
                mListener.onEnd();
                return;
            }
        } else if (response.getStatusCode() != 0) {
            // no answer, or an HTTP error: the search failed. A short answer (status code 0) is the
            // server's word that no such user exists, and gives an empty result.
            mListener.onError();
            mListener.onEnd();
            return;
        }

        if (isEmail) {
            mListener.onEmail(users);
        } else if (isNumber) {
            mListener.onNumber(users);
        } else {
            mListener.onVippieId(users);
        }
        mListener.onAllQueryUsersFound(users);

        boolean avatarsArrived = false;
        for (FoundUser user : users) {
            String path = StorageUtils.getFolder("temp/") + user.getLogin() + "_thumbnail.jpg";
            if (AvatarManager.getInstance().getAvatar(user.getLogin(), AvatarManager.AvatarType.THUMBNAIL, path)
                    == AvatarManager.DOWNLOAD_OK) {
                user.setFileExist(true);
                avatarsArrived = true;
            }
        }
        if (avatarsArrived) {
            mListener.onUpdateView();
        }
        mListener.onEnd();
    }
}
