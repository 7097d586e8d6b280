/*
 * Builds a four-by-three keypad of buttons in code and reports each press to one optional
 * listener. A key's grid position is its index into three parallel tables: labels, key codes and
 * tones. Each button stores that index as its tag, and onClick looks the codes up again from it.
 */
package org.belrito.iris.customviews;

import android.content.Context;
import android.media.ToneGenerator;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Twelve-key telephone keypad (1-9, *, 0, #). Each press is reported to the DialKeyListener with
 * the key's KeyEvent code and its ToneGenerator DTMF tone (0-9, 10 for *, 11 for #).
 */
public class Dialpad extends LinearLayout implements View.OnClickListener {

    public interface DialKeyListener {
        void onDialKey(int keyCode, int dialTone);
    }

    /**
     * The three tables are read with the same index, so an entry added, removed or moved in one
     * must move the same way in the other two. Their order is the grid's reading order, row by
     * row.
     */
    private static final String[] LABELS = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "*", "0", "#"};
    private static final int[] KEY_CODES = {
            KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_3,
            KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_6,
            KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_8, KeyEvent.KEYCODE_9,
            KeyEvent.KEYCODE_STAR, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_POUND};
    private static final int[] TONES = {
            ToneGenerator.TONE_DTMF_1, ToneGenerator.TONE_DTMF_2, ToneGenerator.TONE_DTMF_3,
            ToneGenerator.TONE_DTMF_4, ToneGenerator.TONE_DTMF_5, ToneGenerator.TONE_DTMF_6,
            ToneGenerator.TONE_DTMF_7, ToneGenerator.TONE_DTMF_8, ToneGenerator.TONE_DTMF_9,
            ToneGenerator.TONE_DTMF_S, ToneGenerator.TONE_DTMF_0, ToneGenerator.TONE_DTMF_P};

    private DialKeyListener dialKeyListener;

    public Dialpad(Context context) {
        this(context, null);
    }

    public Dialpad(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        for (int row = 0; row < 4; row++) {
            LinearLayout rowLayout = new LinearLayout(context);
            rowLayout.setOrientation(HORIZONTAL);
            for (int column = 0; column < 3; column++) {
                // Row-major index: row 3, column 0 gives 9, which is "*", KEYCODE_STAR and
                // TONE_DTMF_S.
                int index = row * 3 + column;
                Button key = new Button(context);
                key.setText(LABELS[index]);
                key.setTextSize(24);
                key.setTag(index);
                key.setOnClickListener(this);
                // Zero width with weight 1 splits each row into three equal columns.
                rowLayout.addView(key, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            }
            addView(rowLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    public void setOnDialKeyListener(DialKeyListener listener) {
        this.dialKeyListener = listener;
    }

    @Override
    public void onClick(View view) {
        if (dialKeyListener != null) {
            // The tag was stored as an Integer in the constructor; with no listener set, a press
            // is ignored.
            int index = (Integer) view.getTag();
            dialKeyListener.onDialKey(KEY_CODES[index], TONES[index]);
        }
    }
}
