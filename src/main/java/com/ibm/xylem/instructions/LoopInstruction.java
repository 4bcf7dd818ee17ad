/*
 * Implements a named loop form: parameters bound to initial values, a body, and a name that the
 * body can apply to start another pass with new arguments. The interpreter runs it by building a
 * closure over the body's free variables and calling it once with the evaluated initial values.
 * Each of the three code generators (Java source, FCG and BCEL bytecode) first runs markApplies
 * over the body. When every use of the loop name is a tail application, the body is emitted inline
 * inside a labelled loop. Otherwise the loop becomes a lambda class whose invoke method is called
 * with the initial values. The remaining members keep the parallel parameter and initial-value
 * arrays consistent through renaming, cloning, reduction, type checking and object-file reading
 * and writing.
 */
package com.ibm.xylem.instructions;

import org.apache.bcel.Const;
import org.apache.bcel.generic.FieldGen;
import org.apache.bcel.generic.InstructionFactory;
import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.ObjectType;
import com.ibm.xylem.Binding;
import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.Function;
import com.ibm.xylem.FunctionInstantiation;
import com.ibm.xylem.IBinding;
import com.ibm.xylem.IDebuggerInterceptor;
import com.ibm.xylem.INewNameGenerator;
import com.ibm.xylem.ISpecialForm;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.Optimizer;
import com.ibm.xylem.PrettyPrinter;
import com.ibm.xylem.ReadObjectFileHelper;
import com.ibm.xylem.ReductionHelper;
import com.ibm.xylem.Type;
import com.ibm.xylem.TypeCheckException;
import com.ibm.xylem.TypeEnvironment;
import com.ibm.xylem.WriteObjectFileHelper;
import com.ibm.xylem.codegen.ClosureGenerationUtilities;
import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.ConventionalGenerationState;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.ExtantGenerationState;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.ClassGenerationHelper;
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
import com.ibm.xylem.optimizers.FindFreeVariables;
import com.ibm.xylem.types.LambdaType;
import com.ibm.xylem.types.TypeVariable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Represents a Scheme-style named "let" that also doubles as a Scheme "loop".
 * When all recursive calls are in tail position, code is generated as a plain
 * loop; otherwise it is generated as a lambda.
 */
public class LoopInstruction extends Instruction implements ISpecialForm, IBinding {
  /**
   * Loop parameters, parallel to m_initialValues: index i of one pairs with index i of the other.
   * Most loops here run over one array's length while indexing the other, so both arrays must have
   * the same length.
   */
  protected Binding[] m_parameters;
  protected Instruction[] m_initialValues;
  /**
   * Child 0 of this form; it is typed and generated with the parameters and the loop binding
   * itself in scope.
   */
  protected Instruction m_body;
  /**
   * Name the body applies to start another pass; markApplies compares identifiers against it with
   * equals.
   */
  protected Object m_name;
  /**
   * Function type of the loop, from the parameter binding types to the return type. typeCheck
   * unifies its return type with the body's type, and getTypeParameter(0) exposes that return
   * type.
   */
  protected LambdaType m_bindingType;
  /**
   * Purity flag carried into every LambdaType built here and into clones and renamed copies.
   */
  protected boolean m_isPure = true;
  /**
   * Value slot read and swapped through the interpreter-stored-value accessors at the end of the
   * class.
   */
  protected Object m_interpreterStoredValue;
  
  public LoopInstruction() {
  }

  /**
   * Leaves the return type open as a fresh type variable, which typeCheck later unifies with the
   * body's type.
   */
  public LoopInstruction(Object name, Instruction body, Binding[] parameters, Instruction[] initialValues, boolean surity) {
    init(name, body, parameters, initialValues, new TypeVariable(), surity);
  }
  
  public LoopInstruction(Object name, Instruction body, Binding[] parameters, Instruction[] initialValues, Type type, boolean surity) {
    init(name, body, parameters, initialValues, type, surity);
  }
  
  private void init(Object name, Instruction body, Binding[] parameters, Instruction[] initialValues, Type type, boolean surity) {
    m_name = name;
    m_body = body;
    m_initialValues = initialValues;
    m_parameters = parameters;
    m_isPure = surity;
    // The element types come from the parameter bindings; parameters x:int and acc:list with
    // return type t give (int, list) -> t.
    m_bindingType = new LambdaType(Binding.getTypeArrayFromBindingArray(parameters), type, surity);
  }
  
  public Type getType(TypeEnvironment e, BindingEnvironment be) {
    // The loop's value is whatever the final pass through the body yields, so its type is the
    // body's type.
    return m_body.getType(e, be);
  }
  
  /**
   * Builds the lambda type that both code generators use for their lambda form. Each parameter's
   * type is taken from its initial value rather than from the parameter binding.
   */
  public LambdaType getLambdaType(TypeEnvironment e, BindingEnvironment be) {
    Type[] elements = new Type[m_parameters.length];
    for (int i = 0; i < m_parameters.length; i++) {
      elements[i] = m_initialValues[i].getType(e, be);
    }
    return new LambdaType(elements, m_body.getType(e, be), m_isPure);
  }

