/*
 * Supplies call-screen colors by overriding each CallColorProvider getter to resolve one matching
 * app color resource through Branding.resolveColor with the caller's context.
 */
package org.belrito.iris.util;

import android.content.Context;

import com.belrito.android.helper.CallColorProvider;
import com.ikusicloud.SmartParrot.R;

public class ColorTheme extends CallColorProvider {
	/**
	 * To change a color, edit its color resource or the resource this getter names.
	 */
	@Override public int getPrimaryButtonColor(Context context) {
		return Branding.resolveColor(context, R.color.CallPrimaryButton);
	}

	@Override public int getPrimarySeparatorColor(Context context) {
		return Branding.resolveColor(context, R.color.CallPrimarySeparator);
	}

	@Override public int getMenuCellSelectedColor(Context context) {
		return Branding.resolveColor(context, R.color.CallMenuCellSelected);
	}

	@Override public int getSecondaryBackgroundColor(Context context) {
		return Branding.resolveColor(context,R.color.CallSecondaryBackground);
	}

	@Override public int getSymbolicGrayColor(Context context) {
		return Branding.resolveColor(context,R.color.CallSymbolicGray);
	}
}
