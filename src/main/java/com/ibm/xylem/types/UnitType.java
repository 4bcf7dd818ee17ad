/*
 * Represents the unit type as one shared instance carried as the int 0: bytecode, FCG, source
 * names and the Java class all use int, and a unit literal pushes 0. Cloning and deserialization
 * return the shared instance.
 */
package com.ibm.xylem.types;

import org.apache.bcel.generic.BasicType;
import org.apache.bcel.generic.Type;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.fcg.FinalCodeGenerator;
import com.ibm.xylem.codegen.fcg.iface.FcgCodeGen;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;

import java.io.ObjectStreamException;

/**
 * Single shared type of the unit value, the result of expressions evaluated only for their
 * effect. The unit value is represented as the int 0 (see LiteralInstruction.unitLiteral).
 */
public final class UnitType extends SingletonType implements IPrimitiveType
{
    private static final long serialVersionUID = 2313524118791766046L;

    public static final UnitType s_unitType = new UnitType();

    private UnitType()
    {
    }

    public Type getImplementationType(BCELCodeGenerationHelper helper)
    {
        return BasicType.INT;
    }

    public FcgType getFCGType(FcgCodeGen gen)
    {
        return FcgType.INT;
    }

    protected Object clone() throws CloneNotSupportedException
    {
        return this;
    }

    public String toString()
    {
        return "unit";
    }

    public Class getJavaType()
    {
        return int.class;
    }

    public String getImplementationName(com.ibm.xylem.codegen.DataFlowCodeGenerationHelper helper)
    {
        return "int";
    }

    public void generateLoadLiteralValue(FinalCodeGenerator cg, Object value)
    {
        // The given value is ignored; a unit literal always loads 0.
        cg.loadLiteral(0);
    }

    /**
     * Keeps one instance after deserialization, which identity equality needs.
     */
    private Object readResolve() throws ObjectStreamException
    {
        return s_unitType;
    }

    public String getDefaultValue()
    {
        // Default is 0 to match the int representation.
        return "0";
    }
}
