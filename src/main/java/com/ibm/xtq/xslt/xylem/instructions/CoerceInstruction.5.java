package com.ibm.xtq.xslt.xylem.instructions;
import com.ibm.xtq.xml.xdm.XDMCursor;
import com.ibm.xtq.xml.xdm.ref.XDMCursorNodeIterator;
import com.ibm.xtq.xml.xdm.ref.XDMCursorNodeList;
import com.ibm.xtq.xslt.runtime.AbstractTranslet;
import com.ibm.xtq.xslt.runtime.BasisLibrary;
import com.ibm.xtq.xslt.runtime.RuntimeError;
import com.ibm.xtq.xslt.runtime.RuntimeLibrary;
import com.ibm.xtq.xslt.runtime.extensions.XSLTObject;
import com.ibm.xtq.xslt.runtime.extensions.XSLTObjectType;
import com.ibm.xtq.xslt.xylem.interpreter.CursorStream;
import com.ibm.xtq.xslt.xylem.types.CursorType;
import com.ibm.xtq.xslt.xylem.types.QNameType;
import com.ibm.xtq.xslt.xylem.types.SAXEventsLibrary;
import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.Function;
import com.ibm.xylem.IDebuggerInterceptor;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.Type;
import com.ibm.xylem.TypeEnvironment;
import com.ibm.xylem.codegen.IStreamOptimizationInstruction;
import com.ibm.xylem.instructions.ModuleFunctionCallInstruction;
import com.ibm.xylem.instructions.UnaryPrimopInstruction;
import com.ibm.xylem.interpreter.AbstractDataObject;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.interpreter.IConvertible;
import com.ibm.xylem.interpreter.IStream;
import com.ibm.xylem.interpreter.ListStream;
import com.ibm.xylem.interpreter.StringStream;
import com.ibm.xylem.types.BooleanType;
import com.ibm.xylem.types.ByteType;
import com.ibm.xylem.types.CharType;
import com.ibm.xylem.types.DecimalType;
import com.ibm.xylem.types.DoubleType;
import com.ibm.xylem.types.FloatType;
import com.ibm.xylem.types.INumericalType;
import com.ibm.xylem.types.IntType;
import com.ibm.xylem.types.JavaObjectType;
import com.ibm.xylem.types.LongType;
import com.ibm.xylem.types.NamedType;
import com.ibm.xylem.types.ShortType;
import com.ibm.xylem.types.StreamType;
import java.math.BigDecimal;

