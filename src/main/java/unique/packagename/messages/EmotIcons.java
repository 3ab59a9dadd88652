/*
 * Maps text emoticons to drawable resources and builds one regex that finds any of them in a
 * message. The sEmotIcons table is the single source: both the lookup map (exact string to icon
 * id) and the combined pattern are built from it at class load, and each entry contributes its own
 * literal pattern. Several strings share one icon, such as ":)" and ":-)". Entries starting with
 * ':' get a lookbehind so that text directly after "mailto" is not taken as an emoticon.
 */
package unique.packagename.messages;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import unique.packagename.R;

public class EmotIcons {

    /**
     * Table order matters to the combined pattern: at one start position, the first listed
     * alternative that matches wins. Each string must be unique, because a later duplicate would
     * overwrite the earlier map entry. No string may contain "\E", which would end the literal
     * quoting.
     */
    private static final Entry[] sEmotIcons =
    {
        new Entry("<lol>", R.drawable.ic_emot_1),
        new Entry("<LOL>", R.drawable.ic_emot_1),
        new Entry(";-)", R.drawable.ic_emot_2),
        new Entry(";)", R.drawable.ic_emot_2),
        new Entry("8-)", R.drawable.ic_emot_3),
        new Entry("8)", R.drawable.ic_emot_3),
        new Entry("<bigeyes>", R.drawable.ic_emot_3),
        new Entry(";-P", R.drawable.ic_emot_4),
        new Entry(";P", R.drawable.ic_emot_4),
        new Entry(";-p", R.drawable.ic_emot_4),
        new Entry(";p", R.drawable.ic_emot_4),
        new Entry(";-D", R.drawable.ic_emot_5),
        new Entry(";D", R.drawable.ic_emot_5),
        new Entry(";-d", R.drawable.ic_emot_5),
        new Entry(";d", R.drawable.ic_emot_5),
        new Entry("B-|", R.drawable.ic_emot_6),
        new Entry("B|", R.drawable.ic_emot_6),
        new Entry("B-D", R.drawable.ic_emot_7),
        new Entry("BD", R.drawable.ic_emot_7),
        new Entry(":-o", R.drawable.ic_emot_8),
        new Entry(":o", R.drawable.ic_emot_8),
        new Entry(":-O", R.drawable.ic_emot_8),
        new Entry(":O", R.drawable.ic_emot_8),
        new Entry("O.o", R.drawable.ic_emot_9),
        new Entry("o.O", R.drawable.ic_emot_9),
        new Entry("X-D", R.drawable.ic_emot_10),
        new Entry("XD", R.drawable.ic_emot_10),
        new Entry("x-D", R.drawable.ic_emot_10),
        new Entry("xD", R.drawable.ic_emot_10),
        new Entry(":-*", R.drawable.ic_emot_11),
        new Entry(":*", R.drawable.ic_emot_11),
        new Entry(":-@", R.drawable.ic_emot_12),
        new Entry(":@", R.drawable.ic_emot_12),
        new Entry("<love>", R.drawable.ic_emot_13),
        new Entry("($)", R.drawable.ic_emot_14),
        new Entry("<dollars>", R.drawable.ic_emot_14),
        new Entry("(*)", R.drawable.ic_emot_15),
        new Entry("<stars>", R.drawable.ic_emot_15),
        new Entry(">:o", R.drawable.ic_emot_16),
        new Entry(">:-o", R.drawable.ic_emot_16),
        new Entry(">:O", R.drawable.ic_emot_16),
        new Entry(">:-O", R.drawable.ic_emot_16),
        new Entry("B->", R.drawable.ic_emot_17),
        new Entry("B>", R.drawable.ic_emot_17),
        new Entry("=P", R.drawable.ic_emot_18),
        new Entry("=p", R.drawable.ic_emot_18),
        new Entry("<3", R.drawable.ic_emot_19),
        new Entry("<hearts>", R.drawable.ic_emot_19),
        new Entry(":-)", R.drawable.ic_emot_20),
        new Entry(":)", R.drawable.ic_emot_20),
        new Entry("<omg>", R.drawable.ic_emot_21),
        new Entry(":-(", R.drawable.ic_emot_22),
        new Entry(":(", R.drawable.ic_emot_22),
        new Entry("<smoking>", R.drawable.ic_emot_23),
        new Entry(":'-(", R.drawable.ic_emot_24),
        new Entry(":'(", R.drawable.ic_emot_24),
        new Entry(":-x", R.drawable.ic_emot_25),
        new Entry(":x", R.drawable.ic_emot_25),
        new Entry(":-X", R.drawable.ic_emot_25),
        new Entry(":X", R.drawable.ic_emot_25),
        new Entry("=D", R.drawable.ic_emot_26),
        new Entry(">:-)", R.drawable.ic_emot_27),
        new Entry(">:)", R.drawable.ic_emot_27),
        new Entry(":-|", R.drawable.ic_emot_28),
        new Entry(":|", R.drawable.ic_emot_28),
        new Entry(":-P", R.drawable.ic_emot_29),
        new Entry(":P", R.drawable.ic_emot_29),
        new Entry(":-p", R.drawable.ic_emot_29),
        new Entry(":p", R.drawable.ic_emot_29),
        new Entry("8-*", R.drawable.ic_emot_30),
        new Entry("8*", R.drawable.ic_emot_30),
        new Entry("<search>", R.drawable.ic_emot_31),
        new Entry("B-)", R.drawable.ic_emot_32),
        new Entry("B)", R.drawable.ic_emot_32),
        new Entry(":-<", R.drawable.ic_emot_33),
        new Entry(":<", R.drawable.ic_emot_33),
        new Entry(">:-D", R.drawable.ic_emot_34),
        new Entry(">:D", R.drawable.ic_emot_34),
        new Entry(":-D", R.drawable.ic_emot_35),
        new Entry(":D", R.drawable.ic_emot_35),
        new Entry("<ayfkm>", R.drawable.ic_emot_36),
        new Entry("$-D", R.drawable.ic_emot_37),
        new Entry("$D", R.drawable.ic_emot_37),
        new Entry("|-O", R.drawable.ic_emot_38),
        new Entry("|O", R.drawable.ic_emot_38),
        new Entry("<tired>", R.drawable.ic_emot_38),
        new Entry(":->", R.drawable.ic_emot_39),
        new Entry(":>", R.drawable.ic_emot_39),
        new Entry("<mustache>", R.drawable.ic_emot_40),
        new Entry("<santa>", R.drawable.ic_emot_41),
        new Entry("x_x", R.drawable.ic_emot_42),
        new Entry("<dead>", R.drawable.ic_emot_42),
        new Entry("<reindeer>", R.drawable.ic_emot_43),
        new Entry(":-F", R.drawable.ic_emot_44),
        new Entry(":F", R.drawable.ic_emot_44),
        new Entry("O:-)", R.drawable.ic_emot_45),
        new Entry("O:)", R.drawable.ic_emot_45),
        new Entry("<sweat>", R.drawable.ic_emot_46),
        new Entry(":-]", R.drawable.ic_emot_47),
        new Entry(":]", R.drawable.ic_emot_47),
        new Entry("<clover>", R.drawable.ic_emot_48),
        new Entry("<sun>", R.drawable.ic_emot_49),
        new Entry("<flower>", R.drawable.ic_emot_50),
        new Entry("<bear>", R.drawable.ic_emot_51),
        new Entry("<clown>", R.drawable.ic_emot_52),
    };

