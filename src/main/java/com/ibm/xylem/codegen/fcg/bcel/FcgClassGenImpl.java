/*
 * Builds a Java class file with Apache BCEL behind the FcgClassGeneration interface. The
 * constructor creates one ClassGen, its constant pool and an InstructionFactory, and field
 * builders and method builders share them. The newMethodGen variants wrap a MethodGen that is
 * bound to the caller's instruction list and this pool. addMethod finalises a method and adds it
 * to the class, and addField records a field and adds it at once. dump writes the class; if no
 * constructor was requested, it first adds a public no-argument constructor that calls the
 * superclass constructor and then runs the init code of each instance field.
 */
package com.ibm.xylem.codegen.fcg.bcel;

import org.apache.bcel.generic.ArrayType;
import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.FieldGen;
import org.apache.bcel.generic.InstructionFactory;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.Type;
import com.ibm.xylem.codegen.fcg.iface.FcgCodeGen;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgArrayType;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgAttrs;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgBasicType;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgClassGeneration;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgField;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgInstructionList;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgMethodGen;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgReferenceType;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

public abstract class FcgClassGenImpl implements FcgClassGeneration {

    /**
     * _cp and _factory are package-visible, so FcgFieldGenBCEL can build fields against the same
     * constant pool.
     */
    private final ClassGen _cg;
    final InstructionFactory _factory;
    final ConstantPoolGen _cp;

    final String m_className;

    String super_class_name, file_name;
    FcgAttrs m_attrs;
    /**
     * Keeps fields in the order they were added, and the default constructor initialises them in
     * this order.
     */
    private ArrayList field_vec = new ArrayList();
    private ArrayList method_vec = new ArrayList();
    private ArrayList attribute_vec = new ArrayList();
    private ArrayList interface_vec = new ArrayList();

    /**
     * Stays true until a constructor is requested or the default one is generated, so dump adds
     * the default constructor at most once.
     */
    private boolean m_noConstructors = true;

    static final String[] BCEL_NO_ARG_NAMES = new String[0];

    /**
     * A null superName, fileName or interfaceNames falls back to java.lang.Object, JavaCode.java
     * or no interfaces. For example, public attrs give flags 1 | 32 = 33.
     */
    public FcgClassGenImpl(String name, String superName, String fileName, FcgAttrs attrs, String[] interfaceNames) {
      if( superName == null ) superName = "java.lang.Object";
      if( fileName == null ) fileName = "JavaCode.java";
      if( interfaceNames == null ) interfaceNames = new String[]{};
      super_class_name = superName;
      file_name = fileName;
      m_attrs = attrs;
      // access flags = converted attributes | 32 (ACC_SUPER)
      _cg = new ClassGen(name, superName, fileName, convert2BCELAttrs(attrs) | 32, interfaceNames );
      _cp = _cg.getConstantPool();
      _factory = new InstructionFactory(_cg,_cp);
      m_className = name;     
    }
    
	public void addClassField(FcgType type, String fldName) {
		unimplemented();
	}

	/**
	 * The field must be an FcgFieldGenBCEL, or the cast throws ClassCastException. Its init code
	 * is read only at dump time, so setCode may still be called after this.
	 */
	public void addField(FcgField field) {
	    field_vec.add(field);
	    FcgFieldGenBCEL fieldBCEL = (FcgFieldGenBCEL)field;
	    _cg.addField(fieldBCEL.field.getField());
	}

	public void addInstanceField(FcgType type, String fldName) {
		unimplemented();
	}

	/**
	 * Max stack and max locals are computed from the instruction list as it stands now, so the
	 * list must be complete before this call.
	 */
	public void addMethod(FcgMethodGen mgen) {
	    FcgMethodGenBCEL md = (FcgMethodGenBCEL) mgen;
	    MethodGen m = md.method;
	    m.setMaxStack();
	    m.setMaxLocals();
	    _cg.addMethod( m.getMethod() );
	}

	public void comment(String string) {
	}

	public void dump(File file) throws IOException {
		unimplemented();
	}

