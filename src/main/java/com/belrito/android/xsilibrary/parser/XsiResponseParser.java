/*
 * Turns XML replies from the telephony server into the library's model objects, one public method
 * per kind of reply. Most methods first call createParser, which fails on a null reader, raises a
 * plain XsiException for an html page, and turns an ErrorInfo document into an exception through
 * parseErrorInfo. Each method then walks the pull-parser events in one loop. In that loop,
 * currentTag remembers the latest start tag, and a flag records whether the expected root element
 * was seen. Values are gathered into locals and copied into the result once the document ends or
 * an element closes. Most methods log any failure and turn it into NetworkProblemException, though
 * a few return null, an empty or partial result, or the raw exception. The class keeps no state
 * between calls except its log tag.
 */
package com.belrito.android.xsilibrary.parser;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Base64;
import android.util.TimeFormatException;

import com.belrito.android.log.AppLogger;
import com.belrito.android.xsilibrary.CallTypes;
import com.belrito.android.xsilibrary.conference.ConferenceBridge;
import com.belrito.android.xsilibrary.conference.ConferenceRoomData;
import com.belrito.android.xsilibrary.contact.Contact;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.core.AnywhereLocation;
import com.belrito.android.xsilibrary.core.AnywhereSettings;
import com.belrito.android.xsilibrary.core.DeviceSettings;
import com.belrito.android.xsilibrary.core.MobilityNumber;
import com.belrito.android.xsilibrary.core.MobilityConfig;
import com.belrito.android.xsilibrary.core.MobilityOptions;
import com.belrito.android.xsilibrary.core.ProtocolVersion;
import com.belrito.android.xsilibrary.core.CallForwardNoAnswer;
import com.belrito.android.xsilibrary.core.CallStartData;
import com.belrito.android.xsilibrary.core.CallLogList;
import com.belrito.android.xsilibrary.core.CallLogEntry;
import com.belrito.android.xsilibrary.core.CallSettings2;
import com.belrito.android.xsilibrary.core.CallIdList;
import com.belrito.android.xsilibrary.core.DirectoryEntry;
import com.belrito.android.xsilibrary.core.FeatureAccessCode;
import com.belrito.android.xsilibrary.core.FeatureAccessCodes;
import com.belrito.android.xsilibrary.core.ServerCommand;
import com.belrito.android.xsilibrary.core.CommandVersion;
import com.belrito.android.xsilibrary.core.PresenceSettings;
import com.belrito.android.xsilibrary.core.DirectoryType;
import com.belrito.android.xsilibrary.core.Bridge;
import com.belrito.android.xsilibrary.core.Room;
import com.belrito.android.xsilibrary.core.ServiceError;
import com.belrito.android.xsilibrary.exception.NetworkProblemException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.exception.XsiRequestException;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Utility XML parser for XSI responses.
 * 
 */
public class XsiResponseParser {
	
	/**
	 * Most log lines in this class use this tag, but parseDate logs under its own literal tag.
	 */
	private static final String LOG_TAG = AppLogger.buildCcTag(XsiResponseParser.class);
	
	/**
	 * Reads the mobility settings reply. isAbove21 picks between two sets of element names for the
	 * same five settings. The result is built only after the whole document has been read, and
	 * NetworkProblemException is thrown if neither accepted root appears or parsing fails.
	 * Settings missing from the reply keep the defaults of the local variables: false for flags,
	 * and the object's own values for the two strings, whose setters are skipped while they are
	 * null.
	 */
	public MobilityConfig parseBroadWorksMobility(Reader xml, boolean isAbove21) throws XsiException {
		XmlPullParser xpp = createParser(xml);
		
		// This object is replaced by null when the root was never seen or an exception was caught,
		// and the null check after the try turns that into NetworkProblemException.
		MobilityConfig bwMobilityData = new MobilityConfig();
		
		try {
			int eventType = xpp.getEventType();
			String currentTag = null;
			String mobilePhoneNumber = null;
			String phonesToRing = null;
			boolean bActive = false;
			boolean bAlertClickToDialCalls = false;
			boolean bAlertGroupPagingCalls = false;
			boolean bCallControl = false;
			boolean bUseDiversionInhibitor = false;
			boolean bAnswerConf = false;
			boolean bCallAnchoring = false;
			boolean bProperXml = false;
			// Both section flags are set on the section's start tag and cleared on its end tag, so
			// a value is read in the context of the section it lies in.
			boolean isInMobileNumbersArrayList = false;
			boolean isInCallAnchoringPolicy = false;
			ArrayList<String> mobileNumbersAlertList = new ArrayList<String>();

			// The five tags are decided once per call, so the text-handling branches below compare
			// against the same names whichever server capability is in use.
			final String ACTIVE_TAG;
			final String MOBILE_NUMBER_TAG;
			final String DEVICES_TO_RING_TAG;
			final String USE_DIVERSIONINHIBITOR_TAG;
			final String ANSWER_CONFIRMATION_REQUIRED_TAG;

			// Capability >= 21 uses different naming for some fields
			if (isAbove21) {
				ACTIVE_TAG = "enableAlerting";
				MOBILE_NUMBER_TAG = "mobileNumber";
				DEVICES_TO_RING_TAG = "devicesToRing";
				USE_DIVERSIONINHIBITOR_TAG = "useDiversionInhibitor";
				ANSWER_CONFIRMATION_REQUIRED_TAG = "answerConfirmationRequired";
			} else {
				ACTIVE_TAG = "active";
				MOBILE_NUMBER_TAG = "mobilePhoneNumber";
				DEVICES_TO_RING_TAG = "phonesToRing";
				USE_DIVERSIONINHIBITOR_TAG = "enableDiversionInhibitor";
				ANSWER_CONFIRMATION_REQUIRED_TAG = "requireAnswerConfirmation";
			}

			// The parser starts on the root start tag, because createParser has already advanced
			// it once. The first pass of the loop therefore sees the root and sets bProperXml
			// before any text is read.
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
		    		// Only start tags update currentTag, so a TEXT event is attributed to the
		    		// element that most recently opened.
		    		currentTag = xpp.getName();
					// Both root names are accepted, and text is only taken into the settings after
					// one of them has opened.
					if ("BroadWorksMobility".equals(currentTag) || "BroadWorksMobilityMobileIdentity".equals(currentTag)) {
						bProperXml = true;
					}
					if ("mobileNumbersAlertList".equals(currentTag)) {
						isInMobileNumbersArrayList = true;
					} else if ("mobileCallAnchoringPolicy".equals(currentTag)) {
						isInCallAnchoringPolicy = true;
					}
		    	} else if (eventType == XmlPullParser.TEXT) {
					if (bProperXml) {
						if (DEVICES_TO_RING_TAG.equals(currentTag)) {
							phonesToRing = xpp.getText();
						} else if (MOBILE_NUMBER_TAG.equals(currentTag)) {
							// With isAbove21 the single-number tag and the alert-list entries
							// share the name mobileNumber. This guard stops a list entry from
							// overwriting the user's own number. For example, a number inside
							// mobileNumbersAlertList is only added to the list below.
							if (isInMobileNumbersArrayList == false) {
								mobilePhoneNumber = xpp.getText();
							}
						} else if (ACTIVE_TAG.equals(currentTag)) {
							// Boolean.parseBoolean ignores case and yields false for anything
							// else, so "TRUE" gives true while "1" or an empty text gives false.
							bActive = (Boolean.parseBoolean(xpp.getText()));
						} else if ("alertClickToDialCalls".equals(currentTag)) {
							bAlertClickToDialCalls = (Boolean.parseBoolean(xpp.getText()));
						} else if ("alertGroupPagingCalls".equals(currentTag)) {
							bAlertGroupPagingCalls = (Boolean.parseBoolean(xpp.getText()));
						} else if ("broadworksCallControl".equals(currentTag)) {
							bCallControl = (Boolean.parseBoolean(xpp.getText()));
						} else if (USE_DIVERSIONINHIBITOR_TAG.equals(currentTag)) {
							bUseDiversionInhibitor = (Boolean.parseBoolean(xpp.getText()));
						} else if (ANSWER_CONFIRMATION_REQUIRED_TAG.equals(currentTag)) {
							bAnswerConf = (Boolean.parseBoolean(xpp.getText()));
						} else if (isInCallAnchoringPolicy) {
							if ("enableCallAnchoring".equals(currentTag)) {
								bCallAnchoring = (Boolean.parseBoolean(xpp.getText()));
							}
						}
					}

					// Parse data for any XML
					if (isInMobileNumbersArrayList) {
						// The alert list is collected whether or not the root flag is set. The
						// entries are still only copied into the result when bProperXml is true.
						if ("mobileNumber".equals(currentTag)) {
							mobileNumbersAlertList.add(xpp.getText());
						}
					}
		    	} else if (eventType == XmlPullParser.END_TAG) {
					// Check for array list in mobility
					if ("mobileNumbersAlertList".equals(xpp.getName())) {
						isInMobileNumbersArrayList = false;
					} else if ("mobileCallAnchoringPolicy".equals(xpp.getName())) {
						isInCallAnchoringPolicy = false;
					}
					// Clearing the tag on every end tag keeps the whitespace text between elements
					// from being read as a value. Without it, the newline after a closing
					// mobileNumber would overwrite the number just read.
					currentTag = null;
		    	}
		    	eventType = xpp.next();
			}
			