  public Object evaluate(Environment e, Function parent, IDebuggerInterceptor debugger, boolean tail) {
    // Essentially, we create a new lambda which represents this piece
    // of let.  We take the body as the lambda body, and the let
    // parameters as the lambda parameters, and then create an
    // instance which we then invoke with the values obtained from
    // evaluating the initial values.
    if (null != debugger) {
      debugger.enter(this, e, parent);
    }
    BindingEnvironment be = evaluateBindingEnvironment(parent);
    
    // Build closure
    Set s = FindFreeVariables.findFreeVariables(this);
    // Each free name is resolved to its binding in the static environment, then its current value
    // is read from the runtime environment. The closure thus captures values by position in the
    // two parallel arrays.
    Iterator it = s.iterator();
    int i = 0;
    IBinding[] bindings = new IBinding[s.size()];
    Object[] values = new Object[s.size()];
    while (it.hasNext()) {
      IBinding b = (IBinding)  be.getVariableBinding(it.next());
      bindings[i] = b;
      values[i++] = e.lookupBinding(b);
    }
    
    // The closure's code is the loop body and its formals are the loop parameters, so applying the
    // loop name runs the body again with new arguments.
    Closure loopFcn = new Closure(bindings, values, parent, m_body, m_parameters, m_sourceFilename, m_sourceLineNumber);

    // Add the lambda to the environment
    e.bind(this, loopFcn);
    
    // Add the actuals to the environment
    Object[] initialValues = new Object[m_initialValues.length];
    // Initial values are evaluated after the loop is bound, in parameter order, and never in tail
    // position because the closure call still follows.
    for (int i2 = 0; i2 < m_initialValues.length; i2++) {
      initialValues[i2] = m_initialValues[i2].evaluate(e, parent, debugger, false);
    }
    
    // This single call runs the first pass; any later passes come from the body's own applications
    // of the loop name.
    Object result = loopFcn.evaluate(e, initialValues, debugger);
    
    return Debugger.leave(debugger, this, e, parent, result);
  }
  
  /**
   * Marks the applications of this loop that are in tail position and
   * returns whether any reference to the loop is not a tail application.
   */
  protected boolean markApplies(final Object tailLoopLabelNode) {
    // One-element array, so the anonymous optimizer subclass can set the flag that markApplies
    // returns.
    final boolean[] isProblem = new boolean[1];
    new Optimizer(){
      // Instructions known to be in tail position. A child joins only when its parent is already
      // in the set and reports that child index as a tail position.
      Set m_isTailPosition = new HashSet(); // used so know non-tail applications
      // Function-position identifiers of marked tail applications, skipped so they are not counted
      // as other uses of the loop name.
      Set m_skip = new HashSet();
      
      protected Instruction optimizeStep  (Instruction i, Instruction parent, int index){
        if (m_skip.contains(i)){
          return null; // do not search any deeper
        }
        // Tail position flows down only through special forms. Because this class answers false
        // for every child, nothing inside a nested loop is in tail position, and an outer-loop
        // application inside it is flagged.
        if (m_isTailPosition.contains(parent)){
          if ((parent instanceof ISpecialForm) && (((ISpecialForm)parent).isChildInstructionInTailPosition(index))) {
            // all instructions in parents which are in tail position, propagate
            m_isTailPosition.add(i);
          }
        }
        if (i instanceof ApplyInstruction) {
          /*
           * If it's an Identifier... check to see if it's the loop name
           * If it's in the tail position, set the tail loop name, then
           * make sure to prevent further deep descent
           */
          Instruction lambda = ((ApplyInstruction) i).m_lambda;
          // Any application whose function is not a plain identifier marks a problem, even one
          // unrelated to this loop.
          if (!(lambda instanceof IdentifierInstruction)) {
            isProblem[0] = true;
          } else {
            Object var = ((IdentifierInstruction) lambda).getVariable();
            // A tail application of the loop name is given the label node and the loop parameters.
            // A non-tail one is given null for both, and the search below it ends.
            if (var.equals(m_name)) {
              if (m_isTailPosition.contains(i)) {
                ((ApplyInstruction) i).setTailLoopApply(tailLoopLabelNode, m_parameters);
                m_skip.add(((ApplyInstruction) i).m_lambda); // don't process the identifier in the lambda position when deep processing continues
              } else {
                // isn't in tail position
                ((ApplyInstruction) i).setTailLoopApply(null, null);
                isProblem[0] = true;
                return null;
              }
            }
          }
        }
        // Any other reference to the loop name, such as passing the loop as a value, means the
        // loop cannot be emitted inline.
        if (i instanceof IdentifierInstruction) {
          Object var = ((IdentifierInstruction) i).getVariable();
          if (var.equals(m_name)) {
            isProblem[0] = true;
          }
        }
        
        return i;
      }
      
      public Instruction optimize(Instruction i) {
        m_isTailPosition.add(i); // the root is always in tail position
        return super.optimize(i);
      }
    }.optimize(m_body);
    // True forces the lambda form; false means every use of the name was a marked tail
    // application.
    return isProblem[0];
  }

