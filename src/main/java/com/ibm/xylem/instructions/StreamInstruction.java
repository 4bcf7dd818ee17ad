/*
 * Builds, type-checks, evaluates, serialises and compiles a literal stream whose elements are held
 * either as char text in m_string or as child instructions in m_elements. getStringContent folds
 * an array of char literals into the string form, and convertStringToArray expands it back, so
 * code that indexes or replaces children must expand first, and even isString can change the form.
 * The BCEL, Fcg and textual data-flow back ends share one plan. They scan the children into run
 * tables, then emit a constant when nothing is variable, a plain array for a few element-typed
 * values, and otherwise a growable stream fed by constant runs, single values and spliced
 * sub-streams. The generateCodeWithStreamOptimization variants follow the same plan but append
 * into a stream that the caller already holds, instead of creating one.
 */
package com.ibm.xylem.instructions;

import org.apache.bcel.generic.ArrayType;
import org.apache.bcel.generic.BasicType;
import org.apache.bcel.generic.InstructionFactory;
import org.apache.bcel.generic.InstructionHandle;
import com.ibm.xylem.Binding;
import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.Function;
import com.ibm.xylem.IDebuggerInterceptor;
import com.ibm.xylem.IMatchDestructable;
import com.ibm.xylem.INewNameGenerator;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.PrettyPrinter;
import com.ibm.xylem.ReadObjectFileHelper;
import com.ibm.xylem.ReductionHelper;
import com.ibm.xylem.Type;
import com.ibm.xylem.TypeCheckException;
import com.ibm.xylem.TypeEnvironment;
import com.ibm.xylem.WriteObjectFileHelper;
import com.ibm.xylem.codegen.CodeGenerationOptUtils;
import com.ibm.xylem.codegen.CodeGenerationOptimizationStyle;
import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.IStreamOptimizationInstruction;
import com.ibm.xylem.codegen.StreamOptimizationStyle;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.codegen.fcg.iface.FcgCodeGen;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgAttrs;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgClassReferenceType;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgInstructionList;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgVariable;
import com.ibm.xylem.interpreter.CharArrayWriterStream;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.interpreter.IAppendableStream;
import com.ibm.xylem.interpreter.ListStream;
import com.ibm.xylem.interpreter.StringStream;
import com.ibm.xylem.interpreter.TagStream;
import com.ibm.xylem.res.XylemMsg;
import com.ibm.xylem.types.CharType;
import com.ibm.xylem.types.StreamType;
import com.ibm.xylem.types.TagType;
import com.ibm.xylem.types.TypeVariable;
import com.ibm.xylem.utils.XylemError;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Besides the stream-optimisation entry points, the match-destruction interface lets a string-form
 * stream be desugared into an equality test against a matched value.
 */
public final class StreamInstruction extends Instruction implements IStreamOptimizationInstruction, IMatchDestructable
{
	/**
	 * Type of each element; the instruction's own type is always this type's stream type. String
	 * form fixes it to char.
	 */
	protected Type m_elementType;

	/**
	 * Children in array form, null in string form. Each child yields either one element of
	 * m_elementType or a stream of that element type whose contents are spliced in.
	 */
	protected Instruction [] m_elements;

	/**
	 * Text of a char stream in string form, null in array form; setElements, convertStringToArray
	 * and getStringContent keep the two forms from being set together.
	 */
	protected String m_string;

    /**
     * Literal runs longer than this many elements are emitted as one constant array and
     * bulk-added; shorter runs are added one element at a time. With 2, a run of three literals
     * becomes a constant while a run of two does not.
     */
    public static final int s_runs = 2;
    /**
     * Char stream type passed to the bulk-add helper when the BCEL stream-optimised path appends
     * string-form text; despite its prefix it is an instance field.
     */
    private StreamType s_charStreamType = CharType.s_charType.getStreamType();

	/**
	 * Leaves the element type and both forms null until read or the setters fill them in.
	 */
	public StreamInstruction ()
	{
	}

	/**
	 * A stream element type is rejected, because stream-valued children are spliced into a stream
	 * of their element type rather than held as elements. The final getStringContent call turns an
	 * array of char literals with element type char into string form straight away.
	 */
	public StreamInstruction (Type elementType, Instruction [] elements)
	{
		if (elementType instanceof StreamType)
		{
			throw new XylemError("ERR_SYSTEM", "can't stream a stream type");
		}
		
		m_elementType = elementType;
		
		setElements(elements);
		
		getStringContent();
	}
	
	/**
	 * Same as the array constructor apart from the stream-type check; the list is copied into a
	 * new array and may then collapse to string form.
	 */
	public StreamInstruction (Type elementType, List elements)
	{
		m_elementType = elementType;
		// The array is sized exactly to the list, so toArray fills this array in place instead of
		// allocating a new one.
		setElements(new Instruction [elements.size()]);
		elements.toArray(m_elements);
		
		getStringContent();
	}
	
	public StreamInstruction (Type elementType, Instruction element)
	{
		this(elementType, new Instruction [] {element});
	}
	
	/**
	 * Empty stream; with element type char, getStringContent in the delegated constructor switches
	 * it to string form with empty text.
	 */
	public StreamInstruction (Type elementType)
	{
		this(elementType, new Instruction [0]);
	}

	/**
	 * Null is rejected so that string form always carries text.
	 */
	public StreamInstruction (String s)
	{
		if (s == null)
		{
			throw new IllegalArgumentException();
		}
		
		m_string = s;
		m_elementType = CharType.s_charType;
	}

	public Instruction [] getElements ()
	{
		return m_elements;
	}
	
	public Type getElementType ()
	{
		return m_elementType;
	}
	
    /**
     * Reports the current form without trying any conversion, unlike isString.
     */
    public boolean isStoredAsString ()
	{
		return (m_elements == null);
	}
    
    /**
     * getStringContent runs first, so an array of char literals is converted to string form as a
     * side effect before the check.
     */
    public boolean isString ()
    {
        getStringContent();
        return (m_elements == null);
    }
	
	public void setElementType (Type type)
	{
		m_elementType = type;
	}

	/**
	 * String form holds only char text and no child instruction objects, so it calls no functions.
	 */
	public void accumulateFunctionsCalled (Set s)
	{
		if (m_string != null)
		{
			return;
		}
		
		super.accumulateFunctionsCalled(s);
	}

	/**
	 * String form has no children and therefore no free bindings to add.
	 */
	public void accumulateFreeBindings(Set s, BindingEnvironment b)
	{
		if (m_string != null)
		{
			return;
		}
		
		super.accumulateFreeBindings(s, b);
	}

	/**
	 * As above, string form contributes no non-literal free bindings.
	 */
	public void accumulateNonLiteralFreeBindings (Set s, BindingEnvironment b)
	{
		if (m_string != null)
		{
			return;
		}
		
		super.accumulateNonLiteralFreeBindings(s, b);
	}

    /**
     * After the default checks, when the element type is still a type variable, each child's
     * resolved type is unified with it. A stream-typed child contributes its element type, any
     * other child its own type, and a child whose type is itself still a variable is skipped. For
     * a stream over variable T holding a char literal, T becomes char. The result is always the
     * element type's stream type, which is also cached.
     */
    public Type typeCheck (TypeEnvironment env, BindingEnvironment bindingEnv, LinkedList reductionMacros)
		throws TypeCheckException
	{
		super.doDefaultTypeCheck(env, bindingEnv, reductionMacros);
        if (m_elements != null)  {
		    Type elementType = m_elementType.resolveTypeAsMuchAsPossible(env, new HashSet());
		    boolean elementTypeIsGeneric = elementType instanceof TypeVariable;
		    for (int i=0; i < m_elements.length; i++)
		    {
			    Type type = m_elements[i].typeCheck(env, bindingEnv, reductionMacros);
			    if (elementTypeIsGeneric)	{
				    type = type.resolveTypeAsMuchAsPossible(env, new HashSet());
				    if (!(type instanceof TypeVariable))   {
					    if (type instanceof StreamType)   {
						    env.unify(elementType, ((StreamType)type).getElementType(), this);
					    }
                        else
                        {
                            env.unify(elementType, type, this);
                        }
                    }
                }
		    }
        }

		StreamType resolvedType = m_elementType.getStreamType();
		return setCachedType(resolvedType);
	}
	/**
	 * Derived from the element type alone, without looking at the children or resolving through
	 * the environment.
	 */
	public Type getType(TypeEnvironment env, BindingEnvironment bindingEnv)
	{
		StreamType resolvedType = m_elementType.getStreamType();
		return resolvedType;
	}
	
