/*
 * Parses an XML configuration string into a ClientSettings object. parseConfig checks for config
 * and name elements, then builds the settings from the protocols section: SIP, XMPP, XSI, voice
 * mail and UMS. It then fills in the services and settings sections on that same object. Small
 * helpers read a named attribute or the text of the first matching descendant, and fall back to a
 * default when it is missing or empty. Every lookup uses getElementsByTagName, which matches at
 * any depth, and usually only the first match is used. Besides ClientSettings, the default
 * outgoing call option is written to the CallSettings singleton, and user agents are taken from
 * CallController's context.
 */
package com.belrito.android.common.config;

import android.text.TextUtils;

import com.belrito.android.helper.UserAgentHelper;
import com.belrito.android.helper.XmlUtils;
import com.belrito.android.log.AppLogger;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.calls.controller.CallController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The class parses xml configuration file and save the info in a
 * ClientSettings container
 */
public class ConfigXmlParser {
	
    /**
     * Log tag used only for the verbose proxy-discovery messages written in readSip.
     */
    private static final String logTag = AppLogger.buildCcTag(ConfigXmlParser.class);
    /**
     * The method parses xml configuration
     *
     * @param source A source for a configuration xml stored
     * @return ClientSettings object, or null if failed
     */
    public static ClientSettings parseConfig(String source) throws java.io.IOException {
        // Stays null unless the document has a config element, a name element and a protocols
        // element; the caller gets null in each of those missing cases.
        ClientSettings result = null;

        final Document document;
        // Every getElementsByTagName call on the document searches the whole tree, so the tags
        // below are matched anywhere, not only under config.
        document = XmlUtils.parseXml(source, false);

        // The config element only acts as a presence check; its contents are not used as the
        // search root for the sections below.
        NodeList configNodeList = document.getElementsByTagName( "config" );
        if ((configNodeList != null)&&(configNodeList.getLength() != 0)) {
        	String accountName = "";
	        configNodeList = document.getElementsByTagName( "name" );
	        if ((configNodeList != null)&&(configNodeList.getLength() != 0)) {
	        	// Takes the first name element in document order anywhere in the file, so a name
	        	// nested inside another section would be picked up if it comes first.
	        	accountName = configNodeList.item( 0 ).getTextContent();
		        configNodeList = document.getElementsByTagName( "protocols" );
		        if ((configNodeList != null)&&(configNodeList.getLength() > 0)) {
		        	Node root = configNodeList.item(0);
		        	if (root instanceof Element){
		        		// createProtocolConfig creates the ClientSettings instance; services and
		        		// settings below write into this same object, so protocol values can be
		        		// overwritten by later sections that call the same setter.
		        		result = createProtocolConfig(((Element)root));
		        		if (result != null){
		        			result.setAccountName(accountName);
		        		}
		        	}
		        }
	        }
	        //services
	        if (result != null){
	        	// Services and settings are read only after protocol settings exist, so a document
	        	// lacking name or protocols returns null even when these sections are present.
	        	configNodeList = document.getElementsByTagName( "services" );
		        if ((configNodeList != null)&&(configNodeList.getLength() > 0)) {
		        	Node root = configNodeList.item(0);
		        	if (root instanceof Element){
		        		readServices(((Element)root), result);
		        	}
		        }
	        }
	        //settings
	        if (result != null){
	        	// Settings are read last, after protocols and services.
	        	configNodeList = document.getElementsByTagName( "settings" );
		        if ((configNodeList != null)&&(configNodeList.getLength() > 0)) {
		        	Node root = configNodeList.item(0);
		        	if (root instanceof Element){
		        		readSettings(((Element)root), result);
		        	}
		        }
	        }
        }
        return result;
    }

	/**
	 * Reads UI options from the settings section: the welcome dialog, the external link, the
	 * post-login dialog, and tab selection and ordering. Setters are called only for elements that
	 * exist, except the first two, which always receive a value or their default.
	 */
	private static void readSettings(Element root, ClientSettings result){
		NodeList ss;
		//Welcome dialog
    	result.setWelcomeDialogEnabled(readChildBoolean(root, "show-welcome-dialog", "enabled", false));
		// External Link    		
    	result.setExternalLink(readChildString(root, "external-link", "url", ""));
    	
		// Confirmation dialog after login
		ss = root.getElementsByTagName("login-informational-dialog");
		// Both dialog flags change only when the element has at least one attribute; a bare
		// login-informational-dialog element leaves earlier values untouched.
		if ((ss != null) && (ss.getLength() != 0)) {
			Node es = ss.item(0);
			if ((es != null) && (es.getAttributes() != null)
					&& (es.getAttributes().getLength() > 0)) {
				result.setWelcomeDialogShown(readAttributeBoolean(es,
						"enabled", false));
				result.setConfirmationDialogRecurring(readAttributeBoolean(es,
						"recurring", false));
			}
		}
    	
    	// reordering tabs, select tab on login
    	ss = root.getElementsByTagName("tabs");
		if ((ss != null) && (ss.getLength() != 0)) {
			Node tabsNode = ss.item(0);
			if (tabsNode != null) {
				// An empty or missing selected-tab attribute keeps whatever tab selection
				// ClientSettings already holds.
				String selectedTabName = readAttributeString(tabsNode, "selected-tab", null);
				if (!TextUtils.isEmpty(selectedTabName)) {
					result.setTabSelectedOnLogin(selectedTabName);
				}
				// Tab ordering is built only when reordering-enabled is exactly "true", ignoring
				// case; any other text gives false.
				boolean reordered = readAttributeBoolean(tabsNode, "reordering-enabled", false);
				if (reordered) {
					// Each tab element found adds one SortableItem with a fixed internal name; its
					// position comes from that element's position attribute.
					ArrayList<SortableItem> tabs = new ArrayList<SortableItem>();
					// number of tabs should be the same as sortable items
					NodeList nl = ((Element) tabsNode).getElementsByTagName("contacts-tab");
					// The contacts tab also supplies default-subtab, which is stored only when
					// non-empty, whatever the later size check decides.
					if ((nl != null) && (nl.getLength() != 0)) {
						SortableItem item = new SortableItem("contacts");
						Node node = nl.item(0);
						readTabPosition(item, node);
						String defaultSubTabName = readAttributeString(node, "default-subtab", null);
						if (!TextUtils.isEmpty(defaultSubTabName)) {
							result.setDefaultSubTab(defaultSubTabName);
						}
						tabs.add(item);
					}
					
					nl = ((Element) tabsNode).getElementsByTagName("call-tab");
					if ((nl != null) && (nl.getLength() != 0)) {
						SortableItem item = new SortableItem("call");
						Node node = nl.item(0);
						readTabPosition(item, node);						
						tabs.add(item);
					}

					nl = ((Element) tabsNode).getElementsByTagName("im-tab");
					if ((nl != null) && (nl.getLength() != 0)) {
						SortableItem item = new SortableItem("im");
						Node node = nl.item(0);
						readTabPosition(item, node);						
						tabs.add(item);
					}

					nl = ((Element) tabsNode).getElementsByTagName("history-tab");
					if ((nl != null) && (nl.getLength() != 0)) {
						SortableItem item = new SortableItem("history");						
						Node node = nl.item(0);
						readTabPosition(item, node);
						tabs.add(item);
					}
					
					nl = ((Element) tabsNode).getElementsByTagName("myroom-tab");
					if ((nl != null) && (nl.getLength() != 0)) {
						SortableItem item = new SortableItem("rooms");
						Node node = nl.item(0);
						readTabPosition(item, node);
						tabs.add(item);
					}
					
					// should contains 5 tabs
					if (tabs.size() == 5){
						// The order is applied only when all five tab elements are present. With
						// four tabs, for example, setOrderedTabs is not called. Sorting uses
						// SortableItem's own ordering.
						Collections.sort(tabs);
						result.setOrderedTabs(tabs);	
					}					
				}
			}
		}
	}
    
