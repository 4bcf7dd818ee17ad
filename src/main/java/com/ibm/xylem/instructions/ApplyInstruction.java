/*
 * Represents applying a function value (the lambda child) to a list of argument instructions, and
 * handles that apply through type checking, reduction, interpretation, serialization and three
 * code generators. Type checking builds a lambda type from fresh type variables for the arguments
 * and the result, then unifies it with the lambda's own type; setupType later fills m_lambdaType,
 * which getType reads. Once setTailLoopApply has marked the apply as a jump back to an enclosing
 * loop, each code generator skips the invoke. It reassigns the loop's parameter variables from the
 * new argument values and jumps back to the loop start.
 */
package com.ibm.xylem.instructions;

import org.apache.bcel.generic.InstructionHandle;
import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.Function;
import com.ibm.xylem.IBinding;
import com.ibm.xylem.IDebuggerInterceptor;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.ReadObjectFileHelper;
import com.ibm.xylem.ReductionHelper;
import com.ibm.xylem.Type;
import com.ibm.xylem.TypeCheckException;
import com.ibm.xylem.TypeEnvironment;
import com.ibm.xylem.WriteObjectFileHelper;
import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.ExtantGenerationState;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.codegen.fcg.iface.FcgCodeGen;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgClassReferenceType;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgInstructionList;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgVariable;
import com.ibm.xylem.interpreter.Closure;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.types.LambdaType;
import com.ibm.xylem.types.TypeVariable;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class ApplyInstruction extends NaryPrimopInstruction
{
    /**
     * A piece of opaque context for use when outputting Java code for
     * a loop.
     */
    private Object m_tailLoopApply = null;

    /**
     * Parameter bindings to replace if this is a reloop.
     */
    private IBinding[] m_tailLoopParams = null;

    /**
     * Purity flag copied into every LambdaType this instruction builds, and serialized.
     */
    private boolean m_isPure = true;

    /**
     * Null until setupType runs; getType dereferences it.
     */
    protected LambdaType m_lambdaType;

    protected Instruction m_lambda;

    public ApplyInstruction(Instruction lambda, Instruction[] instructions, boolean isPure)
    {
        super(instructions);
        m_lambda = lambda;
        m_isPure = isPure;
    }

    public ApplyInstruction(Instruction lambda, List instructions, boolean isPure)
    {
        super(instructions);
        m_lambda = lambda;
        m_isPure = isPure;
    }

    public boolean isPure()
    {
        return m_isPure;
    }

    public Instruction[] getParameters()
    {
        return m_parameters;
    }

    public int getParameterCount()
    {
        return m_parameters.length;
    }

    public Instruction getLambda()
    {
        return m_lambda;
    }

    /**
     * Needs setupType to have set m_lambdaType; if resolving the return type against env yields
     * null, the unresolved return type is returned instead.
     */
    public Type getType(TypeEnvironment env, BindingEnvironment bindings)
    {
        Type type = m_lambdaType.getReturnType();
        type = type.resolveType(env);
        if (null != type) return type;
        else return m_lambdaType.getReturnType();
    }

    protected void setupType(TypeEnvironment env, BindingEnvironment bindings)
    {
        // A lambda child already typed as a LambdaType is taken as is; otherwise a lambda type is
        // synthesized once and unified with whatever type the child has.
        Type type = m_lambda.getType(env, bindings);
        if (type instanceof LambdaType)
        {
            m_lambdaType = (LambdaType)type;
        }
        else
        {
            if (m_lambdaType == null)
            {
                // One fresh type variable per argument plus one for the result; for two arguments
                // this is (t1, t2) -> t3.
                Type[] typeVars = new Type[m_parameters.length];
                for (int i = 0; i < m_parameters.length; i++)
                {
                    typeVars[i] = new TypeVariable();
                }
                m_lambdaType = new LambdaType(typeVars, new TypeVariable(), m_isPure);
                try
                {
                    env.unify(m_lambdaType, m_lambda.getType(env, bindings), this);
                }
                catch (TypeCheckException e)
                {
                    // A unification failure here is only printed, so m_lambdaType stays as the
                    // synthesized type and setup continues.
                    e.printStackTrace();
                }
            }
        }
    }

    public void typeCheckReduced(TypeEnvironment env, BindingEnvironment bindings,
            LinkedList errors)
    {
        super.typeCheckReduced(env, bindings, errors);
        setupType(env, bindings);
    }

    public void generateReducedForm(ReductionHelper helper, Instruction[] ancestors,
            BindingEnvironment bindings)
    {
        // The lambda child is reduced before the parameters (reduced by the superclass), and
        // setupType must follow both so it sees the reduced lambda's type.
        m_lambda = helper.reduceToBasicInstruction(ancestors, m_lambda, bindings);
        super.generateReducedForm(helper, ancestors, bindings);
        setupType(helper.m_typeEnvironment, bindings);
    }

    public Type typeCheck(TypeEnvironment env, BindingEnvironment bindings, LinkedList errors)
            throws TypeCheckException
    {
        super.doDefaultTypeCheck(env, bindings, errors);

        Type[] elementTypes = new Type[m_parameters.length];
        for (int i = 0; i < m_parameters.length; i++)
        {
            // Each argument's type is unified with a fresh variable, and those variables become
            // the element types of the expected lambda type.
            Type paramType = m_parameters[i].typeCheck(env, bindings, errors);
            elementTypes[i] = new TypeVariable();
            env.unify(paramType, elementTypes[i], this);
        }
        // The result is a fresh variable cached as this instruction's type; unifying the lambda's
        // type with (args) -> result below is what binds it.
        Type returnType = setCachedType(new TypeVariable());

        LambdaType lambdaType = new LambdaType(elementTypes, returnType, m_isPure);

        Type lambdaTypeCandidate = m_lambda.typeCheck(env, bindings, errors);
        env.unify(lambdaTypeCandidate, lambdaType, this);

        return returnType;
    }

    // Tree data structure implementation
    public Instruction getChildInstruction(int childNumber)
    {
        // Child 0 is the lambda and child n is argument n-1; with two arguments, child 2 is
        // m_parameters[1].
        switch (childNumber)
        {
            case 0:
            {
                return m_lambda;
            }
            default:
            {
                return m_parameters[childNumber - 1];
            }
        }
    }

    public int getChildInstructionCount()
    {
        return 1 + m_parameters.length;
    }

    public void setChildInstruction(int childNumber, Instruction instruction)
    {
        switch (childNumber)
        {
            case 0:
            {
                m_lambda = instruction;
                break;
            }
            default:
            {
                m_parameters[childNumber - 1] = instruction;
                break;
            }
        }
    }

    /**
     * Deep copy of the lambda and every argument; the tail-loop marking and m_lambdaType are not
     * carried over.
     */
    public Instruction cloneWithoutTypeInformation()
    {
        int len = m_parameters.length;
        Instruction[] newInstrParams = new Instruction[len];
        for (int i = 0; i < len; i++)
        {
            newInstrParams[i] = m_parameters[i].cloneWithoutTypeInformation();
        }
        return new ApplyInstruction(m_lambda.cloneWithoutTypeInformation(), newInstrParams,
                m_isPure);
    }

    public Instruction cloneShallow()
    {
        // New argument array holding the same child instances, so later setChildInstruction calls
        // on the copy leave this instruction's array untouched.
        Instruction[] params = (Instruction[])m_parameters.clone();
        return new ApplyInstruction(m_lambda, params, m_isPure);
    }

    public String innerToString()
    {
        return "apply";
    }

    public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper codeGen,
            CodeGenerationTracker tracker, String hint, boolean tailrecurse)
    {
        TypeEnvironment typeEnvironment = tracker.m_typeEnvironment;
        String ret = codeGen.generateNewLocalVariableName(hint);

        // Argument values are all computed before any loop variable is reassigned, so an argument
        // that reads a loop variable sees its old value.
        if (isTailLoopApply())
        {
            codeGen.append("// calling self loop '" + m_tailLoopApply + "' via tail recursion\n");
            int argCount = m_parameters.length;
            String[] valStrings = new String[argCount];
            for (int i = 0; i < argCount; i++)
            {
                String valString = tracker.generateConventionally(m_parameters[i], codeGen);
                // The string comparisons here and below use reference identity, matching the names
                // that the tracker returns for the loop variables.
                if (tracker.generateConventionally(m_tailLoopParams[i], codeGen, false) != valString)
                {
                    // if this value is held in one of the loop variables, copy it to a temp
                    // so that reassigning the loop variables does not overwrite it
                    for (int j = 0; j < argCount; j++)
                    {
                        String tlpString = tracker.generateConventionally(m_tailLoopParams[j],
                                codeGen, false);
                        // Example: with loop variables a and b and a call passing (b, a), argument
                        // 0 evaluates to b, which is loop variable 1, so b is copied into a temp
                        // first; argument 1 is likewise copied, and only then are a and b
                        // assigned.
                        if (valString != tlpString) continue;

                        String valString2 = codeGen.generateNewLocalVariableName();
                        codeGen.appendAssignment(valString2,
                                tracker.resolveType(m_parameters[j]), valString, tracker);
                        valString = valString2;
                        break;
                    }
                }
                valStrings[i] = valString;
            }
            for (int i = 0; i < argCount; i++)
            {
                String valString = valStrings[i];
                String tailLoopVarName = tracker.generateConventionally(m_tailLoopParams[i],
                        codeGen, false);
                // An argument that is already the loop variable itself needs no assignment.
                if (!tailLoopVarName.equals(valString))
                {
                    codeGen.append(tailLoopVarName + " = " + valString + ";\n");
                }
            }
            String loopName = "__tailrecurse_loop_" + m_tailLoopApply + "__";
            if (codeGen.isTargetJava())
            {
                // Wrapping continue in if (true) keeps any statements emitted after it from being
                // rejected by the Java compiler as unreachable.
                codeGen.append("if (true) {\n");
                codeGen.append("continue " + loopName + ";\n");
                codeGen.append("}\n");
            }
            else
            {
                codeGen.append("goto " + loopName + ";\n");
            }
            // No value is computed on this path; the returned name only stands for the loop's
            // result.
            return "__tailrecurse_loop_" + m_tailLoopApply + "_result__";
        }

        StringBuffer argBuffer = new StringBuffer();
        for (int i = 0; i < m_parameters.length; i++)
        {
            String param = tracker.generateConventionally(m_parameters[i], codeGen);
            tracker.resolveType(m_parameters[i]).generateParam(argBuffer, codeGen, param,
                    tracker.getCurrentModule());
            if (i < m_parameters.length - 1) argBuffer.append(", ");
        }

        // The lambda is generated after all arguments, so its code comes after theirs in the
        // output, and the call is emitted as lambdaVar.invoke(arg0, arg1, ...).
        String lambdaVar = tracker.generateConventionally(m_lambda, codeGen, false);

        codeGen.appendAssignment(ret, getType(typeEnvironment, tracker.m_bindingEnvironment),
                lambdaVar + ".invoke(" + argBuffer.toString() + ")", tracker);

        return ret;
    }

    public void generateCode(BCELCodeGenerationHelper codeGen, CodeGenerationTracker tracker,
            String hint, InstructionHandle falseTarget, InstructionListBuilder instructionList)
    {
        if (isTailLoopApply())
        {
            // parameters that are already the loop variable itself are skipped; the others
            // are pushed in reverse order so the stores below pop them in forward order
            for (int i = m_parameters.length - 1; i >= 0; i--)
            {
                // An argument that is just an identifier naming its own loop variable is neither
                // pushed nor stored, so the two loops below skip exactly the same indices.
                if (m_parameters[i] instanceof IdentifierInstruction
                        && ((IdentifierInstruction)m_parameters[i]).getVariable().equals(
                                m_tailLoopParams[i].getName())) continue;

                tracker.generateConventionally(m_parameters[i], codeGen, falseTarget,
                        instructionList);
            }

            for (int i = 0; i < m_parameters.length; i++)
            {
                if (m_parameters[i] instanceof IdentifierInstruction
                        && ((IdentifierInstruction)m_parameters[i]).getVariable().equals(
                                m_tailLoopParams[i].getName())) continue;

                // The loop variable is assumed to already hold a register from its generation
                // state; the popped argument value is stored into it.
                ExtantGenerationState extantLocalVariable = (ExtantGenerationState)tracker
                        .getGenerationState(m_tailLoopParams[i]);
                instructionList.appendStore(m_tailLoopParams[i].getBindingType(),
                        extantLocalVariable.getRegister());
            }
            instructionList.appendGoto((InstructionHandle)m_tailLoopApply);
            return;
        }

        // The lambda object goes on the stack first as the receiver, then each argument, matching
        // the operand order of the virtual invoke.
        tracker.generateConventionally(m_lambda, codeGen, null, instructionList);
        org.apache.bcel.generic.Type[] params = new org.apache.bcel.generic.Type[m_parameters.length];
        LambdaType type = (LambdaType)tracker.resolveType(m_lambda);
        for (int i = 0; i < m_parameters.length; i++)
        {
            tracker.generateConventionally(m_parameters[i], codeGen, null, instructionList);
            // Parameter types for the method descriptor come from the lambda's resolved element
            // types, not from the argument instructions.
            params[i] = type.getElementTypes()[i].getImplementationType(codeGen);
        }
        // 182 is the invokevirtual opcode
        instructionList.append(instructionList.getClassGenerationHelper().m_if.createInvoke(type
                .getImplementationName(codeGen), "invoke", type.getReturnType()
                .getImplementationType(codeGen), params, (short) 182));
    }

    /**
     * @see com.ibm.xylem.Instruction#generateCode(FcgCodeGen, CodeGenerationTracker, String, boolean, FcgInstructionList)
     */
    @Override
    public FcgType generateCode(FcgCodeGen codeGenHelper, CodeGenerationTracker tracker, String hint, boolean isTail,
            FcgInstructionList list)
    {
        if (isTailLoopApply())
        {
            list.comment("calling self loop '" + m_tailLoopApply + "' via tail recursion");
            int argCount = m_parameters.length;
            String[] nameVarious = new String[argCount];
            FcgType[] params = new FcgType[argCount];
            FcgVariable[] valStrings = new FcgVariable[argCount];
            // Each argument not already its own loop variable is first saved in a fresh local, so
            // the stores in the next loop cannot clobber a loop variable that a later argument
            // still reads.
            for (int i = 0; i < argCount; i++)
            {
                if (m_parameters[i] instanceof IdentifierInstruction
                        && ((IdentifierInstruction)m_parameters[i]).getVariable().equals(
                                m_tailLoopParams[i].getName())) continue;

                nameVarious[i] = codeGenHelper.generateNewLocalVariableName();
                params[i] = tracker.generateConventionally(m_parameters[i], codeGenHelper, list);
                valStrings[i] = list.defineVar(null, params[i], nameVarious[i], true);
            }
            for (int i = 0; i < argCount; i++)
            {
                if (m_parameters[i] instanceof IdentifierInstruction
                        && ((IdentifierInstruction)m_parameters[i]).getVariable().equals(
                                m_tailLoopParams[i].getName())) continue;
                // The loop variable is generated as the store target, then the saved value is
                // loaded and stored into it.
                tracker.generateConventionally(m_tailLoopParams[i], codeGenHelper, isTail, list);
                list.loadVar(valStrings[i]);
                list.storeAtStmt();
            }
            list.nextIterationOfLoop();
            // The literal only satisfies the need to return a value; nextIterationOfLoop has
            // already left this path.
            String result = "___unreachableTailRecursionReturnValue_doNotAssign___";
            return list.loadLiteral(result);
        }
        FcgClassReferenceType lambdaVar = (FcgClassReferenceType)tracker.generateConventionally(
                m_lambda, codeGenHelper, isTail, list);
        FcgType[] params = new FcgType[m_parameters.length];
        LambdaType lambdaType = (LambdaType)tracker.resolveType(m_lambda);
        // The lambda reference is already loaded; the arguments are pushed in order and the call
        // passes their count with element types taken from the lambda's type.
        for (int i = 0; i < m_parameters.length; i++)
        {
            tracker.generateConventionally(m_parameters[i], codeGenHelper, list);
            params[i] = lambdaType.getElementTypes()[i].getFCGType(codeGenHelper);
        }
        FcgType returnType = lambdaType.getReturnType().getFCGType(codeGenHelper);
        list.invokeInstanceMethod(lambdaVar, "invoke", returnType, m_parameters.length);

        return returnType;
    }

    public Object evaluate(Environment env, Function currentFunction,
            IDebuggerInterceptor interceptor, boolean tailrecurse)
    {
        if (null != interceptor) interceptor.enter(this, env, currentFunction);

        // The lambda and the arguments are evaluated left to right, all with tailrecurse false,
        // and the lambda's value must be a Closure.
        Closure closure = (Closure)m_lambda.evaluate(env, currentFunction, interceptor, false);
        Object[] values = new Object[m_parameters.length];
        for (int i = 0; i < m_parameters.length; i++)
        {
            values[i] = m_parameters[i].evaluate(env, currentFunction, interceptor, false);
        }

        // The closure call is bracketed by entering and leaving its debugger context; the value
        // returned by Debugger.leave is this instruction's result.
        Debugger.enterContext(interceptor, closure);

        Object result = closure.evaluate(env, values, interceptor);

        Debugger.leaveContext(interceptor, closure, result);

        return Debugger.leave(interceptor, this, env, currentFunction, result);
    }

    public void read(ReadObjectFileHelper in, BindingEnvironment env) throws Exception
    {
        super.read(in, env);
        // Field order must match write: superclass data, then the purity flag, then the lambda.
        m_isPure = in.readBoolean();
        m_lambda = in.readInstruction(env);
    }

    public void write(WriteObjectFileHelper out) throws IOException
    {
        super.write(out);
        out.writeBoolean(m_isPure);
        out.writeInstruction(m_lambda);
    }

    /**
     * loopBindings must have one entry per argument, since each generator indexes it with argument
     * indices.
     */
    public void setTailLoopApply(Object loopPoint, IBinding[] loopBindings)
    {
        m_tailLoopApply = loopPoint;
        m_tailLoopParams = loopBindings;
    }

    public boolean isTailLoopApply()
    {
        return null != m_tailLoopApply;
    }

    /**
     * Empty instance for read to populate.
     */
    public ApplyInstruction()
    {
    }
}
