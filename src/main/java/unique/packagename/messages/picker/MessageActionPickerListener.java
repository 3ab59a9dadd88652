package unique.packagename.messages.picker;

/**
 * Hears what the user picked in the message action picker, or that the picker was dismissed.
 */
public interface MessageActionPickerListener {

    void onMessageActionPicker(MessageActionPickerItem item);

    void onDismiss();
}
