package unique.packagename.command;

import android.content.Context;

/**
 * A command that reaches the app as a message body (SIP MESSAGE or synced history) instead of a
 * chat message.
 */
public interface ICommand {

	boolean matchTo(String message);

	void processCommand(Context context, String sender, String message);
}
