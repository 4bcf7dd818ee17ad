/*
 * Tracks, for one function, how each bound value is to be generated while its instructions are
 * turned into code for three back ends: string output through DataFlowCodeGenerationHelper, JVM
 * bytecode through BCEL, and FCG instruction lists. registerBinding first reads the binding's use
 * list and picks a state: stream-optimized, fixed-index lazy stream, stream-in-ADT, or
 * conventional. The generateConventionally, generateAddToStream and generateAddToStreamInADT
 * families later look that state up. They then either emit the value normally or write it straight
 * into a destination stream or ADT member. A binding must be registered before any of these calls
 * reach it. cloneBranch gives a sub-tracker that shares the dependency map, continues register
 * numbering and copies the parent's states only when first looked up.
 */
package com.ibm.xylem.codegen;

import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.Type;
import com.ibm.xylem.Binding;
import com.ibm.xylem.BindingDependencyInfo;
import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.Function;
import com.ibm.xylem.IBinding;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.Logger;
import com.ibm.xylem.Module;
import com.ibm.xylem.TypeEnvironment;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.codegen.fcg.iface.FcgCodeGen;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgInstructionList;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;
import com.ibm.xylem.instructions.IdentifierInstruction;
import com.ibm.xylem.instructions.LazyStreamElementInstruction;
import com.ibm.xylem.instructions.LetInstruction;
import com.ibm.xylem.instructions.LiteralInstruction;
import com.ibm.xylem.instructions.MatchInstruction;
import com.ibm.xylem.types.AbstractDataType;
import com.ibm.xylem.types.NamedType;
import com.ibm.xylem.types.StreamType;
import com.ibm.xylem.utils.XylemError;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 *
 *  This class is passed as a parameter to the various instruction-level code
 *  generation methods.  It basically encapsulates the current instruction-level
 *  blocks generation state.
 *
 *  Presently, it tracks registers allocated and the generation state of bindings.
 */
public final class CodeGenerationTracker {
    
    /**
     * Generation state per binding, holding only what this tracker registered plus clones cached
     * from the parent chain by getGenerationState.
     */
    protected HashMap m_bindings = new HashMap(63);
    /**
     *  Note, m_parent is only non-null if you're a "cloned sub branch"
     */
    protected CodeGenerationTracker m_parent = null;
    
    /**
     * Maps each binding to a List of BindingDependencyInfo, one per use. The same map object is
     * handed to every cloned branch, so filling it once serves the whole tree.
     */
    protected HashMap m_bindingDependencies;
    /**
     * Type and binding environments are taken from m_function in the constructor and used for
     * every type resolution and identifier lookup here.
     */
    public TypeEnvironment m_typeEnvironment;
    public Function m_function;
    public BindingEnvironment m_bindingEnvironment;
    
    private static final Logger s_logger = Logger.getInstance(CodeGenerationTracker.class);

    /**
     * Register numbering starts at 1, so register 0 is never handed out by a top-level tracker.
     */
    public CodeGenerationTracker(HashMap bindingDependencies, Function function) {
        this(bindingDependencies, function, 1);
    }
    
    /**
     * The field initializer of m_registerCounter runs before this body, so the value assigned here
     * is the one that holds.
     */
    private CodeGenerationTracker(HashMap bindingDependencies, Function function, int registerCounter) {
        m_bindingDependencies = bindingDependencies;
        m_typeEnvironment = function.getTypeEnvironment();
        m_function = function;
        m_bindingEnvironment = function.getBindingEnvironment();
        m_registerCounter = registerCounter;
    }
    
    /**
     *  Next available local-variable register
     */
    protected int m_registerCounter = 1;
    
    /**
     * Returns the current slot and advances by one, suitable only for single-slot values.
     */
    public int allocateRegister() {
        return m_registerCounter++;
    }
    
    /**
     *  Allocate a register for a value of the given type.
     */
    public int allocateRegister(Type t) {
        // Advances by the type's slot size. For example, with the counter at 3, a long (size 2)
        // gets register 3 and leaves the counter at 5, while an int gets 3 and leaves 4.
        int r = m_registerCounter;
        m_registerCounter += t.getSize();
        return r;
    }
    
    /**
     * An empty map is taken to mean "not yet computed", so the function's data dependencies are
     * gathered into it on the first demand. Later calls return the filled map.
     */
    protected HashMap getBindingDependencies() {
        if (m_bindingDependencies.isEmpty()) {
            m_function.determineDataDependencies(null, m_bindingDependencies);
        }
        return m_bindingDependencies;
    }
    
