/*
 * Hosts the dialer screen by handing the InnerActivity shell a new DialerFragment from
 * getFragment.
 */
package unique.packagename.dialer;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import unique.packagename.InnerActivity;

public class DialerFragmentActivity extends InnerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getIntent();
    }

    /**
     * Has the shape of a View click handler but does nothing.
     */
    public final void nop(View v) {

    }


      @Override
      public Fragment getFragment() {
          return new DialerFragment();
      }
}
