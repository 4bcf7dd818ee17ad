/*
 * Acts as both an instruction and the binding its own body refers to. Type checking, reduced type
 * checking, type lookup and reading all handle the value in the outer binding environment and the
 * body in a copy extended with this let. Evaluation binds the value to this let in the interpreter
 * environment for the length of the body. The ISpecialForm answers tell generic tree walkers that
 * only the body sees the binding and sits in tail position.
 */
package com.ibm.xylem.instructions;

import com.ibm.xylem.Binding;
import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.Function;
import com.ibm.xylem.IBinding;
import com.ibm.xylem.IDebuggerInterceptor;
import com.ibm.xylem.ISpecialForm;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.ReadObjectFileHelper;
import com.ibm.xylem.Type;
import com.ibm.xylem.TypeCheckException;
import com.ibm.xylem.TypeEnvironment;
import com.ibm.xylem.WriteObjectFileHelper;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.interpreter.IAppendableStream;

import java.io.IOException;
import java.util.LinkedList;

/**
 * A let: binds a name to the value of one instruction (child 0) within the body (child 1). The
 * let is itself the binding its name refers to, so identifiers in the body resolve to it, and
 * its type is the type of its value. Being a binding (a key of the interpreter's and the code
 * generators' maps), a let keeps identity equality.
 */
public abstract class LetBaseInstruction extends Instruction implements IBinding, ISpecialForm {
    /**
     * The name that identifiers in the body resolve to; it is read and written as a binding name,
     * like an identifier's name.
     */
    protected Object m_name;
    protected Instruction m_value;
    protected Instruction m_body;
    /** The type of the value, set by type checking. */
    protected Type m_valueType;
    /**
     * A per-binding slot for the interpreter, used only through the IBinding accessors below.
     */
    protected Object m_interpreterStoredValue;

    public LetBaseInstruction() {
    }

    public LetBaseInstruction(Object name, Instruction value, Instruction body) {
        m_name = name;
        m_value = value;
        m_body = body;
    }

    public Object getName() {
        return m_name;
    }

    public void setName(Object name) {
        m_name = name;
    }

    public Object getVariable() {
        return m_name;
    }

    public void setVariable(Object name) {
        m_name = name;
    }

    public Instruction getValue() {
        return m_value;
    }

    public void setValue(Instruction value) {
        m_value = value;
    }

    public Instruction getBody() {
        return m_body;
    }

    public void setBody(Instruction body) {
        m_body = body;
    }

    /** The environment of the body: the given one, extended with this let. */
    protected BindingEnvironment bodyEnvironment(BindingEnvironment bindingEnvironment) {
        // A fresh environment is made on each call, so the caller's environment never gains this
        // let. The value, which is handled in the caller's environment, cannot see its own let.
        BindingEnvironment bodyEnvironment = new BindingEnvironment(bindingEnvironment);
        bodyEnvironment.setVariableBinding(this);
        return bodyEnvironment;
    }

    public Type typeCheck(TypeEnvironment typeEnvironment, BindingEnvironment bindingEnvironment,
                          LinkedList worklist) throws TypeCheckException {
        // The value is checked first and its type kept, because identifiers in the body ask this
        // let for getBindingType while the body is checked. The body's type becomes the let's
        // type.
        super.doDefaultTypeCheck(typeEnvironment, bindingEnvironment, worklist);
        m_valueType = m_value.typeCheck(typeEnvironment, bindingEnvironment, worklist);
        return setCachedType(m_body.typeCheck(typeEnvironment, bodyEnvironment(bindingEnvironment), worklist));
    }

    public Type getType(TypeEnvironment typeEnvironment, BindingEnvironment bindingEnvironment) {
        // No body environment is stored, so it is rebuilt on each call.
        return m_body.getType(typeEnvironment, bodyEnvironment(bindingEnvironment));
    }

    public void typeCheckReduced(TypeEnvironment typeEnvironment, BindingEnvironment bindingEnvironment,
                                 LinkedList worklist) {
        m_value.typeCheckReduced(typeEnvironment, bindingEnvironment, worklist);
        // typeCheckReduced returns no type, so the value's type is read back through getType once
        // the value has been checked.
        m_valueType = m_value.getType(typeEnvironment, bindingEnvironment);
        m_body.typeCheckReduced(typeEnvironment, bodyEnvironment(bindingEnvironment), worklist);
    }

    public int getChildInstructionCount() {
        return 2;
    }