import javax.xml.namespace.QName;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CoerceInstruction extends UnaryPrimopInstruction implements IStreamOptimizationInstruction
{
	/**
	 * Coerces the value of p_argument from its statically inferred type to destType as resolved in
	 * the enclosing function's type environment. Dispatch goes by source type first and then by
	 * target; a pair with no matching target falls through to the numeric-to-numeric step and
	 * otherwise ends in ERR_SYSTEM.
	 */
	public static Object evaluateCoersion(final Environment				environment,
										  final Instruction				p_argument,
										  final Type					destType,
										  final Function				p_enclosingFunction,
										  final BindingEnvironment		p_args,
										  final IDebuggerInterceptor	p_interceptor)
	{
		TypeEnvironment typeEnvironment = p_enclosingFunction.getTypeEnvironment();

		// Statically determine the type of the argument
		final Type sourceType = p_argument.evaluateType(p_enclosingFunction);
		// With no static source type, no conversion can be chosen.
		if (sourceType == null)
		{
			throw new RuntimeException();
		}

		final Type targetType = destType.resolveType(typeEnvironment);

		// Equal types need no conversion, so the argument is evaluated and returned unchanged.
		if (sourceType.equals(targetType) ||
			(sourceType.equals(CursorType.s_cursorType) && targetType.equals(CursorType.s_cursorType)) ||
			(sourceType.equals(SAXEventsLibrary.getSAXEventStream()) && targetType.equals(SAXEventsLibrary.getSAXEventStream())))
		{
			return p_argument.evaluate(environment, p_enclosingFunction, p_interceptor, false);
		}
		else
		{
			// Stands for the union of several return types; the sourceType comparison further down
			// uses it to pick the union branch.
			final Type parameterType = new NamedType("parameterType");

			/*
			 * Coercion to a Java object type
			 */
			if (targetType instanceof JavaObjectType)
			{
				// The order matters: an XSLTObject is unwrapped to the requested class before the
				// general Java-object checks below.
				if (sourceType.equals(XSLTObjectType.s_xsltObjectType))
				{
					final Object arg0 = p_argument.evaluate(environment, p_enclosingFunction, p_interceptor, false);
					return ((XSLTObject)arg0).getJavaObject(targetType.getJavaType());
				}

				if (sourceType instanceof JavaObjectType)
				{
					return p_argument.evaluate(environment, p_enclosingFunction, p_interceptor, false);
				}

				if (sourceType.equals(CharType.s_charType.getStreamType()))
				{
					// FIXME: superfluous copy of the entire string
					return ((StringStream)p_argument.evaluate(environment, p_enclosingFunction, p_interceptor, false)).toString();
				}


				if (sourceType.equals(CursorType.s_cursorType))
				{
					final Object evaluatedObject = p_argument.evaluate(environment, p_enclosingFunction, p_interceptor, false);

					final Class targetClass = targetType.getJavaType();

					XDMCursor cursor = ((com.ibm.xtq.xslt.xylem.interpreter.CursorStream)evaluatedObject).getCursor();

					if (targetClass == Node.class)
					{
						return cursor.getNode();
					}
					else if (targetClass == NodeList.class)
					{
						return new XDMCursorNodeList(cursor);
					}
					else
					{
						// Any target class other than Node or NodeList receives an iterator over
						// the cursor.
						return new XDMCursorNodeIterator(cursor);
					}
				}

				if (sourceType.equals(SAXEventsLibrary.getSAXEventStream()))
				{
					// SAX events are first built into a node set, then mapped to Node, NodeList or
					// an iterator exactly as a cursor is above.
					final XDMCursor cursor = ((com.ibm.xtq.xslt.xylem.interpreter.CursorStream)NodeSetInstruction.evaluateNodeset(p_argument, environment, p_enclosingFunction, p_interceptor)).getCursor();
					final Class targetClass = targetType.getJavaType();

					if (targetClass == Node.class)
					{
						return cursor.getNode();
					}
					else if (targetClass == NodeList.class)
					{
						return new XDMCursorNodeList(cursor);
					}
					else
					{
						return new XDMCursorNodeIterator(cursor);
					}
				}

				Object tmp = p_argument.evaluate(environment, p_enclosingFunction, p_interceptor, false);
				if (tmp instanceof IConvertible) { // convert xtq internal objects
					// Conversion is keyed by the source type, not the Java target type.
					tmp = ((IConvertible)tmp).convert(sourceType);
				}

				return tmp;
			}


			/*
			 * floatType and doubleType values
			 */
			if (sourceType.equals(FloatType.s_floatType))
			{
				final Float value = (Float)p_argument.evaluate(environment, p_enclosingFunction, p_interceptor, false);

				if (targetType.equals(BooleanType.s_booleanType))
				{
					// Both zeros and NaN give false: -0.0f != 0.0 is false, so -0.0f gives false,
					// and 0.5f gives true.
					return new Boolean((value.floatValue()) != 0.0 && !value.isNaN());
				}

				if (targetType.equals(DecimalType.s_decimalType))
				{
					// new BigDecimal(double) keeps the exact binary value, so 0.1f becomes
					// 0.100000001490116119384765625, not 0.1.
					return new BigDecimal(value.doubleValue());
				}

				if (targetType.equals(CharType.s_charType.getStreamType()))
				{
					return new StringStream(RuntimeLibrary.floatToString10(value));
				}

				if (targetType.equals(SAXEventsLibrary.getSAXEventStream()))
				{
					IStream st = new StringStream(RuntimeLibrary.floatToString10(value));
					// A text result for an event stream is a single add-text event that wraps the
					// string.
					return new ListStream(new AbstractDataObject(SAXEventsLibrary.getAddText(p_enclosingFunction.getTypeEnvironment().getModule()), new Object[]{st}));
				}
			}
			else if (sourceType.equals(DoubleType.s_doubleType))
			{
				final Double value = (Double)p_argument.evaluate(environment, p_enclosingFunction, p_interceptor, false);

				if (targetType.equals(BooleanType.s_booleanType))
				{
					return new Boolean((value.doubleValue()) != 0.0 && !value.isNaN());
				}

				if (targetType.equals(DecimalType.s_decimalType))
				{
					return new BigDecimal(value.doubleValue());
				}

				if (targetType.equals(CharType.s_charType.getStreamType()))
				{
					return new StringStream(RuntimeLibrary.doubleToString10(value));
				}

				if (targetType.equals(SAXEventsLibrary.getSAXEventStream()))
				{
					IStream st = new StringStream(RuntimeLibrary.doubleToString10(value));
					return new ListStream(new AbstractDataObject(SAXEventsLibrary.getAddText(p_enclosingFunction.getTypeEnvironment().getModule()), new Object[]{st}));
				}
			}

			/*
			 * intType values
			 */
			else if (sourceType.equals(IntType.s_intType))
			{
				final Integer value = (Integer)p_argument.evaluate(environment, p_enclosingFunction, p_interceptor, false);

				if (targetType.equals(BooleanType.s_booleanType))
				{
					return new Boolean(value.intValue() != 0);
				}

				if (targetType.equals(DecimalType.s_decimalType))
				{
					// valueOf(long) is exact with scale 0, e.g. 42 becomes 42.
					return BigDecimal.valueOf(value.longValue());
				}

				if (targetType.equals(CharType.s_charType.getStreamType()))
				{
					return new StringStream(value.toString());
				}

				if (targetType.equals(SAXEventsLibrary.getSAXEventStream()))
				{
					IStream st = new StringStream(value.toString());
					return new ListStream(new AbstractDataObject(SAXEventsLibrary.getAddText(p_enclosingFunction.getTypeEnvironment().getModule()), new Object[]{st}));
				}
			}

			/*
			 * booleanType values
			 */
			else if (sourceType.equals(BooleanType.s_booleanType))
			{
				final Boolean value = (Boolean)p_argument.evaluate(environment, p_enclosingFunction, p_interceptor, false);

				if (targetType.equals(DecimalType.s_decimalType))
				{
					return BigDecimal.valueOf(value.booleanValue() ? 1l : 0l);
				}

				// Decimal is tested first, so it gets a BigDecimal of 1 or 0; other numeric
				// targets are built from the Integer 0 or 1.
				if (targetType instanceof INumericalType)
				{
					Integer convValue = new Integer(value.booleanValue() ? 1 : 0);
					return createNumericalValue(convValue, (INumericalType)targetType);
				}

				// Try to convert directly - otherwise, convert up one level to a string
				final char[] value_stream = (value.booleanValue())
						? s_trueCharStream // { 't', 'r', 'u', 'e' }
						: s_falseCharStream; // { 'f', 'a', 'l', 's', 'e' };

				final StringStream st = new StringStream(new String(value_stream));

				if (targetType.equals(CharType.s_charType.getStreamType()))
				{
					return st;
				}

				if (targetType.equals(SAXEventsLibrary.getSAXEventStream()))
				{
					return new ListStream(new AbstractDataObject(SAXEventsLibrary.getAddText(p_enclosingFunction.getTypeEnvironment().getModule()), new Object[]{st}));
				}
			}

			/*
			 * decimal values
			 */
			else if (sourceType.equals(DecimalType.s_decimalType))
			{
				final BigDecimal value = (BigDecimal)p_argument.evaluate(environment, p_enclosingFunction, p_interceptor, false);

				if (targetType.equals(BooleanType.s_booleanType))
				{
					// The decimal is tested through a double, so a nonzero value below the double
					// range, such as 1E-400, rounds to 0.0 and gives false.
					Double temp = new Double(value.doubleValue());
					return new Boolean(temp.doubleValue() != 0.0 && !temp.isNaN());
				}

				if (targetType.equals(CharType.s_charType.getStreamType()))
				{
					return new StringStream(RuntimeLibrary.decimalToString(value));
				}
				if (targetType.equals(SAXEventsLibrary.getSAXEventStream()))
				{
					IStream st = new StringStream(RuntimeLibrary.decimalToString(value));
					return new ListStream(new AbstractDataObject(SAXEventsLibrary.getAddText(p_enclosingFunction.getTypeEnvironment().getModule()), new Object[]{st}));
				}
			}

			/*
			 * stringType values
			 */
			else if (sourceType.equals(CharType.s_charType.getStreamType()))
			{
				final IStream value = (IStream)p_argument.evaluate(environment, p_enclosingFunction, p_interceptor, false);

				if (targetType.equals(BooleanType.s_booleanType))
				{
					// Non-empty text is true and empty text is false; the content itself is not
					// examined.
					return value.size() > 0 ? Boolean.TRUE : Boolean.FALSE;
				}

				if (targetType.equals(CharType.s_charType))
				{
					// An empty string yields '\0'. Otherwise only the first character is kept, so
					// "abc" gives 'a'.
					if (value.size() == 0)
					{
						return new Character('\0');
					}

					return (Character)value.get(0);
				}

				if (targetType instanceof INumericalType)
				{
					final String stringValue = value.toString();
					return createNumericalValue(stringValue, (INumericalType)targetType);
				}

				if (targetType.equals(CursorType.s_cursorType))
				{
					// Text cannot become a node set; this always raises ERR_CONVERT_STRING_NODES.
					throw new RuntimeError("ERR_CONVERT_STRING_NODES", null);
				}

				if (targetType.equals(SAXEventsLibrary.getSAXEventStream()))
				{
					final String textValue = value.toString();
					if (textValue.length() == 0) // Empty nodes should never occur in the event stream
					{
						// Empty text yields an empty event list, not an add-text event with empty
						// text.
						return new ListStream();
					}

					IStream st = new StringStream(textValue);
					return new ListStream(new AbstractDataObject(SAXEventsLibrary.getAddText(p_enclosingFunction.getTypeEnvironment().getModule()), new Object[]{st}));
				}
			}

			/*
			 * nodeType values
			 */
			else if (sourceType.equals(CursorType.s_cursorType))
			{
				final XDMCursor cursor = ((com.ibm.xtq.xslt.xylem.interpreter.CursorStream)p_argument.evaluate(environment, p_enclosingFunction, p_interceptor, false)).getCursor();

				if (targetType.equals(BooleanType.s_booleanType))
				{
					// Only emptiness is tested; the string value is not read.
					return cursor.isEmpty() ? Boolean.FALSE : Boolean.TRUE;
				}


				// An empty node set converts as "", so numeric and text targets receive "" without
				// the cursor being read.
				final String stringValue = cursor.isEmpty()
						? ""
						: cursor.getStringValueX();

				if (targetType instanceof INumericalType)
				{
					return createNumericalValue(stringValue, (INumericalType)targetType);
				}

				if (targetType.equals(CharType.s_charType.getStreamType()))
				{
					return new StringStream(stringValue);
				}

				if (targetType.equals(SAXEventsLibrary.getSAXEventStream()))
				{
					IStream st = new StringStream(stringValue);
					return new ListStream(new AbstractDataObject(SAXEventsLibrary.getAddText(p_enclosingFunction.getTypeEnvironment().getModule()), new Object[]{st}));
				}
			}

			else if (sourceType.equals(SAXEventsLibrary.getSAXEventStream()))
			{
				if (targetType.equals(BooleanType.s_booleanType))
				{
					// An event stream always counts as true here, even with no events, and the
					// argument is not evaluated at all.
					return Boolean.TRUE;
				}
				if (targetType.equals(CursorType.s_cursorType))
				{
					return NodeSetInstruction.evaluateNodeset(p_argument, environment, p_enclosingFunction, p_interceptor);
				}

				// For the remaining targets, the text content of the events is collected through
				// xslt1's processSAXEvents-text.
				final Instruction ins = new ModuleFunctionCallInstruction(
					"xslt1",
					"processSAXEvents-text",
					new Instruction[]{p_argument});
				final IStream value = (IStream)ins.evaluate(environment, p_enclosingFunction, p_interceptor, false);
				if (targetType instanceof INumericalType)
				{
					return createNumericalValue(value.toString(), (INumericalType)targetType);
				}


				if (targetType.equals(CharType.s_charType.getStreamType()))
				{
					return new StringStream(value.toString());
				}
			}
			else if (sourceType.equals(QNameType.s_qnameType))
			{
				final QName qname = (QName)p_argument.evaluate(environment, p_enclosingFunction, p_interceptor, false);

				if (targetType.equals(CharType.s_charType.getStreamType()))
				{
					// An empty prefix gives just the local part, e.g. "foo"; otherwise the result
					// is "x:foo". Only a char-stream target is handled for QNames.
					final String prefix = qname.getPrefix().equals("")
						? ""
						: qname.getPrefix() + ":";
					final String stringValue = prefix + qname.getLocalPart();

					final IStream st = new StringStream(stringValue);
					return st;
				}
			}

			else if (sourceType.equals(XSLTObjectType.s_xsltObjectType))
			{
				final XSLTObject xsltObject = (XSLTObject)p_argument.evaluate(environment, p_enclosingFunction, p_interceptor, false);

				if (targetType.equals(DoubleType.s_doubleType))
				{
					return new Double(xsltObject.getNumber());
				}

				if (targetType.equals(FloatType.s_floatType))
				{
					return new Float((float)xsltObject.getNumber());
				}

				if (targetType.equals(LongType.s_longType))
				{
					return new Long((long)xsltObject.getNumber());
				}

				if (targetType.equals(IntType.s_intType))
				{
					// Java's double-to-int cast truncates toward zero and saturates, so 3.9 gives
					// 3, -3.9 gives -3, NaN gives 0 and 1e10 gives Integer.MAX_VALUE.
					return new Integer((int)xsltObject.getNumber());
				}

				if (targetType.equals(ShortType.s_shortType))
				{
					// Narrowing to short casts the double to int first and then wraps, so 70000.0
					// becomes 4464 rather than Short.MAX_VALUE; bytes wrap the same way (300.0
					// becomes 44).
					return new Short((short)xsltObject.getNumber());
				}

				if (targetType.equals(ByteType.s_byteType))
				{
					return new Byte((byte)xsltObject.getNumber());
				}

				if (targetType.equals(CharType.s_charType))
				{
					return new Character(xsltObject.getJavaChar());
				}

				if (targetType.equals(BooleanType.s_booleanType))
				{
					return new Boolean(xsltObject.getBoolean());
				}

				if (targetType.equals(CharType.s_charType.getStreamType()))
				{
					return new StringStream(xsltObject.getString());
				}

				if (targetType.equals(CursorType.s_cursorType))
				{
					return new CursorStream(xsltObject.getNodeset());
				}

				if (targetType.equals(SAXEventsLibrary.getSAXEventStream()))
				{
					final IStream st = new StringStream(xsltObject.getString());
					return new ListStream(new AbstractDataObject(SAXEventsLibrary.getAddText(p_enclosingFunction.getTypeEnvironment().getModule()), new Object[]{st}));
				}
			}
			else if (sourceType instanceof JavaObjectType)
			{
				final Object javaObject = p_argument.evaluate(environment, p_enclosingFunction, p_interceptor, false);

				if (targetType instanceof JavaObjectType) {
					return javaObject;
				}

				Object runtimeObject = null;

				// This needs the "__this__" static to hold the AbstractTranslet, because its XDM
				// manager factory turns the Java object into a runtime object for the BasisLibrary
				// conversions.
				final AbstractTranslet __this__ = (AbstractTranslet)environment.m_statics.get("__this__");
				runtimeObject = RuntimeLibrary.convertJavaObject(__this__.getXDMManagerFactory(), javaObject);

				if (targetType.equals(DoubleType.s_doubleType))
				{
					return new Double(BasisLibrary.numberF(runtimeObject));
				}

				if (targetType.equals(BooleanType.s_booleanType))
				{
					return new Boolean(BasisLibrary.booleanF(runtimeObject));
				}

				if (targetType.equals(CharType.s_charType.getStreamType()))
				{
					java.lang.String stringValue = BasisLibrary.stringF(runtimeObject, null);
					return new StringStream(stringValue);
				}

				if (targetType.equals(CursorType.s_cursorType))
				{
					XDMCursor iter = BasisLibrary.nodesetF(runtimeObject);
					return new CursorStream(iter);
				}

				if (targetType instanceof StreamType) // fall back to a string stream if no stream can be created
				{
					final Object value = targetType.createStream(runtimeObject);
					if (value instanceof IStream)
					{
						return value;
					}

					return new StringStream(runtimeObject.toString());
				}
			}

			// Handle the union type (of multiple return types)
			else if (sourceType.equals(parameterType))
			{
				// For a union value, the constructor name picks the path: "xsltobject" means value
				// 0 is an XSLTObject, and any other constructor is serialized through
				// xsl-copy-of-uniontype and processSAXEvents-text.
				final AbstractDataObject dataObject = (AbstractDataObject)p_argument.evaluate(environment, p_enclosingFunction, p_interceptor, false);
				final String name = dataObject.getConstructor().getName();

				if (targetType.equals(CharType.s_charType.getStreamType()))
				{
					if (name.equals("xsltobject"))
					{
						final XSLTObject xsltObject = (XSLTObject)dataObject.getValues()[0];
						final IStream value = new StringStream(xsltObject.getString());
						return value;
					}

					Instruction ins = new ModuleFunctionCallInstruction("xslt1", "xsl-copy-of-uniontype", new Instruction[] { p_argument });
					ins = new ModuleFunctionCallInstruction("xslt1", "processSAXEvents-text", new Instruction[]{ins});
					final IStream value = (IStream)ins.evaluate(environment, p_enclosingFunction, p_interceptor, false);
					return new StringStream(value.toString());
				}
				else if (targetType.equals(SAXEventsLibrary.getSAXEventStream()))
				{

					if (name.equals("xsltobject"))
					{
						final StringStream st = new StringStream(((XSLTObject)dataObject.getValues()[0]).getString());
						return new ListStream(new AbstractDataObject(SAXEventsLibrary.getAddText(p_enclosingFunction.getTypeEnvironment().getModule()), new Object[]{st}));
					}
					else
					{
						// For any constructor other than "xsltobject", value 0 is returned as the
						// event stream itself, without conversion.
						return dataObject.getValues()[0];
					}
				}
				else if (targetType.equals(BooleanType.s_booleanType))
				{
					if (name.equals("xsltobject"))
					{
						final XSLTObject xsltObject = (XSLTObject)dataObject.getValues()[0];
						return new Boolean(xsltObject.getBoolean());
					}

					// Any union value other than an XSLTObject is true, whatever its content.
					return Boolean.TRUE;
				}
				else if (targetType.equals(DoubleType.s_doubleType))
				{
					if (name.equals("xsltobject"))
					{
						final XSLTObject xsltObject = (XSLTObject)dataObject.getValues()[0];
						return new Double(xsltObject.getNumber());
					}

					Instruction ins = new ModuleFunctionCallInstruction("xslt1", "xsl-copy-of-uniontype", new Instruction[] { p_argument });
					ins = new ModuleFunctionCallInstruction("xslt1", "processSAXEvents-text", new Instruction[]{ins});
					final IStream value = (IStream)ins.evaluate(environment, p_enclosingFunction, p_interceptor, false);
					return new Double(BasisLibrary.numberF(value.toString()));
				}
				else if (targetType.equals(IntType.s_intType))
				{
					if (name.equals("xsltobject"))
					{
						final XSLTObject xsltObject = (XSLTObject)dataObject.getValues()[0];
						return new Integer((int)xsltObject.getNumber());
					}

					Instruction ins = new ModuleFunctionCallInstruction("xslt1", "xsl-copy-of-uniontype", new Instruction[] { p_argument });
					ins = new ModuleFunctionCallInstruction("xslt1", "processSAXEvents-text", new Instruction[]{ins});
					final IStream value = (IStream)ins.evaluate(environment, p_enclosingFunction, p_interceptor, false);
                    // NaN from numberF becomes 0 through the int cast, so text that does not parse
                    // as a number gives 0.
                    return new Integer((int)BasisLibrary.numberF(value.toString()));
				}
				else if (targetType.equals(FloatType.s_floatType))
				{
					if (name.equals("xsltobject"))
					{
						final XSLTObject xsltObject = (XSLTObject)dataObject.getValues()[0];
						return new Float((float)xsltObject.getNumber());
					}

					Instruction ins = new ModuleFunctionCallInstruction("xslt1", "xsl-copy-of-uniontype", new Instruction[] { p_argument });
					ins = new ModuleFunctionCallInstruction("xslt1", "processSAXEvents-text", new Instruction[]{ins});
					final IStream value = (IStream)ins.evaluate(environment, p_enclosingFunction, p_interceptor, false);
                    return new Float((float)BasisLibrary.numberF(value.toString()));
				}
			}

			// Handle numeric-to-numeric conversion
			if (sourceType instanceof INumericalType && targetType instanceof INumericalType)
			{
				// A char is widened to its code as a Long, so 'A' becomes 65.
				if (sourceType.equals(CharType.s_charType))
				{
					final Character charValue = (Character)p_argument.evaluate(environment, p_enclosingFunction, p_interceptor, false);
					return createNumericalValue(new Long(charValue.charValue()), (INumericalType)targetType);
				}
				else
				{
					return createNumericalValue((Number)p_argument.evaluate(environment, p_enclosingFunction, p_interceptor, false), (INumericalType)targetType);
				}
			}

			// Every source/target pair not handled above ends here, including targets that a
			// matched source branch does not cover.
			throw new RuntimeError("ERR_SYSTEM", "From " + p_argument + "@:" + sourceType + ": to :" + targetType + ": in " + p_enclosingFunction);
		}
	}

	/**
	 * These arrays are only read, to build a new String for the boolean text.
	 */
	private static final char[] s_trueCharStream = { 't', 'r', 'u', 'e' };
	private static final char[] s_falseCharStream = { 'f', 'a', 'l', 's', 'e' };
}
