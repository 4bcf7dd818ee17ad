/*
 * Represents a match form that tests a value against an ordered list of cases, each pairing a
 * pattern with a handler, with an optional default. The form exists only until reduction:
 * typeCheck checks it, and generateReducedForm rewrites it into the code built by each pattern's
 * desugarDestruction. In that code a failed case leads to the next case and finally to the
 * default. getType, getChildInstructionBindings and all three code generators throw
 * UnsupportedOperationException. Children are the default when present, the value to match and
 * each handler; patterns are not children.
 */
package com.ibm.xylem.instructions;

import org.apache.bcel.generic.InstructionHandle;
import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.IBinding;
import com.ibm.xylem.IMatchDestructable;
import com.ibm.xylem.INewNameGenerator;
import com.ibm.xylem.ISpecialForm;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.PrettyPrinter;
import com.ibm.xylem.ReductionHelper;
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

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Match2Instruction extends Instruction implements ISpecialForm {
    /**
     * One case: a pattern, which is cast to IMatchDestructable when type checked or reduced, and
     * the handler used when it matches.
     */
    public static class Match {
        Instruction m_pattern;
        Instruction m_handler;

        IBinding[] m_bindings;

        public Match(Instruction pattern, Instruction handler) {
            m_pattern = pattern;
            m_handler = handler;
        }

        public Instruction getPattern() {
            return m_pattern;
        }

        public void setPattern(Instruction i) {
            m_pattern = i;
        }

        public Instruction getHandler() {
            return m_handler;
        }
    }

    protected Instruction m_toMatch;
    protected Match[] m_matches;

    /**
     * Optional; null means there is no otherwise branch, which changes child numbering and
     * reduction.
     */
    protected Instruction m_default;

    /**
     * Converts the list to an array; an element that is not a Match makes toArray throw
     * ArrayStoreException.
     */
    public Match2Instruction(Instruction toMatch, List matches, Instruction defaultVal) {
        this(toMatch, (Match[]) matches.toArray(new Match[matches.size()]), defaultVal);
    }

    public Match2Instruction(Instruction toMatch, Match[] matches, Instruction defaultVal) {
        m_toMatch = toMatch;
        m_matches = matches;
        m_default = defaultVal;
    }

    public Instruction getToMatch() {
        return m_toMatch;
    }

    public Instruction getDefault() {
        return m_default;
    }

    public Match[] getMatches() {
        return m_matches;
    }

    /**
     * One slot for the value to match, one per handler, plus one when a default exists; for
     * example, a default and two cases give 4.
     */
    public int getChildInstructionCount() {
        return (m_matches.length + (m_default == null ? 1 : 2));
    }

    /**
     * With a default, index 0 is the default and the rest shift down by one. After that, 0 is the
     * value to match and n maps to the handler of case n - 1; for example, with a default, n = 3
     * gives case 1's handler.
     */
    public Instruction getChildInstruction(int n) {
        if (m_default != null) {
            if (n == 0) {
                return m_default;
            }
            n--;
        }

        if (n == 0) {
            return m_toMatch;
        }
        return m_matches[n - 1].getHandler();
    }

    /**
     * Uses the same numbering as getChildInstruction; a handler is replaced inside its Match
     * object.
     */
    public void setChildInstruction(int n, Instruction child) {
        if (m_default != null) {
            if (n == 0) {
                m_default = child;
                return;
            }
            n--;
        }
        if (n == 0) {
            m_toMatch = child;
            return;
        }
        m_matches[n - 1].m_handler = child;
    }

    /**
     * Types the value to match in the outer environment. Each pattern gets a fresh child
     * BindingEnvironment, so the names it binds are visible only to its own handler. The pattern's
     * type is unified with the value's type, and every handler's type is unified with the
     * default's type or, without a default, with the first handler's type.
     */
    public Type typeCheck(TypeEnvironment typeEnv,
                          BindingEnvironment typeLocalEnv,
                          LinkedList prototyping_type) throws TypeCheckException {
        Type retVal;
        Type t1 = m_toMatch.typeCheck(typeEnv, typeLocalEnv, prototyping_type);
        retVal = null;
        if (m_default != null) {
            retVal = m_default.typeCheck(typeEnv, typeLocalEnv, prototyping_type);
        }
        for (int i = 0; i < m_matches.length; i++) {
            Match match = m_matches[i];
            IMatchDestructable pattern = (IMatchDestructable) match.m_pattern;
            BindingEnvironment env = new BindingEnvironment(typeLocalEnv);
            Type pt = pattern.typeCheckDestruction(typeEnv,
                    env);
            typeEnv.unify(t1, pt, match.m_pattern);
            Type t2 = match.m_handler.typeCheck(typeEnv, env, prototyping_type);
            if (retVal == null) {
                retVal = t2;
            } else {
                typeEnv.unify(retVal, t2, match.m_pattern);
            }
        }
        return setCachedType(retVal);
    }

    public Type getType(TypeEnvironment typeEnv, BindingEnvironment typeLocalEnv) {
        throw new UnsupportedOperationException("match2 not supported past reduction");
    }

    public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper helper,
                                              CodeGenerationTracker treeCodeGenerator,
                                              String containerVarName,
                                              boolean isTailRecursiveContext) {
        throw new UnsupportedOperationException("match2 not supported past reduction");
    }

    public FcgType generateCode(FcgCodeGen codeGen,
                                CodeGenerationTracker treeCodeGenerator,
                                String containerVarName,
                                boolean isTailRecursiveContext,
                                FcgInstructionList instructionList) {
        throw new UnsupportedOperationException("match2 not supported past reduction");
    }

    /**
     * Clones every pattern and handler into new Match objects, and clones the default only when
     * present.
     */
    public Instruction cloneWithoutTypeInformation() {
        Match[] matches = new Match[m_matches.length];
        for (int i = 0; i < matches.length; i++) {
            Match match = m_matches[i];
            matches[i] = new Match(match.
                    m_pattern.cloneWithoutTypeInformation(),
                    match.m_handler.cloneWithoutTypeInformation());
        }
        return new Match2Instruction(m_toMatch.cloneWithoutTypeInformation(),
                matches,
                (m_default == null) ? null : m_default.cloneWithoutTypeInformation());
    }

    /**
     * Copies only the case array; the Match objects, and so their patterns and handlers, are
     * shared with this instruction.
     */
    public Instruction cloneShallow() {
        Match[] matches = (Match[]) m_matches.clone();
        return new Match2Instruction(m_toMatch, matches, m_default);
    }

    /**
     * The value to match is reduced once, and that single reduced instruction is handed to every
     * pattern.
     */
    public void generateReducedForm(final ReductionHelper helper, Instruction[] cell,
                                    final BindingEnvironment bindings) {
        Instruction toMatch = helper.reduceToBasicInstruction(cell, m_toMatch, bindings);
        IMatchDestructable.Generator generator;
        // The default is reduced once, delayed and bound to a fresh identifier in a let, so each
        // failing path forces that identifier instead of getting its own copy of the default code.
        // cell[1] holds the first let in the chain and cell[2] the last. A new let becomes the
        // body of the previous tail or, when there is none, the head.
        if (m_default != null) {
            final ReductionHelper hlClone = (ReductionHelper) (helper.clone());
            final Object x = hlClone.generateReducedIdentifier("");
            LetInstruction lst =
                    new LetInstruction(x,
                            new DelayInstruction(hlClone.reduce(m_default, bindings)),
                            null);
            // Known to the forces below already during reduction (a match2 as a let value is typed there).
            lst.setValueType(lst.getValue().getType(helper.m_typeEnvironment, bindings));
            bindings.setVariableBinding(lst);
            if (cell[2] != null) {
                ((LetInstruction) cell[2]).setBody(lst);
            } else {
                cell[1] = lst;
            }
            cell[2] = lst;
            // Failure at the last case yields a force of the delayed default.
            generator = new IMatchDestructable.Generator() {
                public Instruction generate() {
                    return new ForceInstruction(new IdentifierInstruction(x));
                }
            };
        } else {
            // Without a default, the final failure generator is a fixed generator holding null.
            generator = new IMatchDestructable.FixedGenerator(null);
        }
        // Walks the cases from last to first so that each case's failure generator is the one
        // built for the case after it. With cases A and B and a default, B falls back to the
        // default force and A falls back to B's code, and the loop ends with A's generator. Each
        // pattern is desugared right away and wrapped in a FixedGenerator. Its handler is reduced
        // only when the pattern asks for it, using that case's own helper clone.
        for (int i = m_matches.length - 1; i >= 0; i--) {
            final Match m = m_matches[i];
            final ReductionHelper hlClone = (ReductionHelper) helper.clone();
            IMatchDestructable.Generator tempGenerator = generator;
            generator =
                    new IMatchDestructable.FixedGenerator(
                            ((IMatchDestructable) m.m_pattern).
                                    desugarDestruction(toMatch,
                                            hlClone,
                                            new IMatchDestructable.Generator() {
                                                public Instruction generate() {
                                                    return hlClone.reduce(m.m_handler, bindings);
                                                }
                                            },
                                            tempGenerator,
                                            bindings));
        }
        // The desugared first case replaces this instruction in the cell.
        cell[0] = generator.generate();
        m_bindingEnvironment = null;
    }

    public void generateCode(BCELCodeGenerationHelper cgHelper, CodeGenerationTracker treeCodeGenerator, String containerVarName, InstructionHandle tail, InstructionListBuilder il) {
        throw new UnsupportedOperationException("match2 not supported past reduction");
    }

    /**
     * The default and every handler count as body children; only the value to match does not.
     */
    public boolean isChildInstructionBody(int n) {
        if (m_default != null) {
            if (n == 0) {
                return true;
            }
            n--;
        }
        return (n != 0);
    }

    /**
     * Tail positions are the same as body children.
     */
    public boolean isChildInstructionInTailPosition(int n) {
        return isChildInstructionBody(n);
    }

    public IBinding[] getChildInstructionBindings(int n) {
        throw new UnsupportedOperationException("match2 not supported past reduction");
    }

    /**
     * Prints the value, then one case form per pattern and handler in order, then an otherwise
     * form for the default when present.
     */
    public void toString(PrettyPrinter printer, int indentLevel) {
        printer.printFormOpen("match2", indentLevel);
        m_toMatch.toString(printer, indentLevel + 1);
        for (int i = 0; i < m_matches.length; i++) {
            Match match = m_matches[i];
            printer.printFormOpen("case", indentLevel + 1);
            match.m_pattern.toString(printer, indentLevel + 2);
            match.m_handler.toString(printer, indentLevel + 2);
            printer.printFormClose(indentLevel + 1);
        }
        if (m_default != null) {
            printer.printFormOpen("otherwise", indentLevel + 1);
            m_default.toString(printer, indentLevel + 2);
            printer.printFormClose(indentLevel + 1);
        }
        printer.printFormClose(indentLevel);
    }

    public Instruction assignNewNames(Map env, INewNameGenerator nameGenerator) {
        return super.assignNewNames(env, nameGenerator);
    }
}
