package unique.packagename.messages.search;

/**
 * A section of the search results: its type and the string id of its header title.
 */
public class HeaderData {

    private final int mType;
    private final int mTitleResId;

    public HeaderData(int type, int titleResId) {
        mType = type;
        mTitleResId = titleResId;
    }

    public int getType() {
        return mType;
    }

    public int getTitleResId() {
        return mTitleResId;
    }
}
