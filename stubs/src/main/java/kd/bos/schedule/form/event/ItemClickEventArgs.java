// Stand-in of the host platform class kd.bos.schedule.form.event.ItemClickEventArgs, written from this project's callers.
package kd.bos.schedule.form.event;

public class ItemClickEventArgs {
    private final String itemKey;

    public ItemClickEventArgs(String itemKey) {
        this.itemKey = itemKey;
    }

    public String getItemKey() {
        return itemKey;
    }
}
