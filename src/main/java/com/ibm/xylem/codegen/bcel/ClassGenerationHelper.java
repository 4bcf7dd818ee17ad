/*
 * Bundles a class under generation with its constant pool and an instruction factory built over
 * both, so code emitted through the factory adds its constants and member references to that
 * class's pool.
 */
package com.ibm.xylem.codegen.bcel;

import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.InstructionFactory;

/**
 * One class being generated: its ClassGen, constant pool and instruction factory.
 */
public class ClassGenerationHelper {

    public final ClassGen m_cg;
    public final ConstantPoolGen m_cpg;
    public final InstructionFactory m_if;

    public ClassGenerationHelper(ClassGen cg) {
        m_cg = cg;
        m_cpg = cg.getConstantPool();
        m_if = new InstructionFactory(cg, m_cpg);
    }

    public String getClassName() {
        return m_cg.getClassName();
    }
}
