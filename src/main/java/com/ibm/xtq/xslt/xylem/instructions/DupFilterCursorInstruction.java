/*
 * Ensures a cursor yields unique nodes in document order by wrapping it in XDMDupFilterCursor only
 * when it does not already report both properties. The same test is produced four ways: as Java
 * source text, as BCEL bytecode, as FCG instructions and directly in the interpreter. Each path
 * evaluates the operand cursor once through CursorType's helper or the interpreter. It then calls
 * isUniqueNodes and isDocOrdered on that cursor and either returns it unchanged or returns the
 * wrapper. The result type is always the cursor type, and typeCheck unifies the operand with that
 * type.
 */
package com.ibm.xtq.xslt.xylem.instructions;

import org.apache.bcel.generic.BasicType;
import org.apache.bcel.generic.BranchInstruction;
import org.apache.bcel.generic.InstructionHandle;
import com.ibm.xtq.xml.xdm.XDMCursor;
import com.ibm.xtq.xml.xdm.ref.XDMDupFilterCursor;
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
import com.ibm.xylem.codegen.fcg.iface.FcgCodeGen;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgInstructionList;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgVariable;
import com.ibm.xylem.instructions.UnaryPrimopInstruction;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;

import java.util.LinkedList;

public class DupFilterCursorInstruction extends UnaryPrimopInstruction {
	public DupFilterCursorInstruction() {
    }

    public DupFilterCursorInstruction( Instruction operand ) {
		super(operand);
		// The type is cached at construction, unlike the no-argument constructor used when none is
		// known yet.
		setCachedType(CursorType.s_cursorType);
	}
	
	@Override
	public Type getType(TypeEnvironment typeEnv, BindingEnvironment boundVars) {
		return CursorType.s_cursorType;
	}
	
	@Override
    public Instruction cloneWithoutTypeInformation() {
        return new DupFilterCursorInstruction( m_operand.cloneWithoutTypeInformation() );
    }

	@Override
	public String generateCodeBasedOnDataFlow(
			DataFlowCodeGenerationHelper helper,
			CodeGenerationTracker tracker, String dontNameLocalVariableStartingWith,
			boolean reqResultAtEnd) {

		TypeEnvironment typeEnv = tracker.m_typeEnvironment;

		String finalVariableName = helper
				.generateNewLocalVariableName(dontNameLocalVariableStartingWith);

		// The operand text is inserted three times in the conditional below, once per test and
		// once per branch.
		String op1Code = CursorType.generateWithCloneIfNeeded(m_operand, helper, tracker);

		// Produces, for example, "(c.isUniqueNodes() && c.isDocOrdered()) ? (c) : new
		// XDMDupFilterCursor(c)"; a cursor that is unique but not ordered gets wrapped.
		helper.appendAssignment(finalVariableName, getType(typeEnv, tracker.m_bindingEnvironment),
				new StringBuffer().append("(").append(op1Code).append(
						".isUniqueNodes() && ").append(op1Code).append(
						".isDocOrdered()) ? (").append(op1Code).append(
						") : ").append("new ").append(
						(classXDMDupFilterCursor == null ? classXDMDupFilterCursor = loadClass("com.ibm.xtq.xml.xdm.ref.XDMDupFilterCursor")
								: classXDMDupFilterCursor).getName()).append("(")
								.append(op1Code).append(")").toString(),
				tracker);

		return finalVariableName;
	}
	
	public void generateCode(BCELCodeGenerationHelper helper,
			CodeGenerationTracker tracker, String dontNameLocalVariableStartingWith,
			InstructionHandle targetIfFalseOrNull,
			InstructionListBuilder instructionList) {
		CursorType.generateWithCloneIfNeeded(m_operand, helper, tracker, instructionList);
		// Each test consumes a duplicate, so the original cursor stays on the stack for whichever
		// branch is taken.
		instructionList.appendDUP();
		instructionList.appendInvokeInterface(CursorType.s_className, "isUniqueNodes", BasicType.BOOLEAN);

        // isUniqueNodes false jumps straight to the wrapper, skipping the isDocOrdered call.
        BranchInstruction ifNeedDupFilter = instructionList.appendIfeq();
		instructionList.appendDUP();
        instructionList.appendInvokeInterface(CursorType.s_className, "isDocOrdered", BasicType.BOOLEAN);

        // unique and document-ordered cursors skip the wrapping below
        BranchInstruction path2DFLIfTrue = instructionList.appendIfne();
        
        // With the cursor still on the stack, a new XDMDupFilterCursor is built around it; the
        // unique test's false branch lands here.
        ifNeedDupFilter.setTarget(instructionList.appendNewAndInvokeConstructor("com.ibm.xtq.xml.xdm.ref.XDMDupFilterCursor", CursorType.s_bcelType));
        
        // Both paths meet at this cast, so the stack top has the cursor type whether the cursor
        // was wrapped or not.
        InstructionHandle afterCall = instructionList.appendCast(BasicType.OBJECT, CursorType.s_bcelType);
        
        path2DFLIfTrue.setTarget(afterCall);
	}

