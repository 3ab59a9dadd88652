package unique.packagename.messages.model;

/**
 * What a tap on a thread does: NORMAL opens it, SINGLE and MULTIPLE pick it. Stored in fragment
 * arguments as its ordinal.
 */
public enum MsgThreadsPickMode {
    NORMAL, SINGLE, MULTIPLE
}
