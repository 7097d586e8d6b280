/*
 * Feeds a RecyclerView from a shared list of chat items. Each item is either a message (text or
 * attachment, inbound or outbound) or a room-info row. getItemViewType packs direction, content
 * kind and row kind into bit flags. onCreateViewHolder decodes those flags to pick a layout and
 * holder, and onBindViewHolder casts the item and fills the holder through the balloon, text and
 * avatar helpers. The highlighted row that shows its timestamp lives in one shared field, which
 * click handlers change before asking for re-binds. A lazily created receiver re-binds a visible
 * row when a broadcast names that row's first attachment.
 */
package org.belrito.iris.adapter;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.belrito.android.log.AppLogger;
import com.belrito.android.umslibrary.model.MUCParticipant;
import com.ikusicloud.SmartParrot.R;

import java.util.List;

import org.belrito.iris.chat.AttachmentChatHolder;
import org.belrito.iris.chat.BroadcastChatHolder;
import org.belrito.iris.chat.ChatItemHolder;
import org.belrito.iris.chat.RoomInfoHolder;
import org.belrito.iris.core.ContactsManager;
import org.belrito.iris.customviews.AvatarDrawable;
import org.belrito.iris.customviews.StyledTextFactory;
import org.belrito.iris.datamodel.db.AttachmentBean;
import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.datamodel.db.MUCInfo;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.interfaces.ChatItem;
import org.belrito.iris.image.ImageLoadManager;
import org.belrito.iris.util.Branding;
import org.belrito.iris.util.IrisUtils;
import org.belrito.iris.util.TelLinkMovement;
import org.belrito.iris.util.TimeFormatter;