  public String generateCodeBasedOnDataFlow(final DataFlowCodeGenerationHelper ba, final CodeGenerationTracker cache, String varName, boolean useBranch) {
    TypeEnvironment te = cache.m_typeEnvironment;
    cache.generateFreeBindings(this, ba);
    // Tail applications are marked with the loop name, the same text that forms the label of the
    // while loop emitted below.
    final boolean isProblem = markApplies(m_name);
    if (isProblem) {
      s_logger.error("***************************IsProblem? " + isProblem + " (" + this.getClass() +")");
    }
    Type returnType = this.getType(te, cache.m_bindingEnvironment);
    if (!isProblem) {
      /*
       * Generate simple loop-style code, rather than going through lambda mangling.
       */
      ba.append("// generating LoopInstruction as just loop\n");
      // In loop form the loop name has no use outside marked tail applications, so this
      // placeholder is registered but not read.
      cache.registerExtantBinding(this, "__should_never_be_used__");
      // first evaluate all parameters, initializing all local variables
      String[] paramReturnValueNames = new String[m_parameters.length];
      // parameters are evaluated in order
      for (int p = 0; p < m_parameters.length; p++) {
        // Each initial value is generated into a new local declared with its parameter's resolved
        // implementation type. The parameter binding is then mapped to that local so the body
        // reads it.
        String localParameterName = ba.generateNewLocalVariableName(varName);
        String generatedCode = m_initialValues[p].generateCodeBasedOnDataFlow(ba, cache, varName, useBranch);

        ba.append(m_parameters[p].getBindingType().resolveType(te).getImplementationName(ba) + " "+localParameterName+" = "+generatedCode+";\n");
        cache.registerExtantBinding(m_parameters[p], localParameterName);
      }
      String returnValueName = ba.generateNewLocalVariableName(varName);
      returnType.appendHolderVariableDeclaration(ba, returnValueName, false, null, cache); // note - not final
      // The final holder named after the loop is declared before the label, so it sits outside the
      // while loop.
      returnType.appendFinalHolderVariableDeclaration(ba, "__tailrecurse_loop_" + m_name+"_result__", false, null, cache);
      
      // A loop named foo gives the label __tailrecurse_loop_foo__ followed by while (true) { ...
      // }.
      ba.append("__tailrecurse_loop_" + m_name + "__:\n");
      ba.append("while (true) {\n");

      // now, generate the body, and assign it to our return variable
      returnType.appendHolderVariableAssignment(ba, returnValueName, m_body.generateCodeBasedOnDataFlow(ba, cache, null, false), false, null, cache);
      
      ba.append("break; // don't actually loop, unless explicitly 'continue'\n");
      ba.append("} // end the loop's tail recursion loop for __tailrecurse_loop_" + m_name + "__\n");

      // The form's value is the non-final local assigned at the end of the body's pass.
      return returnValueName;
    }
    String lvName = ba.generateNewLocalVariableName(varName);
    LambdaType lambdaType = getLambdaType(te, cache.m_bindingEnvironment);
    Type resolvedReturnType = lambdaType.getReturnType().resolveType(te);
    String classname = lambdaType.getImplementationName(ba);
    
    StringBuffer parameterSpecification = new StringBuffer();
    // A cloned branch, so the parameter registrations made by generateParamSpecs apply only inside
    // the anonymous class's invoke.
    CodeGenerationTracker sub = cache.cloneBranch();
    FunctionInstantiation.generateParamSpecs(ba, parameterSpecification, sub, lambdaType.getElementTypes(), m_parameters);
    // A one-slot array holds the lambda, because Java does not let an anonymous class refer to the
    // local it is being assigned to. The body reaches the loop through slot 0, which is filled
    // once the class is built.
    String dummyBoxName = ba.generateNewLocalVariableName();
    ba.append("// generating LoopInstruction normally as lambda\n");
    // Generate the code that instantiates an instance of the lambda
    ba.append("final " + classname + "[] " + dummyBoxName + " = new " + classname + "[" + 1 + "];\n");
    // the loop binding refers to the box holder, which is assigned the lambda below
    cache.registerExtantBinding(this, dummyBoxName + "[0]");
    // Emits, for example, final L lv = new L() { public R invoke(params) {, where L is the lambda
    // type's implementation name.
    ba.append("final " + classname + " " + lvName + " = new " + classname + "() {\n"+
    "public " + resolvedReturnType.getImplementationName(ba) + " invoke(" + parameterSpecification + ") {\n");
    
    returnType.appendFinalHolderVariableDeclaration(ba, "__tailrecurse_loop_" + m_name+"_result__", false, null, cache);
    ba.append("__tailrecurse_loop_" + m_name + "__:\n");
    ba.append("while (true) {\n");

    // Collect the free bindings of the body for the closure initialization
    HashSet s = new HashSet();
    // The body's non-literal free bindings, minus the parameters, are the values the closure
    // initialiser captures.
    m_body.accumulateNonLiteralFreeBindings(s, cache.m_bindingEnvironment);
    for (int j = 0; j < m_parameters.length; j++) {
      s.remove(m_parameters[j]);
    }
    // The body is generated with the branch tracker, so parameters resolve to invoke's formals.
    String string = m_body.generateCodeBasedOnDataFlow(ba, sub, null, false);

    // Returning from inside while (true) ends invoke with the body's value; the label stays in
    // place around the body.
    ba.append("return " + string +";\n");

    ba.append("} // end the loop's tail recursion loop for __tailrecurse_loop_" + m_name + "__\n");
    ba.append("}\n"); // this is for the method's ending curley brace
    
    // Closes the anonymous class with the closure initialisation for the captured bindings.
    ClosureGenerationUtilities.generateClosureInitSuffix(classname, s, cache, ba, true);

    // Filling the box after construction lets self-references inside invoke reach the finished
    // lambda.
    ba.append(dummyBoxName + "[0] = " + lvName + ";\n");

    String val = ba.generateNewLocalVariableName(varName);

    StringBuffer params = new StringBuffer();
    for (int p = 0; p < m_parameters.length; p++) {
      // Initial values are generated conventionally in the outer tracker and joined with ", ";
      // three parameters give a, b, c.
      String localParameterName = cache.generateConventionally(m_initialValues[p], ba);
      cache.resolveType(m_initialValues[p]).generateParam(params, ba, localParameterName, cache.getCurrentModule());
      if (p < m_parameters.length - 1) {
        params.append(", ");
      }
    }

    // The loop's value is a single invoke call on the lambda with the initial values.
    ba.appendAssignment(val, getType(te, cache.m_bindingEnvironment), lvName + ".invoke(" + params.toString() + ")", cache);
    return val;    
  }

