/*
 * Collects margin, padding and border values for a form control and hands them over as one Style
 * object. Each concrete builder extends this class with itself as T, for example Builder extends
 * BuilderStyle<Builder>, so these side setters can sit in the same call chain as the subclass's
 * own setters. The subclass's build() then calls getStyle to attach the result to its control.
 */
package kd.hr.hbp.common.control;

import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;

/**
 * @Describe: 表单样式通用类
 */
public class BuilderStyle<T> {
	/**
	 * Created once per builder instance, so every side setter writes into these same objects until
	 * getStyle attaches them.
	 */
	private Border border = new Border();
	private Margin margin = new Margin();
	private Padding padding = new Padding();
	private Style style = new Style();

	//margin外边距
	//margin top
	public T setMarginTop(String top) {
		margin.setTop(top);
		// The unchecked cast gives the caller back the concrete builder type, so chains keep
		// access to subclass methods; it holds only while T is the subclass itself.
		return (T) this;
	}

	//margin bottom
	public T setMarginBottom(String bottom) {
		margin.setBottom(bottom);
		return (T) this;
	}

	//margin right
	public T setMarginRight(String right) {
		margin.setRight(right);
		return (T) this;
	}

	//margin left
	public T setMarginLeft(String left) {
		margin.setLeft(left);
		return (T) this;
	}

	//padding内边距
	//padding top
	public T setPaddingTop(String top) {
		padding.setTop(top);
		return (T) this;
	}

	//padding bottom
	public T setPaddingBottom(String bottom) {
		padding.setBottom(bottom);
		return (T) this;
	}

	//padding right
	public T setPaddingRight(String right) {
		padding.setRight(right);
		return (T) this;
	}

	//padding left
	public T setPaddingLeft(String left) {
		padding.setLeft(left);
		return (T) this;
	}

	//border边框，该属性在Style下
	//border top
	public T setBorderTop(String top) {
		border.setTop(top);
		return (T) this;
	}

	//border bottom
	public T setBorderBottom(String bottom) {
		border.setBottom(bottom);
		return (T) this;
	}

	//border right
	public T setBorderRight(String right) {
		border.setRight(right);
		return (T) this;
	}

	//border left
	public T setBorderLeft(String left) {
		border.setLeft(left);
		return (T) this;
	}

	/**
	 * Each call attaches the current margin, border and padding to the same style instance and
	 * returns that instance, so repeated calls never create a new Style.
	 */
	public Style getStyle(){
		style.setMargin(margin);
		style.setBorder(border);
		style.setPadding(padding);
		return style;
	}
}
