/*
 * Represents a multi-way conditional in the instruction tree: an ordered list of cases, each a
 * boolean test paired with a handler, plus an optional default handler. Evaluation runs the
 * handler of the first test that yields true, otherwise the default, and otherwise stops with an
 * error. Type checking forces every test to boolean and unifies all handlers with one shared type.
 * Before code generation, generateReducedForm rewrites a multi-case choose into a chain of
 * single-case chooses nested through their defaults, because every code generator here rejects
 * more than one case. Child instructions use a flat index: the default comes first when present,
 * then the test/handler pairs.
 */
package com.ibm.xylem.instructions;

import org.apache.bcel.generic.InstructionHandle;
import com.ibm.xylem.Binding;
import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.Function;
import com.ibm.xylem.IBinding;
import com.ibm.xylem.IDebuggerInterceptor;
import com.ibm.xylem.ISpecialForm;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.PrettyPrinter;
import com.ibm.xylem.ReadObjectFileHelper;
import com.ibm.xylem.ReductionHelper;
import com.ibm.xylem.Type;
import com.ibm.xylem.TypeCheckException;
import com.ibm.xylem.TypeEnvironment;
import com.ibm.xylem.WriteObjectFileHelper;
import com.ibm.xylem.codegen.CodeGenerationOptimizationStyle;
import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.ConventionalBasedOptimizationStyle;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.IStreamInADTOptimizationInstruction;
import com.ibm.xylem.codegen.IStreamOptimizationInstruction;
import com.ibm.xylem.codegen.StreamInADTOptimizationStyle;
import com.ibm.xylem.codegen.StreamOptimizationStyle;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.codegen.bcel.SwitchBuilder;
import com.ibm.xylem.codegen.fcg.iface.FcgCodeGen;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgInstructionList;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgObjectType;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgVariable;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.interpreter.IAppendableStream;
import com.ibm.xylem.types.BooleanType;
import com.ibm.xylem.types.StreamType;
import com.ibm.xylem.types.TypeVariable;
import com.ibm.xylem.utils.XylemError;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Both stream optimization interfaces are implemented by forwarding each call to the handler and
 * the default, cast to that interface, so those children must implement it whenever these paths
 * are used.
 */
public class ChooseInstruction extends Instruction implements IStreamInADTOptimizationInstruction, IStreamOptimizationInstruction, ISpecialForm
{
  /**
   * Tested in array order, and the first true test wins. The code generators and typeCheckReduced
   * expect a single entry, which generateReducedForm arranges.
   */
  public Case[] m_cases;
  /**
   * Runs when no test is true. When null, a miss is an error during evaluation and a thrown
   * exception in generated code.
   */
  protected Instruction m_defaultHandler;
  /**
   * Exposed through canAssumeComplete and serialized; neither evaluation nor code generation in
   * this class reads it.
   */
  protected boolean m_assumeComplete;

  /**
   * Leaves m_cases null; read is the method here that fills the fields from an object file.
   */
  public ChooseInstruction()
  {
  }

  /**
   * Builds a one-case choose. With a null default it is not marked complete.
   */
  public ChooseInstruction(Instruction test, Instruction handler, Instruction defaultHandler)
  {
    this(new Case[] { new Case(test, handler)}, defaultHandler);
  }

  public ChooseInstruction(Case[] cases, Instruction defaultHandler, boolean assumeComplete)
  {
    this.m_cases = cases;
    m_defaultHandler = defaultHandler;
    // A default handler makes the choose complete whatever the flag says; e.g. (cases, null,
    // false) gives false, while (cases, d, false) gives true.
    m_assumeComplete = (defaultHandler != null) || assumeComplete;
  }

  /**
   * Completeness here follows only from whether a default is given.
   */
  public ChooseInstruction(Case[] cases, Instruction defaultHandler)
  {
    this(cases, defaultHandler, false);
  }

  public Instruction getDefaultHandler()
  {
    return m_defaultHandler;
  }

  /**
   * Changes the handler but not m_assumeComplete, and shifts every child index by one when the
   * handler switches between null and non-null.
   */
  public void setDefaultHandler(Instruction defaultHandler)
  {
    m_defaultHandler = defaultHandler;
  }

  public boolean canAssumeComplete()
  {
    return m_assumeComplete;
  }

