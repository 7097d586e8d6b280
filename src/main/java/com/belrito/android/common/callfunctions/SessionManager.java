/*
 * Keeps one process-wide session object that opens the login screen, gets a long-lived JWT on a
 * background thread, and stores session settings such as the SSO identity provider name, token
 * type, encryption flag and color provider. It also implements CallScreenView, passing most calls
 * to a view registered through setCallbacks. That registration must come first for the forwarded
 * methods and for getContext, loginFailed, isConnected and the server fetch in authenticate.
 * getSessionId, getConfigUri and getCallType add their own choices, such as a single login item's
 * values or getStatus, on top of what the view returns.
 */
package com.belrito.android.common.callfunctions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.ImageView;

import com.belrito.android.common.login.LoginActivity;
import com.belrito.android.common.util.ColorProvider;
import com.belrito.android.common.util.IntentFactory;
import com.belrito.android.common.util.LoginUtils;
import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.model.JwtToken;

public class SessionManager implements CallScreenView{
    /**
     * Created once when the class loads; the private constructor makes it the only instance,
     * reached through getInstance.
     */
    private static final SessionManager instance = new SessionManager();
    /**
     * Receives every forwarded CallScreenView call; it is null until setCallbacks runs, so
     * forwarded calls made before then throw NullPointerException.
     */
    private CallScreenView callbacks;
	private ColorProvider colorProvider;
	private String ssoIdpName;
	/**
	 * Stays -1 until setTokenType is called; this class only stores the value.
	 */
	private int tokenType = -1;
	private boolean tokenEncrypted = false;
	private boolean showAlertDialog = false;


	private SessionManager() {
    }

    public static SessionManager getInstance() {
        return instance;
    }

    public void setCallbacks(CallScreenView callbacks) {
        this.callbacks = callbacks;
    }

	public void startLogin(Activity activity)
	{
		// Opens LoginActivity from the caller's activity with the plain login action.
		Intent authIntent = IntentFactory.createIntent(activity, LoginActivity.class);
		authIntent.setAction("com.belrito.android.common.login.LoginActivity.ACTION_LOGIN");
		activity.startActivity(authIntent);
	}

	public void loginFailed(String errorMsg)
	{
		// Uses the registered view's context instead of an activity, so setCallbacks must already
		// have run.
		Intent authIntent = IntentFactory.createIntent(getContext(), LoginActivity.class);
		authIntent.setAction("com.belrito.android.common.login.LoginActivity.ACTION_LOGIN_FAILED");
		// The error text goes to the login screen as an extra under this key.
		authIntent.putExtra("com.belrito.android.common.login.LoginActivity.EXTRA_LOGIN_FAILED_ERROR_MESSAGE", errorMsg);
		getContext().startActivity(authIntent);
	}



    public void login(String username, String password, SecurityClassificationListener listener)
    {
        // Plain logins pass isSsoToken as false, so a password that is not a valid token always
        // leads to a server fetch.
        authenticate(username, password, false, listener);
    }

    // Uses the given value as a token if it is valid; otherwise (unless it is an SSO token)
    // fetches a long-lived token with the credentials on a background thread.
    public void authenticate(final String username, final String password, final boolean isSsoToken, final SecurityClassificationListener listener)
    {
        // The work runs on a new worker thread, so listener callbacks arrive on that thread, not
        // on the caller's thread.
        new Thread() {
            @Override
            public void run() {
                try {
					// The password is first tried as a token itself; if it is a valid JWT, no
					// network call is made.
					JwtToken longLiveToken = new JwtToken(password);
					boolean hasToken = longLiveToken.isValid();
					// SSO tokens are never exchanged, so an invalid SSO token goes straight to
					// onLevelsCleared.
					if(!hasToken && !isSsoToken) {
						String serverUrl = getConfigUri();
						// Example: the password "secret" is not a valid token and isSsoToken is
						// false, so the credentials go to the URL from getConfigUri, along with a
						// user agent built from the view's context.
						longLiveToken = XsiClient.fetchLongLiveToken(LoginUtils.buildUserAgent(getContext()), serverUrl, username, password);
						hasToken = longLiveToken.isValid();
					}

					// A valid token reports its string and expiry through onLevelChanged;
					// otherwise onLevelsCleared tells the listener there is no token.
					if (hasToken) {
                        long exp = longLiveToken.getExpiry();
                        if(listener != null){
                            listener.onLevelChanged(longLiveToken.getToken(), exp);
                        }
                    } else {
						if (listener != null) {
							listener.onLevelsCleared();
						}
					}
                } catch (Exception e) {
                    // Any exception, such as a failed fetch or a missing context, ends the same
                    // way as an invalid token.
                    if (listener != null) {
                        listener.onLevelsCleared();
                    }
                }
            }
        }.start();
    }

    public boolean isShowAlertDialog() {
        return showAlertDialog;
    }

    public void setShowAlertDialog(boolean shouldShowAlertDialog) {
        this.showAlertDialog = shouldShowAlertDialog;
    }



	public void setColorProvider(ColorProvider colorProvider){
		this.colorProvider = colorProvider;
	}

