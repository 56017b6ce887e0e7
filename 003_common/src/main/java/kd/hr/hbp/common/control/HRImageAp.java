/*
 * Builds an ImageAp image control through a fluent builder. The constructor creates the control
 * and sets its key, and each setter writes one property directly onto it. These properties cover
 * the image keys and image size, the control's size and colours, click and operation settings, and
 * placement. build() adds the margin, padding and border from BuilderStyle and returns that same
 * control, so repeated builds share one instance.
 */
package kd.hr.hbp.common.control;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.control.ImageAp;

/**
 * @Describe: 图片控件
 *
 */
public class HRImageAp {
	/**
	 * The outer class only hosts the Builder and is never instantiated.
	 */
	private HRImageAp() {
	}

	public static final class Builder extends BuilderStyle<Builder> {

		/**
		 * The single control configured and returned; it is created in the constructor, so it is
		 * never null.
		 */
		private ImageAp imageAp;

		public Builder(String key) {
			imageAp = new ImageAp();
			imageAp.setKey(key);
		}

		public Builder setClickable(boolean clickable) {
			imageAp.setClickable(clickable);
			return this;
		}

		public Builder setImageKey(String imageKey) {
			// This sets the normal image; setImageHoverKey sets a separate key, and setting one
			// leaves the other unchanged.
			imageAp.setImageKey(imageKey);
			return this;
		}

		public Builder setImageHoverKey(String imageHoverKey) {
			imageAp.setImageHoverKey(imageHoverKey);
			return this;
		}

		public Builder setImageZoom(boolean value) {
			imageAp.setImageZoom(value);
			return this;
		}

		public Builder setButtonStyle(int btnStyle) {
			imageAp.setButtonStyle(btnStyle);
			return this;
		}

		public Builder setImgWidth(String imgWidth) {
			// Image width and height are stored as raw strings. This differs from setWidth and
			// setHeight, which size the control itself and wrap their values in a LocaleString.
			imageAp.setImgWidth(imgWidth);
			return this;
		}

		public Builder setImgHeight(String imgHeight) {
			imageAp.setImgHeight(imgHeight);
			return this;
		}

		public Builder setWidth(String width) {
			// The plain string is wrapped in a LocaleString, as are height and name.
			imageAp.setWidth(new LocaleString(width));
			return this;
		}

		public Builder setHidden(boolean hidden) {
			imageAp.setHidden(hidden);
			return this;
		}
		
		public Builder setHeight(String height) {
			imageAp.setHeight(new LocaleString(height));
			return this;
		}
		
		public Builder setFontSize(int fontsize) {
			imageAp.setFontSize(fontsize);
			return this;
		}
		
		public Builder setForeColor(String foreColor) {
			imageAp.setForeColor(foreColor);
			return this;
		}
		//backColor
		public Builder setBackColor(String backColor) {
			imageAp.setBackColor(backColor);
			return this;
		}
		//visible
		public Builder setVisible(String visible) {
			imageAp.setVisible(visible);
			return this;
		}
		//grow
		public Builder setGrow(int grow) {
			imageAp.setGrow(grow);
			return this;
		}
		//shrink
		public Builder setShrink(int shrink) {
			imageAp.setShrink(shrink);
			return this;
		}
		
		public Builder setRadius(String radius) {
			imageAp.setRadius(radius);
			return this;
		}
		//alignSelf
		public Builder setAlignSelf(String alignSelf) {
			imageAp.setAlignSelf(alignSelf);
			return this;
		}
		//textAlign
		public Builder setTextAlign(String textAlign) {
			imageAp.setTextAlign(textAlign);
			return this;
		}
		
		public Builder setName(String name) {
			imageAp.setName(new LocaleString(name));
			return this;
		}
		
		public Builder setDropdownItemsType(int dropdownItemsType) {
			imageAp.setDropdownItemsType(dropdownItemsType);
			return this;
		}
		
		public Builder setOperationKey(String operationKey) {
			// Only the key string is stored; no operation is looked up or checked here.
			imageAp.setOperationKey(operationKey);
			return this;
		}
		//commitValidate
		public Builder setCommitValidate(boolean commitValidation) {
			imageAp.setCommitValidate(commitValidation);
			return this;
		}
		
		public Builder setBusyTip(LocaleString busyTip) {
			// Unlike setName, this takes a LocaleString ready-made and stores it as given.
			imageAp.setBusyTip(busyTip);
			return this;
		}
		
		public Builder setTakeCert(boolean TakeCert) {
			imageAp.setTakeCert(TakeCert);
			return this;
		}
		
		public Builder setFollowTheme(boolean followTheme) {
			imageAp.setFollowTheme(followTheme);
			return this;
		}
		
		public Builder setLock(String lock) {
			imageAp.setLock(lock);
			return this;
		}
		
		public Builder setIndex(int index) {
			imageAp.setIndex(index);
			return this;
		}
		
		public Builder setZIndex(int zIndex) {
			imageAp.setZIndex(zIndex);
			return this;
		}
		
		public Builder setParentId(String parentId) {
			imageAp.setParentId(parentId);
			return this;
		}
		
		public Builder setId(String id) {
			imageAp.setId(id);
			return this;
		}
		
		public Builder setInherit(boolean isInherit) {
			imageAp.setInherit(isInherit);
			return this;
		}

		public ImageAp build() {
			// Style is attached last and the same control is returned on every call.
			imageAp.setStyle(getStyle());
			return imageAp;
		}
	}
}