    /**
     * True only when the binding has an entry and that entry lists at least one use.
     */
    public boolean isBindingUsed(IBinding b) {
        HashMap bindingDependencies = getBindingDependencies();
        return bindingDependencies.containsKey(b) && ((List)bindingDependencies.get(b)).size()>0;
    }
    
    public int getBindingUseCount(IBinding b) {
        HashMap bindingDependencies = getBindingDependencies();
        // Absent bindings count as zero uses; present ones report the length of their use list.
        if (!bindingDependencies.containsKey(b)) return 0; // binding is never used
        return ((List)bindingDependencies.get(b)).size();
    }
    
    static final boolean TRACE_GEN_STATE = false;
    
    /**
     *  Usage:  returns, allocating subcloned branch
     *  Outputs: a clone of this
     */
    public CodeGenerationTracker cloneBranch() {
        // The branch starts numbering at the parent's current counter, so its registers do not
        // collide with those the parent already holds. Registers the branch allocates do not
        // advance the parent's counter.
        CodeGenerationTracker subBranch = new CodeGenerationTracker(m_bindingDependencies, m_function, m_registerCounter);
        // A non-null parent is what makes getGenerationState fall back to, and clone from, this
        // tracker.
        subBranch.m_parent = this;
        // The stream-in-ADT switch is copied at clone time, so later changes on the parent do not
        // reach the branch.
        subBranch.m_streamInADTOptimization = m_streamInADTOptimization;
        return subBranch;
    }

    /**
     * False when no binding may take the stream-in-ADT state (the FCG target builds such values
     * conventionally); kept by cloned branches.
     */
    protected boolean m_streamInADTOptimization = true;

    /**
     * The choice of state happens in registerBinding, so this must be set before the bindings it
     * should affect are registered.
     */
    public void setStreamInADTOptimization(boolean allowed) {
        m_streamInADTOptimization = allowed;
    }

    public boolean isStreamInADTOptimization() {
        return m_streamInADTOptimization;
    }
    
    public void registerBinding(IBinding binding, Instruction value) {
        // A null list means the binding has no recorded uses. It then skips every optimization and
        // ends as a conventional state with a dependency count of -1.
        List dependencies = (List) getBindingDependencies().get(binding);
        if (dependencies == null) {
            // just generate inline
        } else if (dependencies.size() == 1 && value.supportsCodeGenerationOptimization(StreamOptimizationStyle.s_streamOptimizationStyle,
                                                                                        m_typeEnvironment, m_bindingEnvironment)) {
            //  attempt to perform the optimization
            registerBinding(binding, new StreamOptimizedGenerationState(binding, value));
            // Single-use values whose instruction supports the stream style take this path first,
            // ahead of the fixed-index and stream-in-ADT checks.
            return;
        } else if (dependencies.size() == 1 && value.supportsCodeGenerationOptimization(LazyStreamFixedIndexOptimizationStyle.s_lazyStreamFixedIndexOptimizationStyle,
                m_typeEnvironment, m_bindingEnvironment)) {
            // extract the integer value
            BindingDependencyInfo bdi = (BindingDependencyInfo) dependencies.get(0);
            // The fixed index can only be found when the single use is itself a lazy stream
            // element access. Otherwise control falls through to the stream-in-ADT check.
            if (bdi.m_parent instanceof LazyStreamElementInstruction) {
                LazyStreamElementInstruction lsei = (LazyStreamElementInstruction) bdi.m_parent;
                Instruction index = lsei.getIndex();
                // resolve identifier instructions
                while (index instanceof IdentifierInstruction) {
                    // Follows the index through let-bound identifiers to the let's value. It stops
                    // at an identifier with no let, for example one not bound by a let, which
                    // leaves a non-literal index.
                    LetInstruction binder = m_function.getBindingEnvironment().getVariableBinding(((IdentifierInstruction)index).getVariable()).getLet();
                    if (binder == null) break;
                    index = binder.getValue();
                }
                // Only a literal index yields the fixed-index state. Its value is cast to Integer,
                // so any other literal type throws ClassCastException.
                if (index instanceof LiteralInstruction) {
                    // successfully parsed index instruction 
                    registerBinding(binding, new LazyStreamFixedIndexGenerationState(binding, value, ((Integer)((LiteralInstruction)index).getValue()).intValue()));
                    return;
                }
            }
        }
        // Reached by any used binding not already placed in a stream state, and only while the
        // stream-in-ADT switch is on.
        if (dependencies != null && m_streamInADTOptimization) {
            if (value.supportsCodeGenerationOptimization(StreamInADTOptimizationStyle.s_streamInADTOptimizationStyle,
                                                         m_typeEnvironment, m_bindingEnvironment)) {
                if (s_logger.isDebugEnabled()) s_logger.debug("CodeGenerationTracker::registerBinding: n=" + value);
                // check dependencies: that they're all MatchInstructions:
                boolean success = true;
                Binding member = null;
                // Every use must be a MatchInstruction naming one member to extract. Uses
                // extracting non-stream members are skipped. A second use extracting any
                // stream-typed member, the same one included, ends the search with failure. For
                // example, uses extracting a string field and a single stream field give member
                // equal to the stream field.
                for (Iterator i=dependencies.iterator(); i.hasNext(); ) {
                    BindingDependencyInfo bdep = (BindingDependencyInfo) i.next();
                    Instruction parent = bdep.getParent();
                    if (parent instanceof MatchInstruction) {
                        Binding fieldBinding = ((MatchInstruction)parent).getMemberToExtract(m_bindingEnvironment);
                        // A match that names no single member to extract rules out the
                        // optimization.
                        if (fieldBinding == null) {
                            success = false;
                            break;
                        } else {
                            // check to see if the type is a stream
                            if (!(fieldBinding.getBindingType().resolveType(fieldBinding.getTypeEnvironment()) instanceof StreamType)) {
                                // skip over non streams
                                continue;
                            }
                            if (member == null) {
                                member = fieldBinding;
                            } else {
                                success = false; // more than one field in ADT is of stream type
                                break;
                            }
                        }
                    } else {
                        // Any use that is not a match rules out the optimization.
                        success = false;
                        break;
                    }
                }
                // An empty use list leaves member null, so a binding with no stream-typed
                // extraction stays conventional.
                if (success && member != null) {
                    registerBinding(binding, new StreamInADTOptimizedGenerationState(binding, value, member));
                    return;
                }
            }
        }
        // Fallback for every case not returned above. The recorded count is the number of uses, or
        // -1 when the binding has none.
        registerBinding(binding, new ConventionalGenerationState(binding, value, dependencies == null ? -1 : dependencies.size()));
    }
    
