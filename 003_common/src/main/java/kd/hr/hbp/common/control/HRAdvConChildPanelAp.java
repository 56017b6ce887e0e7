/*
 * Builds an AdvConChildPanelAp child panel through a fluent builder. The constructor creates the
 * panel and sets its key, and each setter writes one property directly onto that panel and returns
 * the builder for chaining. build() attaches the margin, padding and border collected by
 * BuilderStyle, then returns the same panel object. As a result, repeated build() calls return one
 * shared instance, and later setter calls still modify it.
 */
package kd.hr.hbp.common.control;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.container.AdvConChildPanelAp;

public class HRAdvConChildPanelAp {

	/**
	 * The outer class only wraps the Builder and cannot be instantiated.
	 */
	private HRAdvConChildPanelAp() {
	}

	public static final class Builder extends BuilderStyle<Builder> {

		/**
		 * The single panel this builder configures; it is created in the constructor, so every
		 * setter and build() act on the same object.
		 */
		private AdvConChildPanelAp advConChildPanelAp;

		public Builder(String panelKey) {
			advConChildPanelAp = new AdvConChildPanelAp();
			advConChildPanelAp.setKey(panelKey);
		}

		/**
		 * 可选值：
		 *
		 * row列排列
		 *
		 * row-reverse
		 *
		 * column行排列
		 *
		 * column-reverse
		 *
		 */
		public Builder setDirection(String direction) {
			// The direction string is passed on unchecked, so a value outside the list above
			// reaches the panel as it is.
			advConChildPanelAp.setDirection(direction);
			return this;
		}

		public Builder setWidth(String width) {
			// Width and height are plain strings such as "50%" wrapped in a LocaleString before
			// they are stored.
			advConChildPanelAp.setWidth(new LocaleString(width));
			return this;
		}

		public Builder setHeight(String height) {
			advConChildPanelAp.setHeight(new LocaleString(height));
			return this;
		}

		public Builder setFontSize(int fontsize) {
			advConChildPanelAp.setFontSize(fontsize);
			return this;
		}

		public Builder setForeColor(String foreColor) {
			advConChildPanelAp.setForeColor(foreColor);
			return this;
		}

		//backColor
		public Builder setBackColor(String backColor) {
			advConChildPanelAp.setBackColor(backColor);
			return this;
		}

		//grow
		public Builder setGrow(int grow) {
			advConChildPanelAp.setGrow(grow);
			return this;
		}

		//shrink
		public Builder setShrink(int shrink) {
			advConChildPanelAp.setShrink(shrink);
			return this;
		}

		public Builder setRadius(String radius) {
			advConChildPanelAp.setRadius(radius);
			return this;
		}

		//alignSelf
		public Builder setAlignSelf(String alignSelf) {
			advConChildPanelAp.setAlignSelf(alignSelf);
			return this;
		}

		//name
		public Builder setName(String name) {
			// The display name is wrapped in a LocaleString the same way as the sizes.
			advConChildPanelAp.setName(new LocaleString(name));
			return this;
		}

		//hidden
		public Builder setHidden(boolean hidden) {
			advConChildPanelAp.setHidden(hidden);
			return this;
		}

		//visible
		public Builder setVisible(String visible) {
			advConChildPanelAp.setVisible(visible);
			return this;
		}

		//lock
		public Builder setLock(String lock) {
			advConChildPanelAp.setLock(lock);
			return this;
		}

		//index
		public Builder setIndex(int index) {
			advConChildPanelAp.setIndex(index);
			return this;
		}

		//zIndex
		public Builder setZIndex(int zIndex) {
			advConChildPanelAp.setZIndex(zIndex);
			return this;
		}

		//textAlign
		public Builder setTextAlign(String textAlign) {
			advConChildPanelAp.setTextAlign(textAlign);
			return this;
		}

		//parentId
		public Builder setParentId(String parentId) {
			advConChildPanelAp.setParentId(parentId);
			return this;
		}

		//id
		public Builder setId(String id) {
			advConChildPanelAp.setId(id);
			return this;
		}

		//inherit
		public Builder setInherit(boolean isInherit) {
			advConChildPanelAp.setInherit(isInherit);
			return this;
		}

		//collapsible
		public Builder setCollapsible(boolean isCollapsible) {
			advConChildPanelAp.setCollapsible(isCollapsible);
			return this;
		}

		/**
		 * scroll(包含了横向与纵向滚动)
		 * scrollX（只有横向滚动）
		 * scrollY（只有纵向滚动）
		 * 可选值：scroll,scrollX,scrollY
		 */
		public Builder setOverflow(String overflow) {
			// Passed through unchanged; only scroll, scrollX and scrollY appear in the list above,
			// but nothing here enforces it.
			advConChildPanelAp.setOverflow(overflow);
			return this;
		}

		public AdvConChildPanelAp build() {
			// Style is attached last, so side setters from BuilderStyle called at any point before
			// this are included.
			advConChildPanelAp.setStyle(getStyle());
			return advConChildPanelAp;
		}
	}
}
