/*
 * Builds its children in code rather than from a layout: a row of the back button and the avatar,
 * both 40 dp square, followed by a column holding the title over the subtitle, which takes the
 * width left over. The bind methods fill these views afterwards. The back button calls
 * onBackPressed on the view's Activity. The avatar is loaded through AppImageLoader together with
 * the title text currently shown.
 */
package unique.packagename.widget;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import unique.packagename.util.imageloader.AppImageLoader;

/**
 * Toolbar header: back button, avatar, and a title over a subtitle.
 */
public class ActionBarView extends LinearLayout {

	protected ImageView mBackBtn;
	protected ImageView mAvatar;
	protected TextView mTitle;
	protected TextView mSubtitle;

	public ActionBarView(Context context) {
		super(context);
		init(context);
	}

	public ActionBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(final Context context) {
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		// Pixel size shared by the back button and the avatar, e.g. 80 px at density 2.0.
		int size = dp(40);
		mBackBtn = new ImageView(context);
		mBackBtn.setImageResource(android.support.v7.appcompat.R.drawable.abc_ic_ab_back_material);
		mBackBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// When the view was inflated with a Context that is not an Activity, the click
				// does nothing.
				if (context instanceof Activity) {
					((Activity) context).onBackPressed();
				}
			}
		});
		addView(mBackBtn, new LayoutParams(size, size));
		mAvatar = new ImageView(context);
		mAvatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
		LayoutParams avatarParams = new LayoutParams(size, size);
		avatarParams.rightMargin = dp(8);
		addView(mAvatar, avatarParams);
		LinearLayout texts = new LinearLayout(context);
		texts.setOrientation(VERTICAL);
		mTitle = newText(context, 18);
		mSubtitle = newText(context, 13);
		// Hidden until bindSubtitle gets non-empty text, so the title alone sits centred in the
		// row.
		mSubtitle.setVisibility(GONE);
		texts.addView(mTitle);
		texts.addView(mSubtitle);
		// Width 0 with weight 1 gives the text column all the width left after the two icons, so
		// long texts ellipsize rather than push the icons off.
		addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
	}

	private TextView newText(Context context, int sp) {
		TextView text = new TextView(context);
		text.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
		text.setSingleLine(true);
		text.setEllipsize(TextUtils.TruncateAt.END);
		return text;
	}

	protected int dp(int value) {
		// Adding 0.5 rounds to the nearest pixel instead of truncating: dp(8) at density 1.33 is
		// 10.64, giving 11 rather than 10.
		return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
	}

	public void hideBackBtn() {
		mBackBtn.setVisibility(GONE);
	}

	public void bindTittle(String title) {
		mTitle.setText(title);
	}

	public void bindSubtitle(CharSequence subtitle) {
		mSubtitle.setText(subtitle);
		// A null or empty subtitle hides the line again.
		mSubtitle.setVisibility(TextUtils.isEmpty(subtitle) ? GONE : VISIBLE);
	}

	public void bindAvatar(String photoPath, boolean isGroupChat) {
		mAvatar.setVisibility(VISIBLE);
		// The title is read at call time, so calling this before bindTittle passes the previous or
		// an empty title.
		AppImageLoader.getInstance().displayPhoto(photoPath, mAvatar, mTitle.getText().toString(), isGroupChat);
	}
}
