/*
 * Writes a separate output document from a recorded stream of SAX events, using serialization
 * settings that are computed at run time. The instruction holds nineteen child instructions:
 * eighteen compute serialization parameters, and one yields the event stream. It also holds a
 * fixed result type. evaluate turns each parameter into a string and asks the translet stored
 * under "__this__" to open a SerializationHandler with them. It then replays the events between
 * startDocument and endDocument, closes the handler and yields an empty string.
 * generateCodeBasedOnDataFlow emits Java source for the same steps. read and write store the type
 * and then the nineteen children in one fixed order.
 */
package com.ibm.xtq.xslt.xylem.instructions;

import org.apache.bcel.generic.InstructionHandle;
import com.ibm.xtq.xslt.runtime.AbstractTranslet;
import com.ibm.xtq.xslt.runtime.TransletException;
import com.ibm.xtq.xslt.xylem.interpreter.XSLTInterpreterUtilities;
import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.Function;
import com.ibm.xylem.IDebuggerInterceptor;
import com.ibm.xylem.IImperativeInstruction;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.Module;
import com.ibm.xylem.ReadObjectFileHelper;
import com.ibm.xylem.ReductionHelper;
import com.ibm.xylem.Type;
import com.ibm.xylem.TypeCheckException;
import com.ibm.xylem.TypeEnvironment;
import com.ibm.xylem.WriteObjectFileHelper;
import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.codegen.fcg.iface.FcgCodeGen;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgInstructionList;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.interpreter.IStream;
import com.ibm.xylem.interpreter.StringStream;
import com.ibm.xylem.types.CharType;

import java.io.IOException;
import java.util.LinkedList;

import org.apache.xml.serializer.SerializationHandler;
import org.xml.sax.SAXException;

public class ResultDocumentInstruction extends Instruction implements IImperativeInstruction {
    /**
     * Each of the eighteen fields from here through m_useCharacterMaps computes one serialization
     * parameter. Each is evaluated and converted to a string before the output handler is opened.
     */
    Instruction m_byteOrderMark;
    Instruction m_cdataSectionNames;
    Instruction m_docTypePublic;
    Instruction m_docTypeSystem;
    Instruction m_encoding;
    Instruction m_escapeUriAttributes;
    Instruction m_format;
    Instruction m_href;
    Instruction m_includeContentType;
    Instruction m_indent;
    Instruction m_mediaType;
    Instruction m_method;
    Instruction m_normalizationForm;
    Instruction m_omitXmlDeclaration;
    Instruction m_outputVersion;
    Instruction m_standalone;
    Instruction m_undeclarePrefixes;
    Instruction m_useCharacterMaps;
    /**
     * Yields the stream of recorded SAX events that is replayed into the opened handler. It is
     * always evaluated after all eighteen parameters.
     */
    Instruction m_saxEvents;
    /**
     * Result type given at construction or read from the object file. typeCheck and getType return
     * it as is, without deriving it from the children.
     */
    Type m_myType;

    public ResultDocumentInstruction() {}

    /**
     * Reads the type first, then exactly nineteen children. The index-to-field mapping below must
     * match the array order in write, or parameters would land in the wrong fields when an object
     * file is reloaded.
     */
    public void read(ReadObjectFileHelper helper, BindingEnvironment start) throws Exception {
        super.read(helper, start);
        m_myType = helper.readType();
        Instruction[] o = new Instruction[19];
        for (int i = 0; i < o.length; i++) o[i] = helper.readInstruction(start);
        m_byteOrderMark = o[0]; m_cdataSectionNames = o[1]; m_docTypePublic = o[2]; m_docTypeSystem = o[3]; m_encoding = o[4];
        m_escapeUriAttributes = o[5]; m_format = o[6]; m_href = o[7]; m_includeContentType = o[8]; m_indent = o[9];
        m_mediaType = o[10]; m_method = o[11]; m_normalizationForm = o[12]; m_omitXmlDeclaration = o[13];
        m_outputVersion = o[14]; m_standalone = o[15]; m_undeclarePrefixes = o[16]; m_useCharacterMaps = o[17]; m_saxEvents = o[18];
    }

    /**
     * Writes the type, then the nineteen children in the order that read restores them. A new
     * parameter has to be added at the same position in both methods.
     */
    public void write(WriteObjectFileHelper helper) throws IOException {
        super.write(helper);
        helper.writeType(m_myType);
        Instruction[] o = { m_byteOrderMark, m_cdataSectionNames, m_docTypePublic, m_docTypeSystem, m_encoding,
                m_escapeUriAttributes, m_format, m_href, m_includeContentType, m_indent, m_mediaType, m_method,
                m_normalizationForm, m_omitXmlDeclaration, m_outputVersion, m_standalone, m_undeclarePrefixes,
                m_useCharacterMaps, m_saxEvents };
        for (int i = 0; i < o.length; i++) helper.writeInstruction(o[i]);
    }

