/*
 * Models a pattern-match expression: one scrutinee value (m_toMatch) is tested against an ordered
 * array of clauses, and a default runs if none applies. A clause either compares the scrutinee
 * with a literal or deconstructs it by constructor, binding each field to a name for its handler.
 * Each phase works on the same three parts: type checking (full and reduced), two interpreters,
 * serialization, renaming, free-binding accounting, reduction, and text, BCEL and Fcg code
 * generators that each emit a switch over constructor index or literal value. Most phases look
 * only at m_matches[0] to decide whether every clause is literal or deconstruction, then cast
 * every clause to that kind. Deconstruction clauses get m_constructor from type checking or
 * desugarADTLambdas, and evaluation and code generation read it, so one of those must run first.
 */
package com.ibm.xylem.instructions;

import org.apache.bcel.generic.InstructionHandle;
import com.ibm.xylem.Binding;
import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.Function;
import com.ibm.xylem.IBinding;
import com.ibm.xylem.IDebuggerInterceptor;
import com.ibm.xylem.INewNameGenerator;
import com.ibm.xylem.ISpecialForm;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.Logger;
import com.ibm.xylem.PolymorphicADTDesugarer;
import com.ibm.xylem.PrettyPrinter;
import com.ibm.xylem.ReadObjectFileHelper;
import com.ibm.xylem.ReductionHelper;
import com.ibm.xylem.Type;
import com.ibm.xylem.TypeCheckException;
import com.ibm.xylem.TypeEnvironment;
import com.ibm.xylem.WriteObjectFileHelper;
import com.ibm.xylem.codegen.CodeGenerationOptimizationStyle;
import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.ConventionalBasedOptimizationStyle;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.GenerationState;
import com.ibm.xylem.codegen.IStreamInADTOptimizationInstruction;
import com.ibm.xylem.codegen.IStreamOptimizationInstruction;
import com.ibm.xylem.codegen.StreamInADTOptimizationStyle;
import com.ibm.xylem.codegen.StreamInADTOptimizedGenerationState;
import com.ibm.xylem.codegen.StreamOptimizationStyle;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.codegen.bcel.SwitchBuilder;
import com.ibm.xylem.codegen.fcg.iface.FcgCodeGen;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgAttrs;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgInstructionList;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgObjectType;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgVariable;
import com.ibm.xylem.interpreter.AbstractDataObject;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.interpreter.IAppendableStream;
import com.ibm.xylem.optimizers.OptimizerUtilities;
import com.ibm.xylem.res.XylemMsg;
import com.ibm.xylem.types.AbstractDataType;
import com.ibm.xylem.types.AbstractDataTypeLambda;
import com.ibm.xylem.types.BooleanType;
import com.ibm.xylem.types.ConstructorDataType;
import com.ibm.xylem.types.NamedType;
import com.ibm.xylem.types.StreamType;
import com.ibm.xylem.types.TypeVariable;
import com.ibm.xylem.utils.XylemError;

import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A match node that also takes part in stream and stream-in-ADT code generation. Its handlers and
 * default are cast to the same interfaces when those generators run, so each of them must
 * implement the interface in question.
 */
