/*
 * Builds short chat previews for attachments. A fixed table maps attachment codes 1 to 6 to an
 * emoji code point and a text resource. getContent prefixes either that resource text or the
 * caller's text with the emoji and a space, and returns null for unknown codes.
 */
package unique.packagename.util;

import android.content.Context;

import java.util.LinkedHashMap;

import unique.packagename.R;

public final class EmojiMap {

    static final LinkedHashMap<Integer, EmojiMap> emojiMap;

    static {
        emojiMap = new LinkedHashMap<>();
        emojiMap.put(1, new EmojiMap(0x1F4CC, R.string.location_attachment));
        emojiMap.put(2, new EmojiMap(0x1F4F7, R.string.image_attachment));
        emojiMap.put(4, new EmojiMap(0x1F3B5, R.string.audio_attachment));
        emojiMap.put(3, new EmojiMap(0x1F4F9, R.string.video_attachment));
        emojiMap.put(6, new EmojiMap(0x1F4C4, R.string.notification_file_attachment));
        emojiMap.put(5, new EmojiMap(0x1F464, R.string.notification_vcard_attachment));
    }

    private int unicode;
    private int textId;

    private EmojiMap(int unicode, int textId) {
        this.unicode = unicode;
        this.textId = textId;
    }

    private static LinkedHashMap<Integer, EmojiMap> getEmojiList() {
        return emojiMap;
    }

    public static String getContent(Context context, int emailAttachment) {
        String msg = null;
        if (getEmojiList().containsKey(emailAttachment)) {
            EmojiMap emojiEntity = getEmojiList().get(emailAttachment);
            // Character.toChars turns a code point above U+FFFF into a two-char surrogate pair, so
            // the emoji stays one symbol in the string.
            msg = new String(Character.toChars(emojiEntity.unicode)) + " " + context.getString(emojiEntity.textId);
        }

        return msg;
    }

    /**
     * Same lookup, but the caller's content replaces the stored label: code 2 with "photo.jpg"
     * gives the emoji, a space, then "photo.jpg".
     */
    public static String getContent(int emailAttachment, String content) {
        String msg = null;
        if (getEmojiList().containsKey(emailAttachment)) {
            EmojiMap emojiEntity = getEmojiList().get(emailAttachment);
            msg = new String(Character.toChars(emojiEntity.unicode)) + " " + content;
        }

        return msg;
    }

}
