/*
 * Describes one field of a class generated for the C++ source back end, with name, attributes and
 * type held by the inherited Java-source field; setCode accepts only a StringBuffer and throws
 * ClassCastException for any other non-null object.
 */
package com.ibm.xylem.codegen.fcg.cppsrc;

import com.ibm.xylem.codegen.fcg.ifacecore.FcgAttrs;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;
import com.ibm.xylem.codegen.fcg.javasrc.FcgFieldJavaSrc;

public class FcgFieldCppSrc extends FcgFieldJavaSrc {

  public FcgFieldCppSrc(final FcgClassGenCppSrc classGen,
      final FcgAttrs field_attrs,
      final FcgType field_type,
      final String field_name) {
    super(classGen, field_attrs, field_type, field_name);
  }

  public void setCode(final Object code) {
    m_code = (StringBuffer)code;
  }
  public String getName() {
    return m_fname;
  }

  public FcgAttrs getAttrs() {
    return m_attrs;
  }
  public FcgType getType() {
    return m_type;
  }
  public Object getCode() {
    return null;
  }
}
