/*
 * Persists a private and a public key, each as PEM text, in two app-private files and reads them
 * back as strings. storeKeys writes both files, readPrivateKey and readPublicKey read them by
 * fixed file name, and every read goes through readFromInputStream.
 */
package unique.packagename.settings.cert;

import android.content.Context;

import com.jalvatra.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class DtlsKeyStore {

    private static final String KEY_PRIVATE_PEM = "private_pem.data";
    private static final String KEY_PUBLIC_PEM = "public_pem.data";

    private void writeToFile(Context context, String data, String fileName) {
        try {
            // MODE_PRIVATE replaces any earlier content; write errors are only logged, so callers
            // cannot tell a failed store from a successful one.
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE));
            outputStreamWriter.write(data);
            outputStreamWriter.close();
        }
        catch (IOException e) {
            Log.e("File write failed: ", e);
        }
    }

    public String readFromFile(File file) {
        // Returns null when the file is absent, unlike the Context variant below, which returns an
        // empty string.
        String result = null;
        try {
            InputStream inputStream = new FileInputStream(file);
            result = readFromInputStream(inputStream);
        }
        catch (FileNotFoundException e) {
            Log.v("Dtls file not found " + file.getAbsolutePath());
        }
        return result;
    }

    public String readFromFile(Context context, String filePath) {
        String result = "";
        try {
            InputStream inputStream = context.openFileInput(filePath);
            result = readFromInputStream(inputStream);
        }
        catch (FileNotFoundException e) {
            Log.v("Dtls file not found " + filePath);
        }
        return result;
    }

    public String readFromInputStream(InputStream inputStream) {
        String result = "";
        try {
            if (inputStream != null) {
                // Bytes are decoded with the platform default charset.
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString;
                StringBuilder stringBuilder = new StringBuilder();
                while ((receiveString = bufferedReader.readLine()) != null) {
                    // Each line gets "\n" appended, so "A", CRLF, "B" comes back as "A\nB\n": line
                    // endings become LF and non-empty input always ends with a newline.
                    stringBuilder.append(receiveString).append("\n");
                }
                inputStream.close();
                result = stringBuilder.toString();
            }
        }
        catch (FileNotFoundException e) {
            Log.v("Dtls file not found ");
        }
        catch (IOException ex) {
            Log.e("Can not read file: " + ex.toString());
        }
        return result;
    }

    public String readPrivateKey(Context context) {
        return readFromFile(context, KEY_PRIVATE_PEM);
    }

    public String readPublicKey(Context context) {
        return readFromFile(context, KEY_PUBLIC_PEM);
    }

    public void storeKeys(Context context, String privateKey, String publicKey) {
        writeToFile(context, privateKey, KEY_PRIVATE_PEM);
        writeToFile(context, publicKey, KEY_PUBLIC_PEM);
    }

}
