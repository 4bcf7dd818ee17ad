/*
 * Tests whether two node cursors lie in the same document, producing a boolean. typeCheck unifies
 * both operands with the cursor type. evaluate unwraps both CursorStream results and calls
 * isInSameDocument on the first cursor with the second as argument. Each of the three code
 * generators emits that call after generating operand1 and then operand2: as Java source text, as
 * a BCEL invokeinterface on XDMNode, and as an Fcg interface call. The XDMNode Class is loaded by
 * name once and cached in a static field that s_nodeType and the generators share.
 */
package com.ibm.xtq.xslt.xylem.instructions;

import org.apache.bcel.generic.BasicType;
import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.ObjectType;
import com.ibm.xtq.xslt.translator.StaticError;
import com.ibm.xtq.xslt.xylem.interpreter.CursorStream;
import com.ibm.xtq.xslt.xylem.types.CursorType;
import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.Function;
import com.ibm.xylem.IDebuggerInterceptor;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.PrettyPrinter;
import com.ibm.xylem.Type;
import com.ibm.xylem.TypeCheckException;
import com.ibm.xylem.TypeEnvironment;
import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.codegen.fcg.iface.FcgCodeGen;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgBasicType;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgInstructionList;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;
import com.ibm.xylem.instructions.BinaryPrimopInstruction;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.types.BooleanType;

import java.util.LinkedList;

public class SameDocumentInstruction extends BinaryPrimopInstruction {
    /**
     * BCEL parameter type for the single isInSameDocument argument. Building it in the static
     * initializer fills xdmNodeClass as soon as this class is initialized.
     */
    static final ObjectType s_nodeType = new ObjectType((SameDocumentInstruction.xdmNodeClass == null
            ? (SameDocumentInstruction.xdmNodeClass = classForName("com.ibm.xtq.xml.xdm.XDMNode"))
            : SameDocumentInstruction.xdmNodeClass).getName());

    /**
     * The type is cached as boolean at construction, so it is already known before any type check.
     */
    public SameDocumentInstruction(Instruction operand1, Instruction operand2) {
        super(operand1, operand2);
        setCachedType(BooleanType.s_booleanType);
    }

    public SameDocumentInstruction() {
    }

    public Type getType(TypeEnvironment constraints, BindingEnvironment loosedBindings) {
        return BooleanType.s_booleanType;
    }