  public FcgType generateCode(FcgCodeGen gen, CodeGenerationTracker cache, String varName, boolean useBranch, FcgInstructionList il) {
    TypeEnvironment te = cache.m_typeEnvironment;
    cache.generateFreeBindings(this, gen, il, null, false);
    // Same decision as the source generator, with tail applications labelled by the loop name.
    final boolean isProblem = markApplies(m_name);
    if (isProblem) {
      s_logger.error("***************************IsProblem? " + isProblem + " (" + this.getClass() +")");
    }
    FcgType returnType = getType(te, cache.m_bindingEnvironment).getFCGType(gen);
    if (!isProblem) {
      il.comment("generating LoopInstruction as just loop\n");
      cache.registerExtantBinding(this, "__should_never_be_used__");
      String[] paramNames = new String[m_parameters.length];
      FcgType[] paramTypes = new FcgType[m_parameters.length];
      FcgVariable[] paramVars = new FcgVariable[m_parameters.length];
      // Each initial value's code is placed on the list and stored into a new local of the value's
      // generated type. The parameter then maps to that local.
      for (int p = 0; p < m_parameters.length; p++) {
        paramNames[p] = gen.generateNewLocalVariableName();
        paramTypes[p] = m_initialValues[p].generateCode(gen, cache, varName, useBranch, il);
        paramVars[p] = il.defineVar(null, paramTypes[p], paramNames[p], true);
        cache.registerExtantBinding(m_parameters[p], paramNames[p]);
      }
      // Result variable; the body's value is stored into it just before the break.
      FcgVariable result = il.defineVar(null, returnType, "__tailrecurse_loop_" + m_name + "_result__", false);
      // The labelled loop runs a single pass that ends in the break below; its label text is the
      // loop name given to the tail applications.
      il.beginConditionalLoop("__tailrecurse_loop_" + m_name + "__", 0);
      m_body.generateCode(gen, cache, null, false, il);
      il.storeVarStmt(result);
      il.breakFromLoop();
      il.comment("don't actually loop, unless explicitly 'continue'");
      il.endConditionalLoop();
      il.comment("end the loop's tail recursion loop for __tailrecurse_loop_" + m_name + "__");
      // Leaves the result loaded as this form's value.
      il.loadVar(result);
      return returnType;
    }
    String lvName = gen.generateNewLocalVariableName(varName);
    LambdaType lambdaType = (LambdaType) getLambdaType(te, cache.m_bindingEnvironment).resolveType(te);
    FcgType lambdaFcgType = lambdaType.getFCGType(gen);
    lambdaType.getReturnType().resolveType(te);
    lambdaType.getImplementationName(gen);
    new StringBuffer();
    cache.cloneBranch();
    il.comment("generating LoopInstruction normally as lambda");
    // As the bytecode target (generateClosure): the body becomes a method of the main class taking
    // (the translet,) the body's free values, the closure and the parameters; a class Main$loopN
    // extending the lambda type's class keeps the translet and the free values, and its invoke
    // calls that method. The free values are kept in locals here.
    HashSet set = new HashSet();
    // The body's free bindings other than the parameters and the loop itself become extra
    // arguments of the new method.
    m_body.accumulateFreeBindings(set, cache.m_bindingEnvironment);
    set.removeAll(Arrays.asList(m_parameters));
    set.remove(this);
    IBinding[] free = (IBinding[]) set.toArray(new IBinding[set.size()]);
    FcgVariable[] freeVars = new FcgVariable[free.length];
    FcgType[] freeTypes = new FcgType[free.length];
    for (int i = 0; i < free.length; i++) {
      // Each free value is computed once in the current method into a fresh local. Its type is
      // reused for the method parameter and for the closure class.
      freeVars[i] = gen.appendAssignment(gen.generateNewLocalVariableName(), cache.generateConventionally(free[i], gen, false, il), cache, il);
      freeTypes[i] = freeVars[i].getType();
    }
    boolean isStatic = gen.getSettings().isMakeAllMethodsStatic();
    // One member name serves both the body method loop<m> and the closure class <Main>$loop<m>.
    String member = gen.generateNewMemberVariableName();
    String methodName = "loop" + member;
    FcgClassGeneration partition = gen.getCurrentFcgClassGen();
    FcgInstructionList body = partition.newInstructionList();
    FcgMethodGen method = partition.newMethodGen(isStatic ? FcgAttrs.PUBLIC_STATIC : FcgAttrs.PUBLIC, returnType, methodName,
        partition.getClassType(), body);
    // Fresh tracker, so inside the new method only its own parameters are in scope.
    CodeGenerationTracker sub = new CodeGenerationTracker(new java.util.HashMap(), cache.m_function);
    sub.setStreamInADTOptimization(false);
    if (isStatic) {
      method.addParameter(FcgAttrs.NONE, gen.getClassReferenceType(gen.getClassName()), "__this__");
    }
    // Parameter order must match what generateClosureClass forwards: __this__ when methods are
    // static, then free values, then the closure, then the loop parameters.
    for (int i = 0; i < free.length; i++) {
      String name = gen.generateNewLocalVariableName();
      method.addParameter(FcgAttrs.NONE, freeTypes[i], name);
      sub.registerExtantBinding(free[i], name);
    }
    String closureName = gen.generateNewLocalVariableName();
    method.addParameter(FcgAttrs.NONE, lambdaFcgType, closureName);
    // Maps the loop binding to the closure parameter, so uses of the loop inside the body go
    // through it.
    sub.registerExtantBinding(this, closureName);
    FcgType[] parameterTypes = new FcgType[m_parameters.length];
    for (int p = 0; p < m_parameters.length; p++) {
      String name = gen.generateNewLocalVariableName();
      parameterTypes[p] = lambdaType.getElementTypes()[p].getFCGType(gen);
      method.addParameter(FcgAttrs.NONE, parameterTypes[p], name);
      sub.registerExtantBinding(m_parameters[p], name);
    }
    body.beginMethod(method);
    body.beginConditionalLoop("__tailrecurse_loop_" + m_name + "__", 0);
    // The body is generated into the new method's list, not the outer one, together with its own
    // labelled loop.
    m_body.generateCode(gen, sub, null, false, body);
    body.returnInstruction(returnType);
    body.endConditionalLoop();
    body.comment("end the loop's tail recursion loop for __tailrecurse_loop_" + m_name + "__");
    body.endMethod();
    // the closure, made with the translet and the free values
    FcgClassReferenceType transletType = gen.generateThisVar(il);
    FcgClassReferenceType closureType = gen.getClassReferenceType(gen.getClassName() + "$loop" + member);
    gen.generateClosureClass(closureType, (FcgClassReferenceType) lambdaFcgType, "invoke", returnType, parameterTypes, transletType, freeTypes,
        methodName, true);
    for (int i = 0; i < free.length; i++) {
      il.loadVar(freeVars[i]);
    }
    // The constructor takes the translet plus one argument per free value, hence free.length + 1.
    il.createObjectExpr(closureType, free.length + 1);
    il.defineVar(null, lambdaFcgType, lvName, true);
    cache.registerExtantBinding(this, lvName);
    // With the closure loaded as receiver, the initial values are pushed in parameter order as
    // invoke's arguments.
    il.loadVar(lvName);
    for (int p = 0; p < m_parameters.length; p++) {
      cache.generateConventionally(m_initialValues[p], gen, il);
    }
    return il.invokeInstanceMethod((FcgClassReferenceType) lambdaFcgType, "invoke", returnType, m_parameters.length);
  }