    /**
     * Copies a numeric position attribute onto the item. A missing, empty or non-numeric value
     * leaves the item's position as constructed.
     */
    private static void readTabPosition(SortableItem item, Node node){
		String positionName = readAttributeString(node, "position", null);
		if (!TextUtils.isEmpty(positionName)) {
			try {
				// The empty catch swallows parse failures, so a value such as "two" simply keeps
				// the previous position.
				item.setPosition(Integer.parseInt(positionName));
			} catch (Exception e) {
			}
		}
    }
    
	/**
	 * Creates an empty ClientSettings and fills it from the protocols element; this method itself
	 * never returns null.
	 */
	private static ClientSettings createProtocolConfig(Element root) {
		ClientSettings result = new ClientSettings();
        readProtocols(root, result);
        return result;
	}

	/**
	 * Reads the services section. Lookups on root search the whole services subtree, while those
	 * on a sub-node such as cs or rs are limited to that node. Each block runs only if its element
	 * exists, so absent sections leave ClientSettings values as they were.
	 */
	private static void readServices(Element root, ClientSettings result){
		NodeList ns;
		NodeList ss;
		// Call History
		ss = root.getElementsByTagName("call-history");
		if ((ss != null) && (ss.getLength() != 0)) {
			Node es = ss.item(0);
			if ((es != null) && (es.getAttributes() != null)
					&& (es.getAttributes().getLength() > 0)) {
				// These call-history setters run only when the element has at least one attribute;
				// history defaults to enabled, enhanced mode to off.
				result.setCallHistoryEnabled(readAttributeBoolean(es, "enabled", true));
				result.setCallHistoryEnhanced(readAttributeBoolean(es, "enhanced", false));
				// add-to-buddies is looked up among call-history's descendants and read from its
				// enabled attribute.
				result.setCallHistoryAddToBuddies(readChildBoolean(es, "add-to-buddies",
						"enabled", false));
			}
		}
		//call center agent
		ss = root.getElementsByTagName("call-center-agent");
		if ((ss != null) && (ss.getLength() > 0)){			
			// Without an enabled attribute this sets call-center support to false, because the
			// element's presence alone does not enable it.
			result.setCallCenterEnabled(readAttributeBoolean(ss.item(0), "enabled", false));
		}
		// Chat
		ss = root.getElementsByTagName("chat");
		if ((ss != null) && (ss.getLength() != 0)) {
			Node es = ss.item(0);
			// XMPP enablement and chat type are read only when chat has attributes; an
			// attribute-less chat element leaves both untouched.
			NamedNodeMap nnm = es.getAttributes();
			if ((nnm != null)&&(nnm.getLength() > 0)) {
				result.setXmppEnabled(readAttributeBoolean(es, "enabled", true));
				String chatType = readAttributeString(es, "type", null);
				if (!TextUtils.isEmpty(chatType)){
					result.setChatType(chatType);
				}
			}
			// Typing notification
			ns = root.getElementsByTagName("is-composing");
			// is-composing is searched under the whole services section, not under chat, and its
			// nested chat element's enabled attribute sets typing notifications.
			if ((ns != null) && (ns.getLength() != 0)) {
				Node ns2 = ns.item(0);
				result.setTypingNotificationEnabled(readChildBoolean(ns2, "chat", "enabled", false));
			}
			// message retention days
			try {
				// Retention comes from the text of message-retention-time-days under chat. If the
				// element is missing or empty, the text is null or empty and the default of 7 days
				// stays.
				String retentionText = readChildText(es, "message-retention-time-days");
				int retentionDays = 7;
				if (!TextUtils.isEmpty(retentionText)){
					retentionDays = Integer.parseInt(retentionText);
				}
				// Clamps to 1..4000 days. For example, "0" becomes 1, "5000" becomes 4000 and "30"
				// stays 30.
				if (retentionDays < 1) {
					retentionDays = 1;
				} else if (retentionDays > 4000) {
					retentionDays = 4000;
				}
				result.setRetentionDays(retentionDays);
			} catch (Exception e) {
				// Non-numeric text such as "week" makes parseInt throw, and the catch falls back
				// to 7 days.
				result.setRetentionDays(7);
			}
			
		}
		//Presence
		ss = root.getElementsByTagName("presence");
		if ((ss != null)&&(ss.getLength() != 0)) {			
			Node ps = ss.item(0);
			// Both presence flags default to false when their child elements or enabled attributes
			// are absent.
			result.setCustomPresenceRulesEnabled(readChildBoolean(ps, "presence-rules", "enabled", false));
			result.setPresenceAggregationEnabled(readChildBoolean(ps, "server-presence-aggregation", "enabled", false));
		}
		//rooms
		//myroom
		ss = root.getElementsByTagName("rooms");
		if ((ss != null)&&(ss.getLength() != 0)) {			
			Node rs = ss.item(0);
			// Rooms default to enabled when the rooms element exists but has no enabled attribute.
			result.setRoomsEnabled(readAttributeBoolean(rs, "enabled", true));
			//History Size
	    	NodeList hss = ((Element)rs).getElementsByTagName("default-room-history-size");
			if ((hss != null)&&(hss.getLength() > 0)) {
				Node hs = hss.item(0);
				if (hs != null) {
					String tmp = hs.getTextContent();
					if (!TextUtils.isEmpty(tmp)){
						// The history size is parsed without a catch, so non-numeric text throws
						// NumberFormatException out of parseConfig.
						result.setSize(Integer.parseInt(tmp));
					}
				}
			}
			
			//myrooms
			NodeList myrs = ((Element)rs).getElementsByTagName("myroom");
			if ((myrs != null) && (myrs.getLength() > 0)) {
				Node myNode = myrs.item(0);
				// myroom defaults to enabled; guest client settings are read only from within this
				// first myroom element.
				result.setMyRoomEnabled(readAttributeBoolean(myNode, "enabled", true));
				//Guest client support
				NodeList gcss = ((Element)myNode).getElementsByTagName("guest-client-support");
				if ((gcss != null) && (gcss.getLength() > 0)) {
					Node gcs = gcss.item(0);
					result.setGuestClientSupportEnabled(readAttributeBoolean(gcs, "enabled", false));
					//Guest client domain
					NodeList gcds = ((Element)gcs).getElementsByTagName("guest-client-domain");
					if ((gcds != null) && (gcds.getLength() > 0)) {
						String gcd = gcds.item(0).getTextContent();
						if (!TextUtils.isEmpty(gcd)){
							result.setGuestClientDomain(gcd);
						}
					}
					//url
					if (result.isGuestClientSupportEnabled()){
						// The guest URL is read only when guest support is enabled, which is the
						// value set just above from guest-client-support.
						NodeList su = ((Element)gcs).getElementsByTagName("guest-client-url");
						if ((su != null)&&(su.getLength() > 0)) {
							String surl = su.item(0).getTextContent();
							if (!TextUtils.isEmpty(surl)){
								result.setGuestClientUri(surl);
							}
						}
					}
				}
			}
			//projectroom
			NodeList pnrs = ((Element)rs).getElementsByTagName("projectrooms");
			if ((pnrs != null) && (pnrs.getLength() > 0)) {
				Node pnn = pnrs.item(0);
				// Project rooms default to disabled but to creatable when the element exists
				// without those attributes.
				result.setProjectRoomsEnabled(readAttributeBoolean(pnn, "enabled", false));
				result.setCreateProjectRooms(readAttributeBoolean(pnn, "create", true));
			}
			//conference bridge
			NodeList crs = ((Element)rs).getElementsByTagName("conference-bridge");
			if ((crs != null) && (crs.getLength() > 0)) {
				Node crn = crs.item(0);
				// The conference-bridge attributes are applied only when the element has
				// attributes. Each string setter is skipped for an empty value, so earlier values
				// stay.
				if ((crn != null)&&(crn.getAttributes() != null)&&(crn.getAttributes().getLength() > 0)) {
					result.setAutodetectMeetmeConference(readAttributeBoolean(crn, "autodetect", false));
					String cm = readAttributeString(crn, "media", null);
					if (!TextUtils.isEmpty(cm)){
						result.setMyRoomMediaType(cm);
					}
					String cmrt = readAttributeString(crn, "type", null);
					if (!TextUtils.isEmpty(cmrt)){
						result.setMyRoomType(cmrt);
					}
					String cmrct = readAttributeString(crn, "title", null);
					if (!TextUtils.isEmpty(cmrct)){
						result.setMyRoomConferenceTitle(cmrct);
					}
					String cmrb = readAttributeString(crn, "default-bridge", null);
					if (!TextUtils.isEmpty(cmrb)){
						result.setDefaultMyRoomBridge(cmrb);
					}
				}
			}
		}
		//calls
		ss = root.getElementsByTagName("calls");
		if ((ss != null)&&(ss.getLength() != 0)) {
			Node cs = ss.item(0);
			NodeList es;
			//voip mode
			result.setVoipModeEnabled(readChildBoolean(cs, "voip-mode", "enabled", false));
			result.setOneTimeVoipEnabled(readChildBoolean(cs, "one-time-voip", "enabled", false));
			// Cellular VoIP state falls back to "always-on" and reject mode to "decline_false"
			// when the element or attribute is missing.
			result.setVoipOverCellularState(readChildString(cs, "cellular-data-voip-calls", "state", 
					"always-on"));
			result.setRejectWithXsiMode(readChildString(cs, "reject-with-xsi", "mode", 
					"decline_false"));
			
			//decline reason other than busy
			String declineReason = readChildString(cs, "reject-with-xsi", "declineReason", "busy");
			// Any decline reason other than "busy", including a custom value, sets reject reason
			// 2; "busy" or an absent attribute leaves the reject reason unchanged.
			if (!"busy".equals(declineReason)){
				result.setRejectReason(2);
			}
			
			//Extended Call Control
			NodeList ncc = ((Element)cs).getElementsByTagName("extended-call-control");
			if ((ncc != null)&&(ncc.getLength() > 0)) {
				Node ccs = ncc.item(0);
				if ((ccs != null)&&(ccs.getAttributes() != null)&&(ccs.getAttributes().getLength() > 0)) {
					// Extended call control is enabled by default but its window is not; both are
					// set only when the element carries attributes.
					result.setExtendedCallControlEnabled(readAttributeBoolean(ccs, "enabled", true));
					result.setExtendedCallControlWindowEnabled(readAttributeBoolean(ccs, "call-control-window", false));
				}
			}
			//Video
			NodeList vid = ((Element)cs).getElementsByTagName("video");
			if ((vid != null)&&(vid.getLength() > 0)) {
				Node vids = vid.item(0);	
				if (vids != null){
					if ((vids.getAttributes() != null)&&(vids.getAttributes().getLength() > 0)) {
						// Video enablement is read only from an element with attributes. The codec
						// list below is read whether or not those attributes exist.
						result.setVideoEnabled(readAttributeBoolean(vids, "enabled", true));													
					}
					
					// Codecs under video become the secondary codec list. A null return, meaning
					// no child nodes or no codec elements, keeps the previous list.
					ArrayList<String> codecs = readCodecs(result, vids);				
					if (codecs != null){
						result.setSecondaryCodecs(codecs);
					}
				}				
			}
			
			//Audio
			NodeList ades = ((Element)cs).getElementsByTagName("audio");
			if ((ades != null)&&(ades.getLength() > 0)) {
				Node ads = ades.item(0);	
				if (ads != null){
					if ((ads.getAttributes() != null)&&(ads.getAttributes().getLength() > 0)) {
						result.setAudioEnabled(readAttributeBoolean(ads, "enabled", true));															
					}
					
				// Audio codecs become the primary codec list. This can be an empty list if every
				// codec name was filtered out in readCodecs.
				ArrayList<String> codecs = readCodecs(result, ads);				
				if (codecs != null){
					result.setCodecs(codecs);
				}
				}				
			}					
			
			//call pull
			result.setCallPullEnabled(readChildBoolean(cs, "call-pull", "enabled", true));
			//calls circuit switched
			result.setCallsCircuitSwitchedEnabled(readChildBoolean(root, "calls-circuit-switched", "enabled", true));
			
			//deployment type, the default value is 'ott'
			es = root.getElementsByTagName("deployment");
			// The circuit-switched flag just above and the deployment element are searched across
			// all of services, not only inside calls. A missing type attribute gives "ott".
			if ((es != null) && (es.getLength() > 0)) {
				Node tmp = es.item(0);
				if (tmp != null){						
					result.setExtendedCallControlDeploymentType(readAttributeString(tmp, "type", "ott"));
						// The incoming and outgoing device types are read only when the settings
						// report an MNO SCA deployment; readChildText returns null when a child is
						// missing.
						if (result.isMnoScaDeployment()){
							result.setExtendedCallDeviceTypeIncomingCalls(readChildText(tmp, "deviceTypeIncomingCalls"));							
							result.setExtendedCallDeviceTypeOutgoingCalls(readChildText(tmp, "deviceTypeOutgoingCalls"));
						}
					}
			}
			
			//Emergency 
			ArrayList<String> emergencyNumbers = new ArrayList<String>();
			//emergency-number tags
			es = root.getElementsByTagName("emergency-number");
			// Every emergency-number element anywhere under services contributes its non-empty
			// text, so numbers from several places are merged into one list.
			if ((es != null)&&(es.getLength() > 0)){
				for(int i=0; i < es.getLength(); i++){
					Node emergencyNum = es.item(i);
					String number = emergencyNum.getTextContent();
					if (!TextUtils.isEmpty(number)){
						emergencyNumbers.add(number);	
					}
   				}
			}
			
			//Emergency dialing
			es = root.getElementsByTagName("emergency-dialing");
			if ((es != null)&&(es.getLength() > 0)) {
				Node tmp = es.item(0);
				NodeList tmp2 = tmp.getChildNodes();
				// The child count includes whitespace text nodes, so an emergency-dialing element
				// with only whitespace inside still enters this block.
				if ((tmp2 != null)&&(tmp2.getLength() > 0)) {
					
					//update emergency location
					boolean isUpdateEmergencyLocationEnabled =false;
					NodeList uel = root.getElementsByTagName("update-emergency-location");	
					if ((uel != null)&&(uel.getLength() > 0)){
						Node uels = uel.item(0);
						// The location-update flag is stored whenever the element exists. Its url
						// and login sub-settings are read only when it is enabled.
						isUpdateEmergencyLocationEnabled = readAttributeBoolean(uels, "enabled", false);
						result.setUpdateEmergencyLocationEnabled(isUpdateEmergencyLocationEnabled);
						if (isUpdateEmergencyLocationEnabled){
							//url
							NodeList url = ((Element)uels).getElementsByTagName("url");
							if ((url != null)&&(url.getLength() > 0)) {
								Node urls = url.item(0);	
								// A missing verification-timeout gives "900"; non-numeric text
								// throws NumberFormatException, since no catch surrounds this
								// parse.
								result.setUpdateEmergencyLocationVerificationTimeout(
										Integer.parseInt(readAttributeString(urls, "verification-timeout", "900")));
								result.setBasicAuthEnabled(readAttributeBoolean(urls, "use-basic-auth", false));
								result.setUpdateEmergencyLocationUrl(urls.getTextContent());
							}
							
							//update location at login
							url = ((Element)uels).getElementsByTagName("update-location-at-login");
							if ((url != null)&&(url.getLength() > 0)) {
								Node ults = url.item(0);	
								result.setUpdateEmergencyLocationAtLogin(readAttributeBoolean(ults, "enabled", false));
								result.setUpdateEmergencyLocationRequired(readAttributeBoolean(ults, "required", false));
								// Recurrence of the login location update falls back to "always"
								// when the attribute is missing or empty.
								result.setUpdateEmergencyLocationRecurring(readAttributeString(ults, "recurring", "always"));
							}
						
							// update emergency location at will
							result.setUpdateLocationAtWill(readChildBoolean(uels, "update-location-at-will", "enabled", false));
						}											
					}
					
					// The dial sequence mode is stored even when it is null, so a missing
					// dial-sequence element clears any earlier value.
					String emergencyDialSequence = readChildString(root, "dial-sequence", "mode", null);
					result.setEmergencyDialSequence(emergencyDialSequence);
							
					String showDialog = null;
					String dialingBehavior = null;
					// in case update-emergency-location is false, check with non-phones
					if (!isUpdateEmergencyLocationEnabled){
						// The warning dialog and dialing behavior under non-phones are read only
						// when location updates are off, and only if non-phones has child nodes.
						es = root.getElementsByTagName("non-phones");
						if ((es != null)&&(es.getLength() > 0)){
							Node tmpNum = es.item(0);
							NodeList tmp3 = tmpNum.getChildNodes();
							if ((tmp3 != null)&&(tmp3.getLength() > 0)) {
								NodeList sd = root.getElementsByTagName("show-warning-dialog");
								if ((sd != null)&&(sd.getLength() > 0)) {
									showDialog = sd.item(0).getTextContent();
									if (!TextUtils.isEmpty(showDialog)){
										result.setShowDialog(showDialog);	
									}
								}
								
								es = root.getElementsByTagName("dialing-behavior");
								if ((es != null)&&(es.getLength() > 0)){
									dialingBehavior = es.item(0).getTextContent();
									if (!TextUtils.isEmpty(dialingBehavior)){
										result.setDialingBehavior(dialingBehavior);
									}
								}
							}
						}
					}
					
					es = root.getElementsByTagName("numbers");
					if ((es != null)&&(es.getLength() > 0)){
						Node tmpNum = es.item(0);
						// check-device-emergency-numbers defaults to true when the numbers element
						// exists without that attribute.
						result.setCheckDeviceEmergencyNumbers(readAttributeBoolean(tmpNum, "check-device-emergency-numbers", true));
						tmp2 = tmpNum.getChildNodes();
						if ((tmp2 != null)&&(tmp2.getLength() > 0)){
							for(int i=0; i < tmp2.getLength(); i++){
								// Only element children of numbers are used, which skips
								// whitespace text and comments; their text is added after the
								// emergency-number values.
								if (tmp2.item(i) instanceof Element){
									Node emergencyNum = tmp2.item(i);
									String number = emergencyNum.getTextContent();
									if (!TextUtils.isEmpty(number)){
										emergencyNumbers.add(number);	
									}
								}
							}
						}							
					}
				}
			}
			//Do not override emergency numbers if list is empty
			if (!emergencyNumbers.isEmpty()){
				// An empty list does not replace the stored numbers, so a config with no emergency
				// entries keeps the numbers already present.
				result.setEmergencyNumbers(emergencyNumbers);
			}
			
			//transfer call
			es = ((Element)cs).getElementsByTagName("transfer-call");
			if ((es != null)&&(es.getLength() > 0)) {
				Node tc = es.item(0);
				if (tc != null){
					// Transfer defaults to enabled, XSI transfer to disabled; the transfer type is
					// replaced only by a non-empty value.
					result.setTransferEnabled(readAttributeBoolean(tc, "enabled", true));
					result.setXsiTransferCallEnabled(readAttributeBoolean(tc, "xsi-enabled", false));
					String type = readAttributeString(tc, "type", null);
					if (!TextUtils.isEmpty(type)){
						result.setTransferType(type);
					}
				}
			}
			
			// Transfer to circuit switch and call park are looked up inside calls; the flags below
			// that use root are searched across all of services.
			result.setCircuitSwitchEnabled(readChildBoolean(cs, "transfer-to-circuit-switch", "enabled", false));
			
			//call park
			result.setCallParkEnabled(readChildBoolean(cs, "call-park", "enabled", false));
			//Security Classification
			result.setSecurityClassificationEnabled(readChildBoolean(root, "security-classification", "enabled", false));
			//record
			result.setCallsRecordingEnabled(readChildBoolean(root, "record", "enabled", false));
			//push notification for calls/chat
			result.setPushNotificationEnabled(readChildBoolean(root, "push-notifications-for-calls", "enabled", false));
			// Push for calls and push for chat are independent flags, each off unless its
			// element's enabled attribute is "true".
			result.setPnForChatEnabled(readChildBoolean(root, "push-notifications-for-chat", "enabled", false));			
			//mwi
			result.setMwiEnabled(readChildBoolean(root, "mwi", "enabled", true));
			
			//Conference
			ns = ((Element)cs).getElementsByTagName("conference");
			if ((ns != null)&&(ns.getLength() > 0)) {
				Node es2 = ns.item(0);			
				if ((es2 != null)&&(es2.getAttributes() != null)&&(es2.getAttributes().getLength() > 0)){		
					// The conference attributes are read only when the element has attributes.
					// Enablement defaults to true and gates reading the service URI.
					boolean ps = readAttributeBoolean(es2, "enabled", true);
					result.setXsiConferenceCallEnabled(readAttributeBoolean(es2, "xsi-enabled", false));
					if(ps){
						//Service URI
						NodeList tmp2 = ((Element)es2).getElementsByTagName("service-uri");
						if ((tmp2 != null)&&(tmp2.getLength() > 0)) {
							Node tmp3 = tmp2.item(0);			
							if (tmp3 != null){
								String s = tmp3.getTextContent();
								// The URI text is stored as found, including whitespace or an
								// empty string.
								result.setConferenceServiceUri(s);
							}
						}
					}
				}
			}
		}
		
    	//Service Settings //Help URL
    	ss = root.getElementsByTagName("service-settings");
		if ((ss != null)&&(ss.getLength() > 0)) {
			Node lns = ss.item(0);
			// Only the first help-url under service-settings is used, and only when its text is
			// non-empty.
			ns = ((Element)lns).getElementsByTagName("help-url");
			if ((ns != null)&&(ns.getLength() > 0)){
				lns = ns.item(0);
				String tmp = lns.getTextContent();
				if (!TextUtils.isEmpty(tmp)){
					result.setHelpUrl(tmp);					
				}
			}
		}
		
		// Contacts
		ss = root.getElementsByTagName("contacts");
		if ((ss != null) && (ss.getLength() != 0)) {
			Node contactsNode = ss.item(0);
			// Contact card sync falls back to "automatic" and the vCard expiration timeout to "0"
			// minutes; the contact field flags default to off.
			result.setContactCardSyncFrom(readChildString(contactsNode, "contact-card", "sync-from", "automatic"));
			String sl = readChildString(contactsNode, "vcard-expiration", "timeout", "0");
			result.setHiraganaNamesEnabled(readChildBoolean(contactsNode, "hiragana-names", "enabled", false));
			result.setContactTitleEnabled(readChildBoolean(contactsNode, "title", "enabled", false));
			result.setContactDepartmentEnabled(readChildBoolean(contactsNode, "department", "enabled", false));
			result.setGroupIdEnabled(readChildBoolean(contactsNode, "group_id", "enabled", false));
			// The timeout is in minutes and converted to milliseconds. For example, "5" gives 5 *
			// 60 * 1000 = 300000, and "0" gives 0. Non-numeric text throws.
			result.setVCardInterval((long) (Integer.parseInt(sl) * 60 * 1000));
			// xsi
			ss = root.getElementsByTagName("xsi");
			// This xsi is the first xsi element anywhere under services, read only when a contacts
			// element exists. It may be the element that supplementary-services also uses.
			if ((ss != null) && (ss.getLength() != 0)) {
				Node xs = ss.item(0);
				result.setXsiEnabled(readAttributeBoolean(xs, "enabled", false));
				NodeList nl = root.getElementsByTagName("search-sources");
				if ((nl != null) && (nl.getLength() != 0)) {
					Node nes = nl.item(0);
					// The enterprise source defaults to enabled; the other three search sources
					// default to disabled.
					result.setEnterpriseSourceEnabled(readChildBoolean(nes, "enterprise", "enabled", true));
					result.setEnterpriseCommonSourceEnabled(readChildBoolean(nes,"enterprise-common", "enabled", false));
					result.setPersonalSourceEnabled(readChildBoolean(nes, "personal", "enabled", false));
					result.setGroupCommonSourceEnabled(readChildBoolean(nes, "group-common", "enabled", false));
				}
				String deferPeriod = readChildText(xs, "defer-period");
				if (!TextUtils.isEmpty(deferPeriod)) {
					// The search delay and the minimum search length are parsed without a catch,
					// and are set only when their text is non-empty.
					result.setXsiSearchDelay(Integer.parseInt(deferPeriod));
				}
				String minSize = readChildText(xs, "min-size");
				if (!TextUtils.isEmpty(minSize)) {
					result.setXsiMinimalSearchStringLength(Integer.parseInt(minSize));
				}
			}

			ss = root.getElementsByTagName("contacts-sort-order");
			if ((ss != null) && (ss.getLength() != 0)) {
				Node os ;
				os = ss.item(0);
				// The sort order falls back to "first" and the display-name order below also to
				// "first"; the visible flags default to false.
				result.setShowSortOrder(readAttributeBoolean(os, "visible", false));
				result.setSortOrder(readAttributeString(os, "default", "first"));
			}

			ss = root.getElementsByTagName("contacts-display-name-order");
			if ((ss != null) && (ss.getLength() != 0)) {
				Node os ;
				os = ss.item(0);
				result.setShowDisplayOrder(readAttributeBoolean(os, "visible", false));
				result.setDisplayOrder(readAttributeString(os, "default", "first"));
			}

			ss = root.getElementsByTagName("contacts-short-names");
			if ((ss != null) && (ss.getLength() != 0)) {
				Node os;
				os = ss.item(0);
				result.setShowShortNames(readAttributeBoolean(os, "visible", false));
				// Short names default to "fullname" when the attribute is missing or empty.
				result.setShortNames(readAttributeString(os, "default", "fullname"));
			}
		}

    	//supplementary-services
    	ss = root.getElementsByTagName("supplementary-services");
		if ((ss != null)&&(ss.getLength() > 0)){
			Node tmp = ss.item(0);
			if (tmp != null){
				//anywhere, mobility, default call type
				ns = ((Element)tmp).getElementsByTagName("xsi");
				if ((ns != null)&&(ns.getLength() > 0)) {
					tmp = ns.item(0);
					//anywhere
					readAnywhere(tmp, result);	
					//mobility
					readMobility(tmp, result);														
					//default call type
					readDefaultCallType(tmp, result);
				}
				
				// This reuses the same xsi node for per-service visibility flags. Most default to
				// shown; duplication prevention, call waiting and personal assistant default to
				// hidden.
				if ((ns != null)&&(ns.getLength() > 0)) {
	    			tmp = ns.item(0);
					
					//prevent-phone-number-duplication
	    			result.setPreventDuplicationEnabled(readChildBoolean(tmp, "prevent-phone-number-duplication", "enabled", false));
					//remote-office
	    			result.setRemoteOfficeShown(readChildBoolean(tmp, "remote-office", "enabled", true));
					//call-forwarding-always
	    			result.setCallForwardingAlwaysShown(readChildBoolean(tmp, "call-forwarding-always", "enabled", true));
					//call-forwarding-busy
	    			result.setCallForwardingBusyEsShown(readChildBoolean(tmp, "call-forwarding-busy", "enabled", true));
					//call-forwarding-not-reachable
	    			result.setCallForwardingNotReachableEShown(readChildBoolean(tmp, "call-forwarding-not-reachable", "enabled", true));
					//call-forwarding-no-answer
	    			result.setCallForwardingNoAnswerShown(readChildBoolean(tmp, "call-forwarding-no-answer", "enabled", true));
					//calling-line-id-delivery-blocking
	    			result.setCallingLineIdDeliveryBlockingShown(readChildBoolean(tmp, "calling-line-id-delivery-blocking", "enabled", true));
					//do-not-disturb
	    			result.setDoNotDisturbShown(readChildBoolean(tmp, "do-not-disturb", "enabled", true));
					//simultaneous-ring-personal
	    			result.setSimultaneousRingPersonalShown(readChildBoolean(tmp, "simultaneous-ring-personal", "enabled", true));
					//connected-line-identification-presentation
	    			result.setConnectedLineIdentificationPresentationShown(readChildBoolean(tmp, "connected-line-identification-presentation", "enabled", true));
					//connected-line-identification-restriction
	    			result.setConnectedLineIdentificationRestrictionShown(readChildBoolean(tmp, "connected-line-identification-restriction", "enabled", true));
					//call-waiting
	    			result.setCallWaitingShown(readChildBoolean(tmp, "call-waiting", "enabled", false));
					//personal-assistant
	    			result.setPersonalAssistantShown(readChildBoolean(tmp, "personal-assistant", "enabled", false));
					//my-telephone-number
	    			result.setMyTelephoneNumberShown(readChildBoolean(tmp, "my-telephone-number", "enabled", true));				
				}
			}
		}
		
        // Test services
        ss = root.getElementsByTagName("test-services");
        if ((ss != null)&&(ss.getLength() > 0)){
        	Node tmp = ss.item(0);
	        // Nothing under test-services is read unless its enabled attribute is "true".
	        if ((tmp != null)&&(readAttributeBoolean(tmp, "enabled", false))){
		        //test calls
		        NodeList tmp2 = ((Element)tmp).getElementsByTagName("test-calls");
		        if ((tmp2 != null)&&(tmp2.getLength() > 0)) {
		        	Node testCalls = tmp2.item(0);			
					if (testCalls != null){
	    			result.setTestCallsEnabled(readAttributeBoolean(testCalls, "enabled", false));
					result.setTestCallsAddRemoveVideoEnabled(readAttributeBoolean(testCalls, "enable-add-remove-video", false));
					}
        		}
        		
        		tmp2 = ((Element)tmp).getElementsByTagName("test-number");			
        		if ((tmp2 != null)&&(tmp2.getLength() > 0)) {
        			for(int i=0; i < tmp2.getLength(); i++){
        				Node number = tmp2.item(i);
        				String language = readAttributeString(number, "language", null);
        				String testNumber = readAttributeString(number, "number", null);
        				// A test-number is added only when both language and number are non-empty;
        				// each valid element adds one LocalizedNumber.
        				if ((!TextUtils.isEmpty(language))&&(!TextUtils.isEmpty(testNumber))){
        					LocalizedNumber ln = new LocalizedNumber(testNumber, language);
        					result.addTestNumber(ln);
        				}
        			}        				
        		}	
	        }
        }			
        
        //Directory
    	ss = root.getElementsByTagName("directory-integration");
		if ((ss != null)&&(ss.getLength() > 0)) {
			Node csitm = ss.item(0);
			if (csitm != null){
				// Directory integration and search both default to enabled when the element lacks
				// those attributes.
				result.setDirectoryIntegrationEnabled(readAttributeBoolean(csitm, "enabled", true));
				result.setDirectorySearchEnabled(readAttributeBoolean(csitm, "search-enabled", true));
			}
		}
        
    	//webcollab
    	ss = root.getElementsByTagName("webcollab");
		if ((ss != null)&&(ss.getLength() > 0)) {
			Node csitm = ss.item(0);
			if (csitm != null){
				result.setScreenSharingEnabled(readAttributeBoolean(csitm, "enabled", false));
				// The screen-sharing address is set to null when uss-address is missing or empty,
				// clearing any earlier address.
				result.setScreenSharingAddress(readAttributeString(csitm, "uss-address", null));
			}
		}
	}
	
