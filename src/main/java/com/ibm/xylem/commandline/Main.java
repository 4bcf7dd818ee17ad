package com.ibm.xylem.commandline;

import com.ibm.xtq.xslt.runtime.AbstractTranslet;
import com.ibm.xtq.xslt.xylem.parser.FormHandler;
import com.ibm.xtq.xslt.xylem.parser.TypeHandler;
import com.ibm.xylem.Function;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.Logger;
import com.ibm.xylem.Module;
import com.ibm.xylem.PolymorphicADTDesugarer;
import com.ibm.xylem.Program;
import com.ibm.xylem.TypeCheckException;
import com.ibm.xylem.WriteObjectFileHelper;
import com.ibm.xylem.codegen.CodeGenerationSettings;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.JavaC;
import com.ibm.xylem.codegen.MemoryEfficientBuffer;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.ClassCollector;
import com.ibm.xylem.codegen.bcel.Resource;
import com.ibm.xylem.codegen.fcg.iface.FcgCodeGen;
import com.ibm.xylem.codegen.fcg.javasrc.FcgCodeGenJavaSrc;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgAttrs;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgClassGeneration;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgClassReferenceType;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgInstructionList;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgMethodGen;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;
import com.ibm.xylem.types.AbstractDataType;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.parser.Parser;
import com.ibm.xylem.parser.ParserException;
import com.ibm.xylem.parser.ParserSource;

import org.apache.bcel.classfile.JavaClass;

import java.io.File;
import java.util.List;
import java.util.ArrayList;
import java.net.URLClassLoader;
import java.lang.reflect.Array;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;

/**
 * Runs a .xylem program:
 * <pre>
 * Main [-print DIR] [-target N] [-o DIR] [-run] [-I DIR]... FILE.xylem|FILE.xyo
 * </pre>
 * The program is parsed, its functions exported, type checked and reduced, then its function
 * main (without parameters) is interpreted and the value printed. -print writes the parsed
 * program back as DIR/NAME.xylem instead. -target hands the program to a back end, with the
 * numbers of CodeGenerationSettings: 1 Java source, 2 bytecode, 3 C++ source, 4 object file,
 * 5 FCG (Java source); output goes to the -o directory. -I adds a directory where imports are
 * looked for, after the directory of the importing file. Target 4 writes the reduced program
 * to DIR/NAME.xyo; a .xyo file given as input is read back and type checked instead of parsed.
 */
public final class Main
{
	static
	{
		// One line per message; the exception is still passed to the logger for other formats.
		if (System.getProperty("java.util.logging.SimpleFormatter.format") == null)
			System.setProperty("java.util.logging.SimpleFormatter.format", "%4$s: %5$s%n");
	}

	static final Logger s_logger = Logger.getInstance(Main.class);

	private Main()
	{
	}

	public static void main(String[] args)
	{
		System.exit(run(args, System.out));
	}

