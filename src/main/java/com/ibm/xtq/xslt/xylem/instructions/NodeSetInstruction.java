/*
 * Turns a stream of SAX events into a cursor over a freshly built result tree fragment (RTF). It
 * can do this directly in the interpreter, or emit equivalent code through three back ends: Java
 * source text, an Fcg instruction list, or BCEL bytecode. Type checking requires the single
 * operand to unify with the SAX event stream type and gives the instruction the cursor type. Each
 * path gets an RTF cursor from the translet's DTM XDM manager and wraps it in an output DOM
 * builder. It then plays the events into the builder between startDocument and endDocument and
 * returns the cursor. The generated paths also memoize that cursor in a thread-local WeakHashMap
 * keyed by the operand value, while the interpreter path builds a new tree on every evaluation.
 */
package com.ibm.xtq.xslt.xylem.instructions;

import org.apache.bcel.generic.ArrayType;
import org.apache.bcel.generic.BasicType;
import org.apache.bcel.generic.BranchInstruction;
import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.ObjectType;
import com.ibm.xtq.xml.xdm.XDMCursor_SAXBuildable;
import com.ibm.xtq.xml.xdm.XDMManager;
import com.ibm.xtq.xml.xdm.XDMManagerFactory;
import com.ibm.xtq.xml.xdm.dtm.XDMManagerDTM;
import com.ibm.xtq.xslt.runtime.AbstractTranslet;
import com.ibm.xtq.xslt.runtime.Counter;
import com.ibm.xtq.xslt.runtime.NamespaceTracker;
import com.ibm.xtq.xslt.runtime.RuntimeLibrary;
import com.ibm.xtq.xslt.xylem.interpreter.CursorStream;
import com.ibm.xtq.xslt.xylem.interpreter.XSLTInterpreterUtilities;
import com.ibm.xtq.xslt.xylem.types.CursorType;
import com.ibm.xtq.xslt.xylem.types.SAXEventsLibrary;
import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.Function;
import com.ibm.xylem.IDebuggerInterceptor;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.Module;
import com.ibm.xylem.Type;
import com.ibm.xylem.TypeCheckException;
import com.ibm.xylem.TypeEnvironment;
import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.codegen.fcg.iface.FcgCodeGen;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgArrayType;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgAttrs;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgClassReferenceType;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgInstructionList;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgObjectType;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgVariable;
import com.ibm.xylem.instructions.UnaryPrimopInstruction;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.interpreter.ListStream;
import com.ibm.xylem.types.JavaObjectType;
import com.ibm.xylem.types.NamedType;

import java.util.LinkedList;

import org.apache.xml.serializer.SerializationHandler;

/**
 * A unary primop whose one operand, held in m_operand, is the SAX event stream to be materialized
 * as a tree.
 */
public class NodeSetInstruction extends UnaryPrimopInstruction {

	/**
	 * Names the thread-local member that holds the memo map for the data-flow and Fcg generators.
	 * It is null until the first of them runs on this instance, and later generations reuse that
	 * member. The BCEL generator does not read it and finds its map through the helper's
	 * generation memos instead.
	 */
	String m_memoizedVarName;	// track the member variable name

	/** The SAXEvent type */
	private static final NamedType s_saxEventType = new NamedType("SAXEvent");

	
	/**
	 * Constructor for NodeSetInstruction.
	 */
	public NodeSetInstruction() {
		super();
	}
	
	public NodeSetInstruction(Instruction operand) {
		super(operand);
	}

	/**
	 * @see UnaryPrimopInstruction#cloneWithoutTypeInformation(Instruction)
	 */
	public Instruction cloneWithoutTypeInformation(Instruction operand) {
		// Wraps only the given operand; m_memoizedVarName is not copied, so the clone allocates
		// its own memo member when it is first generated.
		return new NodeSetInstruction(operand);
	}

