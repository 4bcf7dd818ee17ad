/*
 * Builds one stream by running a body once for each element of a source collection, with the
 * element bound to a variable and, in the "foreach-c" form, a zero-based int index bound as well.
 * Type checking, reduction, renaming, cloning and serialization all carry these bindings along.
 * The interpreter rebinds them in the environment on each pass and restores their earlier values
 * at the end. The code generators (BCEL bytecode, FCG and data-flow source text) each emit a loop
 * start, the body appended to an intermediate stream, and a loop end. The non-optimized forms also
 * create that stream beforehand and compact it afterwards. m_collectionType is shared state:
 * constructors, typeCheck, typeCheckReduced, read and setters write it, and code generation casts
 * it to ICollectionType.
 */
package com.ibm.xylem.instructions;

import org.apache.bcel.generic.BasicType;
import org.apache.bcel.generic.InstructionHandle;
import com.ibm.xylem.Binding;
import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.Function;
import com.ibm.xylem.IBinding;
import com.ibm.xylem.IDebuggerInterceptor;
import com.ibm.xylem.INewNameGenerator;
import com.ibm.xylem.ISpecialForm;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.PrettyPrinter;
import com.ibm.xylem.ReadObjectFileHelper;
import com.ibm.xylem.ReductionHelper;
import com.ibm.xylem.Type;
import com.ibm.xylem.TypeCheckException;
import com.ibm.xylem.TypeEnvironment;
import com.ibm.xylem.WriteObjectFileHelper;
import com.ibm.xylem.codegen.CodeGenerationOptimizationStyle;
import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.IStreamOptimizationInstruction;
import com.ibm.xylem.codegen.StreamOptimizationStyle;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.codegen.fcg.iface.FcgCodeGen;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgAttrs;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgInstructionList;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgVariable;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.interpreter.IAppendableStream;
import com.ibm.xylem.interpreter.IStream;
import com.ibm.xylem.interpreter.ListStream;
import com.ibm.xylem.types.ICollectionType;
import com.ibm.xylem.types.IntType;
import com.ibm.xylem.types.StreamType;
import com.ibm.xylem.types.TypeVariable;
import com.ibm.xylem.utils.XylemError;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

/**
 *  The top level instruction representing a "foreach" expression.
 */
