/*
 * Collects event ids to delete, star and unstar, plus thread items tagged with an archive action,
 * in public lists that callers fill directly. isEmpty is true only when all four lists are empty.
 * The two getters build fresh lists of what to mark as synced: starred ids followed by unstarred
 * ids, and thread id strings in insertion order.
 */
package unique.packagename.events.sync;

import java.util.ArrayList;
import java.util.List;

public class EventsIdCollector {
    public List<Long> idsToDelete = new ArrayList<>();
    public List<Long> idsToStarred = new ArrayList<>();
    public List<Long> idsToUnStarred = new ArrayList<>();
    public List<Item> thItems = new ArrayList<>();

    public boolean isEmpty() {
        return idsToDelete.isEmpty()
                && idsToStarred.isEmpty()
                && idsToUnStarred.isEmpty()
                && thItems.isEmpty();
    }

    public List<Long> getMarkAsSyncedEvents() {
        List<Long> itemsToCommit = new ArrayList<>(idsToStarred);
        itemsToCommit.addAll(idsToUnStarred);
        return itemsToCommit;
    }

    public List<String> getMarkAsSyncedThreads() {
        List<String> threadsToCommit;
        if (thItems.isEmpty()) {
            threadsToCommit = new ArrayList<>();
        } else {
            threadsToCommit = new ArrayList<>();
            for (Item item : thItems) {
                threadsToCommit.add(item.idStr);
            }
        }
        return threadsToCommit;
    }

    /**
     * Only idStr is read within this class. type and action are stored exactly as the caller
     * passes them.
     */
    public static class Item {
        public static final int ACTION_ARCHIVE = 1;
        public static final int ACTION_UNARCHIVE = 2;

        int type;
        int action;
        String idStr;

        public Item(int type, int action, String idStr) {
            this.type = type;
            this.action = action;
            this.idStr = idStr;
        }
    }
}
