/*
 * Singleton type descriptor for arbitrary-precision integers, mapped to java.math.BigInteger in
 * each backend. evaluateOperation folds constants with BigInteger methods and hands unlisted codes
 * to IntType's comparison evaluator, while generateCodeForOperation emits matching source text.
 * readResolve keeps deserialization from creating a second instance.
 */
package com.ibm.xylem.types;

import org.apache.bcel.generic.ObjectType;
import org.apache.bcel.generic.Type;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.codegen.fcg.FinalCodeGenerator;
import com.ibm.xylem.codegen.fcg.iface.FcgCodeGen;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgInstructionList;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgOperation;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;

import java.io.ObjectStreamException;
import java.math.BigInteger;

public final class BigIntegerType extends SingletonType implements INumericalType
{
	private static final long serialVersionUID = 667048260768868471L;
  public final static BigIntegerType s_bigIntegerType = new BigIntegerType();
  public static final ObjectType s_bcelType =
    new ObjectType("java.math.BigInteger");

  private BigIntegerType()
  {
  }

  /**
   * Returns the singleton itself, so a clone is identical to the original.
   */
  public Object clone() throws CloneNotSupportedException
  {
    return this;
  }

  public String toString()
  {
    return "java.math.BigInteger";
  }
  
  public Type getImplementationType(BCELCodeGenerationHelper helper) {
      return s_bcelType;
  }
  
  public FcgType getFCGType(FcgCodeGen gen) {
      return FcgType.BIG_INTEGER;
  } 

  public Class getJavaType()
  {
        return BigInteger.class;
  }


  /**
   * Operands must be BigInteger or a ClassCastException follows; codes 3 and 4 throw
   * ArithmeticException for a zero divisor, and mod also for a negative one. Code 16 ignores y.
   * For x=7, y=3 and code 4 the result is 1.
   */
  public Object evaluateOperation(Object x, Object y, int oper)
  {
    BigInteger bx = (BigInteger)x;
    BigInteger by = (BigInteger)y;

    switch(oper)
    {
    case 0:
      return bx.add(by);
    case 1:
      return bx.subtract(by);
    case 2:
      return bx.multiply(by);
    case 3:
      return bx.divide(by);
    case 4:
      return bx.mod(by);
    case 10:
      return bx.and(by);
    case 11:
      return bx.or(by);
    case 12:
      return bx.xor(by);
    case 16:
      return bx.negate();
    default:
      // The remaining codes are comparisons, passed with the original BigInteger objects to the
      // int type's comparison evaluator.
      return IntType.s_intType.evaluateComparisonOperation(x,y,oper);
    }

  }
  // method names indexed by operation code
  private static String[] s_arithmeticMethodNames =
  { "add",
    "subtract",
    "multiply",
    "divide",
    "mod",
    null,
    null,
    null,
    null,
    null,
    "and",
    "or",
    "xor"
  };


  /**
   * Only the listed codes index the method-name table, so its null slots 5-9 are never read. Other
   * codes, except negation (16), become compareTo against 0, e.g. "((a).compareTo(b) < 0)".
   */
  public String generateCodeForOperation(String x, String y, int oper)
  {
    int i = oper;
    switch(i)
    {
    case 0:
    case 1:
    case 2:
    case 3:
    case 4:
    case 10:
    case 11:
    case 12:
      return "(" + x + ")." + 
        s_arithmeticMethodNames[i] + "(" + y + ")";
    case 16:
      return "(" + x + ").negate()";
    default:
      return "((" + x + ").compareTo(" + y + ") " +
        PrimitiveNumericalType.getOperator(oper) + " 0)";
    }      
  }
      

  public void generateLoadLiteralValue(FinalCodeGenerator instrs,
                                       Object literalValue)
  {
    // A null literal loads BigInteger.ZERO.
    instrs.loadLiteral(literalValue != null ? (BigInteger)literalValue :
                         BigInteger.ZERO);
  }

  // preserve singletonness across object ser-de-ser
  private Object readResolve() throws ObjectStreamException
  {
    return s_bigIntegerType;
  }

    public void generateCodeForOperation(InstructionListBuilder builder, int oper)
    {
        // The instruction-list backend has no BigInteger arithmetic, so this overload always
        // throws.
        throw new UnsupportedOperationException();
    }

    public String getDefaultValue() {
        return "new BigInteger(\"0\")";
    }

    @Override
    public FcgType generateCodeForOperation(FcgInstructionList contextList, FcgOperation operation) {
        return contextList.binaryOperationExpr(operation);
    }
    
}