    /**
     * Static fields initialize in textual order, so this field and the pattern below must stay
     * after sEmotIcons or they would read a null table.
     */
    private static final Map<String, Integer> EMOT_STRING_MAPPINGS = createEmotStringsMapping();

    private static Map<String, Integer> createEmotStringsMapping() {
        // The map is sized to the table. Keys are case-sensitive, so "<lol>" and "<LOL>" need
        // separate entries.
        HashMap<String, Integer> map = new HashMap<String, Integer>(sEmotIcons.length);
        for(Entry emotIconEntry : EmotIcons.sEmotIcons) {
            map.put(emotIconEntry.emotString(), emotIconEntry.iconResId());
        }
        return map;
    }

    /**
     * The pattern has exactly one capturing group, covering the whole emoticon, because every
     * alternative is wrapped as non-capturing.
     */
    public static final Pattern ALL_EMOT_STRINGS_PATTERN = createAllEmotStringsPattern();

    private static Pattern createAllEmotStringsPattern() {
        // No word boundary at the end, so "excellent:)" or "wtf:D" match too.
        final String allPatternTemplate = "(?:%s)";

        // 512 is only the starting capacity; the buffer grows past it.
        final StringBuffer allStringsRegex = new StringBuffer(512);

        allStringsRegex.append("(");

        final int lastIndex = sEmotIcons.length - 1;
        for (int entryIndex = 0; entryIndex <= lastIndex; entryIndex++) {
            final EmotIcons.Entry emotEntry = sEmotIcons[entryIndex];

            // Each entry's own compiled pattern text is reused, so the mailto lookbehind carries
            // into the combined pattern; for ":)" the piece is "(?:(?<!mailto)\Q:)\E)".
            allStringsRegex.append(String.format(allPatternTemplate, emotEntry.regexPattern().pattern()));
            // Puts "|" between alternatives but not after the last one, giving
            // "((?:a)|(?:b)|...)".
            if(entryIndex < lastIndex) {
                allStringsRegex.append("|");
            }
        }

        allStringsRegex.append(")");

        return Pattern.compile(allStringsRegex.toString());
    }

