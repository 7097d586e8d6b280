/*
 * Backs a list of directory contacts, building a row per position or reusing one through the
 * holder stored as the view tag. getView highlights the first match of the search query in the
 * name. It picks an image key from the photo URI, IM id, email or number, and shows a letter
 * avatar or a generic icon when no photo is available. The integers adapterType and listType
 * decide whether favourite icons appear and whether reaching the last row calls
 * DirectorySearchView.loadMore. Favourites are read from the database once in the constructor, and
 * isFavorite matches against that list.
 */
package org.belrito.iris.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belrito.android.xsilibrary.contact.Contact;
import com.ikusicloud.SmartParrot.R;

import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.customviews.AvatarDrawable;
import org.belrito.iris.customviews.DirectorySearchView;
import org.belrito.iris.customviews.StyledTextFactory;
import org.belrito.iris.datamodel.PhoneNumbers;
import org.belrito.iris.image.ImageLoadManager;
import org.belrito.iris.util.Branding;
import org.belrito.iris.util.IrisUtils;

public class DirectoryAdapter extends BaseAdapter {
    private List<Contact> contacts;
    private Context context;
    private LayoutInflater inflater;
    /**
     * Matched case-insensitively against display names in getView; null or empty turns
     * highlighting off.
     */
    private String searchQuery;
    private StyledTextFactory letterIconFactory;
    private boolean mobileLink;
    private View.OnClickListener itemClickListener;
    private View.OnTouchListener touchListener;
    /**
     * Compared with 2 in getView to decide whether drawing the last row loads more, and stored on
     * favourite icons as a tag.
     */
    private int listType;
    /**
     * Selects the favourite-icon behaviour in getView: 2 and 3 hide the icon, 4 shows add or
     * remove icons, and any other value leaves the icon as it was.
     */
    private int adapterType;
    /**
     * When non-empty, every row shows a check box, ticked where the contact's group id equals this
     * value ignoring case.
     */
    private String selectedNumber;
    /**
     * Loaded once in the constructor; a null result becomes an empty list so isFavorite can always
     * call contains.
     */
    private List<org.belrito.iris.datamodel.db.Contact> favorites;
    private DirectorySearchView directoryView;

    /**
     * The contact list is kept by reference. itemClickListener handles favourite-icon taps, and
     * touchListener is attached to each newly inflated row.
     */
    public DirectoryAdapter(Context context, int textViewResourceId, List<Contact> objects, View.OnClickListener itemClickListener, View.OnTouchListener touchListener, DirectorySearchView directoryView) {
        this.context = context;
        contacts = objects;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        letterIconFactory = new StyledTextFactory(context);
        this.itemClickListener = itemClickListener;
        // The default type; setAdapterType changes it for rows drawn afterwards.
        adapterType = 2;

        // get the Favorites list
        IrisApp app = (IrisApp) context.getApplicationContext();
        favorites = app.getDatabaseManager().getFavorites();
        if (favorites == null) {
            favorites = new ArrayList<org.belrito.iris.datamodel.db.Contact>();
        }
        this.directoryView = directoryView;
        this.touchListener = touchListener;
    }

    /**
     * Like the other setters, this affects only rows drawn afterwards; call notifyDataSetChanged
     * to redraw the visible rows.
     */
    public void setAdapterType(int type) {
        adapterType = type;
    }

    public void setSearchQuery(String query) {
        searchQuery = query;
    }

