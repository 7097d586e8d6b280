/*
 * Runs one voicemail operation in the background, chosen by the loader's id. Id 1010 fetches the
 * call log entries, drops hidden ones, sorts them and looks up each sender's contact. Ids 1011 to
 * 1015 delete a message, mark it read or unread, mark all read, or download one message's audio.
 * Each run returns a VoicemailResult whose status 100 means success, carrying the entries for a
 * fetch; any other id yields null. setVoiceMessageId, and for downloads setVoiceMessageType, must
 * be called before the per-message operations. Every start forces a new load, since no result is
 * kept.
 */
package org.belrito.iris.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.belrito.android.log.AppLogger;
import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.core.CallLogEntry;
import com.belrito.android.xsilibrary.core.ServiceError;
import com.belrito.android.xsilibrary.exception.MissingCredentialsException;
import com.belrito.android.xsilibrary.exception.UnauthorizedXsiException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.exception.XsiRequestException;
import com.ikusicloud.SmartParrot.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.belrito.iris.core.ContactsManager;
import org.belrito.iris.core.XsiSessionManager;
import org.belrito.iris.logging.FileUtils;
import org.belrito.iris.util.IrisUtils;

/**
 * VoiceMailLoader implementation to load and manage voicemails
 * asynchronously
 */
public class VoicemailLoader extends AsyncTaskLoader<VoicemailLoader.VoicemailResult> {

	public static final String TAG = VoicemailLoader.class.getSimpleName();
	/**
	 * Passed to getConvertedFilePath to build the path of the downloaded file.
	 */
	private int voiceMessageType;
	/**
	 * Id of the message that the delete, mark and download operations act on.
	 */
	private String voiceMessageId;

	public VoicemailLoader(Context context) {
		super(context);
	}

	@Override
	public VoicemailResult loadInBackground() {
		return loadVoicemail();
	}

	public VoicemailResult loadVoicemail() {
		int status = 0;
		List<CallLogEntry> entries = null;
		VoicemailResult result = null;
		String errMsg = null;
		
		int operationId = getId();

		// A new XsiClient is created from the stored login credentials on each run.
		if (operationId == 1010) { // get voicemails
			XsiSessionManager xsiRequestManager = XsiSessionManager
					.getInstance();
			com.belrito.android.xsilibrary.XsiCredentials userLogin = xsiRequestManager.getLoginCredentials();
			XsiClient xsiClient = xsiRequestManager
					.createRequestManager(userLogin);

			try {
				entries = xsiClient.getCallLogs();
				// A null or empty list skips filtering and lookups but still yields status 100.
				if (entries != null && entries.size() > 0) {
					// Filter out hidden voicemails and then sort the list of
					// voicemails
					removeHiddenVoicemails(entries);
					sortVoicemails(entries);

					for (CallLogEntry entry : entries) {
						// The sender is looked up by user id when present. Otherwise the display
						// name is used: as a number with separators stripped (e.g. "555-0100"
						// becomes "5550100") when it looks like a phone number, else by combined
						// search. The lookup results are not kept here.
						String voiceSenderNum = entry.getUserId();
						if (!TextUtils.isEmpty(voiceSenderNum)) {
							ContactsManager.getInstance().getContactOfType(
									voiceSenderNum,
									ContactsManager.ContactLookupType.USER_ID);
						} else {
							voiceSenderNum = entry.getDisplayName();
							if (!TextUtils.isEmpty(voiceSenderNum)) {
								if (IrisUtils.isPhoneNumber(voiceSenderNum)) {
									ContactsManager
											.getInstance()
											.getContactOfType(
													PhoneNumberUtils
															.stripSeparators(voiceSenderNum),
													ContactsManager.ContactLookupType.NUMBER);
								} else {
									ContactsManager
											.getInstance()
											.getContactOfType(
													voiceSenderNum,
													ContactsManager.ContactLookupType.COMBINATION_SEARCH);
								}
							}
						}
					}
				}
				result = new VoicemailResult(100, entries);
			} catch (XsiException e) {
				// Any XSI failure during the fetch gives status -1 with the exception message and
				// no entries.
				result = new VoicemailResult(-1, e.getMessage());
			}
		} else if ((operationId == 1011)
				|| (operationId == 1013)
				|| (operationId == 1012)
				|| (operationId == 1015)
				|| (operationId == 1014)) {
			try {
				if (operationId == 1011) { // delete voicemail
					XsiClient xsiRequestManager = XsiSessionManager.getInstance().createRequestManager(XsiSessionManager.getInstance().getLoginCredentials());
					xsiRequestManager.deleteMessage(voiceMessageId);
				} else if (operationId == 1013) { // mark as read
					XsiClient xsiRequestManager = XsiSessionManager.getInstance().createRequestManager(XsiSessionManager.getInstance().getLoginCredentials());
					xsiRequestManager.markMessageRead(voiceMessageId);
				} else if (operationId == 1012) { // mark as unread
					XsiClient xsiRequestManager = XsiSessionManager.getInstance().createRequestManager(XsiSessionManager.getInstance().getLoginCredentials());
					xsiRequestManager.markMessageUnread(voiceMessageId);
				} else if (operationId == 1014) { // download wave file
				    XsiClient xsiRequestManager = XsiSessionManager.getInstance().createRequestManager(XsiSessionManager.getInstance().getLoginCredentials());

				    byte[] responseByte = xsiRequestManager.getVoiceMessageData(voiceMessageId);
                    // instanceof is false for null, so a missing response falls through to the
                    // -1099 branch.
                    if(responseByte instanceof byte[]) {
                        //write in the output stream
                        FileOutputStream outputStream = null;
                        File downloadedWaveFile = null;

                        try {
                            File voicemailDirectory = IrisUtils
                                    .getVoicemailDirectory(getContext());
                            // Check for voicemail directory and delete its
                            // content before creating a new file.
                            if (voicemailDirectory.exists()) {
                                FileUtils.deleteDirectory(
                                        voicemailDirectory.toString(), false);
                            }
                            // The path depends on both the message id and the message type, so the
                            // type must be set beforehand.
                            downloadedWaveFile = new File(IrisUtils.getConvertedFilePath(getContext(), voiceMessageId, voiceMessageType));
                            downloadedWaveFile.createNewFile();
                            outputStream = new FileOutputStream(downloadedWaveFile, true);

                            byte[] wavefileData = (byte[])responseByte;
                            outputStream.write(wavefileData);
                            outputStream.close();
                        } catch (IOException e) {
                            AppLogger.logException(TAG, e.getMessage(), e);

                            // A failed write removes the partial file so no half-written audio is
                            // left behind.
                            if (downloadedWaveFile != null) {
                                downloadedWaveFile.delete();
                            }
                            if (outputStream != null) {
                                try {
                                    outputStream.close();
                                } catch (IOException e1) {
                                    AppLogger.logException(TAG,
                                            "Error in close FileInputStream",
                                            e1);
                                }
                            }
                            // -1099 marks a failed download; like every failure, it is reported as
                            // status -1 with a localized message.
                            status = -1099;
                            errMsg = getContext().getString(
                                    R.string.unable_to_download_voicemail);
                        }
                    }
                    else {
                        status = -1099;
                        errMsg = getContext().getString(
                                R.string.unable_to_download_voicemail);
                    }

				} else if (operationId == 1015) { // mark all as read
					XsiClient xsiRequestManager = XsiSessionManager.getInstance().createRequestManager(XsiSessionManager.getInstance().getLoginCredentials());
					// Marking all messages read passes null in place of a message id.
					xsiRequestManager.markMessageRead(null);
				}

			} catch (XsiRequestException e) {
				// A request the server rejected reports the server's own error code and message.
				ServiceError serverError = e.getServiceError();
				errMsg = serverError.getErrorMessage();
				status = serverError.getErrorCode();
			} catch (UnauthorizedXsiException e) {
				errMsg = e.getMessage();
				// -2 marks missing or rejected credentials, and -3 any other XSI failure.
				status = -2;
			} catch (MissingCredentialsException e) {
				errMsg = e.getMessage();
				status = -2;
			} catch (XsiException e) {
				errMsg = e.getMessage();
				status = -3;
			}

			// Status 0 means no error was recorded, and 1113 from the server is also counted as
			// success; both become 100. Every other status reaches callers as -1 with errMsg, so
			// the specific codes above only decide success or failure.
			if ((status == 0) || (status == 1113)) {
				status = 100;
				result = new VoicemailResult(status);
			} else {
				result = new VoicemailResult(-1, errMsg);
			}
		}
		// Null when the id matches none of the known operations.
		return result;
	}