    /**
     * Registers a binding whose value already exists as an expression string. It goes straight
     * into the map without the one-time marking done by registerBinding.
     */
    public void registerExtantBinding(IBinding binding, String value) {
        m_bindings.put(binding, new ExtantGenerationState(binding, value));
    }
    
    /**
     * Same as above for a value already held in a local register of the given BCEL type.
     */
    public void registerExtantBinding(IBinding binding, int register, Type type) {
        m_bindings.put(binding, new ExtantGenerationState(binding, register, type));
    }
    
    /**
     * Conventional states, including any subclass, are marked one-time when the binding has zero
     * or one recorded use. A binding with no entry is not marked.
     */
    public void registerBinding(IBinding binding, GenerationState value) {
        if (value instanceof ConventionalGenerationState) {
            List dependencies = (List) getBindingDependencies().get(binding);
            if (dependencies != null &&
                    dependencies.size() <= 1)
                ((ConventionalGenerationState)value).setOneTime();
        }
        m_bindings.put(binding, value);
    }
    
    public GenerationState getGenerationState(IBinding b) {
        // Looks in this tracker first. On a miss it walks up the parents, and each level caches a
        // clone of what it finds. A branch can therefore change a state, such as marking it
        // generated, without touching the parent's copy.
        GenerationState result = (GenerationState) m_bindings.get(b);
        if (result == null && m_parent != null) {
            result = m_parent.getGenerationState(b);
            if (result != null) {
                result = (GenerationState) result.clone();
                m_bindings.put(b, result);
            }
        }
        return result;
    }
    
    public GenerationState getGenerationState(Instruction id) {
        // Only identifier instructions are accepted; any other instruction throws
        // ClassCastException on the cast.
        return getGenerationState(((IdentifierInstruction)id).getBinding(m_bindingEnvironment));
    }
    
    public String generateConventionally(Instruction instruction, DataFlowCodeGenerationHelper helper) {
        return generateConventionally(instruction, helper, false);
    }

    public String generateConventionally(Instruction instruction, DataFlowCodeGenerationHelper helper, boolean objectLess) {
        // In reduced code an operand is either a literal, generated on the spot, or an identifier,
        // whose binding's registered state does the work. Anything else is an error.
        if (instruction instanceof LiteralInstruction) {
            // we need to generate code for it
            return instruction.generateCodeBasedOnDataFlow(helper, this, null, objectLess);
        } else if (instruction instanceof IdentifierInstruction) {
            return generateConventionally(((IdentifierInstruction)instruction).getBinding(m_bindingEnvironment), helper, objectLess);
        }
        throw new XylemError("ERR_SYSTEM", "should not occur in reduced code " + instruction + " " + instruction.getClass());
    }
    
