/*
 * Describes the appearance settings (font sizes, a font style and a set of named colors) as a
 * Gson-mapped object that a Session carries under its "branding" key. Callers fill it through
 * setters only. There are no getters, so the values reach other code through Gson, which reads and
 * writes the fields by reflection under the names in each SerializedName annotation. The two
 * nested static classes group the sizes and the colors so that each becomes its own JSON object.
 */
package org.belrito.iris.datamodel;

import com.google.gson.annotations.SerializedName;

public class Branding {

	/**
	 * Null until setFontSize is called. This key matches the field name, whereas the nested
	 * classes use capitalized keys.
	 */
	@SerializedName("fontSize")
	private FontSizes fontSize;
	@SerializedName("fontStyle")
	private String fontStyle;
	@SerializedName("color")
	private BrandColors color;

	public void setFontSize(FontSizes fontSize) {
		this.fontSize = fontSize;
	}

	public void setFontStyle(String fontStyle) {
		this.fontStyle = fontStyle;
	}

	public void setColor(BrandColors color) {
		this.color = color;
	}

	/**
	 * Sizes are primitive floats, so an unset size stays 0 rather than null.
	 */
	public static class FontSizes {

		/**
		 * The JSON keys start with a capital letter while the Java fields do not. Renaming a field
		 * keeps the wire format, but changing an annotation changes it.
		 */
		@SerializedName("RestrictiveButtonStyle")
		private float restrictiveButtonStyle;
		@SerializedName("RestrictiveLabelStyle")
		private float restrictiveLabelStyle;
		@SerializedName("RestrictiveSmallLabelStyle")
		private float restrictiveSmallLabelStyle;

		public void setRestrictiveButtonStyle(float restrictiveButtonStyle) {
			this.restrictiveButtonStyle = restrictiveButtonStyle;
		}

		public void setRestrictiveLabelStyle(float restrictiveLabelStyle) {
			this.restrictiveLabelStyle = restrictiveLabelStyle;
		}

		public void setRestrictiveSmallLabelStyle(
				float restrictiveSmallLabelStyle) {
			this.restrictiveSmallLabelStyle = restrictiveSmallLabelStyle;
		}
	}

	/**
	 * Each color is kept as a plain String with no parsing or checking here, so whatever format
	 * the caller sets passes through unchanged.
	 */
	public static class BrandColors {

		@SerializedName("PrimaryButton")
		private String primaryButton;
		@SerializedName("ContentBackground")
		private String contentBackground;
		@SerializedName("ControlBackground")
		private String controlBackground;
		@SerializedName("PrimaryBackground")
		private String primaryBackground;
		@SerializedName("PrimaryText")
		private String primaryText;
		@SerializedName("PrimaryContentText")
		private String primaryContentText;
		@SerializedName("SecondaryContentText")
		private String secondaryContentText;
		@SerializedName("TertiaryContentText")
		private String tertiaryContentText;
		@SerializedName("DimmedText")
		private String dimmedText;
		@SerializedName("Separators")
		private String separators;
		@SerializedName("SymbolicGreen")
		private String symbolicGreen;
		@SerializedName("SymbolicRed")
		private String symbolicRed;

		public void setPrimaryButton(String primaryButton) {
			this.primaryButton = primaryButton;
		}

		public void setContentBackground(String contentBackground) {
			this.contentBackground = contentBackground;
		}

		public void setControlBackground(String controlBackground) {
			this.controlBackground = controlBackground;
		}

		public void setPrimaryBackground(String primaryBackground) {
			this.primaryBackground = primaryBackground;
		}

		public void setPrimaryText(String primaryText) {
			this.primaryText = primaryText;
		}

		public void setPrimaryContentText(String primaryContentText) {
			this.primaryContentText = primaryContentText;
		}

		public void setSecondaryContentText(String secondaryContentText) {
			this.secondaryContentText = secondaryContentText;
		}

		public void setTertiaryContentText(String tertiaryContentText) {
			this.tertiaryContentText = tertiaryContentText;
		}

		public void setDimmedText(String dimmedText) {
			this.dimmedText = dimmedText;
		}

		public void setSeparators(String separators) {
			this.separators = separators;
		}

		public void setSymbolicGreen(String symbolicGreen) {
			this.symbolicGreen = symbolicGreen;
		}

		public void setSymbolicRed(String symbolicRed) {
			this.symbolicRed = symbolicRed;
		}

	}
}
