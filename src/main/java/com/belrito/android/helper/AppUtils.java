package com.belrito.android.helper;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.xsilibrary.contact.Contact;

public class AppUtils {

    public static boolean isMainThread() {
        // Looper.myLooper() is null on a thread without a looper, which gives false.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /** "sip:1234@host" or "tel:1234" gives "1234"; text without a scheme or "@" is returned as it is. */
    public static String getUserPart(String uri) {
        if (TextUtils.isEmpty(uri)) {
            return uri;
        }
        // Only a leading sip:, sips: or tel: is removed, in any case. Parameters stay, so
        // "sip:12;user=phone@host" gives "12;user=phone".
        String user = uri.replaceFirst("^(?i)(sips?|tel):", "");
        int at = user.indexOf('@');
        return at >= 0 ? user.substring(0, at) : user;
    }

    /** Drops the ";name=value" parameters of a SIP address, keeping the rest. */
    public static String stripUriParams(String uri) {
        if (TextUtils.isEmpty(uri)) {
            return uri;
        }
        // Each ";" up to the next "@" or the end is removed:
        // "sip:12;user=phone@host;transport=tcp" gives "sip:12@host".
        return uri.replaceAll(";[^@]*", "");
    }

    /**
     * A number becomes "sip:number@domain" with the domain of the SIP configuration; an address
     * with a domain only gets the "sip:" scheme. An empty number gives "".
     */
    public static String toSipUri(String number) {
        if (TextUtils.isEmpty(number)) {
            return "";
        }
        String uri = number.trim();
        // An address that already has a scheme, in any case, comes back trimmed but unchanged,
        // with no domain added.
        if (uri.toLowerCase().startsWith("sip:") || uri.toLowerCase().startsWith("sips:")) {
            return uri;
        }
        if (!uri.contains("@")) {
            String domain = CallController.getInstance().getUCConfiguration().getDomain();
            // Without a configured domain the result has no host, for example "sip:1234".
            if (!TextUtils.isEmpty(domain)) {
                uri = uri + "@" + domain;
            }
        }
        return "sip:" + uri;
    }

    /** First and last name in the configured display order ("first" or "last"), else the display name. */
    public static String getContactDisplayName(Contact contact) {
        String first = contact.getFirstName();
        String last = contact.getLastName();
        if (TextUtils.isEmpty(first) || TextUtils.isEmpty(last)) {
            if (!TextUtils.isEmpty(contact.getDisplayName())) {
                return contact.getDisplayName();
            }
            // May be empty or null when the contact has no first, last or display name.
            return TextUtils.isEmpty(first) ? last : first;
        }
        // Any order value other than "last", null included, gives first-name order.
        if ("last".equalsIgnoreCase(CallController.getInstance().getNameDisplayOrder())) {
            return last + " " + first;
        }
        return first + " " + last;
    }

    /**
     * The name in the configured short-name format (fullname, firstinit, lastinit, firstonly,
     * lastonly); with fullName, or without both first and last name, the display name.
     */
    public static String getContactShortName(Contact contact, boolean fullName) {
        String first = contact.getFirstName();
        String last = contact.getLastName();
        if (fullName || TextUtils.isEmpty(first) || TextUtils.isEmpty(last)) {
            return getContactDisplayName(contact);
        }
        // String.valueOf turns a null setting into "null", which falls to default instead of
        // throwing in the switch. charAt(0) cannot fail here, since both names are non-empty.
        switch (String.valueOf(CallController.getInstance().getShortNameOrder())) {
            case "firstinit":
                return first + " " + last.charAt(0) + ".";
            case "lastinit":
                return first.charAt(0) + ". " + last;
            case "firstonly":
                return first;
            case "lastonly":
                return last;
            default:
                return getContactDisplayName(contact);
        }
    }

    public static int getDimensionOffset(Context context, int dimenRes) {
        return context.getResources().getDimensionPixelOffset(dimenRes);
    }

    public static int dpToPx(Context context, double dp) {
        // Rounded to the nearest pixel: 10 dp at density 2.625 is 26.25, giving 26 px.
        return (int) Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static Drawable getTintedDrawable(Context context, int drawableRes, int color) {
        // mutate() keeps the tint off other drawables loaded from the same resource, which share
        // state.
        Drawable drawable = DrawableCompat.wrap(ContextCompat.getDrawable(context, drawableRes).mutate());
        DrawableCompat.setTint(drawable, color);
        return drawable;
    }

    /** The tint is a theme attribute holding a color, or else a color resource. */
    public static Drawable getTintedDrawableFromColorRes(Context context, int drawableRes, int colorRes) {
        TypedValue value = new TypedValue();
        int color;
        if (context.getTheme().resolveAttribute(colorRes, value, true)) {
            // A reference to a color resource is loaded from resources; a literal color is held in
            // value.data.
            color = value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : value.data;
        } else {
            color = ContextCompat.getColor(context, colorRes);
        }
        return getTintedDrawable(context, drawableRes, color);
    }

    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /** Whether the device has a phone radio. */
    public static boolean isPhoneCapable(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Both a null manager and PHONE_TYPE_NONE count as no radio.
        return manager != null && manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
}
