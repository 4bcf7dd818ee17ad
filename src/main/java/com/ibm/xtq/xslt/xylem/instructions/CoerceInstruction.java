package com.ibm.xtq.xslt.xylem.instructions;

import com.ibm.xtq.bcel.generic.BasicType;
import com.ibm.xtq.xslt.xylem.types.CursorType;
import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.Logger;
import com.ibm.xylem.Type;
import com.ibm.xylem.TypeEnvironment;
import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.IStreamOptimizationInstruction;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.codegen.bcel.SwitchBuilder;
import com.ibm.xylem.instructions.UnaryPrimopInstruction;
import com.ibm.xylem.types.NamedType;

public class CoerceInstruction 
	extends UnaryPrimopInstruction implements IStreamOptimizationInstruction 
{
	static final Logger s_logger = Logger.getInstance (CoerceInstruction.class);

	private static final char [] s_trueCharStream = { 't', 'r', 'u', 'e' };
	private static final char [] s_falseCharStream = { 'f', 'a', 'l', 's', 'e' };
				
	protected Type m_type;	
	private static final Type s_ftdRefType = new NamedType ("FTD");

	// Cached class literals, resolved lazily through class$(String)
	static Class class$com$ibm$xtq$xslt$xylem$instructions$CoerceInstruction;
	static Class class$com$ibm$xtq$xslt$runtime$extensions$XSLTObject;
	static Class class$java$lang$String;
	static Class class$org$w3c$dom$Node;
	static Class class$com$ibm$xtq$xml$xdm$XDMCursor;
	static Class class$org$w3c$dom$NodeList;
	static Class class$com$ibm$xtq$xml$xdm$ref$XDMCursorNodeList;
	static Class class$com$ibm$xtq$xml$xdm$ref$XDMCursorNodeIterator;
	static Class class$java$lang$Boolean;
	static Class class$java$lang$Object;
	static Class class$java$lang$Double;
	static Class class$java$lang$Number;
	static Class class$com$ibm$xtq$xslt$runtime$RuntimeLibrary;
	static Class class$com$ibm$xtq$xslt$runtime$BasisLibrary;
	static Class class$com$ibm$xtq$xslt$runtime$AbstractTranslet;
	static Class class$com$ibm$xtq$xml$xdm$XDMManagerFactory;
	static Class class$org$apache$xml$serializer$SerializationHandler;
	static Class class$com$ibm$xtq$xml$xdm$XDMCursor_SAXBuildable;
	static Class class$com$ibm$xylem$types$JavaObjectType;
	
	public CoerceInstruction() { }

	public CoerceInstruction(Instruction operand, Type type)
	{
		super(operand);
		// The result type is cached as the target type up front. It is always the target, whatever
		// the operand's type.
		setCachedType(type);
		m_type = type;
	}

	public int getTypeParameterCount() {
		return 1;
	}
	
	public Type getTypeParameter(int index) {
		// Only one type parameter exists, the target type. Any other index yields null.
		return index == 0 ? m_type : null;
	}
			
    public void setTypeParameter(int index, Type type) {
        // Indices other than 0 are ignored.
        if (index == 0) {
        	m_type = type;
        }
    }
        
	public void setType(Type type) {
		m_type = type;
	}
	
	public Type getType() {
		return m_type;
	}
	
	public Type getType(	
		TypeEnvironment typeEnvironment,
		BindingEnvironment bindingEnvironment)
	{
		return m_type;
	}

	/**
	 * The operand drops its type information, but the target type is kept because it defines the
	 * coercion.
	 */
	public Instruction cloneWithoutTypeInformation() {
		return new CoerceInstruction(
			m_operand.cloneWithoutTypeInformation(),
			m_type);
	}
	
	public static boolean conversionUnnecessary(	
		Instruction instruction,
		Type t2,
		CodeGenerationTracker tracker) 
	{
		TypeEnvironment typeEnvironment = tracker.m_typeEnvironment;
	
		Type t1 = instruction.getType(
			typeEnvironment,
			tracker.m_bindingEnvironment).
			resolveType(typeEnvironment);
		
		// An operand whose type cannot be resolved cannot be compared, so code generation stops
		// here instead of testing against null.
		if (t1 == null) {
			throw new RuntimeException();
		}
		
		// The target is resolved in the same environment as the operand, so both sides are
		// compared in resolved form.
		t2 = t2.resolveType(tracker.m_typeEnvironment);
		
		return (t1.equals(t2) || 
			(t1.equals(CursorType.s_cursorType) && 
				t2.equals(CursorType.s_cursorType)));
	}

	/* boolean to string generation */
	
	// Leaves a char array holding "true" or "false" depending on the boolean on the stack.
	public static void generateBooleanToString(
		BCELCodeGenerationHelper gen,
		InstructionListBuilder il, 
		CodeGenerationTracker tracker) 
	{
		SwitchBuilder switchBuilder = new SwitchBuilder(il, 1);
		
		switchBuilder.startTestTrue();
		
		// Four slots for "true". Each store is preceded by DUP because castore pops the array,
		// index and char, so the duplicate keeps the array on the stack for the next store and as
		// the result.
		il.appendConstant(4);
		il.appendNewArray(BasicType.CHAR);
		il.appendDUP();
		il.appendConstant(0);
		il.appendBIPush((byte) 't');
		il.appendCAStore();
		il.appendDUP();
		il.appendConstant(1);
		il.appendBIPush((byte) 'r');
		il.appendCAStore();
		il.appendDUP();
		il.appendConstant(2);
		il.appendBIPush((byte) 'u');
		il.appendCAStore();
		il.appendDUP();
		il.appendConstant(3);
		il.appendBIPush((byte) 'e');
		il.appendCAStore();
		
		switchBuilder.endTest();
		switchBuilder.startElse();
		
		// Five slots for "false", filled with the same DUP pattern, so both branches leave exactly
		// one char array on the stack.
		il.appendConstant(5);
		il.appendNewArray(BasicType.CHAR);
		il.appendDUP();
		il.appendConstant(0);
		il.appendBIPush((byte) 'f');
		il.appendCAStore();
		il.appendDUP();
		il.appendConstant(1);
		il.appendBIPush((byte) 'a');
		il.appendCAStore();
		il.appendDUP();
		il.appendConstant(2);
		il.appendBIPush((byte) 'l');
		il.appendCAStore();
		il.appendDUP();
		il.appendConstant(3);
		il.appendBIPush((byte) 's');
		il.appendCAStore();
		il.appendDUP();
		il.appendConstant(4);
		il.appendBIPush((byte) 'e');
		il.appendCAStore();
		switchBuilder.endElse();
	}
}
