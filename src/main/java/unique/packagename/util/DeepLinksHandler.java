package unique.packagename.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.jalvatra.sip.SipUri;

import unique.packagename.VippieApplication;
import unique.packagename.calling.CallActivity;
import unique.packagename.dialer.DialerFragmentActivity;
import unique.packagename.dialer.HelpActivity;
import unique.packagename.features.did.DidActivity;
import unique.packagename.features.profile.DetailsActivity;
import unique.packagename.features.profile.MyProfileActivity;
import unique.packagename.features.profile.UserDidNumberActivity;
import unique.packagename.features.recharge.AccountFragmentActivity;
import unique.packagename.features.recharge.TopUpPopUp;
import unique.packagename.features.tellfriend.TellFriendActivity;
import unique.packagename.messages.MessagesFragmentActivity;
import unique.packagename.messages.groupchat.GroupChatCreateActivity;
import unique.packagename.settings.SettingsActivity;
import unique.packagename.tabs.TabsFragmentActivity;
import unique.packagename.tabs.TabsFragmentActivity.Tabs;

public class DeepLinksHandler {
    private static final String TAG = DeepLinksHandler.class.getSimpleName();

    // Link types
    private static final int TYPE_FREE_CALL = 1;
    private static final int TYPE_PAID_CALL = 2;
    private static final int TYPE_VIDEO_CALL = 3;
    private static final int TYPE_VM = 4;


    /**
     * Removed with String.replace wherever it occurs in the URI string, so the remainder starts
     * with one of the LINK_ names below.
     */
    private static final String URI_PREFIX = "vippie://";

    // deep links actions:
    public static final String LINK_LOGIN = "login";
    public static final String LINK_SIGNUP = "signup";
    public static final String LINK_CALL = "call?number=";
    // <action>?number=<fullnumber>&text=<textparam>&type=(free|paid)
    public static final String LINK_MESSAGE = "message?number=";
    public static final String LINK_VIDEO = "video?number=";
    public static final String LINK_PROFILE_DETAILS = "profile_details";
    public static final String LINK_GC = "groupchat";
    public static final String LINK_VM = "voicemail";
    public static final String LINK_ADD_CONTACT = "add_contact";
    public static final String LINK_BUY_NUMBER = "buy_number";
    public static final String LINK_NUMBER_DETAILS = "number_details";
    public static final String LINK_INVITE = "invite_friends";
    public static final String LINK_FIND_FRIENDS = "find_friends";
    public static final String LINK_TOPUP = "topup";
    public static final String LINK_ACCOUNT = "account";
    public static final String LINK_PROFILE = "profile";
    public static final String LINK_DIALPAD = "dialpad";
    public static final String LINK_CONTACTS = "contacts";
    public static final String LINK_TEXT_HISTORY = "text_history";
    public static final String LINK_CALLS_HISTORY = "calls_history";
    public static final String LINK_HELP = "help";
    public static final String LINK_SETTINGS = "settings";
    public static final String LINK_SHOW_PLAN = "plan?id=";
    public static final String LINK_RATES = "rates?iso=";
    public static final String LINK_PLANS = "plans";
    public static final String LINK_SET_NUMBER = "set_phonenumber";

