/*
 * Turns one PIDF XML chunk of an RLMI notification into a PresenceInfo. parse builds a DOM
 * document, retrying once with the first text element's value wrapped in CDATA when the first
 * attempt throws SAXException, and passes the first child node of the document to parsePresence.
 * parsePresence reads the entity URI and scans the root's children, handing each "tuple" to
 * parseTuple and each "dm:person" to parseRpid; the last child of each kind wins. The person
 * result is preferred, borrowing the tuple's status when its own is 0. Any exception, including a
 * failed retry, is logged and parse returns null.
 */
package unique.packagename.rlmi;

import android.util.Log;

import com.jalvatra.sip.SipUri;

import java.text.ParseException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import unique.packagename.sip.PresenceInfo;
import unique.packagename.util.VersionManager;
import unique.packagename.util.XmlUtils;

public class PidfPresenceInfo implements IPresenceInfoParser {

    private static final String TAG = "PidfPresenceInfo";

    public static final String CONTENT_TYPE_PIDF_XML = "application/pidf+xml";

    @Override
    public String getContentType() {
        return CONTENT_TYPE_PIDF_XML;
    }

    @Override
    public PresenceInfo parse(RlmiNotify.Chunk chunk) {
        PresenceInfo presenceInfo = null;

        try {
            String chunkBody = chunk.getBody();
            Document document;
            try {
                document = XmlUtils.createDocument(chunkBody);
            } catch (SAXException e) {

                // try to wrap <text> value in CDATA
                chunkBody = wrapNoteTextInCDATA(chunkBody);
                document = XmlUtils.createDocument(chunkBody);
            }
            NodeList children = document.getChildNodes();

            // An empty document leaves the result null.
            if (children.getLength() > 0) {
                Node root = children.item(0);
                presenceInfo = this.parsePresence(root);
            }
        } catch (Exception e) {
            Log.w(TAG, "Error while parsing instance node: ", e);
        }

        return presenceInfo;
    }

    /**
     * Naive implementation of wrapping text value inside CDATA
     */
    private static String wrapNoteTextInCDATA(String xml) {
        String prefix = "<text>";
        String suffix = "</text>";
        // Example: for "<note><text>a&b</text></note>" start is 6 + 6 = 12 and end is 15, giving
        // "<text><![CDATA[a&b]]></text>". Without any text element start is -1 + 6 = 5 and end is
        // -1, so the input is returned unchanged. Only the first occurrence is wrapped.
        int start = xml.indexOf(prefix) + prefix.length();
        int end = xml.indexOf(suffix);
        if (start > end) {
            return xml;
        }
        StringBuilder builder = new StringBuilder(xml);
        // The closing marker is inserted first because inserting at start would shift the end
        // offset.
        builder.insert(end, "]]>");
        builder.insert(start, "<![CDATA[");
        return builder.toString();
    }

    private PresenceInfo parsePresence(Node root) {

        PresenceInfo presenceInfo = null;
        PresenceInfo presencePersonInfo = null;
        // The root must carry an "entity" attribute; without it an exception is thrown and caught
        // in parse, which then returns null.
        SipUri entityUri = SipUri.parse(root.getAttributes().getNamedItem("entity").getNodeValue());

        NodeList presenceChildren = root.getChildNodes();

        for(int idx=0; idx<presenceChildren.getLength(); idx++) {
            Node child = presenceChildren.item(idx);

            if (child.getNodeName().equals("tuple")) {
                presenceInfo = this.parseTuple(child, entityUri);
                new StringBuilder("PidfPresenceInfo: after parse tuple:" ).append( presenceInfo );
            } else if (child.getNodeName().equals("dm:person")) {
                presencePersonInfo = this.parseRpid(child, entityUri);
                new StringBuilder("PidfPresenceInfo: after parse rpid:" ).append( presencePersonInfo );
            }
        }

        // Example: a person with no away or busy activity yields status 0, and a tuple with basic
        // "open" yields 2, so the person info is returned with status 2.
        if (presencePersonInfo != null) {
            //If the status hasn't been parsed in the PersonInfo section - switch to the stauts parsed in PresenceInfo
            if (presencePersonInfo.getPresenceStatus()==0 && presenceInfo != null) {
            		presencePersonInfo.setPresenceStatus(presenceInfo.getPresenceStatus());
            }
            presenceInfo=presencePersonInfo;
        }

        return presenceInfo;
    }

