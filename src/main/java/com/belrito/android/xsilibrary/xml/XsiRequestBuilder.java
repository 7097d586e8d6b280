/*
 * Serializes settings objects into XML request bodies, one public method per request type, each
 * returning the document as a string. Every builder follows the same sequence: a fresh serializer
 * writing into a StringWriter, beginDocument to open the root element with its namespace
 * declarations, child elements written directly or through writeElement, then endDocument to close
 * and flush before the writer's text is read. Checked exceptions from the serializer are logged
 * and turn into a null return, while runtime exceptions are rethrown to the caller.
 */
package com.belrito.android.xsilibrary.xml;

import android.text.TextUtils;
import android.util.Xml;

import com.belrito.android.log.AppLogger;
import com.belrito.android.xsilibrary.CallTypes;
import com.belrito.android.xsilibrary.core.AnywhereLocation;
import com.belrito.android.xsilibrary.core.AnywhereSettings;
import com.belrito.android.xsilibrary.core.CallForwardNoAnswer;
import com.belrito.android.xsilibrary.core.MobilityConfig;

import java.io.IOException;
import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

/**
 * Builds the XML request bodies sent to the XSI server
 */

public class XsiRequestBuilder {
	private final String logTag = getClass().getSimpleName();
	

	/**
	 * Produces a mobile identity document whose single useMobilityCallingLineID element holds
	 * "true" or "false"; returns null if the serializer throws a checked exception.
	 */
	public String buildCallingLineIdXml (boolean enable){
	    String xmlContent = null;
		
	    StringWriter serializedXml = new StringWriter();
		String documentTag = "BroadWorksMobilityMobileIdentity";
		final XmlSerializer serializer = Xml.newSerializer();
		
		try {
			beginDocument(serializedXml, documentTag, serializer);
			serializer.startTag(null,"useMobilityCallingLineID");
			String stateValue = enable ? "true" : "false";
			serializer.text(stateValue);
			
			serializer.endTag(null,"useMobilityCallingLineID");
			endDocument(serializedXml, documentTag, serializer);
			
			// Read only after endDocument has flushed the serializer, so the whole document is in
			// the writer.
			xmlContent = serializedXml.toString();
		} catch (RuntimeException e) {
			// Runtime exceptions, such as an IllegalStateException from tags written out of order,
			// pass through unchanged; only the checked ones below are caught.
			throw e;
		} catch (Exception e) {
			// Only logs, so xmlContent stays null and callers must treat null as a failed build.
			AppLogger.logError(logTag,"error occurred while creating xml file");
		}
		return xmlContent;
	}
	
	/**
	 * Same shape and root tag as buildCallingLineIdXml, but the lone child is enableAlerting.
	 */
	public String buildAlertingXml (boolean enable){
	    String xmlContent = null;
		
	    StringWriter serializedXml = new StringWriter();
		String documentTag = "BroadWorksMobilityMobileIdentity";
		XmlSerializer serializer = Xml.newSerializer();
		
		try {
			beginDocument(serializedXml, documentTag, serializer);
			serializer.startTag(null,"enableAlerting");
			String stateValue = enable ? "true" : "false";
			serializer.text(stateValue);
			
			serializer.endTag(null,"enableAlerting");
			endDocument(serializedXml, documentTag, serializer);
			
			xmlContent = serializedXml.toString();
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			AppLogger.logError(logTag,"error occurred while creating xml file");
		}
		return xmlContent;
	}
	
