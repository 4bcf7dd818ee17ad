/*
 * Wraps a body instruction and a handler instruction as a two-child special form. The type of the
 * form is the body's type. Evaluation and all three code generators run only the body; the handler
 * is type-checked, reduced, printed and serialized but never run. The data-flow and FCG generators
 * put the body inside a Java try block that catches Exception and rethrows it wrapped in
 * WrappedRuntimeException. The BCEL generator instead prints the stack trace and throws a runtime
 * system error.
 */
package com.ibm.xylem.instructions;

import org.apache.bcel.generic.BranchInstruction;
import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.ObjectType;
import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.Function;
import com.ibm.xylem.IBinding;
import com.ibm.xylem.IDebuggerInterceptor;
import com.ibm.xylem.ISpecialForm;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.PrettyPrinter;
import com.ibm.xylem.ReadObjectFileHelper;
import com.ibm.xylem.ReductionHelper;
import com.ibm.xylem.Type;
import com.ibm.xylem.TypeCheckException;
import com.ibm.xylem.TypeEnvironment;
import com.ibm.xylem.WriteObjectFileHelper;
import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.codegen.fcg.iface.FcgCodeGen;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgAttrs;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgInstructionList;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgObjectType;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgVariable;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;

import java.io.IOException;
import java.util.LinkedList;

public class TryCatchInstruction extends Instruction implements ISpecialForm
{
	/**
	 * Child 0, and the code that is actually evaluated and generated.
	 */
	protected Instruction m_body;
	/**
	 * Child 1; stored and carried through cloning, reduction and serialization.
	 */
	protected Instruction m_handler;

	public TryCatchInstruction()
	{
	}

	public TryCatchInstruction(Instruction body, Instruction handler)
	{
		m_body = body;
		m_handler = handler;
	}

	public Instruction getHandler()
	{
		return m_handler;
	}

	public void setHandler(Instruction handler)
	{
		m_handler = handler;
	}

	public Instruction getBody()
	{
		return m_body;
	}

	public void setBody(Instruction body)
	{
		m_body = body;
	}

	/**
	 * Index 0 is the body and index 1 is the handler; other indices return null here and are
	 * ignored by setChildInstruction.
	 */
	public int getChildInstructionCount()
	{
		return 2;
	}

	public Instruction getChildInstruction(int index)
	{
		switch (index)
		{
		case 0:
			return m_body;

		case 1:
			return m_handler;

		default:
			return null;
		}
	}

	public void setChildInstruction(int index, Instruction instruction)
	{
		switch (index)
		{
		case 0:
			m_body = instruction;
			break;

		case 1:
			m_handler = instruction;
			break;

		default:
			break;
		}
	}

	/**
	 * Deep copy made by recursing into both children, whereas cloneShallow shares the same child
	 * instances.
	 */
	public Instruction cloneWithoutTypeInformation()
	{
		return new TryCatchInstruction(m_body
				.cloneWithoutTypeInformation(), m_handler
				.cloneWithoutTypeInformation());
	}

	public Instruction cloneShallow()
	{
		return new TryCatchInstruction(m_body, m_handler);
	}

	public Type typeCheck(
			TypeEnvironment typeEnvironment,
			BindingEnvironment bindingEnvironment,
			LinkedList errors) throws TypeCheckException
	{
		// Perform default validation
		super.doDefaultTypeCheck(typeEnvironment, bindingEnvironment, errors);
		// Both children are checked so that errors from either are added to the errors list. The
		// handler's type is not compared with the body's.
		m_body.typeCheck(typeEnvironment, bindingEnvironment, errors);
		m_handler.typeCheck(typeEnvironment, bindingEnvironment, errors);
		return setCachedType(m_body.getCachedType());
	}

	public Type getType(TypeEnvironment typeEnvironment,
			BindingEnvironment bindingEnvironment)
	{
		return m_body.getType(typeEnvironment, bindingEnvironment);
	}

