/*
 * Parses a calendar export with SAX into BackupInfo objects, one per event element, storing each
 * field through a BackupInfo setter, for example startDate through setTimestamp and location
 * through setDestinationPath. startElement creates the event with its offset and alarm lists and
 * clears the shared text buffer; characters fills that buffer; endElement converts it and stores
 * it on the current event. When an event ends it is filed under its identifier. Results build up
 * in events, a map by identifier, and eventIds, the identifiers in parse order; both getters
 * return these live collections after parse2.
 */
package app.backup;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import app.model.BackupInfo;

public class CalendarXmlHandler extends DefaultHandler {
	/**
	 * Character data of the current element, reset to empty when a known element starts and after
	 * its value is stored.
	 */
	String text = "";
	private BackupInfo currentEvent = null;
	/**
	 * Number of events stored so far; it equals the size of eventIds and supplies the fallback
	 * key.
	 */
	private Integer eventCount = 0;

	public ArrayList<String> eventIds = new ArrayList<String>();
	public Hashtable<String, BackupInfo> events = new Hashtable<String, BackupInfo>();
	private ArrayList<String> offsets;
	private ArrayList<String> alarmTypes;
	String sourceName = null;
	/**
	 * Set by the first characters call and never cleared, so only that first call skips the blank
	 * check.
	 */
	boolean textStarted = false;

	public CalendarXmlHandler(String path) {
		this.sourceName = path;
	}

	public Hashtable<String, BackupInfo> getEvents() {
		return events;
	}

	public ArrayList<String> getEventIds() {
		return eventIds;
	}

