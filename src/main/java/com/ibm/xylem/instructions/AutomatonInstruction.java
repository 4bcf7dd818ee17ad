/*
 * Runs a finite-state transducer over a collection. Starting from the integer state given by the
 * initial-state instruction, each element of the source is tested against the matches registered
 * for the current state. A fitting match appends its handler's output to an output stream, and its
 * next-state instruction yields the new state. An element that fits nothing goes to the optional
 * default handler, which returns a two-field combo of output and next state. Type checking
 * requires the combo type's first constructor to hold exactly an output stream and an int. The
 * same loop is built for the interpreter, BCEL bytecode, FCG instruction lists and source text;
 * the wrap flag chooses between returning the bare output stream and the combo of stream and final
 * state.
 */
package com.ibm.xylem.instructions;

import org.apache.bcel.generic.ArrayType;
import org.apache.bcel.generic.BasicType;
import org.apache.bcel.generic.BranchInstruction;
import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.ObjectType;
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
import com.ibm.xylem.codegen.CodeGenerationOptUtils;
import com.ibm.xylem.codegen.CodeGenerationOptimizationStyle;
import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.IStreamInADTOptimizationInstruction;
import com.ibm.xylem.codegen.IStreamOptimizationInstruction;
import com.ibm.xylem.codegen.StreamInADTOptimizationStyle;
import com.ibm.xylem.codegen.StreamOptimizationStyle;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.codegen.bcel.SwitchBuilder;
import com.ibm.xylem.codegen.fcg.iface.FcgCodeGen;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgAttrs;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgClassReferenceType;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgInstructionList;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgObjectType;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgVariable;
import com.ibm.xylem.interpreter.AbstractDataObject;
import com.ibm.xylem.interpreter.CharArrayWriterStream;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.interpreter.IAppendableStream;
import com.ibm.xylem.interpreter.IStream;
import com.ibm.xylem.interpreter.ListStream;
import com.ibm.xylem.optimizers.partialeval.LetChainManager;
import com.ibm.xylem.res.XylemMsg;
import com.ibm.xylem.types.AbstractDataType;
import com.ibm.xylem.types.CharType;
import com.ibm.xylem.types.ICollectionType;
import com.ibm.xylem.types.IntType;
import com.ibm.xylem.types.NamedType;
import com.ibm.xylem.types.StreamType;
import com.ibm.xylem.types.TypeVariable;
import com.ibm.xylem.utils.XylemError;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AutomatonInstruction extends com.ibm.xylem.Instruction implements IStreamInADTOptimizationInstruction, IStreamOptimizationInstruction, ISpecialForm {
  /**
   * The collection the loop walks; it is evaluated once and iterated element by element, and its
   * type must unify with m_collectionType.
   */
  protected Instruction m_source;
  /**
   * Element type of the source. It stays a fresh TypeVariable until the collection type is known.
   * Cloning, renaming and printing test instanceof TypeVariable here to decide whether the
   * collection type is passed on.
   */
  protected Type m_varType;
  /**
   * Type of the source collection, or null when not yet known. typeCheck derives it from
   * m_varType, typeCheckReduced from the source's resolved type, and the code generators fall back
   * to the tracker when it is null.
   */
  protected Type m_collectionType;
  /**
   * Matches keyed by state. The interpreter tries them in array order and stops at the first that
   * fits. The code generators read the kind of m_matches[0] and cast every match to that kind in
   * the deconstruction case, so all matches must be of that kind.
   */
  public Match[] m_matches;
  /**
   * Default handler, evaluated with the element and current state bound, returning a state combo.
   * When null, an element that fits no match throws at run time.
   */
  protected Instruction m_default;
  protected Instruction m_initialState;
  /**
   * Named data type whose first constructor takes the output stream and the int next state; it is
   * also the result type when m_wrapResult is set.
   */
  protected Type m_stateComboType;
  
  /**
   * Bindings of the default handler for the state (int) and the element (element type), plus the
   * optional loop index (int). Each exists only when its name was given.
   */
  protected Binding m_defaultStateBinding;
  protected Binding m_defaultElementBinding;
  protected Binding m_loopIndexBinding;
  
  /**
   * When true, the instruction yields the combo of output stream and final state; when false, it
   * yields the output stream alone.
   */
  protected boolean m_wrapResult;

  /**
   * Leaves every field unset; read is the method in this class that fills them.
   */
  public AutomatonInstruction () {
  }
  
  /**
   * Builds an automaton whose collection type is not known yet. The element type becomes a fresh
   * type variable, and the default element binding is typed with it so type checking can unify it
   * later. Each binding is created only for a non-null name, and the state and loop-index bindings
   * are typed int.
   */
  public AutomatonInstruction (Instruction source,
                               Instruction initialState,
                               Match[] matches,
                               Instruction _default,
                               Type stateComboType,
                               Object identifier1,
                               Object identifier2,
                               Object livn,
                               boolean _wrapResult) {
    m_source = source;
    m_initialState = initialState;
    m_matches = matches;
    m_default = _default;
    m_stateComboType = stateComboType;
    if (livn != null) {
      m_loopIndexBinding = new Binding(livn, IntType.s_intType, this);
    }
    if (identifier1 != null) {
      m_defaultStateBinding = new Binding(identifier1, IntType.s_intType, this);
    }
    m_wrapResult = _wrapResult;
    m_varType = new TypeVariable();
    if (identifier2 != null) {
      m_defaultElementBinding= new Binding(identifier2, m_varType, this);
    }
  }
  
  /**
   * Builds an automaton with a known collection type. The element type is taken from it, so the
   * default element binding is fully typed from the start. The argument must be both an
   * ICollectionType and a Type, since it is cast to Type for storage.
   */
  public AutomatonInstruction (Instruction source,
                               Instruction initialState,
                               Match[] matches,
                               Instruction _default,
                               Type stateComboType,
                               Object identifier1,
                               Object identifier2,
                               Object livn,
                               boolean _wrapResult,
                               ICollectionType collectionType) {
    m_source = source;
    m_initialState = initialState;
    m_matches = matches;
    m_default = _default;
    m_stateComboType = stateComboType;
    if (livn != null) {
      m_loopIndexBinding = new Binding(livn, IntType.s_intType, this);
    }
    if (identifier1 != null) {
      m_defaultStateBinding = new Binding(identifier1, IntType.s_intType, this);
    }
    m_wrapResult = _wrapResult;
    m_collectionType = (Type) collectionType;
    m_varType = collectionType.getElementType();
    if (identifier2 != null) {
      m_defaultElementBinding= new Binding(identifier2, m_varType, this);
    }
  }
  
  /**
   * Returns the automaton to the untyped form. The next typeCheck then rebuilds m_collectionType
   * from a fresh element variable instead of keeping a previously resolved type.
   */
  public void resetCollectionType() {
    m_collectionType = null;
    m_varType = new TypeVariable();
  }
  
  /**
   * Replaces only the collection type; m_varType keeps its current value.
   */
  public void setCollectionType (Type collectionType) {
    m_collectionType = (Type) collectionType;
  }
  
  /**
   * Resolves the combo type to a NamedType, then to its data type, and returns constructor 0. It
   * casts without checking, so the combo type must resolve to a NamedType; typeCheck checks this
   * before using it.
   */
  public AbstractDataType.Constructor getStateComboConstructor (TypeEnvironment env) {
    return ((NamedType)
            getStateComboType ().resolveType (env)).
      resolveNameToADT (env).m_constructors[0];
  }

  public Type getStateComboType() {
    return m_stateComboType;
  }

  public boolean getWrapResult() {
    return m_wrapResult;
  }

  public void setWrapResult(boolean wrapResult) {
    m_wrapResult = wrapResult;
  }

  public Instruction getSource() {
    return m_source;
  }
  
  public Instruction getInitialState() {
    return m_initialState;
  }
  
  /**
   * Collects the distinct states that have at least one match. Duplicate states collapse in the
   * set, and a state handled only by the default handler does not appear.
   */
  public Set getKnownStates() {
    HashSet result = new HashSet();
    
    for (int i = 0; i < m_matches.length; i++)
      result.add(new Integer(m_matches[i].m_currentState));
    
    return result;
  }

  /**
   * Element type of the output: the combo constructor's first parameter is the output collection,
   * and its element type is returned.
   */
  public Type getResultElementType (TypeEnvironment tenv) {
    return ((ICollectionType)
            getStateComboConstructor (tenv).m_parameters[0].
            getBindingType().resolveType(tenv)).getElementType();
  }
  
  public void setInitialState (Instruction initialState) {
    m_initialState = initialState;
  }
  
  public void setSource (Instruction source) {
    m_source = source;
  }
  
  /**
   * Counts the source, the initial state, a handler and a next state per match, and the default
   * when present. For example, three matches with a default give 3 + 3 * 2 = 9 children.
   */
  public int getChildInstructionCount()
  {
    return (m_default == null ? 2 : 3) + m_matches.length * 2;
  }
  
  /**
   * Child order is: default (only when present) at 0, then source, initial state, then
   * handler/next-state pairs. For example, with a default, which = 5 becomes 4, index 2 is even,
   * so the result is m_matches[1].m_handler. The shift must match setChildInstruction and
   * getChildInstructionBindings.
   */
  public Instruction getChildInstruction(int which)
  {
    if (m_default != null) {
      if (which == 0) {
        return m_default;
      }
      else {
        which--;
      }
    }
    switch (which) {
      case 0: {
        return m_source;
      }
      case 1: {
        return m_initialState;
      }
      default:  {
        int index = which - 2;
        return (index % 2 == 0
                ? m_matches[index / 2].m_handler
                : m_matches[index / 2].m_nextState);
      }
    }
  }
  
  /**
   * Mirrors getChildInstruction's layout. With a default present, index 0 replaces it and every
   * other index shifts down by one before the switch.
   */
  public void setChildInstruction(int which, Instruction newChild)
  {
    if (m_default != null) {
      if (which == 0) {
        m_default = newChild;
        return;
      }
      else {
        which--;
      }
    }
    
    switch (which) {
      case 0: {
        m_source = newChild;
        break;
      }
      case 1: {
        m_initialState = newChild;
        break;
      }
      default:  {
        int index = which - 2;
        if (index % 2 == 0) {
          m_matches[index / 2].m_handler = newChild;
        }
        else {
          m_matches[index / 2].m_nextState = newChild;
        }
      }
    }
  }  
  /**
   * Deep copy with fresh type information. Children and matches are cloned, and bindings are
   * rebuilt from their names only, so the copy starts with new untyped bindings. The combo type
   * object is shared, not cloned. The constructor passes the collection type only when the element
   * type is already concrete.
   */
  public Instruction cloneWithoutTypeInformation() {
    Match[] newMatches = new Match[m_matches.length];
    
    for (int i = 0; i < newMatches.length; ++i) {
      newMatches[i] = m_matches[i].cloneWithoutTypeInformation();
    }
    
    if (m_varType instanceof TypeVariable) {
      return new AutomatonInstruction
        (m_source.cloneWithoutTypeInformation(),
         m_initialState.cloneWithoutTypeInformation(),
         newMatches,
         m_default == null ? null : m_default.cloneWithoutTypeInformation(),
         getStateComboType(),
         m_defaultStateBinding == null ? null : m_defaultStateBinding.getName(),
         m_defaultElementBinding == null ? null : m_defaultElementBinding.getName(),
         m_loopIndexBinding == null ? null : m_loopIndexBinding.getName(),
         m_wrapResult);
    }
    
    return new AutomatonInstruction
      (m_source.cloneWithoutTypeInformation(),
       m_initialState.cloneWithoutTypeInformation(),
       newMatches,
       m_default == null ? null : m_default.cloneWithoutTypeInformation(),
       getStateComboType(),
       m_defaultStateBinding == null ? null : m_defaultStateBinding.getName(),
       m_defaultElementBinding == null ? null : m_defaultElementBinding.getName(),
       m_loopIndexBinding == null ? null : m_loopIndexBinding.getName(),
       m_wrapResult,
       (ICollectionType) m_collectionType);
  }

  /**
   * Copy that shares every child instruction with the original. Only the match objects and the
   * bindings are new, since the constructors rebuild bindings from names.
   */
  public Instruction cloneShallow () {
    Match[] newMatches = new Match[m_matches.length];
    
    for (int i = 0; i < newMatches.length; ++i) {
      newMatches[i] = m_matches[i].cloneShallow();
    }
    
    if (m_varType instanceof TypeVariable) {
      return new AutomatonInstruction
        (m_source,
         m_initialState,
         newMatches,
         m_default,
         getStateComboType(),
         m_defaultStateBinding == null ? null : m_defaultStateBinding.getName(),
         m_defaultElementBinding == null ? null : m_defaultElementBinding.getName(),
         m_loopIndexBinding == null ? null : m_loopIndexBinding.getName(),
         m_wrapResult);
    }
    
    return new AutomatonInstruction
      (m_source,
       m_initialState,
       newMatches,
       m_default,
       getStateComboType(),
       m_defaultStateBinding == null ? null : m_defaultStateBinding.getName(),
       m_defaultElementBinding == null ? null : m_defaultElementBinding.getName(),
       m_loopIndexBinding == null ? null : m_loopIndexBinding.getName(),
       m_wrapResult,
       (ICollectionType) m_collectionType);
  }
  
  /**
   * Type checks the automaton and returns either the combo type or the output stream type.
   * doDefaultTypeCheck runs first, then the source. All match handlers are unified with one shared
   * type, which must equal the combo's first field. Every match pattern type is unified with the
   * element type. The default handler's result is unified with the combo type. The initial state
   * and the combo's second field must both be int.
   */
  public Type typeCheck(TypeEnvironment tenv, BindingEnvironment venv,
                        LinkedList scc) throws TypeCheckException {
    doDefaultTypeCheck (tenv, venv, scc);
    
    Type sourceType = m_source.typeCheck(tenv, venv, scc);
    // With an unknown element type, the collection is taken to be the stream type of that
    // variable, so the source must type as a stream of it.
    if (m_varType instanceof TypeVariable) {
      m_collectionType = ((TypeVariable) m_varType).getStreamType();
    }

    // The loop index is visible to match handlers, next states and the default, but not to the
    // source or the initial state, which are checked in the outer environment.
    BindingEnvironment possiblyExtend = venv;
    if(m_loopIndexBinding != null) {
      possiblyExtend = new BindingEnvironment(venv, m_loopIndexBinding);
    }
    
    tenv.unify(m_collectionType, sourceType, this);
    
    // Collects the type every match handler produces; it is tied to the combo's output field
    // below.
    Type otherVarType = new TypeVariable();
    for (int i = 0; i < m_matches.length; ++i) {
      Match match = m_matches[i];
      // The wildcard match reads its element type from the source's cached type, so it needs the
      // source, which was type checked above, before its own check runs.
      if(match instanceof LiteralWildcardMatch) {
        ((LiteralWildcardMatch) match).m_source = m_source;
      }
      tenv.unify(otherVarType,
                 match.doTypeCheck(tenv, possiblyExtend, scc),
                 this);
      tenv.unify(match.getType(tenv), m_varType, this);
    }
    
    // The default handler sees its state and element bindings on top of the loop index, and must
    // itself produce a value of the combo type.
    if (m_default != null) {
      BindingEnvironment bienv = new BindingEnvironment(possiblyExtend);
      bienv.setVariableBinding(m_defaultStateBinding);
      bienv.setVariableBinding(m_defaultElementBinding);
      tenv.unify(m_stateComboType,
                 m_default.typeCheck(tenv, bienv, scc),
                 this);
    }
    
    // The initial state is checked without the loop index binding and must be int.
    tenv.unify(m_initialState.typeCheck(tenv, venv, scc),
               IntType.s_intType,
               this);

    // The state type must be a data type whose first constructor holds the output and the state.
    if (!(m_stateComboType.resolveType(tenv) instanceof NamedType) || getStateComboConstructor(tenv).m_parameters.length != 2)
      throw new TypeCheckException(XylemMsg.createXylemMessage("ERR_SYSTEM",
          "the state type of an automaton must be a data type of output and state, found " + m_stateComboType.prettyPrint()), this);

    // Handlers append to the output stream, so their type must equal the combo's first field. For
    // example, handlers typing as a char stream make field 0 a char stream.
    tenv.unify(getStateComboConstructor(tenv).m_parameters[0].getBindingType(),
               otherVarType,
               this);

    // The combo's second field carries the next state, so it must be int.
    tenv.unify(IntType.s_intType,
               getStateComboConstructor(tenv).m_parameters[1].getBindingType(),
               this);

    // With wrapping, the result is the whole combo; otherwise it is only field 0, the output
    // stream.
    if (m_wrapResult) {
      return setCachedType(m_stateComboType);
    }
    return
      setCachedType
        (getStateComboConstructor(tenv).m_parameters[0].getBindingType());
  }
  
  /**
   * Gives the same answer as the end of typeCheck without unifying anything, so it is only
   * meaningful once typeCheck has resolved the combo type.
   */
  public Type getType(TypeEnvironment tenv,
                      BindingEnvironment bienv) {

    return m_wrapResult ? m_stateComboType :
      getStateComboConstructor(tenv).m_parameters[0].getBindingType();
  }
  
  public Instruction getDefaultHandler() {
    return m_default;
  }
  
  public void setDefaultHandler(Instruction handler) {
    m_default = handler;
  }

  /**
   * Entry for ordinary source generation. It passes a null stream so the worker creates and
   * compacts its own output stream, with no unwrapped binding and the object form of the result.
   */
  public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper helper,
                                            CodeGenerationTracker tracker,
                                            String stateVar,
                                            boolean isTail) {
    return generateCodeBasedOnDataFlow(helper, tracker, null, null, false);
  }

  /**
   * Entry for ordinary bytecode generation. A null stream makes the worker allocate its own output
   * stream and leave the result on the operand stack.
   */
  public void generateCode(BCELCodeGenerationHelper helper,
                           CodeGenerationTracker tracker,
                           String stateVar,
                           InstructionHandle handle,
                           InstructionListBuilder ilb) {
    generateCode(helper, tracker, ilb, null, null, false);
  }

  /**
   * Emits JVM bytecode for the loop. The state lives in an int register, and the loop body is an
   * outer switch on that register. Each state case holds an inner switch on the constructor tag or
   * literal value. Literal tests that fail branch onward to the next clause of the same
   * constructor, and the last failure falls into the else arm. That arm runs the default handler
   * or throws. When stream is non-null, output goes into the caller's stream registers and no
   * compaction or result loading happens here.
   */
  protected void generateCode(BCELCodeGenerationHelper helper,
                              CodeGenerationTracker tracker,
                              InstructionListBuilder ilb,
                              int[] stream,
                              Binding notWrapped,
                              boolean canObjectless) {
    TypeEnvironment tenv = tracker.m_typeEnvironment;

    ICollectionType collectionType;
    // A collection type recorded by type checking is used directly; otherwise the tracker resolves
    // the source's type.
    if (m_collectionType != null) {
      collectionType = (ICollectionType) m_collectionType;
    }
    else {
      collectionType = (ICollectionType) tracker.resolveType(m_source);
    }

    // Generate the assignment gunk to store the free bindings
    tracker.generateFreeBindings (this, helper, ilb, null);

    // Should assert: stateComboType is an alias of a named type
    AbstractDataType.Constructor constructor =
      getStateComboConstructor(tenv);

    // Despite its name, this is the output stream type (the combo's first field), cast to
    // StreamType wherever a stream is created or filled.
    Type resultElementType =
      constructor.m_parameters[0].getBindingType();

    // A caller-supplied stream means the caller owns it, so this method neither creates nor
    // compacts it. The stream is created with an initial capacity of 128.
    boolean weOwnStream = stream == null;
    if (stream == null) {
      stream = 
	StreamType.generateCreateStream
	(ilb, 128, (StreamType) resultElementType, helper, tracker);
    }

    // The initial state is evaluated onto the stack and stored in a fresh int register before the
    // loop starts, so the loop reads and rewrites only that register.
    tracker.generateConventionally
      (m_initialState, helper, null, ilb);

    final int stateReg = tracker.allocateRegister();
    ilb.appendIStore(stateReg);
    
    // The index register is exposed only when the body actually uses the binding; otherwise the
    // loop state's index variable is ignored.
    final boolean storeLoopIndex = 
      m_loopIndexBinding != null && tracker.isBindingUsed (m_loopIndexBinding);
    ICollectionType.BCELLoopState loopState = 
        collectionType.generateLoopStart 
        (helper, m_source, tracker, ilb);

    // A cloned tracker keeps the loop index binding visible only inside the loop body, not to the
    // code emitted after the loop.
    CodeGenerationTracker bodyTracker = tracker;
    if (storeLoopIndex) {
      bodyTracker = tracker.cloneBranch();
      bodyTracker.registerExtantBinding
        (m_loopIndexBinding,
         loopState.m_indexVar,
         BasicType.INT);
    }
    
    // Switch on the state
    ilb.appendILoad(stateReg);
    // The switch is sized by the match count, an upper bound on the number of distinct states.
    SwitchBuilder sb = new SwitchBuilder(ilb, m_matches.length);
    // Records states already emitted, so a state shared by several matches gets exactly one case;
    // the inner loops then gather all matches of that state.
    HashSet states = new HashSet();
    for (int i = 0; i < m_matches.length; ++i) {
      Match hostMatch = m_matches[i];
      int currentState = hostMatch.m_currentState;
      if (!states.contains(new Integer(currentState))) {
        states.add(new Integer(currentState));
        sb.startTest(currentState);
        boolean elseClauseFinished = false;
        SwitchBuilder adtSB = null;
        // literal slots that differ in the last alternative of a constructor go to the else arm
        List unmatched = new ArrayList();
        // The pattern kind is taken from the first match. In this branch every match of the
        // automaton is cast to DeconstructionMatch.
        if (m_matches[0] instanceof DeconstructionMatch) {
          // Group by constructors
          Map matchGroups = new HashMap();
          for (int j = 0; j < m_matches.length; ++j) {
            DeconstructionMatch match = (DeconstructionMatch) m_matches[j];
            if (match.m_currentState == currentState) {
              if (matchGroups.containsKey(match.m_constructor.getName())) {
                ((List) matchGroups.get(match.m_constructor.getName())).
                  add(match);
              }
              else {
                List matches = new LinkedList();
                matches.add(match);
                matchGroups.put(match.m_constructor.getName(), matches);
              }
            }
          }
          
          // All deconstruction matches are taken to share the data type of the first match's
          // constructor, which supplies the tag used by the inner switch.
          AbstractDataType adt =
            ((DeconstructionMatch) m_matches[0]).
            m_constructor.getAbstractDataType();

          // Loads the current element and turns it into its constructor tag for the inner switch.
          ilb.appendALoad
            (loopState.m_elementVar);
          adt.generateConstructorTypeDeconstructionCode
            (helper, ilb);
          adtSB = new SwitchBuilder(ilb, matchGroups.size());

          for (Iterator targets = matchGroups.keySet().iterator();
               targets.hasNext();) {
            Iterator matches = ((List) matchGroups.get(targets.next())).iterator();
            // jumps holds the mismatch branches of the previous alternative in this group. Each
            // new alternative starts with a NOP that those branches are pointed at, so a failed
            // literal test falls through to the next alternative.
            boolean firstCaseClause = true;
            ArrayList jumps = new ArrayList();
            ArrayList endJumps = new ArrayList();

            while (matches.hasNext()) {
              DeconstructionMatch match =
                (DeconstructionMatch) matches.next();
              
              if (firstCaseClause == true) {
                firstCaseClause = false;
                adtSB.startTest(match.m_constructor.getIndex());
              }
              else {
                InstructionHandle clauseStart =
                  ilb.appendNOP();
                for (Iterator jumpsForThis = jumps.iterator();
                     jumpsForThis.hasNext();) {
                  ((BranchInstruction) jumpsForThis.next()).
                    setTarget(clauseStart);
                }
                jumps.clear();
              }
              
              // Adds one compare-and-branch per literal slot; each branch is taken when that slot
              // differs from the literal.
              jumps.addAll
                (match.addIfMatchesLiterals
                 (helper, bodyTracker, loopState.m_elementVar, ilb));
              // Binds the binding slots from the element's fields for the handler, then appends
              // the handler's output to the stream.
              adt.generateConstructorDeconstructionCodeForSome
                (helper, loopState.m_elementVar, bodyTracker,
                 match.getBindings(), match.m_constructor,
                 null, notWrapped, ilb, match.getWhichAreBindings()).
                generateAddToStream
                (match.m_handler, stream, ilb, 
                 (StreamType) resultElementType, 
                 helper, null);
              // The next state is computed in its own tracker branch and stored back into the
              // state register. The goto skips the remaining alternatives of the group.
              match.m_nextState.generateCode
                (helper, bodyTracker.cloneBranch(), null, null, ilb);
              ilb.appendIStore(stateReg);
              endJumps.add(ilb.appendGoto());
            }

            // Mismatch branches of the group's last alternative have nowhere else to go, so they
            // are handed to the else arm via unmatched.
            unmatched.addAll(jumps);
            // Common exit of the constructor group; every successful alternative's goto lands here
            // before the case ends.
            InstructionHandle clauseStart =
              ilb.appendNOP();
            for (Iterator jumpsForThis = endJumps.iterator();
                 jumpsForThis.hasNext();) {
              ((BranchInstruction) jumpsForThis.next()).
                setTarget(clauseStart);
            }

            adtSB.endTest();
          }
        }
        else if ((m_matches[0] instanceof LiteralMatch) ||
                 (m_matches[0] instanceof LiteralWildcardMatch)) {
          // Literal and wildcard matches switch directly on the element's value, loaded with the
          // element type's own load instruction.
          ilb.appendLoad
            (collectionType.getElementType(), loopState.m_elementVar);
          adtSB = new SwitchBuilder(ilb, 2);
          for (int j = 0; j < m_matches.length; ++j) {
            // Only the first wildcard match for this state becomes the else arm;
            // elseClauseFinished makes later wildcards for the same state produce no code.
            if (m_matches[j] instanceof LiteralWildcardMatch) {
              LiteralWildcardMatch match =
                (LiteralWildcardMatch) m_matches[j];
              if (match.m_currentState == currentState) {
                if (!elseClauseFinished) {
                  elseClauseFinished = true;
                  adtSB.startElse();
                  CodeGenerationTracker newTracker =
                    bodyTracker.cloneBranch();
                  // The wildcard binding is mapped to the element register itself, typed with the
                  // element's implementation type, so the handler reads the element without a
                  // copy.
                  newTracker.registerExtantBinding
                    (match.m_binding, loopState.m_elementVar,
                     collectionType.getElementType().getImplementationType(helper));
                  newTracker.generateAddToStream
                    (match.m_handler, stream, ilb, 
                     (StreamType) resultElementType, helper, null);
                  match.m_nextState.generateCode
                    (helper, bodyTracker.cloneBranch(), null, null, ilb);
                  ilb.appendIStore(stateReg);
                  adtSB.endElse();
                }
              }
            }
            else {
              LiteralMatch match = (LiteralMatch) m_matches[j];
              if (match.m_currentState == currentState) {
                // Each literal match for this state becomes a case keyed by its literal's value.
                adtSB.startTest(match.m_literal.getValue());
                bodyTracker.cloneBranch().generateAddToStream
                  (match.m_handler, stream, ilb, 
                   (StreamType) resultElementType, helper, null);
                match.m_nextState.generateCode
                  (helper, bodyTracker.cloneBranch(), null, null, ilb);
                ilb.appendIStore(stateReg);
                adtSB.endTest();
              }
            }
          }
        }

        // Without a wildcard, the else arm handles elements that fit no case, plus literal
        // mismatches gathered in unmatched; it runs the default handler or throws.
        if (!elseClauseFinished) {
          adtSB.startElse();
          InstructionHandle elseStart = ilb.appendNOP();
          for (Iterator u = unmatched.iterator(); u.hasNext();) {
            ((BranchInstruction) u.next()).setTarget(elseStart);
          }
          
          if (m_default != null) {
            boolean isObjectless = false;
            CodeGenerationTracker newTracker = bodyTracker.cloneBranch ();
            newTracker.registerExtantBinding
              (m_defaultStateBinding, stateReg, BasicType.INT);
            newTracker.registerExtantBinding
              (m_defaultElementBinding, loopState.m_elementVar, 
               collectionType.getElementType().getImplementationType(helper));
            int resultReg;
            // When the default supports the stream-in-ADT style, it writes straight into the
            // output stream. In the objectless form it leaves only the next state on the stack;
            // otherwise it leaves a combo object, which is stored for the field read below.
            if (m_default.supportsCodeGenerationOptimization
                (StreamInADTOptimizationStyle.s_streamInADTOptimizationStyle,
                 bodyTracker.m_typeEnvironment, bodyTracker.m_bindingEnvironment)) {
              isObjectless = (((IStreamInADTOptimizationInstruction) m_default).
                              canGenerateObjectless (bodyTracker.m_typeEnvironment));
              ((IStreamInADTOptimizationInstruction) m_default).
                generateCode
                (helper, stream, constructor.m_parameters[0], newTracker, 
                 isObjectless, null, ilb);
              if (!isObjectless) {
                resultReg = newTracker.allocateRegister();
                ilb.appendAStore(resultReg);
              }
              else {
                resultReg = -1;
              }
            }
            else {
              // The plain default leaves a combo object. DUP keeps a copy in resultReg while field
              // 0, the default's output, is appended element by element to the stream. The length
              // hint comes from getStreamLength.
              resultReg = newTracker.allocateRegister();
              m_default.generateCode
                (helper, newTracker, null, null, ilb);
              int length =
                CodeGenerationOptUtils.getStreamLength(m_default, bodyTracker.m_bindingEnvironment);
              ilb.appendDUP();
              ilb.appendAStore(resultReg);
              ilb.appendGetField(constructor, 0, helper);
              StreamType.generateAddMultipleElementsToStream
                (helper, stream, ilb, 
                 (StreamType) resultElementType,
                 bodyTracker, -1, length);
            }
            
            // Both paths end by putting the new state into the state register: directly in the
            // objectless form, or from field 1 of the stored combo.
            if (isObjectless) {
              ilb.appendIStore(stateReg);
            }
            else {
              ilb.appendALoad(resultReg);
              ilb.appendGetField(constructor, 1, helper);
              ilb.appendIStore(stateReg);
            }
          }
          else {
            ilb.appendThrowRuntimeSystemError("No match in automaton");
          }
          adtSB.endElse();
        }
        
        sb.endTest();
      }
    }
    
    // The outer else covers states with no match at all. The element then goes to the default
    // handler, which gets the state and element bindings just as in the inner else arms.
    sb.startElse();
    
    if (m_default != null) {
      boolean isObjectless = false;
      CodeGenerationTracker newTracker = bodyTracker.cloneBranch ();
      newTracker.registerExtantBinding
        (m_defaultStateBinding, stateReg, BasicType.INT);
      newTracker.registerExtantBinding
        (m_defaultElementBinding, loopState.m_elementVar,
         collectionType.getElementType().getImplementationType(helper));
      int resultReg;
      if (m_default.supportsCodeGenerationOptimization
          (StreamInADTOptimizationStyle.s_streamInADTOptimizationStyle,
           bodyTracker.m_typeEnvironment, bodyTracker.m_bindingEnvironment)) {
        isObjectless = (((IStreamInADTOptimizationInstruction) m_default).
                        canGenerateObjectless (bodyTracker.m_typeEnvironment));
        ((IStreamInADTOptimizationInstruction) m_default).
          generateCode
          (helper, stream, constructor.m_parameters[0], newTracker, 
           isObjectless, null, ilb);
        if (!isObjectless) {
          resultReg = newTracker.allocateRegister();
          ilb.appendAStore(resultReg);
        }
        else {
          resultReg = -1;
        }
      }
      else {
        resultReg = newTracker.allocateRegister();
        m_default.generateCode
          (helper, newTracker, null, null, ilb);
        ilb.appendDUP();
        ilb.appendAStore(resultReg);
        ilb.appendGetField(constructor, 0, helper);
        StreamType.generateAddMultipleElementsToStream
          (helper, stream, ilb, 
           (StreamType) resultElementType, bodyTracker, -1);
      }
      

      if (isObjectless) {
        ilb.appendIStore(stateReg);
      }
      else {
        ilb.appendALoad(resultReg);
        ilb.appendGetField(constructor, 1, helper);
        ilb.appendIStore(stateReg);
      }
    }
    else {
      ilb.appendThrowRuntimeSystemError("");
    }
    
    sb.endElse();
    
    // Closes the loop over the source; bodyTracker is passed so a registered loop index register
    // is known to the loop end.
    collectionType.generateLoopEnd
      (helper, loopState, bodyTracker, ilb);
    
    // An owned stream is trimmed and its reference stored back in stream[0], where the result code
    // below loads it from.
    if (weOwnStream) {
      StreamType.generateCompactStream
        (stream, ilb, (StreamType) resultElementType, helper, tracker);
      ilb.appendAStore(stream[0]);
    }

    // Unwrapped result: an owned stream's reference is left on the stack; a borrowed stream
    // already holds the output, so nothing is pushed.
    if (! m_wrapResult) {
      if (weOwnStream) {
        ilb.appendALoad (stream[0]);
      }
      if (!weOwnStream && notWrapped == null) {
        return;
      }
    }
    else {
      // Objectless wrapping leaves only the final state; the caller's stream already holds the
      // output. Otherwise a new combo is built from the stream reference and the state, using a
      // (stream type, int) constructor.
      if (canObjectless) {
        ilb.appendILoad(stateReg);
      }
      else {
        String stateComboClassName =
          ((ObjectType) getStateComboType(). getImplementationType(helper)).getClassName();
        ilb.appendNew(stateComboClassName);
        ilb.appendDUP();
        ilb.appendALoad(stream[0]);
        ilb.appendILoad(stateReg);
        
        ilb.appendInvokeConstructor
          (stateComboClassName,
           new org.apache.bcel.generic.Type[] {
             resultElementType.getImplementationType(helper),
             BasicType.INT});
      }
    }
  }

  /**
   * Emits FCG code for the loop with its own output stream. The state lives in a named variable
   * initialised from the initial state. The loop index, when used, is a separate counter bumped
   * after each element's switch. Inside each constructor case, a boolean flag records whether an
   * alternative has taken the element, so later alternatives and the default are skipped. The
   * result is the compacted stream, or a combo built from stream and state when wrapped.
   */
  public FcgType generateCode (
                               FcgCodeGen    fcgCodeGen,
                               CodeGenerationTracker tracker,
                               String  stateVar,
                               boolean tailPosition,
                               FcgInstructionList fcgInstructionList)
  {
    TypeEnvironment tenv = tracker.m_typeEnvironment;

    ICollectionType collectionType;
    if (m_collectionType != null) {
      collectionType = (ICollectionType) m_collectionType;
    }
    else {
      collectionType = (ICollectionType) tracker.resolveType(m_source);
    }
    FcgType variableType =
      collectionType.getElementType().getFCGType(fcgCodeGen);

    // Generate the assignment gunk to store the free bindings
    tracker.generateFreeBindings (this, fcgCodeGen, fcgInstructionList, null, tailPosition);

    // The output stream's variable name is generated from stateVar, then declared with the output
    // stream type and created with an initial capacity of 128.
    String outputStream = fcgCodeGen.generateNewLocalVariableName (stateVar);

    // Should assert: stateComboType is an alias of a named type
    AbstractDataType.Constructor constructor =
      getStateComboConstructor(tenv);

    StreamType resultElementType = (StreamType)
      constructor.m_parameters[0].getBindingType();

    fcgInstructionList.defineVar(FcgAttrs.NONE, 
			resultElementType.getFCGType(fcgCodeGen),
			outputStream, false);
    StreamType.generateCreateStream
      (outputStream, 128, resultElementType, fcgCodeGen, fcgInstructionList);
    
    // a variable holding the current state, starting at the initial state
    String stateVarVar = fcgCodeGen.generateNewLocalVariableName () + "_automatonState";
    // Declares the state variable with the initial state's value as its initialiser; every
    // transition stores into this variable.
    FcgVariable stateReg = fcgInstructionList.defineVar
      (null, tracker.generateConventionally(m_initialState, fcgCodeGen, fcgInstructionList),
       stateVarVar, true);

    final boolean storeLoopIndex = 
      m_loopIndexBinding != null && tracker.isBindingUsed (m_loopIndexBinding);
    
    // The loop index counter starts at 0 and is incremented after the state switch, so the
    // handlers of the first element see 0.
    FcgVariable loopIndexVar = null;
    if (storeLoopIndex) {
      String livnName = fcgCodeGen.generateNewLocalVariableName ();
      fcgInstructionList.loadLiteral (0); 
      loopIndexVar = fcgInstructionList.defineVar
        (FcgAttrs.NONE, FcgType.INT, livnName, true);
    }
    
    FcgVariable loopState = collectionType.generateLoopStart
      (fcgCodeGen, fcgInstructionList, m_source, 
       variableType, 
       tracker);

    CodeGenerationTracker bodyTracker = tracker;
    if (storeLoopIndex) {
      bodyTracker = tracker.cloneBranch();
      bodyTracker.registerExtantBinding
        (m_loopIndexBinding,
         loopIndexVar.getName ());
    }
    
    // Switch on the state
    if (m_matches.length > 0) {
      fcgInstructionList.loadVar (stateReg);
      fcgInstructionList.beginSwitchStmt ();
    }
    HashSet states = new HashSet();
    for (int i = 0; i < m_matches.length; ++i) {
      Match hostMatch = m_matches[i];
      int currentState = hostMatch.m_currentState;
      if (!states.contains(new Integer(currentState))) {
        states.add(new Integer(currentState));
        fcgInstructionList.beginSwitchCaseBlock (currentState);
        boolean elseClauseFinished = false;
        String description= "";
        if (m_matches[0] instanceof DeconstructionMatch) {
          // Group by constructors
          Map matchGroups = new HashMap();
          for (int j = 0; j < m_matches.length; ++j) {
            DeconstructionMatch match = (DeconstructionMatch) m_matches[j];
            if (match.m_currentState == currentState) {
              if (matchGroups.containsKey(match.m_constructor.getName())) {
                ((List) matchGroups.get(match.m_constructor.getName())).
                  add(match);
              }
              else {
                List matches = new LinkedList();
                matches.add(match);
                matchGroups.put(match.m_constructor.getName(), matches);
              }
            }
          }
          
          AbstractDataType adt =
            ((DeconstructionMatch) m_matches[0]).
            m_constructor.getAbstractDataType();

          FcgVariable constrTypeExp = adt.generateConstructorTypeDeconstructionCode
            (fcgCodeGen, loopState, fcgInstructionList);
          // Builds source text of a string concatenation naming the element's constructor tag,
          // used as the exception message when nothing fits.
          description = "\"adt type='\" + " + constrTypeExp + " + \"'\"";
          fcgInstructionList.beginSwitchStmt ();

          for (Iterator targets = matchGroups.keySet().iterator();
               targets.hasNext();) {
            Iterator matches = ((List) matchGroups.get(targets.next())).iterator();
            boolean firstCaseClause = true;
            FcgVariable matched = null;

            while (matches.hasNext()) {
              DeconstructionMatch match =
                (DeconstructionMatch) matches.next();
              
              if (firstCaseClause == true) {
                fcgInstructionList.beginSwitchCaseBlock (match.m_constructor.getIndex());
                firstCaseClause = false;
                // whether a match of this constructor took the element (the first one does)
                fcgInstructionList.loadLiteral (false);
                matched = fcgInstructionList.defineVar
                  (FcgAttrs.NONE, FcgType.BOOLEAN, fcgCodeGen.generateNewLocalVariableName (), true);
              }

              // Each alternative runs only while no earlier one has matched: a guard on !matched
              // wraps the literal test.
              fcgInstructionList.loadVar (matched);
              fcgInstructionList.unaryOperationExpr (FcgInstructionList.OP_LOGICAL_NOT);
              fcgInstructionList.beginIf ();
              // addIfMatchesLiterals opens an if on the conjunction of the literal slot tests; the
              // two endIf calls below close it and the !matched guard.
              match.addIfMatchesLiterals
                (fcgCodeGen, bodyTracker, fcgInstructionList, loopState);
              adt.generateConstructorDeconstructionCodeForSome
                (fcgCodeGen, fcgInstructionList, loopState, bodyTracker,
                 match.getBindings(), match.m_constructor,
                 null, null, match.getWhichAreBindings()).
                generateAddToStream
                (match.m_handler, outputStream,  
                 resultElementType, 
                 fcgCodeGen, fcgInstructionList, false);
              match.m_nextState.generateCode
                (fcgCodeGen, bodyTracker.cloneBranch(), (String)null, false, fcgInstructionList);
              // Stores the next state, then sets the flag so the remaining alternatives and the
              // per-constructor default are skipped.
              fcgInstructionList.storeVarStmt (stateReg);
              fcgInstructionList.loadLiteral (true);
              fcgInstructionList.storeVarStmt (matched);
              fcgInstructionList.endIf ();
              fcgInstructionList.endIf ();
            }
            // the constructor fits but no literals of its matches do: the default takes the element
            if (m_default != null) {
              fcgInstructionList.loadVar (matched);
              fcgInstructionList.unaryOperationExpr (FcgInstructionList.OP_LOGICAL_NOT);
              fcgInstructionList.beginIf ();
              CodeGenerationTracker newTracker = bodyTracker.cloneBranch ();
              newTracker.registerExtantBinding (m_defaultStateBinding, stateVarVar);
              newTracker.registerExtantBinding (m_defaultElementBinding, loopState.getName ());
              generateDefaultCombo (fcgCodeGen, newTracker, fcgInstructionList, outputStream, resultElementType, constructor);
              fcgInstructionList.storeVarStmt (stateReg);
              fcgInstructionList.endIf ();
            }

            fcgInstructionList.endSwitchCaseBlock ();
          }
        }
        else if ((m_matches[0] instanceof LiteralMatch) ||
                 (m_matches[0] instanceof LiteralWildcardMatch)) {
          // Literal and wildcard matches switch on the element variable itself.
          fcgInstructionList.loadVar (loopState);
          fcgInstructionList.beginSwitchStmt ();
          for (int j = 0; j < m_matches.length; ++j) {
            if (m_matches[j] instanceof LiteralWildcardMatch) {
              LiteralWildcardMatch match =
                (LiteralWildcardMatch) m_matches[j];
              if (match.m_currentState == currentState) {
                if (!elseClauseFinished) {
                  elseClauseFinished = true;
                  fcgInstructionList.beginSwitchDefaultBlock();
                  CodeGenerationTracker newTracker =
                    bodyTracker.cloneBranch();
                  // The wildcard binding is mapped to the element variable's name, so its handler
                  // and next state read the current element.
                  newTracker.registerExtantBinding
                    (match.m_binding, loopState.getName ());
                  newTracker.generateAddToStream
                    (match.m_handler, outputStream,  
                     resultElementType, fcgCodeGen, fcgInstructionList, false);
                  match.m_nextState.generateCode
                    (fcgCodeGen, newTracker, (String)null, false, fcgInstructionList);
                  fcgInstructionList.storeVarStmt (stateReg);
                  fcgInstructionList.endSwitchDefaultBlock();
                }
              }
            }
            else {
              LiteralMatch match = (LiteralMatch) m_matches[j];
              if (match.m_currentState == currentState) {
                CodeGenerationTracker newTracker = bodyTracker.cloneBranch();
                // The literal emits its own case label, so the label's form follows the literal's
                // type.
                match.m_literal.generateBeginSwitchCase (fcgInstructionList);
                bodyTracker.cloneBranch().generateAddToStream
                  (match.m_handler, outputStream,  
                   resultElementType, fcgCodeGen, fcgInstructionList, false);
                match.m_nextState.generateCode
                  (fcgCodeGen, newTracker, (String) null, false, fcgInstructionList);
                fcgInstructionList.storeVarStmt (stateReg);
                fcgInstructionList.endSwitchCaseBlock();
              }
            }
          }
        }

        // Without a wildcard for this state, the inner switch gets a default block: the default
        // handler when present, otherwise a runtime exception carrying the description text.
        if (!elseClauseFinished) {
          fcgInstructionList.beginSwitchDefaultBlock();

          if (m_default != null) {
            CodeGenerationTracker newTracker = bodyTracker.cloneBranch ();
            newTracker.registerExtantBinding
              (m_defaultStateBinding, stateVarVar);
            newTracker.registerExtantBinding
              (m_defaultElementBinding, loopState.getName ());
            // The stream-in-ADT path is used only when the tracker has that optimisation enabled
            // and the default instruction supports it; otherwise the combo is built and unpacked
            // by generateDefaultCombo.
            if (bodyTracker.isStreamInADTOptimization() && m_default.supportsCodeGenerationOptimization
                (StreamInADTOptimizationStyle.s_streamInADTOptimizationStyle,
                 bodyTracker.m_typeEnvironment, bodyTracker.m_bindingEnvironment)) {
              boolean isObjectless = (((IStreamInADTOptimizationInstruction) m_default).
                              canGenerateObjectless (bodyTracker.m_typeEnvironment));
              ((IStreamInADTOptimizationInstruction) m_default).
                generateCode
                (fcgCodeGen, fcgInstructionList, outputStream, constructor.m_parameters[0], newTracker, 
                 isObjectless, false);
            } else {
              generateDefaultCombo (fcgCodeGen, newTracker, fcgInstructionList, outputStream, resultElementType, constructor);
            }

            fcgInstructionList.storeVarStmt (stateReg);
            fcgInstructionList.endSwitchDefaultBlock();
          } else {
            fcgInstructionList.loadLiteral(description);
            fcgInstructionList.createObjectExpr (FcgType.RUNTIME_EXCEPTION, 1);
            fcgInstructionList.throwObject ();
            fcgInstructionList.endSwitchDefaultBlock(false);
          }
        }
        // Closes the inner switch, then the case for this state.
        fcgInstructionList.endSwitchStatement ();
        fcgInstructionList.endSwitchCaseBlock();
      }
    }
    
    // The outer default block handles states with no matches. It only exists when a switch was
    // opened, which requires at least one match.
    if (m_matches.length > 0) {
      fcgInstructionList.beginSwitchDefaultBlock();
    }
    
    if (m_default != null) {
      CodeGenerationTracker newTracker = bodyTracker.cloneBranch ();
      newTracker.registerExtantBinding
        (m_defaultStateBinding, stateVarVar);
      newTracker.registerExtantBinding
        (m_defaultElementBinding, loopState.getName ());

      generateDefaultCombo (fcgCodeGen, newTracker, fcgInstructionList, outputStream, resultElementType, constructor);
      fcgInstructionList.storeVarStmt (stateReg);
            
      if (m_matches.length > 0) {
        fcgInstructionList.endSwitchDefaultBlock();
      }
    }
    else {
      fcgInstructionList.createObjectExpr (FcgType.RUNTIME_EXCEPTION, 0);
      fcgInstructionList.throwObject ();
      if (m_matches.length > 0) {
        fcgInstructionList.endSwitchDefaultBlock(false);
      }
    }
    if (m_matches.length > 0) {
      fcgInstructionList.endSwitchStatement ();
    }
    // The index advances after the state switch, so every handler of one element sees the same
    // index value.
    if (storeLoopIndex) {
      fcgInstructionList.incrementVarStmt (loopIndexVar);
    }
    
    collectionType.generateLoopEnd
      (fcgInstructionList, loopState);
    
    // This entry always owns its output stream, so it is always compacted before being loaded as
    // the result or as field 0 of the combo.
    StreamType.generateCompactStream
      (outputStream, resultElementType, fcgCodeGen, fcgInstructionList);
    fcgInstructionList.loadVar (outputStream);
    if (m_wrapResult) {
      // the state combo of the output and the final state
      fcgInstructionList.loadVar (stateReg);
      // Builds the combo from the two values just loaded (stream, then state) and reports the
      // combo's FCG type.
      return fcgInstructionList.createObjectExpr (getStateComboType().getFCGType(fcgCodeGen), 2);
    }
    return resultElementType.getFCGType(fcgCodeGen);
  }


  /**
   * Java / C++ source: the code of the otherwise handler for the element (it appends to the
   * output stream and sets the state), or the error when there is none.
   */
  private void generateDefaultHandler(DataFlowCodeGenerationHelper helper, CodeGenerationTracker bodyTracker,
                                      String stateVarVar, String elementVar, String outputStream,
                                      StreamType resultElementType, AbstractDataType.Constructor constructor,
                                      String description) {
    // With no default handler, the emitted code throws, using the description text as the message.
    if (m_default == null) {
      helper.append("throw new RuntimeException(" + description + ");\n");
      return;
    }
    CodeGenerationTracker newTracker = bodyTracker.cloneBranch();
    newTracker.registerExtantBinding(m_defaultStateBinding, stateVarVar);
    newTracker.registerExtantBinding(m_defaultElementBinding, elementVar);
    // The default's generated expression is a combo; its field 0 is appended to the output stream
    // and its field 1 becomes the new state. For example, a result variable named r yields r, the
    // helper's separator and the qualified field name.
    String result = m_default.generateCodeBasedOnDataFlow(helper, newTracker, null, false);
    StreamType.generateAddMultipleElementsToStream(helper, outputStream, resultElementType,
        result + helper.m_dot + constructor.getConstructorQualifiedFieldName(0, helper));
    helper.append(stateVarVar + " = " + result + helper.m_dot + constructor.getConstructorQualifiedFieldName(1, helper) + ";\n");
  }

  /**
   * Emits source text for the loop. stateVar, when given, names a stream owned by the caller that
   * receives the output directly. The state is an int local, and the body is a switch on it with
   * one case per distinct state. Inside each case, a nested switch on the constructor tag holds
   * if-blocks that assign the state and break, or a switch on the literal value. Returns the name
   * of the result variable, or null when the caller's stream is the whole result.
   */
  protected String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper helper,
                                               CodeGenerationTracker tracker,
                                               String stateVar,
                                               Binding notWrapped,
                                               boolean canObjectless) {
    TypeEnvironment tenv = tracker.m_typeEnvironment;

    ICollectionType collectionType;
    if (m_collectionType != null) {
      collectionType = (ICollectionType) m_collectionType;
    }
    else {
      collectionType = (ICollectionType) tracker.resolveType(m_source);
    }

    tracker.generateFreeBindings (this, helper);
    // The result variable's name is reserved up front; it is assigned only after the loop ends.
    String result = helper.generateNewLocalVariableName();
    String outputStream;
    // A caller-supplied stateVar is used as the stream name itself, and in that case the stream is
    // neither created nor compacted here.
    if (stateVar == null) {
      outputStream = helper.generateNewLocalVariableName();
    }
    else {
      outputStream = stateVar;
    }

    // Should assert: stateComboType is an alias of a named type
    AbstractDataType.Constructor constructor =
      getStateComboConstructor(tenv);

    Type resultElementType =
      constructor.m_parameters[0].getBindingType();

    if (stateVar == null) {
      StreamType.generateCreateStream
        (outputStream, 128, (StreamType) resultElementType, helper);
    }
    
    // The initial state is generated first, and its expression initialises a new int local that
    // all transitions assign.
    String inputState  = tracker.generateConventionally(m_initialState, helper);
    String stateVarVar = helper.generateNewLocalVariableName(); 
    helper.append(new StringBuffer().append("int ").append(stateVarVar).append(" = ").append(inputState).append(";\n").toString()); 
    final boolean storeLoopIndex = 
      m_loopIndexBinding != null && tracker.isBindingUsed (m_loopIndexBinding);
    
    String indexVar = null;
    // The index local is declared only when the body reads the loop index binding; it starts at 0
    // and is incremented after each element.
    if (storeLoopIndex) {
      indexVar = helper.generateNewLocalVariableName();
      helper.append(new StringBuffer().append("int ").append(indexVar).append(" = 0;\n").toString());
    }
    
    String elementVar = helper.generateNewLocalVariableName();
    // The collection type emits the loop header, puts each element into elementVar, and returns
    // the loop state name that generateDataFlowLoopEnd needs.
    String loopState = collectionType.generateDataFlowLoopStart 
      (helper, m_source, elementVar, tracker);
          
    CodeGenerationTracker bodyTracker = tracker;
    if (storeLoopIndex) {
      bodyTracker = tracker.cloneBranch();
      bodyTracker.registerExtantBinding
        (m_loopIndexBinding,
         indexVar);
    }
 
    // Switch on the state
    if (m_matches.length > 0) {
      // Opens the state switch only when there are matches; with none, the default code below
      // stands alone in the loop body.
      helper.append(new StringBuffer().append("switch (").append(stateVarVar).append(") { // automaton state\n").toString());
    }
    HashSet states = new HashSet();
    for (int i = 0; i < m_matches.length; ++i) {
      Match hostMatch = m_matches[i];
      int currentState = hostMatch.m_currentState;
      if (!states.contains(new Integer(currentState))) {
        states.add(new Integer(currentState));
        // One case label per distinct state; the states set keeps a state shared by several
        // matches from being labelled twice.
        helper.append(new StringBuffer().append("case ").append(currentState).append(": // the automaton state number\n").toString());
        
        boolean elseClauseFinished = false;
        String description= "";
        if (m_matches[0] instanceof DeconstructionMatch) {
          // Group by constructors
          Map matchGroups = new HashMap();
          for (int j = 0; j < m_matches.length; ++j) {
            DeconstructionMatch match = (DeconstructionMatch) m_matches[j];
            if (match.m_currentState == currentState) {
              if (matchGroups.containsKey(match.m_constructor.getName())) {
                ((List) matchGroups.get(match.m_constructor.getName())).
                  add(match);
              }
              else {
                List matches = new LinkedList();
                matches.add(match);
                matchGroups.put(match.m_constructor.getName(), matches);
              }
            }
          }
          
          AbstractDataType adt =
            ((DeconstructionMatch) m_matches[0]).
            m_constructor.getAbstractDataType();
          // The data type emits an expression for the element's constructor tag, which drives the
          // nested switch.
          String constrTypeExp = adt.generateConstructorTypeDeconstructionCode
            (helper, elementVar);
          // Source text for the error message. For example, a tag expression t becomes "adt
          // type='" + t + "'" in the generated throw.
          description = "\"adt type='\" + " + constrTypeExp + " + \"'\"";
          helper.append(new StringBuffer().append("switch (").append(constrTypeExp).append(") { // automaton ").append(adt.getName()).append("\n").toString());
                 
          for (Iterator targets = matchGroups.keySet().iterator();
               targets.hasNext();) {
            Iterator matches = ((List) matchGroups.get(targets.next())).iterator();
            boolean firstCaseClause = true;

            while (matches.hasNext()) {
              DeconstructionMatch match =
                (DeconstructionMatch) matches.next();
              
              // A constructor's case label is emitted only before its first alternative; the other
              // alternatives follow in the same case.
              if (firstCaseClause == true) {
                helper.append(new StringBuffer().append("case ").append(match.m_constructor.getIndex()).append(": // ").append(match.m_constructor.getName()).append("\n").toString());
                firstCaseClause = false;
              }
              
              // Opens "if (true && ...)" over this alternative's literal slots. The block assigns
              // the state, breaks out of the nested switch and closes the if, so a failed test
              // falls through to the next alternative.
              match.addIfMatchesLiterals
                (helper, elementVar);
              adt.generateConstructorDeconstructionCodeForSome
                (helper, elementVar, bodyTracker,
                 match.getBindings(), match.m_constructor,
                 null, notWrapped, match.getWhichAreBindings()).
                generateAddToStream
                (match.m_handler, outputStream,  
                 (StreamType) resultElementType, 
                 helper, false);
                 
              String newResult2 = match.m_nextState.generateCodeBasedOnDataFlow
                (helper, bodyTracker.cloneBranch(), null, false);
              helper.append(new StringBuffer().append(stateVarVar).append(" = ").append(newResult2).append(";\n").toString());
              helper.append("break; // if it was this case, then must break and not also be another case.\n");
              helper.append("}\n");
            }
            // The constructor fits but none of its patterns does: the otherwise handler runs.
            generateDefaultHandler(helper, bodyTracker, stateVarVar, elementVar, outputStream,
                                   (StreamType) resultElementType, constructor, description);
            if (m_default != null)
              helper.append("break; // Even if not any of above, must break.\n");
          }
          
        }
        else if ((m_matches[0] instanceof LiteralMatch) ||
                 (m_matches[0] instanceof LiteralWildcardMatch)) {
          // Literal automata switch directly on the element variable, and the description prints
          // the element's value.
          helper.append(new StringBuffer().append("switch (").append(elementVar).append(") {\n").toString());
          description = "\"literal value='\" + " + elementVar + " + \"'\"";
          for (int j = 0; j < m_matches.length; ++j) {
            if (m_matches[j] instanceof LiteralWildcardMatch) {
              LiteralWildcardMatch match =
                (LiteralWildcardMatch) m_matches[j];
              if (match.m_currentState == currentState) {
                if (!elseClauseFinished) {
                  elseClauseFinished = true;
                  
                  // The first wildcard for this state becomes the default label; its binding is
                  // mapped to the element variable for the handler.
                  helper.append("default:\n");
                  CodeGenerationTracker newTracker =
                    bodyTracker.cloneBranch();
                  newTracker.registerExtantBinding
                    (match.m_binding, elementVar);
                  newTracker.generateAddToStream
                    (match.m_handler, outputStream,  
                     (StreamType) resultElementType, helper, false);
                  String newResult =  
                  match.m_nextState.generateCodeBasedOnDataFlow
                    (helper, bodyTracker.cloneBranch(), null, false);
                  helper.append(new StringBuffer().append(stateVarVar).append(" = ").append(newResult).append(";\n").toString());
                  helper.append("break;\n");
                }
              }
            }
            else {
              LiteralMatch match = (LiteralMatch) m_matches[j];
              if (match.m_currentState == currentState) {
                // Case label text comes from the literal's generated value, so it follows the
                // target language's literal syntax.
                helper.append(new StringBuffer().append("case ").append(match.m_literal.generateValue(helper)).append(": // the literal\n").toString());
                bodyTracker.cloneBranch().generateAddToStream
                  (match.m_handler, outputStream,  
                   (StreamType) resultElementType, helper, false);
                String newResult =  
                match.m_nextState.generateCodeBasedOnDataFlow
                  (helper, bodyTracker.cloneBranch(), null, false);
                helper.append(new StringBuffer().append(stateVarVar).append(" = ").append(newResult).append(";\n").toString());
                helper.append("break;\n");
              }
            }
          }
          
        }

        // Without a wildcard, the default label runs the default handler or throws with the
        // description text.
        if (!elseClauseFinished) {
          helper.append("default:\n");

          if (m_default != null) {
            String result3;
            boolean isObjectless = false;
            CodeGenerationTracker newTracker = bodyTracker.cloneBranch ();
            newTracker.registerExtantBinding
              (m_defaultStateBinding, stateVarVar);
            newTracker.registerExtantBinding
              (m_defaultElementBinding, elementVar);

            // With the stream-in-ADT style, the default writes its output straight into
            // outputStream and result3 names what holds its state. Otherwise result3 is a combo
            // variable whose field 0 is appended here.
            if (m_default.supportsCodeGenerationOptimization
                (StreamInADTOptimizationStyle.s_streamInADTOptimizationStyle,
                 bodyTracker.m_typeEnvironment, bodyTracker.m_bindingEnvironment)) {
              isObjectless = (((IStreamInADTOptimizationInstruction) m_default).
                              canGenerateObjectless (bodyTracker.m_typeEnvironment));
              result3 = ((IStreamInADTOptimizationInstruction) m_default).
                generateCodeBasedOnDataFlow
                (helper, outputStream, constructor.m_parameters[0], newTracker, 
                 isObjectless, false);
            }else { 
              result3 = m_default.generateCodeBasedOnDataFlow (helper, newTracker, null, false);
              StreamType.generateAddMultipleElementsToStream
                (helper, outputStream,  (StreamType) resultElementType, result3 + "." + constructor.getConstructorQualifiedFieldName (0, helper));
            }
            // The state is read from the flattened variable or from the combo's field. For
            // example, with result3 r and field name f, the objectless form reads r_f and the
            // object form reads r.f.
            helper.append(new StringBuffer().append(stateVarVar).append(" = ").append(result3).append(isObjectless ? "_" : ".").append(constructor.getConstructorQualifiedFieldName (1, helper)).append(";\n").toString());

          }else {
            helper.append(new StringBuffer().append("throw new RuntimeException(").append(description).append(");\n").toString()); 
          }
        }
        // Closes the nested switch and breaks out of this state's case.
        helper.append("}\n");
        helper.append("break;\n");
      }
    }
    
    // The outer default runs the default handler for states with no match, or throws a bare
    // RuntimeException.
    if (m_matches.length > 0) {
      helper.append("default:\n");
    }
    
    if (m_default != null) {
      String result5;
      boolean isObjectless = false;
      CodeGenerationTracker newTracker = bodyTracker.cloneBranch ();
      newTracker.registerExtantBinding
        (m_defaultStateBinding, stateVarVar);
      newTracker.registerExtantBinding
        (m_defaultElementBinding, elementVar);

      if (m_default.supportsCodeGenerationOptimization
          (StreamInADTOptimizationStyle.s_streamInADTOptimizationStyle,
           bodyTracker.m_typeEnvironment, bodyTracker.m_bindingEnvironment)) {
        isObjectless = (((IStreamInADTOptimizationInstruction) m_default).
                        canGenerateObjectless (bodyTracker.m_typeEnvironment));
        result5 = ((IStreamInADTOptimizationInstruction) m_default).
          generateCodeBasedOnDataFlow
          (helper, outputStream, constructor.m_parameters[0], newTracker, 
           isObjectless, false);
      }else {
        result5 = m_default.generateCodeBasedOnDataFlow (helper, newTracker, null, false);
        StreamType.generateAddMultipleElementsToStream
          (helper, outputStream,  (StreamType) resultElementType, result5 + "." + constructor.getConstructorQualifiedFieldName (0, helper));
      }
      helper.append(new StringBuffer().append(stateVarVar).append(" = ").append(result5).append(isObjectless ? "_" : ".").append(constructor.getConstructorQualifiedFieldName (1, helper)).append(";\n").toString());
    }
    else {
      helper.append("throw new RuntimeException();\n");
    }
    if (m_matches.length > 0) {
      helper.append("}\n");
    }

    // Incremented after the whole state switch, so every handler of one element sees the same
    // index.
    if (storeLoopIndex) {
      helper.append(new StringBuffer().append("++").append(indexVar).append(";\n").toString());
    }
    
    collectionType.generateDataFlowLoopEnd(helper, loopState, elementVar, bodyTracker);
      
    // Only a stream created here is compacted; a caller's stream is left for the caller to finish.
    if (stateVar == null) {
      StreamType.generateCompactStream (outputStream, (StreamType) resultElementType, helper);
    }

    // Unwrapped with a caller's stream and no unwrapped binding: the output already sits in the
    // caller's stream, so no result variable is produced and null is returned.
    if (! m_wrapResult) {
      if (stateVar != null && notWrapped == null) {
        return null;
      }
      helper.appendAssignment (result, 
          this.getType(tenv, 
                       bodyTracker.m_bindingEnvironment),
          outputStream,
          bodyTracker);
    }
    else {
      // Objectless wrapping assigns two flattened variables, result_field0 and result_field1. A
      // caller-owned stream is referred to with the "_stream" suffix.
      if (canObjectless) {
        helper.appendAssignment (result + "_" + constructor.getConstructorQualifiedFieldName (0, helper),
            constructor.m_parameters[0].getBindingType(),
            "" + outputStream + (stateVar == null ? "" : "_stream"),
            bodyTracker);
        helper.appendAssignment (result + "_" + constructor.getConstructorQualifiedFieldName (1, helper),
            constructor.m_parameters[1].getBindingType(),
            stateVarVar,
            bodyTracker);
      }
      else {
        // Otherwise a combo object is built with a one-argument constructor call, and its two
        // fields are then assigned the stream and the final state.
        helper.appendAssignment (result, this.getType (tenv, bodyTracker.m_bindingEnvironment),
            "new " + getStateComboType().getImplementationName(helper) + "(0)",
            bodyTracker);

        helper.append(new StringBuffer().append(result).append(".").append(constructor.getConstructorQualifiedFieldName (0, helper)).append(" = ").append(outputStream).append((stateVar == null ? "" : "_stream")).append(";\n").toString());
        helper.append(new StringBuffer().append(result).append(".").append(constructor.getConstructorQualifiedFieldName (1, helper)).append(" = ").append(stateVarVar).append(";\n").toString());
      }
    }
    return result;
  }



  /**
   * Starts from the free bindings the superclass collects from the children, then removes every
   * name the automaton binds itself: deconstruction bindings, wildcard bindings, the default's
   * state and element bindings, and the loop index. Literal slots bind nothing, so they remove
   * nothing.
   */
  public void accumulateNonLiteralFreeBindings(Set sink, BindingEnvironment bienv) {
    super.accumulateNonLiteralFreeBindings(sink,bienv);
    
    // eliminate identifiers bound by matches
    
    for (int i = 0; i < m_matches.length; ++i) {
      Match match = m_matches[i];
      if (match instanceof DeconstructionMatch) {
        Binding[] deconstructionBindings =
          ((DeconstructionMatch) match).getBindings();
        for (int j = 0; j < deconstructionBindings.length; ++j) {
          sink.remove(deconstructionBindings[j]);
        }
      }
      else if (match instanceof LiteralWildcardMatch) {
        sink.remove(((LiteralWildcardMatch) match).m_binding);
      }
    }

    if (m_defaultElementBinding != null)
      sink.remove (m_defaultElementBinding);
  
    if (m_defaultStateBinding != null)
      sink.remove (m_defaultStateBinding);

    if (m_loopIndexBinding != null)
      sink.remove (m_loopIndexBinding);
  }
  
  /**
   * Same pruning as accumulateNonLiteralFreeBindings, applied to the full free-binding set from
   * the superclass.
   */
  public void accumulateFreeBindings(Set sink, BindingEnvironment bienv) {
    super.accumulateFreeBindings(sink,bienv);
    
    // eliminate identifiers bound by matches
    
    for (int i = 0; i < m_matches.length; ++i) {
      Match match = m_matches[i];
      if (match instanceof DeconstructionMatch) {
        Binding[] deconstructionBindings =
          ((DeconstructionMatch) match).getBindings();
        for (int j = 0; j < deconstructionBindings.length; ++j) {
          sink.remove(deconstructionBindings[j]);
        }
      }
      else if (match instanceof LiteralWildcardMatch) {
        Binding identifier = ((LiteralWildcardMatch) match).m_binding;
        sink.remove(identifier);
      }
    }

    if (m_defaultElementBinding != null)
      sink.remove (m_defaultElementBinding);
  
    if (m_defaultStateBinding != null)
      sink.remove (m_defaultStateBinding);

    if (m_loopIndexBinding != null)
      sink.remove (m_loopIndexBinding);
  }

  /**
   * Re-types a reduced automaton by registering every binding it introduces directly in the
   * caller's bienv before the superclass checks the children. Each wildcard match is given the
   * source first, because its binding's type comes from the source's type. Afterwards
   * m_collectionType is set from the source's resolved type.
   */
  public void typeCheckReduced (TypeEnvironment tenv, 
                                BindingEnvironment bienv,
                                LinkedList scc) {
    
    if (m_loopIndexBinding != null) {
      bienv.setVariableBinding(m_loopIndexBinding);
    }

    if (m_default != null) {
      bienv.setVariableBinding(m_defaultElementBinding);
      bienv.setVariableBinding(m_defaultStateBinding);
    }
    for (int i = 0; i < m_matches.length; ++i) {
      Match match = m_matches[i];
      if(match instanceof LiteralWildcardMatch) {
        ((LiteralWildcardMatch) match).m_source = m_source;
      }
      match.doTypeCheckReduced(tenv, bienv);
      if (match instanceof DeconstructionMatch) {
        Binding[]  deconstructionBindings =
          ((DeconstructionMatch) match).getBindings();
        for (int j = 0; j < deconstructionBindings.length; ++j) {
          bienv.setVariableBinding(deconstructionBindings[j]);
        }
      }
      else if (match instanceof LiteralWildcardMatch) {
        Binding identifier = ((LiteralWildcardMatch) match).m_binding;
        bienv.setVariableBinding(identifier);
      }
    }
    
    m_collectionType = m_source.getType(tenv, bienv).resolveType(tenv);
    
    super.typeCheckReduced(tenv, bienv, scc);
  }

  /**
   * Adapter for the stream-in-ADT interface; it forwards to the worker, passing the caller's
   * stream name as stateVar.
   */
  public String generateCodeBasedOnDataFlow (
                                             DataFlowCodeGenerationHelper helper,
                                             String  stateVar,
                                             Binding notWrapped,
                                             CodeGenerationTracker tracker,
                                             boolean canObjectless,
                                             boolean isTail) {
    return generateCodeBasedOnDataFlow(helper, tracker, stateVar, notWrapped, canObjectless);
  }

  /**
   * Adapter for the stream-in-ADT interface; the caller's stream registers receive the output.
   */
  public void generateCode (
                            BCELCodeGenerationHelper helper,
                            int[] stream,
                            Binding notWrapped,
                            CodeGenerationTracker tracker,
                            boolean canObjectless,
                            InstructionHandle handle,
                            InstructionListBuilder ilb) {
    generateCode(helper, tracker, ilb, stream, notWrapped, canObjectless);
  }

  /**
   * FCG generation for the stream-in-ADT case. Output goes to the caller's stream when stateVar is
   * given, and the wrapped result can be objectless, leaving only the state. Otherwise it follows
   * the shape of the other FCG generator, with a plain switch per constructor instead of a matched
   * flag.
   */
  public FcgType generateCode (
                           FcgCodeGen    fcgCodeGen, 
                           FcgInstructionList fcgInstructionList, 
                           String  stateVar,
                           Binding notWrapped,
                           CodeGenerationTracker tracker,
                           boolean canObjectless,
                           boolean isTail) {
    TypeEnvironment tenv = tracker.m_typeEnvironment;

    ICollectionType collectionType;
    if (m_collectionType != null) {
      collectionType = (ICollectionType) m_collectionType;
    }
    else {
      collectionType = (ICollectionType) tracker.resolveType(m_source);
    }

    // Generate the assignment gunk to store the free bindings
    tracker.generateFreeBindings (this, fcgCodeGen, fcgInstructionList, null, false);
    String result = fcgCodeGen.generateNewLocalVariableName();
    String outputStream;
    if (stateVar == null) {
      outputStream = fcgCodeGen.generateNewLocalVariableName();
    }
    else {
      outputStream = stateVar;
    }

    // Should assert: stateComboType is an alias of a named type
    AbstractDataType.Constructor constructor =
      getStateComboConstructor(tenv);

    Type resultElementType =
      constructor.m_parameters[0].getBindingType();

    if (stateVar == null) {
      StreamType.generateCreateStream
        (outputStream, 128, (StreamType) resultElementType, fcgCodeGen, fcgInstructionList);
    }

    // generateConventionally leaves the initial state as a value; appendAssignment stores it into
    // a new int variable that serves as the state.
    tracker.generateConventionally(m_initialState, fcgCodeGen, fcgInstructionList);
    String stateVarVar = fcgCodeGen.generateNewLocalVariableName ();
    FcgVariable stateReg = fcgCodeGen.appendAssignment
      (stateVarVar, FcgType.INT, tracker, fcgInstructionList);

    final boolean storeLoopIndex = 
      m_loopIndexBinding != null && tracker.isBindingUsed (m_loopIndexBinding);
    
    String livnName = null;
    FcgVariable loopIndexVar = null;
    if (storeLoopIndex) {
      livnName = fcgCodeGen.generateNewLocalVariableName ();
      fcgInstructionList.loadLiteral (0); 
      loopIndexVar = fcgCodeGen.appendAssignment 
        (livnName, FcgType.INT, tracker, fcgInstructionList);
    }

    // The element's FCG type is resolved through the tracker from the source's type, not from
    // m_collectionType.
    FcgVariable loopState = collectionType.generateLoopStart
      (fcgCodeGen, fcgInstructionList, m_source, 
       ((ICollectionType) tracker.resolveType(m_source)).getElementType().getFCGType(fcgCodeGen), 
       tracker);

    CodeGenerationTracker bodyTracker = tracker;
    if (storeLoopIndex) {
      bodyTracker = tracker.cloneBranch();
      bodyTracker.registerExtantBinding
        (m_loopIndexBinding,
         livnName);
    }

    // Switch on the state
    if (m_matches.length > 0) {
      fcgInstructionList.comment ("automaton state");
      fcgInstructionList.loadVar (stateReg);
      fcgInstructionList.beginSwitchStmt ();
    }
    HashSet states = new HashSet();
    for (int i = 0; i < m_matches.length; ++i) {
      Match hostMatch = m_matches[i];
      int currentState = hostMatch.m_currentState;
      if (!states.contains(new Integer(currentState))) {
        states.add(new Integer(currentState));
        fcgInstructionList.comment("the automaton state number");
        fcgInstructionList.beginSwitchCaseBlock (currentState);
        boolean elseClauseFinished = false;
        String description = "";
        if (m_matches[0] instanceof DeconstructionMatch) {
          // Group by constructors
          Map matchGroups = new HashMap();
          for (int j = 0; j < m_matches.length; ++j) {
            DeconstructionMatch match = (DeconstructionMatch) m_matches[j];
            if (match.m_currentState == currentState) {
              if (matchGroups.containsKey(match.m_constructor.getName())) {
                ((List) matchGroups.get(match.m_constructor.getName())).
                  add(match);
              }
              else {
                List matches = new LinkedList();
                matches.add(match);
                matchGroups.put(match.m_constructor.getName(), matches);
              }
            }
          }

          AbstractDataType adt =
            ((DeconstructionMatch) m_matches[0]).
            m_constructor.getAbstractDataType();

          FcgVariable constrTypeExp = adt.generateConstructorTypeDeconstructionCode
            (fcgCodeGen, loopState, fcgInstructionList);
          description = new StringBuffer().append("\"adt type='\" + ").append(constrTypeExp).append(" + \"'\"").toString();
          fcgInstructionList.comment("automaton " + adt.getName());
          // Loads the constructor tag produced for the element and opens the nested switch on it.
          fcgInstructionList.loadVar (constrTypeExp);
          fcgInstructionList.beginSwitchStmt ();

          for (Iterator targets = matchGroups.keySet().iterator();
               targets.hasNext();) {
            Iterator matches = ((List) matchGroups.get(targets.next())).iterator();
            boolean firstCaseClause = true;

            while (matches.hasNext()) {
              DeconstructionMatch match =
                (DeconstructionMatch) matches.next();

              if (firstCaseClause == true) {
                fcgInstructionList.comment (match.m_constructor.getName());
                fcgInstructionList.beginSwitchCaseBlock (match.m_constructor.getIndex());
                firstCaseClause = false;
              }

              // Opens an if on the literal slot tests; the endIf after the state store closes it.
              match.addIfMatchesLiterals
                (fcgCodeGen, bodyTracker, fcgInstructionList, loopState);
              adt.generateConstructorDeconstructionCodeForSome
                (fcgCodeGen, fcgInstructionList, loopState, bodyTracker,
                 match.getBindings(), match.m_constructor,
                 null, notWrapped, match.getWhichAreBindings()).
                generateAddToStream
                (match.m_handler, outputStream,
                 (StreamType) resultElementType,
                 fcgCodeGen, fcgInstructionList, false);
              match.m_nextState.generateCode
                (fcgCodeGen, bodyTracker.cloneBranch(), (String)null, false, fcgInstructionList);
              fcgInstructionList.storeVarStmt (stateReg);
              fcgInstructionList.endIf ();
            }

            fcgInstructionList.comment("TODO: should do default here");
            fcgInstructionList.endSwitchCaseBlock ();
          }
        }
        else if ((m_matches[0] instanceof LiteralMatch) ||
                 (m_matches[0] instanceof LiteralWildcardMatch)) {
          fcgInstructionList.loadVar (loopState);
          fcgInstructionList.beginSwitchStmt ();
          description = new StringBuffer().append("\"literal value='\" + ").append(loopState).append(" + \"'\"").toString();
          for (int j = 0; j < m_matches.length; ++j) {
            if (m_matches[j] instanceof LiteralWildcardMatch) {
              LiteralWildcardMatch match =
                (LiteralWildcardMatch) m_matches[j];
              if (match.m_currentState == currentState) {
                if (!elseClauseFinished) {
                  elseClauseFinished = true;
                  // The first wildcard for this state becomes the default block; its binding is
                  // mapped to the element variable.
                  fcgInstructionList.beginSwitchDefaultBlock();
                  CodeGenerationTracker newTracker =
                    bodyTracker.cloneBranch();
                  newTracker.registerExtantBinding
                    (match.m_binding, loopState.getName ());
                  newTracker.generateAddToStream
                    (match.m_handler, outputStream,
                     (StreamType) resultElementType, fcgCodeGen, fcgInstructionList, false);
                  match.m_nextState.generateCode
                    (fcgCodeGen, bodyTracker.cloneBranch(), (String)null, false, fcgInstructionList);
                  fcgInstructionList.storeVarStmt (stateReg);
                  fcgInstructionList.endSwitchDefaultBlock();
                }
              }
            }
            else {
              LiteralMatch match = (LiteralMatch) m_matches[j];
              if (match.m_currentState == currentState) {
                fcgInstructionList.comment ("the literal");
                match.m_literal.generateBeginSwitchCase (fcgInstructionList);
                bodyTracker.cloneBranch().generateAddToStream
                  (match.m_handler, outputStream,
                   (StreamType) resultElementType, fcgCodeGen, fcgInstructionList, false);
                match.m_nextState.generateCode
                  (fcgCodeGen, bodyTracker.cloneBranch(), (String) null, false, fcgInstructionList);
                fcgInstructionList.storeVarStmt (stateReg);
                fcgInstructionList.endSwitchCaseBlock();
              }
            }
          }
        }

        if (!elseClauseFinished) {
          fcgInstructionList.beginSwitchDefaultBlock();

          if (m_default != null) {
            boolean isObjectless = false;
            CodeGenerationTracker newTracker = bodyTracker.cloneBranch ();
            newTracker.registerExtantBinding
              (m_defaultStateBinding, stateVarVar);
            newTracker.registerExtantBinding
              (m_defaultElementBinding, loopState.getName ());
            // The stream-in-ADT path needs both the tracker's optimisation flag and the default's
            // support; otherwise generateDefaultCombo appends field 0 and leaves field 1 for the
            // state store.
            if (bodyTracker.isStreamInADTOptimization() && m_default.supportsCodeGenerationOptimization
                (StreamInADTOptimizationStyle.s_streamInADTOptimizationStyle,
                 bodyTracker.m_typeEnvironment, bodyTracker.m_bindingEnvironment)) {
              isObjectless = (((IStreamInADTOptimizationInstruction) m_default).
                              canGenerateObjectless (bodyTracker.m_typeEnvironment));
              ((IStreamInADTOptimizationInstruction) m_default).
                generateCode
                (fcgCodeGen, fcgInstructionList, outputStream, constructor.m_parameters[0], newTracker,
                 isObjectless, false);
            } else {
              generateDefaultCombo (fcgCodeGen, newTracker, fcgInstructionList, outputStream, (StreamType) resultElementType, constructor);
            }
            fcgInstructionList.storeVarStmt (stateReg);
          } else {
            fcgInstructionList.createObjectExpr (new FcgObjectType("java.lang.RuntimeException"), 0);
            fcgInstructionList.throwObject ();
          }
          fcgInstructionList.endSwitchDefaultBlock();
        }
        fcgInstructionList.endSwitchStatement ();
        fcgInstructionList.endSwitchCaseBlock();
      }
    }

    if (m_matches.length > 0) {
      fcgInstructionList.beginSwitchDefaultBlock();
    }

    if (m_default != null) {
      boolean isObjectless = false;
      CodeGenerationTracker newTracker = bodyTracker.cloneBranch ();
      newTracker.registerExtantBinding
        (m_defaultStateBinding, stateVarVar);
      newTracker.registerExtantBinding
        (m_defaultElementBinding, loopState.getName ());
      if (bodyTracker.isStreamInADTOptimization() && m_default.supportsCodeGenerationOptimization
          (StreamInADTOptimizationStyle.s_streamInADTOptimizationStyle,
           bodyTracker.m_typeEnvironment, bodyTracker.m_bindingEnvironment)) {
        isObjectless = (((IStreamInADTOptimizationInstruction) m_default).
                        canGenerateObjectless (bodyTracker.m_typeEnvironment));
        ((IStreamInADTOptimizationInstruction) m_default).
          generateCode
          (fcgCodeGen, fcgInstructionList, outputStream, constructor.m_parameters[0], newTracker,
           isObjectless, false);
      } else {
        generateDefaultCombo (fcgCodeGen, newTracker, fcgInstructionList, outputStream, (StreamType) resultElementType, constructor);
      }
      fcgInstructionList.storeVarStmt (stateReg);
    }
    else {
      fcgInstructionList.createObjectExpr (new FcgObjectType("java.lang.RuntimeException"), 0);
      fcgInstructionList.throwObject ();
    }
    if (m_matches.length > 0) {
      fcgInstructionList.endSwitchDefaultBlock();
      fcgInstructionList.endSwitchStatement ();
    }
    if (storeLoopIndex) {
      fcgInstructionList.incrementVarStmt (loopIndexVar);
    }

    collectionType.generateLoopEnd
      (fcgInstructionList, loopState);

    if (stateVar == null) {
      StreamType.generateCompactStream
        (outputStream, (StreamType) resultElementType, fcgCodeGen, fcgInstructionList);
    }

    // Unwrapped with a caller's stream and no unwrapped binding: the caller's stream already holds
    // everything, so null is returned.
    if (! m_wrapResult) {
      if (stateVar != null && notWrapped == null) {
        return null;
      }
      fcgInstructionList.loadVar (outputStream);
      fcgCodeGen.appendAssignment
        (result, getType(tenv, bodyTracker.m_bindingEnvironment).getFCGType(fcgCodeGen),
         bodyTracker, fcgInstructionList);
    }
    else if (canObjectless) {
      // Objectless wrapping leaves just the final state; the output is already in the caller's
      // stream.
      fcgInstructionList.loadVar (stateReg);
    }
    else {
      // Object wrapping builds the combo from the stream and the state, assigns it to the result
      // variable, and reports the combo's FCG type.
      fcgInstructionList.loadVar (outputStream);
      fcgInstructionList.loadVar (stateReg);
      fcgInstructionList.createObjectExpr (getStateComboType().getFCGType(fcgCodeGen), 2);
      fcgCodeGen.appendAssignment
        (result, getType(tenv, bodyTracker.m_bindingEnvironment).getFCGType(fcgCodeGen),
         bodyTracker, fcgInstructionList);
      return getStateComboType().getFCGType(fcgCodeGen);
    }
    return FcgType.INT;
  }

  /**
   * Stream optimisation for source text: the output goes into the caller's stream variable and
   * nothing is returned.
   */
  public void generateCodeWithStreamOptimization
    (DataFlowCodeGenerationHelper helper, 
     String stateVarVar,
     CodeGenerationTracker tracker,
     boolean isTail) {
    generateCodeBasedOnDataFlow(helper, tracker, stateVarVar, null, false);
  }

  /**
   * Stream optimisation for FCG: the output goes into the caller's stream, and the result is
   * neither wrapped nor objectless.
   */
  public void generateCodeWithStreamOptimization
    (FcgCodeGen fcgCodeGen,
    FcgInstructionList fcgInstructionList, 
     String stream,
     StreamType streamType,
     CodeGenerationTracker tracker,
     boolean isTail) {
    generateCode(fcgCodeGen, fcgInstructionList, stream, null, tracker, false, isTail);
  }

  /**
   * Stream optimisation for bytecode: the caller's stream registers receive the output, and the
   * worker leaves nothing on the stack for the result.
   */
  public void generateCodeWithStreamOptimization
    (BCELCodeGenerationHelper helper, 
     InstructionListBuilder ilb,
     int[] stream,
     CodeGenerationTracker tracker,
     InstructionHandle handle) {
    generateCode (helper, tracker, ilb, stream, null, false);
  }

  /**
   * Reduces the automaton in place. The source and initial state are reduced with the caller's
   * helper. The default and each match are reduced with their own cloned helper, in which the
   * bindings they introduce are upgraded and added to bienv. bienv is extended and kept, so later
   * matches see earlier additions. The fields are then replaced, this is placed in ins[0], and the
   * cached binding environment is cleared.
   */
  public void generateReducedForm(ReductionHelper helper,
                                  Instruction[] ins,
                                  BindingEnvironment bienv) {
    Instruction newSource = helper.reduceToBasicInstruction(ins, m_source, bienv);
        
    Instruction newInitialState = helper.reduceToBasicInstruction(ins, m_initialState, bienv);
    
    Instruction newDefaultHandler = null;
    if (m_default != null) {
      
      // A cloned helper keeps the binding upgrades of the default handler out of the reduction of
      // the matches and the outer code.
      ReductionHelper tempHelper = (ReductionHelper) helper.clone(); 
      if (m_defaultStateBinding != null) {
        tempHelper.upgradeBinding(m_defaultStateBinding);
        bienv.setVariableBinding (m_defaultStateBinding);
      }
      if (m_defaultElementBinding != null) {
        tempHelper.upgradeBinding(m_defaultElementBinding);
        bienv.setVariableBinding (m_defaultElementBinding);
      }
      if (m_loopIndexBinding != null) {
        tempHelper.upgradeBinding(m_loopIndexBinding);
        bienv.setVariableBinding (m_loopIndexBinding);
      }
        
      newDefaultHandler =
          tempHelper.reduce(m_default, bienv);
    }
    

    int matchesLength = m_matches.length;
    for (int i=0; i < matchesLength; i++) {
      Match nextMatch = m_matches[i];
      if(nextMatch instanceof DeconstructionMatch) {
        ReductionHelper tempHelper = (ReductionHelper) helper.clone(); 
        DeconstructionMatch dsMatch = (DeconstructionMatch) nextMatch; 
        
        //replace bindings with upgraded versions
        for (int j=0, bindingNamesLength = dsMatch.m_bindingNames.length; j < bindingNamesLength; j++) {
          // Binding slots get a fresh binding under the upgraded name, typed with the constructor
          // parameter in the same position. Literal slots are cloned so the reduced match does not
          // share slot objects.
          if(dsMatch.m_bindingNames[j].isBinding()) {
            // & extend bienv
            Binding oldBinding = dsMatch.m_bindingNames[j].getBinding();
            Object upgradedName =
              tempHelper.upgradeBinding(oldBinding);
            dsMatch.m_bindingNames[j] = new BindingOrLiteral(upgradedName);
            // Fetches the Binding just created inside the new slot, so bienv and the type refer to
            // the object the match actually holds.
            Binding upgradedBinding = dsMatch.m_bindingNames[j].getBinding(); // gets the one in the match
            bienv.setVariableBinding (upgradedBinding);
            upgradedBinding.setType(dsMatch.m_constructor.m_parameters[j].getBindingType());
          }
          else {
            dsMatch.m_bindingNames[j] =  dsMatch.m_bindingNames[j].cloneMe();
          }
        }
        if (m_loopIndexBinding != null) {
          tempHelper.upgradeBinding(m_loopIndexBinding);
          bienv.setVariableBinding (m_loopIndexBinding);
        }
        dsMatch.m_handler = tempHelper.reduce(dsMatch.m_handler, bienv);
        dsMatch.m_nextState = tempHelper.reduce(dsMatch.m_nextState, bienv);
      } 
      else if (nextMatch instanceof LiteralWildcardMatch) {
        LiteralWildcardMatch wcMatch = (LiteralWildcardMatch) nextMatch; 
        
        ReductionHelper tempHelper = (ReductionHelper) helper.clone(); 
        
        //replace bindings with upgraded versions
        // & extend bienv
        Binding oldBinding = wcMatch.m_binding;
        // The wildcard binding is rebuilt under the upgraded name and typed as the source stream's
        // element type, which requires the source to type as a StreamType.
        Object upgradedName =
          tempHelper.upgradeBinding(oldBinding);
        if (m_loopIndexBinding != null) {
          tempHelper.upgradeBinding(m_loopIndexBinding);
          bienv.setVariableBinding (m_loopIndexBinding);
        }
        wcMatch.m_handler = tempHelper.reduce(wcMatch.m_handler, bienv);
        wcMatch.m_nextState = tempHelper.reduce(wcMatch.m_nextState, bienv);
        wcMatch.m_binding = new Binding(upgradedName, this);
        wcMatch.m_binding.setType
          (((StreamType) m_source.getType(helper.m_typeEnvironment, bienv)).
           getElementType());
        bienv.setVariableBinding (wcMatch.m_binding);
      }
      else { //LiteralMatch
        //not making bindings available
        LiteralMatch litMatch = (LiteralMatch) nextMatch; 
        ReductionHelper tempHelper = (ReductionHelper) helper.clone();
        if (m_loopIndexBinding != null) {
          tempHelper.upgradeBinding(m_loopIndexBinding);
          bienv.setVariableBinding (m_loopIndexBinding);
        }
        litMatch.m_handler = tempHelper.reduce(litMatch.m_handler, bienv);
        litMatch.m_nextState = tempHelper.reduce(litMatch.m_nextState, bienv);
      } 
    }
    // The reduced source, initial state and default replace the originals only after all matches
    // are reduced.
    m_source = newSource;
    m_initialState = newInitialState;
    m_default = newDefaultHandler;
    ins[0] = this;
    m_bindingEnvironment = null;
  }

  /**
   * The stream optimisation suits only unwrapped automata, whose result is the stream itself; the
   * stream-in-ADT style suits only wrapped ones, whose result is the combo holding that stream.
   */
  protected boolean supportsCodeGenerationOptimizationInternal
    (CodeGenerationOptimizationStyle optimization,
     TypeEnvironment tenv,
     BindingEnvironment bienv) {
    if (optimization instanceof StreamOptimizationStyle) {
      return ! m_wrapResult;
    }
    else if (optimization instanceof StreamInADTOptimizationStyle) {
      return m_wrapResult;
    }
    else {
      return super.supportsCodeGenerationOptimizationInternal
        (optimization, tenv, bienv);
    }
  }

  /**
   * FCG: the default handler's state combo is built, its output (field 0) appended to the output
   * stream, and its next state (field 1) left on the stack.
   */
  private void generateDefaultCombo(FcgCodeGen fcgCodeGen, CodeGenerationTracker tracker, FcgInstructionList il,
                                    String outputStream, StreamType outputType, AbstractDataType.Constructor constructor) {
    FcgType comboType = m_default.generateCode (fcgCodeGen, tracker, (String)null, false, il);
    // The combo is kept in a final variable so both of its fields can be read from it: field 0 is
    // appended to the output stream, and field 1 is left as the next state.
    FcgVariable combo = il.defineVar (FcgAttrs.FINAL, comboType, fcgCodeGen.generateNewLocalVariableName (), true);
    il.loadInstanceField ((FcgClassReferenceType) il.loadVar (combo), constructor.getConstructorQualifiedFieldName (0, fcgCodeGen), outputType.getFCGType (fcgCodeGen));
    StreamType.generateAddMultipleElementsToStream (fcgCodeGen, il, outputStream, outputType);
    il.loadInstanceField ((FcgClassReferenceType) il.loadVar (combo), constructor.getConstructorQualifiedFieldName (1, fcgCodeGen), FcgType.INT);
  }

  /**
   * Only a wrapped automaton can drop its combo object and hand back the state alone.
   */
  public boolean canGenerateObjectless(TypeEnvironment tenv) {
    return m_wrapResult;
  }

    public Binding getDefaultElementBinding() {
        return m_defaultElementBinding;
    }

    public Binding getDefaultStateBinding() {
        return m_defaultStateBinding;
    }

    public Binding getLoopIndexBinding() {
        return m_loopIndexBinding;
    }



  /**
   * The loop index may be set only once; a second call throws Error. The new binding carries no
   * type.
   */
  public void setLoopIndexVar (Object livn) {
    if (m_loopIndexBinding != null) {
      throw new Error ("can't reset livn");
    }
    
    m_loopIndexBinding = new Binding (livn, this);
  }
	
  public void toString (PrettyPrinter p, int depth)
  {
    if (m_loopIndexBinding != null) {
      p.newline ();
      p.indent (depth);
      p.println (";;indexVar=" + m_loopIndexBinding.getName ());
    }

    String tag = m_wrapResult ? "automaton-i" : "automaton";
    if (m_varType instanceof TypeVariable) {
      p.printFormOpen (tag, depth);
    }
    else {
      p.printFormOpen (tag + "@"
                       + m_collectionType.prettyPrint(), depth);
    }
    
    m_source.toString(p, depth + 1);
    m_initialState.toString(p, depth + 1);
    p.printToken (getStateComboType().prettyPrint(), depth + 1);
    for (int i = 0; i < m_matches.length; i++) {
      m_matches[i].toString(p, depth + 1);
    }
    if (m_default != null) {
      p.printFormOpen ("otherwise", depth + 1);
      p.printIdentifier (m_defaultStateBinding.getName(), depth + 2);
      p.printIdentifier (m_defaultElementBinding.getName(), depth + 2);
      m_default.toString (p, depth + 2);
      p.printFormClose (depth + 1);
    }
    p.printFormClose(depth);
  }

  
  /**
   * Interprets the automaton. The output stream type comes from the cached type set by typeCheck:
   * a char stream gets a CharArrayWriterStream, anything else a ListStream. Each element is
   * matched against the current state's matches in array order, and the first that fits appends
   * its output and sets the state. Unmatched elements go to the default. The final result is the
   * stream, or a combo of stream and final state.
   */
  public Object evaluate (
                          Environment env,
                          Function    function,
                          IDebuggerInterceptor debug,
                          boolean tailPosition) {
      if (null != debug){
          debug.enter ( this, env, function );
      }
    // eval init state
    
    Object oiv =
      m_initialState.evaluate(env, function, debug, false);
    
    // The initial state must evaluate to an Integer; anything else fails the cast.
    int iv = ((Integer) oiv).intValue();

    // loop over source
    
    Object obj = m_source.evaluate(env, function, debug, false);
    
    Iterator i = ((IStream) obj).iterator();
    
    IAppendableStream s;
    Type pt = (Type) getCachedType();
    if (CharType.s_charType.getStreamType().equals (pt))
        s = new CharArrayWriterStream();
    else s = new ListStream();
      

    int index = 0;
    while (i.hasNext()) {
      Object o = i.next();
      // The loop index counts elements from 0 and is rebound for each one; it is not restored
      // after the loop.
      if (m_loopIndexBinding != null)
        env.bind(m_loopIndexBinding, new Integer(index++));

      int matchedV = 0;

      // matchedV stays 0 unless some match fires; every firing path breaks out of the loop, so at
      // most one match runs per element.
      for (int k = 0; k < m_matches.length; k++) {
        Match m = m_matches[k];
      
        if (m.m_currentState == iv) {
          if (m instanceof LiteralMatch) {
            LiteralMatch lm = (LiteralMatch) m;
            Object lmv =
              lm.m_literal.evaluate(env, function, debug, false);
            // A literal matches when its evaluated value equals the element. For example, literal
            // 3 matches an element Integer 3, and the state becomes the next-state value.
            if ((lmv.equals(o))) {
              lm.m_handler.evaluate(s, env, function, debug);
              matchedV++;
              Object oiv2 =
                lm.m_nextState.evaluate(env, function, debug, false);
              iv = ((Integer) oiv2).intValue();
              break;
            }
          }
          else if (m instanceof DeconstructionMatch) {
            DeconstructionMatch dm = (DeconstructionMatch) m;
            AbstractDataObject dobj = (AbstractDataObject) o;
            AbstractDataType.Constructor dmc = dm.m_constructor;
            AbstractDataType.Constructor doc =
              dobj.getConstructor();
            // Constructors are compared by identity, then the literal slots with the values.
            if (dmc == doc && dm.literalSlotsMatch(dobj.getValues(), env, function)) {
              // p counts only binding slots while j walks all slots. For example, slots [literal,
              // x, y] bind x to values[1] and y to values[2]. The previous values are saved so
              // they can be restored after the handler.
              int bindings = dm.getNumberOfBindings(dm.getBindingNames());
              int p = 0;
              Object[] saved = new Object[bindings];
              Object[] values = dobj.getValues();
                for (int j = 0; j < dm.m_bindingNames.length; j++) {
                    if (dm.m_bindingNames[j].isBinding()) {                        
                        saved[p] = env.bind(dm.getBindings()[p++], values[j]);
                        env.lookupBinding(dm.getBindings()[p-1]);
                    }
                }

              // The handler appends its output directly to the output stream rather than returning
              // a value.
              dm.m_handler.evaluate(s, env, function, debug);
              matchedV++;
              Object oi2 =
                dm.m_nextState.evaluate(env, function, debug, false);
              
              iv = ((Integer) oi2).intValue();

              // unbind
              
              for (int j = 0; j < saved.length; j++)
                env.bind(dm.getBindings()[j], saved[j]);

              break;
            }
          }
          else if (m instanceof LiteralWildcardMatch) {
            LiteralWildcardMatch wcm =
              (LiteralWildcardMatch) m;
            
            // A wildcard matches any element in its state; the element is bound to the wildcard's
            // name for the handler and the previous value is restored afterwards.
            Object saved = env.bind(wcm.m_binding, o);

            wcm.m_handler.evaluate(s, env, function, debug);
            matchedV++;
            Object oiv2 =
              wcm.m_nextState.evaluate(env, function, debug, false);
            iv = ((Integer) oiv2).intValue();
            // unbind
            
            env.bind (wcm.m_binding, saved);
            
            break;
          }
        }
      }

      // No match fired: the default sees the element and the current state and returns a combo.
      // Its field 0 is a stream copied element by element into the output, and field 1 is the next
      // state. Both bindings are restored before the combo is read.
      if (matchedV == 0) {
        // Default case
        if (m_default != null) {
          Object savedElement = env.bind(m_defaultElementBinding, o);
          Object savedState = env.bind(m_defaultStateBinding, new Integer(iv));
          Object result = m_default.evaluate(env, function, debug, false);
          env.bind(m_defaultElementBinding, savedElement);
          env.bind(m_defaultStateBinding, savedState); 
          AbstractDataObject ado = (AbstractDataObject) result;
          Object[] values = ado.getValues();
          for (Iterator e = ((IStream) values[0]).iterator(); e.hasNext();)
            s.append(e.next());
          iv = ((Integer) values[1]).intValue();
        } else {
            System.out.println("======state=====\n"+iv);
            System.out.println("======o=====\n"+o);
            System.out.println("======source=====\n"+m_source);
            System.out.println("======source.eval=====\n"+m_source.evaluate(env, function, debug, false));
            System.out.println("======Automaton=====\n"+this);
            System.out.println("======F=====\n"+function);

          throw new RuntimeException();
          }
        }

    }

    // The combo is built with constructor 0 of the combo type, resolved from the function's type
    // environment, holding the output and the final state.
    if (m_wrapResult) {
      AbstractDataType.Constructor c =
        getStateComboConstructor(function.getTypeEnvironment());
      return Debugger.leave(debug, this, env, function, 
      new AbstractDataObject (c, new Object[] { s, new Integer(iv) }));
    } else return Debugger.leave(debug, this, env, function, s);
  }
    
    /**
     * Interprets the automaton into a caller's stream. Unwrapped output goes straight into that
     * stream. Wrapped output goes to a fresh ListStream, and a single combo of that list and the
     * final state is appended to the caller's stream at the end.
     */
    public void evaluate (
                          IAppendableStream stream,
                          Environment env,
                          Function    function,
                          IDebuggerInterceptor debug) {
      // Keeps the caller's stream, because stream is replaced by a private ListStream when
      // wrapping.
      IAppendableStream saved = stream;
    if (m_wrapResult) stream = new ListStream();
     if (null != debug){
          debug.enter ( this, env, function );
      }
    // eval init state
    
    Object oiv =
      m_initialState.evaluate(env, function, debug, false);
    
    int iv = ((Integer) oiv).intValue();

    // loop over source
    
    Object obj = m_source.evaluate(env, function, debug, false);
    
    Iterator i = ((IStream) obj).iterator();

    int index = 0;
    while (i.hasNext()) {
      Object o = i.next();
      if (m_loopIndexBinding != null)
        env.bind(m_loopIndexBinding, new Integer(index++));

      int matchedV = 0;

      for (int k = 0; k < m_matches.length; k++) {
        Match m = m_matches[k];
      
        if (m.m_currentState == iv) {
          if (m instanceof LiteralMatch) {
            LiteralMatch lm = (LiteralMatch) m;
            Object lmv =
              lm.m_literal.evaluate(env, function, debug, false);
            if ((lmv.equals(o))) {
              lm.m_handler.evaluate(stream, env, function, debug);
              matchedV++;
              Object oiv2 =
                lm.m_nextState.evaluate(env, function, debug, false);
              iv = ((Integer) oiv2).intValue();
              break;
            }
          }
          else if (m instanceof DeconstructionMatch) {
            DeconstructionMatch dm = (DeconstructionMatch) m;
            AbstractDataObject dobj = (AbstractDataObject) o;
            AbstractDataType.Constructor dmc = dm.m_constructor;
            AbstractDataType.Constructor doc =
              dobj.getConstructor();
            if (dmc == doc && dm.literalSlotsMatch(dobj.getValues(), env, function)) {
                int bindings = dm.getNumberOfBindings(dm.getBindingNames());
                int p = 0;
              Object[] savedValues = new Object[bindings];
              Object[] values = dobj.getValues();
                for (int j = 0; j < dm.m_bindingNames.length; j++) {
                    if (dm.m_bindingNames[j].isBinding()) {
                        savedValues[p] = env.bind(dm.getBindings()[p++], values[j]);
                        env.lookupBinding(dm.getBindings()[p-1]);
                    }
                }

              dm.m_handler.evaluate(stream, env, function, debug);
              matchedV++;
              Object oi2 =
                dm.m_nextState.evaluate(env, function, debug, false);
              
              iv = ((Integer) oi2).intValue();

              // unbind
              
              for (int j = 0; j < savedValues.length; j++)
                env.bind(dm.getBindings()[j], savedValues[j]);

              break;
            }
          }
          else if (m instanceof LiteralWildcardMatch) {
            LiteralWildcardMatch wcm =
              (LiteralWildcardMatch) m;
            
            Object savedValue = env.bind(wcm.m_binding, o);

            wcm.m_handler.evaluate(stream, env, function, debug);
            matchedV++;
            Object oiv2 =
              wcm.m_nextState.evaluate(env, function, debug, false);
            iv = ((Integer) oiv2).intValue();
            // unbind
            
            env.bind (wcm.m_binding, savedValue);
            
            break;
          }
        }
      }

      if (matchedV == 0) {
        // Default case
        if (m_default != null) {
          Object savedElement = env.bind(m_defaultElementBinding, o);
          Object savedState = env.bind(m_defaultStateBinding, new Integer(iv));
          Object result = m_default.evaluate(env, function, debug, false);
          env.bind(m_defaultElementBinding, savedElement);
          env.bind(m_defaultStateBinding, savedState); 
          AbstractDataObject ado = (AbstractDataObject) result;
          // the default handler yields the state combo: its output and the next state
          Object[] values = ado.getValues();
          // The default's output stream is copied element by element into the current stream, and
          // field 1 becomes the next state.
          for (Iterator e = ((IStream) values[0]).iterator(); e.hasNext();)
            stream.append(e.next());
          iv = ((Integer) values[1]).intValue();
        } else {
            System.out.println("======state=====\n"+iv);
            System.out.println("======o=====\n"+o);
            System.out.println("======source=====\n"+m_source);
            System.out.println("======source.eval=====\n"+m_source.evaluate(env, function, debug, false));
            System.out.println("======Automaton=====\n"+this);
            System.out.println("======F=====\n"+function);

          throw new RuntimeException();
          }
        }

    }

    if (m_wrapResult) {
      AbstractDataType.Constructor c =
        getStateComboConstructor(function.getTypeEnvironment());
      // Appends one combo value, not the individual elements, to the caller's stream.
      saved.append(
      new AbstractDataObject (c, new Object[] { stream, new Integer(iv) }));
    }
     // The debugger sees null as the result, since output went into the stream.
     Debugger.leave(debug, this, env, function, null);
  }

  /**
   * Returns a renamed copy. Every name the automaton binds gets a fresh name from the generator,
   * and the map gains an entry from the old name to an identifier with the new name before the
   * instructions that can refer to it are renamed. The map is shared and mutated. The loop index
   * entry is added first, so every match's handler and next state see it; the default's entries
   * are added before the default itself is renamed.
   */
  public Instruction assignNewNames(Map map, INewNameGenerator generator) {
    Match[] newMatches = new Match[m_matches.length];
    for (int i = 0; i < newMatches.length; ++i) {
      // Shallow match clones give fresh match objects and slot arrays, so the slot and binding
      // replacements below do not touch the original matches.
      newMatches[i] = m_matches[i].cloneShallow();
    }

    Object newLivn = null;
    if (m_loopIndexBinding != null) {
      Object newName = generator.getNewName();
      map.put(m_loopIndexBinding.getName(), new IdentifierInstruction(newName));
      newLivn = newName;
    }

    for (int i = 0; i < newMatches.length; ++i) {
      Match match = newMatches[i];
      if (match instanceof DeconstructionMatch) {
        DeconstructionMatch dsMatch = (DeconstructionMatch) match;
        // Only binding slots are renamed; literal slots keep the cloned literal from cloneShallow.
        for (int j = 0; j < dsMatch.m_bindingNames.length; j++) {
          Object newName = generator.getNewName();
          BindingOrLiteral borl = dsMatch.m_bindingNames[j];
          if (borl.isBinding()) {
            map.put(borl.m_binding.getName(), new IdentifierInstruction(newName));
            dsMatch.m_bindingNames[j] = new BindingOrLiteral(newName);
          }
        }
      }
      else if (match instanceof LiteralWildcardMatch) {
        LiteralWildcardMatch wcMatch = (LiteralWildcardMatch) match;
        Object newName = generator.getNewName();
        map.put(wcMatch.m_binding.getName(), new IdentifierInstruction(newName));
        wcMatch.m_binding = new Binding(newName, this);
      }
      match.m_handler = match.m_handler.assignNewNames(map, generator);
      match.m_nextState = match.m_nextState.assignNewNames(map, generator);
    }

    Object newStateName = null;
    if (m_defaultStateBinding != null) {
      Object newName = generator.getNewName();
      map.put(m_defaultStateBinding.getName(), new IdentifierInstruction(newName));
      newStateName = newName;
    }
    Object newElementName = null;
    if (m_defaultElementBinding != null) {
      Object newName = generator.getNewName();
      map.put(m_defaultElementBinding.getName(), new IdentifierInstruction(newName));
      newElementName = newName;
    }
    // As in cloning, the collection type is passed on only when the element type is already
    // concrete.
    if (m_varType instanceof TypeVariable) {
      return new AutomatonInstruction
        (m_source.assignNewNames(map, generator),
         m_initialState.assignNewNames(map, generator),
         newMatches,
         m_default == null ? null : m_default.assignNewNames(map, generator),
         getStateComboType(),
         newStateName,
         newElementName,
         newLivn,
         m_wrapResult);
    }
    return new AutomatonInstruction
      (m_source.assignNewNames(map, generator),
       m_initialState.assignNewNames(map, generator),
       newMatches,
       m_default == null ? null : m_default.assignNewNames(map, generator),
       getStateComboType(),
       newStateName,
       newElementName,
       newLivn,
       m_wrapResult,
       (ICollectionType) m_collectionType);
  }

  /**
   * Serialized order: source, initial state, wrap flag, combo type, collection type (possibly
   * null), default flag, then default handler with its state and element names, a flag and the
   * loop index name, then the match count and each match with its kind tag. read must mirror
   * this exactly.
   */
  public void write(WriteObjectFileHelper wsh) throws IOException
  {
    wsh.writeInstruction ( m_source );
    wsh.writeInstruction ( m_initialState );
    wsh.writeBoolean ( m_wrapResult );
    wsh.writeType ( m_stateComboType );
    // The collection type may be null here; read treats null as an unknown element type and
    // creates a fresh type variable.
    wsh.writeType ( m_collectionType );
    wsh.writeBoolean ( m_default != null );
    if (m_default != null) {
      wsh.writeInstruction ( m_default );
      // Writing the default assumes both of its bindings exist, because their names are read back
      // unconditionally when the default flag is set.
      wsh.writeBindingName ( m_defaultStateBinding.getName() );
      wsh.writeBindingName ( m_defaultElementBinding.getName() );
    }
    wsh.writeBoolean ( m_loopIndexBinding != null );
    if (m_loopIndexBinding != null) {
      wsh.writeBindingName ( m_loopIndexBinding.getName() );
    }
    int matchesLength = m_matches.length;
    wsh.writeInt ( matchesLength );
    for (int i = 0; i < matchesLength; i++) {
      // kind tag: 0 literal, 1 deconstruction, 2 wildcard
      if (m_matches[i] instanceof LiteralMatch) {
        wsh.writeInt (0);
      }
      else if (m_matches[i] instanceof DeconstructionMatch) {
        wsh.writeInt (1);
      }
      else {
        wsh.writeInt (2);
      }
      m_matches[i].write (wsh);
    }
  }

  /**
   * Rebuilds the automaton from the stream written by write, field for field in the same order.
   * The element type comes from the collection type, or a fresh variable when it is null. The
   * default bindings are typed int and element type, and the loop index int. A match tag other
   * than 0, 1 or 2 throws UnsupportedOperationException.
   */
  public void read(ReadObjectFileHelper rsh, BindingEnvironment bienv) throws Exception {
    m_source = rsh.readInstruction (bienv);
    m_initialState = rsh.readInstruction (bienv);
    m_wrapResult = rsh.readBoolean ();
    m_stateComboType = rsh.readType ();
    m_collectionType = rsh.readType ();
    if (m_collectionType == null) {
      m_varType = new TypeVariable();
    }
    else {
      m_varType = ((ICollectionType) m_collectionType).getElementType();
    }
    if (rsh.readBoolean ()) {
      m_default = rsh.readInstruction (bienv);
      m_defaultStateBinding = new Binding(rsh.readBindingName (), IntType.s_intType, this);
      m_defaultElementBinding = new Binding(rsh.readBindingName (), m_varType, this);
    }
    if (rsh.readBoolean ()) {
      m_loopIndexBinding = new Binding(rsh.readBindingName (), IntType.s_intType, this);
    }
    int matchesLength = rsh.readInt ();
    m_matches = new Match[matchesLength];
    for (int i = 0; i < matchesLength; i++) {
      switch (rsh.readInt ()) {
        case 0:
          m_matches[i] = new LiteralMatch();
          break;
        case 1:
          m_matches[i] = new DeconstructionMatch();
          break;
        case 2:
          m_matches[i] = new LiteralWildcardMatch();
          break;
        default:
          throw new UnsupportedOperationException();
      }
      m_matches[i].read (rsh, bienv);
    }
  }

  /**
   * Type parameter 0 is the combo type and 1 the collection type, which only counts once it is
   * known.
   */
  public int getTypeParameterCount() {
    return m_collectionType == null ? 1 : 2;
  }

  public Type getTypeParameter(int which) {
    switch (which) {
      case 0:
        return m_stateComboType;
      case 1:
        return m_collectionType;
      default:
        return null;
    }
  }

  /**
   * Only the chosen field is replaced; setting index 1 leaves m_varType as it was, and other
   * indices are ignored.
   */
  public void setTypeParameter(int which, Type type) {
    switch (which) {
      case 0:
        m_stateComboType = type;
        break;
      case 1:
        m_collectionType = type;
        break;
      default:
        break;
    }
  }

  /**
   * A child is a body exactly when it has a binding array, which happens for the default handler
   * and every match handler.
   */
  public boolean isChildInstructionBody(int which) {
    return getChildInstructionBindings(which) != null;
  }

  public IBinding[] getChildInstructionBindings(int which) {
    // with a default handler, child 0 is the default handler (index -1 below)
    if (m_default != null) {
      which--;
    }
    switch (which) {
      case -1: {
        if (m_loopIndexBinding != null) {
          // The default handler sees its element and state bindings, plus the loop index when
          // present.
          return new IBinding[] { m_defaultElementBinding, m_defaultStateBinding, m_loopIndexBinding };
        }
        return new IBinding[] { m_defaultElementBinding, m_defaultStateBinding };
      }
      case 0:
      case 1:
        return null;
      default: {
        // odd indices are next-state instructions, even ones are handlers
        if (which % 2 != 0) {
          return null;
        }
        // Even indices name handlers; for example, which = 4 selects m_matches[1], whose bindings
        // are visible in that handler.
        return m_matches[(which - 2) / 2].getBindings();
      }
    }
  }

  /**
   * No child is in tail position, since every child runs inside the loop or before it.
   */
  public boolean isChildInstructionInTailPosition(int which) {
    return false;
  }


  /**
   * Match that fires when the element equals a literal value; it binds no names.
   */
  public static class LiteralMatch extends Match {
    protected LiteralInstruction m_literal;
    
    public LiteralMatch() {
      ;
    }
    
    public LiteralMatch(int currentState,
                        LiteralInstruction literal,
                        Instruction handler,
                        Instruction nextState) {
      m_currentState = currentState;
      m_literal = literal;
      m_handler = handler;
      m_nextState = nextState;
    }
 
    public LiteralInstruction getLiteral() {
      return m_literal;
    }

    /**
     * The literal's type is unified with the automaton's element type during type checking.
     */
    public Type getType(TypeEnvironment tenv) {
      return m_literal.getType();
    }
    
    /**
     * The next state must type as int; the handler is checked in the unchanged environment and its
     * type returned.
     */
    public Type doTypeCheck(TypeEnvironment tenv,
                            BindingEnvironment bienv,
                            LinkedList scc)
      throws TypeCheckException {
      tenv.unify(m_nextState.typeCheck(tenv, bienv, scc),
                 IntType.s_intType,
                 m_literal);
      return m_handler.typeCheck(tenv, bienv, scc);
    }
    
    /**
     * Nothing to register, since a literal match binds no names.
     */
    public void doTypeCheckReduced (TypeEnvironment tenv, 
                                    BindingEnvironment bienv) {}
    
    /**
     * The literal instruction is shared by the clone; only the handler and next state are cloned.
     */
    public Match cloneWithoutTypeInformation() {
      return new LiteralMatch
      (m_currentState,
       m_literal,
       m_handler.cloneWithoutTypeInformation(),
       m_nextState.cloneWithoutTypeInformation());
    }

    public Match cloneShallow () {
      return new LiteralMatch
        (m_currentState,
         m_literal,
         m_handler,
         m_nextState);
    }

    public void toString(PrettyPrinter p, int depth)
    {
      p.printFormOpen ("state", depth);
      p.printToken (Integer.toString(m_currentState), depth + 1);
      m_literal.toString(p, depth + 1);
      m_handler.toString(p, depth + 1);
      m_nextState.toString(p, depth + 1);
      p.printFormClose(depth);
    }
    
    /**
     * Reads the state, the literal, the handler and the next state, in the order write emits them.
     */
    public void read(ReadObjectFileHelper rsh, BindingEnvironment bienv) throws Exception {
      m_currentState = rsh.readInt();
      m_literal = new LiteralInstruction();
      m_literal.read (rsh, bienv);
      m_handler = rsh.readInstruction (bienv);
      m_nextState = rsh.readInstruction (bienv);
    }
    public void write(WriteObjectFileHelper wsh) throws IOException
    {
      wsh.writeInt ( m_currentState );
      m_literal.write (wsh);
      wsh.writeInstruction ( m_handler );
      wsh.writeInstruction ( m_nextState );
    }
    
    public Binding[] getBindings() {
      return NO_BINDINGS;
    }
  }
  
  /**
   * Match that accepts any element in its state and binds the element to a name for its handler.
   */
  public static class LiteralWildcardMatch extends Match {
      /**
       * The automaton's source, assigned before each type check, because the binding's type is the
       * source stream's element type.
       */
      protected Instruction m_source = null;
    public Binding m_binding;

    public void setSource (Instruction source) {
        m_source = source;
    }

    public LiteralWildcardMatch() {
      ;
    }
    
    public void read(ReadObjectFileHelper rsh, BindingEnvironment bienv) throws Exception {
      m_currentState = rsh.readInt();
      // The binding is recreated from its name with no type; type checking assigns the type.
      m_binding = new Binding(rsh.readBindingName ());
      m_handler = rsh.readInstruction (bienv);
      m_nextState = rsh.readInstruction (bienv);
    }
    public void write(WriteObjectFileHelper wsh) throws IOException
    {
      wsh.writeInt ( m_currentState );
      wsh.writeBindingName ( m_binding.getName() );
      wsh.writeInstruction ( m_handler );
      wsh.writeInstruction ( m_nextState );
    }
    
    public LiteralWildcardMatch(int currentState,
                                Object identifier,
                                Instruction handler,
                                Instruction nextState) {
      m_currentState = currentState;
      // The binding starts untyped; doTypeCheck or doTypeCheckReduced gives it the source's
      // element type.
      m_binding = new Binding(identifier,(Type)null);
      m_handler = handler;
      m_nextState = nextState;
    }
    
    public Object getIdent() {
      return m_binding.getName();
    }

    public Binding getBinding () {
      return m_binding;
    }

    /**
     * Requires m_source to be set and its cached type to be a StreamType; the element type of that
     * stream is returned.
     */
    public Type getType(TypeEnvironment tenv) {
      return ((StreamType) m_source.getCachedType()).getElementType();
    }
    
    /**
     * The handler is checked with the element binding visible. The next state is checked in the
     * outer environment, so it cannot refer to the element.
     */
    public Type doTypeCheck(TypeEnvironment tenv,
                            BindingEnvironment bienv,
                            LinkedList scc)
      throws TypeCheckException {
      BindingEnvironment extendedVEnv;
      extendedVEnv = new BindingEnvironment(bienv);
      m_binding.setTypeEnvironment(tenv);
      m_binding.setType(getType(tenv));
      extendedVEnv.setVariableBinding(m_binding);
      tenv.unify(m_nextState.typeCheck(tenv, bienv, scc),
                 IntType.s_intType,
                 m_handler);
      return m_handler.typeCheck(tenv, extendedVEnv, scc);
    }
    
    /**
     * Types the binding from the source's stream type and registers it in the caller's
     * environment.
     */
    public void doTypeCheckReduced (TypeEnvironment tenv,
                                    BindingEnvironment bienv) {
      m_binding.setType (((StreamType) m_source.getType(tenv, bienv)).getElementType());
      bienv.setVariableBinding(m_binding);
    }
    
    /**
     * The clone keeps only the binding's name; m_source is not copied and is set again by the
     * automaton before type checks.
     */
    public Match cloneWithoutTypeInformation() {
      return new LiteralWildcardMatch
        (m_currentState,
         m_binding.getName(),
         m_handler.cloneWithoutTypeInformation(),
         m_nextState.cloneWithoutTypeInformation());
    }
    
    public Match cloneShallow() {
      return new LiteralWildcardMatch
        (m_currentState,
         m_binding.getName(),
         m_handler,
         m_nextState);
    }

    
    public void toString(PrettyPrinter p, int depth)
    {
      p.printFormOpen ("state", depth);
      p.printToken (Integer.toString(m_currentState), depth + 1);
      p.printIdentifier (m_binding.getName(), depth + 1);
      m_handler.toString(p, depth + 1);
      m_nextState.toString(p, depth + 1);
      p.printFormClose(depth);
    }
    
    public Binding[] getBindings() {
      return new Binding[] { m_binding };
    }
  }

  /**
   * Shared shape of every match: the state it applies to, a handler that appends output to the
   * automaton's stream, and a next-state instruction yielding an int.
   */
  public static abstract class Match {
    Instruction m_handler;
    Instruction m_nextState;
    int m_currentState;
    
    public abstract Type getType(TypeEnvironment tenv);
    public abstract Type doTypeCheck(TypeEnvironment tenv,
                                     BindingEnvironment bienv,
                                     LinkedList scc)
      throws TypeCheckException;
    abstract public void doTypeCheckReduced (TypeEnvironment tenv, BindingEnvironment bienv);
    abstract public Match cloneWithoutTypeInformation();
    abstract public Match cloneShallow();
    abstract public Binding[] getBindings();
    
    public int getCurrentState() {
      return m_currentState;
    }

    /**
     * Sets the state this match applies to.
     */
    public void getCurrentState(int state) {
      m_currentState = state;
    }
    
    public Instruction getHandler() {
      return m_handler;
    }
    
    public void setHandler(Instruction handler) {
      m_handler = handler;
    }
    
    public Instruction getNextState() {
      return m_nextState;
    }

    public void setNextState(Instruction state) {
      m_nextState = state;
    }
    
    public abstract void read(ReadObjectFileHelper rsh, BindingEnvironment bienv) throws Exception;
    public abstract void write(WriteObjectFileHelper wsh) throws IOException;
    
    public abstract void toString(PrettyPrinter p, int depth);
  }
  
  /**
   * Match that fires when the element is a data value built by the named constructor and every
   * literal slot equals the value in that field. Binding slots receive the field values for the
   * handler.
   */
  public static class DeconstructionMatch extends Match {
    /**
     * Resolved from m_constructorName during type checking; null until then, so getType and the
     * code generators need a prior check.
     */
    protected AbstractDataType.Constructor m_constructor;
    
    protected String m_constructorName;
    // each entry is either a binding or a literal
    private BindingOrLiteral[] m_bindingNames; // <BindingOrLiteral> 
    /**
     * Only the number of bindings which actually acts as a lambda (not constant)
     */
    private int m_numBindings; 

    /**
     * Mask parallel to the slots, true where a slot binds a name. The code generators use it to
     * pick the slots that need literal tests.
     */
    public boolean[] getWhichAreBindings() {
      boolean[] result = new boolean[m_bindingNames.length];
      for (int i = 0; i < result.length; i++){
        result[i] = m_bindingNames[i].isBinding();
      }
      return result; 
    }

    /**
     * Whether every literal slot (a literal or a literal stream) equals its value; binding slots
     * fit any value.
     */
    boolean literalSlotsMatch(Object[] values, Environment env, Function function) {
      for (int j = 0; j < m_bindingNames.length; j++) {
        BindingOrLiteral slot = m_bindingNames[j];
        // A literal slot is compared by equals with its field value; binding slots pass without a
        // test.
        if (slot.isLiteral() && !slot.getLiteral().evaluate(env, function, null, false).equals(values[j]))
          return false;
        if (slot.isLiteralStream()) {
          LiteralInstruction[] literals = slot.getLiteralStream();
          IStream value = (IStream) values[j];
          // A literal-stream slot needs the same length and pairwise equal elements. For example,
          // literals [1, 2] against a stream of three elements fail at once.
          if (value.size() != literals.length)
            return false;
          for (int k = 0; k < literals.length; k++)
            if (!literals[k].evaluate(env, function, null, false).equals(value.get(k)))
              return false;
        }
      }
      return true;
    }

    /**
     * Counts binding slots only; literal and literal-stream slots are skipped.
     */
    public int getNumberOfBindings(BindingOrLiteral[] borls){
      int result = 0;
      for (int i = 0; i < borls.length; i++) {
        if (borls[i].isBinding()) {
          result++;
        }
      }
      return result;
    }

    /**
     * params runs parallel to the slots, and only the entries in binding slots are kept. For
     * example, slots [x, literal, y] with params [a, b, c] give [a, c].
     */
    public Instruction[] getUsedParameters(Instruction[] params){
      Instruction[] result = new Instruction[getNumberOfBindings(m_bindingNames)];
      int p = 0;
      for(int i=0; i < params.length; i++) {
        if (m_bindingNames[i].isBinding()) {
          result[p] = params[i];
          p++;
        }
      }
      return result;
    }

    public BindingOrLiteral[] getBindingNames(){ return m_bindingNames; }
    /**
     * Reads the state, binding count, slots, constructor name, handler and next state, in the
     * order write emits them.
     */
    public void read(ReadObjectFileHelper rsh, BindingEnvironment bienv) throws Exception {
      int i;
      m_currentState = rsh.readInt();
      m_numBindings = rsh.readInt();
      int bindingNamesLength = rsh.readInt();
      m_bindingNames = new BindingOrLiteral[bindingNamesLength];
      for (i = 0; i < bindingNamesLength; i++) {
        m_bindingNames[i] = new BindingOrLiteral();
        m_bindingNames[i].read( rsh, bienv );
      }
      m_constructorName = rsh.readString();
      m_handler = rsh.readInstruction (bienv);
      m_nextState = rsh.readInstruction (bienv);
      createBindings();
    }

    public void write(WriteObjectFileHelper wsh) throws IOException
    {
      int i;
      wsh.writeInt ( m_currentState );
      wsh.writeInt( m_numBindings );
      wsh.writeInt ( m_bindingNames.length );
      for (i = 0; i < m_bindingNames.length; i++)
      {
        m_bindingNames[i].write( wsh );
      }
      wsh.writeString ( m_constructorName );
      wsh.writeInstruction ( m_handler );
      wsh.writeInstruction ( m_nextState );
    }
    

    public DeconstructionMatch() {
      ;
    }

    /**
     * Compares literal slots with known field values, where vals runs parallel to the slots and
     * null means unknown. Returns 0 when a known value differs, 1 when every literal slot is known
     * and equal, and -1 when none differs but some value is unknown. For example, slots [x, 5]
     * with vals [null, 7] give 0, and with vals [null, null] give -1.
     */
    public int compare(LiteralInstruction.KnownValue[] vals){
      boolean allKnown = true;
      for (int i = 0; i< m_bindingNames.length; i++){
        if (BindingOrLiteral.BINDING_KIND != m_bindingNames[i].m_kind){
          LiteralInstruction.KnownValue ourval;
          if (BindingOrLiteral.LITERAL_KIND == m_bindingNames[i].m_kind){
            ourval = new LiteralInstruction.KnownValue(m_bindingNames[i].m_literal);
          }
          else {
            ourval = new LiteralInstruction.KnownValue(m_bindingNames[i].m_literalStream);
          }
          if (null == vals[i]){
            // value not known yet
            allKnown = false;
          }
          else if (!ourval.equals(vals[i])){
            return 0;
          }
        }
      }
      if (allKnown) return 1;
      return -1;
    }
    
    /**
     * Records how many slots are bindings; getBindings sizes its array with that count.
     */
    public DeconstructionMatch(int currentState,
                       String constructorName,
                       BindingOrLiteral[] bindingNames,
                       Instruction handler,
                       Instruction nextState) {
      m_constructorName = constructorName;
      m_bindingNames = bindingNames;
      m_handler = handler;
      m_currentState = currentState;
      m_nextState = nextState;
      m_numBindings = getNumberOfBindings(m_bindingNames);
      createBindings();
    }
    
    private void createBindings() {
        
    }
    
    public AbstractDataType.Constructor getConstructor() {
      return m_constructor;
    }
   
     public String getConstructorName() {
      return m_constructorName;
    }

    /**
     * The type of the constructor's data type; m_constructor must already be resolved.
     */
    public Type getType(TypeEnvironment tenv) {
      return (m_constructor.getAbstractDataType().
              getNamedType());
    }
    
    /**
     * Resolves the constructor by name in the module and throws TypeCheckException when it is
     * unknown. Binding slots take the types of the constructor parameters in the same positions,
     * so there must be at least as many slots as parameters. The next state must be int and is
     * checked outside the new bindings.
     */
    public Type doTypeCheck(TypeEnvironment tenv,
                            BindingEnvironment bienv,
                            LinkedList scc)
      throws TypeCheckException {
      m_constructor =
        tenv.getModule().getConstructor(m_constructorName);
      if (m_constructor == null) {
        throw new TypeCheckException(XylemMsg.createXylemMessage(
          "ERR_SYSTEM",
          "Unknown constructor: " + m_constructorName),
                                     m_handler);
      }
      BindingEnvironment extendedBindingEnv =
        new BindingEnvironment(bienv);

      int i, j;
      j = 0;
      for (i=0; i < m_constructor.m_parameters.length; i++) {
          if (m_bindingNames[i].isBinding()) {
            Binding nextBinding = m_bindingNames[i].getBinding();
            nextBinding.setType(m_constructor.m_parameters[i].getBindingType());
              extendedBindingEnv.setVariableBinding(nextBinding);
              j++;
          }
      }
      
      tenv.unify(m_nextState.typeCheck(tenv, bienv, scc),
                 IntType.s_intType,
                 m_nextState);
      return m_handler.typeCheck(tenv, extendedBindingEnv, scc);
    }
    
    /**
     * Same resolution and typing as doTypeCheck, but it throws XylemError for an unknown
     * constructor and registers the bindings in the caller's environment.
     */
    public void doTypeCheckReduced (TypeEnvironment tenv, 
                                    BindingEnvironment bienv) {
      m_constructor =
        tenv.getModule().getConstructor(m_constructorName);
      if (m_constructor == null) {
        throw new XylemError
          ("ERR_SYSTEM", "Unknown constructor: "+m_constructorName);
      }
      
      int i, j;
      j = 0;
      for (i=0; i < m_constructor.m_parameters.length; i++) {
          if (m_bindingNames[i].isBinding()) {
            Binding nextBinding = m_bindingNames[i].getBinding();
            nextBinding.setType(m_constructor.m_parameters[i].getBindingType());
              bienv.setVariableBinding(nextBinding);
              j++;
          }
      }
    }
   
    /* cloneWithoutTypeInformation() worker 
     */
    BindingOrLiteral[] cloneBindingNames() {
      // Binding slots get new Binding objects under the same names; literal and literal-stream
      // slots share their literal instructions.
      BindingOrLiteral[] retval = new BindingOrLiteral[m_bindingNames.length];

      for(int i=0; i<retval.length; i++) {
        retval[i] = m_bindingNames[i].cloneMe();
      }

      return retval;
    }

    public Match cloneWithoutTypeInformation() {
      return new DeconstructionMatch
        (m_currentState,
         m_constructorName,
         cloneBindingNames(),
         m_handler.cloneWithoutTypeInformation(),
         m_nextState.cloneWithoutTypeInformation());
    }
    
    public Match cloneShallow() {
      return new DeconstructionMatch
        (m_currentState,
         m_constructorName,
         cloneBindingNames(),
         m_handler,
         m_nextState);
    }
    
    /**
     * Prints the state, then a form named after the constructor holding each slot, then the
     * handler and the next state. A literal-stream slot prints as a stream instruction of its
     * literals.
     */
    public void toString(PrettyPrinter p, int depth) {
      p.printFormOpen ("state", depth);
      p.printToken (Integer.toString(m_currentState), depth + 1);
      p.printFormOpen(m_constructorName, depth + 1);

      for (int i = 0; i < m_bindingNames.length; i++) {
        if (m_bindingNames[i].isLiteral()) {
          m_bindingNames[i].getLiteral().toString(p, depth + 2);
        } else if (m_bindingNames[i].isBinding()) {
          p.
            printIdentifier(m_bindingNames[i].getBinding().getName(),
                            depth + 2);
        } else if (m_bindingNames[i].isLiteralStream()) {
            StreamInstruction stream =
                new StreamInstruction (m_bindingNames[i].getLiteralStreamElementType(),
                    m_bindingNames[i].getLiteralStream());
            stream.toString(p, depth + 2);
        } else {
            p.printToken("ERROR-5365", depth+2);
          }

        }

      p.printFormClose(depth + 1);
      m_handler.toString(p, depth + 1);
      m_nextState.toString(p, depth + 1);
      p.printFormClose(depth);
    }
    
    /**
     * Builds an instruction that decides whether the constructor instantiation ci fits this
     * pattern. For each literal slot, its constant and a deep equality against a clone of ci's
     * parameter in that slot are inserted into the let chain. The predicates are joined with AND
     * behind a leading true. For example, slots [x, 5] give the conditions [true, const eq*
     * param1].
     */
    public IdentifierInstruction getXylemIfMatches (ConstructorInstantiationInstruction ci,
                                                    LetChainManager lcm, //output
                                                    LetInstruction avoidCircularity) {
        Instruction[] constrParams = new Instruction[m_bindingNames.length];

        for (int i=0; i<m_bindingNames.length; i++){
            if (m_bindingNames[i].isBinding()) {
                constrParams[i] = null;
            } else {
                constrParams[i] = ci.m_parameters[i].cloneWithoutTypeInformation();
            }
        }

        // List of conditions to go into the AND-expression:
        List conditions = new java.util.LinkedList();

        // First one in the list; will yield true overall if empty:
        conditions.add (LiteralInstruction.booleanTrueLiteral());

        // Generate all the value-checks
        boolean[] conditionalMask = getWhichAreBindings ();
        for (int i=0; i < conditionalMask.length; i++){
            if (!conditionalMask[i]) {
                // Get constant expr to match:
                Instruction constt = m_bindingNames[i].getXylemConstant ();
                IdentifierInstruction constg = lcm.insertBody (constt, avoidCircularity);

                // Get current expr for that slot:
                Instruction curr = constrParams[i];

                // e.g.: 'constg eq* const-expression-used-in-ci'
                Instruction lhs =  new DeepEqualityInstruction (constg, curr);
                IdentifierInstruction pred = lcm.insertBody (lhs, avoidCircularity);

                conditions.add (pred);
            }
        }

        // Conjunction of all the conditions
        return lcm.insertBody
        (new AndInstruction(conditions), avoidCircularity);
    }

    public void addIfMatchesLiterals (
                             DataFlowCodeGenerationHelper helper,
                             String  varName
                             ){
      // Opens "if (true" followed by one "&& test" per literal slot and "{"; the caller closes the
      // block. For example, literal 5 in slot 1 appends " && 5==", the element variable, a dot and
      // slot 1's qualified field name.
      helper.append("if (" + "true");
      String dot = ".";
      boolean conditionalMask[] = getWhichAreBindings ();
      for (int i=0; i<conditionalMask.length; i++){
        if (!conditionalMask[i]) {
          helper.append(" && " + m_bindingNames[i].getEquals(m_constructor.getParameterTypes()[i], varName + dot + m_constructor.getConstructorQualifiedFieldName (i, helper), helper));
        }
      }
      helper.append(") {\n");
    }

    /**
     * For each literal slot, the field is loaded from the element register and compared with the
     * literal. The returned branches are taken on mismatch, and the caller points them at the next
     * alternative or the else arm.
     */
    public List addIfMatchesLiterals (BCELCodeGenerationHelper helper,
                                      CodeGenerationTracker incumbentTrack,
                                      int elementRegister,
                                      InstructionListBuilder ilb) {
      boolean conditionalMask[]=  getWhichAreBindings ();
      ArrayList jumps = new ArrayList();
      for (int p=0; p<conditionalMask.length; p++){
        if (!conditionalMask[p]) {
          ilb.appendALoad(elementRegister);
          ilb.appendGetField(m_constructor, p, helper);
          jumps.add(m_bindingNames[p].generateEquals
                    (m_constructor.getParameterTypes()[p],
                     helper,
                     incumbentTrack,
                     ilb));
        }
      }
      return jumps;
    }

    public void addIfMatchesLiterals (
                             FcgCodeGen    fcgCodeGen, 
                             CodeGenerationTracker tracker,
                             FcgInstructionList fcgInstructionList, 
                             FcgVariable field
                             ){
// Pushes true, then for each literal slot loads the field, compares it, and ANDs the result. An if
// is then opened on the conjunction, which the caller must close with endIf.
int p = 0;
      boolean conditionalMask[] = getWhichAreBindings();
      
      fcgInstructionList.loadLiteral(true);
      for (p=0; p<conditionalMask.length; p++){
        if (!conditionalMask[p]) {
            Type expectedType = m_constructor.getParameterTypes()[p];
            fcgInstructionList.loadInstanceField
                ((FcgClassReferenceType)fcgInstructionList.loadVar(field),
                    m_constructor.getConstructorQualifiedFieldName (p, fcgCodeGen),
                    expectedType.getFCGType (fcgCodeGen));
          m_bindingNames[p].generateEquals
              (expectedType,
                  fcgCodeGen,
                  tracker,
                  fcgInstructionList);
        fcgInstructionList.binaryOperationExpr(FcgInstructionList.OP_LOGICAL_AND); 
        }
      }
    fcgInstructionList.beginIf();
    }
    
    /**
     * Sized by m_numBindings and filled in slot order, so the count must agree with the binding
     * slots in m_bindingNames.
     */
    public Binding[] getBindings() {
      int i;
      Binding[] result = new Binding[m_numBindings];
      int p = 0;
      for (i = 0; i < m_bindingNames.length; i++) {
        if (m_bindingNames[i].isBinding()) {
          result[p++] = m_bindingNames[i].getBinding();
        }
      }
      return result;
    }
}

