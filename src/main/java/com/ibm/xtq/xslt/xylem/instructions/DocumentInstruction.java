/*
 * Compiles and interprets an XSLT document() call, which turns a URI-valued operand into an XDM
 * cursor over the loaded document. Each path (Java source text, FCG, BCEL bytecode and the
 * interpreter) reduces the operand to a String, a cursor or a plain object and then calls
 * LoadDocument.documentF. That call also receives the translet's XDM manager factory and URI
 * resolver, the stored stylesheet URI and the literal false. Except in the FCG path, it also
 * receives the translet's error handler and this instruction's source location. The stylesheet URI
 * is the only state beyond the operand, and read and write persist it right after the superclass
 * data.
 */
package com.ibm.xtq.xslt.xylem.instructions;

import org.apache.bcel.generic.BasicType;
import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.ObjectType;
import com.ibm.xtq.xml.xdm.XDMCursor;
import com.ibm.xtq.xslt.runtime.AbstractTranslet;
import com.ibm.xtq.xslt.runtime.LoadDocument;
import com.ibm.xtq.xslt.xylem.interpreter.CursorStream;
import com.ibm.xtq.xslt.xylem.types.CursorType;
import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.Function;
import com.ibm.xylem.IDebuggerInterceptor;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.ReadObjectFileHelper;
import com.ibm.xylem.Type;
import com.ibm.xylem.TypeCheckException;
import com.ibm.xylem.TypeEnvironment;
import com.ibm.xylem.WriteObjectFileHelper;
import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.codegen.fcg.iface.FcgCodeGen;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgClassReferenceType;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgInstructionList;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;
import com.ibm.xylem.instructions.CharStreamToJavaStringInstruction;
import com.ibm.xylem.instructions.LiteralInstruction;
import com.ibm.xylem.instructions.UnaryPrimopInstruction;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.interpreter.IStream;
import com.ibm.xylem.types.CharType;
import com.ibm.xylem.types.JavaObjectType;

import java.io.IOException;
import java.util.LinkedList;

public class DocumentInstruction extends UnaryPrimopInstruction {

	/**
	 * Stylesheet URI passed unchanged to documentF as its String argument, and serialized by
	 * write/read.
	 */
	protected String m_xslURI;

	public String getStylesheetURI() {
		return m_xslURI;
	}

	/**
	 * Empty constructer for read()
	 */
	public DocumentInstruction() {
		super();
	}

	@Override
	public void read(ReadObjectFileHelper in, BindingEnvironment bindingEnv)
			throws Exception {
		super.read(in, bindingEnv);
		// Must be read in the same position write stores it, after the superclass fields, or
		// deserialization falls out of step.
		m_xslURI = in.readString();
	}

	@Override
	public void write(WriteObjectFileHelper out) throws IOException {
		super.write(out);
		out.writeString(m_xslURI);
	}

	/**
	 * Constructs a document instruction
	 * 
	 * @param instruction -
	 *            the instruction evaluating to a URI
	 * @param xslURI
	 *            the stylesheet URI
	 */
	public DocumentInstruction(Instruction instruction, String xslURI) {
		super(instruction);
		m_xslURI = xslURI;
	}

	/**
	 * Constructs a document instruction with an empty stylesheet URI
	 * 
	 * @param instruction -
	 *            the instruction evaluating to a URI
	 */
	public DocumentInstruction(Instruction instruction) {
		super(instruction);
		m_xslURI = "";
	}
	
	@Override
    public Instruction cloneWithoutTypeInformation( Instruction child ) {
        // Keeps the stylesheet URI and source location but takes the caller's operand instead of
        // cloning its own.
        Instruction object = new DocumentInstruction( child, m_xslURI);
        object.setSourceLocation(getSourceLocation());
        return object;
    }

