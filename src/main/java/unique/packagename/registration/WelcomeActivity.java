/*
 * Shows the registration welcome screen with the app name and opens SignUpActivity in the mode
 * that matches the option the user taps.
 */
package unique.packagename.registration;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import unique.packagename.R;
import unique.packagename.registration.signup.SignUpActivity;

public class WelcomeActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.registration_welcome);
		
		TextView mobile = (TextView) findViewById(R.id.phone_number);
		// The phone-number option is hidden, so its click listener cannot fire while the view
		// stays gone.
		mobile.setVisibility(View.GONE);
		mobile.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = SignUpActivity.newInstanceSignUpByPhoneNumber(WelcomeActivity.this);
				startActivity(intent);
			}
		});
		
		TextView welcome = (TextView) findViewById(R.id.welcome_to);
		// The fixed name fills the placeholder of the welcome string.
		welcome.setText(getString(R.string.welcome_to_vippie, "CC Phone"));
		
		TextView email = (TextView) findViewById(R.id.email);
		email.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Tapping the email option opens sign-up by email or username.
				Intent intent = SignUpActivity.newInstanceSignUpByEmailOrUsername(WelcomeActivity.this);
				startActivity(intent);
			}
		});
	}

}