    public String generateConventionally(IBinding selectorBinding, DataFlowCodeGenerationHelper helper, boolean objectLess) {
        // The cast throws ClassCastException if the registered state is not conventional. A
        // missing state is reported as a XylemError instead.
        ConventionalGenerationState cgs = (ConventionalGenerationState) getGenerationState(selectorBinding);
        if (cgs == null) throw new XylemError("ERR_SYSTEM", "ConventionalGenerationState is null, for b=" + selectorBinding);
        return cgs.generate(helper, this, objectLess);
    }
    
    public void generateConventionally(Instruction instruction, BCELCodeGenerationHelper helper, InstructionHandle entryHandle, InstructionListBuilder a_il) {
        if (instruction instanceof LiteralInstruction) {
            instruction.generateCode(helper, this, null, entryHandle, a_il);
        } else if (instruction instanceof IdentifierInstruction) {
            generateConventionally(((IdentifierInstruction)instruction).getBinding(m_bindingEnvironment), helper, entryHandle, a_il);
        } else {
            throw new XylemError("ERR_SYSTEM", "should not occur in reduced code " + instruction + " " + instruction.getClass());
        }
    }

    public void generateConventionally(IBinding selectorBinding, BCELCodeGenerationHelper a_helper, InstructionHandle a_entryHandle, InstructionListBuilder a_il) {
        ConventionalGenerationState cgs = (ConventionalGenerationState) getGenerationState(selectorBinding);
        if (cgs == null) throw new XylemError("ERR_SYSTEM", "ConventionalGenerationState is null, for b=" + selectorBinding);
        // Called on the state before generation for every BCEL conventional generation.
        trace(cgs, a_il);
        cgs.generate(a_helper, this, a_entryHandle, a_il);
    }
    
    public void trace(GenerationState gs, InstructionListBuilder a_il) {
    }
    
    public void generateConventionally(Instruction instruction, BCELCodeGenerationHelper a_helper, InstructionHandle a_entryHandle, int register, InstructionListBuilder a_il) {
        if (instruction instanceof LiteralInstruction) {
            instruction.generateCode(a_helper, this, null, a_entryHandle, a_il);
            // The literal's code is stored into the caller's register under the literal's own
            // type.
            a_il.appendStore(((LiteralInstruction)instruction).getType(), register);
        } else if (instruction instanceof IdentifierInstruction) {
            // For identifiers the state itself generates into the given register.
            generateConventionally(((IdentifierInstruction)instruction).getBinding(m_bindingEnvironment), a_helper, register, a_il);
        } else {
            throw new XylemError("ERR_SYSTEM", "should not occur in reduced code " + instruction + " " + instruction.getClass());
        }
    }

    public int generateConventionallyIntoRegister(Instruction instruction, BCELCodeGenerationHelper a_helper, InstructionListBuilder a_il) {
        if (instruction instanceof LiteralInstruction) {
            // The register is sized from the literal's implementation type, so a long or double
            // literal takes two slots. The register is returned to the caller.
            Type type = ((LiteralInstruction)instruction).getType().getImplementationType(a_helper);
            int register = allocateRegister(type);
            instruction.generateCode(a_helper, this, null, null, a_il);
            a_il.appendStore(type, register);
            return register;
        } else if (instruction instanceof IdentifierInstruction) {
            // For identifiers the register comes from the binding's state rather than a fresh
            // allocation.
            return generateConventionally(((IdentifierInstruction)instruction).getBinding(m_bindingEnvironment), a_helper, a_il);
        } else {
            throw new XylemError("ERR_SYSTEM", "should not occur in reduced code " + instruction + " " + instruction.getClass());
        }
    }

    public void generateConventionally(IBinding selectorBinding, BCELCodeGenerationHelper a_helper, int register, InstructionListBuilder a_il) {
        ConventionalGenerationState cgs = (ConventionalGenerationState) getGenerationState(selectorBinding);
        if (cgs == null) throw new XylemError("ERR_SYSTEM", "ConventionalGenerationState is null, for b=" + selectorBinding);
        trace(cgs, a_il);
        cgs.generate(a_helper, this, register, a_il);
    }
    
    public int generateConventionally(IBinding selectorBinding, BCELCodeGenerationHelper a_helper, InstructionListBuilder a_il) {
        ConventionalGenerationState cgs = (ConventionalGenerationState) getGenerationState(selectorBinding);
        if (cgs == null) throw new XylemError("ERR_SYSTEM", "ConventionalGenerationState is null, for b=" + selectorBinding);
        trace(cgs, a_il);
        return cgs.generate(a_helper, this, a_il);
    }
    
