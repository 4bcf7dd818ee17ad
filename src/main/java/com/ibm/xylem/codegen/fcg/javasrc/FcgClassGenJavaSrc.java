/*
 * Collects the parts of a generated class (interface names, fields, a class-load instruction list
 * and method generators) and writes them out as Java source text. The factory methods give each
 * new FcgFieldJavaSrc, FcgMethodGenJavaSrc and FcgInstructionListJavaSrc this object as its owner,
 * while fcgType2Name and createDeclaration turn types and modifiers into source spellings. Nothing
 * is written until dump runs. dump emits the package line, the class header, the stored fields,
 * the static block and the stored methods, each in insertion order. The type-name table is filled
 * once by init during construction and is only read afterwards.
 */
package com.ibm.xylem.codegen.fcg.javasrc;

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
import com.ibm.xylem.codegen.fcg.ifacecore.FcgVariable;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;

public class FcgClassGenJavaSrc implements FcgClassGeneration {
  protected FcgReferenceType class_name;
  protected FcgReferenceType super_class_name;
  protected String file_name;

  protected FcgAttrs m_attrs;
  /**
   * Holds FcgField objects in the order they were added; dump writes them before any static block
   * or method.
   */
  protected ArrayList field_vec = new ArrayList();
  /**
   * Filled here only through addMethod, which skips duplicates; dump casts each entry to
   * FcgMethodGenJavaSrc.
   */
  protected ArrayList method_vec = new ArrayList();
  protected ArrayList attribute_vec = new ArrayList();
  /**
   * Interface names copied from the constructor array; dump joins them with commas after
   * "implements".
   */
  protected ArrayList interface_vec = new ArrayList();
  /**
   * Counts only fields added through addClassField; addField and addInstanceField leave it
   * unchanged.
   */
  protected int m_numberOfClassFields;
  /**
   * Maps FcgType constants to their Java spellings; init fills it and fcgType2Name reads it, and
   * computed array names are not stored in it.
   */
  protected final HashMap m_codeGenType2Name;
  protected final FcgCodeGen m_fcgCodeGen;
  /**
   * Created on first call to getClassInstructionList; when non-null, dump writes its code as the
   * class's static initializer block.
   */
  FcgInstructionList m_classLoad;
  /**
   * Created on first call to getClassInitMethod and reused afterwards.
   */
  FcgMethodGen m_staticCode;
  private boolean m_defaultConstructorAdded = false;

  public FcgClassGenJavaSrc(FcgCodeGen fcgCodeGen,
      FcgReferenceType class_name, FcgReferenceType super_class_name,
      String file_name, FcgAttrs attrs, String[]  interfaceNames) {
    m_fcgCodeGen = fcgCodeGen;
    this.class_name = class_name;
    this.super_class_name = super_class_name;
    this.file_name = file_name;
    m_attrs = attrs;
    // A null array leaves interface_vec empty, so dump writes no implements clause.
    if (interfaceNames != null) {
      for (int i = 0; i < interfaceNames.length; ++i) {
        interface_vec.add(interfaceNames[i]);
      }
    }
    m_codeGenType2Name = new HashMap();
    // Must follow the map's creation, because init puts entries into it.
    init();
  }

  /**
   * Writes through a buffered writer using the platform default charset and closes the file stream
   * in finally even if writing fails; on failure the writer is not flushed, so buffered text is
   * lost.
   */
  public void dump(File file) throws IOException {
    FileOutputStream fo = new FileOutputStream(file);
    try {
      Writer w = new BufferedWriter(new OutputStreamWriter(fo));
      dump(w);
      w.flush();
      w.close();
    } finally {
      fo.close();
    }
  }
  
