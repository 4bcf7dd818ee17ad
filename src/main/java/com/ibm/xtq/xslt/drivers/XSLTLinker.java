/*
 * Links a compiled stylesheet module with its runtime library module into one Xylem Program,
 * optimizes it, and then either runs it through the interpreter or turns it into a translet class.
 * The compileStylesheet variants build or accept the modules and call compileProgram, which first
 * runs analyzeAndOptimizeProgram and then compileProgram2. compileProgram2 picks a back end from
 * the numeric target language in the code-generation settings: a saved binary program, Java source
 * compiled with javac, BCEL class files, or Java source from the final code generator. Small
 * constant table functions such as xdm-names, xdm-uris and xdm-types are evaluated at link time
 * through the interpreter, so their values can be copied into an interpreted translet or merged
 * across modules. Every generated translet extends a shared common class and calls the linked main
 * function.
 */
package com.ibm.xtq.xslt.drivers;

import com.ibm.xtq.ast.parsers.xslt.SourceLoader;
import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.generic.ATHROW;
import org.apache.bcel.generic.ArrayType;
import org.apache.bcel.generic.BasicType;
import org.apache.bcel.generic.BranchInstruction;
import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.ClassGenException;
import org.apache.bcel.generic.FieldGen;
import org.apache.bcel.generic.InstructionFactory;
import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.ObjectType;
import org.apache.bcel.generic.POP;
import org.apache.bcel.generic.PUSH;
import org.apache.bcel.generic.Type;
import org.apache.bcel.util.BCELifier;
import com.ibm.xtq.common.utils.ErrorHandler;
import com.ibm.xtq.common.utils.WrappedRuntimeException;
import com.ibm.xtq.scontext.MergedCharacterMapsManager;
import com.ibm.xtq.xml.xdm.XDMCursor;
import com.ibm.xtq.xslt.jaxp.TransformerImpl;
import com.ibm.xtq.xslt.jaxp.compiler.TransformerFactoryImpl;
import com.ibm.xtq.xslt.res.ErrorMsg;
import com.ibm.xtq.xslt.runtime.Counter;
import com.ibm.xtq.xslt.runtime.OutputProperties;
import com.ibm.xtq.xslt.runtime.RecyclableTranslet;
import com.ibm.xtq.xslt.runtime.RuntimeLibrary;
import com.ibm.xtq.xslt.runtime.TransletException;
import com.ibm.xtq.xslt.translator.SerializationHelper;
import com.ibm.xtq.xslt.translator.StaticError;
import com.ibm.xtq.xslt.translator.TranslatorUtilities;
import com.ibm.xtq.xslt.translator.WhitespaceHelper;
import com.ibm.xtq.xslt.xylem.interpreter.CursorStream;
import com.ibm.xtq.xslt.xylem.optimizers.CurrentNodeListFilterOptimizer;
import com.ibm.xtq.xslt.xylem.optimizers.XSLTPartialEvaluationOptimizer;
import com.ibm.xtq.xslt.xylem.parser.FormHandler;
import com.ibm.xtq.xslt.xylem.parser.TypeHandler;
import com.ibm.xtq.xslt.xylem.types.NodeCounterType;
import com.ibm.xtq.xslt.xylem.xpath20.analysis.Analyzer;
import com.ibm.xtq.xslt.xylem.xpath20.typesystem.XTypeStore;
import com.ibm.xylem.Binding;
import com.ibm.xylem.Function;
import com.ibm.xylem.FunctionSignature;
import com.ibm.xylem.Functor;
import com.ibm.xylem.FunctorApplicationDirective;
import com.ibm.xylem.IDebuggerInterceptor;
import com.ibm.xylem.IdentifierConsolidator;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.Logger;
import com.ibm.xylem.Module;
import com.ibm.xylem.ModuleImportDirective;
import com.ibm.xylem.ModuleLinker;
import com.ibm.xylem.ModuleSignature;
import com.ibm.xylem.ModuleSignatureStore;
import com.ibm.xylem.PolymorphicADTDesugarer;
import com.ibm.xylem.Program;
import com.ibm.xylem.TypeCheckException;
import com.ibm.xylem.annot.ConversionEngine;
import com.ibm.xylem.codegen.CodeGenerationSettings;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.JavaC;
import com.ibm.xylem.codegen.MemoryEfficientBuffer;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.ClassCollector;
import com.ibm.xylem.codegen.bcel.ClassGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.codegen.bcel.Resource;
import com.ibm.xylem.codegen.fcg.FinalCodeGenerator;
import com.ibm.xylem.codegen.fcg.iface.FcgClassCollector;
import com.ibm.xylem.codegen.fcg.iface.FcgCodeGen;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgArrayType;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgAttrs;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgBasicType;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgClassGeneration;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgClassReferenceType;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgInstructionList;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgInterfaceType;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgMethodGen;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgVariable;
import com.ibm.xylem.codegen.fcg.javasrc.FcgCodeGenJavaSrc;
import com.ibm.xylem.commandline.SearchPathSourceResolver;
import com.ibm.xylem.drivers.IXylemDriver;
import com.ibm.xylem.instructions.CharStreamToJavaStringInstruction;
import com.ibm.xylem.instructions.FunctionCallInstruction;
import com.ibm.xylem.instructions.IdentifierInstruction;
import com.ibm.xylem.instructions.LetInstruction;
import com.ibm.xylem.instructions.LiteralInstruction;
import com.ibm.xylem.instructions.ModuleFunctionCallInstruction;
import com.ibm.xylem.instructions.StreamInstruction;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.interpreter.IAppendableStream;
import com.ibm.xylem.interpreter.IStream;
import com.ibm.xylem.interpreter.ListStream;
import com.ibm.xylem.optimizers.DeadParameterEliminatorOptimizer;
import com.ibm.xylem.optimizers.OptimizerUtilities;
import com.ibm.xylem.optimizers.RepeatedExpressionOptimizer;
import com.ibm.xylem.parser.ClassLoaderSourceResolver;
import com.ibm.xylem.parser.Parser;
import com.ibm.xylem.parser.ParserException;
import com.ibm.xylem.parser.ParserSource;
import com.ibm.xylem.types.IntType;
import com.ibm.xylem.types.JavaObjectType;
import com.ibm.xylem.types.StreamType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.xml.serializer.SerializationHandler;
import org.xml.sax.InputSource;

/**
 * Every member is static, so instances carry no state; all driver entry points are the static
 * methods below.
 */
public class XSLTLinker implements IXylemDriver
{
	/**
	 * Local names of stylesheet functions that the interpreter and the generated constructors call
	 * to set up output properties, whitespace stripping rules and character maps. They also appear
	 * in s_functionsToExport, so they are forced into generation even when main does not reach
	 * them.
	 */
	public static final String SETUP_OUTPUT_FUNC			= "setupOutput";
	public static final String WHITESPACE_RULES_FUNC		= "whitespaceRules";
	public static final String SETUP_CHARACTERMAPS_FUNC		= "setupCharacterMaps";

	static final Logger	s_logger = Logger.getInstance(XSLTLinker.class);

	/**
	 * Fully qualified superclass of the generated common class; compileProgram2 sets it on the
	 * program, the BCEL helpers use it as superclass, and the proxy constructor casts the proxied
	 * instance to it.
	 */
	public static final String TRANSLET_BASE_CLASS = "com.ibm.xtq.xslt.runtime.RecyclableTranslet";

	/**
	 * Type store handed to the 2.0 Analyzer; while it is null, do20TypeSpecialization returns
	 * without doing anything.
	 */
	private static XTypeStore s_typeStore;

	static
	{
		s_typeStore = null;
	}

	/**
	 * Array types for the generated static XDM table fields; the BCEL constructor and class
	 * initializer use them to build matching field descriptors.
	 */
	static final ArrayType	s_stringArrayType = new ArrayType( BasicType.STRING, 1 );
	static final ArrayType	s_intArrayType = new ArrayType( BasicType.INT, 1 );

	public static final String NAMED_TEMPLATE_PREFIX	= "$template-xsltc$";
	public static final String ANONYMOUS_TEMPLATE_PREFIX= "$xsltc-anonymous-template$";
	public static final String APPLY_TEMPLATES_PREFIX	= "$applyTemplates";
	public static final String MATCH_TEMPLATE_PREFIX	= "$match-template-xsltc$";

	/**
	 * Local function names forced into generation by setupStandardExports, so removeDeadFunctions
	 * keeps them even when main does not call them. Each name is prefixed with the stylesheet or
	 * functor-instance prefix before lookup, and names not present in the program are skipped.
	 */
	private static final String[] s_functionsToExport = { "xdm-namespaces",
															"xdm-node-counter-fields",
															"xdm-names",
															"xdm-types",
															"xdm-uris",
															"xdm-encoding",
															"main",
															"build_keys",
															"FTDCoerce",
															"get-document-adt",
															SETUP_OUTPUT_FUNC,
															WHITESPACE_RULES_FUNC,
															SETUP_CHARACTERMAPS_FUNC,
															"get-ns-prefix-counter",
															};

	/**
	 * Runtime library functions that generated Java code calls by name; setupRuntimeLibraryExports
	 * forces the monomorphic ones into generation.
	 */
	private static final String[] RUNTIME_EXPORTS = { "string-to-sax-event",
													  "processSAXEvents-text",
													  "playback-sax-events" };

	/**
	 * Builds an interpreter-backed Transformer, transforms the document at xmlDocument into
	 * outStream, and returns the name of the root module. It uses the same root selection as
	 * makeInterpreterTransformer.
	 */
	public static String interpretProgram (Program program,
										   IDebuggerInterceptor debugger,
										   XSLTLinkerSettings linkSettings,
										   URL xmlDocument,
										   OutputStream outStream) throws Exception
	{
		Transformer transformer = makeInterpreterTransformer(program, debugger, linkSettings, xmlDocument, outStream);

		// Passing the document's external form as the system id lets the parser resolve relative
		// references against the document's URL.
		InputStream documentStream = xmlDocument.openStream();
		StreamSource sourceDocument = new StreamSource( documentStream, xmlDocument.toExternalForm() );
		StreamResult outputResult = new StreamResult( outStream );

		s_logger.info("Transforming through interpreter");
		try {
			transformer.transform(sourceDocument, outputResult);
		} finally {
			documentStream.close();
		}
		s_logger.info("Finished interpreted transformation");

		//
		//	Extract the name of the root module which we use for driving transforms
		//
		Module xslt1 = program.getModule("xslt1");	
		// The root is the last module other than xslt1 in the program's iteration order; with only
		// a stylesheet and xslt1 present, that is the stylesheet module.
		Module root = null;
		for (Module module : (Collection<Module>) program.getModules()) 
		{
			if (module.equals(xslt1)) continue;

			root = module;
		}
		return root.getName();
	}