    /**
     * Declaration order matters to handleAction because the first prefix match wins:
     * LinkProfileDetails sits before LinkProfile, otherwise "profile_details" would be caught by
     * the shorter "profile".
     */
    private enum LinkActions implements LinkAction {
        /**
         * Recognised so the link counts as handled, but nothing is opened.
         */
        LinkSignup() {
            @Override
            public final String getName() {return LINK_SIGNUP;}
            @Override
            public final void execute(final Activity activity, final String intentParam) {
                // do nothing
            }
        },
        LinkSettings() {
            @Override
            public final String getName() {return LINK_SETTINGS;}
            @Override
            public final void execute(final Activity activity, final String intentParam) {
                // The tabs screen is started first and settings after it, so settings lands on top
                // and Back returns to the tabs.
                startMainActivity(activity);
                activity.startActivity(new Intent(activity, SettingsActivity.class));
            }
        },
        LinkContacts() {
            @Override
            public final String getName() {return LINK_CONTACTS;}
            @Override
            public final void execute(final Activity activity, final String intentParam) {
                startMainActivity(activity, Tabs.TAB_CONTACTS);
            }
        },
        /**
         * The iso value after the prefix is not read; the link only brings up the main tabs
         * screen.
         */
        LinkRates() {
            @Override
            public final String getName() {return LINK_RATES;}
            @Override
            public final void execute(final Activity activity, final String intentParam) {
                startMainActivity(activity);
            }
        },
        LinkPlans() {
            @Override
            public final String getName() {return LINK_PLANS;}
            @Override
            public final void execute(final Activity activity, final String intentParam) {
                startMainActivity(activity);
            }
        },
        /**
         * The plan id is not read; only the tabs screen opens.
         */
        LinkShowPlan() {
            @Override
            public final String getName() {return LINK_SHOW_PLAN;}
            @Override
            public final void execute(final Activity activity, final String intentParam) {
                startMainActivity(activity);
            }
        },
        /**
         * Like LinkSignup, recognised but with no effect.
         */
        LinkLogin() {
            @Override
            public final String getName() {return LINK_LOGIN;}
            @Override
            public final void execute(final Activity activity, final String intentParam) {
                // do nothing
            }
        },
        LinkCall() {
            @Override
            public final String getName() {return LINK_CALL;}
            @Override
            public final void execute(final Activity activity, final String intentParam) {
                // <paramValue>&type=(if "paid" calltype = pstn, else calltype = free)
                final String intentParams[] = intentParam.split("=");
                // Splitting on "=" yields the number and an optional type. For example,
                // "call?number=123&type=paid" becomes ["call?number", "123&type", "paid"], so
                // linkType is "paid" and removing "&type" leaves "123". "call?number=123" gives
                // only two parts and an empty linkType.
                final String linkType = intentParams.length > 2 ? intentParams[2] : "";
                final String number = intentParams[1].replace("&type", "");
                final int type;

                // Anything other than "paid", including a missing type, is treated as a free call.
                switch (linkType) {
                    case "paid":
                        type = TYPE_PAID_CALL;
                        break;
                    case "free":
                        type = TYPE_FREE_CALL;
                        break;
                    default:
                        type = TYPE_FREE_CALL;
                }

                final SipUri destSipUri = new SipUri(number);
                if (type == TYPE_PAID_CALL) {
                    // A paid call waits for the user: the dialer opens with the number typed in.
                    activity.startActivity(new Intent(activity, DialerFragmentActivity.class).setData(Uri.parse("tel:" + number)));
                } else {
                    // A free call is placed at once as a SIP-to-SIP voice call (last argument
                    // false) to the address returned by buildFormattedUri.
                    final SipUri destAddress = destSipUri.buildFormattedUri();
                    CallActivity.makeOutgoingSipToSipCall(activity, destAddress, null, false);
                }
            }
        },
        LinkVideo() {
            @Override
            public final String getName() {return LINK_VIDEO;}
            @Override
            public final void execute(final Activity activity, final String intentParam) {
                // Only the text between the first and second "=" is used as the number, e.g.
                // "video?number=123" gives "123"; the call is started with the video flag set to
                // true.
                final String intentParams[] = intentParam.split("=");
                final String number = intentParams[1];

                final SipUri destSipUri = new SipUri(number);
                final SipUri destAddress = destSipUri.buildFormattedUri();
                CallActivity.makeOutgoingSipToSipCall(activity, destAddress, null, true);
            }
        },
        LinkTextHistory() {
            @Override
            public final String getName() {return LINK_TEXT_HISTORY;}
            @Override
            public final void execute(final Activity activity, final String intentParam) {
                startMainActivity(activity, Tabs.TAB_MESSAGES);
            }
        },

