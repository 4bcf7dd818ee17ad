package com.ibm.xtq.xslt.xylem.instructions.nametable;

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
import com.ibm.xylem.instructions.CharStreamToJavaStringInstruction;
import com.ibm.xylem.instructions.UnaryPrimopInstruction;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.interpreter.IStream;
import com.ibm.xylem.types.CharType;
import com.ibm.xylem.types.IntType;
import com.ibm.xylem.types.TagType;

import java.util.LinkedList;

/**
 * This is an instruction that is used to create extype keys
 * from a namespace prefix character stream.
 */
public class NamespacePrefixToIDInstruction extends UnaryPrimopInstruction {

	/**
	 * The result type of the instruction.
	 */
	private final Type s_extype = new TagType("extype", IntType.s_intType);

	/**
	 * Zero-argument constructor
	 */
	public NamespacePrefixToIDInstruction() {
		super();
	}

	/**
	 * Constructor
	 * @param operand the character stream operand of this instruction
	 */
	public NamespacePrefixToIDInstruction(Instruction operand) {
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
		return new NamespacePrefixToIDInstruction(instruction);
	}

	/**
	 * Typecheck the instruction. This is similar to
	 * UnaryPrimopInstruction's typeCheck except that it'll also check that
	 * the operand is a character stream.
	 */
	public Type typeCheck(TypeEnvironment typeenv, BindingEnvironment bindingenv, LinkedList scenv) throws TypeCheckException {
		// The operand must unify with a char stream. The prefix is read from it as text in every
		// path below.
		Type characterStreamType			= CharType.s_charType.getStreamType();		
		Type optype = m_operand.typeCheck(typeenv, bindingenv, scenv);
		typeenv.unify(optype, characterStreamType, this);
		// The result type comes from getType so that typeCheck and getType always agree.
		return setCachedType(getType(typeenv, bindingenv));
	}

	/**
	 * This does the same thing that typeCheck would do except that it doesn't
	 * call it's operands typeCheck method.  The purpose of this is to avoid 
	 * duplication
	 */
	public Type getType(TypeEnvironment typeenv, BindingEnvironment bindingenv) {
		// The same TagType instance is returned on every call. It is an instance field, so each
		// instruction has its own.
		return s_extype;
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
		// The operand variable holds a char array, hence the new String wrap in the generated
		// expression.
		String prefix_variable           = m_operand.generateCodeBasedOnDataFlow(cgenhelper, tracker, null, false);
		String result   		 = cgenhelper.generateNewLocalVariableName(targetname);
		        	   
		// The four arguments ("", the prefix, 13, false) are repeated in the FCG, BCEL and
		// interpreter paths. A change to one must be made in all four, or compiled and interpreted
		// stylesheets will map the same prefix to different IDs.
		cgenhelper.appendAssignment(result,
										IntType.s_intType,
				"__this__.getXDMManagerFactory().getExpandedNameTable().getExpandedTypeID(\"\", new String(" + prefix_variable + "), " + 13 + ", false)",
           	   							tracker);
		                
	    return result;
	}

