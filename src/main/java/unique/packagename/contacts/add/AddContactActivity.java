/*
 * Hosts a two-tab pager for adding a contact. The first tab shows a search fragment. Tapping the
 * second tab launches the system contact editor through PhoneBookActionsHandler instead of
 * changing pages. Swiping is disabled, and onStart returns the pager to the first page. The
 * handler returned by the add action is kept so onActivityResult can forward the editor's result
 * to it, which may trigger a contacts sync.
 */
package unique.packagename.contacts.add;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

import unique.packagename.IVippieFragment;
import unique.packagename.R;
import unique.packagename.VippieActionBarActivity;
import unique.packagename.features.search.SearchContactFragment;
import unique.packagename.widget.MotorTrackerViewPager;

public class AddContactActivity extends VippieActionBarActivity {

    private PhoneBookActionsHandler mPBActionsHandler;
    private MotorTrackerViewPager mViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_contact_activity);

        getSupportActionBar().setElevation(0);

        final TabLayout tabLayout = (TabLayout) findViewById(R.id.add_contact_tabs);
        AddContactPagerAdapter adapter = new AddContactPagerAdapter(getSupportFragmentManager());
        mViewPager = (MotorTrackerViewPager) findViewById(R.id.add_contact_pager);
        mViewPager.setPagingEnabled(false);

        mViewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(mViewPager);

        // The TabLayout's first child is the strip holding one view per tab, so index 1 is the
        // create tab; this depends on the adapter listing search first and create second.
        LinearLayout tabs = (LinearLayout) tabLayout.getChildAt(0);
        View secondTab = tabs.getChildAt(1);

        // The second tab opens the system contact editor instead of switching pages
        secondTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestContactAdd();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Going back to page 0 on every start keeps the search tab shown after returning from the
        // contact editor.
        mViewPager.setCurrentItem(0);
    }

    @Override public String getName() {
        return getString(R.string.add_contact_title);
    }

    /**
     * Replaces any earlier handler; no setData call is made, so the editor opens with no prefilled
     * name or number.
     */
    private void requestContactAdd() {
        mPBActionsHandler = new PhoneBookActionsHandler.AddNewContactAction().perform(this);
    }

    private class AddContactPagerAdapter extends FragmentPagerAdapter {

        /**
         * Each fragment is created once per adapter, and getItem hands back these same instances
         * by position.
         */
        ArrayList<IVippieFragment> tabs = new ArrayList<>();
        String[] titles = new String[]{getString(R.string.add_contact_search_tab),
                                       getString(R.string.add_contact_create_tab)};

        AddContactPagerAdapter(FragmentManager fm) {
            super(fm);
            initTabs();
        }

        @Override
        public Fragment getItem(int position) {
            return (Fragment) tabs.get(position);
        }

        @Override
        public int getCount() {
            return tabs.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        void initTabs(){
            tabs.add(new SearchContactFragment());
            tabs.add(new CreateContactFragment());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The handler is null until the second tab has been tapped, so results arriving before
        // that are ignored.
        if (mPBActionsHandler != null) {
            mPBActionsHandler.handleActivityResult(this, requestCode, resultCode, data);
        }
    }
}
