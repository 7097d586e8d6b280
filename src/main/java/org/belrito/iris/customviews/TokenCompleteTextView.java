/*
 * Turns drop-down picks into object tokens. When the user picks an item, convertSelectionToString
 * keeps the object and replaceText swaps the term being typed for a token, which is a span over
 * the object's text. The spans in the text are the only record of which objects are held, so
 * getObjects and the duplicate checks read them back from the text. A TextWatcher notices edits
 * that cut into a token, deletes what is left of it once the edit is done, and reports the
 * removal; the updatingTokens flag keeps its own deletions from counting as user edits.
 */
package org.belrito.iris.customviews;

import android.content.Context;
import android.text.Editable;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.MultiAutoCompleteTextView;

import com.ikusicloud.SmartParrot.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.belrito.iris.util.Branding;

/**
 * Multi-entry text field whose entries are objects: a pick from the drop-down (or addObject)
 * replaces the typed term with a highlighted token for that object, and deleting into a token
 * removes the whole token. The listener hears of every token added or removed.
 */
public abstract class TokenCompleteTextView<T> extends MultiAutoCompleteTextView {

    public enum TokenClickStyle {
        /** Tapping a token selects its text. */
        Select
    }

    public interface TokenListener<T> {
        void onTokenAdded(T token);

        void onTokenRemoved(T token);
    }

    /**
     * Own reference to the tokenizer, used by replaceText and buildToken; while it is null, the
     * whole text before the cursor counts as the typed term.
     */
    private Tokenizer tokenizer;
    private TokenListener<T> tokenListener;
    /**
     * Null by default, so tapping selects a token only after setTokenClickStyle(Select).
     */
    private TokenClickStyle tokenClickStyle;
    private boolean tokenSelectable = true;
    private boolean allowDuplicates = true;
    /**
     * Item picked from the drop-down, handed from convertSelectionToString to replaceText and
     * cleared there.
     */
    private Object pickedObject;
    private boolean updatingTokens;
    /**
     * Tokens the pending edit cuts into, gathered before the change and handled after it.
     */
    private final List<TokenSpan> brokenTokens = new ArrayList<>();

