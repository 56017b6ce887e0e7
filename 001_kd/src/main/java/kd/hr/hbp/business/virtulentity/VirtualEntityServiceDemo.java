/*
 * Sample implementation that fabricates rows in memory instead of reading stored data. The detail,
 * summary and total-row methods each turn the selected fields into a RowMeta, with column names
 * taken from field numbers and types mapped by AlgoDataTypeTransUtil. They then fill a
 * DataSetBuilder with rows from genData: 200 rows for detail and summary, 20 for the total row.
 * Column dimensions get 200 value combinations from getDimensionVal. getTotalCount returns a fixed
 * 200, while getVirtualConfig and getOrderFields return null.
 */
package kd.hr.hbp.business.virtulentity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.hr.hbp.business.service.complexobj.model.OrderField;
import kd.hr.hbp.business.service.complexobj.util.AlgoDataTypeTransUtil;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.virtulentity.SummaryQueryResultInfo;
import kd.hr.hbp.common.model.virtulentity.TotalRowValueInfo;
import kd.hr.hbp.common.model.virtulentity.VirtualEntityQueryParamInfo;
import kd.hr.hbp.common.model.virtulentity.VirtualFieldInfo;
import kd.hr.hbp.common.model.virtulentity.dimvalue.DimensionValueInfo;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * 虚拟实体demo实现
 *
 */
public class VirtualEntityServiceDemo implements IVirtualEntityService {
    @Override
    public VirtualConfigInfo getVirtualConfig() {
        // Returns null rather than a VirtualConfigInfo with all flags false.
        return null;
    }

    @Override
    public DataSet getDetailReportData(VirtualEntityQueryParamInfo paramInfo) {
        List<VirtualFieldInfo> selectedFieldInfoList = paramInfo.getSelectedFieldInfoList();
        RowMeta rowMeta;
        // One Field per selected field, in list order, so index i of each generated row lines up
        // with column i.
        Field[] fields = new Field[selectedFieldInfoList.size()];
        for (int i = 0; i < selectedFieldInfoList.size(); i++) {
            VirtualFieldInfo virtualFieldInfo = selectedFieldInfoList.get(i);
            DataTypeEnum fieldValueType = virtualFieldInfo.getFieldValueType();
            String number = virtualFieldInfo.getNumber();
            // The column name is the field's number, and its algo type comes from mapping the
            // field's DataTypeEnum.
            fields[i] = new Field(number, AlgoDataTypeTransUtil.getDataType(fieldValueType));
        }
        rowMeta = new RowMeta(fields);
        // The builder is bound to rowMeta, so every appended row must hold fields.length values in
        // column order.
        DataSetBuilder builder = Algo.create("VirtualEntityServiceDemo").createDataSetBuilder(rowMeta);

        // 模拟数据
        for (int i = 0; i < 200; i++) {
            // Row i carries i in every typed column; for example, with a String column and a Long
            // column, i = 5 gives {"test data 5", 5L}.
            builder.append(genData(i, fields));
        }


        return builder.build();
    }

    @Override
    public List<List<DimensionValueInfo>> getSummaryReportColumnDimensionData(VirtualEntityQueryParamInfo paramInfo) {
        List<VirtualFieldInfo> columnDimensionList = paramInfo.getColumnDimensionList();
        List<List<DimensionValueInfo>> rst = new ArrayList<>(20);
        // Builds 200 combinations; each inner list holds one value per column dimension, in the
        // order of getColumnDimensionList.
        for (int i = 0; i < 200; i++) {
            List<DimensionValueInfo> dimensionValueInfos = new ArrayList<>(columnDimensionList.size());
            for (VirtualFieldInfo virtualFieldInfo : columnDimensionList) {
                // The loop index is the seed, so combination i matches the values genData puts in
                // row i for string and number types.
                DimensionValueInfo dimensionVal = getDimensionVal(i, virtualFieldInfo);
                dimensionValueInfos.add(dimensionVal);
            }
            rst.add(dimensionValueInfos);
        }
        return rst;
    }