	@Override
	public String generateCodeBasedOnDataFlow(
			DataFlowCodeGenerationHelper helper,
			CodeGenerationTracker tracker, String dontNameLocalVariableStartingWith,
			boolean reqResultAtEnd) {

		String finalVariableName = helper
				.generateNewLocalVariableName(dontNameLocalVariableStartingWith);

		// The resolved operand type picks how its value is turned into the Object argument of
		// documentF.
		Type operandType = tracker.resolveType(m_operand);

		String operandCode;

		// A character stream is wrapped in new String(...) so documentF receives a String rather
		// than the stream itself.
		if (operandType.equals(CharType.s_charType.getStreamType())) {
			StringBuffer sb = new StringBuffer();
			sb.append("new String(").append(
					tracker.generateConventionally(m_operand, helper)).append(
					")");
			operandCode = sb.toString();
		} else if (operandType.equals(CursorType.s_cursorType)) {
			// Cursor operands are emitted through CursorType's helper instead of the plain
			// conventional path.
			operandCode = CursorType.generateWithCloneIfNeeded(m_operand, helper, tracker); 
		} else {
			operandCode = tracker.generateConventionally(m_operand, helper);
		}
		
		String finalURIResolverVar = helper.generateNewLocalVariableName(dontNameLocalVariableStartingWith);
		// Emits a local holding the translet's URI resolver, declared with the class name of the
		// lazily loaded URIResolver class.
		helper.append((classURIResolver == null ? classURIResolver = loadClass("javax.xml.transform.URIResolver") : classURIResolver)
				.getName() + " " + finalURIResolverVar + " = " + "__this__"
				+ ".getURIResolver(); \n");
		
		// The result variable is declared separately because its assignment is built piece by
		// piece by the appends below.
		helper.append(tracker.resolveType(this) + " " + finalVariableName
			+ ";\n");
		
		String srcLocCode;
        if (getSourceLocation() == null) {
            srcLocCode = "null";
        } else {
        	// The source location's own code is generated before the documentF call text, so
        	// anything it appends comes first.
        	srcLocCode = getSourceLocation().generateCodeBasedOnDataFlow(helper, tracker, dontNameLocalVariableStartingWith, reqResultAtEnd);
        }
		
		// Builds the call text in documentF's argument order: manager factory, resolver, operand,
		// escaped stylesheet URI, false, error handler, source location.
		helper
				.append(finalVariableName
						+ " = "
						+ (classLoadDocument == null ? classLoadDocument = loadClass("com.ibm.xtq.xslt.runtime.LoadDocument")
								: classLoadDocument).getName()
						+ ".documentF("
						+ "__this__"
						+ ".getXDMManagerFactory()," + finalURIResolverVar + "," + operandCode + ", \""
						+ LiteralInstruction.escape(m_xslURI) + "\", false, "
						);
		// In the all-static setting, getErrorHandler must be qualified with __this__; otherwise it
		// is called unqualified on the enclosing instance.
		if (helper.getSettings().isMakeAllMethodsStatic()) {
			helper.append("__this__" + ".");
		}

		helper.append("getErrorHandler(), " + srcLocCode + ");\n");
		
		return finalVariableName;
	}