  /**
   * Generate code for this instruction. If the form is a loop, then just
   * generate the body with the let parameters initialized up front.
   * Otherwise, generate it as a closure (generateClosure).
   */
  public void generateCode(BCELCodeGenerationHelper ba, CodeGenerationTracker cache, String varName, InstructionHandle label, InstructionListBuilder ilb) {
    TypeEnvironment te = cache.m_typeEnvironment;
    cache.generateFreeBindings(this, ba, ilb, this);
    // First generate the initial value expressions (from before the loop)
    int[] regs = new int[m_parameters.length];
    // Initial values are evaluated once, before the NOP that marks the loop start, so returning to
    // that label does not evaluate them again.
    for (int i = 0; i < m_parameters.length; i++) {
      regs[i] = cache.generateConventionallyIntoRegister(m_initialValues[i], ba, ilb);
      if (m_initialValues[i] instanceof IdentifierInstruction) {
        // tail applications store into the parameters' registers: copy, so the binding's own register stays intact
        org.apache.bcel.generic.Type type = cache.resolveType(m_initialValues[i]).getImplementationType(ba);
        ilb.appendLoad(type, regs[i]);
        ilb.appendStore(type, regs[i] = cache.allocateRegister(type));
      }
    }
    // The NOP handle is the label for marked tail applications; it follows the initial-value code
    // and precedes the body.
    final boolean isProblem = markApplies(ilb.appendNOP());
    if (isProblem) {
      s_logger.error("***************************IsProblem? " + isProblem + " (" + this.getClass() +")");
    }
    Type returnType = getType(te, cache.m_bindingEnvironment);
    if (!isProblem) {
      // Register -2 is a placeholder for the loop binding, which in loop form has no use outside
      // marked tail applications.
      cache.registerExtantBinding(this, -2, returnType.getImplementationType(ba));
      for (int i = 0; i < m_parameters.length; i++) {
        // Parameters live in the registers that hold the initial values.
        cache.registerExtantBinding(m_parameters[i], regs[i], m_parameters[i].getBindingType().getImplementationType(ba));
      }
      m_body.generateCode(ba, cache, null, null, ilb);
      return;
    }
    // The same registers become the arguments of the closure's first invoke.
    generateClosure(ba, cache, regs, ilb);
  }