    /**
     * Name and id get the same string for every type except Boolean, where the name is "true" and
     * the id is "1". Timestamp columns get the server time zone string, not a date. A type
     * matching none of the branches leaves name and id unset.
     */
    private DimensionValueInfo getDimensionVal(int basic, VirtualFieldInfo virtualFieldInfo) {
        DimensionValueInfo dimensionValueInfo = new DimensionValueInfo();
        DataType dataType = AlgoDataTypeTransUtil.getDataType(virtualFieldInfo.getFieldValueType());
        if (dataType.equals(DataType.TimestampType)) {
            String serverTimeZone = HRDateTimeUtils.getServerTimeZone();
            dimensionValueInfo.setName(serverTimeZone);
            dimensionValueInfo.setId(serverTimeZone);
        } else if (dataType.equals(DataType.StringType)) {
            String data = "test data " + basic;
            dimensionValueInfo.setName(data);
            dimensionValueInfo.setId(data);
        } else if (dataType.equals(DataType.BooleanType)) {
            dimensionValueInfo.setName("true");
            dimensionValueInfo.setId("1");
        } else if (dataType.equals(DataType.IntegerType)) {
            // Integer, Long and BigDecimal all give the decimal string of basic; for example,
            // basic 7 gives name and id "7".
            dimensionValueInfo.setName(String.valueOf(basic));
            dimensionValueInfo.setId(String.valueOf(basic));
        } else if (dataType.equals(DataType.LongType)) {
            dimensionValueInfo.setName(String.valueOf(basic));
            dimensionValueInfo.setId(String.valueOf(basic));
        } else if (dataType.equals(DataType.BigDecimalType)) {
            dimensionValueInfo.setName(String.valueOf(basic));
            dimensionValueInfo.setId(String.valueOf(basic));
        }
        return dimensionValueInfo;
    }

    /**
     * 生成虚拟实体数据
     */
    private Object[] genData(int basic, Field[] fields) {
        // A column whose type matches no branch keeps the array's default null in its slot.
        Object[] row = new Object[fields.length];
        for (int i = 0; i < fields.length; i++) {
            DataType dataType = fields[i].getDataType();
            if (dataType.equals(DataType.TimestampType)) {
                // Each timestamp is the current time at generation, not derived from basic, so
                // dates differ only by build time.
                row[i] = new Date();
            } else if (dataType.equals(DataType.StringType)) {
                row[i] = "test data " + basic;
            } else if (dataType.equals(DataType.BooleanType)) {
                row[i] = true;
            } else if (dataType.equals(DataType.IntegerType)) {
                row[i] = basic;
            } else if (dataType.equals(DataType.LongType)) {
                row[i] = (long) basic;
            } else if (dataType.equals(DataType.BigDecimalType)) {
                row[i] = BigDecimal.valueOf(basic);
            }
        }
        return row;
    }

    @Override
    public SummaryQueryResultInfo getSummaryReportData(VirtualEntityQueryParamInfo paramInfo) {
        List<VirtualFieldInfo> selectedFieldInfoList = paramInfo.getSelectedFieldInfoList();
        RowMeta rowMeta;
        // Same metadata build as getDetailReportData; the row layout follows the selected field
        // list.
        Field[] fields = new Field[selectedFieldInfoList.size()];
        for (int i = 0; i < selectedFieldInfoList.size(); i++) {
            VirtualFieldInfo virtualFieldInfo = selectedFieldInfoList.get(i);
            DataTypeEnum fieldValueType = virtualFieldInfo.getFieldValueType();
            String number = virtualFieldInfo.getNumber();
            fields[i] = new Field(number, AlgoDataTypeTransUtil.getDataType(fieldValueType));
        }
        rowMeta = new RowMeta(fields);
        DataSetBuilder builder = Algo.create("VirtualEntityServiceDemo").createDataSetBuilder(rowMeta);
        // 模拟数据
        for (int i = 0; i < 200; i++) {
            builder.append(genData(i, fields));
        }
        DataSet dataSet = builder.build();

        // Wraps the 200 generated rows together with the flag true.
        return new SummaryQueryResultInfo(dataSet, true);
    }

    @Override
    public TotalRowValueInfo getTotalRow(VirtualEntityQueryParamInfo paramInfo) {
        List<VirtualFieldInfo> selectedFieldInfoList = paramInfo.getSelectedFieldInfoList();
        RowMeta rowMeta;
        Field[] fields = new Field[selectedFieldInfoList.size()];
        for (int i = 0; i < selectedFieldInfoList.size(); i++) {
            VirtualFieldInfo virtualFieldInfo = selectedFieldInfoList.get(i);
            DataTypeEnum fieldValueType = virtualFieldInfo.getFieldValueType();
            String number = virtualFieldInfo.getNumber();
            fields[i] = new Field(number, AlgoDataTypeTransUtil.getDataType(fieldValueType));
        }
        rowMeta = new RowMeta(fields);
        DataSetBuilder builder = Algo.create("VirtualEntityServiceDemo").createDataSetBuilder(rowMeta);
        // 模拟数据
        for (int i = 0; i < 20; i++) {
            builder.append(genData(i, fields));
        }

        return new TotalRowValueInfo(builder.build(), true);

    }

    @Override
    public Long getTotalCount(VirtualEntityQueryParamInfo paramInfo) {
        // Fixed at 200 whatever paramInfo holds, matching the 200 rows getDetailReportData
        // generates.
        return 200L;
    }

    @Override
    public List<OrderField> getOrderFields() {
        // Returns null rather than an empty list of custom sort fields.
        return null;
    }
}
