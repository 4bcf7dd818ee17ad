/*
 * Reads one element of a lazy stream at an int index, both in the interpreter and in three code
 * generators. Type checking ties the instruction's type to the stream's element type. getType
 * recomputes that type from the resolved stream type and falls back to the cached type otherwise.
 * Each evaluation path handles the stream operand before the index operand: the interpreter calls
 * IStream.get, the data-flow and BCEL generators emit a get call on the stream object, and the FCG
 * generator loads an array element.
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
import com.ibm.xylem.interpreter.IStream;
import com.ibm.xylem.types.IntType;
import com.ibm.xylem.types.LazyStreamType;
import com.ibm.xylem.types.TypeVariable;

import java.util.LinkedList;

/**
 * The element at a 0-based index (operand 2, an int) of a lazy stream (operand 1). When the
 * index is a literal, the code generator computes only the prefix of the stream up to it.
 */
public class LazyStreamElementInstruction extends BinaryPrimopInstruction {

    public LazyStreamElementInstruction() {
    }

    public LazyStreamElementInstruction(Instruction stream, Instruction index) {
        super(stream, index);
    }

    public Instruction getStream() {
        return m_operand1;
    }

    public Instruction getIndex() {
        return m_operand2;
    }

    public Type typeCheck(TypeEnvironment typeEnvironment, BindingEnvironment bindingEnvironment,
                          LinkedList worklist) throws TypeCheckException {
        super.doDefaultTypeCheck(typeEnvironment, bindingEnvironment, worklist);
        // A fresh variable links the stream's element type to the result: if operand 1 types as a
        // lazy stream of string, unification binds elementType to string, and the instruction's
        // type becomes string.
        TypeVariable elementType = new TypeVariable();
        typeEnvironment.unify(m_operand1.typeCheck(typeEnvironment, bindingEnvironment, worklist),
                              new LazyStreamType(elementType), this);
        // The index must unify with int, which matches the Integer cast in evaluate and the single
        // INT argument of the BCEL get call.
        typeEnvironment.unify(m_operand2.typeCheck(typeEnvironment, bindingEnvironment, worklist),
                              IntType.s_intType, this);
        // The result is cached so that getType can fall back to it.
        return setCachedType(elementType);
    }

    public Type getType(TypeEnvironment typeEnvironment, BindingEnvironment bindingEnvironment) {
        Type streamType = m_operand1.getType(typeEnvironment, bindingEnvironment);
        // The stream's type may still be a type variable bound in the environment; resolving it
        // exposes the LazyStreamType that holds the element type.
        Type resolved = streamType.resolveType(typeEnvironment);
        if (resolved instanceof LazyStreamType) {
            return ((LazyStreamType) resolved).getElementType();
        }
        // If the stream type does not resolve to a lazy stream, the type recorded by typeCheck is
        // used instead.
        return getCachedType();
    }

    public Instruction cloneWithoutTypeInformation() {
        return new LazyStreamElementInstruction(m_operand1.cloneWithoutTypeInformation(),
                                                m_operand2.cloneWithoutTypeInformation());
    }

    /**
     * The instruction has no settings beyond its operands, so cloning over new operands is a plain
     * construction.
     */
    public Instruction cloneWithoutTypeInformation(Instruction stream, Instruction index) {
        return new LazyStreamElementInstruction(stream, index);
    }

    public String innerToString() {
        return "lazy-stream-element";
    }

    public Object evaluate(Environment environment, Function function, IDebuggerInterceptor debugger,
                           boolean isTail) {
        if (null != debugger) {
            debugger.enter(this, environment, function);
        }
        // The stream is evaluated before the index, and neither is in tail position because both
        // results feed the get call.
        IStream stream = (IStream) m_operand1.evaluate(environment, function, debugger, false);
        // Type checking makes the index an int, so the value arrives boxed as an Integer and is
        // unboxed for IStream.get.
        int index = ((Integer) m_operand2.evaluate(environment, function, debugger, false)).intValue();
        // The fetched element goes through Debugger.leave, and its return value is the
        // instruction's result.
        return Debugger.leave(debugger, this, environment, function, stream.get(index));
    }

    /** The element of the lazy-stream object at the index: "T v = stream.get(index);". */
    public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper helper, CodeGenerationTracker tracker,
                                              String prefix, boolean isReturnValueNeeded) {
        String stream = tracker.generateConventionally(m_operand1, helper);
        // The operands become expression strings in the order stream, then index; if they yield s
        // and i, the emitted assignment is value = s.get(i), with m_dot as the separator.
        String index = tracker.generateConventionally(m_operand2, helper);
        String value = helper.generateNewLocalVariableName(prefix);
        helper.appendAssignment(value, tracker.resolveType(this), stream + helper.m_dot + "get(" + index + ")", tracker);
        return value;
    }

    public void generateCode(BCELCodeGenerationHelper helper, CodeGenerationTracker tracker, String prefix,
                             InstructionHandle handle, InstructionListBuilder builder) {
        // stream.get(index) on the lazy-stream class (BCELCodeGenerationHelper.finish generates it)
        tracker.generateConventionally(m_operand1, helper, null, builder);
        tracker.generateConventionally(m_operand2, helper, null, builder);
        // Operand 1's resolved type must be a LazyStreamType; its implementation class owns get,
        // and its element type gives get's return type.
        LazyStreamType type = (LazyStreamType) tracker.resolveType(m_operand1);
        // The stack holds the stream and then the index, matching the receiver and the single int
        // argument of get.
        builder.appendInvokeMethod(type.getImplementationName(helper), "get", type.getElementType().getImplementationType(helper),
                                   new org.apache.bcel.generic.Type[] { org.apache.bcel.generic.Type.INT });
    }

    public FcgType generateCode(FcgCodeGen codeGen, CodeGenerationTracker tracker, String prefix,
                                boolean isReturnValueNeeded, FcgInstructionList list) {
        // on this target a lazy stream is an array (LazyStreamType.getFCGType): the element at the index
        tracker.generateConventionally(m_operand1, codeGen, list);
        tracker.generateConventionally(m_operand2, codeGen, list);
        // The array and the index were pushed in that order, and the element is loaded with the
        // FCG type of this instruction's resolved type.
        return list.loadArrayElement(tracker.resolveType(this).getFCGType(codeGen));
    }
}