	/**
	 * @see Instruction#generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper, CodeGenerationTracker, String, boolean)
	 */
	public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper helper, CodeGenerationTracker tracker, String preferredName, boolean forResultNotSideEffect) {
		TypeEnvironment typeEnv = tracker.m_typeEnvironment;
		String result = helper.generateNewLocalVariableName(preferredName);

		// The operand's code is emitted first. The returned variable names the event stream, which
		// serves both as the memo key and as the playback input.
		String operandVar = tracker.generateConventionally(m_operand, helper);

		helper.append("///// BEGIN NodeSet body /////\n");
		// Declared without an initializer; the map lookup below assigns it before any read.
		helper.append(CursorType.s_cursorType.toString() + " " + result + ";\n");

		// See if this variable already exists as a memoized variable; if so, we can 
		// reuse it
		if(m_memoizedVarName == null) {
			// This is a brand-new one!  Try to add one.
			m_memoizedVarName = helper.generateNewMemberVariableName("memoized_nodesets");
			// The member is registered as a thread-local slot of type WeakHashMap, so the emitted
			// code can reach it through the reference built below.
			helper.allocateThreadLocalVariable(m_memoizedVarName, "java.util.WeakHashMap");

			// We need to add a recycling statement to be sure that this member 
			// is nulled out when someone is done.
			helper.appendRecycleStatement("m_tls_" + m_memoizedVarName + " = null;\n");
		}

		String memberReference = helper.generateThreadLocalVarReference(m_memoizedVarName);

		// The emitted code creates the map lazily, because the slot starts out null and the
		// recycle statement nulls it again.
		helper.append(
			"if(null==" + memberReference +
			") " + memberReference + "=new " + "java.util.WeakHashMap" + "();\n");

		// WeakHashMap compares keys with equals and drops an entry once its key is no longer
		// strongly reachable. A non-null result therefore means an equal event stream has already
		// been turned into a tree.
		helper.append(
			result + 
			" = (" + CursorType.s_cursorType + ")" +
			memberReference +
			".get(" + 
			operandVar + ");"
		);

		// Miss path only: the tree is built inside this block, while on a hit result already holds
		// the cached cursor and the block is skipped.
		helper.append("if(null==" + result + ") {\n");
		// Okay, got nothing in the memoization, so we need to execute the code

		String localResult = helper.generateNewLocalVariableName();
		// Asks the translet's XDM manager factory for the DTM-based manager and takes a fresh RTF
		// cursor from it; that tree receives the events.
		helper.appendAssignment(
			localResult,
			CursorType.s_cursorType,
			"__this__.getXDMManagerFactory().get(" +
			XDMManagerDTM.class.getName() + ".class).getRTFXDMCursor()", 
			tracker
		);

		String builder = helper.generateNewLocalVariableName();

		// The builder is bound to the RTF cursor, so every SAX event sent to it lands in that
		// cursor's tree.
		helper.append(
			"final " + SerializationHandler.class.getName() + " " + builder +
			" = " + RuntimeLibrary.class.getName() + ".getOutputDomBuilder((" + XDMCursor_SAXBuildable.class.getName() + ") " + localResult + ");\n"
		);

		String fullResult = helper.generateNewLocalVariableName();
		// Declared before the try block so its value can still be read after the block closes.
		CursorType.s_cursorType.appendHolderVariableDeclaration(helper, fullResult, false, null, tracker);

		// A private namespace tracker, built on the translet's prefix counter,
		// is used while playing back the SAX events.
		String prefixCounter = helper.generateNewLocalVariableName();
		helper.append("final " + NamespaceTracker.class.getName() + " " + prefixCounter + " = new " + NamespaceTracker.class.getName() + "(__this__.getNSPrefixCounter());\n");

		// Note that the operand just returns us a normal iter that we
		// need to walk, so we just invoke this as a normal function
		helper.append("try {\n");
		// startDocument must come before the playback and endDocument after it, so the events form
		// one complete document inside the RTF.
		helper.append(builder + ".startDocument();\n");
		// The playback function takes the translet, the event stream, the builder and the
		// namespace tracker in that order; its return value is not used here.
		helper.append(
			helper.getClassName() + "." + Function.generateFunctionName(helper, "xslt1$playback-sax-events") + "(" + helper.generateThisVar() + ", " + operandVar + ", " + builder + ", " + prefixCounter + ");\n"
		);
		helper.append(builder + ".endDocument();\n");
		// flushPending pushes out anything the handler still buffers before the cursor is handed
		// on as the result.
		helper.append(builder + ".flushPending();\n");
		helper.append(fullResult + " = " + localResult + ";\n");
		// Any failure is printed and replaced by a RuntimeException carrying no message or cause.
		helper.append("} catch (Exception e) { e.printStackTrace(); throw new RuntimeException(); }\n");
	
		helper.append(result + " = " + fullResult + ";");
		// Caches the new cursor under the operand, so the next evaluation with an equal operand
		// takes the hit path.
		helper.append(memberReference + ".put(" + operandVar + "," + result + ");\n");

		helper.append("}\n");

		helper.append("///// END NodeSet body, value in " + result + " /////\n");

		// The same variable holds the cursor on both the hit and the miss path.
		return result;
	}

	/**
	 * @see Instruction#generateCode(FcgCodeGen, CodeGenerationTracker, String, boolean, FcgInstructionList)
	 */
	public FcgType generateCode(FcgCodeGen fcgCodeGen, CodeGenerationTracker tracker, String preferredName, boolean forResultNotSideEffect, FcgInstructionList instructions) {
		TypeEnvironment typeEnv = tracker.m_typeEnvironment;
		String result = fcgCodeGen.generateNewLocalVariableName(preferredName);

		// The operand's code is emitted first, and its value is then bound to a fresh local of the
		// operand's resolved type. That lets it be loaded again for the lookup, the playback and
		// the put.
		tracker.generateConventionally(m_operand, fcgCodeGen, instructions);

		String operandVar = fcgCodeGen.generateNewLocalVariableName();
		instructions.defineVar(FcgAttrs.NONE, tracker.resolveType(m_operand).getFCGType(fcgCodeGen), operandVar, true);
		
		instructions.comment("BEGIN NodeSet body");
		
		FcgClassReferenceType weakHashMapClassRef = fcgCodeGen.getClassReferenceType("java.util.WeakHashMap");
		// Defined without a value; the map lookup below stores into it.
		FcgVariable resultVar = instructions.defineVar(FcgAttrs.NONE, CursorType.s_getFcgType(fcgCodeGen), result, false);
		
		// See if this variable already exists as a memoized variable; if so, we can 
		// reuse it
		if(m_memoizedVarName == null) {
			// This is a brand-new one!  Try to add one.
			m_memoizedVarName = fcgCodeGen.generateNewMemberVariableName("memoized_nodesets");
			fcgCodeGen.allocateThreadLocalVariable(m_memoizedVarName, weakHashMapClassRef);
		}

		String memberReference = fcgCodeGen.generateThreadLocalVarReference(m_memoizedVarName);

		// if (null == memberReference)
		instructions.loadNull();
		// Pushes null and then the map field and compares them, so the block below runs only while
		// the field is still null.
		instructions.loadInstanceField(fcgCodeGen.generateThisVar(instructions), memberReference, weakHashMapClassRef);
		instructions.binaryOperationExpr(FcgInstructionList.OP_COMPARE_EQ);
		instructions.beginIf();
		// memberReference = new WeakHashMap();
		{
			// Create object, above the object reference
			FcgClassReferenceType thisType = fcgCodeGen.generateThisVar(instructions);
			// Builds a WeakHashMap with its no-argument constructor and stores it in the field,
			// giving the emitted code an empty cache on first use.
			instructions.createObjectExpr(weakHashMapClassRef, 0);
			// Store to member reference
			instructions.storeInstanceField(thisType, memberReference, weakHashMapClassRef);
		}
		instructions.endIf();
		
		// result = (Cursor)memberReference.get(operand)
		{
			// memberReference
			instructions.loadInstanceField(fcgCodeGen.generateThisVar(instructions), memberReference, weakHashMapClassRef);
			// operandVar
			instructions.loadVar(operandVar);
			// .get(operand)
			instructions.invokeInstanceMethod(weakHashMapClassRef, "get", FcgType.OBJECT, 1);
			// get returns Object, so the value is converted to the cursor type before being
			// stored; a miss leaves null in result.
			instructions.convertExpr(fcgCodeGen.getClassReferenceType(Object.class.getName()), CursorType.s_getFcgType(fcgCodeGen));
			// result = ...
			instructions.storeVarStmt(resultVar);
		}
		
		// if (result == null) {
		instructions.loadNull();
		// The same null-first comparison as for the map field, so this block runs only on a cache
		// miss.
		instructions.loadVar(result);
		instructions.binaryOperationExpr(FcgInstructionList.OP_COMPARE_EQ);
		instructions.beginIf();
		{
			// Okay, got nothing in the memoization, so we need to execute the code
			// try { ... } catch (Exception e) { e.printStackTrace(); throw new RuntimeException(); }
			instructions.beginTryBlock();
			String localResult = fcgCodeGen.generateNewLocalVariableName();
			FcgClassReferenceType xdmManagerFactoryClassRef = fcgCodeGen.getClassReferenceType(XDMManagerFactory.class.getName());
			
			// __this__.getXDMManagerFactory()
			fcgCodeGen.generateThisVar(instructions);
			instructions.invokeInstanceMethod(fcgCodeGen.getClassReferenceType(AbstractTranslet.class.getName()), "getXDMManagerFactory", xdmManagerFactoryClassRef, 0);
			
			// .get(XDMManagerDTM.class)
			FcgClassReferenceType xdmManagerClassRef = fcgCodeGen.getClassReferenceType(XDMManager.class.getName());
			// The manager class is named by string and loaded with Class.forName at run time,
			// which supplies the Class argument that the factory's get expects.
			instructions.loadLiteral(XDMManagerDTM.class.getName());
			// load class
			instructions.invokeClassMethod(fcgCodeGen.getClassReferenceType("Class"), "forName", new FcgObjectType("java.lang.Class"), 1);
			// get...
			instructions.invokeInstanceMethod(xdmManagerFactoryClassRef, "get", xdmManagerClassRef, 1);
			
			// .getRTFXDMCursor()
			instructions.invokeInstanceMethod(xdmManagerClassRef, "getRTFXDMCursor", fcgCodeGen.getClassReferenceType(XDMCursor_SAXBuildable.class.getName()), 0);
			
			// Final assignment
			fcgCodeGen.appendAssignment(
				localResult,
				CursorType.s_getFcgType(fcgCodeGen),
				tracker,
				instructions
			);
			
			String builder = fcgCodeGen.generateNewLocalVariableName();
			FcgClassReferenceType serializationHandlerClassRef = fcgCodeGen.getClassReferenceType(SerializationHandler.class.getName());
			
			// setup
			instructions.loadVar(localResult);
			// getOutputDomBuilder takes an XDMCursor_SAXBuildable, so the cursor-typed local is
			// converted back to that class first.
			instructions.convertExpr(CursorType.s_getFcgType(fcgCodeGen), fcgCodeGen.getClassReferenceType(XDMCursor_SAXBuildable.class.getName()));
			// execute method
			instructions.invokeClassMethod(fcgCodeGen.getClassReferenceType(RuntimeLibrary.class.getName()), "getOutputDomBuilder", serializationHandlerClassRef, 1);
			// assignment
			fcgCodeGen.appendAssignment(
				builder,
				serializationHandlerClassRef,
				tracker,
				instructions
			);
			
			String fullResult = fcgCodeGen.generateNewLocalVariableName();
			// Defined without a value and filled from localResult once endDocument has run.
			instructions.defineVar(FcgAttrs.NONE, CursorType.s_getFcgType(fcgCodeGen), fullResult, false);

			// ".startDocument()"
			instructions.loadVar(builder);
			instructions.invokeInstanceMethod(serializationHandlerClassRef, "startDocument", FcgType.VOID, 0);
			
			// "xslt1$playback-sax-events"
			fcgCodeGen.generateThisVar(instructions);
			// The playback arguments are pushed in the order the function takes them: the
			// translet, this event stream, the builder, then the NamespaceTracker built below.
			instructions.loadVar(operandVar);
			instructions.loadVar(builder);
			// with a private namespace tracker on the translet's prefix counter; the int[] it
			// returns is discarded
			fcgCodeGen.generateThisVar(instructions);
			instructions.invokeInstanceMethod(fcgCodeGen.getClassReferenceType(AbstractTranslet.class.getName()), "getNSPrefixCounter", fcgCodeGen.getClassReferenceType(Counter.class.getName()), 0);
			instructions.createObjectExpr(fcgCodeGen.getClassReferenceType(NamespaceTracker.class.getName()), 1);
			// The argument count of 4 must match the four values pushed above, counting the
			// tracker created on the line before.
			instructions.invokeClassMethodStmt(fcgCodeGen.getClassReferenceType(fcgCodeGen.getClassName()), Function.generateFunctionName(fcgCodeGen, "xslt1$playback-sax-events"), new FcgArrayType(FcgType.INT), 4);
			
			// "endDocument()"
			instructions.loadVar(builder);
			instructions.invokeInstanceMethod(serializationHandlerClassRef, "endDocument", FcgType.VOID, 0);
			
			// Put local result inside of full result
			instructions.loadVar(fullResult);
			instructions.loadVar(localResult);
			// storeAtStmt takes the target first and the value second. This stores localResult
			// into fullResult, and the next pair stores fullResult into result.
			instructions.storeAtStmt();
			// Store at result
			instructions.loadVar(result);
			instructions.loadVar(fullResult);
			instructions.storeAtStmt();
			
			// memberReference.put(operand, result)
			instructions.loadInstanceField(fcgCodeGen.generateThisVar(instructions), memberReference, weakHashMapClassRef);
			// operand
			instructions.loadVar(operandVar);
			// result
			instructions.loadVar(result);
			// Execute
			instructions.invokeInstanceMethod(weakHashMapClassRef, "put", FcgType.VOID, 2);

			FcgClassReferenceType exceptionClassRef = fcgCodeGen.getClassReferenceType(Exception.class.getName());
			String exception = fcgCodeGen.generateNewLocalVariableName();
			// The protected range runs from beginTryBlock through the cache put. An Exception is
			// printed and replaced by a RuntimeException with no message or cause.
			instructions.beginCatchBlock(exceptionClassRef, exception);
			instructions.loadVar(exception);
			instructions.invokeInstanceMethod(exceptionClassRef, "printStackTrace", FcgType.VOID, 0);
			instructions.createObjectExpr(fcgCodeGen.getClassReferenceType(RuntimeException.class.getName()), 0);
			instructions.throwObject();
			instructions.endTryBlock();
		}
		instructions.endIf();
		
		instructions.comment("END NodeSet body, value in " + result);
		
		// On a hit this loads the cached cursor, and on a miss the one just built and cached.
		return instructions.loadVar(result);
	}
	
	
	
	/**
	 * @see Instruction#evaluate(Environment, Function, IDebuggerInterceptor, boolean)
	 */
	public Object evaluate(Environment env, Function fn, IDebuggerInterceptor debuggerInterceptor, boolean tailPosition) {
		// enter is called only for a non-null interceptor. The built cursor is passed through
		// Debugger.leave, and whatever that returns becomes the result.
		if(null != debuggerInterceptor)
			debuggerInterceptor.enter(this, env, fn);

		return Debugger.leave(debuggerInterceptor, this, env, fn, evaluateNodeset(m_operand, env, fn, debuggerInterceptor));
	}
	
	/**
	 * evaluate a node set
	 * 
	 */
	public static Object evaluateNodeset(Instruction operand, Environment env, Function fn, IDebuggerInterceptor debuggerInterceptor) {
		// The operand is evaluated outside tail position and must yield a ListStream of SAX
		// events; any other value fails the cast.
		ListStream theList = (ListStream)operand.evaluate(env, fn, debuggerInterceptor, false);
		Module mod = fn.getTypeEnvironment().getModule();
		// The translet is read from the environment's statics under __this__, the same name the
		// emitted code uses for it.
		AbstractTranslet theTranslet = (AbstractTranslet)env.m_statics.get("__this__");

		// No memo map is consulted here, so each interpreted evaluation builds and returns a new
		// tree.
		XDMCursor_SAXBuildable rtfCursor = theTranslet.getXDMManagerFactory().get(XDMManagerDTM.class).getRTFXDMCursor();

		SerializationHandler builder = RuntimeLibrary.getOutputDomBuilder(rtfCursor);

		// The output method is set to xml on the builder before any event is sent to it.
		builder.setOutputProperty("method", "xml");

		try {
			builder.startDocument();

			// Note that the operand just returns us a normal iter that we
			// need to walk and convert to the SAX events in the RTF
			XSLTInterpreterUtilities.playbackSAXEvents(theTranslet.getXDMManagerFactory().getExpandedNameTable(), theList, mod, builder, theTranslet.getNSPrefixCounter());

			builder.endDocument();
		} catch (Exception e) {
			// Only the message of the failure survives; its cause and stack trace are not
			// attached.
			throw new RuntimeException(e.getMessage());
		}

		// Wraps the now-filled RTF cursor as a stream value for the interpreter.
		return new CursorStream(rtfCursor);
	}
	

	public String innerToString() {
		return "nodeset";
	}

	public Type typeCheck(
			TypeEnvironment typeEnv,
			BindingEnvironment bindingEnv,
			LinkedList typeErrors)
			throws TypeCheckException {
        super.doDefaultTypeCheck(typeEnv, bindingEnv, typeErrors);

        Type oType = m_operand.typeCheck(typeEnv, bindingEnv, typeErrors);
        // The operand must unify with the SAX event stream type; a mismatch is reported by unify
        // against this instruction.
        typeEnv.unify(oType, SAXEventsLibrary.getSAXEventStream(), this);
         
        // The result type is always the cursor type, cached on the instruction.
        return setCachedType(CursorType.s_cursorType);
    }

	/**
	 * Return the type of this expression.
	 */
	public Type getType(
		TypeEnvironment typeEnvironment,
		BindingEnvironment bindingEnvironment) {
		// Returns the cursor type without looking at the operand, matching what typeCheck caches.
		return CursorType.s_cursorType;
	}

	/**
	 * @see Instruction#cloneWithoutTypeInformation()
	 */
	public Instruction cloneWithoutTypeInformation() {
		// Clones the operand too, and, as with the one-argument form, leaves m_memoizedVarName
		// unset on the copy.
		return new NodeSetInstruction(m_operand.cloneWithoutTypeInformation());
	}

	public void generateCode(
			BCELCodeGenerationHelper helper,
			CodeGenerationTracker tracker,
			String preferredName,
			InstructionHandle fail,
			InstructionListBuilder ilBuilder) {
		// The static generateNodeset emits the whole sequence and leaves the cursor on the operand
		// stack.
		generateNodeset(m_operand, helper, tracker, ilBuilder);
	}

	/**
	 * Emits bytecode that leaves one cursor on the operand stack. If the operand is already in the
	 * thread-local WeakHashMap, the cached cursor is used; otherwise a new RTF is filled by the
	 * playback function and then cached. Both paths meet at the final NOP with exactly one cursor
	 * on the stack.
	 */
	public static void generateNodeset(
		Instruction operand, BCELCodeGenerationHelper helper,
		CodeGenerationTracker tracker, InstructionListBuilder ilBuilder) {

		// The operand is kept in a register because it is loaded three times: for the lookup, the
		// playback and the put.
		int operandRegister = tracker.generateConventionallyIntoRegister(operand, helper, ilBuilder);

		ObjectType weakHashMapType = new ObjectType("java.util.WeakHashMap");
		BranchInstruction nonNullRTF	= null;			// track the goto of the non-null RTF

		// The member name is stored in the helper's generation memos under a fixed key. Every
		// node-set emitted through this method with the same helper therefore shares a single map.
		String memoizedVar = (String)helper.generationMemosGet("memoized_nodesets");
		if(memoizedVar == null) {
			memoizedVar = helper.generateNewMemberVariableName("memoized_nodesets");
			helper.allocateThreadLocalVariable(memoizedVar, weakHashMapType, true);
			helper.generationMemosPut("memoized_nodesets", memoizedVar);
		}
		
		helper.generateThreadLocalVarGet(ilBuilder, memoizedVar);
		// If the map already exists, control jumps to the second load below; otherwise a new
		// WeakHashMap is stored first. Either way the map ends up on the stack.
		BranchInstruction ifInstruction = ilBuilder.appendIfnonnull();

		helper.generateThreadLocalVarStartPut(ilBuilder);

		ilBuilder.appendNewAndInvokeConstructor("java.util.WeakHashMap");

		helper.generateThreadLocalVarFinishPut(ilBuilder, memoizedVar);

		// The branch target is the handle of this second load, so both paths meet here with the
		// map on the stack.
		ifInstruction.setTarget(helper.generateThreadLocalVarGet(ilBuilder, memoizedVar));

		ilBuilder.appendALoad(operandRegister);
		ilBuilder.appendInvokeMethod("java.util.WeakHashMap", "get", BasicType.OBJECT, BasicType.OBJECT);
		ilBuilder.appendCast(BasicType.OBJECT, CursorType.s_bcelType);
		// The lookup result is duplicated so the null test consumes one copy. On a hit the other
		// copy stays as the result; on a miss the remaining null is popped.
		ilBuilder.appendDUP();
		nonNullRTF = ilBuilder.appendIfnonnull();		// just leave it on the stack
		ilBuilder.appendPop();			// toss the one on the stack


		// Need to get a temporary RTF into which we can track the events
		ilBuilder.appendThis();
		ilBuilder.appendInvokeMethod(
			AbstractTranslet.class.getName(),
			"getXDMManagerFactory",
			new JavaObjectType(XDMManagerFactory.class.getName()));
		// A new XDMManagerDTM is constructed here and its getClass supplies the Class argument for
		// the factory's get.
		ilBuilder.appendNewAndInvokeConstructor(XDMManagerDTM.class.getName());
		ilBuilder.appendInvokeMethod(
			"java.lang.Object",
			"getClass",
			new ObjectType("java.lang.Class"));
		ilBuilder.appendInvokeMethod(
			XDMManagerFactory.class.getName(),
			"get",
			new ObjectType(XDMManager.class.getName()),
			new ObjectType("java.lang.Class"));
		ilBuilder.appendInvokeInterface(
			XDMManager.class.getName(),
			"getRTFXDMCursor",
			new ObjectType(XDMCursor_SAXBuildable.class.getName()));

		// The RTF cursor is stored so it can be reloaded after the try block as the result. It is
		// then loaded again straight away as the argument to getOutputDomBuilder.
		int rtfReg = tracker.allocateRegister();
		ilBuilder.appendAStore(rtfReg);

		ilBuilder.appendALoad(rtfReg);

		int domBuilderReg = tracker.allocateRegister();
		ObjectType domBuilderType = new ObjectType(SerializationHandler.class.getName());

		ilBuilder.appendInvokeStatic(
			RuntimeLibrary.class.getName(), 
			"getOutputDomBuilder",
			domBuilderType,
			new org.apache.bcel.generic.Type[] { new ObjectType(XDMCursor_SAXBuildable.class.getName()) }
		);

		ilBuilder.appendAStore(domBuilderReg);

		// We need to create an exceptionhandler here for when an exception is
		// thrown during the playback
		InstructionHandle startTryBlock = ilBuilder.appendALoad(domBuilderReg);
		ilBuilder.appendInvokeInterface(SerializationHandler.class.getName(), "startDocument");
		ilBuilder.appendThis();
		ilBuilder.appendALoad(operandRegister);
		ilBuilder.appendALoad(domBuilderReg);	// note that we are re-using the same builder

		// A private namespace tracker, built on the translet's prefix counter,
		// is passed to the playback of the SAX events.
		JavaObjectType prefixCounterType = new JavaObjectType(Counter.class.getName());
		ilBuilder.appendThis();
		ilBuilder.appendInvokeMethod(
			AbstractTranslet.class.getName(), 
			"getNSPrefixCounter",
			prefixCounterType
		);
		ObjectType namespaceTrackerType = new ObjectType(NamespaceTracker.class.getName());
		ilBuilder.appendNewAndInvokeConstructor(NamespaceTracker.class.getName(), prefixCounterType);
	
		// The parameter types must match the playback function's signature: the translet class,
		// the SAXEvent stream implementation type, the SerializationHandler and the
		// NamespaceTracker, returning int[].
		ilBuilder.appendInvokeStatic(
			helper.getClassName(),
			Function.generateFunctionName(helper, "xslt1$playback-sax-events"),
			new ArrayType(BasicType.INT, 1),
			new org.apache.bcel.generic.Type[] {
				new ObjectType(helper.getClassName()),
				s_saxEventType.getStreamType().getImplementationType(helper),
				domBuilderType,
				namespaceTrackerType
		});
		// Discards the int[] returned by the playback, so the stack holds nothing extra before
		// endDocument.
		ilBuilder.appendPop();
		ilBuilder.appendALoad(domBuilderReg);
		ilBuilder.appendInvokeInterface(SerializationHandler.class.getName(), "endDocument");
		// This NOP ends the protected range so the goto after it is not covered. On normal
		// completion the goto jumps over the handler.
		InstructionHandle endTryBlock = ilBuilder.appendNOP();
		BranchInstruction branchOutCatch = ilBuilder.appendGoto();
	
		// An Exception raised between startDocument and endDocument lands here and is turned into
		// an ERR_SYSTEM runtime error saying the node-set could not be created.
		InstructionHandle exceptionHandler = ilBuilder.appendThrowRuntimeError("ERR_SYSTEM", "Failed to create a node-set.");
		InstructionHandle branchOutCatchTarget = ilBuilder.appendALoad(rtfReg);
		branchOutCatch.setTarget(branchOutCatchTarget);
	
		// Get the result into a variable before putting into the map
		int memoReg = tracker.allocateRegister();
		// Held in a register because put consumes the cursor, and the cursor must still be left on
		// the stack afterwards.
		ilBuilder.appendAStore(memoReg);

		helper.generateThreadLocalVarGet(ilBuilder, memoizedVar);
		ilBuilder.appendALoad(operandRegister);
		ilBuilder.appendALoad(memoReg);
		ilBuilder.appendInvokeMethod("java.util.WeakHashMap", "put", BasicType.OBJECT, new org.apache.bcel.generic.Type[] { BasicType.OBJECT, BasicType.OBJECT });
		// put returns the previous value for the key; it is popped so only the reloaded cursor
		// remains.
		ilBuilder.appendPop();		// toss the result of the put
		ilBuilder.appendALoad(memoReg);

		// Just a spacer spot so we have somewhere to jump to when the memoized
		// result was found
		InstructionHandle nonNullRTFTarget = ilBuilder.appendNOP();
		// The cache-hit branch lands here with its cursor still on the stack, matching the single
		// cursor the miss path leaves.
		nonNullRTF.setTarget(nonNullRTFTarget);

		// Added last, once both boundary handles exist; it catches Exception from startTryBlock
		// through endTryBlock and sends it to the handler.
		ilBuilder.addExceptionHandler(startTryBlock, endTryBlock, exceptionHandler, new ObjectType(Exception.class.getName()));
	}

}
