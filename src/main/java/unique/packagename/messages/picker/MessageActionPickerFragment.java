/*
 * Shows the attachment kinds given to newInstance as a three-column grid of cells, each with an
 * icon above a label, inside a full-size frame. The items travel as a parcelable list in the
 * arguments, so they survive re-creation of the fragment. The listener is a plain field set after
 * construction and must be set again on a re-created fragment. A tap on a cell reports that item,
 * and a tap on the frame outside the grid reports a dismissal.
 */
package unique.packagename.messages.picker;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Grid of the attachment kinds under the message box. A tap on an item or on the space around the
 * grid goes to the listener.
 */
public class MessageActionPickerFragment extends Fragment {

    private static final String ARG_ITEMS = "items";

    /**
     * Null until set; each callback checks it, so taps before then do nothing.
     */
    private MessageActionPickerListener mListener;

    public static MessageActionPickerFragment newInstance(ArrayList<MessageActionPickerItem> items) {
        MessageActionPickerFragment fragment = new MessageActionPickerFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList(ARG_ITEMS, items);
        fragment.setArguments(args);
        return fragment;
    }

    public void setMessageActionPickerListener(MessageActionPickerListener listener) {
        mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ArrayList<MessageActionPickerItem> items = getArguments().getParcelableArrayList(ARG_ITEMS);
        FrameLayout root = new FrameLayout(getContext());
        // The grid only wraps its content height, so clicks below it land on the frame and count
        // as a dismissal.
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onDismiss();
                }
            }
        });
        GridView grid = new GridView(getContext());
        grid.setNumColumns(3);
        grid.setAdapter(new ArrayAdapter<MessageActionPickerItem>(getContext(), 0, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Cells are bare TextViews with the icon drawn above the text, so any recycled
                // view can be reused directly.
                TextView label = convertView != null ? (TextView) convertView : new TextView(getContext());
                label.setGravity(Gravity.CENTER);
                label.setPadding(0, 24, 0, 24);
                label.setText(getItem(position).getIdName());
                label.setCompoundDrawablesWithIntrinsicBounds(0, getItem(position).getIdIcon(), 0, 0);
                return label;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mListener != null) {
                    // Uses the list read from the arguments, which is the same list the adapter
                    // shows, so the position maps straight to the tapped item.
                    mListener.onMessageActionPicker(items.get(position));
                }
            }
        });
        root.addView(grid, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return root;
    }
}
