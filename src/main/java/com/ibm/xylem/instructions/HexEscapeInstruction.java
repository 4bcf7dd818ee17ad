/*
 * Turns a byte, int or char operand into its uppercase hexadecimal text and yields that text as a
 * stream of characters. Type checking accepts an int or byte operand, forces any other operand to
 * char, and always gives the char stream type. Each back end evaluates the operand, masks a byte
 * with 0xFF so it reads as unsigned, formats the value with Integer.toString in radix 16 and
 * uppercases the result. Compiled code yields a char array, while the interpreter wraps the text
 * in a StringStream. Operand types outside the handled cases end in an exception.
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
import com.ibm.xylem.codegen.fcg.ifacecore.FcgInstructionList;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.interpreter.StringStream;
import com.ibm.xylem.types.ByteType;
import com.ibm.xylem.types.CharType;
import com.ibm.xylem.types.INumericalType;
import com.ibm.xylem.types.IPrimitiveType;
import com.ibm.xylem.types.IntType;
import com.ibm.xylem.utils.XylemError;

import java.util.LinkedList;

public class HexEscapeInstruction extends UnaryPrimopInstruction {
    public Instruction cloneWithoutTypeInformation(Instruction operand) {
        return new HexEscapeInstruction(operand);
    }

    public HexEscapeInstruction() {
        super();
    }

    public HexEscapeInstruction(Instruction operand) {
        super(operand);
    }

    public Instruction cloneWithoutTypeInformation() {
        return new HexEscapeInstruction(m_operand.cloneWithoutTypeInformation());
    }

    public String innerToString() {
        return "hex-escape";
    }

    public Type typeCheck(TypeEnvironment typeEnvironment,
                             BindingEnvironment bindings,
                             LinkedList<Instruction> pathToRoot)
            throws TypeCheckException {
        super.doDefaultTypeCheck(typeEnvironment, bindings, pathToRoot);
        Type actualType = m_operand.typeCheck(typeEnvironment, bindings, pathToRoot);
        // Types are compared under the environment. An operand that equals neither int nor byte is
        // unified with char, so it either becomes char or type checking fails with
        // TypeCheckException.
        if (actualType.equals(IntType.s_intType, typeEnvironment)) {
            typeEnvironment.unify(actualType, IntType.s_intType, this);
        } else if (actualType.equals(ByteType.s_byteType, typeEnvironment)) {
            typeEnvironment.unify(actualType, ByteType.s_byteType, this);            
        } else {
            typeEnvironment.unify(actualType, CharType.s_charType, this);
        }
        // The result type is fixed whatever the operand type is.
        return setCachedType(CharType.s_charType.getStreamType());
    }

    public Type getType(TypeEnvironment typeEnvironment, BindingEnvironment bindings) {
        // The operand's type is still requested, but the returned type never depends on it.
        m_operand.getType(typeEnvironment, bindings);
        return CharType.s_charType.getStreamType();
    }

    public void generateCode(BCELCodeGenerationHelper codeGenerationHelper, CodeGenerationTracker codeGenerationTracker,
                                String context,
                                InstructionHandle last,
                                InstructionListBuilder listBuilder) {
        codeGenerationTracker.generateConventionally(m_operand, codeGenerationHelper, null, listBuilder);
        // Dispatch uses the operand's resolved type after its code has been emitted, so the value
        // is already on the stack for the masking and formatting calls.
        Type type = codeGenerationTracker.resolveType(m_operand);
        if (type instanceof INumericalType || type instanceof CharType) {
            // A byte sits on the JVM stack sign-extended to int. ANDing it with 255 maps it into
            // 0..255, so -1 becomes 255 and prints as FF.
            if (type instanceof ByteType) {
                // byteValue & 0xFF
                listBuilder.appendConstant(255);
                listBuilder.appendIAnd();
                // Integer.toString(byteValue & 0xFF, 16)
                listBuilder.appendConstant(16);
                listBuilder.appendInvokeStatic("java.lang.Integer", "toString", BasicType.STRING,
                                               new BasicType[] {BasicType.INT, BasicType.INT});
                // Integer.toString(byteValue & 0xFF, 16).toUpperCase()
                listBuilder.appendInvokeMethod("java.lang.String", "toUpperCase", BasicType.STRING);
                // .toUpperCase().toCharArray()
                listBuilder.appendInvokeMethod("java.lang.String", "toCharArray", BCELCodeGenerationHelper.s_charArrayType);                
            } else if (type instanceof IPrimitiveType) {
                // Other primitives are formatted directly. A negative int keeps its sign, so -26
                // gives -1A, and a char is formatted by its code, so 'A' gives 41.
                listBuilder.appendConstant(16);
                listBuilder.appendInvokeStatic("java.lang.Integer", "toString", BasicType.STRING,
                                               new BasicType[] {BasicType.INT, BasicType.INT});
                // Integer.toString(value, 16).toUpperCase()
                listBuilder.appendInvokeMethod("java.lang.String", "toUpperCase", BasicType.STRING);
                // .toUpperCase().toCharArray()
                listBuilder.appendInvokeMethod("java.lang.String", "toCharArray", BCELCodeGenerationHelper.s_charArrayType);                                
            } else {
                // The bytecode generator has no branch for a numerical type that is not primitive,
                // whereas the data-flow generator converts such a value through Number.
                throw new UnsupportedOperationException("Hex-Escape not supported for type "+type);
            }
        } else {
            throw new UnsupportedOperationException("Hex-Escape not supported for type "+type);
        }
    }

    public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper helper, CodeGenerationTracker codeGenerationTracker,
                                                 String context,
                                                 boolean isResultUsed) {
        // The dispatch matches the bytecode generator, but the formatting is written as a Java
        // expression over the operand's variable. That expression is assigned to a new local of
        // the char stream type.
        String operand = codeGenerationTracker.generateConventionally(m_operand, helper);
        String instructionResult = helper.generateNewLocalVariableName(context);
        Type type = codeGenerationTracker.resolveType(m_operand);
        if (type instanceof INumericalType || type instanceof CharType) {
            if (type instanceof ByteType) {
                helper.appendAssignment(instructionResult, 
                                        CharType.s_charType.getStreamType(),
                                        "Integer.toString("+operand+"&0xFF, 16).toUpperCase().toCharArray()", codeGenerationTracker);
            } else if (type instanceof IPrimitiveType) {
                helper.appendAssignment(instructionResult, 
                                        CharType.s_charType.getStreamType(),
                                        "Integer.toString("+operand+", 16).toUpperCase().toCharArray()", codeGenerationTracker);
            } else {
                // A non-primitive numerical value is cast to Number and truncated by intValue
                // before formatting.
                helper.appendAssignment(instructionResult, 
                                        CharType.s_charType.getStreamType(),
                                        "Integer.toString(((Number) "+operand+").intValue(), 16).toUpperCase().toCharArray()", codeGenerationTracker);
            }        
        } else {
            throw new UnsupportedOperationException("Hex-Escape not supported for type "+type);            
        }        
        return instructionResult;
    }

    public FcgType generateCode(FcgCodeGen codeGen, CodeGenerationTracker codeGenerationTracker,
                                   String context,
                                   boolean debugInformation,
                                   FcgInstructionList instructionList) {
        codeGenerationTracker.generateConventionally(m_operand, codeGen, instructionList);
        Type type = codeGenerationTracker.resolveType(m_operand);
        if (type instanceof INumericalType || type instanceof CharType) {
            // Only the masking step differs by type. Every accepted type then shares the
            // formatting calls below.
            if (type instanceof ByteType) {
                // byteValue & 0xFF
                instructionList.loadLiteral(255);
                instructionList.binaryOperationExpr(FcgInstructionList.OP_AND);
            } else if (type instanceof IPrimitiveType) {
                // nothing to do
            } else {
                // This generator signals an unsupported type with XylemError code ERR_SYSTEM,
                // while the other generators throw UnsupportedOperationException.
                throw new XylemError("ERR_SYSTEM", "Hex-Escape not supported for type "+type);
            }
            // Integer.toString(value, 16)
            instructionList.loadLiteral(16);
            // The two arguments taken from the list are the value and the radix 16.
            instructionList.invokeClassMethod(codeGen.getClassReferenceType("java.lang.Integer"), "toString", FcgType.STRING, 2);
            // Integer.toString(value, 16).toUpperCase()
            instructionList.invokeInstanceMethod(codeGen.getClassReferenceType("java.lang.String"), "toUpperCase", FcgType.STRING, 0);                    
            // .toUpperCase().toCharArray()
            instructionList.invokeInstanceMethod(codeGen.getClassReferenceType("java.lang.String"), "toCharArray", FcgType.CHAR_ARRAY, 0);
            return FcgType.CHAR_ARRAY;
        } else {
            throw new XylemError("ERR_SYSTEM", "Hex-Escape not supported for type "+type);            
        }
    }

    public Object evaluate(Environment environment, Function function, IDebuggerInterceptor interceptor, boolean isTail) {
        if (null != interceptor) {
            interceptor.enter(this, environment, function);
        }
        // The operand is evaluated with isTail false because formatting still follows.
        Object operand = m_operand.evaluate(environment, function, interceptor, false);
    	// Byte is tested before Number because Byte is itself a Number. In the Number branch, a
    	// byte holding -1 would print as -1 instead of FF.
    	if (operand instanceof Byte) {
    		byte bval = ((Byte)operand).byteValue();
    		return Debugger.leave(interceptor, this, environment, function, new StringStream(Integer.toString(bval & 0xFF, 16).toUpperCase()));
    	} else if( operand instanceof Number ) {
    		// Other Numbers are truncated by intValue, so 3.7 formats as 3 and 26 as 1A.
    		return Debugger.leave(interceptor, this, environment, function, new StringStream(Integer.toString(((Number)operand).intValue(), 16).toUpperCase()));
    	} else if( operand instanceof Character) {
    		// A Character is formatted by its code unit, so 'A' gives 41.
    		return Debugger.leave(interceptor, this, environment, function,
    				new StringStream(Integer.toString(((Character)operand).charValue(), 16).toUpperCase()));
    	} else {
    	    // Any other value, such as a Boolean or a String, ends evaluation here with enter
    	    // called but no leave.
    	    throw new UnsupportedOperationException("Hex-Escape is not supported on type " + operand.getClass() + " with value:" + operand);
    	}
    }
}
