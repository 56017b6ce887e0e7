/*
 * On a "save" whose option variable fromPage is "revise", the whole batch is passed to the
 * version-revise validation service. Each failure it reports is then attached to the entity with
 * the matching id. Any other operation key or fromPage value adds no errors. The service's success
 * flag decides whether any failure entries are read at all.
 */
package kd.hr.hbp.opplugin.web.hismodel.validator;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionReviseFailDataBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionReviseResultBo;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisReviseValidateService;
import kd.hr.hbp.common.api.HrApiResponse;

/**
 * 校验器
 *
 */
public class HisReviseSaveValidator extends AbstractValidator {
    private static final Log LOGGER = LogFactory.getLog(HisReviseSaveValidator.class);

    public HisReviseSaveValidator(){
    }
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        String operateKey = this.getOperateKey();
        // The array keeps the same order as `getDataEntities`, so the service sees the batch
        // exactly as the framework supplied it.
        DynamicObject[] dys = Arrays.stream(dataEntities)
                .map(ExtendedDataEntity::getDataEntity)
                .collect(Collectors.toList()).toArray(new DynamicObject[dataEntities.length]);

        // `containsVariable` is checked first, so the variable is only read when the option
        // actually carries it.
        if(operateKey.equals("save") && this.getOption().containsVariable("fromPage")) {
            String fromPage = this.getOption().getVariableValue("fromPage");
            if ("revise".equals(fromPage)) {
                HisReviseValidateService service = HisReviseValidateService.getInstance();
                HrApiResponse<HisVersionReviseResultBo> response = service.saveValidate(dys);
                //报错处理
                this.validateResponse(dataEntities, response);
            }
        }
    }

    private void validateResponse(ExtendedDataEntity[] dataEntities, HrApiResponse<HisVersionReviseResultBo> response){
        // A null or successful response, missing result data, or an empty failure list each end
        // the method without adding errors.
        if(response ==null || response.isSuccess()) {
            return;
        }
        HisVersionReviseResultBo resultBo = response.getData();
        if (resultBo == null) {
            return;
        }
        List<HisVersionReviseFailDataBo> failDataBos = resultBo.getFailDataBos();
        if (failDataBos == null || failDataBos.size() < 1) {
            return;
        }
        // Failure entries with id 0 are dropped before matching against entities.
        List<HisVersionReviseFailDataBo> list = failDataBos.stream().filter(bo -> bo.getId() != 0).collect(Collectors.toList());
        if(list.size() < 1) {
            return;
        }
        // Only the first message of each failure is reported.
        for (HisVersionReviseFailDataBo failDataBo : list) {
            if (failDataBo == null || failDataBo.getId() == null) {
                continue;
            }
            if (failDataBo.getErrorMsgs() == null || CollectionUtils.isEmpty(failDataBo.getErrorMsgs())) {
                continue;
            }
            // Every entity whose id equals the failure's id receives the message. A FatalError
            // level becomes a fatal error, Error becomes an ordinary error, and any other level is
            // ignored.
            for (ExtendedDataEntity dataEntity : dataEntities) {
                if (failDataBo.getId() == dataEntity.getDataEntity().getLong("id")) {
                    String errorMsg = failDataBo.getErrorMsgs().get(0);
                    if (failDataBo.getErrorLevel() == ErrorLevel.FatalError) {
                        this.addFatalErrorMessage(dataEntity, errorMsg);
                    } else if (failDataBo.getErrorLevel() == ErrorLevel.Error) {
                        this.addErrorMessage(dataEntity, errorMsg);
                    }
                }
            }
        }
    }
}
