/*
 * Registers with a xylem Parser the s-expression forms that build XSLT instructions. registerForms
 * binds each form name through one of the helpers zero, one, two, three or schema, or directly
 * through register. Every path ends in register, which builds the XSLT instruction only when the
 * module being parsed defines the compound type SAXEvent, and otherwise reads the list as an
 * ordinary function call. The helpers check the operand count before any constructor runs.
 */
package com.ibm.xtq.xslt.xylem.parser;

import com.ibm.xtq.xslt.xylem.instructions.CacheCursorInstruction;
import com.ibm.xtq.xslt.xylem.instructions.CeilingInstruction;
import com.ibm.xtq.xslt.xylem.instructions.CloneGuardInstruction;
import com.ibm.xtq.xslt.xylem.instructions.CoerceInstruction;
import com.ibm.xtq.xslt.xylem.instructions.ComparisonInstruction;
import com.ibm.xtq.xslt.xylem.instructions.ContainsInstruction;
import com.ibm.xtq.xslt.xylem.instructions.CountInstruction;
import com.ibm.xtq.xslt.xylem.instructions.CurrentNodeListCursorForStepInstruction;
import com.ibm.xtq.xslt.xylem.instructions.CurrentNodeListCursorInstruction;
import com.ibm.xtq.xslt.xylem.instructions.DocumentInstruction;
import com.ibm.xtq.xslt.xylem.instructions.DupFilterCursorInstruction;
import com.ibm.xtq.xslt.xylem.instructions.EmptyCursorInstruction;
import com.ibm.xtq.xslt.xylem.instructions.EqualityInstruction;
import com.ibm.xtq.xslt.xylem.instructions.ExpandedTypeIDInstruction;
import com.ibm.xtq.xslt.xylem.instructions.FloorInstruction;
import com.ibm.xtq.xslt.xylem.instructions.ForwardPositionCursorInstruction;
import com.ibm.xtq.xslt.xylem.instructions.GenerateIDInstruction;
import com.ibm.xtq.xslt.xylem.instructions.GetAxisCursorForStepInstruction;
import com.ibm.xtq.xslt.xylem.instructions.GetAxisCursorInstruction;
import com.ibm.xtq.xslt.xylem.instructions.GetDocNumberInsruction;
import com.ibm.xtq.xslt.xylem.instructions.GetDocumentRootInstruction;
import com.ibm.xtq.xslt.xylem.instructions.GetDocumentURIInstruction;
import com.ibm.xtq.xslt.xylem.instructions.GetLastInstruction;
import com.ibm.xtq.xslt.xylem.instructions.GetNodeNameInstruction;
import com.ibm.xtq.xslt.xylem.instructions.GetSchemaTypeLocalNameInstruction;
import com.ibm.xtq.xslt.xylem.instructions.GetSchemaTypeMatchesInstruction;
import com.ibm.xtq.xslt.xylem.instructions.GetSchemaTypeNameInstruction;
import com.ibm.xtq.xslt.xylem.instructions.GetSchemaTypeNamespaceInstruction;
import com.ibm.xtq.xslt.xylem.instructions.GetSchemaUntypedTypeMatchesInstruction;
import com.ibm.xtq.xslt.xylem.instructions.GetSchemaXTypeInstruction;
import com.ibm.xtq.xslt.xylem.instructions.GetTypedAxisCursorInstruction;
import com.ibm.xtq.xslt.xylem.instructions.IDInstruction;
import com.ibm.xtq.xslt.xylem.instructions.IsEmptyInstruction;
import com.ibm.xtq.xslt.xylem.instructions.IsNilledInstruction;
import com.ibm.xtq.xslt.xylem.instructions.MessageInstruction;
import com.ibm.xtq.xslt.xylem.instructions.NamespaceURIInstruction;
import com.ibm.xtq.xslt.xylem.instructions.NodeSetInstruction;
import com.ibm.xtq.xslt.xylem.instructions.NthCursorInstruction;
import com.ibm.xtq.xslt.xylem.instructions.PositionInstruction;
import com.ibm.xtq.xslt.xylem.instructions.QNameInstruction;
import com.ibm.xtq.xslt.xylem.instructions.QNameLocalNameInstruction;
import com.ibm.xtq.xslt.xylem.instructions.QNameNamespaceURIInstruction;
import com.ibm.xtq.xslt.xylem.instructions.QNameTriplesInstruction;
import com.ibm.xtq.xslt.xylem.instructions.RandomPrefixInstruction;
import com.ibm.xtq.xslt.xylem.instructions.RelativeDocOrderInstruction;
import com.ibm.xtq.xslt.xylem.instructions.SameDocumentInstruction;
import com.ibm.xtq.xslt.xylem.instructions.StepCursorInstruction;
import com.ibm.xtq.xslt.xylem.instructions.SumInstruction;
import com.ibm.xtq.xslt.xylem.instructions.TranslateStreamInstruction;
import com.ibm.xtq.xslt.xylem.instructions.UnionCursorInstruction;
import com.ibm.xtq.xslt.xylem.instructions.UnparsedEntityUriInstruction;
import com.ibm.xtq.xslt.xylem.instructions.VariableDefinitionInstruction;
import com.ibm.xtq.xslt.xylem.instructions.XDMManagerFactoryInstruction;
import com.ibm.xtq.xslt.xylem.instructions.nametable.IDToNamespaceURIInstruction;
import com.ibm.xtq.xslt.xylem.instructions.nametable.NamespacePrefixToIDInstruction;
import com.ibm.xtq.xslt.xylem.output.nodeset.DTMPushPopInstruction;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.instructions.FunctionCallInstruction;
import com.ibm.xylem.parser.IFormHandler;
import com.ibm.xylem.parser.Parser;
import com.ibm.xylem.parser.ParserException;
import com.ibm.xylem.parser.SExpression;

