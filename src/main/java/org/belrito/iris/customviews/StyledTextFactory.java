/*
 * Builds bold, spaced AvatarDrawable text badges with a border, converting the border width from
 * dp to pixels with this context's display metrics.
 */
package org.belrito.iris.customviews;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

public class StyledTextFactory
{
    private final Context context;

    public StyledTextFactory(Context context)
    {
        this.context = context;
    }

    public AvatarDrawable createStyledText(int size, String value, int colorCode, int borderWidth)
    {
        return AvatarDrawable.withSize(size).bold().withBorder(dpToPx(borderWidth)).spaced().build(value, colorCode);
    }

    public int dpToPx(int dp)
    {
        Resources resources = context.getResources();
        // applyDimension multiplies by the display density and the cast drops the fraction: 3 dp
        // at density 1.5 gives 4.5, returned as 4.
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
    }
}
