package com.ibm.xylem;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import org.apache.bcel.generic.InstructionHandle;

import com.ibm.xylem.codegen.CodeGenerationOptimizationStyle;
import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.codegen.fcg.FinalCodeGenerator;
import com.ibm.xylem.codegen.fcg.iface.FcgCodeGen;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgInstructionList;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.interpreter.IAppendableStream;
import com.ibm.xylem.interpreter.IStream;
import com.ibm.xylem.interpreter.TagStream;
import com.ibm.xylem.types.StreamType;

/**
 * A node of the intermediate-language expression tree.
 *
 * The generic behaviour of this class (cloning, renaming, walking for free
 * bindings or dependencies, reduction of the operands) works through the child
 * navigation methods getChildInstructionCount/getChildInstruction/
 * setChildInstruction. A node that binds names for some children implements
 * {@link ISpecialForm}; the walks then see those bindings in the children.
 */
public abstract class Instruction implements Cloneable {
    protected static final Logger s_logger = Logger.getInstance(Instruction.class);

    /**
     * The binding environment this instruction was type-checked in.
     */
    public BindingEnvironment m_bindingEnvironment;

    /**
     * True once typeCheck has run on this instruction.
     */
    public boolean m_hasBeenTypechecked;

    /**
     * Where the instruction comes from, for diagnostics.
     */
    public String m_sourceFilename;
    public int m_sourceLineNumber = -1;

    /**
     * An instruction computing the source location object, if any.
     */
    protected Instruction m_sourceLocation;

    /**
     * The type computed by the last type check.
     */
    protected Type m_cachedType;

    public Instruction() {
    }

    // ------------------------------------------------------------------
    // Types

    /**
     * @return the type of this instruction, as found by the last type check
     */
    public Type getType(TypeEnvironment typeEnvironment, BindingEnvironment bindingEnvironment) {
        return m_cachedType;
    }

    /**
     * Type-checks this instruction and its children.
     *
     * @return the type of this instruction
     */
    public abstract Type typeCheck(TypeEnvironment typeEnvironment, BindingEnvironment bindingEnvironment,
            LinkedList<Instruction> imperativeInstructionWorklist) throws TypeCheckException;

    /**
     * The common first step of every typeCheck: records the environment.
     */
    public void doDefaultTypeCheck(TypeEnvironment typeEnvironment, BindingEnvironment bindingEnvironment,
            LinkedList imperativeInstructionWorklist) {
        m_bindingEnvironment = bindingEnvironment;
        m_hasBeenTypechecked = true;
    }

    /**
     * Stores the type found by the type check.
     *
     * @return the type given
     */
    public Type setCachedType(Type type) {
        m_cachedType = type;
        return type;
    }

    public Type getCachedType() {
        return m_cachedType;
    }

    /**
     * Recomputes type information of reduced code. By default the children are
     * visited, with the bindings of a special form visible in its children.
     */
    public void typeCheckReduced(TypeEnvironment typeEnvironment, BindingEnvironment bindingEnvironment,
            LinkedList<Instruction> list) {
        int count = getChildInstructionCount();
        for (int i = 0; i < count; i++) {
            Instruction child = getChildInstruction(i);
            if (child != null) {
                child.typeCheckReduced(typeEnvironment, childBindingEnvironment(bindingEnvironment, i, true), list);
            }
        }
    }

    /**
     * The type of this instruction within the given function, as far as it is known.
     */
    public Type evaluateType(Function function) {
        TypeEnvironment te = function.getTypeEnvironment();
        Type type = getType(te, evaluateBindingEnvironment(function));
        if (type == null) {
            type = m_cachedType;
        }
        if (type == null) {
            return null;
        }
        Type resolved = type.resolveType(te);
        return resolved == null ? type.resolveTypeAsMuchAsPossible(te, new java.util.HashSet()) : resolved;
    }

    /**
     * The binding environment to use when this instruction runs within the given function.
     */
    public BindingEnvironment evaluateBindingEnvironment(Function function) {
        if (m_bindingEnvironment != null) {
            return m_bindingEnvironment;
        }
        return function == null ? null : function.getBindingEnvironment();
    }