/**
 * The forms of the XSLT instructions, each read as the instruction prints itself, e.g.
 * (count c), (get-axis-cursor 3 c), (comparison 15 a b), (coerce double c).
 */
public class FormHandler {

    /**
     * Builds an instruction that takes no operands; zero calls it only after the form has been
     * checked to have none.
     */
    interface Zero {
        Instruction make();
    }

    /**
     * Builds an instruction from the operand at position 1 of the form, already parsed by one.
     */
    interface One {
        Instruction make(Instruction operand);
    }

    /**
     * Builds an instruction from positions 1 and 2 of the form, both already parsed by two.
     */
    interface Two {
        Instruction make(Instruction operand1, Instruction operand2);
    }

    /**
     * Builds an instruction from positions 1 to 3 of the form, all already parsed by three.
     */
    interface Three {
        Instruction make(Instruction operand1, Instruction operand2, Instruction operand3);
    }

    /**
     * The form name string is what a printed form must carry, and it differs from the class name
     * in places: nilled builds IsNilledInstruction, get-document-number builds
     * GetDocNumberInsruction, and cloneGuard is in camel case.
     */
    public void registerForms(Parser parser) {
        zero(parser, "empty-cursor", () -> new EmptyCursorInstruction());
        zero(parser, "random-prefix", () -> new RandomPrefixInstruction());
        zero(parser, "get-xdm-manager-factory", () -> new XDMManagerFactoryInstruction());

        one(parser, "cache-cursor", o -> new CacheCursorInstruction(o));
        one(parser, "ceiling", o -> new CeilingInstruction(o));
        one(parser, "cloneGuard", o -> new CloneGuardInstruction(o));
        one(parser, "count", o -> new CountInstruction(o));
        one(parser, "dup-filter-cursor", o -> new DupFilterCursorInstruction(o));
        one(parser, "expanded-type-id", o -> new ExpandedTypeIDInstruction(o));
        one(parser, "floor", o -> new FloorInstruction(o));
        one(parser, "forward-position-cursor", o -> new ForwardPositionCursorInstruction(o));
        one(parser, "generate-id", o -> new GenerateIDInstruction(o));
        one(parser, "get-document-number", o -> new GetDocNumberInsruction(o));
        one(parser, "get-document-root", o -> new GetDocumentRootInstruction(o));
        one(parser, "get-document-uri", o -> new GetDocumentURIInstruction(o));
        one(parser, "get-last", o -> new GetLastInstruction(o));
        one(parser, "get-node-name", o -> new GetNodeNameInstruction(o));
        // The schema-type forms go through schema rather than one, so they accept the trailing
        // __deprecated__dom__ token; schema passes the whole form, so each builder parses
        // form.get(1) itself.
        schema(parser, "get-schema-type-local-name", (p, form) -> new GetSchemaTypeLocalNameInstruction(p.parseInstruction(form.get(1))));
        schema(parser, "get-schema-type-name", (p, form) -> new GetSchemaTypeNameInstruction(p.parseInstruction(form.get(1))));
        schema(parser, "get-schema-type-namespace", (p, form) -> new GetSchemaTypeNamespaceInstruction(p.parseInstruction(form.get(1))));
        schema(parser, "get-schema-type-match-untyped", (p, form) -> new GetSchemaUntypedTypeMatchesInstruction(p.parseInstruction(form.get(1))));
        one(parser, "get-schema-xpath-data-type", o -> new GetSchemaXTypeInstruction(o));
        one(parser, "is-empty", o -> new IsEmptyInstruction(o));
        one(parser, "nilled", o -> new IsNilledInstruction(o));
        one(parser, "namespace-uri", o -> new NamespaceURIInstruction(o));
        one(parser, "nodeset", o -> new NodeSetInstruction(o));
        one(parser, "position", o -> new PositionInstruction(o));
        one(parser, "qname-local-name", o -> new QNameLocalNameInstruction(o));
        one(parser, "qname-namespace-uri", o -> new QNameNamespaceURIInstruction(o));
        one(parser, "sum", o -> new SumInstruction(o));
        one(parser, "variable-definition", o -> new VariableDefinitionInstruction(o));
        one(parser, "id-to-namespace-uri", o -> new IDToNamespaceURIInstruction(o));
        one(parser, "namespace-prefix-to-id", o -> new NamespacePrefixToIDInstruction(o));
        one(parser, "dtm-push-pop", o -> new DTMPushPopInstruction(o));

        two(parser, "contains", (a, b) -> new ContainsInstruction(a, b));
        // equal? and unequal? share EqualityInstruction; the third argument true marks the negated
        // test.
        two(parser, "equal?", (a, b) -> new EqualityInstruction(a, b, false));
        two(parser, "unequal?", (a, b) -> new EqualityInstruction(a, b, true));
        two(parser, "id", (a, b) -> new IDInstruction(a, b));
        two(parser, "message", (a, b) -> new MessageInstruction(a, b));
        two(parser, "nth-cursor", (a, b) -> new NthCursorInstruction(a, b));
        two(parser, "relative-doc-order", (a, b) -> new RelativeDocOrderInstruction(a, b));
        two(parser, "same-document?", (a, b) -> new SameDocumentInstruction(a, b));
        two(parser, "step-cursor", (a, b) -> new StepCursorInstruction(a, b));
        two(parser, "union-cursor", (a, b) -> new UnionCursorInstruction(a, b));
        two(parser, "unparsed-entity-uri", (a, b) -> new UnparsedEntityUriInstruction(a, b));

        three(parser, "current-node-list-cursor", (a, b, c) -> new CurrentNodeListCursorInstruction(a, b, c));
        three(parser, "current-node-list-cursor-for-step", (a, b, c) -> new CurrentNodeListCursorForStepInstruction(a, b, c));
        // schema picks the operand count of three from this exact name, so renaming the form here
        // without changing schema would make it expect one operand.
        schema(parser, "get-schema-type-match", (p, form) -> new GetSchemaTypeMatchesInstruction(p.parseInstruction(form.get(1)),
                p.parseInstruction(form.get(2)), p.parseInstruction(form.get(3))));
        three(parser, "qname", (a, b, c) -> new QNameInstruction(a, b, c));
        three(parser, "qname-triples", (a, b, c) -> new QNameTriplesInstruction(a, b, c));
        three(parser, "translate-stream", (a, b, c) -> new TranslateStreamInstruction(a, b, c));

        // (comparison operation a b), the operation a number of com.ibm.xtq.xslt.runtime.Operators
        register(parser, "comparison", (p, form) -> {
            // The operation is parsed as a plain integer, not as an instruction, and checkOperands
            // counts it among the three operands; e.g. (comparison 2 a b) tests a > b, since
            // Operators.GT is 2.
            p.checkOperands(form, 3, 3);
            return new ComparisonInstruction(p.parseInt(form.get(1)), p.parseInstruction(form.get(2)), p.parseInstruction(form.get(3)));
        });
        // (get-axis-cursor axis c), the axis a number of org.apache.xml.dtm.Axis
        register(parser, "get-axis-cursor", (p, form) -> {
            p.checkOperands(form, 2, 2);
            // Position 1 is an integer literal and position 2 the cursor instruction.
            return new GetAxisCursorInstruction(p.parseInt(form.get(1)), p.parseInstruction(form.get(2)));
        });
        register(parser, "get-axis-cursor-for-step", (p, form) -> {
            p.checkOperands(form, 2, 2);
            // Same layout as get-axis-cursor: an integer axis, then the cursor.
            return new GetAxisCursorForStepInstruction(p.parseInt(form.get(1)), p.parseInstruction(form.get(2)));
        });
        // (get-typed-axis-cursor axis expanded-type-id c)
        register(parser, "get-typed-axis-cursor", (p, form) -> {
            p.checkOperands(form, 3, 3);
            // Two integer literals come before the cursor: first the axis, then the expanded type
            // id.
            return new GetTypedAxisCursorInstruction(p.parseInt(form.get(1)), p.parseInt(form.get(2)), p.parseInstruction(form.get(3)));
        });
        // (document uri) or (document stylesheet-uri uri), the stylesheet URI a symbol
        register(parser, "document", (p, form) -> {
            p.checkOperands(form, 1, 2);
            // A size of 2 means the head plus one operand, that is (document uri) without a
            // stylesheet URI.
            if (form.size() == 2) {
                return new DocumentInstruction(p.parseInstruction(form.get(1)));
            }
            SExpression base = form.get(1);
            // The stylesheet URI must be a symbol or a string literal and is kept as its text
            // rather than parsed, so any expression in that position is rejected, and the error
            // names the offending element.
            if (!base.isSymbol() && base.getKind() != SExpression.STRING) {
                throw p.error(base, "(document stylesheet-uri uri) expects the stylesheet URI as a name, found " + base);
            }
            // The URI instruction comes from position 2 and the base text from position 1, in
            // reverse of the constructor's argument order.
            return new DocumentInstruction(p.parseInstruction(form.get(2)), base.getText());
        });
        // (coerce type operand)
        register(parser, "coerce", (p, form) -> {
            p.checkOperands(form, 2, 2);
            // The printed form has the type first, but the constructor takes the operand first, so
            // positions 2 and 1 are swapped here; (coerce double c) parses c, then the type
            // double.
            return new CoerceInstruction(p.parseInstruction(form.get(2)), p.parseType(form.get(1)));
        });
    }