  private void dump(Writer w) throws IOException {
//  dump the class declaration:
    FcgAttrs attrs = m_attrs;
    FcgReferenceType class_name = this.class_name;
    FcgReferenceType super_class_name = this.super_class_name;

    String fullname =  class_name.getTypeName();
    // For "a.b.Gen" the last dot is at index 3, giving package "a.b" and simple name "Gen"; with
    // no dot (-1) or a leading dot (0) no package line is written and the full name is used.
    int i = fullname.lastIndexOf('.');
    String classname = null;
    if (i > 0) {
      classname = fullname.substring(i + 1);
      String classPackageName = fullname.substring(0, i);
      w.write("package "); // JAVA Source code
      w.write(classPackageName);
      w.write(';');
      w.write(FcgClassGeneration.m_eol);
    } else {
      classname = fullname;
    }
    
    // Null attrs give "public "; each modifier string ends with a space, so "class " can follow
    // directly.
    String attrString = createAttrDeclaration(attrs);
    w.write(attrString);
    w.write("class "); // JAVA Source code
    w.write(classname);
    if (super_class_name != null) {
      w.write(" extends ");
      w.write(super_class_name.getTypeName());
    }
    if (0 < interface_vec.size()) {
      w.write(" implements ");
    }
    // With names List and Cloneable this writes " implements List,Cloneable", with no space after
    // the comma.
    for (int j = 0, sz = interface_vec.size(); j < sz; ++j) {
      if (0 < j) {
        w.write(',');
      }
      String fn = (String) interface_vec.get(j);
      w.write(fn);
    }
    w.write(" {");
    w.write(FcgClassGeneration.m_eol);
    for (int j = 0, sz = field_vec.size(); j < sz; ++j) {
      FcgField field = (FcgField) field_vec.get(j);
      field.dump(w);
    }
    if (m_classLoad != null) {
      w.write("  static {"); // JAVA Source code
      w.write(FcgClassGeneration.m_eol);
      // The cast holds because m_classLoad is only ever created here as an
      // FcgInstructionListJavaSrc.
      StringBuffer code = (((FcgInstructionListJavaSrc) m_classLoad).getCode());
      w.write(code.toString());
      w.write("  }");
      w.write(FcgClassGeneration.m_eol);
    }
    for (int j = 0, sz = method_vec.size(); j < sz; ++j) {
      FcgMethodGenJavaSrc method = (FcgMethodGenJavaSrc) method_vec.get(j);
      method.dump(w);
    }
    w.write("}");
    w.write(FcgClassGeneration.m_eol);
  }

  /**
   * Closing the writer also closes the caller's stream.
   */
  public void dump(OutputStream os) throws IOException {
    Writer w = new BufferedWriter(new OutputStreamWriter(os));
    dump(w);
    w.flush();
    w.close();
  }

  public String getClassName() {
    return class_name.getTypeName();
  }

  public FcgReferenceType getClassType() {
    return class_name;
  }

  public FcgInstructionList newInstructionList() {
    return new FcgInstructionListJavaSrc(this);
  }

  public FcgInstructionList getClassInstructionList() {
    if (m_classLoad == null) {
      m_classLoad = new FcgInstructionListJavaSrc(this);
    }
    return m_classLoad;
  }

  /**
   * Class methods are always public static, whatever the caller wants; clazz becomes the owner
   * type.
   */
  public FcgMethodGen newClassMethodGen(FcgType returnType, String methodName,
      FcgReferenceType clazz, FcgInstructionList il) {
    return new FcgMethodGenJavaSrc(this, FcgAttrs.PUBLIC_STATIC, returnType,
        clazz, methodName, il);
  }

  /**
   * A table hit wins first; otherwise arrays are built from their core type, String and
   * StringBuffer get short names, null becomes an empty string and other types use getTypeName.
   */
  public String fcgType2Name(FcgType t) {
    String s = (String) m_codeGenType2Name.get(t);
    if (s == null) {
      if (t instanceof FcgArrayType) {
        FcgArrayType atyp = (FcgArrayType) t;
        s = fcgType2Name(atyp.getCoreType());
        // The test compares n with dim before decrementing dim, so the body runs dim times: for 2
        // dimensions of int it checks 0<2 and 0<1, giving "int[][]".
        for (int n = 0, dim = atyp.getDimensions(); n < dim--;) {
          s += "[]";
        }
      } else if (t == FcgBasicType.STRING) {
        s = "String";
      } else if (t == FcgType.STRINGBUFFER) {
        s = "StringBuffer";
      } else if (t == null) {
        s = "";
      } else {
        s = t.getTypeName();
      }
    }
    return s;
  }

