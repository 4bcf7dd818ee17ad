/*
 * Compares two operands using an integer operator code. All three code generators and the
 * interpreter delegate the real work to the INumericalType of the first operand's type, and each
 * raises XylemError when that type is not numerical. Type checking unifies the two operands' types
 * and always yields boolean. The operator takes part in equality, is written after the superclass
 * data when serialized, and is printed as a symbol by the pretty printer.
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
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.types.BooleanType;
import com.ibm.xylem.types.INumericalType;
import com.ibm.xylem.types.PrimitiveNumericalType;
import com.ibm.xylem.utils.XylemError;

import java.io.IOException;

public class NumericalComparisonInstruction extends BinaryPrimopInstruction {

    public NumericalComparisonInstruction() { }

    /**
     * The operator code is interpreted by the INumericalType methods and, for Fcg, first
     * translated by FinalCodeGenerator.getFcgOperation.
     */
    public NumericalComparisonInstruction(Instruction operand1, 
					  Instruction operand2, 
					  int operator) {
	super(operand1, operand2);
	this.m_operator = operator;
    }

    public Type typeCheck(TypeEnvironment typeEnvironment,
                                BindingEnvironment bindingEnvironment,
                          java.util.LinkedList imperativeInstructionWorklist)
	throws TypeCheckException {

	super.doDefaultTypeCheck(typeEnvironment,bindingEnvironment,imperativeInstructionWorklist);
	// Unifying the two operand types is what lets every code generator and evaluate consult only
	// the first operand's type.
	typeEnvironment.unify(m_operand1.typeCheck(typeEnvironment,
						   bindingEnvironment,
                                             imperativeInstructionWorklist),
			      m_operand2.typeCheck(typeEnvironment,
						   bindingEnvironment,
                                             imperativeInstructionWorklist),
			      this);

	// The result is boolean whatever numerical type the operands share.
	return setCachedType(BooleanType.s_booleanType);
    }

    public Type getType(TypeEnvironment typeEnvironment,
			BindingEnvironment bindingEnvironment) {
	return BooleanType.s_booleanType;
    }

    public Instruction cloneWithoutTypeInformation() {

	Instruction operand1 = m_operand1.cloneWithoutTypeInformation();
	Instruction operand2 = m_operand2.cloneWithoutTypeInformation();

	return new NumericalComparisonInstruction(operand1, operand2, 
						  m_operator);
    }

    public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper 
					      codeGenHelper,
                                              CodeGenerationTracker tracker,
                                              String prefix,
					      boolean isReturnValueNeeded) {
	// The result variable is named before the operands are generated; the operands are generated
	// first and then second, so their code appears in left-to-right order.
	String var = codeGenHelper.generateNewLocalVariableName(prefix);
	String operand1 = tracker.generateConventionally(m_operand1,
							 codeGenHelper);
	String operand2 = tracker.generateConventionally(m_operand2,
							 codeGenHelper);
	// Only the first operand's type is consulted, relying on typeCheck having unified it with the
	// second.
	Type t = tracker.resolveType(m_operand1);
	
        if (t instanceof INumericalType) {
	    // The numerical type builds the comparison expression text from the two operand strings,
	    // and it is assigned to a boolean variable.
	    String exp = ((INumericalType) t).
		generateCodeForOperation(operand1, operand2, m_operator);

	    codeGenHelper.appendAssignment(var,
					   BooleanType.s_booleanType,
					   exp,
					   tracker);
	}

	else  {
	    throw new XylemError("ERR_SYSTEM", "Primitive comparison " +
				 "operations only supported on numerical " + 
				 "types and char");
	}

	
	return var;
    }

       public void generateCode(BCELCodeGenerationHelper codeGenHelper,
                               CodeGenerationTracker tracker,
                               String prefix,
                               InstructionHandle handle,
                               InstructionListBuilder instrListBuilder) {

	// Both operands are pushed, left then right, so the comparison code appended next finds them
	// in that order on the stack.
	tracker.generateConventionally(m_operand1, codeGenHelper, null, 
				       instrListBuilder);
	tracker.generateConventionally(m_operand2, codeGenHelper, null, 
				       instrListBuilder);
	// Resolved after the operands are pushed; the type appends the comparison instructions that
	// consume both values.
	Type t = tracker.resolveType(m_operand1);

        if (t instanceof INumericalType) {
	    ((INumericalType) t).
		generateCodeForOperation(instrListBuilder, m_operator);
	}

	else  {
	    throw new XylemError("ERR_SYSTEM", "Primitive comparison operations "
                                 + "only supported on numerical types and char");	    
	}
    }


    public FcgType generateCode(FcgCodeGen codeGen,
				CodeGenerationTracker tracker,
				String prefix,
				boolean isReturnValueNeeded,
				FcgInstructionList instrList) {
        tracker.generateConventionally(m_operand1,
				       codeGen,
				       instrList);
	tracker.generateConventionally(m_operand2,
				       codeGen,
				       instrList);
	Type t = tracker.resolveType(m_operand1);

	FcgType type;
        if (t instanceof INumericalType) {
	    // The operator code is translated to its Fcg operation before delegating, and the type's
	    // returned FcgType becomes this instruction's result type.
	    type = ((INumericalType) t).
		generateCodeForOperation(instrList, 
					 FinalCodeGenerator.
					 getFcgOperation(m_operator));
	}

	else  {
	    throw new XylemError("ERR_SYSTEM", "Primitive comparison operations "
                                 + "only supported on numerical types and char");	    
	}
	
	return type;
    }


   /**
    * Prints a form headed by the operator's symbol, with each operand indented one level deeper,
    * then closes the form.
    */
   public void toString(PrettyPrinter p, int indent)
    { p.printFormOpen(PrimitiveNumericalType.getOperator(m_operator),indent);
      m_operand1.toString(p,indent+1);
        m_operand2.toString(p,indent+1);
        p.printFormClose(indent);
    }

    public Object evaluate(Environment environment,
                           Function function,
			   IDebuggerInterceptor debugger,
			   boolean isReturnValueNeeded) {
        if (null != debugger)
        {
          debugger.enter(this,environment,function);
        }
	// The type comes from evaluateType on the first operand; both operands are still evaluated,
	// left first, before the type is tested, so their side effects happen even when the error is
	// thrown.
	Type t = m_operand1.evaluateType(function);

	Object left  = m_operand1.evaluate(environment, function, debugger,false);
	Object right = m_operand2.evaluate(environment, function, debugger,false);

        Object result;

	if (t instanceof INumericalType)
	    result= ((INumericalType) t).
		evaluateOperation(left, right, m_operator);
	else
 	    throw new XylemError("ERR_SYSTEM",
				 "Primitive comparison operations only supported on numerical types");
        return Debugger.leave(debugger,this,environment,function,result);
    }

    public Instruction cloneWithoutTypeInformation
        (Instruction m_operand1p, Instruction m_operand2p) {
        return new NumericalComparisonInstruction(m_operand1p,
						  m_operand2p,m_operator);
    }

    public int getOperation() { return m_operator; }

    /**
     * Extends the superclass comparison with the operator, so two comparisons of the same operands
     * with different operators are unequal.
     */
    public boolean equals(Object other)
    {
      if (!super.equals(other))
        return false;
      NumericalComparisonInstruction o = (NumericalComparisonInstruction)other;
      return o.m_operator == m_operator;
    }

    public void write(WriteObjectFileHelper out) throws IOException
    {
      super.write(out);
      // Written after the superclass data; read must restore it in the same order.
      out.writeInt(m_operator);
    }

    public void read(ReadObjectFileHelper in,
		   BindingEnvironment bindingEnvironment) throws Exception
    {
      super.read(in,bindingEnvironment);
      m_operator  = in.readInt();
    }

    /**
     * Integer operator code shared by all generators, evaluation, printing, equality and
     * serialization.
     */
    protected int m_operator;
}
