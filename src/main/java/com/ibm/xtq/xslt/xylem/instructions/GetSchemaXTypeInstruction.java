/*
 * Builds the XPath data type of the node at a cursor. An empty cursor gives null, an empty schema
 * type name gives the shared EmptyXType, a name with no schema type object gives NamedXType, and a
 * name with an object gives SchemaNamedXType. evaluate makes this choice in the interpreter, and
 * generateCodeBasedOnDataFlow writes it out as Java source through helper locals. The QName and
 * NamedXType classes are resolved when the class is initialized and feed two FCG type constants,
 * while SchemaNamedXType is resolved only when source generation first needs it.
 */
package com.ibm.xtq.xslt.xylem.instructions;

import com.ibm.xtq.xml.xdm.XDMCursor;
import com.ibm.xtq.xslt.xylem.interpreter.CursorStream;
import com.ibm.xtq.xslt.xylem.types.CursorType;
import com.ibm.xtq.xslt.xylem.types.QNameType;
import com.ibm.xtq.xslt.xylem.types.XPathDataType;
import com.ibm.xtq.xslt.xylem.xpath20.typesystem.EmptyXType;
import com.ibm.xtq.xslt.xylem.xpath20.typesystem.NamedXType;
import com.ibm.xtq.xslt.xylem.xpath20.typesystem.SchemaNamedXType;
import com.ibm.xtq.xslt.xylem.xpath20.typesystem.XType;
import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.Function;
import com.ibm.xylem.IDebuggerInterceptor;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.Type;
import com.ibm.xylem.TypeCheckException;
import com.ibm.xylem.TypeEnvironment;
import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgClassReferenceType;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;
import com.ibm.xylem.instructions.IdentifierInstruction;
import com.ibm.xylem.instructions.UnaryPrimopInstruction;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.types.JavaObjectType;

import java.util.LinkedList;

import javax.xml.namespace.QName;

/**
 * Instruction representing the function that returns the XPath data
 * type of the node at a cursor.
 * <p>
 * Invalid inputs : 
 * <p>
 * if the cursor is empty return null
 */
public class GetSchemaXTypeInstruction extends UnaryPrimopInstruction {
    
    public GetSchemaXTypeInstruction(Instruction operand) {
        super(operand);
    }

    public GetSchemaXTypeInstruction() {
        // With no operand given, the instruction reads the identifier "__context__", so it applies
        // to the current context cursor.
        this(new IdentifierInstruction("__context__"));
    }

    /**
     * Clone this instruction without any type information.
     * @return  a copy of this instruction where it or any of its sub-instructions
     *          hasn't been type checked before
     */
    public Instruction cloneWithoutTypeInformation() {
        // The operand is cloned too, so the copy carries no type information.
        return new GetSchemaXTypeInstruction( m_operand.cloneWithoutTypeInformation() );
    }
    
    
    /**
     * @see com.ibm.xylem.Instruction#typeCheck(com.ibm.xylem.TypeEnvironment, BindingEnvironment, LinkedList)
     */
    public Type typeCheck(TypeEnvironment typeEnvironment, BindingEnvironment bindingEnvironment, LinkedList visitedFlowNode) throws TypeCheckException
    {
        super.doDefaultTypeCheck(typeEnvironment, bindingEnvironment, visitedFlowNode);

        Type type = m_operand.typeCheck(typeEnvironment, bindingEnvironment, visitedFlowNode);
        // Forcing the operand to the cursor type is what lets evaluate cast the operand's value to
        // CursorStream.
        typeEnvironment.unify(type, CursorType.s_cursorType, this);

        // The cached result type is always the XPath data type, whatever the operand is.
        return setCachedType(XPathDataType.s_xpathDataType);
    }

    
    /**
     * @see com.ibm.xylem.Instruction#getType(com.ibm.xylem.TypeEnvironment, BindingEnvironment)
     */
    public Type getType(TypeEnvironment typeEnvironment, BindingEnvironment me) {
        // Returns the same type that typeCheck caches, without consulting either environment.
        return XPathDataType.s_xpathDataType;
    }


