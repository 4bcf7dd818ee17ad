/*
 * Drives code generation for the C++ source back end on top of the Java-source generator. It
 * records the function generation style set by startFunction so later calls can report the current
 * function, keeps one shared reference-type object per class or interface name, forwards finished
 * classes to the inherited class collector, and produces new local, member and thread-local
 * variable names from counters and prefixes. Several lifecycle callbacks here have empty bodies.
 */
package com.ibm.xylem.codegen.fcg.cppsrc;

import com.ibm.xylem.codegen.CodeGenerationSettings;
import com.ibm.xylem.codegen.FunctionGenerationStyle;
import com.ibm.xylem.codegen.fcg.iface.FcgClassCollector;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgAttrs;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgClassGeneration;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgClassReferenceType;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgInstructionList;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgInterfaceType;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgMethodGen;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;
import com.ibm.xylem.codegen.fcg.javasrc.FcgCodeGenJavaSrc;

import java.util.HashMap;

public class FcgCodeGenCppSrc extends FcgCodeGenJavaSrc {

  private int m_functionCount;

  private final HashMap m_baseType2ArrayType = new HashMap();

  public FcgCodeGenCppSrc(final String cppClassName, final String version_string, final CodeGenerationSettings cgSettings, final FcgClassCollector classCollector) {
    super(cppClassName, version_string, cgSettings, classCollector);
  }

  public void startFunction(final FunctionGenerationStyle fgs) {
    // Kept until the next startFunction; endFunction leaves it in place, so getCurrentFunction
    // keeps reporting this function afterwards.
    m_currentFGS = fgs;
  }

  public void addField(final int modifiers, final String type, final String name) {
  }

  public void endFunction() {
  }

  public void generateLambdaTypes() {
  }

  public void generateRecycleMethod() {
  }

  public void finish() {
  }

  public FcgMethodGen newConstructorGen(final FcgAttrs attrs, final FcgType[] paramTypes, final String[] parameterNames, final String interfaceName, final FcgInstructionList il) {

    return null;
  }

  public void addMethod(final FcgMethodGen fcgMethodGen) {
  }

  public String generateFunctionName(final String name) {
    return null;
  }

  private HashMap m_name2Type = new HashMap();
  private HashMap m_name2InterfaceType = new HashMap();

  public FcgClassReferenceType getClassReferenceType(final String cgClassName) {
    // Interns types by name: the first request for a name creates and stores the type, and later
    // requests for the same name return that same object, so types can be compared by identity.
    FcgClassReferenceType t = (FcgClassReferenceType)m_name2Type.get(cgClassName);
    if (t == null) {
      m_name2Type.put(cgClassName, t = new FcgClassReferenceType(cgClassName));
    }
    return t;
  }

  public FcgInterfaceType getInterfaceType(final String cgInterfaceName) {
    // Same interning as for classes but in a separate map, so a class and an interface with one
    // name still get distinct objects.
    FcgInterfaceType t = (FcgInterfaceType)m_name2InterfaceType.get(cgInterfaceName);
    if (t == null) {
      m_name2InterfaceType.put(cgInterfaceName, t = new FcgInterfaceType(cgInterfaceName));
    }
    return t;
  }

  public void acceptGeneratedClass(final FcgClassGeneration cg) {
    m_cc.acceptGeneratedClass(cg);
  }


  public void completeClassGeneration(final FcgClassGeneration cg) {
    // Forwards exactly like acceptGeneratedClass, so a class passed to both reaches the collector
    // twice.
    m_cc.acceptGeneratedClass(cg);
  }

  public FcgClassGeneration getCurrentFcgClassGen() {
    return m_cgh;
  }

  public String generateNewLocalVariableName() {
    // The counter is incremented before use: a counter at 0 yields i1, then i2, so names do not
    // repeat while the counter grows.
    return new StringBuffer().append("i").append(++m_identifiers).toString();
  }

  public String generateNewLocalVariableName(final String prefixOrNull) {
    // The prefix is ignored; names always come from the shared i counter.
    return generateNewLocalVariableName();
  }

  public String getCurrentFunction() {
    // Null before any startFunction call.
    return (m_currentFGS == null ? null : m_currentFGS.getFunction().getName());
  }

  public FunctionGenerationStyle getCurrentFunctionGenerationStyle() {
    return m_currentFGS;
  }

  public String generateNewMemberVariableName() {
    // Separate counter and m prefix, so member names such as m1 cannot clash with local names such
    // as i1.
    return new StringBuffer().append("m").append(++m_memberIdentifiers).toString();
  }

  public String generateThreadLocalVarReference(final String varName) {
    // No counter is involved: x always becomes m_tls_x, so repeated calls for one variable give
    // the same name.
    return new StringBuffer().append("m_tls_").append(varName).toString();
  }
  private HashMap m_threadLocalVariables = new HashMap();

}
