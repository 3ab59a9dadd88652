/*
 * Lets the user pick several message recipients across three tabs: recent threads, group chats and
 * buddy contacts. Each selection change sums the checked items over all pages to show or hide the
 * send button. Pressing the button gathers the checked threads and the contacts' internal numbers,
 * drops duplicates by user part, and passes the result to the subclass's processItems. The pager
 * adapter writes the fragments it actually attaches back into the shared page list, so the list
 * always points at the instances holding the selections.
 */
package unique.packagename.messages;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;

import com.astuetzC.PagerSlidingTabStrip;
import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.Phone;
import com.jalvatra.sip.SipFormattedUri;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unique.packagename.IVippieFragment;
import unique.packagename.R;
import unique.packagename.VippieActionBarActivity;
import unique.packagename.contacts.model.ContactsFilter;
import unique.packagename.contacts.view.ContactPickMode;
import unique.packagename.contacts.view.ContactsListFragment;
import unique.packagename.events.data.EventData;
import unique.packagename.messages.forward.ItemSelectionChangeListener;
import unique.packagename.messages.model.MsgThreadsFilter;
import unique.packagename.messages.model.MsgThreadsPickMode;
import unique.packagename.ui.TypefaceSpan;

public abstract class ShareForwardActivityAbstract extends VippieActionBarActivity implements ItemSelectionChangeListener {

    /**
     * Shared with the pager adapter, which replaces entries with the attached fragment instances;
     * the order here matches the adapter's title and icon arrays.
     */
    private List<IVippieFragment> mPages;
    private FloatingActionButton mForwardFab;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.forward_picker);


        ViewPager pager = (ViewPager) findViewById(R.id.viewpager);
        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        getSupportActionBar().setElevation(0);
        mPages = new ArrayList<>();
        mPages.add(MsgThreadsFragment.newInstance(MsgThreadsFilter.RECENT, MsgThreadsPickMode.MULTIPLE, false));
        mPages.add(MsgThreadsFragment.newInstance(MsgThreadsFilter.GROUP_CHAT, MsgThreadsPickMode.MULTIPLE, false ));
        mPages.add(ContactsListFragment.newInstance(ContactsFilter.BUDDY, ContactPickMode.PICK_MULTIPLE_VIPPIE_NUMBER, false));
        PickerTabsPagerAdapter adapter = new PickerTabsPagerAdapter(getSupportFragmentManager(), mPages);
        // A limit of pages minus one (2 for three tabs) keeps every page alive, so checked items
        // on a tab stay selected while another tab is shown.
        pager.setOffscreenPageLimit(mPages.size() - 1);
        pager.setAdapter(adapter);
        tabs.setViewPager(pager);
        mForwardFab = (FloatingActionButton) findViewById(R.id.share_fab);
        mForwardFab.setOnClickListener(getFabOnClickListener());
    }

    private View.OnClickListener getFabOnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Keyed by the user part of the address, so the same user picked from several tabs
                // or through several phones yields a single receiver. The first entry found wins,
                // and the thread tabs come before the contacts tab.
                Map<String, ItemReceiver> uniqueReceiversUris = new HashMap<>();
                for (IVippieFragment page : mPages) {
                    if (page instanceof ContactsListFragment) {
                        for (Contact checkedContact : ((ContactsListFragment) page).getCheckedContacts()) {
                            for (Phone phone : checkedContact.getPhones()) {
                                // Only internal phones can receive; a checked contact with no
                                // internal phone adds nothing.
                                if (!phone.isExternal()) {
                                    SipFormattedUri sendContactTo = phone.buildFormattedUri();
                                    if (!uniqueReceiversUris.containsKey(sendContactTo.getUser())) {
                                        // Receivers from contacts get the fixed type value 3,
                                        // while receivers from threads carry their event's type.
                                        uniqueReceiversUris.put(sendContactTo.getUser(), new ItemReceiver(sendContactTo, 3));
                                    }
                                }
                            }
                        }
                    } else if (page instanceof MsgThreadsFragment) {
                        for (EventData checkedEvent : ((MsgThreadsFragment) page).getCheckedEvents()) {
                            SipFormattedUri sipFormatted = checkedEvent.getRemoteSipUri();
                            if (!uniqueReceiversUris.containsKey(sipFormatted.getUser())) {
                                uniqueReceiversUris.put(sipFormatted.getUser(), new ItemReceiver(sipFormatted, checkedEvent.getType()));
                            }
                        }
                    }
                }
                // The collection comes from a HashMap, so its order follows no tab or selection
                // order; when nothing is checked the collection is empty.
                processItems(uniqueReceiversUris.values());
            }
        };
    }

    @Override
    public void onItemSelectionStateChange() {
        int itemsCheckedCount = 0;
        for (IVippieFragment page : getPages()) {
            if (page instanceof ContactsListFragment) {
                itemsCheckedCount += ((ContactsListFragment) page).getCheckedCount();
            } else if (page instanceof MsgThreadsFragment) {
                itemsCheckedCount += ((MsgThreadsFragment) page).getCheckedCount();
            }
        }
        // The button shows only while at least one item on any page is checked.
        mForwardFab.setVisibility(itemsCheckedCount > 0 ? View.VISIBLE : View.GONE);
    }

    public List<IVippieFragment> getPages() {
        return mPages;
    }

    @Override
    public String getName() {
        return this.getString(R.string.forward_contact_pick_title);
    }

    /**
     * Receives the deduplicated receivers when the send button is pressed; implementing subclasses
     * decide what is sent to them.
     */
    public abstract void processItems(Collection<ItemReceiver> setDestinations);

    /**
     * Pairs a destination address with the type passed along from the selection source.
     */
    public class ItemReceiver {
        private SipFormattedUri uri;
        private int type;

        public ItemReceiver(SipFormattedUri uri, int type) {
            this.uri = uri;
            this.type = type;
        }

        public int getType() {
            return type;
        }

        public SipFormattedUri getUri() {
            return uri;
        }
    }

    private class PickerTabsPagerAdapter extends FragmentPagerAdapter implements PagerSlidingTabStrip.IconTabProvider {
        /**
         * Indexed by page position, so the titles and icons each need one entry per page; the
         * three entries here match the three pages built in onCreate.
         */
        private int[] titles = new int[]{
                R.string.forward_tab_recent,
                R.string.forward_tab_gc,
                R.string.forward_tab_contact
        };

        private int[] icons = new int[]{
                R.drawable.ic_recents_selected,
                R.drawable.tab_messages,
                R.drawable.tab_contacts
        };

        private List<IVippieFragment> pages;

        PickerTabsPagerAdapter(FragmentManager fragmentManager, List<IVippieFragment> fragments) {
            super(fragmentManager);
            pages = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            // Called only when the FragmentManager has no fragment for this position yet; the list
            // entry is returned as it is.
            return (Fragment) pages.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass can hand back a fragment the FragmentManager restored instead of the
            // one from getItem; writing it into the shared list lets the send button read the
            // selections of the fragment that is on screen.
            Object fragment = super.instantiateItem(container, position);
            pages.set(position, (IVippieFragment) fragment);
            return fragment;
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            SpannableString title = new SpannableString(getString(titles[position]));
            // The whole title is covered by the custom typeface span, which the tab strip renders.
            title.setSpan(new TypefaceSpan(), 0, title.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            return title;
        }

        @Override
        public int getPageIconResId(int position) {
            return icons[position];
        }
    }

}
