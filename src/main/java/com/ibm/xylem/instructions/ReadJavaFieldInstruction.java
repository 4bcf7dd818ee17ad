/*
 * Reads a named field from a Java object whose type is a JavaObjectType, using the
 * JavaClassInformation that the type environment's module gives for it. typeCheck confirms that
 * the operand resolves to such a type and that the class information lists the field, then returns
 * the field's type. getType repeats the lookup unchecked, so it expects typeCheck to have passed.
 * The generators produce the operand and read the field by the Java class name, and evaluate reads
 * it by reflection. read and write persist the field name after the superclass state.
 */
package com.ibm.xylem.instructions;

import org.apache.bcel.generic.InstructionHandle;
import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.Function;
import com.ibm.xylem.IDebuggerInterceptor;
import com.ibm.xylem.IImperativeInstruction;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.ReadObjectFileHelper;
import com.ibm.xylem.Type;
import com.ibm.xylem.TypeCheckException;
import com.ibm.xylem.TypeEnvironment;
import com.ibm.xylem.WriteObjectFileHelper;
import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.codegen.fcg.iface.FcgCodeGen;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgClassReferenceType;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgInstructionList;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.res.XylemMsg;
import com.ibm.xylem.types.JavaClassInformation;
import com.ibm.xylem.types.JavaObjectType;

import java.io.IOException;
import java.util.LinkedList;

/**
 * Reads a field from an object in Java
 */
public class ReadJavaFieldInstruction extends UnaryPrimopInstruction
implements IImperativeInstruction {
	/**
	 * Field name, used as written in source text, getfield, reflection and messages.
	 */
	protected String m_fieldName;

	public ReadJavaFieldInstruction() {
		super();
	}

	public ReadJavaFieldInstruction(Instruction obj, String fieldName) {
		super(obj);
		m_fieldName = fieldName;
	}

	@Override
	public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper helper,
			CodeGenerationTracker tracker, String bestName,
			boolean bestNameIsExact) {

		TypeEnvironment env = tracker.m_typeEnvironment;

		String objName = tracker.generateConventionally(m_operand, helper);
		String outputObjName = helper.generateNewLocalVariableName(bestName);

		// Emits outputName = obj.field, typed by getType.
		helper.appendAssignment(outputObjName, getType(env, tracker.m_bindingEnvironment),
				objName + "." + m_fieldName, tracker);

		return outputObjName;
	}

	@Override
	public void generateCode(BCELCodeGenerationHelper helper,
			CodeGenerationTracker tracker, String bestName, InstructionHandle start,
			InstructionListBuilder builder) {

		Instruction ins = m_operand;
		// The operand's value goes on the stack first so the getfield consumes it.
		tracker.generateConventionally(ins, helper, null, builder);

		JavaObjectType nt = (JavaObjectType)tracker.resolveType(ins);

		Type fieldType = tracker.resolveType(this);
		// Unlike program classes, the owner is the operand type's Java class name as it stands,
		// with no generated-class prefix.
		builder.appendGetField(nt.getClassName(),
				m_fieldName, fieldType);

	}
	
	public FcgType generateCode(FcgCodeGen codegen,
    		CodeGenerationTracker tracker, String bestName, boolean bestNameIsExact,
    		FcgInstructionList codeList) {

        TypeEnvironment env = tracker.m_typeEnvironment;
        BindingEnvironment bindings = tracker.m_bindingEnvironment;
        
        // Check if the type of this instruction has been resolved, if not, resolve it.
        Type nt = getType(env, bindings);
        // The field's type is converted to an Fcg type before operand code is generated, and it is
        // also the return value.
        FcgType outputObjType = tracker.getResolvedType(codegen, nt);
        
        /*
		 * generate code for the operand object, then read the field
		 */
        FcgClassReferenceType inputObjName = (FcgClassReferenceType)tracker.generateConventionally(m_operand, codegen, codeList);
        codeList.loadInstanceField(inputObjName, m_fieldName, outputObjType);        

        return outputObjType;
    }


	@Override
	public Object evaluate(Environment env, Function source,
			IDebuggerInterceptor interceptor, boolean updateLineNumber) {
		if (null != interceptor) {
			interceptor.enter(this, env, source);
		}

		Object value = m_operand.evaluate(env, source, interceptor, false);
		try {
			// getField sees only public fields. Each of the four reflective failures is printed
			// and rethrown as a RuntimeException carrying just its message, and a null operand
			// value fails at getClass.
			return Debugger.leave(interceptor, this, env, source, 
					value.getClass().getField(m_fieldName).get(value));
		} catch (SecurityException e) {
			e.printStackTrace();
			throw new RuntimeException(e.getMessage());
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			throw new RuntimeException(e.getMessage());
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
			throw new RuntimeException(e.getMessage());
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			throw new RuntimeException(e.getMessage());
		}
	}

	@Override
	public Instruction cloneWithoutTypeInformation() {
		return new ReadJavaFieldInstruction(m_operand.cloneWithoutTypeInformation(), 
				m_fieldName);
	}

	@Override
	public Instruction cloneWithoutTypeInformation(Instruction operand) {
		return new ReadJavaFieldInstruction(operand, m_fieldName);
	}

	@Override
	public Type typeCheck(TypeEnvironment env, BindingEnvironment bindingEnv, LinkedList cyclicVariableUpperBounds) throws TypeCheckException {
		super.doDefaultTypeCheck(env, bindingEnv, cyclicVariableUpperBounds);

		Type t = m_operand.typeCheck(env, bindingEnv, cyclicVariableUpperBounds);
		t = t.resolveType(env);
		if (null == t) {
			throw new TypeCheckException(XylemMsg.createXylemMessage("ERR_SYSTEM",
					"Could not infer the type of " + m_operand), this);
		}

		if (!(t instanceof JavaObjectType)) {
			throw new TypeCheckException(XylemMsg.createXylemMessage("ERR_SYSTEM",
					m_operand + " is not an object"), this);
		}

		JavaObjectType nt = (JavaObjectType)t;


		// The lookup goes through the type environment's module; a null result means the class
		// information lists no such field.
		JavaClassInformation.Field field = nt.getInformation(env.getModule()).getField(m_fieldName);
				
		if (null == field) {
			throw new TypeCheckException(XylemMsg.createXylemMessage("ERR_SYSTEM",
					"Class " + nt + " does not contain field " +
					m_fieldName), this);
		}

		// Returns the field's declared type after passing it through setCachedType.
		return setCachedType(field.getType());
	}

	@Override
	public Type getType(TypeEnvironment env, BindingEnvironment bindingEnv) {
		Type t = m_operand.getType(env, bindingEnv);
		t = t.resolveType(env);
		// Unchecked: a non-Java operand type fails the cast and a missing field gives
		// NullPointerException, so this is sound only after typeCheck.
		JavaObjectType nt = (JavaObjectType)t;
		return nt.getInformation(env.getModule()).getField(m_fieldName).getType();
	}

	@Override
	public String innerToString() {
		return "read-java-field! " + m_fieldName;
	}

	public boolean equals(Object other) {
		// Identity equality: two reads of the same field from equal operands still compare
		// unequal.
		return this == other;
	}

	@Override
	public void write(WriteObjectFileHelper oh) throws IOException {
		// The field name follows the superclass state, the same order read uses; both sides must
		// change together.
		super.write(oh);
		oh.writeString(m_fieldName);
	}

	@Override
	public void read(ReadObjectFileHelper oh, BindingEnvironment benv) throws Exception {
		super.read(oh, benv);
		m_fieldName = oh.readString();
	}

}