    private PresenceInfo parseTuple(Node node, SipUri uri) {
        NodeList tupleChildren = node.getChildNodes();

        // Stays 3 unless a status/basic element reads exactly "open"; a tuple without one keeps 3.
        int status = 3;
        String note = null;
        long date = 0;

        for(int idx=0; idx<tupleChildren.getLength(); idx++) {
            Node child = tupleChildren.item(idx);
            if(child.getNodeName().equals("status")) {
                NodeList statuses = child.getChildNodes();
                for (int idx1 = 0; idx1 < statuses.getLength(); idx1++) {
                    Node child1 = statuses.item(idx1);
                    if(child1.getNodeName().equals("basic")) {
                        status = "open".equals(child1.getTextContent()) ? 2 : 3;
                    }
                }
            } else if(child.getNodeName().equals("note")){
                NodeList notes = child.getChildNodes();
                for (int idx1 = 0; idx1 < notes.getLength(); idx1++) {
                    Node child1 = notes.item(idx1);
                    if(child1.getNodeName().equals("alc")) {
                        try {
                            // Tries SDF first, then SDF2; if both fail the date stays 0. The last
                            // alc or text element found wins.
                            date = VersionManager.SDF.parse(child1.getTextContent()).getTime();
                        } catch (ParseException e) {
                            try {
                                date = VersionManager.SDF2.parse(child1.getTextContent()).getTime();
                            } catch (ParseException e1) {
                                Log.w("Rlmi", "RlmiPresenceInfo cannot parse date", e1);
                            }
                        }
                    } else if(child1.getNodeName().equals("text")){
                        note = child1.getTextContent();
                    }
                }
            }
        }

        return new PresenceInfo(uri, status, note, date);
    }

    private PresenceInfo parseRpid(Node node, SipUri uri) {

        NodeList dmChildren = node.getChildNodes();

        // 0 means no recognised activity, which parsePresence uses to borrow the tuple status; if
        // both away and busy appear, the later one wins.
        int status = 0;
        String note = null;
        long date = 0;

        for(int idx=0; idx<dmChildren.getLength(); idx++) {
            Node child = dmChildren.item(idx);
            if(child.getNodeName().equals("rpid:activities")) {
                NodeList actvties = child.getChildNodes();

                for (int idx1=0; idx1<actvties.getLength();idx1++) {
                    Node child1 = actvties.item(idx1);
                    if (child1.getNodeName().equals("rpid:away")) {
                        status = 4;
                    }else if (child1.getNodeName().equals("rpid:busy")) {
                        status = 5;
                    }
                }
            } else if(child.getNodeName().equals("dm:note")){
                NodeList notes = child.getChildNodes();
                for (int idx1 = 0; idx1 < notes.getLength(); idx1++) {
                    Node child1 = notes.item(idx1);
                    if(child1.getNodeName().equals("alc")) {
                        try {
                            date = VersionManager.SDF.parse(child1.getTextContent()).getTime();
                        } catch (ParseException e) {
                            try {
                                date = VersionManager.SDF2.parse(child1.getTextContent()).getTime();
                            } catch (ParseException e1) {
                                Log.w("Rlmi", "RlmiPresenceInfo cannot parse date", e1);
                            }
                        }
                    } else if(child1.getNodeName().equals("text")){
                        note = child1.getTextContent();
                    }
                }
            }
        }

        return new PresenceInfo(uri, status, note, date);
    }

}
