package com.ibm.xylem.instructions;

import org.apache.bcel.generic.BranchInstruction;
import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.Type;
import com.ibm.xylem.Binding;
import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.Function;
import com.ibm.xylem.IBinding;
import com.ibm.xylem.IDebuggerInterceptor;
import com.ibm.xylem.INewNameGenerator;
import com.ibm.xylem.ISpecialForm;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.NavigationUtilities;
import com.ibm.xylem.PrettyPrinter;
import com.ibm.xylem.ReadObjectFileHelper;
import com.ibm.xylem.ReductionHelper;
import com.ibm.xylem.TypeCheckException;
import com.ibm.xylem.TypeEnvironment;
import com.ibm.xylem.WriteObjectFileHelper;
import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.codegen.fcg.iface.FcgCodeGen;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgAttrs;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgInstructionList;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgVariable;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.interpreter.IStream;
import com.ibm.xylem.types.ICollectionType;
import com.ibm.xylem.types.TypeVariable;
import com.ibm.xylem.utils.XylemError;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

/**
 * Folds a stream into one value. The hint is the starting accumulator, and the body runs once per
 * element with the element binding set to that element and the hint binding set to the value
 * accumulated so far. The result is the last body value, or the hint itself when the stream is
 * empty. Children are numbered 0 source, 1 hint, 2 body.
 */
public class TestStreamInstruction extends Instruction implements ISpecialForm {
	protected Instruction m_body;
	protected Binding m_elementBinding;
	protected Instruction m_hint;
	protected Binding m_hintBinding;
	protected ICollectionType m_collectionType;
	protected Instruction m_source;

	/**
	 * The collection type must be non-null, because its element type is read immediately to type
	 * the element binding.
	 */
	public TestStreamInstruction(Instruction source, Instruction hint, Object elementName, Object hintName, Instruction body, ICollectionType t) {
		this(source, hint, elementName, hintName, body);
		m_collectionType = t;
		m_elementBinding.setType(t.getElementType());
	}

	public TestStreamInstruction(Instruction source, Instruction hint, Object elementName, Object hintName, Instruction body) {
		super();
		m_source = source;
		m_hint = hint;
		m_hintBinding = new Binding(hintName, this);
		m_body = body;
		m_elementBinding = new Binding(elementName, this);
	}
	
	/**
	 * Used before read() fills in the fields.
	 */
	public TestStreamInstruction() {
	}
	
	public Instruction getBody() {
		return m_body;
	}
	public void setBody(Instruction body) {
		m_body = body;
	}

	public Binding getElementBinding() {
		return m_elementBinding;
	}

	public Instruction getHint() {
		return m_hint;
	}
	public void setHint(Instruction hint) {
		m_hint = hint;
	}
	public Binding getHintBinding() {
		return m_hintBinding;
	}

	public Instruction getSource() {
		return m_source;
	}
	public void setSource(Instruction source) {
		m_source = source;
	}
	
	/**
	 * @see com.ibm.xylem.Instruction#getChildInstruction(int index)
	 */
	public Instruction getChildInstruction(int index) {
		switch (index) {
			case 0: return m_source;
			case 1: return m_hint;
			case 2: return m_body;
		}
		// Indices outside 0 to 2 have no child.
		return null;
	}
	
	/**
	 * @see com.ibm.xylem.Instruction#getChildInstructionCount()
	 */
	public int getChildInstructionCount() {
		return 3;
	}
	
	/**
	 * @see com.ibm.xylem.Instruction#setChildInstruction(int index, Instruction value)
	 */
	public void setChildInstruction(int index, Instruction value) {
		// Indices outside 0 to 2 are ignored.
		switch (index) {
			case 0: m_source = value; break;
			case 1: m_hint = value; break;
			case 2: m_body = value; break;
		}
	}
	
