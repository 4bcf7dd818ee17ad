package com.ibm.xtq.xslt.xylem.instructions;

import com.ibm.xtq.xml.xdm.ref.XDMCursorNodeIterator;
import com.ibm.xtq.xml.xdm.ref.XDMCursorNodeList;
import com.ibm.xtq.xslt.runtime.BasisLibrary;
import com.ibm.xtq.xslt.runtime.RuntimeLibrary;
import com.ibm.xtq.xslt.runtime.extensions.XSLTObjectType;
import com.ibm.xtq.xslt.translator.StaticError;
import com.ibm.xtq.xslt.xylem.optimizers.VariableDefinitionOptimizer;
import com.ibm.xtq.xslt.xylem.types.CursorType;
import com.ibm.xtq.xslt.xylem.types.QNameType;
import com.ibm.xtq.xslt.xylem.types.SAXEventsLibrary;
import com.ibm.xylem.Function;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.Type;
import com.ibm.xylem.TypeEnvironment;
import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.IStreamOptimizationInstruction;
import com.ibm.xylem.instructions.UnaryPrimopInstruction;
import com.ibm.xylem.types.BooleanType;
import com.ibm.xylem.types.ByteType;
import com.ibm.xylem.types.CharType;
import com.ibm.xylem.types.DecimalType;
import com.ibm.xylem.types.DoubleType;
import com.ibm.xylem.types.FloatType;
import com.ibm.xylem.types.INumericalType;
import com.ibm.xylem.types.IPrimitiveType;
import com.ibm.xylem.types.IntType;
import com.ibm.xylem.types.JavaObjectType;
import com.ibm.xylem.types.LongType;
import com.ibm.xylem.types.NamedType;
import com.ibm.xylem.types.ShortType;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A unary primitive instruction that converts its operand's value to a target type.
 * generateCoersion emits the Java code for each supported source and target pair.
 */
