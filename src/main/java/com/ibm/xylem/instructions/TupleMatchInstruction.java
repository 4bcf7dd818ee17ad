/*
 * Splits a tuple value into named components and evaluates a body that can see them. Type checking
 * gives each component binding a fresh type variable, unifies the tuple's type with a tuple type
 * built from those variables, and then checks the body in an environment extended by the bindings.
 * The interpreter evaluates the tuple, binds each component in the shared Environment, runs the
 * body, and restores the previous values afterwards. Before code generation,
 * cloneAndRemoveTupleType rewrites the instruction as a one-case MatchInstruction over the same
 * bindings, so all three code generators refuse it. Serialization writes the tuple, the count of
 * names, the names and the body, and reading follows that order.
 */
package com.ibm.xylem.instructions;

import org.apache.bcel.generic.InstructionHandle;
import com.ibm.xylem.Binding;
import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.Function;
import com.ibm.xylem.IBinding;
import com.ibm.xylem.IDebuggerInterceptor;
import com.ibm.xylem.INewNameGenerator;
import com.ibm.xylem.ISpecialForm;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.PolymorphicADTDesugarer;
import com.ibm.xylem.PrettyPrinter;
import com.ibm.xylem.ReadObjectFileHelper;
import com.ibm.xylem.ReductionHelper;
import com.ibm.xylem.Type;
import com.ibm.xylem.TypeCheckException;
import com.ibm.xylem.TypeEnvironment;
import com.ibm.xylem.WriteObjectFileHelper;
import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.codegen.fcg.iface.FcgCodeGen;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgInstructionList;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.interpreter.IAppendableStream;
import com.ibm.xylem.interpreter.Tuple;
import com.ibm.xylem.types.ConstructorDataType;
import com.ibm.xylem.types.TupleType;
import com.ibm.xylem.types.TypeVariable;

import java.io.IOException;
import java.util.LinkedList;
import java.util.Map;

/**
 * Takes a tuple apart: each component of the tuple (child 0) is bound to one name within the
 * body (child 1). Made by TupleInstruction.desugarDestruction; like tuples themselves it has no
 * generated code.
 */
public class TupleMatchInstruction extends Instruction implements ISpecialForm {
    /**
     * Child 0: the expression whose value is taken apart.
     */
    protected Instruction m_tuple;
    /**
     * Position i binds component i of the tuple, so the array's length is the tuple's arity.
     */
    protected Binding[] m_bindings;
    /**
     * Child 1: the only child that sees the component bindings.
     */
    public Instruction m_body;

    public TupleMatchInstruction() {
        // Used before read; the bindings stay empty until read calls setNames.
        m_bindings = new Binding[0];
    }

    public TupleMatchInstruction(Instruction tuple, Object[] names, Instruction body) {
        m_tuple = tuple;
        m_body = body;
        setNames(names);
    }

    private void setNames(Object[] names) {
        // Each call makes new Binding objects with fresh type variables and this instruction as
        // owner, so a copy built from getNames never shares bindings with its source.
        m_bindings = new Binding[names.length];
        for (int i = 0; i < names.length; i++) {
            m_bindings[i] = new Binding(names[i], new TypeVariable(), this);
        }
    }

    private Object[] getNames() {
        Object[] names = new Object[m_bindings.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = m_bindings[i].getName();
        }
        return names;
    }

    public Binding[] getBindings() {
        return m_bindings;
    }

    public Instruction getTuple() {
        return m_tuple;
    }

    public Instruction getBody() {
        return m_body;
    }

    /**
     * A child environment over the given one that also holds the component bindings, so the body's
     * identifiers resolve to them; type checking, type queries, reduction and reading all build
     * the body's environment here.
     */
    private BindingEnvironment bodyEnvironment(BindingEnvironment bindingEnvironment) {
        BindingEnvironment bodyEnvironment = new BindingEnvironment(bindingEnvironment);
        for (int i = 0; i < m_bindings.length; i++) {
            bodyEnvironment.setVariableBinding(m_bindings[i]);
        }
        return bodyEnvironment;
    }

    public Type typeCheck(TypeEnvironment typeEnvironment, BindingEnvironment bindingEnvironment,
                          LinkedList worklist) throws TypeCheckException {
        super.doDefaultTypeCheck(typeEnvironment, bindingEnvironment, worklist);
        Type[] componentTypes = new Type[m_bindings.length];
        for (int i = 0; i < m_bindings.length; i++) {
            // Each binding is attached to this type environment before its type is read for the
            // tuple type.
            m_bindings[i].setTypeEnvironment(typeEnvironment);
            componentTypes[i] = m_bindings[i].getBindingType();
        }
        // With names a and b, the expected type is a tuple of two type variables; unifying it with
        // a tuple of int and char gives a the type int and b the type char.
        typeEnvironment.unify(m_tuple.typeCheck(typeEnvironment, bindingEnvironment, worklist),
                              new TupleType(componentTypes), this);
        // The body's type is the type of the whole instruction.
        return setCachedType(m_body.typeCheck(typeEnvironment, bodyEnvironment(bindingEnvironment), worklist));
    }

