/*
 * Compares two operands for primitive equality and always yields a boolean. Type checking checks
 * each operand on its own, without unifying them, and caches the boolean type. Each backend picks
 * the comparison from the operand types: bytecode uses the numerical equality operation, reference
 * comparison for Java objects and streams, or int comparison for booleans and chars, and then
 * normalises the outcome to 1 or 0. Data-flow source uses compareTo for two decimals and ==
 * otherwise. The Fcg path emits a compare-equals operation and demands a boolean result. The
 * interpreter uses numerical equality, null identity or equals.
 */
package com.ibm.xylem.instructions;

import org.apache.bcel.generic.InstructionHandle;
import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.Function;
import com.ibm.xylem.IDebuggerInterceptor;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.PrettyPrinter;
import com.ibm.xylem.Type;
import com.ibm.xylem.TypeCheckException;
import com.ibm.xylem.TypeEnvironment;
import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.codegen.bcel.SwitchBuilder;
import com.ibm.xylem.codegen.fcg.iface.FcgCodeGen;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgInstructionList;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.types.BooleanType;
import com.ibm.xylem.types.CharType;
import com.ibm.xylem.types.DecimalType;
import com.ibm.xylem.types.INumericalType;
import com.ibm.xylem.types.IntType;
import com.ibm.xylem.types.JavaObjectType;
import com.ibm.xylem.types.StreamType;
import com.ibm.xylem.types.TagType;
import com.ibm.xylem.utils.XylemError;

import java.util.LinkedList;

public class PrimitiveEqualityInstruction extends BinaryPrimopInstruction {

    public PrimitiveEqualityInstruction(Instruction operand1,
                                        Instruction operand2) {
        super(operand1, operand2);
    }

    public PrimitiveEqualityInstruction() {
        super();
    }

    public Type getType(TypeEnvironment typeEnvironment,
                        BindingEnvironment bindingEnvironment) {
        // Constant whatever the operands are, so it is valid even before typeCheck runs.
        return BooleanType.s_booleanType;
    }

    /**
     * Performs typecheck on the instruction returns the instructions
     * type
     *
     * @param typeEnvironment - the type environmet used for
     * type-checking
     *
     * @return Type of the instruction
     * @exception TypeCheckException if an error occurs
     */
    public Type typeCheck(TypeEnvironment typeEnvironment,
                          BindingEnvironment bindingEnvironment,
                          LinkedList currentTypeCheckStack) throws TypeCheckException {
        super.doDefaultTypeCheck(typeEnvironment, bindingEnvironment, currentTypeCheckStack);

        // Operand types are not unified, so operands of different types pass type checking, and
        // each backend decides what the comparison means.
        m_operand1.typeCheck(typeEnvironment, bindingEnvironment, currentTypeCheckStack);
        m_operand2.typeCheck(typeEnvironment, bindingEnvironment, currentTypeCheckStack);

        return setCachedType(BooleanType.s_booleanType);
    }

    /**
     * Clones the top level instruction, but does not affect the
     * operands's type information.
     *
     * @return the new instruction
     */
    public Instruction cloneWithoutTypeInformation() {
        return new PrimitiveEqualityInstruction(m_operand1.cloneWithoutTypeInformation(),
                m_operand2.cloneWithoutTypeInformation());
    }

    public void generateCode(BCELCodeGenerationHelper generationHelper,
                             CodeGenerationTracker tracker,
                             String resultType,
                             InstructionHandle addTail,
                             InstructionListBuilder instList) {
        // Only the first operand's type selects the comparison, and it is resolved before any
        // operand code is emitted.
        Type type = tracker.resolveType(m_operand1);

        // Execute the 2 operands
        tracker.generateConventionally(m_operand1, generationHelper, null, instList);
        // Left then right, so both values are in place before generatePrimitiveEquality emits the
        // comparison.
        tracker.generateConventionally(m_operand2, generationHelper, null, instList);

        generatePrimitiveEquality(generationHelper, tracker, type, instList);
    }

    /**
     * Expects both values to be emitted already. Emits the comparison that matches the type, then
     * turns the test's outcome into the int constant 1 or 0.
     */
    public static void generatePrimitiveEquality(BCELCodeGenerationHelper generationHelper,
                                                 CodeGenerationTracker tracker,
                                                 Type type,
                                                 InstructionListBuilder instList) {
        // Tag wrappers are peeled in a loop, so nested tags resolve to the innermost element type
        // before the dispatch below.
        while (type instanceof TagType)
            type = ((TagType) type).getElementType();

        // operation code 9 is the equality comparison
        if (type instanceof INumericalType) {
            INumericalType nt = (INumericalType) type;
            nt.generateCodeForOperation(instList, 9);
        } else if (type instanceof JavaObjectType || type instanceof StreamType) {
            // For references, a two-way switch chooses between the true and false constants.
            SwitchBuilder switchBuilder = new SwitchBuilder(instList, 1);

            // java objects are compared by reference
            switchBuilder.startTestAEquals();
            instList.appendConstant(true);

            switchBuilder.endTest();
            switchBuilder.startElse();
            instList.appendConstant(false);

            switchBuilder.endElse();
        } else if (type instanceof BooleanType || type instanceof CharType) {
            // The JVM holds booleans and chars as ints, so the int comparison applies.
            IntType.s_intType.generateCodeForOperation(instList, 9);
        } else {
            // Any type outside the groups above throws before the normalising switch is emitted.
            throw new UnsupportedOperationException("Cannot perform primitive equality on " + type);
        }


        // A second switch maps the truth value left by the comparison to the constant 1 or 0, so
        // every branch above ends in the same int result.
        SwitchBuilder switchBuilder = new SwitchBuilder(instList, 1);

        switchBuilder.startTestTrue();
        instList.appendConstant(1);

        switchBuilder.endTest();
        switchBuilder.startElse();
        instList.appendConstant(0);

        switchBuilder.endElse();
    }

