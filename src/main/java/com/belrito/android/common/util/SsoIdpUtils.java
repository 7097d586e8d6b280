package com.belrito.android.common.util;

import android.content.Context;
import android.text.TextUtils;

import com.ikusicloud.SmartParrot.R;
import com.belrito.android.xsilibrary.model.SsoIdp;

import java.util.ArrayList;
import java.util.List;

public class SsoIdpUtils {

	/**
	 * This is a mutable list shared across the whole app.
	 */
	public static ArrayList<SsoIdp> ssoIdps = new ArrayList<>();

    /**
     * Checks if the provided SsoIdp is of the type BroadWorks.
     */
	public static boolean isBroadWorksIdp(Context context, SsoIdp ssoIdp) {
		// This throws if the IdP name is null.
		return ssoIdp.getName().equalsIgnoreCase(context.getString(R.string.broadworks_tag));
	}

    /**
     * Retrieves the user displayable version of the Sso provider.
     *
     * @return  null if the idp type doesn't have a corresponding display string registered in resources.
     */
	public static String getSsoIdpDisplayName(Context context, SsoIdp ssoIdp) {
		// A null or empty name, or a tag that matches none of the checks, returns null. The tag
		// comparison ignores case, and the first match wins.
		String retStr = null;

        String tag = ssoIdp.getName();

		if (!TextUtils.isEmpty(tag)) {
			if (tag.equalsIgnoreCase(context.getString(R.string.broadworks_tag))) {
				retStr = context.getString(R.string.enterprise);
			} else if (tag.equalsIgnoreCase(context.getString(R.string.google_tag))) {
				retStr = context.getString(R.string.google);
			} else if (tag.equalsIgnoreCase(context.getString(R.string.okta_tag))) {
				retStr = context.getString(R.string.okta);
			} else if (tag.equalsIgnoreCase(context.getString(R.string.microsoft_tag))) {
				retStr = context.getString(R.string.microsoft);
			} else if (tag.equalsIgnoreCase(context.getString(R.string.other_tag))) {
				retStr = context.getString(R.string.other);
			} else if (tag.equalsIgnoreCase(context.getString(R.string.custom1_tag))) {
				retStr = context.getString(R.string.sso_custom1);
			} else if (tag.equalsIgnoreCase(context.getString(R.string.custom2_tag))) {
				retStr = context.getString(R.string.sso_custom2);
			} else if (tag.equalsIgnoreCase(context.getString(R.string.custom3_tag))) {
				retStr = context.getString(R.string.sso_custom3);
			} else if (tag.equalsIgnoreCase(context.getString(R.string.custom4_tag))) {
				retStr = context.getString(R.string.sso_custom4);
			}
		}

		return retStr;
	}

	/**
	 * Keeps only the idps that have a display name registered in resources.
	 *
	 * @return trimmed list of idps
	 */
	public static ArrayList<SsoIdp> filterDisplayableIdps(Context context, List<SsoIdp> idpList) {
		// A new list is returned and the input is left unchanged. Entries with no display name are
		// removed.
		ArrayList<SsoIdp> list = new ArrayList<>();

        for (SsoIdp ssoIdp : idpList) {
			if (!TextUtils.isEmpty(getSsoIdpDisplayName(context, ssoIdp))) {
				list.add(ssoIdp);
			}
		}

		return list;
	}
}