	public FcgType generateCode(FcgCodeGen gen,
			CodeGenerationTracker tracker,
			String dontNameLocalVariableStartingWith, boolean reqResultAtEnd,
			FcgInstructionList map) {
		FcgClassReferenceType abstractTransletType = gen
				.getClassReferenceType((classAbstractTranslet == null ? classAbstractTranslet = loadClass("com.ibm.xtq.xslt.runtime.AbstractTranslet")
						: classAbstractTranslet).getName());
		Type operandType = tracker.resolveType(m_operand);

		// Pushes values in the order of documentF's parameters: the manager factory and the
		// resolver are fetched from this, then the operand is generated.
		gen.generateThisVar(map);
		map.invokeInstanceMethod(abstractTransletType, "getXDMManagerFactory", gen
				.getClassReferenceType((classXDMManagerFactory == null ? classXDMManagerFactory = loadClass("com.ibm.xtq.xml.xdm.XDMManagerFactory")
						: classXDMManagerFactory).getName()), 0);
		gen.generateThisVar(map);
		map.invokeInstanceMethod(abstractTransletType, "getURIResolver", gen
				.getClassReferenceType((classURIResolver == null ? classURIResolver = loadClass("javax.xml.transform.URIResolver")
						: classURIResolver).getName()), 0);
		if (operandType.equals(CharType.s_charType.getStreamType())) {
			tracker.generateConventionally(m_operand, gen, map);
			// A character stream arrives as a char array and is converted to a String before the
			// call.
			map.convertExpr(FcgType.CHAR_ARRAY, FcgType.STRING);
		} else if (operandType.equals(CursorType.s_cursorType)) {
			CursorType.generateWithCloneIfNeeded(m_operand, gen, tracker, map); 
		} else {
			tracker.generateConventionally(m_operand, gen, map);
		}
		map.loadLiteral(m_xslURI);
		map.loadLiteral(false);
		// Calls the runtime library's documentF with the five values pushed above and yields an
		// XDM cursor.
		return map.invokeClassMethod(FcgType.RUNTIME_LIBRARY, "documentF", FcgType.XDMCURSOR, 5);
	}

		
	public void generateCode(BCELCodeGenerationHelper helper,
			CodeGenerationTracker tracker, String dontNameLocalVariableStartingWith,
			InstructionHandle targetIfFalseOrNull,
			InstructionListBuilder instructionList) {
		
		// The operand is evaluated first and parked in a fresh register, because documentF needs
		// the factory and resolver below it on the stack.
		final int registerStorage = tracker.allocateRegister();
		Type operandType = tracker.resolveType(m_operand);
        if (operandType.equals(CharType.s_charType.getStreamType())) {
            // For a character stream, CharStreamToJavaStringInstruction emits the conversion to a
            // Java String.
            CharStreamToJavaStringInstruction.generateJavaString(helper, tracker, m_operand, instructionList);
        } else if (operandType.equals(CursorType.s_cursorType)) { 
        	CursorType.generateWithCloneIfNeeded(m_operand, helper, tracker, instructionList);
    	} else {
            tracker.generateConventionally(m_operand, helper, null, instructionList);
        }
		
		instructionList.appendAStore(registerStorage);
		instructionList.appendThis();
		instructionList.appendInvokeMethod((classAbstractTranslet == null ? classAbstractTranslet = loadClass("com.ibm.xtq.xslt.runtime.AbstractTranslet")
				: classAbstractTranslet).getName(), "getXDMManagerFactory", new JavaObjectType("com.ibm.xtq.xml.xdm.XDMManagerFactory"));
		instructionList.appendThis();
		instructionList.appendInvokeMethod((classAbstractTranslet == null ? classAbstractTranslet = loadClass("com.ibm.xtq.xslt.runtime.AbstractTranslet")
				: classAbstractTranslet).getName(), "getURIResolver", new JavaObjectType("javax.xml.transform.URIResolver"), new Type[]{});
		// Stack is now factory, resolver, operand, followed by the stylesheet URI constant and
		// false.
		instructionList.appendALoad(registerStorage);
		instructionList.appendConstant(m_xslURI);
		instructionList.appendConstant(false);
		instructionList.appendThis();
		// The error handler comes from this through the ErrorHandlerProvider interface method.
		instructionList.appendInvokeInterface((classErrorHandlerProvider == null ? classErrorHandlerProvider = loadClass("com.ibm.xylem.utils.ErrorHandlerProvider")
				: classErrorHandlerProvider).getName(), "getErrorHandler", new ObjectType((classErrorHandler == null ? classErrorHandler = loadClass("com.ibm.xylem.utils.ErrorHandler")
						: classErrorHandler).getName()));
		// Without a source location a null is pushed so the stack still matches documentF's seven
		// parameters.
		if (getSourceLocation() == null) {
            instructionList.appendNull();
        } else {
        	getSourceLocation().generateCode(helper, tracker, dontNameLocalVariableStartingWith, targetIfFalseOrNull, instructionList);
        }
		// The static call's signature must list the seven pushed types in exactly this order, or
		// the bytecode fails verification.
		instructionList.appendInvokeStatic((classLoadDocument == null ? classLoadDocument = loadClass("com.ibm.xtq.xslt.runtime.LoadDocument")
				: classLoadDocument).getName(), "documentF", CursorType.s_bcelType,
				new org.apache.bcel.generic.Type[]{
					new ObjectType((classXDMManagerFactory == null ? classXDMManagerFactory = loadClass("com.ibm.xtq.xml.xdm.XDMManagerFactory")
							: classXDMManagerFactory).getName()),
					new ObjectType((classURIResolver == null ? classURIResolver = loadClass("javax.xml.transform.URIResolver")
							: classURIResolver).getName()),
					BasicType.OBJECT, 
					BasicType.STRING, 
					BasicType.BOOLEAN,
					new ObjectType((classErrorHandler == null ? classErrorHandler = loadClass("com.ibm.xylem.utils.ErrorHandler")
							: classErrorHandler).getName()),
					new ObjectType((classSourceLocation == null ? classSourceLocation = loadClass("com.ibm.xylem.utils.SourceLocation")
							: classSourceLocation).getName())
				});
	}