    public Instruction getChildInstruction(int index) {
        switch (index) {
            case 0: return m_value;
            case 1: return m_body;
            default: throw new IndexOutOfBoundsException(String.valueOf(index));
        }
    }

    public void setChildInstruction(int index, Instruction instruction) {
        switch (index) {
            case 0: m_value = instruction; break;
            case 1: m_body = instruction; break;
            default: throw new IndexOutOfBoundsException(String.valueOf(index));
        }
    }

    /**
     * The value is evaluated and bound to this let while the body is evaluated; the value the
     * let had before (from an enclosing evaluation) is restored afterwards.
     */
    public Object evaluate(Environment environment, Function function, IDebuggerInterceptor debugger,
                           boolean isTail) {
        if (null != debugger) {
            debugger.enter(this, environment, function);
        }
        // The value is never in tail position, because the body still has to run after it.
        Object value = m_value.evaluate(environment, function, debugger, false);
        // bind returns the value this let held before, such as one bound by an outer, recursive
        // evaluation of the same let. The finally block puts that value back even if the body
        // throws. For example, if an outer run binds 1 and an inner run binds 2, the let holds 1
        // again after the inner run returns.
        Object saved = environment.bind(this, value);
        Object result;
        try {
            result = m_body.evaluate(environment, function, debugger, isTail);
        } finally {
            environment.bind(this, saved);
        }
        return Debugger.leave(debugger, this, environment, function, result);
    }

    public void evaluate(IAppendableStream stream, Environment environment, Function function,
                         IDebuggerInterceptor debugger) {
        if (null != debugger) {
            debugger.enter(this, environment, function);
        }
        // This is the stream form of the evaluation above. The body appends to the stream, so
        // there is no result to pass to leave.
        Object value = m_value.evaluate(environment, function, debugger, false);
        Object saved = environment.bind(this, value);
        try {
            m_body.evaluate(stream, environment, function, debugger);
        } finally {
            environment.bind(this, saved);
        }
        Debugger.leave(debugger, this, environment, function, null);
    }

    /** For lets made during reduction, which are not type-checked: the type of the value. */
    public void setValueType(Type type) {
        m_valueType = type;
    }

    // IBinding

    public Type getBindingType() {
        // A let made during reduction may have no value type set, since it was neither
        // type-checked nor given one through setValueType. In that case the type cached on the
        // value is used.
        return (m_valueType != null) ? m_valueType : m_value.getCachedType();
    }

    public LetInstruction getLet() {
        // Only a LetInstruction answers with itself. IdentifierInstruction uses this answer to
        // decide whether a name is static or bound to a literal.
        return (this instanceof LetInstruction) ? (LetInstruction) this : null;
    }

    public ISpecialForm getOrigin() {
        return this;
    }

    public Object getInterpreterStoredValue() {
        return m_interpreterStoredValue;
    }

    public Object setInterpreterStoredValue(Object value) {
        // The previous value is returned so that a caller can restore it, as evaluate does with
        // bind.
        Object previous = m_interpreterStoredValue;
        m_interpreterStoredValue = value;
        return previous;
    }

    public int compareTo(Object other) {
        return Binding.compare(this, other);
    }

    // ISpecialForm: the body (child 1) sees this let; the value does not.

    public boolean isChildInstructionBody(int index) {
        return index == 1;
    }

    public IBinding[] getChildInstructionBindings(int index) {
        // Index 0, and any other index except 1, introduces no binding.
        return (index == 1) ? new IBinding[] { this } : NO_BINDINGS;
    }

    public boolean isChildInstructionInTailPosition(int index) {
        return index == 1;
    }

    public String innerToString() {
        return "let " + m_name;
    }

    public boolean equals(Object other) {
        // Two lets with the same name and parts are still different bindings, so equality must
        // stay by identity to keep them apart as map keys.
        return other == this;
    }

    public int hashCode() {
        return System.identityHashCode(this);
    }

    public void read(ReadObjectFileHelper helper, BindingEnvironment bindingEnvironment) throws Exception {
        super.read(helper, bindingEnvironment);
        m_name = helper.readBindingName();
        m_value = helper.readInstruction(bindingEnvironment);
        // The body is read in the extended environment, so identifiers inside it can resolve to
        // this let. The read order must match the write order: name, value, body.
        m_body = helper.readInstruction(bodyEnvironment(bindingEnvironment));
    }

    public void write(WriteObjectFileHelper helper) throws IOException {
        super.write(helper);
        helper.writeBindingName(m_name);
        helper.writeInstruction(m_value);
        helper.writeInstruction(m_body);
    }
}
