/*
 * Builds a LabelAp label control through a fluent builder. The constructor creates the label and
 * sets its key, and each setter writes one property directly onto it and returns the builder.
 * These properties cover text wrapping, click and operation settings, image, tips, size, colours
 * and placement. build() attaches the margin, padding and border collected by BuilderStyle and
 * returns the same label.
 */
package kd.hr.hbp.common.control;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.Tips;
import kd.bos.metadata.form.control.LabelAp;

/**
 * @Describe: 标签控件
 *
 */
public class HRLabelAp {
	/**
	 * The outer class only hosts the Builder and is never instantiated.
	 */
	private HRLabelAp() {
	}

	public static final class Builder extends BuilderStyle<Builder> {

		/**
		 * The one label every setter mutates; it is assigned in the constructor and returned by
		 * each build() call.
		 */
		private LabelAp labelAp;

		public Builder(String labelKey) {
			labelAp = new LabelAp();
			labelAp.setKey(labelKey);
		}

		/**
		 * 自动文字换行
		 *
		 * @param autoTextWrap
		 */
		public Builder setAutoTextWrap(boolean autoTextWrap) {
			labelAp.setAutoTextWrap(autoTextWrap);
			return this;
		}

		/**
		 * 标签是否可点击
		 *
		 * @param clickable
		 */
		public Builder setClickable(boolean clickable) {
			labelAp.setClickable(clickable);
			return this;
		}

		/**
		 * Unlike the other builders, width and height here take a ready-made LocaleString rather
		 * than a plain string.
		 */
		public Builder setWidth(LocaleString width) {
			labelAp.setWidth(width);
			return this;
		}
		
		public Builder setHeight(LocaleString height) {
			labelAp.setHeight(height);
			return this;
		}
		
		public Builder setFontSize(int fontsize) {
			labelAp.setFontSize(fontsize);
			return this;
		}
		
		public Builder setForeColor(String foreColor) {
			labelAp.setForeColor(foreColor);
			return this;
		}
		//backColor
		public Builder setBackColor(String backColor) {
			labelAp.setBackColor(backColor);
			return this;
		}
		
		//visible
		public Builder setVisible(String visible) {
			labelAp.setVisible(visible);
			return this;
		}
		//grow
		public Builder setGrow(int grow) {
			labelAp.setGrow(grow);
			return this;
		}
		//shrink
		public Builder setShrink(int shrink) {
			labelAp.setShrink(shrink);
			return this;
		}
		//radius
		public Builder setRadius(String radius) {
			labelAp.setRadius(radius);
			return this;
		}
		//alignSelf
		public Builder setAlignSelf(String alignSelf) {
			labelAp.setAlignSelf(alignSelf);
			return this;
		}
		//textAlign
		public Builder setTextAlign(String textAlign) {
			labelAp.setTextAlign(textAlign);
			return this;
		}
		
		//name
		public Builder setName(String name) {
			// The name, by contrast, is a plain string wrapped in a LocaleString here.
			labelAp.setName(new LocaleString(name));
			return this;
		}
		
		//ctlTips
		public Builder setCtlTips(Tips ctlTips) {
			// The Tips object is stored as passed; the builder does not create or fill it.
			labelAp.setCtlTips(ctlTips);
			return this;
		}
		//style
		public Builder setLabelStyle(String labelStyle) {
			// This stores a label style string on the label. It is separate from the Style object
			// that build() assembles from margin, padding and border.
			labelAp.setLabelStyle(labelStyle);
			return this;
		}
		//dropdownItemsType
		public Builder setDropdownItemsType(int dropdownItemsType) {
			// Like setButtonStyle, this stores a numeric code unchanged, with no check on its
			// range.
			labelAp.setDropdownItemsType(dropdownItemsType);
			return this;
		}
		//operationKey
		public Builder setOperationKey(String operationKey) {
			// Only the key string is recorded; no operation is resolved here.
			labelAp.setOperationKey(operationKey);
			return this;
		}
		//buttonStyle
		public Builder setButtonStyle(int btnStyle) {
			labelAp.setButtonStyle(btnStyle);
			return this;
		}
		//imageKey
		public Builder setImageKey(String imageKey) {
			labelAp.setImageKey(imageKey);
			return this;
		}
		//commitValidate
		public Builder setCommitValidate(boolean commitValidation) {
			labelAp.setCommitValidate(commitValidation);
			return this;
		}
		
		public Builder setBusyTip(LocaleString busyTip) {
			// Stored as the LocaleString given; no wrapping is done.
			labelAp.setBusyTip(busyTip);
			return this;
		}
		
		public Builder setTakeCert(boolean TakeCert) {
			labelAp.setTakeCert(TakeCert);
			return this;
		}
		
		public Builder setFollowTheme(boolean followTheme) {
			labelAp.setFollowTheme(followTheme);
			return this;
		}
		
		public Builder setImgWidth(String imgWidth) {
			// Image width and height are raw strings for the label's image, independent of the
			// label's own width and height.
			labelAp.setImgWidth(imgWidth);
			return this;
		}

		public Builder setImgHeight(String imgHeight) {
			labelAp.setImgHeight(imgHeight);
			return this;
		}

		public Builder setHidden(boolean hidden) {
			labelAp.setHidden(hidden);
			return this;
		}

		public Builder setLock(String lock) {
			labelAp.setLock(lock);
			return this;
		}

		public Builder setIndex(int index) {
			labelAp.setIndex(index);
			return this;
		}

		public Builder setZIndex(int zIndex) {
			labelAp.setZIndex(zIndex);
			return this;
		}
		
		public Builder setParentId(String parentId) {
			labelAp.setParentId(parentId);
			return this;
		}

		public Builder setId(String id) {
			labelAp.setId(id);
			return this;
		}

		public Builder setInherit(boolean isInherit) {
			labelAp.setInherit(isInherit);
			return this;
		}
		
		public LabelAp build() {
			// Style is attached last, so BuilderStyle side setters may come anywhere in the chain
			// before build().
			labelAp.setStyle(getStyle());
			return labelAp;
		}
	}
}
