/*
 * Whenever Firebase reports a refreshed instance ID token, reads the current token and sends a
 * registration to the API server.
 */
package unique.packagename.service.cloud;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class CloudMessagingInstanceIDService extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {
        FirebaseInstanceId.getInstance().getToken();
        CloudMessagingUtil.sendCloudTokenToAPIServer(true);
    }
}
