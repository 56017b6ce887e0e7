// Stand-in of the host platform class kd.bos.form.field.events.BeforeF7SelectEvent, written from this project's callers.
package kd.bos.form.field.events;

import java.util.EventObject;

/** Raised before a basedata look-up opens; a listener may narrow what it shows. */
public class BeforeF7SelectEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    public BeforeF7SelectEvent(Object source) {
        super(source);
    }
}
