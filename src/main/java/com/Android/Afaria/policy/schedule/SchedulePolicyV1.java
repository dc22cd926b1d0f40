/*
 * Parses a schedule configuration XML document into one shared, serializable object, then lets
 * callers store it and compare it with what is stored. Both parse overloads build a pull parser,
 * move it to the root Schedule element and call parseRoot. parseRoot clears every field and sends
 * Action and Trigger elements to helpers; each helper reads attributes into fields and leaves the
 * parser on its own end tag, so the calling loop can go on. Any parse failure comes out as
 * IOException. getHash digests the field values, equalsStored compares version and hash with the
 * last ScheduleDatabase row, save passes the object to that database, and getInstance reuses and
 * resets the one instance.
 */
package com.Android.Afaria.policy.schedule;

import android.content.Context;
import android.util.Base64;
import android.util.Base64OutputStream;
import android.util.Xml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.Reader;
import java.io.Serializable;
import java.security.MessageDigest;
import java.util.EnumSet;
import java.util.List;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import com.Android.Afaria.tools.DebugLogger;

import unnamed.ScheduleDatabase;
import unnamed.XmlParserUtils;

/**
 * Implements Serializable so toByteArray can write the whole object, including the Joda date-times
 * and the EnumSet of days, with ObjectOutputStream.
 */
public class SchedulePolicyV1 implements SchedulePolicy, Serializable
{
	/**
	 * Java serialization checks this value when reading bytes back, so changing it makes bytes
	 * written before the change fail to deserialize into this class.
	 */
	public static final long serialVersionUID = -1994638346064565370L; 

	// Don't need XML namespace, so just initializing to null
	private static final String namespace=null;
	/**
	 * Shared object returned by getInstance; being static, it is not part of the serialized form
	 * written by toByteArray.
	 */
	private static SchedulePolicyV1 instance=null;
	
	// Declare a formatter to parse time from Schedule Configuration Document
    private final static DateTimeFormatter timeFormatter = DateTimeFormat.forPattern("HH:mm:ss");
	// Declare a formatter to parse date from Schedule Configuration Document
    private final static DateTimeFormatter dateFormatter = DateTimeFormat.forPattern("MM/dd/yyyy");
	
	// Local Variables
	private String actionType=null;
	private String actionTriggerId=null;
	private String origTransmitterId=null;
	private String connectionType=null;
	/**
	 * Set by parseSchedule; after a successful parse it can only be ScheduleType.Daily, since
	 * every other type is rejected.
	 */
	private ScheduleType scheduleType=null; 
	private boolean hoursOfOperationEnabled=false;
	private boolean runIfMissed=false;
	private boolean repeatEnabled=false;
	private boolean untilAbsolute=false;
	private boolean activeAlways=false;
	private boolean waitForCompletion=false;
	/**
	 * Day cycle taken as given from the DailySched cycleDays attribute.
	 */
	private int cycleDays=0;
	/**
	 * intervalMinutes, forMinutes and randomMinutes hold minutes after parseIntervalMinutes has
	 * converted any Hours value.
	 */
	private int intervalMinutes=0;
	private int forMinutes=0;
	private int randomMinutes=0;
	/**
	 * retryCount and retryIntervalMinutes come from ErrorRetries and are stored without any unit
	 * conversion.
	 */
	private int retryCount=0;
	private int origChannelId=0;
	private int retryIntervalMinutes=0;
	private LocalDateTime time=null;  // Do not need date information here
	private LocalDateTime untilTime=null;  // Do not need date information here
	private LocalDateTime activeStart=null; // Do not need time information here
	private LocalDateTime activeEnd=null;  // Do not need time information here
	/**
	 * Filled by parseDaysMask, which only adds days; resetDefaults swaps in an empty set so days
	 * from an earlier document do not carry over.
	 */
	private EnumSet<DayOfWeek> scheduleDays=EnumSet.noneOf(DayOfWeek.class);

	// Disable for Singleton pattern
	private SchedulePolicyV1()
	{
		super();
	}
	
	// Builds the message for a parsing error
	private String buildParseError(String tag, String attribute)
	{
		// Text carried by every XmlPullParserException raised in this class; parse wraps it in an
		// IOException.
		return String.format("Parsing error on Tag: %s Attribute: %s", tag, attribute);
	}
		
