/*
 * Turns chat-style markers into formatted text: text wrapped in *, _ or ~ becomes bold, italic or
 * struck through. Pattern matching finds the opening and closing marker positions for each style,
 * and these are sorted by index. The markers are then cut out of the text, and each position is
 * moved left by the number of markers removed before it. Finally, each pair of positions of the
 * same style becomes a span. The overloads differ only in taking a String or a CharSequence.
 */
package unique.packagename.messages;

import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringDecorator {

    /**
     * A marker counts only at the start of the text or after whitespace, and the enclosed text
     * must end in a non-whitespace character; the lazy group makes each match stop at the nearest
     * valid closing marker.
     */
    private static final String TAG_REGEX = "(?:^|\\s)%s(.*?\\S)%s";

    /**
     * Text with no markers is returned as is; otherwise the markers are removed, and when the base
     * is Spanned its existing spans are copied along with the appended pieces.
     */
    public static CharSequence getDecoratedString(@NonNull CharSequence base) {
        CharSequence spannableString;
        if (canBeDecorated(base.toString())) {
            List<SpanInfo> spanInfos = getDecorationSpansInfoList(base.toString());
            spannableString = trimDecorationTagsAndAdjustSpans(base, spanInfos);
            if (!spanInfos.isEmpty()) {
                spannableString = new SpannableString(spannableString);
                applySpans(spanInfos, (Spannable) spannableString);
            }

        } else {
            spannableString = base;
        }
        return spannableString;
    }

    /**
     * A String argument resolves to this overload; the result is always a SpannableString, even
     * when nothing is decorated.
     */
    public static CharSequence getDecoratedString(@NonNull String base) {
        Spannable spannableString = new SpannableString(base);
        if (canBeDecorated(base)) {
            List<SpanInfo> spanInfos = getDecorationSpansInfoList(base);
            spannableString = new SpannableString(trimDecorationTagsAndAdjustSpans(base, spanInfos));
            if (!spanInfos.isEmpty()) {
                applySpans(spanInfos, spannableString);
            }

        }
        return spannableString;
    }


    @NonNull
    public static String trimDecorationTagsAndAdjustSpans(String base, List<SpanInfo> spanInfos) {
        StringBuilder toShow = new StringBuilder();
        int position = 0;
        for (int i = 0; i < spanInfos.size(); i++) {
            SpanInfo info = spanInfos.get(i);
            toShow.append(base.substring(position, info.index));
            position = info.index + 1;
            // Each earlier removed marker shifts the later text left by one, so the i-th position
            // drops by i; this is correct only because the list is sorted by index.
            info.index -= i;
        }
        // With an empty list nothing is appended, so the result is empty rather than the base
        // text.
        if (spanInfos.size() > 0) {
            toShow.append(base.substring(position, base.length()));
        }
        return toShow.toString();
    }

    @NonNull
    public static CharSequence trimDecorationTagsAndAdjustSpans(CharSequence base, List<SpanInfo> spanInfos) {
        SpannableStringBuilder toShow = new SpannableStringBuilder();
        int position = 0;
        for (int i = 0; i < spanInfos.size(); i++) {
            SpanInfo info = spanInfos.get(i);
            toShow.append(base.subSequence(position, info.index));
            position = info.index + 1;
            info.index -= i;
        }
        if (spanInfos.size() > 0) {
            toShow.append(base.subSequence(position, base.length()));
        }
        return toShow;
    }

    @NonNull
    public static List<SpanInfo> getDecorationSpansInfoList(String base) {
        List<SpanInfo> spanInfos = new ArrayList<>();
        spanInfos.addAll(getSpanInfosFortype(base, SpanInfo.TYPE_BOLD, SpanInfo.CHARACTER_BOLD));
        spanInfos.addAll(getSpanInfosFortype(base, SpanInfo.TYPE_ITALIC, SpanInfo.CHARACTER_ITALIC));
        spanInfos.addAll(getSpanInfosFortype(base, SpanInfo.TYPE_STRIKETHROUGH, SpanInfo.CHARACTER_STRIKETHROUGH));
        // Sorting by position lets the trim step count the removed markers in order; compareTo
        // never returns 0, so equal positions simply keep one of the two orders.
        Collections.sort(spanInfos);
        return spanInfos;
    }

    @NonNull
    public static void applySpans(List<SpanInfo> spanInfos, Spannable spannableString) {
        SpanInfo italicStart = null;
        SpanInfo boldStart = null;
        SpanInfo strikeStart = null;
        for (SpanInfo spanInfo : spanInfos) {
            switch (spanInfo.type) {
                case SpanInfo.TYPE_BOLD:
                    if (boldStart != null) {
                        spannableString.setSpan(new StyleSpan(Typeface.BOLD), boldStart.index, spanInfo.index, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                        boldStart = null;
                    } else {
                        boldStart = spanInfo;
                    }
                    break;
                case SpanInfo.TYPE_ITALIC:
                    if (italicStart != null) {
                        spannableString.setSpan(new StyleSpan(Typeface.ITALIC), italicStart.index, spanInfo.index, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                        italicStart = null;
                    } else {
                        italicStart = spanInfo;
                    }
                    break;
                case SpanInfo.TYPE_STRIKETHROUGH:
                    if (strikeStart != null) {
                        spannableString.setSpan(new StrikethroughSpan(), strikeStart.index, spanInfo.index, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                        strikeStart = null;
                    } else {
                        strikeStart = spanInfo;
                    }
                    break;
            }

        }
    }

    @NonNull
    private static List<SpanInfo> getSpanInfosFortype(String base, int type, String character) {
        // The marker is passed in its regex-escaped form, so bold uses the escaped asterisk here.
        String regex = String.format(TAG_REGEX, character, character);
        List<SpanInfo> spanInfos = new ArrayList<>();
        Pattern pattern = Pattern.compile(regex);
        String newLine = System.getProperty("line.separator");
        Matcher matcher = pattern.matcher(base);
        while (matcher.find()) {
            // The match begins at the preceding whitespace, so the marker sits one position later.
            int index = matcher.start() + 1;
            // At the start of the text the ^ alternative matches an empty string, so the marker is
            // at the match start itself; the escape backslash is stripped so the literal marker is
            // compared.
            if (index == 1 && base.startsWith(character.replace("\\", ""))) {
                index--;
            }
            spanInfos.add(new SpanInfo(index, type, true));
            // The closing marker is the last character of the match.
            spanInfos.add(new SpanInfo(matcher.end() - 1, type, false));
        }
        return spanInfos;
    }

    /**
     * Returns true when at least one of the three styles has a complete marked run; callers use it
     * to skip all span work for plain text.
     */
    public static boolean canBeDecorated(String base) {
        return containsDecorationTag(base, SpanInfo.CHARACTER_BOLD) ||
                containsDecorationTag(base, SpanInfo.CHARACTER_ITALIC) ||
                containsDecorationTag(base, SpanInfo.CHARACTER_STRIKETHROUGH);
    }

    private static boolean containsDecorationTag(String base, String character) {
        String regex = String.format(TAG_REGEX, character, character);
        Pattern pattern = Pattern.compile(regex);

        Matcher matcher = pattern.matcher(base);
        return matcher.find();
    }

    /**
     * Records one marker position: its index in the text, later shifted to the trimmed text, its
     * style type and whether it opens the run.
     */
    public static class SpanInfo implements Comparable<SpanInfo> {
        static final String CHARACTER_BOLD = "\\*";
        static final String CHARACTER_ITALIC = "_";
        static final String CHARACTER_STRIKETHROUGH = "~";
        static final int TYPE_BOLD = 0;
        static final int TYPE_ITALIC = 1;
        static final int TYPE_STRIKETHROUGH = 2;
        int index = -1;
        int type;
        boolean isStart;

        public SpanInfo(int index, int type, boolean isStart) {
            this.index = index;
            this.type = type;
            this.isStart = isStart;
        }

        @Override
        public int compareTo(SpanInfo spanInfo) {
            // Orders positions in ascending order by index.
            return spanInfo.index > this.index ? -1 : 1;
        }
    }

}