    /**
     * Registers the form of an XSLT instruction. The XSLT forms are those of programs that
     * import the xslt1 runtime (com/ibm/xtq/xslt/runtime/v1/xsltcxml11, which defines the data
     * type SAXEvent); elsewhere a list with the same head stays a call of the function of that
     * name, so plain programs may define functions such as count or sum.
     */
    static void register(Parser parser, final String name, final IFormHandler handler) {
        // The module test runs each time a form is parsed, not when it is registered, so one
        // parser can read both kinds of program, depending on the module it is parsing at that
        // moment.
        parser.registerForm(name, (p, form) -> {
            // A null module also falls back to a function call.
            if (p.getModule() == null || p.getModule().lookupCompoundType("SAXEvent") == null) {
                // The call takes every element after the head as an argument with no count check,
                // so in a plain program (count a b) is a two-argument call to a function named
                // count.
                return new FunctionCallInstruction(name, p.parseInstructions(form, 1));
            }
            return handler.build(p, form);
        });
    }

    /**
     * The schema-type forms print a last token __deprecated__dom__ after their operands, e.g.
     * (get-schema-type-name c __deprecated__dom__); it is read and left out. Such a form takes
     * one operand, get-schema-type-match three (cursor, namespace, local name).
     */
    static void schema(Parser parser, final String name, final IFormHandler maker) {
        // The operand count is fixed from the name when the form is registered: 3 for
        // get-schema-type-match, 1 for every other name.
        final int operands = name.equals("get-schema-type-match") ? 3 : 1;
        register(parser, name, (p, form) -> {
            // n counts the elements after the head; e.g. (get-schema-type-name c
            // __deprecated__dom__) gives n = 2, which is operands + 1, and the trailing symbol
            // then brings it down to 1.
            int n = form.size() - 1;
            // The marker is dropped only in the last position and only when there is exactly one
            // element too many; in any other position it is counted as an operand.
            if (n == operands + 1 && form.get(n).isSymbol("__deprecated__dom__")) {
                n--;
            }
            // A form without the marker is accepted as well: (get-schema-type-name c) gives n = 1
            // directly.
            if (n != operands) {
                throw p.error(form, "(" + name + " ...) takes " + operands + " operands, found " + n);
            }
            // The maker gets the whole form and parses positions 1 up to operands itself, so the
            // marker is never parsed as an instruction.
            return maker.build(p, form);
        });
    }

