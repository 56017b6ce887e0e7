package kd.hr.hbp.business.application.impl.newhismodel;

import static kd.hr.hbp.business.application.impl.newhismodel.HisTestData.UNIT;
import static kd.hr.hbp.business.application.impl.newhismodel.HisTestData.date;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.business.domain.model.newhismodel.HisTransBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.bubasedata.HisCalcPersonalDataBo;
import kd.hr.hbp.business.domain.service.impl.newhismodel.personal.HisPersonalDataService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EnumHisOperateType;

/** Personal (per-organisation) copies of controlled base data follow their origin (J26). */
class HisPersonalDataTest {

    @BeforeEach
    void setUp() {
        HisTestData.setUp();
    }

    /** A new business object of the unit entity from the given day, whose current row names its master. */
    private static long unit(String number, String from, int grade, Long masterId) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(UNIT);
        row.set("number", number);
        row.set("grade", grade);
        row.set("bsed", date(from));
        row.set("bsled", date("2999-12-31"));
        HisVersionParamBo param = new HisVersionParamBo();
        param.setEntityNumber(UNIT);
        param.setOperateType(EnumHisOperateType.SAVE_VERSION.getType());
        param.setHisDyns(new DynamicObject[] {row});
        HisModelController.getInstance().hisVersionChange(param);
        long boId = row.getLong("boid");
        HRBaseServiceHelper helper = new HRBaseServiceHelper(UNIT);
        DynamicObject current = helper.loadSingle(boId);
        current.set("masterid", masterId == null ? boId : masterId);
        helper.save(new DynamicObject[] {current});
        return boId;
    }

    @Test
    void originVersionsBeforeACopyStartedSinkIntoTheCopy() {
        long origin = unit("U-26", "2020-01-01", 1, null);
        long copy = unit("U-26", "2022-01-01", 5, origin);
        DynamicObject ctrl = BusinessDataServiceHelper.newDynamicObject("bd_bddefctrlstrtgy");
        ctrl.set("basedataid_id", UNIT);
        ctrl.set("ctrlstrategy", "2");
        SaveServiceHelper.save(new DynamicObject[] {ctrl});

        HRBaseServiceHelper helper = new HRBaseServiceHelper(UNIT);
        List<DynamicObject> originVersions = Arrays.asList(HisTestData.rows(UNIT, origin)).subList(1, 2);
        Map<Long, List<DynamicObject>> byBo = new HashMap<>();
        byBo.put(origin, originVersions);
        HisCalcPersonalDataBo bo = new HisCalcPersonalDataBo(helper, UNIT, null, byBo);
        bo.setHisTransBo(new HisTransBo());
        HisPersonalDataService.getInstance().batchCalcPersonalData(bo);

        DynamicObject[] rows = HisTestData.rows(UNIT, copy);
        List<DynamicObject> sunk = Arrays.stream(rows).filter(r -> "3".equals(r.getString("versionsource")))
                .collect(Collectors.toList());
        assertEquals(1, sunk.size());
        DynamicObject sink = sunk.get(0);
        assertEquals(date("2020-01-01"), sink.getDate("bsed"));
        assertEquals(date("2021-12-31"), sink.getDate("bsled"));
        assertEquals(1, sink.getInt("grade"));
        assertEquals("2", sink.getString("datastatus"));
        assertEquals(copy, sink.getLong("boid"));
        // the copy's own version keeps its values
        assertEquals(5, helper.loadSingle(copy).getInt("grade"));
        // the copy is added to the caller's event, which the caller saves
        assertTrue(bo.getHisTransBo().getListHisTransBusinessBo().stream().anyMatch(b -> b.getBoId() == copy));
    }
}
