/*
 * Reads an enterprise directory XML response in one pull-parser pass. It appends a Contact per
 * entry to the caller's list and collects UCaaS details, with their PSTN access numbers, into a
 * second list. START_TAG events record the element name and push container elements on a stack.
 * TEXT events store text into the object that the innermost container selects, and END_TAG events
 * complete those objects and pop them. No text is stored and no entry is completed until the
 * enterprise main tag has opened, and any exception inside the pass is logged and rethrown as
 * NetworkProblemException.
 */
package org.belrito.iris.util;

import android.text.TextUtils;

import com.belrito.android.log.AppLogger;
import com.belrito.android.xsilibrary.core.DirectoryType;
import com.belrito.android.xsilibrary.exception.NetworkProblemException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.contact.Contact;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.belrito.iris.datamodel.db.PstnAccessNumber;
import org.belrito.iris.datamodel.db.UCaaSSubscriberDetails;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class EnterpriseDirectoryParser {

	/**
	 * Lazily created shared instance; parsing keeps all its state in locals, so the instance holds
	 * none.
	 */
	private static EnterpriseDirectoryParser instance;

	private EnterpriseDirectoryParser() {

		// Singleton constructor.

	}

	public static EnterpriseDirectoryParser getInstance() {

		if (instance == null) {

			instance = new EnterpriseDirectoryParser();

		}

		return instance;

	}

	private static final String logTag = EnterpriseDirectoryParser.class
			.getName();

	/**
	 * Creates a namespace-aware parser and advances it once past the document start, so the
	 * caller's first getEventType sees the first real event. A null reader throws
	 * NetworkProblemException. Any other failure is only logged and may leave the result null,
	 * which then fails the caller's first parser call and becomes NetworkProblemException there.
	 */
	private XmlPullParser createPullParser(final Reader data)
			throws XsiException {

		XmlPullParser xpp = null;

		if ((null != data)) {
			try {

				XmlPullParserFactory factory = XmlPullParserFactory
						.newInstance();

				factory.setNamespaceAware(true);

				xpp = factory.newPullParser();

				xpp.setInput(data);

				xpp.next();

			} catch (Exception e) {

				AppLogger.logException(logTag, "Cannot createXmlPullParser", e);

			}

		} else {

			throw new NetworkProblemException();

		}

		return xpp;

	}

	/**
	 * Both lists belong to the caller and are appended to, not cleared. Returns the
	 * totalAvailableRecords text as an int, or 0 when the main tag never opened or that element
	 * had no text.
	 */
	public int parseDirectoryResponse(Reader data, List<Contact> users,
			List<UCaaSSubscriberDetails> ucaasDetailArrayList)
			throws XsiException {

		XmlPullParser xpp = createPullParser(data);

		// Name of the latest start tag; TEXT events use it to pick the field, and every END_TAG
		// clears it.
		String eventText = null;
		String firstName = null;
		String lastName = null;
		boolean error = false;

		Contact user = new Contact();
		UCaaSSubscriberDetails ucaasSubscriberDetails = null;
		PstnAccessNumber pstnAccessNumber = null;
		List<PstnAccessNumber> pstnAccessNumberList = null;
		// Stays false for a response without the enterprise main tag, which then yields no
		// contacts and a total of 0.
		boolean properXml = false;
		String total = null;

		try {

			int eventType = xpp.getEventType();

			Stack<String> tagsStack = new Stack<>();

			while (eventType != XmlPullParser.END_DOCUMENT) {

				switch (eventType) {

					/*
					 * All the tags that do not belong to the certain type of
					 * directory get skipped.
					 */
					case XmlPullParser.START_TAG:

						eventText = xpp.getName();

						if (DirectoryType.ENTERPRISE.getMainTag().equals(
								eventText)) {

							properXml = true;

						} else if ("enterpriseDirectory"
								.equalsIgnoreCase(eventText)) {

							tagsStack.push(eventText);

						} else if (DirectoryType.ENTERPRISE.getEntryTag()
								.equals(eventText)) {

							tagsStack.push(eventText);

						} else if ("ucaasDetails".equalsIgnoreCase(eventText)) {

							ucaasSubscriberDetails = new UCaaSSubscriberDetails();

							tagsStack.push(eventText);

						} else if ("pstnAccessNumber"
								.equalsIgnoreCase(eventText)) {

							pstnAccessNumber = new PstnAccessNumber();

							tagsStack.push(eventText);

						} else if ("pstnAccessNumberList"
								.equalsIgnoreCase(eventText)) {

							pstnAccessNumberList = new ArrayList<>();

							tagsStack.push(eventText);

						}

						break;

					case XmlPullParser.TEXT:

						if (properXml) {

							if ("totalAvailableRecords".equals(eventText)) {

								total = xpp.getText();

							}

							if (!tagsStack.empty()) {

								if ("ucaasDetails".equalsIgnoreCase(tagsStack.peek())) {

									String value = xpp.getText();

									// Text after an end tag has a null name, which is mapped to
									// empty so the string switch does not throw.
									switch (eventText == null ? "" : eventText) {
										case "bamUserId":
											// This contact id is what lets the ucaasDetails end
											// tag keep the details; the entry's end later replaces
											// it with the contact's userId.
											ucaasSubscriberDetails.setContactId(value);
											break;
										case "impId":
											ucaasSubscriberDetails.setImpid(value);
											break;
										case "conferenceId":
											ucaasSubscriberDetails.setConferenceId(value);
											break;
										case "joinUrl":
											ucaasSubscriberDetails.setJoinUrl(value);
											break;
										case "mucroomJid":
											ucaasSubscriberDetails.setMucroomJid(value);
											break;
									}

								} else if ("directoryDetails".equalsIgnoreCase(tagsStack.peek())) {

									// Reached only while directoryDetails is the innermost pushed
									// element, so these fields count only when no other pushed
									// container is open inside it.
									if ("firstName".equals(eventText)) {

										firstName = xpp.getText();

									} else if ("lastName".equals(eventText)) {

										lastName = xpp.getText();

									} else if ("number".equals(eventText)) {

										user.setNumber(xpp.getText());

									} else if ("extension".equals(eventText)) {
										user.setExtension(xpp.getText());

									} else if ("mobile".equals(eventText)) {
										user.setMobile(xpp.getText());

									} else if ("impId".equals(eventText)) {

										// Overwritten when the entry closes, by the UCaaS impId or
										// by null.
										user.setImpId(xpp.getText());

									} else if ("userId".equals(eventText)) {

										user.setId(xpp.getText());
									} else if ("emailAddress".equals(eventText)) {
										user.setEmailAddress(xpp.getText());
									} else if ("addressLine1".equals(eventText)) {
										user.setAddressLine1(xpp.getText());
									} else if ("addressLine2".equals(eventText)) {
										user.setAddressLine2(xpp.getText());
									} else if ("city".equals(eventText)) {
										user.setCity(xpp.getText());
									} else if ("state".equals(eventText)) {
										user.setState(xpp.getText());
									} else if ("zip".equals(eventText)) {
										user.setZip(xpp.getText());
									} else if ("country".equals(eventText)) {
										user.setCountry(xpp.getText());
									} else if ("bridgeId".equals(eventText)) {
										user.setBridgeId(xpp.getText());
									} else if ("roomId".equals(eventText)) {
										user.setRoomId(xpp.getText());
									} else if ("groupId".equals(eventText)) {
										user.setGroupId(xpp.getText());
									} else if ("title".equals(eventText)) {
										user.setTitle(xpp.getText());
									} else if ("yahooId".equals(eventText)) {
										user.setYahooId(xpp.getText());
									} else if ("location".equals(eventText)) {
										user.setLocation(xpp.getText());
									} else if ("department".equals(eventText)) {
										user.setDepartment(xpp.getText());
									} else if ("pager".equals(eventText)) {
										user.setPager(xpp.getText());
									} else if ("hiranganaFirstName".equals(eventText)) {
										user.setHgFirstName(xpp.getText());
									} else if ("hiranganaLastName".equals(eventText)) {
										user.setHgLastName(xpp.getText());
									} else if ("personalPhone".equals(eventText)) {
										user.setPersonalNumber(xpp.getText());
									}

								} else if ("pstnAccessNumber"
										.equalsIgnoreCase(tagsStack.peek())) {

									if ("description".equals(eventText)) {

										pstnAccessNumber.setDescription(xpp
												.getText());

									} else if ("number".equals(eventText)) {

										pstnAccessNumber.setNumber(xpp
												.getText());

									} else if ("locale".equals(eventText)) {

										pstnAccessNumber.setLocale(xpp
												.getText());

									}

								}

							}
						}

						break;

					case XmlPullParser.END_TAG:

						if (properXml) {

							if (DirectoryType.ENTERPRISE.getEntryTag().equals(
									xpp.getName())) {

								// End tags pop only when they match the top of the stack; a
								// mismatched close leaves the stack as is.
								if (xpp.getName().equalsIgnoreCase(
										tagsStack.peek())) {

									tagsStack.pop();

									user.setFirstName(firstName);
									user.setLastName(lastName);

									if (ucaasSubscriberDetails != null) {

										// Link the UCaaS details to this contact and take its ImpId.
										String userId = user.getId();
										ucaasSubscriberDetails.setContactId(userId);
										user.setImpId(ucaasSubscriberDetails.getImpid());

									} else {

										user.setImpId(null);

									}

									// Example: an entry with userId u1 and a nested ucaasDetails
									// holding bamUserId b1 and impId i1 gives a Contact with impId
									// i1. The details were already added at their own end tag
									// under b1, and now carry contact id u1 because the list holds
									// the same object.
									users.add(user);

									ucaasSubscriberDetails = null;
									firstName = null;
									lastName = null;

									user = new Contact();

								}

							} else if ("ucaasDetails"
									.equalsIgnoreCase(xpp.getName())) {

								if (xpp.getName().equalsIgnoreCase(
										tagsStack.peek())) {

									tagsStack.pop();

									// Details that never got bamUserId text are dropped here.
									if (ucaasSubscriberDetails != null
											&& !TextUtils
													.isEmpty(ucaasSubscriberDetails
															.getContactId())) {

										ucaasDetailArrayList
												.add(ucaasSubscriberDetails);

									}

								}

							} else if ("pstnAccessNumber"
									.equalsIgnoreCase(xpp.getName())) {

								if (xpp.getName().equalsIgnoreCase(
										tagsStack.peek())) {

									tagsStack.pop();

									if (null != pstnAccessNumber) {

										// Uses the id the current contact has so far, so userId
										// must come before this element in the entry.
										pstnAccessNumber.setContactId(user
												.getId());

										// Requires an enclosing pstnAccessNumberList; without one
										// the list is null and the error surfaces as
										// NetworkProblemException.
										pstnAccessNumberList
												.add(pstnAccessNumber);

									}

									pstnAccessNumber = null;

								}

							} else if ("pstnAccessNumberList"
									.equalsIgnoreCase(xpp.getName())) {

								if (xpp.getName().equalsIgnoreCase(
										tagsStack.peek())) {

									tagsStack.pop();

									if (null != ucaasSubscriberDetails) {

										// Attached only when UCaaS details are open; otherwise the
										// collected numbers are dropped by the reset below.
										ucaasSubscriberDetails
												.setPstnAccessNumbers(pstnAccessNumberList);

									}

									pstnAccessNumberList = null;

								}

							}

						}

						// Without this, whitespace text after a closing element such as firstName
						// would overwrite that field with blanks.
						eventText = null;

						break;

					default:

						break;

				}

				eventType = xpp.next();

			}

		} catch (Exception e) {

			AppLogger.logException(logTag, "parseDirTotalXmlResponse", e);

			error = true;

		}

		if (error) {

			throw new NetworkProblemException();

		}

		int totalI = 0;

		if (properXml && !TextUtils.isEmpty(total)) {

			// Example: text 42 gives 42. Text that is not a plain integer throws
			// NumberFormatException here, outside the try, so it reaches the caller unconverted.
			totalI = Integer.valueOf(total);

		}

		return totalI;

	}

}
