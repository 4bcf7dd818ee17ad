package com.ibm.xtq.xslt.xylem.instructions.nametable;

import org.apache.bcel.generic.ArrayType;
import org.apache.bcel.generic.BasicType;
import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.ObjectType;
import com.ibm.xtq.xslt.runtime.AbstractTranslet;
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
import com.ibm.xylem.codegen.fcg.ifacecore.FcgClassReferenceType;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgInstructionList;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;
import com.ibm.xylem.instructions.UnaryPrimopInstruction;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.interpreter.StringStream;
import com.ibm.xylem.types.CharType;
import com.ibm.xylem.types.IntType;
import com.ibm.xylem.types.TagType;

import java.util.LinkedList;

/**
 * This is an instruction used to translate an expanded type ID into
 * a character stream holding its namespace URI.
 */
public class IDToNamespaceURIInstruction extends UnaryPrimopInstruction  {

	/**
	 * The type expected of the operand. It is
	 * used to determine whether or not unification should be successful.
	 */
	private static final Type s_extype = new TagType("extype", IntType.s_intType);

	/**
	 * Zero-argument constructor
	 */
	public IDToNamespaceURIInstruction() {
		super();
	}

	/**
	 * Constructor
	 * @param operand the operand for the instruction - must be a expandedType.
	 */
	public IDToNamespaceURIInstruction(Instruction operand) {
		super(operand);
	}

	/**
	 * Returns a clone of this Instruction in which the type information has been discarded yet in which
	 * the given instruction replaces the operand of this instruction.
	 * 
	 * @param instruction the substitute instruction for the operand
	 * @return a clone of this Instruction in which the type information has been discarded.
	 */
	public Instruction cloneWithoutTypeInformation(Instruction instruction) {
		return new IDToNamespaceURIInstruction(instruction);
	}

	/**
	 * Typecheck the instruction. This is similar to
	 * UnaryPrimopInstruction's typeCheck except that it'll also check that
	 * the operand is consistent with extype.
	 */
	public Type typeCheck(TypeEnvironment typeenv, BindingEnvironment bindingenv, LinkedList scenv) throws TypeCheckException {
		// The operand must unify with the "extype" tag over int. A mismatch surfaces here as a
		// TypeCheckException, not later at code generation.
		Type optype = m_operand.typeCheck(typeenv, bindingenv, scenv);
		typeenv.unify(optype, s_extype, this);
		// The result is always a char stream, whatever the operand. getType returns the same type
		// without re-checking the operand.
		Type characterStreamType			= CharType.s_charType.getStreamType();		
		
		return setCachedType(characterStreamType);
	}

	/**
	 * This does the same thing that typeCheck would do except that it doesn't
	 * call it's operands typeCheck method.  The purpose of this is to avoid 
	 * duplication
	 */
	public Type getType(TypeEnvironment typeenv, BindingEnvironment bindingenv) {
		Type characterStreamType			= CharType.s_charType.getStreamType();		
		return characterStreamType;
	}	