	/**
	 * In string form each character counts as a child, so "abc" reports 3.
	 */
	public int getChildInstructionCount ()
	{
        if(m_elements==null)
        {
            return m_string.length();
        }
		return m_elements.length;
	}
	
	/**
	 * In string form a new char literal is built on every call and is not stored, so changing it
	 * has no effect on this stream.
	 */
	public Instruction getChildInstruction (int index)
	{
        if(m_elements==null)
        {
            return  LiteralInstruction.charLiteral(m_string.charAt(index));
        }
		return m_elements[index];
	}
	
	/**
	 * String form is expanded first so that the replacement lands in a real array slot.
	 */
	public void setChildInstruction (int i, Instruction instr)
	{
        if(m_elements==null)
		{
			convertStringToArray();
		}
		m_elements[i] = instr;
	}
		
	/**
	 * The only type parameter is the element type at index 0; other indices read as null and
	 * writes to them are ignored.
	 */
	public int getTypeParameterCount ()
	{
		return 1;
	}
	
	public Type getTypeParameter (int i)
	{
		if (i == 0)
		{
			return m_elementType;
		}
		
		return null;
	}
	
	public void setTypeParameter(int i, Type type)
	{
		if (i == 0)
		{
			m_elementType = type;
		}
	}

	/**
	 * Replaces string form with one char literal per character, each type-checked with a null type
	 * environment and this instruction's binding environment; a failed check is only printed.
	 * m_string is cleared last, so the forms stay exclusive. In array form the call does nothing.
	 */
	protected void convertStringToArray()
	{
		if (m_elements == null)
		{
			m_elements = new Instruction[m_string.length()];
	
			for (int i = 0; i < m_string.length(); i++)
			{
				LiteralInstruction c = LiteralInstruction.charLiteral(m_string.charAt(i));
				try {
					c.typeCheck(null, m_bindingEnvironment, new LinkedList());
				} catch (TypeCheckException e) { e.printStackTrace(); }
				
				m_elements[i] = (Instruction)c;
			}
	
			m_string = null;
		}
	}

	/**
	 * Deep copy with every child cloned without type information. The array constructor runs
	 * getStringContent, so a copy of an array of char literals comes back in string form.
	 */
	public Instruction cloneWithoutTypeInformation()
	{
		if (m_string != null)
		{
			return new StreamInstruction(m_string);
		}

		Instruction[] instrs = new Instruction[this.m_elements.length];

		for (int i = 0; i < this.m_elements.length; i++)
		{
			instrs[i] = this.m_elements[i].cloneWithoutTypeInformation();
		}

		return new StreamInstruction(m_elementType, instrs);
	}
       
    /**
     * The element array is copied but the child instances are shared, so replacing a slot affects
     * one copy only while changes inside a child are seen by both.
     */
    public Instruction cloneShallow()
    {
        if (m_string != null) {
            return new StreamInstruction(m_string);
        } else {
            Instruction[] instrs =
                (Instruction[])m_elements.clone();
            return new StreamInstruction(m_elementType,
                                         instrs);
        }
    }


    /**
     * Relies on getStringContent, so it may convert an array of char literals to string form
     * before escaping.
     */
    public String generateEscapedStringValue() {
        return LiteralInstruction.escape(getStringContent());
    }

    /**
     * Data-flow constant for a stream whose children are all literals. Char literals become a
     * string constant of the stream's implementation type. Otherwise each child's code is joined
     * with ", " into an initializer, giving for children a, b, c and element type T the text "new
     * T[] { a, b, c }" on non-C++ targets; C++ uses a static element array, or NEW_ARRAY(T, 0)
     * when empty.
     */
    protected String makeConstant(DataFlowCodeGenerationHelper h, CodeGenerationTracker tracker)
	{
		final Type elementType = m_elementType.resolveType(tracker.m_typeEnvironment);

		boolean allLiteralElements = true;
		
		Instruction[] elements = m_elements;

		final int start = 0;
		final int count = elements.length;

		for (int k = 0; k < count; k++)
		{
			if (! (elements[start + k] instanceof LiteralInstruction))
			{
				allLiteralElements = false;
				break;
			}
		}
		
		if (allLiteralElements && elementType.equals(CharType.s_charType))
		{
			return h.generateConstant(tracker.resolveType(this).getImplementationName(h), h.generateStringConstant(getStringContent()));
		}

		// Each child is generated once: values keeps the code strings for the C++ element array
		// and initializer joins them for other targets.
		StringBuffer initializer = new StringBuffer();
		String[] values = new String[count];

		for (int k = 0; k < count; k++)
		{
			if (k != 0)
			{
				initializer.append(", ");
			}
			
			values[k] = tracker.generateConventionally(elements[start + k], h);
			initializer.append(values[k]);
		}

		if (! h.isTargetCPP()) {
			return h.generateConstant(tracker.resolveType(this).getImplementationName(h), 
				"new " + elementType.getImplementationName(h) + "[] { " + initializer + " }");	
		}

		// On the C++ target a non-empty constant stream is a static array of the elements.
		if (count != 0) {
			return h.addConstantElements(values, elementType).m_identifier;
		}

		return h.generateConstant(tracker.resolveType(this).getImplementationName(h),
								   "NEW_ARRAY(" + elementType.getImplementationName(h) + ", 0);"); 
		
	}

    /**
     * BCEL constant for a stream whose children are all literals, always built by
     * insertStreamConstant over the whole array.
     */
    protected void makeConstant(BCELCodeGenerationHelper h, CodeGenerationTracker tracker, InstructionListBuilder builder)
	{
		final Type elementType = m_elementType.resolveType(tracker.m_typeEnvironment);

		boolean allLiteralElements = true;
		
		Instruction[] elements = m_elements;

		final int start = 0;
		final int count = elements.length;

		for (int k = 0; k < count; k++)
		{
			if (! (elements[start + k] instanceof LiteralInstruction))
			{
				allLiteralElements = false;
				break;
			}
		}
		
		// In generateCode, isString is expected to have turned an array of char literals into
		// string form before this point; reaching this case raises a system error.
		if (allLiteralElements && elementType.equals(CharType.s_charType))
		{
			
			throw new XylemError("ERR_SYSTEM", "Should not reach here");
		}
		
		insertStreamConstant(elements, elementType, h, tracker, builder);
	}

    /**
     * Fcg constant for a stream whose children are all literals. Char literals load the text and
     * call toCharArray inside a constant initialiser. Otherwise each child's code is generated
     * under the name varPrefix + "_" + k, such as "x_const_2" for the third child when varPrefix
     * is "x_const"; then the count is loaded and createArrayExpr gathers the values into an array.
     * Returns the type of the constant that was created.
     */
    protected FcgType makeConstant(FcgCodeGen h, FcgInstructionList targetList, CodeGenerationTracker tracker, String varPrefix)
	{
		final Type elementType = m_elementType.resolveType(tracker.m_typeEnvironment);

		boolean allLiteralElements = true;
		
		Instruction[] elements = m_elements;

		final int start = 0;
		final int count = elements.length;

		for (int k = 0; k < count; k++)
		{
			if (! (elements[start + k] instanceof LiteralInstruction))
			{
				allLiteralElements = false;
				break;
			}
		}
		
		FcgType constArrayVar;
		
		if (allLiteralElements && elementType.equals(CharType.s_charType))
		{
			FcgInstructionList il = h.startConstantGeneration();
			
			il.invokeInstanceMethod((FcgClassReferenceType)il.loadLiteral(this.getStringContent()),
									"toCharArray",
									FcgType.CHAR_ARRAY,
									0);
			
			h.finishConstantGeneration(varPrefix, FcgType.CHAR_ARRAY, targetList);
			constArrayVar = FcgType.CHAR_ARRAY;
			
		} else {
			FcgType arrayElementType = elementType.getFCGType(h);
			FcgInstructionList il = h.startConstantGeneration();
			
			for (int k = 0; k < count; k++)
			{
				elements[start + k].generateCode(h, tracker, varPrefix + "_" + k, false, il);
			}

			il.loadLiteral(count);
			FcgType arrayType = il.createArrayExpr(arrayElementType, true);

			h.finishConstantGeneration(varPrefix, arrayType, targetList);
			constArrayVar = arrayType;
		}
		
		return constArrayVar;
	}
	