    public Type getType(TypeEnvironment typeEnvironment, BindingEnvironment bindingEnvironment) {
        return m_body.getType(typeEnvironment, bodyEnvironment(bindingEnvironment));
    }

    public Instruction cloneWithoutTypeInformation() {
        // The copy gets new bindings with the same names and fresh type variables, and the
        // children are copied without their types.
        return new TupleMatchInstruction(m_tuple.cloneWithoutTypeInformation(), getNames(),
                                         m_body.cloneWithoutTypeInformation());
    }

    public Instruction cloneShallow() {
        return new TupleMatchInstruction(m_tuple, getNames(), m_body);
    }

    /** The component names are replaced by fresh ones, in the body as well. */
    public Instruction assignNewNames(Map instructionMappings, INewNameGenerator nameGenerator) {
        // The tuple is renamed before the component names enter the mappings, so those names
        // affect only the body; the entries are still in the map after return.
        Instruction tuple = m_tuple.assignNewNames(instructionMappings, nameGenerator);
        Object[] names = new Object[m_bindings.length];
        for (int i = 0; i < names.length; i++) {
            // For example, names x and y become two fresh names, and identifiers x and y in the
            // body are mapped to identifiers of those fresh names.
            names[i] = nameGenerator.getNewName();
            instructionMappings.put(m_bindings[i].getName(), new IdentifierInstruction(names[i]));
        }
        return new TupleMatchInstruction(tuple, names, m_body.assignNewNames(instructionMappings, nameGenerator));
    }

    public int getChildInstructionCount() {
        return 2;
    }

    public Instruction getChildInstruction(int index) {
        switch (index) {
            case 0: return m_tuple;
            case 1: return m_body;
            default: throw new IndexOutOfBoundsException(String.valueOf(index));
        }
    }

    public void setChildInstruction(int index, Instruction instruction) {
        switch (index) {
            case 0: m_tuple = instruction; break;
            case 1: m_body = instruction; break;
            default: throw new IndexOutOfBoundsException(String.valueOf(index));
        }
    }

    public boolean isChildInstructionBody(int index) {
        return index == 1;
    }

    public IBinding[] getChildInstructionBindings(int index) {
        // Only the body sees the components; the tuple expression gets none.
        return (index == 1) ? m_bindings : NO_BINDINGS;
    }

    public boolean isChildInstructionInTailPosition(int index) {
        return index == 1;
    }

    /** The tuple becomes basic; the body is reduced with the component bindings kept as they are. */
    public void generateReducedForm(ReductionHelper helper, Instruction[] top, BindingEnvironment bindingEnvironment) {
        // The tuple expression is reduced to a basic instruction first, in the outer environment.
        m_tuple = helper.reduceToBasicInstruction(top, m_tuple, bindingEnvironment);
        // The helper is cloned so that upgrading the component bindings affects only the body's
        // reduction and not the caller's helper.
        ReductionHelper bodyHelper = (ReductionHelper) helper.clone();
        for (int i = 0; i < m_bindings.length; i++) {
            bodyHelper.upgradeBinding(m_bindings[i]);
        }
        m_body = bodyHelper.reduce(m_body, bodyEnvironment(bindingEnvironment));
        // This instruction stays in place as the reduced result, now holding the reduced children.
        top[0] = this;
        m_bindingEnvironment = null;
    }

    public Object evaluate(Environment environment, Function function, IDebuggerInterceptor debugger,
                           boolean isTail) {
        if (null != debugger) {
            debugger.enter(this, environment, function);
        }
        // Binding happens before the try, so if evaluating the tuple fails, there is nothing to
        // restore.
        Object[] saved = bindComponents(environment, function, debugger);
        Object result;
        try {
            result = m_body.evaluate(environment, function, debugger, isTail);
        } finally {
            // Restoring in finally brings back the values these same bindings had in an outer
            // activation, even when the body throws.
            restore(environment, saved);
        }
        return Debugger.leave(debugger, this, environment, function, result);
    }

