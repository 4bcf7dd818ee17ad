package com.ibm.xylem.codegen.fcg.ifacecore;

import java.io.IOException;

public interface FcgField extends FcgVariable
{
    /**
     * The parameter is a plain Object, so the signature does not fix what dump accepts.
     */
    public void dump(Object arg0) throws IOException;

    /** Code written after the field name (initializer and terminator), back-end specific. */
    public void setCode(Object code);

    public Object getCode();
}