	/**
	 * Fcg constant for the children in [start, start + count), used for literal runs: each value
	 * is pushed, the count is loaded, an array is created, and the result is registered under
	 * varPrefix as a one-dimensional array of the element type.
	 */
	protected FcgType makeConstantStream(String varPrefix, Instruction[] elements, int start, int count, FcgCodeGen h, FcgInstructionList targetList, CodeGenerationTracker tracker)
	{
		final Type elementType = m_elementType.resolveType(tracker.m_typeEnvironment);
		
		FcgType arrayElementType = elementType.getFCGType(h);
		FcgInstructionList il = h.startConstantGeneration();

		for (int k = 0; k < count; k++)
		{
			tracker.generateConventionally(elements[start + k], h, il);
		}

		il.loadLiteral(count);
		il.createArrayExpr(arrayElementType, true);

		return h.finishConstantGeneration(varPrefix, 
										  h.getArrayType(arrayElementType, 1),
										  targetList);
	}
	
	/**
	 * Data-flow constant for the children in [start, start + count): each child's code is
	 * generated and registered through addConstantElements, with the last child's type as the
	 * constant's element type. The resolved element type is computed but not kept. Callers pass
	 * runs of more than s_runs literals, so count is at least 3 and lastType is set.
	 */
	protected DataFlowCodeGenerationHelper.ConstantEntry makeConstant3(Instruction[] elements, int start, int count, DataFlowCodeGenerationHelper h, CodeGenerationTracker tracker)
	{
		m_elementType.resolveType(tracker.m_typeEnvironment);

		String[] codeStrings = new String[count];
		Type lastType = null;
		for (int k = 0; k < count; k++)
		{
			Instruction instruction = elements[start + k];

			codeStrings[k] = tracker.generateConventionally(instruction, h);

			lastType = instruction.getType(tracker.m_typeEnvironment, tracker.m_bindingEnvironment);
		}

		return h.addConstantElements(codeStrings, lastType);
	}
	
	/**
	 * Factory equivalent to the string constructor.
	 */
	public static StreamInstruction charStreamLiteral (String s)
	{
		return new StreamInstruction(s);
	}
	
	/**
	 * True for string form and for arrays whose children are all literals, including an empty
	 * array; the binding environment is not consulted.
	 */
	public boolean isStatic(BindingEnvironment b)
	{
        if(m_elements==null)
        {
            return true;
        }
		for (int i = 0; i < m_elements.length; i++)
		{
			if (! (m_elements[i] instanceof LiteralInstruction))
			{
				return false;
			}
		}

		return true;
	}
    /**
     * BCEL char[] type under which all char stream constants are registered.
     */
    static final ArrayType s_charArrayType = BCELCodeGenerationHelper.s_charArrayType;


    /**
     * Strings of at least this many chars are emitted as bytecode in chunks of this size rather
     * than as one constant.
     */
    final private static int s_stringSplitChunkSizeThreshold = 21000;

    /**
     * StringBuffer class, loaded on first need by classForName; only its name is used, for the
     * constructor call.
     */
    static Class stringBufferClass;

    /**
     * Leaves a char[] holding s in il, with one shared constant per distinct text under the key
     * "char[]/" + s. A short string becomes a string constant followed by toCharArray. A long one
     * is rebuilt from chunks in a StringBuffer, then converted with toString and toCharArray.
     */
    public static final void insertCharStreamConstant (String s, BCELCodeGenerationHelper h, InstructionListBuilder il)
	{
        String key = "char[]/" + s;

        // The initialiser is generated only when insertConstant returns false, so repeated texts
        // reuse one constant.
        if (!h.insertConstant(key, s_charArrayType, il))
        {
            InstructionListBuilder init = h.startConstantGeneration();
			
            int length = s.length();

            // 182 is the invokevirtual opcode
            if (length < s_stringSplitChunkSizeThreshold) {
                init.appendConstant(s);
                init.append(init.getClassGenerationHelper().m_if.createInvoke("java.lang.String", "toCharArray", s_charArrayType, BasicType.NO_ARGS, (short) 182));
            } else {
                // long strings are emitted in chunks and joined through a StringBuffer
                stringBufferClass = stringBufferClass == null ? classForName("java.lang.StringBuffer") : stringBufferClass;
                init.appendNewAndInvokeConstructor(stringBufferClass.getName());

                // For 50000 chars the chunks are [0, 21000), [21000, 42000) and [42000, 50000),
                // appended in order so that the buffer holds the full text.
                for (int i=0; i < length; i += s_stringSplitChunkSizeThreshold) {
                   int end   = Math.min (length, i + s_stringSplitChunkSizeThreshold);

                   init.appendConstant(s.substring(i, end));
                   init.appendInvokeMethod("java.lang.StringBuffer", "append", BasicType.STRINGBUFFER, BasicType.STRING);

                }

                // toString is invoked virtually through Object, then String.toCharArray turns the
                // joined text into the array.
                init.append(init.getClassGenerationHelper().m_if.createInvoke("java.lang.Object", "toString", BasicType.STRING, BasicType.NO_ARGS, (short) 182));
                init.append(init.getClassGenerationHelper().m_if.createInvoke("java.lang.String", "toCharArray", s_charArrayType, BasicType.NO_ARGS, (short) 182));
            }
			
            h.finishConstantGeneration(key, s_charArrayType, il);
        }
	}

    /**
     * Fcg counterpart with the same "char[]/" key sharing; the initialiser loads the whole string
     * and converts it to char[] in one step, without chunking, and the result type is always
     * CHAR_ARRAY.
     */
    public static final FcgType insertCharStreamConstant (String s, FcgCodeGen h, FcgInstructionList il)
	{
        String key = "char[]/" + s;

        if (!h.insertConstant(key, FcgType.CHAR_ARRAY, il))
        {
            FcgInstructionList init = h.startConstantGeneration();
			
            init.loadLiteral(s);
            
            init.convertExpr(FcgType.STRING, FcgType.CHAR_ARRAY);			
						
            h.finishConstantGeneration(key, FcgType.CHAR_ARRAY, il);
        }
		return FcgType.CHAR_ARRAY;
	}
	
	/**
	 * Whole-array overload: start 0 and count equal to the array length.
	 */
	public static final void insertStreamConstant (Instruction[] elements, Type eltType, 
												   BCELCodeGenerationHelper h, CodeGenerationTracker tracker, InstructionListBuilder il)
	{
		insertStreamConstant(elements, eltType, h, tracker, il, 0, elements.length);
	}
	
	/**
	 * BCEL constant for the children in [start, start + count). With char elements, their chars
	 * are joined into a string and handed to insertCharStreamConstant. Other element types are
	 * keyed by the element type's printed form plus each child's text on its own line, so equal
	 * runs share one constant. The initialiser then stores each child's value into a new array.
	 */
	public static final void insertStreamConstant (Instruction[] elements, Type eltType, 
												   BCELCodeGenerationHelper h, CodeGenerationTracker tracker, InstructionListBuilder il, int start, int count)
	{
		if (eltType.equals(CharType.s_charType))
		{
			StringBuffer buffer = new StringBuffer();

			for (int k = 0; k < count; k++)
			{
				// Every child in the range must be a literal holding a Character, or these casts
				// throw; the shown callers pass literal runs or arrays whose children are all
				// literals.
				LiteralInstruction literal = (LiteralInstruction)elements[start + k];
				char c = ((Character)literal.getValue()).charValue();
				buffer.append(c);
			}

			String s = buffer.toString();

			insertCharStreamConstant(s, h, il);
		}
		else
		{
			StringBuffer b = new StringBuffer();
			b.append(eltType.prettyPrint());
			for (int k = 0; k < count; k++)
			{
				b.append("\n");
				b.append(elements[start + k].toString());
			}

			String key = b.toString();

			org.apache.bcel.generic.Type elementTypeClass = eltType.getImplementationType(h);
			ArrayType t = new ArrayType(elementTypeClass, 1);

			if (! h.insertConstant(key, t, il))
			{
				InstructionListBuilder init = h.startConstantGeneration();
				
				init.appendNewArray(elementTypeClass, count);
				
				// Per index: DUP keeps the array reference, k is the index, the child's code
				// pushes the value, and the array store consumes all three, leaving the array for
				// the next round.
				for (int k = 0; k < count; k++)
				{
					init.appendDUP();
					init.appendConstant(k);
					
					elements[start + k].generateCode(h, tracker, null, null, init);
					
					init.append(InstructionFactory.createArrayStore(elementTypeClass));
				}
				
				h.finishConstantGeneration(key, t, il);
			}
		}
	}

