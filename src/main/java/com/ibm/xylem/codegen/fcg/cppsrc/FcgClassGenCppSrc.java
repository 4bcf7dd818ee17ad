/*
 * Builds the description of one generated class for the C++ source back end, on top of the
 * Java-source class builder it extends. Factory methods hand out C++-specific instruction lists,
 * method objects and field objects bound to this class, while the add methods collect fields and
 * methods into the inherited vectors. Types and modifier bits are turned into declaration text
 * made of an attribute prefix, a type name and a field name. The static initialiser method is
 * created on first request and then reused.
 */
package com.ibm.xylem.codegen.fcg.cppsrc;

import com.ibm.xylem.codegen.fcg.iface.FcgCodeGen;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgArrayType;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgAttrs;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgBasicType;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgField;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgInstructionList;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgMethodGen;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgReferenceType;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;
import com.ibm.xylem.codegen.fcg.javasrc.FcgClassGenJavaSrc;

public class FcgClassGenCppSrc extends FcgClassGenJavaSrc {
  /** End of line. */
  final char[] m_eol = {'\r','\n'};

  /**
   * Class initialiser method, null until the first getClassInitMethod call creates it; later calls
   * return this same object.
   */
  FcgMethodGen m_staticCode;

  public FcgClassGenCppSrc(final FcgCodeGen codeGen,
      final FcgReferenceType classType,
      final FcgReferenceType superType,
      final String class_name,
      final FcgAttrs attrs,
      final String[] interfaceNames) {
    super(codeGen, classType, superType, class_name, attrs, interfaceNames);
  }

  public FcgInstructionList newInstructionList() {
    return new FcgInstructionListCppSrc(this);
  }

  public FcgMethodGen newConstructorGen(final FcgInstructionList instructionList) {
    return new FcgMethodGenCppSrc(this, instructionList);
  }

  /**
   * This is the method to generate STATIC methods.
   */
  public FcgMethodGen newClassMethodGen(final FcgType returnType,
      final FcgType[] parameterTypes,
      final String[] parameterNameStringsOrNull,
      final String name,
      final FcgReferenceType classReferenceType,
      final FcgInstructionList ilOrNull) {
    // Always builds a public static method whatever the caller asks; only the return type, owner
    // type, name and instruction list reach the method object, and parameter types and names are
    // not passed on.
    return new FcgMethodGenCppSrc(this, FcgAttrs.PUBLIC_STATIC, returnType, classReferenceType, name, ilOrNull);
  }


  public String fcgType2Name(final FcgType type) {

    // The inherited name map is consulted first; only types missing from it fall through to the
    // cases below, and names computed there are not stored back, so they are rebuilt on each call.
    String aValue = (String) m_codeGenType2Name.get(type);
    if (aValue == null) {

      if (type instanceof FcgArrayType) {
        final FcgArrayType arrayType = (FcgArrayType) type;
        // Arrays recurse on the element type and then append one [] per dimension; for example a
        // core type that resolves to int with two dimensions gives int[][], and zero dimensions
        // leaves the core name unchanged.
        aValue = fcgType2Name(arrayType.getCoreType());
        int dim = arrayType.getDimensions();
        while (0 < dim--) {
          aValue = new StringBuffer().append(aValue).append("[]").toString();
        }
      } else if (type == FcgBasicType.STRING) {
        aValue = "String";
      } else if (type == FcgBasicType.STRINGBUFFER) {
        aValue = "StringBuffer";
      } else if (type == null) {
        // A null type yields an empty name, so createDeclaration then puts two spaces in a row
        // between the attributes and the field name.
        aValue = "";
      } else {
        aValue = type.getTypeName(); // Object refType
      }
    }
    return aValue;
  }

  protected String createAttrDeclaration(final FcgAttrs attributes) {
    // Missing attributes default to the public keyword, keeping the trailing space that
    // createDeclaration relies on before the type name.
    if (attributes == null) {
      return "public ";
    }

    return toString(attributes);
  }


  /**
   * Each set bit adds its keyword with a trailing space, always in the order abstract, final,
   * public, private, protected, static; for example a value with bits 2 and 4 set gives "public
   * static ", and zero gives an empty string.
   */
  protected String toString(final FcgAttrs attributes) {
    final StringBuffer attrB = new StringBuffer();
    final int attrs = attributes.getAttrs();

    if ((attrs & 0x40) > 0) {
      attrB.append("abstract ");
    }
    if ((attrs & 0x10) > 0) {
      attrB.append("final ");
    }
    if ((attrs & 2) > 0) {
      attrB.append("public ");
    }
    if ((attrs & 8) > 0) {
      attrB.append("private ");
    }
    if ((attrs & 0x20) > 0) {
      attrB.append("protected ");
    }
    if ((attrs & 4) > 0) {
      attrB.append("static ");
    }
    return attrB.toString();
  }

