package unique.packagename.messages.model;

/**
 * Which threads a thread list shows. Stored in fragment arguments as its ordinal.
 */
public enum MsgThreadsFilter {
    ALL, RECENT, GROUP_CHAT, FREE, PAY, MESSAGES_ALL, MESSAGES_PAY, MESSAGES_FREE
}