	/**
	 * Whole-array Fcg overload: start 0 and full count.
	 */
	public static final void insertStreamConstant (Instruction[] elements, Type eltType, 
												   FcgCodeGen h, CodeGenerationTracker tracker, FcgInstructionList il)
	{
		insertStreamConstant(elements, eltType, h, tracker, il, 0, elements.length);
	}
	
	/**
	 * The Fcg back end builds only char stream constants; any other element type raises a system
	 * error.
	 */
	public static final void insertStreamConstant (Instruction[] elements, Type eltType, 
												   FcgCodeGen h, CodeGenerationTracker tracker, FcgInstructionList il, int start, int count)
	{
		if (eltType.equals(CharType.s_charType))
		{
			StringBuffer buffer = new StringBuffer();

			for (int k = 0; k < count; k++)
			{
				LiteralInstruction literal = (LiteralInstruction)elements[start + k];
				char c = ((Character)literal.getValue()).charValue();
				buffer.append(c);
			}

			String s = buffer.toString();

			insertCharStreamConstant(s, h, il);
		}
		else
		{
			throw new XylemError("ERR_SYSTEM", "not implemented for non-char types");
		}
	}

    /**
     * BCEL expression code that leaves the stream on the operand stack. String form pushes the
     * shared char[] constant; array form follows the constant, small-array or growable-stream plan
     * described for the class.
     */
    public void generateCode (BCELCodeGenerationHelper h, CodeGenerationTracker tracker,
                              String identifier, InstructionHandle instructionHandle, 
							  InstructionListBuilder il)
	{
        if (this.isString())
        {
            insertCharStreamConstant(m_string, h, il);
			return;
        }
		
		final TypeEnvironment typeEnv = tracker.m_typeEnvironment;
		
 		convertStringToArray();
		
		Type elementType = this.getElementType().resolveType(tracker.m_typeEnvironment);

		StreamType streamType = (StreamType)tracker.resolveType(this);
		
		// literalHistogram[k]: length of the literal run starting at k;
		// streamHistogram[k]: length of the element-typed run starting at k
		int[] literalHistogram = new int[m_elements.length];
		int[] streamHistogram = new int[m_elements.length];
		
		boolean hasVariableSubElements = false;
		
		int littlePtr = 0;
		int streamPtr = 0;
		
		int streamElements = 0;
		
		// For children [L, L, L, V, L], all element-typed, literalHistogram becomes [3, 0, 0, 0,
		// 1], streamHistogram becomes [5, 0, 0, 0, 0], streamElements is 5 and
		// hasVariableSubElements is true. A child of another type, such as a nested stream, ends
		// the element-typed run, and its own slot stays 0.
		for (int k = 0; k < m_elements.length; k++)
		{
			if (! (m_elements[k] instanceof LiteralInstruction))
			{
				littlePtr = k + 1;
				hasVariableSubElements = true;
			}
			else
			{
				literalHistogram[littlePtr]++;
			}
			
			if (elementType.equals(tracker.resolveType(m_elements[k])))
			{
				streamElements++;
				streamHistogram[streamPtr]++;
			}
			else
			{
				streamPtr = k+1;
			}
		}

		// With no variable child the whole stream is a single constant.
		if (! hasVariableSubElements)
		{
			makeConstant(h, tracker, il);
			return;
		}



		// Four or fewer children, all element-typed: a plain array of exactly that length is built
		// and filled index by index.
		if (streamElements == this.m_elements.length && streamElements < 5 )
		{
            org.apache.bcel.generic.Type implementationType = elementType.getImplementationType(h);
            
            il.appendNewArray(implementationType, m_elements.length);

			for (int k = 0; k < m_elements.length; k++)
			{
				Instruction instruction = m_elements[k];
				Type instructionType = instruction.getType(typeEnv, tracker.m_bindingEnvironment).resolveType(tracker.m_typeEnvironment);

				il.appendDUP();

				il.appendConstant(k);
				
				tracker.generateConventionally(instruction, h, null,  il);

				il.append(InstructionFactory.createArrayStore(elementType.getImplementationType(h)));
			}
		}
		else
		{

            // Initial capacity is the exact count when every child is element-typed and otherwise
            // length × 32, so three children including one nested stream give 96. The returned
            // slots are passed to every later stream helper.
            int [] slots = StreamType.generateCreateStream(il, 
														   ((streamElements == this.m_elements.length) 
															? streamElements 
															: (this.m_elements.length * 32)),
														   streamType, 
														   h, tracker);
            
			int literalRunLength = 0;
			
			for (int k = 0; k < m_elements.length; k++)
			{
				Instruction instruction = m_elements[k];
				
				Type instructionType = instruction.getType(typeEnv, tracker.m_bindingEnvironment).resolveType(tracker.m_typeEnvironment);

				if (instructionType.equals(elementType))
				{
					// A literal run of more than s_runs elements starting at k is emitted as one
					// constant and bulk-added, then k skips to the run's last element. For [L, L,
					// L, V, L], k = 0 adds three elements at once and the loop resumes at k = 3.
					if (literalHistogram[k] > s_runs)
					{
						if (literalHistogram[k] > 0)
						{
                            insertStreamConstant(m_elements, elementType, h, tracker, il, k, literalHistogram[k]);

                            StreamType.generateAddMultipleElementsToStream(h, slots, il, 
										   elementType.getStreamType(), tracker, -1,
										   literalHistogram[k]);
						}
						
						k += (literalRunLength = literalHistogram[k]) - 1;
					}
					else
					{
                        // A single element is added by making room for one slot, then start add,
                        // the value's code and finish add.
                        StreamType.generateGrowIfNeeded(h, slots, il, streamType, 1);
                        StreamType.generateStartAddElementToStream(h, slots, il, streamType, tracker);
						
						tracker.generateConventionally(m_elements[k], h, null, il);
                        
                        StreamType.generateFinishAddElementToStream(h, slots, il, streamType, tracker);
						
						literalRunLength = 0;
					}
				}
				else if (instructionType instanceof StreamType && 
						 ((StreamType)instructionType).getElementType().equals(elementType))
				{
					// A child yielding a stream of the same element type has its contents appended
					// by the tracker.
					tracker.generateAddToStream(m_elements[k], slots, il, streamType, h, null);

					literalRunLength = 0;
				}
				else
				{
					// Any other child type cannot be placed in this stream and raises a system
					// error.
					throw new XylemError("ERR_SYSTEM",
										 "type error StreamType=" + instructionType + " eltType=" + elementType + " at " + this);
				}
			}
			
            // The stream is compacted once all children have been appended.
            StreamType.generateCompactStream(slots, il, streamType, h, tracker);
		}
	}

