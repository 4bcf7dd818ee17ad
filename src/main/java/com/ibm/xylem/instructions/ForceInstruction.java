/*
 * Unwraps a delayed value: the single operand must produce a promise, and the instruction yields
 * the value that the promise gives when forced. Type checking unifies the operand with a promise
 * of a fresh type variable and makes that variable the result type. getType later recovers the
 * same body type from the operand's resolved type. Each back end evaluates the operand first and
 * then asks the promise for its value: generated source calls force(), bytecode calls Supplier.get
 * and unboxes, the FCG path invokes force on the promise class, and the interpreter calls
 * Promise.force. Serialization stores only the operand.
 */
package com.ibm.xylem.instructions;

import com.ibm.xylem.Function;
import com.ibm.xylem.IDebuggerInterceptor;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.interpreter.Promise;
import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.ReadObjectFileHelper;
import com.ibm.xylem.Type;
import com.ibm.xylem.TypeCheckException;
import com.ibm.xylem.TypeEnvironment;
import com.ibm.xylem.WriteObjectFileHelper;
import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.fcg.iface.FcgCodeGen;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgInstructionList;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;
import com.ibm.xylem.types.PromiseType;
import com.ibm.xylem.types.TypeVariable;
import com.ibm.xylem.utils.XylemError;

import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedList;

public class ForceInstruction extends UnaryPrimopInstruction {

    public ForceInstruction(Instruction operand) {
        super(operand);
    }

    public ForceInstruction() {
        super();
    }

    public Type typeCheck(TypeEnvironment typeEnvironment,
                          BindingEnvironment bindingEnvironment,
                          LinkedList<Instruction> pathToRoot)
            throws TypeCheckException {
        // set up associations between this instruction and its
        // sub-instructions
        super.doDefaultTypeCheck(typeEnvironment, bindingEnvironment, pathToRoot);

        // The operand must be a promise for the type variable "I"
        TypeVariable I = new TypeVariable();
        PromiseType expected = new PromiseType(I);
        Type actual = m_operand.typeCheck(typeEnvironment, bindingEnvironment, pathToRoot);
        typeEnvironment.unify(actual, expected, this);

        s_logger.debug("[ForceInstruction.typeCheck] type for " + toString());
        s_logger.debug("[ForceInstruction.typeCheck] operand type: " + m_operand.getCachedType().prettyPrint());

        // The type of a Force instruction is just the variable I
        return setCachedType(I);
    }

    public Type getType(TypeEnvironment typeEnvironment, BindingEnvironment bindingEnvironment) {
        Type type = m_operand.getType(typeEnvironment, bindingEnvironment);
        // The operand type is resolved through the environment and cast to PromiseType, so an
        // operand whose type does not resolve to a promise fails here with ClassCastException.
        PromiseType promiseType = (PromiseType) type.resolveTypeAsMuchAsPossible(typeEnvironment, new HashSet());
        final PromiseType resolvedPromiseType = (PromiseType) promiseType.resolveType(typeEnvironment);

        s_logger.debug("[ForceInstruction.getType] type for " + toString());
        s_logger.debug("[ForceInstruction.getType] promise: " + promiseType.prettyPrint()
                + " res: " +(null == resolvedPromiseType ? "null" : resolvedPromiseType.prettyPrint()));

        // The fully resolved promise is preferred. When resolveType gives null, the body type of
        // the partly resolved promise is used instead.
        return (resolvedPromiseType == null ? promiseType.getBodyType() : resolvedPromiseType.getBodyType());
    }

    public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper helper,
                                                 CodeGenerationTracker codeGenerationTracker,
                                                 String contextVar,
                                                 boolean isResultIgnored)
    {
        TypeEnvironment typeEnvironment = codeGenerationTracker.m_typeEnvironment;
        // The operand's code is emitted first, so its variable holds the promise before force() is
        // called on it.
        String op = codeGenerationTracker.generateConventionally(m_operand, helper);
        String forceResult = helper.generateNewLocalVariableName(contextVar);
        // The forced value goes into a new local declared with the body type from getType, and
        // that local's name is the result.
        helper.appendAssignment(forceResult, getType(typeEnvironment, codeGenerationTracker.m_bindingEnvironment), op + ".force()", codeGenerationTracker);
        return forceResult;
    }

    /** The promise (a java.util.function.Supplier, see DelayInstruction) gives its value. */
    public void generateCode(com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper helper, CodeGenerationTracker tracker, String prefix,
                             org.apache.bcel.generic.InstructionHandle handle, com.ibm.xylem.codegen.bcel.InstructionListBuilder il)
    {
        tracker.generateConventionally(m_operand, helper, null, il);
        il.appendInvokeInterface("java.util.function.Supplier", "get", org.apache.bcel.generic.Type.OBJECT, new org.apache.bcel.generic.Type[0]);
        // get() leaves a plain Object on the stack, which is unboxed to the implementation type of
        // this instruction's resolved type.
        il.appendUnbox(tracker.resolveType(this).getImplementationType(helper));
    }

    public FcgType generateCode(FcgCodeGen codeGen,
                                   CodeGenerationTracker codeGenerationTracker,
                                   String context,
                                   boolean debugInformation,
                                   FcgInstructionList instructionList)
    {
        // the promise (an object of the promise class, see DelayInstruction) gives its value
        codeGenerationTracker.generateConventionally(m_operand, codeGen, instructionList);
        // The operand's FCG type is cast to a class reference so that force can be invoked on it
        // with zero arguments. The declared return is the FCG type of this instruction's own
        // resolved type.
        return instructionList.invokeInstanceMethod((com.ibm.xylem.codegen.fcg.ifacecore.FcgClassReferenceType) codeGenerationTracker
            .resolveType(m_operand).getFCGType(codeGen), "force", codeGenerationTracker.resolveType(this).getFCGType(codeGen), 0);
    }

    public Instruction cloneWithoutTypeInformation() {
        // Deep copy: the operand subtree is cloned too, dropping its type information.
        return new ForceInstruction(m_operand.cloneWithoutTypeInformation());
    }

    public void read(ReadObjectFileHelper inStream, BindingEnvironment bindings) throws Exception {
        // Reads back exactly the one instruction that write stores, replacing the current operand.
        m_operand = inStream.readInstruction(bindings);
    }

    public void write(WriteObjectFileHelper outStream) throws IOException {
        outStream.writeInstruction(m_operand);
    }

    public Instruction cloneWithoutTypeInformation(Instruction operand) {
        // Wraps the given operand as it is, without cloning it.
        return new ForceInstruction(operand);
    }

    public String innerToString() {
        return "force";
    }

    /** The operand must evaluate to a promise made by a DelayInstruction. */
    public Object evaluate(Environment environment, Function function, IDebuggerInterceptor debugger,
                           boolean isTail) {
        if (null != debugger) {
            debugger.enter(this, environment, function);
        }
        // The operand is evaluated with isTail false because the force step still has to run on
        // its result. A value that is not a Promise fails the cast with ClassCastException.
        Promise promise = (Promise) m_operand.evaluate(environment, function, debugger, false);
        // force receives the same environment and debugger. Debugger.leave receives the forced
        // value and returns it as the result.
        return Debugger.leave(debugger, this, environment, function, promise.force(environment, debugger));
    }
}