  public String createDeclaration(final String fieldName, final FcgAttrs fieldAttrs, final FcgType type) {
    final StringBuffer declarationB = new StringBuffer();
    // With null attributes, a type that resolves to String and the name s, the result is "public
    // String s".
    declarationB.append(createAttrDeclaration(fieldAttrs)).append(fcgType2Name(type)).append(' ').append(fieldName);
    return declarationB.toString();
  }

  private void init() {

    m_codeGenType2Name.put(FcgBasicType.BYTE, "byte");
    m_codeGenType2Name.put(FcgBasicType.SHORT, "short");
    m_codeGenType2Name.put(FcgBasicType.INT, "int");
    m_codeGenType2Name.put(FcgBasicType.INT_LITERAL, "int literal");
    m_codeGenType2Name.put(FcgBasicType.LONG, "long");
    m_codeGenType2Name.put(FcgBasicType.BOOLEAN, "boolean");
    m_codeGenType2Name.put(FcgBasicType.VOID, "void");
    m_codeGenType2Name.put(FcgBasicType.CHAR, "char");
    m_codeGenType2Name.put(FcgBasicType.FLOAT, "float");
    m_codeGenType2Name.put(FcgBasicType.DOUBLE, "double");
    m_codeGenType2Name.put(FcgBasicType.STRING, "String");
    m_codeGenType2Name.put(FcgBasicType.XDMCURSOR, "com.ibm.xtq.xml.xdm.XDMCursor");
  }

  /**
   *
   * @return FcgMethodGen
   */
  public FcgMethodGen getClassInitMethod() {
    // Created on the first call and cached in m_staticCode, so every caller shares and fills one
    // initialiser method.
    if (m_staticCode == null) {
      m_staticCode = new FcgMethodGenCppSrc(this, null, null, class_name, null, null);

    }
    return m_staticCode;
  }

  public void addInstanceField(final FcgType type, final String name) {
    // Instance fields are always public; class fields added below are always public static.
    field_vec.add(new FcgFieldCppSrc(this, FcgAttrs.PUBLIC, type, name));
  }

  public void addClassField(final FcgType type, final String name) {
    field_vec.add(new FcgFieldCppSrc(this, FcgAttrs.PUBLIC_STATIC, type, name));
  }

  public FcgMethodGen newConstructorGen() {
    return new FcgMethodGenCppSrc(this, FcgAttrs.PUBLIC, null, class_name, null, null);
  }

  public void addField(final FcgField field) {
    field_vec.add(field);
  }

  public FcgMethodGen newConstructorGen(final FcgAttrs attributes,
      final FcgType[] parameterTypes,
      final String[] parameterNames,
      final FcgReferenceType classReferenceType,
      final FcgInstructionList ilOrNull) {
    // A null attribute set falls back to public; parameter types and names are not passed on to
    // the method object.
    return new FcgMethodGenCppSrc(this, (attributes == null ? FcgAttrs.PUBLIC : attributes), null, classReferenceType, null, ilOrNull);
  }

  public FcgField newFieldGen(final FcgAttrs attributes,
      final FcgType sourceField_type,
      final String fieldName) {
    return new FcgFieldCppSrc(this, attributes, sourceField_type, fieldName);
  }

  @Override
  public void addMethod(final FcgMethodGen Instruction) {
    // Membership is checked with equals through contains, so adding the same method twice keeps
    // one entry and the order of first addition.
    if (method_vec.contains(Instruction)) {
      return;
    }
    method_vec.add(Instruction);
  }

  public FcgMethodGen newMethodGen(final FcgAttrs attributes, final FcgBasicType basicType, final String functionName, final FcgInstructionList ilOrNull) {
    // The short newMethodGen overloads delegate to the full one below with no parameters, no
    // thrown exceptions and this class's own type as owner.
    return newMethodGen(attributes, basicType, null, null, getClassType(), functionName, null, ilOrNull);
  }

  public FcgMethodGen newMethodGen(final FcgType arrayType, final String array_type, final FcgInstructionList instruction) {
    return newMethodGen(FcgAttrs.PUBLIC, arrayType, null, null, getClassType(), array_type, null, instruction);
  }


  public void comment(final String string) {
  }


  /**
   * @return always false; this class is never split.
   */
  public boolean shouldSplit() {
    return false;
  }

  public void finish() {
  }

  public FcgMethodGen newMethodGen(final FcgAttrs attrs, final FcgType returnType, final String string, final FcgInstructionList ilOrNull) {
    return newMethodGen(attrs, returnType, null, null, getClassType(), string, null, ilOrNull);
  }

  public FcgMethodGen newMethodGen(final FcgAttrs attributes,
      final FcgType returnType,
      final FcgType[] parameterTypes,
      final String[] parameterNames,
      final FcgReferenceType classReferenceType,
      final String name,
      final FcgType[] thrownExceptions,
      final FcgInstructionList ilOrNull) {
    // Parameter types, parameter names and thrown exceptions are accepted for the interface but
    // not passed to the method object.
    return new FcgMethodGenCppSrc(this, attributes, returnType, classReferenceType, name, ilOrNull);
  }

  public FcgCodeGen getFcgCodeGen() {
    return m_fcgCodeGen;
  }


}
