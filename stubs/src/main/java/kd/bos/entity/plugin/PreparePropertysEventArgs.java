// Stand-in of the host platform class kd.bos.entity.plugin.PreparePropertysEventArgs, written from this project's callers.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

/** The fields an operation needs loaded; plug-ins add to or replace the list. */
public class PreparePropertysEventArgs {

    private final List<String> fieldKeys;

    public PreparePropertysEventArgs(List<String> fieldKeys) {
        this.fieldKeys = new ArrayList<>(fieldKeys);
    }

    public List<String> getFieldKeys() {
        return fieldKeys;
    }
}
