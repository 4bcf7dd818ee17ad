package com.ibm.xylem.instructions;

import org.apache.bcel.generic.InstructionHandle;
import com.ibm.xylem.Binding;
import com.ibm.xylem.BindingDependencyInfo;
import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.Function;
import com.ibm.xylem.IBinding;
import com.ibm.xylem.IDebuggerInterceptor;
import com.ibm.xylem.INewNameGenerator;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.PrettyPrinter;
import com.ibm.xylem.ReadObjectFileHelper;
import com.ibm.xylem.ReductionHelper;
import com.ibm.xylem.Type;
import com.ibm.xylem.TypeCheckException;
import com.ibm.xylem.TypeEnvironment;
import com.ibm.xylem.WriteObjectFileHelper;
import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.IStreamOptimizationInstruction;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.codegen.fcg.iface.FcgCodeGen;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgInstructionList;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.res.XylemMsg;
import com.ibm.xylem.types.StreamType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A reference to a variable by name: a function parameter, a let, a loop or a binding made by
 * a special form. The name is resolved in the binding environment in force where the identifier
 * stands; its value is the one the interpreter's environment holds for that binding.
 */
public class IdentifierInstruction extends Instruction implements IStreamOptimizationInstruction {
    protected Object m_name;

    public IdentifierInstruction() {
    }

    public IdentifierInstruction(Object name) {
        m_name = name;
    }

    public Object getVariable() {
        return m_name;
    }

    public void setVariable(Object name) {
        m_name = name;
    }

    /** The binding the name refers to in the given environment, or null if there is none. */
    public IBinding getBinding(BindingEnvironment bindingEnvironment) {
        IBinding binding = bindingEnvironment.getVariableBinding(m_name);
        // A binding of a nested form (a match in a let body, say) may be known only where this was checked.
        if (binding == null && m_bindingEnvironment != null && m_bindingEnvironment != bindingEnvironment) {
            binding = m_bindingEnvironment.getVariableBinding(m_name);
        }
        return binding;
    }

    public Type typeCheck(TypeEnvironment typeEnvironment, BindingEnvironment bindingEnvironment,
                          LinkedList worklist) throws TypeCheckException {
        super.doDefaultTypeCheck(typeEnvironment, bindingEnvironment, worklist);
        IBinding binding = getBinding(bindingEnvironment);
        if (binding == null) {
            throw new TypeCheckException(XylemMsg.createXylemMessage("ERR_SYSTEM",
                "Undefined variable " + nameString()), this);
        }
        return setCachedType(binding.getBindingType());
    }

    /** In reduced code: records the environment the name is resolved in, and its binding's type. */
    public void typeCheckReduced(TypeEnvironment typeEnvironment, BindingEnvironment bindingEnvironment,
                                 LinkedList worklist) {
        m_bindingEnvironment = bindingEnvironment;
        IBinding binding = resolve(bindingEnvironment);
        if (binding != null) setCachedType(binding.getBindingType());
    }

    /** The type of the binding, found in the given environment or where this was type-checked. */
    public Type getType(TypeEnvironment typeEnvironment, BindingEnvironment bindingEnvironment) {
        IBinding binding = resolve(bindingEnvironment);
        if (binding == null && m_bindingEnvironment != null) binding = getBinding(m_bindingEnvironment);
        if (binding == null) return getCachedType();
        Type type = binding.getBindingType();
        Type resolved = type.resolveType(typeEnvironment);
        return resolved != null ? resolved : type;
    }

    public Instruction cloneWithoutTypeInformation() {
        return new IdentifierInstruction(m_name);
    }

    public Instruction cloneShallow() {
        return new IdentifierInstruction(m_name);
    }

    public int getChildInstructionCount() {
        return 0;
    }

    /**
     * An identifier is basic already. If reduction converted the binding it refers to (a let
     * bound again under a fresh name, or a binding of a special form renamed in place), it now
     * refers to that binding by its new name. The binding is looked up where the identifier was
     * type-checked, else in the given environment; the result keeps the given environment, in
     * which the reduction binds its new lets, so that the reduced code can be interpreted.
     */
    public void generateReducedForm(ReductionHelper helper, Instruction[] top, BindingEnvironment bindingEnvironment) {
        IBinding binding = resolve(m_bindingEnvironment != null ? m_bindingEnvironment : bindingEnvironment);
        if (binding == null) binding = helper.lookupUpgradedName(m_name);
        IBinding converted = (binding == null) ? null : helper.lookupConvertedBinding(binding);
        IdentifierInstruction reduced = (converted == null) ? this : new IdentifierInstruction(converted.getName());
        reduced.m_bindingEnvironment = bindingEnvironment;
        top[0] = reduced;
    }

    public boolean isReducedExpression() {
        return true;
    }

    /** Static when it names a let whose value is static. */
    public boolean isStatic(BindingEnvironment bindingEnvironment) {
        IBinding binding = resolve(bindingEnvironment);
        LetInstruction let = (binding == null) ? null : binding.getLet();
        return let != null && let.getValue().isStatic(bindingEnvironment);
    }

    public void accumulateFreeBindings(Set set, BindingEnvironment bindingEnvironment) {
        IBinding binding = resolve(bindingEnvironment);
        if (binding != null) set.add(binding);
    }

    /** As accumulateFreeBindings, except for a let bound to a literal. */
    public void accumulateNonLiteralFreeBindings(Set set, BindingEnvironment bindingEnvironment) {
        IBinding binding = resolve(bindingEnvironment);
        if (binding == null) return;
        LetInstruction let = binding.getLet();
        if (let == null || !(let.getValue() instanceof LiteralInstruction)) set.add(binding);
    }