	/**
	 * The root tag comes from CallTypes for the operation code, and the code also decides which
	 * children follow. For example operation 202 with forward number 1234, active true and 3 rings
	 * yields active true, forwardToPhoneNumber 1234 and numberOfRings 3; operation 203 with an
	 * empty number yields active false and a nil forwardToPhoneNumber.
	 */
	public String buildServiceXml (int operation, CallForwardNoAnswer cfReq){
	    String xmlContent = null;
	    StringWriter serializedXml = new StringWriter();
		String documentTag = CallTypes.getTagForType(operation);
		XmlSerializer serializer = Xml.newSerializer();
		
		try {
			beginDocument(serializedXml, documentTag, serializer);
			
			serializer.startTag(null,"active");
			// Codes 200, 201 and 206 always report cfReq's own active state and read cfReq without
			// a null check, so it must be non-null for them; other codes do so only when a
			// non-empty forward number is set.
			if (operation == 201 
					|| operation == 200
					|| operation == 206
					|| (cfReq != null && cfReq.getForwardNumber() != null && cfReq.getForwardNumber().length() > 0))
			{
				// write to 'active' node the configured state of service
				serializer.text(String.valueOf(cfReq.isActive()));
			}else{
				// For all other configurable services, the active state should always be 'false' when no number is configured.
				serializer.text(String.valueOf("false"));
			}
			
			serializer.endTag(null,"active");
			
			// For codes 201 to 204 the number element is always written; with no number it carries
			// xsi:nil instead of being left out.
			if (operation == 201 
					|| operation == 202
					|| operation == 203
					|| operation == 204) {
				serializer.startTag(null,"forwardToPhoneNumber");
				if (cfReq != null && cfReq.getForwardNumber() != null && cfReq.getForwardNumber().length() > 0) {
					serializer.text(cfReq.getForwardNumber());
				}else{
					// The attribute follows startTag directly, before any text, the only point
					// where XmlSerializer accepts attributes; the xsi prefix is declared on the
					// root by beginDocument.
					serializer.attribute(null,"xsi:nil","true");
				}
				serializer.endTag(null,"forwardToPhoneNumber");
			}
			// Code 205 applies the same number-or-nil rule under remoteOfficeNumber.
			if (operation == 205){
				serializer.startTag(null,"remoteOfficeNumber");
				if (cfReq != null && cfReq.getForwardNumber() != null && cfReq.getForwardNumber().length() > 0) {
					serializer.text(cfReq.getForwardNumber());
				}else{
					serializer.attribute(null,"xsi:nil","true");
				}
				serializer.endTag(null,"remoteOfficeNumber");
			}
			// Rings are written only for code 202 and only when cfReq exists, since the count
			// comes from it.
			if (operation == 202 && cfReq != null) {
				serializer.startTag(null,"numberOfRings");
				serializer.text(String.valueOf(cfReq.getNbRings()));
				serializer.endTag(null,"numberOfRings");
			}
			// ringSplash applies to codes 200 and 201 and is omitted when cfReq is null.
			if (operation == 201 || operation == 200) {
				 if (cfReq != null) {
					serializer.startTag(null,"ringSplash");
					serializer.text(String.valueOf(cfReq.isRingSplashEnabled()));
					serializer.endTag(null,"ringSplash");
				}
			}
			
			endDocument(serializedXml, documentTag, serializer);
			xmlContent = serializedXml.toString(); 
		} catch (RuntimeException ex) {
			throw ex;
		} catch (Exception ex) {
			AppLogger.logError(logTag, "error occurred while creating xml file");
		}
		return xmlContent; 
	}
	
	/**
	 * Writes only the alert-all-locations flag; bwAnywhereData must be non-null.
	 */
	public String buildAnywhereXml (AnywhereSettings bwAnywhereData)
	{
	    String xmlContent = null;
	    StringWriter serializedXml = new StringWriter();
		String documentTag = "BroadWorksAnywhere";
		XmlSerializer serializer = Xml.newSerializer();
		
		try {
			beginDocument(serializedXml, documentTag, serializer);
			String alertingValue = String.valueOf(bwAnywhereData.isAlertAllLocations());
			writeElement(serializer, "alertAllLocationsForClickToDialCalls", alertingValue);
			
			endDocument(serializedXml, documentTag, serializer);
			xmlContent = serializedXml.toString();
		} catch (RuntimeException ex) {
			throw ex;
		} catch (Exception ex) {
			AppLogger.logError(logTag, "error occurred while creating xml file");
		}
		return xmlContent;
	}

	/**
	 * isAddOperation only changes how an empty description is handled; an empty phone number is
	 * omitted entirely, and the four boolean flags are always written.
	 */
	public String buildAnywhereLocationXml(AnywhereLocation locData, boolean isAddOperation)
	{
	    String xmlContent = null;
	    StringWriter serializedXml = new StringWriter();
		String documentTag = "BroadWorksAnywhereLocation";
		XmlSerializer serializer = Xml.newSerializer();
		 
		try{
			beginDocument(serializedXml, documentTag, serializer);
			
			if (!TextUtils.isEmpty(locData.getPhoneNumber())) {
				writeElement(serializer, "phoneNumber", String.valueOf(locData.getPhoneNumber()));
			}
			
			// TextUtils.isEmpty treats null and "" alike, so both reach the else branch, where an
			// add leaves the element out.
			if (!TextUtils.isEmpty(locData.getDescription())) {
				writeElement(serializer, "description", String.valueOf(locData.getDescription()));
			}else{
				if (!isAddOperation) {
					// edit operation: clear the description with a nil node
					serializer.startTag(null,"description");
					serializer.attribute(null,"xsi:nil","true");
					serializer.endTag(null,"description");
				}
			}
			
			writeElement(serializer, "active", String.valueOf(locData.isActive()));
			writeElement(serializer, "broadworksCallControl", String.valueOf(locData.hasCallControl()));
			writeElement(serializer, "useDiversionInhibitor", String.valueOf(locData.isUsingDiversionInhibitor()));
			writeElement(serializer, "answerConfirmationRequired", String.valueOf(locData.hasAnswerConfirmation()));
			
			endDocument(serializedXml, documentTag, serializer);
			xmlContent = serializedXml.toString();
		}catch (RuntimeException ex) {
			throw ex;
		} catch (Exception ex) {
			AppLogger.logError(logTag, "error occurred while creating xml file");
		}
		return xmlContent;
	}
	