	/**
	 * Runs the command line; returns the exit status (0 success, 1 failure, 2 usage).
	 */
	public static int run(String[] args, PrintStream out)
	{
		File printDir = null;
		File outputDir = new File(".");
		int target = 0;
		boolean runGenerated = false;
		String fileName = null;
		LinkedList searchPath = new LinkedList();
		try
		{
			for (int i = 0; i < args.length; i++)
			{
				if (args[i].equals("-print") && i + 1 < args.length)
					printDir = new File(args[++i]);
				else if (args[i].equals("-target") && i + 1 < args.length)
					target = Integer.parseInt(args[++i]);
				else if (args[i].equals("-run"))
					runGenerated = true;
				else if (args[i].equals("-o") && i + 1 < args.length)
					outputDir = new File(args[++i]);
				else if (args[i].equals("-I") && i + 1 < args.length)
					searchPath.add(directoryURL(new File(args[++i])));
				else if (!args[i].startsWith("-") && fileName == null)
					fileName = args[i];
				else
					return usage("unknown argument " + args[i]);
			}
		}
		catch (NumberFormatException | IOException ex)
		{
			return usage(ex.getMessage());
		}
		if (fileName == null)
			return usage("no .xylem or " + WriteObjectFileHelper.FILE_EXTENSION + " file given");
		if (target < 0 || target > 5)
			return usage("target must be 1 to 5");

		try
		{
			// An object file (target 4) holds the program already reduced.
			boolean objectFile = fileName.endsWith(WriteObjectFileHelper.FILE_EXTENSION);
			Program program;
			if (objectFile)
				program = Module.loadCompiled(new File(fileName));
			else
			{
				URL url = new File(fileName).toURI().toURL();
				searchPath.add(directoryURL(new File(".")));

				Parser parser = new Parser(new SearchPathSourceResolver(searchPath), new ParserSource(url));
				// The XSLT packages add their forms and types, as XSLTLinker.loadXylemFile does.
				new FormHandler().registerForms(parser);
				new TypeHandler().registerTypes(parser);
				program = parser.parseProgram();
			}
			if (program.getName() == null || program.getName().length() == 0)
			{
				String name = new File(fileName).getName();
				program.setName(name.endsWith(".xylem") ? name.substring(0, name.length() - ".xylem".length()) : name);
			}

			if (printDir != null)
			{
				printDir.mkdirs();
				Program.dumpXylemFile(program, printDir, program.getName());
				return 0;
			}

			program.exportAllFunctions();
			program.typeCheck();
			if (!objectFile)
				program.reduce();
			program.typeCheckReduced();

			if (target == 0)
				out.println(interpret(program));
			else
			{
				if (target == 5)
				{
					FcgCodeGen codeGen = generateFcg(program, new CodeGenerationSettings(), outputDir);
					if (runGenerated)
						out.println(runFcg(program, codeGen, outputDir));
				}
				else
				{
					generate(program, target, outputDir);
					if (target == 2 && runGenerated)
						out.println(runBytecode(program, outputDir));
					if (target == 1 && runGenerated)
						out.println(runJava(program, outputDir));
				}
			}
			return 0;
		}
		catch (ParserException ex)
		{
			s_logger.error("failed to parse " + fileName + ": " + ex.getMessage(), ex);
		}
		catch (TypeCheckException ex)
		{
			s_logger.error("failed to typeCheck " + fileName + where(ex.getLocation()) + ": " + ex.getMessage(), ex);
		}
		catch (Exception | Error ex)
		{
			// e.g. a back end not written yet, or an error the program meets while it runs
			s_logger.error("failed to run " + fileName + ": " + ex, ex);
		}
		return 1;
	}

	static int usage(String message)
	{
		System.err.println(message);
		System.err.println("usage: java com.ibm.xylem.commandline.Main [-print DIR] [-target 1-5 [-run]] [-o DIR] [-I DIR]... FILE.xylem|FILE.xyo");
		return 2;
	}

	static URL directoryURL(File directory) throws IOException
	{
		String url = directory.getCanonicalFile().toURI().toString();
		return new URL(url.endsWith("/") ? url : url + "/");
	}

	static String where(Instruction location)
	{
		if (location == null || location.m_sourceFilename == null)
			return "";
		return " at " + location.m_sourceFilename + ":" + location.m_sourceLineNumber;
	}

	/**
	 * Evaluates the body of the function main.
	 */
	static Object interpret(Program program) throws Exception
	{
		Function main = program.getFunction("main");
		if (main == null)
			throw new Exception("the program has no function main");
		if (main.m_parameters != null && main.m_parameters.length > 0)
			throw new Exception("main must take no parameters");
		// XSLT instructions reach the running translet through the static "__this__".
		Environment environment = new Environment();
		environment.m_statics.put("__this__", new AbstractTranslet() {});
		return main.getBody().evaluate(environment, main, null, true);
	}

	/**
	 * The Java main of the generated class: prints the value of the program's main as the
	 * interpreter prints it (a char stream as its text, another stream as "(stream e1 e2 ...)").
	 */
	static String javaMain(String className)
	{
		return javaMain(className, false);
	}

