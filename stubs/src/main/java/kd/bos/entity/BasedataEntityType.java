// Stand-in of the host platform class kd.bos.entity.BasedataEntityType, written from this project's callers.
package kd.bos.entity;

/**
 * Holds settable name and number field keys, defaulting to name and number.
 */
public class BasedataEntityType extends MainEntityType {
    private String nameProperty = "name";
    private String numberProperty = "number";

    public BasedataEntityType() {
    }

    public BasedataEntityType(String name) {
        super(name);
    }

    public String getNameProperty() { return nameProperty; }
    public void setNameProperty(String nameProperty) { this.nameProperty = nameProperty; }
    public String getNumberProperty() { return numberProperty; }
    public void setNumberProperty(String numberProperty) { this.numberProperty = numberProperty; }
}
