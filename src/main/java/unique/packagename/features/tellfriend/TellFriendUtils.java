/*
 * Builds invitation messages that invite a friend to the app and sends them over SMS, email,
 * Facebook or Twitter. Every instance method works through the Activity given to the constructor.
 * The text comes from the static getTellFriendText overloads. With a contact, a referral link from
 * ReferUtil goes into the invite template. With no link, the same template gets a fixed download
 * string resource instead. SMS and email hand the text to other apps through implicit intents.
 * Twitter first asks for confirmation and then opens the Tweet screen.
 */
package unique.packagename.features.tellfriend;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.jalvatra.util.Log;

import unique.packagename.R;
import unique.packagename.facebook.FacebookUtility;
import unique.packagename.util.StringUtils;

public class TellFriendUtils {

    /**
     * Resolves every string resource and starts every intent here; it is set once, in the
     * constructor.
     */
    private Activity mActivity;

    public TellFriendUtils(Activity activity) {
        mActivity = activity;

    }

    public void tellBySms() {
        // Passes no contact, so the SMS opens with no recipient.
        tellBySms(null);
    }

    public void tellBySms(String contact) {
        Intent sendIntent;

        String text = getTellFriendText(mActivity, contact);

        // On API 19 and later this uses ACTION_SENDTO with an smsto: URI; below that it uses
        // ACTION_VIEW with an sms: URI. Both branches attach the text under the sms_body extra.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {// i.e. version >= 4.4

            sendIntent = new Intent(Intent.ACTION_SENDTO);
            // A null or empty contact leaves the recipient part of the URI blank.
            if (!StringUtils.isNullOrEmpty(contact)) {
                sendIntent.setData(Uri.parse("smsto:" + contact));
            } else {
                sendIntent.setData(Uri.parse("smsto:"));
            }
            sendIntent.putExtra("sms_body", text);
        } else {// version < 4.4
            sendIntent = new Intent(Intent.ACTION_VIEW);
            if (!StringUtils.isNullOrEmpty(contact)) {
                sendIntent.setData(Uri.parse("sms:" + contact));
            } else {
                sendIntent.setData(Uri.parse("sms:"));
            }
            sendIntent.putExtra("sms_body", text);
        }

        // When no app can handle the intent, startActivity throws; the exception is only logged
        // and the method returns normally.
        try {
            mActivity.startActivity(sendIntent);
        } catch (Exception e) {
            Log.e(e);
        }
    }

    public void tellByEmailWithInviteNumber(String contact) {
        // Leaves the address empty; the contact is used only to pick the referral text.
        tellByEmail("", contact);
    }

    public void tellByEmail() {
        tellByEmail("", "");
    }

    public void tellByEmail(String email) {
        tellByEmail(email, "");
    }

    public void tellByEmail(String email, String contact) {
        String content = "";

        // With a contact the body may carry that contact's referral link; without one it is always
        // the generic invite.
        if (!StringUtils.isNullOrEmpty(contact)) {
            content = getTellFriendText(mActivity, contact);
        } else {
            content = getTellFriendText(mActivity);
        }

        // Subject and body are percent-encoded with Uri.encode, so spaces, ampersands and line
        // breaks stay inside the query. The address is appended as is, so an empty address gives
        // "mailto:?subject=...&body=...".
        String mailto = "mailto:" + email
                + "?subject=" + Uri.encode(mActivity.getString(R.string.tell_friends_email_title, mActivity.getString(R.string.app_name)))
                + "&body=" + Uri.encode(content);

        sendEmail(mActivity, mailto);
    }

    /**
     * Fills the invite template with the app name first and the referral link second when
     * ReferUtil returns a non-empty link for the contact. Otherwise it falls back to the
     * one-argument overload.
     */
    public static String getTellFriendText(Context ctx, String contact) {

        String referLink = ReferUtil.getReferLink(contact);

        if (StringUtils.isNullOrEmpty(referLink)) {
            return getTellFriendText(ctx);
        } else {
            String ret = String.format(ctx.getString(R.string.contact_sms_invite_text), ctx.getString(R.string.app_name), referLink);
            return ret;
        }
    }

    /**
     * Wraps an ACTION_SENDTO intent for the mailto URI in a chooser titled "Send email". Unlike
     * tellBySms, an exception from startActivity is not caught here.
     */
    public static void sendEmail(Context context, String mailUri) {

        Uri uri = Uri.parse(mailUri);

        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        emailIntent.setData(uri);
        emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(Intent.createChooser(emailIntent, "Send email"));

    }

    public void tellByFacebook() {
        // Posting is delegated to the FacebookUtility singleton, with this activity passed in.
        FacebookUtility.getInstance().postOnWallDialogBox(mActivity);
    }

    public void tellByTwitter() {
        showTwittSureDialog(mActivity);
    }

    /**
     * Asks a yes/no question that names the app. Yes opens the Tweet screen from the held
     * activity; No just cancels the dialog.
     */
    private void showTwittSureDialog(final Activity activity) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(String.format(activity.getResources().getString(R.string.twitter_post_on_wall_question),
                activity.getResources().getString(R.string.app_name)));
        builder.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mActivity.startActivity(new Intent(activity.getApplicationContext(), Tweet.class));
            }
        });
        builder.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Builds the fallback invite: the same template, with a fixed download string resource in
     * place of the referral link.
     */
    public static String getTellFriendText(Context ctx) {
        String ret = String.format(ctx.getString(R.string.contact_sms_invite_text), ctx.getString(R.string.app_name), ctx.getString(R.string.dialer_get_vippie));
        return ret;
    }

}
