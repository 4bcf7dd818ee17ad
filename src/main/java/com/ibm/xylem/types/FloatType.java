/*
 * Describes the primitive float type as one shared instance. evaluateOperation folds constant
 * Float operands with Java's float arithmetic and comparisons. The bytecode generator handles only
 * the five comparisons itself, as fcmpl or fcmpg followed by a branch from s_branchOpcode that
 * picks between pushing true and false. Negation and every other operator go to
 * PrimitiveNumericalType.
 */
package com.ibm.xylem.types;

import org.apache.bcel.generic.BasicType;
import org.apache.bcel.generic.Type;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.codegen.bcel.SwitchBuilder;
import com.ibm.xylem.codegen.fcg.FinalCodeGenerator;
import com.ibm.xylem.codegen.fcg.iface.FcgCodeGen;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;

import java.io.ObjectStreamException;

public final class FloatType extends PrimitiveNumericalType
{
    private static final long      serialVersionUID = -910053815345277840L;

    public static final FloatType s_floatType = new FloatType();

    // Branch opcodes tested after an fcmpl/fcmpg, indexed by operator
    private static short[] s_branchOpcode = {
		0, 					// N/A
		0, 					// N/A
		0, 					// N/A
		0, 					// N/A	
        0, 					// N/A
        158,                // ifle
        155,                // iflt
        156,                // ifge
        157,                // ifgt
        154                 // ifne
        };
    
    /**
     * Private so s_floatType stays the only instance; clone and readResolve also return it.
     */
    private FloatType()
    {
    }

    /**
     * @see com.ibm.xylem.types.PrimitiveNumericalType#getImplementationType(BCELCodeGenerationHelper)
     */
    public Type getImplementationType(BCELCodeGenerationHelper codeGenerationHelper)
    {
        return BasicType.FLOAT;
    }
    
    public FcgType getFCGType(FcgCodeGen fc) {
        return FcgType.FLOAT;
    }

    // Override Object.clone()
    public Object clone() throws CloneNotSupportedException
    {
        return this;
    }

    // Override Object.toString()
    public String toString()
    {
        return "float";
    }

    public Class getJavaType()
    {
        return float.class;
    }

    public Object evaluateOperation(Object left, Object right, int operator)
    {
        switch (operator)
        {
        case INumericalType.s_add:
            return new Float(((Float) left).floatValue() + ((Float) right).floatValue());

        case INumericalType.s_subtract:
            return new Float(((Float) left).floatValue() - ((Float) right).floatValue());

        case INumericalType.s_multiply:
            return new Float(((Float) left).floatValue() * ((Float) right).floatValue());

        case INumericalType.s_divide:
            // A zero divisor throws nothing: 1.0f / 0.0f folds to Infinity and 0.0f / 0.0f to NaN.
            return new Float(((Float) left).floatValue() / ((Float) right).floatValue());

        case INumericalType.s_modulo:
            // The floating remainder keeps the dividend's sign, so -7.5f % 2.0f folds to -1.5.
            return new Float(((Float) left).floatValue() % ((Float) right).floatValue());
            
        case INumericalType.s_gt:
            return ((Float) left).floatValue() > ((Float) right).floatValue() ? Boolean.TRUE : Boolean.FALSE;

        case INumericalType.s_gte:
            return ((Float) left).floatValue() >= ((Float) right).floatValue() ? Boolean.TRUE : Boolean.FALSE;

        case INumericalType.s_lt:
            return ((Float) left).floatValue() < ((Float) right).floatValue() ? Boolean.TRUE : Boolean.FALSE;

        case INumericalType.s_lte:
            return ((Float) left).floatValue() <= ((Float) right).floatValue() ? Boolean.TRUE : Boolean.FALSE;

        case INumericalType.s_equals:
            // Any comparison with a NaN operand, even NaN with itself, folds to FALSE.
            return ((Float) left).floatValue() == ((Float) right).floatValue() ? Boolean.TRUE : Boolean.FALSE;

        case INumericalType.s_and:
        case INumericalType.s_or:
        case INumericalType.s_xor:
            throw new UnsupportedOperationException("The " + PrimitiveNumericalType.getOperator(operator) + " operator is not supported on float.");

        // Unary operators

        case INumericalType.s_negate:
            return new Float(-((Float) left).floatValue());

        }

        // Shifts and any other unlisted operator end here.
        throw new UnsupportedOperationException("The " + PrimitiveNumericalType.getOperator(operator) + " operator is not supported on float.");
    }

    public void generateLoadLiteralValue(FinalCodeGenerator cg, Object value)
    {
		// A null literal loads 0.0F.
		cg.loadLiteral(value != null ? ((Float)value).floatValue() : 0.0F);
    }

    /**
     * @see com.ibm.xylem.types.PrimitiveNumericalType#generateCodeForOperation(InstructionListBuilder, int)
     */
    public void generateCodeForOperation(InstructionListBuilder code, int operator)
    {
        switch (operator)
        {
            case s_gt: // >
            case s_gte: // >=
            case s_lt: // <
            case s_lte: // <=
            case s_equals: // ==
                // Table entries are the inverse of the operator: s_gt (5) reads ifle, s_lte (8)
                // reads ifgt and s_equals (9) reads ifne; only indexes 5 to 9 are reached from
                // here.
                short opcode = s_branchOpcode[operator];
                // fcmpg pushes 1 and fcmpl pushes -1 when either operand is NaN; pairing ifge and
                // ifgt with fcmpg and the rest with fcmpl makes a NaN operand take the inverse
                // branch for every comparison, matching Java, where all such comparisons are
                // false.
                switch (opcode)
                {
                    case 156: // ifge
                    case 157: // ifgt
                        code.appendFCmpg();
                        break;
                    default:
                        code.appendFCmpl();
                        break;
                }
                // The branch tests the compare result of -1, 0 or 1 against zero; the then-block
                // pushes true and the else-block pushes false, so one boolean replaces the two
                // floats on the stack.
                SwitchBuilder sb = new SwitchBuilder(code, 1);
                sb.startTest(opcode);
                code.appendConstant(true);
                sb.endTest();
                sb.startElse();
                code.appendConstant(false);
                sb.endElse();
                break;
                
            default:
                // This switch has no s_negate case, so negation goes to the superclass along with
                // arithmetic.
                super.generateCodeForOperation(code, operator);
                break;
        }
    }
    
    private Object readResolve() throws ObjectStreamException
    {
        // Deserialization resolves to the shared instance.
        return s_floatType;
    }

    public String getDefaultValue()
    {
    	return "0.0";
    }
}