    /**
     * Finds the first descendant named child and reads its boolean attribute. If either is
     * missing, defVal is returned. root must be an Element, because of the cast.
     */
    private static boolean readChildBoolean(Node root, String child, String attType, boolean defVal){
		boolean result = defVal;
    	NodeList ss = ((Element)root).getElementsByTagName(child);
		if ((ss != null)&&(ss.getLength() > 0)) {
			Node ns = ss.item(0);
    		if (ns != null){
				result = readAttributeBoolean(ns, attType, result);
    		}    		
		}
		return result;
    }
    
    /**
     * Missing or empty attributes give defVal. Otherwise Boolean.parseBoolean applies, so "TRUE"
     * gives true but "yes" or "1" gives false, even when defVal is true.
     */
    private static boolean readAttributeBoolean(Node root, String attName, boolean defVal){
		boolean result = defVal;
		Node atti = root.getAttributes().getNamedItem(attName);				
		if (atti != null){
			String tmp = atti.getNodeValue();
			if (!TextUtils.isEmpty(tmp)){
				result = Boolean.parseBoolean(tmp);
			}
		}
		return result;
    }

    /**
     * Same lookup as readChildBoolean for strings; defVal is returned when the child is missing or
     * its attribute is empty.
     */
    private static String readChildString(Node root, String child, String attType, String defVal){
		String result = defVal;
    	NodeList ss = ((Element)root).getElementsByTagName(child);
		if ((ss != null)&&(ss.getLength() > 0)) {
			Node ns = ss.item(0);
    		if (ns != null){
    			result = readAttributeString(ns, attType, defVal);
    		}    		
		}
		return result;
    }

