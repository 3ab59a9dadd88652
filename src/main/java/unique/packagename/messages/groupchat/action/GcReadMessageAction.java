package unique.packagename.messages.groupchat.action;

/**
 * Tells the server that a group chat message was read. Sent and answered as the confirmation is,
 * under its own method name.
 */
public class GcReadMessageAction extends GcConfMessageAction {

    /**
     * The second argument (callers pass "") is not sent: "dn" is the user's display name, as in
     * every group chat action.
     */
    public GcReadMessageAction(String gcId, String displayName, String messageId) {
        super(gcId, messageId);
    }

    @Override
    public String getMethod() {
        return "readMessage";
    }
}