	@Override
	protected void onStartLoading() {
		// Always start a new load.
		forceLoad();
	}

	private void removeHiddenVoicemails(List<CallLogEntry> entries) {
		if (entries != null) {
			// Removing through the iterator avoids the ConcurrentModificationException that
			// removal inside a for-each loop would throw.
			Iterator<CallLogEntry> iterator = entries.iterator();
			while (iterator.hasNext()) {
				CallLogEntry callLogInfo = iterator.next();
				if (callLogInfo.getType() == 1024) {
					iterator.remove();
				}
			}
		}
	}

	private void sortVoicemails(List<CallLogEntry> entries) {
		if (entries != null && entries.size() > 0) {
			// Uses the natural ordering of CallLogEntry.
			Collections.sort(entries);
		}
	}

	public void setVoiceMessageId(String messageId) {
		voiceMessageId = messageId;
	}

	public String getVoiceMessageId() {
		return voiceMessageId;
	}

    public void setVoiceMessageType(int messageType) {
        voiceMessageType = messageType;
    }

	/**
	 * Outcome of one run: a status code, the entries for a fetch, and an error message for a
	 * failure.
	 */
	public static class VoicemailResult {
		private int statusCode;
		private List<CallLogEntry> voicemails;
		private String message;

		public VoicemailResult(int statusCode, List<CallLogEntry> voicemails) {
			this(statusCode);
			this.voicemails = voicemails;
		}

		public VoicemailResult(int statusCode, String message) {
			this.statusCode = statusCode;
			this.message = message;
		}

		public VoicemailResult(int statusCode) {
			this.statusCode = statusCode;
		}

		/**
		 * Set only by fetch results; null for every other operation.
		 */
		public List<CallLogEntry> getVoicemails() {
			return voicemails;
		}

		/**
		 * Only status 100 counts as success; every failure carries -1.
		 */
		public boolean isSuccess() {
			return (statusCode == 100);
		}
	}
}