	// Parse Channel Information
	private void parseChannel(XmlPullParser parser) throws IOException, XmlPullParserException 
	{
		// < Channel
		String waitForCompletionStr=null;
		String origChannelIdStr=null;
		
		// waitForCompletion attribute
		waitForCompletionStr = parser.getAttributeValue(null, "waitForCompletion");
		this.waitForCompletion =  parseBoolean(waitForCompletionStr,"Channel", "waitForCompletion");

		// origChannelId attribute
		origChannelIdStr = parser.getAttributeValue(null, "origChannelId");
		this.origChannelId = parseInt(origChannelIdStr,"Channel", "origChannelId");
		
		// origTransmitterId attribute
		this.origTransmitterId=parser.getAttributeValue(null, "origTransmitterId");
		// Unlike the numeric and boolean attributes, a missing origTransmitterId is detected here
		// and reported by name.
		if(null==this.origTransmitterId) throw new XmlPullParserException(buildParseError("Channel", "origTransmitterId"));
							
		// Advance to </Channel, Channel must be self-closing tag
		parser.nextTag();
		
		//</ Channel
		parser.require(XmlPullParser.END_TAG, namespace, "Channel");
	}
	
	// Parse the daysMask element
	private void parseDaysMask(char[] daysMask) throws XmlPullParserException
	{
		// The mask is positional, one character per day from Sunday at index 0 to Saturday at
		// index 6, and any other length is a parse error. For example "FTTTTTF" adds Monday
		// through Friday; any character other than an uppercase T leaves that day out.
		if(daysMask.length != 7) throw new XmlPullParserException(buildParseError("DailySched", "daysMask"));
		
		for(int index = 0;index < daysMask.length;index++)
		{
			switch(index)
			{
				case 0: // Sunday
					if(daysMask[index] == 'T') this.scheduleDays.add(DayOfWeek.Sunday);
					break;
					
				case 1: // Monday
					if(daysMask[index] == 'T') this.scheduleDays.add(DayOfWeek.Monday);
					break;
					
				case 2: // Tuesday
					if(daysMask[index] == 'T') this.scheduleDays.add(DayOfWeek.Tuesday);
					break;
					
				case 3: // Wednesday
					if(daysMask[index] == 'T') this.scheduleDays.add(DayOfWeek.Wednesday);
					break;
					
				case 4: // Thursday
					if(daysMask[index] == 'T') this.scheduleDays.add(DayOfWeek.Thursday);
					break;
					
				case 5: // Friday
					if(daysMask[index] == 'T') this.scheduleDays.add(DayOfWeek.Friday);
					break;
					
				case 6: // Saturday
					if(daysMask[index] == 'T') this.scheduleDays.add(DayOfWeek.Saturday);
					break;
			}
		}
	}
	
	// Parse boolean values in an attribute
	private boolean parseBoolean(String input, String tag, String attributes) throws XmlPullParserException
	{
		// Boolean.parseBoolean gives true only for "true" in any letter case; every other value,
		// including a missing attribute (null), gives false.
		Boolean returnVal = Boolean.parseBoolean(input);
		
		if(returnVal == null) throw new XmlPullParserException(buildParseError(tag, attributes));
		else return returnVal;
	}
	
	// Parse integer values in an attribute
	private int parseInt(String input, String tag, String attributes) throws XmlPullParserException
	{
		// Integer.parseInt takes an optional sign and decimal digits; null, empty or non-numeric
		// text, or a value outside the int range, throws NumberFormatException, which reaches
		// parse and becomes an IOException.
		Integer returnVal = Integer.parseInt(input);
		
		if(returnVal == null) throw new XmlPullParserException(buildParseError(tag, attributes));
		else return returnVal;
	}
	
	// Parse the connection information
	private void parseConnection(XmlPullParser parser) throws IOException, XmlPullParserException
	{
		// Advance to < Connection, past any whitespace after <Criteria>
		parser.nextTag();
		// Entered with the parser on <Criteria>. Criteria must hold exactly one Connection and
		// nothing else, because the following nextTag calls expect </Connection> and then
		// </Criteria>. Returning on </Criteria> lets parseAction's loop continue.
		parser.require(XmlPullParser.START_TAG, namespace, "Connection");
		
		// type attribute
		this.connectionType=parser.getAttributeValue(null, "type");
		if(null==this.connectionType) throw new XmlPullParserException(buildParseError("Connection", "type"));
		
		// Because Connection is a self-closing element, we should be able to call next tag
		parser.nextTag();
		
		// </ Connection
		parser.require(XmlPullParser.END_TAG, namespace, "Connection");
		
		// </ Criteria
		parser.nextTag();
		parser.require(XmlPullParser.END_TAG, namespace, "Criteria");
	}
	
