package com.ibm.xylem.optimizers.partialeval;

import com.ibm.xylem.Instruction;
import com.ibm.xylem.instructions.IdentifierInstruction;
import com.ibm.xylem.instructions.LetInstruction;
import com.ibm.xylem.optimizers.OptimizerUtilities;
import com.ibm.xylem.utils.XylemError;

/**
 * Builds a chain of lets while a pass hoists subexpressions: each inserted expression gets a let
 * with a fresh name at the end of the chain and is replaced by an identifier naming it.
 */
public class LetChainManager {

    protected LetInstruction m_tail = null;

    public LetChainManager() {
    }

    /**
     * Binds the value to a fresh name at the end of the chain.
     *
     * @param avoidCircularity a let that may not be bound inside the chain (the let the chain is
     *                         being built for); passing it as the value is an error
     * @return an identifier referring to the new binding
     */
    public IdentifierInstruction insertBody(Instruction value, LetInstruction avoidCircularity) {
        if (value == null) {
            throw new XylemError("ERR_SYSTEM", "LetChainManager: null value");
        }
        if (avoidCircularity != null && value == avoidCircularity) {
            throw new XylemError("ERR_SYSTEM", "LetChainManager: let " + avoidCircularity.getName() + " would be bound inside its own chain");
        }
        String name = OptimizerUtilities.generateIntermediateIdentifier();
        LetInstruction let = new LetInstruction(name, value, null);
        let.m_lcm = this;
        let.m_parent = m_tail;
        if (m_tail != null) {
            m_tail.setBody(let);
        }
        m_tail = let;
        return new IdentifierInstruction(name);
    }
}
