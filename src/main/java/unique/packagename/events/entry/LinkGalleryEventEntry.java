package unique.packagename.events.entry;

/**
 * Link row of the media, links and docs lists: the link entry drawn in the list's own mode
 * (headline, host, description and icon; a tap opens the browser).
 */
public class LinkGalleryEventEntry extends LinkEventEntry {
}