public class MatchInstruction extends Instruction 
								implements IStreamOptimizationInstruction, IStreamInADTOptimizationInstruction, ISpecialForm {
  

	/**
	 * Leaves every field null, so read or the setters must fill the node before any other method
	 * is called.
	 */
	public MatchInstruction() {}
	
	public MatchInstruction(Instruction toMatch, Match[] matches, Instruction def) {
		// Passes false for assumePatternsExhaustive, so completeness then depends only on whether
		// def is non-null.
		this(toMatch, matches, def, false);
	}
	
	public MatchInstruction(Instruction toMatch, List matches, Instruction def) {
		// The list is copied into a Match array; an element that is not a Match makes toArray
		// throw ArrayStoreException.
		this(toMatch, 
				(Match[]) matches.toArray(new Match[matches.size()]),
				def);
	}
	
	public MatchInstruction(Instruction toMatch, List matches, Instruction def, boolean assumePatternsExhaustive) {
		this(toMatch, 
				(Match[]) matches.toArray(new Match[matches.size()]),
				def,
				assumePatternsExhaustive);
	}
	
	/**
	 * Main constructor; the clause array is stored as given, not copied, so later changes to the
	 * caller's array show up in this node.
	 */
	public MatchInstruction(Instruction toMatch, Match[] matches, Instruction def, boolean assumePatternsExhaustive) {
		m_toMatch = toMatch;
		m_matches = matches;
		m_default = def;
		
		// A default catches any value the clauses miss, so its presence alone makes the match
		// complete. Without one, only the caller's assertion does.
		m_assumeComplete = m_default != null ||
			                    assumePatternsExhaustive;
	}
	
  /**
   * Builds a one-clause match that pulls field number found out of a size-field constructor. If
   * the fresh prefix were t, with size 3 and found 1, the fields bind t0, t1, t2 and the handler
   * is t1. There is no default, and m_assumeComplete stays false.
   */
  public MatchInstruction(Instruction toMatch, String module, String constructor, int size, int found) {
  	m_toMatch = toMatch;
  	String tmp = OptimizerUtilities.generateIntermediateIdentifier();
  	m_matches = new Match[] {
  		new DeconstructionMatch(module, constructor, makeFields(tmp, size), new IdentifierInstruction(tmp + found))
  	};
  }

  /**
   * Same field extraction, but the field count comes from the constructor's parameter list, not
   * from an explicit size.
   */
  public MatchInstruction(Instruction toMatch, AbstractDataType.Constructor constructor, int found) {
  	this(toMatch, constructor, found, null);
  }
  
  public MatchInstruction(Instruction toMatch, AbstractDataType.Constructor constructor, int found, Instruction def) {
  	// found must be below the constructor's parameter count for the handler to name one of the
  	// bound fields.
  	m_toMatch = toMatch;
  	String tmp = OptimizerUtilities.generateIntermediateIdentifier();
  	m_matches = new Match[] {
  		new DeconstructionMatch(constructor, makeFields(tmp, constructor.m_parameters.length), new IdentifierInstruction(tmp + found))
  	};
  	m_default = def;
  }
  
  
  /**
   * Field-extraction match with a fallback: def runs when the scrutinee was built by another
   * constructor.
   */
  public MatchInstruction(Instruction toMatch, String module, String constructor, int size, int found, Instruction def) {
  	m_toMatch = toMatch;
  	String tmp = OptimizerUtilities.generateIntermediateIdentifier();
  	m_matches = new Match[] {
  		new DeconstructionMatch(module, constructor, makeFields(tmp, size), new IdentifierInstruction(tmp + found))
  	};
  	m_default = def;

  }

  /**
   * Only the four-argument array constructor sets this flag; the field-extraction constructors,
   * the no-arg constructor and read leave it false.
   */
  public boolean canAssumeComplete() {
  	return m_assumeComplete;
  }
  
  /**
   * Builds positional names pre0 to pre(size-1). For example, pre "f" with size 2 gives f0 and f1.
   * A size of 0 gives an empty array.
   */
  static Object[] makeFields(String pre, int size) {
  	final Object[] fields = new Object[size];
  	for (int i=0; i<size; ++i) {
  		fields[i] = pre + i;
  	}
  	return fields;
  }
  
  /**
   * Takes the default's type if present, else the first handler's. Either is valid once typeCheck
   * has unified every handler and the default with one result variable. With no default and no
   * clauses, m_matches[0] throws ArrayIndexOutOfBoundsException.
   */
  public Type getType(TypeEnvironment tenv, BindingEnvironment benv) {
  	return m_default != null ? m_default.getType(tenv, benv) : m_matches[0].getHandler().getType(tenv, benv);
  }

  /**
   * One slot for the scrutinee, one per clause handler, and one more for a default. For example,
   * three clauses plus a default gives 5.
   */
  public int getChildInstructionCount() {
  	return (m_default == null ? 1 : 2) + m_matches.length;
  }

  // with a default, child 0 is the default; then come the matched value and the handlers
  public Instruction getChildInstruction(int index) {
  	// A default takes slot 0 and shifts the rest down by one. For example, with a default, index 2
  	// becomes 1 and returns m_matches[0].m_handler.
  	if (m_default != null) {
  		if (index == 0) {
  			return m_default;
  		}
  		index--;
  	}
  	if (index == 0) {
  		return m_toMatch;
  	}
  	return m_matches[index - 1].m_handler;
  }

  /**
   * Uses exactly the layout of getChildInstruction, so a rewriter that reads child i and writes it
   * back touches the same slot.
   */
  public void setChildInstruction(int index, Instruction instruction) {
  	if (m_default != null) {
  		if (index == 0) {
  			m_default = instruction;
  			return;
  		}
  		index--;
  	}
  	if (index == 0) {
  		m_toMatch = instruction;
  	}
  	else {
  		m_matches[index - 1].m_handler = instruction;
  	}
  }

  /**
   * Deep copy. Deconstruction clauses rebuild their bindings from names alone, so the copy has no
   * binding types or resolved constructors and must be type checked again. The three-argument
   * constructor recomputes m_assumeComplete from the default only.
   */
  public Instruction cloneWithoutTypeInformation() {
  	Match[] newMatches = new Match[m_matches.length];
  	for (int i = 0; i < newMatches.length; i++) {
  		newMatches[i] = m_matches[i].cloneWithoutTypeInformation();
  	}
  	return new MatchInstruction(m_toMatch.cloneWithoutTypeInformation(), newMatches, m_default == null ? null : m_default.cloneWithoutTypeInformation());
  }

  /**
   * New Match objects share the same handler, scrutinee and default instructions. Deconstruction
   * clauses still get fresh Binding objects, so renaming a copy's bindings leaves this node's
   * alone.
   */
  public Instruction cloneShallow() {
  	Match[] newMatches = new Match[m_matches.length];
  	for (int i = 0; i < newMatches.length; i++) {
  		newMatches[i] = m_matches[i].cloneShallow();
  	}
  	return new MatchInstruction(m_toMatch, newMatches, m_default);
  }

  /**
   * Each clause is checked in order, and its handler type is unified with one fresh result
   * variable. Clause pattern types are unified with the first clause's. The pattern type is read
   * only after doTypeCheck, because a deconstruction clause sets it there. The scrutinee is
   * unified last, against the combined pattern type.
   */
  public Type typeCheck(TypeEnvironment tenv, BindingEnvironment benv, LinkedList tc) throws TypeCheckException {
  	super.doDefaultTypeCheck(tenv, benv, tc);
  	Type patternType = null;
  	Type resultType = null;
  	TypeVariable result = new TypeVariable();
  	for (int i = 0; i < m_matches.length; i++) {
  		final Match match = m_matches[i];
  		resultType = match.doTypeCheck(tenv, benv, tc);
  		tenv.unify(result, resultType, this);
  		if (patternType == null) {
  			patternType = match.getPatternType();
  		}
  		else {
  			tenv.unify(patternType, match.getPatternType(), this);
  		}
  	}
  	// A null pattern type after the loop means the clause array was empty. Deconstruction and
  	// literal clauses both return a pattern type once checked.
  	if (patternType == null) {
  		throw new TypeCheckException(XylemMsg.createXylemMessage("ERR_SYSTEM", "match needs at least one clause"), this);
  	}
  	if (m_default != null) {
  		// The default's type joins the same result variable, so every branch must produce one
  		// type.
  		tenv.unify(result, m_default.typeCheck(tenv, benv, tc), this);
  	}
  	tenv.unify(m_toMatch.typeCheck(tenv, benv, tc), patternType, this);
  	// Caches the last clause's handler type, which unification has already tied to every other
  	// handler and to the default through result.
  	return setCachedType(resultType);
  }

  /**
   * Re-establishes binding types after reduction without a full check. For a polymorphic (lambda)
   * ADT, one fresh copy of its named type is made together with an instantiation map. Every clause
   * reuses that map, so all field types and the pattern share the same fresh type variables.
   */
  public void typeCheckReduced(TypeEnvironment tenv, BindingEnvironment benv, LinkedList tc) {
  	HashMap instantiation = null;
  	Type patternType = null;
  	if (m_matches[0] instanceof DeconstructionMatch) {
  		// The ADT is looked up through the module by the first clause's constructor name, not
  		// through m_constructor, so this works even before m_constructor is set.
  		AbstractDataType adt = tenv.getModule().getConstructor(((DeconstructionMatch) m_matches[0]).m_constructorName).getAbstractDataType();
  		if (adt instanceof AbstractDataTypeLambda) {
  			instantiation = new HashMap();
  			patternType = adt.getNamedType().duplicateType(instantiation);
  		}
  	}
  	for (int i = 0; i < m_matches.length; i++) {
  		final Match match = m_matches[i];
  		if (null != match) {
  			// Clause bindings go straight into benv, so they must be in place before
  			// super.typeCheckReduced visits the handlers that use them.
  			match.doTypeCheckReduced(tenv, benv, instantiation);
  		}
  	}
  	super.typeCheckReduced(tenv, benv, tc);
  	if (patternType != null) {
  		try {
  			// A unification failure here is printed as a stack trace and does not stop the reduced
  			// check.
  			tenv.unify(patternType, m_toMatch.getType(tenv, benv), this);
  		}
  		catch (TypeCheckException e) {
  			e.printStackTrace();
  		}
  	}
  }
  
	/**
	 * A single clause: a pattern plus the handler run when it applies. Subclasses supply the
	 * pattern type, the names they bind and their own serialized form.
	 */
	public abstract static class Match {
		abstract Type getPatternType();
		abstract Type doTypeCheck(TypeEnvironment tenv, BindingEnvironment benv, LinkedList tc) throws TypeCheckException;
		abstract void doTypeCheckReduced(TypeEnvironment tenv, BindingEnvironment benv, HashMap instantiation);
		abstract Match cloneWithoutTypeInformation();
		abstract Match cloneShallow();
		
		public Instruction getHandler() {
			return m_handler;
		}
		
		public void setHandler(Instruction i) {
			m_handler = i;
		}
		
		/**
		 * Package-visible so MatchInstruction's interpreters, code generators and rewriters can
		 * read and replace the handler directly.
		 */
		Instruction m_handler;
		public abstract void read(ReadObjectFileHelper helper, BindingEnvironment benv) throws Exception;
		public abstract void write(WriteObjectFileHelper helper) throws IOException;
		
		abstract void toString(PrettyPrinter pp, int level);
		
		/**
		 * Names this clause's pattern introduces into its handler's scope;
		 * getChildInstructionBindings exposes them per child slot.
		 */
		abstract Binding[] getBindings();
	};
	
	/**
	 * Clause whose pattern is a constant. The interpreter tests it with equals, and the code
	 * generators turn it into a switch case label.
	 */
	public static final class LiteralMatch extends Match {
		protected LiteralInstruction m_literal;
		
		/**
		 * For read, which fills m_literal and m_handler from the object file.
		 */
		protected LiteralMatch() {}
		
		public LiteralMatch(LiteralInstruction literal, Instruction handler) {
			m_literal = literal;
			m_handler = handler;
		}
		
		/**
		 * Renders as (case literal handler), using each part's own toString.
		 */
		public String toString() {
    	final StringBuffer buffer = new StringBuffer();
    	buffer.append("(case ");
    	buffer.append(m_literal);
    	buffer.append(" ");
    	buffer.append(m_handler);
    	buffer.append(")");
	    return buffer.toString();
		}
		
		public void setLiteral(LiteralInstruction literal) {
			m_literal = literal;
		}
		
		/**
		 * A literal's type needs no environment, so it is available even before doTypeCheck runs.
		 */
		Type getPatternType() {
			return m_literal.getType();
		}
		
		/**
		 * A literal binds no names, so the handler is checked in the caller's binding environment
		 * unchanged.
		 */
		Type doTypeCheck(TypeEnvironment tenv, BindingEnvironment benv, LinkedList tc) throws TypeCheckException {
			return m_handler.typeCheck(tenv, benv, tc);
		}

		/**
		 * The literal instruction is shared, not cloned; only the handler loses its type
		 * information.
		 */
		Match cloneWithoutTypeInformation() {
			return new LiteralMatch(m_literal, m_handler.cloneWithoutTypeInformation());
		}
		
		Match cloneShallow() {
			return new LiteralMatch(m_literal, m_handler);
		}
		
		/**
		 * Nothing to do: a literal clause has no bindings whose types need restoring.
		 */
		void doTypeCheckReduced(TypeEnvironment tenv, BindingEnvironment benv, HashMap instantiation) {
		}
		
		public LiteralInstruction getLiteral() {
			return m_literal;
		}
		
	  /**
	   * Each part is printed only if non-null, so a partly read clause can still be printed.
	   */
	  void toString(PrettyPrinter pp, int level) {
	  	pp.printFormOpen("case", level);
	  	if (null != m_literal) {
	  		m_literal.toString(pp, level + 1);
	  	}
	  	if (null != m_handler) {
	  		m_handler.toString(pp, level + 1);
	  	}
	  	pp.printFormClose(level);
	  }

	  /**
	   * Reads the literal first and then the handler, the same order write uses; swapping either
	   * side breaks existing object files.
	   */
	  public void read(ReadObjectFileHelper helper, BindingEnvironment benv) throws Exception {
	  	m_literal = new LiteralInstruction();
	  	m_literal.read(helper, benv);
			m_handler = helper.readInstruction(benv);
		}

		public void write(WriteObjectFileHelper helper) throws IOException {
			m_literal.write(helper);
			helper.writeInstruction(m_handler);
		}
		
		/**
		 * Returns NO_BINDINGS, the same marker getChildInstructionBindings uses for a default, so
		 * a literal handler still counts as a body.
		 */
		Binding[] getBindings() {
			return NO_BINDINGS;
		}
	};
	
	/**
	 * Clause that matches when the scrutinee was built by a given constructor, binding each
	 * constructor field positionally to one name for the handler.
	 */
	public static final class DeconstructionMatch extends Match {
		public DeconstructionMatch(String moduleName, 
																						String constructorName, 
																						Object[] formals, 
																						Instruction handler) {
			m_constructorName = constructorName;
			m_moduleName = moduleName;
			m_handler = handler;
			
			// One Binding per formal name, in constructor parameter order; position i later
			// receives field i's type and value.
			m_bindings = Binding.getBindings(formals);
		}
		
		public DeconstructionMatch(AbstractDataType.Constructor constructor, Object[] formals, Instruction handler) {
			m_constructorName = constructor.getName();
			m_moduleName = constructor.getAbstractDataType().getModuleName();
			m_handler = handler;
			
			m_bindings = Binding.getBindings(formals);
		}
		
		/**
		 * The handler can only be built after this(...) has created the bindings, so null is
		 * passed first and replaced here. found must be below size or the array access throws.
		 */
		public DeconstructionMatch(String moduleName, String constructorName, int size, int found) {
			this(moduleName, 
					 constructorName, 
					 makeFields(OptimizerUtilities.generateIntermediateIdentifier(), size),
					 null);
			
			m_handler = new IdentifierInstruction(m_bindings[found].getName());
		}
		
		/**
		 * Same as the string form, but the module name and field count come from the constructor
		 * object.
		 */
		public DeconstructionMatch(AbstractDataType.Constructor constructor, int found) {
			this(constructor, makeFields(OptimizerUtilities.generateIntermediateIdentifier(), constructor.m_parameters.length),
					 null);
			
			m_handler = new IdentifierInstruction(m_bindings[found].getName());
		}
		
		protected DeconstructionMatch() {}

		public Binding[] getBindings() {
			return m_bindings;
		}
		
		/**
		 * Null until doTypeCheck, doTypeCheckReduced or desugarADTLambdas has run, and read leaves
		 * it null as well.
		 */
		public AbstractDataType.Constructor getConstructor() {
			return m_constructor;
		}
		
    /**
     * Renders as the constructor name followed by the bound names, for example (Cons h t).
     */
    public String toString() {
    	final StringBuffer buffer = new StringBuffer();
    	buffer.append("(" + m_constructorName);
    	for (int i=0; i<m_bindings.length; i++) {
    		buffer.append(" ");
    		buffer.append(m_bindings[i].getName());
    	}
    	buffer.append(")");
	    return buffer.toString();
    }
    
    /**
     * Key used to find the constructor in the type environment's module; desugarADTLambdas
     * rewrites it to the applied ADT's constructor name.
     */
    public String m_constructorName;
    /**
     * Exactly one binding per constructor parameter once type checked; doTypeCheck rejects any
     * other count.
     */
    protected Binding[] m_bindings;
    
    /**
     * Resolved constructor; the interpreter compares it by identity with the value's constructor,
     * so it must be the same object the value was built with.
     */
    protected AbstractDataType.Constructor m_constructor;
    
    /**
     * Carried through cloning and serialization; constructor lookups here go through the type
     * environment's module, not through this name.
     */
    protected String m_moduleName;
    /**
     * Pattern type; for a polymorphic ADT it holds fresh type variables shared with the field
     * bindings.
     */
    protected NamedType m_patternType;
   
    Type getPatternType() {
    	return m_patternType;
    }
    
	  /**
	   * Resolves the constructor, checks arity and types each field binding from the matching
	   * constructor parameter. The handler is then checked in a new environment that holds those
	   * bindings. For a polymorphic ADT, the pattern type and all parameter types are duplicated
	   * through one instantiation map, so one type variable stays one variable across them.
	   */
	  Type doTypeCheck(TypeEnvironment tenv, BindingEnvironment benv, LinkedList tc) throws TypeCheckException {
	    m_constructor = tenv.getModule().getConstructor(m_constructorName);
	    if (m_constructor == null) {
	    	System.out.println("Module:" + tenv.getModule().getName() + ":");
	      throw new TypeCheckException(XylemMsg.createXylemMessage("ERR_SYSTEM", "Unknown constructor: " + m_constructorName), m_handler);
	    }
	    // For example, a two-parameter constructor matched with three names fails here with
	    // "Expected 2 but got 3".
	    if (m_constructor.m_parameters.length != m_bindings.length) {
	    	throw new TypeCheckException(XylemMsg.createXylemMessage("ERR_SYSTEM", "Expected " + m_constructor.m_parameters.length + " but got " + m_bindings.length + " in Deconstruction match " + this), m_handler);
	    }
	    // Field bindings are set on tmp, not on benv, so the caller's environment is not given the
	    // clause's names.
	    final BindingEnvironment tmp = new BindingEnvironment(benv);
	    m_patternType = m_constructor.getAbstractDataType().getNamedType();

	    if (m_constructor.getAbstractDataType() instanceof AbstractDataTypeLambda) {
	    	HashMap instantiation = new HashMap();
	      m_patternType = (NamedType) m_patternType.duplicateType(instantiation);

	      for (int i=0; i<m_constructor.m_parameters.length; ++i) {
	      	m_bindings[i].setType(m_constructor.m_parameters[i].getBindingType().duplicateType(instantiation));
	      	tmp.setVariableBinding(m_bindings[i]);
	    	}
	    }
	    else { 
	      for (int i=0; i<m_constructor.m_parameters.length; ++i) {
	      	m_bindings[i].setType(m_constructor.m_parameters[i].getBindingType());
	      	tmp.setVariableBinding(m_bindings[i]);
	    	}
	    }
	    return m_handler.typeCheck(tenv, tmp, tc);
	  }
	  
	  /**
	   * Reduced-form counterpart of doTypeCheck, with two differences. Bindings are written
	   * straight into benv, and the instantiation map comes from typeCheckReduced so all clauses
	   * share it. Errors are raised as XylemError because this path declares no checked exception.
	   */
	  void doTypeCheckReduced(TypeEnvironment tenv, BindingEnvironment benv, HashMap instantiation) {
	    m_constructor = tenv.getModule().getConstructor(m_constructorName);
	    
	    if (m_constructor == null) {
	      throw new XylemError("ERR_SYSTEM", "Unknown constructor: " + m_constructorName);
	    }
	    if (m_constructor.m_parameters.length != m_bindings.length) {
	    	throw new XylemError("ERR_SYSTEM", "Expected " + m_constructor.m_parameters.length + " but got " + m_bindings.length + " in Deconstruction match " + this);
	    }

	    if (m_constructor.getAbstractDataType() instanceof AbstractDataTypeLambda) {
	      for (int i=0; i<m_constructor.m_parameters.length; ++i) {
	      	m_bindings[i].setType(m_constructor.m_parameters[i].getBindingType().duplicateType(instantiation));
	      	benv.setVariableBinding(m_bindings[i]);
	      }
	    }
	    else { 
	      for (int i=0; i<m_constructor.m_parameters.length; ++i) {
	      	m_bindings[i].setType(m_constructor.m_parameters[i].getBindingType());
	      	benv.setVariableBinding(m_bindings[i]);
	      }
	    }
	  }

	  /**
	   * Bindings are rebuilt from names only, so the copy carries no types and no resolved
	   * constructor, and the handler is deep cloned.
	   */
	  Match cloneWithoutTypeInformation() {
	  	Object[] tmp = new Object[m_bindings.length];
	  	for (int i=0; i<m_bindings.length; i++) {
	  		tmp[i] = m_bindings[i].getName();
	  	}

	  	return new DeconstructionMatch(m_moduleName, m_constructorName, tmp, m_handler.cloneWithoutTypeInformation());
	  }

	  /**
	   * Fresh Binding objects with the same names keep the shared handler's identifier references
	   * consistent while letting the copy be renamed separately.
	   */
	  Match cloneShallow() {
	  	Object[] tmp = new Object[m_bindings.length];
	  	for (int i=0; i<m_bindings.length; i++) {
	  		tmp[i] = m_bindings[i].getName();
	  	}

	  	return new DeconstructionMatch(m_moduleName, m_constructorName, tmp, m_handler);
	  }
	  
	  /**
	   * Prints (case (Constructor names...) handler) with each nesting level indented one step
	   * deeper.
	   */
	  void toString(PrettyPrinter pp, int level) {
	  	pp.printFormOpen("case", level);
	  	pp.printFormOpen(m_constructorName, level + 1);
    	for (int i=0; i<m_bindings.length; i++) {
    		pp.printIdentifier(m_bindings[i].getName(), level + 2);
    	}
	  	
	    pp.printFormClose(level + 1);
	    m_handler.toString(pp, level + 1);
	    pp.printFormClose(level);
	  }
	  
	  /**
	   * Reads fields in the order write emits them: module, constructor, binding names, handler.
	   * m_constructor is not stored and must be resolved again by type checking.
	   */
	  public void read(ReadObjectFileHelper helper, BindingEnvironment benv) throws Exception {
			m_moduleName = helper.readString();
			m_constructorName = helper.readString();
			m_bindings = Binding.getBindings(helper.readBindingNames());
			m_handler = helper.readInstruction(benv);
		}

		public void write(WriteObjectFileHelper helper) throws IOException {
			helper.writeString(m_moduleName);
			helper.writeString(m_constructorName);
			helper.writeBindingNames(m_bindings);
			helper.writeInstruction(m_handler);
		}
		};
	
	public Instruction getToMatch() {
		return m_toMatch;
	}
	
	public void setToMatch(Instruction i) {
		m_toMatch = i;
	}
	
	public Match[] getMatches() {
		return m_matches;
	}
	
	/**
	 * Replaces the clause array wholesale. Most phases read m_matches[0] to pick literal or
	 * deconstruction handling, so the array must be non-empty and hold one clause kind.
	 */
	public void setMatches(Match[] ms) {
		m_matches = ms;
	}
	
	public Instruction getDefault() {
		return m_default;
	}
	
	public void setDefault(Instruction i) {
		m_default = i;
	}
	
	/**
	 * Streaming interpreter. It evaluates the scrutinee once and tries clauses in order; the first
	 * that applies runs its handler, writing to stream, and nothing after it runs. If no clause
	 * applies, the default runs; without a default, a RuntimeException is thrown.
	 */
	public void evaluate(IAppendableStream stream, Environment env, Function function, IDebuggerInterceptor debugger) {
		if (null!=debugger) {
			debugger.enter(this, env, function);
		}
		Object matchValue = m_toMatch.evaluate(env, function, debugger, false);
		for (int i = 0; i < m_matches.length; i++) {
			final Match match = m_matches[i];
			if (match instanceof LiteralMatch) {
				final LiteralMatch literalMatch = (LiteralMatch) match;
				// The literal is evaluated anew for each test and compared with equals, so values
				// of different boxed types (an Integer and a Long, say) never match.
				Object literalValue = literalMatch.m_literal.evaluate(env, function, debugger, false);
				if (literalValue.equals(matchValue)) {
					literalMatch.m_handler.evaluate(stream, env, function, debugger);
					Debugger.leave(debugger, this, env, function, null);
					return;
				}
			} else if (match instanceof DeconstructionMatch) {
				final DeconstructionMatch decon = (DeconstructionMatch) match;
				// Reaching a deconstruction clause assumes the scrutinee is an AbstractDataObject;
				// anything else throws ClassCastException.
				AbstractDataObject object = (AbstractDataObject) matchValue;
				// Identity comparison: this holds only if type checking resolved m_constructor to
				// the very constructor object that built the value.
				if (decon.m_constructor == object.getConstructor()) {
          Object[] old = new Object[decon.m_constructor.m_parameters.length];
          Object[] values = object.getValues();
          for (int j = 0; j < old.length; j++) {
            // env.bind returns the value it displaces; keeping it lets the clause's fields shadow
            // outer bindings of the same Binding and be undone afterwards.
            old[j] = env.bind(decon.m_bindings[j], values[j]);
          }
          try {
            decon.m_handler.evaluate(stream, env, function, debugger);
          }
          catch (FunctionCallInstruction.TailCallEvent e) {
            for (int j = 0; j < old.length; j++) {
              env.bind(decon.m_bindings[j], old[j]);
            }
            throw e;
          }
          for (int j = 0; j < old.length; j++) {
            env.bind(decon.m_bindings[j], old[j]);
          }
					Debugger.leave(debugger, this, env, function, null);
					return;
				}
			}
		}
		if (m_default != null) {
			m_default.evaluate(stream, env, function, debugger);
			Debugger.leave(debugger, this, env, function, null);
			return;
		}
		throw new RuntimeException();
	}

	/**
	 * Value-returning interpreter with the same clause order and binding save-and-restore as the
	 * streaming form. Literal handlers are always evaluated with tailCall false. Deconstruction
	 * handlers and the default get the caller's tailCall. The result passes through
	 * Debugger.leave.
	 */
	public Object evaluate(Environment env, Function function, IDebuggerInterceptor debugger, boolean tailCall) {
		if (null!=debugger) {
			debugger.enter(this, env, function);
		}
		Object matchValue = m_toMatch.evaluate(env, function, debugger, false);
		for (int i = 0; i < m_matches.length; i++) {
			final Match match = m_matches[i];
			if (match instanceof LiteralMatch) {
				final LiteralMatch literalMatch = (LiteralMatch) match;
				Object literalValue = literalMatch.m_literal.evaluate(env, function, debugger, false);
				if (literalValue.equals(matchValue)) {
					Object retValue = literalMatch.m_handler.evaluate(env, function, debugger, false);
					return Debugger.leave(debugger, this, env, function, retValue);
				}
			} else if (match instanceof DeconstructionMatch) {
				final DeconstructionMatch decon = (DeconstructionMatch) match;
				AbstractDataObject object = (AbstractDataObject) matchValue;
				if (decon.m_constructor == object.getConstructor()) {
	        Object[] old = new Object[decon.m_constructor.m_parameters.length];
	        Object[] values = object.getValues();
	        for (int j = 0; j < old.length; j++) {
	          old[j] = env.bind(decon.m_bindings[j], values[j]);
	        }
	        Object ret = null;
          try {
            // ret starts null so the restore loop below runs the same way whatever the handler
            // returned.
            ret = decon.m_handler.evaluate(env, function, debugger, tailCall);
          }
          catch (FunctionCallInstruction.TailCallEvent e) {
            for (int j = 0; j < old.length; j++) {
              env.bind(decon.m_bindings[j], old[j]);
            }
            throw e;
          }
	        for (int j = 0; j < old.length; j++) {
	          env.bind(decon.m_bindings[j], old[j]);
	        }
					return Debugger.leave(debugger, this, env, function, ret);
				}
			}
		}
		if (m_default != null) {
			Object ret = m_default.evaluate(env, function, debugger, tailCall);
			return Debugger.leave(debugger, this, env, function, ret);
		}
		throw new RuntimeException();
	}
	
  /**
   * Pretty-prints (match scrutinee clauses... (otherwise default)); null clause slots are skipped
   * so partly built nodes still print.
   */
  public void toString(PrettyPrinter pp, int level) {
  	pp.printFormOpen("match", level);
  	m_toMatch.toString(pp, level+1);
  	for (int i = 0; i < m_matches.length; i++) {
  		final Match match = m_matches[i];
  		if (null != match) {
  			match.toString(pp, level + 1);
  		}
  	}
    if (m_default != null) {
      pp.printFormOpen("otherwise", level+1);
      m_default.toString(pp, level+2);
      pp.printFormClose(level+1);
    }
    pp.printFormClose(level);
  }
	
	/**
	 * Copies each clause shallowly, gives every deconstruction binding a fresh name from gen, and
	 * maps the old name to an identifier for the new one. Only then is the handler renamed, so
	 * references to the field pick up the new name. The node is rebuilt with the three-argument
	 * constructor.
	 */
	public Instruction assignNewNames(Map map, INewNameGenerator gen) {
		Match[] newMatches = new Match[m_matches.length];
		for (int i = 0; i < m_matches.length; i++) {
			newMatches[i] = m_matches[i].cloneShallow();
			final Match newMatch = newMatches[i];
			if (newMatch instanceof DeconstructionMatch) {
				final DeconstructionMatch newDecon = (DeconstructionMatch) newMatch;
				for (int j = 0; j < newDecon.m_bindings.length; j++) {
					final Object name = gen.getNewName();
					map.put(newDecon.m_bindings[j].getName(), new IdentifierInstruction(name));
					// Renaming the copied Binding, not the original, is possible because
					// cloneShallow created new Binding objects from the names.
					newDecon.m_bindings[j].setName(name);
				}
			}
			newMatch.m_handler = newMatch.m_handler.assignNewNames(map, gen);
		}
		return new MatchInstruction(m_toMatch.assignNewNames(map, gen), newMatches, m_default != null ? m_default.assignNewNames(map, gen) : null);
	}
	
	// locate a match of the form
	// (match (<adt1-variable>)
	//   ((<adt2-constructor>
	//          (<bound-variable>)
	//      <one-return-instruction>)
	// )
	
  public IdentifierInstruction doSpecialADTExtraction(TypeEnvironment tenv, BindingEnvironment benv) {
		// Returns the scrutinee identifier only when the match is exactly the shape described
		// above. The scrutinee's ADT must have one constructor with two parameters, and the single
		// clause must return its first bound field. Any other shape returns null.
		if (m_toMatch instanceof IdentifierInstruction == false) {
			return null;
		}
		final IdentifierInstruction toMatch = (IdentifierInstruction) m_toMatch;
		
		// Tests the cached type but then asks getType, so the scrutinee must already have been
		// type checked.
		if (m_toMatch.getCachedType() instanceof NamedType == false) {
			return null;
		}
		
		final NamedType namedType = (NamedType) m_toMatch.getType(tenv, benv);
		// The cast assumes a named type resolves to a ConstructorDataType; any other ADT kind
		// throws ClassCastException.
		final ConstructorDataType type = ((ConstructorDataType) namedType.resolveNameToADT(tenv));
		if (type.m_constructors.length != 1 ||
				type.m_constructors[0].m_parameters.length != 2) {
			return null;
		}
		
		if (m_matches.length != 1) {
			return null;
		}
		
		if (m_matches[0] instanceof DeconstructionMatch == false) {
			return null;
		}
		
    final DeconstructionMatch decon = (DeconstructionMatch) m_matches[0];
    if (decon.m_handler instanceof IdentifierInstruction == false) {
    	return null;
    }
    
    // Compares by name: the handler must refer to bindings[0], the first field, not some other
    // field or an outer variable.
    if (decon.m_bindings[0].getName().equals(((IdentifierInstruction) decon.m_handler).getVariable()) == false) {
    	return null;
    }
    
  	return toMatch;
	}
	
  /**
   * Object-file layout: scrutinee, a flag for the default, the default if the flag is true, the
   * clause count, then for each clause a tag (0 literal, 1 deconstruction) followed by the
   * clause's own data. m_assumeComplete is not written.
   */
  public void write(WriteObjectFileHelper helper) throws IOException {
		helper.writeInstruction(m_toMatch);
		helper.writeBoolean(m_default != null);
    if (m_default != null) {
      helper.writeInstruction(m_default);
    }
    final int length = m_matches.length;
    helper.writeInt(length);
    for (int i = 0; i < length; i++) {
      helper.writeInt(m_matches[i] instanceof LiteralMatch ? 0 : 1);
      m_matches[i].write(helper);                        // write out the match
    }
		
	}

	/**
	 * Reads exactly the layout write produces; a tag other than 0 or 1 raises
	 * UnsupportedOperationException. m_assumeComplete stays false and deconstruction constructors
	 * stay unresolved.
	 */
	public void read(ReadObjectFileHelper helper, BindingEnvironment benv) throws Exception {
		m_toMatch = helper.readInstruction(benv);
		if (helper.readBoolean()) {
			m_default = helper.readInstruction(benv);
		}
		final int cases = helper.readInt();
		m_matches = new Match[cases];
    for (int i = 0; i < cases; i++) {
    	final int token = helper.readInt();
    	switch (token) {
		    case 0:
		    	m_matches[i] = new LiteralMatch();
		    	break;
		    case 1:
		    	m_matches[i] = new DeconstructionMatch();
		    	break;
		    default:
		    	throw new UnsupportedOperationException();
    	}
    	m_matches[i].read(helper, benv);
    }	
	}
	
	/**
	 * The scrutinee, evaluated once per match before any clause is tested.
	 */
	protected Instruction m_toMatch;
	
	/**
	 * Clauses in priority order; the interpreters take the first that applies, and the generators
	 * emit one switch case each.
	 */
	protected Match[] m_matches;
	protected Instruction m_default;

	/**
	 * True when a default exists or the builder asserted the clauses cover every value.
	 */
	protected boolean m_assumeComplete;
	
  private static final Logger s_logger = Logger.getInstance(MatchInstruction.class);
  
  /**
   * Handlers and the default are bodies; the scrutinee, whose bindings are null, is not.
   */
  public boolean isChildInstructionBody(int index) {
		return null != getChildInstructionBindings(index);
	}

	/**
	 * Maps a child slot to the names in scope for it. With a default, index 0 becomes -1 (the
	 * default, no new names) and index 1 becomes 0 (the scrutinee, null). Index 2 gives
	 * m_matches[0]'s bindings. Without a default the shift is skipped, so index 0 is the
	 * scrutinee.
	 */
	public IBinding[] getChildInstructionBindings(int index) {
		if (m_default != null) {
			index--;
		}
		if (index == -1) {
			return ISpecialForm.NO_BINDINGS;
		}
		if (index == 0) {
			return null;
		}
		return m_matches[index - 1].getBindings();
	}
	
	/**
	 * Emits source text and returns the name holding the match value. Deconstruction of a
	 * multi-constructor ADT becomes a switch on the constructor tag, one case per clause, each
	 * assigning a holder variable. The default or an error fills the switch's default. Literal
	 * matches switch directly on the value.
	 */
	public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper helper, CodeGenerationTracker tracker, String target, boolean tailcall) {
		if (s_logger.isDebugEnabled()) s_logger.debug("MatchInst..." + "genCode.." + ".() match=" + this);
		TypeEnvironment tenv = tracker.m_typeEnvironment;
		BindingEnvironment benv = tracker.m_bindingEnvironment;

		Type type = tracker.resolveType(this);
	  
		if (m_matches[0] instanceof DeconstructionMatch) {
			DeconstructionMatch decon = (DeconstructionMatch) m_matches[0];
			
			AbstractDataType adt = decon.m_constructor.getAbstractDataType();
      // A single-constructor ADT needs no tag test: the sole constructor always applies, so the
      // switch is left out.
      boolean useObjectlessOptimization = adt.m_constructors.length == 1;
					
			// The cast requires the scrutinee to be an identifier; its generation state can supply
			// the stream-in-ADT member passed to deconstruction.
			GenerationState state = tracker.getGenerationState(((IdentifierInstruction) m_toMatch).getBinding(benv));

			// The scrutinee's code is emitted once, and the returned text is reused by the tag
			// computation and by every case.
			String data = tracker.generateConventionally(m_toMatch, helper);
			String result = helper.generateNewLocalVariableName(target);
			if (!useObjectlessOptimization) {
				type.appendHolderVariableDeclaration(helper, result, false, null, tracker);
				String constructorDataTypeResult = 
					adt.generateConstructorTypeDeconstructionCode(helper, data);
			
				helper.append("switch (" + constructorDataTypeResult + ") { // match " + adt.getName() + "\n");
			}

			for (int i = 0; i < m_matches.length; i++) {
				decon = (DeconstructionMatch) m_matches[i];
		
				if (!useObjectlessOptimization) {
					helper.append("case " + decon.m_constructor.getIndex() + ": { // match case "+decon.m_constructor.getName() + "\n");
				}
					
				// Emits code that binds this clause's fields from data and returns a tracker that
				// knows those field variables for the handler.
				CodeGenerationTracker caseTracker = adt.generateConstructorDeconstructionCode(helper, data, 
						tracker, decon.m_bindings, decon.m_constructor, m_toMatch, 
						state instanceof StreamInADTOptimizedGenerationState ? ((StreamInADTOptimizedGenerationState) state).getMember() : null);
				
				String value = decon.m_handler.generateCodeBasedOnDataFlow(helper, caseTracker, null, tailcall);
				
				// with a single constructor there is no switch; the handler's value is the result
				if (useObjectlessOptimization) {
					// No holder variable was declared in this mode, so the first handler's value
					// is returned directly and the loop ends after one clause.
					return value;
				}
				type.appendHolderVariableAssignment(helper, result, value, false, null, tracker);
				helper.append("break;\n" + "}\n");
			}
			if (!useObjectlessOptimization) {
				helper.append("default: // match " + adt.getName() + "\n");
	
				if (m_default != null) {
					// cloneBranch gives the default its own tracker copy, so its bookkeeping does
					// not leak into code after the switch.
					String value = m_default.generateCodeBasedOnDataFlow(helper, tracker.cloneBranch(), null, tailcall);
					type.appendHolderVariableAssignment(helper, result, value, false, null, tracker);
					helper.append("break;\n");
				}
				else if (helper.isTargetJava()) {
					// A Java target throws with the unmatched value in the message; other targets
					// jump through the ErrorJmp buffer.
					helper.append("throw new RuntimeException(\"Unexpected case: \"+" + data +");\n");
				}
				else {
					helper.append("longjmp(ErrorJmp, -1);\n");
				}
				helper.append("}\n");
			}
			return result;
		}
		if (m_matches[0] instanceof LiteralMatch) {
			String data = tracker.generateConventionally(m_toMatch, helper);
			String result = helper.generateNewLocalVariableName(target);
			type.appendHolderVariableDeclaration(helper, result, false, null, tracker);
			Type matchType = m_toMatch.getType(tenv, tracker.m_bindingEnvironment).resolveType(tenv);
			String selector = data;
			// booleans are switched on as 1 and 0
			if (matchType.equals(BooleanType.s_booleanType)) {
				// A switch needs an integral selector, so a boolean scrutinee becomes a 1/0
				// conditional and its case labels below become 1 and 0 to match.
				selector = data + " ? 1 : 0";
			}
			helper.append("switch (" + selector + ") { " + "// match " + matchType.toString() + "\n");
			
			for (int i = 0; i < m_matches.length; i++) {
				final LiteralMatch literalMatch = (LiteralMatch) m_matches[i];
				String caseValue = literalMatch.m_literal.generateValue(helper);
				if (matchType.equals(BooleanType.s_booleanType)) {
					// For example, a true literal becomes case 1 and false becomes case 0,
					// matching the selector's mapping above.
					caseValue = ((Boolean) literalMatch.m_literal.getValue()).booleanValue() ? "1" : "0";
				}
				helper.append("case " + caseValue + ": { // 1 match " + literalMatch.m_literal.toString() + "\n");
				
				// Each case gets its own tracker branch, so state recorded while generating one
				// case does not reach the others.
				String value = literalMatch.m_handler.generateCodeBasedOnDataFlow(helper, tracker.cloneBranch(), null, tailcall);
				type.appendHolderVariableAssignment(helper, result, value, false, null, tracker);
				helper.append("break;\n" + "}\n");
			}
			helper.append("default: // match " + m_toMatch.getType(tenv, tracker.m_bindingEnvironment).toString() + "\n");

			if (m_default != null) {
				String value = m_default.generateCodeBasedOnDataFlow(helper, tracker.cloneBranch(), null, tailcall);
				type.appendHolderVariableAssignment(helper, result, value, false, null, tracker);				
				helper.append("break;\n");
			}
			else if (helper.isTargetJava()) {
				helper.append("throw new RuntimeException(\"Unexpected case: \"+" + data +");\n");
			}
			else {
				helper.append("longjmp(ErrorJmp, -1);\n");
			}
			helper.append("}\n");
			return result;
		}
		throw new UnsupportedOperationException();
	}	

	/**
	 * Stream-in-ADT text generator. It declares the holder with beforeLoopFlag and
	 * statementBinding before anything else and passes statementBinding as the member for
	 * deconstruction. Every handler and the default are cast to
	 * IStreamInADTOptimizationInstruction. Single-constructor ADTs still assign the holder, only
	 * without switch and case lines.
	 */
	public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper helper, String target, Binding statementBinding, CodeGenerationTracker tracker, boolean beforeLoopFlag, boolean isTail) {
		TypeEnvironment tenv = tracker.m_typeEnvironment;

		Type type = tracker.resolveType(this);
		String result = helper.generateNewLocalVariableName();
		type.appendHolderVariableDeclaration(helper, result, beforeLoopFlag, statementBinding, tracker);

		if (m_matches[0] instanceof DeconstructionMatch) {
			DeconstructionMatch decon = (DeconstructionMatch) m_matches[0];
			AbstractDataType adt = decon.m_constructor.getAbstractDataType();
			
      boolean useObjectlessOptimization = adt.m_constructors.length == 1;
					
			String data = tracker.generateConventionally(m_toMatch, helper);
			if (!useObjectlessOptimization) {
				String constructorDataTypeResult = 
						adt.generateConstructorTypeDeconstructionCode(helper, data);
				
				helper.append("switch (" + constructorDataTypeResult + ") { // match " + adt.getName() + "\n");
			}
				
			for (int i = 0; i < m_matches.length; i++) {
				decon = (DeconstructionMatch) m_matches[i];
				
				if (!useObjectlessOptimization) {
					helper.append("case " + decon.m_constructor.getIndex() + ": { // match case "+decon.m_constructor.getName() + "\n");
				}
					
				CodeGenerationTracker caseTracker = adt.generateConstructorDeconstructionCode(helper, data, 
						tracker, decon.m_bindings, decon.m_constructor, m_toMatch, statementBinding);

				// The handler writes into target itself and returns a value text that the holder
				// assignment below consumes.
				String value = ((IStreamInADTOptimizationInstruction) decon.m_handler).generateCodeBasedOnDataFlow(helper, target, statementBinding, caseTracker, beforeLoopFlag, isTail);
				type.appendHolderVariableAssignment(helper, result, value, beforeLoopFlag, statementBinding, tracker);				
				
				if (!useObjectlessOptimization) {
					helper.append("break;\n" + "}\n");
				}
			}
			if (!useObjectlessOptimization) {
				helper.append("default: // match " + adt.getName() + "\n");
	
				if (m_default != null) {
					String value = ((IStreamInADTOptimizationInstruction) m_default).generateCodeBasedOnDataFlow(helper, target, statementBinding, tracker.cloneBranch(), beforeLoopFlag, isTail);
					type.appendHolderVariableAssignment(helper, result, value, beforeLoopFlag, statementBinding, tracker);				
				}
				else if (helper.isTargetJava()) {
					helper.append("throw new RuntimeException(\"Unexpected case: \"+" + data +");\n");
				}
				else {
					helper.append("longjmp(ErrorJmp, -1);\n");
				}
				helper.append("}\n");
			}
		} else if (m_matches[0] instanceof LiteralMatch) {
			String data = tracker.generateConventionally(m_toMatch, helper);
			helper.append("switch (" + data + ") { " + "// match " + m_toMatch.getType(tenv, tracker.m_bindingEnvironment).toString() + "\n");
			
				for (int i = 0; i < m_matches.length; i++) {
					final LiteralMatch literalMatch = (LiteralMatch) m_matches[i];
					helper.append("case " + literalMatch.m_literal.generateValue(helper) + ": { // 2 match " + literalMatch.m_literal.toString() + "\n");

					String value = ((IStreamInADTOptimizationInstruction) literalMatch.m_handler).generateCodeBasedOnDataFlow(helper, target, statementBinding, tracker.cloneBranch(), beforeLoopFlag, isTail);
					type.appendHolderVariableAssignment(helper, result, value, beforeLoopFlag, statementBinding, tracker);				
					
					helper.append("break;\n" + "}\n");
				}
				helper.append("default: // match " + m_toMatch.getType(tenv, tracker.m_bindingEnvironment).toString() + "\n");

				if (m_default != null) {
					String value = ((IStreamInADTOptimizationInstruction) m_default).generateCodeBasedOnDataFlow(helper, target, statementBinding, tracker.cloneBranch(), beforeLoopFlag, isTail);
					type.appendHolderVariableAssignment(helper, result, value, beforeLoopFlag, statementBinding, tracker);				
				}
				else if (helper.isTargetJava()) {
					helper.append("throw new RuntimeException(\"Unexpected case: \"+" + data +");\n");
				}
				else {
					helper.append("longjmp(ErrorJmp, -1);\n");
				}			
				helper.append("}\n");
		}
		return result;
	}	

  /**
   * Fcg generator for the stream-in-ADT mode. A result variable suffixed _matchResult is defined
   * up front. Each branch stores into it, and the final loadVar reads it after the switch.
   * Objectless scrutinees skip creating a data variable. A missing default builds a
   * RuntimeException with one message argument and throws it.
   */
  public FcgType generateCode(FcgCodeGen fcgCodeGen, FcgInstructionList fcgInstructionList, String target, Binding statementBinding, CodeGenerationTracker tracker, boolean beforeLoopFlag, boolean isTail) {
    if (s_logger.isDebugEnabled()) s_logger.debug("MatchInst..." + "genCode.." + ".() match=" + this);
    TypeEnvironment tenv = tracker.m_typeEnvironment;
    BindingEnvironment benv = tracker.m_bindingEnvironment;

    Type type = tracker.resolveType(this);
    String result = fcgCodeGen.generateNewLocalVariableName() + "_matchResult";

    FcgType fcgType = type.getFCGType(fcgCodeGen);
    FcgVariable fcgVariable = fcgInstructionList.defineVar(null, fcgType, result, false);


    if (m_matches[0] instanceof DeconstructionMatch) {
      DeconstructionMatch decon = (DeconstructionMatch) m_matches[0];
      AbstractDataType adt = decon.m_constructor.getAbstractDataType();

      boolean useObjectlessOptimization = adt.m_constructors.length == 1;

      GenerationState state = tracker.getGenerationState(((IdentifierInstruction) m_toMatch).getBinding(benv));

      FcgVariable fcgData;
      if (state instanceof StreamInADTOptimizedGenerationState &&
          ((StreamInADTOptimizedGenerationState) state).isObjectless()) {
        // an objectless value has no variable to deconstruct
        fcgData = null;
      }
      else {
        // The scrutinee value is kept in a fresh variable so the tag computation and every case's
        // field extraction read the same value.
        FcgType fcgDatatype = tracker.generateConventionally(m_toMatch, fcgCodeGen, fcgInstructionList);
        fcgData = fcgInstructionList.defineVar(FcgAttrs.NONE, fcgDatatype, fcgCodeGen.generateNewLocalVariableName(), true);
      }

      if (!useObjectlessOptimization) {
        fcgInstructionList.comment(" match " + adt.getName());
        // Produces the constructor tag that the switch begun next branches on; it is skipped when
        // there is only one constructor.
        adt.generateConstructorTypeDeconstructionCode(fcgCodeGen, fcgData, fcgInstructionList);
        fcgInstructionList.beginSwitchStmt();
      }

      for (int i = 0; i < m_matches.length; i++) {
        decon = (DeconstructionMatch) m_matches[i];

        if (!useObjectlessOptimization) {
          fcgInstructionList.beginSwitchCaseBlock(decon.m_constructor.getIndex());
          fcgInstructionList.comment(" match case " + decon.m_constructor.getName());
        }

        CodeGenerationTracker caseTracker = adt.generateConstructorDeconstructionCode(fcgCodeGen, fcgData,
                                                            tracker, decon.m_bindings, decon.m_constructor, m_toMatch,
                                                            statementBinding,
                                                            fcgInstructionList);

        ((IStreamInADTOptimizationInstruction) decon.m_handler).generateCode(fcgCodeGen, fcgInstructionList, target, statementBinding, caseTracker, beforeLoopFlag, isTail);
        // Runs after every handler, so whichever branch executes leaves its value in the result
        // variable that is loaded at the end.
        fcgInstructionList.storeVarStmt(fcgVariable);

        if (!useObjectlessOptimization) {
          fcgInstructionList.endSwitchCaseBlock();
        }
      }
      if (!useObjectlessOptimization) {
        fcgInstructionList.beginSwitchDefaultBlock();
        fcgInstructionList.comment(" match adt " + adt.getName());

        if (m_default != null) {
          ((IStreamInADTOptimizationInstruction) m_default).generateCode(fcgCodeGen, fcgInstructionList, target, statementBinding, tracker.cloneBranch(), beforeLoopFlag, isTail);
          fcgInstructionList.storeVarStmt(fcgVariable);
        }
        else {
          // The message literal is loaded before the exception object is created because
          // createObjectExpr takes one argument, the preceding value.
          fcgInstructionList.loadLiteral("Use of default: in switch() is unexpected.");
          fcgInstructionList.createObjectExpr(FcgType.RUNTIME_EXCEPTION, 1);
          fcgInstructionList.throwObject();
        }

        fcgInstructionList.endSwitchDefaultBlock();
        fcgInstructionList.endSwitchStatement();
      }

      return fcgInstructionList.loadVar(fcgVariable);
    }
    else if (m_matches[0] instanceof LiteralMatch) {
      tracker.generateConventionally(m_toMatch, fcgCodeGen, fcgInstructionList);

      fcgInstructionList.comment(" matching " + m_toMatch.getType(tenv, tracker.m_bindingEnvironment).toString());
      fcgInstructionList.beginSwitchStmt();
      for (int i = 0; i < m_matches.length; i++) {
        final LiteralMatch literalMatch = (LiteralMatch) m_matches[i];
        // Case keys come from the literal's integer form, so literal clauses here must have values
        // LiteralInstruction.getInteger can convert.
        fcgInstructionList.beginSwitchCaseBlock(LiteralInstruction.getInteger(literalMatch.m_literal).intValue());
        fcgInstructionList.comment(" literal match " + literalMatch.m_literal.toString());

        ((IStreamInADTOptimizationInstruction) literalMatch.m_handler).generateCode(fcgCodeGen, fcgInstructionList, target, statementBinding, tracker.cloneBranch(), beforeLoopFlag, isTail);
        fcgInstructionList.storeVarStmt(fcgVariable);

        fcgInstructionList.endSwitchCaseBlock();
      }

      fcgInstructionList.beginSwitchDefaultBlock();
      fcgInstructionList.comment(" match any " + m_toMatch.getType(tenv, tracker.m_bindingEnvironment).toString());

      if (m_default != null) {
        ((IStreamInADTOptimizationInstruction) m_default).generateCode(fcgCodeGen, fcgInstructionList, target, statementBinding, tracker.cloneBranch(), beforeLoopFlag, isTail);
        fcgInstructionList.storeVarStmt(fcgVariable);
      }
      else {
        fcgInstructionList.loadLiteral("Use of default: in switch() is unexpected.");
        fcgInstructionList.createObjectExpr(FcgType.RUNTIME_EXCEPTION, 1);
        fcgInstructionList.throwObject();
      }

      fcgInstructionList.endSwitchDefaultBlock();
      fcgInstructionList.endSwitchStatement();
      return fcgInstructionList.loadVar(fcgVariable);
    }
    else {
      throw new XylemError("ERR_SYSTEM", "Can only match literals and ADTs");
    }
  }

	/**
	 * BCEL generator. It keeps no result variable; handlers emit into builder with branchHandle as
	 * their continuation. With one constructor, the scrutinee is stored in a register and
	 * deconstructed, and the handler follows with no test. Otherwise the tag computed from that
	 * register drives a SwitchBuilder with one test per clause and an else for the default or a
	 * runtime error.
	 */
	public void generateCode(BCELCodeGenerationHelper helper, CodeGenerationTracker tracker, String target, InstructionHandle branchHandle, InstructionListBuilder builder) {
		BindingEnvironment benv = tracker.m_bindingEnvironment;
	  
		if (m_matches[0] instanceof DeconstructionMatch) {
			DeconstructionMatch decon = (DeconstructionMatch) m_matches[0];
			
			AbstractDataType adt = decon.m_constructor.getAbstractDataType();

      boolean useObjectlessOptimization = adt.m_constructors.length == 1;

			GenerationState state = tracker.getGenerationState(((IdentifierInstruction) m_toMatch).getBinding(benv));

      if (useObjectlessOptimization) {
				int reg = tracker.generateConventionallyIntoRegister(m_toMatch, helper, builder);
				CodeGenerationTracker caseTracker = adt.generateConstructorDeconstructionCode(helper, reg, 
						tracker, decon.m_bindings, decon.m_constructor, m_toMatch, 
						state instanceof StreamInADTOptimizedGenerationState ? ((StreamInADTOptimizedGenerationState) state).getMember() : null,
						builder);
				
				decon.m_handler.generateCode(helper, caseTracker, null, branchHandle, builder);
      }
			else {
				int reg = tracker.generateConventionallyIntoRegister(m_toMatch, helper, builder);
				// The register holds the scrutinee for every case, so it is loaded once here for
				// the tag computation and reused by each clause's field extraction.
				builder.appendALoad(reg);
				adt.generateConstructorTypeDeconstructionCode(helper, builder);

				// Sized with the clause count; each startTest/endTest pair below adds one case and
				// startElse/endElse closes the switch.
				SwitchBuilder sb = new SwitchBuilder(builder, m_matches.length);
			
				for (int i = 0; i < m_matches.length; i++) {
					decon = (DeconstructionMatch) m_matches[i];
		
					sb.startTest(decon.m_constructor.getIndex());
					CodeGenerationTracker caseTracker = adt.generateConstructorDeconstructionCode(helper, reg, 
							tracker, decon.m_bindings, decon.m_constructor, m_toMatch, 
							state instanceof StreamInADTOptimizedGenerationState ? ((StreamInADTOptimizedGenerationState) state).getMember() : null,
							builder);
				
					decon.m_handler.generateCode(helper, caseTracker, null, branchHandle, builder);
					
					sb.endTest();			
				}	

				sb.startElse();
				if (m_default != null) {
					m_default.generateCode(helper, tracker.cloneBranch(), null, branchHandle, builder);
				}
				else {
					builder.appendThrowRuntimeSystemError("unexpected match");
				}
				sb.endElse();		
			}
		} 
		else if (m_matches[0] instanceof LiteralMatch) {
			// A null target leaves the scrutinee's value where the switch built next can test it,
			// not in a named variable.
			tracker.generateConventionally(m_toMatch, helper, null, builder);
			SwitchBuilder sb = new SwitchBuilder(builder, m_matches.length);
			for (int i = 0; i < m_matches.length; i++) {
				final LiteralMatch literalMatch = (LiteralMatch) m_matches[i];
				Object value = literalMatch.m_literal.getValue();
				// Turns the literal into an int case key: Integer as is, Character by code point
				// ('a' gives 97), Short widened, Boolean true as 1 and false as 0. Any other type
				// fails the Boolean cast.
				int tag = (((value instanceof Integer) ? ((Integer) value).intValue() :
										(value instanceof Character ? (int) ((Character) value).charValue() :
									  (value instanceof Short ? (int) ((Short) value).shortValue() : 
										(((Boolean) value).booleanValue() ? 1 : 0)))));
				sb.startTest(tag);

				literalMatch.m_handler.generateCode(helper, tracker.cloneBranch(), null, branchHandle, builder);
				sb.endTest();
			}
			sb.startElse();

			if (m_default != null) {
				m_default.generateCode(helper, tracker.cloneBranch(), null, branchHandle, builder);
			}
			else {
				builder.appendThrowRuntimeSystemError("unexpected match");
			}
			sb.endElse();
		}
	}

	/**
	 * BCEL stream generator. It first tries to treat the match as pulling a stream member out of a
	 * single-constructor value and append that member straight to the stream. If that attempt
	 * throws ClassCastException, it logs a debug message and falls back to the general switch,
	 * with handlers that must implement IStreamOptimizationInstruction.
	 */
	public void generateCodeWithStreamOptimization(BCELCodeGenerationHelper helper, InstructionListBuilder builder, int[] streamVars, CodeGenerationTracker tracker, InstructionHandle branchHandle) {
		BindingEnvironment benv = tracker.m_bindingEnvironment;
	  
		if (m_matches[0] instanceof DeconstructionMatch) {
			DeconstructionMatch decon = (DeconstructionMatch) m_matches[0];
			
			AbstractDataType adt = decon.m_constructor.getAbstractDataType();

      boolean useObjectlessOptimization = adt.m_constructors.length == 1;

			GenerationState state = tracker.getGenerationState(((IdentifierInstruction) m_toMatch).getBinding(benv));
			
			Binding member = getMemberToExtract(benv);
			// if it's top level optimizable then try that now
			if (member != null && member.getBindingType().resolveType(member.getTypeEnvironment()) instanceof StreamType) {
				try {
					// The shortcut completes the whole match, so the method returns without
					// emitting any switch.
					tracker.generateAddToStreamInADT(m_toMatch, streamVars, member, helper, branchHandle, builder);
					return;
				}
				catch (ClassCastException e) {
					// The debug message includes the scrutinee's let value when one exists, plus
					// this match, so a failed shortcut can be traced.
					String message = ">> tried to do adt opt but couldn't\n";
					LetInstruction let = ((IdentifierInstruction) m_toMatch).getBinding(benv).getLet();
					if (let != null) {
						message += "value " + let.getValue().toString();
					}
					message += toString()+"\n";
					s_logger.debug(message);
				}
			}

      if (useObjectlessOptimization) {
				int reg = tracker.generateConventionallyIntoRegister(m_toMatch, helper, builder);
				CodeGenerationTracker caseTracker = adt.generateConstructorDeconstructionCode(helper, reg, 
						tracker, decon.m_bindings, decon.m_constructor, m_toMatch, 
						state instanceof StreamInADTOptimizedGenerationState ? ((StreamInADTOptimizedGenerationState) state).getMember() : null,
						builder);
				
				((IStreamOptimizationInstruction) decon.m_handler).generateCodeWithStreamOptimization(helper, builder, streamVars, caseTracker, branchHandle);
      }
			else {
				int reg = tracker.generateConventionallyIntoRegister(m_toMatch, helper, builder);
				builder.appendALoad(reg);
				adt.generateConstructorTypeDeconstructionCode(helper, builder);

				SwitchBuilder sb = new SwitchBuilder(builder, m_matches.length);
			
				for (int i = 0; i < m_matches.length; i++) {
					decon = (DeconstructionMatch) m_matches[i];
		
					sb.startTest(decon.m_constructor.getIndex());
					CodeGenerationTracker caseTracker = adt.generateConstructorDeconstructionCode(helper, reg, 
							tracker, decon.m_bindings, decon.m_constructor, m_toMatch, 
							state instanceof StreamInADTOptimizedGenerationState ? ((StreamInADTOptimizedGenerationState) state).getMember() : null,
							builder);
				
					((IStreamOptimizationInstruction) decon.m_handler).generateCodeWithStreamOptimization(helper, builder, streamVars, caseTracker, branchHandle);
					
					sb.endTest();			
				}	

				sb.startElse();
				if (m_default != null) {
					((IStreamOptimizationInstruction) m_default).generateCodeWithStreamOptimization(helper, builder, streamVars, tracker.cloneBranch(), branchHandle);
				}
				else {
					builder.appendThrowRuntimeSystemError("unexpected match");
				}
				sb.endElse();		
			}
		} 
		else if (m_matches[0] instanceof LiteralMatch) {
			tracker.generateConventionally(m_toMatch, helper, null, builder);
			SwitchBuilder sb = new SwitchBuilder(builder, m_matches.length);
			for (int i = 0; i < m_matches.length; i++) {
				final LiteralMatch literalMatch = (LiteralMatch) m_matches[i];
				Object value = literalMatch.m_literal.getValue();
				int tag = (((value instanceof Integer) ? ((Integer) value).intValue() :
										(value instanceof Character ? (int) ((Character) value).charValue() :
									  (value instanceof Short ? (int) ((Short) value).shortValue() : 
										(((Boolean) value).booleanValue() ? 1 : 0)))));
				sb.startTest(tag);

				((IStreamOptimizationInstruction) literalMatch.m_handler).generateCodeWithStreamOptimization(helper, builder, streamVars, tracker.cloneBranch(), branchHandle);
				sb.endTest();
			}
			sb.startElse();

			if (m_default != null) {
				((IStreamOptimizationInstruction) m_default).generateCodeWithStreamOptimization(helper, builder, streamVars, tracker.cloneBranch(), branchHandle);
			}
			else {
				builder.appendThrowRuntimeSystemError("unexpected match");
			}
			sb.endElse();
		}
	}	

	/**
	 * BCEL stream-in-ADT generator: same shape as the plain BCEL form, but statementBinding is
	 * passed as the member for deconstruction, and streamVars and beforeLoopFlag are passed on to
	 * handlers. Handlers and the default must implement IStreamInADTOptimizationInstruction.
	 */
	public void generateCode(BCELCodeGenerationHelper helper, int[] streamVars, Binding statementBinding, CodeGenerationTracker tracker, boolean beforeLoopFlag, InstructionHandle branchHandle, InstructionListBuilder builder) {
		if (m_matches[0] instanceof DeconstructionMatch) {
			DeconstructionMatch decon = (DeconstructionMatch) m_matches[0];
			
			AbstractDataType adt = decon.m_constructor.getAbstractDataType();

      boolean useObjectlessOptimization = adt.m_constructors.length == 1;

      if (useObjectlessOptimization) {
				int reg = tracker.generateConventionallyIntoRegister(m_toMatch, helper, builder);
				CodeGenerationTracker caseTracker = adt.generateConstructorDeconstructionCode(helper, reg, 
						tracker, decon.m_bindings, decon.m_constructor, m_toMatch, statementBinding, builder);
				
				((IStreamInADTOptimizationInstruction) decon.m_handler).generateCode(helper, streamVars, statementBinding, caseTracker, beforeLoopFlag, branchHandle, builder);
      }
			else {
				int reg = tracker.generateConventionallyIntoRegister(m_toMatch, helper, builder);
				builder.appendALoad(reg);
				adt.generateConstructorTypeDeconstructionCode(helper, builder);

				SwitchBuilder sb = new SwitchBuilder(builder, m_matches.length);
			
				for (int i = 0; i < m_matches.length; i++) {
					decon = (DeconstructionMatch) m_matches[i];
		
					sb.startTest(decon.m_constructor.getIndex());
					CodeGenerationTracker caseTracker = adt.generateConstructorDeconstructionCode(helper, reg, 
							tracker, decon.m_bindings, decon.m_constructor, m_toMatch, statementBinding, builder);
				
					((IStreamInADTOptimizationInstruction) decon.m_handler).generateCode(helper, streamVars, statementBinding, caseTracker, beforeLoopFlag, branchHandle, builder);
					
					sb.endTest();			
				}	

				sb.startElse();
				if (m_default != null) {
					((IStreamInADTOptimizationInstruction) m_default).generateCode(helper, streamVars, statementBinding, tracker.cloneBranch(), beforeLoopFlag, branchHandle, builder);
				}
				else {
					builder.appendThrowRuntimeSystemError("unexpected match");
				}
				sb.endElse();		
			}
		} 
		else if (m_matches[0] instanceof LiteralMatch) {
			tracker.generateConventionally(m_toMatch, helper, null, builder);
			SwitchBuilder sb = new SwitchBuilder(builder, m_matches.length);
			for (int i = 0; i < m_matches.length; i++) {
				final LiteralMatch literalMatch = (LiteralMatch) m_matches[i];
				Object value = literalMatch.m_literal.getValue();
				// Same int mapping for case keys as the plain BCEL generator: Integer, Character
				// code, Short, otherwise a Boolean as 1 or 0.
				int tag = (((value instanceof Integer) ? ((Integer) value).intValue() :
										(value instanceof Character ? (int) ((Character) value).charValue() :
									  (value instanceof Short ? (int) ((Short) value).shortValue() : 
										(((Boolean) value).booleanValue() ? 1 : 0)))));
				sb.startTest(tag);

				((IStreamInADTOptimizationInstruction) literalMatch.m_handler).generateCode(helper, streamVars, statementBinding, tracker.cloneBranch(), beforeLoopFlag, branchHandle, builder);
				sb.endTest();
			}
			sb.startElse();

			if (m_default != null) {
				((IStreamInADTOptimizationInstruction) m_default).generateCode(helper, streamVars, statementBinding, tracker.cloneBranch(), beforeLoopFlag, branchHandle, builder);
			}
			else {
				builder.appendThrowRuntimeSystemError("unexpected match");
			}
			sb.endElse();
		}
	}

	/**
	 * Fcg generator for conventional code. Like the stream-in-ADT Fcg form, it defines a
	 * _matchResult variable that every branch stores into. It passes the generation state's
	 * member, not a statement binding, and handlers use the plain generateCode with tailcall.
	 */
	public FcgType generateCode(FcgCodeGen fcgCodeGen, CodeGenerationTracker tracker, String target, boolean tailcall, FcgInstructionList list) {
		if (s_logger.isDebugEnabled()) s_logger.debug("MatchInst..." + "genCode.." + ".() match=" + this);
		TypeEnvironment tenv = tracker.m_typeEnvironment;
		BindingEnvironment benv = tracker.m_bindingEnvironment;

		Type type = tracker.resolveType(this);
		// Unlike the other Fcg form, the local name is derived from target before the suffix is
		// added.
		String result = fcgCodeGen.generateNewLocalVariableName(target) + "_matchResult";

    FcgType fcgType = type.getFCGType(fcgCodeGen);
    FcgVariable fcgVariable = list.defineVar(null, fcgType, result, false);


		if (m_matches[0] instanceof DeconstructionMatch) {
			DeconstructionMatch decon = (DeconstructionMatch) m_matches[0];
			AbstractDataType adt = decon.m_constructor.getAbstractDataType();

      boolean useObjectlessOptimization = adt.m_constructors.length == 1;

			GenerationState state = tracker.getGenerationState(((IdentifierInstruction) m_toMatch).getBinding(benv));

        FcgVariable fcgData;
        if (state instanceof StreamInADTOptimizedGenerationState &&
            ((StreamInADTOptimizedGenerationState) state).isObjectless()) {
          // an objectless value has no variable to deconstruct
          fcgData = null;
        }
        else {
          FcgType fcgDatatype = tracker.generateConventionally(m_toMatch, fcgCodeGen, list);
          fcgData = list.defineVar(FcgAttrs.NONE, fcgDatatype, fcgCodeGen.generateNewLocalVariableName(), true);
        }

        if (!useObjectlessOptimization) {
          list.comment(" match " + adt.getName());
          adt.generateConstructorTypeDeconstructionCode(fcgCodeGen, fcgData, list);
          list.beginSwitchStmt();
        }

			for (int i = 0; i < m_matches.length; i++) {
				decon = (DeconstructionMatch) m_matches[i];

        if (!useObjectlessOptimization) {
          list.beginSwitchCaseBlock(decon.m_constructor.getIndex());
          list.comment(" match case " + decon.m_constructor.getName());
        }

				CodeGenerationTracker caseTracker = adt.generateConstructorDeconstructionCode(fcgCodeGen, fcgData,
																														tracker, decon.m_bindings, decon.m_constructor, m_toMatch,
										state instanceof StreamInADTOptimizedGenerationState ? ((StreamInADTOptimizedGenerationState) state).getMember() : null,
										list);
				
				decon.m_handler.generateCode(fcgCodeGen, caseTracker, null, tailcall, list);
        list.storeVarStmt(fcgVariable);

        if (!useObjectlessOptimization) {
          list.endSwitchCaseBlock();
        }
			}


      if (!useObjectlessOptimization) {
        list.beginSwitchDefaultBlock();
        list.comment(" match adt " + adt.getName());

        if (m_default != null) {
          m_default.generateCode(fcgCodeGen, tracker.cloneBranch(), null, tailcall, list);
          list.storeVarStmt(fcgVariable);
        }
        else {
          list.loadLiteral("Use of default: in switch() is unexpected.");
          list.createObjectExpr(FcgType.RUNTIME_EXCEPTION, 1);
          list.throwObject();
        }

        list.endSwitchDefaultBlock();
        list.endSwitchStatement();
      }

      return list.loadVar(fcgVariable);
		}
    else if (m_matches[0] instanceof LiteralMatch) {
			tracker.generateConventionally(m_toMatch, fcgCodeGen, list);

			list.comment(" matching " + m_toMatch.getType(tenv, tracker.m_bindingEnvironment).toString());
			list.beginSwitchStmt();
			for (int i = 0; i < m_matches.length; i++) {
				final LiteralMatch literalMatch = (LiteralMatch) m_matches[i];
				// The literal emits its own case label here, not an integer key computed by this
				// method.
				literalMatch.m_literal.generateBeginSwitchCase(list);
        list.comment(" literal match " + literalMatch.m_literal.toString());
				
				literalMatch.m_handler.generateCode(fcgCodeGen, tracker.cloneBranch(), null, tailcall, list);
				list.storeVarStmt(fcgVariable);

				list.endSwitchCaseBlock();
			}

      list.beginSwitchDefaultBlock();
      list.comment(" match any " + m_toMatch.getType(tenv, tracker.m_bindingEnvironment).toString());

      if (m_default != null) {
        m_default.generateCode(fcgCodeGen, tracker.cloneBranch(), null, tailcall, list);
        list.storeVarStmt(fcgVariable);
      }
      else {
        list.loadLiteral("Use of default: in switch() is unexpected.");
        list.createObjectExpr(FcgType.RUNTIME_EXCEPTION, 1);
        list.throwObject();
      }

      list.endSwitchDefaultBlock();
			list.endSwitchStatement();
			return list.loadVar(fcgVariable);
		}
		else {
			throw new XylemError("ERR_SYSTEM", "Can only match literals and ADTs");
		}
	}

  /**
   * Text stream generator. It tries the stream-member shortcut first and falls back to a switch
   * when that throws ClassCastException. Handlers append straight to target, so no holder variable
   * or returned value exists. Without a default, a Java target throws and other targets jump
   * through ErrorJmp.
   */
  public void generateCodeWithStreamOptimization(DataFlowCodeGenerationHelper helper, String target, CodeGenerationTracker tracker, boolean tail) {
		TypeEnvironment tenv = tracker.m_typeEnvironment;
		BindingEnvironment benv = tracker.m_bindingEnvironment;

		if (m_matches[0] instanceof DeconstructionMatch) {
			DeconstructionMatch decon = (DeconstructionMatch) m_matches[0];
			
			AbstractDataType adt = decon.m_constructor.getAbstractDataType();

      boolean useObjectlessOptimization = adt.m_constructors.length == 1;
			
			Binding member = getMemberToExtract(benv);
			// if it's top level optimizable then try that now
			if (member != null && member.getBindingType().resolveType(member.getTypeEnvironment()) instanceof StreamType) {
				try {
					tracker.generateAddToStreamInADT(m_toMatch, target, member, helper, tail);
					return;
				} 
				catch (ClassCastException e) {
					String message = ">> tried to do adt opt but couldn't\n";
					LetInstruction let = ((IdentifierInstruction) m_toMatch).getBinding(benv).getLet();
					if (let != null) {
						message += "value " + let.getValue().toString();
					}
					message += toString()+"\n";
					s_logger.debug(message);
				}				
			} 

      String data = tracker.generateConventionally(m_toMatch, helper);
      if (!useObjectlessOptimization) {
        String constructorDataTypeResult = adt.generateConstructorTypeDeconstructionCode(helper, data);

        helper.append("switch (" + constructorDataTypeResult + ") { // match " + adt.getName() + "\n");
      }

      for (int i = 0; i < m_matches.length; i++) {
        decon = (DeconstructionMatch) m_matches[i];

        if (!useObjectlessOptimization) {
          helper.append("case " + decon.m_constructor.getIndex() + ": { // match case " + decon.m_constructor.getName() + "\n");
        }

        // Passes null as the member, so field extraction here does not use any stream-in-ADT
        // member.
        CodeGenerationTracker caseTracker = adt.generateConstructorDeconstructionCode(helper, data, tracker, decon.m_bindings, decon.m_constructor, m_toMatch, null);
				((IStreamOptimizationInstruction) decon.m_handler).generateCodeWithStreamOptimization(helper, target, caseTracker, tail);

        if (!useObjectlessOptimization) {
          helper.append("break;\n}\n");
			  }
      }

      if (!useObjectlessOptimization) {
        helper.append("default: // match " + adt.getName() + "\n");

        if (m_default != null) {
          ((IStreamOptimizationInstruction) m_default).generateCodeWithStreamOptimization(helper, target, tracker.cloneBranch(), tail);
        }
        else if (helper.isTargetJava()) {
          helper.append("throw new RuntimeException(\"Unexpected case: \"+" + data + ");\n");
        }
        else {
          helper.append("longjmp(ErrorJmp, -1);\n");
        }

        helper.append("}\n");
      }
		} else if (m_matches[0] instanceof LiteralMatch) {
			String data = tracker.generateConventionally(m_toMatch, helper);
			helper.append("switch (" + data + ") { " + "// match " + m_toMatch.getType(tenv, tracker.m_bindingEnvironment).toString() + "\n");
			
			for (int i = 0; i < m_matches.length; i++) {
				final LiteralMatch literalMatch = (LiteralMatch) m_matches[i];
				helper.append("case " + literalMatch.m_literal.generateValue(helper) + ": { // 3 match " + literalMatch.m_literal.toString() + "\n");
				
				((IStreamOptimizationInstruction) literalMatch.m_handler).generateCodeWithStreamOptimization(helper, target, tracker.cloneBranch(), tail);
				helper.append("break;\n" + "}\n");
			}
			helper.append("default: // match " + m_toMatch.getType(tenv, tracker.m_bindingEnvironment).toString() + "\n");

			if (m_default != null) {
				((IStreamOptimizationInstruction) m_default).generateCodeWithStreamOptimization(helper, target, tracker.cloneBranch(), tail);
			}
			else if (helper.isTargetJava()) {
				helper.append("throw new RuntimeException(\"Unexpected case: \"+" + data +");\n");
			}
			else {
				helper.append("longjmp(ErrorJmp, -1);\n");
			}
			helper.append("}\n");
		}	
	}
	
	/**
	 * Fcg stream generator. The shortcut is tried only when the tracker has stream-in-ADT
	 * optimization enabled and the member is a stream. Otherwise the scrutinee is assigned to a
	 * variable and switched on. Each case's handler is appended to the stream through a tracker
	 * for that case. An unmatched value throws a RuntimeException created with no arguments.
	 */
	public void generateCodeWithStreamOptimization(FcgCodeGen gen, FcgInstructionList list, String target, StreamType type, CodeGenerationTracker tracker, boolean tail) {
		TypeEnvironment tenv = tracker.m_typeEnvironment;
		BindingEnvironment benv = tracker.m_bindingEnvironment;

		if (m_matches[0] instanceof DeconstructionMatch) {
			DeconstructionMatch decon = (DeconstructionMatch) m_matches[0];
			
			AbstractDataType adt = decon.m_constructor.getAbstractDataType();

      boolean useObjectlessOptimization = adt.m_constructors.length == 1;
			
			Binding member = getMemberToExtract(benv);
			// if it's top level optimizable then try that now
			if (member != null && tracker.isStreamInADTOptimization() && member.getBindingType().resolveType(member.getTypeEnvironment()) instanceof StreamType) {
				try {
					tracker.generateAddToStreamInADT(m_toMatch, target, member, gen, list, tail);
					return;
				} 
				catch (ClassCastException e) {
					String message = ">> tried to do adt opt but couldn't\n";
					LetInstruction let = ((IdentifierInstruction) m_toMatch).getBinding(benv).getLet();
					if (let != null) {
						message += "value " + let.getValue().toString();
					}
					message += toString()+"\n";
					s_logger.debug(message);
				}				
			} 

      FcgType valueDatatype = tracker.generateConventionally(m_toMatch, gen, list);
      // Assigning the scrutinee to a variable lets the tag computation and each case's field
      // extraction reuse one evaluation.
      FcgVariable value = gen.appendAssignment(gen.generateNewLocalVariableName(), valueDatatype, tracker, list);

      if (!useObjectlessOptimization) {
        list.comment("match " + adt.getName());
        adt.generateConstructorTypeDeconstructionCode(gen, value, list);
        list.beginSwitchStmt();
      }

			for (int i = 0; i < m_matches.length; i++) {
				decon = (DeconstructionMatch) m_matches[i];
        if (!useObjectlessOptimization) {
          list.comment("match case " + decon.m_constructor.getName());
          list.beginSwitchCaseBlock(decon.m_constructor.getIndex());
        }

				CodeGenerationTracker caseTracker = adt.generateConstructorDeconstructionCode(gen, value, tracker, decon.m_bindings, decon.m_constructor, m_toMatch, null, list);
				caseTracker.generateAddToStream(decon.m_handler, target, type, gen, list, tail);

        if (!useObjectlessOptimization) {
          list.endSwitchCaseBlock();
			  }
      }

      if (!useObjectlessOptimization) {
        list.comment("match " + adt.getName());
        list.beginSwitchDefaultBlock();
        if (m_default != null) {
          tracker.cloneBranch().generateAddToStream(m_default, target, type, gen, list, tail);
        }
        else {
          list.createObjectExpr(new FcgObjectType("java.lang.RuntimeException"), 0);
          list.throwObject();
        }
        list.endSwitchDefaultBlock();
        list.endSwitchStatement();
      }
		} 
    else if (m_matches[0] instanceof LiteralMatch) {
			tracker.generateConventionally(m_toMatch, gen, list);

			list.comment("match " + m_toMatch.getType(tenv, tracker.m_bindingEnvironment).toString());
			list.beginSwitchStmt();

			for (int i = 0; i < m_matches.length; i++) {
				final LiteralMatch literalMatch = (LiteralMatch) m_matches[i];
				list.comment("3 match " + literalMatch.m_literal.toString());
        literalMatch.m_literal.generateBeginSwitchCase(list);
				// Each literal case streams its handler through its own cloned tracker so cases do
				// not share generation state.
				tracker.cloneBranch().generateAddToStream(literalMatch.m_handler, target, type, gen, list, tail);
        list.endSwitchCaseBlock();
			}
			list.comment("match " + m_toMatch.getType(tenv, tracker.m_bindingEnvironment).toString());
      list.beginSwitchDefaultBlock();
			if (m_default != null) {
				tracker.cloneBranch().generateAddToStream(m_default, target, type, gen, list, tail);
			}
			else {
        list.createObjectExpr(new FcgObjectType("java.lang.RuntimeException"), 0);
        list.throwObject();
			}
			list.endSwitchDefaultBlock();
      list.endSwitchStatement();
		}	
	}
	
	/**
	 * After the super call collects child bindings, the names bound by deconstruction clauses are
	 * removed. They are bound by this node, so references to them inside handlers are not free
	 * outside it.
	 */
	public void accumulateNonLiteralFreeBindings(Set freeBindings, BindingEnvironment benv) {
		super.accumulateNonLiteralFreeBindings(freeBindings, benv);
		for (int i = 0; i < m_matches.length; i++) {
			final Match match = m_matches[i];
			if (match instanceof DeconstructionMatch) {
				final DeconstructionMatch decon = (DeconstructionMatch) match;
				for (int j = 0; j < decon.m_bindings.length; j++) {
					freeBindings.remove(decon.m_bindings[j]);
				}
			}
		}
	}

	/**
	 * Same adjustment as the non-literal variant: clause-bound names are removed after the
	 * inherited collection.
	 */
	public void accumulateFreeBindings(Set freeBindings, BindingEnvironment benv) {
		super.accumulateFreeBindings(freeBindings, benv);
		for (int i = 0; i < m_matches.length; i++) {
			final Match match = m_matches[i];
			if (match instanceof DeconstructionMatch) {
				final DeconstructionMatch decon = (DeconstructionMatch) match;
				for (int j = 0; j < decon.m_bindings.length; j++) {
					freeBindings.remove(decon.m_bindings[j]);
				}
			}
		}
	}

	/**
	 * Reduces the scrutinee to a basic instruction, then each clause with its own clone of the
	 * reduction helper, so binding upgrades made for one clause do not affect others. A
	 * deconstruction clause's bindings are upgraded and registered in benv before its handler is
	 * reduced, since the handler refers to them. The default gets a fresh clone too, and this node
	 * is stored as the reduced root.
	 */
	public void generateReducedForm(ReductionHelper env, Instruction[] root, BindingEnvironment benv) {
	  m_toMatch = env.reduceToBasicInstruction(root, m_toMatch, benv);
		final int count = m_matches.length;
		
		for (int i=0; i < count; i++) {
			Match match = m_matches[i];
			ReductionHelper newEnv = (ReductionHelper) env.clone();
			if (match instanceof DeconstructionMatch) {
				DeconstructionMatch decon = (DeconstructionMatch) match;
				final int size = decon.m_bindings.length;
				for (int j = 0; j < size; j++) {
					newEnv.upgradeBinding(decon.m_bindings[j]);
					benv.setVariableBinding(decon.m_bindings[j]);
				}
				decon.m_handler = newEnv.reduce(decon.m_handler, benv);					
			}
			else {
				LiteralMatch literalMatch = (LiteralMatch) match;
				literalMatch.m_handler   = newEnv.reduce(literalMatch.m_handler, benv);
			}
		}

    ReductionHelper newEnv = (ReductionHelper) env.clone();
	  if (m_default != null) {
  		m_default = newEnv.reduce(m_default, benv);
	  }

		// Cleared after reduction, so nothing cached from before reduction outlives it.
		m_bindingEnvironment = null;
	  root[0] = this;
	}

	/**
	 * Stream style is supported when the match is a stream-member extraction (see the note below)
	 * or when every handler and the default support it. Stream-in-ADT and conventional styles need
	 * every handler and the default to support them. Other styles defer to the superclass.
	 */
	protected boolean supportsCodeGenerationOptimizationInternal(CodeGenerationOptimizationStyle style, TypeEnvironment tenv, BindingEnvironment benv) {
		if (style instanceof StreamOptimizationStyle) {
			// extracting a stream member from a single-constructor value can always be done
			Binding member = getMemberToExtract(benv);
			if (member != null && member.getBindingType().resolveType(member.getTypeEnvironment()) instanceof StreamType) {
				return true;
			}
			for (int i = 0; i < m_matches.length; i++) {
				if (!m_matches[i].m_handler.supportsCodeGenerationOptimization(style, tenv, benv)) {
					return false;
				}
	  	}
			
			return m_default == null ? true : m_default.supportsCodeGenerationOptimization(style, tenv, benv);
		}
		else if (style instanceof StreamInADTOptimizationStyle ||
				     style instanceof ConventionalBasedOptimizationStyle) {
	  	for (int i = 0; i < m_matches.length; i++) {
	    	if (!m_matches[i].m_handler.supportsCodeGenerationOptimization(style, tenv, benv)) {
	      	return false;
	    	}
	  	}
			return m_default == null ? true : m_default.supportsCodeGenerationOptimization(style, tenv, benv);
	  }
  	else {
	  	return super.supportsCodeGenerationOptimizationInternal(style, tenv, benv);
	  }
	}

    
  /**
   * Returns the constructor parameter this match extracts, or null. There must be one
   * deconstruction clause over a single-constructor ADT whose handler is an identifier bound to
   * one of the clause's own bindings. For example, a clause (Pair a b) with handler b returns
   * parameter 1. Bindings are compared by identity, not by name.
   */
  public Binding getMemberToExtract(BindingEnvironment benv) {
    if (m_matches.length != 1) {
      return null;
    }
		if (m_matches[0] instanceof DeconstructionMatch) {
		  final DeconstructionMatch decon = (DeconstructionMatch) m_matches[0];
			// m_constructor is set by type checking; reaching here without it raises XylemError
			// naming this match.
			if (decon.m_constructor == null) {
				throw new XylemError("ERR_SYSTEM", "!" + this);
			}
		  if (decon.m_constructor.getAbstractDataType().m_constructors.length != 1) {
		    return null;
		  }
		  
		  if (decon.m_handler instanceof IdentifierInstruction) {
		    final IBinding var = ((IdentifierInstruction) decon.m_handler).getBinding(benv);
		    for (int i=0; i<decon.m_bindings.length; i++) {
		      if (decon.m_bindings[i] == var) {
		      	return decon.m_constructor.m_parameters[i];
		      }
		    }
		  }
		}
		return null;				
	}

  /**
   * Matches with different clause counts, clause kinds, binding counts, constructor names or
   * literals compare unequal. Single-clause field extractions with no default and equal scrutinees
   * are equal exactly when both extract the same field position, whatever the names. For example,
   * (P x y) returning y and (P u v) returning v are equal. Other cases fall back to the superclass
   * equality.
   */
  public boolean equals(Object o) {
    if (!(o instanceof MatchInstruction)) {
      return false;
    }
    else {
      MatchInstruction mi = (MatchInstruction) o;
      if (m_matches.length != mi.m_matches.length) {
        return false;
      }
      else {
        for (int i = 0; i < m_matches.length; i++) {
          if (m_matches[i] instanceof DeconstructionMatch) {
            DeconstructionMatch dmi1 = (DeconstructionMatch) m_matches[i];
            if (!(mi.m_matches[i] instanceof DeconstructionMatch)) {
              return false;
            }
            DeconstructionMatch dmi2 = (DeconstructionMatch) mi.m_matches[i];
            if (dmi1.m_bindings.length != dmi2.m_bindings.length) {
              return false;
            }
            if (!dmi1.m_constructorName.equals(dmi2.m_constructorName)) {
              return false;
            }

            if (i == 0 && m_matches.length == 1 && dmi1.m_handler instanceof IdentifierInstruction && dmi2.m_handler instanceof IdentifierInstruction
                && m_default == null && mi.m_default == null && m_toMatch.equals(mi.m_toMatch)) {
              IdentifierInstruction ii1 = (IdentifierInstruction) dmi1.m_handler;
              IdentifierInstruction ii2 = (IdentifierInstruction) dmi2.m_handler;

              for (int j = 0; j < dmi1.m_bindings.length; j++) {
                // Matching positions rather than names is what lets differently named bindings
                // extracting the same field compare equal.
                if (dmi1.m_bindings[j].getName().equals(ii1.getVariable()) && dmi2.m_bindings[j].getName().equals(ii2.getVariable())) {
                  return true;
                }
              }
              return false;
            }
          }
          else if (m_matches[i] instanceof LiteralMatch) {
            LiteralMatch lmi1 = (LiteralMatch) m_matches[i];
            if (mi.m_matches[i] instanceof LiteralMatch) {
              LiteralMatch lmi2 = (LiteralMatch) mi.m_matches[i];
              if (!lmi1.m_literal.equals(lmi2.m_literal)) {
                return false;
              }
            }
          }
        }
      }
    }

    return super.equals(o);
  }

   
  /**
   * Objectless generation needs every handler and the default to support it, and each must
   * implement IStreamInADTOptimizationInstruction for the cast.
   */
  public boolean canGenerateObjectless(TypeEnvironment tenv) {
  	for (int i = 0; i < m_matches.length; i++) {
      if (!((IStreamInADTOptimizationInstruction) m_matches[i].m_handler).canGenerateObjectless(tenv)) {
      	return false;
      }
    }
  	
  	return m_default == null ? true : ((IStreamInADTOptimizationInstruction) m_default).canGenerateObjectless(tenv);
  }
 
  /**
   * Handlers and the default are in tail position; the scrutinee, whose bindings are null, is not.
   */
  public boolean isChildInstructionInTailPosition(int index) {
    return getChildInstructionBindings(index) != null;
  }

	/**
	 * For a polymorphic ADT, resolves the scrutinee's concrete type and obtains the applied ADT,
	 * by applying type parameters or resolving the name when there are none. Each clause is
	 * repointed to the constructor at the same index in it. That relies on constructor order being
	 * the same in the lambda and in the applied ADT. Then every deconstruction clause's binding
	 * types are converted by the desugarer, polymorphic or not.
	 */
	public void desugarADTLambdas(final TypeEnvironment tenv, final BindingEnvironment benv, PolymorphicADTDesugarer desugarer) {
		
		if (m_matches[0] instanceof MatchInstruction.DeconstructionMatch) {
			final AbstractDataType abstractDataType = ((MatchInstruction.DeconstructionMatch) m_matches[0]).m_constructor.getAbstractDataType();
			if (abstractDataType instanceof AbstractDataTypeLambda) {
		    final AbstractDataTypeLambda adtl = (AbstractDataTypeLambda) abstractDataType;
		    
				final NamedType type = (NamedType) m_toMatch.getType(tenv, benv).resolveType(tenv);
				
				final AbstractDataType adt = (type.getTypeParameters() == null) ?
		    														type.resolveNameToADT(tenv) :
		            										adtl.applyADT(tenv.getModule(), type.getTypeParameters());
				
				for (int i=0; i<m_matches.length; i++) {
		      final MatchInstruction.DeconstructionMatch decon = (MatchInstruction.DeconstructionMatch) m_matches[i];
		      // The name is updated with the constructor so later lookups by m_constructorName
		      // find the applied ADT's constructor.
		      decon.m_constructor = adt.m_constructors[decon.m_constructor.getIndex()];
		      decon.m_constructorName = decon.m_constructor.getName();
		    }
			}
			
			for (int i=0; i<m_matches.length; i++) {
	      final MatchInstruction.DeconstructionMatch decon = (MatchInstruction.DeconstructionMatch) m_matches[i];
	      for (int j=0; j<decon.m_bindings.length; ++j) {
	      	decon.m_bindings[j].setType(desugarer.convertType(decon.m_bindings[j].getBindingType()));
	      }
	    }
		}
	}

  /**
   * Returns the position of the field a single-clause extraction returns, or -1. The constructor
   * must share its ADT's name, and the ADT may have at most two constructors, any second one
   * having no parameters. The handler is matched to a binding by name. For example, (Node l r)
   * returning r gives 1.
   */
  public int getExtractedField() {
    Match m = m_matches[0];
    if (!(m_matches[0] instanceof MatchInstruction.DeconstructionMatch)) {
      return -1;
    }
    DeconstructionMatch decon = (DeconstructionMatch) m;
    
    if (m_matches.length != 1) {
      return -1;      
    }

    if (!(decon.getHandler() instanceof IdentifierInstruction)) {
      return -1;
    }

    AbstractDataType.Constructor cons = decon.getConstructor();

    if (!cons.getName().equals(cons.getAbstractDataType().getName())) {
      return -1;
    }

    AbstractDataType adt = cons.getAbstractDataType();
    if (adt.m_constructors.length > 2) {
      return -1;
    }

    if (adt.m_constructors.length > 1) {
      // (index + 1) % 2 picks the other of two constructors: index 0 checks constructor 1, and
      // index 1 checks constructor 0.
      if (cons.getAbstractDataType().m_constructors[(cons.getIndex() + 1)%2].m_parameters.length != 0) {
        return -1;
      }
    }

    final Object var = ((IdentifierInstruction) m_matches[0].getHandler()).getVariable();
    Binding[] bindings = m_matches[0].getBindings();
    for (int i = 0; i < bindings.length; i++) {
      if (bindings[i].getName().equals(var)) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Sorts clauses by literal value, ascending. Every clause must be a LiteralMatch whose values
   * are mutually Comparable, or the comparator throws ClassCastException. The object sort is
   * stable, so duplicate literals keep their relative order and first-match-wins evaluation still
   * picks the same clause.
   */
  public void sortMatches() {
    // need to sort the literal matches here 
    Arrays.sort(m_matches, new Comparator() {
              public int compare(Object o1, Object o2) {
                MatchInstruction.LiteralMatch l1 = (MatchInstruction.LiteralMatch) o1;
                MatchInstruction.LiteralMatch l2 = (MatchInstruction.LiteralMatch) o2;
                // Compares raw literal values, so for example an Integer clause and a Character
                // clause cannot be ordered against each other.
                return ((Comparable) l1.getLiteral().getValue()).compareTo(l2.getLiteral().getValue());
              }
            });
  }
}
