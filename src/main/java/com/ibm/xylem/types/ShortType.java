/*
 * Describes the 16-bit integer type as one shared instance: it maps to short in bytecode and FCG,
 * folds operations on constant operands with 16-bit wrapping, and emits code for each operator.
 * Cloning and deserialization both hand back that same instance.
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

/**
 * Single shared type for 16-bit integers. Short literals carry a java.lang.Long value
 * (LiteralInstruction.shortLiteral), so arithmetic reads any Number and gives a Long holding
 * the result wrapped to 16 bits, e.g. 32767 + 1 gives -32768.
 */
public final class ShortType extends PrimitiveNumericalType
{
    private static final long serialVersionUID = 4460707781245920917L;

    /**
     * The only instance; the constructor is private, so every use goes through this field.
     */
    public static final ShortType s_shortType = new ShortType();

    private ShortType()
    {
    }

    public Type getImplementationType(BCELCodeGenerationHelper helper)
    {
        return BasicType.SHORT;
    }

    public FcgType getFCGType(FcgCodeGen gen)
    {
        return FcgType.SHORT;
    }

    protected Object clone() throws CloneNotSupportedException
    {
        return this;
    }

    public String toString()
    {
        return "short";
    }

    public Class getJavaType()
    {
        return short.class;
    }

    public Object evaluateOperation(Object x, Object y, int oper)
    {
        // Narrows any Number to 16 bits before widening to int, so a Long of 70000 becomes 4464; y
        // is not read for negation, so it is needed only by binary operators.
        int a = ((Number) x).shortValue();
        switch (oper)
        {
        case s_negate:
            // Negating -32768 gives the int 32768, which the cast wraps back to -32768.
            return new Long((short) -a);
        case s_gt:
        case s_gte:
        case s_lt:
        case s_lte:
        case s_equals:
            // Comparisons get the original x and y objects, not the narrowed ints.
            return super.evaluateComparisonOperation(x, y, oper);
        }
        int b = ((Number) y).shortValue();
        switch (oper)
        {
        case s_add:
            return new Long((short) (a + b));
        case s_subtract:
            return new Long((short) (a - b));
        case s_multiply:
            // Each result is cast back to short, e.g. 200 * 200 = 40000 becomes -25536.
            return new Long((short) (a * b));
        case s_divide:
            // A zero divisor throws ArithmeticException.
            return new Long((short) (a / b));
        case s_modulo:
            return new Long((short) (a % b));
        case s_and:
            return new Long((short) (a & b));
        case s_or:
            return new Long((short) (a | b));
        case s_xor:
            return new Long((short) (a ^ b));
        case s_bsLeft:
            return new Long((short) (a << b));
        case s_bsRight:
            return new Long((short) (a >> b));
        case s_bsRightNE:
            // Masking first makes the shift unsigned over 16 bits: -1 becomes 0xFFFF and >>> 1
            // gives 32767, whereas >>> on the sign-extended int would give -1 again after the
            // cast.
            return new Long((short) ((a & 0xFFFF) >>> b));
        }
        throw new UnsupportedOperationException("The " + getOperator(oper) + " operator is not supported on short.");
    }

    public void generateCodeForOperation(InstructionListBuilder instrs, int oper)
    {
        // Comparisons run on the int values.
        if (oper >= s_gt && oper <= s_equals)
            IntType.generateCodeForIntegerOperation(instrs, oper);
        else
            super.generateCodeForOperation(instrs, oper);
    }

    public void generateLoadLiteralValue(FinalCodeGenerator cg, Object value)
    {
        // The short is pushed as an int, and null loads 0.
        cg.loadLiteral(value != null ? ((Number) value).shortValue() : 0);
    }

    /**
     * Replaces a deserialized copy with the shared instance.
     */
    private Object readResolve() throws ObjectStreamException
    {
        return s_shortType;
    }

    public String getDefaultValue()
    {
        return "0";
    }
}
