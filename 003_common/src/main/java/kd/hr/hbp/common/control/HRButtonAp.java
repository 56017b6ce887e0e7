/*
 * Builds a ButtonAp button through a fluent builder. Setters write straight onto one button
 * created in the constructor, and build() adds the margin, padding and border from BuilderStyle
 * before returning that same button.
 */
package kd.hr.hbp.common.control;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.control.ButtonAp;

/**
 * @Describe: 按钮组件
 */
public class HRButtonAp {
	/**
	 * The outer class only hosts the Builder and is never instantiated.
	 */
	private HRButtonAp() {
	}

	public static final class Builder extends BuilderStyle<Builder> {

		private ButtonAp buttonAp;

		public Builder(String key) {
			buttonAp = new ButtonAp();
			buttonAp.setKey(key);
		}

		public Builder setGrow(int grow) {
			buttonAp.setGrow(grow);
			return this;
		}

		public Builder setShrink(int shrink) {
			buttonAp.setShrink(shrink);
			return this;
		}

		public Builder setForeColor(String foreColor) {
			buttonAp.setForeColor(foreColor);
			return this;
		}

		public Builder setBackColor(String backColor) {
			buttonAp.setBackColor(backColor);
			return this;
		}

		public Builder setFontSize(int fontsize) {
			buttonAp.setFontSize(fontsize);
			return this;
		}

		public Builder setWidth(String width) {
			// Width, height and name take plain strings that are wrapped in a LocaleString.
			buttonAp.setWidth(new LocaleString(width));
			return this;
		}

		public Builder setHeight(String height) {
			buttonAp.setHeight(new LocaleString(height));
			return this;
		}

		public Builder setName(String name) {
			buttonAp.setName(new LocaleString(name));
			return this;
		}

		public Builder setRadius(String radius) {
			buttonAp.setRadius(radius);
			return this;
		}

		public ButtonAp build() {
			// Each call re-attaches the style and returns the same button instance.
			buttonAp.setStyle(getStyle());
			return buttonAp;
		}

	}
}
