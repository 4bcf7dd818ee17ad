/*
 * Converts one operand's value to its string form as a stream of characters. The result type is
 * always the char stream type, cached by the operand constructor and again by typeCheck. Each code
 * generator emits new StringBuffer().append(operand).toString().toCharArray(), so the generated
 * result is a char array. The interpreter instead wraps the operand's toString in a StringStream.
 * The static BCEL helper lets other instructions emit the same sequence for any operand.
 */
package com.ibm.xylem.instructions;

import org.apache.bcel.generic.BasicType;
import org.apache.bcel.generic.InstructionHandle;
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
import com.ibm.xylem.codegen.fcg.ifacecore.FcgArrayType;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgBasicType;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgClassReferenceType;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgInstructionList;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.interpreter.StringStream;
import com.ibm.xylem.types.CharType;

import java.util.LinkedList;

public class PrimitiveToStringInstruction extends UnaryPrimopInstruction {

    /**
     * Caches the char stream type at once, so the type is known even before typeCheck runs.
     */
    public PrimitiveToStringInstruction(Instruction operand) {
        super(operand);
        setCachedType(CharType.s_charType.getStreamType());
    }

    /**
     * Leaves both the operand and the cached type unset; typeCheck sets the cached type.
     */
    public PrimitiveToStringInstruction() {
        super();
    }
    
    public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper generationHelper, 
                                              CodeGenerationTracker tracker,
                                              String resultName,
                                              boolean isTail) {
        TypeEnvironment typeEnvironment = tracker.m_typeEnvironment;
        // The operand is generated before the result variable is allocated. Which
        // StringBuffer.append overload the generated source calls depends on the declared type of
        // the operand's variable.
        String operandAcc = tracker.generateConventionally(m_operand, generationHelper);
        String _resultName = generationHelper.generateNewLocalVariableName(resultName);
        generationHelper.appendAssignment(_resultName, getType(typeEnvironment, tracker.m_bindingEnvironment),
                                          "new StringBuffer().append(" + operandAcc + ").toString().toCharArray()",
                                          tracker);
        return _resultName;
    }

    public FcgType generateCode(FcgCodeGen generationHelper,
	     CodeGenerationTracker tracker,
	     String resultType,
	     boolean addTail,
	     FcgInstructionList instList) {

    	FcgClassReferenceType stringBuffer = FcgType.STRINGBUFFER;
    	FcgClassReferenceType object = FcgType.OBJECT;
    	FcgClassReferenceType string = FcgBasicType.STRING;
    	FcgArrayType charArray = FcgBasicType.CHAR_ARRAY;

    	/*
    	 *  (new StringBuffer()).append((object)operand).toString().toCharArray()
    	 */


    	instList.createObjectExpr(stringBuffer, 0);        // new StringBuffer
    	// The operand comes after the new StringBuffer, so append receives it as its single
    	// argument. append is declared to return StringBuffer so the call chain can continue.
    	tracker.generateConventionally(m_operand, generationHelper, instList);
    	instList.invokeInstanceMethod(stringBuffer, "append", stringBuffer, 1);
    	// toString is invoked as declared on Object, and toCharArray on the String it returns.
    	instList.invokeInstanceMethod(object, "toString", string, 0);
    	instList.invokeInstanceMethod(string, "toCharArray", charArray, 0);

    	// The returned type matches the char array that toCharArray leaves.
    	return FcgBasicType.CHAR_ARRAY;
    }
    
    public static final void generatePrimitiveToString(BCELCodeGenerationHelper generationHelper, 
            CodeGenerationTracker tracker,
            Instruction operand,
            InstructionListBuilder instList) {

        // The buffer is created and constructed before the operand is emitted, so the buffer lies
        // beneath the operand's value when append is invoked.
        instList.appendNewAndInvokeConstructor("java.lang.StringBuffer");
        tracker.generateConventionally(operand, generationHelper, null, instList);
        // The append descriptor uses the operand's resolved type so that the matching overload is
        // called; it returns the StringBuffer for chaining.
        // (byte and short go as int; Java objects other than strings as Object)
        org.apache.bcel.generic.Type type = tracker.resolveType(operand).getImplementationType(generationHelper);
        // Worked cases: byte becomes append(int); boolean stays append(boolean) because it is a
        // BasicType; char[] selects append(char[]); a reference type other than String becomes
        // append(Object).
        instList.appendInvokeMethod("java.lang.StringBuffer", "append", BasicType.STRINGBUFFER,
              type == BasicType.BYTE || type == BasicType.SHORT ? BasicType.INT : type instanceof BasicType
              || type.equals(BasicType.STRING) || type.equals(BCELCodeGenerationHelper.s_charArrayType) ? type : BasicType.OBJECT);
        instList.appendInvokeMethod("java.lang.Object", "toString", BasicType.STRING, BasicType.NO_ARGS);
        // The final call leaves a char array, matching the char stream type this instruction
        // reports.
        instList.appendInvokeMethod("java.lang.String", "toCharArray", BCELCodeGenerationHelper.s_charArrayType,
        BasicType.NO_ARGS);
    }

    public void generateCode(BCELCodeGenerationHelper generationHelper, 
                             CodeGenerationTracker tracker,
                             String resultType,
			     InstructionHandle addTail,
			     InstructionListBuilder instList) {
        // Note that the resultType is ignored.
        generatePrimitiveToString(generationHelper, tracker, m_operand, instList);       
    }

    public Type getType(TypeEnvironment typeEnvironment,
                        BindingEnvironment bindingEnvironment) {
        // The same fixed type that the constructor caches, independent of the operand's type.
        return CharType.s_charType.getStreamType();
    }

    /**
     * Clones the top level instruction, but does not affect the
     * operands's type information.
     *
     * @return the new instruction
     */
    public Instruction cloneWithoutTypeInformation() {
        // The operand is cloned recursively; the new instruction caches the char stream type again
        // through its constructor.
        return new PrimitiveToStringInstruction(m_operand.cloneWithoutTypeInformation());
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
        // The operand is checked for its own errors, but its type is not constrained, so a value
        // of any type can be converted.
        m_operand.typeCheck(typeEnvironment, bindingEnvironment, currentTypeCheckStack);
        return setCachedType(CharType.s_charType.getStreamType());
    }

    /**
     * Name used when this instruction is printed.
     */
    public String innerToString() {
        return "primitive-to-string";
    }

	public Object evaluate(Environment environment, Function currentFunction, IDebuggerInterceptor debugger, boolean optionalInLineDefns) {
		if (null != debugger) {
			debugger.enter(this, environment, currentFunction);
		}
        // The operand is evaluated with optionalInLineDefns set to false, whatever the caller
        // passed, and its toString text becomes the content of the StringStream.
        Object subResult = m_operand.evaluate(environment, currentFunction, debugger, false);
		return Debugger.leave(
			debugger,
			this,
			environment,
			currentFunction,
			new StringStream(subResult.toString()));
    }

    public Instruction cloneWithoutTypeInformation(Instruction operand) {
        // Used when the operand is already cloned; the constructor caches the result type again.
        return new PrimitiveToStringInstruction(operand);
    }
}