    /**
     * Returns the attribute text unchanged when it is non-empty, or defVal otherwise; no trimming
     * is done, so " " is returned as is.
     */
    private static String readAttributeString(Node root, String attName, String defVal){
		String result = defVal;
		Node atti = root.getAttributes().getNamedItem(attName);				
		if (atti != null){
			String tmp = atti.getNodeValue();
			if (!TextUtils.isEmpty(tmp)){
				result = tmp;
			}
		}
		return result;
    }

    /**
     * Returns the text of the first descendant named child, or null when there is none. An empty
     * element gives "", not null.
     */
    private static String readChildText(Node root, String child){
		String result = null;
    	NodeList ss = ((Element)root).getElementsByTagName(child);
		if ((ss != null)&&(ss.getLength() > 0)) {
			Node ns = ss.item(0);
    		if (ns != null){
				result = ns.getTextContent();
    		}    		
		}
		return result;
    }

    //mobility
    private static void readMobility(Node root, ClientSettings result){
		// Every mobility visibility flag defaults to shown, except persona management and call
		// anchoring, which default to off.
		NodeList ls = ((Element)root).getElementsByTagName("broadworks-mobility");
		if ((ls != null)&&(ls.getLength() > 0)) {
			Node lns = ls.item(0);
			if (lns != null){
				result.setBroadworksMobilityShown(readAttributeBoolean(lns, "enabled", true));
				result.setBroadworksMobilityCallControlShown(readChildBoolean(lns, "call-control", "enabled", true));
				result.setBroadworksMobilityDiversionInhibitorShown(readChildBoolean(lns, "diversion-inhibitor", "enabled", true));
				result.setBroadworksMobilityAnswerConfirmationShown(readChildBoolean(lns, "answer-confirmation", "enabled", true));
				result.setBroadworksMobilityGroupPagingCallsShown(readChildBoolean(lns, "group-paging-calls", "enabled", true));
				result.setBroadworksMobilityClickToDialCallsShown(readChildBoolean(lns, "click-to-dial-calls", "enabled", true));
				result.setBroadworksMobilityPhonesToRingShown(readChildBoolean(lns, "phones-to-ring", "enabled", true));
				result.setBroadworksMobilityPersonaManagementEnabled(readChildBoolean(lns, "persona-management", "enabled", false));
				result.setBroadworksMobilityCallAnchoringShown(readChildBoolean(lns, "call-anchoring", "enabled", false));
			}
		}
    }
    
