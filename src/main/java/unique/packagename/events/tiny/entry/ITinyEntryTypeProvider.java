package unique.packagename.events.tiny.entry;

/**
 * Picks the reply preview entry for the subtype of the quoted event.
 */
public interface ITinyEntryTypeProvider {

	TinyEventEntry getEntryByType(Integer type);

	int getViewTypeCount();
}
