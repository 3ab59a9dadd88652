/*
 * Tests StringDecorator.getDecoratedString. Words wrapped in * or ~ come back as bold or
 * strikethrough spans with the markers stripped, while a marker inside a word stays as typed.
 */
package unique.packagename.messages;

import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

/**
 * Uses the plain Application, so the app's own application class does not start for these
 * text-only checks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class StringDecoratorTest {

    @Test
    public void markersBecomeSpansAndAreRemoved() {
        Spanned text = (Spanned) StringDecorator.getDecoratedString("say *hi* and ~no~");
        assertEquals("say hi and no", text.toString());
        StyleSpan[] bold = text.getSpans(0, text.length(), StyleSpan.class);
        assertEquals(1, bold.length);
        assertEquals(Typeface.BOLD, bold[0].getStyle());
        // "say " is four characters, so bold starts at index 4, where "hi" begins once its markers
        // are removed.
        assertEquals(4, text.getSpanStart(bold[0]));
        assertEquals(1, text.getSpans(0, text.length(), StrikethroughSpan.class).length);
    }

    @Test
    public void markerInsideAWordIsLeftAlone() {
        assertEquals("a*b*c", StringDecorator.getDecoratedString("a*b*c").toString());
    }
}