	public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper gen,
			CodeGenerationTracker tracker, String target, boolean tailRecursive)
	{
		// The result variable is declared before the try block so that it is still in scope after
		// the closing brace, where the caller reads it.
		String var = gen.generateNewLocalVariableName(target);
		gen.append(tracker.resolveType(this).getImplementationName(gen) + " "
				+ var + ";\n");
		gen.append("try {\n");
		// The body gets a null target and is not tail-recursive, because its value must be
		// assigned to var inside the try block before the block ends.
		String bodyVar = m_body.generateCodeBasedOnDataFlow(gen, tracker.cloneBranch(), null, false);
		gen.append(var + " = " + bodyVar + ";\n");
		gen.append("} catch (Exception e) {\n");
		// The caught exception is rethrown wrapped in a runtime exception, so generated code never
		// has to declare checked exceptions.
		gen.append("throw new com.ibm.xylem.utils.WrappedRuntimeException(e);\n");
		gen.append("}\n");
		return var;
	}

	public void generateCode(BCELCodeGenerationHelper gen,
			CodeGenerationTracker tracker, String target, InstructionHandle tail, 
			InstructionListBuilder codegen)
	{
		// NOPs mark the protected range, because a handle is needed before the body's first
		// instruction is known.
		InstructionHandle startTryBlock = codegen.appendNOP();
		m_body.generateCode(gen, tracker.cloneBranch(), target, tail, codegen);
		InstructionHandle endTryBlock = codegen.appendNOP();
		// On normal completion, jumps over the catch code; its target is set once afterCatchBlock
		// exists.
		BranchInstruction jumpToEnd = codegen.appendGoto();
		// The Throwable class is resolved on first use and cached in a static field.
		// printStackTrace is then invoked on the exception the JVM pushes at handler entry.
		InstructionHandle startCatchBlock = codegen.appendInvokeMethod((throwableClass == null ? (throwableClass = classForName("java.lang.Throwable")) : throwableClass).getName(), "printStackTrace", org.apache.bcel.generic.Type.VOID);
		codegen.appendThrowRuntimeSystemError("Exception caught");
		InstructionHandle afterCatchBlock = codegen.appendNOP();
		jumpToEnd.setTarget(afterCatchBlock);
		// Registers the handler for java.lang.Exception over startTryBlock..endTryBlock, jumping
		// to startCatchBlock.
		codegen.addExceptionHandler(startTryBlock, endTryBlock, startCatchBlock, new ObjectType((exceptionClass == null ? (exceptionClass = classForName("java.lang.Exception")) : exceptionClass).getName()));
	}
	
	public FcgType generateCode(FcgCodeGen gen, CodeGenerationTracker tracker, String target, boolean tailRecursive, FcgInstructionList ilb)
	{
		FcgType resultType = tracker.resolveType(this).getFCGType(gen);
		// Defined before the try block so that the value loaded after endTryBlock is visible.
		FcgVariable var = ilb.defineVar(FcgAttrs.NONE, resultType, gen.generateNewLocalVariableName(target), false);
		
		ilb.beginTryBlock();
		m_body.generateCode(gen, tracker.cloneBranch(), null, false, ilb);
		// Stores the value the body produced into var while still inside the try block.
		ilb.storeVarStmt(var);
		
		ilb.beginCatchBlock(new FcgObjectType("Exception"), "e");
		ilb.loadVar("e");
		// Builds a WrappedRuntimeException from the one argument loaded from e.
		ilb.createObjectExpr(new FcgObjectType("com.ibm.xylem.utils.WrappedRuntimeException"), 1);
		ilb.throwObject();
		
		ilb.endTryBlock();
		
		ilb.loadVar(var);
		
		return resultType;
	}

	public void generateReducedForm(ReductionHelper reductionHelper,
			Instruction[] currentInstruction, BindingEnvironment bindings)
	{
		// Both children are reduced in place. The binding environment is then cleared, and this
		// same instance is reported as the reduced form.
		m_body = reductionHelper.reduce(m_body, bindings);
		m_handler = reductionHelper.reduce(m_handler, bindings);
		m_bindingEnvironment = null;
		currentInstruction[0] = this;
	}
	
	public void toString(PrettyPrinter pp, int indent)
	{
		pp.printlnFormOpen("try", indent);
        m_body.toString(pp, indent+1);
        m_handler.toString(pp, indent+1);
		pp.printFormClose(indent);
	}
	
	public Object evaluate(Environment env, Function function, IDebuggerInterceptor dbgif, boolean tailRecursive) {
		if ( null != dbgif) {
			dbgif.enter(this, env, function);
		}
		// Only the body is evaluated, and tailRecursive is passed through unchanged; exceptions
		// from the body propagate to the caller.
		Object trace = m_body.evaluate(env, function, dbgif, tailRecursive);
		return Debugger.leave(dbgif, this, env, function, trace);
	}

	public void write(WriteObjectFileHelper helper) throws IOException
	{
		// The body is written before the handler; read must use the same order.
		helper.writeInstruction(m_body);
		helper.writeInstruction(m_handler);
	}

	public void read(ReadObjectFileHelper helper, BindingEnvironment bindings)
			throws Exception
	{
		m_body = helper.readInstruction(bindings);
		m_handler = helper.readInstruction(bindings);
	}

	/**
	 * Both children are plain bodies with no new bindings, and neither is in tail position.
	 */
	public boolean isChildInstructionBody(int childInstruction)
	{
		return true;
	}

	public IBinding[] getChildInstructionBindings(int childInstruction)
	{
		return NO_BINDINGS;
	}

	public boolean isChildInstructionInTailPosition(int child)
	{
		return false;
	}

	public String innerToString()
	{
		return "try";
	}
	
	// Lazily resolved classes used by the BCEL code generator
	static Class throwableClass;
	static Class exceptionClass;
	/**
	 * Turns a missing class into an unchecked NoClassDefFoundError, so the lazy lookups above need
	 * no throws clause.
	 */
	static Class classForName(String name) { try { return Class.forName(name); } catch ( ClassNotFoundException cnfe ) { throw new NoClassDefFoundError(cnfe.getMessage()); } }

}
