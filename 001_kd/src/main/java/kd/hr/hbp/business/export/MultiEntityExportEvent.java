/*
 * Declares callbacks a multi-entity export can implement to change its headers, query attributes,
 * fetched data, batch size and file name, and to receive the finished file.
 */
package kd.hr.hbp.business.export;

import com.google.common.collect.Table;

import java.io.File;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Each edit hook returns a value of the same kind it is given.
 */
public interface MultiEntityExportEvent {

    /**
     * One multiEditData overload takes the same multilang lookup table that
     * HRListDataExporter.createData reads.
     */
    void multiAfterExportFile(File file);

    /**
     * 组装自定义属性
     */
    List<Header> multiEditHeader(List<Header> headersNoBindDb);

    /**
     * 多实体中使用此方法：若子实体需要查询额外的属性
     */
    List<String> multiCusQueryAttrs();


    /**
     * 编辑领取到的数据
     */
    DynamicObjectCollection multiEditData(DynamicObjectCollection data,List<Header> headers,Table<String, Long, DynamicObject> langResultTable);
    /**
     * 编辑主体数据
     */
    DynamicObjectCollection multiEditData(DynamicObjectCollection collection,List<String> dyMap);
    /**
     * 编辑主体数据
     */
    DynamicObjectCollection multiEditData(DynamicObjectCollection collection);


    /**
     *  修改 处理数据供给 批量大小
     */
    int multiEditBatchSize();

    /**
     * 修改导出后的文件名
     */
    String multiEditFileName(String fileName);
}
