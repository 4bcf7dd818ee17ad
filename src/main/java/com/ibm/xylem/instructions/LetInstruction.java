/*
 * Represents a let binding of a name to a value over a body, where the body may itself be another
 * let, so that lets form a chain ending in a non-let instruction. Nearly every method walks that
 * chain in a loop instead of recursing into each nested let, handling each link's value in order
 * from outermost to innermost before the final body. The code-generation methods register every
 * link's binding with the CodeGenerationTracker and then hand generation to the final body,
 * casting it to the matching stream interface where needed. The cloning, renaming and reduction
 * methods rebuild or convert the chain link by link in the same outer-to-inner order.
 */
package com.ibm.xylem.instructions;

import org.apache.bcel.generic.InstructionHandle;
import com.ibm.xylem.Binding;
import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.IBinding;
import com.ibm.xylem.INewNameGenerator;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.PrettyPrinter;
import com.ibm.xylem.ReductionHelper;
import com.ibm.xylem.TypeEnvironment;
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
import com.ibm.xylem.codegen.fcg.iface.FcgCodeGen;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgInstructionList;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;
import com.ibm.xylem.optimizers.partialeval.LetChainManager;
import com.ibm.xylem.types.StreamType;

import java.util.Map;
import java.util.Set;

/**
 * This class models a "Let" instruction.
 */
public final
class LetInstruction extends LetBaseInstruction implements IStreamOptimizationInstruction, IStreamInADTOptimizationInstruction
{
    public boolean m_inUse = false;
    public LetInstruction m_parent = null;
    public LetChainManager m_lcm = null;

    /**
     * Construct a new LetInstruction.
     */
    public LetInstruction()
    {
        super();
    }

    /**
     * Construct a new LetInstruction with the specified values.
     */
    public LetInstruction(Object name, Instruction value, Instruction body)
    {
        super(name, value, body);
    }

    /**
     * Clone this chain of LetInstructions without type information.
     */
    public Instruction cloneWithoutTypeInformation()
    {
        // Delegates to the static helper, which clones the whole chain in one loop rather than
        // through each nested let's own clone.
        return cloneWithoutTypeInformation2(this);
    }

    /**
     * Clone the given chain of LetInstructions, and its final body, without
     * type information.
     */
    public static Instruction cloneWithoutTypeInformation2(LetInstruction originalLet)
    {
        // cloneShallow gives a new let that still shares the original value and body, so each
        // shared reference is replaced below and the original chain is left untouched. For Let a
        // (Let b X): A' gets a cloned value; then b is shallow-cloned into B', A'.body becomes B',
        // B' gets a cloned value, and X is cloned last.
        LetInstruction firstLetClone = (LetInstruction) originalLet.cloneShallow();
        LetInstruction lastLetClone = firstLetClone;

        // Clone the chain of LetInstructions without type information
        lastLetClone.m_value = lastLetClone.m_value.cloneWithoutTypeInformation();
        while (lastLetClone.getBody() instanceof LetInstruction)
        {
            lastLetClone.setBody(lastLetClone.getBody().cloneShallow());
            lastLetClone = (LetInstruction) lastLetClone.getBody();
            lastLetClone.setValue(lastLetClone.getValue().cloneWithoutTypeInformation());
        }
        // The loop stops at the first non-let body, which is cloned without type information and
        // attached to the last cloned link.
        lastLetClone.setBody(lastLetClone.getBody().cloneWithoutTypeInformation());

        return firstLetClone;
    }

    /**
     * Clone a new Instruction with the specified children.
     */
    public Instruction cloneWithoutTypeInformation(Object name, Instruction value, Instruction body)
    {
        return new LetInstruction(name, value, body);
    }

    /**
     * Clone a shallow LetInstruction.
     */
    public Instruction cloneShallow()
    {
        // Shares the value and body instances with this let, so a caller must replace them before
        // changing either one through the clone.
        return new LetInstruction(this.getName(), this.m_value, this.m_body);
    }

    /**
     * Generate a String representation of the form <i>Let &lt;name&gt;</i>.
     */
    public String innerToString()
    {
        return new StringBuffer().append("Let ").append(this.getName()).toString();
    }