public class CoerceInstruction extends UnaryPrimopInstruction
    implements
      IStreamOptimizationInstruction
{
  /**
   * This type is matched with equals against the source type to select the FTD conversions below.
   */
  private final static Type s_ftdRefType = new NamedType("FTD");

  /**
   * Emits the code that converts the value of the instruction to the given type
   * and returns the expression or variable name that holds the converted value.
   */
  public static String generateCoersion(DataFlowCodeGenerationHelper helper, Instruction instruction, Type type, CodeGenerationTracker tracker)
  {
	TypeEnvironment env = tracker.m_typeEnvironment;
    Type fromType = instruction.getType(env, tracker.m_bindingEnvironment).resolveType(env);
    // An operand whose type cannot be resolved is a compile-time error, reported with the
    // instruction and its unresolved type.
    if (fromType == null)
      throw new StaticError("ERR_SYSTEM", "" + instruction + " (" + instruction.getType(env, tracker.m_bindingEnvironment) + ")");
    Type toType = type.resolveType(tracker.m_typeEnvironment);
    // This check must come before the operand is generated. Otherwise the operand's code would be
    // emitted twice, once here and once at the next line. When no conversion is needed, the
    // operand expression is returned as is and no new local is declared.
    if (conversionUnnecessary(instruction, type, tracker)) return tracker.generateConventionally(instruction, helper);
    String fromExpression = tracker.generateConventionally(instruction, helper);
    String toExpression = helper.generateNewLocalVariableName();
    // A fresh marker is built on every call and matched against the source type with equals.
    Type parameterMarkerType = new NamedType("parameterType");
    // The chain below is first-match, so specific pairs must stay above the generic ones further
    // down (primitive numeric cast, primitive to boolean). For example, a float NaN reaching the
    // generic "!= 0" test would give true, because NaN != 0 holds; the float and double branches
    // give false for NaN. A Java-object target is caught here before any source-type branch, even
    // when the source is an XSLT object.
    if (toType instanceof JavaObjectType)
    {
	  // The Java object is extracted with the target class and then cast to the target's
	  // implementation name.
	  if (fromType.equals(XSLTObjectType.s_xsltObjectType))
	  {
		// Get the java object out of XSLTObject and cast it to toType.
		String name = toType.getImplementationName(helper);
		helper.appendAssignment(
			toExpression,
			toType,
			"(" + name + ")" + fromExpression + ".getJavaObject(" + name + ".class)",
			tracker
		);
	  }
	  else if (fromType instanceof JavaObjectType)
	  {
		// Do nothing, since all we do is change the type.
		return fromExpression;
	  }
	  else
	  {
		Class toJavaType = toType.getJavaType();
		// A null char array becomes the empty string instead of failing in the String constructor.
		if (fromType.equals(CharType.s_charType.getStreamType()))
		{
		  // A null char array becomes the empty string.
		  helper.appendAssignment(toExpression, toType, fromExpression + " == null ? " + "\"\" : new String(" + fromExpression + ")", tracker);
		}
		else if (fromType.equals(CursorType.s_cursorType))
		{
		  // Each Java DOM view wraps a clone of the cursor, so the source cursor itself is never
		  // handed out. A Node target gets a single node, NodeList gets a list, and any other Java
		  // type gets an iterator.
		  if (toJavaType == Node.class)
		    helper.appendAssignment(toExpression, toType, fromExpression + ".cloneXDMCursor().getNode()", tracker);
		  else if (toJavaType == NodeList.class)
			helper.appendAssignment(toExpression, toType, "new " + XDMCursorNodeList.class.getName() + "(" + fromExpression + ".cloneXDMCursor())", tracker);
		  else
		    helper.appendAssignment(toExpression, toType, "new " + XDMCursorNodeIterator.class.getName() + "(" + fromExpression + ".cloneXDMCursor())", tracker);
		}
		else if (fromType.equals(SAXEventsLibrary.getSAXEventStream()))
		{
			// The event stream is first turned into a cursor-like value. It is then wrapped for
			// the same three Java targets as the cursor case.
			String tempToExpression = convertSAXEvents(fromExpression, helper, tracker);
			if (toJavaType == Node.class)
				helper.appendAssignment(toExpression, toType, tempToExpression + ".getNode()", tracker);
			else if (toJavaType == NodeList.class)
				helper.appendAssignment(toExpression, toType, "new " + XDMCursorNodeList.class.getName() + "(" + tempToExpression + ")", tracker);
			else
				helper.appendAssignment(toExpression, toType, "new " + XDMCursorNodeIterator.class.getName() + "(" + tempToExpression + ")", tracker);
		}
		else if (fromType.equals(BooleanType.s_booleanType) && (toJavaType == Boolean.class || toJavaType == Object.class))
		  helper.appendAssignment(toExpression, toType, "new " + Boolean.class.getName() + "(" + fromExpression + ")", tracker);
		else if (fromType instanceof INumericalType && (toJavaType == Double.class || toJavaType == Number.class || toJavaType == Object.class))
		  helper.appendAssignment(toExpression, toType, "new " + Double.class.getName() + "(" + fromExpression + ")", tracker);
		else
		  return fromExpression;
	  }
	}
	else if (fromType.equals(FloatType.s_floatType) && (toType.equals(BooleanType.s_booleanType)))
	  helper.appendAssignment(toExpression, toType, "(" + fromExpression + " != 0) && !Float.isNaN(" + fromExpression + ")", tracker);
    else if (fromType.equals(FloatType.s_floatType) && (toType.equals(DecimalType.s_decimalType)))
      helper.appendAssignment(toExpression, toType, "new java.math.BigDecimal(" + fromExpression + ")", tracker);
    else if (fromType.equals(FloatType.s_floatType) && (toType.equals(CharType.s_charType.getStreamType())))
    {
      // The float is formatted by floatToCharArray10 rather than by Java's own float-to-string.
      helper.appendAssignment(toExpression, CharType.s_charType.getStreamType(), RuntimeLibrary.class.getName() + ".floatToCharArray10(" + fromExpression + ")", tracker);
    }
    else if (fromType.equals(BooleanType.s_booleanType) && (toType instanceof IPrimitiveType))
      helper.appendAssignment(toExpression, toType, fromExpression + " ? 1 : 0", tracker);
    else if (fromType.equals(BooleanType.s_booleanType) && (toType.equals(CharType.s_charType.getStreamType())))
      helper.appendAssignment(toExpression, CharType.s_charType.getStreamType(), fromExpression + " ? new char[] { 't', 'r', 'u', 'e' } : new char[] { 'f', 'a', 'l', 's', 'e' }", tracker);
    else if (fromType.equals(BooleanType.s_booleanType) && toType.equals(SAXEventsLibrary.getSAXEventStream()))
    {
      // The value becomes a one-element event array whose only field filled in is m_addText_text.
      // Every value-to-event-stream branch in this method builds this same shape.
      helper.appendAssignment(toExpression, SAXEventsLibrary.getSAXEventStream(), "new " + helper.getClassName() + ".SAXEvent[] { new " + helper.getClassName() + ".SAXEvent(5) }", tracker);
      // The boolean is rendered as the text "true" or "false".
      helper.append(toExpression + "[0].m_addText_text = " + fromExpression + " ? new char[] { 't', 'r', 'u', 'e' } : new char[] { 'f', 'a', 'l', 's', 'e' };\n");
    }
    else if (fromType.equals(DecimalType.s_decimalType) && (toType.equals(IntType.s_intType)))
      helper.appendAssignment(toExpression, toType, fromExpression + ".intValue()", tracker);
    else if (fromType.equals(DecimalType.s_decimalType) && (toType.equals(FloatType.s_floatType)))
      helper.appendAssignment(toExpression, toType, fromExpression + ".floatValue()", tracker);
    else if (fromType.equals(DecimalType.s_decimalType) && (toType.equals(DoubleType.s_doubleType)))
      helper.appendAssignment(toExpression, toType, fromExpression + ".doubleValue()", tracker);
    else if (fromType.equals(DecimalType.s_decimalType) && (toType.equals(CharType.s_charType.getStreamType())))
    {
      helper.appendAssignment(toExpression, CharType.s_charType.getStreamType(), RuntimeLibrary.class.getName() + ".decimalToCharArray10(" + fromExpression + ")", tracker);
    }
    else if (fromType.equals(DoubleType.s_doubleType) && (toType.equals(DecimalType.s_decimalType)))
      helper.appendAssignment(toExpression, toType, "new java.math.BigDecimal(" + fromExpression + ")", tracker);
    else if (fromType.equals(DoubleType.s_doubleType) && (toType.equals(CharType.s_charType.getStreamType())))
    {
      helper.appendAssignment(toExpression, CharType.s_charType.getStreamType(), RuntimeLibrary.class.getName() + ".doubleToCharArray10(" + fromExpression + ")", tracker);
    }
    else if (fromType.equals(DoubleType.s_doubleType) && (toType.equals(SAXEventsLibrary.getSAXEventStream())))
    {
      helper.appendAssignment(toExpression, SAXEventsLibrary.getSAXEventStream(), "new " + helper.getClassName() + ".SAXEvent[] { new " + helper.getClassName() + ".SAXEvent(5) }", tracker);
      helper.append(toExpression + "[0].m_addText_text = " + RuntimeLibrary.class.getName() + ".doubleToCharArray10(" + fromExpression + ");\n");
    }
    else if (fromType.equals(DoubleType.s_doubleType) && (toType.equals(BooleanType.s_booleanType)))
      helper.appendAssignment(toExpression, toType, "(" + fromExpression + " != 0) && !Double.isNaN(" + fromExpression + ")", tracker);
    else if (fromType.equals(IntType.s_intType) && (toType.equals(DecimalType.s_decimalType)))
      helper.appendAssignment(toExpression, toType, "java.math.BigDecimal.valueOf(" + fromExpression + ")", tracker);
    else if (fromType.equals(IntType.s_intType) && (toType.equals(SAXEventsLibrary.getSAXEventStream())))
    {
      helper.appendAssignment(toExpression, SAXEventsLibrary.getSAXEventStream(), "new " + helper.getClassName() + ".SAXEvent[] { new " + helper.getClassName() + ".SAXEvent(5) }", tracker);
      helper.append(toExpression + "[0].m_addText_text = Integer.toString(" + fromExpression + ").toCharArray();\n");
    }
    else if (fromType.equals(IntType.s_intType) && (toType.equals(CharType.s_charType.getStreamType())))
      helper.appendAssignment(toExpression, CharType.s_charType.getStreamType(), "Integer.toString(" + fromExpression + ").toCharArray()", tracker);
    else if (fromType.equals(CharType.s_charType.getStreamType()) && toType.equals(CharType.s_charType))
    {
      // An empty char stream yields (char)0 instead of indexing element 0, which would throw.
      // Otherwise only the first character is kept.
      helper.appendAssignment(toExpression, toType, fromExpression + ".length == 0 ? (char)0 : " + fromExpression + "[0]", tracker);
    }
    else if (fromType.equals(CharType.s_charType.getStreamType()) && toType.equals(CursorType.s_cursorType))
    {
      // The throw is wrapped in "if (true)" so the generated statements after it are not an
      // unreachable-statement compile error in Java. The null assignment still declares
      // toExpression for any code that uses it.
      helper.append("if (true) throw new com.ibm.xtq.xslt.runtime.RuntimeError(com.ibm.xtq.xslt.runtime.res.RuntimeMessageConstants.ERR_CONVERT_STRING_NODES, null);\n");
      helper.appendAssignment(toExpression, toType, "null", tracker);
    }
    else if (fromType.equals(CharType.s_charType.getStreamType()) && toType.equals(SAXEventsLibrary.getSAXEventStream()))
    {
      helper.appendAssignment(toExpression, SAXEventsLibrary.getSAXEventStream(), "new " + helper.getClassName() + ".SAXEvent[] { new " + helper.getClassName() + ".SAXEvent(5) }", tracker);
      helper.append(toExpression + "[0].m_addText_text = " + fromExpression + ";\n");
    }
    else if (fromType.equals(CharType.s_charType.getStreamType()) && toType.equals(DoubleType.s_doubleType))
    {
      // The result is declared before the try and assigned in both the try and the catch, so it is
      // definitely assigned afterwards. Text that does not parse, for example "abc" or an empty
      // array, becomes NaN.
      helper.append(toType + " " + toExpression + ";\n" + "try {\n");
      helper.append(toExpression + " = Double.parseDouble(new String(" + fromExpression + "));\n");
      helper.append("} catch (NumberFormatException nfe) { " + toExpression + " = Double.NaN; }\n");
    }
    else if (fromType.equals(CharType.s_charType.getStreamType()) && toType.equals(FloatType.s_floatType))
    {
      helper.append(toType + " " + toExpression + ";\n" + "try {\n");
      helper.append(toExpression + " = Float.parseFloat(new String(" + fromExpression + "));\n");
      helper.append("} catch (NumberFormatException nfe) { " + toExpression + " = Float.NaN; }\n");
    }
    else if (fromType.equals(CharType.s_charType.getStreamType()) && toType.equals(IntType.s_intType))
    {
      // Unlike the float and double cases, a string that does not parse as an int is not mapped to
      // a value. The generated code prints the stack trace and throws a RuntimeException.
      helper.append(toType + " " + toExpression + ";\n" + "try {\n");
      helper.append(toExpression + " = Integer.parseInt(new String(" + fromExpression + "));\n");
      helper.append("} catch (NumberFormatException nfe) { nfe.printStackTrace(); throw new RuntimeException(); }\n");
    }
    else if (fromType.equals(CharType.s_charType.getStreamType()) && toType.equals(DecimalType.s_decimalType))
    {
      String tempExpression = fromExpression;
      helper.append(toType + " " + toExpression + ";\n" + "try {\n");
      // String.valueOf on a char array gives a string of its characters, which BigDecimal then
      // parses. Unparsable text throws a RuntimeException.
      helper.append(toExpression + " = new java.math.BigDecimal(String.valueOf(" + tempExpression + "));\n");
      helper.append("} catch (NumberFormatException nfe) { throw new RuntimeException(); }\n");
    }
    else if (fromType.equals(CharType.s_charType.getStreamType()) && toType.equals(BooleanType.s_booleanType))
      helper.appendAssignment(toExpression, BooleanType.s_booleanType, fromExpression + ".length > 0", tracker);
    else if (fromType.equals(CursorType.s_cursorType) && toType.equals(CharType.s_charType.getStreamType()))
      helper.appendAssignment(toExpression, CharType.s_charType.getStreamType(), fromExpression + ".isEmpty() ? " + RuntimeLibrary.class.getName() + ".s_emptyCharStream : " + fromExpression + ".getStringValueX().toCharArray()", tracker);
    else if (fromType.equals(CursorType.s_cursorType) && toType.equals(FloatType.s_floatType))
    {
      // An empty cursor contributes "" rather than calling getStringValueX. The parse of "" then
      // fails and the catch supplies NaN.
      String tempString = helper.generateNewLocalVariableName();
      helper.append(toType + " " + toExpression + ";\n" + "try {\n");
      helper.appendAssignment(tempString, JavaObjectType.s_javaStringType, fromExpression + ".isEmpty() ? \"\" : " + fromExpression + ".getStringValueX()", tracker);
      helper.append(toExpression + " = Float.parseFloat(" + tempString + ");\n");
      helper.append("} catch (NumberFormatException nfe) { " + toExpression + " = Float.NaN; }\n");
    }
    else if (fromType.equals(CursorType.s_cursorType) && toType.equals(DoubleType.s_doubleType))
    {
      helper.append(toType + " " + toExpression + ";\n" + "try {\n");
      String tempString = helper.generateNewLocalVariableName();
      helper.appendAssignment(tempString, JavaObjectType.s_javaStringType, fromExpression + ".isEmpty() ? \"\" : " + fromExpression + ".getStringValueX()", tracker);
      helper.append(toExpression + " = Double.parseDouble(" + tempString + ");\n");
      helper.append("} catch (NumberFormatException nfe) { " + toExpression + " = Double.NaN; }\n");
    }
    else if (fromType.equals(CursorType.s_cursorType) && toType.equals(IntType.s_intType))
    {
      helper.append(toType + " " + toExpression + ";\n" + "try {\n");
      String tempString = helper.generateNewLocalVariableName();
      helper.appendAssignment(tempString, JavaObjectType.s_javaStringType, fromExpression + ".isEmpty() ? \"\" : " + fromExpression + ".getStringValueX()", tracker);
      helper.append(toExpression + " = Integer.parseInt(" + tempString + ");\n");
      // A cursor whose text does not parse as an int becomes 0. For example "12.5" gives 0,
      // because Integer.parseInt rejects a fractional part, and an empty cursor parses "" and also
      // gives 0.
      helper.append("} catch (NumberFormatException nfe) { " + toExpression + " = 0; }\n");
    }
    else if (fromType.equals(CursorType.s_cursorType) && toType.equals(CharType.s_charType))
    {
      helper.append(toType + " " + toExpression + ";\n" + "try {\n");
      String tempString = helper.generateNewLocalVariableName();
      helper.appendAssignment(tempString, JavaObjectType.s_javaStringType, fromExpression + ".isEmpty() ? \"\" : " + fromExpression + ".getStringValueX()", tracker);
      // The text is parsed as a double and then narrowed to a char. For example "65.9" gives 65.0
      // after truncation, which is 'A'. Unparsable text gives (char)0.
      helper.append(toExpression + " = (char)Double.parseDouble(" + tempString + ");\n");
      helper.append("} catch (NumberFormatException nfe) { " + toExpression + " = 0; }\n");
    }
    else if (fromType.equals(CursorType.s_cursorType) && toType.equals(DecimalType.s_decimalType))
    {
      String tempString = fromExpression;
      helper.append(toType + " " + toExpression + ";\n" + "try {\n");
      helper.append(toExpression + " = new java.math.BigDecimal(String.valueOf(" + tempString + "));\n");
      helper.append("} catch (NumberFormatException nfe) { throw new RuntimeException(); }\n");
    }
    else if (fromType.equals(CursorType.s_cursorType) && toType.equals(BooleanType.s_booleanType))
      helper.appendAssignment(toExpression, BooleanType.s_booleanType, "!(" + fromExpression + ").isEmpty()", tracker);
    else if (fromType.equals(s_ftdRefType) && toType.equals(SAXEventsLibrary.getSAXEventStream()))
    {
      String functionCall = VariableDefinitionOptimizer.getCoerceJavaFunctionName(helper);
      // When all generated methods are static, the instance is passed explicitly as __this__ ahead
      // of the real argument. The same prefix appears on every generated-function call in this
      // method.
      helper.appendAssignment(toExpression, SAXEventsLibrary.getSAXEventStream(), functionCall + "(" + (helper.getSettings().isMakeAllMethodsStatic() ? "__this__, " : "") + fromExpression + ")", tracker);
    }
    else if (fromType.equals(s_ftdRefType) && toType.equals(CharType.s_charType.getStreamType()))
    {
      // The value is converted in two steps: first to a SAX event stream through the coerce
      // function, then to text through the processSAXEvents-text function.
      String functionCall = VariableDefinitionOptimizer.getCoerceJavaFunctionName(helper);
      String tempVariableName = helper.generateNewLocalVariableName();
      helper.appendAssignment(tempVariableName, SAXEventsLibrary.getSAXEventStream(), functionCall + "(" + (helper.getSettings().isMakeAllMethodsStatic() ? "__this__, " : "") + fromExpression + ")", tracker);
      functionCall = Function.generateFunctionName(helper, "xslt1$processSAXEvents-text");
      helper.appendAssignment(toExpression, toType, helper.getClassName() + "." + functionCall + "(" + (helper.getSettings().isMakeAllMethodsStatic() ? "__this__, " : "") + tempVariableName + ")", tracker);
    }
    else if (fromType.equals(CursorType.s_cursorType) && toType.equals(SAXEventsLibrary.getSAXEventStream()))
    {
      // The cursor's string value is taken first, with an empty cursor yielding the shared empty
      // char stream, and then wrapped as a single text event.
      String tempVariableName = helper.generateNewLocalVariableName();
      helper.appendAssignment(tempVariableName, CharType.s_charType.getStreamType(), fromExpression + ".isEmpty() ? " + RuntimeLibrary.class.getName() + ".s_emptyCharStream : " + fromExpression + ".getStringValueX().toCharArray()", tracker);
      helper.appendAssignment(toExpression, SAXEventsLibrary.getSAXEventStream(), "new " + helper.getClassName() + ".SAXEvent[] { new " + helper.getClassName() + ".SAXEvent(5) }", tracker);
      helper.append(toExpression + "[0].m_addText_text = " + tempVariableName + ";\n");
    }
    else if (fromType.equals(QNameType.s_qnameType) && toType.equals(CharType.s_charType.getStreamType()))
    {
      // The colon is added only when the prefix is non-empty. For example prefix "xsl" with local
      // part "template" gives "xsl:template", and an empty prefix gives "template".
      helper.appendAssignment(toExpression, CharType.s_charType.getStreamType(), "((" + fromExpression + ".getPrefix().equals(\"\") ? \"\" :" + fromExpression + ".getPrefix() + \":\") + " + fromExpression + ".getLocalPart()).toCharArray()", tracker);
    }
    else if (fromType.equals(SAXEventsLibrary.getSAXEventStream()) && toType.equals(CharType.s_charType.getStreamType()))
    {
      String functionCall = Function.generateFunctionName(helper, "xslt1$processSAXEvents-text");
      helper.appendAssignment(toExpression, toType, helper.getClassName() + "." + functionCall + "(" + (helper.getSettings().isMakeAllMethodsStatic() ? "__this__, " : "") + fromExpression + ")", tracker);
    }
    else if (fromType.equals(SAXEventsLibrary.getSAXEventStream()) && toType.equals(BooleanType.s_booleanType))
    {
      // Any SAX event stream converts to true, even an empty one. The content is never inspected.
      helper.appendAssignment(toExpression, toType, "true", tracker);
    }
    else if (fromType.equals(SAXEventsLibrary.getSAXEventStream()) && toType.equals(DoubleType.s_doubleType))
    {
      String tempString = helper.generateNewLocalVariableName();
      String functionCall = Function.generateFunctionName(helper, "xslt1$processSAXEvents-text");
      helper.appendAssignment(tempString, CharType.s_charType.getStreamType(), helper.getClassName() + "." + functionCall + "(" + (helper.getSettings().isMakeAllMethodsStatic() ? "__this__, " : "") + fromExpression + ")", tracker);
      helper.append(toType + " " + toExpression + ";\n" + "try {\n");
      helper.append(toExpression + " = Double.parseDouble(new String(" + tempString + "));\n");
      helper.append("} catch (NumberFormatException nfe) { " + toExpression + " = Double.NaN; }\n");
    }
    else if (fromType.equals(SAXEventsLibrary.getSAXEventStream()) && toType.equals(IntType.s_intType))
    {
      String tempString = helper.generateNewLocalVariableName();
      String functionCall = Function.generateFunctionName(helper, "xslt1$processSAXEvents-text");
      helper.appendAssignment(tempString, CharType.s_charType.getStreamType(), helper.getClassName() + "." + functionCall + "(" + (helper.getSettings().isMakeAllMethodsStatic() ? "__this__, " : "") + fromExpression + ")", tracker);
      helper.append(toType + " " + toExpression + ";\n" + "try {\n");
      helper.append(toExpression + " = Integer.parseInt(new String(" + tempString + "));\n");
      helper.append("} catch (NumberFormatException nfe) { " + toExpression + " = 0; }\n");
    }
    else if (fromType.equals(SAXEventsLibrary.getSAXEventStream()) && toType.equals(CharType.s_charType))
    {
      String tempString = helper.generateNewLocalVariableName();
      String functionCall = Function.generateFunctionName(helper, "xslt1$processSAXEvents-text");
      helper.appendAssignment(tempString, CharType.s_charType.getStreamType(), helper.getClassName() + "." + functionCall + "(" + (helper.getSettings().isMakeAllMethodsStatic() ? "__this__, " : "") + fromExpression + ")", tracker);
      helper.append(toType + " " + toExpression + ";\n" + "try {\n");
      helper.append(toExpression + " = (char)Double.parseDouble(new String(" + tempString + "));\n");
      helper.append("} catch (NumberFormatException nfe) { " + toExpression + " = 0; }\n");
    }
    else if (fromType instanceof INumericalType && toType instanceof INumericalType && fromType instanceof IPrimitiveType && toType instanceof IPrimitiveType)
        helper.appendAssignment(toExpression, toType, "(" + toType + ") " + fromExpression, tracker);
    else if (fromType instanceof IPrimitiveType && toType.equals(BooleanType.s_booleanType))
      helper.appendAssignment(toExpression, toType, fromExpression + " != 0", tracker);
    else if (fromType.equals(XSLTObjectType.s_xsltObjectType))
    {
      // Every numeric target reads getNumber and narrows it with a Java cast. For example 3.7
      // gives 3 for int, and NaN gives 0 for the integral types.
      if (toType.equals(DoubleType.s_doubleType))
      {
        helper.appendAssignment(toExpression, toType, fromExpression + ".getNumber()", tracker);
      }
      else if (toType.equals(FloatType.s_floatType))
      {
        helper.appendAssignment(toExpression, toType, "(float)" + fromExpression + ".getNumber()", tracker);
      }
      else if (toType.equals(LongType.s_longType))
      {
        helper.appendAssignment(toExpression, toType, "(long)" + fromExpression + ".getNumber()", tracker);
      }
      else if (toType.equals(IntType.s_intType))
      {
        helper.appendAssignment(toExpression, toType, "(int)" + fromExpression + ".getNumber()", tracker);
      }
      else if (toType.equals(ShortType.s_shortType))
      {
        helper.appendAssignment(toExpression, toType, "(short)" + fromExpression + ".getNumber()", tracker);
      }
      else if (toType.equals(ByteType.s_byteType))
      {
        helper.appendAssignment(toExpression, toType, "(byte)" + fromExpression + ".getNumber()", tracker);
      }
      else if (toType.equals(CharType.s_charType))
      {
        helper.appendAssignment(toExpression, toType, fromExpression + ".getJavaChar()", tracker);
      }
      else if (toType.equals(BooleanType.s_booleanType))
      {
        helper.appendAssignment(toExpression, toType, fromExpression + ".getBoolean()", tracker);
      }
      else if (toType.equals(CharType.s_charType.getStreamType()))
      {
    	helper.appendAssignment(toExpression, toType, fromExpression + ".getString().toCharArray()", tracker);
      }
      else if (toType.equals(CursorType.s_cursorType))
      {
        helper.appendAssignment(toExpression, toType, fromExpression + ".getNodeset()", tracker);
      }
      else if (toType.equals(SAXEventsLibrary.getSAXEventStream()))
      {
        helper.appendAssignment(toExpression, SAXEventsLibrary.getSAXEventStream(), "new " + helper.getClassName() + ".SAXEvent[] { new " + helper.getClassName() + ".SAXEvent(5) }", tracker);
        helper.append(toExpression + "[0].m_addText_text = " + fromExpression + ".getString().toCharArray();\n");
      }
    }
    else if (fromType instanceof JavaObjectType)
    {
      Class fromJavaObjectType = ((JavaObjectType) fromType).getJavaType();
      if (toType instanceof JavaObjectType)
      {
        //do nothing, since all we do is change the type
    	return fromExpression;
      }
      // The source is normalized before conversion. A primitive boolean is boxed as Boolean, and
      // any other primitive is widened to Double, so an int 7 becomes 7.0. A reference goes
      // through convertJavaObject with the XDM manager factory. The BasisLibrary functions below
      // then read the temporary.
      String tempVariableName = helper.generateNewLocalVariableName();
      // First box or convert the java value and assign it to tempVariableName.
      if (fromJavaObjectType == Boolean.TYPE)
    	helper.appendAssignment(tempVariableName, new JavaObjectType(Boolean.class.getName()), "new Boolean(" + fromExpression + ")", tracker);
      else if (fromJavaObjectType.isPrimitive())
    	helper.appendAssignment(tempVariableName, new JavaObjectType(Double.class.getName()), "new Double((double)" + fromExpression + ")", tracker);
      else
    	helper.appendAssignment(tempVariableName, new JavaObjectType(Object.class.getName()), RuntimeLibrary.class.getName() + ".convertJavaObject(__this__.getXDMManagerFactory()," + fromExpression + ")", tracker);
      // Then get the value out of the temp variable and assign this to the result.
      if (toType.equals(DoubleType.s_doubleType))
        helper.appendAssignment(toExpression, toType, BasisLibrary.class.getName() + ".numberF(" + tempVariableName + ")", tracker);
      else if (toType.equals(BooleanType.s_booleanType))
        helper.appendAssignment(toExpression, toType, BasisLibrary.class.getName() + ".booleanF(" + tempVariableName + ")", tracker);
      else if (toType.equals(CharType.s_charType.getStreamType()))
        helper.appendAssignment(toExpression, toType, BasisLibrary.class.getName() + ".stringF(" + tempVariableName + ").toCharArray()", tracker);
      else if (toType.equals(CursorType.s_cursorType))
        helper.appendAssignment(toExpression, toType, BasisLibrary.class.getName() + ".nodesetF(" + tempVariableName + ")", tracker);
      else return fromExpression;
    }
    else if (fromType.equals(parameterMarkerType))
    {
      // A parameter value is tested by m_type at runtime. With 0 the value is read from
      // m_xsltobject_value; otherwise it is read from m_saxevent$0x2d$stream_value. Each target
      // type below emits both arms.
      if (toType.equals(CharType.s_charType.getStreamType()))
      {
        // The variable is declared before the if so both arms can assign it and later code can
        // read it.
        helper.append(toType.getImplementationName(helper) + " " + toExpression + ";\n");
        helper.append("if (" + fromExpression + ".m_type == 0){\n");
        helper.append(" " + toExpression + " = " + fromExpression + ".m_xsltobject_value.getString().toCharArray();\n");
        helper.append("}\n");
        helper.append("else{\n");
        String functionCall = Function.generateFunctionName(helper, "xslt1$processSAXEvents-text");
        helper.append(" ");
        helper.append(toExpression);
        helper.append(" = ");
        helper.append(helper.getClassName() + "." + functionCall + "(" + (helper.getSettings().isMakeAllMethodsStatic() ? "__this__, " : "") + fromExpression + ".m_saxevent$0x2d$stream_value);\n");
        helper.append("}\n");
      }
      else if (toType.equals(SAXEventsLibrary.getSAXEventStream()))
      {
        helper.append(toType.getImplementationName(helper) + " " + toExpression + ";\n");
        helper.append("if (" + fromExpression + ".m_type == 0){\n");
        helper.append(" " + toExpression + " = new " + helper.getClassName() + ".SAXEvent[] { new " + helper.getClassName() + ".SAXEvent(5) };\n");
        helper.append(" " + toExpression + "[0].m_addText_text = " + fromExpression + ".m_xsltobject_value.getString().toCharArray();\n");
        helper.append("}\n");
        helper.append("else{\n");
        helper.append(" " + toExpression + " = " + fromExpression + ".m_saxevent$0x2d$stream_value;\n");
        helper.append("}\n");
      }
      else if (toType.equals(BooleanType.s_booleanType))
      {
        helper.append(toType.getImplementationName(helper) + " " + toExpression + ";\n");
        helper.append("if (" + fromExpression + ".m_type == 0){\n");
        helper.append(" " + toExpression + " = " + fromExpression + ".m_xsltobject_value.getBoolean();\n");
        helper.append("}\n");
        helper.append("else{\n");
        // An event-stream parameter always converts to true here, regardless of its content, as
        // with the direct event-stream to boolean case.
        helper.append(" " + toExpression + " = true ;\n");
        helper.append("}\n");
      }
      else if (toType.equals(DoubleType.s_doubleType))
      {
        helper.append(toType.getImplementationName(helper) + " " + toExpression + ";\n");
        helper.append("if (" + fromExpression + ".m_type == 0){\n");
        helper.append(" " + toExpression + " = " + fromExpression + ".m_xsltobject_value.getNumber();\n");
        helper.append("}\n");
        helper.append("else{\n");
        String tempString = helper.generateNewLocalVariableName();
        String functionCall = Function.generateFunctionName(helper, "xslt1$processSAXEvents-text");
        helper.appendAssignment(tempString, CharType.s_charType.getStreamType(), helper.getClassName() + "." + functionCall + "(" + (helper.getSettings().isMakeAllMethodsStatic() ? "__this__, " : "") + fromExpression + ".m_saxevent$0x2d$stream_value)", tracker);
        helper.append("try {\n");
        helper.append(toExpression + " = Double.parseDouble(new String(" + tempString + "));\n");
        helper.append("} catch (NumberFormatException nfe) { " + toExpression + " = Double.NaN; }\n");
        helper.append("}\n");
      }
      else if (toType.equals(IntType.s_intType))
      {
        helper.append(toType.getImplementationName(helper) + " " + toExpression + ";\n");
        helper.append("if (" + fromExpression + ".m_type == 0){\n");
        // The cast truncates toward zero, so 2.9 gives 2.
        helper.append(" " + toExpression + " = (int) " + fromExpression + ".m_xsltobject_value.getNumber();\n");
        helper.append("}\n");
        helper.append("else{\n");
        String tempString = helper.generateNewLocalVariableName();
        String functionCall = Function.generateFunctionName(helper, "xslt1$processSAXEvents-text");
        helper.appendAssignment(tempString, CharType.s_charType.getStreamType(), helper.getClassName() + "." + functionCall + "(" + (helper.getSettings().isMakeAllMethodsStatic() ? "__this__, " : "") + fromExpression + ".m_saxevent$0x2d$stream_value)", tracker);
        helper.append("try {\n");
        helper.append(toExpression + " = Integer.parseInt(new String(" + tempString + "));\n");
        // Event text that does not parse as an int becomes 0 here, not an exception.
        helper.append("} catch (NumberFormatException nfe) { " + toExpression + " = 0; }\n");
        helper.append("}\n");
      }
    }
    else
    {
      // An unsupported pair does not stop code generation. It logs a warning and assigns the
      // target type's null value.
      s_logger.warn("coersion from " + fromType + " to " + toType + " not supported for " + instruction);
      helper.appendAssignment(toExpression, toType, toType.generateNullValue(helper), tracker);
    }
    // Branches that returned the source expression early never use toExpression. Every other
    // branch has assigned it by this point.
    return toExpression;
  }
}
