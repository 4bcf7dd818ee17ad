package com.ibm.xtq.xslt.xylem.instructions;
import com.ibm.xtq.xslt.runtime.RuntimeLibrary;
import com.ibm.xtq.xslt.translator.StaticError;
import com.ibm.xtq.xslt.xylem.types.CursorType;
import com.ibm.xtq.xslt.xylem.types.QNameType;
import com.ibm.xtq.xslt.xylem.types.SAXEventsLibrary;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.Type;
import com.ibm.xylem.TypeEnvironment;
import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.IStreamOptimizationInstruction;
import com.ibm.xylem.codegen.fcg.iface.FcgCodeGen;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgArrayType;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgClassReferenceType;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgInstructionList;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgVariable;
import com.ibm.xylem.instructions.UnaryPrimopInstruction;
import com.ibm.xylem.types.BooleanType;
import com.ibm.xylem.types.ByteType;
import com.ibm.xylem.types.CharType;
import com.ibm.xylem.types.DecimalType;
import com.ibm.xylem.types.DoubleType;
import com.ibm.xylem.types.FloatType;
import com.ibm.xylem.types.IntType;
import com.ibm.xylem.types.JavaObjectType;
import com.ibm.xylem.types.LongType;
import com.ibm.xylem.types.NamedType;
import com.ibm.xylem.types.ShortType;

/**
 * Unary primop that coerces a value from one xylem type to another. The static generateCoersion
 * emits the code for one such conversion into an FCG instruction list.
 */
public class CoerceInstruction extends UnaryPrimopInstruction implements IStreamOptimizationInstruction
{
    /**
     * Named type "FTD", tested with equals against the resolved source type in generateCoersion.
     */
    private static final Type s_ftdRefType = new NamedType( "FTD" );

