/*
 * Reads one element of a Java array that may have several dimensions. The array instruction is
 * child 0, and each index instruction, held in the inherited parameters, selects one more
 * dimension. Type checking unifies every index with Int, and unifies the array with a
 * JavaArrayType whose dimension count equals the number of indices. The lookup's type is that
 * array's element type. The interpreter, the data-flow source generator, and the BCEL and FCG back
 * ends all walk the same way: they produce the array, then apply each index in order. The array is
 * reduced, cloned and serialized apart from the indices.
 */
package com.ibm.xylem.instructions;

import org.apache.bcel.generic.InstructionHandle;
import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.Function;
import com.ibm.xylem.IDebuggerInterceptor;
import com.ibm.xylem.IImperativeInstruction;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.ReadObjectFileHelper;
import com.ibm.xylem.ReductionHelper;
import com.ibm.xylem.Type;
import com.ibm.xylem.TypeCheckException;
import com.ibm.xylem.TypeEnvironment;
import com.ibm.xylem.WriteObjectFileHelper;
import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.codegen.fcg.iface.FcgCodeGen;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgInstructionList;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.types.IntType;
import com.ibm.xylem.types.JavaArrayType;
import com.ibm.xylem.types.TypeVariable;
import com.ibm.xylem.utils.XylemError;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

/** Instruction to take a Java array and a set of indices and return the object
  * stored at the indexed position. The indices are the parameters to
  * NaryPrimopInstruction.
  */
