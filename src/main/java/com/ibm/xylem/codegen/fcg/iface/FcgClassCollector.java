/*
 * Callback through which FcgCodeGen, which extends it, accepts generated classes.
 */
package com.ibm.xylem.codegen.fcg.iface;

import com.ibm.xylem.codegen.fcg.ifacecore.FcgClassGeneration;

public interface FcgClassCollector
{
	void acceptGeneratedClass(FcgClassGeneration gen);
}