  /**
   * Example: two cases plus a default give 1 + 2*2 = 5 children.
   */
  public int getChildInstructionCount()
  {
    return (m_defaultHandler == null ? 0 : 1) + 2 * m_cases.length;
  }

  public Instruction getChildInstruction(int i)
  {
    // Index 0 belongs to the default when it exists, so the other indexes shift down by one before
    // pairing.
    if (m_defaultHandler != null)
    {
      if (i == 0)
        return m_defaultHandler;
      else
        i--;
    }
    // After the shift, even indexes are tests and odd indexes are handlers of case i/2; e.g. with
    // a default, i=4 becomes 3, which is the handler of case 1.
    switch (i % 2)
    {
      case 0: // test
        return m_cases[i/2].m_test;
      default: // handler
        return m_cases[i/2].m_handler;
    }
  }

  public void setChildInstruction(int i, Instruction child)
  {
    // Uses the same index layout as getChildInstruction, so an index read there writes the same
    // slot here.
    if (m_defaultHandler != null)
    {
      if (i == 0)
      {
        m_defaultHandler = child;
        return;
      }
      else
        i--;
    }
    switch (i % 2)
    {
      case 0: // test
        m_cases[i/2].m_test = child;
        break;
      default: // handler
        m_cases[i/2].m_handler = child;
        break;
    }
  }

  /**
   * Deep-copies the tests, handlers and default through each child's own clone. The copy's
   * completeness flag is recomputed from whether a default exists.
   */
  public Instruction cloneWithoutTypeInformation()
  {
    Case[] newCases = new Case[m_cases.length];
    for (int i = 0; i < m_cases.length; i++)
      newCases[i] = new Case(m_cases[i].m_test.cloneWithoutTypeInformation(), m_cases[i].m_handler.cloneWithoutTypeInformation());
    return new ChooseInstruction(newCases, m_defaultHandler == null
      ? null
      : m_defaultHandler.cloneWithoutTypeInformation());
  }

  /**
   * Creates new Case objects but shares the child instructions, so replacing a test or handler on
   * the copy leaves the original's Case untouched.
   */
  public Instruction cloneShallow()
  {
    Case[] otherCases = new Case[m_cases.length];
    for (int i = 0; i < m_cases.length; i++)
      otherCases[i] = new Case(m_cases[i].m_test, m_cases[i].m_handler);
    return new ChooseInstruction(otherCases, m_defaultHandler);
  }

  public Type typeCheck(TypeEnvironment env, BindingEnvironment beenv, LinkedList prevLets)
    throws TypeCheckException
  {
    doDefaultTypeCheck(env, beenv, prevLets);

    // A fresh type variable that each handler's type is unified with, which forces all branches to
    // one type.
    TypeVariable handlerTypes = new TypeVariable();
    Type resultType = null;
    for (int i = 0; i < m_cases.length; i++)
    {
      try
      {
        // Each test must type as boolean. On failure the test is printed before the exception is
        // rethrown, to show which test failed.
        env.unify(m_cases[i].m_test.typeCheck(env, beenv, prevLets), BooleanType.s_booleanType, this);
      }
      catch (TypeCheckException tce)
      {
        System.out.println(">> test " + m_cases[i].m_test);
        throw tce;
      }
      resultType = m_cases[i].m_handler.typeCheck(env, beenv, prevLets);
      env.unify(resultType, handlerTypes, this);
    }
    if (m_defaultHandler != null)
    {
      resultType = m_defaultHandler.typeCheck(env, beenv, prevLets);
      env.unify(resultType, handlerTypes, this);
    }
    // Caches the type of the last branch checked (the default if present), which has been unified
    // with every other branch's type.
    return setCachedType(resultType);
  }

  /**
   * Reads the type without re-checking: the default's type if present, else the first handler's.
   * Relies on typeCheck having unified all branches.
   */
  public Type getType(TypeEnvironment typeEnv, BindingEnvironment beenv)
  {
    if (m_defaultHandler != null)
    {
      return m_defaultHandler.getType(typeEnv, beenv);
    }
    return m_cases[0].m_handler.getType(typeEnv, beenv);
  }

