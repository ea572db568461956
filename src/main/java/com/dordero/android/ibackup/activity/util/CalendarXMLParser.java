/*
 * Reads a calendar export with SAX and builds one CalendarInfo for each <event> element. Each
 * event goes into CalendarEvents_parsed under its event ID, and the IDs are listed in document
 * order in getEventId. startElement clears tempVal for the known tags and makes fresh reminder
 * lists for each event. characters collects the element text into tempVal, and endElement converts
 * that text and stores it on the current CalendarInfo. A field element that fails to convert is
 * caught and printed, and the event is still stored. The results grow over repeated parses, since
 * nothing clears them.
 */
package com.dordero.android.ibackup.activity.util;

import com.dordero.android.ibackup.activity.phone.CalendarInfo;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CalendarXMLParser extends DefaultHandler {

    /**
     * Text gathered for the element now being read. endElement resets it to "" after it uses the
     * text, except for "null" values of the repeat fields.
     */
    String tempVal = "";
    private CalendarInfo cal_info = null;
    private ArrayList<String> remainder_min;
    private ArrayList<String> remainder_method;
    /**
     * Counts the events completed so far. It serves both as the list index and as the substitute
     * ID.
     */
    private Integer counter = 0;
    public ArrayList<String> getEventId = new ArrayList<String>();
    public Hashtable<String, CalendarInfo> CalendarEvents_parsed = new Hashtable<String, CalendarInfo>();
    String version = null;
    /**
     * Becomes true after the first text callback and never goes back to false, so every later
     * chunk follows the append branch.
     */
    boolean repeat = false;

    public CalendarXMLParser(String version) {
        this.version = version;
    }

    /**
     * A parse error is printed and parsing stops. Events completed before the error stay in the
     * results.
     */
    public void parseDocument(File file) {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        try {
            SAXParser parser = factory.newSAXParser();
            parser.parse(file, this);
        } catch (SAXException se) {
            se.printStackTrace();
        } catch (ParserConfigurationException pce) {
            pce.printStackTrace();
        } catch (IOException ie) {
            ie.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // external entities are never loaded
    @Override
    public InputSource resolveEntity(String publicId, String systemId) {
        return new InputSource(new StringReader(""));
    }

    @Override
    public void startElement(String uri, String localName, String qName,
                             Attributes attributes) {
        version = null;
        if (localName.equalsIgnoreCase("event")) {
            // Starts a new event. The new reminder lists collect every relativeOffset and
            // alarmtype inside this event.
            cal_info = new CalendarInfo();
            remainder_min = new ArrayList<String>();
            remainder_method = new ArrayList<String>();
        } else if (localName.equalsIgnoreCase("calendarType")) {
            tempVal = "";
        } else if (localName.equalsIgnoreCase("calendarTitle")) {
            tempVal = "";
        } else if (localName.equalsIgnoreCase("eventIdentifier")) {
            tempVal = "";
        } else if (localName.equalsIgnoreCase("title")) {
            tempVal = "";
        } else if (localName.equalsIgnoreCase("isAllDay")) {
            tempVal = "";
        } else if (localName.equalsIgnoreCase("location")) {
            tempVal = "";
        } else if (localName.equalsIgnoreCase("notes")) {
            tempVal = "";
        } else if (localName.equalsIgnoreCase("startDate")) {
            tempVal = "";
        } else if (localName.equalsIgnoreCase("endDate")) {
            tempVal = "";
        } else if (localName.equalsIgnoreCase("timeZone")) {
            tempVal = "";
        } else if (localName.equalsIgnoreCase("relativeOffset")) {
            tempVal = "";
        } else if (localName.equalsIgnoreCase("alarmtype")) {
            tempVal = "";
        } else if (localName.equalsIgnoreCase("rrule")) {
            tempVal = "";
        } else if (localName.equalsIgnoreCase("frequency")) {
            tempVal = "";
        } else if (localName.equalsIgnoreCase("interval")) {
            tempVal = "";
        } else if (localName.equalsIgnoreCase("byDate")) {
            tempVal = "";
        } else if (localName.equalsIgnoreCase("byDay")) {
            tempVal = "";
        } else if (localName.equalsIgnoreCase("event")) {
            tempVal = "";
        }
    }

    public void characters(char[] ch, int start, int length)
            throws SAXException {
        if (!repeat) {
            // SAX may deliver one element's text in several chunks, so these are joined together.
            // Text that is only whitespace so far is replaced rather than extended, so indentation
            // between tags does not prefix a value.
            tempVal = new String(ch, start, length);
        } else {
            if (tempVal != null) {
                if (!(tempVal.trim().equalsIgnoreCase("\n")) && !(tempVal.trim().equalsIgnoreCase("")))
                    tempVal = tempVal + new String(ch, start, length);
                else
                    tempVal = new String(ch, start, length);
            } else {
                tempVal = new String(ch, start, length);
            }
        }
        repeat = true;
    }

    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {
        try {
            if (localName.equalsIgnoreCase("calendarType")) {
                cal_info.setCalendarID(tempVal);
                tempVal = "";
            } else if (localName.equalsIgnoreCase("calendarTitle")) {
                cal_info.setAccountName(tempVal);
                tempVal = "";
            } else if (localName.equalsIgnoreCase("eventIdentifier")) {
                // Identifiers of 12 or more characters are replaced by the event's position. For
                // example, a long ID on the fourth event becomes "3", while "ABC" is kept as it
                // is.
                if (tempVal.length() < 12) {
                    cal_info.setEventID(tempVal);
                } else
                    cal_info.setEventID("" + counter);

                tempVal = "";
            } else if (localName.equalsIgnoreCase("title")) {
                cal_info.settitle(tempVal);
                tempVal = "";
            } else if (localName.equalsIgnoreCase("isAllDay")) {
                cal_info.setAllDay(tempVal);
                tempVal = "";
            } else if (localName.equalsIgnoreCase("location")) {
                cal_info.setEventLocation(tempVal);
                tempVal = "";
            } else if (localName.equalsIgnoreCase("notes")) {
                cal_info.setDescription(tempVal);
                tempVal = "";
            } else if (localName.equalsIgnoreCase("startDate")) {
                // Drops any fractional part before parsing, so "12345.678" gives 12345. A value
                // that is not numeric throws, and the outer catch prints it.
                if (tempVal.contains(".")) {
                    int decimal = tempVal.lastIndexOf(".");
                    tempVal = tempVal.substring(0, decimal);
                }

                cal_info.setStartTime(Long.valueOf(tempVal));
                tempVal = "";
            } else if (localName.equalsIgnoreCase("endDate")) {
                if (tempVal.contains(".")) {
                    int decimal = tempVal.lastIndexOf(".");
                    tempVal = tempVal.substring(0, decimal);
                }

                cal_info.setEndTime(Long.valueOf(tempVal));
                tempVal = "";
            } else if (localName.equalsIgnoreCase("timeZone")) {
                try {
                    if (tempVal.contains("offset"))
                        tempVal = tempVal.substring(0, tempVal.lastIndexOf("(") - 1);
                    cal_info.seteventTimezone(tempVal);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                tempVal = "";

            } else if (localName.equalsIgnoreCase("relativeOffset")) {
                if (tempVal.contains(".")) {
                    int decimal = tempVal.lastIndexOf(".");
                    // Starts at index 1, which drops the leading character as well as the
                    // fraction: "-900.0" becomes "900". A value with no dot is kept unchanged.
                    tempVal = tempVal.substring(1, decimal);
                }
                remainder_min.add(tempVal);
                cal_info.setReminderMin(remainder_min);
                tempVal = "";
            } else if (localName.equalsIgnoreCase("alarmtype")) {
                remainder_method.add(tempVal);
                cal_info.setReminderMethod(remainder_method);
                tempVal = "";
            } else if (localName.equalsIgnoreCase("rrule")) {
                cal_info.setRrule(tempVal);
                tempVal = "";
            } else if (localName.equalsIgnoreCase("frequency")) {
                // A literal "null" leaves the field unset. tempVal is not cleared in this case, so
                // the next element's text is appended to it, unless that element's start reset it.
                if (!tempVal.equalsIgnoreCase("null")) {
                    cal_info.setFreq(Integer.valueOf(tempVal));
                    tempVal = "";
                }
            } else if (localName.equalsIgnoreCase("interval")) {
                if (!tempVal.equalsIgnoreCase("null")) {
                    cal_info.setInterval(Integer.valueOf(tempVal));
                    tempVal = "";
                }
            } else if (localName.equalsIgnoreCase("byDate")) {
                if (!tempVal.equalsIgnoreCase("null")) {
                    cal_info.setByDate(tempVal);
                    tempVal = "";
                }
            } else if (localName.equalsIgnoreCase("byDay")) {
                if (!tempVal.equalsIgnoreCase("null")) {
                    cal_info.setByDay(tempVal);
                    tempVal = "";
                }
            } else if (localName.equalsIgnoreCase("event")) {
                tempVal = "";
                // An event whose ID is already present replaces the earlier one in the table but
                // still adds another list entry.
                CalendarEvents_parsed.put(cal_info.getEventID(), cal_info);
                // counter always equals the list size here, so this insert appends.
                getEventId.add(counter, cal_info.getEventID());
                counter++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void startDocument() {
    }

    public void endDocument() {
    }

    public ArrayList<String> getcal_event_info() {
        return getEventId;
    }

    public Hashtable<String, CalendarInfo> getCalendar_Events() {
        return CalendarEvents_parsed;
    }


}
