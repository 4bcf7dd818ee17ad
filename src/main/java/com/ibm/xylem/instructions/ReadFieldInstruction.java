/*
 * Reads a named field from an object whose type is a class declared in the program's own type
 * system. typeCheck requires the operand to resolve to a NamedType whose name resolves to a
 * ClassType holding the field, and it returns that field's type. getType repeats the same lookup
 * without checks, so it expects a successful typeCheck first. The Java-source, BCEL and Fcg
 * generators each produce the operand and then read the field from it, while evaluate does the
 * same through reflection on the runtime object. read and write persist the field name after the
 * superclass state.
 */
package com.ibm.xylem.instructions;

import com.ibm.xylem.Function;
import com.ibm.xylem.IDebuggerInterceptor;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.utils.WrappedRuntimeException;
import org.apache.bcel.generic.InstructionHandle;
import com.ibm.xylem.BindingEnvironment;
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
import com.ibm.xylem.res.XylemMsg;
import com.ibm.xylem.types.ClassType;
import com.ibm.xylem.types.NamedType;

import java.io.IOException;
import java.util.LinkedList;

/**
 * Reads a field from an object
 */
public class ReadFieldInstruction extends UnaryPrimopInstruction {
    /**
     * Name of the field to read. It is set by the two-argument constructor or by read, and is used
     * unchanged in generated code, reflection and error messages.
     */
    protected String m_fieldName;
    
    public ReadFieldInstruction() {
        super();
    }
    
    public ReadFieldInstruction(Instruction obj, String fieldName) {
        super(obj);
        m_fieldName = fieldName;
    }
    
    /**
     * Returns the field name
     */
    public String getFieldName() {
        return m_fieldName;
    }
    
