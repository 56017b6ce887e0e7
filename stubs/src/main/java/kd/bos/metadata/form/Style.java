// Stand-in of the host platform class kd.bos.metadata.form.Style, written from this project's callers.
package kd.bos.metadata.form;

public class Style {

    private Border border;
    private Margin margin;
    private Padding padding;

    public Border getBorder() {
        return border;
    }

    public void setBorder(Border border) {
        this.border = border;
    }

    public Margin getMargin() {
        return margin;
    }

    public void setMargin(Margin margin) {
        this.margin = margin;
    }

    public Padding getPadding() {
        return padding;
    }

    public void setPadding(Padding padding) {
        this.padding = padding;
    }
}
