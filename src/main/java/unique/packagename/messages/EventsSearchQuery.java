package unique.packagename.messages;

/**
 * The text searched for in a list of events and how entries highlight it: with a text appearance
 * style, or with a background colour, whichever is not null.
 */
public class EventsSearchQuery {

    private final Integer mStyleId;
    private final Integer mColorBackgroundId;
    private String mTextSearchQuery;

    public EventsSearchQuery(Integer styleId, Integer colorBackgroundId) {
        mStyleId = styleId;
        mColorBackgroundId = colorBackgroundId;
    }

    public String getTextSearchQuery() {
        return mTextSearchQuery;
    }

    public void setTextSearchQuery(String textSearchQuery) {
        mTextSearchQuery = textSearchQuery;
    }

    public Integer getStyleId() {
        return mStyleId;
    }

    public Integer getColorBackgroundId() {
        return mColorBackgroundId;
    }
}