	// Parse interval values in an attribute based upon display options
	private int parseIntervalMinutes(String displayMinutes, String displayUnits, String tag) throws XmlPullParserException
	{
		// minutes attribute
		Integer minutes = parseInt(displayMinutes,tag, "minutes");
		
		// Units compare case-insensitively. Example: minutes "2" with displayUnits "hours" gives 2
		// * 60 = 120, while "Minutes" keeps the number as is. A null displayUnits throws
		// NullPointerException, which parse reports as an IOException.
		if(displayUnits.equalsIgnoreCase("Hours"))
		{
			// Convert the Integer to minutes
			minutes = minutes * 60;
		}
		else if(!displayUnits.equalsIgnoreCase("Minutes")) 
		{
			// Any other unit, such as "Days", is rejected; the message names the Interval tag and
			// displayUnits attribute whichever element is being read.
			throw new XmlPullParserException(buildParseError("Interval", "displayUnits"));
		}
		
		return minutes;
	}
	
	// Parse retry information for an action
	private void parseErrorRetries(XmlPullParser parser) throws IOException, XmlPullParserException
	{
		// <ErrorRetries
		String attrValue=null;
		
		// Retry count attribute
		attrValue=parser.getAttributeValue(null, "count");
		this.retryCount = parseInt(attrValue, "ErrorRetries", "count");
		
		// intervalMinutes attribute
		attrValue=parser.getAttributeValue(null, "intervalMinutes");
		this.retryIntervalMinutes = parseInt(attrValue, "ErrorRetries", "intervalMinutes");
		
		// advance to </ErrorRetries
		parser.nextTag();
		parser.require(XmlPullParser.END_TAG, namespace, "ErrorRetries");
	}
	
	/**
	 * Reads one Action element. Each child handler must return with the parser on that child's own
	 * end tag, so the next END_TAG this loop sees is </Action>. Children may come in any order,
	 * and unknown ones are skipped along with their content.
	 */
	private void parseAction(XmlPullParser parser) throws IOException, XmlPullParserException {

		parser.require(XmlPullParser.START_TAG, namespace, "Action");
		while (parser.next() != XmlPullParser.END_TAG) {
			// Text and whitespace events between child elements are ignored.
			if (parser.getEventType() != XmlPullParser.START_TAG) continue;
			String startTagName = parser.getName();
			if (startTagName.equals("Channel")) {
				parseChannel(parser);
			} else if (startTagName.equals("Criteria")) {
				parseConnection(parser);
			} else if (startTagName.equals("ErrorRetries")) {
				// Parse the ErrorRetries;
				parseErrorRetries(parser);
			} else {
				// Not looking for these tags, so skip them	
				XmlParserUtils.skip(parser);
			}
		}
		parser.require(XmlPullParser.END_TAG, namespace, "Action");
	}
	
	// Method to get SchedulePolicyVersion1 instance
	public static SchedulePolicyV1 getInstance()
	{
		DebugLogger.logDebug("Schedule", "SchedulePolicy_v1: Getting instance.");
		
		// Every caller shares one object: the first call creates it, and later calls wipe whatever
		// an earlier parse loaded into it.
		if(instance == null) instance = new SchedulePolicyV1();
		else instance.resetDefaults();
		
		return instance;
	}
	
