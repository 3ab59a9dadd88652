/*
 * Turns an XML document held in a string into parallel arrays of country names and dial-in
 * numbers, one entry per AccessNumber element found anywhere under the root.
 * parseCallThruNumbersFromXml builds a DOM tree, reads each entry's Country, Number and PIN
 * children through getTextValue, and may append the account password from the app settings to the
 * number. Any exception is logged rather than thrown, so the caller gets null or a partly filled
 * result.
 */
package unique.packagename.http;

import com.jalvatra.util.Log;

import java.io.StringReader;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import unique.packagename.VippieApplication;

/**
 * Parses call-through access numbers from an XML http response.
 *
 */
public class HttpResponseBodyFromXmlParser {

    /**
	 * Class for holding all callthrunumbers parsed from xml
	 *
	 */
    public class CallThruNumberArray {
        /**
         * Indexed in step with numbers: countries[i] and numbers[i] come from the same
         * AccessNumber element, and both arrays have the same length.
         */
        public String[] countries;
        public String[] numbers;
    }

	 /**
     * Parses xml from String.
     * 
     * @param xmlString the XML {@link String} to parse
     * @return {@link CallThruNumberArray}
     */
    public CallThruNumberArray parseCallThruNumbersFromXml(String xmlString) {
        // Returned as null if an exception is thrown before the arrays are allocated; an exception
        // inside the loop instead returns the object with the remaining slots left null.
        CallThruNumberArray callThruNumberArray = null;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            try {
                // reject DOCTYPE declarations so external entities are never resolved
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignored) {
                // feature not supported by this parser implementation
            }
            DocumentBuilder db = factory.newDocumentBuilder();
            InputSource inStream = new InputSource();
            inStream.setCharacterStream(new StringReader(xmlString));
            Document doc = db.parse(inStream);
            Element root = (Element) doc.getDocumentElement();
            // getElementsByTagName searches all descendants, not only direct children, so nested
            // AccessNumber elements are counted too; when none are found both arrays are empty,
            // not null.
            NodeList accessNumberNodeList = root.getElementsByTagName("AccessNumber");
            callThruNumberArray = new CallThruNumberArray();
            callThruNumberArray.countries = new String[accessNumberNodeList.getLength()];
            callThruNumberArray.numbers = new String[accessNumberNodeList.getLength()];
            for (int i = 0; i < accessNumberNodeList.getLength(); i++) {
                Element e = (Element) accessNumberNodeList.item(i);
                callThruNumberArray.countries[i] = getTextValue(e, "Country");
                String number = getTextValue(e, "Number");
                String pin = getTextValue(e, "PIN");

                String password = VippieApplication.getSettings().getPassword();
                // The PIN element acts as a flag: only the literal text PIN, together with a
                // non-empty stored password, triggers the append; for example Number 5550100 with
                // password abc becomes 5550100,abc.
                if(pin != null && "PIN".equals(pin) && !"".equals(password)){
                	// append password to number
                	number = number + "," + password;
                }

                callThruNumberArray.numbers[i] = number;
            }
            Log.d((String.format("Correctly parsed xml with results: countries: %s, call numbers: %d",
                    Arrays.toString(callThruNumberArray.countries), callThruNumberArray.numbers.length)));
        } catch (Exception e) {
            Log.e("HttpResponseBodyFromXmlParser: Problems with parsing Xml from http response", e);
        }
        return callThruNumberArray;
    }

    /**
     * Returns the trimmed text of the first descendant named tagName, or null when there is none;
     * only the first child node is read, so text split across several child nodes stops at the
     * first one.
     */
    private static String getTextValue(Element ele, String tagName) {
        String textVal = null;
        NodeList nl = ele.getElementsByTagName(tagName);
        if (nl != null && nl.getLength() > 0) {
            Element el = (Element) nl.item(0);
            textVal = el.getFirstChild().getNodeValue().trim();
        }
        return textVal;
    }
    
}
