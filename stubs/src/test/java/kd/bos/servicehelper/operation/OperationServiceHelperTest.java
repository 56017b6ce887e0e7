package kd.bos.servicehelper.operation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

class OperationServiceHelperTest {

    private static final String ENTITY = "ops_testentity";

    private static DynamicObject row(String name) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        row.set("name", name);
        return row;
    }

    @Test
    void rowFailingValidationDropsOutAndTheOtherIsSaved() {
        DynamicObject good = row("good");
        DynamicObject bad = row("bad");
        OperateOption option = OperateOption.create();
        option.setVariableValue("forbidden", "bad");

        OperationResult result = OperationServiceHelper.executeOperate("save", ENTITY, new DynamicObject[] {good, bad}, option);

        assertFalse(result.isSuccess());
        assertEquals(1, result.getSuccessPkIds().size());
        Object savedId = result.getSuccessPkIds().get(0);
        assertEquals(good.getPkValue(), savedId);
        List<ValidateResult> errors = result.getValidateResult().getValidateErrors();
        assertEquals(1, errors.size());
        OperateErrorInfo error = errors.get(0).getAllErrorInfo().get(0);
        assertEquals("name bad is not allowed (save)", error.getMessage());
        assertEquals(bad.getPkValue(), error.getPkValue());
        assertEquals("prepare;validators1;before1;begin;end;after;return1;", option.getVariableValue("hooks"));

        DynamicObject stored = BusinessDataServiceHelper.loadSingle(savedId, ENTITY);
        assertEquals("N-good", stored.getString("number"));
        assertTrue(QueryServiceHelper.query(ENTITY, "id", new QFilter[] {new QFilter("name", "=", "bad")}).isEmpty());

        OperationResult submit = OperationServiceHelper.executeOperate("submit", ENTITY, new DynamicObject[] {stored}, null);
        assertTrue(submit.isSuccess());
        assertEquals("B", BusinessDataServiceHelper.loadSingle(savedId, ENTITY).getString("status"));

        OperationResult unknown = OperationServiceHelper.executeOperate("nosuchop", ENTITY, new DynamicObject[] {good}, option);
        assertFalse(unknown.isSuccess());
        assertTrue(unknown.getMessage().contains("nosuchop"), unknown.getMessage());
    }
}