    public void generateFreeBindings(Instruction instruction, DataFlowCodeGenerationHelper helper) {
        // Collects the non-literal bindings the instruction refers to and generates each
        // conventionally. The returned strings are dropped, so only the code each state emits
        // matters. Order follows HashSet iteration, not source order.
        HashSet freeBindings = new HashSet();
        instruction.accumulateNonLiteralFreeBindings(freeBindings, m_bindingEnvironment);
        for (Iterator ib = freeBindings.iterator(); ib.hasNext(); ) { 
            IBinding freeB = (IBinding) ib.next();
            generateConventionally(freeB, helper, false);
        }
    }
    
    public void generateFreeBindings(Instruction instruction, BCELCodeGenerationHelper a_helper, InstructionListBuilder a_il, IBinding except) {
        HashSet freeBindings = new HashSet();
        instruction.accumulateNonLiteralFreeBindings(freeBindings, m_bindingEnvironment);
        for (Iterator ib = freeBindings.iterator(); ib.hasNext(); ) { 
            IBinding freeB = (IBinding) ib.next();
            // The excluded binding is compared by identity.
            if (freeB != except) {
                generateConventionally(freeB, a_helper, a_il);
            }
        }
    }
    
    public void generateAddToStream(Instruction instruction, String streamName, StreamType streamType, DataFlowCodeGenerationHelper helper, boolean objectless) {
        if (instruction instanceof IdentifierInstruction) {
            // The expected stream length is computed from the identifier before its state is
            // consulted and is passed to whichever path adds the elements.
            int streamLength = CodeGenerationOptUtils.getStreamLength(instruction, m_bindingEnvironment);
            IdentifierInstruction ii = (IdentifierInstruction) instruction;
            IBinding b = ii.getBinding(m_bindingEnvironment);
            ConventionalGenerationState cgs = (ConventionalGenerationState) getGenerationState(b);
            if (cgs == null) throw new XylemError("ERR_SYSTEM", "Null CGS for ii=" +ii);
            // A stream-optimized state that has not yet been generated writes its elements
            // straight into the named stream. Once it has been generated, its value is
            // materialized and its elements are copied in.
            if (!cgs.isGenerated() && cgs instanceof StreamOptimizedGenerationState) {
                // try to generate it into the stream
                ((StreamOptimizedGenerationState)cgs).generateAddToStream(helper, this, streamName, objectless, streamLength);
            } else {
                StreamType.generateAddMultipleElementsToStream(helper, streamName, streamType,
                        cgs.generate(helper, this, false), streamLength);
            }
        } else {
            // A non-identifier operand that supports the stream style writes into the stream
            // itself. Otherwise its value is generated and all its elements are added.
            if (instruction.supportsCodeGenerationOptimization(StreamOptimizationStyle.s_streamOptimizationStyle, m_typeEnvironment, m_bindingEnvironment)) {
                ((IStreamOptimizationInstruction)instruction).generateCodeWithStreamOptimization(helper, streamName, this, objectless);
            } else {
                StreamType.generateAddMultipleElementsToStream(helper, streamName, streamType,
                        instruction.generateCodeBasedOnDataFlow(helper, this, null, false), CodeGenerationOptUtils.getStreamLength(instruction, m_bindingEnvironment));
            }
        }
        
    }
    
    public void generateAddToStream(Instruction instruction, int[] paramIDArray, InstructionListBuilder a_il, StreamType streamType, BCELCodeGenerationHelper a_helper, InstructionHandle a_entryHandle) {
        // Computed once, before the branch, so both the identifier and the direct-instruction
        // paths use the same length.
        int streamLength = CodeGenerationOptUtils.getStreamLength(instruction, m_bindingEnvironment);
        if (instruction instanceof IdentifierInstruction) {
            ConventionalGenerationState cgs = (ConventionalGenerationState) getGenerationState(((IdentifierInstruction) instruction).getBinding(m_bindingEnvironment));
            if (cgs == null) throw new RuntimeException();
            if (!cgs.isGenerated() && cgs instanceof StreamOptimizedGenerationState) {
                // try to generate it into the stream
                ((StreamOptimizedGenerationState)cgs).generateAddToStream(a_helper, this, paramIDArray, a_entryHandle, a_il, streamLength);
            } else {
                // Passes the register returned by the state as the source of the elements.
                StreamType.generateAddMultipleElementsToStream(a_helper, paramIDArray, a_il, streamType, this, 
                        cgs.generate(a_helper, this, a_il), streamLength);
            }
        } else {
            if (instruction.supportsCodeGenerationOptimization(StreamOptimizationStyle.s_streamOptimizationStyle, m_typeEnvironment, m_bindingEnvironment)) {
                ((IStreamOptimizationInstruction)instruction).generateCodeWithStreamOptimization(a_helper, a_il, paramIDArray, this, a_entryHandle);
            } else {
                instruction.generateCode(a_helper, this, null, null, a_il);
                // Here -1 is passed in place of a register, after the instruction's code has just
                // been emitted with generateCode.
                StreamType.generateAddMultipleElementsToStream(a_helper, paramIDArray, a_il, streamType, this, -1, streamLength);
            }
        }
    }
    
