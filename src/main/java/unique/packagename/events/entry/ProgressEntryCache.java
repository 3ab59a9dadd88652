/*
 * Holds attachment progress state in memory, keyed by event id: the latest Progress object for
 * each event, and the set of events whose progress bar should animate. The two collections are
 * independent, so deleting an event's progress does not change its animation flag.
 */
package unique.packagename.events.entry;

import java.util.HashMap;
import java.util.HashSet;

import unique.packagename.attachement.Progress;
import unique.packagename.events.entry.cache.IProgressEntryCache;

public class ProgressEntryCache implements IProgressEntryCache {

	private HashMap<Long, Progress> progressMap = new HashMap<Long, Progress>();
    private HashSet<Long> animateProgressBarSet = new HashSet<Long>();
	
	@Override
	public void setProgress(Progress p) {
		// A later Progress for the same event id replaces the earlier one.
		progressMap.put(p.getEventId(), p);
	}

	@Override
	public Progress getProgress(long eventId) {
		// Returns null when no progress was set for the event, or when it has been deleted.
		return progressMap.get(eventId);
	}
	
	@Override
	public void deleteProgress(long eventId){
		progressMap.remove(eventId);
	}

	@Override
	public void updateAnimateProgressBar(long eventId, boolean animate) {
        // Adding an id that is already present, or removing one that is absent, has no effect, so
        // repeated calls with the same flag are harmless.
        if (animate) {
            animateProgressBarSet.add(eventId);
        } else {
            animateProgressBarSet.remove(eventId);
        }
    }

	@Override
	public boolean hasAnimateProgressBar(long eventId) {
		return animateProgressBarSet.contains(eventId);
	}

	@Override
	public void destroy() {
		
	}

}