    /**
     * Takes the parameters in read/write order, with saxEvents last and the type after it. Each
     * argument goes to its own field, so the order of the assignments below has no effect.
     */
    public ResultDocumentInstruction(Instruction byteOrderMark, Instruction cdataSectionNames, Instruction docTypePublic, Instruction docTypeSystem,
            Instruction encoding, Instruction escapeUriAttributes, Instruction format, Instruction href, Instruction includeContentType,
            Instruction indent, Instruction mediaType, Instruction method, Instruction normalizationForm, Instruction omitXmlDeclaration,
            Instruction outputVersion, Instruction standalone, Instruction undeclarePrefixes, Instruction useCharacterMaps, Instruction saxEvents,
            Type type) {

        m_byteOrderMark = byteOrderMark;
        m_cdataSectionNames = cdataSectionNames;
        m_docTypePublic = docTypePublic;
        m_docTypeSystem = docTypeSystem;
        m_encoding = encoding;
        m_escapeUriAttributes = escapeUriAttributes;
        m_includeContentType = includeContentType;
        m_indent = indent;
        m_href = href;
        m_format = format;
        m_mediaType = mediaType;
        m_method = method;
        m_normalizationForm = normalizationForm;
        m_omitXmlDeclaration = omitXmlDeclaration;
        m_outputVersion = outputVersion;
        m_standalone = standalone;
        m_undeclarePrefixes = undeclarePrefixes;
        m_useCharacterMaps = useCharacterMaps;
        m_saxEvents = saxEvents;

        m_myType = type;
    }

