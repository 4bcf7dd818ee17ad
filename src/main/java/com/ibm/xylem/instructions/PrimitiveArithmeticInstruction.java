/*
 * Implements a binary arithmetic instruction whose operator is an integer code held in m_operation
 * and interpreted by the numeric type of the result. Type checking unifies the two operand types
 * and caches the second as this instruction's type. Every execution path (interpreter, BCEL
 * bytecode, Fcg, data-flow source) then resolves that type, requires it to implement
 * INumericalType and lets it carry out the operation; any other type raises XylemError. The
 * operation code takes part in equals and is serialized after the superclass data.
 */
package com.ibm.xylem.instructions;

import org.apache.bcel.generic.InstructionHandle;
import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.Function;
import com.ibm.xylem.IDebuggerInterceptor;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.PrettyPrinter;
import com.ibm.xylem.ReadObjectFileHelper;
import com.ibm.xylem.Type;
import com.ibm.xylem.TypeCheckException;
import com.ibm.xylem.TypeEnvironment;
import com.ibm.xylem.WriteObjectFileHelper;
import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.codegen.fcg.FinalCodeGenerator;
import com.ibm.xylem.codegen.fcg.iface.FcgCodeGen;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgInstructionList;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgOperation;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.types.INumericalType;
import com.ibm.xylem.types.PrimitiveNumericalType;
import com.ibm.xylem.utils.XylemError;

import java.io.IOException;
import java.util.LinkedList;

public class PrimitiveArithmeticInstruction extends BinaryPrimopInstruction {

    /**
     * Operator code passed unchanged to INumericalType, FinalCodeGenerator.getFcgOperation and
     * PrimitiveNumericalType.getOperator; its meaning is defined by those classes.
     */
    protected int m_operation;

    public PrimitiveArithmeticInstruction(Instruction operand1,
                                          Instruction operand2,
                                          int operation) {
        super(operand1, operand2);
        m_operation = operation;
    }
    /**
     * Leaves the operands unset and m_operation at 0; read assigns m_operation after super.read
     * has run.
     */
    public PrimitiveArithmeticInstruction() {
        super();
    }

    public int getOperation() {
        return m_operation;
    }
    
    /**
     * Translates the stored code into the Fcg operation that the Fcg generator passes to the
     * numerical type.
     */
    public FcgOperation getFcgOperation() {
    	return FinalCodeGenerator.getFcgOperation(m_operation);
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
        // The default check comes first; both operands are then checked, left before right, so
        // both types exist before they are unified.
        super.doDefaultTypeCheck(typeEnvironment, bindingEnvironment, currentTypeCheckStack);

        Type operand1Type = m_operand1.typeCheck(typeEnvironment, bindingEnvironment,
                                                 currentTypeCheckStack);

        Type operand2Type = m_operand2.typeCheck(typeEnvironment, bindingEnvironment, currentTypeCheckStack);
        // The value that setCachedType returns replaces operand2Type, so the type returned below
        // is the one the cache holds.
        operand2Type = setCachedType(operand2Type);

        // Check that operand1 type is unifiable with operand 2 type
        typeEnvironment.unify(operand1Type, operand2Type, this);

        // Return one of the operands as type of the instruction
        // (ok since both need to be the same type)

        return operand2Type;
    }

    public Type getType(TypeEnvironment typeEnvironment,
                        BindingEnvironment bindingEnvironment) {
        // Reads only the first operand's type; after a successful typeCheck the two operand types
        // are unified, so both sides give the same answer.
        return m_operand1.getType(typeEnvironment, bindingEnvironment);
    }

    /**
     * Clones the top level instruction, but does not affect the
     * operands's type information.
     *
     * @return the new instruction
     */
    public Instruction cloneWithoutTypeInformation() {
        // Operands are cloned recursively and the same operation code is kept, so the copy
        // computes the same operator.
        return new PrimitiveArithmeticInstruction(m_operand1.cloneWithoutTypeInformation(),
                m_operand2.cloneWithoutTypeInformation(),
                m_operation);
    }

    public void generateCode(BCELCodeGenerationHelper generationHelper,
                             CodeGenerationTracker tracker,
                             String resultType,
                             InstructionHandle addTail,
                             InstructionListBuilder instList) {
        // Execute the 2 operands
        tracker.generateConventionally(m_operand1, generationHelper, null, instList);
        // operand1's code is emitted before operand2's, so the operation emitted below receives
        // the values in that order; swapping the two calls would reverse non-commutative
        // operators.
        tracker.generateConventionally(m_operand2, generationHelper, null, instList);

        // This instruction's own resolved type, which unification tied to the operands' types,
        // chooses the INumericalType that emits the code for m_operation. The type is tested only
        // after both operands are emitted.
        Type thisType = tracker.resolveType(this);
        if (thisType instanceof INumericalType) {
            INumericalType nt = (INumericalType) thisType;
            nt.generateCodeForOperation(instList, m_operation);
        } else {
            throw new XylemError("ERR_SYSTEM", "Primitive arithmetic operations only supported on numerical types");
        }
    }