    public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper generationHelper,
                                              CodeGenerationTracker tracker,
                                              String resultName,
                                              boolean isTail) {
        TypeEnvironment typeEnvironment = tracker.m_typeEnvironment;
        String _resultName = generationHelper.generateNewLocalVariableName(resultName);
        // Both types are resolved before any code is generated; a null type is reported with this
        // instruction's printed form.
        Type type1 = tracker.resolveType(m_operand1);
        Type type2 = tracker.resolveType(m_operand2);
        try {
            if (type1 == null) {
                throw new XylemError("ERR_SYSTEM", ""+this);
            }
            if (type2 == null) {
                throw new XylemError("ERR_SYSTEM", ""+this);
            }
            // compareTo is used only when both sides are decimals; if just one side is decimal,
            // the == branch below is taken.
            if (type1.equals(DecimalType.s_decimalType) && type2.equals(DecimalType.s_decimalType)) {
                // decimals are compared by value
                String operand1Code = tracker.generateConventionally(m_operand1, generationHelper);
                String operand2Code = tracker.generateConventionally(m_operand2, generationHelper);
                generationHelper.appendAssignment(_resultName,
                                                  getType(typeEnvironment, tracker.m_bindingEnvironment),
                                                  operand1Code + ".compareTo(" + operand2Code + ") == 0",
                                                  tracker);
            } else {
                // All other types use ==, which compares references when the operands are objects
                // in the generated source.
                String operand1Code = tracker.generateConventionally(m_operand1, generationHelper);
                String operand2Code = tracker.generateConventionally(m_operand2, generationHelper);
                generationHelper.appendAssignment(_resultName,
                                                  getType(typeEnvironment, tracker.m_bindingEnvironment),
                                                  operand1Code + " == " + operand2Code, tracker);
            }
            return _resultName;
        } catch (NullPointerException e) {
            // A NullPointerException raised during generation is logged together with this
            // instruction, then replaced by a RuntimeException that carries no cause.
            s_logger.error("npe in " + this, e);
            throw new RuntimeException();
        }
    }

	public FcgType generateCode(FcgCodeGen generationHelper,
			     CodeGenerationTracker tracker,
			     String resultType,
			     boolean addTail,
			     FcgInstructionList instList) {
	    
	    // Here the types are resolved only to reject unresolved operands; unlike the BCEL path,
	    // they do not choose the comparison.
	    Type type1 = tracker.resolveType(m_operand1);
	    Type type2 = tracker.resolveType(m_operand2);

	    if (type1 == null) {
	        throw new XylemError("ERR_SYSTEM", ""+this);
	    }
	    if (type2 == null) {
	        throw new XylemError("ERR_SYSTEM", ""+this);
	    }
	    
	    tracker.generateConventionally(m_operand1, generationHelper, instList);
	    tracker.generateConventionally(m_operand2, generationHelper, instList);

	    // The Fcg layer picks the comparison from the two operand expressions; any result type
	    // other than boolean is reported as an internal error.
	    FcgType fcgRet = instList.binaryOperationExpr(FcgInstructionList.OP_COMPARE_EQ);
	    if (fcgRet != FcgType.BOOLEAN) {
	         throw new XylemError("ERR_SYSTEM", " PrimitiveEqualityInstruction evalutes to non-boolean"+fcgRet);
	    }
	    return fcgRet;
	   
	}

    public void toString(PrettyPrinter printer, int indent) {
        // Printed as an eq? form with both operands one indent level deeper.
        printer.printFormOpen("eq?", indent);
        m_operand1.toString(printer, indent+1);
        m_operand2.toString(printer, indent+1);
        printer.printFormClose(indent);
    }

	public Object evaluate(Environment environment, Function currentFunction, IDebuggerInterceptor debugger, boolean optionalInLineDefns) {
		if (null != debugger) {
			debugger.enter(this, environment, currentFunction);
		}
        // Both types and both values are computed before a comparison is chosen, so both operands
        // are always evaluated, left first.
        Type operand1type = m_operand1.evaluateType(currentFunction);
        Type operand2type = m_operand2.evaluateType(currentFunction);
        Object object1 = m_operand1.evaluate(environment, currentFunction, debugger, false);
        Object object2 = m_operand2.evaluate(environment, currentFunction, debugger, false);
        Object result;
        // Numerical equality needs both types numerical and uses the same code 9 as bytecode
        // generation. Otherwise two nulls compare equal, a null against a non-null value gives
        // FALSE, and two non-null values compare with equals.
        if (operand1type instanceof INumericalType && operand2type instanceof INumericalType) {
            result = ((INumericalType)operand1type).evaluateOperation(object1, object2, 9);
        } else if (object1 == null || object2 == null) {
            result = (object1 == object2) ? Boolean.TRUE : Boolean.FALSE;
        } else {
            result = object1.equals(object2) ? Boolean.TRUE : Boolean.FALSE;
        }
		return Debugger.leave(
			debugger,
			this,
			environment,
			currentFunction,
			result);
        
    }

    public Instruction cloneWithoutTypeInformation(Instruction operand1,
                                                   Instruction operand2) {
        // Used when the operands are already cloned; this instruction has no other state to copy.
        return new PrimitiveEqualityInstruction(operand1, operand2);
    }
}
