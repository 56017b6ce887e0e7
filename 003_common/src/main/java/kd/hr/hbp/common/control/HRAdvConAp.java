/*
 * Builds an AdvConAp container element through a fluent builder. The constructor creates the
 * element and sets its key. Each setter writes one property straight onto that element and returns
 * the builder. build() adds the margin, padding and border gathered by BuilderStyle and returns
 * the element. Because the element is created only once per builder, calling build() twice returns
 * the same object, and setters called after build() still change it.
 */
package kd.hr.hbp.common.control;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.container.AdvConAp;

public class HRAdvConAp {

	/**
	 * The outer class only hosts the Builder and is never instantiated.
	 */
	private HRAdvConAp() {
	}

	public static final class Builder extends BuilderStyle<Builder> {

		/**
		 * The one element this builder mutates and returns; it is assigned in the constructor, so
		 * it is never null.
		 */
		private AdvConAp advConAp;

		public Builder(String panelKey) {
			advConAp = new AdvConAp();
			advConAp.setKey(panelKey);
		}

		public Builder setWidth(String width) {
			// Plain text such as "100%" is wrapped in a LocaleString here, so callers never build
			// the localized value themselves.
			advConAp.setWidth(new LocaleString(width));
			return this;
		}

		public Builder setHeight(String height) {
			advConAp.setHeight(new LocaleString(height));
			return this;
		}

		public Builder setFontSize(int fontsize) {
			advConAp.setFontSize(fontsize);
			return this;
		}

		public Builder setForeColor(String foreColor) {
			advConAp.setForeColor(foreColor);
			return this;
		}

		//backColor
		public Builder setBackColor(String backColor) {
			advConAp.setBackColor(backColor);
			return this;
		}

		//grow
		public Builder setGrow(int grow) {
			advConAp.setGrow(grow);
			return this;
		}

		//shrink
		public Builder setShrink(int shrink) {
			advConAp.setShrink(shrink);
			return this;
		}
		
		public Builder setRadius(String radius) {
			advConAp.setRadius(radius);
			return this;
		}
		
		//alignSelf
		public Builder setAlignSelf(String alignSelf) {
			advConAp.setAlignSelf(alignSelf);
			return this;
		}
		
		//name
		public Builder setName(String name) {
			// The name is wrapped in a LocaleString in the same way as width and height.
			advConAp.setName(new LocaleString(name));
			return this;
		}
		
		//hidden
		public Builder setHidden(boolean hidden) {
			advConAp.setHidden(hidden);
			return this;
		}
		
		//visible
		public Builder setVisible(String visible) {
			advConAp.setVisible(visible);
			return this;
		}
		
		//lock
		public Builder setLock(String lock) {
			advConAp.setLock(lock);
			return this;
		}
		
		//index
		public Builder setIndex(int index) {
			advConAp.setIndex(index);
			return this;
		}
		
		//zIndex
		public Builder setZIndex(int zIndex) {
			advConAp.setZIndex(zIndex);
			return this;
		}
		
		//textAlign
		public Builder setTextAlign(String textAlign) {
			advConAp.setTextAlign(textAlign);
			return this;
		}
		
		//parentId
		public Builder setParentId(String parentId) {
			advConAp.setParentId(parentId);
			return this;
		}
		
		//id
		public Builder setId(String id) {
			advConAp.setId(id);
			return this;
		}
		
		//inherit
		public Builder setInherit(boolean isInherit) {
			advConAp.setInherit(isInherit);
			return this;
		}
		//collapsible
		public Builder setCollapsible(boolean isCollapsible) {
			advConAp.setCollapsible(isCollapsible);
			return this;
		}
		/**
		 * scroll(包含了横向与纵向滚动)
		 * scrollX（只有横向滚动）
		 * scrollY（只有纵向滚动）
		 * 可选值：scroll,scrollX,scrollY
		 */
		
		public Builder setOverflow(String overflow) {
			// The value is passed through unchanged; the options listed above are not checked
			// here.
			advConAp.setOverflow(overflow);
			return this;
		}
		
		public AdvConAp build() {
			// Style is assigned at build time rather than in each setter, so margin, padding and
			// border setters may be called in any order beforehand.
			advConAp.setStyle(getStyle());
			return advConAp;
		}
	}
}
