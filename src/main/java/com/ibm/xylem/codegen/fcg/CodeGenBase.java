/*
 * Declares an empty public class with no fields or methods.
 */
package com.ibm.xylem.codegen.fcg;

public class CodeGenBase {

}
