/*
 * Contract for building one generated class. Fields are added as class or instance fields and come
 * back as FcgVariable handles. Methods and constructors are created by the new...Gen factories
 * over an FcgInstructionList and passed back to addMethod. dump writes the result to a file or
 * stream. Each helper also reports its FcgCodeGen, class name and type.
 */
package com.ibm.xylem.codegen.fcg.ifacecore;

import com.ibm.xylem.codegen.fcg.iface.FcgCodeGen;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public interface FcgClassGeneration {
    public FcgVariable addClassField(FcgAttrs attrs, FcgType type, String name);

    public FcgVariable addInstanceField(FcgAttrs attrs, FcgType type, String name);
    
    public void addMethod(FcgMethodGen gen);

    public void dump(File fileName) throws IOException;

    public void dump(OutputStream stream) throws IOException;

    public String fcgType2Name(FcgType type);
    public FcgMethodGen getClassInitMethod();
	public FcgCodeGen getFcgCodeGen();

	public String getClassName();
	public FcgReferenceType getClassType();

    public FcgMethodGen newClassMethodGen(FcgType retType, String name, FcgReferenceType classType, FcgInstructionList code);

    public FcgMethodGen newConstructorGen();

    public FcgMethodGen newConstructorGen(FcgAttrs attrs, FcgReferenceType classType, FcgInstructionList code);

    public FcgInstructionList newInstructionList();
    
    public FcgMethodGen newMethodGen(FcgAttrs attrs, FcgType retType, String name, FcgInstructionList code);
    
    public FcgMethodGen newMethodGen(FcgAttrs attrs, FcgType retType, String name, FcgReferenceType classType, FcgInstructionList code);
    
    public FcgMethodGen newMethodGen(FcgAttrs attrs, FcgType retType, FcgReferenceType classType, String name, FcgType[] atypes, FcgInstructionList code);

    public FcgMethodGen newMethodGen(FcgType retType, String name, FcgInstructionList code);
    
	public void comment(String comment);

	public boolean shouldSplit();
	
	public void finish();

	public FcgInstructionList getClassInstructionList();

	public void addDefaultConstructor(FcgCodeGen codeGen, FcgInstructionList il);
	
	public void setAccessFlags(FcgAttrs attrs);
	
	public int getNumberOfClassFields();
	
    /**
     * As an interface field this is implicitly static and final: it is read once from the
     * line.separator system property when the interface initializes and is shared by every
     * implementation.
     */
    public static final char m_eol[] = System.getProperty("line.separator").toCharArray();

}