    /**
     * Fcg version of the same plan. The stream lives in a local variable named from identifier,
     * which is loaded at the end so that the result is on the stack; the stream's Fcg type is
     * returned. When no child is variable, the constant is named identifier + "_const".
     */
    public FcgType generateCode (FcgCodeGen h, CodeGenerationTracker tracker,
                                 String identifier, boolean isTailCall, 
							  FcgInstructionList il)
	{
		final TypeEnvironment typeEnv = tracker.m_typeEnvironment;
		
        if (this.isString())
        {
            return insertCharStreamConstant(m_string, h, il);			
        }

 		convertStringToArray();
		
		Type elementType = this.getElementType().resolveType(tracker.m_typeEnvironment);

		StreamType streamType = (StreamType)tracker.resolveType(this);
		
		
		int[] literalHistogram = new int[m_elements.length];
		int[] streamHistogram = new int[m_elements.length];
		
		boolean hasVariableSubElements = false;
		
		int littlePtr = 0;
		int streamPtr = 0;
		
		int streamElements = 0;
		
		for (int k = 0; k < m_elements.length; k++)
		{
			if (! (m_elements[k] instanceof LiteralInstruction))
			{
				littlePtr = k + 1;
				hasVariableSubElements = true;
			}
			else
			{
				literalHistogram[littlePtr]++;
			}
			
			if (elementType.equals(tracker.resolveType(m_elements[k])))
			{
				streamElements++;
				streamHistogram[streamPtr]++;
			}
			else
			{
				streamPtr = k+1;
			}
		}

		if (! hasVariableSubElements)
		{
			return makeConstant(h, il, tracker, identifier+"_const");
		}

		final FcgType subCodeType = elementType.getFCGType(h);
		
		final FcgType fcgStreamType = streamType.getFCGType(h);
		
        final String holder = h.generateNewLocalVariableName(identifier);
		
		FcgVariable variable = null;

		// All values are pushed first, then one array is created from them and the holder variable
		// is defined from it.
		if (streamElements == this.m_elements.length && streamElements < 5 )
		{
            for (int k = 0; k < m_elements.length; k++)
			{
				Instruction instruction = m_elements[k];

				tracker.generateConventionally(instruction, h, il);
			}
			
			
			il.loadLiteral(m_elements.length);
			il.createArrayExpr(subCodeType, true);

			variable = il.defineVar(FcgAttrs.NONE, fcgStreamType, holder, true);
		}
		else
		{
			// The holder is declared without an initial value and then filled by
			// generateCreateStream.
			variable = il.defineVar(FcgAttrs.NONE, fcgStreamType, holder, false);


			StreamType.generateCreateStream(holder, 
											((streamElements == this.m_elements.length) 
											 ? streamElements 
											 : (this.m_elements.length * 32)),
											streamType, 
											h, il);
			
			int literalRunLength = 0;
			
			for (int k = 0; k < m_elements.length; k++)
			{
				Instruction instruction = m_elements[k];
				
				Type instructionType = instruction.getType(typeEnv, tracker.m_bindingEnvironment).resolveType(tracker.m_typeEnvironment);

				if (instructionType.equals(elementType))
				{
					if (literalHistogram[k] > s_runs)
					{
						makeConstantStream(holder + "_constStream", m_elements, k, literalHistogram[k], h, il, tracker);
						
						StreamType.generateAddMultipleElementsToStream(h, il, holder, streamType);
						
						k += (literalRunLength = literalHistogram[k]) - 1;
					}
					else
					{
						// Adds the rest of the current element-typed run in one go. k −
						// literalRunLength steps back over a just-emitted literal run to the run's
						// start. For [L, L, L, V, L], at k = 3 this gives streamHistogram[0] − 3 =
						// 2, so children 3 and 4 are added and k moves to 4.
						int runLength = streamHistogram[k-literalRunLength] - literalRunLength;

						for (int j = 0; j < runLength; j++) {
							StreamType.generateAddElementToStream(h, il, holder, streamType,
								tracker.generateConventionally(m_elements[k + j], h, il));
						}
						k += runLength - 1;
						
						literalRunLength = 0;
					}
				}
				else if (instructionType instanceof StreamType && 
						 ((StreamType)instructionType).getElementType().equals(elementType))
				{
					tracker.generateAddToStream(m_elements[k], holder, streamType, h, il, false);

					literalRunLength = 0;
				}
				else
				{
					throw new XylemError("ERR_SYSTEM",
										 "type error StreamType=" + instructionType + " eltType=" + elementType + " at " + this);
				}
			}
			
            StreamType.generateCompactStream(holder, streamType, h, il);
		}

		il.loadVar(variable);
		
		return fcgStreamType;
	}
	/**
	 * Textual code for Java or C++ targets; returns the name of the variable that holds the
	 * stream, or of the constant. String form becomes a string constant of the stream's
	 * implementation type.
	 */
	public String generateCodeBasedOnDataFlow (DataFlowCodeGenerationHelper h, CodeGenerationTracker tracker,
											   String id, boolean producesFlowOutput)
	{
        if (this.isString())
        {
            return h.generateConstant(tracker.resolveType(this).getImplementationName(h), h.generateStringConstant(m_string));			
        }
		final TypeEnvironment typeEnv = tracker.m_typeEnvironment;
		
 		convertStringToArray();

		final String holder = h.generateNewLocalVariableName(id);
		
		Type elementType = this.getElementType().resolveType(tracker.m_typeEnvironment);
		
		StreamType streamType = (StreamType)tracker.resolveType(this);
		
		
		int[] literalHistogram = new int[m_elements.length];
		int[] streamHistogram = new int[m_elements.length];
		
		boolean hasVariableSubElements = false;
		
		int littlePtr = 0;
		int streamPtr = 0;
		
		int streamElements = 0;
		
		for (int k = 0; k < m_elements.length; k++)
		{
			if (! (m_elements[k] instanceof LiteralInstruction))
			{
				littlePtr = k + 1;
				hasVariableSubElements = true;
			}
			else
			{
				literalHistogram[littlePtr]++;
			}
			
			if (elementType.equals(tracker.resolveType(m_elements[k])))
			{
				streamElements++;
				streamHistogram[streamPtr]++;
			}
			else
			{
				streamPtr = k+1;
			}
		}

		if (! hasVariableSubElements)
		{
			return makeConstant(h, tracker);
		}

		// A small stream becomes an array assigned to the holder, created with StreamType.newArray
		// on Java and the NEW_ARRAY macro on C++, followed by one "holder[k] = code;" line per
		// child.
		if (streamElements == this.m_elements.length && streamElements < 5 )
		{
			String tn = elementType.getImplementationName(h);
			if (!h.isTargetCPP()) {
				h.appendAssignment( holder, this.getType(typeEnv, tracker.m_bindingEnvironment),
				StreamType.newArray(tn, String.valueOf(this.m_elements.length)), tracker);
			} 
			else {
				h.appendAssignment( holder, this.getType(typeEnv, tracker.m_bindingEnvironment),
				 "NEW_ARRAY(" + tn + ", " + this.m_elements.length + ")", tracker);
			}
			
		    for (int k = 0; k < m_elements.length; k++)
			{
				Instruction instruction = m_elements[k];
				Type instructionType = instruction.getType(typeEnv, tracker.m_bindingEnvironment).resolveType(tracker.m_typeEnvironment);

				String code = tracker.generateConventionally(instruction, h);

				h.append(holder + "[" + k + "] = " + code + ";\n");
			}
		}
		else
		{

            StreamType.generateCreateStream(holder, 
											((streamElements == this.m_elements.length) 
											 ? streamElements 
											 : (this.m_elements.length * 32)),
											streamType, 
											h);
			
			int literalRunLength = 0;
			
			for (int k = 0; k < m_elements.length; k++)
			{
				Instruction instruction = m_elements[k];
				
				Type instructionType = instruction.getType(typeEnv, tracker.m_bindingEnvironment).resolveType(tracker.m_typeEnvironment);

				if (instructionType.equals(elementType))
				{
					if (literalHistogram[k] > s_runs)
					{
						DataFlowCodeGenerationHelper.ConstantEntry constant = makeConstant3(m_elements, k, literalHistogram[k], h, tracker);

                        // On Java targets the constant is qualified with the class name, such as
                        // "C.id" in class C; the run length is passed as text.
                        StreamType.generateAddMultipleElementsToStream(h, holder, streamType,
                            h.isTargetJava() ? (h.getClassName() + "." + constant.m_identifier) : constant.m_identifier, 
                            Integer.toString(literalHistogram[k]), -1);
						
						k += (literalRunLength = literalHistogram[k]) - 1;
					}
					else
					{
                        // Same run arithmetic as in the Fcg version; the last argument tells the
                        // helper whether every child is element-typed.
                        String [] fs = new String[streamHistogram[k-literalRunLength] - literalRunLength];

                        for (int j=0; j < fs.length; j++)
                        {
                            fs[j] = tracker.generateConventionally(m_elements[k + j], h);
                        }

						StreamType.generateAddElementToStream(h, holder, streamType, fs, 
                            streamElements == this.m_elements.length);
						
						
						k += fs.length - 1;
						
						literalRunLength = 0;
					}
				}
				else if (instructionType instanceof StreamType && 
						 ((StreamType)instructionType).getElementType().equals(elementType))
				{
					tracker.generateAddToStream(m_elements[k], holder, streamType, h, false);

					literalRunLength = 0;
				}
				else
				{
					throw new XylemError("ERR_SYSTEM",
										 "type error StreamType=" + instructionType + " eltType=" + elementType + " at " + this);
				}
			}
			
            StreamType.generateCompactStream(holder, streamType, h);
		}
		
		return holder;
	}