    public void generateAddToStream(Instruction a_instruction, String a_returnName, StreamType a_streamResultType, FcgCodeGen a_CG, FcgInstructionList a_il, boolean a_objectLess) {
        if (a_instruction instanceof IdentifierInstruction) {
            IdentifierInstruction ii = (IdentifierInstruction) a_instruction;
            IBinding b = ii.getBinding(m_bindingEnvironment);
            ConventionalGenerationState cgs = (ConventionalGenerationState) getGenerationState(b);
            if (cgs == null) throw new XylemError("ERR_SYSTEM", "Null CGS for ii=" +ii);
            // Same choice as the other back ends: an ungenerated stream-optimized state writes
            // directly into the result stream, and anything else is generated into a_il and then
            // added element by element.
            if (!cgs.isGenerated() && cgs instanceof StreamOptimizedGenerationState) {
                // try to generate it into the stream
                ((StreamOptimizedGenerationState)cgs).generateAddToStream(a_CG, a_il, this, a_returnName, a_streamResultType, a_objectLess);
            } else {
                cgs.generate(a_CG, this, a_objectLess, a_il);
                StreamType.generateAddMultipleElementsToStream(a_CG, a_il, a_returnName, a_streamResultType);
            }
        } else {
            // Non-identifier operands either stream themselves or are generated and then added.
            if (a_instruction.supportsCodeGenerationOptimization(StreamOptimizationStyle.s_streamOptimizationStyle, m_typeEnvironment, m_bindingEnvironment)) {
                ((IStreamOptimizationInstruction)a_instruction).generateCodeWithStreamOptimization(a_CG, a_il, a_returnName, a_streamResultType, this, a_objectLess);
            } else {
                a_instruction.generateCode(a_CG, this, null, false, a_il);
                StreamType.generateAddMultipleElementsToStream(a_CG, a_il, a_returnName, a_streamResultType);
            }
        }
    }
    
    public String generateAddToStreamInADT(Instruction a_instruction, String streamName, Binding member, DataFlowCodeGenerationHelper helper, boolean objectless) {
        IdentifierInstruction ii = (IdentifierInstruction) a_instruction;
        GenerationState gs = getGenerationState(ii.getBinding(m_bindingEnvironment));

        try {
            // First case: the binding still has a plain conventional state with exactly one use,
            // and its instruction supports the stream-in-ADT style. That instruction then builds
            // the ADT itself while sending the member stream to streamName, objectless when it
            // reports it can be.
            if (!(gs instanceof StreamInADTOptimizedGenerationState)
                    && ((ConventionalGenerationState)gs).getNumDependencies() == 1
                    && ((ConventionalGenerationState)gs).m_instruction.supportsCodeGenerationOptimization(StreamInADTOptimizationStyle.s_streamInADTOptimizationStyle, m_typeEnvironment, m_bindingEnvironment)) {
                Instruction instruction = ((ConventionalGenerationState)gs).m_instruction;
                return ((IStreamInADTOptimizationInstruction)instruction).generateCodeBasedOnDataFlow(helper, streamName, member, this, ((IStreamInADTOptimizationInstruction)instruction).canGenerateObjectless(m_typeEnvironment), objectless);
            } else {
                // Otherwise the state must be stream-in-ADT. Any other kind, such as a
                // conventional state with several uses, fails this cast and is logged below before
                // the exception is rethrown.
                StreamInADTOptimizedGenerationState cgs = (StreamInADTOptimizedGenerationState)gs;
                if (cgs.isGenerated()) {
                    // spill to the stream-full local variable
                    System.err.println(">> adt opt could not occur unfortunately");
                    // The value is already built, so its stream member is read back from it. The
                    // field name comes from the ADT's first constructor, and the member's elements
                    // are appended to streamName. The existing value is returned.
                    String value = cgs.generate(helper, this, false);
                    StreamType streamType = (StreamType) member.getBindingType().resolveType(member.getTypeEnvironment());
                    AbstractDataType.Constructor cons = ((NamedType)resolveType(a_instruction)).resolveNameToADT(getCurrentModule()).m_constructors[0];
                    StreamType.generateAddMultipleElementsToStream(helper, streamName, streamType, value + helper.m_dot + cons.getConstructorQualifiedFieldName(cons.findBinding(member), helper));
                    return value;
                } else if (!cgs.m_member.getName().equals(member.getName().toString())) {
                    throw new XylemError("ERR_SYSTEM", "Add to stream in ADT called for a member that was not expected");
                } else {
                    return cgs.generateAddToStreamInADT(helper, this, streamName, objectless);
                }
            }
        } catch (ClassCastException e) {
            s_logger.debug("could not generate stream-in-adt state for " + ii + " ");
            throw e;
        }
    }