    /** Records this use of the binding: the parent instruction and this identifier's position in it. */
    public void determineDataDependencies(Binding[] parameters, HashMap dependencies, Instruction parent,
                                          int index, BindingEnvironment bindingEnvironment) {
        IBinding binding = resolve(m_bindingEnvironment != null ? m_bindingEnvironment : bindingEnvironment);
        if (binding == null) return;
        List uses = (List) dependencies.get(binding);
        if (uses == null) {
            uses = new ArrayList();
            dependencies.put(binding, uses);
        }
        uses.add(new BindingDependencyInfo(parent, index));
    }

    /** The map takes a name to the instruction that replaces an identifier of that name. */
    public Instruction replaceBindings(Map substitution) {
        Instruction replacement = (Instruction) lookup(substitution);
        return replacement != null ? replacement : this;
    }

    /** The map takes a renamed name to the identifier of its new name. */
    public Instruction assignNewNames(Map instructionMappings, INewNameGenerator nameGenerator) {
        Instruction renamed = (Instruction) lookup(instructionMappings);
        return renamed != null ? renamed.cloneShallow() : new IdentifierInstruction(m_name);
    }

    /** The map takes an alias name to the instruction it stands for. */
    public Instruction removeAliases(HashMap substitutions) {
        Instruction original = (Instruction) lookup(substitutions);
        return original != null ? original : this;
    }

    public Object evaluate(Environment environment, Function function, IDebuggerInterceptor debugger,
                           boolean isTail) {
        if (null != debugger) {
            debugger.enter(this, environment, function);
        }
        IBinding binding = getBinding(evaluateBindingEnvironment(function));
        if (binding == null) {
            throw Debugger.terminate(debugger, this, environment, function, "Undefined variable " + nameString());
        }
        return Debugger.leave(debugger, this, environment, function, environment.lookupBinding(binding));
    }

    public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper helper, CodeGenerationTracker tracker,
                                              String prefix, boolean objectLess) {
        return tracker.generateConventionally(getBinding(tracker.m_bindingEnvironment), helper, objectLess);
    }

    public void generateCode(BCELCodeGenerationHelper helper, CodeGenerationTracker tracker, String prefix,
                             InstructionHandle handle, InstructionListBuilder builder) {
        tracker.generateConventionally(getBinding(tracker.m_bindingEnvironment), helper, handle, builder);
    }

    public FcgType generateCode(FcgCodeGen codeGen, CodeGenerationTracker tracker, String prefix,
                                boolean objectLess, FcgInstructionList list) {
        return tracker.generateConventionally(getBinding(tracker.m_bindingEnvironment), codeGen, objectLess, list);
    }

    // In a stream the identifier adds its value's elements; a match that cannot add the stream
    // member of a data type directly hands its identifier handler on here.
    public void generateCodeWithStreamOptimization(DataFlowCodeGenerationHelper helper, String streamName,
                                                   CodeGenerationTracker tracker, boolean objectless) {
        tracker.generateAddToStream(this, streamName, (StreamType) tracker.resolveType(this), helper, objectless);
    }

    public void generateCodeWithStreamOptimization(BCELCodeGenerationHelper helper, InstructionListBuilder il,
                                                   int[] paramIDArray, CodeGenerationTracker tracker, InstructionHandle entryHandle) {
        tracker.generateAddToStream(this, paramIDArray, il, (StreamType) tracker.resolveType(this), helper, entryHandle);
    }

    public void generateCodeWithStreamOptimization(FcgCodeGen codeGen, FcgInstructionList il, String streamName,
                                                   StreamType streamType, CodeGenerationTracker tracker, boolean objectless) {
        tracker.generateAddToStream(this, streamName, streamType, codeGen, il, objectless);
    }

    public void toString(PrettyPrinter printer, int indent) {
        printer.printIdentifier(m_name, indent);
    }

    public String innerToString() {
        return nameString();
    }

    /** The binding in the given environment, or where the identifier was type-checked if none is given. */
    private IBinding resolve(BindingEnvironment bindingEnvironment) {
        BindingEnvironment env = (bindingEnvironment != null) ? bindingEnvironment : m_bindingEnvironment;
        return (env == null) ? null : getBinding(env);
    }

    /** A name map's entry for this name, given as it is or as its text. */
    private Object lookup(Map map) {
        Object found = map.get(m_name);
        return found != null ? found : map.get(BindingEnvironment.key(m_name));
    }

    private String nameString() {
        return (m_name instanceof char[]) ? new String((char[]) m_name) : String.valueOf(m_name);
    }

    public boolean equals(Object other) {
        if (other == null || other.getClass() != getClass()) return false;
        Object name = BindingEnvironment.key(((IdentifierInstruction) other).m_name);
        return m_name == null ? name == null : BindingEnvironment.key(m_name).equals(name);
    }

    public int hashCode() {
        return m_name == null ? 0 : BindingEnvironment.key(m_name).hashCode();
    }

    public void read(ReadObjectFileHelper helper, BindingEnvironment bindingEnvironment) throws Exception {
        super.read(helper, bindingEnvironment);
        m_name = helper.readBindingName();
    }

    public void write(WriteObjectFileHelper helper) throws IOException {
        super.write(helper);
        helper.writeBindingName(m_name);
    }
}
