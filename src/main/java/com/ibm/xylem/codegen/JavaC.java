package com.ibm.xylem.codegen;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

/**
 * Compiles generated Java sources with the compiler of the running JDK.
 */
public final class JavaC {

    private JavaC() {
    }

    /**
     * @param sourceDir  the directory the file names are relative to
     * @param files      the source file names
     * @param outputDir  where the classes go (null: beside the sources)
     * @param classPath  the class path (null: where the framework's classes are, and the class path of this JVM)
     * @param options    further compiler options, may be null
     * @return 0 on success, else the compiler's non-zero result (-1 if no compiler is available)
     */
    public static int compile(File sourceDir, String[] files, String outputDir, String classPath, String[] options) {
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        if (compiler == null) {
            System.err.println("JavaC: no Java compiler available in this runtime");
            return -1;
        }
        List args = new ArrayList();
        args.add("-nowarn");
        args.add("-d");
        args.add(outputDir != null ? outputDir : (sourceDir != null ? sourceDir.getPath() : "."));
        args.add("-classpath");
        args.add(classPath != null ? classPath : defaultClassPath());
        if (sourceDir != null) {
            // classes the listed files use, written beside them (multi-partition output)
            args.add("-sourcepath");
            args.add(sourceDir.getPath());
        }
        if (options != null) {
            for (int i = 0; i < options.length; i++) {
                if (options[i] != null && options[i].length() > 0) args.add(options[i]);
            }
        }
        for (int i = 0; i < files.length; i++) {
            File f = new File(files[i]);
            if (!f.isAbsolute() && sourceDir != null) f = new File(sourceDir, files[i]);
            args.add(f.getPath());
        }
        return compiler.run(null, null, null, (String[]) args.toArray(new String[args.size()]));
    }

    /**
     * The class path of this JVM, after the place the framework's own classes come from (the
     * generated code names some of them, and a test runner's class path may hold them only
     * through a manifest).
     */
    static String defaultClassPath() {
        String classPath = System.getProperty("java.class.path");
        try {
            File framework = new File(JavaC.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            return framework.getPath() + File.pathSeparator + classPath;
        } catch (Exception e) {
            return classPath;
        }
    }

    public static int compile(File sourceDir, String[] files, File outputDir, String classPath, String[] options) {
        return compile(sourceDir, files, outputDir == null ? null : outputDir.getPath(), classPath, options);
    }
}
