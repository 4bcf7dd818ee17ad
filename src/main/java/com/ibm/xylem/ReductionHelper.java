package com.ibm.xylem;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import com.ibm.xylem.instructions.IdentifierInstruction;
import com.ibm.xylem.instructions.LetInstruction;
import com.ibm.xylem.instructions.LiteralInstruction;

/**
 * Reduction of instruction trees to basic form: every operand of an operation
 * becomes a literal or an identifier, the intermediate values being bound by a
 * chain of lets in front of the operation.
 *
 * The chain is built in a cell of three instructions handed down through
 * Instruction.generateReducedForm: element 0 receives the reduced instruction,
 * element 1 holds the first let of the chain and element 2 the last one, whose
 * body is still open. reduce closes the chain with the reduced instruction.
 *
 * Within one scope a value computed once is bound once: the helper remembers
 * the reduced values bound so far (lookupSubexpression). A branch of a special
 * form is reduced with a clone of the helper, so what it binds stays in the
 * branch.
 */
public class ReductionHelper implements Cloneable {
    public TypeEnvironment m_typeEnvironment;

    /**
     * Reduced value -> the let binding it.
     */
    protected Map m_subexpressions = new HashMap();

    /**
     * Original binding -> the binding it became.
     */
    protected Map m_convertedBindings = new IdentityHashMap();

    /**
     * Name given to a binding by upgradeBinding, by original name.
     */
    protected Map m_upgradedNames = new HashMap();

    /**
     * The counter of generated names, shared with the clones.
     */
    protected int[] m_counter;

    public ReductionHelper(TypeEnvironment typeEnvironment) {
        m_typeEnvironment = typeEnvironment;
        m_counter = new int[1];
    }

