// Stand-in of the host platform class kd.bos.list.MobileListShowParameter, written from this project's callers.
package kd.bos.list;

public class MobileListShowParameter extends ListShowParameter {

    private static final long serialVersionUID = 1L;
}
