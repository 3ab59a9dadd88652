package unique.packagename;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.jalvatra.util.Log;

/**
 * Hosts a single fragment from getFragment in R.id.content_frame.
 */
public abstract class InnerActivity extends VippieActionBarActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before switchContent, because the transaction targets
        // R.id.content_frame inside it.
        setupContentView();
        switchContent(getFragment());
    }

    protected void setupContentView() {
        setContentView(R.layout.base_frame);
    }

    /**
     * Returns fragment to display in the content frame
     *
     * @return the fragment to display
     */
    public abstract Fragment getFragment();

    /**
     * Replaces content frame with provided fragment
     *
     * @param fragment the fragment that will be displayed
     */
    protected void switchContent(final Fragment fragment) {
        // A null fragment leaves the frame unchanged. The title step still runs and logs a
        // warning.
        if (fragment != null) {
            final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }
        handleTitleIfProvided(fragment);
    }

    /**
     * Replaces content frame with provided fragment and adds to back stack
     *
     * @param fragment the fragment that will be displayed
     * @param backStackName
     * @param fragmentTag
     */
    protected void addToBackStack(final Fragment fragment, @Nullable final String backStackName, String fragmentTag) {
        // Unlike switchContent, Back returns to the replaced fragment. fragmentTag lets the new
        // fragment be found by tag later.
        if (fragment != null) {
            final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.addToBackStack(backStackName);
            transaction.replace(R.id.content_frame, fragment, fragmentTag);
            transaction.commit();
        }
        handleTitleIfProvided(fragment);
    }

    private void handleTitleIfProvided(final Fragment fragment) {
        // Only IVippieFragment supplies a title. Other fragments keep the current action bar
        // title.
        if(fragment instanceof IVippieFragment) {
            setActionBarTitle(((IVippieFragment)fragment).getName(this));
        } else {
            Log.w("Use Vippie wraped Fragments if you want actionBar title to be set here");
        }
    }

    @Override
    public String getName() {
        // A null name makes setActionBarTitle leave the title untouched, so the fragment sets it
        // instead.
        return null;
    }

}
