package unique.packagename.events.factory;

/**
 * Factory of the plain one-to-one text message (type 3, subtype 0); it behaves as the message
 * base factory.
 */
public class MessageThreadEventFactory extends MessageEventFactory {
}
