package org.belrito.iris.customviews;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.belrito.android.xsilibrary.contact.Contact;

import org.belrito.iris.util.IrisUtils;

/**
 * Recipient field of a new chat: each token is a directory contact, shown by its display name or,
 * without one, by its IM id.
 */
public class ContactsCompletionView extends TokenCompleteTextView<Contact> {

    public ContactsCompletionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected CharSequence getTokenText(Contact contact) {
        String name = IrisUtils.getDisplayNameForContact(contact);
        // Without a display name (null or empty), the token shows the IM id. The contact must not
        // be null.
        return TextUtils.isEmpty(name) ? contact.getImpId() : name;
    }
}