	public void dump(OutputStream ostream) throws IOException {
	    // Add every field and method before calling this, because the generated constructor only
	    // covers fields present at that point.
	    if( m_noConstructors ) {
	        addDefaultConstructor();
	    }
	    _cg.getJavaClass().dump(ostream);
	}

	/**
	 * Emits aload_0, invokespecial on the superclass <init>()V, the field initialisers and return,
	 * in that order, because the JVM requires the super constructor call before the object is
	 * used.
	 */
	private void addDefaultConstructor() {
	    InstructionList il = new InstructionList();
	    final MethodGen method = new MethodGen(1,                 // access flags (public)
				                               Type.VOID,         // return type
				                               Type.NO_ARGS,       // argument types
				                               new String[] {}, // arg names
				                               "<init>", m_className, il, _cp);

        il.append(_factory.createLoad(Type.OBJECT, 0));
        // 183 = invokespecial
        il.append(_factory.createInvoke(super_class_name, "<init>", Type.VOID, Type.NO_ARGS, (short) 183));
		appendCodeToInitFields(il);
	    il.append(_factory.createReturn(Type.VOID));
	    
		method.setMaxStack();
		method.setMaxLocals();
		_cg.addMethod(method.getMethod());
		// Dispose only after getMethod has produced the bytecode.
		il.dispose(); // Allow instruction handles to be reused
		m_noConstructors = false;
	}
    /**
     * For each non-static field with code, loads this, appends the field's code and emits
     * putfield. The code must leave exactly one value of the field's type on the stack. Static
     * fields are skipped even when they have code.
     */
    private void appendCodeToInitFields(InstructionList il) {
        for( int f=0; f < field_vec.size(); f++ ) {
            FcgFieldGenBCEL fieldBCEL = (FcgFieldGenBCEL) field_vec.get(f);
            FieldGen field = fieldBCEL.field;
            InstructionList ilList = (InstructionList)fieldBCEL.getCode();
            if( ilList != null && !field.isStatic()) {
                il.append(_factory.createLoad(Type.OBJECT, 0));
                // BCEL's append(InstructionList) moves the instructions and leaves the field's own
                // list empty.
                il.append(ilList);
                // 181 = putfield
                il.append(_factory.createFieldAccess(m_className, field.getName(), field.getType(), (short) 181));
            }
        }
    }

	public boolean shouldSplit() {
		return false;
	}

	public String fcgType2Name(FcgType type) {
		unimplemented();
		return null;
	}

	public void finish() {

	}

	public FcgMethodGen getClassInitMethod() {
		unimplemented();
		return null;
	}

	public String getClassName() {
		return m_className;
	}

	public FcgMethodGen newClassMethodGen(FcgType type, String name,
			FcgReferenceType referenceType, FcgInstructionList argList) {
		unimplemented();
		return null;
	}

	public FcgMethodGen newConstructorGen() {
        m_noConstructors = false;
	    unimplemented();
		return null;
	}

	public FcgMethodGen newConstructorGen(FcgAttrs attrs,
			FcgReferenceType referenceType, FcgInstructionList argList) {
        m_noConstructors = false;
	    unimplemented();
		return null;
	}

	public FcgInstructionList newInstructionList() {
		new InstructionList();
		return null;
	}

	/**
	 * Builds a method with no arguments that uses the caller's instruction list directly.
	 * setMethod links that list back to this MethodGen.
	 */
	public FcgMethodGen newMethodGen(FcgAttrs attrs, FcgType retType, String methodName, FcgInstructionList fcgInstrList) {
	    int attrs2 = convert2BCELAttrs(attrs);
	    Type returnType2 = convert2BCELType(retType);
	    FcgInstructionListBCEL instrList = (FcgInstructionListBCEL) fcgInstrList;
	    InstructionList instrList2 = instrList._il;
	    MethodGen methodGen = new MethodGen(attrs2, returnType2, Type.NO_ARGS, BCEL_NO_ARG_NAMES, methodName, m_className, instrList2, _cp);
	    instrList.setMethod( methodGen );
	    return new FcgMethodGenBCEL(this, methodGen);
	}

