package com.ibm.xylem;

/**
 * A pattern of a match: an instruction that can be taken apart to test and
 * bind the parts of a value.
 */
public interface IMatchDestructable {
    /**
     * Produces the code for one outcome of a match when it is needed.
     */
    abstract class Generator {
        public abstract Instruction generate();
    }

    /**
     * A generator of an instruction known in advance.
     */
    class FixedGenerator extends Generator {
        protected final Instruction m_instruction;

        public FixedGenerator(Instruction instruction) {
            m_instruction = instruction;
        }

        public Instruction generate() {
            return m_instruction;
        }
    }

    /**
     * @return the type of the values the pattern matches
     */
    Type typeCheckDestruction(TypeEnvironment typeEnvironment, BindingEnvironment bindingEnvironment)
            throws TypeCheckException;

    /**
     * @return reduced code testing the value against the pattern, running the
     *         match generator's code on success and the other's on failure
     */
    Instruction desugarDestruction(Instruction matchExpression, ReductionHelper helper, Generator match,
            Generator noMatch, BindingEnvironment bindingEnvironment);
}