  /**
   * The loop as a closure (as the Java source target): the body becomes a method of the main class
   * taking the translet, the body's free values, the closure itself and the parameters; a class
   * Main$loopN extending the lambda type's class keeps the translet and the free values, and its
   * invoke calls that method. The closure is made here and invoked with the initial values in regs.
   */
  protected void generateClosure(BCELCodeGenerationHelper helper, CodeGenerationTracker tracker, int[] regs, InstructionListBuilder builder) {
    TypeEnvironment te = tracker.m_typeEnvironment;
    // The lambda type is resolved so its implementation names and bytecode types are concrete.
    LambdaType lambdaType = (LambdaType) getLambdaType(te, tracker.m_bindingEnvironment).resolveType(te);
    String lambdaClass = lambdaType.getImplementationName(helper);
    ObjectType closureType = new ObjectType(lambdaClass);
    org.apache.bcel.generic.Type returnType = lambdaType.getReturnType().getImplementationType(helper);
    org.apache.bcel.generic.Type[] parameterTypes = new org.apache.bcel.generic.Type[m_parameters.length];
    for (int i = 0; i < m_parameters.length; i++) {
      parameterTypes[i] = lambdaType.getElementTypes()[i].getImplementationType(helper);
    }
    HashSet set = new HashSet();
    m_body.accumulateFreeBindings(set, tracker.m_bindingEnvironment);
    set.removeAll(Arrays.asList(m_parameters));
    set.remove(this);
    // The same set rule as the FCG path: free bindings of the body minus the parameters and the
    // loop itself.
    IBinding[] free = (IBinding[]) set.toArray(new IBinding[set.size()]);
    String main = helper.getClassName();
    ObjectType mainType = new ObjectType(main);
    boolean isStatic = helper.getSettings().isMakeAllMethodsStatic();
    // The body method and the closure class each draw their own member name, so their suffixes can
    // differ.
    String methodName = "loop" + helper.generateNewMemberVariableName();

    // the method running the body: (translet,) free values, closure, parameters
    List methodTypes = new ArrayList();
    // Constructor arguments always start with the main class, for the translet, followed by the
    // free values. Method arguments include the main class only for static methods, because an
    // instance method receives it as its receiver.
    List constructorTypes = new ArrayList();
    constructorTypes.add(mainType);
    if (isStatic) {
      methodTypes.add(mainType);
    }
    CodeGenerationTracker body = new CodeGenerationTracker(new java.util.HashMap(), tracker.m_function);
    for (int i = 0; i < free.length; i++) {
      // A free value's bytecode type is the recorded type when it already lives in a register.
      // Otherwise it is its instruction's resolved implementation type.
      org.apache.bcel.generic.Type type = tracker.getGenerationState(free[i]) instanceof ExtantGenerationState
          ? ((ExtantGenerationState) tracker.getGenerationState(free[i])).getBCELType()
          : tracker.resolveType(((ConventionalGenerationState) tracker.getGenerationState(free[i])).getInstruction()).getImplementationType(helper);
      methodTypes.add(type);
      constructorTypes.add(type);
      // Registers are allocated in argument order, so free values, closure and parameters line up
      // with the method's declared arguments.
      body.registerExtantBinding(free[i], body.allocateRegister(type), type);
    }
    methodTypes.add(closureType);
    body.registerExtantBinding(this, body.allocateRegister(closureType), closureType);
    for (int i = 0; i < m_parameters.length; i++) {
      methodTypes.add(parameterTypes[i]);
      body.registerExtantBinding(m_parameters[i], body.allocateRegister(parameterTypes[i]), parameterTypes[i]);
    }
    org.apache.bcel.generic.Type[] methodArgs = (org.apache.bcel.generic.Type[]) methodTypes.toArray(new org.apache.bcel.generic.Type[0]);
    org.apache.bcel.generic.Type[] constructorArgs = (org.apache.bcel.generic.Type[]) constructorTypes.toArray(new org.apache.bcel.generic.Type[0]);
    InstructionListBuilder il = new InstructionListBuilder(helper, new InstructionList(), helper.m_cgh);
    // tail applications jump back to the start of this method's body
    markApplies(il.appendNOP());
    m_body.generateCode(helper, body, null, null, il);
    // The body's value is returned with the return instruction that matches the lambda's return
    // type.
    il.append(InstructionFactory.createReturn(returnType));
    // Public and final, plus static when the settings make all methods static.
    MethodGen mg = new MethodGen(Const.ACC_PUBLIC | Const.ACC_FINAL | (isStatic ? Const.ACC_STATIC : 0), returnType, methodArgs, null,
        methodName, main, il.getInstructionList(), helper.m_cgh.m_cpg);
    il.applyExceptionHandlers(mg);
    helper.addMethodToClass(mg, helper.m_cgh);

    // the closure class: fields f0 (the translet), f1.. (the free values)
    String className = main + "$loop" + helper.generateNewMemberVariableName();
    // The closure class extends the lambda class.
    ClassGenerationHelper cgh = helper.makeClassGenerationHelper(className, lambdaClass);
    InstructionListBuilder init = new InstructionListBuilder(helper, new InstructionList(), cgh);
    init.appendThis();
    // The superclass's no-argument constructor runs before any field is set.
    init.appendInvokeConstructor(lambdaClass, new org.apache.bcel.generic.Type[0]);
    // Register 0 holds this, so constructor arguments start at register 1 and advance by type
    // size. Arguments (Main, long, Object) use registers 1, 2 and 4.
    for (int i = 0, register = 1; i < constructorArgs.length; register += constructorArgs[i].getSize(), i++) {
      cgh.m_cg.addField(new FieldGen(Const.ACC_PRIVATE, constructorArgs[i], "f" + i, cgh.m_cpg).getField());
      init.appendThis();
      init.appendLoad(constructorArgs[i], register);
      init.appendPutField(constructorArgs[i], "f" + i, className);
    }
    init.appendReturn();
    helper.addMethodToClass(new MethodGen(Const.ACC_PUBLIC, org.apache.bcel.generic.Type.VOID, constructorArgs, null, "<init>", className,
        init.getInstructionList(), cgh.m_cpg), cgh);
    InstructionListBuilder invoke = new InstructionListBuilder(helper, new InstructionList(), cgh);
    // f0, the translet, is the receiver (or, with static methods, the first argument)
    for (int i = 0; i < constructorArgs.length; i++) {
      // Loading every field in order pushes f0 and then the free values, which matches methodArgs
      // in the static case and receiver plus leading arguments otherwise.
      invoke.appendThis();
      invoke.appendGetField(className, "f" + i, constructorArgs[i]);
    }
    // The closure itself fills the closure argument, so the body can apply the loop again through
    // it.
    invoke.appendThis();
    // invoke's own parameters also start at register 1 and step by type size, as in the
    // constructor.
    for (int i = 0, register = 1; i < parameterTypes.length; register += parameterTypes[i].getSize(), i++) {
      invoke.appendLoad(parameterTypes[i], register);
    }
    if (isStatic) {
      invoke.appendInvokeStatic(main, methodName, returnType, methodArgs);
    } else {
      invoke.appendInvokeMethod(main, methodName, returnType, methodArgs);
    }
    invoke.append(InstructionFactory.createReturn(returnType));
    helper.addMethodToClass(new MethodGen(Const.ACC_PUBLIC, returnType, parameterTypes, null, "invoke", className,
        invoke.getInstructionList(), cgh.m_cpg), cgh);
    helper.completeClassGeneration(cgh);

    // make the closure and invoke it with the initial values
    builder.appendNew(className);
    builder.appendDUP();
    builder.appendThis();
    for (int i = 0; i < free.length; i++) {
      // Free values are generated with the outer tracker, in the same order as the fields f1
      // onward.
      tracker.generateConventionally(free[i], helper, null, builder);
    }
    builder.appendInvokeConstructor(className, constructorArgs);
    for (int i = 0; i < m_parameters.length; i++) {
      builder.appendLoad(parameterTypes[i], regs[i]);
    }
    // invoke is called through the lambda class with the initial values taken from regs.
    builder.appendInvokeMethod(lambdaClass, "invoke", returnType, parameterTypes);
  }
  