    public void generateAddToStreamInADT(Instruction a_instruction, int[] paramListLocalVariables, Binding member, BCELCodeGenerationHelper a_helper, InstructionHandle a_entryHandle, InstructionListBuilder a_il) {
        StreamInADTOptimizedGenerationState cgs = (StreamInADTOptimizedGenerationState) getGenerationState(((IdentifierInstruction) a_instruction).getBinding(m_bindingEnvironment));
        if (cgs.isGenerated()) {
            // spill to the stream-full local variable
            System.err.println(">> adt opt could not occur unfortunately");
            // Pushes the already-built ADT value. The DUP then leaves one copy beneath the field
            // value that getfield loads from the other copy.
            cgs.generate(a_helper, this, null, a_il);
            a_il.appendDUP();

            // The field is looked up on the ADT's first constructor.
            AbstractDataType adt = ((NamedType)resolveType(a_instruction)).resolveNameToADT(getCurrentModule());
            AbstractDataType.Constructor cons = adt.m_constructors[0];
            a_il.appendGetField(cons, cons.findBinding(member), a_helper);

            // The stream type comes from the state's binding type as stored, without resolving it
            // through the type environment.
            StreamType streamType = (StreamType) cgs.m_binding.getBindingType();
            StreamType.generateAddMultipleElementsToStream(a_helper, paramListLocalVariables, a_il, streamType, this, -1);
            return;
        } else if (!cgs.m_member.equals(member)) {
            throw new XylemError("ERR_SYSTEM", "Add to stream in ADT called for a member that was not expected");
        }
        cgs.generateAddToStreamInADT(a_helper, this, paramListLocalVariables, a_entryHandle, a_il);
    }
    
    public FcgType generateAddToStreamInADT(Instruction a_instruction, String streamName, Binding member, FcgCodeGen a_CG, FcgInstructionList a_il, boolean objectless) {
        IdentifierInstruction ii = (IdentifierInstruction) a_instruction;
        GenerationState gs = getGenerationState(ii.getBinding(m_bindingEnvironment));

        try {
            // Same three-way choice as the string variant: a single-use conventional instruction
            // builds the ADT directly; a generated stream-in-ADT state is spilled; an ungenerated
            // one writes its member stream.
            if (!(gs instanceof StreamInADTOptimizedGenerationState) && 
                    ((ConventionalGenerationState)gs).getNumDependencies() == 1 && 
                    ((ConventionalGenerationState)gs).m_instruction.supportsCodeGenerationOptimization(StreamInADTOptimizationStyle.s_streamInADTOptimizationStyle, m_typeEnvironment, m_bindingEnvironment)) {
                Instruction instruction = ((ConventionalGenerationState)gs).m_instruction;
                return ((IStreamInADTOptimizationInstruction)instruction).generateCode(a_CG, a_il, streamName, member, this, ((IStreamInADTOptimizationInstruction)instruction).canGenerateObjectless(m_typeEnvironment), objectless);
            } else {
                StreamInADTOptimizedGenerationState cgs = (StreamInADTOptimizedGenerationState)gs;
                if (cgs.isGenerated()) {
                    // spill to the stream-full local variable
                    System.err.println(">> adt opt could not occur unfortunately");
                    // Regenerates the ADT value and appends the stream elements to streamName. The
                    // state's recorded FCG type is returned as the value's type.
                    cgs.generate(a_CG, this, objectless, a_il);
                    StreamType streamType = (StreamType) cgs.m_binding.getBindingType();
                    StreamType.generateAddMultipleElementsToStream(a_CG, a_il, streamName, streamType);
                    return cgs.m_varFcgType;
                } else if (!cgs.m_member.getName().equals(member.getName().toString())) {
                    throw new XylemError("ERR_SYSTEM", "Add to stream in ADT called for a member that was not expected");
                } else {
                    return cgs.generateAddToStreamInADT(a_CG, a_il, this, streamName, objectless);
                }
            }
        } catch (ClassCastException e) {
            s_logger.debug("could not generate stream-in-adt state for " + ii + " ");
            throw e;
        }
    }

