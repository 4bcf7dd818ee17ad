/*
 * Describes a lazily filled stream over one element type, for type checking and for the data-flow,
 * BCEL and FCG code generators. The type-algebra methods (alias expansion, duplication,
 * replacement, resolution) each wrap the transformed element type in a new LazyStreamType, and
 * equals and hashCode depend only on the element type. For generated code, the implementation
 * class name comes from a hash of the element type's printed form, and each name lookup asks the
 * helper to generate that class. The data-flow loop pulls elements through m_length, m_complete
 * and evaluateMore, and generateDataFlowLoopStart opens a while block that generateDataFlowLoopEnd
 * must close.
 */
package com.ibm.xylem.types;

import org.apache.bcel.generic.ObjectType;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.Module;
import com.ibm.xylem.Type;
import com.ibm.xylem.TypeEnvironment;
import com.ibm.xylem.codegen.CodeGeneration;
import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.instructions.IdentifierInstruction;
import com.ibm.xylem.utils.XylemError;

import java.lang.reflect.Array;
import java.util.Map;
import java.util.Set;

/**
 * Represents a stream of data objects.
 */
public class LazyStreamType extends Type implements ICollectionType {
    private static final long serialVersionUID = 7639173986582595677L;

    /**
     * The (element) type of this stream.
     */
    protected Type m_elementType;

    /**
     * Constructor
     * 
     * @param elementType the (element) type of this stream
     */
    public LazyStreamType(Type elementType) {
        m_elementType = elementType;
    }

    public Type expandTypeAliases(Module module) {
        return new LazyStreamType(m_elementType.expandTypeAliases(module));
    }

    /**
     * Set the (element) type of the stream.
     * 
     * @param type the new element type
     */
    public void setElementType(Type type) {
        // Changing the element type also changes equals and hashCode, so a stream already held as
        // a key in a hash-based map such as a type map will no longer be found there.
        m_elementType = type;
    }

    public boolean equals(Object type) {
        if (type == null || !(type instanceof LazyStreamType)) {
            return false;
        }
        LazyStreamType athis = (LazyStreamType) type;
        return athis.m_elementType.equals(m_elementType);
    }

    public Type duplicateType(Map typeMap) {
        // A mapping already recorded for this exact type wins; otherwise a fresh wrapper is built
        // around the duplicated element type, and the new type is not added to the map here.
        Type duplicateType = (Type) typeMap.get(this);
        if (duplicateType != null) {
            return duplicateType;
        }
        duplicateType = new LazyStreamType(m_elementType.duplicateType(typeMap));
        return duplicateType;
    }

    public Type replaceType(Map typeMap) {
        Type duplicateType = (Type) typeMap.get(this);
        if (duplicateType != null) {
            return duplicateType;
        }
        duplicateType = new LazyStreamType(m_elementType.replaceType(typeMap));
        return duplicateType;
    }

    public String toString() {
        return "(lazy-stream " + m_elementType.toString() + ")";
    }

    protected String generateLazyStreamTypeName(CodeGeneration gen) {
        // The name is built from "lazystream_" plus the element's pretty-printed form, and only
        // that string's hash survives. If the hash were -123, the result would be
        // "lazystream-123", which becomes "lazystream_123", because '-' cannot appear in an
        // identifier.
        StringBuffer type = new StringBuffer("lazystream");
        type.append("_");
        type.append(m_elementType.prettyPrint());
        return ("lazystream" + new Integer(type.toString().hashCode()).toString()).replace('-', '_');
    }

    public String getImplementationName(DataFlowCodeGenerationHelper gen) {

        String typename = generateLazyStreamTypeName(gen);
        // Each call asks the helper to generate the class for this name, then returns it qualified
        // by the constants-class prefix and the PartitionFinal holder.
        gen.requestLazyStreamTypeGeneration(typename, this);
        return gen.m_constantsClassPrefix + "PartitionFinal." + typename;
    }

    public org.apache.bcel.generic.Type getImplementationType(BCELCodeGenerationHelper gen) {
        return new ObjectType(getImplementationName(gen));
    }

    public String getImplementationName(BCELCodeGenerationHelper gen) {

        String typename = generateLazyStreamTypeName(gen);
        gen.requestLazyStreamTypeGeneration(typename, this);
        // Uses the same hashed name as the data-flow target, but joined with '$' as a nested-class
        // name of the class being generated.
        return gen.getClassName() + "$" + typename;
    }

    public Class getJavaType() {
        // A one-element array of the element's Java type is made only to obtain its class. For a
        // long element type the result is long[].class.
        Object obj = Array.newInstance(getElementType().getJavaType(), new int[1]);
        return obj.getClass();
    }

    public Type getElementType() {
        return m_elementType;
    }

     public Type resolveType(TypeEnvironment environment) {
        Type newelt = m_elementType.resolveType(environment);
        // If the element type cannot be resolved, the stream type cannot be resolved either, and
        // the null is passed up.
        if (newelt == null) {
            return null;
        }
        return new LazyStreamType(newelt);
   }

   public Type resolveTypeAsMuchAsPossible(TypeEnvironment environment, Set distrustedNames) {
        Type newelt = m_elementType.resolveTypeAsMuchAsPossible(environment, distrustedNames);
        return new LazyStreamType(newelt);
   }

    public boolean isFullySpecified() {
        return m_elementType.isFullySpecified();
    }