	public Instruction cloneWithoutTypeInformation() {
        Instruction object = new DocumentInstruction( m_operand.cloneWithoutTypeInformation(), m_xslURI );
        object.setSourceLocation(getSourceLocation());
        return object;
	}

	public Type typeCheck(TypeEnvironment typeEnv,
			BindingEnvironment bindingEnv,
			LinkedList errors) throws TypeCheckException {
		super.doDefaultTypeCheck(typeEnv, bindingEnv, errors);
		// Any operand type is accepted; only the result is fixed to the cursor type.
		m_operand.typeCheck(typeEnv, bindingEnv, errors);

		return setCachedType(CursorType.s_cursorType);
	}

	public Type getType(TypeEnvironment typeEnv, BindingEnvironment bindingEnv) {
		return CursorType.s_cursorType;
	}

	public String innerToString() {
		StringBuffer sb = new StringBuffer();
		sb.append("document ");
		sb.append(m_xslURI);
		return sb.toString();
	}

	/**
	 * A document is loaded at run time through the translet, so no value built from it is pooled
	 * into a static constant.
	 */
	public boolean isStatic(BindingEnvironment bindingEnvironment) {
		return false;
	}

	public Object evaluate(Environment env, Function currFunction,
			IDebuggerInterceptor interpreterDebug, boolean returnPackedValue) {
		if (null != interpreterDebug) {
			interpreterDebug.enter(this, env, currFunction);
		}

		Object top = m_operand.evaluate(env, currFunction, interpreterDebug,
				false);

		// A CursorStream is unwrapped to its cursor, any other stream becomes its toString text,
		// and other values pass through as they are.
		if (top instanceof CursorStream) {
			top = ((CursorStream) top).getCursor();
		} else if (top instanceof IStream) {
			top = top.toString();
		}

		// The translet is looked up under the same "__this__" name the generated code uses.
		AbstractTranslet currAbstractTranslet = (AbstractTranslet) env.m_statics
				.get("__this__");
		XDMCursor cursor = LoadDocument.documentF(currAbstractTranslet
				.getXDMManagerFactory(), currAbstractTranslet
				.getURIResolver(), top, m_xslURI, false,
                currAbstractTranslet.getErrorHandler(), getSourceLocation() == null ? null : (com.ibm.xylem.utils.SourceLocation) getSourceLocation().evaluate(env, currFunction, interpreterDebug, false));

		// The loaded cursor is wrapped back into a CursorStream, the interpreter's form for cursor
		// values.
		return Debugger.leave(interpreterDebug, this, env, currFunction,
				new CursorStream((XDMCursor) cursor));
	}	
	/**
	 * Class objects filled in lazily on first use by any code generation path and then shared by
	 * every instance.
	 */
	static Class classURIResolver, classLoadDocument, classAbstractTranslet,
		classXDMManagerFactory, classErrorHandlerProvider, classErrorHandler,
		classSourceLocation; 

    /**
     * Turns a checked ClassNotFoundException into an unchecked NoClassDefFoundError, so a missing
     * class fails code generation outright.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
