/*
 * Builds VectorAp metadata through a fluent builder: the outer class cannot be instantiated and
 * only scopes Builder, which creates one VectorAp with the given key in its constructor. Every
 * setter writes one property straight into that object and returns the builder, so calls chain and
 * can come in any order before build(). build() copies the style held by the BuilderStyle parent
 * onto the VectorAp and returns it. The builder keeps the reference, so setters called afterwards
 * still change the returned object.
 */
package kd.hr.hbp.common.control;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.control.VectorAp;

public class HRVectorAp {

    private HRVectorAp(){}

    public static class Builder extends BuilderStyle<HRVectorAp.Builder>{

        private VectorAp vectorAp ;

        /**
         * vectorAp is always set by the constructor, so it is never null here; the style is read
         * again on each call, and every build returns the same object.
         */
        public VectorAp build(){
            vectorAp.setStyle(getStyle());
            return vectorAp;
        }

        public Builder(String vectorkey){
            vectorAp = new VectorAp();
            vectorAp.setKey(vectorkey);
        }

        public Builder setfontClass(String fontClass){
            vectorAp.setfontClass(fontClass);
            return this;
        }

        public Builder setNeedHoverClass(boolean needHoverClass){
            vectorAp.setNeedHoverClass(needHoverClass);
            return this;
        }

        public Builder setHoverClass(String hoverClass){
            vectorAp.setHoverClass(hoverClass);
            return this;
        }

        public Builder setClickable(boolean clickable){
            vectorAp.setClickable(clickable);
            return this;
        }

        public Builder setOperationKey(String operationKey){
            vectorAp.setOperationKey(operationKey);
            return this;
        }

        /**
         * Unlike the progress bar builder, width and height take a LocaleString, so callers wrap
         * plain values themselves.
         */
        public Builder setWidth(LocaleString width) {
            vectorAp.setWidth(width);
            return this;
        }

        public Builder setHidden(boolean hidden){
            vectorAp.setHidden(hidden);
            return this;
        }

        public Builder setHeight(LocaleString height) {
            vectorAp.setHeight(height);
            return this;
        }

        public Builder setFontSize(int fontsize) {
            vectorAp.setFontSize(fontsize);
            return this;
        }

        public Builder setForeColor(String foreColor) {
            vectorAp.setForeColor(foreColor);
            return this;
        }

        public Builder setBackColor(String backColor) {
            vectorAp.setBackColor(backColor);
            return this;
        }

        /**
         * Visibility and lock are passed on as strings, as the VectorAp setters take them, not as
         * booleans like setHidden.
         */
        public Builder setVisible(String visible) {
            vectorAp.setVisible(visible);
            return this;
        }

        public Builder setLock(String lock) {
            vectorAp.setLock(lock);
            return this;
        }

        public Builder setIndex(int index) {
            vectorAp.setIndex(index);
            return this;
        }

        public Builder setGrow(int grow){
            vectorAp.setGrow(grow);
            return this;
        }

        public Builder setShrink(int shrink){
            vectorAp.setShrink(shrink);
            return this;
        }

        public Builder setRadius(String radius){
            vectorAp.setRadius(radius);
            return this;
        }

        public Builder setZIndex(int zIndex){
            vectorAp.setZIndex(zIndex);
            return this;
        }

        public Builder setAlignSelf(String alignSelf){
            vectorAp.setAlignSelf(alignSelf);
            return this;
        }

        public Builder setTextAlign(String textAlign){
            vectorAp.setTextAlign(textAlign);
            return this;
        }

        public Builder setParentId(String parentId){
            vectorAp.setParentId(parentId);
            return this;
        }

        public Builder setId(String id){
            vectorAp.setId(id);
            return this;
        }

        /**
         * The plain name is wrapped in a new LocaleString before it is stored.
         */
        public Builder setName(String name) {
            vectorAp.setName(new LocaleString(name));
            return this;
        }

        public Builder setInherit(boolean isInherit){
            vectorAp.setInherit(isInherit);
            return this;
        }

    }

}
