package com.ibm.xylem;

/**
 * The naming of the functions of a module once linked into a program: function
 * f of module m is known as "m$f".
 */
public class ModuleImportDirective {
    private ModuleImportDirective() {
    }

    public static String translateFunctionName(String name, String moduleName) {
        return moduleName + '$' + name;
    }

    public static String translateFunctionName(String name, Module module) {
        return translateFunctionName(name, module.getName());
    }
}
