package com.ibm.xtq.xslt.xylem.instructions;

import org.apache.bcel.generic.BasicType;
import org.apache.bcel.generic.InstructionHandle;
import com.ibm.xtq.xml.xdm.ref.XDMCacheCursor;
import com.ibm.xtq.xslt.xylem.interpreter.CursorStream;
import com.ibm.xtq.xslt.xylem.types.CursorType;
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
import com.ibm.xylem.codegen.fcg.ifacecore.FcgClassReferenceType;
import com.ibm.xylem.instructions.UnaryPrimopInstruction;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;

import java.util.LinkedList;

/**
 * Caches all the nodes produced by the operand cursor instruction. Is based
 * on XDMCacheCursor, which has more information about what is meant by caching.
 *
 *
 */
public class CacheCursorInstruction extends UnaryPrimopInstruction {

	/**
	 * Flag indicating whether to put the cached nodes in document order.
	 */
	protected boolean m_keepDocOrdered;

	/**
	 * Flag indicating whether to remove duplicates from the cached nodes.
	 */
	protected boolean m_keepUnique;

	/**
	 * Initialize instruction with operand.
	 */
	public CacheCursorInstruction(Instruction operand) {
		// Both flags default to true, so the cached nodes are put in document order and duplicates
		// are removed.
		this(operand, true, true);
	}

	/**
	 * Initialize instruction with operand.
	 */
	public CacheCursorInstruction(
			Instruction operand,
			boolean keepDocOrdered,
			boolean keepUnique) {
		super(operand);

		m_keepDocOrdered = keepDocOrdered;
		m_keepUnique = keepUnique;
		// The result type is fixed at construction because this instruction always yields a
		// cursor, whatever the operand is.
		setCachedType(CursorType.s_cursorType);
	}

	/**
	 * Default construction
	 */
	public CacheCursorInstruction() {
	}

	public void read(com.ibm.xylem.ReadObjectFileHelper helper, BindingEnvironment bindingEnvironment) throws Exception {
		super.read(helper, bindingEnvironment);
		m_keepDocOrdered = helper.readBoolean();
		m_keepUnique = helper.readBoolean();
	}

	public void write(com.ibm.xylem.WriteObjectFileHelper helper) throws java.io.IOException {
		super.write(helper);
		helper.writeBoolean(m_keepDocOrdered);
		helper.writeBoolean(m_keepUnique);
	}

	/**
	 * Clones this instruction without copying any previous type information.
	 */
	public com.ibm.xylem.Instruction cloneWithoutTypeInformation() {
		return new CacheCursorInstruction(
				m_operand.cloneWithoutTypeInformation(),
				m_keepDocOrdered,
				m_keepUnique);
	}

	/**
	 * Typecheck this instruction and its subinstructions.
	 */
	public Type typeCheck(
			TypeEnvironment environment,
			BindingEnvironment bindingEnvironment,
			LinkedList context)
			throws TypeCheckException {
		super.doDefaultTypeCheck(environment, bindingEnvironment, context);

		Type type;

		type = m_operand.typeCheck(environment, bindingEnvironment, context);
		// Unifying forces the operand to be a cursor, so an operand of any other type is rejected
		// during type checking, not at run time.
		environment.unify(type, CursorType.s_cursorType, this);

		return CursorType.s_cursorType;
	}

	/**
	 * Returns the type that this instruction returns, if this instruction is
	 * valid. Determines this based on the bindings given by the binding
	 * environment.
	 */
	public Type getType(
			TypeEnvironment environment,
			BindingEnvironment bindingEnvironment) {
		return CursorType.s_cursorType;
	}