  public Instruction assignNewNames(Map map, INewNameGenerator generator) {
    // The initial values are renamed before the parameters are mapped: they see the outer names.
    Instruction[] instructions = new Instruction[m_parameters.length];
    for (int i = 0; i < instructions.length; i++) {
      instructions[i] = m_initialValues[i].assignNewNames(map, generator);
    }
    // Each parameter gets a fresh name and a binding of the same type. Its map entry is added only
    // after all initial values have been renamed.
    Binding[] bindings = new Binding[m_parameters.length];
    for (int i = 0; i < m_parameters.length; i++) {
      Object n = generator.getNewName();
      map.put(m_parameters[i].getName(), new IdentifierInstruction(n));
      bindings[i] = new Binding(n, m_parameters[i].getBindingType(), this);
    }
    // The loop name is mapped last, and the body is renamed with all of these entries, so its
    // applications and parameter uses point to the new names.
    Object n = generator.getNewName();
    map.put(m_name, new IdentifierInstruction(n));
    // The declared return type is carried over unchanged.
    return new LoopInstruction(n, m_body.assignNewNames(map, generator), bindings, instructions, m_bindingType.getReturnType(), m_isPure);
  }

  /**
   * Deep copy: the body and each initial value are cloned, and the parameters are rebuilt with the
   * same names and types.
   */
  public Instruction cloneWithoutTypeInformation() {
    Binding[] bindings = new Binding[m_parameters.length];
    for (int i = 0; i < bindings.length; i++) {
      bindings[i] = new Binding(m_parameters[i].getName(), m_parameters[i].getBindingType(), this);
    }
    Instruction[] instructions = new Instruction[m_parameters.length];
    for (int i = 0; i < instructions.length; i++) {
      instructions[i] = m_initialValues[i].cloneWithoutTypeInformation();
    }
    return new LoopInstruction(m_name, m_body.cloneWithoutTypeInformation(), bindings, instructions, m_bindingType.getReturnType(), m_isPure);
  }
  
  /**
   * Shares the body and the initial-value instructions; only the array holding them and the
   * parameter bindings are new.
   */
  public Instruction cloneShallow() {
    try {
      Binding[] bindings = new Binding[m_parameters.length];
      for (int i = 0; i < bindings.length; i++) {
        bindings[i] = new Binding(m_parameters[i].getName(), m_parameters[i].getBindingType(), this);
      }    
      return new LoopInstruction(m_name, m_body, bindings, (Instruction[]) m_initialValues.clone(), m_bindingType.getReturnType(), m_isPure);
    } catch (Throwable t) {
      throw t;
    }
  }
  
  public Instruction getBody() { return m_body; }
  public void setBody(Instruction i) { m_body = i; }

  /**
   * Prints (loop name ((x init) (y init)) body), with each parameter form indented two levels
   * deeper.
   */
  public void  toString   (PrettyPrinter pp, int tabs){
    pp.printFormOpen("loop", tabs);
    pp.printIdentifier(m_name, tabs);
    
    pp.print(" (");
    for (int i = 0; i < m_parameters.length; i++) {
      Binding bind = m_parameters[i];
      Instruction init = m_initialValues[i];
      pp.printFormOpenIdentifier(bind.getName(), tabs+2);
      init.toString(pp, tabs+3);
      pp.printFormClose(tabs+2);
    }
    pp.printFormClose(tabs);
    
    m_body.toString(pp, tabs+1);
    pp.printFormClose(tabs);
  }

  /**
   * Initial values are checked in the outer environment be, which lacks the parameters and the
   * loop name; only the body sees those, through b.
   */
  public Type typeCheck(TypeEnvironment e, BindingEnvironment be, LinkedList failures) throws TypeCheckException {
    super.doDefaultTypeCheck(e, be, failures);
    
    Type[] boundTypes = new Type[m_parameters.length];
    BindingEnvironment b = new BindingEnvironment(be);
    for (int i = 0; i < m_parameters.length; i++) {
      Type type = m_bindingType.getElementTypes()[i];
      // If a declared parameter type is a fresh variable and its initial value is int, this
      // unification fixes the variable to int.
      e.unify(type, m_initialValues[i].typeCheck(e, be, failures), this);
      b.setVariableBinding(m_parameters[i]);
    }
    b.setVariableBinding(this);
    
    Type inferredType = m_body.typeCheck(e, b, failures);
    // Ties the declared return type, which applications of the loop name see, to the body's
    // inferred type.
    e.unify(m_bindingType.getReturnType(), inferredType, this);
    return setCachedType(inferredType);
  }
  
  /**
   * The loop binding and the parameters enter be before the initial values are reduced with the
   * outer helper h. The body is reduced with the child helper, where those bindings were upgraded.
   */
  public void generateReducedForm(ReductionHelper h, Instruction[] parentInstruction, BindingEnvironment be) {
    ReductionHelper childHelper = (ReductionHelper) h.clone();
    
    // Put entry for this into environment, and get Binding instruction for this
    childHelper.upgradeBinding(this);
    be.setVariableBinding(this);
    m_bindingEnvironment = null; // the cached binding environment must be cleared
    
    for (int i = 0; i < m_parameters.length; i++) {
      childHelper.upgradeBinding(m_parameters[i]);
      be.setVariableBinding(m_parameters[i]);
    }
    for (int i = 0; i < m_initialValues.length; i++) {
      m_initialValues[i] = h.reduceToBasicInstruction(parentInstruction, m_initialValues[i], be);
    }
    m_body = childHelper.reduce(m_body, be);
    // Stores this form as the reduced result in the caller's slot.
    parentInstruction[0] = this;
  }
  
