/*
 * Makes a promise of its operand's value without evaluating the operand. Type checking gives the
 * promise of the operand's type, and reduction leaves the delay in place around a separately
 * reduced body. Each back end captures the values of the operand's free bindings at the moment the
 * promise is made. The interpreter holds them in a closure with no parameters and the data-flow
 * target in an anonymous subclass of the promise class. The bytecode targets use a generated
 * method plus a small class that keeps the translet and those values and calls the method.
 */
package com.ibm.xylem.instructions;

import org.apache.bcel.generic.InstructionHandle;
import com.ibm.xylem.Binding;
import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.Function;
import com.ibm.xylem.IBinding;
import com.ibm.xylem.IDebuggerInterceptor;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.ReductionHelper;
import com.ibm.xylem.Type;
import com.ibm.xylem.TypeCheckException;
import com.ibm.xylem.TypeEnvironment;
import com.ibm.xylem.codegen.ClosureGenerationUtilities;
import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.codegen.fcg.iface.FcgCodeGen;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgAttrs;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgClassGeneration;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgClassReferenceType;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgInstructionList;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgMethodGen;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgVariable;
import com.ibm.xylem.interpreter.Closure;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.interpreter.Promise;
import com.ibm.xylem.types.PromiseType;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

/**
 * Delays its operand: the value is a promise of the operand's value, computed only when a
 * ForceInstruction forces it, and at most once. The operand is not evaluated here.
 */
public class DelayInstruction extends UnaryPrimopInstruction {

    public DelayInstruction() {
    }

    public DelayInstruction(Instruction body) {
        super(body);
    }

    public Type typeCheck(TypeEnvironment typeEnvironment, BindingEnvironment bindingEnvironment,
                          LinkedList worklist) throws TypeCheckException {
        super.doDefaultTypeCheck(typeEnvironment, bindingEnvironment, worklist);
        // The operand is type-checked here even though it only runs later, and its type is wrapped
        // in a promise type.
        return setCachedType(new PromiseType(m_operand.typeCheck(typeEnvironment, bindingEnvironment, worklist)));
    }

    public Type getType(TypeEnvironment typeEnvironment, BindingEnvironment bindingEnvironment) {
        // A fresh PromiseType is built on each call from the operand's current type.
        return new PromiseType(m_operand.getType(typeEnvironment, bindingEnvironment));
    }

    public Instruction cloneWithoutTypeInformation() {
        return new DelayInstruction(m_operand.cloneWithoutTypeInformation());
    }

    public Instruction cloneWithoutTypeInformation(Instruction operand) {
        return new DelayInstruction(operand);
    }

    /**
     * The body is reduced on its own (with a copy of the helper), so none of its computation is
     * bound before the delay and run eagerly.
     */
    public void generateReducedForm(ReductionHelper helper, Instruction[] top, BindingEnvironment bindingEnvironment) {
        m_operand = ((ReductionHelper) helper.clone()).reduce(m_operand, bindingEnvironment);
        // The delay itself stays as the reduced expression, and its operand is not lifted out of
        // it.
        top[0] = this;
        m_bindingEnvironment = null;
    }

    public String innerToString() {
        return "delay";
    }

    /** Captures the current values of the body's free bindings in the promise. */
    public Object evaluate(Environment environment, Function function, IDebuggerInterceptor debugger,
                           boolean isTail) {
        if (null != debugger) {
            debugger.enter(this, environment, function);
        }
        // The free bindings are found in this function's binding environment, and their values are
        // read now from the run-time environment, so the promise keeps the values they have when
        // it is made. Both arrays are filled at the same index, so each value stays paired with
        // its binding whatever order the set iterates in.
        Set free = new HashSet();
        m_operand.accumulateFreeBindings(free, evaluateBindingEnvironment(function));
        IBinding[] bindings = new IBinding[free.size()];
        Object[] values = new Object[bindings.length];
        int i = 0;
        for (Iterator it = free.iterator(); it.hasNext(); i++) {
            bindings[i] = (IBinding) it.next();
            values[i] = environment.lookupBinding(bindings[i]);
        }
        // A closure with no parameters (the empty Binding array) over the captured values,
        // carrying the source file and line of the delay.
        Closure body = new Closure(bindings, values, function, m_operand, new Binding[0],
                                   m_sourceFilename, m_sourceLineNumber);
        return Debugger.leave(debugger, this, environment, function, new Promise(body));
    }

