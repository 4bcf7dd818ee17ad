/*
 * Describes the BigDecimal value type as one shared instance and gives it three numeric paths.
 * evaluateOperation folds constant operands. The string overload of generateCodeForOperation emits
 * Java source text, and the FCG overload hands the operation to the instruction list. Folding and
 * source text both divide with DECIMAL_SCALE digits and half-up rounding, so a folded quotient
 * matches the generated one. The bytecode overload is unsupported.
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
import java.math.BigDecimal;

/** 
 * DecimalType represents the java.math.BigDecimal java type. 
 */
public final class DecimalType extends SingletonType implements INumericalType
{
    private static final long       serialVersionUID = -8135514283342527595L;

    public static final DecimalType s_decimalType    = new DecimalType();
    /**
     * Number of fractional digits kept by division; for example 2 divided by 3 gives 0.666667.
     */
    public static final int         DECIMAL_SCALE    = 6;

    public static final ObjectType  s_bcelType       = new ObjectType("java.math.BigDecimal");    
    
    /**
     * Indexed directly by operator code, which works because s_add, s_subtract and s_multiply are
     * 0, 1 and 2; the divide entry is not read, since division has its own case.
     */
    private static String []        s_arithmeticMethodNames = new String []{
    											"add",
    											"subtract",
    											"multiply",
    											"divide"};    										

    private DecimalType()
    {
    }

    // Override Object.clone()
    public Object clone() throws CloneNotSupportedException
    {
        return this;
    }

    // Override Object.toString()
    public String toString()
    {
        return "java.math.BigDecimal";
    }

    /** 
     * @see com.ibm.xylem.Type#getImplementationType(BCELCodeGenerationHelper)
     */
    public Type getImplementationType(BCELCodeGenerationHelper codeGenerationHelper)
    {
        return s_bcelType;
    }
    
    public FcgType getFCGType(FcgCodeGen fc) {
        return FcgType.BIG_DECIMAL;
    }

    public Class getJavaType()
    {
        // Looks the Class up on the first call and caches it in the static field for later calls.
        return javaMathBigDecimalClass == null ? 
                        javaMathBigDecimalClass = classForName("java.math.BigDecimal") : javaMathBigDecimalClass;
    }

    public Object evaluateOperation(Object left, Object right, int operator)
    {
        BigDecimal lValue = (BigDecimal) left;
        BigDecimal rValue = (BigDecimal) right;

        switch (operator)
        {

        // Arithmetic operators

        case INumericalType.s_add:
            return lValue.add(rValue);

        case INumericalType.s_subtract:
            return lValue.subtract(rValue);

        case INumericalType.s_multiply:
            return lValue.multiply(rValue);

        case INumericalType.s_divide:
            // Rounds to DECIMAL_SCALE digits, half up, so 1 divided by 3 gives 0.333333 instead of
            // failing on a non-terminating result; a zero divisor still throws
            // ArithmeticException.
            return lValue.divide(rValue, DECIMAL_SCALE, BigDecimal.ROUND_HALF_UP);

        case INumericalType.s_modulo:
            throw new UnsupportedOperationException("modulo not supported on BigDecimal");

        case INumericalType.s_equals:
            // compareTo ignores scale, so 1.0 and 1.00 are equal here, whereas BigDecimal.equals
            // would report them unequal.
            return lValue.compareTo(rValue) == 0 ? Boolean.TRUE : Boolean.FALSE;

        // Bitwise operators

        case INumericalType.s_and:
        case INumericalType.s_or:
        case INumericalType.s_xor:
            throw new UnsupportedOperationException("Bitwise operators not supported on BigDecimal");

        // Unary operators

        case INumericalType.s_negate:
            return lValue.negate();

        }

        // Operators with no case above, such as the ordered comparisons and the shifts, reach
        // IntType's inherited comparison evaluation with the original BigDecimal operands.
        return IntType.s_intType.evaluateComparisonOperation(left, right, operator);
    }

    /** 
     * @see com.ibm.xylem.types.INumericalType#generateCodeForOperation(String, String, int)
     */
    public String generateCodeForOperation(String lVariable, String rVariable, int operator)
    {
        switch (operator)
        {
        case INumericalType.s_add:
        case INumericalType.s_subtract:
        case INumericalType.s_multiply:
            // With lVariable a, rVariable b and s_subtract this yields (a).subtract(b); the
            // parentheses let either side be a whole expression.
            return "(" + lVariable + ")." + s_arithmeticMethodNames[operator] + "(" + rVariable + ")";
        case INumericalType.s_divide:
            // Emits the same scale and rounding as evaluateOperation, e.g.
            // (a).divide(b,6,java.math.BigDecimal.ROUND_HALF_UP).
            return "(" + lVariable + ").divide(" + rVariable + "," + DECIMAL_SCALE + ",java.math.BigDecimal.ROUND_HALF_UP)";

        case INumericalType.s_modulo:
            throw new UnsupportedOperationException("modulo not supported on BigDecimal");

            // Bitwise operators

        case INumericalType.s_and:
        case INumericalType.s_or:
        case INumericalType.s_xor:
            throw new UnsupportedOperationException("Bitwise operators not supported on BigDecimal");

        case INumericalType.s_negate:
            return "(" + lVariable + ").negate()";

        default:
            // Comparisons, s_equals included, test compareTo's result against zero with the symbol
            // PrimitiveNumericalType.getOperator returns, so if that is > for s_gt the text is
            // ((a).compareTo(b) > 0).
            return "((" + lVariable + ").compareTo(" + rVariable + ") " + PrimitiveNumericalType.getOperator(operator) + " 0)";
        }
    }
    
    public FcgType generateCodeForOperation(FcgInstructionList ilBuilder, FcgOperation fcgOP) {
        return ilBuilder.binaryOperationExpr(fcgOP);
    }
    
    public void generateLoadLiteralValue(FinalCodeGenerator cg, Object value)
	{
        // A null literal loads zero, the same value that getDefaultValue writes as source text.
        if (value != null)
            cg.loadLiteral((BigDecimal)value);        
        else
            cg.loadLiteral(new BigDecimal(0.0));
	}

    private Object readResolve() throws ObjectStreamException
    {
        // Deserialization returns the shared instance rather than a new copy.
        return s_decimalType;
    }

    static Class javaMathBigDecimalClass;

    static Class classForName(String name)
    {
        try
        {
            return Class.forName(name);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * @see com.ibm.xylem.types.INumericalType#generateCodeForOperation(InstructionListBuilder, int)
     */
    public void generateCodeForOperation(InstructionListBuilder code, int operator)
    {
        // This overload always throws, so only the string and FCG overloads generate code for
        // BigDecimal.
        throw new UnsupportedOperationException();
    }


    public String getDefaultValue()
    {
    	return "new java.math.BigDecimal(0.0)";
    }    
}
