/*
 * Declares the contract shared by the AlgoX query services: unpaged and paged ways to get a
 * DataSetX, a DataSet or row maps, plus accessors for the parser, output helper, job session, job
 * key and order fields, and a filtered count query. It also holds the ALGO_KEY prefix and the
 * MAX_LIMIT page cap, which the default checkPagingParam enforces.
 */
package kd.hr.hbp.business.service.complexobj.algox;

import java.text.MessageFormat;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.business.service.complexobj.algox.output.AlgoxOutputHelper;
import kd.hr.hbp.business.service.complexobj.algox.parser.AlgoXParser;
import kd.hr.hbp.business.service.complexobj.model.OrderField;

public interface IAlgoXQueryService {


    /**
     * Used as the prefix of ORM input keys, such as ALGO_KEY followed by the entity number.
     */
    String ALGO_KEY = "HR_REPORT";
    int MAX_LIMIT = 500000;

    DataSetX query4DataSetX();

    DataSetX query4DataSetX(int start, int limit);

    DataSet query4DataSet();

    DataSet query4DataSet(boolean mappingField);

    DataSet query4DataSet(int start, int limit);

    DataSet query4DataSet(int start, int limit, boolean mappingField);

    List<Map<String, Object>> query4ListMap();

    List<Map<String, Object>> query4ListMap(int start, int limit);

    AlgoXParser getAlgoXParser();

    AlgoxOutputHelper getAlgoXOutputHelper();

    JobSession getSession();

    String getAlgoXJobKey();

    List<OrderField> getOrderFields();

    /**
     * 查询当前条件筛选后的数据集数据总量
     * @param start 分页起始页
     * @param limit 分页条数
     * @return 数据集总条数
     */
    long queryDataCount(int start, int limit);

    default void checkPagingParam(int start, int limit){
        // Only limit is checked: values up to 500000 and any negative value pass, and start is
        // never checked. A larger limit throws KDBizException with the cap placed in the localized
        // message.
        if(limit > MAX_LIMIT){
            throw new KDBizException(MessageFormat.format(ResManager.loadKDString("分页查询每页不能超过[{0}]", "IAlgoXQueryService_0", "hrmp-hbp-business", new Object[0]),MAX_LIMIT));
        }
    }
}
