/*
 * Another intro screen, built like the invite screen, with a skip button and a rates button. Skip
 * returns control to the host through skipIntro. Rates opens INTRO_RATES_LINK through a view
 * intent. Views are looked up in onCreateView and wired in onActivityCreated, which runs
 * afterwards.
 */
package unique.packagename.registration.intro.first;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.jalvatra.util.Log;

import unique.packagename.R;
import unique.packagename.VippieFragment;
import unique.packagename.registration.intro.IntroActivity;

import static unique.packagename.version.VParameters.INTRO_RATES_LINK;

public class RateFragment extends VippieFragment{

    private Activity mActivity; 
    
	private LinearLayout mSkip;
	private LinearLayout mRates;
	
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.intro_rates, container, false);
        mSkip = (LinearLayout)v.findViewById(R.id.skip);
        mRates = (LinearLayout)v.findViewById(R.id.rates);
        return v;
    }
	
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	 Log.e("Fragment rate activity created");
    	 // Stored for startRatePage, which starts the view intent through this reference.
    	 mActivity = getActivity();
	     setupBtnListeners();
    	 super.onActivityCreated(savedInstanceState);
    }

	private void setupBtnListeners() {
		// Casting to IntroActivity means this fragment only works inside that host; another host
		// fails on click.
		mSkip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((IntroActivity)getActivity()).skipIntro();
			}
		});
		mRates.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startRatePage();
			}
		});
	}
	
	protected void startRatePage() {
		Uri uri = Uri.parse(INTRO_RATES_LINK);
		// The system resolves the URI to whichever installed app handles view intents for it.
		Intent broswerIntent = new Intent(Intent.ACTION_VIEW,uri);
		
		mActivity.startActivity(broswerIntent);
	}

	@Override
	public String getName(Context context) {
		return null;
	}
}