public class ChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	private static final String LOG_TAG = AttachmentChatHolder.class.getName();

	/**
	 * Held by reference, so the caller's list and this adapter see the same items. A null list
	 * makes the adapter report zero rows.
	 */
	private List<ChatItem> messages;
	/**
	 * Position of the single row whose timestamp is shown, or -1 when no row is highlighted.
	 * bindMessageText reads it and its click listener rewrites it.
	 */
	private int highlightPosition = -1;
	/**
	 * When null or empty, no match is highlighted. Otherwise only the first case-insensitive match
	 * in each message body is marked.
	 */
	private String searchQuery;
	private StyledTextFactory avatarFactory;
	private LayoutInflater inflater;
	private OnClickListener clickListener;
	private Context context;
	private ContactsManager contactManager;
	private Animation balloonPendingFadeIn;
	private Animation balloonDoneFadeIn;
	private Handler handler = new Handler();
	private Activity activity;
	private BroadcastReceiver attachmentReceiver;
	private RecyclerView recyclerView;

	/**
	 * The context must be an Activity because it is cast to one here. Stable ids are switched on,
	 * but getItemId returns the position, so an id follows a row slot rather than a particular
	 * message.
	 */
	public ChatAdapter(Context context, int textViewResourceId, List<ChatItem> objects, String searchQuery, OnClickListener onClickListener, RecyclerView recyclerView) {
		activity = (Activity) context;
		this.context = context;
		messages = objects;
		this.searchQuery = searchQuery;
		this.avatarFactory = new StyledTextFactory(context);
		contactManager = ContactsManager.getInstance();
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		clickListener = onClickListener;
		balloonPendingFadeIn = AnimationUtils.loadAnimation(context, R.anim.balloon_pending_fade_in);
		balloonDoneFadeIn = AnimationUtils.loadAnimation(context, R.anim.balloon_done_fade_in);
		setHasStableIds(true);
		this.recyclerView = recyclerView;
	}

	/**
	 * Returns null only when there is no list. A position outside the list raises the List's
	 * IndexOutOfBoundsException, so callers must stay within getItemCount.
	 */
	public ChatItem getItem(int position) {
		ChatItem retVal = null;
		if (messages != null) {
			retVal = messages.get(position);
		}

		return retVal;
	}

	/**
	 * Reverses the bits from getItemViewType. For example, an outbound attachment is 2|0x20|0x2000
	 * = 0x2022: bit 1 is clear, so the outgoing layout is used with chatType 2, bit 0x10 is clear
	 * and bit 0x20 is set, so an AttachmentChatHolder is built. Every type getItemViewType
	 * produces carries 0x2000 or 0x1000.
	 */
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = null;
		RecyclerView.ViewHolder viewHolder = null;
		if ((viewType & 0x2000) == 0x2000) {
			int chatType = 1;
			if ((viewType & 1) == 1) {
				view = inflater.inflate(R.layout.chat_incoming, null, false);
			} else {
				chatType = 2;
				view = inflater.inflate(R.layout.chat_outgoing, null, false);
			}
			if((viewType & 0x10) == 0x10) {
				viewHolder= new BroadcastChatHolder(view, chatType);
			} else if((viewType & 0x20) == 0x20) {
				// Attachment sizes come from the list width. With a width of 1080 px, the image
				// width and bubble height are 648 px and the download area is 1080*26/100 = 280 px
				// after integer division. The RecyclerView must already be laid out, or the width
				// is 0.
				int imageWidth = recyclerView.getWidth() * 60 / 100;
				int bubbleHeight = recyclerView.getWidth() * 60 / 100;
				int downloadLayoutHeight = recyclerView.getWidth() * 26 / 100;
				viewHolder = new AttachmentChatHolder(view, chatType, imageWidth, bubbleHeight, downloadLayoutHeight);
			}
		} else if ((viewType & 0x1000) == 0x1000) {
			view = inflater.inflate(R.layout.room_info, null, false);
			viewHolder= new RoomInfoHolder(view);
		}

		return viewHolder;
	}


	/**
	 * The branch is chosen by the holder's type bits, which getItemViewType derived from this same
	 * item. The casts to MessageBean or MUCInfo therefore match the holder that was created.
	 */
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		final int itemViewType = holder.getItemViewType();
		final int position1 = position;
		ChatItem detail = getItem(position);

		if(isMessage(detail)) {
			if((itemViewType & 0x10) == 0x10) {
				final BroadcastChatHolder chatMessageViewHolder = (BroadcastChatHolder) holder;
				boolean isOutboundMessage = false;
				if (chatMessageViewHolder.getChatType() == 2) {
					isOutboundMessage = true;
				}
				// The error icon exists only in the outgoing layout, so the null check also covers
				// holders without one.
				if(isOutboundMessage && chatMessageViewHolder.getErrorImage() != null) {
					chatMessageViewHolder.getErrorImage().setVisibility(View.GONE);
					// For status 8 the icon carries the message as its tag, so the shared click
					// listener can tell which message was tapped. The balloon's right-alignment
					// rule is then removed so it sits beside the icon. Because holders are
					// recycled, the else branch must put the rule back.
					if (((MessageBean) detail).getMsgStatus() == 8) {
						chatMessageViewHolder.getErrorImage().setVisibility(View.VISIBLE);
						chatMessageViewHolder.getErrorImage().setOnClickListener(clickListener);
						chatMessageViewHolder.getErrorImage().setTag(detail);
						((RelativeLayout.LayoutParams) chatMessageViewHolder.getMessageRoot().getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
					} else {
						((RelativeLayout.LayoutParams)chatMessageViewHolder.getMessageRoot().getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					}
				}
				bindBalloonVisibility((MessageBean) detail, chatMessageViewHolder, isOutboundMessage);
				setBalloonBackground((MessageBean) detail, chatMessageViewHolder, isOutboundMessage);
				bindMessageText((MessageBean) detail, chatMessageViewHolder, position1, isOutboundMessage);

				hideExtraInfo((MessageBean) detail, chatMessageViewHolder, isOutboundMessage);
			} else if((itemViewType & 0x20) == 0x20) {
				final AttachmentChatHolder chatImageViewHolder = (AttachmentChatHolder) holder;
				boolean isOutboundMessage = false;
				if(chatImageViewHolder.getChatType() == 2) {
					isOutboundMessage = true;
				}
				// As in the text branch, the error icon is reset to GONE first, and only the
				// status 8 path shows it.
				if (isOutboundMessage && chatImageViewHolder.getErrorImage() != null) {
					chatImageViewHolder.getErrorImage().setVisibility(View.GONE);
					if (((MessageBean) detail).getMsgStatus() == 8) {
						chatImageViewHolder.getErrorImage().setVisibility(View.VISIBLE);
						chatImageViewHolder.getErrorImage().setOnClickListener(clickListener);
						chatImageViewHolder.getErrorImage().setTag(detail);
						((RelativeLayout.LayoutParams)chatImageViewHolder.getMessageRoot().getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
					} else {
						((RelativeLayout.LayoutParams)chatImageViewHolder.getMessageRoot().getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					}
				}
				// The attachment image stores the message under R.id.data, while the download icon
				// stores it as its plain tag for the click listener.
				if(chatImageViewHolder.getAttachmentImage() != null)
					chatImageViewHolder.getAttachmentImage().setTag(R.id.data, detail);
				if(chatImageViewHolder.getDownloadIcon() != null) {
					chatImageViewHolder.getDownloadIcon().setOnClickListener(clickListener);
					chatImageViewHolder.getDownloadIcon().setTag(detail);
				}
				bindBalloonVisibility((MessageBean) detail, chatImageViewHolder, isOutboundMessage);
				setBalloonBackgroundNoPadding((MessageBean) detail, chatImageViewHolder, isOutboundMessage);
				// Only the first attachment is shown. A message whose attachment list is empty
				// still gets a holder and background but no bind call here.
				List<AttachmentBean> attachmentList = ((MessageBean) detail).getAttachments();
				if (attachmentList != null && attachmentList.size() != 0) {
					AttachmentBean attachmentBean = attachmentList.get(0);
					chatImageViewHolder.bind(attachmentBean, clickListener, isOutboundMessage);
				}
			}
		} else {
			RoomInfoHolder viewHolder = (RoomInfoHolder) holder;
			viewHolder.setRoomInfo((MUCInfo) detail);
		}
	}

	/**
	 * Returning the position means inserting or removing items shifts the ids of every later row.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	/** Redraws the rows from the items the adapter holds. */
	public void refreshItems() {
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		// Zero when no list was given, which matches getItem returning null in that case.
		int retVal = 0;
		if (messages != null) {
			retVal = messages.size();
		}
		return retVal;
	}

	/**
	 * instanceof is false for null, so a missing item counts as a non-message.
	 */
	private boolean isMessage(ChatItem messageViewBean) {
		boolean isMessage = false;
		if (messageViewBean instanceof MessageBean) {
			isMessage = true;
		}
		return isMessage;
	}

	// View type bits: 1 inbound / 2 outbound, 0x10 text / 0x20 attachment, 0x2000 message, 0x1000 room info
	@Override
	public int getItemViewType(int position) {
		// A position at or past the end leaves detail null. Such a row falls through to the
		// room-info type 0x1000 instead of failing.
		int type = 0;
		ChatItem detail = null;
		if (messages != null && messages.size() > position) {
			detail = getItem(position);
		}
		// Inbound text gives 1|0x10|0x2000 = 0x2011, and outbound text gives 2|0x10|0x2000 =
		// 0x2012.
		if (isMessage(detail)) {
			boolean isOutboundMessage = IrisUtils.isOutboundMessage((MessageBean) detail);
			if (isOutboundMessage) {
				type = 2;
			} else {
				type = 1;
			}
			// A message is treated as an attachment when it has at least one attachment. Otherwise
			// it is text, so a message never carries both 0x10 and 0x20.
			if(((MessageBean) detail).getAttachments() != null && ((MessageBean) detail).getAttachments().size() > 0) {
				type = type | 0x20;
			} else {
				type = type | 0x10;
			}
			type = type | 0x2000;
		} else {
			type = 0x1000;
		}

		return type;
	}

	/**
	 * On every bind, whatever the message, the broadcast icon view is kept hidden.
	 */
	private void hideExtraInfo(MessageBean detail, BroadcastChatHolder viewHolder, boolean outboundMessage) {
		detail.getType();
		viewHolder.getBroadcastIcon().setVisibility(View.GONE);
	}

	private void bindMessageText(MessageBean detail, final BroadcastChatHolder viewHolder, final int position, boolean isOutboundMessage) {

		// Entities in the body are decoded before searching, so the query is matched against the
		// text the user actually sees.
		String message = IrisUtils.decodeHtmlEntities(detail.getBody());

		// Three outcomes follow. A match is highlighted, a non-matching broadcast or alert gets
		// only the icon prefix, and anything else is plain text.
		if (!TextUtils.isEmpty(searchQuery)) {

			int index = message.toLowerCase().indexOf(searchQuery.toLowerCase());

			if (index >= 0) {
				Spannable sb = new SpannableString(message);
				// Broadcast and alert bodies get an "[Image] " prefix, which is 8 characters, so
				// the match index moves by 8. Body "hello world" with query "world" matches at 6
				// and is highlighted from 14 to 19 in the prefixed text.
				if("groupbroadcast".equalsIgnoreCase(detail.getType()) || "groupalert".equalsIgnoreCase(detail.getType())) {
					String tempMessage = "[Image] " + message;
					index = index + "[Image] ".length();
					sb = new SpannableString(tempMessage);
					sb = applyBroadcastIcon(sb, isOutboundMessage);
				}

				// All three spans share the same range of the query's length. Only the first
				// occurrence, from indexOf, is styled.
				sb.setSpan(new BackgroundColorSpan(Branding.resolveColor(context, android.R.color.holo_blue_dark)), index, index + searchQuery.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				sb.setSpan(new ForegroundColorSpan(Branding.resolveColor(context, R.color.PrimaryText)), index, index + searchQuery.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				sb.setSpan(new StyleSpan(Typeface.BOLD), index, index + searchQuery.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				viewHolder.getMessageText().setText(sb);
			} else if("groupbroadcast".equalsIgnoreCase(detail.getType()) || "groupalert".equalsIgnoreCase(detail.getType())) {
				String tempMessage = "[Image] " + message;
				Spannable sb = new SpannableString(tempMessage);
				viewHolder.getMessageText().setText(applyBroadcastIcon(sb, isOutboundMessage));
			} else {
				viewHolder.getMessageText().setText(message);
			}
		} else {

			if("groupbroadcast".equalsIgnoreCase(detail.getType()) || "groupalert".equalsIgnoreCase(detail.getType())) {
				String tempMessage = "[Image] " + message;
				Spannable sb = new SpannableString(tempMessage);
				viewHolder.getMessageText().setText(applyBroadcastIcon(sb, isOutboundMessage));
			} else {
				viewHolder.getMessageText().setText(message);
			}
		}

		// Links are added after the text and spans are set, so web, mail, phone and map patterns
		// in the final text become clickable.
		Linkify.addLinks(viewHolder.getMessageText(), Linkify.ALL);
		viewHolder.getMessageText().setMovementMethod(new TelLinkMovement(activity, viewHolder.getMessageRoot(), viewHolder.getTimestamp()));

		Long timestamp = detail.getCreatedTs();
		if (timestamp != null) {
			viewHolder.getTimestamp().setText(TimeFormatter.formatTimestamp(context, timestamp));
		}

		// Only the row matching highlightPosition shows its timestamp. The click listener below
		// depends on this re-bind check to hide the previous row's timestamp.
		if(highlightPosition == position) {
			viewHolder.getTimestamp().setVisibility(View.VISIBLE);
		} else {
			viewHolder.getTimestamp().setVisibility(View.GONE);
		}

		// The gap label is hidden first because the holder may be recycled from a row that showed
		// one.
		viewHolder.getTimestampGap().setVisibility(View.GONE);
		// The test position-1 > 0 means only rows from index 2 onward are compared with the
		// previous row. A gap label appears only when that previous item is also a message.
		if(position-1 > 0) {
			ChatItem messageViewBean = getItem(position-1);
			// Check if the previous item also in the message stream.
			if((messageViewBean.getViewType() & 0x2000) == 0x2000) {
				// 3600000 ms is one hour. A previous message at 10:00 and this one at 11:30 differ
				// by 5400000, so the label shows this message's time.
				if (detail.getCreatedTs() - ((MessageBean) messageViewBean).getCreatedTs() > 3600000) {
					viewHolder.getTimestampGap().setText(TimeFormatter.formatTimestamp(context, timestamp));
					viewHolder.getTimestampGap().setVisibility(View.VISIBLE);
					if("groupalias".equalsIgnoreCase(detail.getType())) {
						viewHolder.getTimestampGap().setTextIsSelectable(true);
					}
				} else {
					viewHolder.getTimestampGap().setVisibility(View.GONE);
				}
			}
		}

		// The listener captures the bind-time position. It toggles this row's timestamp, re-binds
		// the previously highlighted row so its timestamp hides, and re-binds this row.
		viewHolder.getMessageRoot().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// When the timestamp was hidden, this row becomes the highlighted one and is
				// scrolled into view. When it was shown, the highlight is cleared to -1.
				if(viewHolder.getTimestamp().getVisibility() != View.VISIBLE) {
					viewHolder.getTimestamp().setVisibility(View.VISIBLE);
					notifyItemChanged(highlightPosition);
					highlightPosition = position;
					recyclerView.scrollToPosition(position);
				}
				else {
					notifyItemChanged(highlightPosition);
					viewHolder.getTimestamp().setVisibility(View.GONE);
					highlightPosition = -1;
				}
				notifyItemChanged(position);
			}
		});
	}

	/**
	 * Covers the first 7 characters, "[Image]", with an image span. The space after them stays as
	 * text, which separates the icon from the body.
	 */
	private Spannable applyBroadcastIcon(Spannable sb, final boolean isOutgoingMessage) {
		DynamicDrawableSpan span = new DynamicDrawableSpan(DynamicDrawableSpan.ALIGN_BOTTOM) {
			@Override
			public Drawable getDrawable() {
				Drawable drawable = ContextCompat.getDrawable(ChatAdapter.this.context, R.drawable.broadcast_icon);
				if (drawable != null) {
					// The drawable is mutated before tinting so the tint stays on this copy and
					// the shared resource is left unchanged. The tint colour follows the balloon
					// direction.
					drawable = drawable.mutate();
					if(isOutgoingMessage)
						IrisUtils.tintDrawable(drawable, R.color.OutgoingChatBalloonText);
					else
						IrisUtils.tintDrawable(drawable, R.color.IncomingChatBalloonText);
					// Bounds are set to the drawable's intrinsic size because the span measures
					// and draws with those bounds.
					drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
				}
				return drawable;
			}
		};
		// The indices assume the text starts with "[Image]", which every caller adds before
		// calling.
		sb.setSpan(span, 0, "[Image]".length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		return sb;

	}

	/**
	 * The sender name is hidden by default because holders are recycled. Outbound rows never show
	 * an avatar.
	 */
	private void bindBalloonVisibility(MessageBean detail, ChatItemHolder viewHolder, boolean isOutboundMessage) {
		viewHolder.getSenderName().setVisibility(View.GONE);
		if (isOutboundMessage) {
			viewHolder.getChatProfile().setVisibility(View.GONE);
		} else {
			// Position 1 is the value setBalloonBackground maps to the start balloon. Only that
			// row shows an avatar, plus the sender name for types other than "chat".
			if ((detail).getBalloonPosition() == 1) {
				viewHolder.getChatProfile().setVisibility(View.VISIBLE);

				if (!(detail).getType().equalsIgnoreCase("chat")) {
					viewHolder.getSenderName().setVisibility(View.VISIBLE);
					viewHolder.getSenderName().setTextColor(Branding.resolveColor(context, R.color.ChatPrimaryText));
				}

				if("groupalias".equalsIgnoreCase(detail.getType())) {
					viewHolder.getSenderName().setTextIsSelectable(true);
				} else {
					viewHolder.getSenderName().setTextIsSelectable(false);
				}
				bindAvatar(detail, viewHolder);
			}
			else {
				// INVISIBLE rather than GONE keeps the avatar's space, so later balloons in the
				// run stay aligned with the first one.
				viewHolder.getChatProfile().setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Resolves a jid, looks up a contact for the name and initials, then shows an initials
	 * drawable while the image for that jid loads.
	 */
	private void bindAvatar(MessageBean detail, ChatItemHolder viewHolder) {
		String type = detail.getType();
		String jid = null;

		// For group types the participant identifies the sender, with the from address as a
		// fallback when the participant is empty.
		if (type.equalsIgnoreCase("groupchat") || type.equalsIgnoreCase("groupchatad")) {
			if (TextUtils.isEmpty(detail.getParticipant())) {
				jid = detail.getFrom();
			} else {
				jid = detail.getParticipant();
			}

		} else {
			jid = detail.getFrom();
		}

		Contact contact = null;
		if(jid != null)
			contact = contactManager.getContactByImpId(jid);

		String contactName = null;
		String initials;
		String firstName = null, lastName = null;

		// Name fallbacks run in order: the display name, then a name built from the contact
		// record, then the resolved id.
		if (contact != null) {
			if(TextUtils.isEmpty(contact.getDisplayName())) {
				contactName = IrisUtils.getDisplayNameForDbContact(contact);
			} else {
				contactName = contact.getDisplayName();
			}
			if (TextUtils.isEmpty(contactName)) {
				contactName = contact.getResolvedImpId();
			}
		} else {
			// With no contact, the jid stands in as the first name for initials. contactName stays
			// null unless a group guest supplies names, and a null name leaves the label empty.
			firstName = jid;

			if (type.equalsIgnoreCase("groupchat") || type.equalsIgnoreCase("groupchatad")) {

				MUCParticipant mucParticipant = new MUCParticipant();
				mucParticipant.setNickname(jid);

				// A throwaway participant is built from the jid only to ask whether that nickname
				// marks a guest. If so, the guest names stored on the message replace the jid.
				if(mucParticipant.isGuest())
				{
					firstName  = detail.getGuestFirst();
					lastName = detail.getGuestLast();
					contactName = IrisUtils.composeSortedName(firstName, lastName);
				}
			}
		}
		viewHolder.getSenderName().setText(contactName);



		// Initials come from the contact when one was found, otherwise from the names gathered
		// above.
		if (contact != null) {
			initials = IrisUtils.getInitialsFromDbContact(contact);
		} else {
			initials = IrisUtils.getInitialsFromNames(firstName, lastName);
		}

		// The initials drawable is passed to the image loader as the image shown for this jid
		// until or unless a real avatar replaces it.
		final AvatarDrawable avatarDrawable = avatarFactory.createStyledText(context.getResources().getDimensionPixelSize(R.dimen.FixedMediumStyle), initials, Color.WHITE, 1);

		ImageLoadManager.getInstance(context).displayImage(jid, avatarDrawable, viewHolder.getChatProfile());

		viewHolder.getChatProfile().setTag(detail);
		viewHolder.getChatProfile().setOnClickListener(clickListener);
		// SMS messages get a fixed tinted user icon set after the image request.
		if(type.equalsIgnoreCase("SMS")) {
			Drawable drawable = IrisUtils.getTintedDrawable(R.drawable.avatar_user, R.color.PrimaryBackground);
			viewHolder.getChatProfile().setImageDrawable(drawable);
		}
	}

	/**
	 * balloonPosition picks the start (1), middle (2) or end shape, and the divider shows only for
	 * the start. For outbound rows, status 8 picks the pending drawable and status 16 plays the
	 * pending fade-in on the normal one.
	 */
	private void setBalloonBackground(MessageBean detail, ChatItemHolder viewHolder, boolean isOutboundMessage) {
		if (isOutboundMessage) {
			if ((detail).getBalloonPosition() == 1) {
				if ((detail).getMsgStatus() == 16) {
					viewHolder.getMessageRoot().setBackgroundResource(R.drawable.outgoing_chat_start_balloon);
					viewHolder.getMessageRoot().startAnimation(balloonPendingFadeIn);
				} else if ((detail).getMsgStatus() == 8) {
					viewHolder.getMessageRoot().setBackgroundResource(R.drawable.outgoing_chat_start_balloon_pending);
				} else {
					viewHolder.getMessageRoot().setBackgroundResource(R.drawable.outgoing_chat_start_balloon);
				}
				viewHolder.getDivider().setVisibility(View.VISIBLE);
			} else if ((detail).getBalloonPosition() == 2) {
				if ((detail).getMsgStatus() == 16) {
					viewHolder.getMessageRoot().setBackgroundResource(R.drawable.outgoing_chat_middle_balloon);
					viewHolder.getMessageRoot().startAnimation(balloonPendingFadeIn);
				} else if ((detail).getMsgStatus() == 8) {
					viewHolder.getMessageRoot().setBackgroundResource(R.drawable.outgoing_chat_middle_balloon_pending);
				} else {
					viewHolder.getMessageRoot().setBackgroundResource(R.drawable.outgoing_chat_middle_balloon);
				}
				viewHolder.getDivider().setVisibility(View.GONE);
			} else {
				if ((detail).getMsgStatus() == 16) {
					viewHolder.getMessageRoot().setBackgroundResource(R.drawable.outgoing_chat_end_balloon);
					viewHolder.getMessageRoot().startAnimation(balloonPendingFadeIn);
				} else if ((detail).getMsgStatus() == 8) {
					viewHolder.getMessageRoot().setBackgroundResource(R.drawable.outgoing_chat_end_balloon_pending);
				} else {
					viewHolder.getMessageRoot().setBackgroundResource(R.drawable.outgoing_chat_end_balloon);

				}
				viewHolder.getDivider().setVisibility(View.GONE);
			}
			// After the shape is chosen, Branding colours the balloon. Outbound SMS uses the
			// primary background colour instead of the outgoing balloon colour.
			if ((detail).getType().equalsIgnoreCase("SMS")) {
				Branding.setViewColor(context, viewHolder.getMessageRoot(), R.color.PrimaryBackground);
			} else {
				Branding.setViewColor(context, viewHolder.getMessageRoot(), R.color.OutgoingChatBalloonBackground);
			}
		} else {
			if ((detail).getBalloonPosition() == 1) {
				viewHolder.getMessageRoot().setBackgroundResource(R.drawable.incoming_chat_start_balloon);
				viewHolder.getDivider().setVisibility(View.VISIBLE);
			} else if ((detail).getBalloonPosition() == 2) {
				viewHolder.getMessageRoot().setBackgroundResource(R.drawable.incoming_chat_middle_balloon);
				viewHolder.getDivider().setVisibility(View.GONE);
			} else {
				viewHolder.getMessageRoot().setBackgroundResource(R.drawable.incoming_chat_end_balloon);
				viewHolder.getDivider().setVisibility(View.GONE);
			}
			Branding.setViewColor(context, viewHolder.getMessageRoot(), R.color.IncomingChatBalloonBackground);
		}
	}

	/**
	 * Works like setBalloonBackground but uses the no-padding drawables for attachments. It also
	 * stores the chosen resource id under R.id.balloon_background so other code can read it back.
	 * Status 16 starts no animation here.
	 */
	private void setBalloonBackgroundNoPadding(MessageBean detail, ChatItemHolder viewHolder, boolean isOutboundMessage) {
		if (isOutboundMessage) {
			if ((detail).getBalloonPosition() == 1) {
				if ((detail).getMsgStatus() == 16) {
					viewHolder.getMessageRoot().setTag(R.id.balloon_background, R.drawable.outgoing_chat_start_balloon_nopadding);
					viewHolder.getMessageRoot().setBackgroundResource(R.drawable.outgoing_chat_start_balloon_nopadding);
				} else if ((detail).getMsgStatus() == 8) {
					viewHolder.getMessageRoot().setTag(R.id.balloon_background, R.drawable.outgoing_chat_start_balloon_pending_nopadding);
					viewHolder.getMessageRoot().setBackgroundResource(R.drawable.outgoing_chat_start_balloon_pending_nopadding);
				} else {
					viewHolder.getMessageRoot().setTag(R.id.balloon_background, R.drawable.outgoing_chat_start_balloon_nopadding);
					viewHolder.getMessageRoot().setBackgroundResource(R.drawable.outgoing_chat_start_balloon_nopadding);
				}
				viewHolder.getDivider().setVisibility(View.VISIBLE);
			} else if ((detail).getBalloonPosition() == 2) {
				if ((detail).getMsgStatus() == 16) {
					viewHolder.getMessageRoot().setTag(R.id.balloon_background, R.drawable.outgoing_chat_middle_balloon_nopadding);
					viewHolder.getMessageRoot().setBackgroundResource(R.drawable.outgoing_chat_middle_balloon_nopadding);
				} else if ((detail).getMsgStatus() == 8) {
					viewHolder.getMessageRoot().setTag(R.id.balloon_background, R.drawable.outgoing_chat_middle_balloon_pending_nopadding);
					viewHolder.getMessageRoot().setBackgroundResource(R.drawable.outgoing_chat_middle_balloon_pending_nopadding);
				} else {
					viewHolder.getMessageRoot().setTag(R.id.balloon_background, R.drawable.outgoing_chat_middle_balloon_nopadding);
					viewHolder.getMessageRoot().setBackgroundResource(R.drawable.outgoing_chat_middle_balloon_nopadding);
				}
				viewHolder.getDivider().setVisibility(View.GONE);
			} else {
				if ((detail).getMsgStatus() == 16) {
					viewHolder.getMessageRoot().setTag(R.id.balloon_background, R.drawable.outgoing_chat_end_balloon_nopadding);
					viewHolder.getMessageRoot().setBackgroundResource(R.drawable.outgoing_chat_end_balloon_nopadding);
				} else if ((detail).getMsgStatus() == 8) {
					viewHolder.getMessageRoot().setTag(R.id.balloon_background, R.drawable.outgoing_chat_end_balloon_pending_nopadding);
					viewHolder.getMessageRoot().setBackgroundResource(R.drawable.outgoing_chat_end_balloon_pending_nopadding);
				} else {
					viewHolder.getMessageRoot().setTag(R.id.balloon_background, R.drawable.outgoing_chat_end_balloon_nopadding);
					viewHolder.getMessageRoot().setBackgroundResource(R.drawable.outgoing_chat_end_balloon_nopadding);
				}
				viewHolder.getDivider().setVisibility(View.GONE);
			}
			if ((detail).getType().equalsIgnoreCase("SMS")) {
				Branding.setViewColor(context, viewHolder.getMessageRoot(), R.color.PrimaryBackground);
			} else {
				Branding.setViewColor(context, viewHolder.getMessageRoot(), R.color.OutgoingChatBalloonBackground);
			}
		} else {
			if ((detail).getBalloonPosition() == 1) {
				viewHolder.getMessageRoot().setTag(R.id.balloon_background, R.drawable.incoming_chat_start_balloon_nopadding);
				viewHolder.getMessageRoot().setBackgroundResource(R.drawable.incoming_chat_start_balloon_nopadding);
				viewHolder.getDivider().setVisibility(View.VISIBLE);
			} else if ((detail).getBalloonPosition() == 2) {
				viewHolder.getMessageRoot().setTag(R.id.balloon_background, R.drawable.incoming_chat_middle_balloon_nopadding);
				viewHolder.getMessageRoot().setBackgroundResource(R.drawable.incoming_chat_middle_balloon_nopadding);
				viewHolder.getDivider().setVisibility(View.GONE);
			} else {
				viewHolder.getMessageRoot().setTag(R.id.balloon_background, R.drawable.incoming_chat_end_balloon_nopadding);
				viewHolder.getMessageRoot().setBackgroundResource(R.drawable.incoming_chat_end_balloon_nopadding);
				viewHolder.getDivider().setVisibility(View.GONE);
			}
			Branding.setViewColor(context, viewHolder.getMessageRoot(), R.color.IncomingChatBalloonBackground);
		}
	}


	/**
	 * Appends to the shared list without notifying the RecyclerView. Callers must follow with
	 * refreshItems or another notify call. With no list, nothing happens.
	 */
	public void addMessages(List<ChatItem> data) {
		if (messages != null) {
			messages.addAll(data);
		}
	}

	/**
	 * Empties the shared list in place, so the caller's list is cleared too. As with addMessages,
	 * no notification is sent.
	 */
	public void clearMessages() {
		if (messages != null) {
			messages.clear();
		}
	}

	/**
	 * Created on first call and then reused, so registering and unregistering the receiver work on
	 * the same instance.
	 */
	public BroadcastReceiver getAttachmentReceiver() {
		if(attachmentReceiver == null)
			attachmentReceiver = new AttachmentProgressReceiver();
		return attachmentReceiver;
	}

	/**
	 * On each broadcast, looks for the visible row whose first attachment has the broadcast id,
	 * refreshes that attachment and re-binds only that row.
	 */
	public class AttachmentProgressReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String attachmentId = intent.getStringExtra("attachmentId");
			LinearLayoutManager layoutManager =(LinearLayoutManager)recyclerView.getLayoutManager();
			// The layout manager must be a LinearLayoutManager because it is cast to one. When
			// nothing is visible, both positions are -1, and the i >= 0 check ends the loop at
			// once.
			int start =  layoutManager.findFirstVisibleItemPosition();
			int end = layoutManager.findLastVisibleItemPosition();
			// The range is inclusive, so with rows 3 to 7 visible, positions 3 through 7 are
			// checked.
			for(int i= start; i < end+1 && i >= 0; i++) {
				ChatItem bean = getItem(i);
				if(isMessage(bean)) {
					if(((MessageBean)bean).getAttachments() != null && ((MessageBean) bean).getAttachments().size() > 0) {
						AttachmentBean attachmentBean = ((MessageBean) bean).getAttachments().get(0);
						// Ids are compared case-insensitively. The loop stops at the first match,
						// so at most one row is refreshed per broadcast.
						if(attachmentBean.getAttachmentId().equalsIgnoreCase(attachmentId)) {
							AppLogger.logDebug(LOG_TAG, "Notifiying Progress " + attachmentId);
							((MessageBean) bean).getAttachments().get(0).refresh();
							notifyItemChanged(i);
							break;
						}
					}
				}
			}
		}
	}
}