    public String prettyPrint() {
        return "(lazy-stream " + m_elementType.prettyPrint() + ")";
    }

    public int hashCode() {
        // Scaled so that a stream differs in hash from its bare element type; this stays
        // consistent with equals, which compares only the element types.
        return 100 * m_elementType.hashCode();
    }

    public int getChildTypeCount() {
        return 1;
    }

    public Type getChildType(int index) {
        // Index 0 is the only child; any other index gives null, and setChildType ignores it.
        return (index == 0) ? m_elementType : null;
    }

    public void setChildType(int index, Type child) {
        if (index == 0) {
            m_elementType = child;
        }
    }

    public String getDefaultValue() {
        return "null";
    }

    public com.ibm.xylem.codegen.fcg.ifacecore.FcgType getFCGType(
            com.ibm.xylem.codegen.fcg.iface.FcgCodeGen gen) {
        // the FCG target has no closures: a lazy stream is held computed, as an array
        return gen.getArrayType(m_elementType.getFCGType(gen), 1);
    }

    public void generateDataFlowLoopEnd(DataFlowCodeGenerationHelper gen,
        String variable, String collection,
        CodeGenerationTracker tracker) {
        // Closes the while (true) block opened by generateDataFlowLoopStart.
        gen.append("}\n");
        // The temporary stream is null when the collection binding has several uses, so its buffer
        // is released only in the single-use case.
        gen.append("if (" + variable + "_temp_stream != null) {\n");
        StreamType.generateReleaseLastBuffer(variable + "_temp",
                m_elementType.getStreamType(),
            gen);
        gen.append("}\n");
    }

    public String generateDataFlowLoopStart(DataFlowCodeGenerationHelper gen,
          Instruction collection,
          String variable,
          CodeGenerationTracker tracker) {
        String indexVar = gen.generateNewLocalVariableName();
        String collectionVariable = tracker.generateConventionally(collection, gen);

        // The collection must be an IdentifierInstruction, or the cast fails; the use count of its
        // binding picks how the temporary stream is set up.
        int uses = tracker.getBindingUseCount(
                   ((IdentifierInstruction)collection).getBinding(tracker.m_bindingEnvironment));
        // With a single use, a temporary stream is created and installed as the collection's data
        // array. Otherwise the temporary is only set to null, so the loop end skips the release.
        if (uses == 1) {
            StreamType.generateCreateStream(collectionVariable + "_temp",
                1,
                m_elementType.getStreamType(), gen);
            gen.append(collectionVariable + ".m_data = " + collectionVariable +
                "_temp_stream;\n");
        } else {
            gen.appendAssignment(collectionVariable + "_temp_stream",
                m_elementType.getStreamType(),
                "null", tracker);
        }
        gen.append("int " + indexVar + " = 0;\n");

        gen.append("while (true) {\n");
        // When the index reaches the evaluated length, the loop stops if the stream is complete;
        // otherwise it asks for more and stops if nothing new arrived. For example, with m_length
        // 3 and index 3, evaluateMore(3) runs, and the loop continues only if m_length then
        // exceeds 3.
        gen.append("if (" + indexVar + " >= " + collectionVariable + ".m_length) {\n");
        gen.append("if (" + collectionVariable + ".m_complete) {\n");
        gen.append("break;\n");
        gen.append("}\n");
        gen.append(collectionVariable + ".evaluateMore(" + indexVar + ");\n");
        gen.append("if (" + indexVar + " >= " + collectionVariable + ".m_length) {\n");
        gen.append("break;\n");
        gen.append("}\n");
        gen.append("}\n");
        // Reads the current element and advances the index in one step.
        gen.appendAssignment(variable, m_elementType,
             collectionVariable + ".m_data[" + indexVar + "++]", tracker);
        return collectionVariable;
    }

    public void generateLoopEnd(BCELCodeGenerationHelper bch,
            ICollectionType.BCELLoopState state,
            CodeGenerationTracker tracker,
            InstructionListBuilder ilb) {
    }

    public ICollectionType.BCELLoopState generateLoopStart(BCELCodeGenerationHelper bch,
                              Instruction collectionInstruction,
                              CodeGenerationTracker tracker,
                              InstructionListBuilder ilb) {
        return null;
    }

    public void
    generateLoopEnd(com.ibm.xylem.codegen.fcg.ifacecore.FcgInstructionList fcgInstructionList,
                    com.ibm.xylem.codegen.fcg.ifacecore.FcgVariable collection) {
        // an array on this target (getFCGType): looped over as a stream
        new StreamType(m_elementType).generateLoopEnd(fcgInstructionList, collection);
    }

    public com.ibm.xylem.codegen.fcg.ifacecore.FcgVariable generateLoopStart(com.ibm.xylem.codegen.fcg.iface.FcgCodeGen fcgCodeGen,
                                                                             com.ibm.xylem.codegen.fcg.ifacecore.FcgInstructionList fcgInstructionList,
                                                                             Instruction collectionInstruction,
                                                                             com.ibm.xylem.codegen.fcg.ifacecore.FcgType elementType,
                                                                             com.ibm.xylem.codegen.CodeGenerationTracker tracker) {
        return new StreamType(m_elementType).generateLoopStart(fcgCodeGen, fcgInstructionList, collectionInstruction, elementType, tracker);
    }

}