	/**
	 * Returns a transformer that runs the program through the interpreter.
	 */
    public static Transformer makeInterpreterTransformer(Program program, IDebuggerInterceptor debugger,
                                                         XSLTLinkerSettings linkSettings, URL xmlDocument,
                                                         OutputStream outStream) throws Exception {
        //
        // Extract the name of the root module which we use for driving transforms
        //
        Module xslt1 = program.getModule("xslt1");
        // Same root selection as interpretProgram: the last module that is not xslt1. The root's
        // name is used for the dump file, and its functions drive the translet.
        Module root = null;
        for (Module module : (Collection<Module>) program.getModules())
        {
            if (module.equals(xslt1))
                continue;

            root = module;
        }

        // Optional debugging dump of the whole program, named after the root module, into the
        // configured output directory.
        if (linkSettings.isDumpXylem())
        {
            s_logger.info("Dumping Xylem code");
            Program.dumpXylemFile(program, linkSettings.getOutputDir(), root.getName());
        }

        s_logger.info("Building translet");
        // Evaluates the argument-less xdm-names function with a fresh, empty environment at link
        // time. The result must be an IStream whose elements are Strings or null; anything else
        // raises a StaticError.
        Function xdm_names_func = root.getFunction("xdm-names");
        Object xdm_names_ret = xdm_names_func.getBody().evaluate( new Environment(), xdm_names_func, debugger, false);
        if (!(xdm_names_ret instanceof IStream))
            throw new StaticError("ERR_SYSTEM", "xdm_names_ret isn't IStream:" + xdm_names_ret);
        IStream names_stream = (IStream)xdm_names_ret;
        // Sized from the stream's reported size; n counts the elements actually copied and is
        // reused for each table below.
        String[] names = new String[names_stream.size()];
        int n = 0;
        for (Iterator xdm_names_iterator = names_stream.iterator(); xdm_names_iterator.hasNext();) {
            Object obj = xdm_names_iterator.next();
            if (obj != null && !(obj instanceof String))
                throw new StaticError("ERR_SYSTEM", "xdm_names_iterator:" + obj + " isn't of type String");
            names[n++] = (String)obj;
        }
        // The table is copied into a final array of exactly n elements so that the anonymous
        // translet's initializer can capture it.
        final String s_xdm_names[] = new String[n];
        System.arraycopy(names, 0, s_xdm_names, 0, n);

        // Same evaluation and checks for the namespace-URI table, which pairs by index with the
        // names table.
        Function xdm_uris_func = root.getFunction("xdm-uris");
        Object xdm_uris_ret = xdm_uris_func.getBody().evaluate( new Environment(), xdm_uris_func, debugger, false);
        if (!(xdm_uris_ret instanceof IStream)) throw new StaticError("ERR_SYSTEM", "xdm_uris_ret isn't IStream:" + xdm_uris_ret);
        IStream uri_stream = (IStream)xdm_uris_ret;
        String[] uris = new String[uri_stream.size()];
        n = 0;
        for (Iterator xdm_names_iterator = uri_stream.iterator(); xdm_names_iterator.hasNext();) {
            Object obj = xdm_names_iterator.next();
            if (obj != null && !(obj instanceof String))
                throw new StaticError("ERR_SYSTEM", "xdm_names_iterator:" + obj + " isn't of type String");
            uris[n++] = (String)obj;
        }
        final String s_xdm_uris[] = new String[n];
        System.arraycopy(uris, 0, s_xdm_uris, 0, n);

        // The type table holds Integers, which are unboxed into an int array for the translet's
        // typesArray.
        Function xdm_types_func = root.getFunction("xdm-types");
        Object xdm_types_ret = xdm_types_func.getBody().evaluate( new Environment(), xdm_types_func, debugger, false);
        if (!(xdm_types_ret instanceof IStream)) throw new StaticError("ERR_SYSTEM", "xdm_names_ret isn't IStream:" + xdm_types_ret);
        IStream types_stream = (IStream)xdm_types_ret;
        int[] types = new int[types_stream.size()];
        n = 0;
        for (Iterator xdm_types_iterator = types_stream.iterator(); xdm_types_iterator.hasNext();) {
            Object obj = xdm_types_iterator.next();
            if (obj != null && !(obj instanceof Integer))
                throw new StaticError("ERR_SYSTEM", "xdm_types_iterator:" + obj + " isn't of type Integer");
            types[n++] = ((Integer)obj).intValue();
        }
        final int s_xdm_types[] = new int[n];
        System.arraycopy(types, 0, s_xdm_types, 0, n);

        // Namespace table, built the same way; it reuses the names array variable, since the
        // earlier copy is already in s_xdm_names.
        Function xdm_ns_func = root.getFunction("xdm-namespaces");
        Object xdm_ns_ret = xdm_ns_func.getBody().evaluate( new Environment(), xdm_ns_func, debugger, false);
        if (!(xdm_ns_ret instanceof IStream)) throw new StaticError("ERR_SYSTEM", "xdm_names_ret isn't IStream:" + xdm_ns_ret);
        IStream ns_stream = (IStream)xdm_ns_ret;
        names = new String[ns_stream.size()];
        n = 0;
        for (Iterator xdm_names_iterator = ns_stream.iterator(); xdm_names_iterator.hasNext();) {
            Object obj = xdm_names_iterator.next();
            if (obj != null && !(obj instanceof String))
                throw new StaticError("ERR_SYSTEM", "xdm_namespaces_iterator:" + obj + " isn't of type String");
            names[n++] = (String)obj;
        }
        final String s_xdm_namespaces[] = new String[n];
        System.arraycopy(names, 0, s_xdm_namespaces, 0, n);

        s_logger.debug("s_xdm_names.length: "+s_xdm_names.length);
        s_logger.debug("s_xdm_uris.length:  "+s_xdm_uris.length);
        s_logger.debug("s_xdm_types.length: "+s_xdm_types.length);
        s_logger.debug("s_xdm_namespaces.length: "+s_xdm_namespaces.length);

        // Setup functions of the root module. setupCharacterMaps may be missing and is
        // null-checked below; the others are evaluated unconditionally.
        final Function setupOutput_func       = root.getFunction(XSLTLinker.SETUP_OUTPUT_FUNC);
        final Function whitespaceRules_func   = root.getFunction(XSLTLinker.WHITESPACE_RULES_FUNC);
        final Function setupCharacterMaps_func = root.getFunction(XSLTLinker.SETUP_CHARACTERMAPS_FUNC);
        final Function main_func              = root.getFunction("main");

        // A single environment is shared by the translet initializer and every transform call, so
        // statics bound during initialization are visible to main, and parameter bindings from one
        // transform stay in place for the next.
        final Environment environment = new Environment();

        /**
         * We create an instance of the recyclable translet we will use to craft the handler.
         */
        RecyclableTranslet translet =  new RecyclableTranslet()
        {
            {
                // Instance initializer: runs once when the anonymous translet is created and
                // installs the link-time tables into the base class's instance fields.
                namesArray      = s_xdm_names;
                urisArray       = s_xdm_uris;
                typesArray      = s_xdm_types;
                namespaceArray  = s_xdm_namespaces;

                // Set directly here, whereas the generated constructors copy XDM_SUPPORT_VERSION
                // from the base class.
                this.transletVersion = 200;

                // Rules from the linker settings are installed first; setWhitespaceRules is called
                // again below with the result of the stylesheet's whitespaceRules function.
                if (null != linkSettings.getWhitespaceRules())
                    this.setWhitespaceRules((WhitespaceHelper.WhitespaceRule[]) linkSettings.getWhitespaceRules().toArray(new WhitespaceHelper.WhitespaceRule[0]));

                // Binds the translet under __this__ in the environment's statics before any setup
                // function is evaluated, so those bodies run with it already bound.
                environment.m_statics.put("__this__", this);

                {
                // setOutputProperties
                Object obj = setupOutput_func.getBody().evaluate(environment, setupOutput_func, debugger, false);
                // The setupOutput body must evaluate to an OutputProperties instance, or this cast
                // fails while the translet is being built.
                this.setOutputProperties( (OutputProperties) obj);
                }

                {
                // whitespace rules
                Object ret = whitespaceRules_func.getBody().evaluate(environment, whitespaceRules_func, debugger, false);
                // The stream type describes WhitespaceRule elements, so ListStream.convert can
                // produce the WhitespaceRule array cast on the next lines; the result must be a
                // ListStream.
                final StreamType streamType = new StreamType( new JavaObjectType("com.ibm.xtq.xslt.translator.WhitespaceHelper.WhitespaceRule") );
                ListStream listStream = (ListStream) ret;

                this.setWhitespaceRules((WhitespaceHelper.WhitespaceRule[]) listStream.convert(streamType));
                }

                // Character maps are optional; when the function is absent, the translet keeps its
                // default character-map state.
                if (setupCharacterMaps_func != null)
                {
                Object ret = setupCharacterMaps_func.getBody().evaluate( environment, setupCharacterMaps_func, debugger, false);
                this.setMergedCharacterMaps( (MergedCharacterMapsManager) ret);
                }
            };

            public void transform ( XDMCursor root, SerializationHandler[] names )
                throws TransletException
            {

            };

            // Runs one transformation: copies output settings into the handler, swaps in an
            // encoding-aware writer when possible, emits an empty document through the handler,
            // binds main's parameters, and evaluates main. Each item main appends goes straight to
            // the handler's writer.
            public void transform ( XDMCursor root, XDMCursor element, SerializationHandler output )
                throws TransletException
            {
                final SerializationHandler stream = output;
                final XDMCursor xdmcursor         = element;

                transferOutputSettings(output);

                try
                {
                    // The writer is replaced only when the handler exposes a raw OutputStream and
                    // the stylesheet declared an encoding; otherwise the handler's existing writer
                    // is used as is.
                    if (stream.getOutputStream() != null && this.getOutputFormatProperty("", "encoding") != null)
                    {
                        stream.setWriter(new OutputStreamWriter(stream.getOutputStream(), this.getOutputFormatProperty("", "encoding")));
                    }

                    // The handler receives only an empty document; the real output bypasses
                    // handler events and goes to its writer through the appendable stream below.
                    stream.startDocument();
                    stream.endDocument();

                    int i = 0;

                    // main takes either one parameter (the context cursor) or two (an interpret
                    // index, then the cursor); i tracks the next slot. For example, with two
                    // parameters, parameters[0] gets getInterpretIndex() and parameters[1] gets
                    // the CursorStream.
                    Binding[] parameters = main_func.m_parameters;

                    if (parameters.length == 2)
                        environment.bind(parameters[i++], new Integer(linkSettings.getInterpretIndex()));

                    environment.bind( parameters[i++], new CursorStream(xdmcursor));
                    // Fetched after setWriter, so an encoding-aware writer installed above is the
                    // one that receives output.
                    final Writer writer = output.getWriter();

                    // Output sink for main. An IStream item is written as its char array and a
                    // Character as one char; any other item type raises IllegalArgumentException,
                    // and an IOException becomes an unchecked exception. The read methods are
                    // unsupported because main only appends.
                    main_func.getBody().evaluate( new IAppendableStream()
                            {
                                public void append(Object item)
                                {
                                    try
                                    {
                                        if (item instanceof IStream)
                                            writer.write(((IStream)item).toCharArray());
                                        else if (item instanceof Character)
                                            writer.write(((Character)item).charValue());
                                        else
                                            throw new IllegalArgumentException();
                                    }
                                    catch (IOException ioe)
                                    {
                                        throw new RuntimeException();
                                    }
                                }
                                public Object get(int idx){ throw new UnsupportedOperationException();}
                                public java.util.Iterator iterator(){throw new UnsupportedOperationException();};
                                public int size(){throw new UnsupportedOperationException();};
                                public char[] toCharArray() { throw new UnsupportedOperationException(); }
                            },
                            environment,
                            main_func,
                            debugger);
                    // Flushes once, after main finishes, so buffered characters reach the
                    // underlying stream before transform returns.
                    output.getWriter().flush();
                }
                catch (Exception ex)
                {
                    // Exceptions are printed and rethrown as TransletException.
                    ex.printStackTrace();
                    // Any failure during transformation is printed and rethrown as
                    // TransletException, so callers see one checked exception type.
                    throw new TransletException(ex);
                }
            };

            // Nothing is pooled per run, so recycling has no work to do; the shared environment is
            // not reset here.
            public void recycle()
            {
                // NOOP
            };
        };

        // Setting the JAXP factory system property changes a JVM-wide setting, so this and every
        // later TransformerFactory.newInstance call in the process selects the compiler-side
        // factory implementation.
        String PROP_NAME = "javax.xml.transform.TransformerFactory";
        String FACTORY_CLASS = "com.ibm.xtq.xslt.jaxp.compiler.TransformerFactoryImpl";
        Properties props = System.getProperties();
        props.put(PROP_NAME, FACTORY_CLASS);
        System.setProperties(props);
        TransformerFactory factory = TransformerFactory.newInstance();
        // Enables the factory's generate-translet attribute before the factory is handed to the
        // TransformerImpl.
        factory.setAttribute("http://www.ibm.com/xmlns/prod/xltxe-j/generate-translet", Boolean.TRUE);

        // The cast relies on the system property above, which makes newInstance return this
        // factory implementation.
        Transformer transformer = new TransformerImpl(translet, (TransformerFactoryImpl)factory);
        return transformer;
    }

	/**
	 * Loads and compiles one stylesheet from a URL. It compiles the runtime library, translates
	 * the stylesheet AST into a module, optionally post-processes it, and links both through
	 * compileProgram. Returns the stylesheet module name, or null after logging any failure; the
	 * input stream is closed in every case.
	 */
	public static String compileStylesheet (URL xsltInput,
											String outputDirectory,
											XSLTCompilerSettings compilerSettings,
											XSLTLinkerSettings linkerSettings,
											SourceLoader loader,
											boolean generateRawOutput)
	{
		InputStream	inStream = null;
		try	{
			XSLTCompiler compiler = new XSLTCompiler(linkerSettings);
			if (null != loader)
				compiler.setSourceLoader(loader);

			inStream = xsltInput.openStream();
			InputSource inputSource = new InputSource(inStream);
			inputSource.setSystemId(xsltInput.toString());

			//
			// Compile the runtime library this stylesheet needs and then the _real_ stylesheet module.
			//
			Module runtime = compiler.compileRuntime();
			// The runtime must be registered before translate, which builds a stylesheet module
			// that refers to the runtime library.
			compiler.setRuntimeLibrary(runtime);

			// The URL string serves both as the InputSource system id and as the AST's base
			// location for resolving relative references.
			Module stylesheet = compiler.translate(compiler.buildAST( inputSource, xsltInput.toString() ));

			//
			// If post processing is enabled, do that.
			//
			if (compiler.getDoPostASTProcessing())
				compiler.postASTProcessing(runtime, stylesheet, null);

			//
			// Generate code for the stylesheet and translet driver.
			//
			compileProgram(stylesheet,
						   runtime,
						   1,
						   outputDirectory != null ? Collections.singletonList(outputDirectory) : Collections.EMPTY_LIST,
						   linkerSettings);

			//
			//	Return the module name which identifies this stylesheet
			//
			return stylesheet.getName();
		}
		catch (WrappedRuntimeException ex)
		{
			// Wrapped runtime failures get their own log message; in both catch blocks control
			// falls through to the null return.
			s_logger.error("WrappedRuntimeException was thrown compiling stylesheet " + xsltInput, ex );
		}
		catch (Exception ex) 
		{
			s_logger.error("Error occurred compiling stylesheet " + xsltInput, ex);
		}		
		finally
		{
			// Closing here covers success and both failure paths; a close error is only logged, so
			// it cannot replace the method's result.
			if (inStream != null)
			{
				try { inStream.close(); } catch (IOException e) { s_logger.error("I/O error", e); }
			}
		}

		return null;
	}

	/**
	 * Convenience overload with no custom source loader and no raw-output generation.
	 */
	public static String compileStylesheet (URL xsltInput, String outputDirectory, XSLTCompilerSettings compilerSettings, XSLTLinkerSettings linkerSettings)
	{
		return compileStylesheet(xsltInput, outputDirectory, compilerSettings, linkerSettings, null,false);
	}


	/**
	 * Compiles a 1.0 stylesheet for stylesheet-specific SAX input. It parses and type-checks the
	 * runtime library from classpath resources, compiles the stylesheet, rewrites its DOM
	 * construction through a reflectively loaded class, re-type-checks both modules, and links
	 * them with a reflectively loaded optimization regimen. Returns the module name, or null on
	 * failure.
	 */
	public static String compileStylesheet_StylesheetSpecificSAX (URL xsltInput,
																  String outputDirectory,
																  XSLTCompilerSettings compilerSettings,
																  XSLTLinkerSettings linkerSettings,
																  SourceLoader loader,
																  boolean generateRawOutput)
	{
		try	{
			// Any version other than exactly "1.0" is rejected with a StaticError, which the outer
			// catch logs before null is returned.
			if (!compilerSettings.getVersion().equals("1.0")) 
				throw new StaticError( "ERR_SYSTEM", "Not yet thinking about 2.0; sorry.");

			// Resolves runtime sources as class-loader resources, so the runtime .xylem files are
			// read from the classpath.
			ClassLoaderSourceResolver loadable = new ClassLoaderSourceResolver();
			//
			// Load up the core runtime library for xslt 1.0.
			//
			Parser parser = new Parser(loadable,
					                   loadable.resolve(null, "com/ibm/xtq/xslt/runtime/v1/xsltcxml11.xylem"),
					                   new ModuleSignatureStore(new LinkedList())
					                  );
			// Types and forms must be registered before any parse call so that the parser
			// recognizes the XSLT-specific constructs in the runtime sources.
			new TypeHandler().registerTypes(parser);
			new FormHandler().registerForms(parser);

			// The interface file's signature is parsed first, and the module body is then parsed
			// against it.
			ModuleSignature significantSignature = parser.parseExternalModuleSignature(loadable.resolve(null, "com/ibm/xtq/xslt/runtime/v1/xsltc.xylemi"));
			Module runtimeModule = parser.parseModule(significantSignature);
			runtimeModule.typeCheck();

			//
			// Compile the stylesheet to a module.
			//
			Module stylesheetModule = XSLTCompiler.compileStylesheetToModule( xsltInput, runtimeModule, null, false, compilerSettings, loader, generateRawOutput);

			// A null module means stylesheet compilation did not produce one; null is returned
			// without a further log entry here.
			if (stylesheetModule == null)
				return null;

			stylesheetModule.typeCheck();
			// The signature is formalized before the module joins the validation program, so the
			// program type check sees the module's exported functions.
			stylesheetModule.formalizeSignature("");

			ModuleSignature progSig =  new ModuleSignature("");
			Program validationProgram = new Program(progSig);

			validationProgram.addModule(stylesheetModule);
			validationProgram.addModule(runtimeModule);
			validationProgram.typeCheck();

			// Unconditional snapshot of the program before the SAX rewrite, written with a null
			// directory argument.
			Program.dumpXylemFile(validationProgram, null ,stylesheetModule.getName()+"_preSAXtoXylemDOM");


			//
			// Rewrite the modules 
			//
			try { 
				// The rewriter is resolved by name at run time; if the class or method cannot be
				// found, the exception reaches the outer catch and null is returned. The static
				// method is invoked with a null target.
				Class styleSpecRewriter = Class.forName("com.ibm.xylem.xsltc.input.sax.analysis.StylesheetSpecificDomConstruction");
				Method rewrite = styleSpecRewriter.getDeclaredMethod("rewrite", 
																	 new Class[] {Class.forName("com.ibm.xylem.Module"), boolean.class});
				rewrite.invoke(null, 
							   new Object[] {stylesheetModule, new Boolean(compilerSettings.isStreaming())});
			} catch (InvocationTargetException e) {
				// Unwraps the reflective wrapper: runtime exceptions propagate unchanged, while
				// checked ones become a RuntimeException that keeps only the message.
				Throwable t = e.getTargetException();
				if (t instanceof RuntimeException)
					throw (RuntimeException)t;
				throw new RuntimeException(t.getMessage());
			}	

			Program.dumpXylemFile(validationProgram, null ,stylesheetModule.getName()+"_postSAXtoXylemDOM");
			// The rewrite changed the stylesheet module, so type information is cleared and
			// rebuilt in order: module check and signature first, then the whole program.
			validationProgram.clearTypeInformation();
			stylesheetModule.typeCheck();
			stylesheetModule.formalizeSignature("");
			validationProgram.clearTypeInformation();
			validationProgram.typeCheck();

			// Both modules are reduced and checked in reduced form before linking, because
			// compileProgram's analysis type-checks reduced code.
			stylesheetModule.clearTypeInformation();
			runtimeModule.reduce();
			runtimeModule.typeCheckReduced();
			stylesheetModule.clearTypeInformation();
			stylesheetModule.typeCheckReduced();

			// Generate the actual translet!
			compileProgram(stylesheetModule,
						   runtimeModule,
						   1,
						   outputDirectory != null ? Collections.singletonList(outputDirectory) : Collections.EMPTY_LIST,
						   linkerSettings,
						   (OptimizationRegimen) Class.forName("com.ibm.xylem.xsltc.input.sax.analysis.StylesheetSpecificDomOptimizationRegimen").newInstance());

			//
			//	Return the module name which identifies this stylesheet
			//
			return stylesheetModule.getName();
		}
		catch (Exception ex) 
		{
			s_logger.error("Error occurred compiling stylesheet " + xsltInput, ex);
		}		

		return null;
	}

