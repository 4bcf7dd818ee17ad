/*
 * Builds a boolean equality or inequality test between two operands. The code picks a comparison
 * strategy from the operands' resolved types and applies it in four parallel paths: BCEL bytecode
 * generation, FCG code generation, Java-source generation by data flow, and direct evaluation in
 * the interpreter. Each path puts its branches in a similar order: same-kind pairs first, then
 * cursor pairings, then boolean coercion, then numeric coercion, and finally a text comparison.
 * The one flag m_testInequality, set by the constructor or restored by read, switches every path
 * between "==" and "!=". Cursor comparisons are delegated to BasisLibrary.compare with a trailing
 * int flag of 1 or 0.
 */
package com.ibm.xtq.xslt.xylem.instructions;

import org.apache.bcel.generic.ArrayType;
import org.apache.bcel.generic.BasicType;
import org.apache.bcel.generic.InstructionHandle;
import com.ibm.xtq.xslt.runtime.BasisLibrary;
import com.ibm.xtq.xslt.translator.StaticError;
import com.ibm.xtq.xslt.xylem.interpreter.CursorStream;
import com.ibm.xtq.xslt.xylem.types.CursorType;
import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.Function;
import com.ibm.xylem.IDebuggerInterceptor;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.ReadObjectFileHelper;
import com.ibm.xylem.Type;
import com.ibm.xylem.TypeCheckException;
import com.ibm.xylem.TypeEnvironment;
import com.ibm.xylem.WriteObjectFileHelper;
import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.codegen.bcel.SwitchBuilder;
import com.ibm.xylem.codegen.fcg.iface.FcgCodeGen;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgInstructionList;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;
import com.ibm.xylem.instructions.BinaryPrimopInstruction;
import com.ibm.xylem.instructions.CharStreamToJavaStringInstruction;
import com.ibm.xylem.instructions.NotInstruction;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.interpreter.IStream;
import com.ibm.xylem.types.BooleanType;
import com.ibm.xylem.types.CharType;
import com.ibm.xylem.types.DoubleType;
import com.ibm.xylem.types.INumericalType;
import com.ibm.xylem.types.IntType;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;

/**
 * The two operands, m_operand1 and m_operand2, are inherited from BinaryPrimopInstruction. This
 * class adds only the inequality flag and the type-directed comparison logic.
 */
public class EqualityInstruction extends BinaryPrimopInstruction
{

    /**
     * Leaves the operands unset and the flag false. read can fill them in afterwards from an
     * object file.
     */
    public EqualityInstruction()
    {
    }

    /**
     * With testInequality true the instruction yields the negation of equality, so for operands 1
     * and 2 it yields true instead of false.
     */
    public EqualityInstruction(Instruction operand1, Instruction operand2, boolean testInequality)
    {
        super(operand1, operand2);
        m_testInequality = testInequality;
    }

    public boolean isTestingInequality()
    {
        return m_testInequality;
    }

