/*
 * Asserts that a nullable value is present and passes it through unchanged. Type checking unifies
 * the operand with a nullable of a fresh type variable and returns that variable. The element type
 * reported by getType is kept separately in m_elementType, which setupType fills when the reduced
 * form is generated or type checked. The data-flow and bytecode back ends add a null test for
 * reference values that aborts with an error, the FCG back end emits only the operand, and the
 * interpreter throws NullPointerException on null.
 */
package com.ibm.xylem.instructions;

import org.apache.bcel.generic.InstructionHandle;
import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.Function;
import com.ibm.xylem.IDebuggerInterceptor;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.ReductionHelper;
import com.ibm.xylem.Type;
import com.ibm.xylem.TypeCheckException;
import com.ibm.xylem.TypeEnvironment;
import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.types.IPrimitiveType;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.codegen.fcg.iface.FcgCodeGen;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgInstructionList;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.types.NullableType;
import com.ibm.xylem.types.TypeVariable;

import java.util.LinkedList;

public class GetNonNullValueInstruction extends UnaryPrimopInstruction {
    /**
     * Element type of the operand's nullable type as set by setupType. typeCheck does not assign
     * it, so it stays null until setupType runs.
     */
    protected Type m_elementType;
    
    public GetNonNullValueInstruction(Instruction operand) {
        super(operand);
    }

    public GetNonNullValueInstruction() {
        super();
    }

    public String innerToString() {
        return "get-non-null-value";
    }

    public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper helper,
                                              CodeGenerationTracker codeGenerationTracker,
                                              String contextVar,
                                              boolean isResultUsed)
    {
        // The operand is generated directly with the incoming flag rather than through the
        // tracker. Its variable is both checked and returned, so no new local is created.
        String operandVar = m_operand.generateCodeBasedOnDataFlow(helper,
                                                                 codeGenerationTracker,
                                                                 contextVar,
                                                                 isResultUsed);
        // For the C++ target a null operand longjmps to ErrorJmp with -1; the Java target throws
        // NullPointerException instead. A primitive value is never null.
        if (codeGenerationTracker.resolveType(this) instanceof IPrimitiveType) {
            return operandVar;
        }
        if (helper.isTargetCPP()) {
            helper.append("if ("+operandVar+" == NULL) longjmp(ErrorJmp, -1);\n");
        } else {
            helper.append("if ("+operandVar+" == null) throw new NullPointerException();\n");
        }
        return operandVar;
    }

    public void generateCode(BCELCodeGenerationHelper helper, CodeGenerationTracker codeGenerationTracker,
                                String contextVar,
                                InstructionHandle lastSubinstructionHandle,
                                InstructionListBuilder listBuilder)
    {
        // As the Java source: a null value throws NullPointerException (a primitive is never null).
        codeGenerationTracker.generateConventionally(m_operand, helper, null, listBuilder);
        if (!(codeGenerationTracker.resolveType(this).getImplementationType(helper) instanceof org.apache.bcel.generic.BasicType)) {
            // The value is duplicated so that IFNONNULL can consume one copy while the other stays
            // on the stack as this instruction's result.
            listBuilder.appendDUP();
            // The jump target does not exist yet. It is set below to a NOP appended after the
            // throw, so a non-null value skips the exception.
            org.apache.bcel.generic.BranchInstruction nonNull = listBuilder.appendIfnonnull();
            listBuilder.appendNewAndInvokeConstructor("java.lang.NullPointerException", new org.apache.bcel.generic.Type[0]);
            listBuilder.append(org.apache.bcel.generic.InstructionConst.ATHROW);
            // The NOP is the join point where execution continues with the checked value on the
            // stack.
            nonNull.setTarget(listBuilder.appendNOP());
        }
    }

    public FcgType generateCode(FcgCodeGen codeGen, CodeGenerationTracker codeGenerationTracker,
                                   String context, boolean debugInformation,
                                   FcgInstructionList instructionList)
    {
        // a nullable value has the FCG type of its element: the value passes as it is
        return codeGenerationTracker.generateConventionally(m_operand, codeGen, instructionList);
    }

    public Instruction cloneWithoutTypeInformation(Instruction operand) {
        return new GetNonNullValueInstruction(operand);
    }

    public Instruction cloneWithoutTypeInformation() {
        return new GetNonNullValueInstruction(m_operand.cloneWithoutTypeInformation());
    }

    public Type typeCheck(TypeEnvironment typeEnvironment,
                             BindingEnvironment bindingEnvironment,
                             LinkedList<Instruction> pathToRoot)
            throws TypeCheckException {
        super.doDefaultTypeCheck(typeEnvironment, bindingEnvironment, pathToRoot);

        TypeVariable elementType = new TypeVariable();
        NullableType nullableType = new NullableType(elementType);
        Type actualType = m_operand.typeCheck(typeEnvironment, bindingEnvironment, pathToRoot);
        // A non-nullable operand makes unify fail with TypeCheckException. Otherwise the result is
        // the element type, so a nullable int yields int.
        typeEnvironment.unify(actualType, nullableType, this);
        return setCachedType(elementType);
    }

    public Type getType(TypeEnvironment typeEnv, BindingEnvironment bindings) {
        // Reports the field set by setupType and does not consult the operand.
        return m_elementType;
    }

    public void generateReducedForm(ReductionHelper reductionHelper, Instruction[] reducedInstructions, BindingEnvironment bindings) {
        super.generateReducedForm(reductionHelper, reducedInstructions, bindings);
        // Once the operand has been reduced, m_elementType is refreshed from the operand's type.
        setupType(reductionHelper.m_typeEnvironment, bindings);
    }

    public void typeCheckReduced(TypeEnvironment typeEnv, BindingEnvironment bindings, LinkedList<Instruction> pathToRoot) {
        super.typeCheckReduced(typeEnv, bindings, pathToRoot);
        // The same refresh runs after the reduced tree has been type checked.
        setupType(typeEnv, bindings);
    }

    protected void setupType(TypeEnvironment typeEnv, BindingEnvironment bindings) {
        Type operandType = m_operand.getType(typeEnv, bindings);
        // A nullable operand type always overwrites the field with its element type, even when the
        // field is already set.
        if (operandType instanceof NullableType) {
            m_elementType = ((NullableType)operandType).getElementType();
        } else if (m_elementType==null) {
            m_elementType = new TypeVariable();
            try {
                // Unifying the fresh variable with the operand's type lets it stand for the
                // element type. On failure the exception is only printed, and the unbound variable
                // stays in the field.
                typeEnv.unify(new NullableType(m_elementType), m_operand.getType(typeEnv, bindings), this);
            } catch (TypeCheckException e) {
                e.printStackTrace();
            }
        }
    }

    public Object evaluate(Environment environment, Function function, IDebuggerInterceptor interceptor, boolean isTail) {
        if (null != interceptor) {
            interceptor.enter(this, environment, function);
        }
        Object operand = m_operand.evaluate(environment, function, interceptor, false);
        // The null check comes before Debugger.leave, so for a null operand the interceptor sees
        // enter without a matching leave.
        if (operand == null) {
            throw new NullPointerException();
        }
        return Debugger.leave(interceptor, this, environment, function, operand);
    }
}