public class JavaArrayLookupInstruction extends NaryPrimopInstruction implements
        IImperativeInstruction {

    /**
     * Leaves m_array unset; read fills it when the instruction is loaded from an object file.
     */
    public JavaArrayLookupInstruction() {
    }

    /**
     * The array-valued operand. It is kept outside m_parameters, so the number of indices, and so
     * of dimensions looked up, is m_parameters.length.
     */
    protected Instruction m_array;

    public JavaArrayLookupInstruction(Instruction array,
            Instruction[] arrayIndices) {
        super(arrayIndices);
        m_array = array;
    }

    /**
     * Same as the array form, except the superclass receives the indices as a List.
     */
    public JavaArrayLookupInstruction(Instruction array, List arrayIndices) {
        super(arrayIndices);
        m_array = array;
    }

    public Instruction[] getParameters() {
        return m_parameters;
    }

    public int getParameterCount() {
        return m_parameters.length;
    }

    /**
     * Returns the array operand, not a function.
     */
    public Instruction getLambda() {
        return m_array;
    }

    /**
     * Resolves the array's type and returns its element type. With two indices on an array of type
     * JavaArrayType(Int, 2), for instance, the result is Int. The cast assumes typeCheck has
     * already tied the array to a JavaArrayType.
     */
    public Type getType(TypeEnvironment typeEnvironment,
            BindingEnvironment bindingEnvironment) {
        JavaArrayType arrayType = (JavaArrayType) m_array.getType(
                typeEnvironment, bindingEnvironment).resolveType(
                typeEnvironment);
        return arrayType.getElementType();
    }

    public void generateReducedForm(ReductionHelper helper,
            Instruction[] instructionsToReduce, BindingEnvironment env) {

        // We need to reduce the array instruction to a basic instruction
        // because it is returned directly in getChildInstruction.
        m_array = helper.reduceToBasicInstruction(instructionsToReduce,
                m_array, env);

        // The indices are reduced by the superclass only after the array has been reduced.
        super.generateReducedForm(helper, instructionsToReduce, env);
    }

    public Type typeCheck(TypeEnvironment typeEnvironment,
            BindingEnvironment bindingEnvironment, LinkedList parentSet) throws TypeCheckException {

        super.doDefaultTypeCheck(typeEnvironment, bindingEnvironment, parentSet);

        // Assert that all the parameters have type Int - the array indices
        for (int i = 0; i < m_parameters.length; i++) {
            Type paramType = m_parameters[i].typeCheck(typeEnvironment,
                    bindingEnvironment, parentSet);
            // Each index is checked in turn and must unify with Int, or unification reports
            // against this instruction.
            typeEnvironment.unify(paramType, IntType.s_intType, this);
        }

        // A fresh type variable becomes the cached result type. Unifying the array below binds it.
        // With two indices, for example, the array must fit JavaArrayType(t, 2), so a
        // two-dimensional array of String binds t to String.
        Type elementType = setCachedType(new TypeVariable());
        JavaArrayType arrayType = new JavaArrayType(elementType,
                m_parameters.length);
        Type arrayObjectType = m_array.typeCheck(typeEnvironment,
                bindingEnvironment, parentSet);

        // assuming that array object should fit the type Type(n, JavaArrayType)
        // assuming element type of the array fits the element type of this
        // instruction
        typeEnvironment.unify(arrayObjectType, arrayType, this);

        return elementType;
    }

    /**
     * Child 0 is the array and child k (k at least 1) is index k-1, so child 2 is the second
     * index. getChildInstructionCount and setChildInstruction use the same numbering.
     */
    public Instruction getChildInstruction(int index) {
        switch (index) {
        case 0:
            return m_array;
        default:
            return m_parameters[index - 1];
        }
    }

    public int getChildInstructionCount() {
        return 1 + m_parameters.length;
    }

    public void setChildInstruction(int index, Instruction instruction) {
        switch (index) {
        case 0:
            m_array = instruction;
            break;
        default:
            m_parameters[index - 1] = instruction;
            break;
        }

    }

    /**
     * Deep copy: the array and every index are cloned without their type information.
     */
    public Instruction cloneWithoutTypeInformation() {
        Instruction[] params = new Instruction[m_parameters.length];
        for (int i = 0; i < params.length; i++) {
            params[i] = m_parameters[i].cloneWithoutTypeInformation();
        }
        return new JavaArrayLookupInstruction(m_array
                .cloneWithoutTypeInformation(), params);
    }

    public Instruction cloneShallow() {
        // Only the array of index references is copied. The children themselves are shared, yet
        // setChildInstruction on the copy leaves the original's index array unchanged.
        Instruction[] params = (Instruction[]) m_parameters.clone();
        return new JavaArrayLookupInstruction(m_array, params);
    }

    public String innerToString() {
        return "lookup-java-array";
    }

    /**
     * Builds the bracketed index suffix first, then appends it to the array's code and assigns the
     * result to a new local of the element type. For example, array code a with index codes x and
     * y yields a[x][y].
     */
    public String generateCodeBasedOnDataFlow(
            DataFlowCodeGenerationHelper codeGenerationHelper,
            CodeGenerationTracker codeGenerationTracker, String baggage,
            boolean duringAssignment) {
        TypeEnvironment env = codeGenerationTracker.m_typeEnvironment;
        String output = codeGenerationHelper.generateNewLocalVariableName(baggage);
        StringBuffer indexBuf = new StringBuffer();
        for (int i = 0; i < m_parameters.length; ++i) {
            indexBuf.append('[');
            indexBuf.append(codeGenerationTracker.generateConventionally(m_parameters[i],
                    codeGenerationHelper));
            indexBuf.append(']');
        }
        String arrayCode = codeGenerationTracker.generateConventionally(m_array,
                codeGenerationHelper, false);
        codeGenerationHelper.appendAssignment(output, getType(env, codeGenerationTracker.m_bindingEnvironment),
                arrayCode + indexBuf.toString(), codeGenerationTracker);
        return output;
    }
    
    public Object evaluate(Environment environment, Function function,
            IDebuggerInterceptor debugger, boolean useLazyEvaluation) {
        if (null != debugger) {
            debugger.enter(this, environment, function);
        }
        // The array first, then each index selects the next dimension.
        Object value = m_array.evaluate(environment, function, debugger, false);
        for (int i = 0; i < m_parameters.length; i++) {
            // Each index result is cast to Integer and applied with reflection to the value so
            // far. Indices 1 then 2 give Array.get(Array.get(a, 1), 2).
            value = java.lang.reflect.Array.get(value, ((Integer) m_parameters[i].evaluate(environment, function, debugger, false)).intValue());
        }
        return Debugger.leave(debugger, this, environment, function, value);
    }

    public void read(ReadObjectFileHelper reader, BindingEnvironment env)
            throws Exception {
        // The array is read after the superclass data, matching the order used in write.
        super.read(reader, env);
        m_array = reader.readInstruction(env);
    }

    public void write(WriteObjectFileHelper writer) throws IOException {
        super.write(writer);
        writer.writeInstruction(m_array);
    }

    public void generateCode(BCELCodeGenerationHelper codeGenerationHelper, 
            CodeGenerationTracker codeGenerationTracker, String baggage,
            InstructionHandle failureTarget, InstructionListBuilder ilBuilder)
    {
        // The array reference goes on the operand stack first.
        codeGenerationTracker.generateConventionally(m_array, codeGenerationHelper, null,
                ilBuilder);
        // All but the last index select a nested array
        for (int i = 0; i < m_parameters.length-1; i++) {
            codeGenerationTracker.generateConventionally(m_parameters[i], codeGenerationHelper, null,
                    ilBuilder);
            // Each intermediate element is itself an array reference, so an object-array load is
            // used.
            ilBuilder.appendAALoad();
        }

        codeGenerationTracker.generateConventionally(m_parameters[m_parameters.length-1],
                codeGenerationHelper, null, ilBuilder);
        // The final load is chosen from the resolved element type, so primitive element arrays get
        // the matching load.
        JavaArrayType arrayType = (JavaArrayType) codeGenerationTracker.resolveType(m_array);
        ilBuilder.appendArrayLoad(arrayType.getElementType());
    }

    public FcgType generateCode(FcgCodeGen codeGenerationHelper, 
            CodeGenerationTracker codeGenerationTracker, String baggage, boolean exitNonlocally,
            FcgInstructionList ilBuilder)
    {
        codeGenerationTracker.generateConventionally(m_array, codeGenerationHelper, false,
                ilBuilder);
        // The array's element type is resolved once, before any index is generated.
        JavaArrayType arrayType = (JavaArrayType) codeGenerationTracker.resolveType(m_array);
        FcgType elementType = arrayType.getElementType().getFCGType(codeGenerationHelper);
        for (int i = 0; i < m_parameters.length; i++) {
            FcgType indexType = codeGenerationTracker.generateConventionally(m_parameters[i],
                    codeGenerationHelper, false, ilBuilder);
            // Every index must generate as INT. Any other type stops code generation with
            // an XylemError.
            if (indexType != FcgType.INT && indexType != FcgType.INT_LITERAL) {
                throw new XylemError("ERR_SYSTEM",
                        "JavaArrayLookupInstruction: unexpected array index type: " + indexType);
            }
            // each index takes one dimension off
            int rest = m_parameters.length - 1 - i;
            ilBuilder.loadArrayElement(rest == 0 ? elementType : codeGenerationHelper.getArrayType(elementType, rest));
        }

        // The element type is also the FCG type of the whole lookup.
        return elementType;
    }
}
