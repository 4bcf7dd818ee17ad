/*
 * Describes the primitive double type as one shared instance. evaluateOperation folds constant
 * Double operands with Java's own double arithmetic and comparisons. The bytecode generator
 * handles negation and the five comparisons itself and passes every other operator to
 * PrimitiveNumericalType. A comparison is emitted as dcmpl or dcmpg, then a branch taken from
 * s_branchOpcode that picks between pushing true and pushing false.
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

public final class DoubleType extends PrimitiveNumericalType
{
    private static final long       serialVersionUID   = -3363106463616654709L;

    public static final DoubleType s_doubleType = new DoubleType();
    
    // Branch opcodes tested after a dcmpl/dcmpg, indexed by operator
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
                154,                // ifne
                };
    
    /**
     * Private so s_doubleType stays the only instance; clone and readResolve also return it.
     */
    private DoubleType()
    {
    }

    /**
     * @see com.ibm.xylem.types.PrimitiveNumericalType#getImplementationType(BCELCodeGenerationHelper)
     */
    public Type getImplementationType(BCELCodeGenerationHelper codeGenerationHelper)
    {
        return BasicType.DOUBLE;
    }
    
    public FcgType getFCGType(FcgCodeGen fc) {
        return FcgType.DOUBLE;
    }

    // Override Object.clone()
    public Object clone() throws CloneNotSupportedException
    {
        return this;
    }

    // Override Object.toString()
    public String toString()
    {
        return "double";
    }

    public Class getJavaType()
    {
        return double.class;
    }

    public Object evaluateOperation(Object left, Object right, int operator)
    {
        switch (operator)
        {
        case INumericalType.s_add:
            return new Double(((Double) left).doubleValue() + ((Double) right).doubleValue());

        case INumericalType.s_subtract:
            return new Double(((Double) left).doubleValue() - ((Double) right).doubleValue());

        case INumericalType.s_multiply:
            return new Double(((Double) left).doubleValue() * ((Double) right).doubleValue());

        case INumericalType.s_divide:
            // A zero divisor throws nothing: 1.0 / 0.0 folds to Infinity and 0.0 / 0.0 to NaN.
            return new Double(((Double) left).doubleValue() / ((Double) right).doubleValue());

        case INumericalType.s_modulo:
            // The floating remainder keeps the dividend's sign, so -7.5 % 2.0 folds to -1.5.
            return new Double(((Double) left).doubleValue() % ((Double) right).doubleValue());

        case INumericalType.s_gt:
            return ((Double) left).doubleValue() > ((Double) right).doubleValue() ? Boolean.TRUE : Boolean.FALSE;

        case INumericalType.s_gte:
            return ((Double) left).doubleValue() >= ((Double) right).doubleValue() ? Boolean.TRUE : Boolean.FALSE;

        case INumericalType.s_lt:
            return ((Double) left).doubleValue() < ((Double) right).doubleValue() ? Boolean.TRUE : Boolean.FALSE;

        case INumericalType.s_lte:
            return ((Double) left).doubleValue() <= ((Double) right).doubleValue() ? Boolean.TRUE : Boolean.FALSE;

        case INumericalType.s_equals:
            // Any comparison with a NaN operand, even NaN with itself, folds to FALSE.
            return ((Double) left).doubleValue() == ((Double) right).doubleValue() ? Boolean.TRUE : Boolean.FALSE;

        case INumericalType.s_and:
        case INumericalType.s_or:
        case INumericalType.s_xor:
            throw new UnsupportedOperationException("The " + PrimitiveNumericalType.getOperator(operator) + " operator is not supported on double.");

        // Unary operators

        case INumericalType.s_negate:
            return new Double(-((Double) left).doubleValue());

        }

        // Shifts and any other unlisted operator end here.
        throw new UnsupportedOperationException("The " + PrimitiveNumericalType.getOperator(operator) + " operator is not supported on double.");
    }

    public void generateLoadLiteralValue(FinalCodeGenerator cg, Object value)
    {
		// A null literal loads 0.0.
		cg.loadLiteral(value != null ? ((Double)value).doubleValue() : 0.0D);  	
	}

    /**
     * @see com.ibm.xylem.types.PrimitiveNumericalType#generateCodeForOperation(InstructionListBuilder, int)
     */
    public void generateCodeForOperation(InstructionListBuilder code, int operator)
    {
        switch (operator)
        {
            case s_negate:
                code.append(InstructionConstants.DNEG);
                break;

            case s_gt: // >
            case s_gte: // >=
            case s_lt: // <
            case s_lte: // <=
            case s_equals: // ==
                // Table entries are the inverse of the operator: s_gt (5) reads ifle, s_lte (8)
                // reads ifgt and s_equals (9) reads ifne; only indexes 5 to 9 are reached from
                // here.
                short opcode = s_branchOpcode[operator];
                // dcmpg pushes 1 and dcmpl pushes -1 when either operand is NaN; pairing ifge and
                // ifgt with dcmpg and the rest with dcmpl makes a NaN operand take the inverse
                // branch for every comparison, matching Java, where all such comparisons are
                // false.
                switch (opcode)
                {
                    case 156: // ifge
                    case 157: // ifgt
                        code.appendDCmpg();
                        break;
                    default:
                        code.appendDCmpl();
                        break;
                }
                // The branch tests the compare result of -1, 0 or 1 against zero; the then-block
                // pushes true and the else-block pushes false, so one boolean replaces the two
                // doubles on the stack.
                SwitchBuilder sb = new SwitchBuilder(code, 1);
                sb.startTest(opcode);
                code.appendConstant(true);
                sb.endTest();
                sb.startElse();
                code.appendConstant(false);
                sb.endElse();
                break;
                
            default:
                // Arithmetic and the remaining operators use the superclass's bytecode generation.
                super.generateCodeForOperation(code, operator);
                break;
        }
    }
    
    private Object readResolve() throws ObjectStreamException
    {
        // Deserialization resolves to the shared instance.
        return s_doubleType;
    }
    
    public String getDefaultValue()
    {
        return "0.0";
    }

}
