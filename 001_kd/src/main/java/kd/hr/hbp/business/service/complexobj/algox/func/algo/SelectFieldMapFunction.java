/*
 * Projects and renames columns. Each entry of fieldAliasSelectFieldList has the form "source as
 * target". The output row holds one value per entry, in list order, taken from the input field
 * whose alias equals the source part.
 */
package kd.hr.hbp.business.service.complexobj.algox.func.algo;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.Field;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class SelectFieldMapFunction extends MapFunction {

    private static final long serialVersionUID = -4656266639804842576L;

    private RowMeta rowMeta;

    private List<String> fieldAliasSelectFieldList;

    public SelectFieldMapFunction(RowMeta rowMeta, List<String> fieldAliasSelectFieldList){
        this.rowMeta = rowMeta;
        this.fieldAliasSelectFieldList = fieldAliasSelectFieldList;
    }
    @Override
    public Object[] map(Row row) {
        Field[] fields = rowMeta.getFields();
        Object[] result = new Object[fieldAliasSelectFieldList.size()];
        for(int i = 0; i < fieldAliasSelectFieldList.size(); i++){
            String fieldAliasSelectField = fieldAliasSelectFieldList.get(i);
            // An entry whose source matches no alias leaves null at that position. With duplicate
            // aliases the first field wins, the same as the merge rule in getResultRowMeta.
            String[] fieldAliasSelectFieldArr = fieldAliasSelectField.split(" as ");
            for (int j = 0; j < fields.length; j++){
                Field field = fields[j];
                String alias = field.getAlias();
                if(alias.equals(fieldAliasSelectFieldArr[0])){
                    result[i] = row.get(j);
                    break;
                }
            }
        }
        return result;
    }

    @Override
    public RowMeta getResultRowMeta() {
        Field[] fields = rowMeta.getFields();
        Field[] resultFields = new Field[fieldAliasSelectFieldList.size()];
        // With duplicate aliases the first field is kept, so toMap does not throw.
        Map<String, Field> fieldMap = Arrays.stream(fields).collect(Collectors.toMap(Field::getAlias, field -> field,(k1, k2) -> k1));
        for(int i = 0; i < fieldAliasSelectFieldList.size(); i++){
            String fieldAliasSelectField = fieldAliasSelectFieldList.get(i);
            // The part after " as " is read without a length check, so each entry must contain
            // that exact separator with single spaces. Example: "age as emp_age" yields a field
            // emp_age with age's data type.
            String[] fieldAliasSelectFieldArr = fieldAliasSelectField.split(" as ");
            Field field = fieldMap.get(fieldAliasSelectFieldArr[0]);
            if(field != null){
                resultFields[i] = new Field(fieldAliasSelectFieldArr[1], field.getDataType());
            }
        }
        return new RowMeta(resultFields);
    }
}
