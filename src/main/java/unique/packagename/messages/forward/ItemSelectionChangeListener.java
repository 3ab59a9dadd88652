package unique.packagename.messages.forward;

/**
 * A picker activity told by its lists each time an item is checked or unchecked.
 */
public interface ItemSelectionChangeListener {

    void onItemSelectionStateChange();
}
