/*
 * Shows the stored settings profiles as a single-choice list. New profiles are added by name, and
 * any profile except the checked one can be deleted from a context menu. When the view is torn
 * down, the storage's current profile is switched to whichever row is checked. onCreateView must
 * run before onViewCreated and onDestroyView, because it builds both profileStorage and the
 * adapter that they read.
 */
package unique.packagename.settings.profile;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Map;

import unique.packagename.R;
import unique.packagename.VippieListFragment;

public class SettingsProfileFragment extends VippieListFragment {

    private static final int MENU_ITEM_DELETE = 0;
    private ArrayAdapter<String> adapter;
    /**
     * Kept package-visible; the add-button listener reads it at click time.
     */
    EditText profileNameEdit;
    private View profileAddBtn;
    private SettingsProfileStorage profileStorage;

    @Override
    public String getName(Context context) {
        return context.getString(R.string.settings_profiles);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.profile_activity, container, false);
        profileNameEdit = (EditText) v.findViewById(R.id.profile_name);
        profileAddBtn = v.findViewById(R.id.profile_add);
        // Add path: a blank name does nothing. Otherwise the profile is saved first, then appended
        // to the list, then the field is cleared.
        profileAddBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String profileName = profileNameEdit.getText().toString();
                if (!TextUtils.isEmpty(profileName)) {
                    profileStorage.addNewProfile(getActivity(), profileName);
                    adapter.add(profileName);
                    profileNameEdit.setText("");
                }
            }
        });

        // Created after the listener is attached, but before any click can fire, so the listener
        // always finds it set.
        profileStorage = new SettingsProfileStorage();
        final Map<String, ?> allProfiles = profileStorage.getAllProfiles(getActivity());
        // The key set is copied into a new list, so the adapter's add and remove never touch the
        // map returned by storage. Row order follows that key set's iteration order.
        adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_single_choice, new ArrayList<String>(allProfiles.keySet()));
        setListAdapter(adapter);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        registerForContextMenu(getListView());
        getListView().setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

        String currentProfileName = profileStorage.getCurrentProfileName(getActivity());
        // Pre-checks the row whose text equals the stored current profile name, found by adapter
        // lookup.
        getListView().setItemChecked(adapter.getPosition(currentProfileName), true);
    }

    @Override
    public void onDestroyView() {
        String currentProfileName = profileStorage.getCurrentProfileName(getActivity());
        // The checked row's text is the profile the user picked. The storage is written only when
        // it differs from the current one.
        final String newProfile = adapter.getItem(getListView().getCheckedItemPosition());

        if (!currentProfileName.equals(newProfile)) {
            profileStorage.changeProfileTo(getActivity(), newProfile);
        }

        super.onDestroyView();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        menu.add(0, MENU_ITEM_DELETE, 0, R.string.menu_delete);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
            case MENU_ITEM_DELETE:
                final int checkedPosition = getListView().getCheckedItemPosition();
                // The checked row is the active profile and may not be deleted; only other rows
                // reach storage.
                if (checkedPosition != info.position) {
                    final String profileToRemove = adapter.getItem(info.position);
                    profileStorage.removeProfile(getActivity(), profileToRemove);
                    adapter.remove(profileToRemove);
                    // Removing a row above the checked one shifts it up by one. For example, with
                    // checked position 3 and position 1 deleted, the profile now sits at 2, so
                    // position 2 is re-checked to keep the same profile selected.
                    if (info.position < checkedPosition) {
                        getListView().setItemChecked(checkedPosition - 1, true);
                    }
                } else {
                    Toast.makeText(getActivity(), "Cannot remove currently selected profile", Toast.LENGTH_SHORT).show();
                }
                return true;

        }
        return super.onContextItemSelected(item);
    }

}