    /**
	 * Code gen FCG version of what's given below
	 */
	public FcgType generateCode(FcgCodeGen codegen, CodeGenerationTracker tracker, 
							      String targetname, boolean top_level, FcgInstructionList instrlist) {

        FcgClassReferenceType xdmManagerFactoryType = codegen.getClassReferenceType((xdmManagerFactoryClass == null ? (xdmManagerFactoryClass = classForName("com.ibm.xtq.xml.xdm.XDMManagerFactory")) : xdmManagerFactoryClass).getName());

        FcgClassReferenceType expandedNameTableType = codegen.getClassReferenceType((expandedNameTableClass == null ? (expandedNameTableClass = classForName("com.ibm.xtq.xml.xdm.ExpandedNameTable")) : expandedNameTableClass).getName());

       	FcgClassReferenceType transletType = codegen.getClassReferenceType((abstractTransletClass == null ? (abstractTransletClass =  classForName("com.ibm.xtq.xslt.runtime.AbstractTranslet")) : abstractTransletClass).getName()) ;
	
		// Receiver first: translet, factory, then name table. The four arguments follow in
		// declared parameter order.
		codegen.generateThisVar(instrlist);
	  	instrlist.invokeInstanceMethod(transletType, "getXDMManagerFactory", xdmManagerFactoryType, 0);
		instrlist.invokeInstanceMethod(xdmManagerFactoryType, "getExpandedNameTable", expandedNameTableType, 0);
		instrlist.loadLiteral("");
		// The operand sits between the two literals because it is the second argument, a String.
		CharStreamToJavaStringInstruction.generateJavaString(codegen, tracker, m_operand, null, instrlist);
		instrlist.loadLiteral(13);
		instrlist.loadLiteral(false);
		// The argument count of 4 must match the values pushed after the name table.
		instrlist.invokeInstanceMethod(expandedNameTableType, "getExpandedTypeID", FcgType.INT, 4);
		return FcgType.INT;
	}

	
    /**
     * These caches belong to this class alone and are separate from the same-named fields in
     * IDToNamespaceURIInstruction.
     */
    static Class xdmManagerFactoryClass, abstractTransletClass, expandedNameTableClass;

    /**
	 * Generates java bytecode to generate bytecodes to leave this type on the top of the stack
	 *
	 * @param codegenhelper the helper driving the bytecode generation
	 * @param builder the instruction list builder to stuff into.
	 */
	public void generateCode(BCELCodeGenerationHelper codegenhelper, CodeGenerationTracker tracker,
								String targetname, InstructionHandle starthandle, InstructionListBuilder builder) {

		// The translet is pushed first as receiver of getXDMManagerFactory. The lookups that
		// follow emit nothing.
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
		
		builder.appendConstant("");                                                         
		// The char stream operand is turned into a java.lang.String here because the second
		// parameter of getExpandedTypeID is a String.
		CharStreamToJavaStringInstruction.generateJavaString(codegenhelper, tracker,                    m_operand,                       builder);
		builder.appendConstant(13);
		builder.appendConstant(false);
		        
    	// The signature (String, String, int, boolean) returning int must match the four constants
    	// and operand pushed just above.
    	builder.appendInvokeMethod( 
					expandedNameTableClassName,
    				"getExpandedTypeID",
							BasicType.INT,
                new org.apache.bcel.generic.Type[] {BasicType.STRING, BasicType.STRING, BasicType.INT, BasicType.BOOLEAN});    							    									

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
		IStream	typeid_stream = null;
		
		if (null != debugger)
			debugger.enter(this, escontext, derivation);

		// The operand must evaluate to an IStream. Its toString text is used as the prefix.
		typeid_stream = (IStream)m_operand.evaluate(escontext, derivation, debugger, false);
			
 	    AbstractTranslet translet = ((AbstractTranslet) ((Environment) escontext).m_statics.get("__this__"));
		
		// The int ID is boxed because evaluate returns Object.
		return Debugger.leave(debugger, this, escontext, derivation
							  , new Integer(((AbstractTranslet)translet).
								     getXDMManagerFactory().getExpandedNameTable().getExpandedTypeID("", typeid_stream.toString(), 13,false))
							  );		
						  
	
	}

	/**
	 * Returns a clone of this instruction without type information,
	 * cloning the operand as well.
	 *
	 * @return a clone of this instruction
	 */
	public Instruction cloneWithoutTypeInformation() {
		// The operand is cloned as well, so the copy is independent of the original tree.
		return new NamespacePrefixToIDInstruction(m_operand.cloneWithoutTypeInformation());		
	}

	/**
	 * A helper method used to get back to a string representation of this instruction
	 * not including the operand.
	 *
	 * @return the string representation of this instruction
	 */
	public String innerToString() {
		return "namespace-prefix-to-id";
	}    


	/**
	 * ClassNotFoundException is wrapped in NoClassDefFoundError, an unchecked error, keeping only
	 * the message.
	 */
	static Class classForName(String className) {
		Class clazz = null;
		try { clazz = Class.forName(className); }
		catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage()); } 
		return clazz;
	}
}
