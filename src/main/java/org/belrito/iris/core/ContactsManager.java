/*
 * Keeps contacts available from an in-memory map, then the local database, then a background
 * server request, and converts between the database Contact entity and the library contact info
 * type. It parses the contact storage XML (contacts, groups, favourites) and vCard XML into
 * entities, and rewrites and uploads that storage when groups, members, favourites or the user's
 * own contact change. The upload paths re-read the locally saved storage XML with SAX, splice in
 * new sections, save and send the result, then block until the server callback fires. The callers
 * that open a database transaction rely on saveStorageSection to commit it only on success and to
 * end it. Changes reach registered observers through delayed posts on a main-thread handler, and
 * one shared instance comes from getInstance; after clearInstance, methods that test the context
 * skip their database steps.
 */
package org.belrito.iris.core;

import android.content.Context;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Xml;
import android.widget.Toast;

import com.belrito.android.log.AppLogger;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.ContactFavorite;
import com.belrito.android.umslibrary.model.VCardBean;
import com.belrito.android.umslibrary.response.UMSResponse;
import com.belrito.android.xsilibrary.contact.ContactCallback;
import com.belrito.android.xsilibrary.core.DirectoryType;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.ikusicloud.SmartParrot.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.callback.CallLogListCallback;
import org.belrito.iris.callback.ListCallback;
import org.belrito.iris.datamodel.Notification2;
import org.belrito.iris.datamodel.PhoneNumbers;
import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.datamodel.db.ContactAddress;
import org.belrito.iris.datamodel.db.ContactDetail;
import org.belrito.iris.datamodel.db.ContactDetail2;
import org.belrito.iris.datamodel.db.ContactsHolder;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.datamodel.db.Group;
import org.belrito.iris.datamodel.db.GroupMember;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.http.ResultCallback2;
import org.belrito.iris.image.ImageLoadManager;
import org.belrito.iris.util.IrisUtils;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.TimeFormatter;
import org.greenrobot.greendao.DaoException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.ext.DefaultHandler2;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ContactsManager {

	/**
	 * Application context from construction; clearInstance sets it to null, and the methods that
	 * check it before reaching the database manager then return early, so background work started
	 * earlier does nothing further.
	 */
	private Context context;
	/**
	 * Shared instance handed out by getInstance and set to null again by clearInstance.
	 */
	private static ContactsManager instance;
	/**
	 * Bound to the main looper, so delayed change notifications, toasts and search tasks posted
	 * here run on the UI thread whatever thread posts them.
	 */
	private Handler handler;
	/**
	 * The last task posted by startSearch, kept so a newer search can remove it from the handler
	 * queue while it is still waiting to run.
	 */
	private SearchTask searchTask;

	private ContactsManager(Context context) {
		try {
			this.context = context;
			// Only this assignment can leave handler null; getInstance treats a null handler as a
			// failed construction and builds a new instance.
			handler = new Handler(Looper.getMainLooper());
		} catch (Exception e) {
			AppLogger.logException("ContactsManager", e.getMessage(), e);
		}
	}

	/**
	 * Selects which lookup requestContact performs for an identifier; COMBINATION_SEARCH is
	 * answered from the local database by jid rather than by the session lookups the other three
	 * use.
	 */
	public enum ContactLookupType {
		IMP_ID, NUMBER, USER_ID, COMBINATION_SEARCH
	}

	/**
	 * The contact info representing current user (owner of this
	 * application instance).
	 */
	private com.belrito.android.xsilibrary.contact.Contact ownContactInfo;

	/**
	 * Clone of the own contact info made by updateOwnProfile, with its id replaced by the
	 * identifier the lookup succeeded with.
	 */
	private com.belrito.android.xsilibrary.contact.Contact ownProfile;

	/**
	 * Lookup map shared by all the getters; keys are whatever identifier the caller used (contact
	 * id, imp id, jid, stripped number or raw conference number), so one contact can sit under
	 * several keys. Failed server requests store null values, which get treats the same as a
	 * missing key. clearCache empties it.
	 */
	private Map<String, Contact> contactCache = Collections.synchronizedMap(new HashMap<String, Contact>());

	/**
	 * Identifiers whose server request is running; requestContact marks an id before starting its
	 * thread and removes the mark when done, so a lookup repeated meanwhile does not start a
	 * second request.
	 */
	private Map<String, Boolean> pendingRequests = Collections.synchronizedMap(new HashMap<String, Boolean>());

	public void setOwnContactInfo(com.belrito.android.xsilibrary.contact.Contact ownContactInfo) {
		this.ownContactInfo = ownContactInfo;
	}

	// get the own contact info
	// it will first use cached if it is not null
	// Otherwise, try to get it from Database.
	public com.belrito.android.xsilibrary.contact.Contact getOwnContactInfo() {
		// With no cached value, the stored contact is looked up by imp id first and user id second
		// and converted on each call; the converted result is not stored in ownContactInfo, so
		// only setOwnContactInfo and updateOwnProfile fill the field. With no database, profile or
		// match the null field is returned.
		if (ownContactInfo == null) {
			DatabaseManager dbM = ((IrisApp) this.context
					.getApplicationContext()).getDatabaseManager();
			if (dbM != null) {
				UserProfileData userProfileData = XsiSessionManager
						.getInstance().getUserProfileData();
				if (userProfileData != null) {
					Contact contact = null;
					// First Try to get it from the IMPId
					if (!TextUtils.isEmpty(userProfileData.getImpId())) {
						contact = dbM.findContact(userProfileData.getImpId());
					}
					// If still not found, try to get it form the UserId
					if (contact == null
							&& !TextUtils.isEmpty(userProfileData.getUserId())) {
						contact = dbM.findContact(userProfileData.getUserId());
					}

					if (contact != null) {
						return convertContactToInfo(contact);
					}
				}
			}

		}
		return ownContactInfo;
	}

	// try to ge the contact form the cache
	public Contact getCachedContact(String contactId) {
		// Cache-only lookup: unlike getContact it does not read the database or start a request,
		// so an empty id and a cache miss both give null.
		if (!TextUtils.isEmpty(contactId)) {
			Contact contact = contactCache.get(contactId);
			if (contact != null) {
				return contact;
			}

		}
		return null;
	}

	// get the contact info
	// it will first use cached if it is not null
	// then try to get it from Database if not found
	public Contact getContact(String contactId) {
		// Order is cache, database by id, then database by number with separators stripped; a hit
		// is cached under the caller's original string, not the stripped form, so a repeat call
		// with the same string skips the database.
		if (!TextUtils.isEmpty(contactId)) {
			Contact contact = contactCache.get(contactId);
			if (contact != null) {
				return contact;
			}
			if (contact == null) {

				DatabaseManager dbM = null;
				if (context != null) {
					dbM = ((IrisApp) this.context.getApplicationContext())
							.getDatabaseManager();
				}
				if (dbM != null) {

					contact = dbM.findContact(contactId);
					// The number fallback lets an id that is really a phone number with separators
					// still resolve to its contact.
					if (contact == null) {
						contact = dbM.findContactByNumber(
								IrisUtils.stripPhoneSeparators(contactId), true);
					}
				}

				if (contact != null) {
					contactCache.put(contactId, contact);
					return contact;
				}
			}
		}
		return null;
	}

	// get the contact info by number (a Contact may have multiple numbers)
	// it will first use cached if it is not null
	// then try to get it from Database if not found
	public Contact getContactByNumber(String number) {
		if (!TextUtils.isEmpty(number)) {

			// The stripped form is used both as cache key and as database query, so inputs that
			// strip to the same string share one cache entry.
			number = IrisUtils.stripPhoneSeparators(number);

			Contact contact = contactCache.get(number);
			if (contact != null) {
				return contact;
			}
			if (contact == null) {

				DatabaseManager dbM = null;
				if (context != null) {
					dbM = ((IrisApp) this.context.getApplicationContext())
							.getDatabaseManager();
				}
				if (dbM != null) {

					contact = dbM.findContactByNumber(number, true);
				}
				if (contact != null) {
					contactCache.put(number, contact);
					return contact;
				}
			}
		}
		return null;
	}

	// originalNumber is number with separators
	// the number is looked up by conference number without stripping it
	public Contact getContactByRawNumber(String originalNumber) {
		if (!TextUtils.isEmpty(originalNumber)) {

			// The raw string is both the cache key and the conference-number query, so it does not
			// share an entry with the stripped key used by getContactByNumber, even for the same
			// digits.
			Contact contact = contactCache.get(originalNumber);
			if (contact != null) {
				return contact;
			}
			if (contact == null) {

				DatabaseManager dbM = null;
				if (context != null) {
					dbM = ((IrisApp) this.context.getApplicationContext())
							.getDatabaseManager();
				}
				if (dbM != null) {

					contact = dbM.findContactByConferenceNumber(originalNumber);
				}
				if (contact != null) {
					contactCache.put(originalNumber, contact);
					return contact;
				}
			}
		}
		return null;
	}


	// get the contact info by ImpId
	// it will first try the Database, then the cache,
	// and request it from the server if not found
	public Contact getContactByImpId(String contactId) {
		return getContactOfType(contactId, ContactLookupType.IMP_ID);
	}

	// get the contact info by BroadWorks user id, the same way as by ImpId
	public Contact getContactByUserId(String userId) {
		return getContactOfType(userId, ContactLookupType.USER_ID);
	}

	// contactId is actually a unique identifier depending upon the type
	// it can be impId, number, JID, UserId, etc.
	public Contact getContactOfType(String contactId, ContactLookupType type) {
		// Unlike getContact, the database is consulted before the cache, and type only matters
		// when neither has the contact: then an asynchronous request is started and null is
		// returned at once. The fetched contact arrives later through the cache, the database and
		// notifyContactChanged.
		Contact contact = null;
		if (TextUtils.isEmpty(contactId)) {
			return contact;
		}
		else {
			DatabaseManager dbM = ((IrisApp) this.context
					.getApplicationContext()).getDatabaseManager();
			if (dbM != null) {
				contact = dbM.findContact(contactId);
			}
		}

		// A database hit refreshes the cache entry so later cache-only readers see the stored
		// version.
		if (contact != null) {
			contactCache.put(contactId, contact);
		}
		else {
			if (contactCache != null) {
				Contact result = contactCache.get(contactId);
				if (result != null) {
					// A contact that exists only in the cache, for example one put there by
					// cacheContact, is written to the database here, which also stamps its update
					// time, so the next call finds it in the database.
					saveContact(result);
					contact = result;
					return contact;
				}
			}
			// Nothing found anywhere: the request runs in the background, so this call still
			// returns null.
			requestContact(contactId, type, false);
		}
		return contact;
	}

	// contactId can be impId, JID, number
	public void requestContact(final String contactId, final ContactLookupType type, final boolean updateDb) {
		// A true entry means a request for this id is still running and the call returns without
		// doing anything; a null or false entry lets a new request start.
		final Boolean requestInProcess = pendingRequests.get(contactId);
		if (requestInProcess == null || requestInProcess == false) {
			pendingRequests.put(contactId, true);
			// The lookup runs on a fresh thread, so the caller learns the answer only through the
			// cache, the database and the change notification.
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					Contact contactToCache = null;

					com.belrito.android.xsilibrary.contact.Contact contact = null;

					if (type == ContactLookupType.IMP_ID) {
						contact = XsiSessionManager.getInstance().getContactByImpId(contactId);
					}
					else if (type == ContactLookupType.NUMBER) {
						contact = XsiSessionManager.getInstance().getContactByNumber(contactId);
					}
					else if (type == ContactLookupType.USER_ID) {
						contact = XsiSessionManager.getInstance().getContactByUserId(contactId);
					}
					else if (type == ContactLookupType.COMBINATION_SEARCH) {
						// COMBINATION_SEARCH makes no session call: it takes the first database
						// contact matching the id as a jid, and since contact stays null the
						// conversion below is skipped.
						contactToCache = ContactsManager.getInstance().getFirstContactByJid(contactId);
					}

					if (contact != null) {
						contactToCache = convertInfoToContact(contact);
					}

					// A failed lookup still stores null under the id; the synchronized HashMap
					// accepts null values and get returns null either way, so a later
					// getContactOfType requests it again.
					contactCache.put(contactId, contactToCache);

					if (contactToCache != null) {
						// Saving stamps the update time and persists the fetched data; the
						// notification then tells observers, after a short delay on the main
						// thread, which id changed.
						saveContact(contactToCache);
						notifyContactChanged(contactId);
					}
					// The mark is cleared only after caching and saving, so a lookup arriving in
					// between finds the contact in the database instead of starting another
					// request.
					pendingRequests.remove(contactId);
				}
			});
			t.start();
		}
	}

	public void cacheContactInfo(com.belrito.android.xsilibrary.contact.Contact contactInfo, String jid) {
		// Converting first merges the info into any stored contact with the same imp id or id, so
		// the cached entity keeps that contact's private id, home number and address and detail
		// rows.
		Contact contactFromContactInfo = convertInfoToContact(contactInfo);
		cacheContact(contactFromContactInfo, jid);
	}

	public void cacheContact(Contact contact, String jid) {
		// Null contacts are ignored, so this only adds or replaces entries; the jid is used as the
		// key exactly as given.
		if (contact != null) {
			contactCache.put(jid, contact);
		}
	}

	/**
	 * find Contact by Jid (DB)
	 */
	public Contact getContactByJid(String jid) {
		// Database only: no cache read or write, and null when the context has been cleared or no
		// manager exists.
		Contact contact = null;
		if (this.context != null) {
			DatabaseManager dbM = ((IrisApp) this.context.getApplicationContext()).getDatabaseManager();
			if (dbM != null) {
				contact = dbM.findContact(jid);
			}
		}
		return contact;
	}

	/**
	 * find first Contact with Jid (when search contacts with Jid, there can be
	 * multiple/duplicate of contacts with same Jid)
	 */
	public Contact getFirstContactByJid(String jid) {
		// Uses the broader searchAllContacts query and takes its first row, so which duplicate is
		// returned depends on the order the database gives; a null or empty result gives null.
		Contact contact = null;
		if (this.context == null) {
			return contact;
		}

		DatabaseManager dbM = ((IrisApp) this.context.getApplicationContext()).getDatabaseManager();
		if (dbM == null) {
			return contact;
		}

		List<Contact> contacts = dbM.searchAllContacts(jid);
		if (contacts == null || contacts.size() <= 0) {
			return contact;

		}

		return contacts.get(0);

	}

	/**
	 * Runnable that startSearch posts to the main handler; its run only starts a worker thread, so
	 * removeCallbacks can cancel a search still waiting in the queue but not one whose thread has
	 * begun.
	 */
	public class SearchTask implements Runnable {
		private Context context;
		private String query;
		private CallLogListCallback listener;
		/**
		 * When true, local database matches are delivered through onCallLogsFound before the
		 * directory search starts.
		 */
		private boolean dbQuery;
		/**
		 * Paging start passed through to searchDirectory, which gives -1 and other values of 0 or
		 * below special handling.
		 */
		private int startIndex;
		private List<DirectoryType> types;

		SearchTask(Context context, String query, List<DirectoryType> types, CallLogListCallback listener, boolean dbQuery, int startIndex) {
			super();
			this.context = context;
			this.query = query;
			this.listener = listener;
			this.dbQuery = dbQuery;
			this.startIndex = startIndex;
			this.types = types;
		}

		@Override
		public void run() {
			Thread t = new Thread("searchDirectory") {
				@Override
				public void run() {
					// Local results are sent first and independently of the network, so one query
					// can produce both a local answer and a directory answer on the listener.
					if (dbQuery) {
						DatabaseManager dbM = ((IrisApp) context.getApplicationContext()).getDatabaseManager();
						if (dbM != null) {
							List<Contact> contacts = dbM.searchContacts(query);

							ArrayList<com.belrito.android.xsilibrary.contact.Contact> convertedContacts = ContactsManager.getInstance().convertContactsToInfos(contacts);
							listener.onCallLogsFound(convertedContacts, query);
						}
					}

					// Offline, the listener still gets an empty enterprise page and an empty
					// result so a waiting screen can finish; online, results come back through
					// searchDirectory's callbacks with compositeSearch false.
					if (NetworkStatus.getInstance().isAvailable(context)) {
						ContactsManager.getInstance().searchDirectory(query, types, listener, startIndex, false);
					}
					else {
						if (listener != null) {
							listener.onContactsLoadedWithPayload(new ArrayList<com.belrito.android.xsilibrary.contact.Contact>(),
									query, DirectoryType.ENTERPRISE, 0);
							listener.onContactsLoaded(new ArrayList<com.belrito.android.xsilibrary.contact.Contact>(), query);
						}
					}
				}
			};
			t.start();
		}

	}

	/**
	 * Called with the parser on a favourite start tag; reads id and q (q becomes 0 when
	 * parseIntOrDefault cannot use it) and then advances to the element's end tag, so the caller's
	 * next() moves past the element. For a self-closing favourite that end tag is the event
	 * reached by the first next().
	 */
	private ContactFavorite parseFavorite(XmlPullParser xpp) throws XmlPullParserException, IOException {
		int eventType = xpp.getEventType();

		ContactFavorite bean = new ContactFavorite();

		if (xpp.getName().equalsIgnoreCase("favourite")) {
			bean.setContactId(xpp.getAttributeValue(null, "id"));
			bean.setFavoriteSequence(IrisUtils.parseIntOrDefault(xpp.getAttributeValue(null, "q"), 0));
		}

		xpp.next();

		while ((eventType != XmlPullParser.END_DOCUMENT)
				&& !"favourite".equalsIgnoreCase(xpp.getName())) {
			eventType = xpp.next();
		}

		return bean;

	}

	/**
	 * Called on a group start tag; copies display_name, id and q, then walks child events until
	 * the group end tag, turning each member id into a GroupMember that already carries the group
	 * id. A group without members gets an empty list rather than null.
	 */
	private Group parseGroup(XmlPullParser xpp) throws XmlPullParserException, IOException {
		int eventType = xpp.getEventType();
		Group group = new Group();

		if (xpp.getName().equalsIgnoreCase("group")) {
			group.setGroupName(xpp.getAttributeValue(null, "display_name"));
			group.setGroupId(xpp.getAttributeValue(null, "id"));
			group.setGroupSequence(IrisUtils.parseIntOrDefault(xpp.getAttributeValue(null, "q"), 0));
		}

		xpp.next();

		ArrayList<GroupMember> groupMembers = new ArrayList<GroupMember>();

		while ((eventType != XmlPullParser.END_DOCUMENT)
				&& !"group".equalsIgnoreCase(xpp.getName())) {
			if (xpp.getEventType() == XmlPullParser.START_TAG) {
				if (xpp.getName().equalsIgnoreCase("member")) {
					String privateId = xpp.getAttributeValue(null, "id");
					GroupMember member = new GroupMember();
					member.setGroupId(group.getGroupId());
					member.setContactPrivateId(privateId);
					groupMembers.add(member);
				}

			}
			else if (xpp.getEventType() == XmlPullParser.TEXT) {
				xpp.getText();
			}
			eventType = xpp.next();

		}

		group.setGroupMembers(groupMembers);

		return group;
	}

	private Contact parseContact(XmlPullParser xpp) throws XmlPullParserException, IOException {

		// Called on a contact start tag; the id attribute becomes the private id, the key that
		// groups, favourites and uploads refer to, while the contact id is derived from the
		// communication entries and the fallback after the loop.
		AppLogger.logVerbose("ContactsManager", "Parsing Contact XML from private Storage Data");

		Contact contact = new Contact();
		ContactDetail details = new ContactDetail();
		ContactAddress address = new ContactAddress();
		List<ContactDetail2> numbers = new ArrayList<ContactDetail2>();

		contact.setPrivateId(xpp.getAttributeValue(null, "id"));

		int eventType = xpp.getEventType();
		xpp.next();

		// Name of the element whose text is expected next; it is reset on every end tag so
		// whitespace between elements is not taken as a field value.
		String currentTag = null;
		String bwUserId = null;

		while ((eventType != XmlPullParser.END_DOCUMENT)
				&& !"contact".equalsIgnoreCase(xpp.getName())) {
			if (xpp.getEventType() == XmlPullParser.START_TAG) {
				currentTag = xpp.getName();

				// The type attribute selects a number type code; addPhoneNumbers and
				// convertContactToInfo use the same codes for work (2), home (0), extension (4),
				// mobile (8) and pager (9), and addPhoneNumbers uses 5 for the user id as well.
				if (currentTag.equalsIgnoreCase("communication")) {
					String type = xpp.getAttributeValue(null, "type");
					// A communication without a type is skipped entirely; continue bypasses the
					// shared next() at the end of the loop, so the parser is advanced here
					// instead.
					if (type == null) {
						eventType = xpp.next();
						continue;
					}

					// the value of a communication element is its text
					xpp.next();
					String textValue = xpp.getText();

					ContactDetail2 number = new ContactDetail2();
					int numType;
					if ("work_phone".equalsIgnoreCase(type)) {
						numType = 2;
					}
					else if ("home_phone".equalsIgnoreCase(type)) {
						numType = 0;
					}
					else if ("extension_number".equalsIgnoreCase(type)) {
						numType = 4;
					}
					else if ("bw_userid".equalsIgnoreCase(type)) {
						numType = 5;
					}
					else if ("conference_number".equalsIgnoreCase(type)) {
						numType = 6;
						number.setPin1(xpp.getAttributeValue(null, "pin1"));
						number.setPin2(xpp.getAttributeValue(null, "pin2"));
					}
					else if ("jid".equalsIgnoreCase(type)) {
						// A jid becomes both the imp id and the contact id; buildContactsXml
						// writes it back as its own jid communication entry when the contact is
						// serialized again.
						contact.setImpId(textValue);
						contact.setContactId(textValue);
						numType = 1;
					}
					else if ("sip".equalsIgnoreCase(type)) {
						// A sip address sets the contact id but not the imp id and is also kept as
						// a type 7 number; the fallback after the loop can still replace that id
						// when no imp id resolves.
						contact.setContactId(textValue);
						numType = 7;
					}
					else if ("mobile_phone".equalsIgnoreCase(type)) {
						numType = 8;
					}
					else if ("pager".equalsIgnoreCase(type)) {
						numType = 9;
					}
					else {
						numType = -1;
					}

					// Type 1 entries are left out, so parseContact adds no number entry for a jid;
					// the last bw_userid seen is kept for the id fallback below.
					if (numType != 1) {
						number.setType(numType);
						number.setAddress(textValue);

						numbers.add(number);

						if (numType == 5) {
							bwUserId = number.getAddress();
						}
					}
				}
			}
			else if (xpp.getEventType() == XmlPullParser.TEXT) {
				if (currentTag != null) {

					String textValue = xpp.getText();

					// Element names are compared ignoring case, and a field repeated inside one
					// contact keeps its last value.
					if (currentTag.equalsIgnoreCase("display_name")) {
						// contact name
						contact.setDisplayName(textValue);
					}
					else if (currentTag.equalsIgnoreCase("group_id")) {
						// group_id is ignored
					}
					else if (currentTag.equalsIgnoreCase("first_name")) {
						contact.setFirstname(textValue);
					}
					else if (currentTag.equalsIgnoreCase("hiragana_first_name")) {
						details.setHiraganaFirstName(textValue);
					}
					else if (currentTag.equalsIgnoreCase("last_name")) {
						contact.setLastname(textValue);
					}
					else if (currentTag.equalsIgnoreCase("hiragana_last_name")) {
						details.setHiraganaLastName(textValue);
					}
					else if (currentTag.equalsIgnoreCase("email")) {
						contact.setEmailId(textValue);
					}
					else if (currentTag.equalsIgnoreCase("title")) {
						details.setTitle(textValue);
					}
					else if (currentTag.equalsIgnoreCase("location")) {
						details.setLocation(textValue);
					}
					else if (currentTag.equalsIgnoreCase("department")) {
						details.setDepartment(textValue);
					}
					else if (currentTag.equalsIgnoreCase("web")) {
						details.setWeb(textValue);
					}
					else if (currentTag.equalsIgnoreCase("street")) {
						address.setStreet1(textValue);
					}
					else if (currentTag.equalsIgnoreCase("postal_code")) {
						address.setPostalCode(textValue);
					}
					else if (currentTag.equalsIgnoreCase("city")) {
						address.setCity(textValue);
					}
					else if (currentTag.equalsIgnoreCase("region")) {
						address.setRegion(textValue);
					}
					else if (currentTag.equalsIgnoreCase("country")) {
						address.setCountry(textValue);
					}
					else if (currentTag.equalsIgnoreCase("state")) {
						address.setState(textValue);
					}
				}
			}
			else if (xpp.getEventType() == XmlPullParser.END_TAG) {
				currentTag = null;
			}
			eventType = xpp.next();
		}

		// without a jid the contact id falls back to the bw_userid, or else to the private id
		if (TextUtils.isEmpty(contact.getResolvedImpId())) {
			if (TextUtils.isEmpty(bwUserId)) {
				contact.setContactId(contact.getPrivateId());
			}
			else {
				contact.setContactId(bwUserId);
			}

		}

		// All child rows get the final contact id, so detail, address and numbers point at the
		// same id even when it came from a fallback. Example: with no jid, no resolved imp id and
		// a bw_userid of u5, contact, detail, address and every number carry u5.
		String contactId = contact.getContactId();
		details.setContactId(contactId);
		address.setContactId(contactId);
		for (ContactDetail2 number : numbers) {
			number.setContactId(contactId);
		}

		contact.setContactDetail(details);
		contact.setContactAddress(address);
		contact.setContactNumberList(numbers);

		return contact;
	}

	/**
	 * Parses the contact storage, which may be base64 encoded, into contacts,
	 * groups and favorites and saves the XML on success.
	 */
	public ContactsHolder parseContactStorage(String response)
			throws Exception {

		// Empty input returns null. Any parse error is rethrown before the finally block sets
		// anything, so callers get either the exception or a holder built from the whole document;
		// decoded content of length zero returns a holder with no lists set and saves nothing.
		ContactsHolder contactStorageData = null;

		if (!TextUtils.isEmpty(response)) {

			AppLogger.logVerbose("ContactsManager", "Parsing Private Contact Storage Data");

			final String LABEL_GROUPS = "groups";
			final String LABEL_GROUP = "group";
			final String LABEL_CONTACTS = "contacts";
			final String LABEL_CONTACT = "contact";
			final String LABEL_FAVOURITES = "favourites";
			final String LABEL_FAVOURITE = "favourite";

			contactStorageData = new ContactsHolder();

			// Starts as a list so contact elements are collected even without a contacts wrapper;
			// a later contacts tag replaces it with a fresh list, dropping contacts seen before
			// it. Groups and favourites stay null until their wrapper tag appears, so group and
			// favourite elements are expected inside groups and favourites, and the holder gets
			// null for a missing section.
			List<Contact> contactsList = new ArrayList<Contact>();
			List<Group> groupsList = null;
			List<ContactFavorite> favoritesList = null;

			int eventType = 0;
			boolean success = false;
			XmlPullParser xpp;
			byte[] fileContent;

			try {
				// The response may be base64 or raw XML: Android's decoder throws on characters
				// outside the base64 alphabet, and the catch then uses the text as it is.
				fileContent = Base64.decode(response.getBytes(), Base64.NO_WRAP);
				String str = new String(fileContent);
				// Building a String from bytes in the default charset replaces invalid sequences
				// with U+FFFD; finding one means the bytes are not valid in that charset, so they
				// are read as ISO-8859-1, where every byte maps to a character, and re-encoded
				// before the UTF-8 reader below sees them.
				if (str.indexOf('\uFFFD') != -1) {
					// Illegal characters exist: read the data as ISO-8859-1 and convert it to the default charset
					fileContent = new String(fileContent, "ISO-8859-1").getBytes();
				}
			} catch (Exception e) {
				// not base64 encoded, use the response as it is
				fileContent = response.getBytes();
			}
			try {
				if (fileContent != null && fileContent.length > 0) {
					XmlPullParserFactory xpf = null;
					xpf = XmlPullParserFactory.newInstance();
					// Namespace awareness makes getName return local names, so prefixed tags still
					// match the labels below.
					xpf.setNamespaceAware(true);
					xpp = xpf.newPullParser();
					Reader in = new InputStreamReader(new ByteArrayInputStream(fileContent), "UTF-8");
					xpp.setInput(in);

					eventType = xpp.getEventType();

					while (eventType != XmlPullParser.END_DOCUMENT) {
						if (eventType == XmlPullParser.START_TAG) {

							// Names are compared ignoring case, and the sub-parsers leave the
							// parser on their element's end tag so the next() below continues
							// after it.
							if (xpp.getName().equalsIgnoreCase(LABEL_CONTACTS)) {
								contactsList = new ArrayList<Contact>();
							} else if (xpp.getName().equalsIgnoreCase(LABEL_CONTACT)) {
								Contact contact = parseContact(xpp);
								contactsList.add(contact);
							} else if (xpp.getName().equalsIgnoreCase(LABEL_GROUPS)) {
								groupsList = new ArrayList<Group>();
							} else if (xpp.getName().equalsIgnoreCase(LABEL_FAVOURITES)) {
								favoritesList = new ArrayList<ContactFavorite>();
							} else if (xpp.getName().equalsIgnoreCase(LABEL_GROUP)) {
								Group group = parseGroup(xpp);
								groupsList.add(group);
							} else if (xpp.getName().equalsIgnoreCase(LABEL_FAVOURITE)) {
								ContactFavorite favorite = parseFavorite(xpp);
								favoritesList.add(favorite);
							}
						}

						eventType = xpp.next();
					}

					success = true;
				}

			} catch (Exception e) {
				throw e;
			} finally {

				// The decoded bytes, not the response text, are saved, and that saved copy is what
				// push and saveStorageSection later reload and rewrite.
				if (success) {
					contactStorageData.setContacts(contactsList);
					contactStorageData.setGroups(groupsList);
					contactStorageData.setFavorites(favoritesList);
					IrisUtils.saveContactStorageXml(fileContent);
				}

			}

		}

		return contactStorageData;
	}

	public void clearCache() {
		// Empties only the in-memory map; the database and the pending request marks are
		// untouched.
		if (contactCache != null) {
			contactCache.clear();
		}
	}

	public void saveContact(Contact contact) {
		if (context == null) {
			return;
		}

		AppLogger.logVerbose("ContactsManager", "Updating contact to DB");
		DatabaseManager dbM = ((IrisApp) this.context.getApplicationContext()).getDatabaseManager();

		if (dbM != null) {
			// Each save through here replaces the last-update stamp with the current time in
			// milliseconds, written as a decimal string, before the database manager stores the
			// contact.
			long current = System.currentTimeMillis();
			contact.setLastUpdateStamp(current + "");
			dbM.saveContact(contact);
		}
	}

	public void notifyContactsChanged() {
		// A null id makes notifyContactChanged send the plain update uri, which names no single
		// contact.
		notifyContactChanged(null);
	}

	public void notifyContactChanged(final String contactId) {
		if (context == null) {
			return;
		}
		try {
			DatabaseManager dbM = ((IrisApp) this.context
					.getApplicationContext()).getDatabaseManager();

			if (dbM != null) {
				// The notification is posted 100 ms later on the main thread, and the context is
				// checked again when it runs because clearInstance may have cleared it in the
				// meantime.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (context != null) {
							// Without an id the resource string is parsed as the uri; with one, a
							// new uri is built with that string as its path and the id as the
							// contactId query parameter, so observers can tell a single update
							// from a bulk one. dbM is the manager captured when the post was made.
							Uri uri = Uri.parse(context
									.getString(R.string.contactsupdate));
							if (contactId != null) {
								Uri.Builder builder = new Uri.Builder()
										.appendPath(context
												.getString(R.string.contactsupdate));
								uri = builder.appendQueryParameter(
										"contactId", contactId)
										.build();
							}
							dbM.dispatchChange(false,
									uri);
						}
					}
				}, 100);

			}
		} catch (Exception e) {
			AppLogger.logException("ContactsManager", e.getMessage(), e);
		}
	}

	public static ContactsManager getInstance() {

		// A new instance is built when none exists or when its handler is null, which only a
		// failed constructor leaves; clearInstance also nulls instance, so the next call here
		// recreates it with the current application context.
		if (instance == null || instance.handler == null) {
			instance = new ContactsManager(IrisUtils.getContext());
		}
		return instance;
	}

	public void parseVCard(VCardBean vcardInfo) {
		AppLogger.logVerbose("ContactsManager", "Parsing VCard Info");

		try {
			// The vcard field is base64 text wrapping XML; this decodes it, then fills the bean
			// from tags matched by exact, case-sensitive name. It mirrors encodeVCard: CALL and
			// CHAT carry base64 again and are decoded a second time, while BINVAL stays base64 for
			// storeAvatar.
			String vcard = IrisUtils.decodeBase64(vcardInfo.getVcard());

			XmlPullParserFactory xpf = XmlPullParserFactory.newInstance();
			xpf.setNamespaceAware(true);
			XmlPullParser xpp = xpf.newPullParser();

			xpp.setInput(new StringReader(vcard));

			String currentTag = null;

			int eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_DOCUMENT) {
				}
				else if (eventType == XmlPullParser.START_TAG) {
					currentTag = xpp.getName();
				}
				else if (eventType == XmlPullParser.END_TAG) {
					// Clearing on every end tag keeps whitespace after a closed element from being
					// taken as a field value.
					currentTag = null;
				}
				else if (eventType == XmlPullParser.TEXT) {
					String text = xpp.getText();
					if (currentTag != null) {
						if (currentTag.equals("SIPURI")) {
							vcardInfo.setSipURI(text);
						}
						else if (currentTag.equals("CALL")) {
							text = IrisUtils.decodeBase64(text);
							vcardInfo.setConfCall(text);
						}
						else if (currentTag.equals("CHAT")) {
							// An empty CHAT leaves the chat field unset, which initVCards reads as
							// the user having no chat room yet.
							if (!TextUtils.isEmpty(text)) {
								text = IrisUtils.decodeBase64(text);
								vcardInfo.setChat(text);
							}
						}
						else if (currentTag.equals("BINVAL")) {
							vcardInfo.setAvatar(text);
						}
						else if (currentTag.equals("TYPE")) {
							vcardInfo.setMimeType(text);
						}
						else if (currentTag.equals("PRODID")) {
							vcardInfo.setProdId(text);
						}
						else if (currentTag.equals("PLATFORMSELECTION")) {
							vcardInfo.setPlatformSelection(text);
						}
						else if (currentTag.equals("WEBEXMEETINGSURL")) {
							vcardInfo.setWebexMeetingsUrl(text);
						}
					}
				}
				eventType = xpp.next();
			}
		} catch (Exception e) {
			// Failures are only logged, so the bean keeps whatever fields were set before the
			// error.
			AppLogger.logException("ContactsManager", e.getMessage(), e);
			AppLogger.logException("VCardBean", "Error parsing vCardBean", e);
		}
	}

	/**
	 * For a contact info whose impId equals its id, returns the own contact
	 * info or the stored contact with its user id, if there is one.
	 */
	public com.belrito.android.xsilibrary.contact.Contact resolveContactInfo(com.belrito.android.xsilibrary.contact.Contact contactInfo) {
		com.belrito.android.xsilibrary.contact.Contact resolvedContact = contactInfo;
		// Only infos whose imp id equals their id, ignoring case, are replaced; any other info, a
		// null one, or a call without a context returns the argument itself. Example: imp id and
		// id both a@x, no own-contact match, and a stored contact with user id u7 yield a
		// converted info whose id is u7.
		if (contactInfo != null && !TextUtils.isEmpty(contactInfo.getImpId())
				&& contactInfo.getImpId().equalsIgnoreCase(contactInfo.getId()) && (context != null)) {
			// The own contact is checked first so the user's own entry resolves without a database
			// query.
			com.belrito.android.xsilibrary.contact.Contact contact = getInstance().getOwnContactInfo();
			if (contact != null && !TextUtils.isEmpty(contact.getImpId())
					&& contact.getImpId().equalsIgnoreCase(contactInfo.getImpId())) {
				resolvedContact = contact;
			}
			else {
				DatabaseManager dbM = ((IrisApp) context.getApplicationContext()).getDatabaseManager();
				if (dbM != null) {
					Contact resolvedCon = dbM.findContact(contactInfo.getImpId());
					if (resolvedCon != null && !TextUtils.isEmpty(resolvedCon.getUserId())) {
						resolvedContact = getInstance().convertContactToInfo(resolvedCon);
						resolvedContact.setId(resolvedCon.getUserId());
					}
				}
			}

		}
		return resolvedContact;
	}

	/**
	 * The whole read-modify-upload runs on a new thread, so listener.onResult arrives on a worker
	 * thread with 200 for success or 300 for failure.
	 */
	public void uploadContactStorage(Contact newContact, String personalPhoneNumber, String contactXml, ResultCallback2 listener) {
		// To fetch the currently available data
		new Thread(new push(contactXml, newContact, personalPhoneNumber, listener)).start();
	}

	/**
	 * Rewrites the saved storage XML for one contact: every element, attribute and text is copied
	 * through an XmlSerializer, the contact whose id equals newContact's private id gets the new
	 * display name and home phone (added when missing), and contactXml is appended inside the
	 * contacts element. The result is then uploaded and the thread waits for the answer.
	 */
	private class push implements Runnable {
		public push(String contactXml, Contact newContact, String personalPhoneNumber, ResultCallback2 listener) {
			this.contactXml = contactXml;
			this.newContact = newContact;
			this.personalPhoneNumber = personalPhoneNumber;
			this.listener = listener;
		}

		private String contactXml = null;
		private String personalPhoneNumber = null;
		private Contact newContact = null;
		private ResultCallback2 listener = null;

		@Override
		public void run() {
			// Storage is refreshed first, and the saved XML is loaded only after that call
			// returns.
			HttpManager.getInstance().refreshContactStorage();

			byte[] xmlFile = IrisUtils.loadContactStorageXml();

			try {
				SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
				// Namespace processing is off, so startElement and endElement receive the raw
				// qualified name in name, which is what every comparison here uses.
				saxParserFactory.setFeature("http://xml.org/sax/features/namespaces", false);
				saxParserFactory.setFeature("http://xml.org/sax/features/namespace-prefixes", false);
				SAXParser saxParser = saxParserFactory.newSAXParser();

				// newContact's private id selects which contact element gets edited.
				final String privateId = newContact.getPrivateId();

				final StringWriter writer = new StringWriter();
				final XmlSerializer xmlSerializer = Xml.newSerializer();
				xmlSerializer.setOutput(writer);

				DefaultHandler handler = new DefaultHandler2() {
					// Holds the last timestamp attribute rewritten during the copy; it is sent
					// with the upload.
					public String timestamp;
					boolean success = false;
					boolean inContact = false;
					boolean displayNameTag = false;
					boolean homePhoneTag = false;
					boolean displayNameWritten = false;
					boolean homePhoneWritten = false;
					String communicationType = null;

					@Override
					public void startDocument() {
						try {
							xmlSerializer.startDocument("UTF-8", true);
						} catch (Exception e) {
							AppLogger.logException("ContactsManager", e.getMessage(), e);
						}
					}

					@Override
					public void startElement(String uri, String localName, String name, Attributes atts) {
						try {

							// Each start tag is copied before any flag is set, so the edited
							// contact keeps its element name and its other attributes.
							xmlSerializer.startTag("", name);

							if ("contact".equalsIgnoreCase(name)) {
								String id = atts.getValue("id");
								if (privateId.equals(id)) {
									inContact = true;
								}
							}

							if (inContact && "display_name".equals(name)) {
								displayNameTag = true;
							}

							for (int idx = 0; idx < atts.getLength(); idx++) {
								String key = atts.getQName(idx);
								String value = atts.getValue(idx);

								// Every timestamp attribute, wherever it occurs, is replaced with
								// the current timestamp plus the user agent, and the last replaced
								// value is kept for the upload.
								if ("timestamp".equalsIgnoreCase(key)) {
									value = TimeFormatter.getTimestamp() + " "
											+ IrisUtils.getUserAgent();
									timestamp = value;
								}

								// Inside the edited contact, a type attribute of home_phone marks
								// the element so its next text is replaced by the personal phone
								// number.
								if (inContact && "type".equalsIgnoreCase(key)) {
									if ("home_phone".equalsIgnoreCase(value)) {
										communicationType = "home_phone";
										homePhoneTag = true;
									}
								}

								xmlSerializer.attribute("", key, value);
							}

						} catch (Exception e) {
							AppLogger.logException("ContactsManager", e.getMessage(), e);
						}
					}

					@Override
					public void characters(char ch[], int start, int length) {
						try {
							String value = new String(ch, start, length);

							// The first text event after a flagged start tag is replaced by the
							// new value and the flag cleared; the written flags stop the end-tag
							// and contact-end fallbacks from adding the value again.
							if (displayNameTag) {
								value = newContact.getDisplayName();
								displayNameTag = false;
								displayNameWritten = true;
							}

							if (homePhoneTag) {
								value = personalPhoneNumber;
								homePhoneTag = false;
								homePhoneWritten = true;
							}

							xmlSerializer.text(value);
						} catch (Exception e) {
							AppLogger.logException("ContactsManager", e.getMessage(), e);
						}
					}

					@Override
					public void endElement(String uri, String localName, String name) {
						try {

							if ("contact".equalsIgnoreCase(name)) {
								if (inContact) {
									inContact = false;

									// For an empty display_name no text event arrives, so its end
									// tag wrote the name and displayNameTag is still set; that
									// flag keeps the name from being added twice here. A contact
									// with no such element at all gets one added just before its
									// end tag; the home phone follows the same rules.
									if (!displayNameTag && !displayNameWritten) {
										xmlSerializer.startTag("", "display_name");
										xmlSerializer.text(newContact.getDisplayName());
										xmlSerializer.endTag("", "display_name");
									}

									if (!homePhoneTag && !homePhoneWritten) {
										xmlSerializer.startTag("", "communication");
										xmlSerializer.attribute("", "type", "home_phone");
										xmlSerializer.text(personalPhoneNumber);
										xmlSerializer.endTag("", "communication");
									}
								}
							}
							else if (inContact && "display_name".equalsIgnoreCase(name)) {
								if (!displayNameWritten) {
									xmlSerializer.text(newContact.getDisplayName());
								}
							}
							else if (inContact && "communication".equalsIgnoreCase(name)) {

								if (!homePhoneWritten && "home_phone".equalsIgnoreCase(communicationType)) {
									xmlSerializer.text(personalPhoneNumber);
								}

								communicationType = null;
							}
							else if ("contacts".equals(name) && contactXml != null) {
								xmlSerializer.flush();
								writer.write(contactXml);
							}

							xmlSerializer.endTag("", name);
						} catch (Exception e) {
							AppLogger.logException("ContactsManager", e.getMessage(), e);
						}
					}

					@Override
					public void endDocument() {
						try {
							xmlSerializer.endDocument();
							xmlSerializer.flush();

							final String text = writer.toString();

							final DatabaseManager dbM = ((IrisApp) ContactsManager.this.context.getApplicationContext()).getDatabaseManager();

							// The upload callback runs on another thread; this thread waits on
							// syncLock until one of the two callbacks notifies it.
							HttpManager.getInstance().setContactStorage(timestamp, text, new Callback<UMSResponse>() {

								@Override
								public void onResponse(Call<UMSResponse> call, Response<UMSResponse> response) {
									UMSResponse bean = response.body();

									if (bean != null && !bean.isErrorResponse()) {
										success = true;
										// Only on success is the new contact cached under its
										// contact id, saved, and the uploaded text kept as the new
										// local copy.
										getInstance().cacheContact(newContact, newContact.getContactId());
										dbM.saveContact(newContact);
										IrisUtils.saveContactStorageXml(text.getBytes());
										AppLogger.logDebug("ContactsManager", "Successfully set Contact Storage");
									}
									else {
										AppLogger.logDebug("ContactsManager", "Error setting Contact Storage : " + response.code() + "::" + response.message());
									}

									synchronized (syncLock) {
										syncLock.notify();
									}

								}

								@Override
								public void onFailure(Call<UMSResponse> call, Throwable t) {
									AppLogger.logException("ContactsManager", t.getMessage(), t);

									synchronized (syncLock) {
										syncLock.notify();
									}

								}
							});

							synchronized (syncLock) {
								syncLock.wait();
							}

							// A failed upload shows the error toast on the main thread before the
							// listener receives 300.
							if (!success) {
								ContactsManager.this.handler.post(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(ContactsManager.this.context,
												ContactsManager.this.context.getString(R.string.set_contact_storage_error),
												Toast.LENGTH_LONG).show();
									}
								});
							}

							listener.onResult(success ? 200 : 300);

						} catch (Exception e) {
							AppLogger.logException("ContactsManager", e.getMessage(), e);
						}
					}

				};
				// The saved bytes are read as UTF-8, the same decoding parseContactStorage uses.
				Reader in = new InputStreamReader(new ByteArrayInputStream(xmlFile), "UTF-8");
				InputSource is = new InputSource(in);
				is.setEncoding("UTF-8");
				saxParser.parse(is, handler);

			} catch (Exception e) {
				// Any setup or parse failure logs the raw XML, shows the same toast and reports
				// 300.
				if (xmlFile != null) {
					AppLogger.logDebug("ContactsManager", "Unable to parse Contact Storage XML : " + new String(xmlFile));
				}

				handler.post(new Runnable() {
					public void run() {
						Toast.makeText(context, context.getString(R.string.set_contact_storage_error),
								Toast.LENGTH_LONG).show();
					}
				});
				listener.onResult(300);

				AppLogger.logException("ContactsManager", e.getMessage(), e);
			}

		}

	}

	public void initVCards(List<VCardBean> vCards, boolean notifyChange) {

		// For each bean with vcard data, in order: unwrap the JSON form for the current user,
		// parse the XML into fields, possibly create the user's room, drop the raw vcard once a
		// SIP uri was found, write or delete the avatar file, drop the avatar data, then save, so
		// the bean is stored without image bytes.
		AppLogger.logDebug("ContactsManager", "[ContactsManager] initializing VCards");
		try {
			if (vCards != null) {
				for (VCardBean vcardInfo : vCards) {
					if (vcardInfo.getVcard() != null) {
						decodeVCardJson(vcardInfo);
						parseVCard(vcardInfo);
						// A room is created only for the current user's own vcard, only when the
						// feature is enabled and the vcard has no chat entry.
						if (vcardInfo.getVcard() != null && IrisUtils.isMyRoomEnabled() && (TextUtils.isEmpty(vcardInfo.getChat()) && HttpManager.getInstance().getCurrentJid().equalsIgnoreCase(vcardInfo.getJid()))) {
							HttpManager.getInstance().createRoom(vcardInfo.getJid());
						}
						// Beans with a parsed SIP uri are saved without the raw vcard text; the
						// others keep it.
						if (vcardInfo.getSipURI() != null) {
							vcardInfo.setVcard(null);
						}
						storeAvatar(vcardInfo);
						vcardInfo.setAvatar(null);//clearing the avatar data
						saveVCard(vcardInfo);
					}
				}
			}
		} catch (Throwable e) {
			// the failure is only passed on when the change is notified
			if (!notifyChange) {
				return;
			}
			// The rethrow happens only when notifyChange is true, and the finally block below
			// posts the change before the error leaves the method.
			throw e;
		} finally {
			if (notifyChange) {
				// Posted 100 ms later with a fixed observer uri, unlike the per-contact uri built
				// by notifyContactChanged.
				handler.postDelayed(new Runnable() {
					public void run() {
						try {
							DatabaseManager dbMgr = ((IrisApp) context.getApplicationContext()).getDatabaseManager();
							if (dbMgr != null) {
								Uri uri = Uri.parse("observer:contactupdate");
								dbMgr.dispatchChange(false, uri);
							}
						} catch (Exception e) {
							AppLogger.logException("ContactsManager", "In intializeVCard() " + e.getLocalizedMessage(), e);
						}
					}
				}, 100);
			}
		}

	}

	/**
	 * Only the current user's vcard is checked for the JSON form; a decoded string containing a
	 * brace is read as an object whose vcards array's first element holds a vcard string, as in
	 * {"vcards":[{"vcard":"..."}]}. That string replaces the bean's vcard, so it must itself be
	 * base64 XML for parseVCard to decode next; malformed JSON is logged and the vcard stays as it
	 * was.
	 */
	private void decodeVCardJson(VCardBean vcardInfo) {
		if (!TextUtils.isEmpty(vcardInfo.getJid()) && vcardInfo.getJid().equalsIgnoreCase(HttpManager.getInstance().getCurrentJid())) {
			String decodedStr = IrisUtils.decodeBase64(vcardInfo.getVcard());
			//check if json as VCard
			if (!TextUtils.isEmpty(decodedStr) && decodedStr.contains("{")) {

				try {

					JSONObject jsonObject = new JSONObject(decodedStr);

					JSONArray jsonArray = jsonObject.getJSONArray("vcards");

					JSONObject jsonObject2 = jsonArray.getJSONObject(0);

					String vCardStr = jsonObject2.getString("vcard");

					vcardInfo.setVcard(vCardStr);

				} catch (JSONException e) {
					AppLogger.logException("ContactsManager", "", e);
				}
			}
		}
	}

	/*
	 * Write the avatar image to the internal storage
	 */
	private void storeAvatar(VCardBean vcardBean) {
		if (vcardBean == null) {
			AppLogger.logDebug("ContactsManager", "In writeAvatar() vcard is null, cannot store avatar image in device memory");
			return;
		}
		AppLogger.logVerbose("ContactsManager", "Storing Avatar image in the device memory");

		String imageString = vcardBean.getAvatar();
		String jid = vcardBean.getJid();

		// Avatar files are named after the jid with a .png suffix in the directory stored under
		// VCARD_LOC, the same naming encodeVCard reads by contact id.
		String vcardDirStr = PreferenceUtil.getUserString("VCARD_LOC", null);
		File imagePath = new File(vcardDirStr, jid + ".png");
		// A jid containing path parts such as ../x would resolve outside the directory; then
		// nothing is written or deleted.
		if (!isInVCardDir(vcardDirStr, imagePath)) {
			AppLogger.logDebug("ContactsManager", "Avatar path is outside the vCard directory for jid " + jid);
			return;
		}
		// A null avatar means the contact has no picture now, so any stored file and its cached
		// image are removed; a null jid also lands here, with a path ending in null.png.
		if ((imageString == null) || (jid == null)) {
			if (imagePath.exists()) {
				// no avatar anymore, delete the stored one
				imagePath.delete();
				ImageLoadManager.getInstance(IrisUtils.getContext()).removeImage(jid, true);
			}
			else {
				AppLogger.logDebug("ContactsManager", "Image doesnot exist to remove from cache for jid " + jid);
			}
			return;
		}

		// Bytes that do not decode to a bitmap leave any existing file untouched.
		byte[] imageByte = Base64.decode(imageString, Base64.NO_WRAP);
		Bitmap bitImage = BitmapFactory.decodeByteArray(imageByte, 0, imageByte.length);

		FileOutputStream fout = null;
		try {
			if (bitImage != null) {
				fout = new FileOutputStream(imagePath);
				// PNG is lossless, so the quality value 100 has no effect; the bitmap is also
				// registered with the image cache under the jid along with the file's path and
				// size.
				bitImage.compress(Bitmap.CompressFormat.PNG, 100, fout);
				AppLogger.logDebug("ContactsManager", "savedImage " + jid);
				ImageLoadManager.getInstance(IrisUtils.getContext()).addImage(jid, new BitmapDrawable(null, bitImage), imagePath.getAbsolutePath(), "png", imagePath.length());
			}
		} catch (Exception e) {
			AppLogger.logException("ContactsManager", e.getMessage(), e);
		} finally {
			if (fout != null) {
				try {
					fout.close();
				} catch (IOException e) {
					AppLogger.logException("ContactsManager", e.getLocalizedMessage(), e);
				}
			}
		}

	}

	/**
	 * Canonical paths resolve .. segments and symbolic links, so the check compares where the
	 * files really are. The separator is appended to the base so a sibling such as /data/vcard2/x
	 * does not pass for /data/vcard; an IOException counts as outside.
	 */
	private static boolean isInVCardDir(String dir, File file) {
		try {
			String base = new File(dir, ".").getCanonicalPath();
			String path = file.getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return path.startsWith(prefix);
		} catch (IOException e) {
			AppLogger.logException("ContactsManager", e.getMessage(), e);
			return false;
		}
	}

	private void saveVCard(VCardBean vcardInfo) {
		if (context == null) {
			return;
		}

		AppLogger.logVerbose("ContactsManager", "Updating VCard to DB");
		DatabaseManager dbM = ((IrisApp) this.context.getApplicationContext()).getDatabaseManager();
		dbM.saveVCard(vcardInfo);
	}

	/**
	 * Applies a parsed storage holder: favourites are replaced outright, storage contacts take
	 * user ids from stored ones, then contacts are saved and the group and member tables replaced.
	 */
	public void saveContactStorage(ContactsHolder contactStorageData) {
		long time = System.currentTimeMillis();

		DatabaseManager dbManager = ((IrisApp) context.getApplicationContext()).getDatabaseManager();

		List<ContactFavorite> favoritesList = contactStorageData.getFavorites();

		// The favourites table is cleared even when the holder has no favourites list, so storage
		// without a favourites section leaves no favourites.
		dbManager.clearTable(ContactFavorite.class);
		if (favoritesList != null) {
			dbManager.saveFavorites(favoritesList);
		}

		List<Group> groupList = contactStorageData.getGroups();
		List<Contact> privateContactsList = contactStorageData.getContacts();

		List<Contact> contacts = dbManager.getAllContacts();

		if (contacts != null && privateContactsList != null) {

			for (Contact privateContact : privateContactsList) {
				if (privateContact == null) {
					continue;
				}

				// parseContact sets no user id, so the first stored contact with the same contact
				// id or resolved imp id, ignoring case, supplies it and the save keeps user ids
				// already in the database. Example: a storage contact a@x and a stored contact A@X
				// with user id u3 give the storage contact u3.
				if (TextUtils.isEmpty(privateContact.getUserId())) {

					// take over the user id of the matching stored contact
					for (Contact contactDetail : contacts) {
						if ((!TextUtils.isEmpty(contactDetail.getContactId()) && contactDetail.getContactId().equalsIgnoreCase(privateContact.getContactId()))
								|| (!TextUtils.isEmpty(contactDetail.getResolvedImpId()) && contactDetail.getResolvedImpId().equalsIgnoreCase(privateContact.getResolvedImpId()))
								) {
							privateContact.setUserId(contactDetail.getUserId());
							break;
						}
					}
				}
			}
		}

		// This block and saveDirectoryContacts lock on the same string literal, which Java interns
		// to one object, so the two bulk saves do not run at the same time; the group and member
		// tables are cleared and rewritten inside the same lock.
		synchronized ("ContactsManager") {
			dbManager.saveContacts(privateContactsList, true);

			dbManager.clearTable(Group.class);
			dbManager.clearTable(GroupMember.class);

			if (groupList != null) {
				dbManager.saveGroups(groupList);
			}
		}

		// Elapsed milliseconds for the whole apply, for the log line below.
		time = System.currentTimeMillis() - time;

		AppLogger.logDebug("ContactsManager", "Updated CS took : " + time);
	}

	public void search(final String query, final CallLogListCallback listener) {
		// Shorthand: null types mean the configured directory types, local results are included
		// and paging starts at 0.
		startSearch(query, null, listener, true, 0);
	}

	public void startSearch(final String query,
			List<DirectoryType> types,
			final CallLogListCallback listener,
			boolean includeLocal, int startIndex) {

		// A search still waiting in the main queue is dropped, so rapid typing runs only the
		// newest one; a search whose thread already started keeps running.
		if (searchTask != null) {
			handler.removeCallbacks(searchTask);
		}

		searchTask = new SearchTask(context, query, types, listener, includeLocal, startIndex);
		handler.post(searchTask);

	}

	public com.belrito.android.xsilibrary.contact.Contact getContactInfo(String lcontact) {
		// Goes straight to the session lookup by imp id on the caller's thread, with no cache or
		// database step.
		if (TextUtils.isEmpty(lcontact)) {
			return null;
		}

		com.belrito.android.xsilibrary.contact.Contact contactInfo = XsiSessionManager.getInstance().getContactByImpId(lcontact);
		return contactInfo;
	}

	/*
	 * Fetch the information from DB
	 */
	public boolean isFavorite(String impId) {
		// The three favourite checks differ only in the key the database matches: imp id here,
		// private id and contact id in the next two; no context or manager gives false.
		if (context == null) {
			return false;
		}

		AppLogger.logVerbose("ContactsManager", "Checking the Contact with contactId:" + impId + " is favorite or not");
		DatabaseManager dbM = ((IrisApp) this.context.getApplicationContext()).getDatabaseManager();

		if (dbM != null) {
			boolean  isFavorite = dbM.isFavoriteByImpId(impId);
			return isFavorite;
		}
		return false;
	}

	public boolean isPrivateFavorite(String privateId) {
		if (context == null) {
			return false;
		}

		AppLogger.logVerbose("ContactsManager", "Checking the Contact with privateId:" + privateId + " is favorite or not");
		DatabaseManager dbM = ((IrisApp) this.context.getApplicationContext()).getDatabaseManager();

		if (dbM != null) {
			boolean  isFavorite = dbM.isFavoriteByPrivateId(privateId);
			return isFavorite;
		}
		return false;
	}

	/*
	 * isContact selection fetches the information from DB
	 */
	public boolean isContactFavorite(String contactId) {
		if (context == null) {
			return false;
		}

		AppLogger.logVerbose("ContactsManager", "Checking the Contact with contactId:" + contactId + " is favorite or not");
		DatabaseManager dbM = ((IrisApp) this.context.getApplicationContext()).getDatabaseManager();

		if (dbM != null) {
			boolean  isContactFavorite = dbM.isFavoriteByContactId(contactId);
			return isContactFavorite;

		}
		return false;
	}

	public void loadGroups(final ListCallback listener) {

		// Reads on a new thread and calls the listener on that thread, not the main one; nothing
		// is delivered when the manager is null.
		Thread t = new Thread("Groups") {
			@Override
			public void run() {
				super.run();

				DatabaseManager dbM = ((IrisApp) context.getApplicationContext()).getDatabaseManager();
				if (dbM != null) {
					List<Group> groups = dbM.getGroups();
					if (listener != null) {
						listener.onItemsLoaded(groups);
					}
				}

			}
		};

		t.start();
	}

	public void loadGroup(final String groupId, final ListCallback listener) {

		// Same as loadGroups but filtered by group id, still delivered as a list.
		Thread t = new Thread("Group") {
			@Override
			public void run() {
				super.run();

				DatabaseManager dbM = ((IrisApp) context.getApplicationContext()).getDatabaseManager();
				if (dbM != null) {
					List<Group> group = dbM.getGroupsById(groupId);
					if (listener != null) {
						listener.onItemsLoaded(group);
					}
				}

			}
		};

		t.start();
	}

	public void searchDirectory(String query, List<DirectoryType> types,
			ContactCallback listener,
			int startIndex, boolean compositeSearch) {
		// The global sort setting decides which name field the server sorts results by.
		String sortBy = null;
		if (IrisUtils.sortByFirstName) {
			sortBy = "firstName";
		}
		else {
			sortBy = "lastName";
		}

		if (IrisUtils.isUcaasEnabled()) {
			// In this mode -1 asks for all data from 1, any other value of 0 or below starts at 1,
			// and positive values are used as given: 0 gives 1, -1 gives 1 with everything, 25
			// gives 25.
			boolean returnAllData = (startIndex == -1);
			int startLimit = (startIndex <= 0) ? 1 : startIndex;

			HttpManager.getInstance().searchContacts(startLimit,
					query, sortBy, listener, returnAllData, compositeSearch);
			return;
		}

		// Null types fall back to getDirectoryTypes, which follows the configuration; startIndex
		// goes to the request manager unchanged.
		List<DirectoryType> tempTypes = types;
		if (null == tempTypes) {
			tempTypes = getDirectoryTypes();
		}

		XsiSessionManager.getInstance().createRequestManager(XsiSessionManager.getInstance().getLoginCredentials())
				.searchContacts(query, sortBy, listener, 0L, tempTypes, false, startIndex, compositeSearch);
	}

	/*
	* Stop the directory search
	 */
	public void refreshDirectory() {
		// Other modes have no search executor to stop, so the call does nothing there.
		if (IrisUtils.isUcaasEnabled()) {
			HttpManager.getInstance().stopSearchExecutor();
		}
	}

	public Contact convertInfoToContact(com.belrito.android.xsilibrary.contact.Contact contactInfo) {

		// Looks for a stored contact by imp id, then by id, and merges the info into it so the
		// stored private id, home number and address and detail rows survive; with no match a new
		// entity is built.
		if (contactInfo == null) {
			return null;
		}

		AppLogger.logVerbose("ContactsManager", "transform ContactInfo To Contact");
		Contact contact = null;
		DatabaseManager dbM = ((IrisApp) this.context.getApplicationContext()).getDatabaseManager();

		if (dbM != null) {
			if (!TextUtils.isEmpty(contactInfo.getImpId())) {
				contact = dbM.findContact(contactInfo.getImpId());
			}
			if (contact == null && !TextUtils.isEmpty(contactInfo.getId())) {
				contact = dbM.findContact(contactInfo.getId());
			}
		}

		return mergeInfoIntoContact(contact, contactInfo);
	}

	public ArrayList<ContactDetail2> addPhoneNumbers(ArrayList<ContactDetail2> contactNumbers, Contact contact, com.belrito.android.xsilibrary.contact.Contact contactInfo) {

		// Builds the number entries from the info: the work number, taken from PhoneNumbers when
		// available and otherwise the preferred number, is the default, and bridge, extension,
		// mobile and pager entries are added even when their address is null. Home is added only
		// with a personal number and the user id only without an imp id, so an info with an imp id
		// and no personal number yields five entries.
		ContactDetail2 number = new ContactDetail2();
		String workNumber = null;
		if (contactInfo instanceof PhoneNumbers) {
			workNumber = ((PhoneNumbers) contactInfo).getWork();
		}

		if (TextUtils.isEmpty(workNumber)) {
			workNumber = contactInfo.getPreferredNumber(false);
		}

		number.setAddress(workNumber);
		number.setIsDefault(true);
		number.setType(2);
		number.setContactId(contact.getContactId());
		contactNumbers.add(number);

		// The bridge entry (type 3) keeps the room id in pin1, which convertContactToInfo reads
		// back as the room id.
		ContactDetail2 bridgeId = new ContactDetail2();
		bridgeId.setAddress(contactInfo.getBridgeId());
		bridgeId.setSource(1);
		bridgeId.setPin1(contactInfo.getRoomId());
		bridgeId.setType(3);
		bridgeId.setContactId(contact.getContactId());
		contactNumbers.add(bridgeId);

		ContactDetail2 extension = new ContactDetail2();
		extension.setAddress(contactInfo.getExtension());
		extension.setSource(1);
		extension.setType(4);
		extension.setContactId(contact.getContactId());
		contactNumbers.add(extension);

		ContactDetail2 mobile = new ContactDetail2();
		mobile.setAddress(contactInfo.getMobile());
		mobile.setSource(1);
		mobile.setType(8);
		mobile.setContactId(contact.getContactId());
		contactNumbers.add(mobile);

		ContactDetail2 pager = new ContactDetail2();
		pager.setAddress(contactInfo.getPager());
		pager.setSource(1);
		pager.setType(9);
		pager.setContactId(contact.getContactId());
		contactNumbers.add(pager);

		if (!TextUtils.isEmpty(contactInfo.getPersonalNumber())) {
			ContactDetail2 home = new ContactDetail2();
			home.setAddress(contactInfo.getPersonalNumber());
			home.setSource(1);
			home.setType(0);
			home.setContactId(contact.getContactId());
			contactNumbers.add(home);
		}

		// Adding UserId only when there is no impId
		if (TextUtils.isEmpty(contactInfo.getImpId())) {
			ContactDetail2 userId = new ContactDetail2();
			userId.setAddress(contactInfo.getId());
			userId.setSource(1);
			userId.setType(5);
			userId.setContactId(contact.getContactId());

			contactNumbers.add(userId);
		}
		return contactNumbers;
	}

	public Contact mergeInfoIntoContact(Contact contact, com.belrito.android.xsilibrary.contact.Contact contactInfo) {
		AppLogger.logVerbose("ContactsManager", "transform ContactInfo To Contact");
		// Check if the contact details are already present in local, if so, then we don't want to loose those details, we just want to update only few details
		ArrayList<ContactDetail2> contactNumbers = new ArrayList<ContactDetail2>();
		// An existing entity keeps its private id, home number and address and detail rows; names,
		// email, imp id, primary number, user id and the whole number list come from the info. The
		// info passed in is changed too when a home number is carried over.
		String privateId = null;
		ContactAddress address = null;
		ContactDetail details = null;
		if (contact == null) {
			contact = new Contact();
		} else {
			privateId = contact.getPrivateId();

			// Before we get overwritten, save away the phone number in our contact details if there is one
			String homeNum = IrisUtils.getNumberOfType(contact, 0, false);
			// The stored home number is moved into the info so addPhoneNumbers adds it back as
			// type 0 after the number list is replaced; otherwise the merge would drop it.
			if (!TextUtils.isEmpty(homeNum)) {
				contactInfo.setPersonalNumber(homeNum);
			}
			contact.setDisplayName(contact.getDisplayName());

			// Also if details already like address/details exist then copy them
			try {
				// Reading related rows can throw greenDAO's DaoException for a detached entity;
				// the field then stays null and a fresh row is created below.
				address = contact.getContactAddress();
			} catch (DaoException e) {
				AppLogger.logException("ContactsManager", "Entity is detached from DAO context", e);
			}
			try {
				details = contact.getContactDetail();
			} catch (DaoException e) {
				AppLogger.logException("ContactsManager", "Entity is detached from DAO context", e);
			}

		}

		contact.setFirstname(contactInfo.getFirstName());
		contact.setLastname(contactInfo.getLastName());
		contact.setEmailId(contactInfo.getEmailAddress());
		contact.setImpId(contactInfo.getImpId());
		contact.setPrimaryNumber(contactInfo.getNumber());

		// if the contactId is not already set, use the impId, or else the id
		if (TextUtils.isEmpty(contact.getContactId())) {
			contact.setContactId(TextUtils.isEmpty(contact.getResolvedImpId()) ? contactInfo.getId() : contactInfo.getImpId());
		}

		// userId is taken from the info id each time, while the contact id set above is kept once
		// present, so a stored contact keeps its original key.
		contact.setUserId(contactInfo.getId());
		// Restores the saved private id; for a new entity this sets null, which the sync methods
		// later replace with a random id.
		contact.setPrivateId(privateId);

		if (address == null) {
			address = new ContactAddress();
			address.setContactId(contact.getContactId());
			contact.setContactAddress(address);
		}

		address.setCity(contactInfo.getCity());
		address.setStreet1(contactInfo.getAddressLine1());
		address.setStreet2(contactInfo.getAddressLine2());
		address.setCountry(contactInfo.getCountry());
		address.setPostalCode(contactInfo.getZip());
		// Region and the detail location are both filled from the info's location.
		address.setRegion(contactInfo.getLocation());
		address.setSource(1);
		address.setState(contactInfo.getState());

		if (details == null) {
			details = new ContactDetail();
			details.setContactId(contact.getContactId());
			contact.setContactDetail(details);
		}

		details.setHiraganaFirstName(contactInfo.getHgFirstName());
		details.setHiraganaLastName(contactInfo.getHgLastName());
		details.setTitle(contactInfo.getTitle());
		details.setDepartment(contactInfo.getDepartment());
		details.setLocation(contactInfo.getLocation());

		contactNumbers = addPhoneNumbers(contactNumbers, contact, contactInfo);
		contact.setContactNumberList(contactNumbers);

		return contact;

	}

	public com.belrito.android.xsilibrary.contact.Contact convertContactToInfo(Contact contact) {
		com.belrito.android.xsilibrary.contact.Contact contactInfo = null;

		AppLogger.logVerbose("ContactsManager", "transform Contact To ContactInfo");

		if (contact == null) {
			return null;
		}

		// Each related part is read in its own try so a detached entity or a missing list loses
		// only that part; the id falls back to the private id when the contact id is empty.
		contactInfo = new com.belrito.android.xsilibrary.contact.Contact();
		contactInfo.setFirstName(contact.getFirstname());
		contactInfo.setLastName(contact.getLastname());

		if (!TextUtils.isEmpty(contact.getDisplayName())) {
			contactInfo.setDisplayName(contact.getDisplayName());
		}

		try {
			contactInfo.setImpId(contact.getResolvedImpId());
		} catch (Exception e) {
			AppLogger.logError("ContactsManager", e.getMessage());
		}

		contactInfo.setEmailAddress(contact.getEmailId());
		contactInfo.setNumber(contact.getPrimaryNumber());
		contactInfo.setId(TextUtils.isEmpty(contact.getContactId()) ? contact.getPrivateId() : contact.getContactId());

		try {
			ContactAddress address = contact.getContactAddress();
			if (address != null) {
				contactInfo.setAddressLine1(address.getStreet1());
				contactInfo.setAddressLine2(address.getStreet2());
				contactInfo.setCity(address.getCity());
				contactInfo.setCountry(address.getCountry());
				contactInfo.setZip(address.getPostalCode());
				contactInfo.setLocation(address.getRegion());
				contactInfo.setState(address.getState());
			}
		} catch (Exception e) {
			AppLogger.logError("ContactsManager", e.getMessage());
		}
		try {
			ContactDetail detail = contact.getContactDetail();
			if (detail != null) {
				contactInfo.setHgFirstName(detail.getHiraganaFirstName());
				contactInfo.setHgLastName(detail.getHiraganaLastName());
				contactInfo.setDepartment(detail.getDepartment());
				contactInfo.setTitle(detail.getTitle());
				contactInfo.setLocation(detail.getLocation());
			}
		} catch (Exception e) {
			AppLogger.logError("ContactsManager", e.getMessage());
		}
		try {
			List<ContactDetail2> numberList = contact.getContactNumberList();
			// The work number (type 2) overwrites the primary number set above, a later entry of
			// the same type overwrites an earlier one, and jid, user id, conference and sip
			// entries are not copied.
			for (ContactDetail2 number : numberList) {
				if (number.getType() == 8) {
					contactInfo.setMobile(number.getAddress());
				}
				else if (number.getType() == 3) {
					contactInfo.setBridgeId(number.getAddress());
					contactInfo.setRoomId(number.getPin1());
				}
				else if (number.getType() == 4) {
					contactInfo.setExtension(number.getAddress());
				}
				else if (number.getType() == 2) {
					contactInfo.setNumber(number.getAddress());
				}
				else if (number.getType() == 9) {
					contactInfo.setPager(number.getAddress());
				}
				else if (number.getType() == 0) {
					contactInfo.setPersonalNumber(number.getAddress());
				}
			}
		} catch (Exception e) {
			AppLogger.logError("ContactsManager", e.getMessage());
		}
		return contactInfo;
	}

	public ArrayList<com.belrito.android.xsilibrary.contact.Contact> convertContactsToInfos(List<Contact> contacts) {
		ArrayList<com.belrito.android.xsilibrary.contact.Contact> convere = null;
		if (contacts != null) {
			// Each converted info is marked with type 2; a null list gives null rather than an
			// empty list.
			convere = new ArrayList<com.belrito.android.xsilibrary.contact.Contact>();
			for (Contact contact : contacts) {

				com.belrito.android.xsilibrary.contact.Contact contactInfo = this.convertContactToInfo(contact);
				contactInfo.setType(2);
				convere.add(contactInfo);
			}
		}
		return convere;
	}

	/*
	 * Load favourites list from Database table
	 */
	public void loadFavorites(final ListCallback listener) {
		AppLogger.logVerbose("ContactsManager", "Getting list of favorites contacts");
		// Runs on a thread named searchDirectory and calls the listener from it; the listener must
		// be non-null whenever a manager exists.
		Thread t = new Thread("searchDirectory") {
			@Override
			public void run() {
				DatabaseManager dbM = ((IrisApp) context.getApplicationContext()).getDatabaseManager();
				if (dbM != null) {
					List<Contact> contacts = dbM.getFavoriteContacts();
					listener.onItemsLoaded(contacts);
				}
			}
		};
		t.start();
	}

	/*
	 * Registers the ContentObserver
	 */
	public void registerObserver(ContentObserver observer) {
		// Register and unregister both use the class's simple name as the key, and unregister
		// passes only that key, so the observer argument there only decides whether the call is
		// made.
		if (observer != null && context != null) {
			AppLogger.logVerbose("ContactsManager", "Registering the ContentObserver" + observer);
			DatabaseManager dbM = ((IrisApp) this.context.getApplicationContext()).getDatabaseManager();
			if (dbM != null) {
				dbM.addObserver(ContactsManager.class.getSimpleName(), observer);
			}
		}
	}

	/*
	 * Unregisters the ContentObserver
	 */
	public void unregisterObserver(ContentObserver observer) {

		if (observer != null && context != null) {
			AppLogger.logVerbose("ContactsManager", "UnRegistering the ContentObserver" + observer);
			try {
				DatabaseManager dbM = ((IrisApp) this.context.getApplicationContext()).getDatabaseManager();
				if (dbM != null) {
					dbM.removeObserver(ContactsManager.class.getSimpleName());
				}
			} catch (Exception e) {
				AppLogger.logException("ContactsManager", e.getMessage(), e);
			}
		}
	}

	/*
	 * Clears the instance
	 */
	public void clearInstance() {
		AppLogger.logVerbose("ContactsManager", "Clear Instance");
		// The context is nulled first so threads testing it stop at their checks, then the
		// singleton is dropped so getInstance builds a fresh one.
		context = null;
		instance = null;
	}

	/**
	 * Used only by push to wait for its upload callback; saveStorageSection waits on a lock of its
	 * own per upload.
	 */
	private Object syncLock = new Object();

	// This api uploads all the group information
	public void syncContactGroups(final com.belrito.android.xsilibrary.contact.Contact contactInfo, final List<Group> groups,
			final ResultCallback2 listener) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				// Same sequence as the other sync methods: refresh storage, open a transaction on
				// the backup manager, change rows, then hand off to saveGroupsStorage, whose
				// saveStorageSection commits only when the upload succeeds and ends the
				// transaction.
				AppLogger.logDebug("ContactsManager", "SyncIssue::refreshContactStorage Before Calling for updateGroupsForContact");
				HttpManager.getInstance().refreshContactStorage();
				AppLogger.logDebug("ContactsManager", "SyncIssue::refreshContactStorage After Calling for updateGroupsForContact");

				if (context != null) {
					DatabaseManager dbM = ((IrisApp) context.getApplicationContext()).getDatabaseManager().createBackupManager();

					dbM.getWritableDb().beginTransaction();

					Contact contact = null;

					// The lookup key is taken before clearBwUserId runs, so the stored contact is
					// still found by its imp id.
					String impId = !TextUtils.isEmpty(contactInfo.getImpId()) ? contactInfo.getImpId() : contactInfo.getId();

					if (!TextUtils.isEmpty(impId)) {
						contact = dbM.findContact(impId);
					}

					if (contact == null) {
						contact = convertInfoToContact(contactInfo);
					}

					// For an info of the PhoneNumbers kind the contact loses its imp id, user id
					// and first bw_userid entry before it is saved or uploaded.
					if (contactInfo instanceof PhoneNumbers) {
						clearBwUserId(contact);
					}

					String contactsTag = null;
					// A contact without a private id is not yet in the storage: it gets a random
					// private id, also used as contact id when it has none, is saved inside the
					// transaction, serialized for the contacts section and subscribed for
					// presence.
					if (TextUtils.isEmpty(contact.getPrivateId())) {
						AppLogger.logDebug("ContactsManager", "SyncIssue::updateGroupsForContact Contact is null");

						contact.setPrivateId(String.valueOf(IrisUtils.generateRandomId()));
						if (TextUtils.isEmpty(contact.getContactId())) {
							contact.setContactId(contact.getPrivateId());
						}

						AppLogger.logDebug("ContactsManager", "SyncIssue::insert or update contact using privateId");
						dbM.saveContact(contact);

						List<Contact> contacts = new ArrayList<Contact>();
						contacts.add(contact);

						contactsTag = buildContactsXml(contacts);
						HttpManager.getInstance().subscribePresence(contact.getResolvedImpId());

					}

					AppLogger.logDebug("ContactsManager", "SyncIssue::updateGroupsForContact Contact " + contact.getContactId());
					dbM.updateContactGroups(contact, groups);

					// Groups are read inside the open transaction, so the list already includes
					// the membership change just made.
					List<Group> groupList = dbM.getGroups();

					AppLogger.logDebug("ContactsManager", "SyncIssue::updateGroup");
					saveGroupsStorage(contactsTag, groupList, listener, dbM);
				}
			}
		});
		t.start();
	}

	/* This api upload only favorite information */
	public void syncFavorite(final com.belrito.android.xsilibrary.contact.Contact contactInfo, final boolean isSelected, final ResultCallback2 listener) {

		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				AppLogger.logDebug("ContactsManager", "SyncIssue::refreshContactStorage Before Calling for updateFavorite");
				HttpManager.getInstance().refreshContactStorage();
				AppLogger.logDebug("ContactsManager", "SyncIssue::refreshContactStorage After Calling for updateFavorite");

				if (context != null) {

					DatabaseManager dbM = ((IrisApp) context.getApplicationContext()).getDatabaseManager().createBackupManager();

					String contactId = !TextUtils.isEmpty(contactInfo.getImpId()) ? contactInfo.getImpId() : contactInfo.getId();

					Contact contact = null;
					String contactsTag = null;

					dbM.getWritableDb().beginTransaction();

					if (!TextUtils.isEmpty(contactId)) {
						contact = dbM.findContact(contactId);
					}

					if (contact == null) {
						contact = convertInfoToContact(contactInfo);
					}

					if (contactInfo instanceof PhoneNumbers) {
						clearBwUserId(contact);
					}

					// Selecting: a contact new to storage gets a random private id and,
					// separately, a random contact id when it has none, is saved and serialized,
					// then added to favourites and subscribed for presence by contact id.
					if (isSelected) {

						if (TextUtils.isEmpty(contact.getPrivateId())) {
							AppLogger.logDebug("ContactsManager", "SyncIssue::inserting the contact if it doesn't exist" + contact.getContactId());
							contact.setPrivateId(String.valueOf(IrisUtils.generateRandomId()));
							if (TextUtils.isEmpty(contact.getContactId()))
								contact.setContactId(String.valueOf(IrisUtils.generateRandomId()));

							dbM.saveContact(contact);

							List<Contact> contacts = new ArrayList<Contact>();
							contacts.add(contact);

							contactsTag = buildContactsXml(contacts);
						}

						AppLogger.logDebug("ContactsManager", "SyncIssue::adding to favorite " + contact.getContactId());
						dbM.addFavorite(contact.getContactId());

						HttpManager.getInstance().subscribePresence(contact.getContactId());

					}
					else {
						// Unselecting removes by private id when there is one, otherwise by
						// contact id; removeFavoriteByContactId receives the private id here.
						if (!TextUtils.isEmpty(contact.getPrivateId())) {
							AppLogger.logDebug("ContactsManager", "SyncIssue::removing to favorite ContactId" + contact.getPrivateId());
							dbM.removeFavoriteByContactId(contact.getPrivateId());
						}
						else if (!TextUtils.isEmpty(contact.getContactId())) {
							AppLogger.logDebug("ContactsManager", "SyncIssue::removing to favorite IMPID" + contact.getContactId());
							dbM.removeFavorite(contact.getContactId());
						}
					}

					List<Contact> favorites = dbM.getFavoriteContacts();

					final StringBuilder favoritesBfr = new StringBuilder();
					int i = 0;

					// The whole favourites section is rebuilt from the database in query order,
					// numbering q from 0: favourites with private ids 11 and 42 give
					// <favourites><favourite q="0" id="11"/><favourite q="1"
					// id="42"/></favourites>.
					favoritesBfr.append("<favourites>");
					for (Contact favorite : favorites) {
						favoritesBfr.append("<favourite q=\"").append(i++).append("\" id=\"").append(favorite.getPrivateId()).append("\"/>");
					}

					favoritesBfr.append("</favourites>");

					AppLogger.logDebug("ContactsManager", "SyncIssue::updateContactStorage" + favoritesBfr.toString());
					saveStorageSection(contactsTag, "favourites", favoritesBfr.toString(), listener, dbM);

				}

			}
		});

		t.start();

	}

	/* This Api can be used to delete a group */
	public void deleteGroup(final String groupId, final ResultCallback2 listener) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				AppLogger.logDebug("ContactsManager", "SyncIssue::refreshContactStorage Before Calling for deleteGroup");
				HttpManager.getInstance().refreshContactStorage();
				AppLogger.logDebug("ContactsManager", "SyncIssue::refreshContactStorage After Calling for deleteGroup");

				if (context != null) {

					DatabaseManager dbM = ((IrisApp) context.getApplicationContext()).getDatabaseManager().createBackupManager();
					if (dbM != null) {

						// The list is read before the transaction starts; indexOf and remove match
						// the query group through Group.equals, and the remaining list is what
						// gets uploaded.
						List<Group> groupList = dbM.getGroups();
						Group groupToDeleteQ = new Group();
						groupToDeleteQ.setGroupId(groupId);
						int index = groupList.indexOf(groupToDeleteQ);
						if (index != -1) {
							Group groupToDelete = groupList.get(index);
							groupToDelete.getGroupName();
						}

						// The delete runs inside the transaction, so a failed upload rolls it
						// back.
						dbM.getWritableDb().beginTransaction();
						AppLogger.logDebug("ContactsManager", "SyncIssue::delete a group from database");
						dbM.deleteGroup(groupToDeleteQ);

						groupList.remove(groupToDeleteQ);

						AppLogger.logDebug("ContactsManager", "SyncIssue::update group in the delete Group method");
						saveGroupsStorage(null, groupList, listener, dbM);
					}
				}

			}
		});

		t.start();

	}

	/* This Api can be used to add a new group */

	public void addGroup(String name, ResultCallback2 listener) {
		final String groupName = name;
		AppLogger.logDebug("ContactsManager", "Adding Group : " + groupName);

		new Thread(new Runnable() {
			@Override
			public void run() {
				if (context != null) {
					DatabaseManager dbM = ((IrisApp) context.getApplicationContext()).getDatabaseManager().createBackupManager();

					if (dbM != null) {
						AppLogger.logDebug("ContactsManager", "SyncIssue::refreshContactStorage Before Calling for add Group");
						HttpManager.getInstance().refreshContactStorage();
						AppLogger.logDebug("ContactsManager", "SyncIssue::refreshContactStorage After Calling for add Group");

						List<Group> groups = dbM.getGroups();
						Group group = new Group();
						group.setGroupName(groupName);
						// The new group's sequence is the current count, placing it last: with
						// three groups it gets q 3; its id is random.
						group.setGroupSequence(groups.size());
						group.setGroupId(String.valueOf(IrisUtils.generateRandomId()));

						dbM.getWritableDb().beginTransaction();

						AppLogger.logDebug("ContactsManager", "SyncIssue::Adding new group");
						// Inserted inside the transaction, and added to the in-memory list as well
						// because that list, not a fresh read, is what gets uploaded.
						dbM.insertGroup(group);

						groups.add(group);

						AppLogger.logDebug("ContactsManager", "SyncIssue::Updating the group");
						saveGroupsStorage(null, groups, listener, dbM);
					}
				}
			}
		}).start();

	}

	/*
	 * build the groups section and upload it with the contact storage
	 */
	private void saveGroupsStorage(String contactsXml, List<Group> groupList, ResultCallback2 listener, DatabaseManager dbMgr) {

		// Builds the complete groups section as text: group names are escaped, while sequence, id
		// and member ids are written as stored. One group Team with id 9, q 0 and member 11 gives
		// <groups><group q="0" display_name="Team" id="9"><member id="11"/></group></groups>.
		StringBuilder groupsData = new StringBuilder();

		groupsData.append("<groups>");

		for (Group group : groupList) {
			groupsData.append("<group q=\"").append(group.getGroupSequence()).append("\" display_name=\"").append(IrisUtils.escapeHtml(group.getGroupName()))
					.append("\" id=\"").append(group.getGroupId()).append("\">");

			List<GroupMember> groupMembers = group.getGroupMembers();
			if (groupMembers != null) {
				for (GroupMember member : groupMembers) {
					groupsData.append("<member id=\"").append(member.getContactPrivateId()).append("\"/>");
				}
			}

			groupsData.append("</group>");
		}
		groupsData.append("</groups>");

		AppLogger.logDebug("ContactsManager", "SetContact Storage. Update Group::" + contactsXml);
		// saveStorageSection replaces the existing groups element with this text and appends
		// contactsXml inside contacts when it is not null.
		saveStorageSection(contactsXml, "groups", groupsData.toString(), listener, dbMgr);

	}

	public String encodeVCard(VCardBean vCard) {
		String cardStr = null;
		try {

			// Returns base64 of a vcard-temp XML document, or null when context or bean is missing
			// or anything fails.
			if (context == null || vCard == null) {
				return null;
			}

			// Photo
			String avatarImageStr = null;
			String type = null;

			if (vCard != null) {
				String dir = PreferenceUtil.getUserString("VCARD_LOC", null);
				// The avatar comes from the contact id's .png file in the vcard directory, the
				// file storeAvatar writes, and only when the path stays inside that directory and
				// exists.
				File file = new File(dir, vCard.getContactId() + ".png");
				if (isInVCardDir(dir, file) && file.exists()) {
					FileInputStream fis = new FileInputStream(file);
					byte[] avatarData;
					avatarData = IrisUtils.readAllBytes(fis);
					avatarImageStr = new String(Base64.encode(avatarData, Base64.NO_WRAP));

					type = URLConnection.guessContentTypeFromName(file.getAbsolutePath());
				}

			}

			StringWriter writer = new StringWriter();
			XmlSerializer xmlSerializer = Xml.newSerializer();
			xmlSerializer.setOutput(writer);
			xmlSerializer.startDocument("UTF-8", true);
			xmlSerializer.startTag("", "vCard");
			xmlSerializer.attribute("", "xmlns", "vcard-temp"); // i.e. <vCard xmlns='vcard-temp'>

			// write Avatar if any
			if (avatarImageStr != null) {
				xmlSerializer.startTag("", "PHOTO");

				// The MIME type is guessed from the file name; when that is not an image type the
				// bean's stored type is tried, then image/png.
				if (!IrisUtils.isImageType(type)) {
					type = vCard.getMimeType();
				}
				if (!IrisUtils.isImageType(type)) {
					type = "image/png";
				}

				xmlSerializer.startTag("", "TYPE").text(type).endTag("", "TYPE");
				xmlSerializer.startTag("", "BINVAL").text(avatarImageStr).endTag("", "BINVAL");
				xmlSerializer.endTag("", "PHOTO");
			}

			xmlSerializer.startTag("", "CATEGORIES");

			// BEGIN:SIPURI
			if (vCard.getSipURI() != null) {
				xmlSerializer.startTag("", "SIPURI").text(vCard.getSipURI()).endTag("", "SIPURI");
			}

			// Adding platform selection
			if (!TextUtils.isEmpty(vCard.getPlatformSelection())) {
				// MEETINGS is written only with a platform selection, and the meetings URL only
				// inside it.
				xmlSerializer.startTag("", "MEETINGS");
				xmlSerializer.startTag("", "PLATFORMSELECTION").text(vCard.getPlatformSelection()).endTag("", "PLATFORMSELECTION");
				if (!TextUtils.isEmpty(vCard.getWebexMeetingsUrl())) {

					xmlSerializer.startTag("", "WEBEXMEETINGSURL").text(vCard.getWebexMeetingsUrl()).endTag("", "WEBEXMEETINGSURL");
				}
				xmlSerializer.endTag("", "MEETINGS");
			}

			// BEGIN:CONF
			boolean started = false;
			// CONF is opened once by whichever of CALL or CHAT is present first, and each value is
			// base64 encoded, matching the second decode in parseVCard.
			if (vCard.getConfCall() != null) {
				xmlSerializer.startTag("", "CONF");
				started = true;

				String callUrl = vCard.getConfCall();
				callUrl = new String(Base64.encode(callUrl.getBytes(), Base64.NO_WRAP));
				xmlSerializer.startTag("", "CALL").text(callUrl).endTag("", "CALL");
			}

			if (vCard.getChat() != null) {
				if (!started) {
					xmlSerializer.startTag("", "CONF");
					started = true;
				}
				String chatUrl = vCard.getChat();
				chatUrl = new String(Base64.encode(chatUrl.getBytes(), Base64.NO_WRAP));
				xmlSerializer.startTag("", "CHAT").text(chatUrl).endTag("", "CHAT");
			}

			if (started) {
				xmlSerializer.endTag("", "CONF");
			}

			xmlSerializer.endTag("", "CATEGORIES");

			// An existing PRODID is kept; otherwise one is made from the current date and the user
			// agent.
			String userAgent = vCard.getProdId();
			if (userAgent == null) {
				userAgent = new Date().toString() + " " + IrisUtils.getUserAgent();
			}

			xmlSerializer.startTag("", "PRODID").text(userAgent).endTag("", "PRODID");
			xmlSerializer.endTag("", "vCard");
			xmlSerializer.endDocument();
			String vCardStr = writer.toString();

			// The whole document is base64 encoded without line breaks, the form parseVCard
			// decodes.
			vCardStr = new String(Base64.encode(vCardStr.getBytes(), Base64.NO_WRAP));
			cardStr = vCardStr;
		} catch (Exception e) {
			AppLogger.logException("ContactsManager", e.getMessage(), e);
		}
		return cardStr;
	}

	// builds the <contact> elements of the contact storage for the given contacts
	public String buildContactsXml(List<Contact> contacts) {

		// Writes contact elements only, with no document start, so the text can be spliced raw
		// inside an existing contacts element; an empty list gives an empty string and the caught
		// exceptions give null.
		String xml = null;

		try {
			SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
			saxParserFactory.setFeature("http://xml.org/sax/features/namespaces", false);
			saxParserFactory.setFeature("http://xml.org/sax/features/namespace-prefixes", false);

			StringWriter writer = new StringWriter();
			XmlSerializer xmlserializer = Xml.newSerializer();
			xmlserializer.setOutput(writer);

			for (Contact contact : contacts) {
				xmlserializer.startTag("", "contact");
				// Missing ids and names are written as empty strings, so each contact carries the
				// same elements, with empty hiragana elements when there is no detail row.
				xmlserializer.attribute("", "id", contact.getPrivateId() == null ? "" : contact.getPrivateId());
				xmlserializer.startTag("", "display_name").text(contact.getDisplayName() == null ? "" : contact.getDisplayName()).endTag("", "display_name");
				xmlserializer.startTag("", "first_name").text(contact.getFirstname() == null ? "" : contact.getFirstname()).endTag("", "first_name");
				xmlserializer.startTag("", "last_name").text(contact.getLastname() == null ? "" : contact.getLastname()).endTag("", "last_name");
				if (contact.getContactDetail() != null) {
					xmlserializer.startTag("", "hiragana_first_name")
							.text(contact.getContactDetail().getHiraganaFirstName() == null ? ""
									: contact.getContactDetail().getHiraganaFirstName()).endTag("", "hiragana_first_name");
					xmlserializer.startTag("", "hiragana_last_name")
							.text(contact.getContactDetail().getHiraganaLastName() == null ? ""
									: contact.getContactDetail().getHiraganaLastName()).endTag("", "hiragana_last_name");
				}
				else {
					xmlserializer.startTag("", "hiragana_first_name").text("").endTag("", "hiragana_first_name");
					xmlserializer.startTag("", "hiragana_last_name").text("").endTag("", "hiragana_last_name");
				}
				xmlserializer.startTag("", "email").text(contact.getEmailId() == null ? "" : contact.getEmailId()).endTag("", "email");

				List<ContactDetail2> contactNumbers = contact.getContactNumberList();

				boolean hasBwUserId = false;
				for (ContactDetail2 contactNumber : contactNumbers) {

					String type = contactNumber.getTypeName();

					if ("bw_userid".equalsIgnoreCase(type)) {
						hasBwUserId = true;
					}

					String number = contactNumber.getAddress();

					// A number is written under its type name only when both name and address are
					// present.
					if (!TextUtils.isEmpty(type) && !TextUtils.isEmpty(number)) {
						xmlserializer.startTag("", "communication").attribute("", "type", type).text(number).endTag("", "communication");
					}
				}

				// The jid is written as a jid entry, which parseContact turns back into imp id and
				// contact id. Example: jid a@x with no bw_userid entry gives two communication
				// elements, jid and bw_userid, both with text a@x.
				String jid = contact.getResolvedImpId();
				if (jid != null) {
					xmlserializer.startTag("", "communication").attribute("", "type", "jid").text(jid).endTag("", "communication");

					if (!hasBwUserId) {
						// without a bw_userid entry the jid is sent as bw_userid as well
						xmlserializer.startTag("", "communication").attribute("", "type", "bw_userid").text(jid).endTag("", "communication");
					}
				}

				xmlserializer.endTag("", "contact");
				xmlserializer.flush();

				writer.flush();
			}

			xml = writer.toString();

		} catch (ParserConfigurationException e) {
			AppLogger.logException("ContactsManager", e.getMessage(), e);
		} catch (SAXNotRecognizedException e) {
			AppLogger.logException("ContactsManager", e.getMessage(), e);
		} catch (SAXNotSupportedException e) {
			AppLogger.logException("ContactsManager", e.getMessage(), e);
		} catch (IOException e) {
			AppLogger.logException("ContactsManager", e.getMessage(), e);
		}
		return xml;
	}

	// This Api uploads and updates the contact information to storage and to database
	public synchronized void syncGroupMembers(final String groupId, final Collection<Contact> contactInfos, final ResultCallback2 listener) {
		// synchronized covers only creating and starting the thread; the work itself runs after
		// the method has returned.
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {

				AppLogger.logDebug("ContactsManager", "SyncIssue::refreshContactStorage Before Calling");
				HttpManager.getInstance().refreshContactStorage();
				AppLogger.logDebug("ContactsManager", "SyncIssue::refreshContactStorage After Calling");

				if (context != null) {

					DatabaseManager dbM = ((IrisApp) context.getApplicationContext()).getDatabaseManager().createBackupManager();

					dbM.getWritableDb().beginTransaction();

					AppLogger.logDebug("ContactsManager", "SyncIssue::delete all contacts from group groupdId:" + groupId);
					// Membership is replaced, not merged: all members of the group are deleted
					// first, and the given contacts become its whole membership.
					dbM.deleteGroupMembers(groupId);

					List<GroupMember> groupMembers = new ArrayList<GroupMember>();
					List<Contact> contacts = new ArrayList<Contact>();
					for (Contact contactInfo : contactInfos) {

						Contact contact = null;

						// Each contact is matched to its stored row by resolved imp id or contact
						// id; with no match the passed object itself is used.
						if (!TextUtils.isEmpty(contactInfo.getResolvedImpId())) {
							contact = dbM.findContact(contactInfo.getResolvedImpId());
						}
						else if (!TextUtils.isEmpty(contactInfo.getContactId())) {
							contact = dbM.findContact(contactInfo.getContactId());
						}

						if (contact == null) {
							contact = contactInfo;
						}

						// Only contacts new to storage are saved, serialized for the contacts
						// section and subscribed; the generated private id is set on the passed
						// object and copied to the stored one.
						if (TextUtils.isEmpty(contact.getPrivateId())) {
							contactInfo.setPrivateId(String.valueOf(IrisUtils.generateRandomId()));
							contact.setPrivateId(contactInfo.getPrivateId());
							if (TextUtils.isEmpty(contact.getContactId())) {
								contactInfo.setContactId(contact.getPrivateId());
							}

							AppLogger.logDebug("ContactsManager", "SyncIssue::inserting or update contact " + contactInfo.getContactId());
							dbM.saveContact(contactInfo);
							contacts.add(contactInfo);

							HttpManager.getInstance().subscribePresence(contactInfo.getResolvedImpId());
						}

						GroupMember groupMember = new GroupMember();
						groupMember.setGroupId(groupId);
						groupMember.setContactPrivateId(contact.getPrivateId());
						AppLogger.logDebug("ContactsManager", "SyncIssue::groupId " + groupId);
						AppLogger.logDebug("ContactsManager", "SyncIssue::PrivateId " + contact.getPrivateId());
						groupMembers.add(groupMember);
					}

					String contactsTag = buildContactsXml(contacts);

					AppLogger.logDebug("ContactsManager", "SyncIssue::insert group members");
					dbM.updateGroupMembers(groupMembers);

					List<Group> groupList = dbM.getGroups();
					Group groupToUpdateQ = new Group();
					groupToUpdateQ.setGroupId(groupId);
					int index = groupList.indexOf(groupToUpdateQ);
					if (index != -1) {
						Group groupToUpdate = groupList.get(index);
						groupToUpdate.getGroupName();
					}

					AppLogger.logDebug("ContactsManager", "SyncIssue::update Group with the grouplist after inserting the new one");
					// Only the new contacts are appended to the contacts section; existing ones
					// are referenced by private id from the group members.
					saveGroupsStorage(contactsTag, groupList, listener, dbM);
				}

			}
		});
		t.start();
	}

	/*
	 * Replaces the given section (groups, favourites) of the stored contact storage XML with data,
	 * saves it, uploads it and commits the open transaction of dbM when the upload succeeds.
	 */
	public void saveStorageSection(final String contactsTag, final String tag, final String data, final ResultCallback2 listener, final DatabaseManager dbM) {

		AppLogger.logDebug("ContactsManager", "SyncIssue::loading Contact Storage XML ");
		// Needs a transaction already open on dbM's writable database: it commits that transaction
		// only when the upload succeeds, and ends it when the document is finished or when parsing
		// fails.
		byte[] xmlFile = IrisUtils.loadContactStorageXml();

		boolean success = false;

		try {
			SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
			saxParserFactory.setFeature("http://xml.org/sax/features/namespaces", false);
			saxParserFactory.setFeature("http://xml.org/sax/features/namespace-prefixes", false);
			SAXParser saxParser = saxParserFactory.newSAXParser();

			final StringWriter writer = new StringWriter();
			final XmlSerializer xmlSerializer = Xml.newSerializer();
			xmlSerializer.setOutput(writer);

			DefaultHandler handler = new DefaultHandler2() {

				public String timestamp;
				// True from the start tag of the replaced section to its end tag; nothing inside
				// it is copied.
				boolean skipping;
				// Records whether the section existed, which decides whether data must be appended
				// at the end of addressbook.
				boolean tagSeen = false;
				//if this returns failure we must rollback the transaction.  Transaction success should be set when big contact storage xml is uploaded successfully.
				boolean storeSucceeded = false;
				// each upload waits on its own lock, so a callback only wakes the thread that sent it
				final Object uploadLock = new Object();
				// Set under uploadLock by either callback; the wait loop tests it so a callback
				// finishing before the wait starts is not missed.
				boolean uploadDone = false;

				@Override
				public void startDocument() {
					AppLogger.logDebug("ContactsManager", "SyncIssue::startDocument started");
					try {
						xmlSerializer.startDocument("UTF-8", true);
					} catch (Exception e) {
						AppLogger.logException("ContactsManager", e.getMessage(), e);
					}
					AppLogger.logDebug("ContactsManager", "SyncIssue::startDocument ended");
				}

				@Override
				public void startElement(String uri, String localName, String name, Attributes atts) {
					try {
						if (skipping) {
							return;
						}

						// The section's own start tag is not copied either; its end tag writes
						// data, which carries its own start and end tags, in place of the whole
						// element.
						if (tag.equalsIgnoreCase(name)) {
							skipping = true;
							tagSeen = true;
						}
						else if (name.equalsIgnoreCase("addressbook")) {
							timestamp = atts.getValue("timestamp");
							xmlSerializer.startTag("", name);

							for (int idx = 0; idx < atts.getLength(); idx++) {
								String key = atts.getQName(idx);
								String value = atts.getValue(idx);

								if ("timestamp".equalsIgnoreCase(key)) {
									value = TimeFormatter.getTimestamp() + " "
											+ IrisUtils.getUserAgent();
									timestamp = value;
								}
								xmlSerializer.attribute("", key, value);
							}
						}
						else {
							xmlSerializer.startTag("", name);

							for (int idx = 0; idx < atts.getLength(); idx++) {
								String key = atts.getQName(idx);
								String value = atts.getValue(idx);

								if ("timestamp".equalsIgnoreCase(key)) {
									value = TimeFormatter.getTimestamp() + " "
											+ IrisUtils.getUserAgent();
									timestamp = value;
								}
								xmlSerializer.attribute("", key, value);
							}
						}
					} catch (Exception e) {
						AppLogger.logException("ContactsManager", e.getMessage(), e);
					}
				}

				@Override
				public void characters(char ch[], int start, int length) {
					try {
						if (skipping)
							return;
						xmlSerializer.text(new String(ch, start, length));
					} catch (Exception e) {
						AppLogger.logException("ContactsManager", e.getMessage(), e);
					}
				}

				@Override
				public void endElement(String uri, String localName, String name) {
					try {

						// Checked before the section test: when contactsTag is set, the new
						// contact elements go in just before the contacts end tag, after a flush
						// so they land inside the element.
						if (contactsTag != null && "contacts".equalsIgnoreCase(name)) {
							xmlSerializer.flush();
							writer.write(contactsTag);
							xmlSerializer.endTag("", name);
							return;
						}

						// End of the replaced section: data takes its place and copying resumes;
						// no end tag is written because no start tag was.
						if (tag.equalsIgnoreCase(name)) {
							xmlSerializer.flush();
							writer.write(data);
							skipping = false;
						}
						else {
							// Other elements are closed normally unless they are inside the
							// skipped section. Example: storage without a favourites element and
							// tag favourites gets data written just before the addressbook end
							// tag.
							if (tagSeen || !"addressbook".equalsIgnoreCase(name)) {
								if (!skipping) {
									xmlSerializer.endTag("", name);
								}
							} else {
								// the section did not exist yet, append it to the addressbook
								xmlSerializer.flush();
								writer.write(data);
								xmlSerializer.endTag("", name);
							}
						}
					} catch (Exception e) {
						AppLogger.logException("ContactsManager", e.getMessage(), e);
					}
				}

				@Override
				public void endDocument() {
					AppLogger.logDebug("ContactsManager", "SyncIssue::endDocument started");
					try {
						xmlSerializer.endDocument();
						xmlSerializer.flush();

						final String text = writer.toString();

						AppLogger.logDebug("ContactsManager", "SyncIssue::SaveContactStorage started");
						// The local copy is overwritten before the upload, whatever its outcome,
						// so after a failure the saved XML already contains the new section.
						IrisUtils.saveContactStorageXml(text.getBytes());
						AppLogger.logDebug("ContactsManager", "SyncIssue::SaveContactStorage Ended");

						HttpManager.getInstance().setContactStorage(timestamp, text, new Callback<UMSResponse>() {

							@Override
							public void onResponse(Call<UMSResponse> call,
									Response<UMSResponse> response) {
								UMSResponse bean = response.body();

								if (bean != null && !bean.isErrorResponse()) {
									storeSucceeded = true;
									AppLogger.logDebug("ContactsManager", "SyncIssue::Fetching the VCard data");
									HttpManager.getInstance().syncContactDetails();
									AppLogger.logDebug("ContactsManager", "Successfully set Contact Storage");

								}
								else {
									AppLogger.logDebug("ContactsManager", "Error setting Contact Storage : " + response.code() + "::" + response.message());
									// Raise the critical Notification since the update call back error
									Notification2 notification = new Notification2(1007,
											String.format(context.getResources().getString(R.string.cs_retrieval_failed), response.message()),
											System.currentTimeMillis());
									SystemNotificationManager.getInstance().raise(notification);
								}

								synchronized (uploadLock) {
									AppLogger.logDebug("ContactsManager", "SyncIssue::Calling Notify for the wait on Databasemanager");
									uploadDone = true;
									uploadLock.notify();
								}

							}

							@Override
							public void onFailure(Call<UMSResponse> call, Throwable t) {
								AppLogger.logException("ContactsManager", t.getMessage(), t);

								// Raise the critical Notification since the update call back error
								Notification2 notification = new Notification2(1007,
										String.format(context.getResources().getString(R.string.cs_retrieval_failed), t.getMessage()),
										System.currentTimeMillis());
								SystemNotificationManager.getInstance().raise(notification);

								synchronized (uploadLock) {
									AppLogger.logDebug("ContactsManager", "SyncIssue::Calling Notify for the wait on Databasemanager");
									uploadDone = true;
									uploadLock.notify();
								}

							}
						});

						synchronized (uploadLock) {
							AppLogger.logDebug("ContactsManager", "SyncIssue::Wait()");
							// Looping on uploadDone covers a notify sent before this wait began
							// and any spurious wakeup.
							while (!uploadDone) {
								uploadLock.wait();
							}
						}

						// Commit happens only on success; endTransaction without
						// setTransactionSuccessful rolls back every row change the caller made in
						// this transaction, such as a new group or favourite.
						if (storeSucceeded) {
							AppLogger.logDebug("ContactsManager", "SyncIssue::setTransactionSuccessful");
							dbM.getWritableDb().setTransactionSuccessful();
						}

						AppLogger.logDebug("ContactsManager", "SyncIssue::endTransaction");
						dbM.getWritableDb().endTransaction();

						dbM.restoreDatabase();

						listener.onResult(storeSucceeded ? 200 : 300);

					} catch (Exception e) {
						AppLogger.logException("ContactsManager", e.getMessage(), e);
					}
					AppLogger.logDebug("ContactsManager", "SyncIssue::endDocument ended");
				}

			};
			Reader in = new InputStreamReader(new ByteArrayInputStream(xmlFile), "UTF-8");
			InputSource is = new InputSource(in);
			is.setEncoding("UTF-8");
			saxParser.parse(is, handler);
		} catch (Exception e) {
			// A parse failure ends the transaction without marking it successful, so the caller's
			// row changes roll back, and the listener gets 300 because success is not set on this
			// path.
			dbM.getWritableDb().endTransaction();

			AppLogger.logDebug("ContactsManager", "SyncIssue::endTransaction in exception");

			listener.onResult(success ? 200 : 300);

			if (xmlFile != null) {
				AppLogger.logDebug("ContactsManager", "Unable to parse Contact Storage XML : " + new String(xmlFile));
			}
			AppLogger.logException("ContactsManager", e.getMessage(), e);
		}

	}

	/**
	 * Keyed by the private id, the id group members refer to; null without a context or manager.
	 */
	public List<Group> getGroupsForContact(String privateId) {
		if (context == null) {
			return null;
		}

		DatabaseManager dbM = ((IrisApp) this.context.getApplicationContext()).getDatabaseManager();
		if (dbM != null) {
			return dbM.getGroupsForContact(privateId);
		}
		return null;
	}

	/**
	 * Find contacts by jid (may or may not be impId, depending on the place
	 * ...)
	 */
	public List<Contact> getContactsByJids(List<String> jids) {
		if (context == null) {
			return null;
		}

		DatabaseManager dbM = ((IrisApp) this.context.getApplicationContext()).getDatabaseManager();
		if (dbM != null) {
			return dbM.getContactsByIds(jids);
		}
		return null;
	}

	/**
	 * Returns the first entry with the given type code, for example 8 for mobile, or null when
	 * there is none or the list is null.
	 */
	public ContactDetail2 findNumberByType(Contact contact, int typeToFind) {
		List<ContactDetail2> contactNumbers = contact.getContactNumberList();
		if (contactNumbers != null) {
			for (ContactDetail2 number : contactNumbers) {
				if (number.getType() == typeToFind) {
					return number;
				}
			}
		}
		return null;
	}

	public String formatInfoAddress(com.belrito.android.xsilibrary.contact.Contact contactInfo) {
		if (contactInfo == null) {
			return "";
		}

		StringBuffer addressBuffer = new StringBuffer();
		if (!TextUtils.isEmpty(contactInfo.getAddressLine1())) {
			addressBuffer.append(contactInfo.getAddressLine1());
		}
		if (!TextUtils.isEmpty(contactInfo.getAddressLine2())) {
			addressBuffer.append(", ").append(contactInfo.getAddressLine2());
		}
		if (!TextUtils.isEmpty(contactInfo.getCity())) {
			addressBuffer.append(", ").append(contactInfo.getCity());
		}
		if (!TextUtils.isEmpty(contactInfo.getState())) {
			addressBuffer.append(", ").append(contactInfo.getState());
		}
		if (!TextUtils.isEmpty(contactInfo.getCountry())) {
			addressBuffer.append(", ").append(contactInfo.getCountry());
		}
		if (!TextUtils.isEmpty(contactInfo.getZip())) {
			addressBuffer.append(", ").append(contactInfo.getZip());
		}
		return addressBuffer.toString();
	}

	public String formatContactAddress(Contact contact) {
		if (contact == null || contact.getContactAddress() == null) {
			return "";
		}
		// Street lines and city each go on their own line, state and postal code follow the city
		// separated by spaces, and country goes on a last line; a separator is added only when
		// text already precedes. Example: street "1 High St", city "Leeds", postal code "LS1" and
		// country "UK" give "1 High St\nLeeds LS1\nUK".
		StringBuffer addressBuffer = new StringBuffer();
		ContactAddress contactAdd = contact.getContactAddress();
		if (!TextUtils.isEmpty(contactAdd.getStreet1())) {
			addressBuffer.append(contactAdd.getStreet1());
		}
		if (!TextUtils.isEmpty(contactAdd.getStreet2())) {
			if (addressBuffer.length() > 0) {
				addressBuffer = addressBuffer.append("\n").append(contactAdd.getStreet2());
			}
			else {
				addressBuffer = addressBuffer.append(contactAdd.getStreet2());
			}
		}
		if (!TextUtils.isEmpty(contactAdd.getCity())) {
			if (addressBuffer.length() > 0) {
				addressBuffer = addressBuffer.append("\n").append(contactAdd.getCity());
			}
			else {
				addressBuffer = addressBuffer.append(contactAdd.getCity());
			}
		}
		if (!TextUtils.isEmpty(contactAdd.getState())) {
			if (addressBuffer.length() > 0) {
				addressBuffer = addressBuffer.append(" ").append(contactAdd.getState());
			}
			else {
				addressBuffer = addressBuffer.append(contactAdd.getState());
			}
		}
		if (!TextUtils.isEmpty(contactAdd.getPostalCode())) {
			if (addressBuffer.length() > 0) {
				addressBuffer = addressBuffer.append(" ").append(contactAdd.getPostalCode());
			}
			else {
				addressBuffer = addressBuffer.append(contactAdd.getPostalCode());
			}
		}
		if (!TextUtils.isEmpty(contactAdd.getCountry())) {
			if (addressBuffer.length() > 0) {
				addressBuffer = addressBuffer.append("\n").append(contactAdd.getCountry());
			}
			else {
				addressBuffer = addressBuffer.append(contactAdd.getCountry());
			}
		}
		return addressBuffer.toString();
	}

	public void updateOwnProfile() {
		// Resolves the user's own contact on a new thread: lookup by imp id, then by user id, then
		// a contact built from the profile data. contactId tracks which identifier was used and
		// becomes the clone's id, the cache key and the stored record's source. Any exception,
		// including missing profile data, is only logged.
		Thread ownProfileUpdate = new Thread(() -> {
			try {
				com.belrito.android.xsilibrary.contact.Contact contactInfo = null;
				String contactId = XsiSessionManager.getInstance().getUserProfileData().getImpId();
				if (!TextUtils.isEmpty(contactId)) {
					contactInfo = XsiSessionManager.getInstance().getContactByImpId(contactId);
				}
				if (contactInfo == null) {
					// check for userId when the contact is not found using impId
					contactId = XsiSessionManager.getInstance().getUserProfileData().getUserId();
					if (!TextUtils.isEmpty(contactId)) {
						contactInfo = XsiSessionManager.getInstance().getContactByUserId(contactId);
					}
				}

				if (contactInfo == null) {
					// try to build the user info by user profile info
					contactInfo = buildOwnContactInfo();
					if (TextUtils.isEmpty(contactInfo.getImpId())) {
						contactId = contactInfo.getId();
					}
					else {
						contactId = contactInfo.getImpId();
					}
				}

				if (contactInfo != null) {
					setOwnContactInfo(contactInfo);
					ownProfile = (com.belrito.android.xsilibrary.contact.Contact) contactInfo
							.clone();
					ownProfile.setId(contactId);
				}

				Contact contact = convertInfoToContact(ownProfile);

				cacheContact(contact, ownProfile.getId());
				saveContact(contact);

			} catch (Exception e) {
				AppLogger.logException("ContactsManager", e.getMessage(), e);
			}
		});
		ownProfileUpdate.start();
	}

	private com.belrito.android.xsilibrary.contact.Contact buildOwnContactInfo() {
		// The id is the user id, or the imp id when there is none; no profile data gives null.
		UserProfileData upbd = XsiSessionManager.getInstance().getUserProfileData();
		if (upbd != null) {

			com.belrito.android.xsilibrary.contact.Contact c = new com.belrito.android.xsilibrary.contact.Contact();
			c.setFirstName(upbd.getFirstName());
			c.setLastName(upbd.getLastName());
			c.setImpId(upbd.getImpId());
			c.setId(TextUtils.isEmpty(upbd.getUserId()) ? upbd.getImpId() : upbd.getUserId());
			c.setNumber(upbd.getOwnPhoneNumber());
			c.setExtension(upbd.getExtension());

			return c;
		}

		return null;
	}

	public Contact createContactFromId(String jid) {
		Contact contact = null;

		// Builds an unsaved contact: a phone-number string becomes a contact with one mobile entry
		// holding it, and anything else becomes a contact whose names, imp id and contact id all
		// equal the string, with empty address and detail rows and a single type 1 entry.
		if (IrisUtils.isPhoneNumber(jid)) {
			contact = new Contact();
			contact.setContactId(jid);
			contact.setPrimaryNumber(jid);

			ArrayList<ContactDetail2> numbers = new ArrayList<ContactDetail2>();

			// Add the numbers to the contact
			ContactDetail2 number = new ContactDetail2();
			number.setContactId(jid);
			number.setType(8); // Mobile
			number.setAddress(jid);
			numbers.add(number);

			contact.setContactNumberList(numbers);

		} else {
			contact = new Contact();
			contact.setContactId(jid);
			contact.setDisplayName(jid);
			contact.setFirstname(jid);
			contact.setLastname(jid);
			contact.setImpId(jid);

			ContactAddress address = new ContactAddress();
			address.setContactId(jid);
			contact.setContactAddress(address);

			ContactDetail details = new ContactDetail();
			details.setContactId(jid);
			contact.setContactDetail(details);

			ArrayList<ContactDetail2> numbers = new ArrayList<ContactDetail2>();

			ContactDetail2 number = new ContactDetail2();
			number.setContactId(jid);
			number.setType(1); // Jid
			number.setNumber("0000");
			numbers.add(number);

			contact.setContactNumberList(numbers);
		}

		return contact;
	}

	public void sortContacts(List<com.belrito.android.xsilibrary.contact.Contact> listToShow) {
		// Sorts in place after lower-casing names. In first-name mode a contact with a display
		// name, or without a first name, is keyed by getLowerCaseContactName, and ties fall
		// through to the last name with the same fallback; last-name mode swaps the two roles. Any
		// exception makes the pair compare as equal.
		Collections.sort(listToShow, new Comparator() {
			@Override
			public int compare(Object object1, Object object2) {
				return compareContacts((com.belrito.android.xsilibrary.contact.Contact) object1, (com.belrito.android.xsilibrary.contact.Contact) object2);
			}

			public int compareContacts(com.belrito.android.xsilibrary.contact.Contact contact1, com.belrito.android.xsilibrary.contact.Contact contact2) {
				try {
					String n1_fn = null, n1_ln = null, n2_fn = null, n2_ln = null;
					if (contact1 != null) {
						n1_fn = contact1.getFirstName();
						n1_ln = contact1.getLastName();
						if (!TextUtils.isEmpty(n1_fn))
							n1_fn = n1_fn.toLowerCase();
						if (!TextUtils.isEmpty(n1_ln))
							n1_ln = n1_ln.toLowerCase();
					}
					if (contact2 != null) {
						n2_fn = contact2.getFirstName();
						n2_ln = contact2.getLastName();
						if (!TextUtils.isEmpty(n2_fn))
							n2_fn = n2_fn.toLowerCase();
						if (!TextUtils.isEmpty(n2_ln))
							n2_ln = n2_ln.toLowerCase();
					}

					int stringComparator = 0;
					if (IrisUtils.sortByFirstName) {
						// a contact with a display name is compared by getLowerCaseContactName() instead of its first name
						if (!TextUtils.isEmpty(contact1.getDisplayName())) {
							n1_fn = null;
						}
						if (!TextUtils.isEmpty(contact2.getDisplayName())) {
							n2_fn = null;
						}

						if (TextUtils.isEmpty(n1_fn)) {
							n1_fn = IrisUtils.getLowerCaseContactName(contact1);
						}
						if (TextUtils.isEmpty(n2_fn)) {
							n2_fn = IrisUtils.getLowerCaseContactName(contact2);
						}

						// Example in first-name mode: Ann Lee and Bob Kim, neither with a display
						// name, compare as ann against bob, so Ann sorts first; equal first names
						// fall through to lee against kim.
						stringComparator = n1_fn.compareTo(n2_fn);
						if (stringComparator == 0) {
							if (TextUtils.isEmpty(n1_ln)) {
								n1_ln = IrisUtils.getLowerCaseContactName(contact1);
							}
							if (TextUtils.isEmpty(n2_ln)) {
								n2_ln = IrisUtils.getLowerCaseContactName(contact2);
							}
							stringComparator = n1_ln.compareTo(n2_ln);
						}
					}
					else {
						// a contact with a display name is compared by getLowerCaseContactName() instead of its last name
						if (!TextUtils.isEmpty(contact1.getDisplayName())) {
							n1_ln = null;
						}
						if (!TextUtils.isEmpty(contact2.getDisplayName())) {
							n2_ln = null;
						}

						if (TextUtils.isEmpty(n1_ln)) {
							n1_ln = IrisUtils.getLowerCaseContactName(contact1);
						}
						if (TextUtils.isEmpty(n2_ln)) {
							n2_ln = IrisUtils.getLowerCaseContactName(contact2);
						}

						stringComparator = n1_ln.compareTo(n2_ln);
						if (stringComparator == 0) {
							if (TextUtils.isEmpty(n1_fn)) {
								n1_fn = IrisUtils.getLowerCaseContactName(contact1);
							}
							if (TextUtils.isEmpty(n2_fn)) {
								n2_fn = IrisUtils.getLowerCaseContactName(contact2);
							}
							stringComparator = n1_fn.compareTo(n2_fn);
						}
					}
					return stringComparator;
				} catch (Exception e) {
					AppLogger.logException("ContactsManager", e.getMessage(), e);
				}
				return 0;
			}
		});
	}

	public List<DirectoryType> getDirectoryTypes() {
		// Order is enterprise, personal, enterprise common, group common, filtered by the
		// configuration flags; without a configuration all four are returned, while a
		// configuration with every flag off gives an empty list.
		List<DirectoryType> types = new ArrayList<DirectoryType>();

		ConfigDetailsBean confBean = IrisUtils.getConfigDetails();
		if (confBean != null) {
			if (confBean.getEnterpriseSourceEnabled()) {
				types.add(DirectoryType.ENTERPRISE);
			}

			if (confBean.getPersonalSourceEnabled()) {
				types.add(DirectoryType.PERSONAL);
			}

			if (confBean.getEnterpriseCommonSourceEnabled()) {
				types.add(DirectoryType.ENTERPRISE_COMMON);
			}

			if (confBean.getGroupCommonSourceEnabled()) {
				types.add(DirectoryType.GROUP_COMMON);
			}
		}
		else {
			types.add(DirectoryType.ENTERPRISE);
			types.add(DirectoryType.PERSONAL);
			types.add(DirectoryType.ENTERPRISE_COMMON);
			types.add(DirectoryType.GROUP_COMMON);
		}

		return types;
	}

	public void clearBwUserId(Contact contact) {
		// Removes the identity fields so the contact is stored without imp id and user id, and
		// drops the first bw_userid number.
		contact.setImpId(null);
		contact.setUserId(null);

		List<ContactDetail2> contactNumbers = contact.getContactNumberList();

		if (contactNumbers == null) {
			return;
		}

		for (ContactDetail2 contactNumber : contactNumbers) {

			String type = contactNumber.getTypeName();

			if ("bw_userid".equalsIgnoreCase(type)) {
				// The break right after remove means the for-each iterator is not advanced again
				// after the list changed; only the first bw_userid entry is removed.
				contactNumbers.remove(contactNumber);
				break;
			}
		}
	}

	/*
	 * Stores the given directory contacts in the database.
	 */
	public void saveDirectoryContacts(ArrayList<com.belrito.android.xsilibrary.contact.Contact> contacts) {
		// Each info is merged into any stored contact, marked type 1 and stamped with the current
		// time; the batch is saved with the flag false, where saveContactStorage passes true.
		List<Contact> saveContacts = new ArrayList<Contact>();
		for (com.belrito.android.xsilibrary.contact.Contact contactInfo : contacts) {
			Contact contact = this.convertInfoToContact(contactInfo);
			contact.setType(1);
			contact.setLastUpdateStamp(String.valueOf(System.currentTimeMillis()));
			saveContacts.add(contact);
		}

		DatabaseManager dbManager = ((IrisApp) context.getApplicationContext()).getDatabaseManager();
		synchronized ("ContactsManager") {
			dbManager.saveContacts(saveContacts, false);
		}
	}

	public int getContactCount() {
		DatabaseManager dbManager = ((IrisApp) context.getApplicationContext()).getDatabaseManager();
		return dbManager.getContactCount();
	}

	public ArrayList<com.belrito.android.xsilibrary.contact.Contact> loadSavedDirectoryContacts(int mark) {
		DatabaseManager dbManager = ((IrisApp) context.getApplicationContext()).getDatabaseManager();

		ArrayList<Contact> contacts = new ArrayList<Contact>();
		// Reads one page of stored contacts selected by mark and converts each; a null page gives
		// an empty list.
		List<Contact> savedcontacts = dbManager.getContactsPage(mark);
		AppLogger.logDebug("ContactsManager", "");

		ArrayList<com.belrito.android.xsilibrary.contact.Contact> convertedContacts = new ArrayList<com.belrito.android.xsilibrary.contact.Contact>();
		if (savedcontacts != null) {

			for (Contact contact : savedcontacts) {
				com.belrito.android.xsilibrary.contact.Contact contactInfo = convertContactToInfo(contact);
				convertedContacts.add(contactInfo);
			}

		}

		return convertedContacts;
	}

	public void clearSavedContacts() {
		DatabaseManager dbManager = ((IrisApp) context.getApplicationContext()).getDatabaseManager();
		dbManager.deleteSyncedContacts();
	}

	public VCardBean getVCard(String contactId) {
		VCardBean vCard = null;

		DatabaseManager dbManager = ((IrisApp) context.getApplicationContext()).getDatabaseManager();
		if (dbManager != null) {
			vCard = dbManager.getVCard(contactId);
		}

		return vCard;
	}

}
