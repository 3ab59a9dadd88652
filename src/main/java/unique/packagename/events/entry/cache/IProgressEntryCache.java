package unique.packagename.events.entry.cache;

import unique.packagename.attachement.Progress;

/**
 * Entry cache that also keeps the upload or download progress of events by event id.
 */
public interface IProgressEntryCache extends IEntryCache {

	void setProgress(Progress progress);

	Progress getProgress(long eventId);

	void deleteProgress(long eventId);

	void updateAnimateProgressBar(long eventId, boolean animate);

	boolean hasAnimateProgressBar(long eventId);
}