	public void generateCode(BCELCodeGenerationHelper helper, CodeGenerationTracker cgt, String optVariableName, InstructionHandle optDestinationHandle, InstructionListBuilder ilb) {
		BindingEnvironment bindingEnv = cgt.m_bindingEnvironment;
				
		// The source is cast to an identifier, so in this code path it must already be a plain
		// binding reference.
		cgt.generateFreeBindings(this, helper, ilb, ((IdentifierInstruction)m_source).getBinding(bindingEnv));
		
		// The accumulator register is filled with the hint before the loop starts. The body reads
		// it through the hint binding, and the final load returns it unchanged if no element is
		// seen.
		Type accumulatorType = cgt.resolveType(m_hint).getImplementationType(helper);
		int accumulatorRegister = cgt.allocateRegister(accumulatorType);
		cgt.generateConventionally(m_hint, helper, /*optVariableName*/null, ilb);
		ilb.appendStore(accumulatorType, accumulatorRegister);
		ArrayList breakHandles = new ArrayList(); //each element of this is a BranchInstruction
		
		
		// ((hint boolean (test (stream boolean f)(boolean h) (choose default : #false (f : h)))) body)
		// This matches the pattern (and (map f source) body).............
		boolean extractMoreBindings = false;
		// Detects the "and" shape: a choose whose default is #false and whose single case tests
		// the hint binding. Once the accumulator is false it can never become true again, so the
		// loop may stop as soon as it is false.
		if (m_body instanceof ChooseInstruction) {
			ChooseInstruction choose = (ChooseInstruction)m_body;
			if (LiteralInstruction.booleanFalseLiteral().equals(choose.getDefaultHandler())) {
				if (choose.m_cases.length == 1) {
					Instruction test = choose.m_cases[0].getTest();
					if (test instanceof IdentifierInstruction && ((IdentifierInstruction)test).getBinding(bindingEnv) == m_hintBinding) {
						extractMoreBindings = true;
						// optional shortcut when the hint is not #true: skip the loop if the initial hint is already false
						if (!m_hint.equals(LiteralInstruction.booleanTrueLiteral())) {
							cgt.generateConventionallyIntoRegister(m_source, helper, ilb);
							ilb.appendILoad(accumulatorRegister);
							breakHandles.add(ilb.appendIfeq()); //for a false hint, as soon as the first element fails we return false
						}
					}
				}
			}
		}


		ICollectionType.BCELLoopState state = m_collectionType.generateLoopStart(helper, m_source, cgt, ilb);
		int loopLocalsIndex = state.m_elementVar;
		// Bindings for the loop are registered on a cloned tracker so that the element and hint
		// registers do not leak into code generated after the loop.
		CodeGenerationTracker mark = cgt.cloneBranch();
		mark.registerExtantBinding(m_hintBinding, accumulatorRegister, accumulatorType);
		mark.registerExtantBinding(m_elementBinding, loopLocalsIndex, m_collectionType.getElementType().getImplementationType(helper));
		if (extractMoreBindings) {
			ilb.appendILoad(accumulatorRegister);
			// Tested at the top of every iteration. A false accumulator jumps straight to the
			// final load, so the remaining elements are never visited.
			breakHandles.add(ilb.appendIfeq()); //leave the loop as soon as the accumulated value is false
		}
			
		
		generateBodyWithFirstCaseShortcut(ilb, helper, mark, optVariableName, m_body, accumulatorRegister, accumulatorType, breakHandles);
		
		m_collectionType.generateLoopEnd(helper, state, cgt, ilb); 
				
		
		// Every break target is patched to this load. Normal and early exits therefore both yield
		// the accumulator register, which still holds the hint when the stream is empty.
		InstructionHandle ih = ilb.appendLoad(accumulatorType, accumulatorRegister);
		for(Iterator i = breakHandles.iterator(); i.hasNext();) {
			BranchInstruction branch = (BranchInstruction) i.next();
			branch.setTarget(ih);
		}
	}
	