    public void evaluate(IAppendableStream stream, Environment environment, Function function,
                         IDebuggerInterceptor debugger) {
        if (null != debugger) {
            debugger.enter(this, environment, function);
        }
        Object[] saved = bindComponents(environment, function, debugger);
        try {
            m_body.evaluate(stream, environment, function, debugger);
        } finally {
            restore(environment, saved);
        }
        Debugger.leave(debugger, this, environment, function, null);
    }

    private Object[] bindComponents(Environment environment, Function function, IDebuggerInterceptor debugger) {
        // The tuple must hold at least as many values as there are bindings; type checking makes
        // the arities equal.
        Object[] values = ((Tuple) m_tuple.evaluate(environment, function, debugger, false)).getValues();
        Object[] saved = new Object[m_bindings.length];
        for (int i = 0; i < m_bindings.length; i++) {
            // bind returns the replaced value, or null if there was none, and that value is kept
            // for restore.
            saved[i] = environment.bind(m_bindings[i], values[i]);
        }
        return saved;
    }

    private void restore(Environment environment, Object[] saved) {
        for (int i = 0; i < m_bindings.length; i++) {
            // A binding that had no value before is bound to null rather than removed.
            environment.bind(m_bindings[i], saved[i]);
        }
    }

    /**
     * Desugaring: the match of the one constructor of the data type that stands for the tuple
     * type, binding the same bindings (which the function's binding environment knows).
     */
    public Instruction cloneAndRemoveTupleType(PolymorphicADTDesugarer desugarer) {
        // The data type is looked up from the tuple before the superclass rewrite runs.
        ConstructorDataType adt = desugarer.getTupleDataType(m_tuple);
        super.cloneAndRemoveTupleType(desugarer);
        // The names array only sets the arity; it is replaced on the next line.
        MatchInstruction.DeconstructionMatch match = new MatchInstruction.DeconstructionMatch(adt.m_constructors[0],
                                                                                              new Object[m_bindings.length], m_body);
        // The match reuses these Binding objects, so identifiers in the body still resolve to them
        // after the rewrite.
        match.m_bindings = m_bindings;
        for (int i = 0; i < m_bindings.length; i++) {
            // Each binding is registered with the desugarer.
            desugarer.registerBinding(m_bindings[i]);
        }
        return new MatchInstruction(m_tuple, new MatchInstruction.Match[] { match }, null);
    }

    public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper gen, CodeGenerationTracker tracker,
                                              String target, boolean tailRecursive) {
        // Every code generator throws, so the instruction must be replaced through
        // cloneAndRemoveTupleType before any code is generated.
        throw new UnsupportedOperationException("tuple is syntactic sugar and must be removed prior to codegen");
    }

    public void generateCode(BCELCodeGenerationHelper gen, CodeGenerationTracker tracker, String target,
                             InstructionHandle tail, InstructionListBuilder ilb) {
        throw new UnsupportedOperationException("tuple is syntactic sugar and must be removed prior to codegen");
    }

    public FcgType generateCode(FcgCodeGen gen, CodeGenerationTracker tracker, String target,
                                boolean tailRecursive, FcgInstructionList ilb) {
        throw new UnsupportedOperationException("tuple is syntactic sugar and must be removed prior to codegen");
    }

    public String innerToString() {
        return "tuple-match";
    }

    public void toString(PrettyPrinter printer, int indent) {
        // Prints as (tuple-match tuple name1 name2 ... body).
        printer.printFormOpen(innerToString(), indent);
        m_tuple.toString(printer, indent + 1);
        for (int i = 0; i < m_bindings.length; i++) {
            printer.printIdentifier(m_bindings[i].getName(), indent + 1);
        }
        if (m_body != null) m_body.toString(printer, indent + 1);
        else printer.printToken("!!null-body!!", indent + 1);
        printer.printFormClose(indent);
    }

    public void read(ReadObjectFileHelper helper, BindingEnvironment bindingEnvironment) throws Exception {
        super.read(helper, bindingEnvironment);
        m_tuple = helper.readInstruction(bindingEnvironment);
        // The count comes before the names, in the order write uses.
        Object[] names = new Object[helper.readInt()];
        for (int i = 0; i < names.length; i++) {
            names[i] = helper.readBindingName();
        }
        // The bindings have to exist before the body is read, because the body is read in the
        // environment that holds them.
        setNames(names);
        m_body = helper.readInstruction(bodyEnvironment(bindingEnvironment));
    }

    public void write(WriteObjectFileHelper helper) throws IOException {
        super.write(helper);
        helper.writeInstruction(m_tuple);
        // The order written here must match the order read expects: tuple, count, names, body.
        helper.writeInt(m_bindings.length);
        for (int i = 0; i < m_bindings.length; i++) {
            helper.writeBindingName(m_bindings[i].getName());
        }
        helper.writeInstruction(m_body);
    }
}