  /**
   * Child 0 is the body and children 1..n are the initial values; with two parameters there are
   * three children, and child 2 is m_initialValues[1].
   */
  public int getChildInstructionCount() { return 1+m_initialValues.length; }

  public Instruction getChildInstruction(int i) {
    return (i == 0) ? m_body : m_initialValues[i-1];
  }

  public void setChildInstruction(int i, Instruction ins) {
    if (i == 0) m_body = ins;
    else m_initialValues[i-1] = ins;
  }

  /**
   * Removes the loop's own bindings from whatever super adds, leaving only bindings from outside
   * the form.
   */
  public void accumulateNonLiteralFreeBindings(Set s, BindingEnvironment be) {
    super.accumulateNonLiteralFreeBindings(s, be);
    for (int i = 0; i < m_parameters.length; i++) {
      s.remove(m_parameters[i]);
    }
    s.remove(this);
  }

  public void accumulateFreeBindings(Set s, BindingEnvironment be) {
    super.accumulateFreeBindings(s, be);
    for (int i = 0; i < m_parameters.length; i++) {
      s.remove(m_parameters[i]);
    }
    s.remove(this);
  }

  /**
   * Must read in the order write uses. The number of initial values comes from the parameter
   * count, because write stores no count.
   */
  public void  read    (ReadObjectFileHelper h, BindingEnvironment be) throws Exception {    
    m_name = h.readBindingName();
    m_body = h.readInstruction(be);
    m_parameters = h.readTypeSpecificBindingSet(this);
    m_bindingType = (LambdaType) h.readType();
    m_isPure = h.readBoolean();
    int count = m_parameters.length;
    m_initialValues = new Instruction[count];
    for (int i = 0; i < count; i++) {
      m_initialValues[i] = h.readInstruction(be);
    }
  }

  /**
   * Fields are written in exactly the order that read expects.
   */
  public void write(final WriteObjectFileHelper oh) throws IOException {
    oh.writeBindingName(m_name);
    oh.writeInstruction(m_body);
    oh.writeTypeSpecificBindingSet(m_parameters);
    oh.writeType(m_bindingType);
    oh.writeBoolean(m_isPure);
    int count = m_initialValues.length;
    for (int i = 0; i < count; i++) {
      Instruction instruction = m_initialValues[i];
      oh.writeInstruction(instruction);
    }
  }

  /**
   * Puts the parameters and the loop binding into be before super checks the children.
   */
  public void typeCheckReduced(TypeEnvironment e, BindingEnvironment be, LinkedList failures) {
    Type[] types = new Type[m_parameters.length];
    for (int i = 0; i < m_parameters.length; i++) {
      types[i] = m_parameters[i].getBindingType();
      be.setVariableBinding(m_parameters[i]);
    }
    be.setVariableBinding(this);
    super.typeCheckReduced(e, be, failures);
  }

  /**
   * Index 0 is the return type and index k is parameter k-1's type; two parameters give indexes 0
   * to 2.
   */
  public Type getTypeParameter(final int index) {
    if (0 == index) {
      return m_bindingType.getReturnType();
    }
    int i = index - 1;
    return m_parameters[i].getBindingType();
  }
  public int getTypeParameterCount() { return m_parameters.length+1; }
  /**
   * Uses the same index layout as getTypeParameter.
   */
  public void setTypeParameter(final int index, Type t) { 
    if (0 == index) {
      m_bindingType.setReturnType(t);
      return;
    }
    int i = index - 1;
    m_parameters[i].setType(t);
  }
  
  public boolean isChildInstructionBody(int i) { return true; }
  /**
   * Every child, initial values included, reports the same bindings: the loop first, then the
   * parameters, e.g. [loop, x, y].
   */
  public IBinding[] getChildInstructionBindings(int i) { 
    IBinding[] b = new IBinding[m_parameters.length+1];
    System.arraycopy(m_parameters, 0, b, 1, m_parameters.length);
    b[0] = this;
    return b; 
  }
  /**
   * Same bindings as the child list, but with the loop last.
   */
  public List getBindings() {
    List l=new ArrayList();
    l.addAll(Arrays.asList(m_parameters));
    l.add(this);
    return l;
  }
  public Binding[] getParameters() { return m_parameters; }
  /**
   * Beyond super's check, compares only the parameter names pairwise and in order.
   */
  public boolean equals(Object o) {
    if (!super.equals(o)) return false;
    LoopInstruction loop = (LoopInstruction) o;
    int len = m_parameters.length;
    if (loop.m_parameters.length != len) return false;
    for (int i = 0; i < len; i++) {
      if (!loop.m_parameters[i].getName().equals(m_parameters[i].getName())) return false;
    }
    return true;
  }

  /**
   * Answering false for every child stops markApplies from treating anything inside a nested loop
   * as tail position.
   */
  public boolean isChildInstructionInTailPosition(int index) {
    return false;
  }
  public Type getBindingType() { return m_bindingType; }
  public Type getBindingType(TypeEnvironment e, BindingEnvironment be) { return m_bindingType; }
  /**
   * Ordered as a binding, through Binding.compare.
   */
  public int  compareTo (Object o){ return Binding.compare(this, o); }
  public LetInstruction getLet() { return null; }
  public Object getName() { return m_name; }
  
  public ISpecialForm getOrigin() { return this; }
  public void setName(Object m) { m_name = m; }

  public Object getInterpreterStoredValue() { return m_interpreterStoredValue; }
  /**
   * Stores the new value and returns the one it replaces.
   */
  public Object setInterpreterStoredValue(Object v) { Object found = m_interpreterStoredValue; m_interpreterStoredValue = v; return found; }
  
}