    //anywhere
    private static void readAnywhere(Node root, ClientSettings result){
		// Reads Anywhere visibility flags and three states from the first broadworks-anywhere
		// element under the given xsi node.
		NodeList ls = ((Element)root).getElementsByTagName("broadworks-anywhere");
		if ((ls != null)&&(ls.getLength() > 0)) {
			Node lns = ls.item(0);
			if (lns != null){
				result.setBroadworksAnywhereShown(readAttributeBoolean(lns, "enabled", true));
				String tmp = readAttributeString(lns, "type", null);
				if (!TextUtils.isEmpty(tmp)){
					// The mandatory flag is updated only when type is present; "MANDATORY" counts,
					// but any other value sets it to false.
					result.setBroadworksAnywhereMandatory(tmp.equalsIgnoreCase("mandatory"));
				}
				//description
				result.setBroadworksAnywhereDescriptionShown(readChildBoolean(lns, "description", "enabled", true));
				//call control
				result.setBroadworksAnywhereCallControlShown(readChildBoolean(lns, "call-control", "enabled", true));
				// Each state comes from the element's text, not its enabled attribute. "true"
				// gives true, while a missing element (null text) or other text gives false.
				result.setAnywhereCallControlState(Boolean.parseBoolean(readChildText(lns, "call-control")));
				//diversion inhibitor
				result.setBroadworksAnywhereDiversionInhibitorShown(readChildBoolean(lns, "diversion-inhibitor", "enabled", true));
				result.setAnywhereDiversionInhibitorState(Boolean.parseBoolean(readChildText(lns, "diversion-inhibitor")));
				//answer confirmation
				result.setBroadworksAnywhereAnswerConfirmationShown(readChildBoolean(lns, "answer-confirmation", "enabled", true));
				result.setAnywhereAnswerConfirmationState(Boolean.parseBoolean(readChildText(lns, "answer-confirmation")));
			}
		}
    }

