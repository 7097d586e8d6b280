/*
 * Builds the RecyclerView rows of a contact profile screen from a list of ListRow objects, where
 * each row's getType() selects the view: 0 is the header, 4 the shortcut bar and 3 a detail row.
 * onCreateViewHolder inflates the layout for the type, and onBindViewHolder fills it from the row
 * and from the adapter state set through setMode, setVisibilityLevel and setCallLogInfo. That
 * state, together with the feature flags read from IrisUtils, decides which views are shown,
 * dimmed or hidden. Clicks go to the listeners passed to the constructor, which are attached when
 * each holder is created. The handlers can tell the targets apart by the ListRow stored as each
 * view's tag and by the small ids that the bind step assigns to the detail row icon.
 */
package org.belrito.iris.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.umslibrary.model.VCardBean;
import com.belrito.android.xsilibrary.core.CallLogEntry;
import com.ikusicloud.SmartParrot.R;

import java.util.ArrayList;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.core.ContactsManager;
import org.belrito.iris.core.DialManager;
import org.belrito.iris.core.MUCManager;
import org.belrito.iris.core.NetworkStatus;
import org.belrito.iris.core.PresenceManager;
import org.belrito.iris.customviews.AvatarDrawable;
import org.belrito.iris.customviews.StyledTextFactory;
import org.belrito.iris.datamodel.ListRow;
import org.belrito.iris.emoticon.Emoticons;
import org.belrito.iris.image.ImageLoadManager;
import org.belrito.iris.util.IrisUtils;
import org.belrito.iris.util.Branding;

/**
 * Adapter for the user profile list: header, shortcut bar and detail rows.
 */