    /**
     * An object of the promise class whose compute() runs the operand's code, reading copies of the
     * free bindings taken when the promise is made.
     */
    public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper helper, CodeGenerationTracker tracker,
                                              String prefix, boolean isReturnValueNeeded) {
        // className is the implementation class of this promise type, which the anonymous class
        // extends.
        String className = tracker.resolveType(this).getImplementationName(helper);
        // Final copies of the free bindings are made because a Java anonymous class may read only
        // final or effectively final locals. The returned tracker is the one the operand's code
        // uses to find those copies.
        CodeGenerationTracker body = ClosureGenerationUtilities.generateFinalCopies(m_operand, tracker, helper);
        String name = helper.generateNewLocalVariableName(prefix);
        helper.append(helper.m_finalKeyword + " " + className + " " + name + " = new " + className + "() {\n"
                      + "protected " + tracker.resolveType(m_operand).getImplementationName(helper) + " compute() {\n");
        // The operand's code is emitted inside compute(), so it runs only when the promise
        // computes, and its value is returned from there.
        String value = m_operand.generateCodeBasedOnDataFlow(helper, body, null, false);
        helper.append("return " + value + ";\n}\n");
        ClosureGenerationUtilities.generateClosureInitSuffix(className, new HashSet(), tracker, helper, true);
        return name;
    }

    /**
     * The operand's code becomes a method "Object delayN(free bindings)" of the main class, and the
     * promise an object of a new class implementing java.util.function.Supplier: it keeps the
     * translet and the values of the free bindings, and its get() calls that method once and keeps
     * the (boxed) value.
     */
    public void generateCode(BCELCodeGenerationHelper helper, CodeGenerationTracker tracker, String prefix,
                             InstructionHandle handle, InstructionListBuilder builder) {
        // The free bindings are fixed in one array. Its order sets the method's parameters, the
        // constructor's parameters, the fields from f1 on, and the loads at the end, and all of
        // these must agree.
        HashSet set = new HashSet();
        m_operand.accumulateFreeBindings(set, tracker.m_bindingEnvironment);
        IBinding[] free = (IBinding[]) set.toArray(new IBinding[set.size()]);
        org.apache.bcel.generic.Type[] freeTypes = new org.apache.bcel.generic.Type[free.length];
        String main = helper.getClassName();
        org.apache.bcel.generic.ObjectType mainType = new org.apache.bcel.generic.ObjectType(main);
        // When all methods are static, the delay method gets the translet as an explicit first
        // parameter instead of a receiver.
        boolean isStatic = helper.getSettings().isMakeAllMethodsStatic();
        String methodName = "delay" + helper.generateNewMemberVariableName();

        // the method computing the value
        CodeGenerationTracker body = new CodeGenerationTracker(new java.util.HashMap(), tracker.m_function);
        for (int i = 0; i < free.length; i++) {
            // A free binding already held in a local takes that local's BCEL type. Otherwise it
            // takes the implementation type of the instruction that computes it. In the new method
            // each one is registered as a local of that type.
            freeTypes[i] = tracker.getGenerationState(free[i]) instanceof com.ibm.xylem.codegen.ExtantGenerationState
                ? ((com.ibm.xylem.codegen.ExtantGenerationState) tracker.getGenerationState(free[i])).getBCELType()
                : tracker.resolveType(((com.ibm.xylem.codegen.ConventionalGenerationState) tracker.getGenerationState(free[i])).getInstruction())
                    .getImplementationType(helper);
            body.registerExtantBinding(free[i], body.allocateRegister(freeTypes[i]), freeTypes[i]);
        }
        InstructionListBuilder il = new InstructionListBuilder(helper, new org.apache.bcel.generic.InstructionList(), helper.m_cgh);
        m_operand.generateCode(helper, body, null, null, il);
        // The value is boxed because the method returns Object, the type that get() hands out.
        il.appendBox(tracker.resolveType(m_operand).getImplementationType(helper));
        il.appendAReturn();
        org.apache.bcel.generic.Type[] methodTypes = freeTypes;
        // Free bindings of types int and String give the parameters (int, String), or (Main, int,
        // String) when methods are static.
        if (isStatic) {
            methodTypes = new org.apache.bcel.generic.Type[free.length + 1];
            methodTypes[0] = mainType;
            System.arraycopy(freeTypes, 0, methodTypes, 1, free.length);
        }
        org.apache.bcel.generic.MethodGen mg = new org.apache.bcel.generic.MethodGen(org.apache.bcel.Const.ACC_PUBLIC | org.apache.bcel.Const.ACC_FINAL
            | (isStatic ? org.apache.bcel.Const.ACC_STATIC : 0), org.apache.bcel.generic.Type.OBJECT, methodTypes, null, methodName, main,
            il.getInstructionList(), helper.m_cgh.m_cpg);
        il.applyExceptionHandlers(mg);
        helper.addMethodToClass(mg, helper.m_cgh);

        // the promise class: fields t (the translet), f0.. (the free values), done, value
        String className = main + "$promise" + helper.generateNewMemberVariableName();
        // A new class extending Object and implementing Supplier holds the promise.
        com.ibm.xylem.codegen.bcel.ClassGenerationHelper cgh = helper.makeClassGenerationHelper(className, "java.lang.Object");
        cgh.m_cg.addInterface("java.util.function.Supplier");
        // Its fields follow the constructor's parameters: f0 holds the translet, then there is one
        // field per free binding, plus done and value for the cached result.
        org.apache.bcel.generic.Type[] constructorTypes = new org.apache.bcel.generic.Type[free.length + 1];
        constructorTypes[0] = mainType;
        System.arraycopy(freeTypes, 0, constructorTypes, 1, free.length);
        for (int i = 0; i < constructorTypes.length; i++) {
            cgh.m_cg.addField(new org.apache.bcel.generic.FieldGen(org.apache.bcel.Const.ACC_PRIVATE, constructorTypes[i], "f" + i, cgh.m_cpg).getField());
        }
        cgh.m_cg.addField(new org.apache.bcel.generic.FieldGen(org.apache.bcel.Const.ACC_PRIVATE, org.apache.bcel.generic.Type.BOOLEAN, "done", cgh.m_cpg).getField());
        cgh.m_cg.addField(new org.apache.bcel.generic.FieldGen(org.apache.bcel.Const.ACC_PRIVATE, org.apache.bcel.generic.Type.OBJECT, "value", cgh.m_cpg).getField());

        InstructionListBuilder init = new InstructionListBuilder(helper, new org.apache.bcel.generic.InstructionList(), cgh);
        init.appendThis();
        init.appendInvokeConstructor("java.lang.Object", new org.apache.bcel.generic.Type[0]);
        // Register 0 holds this, so arguments start at register 1 and each one advances by its
        // type's size. For (Main, long, int), they are read from registers 1, 2 and 4.
        for (int i = 0, register = 1; i < constructorTypes.length; register += constructorTypes[i].getSize(), i++) {
            init.appendThis();
            init.appendLoad(constructorTypes[i], register);
            init.appendPutField(constructorTypes[i], "f" + i, className);
        }
        init.appendReturn();
        helper.addMethodToClass(new org.apache.bcel.generic.MethodGen(org.apache.bcel.Const.ACC_PUBLIC, org.apache.bcel.generic.Type.VOID, constructorTypes,
            null, "<init>", className, init.getInstructionList(), cgh.m_cpg), cgh);

        InstructionListBuilder get = new InstructionListBuilder(helper, new org.apache.bcel.generic.InstructionList(), cgh);
        get.appendThis();
        get.appendGetField(className, "done", org.apache.bcel.generic.Type.BOOLEAN);
        // If done is already set, the branch skips the call and goes straight to returning value.
        org.apache.bcel.generic.BranchInstruction computed = get.appendIfne();
        // This reference stays under the call's arguments and is used to store value after the
        // call returns.
        get.appendThis();
        // f0, the translet, is the receiver (or, with static methods, the first argument)
        for (int i = 0; i < constructorTypes.length; i++) {
            get.appendThis();
            get.appendGetField(className, "f" + i, constructorTypes[i]);
        }
        if (isStatic) {
            get.appendInvokeStatic(main, methodName, org.apache.bcel.generic.Type.OBJECT, methodTypes);
        } else {
            get.appendInvokeMethod(main, methodName, org.apache.bcel.generic.Type.OBJECT, methodTypes);
        }
        // Stores the method's result in value and then sets done, so later calls of get() return
        // the stored value without calling the method again.
        get.appendPutField(org.apache.bcel.generic.Type.OBJECT, "value", className);
        get.appendThis();
        get.appendConstant(true);
        get.appendPutField(org.apache.bcel.generic.Type.BOOLEAN, "done", className);
        // Both paths meet here, where value is loaded and returned.
        computed.setTarget(get.appendThis());
        get.appendGetField(className, "value", org.apache.bcel.generic.Type.OBJECT);
        get.appendAReturn();
        helper.addMethodToClass(new org.apache.bcel.generic.MethodGen(org.apache.bcel.Const.ACC_PUBLIC, org.apache.bcel.generic.Type.OBJECT,
            new org.apache.bcel.generic.Type[0], null, "get", className, get.getInstructionList(), cgh.m_cpg), cgh);
        helper.completeClassGeneration(cgh);

        // the promise
        builder.appendNew(className);
        builder.appendDUP();
        builder.appendThis();
        for (int i = 0; i < free.length; i++) {
            tracker.generateConventionally(free[i], helper, null, builder);
        }
        builder.appendInvokeConstructor(className, constructorTypes);
    }

    /**
     * As the bytecode target: the operand's code becomes a method "T delayN((translet,) free
     * bindings)" of the main class, and the promise an object of a new class Main$delayN extending
     * the promise type's class (see PromiseType): it keeps the translet and the values of the free
     * bindings, and its compute() calls that method.
     */
    public FcgType generateCode(FcgCodeGen codeGen, CodeGenerationTracker tracker, String prefix,
                                boolean isReturnValueNeeded, FcgInstructionList list) {
        // The promise type's class is what the generated class extends, and valueType is the type
        // that compute() returns.
        FcgClassReferenceType promiseType = (FcgClassReferenceType) tracker.resolveType(this).getFCGType(codeGen);
        FcgType valueType = tracker.resolveType(m_operand).getFCGType(codeGen);
        HashSet set = new HashSet();
        m_operand.accumulateFreeBindings(set, tracker.m_bindingEnvironment);
        IBinding[] free = (IBinding[]) set.toArray(new IBinding[set.size()]);
        // the free values, kept in locals
        FcgVariable[] freeVars = new FcgVariable[free.length];
        FcgType[] freeTypes = new FcgType[free.length];
        for (int i = 0; i < free.length; i++) {
            // Each free binding is evaluated into a new local before the promise is made, and that
            // local's type becomes the delay method's parameter type.
            freeVars[i] = codeGen.appendAssignment(codeGen.generateNewLocalVariableName(), tracker.generateConventionally(free[i], codeGen, false, list),
                                                   tracker, list);
            freeTypes[i] = freeVars[i].getType();
        }

        // the method computing the value
        boolean isStatic = codeGen.getSettings().isMakeAllMethodsStatic();
        String member = codeGen.generateNewMemberVariableName();
        String methodName = "delay" + member;
        FcgClassGeneration partition = codeGen.getCurrentFcgClassGen();
        FcgInstructionList il = partition.newInstructionList();
        FcgMethodGen method = partition.newMethodGen(isStatic ? FcgAttrs.PUBLIC_STATIC : FcgAttrs.PUBLIC, valueType, methodName,
                                                     partition.getClassType(), il);
        CodeGenerationTracker body = new CodeGenerationTracker(new java.util.HashMap(), tracker.m_function);
        body.setStreamInADTOptimization(false);
        // A static method has no receiver, so the translet comes in as a first parameter named
        // __this__.
        if (isStatic) {
            method.addParameter(FcgAttrs.NONE, codeGen.getClassReferenceType(codeGen.getClassName()), "__this__");
        }
        for (int i = 0; i < free.length; i++) {
            String name = codeGen.generateNewLocalVariableName();
            method.addParameter(FcgAttrs.NONE, freeTypes[i], name);
            // Each free binding is registered under its parameter's name, so the operand's code
            // reads the parameter rather than the outer local.
            body.registerExtantBinding(free[i], name);
        }
        il.beginMethod(method);
        m_operand.generateCode(codeGen, body, null, false, il);
        // The method returns the value in its own type without boxing, since compute() is declared
        // with that type.
        il.returnInstruction(valueType);
        il.endMethod();

        // the promise, made with the translet and the free values
        FcgClassReferenceType transletType = codeGen.generateThisVar(list);
        // The class name reuses the method's member number, so Main$delayN calls delayN.
        FcgClassReferenceType className = codeGen.getClassReferenceType(codeGen.getClassName() + "$delay" + member);
        // The generated class extends the promise class and overrides compute(), which takes no
        // arguments and returns valueType. It computes by calling the delay method with the kept
        // translet and free values.
        codeGen.generateClosureClass(className, promiseType, "compute", valueType, new FcgType[0], transletType, freeTypes, methodName, false);
        for (int i = 0; i < free.length; i++) {
            // The free values follow the translet on the list, so the constructor gets free.length
            // + 1 arguments: two free bindings give three.
            list.loadVar(freeVars[i]);
        }
        return list.createObjectExpr(className, free.length + 1);
    }
}