/**
 * A deconstruction slot holding exactly one of three kinds, chosen by m_kind: a name binding, a
 * single literal, or a stream of literals.
 */
public static class BindingOrLiteral {
    public BindingOrLiteral() {}

    /**
     * Reads the kind tag and then the payload of that kind; an unknown tag leaves every payload
     * field null.
     */
    public void read(ReadObjectFileHelper rsh, BindingEnvironment bienv) throws Exception {
        m_kind = rsh.readInt ();
        switch (m_kind) {
            case BINDING_KIND:
                m_binding = new Binding(rsh.readBindingName ());
                break;
            case LITERAL_KIND:
                m_literal = new LiteralInstruction ();
                m_literal.read (rsh, bienv);
                break;
            case LITERAL_STREAM_KIND:
                m_literalStream = new LiteralInstruction [rsh.readInt()];
                for (int i = 0; i < m_literalStream.length; i++) {
                    m_literalStream[i] = new LiteralInstruction ();
                    m_literalStream[i].read (rsh, bienv);
                }
                break;
            default:
                break;
        }
    }
    /**
     * Writes the kind tag, then the binding name, the literal, or the count followed by each
     * literal.
     */
    public void write(WriteObjectFileHelper wsh) throws IOException {
        wsh.writeInt (m_kind);
        switch (m_kind) {
            case BINDING_KIND:
                wsh.writeBindingName (m_binding.getName ());
                break;
            case LITERAL_KIND:
                m_literal.write (wsh);
                break;
            case LITERAL_STREAM_KIND:
                wsh.writeInt ( m_literalStream.length );
                for (int i = 0; i < m_literalStream.length; i++) {
                    m_literalStream[i].write (wsh);
                }
                break;
            default:
                break;
        }
    }