	/**
	 * Codegens the instruction along a derivation tree path
	 * 
	 * @param cgenhelper the helper object passed in
	 * @param tracker    the tracker that is "tracking" the code generation
	 * @param targetname the name of the variable in which to stuff the result of the derivation.
	 *                   It may be null if it is not needed for this code generation as is
	 *                   the case for constant data types.
	 * @param top_level	 if this instruction refers to the root of the compiled derivation tree
	 *
	 * @return	The name of the java variable that holds the result of this instructions derivation.
	 */
	public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper cgenhelper, CodeGenerationTracker tracker, 
											  String targetname, boolean top_level) {
		// The operand is generated first with no target name, so the helper picks its variable.
		// The generated Java text below then refers to that variable.
		String character_variable = m_operand.generateCodeBasedOnDataFlow(cgenhelper, tracker, null, false);
		String result   		 = cgenhelper.generateNewLocalVariableName(targetname);

		// The generated source reads the translet from a variable named "__this__". That is the
		// same key evaluate uses in m_statics, so the generated code only compiles where that name
		// is in scope.
		cgenhelper.appendAssignment(result,
										CharType.s_charType.getStreamType(),
										"__this__.getXDMManagerFactory().getExpandedNameTable().getNamespace2(" + character_variable + ").toCharArray()",
										tracker);
		
	    return result;
	}

    /**
	 * Code gen FCG version of what's given below
	 */
	public FcgType generateCode(FcgCodeGen codegen, CodeGenerationTracker tracker, 
							      String targetname, boolean top_level, FcgInstructionList instrlist) {

        // Each Class is looked up on first use and kept in a static field shared by all instances.
        // Later calls skip Class.forName.
        FcgClassReferenceType xdmManagerFactoryType = codegen.getClassReferenceType((xdmManagerFactoryClass == null ? (xdmManagerFactoryClass = classForName("com.ibm.xtq.xml.xdm.XDMManagerFactory")) : xdmManagerFactoryClass).getName());

        FcgClassReferenceType expandedNameTableType = codegen.getClassReferenceType((expandedNameTableClass == null ? (expandedNameTableClass = classForName("com.ibm.xtq.xml.xdm.ExpandedNameTable")) : expandedNameTableClass).getName());

       	FcgClassReferenceType transletType = codegen.getClassReferenceType((abstractTransletClass == null ? (abstractTransletClass =  classForName("com.ibm.xtq.xslt.runtime.AbstractTranslet")) : abstractTransletClass).getName()) ;
	
		// Push order is fixed: translet, then the factory, then the name table as receiver. After
		// that comes the operand as the single argument to getNamespace2.
		codegen.generateThisVar(instrlist);
	  	instrlist.invokeInstanceMethod(transletType, "getXDMManagerFactory", xdmManagerFactoryType, 0);
		instrlist.invokeInstanceMethod(xdmManagerFactoryType, "getExpandedNameTable", expandedNameTableType, 0);
		// The operand must be emitted after the name table is on the stack so that it lands as the
		// method argument, not the receiver.
		tracker.generateConventionally(m_operand, codegen, instrlist);
		instrlist.invokeInstanceMethod(expandedNameTableType, "getNamespace2", FcgType.STRING, 1);
		// The String is converted to a char array to match the char stream type declared by
		// typeCheck.
		instrlist.convertExpr(FcgType.STRING, FcgType.CHAR_ARRAY);
		return FcgType.CHAR_ARRAY;
	}

	
    /**
     * stringClass is only used by the BCEL path, for the toCharArray call.
     */
    static Class xdmManagerFactoryClass, abstractTransletClass, expandedNameTableClass, stringClass;

    /**
	 * Generates java bytecode to generate bytecodes to leave this type on the top of the stack
	 *
	 * @param codegenhelper the helper driving the bytecode generation
	 * @param builder the instruction list builder to stuff into.
	 */
	public void generateCode(BCELCodeGenerationHelper codegenhelper, CodeGenerationTracker tracker,
								String targetname, InstructionHandle starthandle, InstructionListBuilder builder) {

		// The translet receiver is pushed before the class lookups, which emit no code. The
		// invocations below consume it in order.
		builder.appendThis();		
	  				
		String xdmManagerFactoryClassName			    = (xdmManagerFactoryClass == null ? (xdmManagerFactoryClass = classForName("com.ibm.xtq.xml.xdm.XDMManagerFactory")) : xdmManagerFactoryClass).getName();
		String expandedNameTableClassName				= (expandedNameTableClass == null ? (expandedNameTableClass = classForName("com.ibm.xtq.xml.xdm.ExpandedNameTable")) : expandedNameTableClass).getName();							
		String transletClassName						=   (abstractTransletClass == null ? (abstractTransletClass =  classForName("com.ibm.xtq.xslt.runtime.AbstractTranslet")) : abstractTransletClass).getName() ;
    	org.apache.bcel.generic.Type xdmManagerFactoryType	= new ObjectType(xdmManagerFactoryClassName);
		org.apache.bcel.generic.Type expandedNameTableType	= new ObjectType(expandedNameTableClassName);    	
    
	    builder.appendInvokeMethod( 
					transletClassName,
					"getXDMManagerFactory",
					xdmManagerFactoryType);    	

    	builder.appendInvokeMethod( 
					xdmManagerFactoryClassName,
					"getExpandedNameTable",
					expandedNameTableType);    	
		
		tracker.generateConventionally(m_operand, codegenhelper, null, builder);
				
    	// getNamespace2 takes one int (the operand's value) and returns a String.
    	builder.appendInvokeMethod( 
					expandedNameTableClassName,
    				"getNamespace2",
							BasicType.STRING,
    						BasicType.INT);    							    									

        // toCharArray turns the String into the char array form of a char stream, as in the other
        // two paths.
        builder.appendInvokeMethod((stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass).getName(), "toCharArray", new ArrayType(BasicType.CHAR, 1));   						
	    
	}


	/**
	 * Evaluate the instruction in the interpreter.
	 *
	 * @param escontext	the interpreter environment
	 * @param derivation the function being evaluated
	 * @param debugger	the debugger interceptor, or null when not debugging
	 *
	 * @return	the result of the evaluation of this instruction
	 */
	public Object evaluate(Environment escontext, Function derivation, IDebuggerInterceptor debugger, boolean forTarget) {
		Integer typeid = null;
		
		if (null != debugger)
			debugger.enter(this, escontext, derivation);

		// The operand must yield an Integer. Any other object fails the cast, and null fails at
		// intValue.
		typeid = (Integer)m_operand.evaluate(escontext, derivation, debugger, false);
			
 	    // The translet is found under "__this__" in the statics, the same name the data-flow code
 	    // refers to.
 	    AbstractTranslet translet = ((AbstractTranslet) ((Environment) escontext).m_statics.get("__this__"));
		
		// Debugger.leave receives the result even when debugger is null. enter, by contrast, is
		// only called for a non-null debugger.
		return Debugger.leave(debugger, this, escontext, derivation
							  , new StringStream(translet.getXDMManagerFactory().getExpandedNameTable().getNamespace2(typeid.intValue())));		
						  
	
	}
	
	/**
	 * Returns a clone of this instruction without type information,
	 * cloning the operand as well.
	 *
	 * @return a clone of this instruction
	 */
	public Instruction cloneWithoutTypeInformation() {
		// Unlike the one-argument overload, this clones the operand too, so the copy shares no
		// instructions with the original.
		return new IDToNamespaceURIInstruction(m_operand.cloneWithoutTypeInformation());		
	}

	/**
	 * A helper method used to get back to a string representation of this instruction
	 * not including the operand.
	 *
	 * @return the string representation of this instruction
	 */
	public String innerToString() {
		return "id-to-namespace-uri";
	}    

	/**
	 * The checked ClassNotFoundException is rethrown as NoClassDefFoundError so code generators
	 * need not declare it. Only the message is carried over, not the cause.
	 */
	static Class classForName(String className) {
		Class clazz = null;
		try { clazz = Class.forName(className); }
		catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage()); } 
		return clazz;
	}

}