    static void zero(Parser parser, String name, Zero maker) {
        register(parser, name, (p, form) -> {
            // checkOperands with equal minimum and maximum fixes the count exactly, so a form with
            // extra elements fails before any operand is parsed.
            p.checkOperands(form, 0, 0);
            return maker.make();
        });
    }

    static void one(Parser parser, String name, One maker) {
        register(parser, name, (p, form) -> {
            p.checkOperands(form, 1, 1);
            // The single operand is parsed before the constructor runs, so a parse error in it
            // surfaces as a parser error, not from the instruction.
            return maker.make(p.parseInstruction(form.get(1)));
        });
    }

    static void two(Parser parser, String name, Two maker) {
        register(parser, name, (p, form) -> {
            p.checkOperands(form, 2, 2);
            // Operands are parsed left to right, as argument evaluation in Java runs, and each
            // comes from its own form position.
            return maker.make(p.parseInstruction(form.get(1)), p.parseInstruction(form.get(2)));
        });
    }

    static void three(Parser parser, String name, Three maker) {
        register(parser, name, (p, form) -> {
            p.checkOperands(form, 3, 3);
            // Same as two, with a third operand from position 3; e.g. (qname a b c) gives
            // QNameInstruction(a, b, c).
            return maker.make(p.parseInstruction(form.get(1)), p.parseInstruction(form.get(2)), p.parseInstruction(form.get(3)));
        });
    }
}
