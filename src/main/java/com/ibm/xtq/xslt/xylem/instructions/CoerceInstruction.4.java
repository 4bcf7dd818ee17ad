package com.ibm.xtq.xslt.xylem.instructions;
import com.ibm.xtq.bcel.generic.InstructionHandle;
import com.ibm.xtq.xslt.translator.StaticError;
import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.PrettyPrinter;
import com.ibm.xylem.Type;
import com.ibm.xylem.TypeEnvironment;
import com.ibm.xylem.codegen.CodeGenerationOptimizationStyle;
import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.IStreamOptimizationInstruction;
import com.ibm.xylem.codegen.StreamOptimizationStyle;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.codegen.fcg.iface.FcgCodeGen;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgInstructionList;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;
import com.ibm.xylem.instructions.UnaryPrimopInstruction;
import com.ibm.xylem.types.StreamType;

/**
 * An instruction representing a coersion of the results of its sub-expression
 * to a specified compile-time type. The operational manifestation of this
 * instruction is VM-specific, but in general will implement whatever is needed
 * (if anything) to ensure that an operation has the type checking behavior that
 * would be observed were the specified type to also be present at runtime.
 */
public class CoerceInstruction extends UnaryPrimopInstruction implements IStreamOptimizationInstruction {
	/**
	 * Target compile-time type; it takes part in equality and in the printed form.
	 */
	protected Type m_type;

	public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper instructionList,
			CodeGenerationTracker stateTracker, String rootDataSourceName, boolean isReturnOfProcedure) {
		return generateCoersion(instructionList, m_operand, getType(), stateTracker);
	}

	public FcgType generateCode(FcgCodeGen codeGen, CodeGenerationTracker stateTracker, String rootDataSourceName,
			final boolean useSpecializedGenerators, FcgInstructionList instructionList) {
		return generateCoersion(codeGen, m_operand, getType(), stateTracker, instructionList);
	}

	public void generateCode(BCELCodeGenerationHelper codeGen, CodeGenerationTracker stateTracker,
			String rootDataSourceName, InstructionHandle rootSite, InstructionListBuilder instructionList) {
		generateCoersion(codeGen, m_operand, getType(), stateTracker, instructionList);
	}

	public boolean equals(Object o) {
		if (!super.equals(o)) {
			return false;
		} else {
			// Equal only when the inherited comparison holds and the target types match; the cast
			// relies on super.equals having returned true.
			return ((CoerceInstruction) o).m_type.equals(m_type);
		}
	}

	protected boolean supportsCodeGenerationOptimizationInternal(CodeGenerationOptimizationStyle style,
			TypeEnvironment typeEnv, BindingEnvironment bindEnv) {
		if (style instanceof StreamOptimizationStyle) {
			Type resolvedSubType = m_operand.getType(typeEnv, bindEnv).resolveType(typeEnv);
			// An operand type that fails to resolve aborts with a RuntimeException rather than
			// answering false.
			if (resolvedSubType == null) {
				throw new RuntimeException();
			}
			// Streaming is allowed only when the operand's resolved type already equals the
			// resolved target type, so no conversion is needed, and the operand itself supports
			// streaming.
			return ((resolvedSubType.equals(getType().resolveType(typeEnv)))
					&& m_operand.supportsCodeGenerationOptimization(style, typeEnv, bindEnv) ? true : false);
		} else {
			return super.supportsCodeGenerationOptimizationInternal(style, typeEnv, bindEnv);
		}
	}

	/**
	 * Delegates straight to the operand and emits no coercion code, which is sound only because
	 * streaming is admitted just when the types match. The operand is always told it is not a
	 * procedure return, whatever isReturnOfProcedure says.
	 */
	public void generateCodeWithStreamOptimization(DataFlowCodeGenerationHelper instructionList,
			String rootDataSourceName, CodeGenerationTracker stateTracker, boolean isReturnOfProcedure) {
		((IStreamOptimizationInstruction) m_operand).generateCodeWithStreamOptimization(instructionList,
				rootDataSourceName, stateTracker, false);
	}

	/**
	 * Same delegation as the data-flow form, but the operand receives a null root site in place of
	 * rootSite.
	 */
	public void generateCodeWithStreamOptimization(BCELCodeGenerationHelper codeGen,
			InstructionListBuilder instructionList, final int[] nodesForMatching, CodeGenerationTracker stateTracker,
			InstructionHandle rootSite) {
		((IStreamOptimizationInstruction) m_operand).generateCodeWithStreamOptimization(codeGen, instructionList,
				nodesForMatching, stateTracker, null);
	}

	public void generateCodeWithStreamOptimization(FcgCodeGen codeGen, FcgInstructionList instructionList,
			String rootDataSourceName, StreamType rootDataSourceType, CodeGenerationTracker stateTracker,
			boolean isReturnOfProcedure) {
		throw new StaticError("ERR_SYSTEM", "not yet implemented");
	}

	/**
	 * Prints a "coerce" form holding the target type and then the operand, both one level deeper.
	 */
	public void toString(PrettyPrinter pp, int indentLevel) {
		pp.printFormOpen("coerce", indentLevel);
		pp.printToken(m_type.prettyPrint(), indentLevel + 1);
		m_operand.toString(pp, indentLevel + 1);
		pp.printFormClose(indentLevel);
	}

}