	public FcgType generateCode(FcgCodeGen generator,
			CodeGenerationTracker tracker,
			String dontNameLocalVariableStartingWith, boolean reqResultAtEnd,
			FcgInstructionList map) {
		TypeEnvironment typeEnv = tracker.m_typeEnvironment;

		String tmp1Name = generator.generateNewLocalVariableName();
		
		// The operand is stored once in tmp1, so the two tests and both branches read the variable
		// rather than regenerating the operand.
		FcgType op1Type = CursorType.generateWithCloneIfNeeded(m_operand, generator, tracker, map);
		map.defineVar(null, op1Type, tmp1Name, true);
		
		String tmp2Name = generator.generateNewLocalVariableName(dontNameLocalVariableStartingWith);
		// tmp2 is declared without a value and is assigned in exactly one branch of the if/else
		// below.
		FcgVariable tmp2 = map.defineVar(null, op1Type, tmp2Name, false);
		
		map.loadVar(tmp1Name, op1Type);
		map.invokeInterfaceMethod(generator.getInterfaceType(CursorType.s_className), 
				"isUniqueNodes", FcgType.BOOLEAN, 0);
		map.loadVar(tmp1Name, op1Type);
        map.invokeInterfaceMethod(generator.getInterfaceType(CursorType.s_className), 
        		"isDocOrdered", FcgType.BOOLEAN, 0);
        // Both booleans are combined with a logical AND, the same condition the other paths test.
        map.binaryOperationExpr(FcgInstructionList.OP_LOGICAL_AND);
        map.beginIf();
		map.loadVar(tmp1Name, op1Type);
		map.storeVarStmt(tmp2);
		map.beginElse();
		map.loadVar(tmp1Name, op1Type);
		map.createObjectExpr(generator.getClassReferenceType((classXDMDupFilterCursor == null ? classXDMDupFilterCursor = loadClass("com.ibm.xtq.xml.xdm.ref.XDMDupFilterCursor")
                : classXDMDupFilterCursor).getName()), 1);
		map.storeVarStmt(tmp2);
		map.endIf();
		map.loadVar(tmp2Name, op1Type);
		return op1Type;
	}
	
	@Override
	public String innerToString() {
		return "dup-filter-cursor";
	}

	@Override
	public Object evaluate(Environment env, Function currentFunction,
			IDebuggerInterceptor interpreterDebug, boolean lazyEval) {
		if (null != interpreterDebug) {
			interpreterDebug.enter(this, env, currentFunction);
		}

		// The operand must yield a CursorStream here; any other value fails the cast.
		CursorStream stream = (CursorStream) m_operand.evaluate(env,
				currentFunction, interpreterDebug, false);
		XDMCursor cursor = stream.getCursor();

		return Debugger.leave(interpreterDebug, this, env, currentFunction,
				new CursorStream(cursor.isUniqueNodes() && cursor.isDocOrdered() ? cursor
						: (XDMCursor) new XDMDupFilterCursor(cursor)));
	}

	public Type typeCheck(TypeEnvironment typeEnv,
			BindingEnvironment bindingEnv,
			LinkedList errors) throws TypeCheckException {
		super.doDefaultTypeCheck(typeEnv, bindingEnv, errors);
		Type t1 = m_operand.typeCheck(typeEnv, bindingEnv, errors);
		// Unification forces the operand to the cursor type that every code path assumes.
		typeEnv.unify(t1, CursorType.s_cursorType, this);
		return CursorType.s_cursorType;
	}

	@Override
	public Instruction cloneWithoutTypeInformation(Instruction leftOperand) {
		// Unlike the no-argument clone, this reuses the caller's operand without cloning it.
		DupFilterCursorInstruction instruction = new DupFilterCursorInstruction(
				leftOperand);
		return instruction;
	}

	/**
	 * Lazily loaded on first use by Java or FCG generation and shared by all instances.
	 */
	static Class classXDMDupFilterCursor;

	/**
	 * Turns ClassNotFoundException into NoClassDefFoundError, so a missing wrapper class stops
	 * code generation.
	 */
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