    public Object clone() {
        try {
            ReductionHelper copy = (ReductionHelper) super.clone();
            copy.m_subexpressions = new HashMap(m_subexpressions);
            copy.m_convertedBindings = new IdentityHashMap(m_convertedBindings);
            copy.m_upgradedNames = new HashMap(m_upgradedNames);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e.toString());
        }
    }

    /**
     * @return a name not used elsewhere
     */
    public Object generateReducedIdentifier(String prefix) {
        int n = ++m_counter[0];
        return "__" + (prefix == null ? "" : prefix) + "_r" + n;
    }

    /**
     * @return the reduced form of the instruction: a chain of lets ending in a
     *         basic instruction
     */
    public Instruction reduce(Instruction instruction, BindingEnvironment bindingEnvironment) {
        if (instruction == null) {
            return null;
        }
        Instruction[] cell = new Instruction[3];
        instruction.generateReducedForm(this, cell, bindingEnvironment);
        Instruction result = cell[0];
        if (cell[1] == null) {
            return result;
        }
        ((LetInstruction) cell[2]).setBody(result);
        return cell[1];
    }

    /**
     * Adds every let of the reduced code to the environment: names in reduced
     * code are unique, and its identifiers are resolved in the one environment
     * of the function. Lets built by the instructions themselves during
     * reduction (e.g. by a destructuring match) are found here.
     */
    public static void registerLets(Instruction reduced, BindingEnvironment bindingEnvironment) {
        java.util.ArrayList work = new java.util.ArrayList();
        work.add(reduced);
        while (!work.isEmpty()) {
            Instruction i = (Instruction) work.remove(work.size() - 1);
            if (i == null) {
                continue;
            }
            if (i instanceof LetInstruction && bindingEnvironment.getVariableBinding(((LetInstruction) i).getName()) != i) {
                bindingEnvironment.setVariableBinding((LetInstruction) i);
            }
            int count = i.getChildInstructionCount();
            for (int c = 0; c < count; c++) {
                work.add(i.getChildInstruction(c));
            }
        }
    }

    /**
     * Reduces the instruction into the chain of the cell.
     *
     * @return a literal or an identifier standing for its value
     */
    public Instruction reduceToBasicInstruction(Instruction[] cell, Instruction instruction,
            BindingEnvironment bindingEnvironment) {
        if (instruction == null) {
            return null;
        }
        Instruction saved = cell[0];
        instruction.generateReducedForm(this, cell, bindingEnvironment);
        Instruction reduced = cell[0];
        cell[0] = saved;
        if (isBasic(reduced)) {
            return reduced;
        }
        IBinding existing = isShareable(reduced) ? (IBinding) m_subexpressions.get(reduced) : null;
        if (existing != null) {
            return new IdentifierInstruction(existing.getName());
        }
        LetInstruction let = bind(cell, generateReducedIdentifier(""), reduced, bindingEnvironment);
        return new IdentifierInstruction(let.getName());
    }

    /**
     * Reduces the value of a let into the chain of the cell and binds it to a
     * new name derived from the let's.
     *
     * @return the binding now standing for the let
     */
    public IBinding reduceToIdentifier(Instruction[] cell, Instruction value, Object name,
            BindingEnvironment bindingEnvironment, LetInstruction original) {
        Instruction saved = cell[0];
        value.generateReducedForm(this, cell, bindingEnvironment);
        Instruction reduced = cell[0];
        cell[0] = saved;
        String base = String.valueOf(BindingEnvironment.key(name));
        if (base.startsWith("__")) {
            base = "";
        }
        return bind(cell, generateReducedIdentifier(base), reduced, bindingEnvironment);
    }

    /**
     * Appends a let binding the value to the chain of the cell.
     */
    protected LetInstruction bind(Instruction[] cell, Object name, Instruction value,
            BindingEnvironment bindingEnvironment) {
        LetInstruction let = new LetInstruction(name, value, null);
        Type type = value.getCachedType();
        if (type == null && m_typeEnvironment != null) {
            type = value.getType(m_typeEnvironment, bindingEnvironment);
        }
        let.setValueType(type);
        if (cell[2] != null) {
            ((LetInstruction) cell[2]).setBody(let);
        } else {
            cell[1] = let;
        }
        cell[2] = let;
        if (bindingEnvironment != null) {
            bindingEnvironment.setVariableBinding(let);
        }
        if (isShareable(value)) {
            m_subexpressions.put(value, let);
        }
        return let;
    }

    protected static boolean isBasic(Instruction instruction) {
        return instruction instanceof IdentifierInstruction || instruction instanceof LiteralInstruction
                || instruction.isReducedExpression();
    }

    protected static boolean isShareable(Instruction value) {
        return !(value instanceof IImperativeInstruction) && !(value instanceof ISpecialForm) && !isBasic(value);
    }

    /**
     * @return the binding of a value equal to the given (not yet reduced) one
     *         bound earlier in this scope, or null. Only a value whose operands
     *         are literals and identifiers of bindings that reduction keeps as
     *         they are (such as parameters) is looked up: other names may stand
     *         for other bindings once reduced.
     */
    public IBinding lookupSubexpression(Object value) {
        if (!(value instanceof Instruction) || !isShareable((Instruction) value)) {
            return null;
        }
        Instruction instruction = (Instruction) value;
        int count = instruction.getChildInstructionCount();
        for (int i = 0; i < count; i++) {
            Instruction child = instruction.getChildInstruction(i);
            if (child instanceof IdentifierInstruction) {
                BindingEnvironment be = child.m_bindingEnvironment;
                IBinding b = be == null ? null : ((IdentifierInstruction) child).getBinding(be);
                if (b == null || lookupConvertedBinding(b) != null) {
                    return null;
                }
            } else if (child != null && !isBasic(child)) {
                return null;
            }
        }
        return (IBinding) m_subexpressions.get(value);
    }

    /**
     * Records what a binding of the original code became.
     */
    public void registerConvertedBinding(IBinding original, IBinding converted) {
        m_convertedBindings.put(original, converted);
    }

    /**
     * @return what the binding became during reduction, or null if it was not
     *         converted
     */
    public IBinding lookupConvertedBinding(IBinding original) {
        return (IBinding) m_convertedBindings.get(original);
    }

    /**
     * Gives a binding of a special form a name not used elsewhere, for the
     * reduced code: the binding is renamed in place and the identifiers of the
     * reduced code refer to it by the new name.
     *
     * @return the new name
     */
    public Object upgradeBinding(IBinding binding) {
        Object oldName = binding.getName();
        String base = String.valueOf(BindingEnvironment.key(oldName));
        if (base.startsWith("__")) {
            base = "";
        }
        Object newName = generateReducedIdentifier(base);
        binding.setName(newName);
        m_convertedBindings.put(binding, binding);
        m_upgradedNames.put(BindingEnvironment.key(oldName), binding);
        return newName;
    }

    /**
     * @return the binding that the name, as written in the original code,
     *         refers to after an upgrade in this scope, or null
     */
    public IBinding lookupUpgradedName(Object name) {
        return (IBinding) m_upgradedNames.get(BindingEnvironment.key(name));
    }
}
