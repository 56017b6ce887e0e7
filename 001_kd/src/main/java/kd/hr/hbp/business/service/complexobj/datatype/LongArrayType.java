/*
 * Defines the data type for long[] column values as a subclass of ObjectArrayType, with ordinal 1
 * and name "LongArray". Values are written in a length-prefixed binary form: an int header that is
 * 0 for null and otherwise the array length plus one, followed by each long. Reading reverses
 * this. The stream overloads delegate to the DataInput/DataOutput versions, replacing the parent's
 * Java object serialization. convertValue turns long arrays into JSON array text.
 */
package kd.hr.hbp.business.service.complexobj.datatype;

import com.alibaba.fastjson.JSONArray;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.sql.Types;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataType;

public class LongArrayType extends ObjectArrayType{
    private static final long serialVersionUID = -6214936514807880347L;

    /**
     * The single shared instance, which getInstance also returns; the constructor is protected.
     */
    public static final LongArrayType INSTANCE = new LongArrayType();

    protected LongArrayType(){
        super(1,"LongArray");
    }

    @Override
    public int getFixedSize(){
        return 0;
    }
    @Override
    public int getSqlType(){
        return Types.OTHER;
    }
    @Override
    public Class<?> getJavaType(){
        return long[].class;
    }
    @Override
    public boolean acceptsType(DataType dataType){
        return dataType instanceof LongArrayType;
    }
    @Override
    public void write(Object value, DataOutputStream output) throws IOException{
        write(value, (DataOutput)output);
    }
    @Override
    public Object read(DataInputStream input) throws IOException{
        return read((DataInput)input);
    }
    @Override
    public void write(Object value, DataOutput target) throws IOException{
        if(value == null){
            // 长度0表示null，否则写入数组长度+1
            target.writeInt(0);
        }else{
            long[] longArray = (long[])value;
            target.writeInt(longArray.length+1);
            for (long longValue : longArray) {
                target.writeLong(longValue);
            }
        }
    }
    @Override
    public Object read(DataInput source) throws IOException{
        int len = source.readInt();
        if(len == 0){
            return null;
        }else{
            long[] longArray = new long[len - 1];
            for(int index = 0 ;index < longArray.length;index++){
                longArray[index] = source.readLong();
            }
            return longArray;
        }
    }
    @Override
    public Object convertValue(Object value){
        if(ordinal == 1){
            if(value instanceof long[] || value instanceof Long[]){
                return JSONArray.toJSONString(value);
            }else{
                throw new AlgoException("Can't cast %s to %s", String.valueOf(value), name);
            }
        }else{
            return super.convertValue(value);
        }
    }

    public static LongArrayType getInstance(){
        return INSTANCE;
    }
}