    /**
     * This is an exact, case-sensitive lookup. Any string not in the table, such as ":-))", throws
     * IllegalArgumentException rather than returning a default id.
     */
    public static synchronized int getEmotIconResId(String emotString) {
        if(EMOT_STRING_MAPPINGS.containsKey(emotString)) {
            return EMOT_STRING_MAPPINGS.get(emotString);
        } else {
            throw new IllegalArgumentException("Icon not found for emot string: " + emotString);
        }
    }

    /**
     * Returns the table array itself, not a copy, so writing into it changes the entries every
     * caller sees. The map and pattern built at load would not follow such changes.
     */
    public static synchronized Entry[] getEmotIcons() {
        return sEmotIcons;
    }

    /**
     * One emoticon: its text, its drawable id and the regex that finds it.
     */
    public static class Entry {
        private String mEmotString;
        private int mEmotIconResId;
        private Pattern mRegexPattern;

        /**
         * The text is wrapped in \Q...\E so that characters like ")" or "$" match literally.
         */
        public Entry(String emotString, int emotIconResId) {
            this(emotString, emotIconResId, String.format("\\Q%s\\E", emotString));
        }

        /**
         * A caller may pass its own regex, but the mailto fix is still chosen by whether the
         * emoticon text starts with ':', not by the regex.
         */
        public Entry(String emotString, int emotIconResId, String regexPattern) {
            mEmotString = emotString;
            mEmotIconResId = emotIconResId;
            mRegexPattern = Pattern.compile(needMailtoFix(emotString) ? applyMailtoFix(regexPattern) : regexPattern);
        }

        public String emotString() {
            return mEmotString;
        }

        public int iconResId() {
            return mEmotIconResId;
        }

        @Override
        public String toString() {
            return mEmotString;
        }

        public Pattern regexPattern() {
            return mRegexPattern;
        }

        /**
         * Only text starting with ':' qualifies, so ">:o" or "O:)" get no lookbehind.
         */
        private boolean needMailtoFix(String emotString) {
            //emoticons starting with ':' could match right after [ mailto ]
            return emotString.startsWith(":");
        }

        /**
         * Steps back two characters from the first ':' to land before the "\Q" opener. For
         * "\Q:)\E" the ':' is at index 2, so the insert goes at 0 and the result is
         * "(?<!mailto)\Q:)\E", which skips the ":)" in "mailto:)".
         */
        private String applyMailtoFix(String regexPattern) {
            //we do not want to change :) in [ mailto:.$ ], matches [:) ] in [ mailto:.$ ] with (?<!mailto)
            int tryPosition = regexPattern.indexOf(":") - 2;
            // If ':' is missing or sits in the first two characters, the index is below zero and
            // the regex is returned unchanged.
            if (tryPosition >= 0) {
                final StringBuilder regexBuilder = new StringBuilder(regexPattern);
                regexBuilder.insert(tryPosition, "(?<!mailto)");
                return regexBuilder.toString();
            }
            return regexPattern;
        }
    }

}