	/**
	 * Convenience overload with no custom source loader and no raw-output generation.
	 */
	public static String compileStylesheet_StylesheetSpecificSAX (URL xsltInput, String outputDirectory, XSLTCompilerSettings compilerSettings, XSLTLinkerSettings linkerSettings)
	{
		return compileStylesheet_StylesheetSpecificSAX(xsltInput, outputDirectory, compilerSettings, linkerSettings, null,false);
	}


	/**
	 * A variant on the compileStylesheet function that takes a module as a parameter rather than
	 * loading from a file.
	 */
	public static String compileStylesheet(Module stylesheet,
			                              String outputDirectory,
										  XSLTCompilerSettings compilerSettings,
										  XSLTLinkerSettings linkerSettings)
	{
		// The runtime is compiled for the settings' version before the null check, so a null
		// stylesheet still costs one runtime compilation before null is returned.
		Module runtime = null ;
		
		try
		{
			runtime = XSLTCompiler.compileRuntimeLibrary(compilerSettings.getVersion());
			if (stylesheet == null)
				return null;
			compileProgram(stylesheet, 
					runtime, 
					1, 
					outputDirectory != null ? Collections.singletonList(outputDirectory) : Collections.EMPTY_LIST, 
					linkerSettings);
			return stylesheet.getName();
		}
		catch (Exception ex) {
			s_logger.error("Error occurred compiling stylesheet " + stylesheet.getName(), ex);
		}
		
		return null;
	}
	
	/**
	 * Defaults to the standard target and stream-result-only code.
	 */
	public static final String compileStylesheet (InputStream stylesheet)
	{
		return XSLTLinker.compileStylesheet(stylesheet, false, false);
	}

	/**
	 * Compiles a 1.0 stylesheet read from a stream. With allOptimizations false, the compiler
	 * produces stream-result-only code; with altTarget, the target language number is switched to
	 * 3. The stylesheet module name is returned, or null on failure.
	 */
	public static final String compileStylesheet (InputStream stylesheet, boolean altTarget, boolean allOptimizations)
	{
		try
		{
			XSLTCompilerSettings settings = new XSLTCompilerSettings();
			settings.setVersion("1.0");
			XSLTCompiler	compiler = new XSLTCompiler(settings);			
			
			/**
			 * call this with TRUE if you only want stream result code
			 */
			compiler.setStreamResultOnly(!allOptimizations);

			//
			//	Compile the runtime library that we need and then the _real_ stylesheet module.
			//
			Module runtime = compiler.compileRuntime();
			// The module signature is cleared before the runtime is attached and translation
			// starts.
			compiler.setModuleSignature(null);
			compiler.setRuntimeLibrary(runtime);

			InputSource src1 = new InputSource(stylesheet);			
                        // A stream has no location, so an empty system id is set and a null base
                        // is passed to buildAST.
                        src1.setSystemId(""); 
			Module stylesheetModule = compiler.translate(compiler.buildAST(src1, null));
			{		
				if (stylesheetModule == null)
					return null;

				XSLTLinkerSettings linkerSettings = compiler.getLinkerSettings();
				// The linker settings come from the compiler, so changing the target here affects
				// the compileProgram call below.
				if (altTarget)
					linkerSettings.getCodeGenerationSettings().setTargetLanguage(3);

				// An empty output list makes compileProgram2 name the classes after the stylesheet
				// module.
				compileProgram(stylesheetModule,
									 runtime,
									 1,
									 Collections.EMPTY_LIST,
									 linkerSettings);
			}
			return stylesheetModule.getName();
		}
		catch (Exception ex) {
			s_logger.error("Error occurred compiling stylesheet " + stylesheet, ex);
		}

		return null;
	}

	/**
	 * Links with the StandardOptimizationRegimen.
	 */
	public static final void compileProgram(Module stylesheetModule,
											Module runtimeModule,
											int transletCount,
											List outputNames, XSLTLinkerSettings linkerSettings) throws Exception
	{
		compileProgram(stylesheetModule, runtimeModule, transletCount, outputNames, linkerSettings, new StandardOptimizationRegimen());
	}

	/**
	 * Links and generates code. A Program passed as stylesheetModule is used directly, and
	 * runtimeModule may then be null; otherwise a fresh program holds both modules before analysis
	 * and code generation.
	 */
	public static final void compileProgram(Module stylesheetModule,
											Module runtimeModule,
											int transletCount,
											List outputNames,
											XSLTLinkerSettings linkerSettings, OptimizationRegimen oregimen) throws Exception
	{
		s_logger.info("Linking");

		Program program = null;

		// A program passed in as the stylesheet module is used as is
		if (stylesheetModule instanceof Program)
		{
			program = (Program) stylesheetModule;
		}
		else
		{
			// The fresh program gets an empty signature; the stylesheet is added before the
			// runtime.
			ModuleSignature signature = new ModuleSignature("");
			program = new Program(signature);

			program.addModule(stylesheetModule);
			program.addModule(runtimeModule);
		}

		// Analysis must precede generation: it flattens names and removes dead functions that
		// compileProgram2 would otherwise emit.
		analyzeAndOptimizeProgram(linkerSettings, oregimen, program, stylesheetModule, runtimeModule);		

		compileProgram2(stylesheetModule, program, transletCount, outputNames, linkerSettings);
	}

	/**
	 * Emits the linked program in the form selected by the target language number: 4 saves the
	 * binary program, 1 writes Java source and compiles it with javac, 2 produces BCEL classes,
	 * and 5 uses the final code generator. Any other value only logs an error. Exceptions from
	 * file writing and code generation propagate to the caller.
	 */
	public static final void compileProgram2(Module stylesheetModule,
			                                 Program program,
											 int transletCount,
											 List outputNames, XSLTLinkerSettings linkerSettings) throws Exception
	{
		program.setGeneratedBaseClass(TRANSLET_BASE_CLASS);

		// The first output name wins; for example, ["Foo"] gives outputName "Foo" and common class
		// "Foo_Common", while an empty or null list falls back to the stylesheet module's name.
		String outputName = null;
		if (outputNames != null && outputNames.size() != 0)
			outputName = (String) outputNames.get(0);
		else
			outputName = stylesheetModule.getName();

		s_logger.info("outputName=" + outputName);

		String commonName = outputName + "_Common";

		//
		//	If the option for dumping the interlinked xylem is on, go ahead and do so.
		//
		if (linkerSettings.isDumpXylem())
			Program.dumpXylemFile(program, linkerSettings.getOutputDir(), outputName);

		//
		//	If the target language is Xylem, store the binary interlinked rep.
		//
		if (linkerSettings.getCodeGenerationSettings().getTargetLanguage() == 4) {
			Module.saveCompiled(program, linkerSettings.getOutputDir(), outputName);

		} 
		else if (linkerSettings.getCodeGenerationSettings().getTargetLanguage() == 1 ) {
			s_logger.info("Generating Java code");
			
			File commonJavaFile = new File(linkerSettings.getOutputDir(), commonName + ".java");
			DataFlowCodeGenerationHelper dcgh;
			// The file stream is closed in finally even if header or code generation throws; the
			// wrapping writers are closed inside the try on success.
			FileOutputStream	fileOutputStream = new FileOutputStream(commonJavaFile);
			try {
			OutputStreamWriter	outputStreamWriter = new OutputStreamWriter(fileOutputStream);
			PrintWriter			printWriter = new PrintWriter(outputStreamWriter);

			s_logger.debug("generating translet header");
			// The helper is named after the common class, which is the class that the generated
			// data-flow code belongs to.
			dcgh = new DataFlowCodeGenerationHelper(commonName, linkerSettings.getCodeGenerationSettings());

			// The header opens the common class body and sets the program's class name, so it must
			// be written before generateCodeBasedOnDataFlow.
			generateTransletHeader(linkerSettings, dcgh, program, printWriter, commonName, stylesheetModule);

			MemoryEfficientBuffer memoryBuffer = MemoryEfficientBuffer.obtainBuffer();
			// In multi-partition mode, the helper needs the output directory as its base path for
			// writing further source files.
			if (linkerSettings.getCodeGenerationSettings().isMultiPartitionOutput()) 
			{
				dcgh.m_basePath = linkerSettings.getOutputDir();
			}

			program.generateCodeBasedOnDataFlow(dcgh, printWriter, memoryBuffer);

			// The closing brace is written before the buffered content, so whatever the memory
			// buffer holds lands after the common class body in the same file.
			printWriter.write("}\n");

			// Flushing first keeps the order: everything already printed reaches the file before
			// the buffer's contents are appended through the same writer.
			printWriter.flush();
			memoryBuffer.releaseAndWriteOut(printWriter);
			printWriter.close();
			} finally {
			fileOutputStream.close();
			}

			//	Here the commonJavaFile which represents the shared portion of the output code (i.e., the unfortunately
			//	static fields and runtime tables) needs to be compiled.
			ArrayList files = new ArrayList();
			files.add( commonJavaFile.getName() );

			// One concrete translet per count. Its name comes from outputNames when available and
			// is null otherwise; the encoding is computed at link time by evaluating the
			// xdm-encoding function, and the function prefix is "<module>$".
			for (int translets = 0; translets < transletCount; translets++ ) 
			{
				String outputNameForTranslet = null;
				if (translets < outputNames.size()) 
				{
					outputNameForTranslet = (String) outputNames.get(translets);
				}
				File[] javaFiles = generateSpecificTranslet(linkerSettings,
																retrieveXDMString( program.getFunction( stylesheetModule.getName() + "$xdm-encoding") ),
																commonName,
																stylesheetModule.getName() + "$",
																stylesheetModule,
																program.getFunction( stylesheetModule.getName() + "$main" ),
																dcgh,
																translets,
																outputNameForTranslet,
																outputNames.size() > 0 ? (String)outputNames.get(0) : null);

				for (int i = 0; i < javaFiles.length; i++) 
					files.add(javaFiles[i].getName());
			}

			//	Report the Guard information
			s_logger.debug("Guard Functions: " + SerializationHelper.getGuardCountDesc());

			//	Compile the master / unified file.
			int success = JavaC.compile( commonJavaFile.getParentFile(), (String[]) files.toArray( new String[0] ), linkerSettings.getOutputDir(), null, linkerSettings.getCodeGenerationSettings().getJavaCSettings());
			// A non-zero javac status is only logged; no exception reaches the caller.
			if ( success != 0)
				s_logger.error("javac failed");

		} 
		else if (linkerSettings.getCodeGenerationSettings().getTargetLanguage() == 2) {
			s_logger.info("Starting generation");

			// A collector registered in the settings receives the classes; without one, the
			// default collector below writes them to the output directory.
			ClassCollector classCollector = linkerSettings.getCodeGenerationSettings().getBCELClassCollector();

			// Byte code generation is serialized on a shared lock.
			synchronized(BCELifier.class.getClass()) {
			if (classCollector == null) {
				// Behaviour when no ClassCollector is registered
				classCollector = new ClassCollector() {
					public void acceptGeneratedClass(JavaClass javaClass) 
					{
						try {
							javaClass.dump(new File(linkerSettings.getOutputDir(), javaClass.getClassName() + ".class"));
						} catch (IOException e) {
							s_logger.error("I/O error", e);
							throw new RuntimeException(e);
						}
					}
					public void acceptGeneratedResource(Resource resource) 
					{
						try {
							resource.dump(new FileOutputStream( new File(linkerSettings.getOutputDir(), resource.getName() ) ));
						} catch (IOException e) {
							s_logger.error("I/O error", e);
						}
					}
				};	
			}

			// The common class carries the linked program's code; per-translet subclasses are
			// added afterwards by generateTranslet.
			BCELCodeGenerationHelper bcgh = new BCELCodeGenerationHelper(commonName,
																		TRANSLET_BASE_CLASS,
																		linkerSettings.getCodeGenerationSettings(),
																		classCollector);
			// Let's define the counter fields
			String[] counterFields = XSLTLinker.retrieveXDMStringArray(program.getFunction(stylesheetModule.getName() + "$xdm-node-counter-fields"));
			for (int i = 0; i < counterFields.length; i++) 
				bcgh.m_cgh.m_cg.addField(new FieldGen(1, NodeCounterType.s_bcelType, counterFields[i], bcgh.m_cgh.m_cpg).getField());

			// A method that exceeds JVM size limits surfaces as either exception type; both are
			// reported as JVM_LIMIT_EXCEEDED at level 2. Without an error handler this becomes a
			// RuntimeException; with one, execution continues to the translet loop.
			try {
				program.generateCode(bcgh);
			} catch (BCELCodeGenerationHelper.BCELFunctionSizeException e) {
				// Report an error
				ErrorHandler errorHandler = linkerSettings.getErrorHandler();
				ErrorMsg em = new ErrorMsg("JVM_LIMIT_EXCEEDED");
				if (errorHandler == null)
					throw new RuntimeException(em.getFormattedMessage());
				errorHandler.report(2, em.getFormattedMessage(), null, null, true);
			} catch (ClassGenException e) 
			{
				ErrorHandler errorHandler = linkerSettings.getErrorHandler();
				ErrorMsg em = new ErrorMsg("JVM_LIMIT_EXCEEDED");
				if (errorHandler == null)
					throw new RuntimeException(em.getFormattedMessage());
				errorHandler.report(2, em.getFormattedMessage(), null, null, true);
			} 

			// When the helper had to split methods automatically, a level-0 warning goes to the
			// error handler, or to standard error wrapped in WARNING_MSG when no handler exists.
			if ( bcgh.getAutoSplitterInvoked() )
			{
				ErrorHandler errorHandler = linkerSettings.getErrorHandler();
				ErrorMsg em = new ErrorMsg("WARN_AUTO_SPLITTER_INVOKED");
				if (errorHandler != null)
					errorHandler.report(0, em.getFormattedMessage(), null, null, false);
				else
				{
					ErrorMsg em2 = new ErrorMsg("WARNING_MSG",em.getFormattedMessage());
					System.err.println( em2.getFormattedMessage() );
				}
			}

			// Each translet subclass gets its loop index, which becomes the facade functor index
			// under overlap detection.
			for (int translets = 0; translets < transletCount; translets++)
			{
				String outputNameForTranslet = null;
				if (translets < outputNames.size()) 
				{
					outputNameForTranslet = (String) outputNames.get(translets);
				}

				generateTranslet(linkerSettings, bcgh, outputNameForTranslet, stylesheetModule.getName(), translets, 
						outputNames.size() > 0 ? (String)outputNames.get(0) : null);
			}
			}
		} else if (linkerSettings.getCodeGenerationSettings().getTargetLanguage() == 5) {
			fcg_genCode(stylesheetModule, transletCount, outputNames, program,
					commonName, linkerSettings);
		} else {
			s_logger.error("Don't recognize CodeGenerationSetting");
		}

		//	we're done in any case.
		s_logger.info("Done");
	}

