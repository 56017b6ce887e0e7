/*
 * Builds ProgressBarAp metadata through a fluent builder. The outer class cannot be instantiated
 * and only scopes Builder, which creates one ProgressBarAp with the given key. Each setter writes
 * one property into that object and returns the builder, so calls chain in any order. build() then
 * hands the object out with the style taken from the BuilderStyle parent.
 */
package kd.hr.hbp.common.control;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.control.ProgressBarAp;

/**
 * @Descripation: 自定义进度条控件AP元数据
 */
public class HRProgressBarAp {

    private HRProgressBarAp(){}

    public static final class Builder extends BuilderStyle<HRProgressBarAp.Builder>{

        private ProgressBarAp progressBarAp;

        public Builder(String labelKey) {
            progressBarAp = new ProgressBarAp();
            progressBarAp.setKey(labelKey);
        }

        public HRProgressBarAp.Builder setWidth(String width) {
            // Width and height arrive as plain strings and are wrapped in a new LocaleString here.
            progressBarAp.setWidth(new LocaleString(width));
            return this;
        }

        public HRProgressBarAp.Builder setHeight(String height) {
            progressBarAp.setHeight(new LocaleString(height));
            return this;
        }

        public HRProgressBarAp.Builder setFontSize(int fontsize) {
            progressBarAp.setFontSize(fontsize);
            return this;
        }

        public HRProgressBarAp.Builder setForeColor(String foreColor) {
            progressBarAp.setForeColor(foreColor);
            return this;
        }

        public HRProgressBarAp.Builder setBackColor(String backColor) {
            progressBarAp.setBackColor(backColor);
            return this;
        }

        public Builder setIntervalTime(int intervalTime) {
            progressBarAp.setIntervalTime(intervalTime);
            return this;
        }

        /**
         * Calls createControl on the metadata but ignores its result, and returns the builder so
         * the chain can go on.
         */
        public Builder buildRuntimeControl() {
            progressBarAp.createControl();
            return this;
        }

        public HRProgressBarAp.Builder setGrow(int grow){
            progressBarAp.setGrow(grow);
            return this;
        }

        public Builder setShrink(int shrink){
            progressBarAp.setShrink(shrink);
            return this;
        }

        public Builder setRadius(String radius){
            progressBarAp.setRadius(radius);
            return this;
        }

        /**
         * The style is copied only at this point, so it reflects what was set before the call;
         * every build returns the same ProgressBarAp instance.
         */
        public ProgressBarAp build(){
            progressBarAp.setStyle(getStyle());
            return progressBarAp;
        }

    }
}
