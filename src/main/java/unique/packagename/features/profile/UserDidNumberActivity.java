package unique.packagename.features.profile;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import unique.packagename.R;
import unique.packagename.VippieActionBarActivity;
import unique.packagename.VippieApplication;

/**
 * Lists the user's own numbers and names: the phone number of the profile, the username and the
 * SIP login. The one picked is returned as the action of the result intent, which callers use as
 * the display name.
 */
public class UserDidNumberActivity extends VippieActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IUserProfile profile = UserProfileProvider.getMyProfile();
		final List<String> numbers = new ArrayList<String>();
		addIfSet(numbers, TextUtils.isEmpty(profile.getPhone()) ? null : "+" + profile.getPhone());
		addIfSet(numbers, profile.getUserName());
		addIfSet(numbers, VippieApplication.getSettings().getUserName());

		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, numbers));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				setResult(RESULT_OK, new Intent(numbers.get(position)));
				finish();
			}
		});
		setContentView(list);
	}

	private static void addIfSet(List<String> numbers, String number) {
		if (!TextUtils.isEmpty(number) && !numbers.contains(number)) {
			numbers.add(number);
		}
	}

	@Override
	public String getName() {
		return getString(R.string.account_phone);
	}
}