    /**
     * @see com.ibm.xylem.Instruction#generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper, CodeGenerationTracker, String, boolean)
     */
    public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper dfcgHelper,
                                              CodeGenerationTracker tracker,
                                              String generatedVariableSuggestedName,
                                              boolean isExposed) {
        TypeEnvironment env = tracker.m_typeEnvironment;
        
        String destInstruction =
            dfcgHelper.generateNewLocalVariableName(generatedVariableSuggestedName);
        // Two helper locals hold the parsed QName and the schema type object, so the final
        // expression can use each one by name.
        String qnameInstruction =
            dfcgHelper.generateNewLocalVariableName(null);
        String nodeInstruction =
            dfcgHelper.generateNewLocalVariableName();

        // The schema type object's local is declared as plain Object, because this method does not
        // fix the object's class.
        Type objectType = new JavaObjectType("java.lang.Object");

        //CHECK : Do we need a seperate name for this
        String operandInstruction =
            tracker.generateConventionally(m_operand,dfcgHelper);

        // QName.valueOf parses the name string: "{ns}price" gives namespace ns and local part
        // price, and a name without braces becomes a local part only.
        dfcgHelper.appendAssignment(qnameInstruction,
                                    QNameType.s_qnameType,
                                    "javax.xml.namespace.QName.valueOf(" + operandInstruction + ".getSchemaTypeName())",
                                    tracker);
        
        // The schema type object's local is tested against null in the final expression to choose
        // between NamedXType and SchemaNamedXType.
        dfcgHelper.appendAssignment(nodeInstruction,
                                    objectType,
                                    operandInstruction + ".getSchemaTypeObject()",
                                    tracker);
        
        // Empty cursor gives null and an empty type name EmptyXType, as in evaluate. A null schema
        // type object gives NamedXType(name). Otherwise the result is SchemaNamedXType(name,
        // object). The SchemaNamedXType class is looked up on first use and cached.
        dfcgHelper.appendAssignment(destInstruction,
                                    getType(env, tracker.m_bindingEnvironment),
                                    operandInstruction + 
                                    ".isEmpty() ? null" + " : (" + operandInstruction +
                                    ".getSchemaTypeName().length() == 0 ? (" + XType.class.getName() + ") " +
                                    EmptyXType.class.getName() + ".s_emptyXType : ((" + 
                                    nodeInstruction + " == null)?" +
                                    "new " + namedXTypeClass.getName() + "(" + qnameInstruction + ")" +
                                    " : new " +
                                    (schemaNamedXTypeClass == null
                                        ? (schemaNamedXTypeClass = classForName("com.ibm.xtq.xslt.xylem.xpath20.typesystem.SchemaNamedXType"))
                                        : schemaNamedXTypeClass).getName() +
                                    "(" + qnameInstruction + "," + nodeInstruction + ")))",
                                    tracker);

        // The name of the result local is returned so later code can refer to it.
        return destInstruction;
        
    }
     
    /** A helper method to print a string representation for this
     * node without enclosing parenthesis.
     * @return a String representation of the instruction<p>
     */
    public String innerToString() {
        return "get-schema-xpath-data-type";
    }

    public Instruction cloneWithoutTypeInformation(Instruction operand) {
        return new GetSchemaXTypeInstruction (operand);
    }

    /**
     * The operand must evaluate to a CursorStream; Debugger.leave returns the value passed to it,
     * so each branch's XType, or null, is the result.
     */
    public Object evaluate(Environment env, Function function,
                           IDebuggerInterceptor debugger, boolean stackifyState) {
        if (null != debugger) {
			debugger.enter(this, env, function);
		}

        Object o = m_operand.evaluate(env, function,debugger, false);
        XDMCursor cursor = ((CursorStream)o).getCursor();

        if (cursor.isEmpty()) {
            return (Debugger.leave(debugger, this, env, function, null));
        } 

        // An empty name maps to a null qname, so QName.valueOf only sees non-empty names; for
        // example "" gives EmptyXType, and "{ns}price" with a null object gives NamedXType.
        String n = cursor.getSchemaTypeName(); QName qname = n.length() == 0 ? null : QName.valueOf(n);
        Object obj = cursor.getSchemaTypeObject();
        XType result;
        if(qname == null) {
            result = EmptyXType.s_emptyXType;
        } else if(obj == null) {
            // With no schema type object, only the name is kept.
            result = new NamedXType(qname);
        } else {
            // With a schema type object, both the name and the object are kept.
            result = new SchemaNamedXType(qname,obj);
        }

        return (Debugger.leave(debugger, this, env, function,result));
        
    }

    /**
     * These static fields come before QNAMETYPE and NAMEXTYPETYPE because static initializers run
     * in textual order, and those constants read them; a missing class fails class initialization
     * with NoClassDefFoundError.
     */
    static Class qnameClass = classForName("javax.xml.namespace.QName");
    static Class namedXTypeClass = classForName("com.ibm.xtq.xslt.xylem.xpath20.typesystem.NamedXType");
    // Loaded on first use
    static Class schemaNamedXTypeClass;
       
    /**
     * These FCG class-reference types are built from the names of the classes resolved above.
     */
    public static final FcgType QNAMETYPE = new FcgClassReferenceType(qnameClass.getName());
    public static final FcgType NAMEXTYPETYPE = new FcgClassReferenceType(namedXTypeClass.getName());
            
    /**
     * Wraps the checked ClassNotFoundException in NoClassDefFoundError, so a missing class fails
     * as an Error without a try block at the call site.
     */
    static Class classForName(String className)
    {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