    /**
     * Maps the default-call-type type attribute to an outgoing call option id stored in
     * CallSettings, then reads which call types are shown.
     */
    private static void readDefaultCallType(Node root, ClientSettings result){
		NodeList ls = ((Element)root).getElementsByTagName("default-call-type");
		if ((ls != null)&&(ls.getLength() > 0)) {
			Node ts = ls.item(0);
			if (ts != null){
				result.setDefaultCallTypeShown(readAttributeBoolean(ts, "enabled", true));
				String tmp = readAttributeString(ts, "type", null);
				if (!TextUtils.isEmpty(tmp)){
					// outgoing call option ids
					int val = 4;
					if (tmp.equalsIgnoreCase("mobile-call")){
						val = 2;
					}else if (tmp.equalsIgnoreCase("call-back")){
						val = 1;
					}else if (tmp.equalsIgnoreCase("sip-call")){
						val = 3;
					}else if (tmp.equalsIgnoreCase("call-through")){
						val = 0;
					}else if (tmp.equalsIgnoreCase("always-ask")){
						val = 4;
					}
					
					// This value goes to the shared CallSettings instance, not to result, so
					// parsing a config changes global call settings as a side effect.
					CallSettings cs = CallSettings.getInstance();
					cs.setOutgoingCallOptionDefault(val);		
				}
				//mobile-call
				result.setMobileShown(readChildBoolean(ts, "mobile-call", "enabled", true));;
				//sip-call
				result.setVoipShown(readChildBoolean(ts, "sip-call", "enabled", true));;
				//call-back
				result.setCallBackShown(readChildBoolean(ts, "call-back", "enabled", true));;
				//call-through
				result.setCallThroughShown(readChildBoolean(ts, "call-through", "enabled", true));;	
				//always-ask
				result.setAlwaysAskShown(readChildBoolean(ts, "always-ask", "enabled", true));;	
			}
		}		
    }
    
    
    /**
     * Each protocol reader receives the matching node list and uses its first item; absent
     * protocol elements leave their fields unset.
     */
    private static void readProtocols(Element root, ClientSettings result){
    	NodeList ns;
    	//SIP
    	ns = ((Element)root).getElementsByTagName("sip");
		if ((ns != null)&&(ns.getLength() > 0)) {
			readSip(ns, result);
		}
    	//XMPP
    	ns = ((Element)root).getElementsByTagName("xmpp");
		if ((ns != null)&&(ns.getLength() > 0)) {
			readXmpp(ns, result);
		}
    	//XSI
    	ns = ((Element)root).getElementsByTagName("xsi");
		if ((ns != null)&&(ns.getLength() > 0)) {
			readXsi(ns, result);
		}
    	//Voice Mail
    	ns = ((Element)root).getElementsByTagName("voice-mail");
		if ((ns != null)&&(ns.getLength() > 0)) {
			readVoiceMail(ns, result);
		}

    	// UMS
    	ns = ((Element)root).getElementsByTagName("ums-http");
		if ((ns != null)&&(ns.getLength() > 0)) {
			Node us = ns.item(0);
			if (us != null){
				// UMS server name, domain and verify name fall back to an empty string, and SSL to
				// enabled.
				result.setUmsHttpSrvName(readChildString(us, "srv", "name", ""));
				result.setUmsHttpDomainAddress(readChildString(us, "domain", "address", ""));
				result.setUmsHttpHostUseSsl(readChildBoolean(us, "ssl", "enabled", true));
				result.setUmsHttpSslPeerVerifyName(readChildString(us, "ssl", "peer-verify-name", ""));
			}
		}
    }