	public FcgType generateCode(FcgCodeGen codeGen, CodeGenerationTracker cgt, String thingToTest, boolean recursiveCall, FcgInstructionList il) {
		BindingEnvironment bindingEnv = cgt.m_bindingEnvironment;
		
		cgt.generateFreeBindings(this, codeGen, il, null, false);
		
		String localAccumulatorVar = codeGen.generateNewLocalVariableName(thingToTest);
		cgt.generateConventionally(m_hint, codeGen, il);
		FcgVariable loopResultVar = il.defineVar(FcgAttrs.NONE, cgt.resolveType(this).getFCGType(codeGen), localAccumulatorVar, true);
		
		// ((hint boolean (test (stream boolean f)(boolean h) (choose default : #false (f : h)))) body)
		// This matches the pattern (and (map f source) body).............
		boolean extractMoreBindings = false;
		if (m_body instanceof ChooseInstruction) {
			ChooseInstruction choose = (ChooseInstruction)m_body;
			if (LiteralInstruction.booleanFalseLiteral().equals(choose.getDefaultHandler())) {
				if (choose.m_cases.length == 1) {
					Instruction test = choose.m_cases[0].getTest();
					if (test instanceof IdentifierInstruction && ((IdentifierInstruction)test).getBinding(bindingEnv) == m_hintBinding) {
						extractMoreBindings = true;
						// the generated code only loops while the accumulated value is true
						// and breaks on the first false.
						il.loadVar(loopResultVar);
						// This if wraps the whole loop and is closed only after generateLoopEnd.
						// Moving either end would unbalance the generated blocks.
						il.beginIf();
					}
				}
			}
		}

		FcgVariable indexVar = m_collectionType.generateLoopStart(codeGen, il, m_source, m_collectionType.getElementType().getFCGType(codeGen), cgt);
		CodeGenerationTracker mark = cgt.cloneBranch();
		mark.registerExtantBinding(m_hintBinding, localAccumulatorVar);
		mark.registerExtantBinding(m_elementBinding, indexVar.getName());
		if (extractMoreBindings) {
			il.loadVar(loopResultVar);
			// The accumulator is negated so that a false value leaves the loop before the body
			// runs.
			il.unaryOperationExpr(FcgInstructionList.OP_LOGICAL_NOT);
			il.beginIf();
			il.breakFromLoop();
			il.endIf();
		}
			
		
		generateBodyWithFirstCaseShortcut(codeGen, mark, thingToTest, false, m_body, loopResultVar, il);
		
		m_collectionType.generateLoopEnd(il, indexVar);
		
		if (extractMoreBindings) {
			il.endIf();
		}
		
		return il.loadVar(loopResultVar);
	}
	