	public FcgMethodGen newMethodGen(FcgAttrs attrs, FcgType retType, String fullyQualifiedMethodName, String methodName, FcgType[] argtypes, FcgInstructionList instrs) {
	    int attrs2 = convert2BCELAttrs(attrs);
	    Type returnType2 = convert2BCELType(retType);
	    Type[] argtypes2 = convert2BCELTypes(argtypes);
	    String[] argNames = null;
	    FcgInstructionListBCEL instrList = (FcgInstructionListBCEL) instrs;
	    InstructionList instrList2 = instrList._il;
	    // Passing null argument names makes BCEL name the arguments arg0, arg1, and so on.
	    MethodGen methodGen = new MethodGen(attrs2, returnType2, argtypes2, argNames, methodName, m_className, instrList2, _cp);
		instrList.setMethod( methodGen );
		return new FcgMethodGenBCEL(this, methodGen);
	}

	public FcgCodeGen getFcgCodeGen() {
		return null;
	}

	public FcgMethodGen newMethodGen(FcgAttrs attrs, FcgType retType, String fullyQualifiedMethodName, String methodName, FcgInstructionList instrs) {
		return null;
	}

	/**
	 * Always produces a public, non-static method with no arguments.
	 */
	public FcgMethodGen newMethodGen(FcgType retType, String methodName, FcgInstructionList instrs) {
	    int attrs2 = 1; // public
	    Type returnType2 = convert2BCELType(retType);
	    Type[] argtypes2 = Type.NO_ARGS;
	    String[] argNames = BCEL_NO_ARG_NAMES;
	    FcgInstructionListBCEL instrList = (FcgInstructionListBCEL) instrs;
	    InstructionList instrList2 = instrList._il;
	    MethodGen methodGen = new MethodGen(attrs2, returnType2, argtypes2, argNames, methodName, m_className, instrList2, _cp);
	    instrList.setMethod( methodGen );
	    return new FcgMethodGenBCEL(this, methodGen);
	}
	
    private void unimplemented() {
         new RuntimeException().printStackTrace(System.err);
    }

    /**
     * Maps attributes to JVM access flags: null gives public (1), and static public gives 8 | 1 =
     * 9. Other attributes are not mapped.
     */
    int convert2BCELAttrs(FcgAttrs attrs) {
        int attrs2 = 0;
        if( attrs == null ) {
            attrs2 = 1; // public
        } else {
            if( attrs.isStatic() ) attrs2 |= 8;  // static
            if( attrs.isPublic() ) attrs2 |= 1;  // public
        }
        return attrs2;
    }

    /**
     * Handles int, void, String and arrays. An array converts its core type and adds one
     * dimension, so an array of INT becomes int[], and a core type that is itself an array
     * recurses to add a further dimension.
     */
    Type convert2BCELType(FcgType type) {
        Type type2 = null;
        if (type == FcgBasicType.INT) {
            type2 = Type.INT;
        } else if (type == FcgBasicType.VOID) {
            type2 = Type.VOID;
        } else if (type == FcgBasicType.STRING) {
            type2 = Type.STRING;
        } else if (type instanceof FcgArrayType) {
            type2 = convert2BCELType(((FcgArrayType)type).getCoreType());
            type2 = new ArrayType(type2, 1);
        }
        if( type2 == null ) unimplemented();
        return type2;
    }

    /**
     * A null or empty array maps to BCEL's shared Type.NO_ARGS; otherwise each type is converted
     * in order.
     */
    Type[] convert2BCELTypes(FcgType[] types) {
        Type[] types2 = null;
        if( types == null || types.length == 0 ) {
            types2 = Type.NO_ARGS;

        } else {
            types2 = new Type[types.length];
            for( int t=0; t < types.length; t++ ) {
                types2[t] = convert2BCELType( types[t] );
            }
        }
        if( types2 == null ) unimplemented();
        return types2;
    }

    /**
     * Replaces null with the shared empty array.
     */
    String[] convert2BCELArgNames(String[] names) {
        if( names == null )
            names = BCEL_NO_ARG_NAMES;
        return names;
    }

}