	/**
	 * Appends this stream's elements into the caller's stream, held in the holder slots; there is
	 * no constant-only or small-array shortcut and no compaction. String form pushes the char[]
	 * constant and bulk-adds its length in chars, while empty text adds nothing.
	 */
	public void generateCodeWithStreamOptimization(BCELCodeGenerationHelper h,
						InstructionListBuilder il,
						int [] holder, CodeGenerationTracker tracker, InstructionHandle instructionHandle)
	{
        if(this.isString())
        {
            int length = m_string.length();
            if(0!=length)
            {
                insertCharStreamConstant(m_string, h, il);

			    StreamType.generateAddMultipleElementsToStream(h, holder, il, s_charStreamType, tracker, -1, -1, -1, length);
            }
            return;
        }
 		convertStringToArray();
		
		Type elementType = this.getElementType().resolveType(tracker.m_typeEnvironment);

		StreamType streamType = (StreamType)tracker.resolveType(this);
		
		
		int[] literalHistogram = new int[m_elements.length];
		int[] streamHistogram = new int[m_elements.length];
		
		int littlePtr = 0;
		int streamPtr = 0;
		
		for (int k = 0; k < m_elements.length; k++)
		{
			if (! (m_elements[k] instanceof LiteralInstruction))
			{
				littlePtr = k + 1;
			}
			else
			{
				literalHistogram[littlePtr]++;
			}
			
			if (tracker.resolveType(m_elements[k]).equals(elementType))
			{
				streamHistogram[streamPtr]++;
			}
			else
			{
				streamPtr = k+1;
			}
		}
		
		
		int literalRunLength = 0;
		
		for (int k = 0; k < m_elements.length; k++)
		{
			Instruction instruction = m_elements[k];
			
			Type instructionType = tracker.resolveType(instruction);

			// A child whose type the tracker cannot resolve stops generation with a
			// RuntimeException.
			if (instructionType == null)
			{
				throw new RuntimeException();
			}
			
			if (instructionType.equals(elementType))
			{
				if (literalHistogram[k] > s_runs)
				{
					if (literalHistogram[k] > 0)
					{
						insertStreamConstant(m_elements, elementType, h, tracker, il, k, literalHistogram[k]);

						StreamType.generateAddMultipleElementsToStream(h, holder, il, 
																	   elementType.getStreamType(), tracker, -1, -1, -1,
																	   literalHistogram[k]);
					}

					k += (literalRunLength = literalHistogram[k]) - 1;
				}
				else
				{
					StreamType.generateGrowIfNeeded(h, holder, il, streamType, 1);
					StreamType.generateStartAddElementToStream(h, holder, il, streamType, tracker);
					
					tracker.generateConventionally(m_elements[k], h, null, il);
					
					StreamType.generateFinishAddElementToStream(h, holder, il, streamType, tracker);
						
					literalRunLength = 0;
				}
			}
			else if (instructionType instanceof StreamType && 
					 ((StreamType)instructionType).getElementType().equals(elementType))
			{
				// Only the last child receives instructionHandle; every earlier child passes null.
				tracker.generateAddToStream(m_elements[k], holder, il, streamType, h, 
					(k==m_elements.length-1) ? instructionHandle : null);

				literalRunLength = 0;
			}
			else
			{
				throw new XylemError("ERR_SYSTEM",
									 "codegen type error at " + instruction + " in " + this);
			}
		}
	}
	
	/**
	 * Data-flow counterpart that appends to the stream named identifier. It returns at once when
	 * CodeGenerationOptUtils reports length 0; otherwise string form is expanded into char
	 * literals and handled like any array.
	 */
	public void generateCodeWithStreamOptimization(DataFlowCodeGenerationHelper h,
						String identifier, CodeGenerationTracker tracker, 
						boolean dummy)
	{
		if (CodeGenerationOptUtils.getStreamLength(this, tracker.m_bindingEnvironment) == 0)
		{
			return;
		}
 		convertStringToArray();
		
		Type elementType = this.getElementType().resolveType(tracker.m_typeEnvironment);

		StreamType streamType = (StreamType)tracker.resolveType(this);
		
		
		int[] literalHistogram = new int[m_elements.length];
		int[] streamHistogram = new int[m_elements.length];
		
		int littlePtr = 0;
		int streamPtr = 0;
		
		for (int k = 0; k < m_elements.length; k++)
		{
			if (! (m_elements[k] instanceof LiteralInstruction))
			{
				littlePtr = k + 1;
			}
			else
			{
				literalHistogram[littlePtr]++;
			}
			
			if (tracker.resolveType(m_elements[k]).equals(elementType))
			{
				streamHistogram[streamPtr]++;
			}
			else
			{
				streamPtr = k+1;
			}
		}
		
		
		int literalRunLength = 0;
		
		for (int k = 0; k < m_elements.length; k++)
		{
			Instruction instruction = m_elements[k];
			
			Type instructionType = tracker.resolveType(instruction);

			if (instructionType == null)
			{
				throw new RuntimeException();
			}
			
			if (instructionType.equals(elementType))
			{
				if (literalHistogram[k] > s_runs)
				{
					DataFlowCodeGenerationHelper.ConstantEntry constant = makeConstant3(m_elements, k, literalHistogram[k], h, tracker);

					StreamType.generateAddMultipleElementsToStream(h, identifier, streamType, 
																   h.isTargetJava() ? (h.getClassName() + "." + constant.m_identifier) : constant.m_identifier,
																   Integer.toString(literalHistogram[k]), -1);
					
					k += (literalRunLength = literalHistogram[k]) - 1;
				}
				else
				{
                    String [] fs = new String[streamHistogram[k-literalRunLength] - literalRunLength];

                    for (int j=0; j < fs.length; j++)
                    {
                        fs[j] = tracker.generateConventionally(m_elements[k + j], h);
                    }

					StreamType.generateAddElementToStream(h, identifier, streamType, fs, false);
					
					
					k += fs.length - 1;
					
					literalRunLength = 0;
				}
			}
			else if (instructionType instanceof StreamType && 
					 ((StreamType)instructionType).getElementType().equals(elementType))
			{
				// The dummy flag is passed on only for the last child and is false for the rest.
				tracker.generateAddToStream(m_elements[k], identifier, streamType, h, dummy && (k==m_elements.length-1));

				literalRunLength = 0;
			}
			else
			{
				throw new XylemError("ERR_SYSTEM",
									 "codegen type error at " + instruction + " in " + this);
			}
		}
	}

	/**
	 * Fcg counterpart that appends to holderName, using holderType for every add while elementType
	 * comes from this instruction. It has no empty-stream or string shortcut; literal runs go
	 * through constants named holderName + "_constStream".
	 */
	public void generateCodeWithStreamOptimization(FcgCodeGen h, FcgInstructionList il, String holderName,
						StreamType holderType, CodeGenerationTracker tracker, boolean dummy)
	{
 		convertStringToArray();
		
		Type elementType = this.getElementType().resolveType(tracker.m_typeEnvironment);
		
		
		int[] literalHistogram = new int[m_elements.length];
		int[] streamHistogram = new int[m_elements.length];
		
		int littlePtr = 0;
		int streamPtr = 0;
		
		for (int k = 0; k < m_elements.length; k++)
		{
			if (! (m_elements[k] instanceof LiteralInstruction))
			{
				littlePtr = k + 1;
			}
			else
			{
				literalHistogram[littlePtr]++;
			}
			
			if (tracker.resolveType(m_elements[k]).equals(elementType))
			{
				streamHistogram[streamPtr]++;
			}
			else
			{
				streamPtr = k+1;
			}
		}
		
		
		int literalRunLength = 0;
		
		for (int k = 0; k < m_elements.length; k++)
		{
			Instruction instruction = m_elements[k];
			
			Type instructionType = tracker.resolveType(instruction);

			if (instructionType == null)
			{
				throw new RuntimeException();
			}
			
			if (instructionType.equals(elementType))
			{
				if (literalHistogram[k] > s_runs)
				{
					makeConstantStream(holderName + "_constStream", m_elements, k, literalHistogram[k], h, il, tracker);
					
					StreamType.generateAddMultipleElementsToStream(h, il, holderName, holderType);
					
					k += (literalRunLength = literalHistogram[k]) - 1;
				}
				else
				{
					int runLength = streamHistogram[k-literalRunLength] - literalRunLength;
					
					for (int j = 0; j < runLength; j++) {
						StreamType.generateAddElementToStream(h, il, holderName, holderType,
							tracker.generateConventionally(m_elements[k + j], h, il));
					}
					
					k += runLength - 1;
					literalRunLength = 0;
				}
			}
			else if (instructionType instanceof StreamType && 
					 ((StreamType)instructionType).getElementType().equals(elementType))
			{
				tracker.generateAddToStream(m_elements[k], holderName, holderType, h, il, dummy && (k==m_elements.length-1));
				literalRunLength = 0;
			}
			else
			{
				throw new RuntimeException("codegen type error at " + instruction + " in " + this);
			}
		}
	}
	
