/*
 * Builds a FieldAp input item paired with a TextAreaField. The constructor creates both objects
 * under the same key. Display settings go to the layout item, while max length and default value
 * go to the field. build() links the field to the item, attaches the margin, padding and border
 * from BuilderStyle, and returns the item.
 */
package kd.hr.hbp.common.control;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.commonfield.TextAreaField;
import kd.bos.metadata.form.control.FieldAp;

/**
 * @Describe: 输入框
 */
public class HRFieldAp {
	/**
	 * The outer class only hosts the Builder and is never instantiated.
	 */
	private HRFieldAp() {
	}

	public static final class Builder extends BuilderStyle<Builder> {

		private FieldAp fieldAp;
		/**
		 * Holds the text settings; it is linked to fieldAp only in build().
		 */
		private TextAreaField textField;

		public Builder(String key) {
			fieldAp = new FieldAp();
			textField = new TextAreaField();
			fieldAp.setKey(key);
			// The layout item and its field share one key; giving them different keys would
			// require changing both lines.
			textField.setKey(key);
		}

		public Builder setGrow(int grow) {
			fieldAp.setGrow(grow);
			return this;
		}

		public Builder setShrink(int shrink) {
			fieldAp.setShrink(shrink);
			return this;
		}

		public Builder setFieldStyle(int fieldStyle) {
			fieldAp.setFieldStyle(fieldStyle);
			return this;
		}

		public Builder setForeColor(String foreColor) {
			fieldAp.setForeColor(foreColor);
			return this;
		}

		public Builder setBackColor(String backColor) {
			fieldAp.setBackColor(backColor);
			return this;
		}

		public Builder setFieldForeColor(String fieldForeColor) {
			fieldAp.setFieldForeColor(fieldForeColor);
			return this;
		}

		public Builder setFieldBackColor(String fieldBackColor) {
			fieldAp.setFieldBackColor(fieldBackColor);
			return this;
		}

		public Builder setShowTitle(boolean showLabel) {
			fieldAp.setShowTitle(showLabel);
			return this;
		}

		public Builder setFontSize(int fontsize) {
			fieldAp.setFontSize(fontsize);
			return this;
		}

		public Builder setWidth(String width) {
			fieldAp.setWidth(new LocaleString(width));
			return this;
		}

		public Builder setHeight(String height) {
			fieldAp.setHeight(new LocaleString(height));
			return this;
		}

		public Builder setName(String name) {
			fieldAp.setName(new LocaleString(name));
			return this;
		}

		public Builder setRadius(String radius) {
			fieldAp.setRadius(radius);
			return this;
		}

		public Builder setMaxLength(int maxLength) {
			// The value is stored on the field, not the layout item, so it reaches the result
			// through the setField call in build().
			textField.setMaxLength(maxLength);
			return this;
		}

		public Builder setDefValue(String defValue) {
			textField.setDefValue(defValue);
			return this;
		}

		public FieldAp build() {
			// The field is linked at build time, so setMaxLength and setDefValue calls made in any
			// order beforehand are all carried along.
			fieldAp.setField(textField);
			fieldAp.setStyle(getStyle());
			return fieldAp;
		}
	}
}
