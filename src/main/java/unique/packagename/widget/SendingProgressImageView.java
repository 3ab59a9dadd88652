package unique.packagename.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The state mark of an outgoing message: sending, sent, delivered, read (only when read receipts
 * are on; otherwise it stays at delivered) or failed, each its own colour.
 */
public class SendingProgressImageView extends ImageView {

	private static final int COLOR_SENDING = 0xFFB0B0B0;
	private static final int COLOR_SENT = 0xFF64B5F6;
	private static final int COLOR_DELIVERED = 0xFF43A047;
	private static final int COLOR_READ = 0xFF1B5E20;
	private static final int COLOR_FAILED = 0xFFE53935;

	public SendingProgressImageView(Context context) {
		super(context);
	}

	public SendingProgressImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SendingProgressImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * @param state the outgoing message state: 0 sending, 1 sent, 2 delivered, 3 read
	 * @param error the failure text, empty or null when the message did not fail
	 * @param readReceipts whether the read state may be shown
	 */
	public void readyView(int state, String error, boolean readReceipts) {
		int color;
		String description;
		if (!TextUtils.isEmpty(error)) {
			color = COLOR_FAILED;
			description = "failed";
		} else if (state == 3 && readReceipts) {
			color = COLOR_READ;
			description = "read";
		} else if (state >= 2) {
			color = COLOR_DELIVERED;
			description = "delivered";
		} else if (state == 1) {
			color = COLOR_SENT;
			description = "sent";
		} else {
			color = COLOR_SENDING;
			description = "sending";
		}
		GradientDrawable mark = new GradientDrawable();
		mark.setShape(GradientDrawable.OVAL);
		mark.setColor(color);
		int size = (int) (10 * getResources().getDisplayMetrics().density);
		mark.setSize(size, size);
		setImageDrawable(mark);
		setContentDescription(description);
	}
}
