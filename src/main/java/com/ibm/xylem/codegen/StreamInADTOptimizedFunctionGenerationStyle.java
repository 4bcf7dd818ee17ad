package com.ibm.xylem.codegen;

import java.util.ArrayList;

import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.InstructionList;

import com.ibm.xylem.Binding;
import com.ibm.xylem.Function;
import com.ibm.xylem.Type;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.types.AbstractDataType;
import com.ibm.xylem.types.NamedType;
import com.ibm.xylem.types.StreamType;

/**
 * The function, returning a data-type object, generated as a method that appends the object's
 * stream member (m_member) to a stream passed in; objectless if the object itself is not built.
 */
public class StreamInADTOptimizedFunctionGenerationStyle extends FunctionGenerationStyle {

    protected final Binding m_member;
    protected final boolean m_objectless;

    public StreamInADTOptimizedFunctionGenerationStyle(Function function, Binding member, boolean objectless) {
        super(function);
        m_member = member;
        m_objectless = objectless;
    }

    public Binding getMember() {
        return m_member;
    }

    public boolean isObjectless() {
        return m_objectless;
    }

    /**
     * "R f_member(params, S __s_stream, int __s_size)": builds the data-type object of the body,
     * appending its stream member to the stream passed in. The objectless form
     * "S f_member$objectless(...)" returns the stream and leaves the other fields of the object in
     * members named after the fields. The new size of the stream goes back through stream_size.
     */
    public void generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper helper) {
        Type resultType = getResultType();
        StreamType streamType = (StreamType) m_member.getBindingType();
        String stream = "__s";
        String name = Function.generateFunctionName(helper, m_function.getName()) + "_" + Binding.generateVariableName(m_member, helper)
            + (m_objectless ? "$objectless" : "");
        CodeGenerationTracker tracker = generateMethodStart(helper, m_objectless ? streamType : resultType, name,
                                                            StreamType.generateStreamParameterList(stream, streamType, helper));
        String value = ((IStreamInADTOptimizationInstruction) m_function.getBody())
            .generateCodeBasedOnDataFlow(helper, stream, m_member, tracker, m_objectless, true);
        if (m_objectless) {
            AbstractDataType.Constructor constructor = ((NamedType) resultType).resolveNameToADT(tracker.getCurrentModule()).m_constructors[0];
            for (int i = 0; i < constructor.m_parameters.length; i++) {
                if (constructor.m_parameters[i] != m_member) {
                    String field = constructor.getConstructorQualifiedFieldName(i, helper);
                    helper.allocateThreadLocalVariable(field, constructor.m_parameters[i].getBindingType().getImplementationName(helper));
                    helper.append(helper.generateThreadLocalVarReference(field) + " = " + value + "_" + field + ";\n");
                }
            }
        }
        StreamType.generateStreamFunctionSuffix(helper, stream, streamType);
        generateProfileExitCode(helper, tracker, value, m_objectless, resultType, stream);
        generateMethodEnd(helper, m_objectless ? StreamType.generateGetStreamPart(stream, streamType) : value);
    }

    /**
     * Bytecode: "R f_member(params, S stream, int size)" returns the data-type object of the body,
     * its stream member appended to the stream passed in; "S f_member$objectless(...)" returns the
     * stream and leaves the other fields in the members named ADT_Constructor_field, where its
     * callers read them. The new size of the stream goes back through stream_size.
     */
    public void generateCode(BCELCodeGenerationHelper helper) {
        Type resultType = getResultType();
        StreamType streamType = (StreamType) m_member.getBindingType();
        org.apache.bcel.generic.Type streamImplementation = streamType.getImplementationType(helper);
        ArrayList argumentTypes = new ArrayList();
        InstructionListBuilder il = new InstructionListBuilder(helper, new InstructionList(), helper.m_cgh);
        CodeGenerationTracker tracker = generateMethodStart(helper, argumentTypes);
        int stream = StreamType.generateStreamParameterList("__s", streamType, helper, new ArrayList(), argumentTypes, tracker);
        int original = tracker.allocateRegister();
        il.appendNull();
        il.appendAStore(original);
        InstructionHandle entry = il.appendNOP();
        ((IStreamInADTOptimizationInstruction) m_function.getBody())
            .generateCode(helper, new int[] { stream, stream + 1, original }, m_member, tracker, m_objectless, entry, il);
        if (m_objectless) {
            // the other fields are on the stack, the last on top
            AbstractDataType adt = ((NamedType) resultType).resolveNameToADT(tracker.getCurrentModule());
            AbstractDataType.Constructor constructor = adt.m_constructors[0];
            for (int i = constructor.m_parameters.length - 1; i >= 0; i--) {
                if (constructor.m_parameters[i] != m_member) {
                    org.apache.bcel.generic.Type type = constructor.m_parameters[i].getBindingType().getImplementationType(helper);
                    String field = adt.getName() + "_" + constructor.getName() + "_" + constructor.m_parameters[i].getName();
                    helper.allocateThreadLocalVariable(field, type, true);
                    int register = tracker.allocateRegister(type);
                    il.appendStore(type, register);
                    helper.generateThreadLocalVarStartPut(il);
                    il.appendLoad(type, register);
                    helper.generateThreadLocalVarFinishPut(il, field);
                }
            }
            il.appendALoad(stream);
        }
        StreamType.generateStreamFunctionSuffix(helper, stream, streamType, il);
        il.appendAReturn();
        generateMethodEnd(helper, il, m_objectless ? streamImplementation : resultType.getImplementationType(helper),
                          Function.generateFunctionName(helper, m_function.getName()) + "_" + Binding.generateVariableName(m_member, helper)
                          + (m_objectless ? "$objectless" : ""), argumentTypes);
    }

    /**
     * The FCG target makes no stream-in-data-type form of a function: its calls use the conventional method
     * (CodeGenerationTracker.setStreamInADTOptimization, FunctionCallInstruction).
     */
    public void generateCode(com.ibm.xylem.codegen.fcg.iface.FcgCodeGen codeGen) {
        throw new UnsupportedOperationException("no stream-in-data-type FCG form of " + m_function.getName());
    }

    protected String getStyleName() {
        return m_objectless ? "stream-in-adt-objectless" : "stream-in-adt";
    }

    public boolean equals(Object o) {
        if (!super.equals(o)) return false;
        StreamInADTOptimizedFunctionGenerationStyle s = (StreamInADTOptimizedFunctionGenerationStyle) o;
        return m_member == s.m_member && m_objectless == s.m_objectless;
    }

    public int hashCode() {
        return super.hashCode() * 31 + System.identityHashCode(m_member) + (m_objectless ? 1 : 0);
    }
}
