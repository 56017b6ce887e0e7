// Stand-in of the host platform class kd.bos.entity.function.GetCurrUserId, written from this project's callers.
package kd.bos.entity.function;

import kd.bos.context.RequestContext;
import kd.bos.formula.excel.UDFunction;

/** GetCurrUserId(): the id of the current user of the request context. */
public class GetCurrUserId implements UDFunction {

    @Override
    public String getName() {
        return "GetCurrUserId";
    }

    @Override
    public Object call(Object... params) {
        return RequestContext.get().getCurrUserId();
    }
}
