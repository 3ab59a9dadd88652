/*
 * Hosts a three-tab pager for one conversation: a media gallery, file attachments and link
 * attachments. The contact number and chat type come from the launching intent. The chat type
 * decides whether the two attachment tabs use the free-chat or the group-chat event filters. Tab
 * titles are drawn with a TypefaceSpan.
 */
package unique.packagename.features.gallery;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.Spanned;

import com.astuetzC.PagerSlidingTabStrip;

import java.util.ArrayList;

import unique.packagename.IVippieFragment;
import unique.packagename.R;
import unique.packagename.VippieActionBarActivity;
import unique.packagename.messages.threads.EventTypeFilter;
import unique.packagename.messages.threads.EventsFragment;
import unique.packagename.ui.TypefaceSpan;
import unique.packagename.widget.PolicyOptionsChatFragment.ChatType;

public class GalleryActivity extends VippieActionBarActivity {

    /**
     * Intent extra keys; the intent must carry extras, since initPages dereferences getExtras()
     * and casts the chat type extra to ChatType.
     */
    public static final String SET_CONTACT_NUMBER = "contactnumber";
    public static final String SET_CHAT_TYPE = "chattype";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery);
        setupViewPager();
    }

    private void setupViewPager() {
        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        PagerSlidingTabStrip tabsStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);

        GalleryTabsPagerAdapter adapter = new GalleryTabsPagerAdapter(getSupportFragmentManager());

        if (viewPager != null) {
            // With three pages, a limit of two keeps every page alive while any tab is shown.
            viewPager.setOffscreenPageLimit(2);
            viewPager.setAdapter(adapter);
        }

        if (tabsStrip != null)
            tabsStrip.setViewPager(viewPager);
}

    @Override
    public String getName() {
        return getString(R.string.media_links_docs);
    }




    private class GalleryTabsPagerAdapter extends FragmentPagerAdapter {

        ArrayList<IVippieFragment> pages = new ArrayList<IVippieFragment>();
        /**
         * Order must match the order in which initPages adds the fragments: media, docs, links.
         */
        String[] titles = {getString(R.string.tab_media), getString(R.string.tab_docs), getString(R.string.tab_links)};

        /**
         * Pages are built once, here, so the intent must already be available when the adapter is
         * created, which setupViewPager ensures by running from onCreate.
         */
        public GalleryTabsPagerAdapter(FragmentManager fm) {
            super(fm);
            initPages();
        }

        @Override
        public int getCount() {
            // Fixed at three, matching both the titles array and the three fragments that either
            // branch of initPages adds.
            return 3;
        }

        @Override
        public Fragment getItem(int position) {
            return (Fragment) pages.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            SpannableString title = new SpannableString(titles[position]);
            title.setSpan(new TypefaceSpan(), 0, title.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

            return title;
        }

        public void initPages() {

            MediaGalleryFragment mediaGalleryFragment = MediaGalleryFragment.newInstance(getIntent().getStringExtra(SET_CONTACT_NUMBER),(ChatType)getIntent().getExtras().get(SET_CHAT_TYPE));

            pages.add(mediaGalleryFragment);

            // Any chat type other than FREE_CHAT, including a missing extra (null), takes the
            // group-chat branch.
            if(getIntent().getExtras().get(SET_CHAT_TYPE)==ChatType.FREE_CHAT) {
                EventsFragment attachmetnsFreeFragment = EventsFragment.newInstance(EventTypeFilter.FILE_ATTACHMENTS_FREE_CHAT, getIntent().getStringExtra(SET_CONTACT_NUMBER));
                EventsFragment linkFreeFragment = EventsFragment.newInstance(EventTypeFilter.LINK_ATTACHMENTS_FREE_CHAT, getIntent().getStringExtra(SET_CONTACT_NUMBER));

                pages.add(attachmetnsFreeFragment);
                pages.add(linkFreeFragment);
            }else{
                EventsFragment attachmetnsGroupFragment = EventsFragment.newInstance(EventTypeFilter.FILE_ATTACHMENTS_GROUP_CHAT, getIntent().getStringExtra(SET_CONTACT_NUMBER));
                EventsFragment linkGroupFragment = EventsFragment.newInstance(EventTypeFilter.LINK_ATTACHMENTS_GROUP_CHAT, getIntent().getStringExtra(SET_CONTACT_NUMBER));
                pages.add(attachmetnsGroupFragment);
                pages.add(linkGroupFragment);
            }

                   }
    }

}