	/**
	 * Prepares a freshly built program for code generation: flattens the modules, forces exported
	 * functions, type-checks the reduced form, removes unreachable functions, then optimizes with
	 * the regimen for 1.0, or desugars and specializes for other versions. A Program passed as the
	 * stylesheet is taken as already prepared and left untouched.
	 */
	public static final void analyzeAndOptimizeProgram(XSLTLinkerSettings linkerSettings,
			                                           OptimizationRegimen oregimen, 
			                                           Program program,
			                                           Module stylesheetModule, Module runtimeModule) throws Exception
	{
		if (stylesheetModule instanceof Program)
			return;

		boolean version1xlt = linkerSettings.getVersion().equals( "1.0" );

		if (linkerSettings.getVersion().equals( "2.0" )) {
			// For 2.0, to-string is forced by its local name before flattening; after flattening
			// the same function is looked up under its qualified name.
			runtimeModule.forceFunctionGeneration( runtimeModule.getFunction("to-string") );
		}

		// Flattening merges all modules into the program namespace as "<module>$<function>" names,
		// which the lookups below rely on.
		ModuleLinker.flattenModules( program );

		XSLTLinker.setupStandardExports( stylesheetModule.getName(), program );
		if ( linkerSettings.getVersion().equals( "1.0" )) {
			XSLTLinker.setupRuntimeLibraryExports( runtimeModule, program );
		} else {
			// Qualified lookup after flattening; for example, it builds "xslt2$to-string".
			program.forceFunctionGeneration( program.getFunction( new StringBuffer().append("xslt2").append( '$').append("to-string").toString() ) );
		}

		// Debug snapshots are written to the current working directory.
		if (s_logger.isDebugEnabled())
			Program.dumpXylemFile(program, new File("."), "reduced" );

		program.typeCheckReduced();
		// Derivative information is dropped before dead-function removal and optimization run on
		// the reduced program.
		program.removeFunctionDerivativeInformation();

        //    Eliminate functions that cannot be reached.
		program.removeDeadFunctions();
		if ( s_logger.isDebugEnabled() )
			Program.dumpXylemFile(program, new File("."), "afterDead" );

		if (version1xlt) {
		
	        // The optimizer's root set is the stylesheet's qualified main, for example "foo$main"
	        // for module foo; only functions reachable from it or forced exports remain relevant.
	        oregimen.doOptimizations( linkerSettings, program, Collections.singleton( new StringBuffer().append( stylesheetModule.getName() ).append( '$' ).append( "main" ).toString() ), linkerSettings.getOutputDir(), stylesheetModule.getName(), stylesheetModule );
			
		} else {
			// Do rewritings for polymorphic ADTs
			PolymorphicADTDesugarer padtDesugarer = new PolymorphicADTDesugarer(program);
			padtDesugarer.desugar();

			do20TypeSpecialization( stylesheetModule, program );
		}
		
		if ( s_logger.isDebugEnabled() )
			Program.dumpXylemFile(program, new File("."), "afterOpt" );
	}

	/**
	 * Final-code-generator back end: writes each generated class as <name>.java in the output
	 * directory, adds counter fields, generates the program, then adds one translet subclass per
	 * count. It uses a fresh default CodeGenerationSettings, so the linker's code-generation
	 * settings do not reach this back end.
	 */
	private static void fcg_genCode(Module stylesheetModule, int transletCount,
			List outputNames, Program program, String commonName,
			XSLTLinkerSettings linkerSettings) throws IOException {
		s_logger.info("Starting generation");

		// Write errors for a class are logged and do not stop generation of the others.
		FcgClassCollector classCollector = new FcgClassCollector() {

			public void acceptGeneratedClass(FcgClassGeneration classGeneration) 
			{
				try {
					classGeneration.dump(new File(linkerSettings.getOutputDir(), classGeneration.getClassName() + ".java"));
				} catch (IOException e) {
					s_logger.error("I/O error", e);
				}
			}
		};	
		FcgCodeGen cgh = new FcgCodeGenJavaSrc(commonName,
				TRANSLET_BASE_CLASS,
				new CodeGenerationSettings(),
				classCollector);

		FcgClassGeneration cgen = cgh.getCurrentFcgClassGen();

		// Let's define the counter fields
		String[] counterFields = XSLTLinker.retrieveXDMStringArray(program.getFunction(stylesheetModule.getName() + "$xdm-node-counter-fields"));
		// Counter fields become public NodeCounter instance fields of the common class, matching
		// the BCEL back end.
		for (int i = 0; i < counterFields.length; i++) 
		{
			cgen.addInstanceField(FcgAttrs.PUBLIC, cgh.getClassReferenceType("com.ibm.xtq.xslt.runtime.NodeCounter"), counterFields[i]);
		}

		program.generateCode(cgh);

		for (int translets = 0; translets < transletCount; translets++)
		{
			String outputNameForTranslet = null;
			if (translets < outputNames.size()) 
			{
				outputNameForTranslet = (String) outputNames.get(translets);
			}

			generateTranslet(cgh, outputNameForTranslet, stylesheetModule.getName());
		}
	}

