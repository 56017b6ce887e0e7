package kd.hr.hbp.common.model.basedata;

import java.io.Serializable;

/**
 * Base of the law entity (legal person) transfer objects, such as LawEntityChangeDto.
 */
public class LawEntityDto implements Serializable {

    /**
     * Keep fixed so that serialized instances stay readable.
     */
    private static final long serialVersionUID = -1342789561130295484L;
}
