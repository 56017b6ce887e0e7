/*
 * Builds a FlexPanelAp flex layout panel through a fluent builder. The constructor creates the
 * panel and sets its key. The setters write flex settings (direction, wrap and the three alignment
 * strings), size, colour, collapse and placement properties directly onto that panel and return
 * the builder. build() adds the margin, padding and border collected by BuilderStyle and returns
 * the same panel, so further setter calls still change it.
 */
package kd.hr.hbp.common.control;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.container.FlexPanelAp;

/**
 * @Describe: flex弹性布局控件
 *
 */
public class HRFlexPanelAp {

	/**
	 * The outer class only hosts the Builder and is never instantiated.
	 */
	private HRFlexPanelAp() {
	}

	public static final class Builder extends BuilderStyle<Builder> {

		/**
		 * The one panel all setters mutate; it is assigned in the constructor and returned from
		 * every build() call.
		 */
		private FlexPanelAp flexPanelAp;

		public Builder(String panelKey) {
			flexPanelAp = new FlexPanelAp();
			flexPanelAp.setKey(panelKey);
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
			// The string is passed on unchecked; values outside the list above are stored as
			// given.
			flexPanelAp.setDirection(direction);
			return this;
		}

		public Builder setWrap(boolean warp) {
			// The boolean parameter named warp is stored as the panel's wrap setting.
			flexPanelAp.setWrap(warp);
			return this;
		}

		public Builder setAlignContent(String alignContent) {
			// Like justifyContent and alignItems, this alignment string is handed over without any
			// check on its value.
			flexPanelAp.setAlignContent(alignContent);
			return this;
		}

		public Builder setJustifyContent(String justifyContent) {
			flexPanelAp.setJustifyContent(justifyContent);
			return this;
		}

		public Builder setAlignItems(String alignItems) {
			flexPanelAp.setAlignItems(alignItems);
			return this;
		}

		/**
		 * 是否支持flex布局模块选中操作
		 * <p>
		 * true 支持
		 * <p>
		 * false 不支持
		 */
		public Builder setClickable(boolean clickable) {
			// Stored on the panel only; the builder attaches no click behaviour of its own.
			flexPanelAp.setClickable(clickable);
			return this;
		}

		/**
		 * 阴影样式
		 * <p>
		 * true 有
		 * <p>
		 * false 无
		 */
		public Builder setShadow(boolean shadow) {
			flexPanelAp.setShadow(shadow);
			return this;
		}

		public Builder setWidth(String width) {
			// A plain size string such as "100%" is wrapped in a LocaleString before it is stored.
			flexPanelAp.setWidth(new LocaleString(width));
			return this;
		}

		public Builder setHeight(String height) {
			flexPanelAp.setHeight(new LocaleString(height));
			return this;
		}

		public Builder setFontSize(int fontsize) {
			flexPanelAp.setFontSize(fontsize);
			return this;
		}

		public Builder setForeColor(String foreColor) {
			flexPanelAp.setForeColor(foreColor);
			return this;
		}

		public Builder setBackColor(String backColor) {
			flexPanelAp.setBackColor(backColor);
			return this;
		}

		public Builder setGrow(int grow) {
			flexPanelAp.setGrow(grow);
			return this;
		}

		public Builder setShrink(int shrink) {
			flexPanelAp.setShrink(shrink);
			return this;
		}

		public Builder setRadius(String radius) {
			flexPanelAp.setRadius(radius);
			return this;
		}

		public Builder setAlignSelf(String alignSelf) {
			flexPanelAp.setAlignSelf(alignSelf);
			return this;
		}

		public Builder setName(String name) {
			flexPanelAp.setName(new LocaleString(name));
			return this;
		}

		/**
		 * scroll (包含了横向与纵向滚动)
		 *
		 * scrollX （只有横向滚动）
		 *
		 * scrollY (只有纵向滚动)
		 */
		public Builder setOverflow(String overflow) {
			// The value is passed through unchanged; nothing here limits it to the three options
			// above.
			flexPanelAp.setOverflow(overflow);
			return this;
		}

		public Builder setCollapsible(boolean collapsible) {
			flexPanelAp.setCollapsible(collapsible);
			return this;
		}

		public Builder setDefaultcollapse(boolean defaultcollapse) {
			// This is set independently of setCollapsible; the builder does not tie the two
			// settings together.
			flexPanelAp.setDefaultcollapse(defaultcollapse);
			return this;
		}

		public Builder setHidden(boolean hidden) {
			flexPanelAp.setHidden(hidden);
			return this;
		}

		public Builder setVisible(String visible) {
			flexPanelAp.setVisible(visible);
			return this;
		}

		public Builder setLock(String lock) {
			flexPanelAp.setLock(lock);
			return this;
		}

		public Builder setIndex(int index) {
			flexPanelAp.setIndex(index);
			return this;
		}

		public Builder setZIndex(int zIndex) {
			flexPanelAp.setZIndex(zIndex);
			return this;
		}

		public Builder setTextAlign(String textAlign) {
			flexPanelAp.setTextAlign(textAlign);
			return this;
		}

		public Builder setParentId(String parentId) {
			flexPanelAp.setParentId(parentId);
			return this;
		}

		public Builder setId(String id) {
			flexPanelAp.setId(id);
			return this;
		}

		public Builder setInherit(boolean isInherit) {
			flexPanelAp.setInherit(isInherit);
			return this;
		}

		public FlexPanelAp build() {
			// Style is attached last, so BuilderStyle side setters may be called in any order
			// before build().
			flexPanelAp.setStyle(getStyle());
			return flexPanelAp;
		}
	}
}