	/**
	 * Each child is replaced in place by its reduced form, since newInstructions is the same array
	 * as m_elements. The instruction then puts itself in top[0] and drops its binding environment;
	 * string form does only these last two steps.
	 */
	public void generateReducedForm(ReductionHelper helper, Instruction[] top, BindingEnvironment b)
	{
		if (m_elements != null)
		{
			int count = m_elements.length;

			Instruction [] newInstructions = m_elements;

			for (int i = 0; i < count; i++)
			{
				newInstructions[i] = helper.reduceToBasicInstruction(top, m_elements[i],  b);
			}

			m_elements = newInstructions;
		}
		
		top[0] = this;
		
		m_bindingEnvironment = null;
	}

	/**
	 * Every StreamOptimizationStyle is accepted; other styles are left to the superclass.
	 */
	protected boolean supportsCodeGenerationOptimizationInternal(CodeGenerationOptimizationStyle style, TypeEnvironment typeEnvironment, BindingEnvironment bindingEnvironment)
	{
		if (style instanceof StreamOptimizationStyle)
		{
			return true;
		}
		
		return super.supportsCodeGenerationOptimizationInternal(style, typeEnvironment, bindingEnvironment);
	}

	/**
	 * String form prints as quoted, escaped text. Array form prints on a new line as "(stream
	 * <type> children…)", with children one level deeper. Because isString may convert first, an
	 * array of char literals prints as a string.
	 */
	public void toString (PrettyPrinter p, int indent)
	{
		if (isString())
		{
			p.printToken("\"" + LiteralInstruction.escape(m_string) + "\"", indent);
			
			return;
		}

		p.newline();
		p.printFormOpen("stream", indent);

		p.printToken(getElementType().prettyPrint(), indent + 1);
			
		for (int i = 0; i < m_elements.length; i++)
		{
			m_elements[i].toString(p, indent + 1);
		}

		p.print(")");
	}

	/**
	 * Returns the text of a char stream, switching to string form when the element type is char
	 * and every child is a char literal. ['a', 'b'] becomes "ab" and m_elements becomes null.
	 * Otherwise null is returned and the array is left as it was.
	 */
	public String getStringContent()
	{
		if (m_string != null)
		{
			return m_string;
		}
		
		if (this.isStatic(null) && this.getElementType().equals(CharType.s_charType))
		{
			StringBuffer b = new StringBuffer();

			for (int i = 0; i < m_elements.length; i++)
			{
				if (! (m_elements[i] instanceof LiteralInstruction) || 
					! (((LiteralInstruction)m_elements[i]).getValue() instanceof Character))
				{
					return null;
				}

				char c = ((Character)(((LiteralInstruction)m_elements[i]).getValue())).charValue();

				b.append(c);
			}

			// The string is stored only after every child has passed, so an early null return
			// leaves array form untouched.
			m_string = b.toString();
			m_elements = null;
			
			return m_string;
		}

		return null;
	}

	/**
	 * Interpreter entry. String form returns a StringStream over the text; array form picks an
	 * appender by element type and lets each child append to it. Debugger.leave receives the
	 * result, and its return value is what the caller gets. The interceptor is notified only when
	 * it is non-null.
	 */
	public Object evaluate (Environment env, Function m, IDebuggerInterceptor interceptor, boolean isTailCall)
	{
	    if (null != interceptor)
		  interceptor.enter(this, env, m);
 		
		if (m_elements == null)
		{
			return Debugger.leave(interceptor, this, env, m, new StringStream(m_string));
		}
		
		// Each element appends itself, so nested streams are spliced in.
		IAppendableStream s = newAppendableStream(m_elementType);

		for (int i = 0; i < m_elements.length; i++)
		{
			m_elements[i].evaluate(s, env, m, interceptor);
		}

		return Debugger.leave(interceptor, this, env, m, s);
	}

	/**
	 * The appender for a stream of the given element type: chars go to a CharArrayWriterStream, tags
	 * to a TagStream and anything else to a ListStream.
	 */
	static IAppendableStream newAppendableStream(Type elementType)
	{
		return elementType.equals(CharType.s_charType)
			? (IAppendableStream) new CharArrayWriterStream()
			: ((elementType instanceof TagType) 
				? ((IAppendableStream)new TagStream()) 
				: ((IAppendableStream)new ListStream()));
	}

	/**
	 * Appending variant used when an enclosing stream collects results. String form appends its
	 * text as one StringStream, and array form lets each child append itself in order. leave gets
	 * null because nothing is returned.
	 */
	public void evaluate (IAppendableStream resultReceiver, Environment env,
						  Function m, IDebuggerInterceptor interceptor)
	{
		if (null != interceptor)
		  interceptor.enter(this, env, m);
 		
		if (m_elements == null)
		{
			resultReceiver.append(new StringStream(m_string));
		}
		else
		{
			if (m_elementType.equals(CharType.s_charType))
			{
			    for (int i = 0; i < m_elements.length; i++)
			    {
				   m_elements[i].evaluate(resultReceiver, env, m, interceptor);
			    }
			}
			else
			{
			    for (int i = 0; i < m_elements.length; i++)
			    {
				   m_elements[i].evaluate(resultReceiver, env, m, interceptor);
			    }
			}
		}
		
		Debugger.leave(interceptor, this, env, m, null);
	}
	
	/**
	 * Two string forms compare by text. Two array forms need equal lengths, matching element types
	 * and pairwise equal children. Any other combination falls back to superclass equality plus
	 * equal element types.
	 */
	public boolean equals(Object o)
	{
		
		if (o == null || !(o instanceof StreamInstruction))
		{
			return false;
		}
		
		StreamInstruction other = (StreamInstruction)o;
		
		if (other.m_string != null && m_string != null)
		{
			return m_string.equals(other.m_string);
		}
		else if (other.m_elements != null && m_elements != null)	
		{
			if (other.m_elements.length != m_elements.length)
			{
				return false;
			}
			
			if (m_elementType != null && other.m_elementType != null)
			{
				// Element types are compared by reference, so distinct but equal Type objects
				// count as different; the check is skipped when either is null.
				if (m_elementType != other.m_elementType)
				{
					return false;
				}
			}
			
			for (int i = 0; i < m_elements.length; ++i)
			{
				// A hash mismatch rejects quickly before the full pairwise equals below.
				if (m_elements[i].hashCode() != other.m_elements[i].hashCode())
				{
					return false;
				}
			}

			for (int i = 0; i < m_elements.length; ++i)
			{
				if (!m_elements[i].equals(other.m_elements[i]))
				{
					return false;
				}
			}

			return true;
		} 
		else
		{
			if (!super.equals(o))
			{
				return false;
			}

			return m_elementType.equals(other.m_elementType);
		}
	}
	
	/**
	 * String form has no children whose dependencies need recording.
	 */
	public void determineDataDependencies (Binding [] b, HashMap resultMap, Instruction causeInstruction, int causeIndex, BindingEnvironment env)
	{
		if (m_string != null)
		{
			return;
		}
		
		super.determineDataDependencies(b, resultMap, causeInstruction, causeIndex, env);
	}

	/**
	 * As above, nothing to record in string form.
	 */
	public void determineDataDependencies (Set causeSet)
	{
		if (m_string != null)
		{
			return;
		}
		
		super.determineDataDependencies(causeSet);
	}

