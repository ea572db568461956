/*
 * A SAX handler that turns an XML list of devices into three results: a list of per-device string
 * tables, a list of device identifiers, and a JSON object holding each device. `parse` sets the
 * target values and feeds the string's bytes through this handler. `startElement` creates the
 * containers, `characters` gathers text, and `endElement` stores the trimmed text under the
 * element's name. After `parse` returns, read the getters, `isEmpty` and `toJson`. Parse errors
 * are printed, not thrown, so the getters return null if no devices element was reached.
 */
package app.backup;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class DeviceListParser extends DefaultHandler {
    /**
     * Holds the character data of the element being read. It is cleared at every element start and
     * after each recognised leaf element is stored.
     */
    String text = "";
    String currentValue = null;
    /**
     * Created only when a devices element starts, so it stays null before `parse` runs or when the
     * input has no such element.
     */
    ArrayList<Hashtable<String, String>> devices = null;
    Hashtable<String, String> device = null;
    boolean matched = false;
    boolean flag = false;
    String targetIdentifier = "";
    String targetType = "";
    ArrayList<String> identifiers = null;

    /**
     * Set once any device's isEmpty text equals "true", ignoring case. Nothing resets it, so a
     * single such device leaves it true for the rest of the parse.
     */
    boolean empty = false;

    /**
     * Maps each device's ReferencingFolder, with slashes removed, to that device's JSON object.
     */
    JSONObject devicesJson = null;

    JSONObject deviceJson = null;

    public ArrayList<String> getIdentifiers() {
        return identifiers;
    }

    public ArrayList<Hashtable<String, String>> getDevices() {
        return devices;
    }

    /**
     * Wraps `devicesJson` under the single key "devices" and returns it as a string. A JSON error
     * is printed and the wrapper is still returned.
     */
    public String toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("devices", devicesJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }


    @Override
    public void characters(char[] ch, int start, int length) {
        // SAX may split one text node over several calls, so the chunks are joined here. text is
        // cleared when each element starts.
        text = text + new String(ch, start, length);
    }

    @Override
    public void endDocument() {

    }

    @Override
    public void endElement(String uri, String localName, String qName) {

        if (localName.equalsIgnoreCase("devices")) {

        } else if (localName.equalsIgnoreCase("device")) {
            // The device joins the list first, so it stays in the list even when the JSON step
            // fails. Its JSON key is ReferencingFolder with every "/" removed, e.g. "/Phone1/"
            // becomes "Phone1". A later device with the same key replaces the earlier one in the
            // JSON but not in the list. If the device has no ReferencingFolder, `getString` throws
            // and the device is left out of the JSON.
            devices.add(device);
            try {
                devicesJson.put(deviceJson.getString("ReferencingFolder").replaceAll("/", ""), deviceJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (localName.equalsIgnoreCase("Identifier")) {
            // trim drops the whitespace around the value.
            device.put("Identifier", text.trim());
            try {
                deviceJson.put(localName, text.trim());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            identifiers.add(text.trim());
            // The identifier is compared to `targetIdentifier` ignoring case, e.g. "ABC" matches
            // "abc".
            if (text.trim().equalsIgnoreCase(targetIdentifier)) {
                matched = true;
            }
            text = "";
        } else if (localName.equalsIgnoreCase("Name")) {
            device.put("Name", text.trim());
            try {
                deviceJson.put(localName, text.trim());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            text = "";
        } else if (localName.equalsIgnoreCase("ReferencingFolder")) {
            device.put("ReferencingFolder", text.trim());
            try {
                deviceJson.put(localName, text.trim());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            text = "";
        } else if (localName.equalsIgnoreCase("Type")) {
            device.put("Type", text.trim());
            try {
                deviceJson.put(localName, text.trim());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            text = "";
        } else if (localName.equalsIgnoreCase("isEmpty")) {
            device.put("isEmpty", text.trim());
            try {
                deviceJson.put(localName, text.trim());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Only the text "true", ignoring case, sets the flag. Any other value leaves it as it
            // was.
            if (text.trim().equalsIgnoreCase("true")) {
                empty = true;
            }
            text = "";

        } else if (localName.equalsIgnoreCase("BackupTime")) {
            device.put("BackupTime", text.trim());
            try {
                deviceJson.put(localName, text.trim());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            text = "";
        }
    }

    @Override
    public void startDocument() {

    }

    @Override
    public void startElement(String uri, String localName, String qName,
                             Attributes attributes) {
        // Clearing here keeps whitespace between tags from being prefixed to the next element's
        // value.
        text = "";
        if (localName.equalsIgnoreCase("devices")) {
            devices = new ArrayList<Hashtable<String, String>>();
            identifiers = new ArrayList<String>();
            devicesJson = new JSONObject();
        } else if (localName.equalsIgnoreCase("device")) {
            device = new Hashtable<String, String>();

            deviceJson = new JSONObject();
        }

    }

    public boolean isEmpty() {
        return empty;
    }


    /**
     * The string is turned into bytes with the platform default charset before parsing. Every
     * exception is printed and swallowed, so the caller cannot tell a failed parse from an empty
     * one.
     */
    public void parse(String toParse, String targetIdentifier, String targetType) {
        SAXParserFactory spf = SAXParserFactory.newInstance();

        SAXParser sp = null;
        try {
            sp = spf.newSAXParser();
            this.targetIdentifier = targetIdentifier;
            this.targetType = targetType;
            InputSource is = new InputSource(new ByteArrayInputStream(toParse.getBytes()));
            sp.parse(is, this);
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

}