    /**
     * Emits one BCEL translet subclass of the common class with a banner main, the three-argument
     * transform, optional functor-index methods, a constructor, fields and a class initializer.
     * The class is named outputName, or stylesheetName when outputName is null. With overlap
     * detection, i becomes the facade functor index and mainName the facade name.
     */
    protected static final void generateTranslet(XSLTLinkerSettings linkerSettings, BCELCodeGenerationHelper bcgh, String outputName, String stylesheetName, int i, String mainName) 
    {
        String className = outputName;
        if (outputName == null) 
            className = stylesheetName;

        String interfaces[] = null;
        // Under overlap detection, the class implements IFunctorTranslet so that callers can set
        // and read the functor index.
        if (linkerSettings.isOverlapDetection())
        {
            interfaces = new String[] { IFunctorTranslet.class.getName() };
        }

        // public final class with ACC_SUPER
        ClassGenerationHelper cgh = new ClassGenerationHelper(new ClassGen(className, bcgh.getClassName(), "<generated>", 49, interfaces));
        // The common class type is the first parameter of every generated static function called
        // below.
        ObjectType transletType = new ObjectType(bcgh.getClassName());

        //
        //	Generate the static main method
        //
        InstructionList il = new InstructionList();
        // One instruction list serves every method; each method calls il.dispose() after
        // getMethod(), so the next method starts from an empty list.
        InstructionListBuilder ilb = new InstructionListBuilder(bcgh, il, cgh);

        // Access flags 9 are public (1) plus static (8). The method only prints two banner lines
        // to System.err; 178 is the getstatic opcode and 182 is invokevirtual.
        MethodGen mg = new MethodGen(9, BasicType.VOID, new Type[] { new ArrayType(BasicType.STRING, 1) }, new String[] { "arg0" }, "main", className, il, cgh.m_cpg);

        // Print the translet banner
        il.append(cgh.m_if.createFieldAccess("java.lang.System", "err", new ObjectType("java.io.PrintStream"), (short) 178));
        il.append(new PUSH(cgh.m_cpg, "XSLT generated translet 'test'"));
        il.append(cgh.m_if.createInvoke("java.io.PrintStream", "println", BasicType.VOID, new Type[] { BasicType.STRING }, (short) 182));

        // Print the runtime version
        il.append(cgh.m_if.createFieldAccess("java.lang.System", "err", new ObjectType("java.io.PrintStream"), (short) 178));
        il.append(new PUSH(cgh.m_cpg, RuntimeLibrary.verboseVersionWithCopyright()));
        il.append(cgh.m_if.createInvoke("java.io.PrintStream", "println", BasicType.VOID, new Type[] { BasicType.STRING }, (short) 182));

        il.append(InstructionFactory.createReturn(BasicType.VOID));
        mg.setMaxStack();
        mg.setMaxLocals();
        cgh.m_cg.addMethod(mg.getMethod());
        il.dispose();

        //
        //	Generate the transform method that is responsible for kicking off the default mode/templates and extracting output
        //
        mg = new MethodGen(1, BasicType.VOID,
        		new Type[] { new ObjectType("com.ibm.xtq.xml.xdm.XDMCursor"), new ObjectType("com.ibm.xtq.xml.xdm.XDMCursor"), new ObjectType("org.apache.xml.serializer.SerializationHandler") }, 
        		new String[] { "arg0", "arg1", "arg2" }, 
        		"transform", className, il, cgh.m_cpg);

        // Locals 1 to 3 are the parameters; copies go to locals 4 and 5, and local 5, the second
        // cursor, is the cursor passed to main.
        il.append(InstructionFactory.createLoad(BasicType.OBJECT, 1));
        il.append(InstructionFactory.createStore(BasicType.OBJECT, 4));

        il.append(InstructionFactory.createLoad(BasicType.OBJECT, 2));
        il.append(InstructionFactory.createStore(BasicType.OBJECT, 5));

        InstructionHandle try_block_start;
        InstructionHandle try_block_end;

        // Stream-result path: the static "<main>$stream" function fills a char buffer that may be
        // replaced by a larger one. The returned array is stored back into m_reusableBuffer, and
        // its first m_tls_stream_size chars are written to the handler's writer and flushed.
        if (linkerSettings.isStreamResultOnly()) {
            {
                // The try range starts at the handler load so that startDocument is covered by the
                // exception handler.
                try_block_start = il.append(InstructionFactory.createLoad(BasicType.OBJECT, 3));
                il.append(cgh.m_if.createInvoke("org.apache.xml.serializer.SerializationHandler", "startDocument", BasicType.VOID, BasicType.NO_ARGS, (short) 185));
            }

            // The first aload_0 stays under the call arguments and later becomes the target object
            // of the putfield at the end of this sequence; the second is the translet argument.
            il.append(InstructionFactory.createLoad(BasicType.OBJECT, 0));
            il.append(InstructionFactory.createLoad(BasicType.OBJECT, 0));
            // The functor index goes either right after the translet (arg-first) or right after
            // the cursor (arg-last); the descriptor below must follow the same order.
            if (linkerSettings.isOverlapDetection())
            {
                if (linkerSettings.isOverlapDetectionArgLast())
                {
                    // nothing here
                }
                else
                {
                    il.append(InstructionFactory.createLoad(BasicType.OBJECT, 0));
                    il.append(cgh.m_if.createFieldAccess(className, "m_functorIndex", BasicType.INT, (short) 180));
                }
            }
            il.append(InstructionFactory.createLoad(BasicType.OBJECT, 0));
            // Stylesheet parameters come from the __parameters__ HashMap declared on the common
            // class.
            il.append(cgh.m_if.createGetField(bcgh.getClassName(), "__parameters__", new ObjectType("java.util.HashMap")));
            il.append(InstructionFactory.createLoad(BasicType.OBJECT, 5));
            if (linkerSettings.isOverlapDetection())
            {
                if (linkerSettings.isOverlapDetectionArgLast())
                {
                    il.append(InstructionFactory.createLoad(BasicType.OBJECT, 0));
                    il.append(cgh.m_if.createFieldAccess(className, "m_functorIndex", BasicType.INT, (short) 180));
                }
                else
                {
                    // nothing here
                }
            }
            il.append(InstructionFactory.createLoad(BasicType.OBJECT, 0));
            il.append(cgh.m_if.createFieldAccess(className, "m_reusableBuffer", BCELCodeGenerationHelper.s_charArrayType, (short) 180));
            il.append(new PUSH(cgh.m_cpg, 0));
            // The invokestatic (184) descriptor must match the generated function's parameter
            // order exactly; a mismatch only shows up as a NoSuchMethodError when the translet
            // runs. The optional int follows the translet or the cursor, as chosen above.
            il.append(cgh.m_if.createInvoke(className, Function.generateFunctionName(bcgh, stylesheetName + "$main") + "$stream", BCELCodeGenerationHelper.s_charArrayType,
            		linkerSettings.isOverlapDetection() ? 
            				linkerSettings.isOverlapDetectionArgLast() ? // args at the end

            						new Type[] { transletType, new ObjectType("java.util.HashMap"), new ObjectType("com.ibm.xtq.xml.xdm.XDMCursor"), BasicType.INT, BCELCodeGenerationHelper.s_charArrayType, BasicType.INT }
            						          :
            										  new Type[] { transletType, BasicType.INT,                            new ObjectType("java.util.HashMap"), new ObjectType("com.ibm.xtq.xml.xdm.XDMCursor"), BCELCodeGenerationHelper.s_charArrayType, BasicType.INT }

            												  :
            														  new Type[] { transletType, new ObjectType("java.util.HashMap"), new ObjectType("com.ibm.xtq.xml.xdm.XDMCursor"), BCELCodeGenerationHelper.s_charArrayType, BasicType.INT },
            		                                                  (short) 184));
		    // putfield (181) stores the possibly enlarged buffer back into the instance, so later
		    // runs reuse it.
		    il.append(cgh.m_if.createFieldAccess(className, "m_reusableBuffer", BCELCodeGenerationHelper.s_charArrayType, (short) 181));
			il.append(InstructionFactory.createLoad(BasicType.OBJECT, 3));
			il.append(cgh.m_if.createInvoke("org.apache.xml.serializer.SerializationHandler", "getWriter", new ObjectType("java.io.Writer"), BasicType.NO_ARGS, (short) 185));
			il.append(InstructionFactory.createLoad(BasicType.OBJECT, 0));
			il.append(cgh.m_if.createFieldAccess(className, "m_reusableBuffer", BCELCodeGenerationHelper.s_charArrayType, (short) 180));
			il.append(new PUSH(cgh.m_cpg, 0));
            il.append(InstructionFactory.createLoad(BasicType.OBJECT, 0));
            il.append(cgh.m_if.createFieldAccess(className, "m_tls_stream_size", BasicType.INT, (short) 180));
            // write(char[], 0, m_tls_stream_size) emits only the filled prefix of the buffer.
            il.append(cgh.m_if.createInvoke("java.io.Writer", "write", BasicType.VOID, new Type[] { BCELCodeGenerationHelper.s_charArrayType, BasicType.INT, BasicType.INT }, (short) 182));
            il.append(InstructionFactory.createLoad(BasicType.OBJECT, 3));
            il.append(cgh.m_if.createInvoke("org.apache.xml.serializer.SerializationHandler", "getWriter", new ObjectType("java.io.Writer"), BasicType.NO_ARGS, (short) 185));
            try_block_end = il.append(cgh.m_if.createInvoke("java.io.Writer", "flush", BasicType.VOID, BasicType.NO_ARGS, (short) 182));
        } else {
            {
                try_block_start = il.append(InstructionFactory.createLoad(BasicType.OBJECT, 3));
                il.append(cgh.m_if.createInvoke("org.apache.xml.serializer.SerializationHandler", "startDocument", BasicType.VOID, BasicType.NO_ARGS, (short) 185));
            }
            il.append(InstructionFactory.createLoad(BasicType.OBJECT, 0));
            il.append(InstructionFactory.createLoad(BasicType.OBJECT, 0));
            if (linkerSettings.isOverlapDetection())
            {
                if (linkerSettings.isOverlapDetectionArgLast())
                {
                    // nothing
                }
                else
                {
                    il.append(InstructionFactory.createLoad(BasicType.OBJECT, 0));
                    il.append(cgh.m_if.createFieldAccess(className, "m_functorIndex", BasicType.INT, (short) 180));
                }
            }
            il.append(InstructionFactory.createLoad(BasicType.OBJECT, 3));
            il.append(InstructionFactory.createLoad(BasicType.OBJECT, 0));
            il.append(cgh.m_if.createGetField(bcgh.getClassName(), "__parameters__", new ObjectType("java.util.HashMap")));
            il.append(InstructionFactory.createLoad(BasicType.OBJECT, 5));
            if (linkerSettings.isOverlapDetection())
            {
                if (linkerSettings.isOverlapDetectionArgLast())
                {
                    il.append(InstructionFactory.createLoad(BasicType.OBJECT, 0));
                    il.append(cgh.m_if.createFieldAccess(className, "m_functorIndex", BasicType.INT, (short) 180));
                }
                else
                {
                    // nothing
                }
            }
            il.append(cgh.m_if.createInvoke(className, Function.generateFunctionName(bcgh, stylesheetName + "$main"), new ArrayType(BasicType.INT, 1),
            		linkerSettings.isOverlapDetection() ? 
            				linkerSettings.isOverlapDetectionArgLast() ? // args at the end

            						new Type[] { transletType, new ObjectType("org.apache.xml.serializer.SerializationHandler"), new ObjectType("java.util.HashMap"), new ObjectType("com.ibm.xtq.xml.xdm.XDMCursor"), BasicType.INT }
            						          :
            										  new Type[] { transletType, BasicType.INT,                                   new ObjectType("org.apache.xml.serializer.SerializationHandler"), new ObjectType("java.util.HashMap"), new ObjectType("com.ibm.xtq.xml.xdm.XDMCursor") }

            												  :
            														  new Type[] { transletType, new ObjectType("org.apache.xml.serializer.SerializationHandler"), new ObjectType("java.util.HashMap"), new ObjectType("com.ibm.xtq.xml.xdm.XDMCursor") },
            		                                          (short) 184));
            // main returns an int array that this call site does not use; popping it leaves the
            // operand stack empty for the endDocument call.
            il.append(new POP());

            il.append(InstructionFactory.createLoad(BasicType.OBJECT, 3));
            il.append(cgh.m_if.createInvoke("org.apache.xml.serializer.SerializationHandler", "endDocument", BasicType.VOID, BasicType.NO_ARGS, (short) 185));
            il.append(InstructionFactory.createLoad(BasicType.OBJECT, 3));
            try_block_end = il.append(cgh.m_if.createInvoke("org.apache.xml.serializer.SerializationHandler", "flushPending", BasicType.VOID, BasicType.NO_ARGS, (short) 185));
        }

        // GOTO past the handler
        BranchInstruction branch_instruction = InstructionFactory.createBranchInstruction((short) 167, null);

        il.append(branch_instruction);

        // The handler consists of a single athrow, so a caught Exception is thrown again
        // unchanged.
        InstructionHandle exception_handler = il.append(new ATHROW());

        {
            branch_instruction.setTarget(il.append(InstructionFactory.createReturn(BasicType.VOID)));
        }

        // The catch range spans from the first handler load to the final flush and catches
        // java.lang.Exception.
        mg.addExceptionHandler(try_block_start, try_block_end, exception_handler, new ObjectType("java.lang.Exception"));

        mg.setMaxStack();
        mg.setMaxLocals();
        cgh.m_cg.addMethod(mg.getMethod());
        il.dispose();

        // Static facade methods: getMainFacadeName returns mainName, and getFacadeFunctorIndex
        // returns this translet's index i.
        if (linkerSettings.isOverlapDetection())
        {
            mg = new MethodGen(9,
                               new ObjectType("java.lang.String"), new Type[] { },
                               new String[] { }, "getMainFacadeName", className, il, cgh.m_cpg);
    
            il.append(new PUSH(cgh.m_cpg, mainName));
            il.append(InstructionFactory.createReturn(new ObjectType("java.lang.String")));
    
            mg.setMaxStack();
            mg.setMaxLocals();
            cgh.m_cg.addMethod(mg.getMethod());
            il.dispose();
        }

        if (linkerSettings.isOverlapDetection())
        {
            mg = new MethodGen(9,
                               BasicType.INT, new Type[] { },
                               new String[] { }, "getFacadeFunctorIndex", className, il, cgh.m_cpg);
    
            il.append(new PUSH(cgh.m_cpg, i));
            il.append(InstructionFactory.createReturn(BasicType.INT));
    
            mg.setMaxStack();
            mg.setMaxLocals();
            cgh.m_cg.addMethod(mg.getMethod());
            il.dispose();
        }

        
        // Instance setter with access flag 1 that stores its int argument into m_functorIndex
        // through putfield (181).
        if (linkerSettings.isOverlapDetection())
        {
            mg = new MethodGen(1,
                               BasicType.VOID, new Type[] { BasicType.INT },
                               new String[] { "index" }, "setFunctorIndex", className, il, cgh.m_cpg);
    
            il.append(InstructionFactory.createLoad(BasicType.OBJECT, 0));
            il.append(InstructionFactory.createLoad(BasicType.INT, 1));
            il.append(cgh.m_if.createFieldAccess(className, "m_functorIndex", BasicType.INT, (short) 181));
            il.append(InstructionFactory.createReturn(BasicType.VOID));
    
            mg.setMaxStack();
            mg.setMaxLocals();
            cgh.m_cg.addMethod(mg.getMethod());
            il.dispose();
        }

        //
        //	Generate the constructor
        //
        mg = new MethodGen(1, BasicType.VOID, BasicType.NO_ARGS, null, "<init>", className, il, cgh.m_cpg);

        {
            // The constructor calls the common class's no-argument constructor before any field is
            // touched, as the JVM requires.
            ilb.appendALoad(0);
            ilb.appendInvokeConstructor(bcgh.getClassName());

            // Copies the class's static XDM tables, filled by the class initializer, into the base
            // class's instance fields.
            ilb.appendALoad(0);
            ilb.appendGetStatic(className, "s_xdm_names", s_stringArrayType);
            ilb.appendPutField(s_stringArrayType, "namesArray", bcgh.getClassName());

            ilb.appendALoad(0);
            ilb.appendGetStatic(className, "s_xdm_uris", s_stringArrayType);
            ilb.appendPutField(s_stringArrayType, "urisArray", bcgh.getClassName());

            ilb.appendALoad(0);
            ilb.appendGetStatic(className, "s_xdm_types", s_intArrayType);
            ilb.appendPutField(s_intArrayType, "typesArray", bcgh.getClassName());

            ilb.appendALoad(0);
            ilb.appendGetStatic(className, "s_xdm_namespaces", s_stringArrayType);
            ilb.appendPutField(s_stringArrayType, "namespaceArray", bcgh.getClassName());

            // The version is read from the common class's static XDM_SUPPORT_VERSION.
            ilb.appendALoad(0);
            ilb.appendGetStatic( bcgh.getClassName(), "XDM_SUPPORT_VERSION", BasicType.INT);
            ilb.appendPutField(BasicType.INT, "transletVersion", bcgh.getClassName());

            // The functor index is set before the setup calls, because they read m_functorIndex as
            // their second argument.
            if (linkerSettings.isOverlapDetection())
            {
                ilb.appendALoad(0);
                ilb.appendInvokeStatic(className, "getFacadeFunctorIndex", BasicType.INT);
                ilb.appendInvokeMethod(className, "setFunctorIndex", BasicType.VOID, new Type[] { BasicType.INT });
            }

            // As in transform, the first reference is the putfield target and the second is the
            // translet argument passed to setupOutput.
            ilb.appendALoad(0);

            ilb.appendALoad(0);
            if (linkerSettings.isOverlapDetection())
            {
                ilb.appendALoad(0);
                ilb.appendGetField(className, "m_functorIndex", BasicType.INT);
            }
            String setupOutputName = "setupOutput";
            ObjectType returnType = new ObjectType("com.ibm.xtq.xslt.runtime.OutputProperties");
            // The static function name is derived from the qualified "<stylesheet>$setupOutput"
            // through generateFunctionName, matching the naming used when the common class was
            // generated.
            ilb.appendInvokeStatic(bcgh.getClassName(), Function.generateFunctionName(bcgh, stylesheetName + '$' + setupOutputName), returnType,
            		linkerSettings.isOverlapDetection() ? 
            				            new Type[] { transletType, BasicType.INT } : 
            				            new Type[] { transletType });
            ilb.appendPutField(returnType, "outputFormatName2Properties", bcgh.getClassName());

            {
                ilb.appendALoad(0);

                ilb.appendALoad(0);
                if (linkerSettings.isOverlapDetection())
                {
                    ilb.appendALoad(0);
                    ilb.appendGetField(className, "m_functorIndex", BasicType.INT);
                }

                // Bytecode needs the nested class's binary name with '$', and the field's
                // descriptor has to match that name.
                ArrayType returnArrayType = new ArrayType("com.ibm.xtq.xslt.translator.WhitespaceHelper$WhitespaceRule", 1);
                ilb.appendInvokeStatic(bcgh.getClassName(), Function.generateFunctionName(bcgh, stylesheetName + "$" + WHITESPACE_RULES_FUNC ), returnArrayType,
                		linkerSettings.isOverlapDetection() ? 
                				                    new Type[] { transletType, BasicType.INT } :
                				                    new Type[] { transletType } );
                ilb.appendPutField(returnArrayType, "m_whitespaceRules", bcgh.getClassName());
            }

            ilb.appendALoad(0);
            ilb.appendALoad(0);
            if (linkerSettings.isOverlapDetection())
            {
                ilb.appendALoad(0);
                ilb.appendGetField(className, "m_functorIndex", BasicType.INT);
            }
            String nsPrefixCounterName = "get-ns-prefix-counter";
            ObjectType counterType = new ObjectType(Counter.class.getName());
            // The counter returned by get-ns-prefix-counter is passed straight to
            // setNSPrefixCounter, an instance method on the common class.
            ilb.appendInvokeStatic(bcgh.getClassName(), Function.generateFunctionName(bcgh, stylesheetName + '$' + nsPrefixCounterName), counterType,
            		linkerSettings.isOverlapDetection() ? 
            				            new Type[] { transletType, BasicType.INT } : 
            				            new Type[] { transletType } );
            ilb.appendInvokeMethod(bcgh.getClassName(), "setNSPrefixCounter", BasicType.VOID, counterType);

            ilb.appendALoad(0);
            // 0x8000 is 32768 chars, the same initial buffer size the Java-source back ends
            // declare.
            ilb.appendConstant(0x8000);
            ilb.appendNewArray(BasicType.CHAR);
            ilb.appendPutField(BCELCodeGenerationHelper.s_charArrayType, "m_reusableBuffer", className);

            ilb.appendReturn();
        }

        mg.setMaxStack();
        mg.setMaxLocals();
        cgh.m_cg.addMethod(mg.getMethod());
        il.dispose();

        //
        //	Finally, add the member variables that are used for thread local storage and add a class initialization block.
        //

        if (linkerSettings.isOverlapDetection())
        {
            cgh.m_cg.addField(new FieldGen(1, BasicType.INT, "m_functorIndex", cgh.m_cpg).getField());
        }
        // Instance fields use access flag 1 (public); the XDM tables use flag 8 (static).
        cgh.m_cg.addField(new FieldGen(1, BCELCodeGenerationHelper.s_charArrayType, "m_reusableBuffer", cgh.m_cpg).getField());
        cgh.m_cg.addField(new FieldGen(8, s_stringArrayType, "s_xdm_names", cgh.m_cpg).getField());
        cgh.m_cg.addField(new FieldGen(8, s_stringArrayType, "s_xdm_uris", cgh.m_cpg).getField());
        cgh.m_cg.addField(new FieldGen(8, s_intArrayType, "s_xdm_types", cgh.m_cpg).getField());
        cgh.m_cg.addField(new FieldGen(8, s_stringArrayType, "s_xdm_namespaces", cgh.m_cpg).getField());

        // public static final
        cgh.m_cg.addField(new FieldGen(25, BasicType.STRING, "XYLEM_RTLIB_VERSION", cgh.m_cpg).getField());

        // The class initializer (flag 8, static) calls each table function with a null translet
        // argument and stores the results in the static fields read by the constructor.
        // invokestatic on this class name resolves to the static method inherited from the common
        // class.
        mg = new MethodGen(8, BasicType.VOID, BasicType.NO_ARGS, null, "<clinit>", className, il, cgh.m_cpg);
        {
            ilb.appendNull();
            ilb.appendInvokeStatic(className, Function.generateFunctionName(bcgh, stylesheetName + "$xdm-names"), s_stringArrayType, transletType);
            ilb.appendPutStatic(className, "s_xdm_names", s_stringArrayType);

            ilb.appendNull();
            ilb.appendInvokeStatic(className, Function.generateFunctionName(bcgh, stylesheetName + "$xdm-uris"), s_stringArrayType, transletType);
            ilb.appendPutStatic(className, "s_xdm_uris", s_stringArrayType);

            ilb.appendNull();
            ilb.appendInvokeStatic(className, Function.generateFunctionName(bcgh, stylesheetName + "$xdm-types"), s_intArrayType, transletType);
            ilb.appendPutStatic(className, "s_xdm_types", s_intArrayType);

            ilb.appendNull();
            ilb.appendInvokeStatic(className, Function.generateFunctionName(bcgh, stylesheetName + "$xdm-namespaces"), s_stringArrayType, transletType);
            ilb.appendPutStatic(className, "s_xdm_namespaces", s_stringArrayType);

            // A fixed runtime-library version string, the same text the Java-source path writes as
            // XYLEM_RTLIB_VERSION.
            ilb.appendConstant("Gustav-Mon-Jan-22-06:03:25-EST-2007");
            ilb.appendPutStatic(className, "XYLEM_RTLIB_VERSION", BasicType.STRING);

            ilb.appendReturn();
        }

        mg.setMaxStack();
        mg.setMaxLocals();
        cgh.m_cg.addMethod(mg.getMethod());
        il.dispose();

        // Hands the finished class to the helper to complete generation.
        bcgh.completeClassGeneration(cgh);
    }