    /**
     * The voicemail center number is stored as the raw text of the first center-number element,
     * whitespace included.
     */
    private static void readVoiceMail(NodeList ns, ClientSettings result){
		Element ele = (Element) ns.item(0);
		NodeList ns2 = ele.getElementsByTagName("center-number");
		if ((ns2 != null)&&(ns2.getLength() > 0)) {
			result.setVoicemailCenterNumber(ns2.item(0).getTextContent());
		}
    }
    
    /**
     * The main root comes from the first root element anywhere under xsi. A root inside paths,
     * when found and non-empty, is stored separately as the alternate root.
     */
    private static void readXsi(NodeList ns, ClientSettings result){
		Element ele = (Element) ns.item(0);

		NodeList ns2 = ele.getElementsByTagName("root");
		if ((ns2 != null)&&(ns2.getLength() > 0)) {
			result.setXsiRoot(ns2.item(0).getTextContent());
		}
		
		NodeList ls = ele.getElementsByTagName("paths");
		if ((ls != null)&&(ls.getLength() > 0)) {
			// Each path setter is skipped for an empty value, so earlier actions and events paths
			// remain.
			String tmp = readChildText(ls.item(0), "root");
			if (!TextUtils.isEmpty(tmp)){
				result.setXsiRootAlt(tmp);
			}
			tmp = readChildText(ls.item(0), "actions");
			if (!TextUtils.isEmpty(tmp)){
				result.setXsiActionsPath(tmp);
			}
			tmp = readChildText(ls.item(0), "events");
			if (!TextUtils.isEmpty(tmp)){
				result.setXsiEventsPath(tmp);
			}
		}
		
		ls = ele.getElementsByTagName("event-channel");
		if ((ls != null)&&(ls.getLength() > 0)) {
			String heartbeatText = readChildText(ls.item(0), "heartbeat");
			if (!TextUtils.isEmpty(heartbeatText)){
				// The heartbeat is parsed without a catch, so non-numeric text throws
				// NumberFormatException out of parseConfig.
				result.setXsiChannelHeartbeat(Integer.parseInt(heartbeatText));
			}
		}
    }
    
    /**
     * Reads XMPP credentials, domain, security classification, TLS, SASL and keep-alive from the
     * first xmpp element, then sets the resource from the app user agent.
     */
    private static void readXmpp(NodeList ns, ClientSettings result){
    	NodeList ls;
		Element ele = (Element) ns.item(0);
		NodeList ns3 = ele.getElementsByTagName("credentials");

		if ((ns3 != null)&&(ns3.getLength() > 0)) {
			Element ele2 = (Element) ns3.item(0);
			ls = ele2.getElementsByTagName("username");
			if ((ls != null)&&(ls.getLength() > 0)) {
				// Username and password are stored as raw element text, with no check for empty
				// values.
				result.setXmppUserName(ls.item(0).getTextContent());
			}
			ls = ele2.getElementsByTagName("password");
			if ((ls != null)&&(ls.getLength() > 0)) {
				result.setXmppPassword(ls.item(0).getTextContent());
			}
		}
		
		NodeList ns2 = ele.getElementsByTagName("domain");
		if ((ns2 != null)&&(ns2.getLength() > 0)) {	
			result.setXmppDomain(ns2.item(0).getTextContent());
			// SRV lookup defaults to enabled, and using the domain for SSL verification to
			// disabled.
			result.setXmppSrvEnabled(readAttributeBoolean(ns2.item(0), "srv-enabled", true));
			result.setUseDomainForSslValidation(readAttributeBoolean(ns2.item(0), "use-for-ssl-verification", false));
		}
		
		ns2 = ele.getElementsByTagName("security-classification");
		if ((ns2 != null)&&(ns2.getLength() > 0)) {			
			boolean securityClassificationEnabled = readAttributeBoolean(ns2.item(0), "enabled", false);
			result.setXmppSecurityClassificationEnabled(securityClassificationEnabled);
			// The security level is the element's full text content, stored even if classification
			// is disabled.
			String value = ns2.item(0).getTextContent();
			result.setXmppSecurityLevel(value);
		}
		
		boolean ps = readChildBoolean(ele, "chat-recording", "enabled", false);
		result.setChatRecordingEnabled(ps);

		ns2 = ele.getElementsByTagName("ssl");
		if ((ns2 != null)&&(ns2.getLength() > 0)) {
			result.setXmppTlsEnabled(readAttributeBoolean(ns2.item(0), "enabled", true));
			result.setSelfSignedCertificateEnabled(readAttributeBoolean(ns2.item(0), "allow-self-signed-certificates", false));
		}
		//SASL
		result.setXmppSaslEnabled(readChildBoolean(ele, "sasl", "enabled", true));
		// SASL defaults to enabled and auto-subscribe to disabled when their elements or
		// attributes are missing.
		result.setXmppAutoSubscribe(readChildBoolean(ele, "auto-subscribe", "enabled", false));
		//KeepAliveIntervalSec
		ns2 = ele.getElementsByTagName("keep-alive-interval-sec");
		if ((ns2 != null)&&(ns2.getLength() > 0)) {
			String tmp = ns2.item(0).getTextContent();
			if (!TextUtils.isEmpty(tmp)){
				// The keep-alive interval is parsed without a catch, so non-numeric text throws.
				result.setKeepAliveIntervalSec(Integer.parseInt(tmp));
			}
		}
		
		// This requires CallController's singleton to hold a context, because the XMPP resource is
		// derived from the full user agent.
		String userAgent = UserAgentHelper.getUserAgent(CallController.getInstance().getContext());
		result.setXmppResource(userAgent);
    }
    