	/**
	 * As javaMain(className); with staticMain the program's main is static and takes the
	 * instance (XSLT programs).
	 */
	static String javaMain(String className, boolean staticMain)
	{
		String call = staticMain ? "main(new " + className + "())" : "new " + className + "().main()";
		return "public static void main(String[] args) {\n"
			+ "System.out.println(__xylem_print(" + call + "));\n"
			+ "}\n"
			+ "static String __xylem_print(Object value) {\n"
			+ "if (value instanceof char[]) return new String((char[]) value);\n"
			+ "if (value == null || !value.getClass().isArray()) return String.valueOf(value);\n"
			+ "int n = java.lang.reflect.Array.getLength(value);\n"
			+ "if (n == 0) return \"\";\n"
			+ "StringBuffer sb = new StringBuffer(\"(stream\");\n"
			+ "for (int i = 0; i < n; i++) sb.append(' ').append(__xylem_print(java.lang.reflect.Array.get(value, i)));\n"
			+ "return sb.append(')').toString();\n"
			+ "}\n";
	}

	/**
	 * Hands the program to the back end of the target number.
	 */
	static void generate(Program program, int target, final File outputDir) throws Exception
	{
		outputDir.mkdirs();
		String name = program.getName();
		CodeGenerationSettings settings = new CodeGenerationSettings();
		settings.setTargetLanguage(target);
		// an XSLT program reaches the running translet as __this__: static methods taking the
		// instance, in a class extending the translet base class (as in generateFcg)
		boolean xslt = (target == 1 || target == 2) && isXslt(program);
		if (xslt)
		{
			settings.setMakeAllMethodsStatic(true);
			program.setGeneratedBaseClass(AbstractTranslet.class.getName());
		}
		switch (target)
		{
			case 1:
			case 3:
			{
				// As the XSLT linker does before generating source: tuples, unions and generic data
				// types become specific data types; the types are then computed again.
				new PolymorphicADTDesugarer(program).desugar();
				program.typeCheckReduced();
				String className = javaClassName(program);
				File file = new File(outputDir, className + (target == 1 ? ".java" : ".cpp"));
				PrintWriter writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8));
				MemoryEfficientBuffer buffer = MemoryEfficientBuffer.obtainBuffer();
				try
				{
					// Java: the class holding the methods; the classes it extends follow it, from the buffer.
					if (target == 1)
						writer.print("public class " + className + " extends " + className + "_Partition0 {\n");
					program.generateCodeBasedOnDataFlow(new DataFlowCodeGenerationHelper(className, settings), writer, buffer);
					if (target == 1)
						writer.print((program.getFunction("main") == null ? "" : javaMain(className, xslt)) + "}\n");
					writer.flush();
					buffer.releaseAndWriteOut(writer);
				}
				catch (RuntimeException ex)
				{
					writer.close();
					file.delete();
					throw ex;
				}
				writer.close();
				if (target == 1 && JavaC.compile(outputDir, new String[] { file.getName() }, outputDir, null, settings.getJavaCSettings()) != 0)
					throw new Exception("javac failed on " + file);
				break;
			}
			case 2:
				// as for the source targets, tuples and unions become data types first
				new PolymorphicADTDesugarer(program).desugar();
				program.typeCheckReduced();
				program.generateCode(new BCELCodeGenerationHelper(bytecodeClassName(program), xslt ? AbstractTranslet.class.getName() : "java.lang.Object", settings, new ClassCollector() {
					public void acceptGeneratedClass(JavaClass javaClass)
					{
						try
						{
							javaClass.dump(new File(outputDir, javaClass.getClassName() + ".class"));
						}
						catch (IOException e)
						{
							throw new UncheckedIOException(e);
						}
					}

					public void acceptGeneratedResource(Resource resource)
					{
						try (OutputStream stream = new FileOutputStream(new File(outputDir, resource.getName())))
						{
							resource.dump(stream);
						}
						catch (IOException e)
						{
							s_logger.error("I/O error", e);
						}
					}
				}));
				break;
			case 4:
				Module.saveCompiled(program, outputDir, name);
				break;
			default:
				generateFcg(program, settings, outputDir);
		}
	}

	/**
	 * Target 5: the classes of the program as Java source in outputDir, plus NAMEMain, a concrete
	 * subclass of the main class whose static main prints the value of the function main; then
	 * javac compiles them there. Returns the generator (its names are needed to read results).
	 */
	static FcgCodeGen generateFcg(Program program, CodeGenerationSettings settings, final File outputDir) throws Exception
	{
		outputDir.mkdirs();
		String name = fcgClassName(program);
		// an XSLT program reaches the running translet as __this__: static methods taking the
		// instance, in a class extending the translet base class (as XSLTLinker generates)
		boolean xslt = isXslt(program);
		if (xslt)
			settings.setMakeAllMethodsStatic(true);
		final List<String> files = new ArrayList<String>();
		FcgCodeGen codeGen = new FcgCodeGenJavaSrc(name, xslt ? "com.ibm.xtq.xslt.runtime.AbstractTranslet" : "java.lang.Object", settings, generation -> {
			try
			{
				// a class of a package goes to the package's folder
				String file = generation.getClassName().replace('.', File.separatorChar) + ".java";
				new File(outputDir, file).getParentFile().mkdirs();
				generation.dump(new File(outputDir, file));
				files.add(file);
			}
			catch (IOException e)
			{
				throw new UncheckedIOException(e);
			}
		});
		// tuples and union injections are rewritten into data types before code generation
		new PolymorphicADTDesugarer(program).desugar();
		program.typeCheckReduced();
		program.generateCode(codeGen);
		Function main = program.getFunction("main");
		if (main != null && main.getBody() != null && (main.m_parameters == null || main.m_parameters.length == 0))
		{
			FcgType resultType = main.getBody().getType(main.getTypeEnvironment(), main.getBindingEnvironment())
				.resolveType(main.getTypeEnvironment()).getFCGType(codeGen);
			FcgClassReferenceType runner = codeGen.getClassReferenceType(name + "Main");
			FcgClassGeneration cgen = codeGen.makeClassGenerationHelper(runner, codeGen.getClassReferenceType(name));
			cgen.setAccessFlags(FcgAttrs.PUBLIC);
			cgen.addDefaultConstructor(codeGen, null);
			FcgInstructionList il = cgen.newInstructionList();
			FcgMethodGen mg = cgen.newClassMethodGen(FcgType.VOID, "main", runner, il);
			mg.addParameter(FcgAttrs.NONE, codeGen.getArrayType(FcgType.STRING, 1), "args");
			il.beginMethod(mg);
			il.createObjectExpr(runner, 0);
			if (settings.isMakeAllMethodsStatic())
				il.invokeClassMethod(codeGen.getClassReferenceType(name), Function.generateFunctionName(codeGen, "main"), resultType, 1);
			else
				il.invokeInstanceMethod(runner, Function.generateFunctionName(codeGen, "main"), resultType, 0);
			il.printOut();
			il.returnInstruction();
			il.endMethod();
			codeGen.completeClassGeneration(cgen);
		}
		if (JavaC.compile(outputDir, files.toArray(new String[files.size()]), outputDir,
				System.getProperty("java.class.path"), settings.getJavaCSettings()) != 0)
			throw new Exception("javac failed on the classes of " + name + " in " + outputDir);
		return codeGen;
	}

	/** Target 2: the name of the main class, the program's name made a legal identifier. */
	static String bytecodeClassName(Program program)
	{
		return new DataFlowCodeGenerationHelper(program.getName(), null).getSafeName(program.getName());
	}

	/**
	 * The class of the source targets: named after the program, made a legal identifier that does
	 * not hide the first part of a package name from the generated code.
	 */
	static String javaClassName(Program program)
	{
		String className = new DataFlowCodeGenerationHelper(program.getName(), null).getSafeName(program.getName());
		if (className.equals("java") || className.equals("javax") || className.equals("com") || className.equals("org"))
			className += "_";
		return className;
	}

	/**
	 * Target 1 with -run: loads the compiled class from outputDir and prints the value of its
	 * method main as the interpreter prints it.
	 */
	static String runJava(Program program, File outputDir) throws Exception
	{
		try (URLClassLoader loader = new URLClassLoader(new URL[] { directoryURL(outputDir) }, Main.class.getClassLoader()))
		{
			return formatBytecode(invokeMain(loader.loadClass(javaClassName(program))));
		}
	}

	/**
	 * Target 2 with -run: loads the main class from outputDir with a class loader of its own (so
	 * the JVM verifies the classes), makes an instance and prints the value of its method main
	 * as the interpreter prints it (char streams as text, other streams as (stream ...)).
	 */
	static String runBytecode(Program program, File outputDir) throws Exception
	{
		try (URLClassLoader loader = new URLClassLoader(new URL[] { directoryURL(outputDir) }, Main.class.getClassLoader()))
		{
			return formatBytecode(invokeMain(loader.loadClass(bytecodeClassName(program))));
		}
	}

	/**
	 * The value of the method main of a new instance of the class: main() or, when the methods
	 * are static (XSLT programs), main(instance).
	 */
	static Object invokeMain(Class<?> main) throws Exception
	{
		Object instance = main.getConstructor().newInstance();
		for (java.lang.reflect.Method method : main.getMethods())
			if (method.getName().equals("main") && method.getParameterCount() == 1 && method.getParameterTypes()[0].isInstance(instance))
				return method.invoke(null, instance);
		return main.getMethod("main").invoke(instance);
	}

	static String formatBytecode(Object value)
	{
		if (value instanceof char[])
			return new String((char[]) value);
		if (value == null || !value.getClass().isArray())
			return String.valueOf(value);
		if (Array.getLength(value) == 0)
			return "";
		StringBuilder sb = new StringBuilder("(stream");
		for (int i = 0; i < Array.getLength(value); i++)
			sb.append(' ').append(formatBytecode(Array.get(value, i)));
		return sb.append(')').toString();
	}

	/**
	 * Target 5 with -run: runs the function main of the classes generateFcg compiled into
	 * outputDir (static methods take the instance) and returns its value in the form the
	 * interpreter prints.
	 */
	static String runFcg(Program program, FcgCodeGen codeGen, File outputDir) throws Exception
	{
		try (URLClassLoader loader = new URLClassLoader(new URL[] { directoryURL(outputDir) }, Main.class.getClassLoader()))
		{
			Class<?> runner = loader.loadClass(codeGen.getClassName() + "Main");
			Object instance = runner.getConstructor().newInstance();
			String main = Function.generateFunctionName(codeGen, "main");
			if (!codeGen.getSettings().isMakeAllMethodsStatic())
				return format(runner.getMethod(main).invoke(instance), program, codeGen);
			for (java.lang.reflect.Method method : runner.getMethods())
				if (method.getName().equals(main) && method.getParameterCount() == 1 && method.getParameterTypes()[0].isInstance(instance))
					return format(method.invoke(null, instance), program, codeGen);
			throw new Exception("no function main in " + runner.getName());
		}
	}

	/**
	 * Target 5: the name of the main class, each part of the program's name made a legal
	 * identifier (a name with dots gives a class of a package) that does not hide a package.
	 */
	static String fcgClassName(Program program)
	{
		DataFlowCodeGenerationHelper names = new DataFlowCodeGenerationHelper(program.getName(), null);
		StringBuilder sb = new StringBuilder();
		for (String part : program.getName().split("\\.", -1))
			sb.append(sb.length() == 0 ? "" : ".").append(names.getSafeName(part));
		String name = sb.toString();
		if (name.equals("java") || name.equals("javax") || name.equals("com") || name.equals("org"))
			name += "_";
		return name;
	}

	/** A program importing the XSLT runtime (its data type SAXEvent). */
	static boolean isXslt(Program program)
	{
		List<Module> modules = new ArrayList<Module>(program.getModules());
		modules.add(program);
		for (Module module : modules)
			for (Object type : module.getCompoundTypes())
				if (type instanceof AbstractDataType && "SAXEvent".equals(((AbstractDataType) type).getName()))
					return true;
		return false;
	}

	/**
	 * A generated value as the interpreter prints it: char streams as text, other streams as
	 * (stream ...) (empty: nothing); a data-type object prints itself (its generated toString
	 * has the interpreter's form).
	 */
	static String format(Object value, Program program, FcgCodeGen codeGen) throws Exception
	{
		if (value instanceof char[])
			return new String((char[]) value);
		if (value != null && value.getClass().isArray())
		{
			int n = Array.getLength(value);
			if (n == 0)
				return "";
			StringBuilder sb = new StringBuilder("(stream");
			for (int i = 0; i < n; i++)
				sb.append(' ').append(format(Array.get(value, i), program, codeGen));
			return sb.append(')').toString();
		}
		return String.valueOf(value);
	}
}