	/**
	 * Final-code-generator version of generateTranslet: a main banner, an empty transform over a
	 * handler array, a cursor-based transform that runs the stream main, and a constructor. Its
	 * transform catches an exception, prints it and returns without rethrowing, unlike the BCEL
	 * version. No functor-index methods or namespace-prefix counter are generated here.
	 */
	protected static final void generateTranslet(FcgCodeGen cgh, String outputName, String stylesheetName) 
	{
		String className = outputName;
		if (outputName == null) 
			className = stylesheetName;

		FcgClassReferenceType classType = cgh.getClassReferenceType(className);
		FcgClassGeneration cgen = cgh.makeClassGenerationHelper(classType, cgh.getClassReferenceType(cgh.getClassName()));
		FcgInstructionList	il = cgen.newInstructionList();

		//
		//	Generate the static main method
		//
		FcgMethodGen mg = cgen.newMethodGen(FcgAttrs.PUBLIC_STATIC, FcgBasicType.VOID, "main", classType, il);

		mg.addParameter(null, FcgType.STRING_ARRAY, "arg0");

		il.beginMethod(mg);

		il.loadLiteral("XSLT generated translet 'test'");
		il.printErr();

		il.loadLiteral(RuntimeLibrary.verboseVersion());
		il.printErr();

		il.returnInstruction();

		il.endMethod();

		//
		//	Generate the transform method that is responsible for kicking off the default mode/templates and extracting output
		//
		FcgMethodGen transformStub = cgen.newMethodGen(FcgAttrs.PUBLIC, FcgBasicType.VOID, "transform", classType, il);

		transformStub.addParameter(null, cgh.getClassReferenceType("com.ibm.xtq.xml.xdm.XDMCursor"), "documentCursor");
		transformStub.addParameter(null, new FcgArrayType(cgh.getClassReferenceType("org.apache.xml.serializer.SerializationHandler"), 1), "aserializationhandler");

		il.beginMethod(transformStub);

		il.returnInstruction();

		il.endMethod();

		FcgMethodGen transformBody;
		FcgClassReferenceType cursor = cgh.getClassReferenceType("com.ibm.xtq.xml.xdm.XDMCursor");
		FcgInterfaceType output = cgh.getInterfaceType("org.apache.xml.serializer.SerializationHandler");

		transformBody = cgen.newMethodGen(FcgAttrs.PUBLIC, FcgBasicType.VOID, "transform", classType, il);

		FcgVariable param0 = transformBody.addParameter(null, cursor, "arg0");
		FcgVariable param1 = transformBody.addParameter(null, cursor, "arg1");
		FcgVariable param2 = transformBody.addParameter(null, output, "arg2"); 

		il.beginMethod(transformBody);

		il.loadThis();
		il.loadVar( param0 );
		il.defineVar(FcgAttrs.NONE, cursor, "documentCursor", true);

		il.loadVar(param1);
		FcgVariable xdmcursor = il.defineVar(FcgAttrs.NONE, cursor, "xdmcursor", true);

		// Hands the handler to the inherited transferOutputSettings before the try block starts.
		FcgClassReferenceType translet = il.loadThis();
		il.loadVar(param2);
		il.invokeInstanceMethod(translet, "transferOutputSettings", FcgBasicType.VOID, 1);

	    il.beginTryBlock();

            FcgClassReferenceType outputStream = cgh.getClassReferenceType("java.io.OutputStream");

            // Builds the condition getOutputStream() != null && getOutputFormatProperty("",
            // "encoding") != null as one boolean expression for beginIf.
            il.loadVar(param2);
            il.invokeInterfaceMethod(output, "getOutputStream", outputStream, 0);
            il.loadNull();
            il.binaryOperationExpr(FcgInstructionList.OP_COMPARE_NE);

            translet = il.loadThis();
            il.loadLiteral("");
            il.loadLiteral("encoding");
            il.invokeInstanceMethod(translet, "getOutputFormatProperty", FcgType.OBJECT, 2);
            il.loadNull();
            il.binaryOperationExpr(FcgInstructionList.OP_COMPARE_NE);
            il.binaryOperationExpr(FcgInstructionList.OP_LOGICAL_AND);

            il.beginIf();
                il.loadVar(param2);

                il.loadVar(param2);
                il.invokeInterfaceMethod(output, "getOutputStream", outputStream, 0);
            
            	translet = il.loadThis();
            	il.loadLiteral("");
            	il.loadLiteral("encoding");
            	il.invokeInstanceMethod(translet, "getOutputFormatProperty", FcgBasicType.STRING, 2);
            
            	// Creates new OutputStreamWriter(stream, encoding) from the two values on the
            	// stack and installs it with setWriter.
            	il.createObjectExpr(cgh.getClassReferenceType("java.io.OutputStreamWriter"), 2);
                il.invokeInterfaceMethodStmt(output, "setWriter", FcgBasicType.VOID, 1);
            il.endIf();

            il.loadVar(param2);
            il.invokeInterfaceMethodStmt(output, "startDocument", FcgBasicType.VOID, 0);

            String name = cgh.generateFunctionName(stylesheetName + "$main") + "$stream";

            // The first this stays on the stack as the field-store target; the next this, cast to
            // Object, is the translet argument to the four-argument stream main.
            il.loadThis();
            il.loadThis();
            il.convertExpr(classType, FcgType.OBJECT);
            il.loadVar(xdmcursor);
            
            il.loadThis();
            il.loadInstanceField(classType, "m_reusableBuffer", FcgBasicType.CHAR_ARRAY);
            il.loadLiteral(0);
            il.invokeClassMethod(classType, name, FcgBasicType.CHAR_ARRAY, 4);
            // The returned, possibly enlarged buffer replaces m_reusableBuffer before its filled
            // prefix is written out.
            il.storeInstanceField(classType, "m_reusableBuffer", FcgBasicType.CHAR_ARRAY);

            il.loadVar(param2);
            il.invokeInterfaceMethod(output, "getWriter", cgh.getClassReferenceType("java.io.Writer"), 0);

            il.loadThis();
            il.loadInstanceField(classType, "m_reusableBuffer", FcgBasicType.CHAR_ARRAY);
            il.loadLiteral(0);

            il.loadThis();
            il.loadInstanceField(classType, "m_tls_stream_size", FcgBasicType.INT);

            il.invokeInstanceMethod(cgh.getClassReferenceType("java.io.Writer"), "write", FcgBasicType.VOID, 3);

            il.loadVar(param2);
            il.invokeInterfaceMethod(output, "getWriter", cgh.getClassReferenceType("java.io.Writer"), 0);
            il.invokeInstanceMethod(cgh.getClassReferenceType("java.io.Writer"), "flush", FcgBasicType.VOID, 0);
            
        // The catch only prints the stack trace, so a failure ends transform normally, with
        // whatever output was already written.
        il.beginCatchBlock(cgh.getClassReferenceType("java.lang.Exception"), "exception");
        il.loadVar("exception");
        il.invokeInstanceMethod(cgh.getClassReferenceType("java.lang.Exception"), "printStackTrace", FcgBasicType.VOID, 0);                    

        il.endTryBlock();

		il.returnInstruction();

		il.endMethod();

		//
		//	Generate the constructor
		//

		cgen.addInstanceField(FcgAttrs.PUBLIC, FcgType.CHAR_ARRAY, "m_reusableBuffer");

		// The constructor copies the static tables, sets transletVersion from XDM_SUPPORT_VERSION,
		// calls setupOutput and whitespaceRules, and allocates the 32768-char buffer.
		FcgMethodGen init = cgen.newConstructorGen(FcgAttrs.PUBLIC, classType, il);
		il.beginMethod(init);

		FcgClassReferenceType self = classType;
		FcgClassReferenceType supr = cgh.getClassReferenceType(cgh.getClassName());

		il.loadThis();
		il.loadClassField(self, "s_xdm_names", FcgBasicType.STRING_ARRAY);
		il.storeInstanceField(supr, "namesArray", FcgBasicType.STRING_ARRAY);

		il.loadThis();
		il.loadClassField(self, "s_xdm_uris", FcgBasicType.STRING_ARRAY);
		il.storeInstanceField(supr, "urisArray", FcgBasicType.STRING_ARRAY);

		il.loadThis();
		il.loadClassField(self, "s_xdm_types", new FcgArrayType(FcgBasicType.INT, 1));
		il.storeInstanceField(supr, "typesArray", new FcgArrayType(FcgBasicType.INT, 1));

		il.loadThis();
		il.loadClassField(self, "s_xdm_namespaces", FcgBasicType.STRING_ARRAY);
		il.storeInstanceField(supr, "namespaceArray", FcgBasicType.STRING_ARRAY);

		il.loadThis();
		il.loadClassField(supr, "XDM_SUPPORT_VERSION", FcgBasicType.INT);
		il.storeInstanceField(supr, "transletVersion", FcgBasicType.INT);

        {
			FcgClassReferenceType outputProperties = cgh.getClassReferenceType("com.ibm.xtq.xslt.runtime.OutputProperties");
			String setupOutputName = "setupOutput";
			String fname = cgh.generateFunctionName(stylesheetName + '$' + setupOutputName);

			il.loadThis();
			il.loadThis();
			il.invokeClassMethod(cgh.getClassReferenceType( cgh.getClassName()), fname, outputProperties, 1);
			il.storeInstanceField(supr, "outputFormatName2Properties", outputProperties);
        }

        {
            // This back end names the nested rule class with a dot, whereas the BCEL path uses the
            // binary '$' form.
            FcgType wsArray = cgh.getArrayType( cgh.getClassReferenceType("com.ibm.xtq.xslt.translator.WhitespaceHelper.WhitespaceRule"), 1);

            String whiteSpaceFuncName = "whitespaceRules";
            String fname = cgh.generateFunctionName(stylesheetName + "$" + whiteSpaceFuncName);

            il.loadThis();
            il.loadThis();
            il.invokeClassMethod(cgh.getClassReferenceType( cgh.getClassName()), fname, wsArray, 1);
            il.storeInstanceField(supr, "m_whitespaceRules", wsArray);
        }

        {
		    il.loadThis();
			il.loadLiteral(0x8000);
			il.createArrayExpr(FcgBasicType.CHAR, false);
			il.storeInstanceField(classType, "m_reusableBuffer", FcgBasicType.CHAR_ARRAY);
        }
        il.returnInstruction();
		il.endMethod();
	}

    /**
     * Runs 2.0 input specialization from main: conversion analysis driven by the type store,
     * followed by the XSLT optimizer pipeline. It is skipped entirely while s_typeStore is null.
     */
    protected static final void do20TypeSpecialization( Module stylesheetModule, Program program)
    {
        if (s_typeStore == null)
	          return;

		s_logger.info("do input specialization '" + stylesheetModule.getName()+"'");
		Function main_func = program.getFunction( stylesheetModule.getName() + "$main" );

		ConversionEngine.analyzeAndConvert( stylesheetModule.getName(), program, main_func, new Analyzer(s_typeStore), false);
		XSLTLinker.optimizeXSLTCode( stylesheetModule.getName(), program, main_func, false);
	}

	/**
	 * Forces each standard export into generation after translating its local name with the
	 * prefix, for example "main" with prefix "foo" into the function's qualified name. Names
	 * missing from the program are skipped.
	 */
	public static final void setupStandardExports ( String prefix, Program program )
	{
		for (int funcs = 0; funcs < s_functionsToExport.length; funcs++)
		{
			Function function = program.getFunction(ModuleImportDirective.translateFunctionName(s_functionsToExport[funcs], prefix));
			if (function != null) {
				program.forceFunctionGeneration( function );
			}		
		}
	}

	/**
	 * Forces the runtime exports into generation; polymorphic functions are skipped, since
	 * forceFunctionGeneration is not applied to them.
	 */
	protected static final void setupRuntimeLibraryExports( Module module, Program program )
	{
		for (int funcs = 0; funcs < RUNTIME_EXPORTS.length; funcs++)
		{
			Function function = program.getFunction(ModuleImportDirective.translateFunctionName(RUNTIME_EXPORTS[funcs], module));
			if (! function.isPolymorphic()) {
				program.forceFunctionGeneration( function );
			}
		}
	}

	/**
	 * For every function signature in the functor, adds a program-level forwarder
	 * "<prefix>$<name>" that calls the functor instance named by the prefix. For example, prefix
	 * "a_" and f(T0, T1) give a function a_$f(x0, x1) whose body is a module call a_.f(x0, x1).
	 */
	protected static final void createFunctorInstantiationWrappers(Program program, Module module, String functorPrefix, Functor functor)
	{
		Iterator functorSignatureIter = functor.getSignature().m_functionSignatures.values().iterator();
		while (functorSignatureIter.hasNext())
		{			
			FunctionSignature functorSignature = (FunctionSignature) functorSignatureIter.next();
			com.ibm.xylem.Type[] typeArray = functorSignature.getParameterTypes();
			Binding[] bindingArray = new Binding[typeArray.length];
			Instruction[] paramElementArray = new Instruction[typeArray.length];
			for (int i = 0; i < bindingArray.length; i++)
			{
				// Parameter and identifier names x0, x1, ... must match so that each forwarded
				// argument refers to its own binding.
				bindingArray[i] = new Binding("x" + i, typeArray[i]);
				paramElementArray[i] = new IdentifierInstruction("x" + i);
			}
			program.addFunction(new Function(functorPrefix + '$' + functorSignature.getFunctionName(), 
					                         bindingArray,
					                         new ModuleFunctionCallInstruction(functorPrefix,
					                        		                           functorSignature.getFunctionName(),
					                        		                           paramElementArray)));					
		}
	}

	/**
	 * Links several stylesheet modules through one functor into a single Java-source translet set.
	 * Each module becomes a functor application named "<module>_", gets forwarders and exports,
	 * and contributes "<module>_$main" as an optimization root. The modules' XDM tables are
	 * merged, and the common class and javac run are named after the first module. moduleArray
	 * must be non-empty.
	 */
	public static final void compileProgram(Functor functor,
											Module[] moduleArray,
											Module runtimeModule,
											XSLTLinkerSettings linkSettings) throws Exception
	{
		ModuleSignature signature = new ModuleSignature("");
		Program program = new Program( signature );

		program.addModule(runtimeModule);
		program.addFunctor(functor);

		HashSet stylesheets = new HashSet();
		for (int moduleIdx = 0; moduleIdx < moduleArray.length; moduleIdx++)
		{
			Module	module = moduleArray[moduleIdx];
			program.addModule( module );

			String functionName = module.getName() + "_";
			// The directive applies the functor to the module under the name "<module>_", which
			// the wrappers and exports below use as their prefix.
			program.addModuleImportDirective(new FunctorApplicationDirective( functionName,
																			  functor.getSignature(),
																			  functor.getName(),
																			  new String[] { module.getName() }));
		
			//
			// Generate function mappings from the module to the functor
			//
			createFunctorInstantiationWrappers(program, module, functionName, functor);

			//
			//	Setup the standard exports
			//
			XSLTLinker.setupStandardExports(functionName, program );

			stylesheets.add( functionName + "$main" );
		}

		// Tables are merged before flattening, while each module's xdm-names, xdm-uris and
		// xdm-types can still be found by local name.
		XSLTLinker.consolidateXDMTables( moduleArray, functor.getBody() );

		ModuleLinker.flattenModules( program );
		XSLTLinker.setupRuntimeLibraryExports( runtimeModule, program );
		program.typeCheckReduced();

		program.removeFunctionDerivativeInformation();

        program.removeDeadFunctions();

		OptimizationRegimen or = new StandardOptimizationRegimen();
		// All modules' mains are roots, so the code each translet needs survives optimization; the
		// first module supplies the naming for output.
		or.doOptimizations(linkSettings, program, stylesheets, linkSettings.getOutputDir(), moduleArray[0].getName(), moduleArray[0]);

		String commonDecl = moduleArray[0].getName() + "_Common"; 
		File commonJavaFile = new File(linkSettings.getOutputDir(), commonDecl + ".java");
		FileWriter			fileWriter = new FileWriter(commonJavaFile);
		PrintWriter			printWriter = new PrintWriter(fileWriter);

		s_logger.debug("generating translet header");
		DataFlowCodeGenerationHelper cgen = new DataFlowCodeGenerationHelper( commonDecl, linkSettings.getCodeGenerationSettings() );

		generateTransletHeader( linkSettings, cgen, program, printWriter, commonDecl, moduleArray[0] );

		MemoryEfficientBuffer memoryBuffer = MemoryEfficientBuffer.obtainBuffer();
		program.generateCodeBasedOnDataFlow( cgen, printWriter, memoryBuffer );

		// The closing brace precedes the buffered content, as in compileProgram2, so buffered code
		// lands after the common class body.
		printWriter.write("}\n");
		memoryBuffer.releaseAndWriteOut(printWriter);
		printWriter.close();
		fileWriter.close();

		ArrayList files = new ArrayList();

		File parentDirectory = commonJavaFile.getParentFile();
		files.add( commonJavaFile.getName() );

		for (int i = 0; i < moduleArray.length; i++)
		{
			Module module = moduleArray[i];

			int translets = 0;

			// Each module gets its own translet with an empty encoding and prefix "<module>_$";
			// index 0 and a null main name mean the class is named after the module.
			File[] javaFiles = generateSpecificTranslet(linkSettings,
														"",
														commonDecl,
														module.getName() + "_$",
														module,
													    program.getFunction( module.getName() + "_$main"),
														cgen,
														translets,
														null,
														null );

			for (int j = 0; j < javaFiles.length; j++) 
				files.add( javaFiles[j].getName() );
		}

		//	Report the Guard information
		s_logger.info("Guard Functions: " + SerializationHelper.getGuardCountDesc());

		//	Compile the master / unified file.
		int success = JavaC.compile( parentDirectory, (String[]) files.toArray( new String[0] ), linkSettings.getOutputDir(), null, linkSettings.getCodeGenerationSettings().getJavaCSettings());
		if ( success != 0)
			s_logger.error("javac failed");
	}