    public BindingEnvironment getBindingEnvironment() {
        return m_bindingEnvironment;
    }

    /**
     * Forgets the environment of type checking, in this instruction and below;
     * the next type check recomputes the cached types.
     */
    public void clearTypeInformation() {
        m_hasBeenTypechecked = false;
        m_bindingEnvironment = null;
        int count = getChildInstructionCount();
        for (int i = 0; i < count; i++) {
            Instruction child = getChildInstruction(i);
            if (child != null) {
                child.clearTypeInformation();
            }
        }
    }

    /**
     * Applies a substitution of types to the type parameters of this instruction and below.
     */
    public void replaceTypeVariables(Map substitution) {
        int tcount = getTypeParameterCount();
        for (int i = 0; i < tcount; i++) {
            Type t = getTypeParameter(i);
            if (t != null) {
                setTypeParameter(i, t.replaceType(substitution));
            }
        }
        if (m_cachedType != null) {
            m_cachedType = m_cachedType.replaceType(substitution);
        }
        int count = getChildInstructionCount();
        for (int i = 0; i < count; i++) {
            Instruction child = getChildInstruction(i);
            if (child != null) {
                child.replaceTypeVariables(substitution);
            }
        }
    }

    /**
     * Resolves the type parameters and the cached type as far as the environment allows.
     */
    public void standardizeTypes(Set visitedTypes, TypeEnvironment typeEnvironment) {
        int tcount = getTypeParameterCount();
        for (int i = 0; i < tcount; i++) {
            Type t = getTypeParameter(i);
            if (t != null) {
                setTypeParameter(i, t.resolveTypeAsMuchAsPossible(typeEnvironment, visitedTypes));
            }
        }
        if (m_cachedType != null) {
            m_cachedType = m_cachedType.resolveTypeAsMuchAsPossible(typeEnvironment, visitedTypes);
        }
        int count = getChildInstructionCount();
        for (int i = 0; i < count; i++) {
            Instruction child = getChildInstruction(i);
            if (child != null) {
                child.standardizeTypes(visitedTypes, typeEnvironment);
            }
        }
    }

    // ------------------------------------------------------------------
    // Tree navigation

    public int getChildInstructionCount() {
        return 0;
    }

    public Instruction getChildInstruction(int index) {
        return null;
    }

    public void setChildInstruction(int index, Instruction child) {
        throw new IndexOutOfBoundsException("no child " + index + " in " + innerToString());
    }

    public int getTypeParameterCount() {
        return 0;
    }

    public Type getTypeParameter(int index) {
        return null;
    }

    public void setTypeParameter(int index, Type type) {
        throw new IndexOutOfBoundsException("no type parameter " + index + " in " + innerToString());
    }

    /**
     * The binding environment seen by a child: for a special form, the given one
     * extended with the bindings of that child.
     */
    protected BindingEnvironment childBindingEnvironment(BindingEnvironment be, int index, boolean inPlace) {
        if (!(this instanceof ISpecialForm)) {
            return be;
        }
        IBinding[] bindings = ((ISpecialForm) this).getChildInstructionBindings(index);
        if (bindings == null || bindings.length == 0) {
            return be;
        }
        BindingEnvironment result = inPlace && be != null ? be : new BindingEnvironment(be);
        for (int i = 0; i < bindings.length; i++) {
            if (bindings[i] != null) {
                result.setVariableBinding(bindings[i]);
            }
        }
        return result;
    }

    public Instruction getSourceLocation() {
        return m_sourceLocation;
    }

    public void setSourceLocation(Instruction location) {
        m_sourceLocation = location;
    }

    // ------------------------------------------------------------------
    // Cloning and renaming

    /**
     * @return a deep copy of this instruction without any type information
     */
    public abstract Instruction cloneWithoutTypeInformation();

