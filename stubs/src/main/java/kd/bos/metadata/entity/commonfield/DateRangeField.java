// Stand-in of the host platform class kd.bos.metadata.entity.commonfield.DateRangeField, written from this project's callers.
package kd.bos.metadata.entity.commonfield;

/** A pair of date fields shown as one range; the keys name the two fields. */
public class DateRangeField extends Field<Object> {

    private String startDateFieldKey;
    private String endDateFieldKey;

    public String getStartDateFieldKey() {
        return startDateFieldKey;
    }

    public void setStartDateFieldKey(String startDateFieldKey) {
        this.startDateFieldKey = startDateFieldKey;
    }

    public String getEndDateFieldKey() {
        return endDateFieldKey;
    }

    public void setEndDateFieldKey(String endDateFieldKey) {
        this.endDateFieldKey = endDateFieldKey;
    }
}