public class ProfileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	/**
	 * Holder of the header that was bound most recently. It is reassigned on every header bind.
	 */
	private HeaderViewHolder headerHolder;
	/**
	 * Holder of the detail row that is currently being bound. bindIconRow reads this field, so it
	 * only works after the detail branch of onBindViewHolder has assigned it.
	 */
	private ListItemViewHolder itemHolder;
	/**
	 * Holder of the shortcut bar that was bound most recently. It is reassigned on every shortcut
	 * bind.
	 */
	private ShortcutsViewHolder shortcutsHolder;
	/**
	 * When this is null, or the entry is not a hunt group redirect with a redirecting name, the
	 * header tag line is hidden.
	 */
	private CallLogEntry callLogInfo;
	/**
	 * Starts at -1, which is not View.VISIBLE. The shortcut bind shows the call-room shortcut only
	 * when this equals View.VISIBLE, so that shortcut stays hidden until
	 * setVisibilityLevel(View.VISIBLE) is called.
	 */
	private int visibility = -1;//the callroom visibility
	private Context context;
	private ArrayList<ListRow> items;
	private LayoutInflater inflater;

	private int viewTypeCount; // For different types of views

	/**
	 * Attached once to the shortcut layouts and to the detail row buttons when their holders are
	 * built.
	 */
	private OnClickListener clickListener;
	/**
	 * Attached to the call and SMS shortcuts, to the call-room shortcut outside UCaaS mode, and to
	 * the detail row call button.
	 */
	private OnLongClickListener longClickListener;
	/**
	 * Draws the initials avatar that the header shows directly or passes to the image loader as a
	 * placeholder.
	 */
	private StyledTextFactory avatarFactory;
	// 1: android contact, 2: presence-enabled contact, 3: external contact
	private int mode;

	/**
	 * @param context
	 *            - A Context object The context which is retrieved from the
	 *            xml.
	 * @param objects
	 *            - An ArrayList object It contains the rows to display.
	 * @param viewTypeCount
	 * @param clickListener
	 * @param longClickListener
	 */
	public ProfileAdapter(Context context, ArrayList<ListRow> objects, int viewTypeCount,
						   OnClickListener clickListener,  OnLongClickListener longClickListener){
		this.context 	 			= context;
		this.items 					= objects;
		// Used only by the fallback path in onBindViewHolder that builds a holder itself when it
		// is given null.
		inflater 					= (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.viewTypeCount 			= viewTypeCount;
		this.clickListener 			= clickListener;
		this.longClickListener		= longClickListener;

		avatarFactory = new StyledTextFactory(context);

		// Defaults to the presence branch of every bind until setMode is called.
		mode = 2;

		// In limited mode the call-room shortcut starts hidden. A later setVisibilityLevel call
		// still replaces this value.
		if (IrisUtils.isLimitedMode()) {
			visibility = View.GONE;
		}
	}

	//=============================================================
	/**
	 * set Mode
	 * @param mode
	 */
	public void setMode(int mode) {
		// Only stores the value. Rows that are already bound keep their old look until they are
		// bound again.
		this.mode = mode;
	}
	/**
	 * get item id
	 */
	@Override
	public long getItemId(int position) {
		// The id is the position itself, so an id moves with the row whenever items are inserted
		// or removed.
		return position;
	}

	// view types: 0 header, 3 detail row, 4 shortcut bar
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// A view type other than 0, 3 or 4 falls to the default case, so the method returns null
		// for it.
		RecyclerView.ViewHolder holder = null;
		View convertView = null;
		switch (viewType) {
			case 0:
				// Both header layouts are read by HeaderViewHolder through the same view ids. The
				// personal assistant flag only chooses which of the two is inflated.
				if (IrisUtils.isPersonalAssistantEnabled()){
					convertView = LayoutInflater.from(parent.getContext())
							.inflate(R.layout.user_profile_header_presence_view, parent, false);
				}else {
					convertView = LayoutInflater.from(parent.getContext())
							.inflate(R.layout.user_profile_header, parent, false);
				}
				holder = new HeaderViewHolder(convertView);
				break;
			case 4:
				convertView = LayoutInflater.from(parent.getContext())
						.inflate(R.layout.contact_profile_shortcuts, parent, false);
				holder = new ShortcutsViewHolder(convertView);
				break;
			case 3:
				convertView = LayoutInflater.from(parent.getContext())
						.inflate(R.layout.user_profile_list_item, parent, false);
				holder = new ListItemViewHolder(convertView);
				break;
			default:
				break;
		}
		return holder;
	}

	/**
	 * bind the row at a position
	 */
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// The type comes from the ListRow itself, so it matches the layout that onCreateViewHolder
		// picked for this position.
		int type = getItemViewType(position);

		ListRow bean =  (ListRow) getItem(position);

		// The limited mode flag is read once per bind. Further down it gates the add-to-group and
		// favorite detail rows.
		boolean lIsRestrictedMode = IrisUtils.isLimitedMode();

		// Fallback for a null holder: it inflates the layout for the type with no parent and also
		// stores the new holder in the matching field.
		if(holder == null){

			if (type == 0) {
				View convertView = null;
				if (IrisUtils.isPersonalAssistantEnabled()) {
					convertView = inflater.inflate(R.layout.user_profile_header_presence_view, null);
				} else {
					convertView = inflater.inflate(R.layout.user_profile_header, null);
				}
				headerHolder = new HeaderViewHolder(convertView);
				holder = headerHolder;
			} else if(type == 4) {
				View convertView = inflater.inflate(R.layout.contact_profile_shortcuts, null);
				shortcutsHolder = new ShortcutsViewHolder(convertView);
				holder = shortcutsHolder;
			} else if(type == 3) {
				View convertView = inflater.inflate(R.layout.user_profile_list_item, null);
				itemHolder = new ListItemViewHolder(convertView);
				holder = itemHolder;
			}

		}

		if (type == 0) {

			headerHolder = (HeaderViewHolder)holder;

			// The gradient is applied again on every bind, so a recycled header always gets it.
			Branding.applyGradient(context, headerHolder.headerPart1, R.color.SecondaryGradient, R.color.SecondaryBackground, 0.5f, 0.4f);

			// In modes 1 and 3 the presence icon, location and mood are hidden. Location uses
			// INVISIBLE, so it keeps its space, and the presence root stays visible only in mode
			// 1.
			if((mode == 1)  || (mode == 3)){

				if(mode == 3){
					headerHolder.getPresenceRoot().setVisibility(View.GONE);
				}else{
					headerHolder.getPresenceRoot().setVisibility(View.VISIBLE);
				}

				headerHolder.getPresenceIcon().setVisibility(View.GONE);
				headerHolder.getLocationView().setVisibility(View.INVISIBLE);
				headerHolder.getMoodView().setVisibility(View.GONE);
				headerHolder.getMoodPanel().setVisibility(View.GONE);

			}else{
				// For any other mode the mood panel gets a tinted background. This step is skipped
				// when the header has no mood_panel view.
				if (headerHolder.getMoodPanel() != null){
					Drawable drawable = IrisUtils.getTintedDrawable(R.drawable.mood_bg, R.color.SecondaryBackground);
					headerHolder.getMoodPanel().setBackground(drawable);
				}

			}

			// Mode 3 uses the lookup that falls back to an unknown label. Every other mode uses
			// the regular contact display name.
			if(mode == 3){
				headerHolder.getNameView().setText(IrisUtils.getContactDisplayNameOrUnknown(bean.getInfo()));
			} else{
				headerHolder.getNameView().setText(IrisUtils.getDisplayNameForContact(bean.getInfo()));
			}

			// The tag line is set on every bind, including the GONE case, so a recycled header
			// never keeps the hunt group text of another contact.
			if (callLogInfo != null && callLogInfo.isHuntGroupRedirect()
					&& !TextUtils.isEmpty(callLogInfo.getRedirectingName())) {
				headerHolder.getTagView().setVisibility(View.VISIBLE);
				headerHolder.getTagView().setText(
						context.getResources().getString(R.string.to_hunt_group_name,
								callLogInfo.getRedirectingName()));
			} else {
				headerHolder.getTagView().setVisibility(View.GONE);
			}

			// The initials avatar is sized from the FixedXLargeStyle dimension and drawn in white.
			int contactIconSize = context.getResources().getDimensionPixelSize(R.dimen.FixedXLargeStyle);
			AvatarDrawable avatar = avatarFactory.createStyledText(
					contactIconSize,IrisUtils.getInitialsFromContact(bean.getInfo()), Color.WHITE, 2);

			// load the image
			if(mode == 2){

				// Mode 2 loads the photo by the contact's JID. Every other mode loads it from the
				// photo URI, and when there is no URI it shows the initials avatar with the
				// non-avatar frame.
				ImageLoadManager.getInstance(context.getApplicationContext()).displayBorderedImage(bean.getInfo().getJid(), avatar,
						headerHolder.getPhotoView(), R.drawable.profile_avatar_frame, R.drawable.profile_non_avatar_frame);
			} else{

				if(!TextUtils.isEmpty(bean.getInfo().getPhotoUri())){
					ImageLoadManager.getInstance(context.getApplicationContext()).displayBorderedImage(bean.getInfo().getPhotoUri(), avatar,
							headerHolder.getPhotoView(), R.drawable.profile_avatar_frame, R.drawable.profile_non_avatar_frame);
				} else{
					headerHolder.getPhotoView().setImageDrawable(avatar);
					headerHolder.getPhotoView().setBackgroundResource(R.drawable.profile_non_avatar_frame);
				}
			}

			// Presence, location and mood come from the row's PresenceBean only in mode 2. Mode 1
			// instead shows a fixed local-contact label.
			if(2 == mode){

				headerHolder.getPresenceView().setVisibility(View.VISIBLE);

				PresenceBean userPresence = bean.getPresence();

				// Presence is drawn only when the row carries a PresenceBean and the presence
				// feature is on. Otherwise the else branch clears the header.
				boolean showPresence  = IrisUtils.isPresenceEnabled();

				if(userPresence != null && showPresence){

					// without network the presence is shown as offline
					if(!NetworkStatus.getInstance().isNetworkAvailable(context)){
						// The offline copy replaces userPresence before the text, location and
						// mood are read, so all three follow it.
						userPresence = IrisUtils.createOfflinePresence(userPresence);
					}

					// A presence with an empty show value is drawn as pending, with a new
					// PresenceBean built from the pending label.
					if(!TextUtils.isEmpty(userPresence.getShowValue())){
						PresenceManager.getInstance().setPresenceText(headerHolder.getPresenceView(), userPresence, true);
						PresenceManager.getInstance().setPresenceIcon(headerHolder.getPresenceIcon(), userPresence, 2);
					}else{
						String presenceStr = PresenceManager.getInstance().getPresenceLabel(PresenceBean.PresenceState.PRESENCE_PENDING);
						PresenceBean presence = new PresenceBean(presenceStr);
						PresenceManager.getInstance().setPresenceText(headerHolder.getPresenceView(), presence, false);
						PresenceManager.getInstance().setPresenceIcon(headerHolder.getPresenceIcon(), presence, 2);
					}

					// The location line appears only when PresenceManager derives non-empty text.
					// Otherwise it is hidden and its icon is removed.
					String location = PresenceManager.getInstance().getLocationText(userPresence);

					if(!TextUtils.isEmpty(location)){
						headerHolder.getLocationView().setVisibility(View.VISIBLE);
						headerHolder.getLocationView().setText(location);

						Drawable drawable = IrisUtils.getTintedDrawable(R.drawable.location_icon, R.color.ContentBackground);
						// mutate() gives this drawable its own state, so other users of the same
						// resource are not changed by it.
						drawable.mutate();
						headerHolder.getLocationView().setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
					}else{
						headerHolder.getLocationView().setVisibility(View.GONE);
						headerHolder.getLocationView().setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
					}

					// The status is HTML, so it is turned into plain text with
					// Html.fromHtml(...).toString() before emoticons are replaced. The mood view
					// is then disabled.
					if(!TextUtils.isEmpty(userPresence.getStatus())){

						headerHolder.getMoodPanel().setVisibility(View.VISIBLE);
						headerHolder.getMoodView().setVisibility(View.VISIBLE);
						headerHolder.getMoodView().setText(Emoticons.replaceEmoticons(Html.fromHtml(userPresence.getStatus()).toString()));
						headerHolder.getMoodView().setEnabled(false);

					} else{
						headerHolder.getMoodView().setVisibility(View.GONE);
						headerHolder.getMoodPanel().setVisibility(View.GONE);
					}

				}else {

					// With presence turned off, the presence text and icon are hidden. With
					// presence on but no PresenceBean for the row, the pending label and icon are
					// shown.
					if (!showPresence){
						headerHolder.getPresenceView().setVisibility(View.GONE);
						headerHolder.getPresenceIcon().setVisibility(View.GONE);
					}else{

						String presenceStr = PresenceManager.getInstance().getPresenceLabel(PresenceBean.PresenceState.PRESENCE_PENDING);
						PresenceBean presence = new PresenceBean(presenceStr);

						PresenceManager.getInstance().setPresenceText(headerHolder.getPresenceView(), presence, false);
						PresenceManager.getInstance().setPresenceIcon(headerHolder.getPresenceIcon(), presence, 2);

					}

					// Without a presence, location, mood and the mood panel are all cleared, so a
					// recycled header never shows another contact's values.
					headerHolder.getLocationView().setVisibility(View.INVISIBLE);
					headerHolder.getLocationView().setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

					headerHolder.getMoodView().setVisibility(View.GONE);
					headerHolder.getMoodPanel().setVisibility(View.GONE);
				}

			}else if(1 == mode){
				// Mode 1 replaces the presence text with the android-contact label and the
				// local-contact icon. Mode 3 reaches neither branch, because its presence root is
				// already gone.
				headerHolder.getPresenceView().setText(R.string.android_contact);
				Drawable drawable = IrisUtils.getTintedDrawable(R.drawable.profile_local_contact_small, R.color.ContentBackground);
				headerHolder.getPresenceView().setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
			}

		}else if(type == 4 ){

			shortcutsHolder = (ShortcutsViewHolder)holder;

			// The room platform defaults to "ucone". With My Room on, a non-empty platform
			// selection in the contact's vCard replaces it, and "webex" (any case) later switches
			// the bar to a join-room shortcut.
			String roomSelection = "ucone";

			if (IrisUtils.isMyRoomEnabled() && bean.getInfo() != null) {

				// The vCard is looked up by JID, or by user id when the JID is empty.
				String jid = TextUtils.isEmpty(bean.getInfo().getJid()) ? bean.getInfo().getUserId() : bean.getInfo().getJid();

				VCardBean vCardBean = ContactsManager.getInstance().getVCard(jid);

				if (vCardBean != null && !TextUtils.isEmpty(vCardBean.getPlatformSelection())) {
					roomSelection = vCardBean.getPlatformSelection();
				}
			}

			// Modes 1 and 3 keep only the call and SMS shortcuts. Chat, call room and join room
			// are hidden just below.
			if((mode == 1) || (mode == 3)){

				if(shortcutsHolder.getCallView() != null){
					IrisUtils.tintImageView((ImageView)shortcutsHolder.getCallView().findViewById(R.id.call), R.color.PrimaryButton);
				}

				if (shortcutsHolder.getSmsRootView() != null) {
					ImageView imgView = (ImageView)shortcutsHolder.getSmsRootView().findViewById(R.id.new_sms_imgview);
					shortcutsHolder.getSmsRootView().setTag(bean);
					IrisUtils.tintImageView(imgView, R.color.PrimaryButton);
				}

				// chat and room shortcuts are hidden for android/external contacts
				shortcutsHolder.getCallRootView().setTag(bean);
				shortcutsHolder.getChatRootView().setVisibility(View.GONE);
				shortcutsHolder.getCallRoomRootView().setVisibility(View.GONE);
				shortcutsHolder.getJoinRoomRootView().setVisibility(View.GONE);

			}else{

				if(shortcutsHolder.getCallView() != null){
					IrisUtils.tintImageView((ImageView)shortcutsHolder.getCallView().findViewById(R.id.call), R.color.PrimaryButton);
				}

				if(shortcutsHolder.getCallRoomView() != null){
					IrisUtils.tintImageView((ImageView)shortcutsHolder.getCallRoomView().findViewById(R.id.call_room), R.color.PrimaryButton);
				}

				if(shortcutsHolder.getChatView() != null){
					IrisUtils.tintImageView((ImageView)shortcutsHolder.getChatView().findViewById(R.id.chat), R.color.PrimaryButton);
				}

				// The webex path hides call room and always shows join room with the join label.
				if (IrisUtils.isMyRoomEnabled() && "webex".equalsIgnoreCase(roomSelection)) {

					shortcutsHolder.getCallRoomRootView().setVisibility(View.GONE);
					shortcutsHolder.getJoinRoomRootView().setVisibility(View.VISIBLE);

					shortcutsHolder.joinMyRoomView.setText(R.string.join_room);
					shortcutsHolder.joinRoomImage.setImageResource(R.drawable.side_menu_join_my_room);

					IrisUtils.tintImageView((ImageView) shortcutsHolder.getJoinRoomView().findViewById(R.id.join_room), R.color.PrimaryButton);

				} else {

					// On the other path the join shortcut reads "leave" when MUCManager already
					// holds the room built from the contact's user id and JID, and "join"
					// otherwise.
					if (shortcutsHolder.getJoinRoomView() != null) {
						IrisUtils.tintImageView((ImageView) shortcutsHolder.getJoinRoomView().findViewById(R.id.join_room),
								R.color.PrimaryButton);
						String roomId = IrisUtils.getRoomId(bean.getInfo().getUserId(), bean.getInfo().getJid());
						if (MUCManager.getInstance().containsRoom(roomId)) {
							shortcutsHolder.joinMyRoomView.setText(R.string.menu_leave_room);
							shortcutsHolder.joinRoomImage.setImageResource(R.drawable.side_menu_leave_my_room);
						} else {
							shortcutsHolder.joinMyRoomView.setText(R.string.join_room);
							shortcutsHolder.joinRoomImage.setImageResource(R.drawable.side_menu_join_my_room);
						}
					}

					// The join room shortcut follows only the My Room flag here. The empty-JID
					// check further down can still hide it.
					shortcutsHolder.joinRoomRootLayout.setVisibility(IrisUtils.isMyRoomEnabled() ? View.VISIBLE : View.GONE);

					// Example: with visibility at -1 or View.GONE the call-room shortcut is GONE.
					// With View.VISIBLE it follows isMyRoomVisible().
					int roomVisibility = visibility;

					if (roomVisibility == View.VISIBLE) {
						roomVisibility = IrisUtils.isMyRoomVisible() ? View.VISIBLE : View.GONE;
					} else {
						roomVisibility = View.GONE;
					}

					shortcutsHolder.getCallRoomRootView().setVisibility(roomVisibility);

					// Outside UCaaS mode, a contact with neither an extension nor a number loses
					// the call-room shortcut, whatever roomVisibility decided.
					if (bean.getInfo() != null && !IrisUtils.isUcaasMode() && TextUtils.isEmpty(bean.getInfo().getExtension()) && TextUtils.isEmpty(bean.getInfo().getNumber())) {
						shortcutsHolder.getCallRoomRootView().setVisibility(View.GONE);
					}
				}

				if (shortcutsHolder.getSmsRootView() != null) {
					ImageView imgView = (ImageView)shortcutsHolder.getSmsRootView().findViewById(R.id.new_sms_imgview);
					shortcutsHolder.getSmsRootView().setTag(bean);
					IrisUtils.tintImageView(imgView, R.color.PrimaryButton);
				}

			}


			// This runs after the mode branches, so an empty JID hides call, chat, call room and
			// join room in every mode.
			if(bean.getInfo() != null && TextUtils.isEmpty(bean.getInfo().getJid())){
				shortcutsHolder.getCallRootView().setVisibility(View.GONE);
				shortcutsHolder.getChatRootView().setVisibility(View.GONE);
				shortcutsHolder.getCallRoomRootView().setVisibility(View.GONE);
				shortcutsHolder.getJoinRoomRootView().setVisibility(View.GONE);
			}


			// The SMS shortcut is made visible when SMS is enabled and the contact has a mobile or
			// a personal number. The holder constructor hides it when SMS is disabled.
			if(IrisUtils.isSmsEnabled() && bean.getInfo() != null &&
					(!TextUtils.isEmpty(bean.getInfo().getMobile()) || !TextUtils.isEmpty(bean.getInfo().getPersonalNumber()))){
				shortcutsHolder.smsRootLayout.setVisibility(View.VISIBLE);
			}

			// The call shortcut disappears only when mobile, personal number, number and extension
			// are all empty. For example, an extension alone keeps it visible.
			if(bean.getInfo() != null && TextUtils.isEmpty(bean.getInfo().getMobile()) && TextUtils.isEmpty(bean.getInfo().getPersonalNumber())
					&& TextUtils.isEmpty(bean.getInfo().getNumber()) && TextUtils.isEmpty(bean.getInfo().getExtension())){
				shortcutsHolder.callRootLayout.setVisibility(View.GONE);
			}else{
				shortcutsHolder.callRootLayout.setVisibility(View.VISIBLE);
			}

			// On the home screen, the chat shortcut is hidden whenever the app is not in full
			// mode.
			if(context != null && context instanceof HomeScreenActivity){
				if(!IrisUtils.isFullMode()){
					shortcutsHolder.chatRootLayout.setVisibility(View.GONE);
				}
			}

		}else if(type == 3 ){

			// Holders are recycled across row kinds, so the steps up to the listener calls reset
			// everything that later branches change: tint, text, enabled state, visibility and
			// click listeners.
			itemHolder = (ListItemViewHolder)holder;

			IrisUtils.tintImageView(itemHolder.getCommonImage(), R.color.PrimaryButton);
			IrisUtils.tintImageView(itemHolder.getCallButton(), R.color.PrimaryButton);

			// The title text comes from the row's string resource id, which the branches below
			// also compare against to pick the row kind.
			itemHolder.getTitleView().setText(bean.getTitleRes());
			itemHolder.getTitleView().setTextColor(Branding.resolveColor(context, R.color.AccentText));
			itemHolder.getValueView().setText(bean.getValue());

			itemHolder.getTitleView().setEnabled(true);
			itemHolder.getValueView().setEnabled(true);

			itemHolder.getValueView().setVisibility(View.VISIBLE);
			itemHolder.getCallButton().setVisibility(View.GONE);
			itemHolder.getVideoCallButton().setVisibility(View.GONE);
			itemHolder.getCommonImage().setVisibility(View.GONE);
			itemHolder.getCallButton().setOnClickListener(clickListener);
			itemHolder.getCommonImage().setOnClickListener(clickListener);

			// The groups row gets view id 15. In mode 3 it is dimmed and disabled, and otherwise
			// its value is kept to one ellipsized line. Outside limited mode the add-to-group
			// block below replaces this image.
			if(bean.getTitleRes() == R.string.groups){
				// Set the add group image
				itemHolder.getCommonImage().setImageResource(R.drawable.add_group);
				itemHolder.getCommonImage().setId(15);
				IrisUtils.tintImageView(itemHolder.getCommonImage(), R.color.PrimaryButton);

				if(mode == 3){

					itemHolder.getCommonImage().setVisibility(View.VISIBLE);
					itemHolder.getTitleView().setEnabled(false);
					itemHolder.getValueView().setEnabled(false);

					itemHolder.getCommonImage().getDrawable().setColorFilter(
							Branding.resolveColor(context, R.color.DimmedText),
							PorterDuff.Mode.SRC_ATOP);
				}else{
					if(TextUtils.isEmpty(bean.getValue())) {
						itemHolder.getValueView().setVisibility(View.GONE);
					}else{
						itemHolder.getValueView().setVisibility(View.VISIBLE);
						itemHolder.getValueView().setSingleLine();
						itemHolder.getValueView().setEllipsize(TextUtils.TruncateAt.END);
					}

					itemHolder.getCommonImage().setVisibility(View.VISIBLE);
					itemHolder.getCommonImage().setTag(bean);
				}

			}else if(bean.getTitleRes() == R.string.profile_work_phone || bean.getTitleRes() == R.string.profile_extension
					|| bean.getTitleRes() == R.string.profile_dial_in || bean.getTitleRes() == R.string.profile_mobile
					|| bean.getTitleRes() == R.string.profile_personal_phone
					|| bean.getTitleRes() == R.string.pager_number ){

				// Set the call button tag
				if(bean.getTitleRes() == R.string.profile_dial_in){
					// bean.getValue() must be non-null for dial-in rows, or this throws. An
					// "unavailable" dial-in dims the buttons and removes the call click listener.
					// That listener is restored at the start of each bind of a detail row.
					if(bean.getValue().equalsIgnoreCase(context.getString(R.string.unavailable))){
						// Both drawables are mutated before they are dimmed, so the dimmed tint
						// stays on this row's buttons. The else branch tints the call button back
						// to the primary color for rows that are available.
						if (itemHolder.getCallButton() != null) {

							Drawable drawable = itemHolder.getCallButton().getDrawable();

							if(drawable != null){
								drawable.mutate();
								IrisUtils.tintDrawable(drawable, R.color.DimmedText);
							}

							drawable = itemHolder.getVideoCallButton().getDrawable();

							if(drawable != null){
								drawable.mutate();
								IrisUtils.tintDrawable(drawable, R.color.DimmedText);
							}
						}

						itemHolder.getCallButton().setOnClickListener(null);
						itemHolder.getValueView().setTextColor(Branding.resolveColor(context, R.color.DimmedText));
					}else{
						IrisUtils.tintImageView(itemHolder.getCallButton(), R.color.PrimaryButton);
						itemHolder.getValueView().setTextColor(Branding.resolveColor(context, R.color.PrimaryContentText));
					}
				}

				// Every phone-type row shows the call button, and the button's tag carries the
				// ListRow for the click handler.
				itemHolder.getCallButton().setVisibility(View.VISIBLE);
				itemHolder.getCallButton().setTag(bean);

				// Video calling is offered only outside modes 1 and 3, and only when DialManager
				// reports that VoIP is available.
				if(mode == 1 || mode == 3){
					itemHolder.getVideoCallButton().setVisibility(View.GONE);
				}else{
					if(DialManager.getInstance().isVoipAvailable(false)){
						itemHolder.getVideoCallButton().setVisibility(View.VISIBLE);
						itemHolder.getVideoCallButton().setTag(bean);
						IrisUtils.tintImageView(itemHolder.getVideoCallButton(), R.color.PrimaryButton);
					}else{
						itemHolder.getVideoCallButton().setVisibility(View.GONE);
					}
				}
			}

			if(bean.getTitleRes() == R.string.profile_email){
				// The email row's icon gets view id 13.
				bindIconRow(R.drawable.profile_mail, 13, View.VISIBLE, bean);
			}

			if(bean.getTitleRes() == R.string.profile_im){
				if(IrisUtils.isFullMode()) {
					// The IM row's icon is shown only in full mode and gets view id 12, the same
					// id that the SMS row below uses.
					bindIconRow(R.drawable.profile_chat, 12, View.VISIBLE, bean);
				}
			}
			// Set the add to group image
            if (!lIsRestrictedMode
                    && (bean.getTitleRes() == R.string.add_to_groups || (bean
                            .getTitleRes() == R.string.groups))) {
                // Set the add group image
                itemHolder.getCommonImage().setImageResource(
                        R.drawable.profile_add_to_group);
                // Covers both the add-to-groups row and the groups row. In mode 3 the icon is
                // dimmed and loses its click listener, and the two text views are disabled.
                IrisUtils.tintImageView(itemHolder.getCommonImage(),
                        R.color.PrimaryButton);

				if(mode == 3){
					itemHolder.getCommonImage().setVisibility(View.VISIBLE);
					itemHolder.getTitleView().setEnabled(false);
					itemHolder.getValueView().setEnabled(false);
					itemHolder.getCommonImage().getDrawable().setColorFilter(Branding.resolveColor(context, R.color.DimmedText), PorterDuff.Mode.SRC_ATOP);
					itemHolder.getCommonImage().setOnClickListener(null);
				}
			}

			// Set the add to favorite layout
			if(!lIsRestrictedMode && (bean.getTitleRes() == R.string.add_to_favorite || bean
					.getTitleRes() == R.string.remove_favorite)){

				// Favorite rows get view id 16. isSelected() picks between the remove and add
				// title and icon, and this replaces the title that was set earlier from
				// getTitleRes().
				itemHolder.getCommonImage().setId(16);
				if(TextUtils.isEmpty(bean.getValue())){
					itemHolder.getValueView().setVisibility(View.GONE);
				}else{
					itemHolder.getValueView().setVisibility(View.VISIBLE);
				}
				if (bean.isSelected()) {
					itemHolder.getCommonImage().setVisibility(View.VISIBLE);
					itemHolder.getTitleView().setText(R.string.remove_favorite);
					itemHolder.getCommonImage().setImageResource(R.drawable.remove_favorite_selector);
					IrisUtils.tintImageView(itemHolder.getCommonImage(), R.color.PrimaryButton);
				} else {
					itemHolder.getCommonImage().setVisibility(View.VISIBLE);
					itemHolder.getTitleView().setText(R.string.add_to_favorite);
					itemHolder.getCommonImage().setImageResource(R.drawable.add_favorite_selector);
					IrisUtils.tintImageView(itemHolder.getCommonImage(), R.color.PrimaryButton);
				}

				// Mode 3 dims a favorite row and drops its icon listener. Other modes tag the icon
				// with the row for the click handler.
				if(mode == 3){
					itemHolder.getTitleView().setEnabled(false);
					itemHolder.getValueView().setEnabled(false);
					IrisUtils.tintDrawable(itemHolder.getCommonImage().getDrawable(), R.color.DimmedText);
					itemHolder.getCommonImage().setOnClickListener(null);
				}else{
					itemHolder.getCommonImage().setTag(bean);
				}
			}

			// This row shows the local-contact icon, and its value line is hidden when the value
			// is empty.
			if(bean.getTitleRes() == R.string.view_in_android_contacts){
				itemHolder.getCommonImage().setImageResource(R.drawable.profile_local_contact);
				IrisUtils.tintImageView(itemHolder.getCommonImage(), R.color.PrimaryButton);
				itemHolder.getCommonImage().setVisibility(View.VISIBLE);
				// This image is made non-clickable. The start of each bind of a detail row makes it
				// clickable again.
				itemHolder.getCommonImage().setClickable(false);
				if(TextUtils.isEmpty(bean.getValue())){
					itemHolder.getValueView().setVisibility(View.GONE);
				}else{
					itemHolder.getValueView().setVisibility(View.VISIBLE);
				}
			}

			// Set the send SMS layout
			if(IrisUtils.isFullMode()) {
				// The SMS row appears only in full mode and gets view id 12, the same as the IM
				// row. Only the ListRow tag tells the two apart.
				if (bean.getTitleRes() == R.string.profile_send_sms) {
					bindIconRow(R.drawable.sms_profile_icon, 12,
							View.VISIBLE, bean);
				}
			}
			
			if(bean.getTitleRes() == R.string.profile_address){
				// The address row's icon gets view id 11.
				bindIconRow(R.drawable.location_icon, 11, View.VISIBLE, bean);
			}
			
			if(bean.getTitleRes() == R.string.add_to_phone_contacts || bean.getTitleRes() == R.string.add_to_existing_contact){
				// These two rows replace the title's layout params with MATCH_PARENT on both axes
				// and centred gravity.
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.MATCH_PARENT);
				params.gravity = Gravity.CENTER;
				itemHolder.getTitleView().setLayoutParams(params);
			}
			
			if(bean.getTitleRes() == R.string.view_shared_content){
				// The shared-content row gets view id 14 and hides its value line.
				bindIconRow(R.drawable.icon_hub, 14, View.VISIBLE, 
						bean);
				itemHolder.getValueView().setVisibility(View.GONE);
			}
		}

	}
	/**
	 * bind icon Row
	 * @param resourceId
	 * @param id
	 * @param visiblity
	 * @param bean
	 */
	public void bindIconRow(int resourceId, int id, int visiblity, ListRow bean) {
		// Works on the itemHolder field rather than on a parameter, so it must only be called
		// while a detail row is being bound. setId replaces the icon's layout id with the given
		// number.
		itemHolder.getCommonImage().setImageResource(resourceId);
		IrisUtils.tintImageView(itemHolder.getCommonImage(), R.color.PrimaryButton);
		itemHolder.getCommonImage().setId(id);
		itemHolder.getCommonImage().setVisibility(visiblity);
		itemHolder.getCommonImage().setTag(bean);
	}

	/**
	 * get view type
	 */
	@Override
    public int getItemViewType(int position) {
		// The row's own type becomes the view type that onCreateViewHolder switches on: 0, 3 or 4.
		return ((ListRow)getItem(position)).getType();
	}

	@Override
	public int getItemCount() {

		// A null list counts as zero rows.
		int retVal = 0;
		if (items != null)
			retVal = items.size();
		return retVal;
	}

	/**
	 * get Item at a position.
	 */
	public Object getItem(int position) {

		// Returns null for a negative position, for a position at or past the end, or when there
		// is no list.
		if (items != null && position > -1 && items.size() > position)
			return items.get(position);
		else
			return null;

	}

	/**
	 * @param visiblity
	 */
	public void setVisibilityLevel(int visiblity) {
		// Read on the next shortcut bind. Only View.VISIBLE lets the call-room shortcut show, and
		// even then isMyRoomVisible() must agree.
		this.visibility = visiblity;
	}

	//========================================================================
	/**
	 * @param info
	 */
	public void setCallLogInfo(CallLogEntry info) {
		// Read on the next header bind. Passing null hides the hunt group tag line.
		callLogInfo = info;
	}

	/**
	 * Holds the views of the shortcut bar. Call, chat, call room, join room and SMS each have an
	 * inner layout that takes clicks and a root layout whose visibility the bind step controls.
	 */
	class ShortcutsViewHolder extends RecyclerView.ViewHolder {
		private View callLayout;
		private View chatLayout;
		private View callRootLayout;
		private View chatRootLayout;
		private View callRoomLayout;
		private TextView callMyRoomView;
		private View joinRoomLayout;
		private View callRoomRootLayout;
		private View joinRoomRootLayout;
		private View smsRootLayout;
		private TextView joinMyRoomView;
		private ImageView joinRoomImage;
		public ShortcutsViewHolder(View itemView){
			super(itemView);
			//setup the quick lounch bar for a contact
			callLayout = itemView.findViewById(R.id.shortcut_call_layout);
			chatLayout = itemView.findViewById(R.id.shortcut_chat_layout);
			callRootLayout = itemView.findViewById(R.id.shortcut_call_root_layout);
			chatRootLayout = itemView.findViewById(R.id.shortcut_chat_root_layout);
			callRoomLayout = itemView.findViewById(R.id.shortcut_callroom_layout);
			callMyRoomView = (TextView)itemView.findViewById(R.id.call_my_room);
			// The call-room label is fixed when the holder is built: the join label when
			// BroadWorks Anywhere is on, and the call label otherwise.
			callMyRoomView.setText(IrisUtils.isBroadWorksAnywhereEnabled() ? R.string.join_room : R.string.call_room);
			joinRoomLayout = itemView.findViewById(R.id.shortcut_joinroom_layout);
			callRoomRootLayout = itemView.findViewById(R.id.shortcut_callroom_root_layout);
			joinRoomRootLayout = itemView.findViewById(R.id.shortcut_joinroom_root_layout);
			smsRootLayout = itemView.findViewById(R.id.shortcut_sms_root_layout);
			joinMyRoomView = (TextView) itemView.findViewById(R.id.join_my_room);
			joinRoomImage = (ImageView) itemView.findViewById(R.id.join_room);

			chatLayout.setOnClickListener(clickListener);
			callLayout.setOnClickListener(clickListener);
			callRoomLayout.setOnClickListener(clickListener);
			joinRoomLayout.setOnClickListener(clickListener);

			callLayout.setOnLongClickListener(longClickListener);
			// Outside UCaaS mode the call-room shortcut also gets the long-click listener.
			if (!IrisUtils.isUcaasMode()) {
				callRoomLayout.setOnLongClickListener(longClickListener);
			}

			smsRootLayout.setOnClickListener(clickListener);
			smsRootLayout.setOnLongClickListener(longClickListener);
			// The SMS shortcut starts hidden when SMS is disabled. The bind step only ever sets it
			// to visible.
			if(!IrisUtils.isSmsEnabled()) {
				smsRootLayout.setVisibility(View.GONE);
			}
		}

		public View getChatRootView() { 	return chatRootLayout; }
		public View getCallRootView() { 	return callRootLayout; }
		public View getCallRoomRootView(){	return callRoomRootLayout; }
		public View getJoinRoomRootView(){	return joinRoomRootLayout; }
		public View getSmsRootView()  {		return smsRootLayout; }
		
		public View getChatView() { 	return chatLayout; }
		public View getCallView() { 	return callLayout; }
		public View getCallRoomView() { return callRoomLayout; }
		public View getJoinRoomView() { return joinRoomLayout; }
	}

	/**
	 * Holds the views of one detail row. Its listeners are attached once here, and the bind step
	 * puts the call and icon click listeners back because some branches remove them.
	 */
	class ListItemViewHolder extends RecyclerView.ViewHolder {
		private TextView titleView;
		private TextView valueView;
		private ImageView callButton;
		private ImageView videoCallButton;
		private ImageView commonImage;
		private RelativeLayout profileRoot;
		public ListItemViewHolder(View itemView){
			super(itemView);
			titleView = (TextView) itemView.findViewById(R.id.title);
			valueView = (TextView) itemView.findViewById(R.id.value);
			callButton = (ImageView) itemView.findViewById(R.id.profile_call);
			videoCallButton = (ImageView) itemView.findViewById(R.id.profile_video_call);
			commonImage = (ImageView) itemView.findViewById(R.id.commonImage);
			profileRoot = (RelativeLayout) itemView.findViewById(R.id.user_profile_id);

			callButton.setOnClickListener(clickListener);
			callButton.setOnLongClickListener(longClickListener);
			videoCallButton.setOnClickListener(clickListener);
			commonImage.setOnClickListener(clickListener);

		}
		public ImageView getCommonImage() { return commonImage; }
		public ImageView getCallButton() { return callButton; }
		public TextView getTitleView() { return titleView; }
		public TextView getValueView() { return valueView; }
		public ImageView getVideoCallButton() { return videoCallButton; }
	}

	/**
	 * Holds the header views. It reads the adapter's context for the photo's content description,
	 * so it can only be built through an adapter instance.
	 */
	class HeaderViewHolder extends RecyclerView.ViewHolder {
		private ImageView photoView;
		private TextView nameView;
		private TextView tagView;
		private TextView presenceView;
		private View presenceIcon;
		private TextView locationView;
		private View moodPanel;
		private TextView moodView;
		private View presenceRoot;
		private View headerPart1;
		public HeaderViewHolder(View itemView){
			super(itemView);
			photoView = (ImageView) itemView.findViewById(R.id.userPhoto);
			// The content description is set once, when the holder is built, so it is the same for
			// every contact.
			photoView.setContentDescription(context.getString(R.string.contact_profile_photo));
			nameView = (TextView) itemView.findViewById(R.id.userName);
			tagView = (TextView) itemView.findViewById(R.id.tagName);
			presenceView = (TextView) itemView.findViewById(R.id.presence);
			presenceIcon = itemView.findViewById(R.id.presence_icon);
			locationView = (TextView) itemView.findViewById(R.id.location);
			moodPanel 	 = itemView.findViewById(R.id.mood_panel);
			moodView 	 = (TextView) itemView.findViewById(R.id.mood);
			presenceRoot = itemView.findViewById(R.id.presence_root);
			headerPart1 = itemView.findViewById(R.id.list_header_part1);
		}

		public View getMoodPanel() { return moodPanel; }
		public TextView getMoodView() { return moodView; }
		public TextView getNameView() { return nameView; }
		public TextView getTagView() { return tagView; }
		public TextView getPresenceView() { return presenceView; }
		public TextView getLocationView() { return locationView; }
		public ImageView getPhotoView() { return photoView; }
		public View getPresenceIcon() { return presenceIcon;}
		public View getPresenceRoot() { return presenceRoot;}
	}

	//===========================================================================
}
