/*
 * Shows a settings screen as a RecyclerView list of PreferenceItem rows. Each item's type picks
 * one layout and holder in onCreateViewHolder, and onBindViewHolder then fills that holder from
 * the item. The adapter keeps shared state across binds: text watchers keyed per row, which edit
 * field had focus and its selection, and the row last swiped open. Changes flow back in three
 * ways: typed text is written into the item's status, switch toggles go to the listener set by
 * setSwitchListener, and swipe-delete clicks go to the listener set by setItemClickListener.
 */
package org.belrito.iris.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrito.android.umslibrary.model.PreferenceItem;
import com.ikusicloud.SmartParrot.R;
import com.malinskiy.superrecyclerview.swipe.SwipeLayout;

import org.belrito.iris.util.IrisUtils;
import org.belrito.iris.util.Branding;

import java.util.ArrayList;
import java.util.Hashtable;

public class PreferenceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context context;
    private final LayoutInflater inflater;
    private int itemCount;
    private ArrayList<PreferenceItem> items;
    private CompoundButton.OnCheckedChangeListener switchListener;
    /**
     * Text watchers keyed by the EditText id plus "_" plus the row position; created lazily on the
     * first edit-text bind and reused whenever that position is bound again.
     */
    private Hashtable<String, PreferenceTextWatcher> textWatchers;
    /**
     * Tag key of the edit field that last gained focus, or null once it loses focus; used to put
     * focus back on that row after a rebind.
     */
    private String focusedKey;
    /**
     * Cursor range captured when the field gained focus; clamped to the text length when it is
     * restored after a rebind.
     */
    private int selectionStart;
    private int selectionEnd;
    /**
     * Swipe row that most recently started opening; the next row to start opening closes it first.
     */
    private SwipeLayout currentSwipeLayout;

    /**
     * Receives clicks on the swipe delete button; the clicked view's tag holds the row's
     * PreferenceItem.
     */
    private View.OnClickListener itemClickListener;

    public void setItemClickListener(View.OnClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }


    /**
     * Holds the given list itself rather than a copy, so later edits to that list show up on the
     * next notify.
     */
    public PreferenceAdapter(Context context, ArrayList<PreferenceItem> callTypeList) {
        this.context = context;
        this.items = callTypeList;
        this.itemCount = callTypeList.size();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }



    /**
     * Gets the type of View corresponding to an item.
     *
     * @param position position of the item
     * @return the view type to distinguish different layouts
     */
    @Override
    public int getItemViewType(int position) {
        return items.get(position).getType();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any view type not listed below falls through to default and returns a null holder.
        RecyclerView.ViewHolder viewHolder = null;
        View view = null;
        // view types are bit values, some combined (1280, 1536, 1792)
        switch (viewType) {
            case 1:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.prefitem_with_label, parent, false);
                viewHolder = new LabelHolder(view);
                break;
            case 1280:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.prefitem_with_label, parent, false);
                viewHolder = new LabelHolder(view);
                break;
            case 2:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.prefitem_with_status, parent, false);
                viewHolder = new StatusHolder(view);
                break;
            case 1792:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.prefitem_with_status_ellipsize, parent, false);
                viewHolder = new StatusHolder(view);
                break;
            case 4:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.prefitem_with_edittext, parent, false);
                viewHolder = new EditTextHolder(view);
                break;
            case 16:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.prefitem_with_positivebtn, parent, false);
                viewHolder = new PositiveButtonHolder(view);
                break;
            case 32:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.prefitem_with_negativebtn, parent, false);
                viewHolder = new NegativeButtonHolder(view);
                break;
            case 8:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.prefitem_with_switch, parent, false);
                viewHolder = new SwitchHolder(view);
                break;
            case 64:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.prefitem_with_checked, parent, false);
                viewHolder = new CheckedHolder(view);
                break;
            case 1536:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.prefitem_with_checked_and_scroll, parent, false);
                viewHolder = new CheckedScrollHolder(view);
                break;
            case 128:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.prefitem_with_separator, parent, false);
                // Separators are decoration only, so screen readers skip them.
                view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                viewHolder = new SeparatorHolder(view);
                break;
            case 256:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.prefitem_subtitle, parent, false);
                viewHolder = new SubtitleHolder(view);
                break;
            case 1024:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.prefitem_with_label_multiline, parent, false);
                // Multiline labels reuse SubtitleHolder because they only need the single label
                // view.
                viewHolder = new SubtitleHolder(view);
                break;
            case 2048:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.prefitem_with_spannable_text, parent, false);
                viewHolder = new SpannableTextHolder(view);
                break;
            default:
                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The itemView is tagged with its view type so click handlers can tell rows apart without
        // looking up the item.
        final PreferenceItem bean = (PreferenceItem) getItem(position);
        int itemType = getItemViewType(position);
        holder.itemView.setTag(itemType);
        // Enabled state is applied to the whole row first; some branches below also set it on
        // individual child views.
        holder.itemView.setEnabled(bean.isEnabled());
        if (itemType == 1) {
            if (holder instanceof LabelHolder) {
                LabelHolder labelViewHolder = (LabelHolder) holder;
                labelViewHolder.labelView.setText(bean.getLabel());
            }
        } else if (itemType == 2
                || itemType == 1792) {

            if (holder instanceof StatusHolder) {
                StatusHolder labelStatusViewHolder = (StatusHolder) holder;
                labelStatusViewHolder.labelView.setText(bean.getLabel());
                // An empty sub label hides the view.
                if (!TextUtils.isEmpty(bean.getSubLabel())) {
                    labelStatusViewHolder.subLabelView.setText(bean.getSubLabel());
                    labelStatusViewHolder.subLabelView.setVisibility(View.VISIBLE);
                } else {
                    labelStatusViewHolder.subLabelView.setVisibility(View.GONE);
                }
                labelStatusViewHolder.statusView.setText(bean.getStatus());
                labelStatusViewHolder.labelView.setEnabled(bean.isEnabled());
                labelStatusViewHolder.subLabelView.setEnabled(bean.isEnabled());
                labelStatusViewHolder.statusView.setEnabled(bean.isEnabled());
            }

        } else if (itemType == 4) {

            if (holder instanceof EditTextHolder) {
                final EditTextHolder labelEdittextViewHolder = (EditTextHolder) holder;
                labelEdittextViewHolder.labelView.setText(bean.getLabel());

                // Created lazily so adapters with no edit-text rows never allocate the table.
                if (textWatchers == null) {
                    textWatchers = new Hashtable<String, PreferenceTextWatcher>();
                }
                labelEdittextViewHolder.editText.setInputType(bean.getInputType());
                // Holders are recycled across positions, so the watcher left from the previous
                // bind must come off first; otherwise typing here would also write into the item
                // at the old position.
                String previousKey = (String) labelEdittextViewHolder.editText.getTag();
                if (previousKey != null) {
                    labelEdittextViewHolder.editText.removeTextChangedListener(textWatchers.get(previousKey));
                }

                // Example: binding position 3 gives the key made of the editText id value, "_" and
                // 3, and that key is also stored as the view's tag.
                String key = String.valueOf(R.id.editText) + "_" + position;
                PreferenceTextWatcher textWatcher = textWatchers.get(key);
                // Reuses the watcher already made for this position; removing it first avoids
                // attaching the same watcher twice.
                if (textWatcher == null) {
                    textWatcher = new PreferenceTextWatcher(labelEdittextViewHolder.editText, position);
                    textWatchers.put(key, textWatcher);
                } else {
                    labelEdittextViewHolder.editText.removeTextChangedListener(textWatcher);
                }
                labelEdittextViewHolder.editText.addTextChangedListener(textWatcher);
                labelEdittextViewHolder.editText.setTag(key);
                final String keyObj = (String) labelEdittextViewHolder.editText.getTag();

                final View.OnFocusChangeListener changeListener = bean.getFocusChangeListener();
                // Records the tag key and cursor range on focus gain and clears focusedKey on
                // loss, then passes the event on to the item's own focus listener if it has one.
                labelEdittextViewHolder.editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if(hasFocus) {
                            String tempId = (String) v.getTag();
                            selectionStart = ((EditText) v).getSelectionStart();
                            selectionEnd = ((EditText) v).getSelectionEnd();
                            focusedKey = tempId;
                        } else {
                            focusedKey = null;
                        }
                        if (changeListener != null) {
                            changeListener.onFocusChange(v, hasFocus);
                        }
                    }
                });
                // The watcher is already attached, so this setText triggers afterTextChanged and
                // writes the status string back into the same item.
                labelEdittextViewHolder.editText.setText(bean.getStatus());

                // Runs when the row that held focus is rebound but its new EditText is not
                // focused, for example after notifyDataSetChanged rebuilds the row.
                if (!labelEdittextViewHolder.editText.isFocused() && focusedKey != null && focusedKey.equalsIgnoreCase
                            (keyObj)) {
                    final EditText finalEditText = labelEdittextViewHolder.editText;
                    final EditTextHolder finalLabelEdittextViewHolder = labelEdittextViewHolder;
                    // Posted so the focus and selection calls run after the current bind and
                    // layout pass instead of during it.
                    labelEdittextViewHolder.editText.post(new Runnable() {
                        @Override
                        public void run() {
                            int textLength = finalLabelEdittextViewHolder.editText.length();
                            // Clamps the saved range to the new text. Example: saved 8 to 8 with 5
                            // characters now gives setSelection(5, 5).
                            finalLabelEdittextViewHolder.editText.setSelection(Math.min(selectionStart, textLength), Math.min(selectionEnd, textLength));
                            finalLabelEdittextViewHolder.editText.requestFocus();
                            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(finalEditText, InputMethodManager.SHOW_IMPLICIT);
                        }
                    });
                }

                labelEdittextViewHolder.labelView.setVisibility(View.VISIBLE);
                // Recycled views may carry a hint from an earlier bind, so the hint is cleared
                // before the label checks below.
                labelEdittextViewHolder.editText.setHint(null);
                /**
                 * For telephone number, show the value formatted as a phone number
                 */
                if (bean.getLabel().equals(context.getString(R.string.telephone_no))) {
                    // This second setText also goes through the watcher, so the formatted number
                    // becomes the item's status.
                    labelEdittextViewHolder.editText.setText(com.belrito.android.log.UriFormatter.formatUri(bean.getStatus()));
                } else if (context.getString(R.string.webex_url_pre_text).equalsIgnoreCase(bean.getLabel())) {
                    /**
                     * For the webex url, hide the label and show it as the hint instead
                     */
                    labelEdittextViewHolder.labelView.setVisibility(View.GONE);
                    labelEdittextViewHolder.editText.setHint(bean.getLabel());
                    labelEdittextViewHolder.editText.setGravity(Gravity.LEFT);
                    labelEdittextViewHolder.editText.setEnabled(bean.isEnabled());
                    labelEdittextViewHolder.editText.setAlpha(bean.isEnabled() ? 1.0f : 0.5f);
                }

                // Only set when the item provides a listener.
                if (bean.getEditorActionListener() != null) {
                    labelEdittextViewHolder.editText.setOnEditorActionListener(bean.getEditorActionListener());
                }
            }

        } else if (itemType == 16) {
            if (holder instanceof PositiveButtonHolder) {
                PositiveButtonHolder lableWithPositiveButtonViewHolder = (PositiveButtonHolder) holder;
                lableWithPositiveButtonViewHolder.labelView.setText(bean.getLabel());
                // A non-zero extra value is used as a RelativeLayout rule verb for the label; 0
                // leaves the layout from the XML untouched.
                if (bean.getExtraValue() != 0) {
                    ViewParent parentView = lableWithPositiveButtonViewHolder.labelView.getParent();
                    if (parentView instanceof RelativeLayout) {
                        // New params replace the label's XML params entirely, so only this one
                        // rule plus full width and wrap height remain.
                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        layoutParams.addRule(bean.getExtraValue());
                        lableWithPositiveButtonViewHolder.labelView.setLayoutParams(layoutParams);
                    }
                }
            }
        } else if (itemType == 32) {

            if (holder instanceof NegativeButtonHolder) {
                NegativeButtonHolder lableWithNegativeButtonViewHolder = (NegativeButtonHolder) holder;
                lableWithNegativeButtonViewHolder.labelView.setText(bean.getLabel());
            }

        } else if (itemType == 8) {

            if (holder instanceof SwitchHolder) {
                SwitchHolder lableWithSwithViewHolder = (SwitchHolder) holder;
                lableWithSwithViewHolder.labelView.setText(bean.getLabel());
                // Stores the position under the switch id so the shared switchListener can find
                // out which item was toggled.
                lableWithSwithViewHolder.switchView.setTag(R.id.preference_slideswitch, position);
                // The listener is removed before setChecked so setting the stored state does not
                // fire switchListener as if the user toggled it; it is added back once the state
                // is set.
                lableWithSwithViewHolder.switchView.setOnCheckedChangeListener(null);
                lableWithSwithViewHolder.switchView.setChecked(bean.isSelected());
                if (bean.isEnabled()) {
                    lableWithSwithViewHolder.switchView.setEnabled(true);
                } else {
                    lableWithSwithViewHolder.switchView.setEnabled(false);
                }
                lableWithSwithViewHolder.switchView.setOnCheckedChangeListener(switchListener);
            }

        } else if (itemType == 64) {

            if (holder instanceof CheckedHolder) {
                CheckedHolder lableWithCheckedViewHolder = (CheckedHolder) holder;
                lableWithCheckedViewHolder.labelView.setText(bean.getLabel());
                // Disabled rows use the tertiary text colour in place of the primary one, since
                // the label is not disabled directly.
                if (bean.isEnabled()) {
                    lableWithCheckedViewHolder.labelView.setTextColor(Branding.resolveColor
                            (lableWithCheckedViewHolder.labelView.getContext(), R.color.PrimaryContentText));
                } else {
                    lableWithCheckedViewHolder.labelView.setTextColor(Branding.resolveColor
                            (lableWithCheckedViewHolder.labelView.getContext(), R.color.TertiaryContentText));
                }
                // The check mark is shown only for the selected item.
                if (!bean.isSelected()) {
                    lableWithCheckedViewHolder.checkView.setVisibility(View.GONE);
                } else {
                    lableWithCheckedViewHolder.checkView.setVisibility(View.VISIBLE);
                }
                // The sub label is only shown when it has text; an empty sub label hides the view.
                if (!TextUtils.isEmpty(bean.getSubLabel())) {
                    lableWithCheckedViewHolder.subLabelView.setText(bean.getSubLabel());
                    lableWithCheckedViewHolder.subLabelView.setVisibility(View.VISIBLE);
                } else {
                    lableWithCheckedViewHolder.subLabelView.setVisibility(View.GONE);
                }
            }

        } else if (itemType == 1536) {

            if (holder instanceof CheckedScrollHolder) {
                CheckedScrollHolder lableWithCheckedAndScrollViewHolder = (CheckedScrollHolder) holder;
                lableWithCheckedAndScrollViewHolder.labelView.setText(bean.getLabel());
                if (bean.isEnabled()) {
                    lableWithCheckedAndScrollViewHolder.labelView.setTextColor(Branding
                            .resolveColor(lableWithCheckedAndScrollViewHolder.labelView.getContext(),
                                    R.color.PrimaryContentText));
                }else {
                    lableWithCheckedAndScrollViewHolder.labelView.setTextColor(Branding
                            .resolveColor(lableWithCheckedAndScrollViewHolder.labelView.getContext(),
                                    R.color.TertiaryContentText));
                }
                if (!bean.isSelected()) {
                    lableWithCheckedAndScrollViewHolder.checkView.setVisibility(View.GONE);
                } else {
                    lableWithCheckedAndScrollViewHolder.checkView.setVisibility(View.VISIBLE);
                }
                if (!TextUtils.isEmpty(bean.getSubLabel())) {
                    lableWithCheckedAndScrollViewHolder.subLabelView.setText(bean.getSubLabel());
                    lableWithCheckedAndScrollViewHolder.subLabelView.setVisibility(View.VISIBLE);
                } else {
                    lableWithCheckedAndScrollViewHolder.subLabelView.setVisibility(View.GONE);
                }

                // keep only one row swiped open: close the previously opened one
                SwipeLayout layout = lableWithCheckedAndScrollViewHolder.swipeLayout;
                // Only onStartOpen does anything: it closes the remembered row with animation and
                // then records this row as the open one.
                layout.addSwipeListener(new SwipeLayout.SwipeListener() {
                    @Override
                    public void onStartOpen(SwipeLayout layout) {
                        if(currentSwipeLayout!=null){
                            currentSwipeLayout.close(true);
                        }
                        currentSwipeLayout = layout;
                    }

                    @Override
                    public void onOpen(SwipeLayout layout) {

                    }

                    @Override
                    public void onStartClose(SwipeLayout layout) {

                    }

                    @Override
                    public void onClose(SwipeLayout layout) {

                    }

                    @Override
                    public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {

                    }

                    @Override
                    public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {

                    }
                });
                // The delete button carries the row's item as its tag so itemClickListener can
                // find what to delete.
                lableWithCheckedAndScrollViewHolder.deleteButton.setTag(bean);
                lableWithCheckedAndScrollViewHolder.deleteButton.setOnClickListener(itemClickListener);
            }

        } else if (itemType == 128) {
            if (holder instanceof SeparatorHolder) {
                SeparatorHolder separatorViewHolder = (SeparatorHolder) holder;
            }

        } else if (itemType == 1280) {
            if (holder instanceof LabelHolder) {
                LabelHolder labelViewHolder = (LabelHolder) holder;
                labelViewHolder.labelView.setText(bean.getLabel());
                // setBackground exists from Jelly Bean on; older versions use
                // setBackgroundDrawable. In both cases the item's icon becomes the row background.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    holder.itemView.setBackground(bean.getIcon());
                } else {
                    holder.itemView.setBackgroundDrawable(bean.getIcon());
                }
            }
        }
        // Checked separately from the chain above; types 256 and 1024 both bind through
        // SubtitleHolder.
        if (itemType == 256 || itemType == 1024) {
            if (holder instanceof SubtitleHolder) {
                SubtitleHolder labelViewHolder = (SubtitleHolder) holder;
                labelViewHolder.labelView.setText(bean.getLabel());
            }
        }
        if (itemType == 2048) {
            if (holder instanceof SpannableTextHolder) {
                SpannableTextHolder labelSpannableTextHolder = (SpannableTextHolder) holder;
                // The disclaimer format string takes the privacy policy link text as its argument.
                String text = String.format(context.getString(R.string.email_logs_disclaimer_message) , context.getString(R.string.privacy_policy));
                SpannableString spannableString = new SpannableString(text);

                // Puts the language code into the "%(Language)" placeholder of the policy URL.
                String url = context.getString(R.string.privacy_policy_url).replace("%(Language)", context.getString(R.string.language_code));
                // With no URL the disclaimer is shown as plain text with no link.
                if(TextUtils.isEmpty(url)) {
                    labelSpannableTextHolder.labelView.setText(spannableString);
                } else {
                    final ClickableSpan clickableSpan = new ClickableSpan() {
                        @Override
                        public void onClick(View textView) {
                            // Opens the policy URL in whatever app handles ACTION_VIEW for it.
                            context.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(url)));
                        }

                        @Override
                        public void updateDrawState(TextPaint ds) {// override updateDrawState
                            super.updateDrawState(ds);
                            // Keeps the link colour but removes the default underline.
                            ds.setUnderlineText(false);
                        }
                    };

                    // The span covers the first occurrence of the link text. Example: if it starts
                    // at index 40 and is 14 characters long, the span runs from 40 to 54.
                    int startIndex = spannableString.toString().indexOf(context.getString(R.string.privacy_policy));
                    int endIndex = context.getString(R.string.privacy_policy).length();

                    spannableString.setSpan(clickableSpan, startIndex, startIndex + endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    labelSpannableTextHolder.labelView.setText(spannableString);
                    // Without LinkMovementMethod, taps on the ClickableSpan would not reach
                    // onClick.
                    labelSpannableTextHolder.labelView.setMovementMethod(LinkMovementMethod.getInstance());
                    labelSpannableTextHolder.labelView.setLinkTextColor(Branding.resolveColor(IrisUtils.getContext(), R.color.PrimaryBackground));
                }
            }
        }
    }

    /** Redraws the rows from the items the adapter holds. */
    public void refresh() {
        notifyDataSetChanged();
    }

    /** Redraws the rows from the items the adapter holds. */
    public void refreshItems() {
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Reads the size of the current list, so it follows updateItems and setItems.
        return items.size();
    }

    /**
     * Returns Object, so callers cast it to PreferenceItem, as onBindViewHolder does.
     */
    public Object getItem(int position) {
        return items.get(position);
    }

    /**
     * Attached to every switch row on bind; the row position is in the switch's tag under
     * preference_slideswitch.
     */
    public void setSwitchListener(CompoundButton.OnCheckedChangeListener slideListener) {
        this.switchListener = slideListener;
    }

    /**
     * Case-insensitive match on the label that returns the first matching item. It returns null
     * when the list is null or nothing matches, and items without a label are skipped.
     */
    public PreferenceItem findItemByLabel(String label) {
        if (items != null) {
            for (PreferenceItem item : items) {
                String itemLabel = item.getLabel();
                if (itemLabel != null
                        && itemLabel.equalsIgnoreCase(label)) {
                    return item;
                }
            }
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids change when rows move.
        return position;
    }

    /**
     * Replaces the backing list and redraws every row at once.
     */
    public void updateItems(ArrayList<PreferenceItem> updatebeanList) {
        items = updatebeanList;
        notifyDataSetChanged();
    }

    /**
     * Replaces the backing list without notifying, so visible rows keep their old content until a
     * notify call such as refresh().
     */
    public void setItems(ArrayList<PreferenceItem> callTypeList) {
        this.items = callTypeList;
    }

    /**
     * Copies every edit into the status of the item at the position it was created for, which is
     * why it must be detached before a recycled holder is bound to another row.
     */
    class PreferenceTextWatcher implements TextWatcher {

        private final EditText editText;
        private int itemPosition;

        public PreferenceTextWatcher(EditText editText, int position) {
            this.editText = editText;
            itemPosition = position;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Looks the item up by position in the current list each time, so it writes to
            // whatever item now sits at that position.
            PreferenceItem preferenceItem = (PreferenceItem) getItem(itemPosition);
            preferenceItem.setStatus(s.toString());
        }
    }

    /**
     * Holds only the label view, shared by subtitle rows and multiline label rows.
     */
    public class SubtitleHolder extends RecyclerView.ViewHolder {

        private TextView labelView;

        public SubtitleHolder(View v) {
            super(v);
            labelView = (TextView) v.findViewById(R.id.label);
        }

    }

    /**
     * Label view that receives the disclaimer text with its clickable privacy policy span.
     */
    public class SpannableTextHolder extends RecyclerView.ViewHolder {

        private TextView labelView;

        public SpannableTextHolder(View v) {
            super(v);
            labelView = (TextView) v.findViewById(R.id.label);
        }

    }

    /**
     * Holds no views; separators need no binding.
     */
    public class SeparatorHolder extends RecyclerView.ViewHolder {

        public SeparatorHolder(View v) {
            super(v);
        }

    }

    /**
     * Checked row that also has a swipe layout revealing a delete button.
     */
    public class CheckedScrollHolder extends RecyclerView.ViewHolder {

        private TextView labelView;
        private TextView subLabelView;
        private ImageView checkView;
        private Button deleteButton;
        private SwipeLayout swipeLayout;

        public CheckedScrollHolder(View v) {
            super(v);
            labelView = (TextView) v.findViewById(R.id.label);
            subLabelView = (TextView) v.findViewById(R.id.subLabel);
            checkView = (ImageView) v.findViewById(R.id.check);
            deleteButton = (Button) v.findViewById(R.id.swipeDelete);
            swipeLayout = (SwipeLayout) v.findViewById(R.id.swipe);
            // The check mark is tinted once when the holder is made; bind then hides it for
            // unselected items.
            IrisUtils.tintImageView(checkView, R.color.PrimaryBackground);
            checkView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Row with a label, an optional sub label and a tinted check mark.
     */
    public class CheckedHolder extends RecyclerView.ViewHolder {

        private TextView labelView;
        private TextView subLabelView;
        private ImageView checkView;

        public CheckedHolder(View v) {
            super(v);
            labelView = (TextView) v.findViewById(R.id.label);
            subLabelView = (TextView) v.findViewById(R.id.subLabel);
            checkView = (ImageView) v.findViewById(R.id.check);
            IrisUtils.tintImageView(checkView,
                    R.color.PrimaryBackground);
            checkView.setVisibility(View.VISIBLE);
        }

    }

    public class SwitchHolder extends RecyclerView.ViewHolder {

        TextView labelView;
        SwitchCompat switchView;

        public SwitchHolder(View v) {
            super(v);
            labelView = (TextView) v.findViewById(R.id.label);
            switchView = (SwitchCompat) v.findViewById(R.id.slideswitch);
            // The switch colour is set once per holder from the primary button colour.
            Branding.tintSwitch(switchView,
                    Branding.resolveColor(v.getContext(), R.color.PrimaryButton));
        }

    }

    public class NegativeButtonHolder extends RecyclerView.ViewHolder {

        private TextView labelView;

        public NegativeButtonHolder(View v) {
            super(v);
            labelView = (TextView) v.findViewById(R.id.label);
        }

    }

    public class PositiveButtonHolder extends RecyclerView.ViewHolder {

        private TextView labelView;

        public PositiveButtonHolder(View v) {
            super(v);
            labelView = (TextView) v.findViewById(R.id.label);
            // Uses the adapter's context for the colour, where the other holders use the view's
            // context.
            labelView.setTextColor(Branding.resolveColor(context, R.color.PrimaryButton));
        }

    }

    /**
     * Label plus the EditText whose tag stores the text watcher key used to detach it on the next
     * bind.
     */
    public class EditTextHolder extends RecyclerView.ViewHolder {

        private TextView labelView;
        private EditText editText;

        public EditTextHolder(View v) {
            super(v);
            labelView = (TextView) v.findViewById(R.id.label);
            editText = (EditText) v.findViewById(R.id.editText);
        }

    }

    /**
     * Label, optional sub label and status text; the arrow is tinted here and never touched during
     * bind.
     */
    public class StatusHolder extends RecyclerView.ViewHolder {

        private TextView labelView;
        private TextView subLabelView;
        private TextView statusView;

        public StatusHolder(View v) {
            super(v);
            labelView = (TextView) v.findViewById(R.id.label);
            subLabelView = (TextView) v.findViewById(R.id.subLabel);
            statusView = (TextView) v.findViewById(R.id.status);
            // The arrow is found only for tinting and is not kept as a field.
            IrisUtils.tintImageView((ImageView) v.findViewById(R.id.arrow), R.color.TertiaryContentText);
        }

    }

    /**
     * Used for both plain labels and labels whose background is the item's icon.
     */
    public class LabelHolder extends RecyclerView.ViewHolder {

        private TextView labelView;

        public LabelHolder(View v) {
            super(v);
            labelView = (TextView) v.findViewById(R.id.label);
        }

    }
}
