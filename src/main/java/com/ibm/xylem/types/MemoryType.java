/*
 * Models a memory value as its own type that is stored exactly like a long, and keeps a single
 * shared instance, as clone and readResolve both return it. It maps to the primitive long on the
 * BCEL, FCG and Java targets, prints as "memory", and folds constant operations on Long values
 * with the same operation codes as the long type. Comparison codes 5 to 9 compile to LCMP and a
 * conditional branch that pushes a boolean; all other codes go to the superclass.
 */
package com.ibm.xylem.types;

import org.apache.bcel.generic.BasicType;
import org.apache.bcel.generic.Type;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.codegen.bcel.SwitchBuilder;
import com.ibm.xylem.codegen.fcg.FinalCodeGenerator;

import java.io.ObjectStreamException;

/**
 * Represents memory data objects, held as long values.
 */
public final class MemoryType extends PrimitiveNumericalType {

    /**
     * Serial version UID
     */
    private static final long serialVersionUID = 1139131785910596501L;

    /**
     * Instance of MEMORY type.
     */
    public final static MemoryType s_memoryType = new MemoryType();

    /**
     * Private constructor.
     */
    private MemoryType() {
        super();
    }

    public Type getImplementationType(BCELCodeGenerationHelper gen) {
        return BasicType.LONG;
    }

    public com.ibm.xylem.codegen.fcg.ifacecore.FcgType getFCGType(
            com.ibm.xylem.codegen.fcg.iface.FcgCodeGen gen) {
        return com.ibm.xylem.codegen.fcg.ifacecore.FcgType.LONG;
    }

    public String getImplementationName(DataFlowCodeGenerationHelper gen) {
        // A long on every target, as the bytecode and Java types.
        return super.getImplementationName(gen);
    }

    /**
     * Override clone to ensure singleton-ness.
     */
    protected Object clone() throws CloneNotSupportedException {
        return this;
    }

    public String toString() {
        return "memory";
    }

    public Class getJavaType() {
        return Long.TYPE;
    }

    /**
     * Operands must be Long values, as memory values are held as longs; a null or another type
     * fails. Sums and products wrap on overflow, division and remainder by zero throw
     * ArithmeticException, and code 16 negates left alone. Any code not listed falls through to
     * the superclass's comparison evaluation.
     */
    public Object evaluateOperation(Object left, Object right, int op) {
        switch (op) {
            case 0:
                return new Long(
                        ((Long) left).longValue() + ((Long) right).longValue());
            case 1:
                return new Long(
                        ((Long) left).longValue() - ((Long) right).longValue());
            case 2:
                return new Long(
                        ((Long) left).longValue() * ((Long) right).longValue());
            case 3:
                return new Long(
                        ((Long) left).longValue() / ((Long) right).longValue());
            case 4:
                return new Long(
                        ((Long) left).longValue() % ((Long) right).longValue());
            case 10:
                return new Long(
                        ((Long) left).longValue() & ((Long) right).longValue());
            case 11:
                return new Long(
                        ((Long) left).longValue() | ((Long) right).longValue());
            case 12:
                return new Long(
                        ((Long) left).longValue() ^ ((Long) right).longValue());
            case 16:
                return new Long(- ((Long) left).longValue());
            default:
                return super.evaluateComparisonOperation(left, right, op);
        }
    }

    public void generateLoadLiteralValue(FinalCodeGenerator gen, Object obj) {
        // A missing literal value becomes 0.
        long l = 0;
        if (obj != null) {
            l = ((Long) obj).longValue();
        }
        gen.loadLiteral(l);
    }

    /**
     * Indexed by operation code; generateCodeForOperation uses only entries 5 to 9, so the leading
     * NOP entries are placeholders that keep the indices aligned.
     */
    private static short[] s_branchOpcode = new short[] {
        org.apache.bcel.Constants.NOP,
        org.apache.bcel.Constants.NOP,
        org.apache.bcel.Constants.NOP,
        org.apache.bcel.Constants.NOP,
        org.apache.bcel.Constants.NOP,
        org.apache.bcel.Constants.IFLE,
        org.apache.bcel.Constants.IFLT,
        org.apache.bcel.Constants.IFGE,
        org.apache.bcel.Constants.IFGT,
        org.apache.bcel.Constants.IFNE
    };

    public void generateCodeForOperation(InstructionListBuilder ilb,
            int op) {
        // comparison operations: compare the longs, then branch on the result
        if ((op >= 5) &&
                (op <= 9)) {
            // The two longs are compared into a -1, 0 or 1 int, then the branch opcode for op
            // decides whether true or false is pushed. For example, op 9 uses IFNE on that int.
            ilb.appendLCmp();
            SwitchBuilder sb = new SwitchBuilder(ilb, 1);
            sb.startTest(s_branchOpcode[op]);
            ilb.appendConstant(true);
            sb.endTest();
            sb.startElse();
            ilb.appendConstant(false);
            sb.endElse();
        } else {
            super.generateCodeForOperation(ilb, op);
        }
    }

    /**
     * Return singleton instance after serialization.
     *
     * @return singleton instance
     */
    private Object readResolve() throws ObjectStreamException {
        // Keeps the single shared instance after deserialization instead of the freshly read copy.
        return s_memoryType;
    }
    public String getDefaultValue() {
        return "0";
    }
}