    /**
     * Appends Java source to helper and returns the name of the result variable, which holds the
     * empty char array assigned first. The emitted code evaluates every child, wraps each value in
     * String.valueOf, opens the handler through __this__.openOutputHandler, replays the events and
     * closes the handler.
     */
    @Override
    public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper helper, CodeGenerationTracker tracker, String bindTo, boolean classTypeIfApplicable)
    {
        String resultVar = helper.generateNewLocalVariableName(bindTo);
        // The result variable is assigned an empty char array before the try opens, so the
        // generated code has a value to return after the try block.
        helper.appendAssignment(resultVar, CharType.s_charType.getStreamType(), "new java.lang.String(\"\").toCharArray()", tracker);
        helper.append(" try {\n");
        helper.append("  // code from ResultDocumentInstruction: \n");
        helper.append("\n// ResultDocumentIstruction: evaluate AVTs of format,href,method . . .\n");
        // Children are generated one after another in this order, which fixes the order of their
        // side effects in the emitted code. All parameters come before the event stream.
        String byteOrderMark = tracker.generateConventionally(m_byteOrderMark, helper);
        String cdataSectionNames = tracker.generateConventionally(m_cdataSectionNames, helper);
        String docTypePublic = tracker.generateConventionally(m_docTypePublic, helper);
        String docTypeSystem = tracker.generateConventionally(m_docTypeSystem, helper);
        String encoding = tracker.generateConventionally(m_encoding, helper);
        String escapeUriAttributes = tracker.generateConventionally(m_escapeUriAttributes, helper);
        String includeContentType = tracker.generateConventionally(m_includeContentType, helper);
        String indent = tracker.generateConventionally(m_indent, helper);
        String href = tracker.generateConventionally(m_href, helper);
        String format = tracker.generateConventionally(m_format, helper);
        String mediaType = tracker.generateConventionally(m_mediaType, helper);
        String method = tracker.generateConventionally(m_method, helper);
        String normalizationForm = tracker.generateConventionally(m_normalizationForm, helper);
        String omitXmlDeclaration = tracker.generateConventionally(m_omitXmlDeclaration, helper);
        String outputVersion = tracker.generateConventionally(m_outputVersion, helper);
        String standalone = tracker.generateConventionally(m_standalone, helper);
        String undeclarePrefixes = tracker.generateConventionally(m_undeclarePrefixes, helper);
        String useCharacterMaps = tracker.generateConventionally(m_useCharacterMaps, helper);

        helper.append("\n// ResultDocumentIstruction: evaluate SAXEvents . . .\n");
        String saxEvents = tracker.generateConventionally(m_saxEvents, helper);

        // create a SerilizationHandler
        String handler = helper.generateNewLocalVariableName();
        // Final openOutputHandler argument, written as a literal; it corresponds to bPlainText in
        // evaluate.
        String booleanVal = "false";
        helper.append("\n// ResultDocumentIstruction: get a SerilizationHandler . . .\n");
        // The declared type of the handler variable comes from the Class of SerializationHandler.
        // That Class is looked up once through classForName and then reused from the static field.
        helper.append(new StringBuffer()
                .append((serializationHandlerClass == null ? serializationHandlerClass = classForName("org.apache.xml.serializer.SerializationHandler") : serializationHandlerClass)
                .getName())
                .append(' ').append(handler)
                .append(" = __this__.openOutputHandler(").append("java.lang.String.valueOf(").append(byteOrderMark).append("), ")
                .append("java.lang.String.valueOf(").append(cdataSectionNames).append("), ").append("java.lang.String.valueOf(").append(docTypePublic).append("), ")
                .append("java.lang.String.valueOf(").append(docTypeSystem).append("), ").append("java.lang.String.valueOf(").append(encoding).append("), ")
                .append("java.lang.String.valueOf(").append(escapeUriAttributes).append("), ").append("java.lang.String.valueOf(").append(format).append("), ")
                .append("java.lang.String.valueOf(").append(href).append("), ").append("java.lang.String.valueOf(").append(includeContentType).append("), ")
                .append("java.lang.String.valueOf(").append(indent).append("), ").append("java.lang.String.valueOf(").append(mediaType).append("), ")
                .append("java.lang.String.valueOf(").append(method).append("), ").append("java.lang.String.valueOf(").append(normalizationForm).append("), ")
                .append("java.lang.String.valueOf(").append(omitXmlDeclaration).append("), ").append("java.lang.String.valueOf(").append(outputVersion).append("), ")
                .append("java.lang.String.valueOf(").append(standalone).append("), ").append("java.lang.String.valueOf(").append(undeclarePrefixes).append("), ")
                .append("java.lang.String.valueOf(").append(useCharacterMaps).append("), ").append(booleanVal).append(");\n").toString());

        helper.append("// ResultDocumentIstruction: We've created a serializer, now send events to it\n");
        // In the emitted code, playback goes through a static playbackSAXEvents method on the
        // generated class, taking the event variable and the handler variable.
        helper.append("try {\n" + helper.getClassName() + ".playbackSAXEvents(" + saxEvents + ", " + handler + ");\n");

        // Closing sits in a finally block of the emitted code, so the handler is closed even when
        // playback throws.
        helper.append("} finally {\n__this__.closeOutputHandler(" + handler + ");\n}\n");

        // In the emitted code, any exception from opening, playback or closing is rethrown wrapped
        // in a RuntimeException.
        helper.append("} catch(Exception e) { throw new java.lang.RuntimeException(e); } \n");

        return resultVar;
    }

    public void generateCode(BCELCodeGenerationHelper helper, CodeGenerationTracker tracker, String bindTo, InstructionHandle location, InstructionListBuilder ilb) {
    }

    @Override
    public FcgType generateCode(FcgCodeGen gen, CodeGenerationTracker tracker, String bindTo, boolean inThreadOnly, FcgInstructionList ilist) {
        return null;
    }

    /**
     * The copy shares the same child instances and type; it does not clone the children. The
     * source location is copied across so that errors still point at the same place.
     */
    public Instruction cloneWithoutTypeInformation() {
        Instruction temp = new ResultDocumentInstruction(m_byteOrderMark, m_cdataSectionNames, m_docTypePublic, m_docTypeSystem, m_encoding, m_escapeUriAttributes,
                m_format, m_href, m_includeContentType, m_indent, m_mediaType, m_method, m_normalizationForm, m_omitXmlDeclaration, m_outputVersion, m_standalone,
                m_undeclarePrefixes, m_useCharacterMaps, m_saxEvents,
                m_myType);
        temp.setSourceLocation(this.getSourceLocation());
        return temp;
    }

    /**
     * After the base class's default check, m_myType is cached and returned, so the result type
     * never comes from the children's types.
     */
    public Type typeCheck(TypeEnvironment constraints, BindingEnvironment bindings, LinkedList constraintSet) throws TypeCheckException
    {
        super.doDefaultTypeCheck(constraints, bindings, constraintSet);
        return setCachedType(m_myType);
    }

    /**
     * Returns the fixed type without consulting either environment.
     */
    public Type getType(TypeEnvironment typeEnvironment, BindingEnvironment bindingEnvironment) {
        return m_myType;
    }

    /**
     * Shows only the href child, printed by its own toString after the label.
     */
    public String innerToString() {
        return "result-document " + m_href;
    }

    /**
     * Notifies the interceptor on entry. Then every parameter and the event sequence are evaluated
     * with inThreadOnly set to false before any output is opened.
     */
    @Override
    public Object evaluate(Environment environment, Function currentFunction, IDebuggerInterceptor interceptor, boolean inThreadOnly) {

        if (null != interceptor) {
            interceptor.enter(this, environment, currentFunction);
        }

        // evaluate the serialization parameters
        String byteOrderMark = m_byteOrderMark.evaluate(environment, currentFunction, interceptor, false).toString();
        String cdataSectionNames = m_cdataSectionNames.evaluate(environment, currentFunction, interceptor, false).toString();
        String docTypePublic = m_docTypePublic.evaluate(environment, currentFunction, interceptor, false).toString();
        String docTypeSystem = m_docTypeSystem.evaluate(environment, currentFunction, interceptor, false).toString();
        String encoding = m_encoding.evaluate(environment, currentFunction, interceptor, false).toString();
        String escapeUriAttributes = m_escapeUriAttributes.evaluate(environment, currentFunction, interceptor, false).toString();
        String format = m_format.evaluate(environment, currentFunction, interceptor, false).toString();
        String href = m_href.evaluate(environment, currentFunction, interceptor, false).toString();
        String includeContentType = m_includeContentType.evaluate(environment, currentFunction, interceptor, false).toString();
        String indent = m_indent.evaluate(environment, currentFunction, interceptor, false).toString();
        String mediaType = m_mediaType.evaluate(environment, currentFunction, interceptor, false).toString();
        String method = m_method.evaluate(environment, currentFunction, interceptor, false).toString();
        String normalizationForm = m_normalizationForm.evaluate(environment, currentFunction, interceptor, false).toString();
        String omitXmlDeclaration = m_omitXmlDeclaration.evaluate(environment, currentFunction, interceptor, false).toString();
        String outputVersion = m_outputVersion.evaluate(environment, currentFunction, interceptor, false).toString();
        String standalone = m_standalone.evaluate(environment, currentFunction, interceptor, false).toString();
        String undeclarePrefixes = m_undeclarePrefixes.evaluate(environment, currentFunction, interceptor, false).toString();
        String useCharacterMaps = m_useCharacterMaps.evaluate(environment, currentFunction, interceptor, false).toString();

        // Always false here; it is passed as the last openOutputHandler argument.
        boolean bPlainText = false;

        // The event sequence is kept as an Object and later cast to IStream. A value of any other
        // class causes a ClassCastException at playback.
        Object sequenceOfSAXEvents = m_saxEvents.evaluate(environment, currentFunction, interceptor, false);

        // A TransletException raised inside is rethrown wrapped in a RuntimeException, because
        // evaluate declares no checked exceptions.
        try {
            // the translet is kept in environment.m_statics
            AbstractTranslet translet = (AbstractTranslet) environment.m_statics.get("__this__");

            // Arguments follow the same order as the emitted openOutputHandler call, with
            // bPlainText last.
            SerializationHandler handler = translet.openOutputHandler(byteOrderMark, cdataSectionNames, docTypePublic, docTypeSystem, encoding, escapeUriAttributes,
                    format, href, includeContentType, indent, mediaType, method, normalizationForm, omitXmlDeclaration, outputVersion, standalone, undeclarePrefixes,
                    useCharacterMaps, bPlainText);
            try {
                // startDocument comes before the replay and endDocument after it, so the handler
                // sees one complete document.
                handler.startDocument();

                // The module comes from the current function's type environment. Playback also
                // gets the expanded name table from the translet's XDM manager factory and the
                // translet's namespace prefix counter.
                Module module = currentFunction.getTypeEnvironment().getModule();
                XSLTInterpreterUtilities.playbackSAXEvents(translet.getXDMManagerFactory().getExpandedNameTable(), (IStream) sequenceOfSAXEvents, module, handler, translet
                        .getNSPrefixCounter());

                handler.endDocument();
            } catch (SAXException se) {
                // A SAXException from the handler or from playback becomes a RuntimeException. The
                // finally block below still closes the handler before that exception propagates.
                throw new RuntimeException(se);
            } finally {
                // Closing sits in the finally of the inner try, so the handler is closed even when a
                // SAXException stops playback before endDocument. It is not reached when
                // openOutputHandler itself throws a TransletException, because no handler exists then.
                translet.closeOutputHandler(handler);
            }
        } catch (TransletException te) {
            throw new RuntimeException(te);
        }

        // the instruction itself yields an empty string
        Object result = new StringStream("");

        // Returns whatever Debugger.leave gives back for the empty-string result.
        return Debugger.leave(interceptor, this, environment, currentFunction, result);
    }

    public Instruction cloneShallow() {
        return null;
    }

    public void generateReducedForm(ReductionHelper helper, Instruction[] available, BindingEnvironment cloneTo) {
    }

    /**
     * Filled on first use by the expression in generateCodeBasedOnDataFlow; later code generation
     * reuses the cached Class.
     */
    static Class serializationHandlerClass;

    /**
     * Loads a class by name and turns a ClassNotFoundException into a NoClassDefFoundError that
     * carries its message.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException exc) {
            throw new NoClassDefFoundError(exc.getMessage());
        }
    }
}
