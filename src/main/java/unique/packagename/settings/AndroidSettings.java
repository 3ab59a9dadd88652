package unique.packagename.settings;

import android.content.Context;
import android.net.Uri;

import com.jalvatra.settings.Settings;

import java.io.File;

/**
 * The application's settings: the Settings the SIP and media layers read, plus the app's own
 * values and the editor they are stored through.
 */
public interface AndroidSettings extends Settings {

	SettingsEditor getEditor();

	boolean getWasRegistered();

	void setWasRegistered(boolean wasRegistered);

	String getMSISDN();

	String getMSISDNPrefix();

	String getSipInstance();

	void setSipInstance(String value);

	int getRegId();

	void setRegId(int value);

	Uri getRingtoneUri();

	Uri getSmsRingtoneUri();

	boolean isBluetoothEnable();

	boolean isActivated();

	boolean isTurnFromApiDisabled();

	int getCurrentTunnelNr();

	String getTunnelID();

	void useOtherTunnelNextTime();

	File getZrtpConfigFile(Context context);
}
