/*
 * Defines a base data type for object array column values, with ordinal 9 and name "ObjectArray".
 * A protected constructor lets subclasses choose their own ordinal and name. The stream overloads
 * use Java object serialization, while the DataInput/DataOutput overloads throw AlgoException, so
 * a subclass that needs them must override them. Equality is decided by type name alone.
 */
package kd.hr.hbp.business.service.complexobj.datatype;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Types;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataType;

public class ObjectArrayType extends DataType{
    private static final long serialVersionUID = -4969978603329524693L;

    protected ObjectArrayType(){
        super(9,"ObjectArray");
    }

    protected ObjectArrayType(int ordinal,String name){
        super(ordinal,name);
    }

    public int getFixedSize(){
        return 0;
    }

    public int getSqlType(){
        return Types.OTHER;
    }
    @Override
    public Class<?> getJavaType(){
        return Object[].class;
    }


    public boolean acceptsType(DataType dataType){
        return (dataType instanceof ObjectArrayType);
    }

    /**
     * Each call opens a new ObjectOutputStream, which writes its own stream header, so each value
     * has to be read back by a matching per-value ObjectInputStream. The flush pushes buffered
     * bytes into the output, and the wrapper is not closed, so the underlying stream stays open.
     */
    public void write(Object value,DataOutputStream output)throws IOException{
        ObjectOutputStream oos = new ObjectOutputStream(output);
        oos.writeObject(value);
        oos.flush();
    }

    /**
     * Both ClassNotFoundException and IOException from deserialization are rethrown wrapped in
     * AlgoException.
     */
    public Object read(DataInputStream input)throws IOException{
        try{
            ObjectInputStream ois = new ObjectInputStream(input);
            return ois.readObject();
        }catch (ClassNotFoundException|IOException e){
            throw new AlgoException(e);
        }
    }

    public void write(Object value,DataOutput dataOutput)throws IOException{
        throw new AlgoException("Not supported type: "+getClass().getName());
    }

    public Object read(DataInput dataInput)throws IOException{
        throw new AlgoException("Not supported type: "+getClass().getName());
    }

    @Override
    public boolean equals(Object x){
        return (x instanceof DataType) && (((DataType)x).getName() != null) && (this.name != null) && (((DataType)x).getName().equals(this.name));
    }
}