    /**
     * Leaves one boolean on the JVM operand stack. The order of the branches matters because
     * several conditions overlap. For example, a cursor compared with an int matches the
     * cursor-and-numeric branch before the later general numeric branch, so it goes to
     * BasisLibrary.compare rather than to a double comparison.
     */
    public void generateCode(BCELCodeGenerationHelper helper, CodeGenerationTracker tracker, String variableName, InstructionHandle handle, InstructionListBuilder il)
    {
        Type leftType = tracker.resolveType(m_operand1);
        Type rightType = tracker.resolveType(m_operand2);
        // Without both resolved types no strategy can be selected, so generation stops here.
        if(leftType == null || rightType == null)
            throw new RuntimeException();
        // Both values are pushed as ints, and SwitchBuilder branches on their equality and pushes
        // the chosen constant. For equality with true and true, the test succeeds and true is
        // pushed. For inequality, the same operands push false.
        if((leftType instanceof BooleanType) && (rightType instanceof BooleanType))
        {
            tracker.generateConventionally(m_operand1, helper, null, il);
            tracker.generateConventionally(m_operand2, helper, null, il);
            SwitchBuilder switchBuilder = new SwitchBuilder(il, 1);
            switchBuilder.startTestIEquals();
            if(m_testInequality)
                il.appendConstant(false);
            else
                il.appendConstant(true);
            switchBuilder.endTest();
            switchBuilder.startElse();
            if(m_testInequality)
                il.appendConstant(true);
            else
                il.appendConstant(false);
            switchBuilder.endElse();
        } else
        if(leftType instanceof INumericalType && (rightType instanceof INumericalType))
        {
            // Identical numeric types use that type's own operation sequence, and the Not below
            // flips the result for inequality.
            if(leftType.equals(rightType))
            {
                tracker.generateConventionally(m_operand1, helper, null, il);
                tracker.generateConventionally(m_operand2, helper, null, il);
                ((INumericalType)leftType).generateCodeForOperation(il, 9);
            } else
            if((leftType instanceof IntType) && (rightType instanceof DoubleType))
            {
                CoerceInstruction.generateCoersion(helper, m_operand1, DoubleType.s_doubleType, tracker, il);
                tracker.generateConventionally(m_operand2, helper, null, il);
                DoubleType.s_doubleType.generateCodeForOperation(il, 9);
            } else
            if((rightType instanceof IntType) && (leftType instanceof DoubleType))
            {
                CoerceInstruction.generateCoersion(helper, m_operand2, DoubleType.s_doubleType, tracker, il);
                tracker.generateConventionally(m_operand1, helper, null, il);
                DoubleType.s_doubleType.generateCodeForOperation(il, 9);
            } else
            {
                // Any other pair of differing numeric types has no strategy here, and the
                // exception message names both types.
                throw new UnsupportedOperationException(leftType + " and " + rightType);
            }
            if(m_testInequality)
                NotInstruction.generateNot(helper, tracker, il);
        } else
        if(leftType.equals(CursorType.s_cursorType) && rightType.equals(CharType.s_charType.getStreamType()))
        {
            CursorType.generateWithCloneIfNeeded(m_operand1, helper, tracker, il);
            CharStreamToJavaStringInstruction.generateJavaString(helper, tracker, m_operand2, il);
            // last argument of BasisLibrary.compare: 1 tests inequality, 0 equality
            il.appendConstant(m_testInequality ? 1 : 0);
            il.appendInvokeStatic(BasisLibrary.class.getName(), "compare", BasicType.BOOLEAN, new org.apache.bcel.generic.Type[] {
                CursorType.s_bcelType, BasicType.STRING, BasicType.INT
            });
        } else
        if(rightType.equals(CursorType.s_cursorType) && leftType.equals(CharType.s_charType.getStreamType()))
        {
            CursorType.generateWithCloneIfNeeded(m_operand2, helper, tracker, il);
            CharStreamToJavaStringInstruction.generateJavaString(helper, tracker, m_operand1, il);
            il.appendConstant(m_testInequality ? 1 : 0);
            il.appendInvokeStatic(BasisLibrary.class.getName(), "compare", BasicType.BOOLEAN, new org.apache.bcel.generic.Type[] {
                CursorType.s_bcelType, BasicType.STRING, BasicType.INT
            });
        } else
        if(leftType.equals(CursorType.s_cursorType) && (rightType instanceof INumericalType))
        {
            CursorType.generateWithCloneIfNeeded(m_operand1, helper, tracker, il);
            CoerceInstruction.generateCoersion(helper, m_operand2, DoubleType.s_doubleType, tracker, il);
            il.appendConstant(m_testInequality ? 1 : 0);
            il.appendInvokeStatic(BasisLibrary.class.getName(), "compare", BasicType.BOOLEAN, new org.apache.bcel.generic.Type[] {
                CursorType.s_bcelType, BasicType.DOUBLE, BasicType.INT
            });
        } else
        if(rightType.equals(CursorType.s_cursorType) && (leftType instanceof INumericalType))
        {
            CursorType.generateWithCloneIfNeeded(m_operand2, helper, tracker, il);
            CoerceInstruction.generateCoersion(helper, m_operand1, DoubleType.s_doubleType, tracker, il);
            il.appendConstant(m_testInequality ? 1 : 0);
            il.appendInvokeStatic(BasisLibrary.class.getName(), "compare", BasicType.BOOLEAN, new org.apache.bcel.generic.Type[] {
                CursorType.s_bcelType, BasicType.DOUBLE, BasicType.INT
            });
        } else
        if(rightType.equals(CharType.s_charType.getStreamType()) && leftType.equals(CharType.s_charType.getStreamType()))
        {
            tracker.generateConventionally(m_operand1, helper, null, il);
            tracker.generateConventionally(m_operand2, helper, null, il);
            ArrayType charArrayType = BCELCodeGenerationHelper.s_charArrayType;
            il.appendInvokeStatic("java.util.Arrays", "equals", BasicType.BOOLEAN, new ArrayType[] {
                charArrayType, charArrayType
            });
            if(m_testInequality)
                NotInstruction.generateNot(helper, tracker, il);
        } else
        if(rightType.equals(CursorType.s_cursorType) && leftType.equals(CursorType.s_cursorType))
        {
            CursorType.generateWithCloneIfNeeded(m_operand1, helper, tracker, il);
            CursorType.generateWithCloneIfNeeded(m_operand2, helper, tracker, il);
            il.appendConstant(m_testInequality ? 1 : 0);
            il.appendInvokeStatic(BasisLibrary.class.getName(), "compare", BasicType.BOOLEAN, new org.apache.bcel.generic.Type[] {
                CursorType.s_bcelType, CursorType.s_bcelType, BasicType.INT
            });
        } else
        if(leftType.equals(BooleanType.s_booleanType))
        {
            tracker.generateConventionally(m_operand1, helper, null, il);
            CoerceInstruction.generateCoersion(helper, m_operand2, BooleanType.s_booleanType, tracker, il);
            SwitchBuilder switchBuilder = new SwitchBuilder(il, 1);
            if(m_testInequality)
                switchBuilder.startTestINotEquals();
            else
                switchBuilder.startTestIEquals();
            il.appendConstant(1);
            switchBuilder.endTest();
            switchBuilder.startElse();
            il.appendConstant(0);
            switchBuilder.endElse();
        } else
        if(rightType.equals(BooleanType.s_booleanType))
        {
            tracker.generateConventionally(m_operand2, helper, null, il);
            CoerceInstruction.generateCoersion(helper, m_operand1, BooleanType.s_booleanType, tracker, il);
            SwitchBuilder switchBuilder = new SwitchBuilder(il, 1);
            if(m_testInequality)
                switchBuilder.startTestINotEquals();
            else
                switchBuilder.startTestIEquals();
            il.appendConstant(1);
            switchBuilder.endTest();
            switchBuilder.startElse();
            il.appendConstant(0);
            switchBuilder.endElse();
        } else
        if((leftType instanceof INumericalType) || (rightType instanceof INumericalType))
        {
            CoerceInstruction.generateCoersion(helper, m_operand1, DoubleType.s_doubleType, tracker, il);
            CoerceInstruction.generateCoersion(helper, m_operand2, DoubleType.s_doubleType, tracker, il);
            DoubleType.s_doubleType.generateCodeForOperation(il, 9);
            if(m_testInequality)
                NotInstruction.generateNot(helper, tracker, il);
        } else
        {
            CoerceInstruction.generateCoersion(helper, m_operand1, CharType.s_charType.getStreamType(), tracker, il);
            CoerceInstruction.generateCoersion(helper, m_operand2, CharType.s_charType.getStreamType(), tracker, il);
            ArrayType charArrayType = BCELCodeGenerationHelper.s_charArrayType;
            il.appendInvokeStatic("java.util.Arrays", "equals", BasicType.BOOLEAN, new ArrayType[] {
                charArrayType, charArrayType
            });
            if(m_testInequality)
                NotInstruction.generateNot(helper, tracker, il);
        }
    }