	public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper codeGen, CodeGenerationTracker cgt, String thingToTest, boolean recursiveCall) {
		BindingEnvironment bindingEnv = cgt.m_bindingEnvironment;
		
		cgt.generateFreeBindings(this, codeGen);
		
		String localAccumulatorVar = codeGen.generateNewLocalVariableName(thingToTest);	
		// The variable is only declared here. It is assigned from the hint expression once that
		// expression's code has been emitted.
		codeGen.append(cgt.resolveType(this).getImplementationName(codeGen) + " " + localAccumulatorVar + ";\n"); // initialization is implicit in next line
		String initExpr = cgt.generateConventionally(m_hint, codeGen);
		codeGen.append(localAccumulatorVar + " = " + initExpr + ";\n");
		
		// ((hint boolean (test (stream boolean f)(boolean h) (choose default : #false (f : h)))) body)
		// This matches the pattern (and (map f source) body).............
		boolean extractMoreBindings = false;
		if (m_body instanceof ChooseInstruction) {
			ChooseInstruction choose = (ChooseInstruction)m_body;
			if (LiteralInstruction.booleanFalseLiteral().equals(choose.getDefaultHandler())) {
				if (choose.m_cases.length == 1) {
					Instruction test = choose.m_cases[0].getTest();
					if (test instanceof IdentifierInstruction && ((IdentifierInstruction)test).getBinding(bindingEnv) == m_hintBinding) {
						extractMoreBindings = true;
						// the generated code only loops while the accumulated value is true
						// and breaks on the first false.
						codeGen.append("if (" + localAccumulatorVar + ") {\n");
					}
				}
			}
		}

		String elementVar = codeGen.generateNewLocalVariableName();
		String streamState = m_collectionType.generateDataFlowLoopStart(codeGen, m_source, elementVar, cgt);
		CodeGenerationTracker mark = cgt.cloneBranch();
		mark.registerExtantBinding(m_hintBinding, localAccumulatorVar);
		mark.registerExtantBinding(m_elementBinding, elementVar);
		if (extractMoreBindings) {
			// Breaks before the body once the accumulator has turned false.
			codeGen.append("if (!" + localAccumulatorVar + ") break;\n");
		}
			
		
		generateBodyWithFirstCaseShortcut(codeGen, mark, thingToTest, false, m_body, localAccumulatorVar);
		
		m_collectionType.generateDataFlowLoopEnd(codeGen, streamState, elementVar, cgt);
		
		if (extractMoreBindings) {
			codeGen.append("}\n");
		}
		
		return localAccumulatorVar;
	}
	
	/*
	The TestStreamInstruction is reduced, so the body has multiple forms.
	This ambiguous form:    ((hint boolean (test (stream boolean f)(boolean h) body)) source)
	is reduced to the form like one of these:
	
	(test h:boolean ->  boolean
		(s:(stream boolean) a:boolean)
		(source (function (c:char)
			(let (f:boolean (apply f$0 (c)))
				(choose default : #default #false
				(f:boolean
				 	(h)))))
			a)
		x)
	
	(test h:boolean ->  boolean
		(s:(stream boolean) a:boolean)
		(source (function (c:char) (apply f$0 (c))) a)
		(second (new-pair f:boolean f:boolean))
	)
	
	(test h:boolean ->  boolean
		(s:(stream boolean) a:boolean)
		(source (function (c:char) (car a)) a)
		f)
	
 
	But the data-flow and other code generation approaches do not care about the distinctions among the body for this one instruction;
	they simply make the generic assumption that the body performs the equivalent of a boolean "and" operation on each element. 
	So, these cases should all generate equivalent code as each other and as the original instruction shown at the top of this comment.
	*/
	public void generateBodyWithFirstCaseShortcut(DataFlowCodeGenerationHelper codeGen, CodeGenerationTracker cgt, String thingToTest, boolean recursiveCall, Instruction body, String targetVariable) {
		BindingEnvironment bindingEnv = cgt.m_bindingEnvironment;
		Instruction b = body;
		// A leading let is stepped over so that a choose inside it can still match the shortcut.
		if (b instanceof LetInstruction) {
			b = ((LetInstruction)b).skipLetCodegen(cgt);
		}
		if (b instanceof ChooseInstruction) {
			ChooseInstruction choose = (ChooseInstruction)b;
			if (choose.m_cases.length >= 1) {
				// in the generic case, we generate the when-clause tests of a choose as a series of deeply nested ifs with the else clauses 
				// when we can eliminate ifs, the code runs faster but we only do this when the free bindings are clear
				if (choose.m_cases.length > 1) throw new XylemError("ERR_SYSTEM", "reduced chose should only have one case");
				Instruction caseBody = choose.m_cases[0].getHandler();
				// if the case handler is the hint binding itself, a true test ends the loop;
				// we wrap the test-expr in an "if" and put the default handler in the else (subcase).
				if (caseBody instanceof IdentifierInstruction && ((IdentifierInstruction)caseBody).getBinding(bindingEnv) == m_hintBinding) {
					Instruction caseTest = choose.m_cases[0].getTest();
					// The test may only break the loop when it does not depend on the current
					// element. Otherwise the choose is generated in the ordinary way.
					if (!NavigationUtilities.resolveFreeBindingsForReducedExpression(caseTest, body, bindingEnv).contains(m_elementBinding)) {
						// only do this if the free bindings of the test does not include the element binding!
						String conditionVar = cgt.generateConventionally(caseTest, codeGen);
						 codeGen.append("if (" + conditionVar + ") {\n");
						 codeGen.append("  //test-stream shortcut\n");
						 codeGen.append("  break;\n");
						 codeGen.append("} else {\n");
						 if (choose.getDefaultHandler() != null ) {
							// The default handler may itself be a single-case choose, so the
							// recursion flattens a chain of them. The innermost fallback assigns
							// the target variable.
							generateBodyWithFirstCaseShortcut(codeGen, cgt, thingToTest, recursiveCall, choose.getDefaultHandler(), targetVariable);
						 } else {
							 // With no default handler, a false test has no value to produce, so
							 // the generated code throws instead.
							 codeGen.append("throw new RuntimeException(\"Should never reach in short-cicuited choose \");\n");
						 }
						 codeGen.append("}\n");
						// Returns so the choose is not generated a second time by the fallback
						// below.
						return;
					}
				}
			}
		}			
		//the body did not match any of the special cases so just use the default code generation behavior 
		String bodyVar = b.generateCodeBasedOnDataFlow(codeGen, cgt.cloneBranch(), /*thingToTest*/null, recursiveCall);
		// Fallback: whatever the body evaluates to becomes the new accumulator value.
		codeGen.append(targetVariable + " = " + bodyVar + ";\n");
	}
	
	/*
	The TestStreamInstruction is reduced, so the body has multiple forms.
	This ambiguous form:    ((hint boolean (test (stream boolean f)(boolean h) body)) source)
	is reduced to the form like one of these:
	
	(test h:boolean ->  boolean
		(s:(stream boolean) a:boolean)
		(source (function (c:char)
			(let (f:boolean (apply f$0 (c)))
				(choose default : #default #false
				(f:boolean
				 	(h)))))
			a)
		x)
	
	(test h:boolean ->  boolean
		(s:(stream boolean) a:boolean)
		(source (function (c:char) (apply f$0 (c))) a)
		(second (new-pair f:boolean f:boolean))
	)
	
	(test h:boolean ->  boolean
		(s:(stream boolean) a:boolean)
		(source (function (c:char) (car a)) a)
		f)
	
 
	But the other code generation approaches do not care about the distinctions among the body for this one instruction,
	they simply make the generic assumption that the body performs the equivalent of a boolean "and" operation on each element. 
	So, these cases should all generate equivalent code as each other and as the original instruction shown at the top of this comment.
	*/
	public void generateBodyWithFirstCaseShortcut(FcgCodeGen codeGen, CodeGenerationTracker cgt, String thingToTest, boolean recursiveCall, Instruction body, FcgVariable targetVariable, FcgInstructionList il) {
		BindingEnvironment bindingEnv = cgt.m_bindingEnvironment;
		Instruction b = body;
		if (b instanceof LetInstruction) {
			b = ((LetInstruction)b).skipLetCodegen(cgt);
		}
		if (b instanceof ChooseInstruction) {
			ChooseInstruction choose = (ChooseInstruction)b;
			if (choose.m_cases.length >= 1) {
				// in the generic case, we generate the when-clause tests of a choose as a series of deeply nested ifs with the else clauses 
				// when we can eliminate ifs, the code runs faster but we only do this when the free bindings are clear
				if (choose.m_cases.length > 1) throw new XylemError("ERR_SYSTEM", "reduced choose should only have one case");
				Instruction caseBody = choose.m_cases[0].getHandler();
				// if the case handler is the hint binding itself, a true test ends the loop;
				// we wrap the test-expr in an "if" and put the default handler in the else (subcase).
				if (caseBody instanceof IdentifierInstruction && ((IdentifierInstruction)caseBody).getBinding(bindingEnv) == m_hintBinding) {
					Instruction caseTest = choose.m_cases[0].getTest();
					if (!NavigationUtilities.resolveFreeBindingsForReducedExpression(caseTest, body, bindingEnv).contains(m_elementBinding)) {
						// only do this if the free bindings of the test does not include the element binding!
						cgt.generateConventionally(caseTest, codeGen, il);
						il.beginIf();
						 il.breakFromLoop();
						 il.beginElse();
						 if (choose.getDefaultHandler() != null ) {
							generateBodyWithFirstCaseShortcut(codeGen, cgt, thingToTest, recursiveCall, choose.getDefaultHandler(), targetVariable, il);
						 }
						 il.endIf();
					}
				}
			}
		}			
		// the whole body is also generated with the default code generation behavior
		b.generateCode(codeGen, cgt.cloneBranch(), /*thingToTest*/null, recursiveCall, il);
		il.storeVarStmt(targetVariable);
	}
	
	public void generateBodyWithFirstCaseShortcut(InstructionListBuilder ilb, BCELCodeGenerationHelper helper, CodeGenerationTracker cgt, String optVariableName, Instruction body, int accumulatorRegister, Type accumulatorType, ArrayList breakHandles) {
		BindingEnvironment bindingEnv = cgt.m_bindingEnvironment;
		Instruction b = body;
		if (b instanceof LetInstruction) {
			b = ((LetInstruction)b).skipLetCodegen(cgt);
		}
		if (b instanceof ChooseInstruction) {
			ChooseInstruction choose = (ChooseInstruction)b;
			if (choose.m_cases.length >= 1) {
				// in the generic case, we generate the when-clause tests of a choose as a series of deeply nested ifs with the else clauses 
				// when we can eliminate ifs, the code runs faster but we only do this when the free bindings are clear
				if (choose.m_cases.length > 1) throw new XylemError("ERR_SYSTEM", "reduced chose should only have one case");
				Instruction caseBody = choose.m_cases[0].getHandler();
				// if the case handler is the hint binding itself, a true test ends the loop
				// and the default handler becomes the body.
				if (caseBody instanceof IdentifierInstruction && ((IdentifierInstruction)caseBody).getBinding(bindingEnv) == m_hintBinding) {
					Instruction caseTest = choose.m_cases[0].getTest();
					if (!NavigationUtilities.resolveFreeBindingsForReducedExpression(caseTest, body, bindingEnv).contains(m_elementBinding)) {
						// only do this if the free bindings of the test does not include the element binding!
						cgt.generateConventionally(caseTest, helper, null, ilb);
						// A true test jumps to the final load, so the accumulator keeps its
						// previous value.
						breakHandles.add(ilb.appendIfne()); //a true test result leaves the loop
						 if (choose.getDefaultHandler() != null ) {
							generateBodyWithFirstCaseShortcut(ilb, helper, cgt, optVariableName, choose.getDefaultHandler(), accumulatorRegister, accumulatorType, breakHandles);
						 } else {
							 ilb.appendThrowRuntimeSystemError("Should never reach in short-cicuited choose");
						 }
						// Returns so the choose is not also generated by the fallback below.
						return;
					}
				}
			}
		}			
		//the body did not match any of the special cases so just use the default code generation behavior 
		b.generateCode(helper, cgt.cloneBranch(), /*optVariableName*/null, null, ilb);
		// Fallback: the body's value replaces the accumulator for the next iteration.
		ilb.appendStore(accumulatorType, accumulatorRegister);
	}


	
	public Instruction cloneShallow() {
		// Children are shared, not cloned. A type-variable element type marks the reduced form,
		// which is rebuilt without a collection type.
		if (m_elementBinding.getBindingType() instanceof TypeVariable) {
			return new TestStreamInstruction(m_source, m_hint, m_elementBinding.getName(), m_hintBinding.getName(), m_body);
		} else {
			return new TestStreamInstruction(m_source, m_hint, m_elementBinding.getName(), m_hintBinding.getName(), m_body, m_collectionType);
		}
	}
	
	
	public Instruction cloneWithoutTypeInformation() {
		if (m_elementBinding.getBindingType() instanceof TypeVariable) {
			// Same as cloneShallow, except that every child is cloned without type information.
			return new TestStreamInstruction(m_source.cloneWithoutTypeInformation(), m_hint.cloneWithoutTypeInformation(), m_elementBinding.getName(), m_hintBinding.getName(), m_body.cloneWithoutTypeInformation());
		} else {
			return new TestStreamInstruction(m_source.cloneWithoutTypeInformation(), m_hint.cloneWithoutTypeInformation(), m_elementBinding.getName(), m_hintBinding.getName(), m_body.cloneWithoutTypeInformation(), m_collectionType);
		}
	}
	
	/**
	 * @see com.ibm.xylem.Instruction#generateReducedForm(ReductionHelper, Instruction[], BindingEnvironment)
	 */
	public void generateReducedForm(ReductionHelper reductionHelper, Instruction[] currInstr, BindingEnvironment bindingEnv) {
		// Source and hint are reduced in the outer context. Only the body is reduced with a helper
		// that also knows the element and hint bindings.
		m_source = reductionHelper.reduceToBasicInstruction(currInstr, m_source, bindingEnv);
		m_hint = reductionHelper.reduceToBasicInstruction(currInstr, m_hint, bindingEnv);
		// Reduce the body with a cloned helper that knows the element and hint bindings.
		ReductionHelper newBindingTypeContext = (ReductionHelper) reductionHelper.clone();
		newBindingTypeContext.upgradeBinding(m_elementBinding);
		newBindingTypeContext.upgradeBinding(m_hintBinding);
		bindingEnv.setVariableBinding(m_elementBinding);
		bindingEnv.setVariableBinding(m_hintBinding);
		m_body = newBindingTypeContext.reduce(m_body, bindingEnv);
		// The collection type is taken from the reduced source. The element binding's type is then
		// set from it.
		m_collectionType = (ICollectionType) m_source.getType(reductionHelper.m_typeEnvironment, bindingEnv).resolveType(reductionHelper.m_typeEnvironment);
		m_elementBinding.setType(m_collectionType.getElementType());
		
		this.m_bindingEnvironment = null;
		// The reduced instruction replaces itself in place through the out parameter.
		currInstr[0] = this;
	}
	
	public com.ibm.xylem.Type typeCheck(TypeEnvironment env, BindingEnvironment bindingEnv, LinkedList errors) throws TypeCheckException{
		super.doDefaultTypeCheck(env, bindingEnv, errors);
		BindingEnvironment newBindingEnv = new BindingEnvironment(bindingEnv);
		
		newBindingEnv.setVariableBinding(m_elementBinding);
		// The hint expression is checked in the outer environment, so it cannot refer to the
		// element or hint bindings. Only the body sees them, through newBindingEnv.
		m_hintBinding.setType(m_hint.typeCheck(env, bindingEnv, errors));
		m_hintBinding.setTypeEnvironment(env);
		newBindingEnv.setVariableBinding(m_hintBinding);
		
		// A type-variable element type marks the reduced form. In that case the collection type is
		// rebuilt from the element type.
		if (m_elementBinding.getBindingType() instanceof TypeVariable) {
			// The binding is being checked from the reduced form so reconstitute the type from the binding's type (aka, the element type)
			//the stream type does not always have a typeParameter, so you can't simply call m_collectionType.getElementType(); instead use the unary type
			m_collectionType = m_elementBinding.getBindingType().getStreamType();
		}
		env.unify((com.ibm.xylem.Type) m_collectionType, m_source.typeCheck(env, bindingEnv, errors), this);
		new TypeVariable();
		com.ibm.xylem.Type bodyType = m_body.typeCheck(env, newBindingEnv, errors);
		// The body's type must equal the hint's type, because each body result is fed back in as
		// the next hint value. For the same reason the whole instruction has the body's type.
		env.unify(bodyType, m_hintBinding.getBindingType(), this);
		return setCachedType(bodyType);
	}
	
	public com.ibm.xylem.Type getType(TypeEnvironment env, BindingEnvironment be){
		return m_body.getType(env, be);
	}
	
	public Object evaluate(Environment env, Function debuggerCurrentFunction, IDebuggerInterceptor interceptor, boolean isGlobal) {
		if (null != interceptor) {
			interceptor.enter(this, env, debuggerCurrentFunction);
		}
		IStream stream = (IStream) m_source.evaluate(env, debuggerCurrentFunction, interceptor, false);
		Object hint = m_hint.evaluate(env, debuggerCurrentFunction, interceptor, false);
		
		Object result = null;
		Iterator streamIter = stream.iterator();
		// Earlier values of both bindings are saved here and restored after the loop, so nested or
		// recursive uses see their own values again.
		Object oldElementBinding = env.lookupBinding(m_elementBinding);
		Object oldValueOfHintBinding = env.lookupBinding(m_hintBinding);
		while (streamIter.hasNext()) {
			env.bind(m_elementBinding, streamIter.next());
			// The hint binding is rebound on each iteration to the result of the previous body
			// evaluation. The interpreter has no early exit and evaluates every element.
			env.bind(m_hintBinding, hint); // on each iteration, the value bound to the hint is the accumulated result
			hint = m_body.evaluate(env, debuggerCurrentFunction, interceptor, false);
		}
		env.bind(m_elementBinding, oldElementBinding);
		env.bind(m_hintBinding, oldValueOfHintBinding);
		result = hint;
		return Debugger.leave(interceptor, this, env, debuggerCurrentFunction, result);
	}
	
	public void toString(PrettyPrinter printer, int indent) {
		printer.newline();
		if (m_elementBinding.getBindingType() instanceof TypeVariable) {
			// The reduced form has no collection type, so only the bare form name is printed.
			printer.printFormOpen("test-stream", indent); // the collection type is not printed for the reduced form
		} else {
			printer.printFormOpen("test-stream" + "@" + ((com.ibm.xylem.Type) m_collectionType).prettyPrint(), indent);
		}
		m_source.toString(printer, indent + 1);
		m_hint.toString(printer, indent + 1);
		printer.printIdentifier(m_elementBinding.getName(), indent + 1);
		printer.printIdentifier(m_hintBinding.getName(), indent + 1);
		m_body.toString(printer, indent + 1);
		printer.print(")");
	}

	/**
	 * The element and hint bindings are introduced here, so they are not free in this instruction.
	 */
	public void accumulateNonLiteralFreeBindings(Set set, BindingEnvironment bindingEnv) {
		super.accumulateNonLiteralFreeBindings(set, bindingEnv);
		set.remove(m_elementBinding);
		set.remove(m_hintBinding);
	}
	
	public void typeCheckReduced(TypeEnvironment env, BindingEnvironment bindingEnv, LinkedList errors) {
		bindingEnv.setVariableBinding(m_elementBinding);
		bindingEnv.setVariableBinding(m_hintBinding);
		m_hintBinding.setType(m_hint.getType(env, bindingEnv));
		// Only filled in when absent. A source whose type is not a collection type is an error.
		if (m_collectionType == null) {
			com.ibm.xylem.Type sourceType = m_source.getType(env, bindingEnv);
			if (sourceType instanceof ICollectionType) {
				m_collectionType = (ICollectionType) sourceType;
			} else {
				throw new XylemError("ERR_SYSTEM", "? in " + this); 
			}
		}
		m_elementBinding.setType(m_collectionType.getElementType());
		super.typeCheckReduced(env, bindingEnv, errors);
	}

	/**
	 * The element and hint bindings are introduced here, so they are not free in this instruction.
	 */
	public void accumulateFreeBindings(Set freeBindings, BindingEnvironment currBindingEnv) {
		super.accumulateFreeBindings(freeBindings, currBindingEnv);
		freeBindings.remove(m_elementBinding);
		freeBindings.remove(m_hintBinding);
	}
	
	public Instruction assignNewNames(Map translationTable, INewNameGenerator nng) {
		// Fresh names go into the table before any child is renamed, so references in the body map
		// to the new bindings.
		Object elementName = nng.getNewName();
		translationTable.put(m_elementBinding.getName(), new IdentifierInstruction(elementName));
		Object hintName = nng.getNewName();
		translationTable.put(m_hintBinding.getName(), new IdentifierInstruction(hintName));

		// The reduced form is rebuilt without a collection type, as in cloneShallow.
		if (m_elementBinding.getBindingType() instanceof TypeVariable) {
			return new TestStreamInstruction(m_source.assignNewNames(translationTable, nng), m_hint.assignNewNames(translationTable, nng), elementName, hintName, m_body
					.assignNewNames(translationTable, nng));
		} else {
			return new TestStreamInstruction(m_source.assignNewNames(translationTable, nng), m_hint.assignNewNames(translationTable, nng), elementName, hintName, m_body
					.assignNewNames(translationTable, nng), m_collectionType);
		}
	}
	
	/**
	 * Field order must match write(): source, hint, element name, hint name, body, type.
	 */
	public void read(ReadObjectFileHelper reader, BindingEnvironment bindingEnv) throws Exception {
		m_source = reader.readInstruction(bindingEnv);
		m_hint = reader.readInstruction(bindingEnv);
		m_elementBinding = new Binding(reader.readBindingName(), this);
		m_hintBinding = new Binding(reader.readBindingName(), this);
		m_body = reader.readInstruction(bindingEnv);
		m_collectionType = (ICollectionType) reader.readType();
		// A stored collection type may be null. The element binding then keeps whatever type
		// Binding gave it.
		if (m_collectionType != null) {
			m_elementBinding.setType(m_collectionType.getElementType());
		}
	}
	
	public void write(WriteObjectFileHelper writer) throws IOException {
		writer.writeInstruction(m_source);
		writer.writeInstruction(m_hint);
		writer.writeBindingName(m_elementBinding.getName());
		writer.writeBindingName(m_hintBinding.getName());
		writer.writeInstruction(m_body);
		writer.writeType((com.ibm.xylem.Type) m_collectionType);
	}


	/** override ISpecialForm to handle how the collection type param is defined*/
	public int getTypeParameterCount() {
		// The type parameter exists only when the collection type is known, so this reports 0 or
		// 1.
		return m_collectionType == null ? 0 : 1;
	}

	/** override ISpecialForm to handle how the collection type param is defined*/
	public com.ibm.xylem.Type getTypeParameter(int index) {
		if (index == 0) {
			return (com.ibm.xylem.Type)m_collectionType;
		} else {
			return null;
		}
	}

	/** override ISpecialForm to handle how the collection type param is defined*/
	public void setTypeParameter(int index, com.ibm.xylem.Type type) {
		if (index == 0) {
			m_collectionType = (ICollectionType)type;
		} else {
			return;
		}
	}

	public ICollectionType getCollectionType() {
		return m_collectionType;
	}

	public boolean isChildInstructionBody(int indexChildInstruction) {
		return indexChildInstruction == 2;
	}

	public IBinding[] getChildInstructionBindings(int indexChildInstruction) {
		// Only the body (index 2) sees new bindings, the hint binding first and then the element
		// binding.
		return indexChildInstruction == 2 ? new Binding[] { m_hintBinding, m_elementBinding } : null;
	}

	/**
	 * The body's value is stored back into the accumulator and the loop continues, so the body is
	 * never a tail call.
	 */
	public boolean isChildInstructionInTailPosition(int index) {
		return false;
	}
}
