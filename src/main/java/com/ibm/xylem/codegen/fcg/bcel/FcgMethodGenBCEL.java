/*
 * Wraps a BCEL MethodGen together with the class generation it belongs to. Once all instructions
 * for the method have been appended, done finalises it by computing the operand stack and local
 * variable limits. The remaining accessors return null and read nothing from the wrapped
 * MethodGen.
 */
package com.ibm.xylem.codegen.fcg.bcel;

import org.apache.bcel.generic.MethodGen;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgAttrs;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgClassGeneration;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgInstructionList;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgMethodGen;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgVariable;

/**
 * The method generator.
 */
public class FcgMethodGenBCEL implements FcgMethodGen
{
    final FcgClassGeneration classGen;

    final MethodGen method;

    public FcgMethodGenBCEL (FcgClassGeneration classGen, MethodGen method)
    {
        this.classGen = classGen;

        this.method = method;
    }

    public void done()
    {
        // Both limits are derived by scanning the method's current instructions and locals, so
        // done must run after the last instruction is added; code appended later is not counted.
        method.setMaxStack();
        method.setMaxLocals();
    }
    
    public FcgMethodGen getMethod()
    {
        return null;
    }
    
    public FcgInstructionList getInstructionList()
    {
        return null;
    }
    
    public FcgType getReturnType()
    {
        return null;
    }
    
    public FcgType[] getArgumentTypes()
    {
        return null;
    }
    
    public String[] getArgumentNames()
    {
        return null;
    }

    public String getName()
    {
        return null;
    }
    
    public FcgAttrs getAttributes()
    {
        return null;
    }
    
    public FcgVariable addParameter(FcgAttrs attrs, FcgType type, String name)
    {
        return null;
    }

}
