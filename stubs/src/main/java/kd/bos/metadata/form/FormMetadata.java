// Stand-in of the host platform class kd.bos.metadata.form.FormMetadata, written from this project's callers.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.AbstractMetadata;

/** A form definition: the appearances of its controls. */
public class FormMetadata extends AbstractMetadata {

    private final List<ControlAp<?>> items = new ArrayList<>();

    public List<ControlAp<?>> getItems() {
        return items;
    }
}