    /**
     * Emits code into listing that converts the value of expression to targetType, leaves it on
     * the stack, and returns its FcgType. Unsupported pairs do not fail: they log a warning and
     * yield a null Object.
     */
    public static FcgType generateCoersion (FcgCodeGen fcgCodeGen,
                                            Instruction expression,
                                            Type targetType,
                                            CodeGenerationTracker tracker,
                                            FcgInstructionList listing)
    {
        TypeEnvironment typeEnvironment = tracker.m_typeEnvironment;
		Instruction instruction = expression;
        // The type is resolved against the type environment so the equals tests below compare
        // against shared instances such as IntType.s_intType. A source that does not resolve stops
        // translation with an ERR_SYSTEM StaticError naming the instruction and its unresolved
        // type.
        Type sourceType = instruction.getType (typeEnvironment, tracker.m_bindingEnvironment).resolveType(typeEnvironment);
        if (sourceType == null)
            throw new StaticError("ERR_SYSTEM", "" + instruction + " (" + instruction.getType (typeEnvironment, tracker.m_bindingEnvironment) + ")");
        // The unresolved target is kept for conversionUnnecessary. Only the resolved form is used
        // in the equals tests below.
        Type requestedType = targetType;
        targetType = targetType.resolveType (tracker.m_typeEnvironment);

        String copyVariableName;
        // The name is reserved before anything else so each conversion branch can define or assign
        // its result under it, and the shared load at the end can find it. A branch that leaves
        // its result anywhere else leaves that final load without a variable.
        copyVariableName = fcgCodeGen.generateNewLocalVariableName ();

        // null means no conversion has been emitted yet. Each branch that produces a result sets
        // it, and the check near the end relies on it staying null otherwise.
        FcgType type = null;

        // Nothing to convert: generate the expression as it is
        if (conversionUnnecessary (instruction, requestedType, tracker))
        {
		    // This returns before the source value is stored in a local, so no local is defined
		    // here and copyVariableName stays unused. The returned type is whatever conventional
		    // generation produced.
		    return tracker.generateConventionally (instruction, fcgCodeGen, listing);
        }

        FcgVariable variable;
        // The source expression is generated exactly once into a fresh local, so branches that
        // read it twice, such as a null or isEmpty test followed by a conversion, do not evaluate
        // it again. With the last argument true the variable takes the value just produced;
        // branches passing false declare the variable first and assign it in both arms of an if.
        variable = listing.defineVar(null, tracker.generateConventionally ((Instruction) instruction, fcgCodeGen, listing), fcgCodeGen.generateNewLocalVariableName (), true);

        // Reference to RuntimeLibrary, whose static helpers and s_emptyCharStream field the
        // conversions below use.
        FcgClassReferenceType rti = fcgCodeGen.getClassReferenceType (RuntimeLibrary.class.getName ());
        // The class is compared exactly rather than with instanceof, so a subclass of
        // JavaObjectType does not take this path. A null object is replaced by the shared
        // s_emptyCharStream array and any other object by its char-array form, before any further
        // conversion.
        if (sourceType.getClass ().equals (JavaObjectType.class))
        {
            // Java objects are turned into a char stream; null becomes the empty stream
            FcgType charArrayType;
            String charArrayName = fcgCodeGen.generateNewLocalVariableName ();
            FcgVariable charArrayVariable = listing.defineVar (null, FcgArrayType.CHAR_ARRAY, charArrayName, false);
            listing.loadVar (variable);
            listing.loadNull ();
            listing.binaryOperationExpr (FcgInstructionList.OP_COMPARE_EQ);
            listing.beginIf ();
            listing.loadClassField (rti, "s_emptyCharStream", FcgArrayType.CHAR_ARRAY);
            listing.storeVarStmt (charArrayVariable);
            listing.beginElse ();
            listing.loadVar (variable);
            listing.unaryOperationExpr (FcgInstructionList.OP_UNARY_TO_CHAR_ARRAY);
            listing.storeVarStmt (charArrayVariable);
            listing.endIf ();
            // From now on variable refers to the char array, so the char-stream branches read it
            // instead of the original object.
            variable = charArrayVariable;
            charArrayType = FcgArrayType.CHAR_ARRAY;
            // From here on the value is treated as a char stream, so any other target is handled
            // by the char-stream branch below. For example, a Java object coerced to boolean
            // becomes a test of whether its char array is longer than zero.
            sourceType = CharType.s_charType.getStreamType ();
            // When the requested type is already a char stream, the array is pushed and returned
            // here. In this case copyVariableName is never defined and the final load at the end
            // is skipped.
            if (targetType.equals (CharType.s_charType.getStreamType ()))
            {
                 listing.loadVar (variable);
                 return charArrayType;
            }
        }

        // Dispatch is first on the resolved source type, then on the target. In each branch the
        // source local is loaded, converted from the FcgType matching the source, and stored under
        // copyVariableName, with type set to the result.
        if (sourceType.equals (DecimalType.s_decimalType))
        {
            if (targetType.equals (DecimalType.s_decimalType))
            {
            }
            else if (targetType.equals (BooleanType.s_booleanType))
            {
                type = FcgType.BOOLEAN;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.BIG_DECIMAL, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (ByteType.s_byteType))
            {
                type = FcgType.BYTE;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.BIG_DECIMAL, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (CharType.s_charType))
            {
                type = FcgType.CHAR;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.BIG_DECIMAL, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (CharType.s_charType.getStreamType ()))
            {
                type = FcgArrayType.CHAR_ARRAY;
                listing.loadVar (variable);
                // Decimal to char stream goes through the decimalToCharArray10 helper instead of
                // convertExpr. Double and float use doubleToCharArray10 and floatToCharArray10 in
                // the same way.
                listing.invokeClassMethod (rti, "decimalToCharArray10", FcgArrayType.CHAR_ARRAY, 1);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (DoubleType.s_doubleType))
            {
                type = FcgType.DOUBLE;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.BIG_DECIMAL, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (FloatType.s_floatType))
            {
                type = FcgType.FLOAT;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.BIG_DECIMAL, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (IntType.s_intType))
            {
                type = FcgType.INT;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.BIG_DECIMAL, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (LongType.s_longType))
            {
                type = FcgType.LONG;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.BIG_DECIMAL, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (ShortType.s_shortType))
            {
                type = FcgType.SHORT;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.BIG_DECIMAL, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
        }
        else if (sourceType.equals (BooleanType.s_booleanType))
        {
            if (targetType.equals (DecimalType.s_decimalType))
            {
            }
            else if (targetType.equals (BooleanType.s_booleanType))
            {
                type = FcgType.BOOLEAN;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.BOOLEAN, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (ByteType.s_byteType))
            {
                type = FcgType.BYTE;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.BOOLEAN, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (CharType.s_charType))
            {
                type = FcgType.CHAR;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.BOOLEAN, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (CharType.s_charType.getStreamType ()))
            {
                // The result is declared without a value and assigned in both arms. The stream
                // holds the characters of "true" or "false" depending on the boolean.
                type = FcgArrayType.CHAR_ARRAY;
                FcgVariable trueOrFalseVariable = listing.defineVar (null, type, copyVariableName, false);
                listing.loadVar (variable);
                listing.beginIf ();
                   listing.loadLiteral ("true");
                   listing.convertExpr (FcgType.STRING, FcgArrayType.CHAR_ARRAY);
                   listing.storeVarStmt (trueOrFalseVariable);
                listing.beginElse ();
                   listing.loadLiteral ("false");
                   listing.convertExpr (FcgType.STRING, FcgArrayType.CHAR_ARRAY);
                   listing.storeVarStmt (trueOrFalseVariable);
                listing.endIf ();
            }
            else if (targetType.equals (DoubleType.s_doubleType))
            {
                type = FcgType.DOUBLE;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.BOOLEAN, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (FloatType.s_floatType))
            {
                type = FcgType.FLOAT;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.BOOLEAN, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (IntType.s_intType))
            {
                type = FcgType.INT;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.BOOLEAN, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (LongType.s_longType))
            {
                type = FcgType.LONG;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.BOOLEAN, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (ShortType.s_shortType))
            {
                type = FcgType.SHORT;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.BOOLEAN, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (SAXEventsLibrary.getSAXEventStream ()))
            {
                // createOneElementSAXEventArray is given copyVariableName, and its result becomes
                // type, so the final load pushes the whole array. Only element 0 is filled in
                // below.
                FcgClassReferenceType fcgSaxEventType = getSAXEventType (fcgCodeGen);
                type = createOneElementSAXEventArray (listing, copyVariableName, fcgSaxEventType);

                // Turn the boolean value into a SAXEvent.
                listing.loadVar (variable);
                // The if consumes the boolean on the stack. Each arm stores the literal true or
                // false, as a char array, into the text field of element 0.
                listing.beginIf ();
                    listing.loadVar (copyVariableName, type);
                    listing.loadLiteral (0);
                    listing.loadArrayElement (fcgSaxEventType);
                    listing.loadLiteral ("true");
                    listing.convertExpr (FcgType.STRING, FcgArrayType.CHAR_ARRAY);
                    // The field name is built as "m_" plus the safe names of addText and text.
                    // Every SAX event branch builds the same string, so any change to this naming
                    // has to be made in all of them together.
                    listing.storeInstanceField (fcgSaxEventType, "m_" + fcgCodeGen.getSafeName ( "addText" ) + "_" + fcgCodeGen.getSafeName ("text"), FcgArrayType.CHAR_ARRAY);
                listing.beginElse ();
                    listing.loadVar (copyVariableName, type);
                    listing.loadLiteral (0);
                    listing.loadArrayElement (fcgSaxEventType);
                    listing.loadLiteral ("false");
                    listing.convertExpr (FcgType.STRING, FcgArrayType.CHAR_ARRAY);
                    listing.storeInstanceField (fcgSaxEventType, "m_" + fcgCodeGen.getSafeName ( "addText" ) + "_" +  fcgCodeGen.getSafeName ("text"), FcgArrayType.CHAR_ARRAY);
                listing.endIf ();
            }
        }
        else if (sourceType.equals (ByteType.s_byteType))
        {
            if (targetType.equals (DecimalType.s_decimalType))
            {
            }
            else if (targetType.equals (BooleanType.s_booleanType))
            {
                type = FcgType.BOOLEAN;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.BYTE, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (ByteType.s_byteType))
            {
            }
            else if (targetType.equals (CharType.s_charType))
            {
                type = FcgType.CHAR;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.BYTE, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (CharType.s_charType.getStreamType ()))
            {
            }
            else if (targetType.equals (DoubleType.s_doubleType))
            {
                type = FcgType.DOUBLE;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.BYTE, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (FloatType.s_floatType))
            {
                type = FcgType.FLOAT;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.BYTE, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (IntType.s_intType))
            {
                type = FcgType.INT;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.BYTE, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (LongType.s_longType))
            {
                type = FcgType.INT;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.BYTE, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (ShortType.s_shortType))
            {
                type = FcgType.SHORT;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.BYTE, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
        }
        else if (sourceType.equals (CharType.s_charType))
        {
            if (targetType.equals (DecimalType.s_decimalType))
            {
            }
            else if (targetType.equals (BooleanType.s_booleanType))
            {
                type = FcgType.BOOLEAN;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.CHAR, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (ByteType.s_byteType))
            {
                type = FcgType.BYTE;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.CHAR, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (CharType.s_charType))
            {
                type = FcgType.CHAR;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.CHAR, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (CharType.s_charType.getStreamType ()))
            {
            }
            else if (targetType.equals (DoubleType.s_doubleType))
            {
                type = FcgType.DOUBLE;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.CHAR, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (FloatType.s_floatType))
            {
                type = FcgType.FLOAT;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.CHAR, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (IntType.s_intType))
            {
                type = FcgType.INT;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.CHAR, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (LongType.s_longType))
            {
                type = FcgType.LONG;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.CHAR, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (ShortType.s_shortType))
            {
                type = FcgType.SHORT;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.CHAR, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
        }
        else if (sourceType.equals (CharType.s_charType.getStreamType ()))
        {
            if (targetType.equals (DecimalType.s_decimalType))
            {
            }
            else if (targetType.equals (DecimalType.s_decimalType))
            {
                type = FcgType.BIG_DECIMAL;
                listing.loadVar (variable);
                listing.invokeClassMethod (rti, "stringToDecimal", FcgType.BIG_DECIMAL, 1);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (BooleanType.s_booleanType))
            {
                // A char stream is true when its length is greater than zero, whatever characters
                // it holds. The five characters of "false" give 5 > 0, so true; a zero-length
                // array gives false.
                type = FcgType.BOOLEAN;
                listing.loadVar (variable);
                listing.unaryOperationExpr (FcgInstructionList.OP_UNARY_LENGTH);
                listing.loadLiteral (0);
                listing.binaryOperationExpr (FcgInstructionList.OP_COMPARE_GT);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (ByteType.s_byteType)
                     || targetType.equals (CharType.s_charType)
                     || targetType.equals (CharType.s_charType.getStreamType ()))
            {
            }
            else if (targetType.equals (DoubleType.s_doubleType))
            {
                type = FcgType.DOUBLE;
                listing.loadVar (variable);
                // Parsing the characters is left to the RuntimeLibrary helpers stringToDouble,
                // stringToFloat and stringToInt. What happens with text that is not a number is
                // decided there.
                listing.invokeClassMethod (rti, "stringToDouble", FcgType.DOUBLE, 1);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (FloatType.s_floatType))
            {
                type = FcgType.FLOAT;
                listing.loadVar (variable);
                listing.invokeClassMethod (rti, "stringToFloat", FcgType.FLOAT, 1);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (IntType.s_intType))
            {
                type = FcgType.INT;
                listing.loadVar (variable);
                listing.invokeClassMethod (rti, "stringToInt", FcgType.INT, 1);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (LongType.s_longType)
                     || targetType.equals (LongType.s_longType)
                     || targetType.equals (ShortType.s_shortType))
            {
            }
            else if (targetType.equals (SAXEventsLibrary.getSAXEventStream ()))
            {
                FcgClassReferenceType fcgSaxEventType = getSAXEventType (fcgCodeGen);
                type = createOneElementSAXEventArray (listing, copyVariableName, fcgSaxEventType);

                listing.loadVar (copyVariableName, type);
                listing.loadLiteral (0);
                listing.loadArrayElement (fcgSaxEventType);
                // The source characters become the text of element 0 directly, without any
                // conversion step.
                listing.loadVar (variable);
                listing.storeInstanceField( fcgSaxEventType,
                                           "m_" + fcgCodeGen.getSafeName ( "addText" ) + "_" +  fcgCodeGen.getSafeName ("text"),
                                           FcgArrayType.CHAR_ARRAY);
            }
			else if ( targetType.equals(CursorType.s_cursorType) ) {
				// a string cannot be turned into a node set: the generated code always throws
				listing.loadLiteral(true);
				// The throw is wrapped in an if on a constant true so that the statements emitted
				// after it still follow a branch that can fall through. An unconditional throw
				// followed by more code would leave that code unreachable.
				listing.beginIf();
					listing.loadLiteral("Cannot convert a String to a NodeSet");
					listing.createObjectExpr(FcgType.RUNTIME_EXCEPTION,1);
					listing.throwObject();
				listing.endIf();

				//just dummy values to keep the fcg happy
				type = CursorType.s_cursorType.getFCGType(fcgCodeGen);
				listing.loadNull();
				// copyVariableName must still be defined here, because the shared load at the end
				// of the method reads it on every path that gets that far.
				listing.defineVar (null, type, copyVariableName, true);
			}
        }
        else if (sourceType.equals (DoubleType.s_doubleType))
        {
            if (targetType.equals (DecimalType.s_decimalType))
            {
            }
            else if (targetType.equals (DecimalType.s_decimalType))
            {
                type = FcgType.BIG_DECIMAL;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.DOUBLE, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (BooleanType.s_booleanType))
            {
                type = FcgType.BOOLEAN;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.DOUBLE, FcgType.BOOLEAN);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (ByteType.s_byteType))
            {
                type = FcgType.BYTE;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.DOUBLE, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (CharType.s_charType))
            {
                type = FcgType.CHAR;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.DOUBLE, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (CharType.s_charType.getStreamType ()))
            {
                type = FcgArrayType.CHAR_ARRAY;
                listing.loadVar (variable);
                listing.invokeClassMethod (rti, "doubleToCharArray10", FcgArrayType.CHAR_ARRAY, 1);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (DoubleType.s_doubleType))
            {
                type = FcgType.DOUBLE;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.DOUBLE, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (FloatType.s_floatType))
            {
                type = FcgType.FLOAT;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.DOUBLE, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (IntType.s_intType))
            {
                type = FcgType.INT;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.DOUBLE, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (LongType.s_longType))
            {
                type = FcgType.LONG;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.DOUBLE, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (ShortType.s_shortType))
            {
                type = FcgType.SHORT;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.DOUBLE, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (SAXEventsLibrary.getSAXEventStream ()))
            {
                FcgClassReferenceType fcgSaxEventType = getSAXEventType (fcgCodeGen);
                type = createOneElementSAXEventArray (listing, copyVariableName, fcgSaxEventType);

                listing.loadVar (copyVariableName, type);
                listing.loadLiteral (0);
                listing.loadArrayElement (fcgSaxEventType);
                listing.loadVar (variable);
                // The double is first turned into characters by doubleToCharArray10 and then
                // stored as the text of element 0.
                listing.invokeClassMethod (rti, "doubleToCharArray10", FcgArrayType.CHAR_ARRAY, 1);
                listing.storeInstanceField( fcgSaxEventType,
                                            "m_" + fcgCodeGen.getSafeName ( "addText" ) + "_" +  fcgCodeGen.getSafeName ("text"),
                                            FcgArrayType.CHAR_ARRAY);
            }
        }
        else if (sourceType.equals (FloatType.s_floatType))
        {
            if (targetType.equals (DecimalType.s_decimalType))
            {
                type = FcgType.BIG_DECIMAL;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.FLOAT, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (DecimalType.s_decimalType))
            {
                type = FcgType.BIG_DECIMAL;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.FLOAT, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (BooleanType.s_booleanType))
            {
                type = FcgType.BOOLEAN;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.FLOAT, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (ByteType.s_byteType))
            {
                type = FcgType.BYTE;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.FLOAT, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (CharType.s_charType))
            {
                type = FcgType.CHAR;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.FLOAT, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (CharType.s_charType.getStreamType ()))
            {
                type = FcgArrayType.CHAR_ARRAY;
                listing.loadVar (variable);
                listing.invokeClassMethod (fcgCodeGen.getClassReferenceType (RuntimeLibrary.class.getName ()), "floatToCharArray10", FcgArrayType.CHAR_ARRAY, 1);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (DoubleType.s_doubleType))
            {
                type = FcgType.DOUBLE;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.FLOAT, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (FloatType.s_floatType))
            {
                type = FcgType.FLOAT;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.SHORT, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (IntType.s_intType))
            {
                type = FcgType.INT;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.FLOAT, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (LongType.s_longType))
            {
                type = FcgType.LONG;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.FLOAT, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (ShortType.s_shortType))
            {
                type = FcgType.SHORT;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.FLOAT, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
        }
        else if (sourceType.equals (IntType.s_intType))
        {
            if (targetType.equals (DecimalType.s_decimalType))
            {
            }
            else if (targetType.equals (DecimalType.s_decimalType))
            {
                type = FcgType.BIG_DECIMAL;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.INT, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (BooleanType.s_booleanType))
            {
                type = FcgType.BOOLEAN;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.INT, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (ByteType.s_byteType))
            {
                type = FcgType.BYTE;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.INT, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (CharType.s_charType))
            {
                type = FcgType.CHAR;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.INT, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (CharType.s_charType.getStreamType ()))
            {
                type = FcgArrayType.CHAR_ARRAY;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.INT, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (DoubleType.s_doubleType))
            {
                type = FcgType.DOUBLE;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.INT, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (FloatType.s_floatType))
            {
                type = FcgType.FLOAT;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.INT, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (IntType.s_intType))
            {
            }
            else if (targetType.equals (LongType.s_longType))
            {
                type = FcgType.LONG;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.INT, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (ShortType.s_shortType))
            {
                type = FcgType.SHORT;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.INT, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (SAXEventsLibrary.getSAXEventStream ()))
            {
                FcgClassReferenceType fcgSaxEventType = getSAXEventType (fcgCodeGen);
                type = createOneElementSAXEventArray (listing, copyVariableName, fcgSaxEventType);

                listing.loadVar (copyVariableName, type);
                listing.loadLiteral (0);
                listing.loadArrayElement (fcgSaxEventType);
                listing.loadVar (variable);
                listing.binaryOperationExpr (FcgInstructionList.OP_UNARY_TO_CHAR_ARRAY);
                listing.storeInstanceField( fcgSaxEventType,
                                             "m_" + fcgCodeGen.getSafeName ("addText") +
                                             "_" +  fcgCodeGen.getSafeName ("text"),
                                             FcgArrayType.CHAR_ARRAY);
            }
        }
        else if (sourceType.equals (LongType.s_longType))
        {
            if (targetType.equals (DecimalType.s_decimalType)
                || targetType.equals (DecimalType.s_decimalType))
            {
            }
            else if (targetType.equals (BooleanType.s_booleanType))
            {
                type = FcgType.BOOLEAN;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.LONG, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (ByteType.s_byteType))
            {
                type = FcgType.BYTE;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.LONG, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (CharType.s_charType))
            {
                type = FcgType.CHAR;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.LONG, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (CharType.s_charType.getStreamType ()))
            {
            }
            else if (targetType.equals (DoubleType.s_doubleType))
            {
                type = FcgType.DOUBLE;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.LONG, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (FloatType.s_floatType))
            {
                type = FcgType.FLOAT;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.LONG, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (IntType.s_intType))
            {
                type = FcgType.INT;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.LONG, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (LongType.s_longType))
            {
                type = FcgType.LONG;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.LONG, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (ShortType.s_shortType))
            {
                type = FcgType.SHORT;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.LONG, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
        }
        else if (sourceType.equals (ShortType.s_shortType))
        {
            if (targetType.equals (DecimalType.s_decimalType)
                || targetType.equals (DecimalType.s_decimalType))
            {
            }
            else if (targetType.equals (BooleanType.s_booleanType))
            {
                type = FcgType.BOOLEAN;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.SHORT, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (ByteType.s_byteType))
            {
                type = FcgType.BYTE;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.SHORT, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (CharType.s_charType))
            {
                type = FcgType.CHAR;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.SHORT, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (CharType.s_charType.getStreamType ()))
            {
            }
            else if (targetType.equals (DoubleType.s_doubleType))
            {
                type = FcgType.DOUBLE;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.SHORT, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (FloatType.s_floatType))
            {
                type = FcgType.FLOAT;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.SHORT, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (IntType.s_intType))
            {
                type = FcgType.INT;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.SHORT, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (LongType.s_longType))
            {
                type = FcgType.LONG;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.SHORT, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (ShortType.s_shortType))
            {
                type = FcgType.SHORT;
                listing.loadVar (variable);
                listing.convertExpr (FcgType.SHORT, type);
                listing.defineVar (null, type, copyVariableName, true);
            }
        }
	else if (sourceType.equals (CursorType.s_cursorType))
	{
	    fcgCodeGen.getClassReferenceType (RuntimeLibrary.class.getName ());
	    if (targetType.equals (CharType.s_charType.getStreamType ()))
	    {
		type = FcgArrayType.CHAR_ARRAY;
		FcgVariable cursorVariable = listing.defineVar (null, type, copyVariableName, false);
		listing.loadVar (variable);
		// An empty cursor maps to the shared s_emptyCharStream array. Otherwise the string from
		// getStringValueX is converted to a char array. The variable is declared unassigned and
		// set in both arms.
		listing.invokeInterfaceMethod (FcgType.XDMCURSOR, "isEmpty", FcgType.BOOLEAN, 0);
		listing.beginIf ();
		listing.loadClassField (rti, "s_emptyCharStream", FcgArrayType.CHAR_ARRAY);
		listing.storeVarStmt (cursorVariable);
		listing.beginElse ();
		listing.loadVar (variable);
		listing.invokeInterfaceMethod (FcgType.XDMCURSOR, "getStringValueX", FcgType.STRING, 0);
		listing.convertExpr (FcgType.STRING, FcgArrayType.CHAR_ARRAY);
		listing.storeVarStmt (cursorVariable);
		listing.endIf ();
	    }
	    else if (targetType.equals (DoubleType.s_doubleType))
	    {
		type = FcgType.DOUBLE;
		listing.loadVar (variable);
		listing.invokeClassMethod (rti, "cursorToDouble", FcgType.DOUBLE, 1);
		listing.defineVar (null, type, copyVariableName, true);
	    }
	    else if (targetType.equals (FloatType.s_floatType))
	    {
		type = FcgType.FLOAT;
		listing.loadVar (variable);
		listing.invokeClassMethod (rti, "cursorToFloat", FcgType.FLOAT, 1);
		listing.defineVar (null, type, copyVariableName, true);
	    }
	    else if (targetType.equals (IntType.s_intType))
	    {
		type = FcgType.INT;
		listing.loadVar (variable);
		listing.invokeClassMethod (rti, "cursorToInt", FcgType.INT, 1);
		listing.defineVar (null, type, copyVariableName, true);
	    }
	    else if (targetType.equals (BooleanType.s_booleanType))
	    {
		// Only emptiness is tested: an empty cursor gives false and any non-empty one gives true,
		// without looking at node values. The variable is declared without a value and assigned in
		// both arms.
		type = FcgType.BOOLEAN;
		FcgVariable cursorVariable = listing.defineVar (null, type, copyVariableName, false);
		listing.loadVar (variable);
		listing.invokeInterfaceMethod (FcgType.XDMCURSOR, "isEmpty", FcgType.BOOLEAN, 0);
		listing.beginIf ();
                listing.loadLiteral (false);
		listing.storeVarStmt (cursorVariable);
		listing.beginElse ();
		listing.loadLiteral (true);
		listing.storeVarStmt (cursorVariable);
		listing.endIf ();
	    }
	    else if (targetType.equals (SAXEventsLibrary.getSAXEventStream ()))
	    {
		FcgClassReferenceType fcgSaxEventType = getSAXEventType (fcgCodeGen);
		type = createOneElementSAXEventArray (listing, copyVariableName, fcgSaxEventType);

		listing.loadVar (copyVariableName, type);
		listing.loadVar (copyVariableName, type);
		listing.loadLiteral (0);
		listing.loadArrayElement (fcgSaxEventType);
		listing.loadVar (variable);
		listing.invokeInterfaceMethod (FcgType.XDMCURSOR, "isEmpty", FcgType.BOOLEAN, 0);
		listing.beginIf ();
		    listing.loadVar (copyVariableName, type);
		    listing.loadLiteral (0);
		    listing.loadArrayElement (fcgSaxEventType);
		    listing.loadClassField (rti, "s_emptyCharStream", FcgArrayType.CHAR_ARRAY);
		    listing.storeInstanceField( fcgSaxEventType,
						"m_" + fcgCodeGen.getSafeName ("addText") +
						"_" +  fcgCodeGen.getSafeName ("text"),
						FcgArrayType.CHAR_ARRAY);
		listing.beginElse ();
		    listing.loadVar (copyVariableName, type);
		    listing.loadLiteral (0);
		    listing.loadArrayElement (fcgSaxEventType);
		    listing.loadVar (variable);
                    listing.invokeInterfaceMethod (FcgType.XDMCURSOR, "getStringValueX", FcgType.STRING, 0);
		    listing.convertExpr (FcgType.STRING, FcgArrayType.CHAR_ARRAY);
		    listing.storeInstanceField (fcgSaxEventType,
						"m_" + fcgCodeGen.getSafeName ("addText") + "_" +
						fcgCodeGen.getSafeName ("text"),
						FcgArrayType.CHAR_ARRAY);

		listing.endIf ();

		listing.invokeClassMethod( rti, "doubleToCharArray10", FcgArrayType.CHAR_ARRAY, 1);
		listing.storeInstanceField( fcgSaxEventType,
					    "m_" + fcgCodeGen.getSafeName ("addText") +
					    "_" +  fcgCodeGen.getSafeName ("text"),
					    FcgArrayType.CHAR_ARRAY);
	    }
	    else if (targetType.equals (DecimalType.s_decimalType))
	    {
		type = FcgType.BIG_DECIMAL;
		listing.loadVar (variable);
		listing.invokeClassMethod (rti, "cursorToDecimal", FcgType.INT, 1);
		listing.defineVar (null, type, copyVariableName, true);
	    }
	}
        else if (sourceType.equals (SAXEventsLibrary.getSAXEventStream ()))
        {
            if (targetType.equals (BooleanType.s_booleanType))
            {
                // The event stream itself is never read. Coercing it to boolean always yields
                // true, however many events it holds.
                type = FcgType.BOOLEAN;
                listing.loadLiteral (true);
                listing.defineVar (null, type, copyVariableName, true);
            }
            else if (targetType.equals (CharType.s_charType.getStreamType ())
                     || !targetType.equals (IntType.s_intType))
            {
            }
        }
        else if (sourceType.equals (CoerceInstruction.s_ftdRefType))
        {
            if (targetType.equals (SAXEventsLibrary.getSAXEventStream ()))
            {
            }
            else if (targetType.equals (CharType.s_charType.getStreamType ()))
            {
            }
            if (sourceType.equals (QNameType.s_qnameType))
            {
            }
        }

        // type still null means no branch produced a result for this source and target pair,
        // including pairs whose branch is left empty. Generation does not fail: a warning is
        // logged and a null Object local is defined under copyVariableName, so the caller receives
        // FcgType.OBJECT and a null value at run time.
        if (type == null)
        {
            s_logger.warn ("coersion from " + sourceType + " to " + targetType + " not supported for " + instruction);
            type = FcgType.OBJECT;
            listing.loadNull ();
            listing.defineVar (null, FcgType.OBJECT, copyVariableName, true);
        }


		// Every path that reaches this point must have defined a local named copyVariableName
		// whose type matches type. This load pushes the coerced value for the caller, and the
		// returned FcgType tells the caller what now sits on the stack.
		listing.loadVar( copyVariableName, type );
        return type;
    }
}
