/*
 * Builds the boolean conjunction of any number of conditions for each back end. Type checking
 * forces every condition to boolean. The interpreter evaluates the conditions left to right and
 * stops at the first false one. The three code generators emit the same conjunction as a Java &&
 * expression, as a chain of iand bytecodes, or as a chain of logical-and operations. An empty
 * condition list yields true in every case.
 */
package com.ibm.xylem.instructions;

import org.apache.bcel.generic.InstructionHandle;
import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.Function;
import com.ibm.xylem.IDebuggerInterceptor;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.Type;
import com.ibm.xylem.TypeCheckException;
import com.ibm.xylem.TypeEnvironment;
import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.codegen.fcg.iface.FcgCodeGen;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgInstructionList;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.types.BooleanType;

import java.util.LinkedList;
import java.util.List;

/**
 * Conjunction of boolean conditions: true when every condition is true, so true when there are
 * none. The interpreter stops at the first false condition.
 */
public class AndInstruction extends NaryPrimopInstruction {

    public AndInstruction() {
        super();
    }

    public AndInstruction(Instruction[] conditions) {
        super(conditions);
    }

    public AndInstruction(List conditions) {
        super(conditions);
    }

    public Type typeCheck(TypeEnvironment typeEnvironment, BindingEnvironment bindingEnvironment,
                          LinkedList worklist) throws TypeCheckException {
        // The default check runs first. Then every child is checked and its type is unified with
        // boolean, so a condition of any other type fails the check here.
        super.doDefaultTypeCheck(typeEnvironment, bindingEnvironment, worklist);
        Type[] types = typeCheckChildren(typeEnvironment, bindingEnvironment, worklist);
        for (int i = 0; i < types.length; i++) {
            typeEnvironment.unify(types[i], BooleanType.s_booleanType, this);
        }
        return setCachedType(BooleanType.s_booleanType);
    }

    public Type getType(TypeEnvironment typeEnvironment, BindingEnvironment bindingEnvironment) {
        return BooleanType.s_booleanType;
    }

    public Instruction cloneWithoutTypeInformation() {
        // Deep copy: each condition is also cloned without its type information, so the copy
        // carries no cached types from this tree.
        Instruction[] conditions = new Instruction[m_parameters.length];
        for (int i = 0; i < conditions.length; i++) {
            conditions[i] = m_parameters[i].cloneWithoutTypeInformation();
        }
        return new AndInstruction(conditions);
    }

    public Instruction cloneShallow() {
        // The array is cloned so the copy has its own children array, though it shares the
        // condition instructions themselves.
        return new AndInstruction((Instruction[]) m_parameters.clone());
    }

    public String innerToString() {
        return "and";
    }

    public Object evaluate(Environment environment, Function function, IDebuggerInterceptor debugger,
                           boolean isTail) {
        if (null != debugger) {
            debugger.enter(this, environment, function);
        }
        Boolean result = Boolean.TRUE;
        // The loop test reads result before each step, so evaluation stops after the first false
        // condition. For the conditions (true, false, c), c is never evaluated and FALSE is
        // returned. Children get isTail false because the and still has to finish after them.
        for (int i = 0; i < m_parameters.length && result.booleanValue(); i++) {
            result = (Boolean) m_parameters[i].evaluate(environment, function, debugger, false);
        }
        return Debugger.leave(debugger, this, environment, function, result);
    }

    public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper codeGenHelper,
                                              CodeGenerationTracker tracker, String prefix,
                                              boolean isReturnValueNeeded) {
        StringBuffer expression = new StringBuffer();
        for (int i = 0; i < m_parameters.length; i++) {
            // Three conditions a, b and c give "a && b && c", which is assigned to a new boolean
            // local.
            if (i > 0) expression.append(" && ");
            expression.append(tracker.generateConventionally(m_parameters[i], codeGenHelper));
        }
        // With no conditions the expression would be empty, so the literal true is used instead.
        if (m_parameters.length == 0) expression.append("true");
        String v = codeGenHelper.generateNewLocalVariableName(prefix);
        codeGenHelper.appendAssignment(v, BooleanType.s_booleanType, expression.toString(), tracker);
        return v;
    }

    /** The conditions are basic instructions, so each is pushed and the results are and-ed. */
    public void generateCode(BCELCodeGenerationHelper codeGenHelper, CodeGenerationTracker tracker,
                             String prefix, InstructionHandle handle, InstructionListBuilder builder) {
        // With no conditions, true is pushed as the result.
        if (m_parameters.length == 0) {
            builder.appendConstant(true);
            return;
        }
        // The first condition is pushed alone, and each later one is pushed and combined with
        // iand, so one int remains on the stack. Three conditions give c0 c1 iand c2 iand. Every
        // condition is evaluated here, since iand takes two values that are already computed.
        tracker.generateConventionally(m_parameters[0], codeGenHelper, null, builder);
        for (int i = 1; i < m_parameters.length; i++) {
            tracker.generateConventionally(m_parameters[i], codeGenHelper, null, builder);
            builder.appendIAnd();
        }
    }

    public FcgType generateCode(FcgCodeGen codeGen, CodeGenerationTracker tracker, String prefix,
                                boolean isReturnValueNeeded, FcgInstructionList list) {
        // With no conditions, the literal true is the result.
        if (m_parameters.length == 0) {
            return list.loadLiteral(true);
        }
        // This is the same chain as the bytecode target: the first condition is loaded, and each
        // later one is loaded and joined with the logical-and operation.
        tracker.generateConventionally(m_parameters[0], codeGen, list);
        for (int i = 1; i < m_parameters.length; i++) {
            tracker.generateConventionally(m_parameters[i], codeGen, list);
            list.binaryOperationExpr(FcgInstructionList.OP_LOGICAL_AND);
        }
        return FcgType.BOOLEAN;
    }
}
