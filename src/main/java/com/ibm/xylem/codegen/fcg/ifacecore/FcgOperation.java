package com.ibm.xylem.codegen.fcg.ifacecore;

/**
 * Marker for operations.
 */
public interface FcgOperation { 
}