			if (bProperXml) {
				// A null means the element never appeared, so the setter is skipped and the object
				// keeps its own default.
				if (phonesToRing != null) {
					bwMobilityData.setPhonesToRing(phonesToRing);
				}
				if (mobilePhoneNumber != null) {
					bwMobilityData.setMobilePhoneNumber(mobilePhoneNumber);
				}
				bwMobilityData.setActive(bActive);
				bwMobilityData.setAlertClickToDialCalls(bAlertClickToDialCalls);
				bwMobilityData.setAlertGroupPagingCalls(bAlertGroupPagingCalls);
				bwMobilityData.setHasCallControl(bCallControl);
				bwMobilityData.setUseDiversionInhibitor(bUseDiversionInhibitor);
				bwMobilityData.setHasAnswerConfirmation(bAnswerConf);
				bwMobilityData.setHasCallAnchoring(bCallAnchoring);
				// The alert list is always set when the root was found, even if it is empty.
				bwMobilityData.setMobileNumbersAlertList(mobileNumbersAlertList);
			} else {
				bwMobilityData = null;
			}
		} catch (Exception parseError) {
			// Any failure, including a parser error, is logged here and reported to the caller
			// only as NetworkProblemException.
			AppLogger.logException(LOG_TAG, "cannot parse BroadWorksMobility", parseError);
			bwMobilityData = null;
		}
		if (bwMobilityData == null) {
			throw new NetworkProblemException();
		}
		return bwMobilityData;
	}

	/**
	 * Reads a single mobile identity with fixed element names. It needs its own root element, and
	 * otherwise throws NetworkProblemException. Flags missing from the reply stay false, and a
	 * missing number leaves the setter uncalled. Like the other parsers, it only looks at the most
	 * recent start tag, so element order inside the root does not matter.
	 */
	public MobilityOptions parseBroadWorksMobileIdentity(Reader xml) throws XsiException {
		XmlPullParser xpp = createParser(xml);
		
		MobilityOptions bwmMobileIdentityData = new MobilityOptions();

		try {
			int eventType = xpp.getEventType();
			String currentTag = null;
			String mobilePhoneNumber = null;
			boolean bAlerting = false;
			boolean bPrimary = false;
			boolean bAlertAgentCalls = false;
			boolean bAlertGroupPagingCalls = false;
			boolean bMobileCallLineID = false;
			boolean bCallControl = false;
			boolean bUseDiversionInhibitor = false;
			boolean bAnswerConf = false;
			boolean bProperXml = false;
			
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
		    		currentTag = xpp.getName();
					if ("BroadWorksMobilityMobileIdentity".equals(currentTag)) {
						bProperXml = true;
					}
		    	} else if (eventType == XmlPullParser.TEXT) {
					// Text seen before the root opens is ignored.
					if (bProperXml) {
						if ("mobileNumber".equals(currentTag)) {
							mobilePhoneNumber = xpp.getText();
						} else if ("enableAlerting".equals(currentTag)) {
							bAlerting = (Boolean.parseBoolean(xpp.getText()));
						} else if ("primary".equals(currentTag)) {
							bPrimary = (Boolean.parseBoolean(xpp.getText()));
						} else if ("alertAgentCalls".equals(currentTag)) {
							bAlertAgentCalls = (Boolean.parseBoolean(xpp.getText()));
						} else if ("alertGroupPagingCalls".equals(currentTag)) {
							bAlertGroupPagingCalls = (Boolean.parseBoolean(xpp.getText()));
						} else if ("useMobilityCallingLineID".equals(currentTag)) {
							bMobileCallLineID = (Boolean.parseBoolean(xpp.getText()));
						} else if ("useDiversionInhibitor".equals(currentTag)) {
							bUseDiversionInhibitor = (Boolean.parseBoolean(xpp.getText()));
						} else if ("answerConfirmationRequired".equals(currentTag)) {
							bAnswerConf = (Boolean.parseBoolean(xpp.getText()));
						} else if ("broadworksCallControl".equals(currentTag)) {
							bCallControl = (Boolean.parseBoolean(xpp.getText()));
						}
					}
		    	} else if (eventType == XmlPullParser.END_TAG) {
		    		// Prevents whitespace after a closing element from replacing the value just
		    		// read.
		    		currentTag = null;
		    	}
				eventType = xpp.next();
			}
			
			// The copy happens only after the document ends, so a failure midway leaves no partly
			// filled result; the method throws instead.
			if (bProperXml) {
				if (mobilePhoneNumber != null) {
					bwmMobileIdentityData.setMobilePhoneNumber(mobilePhoneNumber);
				}
				bwmMobileIdentityData.setAlerting(bAlerting);
				bwmMobileIdentityData.setPrimary(bPrimary);
				bwmMobileIdentityData.setAlertAgentCalls(bAlertAgentCalls);
				bwmMobileIdentityData.setAlertGroupPagingCalls(bAlertGroupPagingCalls);
				bwmMobileIdentityData.setMobilityCallingLineId(bMobileCallLineID);
				bwmMobileIdentityData.setUseDiversionInhibitor(bUseDiversionInhibitor);
				bwmMobileIdentityData.setHasAnswerConfirmation(bAnswerConf);
				bwmMobileIdentityData.setHasBroadworksCallControl(bCallControl);
			} else {
				bwmMobileIdentityData = null;
			}
		} catch (Exception e) {
			AppLogger.logException(LOG_TAG, "cannot parse BroadWorksMobilityMobileIdentity", e);
			bwmMobileIdentityData = null;
		}
		if (bwmMobileIdentityData == null) {
			throw new NetworkProblemException();
		}
		return bwmMobileIdentityData;
	}

	/**
	 * Builds the call history from a basic or enhanced call log reply. Each entry takes its
	 * direction code from the enclosing container element. The ctx argument is not read here.
	 * Unlike most parsers here, a document without either root tag gives an empty list rather than
	 * an exception. A failure at any point, such as a non-numeric time value, throws
	 * NetworkProblemException.
	 */
	public CallLogList parseCallLogs(Reader xml, Context ctx)
			throws XsiException {
		XmlPullParser xpp = createParser(xml);

		CallLogList callLogData = new CallLogList();

		try {
			// Used for non-enhanced calllogs
			String mainTagBasic = "CallLogs";
			// Used for enhanced calllogs
			String mainTagEnhanced = "EnhancedCallLogs";

			int eventType = xpp.getEventType();
			String currentTag = null;
			int currentType = -1;
			boolean bProperXml = false;
			boolean bProperXmlEntry = false;
			// One entry object is filled at a time. When an entry closes it is handed to the list
			// and replaced by a fresh one, so no two list elements share an object.
			CallLogEntry temp = new CallLogEntry();

			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					currentTag = xpp.getName();
					// Either root name enables reading. Entry text is only used once both the root
					// flag and the entry flag are set.
					if (mainTagBasic.equals(currentTag)
							|| mainTagEnhanced.equals(currentTag)) {
						bProperXml = true;
					} else if ("received".equals(currentTag)) {
						// A container start sets the code for every entry inside it, here 64 for
						// received, 128 for placed and 32 for missed. It also clears the entry
						// flag, so container-level text is not read into the pending entry.
						currentType = 64;
						bProperXmlEntry = false;
					} else if ("placed".equals(currentTag)) {
						currentType = 128;
						bProperXmlEntry = false;
					} else if ("missed".equals(currentTag)) {
						currentType = 32;
						bProperXmlEntry = false;
					} else if ("callLogsEntry".equals(currentTag)
							|| "enhancedCallLogsExtendedEntry"
									.equals(currentTag)) {
						// The enhanced flag comes from which entry element opened, and both kinds
						// share the same field handling below.
						temp.setEnhanced("enhancedCallLogsExtendedEntry"
								.equals(currentTag));
						bProperXmlEntry = true;
					}
				} else if (eventType == XmlPullParser.TEXT) {
					if (bProperXml && bProperXmlEntry) {
						// Basic and enhanced replies use different names for the same value, so
						// each pair of names fills one field.
						if ("name".equals(currentTag)
								|| "callingPresentationName"
										.equals(currentTag)) {
							temp.setName(xpp.getText());
						} else if ("phoneNumber".equals(currentTag)
								|| "callingPresentationNumber"
										.equals(currentTag)) {
							temp.setNumber(xpp.getText());
						} else if ("time".equals(currentTag)) {
							// parseDate falls back to the current time on a bad string, so a
							// malformed time does not fail the whole parse.
							Date time = XsiResponseParser.parseDate(xpp.getText());
							temp.setTime(time);
						} else if ("callLogId".equals(currentTag)) {
							temp.setId(xpp.getText());
						} else if ("subscriberType".equals(currentTag)) {
							temp.setSubscriberType(xpp.getText());
						} else if ("dialedNumber".equals(currentTag)) {
							temp.setDialedNumber(xpp.getText());
						} else if ("calledNumber".equals(currentTag)) {
							temp.setCalledNumber(xpp.getText());
						} else if ("calledDirectoryName".equals(currentTag)) {
							temp.setCalledDirectoryName(xpp.getText());
						} else if ("calledGroupId".equals(currentTag)) {
							temp.setCalledGroupId(xpp.getText());
						} else if ("connectedNumber".equals(currentTag)) {
							temp.setConnectedNumber(xpp.getText());
						} else if ("connectedName".equals(currentTag)) {
							temp.setConnectedName(xpp.getText());
						} else if ("basicCallType".equals(currentTag)) {
							temp.setBasicCallType(xpp.getText());
						} else if ("startTime".equals(currentTag)) {
							// These three values must be plain decimal numbers. Long.parseLong
							// throws on anything else, and the catch below turns that into
							// NetworkProblemException.
							temp.setStartTime(Long.parseLong(xpp.getText()));
						} else if ("answerTime".equals(currentTag)) {
							temp.setAnswerTime(Long.parseLong(xpp.getText()));
						} else if ("releaseTime".equals(currentTag)) {
							temp.setReleaseTime(Long.parseLong(xpp.getText()));
						} else if ("securityClassification"
								.equals(currentTag)) {
							temp.setSecurityClassification(xpp.getText());
						} else if ("redirectingNumber".equals(currentTag)) {
							temp.setRedirectingNumber(xpp.getText());
						} else if ("redirectingName".equals(currentTag)) {
							temp.setRedirectingName(xpp.getText());
						} else if ("redirectingReason".equals(currentTag)) {
							temp.setRedirectingReason(xpp.getText());
						}
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					String endTag = xpp.getName();
					if (bProperXml
							&& ("callLogsEntry".equals(endTag) || "enhancedCallLogsExtendedEntry"
									.equals(endTag))) {
						// The type is stamped when the entry closes, using the code of the latest
						// container seen. An entry outside any container keeps -1.
						temp.setType(currentType);
						callLogData.addCallLog(temp);
						temp = new CallLogEntry();
					}
					currentTag = null;
				}
				eventType = xpp.next();
			}
		} catch (Exception e) {
			AppLogger.logException(LOG_TAG, "parseCallLogXmlResponse", e);
			callLogData = null;


		}
		// Only the caught exception leads here, because callLogData is never set to null for a
		// missing root.
		if (callLogData == null) {
			throw new NetworkProblemException();
		}
		// Sorting happens only after a successful parse; the order itself is decided by
		// CallLogList.
		callLogData.sortCallLogs();
		return callLogData;
	}

	/**
	 * Parses an RFC 3339 date; returns the current date if it cannot be parsed.
	 */
	public static Date parseDate(String dateString) {
		try {
			Time time = new Time("UTC");
			time.parse3339(dateString);
			// Passing true to toMillis tells Time to ignore its daylight-saving flag when
			// computing the milliseconds.
			return new Date(time.toMillis(true));
		} catch (TimeFormatException e) {
			AppLogger.logError("CommonFunction", "date=" + dateString);
			AppLogger.logError("CommonFunction", e.toString());
			return new Date();
		}
	}

	/**
	 * Plain directory requests are parsed exactly like the enterprise directory.
	 */
	public int parseDirectory(Reader xml, ArrayList<Contact> orig) throws XsiException {
		return parseEnterpriseDirectory(xml, orig);
	}

	/**
	 * Appends one Contact per enterprise directory entry to the caller's list and returns the
	 * server's totalAvailableRecords value. The list is never cleared, and entries added before a
	 * failure stay in it even though the method then throws NetworkProblemException. The return
	 * value is 0 when the root is missing or the total is absent or empty. For example, a reply
	 * with three entries and a total of "120" adds three contacts and returns 120.
	 */
	public int parseEnterpriseDirectory(Reader xml,
			ArrayList<Contact> orig) throws XsiException {
		XmlPullParser xpp = createParser(xml);

		String currentTag = null;
		boolean bProperXml = false;
		String currentTotal = null;
		boolean bProperXmlEntryDetail = false;
		// The contact being filled. It is replaced by a new object each time an entry closes, so
		// contacts already in orig are not touched again.
		Contact temp = new Contact();
		// First and last name are kept apart from the contact and only copied into it when the
		// entry closes, after which both are reset to null.
		String firstName = null;
		String lastName = null;
		boolean hasException = false;

		try {
			int eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					currentTag = xpp.getName();
					// Root and entry names come from DirectoryType.ENTERPRISE, so the tag names
					// live in that enum rather than in this parser.
					if (DirectoryType.ENTERPRISE.getMainTag().equals(currentTag)) {
						bProperXml = true;
					} else if (DirectoryType.ENTERPRISE.getEntryTag().equals(currentTag)) {
						bProperXmlEntryDetail = true;
					}
				} else if (eventType == XmlPullParser.TEXT) {
					if (bProperXml) {
						// The total is read anywhere under the root, not only inside an entry, and
						// the last occurrence wins.
						if ("totalAvailableRecords".equals(currentTag)) {
							currentTotal = xpp.getText();
						}
						if (bProperXmlEntryDetail) {
							if ("firstName".equals(currentTag)) {
								firstName = xpp.getText();
							} else if ("lastName".equals(currentTag)) {
								lastName = xpp.getText();
							}  else if ("number".equals(currentTag)) {
								temp.setNumber(xpp.getText());
							} else if ("extension".equals(currentTag)) {
								temp.setExtension(xpp.getText());
							} else if ("mobile".equals(currentTag)) {
								temp.setMobile(xpp.getText());
							} else if ("impId".equals(currentTag)) {
								temp.setImpId(xpp.getText());
							} else if ("userId".equals(currentTag)) {
								temp.setId(xpp.getText());
							} else if ("emailAddress".equals(currentTag)) {
								temp.setEmailAddress(xpp.getText());
							} else if ("addressLine1".equals(currentTag)) {
								temp.setAddressLine1(xpp.getText());
							} else if ("addressLine2".equals(currentTag)) {
								temp.setAddressLine2(xpp.getText());
							} else if ("city".equals(currentTag)) {
								temp.setCity(xpp.getText());
							} else if ("state".equals(currentTag)) {
								temp.setState(xpp.getText());
							} else if ("zip".equals(currentTag)) {
								temp.setZip(xpp.getText());
							} else if ("country".equals(currentTag)) {
								temp.setCountry(xpp.getText());
							} else if ("bridgeId".equals(currentTag)) {
								temp.setBridgeId(xpp.getText());
							} else if ("roomId".equals(currentTag)) {
								temp.setRoomId(xpp.getText());
							} else if ("groupId".equals(currentTag)) {
								temp.setGroupId(xpp.getText());
							} else if ("title".equals(currentTag)) {
								temp.setTitle(xpp.getText());
							} else if ("yahooId".equals(currentTag)) {
								temp.setYahooId(xpp.getText());
							} else if ("location".equals(currentTag)) {
								temp.setLocation(xpp.getText());
							} else if ("department".equals(currentTag)) {
								temp.setDepartment(xpp.getText());
							} else if ("pager".equals(currentTag)) {
								temp.setPager(xpp.getText());
							}else if ("hiranganaFirstName".equals(currentTag)) {
								temp.setHgFirstName(xpp.getText());
							}else if ("hiranganaLastName".equals(currentTag)) {
								temp.setHgLastName(xpp.getText());
							}else if ("personalPhone".equals(currentTag)) {
								temp.setPersonalNumber(xpp.getText());
							}
						}
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					if (bProperXml) {
						// Each closing entry tag completes one contact. The names are copied in at
						// this point because they are held in locals while the entry is read.
						if (DirectoryType.ENTERPRISE.getEntryTag().equals(
								xpp.getName())) {
							// add contact to the result list
							temp.setFirstName(firstName);
							temp.setLastName(lastName);
							orig.add(temp);
							temp = new Contact();
							firstName = null;
							lastName = null;

						}
					}
					currentTag = null;
				}

				eventType = xpp.next();
			}
		} catch (Exception e) {
			AppLogger.logException(LOG_TAG, "parseDirTotalXmlResponse", e);
			// The flag defers the throw until after the try, so the logging above runs first.
			hasException = true;
		}

		if (hasException) {
			throw new NetworkProblemException();
		} else {
			// TextUtils.isEmpty treats null and "" alike, so both give 0.
			if (!bProperXml || TextUtils.isEmpty(currentTotal)) {
				return 0;
			} else {
				return Integer.valueOf(currentTotal);
			}
		}
	}

	/**
	 * Parses a directory of the given sub directory type.
	 */
	public int parseDirectoryOfType(Reader xml, ArrayList<Contact> orig, DirectoryType subDirectoryType) throws XsiException {
		// The enterprise type is handed to the fuller parser. Every other type reads only a name
		// and a number per entry, using the root and entry tags that the given DirectoryType
		// reports.
		if (DirectoryType.ENTERPRISE.equals(subDirectoryType)) {
			return parseEnterpriseDirectory(xml, orig);
		}
		
		XmlPullParser xpp = createParser(xml);

		String currentTag = null;
		boolean bProperXml = false;
		String currentTotal = null;
		boolean bProperXmlEntryDetail = false;
		Contact temp = new Contact();
		// One name element fills both the first name and the display name of the contact when the
		// entry closes.
		String name = null;
		boolean hasException = false;

		try {
			int eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					currentTag = xpp.getName();
					// The tags come from the passed type, so subDirectoryType must not be null
					// once this point is reached.
					if (subDirectoryType.getMainTag().equals(currentTag)) {
						bProperXml = true;
					} else if (subDirectoryType.getEntryTag().equals(currentTag)) {
						bProperXmlEntryDetail = true;
					}
				} else if (eventType == XmlPullParser.TEXT) {
					if (bProperXml) {
						if ("totalAvailableRecords".equals(currentTag)) {
							// Handled the same way as in the enterprise parser: the last total
							// under the root wins, and an empty or absent one yields 0.
							currentTotal = xpp.getText();
						}
						if (bProperXmlEntryDetail) {
							if ("name".equals(currentTag)) {
								name = xpp.getText();
							} else if ("number".equals(currentTag)) {
								temp.setNumber(xpp.getText());
							}
						}
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					if (bProperXml) {
						if (subDirectoryType.getEntryTag().equals(
								xpp.getName())) {
							// add contact to the result list
							temp.setFirstName(name);
							temp.setDisplayName(name);
							// Contacts are appended to the caller's list. As in the enterprise
							// parser, ones added before a failure stay there.
							orig.add(temp);
							temp = new Contact();
							name = null;

						}
					}
					currentTag = null;
				}

				eventType = xpp.next();
			}
		} catch (Exception e) {
			AppLogger.logException(LOG_TAG, "parseDirTotalXmlResponse", e);
			hasException = true;


		}
		if (hasException) {
			throw new NetworkProblemException();
		} else {
			if (!bProperXml || TextUtils.isEmpty(currentTotal)) {
				return 0;
			} else {
				return Integer.valueOf(currentTotal);
			}
		}
	}

	/**
	 * Lists the user's conference bridges, one per userBridge element. A reply without the
	 * expected root gives an empty list. A parse failure throws NetworkProblemException and drops
	 * any bridges already read.
	 */
	public ArrayList<ConferenceBridge> parseConferenceBridges(Reader xml)
			throws XsiException {
		XmlPullParser xpp = createParser(xml);

		ArrayList<ConferenceBridge> conferenceBridgeDataArray = new ArrayList<ConferenceBridge>();

		String mainTag = "MeetMeConferencingUserBridges";
		String currentTag = null;
		boolean bProperXml = false;
		boolean hasException = false;

		String bridgeId = null;
		String name = null;
		String number = null;
		String extension = null;
		String bridgeUri = null;
		boolean isActive = false;

		try {
			int eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					currentTag = xpp.getName();
					if (mainTag.equals(currentTag)) {
						bProperXml = true;
					} else if ("userBridge".equals(currentTag)) {
						// All six fields are reset when a bridge opens, so a value missing from
						// one bridge is not carried over from the previous one. A missing isActive
						// becomes false.
						bridgeId = null;
						name = null;
						number = null;
						extension = null;
						bridgeUri = null;
						isActive = false;
					}
				} else if (eventType == XmlPullParser.TEXT) {
					if (bProperXml) {
						if ("bridgeId".equals(currentTag)) {
							bridgeId = xpp.getText();
						} else if ("name".equals(currentTag)) {
							name = xpp.getText();
						} else if ("phoneNumber".equals(currentTag)) {
							number = xpp.getText();
						} else if ("extension".equals(currentTag)) {
							extension = xpp.getText();
						} else if ("bridgeUri".equals(currentTag)) {
							bridgeUri = xpp.getText();
						} else if ("isActive".equals(currentTag)) {
							isActive = Boolean.parseBoolean(xpp.getText());
						}
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					if (bProperXml) {
						if ("userBridge".equals(xpp.getName())) {
							// A bridge object is built only when its element closes, from whatever
							// fields its children supplied, so any of the strings may be null.
							ConferenceBridge bridgeData = new ConferenceBridge(
									bridgeId, name, number, extension,
									bridgeUri, isActive);
							conferenceBridgeDataArray.add(bridgeData);
						}
					}
					currentTag = null;
				}
				eventType = xpp.next();
			}
		} catch (Exception e) {
			AppLogger.logException(LOG_TAG, "parseMeetMeConferenceBridgeData",
					e);
			hasException = true;


		}

		// A missing root is not an error here: the loop simply collects nothing and the empty list
		// is returned.
		if (hasException) {
			throw new NetworkProblemException();
		}
		return conferenceBridgeDataArray;
	}

	/**
	 * Lists the conferences of one bridge. The given bridge object is passed unchanged into every
	 * room built, which links each room to its bridge. Fields reset when each userConference opens
	 * and the room is created when it closes. A missing root gives an empty list, and a failure
	 * throws NetworkProblemException.
	 */
	public ArrayList<ConferenceRoomData> parseConferenceRooms(Reader xml,
			ConferenceBridge bridgeData) throws XsiException {
		XmlPullParser xpp = createParser(xml);

		ArrayList<ConferenceRoomData> conferenceRoomDataArray = new ArrayList<ConferenceRoomData>();

		String mainTag = "MeetMeConferencingUserConferences";
		String currentTag = null;
		boolean bProperXml = false;
		boolean hasException = false;

		String conferenceId = null;
		String title = null;
		String conferenceUri = null;
		boolean isActive = false;
		String startTime = null;
		String type = null;

		try {
			int eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					currentTag = xpp.getName();
					if (mainTag.equals(currentTag)) {
						bProperXml = true;
					} else if ("userConference".equals(currentTag)) {
						conferenceId = null;
						title = null;
						conferenceUri = null;
						startTime = null;
						type = null;
						isActive = false;
					}
				} else if (eventType == XmlPullParser.TEXT) {
					if (bProperXml) {
						if ("conferenceId".equals(currentTag)) {
							conferenceId = xpp.getText();
						} else if ("title".equals(currentTag)) {
							title = xpp.getText();
						} else if ("type".equals(currentTag)) {
							type = xpp.getText();
						} else if ("startTime".equals(currentTag)) {
							// The start time is stored as the raw text; no date parsing happens
							// here.
							startTime = xpp.getText();
						} else if ("conferenceUri".equals(currentTag)) {
							conferenceUri = xpp.getText();
						} else if ("isActive".equals(currentTag)) {
							isActive = Boolean.parseBoolean(xpp.getText());
						}
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					if (bProperXml) {
						if ("userConference".equals(xpp.getName())) {
							ConferenceRoomData roomData = new ConferenceRoomData(
									bridgeData, conferenceId, title, type,
									isActive, startTime, conferenceUri);
							conferenceRoomDataArray.add(roomData);
						}
					}
					currentTag = null;
				}
				eventType = xpp.next();
			}
		} catch (Exception e) {
			AppLogger.logException(LOG_TAG, "parseMeetMeConferenceBridgeData",
					e);
			hasException = true;


		}

		if (hasException) {
			throw new NetworkProblemException();
		}
		return conferenceRoomDataArray;
	}

	/**
	 * Reads the moderator and security pins into the given room; parse errors are only logged.
	 */
	public void parseConferencePins(Reader xml,
			ConferenceRoomData searchedRoom) {
		// createParser is called inside the try, so even a null reader or an error document is
		// only logged here. In that case the room is left as it was.
		try {
			XmlPullParser xpp = createParser(xml);

			String mainTag = "MeetMeConferencingConference";
			String currentTag = null;
			boolean bProperXml = false;

			String moderatorPin = null;
			String securityPin = null;

			int eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					currentTag = xpp.getName();
					if (mainTag.equals(currentTag)) {
						bProperXml = true;
					}
				} else if (eventType == XmlPullParser.TEXT) {
					if (bProperXml) {
						if ("moderatorPin".equals(currentTag)) {
							moderatorPin = xpp.getText();
						} else if ("securityPin".equals(currentTag)) {
							securityPin = xpp.getText();
						}
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					if (bProperXml) {
						// Both pins are written only when the root closes. A failure before that
						// point leaves the room's earlier pins in place, and a pin missing from
						// the reply is set to null.
						if (mainTag.equals(xpp.getName())) {
							searchedRoom.setModeratorPin(moderatorPin);
							searchedRoom.setSecurityPin(securityPin);
						}
					}
					currentTag = null;
				}
				eventType = xpp.next();
			}
		} catch (Exception e) {
			AppLogger.logException(LOG_TAG, "parseMeetMeConferenceBridgeData",
					e);


		}
	}

	/**
	 * Reads one forwarding-type setting. The type code decides both the root element expected and
	 * which number element counts. Only codes 201 to 204 take forwardToPhoneNumber, and only 205
	 * takes remoteOfficeNumber. A missing root or any failure throws NetworkProblemException. The
	 * result always carries a ring count, defaulting to 3.
	 */
	public CallForwardNoAnswer parseCallForward(Reader xml, int type)
			throws XsiException {
		XmlPullParser xpp = createParser(xml);

		CallForwardNoAnswer callForwardData = null;

		// The expected root is whatever CallTypes.getServiceTag returns for this code. If no
		// element has that name, the result stays null and the call throws.
		String mainTag = CallTypes.getServiceTag(type);

		try {
			int eventType = xpp.getEventType();
			String currentTag = null;
			boolean bProperXml = false;

			boolean bEnabled = false;
			boolean bRingSplash = false;
			String tn = null;
			// This default is kept unless the type is 202 and the reply has numberOfRings.
			int nbRings = 3;

			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					currentTag = xpp.getName();
					if (mainTag.equals(currentTag)) {
						bProperXml = true;
					}
				} else if (eventType == XmlPullParser.TEXT) {
					if (bProperXml) {

						if ("forwardToPhoneNumber".equals(currentTag)) {
							// For codes outside 201 to 205, tn stays null and the result is built
							// with no number.
							if (type == 201
									|| type == 202
									|| type == 203
									|| type == 204) {
								tn = xpp.getText();
							}
						} else if ("remoteOfficeNumber".equals(currentTag)) {
							if (type == 205) {
								tn = xpp.getText();
							}
						} else if ("numberOfRings".equals(currentTag)) {
							if (type == 202) {
								String sNbRings = xpp.getText();
								// A non-numeric count makes Integer.parseInt throw, and the catch
								// turns that into NetworkProblemException.
								nbRings = Integer.parseInt(sNbRings);
							}
						} else if ("active".equals(currentTag)) {
							bEnabled = (Boolean.parseBoolean(xpp.getText()));
						} else if ("ringSplash".equals(currentTag)) {
							bRingSplash = (Boolean.parseBoolean(xpp.getText()));
						}
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					currentTag = null;
				}
				eventType = xpp.next();
			}

			// The result is only built after the whole document has been read, from the last value
			// seen for each field.
			if (bProperXml) {
				callForwardData = new CallForwardNoAnswer(bEnabled, tn,
						bRingSplash, nbRings);
			}
		} catch (Exception e) {
			AppLogger.logException(LOG_TAG, "parseServicesXmlResponse", e);
			callForwardData = null;

		}
		if (callForwardData == null) {
			throw new NetworkProblemException();
		}
		AppLogger.logDebug(LOG_TAG, "parseServicesXmlResponse#finished");
		return callForwardData;
	}

	/**
	 * Lists voicemail messages as CallLogEntry objects. A null reader returns null without an
	 * exception; otherwise a reply without the root, or any failure, throws
	 * NetworkProblemException. Each message is stored only when the next messageInfo starts or the
	 * document ends. For that reason its fields live in locals and are reset whenever a new
	 * message opens.
	 */
	public ArrayList<CallLogEntry> parseVoiceMessages(Reader xml)
			throws XsiException {
		ArrayList<CallLogEntry> voiceMessagesData = null;
		if (xml == null) {
			voiceMessagesData = null;
		} else {
			XmlPullParser xpp = createParser(xml);
			voiceMessagesData = new ArrayList<CallLogEntry>();
			try {
				String currentTag = null;
				boolean bProperXml = false;

				boolean bProperXmlList = false;
				boolean bProperXmlMessageInfo = false;

				String id = null;
				Date time = null;
				long duration = -1;

				String callingPartyName = null;
				String callingPartyPhone = null;
				String userId = null;

				// The default type code for a message, replaced by 512 or 1024 when a video or fax
				// element closes inside it.
				int type = 256;
				boolean read = false;
				boolean urgent = false;
				boolean confidential = false;

				int eventType = xpp.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT) {

					if (eventType == XmlPullParser.START_TAG) {
						currentTag = xpp.getName();
						if ("VoiceMessagingMessages".equals(currentTag)) {
							bProperXml = true;
						} else if ("messageInfoList".equals(currentTag)) {
							bProperXmlList = true;
							bProperXmlMessageInfo = false;
						} else if ("messageInfo".equals(currentTag)) {
							// Opening a message first stores the previous one, if there is one, so
							// the stored values belong to the message that just ended.
							if (bProperXmlMessageInfo) {
								
								CallLogEntry temp = new CallLogEntry();
								temp.setId(id);
								temp.setTime(time);
								temp.setName(callingPartyName);
								temp.setNumber(callingPartyPhone);
								temp.setType(type);
								temp.setRead(read);
								temp.setVmDuration(duration);
			  					temp.setUserId(userId);
			  					temp.setUrgent(urgent);
			  					temp.setConfidential(confidential);
								
								voiceMessagesData.add(temp);

							}
							// The flag means a message has opened, so the one in progress is still
							// owed to the list after the loop.
							bProperXmlMessageInfo = true;
							id = null;
							time = null;
							callingPartyName = null;
							callingPartyPhone = null;

							type = 256;
							duration = -1;
							userId = null;

							read = false;
							urgent = false;
							confidential = false;
						}
					} else if (eventType == XmlPullParser.TEXT) {

						// Text is read only inside the message list of a proper root. Separate if
						// statements are used here, but only one can match because currentTag has
						// one value.
						if (bProperXml && bProperXmlList) {

							if ("messageId".equals(currentTag)) {
								id = xpp.getText();
								// Only the part after the last slash is kept. For example,
								// "a/b/42" gives ind 4 and becomes "42". A value without a slash,
								// or one ending in a slash, is kept whole.
								int ind = id.lastIndexOf("/") + 1;
								if (ind > 0 && ind != id.length()) {
									id = id.substring(ind);
								}
							}
							if ("time".equals(currentTag)) {
								// The time element holds epoch milliseconds, and Long.parseLong
								// throws on anything else, which ends in NetworkProblemException.
								time = new Date(Long.parseLong(xpp.getText()));
							}
							if ("address".equals(currentTag)) {
								// The tel: and sip: prefixes are removed wherever they occur. For
								// example, "sip:1234@host" becomes "1234".
								callingPartyPhone = xpp.getText().replace(
										"tel:", "");
								callingPartyPhone = callingPartyPhone.replace(
										"sip:", "");
								// Whatever follows the "@" is dropped. An address with no "@"
								// is kept as it is.
								int atIndex = callingPartyPhone.indexOf("@");
								if (atIndex >= 0) {
									callingPartyPhone = callingPartyPhone
											.substring(0, atIndex);
								}
							}
							if ("userId".equals(currentTag)) {
								userId = xpp.getText();
							}
							if ("name".equals(currentTag)) {
								callingPartyName = xpp.getText();
							}
							if ("duration".equals(currentTag)) {
								duration = Long.parseLong(xpp.getText());
							}
						}
					} else if (eventType == XmlPullParser.END_TAG) {
						// The read, video, fax, urgent and confidential markers carry no text, so
						// the fact that the element occurs at all is the value. They are picked up
						// from the end tag and apply to the message currently open.
						currentTag = xpp.getName();
						if ("read".equals(currentTag)) {
							read = true;
						}
						if ("video".equals(currentTag)) {
							type = 512;
						}
						if ("fax".equals(currentTag)) {
							type = 1024;
						}
						if ("urgent".equals(currentTag)) {
							urgent = true;
						}
						if ("confidential".equals(currentTag)) {
							confidential = true;
						}
						currentTag = null;
					}
					eventType = xpp.next();
				}

				// The last message has no following messageInfo to trigger its storage, so it is
				// added here. A list with no messages adds nothing.
				if (bProperXml) {
					if (bProperXmlList && bProperXmlMessageInfo) {
						
						CallLogEntry temp = new CallLogEntry();
						temp.setId(id);
						temp.setTime(time);
						temp.setName(callingPartyName);
						temp.setNumber(callingPartyPhone);
						temp.setType(type);
						temp.setRead(read);
						temp.setVmDuration(duration);
	  					temp.setUserId(userId);
	  					temp.setUrgent(urgent);
	  					temp.setConfidential(confidential);
						
						voiceMessagesData.add(temp);

					}
				} else {
					voiceMessagesData = null;
				}
			} catch (Exception e) {
				AppLogger.logException(LOG_TAG, "parseVoiceMessagesRequest", e);
				voiceMessagesData = null;

			}
			if (voiceMessagesData == null) {
				throw new NetworkProblemException();
			}
			AppLogger.logDebug(LOG_TAG, "parseVoiceMessagesRequest#finished");
		}

		return voiceMessagesData;
	}

	/**
	 * Returns the decoded audio bytes of one voicemail message. A null reader returns null without
	 * an exception. If the root or the content element is missing, or decoding fails,
	 * NetworkProblemException is thrown. Only the last content text under the root is used.
	 */
	public byte[] parseVoiceMessageData(Reader xml) throws XsiException {
		byte[] voiceMessagesData = null;
		if (xml == null) {
			voiceMessagesData = null;
		} else {
			XmlPullParser xpp = createParser(xml);
			try {
				String currentTag = null;
				boolean bProperXml = false;

				String base64Data = null;

				int eventType = xpp.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT) {
					if (eventType == XmlPullParser.START_TAG) {
						currentTag = xpp.getName();
						if ("VoiceMessage".equals(currentTag)) {
							bProperXml = true;
						}
					} else if (eventType == XmlPullParser.TEXT) {
						if (bProperXml) {
							if ("content".equals(currentTag)) {
								base64Data = xpp.getText();
							}
						}
					} else if (eventType == XmlPullParser.END_TAG) {
						currentTag = null;
					}
					eventType = xpp.next();
				}

				if (bProperXml && base64Data != null) {
					// Base64.decode with DEFAULT accepts line breaks in the text. Bad Base64 makes
					// it throw IllegalArgumentException, which the catch turns into
					// NetworkProblemException.
					voiceMessagesData = Base64.decode(base64Data, Base64.DEFAULT);
				} else {
					voiceMessagesData = null;
				}
			} catch (Exception e) {
				AppLogger.logException(LOG_TAG, "parseMessageDataRequest", e);
				voiceMessagesData = null;

			}
			if (voiceMessagesData == null) {
				throw new NetworkProblemException();
			}
			AppLogger.logDebug(LOG_TAG, "parseMessageDataRequest#finished");
		}

		return voiceMessagesData;
	}

	/**
	 * Answers whether the active flag is set for the service with the given code. The code selects
	 * the root element that must be present. A CallSettings2 object holds the flag only so it can
	 * be read back for the same code. A missing root or a failure throws NetworkProblemException,
	 * and a missing active element reads as false.
	 */
	public boolean parseServiceEnabled(Reader xml, int type)
			throws XsiException {
		XmlPullParser xpp = createParser(xml);

		CallSettings2 callSettingsData = new CallSettings2();

		try {
			String mainTag;
			// Only codes 205, 206 and 208 have a root name. Any other code expects the literal
			// name Unknown and so throws unless the reply really has such a root.
			if (type == 205) {
				mainTag = "RemoteOffice";
			} else if (type == 206) {
				mainTag = "BroadWorksAnywhere";
			} else if (type == 208) {
				mainTag = "BroadWorksMobility";
			} else {
				mainTag = "Unknown";
			}

			int eventType = xpp.getEventType();

			String currentTag = null;

			boolean bProperXml = false;

			boolean bEnabled = false;

			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					currentTag = xpp.getName();
					if (mainTag.equals(currentTag)) {
						bProperXml = true;
					}
				} else if (eventType == XmlPullParser.TEXT) {
					if (bProperXml) {
						// The last active element anywhere under the root decides the answer.
						if ("active".equals(currentTag)) {
							bEnabled = (Boolean.parseBoolean(xpp.getText()));
						}
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					currentTag = null;
				}
				eventType = xpp.next();
			}

			if (bProperXml) {
				callSettingsData.setFeatureEnabled(type, bEnabled);
			} else {
				callSettingsData = null;
			}
		} catch (Exception e) {
			AppLogger.logException(LOG_TAG,
					"parseBroadWorksEnabledServicesXmlResponse", e);
			callSettingsData = null;
		}
		if (callSettingsData == null) {
			throw new NetworkProblemException();
		}
		AppLogger.logDebug(LOG_TAG,
				"parseBroadWorksEnabledServicesXmlResponse#finished");

		return callSettingsData != null ? callSettingsData.isFeatureEnabled(type) : false;
	}

	/**
	 * Reads the locations set up for reaching the user at other numbers, plus the setting that
	 * alerts all locations on click-to-dial calls. Each location is stored when the next one opens
	 * or the document ends. Everything inside criteriaActivations is skipped. After parsing, the
	 * settings are marked enabled when at least one location is active. A missing root or any
	 * failure throws NetworkProblemException.
	 */
	public AnywhereSettings parseBroadWorksAnywhere(Reader xml)
			throws XsiException {
		XmlPullParser xpp = createParser(xml);

		AnywhereSettings bwAnywhereData = new AnywhereSettings();
		// The list is set before parsing so that getAnywhereLocations returns the same list object
		// that the loop adds to.
		bwAnywhereData.setAnywhereLocations(new ArrayList<AnywhereLocation>());

		try {
			int eventType = xpp.getEventType();
			String currentTag = null;
			boolean bProperXml = false;

			boolean bProperXmlLocations = false;
			boolean bProperXmlLocation = false;

			boolean bFeatureActive = false;
			String description = null;
			String tn = null;
			boolean bActive = false;

			boolean isInCriteriaActivations = false;

			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					currentTag = xpp.getName();

					if ("BroadWorksAnywhere".equals(currentTag)) {
						bProperXml = true;
					} else if ("locations".equals(currentTag)) {
						bProperXmlLocations = true;
						bProperXmlLocation = false;
					} else if ("location".equals(currentTag)) {
						// As with voicemail messages, a location is stored only once the next one
						// opens. The fields are then cleared for the new location.
						if (bProperXmlLocation) {
							AnywhereLocation temp;

							temp = new AnywhereLocation();
							if (description != null) {
								temp.setDescription(description);
							}
							if (tn != null) {
								temp.setPhoneNumber(tn);
							}
							temp.setActive(bActive);

							bwAnywhereData.getAnywhereLocations().add(temp);
						}

						bProperXmlLocation = true;
						description = null;
						tn = null;
						bActive = false;
					} else if ("criteriaActivations".equals(currentTag)) {
						isInCriteriaActivations = true;
					}
				} else if (eventType == XmlPullParser.TEXT) {
					if (bProperXml) {
						// Criteria activations are not parsed.
						if (!isInCriteriaActivations) {
							// This flag is read anywhere under the root outside the criteria
							// block, so it is taken even when it appears before the locations
							// list.
							if ("alertAllLocationsForClickToDialCalls"
									.equals(currentTag)) {
								bFeatureActive = (Boolean.parseBoolean(xpp
										.getText()));
							}
							// Location fields are read only after the locations list has opened.
							if (bProperXmlLocations) {
								if ("description".equals(currentTag)) {
									description = xpp.getText();
								}
								if ("phoneNumber".equals(currentTag)) {
									tn = xpp.getText();
								}
								if ("active".equals(currentTag)) {
									bActive = (Boolean.parseBoolean(xpp
											.getText()));
								}
							}
						}
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					// Unlike most parsers here, the end tag's own name is checked, so the criteria
					// block is left exactly when it closes.
					currentTag = xpp.getName();
					if ("criteriaActivations".equals(currentTag)) {
						isInCriteriaActivations = false;
					}
					currentTag = null;
				}
				eventType = xpp.next();
			}

			if (bProperXml) {
				bwAnywhereData.setAlertAllLocations(bFeatureActive);

				// Stores the final location, which has no following location to trigger its
				// storage.
				if (bProperXmlLocation) {
					AnywhereLocation temp;
					temp = new AnywhereLocation();
					if (description != null) {
						temp.setDescription(description);
					}
					if (tn != null) {
						temp.setPhoneNumber(tn);
					}
					temp.setActive(bActive);

					bwAnywhereData.getAnywhereLocations().add(temp);
				}
			} else {
				bwAnywhereData = null;
			}
		} catch (Exception e) {
			AppLogger.logException(LOG_TAG,
					"parseBroadWorksAnywhereServicesXmlResponse", e);
			bwAnywhereData = null;
		}
		if (bwAnywhereData == null) {
			throw new NetworkProblemException();
		}
		// The overall flag is derived rather than read. For example, with two locations where only
		// the second is active, the loop stops at the second one and enabled becomes true. With no
		// locations, enabled stays false.
		boolean enabled = false;
		for (AnywhereLocation data : bwAnywhereData.getAnywhereLocations()) {
			if (data.isActive()) {
				enabled = true;
				break;
			}
		}
		bwAnywhereData.setEnabled(enabled);
		AppLogger.logDebug(LOG_TAG,
				"parseBroadWorksAnywhereServicesXmlResponse#finished");
		return bwAnywhereData;
	}

	/**
	 * Reads one location's full settings, including its call-control options. Text inside a
	 * criteriaActivation element is ignored, so its description or phone number cannot overwrite
	 * the location's own values. A missing root or a failure throws NetworkProblemException. Flags
	 * missing from the reply are set to false, and a missing description or number leaves that
	 * setter uncalled.
	 */
	public AnywhereLocation parseBroadWorksAnywhereLocation(Reader xml)
			throws XsiException {
		XmlPullParser xpp = createParser(xml);

		AnywhereLocation bwAnywhereLocData = new AnywhereLocation();

		try {
			int eventType = xpp.getEventType();
			String currentTag = null;

			boolean bProperXml = false;

			String description = null;
			String tn = null;
			boolean bActive = false;
			boolean bCallControl = false;
			boolean bUseDiversionInhibitor = false;
			boolean bAnswerConf = false;
			boolean isInCriteriaActivation = false;

			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					currentTag = xpp.getName();

					if ("BroadWorksAnywhereLocation".equals(currentTag)) {
						bProperXml = true;
					} else if ("criteriaActivation".equals(currentTag)) {
						isInCriteriaActivation = true;
					}
				} else if (eventType == XmlPullParser.TEXT) {
					if (bProperXml) {
						// Criteria activations are not parsed.
						if (!isInCriteriaActivation) {
							if ("description".equals(currentTag)) {
								description = xpp.getText();
							}
							if ("phoneNumber".equals(currentTag)) {
								tn = xpp.getText();
							}
							if ("active".equals(currentTag)) {
								bActive = (Boolean.parseBoolean(xpp.getText()));
							}
							if ("broadworksCallControl".equals(currentTag)) {
								bCallControl = (Boolean.parseBoolean(xpp
										.getText()));
							}
							if ("useDiversionInhibitor".equals(currentTag)) {
								bUseDiversionInhibitor = (Boolean
										.parseBoolean(xpp.getText()));
							}
							if ("answerConfirmationRequired"
									.equals(currentTag)) {
								bAnswerConf = (Boolean.parseBoolean(xpp
										.getText()));
							}
						}
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					// The end tag's name is compared here, so only a closing criteriaActivation
					// leaves the ignored section.
					currentTag = xpp.getName();
					if ("criteriaActivation".equals(currentTag)) {
						isInCriteriaActivation = false;
					}
					currentTag = null;
				}
				eventType = xpp.next();
			}

			if (bProperXml) {
				if (description != null) {
					bwAnywhereLocData.setDescription(description);
				}
				if (tn != null) {
					bwAnywhereLocData.setPhoneNumber(tn);
				}
				bwAnywhereLocData.setActive(bActive);
				bwAnywhereLocData.setHasCallControl(bCallControl);
				bwAnywhereLocData.setUsingDiversionInhibitor(bUseDiversionInhibitor);
				bwAnywhereLocData.setHasAnswerConfirmation(bAnswerConf);
			} else {
				bwAnywhereLocData = null;
			}
		} catch (Exception e) {
			AppLogger.logException(LOG_TAG, "cannot parse BroadWorksAnywhereLoc", e);
			bwAnywhereLocData = null;
		}
		if (bwAnywhereLocData == null) {
			throw new NetworkProblemException();
		}
		AppLogger.logDebug(LOG_TAG, "parseBroadWorksAnywhereLocServicesXmlResponse#finished");
		return bwAnywhereLocData;
	}

	/**
	 * Lists the services assigned to the user. Every name under the root is kept in order in
	 * serviceNames, duplicates included. Names that CallTypes maps to a code also mark that code
	 * as supported. A missing root or a failure throws NetworkProblemException.
	 */
	public CallSettings2 parseServices(Reader xml) throws XsiException {
		XmlPullParser xpp = createParser(xml);

		CallSettings2 callSettingsData = new CallSettings2();
		
		try {
			ArrayList<String> serviceNames = new ArrayList<String>();

			int eventType = xpp.getEventType();
			String currentTag = null;
			boolean bProperXml = false;

			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					currentTag = xpp.getName();
					if ("Services".equals(currentTag)) {
						bProperXml = true;
					} else if ("service".equals(currentTag)) {
					}
				} else if (eventType == XmlPullParser.TEXT) {
					if (bProperXml) {
						if ("name".equals(currentTag)) {
							String currentName = xpp.getText();
							if (currentName != null) {
								serviceNames.add(currentName);
								// A name with no known code gives null and only goes into the name
								// list, not the supported flags.
								Integer serviceCode = CallTypes.getServiceCode(currentName);
								if (serviceCode != null) {
									callSettingsData.setFeatureSupported(serviceCode,
											true);
								}
							}
						}
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					currentTag = null;
				}
				eventType = xpp.next();
			}

			if (bProperXml) {
				callSettingsData.setServiceNames(serviceNames);
			} else {
				callSettingsData = null;
			}
		} catch (Exception e) {
			AppLogger.logException(LOG_TAG, "parseServicesXmlResponse", e);
			callSettingsData = null;
		}
		if (callSettingsData == null) {
			throw new NetworkProblemException();
		}
		AppLogger.logDebug(LOG_TAG, "parseServicesXmlResponse#finished");
		return callSettingsData;
	}

	/**
	 * Parses call session information.
	 * 
	 * @throws NetworkProblemException
	 */
	public String parseCallSessionNumber(Reader xml) throws XsiException {
		// Returns the text of the first imrn element's last text event, which is the only value
		// read from the reply. The element itself acts as the root check, so it may sit at any
		// depth.
		XmlPullParser xpp = createParser(xml);
		String callPartyNumber = null;

		try {
			boolean bProperXml = false;
			int eventType = xpp.getEventType();
			String currentTag = null;
			
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					currentTag = xpp.getName();
					if ("imrn".equals(currentTag)) {
						bProperXml = true;
					}
				} else if (eventType == XmlPullParser.TEXT) {
					if (bProperXml) {
						if ("imrn".equals(currentTag)) {
							callPartyNumber = xpp.getText();
						}
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					currentTag = null;
				}
				eventType = xpp.next();
			}

			if (!bProperXml || callPartyNumber == null) {

				// This throw happens inside the try, so it is caught just below. It is logged like
				// any other failure and replaced by a new NetworkProblemException.
				throw new NetworkProblemException();
			}
		} catch (Exception e) {
			AppLogger.logException(LOG_TAG, "Cannot parse call session response!", e);
			throw new NetworkProblemException();
		}
		return callPartyNumber;
	}

	/**
	 * Parses the xsi response will throw exception if invalid.
	 * 
	 * @param xml
	 * @throws NetworkProblemException
	 */
	public void validateResponse(Reader xml) throws XsiException {
		// Only the first event of the document is read. The method therefore rejects a null
		// reader, a parser set-up failure, an html page or an ErrorInfo reply, and otherwise
		// returns without reading the rest of the body.
		createParser(xml);
	}

	/**
	 * Parses call start response with CallData.
	 * 
	 * @param xml
	 * @return CallStartData object.
	 * @throws NetworkProblemException
	 */
	public CallStartData parseCallStart(Reader xml) throws XsiException {
		// Only the CallStartInfo root is required. A reply with that root but without callId or
		// externalTrackingId returns null for the missing one rather than failing.
		XmlPullParser xpp = createParser(xml);
		String callId = null;
		String extTrackingId = null;

		try {
			boolean bProperXml = false;
			int eventType = xpp.getEventType();
			String currentTag = null;

			
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					currentTag = xpp.getName();
					if ("CallStartInfo".equals(currentTag)) {
						bProperXml = true;
					}
				} else if (eventType == XmlPullParser.TEXT) {
					if (bProperXml) {
						if ("callId".equals(currentTag)) {
							callId = xpp.getText();
						} else if ("externalTrackingId".equals(currentTag)) {
							extTrackingId = xpp.getText();
						}
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					currentTag = null;
				}
				eventType = xpp.next();
			}

			if (!bProperXml) {

				throw new NetworkProblemException();
			}
		} catch (Exception e) {
			AppLogger.logException(LOG_TAG, "Cannot parse call start response!", e);
			throw new NetworkProblemException();
		}
		return new CallStartData(callId, extTrackingId);
	}

	/**
	 * Walks the device list with nested loops that call next() themselves, instead of the single
	 * event loop used elsewhere. Each start tag met by the outer loop starts one device. The inner
	 * loop then reads that device's child elements until the closing accessDevice tag. Any failure
	 * discards the whole list and throws NetworkProblemException.
	 */
	public ArrayList<DeviceSettings> parseAccessDevices(Reader xml) throws XsiException {
		ArrayList<DeviceSettings> accessDevices = new ArrayList<DeviceSettings>();
		XmlPullParser xpp = createParser(xml);
		try {
			int eventType = xpp.getEventType();
			// The parser already stands on the root start tag that createParser advanced to, so
			// the outer loop compares against the root name from the start.
			String currentTag = xpp.getName();
			DeviceSettings accessDevice;
			// The outer loop ends only on the closing AccessDevices tag; END_DOCUMENT is not
			// checked here.
			while (!(eventType == XmlPullParser.END_TAG && "AccessDevices"
					.equals(currentTag))) {
				eventType = xpp.next();
				// getName returns null for TEXT events, so whitespace between devices never
				// matches a tag name below.
				currentTag = xpp.getName();
				// Any start tag at this level is taken as a new device, and the device is added
				// once its accessDevice end tag is reached.
				if (eventType == XmlPullParser.START_TAG) {
					accessDevice = new DeviceSettings();
					while (!(eventType == XmlPullParser.END_TAG && "accessDevice"
							.equals(currentTag))) {
						if ("deviceName".equals(currentTag)
								&& eventType == XmlPullParser.START_TAG) {
							// Each field follows the same steps: move from the start tag to its
							// text, store the text, then move on to the end tag. An empty element
							// gives an END_TAG instead of TEXT, so the setter is skipped and the
							// value stays unset.
							eventType = xpp.next();
							if (eventType == XmlPullParser.TEXT) {
								accessDevice.setDeviceName(xpp.getText());
								eventType = xpp.next();
							}
						} else if ("deviceLevel".equals(currentTag)
								&& eventType == XmlPullParser.START_TAG) {
							eventType = xpp.next();
							if (eventType == XmlPullParser.TEXT) {
								accessDevice.setDeviceLevel(xpp.getText());
								eventType = xpp.next();
							}

						} else if ("deviceType".equals(currentTag)
								&& eventType == XmlPullParser.START_TAG) {
							eventType = xpp.next();
							if (eventType == XmlPullParser.TEXT) {
								accessDevice.setDeviceType(xpp.getText());
								eventType = xpp.next();
							}

						} else if ("endpointType".equals(currentTag)
								&& eventType == XmlPullParser.START_TAG) {
							eventType = xpp.next();
							if (eventType == XmlPullParser.TEXT) {
								accessDevice.setEndpointType(xpp.getText());
								eventType = xpp.next();
							}

						} else if ("deviceLinePort".equals(currentTag)
								&& eventType == XmlPullParser.START_TAG) {
							eventType = xpp.next();
							if (eventType == XmlPullParser.TEXT) {
								accessDevice.setDeviceLinePort(xpp.getText());
								eventType = xpp.next();
							}

						} else if ("deviceTypeUrl".equals(currentTag)
								&& eventType == XmlPullParser.START_TAG) {
							eventType = xpp.next();
							if (eventType == XmlPullParser.TEXT) {
								accessDevice.setDeviceTypeUrl(xpp.getText());
								eventType = xpp.next();
							}

						} else if ("deviceUserNamePassword".equals(currentTag)
								&& eventType == XmlPullParser.START_TAG) {
							// The credentials sit one level deeper. This nested loop reads the
							// user name and password until the credentials element closes, and
							// then control returns to the device loop.
							while (!(eventType == XmlPullParser.END_TAG && "deviceUserNamePassword"
									.equals(currentTag))) {
								eventType = xpp.next();
								currentTag = xpp.getName();
								if ("userName".equals(currentTag)
										&& eventType == XmlPullParser.START_TAG) {
									eventType = xpp.next();
									if (eventType == XmlPullParser.TEXT) {
										accessDevice.setUserName(xpp.getText());
										eventType = xpp.next();
									}

								} else if ("password".equals(currentTag)
										&& eventType == XmlPullParser.START_TAG) {
									eventType = xpp.next();
									if (eventType == XmlPullParser.TEXT) {
										accessDevice.setPassword(xpp.getText());
										eventType = xpp.next();
									}
								}

							}
						}
						// Moves past the field just handled. The name is refreshed so the loop
						// condition can see the closing accessDevice tag.
						eventType = xpp.next();
						currentTag = xpp.getName();
					}
					accessDevices.add(accessDevice);
				}

			}
		} catch (Exception e) {
			AppLogger.logException(LOG_TAG, "Cannot parse device response!", e);
			accessDevices = null;
		}
		if (accessDevices == null) {
			throw new NetworkProblemException();
		}
		return accessDevices;
	}

	/**
	 * Returns the text of the last token element found, or null if there is none. Unlike most
	 * parsers here, a parse failure after the parser is created is logged and returns null instead
	 * of throwing. createParser can still throw for a null reader or an error reply.
	 */
	public String parseDeviceToken(Reader xml) throws XsiException {

		XmlPullParser xpp = createParser(xml);
		String token = null;
		try {
			int eventType = xpp.getEventType();

			boolean isRightTag = false;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {

					String tagName = xpp.getName();
					// Each start tag decides afresh whether the text that follows belongs to a
					// token, so only direct text of a token element is taken.
					isRightTag = "token".equals(tagName);

				} else if (eventType == XmlPullParser.TEXT && isRightTag) {
					token = xpp.getText();
				} else if (eventType == XmlPullParser.END_TAG) {
					// Clearing on every end tag stops the whitespace after a closing token from
					// replacing its value.
					isRightTag = false;
				}
				eventType = xpp.next();
			}
		} catch (Exception e) {
			AppLogger.logException(LOG_TAG, "Cannot parse device token", e);
			token = null;
		}
		AppLogger.logDebug(LOG_TAG, "parseDeviceTokenXmlResponse#finished");
		return token;
	}

	/**
	 * Returns the recording mode text. It requires both the CallRecording root and a recordingMode
	 * element, and otherwise throws NetworkProblemException. If several modes appear, the last
	 * text under the root wins.
	 */
	public String parseCallRecordingMode(Reader xml) throws XsiException {
		XmlPullParser xpp = createParser(xml);

		String recordingMode = null;

		try {
			int eventType = xpp.getEventType();
			String currentTag = null;
			boolean bProperXml = false;
			boolean bProperRecordingMode = false;

			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					currentTag = xpp.getName();
					if ("CallRecording".equals(currentTag)) {
						bProperXml = true;
					} else if ("recordingMode".equals(currentTag)) {
						bProperRecordingMode = true;
					}
				} else if (eventType == XmlPullParser.TEXT) {
					if (bProperXml) {
						if ("recordingMode".equals(currentTag)) {
							recordingMode = xpp.getText();
						}
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					currentTag = null;
				}
				eventType = xpp.next();
			}

			// bProperRecordingMode is set by the element's start tag, so an empty recordingMode
			// still passes this check. In that case no text was read, recordingMode is still null,
			// and the check below throws.
			if (!bProperXml || !bProperRecordingMode) {
				recordingMode = null;
			}
		} catch (Exception e) {
			AppLogger.logException(LOG_TAG, "Cannot parse call recording", e);
			recordingMode = null;
		}
		if (recordingMode == null) {
			throw new NetworkProblemException();
		}
		AppLogger.logDebug(LOG_TAG, "parseCallRecordingServicesXmlResponse#finished");
		
		return recordingMode;
	}

	/**
	 * Builds the list of feature access codes from name and code pairs. A code is only paired with
	 * a name seen earlier in the same featureAccessCode element. An empty result counts as a
	 * failure, so a reply with no usable pair throws NetworkProblemException just like a parse
	 * error does.
	 */
	public FeatureAccessCodes parseFeatureAccessCodes(Reader xml) throws XsiException {
		XmlPullParser xpp = createParser(xml);
		ArrayList<FeatureAccessCode> facList = new ArrayList<FeatureAccessCode>();
		try {
			int eventType = xpp.getEventType();
			boolean bProperXml = false;
			boolean bProperAccessCode = false;
			boolean bProperCodeName = false;
			boolean bProperCode = false;
			String currentTag = null;
			// Starting as empty strings only matters before the first pair; each pair overwrites
			// both values before it is stored.
			String codeName = "";
			String code = "";
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					currentTag = xpp.getName();
					if ("FAC".equals(currentTag)) {
						bProperXml = true;
						// A new root clears the element flag, so text is read only once a
						// featureAccessCode element has opened under it.
						bProperAccessCode = false;
					} else if ("featureAccessCode".equals(currentTag)) {
						bProperAccessCode = true;
					}
				} else if (eventType == XmlPullParser.TEXT) {
					if (bProperXml && bProperAccessCode) {
						if ("codeName".equals(currentTag)) {
							bProperCodeName = true;
							codeName = xpp.getText();
						} else if ("code".equals(currentTag)
								&& bProperCodeName == true) {
							// The code counts only after a name has been read. For example, name A
							// followed by code 11 forms a pair, while a code that comes before its
							// name is ignored.
							bProperCode = true;
							code = xpp.getText();
						}
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					currentTag = null;
				}
				// The pair check runs after every event, so a pair is stored as soon as its code
				// text is read. The flags then reset, so later text in the same element is ignored
				// until the next featureAccessCode opens.
				if (bProperXml && bProperAccessCode && bProperCodeName
						&& bProperCode) {
					FeatureAccessCode fac = new FeatureAccessCode(codeName, code);
					facList.add(fac);
					bProperAccessCode = false;
					bProperCodeName = false;
					bProperCode = false;
				}
				eventType = xpp.next();
			}

		} catch (Exception e) {
			AppLogger.logException(LOG_TAG, "Cannot parse FACs", e);
			// Clearing the list makes a failure end in the same empty-list exception below, so
			// partial results are never returned.
			facList.clear();
		}
		if (facList.isEmpty()) {
			throw new NetworkProblemException();
		}
		AppLogger.logDebug(LOG_TAG, "parseFACXmlResponse#finished");

		return new FeatureAccessCodes(facList);
	}

	/**
	 * Parses the user profile XML and returns a UserProfileData object.
	 * Throws NetworkProblemException on error.
	 */
	public UserProfileData parseUserProfile(Reader xml) throws XsiException {
		// Every field is taken from the last matching element anywhere under the Profile root, not
		// from a fixed path. For example, a second number element later in the reply replaces the
		// first as the user's own number. Fields missing from the reply are passed to the setters
		// as null, and the enterprise flag defaults to false.
		XmlPullParser xpp = createParser(xml);
		UserProfileData result = null;
		try {
			int eventType = xpp.getEventType();
			String currentTag = null;
			boolean bProperXml = false;
			// username
			String userId = null;
			String firstName = null;
			String lastName = null;
			String ownNumber = null;
			String groupId = null;
			String serviceProvider = null;
			String impId = null;
			String emailAddress = null; 
			String passwordExpiresDays = null; 
			String countryCode = null; 
			String nationalPrefix = null; 
			String extension = null; 
			String portalPasswordChange = null; 
			String registrations = null; 
			String fac = null;
			boolean bIsEnterprise = false;

			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					currentTag = xpp.getName();
					
					if ("Profile".equals(currentTag)) { /* check root tag */
						bProperXml = true;
					}
					if ("serviceProvider".equals(currentTag)) {
						// The enterprise flag comes from an attribute of the serviceProvider start
						// tag, compared without regard to case. A missing attribute keeps false.
						String isEnterpriseValue = xpp.getAttributeValue(null, "isEnterprise");
						if (isEnterpriseValue != null) {
							bIsEnterprise = "true".equalsIgnoreCase(isEnterpriseValue);
						}
					}
				} else if (eventType == XmlPullParser.TEXT) {
					if (bProperXml) {
						if ("userId".equals(currentTag)) {
							userId = xpp.getText();
						} else if ("firstName".equals(currentTag)) {
							firstName = xpp.getText();
						} else if ("lastName".equals(currentTag)) {
							lastName = xpp.getText();
						} else if ("number".equals(currentTag)) {
							ownNumber = xpp.getText();
						} else if ("groupId".equals(currentTag)) {
							groupId = xpp.getText();
						}else if ("serviceProvider".equals(currentTag)) {
							serviceProvider = xpp.getText();
						}else if ("passwordExpiresDays".equals(currentTag)) {
							passwordExpiresDays = xpp.getText();
						}else if ("impId".equals(currentTag)) {
							impId = xpp.getText();
						}else if ("emailAddress".equals(currentTag)) {
							emailAddress = xpp.getText();
						}else if ("countryCode".equals(currentTag)) {
							countryCode = xpp.getText();
						}else if ("nationalPrefix".equals(currentTag)) {
							nationalPrefix = xpp.getText();
						}else if ("extension".equals(currentTag)) {
							extension = xpp.getText();
						}else if ("portalPasswordChange".equals(currentTag)) {
							portalPasswordChange = xpp.getText();
						}else if ("registrations".equals(currentTag)) {
							registrations = xpp.getText();
						}else if ("fac".equals(currentTag)) {
							fac = xpp.getText();
						}
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					currentTag = null;
				}
				eventType = xpp.next();
			}
			// result stays null without the root, which leads to NetworkProblemException below.
			if (bProperXml) {
				result = new UserProfileData();
				result.setUserId(userId);
				result.setFirstName(firstName);
				result.setLastName(lastName);
				result.setOwnPhoneNumber(ownNumber);
				result.setGroupId(groupId);
				result.setServiceProvider(serviceProvider);
				result.setEnterprise(bIsEnterprise);
				result.setPasswordExpiresDays(passwordExpiresDays);
				result.setCountryCode(countryCode);
				result.setExtension(extension);
				result.setEmailAddress(emailAddress);
				result.setImpId(impId);
				result.setNationalPrefix(nationalPrefix);
				result.setPortalPasswordChange(portalPasswordChange);
				result.setFac(fac);	
				result.setRegistrations(registrations);
			}
		} catch (Exception e) {
			AppLogger.logException(LOG_TAG, "Cannot parse Profile", e);
			result = null;
		}

		if (result == null) {
			throw new NetworkProblemException();
		}
		return result;
	}

	/**
	 * Collects every call id under the Calls root in document order. A call element counts only
	 * after the root has opened. Each id is added when its callId element closes, and a missing
	 * root or any failure throws NetworkProblemException. A reply with the root but no calls gives
	 * an empty list.
	 */
	public CallIdList parseAllCalls(Reader xml) throws XsiException {
		XmlPullParser xpp = createParser(xml);

		CallIdList callsCallData = new CallIdList();
		// The list is set before parsing so ids can be appended through getCallIds as they close.
		callsCallData.setCallIds(new ArrayList<String>());
		
		try {
			int eventType = xpp.getEventType();
			String currentTag = null;
			boolean bProperXml = false;
			boolean bProperXmlCall = false;
			String callId = null;

			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					currentTag = xpp.getName();
					if ("Calls".equals(currentTag)) {
						bProperXml = true;
					} else if ("call".equals(currentTag)) {
						if (bProperXml) {
							bProperXmlCall = true;
						}
					}
				} else if (eventType == XmlPullParser.TEXT) {
					if (bProperXmlCall) {
						if ("callId".equals(currentTag)) {
							callId = xpp.getText();
						}
					}
				} else if (eventType == XmlPullParser.END_TAG) {

					// currentTag holds the last start tag, so the call flag clears only for an
					// empty call element. Each callId is added to the list when its element
					// closes.
					if ("call".equals(currentTag)) {
						bProperXmlCall = false;
					} else if ("callId".equals(currentTag) && callId != null) {
						callsCallData.getCallIds().add(callId);
						callId = null;
					}
					currentTag = null;
				}
				eventType = xpp.next();
			}

			if (bProperXml) {
				// Adds an id whose closing tag never reached the handler above, so no id that was
				// read is lost.
				if (callId != null) {
					callsCallData.getCallIds().add(callId);
				}
			} else {
				callsCallData = null;
			}
		} catch (Exception e) {
			AppLogger.logException(LOG_TAG, "parseRetreiveAllCallsXmlResponse", e);
			callsCallData = null;
		}
		if (callsCallData == null) {
			throw new NetworkProblemException();
		}
		AppLogger.logDebug(LOG_TAG, "parseRetreiveAllCallsXmlResponse#finished");
		return callsCallData;
	}

	/**
	 * Reads the remote party of one call into a DirectoryEntry. The root, Call, must appear, and a
	 * remoteParty element must open under it. A userDN value splits into number and extension;
	 * otherwise the address becomes the number. Without a remote party, or on any failure,
	 * NetworkProblemException is thrown.
	 */
	public DirectoryEntry parseCallDetails(Reader xml) throws XsiException {
		XmlPullParser xpp = createParser(xml);
		
		DirectoryEntry callsCallDetailsData = new DirectoryEntry();
		
		try {
			int eventType = xpp.getEventType();
			String currentTag = null;
			boolean bProperXml = false;
			boolean bProperXmlRemoteParty = false;
			String name = null;
			String address = null;
			String userDN = null;

			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					currentTag = xpp.getName();
					if ("Call".equals(currentTag)) {
						bProperXml = true;
					} else if ("remoteParty".equals(currentTag)) {
						if (bProperXml) {
							bProperXmlRemoteParty = true;
						}
					}
				} else if (eventType == XmlPullParser.TEXT) {
					// Name, address and userDN are only read while the remote-party flag is set,
					// so the same tag names elsewhere in the reply are ignored.
					if (bProperXmlRemoteParty) {
						if ("name".equals(currentTag)) {
							name = xpp.getText();
						}
						if ("address".equals(currentTag)) {
							address = xpp.getText();
						}
						if ("userDN".equals(currentTag)) {
							userDN = xpp.getText();
						}
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					// currentTag still holds the latest start tag here, so the flag is cleared
					// only when remoteParty closes with no child elements. For a remoteParty with
					// children the flag stays set, which is what the check after the loop relies
					// on.
					if ("remoteParty".equals(currentTag)) {
						bProperXmlRemoteParty = false;
					}
					currentTag = null;
				}
				eventType = xpp.next();
			}

			if (bProperXml && bProperXmlRemoteParty) {

				callsCallDetailsData.setName(name);
				if (!TextUtils.isEmpty(userDN)) {
					// userDN is split on semicolons, and the first two parts become the number and
					// extension. For example, "5551234;77" gives number 5551234 and extension 77.
					// Any error from this step is caught below and becomes
					// NetworkProblemException.
					String[] tempNumber = userDN.split(";");
					callsCallDetailsData.setNumber(tempNumber[0]);
					callsCallDetailsData.setExtension(tempNumber[1]);
				} else {
					callsCallDetailsData.setNumber(address);
				}

			} else {
				callsCallDetailsData = null;
			}
		} catch (Exception e) {
			AppLogger.logException(LOG_TAG, "parseRetreiveCallDetailsXmlResponse", e);
			callsCallDetailsData = null;
		}
		if (callsCallDetailsData == null) {
			throw new NetworkProblemException();
		}
		AppLogger.logDebug(LOG_TAG, "parseRetreiveCallDetailsXmlResponse#finished");
		return callsCallDetailsData;
	}


	/**
	 * Reads the server's baseline version and its list of patched commands. The baseline must be
	 * inside commands inside the Versions root, or the call throws NetworkProblemException. Each
	 * patched command carries its uri and the versions listed for it. Each version carries its
	 * value and the features listed under it.
	 */
	public ProtocolVersion parseServerVersion(Reader xml) throws XsiException {
		XmlPullParser xpp = createParser(xml);
		String version = null;
		ArrayList<ServerCommand> patchedCommands = new ArrayList<ServerCommand>();
		try {
			int eventType = xpp.getEventType();
			boolean isProperMainTag = false;
			boolean isProperSecondaryTag = false;
			boolean isProperBaselineTag = false;
			boolean isInPatchedCommand = false;
			boolean isInVersion = false;

			String uri = null;
			// Created when a patched command opens and handed to its ServerCommand when it closes.
			ArrayList<CommandVersion> commandVersions = null; // Holds all
																// versions in
																// one patched
																// command
			String patchedVersion = null; // The name/value of the version
			// Created when a version opens inside a patched command. When the version closes, it
			// is stored with that version's value.
			ArrayList<String> patchedFeatures = null; // Holds all the features
														// in one patched
														// version

			String currentTag = null;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					currentTag = xpp.getName();
					if ("Versions".equals(currentTag)) {
						isProperMainTag = true;
					} else if ("commands".equals(currentTag)) {
						// Each level counts only when its parent level was seen, so baseline text
						// outside commands inside Versions is not taken.
						if (isProperMainTag) {
							isProperSecondaryTag = true;
						}
					} else if ("baseline".equals(currentTag)) {
						if (isProperSecondaryTag) {
							isProperBaselineTag = true;
						}
					} else if ("patchedCommand".equals(currentTag)) {
						if (isProperSecondaryTag) {
							isInPatchedCommand = true;
							commandVersions = new ArrayList<CommandVersion>();
						}
					} else if ("version".equals(currentTag)) {
						if (isInPatchedCommand) {
							isInVersion = true;
							patchedFeatures = new ArrayList<String>();
						}
					}
				} else if (eventType == XmlPullParser.TEXT) {
					// The baseline text is taken once the nested baseline flag is set. That flag
					// is never cleared, so a later baseline element in the reply replaces the
					// value.
					if ("baseline".equals(currentTag)) {
						if (isProperBaselineTag) {
							version = xpp.getText();
						}
					} else if ("uri".equals(currentTag)) {
						if (isInPatchedCommand) {
							uri = xpp.getText();
						}
					} else if ("value".equals(currentTag)) {
						if (isInVersion) {
							patchedVersion = xpp.getText();
						}
					} else if ("feature".equals(currentTag)) {
						if (isInVersion == true) {
							// Features are only collected while a version inside a patched command
							// is open.
							patchedFeatures.add(xpp.getText());
						}
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					currentTag = xpp.getName();
					// A patched command is kept only if it had a uri. Its fields and flag are then
					// cleared whether or not it was kept.
					if ("patchedCommand".equals(currentTag)) {
						if (uri != null && commandVersions != null) {
							patchedCommands
									.add(new ServerCommand(uri, commandVersions));
						}
						uri = null;
						commandVersions = null;
						isInPatchedCommand = false;
					} else if ("version".equals(currentTag)) {
						// A version without a value is dropped, along with the features collected
						// for it.
						if (patchedVersion != null) {
							commandVersions.add(new CommandVersion(
									patchedVersion, patchedFeatures));
						}
						patchedVersion = null;
						patchedFeatures = null;
						isInVersion = false;
					}
					currentTag = null;
				}
				eventType = xpp.next();
			}
			// All three levels must have been seen, otherwise the version is discarded and the
			// call throws below.
			if (!isProperMainTag || !isProperSecondaryTag
					|| !isProperBaselineTag) {
				version = null;
			}
		} catch (Exception e) {
			AppLogger.logException(LOG_TAG, "Cannot parse server version", e);
			version = null;
		}
		if (version == null) {
			throw new NetworkProblemException();
		}
		return new ProtocolVersion(version, patchedCommands);
	}

	/**
	 * Parses collaborate bridge data; returns null on a parse error.
	 */
	public Bridge parseCollaborateData(Reader xml) throws XsiException {
		// Once the parser exists, a parse failure does not throw; it is logged and null is
		// returned. createParser can still throw for a null reader or an error reply. Bridge
		// details and the room list are each read only inside their own section under the
		// Collaborate root.
		XmlPullParser xpp = createParser(xml);
		Bridge data = new Bridge();

		try {
			int eventType = xpp.getEventType();
			boolean isProperMainTag = false;
			// This flag is set by either bridgeInfo or rooms and cleared when either closes. It
			// gates both the bridge text below and the room parsing.
			boolean isProperLastTag = false;

			String currentTag = null;
			ArrayList<Room> rooms = null;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					currentTag = xpp.getName();
					if ("Collaborate".equals(currentTag)) {
						isProperMainTag = true;
					} else if ("bridgeInfo".equals(currentTag)) {
						if (isProperMainTag) {
							isProperLastTag = true;
						}
					} else if ("rooms".equals(currentTag)) {
						if (isProperMainTag) {
							isProperLastTag = true;
							// A fresh list is created each time rooms opens, and it is attached to
							// the bridge when rooms closes.
							rooms = new ArrayList<Room>();
						}
					} else if ("room".equals(currentTag)) {
						if (isProperLastTag) {
							// parseRoom reads the whole room element and leaves the parser on its
							// end tag. That end tag never reaches the handler below, and the outer
							// loop continues after it.
							Room room = parseRoom(currentTag, xpp);
							rooms.add(room);
						}
					}
				} else if (eventType == XmlPullParser.TEXT) {
					if (isProperLastTag) {
						if ("bridgeID".equals(currentTag)) {
							data.setBridgeId(xpp.getText());
						} else if ("phonenumber".equals(currentTag)) {
							data.setBridgeAddress(xpp.getText());
						} else if ("extension".equals(currentTag)) {
							data.setBridgeExtension(xpp.getText());
						} else if ("maxParticipants".equals(currentTag)) {
							// A non-numeric participant count makes Integer.parseInt throw, which
							// makes the whole method return null.
							data.setMaxParticipants(Integer.parseInt(xpp
									.getText()));
						}
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					currentTag = null;
					if ("bridgeInfo".equals(xpp.getName())) {
						isProperLastTag = false;
					} else if ("rooms".equals(xpp.getName())) {
						data.setUserRooms(rooms);
						isProperLastTag = false;
					}
				}
				eventType = xpp.next();
			}
		} catch (Exception e) {
			AppLogger.logException(LOG_TAG, "Cannot parse UVS data", e);
			data = null;
		}
		return data;
	}

	/**
	 * Reads one room element, leaving the parser at its end tag.
	 */
	private Room parseRoom(String mainTag, XmlPullParser xpp) throws Exception {
		// mainTag is the name of the element being read. The loop stops at the end tag with that
		// same name, and later callers continue from that point.
		Room room = new Room();
		String currentTag = mainTag;
		int eventType = XmlPullParser.START_TAG;
		do {
			// Whitespace text is skipped, so the newlines between a room's children cannot
			// overwrite a value already read.
			if (eventType == XmlPullParser.TEXT && !xpp.isWhitespace()) {
				if ("roomId".equals(currentTag)) {
					room.setRoomId(xpp.getText());
				} else if ("roomType".equals(currentTag)) {
					room.setRoomType(xpp.getText());
				} else if ("name".equals(currentTag)) {
					room.setRoomName(xpp.getText());
				}
			}
			eventType = xpp.next();
			// Both start and end tags update the name. The end tag of the room itself is therefore
			// also seen under its own name, which is how the loop knows to stop.
			if (eventType == XmlPullParser.START_TAG
					|| eventType == XmlPullParser.END_TAG) {
				currentTag = xpp.getName();
			}
		} while (!(eventType == XmlPullParser.END_TAG && currentTag
				.equals(mainTag)));
		return room;
	}

	/**
	 * Used to create a pull parser that traverses through xml response.
	 * 
	 * @param xml
	 *            Reader object that contains xml response.
	 * @return parser object
	 * @throws XsiException
	 * @throws NetworkProblemException
	 */
	private XmlPullParser createParser(Reader xml) throws XsiException {
		// Every parser that calls this fails on a null reader before any parser object is built.
		if (xml == null) {
			throw new NetworkProblemException();
		}

		XmlPullParser xpp = null;

		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			// Namespace processing is turned on, so getName returns local element names without
			// prefixes.
			factory.setNamespaceAware(true);
			xpp = factory.newPullParser();
			xpp.setInput(xml);
			// A single next() moves past the document start, so the parser is left on the root
			// start tag. Malformed input failing at this first step ends up in the catch below.
			xpp.next();
		} catch (Exception e) {

			// Creation of parser failed
			AppLogger.logException(LOG_TAG, "Cannot createXmlPullParser", e);
			throw new NetworkProblemException();
		}

		// Only the root name is inspected here. Callers get the parser still on that root tag, and
		// their loops read the rest.
		String mainTag = xpp.getName();

		// An html document is treated as an error response
		if ("html".equalsIgnoreCase(mainTag)) {
			throw new XsiException();
		}
		if ("ErrorInfo".equals(mainTag)) {
			// The error reply is parsed to the end and its exception is thrown instead of a parser
			// being returned.
			throw parseErrorInfo(xpp);
		}
		return xpp;
	}

	/**
	 * Parses error response and returns a corresponding exception.
	 * 
	 * @param xpp
	 * @return
	 */
	private XsiException parseErrorInfo(XmlPullParser xpp) {
		// Reads the rest of an error reply and chooses the exception for it. A non-empty summary
		// under the ErrorInfo root gives XsiRequestException carrying the code and message. If
		// there is no summary but parsing failed, the result is NetworkProblemException; otherwise
		// it is a plain XsiException. The exception is returned, not thrown, so the caller decides
		// when to throw it.
		boolean bProperXml = false;
		boolean hasParserException = false;
		String errorMsg = null;
		// Zero is the code used when the reply has no errorCode element or it comes after a parse
		// failure.
		int errorCode = 0;

		try {

			int eventType = xpp.getEventType();
			String currentTag = null;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					currentTag = xpp.getName();
					// The parser arrives here on the ErrorInfo start tag, so this flag is set on
					// the first pass of the loop.
					if ("ErrorInfo".equals(currentTag)) {
						bProperXml = true;
					}
				} else if (eventType == XmlPullParser.TEXT) {
					if ("summary".equals(currentTag)) {
						errorMsg = xpp.getText();
					} else if ("errorCode".equals(currentTag)) {
						// A non-numeric code throws and stops the loop. If the summary was read
						// first, the result is still a request exception with code 0.
						errorCode = Integer.parseInt(xpp.getText());
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					currentTag = null;
				}
				eventType = xpp.next();
			}
		} catch (Exception e) {
			AppLogger.logException(LOG_TAG, "Cannot parse error response!", e);
			hasParserException = true;
		}

		// For example, a summary of "Not found" with code 4008 gives
		// XsiRequestException(ServiceError(4008, "Not found")), while an empty summary after a
		// clean parse gives a plain XsiException.
		return (bProperXml && !TextUtils.isEmpty(errorMsg)) ? new XsiRequestException(new ServiceError(errorCode,
				errorMsg)) : hasParserException ? new NetworkProblemException() : new XsiException();
	}

	/**
	 * Reads presence settings without any root check: every matching element anywhere in the reply
	 * is applied, and the last one wins. Settings missing from the reply keep the defaults of the
	 * new PresenceSettings object. Only a parse failure throws NetworkProblemException.
	 */
	public PresenceSettings parsePersonalAssistant(Reader xml) throws XsiException {
		XmlPullParser xpp = createParser(xml);

		PresenceSettings personalAssistantData = new PresenceSettings();
		try {

			int eventType = xpp.getEventType();
			String currentTag = null;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					currentTag = xpp.getName();

				} else if (eventType == XmlPullParser.TEXT) {
					if ("presence".equals(currentTag)) {
						// Presence and both text values are stored exactly as they appear in the
						// reply; no checking is done here.
						personalAssistantData.setPresence(xpp.getText());
					}
					if ("enableExpirationTime".equals(currentTag)) {
						// These flags use an exact, case-sensitive comparison, unlike
						// Boolean.parseBoolean elsewhere in this class. So "true" enables the
						// setting, while "TRUE" or "1" leave it disabled.
						personalAssistantData
								.setExpirationTimeEnabled("true".equals(xpp
										.getText()));
					}
					if ("expirationTime".equals(currentTag)) {
						personalAssistantData.setTime(xpp.getText());
					}
					if ("enableTransferToAttendant".equals(currentTag)) {
						personalAssistantData
								.setTransferToAttendantEnabled("true"
										.equals(xpp.getText()));
					}
					if ("attendantNumber".equals(currentTag)) {
						personalAssistantData.setNumber(xpp.getText());
					}
					if ("ringSplash".equals(currentTag)) {
						personalAssistantData.setRingSplashEnabled("true"
								.equals(xpp.getText()));
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					currentTag = null;
				}
				eventType = xpp.next();
			}
		} catch (Exception e) {
			AppLogger.logException(LOG_TAG,
					"parsePersonalAssistanceServicesXmlResponse", e);
			personalAssistantData = null;
		}
		if (personalAssistantData == null) {
			throw new NetworkProblemException();
		}

		return personalAssistantData;
	}


	/**
	 * parse the voicemail results
	 * 
	 * @param xml
	 * @return
	 * @throws XsiException
	 */
	public HashMap<String, String> parsePendingVoiceMessages(Reader xml) throws XsiException {
		// The four message counts are kept as the raw strings from the reply, under fixed map
		// keys. An element missing from the reply means its key is absent from the map rather than
		// mapped to zero. There is no root check, and only a parse failure throws
		// NetworkProblemException.
		XmlPullParser xpp = createParser(xml);
		HashMap<String, String> bundle = new HashMap<String, String>();
		try {
			int eventType = xpp.getEventType();
			String currentTag = null;
			while (eventType != XmlPullParser.END_DOCUMENT) {
	    		if (eventType == XmlPullParser.START_TAG) {
	    			currentTag = xpp.getName();
	    		} else if (eventType == XmlPullParser.TEXT) {
					if ("newMessages".equals(currentTag)) {
						// A repeated element replaces the earlier value, because put overwrites
						// the key.
						bundle.put("newVM", xpp.getText());
					} else if ("oldMessages".equals(currentTag)) {
						bundle.put("oldVM", xpp.getText());
					} else if ("newUrgentMessages".equals(currentTag)) {
						bundle.put("newUrgentVM", xpp.getText());
					} else if ("oldUrgentMessages".equals(currentTag)) {
						bundle.put("oldUrgentVM", xpp.getText());
					}
		    	} else if (eventType == XmlPullParser.END_TAG) {
		    		currentTag = null;
		    	}
				eventType = xpp.next();
			}
		} catch (Exception e) {
			AppLogger.logException(LOG_TAG, "parsePendingVoiceMessagesResponse", e);
			bundle = null;
		}
		if (bundle == null) {
			throw new NetworkProblemException();
		}
		return bundle;
	}
	
	/**
	 * Collects mobile identities from either a list reply or a single-identity reply. After the
	 * parser is created, a failure is only logged, and the identities read so far are returned,
	 * possibly none. createParser can still throw for a null reader or an error reply.
	 */
	public ArrayList<MobilityNumber> parseMobileIdentities(Reader httpResult) throws XsiException {
		XmlPullParser xpp = createParser(httpResult);

		ArrayList<MobilityNumber> mobileIdentities = new ArrayList<MobilityNumber>();

		try {
			int eventType = xpp.getEventType();
			String currentTag = null;
			boolean isInMobileIdentity = false;
			String mobileNumber = "";
			String identityUrl = "";
			boolean enableAlerting = false;
			boolean useMobilityCallingLineID = false;

			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					currentTag = xpp.getName();
					if ("mobileIdentity".equals(currentTag)
							|| "BroadWorksMobilityMobileIdentity"
									.equals(currentTag)) {
						// Both element kinds open the same reading mode, so the fields below are
						// shared by list entries and the single identity.
						isInMobileIdentity = true;
					}
				} else if (eventType == XmlPullParser.TEXT) {
					if (isInMobileIdentity) {
						if ("mobileNumber".equals(currentTag)) {
							mobileNumber = xpp.getText();
						}
						if ("identityUri".equals(currentTag)) {
							identityUrl = xpp.getText();
						}
						if ("enableAlerting".equals(currentTag)) {
							enableAlerting = Boolean
									.parseBoolean(xpp.getText());
						}
						if ("useMobilityCallingLineID".equals(currentTag)) {
							useMobilityCallingLineID = Boolean
									.parseBoolean(xpp.getText());
						}
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					// The end tag's own name is checked, so each identity is completed exactly
					// when its element closes.
					currentTag = xpp.getName();
					if ("mobileIdentity".equals(currentTag)) {
						isInMobileIdentity = false;
						// A list entry is kept only if both its number and its URI are non-empty.
						// After an entry is added, the number and URI are cleared.
						if (!TextUtils.isEmpty(mobileNumber)
								&& !TextUtils.isEmpty(identityUrl)) {
							mobileIdentities
									.add(new MobilityNumber(mobileNumber,
											identityUrl, enableAlerting));
							mobileNumber = "";
							identityUrl = "";
						}
					} else if ("BroadWorksMobilityMobileIdentity"
							.equals(currentTag)) {
						// The single identity is always added, even with empty fields. Only this
						// form also carries the calling-line setting.
						MobilityNumber broadWorksMobileIdentity = new MobilityNumber(
								mobileNumber, identityUrl, enableAlerting);
						broadWorksMobileIdentity
								.setUseMobilityCallingLineId(useMobilityCallingLineID);
						mobileIdentities.add(broadWorksMobileIdentity);
					}

				}
				eventType = xpp.next();
			}

		} catch (Exception e) {
			AppLogger.logException(LOG_TAG,
					"cannot parse BroadWorks mobile identities", e);
		}

		return mobileIdentities;

	}

	/**
	 * Returns the text of the last element named token, compared without regard to case, or null
	 * if there is none. Any exception from the loop reaches the caller unchanged, because the
	 * method declares Exception.
	 */
	public String parseToken(Reader httpResult) throws Exception {
		XmlPullParser xpp = createParser(httpResult);

		try {
			String token = null;
			int eventType = xpp.getEventType();

			String xmlElementName = null;
			// Every text event is stored, but it only becomes the token when the latest start tag
			// was a token element.
			String xmlElementValue = null;

			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.END_TAG) {
					// Clearing the name on every end tag keeps the whitespace after a closing
					// token from replacing its value.
					xmlElementName = null;

				} else if (eventType == XmlPullParser.START_TAG) {
					xmlElementName = xpp.getName();

				} else if (eventType == XmlPullParser.TEXT) { // element
																// contents
					xmlElementValue = xpp.getText();

					if ("token".equalsIgnoreCase(xmlElementName)) {
						token = xmlElementValue;

					}
				}

				eventType = xpp.next();
			}
			return token;
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Lists the phone numbers inside phoneNumbers under the portal root, in document order. Empty
	 * numbers are skipped. A reply without the root or the section gives an empty list. A parse
	 * failure throws NetworkProblemException and drops any numbers already read.
	 */
	public List<String> parseAnywherePortalNumbers(Reader xml) throws XsiException {
		XmlPullParser xpp = createParser(xml);
		List<String> anywherePortalDataArray = new ArrayList<String>();

		String mainTag = "BroadWorksAnywherePortal";
		String currentTag = null;
		boolean bProperXml = false;
		boolean bProperNumbers = false;
		boolean hasException = false;

		String number = null;

		try {
			int eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					currentTag = xpp.getName();
					if (mainTag.equals(currentTag)) {
						bProperXml = true;
					} else if ("phoneNumbers".equals(currentTag)) {
						// This flag stays set once the section opens, so later phoneNumber
						// elements under the root are also read.
						bProperNumbers = true;
					}
				} else if (eventType == XmlPullParser.TEXT) {
					if (bProperXml && bProperNumbers) {
						if ("phoneNumber".equals(currentTag)) {
							number = xpp.getText();
						}
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					if (bProperXml && bProperNumbers) {
						if ("phoneNumber".equals(xpp.getName())) {
							// Each number is added when its own end tag arrives and then cleared,
							// so the same value cannot be added twice.
							if (!TextUtils.isEmpty(number)) {
								anywherePortalDataArray.add(number);
								number = null;
							}
						}
					}
					currentTag = null;
				}
				eventType = xpp.next();
			}
		} catch (Exception e) {
			hasException = true;
			AppLogger.logException(LOG_TAG, e.getMessage(), e);
		}

		if (hasException) {
			throw new NetworkProblemException();
		}
		return anywherePortalDataArray;
	}
	/**
	 * Works like parseServiceEnabled but with a fixed root element and a fixed code of 223. A
	 * missing root or any failure throws NetworkProblemException, and a missing active element
	 * reads as false.
	 */
	public boolean parseCallingLineIdDeliveryBlocking(Reader xml)
			throws XsiException {
		XmlPullParser xpp = createParser(xml);

		CallSettings2 callSettingsData = new CallSettings2();

		String mainTag = "CallingLineIDDeliveryBlocking";

		try {
			int eventType = xpp.getEventType();

			String currentTag = null;

			boolean bProperXml = false;

			boolean bEnabled = false;

			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					currentTag = xpp.getName();
					if (mainTag.equals(currentTag)) {
						bProperXml = true;
					}
				} else if (eventType == XmlPullParser.TEXT) {
					if (bProperXml) {
						if ("active".equals(currentTag)) {
							bEnabled = (Boolean.parseBoolean(xpp.getText()));
						}
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					currentTag = null;
				}
				eventType = xpp.next();
			}

			if (bProperXml) {
				// The flag is stored under the code 223 only so it can be read back through the
				// same object on return.
				callSettingsData.setFeatureEnabled(223, bEnabled);
			} else {
				callSettingsData = null;
			}
		} catch (Exception e) {
			AppLogger.logException(LOG_TAG,
					"parseBroadWorksEnabledServicesXmlResponse", e);
			callSettingsData = null;
		}
		if (callSettingsData == null) {
			throw new NetworkProblemException();
		}
		AppLogger.logDebug(LOG_TAG,
				"parseBroadWorksEnabledServicesXmlResponse#finished");

		return callSettingsData != null ? callSettingsData.isFeatureEnabled(223) : false;
	}
}