    private int m_kind;
    
    static final int BINDING_KIND = 0;

    private Binding m_binding;
    
    public BindingOrLiteral (Object bindingName) {
        m_kind = BINDING_KIND;
        // The binding starts untyped; deconstruction type checking or reduction gives it the
        // constructor parameter's type.
        m_binding = new Binding (bindingName, (Type) null);
    }
    
    static final int LITERAL_KIND = 1;

    private LiteralInstruction m_literal;

    public BindingOrLiteral (LiteralInstruction literal) {
        m_kind = LITERAL_KIND;
        m_literal = literal;
    }
    
    static final int LITERAL_STREAM_KIND = 2;
    
    private LiteralInstruction[] m_literalStream;

    public BindingOrLiteral (LiteralInstruction[] literalStream) {
        m_kind = LITERAL_STREAM_KIND;
        m_literalStream = literalStream;
    }

    public String toString() {
        switch (m_kind) {
        case BINDING_KIND:
            return "Binding " + m_binding;
        case LITERAL_KIND:
            return "Literal " + m_literal;
        case LITERAL_STREAM_KIND:
            return "LiteralStream " + m_literalStream.toString ();
        }
        return "Unknown BindingOrLiteral";
    }
    
    public boolean isBinding() {
        return (BINDING_KIND == m_kind);
    }

