package unique.packagename.events.entry.cache;

/**
 * State an entry keeps for the lifetime of one adapter.
 */
public interface IEntryCache {

	void destroy();
}
