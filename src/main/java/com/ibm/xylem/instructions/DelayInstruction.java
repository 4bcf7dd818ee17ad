package com.ibm.xylem.instructions;

import org.apache.bcel.generic.InstructionHandle;
import com.ibm.xylem.Binding;
import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.Function;
import com.ibm.xylem.IBinding;
import com.ibm.xylem.IDebuggerInterceptor;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.ReductionHelper;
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
import com.ibm.xylem.interpreter.Closure;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.interpreter.Promise;
import com.ibm.xylem.types.PromiseType;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

/**
 * Delays its operand: the value is a promise of the operand's value, computed only when a
 * ForceInstruction forces it, and at most once. The operand is not evaluated here.
 */
public class DelayInstruction extends UnaryPrimopInstruction {

    public DelayInstruction() {
    }

    public DelayInstruction(Instruction body) {
        super(body);
    }

    public Type typeCheck(TypeEnvironment typeEnvironment, BindingEnvironment bindingEnvironment,
                          LinkedList worklist) throws TypeCheckException {
        super.doDefaultTypeCheck(typeEnvironment, bindingEnvironment, worklist);
        return setCachedType(new PromiseType(m_operand.typeCheck(typeEnvironment, bindingEnvironment, worklist)));
    }

    public Type getType(TypeEnvironment typeEnvironment, BindingEnvironment bindingEnvironment) {
        return new PromiseType(m_operand.getType(typeEnvironment, bindingEnvironment));
    }

    public Instruction cloneWithoutTypeInformation() {
        return new DelayInstruction(m_operand.cloneWithoutTypeInformation());
    }

    public Instruction cloneWithoutTypeInformation(Instruction operand) {
        return new DelayInstruction(operand);
    }

    /**
     * The body is reduced on its own (with a copy of the helper), so none of its computation is
     * bound before the delay and run eagerly.
     */
    public void generateReducedForm(ReductionHelper helper, Instruction[] top, BindingEnvironment bindingEnvironment) {
        m_operand = ((ReductionHelper) helper.clone()).reduce(m_operand, bindingEnvironment);
        top[0] = this;
        m_bindingEnvironment = null;
    }

    public String innerToString() {
        return "delay";
    }

    /** Captures the current values of the body's free bindings in the promise. */
    public Object evaluate(Environment environment, Function function, IDebuggerInterceptor debugger,
                           boolean isTail) {
        if (null != debugger) {
            debugger.enter(this, environment, function);
        }
        Set free = new HashSet();
        m_operand.accumulateFreeBindings(free, evaluateBindingEnvironment(function));
        IBinding[] bindings = new IBinding[free.size()];
        Object[] values = new Object[bindings.length];
        int i = 0;
        for (Iterator it = free.iterator(); it.hasNext(); i++) {
            bindings[i] = (IBinding) it.next();
            values[i] = environment.lookupBinding(bindings[i]);
        }
        Closure body = new Closure(bindings, values, function, m_operand, new Binding[0],
                                   m_sourceFilename, m_sourceLineNumber);
        return Debugger.leave(debugger, this, environment, function, new Promise(body));
    }

    public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper helper, CodeGenerationTracker tracker,
                                              String prefix, boolean isReturnValueNeeded) {
        throw new UnsupportedOperationException("source generation of delay"); // pending #6
    }

    public void generateCode(BCELCodeGenerationHelper helper, CodeGenerationTracker tracker, String prefix,
                             InstructionHandle handle, InstructionListBuilder builder) {
        throw new UnsupportedOperationException("bytecode generation of delay"); // pending #5
    }

    public FcgType generateCode(FcgCodeGen codeGen, CodeGenerationTracker tracker, String prefix,
                                boolean isReturnValueNeeded, FcgInstructionList list) {
        throw new UnsupportedOperationException("FCG generation of delay"); // pending #7
    }
}
