/*
 * Converts a Xylem value from its operand's type to a fixed target type, either directly in the
 * interpreter or by emitting code for one of three back ends. evaluateCoersion works on live
 * values, while the three generateCoersion methods write JVM bytecode through BCEL, Java source
 * text through a data-flow helper, or an FCG instruction list. Each path first checks whether the
 * operand's type already equals the resolved target and, if so, yields the operand unchanged;
 * otherwise it picks a branch by the source and target pair. The instance side holds the target in
 * m_type, keeps the cached type in step with it in the constructor, read and replaceTypeVariables,
 * and forwards evaluate and the generateCode calls to these static methods. Pairs with no handling
 * end in a thrown RuntimeError in the interpreter, a runtime-throwing instruction in bytecode, a
 * null value in Java source or a null Object in FCG, each generator logging a warning first.
 */
package com.ibm.xtq.xslt.xylem.instructions;

import org.apache.bcel.generic.BasicType;
import com.ibm.xtq.xslt.xylem.types.CursorType;
import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.Logger;
import com.ibm.xylem.Type;
import com.ibm.xylem.TypeEnvironment;
import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.IStreamOptimizationInstruction;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.codegen.bcel.SwitchBuilder;
import com.ibm.xylem.instructions.UnaryPrimopInstruction;
import com.ibm.xylem.types.NamedType;
import com.ibm.xtq.xml.xdm.XDMCursor;
import com.ibm.xtq.xml.xdm.XDMManagerFactory;
import com.ibm.xtq.xml.xdm.ref.XDMCursorNodeIterator;
import com.ibm.xtq.xml.xdm.ref.XDMCursorNodeList;
import com.ibm.xtq.xslt.runtime.AbstractTranslet;
import com.ibm.xtq.xslt.runtime.BasisLibrary;
import com.ibm.xtq.xslt.runtime.RuntimeError;
import com.ibm.xtq.xslt.runtime.RuntimeLibrary;
import com.ibm.xtq.xslt.runtime.extensions.XSLTObject;
import com.ibm.xtq.xslt.runtime.extensions.XSLTObjectType;
import com.ibm.xtq.xslt.translator.StaticError;
import com.ibm.xtq.xslt.xylem.interpreter.CursorStream;
import com.ibm.xtq.xslt.xylem.optimizers.VariableDefinitionOptimizer;
import com.ibm.xtq.xslt.xylem.types.QNameType;
import com.ibm.xtq.xslt.xylem.types.SAXEventsLibrary;
import com.ibm.xylem.Function;
import com.ibm.xylem.IDebuggerInterceptor;
import com.ibm.xylem.PrettyPrinter;
import com.ibm.xylem.ReadObjectFileHelper;
import com.ibm.xylem.ReductionHelper;
import com.ibm.xylem.TypeCheckException;
import com.ibm.xylem.WriteObjectFileHelper;
import com.ibm.xylem.codegen.CodeGenerationOptimizationStyle;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.StreamOptimizationStyle;
import com.ibm.xylem.codegen.bcel.ClassGenerationHelper;
import com.ibm.xylem.codegen.fcg.iface.FcgCodeGen;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgArrayType;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgClassReferenceType;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgInstructionList;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgVariable;
import com.ibm.xylem.instructions.ModuleFunctionCallInstruction;
import com.ibm.xylem.instructions.NotInstruction;
import com.ibm.xylem.instructions.PrimitiveToStringInstruction;
import com.ibm.xylem.interpreter.AbstractDataObject;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.interpreter.IConvertible;
import com.ibm.xylem.interpreter.IStream;
import com.ibm.xylem.interpreter.ListStream;
import com.ibm.xylem.interpreter.StringStream;
import com.ibm.xylem.types.BooleanType;
import com.ibm.xylem.types.ByteType;
import com.ibm.xylem.types.CharType;
import com.ibm.xylem.types.DecimalType;
import com.ibm.xylem.types.DoubleType;
import com.ibm.xylem.types.FloatType;
import com.ibm.xylem.types.INumericalType;
import com.ibm.xylem.types.IPrimitiveType;
import com.ibm.xylem.types.IntType;
import com.ibm.xylem.types.JavaObjectType;
import com.ibm.xylem.types.LongType;
import com.ibm.xylem.types.ShortType;
import com.ibm.xylem.types.StreamType;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import javax.xml.namespace.QName;
import org.apache.bcel.generic.ANEWARRAY;
import org.apache.bcel.generic.BranchInstruction;
import org.apache.bcel.generic.ICONST;
import org.apache.bcel.generic.InstructionConstants;
import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.ObjectType;
import org.apache.bcel.generic.PUTFIELD;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An instruction representing a coersion of the results of its sub-expression
 * to a specified compile-time type. The operational manifestation of this
 * instruction is VM-specific, but in general will implement whatever is needed
 * (if anything) to ensure that an operation has the type checking behavior that
 * would be observed were the specified type to also be present at runtime.
 *
 * Code generation for coercions between the Xylem value forms used by compiled XSLT: primitives,
 * char arrays standing for strings, cursors for node sets, SAX event streams, XSLTObject values,
 * Java objects and parameterType values.
 *
 * A unary primitive instruction that converts its operand's value to a target type.
 * generateCoersion emits the Java code for each supported source and target pair.
 *
 * Unary primop that coerces a value from one xylem type to another. The static generateCoersion
 * emits the code for one such conversion into an FCG instruction list.
 */