	/**
	 * Generate the code.
	 */
	public String generateCodeBasedOnDataFlow(
			DataFlowCodeGenerationHelper helper,
			CodeGenerationTracker tracker,
			String baseName,
			boolean inTailPosition) {
		TypeEnvironment typeEnvironment = tracker.m_typeEnvironment;
		String newName = helper.generateNewLocalVariableName(baseName);
		// The operand is generated through CursorType's clone-aware helper rather than generated
		// directly.
		String instructionString =
			CursorType.generateWithCloneIfNeeded(
				m_operand,
				helper,
				tracker);

		// The flags are concatenated as Java literals, giving source such as "new
		// ...XDMCacheCursor(src, true, false)". The argument order must match the constructor:
		// cursor, keepDocOrdered, keepUnique.
		instructionString =
			"new "
				+ XDMCacheCursor.class.getName()
				+ "("
				+ instructionString
				+ ", "
				+ m_keepDocOrdered
				+ ", "
				+ m_keepUnique
				+ ")";

		helper.appendAssignment(
			newName,
			getType(typeEnvironment, tracker.m_bindingEnvironment),
			instructionString,
			tracker);

		return newName;
	}

	public void generateCode(
			BCELCodeGenerationHelper helper,
			CodeGenerationTracker tracker,
			String baseName,
			InstructionHandle next,
			InstructionListBuilder classBuilder) {
		// NEW then DUP leaves two references on the stack. The constructor call consumes one, and
		// the other remains as this instruction's value.
		classBuilder.appendNew("com.ibm.xtq.xml.xdm.ref.XDMCacheCursor");
		classBuilder.appendDUP();

		tracker.generateConventionally(m_operand, helper, null, classBuilder);

		// The two boolean constants must be pushed after the operand cursor, in the same order as
		// argTypes below.
		classBuilder.appendConstant(m_keepDocOrdered);
		classBuilder.appendConstant(m_keepUnique);

		org.apache.bcel.generic.Type argTypes[] =
		    {
			CursorType.s_bcelType,
			BasicType.BOOLEAN,
			BasicType.BOOLEAN };

		classBuilder.appendInvokeConstructor(
			"com.ibm.xtq.xml.xdm.ref.XDMCacheCursor",
			argTypes);
    }
    
    public com.ibm.xylem.codegen.fcg.ifacecore.FcgType generateCode(
            com.ibm.xylem.codegen.fcg.iface.FcgCodeGen helper,
            com.ibm.xylem.codegen.CodeGenerationTracker tracker,
            java.lang.String baseName,
            boolean inTailPosition,
            com.ibm.xylem.codegen.fcg.ifacecore.FcgInstructionList classBuilder) {
        FcgClassReferenceType type = helper.getClassReferenceType("com.ibm.xtq.xml.xdm.ref.XDMCacheCursor");
        // The three values pushed here (cursor, keepDocOrdered, keepUnique) are exactly the three
        // arguments createObjectExpr consumes.
        CursorType.generateWithCloneIfNeeded(m_operand, helper, tracker, classBuilder);
        
        classBuilder.loadLiteral(m_keepDocOrdered);
        classBuilder.loadLiteral(m_keepUnique);
        classBuilder.createObjectExpr(type, 3);

        return type;
    }


	/**
	 * Returns the inner string used in the pretty printing of the instruction.
	 */
	public String innerToString() {
		return "cache-cursor";
	}

	/**
	 * Interpret the instructions.
	 *
	 * @param environment stores the current values of the variables and
	 * parameters
	 * @return the result of executing the instruction in the given environment.
	 */
	public Object evaluate(
			Environment environment,
			Function function,
			IDebuggerInterceptor debugger,
			boolean tailPosition) {
		// Every enter must be matched by the Debugger.leave below, which also returns the result.
		if (null != debugger) {
			debugger.enter(this, environment, function);
		}

		// The operand must evaluate to a CursorStream, or the cast fails. The cache wraps the
		// underlying cursor, and the cache is wrapped back in a CursorStream so callers see the
		// same stream kind.
		return Debugger.leave(
				debugger,
				this,
				environment,
				function,
				new CursorStream(
						new XDMCacheCursor(
								((CursorStream) m_operand.evaluate(
										environment,
										function,
										debugger,
										false)).getCursor(),
								m_keepDocOrdered,
								m_keepUnique)));
	}

	public Instruction cloneWithoutTypeInformation(Instruction op1) {
		return new CacheCursorInstruction(op1, m_keepDocOrdered, m_keepUnique);
	}
}