    public boolean isADTBindingGeneratedObjectless(Instruction binding) {
        GenerationState gs = getGenerationState(((IdentifierInstruction)binding).getBinding(m_bindingEnvironment));
        // False for any state other than stream-in-ADT. For that state it reports whether the ADT
        // was generated without an object.
        if (!(gs instanceof StreamInADTOptimizedGenerationState))
            return false;
        return ((StreamInADTOptimizedGenerationState) gs).isObjectless();
    }

    public com.ibm.xylem.Type resolveType(Instruction a_instruction) {
        // Gets the instruction's type in this function's environments and resolves it through the
        // type environment.
        return a_instruction.getType(m_typeEnvironment, m_bindingEnvironment).resolveType(m_typeEnvironment);
    }
    
    public Module getCurrentModule() {
        return m_typeEnvironment.getModule();
    }

    public Type[] makeBCELTypeArray(
    BCELCodeGenerationHelper a_helper,
    Instruction[] instructions) {
        // Produces one JVM implementation type per instruction, in the same order, so an empty
        // input gives an empty array.
        Type[] paramListTypes = new Type[instructions.length];
        for (int i = 0; i < instructions.length; i++) {
            Instruction instruction = instructions[i];
            paramListTypes[i] = resolveType(instruction).getImplementationType(a_helper);
        }
        return paramListTypes;
    }
    

    public void generateFreeBindings(Instruction instruction, FcgCodeGen a_CG, FcgInstructionList a_il, IBinding except, boolean a_objectLess) {
        HashSet freeBindings = new HashSet();
        instruction.accumulateNonLiteralFreeBindings(freeBindings, m_bindingEnvironment);
        for (Iterator ib = freeBindings.iterator(); ib.hasNext(); ) { 
            IBinding freeB = (IBinding) ib.next();
            if (freeB != except) {
                // Each free binding except the excluded one is generated. Any non-VOID result is
                // then assigned to a newly named local variable.
                FcgType type = generateConventionally(freeB, a_CG, a_objectLess, a_il);
                if (type != FcgType.VOID) {
                    a_CG.appendAssignment(a_CG.generateNewLocalVariableName(), type, this, a_il);
                }
            }
        }
    }
    
    public FcgType generateConventionally(IBinding selectorBinding, FcgCodeGen a_CG, boolean a_objectLess, FcgInstructionList a_il) {
        // As in the other back ends, a missing state is a XylemError and a non-conventional one
        // fails the cast.
        ConventionalGenerationState cgs = (ConventionalGenerationState) getGenerationState(selectorBinding);
        if (cgs == null) throw new XylemError("ERR_SYSTEM", "ConventionalGenerationState is null, for b=" + selectorBinding);
        return cgs.generate(a_CG, this, a_objectLess, a_il);
    }

    public FcgType generateConventionally(Instruction generateInstruction, FcgCodeGen a_CG, FcgInstructionList a_il) {
        return generateConventionally(generateInstruction, a_CG, false, a_il);
    }
    
    public FcgType generateConventionally(Instruction generateInstruction, FcgCodeGen a_CG, boolean a_objectLess, FcgInstructionList a_il) {
        // Literals generate directly; identifiers go through the binding's registered state. Any
        // other operand shape is an error in reduced code.
        if (generateInstruction instanceof LiteralInstruction) {
            // we need to generate code for it
            return generateInstruction.generateCode(a_CG, this,  null, a_objectLess, a_il);
        } else if (generateInstruction instanceof IdentifierInstruction) {
            return generateConventionally(((IdentifierInstruction)generateInstruction).getBinding(m_bindingEnvironment), a_CG, a_objectLess, a_il);
        }
        throw new XylemError("ERR_SYSTEM", "should not occur in reduced code " + generateInstruction + " " + generateInstruction.getClass());
    }
    
    public FcgType getResolvedType(FcgCodeGen a_CG, com.ibm.xylem.Type type) {
        // A type that does not resolve is reported as a XylemError instead of being passed on as
        // null.
        com.ibm.xylem.Type rt = type.resolveType(m_typeEnvironment);
        if (rt == null) {
            throw new XylemError("ERR_SYSTEM", "type not found for " + type);
        }
        return rt.getFCGType(a_CG);
    }
}