    public FcgType generateCode(FcgCodeGen generationHelper,
			     CodeGenerationTracker tracker,
			     String resultType,
			     boolean addTail,
			     FcgInstructionList instList) {
        // Execute the 2 operands
        tracker.generateConventionally(m_operand1, generationHelper, instList);
        // Same left-then-right order as the BCEL path.
        tracker.generateConventionally(m_operand2, generationHelper, instList);

        Type thisType = tracker.resolveType(this);
        if (thisType instanceof INumericalType) {
            INumericalType nt = (INumericalType) thisType;
            // Here the numerical type returns the FcgType of the result, which becomes this
            // instruction's result type.
            return nt.generateCodeForOperation(instList, getFcgOperation());
        } else {
            throw new XylemError("ERR_SYSTEM", "Primitive arithmetic operations only supported on numerical types");
        }
    }

    public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper generationHelper,
                                              CodeGenerationTracker tracker,
                                              String resultName,
                                              boolean isTail) {
        TypeEnvironment typeEnvironment = tracker.m_typeEnvironment;
        // A new local variable is always allocated, with resultName used only as a hint, and that
        // variable is returned as the result.
        String _resultName = generationHelper.generateNewLocalVariableName(resultName);

        Type thisType = tracker.resolveType(this);
        if (thisType instanceof INumericalType) {
            INumericalType nt = (INumericalType) thisType;
            // Unlike the BCEL path, the operands are generated only after the type test passes, so
            // a non-numeric type fails before any operand code is appended.
            String operand1Code = tracker.generateConventionally(m_operand1, generationHelper);
            String operand2Code = tracker.generateConventionally(m_operand2, generationHelper);
            // The numerical type builds the source expression from the two operand variable names;
            // the assignment declares the result variable with this instruction's type.
            String thisCode = nt.generateCodeForOperation(operand1Code, operand2Code, m_operation);
            generationHelper.appendAssignment(_resultName,
                                              getType(typeEnvironment, tracker.m_bindingEnvironment),
                                              thisCode, tracker);
            return _resultName;
        } else {
            throw new XylemError("ERR_SYSTEM", "Primitive arithmetic operations only supported on numerical types");
        }
    }

    public void toString(PrettyPrinter printer, int indent) {
        // Printed as a form headed by the operator symbol for the code, followed by both operands
        // one indent level deeper.
        printer.printFormOpen(PrimitiveNumericalType.getOperator(m_operation), indent);
        m_operand1.toString(printer, indent+1);
        m_operand2.toString(printer, indent+1);
        printer.printFormClose(indent);
    }

    public Object evaluate(Environment environment,
                           Function currentFunction,
                           IDebuggerInterceptor debugger,
                           boolean optionalInLineDefns) {
        if (null != debugger) {
            debugger.enter(this, environment, currentFunction);
        }
        // The type is tested before either operand runs, so a non-numeric type throws without
        // evaluating the operands. The operands are then evaluated left to right with
        // optionalInLineDefns set to false, whatever the caller passed.
        Type thisType = evaluateType(currentFunction);
        Object result = null;
        if (thisType instanceof INumericalType) {
            INumericalType nt = (INumericalType) thisType;
            Object operand1 = m_operand1.evaluate(environment, currentFunction, debugger, false);
            Object operand2 = m_operand2.evaluate(environment, currentFunction, debugger, false);
            result = nt.evaluateOperation(operand1, operand2, m_operation);
        } else {
            throw new XylemError("ERR_SYSTEM", "Primitive arithmetic operations only supported on numerical types");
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
        // Used when the operands are already cloned; only the operation code is carried over.
        return new PrimitiveArithmeticInstruction(operand1, operand2, m_operation);
    }

    public boolean equals(Object other) {
        // The cast below is reached only after super.equals accepts other. The operation codes
        // must then also match, so identical operands with different operators are unequal.
        if (!super.equals(other)) {
            return false;
        }
        PrimitiveArithmeticInstruction bon = (PrimitiveArithmeticInstruction)other;

        if (bon.m_operation != m_operation)
            return false;


        return true;
    }

    public void write(WriteObjectFileHelper helper)
        throws IOException {
        // The operation code is written after the superclass data, and read must consume it in the
        // same position.
        super.write(helper);
        helper.writeInt(m_operation);
    }

    public void read(ReadObjectFileHelper helper, BindingEnvironment bindingEnvironment)
    throws Exception {
    	super.read(helper, bindingEnvironment);
    	// Mirrors write: the superclass data is read first, then the operation code.
    	m_operation = helper.readInt();
    }
}
