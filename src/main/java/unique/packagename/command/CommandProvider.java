package unique.packagename.command;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

/**
 * The commands the app understands, by their event type (EventsContract.Commands: negative
 * types, which are never stored as events).
 */
public final class CommandProvider {

	/**
	 * EventsContract.Commands.SIPLINK_CONTENT_ITEM_TYPE
	 */
	private static final int SIPLINK_CONTENT_ITEM_TYPE = -1;

	private static final SparseArray<ICommand> COMMANDS = new SparseArray<ICommand>();
	private static final List<ICommand> COMMAND_LIST = new ArrayList<ICommand>();

	static {
		add(SIPLINK_CONTENT_ITEM_TYPE, new SiplinkCommand());
	}

	private CommandProvider() {
	}

	private static void add(int type, ICommand command) {
		COMMANDS.put(type, command);
		COMMAND_LIST.add(command);
	}

	public static Iterable<ICommand> getCommandList() {
		return COMMAND_LIST;
	}

	/**
	 * Null for a type that has no command.
	 */
	public static ICommand getCommand(int type) {
		return COMMANDS.get(type);
	}
}