  public void generateCode(BCELCodeGenerationHelper helper,
                           CodeGenerationTracker tracker,
                           String packageName,
                           InstructionHandle target,
                           InstructionListBuilder ilb)
  {
    // Only the first case is emitted below, so a choose not yet reduced to one case is rejected.
    if (m_cases.length > 1)
      throw new XylemError("ERR_SYSTEM", "reduced cond should only have one case " + this);

    Case c = m_cases[0];
    tracker.generateConventionally(c.m_test, helper, null, ilb);
    final SwitchBuilder sb = new SwitchBuilder(ilb, 1);
    sb.startTest(1);
    // The handler and the default both receive the caller's target, so whichever branch runs
    // continues where the whole choose would.
    c.m_handler.generateCode(helper, tracker.cloneBranch(), null, target, ilb);
    sb.endTest();
    sb.startElse();
    if (m_defaultHandler != null)
      m_defaultHandler.generateCode(helper, tracker.cloneBranch(), null, target, ilb);
    else
      ilb.appendThrowRuntimeSystemError("unexpected choose result");
    sb.endElse();
  }

  /**
   * Same branch layout as generateCode, but each branch writes through the stream-optimized path,
   * so the handler and the default must implement IStreamOptimizationInstruction.
   */
  public void generateCodeWithStreamOptimization(BCELCodeGenerationHelper helper, InstructionListBuilder ilb, int[] location, CodeGenerationTracker tracker, InstructionHandle target)
  {
    if (m_cases.length > 1)
      throw new XylemError("ERR_SYSTEM", "reduced cond should only have one case " + this);

    Case c = m_cases[0];
    tracker.generateConventionally(c.m_test, helper, null, ilb);
    final SwitchBuilder sb = new SwitchBuilder(ilb, 1);
    sb.startTest(1);
    ((IStreamOptimizationInstruction) c.m_handler).generateCodeWithStreamOptimization(helper, ilb, location, tracker.cloneBranch(), target);
    sb.endTest();
    sb.startElse();
    if (m_defaultHandler != null)
      ((IStreamOptimizationInstruction) m_defaultHandler).generateCodeWithStreamOptimization(helper, ilb, location, tracker.cloneBranch(), target);
    else
      ilb.appendThrowRuntimeSystemError("unexpected choose result");
    sb.endElse();
  }