  protected String createAttrDeclaration(final FcgAttrs attrs) {
    // Null means a plain public declaration; otherwise the flag bits decide.
    return attrs == null ? "public " : toString(attrs);
  }

  /**
   * Each set bit appends one keyword in this fixed order, and bits not tested are ignored; a value
   * of 0 yields an empty string.
   */
  protected String toString(FcgAttrs attrs) {
    StringBuffer buf = new StringBuffer();
    int n = attrs.getAttrs();

    if ((n & 0x40) > 0) {
      buf.append("abstract ");
    }
    if ((n & 0x10) > 0) {
      buf.append("final ");
    }
    if ((n & 2) > 0) {
      buf.append("public ");
    }
    if ((n & 8) > 0) {
      buf.append("private ");
    }
    if ((n & 0x20) > 0) {
      buf.append("protected ");
    }
    if ((n & 4) > 0) {
      buf.append("static ");
    }
    return buf.toString();
  }

  /**
   * For name "count", null attrs and FcgBasicType.INT this returns "public int count".
   */
  String createDeclaration(String name, FcgAttrs attrs, FcgType typ) {
    StringBuffer buf = new StringBuffer();
    buf.append(createAttrDeclaration(attrs));
    buf.append(fcgType2Name(typ));
    buf.append(' ');
    buf.append(name);
    return buf.toString();
  }

  private void init() {
    m_codeGenType2Name.put(FcgBasicType.BYTE, "byte");
    m_codeGenType2Name.put(FcgBasicType.SHORT, "short");
    m_codeGenType2Name.put(FcgBasicType.INT, "int");
    // INT_LITERAL shares the spelling of INT, so literal-typed values are declared as int.
    m_codeGenType2Name.put(FcgBasicType.INT_LITERAL, "int");
    m_codeGenType2Name.put(FcgBasicType.LONG, "long");
    m_codeGenType2Name.put(FcgBasicType.BOOLEAN, "boolean");
    m_codeGenType2Name.put(FcgBasicType.VOID, "void");
    m_codeGenType2Name.put(FcgBasicType.CHAR, "char");
    m_codeGenType2Name.put(FcgBasicType.FLOAT, "float");
    m_codeGenType2Name.put(FcgBasicType.DOUBLE, "double");
    m_codeGenType2Name.put(FcgBasicType.STRING, "String");
    m_codeGenType2Name.put(FcgType.BIG_INTEGER, "java.math.BigInteger");
    m_codeGenType2Name.put(FcgType.BIG_DECIMAL, "java.math.BigDecimal");
    m_codeGenType2Name.put(FcgType.XDMCURSOR, "com.ibm.xtq.xml.xdm.XDMCursor");
  }

  public FcgMethodGen getClassInitMethod() {
    // Returns the same generator on every later call; it has no attrs, return type, name or
    // instruction list.
    if (m_staticCode == null) {
      m_staticCode = new FcgMethodGenJavaSrc(this, null, null, class_name, null, null);
    }
    return m_staticCode;
  }
  
  public FcgVariable addInstanceField(FcgAttrs attrs, FcgType type, String name) {
    // Instance fields default to public when no attrs are given.
    if (attrs == null) {
      attrs = FcgAttrs.PUBLIC;
    }
    FcgField f = new FcgFieldJavaSrc(this, attrs, type, name);
    field_vec.add(f);
    return f;
  }

