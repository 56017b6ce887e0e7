/*
 * Extends the platform permission-item constants with four more item identifiers: save, copy,
 * submit-and-effect and delete.
 */
package kd.hr.hbp.common.constants;

import kd.bos.consts.PermItemConst;

public interface HRPermItemConst extends PermItemConst {
    String ITEM_SAVE = "0=KX5+QVF5+R";
    String ITEM_COPY = "4730fc9f000020ae";
    String ITEM_SUBMITANDEFFECT = "0A3CBG6XWQC5";
    String ITEM_DELETE ="0=KX5+RLFFVN";
}