    @Override
    public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper helper,
                                              CodeGenerationTracker tracker, String bestName,
                                              boolean bestNameIsExact) {
        
        TypeEnvironment env = tracker.m_typeEnvironment;
        
        String objName = tracker.generateConventionally(m_operand, helper);
        String outputObjName = helper.generateNewLocalVariableName(bestName);
        
        // Emits outputName = obj.field, typed by getType, which relies on the operand's class
        // already being resolvable.
        helper.appendAssignment(outputObjName, getType(env, tracker.m_bindingEnvironment),
                                objName + "." + m_fieldName, tracker);
        
        return outputObjName;
    }
    
    @Override
    public void generateCode(BCELCodeGenerationHelper helper,
                             CodeGenerationTracker tracker, String bestName, InstructionHandle start,
                             InstructionListBuilder builder) {
        
        Instruction ins = m_operand;
        // The operand's value is pushed first so the getfield below consumes it; null is passed as
        // its best name.
        tracker.generateConventionally(ins, helper, null, builder);
        
        NamedType nt = (NamedType)tracker.resolveType(ins);
        
        Type fieldType = tracker.resolveType(this);
        // Program classes are addressed as nested classes of the generated class: with helper
        // class Foo and named type Point, the owner is Foo$Point.
        builder.appendGetField(helper.getClassName() + "$" + nt.getName(),
                               m_fieldName, fieldType);
        
    }
    
    public FcgType generateCode(FcgCodeGen codegen,
    							CodeGenerationTracker tracker, String bestName, boolean bestNameIsExact,
    							FcgInstructionList codeList) {
        
        TypeEnvironment env = tracker.m_typeEnvironment;
        BindingEnvironment bindings = tracker.m_bindingEnvironment;
        
        // Check if the type of this instruction has been resolved, if not, resolve it.
        Type nt = getType(env, bindings);
        // The field's type is converted to an Fcg type before the operand is generated, and the
        // same type serves as the read's declared type and the return value.
        FcgType outputObjType = tracker.getResolvedType(codegen, nt);
        
        /*
		 * generate code for the operand object, then read the field
		 */
        FcgClassReferenceType inputObjName = (FcgClassReferenceType)tracker.generateConventionally(m_operand, codegen, codeList);
        // The cast above expects the operand's generator to report a class reference type.
        codeList.loadInstanceField(inputObjName, m_fieldName, outputObjType);        

        return outputObjType;
    }

    @Override
    public Instruction cloneWithoutTypeInformation() {
        return new ReadFieldInstruction(m_operand.cloneWithoutTypeInformation(), 
                                        m_fieldName);
    }

    @Override
    public Instruction cloneWithoutTypeInformation(Instruction operand) {
        return new ReadFieldInstruction(operand, m_fieldName);
    }
    
    @Override
    public Type typeCheck(TypeEnvironment env, BindingEnvironment bindingEnv, LinkedList cyclicVariableUpperBounds) throws TypeCheckException {
        super.doDefaultTypeCheck(env, bindingEnv, cyclicVariableUpperBounds);
        
        Type t = m_operand.typeCheck(env, bindingEnv, cyclicVariableUpperBounds);
        // resolveType may give null, which is checked next. The two checks after it reject a type
        // that is not named and a name that does not resolve to a class, both with the same
        // message.
        t = t.resolveType(env);
        if (null == t) {
            throw new TypeCheckException(XylemMsg.createXylemMessage("ERR_SYSTEM",
                             "Could not infer the type of " + m_operand), this);
        }
        
        if (!(t instanceof NamedType)) {
            throw new TypeCheckException(XylemMsg.createXylemMessage("ERR_SYSTEM",
                             m_operand + " is not an object"), this);
        }
        
        NamedType nt = (NamedType)t;
        // The name must resolve to a ClassType; a data type has constructors, not fields.
        if (!(nt.resolveName(env) instanceof ClassType)) {
            throw new TypeCheckException(XylemMsg.createXylemMessage("ERR_SYSTEM",
                             m_operand + " is not an object"), this);
        }
        ClassType ct = (ClassType)nt.resolveName(env);
        ClassType.Field field = ct.resolveField(m_fieldName, env);
        if (null == field) {
            throw new TypeCheckException(XylemMsg.createXylemMessage("ERR_SYSTEM",
                             "Class " + ct.getName() + " does not contain field " +
                            m_fieldName), this);
        }
        
        // Returns the field's declared type after passing it through setCachedType.
        return setCachedType(field.getType());
    }

    @Override
    public Type getType(TypeEnvironment env, BindingEnvironment bindingEnv) {
    	Type t = m_operand.getType(env, bindingEnv);
    	t = t.resolveType(env);
        // Unchecked: a non-named or non-class operand type fails these casts with
        // ClassCastException, and a missing field fails with NullPointerException, so this is
        // sound only after typeCheck.
        NamedType nt = (NamedType)t;
        ClassType ct = (ClassType) nt.resolveName(env);
        ClassType.Field field = ct.resolveField(m_fieldName, env);
        return field.getType();
    }

    @Override
    public String innerToString() {
        return "get-field! " + m_fieldName;
    }

    /**
     * Like the generated obj.field: the public field of that name of the operand's object.
     */
    @Override
    public Object evaluate(Environment env, Function function, IDebuggerInterceptor debugger, boolean isTail) {
        if (null != debugger) {
            debugger.enter(this, env, function);
        }
        Object value = m_operand.evaluate(env, function, debugger, false);
        try {
            // Class.getField finds only public fields, including inherited public ones. A missing
            // or inaccessible field becomes a WrappedRuntimeException, and a null operand value
            // fails at getClass.
            return Debugger.leave(debugger, this, env, function, value.getClass().getField(m_fieldName).get(value));
        } catch (NoSuchFieldException e) {
            throw new WrappedRuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new WrappedRuntimeException(e);
        }
    }
    
    public boolean equals(Object other) {
        // Identity equality: two reads of the same field from equal operands still compare
        // unequal.
        return this == other;
    }
    
    @Override
    public void read(ReadObjectFileHelper helper,
                     BindingEnvironment env) throws Exception {
        // The superclass state is read before the field name, in the same order write uses;
        // changing only one side breaks stored files.
        super.read(helper, env);
        m_fieldName = helper.readString();
    }
    
    @Override
    public void write(WriteObjectFileHelper helper) throws IOException {
        super.write(helper);
        helper.writeString(m_fieldName);
    }

}