    /**
     * The FCG path works on FCG type tags rather than Xylem types, and always returns
     * FcgType.BOOLEAN to describe the value it leaves behind.
     */
    public FcgType generateCode(FcgCodeGen codeGen, CodeGenerationTracker tracker, String variableName, boolean objectLess, FcgInstructionList il)
    {
        TypeEnvironment typeEnvironment = tracker.m_typeEnvironment;
        FcgType leftFcgType = tracker.resolveType(m_operand1).getFCGType(codeGen);
        FcgType rightFcgType = tracker.resolveType(m_operand2).getFCGType(codeGen);
        // A missing FCG mapping for either operand becomes a StaticError instead of a
        // RuntimeException.
        if(leftFcgType == null || rightFcgType == null)
            throw new StaticError("ERR_SYSTEM", "Cannot compare values of null type");
        // Any cursor operand routes to a three-argument BasisLibrary.compare. Each inner branch
        // pushes the two operands, and the flag literal pushed afterwards becomes the third
        // argument.
        if(leftFcgType == FcgType.XDMCURSOR || rightFcgType == FcgType.XDMCURSOR)
        {
            if(leftFcgType == FcgType.XDMCURSOR && rightFcgType == FcgType.XDMCURSOR)
            {
                CursorType.generateWithCloneIfNeeded(m_operand1, codeGen, tracker, il);
                CursorType.generateWithCloneIfNeeded(m_operand2, codeGen, tracker, il);
            } else
            if(rightFcgType == FcgType.CHAR_ARRAY)
            {
                CursorType.generateWithCloneIfNeeded(m_operand1, codeGen, tracker, il);
                CharStreamToJavaStringInstruction.generateJavaString(codeGen, tracker, m_operand2, null, il);
            } else
            if(leftFcgType == FcgType.CHAR_ARRAY)
            {
                CharStreamToJavaStringInstruction.generateJavaString(codeGen, tracker, m_operand1, null, il);
                CursorType.generateWithCloneIfNeeded(m_operand2, codeGen, tracker, il);
            } else
            if(leftFcgType == FcgType.XDMCURSOR)
            {
                CursorType.generateWithCloneIfNeeded(m_operand1, codeGen, tracker, il);
                tracker.generateConventionally(m_operand2, codeGen, il);
            } else
            if(rightFcgType == FcgType.XDMCURSOR)
            {
                tracker.generateConventionally(m_operand1, codeGen, il);
                CursorType.generateWithCloneIfNeeded(m_operand2, codeGen, tracker, il);
            }
            il.loadLiteral(m_testInequality ? 1 : 0);
            il.invokeClassMethod(FcgType.BASIS_LIBRARY, "compare", FcgType.BOOLEAN, 3);
            return FcgType.BOOLEAN;
        }
        if(leftFcgType == rightFcgType)
        {
            // Char arrays are compared by content, as Strings (== would compare the references).
            tracker.generateConventionally(m_operand1, codeGen, il);
            if(leftFcgType == FcgType.CHAR_ARRAY) il.convertExpr(FcgType.CHAR_ARRAY, FcgType.STRING);
            tracker.generateConventionally(m_operand2, codeGen, il);
            if(rightFcgType == FcgType.CHAR_ARRAY) il.convertExpr(FcgType.CHAR_ARRAY, FcgType.STRING);
        } else
        if(leftFcgType == FcgType.BIG_DECIMAL)
        {
            tracker.generateConventionally(m_operand1, codeGen, il);
            tracker.generateConventionally(m_operand2, codeGen, il);
            il.convertExpr(rightFcgType, FcgType.BIG_DECIMAL);
        } else
        if(rightFcgType == FcgType.BIG_DECIMAL)
        {
            tracker.generateConventionally(m_operand1, codeGen, il);
            il.convertExpr(leftFcgType, FcgType.BIG_DECIMAL);
            tracker.generateConventionally(m_operand2, codeGen, il);
        } else
        if(leftFcgType == FcgType.BIG_INTEGER && (rightFcgType == FcgType.DOUBLE || rightFcgType == FcgType.FLOAT) || rightFcgType == FcgType.BIG_INTEGER && (leftFcgType == FcgType.DOUBLE || leftFcgType == FcgType.FLOAT))
        {
            tracker.generateConventionally(m_operand1, codeGen, il);
            il.convertExpr(leftFcgType, FcgType.BIG_DECIMAL);
            tracker.generateConventionally(m_operand2, codeGen, il);
            il.convertExpr(rightFcgType, FcgType.BIG_DECIMAL);
        } else
        if(leftFcgType == FcgType.BIG_INTEGER)
        {
            tracker.generateConventionally(m_operand1, codeGen, il);
            tracker.generateConventionally(m_operand2, codeGen, il);
            il.convertExpr(rightFcgType, FcgType.BIG_INTEGER);
        } else
        if(rightFcgType == FcgType.BIG_INTEGER)
        {
            tracker.generateConventionally(m_operand1, codeGen, il);
            il.convertExpr(leftFcgType, FcgType.BIG_INTEGER);
            tracker.generateConventionally(m_operand2, codeGen, il);
        } else
        {
            throw new StaticError("ERR_SYSTEM", "Don't know how to compare '" + leftFcgType.getTypeName() + "' to '" + rightFcgType.getTypeName() + "'");
        }
        // Every non-cursor branch above leaves two comparable values, and a single binary operator
        // chosen by the flag joins them.
        if(m_testInequality)
            il.binaryOperationExpr(FcgInstructionList.OP_COMPARE_NE);
        else
            il.binaryOperationExpr(FcgInstructionList.OP_COMPARE_EQ);
        return FcgType.BOOLEAN;
    }