  public FcgVariable addClassField(FcgAttrs attrs, FcgType type, String name) {
    // Class fields default to public static, and only this path increments m_numberOfClassFields.
    if (attrs == null) {
      attrs = FcgAttrs.PUBLIC_STATIC;
    }
    FcgField f = new FcgFieldJavaSrc(this, attrs, type, name);
    field_vec.add(f);
    m_numberOfClassFields++;
    return f;
  }
  
  public int getNumberOfClassFields() {
    return m_numberOfClassFields;
  }
  
  public FcgMethodGen newConstructorGen() {
    // The constructor generator is owned by this class and has no return type, name or instruction
    // list.
    return new FcgMethodGenJavaSrc(this, FcgAttrs.PUBLIC, null, class_name, null, null);
  }
  
  public void addField(FcgField f) {
    field_vec.add(f);
  }

  public FcgMethodGen newConstructorGen(final FcgAttrs attrs,
      FcgReferenceType owner, FcgInstructionList il) {
    // A null attrs falls back to public; owner may differ from this class.
    return new FcgMethodGenJavaSrc(this, attrs == null ? FcgAttrs.PUBLIC : attrs,
        null, owner, null, il);
  }

  public FcgMethodGen newMethodGen(final FcgAttrs attrs, FcgType returnType, FcgReferenceType retype,
      final String methodName, FcgType[] argTypes, FcgInstructionList il) {
    return new FcgMethodGenJavaSrc(this, attrs, returnType, retype, methodName, il);
  }

  public void addMethod(FcgMethodGen method) {
    // contains relies on equals, so adding the same generator twice keeps a single entry and dump
    // writes it once.
    if (method_vec.contains(method)) {
      return;
    }
    method_vec.add(method);
  }

  public FcgMethodGen newMethodGen(FcgAttrs attrs, FcgBasicType returnType,
      final String methodName, FcgInstructionList il) {
    return newMethodGen(attrs, returnType, getClassType(), methodName, null, il);
  }

  public FcgMethodGen newMethodGen(FcgType returnType, final String methodName,
      FcgInstructionList il) {
    // Uses public attrs and this class as the reference type.
    return newMethodGen(FcgAttrs.PUBLIC, returnType, class_name, methodName, null, il);
  }

  public void comment(String comment) {
    // not in java source code!
  }

  /**
   * Source output never asks the caller to split the class.
   */
  public boolean shouldSplit() {
    return false;
  }

  /**
   * All output happens in dump, so there is nothing to complete here.
   */
  public void finish() {
  }

  public FcgMethodGen newMethodGen(final FcgAttrs attrs, FcgType returnType, final String methodName,
      FcgInstructionList il) {
    return newMethodGen(attrs, returnType, getClassType(), methodName, null, il);
  }

  public final FcgMethodGen newMethodGen(FcgAttrs attrs, FcgType returnType,
      final String methodName, FcgReferenceType returnRefType,
      FcgInstructionList il) {
    // Reorders the arguments for the general overload and passes no argument types.
    return newMethodGen(attrs, returnType, returnRefType, methodName, null, il);
  }

  public FcgCodeGen getFcgCodeGen() {
    return m_fcgCodeGen;
  }

  public FcgMethodGen newConstructorGen(FcgAttrs attrName, String name,
      FcgInstructionList il) {
    return new FcgMethodGenJavaSrc(this, il);
  }

  public void addDefaultConstructor(FcgCodeGen fcgCodeGen, FcgInstructionList fcgIList) {
    m_defaultConstructorAdded = true;
    String className = getClassName();
    FcgMethodGen initMethod = newConstructorGen(FcgAttrs.PUBLIC, className, fcgIList);
    FcgInstructionList il = initMethod.getInstructionList();
    // Beginning and ending the method at once leaves the constructor body empty.
    il.beginMethod(initMethod);
    il.endMethod();
  }

  public void setAccessFlags(FcgAttrs attrs) {
    // Takes effect on the next dump; null makes the class header "public ".
    m_attrs = attrs;    
  }

}
