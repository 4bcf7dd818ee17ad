/*
 * Describes the primitive int type as one shared instance. evaluateOperation folds arithmetic,
 * bitwise, shift and negation with Java int semantics and leaves comparisons to the inherited
 * evaluateComparisonOperation. For bytecode, negation becomes INEG. The five comparisons go
 * through the static generateCodeForIntegerOperation, and other operators go to
 * PrimitiveNumericalType.
 */
package com.ibm.xylem.types;

import org.apache.bcel.generic.BasicType;
import org.apache.bcel.generic.InstructionConstants;
import org.apache.bcel.generic.Type;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.codegen.bcel.SwitchBuilder;
import com.ibm.xylem.codegen.fcg.FinalCodeGenerator;
import com.ibm.xylem.codegen.fcg.iface.FcgCodeGen;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;

import java.io.ObjectStreamException;

public final class IntType extends PrimitiveNumericalType
{
    private static final long     serialVersionUID    = -8782130193357845114L;

    public static final IntType s_intType = new IntType();
    
    // Branch opcodes tested for integer comparisons, indexed by operator
    private static short[]        s_branchOpcode      = {
            0,            // N/A
            0,            // N/A
            0,            // N/A
            0,            // N/A	
            0,            // N/A
            164,          // if_icmple
            161,          // if_icmplt
            162,          // if_icmpge
            163,          // if_icmpgt
            160,          // if_icmpne
            };
    
    private IntType()
    {
    }

    /**
     * @see com.ibm.xylem.types.PrimitiveNumericalType#getImplementationType(BCELCodeGenerationHelper)
     */
    public Type getImplementationType(BCELCodeGenerationHelper codeGenerationHelper)
    {
        return BasicType.INT;
    }
    
    public FcgType getFCGType(FcgCodeGen fc) {
        return FcgType.INT;
    }

    // Override Object.clone()
    protected Object clone() throws CloneNotSupportedException
    {
        return this;
    }

    // Override Object.toString()
    public String toString()
    {
        return "int";
    }

    public Class getJavaType()
    {
        return int.class;
    }

    public Object evaluateOperation(Object left, Object right, int operator)
    {
        switch (operator)
        {
        case INumericalType.s_add:
            // int arithmetic wraps on overflow: Integer.MAX_VALUE + 1 folds to Integer.MIN_VALUE.
            return new Integer(((Integer) left).intValue() + ((Integer) right).intValue());

        case INumericalType.s_subtract:
            return new Integer(((Integer) left).intValue() - ((Integer) right).intValue());

        case INumericalType.s_multiply:
            return new Integer(((Integer) left).intValue() * ((Integer) right).intValue());

        case INumericalType.s_divide:
            // Truncates toward zero and throws ArithmeticException for a zero divisor: -7 / 2
            // folds to -3, and -7 % 2 to -1.
            return new Integer(((Integer) left).intValue() / ((Integer) right).intValue());

        case INumericalType.s_modulo:
            return new Integer(((Integer) left).intValue() % ((Integer) right).intValue());

        case INumericalType.s_and:
            return new Integer(((Integer) left).intValue() & ((Integer) right).intValue());

        case INumericalType.s_or:
            return new Integer(((Integer) left).intValue() | ((Integer) right).intValue());

        case INumericalType.s_xor:
            return new Integer(((Integer) left).intValue() ^ ((Integer) right).intValue());

        case INumericalType.s_bsLeft:
            // Java uses only the low five bits of the shift count, so 1 << 33 folds to 2.
            return new Integer(((Integer) left).intValue() << ((Integer) right).intValue());
        case INumericalType.s_bsRight:
            // Keeps the sign: -8 >> 1 folds to -4.
            return new Integer(((Integer) left).intValue() >> ((Integer) right).intValue());
        case INumericalType.s_bsRightNE:
            // Zero fill: -8 >>> 28 folds to 15.
            return new Integer(((Integer) left).intValue() >>> ((Integer) right).intValue());

        // Unary operators

        case INumericalType.s_negate:
            return new Integer(-((Integer) left).intValue());
        }

        // Comparisons and any operator without a case go to the inherited
        // evaluateComparisonOperation; DecimalType sends its unhandled operators to this same
        // method through s_intType.
        return super.evaluateComparisonOperation(left, right, operator);
    }

    /**
     * @see com.ibm.xylem.types.PrimitiveNumericalType#generateCodeForOperation(InstructionListBuilder, int)
     */
    public void generateCodeForOperation(InstructionListBuilder code, int operator)
    {
        switch (operator)
        {
            case s_negate:
                code.append(InstructionConstants.INEG);
                break;

            case s_gt: // >
            case s_gte: // >=
            case s_lt: // <
            case s_lte: // <=
            case s_equals: // ==
                // if_icmp branches compare the two ints directly, so unlike double and float no
                // separate compare instruction comes first.
                generateCodeForIntegerOperation(code, operator);
                break;
                
            default:
                super.generateCodeForOperation(code, operator);
                break;
        }
    }

    /**
     * Expects two ints on the stack and an operator from s_gt to s_equals (5 to 9), since lower
     * codes read a 0 entry and codes of 10 or more run past the end of s_branchOpcode.
     */
    public static final void generateCodeForIntegerOperation(InstructionListBuilder code, int operator)
    {
        SwitchBuilder sb = new SwitchBuilder(code, 1);
        // Entries are the inverse of the operator, e.g. s_gt (5) reads if_icmple (164) and
        // s_equals (9) reads if_icmpne (160); the then-block pushes true and the else-block pushes
        // false, so one boolean replaces the two ints.
        sb.startTest(s_branchOpcode[operator]);
        code.appendConstant(true);
        sb.endTest();
        sb.startElse();
        code.appendConstant(false);
        sb.endElse();
    }
    
	public void generateLoadLiteralValue(FinalCodeGenerator cg, Object value)
	{
		// A null literal loads 0.
		cg.loadLiteral(value != null ? ((Integer)value).intValue() : 0);
	}

    private Object readResolve() throws ObjectStreamException
    {
        return s_intType;
    }

    public String getDefaultValue()
    {
        return "0";
    }

}
