package unique.packagename.util.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;

import com.nostra13.universalimageloader.core.process.BitmapProcessor;

/**
 * Image loader pre-processor for the heart avatar shape: the picture cut to a heart, transparent
 * around it. A null input gives null.
 */
public class HeartBitmapProcessor implements BitmapProcessor {

	private final float mDensity;

	public HeartBitmapProcessor(Context context) {
		mDensity = context.getResources().getDisplayMetrics().density;
	}

	@Override
	public Bitmap process(Bitmap bmp) {
		if (bmp == null) {
			return null;
		}
		int w = bmp.getWidth();
		int h = bmp.getHeight();
		Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setShader(new BitmapShader(bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		new Canvas(result).drawPath(heart(w, h, mDensity), paint);
		return result;
	}

	/**
	 * Two lobes meeting at a point at the bottom centre, inset by one dp so the edge is not cut.
	 */
	private static Path heart(float w, float h, float inset) {
		float l = inset, t = inset, r = w - inset, b = h - inset;
		float cx = w / 2f, cw = r - l, ch = b - t;
		Path path = new Path();
		path.moveTo(cx, t + ch * 0.28f);
		path.cubicTo(cx - cw * 0.05f, t - ch * 0.05f, l - cw * 0.1f, t + ch * 0.1f, l, t + ch * 0.38f);
		path.cubicTo(l + cw * 0.03f, t + ch * 0.65f, cx - cw * 0.2f, t + ch * 0.8f, cx, b);
		path.cubicTo(cx + cw * 0.2f, t + ch * 0.8f, r - cw * 0.03f, t + ch * 0.65f, r, t + ch * 0.38f);
		path.cubicTo(r + cw * 0.1f, t + ch * 0.1f, cx + cw * 0.05f, t - ch * 0.05f, cx, t + ch * 0.28f);
		path.close();
		return path;
	}
}