    public void setListType(int type) {
        listType = type;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        DirectoryViewHolder mViewHolder = null;

        // retrieve the contact object, accounting for the amount of content we have
        Contact detail = null;
        // detail stays null when the list is null or has no item at position, and the final else
        // branch handles that case.
        if (contacts != null && contacts.size() > position) {
            detail = contacts.get(position);
        }

        if (view == null) {
            // Check box tinting and the touch listener are applied only to new rows; recycled rows
            // keep what they were given when inflated.
            view = inflater.inflate(R.layout.directory_list_item, null, false);
            mViewHolder = new DirectoryViewHolder();
            mViewHolder.row = view.findViewById(R.id.contact_detail_list_item);
            mViewHolder.firstName = (TextView) view.findViewById(R.id.first_name);
            mViewHolder.lastName = (TextView) view.findViewById(R.id.last_name);
            mViewHolder.photo = (ImageView) view.findViewById(R.id.userPhoto);
            mViewHolder.groupName = (TextView) view.findViewById(R.id.group);
            mViewHolder.progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
            mViewHolder.checkBox = (CheckBox) view.findViewById(R.id.checkBox);
            Drawable checkDraw = IrisUtils.getTintedDrawableCompat(R.drawable.checkbox_selector, R.color.PrimaryBackground);
            mViewHolder.checkBox.setButtonDrawable(checkDraw);
            mViewHolder.favoriteIcon = (ImageView) view.findViewById(R.id.contact_favorite);
            view.setTag(mViewHolder);
            view.setOnTouchListener(touchListener);
        } else {
            mViewHolder = (DirectoryViewHolder) view.getTag();
        }

        // A recycled view without a holder tag is returned as is, unbound.
        if (mViewHolder == null) {
            return view;
        }

        if (detail != null) {
            mViewHolder.row.setVisibility(View.VISIBLE);
            mViewHolder.progressBar.setVisibility(View.GONE);

            // local contacts
            if (detail.isLocalType()) {
                String displayName = IrisUtils.getDisplayNameForContact(detail);
                mViewHolder.firstName.setText(displayName);
                if (!TextUtils.isEmpty(searchQuery) && !TextUtils.isEmpty(displayName)) {
                    // Only the first match is highlighted. For "Anna Berg" and the query "ber",
                    // start is 5 and the spans cover characters 5 to 8 with a dark blue
                    // background, the primary text colour and bold.
                    int start = displayName.toLowerCase().indexOf(searchQuery.toLowerCase());
                    if (start != -1) {
                        Spannable WordtoSpan = new SpannableString(displayName);
                        WordtoSpan.setSpan(new BackgroundColorSpan(Branding.resolveColor(context, android.R.color.holo_blue_dark)), start, start + searchQuery.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        WordtoSpan.setSpan(new ForegroundColorSpan(Branding.resolveColor(context, R.color.PrimaryText)), start, start + searchQuery.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        WordtoSpan.setSpan(new StyleSpan(Typeface.BOLD), start, start + searchQuery.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        mViewHolder.firstName.setText(WordtoSpan);
                    }
                }
            // enterprise contacts display the whole name in the first name field
            } else {
                String displayName = IrisUtils.getDisplayNameForContact(detail);
                mViewHolder.firstName.setText(displayName);
                // Enterprise contacts show the full name in firstName, so lastName is cleared.
                mViewHolder.lastName.setText("");

                if (!TextUtils.isEmpty(searchQuery) && !TextUtils.isEmpty(displayName)) {
                    int start = displayName.toLowerCase().indexOf(searchQuery.toLowerCase());
                    if (start != -1) {
                        Spannable WordtoSpan = new SpannableString(displayName);
                        WordtoSpan.setSpan(new BackgroundColorSpan(Branding.resolveColor(context, android.R.color.holo_blue_dark)), start, start + searchQuery.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        WordtoSpan.setSpan(new ForegroundColorSpan(Branding.resolveColor(context, R.color.PrimaryText)), start, start + searchQuery.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        WordtoSpan.setSpan(new StyleSpan(Typeface.BOLD), start, start + searchQuery.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        mViewHolder.firstName.setText(WordtoSpan);
                    }
                }
            }

            // load the group title
            if (!TextUtils.isEmpty(detail.getTitle())) {
                // groupName shows the contact's title and is hidden when the title is empty.
                mViewHolder.groupName.setText(detail.getTitle());
                mViewHolder.groupName.setVisibility(View.VISIBLE);
            } else {
                mViewHolder.groupName.setVisibility(View.GONE);
            }

            // start photo downloader
            String displayLetter = null;
            // The avatar letter is the first character of the display name, or the initials when
            // the display name is empty.
            if (TextUtils.isEmpty(detail.getDisplayName())) {
                displayLetter = IrisUtils.getInitialsFromContact(detail);
            } else {
                displayLetter = "" + detail.getDisplayName().charAt(0);
            }
            String imageUri;

            // Local contacts use the photo URI and others the IM id. When that is null, enterprise
            // contacts fall back to email, then number; local contacts that are not PhoneNumbers
            // fall back to IM id, email, then number.
            if (detail.isLocalType()) {
                imageUri = detail.getPhotoUri();
            } else {
                imageUri = detail.getImpId();
            }
            if (imageUri == null) {
                if (!detail.isLocalType()) {
                    if (TextUtils.isEmpty(detail.getEmailAddress())) {
                        imageUri = detail.getNumber();
                    } else {
                        imageUri = detail.getEmailAddress();
                    }
                } else {
                    // PhoneNumbers entries keep a null key, so without a photo URI they always end
                    // with the generic icon.
                    if (detail instanceof PhoneNumbers) {
                        // phone number entries get no fallback image key
                    } else {
                        if (TextUtils.isEmpty(detail.getImpId())) {
                            if (TextUtils.isEmpty(detail.getEmailAddress())) {
                                imageUri = detail.getNumber();
                            } else {
                                imageUri = detail.getEmailAddress();
                            }
                        } else {
                            imageUri = detail.getImpId();
                        }
                    }
                }
            }

            // use AvatarDrawable
            AvatarDrawable mAvatarDrawable = letterIconFactory.createStyledText(
                    context.getResources().getDimensionPixelSize(R.dimen.FixedLargeStyle), displayLetter,
                    0, 1);

            // Local contacts go through displayImageWithDefault and enterprise ones through
            // displayImage, both with the letter avatar as the placeholder.
            if (imageUri != null) {
                if (detail.isLocalType()) {
                    ImageLoadManager.getInstance(context).displayImageWithDefault(imageUri, mAvatarDrawable, mViewHolder.photo);
                } else {
                    ImageLoadManager.getInstance(context).displayImage(imageUri, mAvatarDrawable, mViewHolder.photo);
                }
            } else {
                // With no key at all, enterprise contacts show the letter avatar and local ones
                // the tinted generic user icon.
                if (!detail.isLocalType()) {
                    mViewHolder.photo.setImageDrawable(mAvatarDrawable);
                } else {
                    mViewHolder.photo.setImageResource(R.drawable.native_user_icon);
                    IrisUtils.tintImageView(mViewHolder.photo, R.color.PrimaryBackground);
                }
            }
            // set the selection check box
            if (!TextUtils.isEmpty(selectedNumber)) {
                mViewHolder.checkBox.setVisibility(View.VISIBLE);
                // A contact with an empty group id is never checked.
                if (!TextUtils.isEmpty(detail.getGroupId()) && selectedNumber.equalsIgnoreCase(detail.getGroupId())) {
                    mViewHolder.checkBox.setChecked(true);
                } else {
                    mViewHolder.checkBox.setChecked(false);
                }
            } else {
                mViewHolder.checkBox.setVisibility(View.GONE);
            }

            // set the favorites icon
            if (adapterType == 2) {
                // With adapterType 3 and listType 2, drawing the final row asks the search view to
                // load more, and nothing happens when directoryView is null.
                mViewHolder.favoriteIcon.setVisibility(View.GONE);
            } else if (adapterType == 3) {
                mViewHolder.favoriteIcon.setVisibility(View.GONE);
                // load more items when the last row of this list type is shown
                if (listType == 2) {
                    if (getCount() == position + 1) {
                        if (directoryView != null) {
                            directoryView.loadMore();
                        }
                    }
                }
            } else if (adapterType == 4) {
                // don't allow local/mobile contacts to be favorited
                if (!detail.isLocalType()) {
                    // set the add/remove favorites icons
                    if (isFavorite(detail)) {
                        // Contacts already in favourites are dimmed to 20% opacity and lose the
                        // row's click listener, and the icon then offers removal.
                        mViewHolder.favoriteIcon.setImageResource(R.drawable.remove_favorite_selector);
                        IrisUtils.tintImageView(mViewHolder.favoriteIcon, R.color.PrimaryBackground);
                        mViewHolder.row.setAlpha(0.2f);
                        mViewHolder.row.setOnClickListener(null);
                    } else {
                        mViewHolder.favoriteIcon.setImageResource(R.drawable.add_favorite_selector);
                        IrisUtils.tintImageView(mViewHolder.favoriteIcon, R.color.PrimaryBackground);
                        mViewHolder.row.setAlpha(1f);
                        mViewHolder.row.setClickable(false);
                    }
                    // The position and list type are stored on the icon so the shared
                    // itemClickListener can find the tapped contact.
                    mViewHolder.favoriteIcon.setTag(R.id.contact_selected_position, position);
                    mViewHolder.favoriteIcon.setTag(R.id.directory_result_list_type, listType);
                    mViewHolder.favoriteIcon.setVisibility(View.VISIBLE);
                    mViewHolder.favoriteIcon.setOnClickListener(itemClickListener);
                } else {
                    // Local contacts cannot be favourited: they get no icon and a fully opaque
                    // row.
                    mViewHolder.favoriteIcon.setVisibility(View.GONE);
                    mViewHolder.row.setAlpha(1f);
                    mViewHolder.row.setClickable(false);
                }
            }
        // if the detail is null, load the progressBar
        } else {
            // Only the last position swaps the row for the progress bar; a null detail anywhere
            // else leaves the view as it was.
            if (getCount() == position + 1) {
                mViewHolder.row.setVisibility(View.GONE);
                mViewHolder.progressBar.setVisibility(View.VISIBLE);
            }
        }
        return view;
    }

    /**
     * Builds a database contact keyed by IM id, or by contact id when the IM id is empty, and
     * relies on that class's equals for List.contains. For example, a contact with IM id "x1"
     * matches a favourite stored with contact id "x1".
     */
    public boolean isFavorite(Contact contact) {
        org.belrito.iris.datamodel.db.Contact dbContact = new org.belrito.iris.datamodel.db.Contact();
        if (TextUtils.isEmpty(contact.getImpId())) {
            dbContact.setContactId(contact.getId());
        } else {
            dbContact.setContactId(contact.getImpId());
        }

        return favorites.contains(dbContact);
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        int retVal = 0;
        if (contacts != null) {
            retVal = contacts.size();
        }
        return retVal;
    }

    @Override
    public Object getItem(int position) {
        // Returns null when the list is null, but a position outside the list still throws from
        // List.get.
        Object retVal = null;
        if (contacts != null) {
            retVal = contacts.get(position);
        }
        return retVal;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change when the list order changes.
        return position;
    }

    public void setMobileLink(boolean mobileLink) {
        this.mobileLink = mobileLink;
    }

    /**
     * Stored as each row's tag so getView can reuse the views found on a recycled row.
     */
    public static class DirectoryViewHolder {
        View row;
        TextView firstName;
        TextView lastName;
        ImageView photo;
        TextView groupName;
        ProgressBar progressBar;
        CheckBox checkBox;
        ImageView favoriteIcon;
    }
}
