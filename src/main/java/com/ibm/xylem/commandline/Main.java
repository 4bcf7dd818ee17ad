package com.ibm.xylem.commandline;

import com.ibm.xylem.Function;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.Logger;
import com.ibm.xylem.Module;
import com.ibm.xylem.Program;
import com.ibm.xylem.TypeCheckException;
import com.ibm.xylem.codegen.CodeGenerationSettings;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.MemoryEfficientBuffer;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.ClassCollector;
import com.ibm.xylem.codegen.bcel.Resource;
import com.ibm.xylem.codegen.fcg.iface.FcgCodeGen;
import com.ibm.xylem.codegen.fcg.javasrc.FcgCodeGenJavaSrc;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.parser.Parser;
import com.ibm.xylem.parser.ParserException;
import com.ibm.xylem.parser.ParserSource;

import org.apache.bcel.classfile.JavaClass;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;

/**
 * Runs a .xylem program:
 * <pre>
 * Main [-print DIR] [-target N] [-o DIR] [-I DIR]... FILE.xylem
 * </pre>
 * The program is parsed, its functions exported, type checked and reduced, then its function
 * main (without parameters) is interpreted and the value printed. -print writes the parsed
 * program back as DIR/NAME.xylem instead. -target hands the program to a back end, with the
 * numbers of CodeGenerationSettings: 1 Java source, 2 bytecode, 3 C++ source, 4 object file,
 * 5 FCG (Java source); output goes to the -o directory. -I adds a directory where imports are
 * looked for, after the directory of the importing file.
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
			return usage("no .xylem file given");
		if (target < 0 || target > 5)
			return usage("target must be 1 to 5");

		try
		{
			URL url = new File(fileName).toURI().toURL();
			searchPath.add(directoryURL(new File(".")));

			Parser parser = new Parser(new SearchPathSourceResolver(searchPath), new ParserSource(url));
			Program program = parser.parseProgram();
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
			program.reduce();

			if (target == 0)
				out.println(interpret(program));
			else
				generate(program, target, outputDir);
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
		catch (Exception ex)
		{
			s_logger.error("failed to run " + fileName + ": " + ex, ex);
		}
		return 1;
	}

	static int usage(String message)
	{
		System.err.println(message);
		System.err.println("usage: java com.ibm.xylem.commandline.Main [-print DIR] [-target 1-5] [-o DIR] [-I DIR]... FILE.xylem");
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
		return main.getBody().evaluate(new Environment(), main, null, true);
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
		switch (target)
		{
			case 1:
			case 3:
			{
				File file = new File(outputDir, name + (target == 1 ? ".java" : ".cpp"));
				PrintWriter writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8));
				MemoryEfficientBuffer buffer = MemoryEfficientBuffer.obtainBuffer();
				try
				{
					program.generateCodeBasedOnDataFlow(new DataFlowCodeGenerationHelper(name, settings), writer, buffer);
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
				break;
			}
			case 2:
				program.generateCode(new BCELCodeGenerationHelper(name, "java.lang.Object", settings, new ClassCollector() {
					public void acceptGeneratedClass(JavaClass javaClass)
					{
						try
						{
							javaClass.dump(new File(outputDir, javaClass.getClassName() + ".class"));
						}
						catch (IOException e)
						{
							s_logger.error("I/O error", e);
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
				FcgCodeGen codeGen = new FcgCodeGenJavaSrc(name, "java.lang.Object", settings, generation -> {
					try
					{
						generation.dump(new File(outputDir, generation.getClassName() + ".java"));
					}
					catch (IOException e)
					{
						s_logger.error("I/O error", e);
					}
				});
				program.generateCode(codeGen);
		}
	}
}
