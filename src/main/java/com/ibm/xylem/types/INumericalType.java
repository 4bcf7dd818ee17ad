package com.ibm.xylem.types;

import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.codegen.fcg.FinalCodeGenerator;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgInstructionList;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgOperation;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;

/**
 * The interface for Types that support arithmetic operators such as + and -.
 */
public interface INumericalType
{
    // Operations that can be applied to the numerical value itself.
    public static final int s_add         = 0;
    /**
     * Operator codes serve directly as array indices. s_add to s_divide index DecimalType's method
     * names, and s_gt to s_equals index the branch-opcode tables, so renumbering means updating
     * those arrays.
     */
    public static final int s_subtract    = 1;
    public static final int s_multiply    = 2;
    public static final int s_divide      = 3;
    public static final int s_modulo      = 4;
    /**
     * Codes 5 to 9 must stay contiguous and in this order to line up with the entries in each
     * branch-opcode table.
     */
    public static final int s_gt          = 5;
    public static final int s_gte         = 6;
    public static final int s_lt          = 7;
    public static final int s_lte         = 8;
    public static final int s_equals      = 9;

    // Operations that can be applied to bits in the numerical value.
    public static final int s_and         = 10;
    public static final int s_or          = 11;
    public static final int s_xor         = 12;
    /**
     * Shifts are evaluated only by IntType; DoubleType and FloatType throw on them.
     */
    public static final int s_bsLeft      = 13;
    public static final int s_bsRight     = 14;

    // 0 fill ('N' = negation, 'E' = equals)
    public static final int s_bsRightNE   = 15;

    // Unary operators that can be applied to the numerical value itself.
    public static final int s_negate      = 16;

    /**
     * Generate the code to perform the numerical operation on the current stack. If the type is a primitive type, it will be left on the current stack, if the type
     * is a complex java type, it will be pushed onto the stack. The operation will have a stack signature of <left value> <right value> : <result value>
     * 
     * @param code The code builder used to generate the code
     * @param operation the operation to generate code for
     */
    public void generateCodeForOperation(InstructionListBuilder code, int operation);

    /**
     * Returns the FcgType of the result the operation leaves.
     */
    public FcgType generateCodeForOperation(FcgInstructionList ilBuilder, FcgOperation op);

    /**
     * Generate the code to perform the numerical operation for the passed in variables. If the type is a single value type, it will be left on the current stack, if
     * the type is a multi-value type, it will be pushed onto the stack. The operation will have a stack signature of <left value> <right value> : <result value>
     * 
     * @param lVariable the name of the variable for the left side of the operator, this is used to generate the code, if the operator is a unary operator, this
     *            will be null
     * @param rVariable the name of the variable for the right side of the operator, this is used to generate the code.
     * @param operation the operation to generate code for
     */
    public String generateCodeForOperation(String lVariable, String rVariable, int operation);

    /**
     * Evaluate the operator.
     * 
     * @param left the left numerical constant.
     * @param right the right numerical constant.
     * @param operation the operation to commit.
     * @return the result of the operation.
     */
    public abstract Object evaluateOperation(Object left, Object right, int operation);


    /**
     * Generate code to push a literal numeric constant.
     */
	void generateLoadLiteralValue(FinalCodeGenerator cg, Object value);

}