	/**
	 * Writes the opening of the abstract common class, which extends "<name>_Partition0", and sets
	 * the program's class name; generated partition code and a closing brace follow later. For 1.0
	 * it adds a 32768-char buffer, an empty topLevel, recycle delegation and null-initialized
	 * NodeCounter fields; otherwise it adds generated converter helpers.
	 */
	protected static void generateTransletHeader(XSLTLinkerSettings linkerSettings,
			                                     DataFlowCodeGenerationHelper cgh,
			                                     Program program,
			                                     PrintWriter writer,
			                                     String name,
			                                     Module module)
	{
		program.setClassName( name );

		if (linkerSettings.getVersion().equals( "1.0" )) {
			writer.println("abstract class " + name + " extends " + name + "_Partition0 {\n" +
						   "char[] m_reusableBuffer = new char[32768];\n");

			writer.println("public void topLevel(com.ibm.xtq.xml.xdm.XDMCursor cursor, org.apache.xml.serializer.SerializationHandler sh)\n" +
						   "   throws com.ibm.xtq.xslt.runtime.TransletException {\n" +
						   "}\n" +
						   "static public final void __xylem_postStatic() {}\n" +
						   "public void recycle() {\n" +
						   "   __xylem_recycle();\n" +
						   "}\n");

			// Counter field names come from evaluating xdm-node-counter-fields at link time, and
			// each becomes a NodeCounter field in the Java source.
			String[] counterFields = XSLTLinker.retrieveXDMStringArray( program.getFunction(module.getName() + "$xdm-node-counter-fields") );
			for (int i = 0; i < counterFields.length; i++)
			{
				writer.println("com.ibm.xtq.xslt.runtime.NodeCounter "+counterFields[i]+" = null;\n");
			}
		} 
		else 
		{
			program.setClassName( name );

			writer.println("abstract class " + name + " extends " + name + "_Partition0 {\n" +
						   "static public final void __xylem_postStatic() {}\n" +
						   "public void recycle() {\n" +
						   "   __xylem_recycle();\n" +
						   "}\n");


			// When xslt1$base-prefixes has a body, its string content, taken from a
			// StreamInstruction body, parameterizes the SAX-to-handler converter; otherwise the
			// default converter is generated.
			Function function = program.getFunction("xslt1$base-prefixes");
			if (function != null && function.getBody() != null) 
			{
				TranslatorUtilities.generateSAXEventToSerializationHandlerConverter(writer, ((StreamInstruction)function.getBody()).getStringContent());
			} 
			else 
			{
				TranslatorUtilities.generateSAXEventToSerializationHandlerConverter(writer);
			}

			TranslatorUtilities.generateCursorToStreamConverter(writer);

			TranslatorUtilities.generateCheckNamespaceNodes(writer);

			TranslatorUtilities.generatePopulateElement(writer, cgh);
            
            TranslatorUtilities.generatePopulateDocumentFragment(writer, cgh);
		}
	}

	/**
	 * Not implemented for the final code generator.
	 */
	protected static File[] generateSpecificTranslet(boolean allInSingleJavaFile,
													 boolean usePartitions,
													 String className,
													 String functionPrefix,
													 String functionPrefixSourceCode,
													 Module module,
													 Function mainFunction,
													 FinalCodeGenerator cgh,
													 int index,
													 String mainName) throws Exception
	{
		FinalCodeGenerator.notImplemented();
		return null;
	}


	/**
	 * Writes the Java source of one concrete translet that extends the common class named by
	 * className, plus an optional class-loading proxy, and returns the files written. The class
	 * name is mainName when given, otherwise the module name with "_<index>" added under overlap
	 * detection; for example, module foo with index 2 gives foo_2.
	 */
	protected static File[] generateSpecificTranslet(XSLTLinkerSettings linkerSettings,
													 String encoding,
													 String className,
													 String functionPrefix,
													 Module module,
													 Function mainFunction,
													 DataFlowCodeGenerationHelper cgh,
													 int index,
													 String mainName,
													 String mainName2) throws Exception
	{
		// Stream-result-only mode selects the "$stream" main that fills a char buffer; otherwise
		// main drives the handler with events.
		boolean dynamicCursors = !linkerSettings.isStreamResultOnly();
		ArrayList files = new ArrayList();

		File outDir = linkerSettings.getOutputDir();
		String className2 = module.getName();
		if (mainName != null)
			className2 = mainName;
		else if (linkerSettings.isOverlapDetection())
			className2 = className2 + "_" + index;

		// buf holds the version constant and a banner main; it is printed into the outward-facing
		// class: the proxy when one is generated, otherwise the translet itself.
		StringBuffer buf = new StringBuffer();

		buf.append(" public static final String XYLEM_RTLIB_VERSION=\"Gustav-Mon-Jan-22-06:03:25-EST-2007\";\n");

		buf.append(" public static void main(String[] args) {\n");
		buf.append("   System.err.println(\"XSLT generated translet '" + className2 + "'\");\n");
		// Double quotes become single quotes and backslashes become slashes, so the banner text
		// forms a valid Java string literal.
		buf.append("   System.err.println(\"" + RuntimeLibrary.verboseVersionWithCopyright().replace('"', '\'').replace( '\\', '/' ) + "\");\n");
		buf.append(" }\n");

		// Proxy mode, for 1.0 only: the public class extends ProxyTranslet, preloads the partition
		// classes and creates "<name>_Proxied" reflectively. The real translet is then written
		// under that _Proxied name.
		if (linkerSettings.isGenerateClassLoadingProxy() && linkerSettings.getVersion().equals( "1.0" ))
		{
			File commonJavaFile = new File(outDir, className2 + ".java");
			FileWriter fileWriter = new FileWriter(commonJavaFile);
			PrintWriter printWriter = new PrintWriter(fileWriter);

			String cls = className2;
			printWriter.println("final public class " + className2 +" extends com.ibm.xtq.xslt.runtime.ProxyTranslet \n");
			if (linkerSettings.isOverlapDetection())
			{
				printWriter.println("implements " + IFunctorTranslet.class.getName());
			}
			printWriter.println("{");
			printWriter.println("static {");
			printWriter.println("try {");
			{
				// Partitions are loaded from the highest index down to 0; for example, index 2
				// loads Partition2, Partition1 and Partition0, and missing classes are ignored.
				for (int po=cgh.getConstantClassIndex();po>=0;po--)
				{
					printWriter.println("Class.forName(\""+cgh.getConstantsClassPrefix()+"Partition"+po+"\");");
				}
			}
			printWriter.println("} catch (ClassNotFoundException e) {} ");
			printWriter.println("}");

			cls+="_Proxied";
			// The generated constructor copies the tables through the proxied instance's getters,
			// turns loading errors into RuntimeException, and checks the runtime version constant.
			printWriter.println("public "+className2+"() {\n" +
			    		"try {\n" +
			    		TRANSLET_BASE_CLASS+" p = ("+TRANSLET_BASE_CLASS+")(Class.forName(\""+cls+"\").newInstance());\n" +
			    		"proxied = p;\n" +
			    		"namesArray = p.getNamesArray();\n" +
			    		"urisArray = p.getUrisArray();\n" +
			    		"typesArray = p.getTypesArray();\n" +
			    		"namespaceArray = p.getNamespaceArray();\n" +
			    		"transletVersion = XDM_SUPPORT_VERSION;\n" +
			    		"} catch (ClassNotFoundException e) {e.printStackTrace(); throw new RuntimeException(\"Error Loading "+className2+"\");} catch(InstantiationException e){e.printStackTrace(); throw new RuntimeException(\"Error Loading "+className2+"\");} catch(IllegalAccessException e) {e.printStackTrace(); throw new RuntimeException(\"Error Loading "+className2+"\");"+
				"}//Not sure what to properly do with these\n" +
			    		RuntimeLibrary.class.getName() + ".checkVersion(XYLEM_RTLIB_VERSION);\n"+
			    		"}\n");
			printWriter.print(buf.toString());
			// Clearing buf keeps the banner and version constant from being printed a second time
			// into the real class below.
			buf.setLength(0);

			// In the proxy, setFunctorIndex is forwarded to the proxied translet, which holds the
			// real m_functorIndex.
			if (linkerSettings.isOverlapDetection())
			{
				printWriter.println("public static String getMainFacadeName() { return \"" + mainName2 + "\"; }");
				printWriter.println("public static int getFacadeFunctorIndex() { return " + index + "; }");
				printWriter.println("public void setFunctorIndex(int index) { proxied.setFunctorIndex(index); }");
			}
			printWriter.println("}\n");

			printWriter.close();
			fileWriter.close();
			files.add( commonJavaFile );
			className2 = cls;
		}

		File commonJavaFile = new File(outDir, className2 + ".java");
		FileWriter fileWriter = new FileWriter(commonJavaFile);
		PrintWriter printWriter = new PrintWriter(fileWriter);

		printWriter.println("final public class " + className2 +" extends " + className);
		if (linkerSettings.isOverlapDetection())
		{
			printWriter.println("implements " + IFunctorTranslet.class.getName());
		} 
		// The static initializer creates a throwaway instance only to pass a translet argument to
		// the table functions, whose results fill the static fields that later constructors copy
		// into the base-class arrays.
		printWriter.println(" {\n" +
				"static String[] s_xdm_names;\n"+
				"static String[] s_xdm_uris;\n"+
				"static int[] s_xdm_types;\n"+
				"static String[] s_xdm_namespaces;\n"+

				"static {\n" +
				"final "+className2+" junk = new "+className2+"();\n" +
				"s_xdm_names = "+ Function.generateFunctionName(cgh, functionPrefix + "xdm-names") +"(junk);\n" +
				"s_xdm_uris = "+ Function.generateFunctionName(cgh, functionPrefix + "xdm-uris") +"(junk);\n" +
				"s_xdm_types = "+ Function.generateFunctionName(cgh, functionPrefix + "xdm-types") +"(junk);\n" +
				"s_xdm_namespaces = "+ Function.generateFunctionName(cgh, functionPrefix + "xdm-namespaces") +"(junk);\n" +
		"}\n"+
		"char[] m_reusableBuffer = new char[32768];\n"+
		"public "+className2+"() {\n" +
		"namesArray = s_xdm_names;\n" +
		"urisArray = s_xdm_uris;\n" +
		"typesArray = s_xdm_types;\n" +
		"namespaceArray = s_xdm_namespaces;\n" +
		"transletVersion = XDM_SUPPORT_VERSION;\n" +
		linkerSettings.getConstructorCodeBuffer() +
		( module.getFunctionSignature("setupOutput") != null ?
		  "outputFormatName2Properties = " + Function.generateFunctionName(cgh, functionPrefix + XSLTLinker.SETUP_OUTPUT_FUNC) + "(this" + (linkerSettings.isOverlapDetection() ? ( ", " + index ) : "") + ");\n"
                : "// needs setupOutput\n") +
		( module.getFunctionSignature(WHITESPACE_RULES_FUNC) != null ?
		  "m_whitespaceRules = " + Function.generateFunctionName(cgh, functionPrefix + XSLTLinker.WHITESPACE_RULES_FUNC) + "(this" + (linkerSettings.isOverlapDetection() ? ( ", " + index ) : "" ) + ");\n"
		: "// needs whitespaceRules\n") +
		( module.getFunctionSignature(SETUP_CHARACTERMAPS_FUNC) != null ?
		  "m_charMapManager = " + Function.generateFunctionName(cgh, functionPrefix + XSLTLinker.SETUP_CHARACTERMAPS_FUNC) + "(this" + (linkerSettings.isOverlapDetection() ? ( ", " + index ) : "") + ");\n"
		: "// needs setupCharacterMaps\n") +
		( module.getFunctionSignature("get-ns-prefix-counter") != null ?
		  "setNSPrefixCounter("+Function.generateFunctionName(cgh, functionPrefix + "get-ns-prefix-counter") + "(this" + (linkerSettings.isOverlapDetection() ? ( ", " + index ) : "")+ "));\n"
		: "// no get-ns-prefix-counter function\n") +
		"}\n"
		);
		// Non-empty only when no proxy was written, in which case this class is the public one and
		// carries the banner main.
		printWriter.print(buf.toString());
		buf.setLength(0);
		
		if (linkerSettings.isOverlapDetection())
		{
			printWriter.println("public static String getMainFacadeName() { return \"" + mainName2 + "\"; }");
			printWriter.println("public static int getFacadeFunctorIndex() { return " + index + "; }");
			// m_functorIndex starts at this translet's index and can be changed later through
			// setFunctorIndex.
			printWriter.println("private int m_functorIndex = " + index + ";");
			printWriter.println("public void setFunctorIndex(int index) { m_functorIndex = index; }");
		}

		printWriter.println("public void transform(com.ibm.xtq.xml.xdm.XDMCursor documentCursor, org.apache.xml.serializer.SerializationHandler[] handlers)\n" +
				"   throws com.ibm.xtq.xslt.runtime.TransletException {\n" +
				"}\n");

		if (linkerSettings.getVersion().equals( "1.0" ))
		{
			// For stylesheet-specific SAX, the cursor transform is disabled and transform(Source,
			// handler) expects a StreamSource; otherwise the cursor transform binds __current__ to
			// the given cursor. Both preludes open the try block that follows.
			String jaxpTransformPreLude = linkerSettings.isStylesheetSpecificSAX() ?
					"public void transform(com.ibm.xtq.xml.xdm.XDMCursor documentCursor, com.ibm.xtq.xml.xdm.XDMCursor cursor, org.apache.xml.serializer.SerializationHandler sh)\n" +
					"   throws com.ibm.xtq.xslt.runtime.TransletException { throw new UnsupportedOperationException(); }\n\n" +
					"public void transform(javax.xml.transform.Source source, "+SerializationHandler.class.getName()+" sh)\n" +
			"   throws com.ibm.xtq.xslt.runtime.TransletException {\n" +
			"   javax.xml.transform.stream.StreamSource __current__ = (javax.xml.transform.stream.StreamSource)source;\n" 
			:
			"public void transform(com.ibm.xtq.xml.xdm.XDMCursor documentCursor, com.ibm.xtq.xml.xdm.XDMCursor cursor, org.apache.xml.serializer.SerializationHandler sh)\n" +
			"   throws com.ibm.xtq.xslt.runtime.TransletException {\n" +
			"   com.ibm.xtq.xml.xdm.XDMCursor __current__ = cursor;\n";


			// getMainParamList emits main's own parameter names, so each of them has to be
			// declared in the generated scope opened by the prelude. Every exception is wrapped in
			// TransletException.
			printWriter.print( jaxpTransformPreLude +
					"   try {\n" +
					( dynamicCursors ?
					"      sh.startDocument();\n" +
							"      " + Function.generateFunctionName(cgh, functionPrefix + "main") + "(" + getMainParamList(linkerSettings, mainFunction) + "); sh.endDocument(); sh.flushPending();\n"
					:
						"      sh.startDocument();\n"+
						"      m_reusableBuffer = " + Function.generateFunctionName(cgh, functionPrefix + "main") + "$stream(" + getMainParamList(linkerSettings, mainFunction) + ", m_reusableBuffer, 0);\n"+
						"      sh.getWriter().write(" +
						"m_reusableBuffer, 0, m_tls_stream_size" + 
						"); sh.getWriter().flush(); \n"
					) +
					(cgh.getSettings().isFunctionCallTracing() ? "m_reusableBuffer = new char[32768];\n" : "") +
					"   } catch (Exception e) { throw new com.ibm.xtq.xslt.runtime.TransletException(e); }\n" +
			"}\n"); 
		} 
		else 
		{
			// 2.0 path: the type-annotation flag comes from the module, and the schema model is
			// static, so it is shared by all instances of this class.
			printWriter.print(	"public boolean getShouldTypeAnnotateTree(){ return "+((module.getPreserveInputTypeAnnotations()) ? "true":"false")+"; }");
			printWriter.print(	"private static org.apache.xerces.xs.XSModel s_inScopeSchemaModel;\n"+
								"public static void setInScopeSchemaModel(org.apache.xerces.xs.XSModel model) {\n"+
								"    s_inScopeSchemaModel = model;\n"+
								"}\n"+
								"public org.apache.xerces.xs.XSModel getInScopeSchemaModel() {\n"+
								"    return s_inScopeSchemaModel;\n"+
								"}\n"
								);

			// Context position and size come from the root cursor. Main is called by the
			// "<functionPrefix>main" name.
			printWriter.print(
					"public void transform(com.ibm.xtq.xml.xdm.XDMCursor documentCursor, com.ibm.xtq.xml.xdm.XDMCursor cursor, org.apache.xml.serializer.SerializationHandler sh)\n" +
					"   throws com.ibm.xtq.xslt.runtime.TransletException {\n" +
					"   com.ibm.xtq.xml.xdm.XDMCursor __rootcursor__;\n" +
					"   __rootcursor__ = cursor;\n" +
					"   int __contextposition__ = com.ibm.xtq.xslt.runtime.BasisLibrary.positionF(__rootcursor__);\n" +
					"   int __contextlast__ = __rootcursor__.getLength();\n" +
					"   try {\n" +
					( dynamicCursors ?
							"      playbackSAXEvents(" + Function.generateFunctionName(cgh, functionPrefix + "main") + "(this, __rootcursor__, __contextposition__, __contextlast__), sh);\n"
							:
								"      sh.startDocument(); sh.endDocument(); sh.getWriter().write(" + Function.generateFunctionName(cgh, functionPrefix + "main") + "(this, __rootcursor__, __contextposition__, __contextlast__)" + "); sh.getWriter().flush(); \n"
					) +
					"   } catch (Exception e) { throw new com.ibm.xtq.xslt.runtime.TransletException(e); }\n" +
			"}\n");
		}

		printWriter.print("}\n");
		printWriter.close();
		fileWriter.close();

		files.add( commonJavaFile );
		return (File[]) files.toArray(new File[0]);
	}
	/**
	 * Builds the argument list used for main in generated source: "this", then ", m_functorIndex"
	 * under overlap detection (which replaces main's first parameter), then main's remaining
	 * parameter names. For example, with overlap detection and parameters (idx, c), the result is
	 * "this, m_functorIndex, c".
	 */
	private static String getMainParamList(XSLTLinkerSettings linkerSettings,
			                               Function mainFunction)
	{
		StringBuffer buf = new StringBuffer("this");

		int i = 0;
		if (linkerSettings.isOverlapDetection())
		{
			buf.append(", m_functorIndex");
			i++;
		}

		for (; i < mainFunction.m_parameters.length; i++) 
		{
			buf.append(", ");
			buf.append(mainFunction.m_parameters[i].getName());
		}
		return buf.toString();
	}

