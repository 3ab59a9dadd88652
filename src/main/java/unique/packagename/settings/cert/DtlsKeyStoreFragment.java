/*
 * Shows the stored private and public keys in two editable fields and, when the save button is
 * pressed, writes both back through DtlsKeyStore and closes the host activity. A context menu on
 * each field can paste clipboard text, load a file chosen through a system picker, or clear the
 * field. The menu's group id carries the id of the field it was opened on, which is how each menu
 * action finds its target field; picker results are routed back by request code.
 */
package unique.packagename.settings.cert;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.jalvatra.util.Log;

import java.io.File;

import unique.packagename.R;
import unique.packagename.VippieFragment;
import unique.packagename.util.StorageUtils;

public class DtlsKeyStoreFragment extends VippieFragment {

    private static final int MENU_ITEM_PASTE = 0;
    private static final int MENU_ITEM_FILE_PICKER = 1;
    private static final int MENU_ITEM_CLEAR = 2;

    private EditText privateKeyTxt;
    private EditText publicKeyTxt;
    private DtlsKeyStore keyStore = new DtlsKeyStore();

    public DtlsKeyStoreFragment() {
    }

    @Override
    public String getName(Context context) {
        return context.getString(R.string.settings_dtls_key_store);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.cert_chooser_activity, container, false);

        privateKeyTxt = (EditText) result.findViewById(R.id.private_key_pem);
        publicKeyTxt = (EditText) result.findViewById(R.id.public_key_pem);
        // Fields are prefilled from the key files; a missing file yields an empty field.
        privateKeyTxt.setText(keyStore.readPrivateKey(getActivity()));
        publicKeyTxt.setText(keyStore.readPublicKey(getActivity()));

        Button saveBtn = (Button) result.findViewById(R.id.save);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveStoreKeys();
            }
        });

        return result;
    }

    private void saveStoreKeys() {
        keyStore.storeKeys(getActivity(), privateKeyTxt.getText().toString(),publicKeyTxt.getText().toString());
        // Saving also finishes the host activity, closing this screen.
        getActivity().finish();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Both fields share one menu; onCreateContextMenu tells them apart by view id.
        registerForContextMenu(privateKeyTxt);
        registerForContextMenu(publicKeyTxt);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The view id is passed as the group id so onContextItemSelected can tell which field the
        // menu was opened on; item ids are the MENU_ITEM constants.
        menu.add(v.getId(), MENU_ITEM_PASTE, 0, R.string.menu_paste);
        menu.add(v.getId(), MENU_ITEM_FILE_PICKER, 0, R.string.menu_from_file);
        menu.add(v.getId(), MENU_ITEM_CLEAR, 0, R.string.menu_clear);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_ITEM_PASTE:
                ClipboardManager cm = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                // A group id matching neither field leaves both fields unchanged.
                if (item.getGroupId() == R.id.private_key_pem)
                    privateKeyTxt.setText(cm.getText());
                else if (item.getGroupId() == R.id.public_key_pem)
                    publicKeyTxt.setText(cm.getText());
                break;
            case MENU_ITEM_FILE_PICKER:
                if (item.getGroupId() == R.id.private_key_pem)
                    showFileChooser(FILE_SELECT_PRIV_FILE);
                else if (item.getGroupId() == R.id.public_key_pem)
                    showFileChooser(FILE_SELECT_PUB_FILE);
                break;
            case MENU_ITEM_CLEAR:
                if (item.getGroupId() == R.id.private_key_pem)
                    privateKeyTxt.setText("");
                else if (item.getGroupId() == R.id.public_key_pem)
                    publicKeyTxt.setText("");
            default:
                break;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Picker request codes; onActivityResult fills the public field only for FILE_SELECT_PUB_FILE
     * and the private field for any other code.
     */
    private static final int FILE_SELECT_PUB_FILE = 0;
    private static final int FILE_SELECT_PRIV_FILE = 1;

    private void showFileChooser(int code) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // Any MIME type is offered, limited to content that can be opened as a stream.
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            startActivityForResult(Intent.createChooser(intent, "Select a File to Upload"), code);
        }
        catch (ActivityNotFoundException ex) {
            // When no app can handle GET_CONTENT the picker cannot start, so the user is told
            // instead.
            Toast.makeText(getActivity(), "Please install a File Manager.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            Uri uri = data.getData();
            Log.d("File Uri: " + uri.toString());
            // StorageUtils turns the content URI into a file path; when no path comes back,
            // neither field changes.
            String path = StorageUtils.getPath(getActivity(), uri);
            if (path != null) {
                Log.d("File Path: " + path);
                if (requestCode == FILE_SELECT_PUB_FILE)
                    publicKeyTxt.setText(keyStore.readFromFile(new File(path)));
                else
                    privateKeyTxt.setText(keyStore.readFromFile(new File(path)));
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
