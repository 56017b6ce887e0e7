package kd.hr.hbp.common.model.label;

import java.io.Serializable;

/**
 * Base of the label results, such as LabelResultInfo.
 */
public class BaseLabelResult implements Serializable {

    /**
     * Keep fixed so that serialized subclasses stay readable.
     */
    private static final long serialVersionUID = 4521968327702531846L;
}
