/*
 * Hosts the details screen for one event: newInstance packs the EventData into an intent extra,
 * onCreate reads it back, and getFragment passes it to EventDetailsFragment, with the screen title
 * taken from a string resource.
 */
package unique.packagename.messages.info;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;

import unique.packagename.InnerActivity;
import unique.packagename.R;
import unique.packagename.events.data.EventData;

public class EventDetailsActivity extends InnerActivity
{
	private EventData message;
	private static final String EXTRA_MESSAGE = "message";

	public static Intent newInstance(Context context, @NonNull EventData message)
	{
		Intent i = new Intent(context, EventDetailsActivity.class);
		i.putExtra(EXTRA_MESSAGE, message);
		return i;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The extra is read before super.onCreate, so message is already set if the base class
		// asks for getFragment while it is being created.
		message = getIntent().getParcelableExtra(EXTRA_MESSAGE);
		super.onCreate(savedInstanceState);
	}

	@Override
	public Fragment getFragment()
	{
		return EventDetailsFragment.newInstance(message);
	}

	@Override
	public String getName()
	{
		return getString(R.string.messages_menu_info_label);
	}
}