    /**
     * Emits Java source text. A fresh local variable is assigned the boolean expression, and its
     * name is returned so that callers can refer to the result.
     */
    public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper helper, CodeGenerationTracker tracker, String variableName, boolean objectLess)
    {
        TypeEnvironment typeEnvironment = tracker.m_typeEnvironment;
        String resultVariable = helper.generateNewLocalVariableName(variableName);
        Type leftType = tracker.resolveType(m_operand1);
        Type rightType = tracker.resolveType(m_operand2);
        if(leftType == null || rightType == null)
            throw new RuntimeException();
        // Numeric or boolean pairs become a plain Java "==" or "!=" between the two generated
        // expressions. Java's numeric promotion handles an int against a double.
        if((leftType instanceof INumericalType) && (rightType instanceof INumericalType) || (leftType instanceof BooleanType) && (rightType instanceof BooleanType))
        {
            String leftCode = tracker.generateConventionally(m_operand1, helper);
            String rightCode = tracker.generateConventionally(m_operand2, helper);
            helper.appendAssignment(resultVariable, getType(typeEnvironment, tracker.m_bindingEnvironment), leftCode + (m_testInequality ? " != " : " == ") + rightCode, tracker);
        } else
        if(leftType.equals(CursorType.s_cursorType) && rightType.equals(CharType.s_charType.getStreamType()))
        {
            String cursorCode = CursorType.generateStartOneTimeUse(m_operand1, helper, tracker);
            String stringCode = CharStreamToJavaStringInstruction.generateJavaString(helper, tracker, m_operand2, null);
            helper.appendAssignment(resultVariable, getType(typeEnvironment, tracker.m_bindingEnvironment), BasisLibrary.class.getName() + ".compare(" + cursorCode + ", " + stringCode + ", " + (m_testInequality ? 1 : 0) + ")", tracker);
            CursorType.generateEndOneTimeUse(cursorCode, m_operand1, helper, tracker);
        } else
        if(rightType.equals(CursorType.s_cursorType) && leftType.equals(CharType.s_charType.getStreamType()))
        {
            String stringCode = CharStreamToJavaStringInstruction.generateJavaString(helper, tracker, m_operand1, null);
            String cursorCode = CursorType.generateStartOneTimeUse(m_operand2, helper, tracker);
            helper.appendAssignment(resultVariable, getType(typeEnvironment, tracker.m_bindingEnvironment), BasisLibrary.class.getName() + ".compare(" + cursorCode + ", " + stringCode + ", " + (m_testInequality ? 1 : 0) + ")", tracker);
            CursorType.generateEndOneTimeUse(cursorCode, m_operand2, helper, tracker);
        } else
        if(leftType.equals(CursorType.s_cursorType) && (rightType instanceof INumericalType))
        {
            String cursorCode = CursorType.generateStartOneTimeUse(m_operand1, helper, tracker);
            String numberCode = tracker.generateConventionally(m_operand2, helper);
            helper.appendAssignment(resultVariable, getType(typeEnvironment, tracker.m_bindingEnvironment), BasisLibrary.class.getName() + ".compare(" + cursorCode + ", (double) " + numberCode + ", " + (m_testInequality ? 1 : 0) + ")", tracker);
            CursorType.generateEndOneTimeUse(cursorCode, m_operand1, helper, tracker);
        } else
        if(rightType.equals(CursorType.s_cursorType) && (leftType instanceof INumericalType))
        {
            String numberCode = tracker.generateConventionally(m_operand1, helper);
            String cursorCode = CursorType.generateStartOneTimeUse(m_operand2, helper, tracker);
            helper.appendAssignment(resultVariable, getType(typeEnvironment, tracker.m_bindingEnvironment), BasisLibrary.class.getName() + ".compare(" + cursorCode + ", (double) " + numberCode + ", " + (m_testInequality ? 1 : 0) + ")", tracker);
            CursorType.generateEndOneTimeUse(cursorCode, m_operand2, helper, tracker);
        } else
        if(rightType.equals(CharType.s_charType.getStreamType()) && leftType.equals(CharType.s_charType.getStreamType()))
        {
            String leftCode = tracker.generateConventionally(m_operand1, helper);
            String rightCode = tracker.generateConventionally(m_operand2, helper);
            helper.appendAssignment(resultVariable, getType(typeEnvironment, tracker.m_bindingEnvironment), (m_testInequality ? "!" : "") + Arrays.class.getName() + ".equals(" + leftCode + ", " + rightCode + ")", tracker);
        } else
        if(rightType.equals(CursorType.s_cursorType) && leftType.equals(CursorType.s_cursorType))
        {
            String leftCode = CursorType.generateWithCloneIfNeeded(m_operand1, helper, tracker);
            String rightCode = CursorType.generateWithCloneIfNeeded(m_operand2, helper, tracker);
            helper.appendAssignment(resultVariable, getType(typeEnvironment, tracker.m_bindingEnvironment), BasisLibrary.class.getName() + ".compare(" + leftCode + ", " + rightCode + ", " + (m_testInequality ? 1 : 0) + ")", tracker);
        } else
        if(leftType.equals(BooleanType.s_booleanType))
        {
            String leftCode = tracker.generateConventionally(m_operand1, helper);
            String rightCode = CoerceInstruction.generateCoersion(helper, m_operand2, BooleanType.s_booleanType, tracker);
            helper.appendAssignment(resultVariable, getType(typeEnvironment, tracker.m_bindingEnvironment), leftCode + (m_testInequality ? " != " : " == ") + rightCode, tracker);
        } else
        if(rightType.equals(BooleanType.s_booleanType))
        {
            String rightCode = tracker.generateConventionally(m_operand2, helper);
            String leftCode = CoerceInstruction.generateCoersion(helper, m_operand1, BooleanType.s_booleanType, tracker);
            helper.appendAssignment(resultVariable, getType(typeEnvironment, tracker.m_bindingEnvironment), leftCode + (m_testInequality ? " != " : " == ") + rightCode, tracker);
        } else
        if(leftType instanceof INumericalType)
        {
            String leftCode = tracker.generateConventionally(m_operand1, helper);
            String rightCode = CoerceInstruction.generateCoersion(helper, m_operand2, DoubleType.s_doubleType, tracker);
            helper.appendAssignment(resultVariable, getType(typeEnvironment, tracker.m_bindingEnvironment), leftCode + (m_testInequality ? " != " : " == ") + rightCode, tracker);
        } else
        if(rightType instanceof INumericalType)
        {
            String rightCode = tracker.generateConventionally(m_operand2, helper);
            String leftCode = CoerceInstruction.generateCoersion(helper, m_operand1, DoubleType.s_doubleType, tracker);
            helper.appendAssignment(resultVariable, getType(typeEnvironment, tracker.m_bindingEnvironment), leftCode + (m_testInequality ? " != " : " == ") + rightCode, tracker);
        } else
        {
            String leftCode = CoerceInstruction.generateCoersion(helper, m_operand1, CharType.s_charType.getStreamType(), tracker);
            String rightCode = CoerceInstruction.generateCoersion(helper, m_operand2, CharType.s_charType.getStreamType(), tracker);
            helper.appendAssignment(resultVariable, getType(typeEnvironment, tracker.m_bindingEnvironment), (m_testInequality ? "!" : "") + Arrays.class.getName() + ".equals(" + leftCode + ", " + rightCode + ")", tracker);
        }
        return resultVariable;
    }

    /**
     * Gives the label used when the instruction is printed, and it distinguishes the two flag
     * settings.
     */
    public String innerToString()
    {
        return m_testInequality ? "unequal?" : "equal?";
    }

    /**
     * The interpreter selects two Java objects by the same type dispatch, then makes one call to
     * BasisLibrary.compare. Whenever a cursor is involved, it is stored in left so that it reaches
     * compare first.
     */
    public Object evaluate(Environment environment, Function function, IDebuggerInterceptor debugger, boolean tailPosition)
    {
        // debugger.leave at the end receives the same debugger and the boxed result, and its
        // return value is what evaluate returns.
        if(null != debugger)
            debugger.enter(this, environment, function);
        Type leftType = m_operand1.evaluateType(function);
        Type rightType = m_operand2.evaluateType(function);
        if(leftType == null || rightType == null)
            throw new RuntimeException();
        Object left;
        Object right;
        // Numeric or boolean pairs are passed to compare exactly as evaluated, without conversion.
        if((leftType instanceof INumericalType) && (rightType instanceof INumericalType) || (leftType instanceof BooleanType) && (rightType instanceof BooleanType))
        {
            left = m_operand1.evaluate(environment, function, debugger, false);
            right = m_operand2.evaluate(environment, function, debugger, false);
        } else
        if(leftType.equals(CursorType.s_cursorType) && rightType.equals(CharType.s_charType.getStreamType()))
        {
            // The cursor is unwrapped from its CursorStream, and the character stream is reduced
            // to a String through toString.
            left = ((CursorStream)m_operand1.evaluate(environment, function, debugger, false)).getCursor();
            right = ((IStream)m_operand2.evaluate(environment, function, debugger, false)).toString();
        } else
        if(leftType.equals(CharType.s_charType.getStreamType()) && rightType.equals(CursorType.s_cursorType))
        {
            // the cursor is always passed first to BasisLibrary.compare
            right = ((IStream)m_operand1.evaluate(environment, function, debugger, false)).toString();
            left = ((CursorStream)m_operand2.evaluate(environment, function, debugger, false)).getCursor();
        } else
        if(leftType.equals(CursorType.s_cursorType) && (rightType instanceof INumericalType))
        {
            // The number is coerced to double in the current binding environment before it is
            // passed alongside the cursor.
            left = ((CursorStream)m_operand1.evaluate(environment, function, debugger, false)).getCursor();
            right = CoerceInstruction.evaluateCoersion(environment, m_operand2, DoubleType.s_doubleType, function, evaluateBindingEnvironment(function), debugger);
        } else
        if((leftType instanceof INumericalType) && rightType.equals(CursorType.s_cursorType))
        {
            right = CoerceInstruction.evaluateCoersion(environment, m_operand1, DoubleType.s_doubleType, function, evaluateBindingEnvironment(function), debugger);
            left = ((CursorStream)m_operand2.evaluate(environment, function, debugger, false)).getCursor();
        } else
        if(rightType.equals(CharType.s_charType.getStreamType()) && leftType.equals(CharType.s_charType.getStreamType()))
        {
            left = ((IStream)m_operand1.evaluate(environment, function, debugger, false)).toString();
            right = ((IStream)m_operand2.evaluate(environment, function, debugger, false)).toString();
        } else
        if(rightType.equals(CursorType.s_cursorType) && leftType.equals(CursorType.s_cursorType))
        {
            left = ((CursorStream)m_operand1.evaluate(environment, function, debugger, false)).getCursor();
            right = ((CursorStream)m_operand2.evaluate(environment, function, debugger, false)).getCursor();
        } else
        if(leftType.equals(BooleanType.s_booleanType))
        {
            // Exactly one side is boolean here, so only the other side is coerced to boolean.
            left = m_operand1.evaluate(environment, function, debugger, false);
            right = CoerceInstruction.evaluateCoersion(environment, m_operand2, BooleanType.s_booleanType, function, evaluateBindingEnvironment(function), debugger);
        } else
        if(rightType.equals(BooleanType.s_booleanType))
        {
            left = CoerceInstruction.evaluateCoersion(environment, m_operand1, BooleanType.s_booleanType, function, evaluateBindingEnvironment(function), debugger);
            right = m_operand2.evaluate(environment, function, debugger, false);
        } else
        if(leftType instanceof INumericalType)
        {
            // A numeric left side paired with a non-numeric, non-cursor, non-boolean right side
            // coerces the right side to double.
            left = m_operand1.evaluate(environment, function, debugger, false);
            right = CoerceInstruction.evaluateCoersion(environment, m_operand2, DoubleType.s_doubleType, function, evaluateBindingEnvironment(function), debugger);
        } else
        if(rightType instanceof INumericalType)
        {
            left = CoerceInstruction.evaluateCoersion(environment, m_operand1, DoubleType.s_doubleType, function, evaluateBindingEnvironment(function), debugger);
            right = m_operand2.evaluate(environment, function, debugger, false);
        } else
        {
            // Fallback: both operands are coerced to character streams, which are then rendered as
            // Strings.
            left = ((IStream)CoerceInstruction.evaluateCoersion(environment, m_operand1, CharType.s_charType.getStreamType(), function, evaluateBindingEnvironment(function), debugger)).toString();
            right = ((IStream)CoerceInstruction.evaluateCoersion(environment, m_operand2, CharType.s_charType.getStreamType(), function, evaluateBindingEnvironment(function), debugger)).toString();
        }
        // The primitive result of compare is boxed as Boolean.TRUE or Boolean.FALSE before it is
        // handed to Debugger.leave.
        return Debugger.leave(debugger, this, environment, function, BasisLibrary.compare(left, right, m_testInequality ? 1 : 0) ? Boolean.TRUE : Boolean.FALSE);
    }

    /**
     * Type-checks both operands for their side effects on the environments and worklist, then
     * caches boolean as the result type. Operand type combinations are not restricted here; the
     * code generators reject pairs they cannot handle.
     */
    public Type typeCheck(TypeEnvironment typeEnvironment, BindingEnvironment bindingEnvironment, LinkedList worklist)
        throws TypeCheckException
    {
        doDefaultTypeCheck(typeEnvironment, bindingEnvironment, worklist);
        m_operand1.typeCheck(typeEnvironment, bindingEnvironment, worklist);
        m_operand2.typeCheck(typeEnvironment, bindingEnvironment, worklist);
        return setCachedType(BooleanType.s_booleanType);
    }

    /**
     * The result type is boolean whatever the environments hold, which matches the type cached by
     * typeCheck.
     */
    public Type getType(TypeEnvironment typeEnvironment, BindingEnvironment bindingEnvironment)
    {
        return BooleanType.s_booleanType;
    }

    /**
     * Copies only the flag and uses the operands supplied by the caller.
     */
    public Instruction cloneWithoutTypeInformation(Instruction operand1, Instruction operand2)
    {
        return new EqualityInstruction(operand1, operand2, m_testInequality);
    }

    /**
     * Clones both operands recursively, so the copy shares no operand instances with this
     * instruction.
     */
    public Instruction cloneWithoutTypeInformation()
    {
        return new EqualityInstruction(m_operand1.cloneWithoutTypeInformation(), m_operand2.cloneWithoutTypeInformation(), m_testInequality);
    }

    /**
     * Two instructions that differ only in the flag are unequal, so equal? and unequal? over the
     * same operands stay distinct.
     */
    public boolean equals(Object o)
    {
        if(!super.equals(o))
            return false;
        EqualityInstruction other = (EqualityInstruction)o;
        return m_testInequality == other.m_testInequality;
    }

    /**
     * The flag is written after the superclass data, and read must consume it in the same order.
     */
    public void write(WriteObjectFileHelper helper)
        throws IOException
    {
        super.write(helper);
        helper.writeBoolean(m_testInequality);
    }

    /**
     * Restores the superclass state first, then the flag, mirroring the order used by write.
     */
    public void read(ReadObjectFileHelper helper, BindingEnvironment bindingEnvironment)
        throws Exception
    {
        super.read(helper, bindingEnvironment);
        m_testInequality = helper.readBoolean();
    }

    /**
     * When true, every path negates the equality result. It is set by the constructor or restored
     * by read.
     */
    protected boolean m_testInequality;

}