public class ForEachInstruction
	extends Instruction
	implements IStreamOptimizationInstruction, ISpecialForm {

    /**
     * Child 0: the instruction producing the collection; it is type checked and reduced outside
     * the scope of the loop bindings.
     */
    protected Instruction m_source;

    /**
     * Child 1: evaluated once per element; its stream type becomes the type of the whole loop.
     */
    protected Instruction m_body;

    /**
     * Element binding owned by this instruction; its type stays a TypeVariable until a collection
     * type is known, and several methods test that to tell the untyped form from the typed one.
     */
    protected Binding m_binding;
	
	/**
	 * Optional index binding of type int; non-null turns the form into "foreach-c", which binds 0,
	 * 1, 2, ... alongside the elements.
	 */
	protected Binding m_indexBinding = null;

    /**
     * Collection type of the source; null for the untyped constructors until typeCheck or
     * typeCheckReduced sets it, and cast to ICollectionType by every code generator.
     */
    protected Type m_collectionType;


    /**
     * Leaves every field except the index binding null; read is the method here that fills them
     * from serialized form.
     */
    public ForEachInstruction() {
    }


    /**
     * Construct a ForeachInstruction from the given source instruction, variable name, and body instruction. The
     * binding type of the variable name is set to the "TypeVariable" until the type checker is able to resolve the
     * type of the variable name. Note that this object should be constructed with the other constructor if the true
     * collection type of the variable is known.
     * 
     * @param source
     *            The Instruction that is the source of the values that are going to be looped over
     * @param varName
     *            the binding name of the variable that will receive in turn each of the elements from the source as
     *            the stream is looped over.
     * @param body
     *            the body Instruction for this foreach loop
     * 
     */
    public ForEachInstruction(Instruction source, Object varName, Instruction body) {
        this(source, varName, null, body);
    }

    /**
     * Untyped form: the element type is a fresh TypeVariable and m_collectionType stays null, so
     * typeCheck later assumes the source is a stream of that variable.
     */
    public ForEachInstruction(Instruction source, Object varName, Object indexName, Instruction body) {
        m_source = source;
        m_binding = new Binding(varName, new TypeVariable(), this);
        if(indexName!=null)
        	m_indexBinding = new Binding(indexName,IntType.s_intType,this);
        m_body = body;
    }

    /**
     * Construct a ForeachInstruction from the given source instruction, variable name, and body instruction.
     * 
     * @param source
     *            The Instruction that is the source of the values that are going to be looped over
     * @param varName
     *            the binding name of the variable that will receive in turn each of the elements from the source as
     *            the stream is looped over.
     * @param body
     *            the body Instruction for this foreach loop
     * @param type
     *            the collection type of the source; the variable's type is set to its element type.
     * 
     */
    public ForEachInstruction(Instruction source, Object varName, Instruction body, ICollectionType type) {
        this(source, varName, null, body, type);
    }

    /**
     * Typed form: the element binding takes its type from the collection's element type, so
     * getVarType is no longer a TypeVariable unless that element type is one itself.
     */
    public ForEachInstruction(Instruction source, Object varName, Object indexName, Instruction body, ICollectionType type) {
        m_source = source;
        m_binding = new Binding(varName, type.getElementType(), this);
        if(indexName!=null)
        	m_indexBinding = new Binding(indexName, IntType.s_intType, this);
        m_body = body;
        m_collectionType = (Type) type;
    }

    /**
     * Only the field changes; the element binding keeps whatever type it already had.
     */
    public void setCollectionType(Type t) {
        m_collectionType = t;
    }

    public Binding getVarBinding() {
        return m_binding;
    }

	public Object getIndexVar() {
		return (null==m_indexBinding)?null:m_indexBinding.getName();
	}

	public IBinding getIndexBinding() {
		return m_indexBinding;
	}

	/**
	 * Replaces the binding object rather than renaming it, so a binding obtained earlier from
	 * getIndexBinding is no longer the one this loop binds.
	 */
	public void setIndexVar(Object newIndex) {
		if(newIndex==null)
			m_indexBinding = null;
		else
			m_indexBinding = new Binding(newIndex, IntType.s_intType, this);
	}

    public Instruction getSource() {
        return m_source;
    }

    public Object getVarName() {
        return m_binding.getName();
    }

    public Instruction getBody() {
        return m_body;
    }

    public void setBody(Instruction newBody) {
        m_body = newBody;
    }

    /**
     * The element and index bindings are not children; only source and body are.
     */
    public int getChildInstructionCount() {
        return 2;
    }

    /**
     * Any index other than 0 or 1 yields null.
     */
    public Instruction getChildInstruction(int i) {
        switch (i) {
            case 0:
                return m_source;
            case 1:
                return m_body;
            default:
                return null;
        }
    }

    /**
     * Indexes other than 0 or 1 are ignored without error.
     */
    public void setChildInstruction(int i, Instruction repl) {
        switch (i) {
            case 0:
                m_source = repl;
                break;
            case 1:
                m_body = repl;
                break;
        }
    }

    /**
     * Keeps the typed form only when the element type is resolved, which needs m_collectionType to
     * be an ICollectionType; source and body are deep-cloned without type information.
     */
    public Instruction cloneWithoutTypeInformation() {
        if (m_binding.getBindingType() instanceof TypeVariable)
            return new ForEachInstruction(m_source.cloneWithoutTypeInformation(), m_binding.getName(),
										  (null==m_indexBinding?null:m_indexBinding.getName()), 
                                          m_body.cloneWithoutTypeInformation());
        else
            return new ForEachInstruction(m_source.cloneWithoutTypeInformation(), m_binding.getName(),
										  (null==m_indexBinding?null:m_indexBinding.getName()), 
                                          m_body.cloneWithoutTypeInformation(), (ICollectionType) m_collectionType);
    }

    /**
     * Unlike cloneWithoutTypeInformation, the copy shares the same source and body instances with
     * this one.
     */
    public Instruction cloneShallow() {
        if (m_binding.getBindingType() instanceof TypeVariable)
            return new ForEachInstruction(m_source, m_binding.getName(), (null==m_indexBinding?null:m_indexBinding.getName()), m_body);
        else
            return new ForEachInstruction(m_source, m_binding.getName(), (null==m_indexBinding?null:m_indexBinding.getName()), m_body,
                    (ICollectionType) m_collectionType);
    }

    public Type getCollectionType() {
        return m_collectionType;
    }

    void setVarType(Type t) {
        m_binding.setType(t);
    }

    Type getVarType() {
        return m_binding.getBindingType();
    }
    
    /**
     * True once the element type is concrete, either because a collection type was given or
     * because it was written back after type resolution.
     */
    public boolean overriddenCollectionType() {
    		return !(getVarType() instanceof TypeVariable);
    }

    /**
     * The source is checked before either loop binding is added, so the source cannot refer to the
     * loop's own variables.
     */
    public Type typeCheck(TypeEnvironment te, BindingEnvironment be, LinkedList errorList) throws TypeCheckException {
        super.doDefaultTypeCheck(te, be, errorList);
        // With the element type unresolved, the source is required to be a stream of it; a typed
        // loop keeps its given collection type, and unification then ties the source to that.
        if (getVarType() instanceof TypeVariable)
            m_collectionType = new StreamType(getVarType());
        te.unify(m_collectionType, m_source.typeCheck(te, be, errorList), this);
		// The index binding goes into an environment derived from the caller's, so the body sees
		// it while the caller's environment is left unchanged.
		if(m_indexBinding != null) {
			m_indexBinding.setTypeEnvironment(te);
			be = new BindingEnvironment(be, m_indexBinding);
		}
        // A child environment keeps the element binding visible only inside the body.
        BindingEnvironment bodyEnv = new BindingEnvironment(be);
        m_binding.setTypeEnvironment(te);
        bodyEnv.setVariableBinding(m_binding);
        Type bodyType = m_body.typeCheck(te, bodyEnv, errorList);
        // The body must produce a stream, and the loop's type is that same type: a body yielding
        // stream of int makes the loop a stream of int.
        te.unify(bodyType, new TypeVariable().getStreamType(), this);
        return setCachedType(bodyType);
    }

    /**
     * Delegates with the caller's environment unchanged, without adding the loop bindings.
     */
    public Type getType(TypeEnvironment te, BindingEnvironment be) {
        return m_body.getType(te, be);
    }

    /**
     * The loop bindings are bound here, so they are dropped from whatever the children reported as
     * free.
     */
    public void accumulateNonLiteralFreeBindings(Set s, BindingEnvironment be) {
        super.accumulateNonLiteralFreeBindings(s, be);
        s.remove(m_binding);
		if(m_indexBinding != null) {
			s.remove(m_indexBinding);
		}
    }

    public void accumulateFreeBindings(Set s, BindingEnvironment be) {
        super.accumulateFreeBindings(s, be);
        s.remove(m_binding);
		if(m_indexBinding != null) {
			s.remove(m_indexBinding);
		}
    }

    /**
     * Runs after reduction: the collection type comes from the source if unset, and anything that
     * is not an ICollectionType raises XylemError.
     */
    public void typeCheckReduced(TypeEnvironment te, BindingEnvironment be, LinkedList errorList) {
        if (m_collectionType == null)
            m_collectionType = m_source.getType(te, be);
        if (!(m_collectionType instanceof ICollectionType)) // Might have a type error
            throw new XylemError("ERR_SYSTEM", "source is not a collection in foreach " + this);
        setVarType(((ICollectionType) m_collectionType).getElementType()); 
        // Unlike typeCheck, the bindings go straight into the given environment rather than into a
        // child one.
        be.setVariableBinding(m_binding);
		if (m_indexBinding != null) {
			be.setVariableBinding(m_indexBinding);
		}
        m_body.typeCheckReduced(te, be, errorList);
    }

    /**
     * Expects the source to be an IdentifierInstruction at this point, since its binding is
     * fetched through that cast.
     */
    public void generateCode(BCELCodeGenerationHelper cgh, CodeGenerationTracker ctt, String debugString, 
                             InstructionHandle insn, InstructionListBuilder builder) {
        BindingEnvironment be = ctt.m_bindingEnvironment;
        ctt.generateFreeBindings(this, cgh, builder, ((IdentifierInstruction) m_source).getBinding(be));

        // The index variable is registered only when the body actually uses it; otherwise the loop
        // state's index slot is never referenced.
        boolean idxVarUsed = (m_indexBinding != null && ctt.isBindingUsed(m_indexBinding));
        StreamType intermediateType = (StreamType) ctt.resolveType(this);

        // The intermediate stream is created before the loop so that each pass of the body can
        // append to it.
        int[] intermediateSlot = StreamType.generateCreateStream(builder, 32, intermediateType, cgh, ctt);
        ICollectionType ct = (ICollectionType) m_collectionType;
        ICollectionType.BCELLoopState state = ct.generateLoopStart(cgh, m_source, ctt, builder);

        // A cloned tracker holds the loop-variable registrations, so they do not leak into code
        // generated after the loop.
        CodeGenerationTracker bodyState = ctt.cloneBranch();
        if (idxVarUsed) {
			bodyState.registerExtantBinding(m_indexBinding, state.m_indexVar, BasicType.INT);
        }
        bodyState.registerExtantBinding(m_binding, state.m_elementVar, ct.getElementType().getImplementationType(cgh));
        bodyState.generateAddToStream(m_body, intermediateSlot, builder, (StreamType) ctt.resolveType(this), cgh, 
                                      null);

        ct.generateLoopEnd(cgh, state, ctt, builder);
        // Compaction runs after the loop end, once all elements have been appended.
        StreamType.generateCompactStream(intermediateSlot, builder, intermediateType, cgh, ctt);
    }

    /**
     * Declares the stream variable, creates it, optionally declares an index starting at 0, loops
     * while appending body output, then compacts the stream and loads it as the result.
     */
    public FcgType generateCode(FcgCodeGen fcg, CodeGenerationTracker ctt, String debugString, boolean isSink,
            FcgInstructionList code) {
        TypeEnvironment te = ctt.m_typeEnvironment;
        ctt.generateFreeBindings(this, fcg, code, null, false);
        Type type = ctt.resolveType(this);
        String intermediateSlot = fcg.generateNewLocalVariableName(debugString);

        code.defineVar(FcgAttrs.NONE, type.getFCGType(fcg), intermediateSlot, false);
        StreamType.generateCreateStream(intermediateSlot, 128, (StreamType) type, fcg, code);
        
        // Start Index Variable (for foreach-c)
        FcgVariable indexVar = null;
		boolean idxVarUsed = (m_indexBinding != null && ctt.isBindingUsed(m_indexBinding));
		if(idxVarUsed) {
	        String indexVarName = fcg.generateNewLocalVariableName();
			// The literal 0 is loaded before defineVar, so the index variable starts at zero.
			code.loadLiteral(0);
			indexVar = code.defineVar(FcgAttrs.NONE, FcgType.INT, indexVarName, true);
		}

        ICollectionType ct = (ICollectionType) m_collectionType;
        // When no collection type was stored, the resolved type of the source is used instead.
        if (ct == null)
            ct = (ICollectionType) ctt.resolveType(m_source);
        FcgType elementFcgType = ct.getElementType().getFCGType(fcg);
        FcgVariable elementVar = ct.generateLoopStart(fcg, code, m_source,
                elementFcgType, ctt);

		CodeGenerationTracker bodyState = ctt.cloneBranch();
		if (idxVarUsed) {
			bodyState.registerExtantBinding(m_indexBinding, indexVar.getName());
		}
        bodyState.registerExtantBinding(m_binding, elementVar.getName());
        bodyState.generateAddToStream(m_body, intermediateSlot, (StreamType) type, fcg, code, false);

		// Increment index variable
		if (idxVarUsed) {
			code.incrementVarStmt(indexVar);
		}

        ct.generateLoopEnd(code, elementVar);
        StreamType.generateCompactStream(intermediateSlot, (StreamType) type, fcg, code);

        return code.loadVar(intermediateSlot);
    }

    /**
     * Emits source text in the same order as the FCG form and returns the name of the stream
     * variable that holds the result.
     */
    public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper cgh, CodeGenerationTracker ctt,
                                              String debugString, boolean dataFlow) {
        TypeEnvironment te = ctt.m_typeEnvironment;
        ctt.generateFreeBindings(this, cgh);
        String intermediateSlot = cgh.generateNewLocalVariableName(debugString);

		Type type = ctt.resolveType(this);
        StreamType.generateCreateStream(intermediateSlot, 128, (StreamType) type, cgh);
        
        // Start Index Variable (for foreach-c)
        String indexVar = null;
		boolean idxVarUsed = (m_indexBinding != null && ctt.isBindingUsed(m_indexBinding));
		if(idxVarUsed) {
	        String indexVarName = cgh.generateNewLocalVariableName();
			// The index is declared as a plain int set to 0 and pre-incremented after each body,
			// matching the interpreter's numbering.
			cgh.append("int " + indexVarName + " = 0;\n");
	        indexVar=indexVarName;
		}

		// The element variable's generated name is derived from the binding name, which keeps the
		// emitted text readable.
		String elementVariable = cgh.generateNewLocalVariableName(m_binding.getName());
        String state = ((ICollectionType) m_collectionType).generateDataFlowLoopStart(cgh, m_source, 
																						elementVariable, 
																						ctt);

		CodeGenerationTracker bodyState = ctt.cloneBranch();
		if (idxVarUsed) {
			bodyState.registerExtantBinding(m_indexBinding, indexVar);
		}
		bodyState.registerExtantBinding(m_binding, elementVariable);
		bodyState.generateAddToStream(m_body, intermediateSlot, (StreamType) type, cgh, false);

		// Increment index variable
		if (idxVarUsed) {
			cgh.append( "++" + indexVar + ";\n");
		}

        ((ICollectionType) m_collectionType).generateDataFlowLoopEnd(cgh, state, elementVariable, ctt);
        StreamType.generateCompactStream(intermediateSlot, (StreamType) type, cgh);

        return intermediateSlot;
    }

    /**
     * Reduces in place: the source is reduced in the outer environment first, and the body is
     * reduced with a cloned helper that has the loop bindings upgraded.
     */
    public void generateReducedForm(ReductionHelper rh, Instruction[] here, BindingEnvironment be) {
        m_source = rh.reduceToBasicInstruction(here, m_source, be);
        ForEachInstruction neo = this;

        ReductionHelper subRH = (ReductionHelper) rh.clone();
		subRH.upgradeBinding(m_binding);
		// Both bindings are set on the caller's environment, which is then used to reduce the
		// body.
		be.setVariableBinding(neo.m_binding);
        if (m_indexBinding != null) {
			subRH.upgradeBinding(m_indexBinding);
			be.setVariableBinding(neo.m_indexBinding);
        }

        neo.m_body = subRH.reduce(m_body, be);
        here[0] = neo;
        
        // clear temporary binding
        m_bindingEnvironment = null;
    }

    /**
     * Prints "(foreach x src body)" or "(foreach-c x src i body)", adding "@" and the collection
     * type after the form name when the element type is resolved; the index name comes after the
     * source.
     */
    public void toString(PrettyPrinter pp, int level) {
        pp.newline();
        String formName = (m_indexBinding==null ? "foreach" : "foreach-c");
        if (getVarType() instanceof TypeVariable)
            pp.printFormOpen(formName, level);
        else
            pp.printFormOpen(formName + "@" + m_collectionType.prettyPrint(), level);
        pp.printIdentifier(m_binding.getName(), level + 1);
        m_source.toString(pp, level + 1);
		if(m_indexBinding != null) {
			pp.printIdentifier(m_indexBinding.getName(), level + 1);
		}
        m_body.toString(pp, level + 1);
        pp.print(")");
    }

    /**
     * Binds each element in turn, and in the indexed form also binds 0, 1, 2, ...; the body writes
     * into the caller's stream, and the previous values of both bindings are put back after the
     * last element.
     */
    public void evaluate(IAppendableStream out, Environment env, Function func, IDebuggerInterceptor debugger) {

        if (null != debugger)
            debugger.enter(this, env, func);

        Object src = m_source.evaluate(env, func, debugger, false);
        IStream stream = (IStream) src;
        Iterator it = stream.iterator();
        // Earlier values are saved so that an enclosing binding of the same variable is visible
        // again after the loop.
        Object binding = env.lookupBinding(m_binding), oldIdx = null;
        int currentIdx = 0;
        if(m_indexBinding != null) {
        	oldIdx = env.lookupBinding(m_indexBinding);
        }
        while (it.hasNext()) {
            Object val = it.next();
            env.bind(m_binding, val);
            if(m_indexBinding != null) {
                env.bind(m_indexBinding, new Integer(currentIdx));
                currentIdx++;
            }
            m_body.evaluate(out, env, func, debugger);
        }
        env.bind(m_binding, binding);
        if(m_indexBinding != null) {
        	env.bind(m_indexBinding, oldIdx);
        }
        
        /* interceptor */
		Debugger.leave(debugger, this, env, func, null);
    }
    
    /**
     * Same loop as the streaming evaluate, but it builds its own output stream and passes it to
     * Debugger.leave for the result.
     */
    public Object evaluate(Environment env, Function func, IDebuggerInterceptor debugger, boolean isSink) {

        if (null != debugger)
            debugger.enter(this, env, func);

        Object src = m_source.evaluate(env, func, debugger, false);
        IStream stream = (IStream) src;
        // The output buffer follows the cached type from typeCheck, as for a stream literal.
        IAppendableStream out = getCachedType() instanceof StreamType
        	? StreamInstruction.newAppendableStream(((StreamType) getCachedType()).getElementType())
        	: new ListStream();
        Iterator it = stream.iterator();
        Object binding = env.lookupBinding(m_binding), oldIdx = null;
        int currentIdx = 0;
        if(m_indexBinding != null) {
        	oldIdx = env.lookupBinding(m_indexBinding);
        }
        while (it.hasNext()) {
            Object val = it.next();
            env.bind(m_binding, val);
            if(m_indexBinding != null) {
                env.bind(m_indexBinding, new Integer(currentIdx));
                currentIdx++;
            }
            m_body.evaluate(out, env, func, debugger);
        }
        env.bind(m_binding, binding);
        if(m_indexBinding != null) {
        	env.bind(m_indexBinding, oldIdx);
        }
        
        /* interceptor */
		return Debugger.leave(debugger, this, env, func, out);
    }



    /**
     * Any StreamOptimizationStyle is accepted, so callers can hand in their own intermediate
     * stream; other styles are left to the superclass.
     */
    protected boolean supportsCodeGenerationOptimizationInternal(CodeGenerationOptimizationStyle optStyle, TypeEnvironment typeEnv, BindingEnvironment bindEnv) {
        if (optStyle instanceof StreamOptimizationStyle) {
            return true;
        } else {
            return super.supportsCodeGenerationOptimizationInternal(optStyle, typeEnv, bindEnv);
        }
    }

    /**
     * Like generateCodeBasedOnDataFlow, but it appends into the caller's stream and neither
     * creates nor compacts one.
     */
    public void generateCodeWithStreamOptimization(DataFlowCodeGenerationHelper cgh, String intermediateStream,
                                                   CodeGenerationTracker ctt, boolean dataFlow) {

        ctt.generateFreeBindings(this, cgh);

        boolean idxVarUsed = (m_indexBinding != null && ctt.isBindingUsed(m_indexBinding));

        String indexVar = null;
		if(idxVarUsed) {
	        String indexVarName = cgh.generateNewLocalVariableName();
			cgh.append("int " + indexVarName + " = 0;\n");
	        indexVar=indexVarName;
		}

		String elementVariable = cgh.generateNewLocalVariableName(m_binding.getName());
        String state = ((ICollectionType) m_collectionType).generateDataFlowLoopStart(cgh, m_source, elementVariable, ctt);

		CodeGenerationTracker bodyState = ctt.cloneBranch();
		if (idxVarUsed) {
			bodyState.registerExtantBinding(m_indexBinding, indexVar);
		}
		bodyState.registerExtantBinding(m_binding, elementVariable);
		bodyState.generateAddToStream(m_body, intermediateStream, (StreamType) ctt.resolveType(this), cgh, false);

		// Increment index variable
		if (idxVarUsed) {
			cgh.append( "++" + indexVar + ";\n");
		}

        ((ICollectionType) m_collectionType).generateDataFlowLoopEnd(cgh, state, elementVariable, ctt);
    }

    /**
     * The BCEL loop writes into the caller's slot and, like generateCode, expects the source to be
     * an IdentifierInstruction.
     */
    public void generateCodeWithStreamOptimization(BCELCodeGenerationHelper cgh, InstructionListBuilder flow,
                                                           int[] intermediateSlot, CodeGenerationTracker ctt,
                                                           InstructionHandle addToStreamHandle) {
        BindingEnvironment be = ctt.m_bindingEnvironment;
        ctt.generateFreeBindings(this, cgh, flow, ((IdentifierInstruction) m_source).getBinding(be));
        boolean idxVarUsed = (m_indexBinding != null && ctt.isBindingUsed(m_indexBinding));

        ICollectionType ct = (ICollectionType) m_collectionType;
        ICollectionType.BCELLoopState state = ct.generateLoopStart(cgh, m_source, ctt, flow);

        CodeGenerationTracker bodyState = ctt.cloneBranch();
        if (idxVarUsed) {
			bodyState.registerExtantBinding(m_indexBinding, state.m_indexVar, BasicType.INT);
        }
        bodyState.registerExtantBinding(m_binding, state.m_elementVar, ct.getElementType().getImplementationType(cgh));
        bodyState.generateAddToStream(m_body, intermediateSlot, flow, (StreamType) ctt.resolveType(this), cgh, 
                                      null);

        ct.generateLoopEnd(cgh, state, ctt, flow);
    }

    /**
     * The isSink flag is passed on to both free-binding generation and the body's append, unlike
     * generateCode, which passes false.
     */
    public void generateCodeWithStreamOptimization(FcgCodeGen fcg, FcgInstructionList code, String intermediateSlot,
            StreamType type, CodeGenerationTracker ctt, boolean isSink) {
        ctt.generateFreeBindings(this, fcg, code, null, isSink);
        boolean idxVarUsed = (m_indexBinding != null && ctt.isBindingUsed(m_indexBinding));

		FcgVariable indexVar = null;
		String indexVarName = null;
		if (idxVarUsed) {
			indexVarName = fcg.generateNewLocalVariableName();
			code.loadLiteral(0);
			indexVar = code.defineVar(FcgAttrs.NONE, FcgType.INT, indexVarName, true);
		}
		
		FcgType elementFcgType = ((ICollectionType) m_collectionType).getElementType().getFCGType(fcg);
        FcgVariable elementVar = ((ICollectionType) m_collectionType).generateLoopStart(fcg, code, m_source,
                elementFcgType, ctt);

		CodeGenerationTracker bodyState = ctt.cloneBranch();
		if (idxVarUsed) {
			bodyState.registerExtantBinding(m_indexBinding, indexVarName);
		}
        bodyState.registerExtantBinding(m_binding, elementVar.getName());
        bodyState.generateAddToStream(m_body, intermediateSlot, (StreamType) ctt.resolveType(this), fcg, code, isSink);

		// Increment index variable
		if (idxVarUsed) {
			code.incrementVarStmt(indexVar);
		}

        ((ICollectionType) m_collectionType).generateLoopEnd(code, elementVar);
    }

    /**
     * The new loop names stay in the shared map after this returns, so the body's renaming
     * replaces its references with the fresh identifiers.
     */
    public Instruction assignNewNames(Map newNamesMap, INewNameGenerator ng) {
        Object newName = ng.getNewName();
        // The source is renamed before the entries go into the map, so it keeps referring to the
        // outer names. A fresh index name is drawn only when an index exists.
        Instruction newSource = m_source.assignNewNames(newNamesMap, ng);
        newNamesMap.put(m_binding.getName(), new IdentifierInstruction(newName));
        Object newIdxName = null;
		if(m_indexBinding != null) {
			newIdxName = ng.getNewName();
			newNamesMap.put(m_indexBinding.getName(), new IdentifierInstruction(newIdxName));
		}
        // The typed or untyped constructor is chosen the same way as in the clone methods.
        if (getVarType() instanceof TypeVariable) {
            return new ForEachInstruction(newSource, newName, newIdxName,
					m_body.assignNewNames(newNamesMap, ng));
        } else {
            return new ForEachInstruction(newSource, newName, newIdxName,
					m_body.assignNewNames(newNamesMap, ng), (ICollectionType) m_collectionType);
        }
    }

	public void setSource(Instruction m_source) {
		this.m_source = m_source;
	}    

    /**
     * The read order must match write: source, element name, index flag and name, body, then
     * collection type.
     */
    public void read(ReadObjectFileHelper helper, BindingEnvironment benv) throws Exception {
        m_source = helper.readInstruction(benv);
        m_binding = new Binding(helper.readBindingName(), new TypeVariable(), this);
        if(helper.readBoolean())
        	m_indexBinding = new Binding(helper.readBindingName(),IntType.s_intType,this);
        // now do the rest
        m_body = helper.readInstruction(benv);
        // The stored type may be null or not a collection, in which case the element stays typed
        // by a TypeVariable.
        m_collectionType = helper.readType();
        // it may have a cached collection type.
		if(m_collectionType instanceof ICollectionType)
			m_binding.setType(((ICollectionType)m_collectionType).getElementType());
    }

    /**
     * The index name is written only after a true flag, which is the case read relies on.
     */
    public void write(WriteObjectFileHelper helper) throws IOException {
        // note: m_binding must be written now 
        helper.writeInstruction(m_source);
        helper.writeBindingName(m_binding.getName());
        helper.writeBoolean(m_indexBinding!=null);
        if(m_indexBinding != null) {
        	helper.writeBindingName(m_indexBinding.getName());
        }
        // now we can finish the rest.
        helper.writeInstruction(m_body);
        // write the cached collection type
        helper.writeType(m_collectionType);
    }
    
    /**
     * The collection type is the only type parameter, and it counts only once it is set.
     */
    public int getTypeParameterCount() {
		return (m_collectionType==null) ? 0 : 1;
	}

	public Type getTypeParameter(int idx) {
		return (idx==0) ? m_collectionType : null;
	}

	public void setTypeParameter(int idx, Type type) {
		if(idx==0) m_collectionType = type;
	}

	/**
	 * Only the body is within the scope of the loop bindings.
	 */
	public boolean isChildInstructionBody(int idx) {
		// 0 => this should remain false!
		return (idx==1);
	}

	/**
	 * Lists the bindings in scope for the body, the element binding first and then the index; the
	 * source gets null.
	 */
	public IBinding[] getChildInstructionBindings(int idx) {
		if(idx!=1)
			return null;
		else if(m_indexBinding == null)
			return new IBinding[]{m_binding};
		else
			return new IBinding[]{m_binding, m_indexBinding};
	}

	/**
	 * Returns false for both children, since the body runs once per element and its output is
	 * gathered into a stream.
	 */
	public boolean isChildInstructionInTailPosition(int idx) {
		return false;
	}
	
}