    /**
     * @return a copy of this node sharing its children
     */
    public Instruction cloneShallow() {
        try {
            Instruction copy = (Instruction) super.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e.toString());
        }
    }

    /**
     * @return a deep copy of reduced code, keeping its types
     */
    public Instruction cloneReduced() {
        Instruction copy = cloneShallow();
        int count = copy.getChildInstructionCount();
        for (int i = 0; i < count; i++) {
            Instruction child = copy.getChildInstruction(i);
            if (child != null) {
                copy.setChildInstruction(i, child.cloneReduced());
            }
        }
        return copy;
    }

    /**
     * Copies this instruction, renaming every name it binds with a fresh one; the
     * map takes a bound name to the IdentifierInstruction of its new name.
     */
    public Instruction assignNewNames(Map instructionMappings, INewNameGenerator nameGenerator) {
        Instruction copy = cloneShallow();
        int count = copy.getChildInstructionCount();
        for (int i = 0; i < count; i++) {
            Instruction child = copy.getChildInstruction(i);
            if (child != null) {
                copy.setChildInstruction(i, child.assignNewNames(instructionMappings, nameGenerator));
            }
        }
        return copy;
    }

    /**
     * Copies this instruction, renaming every name it binds with a fresh name.
     */
    public Instruction assignNewNames(Map instructionMappings) {
        return assignNewNames(instructionMappings, s_nameGenerator);
    }

    private static final INewNameGenerator s_nameGenerator = new INewNameGenerator() {
        private int m_count;

        public synchronized Object getNewName() {
            return "__renamed" + (++m_count);
        }
    };

    /**
     * Replaces bindings: the map takes a name to the instruction that replaces an
     * identifier of that name.
     */
    public Instruction replaceBindings(Map substitution) {
        int count = getChildInstructionCount();
        for (int i = 0; i < count; i++) {
            Instruction child = getChildInstruction(i);
            if (child != null) {
                Instruction replaced = child.replaceBindings(substitution);
                if (replaced != child) {
                    setChildInstruction(i, replaced);
                }
            }
        }
        return this;
    }

    /**
     * Replaces aliases (names bound to another name) by the name they stand for.
     */
    public Instruction removeAliases(HashMap substitutions) {
        int count = getChildInstructionCount();
        for (int i = 0; i < count; i++) {
            Instruction child = getChildInstruction(i);
            if (child != null) {
                Instruction replaced = child.removeAliases(substitutions);
                if (replaced != child) {
                    setChildInstruction(i, replaced);
                }
            }
        }
        return this;
    }

    /**
     * Used by the ADT desugarer: converts the types of this instruction and
     * below to their desugared form.
     *
     * @return the instruction to use in place of this one
     */
    public Instruction cloneAndRemoveTupleType(PolymorphicADTDesugarer desugarer) {
        int tcount = getTypeParameterCount();
        for (int i = 0; i < tcount; i++) {
            Type t = getTypeParameter(i);
            if (t != null) {
                setTypeParameter(i, desugarer.convertType(t));
            }
        }
        if (m_cachedType != null) {
            m_cachedType = desugarer.convertType(m_cachedType);
        }
        int count = getChildInstructionCount();
        for (int i = 0; i < count; i++) {
            Instruction child = getChildInstruction(i);
            if (child != null) {
                Instruction replaced = child.cloneAndRemoveTupleType(desugarer);
                if (replaced != child) {
                    setChildInstruction(i, replaced);
                }
            }
        }
        return this;
    }

    /**
     * Used by the ADT desugarer: makes constructions and matches of generic
     * data types refer to the specific data types.
     */
    public void desugarADTLambdas(TypeEnvironment typeEnvironment, BindingEnvironment bindingEnvironment,
            PolymorphicADTDesugarer desugarer) {
        int count = getChildInstructionCount();
        for (int i = 0; i < count; i++) {
            Instruction child = getChildInstruction(i);
            if (child != null) {
                child.desugarADTLambdas(typeEnvironment, childBindingEnvironment(bindingEnvironment, i, false), desugarer);
            }
        }
    }

    // ------------------------------------------------------------------
    // Analyses

    /**
     * Adds the bindings used but not bound within this instruction to the set.
     */
    public void accumulateFreeBindings(Set set, BindingEnvironment bindingEnvironment) {
        int count = getChildInstructionCount();
        for (int i = 0; i < count; i++) {
            Instruction child = getChildInstruction(i);
            if (child != null) {
                child.accumulateFreeBindings(set, childBindingEnvironment(bindingEnvironment, i, false));
            }
        }
        removeOwnBindings(set);
    }

    /**
     * As accumulateFreeBindings, leaving out bindings of literal values.
     */
    public void accumulateNonLiteralFreeBindings(Set set, BindingEnvironment bindingEnvironment) {
        int count = getChildInstructionCount();
        for (int i = 0; i < count; i++) {
            Instruction child = getChildInstruction(i);
            if (child != null) {
                child.accumulateNonLiteralFreeBindings(set, childBindingEnvironment(bindingEnvironment, i, false));
            }
        }
        removeOwnBindings(set);
    }

    private void removeOwnBindings(Set set) {
        if (this instanceof ISpecialForm) {
            ISpecialForm sf = (ISpecialForm) this;
            int count = getChildInstructionCount();
            for (int i = 0; i < count; i++) {
                IBinding[] bindings = sf.getChildInstructionBindings(i);
                if (bindings != null) {
                    for (int j = 0; j < bindings.length; j++) {
                        set.remove(bindings[j]);
                    }
                }
            }
        }
    }

    /**
     * Adds the names of the functions called within this instruction to the set.
     */
    public void accumulateFunctionsCalled(Set set) {
        int count = getChildInstructionCount();
        for (int i = 0; i < count; i++) {
            Instruction child = getChildInstruction(i);
            if (child != null) {
                child.accumulateFunctionsCalled(set);
            }
        }
    }

    /**
     * Records in the map, for every binding used below, where it is used: a list
     * of BindingDependencyInfo per binding.
     */
    public void determineDataDependencies(Binding[] parameters, HashMap dependencies, Instruction parent,
            int index, BindingEnvironment bindingEnvironment) {
        BindingEnvironment be = m_bindingEnvironment != null ? m_bindingEnvironment : bindingEnvironment;
        int count = getChildInstructionCount();
        for (int i = 0; i < count; i++) {
            Instruction child = getChildInstruction(i);
            if (child != null) {
                child.determineDataDependencies(parameters, dependencies, this, i, childBindingEnvironment(be, i, false));
            }
        }
    }

    /**
     * Adds the instructions below this one whose value the result depends on.
     */
    public void determineDataDependencies(Set set) {
        int count = getChildInstructionCount();
        for (int i = 0; i < count; i++) {
            Instruction child = getChildInstruction(i);
            if (child != null) {
                set.add(child);
                child.determineDataDependencies(set);
            }
        }
    }

    /**
     * @return true if the value is a constant that static initialisation can build; false here, as
     * for a call or arithmetic: literals and the values built of them override this
     */
    public boolean isStatic(BindingEnvironment bindingEnvironment) {
        return false;
    }

    /**
     * @return true if this instruction is a literal or an identifier
     */
    public boolean isReducedExpression() {
        return false;
    }

    /**
     * A rough size of the code generated for this instruction.
     */
    public int accumulateByteCodeSize() {
        int size = 1;
        int count = getChildInstructionCount();
        for (int i = 0; i < count; i++) {
            Instruction child = getChildInstruction(i);
            if (child != null) {
                size += child.accumulateByteCodeSize();
            }
        }
        return size;
    }

    /**
     * Counts down from current for this node and its descendants; a negative
     * result means the count was exceeded.
     */
    protected int doesDescendentCountExceedThresholdHelper(int current) {
        current--;
        int count = getChildInstructionCount();
        for (int i = 0; i < count && current >= 0; i++) {
            Instruction child = getChildInstruction(i);
            if (child != null) {
                current = child.doesDescendentCountExceedThresholdHelper(current);
            }
        }
        return current;
    }

    // ------------------------------------------------------------------
    // Reduction

    /**
     * Reduces this instruction: the let bindings it needs are added to the chain
     * held by the helper array (see ReductionHelper), and the reduced instruction
     * is stored in element 0. By default every child is reduced to a literal or an
     * identifier.
     */
    public void generateReducedForm(ReductionHelper helper, Instruction[] cell, BindingEnvironment bindingEnvironment) {
        int count = getChildInstructionCount();
        for (int i = 0; i < count; i++) {
            Instruction child = getChildInstruction(i);
            if (child != null) {
                setChildInstruction(i, helper.reduceToBasicInstruction(cell, child, bindingEnvironment));
            }
        }
        m_bindingEnvironment = null;
        cell[0] = this;
    }

    /**
     * Instantiates the polymorphic functions called by reduced code.
     */
    public void instantiateReducedPolymorphicFunctions(Set polymorphicFunctions, TypeEnvironment typeEnvironment,
            BindingEnvironment bindingEnvironment, Set visitedFilters, Set visitedMethods) {
        int count = getChildInstructionCount();
        for (int i = 0; i < count; i++) {
            Instruction child = getChildInstruction(i);
            if (child != null) {
                child.instantiateReducedPolymorphicFunctions(polymorphicFunctions, typeEnvironment,
                        childBindingEnvironment(bindingEnvironment, i, true), visitedFilters, visitedMethods);
            }
        }
    }

    // ------------------------------------------------------------------
    // Interpretation

    /**
     * Evaluates this instruction in the interpreter.
     */
    public Object evaluate(Environment environment, Function function, IDebuggerInterceptor debugger,
            boolean tailPosition) {
        // An instruction without its own interpretation is run in its reduced form.
        TypeEnvironment te = function == null ? null : function.getTypeEnvironment();
        BindingEnvironment be = new BindingEnvironment(evaluateBindingEnvironment(function));
        ReductionHelper helper = new ReductionHelper(te);
        Instruction copy = cloneWithoutTypeInformation();
        try {
            copy.typeCheck(te, new BindingEnvironment(be), new LinkedList<Instruction>());
        } catch (TypeCheckException e) {
            throw Debugger.terminate(debugger, this, environment, function, e.getMessage());
        }
        Instruction reduced = helper.reduce(copy, be);
        if (reduced.getClass() == getClass()) {
            throw Debugger.terminate(debugger, this, environment, function, "no interpretation of " + innerToString());
        }
        ReductionHelper.registerLets(reduced, be);
        reduced.typeCheckReduced(te, be, new LinkedList<Instruction>());
        reduced.setMissingBindingEnvironments(be);
        return reduced.evaluate(environment, function, debugger, tailPosition);
    }

    /**
     * Makes the instructions below that have no binding environment resolve
     * their names in the given one.
     */
    private void setMissingBindingEnvironments(BindingEnvironment be) {
        if (m_bindingEnvironment == null) {
            m_bindingEnvironment = be;
        }
        int count = getChildInstructionCount();
        for (int i = 0; i < count; i++) {
            Instruction child = getChildInstruction(i);
            if (child != null) {
                child.setMissingBindingEnvironments(be);
            }
        }
    }

    /**
     * Evaluates this stream-valued instruction, appending its elements to the stream.
     */
    public void evaluate(IAppendableStream stream, Environment environment, Function function,
            IDebuggerInterceptor debugger) {
        // The receiving stream decides whether a stream value is spliced into it, except that in a
        // stream of tags (whose tagged values may be streams) the static type decides, as in the
        // code generators.
        Object value = evaluate(environment, function, debugger, false);
        if (stream instanceof TagStream && evaluateType(function) instanceof StreamType) {
            IStream elements = (IStream) value;
            for (int i = 0; i < elements.size(); i++)
                stream.append(elements.get(i));
        } else
            stream.append(value);
    }

    // ------------------------------------------------------------------
    // Code generation

    /**
     * @return true if the instruction can be generated in the given style
     */
    public boolean supportsCodeGenerationOptimization(CodeGenerationOptimizationStyle style,
            TypeEnvironment typeEnvironment, BindingEnvironment bindingEnvironment) {
        return supportsCodeGenerationOptimizationInternal(style, typeEnvironment, bindingEnvironment);
    }

    protected boolean supportsCodeGenerationOptimizationInternal(CodeGenerationOptimizationStyle style,
            TypeEnvironment typeEnvironment, BindingEnvironment bindingEnvironment) {
        return false;
    }

    /**
     * Generates Java or C++ source for this instruction.
     *
     * @return the variable or expression holding the result
     */
    public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper helper, CodeGenerationTracker tracker,
            String prefix, boolean flag) {
        // every instruction with a source form overrides this
        throw new UnsupportedOperationException("source generation of " + innerToString());
    }

    /**
     * Generates code through the final code generator.
     */
    public void generateCodeBasedOnDataFlow(FinalCodeGenerator generator, CodeGenerationTracker tracker,
            String prefix, boolean flag) {
        throw new UnsupportedOperationException("no generation through FinalCodeGenerator for " + innerToString());
    }

    /**
     * Generates code through the FCG layer.
     */
    public FcgType generateCode(FcgCodeGen codeGen, CodeGenerationTracker tracker, String prefix, boolean flag,
            FcgInstructionList instructionList) {
        // every instruction with an FCG form overrides this
        throw new UnsupportedOperationException("no FCG generation for " + innerToString());
    }

    /**
     * Generates JVM bytecode for this instruction.
     */
    public void generateCode(BCELCodeGenerationHelper helper, CodeGenerationTracker tracker, String prefix,
            InstructionHandle handle, InstructionListBuilder builder) {
        // every instruction with a bytecode form overrides this
        throw new UnsupportedOperationException("bytecode generation of " + innerToString());
    }

    /**
     * Opens a case of a switch on this (literal) instruction.
     */
    public void generateBeginSwitchCase(FcgInstructionList instructionList) {
        // only a literal can label a case (LiteralInstruction)
        throw new UnsupportedOperationException("switch case on " + innerToString());
    }

    /**
     * @return the source text of the value of this (literal) instruction
     */
    public String generateValue(DataFlowCodeGenerationHelper helper) {
        // only a literal has a value of its own (LiteralInstruction)
        throw new UnsupportedOperationException("value of " + innerToString());
    }

    // ------------------------------------------------------------------
    // Object files

    /**
     * Reads the fields of this instruction; the class was read by the helper.
     * The node itself has no fields of its own to read.
     */
    public void read(ReadObjectFileHelper helper, BindingEnvironment bindingEnvironment) throws Exception {
        m_bindingEnvironment = null;
    }

    /**
     * Writes the fields of this instruction; the helper wrote the class.
     * The node itself has no fields of its own to write.
     */
    public void write(WriteObjectFileHelper helper) throws IOException {
    }

    // ------------------------------------------------------------------
    // Printing

    /**
     * @return the name of the form of this instruction
     */
    public String innerToString() {
        String name = getClass().getName();
        name = name.substring(name.lastIndexOf('.') + 1);
        if (name.endsWith("Instruction") && name.length() > "Instruction".length()) {
            name = name.substring(0, name.length() - "Instruction".length());
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (Character.isUpperCase(c)) {
                if (i > 0) {
                    sb.append('-');
                }
                sb.append(Character.toLowerCase(c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Prints this instruction as an S-expression.
     */
    public void toString(PrettyPrinter printer, int indent) {
        int count = getChildInstructionCount();
        printer.printFormOpen(innerToString(), indent);
        for (int i = 0; i < count; i++) {
            Instruction child = getChildInstruction(i);
            if (child != null) {
                child.toString(printer, indent + 1);
            } else {
                printer.printToken("!!null!!", indent + 1);
            }
        }
        printer.printFormClose(indent);
    }

    public String toString() {
        PrettyPrinter printer = new PrettyPrinter();
        toString(printer, 0);
        return printer.toString().trim();
    }

    // ------------------------------------------------------------------
    // Equality

    /**
     * Instructions are equal when they are of the same class and their children
     * and type parameters are equal.
     */
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        Instruction other = (Instruction) o;
        int count = getChildInstructionCount();
        if (other.getChildInstructionCount() != count) {
            return false;
        }
        for (int i = 0; i < count; i++) {
            Instruction a = getChildInstruction(i);
            Instruction b = other.getChildInstruction(i);
            if (a == null ? b != null : !a.equals(b)) {
                return false;
            }
        }
        return true;
    }

    public int hashCode() {
        int h = getClass().getName().hashCode();
        int count = getChildInstructionCount();
        for (int i = 0; i < count; i++) {
            Instruction child = getChildInstruction(i);
            h = 31 * h + (child == null ? 0 : child.hashCode());
        }
        return h;
    }
}