    public boolean isLiteral() {
        return (LITERAL_KIND == m_kind);
    }

    public boolean isLiteralStream() {
        return (LITERAL_STREAM_KIND == m_kind);
    }
    
    public LiteralInstruction getLiteral() {
        return m_literal;
    }

    public LiteralInstruction[] getLiteralStream () {
        return m_literalStream;
    }
    
    public Binding getBinding () {
        return m_binding;
    }

    /**
     * Takes the type from the first literal, so the stream must have at least one element.
     */
    public Type getLiteralStreamElementType () { 
        return m_literalStream[0].getType ();
    }

    /**
     * A binding slot gets a new Binding under the same name; literal slots share the same literal
     * objects.
     */
    public BindingOrLiteral cloneMe () {
        switch (m_kind) {
        case BINDING_KIND:
            return new BindingOrLiteral (m_binding.getName());
        case LITERAL_KIND:
            return new BindingOrLiteral (m_literal);
        case LITERAL_STREAM_KIND:
            return new BindingOrLiteral (m_literalStream);
        }
        return null;
    }
    
    /**
     * Returns the constant a literal slot must equal: the literal itself, or a stream instruction
     * built from the literal stream. A binding slot throws XylemError.
     */
    public Instruction getXylemConstant() {
        switch (m_kind) {
        case BINDING_KIND:
            throw new XylemError("ERR_SYSTEM", "Should not reach");
        case LITERAL_KIND:
            return m_literal;
        case LITERAL_STREAM_KIND:
            return
            new StreamInstruction
            (getLiteralStreamElementType (), m_literalStream);
        }
        return null;
    }


