package com.ibm.xtq.xslt.xylem.instructions;

import com.ibm.xtq.xslt.xylem.types.CursorType;
import com.ibm.xtq.xslt.xylem.types.SAXEventsLibrary;
import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.Function;
import com.ibm.xylem.IDebuggerInterceptor;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.ReadObjectFileHelper;
import com.ibm.xylem.ReductionHelper;
import com.ibm.xylem.Type;
import com.ibm.xylem.TypeCheckException;
import com.ibm.xylem.TypeEnvironment;
import com.ibm.xylem.WriteObjectFileHelper;
import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.IStreamOptimizationInstruction;
import com.ibm.xylem.codegen.fcg.iface.FcgCodeGen;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgClassReferenceType;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgInstructionList;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;
import com.ibm.xylem.instructions.UnaryPrimopInstruction;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.types.ByteType;
import com.ibm.xylem.types.CharType;
import com.ibm.xylem.types.DecimalType;
import com.ibm.xylem.types.DoubleType;
import com.ibm.xylem.types.FloatType;
import com.ibm.xylem.types.INumericalType;
import com.ibm.xylem.types.IntType;
import com.ibm.xylem.types.LongType;
import com.ibm.xylem.types.ShortType;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

public class CoerceInstruction
  extends UnaryPrimopInstruction
  implements IStreamOptimizationInstruction
{
    /**
     * Declared type.
     */
    protected Type m_type;

    // Class objects, looked up lazily and cached
    static Class class$com$ibm$xtq$xslt$runtime$RuntimeLibrary;
    static Class class$org$apache$xml$serializer$SerializationHandler;
    static Class class$com$ibm$xtq$xml$xdm$XDMCursor_SAXBuildable;

    /**
     * Emits Java source that replays a SAX event stream into a fresh result-tree cursor and
     * returns the name of the local variable holding that cursor.
     */
    private static String convertSAXEvents(
    	final String streamVL,
        final DataFlowCodeGenerationHelper code,
        final CodeGenerationTracker tracker) {
    	// The name is reserved first but assigned only at the end, so the returned variable is set
    	// only once the playback has finished.
    	String valueVL = code.generateNewLocalVariableName ();

    	String cursorVL = code.generateNewLocalVariableName ();
    	code.appendAssignment (
    			cursorVL,
    			CursorType.s_cursorType,
    			".__this__.getXDMManagerFactory().get(com.ibm.xtq.xml.xdm.dtm.XDMManagerDTM.class).getRTFXDMCursor()",
    			tracker);

    	final String outputDomBuilderVL = code.generateNewLocalVariableName ();
        // Class names come from cached Class objects, so the emitted declaration uses fully
        // qualified names. The cursor is cast to XDMCursor_SAXBuildable before it is passed in.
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
    	// Declared before the emitted try block so the cursor can still be read after the block
    	// closes.
    	CursorType.s_cursorType.appendHolderVariableDeclaration (
    			code,
    			tmpVL,
    			false,
    			null,
    			tracker);

    	final String namespaceTrackerVL = code.generateNewLocalVariableName ();
    	// The tracker is seeded from the running object's prefix counter.
    	code.append ("final com.ibm.xtq.xslt.runtime.NamespaceTracker " + namespaceTrackerVL + " = new com.ibm.xtq.xslt.runtime.NamespaceTracker(__this__.getNSPrefixCounter());\n");
    	code.append ("try {\n");

    	// Output document
        code.append (outputDomBuilderVL + ".startDocument();\n");
    	// The playback call sits between startDocument and endDocument, and flushPending follows,
    	// so the builder sees one complete document.
    	code.append (code.getClassName () + "." + Function.generateFunctionName (code, "xslt1$playback-sax-events") + "(" + code.generateThisVar () + ", " + streamVL + ", " + outputDomBuilderVL + ", " + namespaceTrackerVL + ");\n");
        code.append (outputDomBuilderVL + ".endDocument();\n");
        code.append (outputDomBuilderVL + ".flushPending();\n");

        // The holder takes the cursor only after flushPending, so the cursor is never handed on
        // while output is still pending.
        code.append (tmpVL + " = " + cursorVL + ";\n");
    	code.append ("} catch (Exception e) { e.printStackTrace(); throw new RuntimeException(); }\n");

        code.appendAssignment (
        		valueVL,
        		CursorType.s_cursorType,
        		tmpVL,
        		tracker);

        return valueVL;
    }

    /**
     * Narrows through the standard Number conversions, which truncate or wrap. For example, 300 as
     * a byte gives 44, and 65 as a char gives 'A'. Returns null for any type not listed.
     */
    private static Object createNumericalValue (
    		final Number value,
    		final INumericalType type) {
    	if (type.equals (ByteType.s_byteType)) {
    		return new Byte (value.byteValue ());
    	}
    	else if (type.equals (CharType.s_charType)) {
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
    		// new BigDecimal(double) keeps the exact binary value, so 0.1 becomes
    		// 0.1000000000000000055511151231257827...
    		return new BigDecimal (value.doubleValue ());
    	}
    	else {
    		return null;
    	}
    }

    /**
     * Byte, short, int and long parse strictly: "1.5" or "300" for a byte throws
     * NumberFormatException to the caller. Only double and float fall back to NaN.
     */
    private static Object createNumericalValue (
    		final String s,
    		final INumericalType type) {
    	if (type.equals (ByteType.s_byteType)) {
    		return new Byte (s);
    	}
    	else if (type.equals (CharType.s_charType)) {
    		// Parses as a double and truncates, so "65.9" gives 'A'.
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
    			// Goes through a double, so "0.1" yields the binary expansion rather than exactly
    			// 0.1.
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
        if (null != debugger)
            debugger.enter(this, env, f);
        BindingEnvironment contBindEnv = evaluateBindingEnvironment(f);
        Type returnType = this.evaluateType(f);
        Object result = evaluateCoersion(env, m_operand, returnType, f, contBindEnv, debugger);
        return Debugger.leave(debugger, this, env, f, result);
    }

	public Instruction cloneWithoutTypeInformation(Instruction neighbour) {
        return new CoerceInstruction(neighbour, m_type);
	}

    /**
     * @see com.ibm.xylem.Instruction#replaceTypeVariables(java.util.Map)
     */
    public void replaceTypeVariables(Map s) {
        super.replaceTypeVariables(s);
        m_type = m_type.replaceType(s);
        // The cached type is refreshed so it matches m_type after substitution.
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
        // The operand is checked for its own consistency, but the result is always the declared
        // type, whatever the operand's type.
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
        super.generateReducedForm(helper, children, benv);

    }

    /**
     * @see com.ibm.xylem.Instruction#read(com.ibm.xylem.ReadObjectFileHelper, com.ibm.xylem.BindingEnvironment)
     */
    public void read(ReadObjectFileHelper hlpr, BindingEnvironment fbenv) throws Exception
    {
        super.read(hlpr, fbenv);
        // The order must mirror write: superclass fields first, then the declared type.
        m_type = hlpr.readType();
        setCachedType(m_type);
    }

    /**
     * @see com.ibm.xylem.Instruction#write(com.ibm.xylem.WriteObjectFileHelper)
     */
    public void write(WriteObjectFileHelper hlpr) throws IOException
    {
        super.write(hlpr);
        // Written after the superclass fields; read expects the same order.
        hlpr.writeType(m_type);
    }

    /**
     * Adds the functions called to a set
     * @param callees the set to add to
     */
    public void accumulateFunctionsCalled(Set callees)
    {
        super.accumulateFunctionsCalled(callees);
    }

	private static FcgClassReferenceType getSAXEventType (final FcgCodeGen fcgCodeGen) {
    	// The cast assumes the stream's element type maps to a class reference type.
    	return (FcgClassReferenceType) SAXEventsLibrary.getSAXEventStream ().getElementType ().getFCGType (fcgCodeGen);
	}

	/**
	 * The array length 1 is pushed before the array is created. Then the array, index 0 and a new
	 * event built from one argument are loaded, in the order the element store consumes them.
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

}