    /**
     * Generate Java code based on data flow analysis information.
     * 
     */
    public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper codeGenHelper, CodeGenerationTracker codeGenTracker, String filterName, boolean inlineInstructions)
    {
        // Walks the chain, registering each link's binding in order, and only generates code for
        // the final non-let body, so no let produces code of its own here.
        LetInstruction letInstr = this;

        while (true)
        {
            codeGenTracker.registerBinding(letInstr, letInstr.m_value);

            if (letInstr.m_body instanceof LetInstruction)
            {
                letInstr = (LetInstruction) letInstr.m_body;
                continue;
            }

            // The final body receives null as its filter name, not the filterName passed to this
            // method.
            return letInstr.m_body.generateCodeBasedOnDataFlow(codeGenHelper, codeGenTracker, null, inlineInstructions);
        }
    }

    /**
     * Generate FCG code.
     */
    public FcgType generateCode(FcgCodeGen codeGen, CodeGenerationTracker codeGenTracker, String filterName, boolean execute, FcgInstructionList body)
    {
        LetInstruction letInstr = this;

        // Registers every link except the last inside the loop; the last link's binding is
        // registered after the loop, so each link is registered once, in outer-to-inner order.
        while (letInstr.m_body instanceof LetInstruction)
        {
            codeGenTracker.registerBinding(letInstr, letInstr.m_value);
            letInstr = (LetInstruction) letInstr.m_body;
        }

        codeGenTracker.registerBinding(letInstr, letInstr.m_value);
        return letInstr.m_body.generateCode(codeGen, codeGenTracker, null, execute, body);
    }

    /**
     * Generate BCEL code.
     */
    public void generateCode(BCELCodeGenerationHelper codeGenHelper, CodeGenerationTracker codeGenTracker, String filterName, InstructionHandle handle, InstructionListBuilder builder)
    {
        LetInstruction letInstr = this;

        while (letInstr.m_body instanceof LetInstruction)
        {
            codeGenTracker.registerBinding(letInstr, letInstr.m_value);
            letInstr = (LetInstruction) letInstr.m_body;
        }

        codeGenTracker.registerBinding(letInstr, letInstr.m_value);
        // Unlike the data-flow and FCG variants, this BCEL variant passes the incoming filterName
        // on to the final body.
        letInstr.m_body.generateCode(codeGenHelper, codeGenTracker, filterName, handle, builder);
    }

    /**
     * Skip all LetInstructions of this chain, registering the binding of each
     * of their values with the tracker, and return the first Instruction that
     * is not a LetInstruction.
     */
    public Instruction skipLetCodegen(CodeGenerationTracker codeGenTracker)
    {
        // Assumes this instruction is the start of the chain: the do-while casts on its first
        // pass. For Let a (Let b X) it registers a, then b, and returns X.
        Instruction body = this;

        do
        {
            LetInstruction letInstruction = (LetInstruction) body;
            codeGenTracker.registerBinding(letInstruction, letInstruction.m_value);
            body = letInstruction.m_body;
        }
        while (body instanceof LetInstruction);

        return body;
    }

    //
    // The following four methods implement the
    // IStreamInADTOptimizationInstruction interface
    //

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.xylem.codegen.IStreamInADTOptimizationInstruction#generateCodeBasedOnDataFlow(com.ibm.xylem.codegen.DataFlowCodeGenerationHelper,
     *      java.lang.String, com.ibm.xylem.Binding,
     *      com.ibm.xylem.codegen.CodeGenerationTracker, boolean, boolean)
     */
    public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper codeGenHelper, String streamName, Binding loopIndexOrBinding, CodeGenerationTracker codeGenTracker, boolean treeFilterReactive, boolean allowTypeSpecializedCode)
    {
        LetInstruction letInstruction = this;

        while (letInstruction.m_body instanceof LetInstruction)
        {
            codeGenTracker.registerBinding(letInstruction, letInstruction.m_value);
            letInstruction = (LetInstruction) letInstruction.m_body;
        }

        codeGenTracker.registerBinding(letInstruction, letInstruction.m_value);

        // The final body must implement IStreamInADTOptimizationInstruction; any other body makes
        // this cast throw ClassCastException.
        IStreamInADTOptimizationInstruction streamOperatorInstruction = (IStreamInADTOptimizationInstruction) letInstruction.m_body;
        return streamOperatorInstruction.generateCodeBasedOnDataFlow(codeGenHelper, streamName, loopIndexOrBinding, codeGenTracker, treeFilterReactive, allowTypeSpecializedCode);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.xylem.codegen.IStreamInADTOptimizationInstruction#generateCode(com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper,
     *      int[], com.ibm.xylem.Binding, com.ibm.xylem.codegen.CodeGenerationTracker,
     *      boolean, org.apache.bcel.generic.InstructionHandle, com.ibm.xylem.codegen.bcel.InstructionListBuilder)
     */
    public void generateCode(BCELCodeGenerationHelper codeGenHelper, int[] locals, Binding loopIndexOrBinding, CodeGenerationTracker codeGenTracker, boolean treeFilterReactive, InstructionHandle handle, InstructionListBuilder builder)
    {
        LetInstruction letInstr = this;

        while (letInstr.m_body instanceof LetInstruction)
        {
            codeGenTracker.registerBinding(letInstr, letInstr.m_value);
            letInstr = (LetInstruction) letInstr.m_body;
        }

        codeGenTracker.registerBinding(letInstr, letInstr.m_value);
        // Same precondition as the data-flow variant: the chain must end in an
        // IStreamInADTOptimizationInstruction or the cast fails.
        IStreamInADTOptimizationInstruction streamOpInstr = (IStreamInADTOptimizationInstruction) letInstr.m_body;
        streamOpInstr.generateCode(codeGenHelper, locals, loopIndexOrBinding, codeGenTracker, treeFilterReactive, handle, builder);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.ibm.xylem.codegen.IStreamInADTOptimizationInstruction#canGenerateObjectless(com.ibm.xylem.TypeEnvironment)
     */
    public boolean canGenerateObjectless(TypeEnvironment typeEnv)
    {
        // Only inspects the chain, registering no bindings, and answers for the final body. A
        // final body that does not implement the stream-in-ADT interface yields false rather than
        // a cast failure.
        Instruction lastBody = m_body;
        while (lastBody instanceof LetInstruction)
            lastBody = ((LetInstruction)lastBody).m_body;

        if (lastBody instanceof IStreamInADTOptimizationInstruction)
        {
            IStreamInADTOptimizationInstruction sioInstr = (IStreamInADTOptimizationInstruction)lastBody;
            return sioInstr.canGenerateObjectless(typeEnv);
        }

        return false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.xylem.codegen.IStreamInADTOptimizationInstruction#generateCode(com.ibm.xylem.codegen.fcg.iface.FcgCodeGen,
     *      com.ibm.xylem.codegen.fcg.ifacecore.FcgInstructionList,
     *      java.lang.String, com.ibm.xylem.Binding,
     *      com.ibm.xylem.codegen.CodeGenerationTracker, boolean, boolean)
     */
    public FcgType generateCode(FcgCodeGen codegen, FcgInstructionList body, String filterName, Binding loopIndexOrBinding, CodeGenerationTracker codeGenTracker, boolean execute, boolean generateObjectless)
    {
        LetInstruction letInstruction = this;

        while (letInstruction.m_body instanceof LetInstruction)
        {
            codeGenTracker.registerBinding(letInstruction, letInstruction.m_value);
            letInstruction = (LetInstruction) letInstruction.m_body;
        }

        codeGenTracker.registerBinding(letInstruction, letInstruction.m_value);
        // The FCG body list, filter name, loop binding and flags are all passed to the final body
        // unchanged, after every link of the chain has been registered.
        IStreamInADTOptimizationInstruction streamOpInstr = (IStreamInADTOptimizationInstruction) letInstruction.m_body;
        return streamOpInstr.generateCode(codegen, body, filterName, loopIndexOrBinding, codeGenTracker, execute, generateObjectless);
    }

    //
    // The following three methods implement the IStreamOptimizationInstruction
    // interface
    //

    /**
     * Generate Java code based on stream optimization analysis.
     * 
     * @param codeGenHelper
     *            A DataFlowCodeGenerationHelper.
     * @param filterName
     *            The filter name, if any.
     * @param codeGenTracker
     *            A CodeGenerationTracker.
     * @param execute
     *            Passed on to the body of the last LetInstruction.
     */
    public void generateCodeWithStreamOptimization(DataFlowCodeGenerationHelper codeGenHelper, String filterName, CodeGenerationTracker codeGenTracker, boolean execute)
    {
        LetInstruction letInstr = this;

        while (letInstr.m_body instanceof LetInstruction)
        {
            codeGenTracker.registerBinding(letInstr, letInstr.m_value);
            letInstr = (LetInstruction) letInstr.m_body;
        }

        codeGenTracker.registerBinding(letInstr, letInstr.m_value);
        // The final body must implement IStreamOptimizationInstruction; otherwise this cast throws
        // ClassCastException.
        IStreamOptimizationInstruction streamOpInstr = (IStreamOptimizationInstruction) letInstr.m_body;
        streamOpInstr.generateCodeWithStreamOptimization(codeGenHelper, filterName, codeGenTracker, execute);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.xylem.codegen.IStreamOptimizationInstruction#generateCodeWithStreamOptimization(com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper,
     *      com.ibm.xylem.codegen.bcel.InstructionListBuilder, int[],
     *      com.ibm.xylem.codegen.CodeGenerationTracker, org.apache.bcel.generic.InstructionHandle)
     */
    public void generateCodeWithStreamOptimization(BCELCodeGenerationHelper codeGenHelper, InstructionListBuilder streamOuterAndSinkCode, int[] locals, CodeGenerationTracker codeGenTracker, InstructionHandle insertHandle)
    {
        LetInstruction letInstr = this;

        while (letInstr.m_body instanceof LetInstruction)
        {
            codeGenTracker.registerBinding(letInstr, letInstr.m_value);
            letInstr = (LetInstruction) letInstr.m_body;
        }

        codeGenTracker.registerBinding(letInstr, letInstr.m_value);
        // BCEL stream variant: same chain walk, and the same precondition on the final body's
        // type.
        IStreamOptimizationInstruction streamOpInstr = (IStreamOptimizationInstruction) letInstr.m_body;
        streamOpInstr.generateCodeWithStreamOptimization(codeGenHelper, streamOuterAndSinkCode, locals, codeGenTracker, insertHandle);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.xylem.codegen.IStreamOptimizationInstruction#generateCodeWithStreamOptimization(com.ibm.xylem.codegen.fcg.iface.FcgCodeGen,
     *      com.ibm.xylem.codegen.fcg.ifacecore.FcgInstructionList,
     *      java.lang.String, com.ibm.xylem.types.StreamType,
     *      com.ibm.xylem.codegen.CodeGenerationTracker, boolean)
     */
    public void generateCodeWithStreamOptimization(FcgCodeGen codeGen, FcgInstructionList streamOuterAndSinkCode, String filterName, StreamType inputType, CodeGenerationTracker codeGenTracker, boolean execute)
    {
        LetInstruction letInstr = this;

        while (letInstr.m_body instanceof LetInstruction)
        {
            codeGenTracker.registerBinding(letInstr, letInstr.m_value);
            letInstr = (LetInstruction) letInstr.m_body;
        }

        codeGenTracker.registerBinding(letInstr, letInstr.m_value);
        // FCG stream variant: same chain walk, with the input stream type handed to the final body
        // as given.
        IStreamOptimizationInstruction streamOpInstr = (IStreamOptimizationInstruction) letInstr.m_body;
        streamOpInstr.generateCodeWithStreamOptimization(codeGen, streamOuterAndSinkCode, filterName, inputType, codeGenTracker, execute);
    }

    /**
     * Generate a reduced form. This is done by iteratively peeling off Let
     * expressions. For each Let expression peeled off, then the variable will
     * be bound to a sub-expression. The sub-expression will come from either
     * (1) an existing variable, or (2) a generated variable. The choice will be
     * made depending on if the value is already present. If not, then a new
     * variable will get bound to it.
     */
    public void generateReducedForm(ReductionHelper helper, Instruction[] prevInstructions, BindingEnvironment bindEnv)
    {
        // Each link gets a binding before the loop moves on, so the values of later links and the
        // final body are reduced after all earlier bindings exist.
        LetInstruction letInst = this;
        while (true)
        {
            IBinding bindingForLetVar = null;
            // If the helper already knows an equal subexpression, its existing binding is reused
            // and no new identifier is created for this link.
            IBinding existingBinding = helper.lookupSubexpression(letInst.m_value);
            if (existingBinding != null)
                bindingForLetVar = existingBinding;

            Instruction letBodyInstr = letInst.m_body;
            LetInstruction convertedLet = letInst;
            if (bindingForLetVar == null)
                bindingForLetVar = helper.reduceToIdentifier(prevInstructions, letInst.m_value, letInst.getName(), bindEnv, letInst);
            // Records which binding replaced this link, whether it was reused or newly created.
            helper.registerConvertedBinding(convertedLet, bindingForLetVar);

            if (!(letBodyInstr instanceof LetInstruction))
            {
                // The final non-let body is reduced once, after every link of the chain has been
                // converted, and then the walk ends.
                letBodyInstr.generateReducedForm(helper, prevInstructions, bindEnv);
                return;
            }
            letInst = (LetInstruction) letBodyInstr;
        }
    }

    /**
     * If the code generation style is StreamOptimization,
     * StreamInADTOptimization, or ConventionalBasedOptimization, then the
     * supportsOptimization call is forwarded down to the body of the last
     * LetInstruction of the chain.
     * 
     * @return True if the support optimization returns true.
     */
    protected boolean supportsCodeGenerationOptimizationInternal(CodeGenerationOptimizationStyle optimizer, TypeEnvironment tenv, BindingEnvironment benv)
    {
        Instruction body = this;

        // For the three listed styles, the answer comes only from the final non-let body; the let
        // values of the chain are not consulted. Any other style uses the base class logic.
        if ((optimizer instanceof StreamOptimizationStyle) || (optimizer instanceof StreamInADTOptimizationStyle) || (optimizer instanceof ConventionalBasedOptimizationStyle))
        {
            while (body instanceof LetInstruction)
                body = ((LetInstruction) body).m_body;

            return body.supportsCodeGenerationOptimization(optimizer, tenv, benv);
        }

        return super.supportsCodeGenerationOptimizationInternal(optimizer, tenv, benv);
    }

    /**
     * Generate a pretty-printed string representation of this Instruction. If
     * there are at least 2 Let Instruction in a row, then print them in the
     * form:
     * 
     * <pre>
     *  (let* ((V1 origExprForV1)
     *         (V2  origExprForV2))
     *    body)
     * </pre>
     * 
     * Else, we form it as:
     * 
     * <pre>
     *  (let V1 origExprForV1
     *    body)
     * </pre>
     * 
     * @param pp
     *            The given pretty printer.
     * @param indent
     *            The current indentation level.
     */
    public void toString(PrettyPrinter pp, int indent)
    {
        Instruction body = m_body;
        // The class is final, so comparing getClass() with LetInstruction.class is equivalent to
        // an instanceof test for a non-null body. Two or more consecutive lets print as one let*
        // form; a single let prints as let.
        if ((body != null) && (body.getClass() == LetInstruction.class))
        {
            pp.printFormOpen("let*", indent);
            pp.print(" (");
            Instruction currInst = this;
            // For Let a 1 (Let b 2 X) this prints (let* ((a 1) (b 2)) followed by X and the
            // closing parenthesis, each binding indented two columns deeper than the form.
            while ((currInst != null) && (currInst.getClass() == LetInstruction.class))
            {
                LetInstruction letInstr = (LetInstruction) currInst;
                pp.printFormOpenIdentifier(letInstr.getVariable(), indent + 2);
                if (letInstr.m_value != null)
                    letInstr.m_value.toString(pp, indent + 3);
                else
                    pp.printToken("!!null-value!!", indent + 3);
                currInst = letInstr.getBody();
                pp.printFormClose(indent + 2);
            }
            pp.printFormClose(indent);
            // After the loop, currInst is the first non-let instruction of the chain, and it is
            // printed as the body below.
            body = currInst;
        }
        else
        {
            pp.printFormOpen("let", indent);
            pp.printIdentifier(getVariable(), indent);
            if (m_value != null)
                m_value.toString(pp, indent + 1);
            else
                pp.printToken("!!null-value!!", indent + 1);
        }

        // A null body prints a marker token instead of failing, like a null value above.
        if (body != null)
            body.toString(pp, indent + 1);
        else
            pp.printToken("!!null-body!!", indent + 1);

        pp.printFormClose(indent);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.xylem.Instruction#optimizeOut()
     */
    public Instruction optimizeOut()
    {
        // Clears both children and returns the body, so the caller can put the body in place of
        // this let. This let is left empty afterwards.
        m_value = null;
        Instruction tmp = m_body;
        m_body = null;

        return tmp;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.xylem.Instruction#isStatic(com.ibm.xylem.BindingEnvironment)
     */
    public boolean isStatic(BindingEnvironment benv)
    {
        Instruction body = this;

        while (body instanceof LetInstruction)
            body = ((LetInstruction) body).m_body;

        return body.isStatic(benv);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.xylem.Instruction#assignNewNames(java.util.Map, com.ibm.xylem.INewNameGenerator)
     */
    public Instruction assignNewNames(Map instructionMappings, INewNameGenerator nameGen)
    {
        LetInstruction instr = this;
        // Builds a new chain whose links start with a placeholder name and null children; each
        // link receives its value and new name as the original chain is walked.
        LetInstruction newLet = new LetInstruction("", null, null);
        LetInstruction currLet = newLet;

        while (true)
        {
            // The value is renamed before this link's own mapping is added, so it sees the new
            // names of outer links but not its own. For Let x (Let y (x y)), x maps to n1, then
            // y's value is renamed, then y maps to n2.
            Instruction clonedValue = instr.m_value.assignNewNames(instructionMappings, nameGen);

            currLet.setValue(clonedValue);
            Object newName = nameGen.getNewName();
            // The mapping is keyed by the old name, so a later link with the same name replaces it
            // for everything renamed afterwards.
            instructionMappings.put(instr.getName(), new IdentifierInstruction(newName));
            currLet.setName(newName);

            if (instr.m_body instanceof LetInstruction)
            {
                instr = (LetInstruction) instr.m_body;
                LetInstruction newLetL = new LetInstruction("", null, null);
                currLet.setBody(newLetL);
                currLet = newLetL;

                continue;
            }

            break;
        }

        // The final body is renamed last, when every link's mapping is in place.
        Instruction clonedBody = instr.m_body.assignNewNames(instructionMappings, nameGen);
        currLet.setBody(clonedBody);

        return newLet;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.xylem.Instruction#cloneReduced()
     */
    public Instruction cloneReduced()
    {
        // Same link-by-link copy as assignNewNames, but each new link keeps the original variable
        // instead of taking a new name.
        LetInstruction instr = this;
        LetInstruction newLet = new LetInstruction("", null, null);
        LetInstruction currLet = newLet;

        while (true)
        {
            Instruction clonedValue = instr.m_value.cloneReduced();

            currLet.setValue(clonedValue);
            currLet.setVariable(instr.getVariable());

            if (instr.m_body instanceof LetInstruction)
            {
                instr = (LetInstruction) instr.m_body;
                LetInstruction newLetL = new LetInstruction("", null, null);
                currLet.setBody(newLetL);
                currLet = newLetL;

                continue;
            }

            break;
        }

        // The final body is copied with cloneReduced once the whole chain has been rebuilt.
        Instruction clonedBody = instr.m_body.cloneReduced();
        currLet.setBody(clonedBody);

        return newLet;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.xylem.Instruction#getLet()
     */
    public LetInstruction getLet()
    {
        return this;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.xylem.Instruction#instantiateReducedPolymorphicFunctions(java.util.Set, com.ibm.xylem.TypeEnvironment, com.ibm.xylem.BindingEnvironment, java.util.Set, java.util.Set)
     */
    public void instantiateReducedPolymorphicFunctions(Set polyFunctions, TypeEnvironment tenv, BindingEnvironment benv, Set visitedFilters, Set visitedMethods)
    {
        // Processes each link's value in outer-to-inner order, then the final non-let body once
        // after the loop.
        LetInstruction currLetInstr = this;
        Instruction value;

        while (true)
        {
            currLetInstr.getValue().instantiateReducedPolymorphicFunctions(polyFunctions, tenv, benv, visitedFilters, visitedMethods);
            value = currLetInstr.getBody();
            if (value instanceof LetInstruction)
                currLetInstr = (LetInstruction) value;
            else
                break;
        }
        value.instantiateReducedPolymorphicFunctions(polyFunctions, tenv, benv, visitedFilters, visitedMethods);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.xylem.Instruction#isChildInstructionBody(int)
     */
    public boolean isChildInstructionBody(int position)
    {
        // Of this instruction's children, only position 1 counts as the body.
        return position == 1;
    }
}
