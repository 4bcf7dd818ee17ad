package com.ibm.xylem.types;

import org.apache.bcel.generic.BasicType;
import org.apache.bcel.generic.Type;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.fcg.FinalCodeGenerator;
import com.ibm.xylem.codegen.fcg.iface.FcgCodeGen;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;

import java.io.ObjectStreamException;

/**
 * Single shared type for character values. A stream of char, printed "char[]", is the string type.
 * Values are java.lang.Character in the interpreter.
 */
public final class CharType extends SingletonType implements IPrimitiveType
{
    private static final long serialVersionUID = -4106573377826360592L;

    public static final CharType s_charType = new CharType();

    private CharType()
    {
    }

    public Type getImplementationType(BCELCodeGenerationHelper helper)
    {
        return BasicType.CHAR;
    }

    public FcgType getFCGType(FcgCodeGen gen)
    {
        return FcgType.CHAR;
    }

    // Returning this keeps a single CharType.
    protected Object clone() throws CloneNotSupportedException
    {
        return this;
    }

    public String toString()
    {
        return "char";
    }

    public Class getJavaType()
    {
        return char.class;
    }

    public void generateLoadLiteralValue(FinalCodeGenerator cg, Object value)
    {
        // A null literal loads the zero character.
        cg.loadLiteral(value != null ? ((Character) value).charValue() : (char) 0);
    }

    private Object readResolve() throws ObjectStreamException
    {
        return s_charType;
    }

    public String getDefaultValue()
    {
        return "'\\0'";
    }
}
