/*
 * Reads a device-list XML document with SAX and publishes the devices it finds. startElement opens
 * a new list at Devices and a new map at each Device. characters accumulates text, and endElement
 * stores it under the matching field name and clears it. At the end of each Device the map is
 * appended to the list. When Devices closes, the list goes to DeviceListCache, and unless
 * skipUpdate is set it is also saved as JSON in preferences under "devicelist". Message and desc
 * attributes on a tree element are kept in fields. All state lives in fields, so one instance
 * suits one parse.
 */
package app.devices;

import android.content.Context;
import android.content.SharedPreferences;

import app.backup.AppPreferences;

import com.dordero.android.ibackup.activity.DeviceListCache;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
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
    Context context;
    /**
     * Accumulates character data because the parser may deliver one text node in several calls; it
     * is cleared only after a recognised field element closes.
     */
    String text="";
    String previous=null;
    /**
     * Created when a Devices element opens and null until then.
     */
    ArrayList<Hashtable<String, String>> devices = null;
    /**
     * Holds the fields of the Device being read; it is replaced at each Device start and appended
     * to devices when that Device ends.
     */
    Hashtable<String, String> uri = null;
    ArrayList<String> errorLog = null;
    /**
     * Set when an isEmpty element closes.
     */
    boolean empty=false;
    JSONObject jsondevices=null;
    JSONObject devicesjson = null;

    //To store message and description from the stream
    String message="";
    String description="";
    /**
     * When true, the closing Devices tag only updates the cache's backup list and writes nothing
     * to preferences.
     */
    boolean skipUpdate=false;

    public DeviceListParser(Context context) {
        this.context=context;
    }
    /**
     * Parses the string's bytes in the platform default charset. Every exception is printed and
     * swallowed, so callers get no failure signal, and any state gathered before the error remains
     * in the fields.
     */
    public void parse3(String xml1) {
        SAXParserFactory spf = SAXParserFactory.newInstance();
        try {
            SAXParser sp = spf.newSAXParser();
            sp.parse(new InputSource(new ByteArrayInputStream(xml1.getBytes())), this);
        } catch (SAXException e) {


            e.printStackTrace();
        } catch (ParserConfigurationException e) {

            e.printStackTrace();
        } catch (IOException e) {

            e.printStackTrace();
        }
        catch (Exception ex) {
            ex.printStackTrace();

        }

    }
    // External entities are never loaded; each one resolves to empty content
    @Override
    public InputSource resolveEntity(String publicId, String systemId) throws IOException, SAXException {
        return new InputSource(new StringReader(""));
    }
    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        text=text+(new String(ch, start, length));
    }
    @Override
    public void endDocument() throws SAXException {
    }
    @Override
    public void endElement(String namespaceURI, String localName, String name)
            throws SAXException {


        if (localName.equalsIgnoreCase("Devices")) {
            // Devices are keyed by name and identifier joined with an underscore, so Name "Tab"
            // and Identifier "42" give "Tab_42". When two devices share that pair, only the later
            // one is kept.
            if(skipUpdate==true){
                DeviceListCache.setBackupList(devices);

            }else {
                DeviceListCache.clearDevices();
                DeviceListCache.setDevices(devices);
                String deviceName = "";
                String deviceIdentifier = "";
                String deviceNickName = "";
                String deviceReferenceFolder = "";
                String deviceType = "";
                String deviceBackupTime = "";
                String deviceFBStatus = "";
                String adid = "";
                JSONObject deviceObject = new JSONObject();
                JSONObject jresult = new JSONObject();

                for (Hashtable<String, String> device : devices) {
                    deviceName = device.get("Name");
                    deviceIdentifier = device.get("Identifier");
                    deviceNickName = device.get("Nickname");
                    deviceReferenceFolder = device.get("ReferencingFolder");
                    deviceType = device.get("Type");
                    deviceBackupTime = device.get("BackupTime");
                    deviceFBStatus = device.get("FBStatus");
                    adid = device.get("adid");

                    // In org.json, putting a null value removes the key, so a field missing from a
                    // Device is simply absent from its JSON object.
                    JSONObject deviceDetailObject = new JSONObject();
                    try {
                        deviceDetailObject.put("Name", deviceName).put("Identifier", deviceIdentifier).put("Nickname", deviceNickName)
                                .put("ReferencingFolder", deviceReferenceFolder).put("Type", deviceType).put("BackupTime", deviceBackupTime).put("FBStatus", deviceFBStatus).put("adid", adid);
                        deviceObject.put(deviceName + "_" + deviceIdentifier, deviceDetailObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (!deviceObject.toString().equalsIgnoreCase("")) {
                    try {
                        jresult.put("devices", deviceObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (!jresult.toString().equalsIgnoreCase("")) {

                        SharedPreferences devicePreferences = AppPreferences.getPreferences();
                        SharedPreferences.Editor editor = devicePreferences.edit();

                        // The stored shape is {"devices":{"Tab_42":{"Name":"Tab",...}}}. apply
                        // writes to disk asynchronously.
                        editor.putString("devicelist", jresult.toString());
                        editor.apply();
                    }
                }
            }
        } else if (localName.equalsIgnoreCase("Device")) {
            devices.add(uri);
        }else if (localName.equalsIgnoreCase("isEmpty")){
            empty=true;
        }else if (localName.equalsIgnoreCase("Identifier")) {


            // trim drops the whitespace between tags that also lands in text, and the reset lets
            // the next field start empty.
            uri.put("Identifier", text.trim());
            text="";
        }else if (localName.equalsIgnoreCase("Name")) {
            uri.put("Name", text.trim());
            text="";
        }else if (localName.equalsIgnoreCase("Nickname")) {
            uri.put("Nickname", text.trim());
            text = "";
        } else if (localName.equalsIgnoreCase("ReferencingFolder")) {
            uri.put("ReferencingFolder", text.trim());
            text = "";
        } else if (localName.equalsIgnoreCase("Type")) {
            uri.put("Type", text.trim());
            text = "";
        } else if (localName.equalsIgnoreCase("BackupTime")) {
            uri.put("BackupTime", text.trim());
            text = "";
        } else if (localName.equalsIgnoreCase("FBStatus")) {
            uri.put("FBStatus", text.trim());
            text = "";
        } else if (localName.equalsIgnoreCase("adid")) {
            uri.put("adid", text.trim());
            text = "";
        }
    }
    @Override
    public void startDocument() throws SAXException {
    }
    @Override
    public void startElement(String namespaceURI, String localName,
                             String qName, Attributes atts) throws SAXException {
        if (localName.equalsIgnoreCase("tree")) {
            // Attribute values are looked up by local name, and names are matched ignoring case.
            for (int i = 0; i < atts.getLength(); i++) {
                String attrKey = atts.getLocalName(i);
                String attrValue = atts.getValue(attrKey);
                if(attrKey.equalsIgnoreCase("message")){
                    message=attrValue;
                }
                if(attrKey.equalsIgnoreCase("desc")){
                    description=attrValue;
                }
            }
        }
        // Device and Devices are matched ignoring case, the same as in endElement.
        if (localName.equalsIgnoreCase("Devices")) {
            devices = new ArrayList<Hashtable<String,String>>();
        }else if (localName.equalsIgnoreCase("Device")) {
            uri = new Hashtable<String,String>();
        }
    }
}
