/*
 * Shows one line of text in the contact row layout, so a footer added to the contact list looks
 * like a contact row; the text goes into the row's name view.
 */
package unique.packagename.contacts.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import unique.packagename.R;

public class ListFragmentFooter extends LinearLayout {

	TextView numberView;

	public ListFragmentFooter(Context context) {
		super(context);
		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.contacts_list_row, this, true);
		numberView = (TextView) findViewById(R.id.contacts_row_name);
	}

	public void changeText(String text) {
		// Null clears the shown text instead of being passed to setText.
		if (text != null) {
			numberView.setText(text);
		} else {
			numberView.setText("");
		}
	}

	public String getText() {
		return numberView.getText().toString();
	}
}
