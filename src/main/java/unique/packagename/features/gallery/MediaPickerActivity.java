/*
 * Hosts the media picker, in which a view pager shows album fragments for images and for video.
 * Intent extras decide which of the two tabs appear and how many items may be selected, with 9 as
 * the default. showItemPickerFragment lays an item grid over the pager as a back-stack entry and
 * hides the tab strip. onBackPressed shows the strip again before the back stack pops.
 */
package unique.packagename.features.gallery;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.View;

import com.astuetzC.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.List;

import unique.packagename.IVippieFragment;
import unique.packagename.R;
import unique.packagename.VippieActionBarActivity;
import unique.packagename.ui.TypefaceSpan;
import unique.packagename.widget.MotorTrackerViewPager;

public class MediaPickerActivity extends VippieActionBarActivity {

    public static final String EXTRA_SHOW_VIDEO = "extra_allow_video";
    public static final String EXTRA_SHOW_IMAGES = "extra_allow_images";
    public static final String RESULT_SUBTYPE = "RESULT_TYPE";

    private FragmentPagerAdapter mPagerAdapter;
    protected MotorTrackerViewPager mViewPager;
    protected PagerSlidingTabStrip mPagerSlidingTabStrip;
    /**
     * Nine applies when the intent has no extras or when the extras lack "max_items".
     */
    private int maxItemsToSelected = 9;

    // Sets whether the image selector is shown, as an intent extra
    public static Intent setShowImagesExtra(Intent intent, boolean needsImages) {
        // putExtra mutates the given intent and returns it, so the two setters can be chained on
        // one intent.
        intent.putExtra(EXTRA_SHOW_IMAGES, needsImages);
        return intent;
    }

    // Sets whether the video selector is shown, as an intent extra
    public static Intent setShowVideosExtra(Intent intent, boolean needsVideo) {
        intent.putExtra(EXTRA_SHOW_VIDEO, needsVideo);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery_media_pick);

        Bundle bundle = getIntent().getExtras();
        // getExtras is null when the intent carries no extras; in that case the default of 9
        // stays.
        if(bundle!= null)
            maxItemsToSelected = bundle.getInt("max_items", maxItemsToSelected);

        mViewPager = (MotorTrackerViewPager) findViewById(R.id.viewpager);
        mPagerSlidingTabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        mPagerAdapter = getGalleryTabsPagerAdapter();

        // Keeps up to two pages alive on each side of the current one, so with at most two tabs
        // neither fragment is destroyed when the user swipes.
        mViewPager.setOffscreenPageLimit(2);
        mViewPager.setAdapter(mPagerAdapter);

        // Called after setAdapter, so the strip binds to a pager that already has its pages.
        setupTabs();
    }

    private void setupTabs() {
        mPagerSlidingTabStrip.setViewPager(mViewPager);
    }

    @NonNull
    protected FragmentPagerAdapter getGalleryTabsPagerAdapter() {
        Intent intent = getIntent();
        // A missing extra counts as true, so a plain intent shows both tabs.
        boolean allowImages = intent.getBooleanExtra(EXTRA_SHOW_IMAGES, true);
        boolean allowVideo = intent.getBooleanExtra(EXTRA_SHOW_VIDEO, true);
        return new MediaPickerTabsPagerAdapter(getSupportFragmentManager(), allowImages, allowVideo);

    }

    @Override
    public String getName() {
        return getString(R.string.gallery_title);
    }

    public int getMaxItem(){
        return maxItemsToSelected;
    }

    /**
     * The content is set before commit, so the new fragment has it by the time its view is built;
     * the fragment is added over R.id.fragment under the tag "fr" and can be popped with Back.
     */
    protected void showItemPickerFragment(AlbumsGalleryPickerFragment.DisplayMode imageMode, List<MediaContent> mContents) {
        ImagesGalleryPickerFragment fr = new ImagesGalleryPickerFragment();
        fr.setExtraContent(imageMode, mContents);
        getSupportFragmentManager().beginTransaction().add(R.id.fragment, fr, "fr").addToBackStack("fr").commit();
        mPagerSlidingTabStrip.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        // The strip is restored before super pops the picker or, when nothing is stacked, finishes
        // the activity.
        mPagerSlidingTabStrip.setVisibility(View.VISIBLE);
        super.onBackPressed();
    }

    private class MediaPickerTabsPagerAdapter extends FragmentPagerAdapter {

        /**
         * Filled in order, images and then video, to line up with the titles array.
         */
        ArrayList<IVippieFragment> pages = new ArrayList<>();

        /**
         * Initialised before the constructor body runs initPages, which may shrink the array.
         */
        String[] titles = new String[] {getString(R.string.tab_images),
                getString(R.string.tab_video)};

        public MediaPickerTabsPagerAdapter(FragmentManager fm, boolean allowImages, boolean allowVideo) {
            super(fm);
            initPages(allowImages, allowVideo);
        }

        @Override
        public Fragment getItem(int position) {
            return (Fragment) pages.get(position);
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The title at position is wrapped in a span covering its whole length; for example,
            // with images disabled, position 0 maps to the video title.
            SpannableString s = new SpannableString(titles[position]);
            TypefaceSpan span = new TypefaceSpan();
            // Apply the custom typeface to the tab title
            s.setSpan(span, 0, s.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            return s;
        }

        void initPages(boolean allowImages, boolean allowVideo) {
            // Without images the titles shrink to the video entry only, so index 0 names the video
            // page; if both flags are false the pager has zero pages.
            if (!allowImages) {
                titles = new String[] {titles[1]};
            }
            if (allowImages) {
                AlbumsGalleryPickerFragment imagesFragment = AlbumsGalleryPickerFragment.newInstance();
                pages.add(imagesFragment);
            }

            if (allowVideo) {
                AlbumsGalleryPickerFragment videosFragment = AlbumsGalleryPickerFragment.newInstance();
                // Only the video fragment gets an explicit mode; the images fragment keeps
                // whatever mode newInstance gives it.
                videosFragment.setDisplayMode(AlbumsGalleryPickerFragment.DisplayMode.VIDEO);
                pages.add(videosFragment);
            }

        }
    }
}
