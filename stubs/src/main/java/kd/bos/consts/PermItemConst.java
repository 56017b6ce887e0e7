// Stand-in of the host platform class kd.bos.consts.PermItemConst, written from this project's callers.
package kd.bos.consts;

public interface PermItemConst {
    String ITEM_VIEW = "47150e89000000ac";
}