    /**
     * Reads SIP registration, credentials, proxy, discovery, user agent, feature tags and
     * transport from the first sip element. Later steps rely on the domain being set first.
     */
    private static void readSip(NodeList ns, ClientSettings result){
    	NodeList ns2;
    	
		Element ele = (Element) ns.item(0);
		//Registration
		ns2 = ele.getElementsByTagName("domain");
		if ((ns2 != null)&&(ns2.getLength() > 0)) {
			result.setDomain(ns2.item(0).getTextContent());
		}
		// The realm copies the domain. If no domain element exists, it copies whatever domain
		// result already had.
		result.setRealm(result.getDomain());
		// The register port is fixed at 5060; nothing in the config overrides it here.
		result.setRegisterPort(5060);
		// The registrar host falls back to the domain when registrar or its uri attribute is
		// missing or empty.
		result.setRegisterHost(readChildString(ele, "registrar", "uri", result.getDomain()));
		ns2 = ele.getElementsByTagName("preferred-port");
		if ((ns2 != null)&&(ns2.getLength() > 0)) {
			int localPort = 5060;
			try {
				// A non-numeric preferred port is ignored and 5060 is used. For example, "abc"
				// gives 5060 and "5070" gives 5070.
				localPort = Integer.parseInt(ns2.item(0).getTextContent());
			}catch(Exception e){
			}
			result.setLocalPort(localPort);
		}
		// Each credential is the text of the first matching element under the first credentials
		// element, or null when either is missing.
		result.setSipUserName(findTextByPath(ele, new String[]{"credentials", "username"}));
		result.setSipPassword(findTextByPath(ele, new String[]{"credentials", "password"}));
		result.setPhoneNumber(findTextByPath(ele, new String[]{"credentials","phone-number"}));		
		
		// Proxy
		result.setProxyPort(5060);
		// The proxy port is reset to 5060 before the proxy element is read, so a proxy without a
		// port attribute uses 5060.
		ns2 = ele.getElementsByTagName("proxy");
		if ((ns2 != null)&&(ns2.getLength() > 0)){
			Node proxyNode = ns2.item(0);
			result.setProxyHost(readAttributeString(proxyNode, "address", null));
			String proxyPortText = readAttributeString(proxyNode, "port", null);
			if (!TextUtils.isEmpty(proxyPortText)){
				// A non-empty port attribute is parsed without a catch, so non-numeric text throws
				// out of parseConfig.
				int port = Integer.parseInt(proxyPortText);
				result.setProxyPort(port);
			}
		}
		
		// Proxy discovery
		ns2 = ele.getElementsByTagName("proxy-discovery");
		if ((ns2 != null)&&(ns2.getLength() > 0)) {
			// The record name is read only when discovery is enabled. DNS enablement mirrors the
			// enabled attribute whenever the element exists.
			boolean proxyDiscoveryEnabled = readAttributeBoolean(ns2.item(0), "enabled", false);
				if (proxyDiscoveryEnabled){
					Element lns = (Element) ns2.item(0);
					ns2 = lns.getElementsByTagName("record-name");
					if ((ns2 != null)&&(ns2.getLength() > 0)) {
						String val = ns2.item(0).getTextContent();
						AppLogger.logVerbose(logTag, "recordName:" + val);
						result.setRecordName(val);
					}
					ns2 = lns.getElementsByTagName("domain-override");
					if ((ns2 != null)&&(ns2.getLength() > 0)) {
						// domain-override is only logged; no setting is changed from it.
						AppLogger.logVerbose(logTag, "domain-override" + ns2.item(0).getTextContent());
					}
			}
			result.setDnsEnabled(proxyDiscoveryEnabled);
		}
		
		//SIP useragent
		String userAgent = UserAgentHelper.getUserAgentBase(CallController.getInstance().getContext());
		// The SIP user agent uses the base user-agent string, unlike the full string used for the
		// XMPP resource.
		result.setSipUserAgent(userAgent);
		
		//Q-Value
		String qValue = null;
		// The q-value is remembered here but is appended only while building feature tags, so it
		// has no effect without a feature-tags element that has children.
		ns2 = ele.getElementsByTagName("q-value");
		if ((ns2 != null)&&(ns2.getLength() > 0)) {			
			 qValue = ns2.item(0).getTextContent();
		}
		
		//Feature tags
		ns2 = ele.getElementsByTagName("feature-tags");
		if ((ns2 != null)&&(ns2.getLength() > 0)) {
			// Iterates the direct children of the first feature-tags element; the voice and
			// imageshare children feed dedicated fields instead of the tag string.
			ns2 = ns2.item(0).getChildNodes();
			if ((ns2 != null)&&(ns2.getLength() > 0)) {
				StringBuilder sbTags = new StringBuilder();
				for (int i = 0; i < ns2.getLength(); i++) {
					Node node = ns2.item(i);
					String nodeName = node.getNodeName();
					String nodeValue = node.getTextContent();
					// skip '#'-named nodes such as text and comments
					if (((nodeName.length() <= 0) || (nodeName.charAt(0) != '#')) && (nodeValue != null)) {
						if (nodeName.equals("voice")) {
							// extractParam strips the parameter prefix and the surrounding quotes
							// from the voice tag's text.
							result.setIcsiRef(extractParam(nodeValue, "+g.3gpp.icsi-ref", "\""));
						} else if (nodeName.equals("imageshare")) {
							result.setIariRef(extractParam(nodeValue, "+g.3gpp.iari-ref", "\""));
						} else {
							if (sbTags.length() > 0) {
								sbTags.append(';');
							}
							sbTags.append(nodeValue);
						}
					}
				}
				
				//add q-value
				if (qValue != null){
					// Other tags are joined with ';', and the q-value gets a "q=" prefix if it
					// lacks one. For example, children "x" and "y" with q-value "0.5" give
					// "x;y;q=0.5".
					if (sbTags.length() > 0) {
						sbTags.append(';');
					}
					if (!qValue.startsWith("q=")){
						sbTags.append("q=");
					}
					sbTags.append(qValue);										
				}
				
				// An empty builder leaves the stored feature tags unchanged.
				if (sbTags.length() > 0){
					result.setFeatureTags(sbTags.toString());
				}
			}
		}
		
		
		// use-alternative-idendities
		result.setUseAlternativeIdentities(readChildBoolean(ele, "use-alternative-idendities", "enabled", false));
		//transports 
		String ct = readChildString(ele, "transports", "type", null);
		// Only "udp" and "tcp" (exact case) set the connect type; any other value leaves it
		// unchanged.
		if (!TextUtils.isEmpty(ct)){
			if (ct.equals("udp")){
				result.setConnectType("udp");
			}else if (ct.equals("tcp")){
				result.setConnectType("tcp");
			}
		}
    }

	
	/**
	 * Walks the path by taking the first matching descendant at each step. For
	 * {"credentials","username"}, it finds the first credentials element, then the first username
	 * inside it. Returns null if any step is missing. path must hold at least one name.
	 */
	private static Node findNodeByPath (Element root, String[] path){	
		Node result = null;
		Element tmpElement = root;
		// With one name, the loop is skipped and the search runs directly on root.
		if (path.length > 1){
			for (int i=0; i < (path.length -1); i++){
				NodeList nodeList = tmpElement.getElementsByTagName(path[i]);									
				if ((nodeList != null)&&(nodeList.getLength() > 0)){
					tmpElement = (Element) nodeList.item(0);
				}else{
					return result;
				}	
			}
		}
				
		NodeList nodeList = tmpElement.getElementsByTagName(path[path.length -1]);
		if ((nodeList != null)&&(nodeList.getLength() > 0)){
			result = nodeList.item(0);				
		}
		return result;
	}
	
		
	/**
	 * Returns the text of the node found by findNodeByPath, or null when the path does not
	 * resolve.
	 */
	private static String findTextByPath (Element root, String[] path){	
		String result = null;
		Node node = findNodeByPath(root, path);
		if (node != null){
			result = node.getTextContent();				
		}
		return result;
	}
	
	/**
	 * Cuts a parameter's value out of content by skipping the name, one separator character and
	 * the opening split character, then dropping a trailing split character. The start offset
	 * comes from the name's length, not from pos, so this expects content to begin with the name.
	 */
	private static String extractParam(String content, String paramName, String splitChar) {
		String result = null;
		if (content != null) {
			int start = 0;
			int pos = content.indexOf(paramName);
			if (pos >= 0) {
				// For content +g.3gpp.icsi-ref="abc", the name has 16 characters, so start = 16 +
				// 1 + 1 = 18. The string has length 22, giving substring(18, 21) = "abc".
				start += paramName.length() + 1;
				if (splitChar != null) {
					start += splitChar.length();
				}
			} else if (splitChar != null) {
				start += splitChar.length();
			}
			// When the name is absent, only one split character is skipped. For example, "abc" in
			// quotes becomes abc.
			if ((!TextUtils.isEmpty(splitChar))&&(content.endsWith(splitChar))){
					result = content.substring(start, content.length() - splitChar.length());
			}else{
				result = content.substring(start);
			}
		}
		return result;
	}
	
	
	/**
	 * Returns null when root has no children or no codec elements. Otherwise it returns a list,
	 * possibly empty, of non-empty codec names. The config argument is not read here.
	 */
	private static ArrayList<String> readCodecs(ClientSettings config, Node root){		
		if ((root != null) && (root.hasChildNodes())) {
			NodeList ccn = ((Element)root).getElementsByTagName("codec");
			if ((ccn != null)&&(ccn.getLength() != 0)) {
				ArrayList<String> codecs = new ArrayList<String>();				
				for (int k = 0; k < ccn.getLength(); k++) {
					Node codecNode = ccn.item(k);
					String codecName = readAttributeString(codecNode, "name", null);
					if (!TextUtils.isEmpty(codecName)){
						//Skip G72x and AMR codecs
						if (!codecName.contains("G72") &&  !codecName.contains("AMR")){
							codecs.add(codecName);
						}
					}
				}
				// An empty list can be returned when every codec was filtered out; callers then
				// store that empty list.
				return codecs;
			}
		}
		return null;
	}
	
	
}