    public TokenCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addTextChangedListener(new TokenWatcher());
    }

    /**
     * Text shown for an object's token.
     */
    protected abstract CharSequence getTokenText(T object);

    @Override
    public void setTokenizer(Tokenizer tokenizer) {
        super.setTokenizer(tokenizer);
        this.tokenizer = tokenizer;
    }

    public void setTokenListener(TokenListener<T> tokenListener) {
        this.tokenListener = tokenListener;
    }

    public void setTokenClickStyle(TokenClickStyle tokenClickStyle) {
        this.tokenClickStyle = tokenClickStyle;
    }

    public void setTokenSelectable(boolean tokenSelectable) {
        this.tokenSelectable = tokenSelectable;
    }

    public void setAllowDuplicates(boolean allowDuplicates) {
        this.allowDuplicates = allowDuplicates;
    }

    /**
     * Appends a token for the object at the end of the text.
     */
    public void addObject(T object) {
        // A rejected duplicate is dropped without a listener call.
        if (object == null || (!allowDuplicates && getObjects().contains(object))) {
            return;
        }
        getText().append(buildToken(object));
        if (tokenListener != null) {
            tokenListener.onTokenAdded(object);
        }
    }

    /**
     * The objects of all tokens, in text order.
     */
    public List<T> getObjects() {
        final Editable text = getText();
        // getSpans promises no order by position, so the spans are sorted by their start offset.
        TokenSpan[] spans = text.getSpans(0, text.length(), TokenSpan.class);
        Arrays.sort(spans, new Comparator<TokenSpan>() {
            @Override
            public int compare(TokenSpan a, TokenSpan b) {
                return text.getSpanStart(a) - text.getSpanStart(b);
            }
        });
        List<T> objects = new ArrayList<>();
        for (TokenSpan span : spans) {
            objects.add(span.token);
        }
        return objects;
    }

    @Override
    protected CharSequence convertSelectionToString(Object selectedItem) {
        // The adapter has no filter to convert with; the pick itself is kept for replaceText.
        pickedObject = selectedItem;
        return "";
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void replaceText(CharSequence text) {
        // The pick is read and cleared first, so a later replaceText without a new pick falls back
        // to the superclass.
        T object = (T) pickedObject;
        pickedObject = null;
        if (object == null) {
            super.replaceText(text);
            return;
        }
        clearComposingText();
        Editable editable = getText();
        int end = getSelectionEnd();
        int start = tokenizer != null ? tokenizer.findTokenStart(editable, end) : 0;
        if (!allowDuplicates && getObjects().contains(object)) {
            // A pick that is already present only erases the typed term.
            editable.delete(start, end);
            return;
        }
        editable.replace(start, end, buildToken(object));
        if (tokenListener != null) {
            tokenListener.onTokenAdded(object);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (tokenClickStyle == TokenClickStyle.Select && tokenSelectable
                && event.getAction() == MotionEvent.ACTION_UP && getLayout() != null) {
            Layout layout = getLayout();
            // Touch coordinates are moved into layout space by subtracting the padding and adding
            // the scroll, and only then are the line and character offset found.
            int line = layout.getLineForVertical((int) event.getY() - getTotalPaddingTop() + getScrollY());
            int offset = layout.getOffsetForHorizontal(line, event.getX() - getTotalPaddingLeft() + getScrollX());
            TokenSpan[] spans = getText().getSpans(offset, offset, TokenSpan.class);
            if (spans.length > 0) {
                setSelection(getText().getSpanStart(spans[0]), getText().getSpanEnd(spans[0]));
                // Consuming the event keeps the superclass from handling the tap as a cursor
                // placement.
                return true;
            }
        }
        return super.onTouchEvent(event);
    }

    private CharSequence buildToken(T object) {
        SpannableString token = new SpannableString(getTokenText(object));
        // Exclusive on both ends, so text typed right beside the token does not join its span; the
        // tokenizer may then append its separator outside the span.
        token.setSpan(new TokenSpan(object), 0, token.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return tokenizer != null ? tokenizer.terminateToken(token) : token;
    }

    private class TokenSpan extends BackgroundColorSpan {
        final T token;

        TokenSpan(T token) {
            // Each token gets its own span instance, shaded with the primary background colour
            // passed through Branding.scaleAlpha with 0.2.
            super(Branding.scaleAlpha(Branding.resolveColor(getContext(), R.color.PrimaryBackground), 0.2f));
            this.token = token;
        }
    }

    /**
     * An edit that touches a token removes the rest of it and reports the removal.
     */
    private class TokenWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // An insertion replaces nothing (count 0) and cannot break a token; the watcher also
            // ignores the edits it makes itself.
            if (updatingTokens || count == 0 || !(s instanceof Spanned)) {
                return;
            }
            Spanned spanned = (Spanned) s;
            for (TokenSpan span : spanned.getSpans(start, start + count, TokenSpan.class)) {
                // Overlap with the replaced range: a token at 0-5 hit by a backspace at its end
                // (start 4, count 1) is broken, because 0 < 5 and 5 > 4.
                if (spanned.getSpanStart(span) < start + count && spanned.getSpanEnd(span) > start) {
                    brokenTokens.add(span);
                }
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (updatingTokens || brokenTokens.isEmpty()) {
                return;
            }
            // The list is copied and cleared before deleting, since each delete below fires this
            // watcher again.
            List<TokenSpan> removed = new ArrayList<>(brokenTokens);
            brokenTokens.clear();
            updatingTokens = true;
            for (TokenSpan span : removed) {
                int spanStart = s.getSpanStart(span);
                int spanEnd = s.getSpanEnd(span);
                // A span detached from the text reports -1 and is skipped.
                if (spanStart >= 0) {
                    s.removeSpan(span);
                    s.delete(spanStart, spanEnd);
                }
            }
            updatingTokens = false;
            // Removals are reported only after all deletions, including tokens whose text was
            // already gone.
            if (tokenListener != null) {
                for (TokenSpan span : removed) {
                    tokenListener.onTokenRemoved(span.token);
                }
            }
        }
    }
}
