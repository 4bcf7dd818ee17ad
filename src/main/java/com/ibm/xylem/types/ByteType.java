/*
 * Singleton descriptor for the byte type: it maps to the byte representation of each backend,
 * folds constant byte operations and emits instructions for them, with comparisons left to
 * PrimitiveNumericalType. readResolve keeps deserialization from producing a second instance.
 */
package com.ibm.xylem.types;

import org.apache.bcel.generic.BasicType;
import org.apache.bcel.generic.Type;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.codegen.fcg.FinalCodeGenerator;
import com.ibm.xylem.codegen.fcg.iface.FcgCodeGen;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;

import java.io.ObjectStreamException;

final public class ByteType extends PrimitiveNumericalType
{
	private static final long serialVersionUID = 5677170977092935158L;
public final static ByteType s_byteType = new ByteType();

  private ByteType() {}
  public Type getImplementationType(BCELCodeGenerationHelper helper) {
    return BasicType.BYTE;
  }

  public FcgType getFCGType ( FcgCodeGen gen) {
      return FcgType.BYTE;
  }
  
  protected Object clone() throws CloneNotSupportedException
  {
    return this;
  }
  public String toString()
  {
    return "byte";
  }
  public Class getJavaType()
  {
        return Byte.TYPE; // the 'byte' class object
  }  
  /**
   * Java widens the operands to int and the result is cast back to byte, so it wraps: 100 + 100 =
   * 200 becomes -56. Codes 3 and 4 throw ArithmeticException for a zero divisor.
   */
  public Object evaluateOperation(Object x, Object y, int oper)
  {
    switch(oper)
    {
    case 0:
      return new Byte((byte)(((Byte)x).byteValue() + ((Byte)y).byteValue()));
    case 1:
      return new Byte((byte)(((Byte)x).byteValue() - ((Byte)y).byteValue()));
    case 2:
      return new Byte((byte)(((Byte)x).byteValue() * ((Byte)y).byteValue()));
    case 3:
      return new Byte((byte)(((Byte)x).byteValue() / ((Byte)y).byteValue()));
    case 4:
      return new Byte((byte)(((Byte)x).byteValue() % ((Byte)y).byteValue()));
    case 10:
      return new Byte((byte)(((Byte)x).byteValue() & ((Byte)y).byteValue()));
    case 11:
      return new Byte((byte)(((Byte)x).byteValue() | ((Byte)y).byteValue()));
    case 12:
      return new Byte((byte)(((Byte)x).byteValue() ^ ((Byte)y).byteValue()));
    default:
      // All other codes go to the inherited comparison evaluator.
      return super.evaluateComparisonOperation(x,y,oper);
    }
  }

  public void generateCodeForOperation(InstructionListBuilder instrs, int oper)
  {
      // operations 5 to 9 are handled as int operations
      if ( oper >= 5 &&
           oper <= 9 )
          IntType.generateCodeForIntegerOperation(instrs,oper);
      else
          super.generateCodeForOperation(instrs,oper);
  }

  public void generateLoadLiteralValue(FinalCodeGenerator instrs,
                                       Object literalValue)
  {
    // Byte literals are loaded as int, the JVM's operand form for byte values; null loads 0.
    instrs.loadLiteral(literalValue != null?((Byte)literalValue).intValue():0);
  }

  // preserve singletonness across object ser-de-ser
  private Object readResolve() throws ObjectStreamException
  {
    return s_byteType;
  }

    public String getDefaultValue() {
        return "0";
    }
}