	 /**
	  * With a null or empty mobile number, active is forced to false and mobilePhoneNumber is
	  * written as nil, ignoring isActive and phonesToRing; otherwise the stored active flag,
	  * phonesToRing if set, and the number unless isAboveR20 are written. The five flags after the
	  * branch appear in both cases.
	  */
	 public String buildMobilityXml(MobilityConfig mobilityData, boolean isAboveR20)
	 {
	     String xmlContent = null;
	     StringWriter serializedXml = new StringWriter();
	     String documentTag = "BroadWorksMobility";
	     XmlSerializer serializer = Xml.newSerializer();

	     try {
	         beginDocument(serializedXml, documentTag, serializer);
	         if ((mobilityData.getMobilePhoneNumber() == null)
	                 || (mobilityData.getMobilePhoneNumber().length() == 0)) {
	             serializer.startTag(null, "active");
	             serializer.text(String.valueOf(false));
	             serializer.endTag(null, "active");
	             serializer.startTag(null, "mobilePhoneNumber xs:nil=\"true\" "
	                     + "xmlns:xs=\"http:/"
	                     + "/www.w3.org/2001/XMLSchema-instance\"");
	             serializer.endTag(null, "mobilePhoneNumber xs:nil=\"true\" "
	                     + "xmlns:xs=\"http:/"
	                     + "/www.w3.org/2001/XMLSchema-instance\"");
	         } else {
	            writeElement(serializer, "active", String
	                    .valueOf(mobilityData.isActive()));

	            if(mobilityData.getPhonesToRing()!=null && mobilityData.getPhonesToRing().length() > 0){
	                
	                writeElement(serializer, "phonesToRing", String
	                        .valueOf(mobilityData.getPhonesToRing()));
	            }
	            
	            // the mobile number is left out for R20 and above
	            if (!isAboveR20) {
	                writeElement(serializer, "mobilePhoneNumber", String
	                        .valueOf(mobilityData.getMobilePhoneNumber()));
	            }
	         }

	         writeElement(serializer, "alertClickToDialCalls", String.valueOf(mobilityData
	         .isAlertClickToDialCalls()));
	         writeElement(serializer, "alertGroupPagingCalls", String.valueOf(mobilityData
	         .isAlertGroupPagingCalls()));
	         writeElement(serializer, "enableDiversionInhibitor", String.valueOf(mobilityData
	         .isUseDiversionInhibitor()));
	         writeElement(serializer, "requireAnswerConfirmation", String.valueOf(mobilityData
	         .hasAnswerConfirmation()));
	         writeElement(serializer, "broadworksCallControl", String.valueOf(mobilityData
	         .hasCallControl()));

	         endDocument(serializedXml, documentTag, serializer);
	         xmlContent = serializedXml.toString();
	     } catch (RuntimeException ex) {
	         throw ex;
	     } catch (Exception ex) {
	         AppLogger.logError(logTag, "error occurred while creating xml file");
	     }

	     return xmlContent;
	 }

	 /**
	  * Must run first on each fresh serializer: setOutput binds the writer, startDocument writes
	  * the UTF-8 declaration, and the root element opens with a default namespace and the xsi
	  * prefix used by later nil attributes.
	  */
	 private void beginDocument(StringWriter serializedXml, String documentTag,
			XmlSerializer serializer) throws IOException {
		serializer.setOutput(serializedXml);
		serializer.startDocument("UTF-8",null);
		serializer.startTag(null,documentTag);
		serializer.attribute(null,"xmlns","http://schema.vendor.example/xsi");
		serializer.attribute(null,"xmlns:xsi","http://www.w3.org/2001/XMLSchema-instance");
	}
	
	/**
	 * Closes the root tag opened by beginDocument and flushes buffered output into the writer;
	 * closing a StringWriter has no effect, so toString still returns the text afterwards.
	 */
	private void endDocument(StringWriter serializedXml, String documentTag,
			XmlSerializer serializer) throws IOException {
		serializer.endTag(null,documentTag);
		serializer.endDocument();
		serializer.flush();
		
		serializedXml.close();
	}

	/**
	 * Writes start tag, text and end tag for one element with no attributes.
	 */
	private void writeElement(XmlSerializer serializer, String tag, String value) throws IllegalArgumentException, IllegalStateException, IOException
	{
		serializer.startTag(null,tag);
		serializer.text(value);
		serializer.endTag(null,tag);
	}

	/**
	 * Builds a Portal document carrying the old and new password as two text elements in that
	 * order.
	 */
	public String buildPortalPasswordXml(String oldPwd, String newPwd) 
	{
	    String xmlContent = null;
        StringWriter serializedXml = new StringWriter();
        String documentTag = "Portal";
        XmlSerializer serializer = Xml.newSerializer();
        
        try {
            beginDocument(serializedXml, documentTag, serializer);

            writeElement(serializer, "oldPassword", oldPwd);
            writeElement(serializer, "newPassword", newPwd);
            
            endDocument(serializedXml, documentTag, serializer);
            xmlContent = serializedXml.toString();
        } catch (RuntimeException ex) {
            throw ex;
        } catch (Exception ex) {
            AppLogger.logError(logTag, "error occurred while creating xml file");
        }
        return xmlContent;
	}
}