        LinkCallsHistory() {
            @Override
            public final String getName() {return LINK_CALLS_HISTORY;}
            @Override
            public final void execute(final Activity activity, final String intentParam) {
                startMainActivity(activity, Tabs.TAB_CALLSLOG);
            }
        },
        /**
         * Recognised but does nothing, like LinkSignup.
         */
        LinkDialpad() {
            @Override
            public final String getName() {return LINK_DIALPAD;}
            @Override
            public final void execute(final Activity activity, final String intentParam) {
                // do nothing
            }
        },
        LinkMessage() {
            @Override
            public final String getName() {return LINK_MESSAGE;}
            @Override
            public final void execute(final Activity activity, final String intentParam) {
                // <paramValue>&text=<text>&type=(if "free" message is internal, else external)
                final String decodedParam = intentParam.replace("AMP", "&");
                // The tabs screen is opened before parsing so the conversation started below sits
                // on top of it.
                startMainActivity(activity);
                final String intentParams[] = decodedParam.split("=");
                // Keeps only the digits and dots of the second split part. For
                // "message?number=123&text=hi&type=free" that part is "123&text", which becomes
                // "123".
                String number = intentParams[1].replaceAll("[^\\d.]", "");
                final SipUri destSipUri = new SipUri(number);
                String messageBody = "";
                if (decodedParam.contains("text=")) {
                    // The body runs from just after "text=" (five characters) to the next "&type",
                    // or to the end if there is none; in the example above it is "hi". Without
                    // "text=" the body stays empty.
                    final int textStart = decodedParam.indexOf("text=") + 5;
                    final int textEnd = decodedParam.indexOf("&type", textStart);
                    messageBody = decodedParam.substring(textStart, textEnd < 0 ? decodedParam.length() : textEnd);
                }
                // Only a link containing "type=free" opens an internal conversation; any other or
                // missing type marks the destination as external first.
                if (decodedParam.contains("type=free"))
                    activity.startActivity(MessagesFragmentActivity.newInstance(activity, destSipUri, null, messageBody));
                else {
                    destSipUri.setExternal(true);
                    activity.startActivity(MessagesFragmentActivity.newInstance(activity, destSipUri, null, messageBody));
                }
            }
        },
        LinkGC() {
            @Override
            public final String getName() {return LINK_GC;}
            @Override
            public final void execute(final Activity activity, final String intentParam) {
                startMainActivity(activity);
                activity.startActivity(new Intent(activity, GroupChatCreateActivity.class));
            }
        },
        LinkVM() {
            @Override
            public final String getName() {return LINK_VM;}
            @Override
            public final void execute(final Activity activity, final String intentParam) {
                // Opens the calls-log tab and passes TYPE_VM (4) as the extra argument to the tabs
                // screen's factory.
                startMainActivity(activity, Tabs.TAB_CALLSLOG, TYPE_VM);
            }
        },
        LinkAddContact() {
            @Override
            public final String getName() {return LINK_ADD_CONTACT;}
            @Override
            public final void execute(final Activity activity, final String intentParam) {
                // Starts whatever intent the contacts repository returns for adding a contact,
                // without opening the tabs screen first.
                activity.startActivity(VippieApplication.getContactsRepository().requestAddNew());
            }
        },
        LinkBuyNumber() {
            @Override
            public final String getName() {return LINK_BUY_NUMBER;}
            @Override
            public final void execute(final Activity activity, final String intentParam) {
                startMainActivity(activity);
                activity.startActivity(new Intent(activity, DidActivity.class));
            }
        },
        LinkNumDetails() {
            @Override
            public final String getName() {return LINK_NUMBER_DETAILS;}
            @Override
            public final void execute(final Activity activity, final String intentParam) {
                startMainActivity(activity);
                activity.startActivity(new Intent(activity, UserDidNumberActivity.class));
            }
        },
        LinkProfileDetails() {
            @Override
            public final String getName() {return LINK_PROFILE_DETAILS;}
            @Override
            public final void execute(final Activity activity, final String intentParam) {
                startMainActivity(activity);
                activity.startActivity(new Intent(activity, DetailsActivity.class));
            }
        },
        LinkAccount() {
            @Override
            public final String getName() {return LINK_ACCOUNT;}
            @Override
            public final void execute(final Activity activity, final String intentParam) {
                startMainActivity(activity);
                activity.startActivity(new Intent(activity, AccountFragmentActivity.class));
            }
        },
        LinkProfile() {
            @Override
            public final String getName() {return LINK_PROFILE;}
            @Override
            public final void execute(final Activity activity, final String intentParam) {
                startMainActivity(activity);
                activity.startActivity(new Intent(activity, MyProfileActivity.class));
            }
        },
        LinkFindFriends() {
            @Override
            public final String getName() {return LINK_FIND_FRIENDS;}
            @Override
            public final void execute(final Activity activity, final String intentParam) {
                startMainActivity(activity);
            }
        },
        LinkInvite() {
            @Override
            public final String getName() {return LINK_INVITE;}
            @Override
            public final void execute(final Activity activity, final String intentParam) {
                startMainActivity(activity);
                activity.startActivity(new Intent(activity, TellFriendActivity.class));
            }
        },
        LinkTopup() {
            @Override
            public final String getName() {return LINK_TOPUP;}
            @Override
            public final void execute(final Activity activity, final String intentParam) {
                startMainActivity(activity);
                activity.startActivity(new Intent(activity, TopUpPopUp.class));
            }
        },
        LinkHelp() {
            @Override
            public final String getName() {return LINK_HELP;}
            @Override
            public final void execute(final Activity activity, final String intentParam) {
                startMainActivity(activity);
                activity.startActivity(new Intent(activity, HelpActivity.class));
            }
        };

        /**
         * The three overloads differ only in which TabsFragmentActivity factory builds the intent.
         * FLAG_ACTIVITY_CLEAR_TOP brings an existing tabs screen forward and finishes anything
         * above it instead of stacking a second copy. NO_ANIMATION suppresses the transition.
         */
        private static void startMainActivity(final Activity activity) {
            final Intent intent = TabsFragmentActivity.newInstance(activity);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
        }

        private static void startMainActivity(final Activity activity, final Tabs whichTab) {
            final Intent intent = TabsFragmentActivity.newInstance(activity, whichTab);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
        }

        private static void startMainActivity(final Activity activity, final Tabs whichTab,
                                              int tabNumber) {
            final Intent intent = TabsFragmentActivity.newInstance(activity, whichTab, tabNumber);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
        }
    }

    /**
     * getName gives the prefix to match, and execute receives the whole stripped link, query text
     * included.
     */
    private interface LinkAction {
        String getName();
        void execute(Activity activity, String intentParam);
    }

    /**
     * Returns false when no prefix matches. True only means a constant was found, since some
     * constants do nothing. A null intentParam throws at startsWith.
     */
    public static boolean handleAction(Activity activity, String intentParam) {
        boolean foundAction = false;
        final LinkActions[] list = LinkActions.values();
        for (final LinkActions action : list) {
            if (intentParam.startsWith(action.getName())) {
                action.execute(activity, intentParam);
                foundAction = true;
                break;
            }
        }
        return foundAction;
    }

    public static boolean handleIntent(final Activity activity, final Intent intent) {
        boolean result = false;
        final String action = intent.getAction();
        final Uri uri = intent.getData();
        if (action != null && uri != null) {
            result = handleAction(activity, uri.toString().replace(URI_PREFIX, ""));
        }
        return result;
    }
}