	/**
	 * Parse, configuration and I/O errors are printed and not rethrown, so events completed before
	 * the error remain in the collections.
	 */
	public void parse2(File file) {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		try {
			// External general and parameter entities are turned off so the parsed document does
			// not pull in outside content.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception e) {
			// parser without these features; external entities stay as the parser handles them
		}

		SAXParser parser;
		try {
			parser = factory.newSAXParser();
			parser.parse(file, this);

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

	@Override
	public void characters(char[] ch, int start, int length) {
		// SAX may split one text node over several calls, so chunks are appended; a buffer that is
		// blank after trim is replaced instead, which drops leading whitespace: "\n  " then "abc"
		// gives "abc", while "12" then "34" gives "1234".
		if (!textStarted) {

			this.text = new String(ch, start, length);

		} else {
			if (this.text != null) {
				if (this.text.trim().equalsIgnoreCase("\n")
						|| this.text.trim().equalsIgnoreCase("")) {
					this.text = new String(ch, start, length);
				} else {
					this.text += new String(ch, start, length);
				}
			}else{
				this.text = new String(ch, start, length);
			}
		}
		this.textStarted = true;
	}

	@Override
	public void endDocument() {
	}

	@Override
	public void endElement(String uri, String localName, String qName) {

		try {
			// Every branch uses currentEvent; an element met outside an event finds it null, and
			// the outer catch prints the error.
			if (localName.equalsIgnoreCase("calendarType")) {
				this.currentEvent.setDescription(text);
				this.text = "";
			} else if (localName.equalsIgnoreCase("calendarTitle")) {
				this.currentEvent.setLabel(text);
				this.text = "";
			} else if (localName.equalsIgnoreCase("eventIdentifier")) {
				// Identifiers shorter than 12 characters are used as the key unchanged; longer
				// ones are replaced by the event count, so the first such event gets "0" and the
				// second "1".
				if(text.length()<12)
					this.currentEvent.setAccountName(text);
				else
					this.currentEvent.setAccountName(""+eventCount);

				this.text = "";
			} else if (localName.equalsIgnoreCase("title")) {
				this.currentEvent.setSourcePath(text);
				this.text = "";
			} else if (localName.equalsIgnoreCase("isAllDay")) {
				this.currentEvent.setVersion(text);
				this.text = "";
			} else if (localName.equalsIgnoreCase("location")) {
				this.currentEvent.setDestinationPath(text);
				this.text = "";
			} else if (localName.equalsIgnoreCase("notes")) {
				this.currentEvent.setChecksum(text);
				this.text = "";
			} else if (localName.equalsIgnoreCase("startDate")) {
				// Drops the fraction before parsing: "12345.678" becomes 12345; text that is still
				// not a whole number throws NumberFormatException into the outer catch.
				if (text.contains(".")) {
					int lastIndexOf = text.lastIndexOf(".");
					text = text.substring(0, lastIndexOf);
				}
				this.currentEvent.setTimestamp(Long.valueOf(text));
				this.text = "";
			} else if (localName.equalsIgnoreCase("endDate")) {
				if (text.contains(".")) {
					int lastIndexOf = text.lastIndexOf(".");
					text = text.substring(0, lastIndexOf);
				}
				this.currentEvent.setSize(Long.valueOf(text));
				this.text = "";
			} else if (localName.equalsIgnoreCase("timeZone")) {
				try{
					// Cuts off the trailing annotation and the space before it, so "UTC (offset
					// 0)" becomes "UTC"; a failure here is printed and text is still cleared.
					if(text.contains("offset"))
						text = this.text.substring(0, this.text.lastIndexOf("(")-1);
					this.currentEvent.setMimeType(this.text);
				}catch(Exception e){
					e.printStackTrace();
				}
				this.text = "";
			} else if (localName.equalsIgnoreCase("relativeOffset")) {
				// Removes the first character and the fraction, so "-900.0" becomes "900"; text
				// without a dot is kept whole.
				if (text.contains(".")) {
					int lastIndexOf = text.lastIndexOf(".");
					text = text.substring(1, lastIndexOf);
				}
				this.offsets.add(text);
				// The same list is set again after each add, so the event ends up holding all its
				// offsets in document order.
				this.currentEvent.setItemNames(offsets);
				this.text = "";
			} else if (localName.equalsIgnoreCase("alarmtype")) {
				this.alarmTypes.add(text);
				// As with offsets, the shared per-event list collects every alarm type of the
				// event.
				this.currentEvent.setTags(alarmTypes);
				this.text = "";
			} else if (localName.equalsIgnoreCase("rrule")) {
				this.currentEvent.setDeviceModel(text);
				this.text = "";
			} else if (localName.equalsIgnoreCase("frequency")) {
				// A literal "null" leaves the field unset and returns before text is cleared; the
				// next known element's start clears it.
				if(this.text.equalsIgnoreCase("null")){
					return;
				}
				// Non-numeric text throws into the outer catch, which also leaves text uncleared.
				this.currentEvent.setErrorCode(Integer.valueOf(text));
				this.text = "";
			} else if (localName.equalsIgnoreCase("interval")) {
				if(this.text.equalsIgnoreCase("null")){
					return;
				}
				this.currentEvent.setRetryCount(Integer.valueOf(text));
				this.text = "";
			} else if (localName.equalsIgnoreCase("byDate")) {
				if(this.text.equalsIgnoreCase("null")){
					return;
				}
				this.currentEvent.setFolderName(text);
				this.text = "";
			} else if (localName.equalsIgnoreCase("byDay")) {
				if(this.text.equalsIgnoreCase("null")){
					return;
				}
				this.currentEvent.setFolderPath(text);
				this.text = "";
			} else if (localName.equalsIgnoreCase("event")) {
				this.text = "";
				// A repeated identifier replaces the earlier event in the map but still adds a
				// second entry to eventIds. An event with no eventIdentifier has a null key, which
				// Hashtable rejects, so that event is printed as an error and not stored.
				events.put(currentEvent.getAccountName(), currentEvent);
				// eventCount always equals the size of eventIds at this point, so this insert
				// appends at the end.
				eventIds.add(eventCount.intValue(), currentEvent.getAccountName());
				eventCount = eventCount.intValue()+1;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void startDocument() {

	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) {
		// Cleared on every element, so the path passed to the constructor does not outlast the
		// first element.
		sourceName = null;
		if (localName.equalsIgnoreCase("event")) {
			// Each event gets fresh lists, so offsets and alarm types never carry over from one
			// event to the next.
			currentEvent = new BackupInfo();
			offsets = new ArrayList<String>();
			alarmTypes = new ArrayList<String>();
		}

		else if (localName.equalsIgnoreCase("calendarType")) {
			this.text = "";
		} else if (localName.equalsIgnoreCase("calendarTitle")) {
			this.text = "";
		} else if (localName.equalsIgnoreCase("eventIdentifier")) {
			this.text = "";
		} else if (localName.equalsIgnoreCase("title")) {
			this.text = "";
		} else if (localName.equalsIgnoreCase("isAllDay")) {
			this.text = "";
		} else if (localName.equalsIgnoreCase("location")) {
			this.text = "";
		} else if (localName.equalsIgnoreCase("notes")) {
			this.text = "";
		} else if (localName.equalsIgnoreCase("startDate")) {
			this.text = "";
		} else if (localName.equalsIgnoreCase("endDate")) {
			this.text = "";
		} else if (localName.equalsIgnoreCase("timeZone")) {
			this.text = "";
		} else if (localName.equalsIgnoreCase("relativeOffset")) {
			this.text = "";
		} else if (localName.equalsIgnoreCase("alarmtype")) {
			this.text = "";
		} else if (localName.equalsIgnoreCase("rrule")) {
			this.text = "";
		} else if (localName.equalsIgnoreCase("frequency")) {
			this.text = "";
		} else if (localName.equalsIgnoreCase("interval")) {
			this.text = "";
		} else if (localName.equalsIgnoreCase("byDate")) {
			this.text = "";
		} else if (localName.equalsIgnoreCase("byDay")) {
			this.text = "";
		} else if (localName.equalsIgnoreCase("event")) {
			this.text = "";
		}
	}
}