  public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper helper,
                                            CodeGenerationTracker tracker,
                                            String packageName,
                                            boolean needsCallbackVariable)
  {
    // The result is carried in a holder variable declared before the if and assigned in each
    // branch. Its name is returned as this expression's value.
    Type resultType = tracker.resolveType(this);
    String resultVariable = helper.generateNewLocalVariableName(packageName);
    resultType.appendHolderVariableDeclaration(helper, resultVariable, false, null, tracker);

    if (m_cases.length > 1)
      throw new XylemError("ERR_SYSTEM", "reduced cond should only have one case " + this);

    for (int ci = 0; ci < m_cases.length; ci++)
    {
      Case c = m_cases[ci];
      String tr = tracker.generateConventionally(c.m_test, helper);
      // For a test result t, the emitted text is: if (t) { handler; assignment } else { default
      // assignment or throw }.
      helper.append("if (" + tr + ") {\n");
      String handlerResult = c.m_handler.generateCodeBasedOnDataFlow(helper, tracker.cloneBranch(), null, needsCallbackVariable);
      resultType.appendHolderVariableAssignment(helper, resultVariable, handlerResult, false, null, tracker);
      helper.append("}\n");
    }
    helper.append("else {\n");
    if (m_defaultHandler != null)
    {
      String handlerResult = m_defaultHandler.generateCodeBasedOnDataFlow(helper, tracker.cloneBranch(), null, needsCallbackVariable);
      resultType.appendHolderVariableAssignment(helper, resultVariable, handlerResult, false, null, tracker);
    }
    else
      if (helper.isTargetJava())
      {
        // isDeadCode changes only the message that is thrown.
        if (isDeadCode())
          helper.append("throw new RuntimeException(\"should never reach\");\n");
        else
          helper.append("throw new RuntimeException(\"unexpected choose result\");\n");
      }
      else
        helper.append("longjmp(ErrorJmp, -1);\n");
    helper.append("}\n");
    return resultVariable;
  }

  @Override
  public FcgType generateCode(FcgCodeGen codeGen, CodeGenerationTracker tracker, String packageName, boolean needsCallbackVariable, FcgInstructionList mb)
  {
    if (m_cases.length > 1)
      throw new XylemError("ERR_SYSTEM", "reduced cond should only have one case " + this);

    // The result variable is defined before branching, so both branches store into it and the
    // value is loaded once after endIf.
    String resultVariable = codeGen.generateNewLocalVariableName();
    FcgVariable resultVar = mb.defineVar(null, tracker.resolveType(this).getFCGType(codeGen), resultVariable, false);
    Case c = m_cases[0];
    tracker.generateConventionally(c.m_test, codeGen, needsCallbackVariable, mb);

    // each branch works on its own clone of the tracker, so a value generated in one branch is
    // not taken for generated in the other
    mb.beginIf();
    c.m_handler.generateCode(codeGen, tracker.cloneBranch(), null, needsCallbackVariable, mb);
    mb.storeVarStmt(resultVar);

    mb.beginElse();
    if (m_defaultHandler != null)
    {
      m_defaultHandler.generateCode(codeGen, tracker.cloneBranch(), null, needsCallbackVariable, mb);
      mb.storeVarStmt(resultVar);
    }
    else
    {
      // The literal is pushed first as the single constructor argument of the RuntimeException
      // created next.
      mb.loadLiteral("Unexpected choose result");
      mb.createObjectExpr(FcgType.RUNTIME_EXCEPTION, 1);
      mb.throwObject();
    }
    mb.endIf();
    return mb.loadVar(resultVar);
  }

  // True when the only case has a literal false test
  private boolean isDeadCode()
  {
    // Only a Boolean.FALSE value counts; a literal holding any other value does not.
    return m_cases.length == 1 &&
        m_cases[0].m_test instanceof LiteralInstruction &&
        ((LiteralInstruction)m_cases[0].m_test).getValue().equals(Boolean.FALSE);
  }

  /**
   * Stream-in-ADT data-flow variant. The type comes from getType with the tracker's environments
   * instead of resolveType, and binding and needsCallbackVariable are passed to the holder
   * declaration and assignments.
   */
  public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper helper,
                                            String packageName,
                                            Binding binding,
                                            CodeGenerationTracker tracker,
                                            boolean needsCallbackVariable,
                                            boolean isHosted)
  {
    Type resultType = getType(tracker.m_typeEnvironment, tracker.m_bindingEnvironment);
    String resultVariable = helper.generateNewLocalVariableName();
    resultType.appendHolderVariableDeclaration(helper, resultVariable, needsCallbackVariable, binding, tracker);

    if (m_cases.length > 1)
      throw new XylemError("ERR_SYSTEM", "reduced cond should only have one case");

    for (int ci = 0; ci < m_cases.length; ci++)
    {
      Case c = m_cases[ci];
      String tr = tracker.generateConventionally(c.m_test, helper);
      helper.append("if (" + tr + ") {\n");
      String handlerResult = ((IStreamInADTOptimizationInstruction) c.m_handler).generateCodeBasedOnDataFlow(helper, packageName, binding, tracker.cloneBranch(), needsCallbackVariable, isHosted);
      resultType.appendHolderVariableAssignment(helper, resultVariable, handlerResult, needsCallbackVariable, binding, tracker);
      helper.append("}\n");
    }
    helper.append("else {\n");
    if (m_defaultHandler != null)
    {
      String handlerResult = ((IStreamInADTOptimizationInstruction) m_defaultHandler).generateCodeBasedOnDataFlow(helper, packageName, binding, tracker.cloneBranch(), needsCallbackVariable, isHosted);
      resultType.appendHolderVariableAssignment(helper, resultVariable, handlerResult, needsCallbackVariable, binding, tracker);
    }
    else
      if (helper.isTargetJava())
      {
        // Unlike the conventional variant, this throw carries no message and does not consult
        // isDeadCode.
        helper.append("throw new RuntimeException();\n");
      }
      else
        helper.append("longjmp(ErrorJmp, -1);\n");
    helper.append("}\n");
    return resultVariable;
  }

  /**
   * BCEL stream-in-ADT variant with the same branch layout as generateCode; the handler and
   * default are cast to IStreamInADTOptimizationInstruction.
   */
  public void generateCode(BCELCodeGenerationHelper helper, int[] streamOptInfo, Binding binding, CodeGenerationTracker tracker, boolean needsTrackerVariable, InstructionHandle target, InstructionListBuilder ilb)
  {
    if (m_cases.length > 1)
      throw new XylemError("ERR_SYSTEM", "reduced cond should only have one case " + this);

    Case c = m_cases[0];
    tracker.generateConventionally(c.m_test, helper, null, ilb);
    final SwitchBuilder sb = new SwitchBuilder(ilb, 1);
    sb.startTest(1);
    ((IStreamInADTOptimizationInstruction) c.m_handler).generateCode(helper, streamOptInfo, binding, tracker.cloneBranch(), needsTrackerVariable, target, ilb);
    sb.endTest();
    sb.startElse();
    if (m_defaultHandler != null)
      ((IStreamInADTOptimizationInstruction) m_defaultHandler).generateCode(helper, streamOptInfo, binding, tracker.cloneBranch(), needsTrackerVariable, target, ilb);
    else
      ilb.appendThrowRuntimeSystemError("unexpected choose result");
    sb.endElse();
  }

  public FcgType generateCode(FcgCodeGen codeGen, FcgInstructionList mb, String packageName, Binding binding, CodeGenerationTracker tracker, boolean needsTrackerVariable, boolean isHosted)
  {
    if (m_cases.length > 1)
      throw new XylemError("ERR_SYSTEM", "reduced cond should only have one case " + this);

    String resultVariable = codeGen.generateNewLocalVariableName();
    FcgVariable resultVar = mb.defineVar(null, tracker.resolveType(this).getFCGType(codeGen), resultVariable, false);
    Case c = m_cases[0];
    c.m_test.generateCode(codeGen, tracker, null, isHosted, mb);
    mb.beginIf();
    ((IStreamInADTOptimizationInstruction) c.m_handler).generateCode(codeGen, mb, packageName, binding, tracker.cloneBranch(), needsTrackerVariable, isHosted);
    mb.storeVarStmt(resultVar);
    mb.beginElse();
    if (m_defaultHandler != null)
    {
      ((IStreamInADTOptimizationInstruction) m_defaultHandler).generateCode(codeGen, mb, packageName, binding, tracker.cloneBranch(), needsTrackerVariable, isHosted);
      mb.storeVarStmt(resultVar);
    }
    else
    {
      mb.loadLiteral("Unexpected choose result");
      mb.createObjectExpr(FcgType.RUNTIME_EXCEPTION, 1);
      mb.throwObject();
    }
    mb.endIf();
    return mb.loadVar(resultVar);
  }

  /**
   * Stream data-flow variant: the branches write to the stream, so no result variable is declared
   * or returned.
   */
  public void generateCodeWithStreamOptimization(DataFlowCodeGenerationHelper helper, String streamOptInfo, CodeGenerationTracker tracker, boolean isHosted)
  {
    if (m_cases.length > 1)
      throw new XylemError("ERR_SYSTEM", "reduced cond should only have one case");

    for (int ci = 0; ci < m_cases.length; ci++)
    {
      Case c = m_cases[ci];
      String tr = tracker.generateConventionally(c.m_test, helper);
      helper.append("if (" + tr + ") {\n");
      ((IStreamOptimizationInstruction) c.m_handler).generateCodeWithStreamOptimization(helper, streamOptInfo, tracker.cloneBranch(), isHosted);
      helper.append("}\n");
    }
    helper.append("else {\n");
    if (m_defaultHandler != null)
      ((IStreamOptimizationInstruction) m_defaultHandler).generateCodeWithStreamOptimization(helper, streamOptInfo, tracker.cloneBranch(), isHosted);
    else
      if (helper.isTargetJava())
      {
        helper.append("throw new RuntimeException();\n");
      }
      else
        helper.append("longjmp(ErrorJmp, -1);\n");
    helper.append("}\n");
  }

  /**
   * No value is stored; the handler's stream output is the only effect.
   */
  public void generateCodeWithStreamOptimization(FcgCodeGen codeGen, FcgInstructionList mb, String packageName, StreamType outputStream, CodeGenerationTracker tracker, boolean needsTrackerVariable)
  {
    if (m_cases.length > 1)
      throw new XylemError("ERR_SYSTEM", "reduced cond should only have one case");
    Case c = m_cases[0];
    tracker.generateConventionally(c.m_test, codeGen, mb);
    mb.beginIf();
    ((IStreamOptimizationInstruction) c.m_handler).generateCodeWithStreamOptimization(codeGen, mb, packageName, outputStream, tracker.cloneBranch(), needsTrackerVariable);
    mb.beginElse();
    if (m_defaultHandler != null)
      ((IStreamOptimizationInstruction) m_defaultHandler).generateCodeWithStreamOptimization(codeGen, mb, packageName, outputStream, tracker.cloneBranch(), needsTrackerVariable);
    else
    {
      // Throws a RuntimeException created with no constructor arguments.
      mb.createObjectExpr(new FcgObjectType("java.lang.RuntimeException"), 0);
      mb.throwObject();
    }
    mb.endIf();
  }

  protected boolean supportsCodeGenerationOptimizationInternal(CodeGenerationOptimizationStyle optimizationStyle, TypeEnvironment typeEnvironment, BindingEnvironment bEnv)
  {
    // For these three styles, support depends only on the handlers and the default; the tests are
    // not consulted.
    if ((optimizationStyle instanceof StreamOptimizationStyle) || (optimizationStyle instanceof StreamInADTOptimizationStyle) || (optimizationStyle instanceof ConventionalBasedOptimizationStyle))
    {
      for (int ci = 0; ci < m_cases.length; ci++)
      {
        if (!m_cases[ci].m_handler.supportsCodeGenerationOptimization(optimizationStyle, typeEnvironment, bEnv))
          return false;
      }
      // A missing default does not block support.
      return m_defaultHandler == null || m_defaultHandler.supportsCodeGenerationOptimization(optimizationStyle, typeEnvironment, bEnv);
    }

    // default
    return super.supportsCodeGenerationOptimizationInternal(optimizationStyle, typeEnvironment, bEnv);
  }

  /**
   * Rewrites this choose so that every choose left has at most one case, and puts the result in
   * ilb[0]. Lets that reduceToBasicInstruction produces for the first test go into the caller's
   * ilb, because the first test is evaluated in every case.
   */
  public void generateReducedForm(ReductionHelper reductionHelper, Instruction[] ilb, BindingEnvironment currentEnv)
  {
    // Common simple cases
    if (m_cases.length == 0)
    {
      // With no cases, the choose reduces to its default alone, which must then be non-null.
      m_defaultHandler.generateReducedForm(reductionHelper, ilb, currentEnv);
      return;
    }
    if (m_cases.length == 1)
    {
      Case c = m_cases[0];
      // The test reduces into ilb with the caller's helper. The handler and the default each
      // reduce on their own clone of that helper, so reductions in one branch stay out of the
      // others.
      c.m_test = reductionHelper.reduceToBasicInstruction(ilb, c.m_test, currentEnv);
      c.m_handler = ((ReductionHelper) reductionHelper.clone()).reduce(c.m_handler, currentEnv);
      if (m_defaultHandler != null)
        m_defaultHandler = ((ReductionHelper) reductionHelper.clone()).reduce(m_defaultHandler, currentEnv);
      m_bindingEnvironment = null; // We don't have any bindings introduced in the body
      ilb[0] = this; // We can simply reuse the same Instruction
      return;
    }

    // Create the first cond of the chain
    ChooseInstruction copy = new ChooseInstruction(null, null);
    copy.m_hasBeenTypechecked = true;
    copy.setCachedType(getCachedType());
    ChooseInstruction retInstr = copy;

    int numCases = m_cases.length;
    // Create accumulator
    ArrayList currCaseGroup = new ArrayList();

    // The first test reduces into the caller's ilb with the caller's helper. Later tests reduce
    // into fresh three-slot arrays, whose lets are placed inside the previous link's default.
    Instruction[] currIls = ilb;
    ReductionHelper currRHelper = reductionHelper;
    for (int i = 0; i < numCases; i++)
    {
      Case c = m_cases[i];
      // Reduce test
      c.m_test = currRHelper.reduceToBasicInstruction(currIls, c.m_test, currentEnv);
      // Reduce body
      c.m_handler = ((ReductionHelper) currRHelper.clone()).reduce(c.m_handler, currentEnv);

      // Dump or create and add new let cond before adding
      if (!currCaseGroup.isEmpty())
      {
        copy.m_cases = new Case[currCaseGroup.size()];
        currCaseGroup.toArray(copy.m_cases);
        currCaseGroup.clear();

        ChooseInstruction newCond = new ChooseInstruction(null, null);
        newCond.m_hasBeenTypechecked = true;
        newCond.setCachedType(getCachedType());
        copy.m_defaultHandler = (currIls[1] == null ? newCond : currIls[1]);
        // The innermost let, in slot 2, gets the new link as its body, so this test's lets run
        // only after the previous test has failed.
        if (currIls[2] != null)
          ((LetInstruction) currIls[2]).setBody(newCond);
        copy = newCond;
      }
      currCaseGroup.add(c);
      currIls = new Instruction[3];
      // Each later test gets a fresh clone of the original helper, not one carrying state from
      // earlier tests.
      currRHelper = (ReductionHelper) reductionHelper.clone();
    }

    // The last case goes into the final link, which is the only link that receives the reduced
    // default.
    copy.m_cases = new Case[currCaseGroup.size()];
    currCaseGroup.toArray(copy.m_cases);
    if (m_defaultHandler != null)
      copy.m_defaultHandler = ((ReductionHelper) reductionHelper.clone()).reduce(m_defaultHandler, currentEnv);
    ilb[0] = retInstr;
  }

  /**
   * True only if every handler and the default can be generated objectless. Tests are not
   * consulted, and each handler must implement IStreamInADTOptimizationInstruction.
   */
  public boolean canGenerateObjectless(TypeEnvironment typeEnv)
  {
    for (int ci = 0; ci < m_cases.length; ci++)
    {
      if (!((IStreamInADTOptimizationInstruction) m_cases[ci].m_handler).canGenerateObjectless(typeEnv))
        return false;
    }
    return m_defaultHandler == null || ((IStreamInADTOptimizationInstruction) m_defaultHandler).canGenerateObjectless(typeEnv);
  }

  /**
   * Prints (choose (when test handler)… (otherwise default)), indenting each nested form one level
   * deeper.
   */
  public void toString(PrettyPrinter printer, int indent)
  {
    printer.printlnFormOpen("choose", indent);
    for (int ci = 0; ci < m_cases.length; ci++)
    {
      Case c = m_cases[ci];
      printer.printFormOpen("when", indent + 1);
      c.m_test.toString(printer, indent + 2);
      c.m_handler.toString(printer, indent + 2);
      printer.printFormClose(indent + 1);
    }
    if (m_defaultHandler != null)
    {
      printer.printFormOpen("otherwise", indent + 1);
      m_defaultHandler.toString(printer, indent + 2);
      printer.printFormClose(indent + 1);
    }
    printer.printFormClose(indent);
  }

  /**
   * A test/handler pair. Reduction and setChildInstruction reassign its fields in place.
   */
  public static class Case
  {
    ChooseInstruction m_cond;
    protected Instruction m_test;
    protected Instruction m_handler;

    public Case(Instruction test, Instruction handler)
    {
      m_test = test;
      m_handler = handler;
    }


    public Instruction getHandler()
    {
      return m_handler;
    }

    public void setHandler(Instruction exchInstruction)
    {
      m_handler = exchInstruction;
    }

    public Instruction getTest()
    {
      return m_test;
    }

    public void setTest(Instruction exchInstruction)
    {
      m_test = exchInstruction;
    }

  }

  /**
   * Tests run in order and never in tail position. The first true test runs its handler with the
   * caller's tail flag, and the handler's value passes through Debugger.leave back to the caller.
   */
  public Object evaluate(Environment env, Function activeFunction, IDebuggerInterceptor debugger, boolean isTailExpression)
  {
    if (null != debugger)
      debugger.enter(this, env, activeFunction);
    for (int i = 0; i < m_cases.length; i++)
    {
      // Each test must evaluate to a Boolean to pass this cast. Once one test succeeds, later
      // tests are not evaluated.
      Boolean test = (Boolean) m_cases[i].m_test.evaluate(env, activeFunction, debugger, false);
      if (test.booleanValue())
        return Debugger.leave(debugger, this, env, activeFunction, m_cases[i].m_handler.evaluate(env, activeFunction, debugger, isTailExpression));
    }

    if (m_defaultHandler != null)
      return Debugger.leave(debugger, this, env, activeFunction, m_defaultHandler.evaluate(env, activeFunction, debugger, isTailExpression));

    // With no match and no default, evaluation ends by throwing the result of Debugger.terminate.
    throw Debugger.terminate(debugger, this, env, activeFunction, "no choose cases matched");
  }

  /**
   * Stream form: the chosen handler writes into outStream, so leave receives null as the value.
   */
  public void evaluate(IAppendableStream outStream, Environment env, Function activeFunction, IDebuggerInterceptor debugger)
  {
    if (null != debugger)
      debugger.enter(this, env, activeFunction);

    for (int i = 0; i < m_cases.length; i++)
    {
      Boolean test = (Boolean) m_cases[i].m_test.evaluate(env, activeFunction, debugger, false);
      if (test.booleanValue())
      {
        m_cases[i].m_handler.evaluate(outStream, env, activeFunction, debugger);
        Debugger.leave(debugger, this, env, activeFunction, null);
        return;
      }
    }
    if (m_defaultHandler != null)
    {
      m_defaultHandler.evaluate(outStream, env, activeFunction, debugger);
      Debugger.leave(debugger, this, env, activeFunction, null);
      return;
    }
    throw Debugger.terminate(debugger, this, env, activeFunction, "no choose cases matched");
  }

  /**
   * Object file layout: the completeness flag, the case count, then the test and handler of each
   * case, then a presence flag and the default if present. read must consume the fields in this
   * same order.
   */
  public void write(WriteObjectFileHelper objectFileHelper) throws IOException
  {
    objectFileHelper.writeBoolean(m_assumeComplete);
    int nCases = m_cases.length;
    objectFileHelper.writeInt(nCases);
    for (int ci = 0; ci < nCases; ci++)
    {
      objectFileHelper.writeInstruction(m_cases[ci].m_test);
      objectFileHelper.writeInstruction(m_cases[ci].m_handler);
    }
    objectFileHelper.writeBoolean(m_defaultHandler != null);
    if (m_defaultHandler != null)
      objectFileHelper.writeInstruction(m_defaultHandler);
  }

  public void read(ReadObjectFileHelper objectFileHelper, BindingEnvironment currentEnv) throws Exception
  {
    m_assumeComplete = objectFileHelper.readBoolean();

    // Read cases
    int nCases = objectFileHelper.readInt();
    m_cases = new Case[nCases];
    for (int ci = 0; ci < nCases; ci++)
      m_cases[ci] = new Case(objectFileHelper.readInstruction(currentEnv), objectFileHelper.readInstruction(currentEnv));

    // Read default
    boolean hasDefault = objectFileHelper.readBoolean();
    // Without a default, the field keeps its prior value.
    if (hasDefault)
      m_defaultHandler = objectFileHelper.readInstruction(currentEnv);
  }

  /**
   * Same index layout as getChildInstruction: odd indexes after the shift are handlers. With a
   * default, index 0 becomes -1, and -1 % 2 is -1 in Java, so the default also counts as a body.
   */
  public boolean isChildInstructionBody(int i)
  {
    if (m_defaultHandler != null)
    {
      i--;
    }
    if (i % 2 != 0)
    {
      return true;
    }
    return false;
  }

  public IBinding[] getChildInstructionBindings(int i)
  {
    // Bodies introduce no bindings and get NO_BINDINGS; tests get null.
    return isChildInstructionBody(i) ? NO_BINDINGS : null;
  }

  /**
   * Handlers and the default are in tail position, which mirrors evaluate passing isTailExpression
   * only to them; tests never are.
   */
  public boolean isChildInstructionInTailPosition(int i)
  {
    if (m_defaultHandler != null)
    {
      i--;
    }
    if (i % 2 != 0)
    {
      return true;
    }
    return false;
  }

  /**
   * Assumes the reduced one-case form: only the first handler and the default are rechecked, and
   * tests are skipped.
   */
  public void typeCheckReduced(TypeEnvironment env, BindingEnvironment beenv, LinkedList prevLets)
  {
    m_cases[0].m_handler.typeCheckReduced(env, beenv, prevLets);
    if (m_defaultHandler != null)
      m_defaultHandler.typeCheckReduced(env, beenv, prevLets);
  }
}