    @Override
    public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper helper, CodeGenerationTracker tracker, String bindTo, boolean classTypeIfApplicable) {
        // Generates operand1, then operand2, as Java source. It then assigns
        // first.isInSameDocument(second) to a new local whose type comes from getType, which is
        // always boolean.
        TypeEnvironment constraints = tracker.m_typeEnvironment;
        String resultVar = helper.generateNewLocalVariableName(bindTo);
        String first = tracker.generateConventionally(m_operand1, helper);
        String second = tracker.generateConventionally(m_operand2, helper);
        helper.appendAssignment(resultVar, getType(constraints, tracker.m_bindingEnvironment), first + ".isInSameDocument(" + second + ")", tracker);
        return resultVar;
    }

    @Override
    public void generateCode(BCELCodeGenerationHelper helper, CodeGenerationTracker tracker, String bindTo, InstructionHandle location, InstructionListBuilder ilb) {
        // The receiver is pushed first and the argument second, so that invokeinterface finds the
        // receiver below its single argument on the stack.
        tracker.generateConventionally(m_operand1, helper, null, ilb);
        tracker.generateConventionally(m_operand2, helper, null, ilb);
        ilb.appendInvokeInterface((xdmNodeClass == null ? xdmNodeClass = classForName("com.ibm.xtq.xml.xdm.XDMNode") : xdmNodeClass).getName(), "isInSameDocument",
                BasicType.BOOLEAN, new org.apache.bcel.generic.Type[] {
                    s_nodeType
                });
    }

    @Override
    public FcgType generateCode(FcgCodeGen gen, CodeGenerationTracker tracker, String bindTo, boolean inThreadOnly, FcgInstructionList ilist) {
        // The receiver is generated through the cursor helper, which may clone the cursor first.
        // The FcgType it reports decides whether the check below passes.
        FcgType operand1Type = CursorType.generateWithCloneIfNeeded(m_operand1, gen, tracker, ilist);

        // Only the receiver's type is checked, because the interface call needs an XDMNode on
        // which to invoke (a cursor, of any class, is widened to XDMCursor, an XDMNode). The second
        // operand's type is not checked here.
        if (operand1Type != FcgType.XDMCURSOR) {
            throw new StaticError("ERR_SYSTEM", "SameDocumentInstruction, m_operand1 not of expected type: " + operand1Type);
        }

        FcgBasicType returnType = FcgType.BOOLEAN;

        // Generated after the receiver, this supplies the one argument counted in the interface
        // call below.
        tracker.generateConventionally(m_operand2, gen, ilist);

        // The argument count of 1 covers only the second operand; the receiver is not counted.
        ilist.invokeInterfaceMethod(gen.getInterfaceType((xdmNodeClass == null ? xdmNodeClass = classForName("com.ibm.xtq.xml.xdm.XDMNode") : xdmNodeClass).getName()),
                "isInSameDocument", returnType, 1);

        return returnType;
    }

    public Instruction cloneWithoutTypeInformation() {
        // Clones both children recursively. The two-argument overload below instead wraps the
        // instructions it is given without cloning them.
        return new SameDocumentInstruction(m_operand1.cloneWithoutTypeInformation(), m_operand2.cloneWithoutTypeInformation());
    }

    public Type typeCheck(TypeEnvironment constraints, BindingEnvironment bindings, LinkedList constraintSet) throws TypeCheckException
    {
        super.doDefaultTypeCheck(constraints, bindings, constraintSet);
        // Both operands must unify with the cursor type. A mismatch is reported by the type
        // environment against this instruction.
        constraints.unify(m_operand1.typeCheck(constraints, bindings, constraintSet), CursorType.s_cursorType, this);
        constraints.unify(m_operand2.typeCheck(constraints, bindings, constraintSet), CursorType.s_cursorType, this);
        return BooleanType.s_booleanType;
    }

    /**
     * Prints as a same-document? form, with both operands nested one level deeper.
     */
    public void toString(PrettyPrinter pp, int nestingLevel) {
        pp.printFormOpen("same-document?", nestingLevel);
        m_operand1.toString(pp, nestingLevel + 1);
        m_operand2.toString(pp, nestingLevel + 1);
        pp.printFormClose(nestingLevel);
    }

    @Override
    public Object evaluate(Environment environment, Function currentFunction, IDebuggerInterceptor interceptor, boolean inThreadOnly) {
        if (null != interceptor) {
            interceptor.enter(this, environment, currentFunction);
        }
        // Operands are evaluated left to right and each is cast to CursorStream. The cursor
        // comparison then selects Boolean.TRUE or Boolean.FALSE.
        Object result = ((CursorStream) m_operand1.evaluate(environment, currentFunction, interceptor, false)).getCursor().isInSameDocument(
                ((CursorStream) m_operand2.evaluate(environment, currentFunction, interceptor, false)).getCursor()) ? Boolean.TRUE : Boolean.FALSE;
        return Debugger.leave(interceptor, this, environment, currentFunction, result);
    }

    public Instruction cloneWithoutTypeInformation(Instruction arg0, Instruction arg1) {
        return new SameDocumentInstruction(arg0, arg1);
    }

    /**
     * Filled at static initialization through s_nodeType. Each generator still checks it for null
     * before use.
     */
    static Class xdmNodeClass;

    /**
     * Loads a class by name and turns a ClassNotFoundException into a NoClassDefFoundError that
     * carries its message.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException exc) {
            throw new NoClassDefFoundError(exc.getMessage());
        }
    }

}