	/**
	 * Switches to array form; the given array is stored as is, not copied.
	 */
	public void setElements(Instruction[] elements)
	{
		m_elements = elements;
		m_string = null;
	}

	/**
	 * The superclass substitutes in the children; the element type is substituted here.
	 */
	public void replaceTypeVariables(Map subst)
    {
        super.replaceTypeVariables(subst);
		m_elementType = m_elementType.replaceType(subst);
    }
    
	/**
	 * Intentionally empty: this instruction performs no check of its own after reduction.
	 */
	public void typeCheckReduced(TypeEnvironment env, BindingEnvironment bindingEnv, 
                                  LinkedList reductionMacros)
    {
    }
    
	/**
	 * String form contains no bindings, so the same instance is returned.
	 */
	public Instruction replaceBindings(Map subst)
	{
		if (m_string != null)
		{
			return this;
		}

		return super.replaceBindings(subst);
	}

	/**
	 * String form has no names to rename; a fresh string instruction is returned.
	 */
	public Instruction assignNewNames(Map subst, INewNameGenerator newNameGen)
	{
		if (m_string != null)
		{
			return new StreamInstruction(m_string);
		}

		return super.assignNewNames(subst, newNameGen);
	}

	/**
	 * String form clones to a fresh string instruction without consulting the superclass.
	 */
	public Instruction cloneReduced()
	{
		if (m_string != null)
		{
			return new StreamInstruction(m_string);
		}

		return super.cloneReduced();
	}

	/**
	 * Inverse of write. String form sets the element type to char because write does not store it;
	 * array form reads the type, the count and then each child within bindingEnv.
	 */
	public void read (ReadObjectFileHelper h, BindingEnvironment bindingEnv)
        throws java.lang.Exception
    {
		// tag 1: stored as a string, otherwise as an element list
		if (h.readByte() == 1)
        {
            m_string = h.readString();
            
            m_elementType = CharType.s_charType;
        }
        else
        {
            m_elementType = h.readType();
            
            m_elements = new Instruction[h.readInt()];

            for (int i = 0; i < m_elements.length; i++)
            {
                m_elements[i] = h.readInstruction(bindingEnv);
            }
        }
    }
    
	/**
	 * Layout: byte 1 followed by the text, or byte 0 followed by the element type, an int count
	 * and each child. "ab" is written as 1 then "ab".
	 */
	public void write (WriteObjectFileHelper h) throws IOException
    {
        if (m_string != null)
        {
            h.writeByte(1);
            h.writeString(m_string);
        }
        else
        {
            h.writeByte(0);
            h.writeType(m_elementType);
            
            h.writeInt(m_elements.length);
            for (int i = 0; i < m_elements.length; i++)
                h.writeInstruction(m_elements[i]);
        }
    }
    
	/**
	 * Fixed 4 for string form, otherwise 2 + 2 per child, so three children give 8.
	 */
	public int byteCodeSize ()
	{
        if (m_string!=null)
            return 4;
		
		return 2 + (2 * getChildInstructionCount());
	}
	
	/**
	 * String form has no child objects to add, so only its own size counts.
	 */
	public int accumulateByteCodeSize ()
	{
        if (m_string==null)
            return super.accumulateByteCodeSize();
		else
			return byteCodeSize();
	}
    
	/**
	 * String form has no children to clear, so only the checked flag and the binding environment
	 * are reset.
	 */
	public void clearTypeInformation ()
	{
        if (m_string==null)
            super.clearTypeInformation();
        else
        {
			m_hasBeenTypechecked = false;
            m_bindingEnvironment = null;
        }	}

    /**
     * String form resolves its element type and cached type directly, since there are no children
     * for the superclass to walk.
     */
    public void standardizeTypes (Set visitedTypes, TypeEnvironment env) {
        if (m_string != null) {
            m_elementType =  m_elementType.resolveTypeAsMuchAsPossible(env, visitedTypes);
            Type type = getCachedType();
            if (type != null)  {
                type = type.resolveTypeAsMuchAsPossible(env, visitedTypes);
                setCachedType(type);
            }
        } else {
            super.standardizeTypes(visitedTypes, env);
        }
    }

	/**
	 * String form holds no aliases, so it returns itself.
	 */
	public Instruction removeAliases(HashMap substitutions)
	{
		if (m_string != null)
		{
			return this;
		}
		
		return super.removeAliases(substitutions);
	}

	/**
	 * Regroups the children into sub-streams of avg elements each, cloned without type
	 * information, and makes those sub-streams the new children; the element type is unchanged, so
	 * code generation splices them. With 5 children and avg 2 the groups are [0, 1], [2, 3] and
	 * [4].
	 */
	public void split (int avg)
	{
		if (m_string != null)
		{
			throw new XylemError("ERR_SYSTEM", "can't split String stream!");
		}

		if (avg <= 0)
		{
			throw new XylemError("ERR_SYSTEM", "can't split with zero grain!");
		}

        LinkedList streamList = new LinkedList();
        LinkedList list = new LinkedList();
		
		for (int i = 0; i < m_elements.length; i++)
		{
			if (i > 0 && (i % avg) == 0)
			{
                // The list constructor may put a group of char literals into string form.
                streamList.add( new StreamInstruction(getElementType(), list));
                list = new LinkedList();
			}
			
			list.add(m_elements[i].cloneWithoutTypeInformation());
		}
		
		if (list.size() > 0)
		{
            streamList.add( new StreamInstruction(getElementType(), list)); 
		}

		Object s[] = streamList.toArray();
		
		m_elements = new Instruction[s.length];
		
		for (int i = 0; i < s.length; i++)
		{
			m_elements[i] = (Instruction)s[i];
		}
	}

	/**
	 * Splits into halves, rounding avg down: 5 children give avg 2 and three sub-streams, while a
	 * single child gives avg 0 and raises the zero-grain error.
	 */
	public void split()
	{
		if (m_elements == null)
		{
			throw new XylemError("ERR_SYSTEM", "StreamInstruction.m_elements: NULL");
		}
		
		split(m_elements.length/2);
		
	}

	/**
	 * String form has no descendant instructions to count.
	 */
	protected int doesDescendentCountExceedThresholdHelper(int current)
	{
		if (this.isStoredAsString())
		{
			return current;
		}
		return super.doesDescendentCountExceedThresholdHelper(current);
	}

    /**
     * In array form every child must support match destruction and is checked in turn; any other
     * child raises a TypeCheckException naming it. String form skips these checks. The pattern
     * type is always the element type's stream type.
     */
    public Type typeCheckDestruction(TypeEnvironment env,
                                     BindingEnvironment bindingEnv) 
    	throws TypeCheckException {
        if(!this.isString())
        {
            for (int i=0; i < m_elements.length; i++) {
                Instruction instruction = m_elements[i];
                if (instruction instanceof IMatchDestructable) {
                    ((IMatchDestructable)instruction).typeCheckDestruction(env, bindingEnv);
                }
                else {
                    throw new TypeCheckException(
                        XylemMsg.createXylemMessage(
                            "ERR_SYSTEM",
                            instruction + " not supported in match2 pattern"),
                        this);
                }
            }
        }
        return m_elementType.getStreamType();
	}

    /**
     * Only string form is desugared: the stream is bound to one fresh identifier, its deep
     * equality with nameInstruction to another, and the result is a ChooseInstruction over that
     * flag with the fail and fatal generators' output. Array form returns null.
     */
    public Instruction desugarDestruction(Instruction nameInstruction, 
                                          ReductionHelper helper, 
                                          IMatchDestructable.Generator fail, 
                                          IMatchDestructable.Generator fatal, BindingEnvironment bindingEnv) {
        if (this.isString()) {
            Object id1 = helper.generateReducedIdentifier("");
            Object id2 = helper.generateReducedIdentifier("");
            return new LetInstruction(
                id1,
                this,
                new LetInstruction(
                    id2,
                    new DeepEqualityInstruction(
                        nameInstruction, 
                        new IdentifierInstruction(id1)),
                    new ChooseInstruction(
                        new IdentifierInstruction(id2), 
                        fail.generate(), 
                        fatal.generate())));
        }
        return null;
    }

    /**
     * A missing class is rethrown as NoClassDefFoundError carrying the original message.
     */
    static Class classForName (String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException ex)  {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
}