    /**
     * Source text of the test for one slot. A literal becomes its text followed by "==" and the
     * field expression. A literal stream becomes a java.util.Arrays.equals call between a
     * generated array and the field.
     */
    public String getEquals(Type type, String varName, DataFlowCodeGenerationHelper helper) {
      switch (m_kind) {
      case BINDING_KIND:
        throw new XylemError("ERR_SYSTEM", "Should not reach");
      case LITERAL_KIND:
        return m_literal.toString() + "==" + varName;
      case LITERAL_STREAM_KIND:
        return
          "java.util.Arrays.equals(" +
          LiteralInstruction.generateValueForArray
              (((StreamType) type).getElementType(),
               m_literalStream, helper) +
          ", " + varName + ")";
      }
      return null;
    }


    /**
     * Emits the test after the caller loaded the field value. A literal is pushed as a constant
     * and compared with IF_ICMPNE, whose branch, taken on inequality, is returned. A literal
     * stream is pushed as an array constant, object element types are widened to Object, and
     * Arrays.equals(field, constant) is called. The returned IFEQ branch is taken when the arrays
     * differ.
     */
    public BranchInstruction generateEquals
        (Type type,
         BCELCodeGenerationHelper helper,
         CodeGenerationTracker track,
         InstructionListBuilder insBuilder) {
        switch (m_kind) {
        case BINDING_KIND:
            throw new XylemError("ERR_SYSTEM", "Should not reach");
        case LITERAL_KIND:
          {
            insBuilder.appendConstant(m_literal.getValue());
            return insBuilder.appendIficmpne();
          }
        case LITERAL_STREAM_KIND:
          {
            Type elementType =
              ((StreamType) type).getElementType();
            org.apache.bcel.generic.Type elemImpType = 
              elementType.getImplementationType(helper);
            
            if(elemImpType instanceof ObjectType)
              elemImpType = BasicType.OBJECT;
            
            ArrayType arrayType =
              new ArrayType(elemImpType,1);
            
            StreamInstruction.insertStreamConstant(m_literalStream, 
						   elementType, 
						   helper,
						   track,
						   insBuilder);
            
            insBuilder.appendInvokeStatic
              ("java.util.Arrays", "equals", BasicType.BOOLEAN,
               new org.apache.bcel.generic.Type [] { arrayType, arrayType });
            
            return insBuilder.appendIfeq();
          }
        }
        return null;
    }        
    
