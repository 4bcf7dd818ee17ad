package com.ibm.xylem.types;

import org.apache.bcel.generic.BasicType;
import org.apache.bcel.generic.InstructionConstants;
import org.apache.bcel.generic.InstructionFactory;
import com.ibm.xylem.Type;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgInstructionList;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgOperation;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Base of the single-instance numerical types that map to a JVM primitive (byte, short, int,
 * long, float, double, memory). It supplies comparison evaluation, the operator spellings, and
 * the arithmetic code common to all of them; subclasses handle comparisons in generated code.
 */
public abstract class PrimitiveNumericalType extends Type implements INumericalType, IPrimitiveType, Serializable
{
    private static final long serialVersionUID = -1707417954315659140L;

    // Source spelling of each operator, indexed by operator code.
    private static final String[] s_operators = {
        "+", "-", "*", "/", "%",
        ">", ">=", "<", "<=", "==",
        "&", "|", "^", "<<", ">>", ">>>",
        "-"
    };

    protected PrimitiveNumericalType()
    {
    }

    /**
     * Returns the source spelling of an operator code, e.g. ">=" for s_gte. Unknown codes give
     * "operator n", so that error messages can still name them.
     */
    public static String getOperator(int operator)
    {
        if (operator >= 0 && operator < s_operators.length)
        {
            return s_operators[operator];
        }
        return "operator " + operator;
    }

    /**
     * Evaluates the comparison operators s_gt to s_equals on two values and gives a Boolean.
     * Values of one class are compared with compareTo; values of different numeric classes
     * (e.g. a Long and an Integer) are compared by numeric value. Any other operator throws
     * UnsupportedOperationException.
     */
    public Object evaluateComparisonOperation(Object left, Object right, int operator)
    {
        if (operator < s_gt || operator > s_equals)
        {
            throw new UnsupportedOperationException("The " + getOperator(operator) + " operator is not supported on " + this + ".");
        }
        int c = compare(left, right);
        boolean result;
        switch (operator)
        {
        case s_gt:
            result = c > 0;
            break;
        case s_gte:
            result = c >= 0;
            break;
        case s_lt:
            result = c < 0;
            break;
        case s_lte:
            result = c <= 0;
            break;
        default:
            result = c == 0;
            break;
        }
        return result ? Boolean.TRUE : Boolean.FALSE;
    }

    private static int compare(Object left, Object right)
    {
        if (left.getClass() == right.getClass() && left instanceof Comparable)
        {
            return ((Comparable) left).compareTo(right);
        }
        if (left instanceof Number && right instanceof Number)
        {
            return toBigDecimal((Number) left).compareTo(toBigDecimal((Number) right));
        }
        if (left instanceof Character && right instanceof Character)
        {
            return ((Character) left).compareTo((Character) right);
        }
        throw new ClassCastException("Cannot compare " + left.getClass().getName() + " with " + right.getClass().getName());
    }

    private static BigDecimal toBigDecimal(Number n)
    {
        if (n instanceof BigDecimal)
        {
            return (BigDecimal) n;
        }
        if (n instanceof java.math.BigInteger)
        {
            return new BigDecimal((java.math.BigInteger) n);
        }
        if (n instanceof Double || n instanceof Float)
        {
            return new BigDecimal(n.doubleValue());
        }
        return BigDecimal.valueOf(n.longValue());
    }

    /**
     * Emits the JVM arithmetic, bitwise and shift instructions for the operand type on the stack.
     * Byte and short results are narrowed again. Comparisons are emitted by the subclasses.
     */
    public void generateCodeForOperation(InstructionListBuilder code, int operator)
    {
        org.apache.bcel.generic.Type type = getImplementationType(null);
        if (operator == s_negate)
        {
            if (type == BasicType.LONG)
                code.append(InstructionConstants.LNEG);
            else if (type == BasicType.FLOAT)
                code.append(InstructionConstants.FNEG);
            else if (type == BasicType.DOUBLE)
                code.append(InstructionConstants.DNEG);
            else
                code.append(InstructionConstants.INEG);
        }
        else if (operator >= s_gt && operator <= s_equals)
        {
            throw new UnsupportedOperationException("The " + getOperator(operator) + " comparison is not supported on " + this + ".");
        }
        else
        {
            code.append(InstructionFactory.createBinaryOperation(getOperator(operator), type));
        }
        if (type == BasicType.BYTE)
            code.append(InstructionConstants.I2B);
        else if (type == BasicType.SHORT)
            code.append(InstructionConstants.I2S);
    }

    /**
     * Gives the source expression of an operation, e.g. "(a + b)"; negation is unary and uses
     * the left variable only: "(-a)".
     */
    public String generateCodeForOperation(String lVariable, String rVariable, int operator)
    {
        if (operator == s_negate)
        {
            return "(-" + lVariable + ")";
        }
        return "(" + lVariable + " " + getOperator(operator) + " " + rVariable + ")";
    }

    public FcgType generateCodeForOperation(FcgInstructionList contextList, FcgOperation operation)
    {
        if (operation == FcgInstructionList.OP_UNARY_NEGATE)
        {
            return contextList.unaryOperationExpr(operation);
        }
        return contextList.binaryOperationExpr(operation);
    }

    /**
     * The source name is the JVM primitive name of the implementation type, e.g. "long" for
     * memory.
     */
    public String getImplementationName(DataFlowCodeGenerationHelper helper)
    {
        return getImplementationType(null).toString();
    }


}