public class CoerceInstruction 
	extends UnaryPrimopInstruction implements IStreamOptimizationInstruction 
{
	/**
	 * Logger for the warnings the three generateCoersion variants write when they meet a source
	 * and target pair that none of their branches handles.
	 */
	static final Logger s_logger = Logger.getInstance (CoerceInstruction.class);

	/**
	 * Letters of the boolean string forms, read only by evaluateCoersion, which copies them into a
	 * new String before wrapping them in a StringStream, so these shared arrays are not handed out
	 * themselves.
	 */
	private static final char[] s_trueCharStream = { 't', 'r', 'u', 'e' };
	private static final char[] s_falseCharStream = { 'f', 'a', 'l', 's', 'e' };
				
	/**
	 * Target type of this coercion, exposed as type parameter 0 and written to object files after
	 * the base data; the constructor, read and replaceTypeVariables also copy it into the cached
	 * type.
	 */
	protected Type m_type;

    /**
     * Named type that the data-flow and FCG generators compare with a resolved source type; in the
     * data-flow generator such a source reaches a SAX event stream through the function named by
     * VariableDefinitionOptimizer.getCoerceJavaFunctionName.
     */
    private static final Type s_ftdRefType = new NamedType( "FTD" );

	// Cached class literals, resolved lazily through class$(String)
	static Class class$com$ibm$xtq$xslt$xylem$instructions$CoerceInstruction;
	static Class class$com$ibm$xtq$xslt$runtime$extensions$XSLTObject;
	static Class class$java$lang$String;
	static Class class$org$w3c$dom$Node;
	static Class class$com$ibm$xtq$xml$xdm$XDMCursor;
	static Class class$org$w3c$dom$NodeList;
	static Class class$com$ibm$xtq$xml$xdm$ref$XDMCursorNodeList;
	static Class class$com$ibm$xtq$xml$xdm$ref$XDMCursorNodeIterator;
	static Class class$java$lang$Boolean;
	static Class class$java$lang$Object;
	static Class class$java$lang$Double;
	static Class class$java$lang$Number;
	static Class class$com$ibm$xtq$xslt$runtime$RuntimeLibrary;
	static Class class$com$ibm$xtq$xslt$runtime$BasisLibrary;
	static Class class$com$ibm$xtq$xslt$runtime$AbstractTranslet;
	static Class class$com$ibm$xtq$xml$xdm$XDMManagerFactory;
	/**
	 * Filled on first use in convertSAXEvents, together with the RuntimeLibrary and
	 * XDMCursor_SAXBuildable literals; their getName results are spliced into the emitted Java
	 * source as fully qualified type names.
	 */
	static Class class$org$apache$xml$serializer$SerializationHandler;
	static Class class$com$ibm$xtq$xml$xdm$XDMCursor_SAXBuildable;
	static Class class$com$ibm$xylem$types$JavaObjectType;
	
	/**
	 * Creates an empty node whose m_type stays null until setType, setTypeParameter or read
	 * assigns it.
	 */
	public CoerceInstruction() { }

	/**
	 * Sets the target both as m_type and as the cached type, so the two agree from construction
	 * on; the operand itself goes to the unary base class.
	 */
	public CoerceInstruction(Instruction operand, Type type)
	{
		super(operand);
		setCachedType(type);
		m_type = type;
	}

	/**
	 * The target type is the single type parameter; getTypeParameter and setTypeParameter map
	 * index 0 to m_type and treat any other index as absent.
	 */
	public int getTypeParameterCount() {
		return 1;
	}
	
	public Type getTypeParameter(int index) {
		return index == 0 ? m_type : null;
	}
			
    /**
     * An index other than 0 is ignored without error, matching getTypeParameter returning null for
     * it.
     */
    public void setTypeParameter(int index, Type type) {
        if (index == 0) {
        	m_type = type;
        }
    }
        
	public void setType(Type type) {
		m_type = type;
	}
	
	public Type getType() {
		return m_type;
	}
	
	/**
	 * Both environments are ignored: the target is returned unresolved, and callers such as
	 * conversionUnnecessary and evaluateCoersion resolve it themselves.
	 */
	public Type getType(	
		TypeEnvironment typeEnvironment,
		BindingEnvironment bindingEnvironment)
	{
		return m_type;
	}

	/**
	 * Clones the operand recursively but keeps the same target type object, since the target is
	 * what this node adds over its operand.
	 */
	public Instruction cloneWithoutTypeInformation() {
		return new CoerceInstruction(
			m_operand.cloneWithoutTypeInformation(),
			m_type);
	}
	
	/**
	 * Resolves the operand's type and t2 against the tracker's type environment and reports true
	 * when they are equal, in which case each generateCoersion emits just the operand and no
	 * conversion. An operand type that resolves to null makes this throw a bare RuntimeException
	 * before t2 is looked at.
	 */
	public static boolean conversionUnnecessary(	
		Instruction instruction,
		Type t2,
		CodeGenerationTracker tracker) 
	{
		TypeEnvironment typeEnvironment = tracker.m_typeEnvironment;
	
		Type t1 = instruction.getType(
			typeEnvironment,
			tracker.m_bindingEnvironment).
			resolveType(typeEnvironment);
		
		if (t1 == null) {
			throw new RuntimeException();
		}
		
		// t2 is resolved here as well, so callers may pass the target as stored in m_type without
		// resolving it first.
		t2 = t2.resolveType(tracker.m_typeEnvironment);
		
		return (t1.equals(t2) || 
			(t1.equals(CursorType.s_cursorType) && 
				t2.equals(CursorType.s_cursorType)));
	}

	/* boolean to string generation */
	
	// Leaves a char array holding "true" or "false" depending on the boolean on the stack.
	public static void generateBooleanToString(
		BCELCodeGenerationHelper gen,
		InstructionListBuilder il, 
		CodeGenerationTracker tracker) 
	{
		// The boolean already on the operand stack is the switch's test value; each arm allocates
		// its own char array, so code that receives the result gets a fresh array on every run and
		// may modify it.
		SwitchBuilder switchBuilder = new SwitchBuilder(il, 1);
		
		switchBuilder.startTestTrue();
		
		// Each letter takes the same four steps: DUP keeps a copy of the array under the store,
		// then the index, BIPUSH of the letter and CASTORE consume three slots, leaving just the
		// array. Four letters for "true" here, five for "false" in the else arm.
		il.appendConstant(4);
		il.appendNewArray(BasicType.CHAR);
		il.appendDUP();
		il.appendConstant(0);
		il.appendBIPush((byte) 't');
		il.appendCAStore();
		il.appendDUP();
		il.appendConstant(1);
		il.appendBIPush((byte) 'r');
		il.appendCAStore();
		il.appendDUP();
		il.appendConstant(2);
		il.appendBIPush((byte) 'u');
		il.appendCAStore();
		il.appendDUP();
		il.appendConstant(3);
		il.appendBIPush((byte) 'e');
		il.appendCAStore();
		
		// Both arms leave exactly one char array reference, so the operand stack has the same
		// shape where the arms join.
		switchBuilder.endTest();
		switchBuilder.startElse();
		
		il.appendConstant(5);
		il.appendNewArray(BasicType.CHAR);
		il.appendDUP();
		il.appendConstant(0);
		il.appendBIPush((byte) 'f');
		il.appendCAStore();
		il.appendDUP();
		il.appendConstant(1);
		il.appendBIPush((byte) 'a');
		il.appendCAStore();
		il.appendDUP();
		il.appendConstant(2);
		il.appendBIPush((byte) 'l');
		il.appendCAStore();
		il.appendDUP();
		il.appendConstant(3);
		il.appendBIPush((byte) 's');
		il.appendCAStore();
		il.appendDUP();
		il.appendConstant(4);
		il.appendBIPush((byte) 'e');
		il.appendCAStore();
		switchBuilder.endElse();
	}

	/**
	 * The root data source and return flag play no part in a coercion; the result is the name or
	 * expression of the Java value holding the converted operand.
	 */
	public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper instructionList,
			CodeGenerationTracker stateTracker, String rootDataSourceName, boolean isReturnOfProcedure) {
		return generateCoersion(instructionList, m_operand, getType(), stateTracker);
	}

	/**
	 * The FCG variant leaves the converted value loaded on the listing and returns its FCG type;
	 * the specialized-generator flag and root data source are not consulted.
	 */
	public FcgType generateCode(FcgCodeGen codeGen, CodeGenerationTracker stateTracker, String rootDataSourceName,
			final boolean useSpecializedGenerators, FcgInstructionList instructionList) {
		return generateCoersion(codeGen, m_operand, getType(), stateTracker, instructionList);
	}

	/**
	 * Root site and root data source are not consulted; the bytecode leaves the converted value on
	 * the operand stack.
	 */
	public void generateCode(BCELCodeGenerationHelper codeGen, CodeGenerationTracker stateTracker,
			String rootDataSourceName, InstructionHandle rootSite, InstructionListBuilder instructionList) {
		generateCoersion(codeGen, m_operand, getType(), stateTracker, instructionList);
	}

	/**
	 * Two coercions are equal when the base comparison holds and their target types are equal. The
	 * cast is reached only after super.equals returns true, so it depends on that check rejecting
	 * objects of other classes.
	 */
	public boolean equals(Object o) {
		if (!super.equals(o)) {
			return false;
		} else {
			return ((CoerceInstruction) o).m_type.equals(m_type);
		}
	}

	/**
	 * For streaming, a coercion qualifies only when the operand's type and the target resolve
	 * equal, making the coercion a no-op, and the operand itself supports the style; every other
	 * style is left to the base class. An operand type that does not resolve throws a bare
	 * RuntimeException.
	 */
	protected boolean supportsCodeGenerationOptimizationInternal(CodeGenerationOptimizationStyle style,
			TypeEnvironment typeEnv, BindingEnvironment bindEnv) {
		if (style instanceof StreamOptimizationStyle) {
			Type resolvedSubType = m_operand.getType(typeEnv, bindEnv).resolveType(typeEnv);
			if (resolvedSubType == null) {
				throw new RuntimeException();
			}
			return ((resolvedSubType.equals(getType().resolveType(typeEnv)))
					&& m_operand.supportsCodeGenerationOptimization(style, typeEnv, bindEnv) ? true : false);
		} else {
			return super.supportsCodeGenerationOptimizationInternal(style, typeEnv, bindEnv);
		}
	}

	/**
	 * Emits only the operand: streaming is reported as supported only when the types already
	 * match, so no conversion code is needed. The operand is told it is not the procedure's return
	 * value, whatever the caller passed.
	 */
	public void generateCodeWithStreamOptimization(DataFlowCodeGenerationHelper instructionList,
			String rootDataSourceName, CodeGenerationTracker stateTracker, boolean isReturnOfProcedure) {
		((IStreamOptimizationInstruction) m_operand).generateCodeWithStreamOptimization(instructionList,
				rootDataSourceName, stateTracker, false);
	}

	/**
	 * Same delegation for bytecode; the node list for matching goes through unchanged while the
	 * root site is replaced by null. The cast requires the operand to implement
	 * IStreamOptimizationInstruction.
	 */
	public void generateCodeWithStreamOptimization(BCELCodeGenerationHelper codeGen,
			InstructionListBuilder instructionList, final int[] nodesForMatching, CodeGenerationTracker stateTracker,
			InstructionHandle rootSite) {
		((IStreamOptimizationInstruction) m_operand).generateCodeWithStreamOptimization(codeGen, instructionList,
				nodesForMatching, stateTracker, null);
	}

	/**
	 * Every call throws a StaticError with code ERR_SYSTEM, so the FCG back end has no streaming
	 * path through a coercion.
	 */
	public void generateCodeWithStreamOptimization(FcgCodeGen codeGen, FcgInstructionList instructionList,
			String rootDataSourceName, StreamType rootDataSourceType, CodeGenerationTracker stateTracker,
			boolean isReturnOfProcedure) {
		throw new StaticError("ERR_SYSTEM", "not yet implemented");
	}

	/**
	 * Prints the form (coerce <target> <operand>), with the target type and the operand one indent
	 * level deeper than the form itself.
	 */
	public void toString(PrettyPrinter pp, int indentLevel) {
		pp.printFormOpen("coerce", indentLevel);
		pp.printToken(m_type.prettyPrint(), indentLevel + 1);
		m_operand.toString(pp, indentLevel + 1);
		pp.printFormClose(indentLevel);
	}

    /**
     * Writes Java source that replays a SAX event stream into a result-tree cursor and returns the
     * name of a cursor variable holding the built tree. The emitted steps run in a fixed order:
     * get the cursor, wrap it in an output DOM builder, declare a holder, create a namespace
     * tracker, then inside a try replay the events between startDocument and endDocument, flush,
     * and copy the cursor into the holder. Only after the try block is the holder assigned to the
     * returned variable.
     */
    private static String convertSAXEvents(
    	final String streamVL,
        final DataFlowCodeGenerationHelper code,
        final CodeGenerationTracker tracker) {
    	// Named first but assigned last: the caller receives this variable, which is set from the
    	// holder after the try block.
    	String valueVL = code.generateNewLocalVariableName ();

    	// The cursor comes from getRTFXDMCursor on the DTM manager that the translet's XDM manager
    	// factory returns; the builder made below is created for this cursor.
    	String cursorVL = code.generateNewLocalVariableName ();
    	code.appendAssignment (
    			cursorVL,
    			CursorType.s_cursorType,
    			".__this__.getXDMManagerFactory().get(com.ibm.xtq.xml.xdm.dtm.XDMManagerDTM.class).getRTFXDMCursor()",
    			tracker);

    	final String outputDomBuilderVL = code.generateNewLocalVariableName ();
        // The builder is declared with the SerializationHandler type and obtained from
        // RuntimeLibrary.getOutputDomBuilder, with the cursor cast to XDMCursor_SAXBuildable. Each
        // class literal is looked up through class$ on first use and kept in its static field
        // afterwards, and getName supplies the fully qualified name written into the source.
        code.append ("final "
                + (class$org$apache$xml$serializer$SerializationHandler == null
                        ? (class$org$apache$xml$serializer$SerializationHandler = class$ ("org.apache.xml.serializer.SerializationHandler"))
                        : class$org$apache$xml$serializer$SerializationHandler).getName ()
                + " " + outputDomBuilderVL + " = "
                + (class$com$ibm$xtq$xslt$runtime$RuntimeLibrary == null
                        ? (class$com$ibm$xtq$xslt$runtime$RuntimeLibrary = class$ ("com.ibm.xtq.xslt.runtime.RuntimeLibrary"))
                        : class$com$ibm$xtq$xslt$runtime$RuntimeLibrary).getName ()
                + ".getOutputDomBuilder(("
                + (class$com$ibm$xtq$xml$xdm$XDMCursor_SAXBuildable == null
                        ? (class$com$ibm$xtq$xml$xdm$XDMCursor_SAXBuildable = class$ ("com.ibm.xtq.xml.xdm.XDMCursor_SAXBuildable"))
                        : class$com$ibm$xtq$xml$xdm$XDMCursor_SAXBuildable).getName ()
                + ") " + cursorVL + ");\n");

    	final String tmpVL = code.generateNewLocalVariableName ();
    	// Declares a cursor holder through CursorType.appendHolderVariableDeclaration; it is
    	// assigned inside the try block and read after it.
    	CursorType.s_cursorType.appendHolderVariableDeclaration (
    			code,
    			tmpVL,
    			false,
    			null,
    			tracker);

    	final String namespaceTrackerVL = code.generateNewLocalVariableName ();
    	// The namespace tracker is created from the translet's namespace prefix counter and passed
    	// to the playback function together with the stream and the builder.
    	code.append ("final com.ibm.xtq.xslt.runtime.NamespaceTracker " + namespaceTrackerVL + " = new com.ibm.xtq.xslt.runtime.NamespaceTracker(__this__.getNSPrefixCounter());\n");
    	// Everything from startDocument to the holder assignment runs in one try block; any
    	// exception there is printed and replaced by an unchecked RuntimeException without a
    	// message, so the result variable is never assigned after a failed replay.
    	code.append ("try {\n");

    	// Output document
        code.append (outputDomBuilderVL + ".startDocument();\n");
    	// Calls the generated function for xslt1$playback-sax-events as a static method of the
    	// class being generated, passing the this-variable, the event stream, the builder and the
    	// namespace tracker, in that order.
    	code.append (code.getClassName () + "." + Function.generateFunctionName (code, "xslt1$playback-sax-events") + "(" + code.generateThisVar () + ", " + streamVL + ", " + outputDomBuilderVL + ", " + namespaceTrackerVL + ");\n");
        code.append (outputDomBuilderVL + ".endDocument();\n");
        // endDocument and flushPending both run before the cursor is copied to the holder, so the
        // holder is set only after the builder has been closed and flushed.
        code.append (outputDomBuilderVL + ".flushPending();\n");

        code.append (tmpVL + " = " + cursorVL + ";\n");
    	code.append ("} catch (Exception e) { e.printStackTrace(); throw new RuntimeException(); }\n");

        // The returned variable is typed as a cursor and initialised from the holder outside the
        // try; the holder exists because a variable declared inside the try block would be out of
        // scope here.
        code.appendAssignment (
        		valueVL,
        		CursorType.s_cursorType,
        		tmpVL,
        		tracker);

        return valueVL;
    }

    /**
     * Boxes a number as the wrapper for the requested numerical type using Java's narrowing
     * methods, so out-of-range values wrap rather than fail: Integer 300 becomes Byte 44 through
     * byteValue. A numerical type not listed here yields null.
     */
    private static Object createNumericalValue (
    		final Number value,
    		final INumericalType type) {
    	if (type.equals (ByteType.s_byteType)) {
    		return new Byte (value.byteValue ());
    	}
    	else if (type.equals (CharType.s_charType)) {
    		// A char goes through longValue first, dropping any fraction: Double 65.9 gives 65 and
    		// then the character 'A'.
    		return new Character ((char) value.longValue ());
    	}
    	else if (type.equals (DoubleType.s_doubleType)) {
    		return new Double (value.doubleValue ());
    	}
    	else if (type.equals (FloatType.s_floatType)) {
    		return new Float (value.floatValue ());
    	}
    	else if (type.equals (IntType.s_intType)) {
    		return new Integer (value.intValue ());
    	}
    	else if (type.equals (LongType.s_longType)) {
    		return new Long (value.longValue ());
    	}
    	else if (type.equals (ShortType.s_shortType)) {
    		return new Short (value.shortValue ());
    	}
    	else if (type.equals (DecimalType.s_decimalType)) {
    		// The BigDecimal is built from the double value, so it carries that double's exact
    		// binary expansion: Float 0.1f becomes 0.100000001490116119384765625 rather than 0.1.
    		return new BigDecimal (value.doubleValue ());
    	}
    	else {
    		return null;
    	}
    }

    /**
     * Parses text into the wrapper for the requested numerical type. The integral wrappers parse
     * strictly, so text such as "1.5", "" or, for Byte, "300" throws NumberFormatException to the
     * caller, while the Double and Float branches turn unparsable text such as "abc" into NaN
     * instead. A type not listed yields null.
     */
    private static Object createNumericalValue (
    		final String s,
    		final INumericalType type) {
    	if (type.equals (ByteType.s_byteType)) {
    		return new Byte (s);
    	}
    	else if (type.equals (CharType.s_charType)) {
    		// A char is read as a number, not as text: "65" and "65.9" both give 'A', while
    		// unparsable text throws NumberFormatException from parseDouble.
    		return new Character ((char) Double.parseDouble (s));
    	}
    	else if (type.equals (DoubleType.s_doubleType)) {
    		try {
    			return new Double (s);
    		}
    		catch (final NumberFormatException e) {
    			return new Double (Double.NaN);
    		}
    	}
    	else if (type.equals (FloatType.s_floatType)) {
    		try {
    			return new Float (s);
    		}
    		catch (final NumberFormatException e) {
    			return new Float (Float.NaN);
    		}
    	}
    	else if (type.equals (IntType.s_intType)) {
    		return new Integer (s);
    	}
    	else if (type.equals (LongType.s_longType)) {
    		return new Long (s);
    	}
    	else if (type.equals (ShortType.s_shortType)) {
    		return new Short (s);
    	}
    	else if (type.equals (DecimalType.s_decimalType)) {
    		try {
    			return new BigDecimal (Double.parseDouble (s));
    		}
    		catch (final NumberFormatException e) {
    			return new BigDecimal (Double.NaN);
    		}
    	}
    	else {
    		return null;
    	}
    }

    /**
     * @see com.ibm.xylem.instructions.UnaryPrimopInstruction#evaluate(com.ibm.xylem.interpreter.Environment, com.ibm.xylem.Function, com.ibm.xylem.IDebuggerInterceptor, boolean)
     */
    public Object evaluate(
        Environment env,
        Function f,
        IDebuggerInterceptor debugger,
        boolean topLevel)
    {
        // The debugger, when present, is told about entry before any work; Debugger.leave is
        // passed the result and returns it, so the value passes through the debugger hook on the
        // way out.
        if (null != debugger)
            debugger.enter(this, env, f);
        // The binding environment and the type to convert to are worked out from the enclosing
        // function for this call; evaluateCoersion then resolves the type again against that
        // function's type environment.
        BindingEnvironment contBindEnv = evaluateBindingEnvironment(f);
        Type returnType = this.evaluateType(f);
        Object result = evaluateCoersion(env, m_operand, returnType, f, contBindEnv, debugger);
        return Debugger.leave(debugger, this, env, f, result);
    }

	/**
	 * Unlike the no-argument form, the given instruction becomes the operand as it is, without
	 * cloning, and the target type object is shared with this node.
	 */
	public Instruction cloneWithoutTypeInformation(Instruction neighbour) {
        return new CoerceInstruction(neighbour, m_type);
	}

    /**
     * @see com.ibm.xylem.Instruction#replaceTypeVariables(java.util.Map)
     */
    public void replaceTypeVariables(Map s) {
        // The base class substitutes inside the operand; the target is then substituted and the
        // cache refreshed from it, so after a substitution the cached type is the new m_type.
        super.replaceTypeVariables(s);
        m_type = m_type.replaceType(s);
        setCachedType(m_type);
    }

    /**
     * @see com.ibm.xylem.Instruction#typeCheck(com.ibm.xylem.TypeEnvironment, com.ibm.xylem.BindingEnvironment, java.util.LinkedList)
     */
    public Type typeCheck(TypeEnvironment tenv, BindingEnvironment contbenv, LinkedList structuredArgs)
        throws TypeCheckException
    {
        /* Perform a structural sanity check */
        doDefaultTypeCheck(tenv, contbenv, structuredArgs);
        // Whatever the operand's check yields, the result is the target type, so this node reports
        // m_type as its own type.
        m_operand.typeCheck(tenv, contbenv, structuredArgs);
        return m_type;
    }

    /**
     * @see com.ibm.xylem.instructions.UnaryPrimopInstruction#generateReducedForm(com.ibm.xylem.ReductionHelper, com.ibm.xylem.Instruction[], com.ibm.xylem.BindingEnvironment)
     */
    public void generateReducedForm(
        ReductionHelper helper,
        Instruction[] children,
        BindingEnvironment benv)
    {
        // Adds nothing of its own; the reduced form is whatever the unary primop base produces for
        // the operand.
        super.generateReducedForm(helper, children, benv);

    }

    /**
     * @see com.ibm.xylem.Instruction#read(com.ibm.xylem.ReadObjectFileHelper, com.ibm.xylem.BindingEnvironment)
     */
    public void read(ReadObjectFileHelper hlpr, BindingEnvironment fbenv) throws Exception
    {
        // Must read in the order write writes: base class data first, then the target type, which
        // is then copied into the cached type as the constructor does.
        super.read(hlpr, fbenv);
        m_type = hlpr.readType();
        setCachedType(m_type);
    }

    /**
     * @see com.ibm.xylem.Instruction#write(com.ibm.xylem.WriteObjectFileHelper)
     */
    public void write(WriteObjectFileHelper hlpr) throws IOException
    {
        // The target type follows the base class data; read depends on this order.
        super.write(hlpr);
        hlpr.writeType(m_type);
    }

    /**
     * Adds the functions called to a set
     * @param callees the set to add to
     */
    public void accumulateFunctionsCalled(Set callees)
    {
        // Delegates wholly to the base class; the coercion adds no function of its own to the set.
        super.accumulateFunctionsCalled(callees);
    }

	/**
	 * Looks up the element type of the SAX event stream and returns its FCG form cast to a class
	 * reference type, which the FCG branches use to build SAX event arrays and store into their
	 * events' text field.
	 */
	private static FcgClassReferenceType getSAXEventType (final FcgCodeGen fcgCodeGen) {
    	return (FcgClassReferenceType) SAXEventsLibrary.getSAXEventStream ().getElementType ().getFCGType (fcgCodeGen);
	}

	/**
	 * Emits a one-element SAX event array stored in a new variable with the given name and returns
	 * the array's FCG type. The listing steps: push length 1 and create the array, define the
	 * named variable from it and load it back, push index 0, push the int 5 and construct one
	 * event from that single argument, then store the event at index 0. Callers load the variable
	 * again to reach element 0 and fill its text field.
	 */
	private static FcgType createOneElementSAXEventArray (final FcgInstructionList fcgInstructionList, final String name, final FcgClassReferenceType saxEventType) {
		fcgInstructionList.loadLiteral (1);
        final FcgType saxEventArrayType = fcgInstructionList.createArrayExpr (saxEventType, false);
        fcgInstructionList.loadVar (fcgInstructionList.defineVar (null, saxEventArrayType, name, true));
        fcgInstructionList.loadLiteral (0);
        fcgInstructionList.loadLiteral (5);
        fcgInstructionList.createObjectExpr (saxEventType, 1);
        fcgInstructionList.storeArrayElemStmt ();
        return saxEventArrayType;
	}

    /**
     * Resolves a class by name for the cached class literals above; a missing class becomes a
     * NoClassDefFoundError.
     */
    static Class class$(String className)
    {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            NoClassDefFoundError error = new NoClassDefFoundError(e.getMessage());
            error.initCause(e);
            throw error;
        }
    }

	/**
	 * Interprets a coercion: the operand's static type and the resolved target are found first,
	 * and the branch is chosen by that pair before the operand is evaluated. Java object targets
	 * come first, then one branch per source type; within a source branch, a target without a case
	 * drops out of the chain to the numeric-to-numeric step at the end, and anything still
	 * unhandled raises an ERR_SYSTEM RuntimeError.
	 */
	public static Object evaluateCoersion(final Environment				environment,
										  final Instruction				p_argument,
										  final Type					destType,
										  final Function				p_enclosingFunction,
										  final BindingEnvironment		p_args,
										  final IDebuggerInterceptor	p_interceptor)
	{
		// Only the target is resolved against this environment; the operand's type comes from
		// evaluateType and is compared as returned.
		TypeEnvironment typeEnvironment = p_enclosingFunction.getTypeEnvironment();

		// Statically determine the type of the argument
		final Type sourceType = p_argument.evaluateType(p_enclosingFunction);
		// A missing operand type cannot be matched to any branch, so it aborts with a bare
		// RuntimeException before the operand is evaluated.
		if (sourceType == null)
		{
			throw new RuntimeException();
		}

		final Type targetType = destType.resolveType(typeEnvironment);

		// Equal types, including a cursor to a cursor or a SAX event stream to a SAX event stream,
		// need no work: the operand's value is returned as evaluated, without copying.
		if (sourceType.equals(targetType) ||
			(sourceType.equals(CursorType.s_cursorType) && targetType.equals(CursorType.s_cursorType)) ||
			(sourceType.equals(SAXEventsLibrary.getSAXEventStream()) && targetType.equals(SAXEventsLibrary.getSAXEventStream())))
		{
			return p_argument.evaluate(environment, p_enclosingFunction, p_interceptor, false);
		}
		else
		{
			// Marker for the union type of multiple return types, matched by name against the
			// source type further down; values of it are AbstractDataObject instances whose
			// constructor name tells which variant is held.
			final Type parameterType = new NamedType("parameterType");

			/*
			 * Coercion to a Java object type
			 */
			if (targetType instanceof JavaObjectType)
			{
				// Java targets never reach the numeric or error steps below: every source in this
				// block returns, the last case handing back the raw value, converted first when it
				// implements IConvertible.
				if (sourceType.equals(XSLTObjectType.s_xsltObjectType))
				{
					// The XSLTObject unwraps itself into an instance of the target's Java class,
					// as returned by getJavaType.
					final Object arg0 = p_argument.evaluate(environment, p_enclosingFunction, p_interceptor, false);
					return ((XSLTObject)arg0).getJavaObject(targetType.getJavaType());
				}

				if (sourceType instanceof JavaObjectType)
				{
					// One Java object type to another needs no run-time conversion; the value is
					// returned as it is.
					return p_argument.evaluate(environment, p_enclosingFunction, p_interceptor, false);
				}

				if (sourceType.equals(CharType.s_charType.getStreamType()))
				{
					// FIXME: superfluous copy of the entire string
					return ((StringStream)p_argument.evaluate(environment, p_enclosingFunction, p_interceptor, false)).toString();
				}


				// The cursor is taken from the CursorStream the operand yields. A Node target gets
				// the cursor's current node, a NodeList target a list wrapper, and any other Java
				// class an iterator wrapper, so a target of Object also receives an
				// XDMCursorNodeIterator.
				if (sourceType.equals(CursorType.s_cursorType))
				{
					final Object evaluatedObject = p_argument.evaluate(environment, p_enclosingFunction, p_interceptor, false);

					final Class targetClass = targetType.getJavaType();

					XDMCursor cursor = ((com.ibm.xtq.xslt.xylem.interpreter.CursorStream)evaluatedObject).getCursor();

					if (targetClass == Node.class)
					{
						return cursor.getNode();
					}
					else if (targetClass == NodeList.class)
					{
						return new XDMCursorNodeList(cursor);
					}
					else
					{
						return new XDMCursorNodeIterator(cursor);
					}
				}

				// A SAX event stream is first built into a node set by
				// NodeSetInstruction.evaluateNodeset, and its cursor is then handled exactly as in
				// the cursor case above.
				if (sourceType.equals(SAXEventsLibrary.getSAXEventStream()))
				{
					final XDMCursor cursor = ((com.ibm.xtq.xslt.xylem.interpreter.CursorStream)NodeSetInstruction.evaluateNodeset(p_argument, environment, p_enclosingFunction, p_interceptor)).getCursor();
					final Class targetClass = targetType.getJavaType();

					if (targetClass == Node.class)
					{
						return cursor.getNode();
					}
					else if (targetClass == NodeList.class)
					{
						return new XDMCursorNodeList(cursor);
					}
					else
					{
						return new XDMCursorNodeIterator(cursor);
					}
				}

				// Other sources, such as numbers or strings, are passed on as evaluated; only a
				// value implementing IConvertible is converted, and it is given the source type,
				// not the target.
				Object tmp = p_argument.evaluate(environment, p_enclosingFunction, p_interceptor, false);
				if (tmp instanceof IConvertible) { // convert xtq internal objects
					tmp = ((IConvertible)tmp).convert(sourceType);
				}

				return tmp;
			}


			/*
			 * floatType and doubleType values
			 */
			if (sourceType.equals(FloatType.s_floatType))
			{
				// For float and double sources, boolean, decimal, string and SAX stream targets
				// are handled here; other numeric targets fall out of this chain to the
				// numeric-to-numeric step at the end.
				final Float value = (Float)p_argument.evaluate(environment, p_enclosingFunction, p_interceptor, false);

				if (targetType.equals(BooleanType.s_booleanType))
				{
					// Zero and NaN are false, anything else true: 0.0f gives false, NaN gives
					// false, -2.5f gives true.
					return new Boolean((value.floatValue()) != 0.0 && !value.isNaN());
				}

				if (targetType.equals(DecimalType.s_decimalType))
				{
					// The float is widened to double first, so the decimal holds that double's
					// exact binary value.
					return new BigDecimal(value.doubleValue());
				}

				if (targetType.equals(CharType.s_charType.getStreamType()))
				{
					return new StringStream(RuntimeLibrary.floatToString10(value));
				}

				// A SAX stream for a scalar is a one-event ListStream: an AbstractDataObject built
				// with the module's addText constructor, whose single value is the text as a
				// StringStream. The other scalar sources with a SAX case below build the same
				// shape.
				if (targetType.equals(SAXEventsLibrary.getSAXEventStream()))
				{
					IStream st = new StringStream(RuntimeLibrary.floatToString10(value));
					return new ListStream(new AbstractDataObject(SAXEventsLibrary.getAddText(p_enclosingFunction.getTypeEnvironment().getModule()), new Object[]{st}));
				}
			}
			else if (sourceType.equals(DoubleType.s_doubleType))
			{
				final Double value = (Double)p_argument.evaluate(environment, p_enclosingFunction, p_interceptor, false);

				if (targetType.equals(BooleanType.s_booleanType))
				{
					return new Boolean((value.doubleValue()) != 0.0 && !value.isNaN());
				}

				if (targetType.equals(DecimalType.s_decimalType))
				{
					return new BigDecimal(value.doubleValue());
				}

				if (targetType.equals(CharType.s_charType.getStreamType()))
				{
					return new StringStream(RuntimeLibrary.doubleToString10(value));
				}

				if (targetType.equals(SAXEventsLibrary.getSAXEventStream()))
				{
					IStream st = new StringStream(RuntimeLibrary.doubleToString10(value));
					return new ListStream(new AbstractDataObject(SAXEventsLibrary.getAddText(p_enclosingFunction.getTypeEnvironment().getModule()), new Object[]{st}));
				}
			}

			/*
			 * intType values
			 */
			else if (sourceType.equals(IntType.s_intType))
			{
				// Int source: a boolean is true for any non-zero value, so -1 and 7 both give
				// true; decimal uses BigDecimal.valueOf on the long value, which is exact, unlike
				// the float and double cases above.
				final Integer value = (Integer)p_argument.evaluate(environment, p_enclosingFunction, p_interceptor, false);

				if (targetType.equals(BooleanType.s_booleanType))
				{
					return new Boolean(value.intValue() != 0);
				}

				if (targetType.equals(DecimalType.s_decimalType))
				{
					return BigDecimal.valueOf(value.longValue());
				}

				if (targetType.equals(CharType.s_charType.getStreamType()))
				{
					// Integer.toString gives plain decimal digits with a leading minus for
					// negatives, so -42 becomes "-42".
					return new StringStream(value.toString());
				}

				if (targetType.equals(SAXEventsLibrary.getSAXEventStream()))
				{
					IStream st = new StringStream(value.toString());
					return new ListStream(new AbstractDataObject(SAXEventsLibrary.getAddText(p_enclosingFunction.getTypeEnvironment().getModule()), new Object[]{st}));
				}
			}

			/*
			 * booleanType values
			 */
			else if (sourceType.equals(BooleanType.s_booleanType))
			{
				// Boolean source: true counts as 1 and false as 0 for numeric targets; decimal is
				// handled first with BigDecimal.valueOf, other numerical types go through
				// createNumericalValue, so true to double gives Double 1.0.
				final Boolean value = (Boolean)p_argument.evaluate(environment, p_enclosingFunction, p_interceptor, false);

				if (targetType.equals(DecimalType.s_decimalType))
				{
					return BigDecimal.valueOf(value.booleanValue() ? 1l : 0l);
				}

				if (targetType instanceof INumericalType)
				{
					Integer convValue = new Integer(value.booleanValue() ? 1 : 0);
					return createNumericalValue(convValue, (INumericalType)targetType);
				}

				// Try to convert directly - otherwise, convert up one level to a string
				final char[] value_stream = (value.booleanValue())
						? s_trueCharStream // { 't', 'r', 'u', 'e' }
						: s_falseCharStream; // { 'f', 'a', 'l', 's', 'e' };

				// Only string and SAX stream targets remain after the numeric checks; any other
				// target leaves this branch after the string has been built.
				final StringStream st = new StringStream(new String(value_stream));

				if (targetType.equals(CharType.s_charType.getStreamType()))
				{
					return st;
				}

				if (targetType.equals(SAXEventsLibrary.getSAXEventStream()))
				{
					return new ListStream(new AbstractDataObject(SAXEventsLibrary.getAddText(p_enclosingFunction.getTypeEnvironment().getModule()), new Object[]{st}));
				}
			}

			/*
			 * decimal values
			 */
			else if (sourceType.equals(DecimalType.s_decimalType))
			{
				// Decimal source: boolean goes through the double value, so a BigDecimal too small
				// for a double, such as 1E-400, becomes 0.0 and gives false.
				final BigDecimal value = (BigDecimal)p_argument.evaluate(environment, p_enclosingFunction, p_interceptor, false);

				if (targetType.equals(BooleanType.s_booleanType))
				{
					Double temp = new Double(value.doubleValue());
					return new Boolean(temp.doubleValue() != 0.0 && !temp.isNaN());
				}

				// The text comes from RuntimeLibrary.decimalToString; numeric targets other than
				// boolean are left to the numeric-to-numeric step at the end.
				if (targetType.equals(CharType.s_charType.getStreamType()))
				{
					return new StringStream(RuntimeLibrary.decimalToString(value));
				}
				if (targetType.equals(SAXEventsLibrary.getSAXEventStream()))
				{
					IStream st = new StringStream(RuntimeLibrary.decimalToString(value));
					return new ListStream(new AbstractDataObject(SAXEventsLibrary.getAddText(p_enclosingFunction.getTypeEnvironment().getModule()), new Object[]{st}));
				}
			}

			/*
			 * stringType values
			 */
			else if (sourceType.equals(CharType.s_charType.getStreamType()))
			{
				// String source, held as an IStream of characters. Boolean is true for any
				// non-empty text, so "false" and "0" both give true and only "" gives false.
				final IStream value = (IStream)p_argument.evaluate(environment, p_enclosingFunction, p_interceptor, false);

				if (targetType.equals(BooleanType.s_booleanType))
				{
					return value.size() > 0 ? Boolean.TRUE : Boolean.FALSE;
				}

				if (targetType.equals(CharType.s_charType))
				{
					// An empty string yields the character with code 0; otherwise the first
					// element of the stream is returned and the rest ignored.
					if (value.size() == 0)
					{
						return new Character('\0');
					}

					return (Character)value.get(0);
				}

				// Numeric targets parse the whole text through createNumericalValue, so "12" to
				// int gives 12, "12.5" to int throws NumberFormatException, and "12.5" to double
				// gives 12.5.
				if (targetType instanceof INumericalType)
				{
					final String stringValue = value.toString();
					return createNumericalValue(stringValue, (INumericalType)targetType);
				}

				if (targetType.equals(CursorType.s_cursorType))
				{
					// A string cannot become a node set; the error is raised as a RuntimeError
					// with the ERR_CONVERT_STRING_NODES code and no arguments.
					throw new RuntimeError("ERR_CONVERT_STRING_NODES", null);
				}

				if (targetType.equals(SAXEventsLibrary.getSAXEventStream()))
				{
					// Empty text produces a stream with no events at all, rather than one addText
					// event holding empty text.
					final String textValue = value.toString();
					if (textValue.length() == 0) // Empty nodes should never occur in the event stream
					{
						return new ListStream();
					}

					IStream st = new StringStream(textValue);
					return new ListStream(new AbstractDataObject(SAXEventsLibrary.getAddText(p_enclosingFunction.getTypeEnvironment().getModule()), new Object[]{st}));
				}
			}

			/*
			 * nodeType values
			 */
			else if (sourceType.equals(CursorType.s_cursorType))
			{
				// Cursor source: boolean asks only whether the cursor is empty and does not read
				// any string value.
				final XDMCursor cursor = ((com.ibm.xtq.xslt.xylem.interpreter.CursorStream)p_argument.evaluate(environment, p_enclosingFunction, p_interceptor, false)).getCursor();

				if (targetType.equals(BooleanType.s_booleanType))
				{
					return cursor.isEmpty() ? Boolean.FALSE : Boolean.TRUE;
				}


				// An empty cursor gives "" without calling getStringValueX, a non-empty one gives
				// getStringValueX, and that text serves the numeric, string and SAX targets below.
				// An empty node set to double thus gives NaN through createNumericalValue, while
				// to int it throws NumberFormatException.
				final String stringValue = cursor.isEmpty()
						? ""
						: cursor.getStringValueX();

				if (targetType instanceof INumericalType)
				{
					return createNumericalValue(stringValue, (INumericalType)targetType);
				}

				if (targetType.equals(CharType.s_charType.getStreamType()))
				{
					return new StringStream(stringValue);
				}

				if (targetType.equals(SAXEventsLibrary.getSAXEventStream()))
				{
					IStream st = new StringStream(stringValue);
					return new ListStream(new AbstractDataObject(SAXEventsLibrary.getAddText(p_enclosingFunction.getTypeEnvironment().getModule()), new Object[]{st}));
				}
			}

			else if (sourceType.equals(SAXEventsLibrary.getSAXEventStream()))
			{
				// SAX stream source: boolean is true without the operand being evaluated at all,
				// and a cursor target is built through evaluateNodeset.
				if (targetType.equals(BooleanType.s_booleanType))
				{
					return Boolean.TRUE;
				}
				if (targetType.equals(CursorType.s_cursorType))
				{
					return NodeSetInstruction.evaluateNodeset(p_argument, environment, p_enclosingFunction, p_interceptor);
				}

				// Other targets need the text: the operand is wrapped in a call to the xslt1
				// module function processSAXEvents-text, and that call is evaluated in the current
				// environment, yielding an IStream of characters.
				final Instruction ins = new ModuleFunctionCallInstruction(
					"xslt1",
					"processSAXEvents-text",
					new Instruction[]{p_argument});
				final IStream value = (IStream)ins.evaluate(environment, p_enclosingFunction, p_interceptor, false);
				// Numeric targets parse that text and a string target copies it into a new
				// StringStream; a SAX source with any other target leaves this branch.
				if (targetType instanceof INumericalType)
				{
					return createNumericalValue(value.toString(), (INumericalType)targetType);
				}


				if (targetType.equals(CharType.s_charType.getStreamType()))
				{
					return new StringStream(value.toString());
				}
			}
			else if (sourceType.equals(QNameType.s_qnameType))
			{
				// QName source: only the string target is handled; an empty prefix gives the local
				// part alone, any other the prefix, a colon and the local part, so prefix "xsl"
				// with local part "template" gives "xsl:template".
				final QName qname = (QName)p_argument.evaluate(environment, p_enclosingFunction, p_interceptor, false);

				if (targetType.equals(CharType.s_charType.getStreamType()))
				{
					final String prefix = qname.getPrefix().equals("")
						? ""
						: qname.getPrefix() + ":";
					final String stringValue = prefix + qname.getLocalPart();

					final IStream st = new StringStream(stringValue);
					return st;
				}
			}

			else if (sourceType.equals(XSLTObjectType.s_xsltObjectType))
			{
				// XSLTObject source: each numeric target narrows getNumber with a Java cast, which
				// truncates toward zero and, for the small types, wraps: getNumber 300.7 to byte
				// goes to int 300 and then to byte 44.
				final XSLTObject xsltObject = (XSLTObject)p_argument.evaluate(environment, p_enclosingFunction, p_interceptor, false);

				if (targetType.equals(DoubleType.s_doubleType))
				{
					return new Double(xsltObject.getNumber());
				}

				if (targetType.equals(FloatType.s_floatType))
				{
					return new Float((float)xsltObject.getNumber());
				}

				if (targetType.equals(LongType.s_longType))
				{
					return new Long((long)xsltObject.getNumber());
				}

				if (targetType.equals(IntType.s_intType))
				{
					return new Integer((int)xsltObject.getNumber());
				}

				if (targetType.equals(ShortType.s_shortType))
				{
					return new Short((short)xsltObject.getNumber());
				}

				if (targetType.equals(ByteType.s_byteType))
				{
					return new Byte((byte)xsltObject.getNumber());
				}

				if (targetType.equals(CharType.s_charType))
				{
					// A char target uses getJavaChar rather than the number; boolean, string and
					// node set use the object's own getBoolean, getString and getNodeset.
					return new Character(xsltObject.getJavaChar());
				}

				if (targetType.equals(BooleanType.s_booleanType))
				{
					return new Boolean(xsltObject.getBoolean());
				}

				if (targetType.equals(CharType.s_charType.getStreamType()))
				{
					return new StringStream(xsltObject.getString());
				}

				if (targetType.equals(CursorType.s_cursorType))
				{
					return new CursorStream(xsltObject.getNodeset());
				}

				if (targetType.equals(SAXEventsLibrary.getSAXEventStream()))
				{
					final IStream st = new StringStream(xsltObject.getString());
					return new ListStream(new AbstractDataObject(SAXEventsLibrary.getAddText(p_enclosingFunction.getTypeEnvironment().getModule()), new Object[]{st}));
				}
			}
			else if (sourceType instanceof JavaObjectType)
			{
				// Java object source: a Java target takes the value as it is; every other target
				// first converts the object to a runtime value with
				// RuntimeLibrary.convertJavaObject, using the XDM manager factory of the translet
				// held in the environment's statics under __this__.
				final Object javaObject = p_argument.evaluate(environment, p_enclosingFunction, p_interceptor, false);

				if (targetType instanceof JavaObjectType) {
					return javaObject;
				}

				Object runtimeObject = null;

				final AbstractTranslet __this__ = (AbstractTranslet)environment.m_statics.get("__this__");
				runtimeObject = RuntimeLibrary.convertJavaObject(__this__.getXDMManagerFactory(), javaObject);

				// The runtime value is then read with the BasisLibrary number, boolean, string and
				// node-set functions, each result wrapped in the form the interpreter uses:
				// Double, Boolean, StringStream or CursorStream.
				if (targetType.equals(DoubleType.s_doubleType))
				{
					return new Double(BasisLibrary.numberF(runtimeObject));
				}

				if (targetType.equals(BooleanType.s_booleanType))
				{
					return new Boolean(BasisLibrary.booleanF(runtimeObject));
				}

				if (targetType.equals(CharType.s_charType.getStreamType()))
				{
					java.lang.String stringValue = BasisLibrary.stringF(runtimeObject, null);
					return new StringStream(stringValue);
				}

				if (targetType.equals(CursorType.s_cursorType))
				{
					XDMCursor iter = BasisLibrary.nodesetF(runtimeObject);
					return new CursorStream(iter);
				}

				// Only stream targets get this fallback; a non-stream target not listed above
				// leaves this branch.
				if (targetType instanceof StreamType) // fall back to a string stream if no stream can be created
				{
					final Object value = targetType.createStream(runtimeObject);
					if (value instanceof IStream)
					{
						return value;
					}

					return new StringStream(runtimeObject.toString());
				}
			}

			// Handle the union type (of multiple return types)
			else if (sourceType.equals(parameterType))
			{
				// Union source: the value is an AbstractDataObject; a constructor named
				// "xsltobject" holds an XSLTObject at index 0 that is read directly, while any
				// other variant is copied out as SAX events and reduced to text before conversion.
				final AbstractDataObject dataObject = (AbstractDataObject)p_argument.evaluate(environment, p_enclosingFunction, p_interceptor, false);
				final String name = dataObject.getConstructor().getName();

				if (targetType.equals(CharType.s_charType.getStreamType()))
				{
					if (name.equals("xsltobject"))
					{
						final XSLTObject xsltObject = (XSLTObject)dataObject.getValues()[0];
						final IStream value = new StringStream(xsltObject.getString());
						return value;
					}

					// The inner call copies the union value as SAX events through
					// xsl-copy-of-uniontype and the outer one turns those events into text with
					// processSAXEvents-text; the pair is built as instructions and evaluated at
					// once.
					Instruction ins = new ModuleFunctionCallInstruction("xslt1", "xsl-copy-of-uniontype", new Instruction[] { p_argument });
					ins = new ModuleFunctionCallInstruction("xslt1", "processSAXEvents-text", new Instruction[]{ins});
					final IStream value = (IStream)ins.evaluate(environment, p_enclosingFunction, p_interceptor, false);
					return new StringStream(value.toString());
				}
				else if (targetType.equals(SAXEventsLibrary.getSAXEventStream()))
				{

					if (name.equals("xsltobject"))
					{
						final StringStream st = new StringStream(((XSLTObject)dataObject.getValues()[0]).getString());
						return new ListStream(new AbstractDataObject(SAXEventsLibrary.getAddText(p_enclosingFunction.getTypeEnvironment().getModule()), new Object[]{st}));
					}
					else
					{
						// A non-XSLTObject variant already holds its events at index 0, which are
						// returned without copying.
						return dataObject.getValues()[0];
					}
				}
				else if (targetType.equals(BooleanType.s_booleanType))
				{
					if (name.equals("xsltobject"))
					{
						final XSLTObject xsltObject = (XSLTObject)dataObject.getValues()[0];
						return new Boolean(xsltObject.getBoolean());
					}

					// Any non-XSLTObject variant counts as true, whatever its events contain.
					return Boolean.TRUE;
				}
				else if (targetType.equals(DoubleType.s_doubleType))
				{
					if (name.equals("xsltobject"))
					{
						final XSLTObject xsltObject = (XSLTObject)dataObject.getValues()[0];
						return new Double(xsltObject.getNumber());
					}

					Instruction ins = new ModuleFunctionCallInstruction("xslt1", "xsl-copy-of-uniontype", new Instruction[] { p_argument });
					ins = new ModuleFunctionCallInstruction("xslt1", "processSAXEvents-text", new Instruction[]{ins});
					final IStream value = (IStream)ins.evaluate(environment, p_enclosingFunction, p_interceptor, false);
					// The copied text is turned into a number with BasisLibrary.numberF.
					return new Double(BasisLibrary.numberF(value.toString()));
				}
				else if (targetType.equals(IntType.s_intType))
				{
					if (name.equals("xsltobject"))
					{
						final XSLTObject xsltObject = (XSLTObject)dataObject.getValues()[0];
						return new Integer((int)xsltObject.getNumber());
					}

					Instruction ins = new ModuleFunctionCallInstruction("xslt1", "xsl-copy-of-uniontype", new Instruction[] { p_argument });
					ins = new ModuleFunctionCallInstruction("xslt1", "processSAXEvents-text", new Instruction[]{ins});
					final IStream value = (IStream)ins.evaluate(environment, p_enclosingFunction, p_interceptor, false);
                    // The int is the numberF result narrowed with a Java cast, so a result of 7.9
                    // gives 7 and NaN gives 0.
                    return new Integer((int)BasisLibrary.numberF(value.toString()));
				}
				else if (targetType.equals(FloatType.s_floatType))
				{
					if (name.equals("xsltobject"))
					{
						final XSLTObject xsltObject = (XSLTObject)dataObject.getValues()[0];
						return new Float((float)xsltObject.getNumber());
					}

					Instruction ins = new ModuleFunctionCallInstruction("xslt1", "xsl-copy-of-uniontype", new Instruction[] { p_argument });
					ins = new ModuleFunctionCallInstruction("xslt1", "processSAXEvents-text", new Instruction[]{ins});
					final IStream value = (IStream)ins.evaluate(environment, p_enclosingFunction, p_interceptor, false);
                    return new Float((float)BasisLibrary.numberF(value.toString()));
				}
			}

			// Handle numeric-to-numeric conversion
			if (sourceType instanceof INumericalType && targetType instanceof INumericalType)
			{
				// Numeric-to-numeric step, reached when no earlier branch returned. A char is
				// widened to a Long of its code first, since Character is not a Number, so char
				// 'A' to double gives 65.0.
				if (sourceType.equals(CharType.s_charType))
				{
					final Character charValue = (Character)p_argument.evaluate(environment, p_enclosingFunction, p_interceptor, false);
					return createNumericalValue(new Long(charValue.charValue()), (INumericalType)targetType);
				}
				else
				{
					// Other numeric sources are cast to Number and boxed again by
					// createNumericalValue, so Double 3.9 to int gives Integer 3.
					return createNumericalValue((Number)p_argument.evaluate(environment, p_enclosingFunction, p_interceptor, false), (INumericalType)targetType);
				}
			}

			// The message names the operand, the source and target types and the enclosing
			// function.
			throw new RuntimeError("ERR_SYSTEM", "From " + p_argument + "@:" + sourceType + ": to :" + targetType + ": in " + p_enclosingFunction);
		}
	}

    /**
     * Appends bytecode that leaves the operand converted to toType on the operand stack. The
     * operand is generated through the tracker at the point each branch needs it, which matters
     * because several branches first push an array or object that the converted value is stored
     * into. Java object targets are handled first and always return; the rest form one chain keyed
     * by the source and target pair, ending in code that throws a CONVERSION_FAILED runtime error.
     */
    public static void generateCoersion(BCELCodeGenerationHelper helper, Instruction arg, Type toType, CodeGenerationTracker tracker, InstructionListBuilder builder)
    {
        // Class generation helper whose constant pool the union-type SAX branch uses to add the
        // nested SAXEvent class and its field reference.
        ClassGenerationHelper cgh = helper.m_cgh;
    	TypeEnvironment env = tracker.m_typeEnvironment;
        Type fromType = arg.getType(env, tracker.m_bindingEnvironment).resolveType(env);

        // An operand type that does not resolve is a compile-time StaticError quoting the
        // instruction and its unresolved type.
        if (fromType == null) {
            throw new StaticError("ERR_SYSTEM","" + arg + " (" + arg.getType(env, tracker.m_bindingEnvironment) + ")");
        }

        Type to = toType.resolveType(tracker.m_typeEnvironment);

        // if there is nothing to convert, just generate the argument
        boolean conversionNeeded = !conversionUnnecessary(arg, toType, tracker);
                                    
        // No conversion: the operand is generated on its own and nothing else is appended.
        if (conversionNeeded==false) {
            tracker.generateConventionally(arg, helper, null, builder);
            return;
        }

        // Shared values for the branches: the SAX event stream type, whose element implementation
        // type is the event class; a Java Object type used as a declared argument or return type
        // in invocations; and the union marker type matched near the end.
        StreamType saxEventStreamType = SAXEventsLibrary.getSAXEventStream();
        JavaObjectType objectStreamType = new JavaObjectType("java.lang.Object");
        NamedType namedType = new NamedType("parameterType");

        // conversions to Java objects
        if (to instanceof JavaObjectType) {	
           //from XSLTObjectType to JavaObjectType
            if (fromType.equals(XSLTObjectType.s_xsltObjectType)) {
                // Stack for this case: the XSLTObject, then the target's class name, which
                // Class.forName turns into a Class; getJavaObject takes that Class and returns an
                // Object, which is then cast to the target type.
                String className = ((JavaObjectType)to).getClassName();
                tracker.generateConventionally(arg, helper, null, builder);
                builder.appendConstant(className);
                builder.appendInvokeStatic("java.lang.Class","forName",new ObjectType("java.lang.Class"),new ObjectType("java.lang.String"));
                builder.appendInvokeMethod(XSLTObject.class.getName(), "getJavaObject", objectStreamType,new JavaObjectType("java.lang.Class"));
                // cast to the inferred/required type
                builder.appendCast(objectStreamType, to); 
                return;
            } else if (fromType instanceof JavaObjectType) {	
                // from one java object to another
                tracker.generateConventionally(arg, helper, null, builder);
                return;

            } else {
                // Java class of the target, used to choose between the Node, NodeList, iterator
                // and boxing cases.
                Class javaKindOfClass = to.getJavaType();

                // A char array becomes a String through NEW, DUP, the operand and the
                // String(char[]) constructor; the DUP keeps the new reference on the stack after
                // the constructor consumes one copy.
                if (fromType.equals(CharType.s_charType.getStreamType())) {
                    Class kindOfClass = String.class;
                    builder.appendNew(kindOfClass.getName());
                    builder.appendDUP();
                    tracker.generateConventionally(arg, helper, null, builder);
                    builder.appendInvokeConstructor(kindOfClass.getName(),fromType);
                } else if (fromType.equals(CursorType.s_cursorType)){
                    // Cursor sources clone the operand's cursor before reading it; a Node target
                    // takes getNode of the clone, and a NodeList or any other class wraps the
                    // clone in XDMCursorNodeList or XDMCursorNodeIterator.
                    if (javaKindOfClass == Node.class) {
                        tracker.generateConventionally(arg, helper, null, builder);
                        builder.appendInvokeInterface(XDMCursor.class.getName(), "cloneXDMCursor", CursorType.s_cursorType);
                        builder.appendInvokeInterface(XDMCursor.class.getName(),"getNode", new JavaObjectType(Node.class.getName()));
                    } else if (javaKindOfClass == NodeList.class) {
                        Class kindOfClass = XDMCursorNodeList.class;
                        builder.appendNew(kindOfClass.getName());
                        builder.appendDUP();
                        tracker.generateConventionally(arg, helper, null, builder);
                        builder.appendInvokeInterface(XDMCursor.class.getName(), "cloneXDMCursor", CursorType.s_cursorType);
                        builder.appendInvokeConstructor(kindOfClass.getName(),CursorType.s_cursorType);
                    } else {
                        Class kindOfClass = XDMCursorNodeIterator.class;
                        builder.appendNew(kindOfClass.getName());
                        builder.appendDUP();
                        tracker.generateConventionally(arg, helper, null, builder);
                        builder.appendInvokeInterface(XDMCursor.class.getName(), "cloneXDMCursor", CursorType.s_cursorType);
                        builder.appendInvokeConstructor(kindOfClass.getName(),CursorType.s_cursorType);
                    }
                } else if (fromType.equals(SAXEventsLibrary.getSAXEventStream())){
                    if (javaKindOfClass == Node.class) {
                        // A SAX stream is first made into a cursor by
                        // NodeSetInstruction.generateNodeset, and the wrappers are then built on
                        // that cursor without cloning it.
                        NodeSetInstruction.generateNodeset(arg, helper, tracker, builder);
                        builder.appendInvokeInterface(XDMCursor.class.getName(),"getNode", new JavaObjectType(Node.class.getName()));
                    } else if (javaKindOfClass == NodeList.class) {
                        Class kindOfClass = XDMCursorNodeList.class;
                        builder.appendNew(kindOfClass.getName());
                        builder.appendDUP();
                        NodeSetInstruction.generateNodeset(arg, helper, tracker, builder);				
                        builder.appendInvokeConstructor(kindOfClass.getName(),CursorType.s_cursorType);
                    } else {
                        Class kindOfClass = XDMCursorNodeIterator.class;
                        builder.appendNew(kindOfClass.getName());
                        builder.appendDUP();
                        NodeSetInstruction.generateNodeset(arg, helper, tracker, builder);				
                        builder.appendInvokeConstructor(kindOfClass.getName(),CursorType.s_cursorType);
                    }
                } else if (fromType.equals(BooleanType.s_booleanType) &&
                           (javaKindOfClass == Boolean.class ||
                            javaKindOfClass == Object.class)) {
                    // A boolean boxes as Boolean when the target class is Boolean or Object; a
                    // numerical source boxes as Double when the target is Double, Number or
                    // Object, both through NEW, DUP, operand and constructor.
                    Class kindOfClass = Boolean.class;
                    builder.appendNew(kindOfClass.getName());
                    builder.appendDUP();
                    tracker.generateConventionally(arg, helper, null, builder);
                    builder.appendInvokeConstructor(kindOfClass.getName(),fromType);
                } else if (fromType instanceof INumericalType && 
                           (javaKindOfClass == Double.class ||
                            javaKindOfClass == Number.class ||
                            javaKindOfClass == Object.class)) {					
                    Class kindOfClass = Double.class;
                    builder.appendNew(kindOfClass.getName());
                    builder.appendDUP();
                    tracker.generateConventionally(arg, helper, null, builder);
                    builder.appendInvokeConstructor(kindOfClass.getName(),fromType);
                } else if (fromType instanceof INumericalType &&
                           to instanceof INumericalType) {
                    // Numerical to numerical: the operand is cast from the source type to the
                    // target.
                    tracker.generateConventionally(arg, helper, null, builder);
                    builder.appendCast(fromType, to);
                } else {
                    // Any other source reaches the Java target unchanged, with no cast appended.
                    tracker.generateConventionally(arg, helper, null, builder);
                }
                return;
            }
        }

        // these cases are handled by non-java, and the runtime;
        if (fromType.equals(BooleanType.s_booleanType)&&to instanceof IPrimitiveType) fromType=IntType.s_intType;

        // integer
        if (fromType.equals(IntType.s_intType) && to.equals(BooleanType.s_booleanType)) {
            // From here on a boolean bound for a primitive target has been relabelled as int, so
            // boolean to double takes the I2D path below; the JVM already holds booleans as int 0
            // or 1. This case turns an int test into a boolean: the test arm pushes true, the else
            // arm false.
            tracker.generateConventionally(arg, helper, null, builder);
            SwitchBuilder switchBuilder = new SwitchBuilder(builder,1);
            switchBuilder.startTestTrue();
            builder.appendConstant(true);
            switchBuilder.endTest();
            switchBuilder.startElse();
            builder.appendConstant(false);
            switchBuilder.endElse();

            // double
        } else if (fromType.equals(DoubleType.s_doubleType) && to.equals(BooleanType.s_booleanType)) {
            // Double to boolean needs the value twice, for the comparison and for isNaN, so it is
            // stored in a register and loaded for each use instead of being generated again.
            int register = tracker.generateConventionallyIntoRegister(arg, helper, builder);
            builder.appendDLoad(register);
            builder.appendConstant(0.0d);
            // The result of the double operation with 0.0 is tested by IFNE; that jump and the one
            // after isNaN share the false push below.
            DoubleType.s_doubleType.generateCodeForOperation(builder,9);
            BranchInstruction if1 = builder.appendIfne();
            builder.appendDLoad(register);
            builder.appendInvokeStatic("java.lang.Double","isNaN",BasicType.BOOLEAN,new BasicType[]{BasicType.DOUBLE});
            BranchInstruction if2 = builder.appendIfne();
            builder.appendConstant(true);
            // The true path jumps over the false push to a NOP appended as a join point, since a
            // branch target needs an instruction handle to land on.
            BranchInstruction gotoInst = builder.appendGoto();
            InstructionHandle falseInst = builder.appendConstant(false);
            if1.setTarget(falseInst);
            if2.setTarget(falseInst);
            InstructionHandle H = builder.appendNOP();
            gotoInst.setTarget(H);

            // numbery conversions
        } else if (fromType instanceof INumericalType && to instanceof INumericalType && fromType instanceof IPrimitiveType && to instanceof IPrimitiveType) {
            // Primitive numeric pairs: the operand is pushed, then one JVM conversion opcode
            // follows for a char, byte, short or int source, since all four sit on the stack as
            // int.
            tracker.generateConventionally(arg, helper, null, builder);

            if (fromType instanceof CharType || fromType instanceof ByteType ||
                fromType instanceof ShortType || fromType instanceof IntType ) {
                if (to instanceof CharType)         builder.append(InstructionConstants.I2C);
                else if (to instanceof ByteType)    builder.append(InstructionConstants.I2B);
                else if (to instanceof ShortType)   builder.append(InstructionConstants.I2S);
                else if (to instanceof FloatType)   builder.append(InstructionConstants.I2F);
                else if (to instanceof LongType)    builder.append(InstructionConstants.I2L);
                else if (to instanceof DoubleType)  builder.append(InstructionConstants.I2D);	
            } else if (fromType instanceof DoubleType){
                // A double source converts with D2F, D2L or D2I, and for short, char and byte it
                // goes through int first, the JVM having no direct opcodes for those: 70000.7
                // gives 70000 after D2I and 4464 after I2S.
                if (to instanceof FloatType)        builder.append(InstructionConstants.D2F); 
                else if (to instanceof LongType)    builder.append(InstructionConstants.D2L);
                else if (to instanceof IntType)     builder.append(InstructionConstants.D2I);
                else if (to instanceof ShortType) {
                    builder.append(InstructionConstants.D2I); 
                    builder.append(InstructionConstants.I2S); 
                } else if (to instanceof CharType) {
                    builder.append(InstructionConstants.D2I); 
                    builder.append(InstructionConstants.I2C); 
                } else if (to instanceof ByteType) {
                    builder.append(InstructionConstants.D2I); 
                    builder.append(InstructionConstants.I2B); 
                }
            }
            
            // double to string
        } else if ( fromType.equals(DoubleType.s_doubleType)&&to.equals(CharType.s_charType.getStreamType())) {
            tracker.generateConventionally(arg, helper, null, builder);
            // RuntimeLibrary.doubleToCharArray10 takes the double and returns the char array used
            // as its string form.
            builder.appendInvokeStatic(RuntimeLibrary.class.getName(),"doubleToCharArray10",BCELCodeGenerationHelper.s_charArrayType,BasicType.DOUBLE);
            // char10 conversion
        } else if(fromType.equals(DoubleType.s_doubleType) && to.equals(SAXEventsLibrary.getSAXEventStream())) {
            // SAX event target: NEWARRAY of length 1, DUP, index 0 and an event constructed from
            // the int 5 leave array, array, 0, event; a further DUP of the event lets PUTFIELD
            // store the text while one reference stays for AASTORE, which puts the event at index
            // 0 and leaves just the array. The same frame recurs for each scalar source below.
            builder.appendNewArray(saxEventStreamType.getElementType().getImplementationType(helper),1);
            builder.appendDUP();
            builder.appendConstant(0);
            builder.appendConstant(5);
            builder.appendNewAndInvokeConstructor(saxEventStreamType.getElementType().getImplementationType(helper), BasicType.INT);
            builder.appendDUP();
            tracker.generateConventionally(arg, helper, null, builder);
            builder.appendInvokeStatic(RuntimeLibrary.class.getName(),"doubleToCharArray10",BCELCodeGenerationHelper.s_charArrayType,BasicType.DOUBLE);
            // The text field's name joins m_, the safe name of addText, an underscore and the safe
            // name of text.
            builder.appendPutField(BCELCodeGenerationHelper.s_charArrayType,"m_"+helper.getSafeName("addText")+"_"+helper.getSafeName("text"),saxEventStreamType.getElementType());
            builder.appendAAStore();
            
            // string conversions
        } else if (fromType.equals(BooleanType.s_booleanType)&&to.equals(CharType.s_charType.getStreamType())) {
            tracker.generateConventionally(arg, helper, null, builder);
            // generateBooleanToString consumes the boolean just pushed and leaves a new "true" or
            // "false" char array.
            generateBooleanToString(helper,builder,tracker);
            // char10 conversion
        } else if(fromType.equals(BooleanType.s_booleanType) && to.equals(SAXEventsLibrary.getSAXEventStream())) {
            builder.appendNewArray(saxEventStreamType.getElementType().getImplementationType(helper),1);
            builder.appendDUP();
            builder.appendConstant(0);
            builder.appendConstant(5);
            builder.appendNewAndInvokeConstructor(saxEventStreamType.getElementType().getImplementationType(helper), BasicType.INT);
            builder.appendDUP();
            tracker.generateConventionally(arg, helper, null, builder);
            generateBooleanToString(helper,builder,tracker);
            builder.appendPutField(BCELCodeGenerationHelper.s_charArrayType,"m_"+helper.getSafeName("addText")+"_"+helper.getSafeName("text"),saxEventStreamType.getElementType());
            builder.appendAAStore();
            
            // number to CharArray10    
        } else if(fromType instanceof IPrimitiveType && to.equals(SAXEventsLibrary.getSAXEventStream())) {
            builder.appendNewArray(saxEventStreamType.getElementType().getImplementationType(helper),1);
            builder.appendDUP();
            builder.appendConstant(0);
            builder.appendConstant(5);
            builder.appendNewAndInvokeConstructor(saxEventStreamType.getElementType().getImplementationType(helper), BasicType.INT);
            builder.appendDUP();
            // Any other primitive becomes text through PrimitiveToStringInstruction, which
            // generates the operand itself, so no separate operand push precedes it.
            PrimitiveToStringInstruction.generatePrimitiveToString(helper,tracker,arg,builder);
            builder.appendPutField(BCELCodeGenerationHelper.s_charArrayType,"m_"+helper.getSafeName("addText")+"_"+helper.getSafeName("text"),saxEventStreamType.getElementType());
            builder.appendAAStore();

            // number to string
        } else if (fromType instanceof IPrimitiveType&&to.equals(CharType.s_charType.getStreamType())) {
            PrimitiveToStringInstruction.generatePrimitiveToString(helper,tracker,arg,builder);
            // string to node
        } else if (fromType.equals(CharType.s_charType.getStreamType())&&to.equals(CursorType.s_cursorType)) {
            // Neither a string nor any other primitive can become a node set; the emitted code
            // throws the matching runtime error when it runs, so the class still compiles.
            builder.appendThrowRuntimeError("ERR_CONVERT_STRING_NODES",null);
        } else if (fromType instanceof IPrimitiveType&&to.equals(CursorType.s_cursorType)) {
            builder.appendThrowRuntimeError("ERR_CONVERT_ATOMIC_NODES",null);

            // these cases are all carried out by the runtime
            // node to string
        } else if (fromType instanceof CursorType && to.equals(CharType.s_charType.getStreamType())) {
            tracker.generateConventionally(arg, helper, null, builder);
            // Cursor to string: GetStringValueInstruction.generateCursorToCharArray turns the
            // pushed cursor into its string value as a char array.
            GetStringValueInstruction.generateCursorToCharArray(helper,tracker,builder);
            // node to double
        } else if (fromType instanceof CursorType && to instanceof DoubleType) {
            tracker.generateConventionally(arg, helper, null, builder);
            // Cursor to number goes through RuntimeLibrary, cursorToDouble for a double and
            // cursorToInt for int and char targets alike.
            builder.appendInvokeStatic(RuntimeLibrary.class.getName(),"cursorToDouble",BasicType.DOUBLE,CursorType.s_bcelType);
            // node to int
        } else if (fromType.equals(CursorType.s_cursorType)&&(to.equals(IntType.s_intType) || to.equals(CharType.s_charType))) {
            tracker.generateConventionally(arg, helper, null, builder);
            builder.appendInvokeStatic(RuntimeLibrary.class.getName(),"cursorToInt",BasicType.INT,CursorType.s_bcelType);
            // string to double	
        } else if (fromType.equals(CharType.s_charType.getStreamType()) && to instanceof DoubleType) {
            tracker.generateConventionally(arg, helper, null, builder);
            // String sources parse through RuntimeLibrary.stringToDouble and stringToInt, which
            // take the char array.
            builder.appendInvokeStatic(RuntimeLibrary.class.getName(),"stringToDouble",BasicType.DOUBLE,BCELCodeGenerationHelper.s_charArrayType);
            // string to int
        } else if (fromType.equals(CharType.s_charType.getStreamType()) && to instanceof IntType) {
            tracker.generateConventionally(arg, helper, null, builder);
            builder.appendInvokeStatic(RuntimeLibrary.class.getName(),"stringToInt",BasicType.INT,BCELCodeGenerationHelper.s_charArrayType);
            // string to char
        } else if (fromType.equals(CharType.s_charType.getStreamType()) && to.equals(CharType.s_charType)) {
            // The char array is kept in a register because it is read twice, once for its length
            // and once for element 0. The arm of the equality test pushes 0 for an empty array;
            // the else arm loads element 0, so "xy" gives 'x'.
            int register=tracker.generateConventionallyIntoRegister(arg, helper, builder);
            builder.appendALoad(register);
            builder.appendArrayLength();
            builder.appendConstant(0);
            SwitchBuilder switchBuilder = new SwitchBuilder(builder,1);

            switchBuilder.startTestIEquals();
            builder.appendConstant(0);
            switchBuilder.endTest();
            switchBuilder.startElse();
            builder.appendALoad(register);
            builder.appendConstant(0);
            builder.appendArrayLoad(CharType.s_charType);
            switchBuilder.endElse();

            // string to boolean
        } else if (fromType.equals(CharType.s_charType.getStreamType()) && to instanceof BooleanType) {
            tracker.generateConventionally(arg, helper, null, builder);
            // String to boolean depends only on the length: the not-equal test against 0 pushes 1
            // and the else arm 0, so a three-letter string gives 1 and an empty one 0.
            builder.appendArrayLength();
            builder.appendConstant(0);

            SwitchBuilder switchBuilder = new SwitchBuilder(builder,1);

            switchBuilder.startTestINotEquals();
            builder.appendConstant(1);
            switchBuilder.endTest();
            switchBuilder.startElse();
            builder.appendConstant(0);
            switchBuilder.endElse();


            // node to boolean
        } else if (fromType instanceof CursorType && to instanceof BooleanType) {
            tracker.generateConventionally(arg, helper, null, builder);
            // isEmpty is negated, so a non-empty cursor gives true.
            builder.appendInvokeInterface(CursorType.s_className,"isEmpty",BasicType.BOOLEAN);
            NotInstruction.generateNot(helper,tracker,builder);
            // node to char10
        } else if (fromType instanceof CursorType && to.equals(saxEventStreamType)) {
            // Node set into a SAX event: the same array-and-event frame as above, with the
            // cursor's string value as the text.
            builder.appendNewArray(saxEventStreamType.getElementType().getImplementationType(helper),1);
            builder.appendDUP();
            builder.appendConstant(0);
            builder.appendConstant(5);
            builder.appendNewAndInvokeConstructor(saxEventStreamType.getElementType().getImplementationType(helper), BasicType.INT);
            builder.appendDUP();
            tracker.generateConventionally(arg, helper, null, builder);
            GetStringValueInstruction.generateCursorToCharArray(helper,tracker,builder);
            builder.appendPutField(BCELCodeGenerationHelper.s_charArrayType,"m_"+helper.getSafeName("addText")+"_"+helper.getSafeName("text"),saxEventStreamType.getElementType());
            builder.appendAAStore();
        }
        // array of  chars to char10
        else if(fromType.equals(CharType.s_charType.getStreamType()) && to.equals(SAXEventsLibrary.getSAXEventStream())) {
            // The char array is stored into the event as it is, without copying.
            builder.appendNewArray(saxEventStreamType.getElementType().getImplementationType(helper),1);
            builder.appendDUP();
            builder.appendConstant(0);
            builder.appendConstant(5);
            builder.appendNewAndInvokeConstructor(saxEventStreamType.getElementType().getImplementationType(helper), BasicType.INT);
            builder.appendDUP();
            tracker.generateConventionally(arg, helper, null, builder);
            builder.appendPutField(BCELCodeGenerationHelper.s_charArrayType,"m_"+helper.getSafeName("addText")+"_"+helper.getSafeName("text"),saxEventStreamType.getElementType());
            builder.appendAAStore();
            
        }
        // char10 to array of chars
        else if(fromType.equals(SAXEventsLibrary.getSAXEventStream()) && to.equals(CharType.s_charType.getStreamType())) {
        	// SAX stream to string calls the generated method for xslt1$processSAXEvents-text in
        	// the class being built; this is pushed before the stream, matching the declared first
        	// parameter of that class's type.
        	String textMethodName = Function.generateFunctionName(helper,"xslt1$processSAXEvents-text");
        	builder.appendThis();
		    tracker.generateConventionally(arg, helper, null, builder);
		    // 184 = invokestatic, 182 = invokevirtual
		    builder.append(builder.getClassGenerationHelper().m_if.createInvoke(helper.getClassName(), textMethodName, CharType.s_charType.getStreamType().getImplementationType(helper), new org.apache.bcel.generic.Type[] {new ObjectType(helper.getClassName()), SAXEventsLibrary.getSAXEventStream().getImplementationType(helper)}, helper.getSettings().isMakeAllMethodsStatic() ? (short) 184 : (short) 182));
        }
        // char10 to double	
        else if (fromType.equals(SAXEventsLibrary.getSAXEventStream()) && to.equals(DoubleType.s_doubleType)) {
        	String textMethodName = Function.generateFunctionName(helper,"xslt1$processSAXEvents-text");
        	builder.appendThis();
		    tracker.generateConventionally(arg, helper, null, builder);
		    builder.append(builder.getClassGenerationHelper().m_if.createInvoke(helper.getClassName(), textMethodName, CharType.s_charType.getStreamType().getImplementationType(helper), new org.apache.bcel.generic.Type[] {new ObjectType(helper.getClassName()), SAXEventsLibrary.getSAXEventStream().getImplementationType(helper)}, helper.getSettings().isMakeAllMethodsStatic() ? (short) 184 : (short) 182));
            // The text then goes through stringToDouble.
            builder.appendInvokeStatic(RuntimeLibrary.class.getName(),"stringToDouble",BasicType.DOUBLE,BCELCodeGenerationHelper.s_charArrayType);

            // char10 to int
        } else if(fromType.equals(SAXEventsLibrary.getSAXEventStream()) && (to.equals(IntType.s_intType) || to.equals(CharType.s_charType))) {
        	String textMethodName = Function.generateFunctionName(helper,"xslt1$processSAXEvents-text");
        	builder.appendThis();
		    tracker.generateConventionally(arg, helper, null, builder);
		    builder.append(builder.getClassGenerationHelper().m_if.createInvoke(helper.getClassName(), textMethodName, CharType.s_charType.getStreamType().getImplementationType(helper), new org.apache.bcel.generic.Type[] {new ObjectType(helper.getClassName()), SAXEventsLibrary.getSAXEventStream().getImplementationType(helper)}, helper.getSettings().isMakeAllMethodsStatic() ? (short) 184 : (short) 182));
            builder.appendInvokeStatic(RuntimeLibrary.class.getName(),"stringToDouble",BasicType.DOUBLE,BCELCodeGenerationHelper.s_charArrayType);
            // An int or char target reuses the double path and narrows with a cast, so a parsed
            // 7.9 becomes 7, the JVM truncating toward zero.
            builder.appendCast(BasicType.DOUBLE,BasicType.INT);
            
            // char10 to boolean
        } else if (fromType.equals(SAXEventsLibrary.getSAXEventStream()) && to.equals(BooleanType.s_booleanType)) {
            // A SAX stream is true whatever it holds; the operand is not generated here, so none
            // of its code runs.
            builder.appendConstant(true);

        } else if (fromType.equals(XSLTObjectType.s_xsltObjectType)) {
            // XSLTObject source: numbers come from getNumber as a double and are narrowed with
            // appendCast for float, long, int, short and byte; char and boolean use getJavaChar
            // and getBoolean.
            if (to.equals(DoubleType.s_doubleType)) {
                tracker.generateConventionally(arg, helper, null, builder);
                builder.appendInvokeMethod(XSLTObject.class.getName(),"getNumber",DoubleType.s_doubleType);
            } else if (to.equals(FloatType.s_floatType)) {
                tracker.generateConventionally(arg, helper, null, builder);
                builder.appendInvokeMethod(XSLTObject.class.getName(),"getNumber",DoubleType.s_doubleType);
                builder.appendCast(DoubleType.s_doubleType,FloatType.s_floatType);
            } else if (to.equals(LongType.s_longType)) {
                tracker.generateConventionally(arg, helper, null, builder);

                builder.appendInvokeMethod(XSLTObject.class.getName(),"getNumber",DoubleType.s_doubleType);
                builder.appendCast(DoubleType.s_doubleType,LongType.s_longType);
            } else if (to.equals(IntType.s_intType)) {
                tracker.generateConventionally(arg, helper, null, builder);

                builder.appendInvokeMethod(XSLTObject.class.getName(),"getNumber",DoubleType.s_doubleType);
                builder.appendCast(DoubleType.s_doubleType,IntType.s_intType);
            } else if (to.equals(ShortType.s_shortType)) {
                tracker.generateConventionally(arg, helper, null, builder);

                builder.appendInvokeMethod(XSLTObject.class.getName(),"getNumber",DoubleType.s_doubleType);
                builder.appendCast(DoubleType.s_doubleType,ShortType.s_shortType);
            } else if (to.equals(ByteType.s_byteType)) {
                tracker.generateConventionally(arg, helper, null, builder);

                builder.appendInvokeMethod(XSLTObject.class.getName(),"getNumber",DoubleType.s_doubleType);
                builder.appendCast(DoubleType.s_doubleType,ByteType.s_byteType);
            } else if (to.equals(CharType.s_charType)) {
                tracker.generateConventionally(arg, helper, null, builder);

                builder.appendInvokeMethod(XSLTObject.class.getName(),"getJavaChar",CharType.s_charType);
            } else if (to.equals(BooleanType.s_booleanType)) {
                tracker.generateConventionally(arg, helper, null, builder);

                builder.appendInvokeMethod(XSLTObject.class.getName(),"getBoolean",BooleanType.s_booleanType);

            } else if (to.equals(CharType.s_charType.getStreamType())) {
                tracker.generateConventionally(arg, helper, null, builder);

                // getString gives a String, turned into the char array form with toCharArray.
                builder.appendInvokeMethod(XSLTObject.class.getName(),"getString",JavaObjectType.s_javaStringType);
                builder.appendInvokeMethod(String.class.getName(),"toCharArray",CharType.s_charType.getStreamType());

            } else if (to.equals(CursorType.s_cursorType)) {
                tracker.generateConventionally(arg, helper, null, builder);

                builder.appendInvokeMethod(XSLTObject.class.getName(),"getNodeset",CursorType.s_cursorType);
            } else if (to.equals(SAXEventsLibrary.getSAXEventStream())) {
                builder.appendNewArray(saxEventStreamType.getElementType().getImplementationType(helper),1);
                builder.appendDUP();
                builder.appendConstant(0);
                builder.appendConstant(5);
                builder.appendNewAndInvokeConstructor(saxEventStreamType.getElementType().getImplementationType(helper), BasicType.INT);
                builder.appendDUP();
                tracker.generateConventionally(arg, helper, null, builder);

                builder.appendInvokeMethod(XSLTObject.class.getName(),"getString",JavaObjectType.s_javaStringType);
                builder.appendStringToCharArray();
                builder.appendPutField(BCELCodeGenerationHelper.s_charArrayType,"m_"+helper.getSafeName("addText")+"_"+helper.getSafeName("text"),saxEventStreamType.getElementType());
                builder.appendAAStore();
            }
        } else if (fromType instanceof JavaObjectType && to.equals(SAXEventsLibrary.getSAXEventStream())) {
            builder.appendNewArray(saxEventStreamType.getElementType().getImplementationType(helper),1);
            builder.appendDUP();
            builder.appendConstant(0);
            builder.appendConstant(5);
            builder.appendNewAndInvokeConstructor(saxEventStreamType.getElementType().getImplementationType(helper), BasicType.INT);
            builder.appendDUP();
            tracker.generateConventionally(arg, helper, null, builder);

            // Java object into a SAX event: BasisLibrary.stringF makes the text, which is
            // converted to a char array and stored in the event.
            builder.appendInvokeStatic(BasisLibrary.class.getName(),"stringF",JavaObjectType.s_javaStringType,objectStreamType);
            builder.appendInvokeMethod(String.class.getName(),"toCharArray",CharType.s_charType.getStreamType());
            builder.appendPutField(BCELCodeGenerationHelper.s_charArrayType,"m_"+helper.getSafeName("addText")+"_"+helper.getSafeName("text"),saxEventStreamType.getElementType());	
            builder.appendAAStore();			
        } else if ( fromType instanceof JavaObjectType) {
            // Other Java object sources: the object is pushed first, but convertJavaObject needs
            // the XDM manager factory beneath it, so the object is parked in a new register, this
            // and getXDMManagerFactory are pushed, and the object is loaded back on top.
            tracker.generateConventionally(arg, helper, null, builder);			

            if (to instanceof JavaObjectType){
                return;
            }

            int register = tracker.allocateRegister();
            builder.appendAStore(register);
            builder.appendThis();
            builder.appendInvokeMethod(AbstractTranslet.class.getName(),"getXDMManagerFactory",new JavaObjectType("com.ibm.xtq.xml.xdm.XDMManagerFactory"));
            builder.appendALoad(register);
            // The declared parameter type of convertJavaObject comes from the source's Java class
            // name; the Object it returns is then read with the BasisLibrary function for the
            // target.
            builder.appendInvokeStatic(RuntimeLibrary.class.getName(),"convertJavaObject",new ObjectType("java.lang.Object"),new org.apache.bcel.generic.Type[]{new ObjectType(XDMManagerFactory.class.getName()),new ObjectType(fromType.getJavaType().getName())});
            if (to.equals(DoubleType.s_doubleType)) {
                builder.appendInvokeStatic(BasisLibrary.class.getName(),"numberF",DoubleType.s_doubleType,objectStreamType);
            } else if (to.equals(BooleanType.s_booleanType)) {
                builder.appendInvokeStatic(BasisLibrary.class.getName(),"booleanF",BooleanType.s_booleanType,objectStreamType);
            } else if (to.equals(CharType.s_charType.getStreamType())) {
                builder.appendInvokeStatic(BasisLibrary.class.getName(),"stringF",JavaObjectType.s_javaStringType,objectStreamType);
                builder.appendInvokeMethod(String.class.getName(),"toCharArray",CharType.s_charType.getStreamType());
            } else if (to.equals(CursorType.s_cursorType)) {
                builder.appendInvokeStatic(BasisLibrary.class.getName(),"nodesetF",CursorType.s_cursorType,objectStreamType);
            }
        }

        // take care of parameter types;
        else if (fromType.equals(namedType)) {
            // The union value is an instance of a class nested in the class being generated and
            // named with the safe form of parameterType; the code reads its int m_type field, its
            // XSLTObject field m_xsltobject_value and a SAX event field whose name is built from
            // safe names.
            String parameterTypeClassName = helper.getClassName()+"$"+helper.getSafeName("parameterType");
            String fieldName = "m_xsltobject_value";
            String saxEventsFieldName = "m_"+helper.getSafeName("saxevent-stream")+"_"+helper.getSafeName("value");

            if(to.equals(CharType.s_charType.getStreamType())) {
                tracker.generateConventionally(arg, helper, null, builder);

                // The union object goes into a new register because the test reads m_type and each
                // arm then reads one of its other fields.
                int register = tracker.allocateRegister();
                builder.appendAStore(register);
                builder.appendALoad(register);
                builder.appendGetField(parameterTypeClassName,"m_type",BasicType.INT);
                SwitchBuilder switchBuilder = new SwitchBuilder(builder, 1);
                // 154 = ifne
                switchBuilder.startTest((short) 154);
                builder.appendALoad(register);
                builder.appendGetField(parameterTypeClassName,fieldName,new ObjectType(XSLTObject.class.getName()));
                builder.appendInvokeMethod(XSLTObject.class.getName(),"getString",JavaObjectType.s_javaStringType);
                builder.appendInvokeMethod(String.class.getName(),"toCharArray",CharType.s_charType.getStreamType());
                switchBuilder.endTest();
                switchBuilder.startElse();
                // Stream variant: this is pushed before the stream field, and the text comes from
                // the generated processSAXEvents-text method as in the plain SAX case.
                builder.appendThis();
                builder.appendALoad(register);
                builder.appendGetField(parameterTypeClassName,saxEventsFieldName,SAXEventsLibrary.getSAXEventStream().getImplementationType(helper));
                String textMethodName = Function.generateFunctionName(helper,"xslt1$processSAXEvents-text");
                builder.append(builder.getClassGenerationHelper().m_if.createInvoke(helper.getClassName(), textMethodName, CharType.s_charType.getStreamType().getImplementationType(helper), new org.apache.bcel.generic.Type[] {new ObjectType(helper.getClassName()), SAXEventsLibrary.getSAXEventStream().getImplementationType(helper)}, helper.getSettings().isMakeAllMethodsStatic() ? (short) 184 : (short) 182));
                switchBuilder.endElse();

            } else if(to.equals(SAXEventsLibrary.getSAXEventStream())) {
                // SAX target from a union: the XSLTObject variant is wrapped in a new one-element
                // event array, while the stream variant is taken from its field as it is.
                tracker.generateConventionally(arg, helper, null, builder);

                int register = tracker.allocateRegister();
                builder.appendAStore(register);
                builder.appendALoad(register);
                builder.appendGetField(parameterTypeClassName,"m_type",BasicType.INT);
                SwitchBuilder switchBuilder = new SwitchBuilder(builder, 1);
                switchBuilder.startTest((short) 154);
                // one-element SAXEvent array
                builder.append(new ICONST(1));

                // Here the event class and its text field are added to the constant pool directly,
                // the class as the nested SAXEvent of the generated class and the field with
                // descriptor [C, a char array.
                int classIndex = cgh.m_cpg.addClass(helper.getClassName()+"$SAXEvent");
                builder.append(new ANEWARRAY(classIndex));

                // Two DUPs leave three array references: AASTORE consumes one with the index and
                // new event, AALOAD of index 0 uses the second to fetch that event back for
                // PUTFIELD, and the third stays as the result.
                builder.appendDUP();
                builder.appendDUP();

                builder.append(new ICONST(0));
                builder.appendNew(helper.getClassName()+"$SAXEvent");
                builder.appendDUP();
                builder.append(new ICONST(5));
                builder.appendInvokeConstructor(helper.getClassName()+"$SAXEvent",IntType.s_intType);

                builder.appendAAStore();

                builder.append(new ICONST(0));
                builder.appendAALoad();

                builder.appendALoad(register);
                builder.appendGetField(parameterTypeClassName, fieldName,new ObjectType(XSLTObject.class.getName()));
                builder.appendInvokeMethod(XSLTObject.class.getName(),"getString",JavaObjectType.s_javaStringType);
                builder.appendInvokeMethod(String.class.getName(),"toCharArray",CharType.s_charType.getStreamType());

                int index3 = cgh.m_cpg.addFieldref(helper.getClassName()+"$SAXEvent","m_"+helper.getSafeName("addText")+"_"+helper.getSafeName("text"),"[C");
                builder.append(new PUTFIELD(index3));
                switchBuilder.endTest();
                switchBuilder.startElse();
                // The stream variant supplies its event array directly.
                builder.appendALoad(register);
                builder.appendGetField(parameterTypeClassName,saxEventsFieldName,SAXEventsLibrary.getSAXEventStream().getImplementationType(helper));
                switchBuilder.endElse();

            } else if(to.equals(BooleanType.s_booleanType)){
                tracker.generateConventionally(arg, helper, null, builder);

                int register = tracker.allocateRegister();
                builder.appendAStore(register);
                builder.appendALoad(register);
                builder.appendGetField(parameterTypeClassName,"m_type",BasicType.INT);
                SwitchBuilder switchBuilder = new SwitchBuilder(builder, 1);
                switchBuilder.startTest((short) 154);
                builder.appendALoad(register);
                builder.appendGetField(parameterTypeClassName,fieldName,new ObjectType(XSLTObject.class.getName()));
                builder.appendInvokeMethod(XSLTObject.class.getName(),"getBoolean",BooleanType.s_booleanType);
                switchBuilder.endTest();
                switchBuilder.startElse();
                // Union to boolean: the stream variant is true without looking at its events.
                builder.appendConstant(true);
                switchBuilder.endElse();

            } else if(to.equals(DoubleType.s_doubleType)){
                // Union to double: the XSLTObject variant uses getNumber, the stream variant
                // parses its text with stringToDouble.
                tracker.generateConventionally(arg, helper, null, builder);

                int register = tracker.allocateRegister();
                builder.appendAStore(register);
                builder.appendALoad(register);
                builder.appendGetField(parameterTypeClassName,"m_type",BasicType.INT);
                SwitchBuilder switchBuilder = new SwitchBuilder(builder, 1);
                switchBuilder.startTest((short) 154);
                builder.appendALoad(register);
                builder.appendGetField(parameterTypeClassName,fieldName,new ObjectType(XSLTObject.class.getName()));
                builder.appendInvokeMethod(XSLTObject.class.getName(),"getNumber",DoubleType.s_doubleType);
                switchBuilder.endTest();
                switchBuilder.startElse();
                builder.appendThis();
                builder.appendALoad(register);
                builder.appendGetField(parameterTypeClassName,saxEventsFieldName,SAXEventsLibrary.getSAXEventStream().getImplementationType(helper));
                String textMethodName = Function.generateFunctionName(helper,"xslt1$processSAXEvents-text");
                builder.append(builder.getClassGenerationHelper().m_if.createInvoke(helper.getClassName(), textMethodName, CharType.s_charType.getStreamType().getImplementationType(helper), new org.apache.bcel.generic.Type[] {new ObjectType(helper.getClassName()), SAXEventsLibrary.getSAXEventStream().getImplementationType(helper)}, helper.getSettings().isMakeAllMethodsStatic() ? (short) 184 : (short) 182));
                builder.appendInvokeStatic(RuntimeLibrary.class.getName(),"stringToDouble",BasicType.DOUBLE,BCELCodeGenerationHelper.s_charArrayType);

                switchBuilder.endElse();

            } else if(to.equals(IntType.s_intType)){
                tracker.generateConventionally(arg, helper, null, builder);

                int register = tracker.allocateRegister();
                builder.appendAStore(register);
                builder.appendALoad(register);
                builder.appendGetField(parameterTypeClassName,"m_type",BasicType.INT);
                SwitchBuilder switchBuilder = new SwitchBuilder(builder, 1);
                switchBuilder.startTest((short) 154);
                builder.appendALoad(register);
                builder.appendGetField(parameterTypeClassName,fieldName,new ObjectType(XSLTObject.class.getName()));
                builder.appendInvokeMethod(XSLTObject.class.getName(),"getNumber",DoubleType.s_doubleType);
                // Union to int: the XSLTObject number is narrowed with a cast, while the stream
                // variant's text goes through stringToInt.
                builder.appendCast(DoubleType.s_doubleType,IntType.s_intType);
                switchBuilder.endTest();
                switchBuilder.startElse();
                builder.appendThis();
                builder.appendALoad(register);
                builder.appendGetField(parameterTypeClassName,saxEventsFieldName,SAXEventsLibrary.getSAXEventStream().getImplementationType(helper));
                String textMethodName = Function.generateFunctionName(helper,"xslt1$processSAXEvents-text");
                builder.append(builder.getClassGenerationHelper().m_if.createInvoke(helper.getClassName(), textMethodName, CharType.s_charType.getStreamType().getImplementationType(helper), new org.apache.bcel.generic.Type[] {new ObjectType(helper.getClassName()), SAXEventsLibrary.getSAXEventStream().getImplementationType(helper)}, helper.getSettings().isMakeAllMethodsStatic() ? (short) 184 : (short) 182));
                builder.appendInvokeStatic(RuntimeLibrary.class.getName(),"stringToInt",BasicType.INT,BCELCodeGenerationHelper.s_charArrayType);
                switchBuilder.endElse();
            }

            // no conversion
        } else if (fromType.equals(QNameType.s_qnameType) && to.equals(CharType.s_charType.getStreamType())) {
            // "prefix:local", or the local part alone when the prefix is empty, as the other
            // paths give it. Stack: q -> local prefix -> local "prefix:" -> "prefix:local"
            tracker.generateConventionally(arg, helper, null, builder);
            builder.appendDUP();
            builder.appendInvokeMethod("javax.xml.namespace.QName", "getLocalPart", org.apache.bcel.generic.Type.STRING);
            builder.append(org.apache.bcel.generic.InstructionConst.SWAP);
            builder.appendInvokeMethod("javax.xml.namespace.QName", "getPrefix", org.apache.bcel.generic.Type.STRING);
            builder.appendDUP();
            builder.appendInvokeMethod("java.lang.String", "length", BasicType.INT);
            // IFEQ on the prefix length jumps for an empty prefix to the POP that drops it,
            // leaving only the local part; the other path concatenates and jumps past the POP, and
            // both meet at toCharArray.
            BranchInstruction noPrefix = builder.appendIfeq();
            builder.appendConstant(":");
            builder.appendInvokeMethod("java.lang.String", "concat", org.apache.bcel.generic.Type.STRING, org.apache.bcel.generic.Type.STRING);
            builder.append(org.apache.bcel.generic.InstructionConst.SWAP);
            builder.appendInvokeMethod("java.lang.String", "concat", org.apache.bcel.generic.Type.STRING, org.apache.bcel.generic.Type.STRING);
            BranchInstruction done = builder.appendGoto();
            noPrefix.setTarget(builder.appendPop());
            done.setTarget(builder.appendStringToCharArray());
        } else {
            // Unsupported pairs still compile: a warning is logged, and the emitted code throws
            // CONVERSION_FAILED with both type names only when it runs.
            s_logger.warn("coersion from "+fromType+" to "+to+" not supported");
            builder.appendThrowRuntimeError("CONVERSION_FAILED",fromType.toString(),to.toString());
        }
    }

  /**
   * Emits the code that converts the value of the instruction to the given type
   * and returns the expression or variable name that holds the converted value.
   */
  public static String generateCoersion(DataFlowCodeGenerationHelper helper, Instruction instruction, Type type, CodeGenerationTracker tracker)
  {
	TypeEnvironment env = tracker.m_typeEnvironment;
    Type fromType = instruction.getType(env, tracker.m_bindingEnvironment).resolveType(env);
    // An unresolved operand type is a compile-time StaticError quoting the instruction and its
    // unresolved type.
    if (fromType == null)
      throw new StaticError("ERR_SYSTEM", "" + instruction + " (" + instruction.getType(env, tracker.m_bindingEnvironment) + ")");
    Type toType = type.resolveType(tracker.m_typeEnvironment);
    // No conversion: the operand's expression is returned and nothing else is written.
    if (conversionUnnecessary(instruction, type, tracker)) return tracker.generateConventionally(instruction, helper);
    // The operand's code is written before any branch is chosen, so branches that return
    // fromExpression unchanged add no statements of their own.
    String fromExpression = tracker.generateConventionally(instruction, helper);
    // Fresh variable for the result; most branches declare it through appendAssignment, while the
    // parsing branches declare it by hand before a try block so the catch clause can assign it
    // too.
    String toExpression = helper.generateNewLocalVariableName();
    // Union marker matched near the end of the chain, as in the other generators.
    Type parameterMarkerType = new NamedType("parameterType");
    if (toType instanceof JavaObjectType)
    {
	  if (fromType.equals(XSLTObjectType.s_xsltObjectType))
	  {
		// Get the java object out of XSLTObject and cast it to toType.
		String name = toType.getImplementationName(helper);
		// The target's implementation name serves twice, as the cast and as the class literal
		// passed to getJavaObject.
		helper.appendAssignment(
			toExpression,
			toType,
			"(" + name + ")" + fromExpression + ".getJavaObject(" + name + ".class)",
			tracker
		);
	  }
	  else if (fromType instanceof JavaObjectType)
	  {
		// Do nothing, since all we do is change the type.
		return fromExpression;
	  }
	  else
	  {
		Class toJavaType = toType.getJavaType();
		if (fromType.equals(CharType.s_charType.getStreamType()))
		{
		  // A null char array becomes the empty string.
		  helper.appendAssignment(toExpression, toType, fromExpression + " == null ? " + "\"\" : new String(" + fromExpression + ")", tracker);
		}
		else if (fromType.equals(CursorType.s_cursorType))
		{
		  // Cursor into Java: the cursor is cloned before getNode or before being wrapped, as in
		  // the bytecode path.
		  if (toJavaType == Node.class)
		    helper.appendAssignment(toExpression, toType, fromExpression + ".cloneXDMCursor().getNode()", tracker);
		  else if (toJavaType == NodeList.class)
			helper.appendAssignment(toExpression, toType, "new " + XDMCursorNodeList.class.getName() + "(" + fromExpression + ".cloneXDMCursor())", tracker);
		  else
		    helper.appendAssignment(toExpression, toType, "new " + XDMCursorNodeIterator.class.getName() + "(" + fromExpression + ".cloneXDMCursor())", tracker);
		}
		else if (fromType.equals(SAXEventsLibrary.getSAXEventStream()))
		{
			// A SAX stream is first rebuilt as a cursor by convertSAXEvents, and the wrappers take
			// that cursor without cloning.
			String tempToExpression = convertSAXEvents(fromExpression, helper, tracker);
			if (toJavaType == Node.class)
				helper.appendAssignment(toExpression, toType, tempToExpression + ".getNode()", tracker);
			else if (toJavaType == NodeList.class)
				helper.appendAssignment(toExpression, toType, "new " + XDMCursorNodeList.class.getName() + "(" + tempToExpression + ")", tracker);
			else
				helper.appendAssignment(toExpression, toType, "new " + XDMCursorNodeIterator.class.getName() + "(" + tempToExpression + ")", tracker);
		}
		else if (fromType.equals(BooleanType.s_booleanType) && (toJavaType == Boolean.class || toJavaType == Object.class))
		  helper.appendAssignment(toExpression, toType, "new " + Boolean.class.getName() + "(" + fromExpression + ")", tracker);
		else if (fromType instanceof INumericalType && (toJavaType == Double.class || toJavaType == Number.class || toJavaType == Object.class))
		  helper.appendAssignment(toExpression, toType, "new " + Double.class.getName() + "(" + fromExpression + ")", tracker);
		else
		  return fromExpression;
	  }
	}
	else if (fromType.equals(FloatType.s_floatType) && (toType.equals(BooleanType.s_booleanType)))
	  helper.appendAssignment(toExpression, toType, "(" + fromExpression + " != 0) && !Float.isNaN(" + fromExpression + ")", tracker);
    else if (fromType.equals(FloatType.s_floatType) && (toType.equals(DecimalType.s_decimalType)))
      helper.appendAssignment(toExpression, toType, "new java.math.BigDecimal(" + fromExpression + ")", tracker);
    else if (fromType.equals(FloatType.s_floatType) && (toType.equals(CharType.s_charType.getStreamType())))
    {
      // Float to string goes through RuntimeLibrary.floatToCharArray10, the result typed as the
      // char stream type.
      helper.appendAssignment(toExpression, CharType.s_charType.getStreamType(), RuntimeLibrary.class.getName() + ".floatToCharArray10(" + fromExpression + ")", tracker);
    }
    else if (fromType.equals(BooleanType.s_booleanType) && (toType instanceof IPrimitiveType))
      helper.appendAssignment(toExpression, toType, fromExpression + " ? 1 : 0", tracker);
    else if (fromType.equals(BooleanType.s_booleanType) && (toType.equals(CharType.s_charType.getStreamType())))
      helper.appendAssignment(toExpression, CharType.s_charType.getStreamType(), fromExpression + " ? new char[] { 't', 'r', 'u', 'e' } : new char[] { 'f', 'a', 'l', 's', 'e' }", tracker);
    else if (fromType.equals(BooleanType.s_booleanType) && toType.equals(SAXEventsLibrary.getSAXEventStream()))
    {
      // Boolean into a SAX event: a one-element array of the generated class's nested SAXEvent is
      // created with an event built from the int 5, then its m_addText_text field is set to the
      // literal true or false array; the other scalar-to-SAX branches differ only in how the text
      // is made.
      helper.appendAssignment(toExpression, SAXEventsLibrary.getSAXEventStream(), "new " + helper.getClassName() + ".SAXEvent[] { new " + helper.getClassName() + ".SAXEvent(5) }", tracker);
      helper.append(toExpression + "[0].m_addText_text = " + fromExpression + " ? new char[] { 't', 'r', 'u', 'e' } : new char[] { 'f', 'a', 'l', 's', 'e' };\n");
    }
    else if (fromType.equals(DecimalType.s_decimalType) && (toType.equals(IntType.s_intType)))
      helper.appendAssignment(toExpression, toType, fromExpression + ".intValue()", tracker);
    else if (fromType.equals(DecimalType.s_decimalType) && (toType.equals(FloatType.s_floatType)))
      helper.appendAssignment(toExpression, toType, fromExpression + ".floatValue()", tracker);
    else if (fromType.equals(DecimalType.s_decimalType) && (toType.equals(DoubleType.s_doubleType)))
      helper.appendAssignment(toExpression, toType, fromExpression + ".doubleValue()", tracker);
    else if (fromType.equals(DecimalType.s_decimalType) && (toType.equals(CharType.s_charType.getStreamType())))
    {
      // Decimal to string goes through RuntimeLibrary.decimalToCharArray10; the int, float and
      // double targets above use the BigDecimal value methods, and intValue truncates, so 7.9
      // gives 7.
      helper.appendAssignment(toExpression, CharType.s_charType.getStreamType(), RuntimeLibrary.class.getName() + ".decimalToCharArray10(" + fromExpression + ")", tracker);
    }
    else if (fromType.equals(DoubleType.s_doubleType) && (toType.equals(DecimalType.s_decimalType)))
      helper.appendAssignment(toExpression, toType, "new java.math.BigDecimal(" + fromExpression + ")", tracker);
    else if (fromType.equals(DoubleType.s_doubleType) && (toType.equals(CharType.s_charType.getStreamType())))
    {
      helper.appendAssignment(toExpression, CharType.s_charType.getStreamType(), RuntimeLibrary.class.getName() + ".doubleToCharArray10(" + fromExpression + ")", tracker);
    }
    else if (fromType.equals(DoubleType.s_doubleType) && (toType.equals(SAXEventsLibrary.getSAXEventStream())))
    {
      helper.appendAssignment(toExpression, SAXEventsLibrary.getSAXEventStream(), "new " + helper.getClassName() + ".SAXEvent[] { new " + helper.getClassName() + ".SAXEvent(5) }", tracker);
      helper.append(toExpression + "[0].m_addText_text = " + RuntimeLibrary.class.getName() + ".doubleToCharArray10(" + fromExpression + ");\n");
    }
    else if (fromType.equals(DoubleType.s_doubleType) && (toType.equals(BooleanType.s_booleanType)))
      helper.appendAssignment(toExpression, toType, "(" + fromExpression + " != 0) && !Double.isNaN(" + fromExpression + ")", tracker);
    else if (fromType.equals(IntType.s_intType) && (toType.equals(DecimalType.s_decimalType)))
      helper.appendAssignment(toExpression, toType, "java.math.BigDecimal.valueOf(" + fromExpression + ")", tracker);
    else if (fromType.equals(IntType.s_intType) && (toType.equals(SAXEventsLibrary.getSAXEventStream())))
    {
      // Integer.toString(...).toCharArray() gives plain digits, so -42 becomes the array for
      // "-42".
      helper.appendAssignment(toExpression, SAXEventsLibrary.getSAXEventStream(), "new " + helper.getClassName() + ".SAXEvent[] { new " + helper.getClassName() + ".SAXEvent(5) }", tracker);
      helper.append(toExpression + "[0].m_addText_text = Integer.toString(" + fromExpression + ").toCharArray();\n");
    }
    else if (fromType.equals(IntType.s_intType) && (toType.equals(CharType.s_charType.getStreamType())))
      helper.appendAssignment(toExpression, CharType.s_charType.getStreamType(), "Integer.toString(" + fromExpression + ").toCharArray()", tracker);
    else if (fromType.equals(CharType.s_charType.getStreamType()) && toType.equals(CharType.s_charType))
    {
      // Empty text gives char 0, otherwise the first char: "" gives 0 and "xy" gives 'x'.
      helper.appendAssignment(toExpression, toType, fromExpression + ".length == 0 ? (char)0 : " + fromExpression + "[0]", tracker);
    }
    else if (fromType.equals(CharType.s_charType.getStreamType()) && toType.equals(CursorType.s_cursorType))
    {
      // The throw is wrapped in if (true) so the Java compiler does not reject the assignment
      // after it as unreachable; that null assignment keeps the result variable declared for code
      // that follows.
      helper.append("if (true) throw new com.ibm.xtq.xslt.runtime.RuntimeError(com.ibm.xtq.xslt.runtime.res.RuntimeMessageConstants.ERR_CONVERT_STRING_NODES, null);\n");
      helper.appendAssignment(toExpression, toType, "null", tracker);
    }
    else if (fromType.equals(CharType.s_charType.getStreamType()) && toType.equals(SAXEventsLibrary.getSAXEventStream()))
    {
      // The operand's char array is stored into the event as it is, shared rather than copied.
      helper.appendAssignment(toExpression, SAXEventsLibrary.getSAXEventStream(), "new " + helper.getClassName() + ".SAXEvent[] { new " + helper.getClassName() + ".SAXEvent(5) }", tracker);
      helper.append(toExpression + "[0].m_addText_text = " + fromExpression + ";\n");
    }
    else if (fromType.equals(CharType.s_charType.getStreamType()) && toType.equals(DoubleType.s_doubleType))
    {
      // String to double: a parse failure becomes NaN, so "abc" gives NaN instead of an exception.
      helper.append(toType + " " + toExpression + ";\n" + "try {\n");
      helper.append(toExpression + " = Double.parseDouble(new String(" + fromExpression + "));\n");
      helper.append("} catch (NumberFormatException nfe) { " + toExpression + " = Double.NaN; }\n");
    }
    else if (fromType.equals(CharType.s_charType.getStreamType()) && toType.equals(FloatType.s_floatType))
    {
      // String to float follows the same pattern with Float.parseFloat and Float.NaN.
      helper.append(toType + " " + toExpression + ";\n" + "try {\n");
      helper.append(toExpression + " = Float.parseFloat(new String(" + fromExpression + "));\n");
      helper.append("} catch (NumberFormatException nfe) { " + toExpression + " = Float.NaN; }\n");
    }
    else if (fromType.equals(CharType.s_charType.getStreamType()) && toType.equals(IntType.s_intType))
    {
      // String to int, unlike double, has no fallback value: a parse failure such as "12.5" prints
      // the stack trace and throws a RuntimeException without a message.
      helper.append(toType + " " + toExpression + ";\n" + "try {\n");
      helper.append(toExpression + " = Integer.parseInt(new String(" + fromExpression + "));\n");
      helper.append("} catch (NumberFormatException nfe) { nfe.printStackTrace(); throw new RuntimeException(); }\n");
    }
    else if (fromType.equals(CharType.s_charType.getStreamType()) && toType.equals(DecimalType.s_decimalType))
    {
      // String to decimal: String.valueOf of the char array gives its text, which BigDecimal
      // parses exactly, so "0.1" stays 0.1; text it cannot parse throws a RuntimeException without
      // a message.
      String tempExpression = fromExpression;
      helper.append(toType + " " + toExpression + ";\n" + "try {\n");
      helper.append(toExpression + " = new java.math.BigDecimal(String.valueOf(" + tempExpression + "));\n");
      helper.append("} catch (NumberFormatException nfe) { throw new RuntimeException(); }\n");
    }
    else if (fromType.equals(CharType.s_charType.getStreamType()) && toType.equals(BooleanType.s_booleanType))
      helper.appendAssignment(toExpression, BooleanType.s_booleanType, fromExpression + ".length > 0", tracker);
    else if (fromType.equals(CursorType.s_cursorType) && toType.equals(CharType.s_charType.getStreamType()))
      helper.appendAssignment(toExpression, CharType.s_charType.getStreamType(), fromExpression + ".isEmpty() ? " + RuntimeLibrary.class.getName() + ".s_emptyCharStream : " + fromExpression + ".getStringValueX().toCharArray()", tracker);
    else if (fromType.equals(CursorType.s_cursorType) && toType.equals(FloatType.s_floatType))
    {
      // Cursor to float: the string value, or "" for an empty cursor, is parsed into a float, and
      // a failure, the empty case included, gives NaN.
      String tempString = helper.generateNewLocalVariableName();
      helper.append(toType + " " + toExpression + ";\n" + "try {\n");
      helper.appendAssignment(tempString, JavaObjectType.s_javaStringType, fromExpression + ".isEmpty() ? \"\" : " + fromExpression + ".getStringValueX()", tracker);
      helper.append(toExpression + " = Float.parseFloat(" + tempString + ");\n");
      helper.append("} catch (NumberFormatException nfe) { " + toExpression + " = Float.NaN; }\n");
    }
    else if (fromType.equals(CursorType.s_cursorType) && toType.equals(DoubleType.s_doubleType))
    {
      helper.append(toType + " " + toExpression + ";\n" + "try {\n");
      String tempString = helper.generateNewLocalVariableName();
      helper.appendAssignment(tempString, JavaObjectType.s_javaStringType, fromExpression + ".isEmpty() ? \"\" : " + fromExpression + ".getStringValueX()", tracker);
      helper.append(toExpression + " = Double.parseDouble(" + tempString + ");\n");
      helper.append("} catch (NumberFormatException nfe) { " + toExpression + " = Double.NaN; }\n");
    }
    else if (fromType.equals(CursorType.s_cursorType) && toType.equals(IntType.s_intType))
    {
      helper.append(toType + " " + toExpression + ";\n" + "try {\n");
      String tempString = helper.generateNewLocalVariableName();
      helper.appendAssignment(tempString, JavaObjectType.s_javaStringType, fromExpression + ".isEmpty() ? \"\" : " + fromExpression + ".getStringValueX()", tracker);
      helper.append(toExpression + " = Integer.parseInt(" + tempString + ");\n");
      // Cursor to int parses with Integer.parseInt and falls back to 0, so "12.5" or an empty node
      // set give 0 here, where the double branch gives NaN.
      helper.append("} catch (NumberFormatException nfe) { " + toExpression + " = 0; }\n");
    }
    else if (fromType.equals(CursorType.s_cursorType) && toType.equals(CharType.s_charType))
    {
      helper.append(toType + " " + toExpression + ";\n" + "try {\n");
      String tempString = helper.generateNewLocalVariableName();
      helper.appendAssignment(tempString, JavaObjectType.s_javaStringType, fromExpression + ".isEmpty() ? \"\" : " + fromExpression + ".getStringValueX()", tracker);
      // Cursor to char parses a double and casts it, so a node whose value is "65" gives 'A' and
      // unparsable text gives 0.
      helper.append(toExpression + " = (char)Double.parseDouble(" + tempString + ");\n");
      helper.append("} catch (NumberFormatException nfe) { " + toExpression + " = 0; }\n");
    }
    else if (fromType.equals(CursorType.s_cursorType) && toType.equals(DecimalType.s_decimalType))
    {
      // Here the string expression is inlined rather than held in a variable, so the cursor is
      // queried inside the BigDecimal call; a failure throws a RuntimeException without a message.
      String tempString = "(" + fromExpression + ".isEmpty() ? \"\" : " + fromExpression + ".getStringValueX())";
      helper.append(toType + " " + toExpression + ";\n" + "try {\n");
      helper.append(toExpression + " = new java.math.BigDecimal(String.valueOf(" + tempString + "));\n");
      helper.append("} catch (NumberFormatException nfe) { throw new RuntimeException(); }\n");
    }
    else if (fromType.equals(CursorType.s_cursorType) && toType.equals(BooleanType.s_booleanType))
      helper.appendAssignment(toExpression, BooleanType.s_booleanType, "!(" + fromExpression + ").isEmpty()", tracker);
    else if (fromType.equals(s_ftdRefType) && toType.equals(SAXEventsLibrary.getSAXEventStream()))
    {
      // A source of the FTD named type goes through the coerce function named by
      // VariableDefinitionOptimizer; when all methods are static, __this__ is passed as an extra
      // first argument, as in every generated-method call in this method.
      String functionCall = VariableDefinitionOptimizer.getCoerceJavaFunctionName(helper);
      helper.appendAssignment(toExpression, SAXEventsLibrary.getSAXEventStream(), functionCall + "(" + (helper.getSettings().isMakeAllMethodsStatic() ? "__this__, " : "") + fromExpression + ")", tracker);
    }
    else if (fromType.equals(s_ftdRefType) && toType.equals(CharType.s_charType.getStreamType()))
    {
      // For a string target the FTD value is first made into a SAX event stream by the same coerce
      // function, held in a temporary, and then reduced to text by processSAXEvents-text.
      String functionCall = VariableDefinitionOptimizer.getCoerceJavaFunctionName(helper);
      String tempVariableName = helper.generateNewLocalVariableName();
      helper.appendAssignment(tempVariableName, SAXEventsLibrary.getSAXEventStream(), functionCall + "(" + (helper.getSettings().isMakeAllMethodsStatic() ? "__this__, " : "") + fromExpression + ")", tracker);
      functionCall = Function.generateFunctionName(helper, "xslt1$processSAXEvents-text");
      helper.appendAssignment(toExpression, toType, helper.getClassName() + "." + functionCall + "(" + (helper.getSettings().isMakeAllMethodsStatic() ? "__this__, " : "") + tempVariableName + ")", tracker);
    }
    else if (fromType.equals(CursorType.s_cursorType) && toType.equals(SAXEventsLibrary.getSAXEventStream()))
    {
      // Cursor into a SAX event: the string value goes into a temporary char array,
      // RuntimeLibrary.s_emptyCharStream for an empty cursor, and then into the event's text
      // field.
      String tempVariableName = helper.generateNewLocalVariableName();
      helper.appendAssignment(tempVariableName, CharType.s_charType.getStreamType(), fromExpression + ".isEmpty() ? " + RuntimeLibrary.class.getName() + ".s_emptyCharStream : " + fromExpression + ".getStringValueX().toCharArray()", tracker);
      helper.appendAssignment(toExpression, SAXEventsLibrary.getSAXEventStream(), "new " + helper.getClassName() + ".SAXEvent[] { new " + helper.getClassName() + ".SAXEvent(5) }", tracker);
      helper.append(toExpression + "[0].m_addText_text = " + tempVariableName + ";\n");
    }
    else if (fromType.equals(QNameType.s_qnameType) && toType.equals(CharType.s_charType.getStreamType()))
    {
      // QName to string: an empty prefix gives the local part alone, any other the prefix, a colon
      // and the local part.
      helper.appendAssignment(toExpression, CharType.s_charType.getStreamType(), "((" + fromExpression + ".getPrefix().equals(\"\") ? \"\" :" + fromExpression + ".getPrefix() + \":\") + " + fromExpression + ".getLocalPart()).toCharArray()", tracker);
    }
    else if (fromType.equals(SAXEventsLibrary.getSAXEventStream()) && toType.equals(CharType.s_charType.getStreamType()))
    {
      String functionCall = Function.generateFunctionName(helper, "xslt1$processSAXEvents-text");
      helper.appendAssignment(toExpression, toType, helper.getClassName() + "." + functionCall + "(" + (helper.getSettings().isMakeAllMethodsStatic() ? "__this__, " : "") + fromExpression + ")", tracker);
    }
    else if (fromType.equals(SAXEventsLibrary.getSAXEventStream()) && toType.equals(BooleanType.s_booleanType))
    {
      // SAX stream to boolean is the constant true; the operand's code was already written above,
      // so it still runs.
      helper.appendAssignment(toExpression, toType, "true", tracker);
    }
    else if (fromType.equals(SAXEventsLibrary.getSAXEventStream()) && toType.equals(DoubleType.s_doubleType))
    {
      // SAX stream to double: the text comes from processSAXEvents-text into a temporary, is
      // parsed, and a failure gives NaN.
      String tempString = helper.generateNewLocalVariableName();
      String functionCall = Function.generateFunctionName(helper, "xslt1$processSAXEvents-text");
      helper.appendAssignment(tempString, CharType.s_charType.getStreamType(), helper.getClassName() + "." + functionCall + "(" + (helper.getSettings().isMakeAllMethodsStatic() ? "__this__, " : "") + fromExpression + ")", tracker);
      helper.append(toType + " " + toExpression + ";\n" + "try {\n");
      helper.append(toExpression + " = Double.parseDouble(new String(" + tempString + "));\n");
      helper.append("} catch (NumberFormatException nfe) { " + toExpression + " = Double.NaN; }\n");
    }
    else if (fromType.equals(SAXEventsLibrary.getSAXEventStream()) && toType.equals(IntType.s_intType))
    {
      // SAX stream to int parses the text with Integer.parseInt, falling back to 0.
      String tempString = helper.generateNewLocalVariableName();
      String functionCall = Function.generateFunctionName(helper, "xslt1$processSAXEvents-text");
      helper.appendAssignment(tempString, CharType.s_charType.getStreamType(), helper.getClassName() + "." + functionCall + "(" + (helper.getSettings().isMakeAllMethodsStatic() ? "__this__, " : "") + fromExpression + ")", tracker);
      helper.append(toType + " " + toExpression + ";\n" + "try {\n");
      helper.append(toExpression + " = Integer.parseInt(new String(" + tempString + "));\n");
      helper.append("} catch (NumberFormatException nfe) { " + toExpression + " = 0; }\n");
    }
    else if (fromType.equals(SAXEventsLibrary.getSAXEventStream()) && toType.equals(CharType.s_charType))
    {
      // SAX stream to char parses a double and casts it, so text "65" gives 'A', and falls back to
      // 0.
      String tempString = helper.generateNewLocalVariableName();
      String functionCall = Function.generateFunctionName(helper, "xslt1$processSAXEvents-text");
      helper.appendAssignment(tempString, CharType.s_charType.getStreamType(), helper.getClassName() + "." + functionCall + "(" + (helper.getSettings().isMakeAllMethodsStatic() ? "__this__, " : "") + fromExpression + ")", tracker);
      helper.append(toType + " " + toExpression + ";\n" + "try {\n");
      helper.append(toExpression + " = (char)Double.parseDouble(new String(" + tempString + "));\n");
      helper.append("} catch (NumberFormatException nfe) { " + toExpression + " = 0; }\n");
    }
    else if (fromType instanceof INumericalType && toType instanceof INumericalType && fromType instanceof IPrimitiveType && toType instanceof IPrimitiveType)
        helper.appendAssignment(toExpression, toType, "(" + toType + ") " + fromExpression, tracker);
    else if (fromType instanceof IPrimitiveType && toType.equals(BooleanType.s_booleanType))
      helper.appendAssignment(toExpression, toType, fromExpression + " != 0", tracker);
    else if (fromType.equals(XSLTObjectType.s_xsltObjectType))
    {
      // XSLTObject source: numbers come from getNumber, narrowed with a Java cast for float, long,
      // int, short and byte, which truncates and wraps, so 70000.0 to short goes to int 70000 and
      // then short 4464.
      if (toType.equals(DoubleType.s_doubleType))
      {
        helper.appendAssignment(toExpression, toType, fromExpression + ".getNumber()", tracker);
      }
      else if (toType.equals(FloatType.s_floatType))
      {
        helper.appendAssignment(toExpression, toType, "(float)" + fromExpression + ".getNumber()", tracker);
      }
      else if (toType.equals(LongType.s_longType))
      {
        helper.appendAssignment(toExpression, toType, "(long)" + fromExpression + ".getNumber()", tracker);
      }
      else if (toType.equals(IntType.s_intType))
      {
        helper.appendAssignment(toExpression, toType, "(int)" + fromExpression + ".getNumber()", tracker);
      }
      else if (toType.equals(ShortType.s_shortType))
      {
        helper.appendAssignment(toExpression, toType, "(short)" + fromExpression + ".getNumber()", tracker);
      }
      else if (toType.equals(ByteType.s_byteType))
      {
        helper.appendAssignment(toExpression, toType, "(byte)" + fromExpression + ".getNumber()", tracker);
      }
      else if (toType.equals(CharType.s_charType))
      {
        // char, boolean, string and node set targets use getJavaChar, getBoolean, getString and
        // getNodeset on the object.
        helper.appendAssignment(toExpression, toType, fromExpression + ".getJavaChar()", tracker);
      }
      else if (toType.equals(BooleanType.s_booleanType))
      {
        helper.appendAssignment(toExpression, toType, fromExpression + ".getBoolean()", tracker);
      }
      else if (toType.equals(CharType.s_charType.getStreamType()))
      {
    	helper.appendAssignment(toExpression, toType, fromExpression + ".getString().toCharArray()", tracker);
      }
      else if (toType.equals(CursorType.s_cursorType))
      {
        helper.appendAssignment(toExpression, toType, fromExpression + ".getNodeset()", tracker);
      }
      else if (toType.equals(SAXEventsLibrary.getSAXEventStream()))
      {
        // The object's string, as a char array, becomes the text of a one-event array built as in
        // the other SAX branches.
        helper.appendAssignment(toExpression, SAXEventsLibrary.getSAXEventStream(), "new " + helper.getClassName() + ".SAXEvent[] { new " + helper.getClassName() + ".SAXEvent(5) }", tracker);
        helper.append(toExpression + "[0].m_addText_text = " + fromExpression + ".getString().toCharArray();\n");
      }
    }
    else if (fromType instanceof JavaObjectType)
    {
      // Java class behind the source type, used to decide how the value is boxed before the
      // runtime conversion.
      Class fromJavaObjectType = ((JavaObjectType) fromType).getJavaType();
      if (toType instanceof JavaObjectType)
      {
        //do nothing, since all we do is change the type
    	return fromExpression;
      }
      // Temporary holding the runtime form of the Java value. A primitive boolean is boxed as
      // Boolean, any other primitive is widened and boxed as Double, so int 3 becomes 3.0, and an
      // object goes through RuntimeLibrary.convertJavaObject with the translet's XDM manager
      // factory.
      String tempVariableName = helper.generateNewLocalVariableName();
      // First box or convert the java value and assign it to tempVariableName.
      if (fromJavaObjectType == Boolean.TYPE)
    	helper.appendAssignment(tempVariableName, new JavaObjectType(Boolean.class.getName()), "new Boolean(" + fromExpression + ")", tracker);
      else if (fromJavaObjectType.isPrimitive())
    	helper.appendAssignment(tempVariableName, new JavaObjectType(Double.class.getName()), "new Double((double)" + fromExpression + ")", tracker);
      else
    	helper.appendAssignment(tempVariableName, new JavaObjectType(Object.class.getName()), RuntimeLibrary.class.getName() + ".convertJavaObject(__this__.getXDMManagerFactory()," + fromExpression + ")", tracker);
      // Then get the value out of the temp variable and assign this to the result.
      if (toType.equals(DoubleType.s_doubleType))
        helper.appendAssignment(toExpression, toType, BasisLibrary.class.getName() + ".numberF(" + tempVariableName + ")", tracker);
      else if (toType.equals(BooleanType.s_booleanType))
        helper.appendAssignment(toExpression, toType, BasisLibrary.class.getName() + ".booleanF(" + tempVariableName + ")", tracker);
      else if (toType.equals(CharType.s_charType.getStreamType()))
        helper.appendAssignment(toExpression, toType, BasisLibrary.class.getName() + ".stringF(" + tempVariableName + ").toCharArray()", tracker);
      else if (toType.equals(CursorType.s_cursorType))
        helper.appendAssignment(toExpression, toType, BasisLibrary.class.getName() + ".nodesetF(" + tempVariableName + ")", tracker);
      else return fromExpression;
    }
    else if (fromType.equals(parameterMarkerType))
    {
      // Union source: the generated Java tests the m_type field of the union object, reading
      // m_xsltobject_value when it is 0 and the SAX event stream field otherwise.
      if (toType.equals(CharType.s_charType.getStreamType()))
      {
        // The result variable is declared without a value before the if, since each arm assigns it
        // and later code reads it after the if.
        helper.append(toType.getImplementationName(helper) + " " + toExpression + ";\n");
        helper.append("if (" + fromExpression + ".m_type == 0){\n");
        helper.append(" " + toExpression + " = " + fromExpression + ".m_xsltobject_value.getString().toCharArray();\n");
        helper.append("}\n");
        helper.append("else{\n");
        String functionCall = Function.generateFunctionName(helper, "xslt1$processSAXEvents-text");
        helper.append(" ");
        helper.append(toExpression);
        helper.append(" = ");
        // The stream variant's events are reduced to text by the generated processSAXEvents-text
        // method.
        helper.append(helper.getClassName() + "." + functionCall + "(" + (helper.getSettings().isMakeAllMethodsStatic() ? "__this__, " : "") + fromExpression + ".m_saxevent$0x2d$stream_value);\n");
        helper.append("}\n");
      }
      else if (toType.equals(SAXEventsLibrary.getSAXEventStream()))
      {
        helper.append(toType.getImplementationName(helper) + " " + toExpression + ";\n");
        helper.append("if (" + fromExpression + ".m_type == 0){\n");
        // An XSLTObject variant becomes a one-event array whose text is the object's string; the
        // stream variant is used as it is.
        helper.append(" " + toExpression + " = new " + helper.getClassName() + ".SAXEvent[] { new " + helper.getClassName() + ".SAXEvent(5) };\n");
        helper.append(" " + toExpression + "[0].m_addText_text = " + fromExpression + ".m_xsltobject_value.getString().toCharArray();\n");
        helper.append("}\n");
        helper.append("else{\n");
        helper.append(" " + toExpression + " = " + fromExpression + ".m_saxevent$0x2d$stream_value;\n");
        helper.append("}\n");
      }
      else if (toType.equals(BooleanType.s_booleanType))
      {
        helper.append(toType.getImplementationName(helper) + " " + toExpression + ";\n");
        helper.append("if (" + fromExpression + ".m_type == 0){\n");
        helper.append(" " + toExpression + " = " + fromExpression + ".m_xsltobject_value.getBoolean();\n");
        helper.append("}\n");
        helper.append("else{\n");
        // A stream variant counts as true whatever events it holds.
        helper.append(" " + toExpression + " = true ;\n");
        helper.append("}\n");
      }
      else if (toType.equals(DoubleType.s_doubleType))
      {
        helper.append(toType.getImplementationName(helper) + " " + toExpression + ";\n");
        helper.append("if (" + fromExpression + ".m_type == 0){\n");
        helper.append(" " + toExpression + " = " + fromExpression + ".m_xsltobject_value.getNumber();\n");
        helper.append("}\n");
        helper.append("else{\n");
        // The temporary is declared inside the else block, so it is local to that arm.
        String tempString = helper.generateNewLocalVariableName();
        String functionCall = Function.generateFunctionName(helper, "xslt1$processSAXEvents-text");
        helper.appendAssignment(tempString, CharType.s_charType.getStreamType(), helper.getClassName() + "." + functionCall + "(" + (helper.getSettings().isMakeAllMethodsStatic() ? "__this__, " : "") + fromExpression + ".m_saxevent$0x2d$stream_value)", tracker);
        helper.append("try {\n");
        helper.append(toExpression + " = Double.parseDouble(new String(" + tempString + "));\n");
        helper.append("} catch (NumberFormatException nfe) { " + toExpression + " = Double.NaN; }\n");
        helper.append("}\n");
      }
      else if (toType.equals(IntType.s_intType))
      {
        helper.append(toType.getImplementationName(helper) + " " + toExpression + ";\n");
        helper.append("if (" + fromExpression + ".m_type == 0){\n");
        // The XSLTObject number is truncated by the int cast; the stream variant's text is parsed
        // with Integer.parseInt and falls back to 0.
        helper.append(" " + toExpression + " = (int) " + fromExpression + ".m_xsltobject_value.getNumber();\n");
        helper.append("}\n");
        helper.append("else{\n");
        String tempString = helper.generateNewLocalVariableName();
        String functionCall = Function.generateFunctionName(helper, "xslt1$processSAXEvents-text");
        helper.appendAssignment(tempString, CharType.s_charType.getStreamType(), helper.getClassName() + "." + functionCall + "(" + (helper.getSettings().isMakeAllMethodsStatic() ? "__this__, " : "") + fromExpression + ".m_saxevent$0x2d$stream_value)", tracker);
        helper.append("try {\n");
        helper.append(toExpression + " = Integer.parseInt(new String(" + tempString + "));\n");
        helper.append("} catch (NumberFormatException nfe) { " + toExpression + " = 0; }\n");
        helper.append("}\n");
      }
    }
    else
    {
      // Unsupported pairs are logged with the instruction and given the target type's null value,
      // so generation continues with a placeholder instead of a thrown error.
      s_logger.warn("coersion from " + fromType + " to " + toType + " not supported for " + instruction);
      helper.appendAssignment(toExpression, toType, toType.generateNullValue(helper), tracker);
    }
    // Returns the result variable's name; the branches that return early hand back the operand's
    // expression instead.
    return toExpression;
  }

    /**
     * Appends FCG instructions that convert expression to targetType and returns the FCG type of
     * the value left loaded. The operand is generated once into a variable, and each branch loads
     * that variable, converts it and defines the result in a second variable named
     * copyVariableName, which the last step loads. A Java object source is first rewritten into a
     * char array and then handled as a string; pairs with no handling end in a logged warning and
     * a null Object result.
     */
    public static FcgType generateCoersion (FcgCodeGen fcgCodeGen,
                                            Instruction expression,
                                            Type targetType,
                                            CodeGenerationTracker tracker,
                                            FcgInstructionList listing)
    {
        TypeEnvironment typeEnvironment = tracker.m_typeEnvironment;
		Instruction instruction = expression;
        Type sourceType = instruction.getType (typeEnvironment, tracker.m_bindingEnvironment).resolveType(typeEnvironment);
        if (sourceType == null)
            throw new StaticError("ERR_SYSTEM", "" + instruction + " (" + instruction.getType (typeEnvironment, tracker.m_bindingEnvironment) + ")");
        // The unresolved target is kept for conversionUnnecessary, which resolves it itself, while
        // targetType is replaced by its resolved form for the branch tests.
        Type requestedType = targetType;
        targetType = targetType.resolveType (tracker.m_typeEnvironment);

        String copyVariableName;
        // Name of the variable the converting branches define; the last step loads it by this name
        // and the returned type.
        copyVariableName = fcgCodeGen.generateNewLocalVariableName ();

        // Result type, set by each branch that converts; a null here after the branches selects
        // the fallback at the end.
        FcgType type = null;

        // Nothing to convert: generate the expression as it is
        if (conversionUnnecessary (instruction, requestedType, tracker))
        {
		    // No conversion: only the operand is generated, and its FCG type is returned.
		    return tracker.generateConventionally (instruction, fcgCodeGen, listing);
        }

        FcgVariable variable;
        // The operand is generated once into a new initialised variable, so its code runs before,
        // and regardless of, the branch taken.
        variable = listing.defineVar(null, tracker.generateConventionally ((Instruction) instruction, fcgCodeGen, listing), fcgCodeGen.generateNewLocalVariableName (), true);

        // Class reference for RuntimeLibrary, used for its conversion methods and the
        // s_emptyCharStream field.
        FcgClassReferenceType rti = fcgCodeGen.getClassReferenceType (RuntimeLibrary.class.getName ());
        // Only the exact class JavaObjectType matches, not subclasses, because getClass is
        // compared.
        if (sourceType.getClass ().equals (JavaObjectType.class))
        {
            // Java objects are turned into a char stream; null becomes the empty stream
            FcgType charArrayType;
            String charArrayName = fcgCodeGen.generateNewLocalVariableName ();
            // The char array variable is defined without a value and assigned in both arms: a null
            // object gives RuntimeLibrary.s_emptyCharStream, any other goes through the unary
            // to-char-array operation.
            FcgVariable charArrayVariable = listing.defineVar (null, FcgArrayType.CHAR_ARRAY, charArrayName, false);
            listing.loadVar (variable);
            listing.loadNull ();
            listing.binaryOperationExpr (FcgInstructionList.OP_COMPARE_EQ);
            listing.beginIf ();
            listing.loadClassField (rti, "s_emptyCharStream", FcgArrayType.CHAR_ARRAY);
            listing.storeVarStmt (charArrayVariable);
            listing.beginElse ();
            listing.loadVar (variable);
            listing.unaryOperationExpr (FcgInstructionList.OP_UNARY_TO_CHAR_ARRAY);
            listing.storeVarStmt (charArrayVariable);
            listing.endIf ();
            // From here the value is treated as a string: variable and sourceType are replaced, so
            // the string branches below convert it further.
            variable = charArrayVariable;
            charArrayType = FcgArrayType.CHAR_ARRAY;
            sourceType = CharType.s_charType.getStreamType ();
            // A string target needs nothing more; the char array is loaded and returned directly,
            // bypassing the copy variable.
            if (targetType.equals (CharType.s_charType.getStreamType ()))
            {
                 listing.loadVar (variable);
                 return charArrayType;
            }
        }

        // Decimal source: each numeric or boolean target converts the BIG_DECIMAL value with
        // convertExpr and defines the copy variable from it; a string target uses
        // RuntimeLibrary.decimalToCharArray10.
        if (sourceType.equals (DecimalType.s_decimalType))
        {
            if (targetType.equals (DecimalType.s_decimalType))
            {
            }
            else if (targetType.equals (BooleanType.s_booleanType))
            {
                type = FcgType.BOOLEAN;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.BIG_DECIMAL, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (ByteType.s_byteType))
            {
                type = FcgType.BYTE;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.BIG_DECIMAL, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (CharType.s_charType))
            {
                type = FcgType.CHAR;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.BIG_DECIMAL, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (CharType.s_charType.getStreamType ()))
            {
                type = FcgArrayType.CHAR_ARRAY;
                listing.loadVar (variable);
                listing.invokeClassMethod (rti, "decimalToCharArray10", FcgArrayType.CHAR_ARRAY, 1);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (DoubleType.s_doubleType))
            {
                type = FcgType.DOUBLE;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.BIG_DECIMAL, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (FloatType.s_floatType))
            {
                type = FcgType.FLOAT;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.BIG_DECIMAL, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (IntType.s_intType))
            {
                type = FcgType.INT;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.BIG_DECIMAL, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (LongType.s_longType))
            {
                type = FcgType.LONG;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.BIG_DECIMAL, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (ShortType.s_shortType))
            {
                type = FcgType.SHORT;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.BIG_DECIMAL, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
        }
        else if (sourceType.equals (BooleanType.s_booleanType))
        {
            // Boolean source: numeric targets use convertExpr from BOOLEAN, while the string and
            // SAX targets branch on the value instead.
            if (targetType.equals (DecimalType.s_decimalType))
            {
            }
            else if (targetType.equals (BooleanType.s_booleanType))
            {
                type = FcgType.BOOLEAN;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.BOOLEAN, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (ByteType.s_byteType))
            {
                type = FcgType.BYTE;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.BOOLEAN, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (CharType.s_charType))
            {
                type = FcgType.CHAR;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.BOOLEAN, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (CharType.s_charType.getStreamType ()))
            {
                type = FcgArrayType.CHAR_ARRAY;
                // The copy variable is defined uninitialised and set in both arms to the char
                // array of the literal "true" or "false".
                FcgVariable trueOrFalseVariable = listing.defineVar (null, type, copyVariableName, false);
                listing.loadVar (variable);
                listing.beginIf ();
                   listing.loadLiteral ("true");
                   listing.convertExpr (FcgType.STRING, FcgArrayType.CHAR_ARRAY);
                   listing.storeVarStmt (trueOrFalseVariable);
                listing.beginElse ();
                   listing.loadLiteral ("false");
                   listing.convertExpr (FcgType.STRING, FcgArrayType.CHAR_ARRAY);
                   listing.storeVarStmt (trueOrFalseVariable);
                listing.endIf ();
            }
            else if (targetType.equals (DoubleType.s_doubleType))
            {
                type = FcgType.DOUBLE;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.BOOLEAN, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (FloatType.s_floatType))
            {
                type = FcgType.FLOAT;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.BOOLEAN, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (IntType.s_intType))
            {
                type = FcgType.INT;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.BOOLEAN, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (LongType.s_longType))
            {
                type = FcgType.LONG;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.BOOLEAN, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (ShortType.s_shortType))
            {
                type = FcgType.SHORT;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.BOOLEAN, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (SAXEventsLibrary.getSAXEventStream ()))
            {
                // Boolean into SAX events: the one-element array is built in the copy variable
                // first, then each arm loads element 0 and stores "true" or "false" as a char
                // array into its text field.
                FcgClassReferenceType fcgSaxEventType = getSAXEventType (fcgCodeGen);
                type = createOneElementSAXEventArray (listing, copyVariableName, fcgSaxEventType);

                // Turn the boolean value into a SAXEvent.
                listing.loadVar (variable);
                listing.beginIf ();
                    listing.loadVar (copyVariableName, type);
                    listing.loadLiteral (0);
                    listing.loadArrayElement (fcgSaxEventType);
                    listing.loadLiteral ("true");
                    listing.convertExpr (FcgType.STRING, FcgArrayType.CHAR_ARRAY);
                    listing.storeInstanceField (fcgSaxEventType, "m_" + fcgCodeGen.getSafeName ( "addText" ) + "_" + fcgCodeGen.getSafeName ("text"), FcgArrayType.CHAR_ARRAY);
                listing.beginElse ();
                    listing.loadVar (copyVariableName, type);
                    listing.loadLiteral (0);
                    listing.loadArrayElement (fcgSaxEventType);
                    listing.loadLiteral ("false");
                    listing.convertExpr (FcgType.STRING, FcgArrayType.CHAR_ARRAY);
                    listing.storeInstanceField (fcgSaxEventType, "m_" + fcgCodeGen.getSafeName ( "addText" ) + "_" +  fcgCodeGen.getSafeName ("text"), FcgArrayType.CHAR_ARRAY);
                listing.endIf ();
            }
        }
        else if (sourceType.equals (ByteType.s_byteType))
        {
            // Byte source: each listed target converts from BYTE through convertExpr.
            if (targetType.equals (DecimalType.s_decimalType))
            {
            }
            else if (targetType.equals (BooleanType.s_booleanType))
            {
                type = FcgType.BOOLEAN;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.BYTE, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (ByteType.s_byteType))
            {
            }
            else if (targetType.equals (CharType.s_charType))
            {
                type = FcgType.CHAR;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.BYTE, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (CharType.s_charType.getStreamType ()))
            {
            }
            else if (targetType.equals (DoubleType.s_doubleType))
            {
                type = FcgType.DOUBLE;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.BYTE, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (FloatType.s_floatType))
            {
                type = FcgType.FLOAT;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.BYTE, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (IntType.s_intType))
            {
                type = FcgType.INT;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.BYTE, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (LongType.s_longType))
            {
                type = FcgType.LONG;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.BYTE, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (ShortType.s_shortType))
            {
                type = FcgType.SHORT;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.BYTE, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
        }
        else if (sourceType.equals (CharType.s_charType))
        {
            // Char source: each listed target converts from CHAR through convertExpr.
            if (targetType.equals (DecimalType.s_decimalType))
            {
            }
            else if (targetType.equals (BooleanType.s_booleanType))
            {
                type = FcgType.BOOLEAN;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.CHAR, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (ByteType.s_byteType))
            {
                type = FcgType.BYTE;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.CHAR, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (CharType.s_charType))
            {
                type = FcgType.CHAR;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.CHAR, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (CharType.s_charType.getStreamType ()))
            {
            }
            else if (targetType.equals (DoubleType.s_doubleType))
            {
                type = FcgType.DOUBLE;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.CHAR, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (FloatType.s_floatType))
            {
                type = FcgType.FLOAT;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.CHAR, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (IntType.s_intType))
            {
                type = FcgType.INT;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.CHAR, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (LongType.s_longType))
            {
                type = FcgType.LONG;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.CHAR, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (ShortType.s_shortType))
            {
                type = FcgType.SHORT;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.CHAR, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
        }
        else if (sourceType.equals (CharType.s_charType.getStreamType ()))
        {
            if (targetType.equals (DecimalType.s_decimalType))
            {
            }
            else if (targetType.equals (DecimalType.s_decimalType))
            {
                type = FcgType.BIG_DECIMAL;
                listing.loadVar (variable);
                listing.invokeClassMethod (rti, "stringToDecimal", FcgType.BIG_DECIMAL, 1);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (BooleanType.s_booleanType))
            {
                // String to boolean compares the array length with 0, so any non-empty text is
                // true.
                type = FcgType.BOOLEAN;
                listing.loadVar (variable);
                listing.unaryOperationExpr (FcgInstructionList.OP_UNARY_LENGTH);
                listing.loadLiteral (0);
                listing.binaryOperationExpr (FcgInstructionList.OP_COMPARE_GT);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (ByteType.s_byteType)
                     || targetType.equals (CharType.s_charType)
                     || targetType.equals (CharType.s_charType.getStreamType ()))
            {
            }
            else if (targetType.equals (DoubleType.s_doubleType))
            {
                type = FcgType.DOUBLE;
                listing.loadVar (variable);
                // String to number: RuntimeLibrary.stringToDouble, stringToFloat and stringToInt
                // each take the char array and return the primitive.
                listing.invokeClassMethod (rti, "stringToDouble", FcgType.DOUBLE, 1);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (FloatType.s_floatType))
            {
                type = FcgType.FLOAT;
                listing.loadVar (variable);
                listing.invokeClassMethod (rti, "stringToFloat", FcgType.FLOAT, 1);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (IntType.s_intType))
            {
                type = FcgType.INT;
                listing.loadVar (variable);
                listing.invokeClassMethod (rti, "stringToInt", FcgType.INT, 1);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (LongType.s_longType)
                     || targetType.equals (LongType.s_longType)
                     || targetType.equals (ShortType.s_shortType))
            {
            }
            else if (targetType.equals (SAXEventsLibrary.getSAXEventStream ()))
            {
                // The operand's char array becomes the text of the single event, shared rather
                // than copied.
                FcgClassReferenceType fcgSaxEventType = getSAXEventType (fcgCodeGen);
                type = createOneElementSAXEventArray (listing, copyVariableName, fcgSaxEventType);

                listing.loadVar (copyVariableName, type);
                listing.loadLiteral (0);
                listing.loadArrayElement (fcgSaxEventType);
                listing.loadVar (variable);
                listing.storeInstanceField( fcgSaxEventType,
                                           "m_" + fcgCodeGen.getSafeName ( "addText" ) + "_" +  fcgCodeGen.getSafeName ("text"),
                                           FcgArrayType.CHAR_ARRAY);
            }
			else if ( targetType.equals(CursorType.s_cursorType) ) {
				// a string cannot be turned into a node set: the generated code always throws
				listing.loadLiteral(true);
				listing.beginIf();
					listing.loadLiteral("Cannot convert a String to a NodeSet");
					listing.createObjectExpr(FcgType.RUNTIME_EXCEPTION,1);
					listing.throwObject();
				listing.endIf();

				//just dummy values to keep the fcg happy
				type = CursorType.s_cursorType.getFCGType(fcgCodeGen);
				listing.loadNull();
				listing.defineVar (null, type, copyVariableName, true);
			}
        }
        else if (sourceType.equals (DoubleType.s_doubleType))
        {
            if (targetType.equals (DecimalType.s_decimalType))
            {
            }
            else if (targetType.equals (DecimalType.s_decimalType))
            {
                type = FcgType.BIG_DECIMAL;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.DOUBLE, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (BooleanType.s_booleanType))
            {
                type = FcgType.BOOLEAN;
                listing.loadVar (variable);
                // Double to boolean is left to convertExpr from DOUBLE to BOOLEAN.
                listing.convertExpr (FcgType.DOUBLE, FcgType.BOOLEAN);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (ByteType.s_byteType))
            {
                type = FcgType.BYTE;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.DOUBLE, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (CharType.s_charType))
            {
                type = FcgType.CHAR;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.DOUBLE, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (CharType.s_charType.getStreamType ()))
            {
                type = FcgArrayType.CHAR_ARRAY;
                listing.loadVar (variable);
                // Double to string goes through RuntimeLibrary.doubleToCharArray10.
                listing.invokeClassMethod (rti, "doubleToCharArray10", FcgArrayType.CHAR_ARRAY, 1);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (DoubleType.s_doubleType))
            {
                type = FcgType.DOUBLE;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.DOUBLE, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (FloatType.s_floatType))
            {
                type = FcgType.FLOAT;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.DOUBLE, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (IntType.s_intType))
            {
                type = FcgType.INT;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.DOUBLE, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (LongType.s_longType))
            {
                type = FcgType.LONG;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.DOUBLE, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (ShortType.s_shortType))
            {
                type = FcgType.SHORT;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.DOUBLE, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (SAXEventsLibrary.getSAXEventStream ()))
            {
                // Double into SAX events: the array is built first, then doubleToCharArray10 of
                // the operand becomes the event's text.
                FcgClassReferenceType fcgSaxEventType = getSAXEventType (fcgCodeGen);
                type = createOneElementSAXEventArray (listing, copyVariableName, fcgSaxEventType);

                listing.loadVar (copyVariableName, type);
                listing.loadLiteral (0);
                listing.loadArrayElement (fcgSaxEventType);
                listing.loadVar (variable);
                listing.invokeClassMethod (rti, "doubleToCharArray10", FcgArrayType.CHAR_ARRAY, 1);
                listing.storeInstanceField( fcgSaxEventType,
                                            "m_" + fcgCodeGen.getSafeName ( "addText" ) + "_" +  fcgCodeGen.getSafeName ("text"),
                                            FcgArrayType.CHAR_ARRAY);
            }
        }
        else if (sourceType.equals (FloatType.s_floatType))
        {
            if (targetType.equals (DecimalType.s_decimalType))
            {
                type = FcgType.BIG_DECIMAL;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.FLOAT, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (DecimalType.s_decimalType))
            {
                type = FcgType.BIG_DECIMAL;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.FLOAT, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (BooleanType.s_booleanType))
            {
                type = FcgType.BOOLEAN;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.FLOAT, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (ByteType.s_byteType))
            {
                type = FcgType.BYTE;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.FLOAT, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (CharType.s_charType))
            {
                type = FcgType.CHAR;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.FLOAT, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (CharType.s_charType.getStreamType ()))
            {
                type = FcgArrayType.CHAR_ARRAY;
                listing.loadVar (variable);
                // Float to string goes through RuntimeLibrary.floatToCharArray10, with the class
                // reference looked up again rather than taken from rti.
                listing.invokeClassMethod (fcgCodeGen.getClassReferenceType (RuntimeLibrary.class.getName ()), "floatToCharArray10", FcgArrayType.CHAR_ARRAY, 1);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (DoubleType.s_doubleType))
            {
                type = FcgType.DOUBLE;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.FLOAT, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (FloatType.s_floatType))
            {
                type = FcgType.FLOAT;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.SHORT, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (IntType.s_intType))
            {
                type = FcgType.INT;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.FLOAT, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (LongType.s_longType))
            {
                type = FcgType.LONG;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.FLOAT, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (ShortType.s_shortType))
            {
                type = FcgType.SHORT;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.FLOAT, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
        }
        else if (sourceType.equals (IntType.s_intType))
        {
            if (targetType.equals (DecimalType.s_decimalType))
            {
            }
            else if (targetType.equals (DecimalType.s_decimalType))
            {
                type = FcgType.BIG_DECIMAL;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.INT, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (BooleanType.s_booleanType))
            {
                type = FcgType.BOOLEAN;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.INT, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (ByteType.s_byteType))
            {
                type = FcgType.BYTE;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.INT, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (CharType.s_charType))
            {
                type = FcgType.CHAR;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.INT, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (CharType.s_charType.getStreamType ()))
            {
                type = FcgArrayType.CHAR_ARRAY;
                listing.loadVar (variable);
                // Int to string is left to convertExpr from INT to the char array type.
                listing.convertExpr (FcgType.INT, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (DoubleType.s_doubleType))
            {
                type = FcgType.DOUBLE;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.INT, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (FloatType.s_floatType))
            {
                type = FcgType.FLOAT;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.INT, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (IntType.s_intType))
            {
            }
            else if (targetType.equals (LongType.s_longType))
            {
                type = FcgType.LONG;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.INT, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (ShortType.s_shortType))
            {
                type = FcgType.SHORT;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.INT, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (SAXEventsLibrary.getSAXEventStream ()))
            {
                FcgClassReferenceType fcgSaxEventType = getSAXEventType (fcgCodeGen);
                type = createOneElementSAXEventArray (listing, copyVariableName, fcgSaxEventType);

                listing.loadVar (copyVariableName, type);
                listing.loadLiteral (0);
                listing.loadArrayElement (fcgSaxEventType);
                listing.loadVar (variable);
                // Int into SAX events: the unary to-char-array operation makes the text from the
                // int.
                listing.unaryOperationExpr (FcgInstructionList.OP_UNARY_TO_CHAR_ARRAY);
                listing.storeInstanceField( fcgSaxEventType,
                                             "m_" + fcgCodeGen.getSafeName ("addText") +
                                             "_" +  fcgCodeGen.getSafeName ("text"),
                                             FcgArrayType.CHAR_ARRAY);
            }
        }
        else if (sourceType.equals (LongType.s_longType))
        {
            if (targetType.equals (DecimalType.s_decimalType)
                || targetType.equals (DecimalType.s_decimalType))
            {
            }
            else if (targetType.equals (BooleanType.s_booleanType))
            {
                // Long source: each listed target converts from LONG through convertExpr.
                type = FcgType.BOOLEAN;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.LONG, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (ByteType.s_byteType))
            {
                type = FcgType.BYTE;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.LONG, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (CharType.s_charType))
            {
                type = FcgType.CHAR;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.LONG, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (CharType.s_charType.getStreamType ()))
            {
            }
            else if (targetType.equals (DoubleType.s_doubleType))
            {
                type = FcgType.DOUBLE;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.LONG, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (FloatType.s_floatType))
            {
                type = FcgType.FLOAT;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.LONG, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (IntType.s_intType))
            {
                type = FcgType.INT;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.LONG, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (LongType.s_longType))
            {
                type = FcgType.LONG;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.LONG, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (ShortType.s_shortType))
            {
                type = FcgType.SHORT;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.LONG, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
        }
        else if (sourceType.equals (ShortType.s_shortType))
        {
            if (targetType.equals (DecimalType.s_decimalType)
                || targetType.equals (DecimalType.s_decimalType))
            {
            }
            else if (targetType.equals (BooleanType.s_booleanType))
            {
                // Short source: each listed target converts from SHORT through convertExpr.
                type = FcgType.BOOLEAN;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.SHORT, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (ByteType.s_byteType))
            {
                type = FcgType.BYTE;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.SHORT, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (CharType.s_charType))
            {
                type = FcgType.CHAR;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.SHORT, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (CharType.s_charType.getStreamType ()))
            {
            }
            else if (targetType.equals (DoubleType.s_doubleType))
            {
                type = FcgType.DOUBLE;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.SHORT, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (FloatType.s_floatType))
            {
                type = FcgType.FLOAT;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.SHORT, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (IntType.s_intType))
            {
                type = FcgType.INT;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.SHORT, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (LongType.s_longType))
            {
                type = FcgType.LONG;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.SHORT, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (ShortType.s_shortType))
            {
                type = FcgType.SHORT;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.SHORT, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
        }
	else if (sourceType.equals (CursorType.s_cursorType))
	{
	    fcgCodeGen.getClassReferenceType (RuntimeLibrary.class.getName ());
	    if (targetType.equals (CharType.s_charType.getStreamType ()))
	    {
		// Cursor to string: the copy variable is defined uninitialised and set to
		// s_emptyCharStream for an empty cursor, otherwise to getStringValueX converted to a char
		// array.
		type = FcgArrayType.CHAR_ARRAY;
		FcgVariable cursorVariable = listing.defineVar (null, type, copyVariableName, false);
		listing.loadVar (variable);
		listing.invokeInterfaceMethod (FcgType.XDMCURSOR, "isEmpty", FcgType.BOOLEAN, 0);
		listing.beginIf ();
		listing.loadClassField (rti, "s_emptyCharStream", FcgArrayType.CHAR_ARRAY);
		listing.storeVarStmt (cursorVariable);
		listing.beginElse ();
		listing.loadVar (variable);
		listing.invokeInterfaceMethod (FcgType.XDMCURSOR, "getStringValueX", FcgType.STRING, 0);
		listing.convertExpr (FcgType.STRING, FcgArrayType.CHAR_ARRAY);
		listing.storeVarStmt (cursorVariable);
		listing.endIf ();
	    }
	    else if (targetType.equals (DoubleType.s_doubleType))
	    {
		type = FcgType.DOUBLE;
		listing.loadVar (variable);
		// Cursor to number goes through RuntimeLibrary: cursorToDouble here, cursorToFloat,
		// cursorToInt and, for decimal, cursorToDecimal below.
		listing.invokeClassMethod (rti, "cursorToDouble", FcgType.DOUBLE, 1);
		listing.defineVar (null, type, copyVariableName, true);
	    }
	    else if (targetType.equals (FloatType.s_floatType))
	    {
		type = FcgType.FLOAT;
		listing.loadVar (variable);
		listing.invokeClassMethod (rti, "cursorToFloat", FcgType.FLOAT, 1);
		listing.defineVar (null, type, copyVariableName, true);
	    }
	    else if (targetType.equals (IntType.s_intType))
	    {
		type = FcgType.INT;
		listing.loadVar (variable);
		listing.invokeClassMethod (rti, "cursorToInt", FcgType.INT, 1);
		listing.defineVar (null, type, copyVariableName, true);
	    }
	    else if (targetType.equals (BooleanType.s_booleanType))
	    {
		type = FcgType.BOOLEAN;
		// Cursor to boolean is the negated isEmpty, written as an if that stores false or true
		// into the copy variable.
		FcgVariable cursorVariable = listing.defineVar (null, type, copyVariableName, false);
		listing.loadVar (variable);
		listing.invokeInterfaceMethod (FcgType.XDMCURSOR, "isEmpty", FcgType.BOOLEAN, 0);
		listing.beginIf ();
                listing.loadLiteral (false);
		listing.storeVarStmt (cursorVariable);
		listing.beginElse ();
		listing.loadLiteral (true);
		listing.storeVarStmt (cursorVariable);
		listing.endIf ();
	    }
	    else if (targetType.equals (SAXEventsLibrary.getSAXEventStream ()))
	    {
		// Cursor into SAX events: the event's text is s_emptyCharStream for an empty cursor and
		// the string value as a char array otherwise.
		FcgClassReferenceType fcgSaxEventType = getSAXEventType (fcgCodeGen);
		type = createOneElementSAXEventArray (listing, copyVariableName, fcgSaxEventType);

		listing.loadVar (variable);
		listing.invokeInterfaceMethod (FcgType.XDMCURSOR, "isEmpty", FcgType.BOOLEAN, 0);
		listing.beginIf ();
		    listing.loadVar (copyVariableName, type);
		    listing.loadLiteral (0);
		    listing.loadArrayElement (fcgSaxEventType);
		    listing.loadClassField (rti, "s_emptyCharStream", FcgArrayType.CHAR_ARRAY);
		    listing.storeInstanceField( fcgSaxEventType,
						"m_" + fcgCodeGen.getSafeName ("addText") +
						"_" +  fcgCodeGen.getSafeName ("text"),
						FcgArrayType.CHAR_ARRAY);
		listing.beginElse ();
		    listing.loadVar (copyVariableName, type);
		    listing.loadLiteral (0);
		    listing.loadArrayElement (fcgSaxEventType);
		    listing.loadVar (variable);
                    listing.invokeInterfaceMethod (FcgType.XDMCURSOR, "getStringValueX", FcgType.STRING, 0);
		    listing.convertExpr (FcgType.STRING, FcgArrayType.CHAR_ARRAY);
		    listing.storeInstanceField (fcgSaxEventType,
						"m_" + fcgCodeGen.getSafeName ("addText") + "_" +
						fcgCodeGen.getSafeName ("text"),
						FcgArrayType.CHAR_ARRAY);

		listing.endIf ();

	    }
	    else if (targetType.equals (DecimalType.s_decimalType))
	    {
		type = FcgType.BIG_DECIMAL;
		listing.loadVar (variable);
		listing.invokeClassMethod (rti, "cursorToDecimal", FcgType.BIG_DECIMAL, 1);
		listing.defineVar (null, type, copyVariableName, true);
	    }
	}
        else if (sourceType.equals (SAXEventsLibrary.getSAXEventStream ()))
        {
            // SAX source to boolean is the literal true; the operand was already generated into
            // variable at the top, so its code runs even though its value is not read.
            if (targetType.equals (BooleanType.s_booleanType))
            {
                type = FcgType.BOOLEAN;
                listing.loadLiteral (true);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (CharType.s_charType.getStreamType ())
                     || !targetType.equals (IntType.s_intType))
            {
            }
        }
        else if (sourceType.equals (QNameType.s_qnameType) && targetType.equals (CharType.s_charType.getStreamType ()))
        {
            // "prefix:local", or the local part alone when the prefix is empty, as the other
            // paths give it
            FcgClassReferenceType qname = fcgCodeGen.getClassReferenceType ("javax.xml.namespace.QName");
            // String variable for the QName text, assigned in both arms of the prefix test and
            // converted to a char array after it.
            FcgVariable text = listing.defineVar (null, FcgType.STRING, fcgCodeGen.generateNewLocalVariableName (), false);
            listing.loadVar (variable);
            // The prefix is tested by comparing its length with 0, so an empty prefix takes the
            // local part alone.
            listing.invokeInstanceMethod (qname, "getPrefix", FcgType.STRING, 0);
            listing.invokeInstanceMethod (FcgType.STRING, "length", FcgType.INT, 0);
            listing.loadLiteral (0);
            listing.binaryOperationExpr (FcgInstructionList.OP_COMPARE_EQ);
            listing.beginIf ();
            listing.loadVar (variable);
            listing.invokeInstanceMethod (qname, "getLocalPart", FcgType.STRING, 0);
            listing.storeVarStmt (text);
            listing.beginElse ();
            listing.loadVar (variable);
            listing.invokeInstanceMethod (qname, "getPrefix", FcgType.STRING, 0);
            listing.loadLiteral (":");
            // concat takes one argument on its receiver: prefix plus ":" first, then that result
            // plus the local part.
            listing.invokeInstanceMethod (FcgType.STRING, "concat", FcgType.STRING, 1);
            listing.loadVar (variable);
            listing.invokeInstanceMethod (qname, "getLocalPart", FcgType.STRING, 0);
            listing.invokeInstanceMethod (FcgType.STRING, "concat", FcgType.STRING, 1);
            listing.storeVarStmt (text);
            listing.endIf ();
            listing.loadVar (text);
            // convertExpr returns the char array type, which is both the copy variable's type and
            // the result type.
            type = listing.convertExpr (FcgType.STRING, FcgArrayType.CHAR_ARRAY);
            listing.defineVar (null, type, copyVariableName, true);
        }
        else if (sourceType.equals (CoerceInstruction.s_ftdRefType))
        {
            if (targetType.equals (SAXEventsLibrary.getSAXEventStream ()))
            {
            }
            else if (targetType.equals (CharType.s_charType.getStreamType ()))
            {
            }
            if (sourceType.equals (QNameType.s_qnameType))
            {
            }
        }

        // type is still null when no branch above converted the value; the listing then gets an
        // Object variable holding null so the final load has a variable to read, and the warning
        // names the instruction.
        if (type == null)
        {
            s_logger.warn ("coersion from " + sourceType + " to " + targetType + " not supported for " + instruction);
            type = FcgType.OBJECT;
            listing.loadNull ();
            listing.defineVar (null, FcgType.OBJECT, copyVariableName, true);
        }


		// Loads the copy variable by name and type; each branch that set type also defined it, so
		// this leaves the converted value loaded for the caller.
		listing.loadVar( copyVariableName, type );
        return type;
    }
}