	/**
	 * Evaluates an argument-less table function with an empty environment and no debugger; the
	 * result must be an IStream of Strings.
	 */
	public static final String[] retrieveXDMStringArray( Function f )
	{
		IStream stream = (IStream) f.getBody().evaluate( new Environment(), f, null, false );
		String[] array = new String[stream.size()];
		Iterator iter = stream.iterator();

		int idx = 0;
		while (iter.hasNext()) {
			array[idx++] = (String) iter.next();
		}

		return array;
	}

	/**
	 * Evaluates an argument-less function whose body yields a String, such as xdm-encoding.
	 */
	public static final String retrieveXDMString( Function f )
	{
		return (String) f.getBody().evaluate( new Environment(), f, null, false );
	}

	public static final boolean retrieveXDMBoolean( Function f )
	{
		return ((Boolean) f.getBody().evaluate( new Environment(), f, null, false ));
	}

	/**
	 * Same as the string version, but elements must be Integers, which are unboxed into ints.
	 */
	public static final int[] retrieveXDMIntArray( Function f )
	{
		IStream stream = (IStream) f.getBody().evaluate( new Environment(), f, null, false );
		int[] array = new int[stream.size()];
		Iterator iter = stream.iterator();

		int idx = 0;
		while (iter.hasNext()) {
			array[idx++] = ((Integer) iter.next()).intValue();
		}

		return array;
	}

	/**
	 * Null-aware equality: two nulls are equal and a single null is unequal; otherwise
	 * o1.equals(o2) decides.
	 */
	public static boolean areStringRefsEqual( Object o1, String o2 )
	{
		if (o1 == null && o2 == null)
			return true;

		if (o1 == null && o2 != null)
			return false;

		if (o1 != null && o2 == null)
			return false;

		return o1.equals( o2 );
	}

	/**
	 * Merges the (name, uri, type) triples of the functor body (index -1) and every module into
	 * master tables without duplicates, and rewrites each module's references through
	 * XDMTypeUpdater. The merged names, uris and types then replace the body's table functions.
	 * For example, body [(a,u,1)] and module [(b,u,1),(a,u,1)] give master [(a,u,1),(b,u,1)] and
	 * module mapping [1,0].
	 */
	public static void consolidateXDMTables( Module[] moduleArray, Module root )
	{
		ArrayList masterNames = new ArrayList();
		ArrayList masterUris = new ArrayList();
		ArrayList masterTypes = new ArrayList();

		XDMTypeUpdater updater = new XDMTypeUpdater();

		for (int moduleIdx = -1; moduleIdx < moduleArray.length; moduleIdx++) 
		{
			// Starting at -1 processes the body first, so its own entries take the lowest master
			// positions.
			Module	currentModule = moduleIdx == -1 ? root : moduleArray[moduleIdx];

			String[] moduleNames = retrieveXDMStringArray( currentModule.getFunction( "xdm-names" ) );
			String[] moduleUris = retrieveXDMStringArray( currentModule.getFunction( "xdm-uris" ) );
			int[] moduleTypes = retrieveXDMIntArray( currentModule.getFunction( "xdm-types" ) );
			int[] newIndex = new int[moduleNames.length];

			for (int i = 0; i < moduleNames.length; i++) 
			{
				newIndex[i] = -1;
				// Linear search over the master table; a triple matches only when all three parts
				// are equal.
				for (int j = 0; j < masterNames.size(); j++) 
				{
					if (areStringRefsEqual( masterNames.get( j ), moduleNames[i] )
							&&  areStringRefsEqual( masterUris.get( j ), moduleUris[i] ) &&
							masterTypes.get( j ).equals( new Integer( moduleTypes[i] ) )) 
					{
						newIndex[i] = j;
						break;
					}
				}

				// A triple seen for the first time is appended, and its new position is its old
				// master size.
				if (newIndex[i] == -1) 
				{
					newIndex[i] = masterNames.size();

					masterNames.add( moduleNames[i] );
					masterUris.add( moduleUris[i] );
					masterTypes.add( new Integer( moduleTypes[i] ) );
				}
			}

			// A single updater is reused, with its index map swapped before each module is
			// rewritten.
			updater.m_newIndices = newIndex ;
			currentModule.optimize( updater );
		}

		String[] names = new String[masterNames.size()];
		masterNames.toArray( names );

		String[] uris = new String[masterUris.size()];
		masterUris.toArray( uris );

		root.getFunction( "xdm-names" ).setBody( makeStringArrayBody( names ));
		root.getFunction( "xdm-uris" ).setBody( makeStringArrayBody( uris ) );
		root.getFunction( "xdm-types" ).setBody( makeIntArrayBody( masterTypes ));
	}

	/**
	 * Turns a list of Integers into an int stream literal, one integer literal per element, in
	 * list order.
	 */
	public static final Instruction makeIntArrayBody( List l )
	{
		int length = l.size();
		Instruction[] array = new Instruction[length];

		for (int i = 0; i < length; i++) {
			array[i] = LiteralInstruction.integerLiteral( (Integer) l.get( i ));
		}

		return new StreamInstruction( IntType.s_intType, array );
	}

	/**
	 * Builds a stream of Java strings. Each non-null string becomes let x<i>_ = char-stream
	 * literal followed by let x<i> = its Java-string conversion, and a null becomes let x<i> =
	 * null. The stream lists x0..xn and is wrapped in the lets; for example, ["a", null] yields
	 * [x0, x1] with x0 converted from "a" and x1 bound to null.
	 */
	public static final Instruction makeStringArrayBody( String[] array )
	{
		int length = array.length;
		Instruction[] stmts = new Instruction[length];
		ArrayList lets = new ArrayList();

		for (int i = 0; i < length; i++) {
			String str = array[i];
			String varName = "x" + i;

			stmts[i] = new IdentifierInstruction( varName );

			if (str == null) {
				LiteralInstruction literal = new LiteralInstruction( JavaObjectType.s_javaStringType, null );

				lets.add( new LetInstruction( varName, literal, null ));
			}
			else {
				lets.add( new LetInstruction( varName + "_", StreamInstruction.charStreamLiteral( str ), null ));

				CharStreamToJavaStringInstruction convert = new CharStreamToJavaStringInstruction( new IdentifierInstruction( varName + "_" ));

				lets.add( new LetInstruction( varName, convert, null ));
			}
		}

		Instruction streamCons = new StreamInstruction( JavaObjectType.s_javaStringType, stmts );
		streamCons = OptimizerUtilities.reconstructLets( streamCons, lets, false );

		return streamCons;
	}

	/**
	 * Inside a flattened Program, runtime functions already carry the "xslt1$" prefix and are
	 * called directly; in a separate module, they are called through the xslt1 module.
	 */
	public static final Instruction generateRuntimeFunctionCall( Module module, String functionName, Instruction[] args )
	{
		if (module instanceof Program)
			return new FunctionCallInstruction( "xslt1" + "$" + functionName, args );
		else
			return new ModuleFunctionCallInstruction( "xslt1", functionName, args );
	}

	/**
	 * Appends Java source that installs the given rules, joining their generated constructors with
	 * ", "; an empty vector produces "setWhitespaceRules(new ...WhitespaceRule[] {});".
	 */
	public static void setupInput( Vector whitespaceRules, StringBuffer buf )
	{
		buf.append( "setWhitespaceRules(new com.ibm.xtq.xslt.translator.WhitespaceHelper.WhitespaceRule[] {" );

		for (int i = 0; i < whitespaceRules.size(); i++) {
			WhitespaceHelper.WhitespaceRule wsRule = (WhitespaceHelper.WhitespaceRule) whitespaceRules.get( i );

			if (i > 0)
				buf.append( ", " );

			buf.append( wsRule.getGeneratedConstructor() );
		}

		buf.append( "});\n" );
	}

	/**
	 * Runs the XSLT optimizer pipeline in order: repeated-expression elimination,
	 * current-node-list filtering, partial evaluation rooted at main, dead-parameter elimination,
	 * then dead-function removal. Any Throwable is logged, the program is dumped as
	 * "<root>.exception", and a StaticError is thrown.
	 */
	public static void optimizeXSLTCode( String root_local_name, Program program, Function main, boolean dumpDuringOptimization )
	{
		try {
			int time = 0;

			RepeatedExpressionOptimizer reo = new RepeatedExpressionOptimizer();
			program.optimize( reo );

			CurrentNodeListFilterOptimizer cnlfo = new CurrentNodeListFilterOptimizer();
			program.optimize( cnlfo );

			XSLTPartialEvaluationOptimizer peo = null;

			// Partial evaluation uses main's name as its only root and gets a fresh identifier
			// consolidator.
			peo = new XSLTPartialEvaluationOptimizer(Collections.singleton(main.getName()));

			peo.m_ic = new IdentifierConsolidator();
			program.optimize( peo );

			s_logger.info("xslt optimizing converted code:"+time);
			DeadParameterEliminatorOptimizer.eliminateDeadParameters( program );

            //	Remove functions that are no longer reachable.
			program.removeDeadFunctions();
	        if (dumpDuringOptimization)
	        	Program.dumpXylemFile(program, null, root_local_name + ".optimized."+(time++));

			s_logger.info("xslt optimizing converted code:"+time);
			if (dumpDuringOptimization)
				Program.dumpXylemFile(program, null, root_local_name + ".optimized." + (time++));
			s_logger.info("xslt optimizing converted code:"+time);
			if (dumpDuringOptimization)
				Program.dumpXylemFile(program, null, root_local_name + ".optimized."+(time++));

			if (dumpDuringOptimization)
				Program.dumpXylemFile(program, null, root_local_name + ".optimized" );
			s_logger.info("done.");
		}
		catch (Throwable t) {
			s_logger.error("error optimizing converted code (dumping program to " + root_local_name + ".exception.xylem)", t);
			Program.dumpXylemFile(program, null, root_local_name + ".exception");
			throw new StaticError("ERR_SYSTEM", "error optimizing converted code");
		}
	}

	/**
	 * Compiles a .xylem file as a 1.0 translet named after the program. The program is passed as
	 * the stylesheet with no runtime module, which compileProgram allows for a Program. Returns
	 * the name, or null after logging a failure.
	 */
	public static final String compileXylemFile(URL xylemInput)
	{
		try	{
			Program program = loadXylemFile(xylemInput);
			if (program == null)
				return null;
			String outputName = program.getName();
			XSLTCompilerSettings xsltcSettings = new XSLTCompilerSettings();
			xsltcSettings.setVersion( "1.0" );
			XSLTLinkerSettings linkerSettings = new XSLTLinkerSettings(xsltcSettings);
			int translets = 1;
			compileProgram(program, null, translets, Collections.singletonList( outputName ), linkerSettings);
			return outputName;
		}
		catch (Exception ex) 
		{
			s_logger.error("Error occurred compiling stylesheet " + xylemInput, ex);
		}
		return null;
	}

	/**
	 * Same as the other overload, but uses the caller's linker settings.
	 */
	public static final String compileXylemFile( URL xylemInput, XSLTLinkerSettings linkerSettings )
	{
		try	{
			Program program = loadXylemFile(xylemInput);
			if (program == null)
				return null;

			String outputName = program.getName();
			int translets = 1;
			XSLTLinker.compileProgram(program, null, translets, Collections.singletonList( outputName ), linkerSettings);
			return outputName;
		}
		catch (Exception ex) 
		{
			s_logger.error("Error occurred compiling stylesheet " + xylemInput, ex);
		}
		return null;
	}

	/**
	 * Parses a .xylem file into a Program, naming it after the file when the program has no name,
	 * then exports all functions, type-checks and reduces it. Returns null for a non-.xylem URL or
	 * for a parse, URL or type-check error.
	 */
	private static Program loadXylemFile(URL xylemInput)
	{
		String xylemInputString = xylemInput.toString();

		s_logger.debug("loading .xylem file=" + xylemInput);

		// Only the suffix of the URL string is checked; anything else is rejected before parsing.
		if (!xylemInputString.endsWith(".xylem")) {
			s_logger.error("input specified is not a .xylem file: "+ xylemInputString);

			return null;
		}

		try {
			LinkedList searchPath = new LinkedList();
			// Imports are resolved against the current working directory.
			searchPath.addFirst(new File(".").toURL());

			Parser parser = new Parser(new SearchPathSourceResolver(searchPath), new ParserSource(xylemInput));

			// Forms and types are registered before parseProgram, so the XSLT-specific constructs
			// parse.
			new FormHandler().registerForms(parser);
			new TypeHandler().registerTypes(parser);

			Program program = parser.parseProgram();

			s_logger.debug("parsed input .xylem successfully");

			String moduleName = program.getName();
			// Default name from the URL path: "/a/b/test.xylem" becomes "test" after the last '/'
			// and the ".xylem" suffix are stripped.
			if ( null == moduleName || moduleName.length() == 0)
			{
				String progName = xylemInput.getFile();

				if (progName.lastIndexOf("/") > 0)
				{
					progName = progName.substring( progName.lastIndexOf("/") + 1 );
				}

				if ( progName.lastIndexOf(".xylem") > 0)
				{
					progName = progName.substring( 0, progName.lastIndexOf(".xylem") );
				}

				program.setName(progName);
			}

			// Exporting every function keeps them all through dead-function removal during
			// linking, since a raw program has no stylesheet-specific export list.
			program.exportAllFunctions();
			program.typeCheck();
			program.reduce();

			return program;
		}
		catch (ParserException ex)
		{
			s_logger.error("loadXylemFile(): failed to parse " + xylemInputString, ex);
		}
		catch(MalformedURLException ex)
		{
			s_logger.error("loadXylemFile(): failed to load "+xylemInputString, ex);
		}
		catch(TypeCheckException ex)
		{
			s_logger.error("loadXylemFile(): failed to typeCheck "+xylemInputString, ex);
		}

		return null;
	}
}
