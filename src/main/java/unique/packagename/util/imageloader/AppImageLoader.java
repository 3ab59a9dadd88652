package unique.packagename.util.imageloader;

import android.app.ActivityManager;
import android.content.Context;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.annotation.DimenRes;
import android.text.TextUtils;
import android.widget.ImageView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Random;

import unique.packagename.R;
import unique.packagename.VippieApplication;

public class AppImageLoader extends ImageLoader{

	/**
	 * Base preset: memory caching, EXIF orientation honored, and the contact list icon shown when
	 * the URI is null or empty.
	 */
	public  static final DisplayImageOptions OPTIONS_GLOBAL_DEFAULT = new DisplayImageOptions.Builder()
	.cacheInMemory(true).showImageForEmptyUri(R.drawable.ic_list_contact)
	.considerExifParams(true).build();

	/**
	 * RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888, halving bitmap memory but
	 * dropping alpha; power-of-two sampling subsamples large images toward the target size.
	 */
	public static final DisplayImageOptions OPTIONS_IMAGE_ATTACHMENT = new DisplayImageOptions.Builder()
	.bitmapConfig(Bitmap.Config.RGB_565)
	.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).cacheOnDisk(true).cacheInMemory(true)
	.considerExifParams(true).resetViewBeforeLoading(true).build();

	/**
	 * EXACTLY scales the decoded image to the target size; kept on disk only, so each display
	 * decodes again from the disk cache.
	 */
	public static final DisplayImageOptions OPTIONS_IMAGE_ATTACHMENT_THUMB = new DisplayImageOptions.Builder()
	.bitmapConfig(Bitmap.Config.RGB_565)
	.imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true)
	.cacheInMemory(false)
	.considerExifParams(true).build();

	/**
	 * The view keeps its previous image while the next loads, since resetViewBeforeLoading is
	 * false, and nothing is held in memory.
	 */
	public static final DisplayImageOptions OPTIONS_ATTACHMENT_VIEWER = new DisplayImageOptions.Builder()
	.cacheOnDisk(true).cacheInMemory(false).considerExifParams(true).resetViewBeforeLoading(false)
	.build();

	public static final DisplayImageOptions OPTIONS_VIDEO_PROFILE_THUMBNAIL = new DisplayImageOptions.Builder()
	.bitmapConfig(Bitmap.Config.RGB_565)
	.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).cacheOnDisk(true).cacheInMemory(true)
	.considerExifParams(true).resetViewBeforeLoading(true).build();

	/**
	 * Corners are rounded with a 30-pixel radius by the displayer when the bitmap is set into a
	 * view, so the cached bitmap itself stays unrounded.
	 */
	@Deprecated
	public static final DisplayImageOptions OPTIONS_IMAGE_ATTACHMENT_ROUNDED = new DisplayImageOptions.Builder()
	.bitmapConfig(Bitmap.Config.RGB_565).displayer(new RoundedBitmapDisplayer(30)).imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).cacheOnDisk(true)
	.cacheInMemory(true).considerExifParams(true).resetViewBeforeLoading(true).build();

	/**
	 * Gallery Screen Image Options
	 */
	public static final DisplayImageOptions OPTIONS_GALLERY = new DisplayImageOptions.Builder()
	.bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
	.cacheOnDisk(true).cacheInMemory(true).considerExifParams(true)
	.resetViewBeforeLoading(true).build();

	/**
	 * GroupChat Thumb Options
	 */
	public static final DisplayImageOptions OPTIONS_GC_THUMB_PHOTO = new DisplayImageOptions.Builder()
	.cacheInMemory(true).cacheOnDisk(false).showImageForEmptyUri(R.drawable.ic_avatar_groupchat)
	.showImageOnFail(R.drawable.ic_avatar_groupchat).build();

	/**
	 * Contact Thumb Options
	 */
	public static final DisplayImageOptions OPTIONS_PHOTO_DEFAULT = new DisplayImageOptions.Builder()
	.cacheInMemory(true).cacheOnDisk(false).showImageForEmptyUri(R.drawable.ic_avatar_contact)
	.showImageOnFail(R.drawable.ic_avatar_contact).considerExifParams(true).build();

	/**
	 * Shows the attachment background drawable while loading, then decodes at reduced power-of-two
	 * size.
	 */
	public  static final DisplayImageOptions OPTIONS_THUMB_ATTACHMENT = new DisplayImageOptions.Builder()
	.showImageOnLoading(R.drawable.background_attachments).bitmapConfig(Bitmap.Config.RGB_565)
	.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).cacheInMemory(true)
	.resetViewBeforeLoading(true).cacheOnDisk(true).build();

	/**
	 * Rounded with a 90-pixel radius, transparent while loading, and never cached, so each display
	 * loads from the source again.
	 */
	public static final DisplayImageOptions OPTIONS_POLICY_THUMB_WALLPAPER = new DisplayImageOptions.Builder()
	.displayer(new RoundedBitmapDisplayer(90))
	.showImageOnLoading(android.R.color.transparent)
	.showImageForEmptyUri(R.drawable.transparent_bg)
	.cacheInMemory(false).cacheOnDisk(false).bitmapConfig(Bitmap.Config.RGB_565).build();

	public static final DisplayImageOptions OPTIONS_DISPLAY_PLANS_IMAGE_MEDIUM = new DisplayImageOptions.Builder()
			.bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(true)
			.resetViewBeforeLoading(true)
			.build();
	public static final DisplayImageOptions OPTIONS_DISPLAY_PLANS_IMAGE_BIG = new DisplayImageOptions.Builder()
			.bitmapConfig(Bitmap.Config.RGB_565)
			.cacheInMemory(true).cacheOnDisk(true)
			.resetViewBeforeLoading(false)
			.build();

	public static final DisplayImageOptions OPTIONS_BIG_PHOTO = new DisplayImageOptions.Builder()
			.bitmapConfig(Bitmap.Config.RGB_565)
			.cacheInMemory(true).cacheOnDisk(true)
			.resetViewBeforeLoading(false)
			.build();

	/**
	 * Same as OPTIONS_BIG_PHOTO except that a null or empty URI shows the contact list icon.
	 */
	public static final DisplayImageOptions OPTIONS_BIG_PHOTO_WITH_DEFAULT = new DisplayImageOptions.Builder()
			.bitmapConfig(Bitmap.Config.RGB_565)
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.resetViewBeforeLoading(false)
			.showImageForEmptyUri(R.drawable.ic_list_contact)
			.build();

	public static final DisplayImageOptions GALLERY_IMAGE_OPTIONS = new DisplayImageOptions.Builder()
	.bitmapConfig(Bitmap.Config.RGB_565)
	.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
	.cacheInMemory(true)
	.considerExifParams(true).build();


	/**
	 * Created and registered in init on the contacts URI.
	 */
	private ContactsContentObserver contactsContentObserver;
	/**
	 * Grace period after a contact change before cached contact photos are dropped.
	 */
	private static final int CONTACT_PHOTO_REFRESH_DELAY = 30 * 1000; // 30 seconds in msec
	/**
	 * Zero means no refresh is pending; otherwise the epoch time after which
	 * performRefreshIfNeeded clears contact photos. Written by the observer and read by display
	 * calls.
	 */
	private static long nextAllowedContactPhotosToRefreshTimestamp = 0; // in msec
	private static final String CONTENT_CONTACTS_URI_PREFIX = "content://com.android.contacts";
	/**
	 * Prefixed to the title to form the memory cache key of generated default avatars, e.g. title
	 * Anna gives key photo_Anna.
	 */
	private final String PREFIX_PHOTO = "photo_";
	/**
	 * Title to chosen background color, so once picked a name keeps the same color for the life of
	 * the process; created on first use.
	 */
	private static HashMap<String, Integer> sHasMapColor;
	/**
	 * Color strings from the avatar_default_colors array, loaded once and reused.
	 */
	private static String[] sAllColors;
	/**
	 * Dimension resource id to its pixel size, filled by getFontSize.
	 */
	private static HashMap<Integer, Integer> sHasMapTextSizeInitial = new HashMap<Integer, Integer>();

	/**
	 * Avatar shapes chosen in settings; only the initials shapes carry a string resource for their
	 * label.
	 */
	public enum TypePhoto {
		RECTANGLE(null),
		CIRCLE(null),
		INITIALS_CIRCLE((R.string.avatar_shape_circle)),
		INITIALS_RECTANGLE((R.string.avatar_shape_square)),
		INITIALS_HEART((R.string.avatar_shape_heart)),
		;

		private Integer idName;

		private TypePhoto(Integer id) {
			idName = id;
		}

		/**
		 * Returns an empty string for RECTANGLE and CIRCLE, whose id is null, otherwise the
		 * localized label.
		 */
		public final String getName(Context c) {
			if (idName == null) return "";
			return c.getString(idName);
		}
	}

	/**
	 * singleton implementation
	 */
	private static volatile AppImageLoader instance = null;

	/**
	 * Double-checked locking: the volatile field makes the constructed instance visible to other
	 * threads, and the second null check inside the lock stops two threads that both saw null from
	 * creating two loaders.
	 */
	public static AppImageLoader getInstance() {
		if (instance == null) {
			synchronized (AppImageLoader.class) {
				if (instance == null) {
					instance = new AppImageLoader();
				}
			}
		}
		return instance;
	}

	/**
	 * Must run before any loading, since the base ImageLoader will not work without a
	 * configuration. new Handler() binds to the calling thread's Looper, so this needs a thread
	 * that has one, and onChange is then delivered there. With notifyForDescendants false, only
	 * notifications on the contacts URI itself are received.
	 */
	public synchronized void init(ImageLoaderConfiguration configuration, Context context) {
		super.init(configuration);
		contactsContentObserver = new ContactsContentObserver(new Handler());
		context.getContentResolver()
		.registerContentObserver(ContactsContract.Contacts.CONTENT_URI, false, contactsContentObserver);
	}

	public void displayPhoto(String imageUri, ImageView imageView, String title) {
		displayPhoto(imageUri, imageView, title, 0);
	}

	/**
	 * Shape comes from the app's settings; a fontSize of 0 lets getFontSize use the big initials
	 * dimension.
	 */
	public void displayPhoto(String imageUri, ImageView imageView, String title, @DimenRes int fontSize) {
		TypePhoto type = VippieApplication.getSettings().getTypePhoto();
		displayPhoto(type, imageUri, imageView, title, false, fontSize);
	}

	public void displayPhoto(String imageUri, ImageView imageView, String title, boolean isGroupChat) {
		displayPhoto(imageUri, imageView, title, isGroupChat, 0);
	}

	public void displayPhoto(String imageUri, ImageView imageView, String title, boolean isGroupChat, @DimenRes int fontSize) {
		TypePhoto type = VippieApplication.getSettings().getTypePhoto();
		displayPhoto(type, imageUri, imageView, title, isGroupChat, fontSize);
	}

	/**
	 * Options are built per call because the initials placeholder depends on the title;
	 * usePreProcessor is false, so circle shaping is done by the displayer when the bitmap is set
	 * into the view.
	 */
	public void displayPhoto(TypePhoto type, String imageUri, ImageView imageView, String title, boolean isGroupChat, @DimenRes int fontSize) {
		DisplayImageOptions options = getThumbPhotoOptions(type, imageView.getContext(), title, isGroupChat, false, fontSize);
		displayImage(imageUri, imageView, options);
	}

	public Bitmap loadPhotoSync(String imageUri, Context c, String title) {
		return loadPhotoSync(imageUri, c, title, false, 0);
	}

	public Bitmap loadPhotoSync(String imageUri, Context c, String title, @DimenRes int fontSize) {
		TypePhoto type = VippieApplication.getSettings().getTypePhoto();
		return loadPhotoSync(type, imageUri, c, title, false, fontSize);
	}

	public Bitmap loadPhotoSync(String imageUri, Context c, String title, boolean isGroupChat) {
		return loadPhotoSync(imageUri, c, title, isGroupChat, 0);
	}

	public Bitmap loadPhotoSync(String imageUri, Context c, String title, boolean isGroupChat, @DimenRes int fontSize) {
		TypePhoto type = VippieApplication.getSettings().getTypePhoto();
		return loadPhotoSync(type, imageUri, c, title, isGroupChat, fontSize);
	}

	/**
	 * Plain wrappers over loadImageSync: no avatar shaping and no default fallback, so null can
	 * come back.
	 */
	public Bitmap loadPhotoSync(String imageUri, ImageSize targetSize) {
		return loadImageSync(imageUri, targetSize);
	}

	public Bitmap loadPhotoSync (String imageUri, ImageSize targetSize, DisplayImageOptions options) {
		return loadImageSync(imageUri, targetSize, options);
	}

	/**
	 * Blocks the calling thread until the load ends. With usePreProcessor true the shape is baked
	 * into the returned bitmap, as a displayer only acts on a view. A null result, for example
	 * from a failed load, is replaced by the generated default avatar for the title.
	 */
	public Bitmap loadPhotoSync(TypePhoto type, String imageUri, Context c, String title, boolean isGroupChat, @DimenRes int fontSize) {
		DisplayImageOptions options = getThumbPhotoOptions(type, c, title, isGroupChat, true, fontSize);
		Bitmap bitmap = loadImageSync(imageUri, options);
		if (bitmap == null) bitmap = getBitmaPhotoDefault(type, c, title, isGroupChat, fontSize);
		return bitmap;
	}

	private String appendDefaultSchemaIfNeeded(String imageUri) {
		if (!TextUtils.isEmpty(imageUri) && !imageUri.contains("://")) {
			imageUri = "file://" + imageUri;
		}
		return imageUri;
	}

	/**
	 * The library's ImageView overloads of displayImage route here, so each display first checks
	 * for a pending contact photo refresh and then normalizes the URI.
	 */
	@Override
	public void displayImage(String uri, ImageAware imageAware, DisplayImageOptions options, ImageSize targetSize, ImageLoadingListener listener,
			ImageLoadingProgressListener progressListener) {
		performRefreshIfNeeded();
		super.displayImage(appendDefaultSchemaIfNeeded(uri), imageAware, options, targetSize, listener, progressListener);
	}

	/**
	 * Runs on the Handler passed to it; only marks a refresh as due, leaving the cache clearing to
	 * the next display.
	 */
	private static class ContactsContentObserver extends ContentObserver {

		ContactsContentObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange, Uri contactUri) {
			super.onChange(selfChange, contactUri);
			// Each matching change pushes the deadline to now plus 30 s, so a burst of edits
			// defers the clear until 30 s after the last one.
			if (contactUri.toString().startsWith(CONTENT_CONTACTS_URI_PREFIX)) {
				nextAllowedContactPhotosToRefreshTimestamp = new Date().getTime() + CONTACT_PHOTO_REFRESH_DELAY;
			}
		}
	}

	/**
	 * Example: a change at t=0 s sets the deadline to 30 s; a display at 10 s does nothing, a
	 * display at 31 s clears and resets the deadline to 0. With no display after the deadline,
	 * nothing is cleared; the disk cache is never touched here.
	 */
	private void performRefreshIfNeeded() {
		if (nextAllowedContactPhotosToRefreshTimestamp != 0
				&& new Date().getTime() > nextAllowedContactPhotosToRefreshTimestamp) {
			// Removes memory-cached entries whose keys start with the contacts provider prefix, so
			// contact photos decode again on their next display.
			MemoryCacheUtils.removeFromCache(CONTENT_CONTACTS_URI_PREFIX, AppImageLoader.getInstance().getMemoryCache());
			nextAllowedContactPhotosToRefreshTimestamp = 0;
		}
	}

	/**
	 * Normalizes the URI like displayImage but does not trigger the contacts refresh.
	 */
	@Override
	public void loadImage(String uri, ImageSize targetImageSize, DisplayImageOptions options, ImageLoadingListener listener,
			ImageLoadingProgressListener progressListener) {
		super.loadImage(appendDefaultSchemaIfNeeded(uri), targetImageSize, options, listener, progressListener);
	}

	/**
	 * Normalizing first makes the URI match the form it was cached under, so a bare path removes
	 * the same entries a display of that path created, in memory for every size and on disk.
	 */
	public void removeFromCache(String uri) {
		uri = appendDefaultSchemaIfNeeded(uri);
		MemoryCacheUtils.removeFromCache(uri, getMemoryCache());
		DiskCacheUtils.removeFromCache(uri, getDiskCache());
	}

	/**
	 * CIRCLE and the initials shapes get options built per call; RECTANGLE uses the shared presets
	 * chosen by isGroupChat. usePreProcessor picks between shaping the bitmap itself and shaping
	 * it on display; INITIALS_RECTANGLE ignores it as a rectangle needs no shaping.
	 */
	private DisplayImageOptions getThumbPhotoOptions(TypePhoto type, Context c, String title, boolean isGroupChat, boolean usePreProcessor, @DimenRes int fontSize) {
		DisplayImageOptions options = null;
		switch (type) {
		case INITIALS_CIRCLE:
			options = getPhotoInitialsCircleOptions(c, title, usePreProcessor, fontSize);
			break;
		case INITIALS_RECTANGLE:
			options = getPhotoInitialsRectangleOptions(c, title, fontSize);
			break;
		case INITIALS_HEART:
			options = getPhotoInitialsHeartOptions(c, title, usePreProcessor, fontSize);
			break;
		case CIRCLE:
			options = getPhotoCircleOptions(c, isGroupChat, usePreProcessor);
			break;
		case RECTANGLE:
		default:
			options = isGroupChat ? OPTIONS_GC_THUMB_PHOTO : OPTIONS_PHOTO_DEFAULT;
			break;
		}
		return options;
	}

	/**
	 * The initials drawable is shown for empty URIs and failures; the group flag is not
	 * considered.
	 */
	private DisplayImageOptions getPhotoInitialsRectangleOptions(Context c, String title, @DimenRes int fontSize) {
		Drawable drawable = getDrawableBackground(TypePhoto.INITIALS_RECTANGLE, c, title, false, fontSize);
		return new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(false)
				.showImageForEmptyUri(drawable).showImageOnFail(drawable).bitmapConfig(Bitmap.Config.RGB_565)
				.build();
	}

	/**
	 * The preprocessor path crops the decoded bitmap to a circle before it is cached; the
	 * displayer path draws it as a circle only when it is set into a view.
	 */
	private DisplayImageOptions getPhotoInitialsCircleOptions(Context c, String title, boolean usePreProcessor, @DimenRes int fontSize) {
		Drawable drawable = getDrawableBackground(TypePhoto.INITIALS_CIRCLE, c, title, false, fontSize);
		if (usePreProcessor)
			return new DisplayImageOptions.Builder().preProcessor(new CircleBitmapProcessor()).cacheInMemory(true)
					.cacheOnDisk(false).showImageForEmptyUri(drawable).showImageOnFail(drawable)
					.bitmapConfig(Bitmap.Config.RGB_565).build();
		return new DisplayImageOptions.Builder().displayer(new CircleBitmapDisplayer()).cacheInMemory(true)
				.cacheOnDisk(false).showImageForEmptyUri(drawable).showImageOnFail(drawable)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	/**
	 * Both paths use HeartBitmapProcessor, so the heart shape is always applied to the bitmap
	 * before caching.
	 */
	private DisplayImageOptions getPhotoInitialsHeartOptions(Context c, String title, boolean usePreProcessor, @DimenRes int fontSize) {
		Drawable drawable = getDrawableBackground(TypePhoto.INITIALS_HEART, c, title, false, fontSize);
		if (usePreProcessor)
			return new DisplayImageOptions.Builder().preProcessor(new HeartBitmapProcessor(c)).cacheInMemory(true)
					.cacheOnDisk(false).showImageForEmptyUri(drawable).showImageOnFail(drawable)
					.bitmapConfig(Bitmap.Config.RGB_565).build();
		return new DisplayImageOptions.Builder().preProcessor(new HeartBitmapProcessor(c)).cacheInMemory(true)
				.cacheOnDisk(false).showImageForEmptyUri(drawable).showImageOnFail(drawable)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	/**
	 * Group chats fall back to the group list icon, others to the contact list icon; the
	 * preprocessor path sets no placeholders, and loadPhotoSync supplies its own default when the
	 * result is null.
	 */
	private DisplayImageOptions getPhotoCircleOptions(Context c, boolean isGroupChat, boolean usePreProcessor) {
		Drawable drawable = null;
		if (isGroupChat) {
			drawable = c.getResources().getDrawable(R.drawable.ic_list_groupchat);
		} else {
			drawable = c.getResources().getDrawable(R.drawable.ic_list_contact);
		}
		if (usePreProcessor)
			return new DisplayImageOptions.Builder().preProcessor(new CircleBitmapProcessor()).cacheInMemory(true)
					.cacheOnDisk(false).bitmapConfig(Bitmap.Config.RGB_565).build();
		return new DisplayImageOptions.Builder().displayer(new CircleBitmapDisplayer()).cacheInMemory(true)
				.cacheOnDisk(false).showImageForEmptyUri(drawable).showImageOnFail(drawable)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	/**
	 * INITIALS_CIRCLE and INITIALS_RECTANGLE draw the title's initials on its per-title color;
	 * INITIALS_HEART layers initials with a transparent background over a fixed drawable; CIRCLE
	 * and RECTANGLE give the plain avatar icon chosen by the group flag.
	 */
	private Drawable getDrawableBackground(TypePhoto type, Context context, String title, boolean isGroupChat, @DimenRes int fontSize) {
		Drawable drawable = null;
		switch (type) {
		case INITIALS_CIRCLE:
			drawable = TextDrawable.builder().beginConfig().fontSize(getFontSize(context, fontSize)).endConfig().buildRound(getInitialsFromName(title),
					getColorBackground(context, title));
			break;
		case INITIALS_RECTANGLE:
			drawable = TextDrawable.builder().beginConfig().fontSize(getFontSize(context, fontSize)).endConfig().buildRect(getInitialsFromName(title),
					getColorBackground(context, title));
			break;
		case INITIALS_HEART:
			TextDrawable drawableText = TextDrawable.builder().beginConfig().fontSize(getFontSize(context, fontSize)).endConfig().buildRound(getInitialsFromName(title),
					context.getResources().getColor(R.color.transparent));
			// Layer 0 is drawn first, so the text in layer 1 sits on top of the background
			// drawable.
			Drawable[] dis = new Drawable[2];
			dis[0] = context.getResources().getDrawable(R.drawable.ic_select_picture_contact_default);
			dis[1] = drawableText;
			drawable = new LayerDrawable(dis);
			break;
		case CIRCLE:
		case RECTANGLE:
		default:
			drawable = isGroupChat ? context.getResources().getDrawable(R.drawable.ic_avatar_groupchat) : context
					.getResources().getDrawable(R.drawable.ic_avatar_contact);
			break;
		}
		return drawable;
	}

	/**
	 * A fontSize of 0 selects initial_font_size_big. getDimension returns pixels as a float and
	 * the cast truncates, e.g. 20.7 px becomes 20.
	 */
	private int getFontSize(Context c, @DimenRes int fontSize) {
		if (fontSize == 0) {
			fontSize = R.dimen.initial_font_size_big;
		}
		Integer result;
		if (sHasMapTextSizeInitial.containsKey(fontSize)) {
			result = sHasMapTextSizeInitial.get(fontSize);
		} else {
			result = (int) c.getResources().getDimension(fontSize);
			sHasMapTextSizeInitial.put(fontSize, result);
		}
		return result;
	}

	/**
	 * The first call for a title picks a random color and stores it, so the same title keeps its
	 * color; a null title is a valid HashMap key and shares one entry.
	 */
	private int getColorBackground(Context c, String title) {
		if (sHasMapColor == null) sHasMapColor = new HashMap<String, Integer>();
		Integer result = sHasMapColor.get(title);
		if (result == null) {
			result = getRandomColor(c);
			sHasMapColor.put(title, result);
		}
		return result;
	}

	/**
	 * A new Random per call; nextInt needs a non-empty array, and each string must be in a form
	 * Color.parseColor accepts, such as #RRGGBB, or it throws IllegalArgumentException.
	 */
	private int getRandomColor(Context c) {
		String[] strs = getAllColors(c);
		int rd = new Random().nextInt(strs.length);
		String s = strs[rd];
		return Color.parseColor(s);
	}

	private String[] getAllColors(Context c) {
		if (sAllColors == null) sAllColors = c.getResources().getStringArray(
				R.array.avatar_default_colors);
		return sAllColors;
	}

	/**
	 * Redraws a decoded bitmap as a circle on a same-size bitmap; ARGB_8888 keeps the area outside
	 * the circle transparent, which RGB_565 cannot. A null input yields null.
	 */
	private static class CircleBitmapProcessor implements BitmapProcessor {

		public Bitmap process(Bitmap bmp) {
			Bitmap resultBitmap = null;
			if (bmp != null) {
				resultBitmap = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(resultBitmap);
				new CircleBitmapDisplayer.CircleDrawable(bmp, null, 0).draw(canvas);
			}
			return resultBitmap;
		}
	}

	/**
	 * Returns the first letter of the name plus the first letter after the first
	 * space. If there is no such letter, the first two letters of the name are used.
	 * An empty or null title gives "".
	 */
	private String getInitialsFromName(String title) {
		// Examples: John Smith gives JS; Mary Ann Lee gives MA, as only the first space counts;
		// Anna gives An; A gives A; Ann with a trailing space gives An because nothing follows the
		// space; a leading space as in " Bob" gives a space then B.
		String result = "";
		if (!TextUtils.isEmpty(title)) {
			String firstOfFirstName = "";
			String firstLastName = "";
			String secondOfFirstName = "";
			if (title.length() > 0)
				firstOfFirstName = title.substring(0, 1);
			int index = title.indexOf(" ");
			if (index >= 0 && title.length() > index + 1) {
				index++;
				firstLastName = title.substring(index, index + 1);
			} else if (title.length() > 1) {
				secondOfFirstName = title.substring(1, 2);
			}
			result = firstOfFirstName + secondOfFirstName + firstLastName;
		}
		return result;
	}

	/**
	 * Cached under photo_ plus the title only, so type, group flag and font size do not change the
	 * key: the first rendering for a title is returned to later calls until the memory cache
	 * evicts it.
	 */
	private Bitmap getBitmaPhotoDefault(TypePhoto type, Context c, String title, boolean isGroupChat, @DimenRes int fontSize) {
		Bitmap result = null;
		result = getMemoryCache().get(PREFIX_PHOTO + title);
		if (result == null) {
			result = createBitmaPhotoDefaultFromDrawable(type, c, title, isGroupChat, fontSize);
			getMemoryCache().put(PREFIX_PHOTO + title, result);
		}
		return result;
	}

	/**
	 * Square canvas sized to the launcher large icon; setBounds is needed because a drawable draws
	 * within its bounds, which start empty.
	 */
	private Bitmap createBitmaPhotoDefaultFromDrawable(TypePhoto type, Context c, String title, boolean isGroupChat, @DimenRes int fontSize) {
		int sizeIcon = getSizeIcon(c);
		Drawable drawable = getDrawableBackground(type, c, title, isGroupChat, fontSize);
		Bitmap bitmap = Bitmap.createBitmap(sizeIcon, sizeIcon, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, sizeIcon, sizeIcon);
		drawable.draw(canvas);
		return bitmap;
	}

	/**
	 * Launcher large icon size in pixels, used as the side of every generated default avatar;
	 * protected, so a subclass may override it.
	 */
	protected int getSizeIcon(Context c) {
		ActivityManager manager = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
		return manager.getLauncherLargeIconSize();
	}
}
