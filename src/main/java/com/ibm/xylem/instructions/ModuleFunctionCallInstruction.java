package com.ibm.xylem.instructions;

import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.ReadObjectFileHelper;
import com.ibm.xylem.WriteObjectFileHelper;

import java.io.IOException;

/**
 * A call of a function of another module, named by that module and the function's local name.
 * Modules are linked into one program whose functions are named module$function, so the call
 * is the plain call of that name.
 */
public class ModuleFunctionCallInstruction extends FunctionCallInstruction {
    protected String m_moduleName;
    protected String m_localName;

    public ModuleFunctionCallInstruction() {
        super();
    }

    public ModuleFunctionCallInstruction(String moduleName, String localName, Instruction[] parameters) {
        super(moduleName + '$' + localName, parameters);
        m_moduleName = moduleName;
        m_localName = localName;
    }

    public Instruction cloneWithoutTypeInformation() {
        Instruction[] parameters = new Instruction[m_parameters.length];
        for (int i = 0; i < parameters.length; i++) {
            parameters[i] = m_parameters[i].cloneWithoutTypeInformation();
        }
        return new ModuleFunctionCallInstruction(m_moduleName, m_localName, parameters);
    }

    public Instruction cloneShallow() {
        ModuleFunctionCallInstruction copy =
            new ModuleFunctionCallInstruction(m_moduleName, m_localName, (Instruction[]) m_parameters.clone());
        copy.setFunction(m_function);
        return copy;
    }

    public void read(ReadObjectFileHelper helper, BindingEnvironment bindingEnvironment) throws Exception {
        super.read(helper, bindingEnvironment);
        m_moduleName = helper.readString();
        m_localName = helper.readString();
    }

    public void write(WriteObjectFileHelper helper) throws IOException {
        super.write(helper);
        helper.writeString(m_moduleName);
        helper.writeString(m_localName);
    }
}
