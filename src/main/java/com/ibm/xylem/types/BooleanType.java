/*
 * Singleton type descriptor for boolean, giving its representation for each code generator, its
 * default and null-value source text, and how literals load; readResolve keeps deserialization
 * from producing another instance.
 */
package com.ibm.xylem.types;

import org.apache.bcel.generic.BasicType;
import org.apache.bcel.generic.Type;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.fcg.FinalCodeGenerator;
import com.ibm.xylem.codegen.fcg.iface.FcgCodeGen;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;

import java.io.ObjectStreamException;

final public class BooleanType extends SingletonType implements IPrimitiveType
{
	private static final long serialVersionUID = -8245761530621213763L;
	public final static BooleanType s_booleanType = new BooleanType();

    public Type getImplementationType(BCELCodeGenerationHelper helper) {
        return BasicType.BOOLEAN;
    }
      
    public FcgType getFCGType ( FcgCodeGen gen) {
        return FcgType.BOOLEAN;
    }
  
    private BooleanType() {}
  
  
    protected Object clone() throws CloneNotSupportedException
    {
        return this;
    }
  
    public Class getJavaType()
    {
        return boolean.class;
    }
  
    public String toString()
    {
        return "boolean";
    }
  
    public String generateNullValue(DataFlowCodeGenerationHelper helper)
    {
        // The generated null value is the literal false, the same text getDefaultValue returns.
        return "false";
    }
  
    public void generateLoadLiteralValue(FinalCodeGenerator instrs, Object
                                         literalValue)
    {
        // A null literal loads false; a literal that is not a Boolean throws ClassCastException.
        instrs.loadLiteral(literalValue != null ? ((Boolean)literalValue).
                           booleanValue() : false);
    }
  
    // preserve singletonness across object ser-de-ser
    private Object readResolve() throws ObjectStreamException
    {
        return s_booleanType;
    }

    public String getDefaultValue() {
        return "false";
    }

    public String getImplementationName(DataFlowCodeGenerationHelper helper) {
        // target language 3 uses C++ naming
        if ( helper.getSettings().getTargetLanguage() == 3 ) {
            return "bool";
        }
        // Every other target language number gets the Java spelling.
        return "boolean";
    }
}