    public void generateEquals(Type type,
                              FcgCodeGen    fcgCodeGen,
                              CodeGenerationTracker tracker,
                              FcgInstructionList fcgInstructionList) {
      switch (m_kind) {
      case BINDING_KIND:
        throw new XylemError("ERR_SYSTEM", "Should not reach");
      case LITERAL_KIND: {
          // Pushes the literal's integer value and compares it for equality with the field value
          // loaded by the caller; the boolean result is ANDed in by the caller.
          fcgInstructionList.loadLiteral(Integer.parseInt(m_literal.toString())); //FIXME: not always integer
          fcgInstructionList.binaryOperationExpr(FcgInstructionList.OP_COMPARE_EQ); 
          break;
      }
      case LITERAL_STREAM_KIND:
        {
          Type elementType =
            ((StreamType) type).getElementType();
        
          // Pushes the literal stream constant and calls java.util.Arrays.equals with two
          // arguments, the loaded field and that constant, leaving a boolean.
          StreamInstruction.insertStreamConstant(m_literalStream, 
						   elementType, 
						   fcgCodeGen,
						   tracker,
						   fcgInstructionList);
            
          fcgInstructionList.invokeClassMethod
            (fcgCodeGen.getClassReferenceType ("java.util.Arrays"), "equals",
             FcgType.BOOLEAN, 2);
          break;
        }
      default:
        break;
      }
    }
  }

}