    public boolean isConnected() {
		// Returns true only when LoginUtils reports a defined SSO user; this method does not check
		// the network.
		if(LoginUtils.isSsoUserDefined(getContext())){
            return true;
        }
        return false;
    }

    @Override
    public boolean isActive() {
        // This override and the plain ones after it return or act on the registered view's result
        // unchanged.
        return callbacks.isActive();
    }

    @Override
    public Context getContext() {
        return callbacks.getContext();
    }

    @Override
    public String getNumber() {
        return callbacks.getNumber();
    }

    @Override
    public boolean isMuted() {
        return callbacks.isMuted();
    }

    @Override
    public String getDisplayName() {
        return callbacks.getDisplayName();
    }

    @Override
    public String getCompanyName() {
        return callbacks.getCompanyName();
    }


    @Override
    public String getStatus() {
        return callbacks.getStatus();
    }

    @Override
    public boolean isVisible() {
        return callbacks.isVisible();
    }

    @Override
    public boolean isHeld() {
        return callbacks.isHeld();
    }

    @Override
    public String getRemoteParty() {
        return callbacks.getRemoteParty();
    }


    @Override
    public void showMessage(String email) {
        callbacks.showMessage(email);
    }


    @Override
    public String getCallId() {
        return callbacks.getCallId();
    }


    @Override
    public void setTitle(String xsiURL) {
        callbacks.setTitle(xsiURL);
    }

    @Override
    public String getSessionId() {
		// Example: the view returns "" and the only login item has XSI path "/x", so "/x" is
		// returned; with several items, "" is returned.
		String xsiActionsPath = fetchActionsPath();
		if ( TextUtils.isEmpty(xsiActionsPath) ) {
			if ( LoginUtils.hasSingleLoginItem() ) {
				xsiActionsPath = LoginUtils.getLoginItems().get(0).getXsiPath();
			} else {
				xsiActionsPath = "";
			}
		}

		return xsiActionsPath;
    }

    @Override
    public void setSubtitle(String xsiActionsPath) {
        callbacks.setSubtitle(xsiActionsPath);
    }

    @Override
    public String getCallType() {
        // If the view gives no call type, the status is used instead, and that status is also read
        // from the view.
        String domain = callbacks.getCallType();
		if ( TextUtils.isEmpty(domain) ) {
			domain = getInstance().getStatus();
		}
		return domain;
	}

    @Override
    public void setNumber(String xsiDomain) {
        callbacks.setNumber(xsiDomain);
    }

    @Override
    public String getDialedNumber() {
        return callbacks.getDialedNumber();
    }

    @Override
    public int getCallState() {
        return callbacks.getCallState();
    }

    @Override
    public String getLabel() {
        return callbacks.getLabel();
    }

    @Override
    public void loadAvatar(Context ctx, ImageView imageView, int drawable) {
        callbacks.loadAvatar(ctx, imageView, drawable);
    }

    @Override
    public void openCallDetails(CallSnapshot loginUserInfo, Activity activity) {
        callbacks.openCallDetails(loginUserInfo, activity);
    }

    @Override
    public void attachActivity(Activity activity) {
        callbacks.attachActivity(activity);
    }

    @Override
    public boolean isOutgoing() {
        return callbacks.isOutgoing();
    }

    @Override
    public String getTag() {
        return callbacks.getTag();
    }

    @Override
    public void detachActivity(Activity activity) {
        callbacks.detachActivity(activity);
    }


    @Override
    public void hideControls() {
        callbacks.hideControls();
    }

    @Override
    public void showControls() {
        callbacks.showControls();
    }

    @Override
    public void refreshUi() {
        callbacks.refreshUi();
    }

	public void setSsoIdpName(String ssoIdpName) {
		this.ssoIdpName = ssoIdpName;
	}

	public String getSsoIdpName() {
		return ssoIdpName;
	}

	public ColorProvider getColorProvider(){
		// Creates a default provider the first time none is set, so this method never returns
		// null.
		if(colorProvider == null){
			colorProvider = new ColorProvider();
		}
		return colorProvider;
	}

	public void setTokenType(int tokenType) {
		this.tokenType = tokenType;
	}

	public int getTokenType() {
		return tokenType;
	}

	private String fetchActionsPath() {
		// Reads the view's session id; getSessionId adds the login-item fallback on top of it.
		return callbacks.getSessionId();
	}

	public String getConfigUri() {
		// The view's call id is only the starting value: a single login item's login URL always
		// replaces it, and with several items a null or empty call id becomes "". authenticate
		// uses the result as the server URL.
		String callId = getCallId();
		String configUri = callId;
		if ( LoginUtils.hasSingleLoginItem() ) {
			configUri = LoginUtils.getLoginItems().get(0).getLoginUrl();
		} else if ( TextUtils.isEmpty(configUri) ) {
			configUri = "";
		}

		return configUri;
	}

	public boolean isTokenEncrypted() {
		return tokenEncrypted;
	}

	public void setTokenEncrypted(boolean tokenEncrypted) {
		// Only stored here; nothing in this class reads it.
		this.tokenEncrypted = tokenEncrypted;
	}


}