	/**
	 * Same loop shape as parseAction. A repeated child overwrites earlier values, except
	 * DailySched days, which accumulate in scheduleDays.
	 */
	private void parseTrigger(XmlPullParser parser) throws IOException, XmlPullParserException {

		parser.require(XmlPullParser.START_TAG, namespace, "Trigger");
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) continue;
			String startTagName = parser.getName();
			if (startTagName.equals("HoursOfOperation")) {
				// HoursOfOperation
				parseHoursOfOperation(parser);
			} else if (startTagName.equals("Schedule")) {
				// Schedule
				parseSchedule(parser);
			} else if (startTagName.equals("DailySched")) {
				// DailySched
				parseDailySched(parser);
			} else if (startTagName.equals("Repeat")) {
				// Repeat
				parseRepeat(parser);
			} else if (startTagName.equals("RandomizeStart")) {
				// Randomize Start
				parseRandomizeStart(parser);
			} else if (startTagName.equals("Active")) {
				// Active
				parseActive(parser);
			} else {
				// Not looking for these tags, so skip them	
				XmlParserUtils.skip(parser);
			}
		}
		parser.require(XmlPullParser.END_TAG, namespace, "Trigger");
	}
	
	// Parse information in HoursOfOperation element
	private void parseHoursOfOperation(XmlPullParser parser) throws IOException, XmlPullParserException
	{
		// enabled attribute in <HoursOfOperation
		String enabledAttr = parser.getAttributeValue(null, "enabled");
		this.hoursOfOperationEnabled = parseBoolean(enabledAttr, "HoursOfOperation","enabled");
		
		// </ HoursOfOperation
		parser.nextTag();
		parser.require(XmlPullParser.END_TAG, namespace, "HoursOfOperation");
	}
	
	// Parse information in Schedule element
	private void parseSchedule(XmlPullParser parser) throws IOException, XmlPullParserException
	{
		// type  attribute in <Schedule
		String scheduleTypeAttr = null;
		scheduleTypeAttr = parser.getAttributeValue(null, "type");
		try
		{
			// valueOf matches the enum constant name exactly, case included; a missing attribute
			// (null) or an unknown name throws and is reported as a Schedule type error.
			this.scheduleType = ScheduleType.valueOf(scheduleTypeAttr);
		}
		catch(Exception e)
		{
			throw new XmlPullParserException(buildParseError("Schedule", "type"));
		}
		
		// Client currently only supports daily schedule type
		if(this.scheduleType != ScheduleType.Daily)
		{
			throw new XmlPullParserException(buildParseError("Schedule", "type"));
		}
			
		// runIfMissed  attribute in <Schedule
		String runIfMissedAttr = null;
		runIfMissedAttr = parser.getAttributeValue(null, "runIfMissed");
		this.runIfMissed = parseBoolean(runIfMissedAttr,"Schedule", "runIfMissed");
		
		// </ Schedule
		parser.nextTag();
		parser.require(XmlPullParser.END_TAG, namespace, "Schedule");
	}
	
	// Parse information in DailySched element
	private void parseDailySched(XmlPullParser parser) throws IOException, XmlPullParserException
	{
		// < DailySched
		String cycleDaysAttr = null;
		cycleDaysAttr = parser.getAttributeValue(null, "cycleDays");
		this.cycleDays = parseInt(cycleDaysAttr,"DailySched", "cycleDays");
		
		// daysMask
		String daysMaskAttr = null;
		daysMaskAttr = parser.getAttributeValue(null, "daysMask");
		// A missing daysMask makes toCharArray throw NullPointerException, which parse reports as
		// an IOException.
		parseDaysMask(daysMaskAttr.toCharArray());

		// time
		String timeAttr = null;
		timeAttr = parser.getAttributeValue(null, "time");
		try
		{
			// Expects 24-hour "HH:mm:ss", e.g. "17:05:00"; fields the pattern lacks, such as the
			// date, take the formatter's defaults, so only the time of day is meaningful.
			this.time = timeFormatter.parseLocalDateTime(timeAttr);
		}
		catch(Exception e)
		{
			throw new XmlPullParserException(buildParseError("DailySched", "time"));
		}
		
		// </ DailySched
		parser.nextTag();
		parser.require(XmlPullParser.END_TAG, namespace, "DailySched");
	}
	
	// Parse Interval element
	private void parseInterval(XmlPullParser parser) throws IOException, XmlPullParserException {
		String intervalAttr;

		// displayUnits attribute
		String displayUnitsAttr = parser.getAttributeValue(null, "displayUnits");
		// minutes attribute
		intervalAttr = parser.getAttributeValue(null, "minutes");
		this.intervalMinutes = parseIntervalMinutes(intervalAttr,displayUnitsAttr,"Interval");
		
		// </ Interval
		parser.nextTag();
		parser.require(XmlPullParser.END_TAG, namespace, "Interval");
	}
		
	// Parse Until element
	private void parseUntil(XmlPullParser parser) throws IOException, XmlPullParserException {
		String boolAttr;
		String intervalAttr;

		// absolute attribute in <Until
		boolAttr = parser.getAttributeValue(null, "absolute");
		// absolute chooses between two end forms, a clock time (untilTime) or a duration
		// (forMinutes); only the chosen one is set and the other keeps its reset value.
		this.untilAbsolute = parseBoolean(boolAttr,"Until","absolute");
				
		// If absolute is true, we parse the time attribute
		if(this.untilAbsolute)
		{
			// time attribute
			intervalAttr= parser.getAttributeValue(null, "time");
			try
			{
				this.untilTime = timeFormatter.parseLocalDateTime(intervalAttr);
			}
			catch(Exception e)
			{
				// Both a missing time attribute and one that does not match HH:mm:ss end up here.
				throw new XmlPullParserException(buildParseError("Until", "time"));
			}
		}
		else
		{
			// displayUnits attribute
			String displayUnits = parser.getAttributeValue(null, "displayUnits");
			// minutes attribute
			intervalAttr = parser.getAttributeValue(null, "minutes");
			// Example: minutes "3" with displayUnits "Hours" stores forMinutes = 180.
			this.forMinutes = parseIntervalMinutes(intervalAttr, displayUnits, "Interval");
		}
		
		// </ Until
		parser.nextTag();
		parser.require(XmlPullParser.END_TAG, namespace, "Until");
	}
	
	// Parse Repeat element
	private void parseRepeat(XmlPullParser parser) throws IOException, XmlPullParserException {
		// enabled attribute
		String boolAttr = parser.getAttributeValue(null, "enabled");
		// The enabled flag is stored whatever its value; Interval and Until children are still
		// parsed when present, and missing ones leave intervalMinutes, forMinutes and untilTime at
		// their defaults.
		this.repeatEnabled = parseBoolean(boolAttr,"Repeat", "enabled");

		// Repeat can contain children, so unlike the single-element handlers it loops to its own
		// end tag instead of calling nextTag once.
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) continue;
			String startTagName = parser.getName();
			if (startTagName.equals("Interval")) {
				// Parse the interval;
				parseInterval(parser);
			} else if (startTagName.equals("Until")) {
				// Parse the Until tag;
				parseUntil(parser);
			} else {
				// Not looking for these tags, so skip them	
				XmlParserUtils.skip(parser);
			}
		}
		parser.require(XmlPullParser.END_TAG, namespace, "Repeat");
	}
	
	// Parse RandomizeStart element
	private void parseRandomizeStart(XmlPullParser parser) throws IOException, XmlPullParserException {
		// displayUnits attribute
		String displayUnitsAttr = parser.getAttributeValue(null, "displayUnits");
		// minutes attribute
		String intervalAttr = parser.getAttributeValue(null, "minutes");
		this.randomMinutes = parseIntervalMinutes(intervalAttr,displayUnitsAttr, "Interval");
		
		parser.nextTag();
		parser.require(XmlPullParser.END_TAG, namespace, "RandomizeStart");
	}

	// Parse Active element
	private void parseActive(XmlPullParser parser) throws IOException, XmlPullParserException {
		// always attribute
		String alwaysAttr = parser.getAttributeValue(null, "always");
		this.activeAlways = parseBoolean(alwaysAttr,"Active","always");
		// When always is true, start and end are not read and activeStart and activeEnd stay null;
		// otherwise both must be present and valid.
		if (!this.activeAlways) {
			// Start attribute parsing
			String dateAttr = parser.getAttributeValue(null, "start");				
			try
			{
				// Dates use "MM/dd/yyyy"; the time of day takes the formatter's default, so only
				// the date part is meaningful.
				this.activeStart = dateFormatter.parseLocalDateTime(dateAttr);
			}
			catch(Exception e)
			{
				throw new XmlPullParserException(buildParseError("Active", "start"));
			}
			
			// End attribute parsing
			dateAttr=parser.getAttributeValue(null, "end");
			try
			{
				this.activeEnd = dateFormatter.parseLocalDateTime(dateAttr);
			}
			catch(Exception e)
			{
				throw new XmlPullParserException(buildParseError("Active", "end"));
			}
		}
		
		// </ Active
		parser.nextTag();
		parser.require(XmlPullParser.END_TAG, namespace, "Active");
	}

	private void parseRoot(XmlPullParser parser) throws IOException, XmlPullParserException {
		// Clearing first means an element the document lacks leaves that field at its default
		// rather than at a value from an earlier parse of this shared object.
		resetDefaults();
		// The parser should be on open Schedule tag, if not, we will throw an exception
		parser.require(XmlPullParser.START_TAG, namespace, "Schedule");
		// No need to pull next tag here, starting DOM tree on the Schedule node
		while (parser.next() != XmlPullParser.END_DOCUMENT) {
			// The loop runs to the end of the document rather than to </Schedule>. Handlers and
			// skip consume whole subtrees, so only direct children of Schedule reach this check,
			// and children other than Action and Trigger are skipped.
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			
			String name = parser.getName();
			if(name.equals("Action")) {
				// Action
				parseAction(parser);
			} else if (name.equals("Trigger")) {
				// Trigger
				parseTrigger(parser);
			} else XmlParserUtils.skip(parser);
		}
	}
	
	// Cleanup variables if new schedule is loaded.
	private void resetDefaults()
	{
		DebugLogger.logInfo("Schedule", "Setting defaults.");
		
		// Must cover every parsed field: a field left out would keep its old value across parses
		// and still feed getHash.
		this.actionType=null;
		this.actionTriggerId=null;
		this.origTransmitterId=null;
		this.connectionType=null;
		this.scheduleType=null; 
		this.hoursOfOperationEnabled=false;
		this.runIfMissed=false;
		this.repeatEnabled=false;
		this.untilAbsolute=false;
		this.activeAlways=false;
		this.waitForCompletion=false;
		this.cycleDays=0;
		this.intervalMinutes=0;
		this.forMinutes=0;
		this.randomMinutes=0;
		this.retryCount=0;
		this.origChannelId=0;
		this.retryIntervalMinutes=0;
		this.time=null;
		this.untilTime=null;
		this.activeStart=null;
		this.activeEnd=null;
		// A new set rather than clear(), so a set already returned by getScheduleDays is not
		// emptied under its holder.
		this.scheduleDays=EnumSet.noneOf(DayOfWeek.class);
	}
	
	/* (non-Javadoc)
	 * @see com.Android.Afaria.policy.schedule.SchedulePolicy#getRetryCount()
	 */
	@Override
	public int getRetryCount() {
		return retryCount;
	}

	/* (non-Javadoc)
	 * @see com.Android.Afaria.policy.schedule.SchedulePolicy#parse(java.io.Reader)
	 */
	@Override
	public synchronized void parse(Reader in) throws IOException {
		// Errors are logged and rethrown as IOException. After a malformed document the object keeps the fields
		// parsed before the failure, with the rest at their defaults. The reader is closed in
		// every case.
		try {
			XmlPullParser parser = Xml.newPullParser();
			// Namespace processing is off, so elements are matched by plain name with the null
			// namespace passed to require.
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(in);
			// Skips the prolog and whitespace to the first start tag, which parseRoot requires to
			// be <Schedule>.
			parser.nextTag();
			parseRoot(parser);
		} catch (XmlPullParserException x) {
			DebugLogger.logError("Schedule", "SchedulePolicy_v1.parse(Reader):", x);
			throw new IOException("Schedule parse failed", x);
		} catch (Exception x) {
			DebugLogger.logError("Schedule", "SchedulePolicy_v1.parse(Reader):", x);
			throw new IOException("Schedule parse failed", x);
		} finally {
			in.close();
		}
	}

	/* (non-Javadoc)
	 * @see com.Android.Afaria.policy.schedule.SchedulePolicy#save(android.content.Context)
	 */
	@Override
	public synchronized boolean save(Context context) {
		// Returns true only when a context is given; true means the object was passed to
		// ScheduleDatabase.saveScheduleObject.
		boolean status=false;
		
		if(context != null)
		{
			ScheduleDatabase db = new ScheduleDatabase();
			db.saveScheduleObject(this);
			status = true;
		}
		
		DebugLogger.logDebug("Schedule", "SchedulePolicy_v1.save: saved=" + status);
		
		return status;
	}

	/* (non-Javadoc)
	 * @see com.Android.Afaria.policy.schedule.SchedulePolicy#getHash()
	 */
	@Override
	public String getHash() {
		// Stays null if the digest or the encoding throws; equalsStored then returns false.
		String hash=null;
		
		try
		{		
			// Create a MessageDigest to be used to hash the value
			MessageDigest digest = MessageDigest.getInstance("SHA256");
			
			// Now update the digest with all of the information from the schedule
			String allSchedInfo = this.actionType + this.actionTriggerId + this.waitForCompletion + this.origChannelId + 
								this.origTransmitterId + this.connectionType + this.retryCount + this.retryIntervalMinutes +
								this.hoursOfOperationEnabled + this.scheduleType + this.runIfMissed + this.cycleDays +
								this.scheduleDays + this.time + this.repeatEnabled + this.untilTime + this.intervalMinutes +
								this.untilAbsolute + this.forMinutes + this.randomMinutes + this.activeAlways + this.activeStart +
								this.activeEnd;
			
			// Fields are joined in a fixed order by their string forms: null fields become "null",
			// booleans become "true" or "false", and scheduleDays adds its toString form. getBytes
			// uses the platform default charset. Changing the order or the field list changes
			// every hash, so equalsStored would report a difference for every stored schedule.
			digest.update(allSchedInfo.getBytes());
			
			// Generate the hash
			byte[] rawsha256 = digest.digest();
			
			// BASE64 encoded the result so we can save it to a flat file

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// The 32-byte SHA-256 digest becomes 44 Base64 characters on one line, because NO_WRAP
			// suppresses line breaks.
			Base64OutputStream b64os = new Base64OutputStream(baos,Base64.NO_WRAP);
			b64os.write(rawsha256);
			// Closing writes the final Base64 group and its padding into baos before it is read.
			b64os.close();
			hash = baos.toString();
		}
		catch(Exception e)
		{
			DebugLogger.logError("Schedule", "SchedulePolicy_v1.getHash(): ", e);
		}

		return hash;
	}

	/* (non-Javadoc)
	 * @see com.Android.Afaria.policy.schedule.SchedulePolicy#equalsStored()
	 */
	@Override
	public boolean equalsStored(Context context) {
		// ScheduleProcessor.applyPolicy saves and reruns the schedule only when this returns
		// false, so an unchanged schedule is not rescheduled.
		boolean result = false;

		String origVersion=null;
		String origHash=null;
		
		// A null version or a null hash (a digest failure) leads straight to false.
		if(this.getVersion() != null && this.getHash() != null)
		{
			
			ScheduleDatabase db = new ScheduleDatabase();
			
			List<String[]> existingSchedules = db.getSchedules();
			
			if(existingSchedules != null)
			{
				// The version and hash of the last stored schedule are used
				for(int i=0; i<existingSchedules.size(); i++)
				{
					// Only the last row survives the loop, with index 0 as the version and index 1
					// as the hash; a row with fewer than three entries sets both to null, so such
					// a last row gives false.
					String[] existingSchedule = existingSchedules.get(i);
					if(existingSchedule != null && existingSchedule.length >= 3)
					{
						origVersion=existingSchedule[0];
						origHash=existingSchedule[1];
					}
					else
					{
						origVersion = null;
						origHash = null;
					}
				}
			}
			
			DebugLogger.logVerbose("Schedule", "Current Version: " + origVersion);
			DebugLogger.logVerbose("Schedule", "New Version: " + this.getVersion());
			DebugLogger.logVerbose("Schedule", "Current Hash: " + origHash);
			DebugLogger.logVerbose("Schedule", "New Hash: " + this.getHash());
			
			// True only when at least one row exists and the last row's version and hash both
			// match, e.g. stored version "1.0" with the same Base64 hash; getHash is recomputed on
			// each call here.
			if(existingSchedules != null && existingSchedules.size() > 0 && this.getVersion().equals(origVersion) && this.getHash().equals(origHash))
			{
				result = true;
			}
			
			DebugLogger.logVerbose("Schedule", "SchedulePolicy.equalsStoredSchedule: " + result);
		}
		else
		{
			DebugLogger.logDebug("Schedule", "SchedulePolicy_v1.equalsStoredSchedule: Something is null. Returning false");
			result = false;
		}

		return result;
	}

	/* (non-Javadoc)
	 * @see com.Android.Afaria.policy.schedule.SchedulePolicy#getVersion()
	 */
	@Override
	public String getVersion() {
		// Compared with index 0 of the stored rows in equalsStored.
		return "1.0";
	}
	
	@Override
	public byte[] toByteArray()
	{
		
		ObjectOutputStream oos = null; 
		ByteArrayOutputStream bos = null; 
		byte[] bytesArray = null;
		
		try
		{
			bos = new ByteArrayOutputStream(); 
			oos = new ObjectOutputStream(bos); 
		    oos.writeObject(this);
		    oos.flush();
		    // The streams are closed before toByteArray so all buffered serialized data has
		    // reached bos; on IOException the method returns null.
		    oos.close(); 
		    bos.close();
		    bytesArray = bos.toByteArray();
		}
		catch(IOException e)
		{
			DebugLogger.logError("Schedule", "SchedulePolicy_v1.toByteArray():", e);
		}
		
		return bytesArray;
	}
	
	public boolean getRunIfMissed()
	{
		return this.runIfMissed;
	}

	public boolean isRepeatEnabled()
	{
		return this.repeatEnabled;
	}
	
	public String getActionTriggerId()
	{
		return this.actionTriggerId;
	}
	
	public String getActionType()
	{
		return this.actionType;
	}
	
	public int getChannelOrigChannelId()
	{
		return this.origChannelId;
	}
	
	public String getChannelOrigTransmitterId()
	{
		return this.origTransmitterId;
	}
	
	public String getConnectionType()
	{
		return this.connectionType;
	}

	public ScheduleType getScheduleType()
	{
		return this.scheduleType;
	}

	public boolean isUntilAbsolute()
	{
		return this.untilAbsolute;
	}

	public boolean isActiveAlways()
	{
		return this.activeAlways;
	}

	public boolean isHoursOfOperationEnabled()
	{
		return this.hoursOfOperationEnabled;
	}

	public int getCycleDays()
	{
		return this.cycleDays;
	}

	public int getIntervalMinutes()
	{
		return this.intervalMinutes;
	}

	public int getForMinutes()
	{
		return this.forMinutes;
	}

	public int getRandomMinutes()
	{
		return this.randomMinutes;
	}
	
	@Override
	public int getRetryIntervalMinutes()
	{
		return this.retryIntervalMinutes;
	}

	public LocalDateTime getTime() 
	{
		return this.time;
	}

	public LocalDateTime getUntilTime()
	{
		return this.untilTime;
	}
	
	/* (non-Javadoc)
	 * @see com.Android.Afaria.policy.schedule.SchedulePolicy#parse(java.io.InputStream)
	 */
	@Override
	public synchronized void parse(InputStream in) throws IOException
	{
		try {
			
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			// A null encoding lets the parser detect the encoding from the stream or the XML
			// declaration.
			parser.setInput(in, null);
			parser.nextTag();
			parseRoot(parser);
			
		} catch (XmlPullParserException x) {
			DebugLogger.logError("Schedule", "SchedulePolicy_v1.parse(InputStream):", x);
			throw new IOException("Schedule parse failed", x);
		} catch (Exception x) {
			DebugLogger.logError("Schedule", "SchedulePolicy_v1.parse(InputStream):", x);
			throw new IOException("Schedule parse failed", x);
		} finally {
			in.close();
		}
	}
	
	public LocalDateTime getActiveStart()
	{
		return this.activeStart;
	}
    
	public LocalDateTime getActiveEnd()
	{
		return this.activeEnd;
	}
    
	public EnumSet<DayOfWeek> getScheduleDays()
	{
		// Returns the live set, not a copy; a caller's changes alter this object and its hash.
		return this.scheduleDays;
	}
    
	@Override
	public String toString()
	{
		// These local formatters add a time-zone field to the printed values and hide the static
		// parsing formatters of the same names.
		DateTimeFormatter timeFormatter=DateTimeFormat.forPattern("HH:mm:ss z");
		DateTimeFormatter dateFormatter=DateTimeFormat.forPattern("MM-dd-yyyy z");
		StringBuilder output = new StringBuilder();

		output.append("Schedule Output:\n");
		output.append("Version: " + this.getVersion() + "\n");
		output.append("Schedule Type: " + this.scheduleType + "\n");
		output.append("Schedule Time: " + (this.time == null ? "" : timeFormatter.print(this.time)) + "\n");
		output.append("Every X Days: " + this.cycleDays + "\n");
		output.append("Schedule Days: " + this.scheduleDays.toString() + "\n");
		output.append("Run if Missed: " + this.runIfMissed + "\n");
		output.append("Active Always: " + this.activeAlways + "\n");
		output.append("Active Start: " + (this.activeStart == null ? "" : dateFormatter.print(this.activeStart)) + "\n");
		output.append("Active End: " + (this.activeEnd == null ? "" : dateFormatter.print(this.activeEnd)) + "\n");
		output.append("Repeat Enabled: " + this.repeatEnabled + "\n");
		output.append("Interval Minutes: " + this.intervalMinutes + "\n");
		output.append("Until: " + this.untilAbsolute + "\n");
		output.append("Until Time: " + (this.untilTime == null ? "" : timeFormatter.print(this.untilTime)) + "\n");
		output.append("For Minutes: " + this.forMinutes + "\n");
		output.append("Random Minutes: " + this.randomMinutes + "\n");
		output.append("Retry Count: " + this.retryCount + "\n");
		output.append("Retry Interval Minutes: " + this.retryIntervalMinutes + "\n");
		output.append("Action Type: " + this.actionType + "\n");
		output.append("Connection Type: " + this.connectionType + "\n");
		output.append("Action Trigger ID: " + this.actionTriggerId + "\n");
		output.append("Wait For Completion: " + this.waitForCompletion + "\n");
		output.append("Trans ID: " + this.origTransmitterId + "\n");
		output.append("Channel ID: " + this.origChannelId + "\n");
		output.append("Hours of Operation: " + this.hoursOfOperationEnabled);
		
		return output.toString();
	}

	/**
	 * Reports the waitForCompletion attribute read from Channel; nothing here waits.
	 */
	public boolean waitForCompletion()
	{
		return this.waitForCompletion;
	}
}
