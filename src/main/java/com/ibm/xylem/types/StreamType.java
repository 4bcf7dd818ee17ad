/*
 * Describes an ordered collection whose elements all share one element type, and emits
 * stream-building code for three back ends: Java or C++ source text through
 * DataFlowCodeGenerationHelper, BCEL bytecode, and FCG instruction lists. In generated code a
 * stream is the pair of variables <name>_stream (the array) and <name>_size (elements in use),
 * plus <name>_original, which is non-null only while the array is a buffer borrowed from a
 * per-type pool of reusable 1024-element arrays. A stream's life runs as generateCreateStream,
 * then any add and grow calls, then generateCompactStream, which hands back an exact-length array
 * and returns the pooled buffer. Pools and resize helpers are emitted once per type, with the
 * generator's generationMemos maps remembering the names already made. The type operations
 * (resolve, replace, duplicate, expand aliases) transform the element type and rewrap it through
 * its getStreamType.
 */
package com.ibm.xylem.types;

import org.apache.bcel.generic.ArrayType;
import org.apache.bcel.generic.BasicType;
import org.apache.bcel.generic.BranchInstruction;
import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.MethodGen;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.Module;
import com.ibm.xylem.Type;
import com.ibm.xylem.TypeEnvironment;
import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.ClassGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.codegen.fcg.iface.FcgCodeGen;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgAttrs;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgClassGeneration;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgClassReferenceType;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgInstructionList;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgVariable;
import com.ibm.xylem.interpreter.IStream;
import com.ibm.xylem.interpreter.ListStream;
import com.ibm.xylem.interpreter.StringStream;
import com.ibm.xylem.utils.XylemError;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

/**
 * A collection of zero or more elements with a unique order.
 */
public final class StreamType extends Type implements ICollectionType, Serializable
{
  private static final long serialVersionUID = 7675041141206643421L;

  /**
   * The only child type; the constructor keeps it from being a StreamType, so streams are never
   * nested.
   */
  protected Type m_elementType;

  public StreamType(Type elementType)
  {
    // A stream of streams is rejected outright, which is why makeStreamType and makeAtomicType
    // only ever add or strip a single level.
    if (elementType instanceof StreamType)
      throw new XylemError("ERR_SYSTEM","can\'t create a stream type of a stream type");
    m_elementType = elementType;
  }

  public Type expandTypeAliases(Module module)
  {
    // Rebuilds through the expanded element's getStreamType instead of constructing a new
    // StreamType, so the result is whatever stream instance the element type hands out.
    return m_elementType.expandTypeAliases(module).getStreamType();
  }

  public static StreamType makeStreamType(Type elementType)
  {
    // Idempotent wrapper: for an element type int it returns int's getStreamType(), while an int[]
    // stream comes back as the same object, never int[][].
    if (elementType instanceof StreamType)
      return (StreamType)elementType;
    else
      return elementType.getStreamType();
  }
  
  public static Type makeAtomicType(Type type)
  {
    // Inverse of makeStreamType: strips exactly one stream level, enough because streams cannot
    // nest.
    if (type instanceof StreamType)
      return ((StreamType)type).getElementType();
    else
      return type;
  }

  public boolean equals(Object o)
  {
    // Equality is structural on the element type, matching hashCode, which is derived from the
    // element's hash alone.
    return (o != null) && (o instanceof StreamType) 
      && ((StreamType)o).m_elementType.equals(m_elementType);
  }

  public Type duplicateType(Map mapActualToDuplicate)
  {
    // The map is checked first, so a stream that has already been copied maps to that same copy;
    // only unseen streams duplicate their element and rewrap it.
    Type m = (Type)mapActualToDuplicate.get(this);
    if (m != null)
      return m;
    else
      return m_elementType.duplicateType(mapActualToDuplicate).getStreamType();
  }

  public Type replaceType(Map ops)
  {
    // A stream listed as a key in ops is replaced whole; otherwise the replacement is pushed down
    // into the element type and the result rewrapped.
    Type m = (Type)ops.get(this);
    if (m != null)
      return m;
    else
      return m_elementType.replaceType(ops).getStreamType();
  }

  public String toString()
  {
    // Appends one bracket pair per level, e.g. an element printed as "int" gives "int[]".
    return m_elementType.toString()+"[]";
  }

  public String getImplementationName(DataFlowCodeGenerationHelper ccg)
  {
    // The suffix comes from the helper's m_arraySuffix, so the same call serves both Java and C++
    // targets.
    return m_elementType.getImplementationName(ccg)+ccg.m_arraySuffix;
  }

  public org.apache.bcel.generic.Type getImplementationType(BCELCodeGenerationHelper cgh)
  {
    // A one-dimensional BCEL array of the element's implementation type; BCEL code keeps the count
    // in a separate int register.
    return new ArrayType(m_elementType.getImplementationType(cgh),1);
  }

  /** Return the java.lang.Class object that represents this type. */
  public Class getJavaType()
  {
    // A one-element array of the element class is built only so its getClass() can be read; for a
    // String element this yields String[].class.
    return Array.newInstance(getElementType().getJavaType(),new int[1]).getClass();
  }

  public Object createStream(Object value)
  {
    // A null value fails here with a NullPointerException from getClass().
    if (value.getClass().isArray())
    {
      // Each array entry is converted by the element type before being appended, so entries become
      // whatever the element type's createStream returns.
      ListStream result = new ListStream();
      int length = Array.getLength(value);
      for (int i = 0; i < length; i++)
      {
        Object o = Array.get(value,i);
        result.append(m_elementType.createStream(o));
      }
      return result;
    }
    else if (value instanceof String)
    {
      // A string becomes a StringStream directly instead of a list of per-character values.
      return new StringStream((String)value);
    }
    else
    {
      // A single value is converted by the element type; if that already produced a stream it is
      // returned as is, otherwise it is wrapped in a one-element ListStream.
      Object obj = m_elementType.createStream(value);
      if (obj instanceof IStream)
        return obj;
      else
        return new ListStream(obj);
    }
  }

  public Type getElementType()
  {
    return m_elementType;
  }

  public Type resolveType(TypeEnvironment environment)
  {
    // A null result means the element could not be resolved in this environment, and that null is
    // passed on unwrapped.
    Type reducedType = m_elementType.resolveType(environment);
    if (reducedType == null)
      return null;
    else
      return reducedType.getStreamType();
  }

  /**
   * Emit the end of the loop for a data flow style iteration.
   */
  public void generateDataFlowLoopEnd(DataFlowCodeGenerationHelper ccg,String prefix,String collection,CodeGenerationTracker tracker)
  {
    // Closes the for block opened by generateDataFlowLoopStart; the parameters are not needed
    // because that loop header has no matching tail code.
    ccg.append("}\n");
  }

  /**
   * Emits "for (int i = 0; i < length; i++) {" and assigns collection[i] to tempVar; the
   * collection is generated once into collectionName, which is returned so the caller can refer to
   * it, and the block must later be closed by generateDataFlowLoopEnd.
   */
  public String generateDataFlowLoopStart(DataFlowCodeGenerationHelper ccg,Instruction instr,String tempVar,CodeGenerationTracker tracker)
  {
    String indexVar = ccg.generateNewLocalVariableName();
    String collectionName = tracker.generateConventionally(instr,ccg);
    ccg.append("for (int "+indexVar+" = 0; "+indexVar+" < "+generateLengthExpression(ccg,collectionName)+"; "+indexVar+"++) {\n");
    ccg.appendAssignment(tempVar,m_elementType,collectionName+"["+indexVar+"]",tracker);
    return collectionName;
  }

  /**
   * Bookkeeping passed from the BCEL generateLoopStart to generateLoopEnd: the handle to jump back
   * to, the exit branch whose target is unknown until the loop ends, and the register holding the
   * cached length.
   */
  static class LoopState extends BCELLoopState
  {
    InstructionHandle m_loopStart;
    BranchInstruction m_loopBranch;
    int m_lenVar;
  }

  /**
   * The emitted layout is: collection into a register, index = 0, length = arraylength stored
   * once, then at m_loopStart the test index >= length exits, otherwise collection[index] is
   * stored into the element register and the body follows; the returned state must be handed to
   * generateLoopEnd.
   */
  public BCELLoopState generateLoopStart(BCELCodeGenerationHelper b, Instruction loopSource,
                               CodeGenerationTracker c, InstructionListBuilder ilb)
  {
    LoopState state = new LoopState();
    state.m_collectionVar = c.generateConventionallyIntoRegister(loopSource,b,ilb);
    state.m_indexVar = c.allocateRegister(); // The loop index 0..length
    ilb.appendConstant(0);
    ilb.appendIStore(state.m_indexVar);
    state.m_lenVar = c.allocateRegister(); // The collection length
    ilb.appendALoad(state.m_collectionVar);
    ilb.appendArrayLength();
    ilb.appendIStore(state.m_lenVar);

    // if (index < length)
    state.m_loopStart = ilb.appendILoad(state.m_indexVar);
    // Together with the index loaded at m_loopStart this pushes index and length, so every
    // iteration starts by re-testing the bound.
    ilb.appendILoad(state.m_lenVar);
    // The exit target is left open here and patched in generateLoopEnd once the end of the body is
    // known.
    state.m_loopBranch = ilb.appendIficmpge();

    // The element register is allocated with the element's implementation type, and
    // appendArrayLoad and appendStore pick their instructions from the element type, so primitive
    // and reference elements use the matching opcodes.
    state.m_elementVar = c.allocateRegister(getElementType().getImplementationType(b));
    ilb.appendALoad(state.m_collectionVar);
    ilb.appendILoad(state.m_indexVar);
    ilb.appendArrayLoad(getElementType());
    ilb.appendStore(getElementType(),state.m_elementVar);
    return state;
  }

  public void generateLoopEnd(BCELCodeGenerationHelper b, BCELLoopState state, 
                               CodeGenerationTracker c, InstructionListBuilder ilb)
  {
    // The cast means the state must come from this class's BCEL generateLoopStart.
    StreamType.LoopState ls = (StreamType.LoopState)state;
    // Advances the index and jumps back to the bound test at m_loopStart.
    ilb.appendLocalIncrement(ls.m_indexVar);
    ilb.appendGoto(ls.m_loopStart);
    // The NOP after the back jump gives the exit branch a target even when nothing else has been
    // emitted yet, so leaving the loop falls through to whatever the caller emits next.
    ls.m_loopBranch.setTarget(ilb.appendNOP());
  }

  //
  // FCG Based Implementation
  //

  public FcgVariable generateLoopStart(FcgCodeGen cg, FcgInstructionList ilb,
                               Instruction loopSource, FcgType elementType,
                               CodeGenerationTracker t)
  {
    // A fresh prefix keeps the stream, index and member variable names of nested loops apart.
    final String loopPrefix = cg.generateNewLocalVariableName();
    FcgType streamType = t.generateConventionally(loopSource,cg,ilb);
    // The stream expression is evaluated once and held in a final variable, so the bound and the
    // element reads all use the same array.
    FcgVariable streamVar = ilb.defineVar(FcgAttrs.FINAL,streamType,loopPrefix,true);

    // The loop index 0..length
    ilb.loadLiteral(0);
    // Defined with an initial value, this takes the literal 0 pushed just before as the index's
    // starting value.
    FcgVariable streamIndexVar = ilb.defineVar(FcgAttrs.NONE,FcgType.INT,loopPrefix + "_loopIndex",true);

    // while (loopIndex < collectionLength), incrementing loopIndex
    ilb.loadVar(streamIndexVar);
    // Together with the index loaded just before, this pushes the loop condition index <
    // stream.length.
    ilb.loadVar(streamVar);
    ilb.arrayLengthExpr();
    ilb.binaryOperationExpr(FcgInstructionList.OP_COMPARE_LT);
    // The pre-increment of the index is pushed as the loop's update expression, after the
    // condition; beginConditionalLoop is handed both (2) when it opens the loop.
    ilb.preIncrementAndLoadLocalVariable(streamIndexVar);
    ilb.beginConditionalLoop(loopPrefix + "_loop",2);

    // curMember = collection[loopIndex]
    ilb.loadVar(streamVar); // stream variable
    // Reads stream[index] into <prefix>_currentMember at the top of every iteration.
    ilb.loadVar(streamIndexVar);
    ilb.loadArrayElement(elementType);
    FcgVariable curMember = ilb.defineVar(FcgAttrs.NONE,elementType,loopPrefix + "_currentMember",true);

    // The caller's body reads the current element through this variable; the loop is closed by
    // generateLoopEnd(FcgInstructionList, FcgVariable).
    return curMember;
  }
  
  public void generateLoopEnd(FcgInstructionList ilb, FcgVariable loopVar)
  {
    // Only closes the conditional loop; loopVar is not needed because the update expression was
    // given when the loop was opened.
    ilb.endConditionalLoop();
  }
  
  /**
   * Declares a per-type pool once: a member array of 10 stream slots plus two ints, _next (slots
   * currently lent out) and _created (slots that already hold a 1024-element buffer); a later call
   * for the same implementation name reuses the remembered member name.
   */
  private static String generateBufferCache(StreamType type, DataFlowCodeGenerationHelper ccg)
  {
    Type elementType = type.getElementType();
    String streamType = type.getImplementationName(ccg);
    String elementName = elementType.getImplementationName(ccg);
    final String bufferCacheWaterMark = "_buffer_cache";
    // Keyed by the stream's implementation name, so for an implementation name "int[]" the memo
    // key is "int[]_buffer_cache" and every int stream shares one pool.
    String generationMemo = streamType + bufferCacheWaterMark;

    String buffer_cache = (String)ccg.generationMemosGet(generationMemo);
    if (buffer_cache == null)
    {
      buffer_cache = ccg.generateNewMemberVariableName(bufferCacheWaterMark);
      if (ccg.isTargetCPP())
      {
        // C++ gets a fixed array of 10 slots, whose capacity generateCreateStream later measures
        // with sizeof.
        ccg.appendConstantStatement(streamType + " " + buffer_cache + "[10];\n");
      }
      else
      {
        // For streamType "int[]" and element "int", newArray gives "new int[10]" and the appended
        // "[]" completes it to "new int[10][]".
        ccg.appendConstantStatement(streamType + "[] " + buffer_cache + 
          " = " + newArray(elementName, "10") + "[];\n");
      }

      // The generated create and release code keeps 0 <= _next <= _created <= 10 as long as every
      // create that borrowed a buffer is matched by one release.
      ccg.appendConstantStatement("int " + buffer_cache + "_next = 0"+";\n");
      ccg.appendConstantStatement("int " + buffer_cache + "_created = 0"+";\n");

      ccg.generationMemosPut(generationMemo,buffer_cache);
    }

    return buffer_cache;
  }
  
  /**
   * Unlike the text version, the three pool fields are added to the current class once, but the
   * null test that allocates the slot array is emitted at every call site, since this is called
   * from both generateCreateStream and generateReleaseLastBuffer.
   */
  private static String generateBufferCache(StreamType type, FcgCodeGen cg, FcgInstructionList ilb)
  {
    final FcgType streamType = type.getFCGType(cg);
    final String bufferCacheWaterMark = "_buffer_cache";
    // The key uses the FCG type name, so streams of the same element type share one pool within
    // the class being generated.
    final String generationMemo = streamType.getTypeName() + bufferCacheWaterMark;

    final String buffer_cache = (String)cg.generationMemosGet(generationMemo);
    if (buffer_cache == null)
    {
      final String new_buffer_cache = cg.generateNewMemberVariableName(bufferCacheWaterMark);      
      
      FcgClassGeneration currentClass = cg.getCurrentFcgClassGen();

      // The slot array field is declared without an initializer, which is why the code below
      // allocates it on first use.
      currentClass.addInstanceField(FcgAttrs.NONE,cg.getArrayType(streamType,1),new_buffer_cache);
      currentClass.addInstanceField(FcgAttrs.NONE,FcgType.INT,new_buffer_cache + "_next");
      currentClass.addInstanceField(FcgAttrs.NONE,FcgType.INT,new_buffer_cache + "_created");

      // After this, the memo holds the new name, so the lookup just below also finds it on the
      // first call.
      cg.generationMemosPut(generationMemo,new_buffer_cache);
    }
    // The pool is made where it is first needed at run time: the code of the first sight of the
    // type may be in a branch or a method that does not run first.
    final String name = buffer_cache == null ? (String)cg.generationMemosGet(generationMemo) : buffer_cache;
    // Ten slots, the same as the text back end's pool.
    final int initSize = 10; 
    // The emitted code is "if (this.pool == null) this.pool = new T[10]": the field is loaded
    // twice, first for the comparison and then as the assignment target that storeAtStmt writes
    // the new array into.
    final FcgClassReferenceType thisVar = cg.generateThisVar(ilb);
    ilb.loadInstanceField(thisVar,name,cg.getArrayType(streamType,1));
    ilb.loadNull();
    ilb.binaryOperationExpr(FcgInstructionList.OP_COMPARE_EQ);
    ilb.beginIf();
    cg.generateThisVar(ilb);
    ilb.loadInstanceField(thisVar,name,cg.getArrayType(streamType,1));
    ilb.loadLiteral(initSize);
    ilb.createArrayExpr(streamType,false);      
    ilb.storeAtStmt();
    ilb.endIf();
    return name;
  }
  
  /**
   * "new E[size]"; for an array element type E = B[] the size goes before its brackets, "new B[size][]".
   */
  public static String newArray(String elementName, String size)
  {
    // Only the first '[' matters: newArray("int", "5") gives "new int[5]", while newArray("int[]",
    // "5") splits at index 3 and gives "new int[5][]".
    int brackets = elementName.indexOf('[');
    if (brackets < 0)
      return "new " + elementName + "[" + size + "]";
    return "new " + elementName.substring(0, brackets) + "[" + size + "]" + elementName.substring(brackets);
  }

  /**
   * Borrows a pooled buffer while a slot is free, allocating its 1024-element array only the first
   * time that slot is reached; otherwise a fresh array of initSize is used and _original stays
   * null, which later tells the release code not to return anything.
   */
  public static void generateCreateStream(String streamVar, int initSize, StreamType type, DataFlowCodeGenerationHelper ccg)
  {
    final Type elementType = type.getElementType();
    final String streamType = type.getImplementationName(ccg);
    final String elementName = elementType.getImplementationName(ccg);
    final String buffer_cache = generateBufferCache(type,ccg);

    ccg.append("// Create stream\n");
    ccg.append(streamType + " " + streamVar + "_stream;\n");
    // _original starts as the null value so that only the pooled path marks the stream as
    // borrowed.
    ccg.append(streamType + " " + streamVar + "_original = " + ccg.m_null+";\n");

    String memberName = buffer_cache;
    // Java reaches the pool through this plus the helper's dot text, while C++ names the member
    // directly.
    if (!ccg.isTargetCPP())
      memberName = ccg.generateThisVar() + ccg.m_dot + memberName;

    // C++ measures the fixed array's slot count (10) with sizeof; Java uses .length.
    if (ccg.isTargetCPP())
      ccg.append("if (" + memberName + "_next < sizeof(" + memberName + ") / sizeof(" + memberName + "[0])) {\n");
    else
      ccg.append("if (" + memberName + "_next < " + memberName + ".length) {\n");
    // Example: first create with _next = _created = 0 allocates slot 0 and moves both to 1; after
    // the release brings _next back to 0, the next create sees 0 != 1 and reuses slot 0's buffer
    // without allocating.
    ccg.append("if (" + memberName + "_next == " + memberName + "_created) {\n");
    // The allocation and out-of-buffers messages are emitted only when the buffer diagnostics
    // setting is on.
    if (ccg.getSettings().isBufferDiagnostics())
    {
      ccg.append("System.err.println(\">> allocated new cached buffer of type " + elementName + "\");\n");
    }
    ccg.append(memberName + "[" + memberName + "_created++] = " + newArray(elementName, "1024") + ";\n");
    ccg.append("}\n");
    // Post-increment takes the slot at the old _next, then marks it lent; the buffer's old
    // contents remain, but _size starts at 0 so they are only overwritten.
    ccg.append(streamVar+"_stream = "+ memberName + "[" + memberName + "_next++];\n");
    // Marks the stream as borrowed; compaction compares against this to decide whether the data
    // must be copied out before the buffer goes back.
    ccg.append(streamVar+"_original = "+streamVar+"_stream;\n");
    ccg.append("} else {\n");

    if (ccg.getSettings().isBufferDiagnostics())
    {
      ccg.append("System.err.println(\">> out of buffers of type " + elementName + "\");\n");
    }
    ccg.append(streamVar+"_stream = ");
    // Java uses newArray; any other target uses the NEW_ARRAY macro form.
    if (ccg.isTargetJava())
      ccg.append(newArray(elementName, Integer.toString(initSize)) + ";\n");
    else
      ccg.append("NEW_ARRAY("+elementName+", "+Integer.toString(initSize)+");\n");
    ccg.append("}\n");

    // The count starts at 0 on both paths, whatever the array's length.
    ccg.append("int "+streamVar+"_size"+" = 0;\n");
  }

  /**
   * Returns the three registers {stream, size, original}; every other BCEL method here indexes
   * that array as streamInfo[0], [1] and [2], and the pool lives in thread-local variables created
   * once per type.
   */
  public static int[] generateCreateStream(InstructionListBuilder ilb, int initSize, StreamType type, BCELCodeGenerationHelper cgh, CodeGenerationTracker tracker)
  {
    final Type elementType = type.getElementType();
    final int streamVar = tracker.allocateRegister();
    final int sizeVar = tracker.allocateRegister();
    final int originalVar = tracker.allocateRegister();

    // This is the element's implementation type, so ArrayType(…, 2) below is the pool of element
    // arrays and ArrayType(…, 1) a single buffer.
    final org.apache.bcel.generic.Type streamType = elementType.getImplementationType(cgh);

    ilb.appendNull();
    // The original register starts null, which marks a fresh, unpooled array unless the pooled
    // path overwrites it.
    ilb.appendAStore(originalVar);

    // The key uses prettyPrint, and the private BCEL generateReleaseLastBuffer reads the same key,
    // so compaction must use the helper that created the stream.
    final String streamMemoryPool = type.prettyPrint() + "_buffer_cache";

    String buffer_cache = (String) cgh.generationMemosGet(streamMemoryPool);
    if (buffer_cache == null)
    {
      buffer_cache = cgh.generateNewMemberVariableName("_buffer_cache");

      // A reusable private asset
      cgh.allocateThreadLocalVariable(buffer_cache,
          new ArrayType(streamType, 2), false);

      cgh.allocateThreadLocalVariable(buffer_cache + "_next",
          BasicType.INT, true);
      cgh.allocateThreadLocalVariable(buffer_cache + "_created",
          BasicType.INT, false);

      // The pool array is allocated in the constructor's code, so it already exists before any
      // stream is created.
      final InstructionListBuilder constructorILB = cgh.getConstructorILB();

      // cache = new streamType [10][]

      cgh.generateThreadLocalVarStartPut(constructorILB);

      // Ten slots, each later filled with a 1024-element buffer on first use.
      constructorILB.appendNewArray(
          new ArrayType(streamType, 1), 10);

      cgh.generateThreadLocalVarFinishPut(constructorILB, buffer_cache);

      cgh.generationMemosPut(streamMemoryPool, buffer_cache);
    }

    // if (this != null && XXXX_next < buffer_cache.length)
    ilb.appendThis();
    // A null this jumps straight to the fresh-array path, as does a full pool just below.
    final BranchInstruction stage2 = ilb.appendIfnull();

    cgh.generateThreadLocalVarGet(ilb, buffer_cache + "_next");

    cgh.generateThreadLocalVarGet(ilb, buffer_cache);

    ilb.appendArrayLength();
    // _next >= pool.length means every slot is lent out, so the fresh array is used.
    final BranchInstruction stage1b = ilb.appendIficmpge();

    // if (XXX_next == XXXX_created)

    cgh.generateThreadLocalVarGet(ilb, buffer_cache + "_next");
    cgh.generateThreadLocalVarGet(ilb, buffer_cache + "_created");

    // _next != _created means the slot at _next already holds a buffer, so allocation is skipped.
    final BranchInstruction stage6b = ilb.appendIficmpne();

    // buffer_cache [ XXXXX_created ++ ] = new streamType [ 1024 ]
    cgh.generateThreadLocalVarGet(ilb, buffer_cache);
    // The slot index pushed is _next, which equals _created on this path, so this fills the same
    // slot the text version addresses with _created.
    cgh.generateThreadLocalVarGet(ilb, buffer_cache + "_next");

    cgh.generateThreadLocalVarStartPut(ilb);

    cgh.generateThreadLocalVarGet(ilb, buffer_cache + "_created");
    // Stores _created + 1 back into its thread-local while the pool array and index stay on the
    // operand stack for the store below.
    ilb.appendPlusPlus();
    cgh.generateThreadLocalVarFinishPut(ilb, buffer_cache + "_created");

    // The new 1024-element buffer is the value stored into the slot.
    ilb.appendNewArray(streamType, 1024);

    ilb.appendAAStore();

    final InstructionHandle ih1 = cgh.generateThreadLocalVarGet(ilb,
        buffer_cache);

    // Both the allocate and the skip paths meet here to take the buffer from the slot at _next.
    stage6b.setTarget(ih1);

    cgh.generateThreadLocalVarGet(ilb, buffer_cache + "_next");

    // _next is written back incremented while its old value stays on the stack, so the load below
    // reads the old slot, as "_next++" does.
    cgh.generateThreadLocalVarStartPut(ilb);

    cgh.generateThreadLocalVarGet(ilb, buffer_cache + "_next");
    ilb.appendPlusPlus();
    cgh.generateThreadLocalVarFinishPut(ilb, buffer_cache + "_next");

    ilb.appendAALoad();

    ilb.appendAStore(streamVar);

    ilb.appendALoad(streamVar);
    // Setting original to the same buffer marks it as borrowed for compaction and release.
    ilb.appendAStore(originalVar);

    // Skips the fresh allocation once a pooled buffer has been taken.
    final BranchInstruction stage3b = ilb.appendGoto();

    // Fresh array of initSize; the original register keeps the null stored at the start.
    final InstructionHandle ih2 = ilb.appendNewArray(streamType, initSize);
    ilb.appendAStore(streamVar);

    stage2.setTarget(ih2);
    // Both the null-this test and the full-pool test lead here.
    stage1b.setTarget(ih2);

    // The join point after either path, where the size register is set to 0.
    final InstructionHandle ih3 = ilb.appendNOP();

    stage3b.setTarget(ih3);

    ilb.appendConstant(0);
    ilb.appendIStore(sizeVar);

    return new int[]
    { streamVar, sizeVar, originalVar };
  }

  /**
   * Same borrow-or-allocate logic as the text version, but using instance fields of the class
   * being generated; generateBufferCache is called first so its lazy allocation of the slot array
   * runs before the pool is read.
   */
  public static void generateCreateStream(String streamVar, int initSize, StreamType type, FcgCodeGen cg, FcgInstructionList ilb)
  {
    final FcgType streamType = type.getFCGType(cg);
    final FcgType elementType = type.getElementType().getFCGType(cg);
    
    final String buffer_cache = generateBufferCache(type,cg,ilb);

    // Declared without an initializer because each branch below assigns it.
    final FcgVariable streamStreamVar = ilb.defineVar(FcgAttrs.NONE,streamType,streamVar + "_stream",false);
    ilb.loadNull();

    // Takes the null just pushed as its initial value, marking the stream as not borrowed unless
    // the pooled branch changes it.
    final FcgVariable streamOriginalVar = ilb.defineVar(FcgAttrs.NONE,streamType,streamVar + "_original",true);
    
    String memberName = buffer_cache;
    
    final FcgType arrayOfStreamType = cg.getArrayType(streamType,1);
    // Each field access is preceded by its own generateThisVar push; this first one is consumed by
    // the _next load.
    final FcgClassReferenceType thisVar = cg.generateThisVar(ilb);
    
    ilb.loadInstanceField(thisVar,memberName + "_next",FcgType.INT);

    cg.generateThisVar(ilb);
    ilb.loadInstanceField(thisVar,buffer_cache,arrayOfStreamType);      
    
    ilb.arrayLengthExpr();
    // Builds the test this._next < this.pool.length.
    ilb.binaryOperationExpr(FcgInstructionList.OP_COMPARE_LT);
    ilb.beginIf();

    cg.generateThisVar(ilb);
    ilb.loadInstanceField(thisVar,memberName + "_next",FcgType.INT);
    
    cg.generateThisVar(ilb);
    ilb.loadInstanceField(thisVar,memberName + "_created",FcgType.INT);
    
    // Builds this._next == this._created, which decides whether the slot still needs a buffer.
    ilb.binaryOperationExpr(FcgInstructionList.OP_COMPARE_EQ);
    ilb.beginIf();

    
    if (cg.getSettings().isBufferDiagnostics())
    {
      // TODO, Diagnostics
    }
    
    
    cg.generateThisVar(ilb);
    ilb.loadInstanceField(thisVar,memberName,arrayOfStreamType);
    
    cg.generateThisVar(ilb);
    ilb.loadInstanceField(thisVar,memberName + "_created",FcgType.INT);    
    
    ilb.loadLiteral(1024);
    
    ilb.createArrayExpr(elementType,false);
    
    // Stores a new 1024-element array into pool[_created]; storeArrayElemStmt takes the array, the
    // index and the value in that order.
    ilb.storeArrayElemStmt();

    cg.generateThisVar(ilb);
    ilb.loadInstanceField(thisVar,memberName + "_created",FcgType.INT);
    cg.generateThisVar(ilb);
    ilb.loadInstanceField(thisVar,memberName + "_created",FcgType.INT);
    ilb.loadLiteral(1);
    ilb.binaryOperationExpr(FcgInstructionList.OP_ADD);      
    // _created = _created + 1: the first load is the target, the second is the value.
    ilb.storeAtStmt();

    ilb.endIf();
    
    cg.generateThisVar(ilb);
    ilb.loadInstanceField(thisVar,memberName,arrayOfStreamType);
    
    cg.generateThisVar(ilb);
    ilb.loadInstanceField(thisVar,memberName + "_next",FcgType.INT);    
    
    // Reads pool[_next] before _next is advanced, so the slot at the old index is taken.
    ilb.loadArrayElement(streamType);

    // The expression form leaves the value available, so the statement below also assigns it to
    // _original, a chained "_original = _stream = pool[_next]".
    ilb.storeVarExpr(streamStreamVar);
    
    ilb.storeVarStmt(streamOriginalVar);
    
    cg.generateThisVar(ilb);
    ilb.loadInstanceField(thisVar,memberName + "_next",FcgType.INT);
    cg.generateThisVar(ilb);
    ilb.loadInstanceField(thisVar,memberName + "_next",FcgType.INT);    
    ilb.loadLiteral(1);
    ilb.binaryOperationExpr(FcgInstructionList.OP_ADD);      
    // _next = _next + 1 marks the slot as lent out.
    ilb.storeAtStmt();

    ilb.beginElse();

    if (cg.getSettings().isBufferDiagnostics())
    {
      // TODO, Diagnostics
    }
    
    // Out of slots: a fresh array of initSize, and _original stays null.
    ilb.loadLiteral(initSize);
    ilb.createArrayExpr(elementType,false);
    ilb.storeVarStmt(streamStreamVar);    
    ilb.endIf();      

    ilb.loadLiteral(0);
    // Takes the 0 just pushed as the initial count.
    ilb.defineVar(FcgAttrs.NONE,FcgType.INT,streamVar+"_size",true);
  }

  public static String generateStreamParameterList(String streamVar, StreamType type, DataFlowCodeGenerationHelper ccg)
  {
    type.getElementType();
    StringBuffer result = new StringBuffer();
    // Produces "T[] x_stream, int x_size"; generateStreamCallList must list the same two names in
    // the same order.
    result.append(type.getImplementationName(ccg)+" "+streamVar+"_stream, "+"int"+" "+streamVar+"_size");
    return result.toString();
  }

  /**
   * Records both parameter types and names and allocates one register each; the size register is
   * expected to follow the stream's, because the BCEL generateStreamFunctionSuffix loads the size
   * from streamVar + 1.
   */
  public static int generateStreamParameterList(String streamVar, StreamType type, BCELCodeGenerationHelper cgh,
                                               ArrayList parameterList, ArrayList parameterTypes, CodeGenerationTracker ilb)
  {
    parameterTypes.add(type.getImplementationType(cgh));
    parameterList.add(streamVar+"_stream");

    parameterTypes.add(BasicType.INT);
    parameterList.add(streamVar+"_size");

    int streamVarNum = ilb.allocateRegister();
    ilb.allocateRegister(); // stream size

    // Only the stream register is returned; callers find the size one register higher.
    return streamVarNum;
  }

  public static void generateStreamParameterList(String streamVar, StreamType type, FcgCodeGen cg, ArrayList parameterList, ArrayList parameterTypes, CodeGenerationTracker ilb)
  {
    // Records types and names only; no registers are involved in the FCG back end.
    parameterTypes.add(type.getFCGType(cg));
    parameterList.add(streamVar+"_stream");

    parameterTypes.add(FcgType.INT);
    parameterList.add(streamVar+"_size");
  }
  
  /**
   * A generated function returns only the array, so it passes the count back through the shared
   * "stream_size" thread-local: the callee writes it here just before returning, and
   * generateStreamFunctionCallSuffix reads it right after the call.
   */
  public static void generateStreamFunctionSuffix(DataFlowCodeGenerationHelper ccg,String streamVar, StreamType type)
  {
    ccg.allocateThreadLocalVariable("stream_size","int");

    ccg.append(ccg.generateThreadLocalVarReference("stream_size") + " = " + streamVar + "_size;\n");
  }

  public static void generateStreamFunctionSuffix(FcgCodeGen cg, FcgInstructionList ilb,String streamVar)
  {
    cg.allocateThreadLocalVariable("stream_size",FcgType.INT);
    FcgClassReferenceType thisType = cg.generateThisVar(ilb);
    // Loads the stream_size field as the assignment target; the size variable pushed next is the
    // value storeAtStmt writes into it.
    ilb.loadInstanceField(thisType,cg.generateThreadLocalVarReference("stream_size"),FcgType.INT);
    
    ilb.loadVar(streamVar + "_size");
    ilb.storeAtStmt();
  }

  public static void generateStreamFunctionSuffix(BCELCodeGenerationHelper cgh, int streamVar, StreamType type, InstructionListBuilder ilb)
  {
    cgh.allocateThreadLocalVariable("stream_size",BasicType.INT, false);

    cgh.generateThreadLocalVarStartPut(ilb);

    // Loads the size from the register after the stream, the layout set up by the BCEL
    // generateStreamParameterList.
    ilb.appendILoad(streamVar + 1);

    cgh.generateThreadLocalVarFinishPut(ilb,"stream_size");
  }

  public static void generateStreamFunctionCallSuffix(DataFlowCodeGenerationHelper ccg,String streamVar, StreamType type)
  {
    // The same thread-local name is declared on the caller's side so the reference resolves to the
    // variable the callee wrote.
    ccg.allocateThreadLocalVariable("stream_size","int");

    // Simply fetch the value into the parameter variable
    ccg.append(streamVar + "_size = " + ccg.generateThreadLocalVarReference("stream_size") + ";\n");
  }

  public static void generateStreamFunctionCallSuffix(FcgCodeGen cg, FcgInstructionList ilb,String streamVar, StreamType type)
  {
    cg.allocateThreadLocalVariable("stream_size",FcgType.INT);
    FcgClassReferenceType thisType = cg.generateThisVar(ilb);
    ilb.loadInstanceField(thisType,cg.generateThreadLocalVarReference("stream_size"),FcgType.INT);
    
    // Assigns the loaded field value to <streamVar>_size through the generator's appendAssignment,
    // with no expression text passed.
    cg.appendAssignment(streamVar + "_size",FcgType.INT,null,ilb);
  }
  public static void generateStreamFunctionCallSuffix(BCELCodeGenerationHelper cgh, int[] vars, StreamType type, InstructionListBuilder ilb)
  {
    cgh.allocateThreadLocalVariable("stream_size",BasicType.INT, false);

    cgh.generateThreadLocalVarGet(ilb,"stream_size");

    // vars follows the {stream, size, original} layout from generateCreateStream, so index 1 is
    // the size register.
    int streamSizeVar = vars[1];
    ilb.appendIStore(streamSizeVar);
  }

  // should always be the same as generateStreamParameterList
  public static String generateStreamCallList(String streamVar, StreamType type)
  {
    StringBuffer result = new StringBuffer();
    // Produces "x_stream, x_size", matching the parameter order "T[] x_stream, int x_size".
    result.append(streamVar+"_stream");
    result.append(", "+streamVar+"_size");
    return result.toString();
  }

  public static String generateGetStreamPart(String streamVar, StreamType type)
  {
    StringBuffer result = new StringBuffer();
    // Only the array name; the number of valid elements stays in <streamVar>_size.
    result.append(streamVar+"_stream");
    return result.toString();
  }
  public static String generateLengthExpression(DataFlowCodeGenerationHelper ccg,String collectionExpr)
  {
    // Java uses .length; other targets use the LENGTH macro.
    if (ccg.isTargetJava())
      return collectionExpr + ".length";
    else
      return "LENGTH(" + collectionExpr + ")";
  }

  //
  // Grow the given stream by 1 additional slot
  //
  public static void generateGrowStreamBy1(DataFlowCodeGenerationHelper ccg,String streamVar, StreamType type)
  {
    // The helper's capacity is 2 * size + 1, so 4 becomes 9. It is called only when length equals
    // size, and the new capacity leaves size + 1 free slots.
    Type elementType = type.getElementType();
    // One helper per element implementation name, shared by every stream of that element type; it
    // is emitted into the constant statements area on first use and only called afterwards.
    final String generationMemo = "resize_stream_1_" + elementType.getImplementationName(ccg);

    String resize_stream = (String)ccg.generationMemosGet(generationMemo);
    if (resize_stream == null)
    {
      resize_stream = ccg.generateNewMemberVariableName("resize_stream_1");
      ccg.generationMemosPut(generationMemo,resize_stream);

      StringBuffer code = new StringBuffer();
      if (ccg.isTargetJava())
        code.append("static public final ");

      // The helper has the signature T[] name(T[] _stream, int _size) and returns the new array,
      // so the call site assigns the result back to the stream variable.
      code.append(elementType.getImplementationName(ccg)+ccg.m_arraySuffix+" "+resize_stream+"("+elementType.getImplementationName(ccg)+ccg.m_arraySuffix+" "+"_stream, "+"int"+" "+"_size"+") {\n");

      if (ccg.getSettings().isBufferDiagnostics())
      {
        code.append("System.err.println(\">> resizing " + elementType.getImplementationName(ccg) + "\");\n");
      }

      code.append(type.getImplementationName(ccg)+" "+"_stream2 = ");

      // With _size 4 the new length is 4 * 2 + 1 = 9.
      if (ccg.isTargetJava())
        code.append(newArray(elementType.getImplementationName(ccg), "_size * 2 + 1") + ";\n");
      else
        code.append("NEW_ARRAY("+elementType.getImplementationName(ccg)+", "+"_size * 2 + 1"+");\n");

      //
      // Copy stuff
      //
      if (ccg.isTargetJava())
      {
        // Copies exactly _size elements; slots past the count in the old array are not carried
        // over.
        code.append("System.arraycopy(");
        code.append("_stream, 0, ");
        code.append("_stream2, 0, ");
        code.append("_size);\n");
      }
      else
      {
        // memcpy takes the destination first and a byte count, hence _size * sizeof(element).
        code.append("memcpy(");
        code.append("_stream2, ");
        code.append("_stream, ");
        code.append("_size * sizeof("+elementType.getImplementationName(ccg)+"));\n");
      }

      code.append("return "+"_stream2;\n");

      code.append("}\n");

      //
      // The newly formed code should be appended to the constant pool area
      //
      ccg.appendConstantStatement(code.toString());
    }

    // No length test is emitted here; the caller wraps this call in the "length == size" check.
    ccg.append(streamVar+"_stream = ");
    ccg.append(ccg.getStaticFieldPrefix()+resize_stream);
    ccg.append("("+streamVar+"_stream, " +streamVar+"_size);\n");
  }

  public static void generateGrowStreamBy1(FcgCodeGen cg, FcgInstructionList ilb,String streamVar, StreamType type)
  {
    // Unlike the text version this includes its own test: it grows only when stream.length ==
    // size.
    ilb.loadVar(streamVar+"_stream");
    ilb.arrayLengthExpr();
    ilb.loadVar(streamVar+"_size");
    ilb.binaryOperationExpr(FcgInstructionList.OP_COMPARE_EQ);      
    ilb.beginIf();
    
    // The new length is size * 2, e.g. 4 becomes 8, and is left on the stack for
    // generateReplaceStream.
    ilb.loadVar(streamVar+"_size");
    ilb.loadLiteral(2);
    ilb.binaryOperationExpr(FcgInstructionList.OP_MULTIPLY);
    generateReplaceStream(cg, ilb, streamVar, type);
    ilb.endIf();
  }

  /**
   * Grows to 2 * size + count only when size + count exceeds the length, as the other back ends'
   * growers do. For example, length 1024, size 1000 and count 2000 grow to 4000.
   */
  public static void generateGrowStream(FcgCodeGen cg, FcgInstructionList ilb, String streamVar, StreamType type, FcgVariable countVar)
  {
    // Pushes size + count and stream.length; countVar is read twice, so the count must already sit
    // in a variable.
    ilb.loadVar(streamVar+"_size");
    ilb.loadVar(countVar);
    ilb.binaryOperationExpr(FcgInstructionList.OP_ADD);
    ilb.loadVar(streamVar+"_stream");
    ilb.arrayLengthExpr();
    ilb.binaryOperationExpr(FcgInstructionList.OP_COMPARE_GT);
    ilb.beginIf();

    // Pushes 2 * size + count as the new length consumed by generateReplaceStream.
    ilb.loadVar(streamVar+"_size");
    ilb.loadLiteral(2);
    ilb.binaryOperationExpr(FcgInstructionList.OP_MULTIPLY);
    ilb.loadVar(countVar);
    ilb.binaryOperationExpr(FcgInstructionList.OP_ADD);
    generateReplaceStream(cg, ilb, streamVar, type);
    ilb.endIf();
  }

  // Replaces the stream by a new one of the length on the stack, holding its first _size elements.
  private static void generateReplaceStream(FcgCodeGen cg, FcgInstructionList ilb, String streamVar, StreamType type)
  {
    // Consumes the length left on the stack by the caller and holds the new array in
    // <streamVar>_stream2.
    ilb.createArrayExpr(type.getElementType().getFCGType(cg),false);
    FcgVariable newStreamVar = ilb.defineVar(FcgAttrs.NONE,type.getFCGType(cg),streamVar+"_stream2",true);
   
    ilb.loadVar(streamVar+"_stream");
    ilb.loadLiteral(0);
    ilb.loadVar(newStreamVar);
    ilb.loadLiteral(0);
    ilb.loadVar(streamVar+"_size");
    // The five operands follow the System.arraycopy order: source, source position, destination,
    // destination position, length.
    ilb.streamElemCopyStmt();
    
    ilb.loadVar(streamVar+"_stream");
    ilb.loadVar(newStreamVar);
    // _stream = _stream2; later code reads the grown array through the original name.
    ilb.storeAtStmt();
  }

  //
  // Append length copies of elementValue to the stream
  //

  public static void fillStream(DataFlowCodeGenerationHelper ccg,String streamVar, StreamType type,String elementValue,String length)
  {
    // The new count is held in a local so the bound test, the fill range and the final size all
    // use one value.
    final String newSizeVar = ccg.generateNewLocalVariableName("new_size");
    ccg.append(ccg.m_finalKeyword+" int "+newSizeVar+" = "+streamVar+"_size" +" + "+length+";\n");

    ccg.append("if ("+newSizeVar+" > "+generateLengthExpression(ccg,streamVar+"_stream")+") {\n");
    // Growing passes length as the extra size, giving 2 * size + length, which is always at least
    // the new count.
    generateGrowStream(ccg,streamVar,type,length);
    ccg.append("}\n");

    // Arrays.fill covers indexes size up to new_size, end exclusive; e.g. size 3, length 5 and
    // array length 4 grow to 11 and fill indexes 3 to 7, leaving size 8.
    ccg.append("java.util.Arrays.fill("+streamVar+"_stream, " + streamVar+"_size, "+newSizeVar+", "+elementValue+");\n");

    ccg.append(streamVar+"_size = "+newSizeVar+";\n");
  }

  public static void generateAddElementToStream(DataFlowCodeGenerationHelper ccg,String streamVar, StreamType type,String elementValue)
  {
    // If we need to grow then grow!
    // if (XXX_stream.length == XXX_size) {
    ccg.append("if (");
    ccg.append(generateLengthExpression(ccg,streamVar+"_stream"));
    // Grows only when the array is completely full, so each append grows at most once.
    ccg.append(" == "+streamVar+"_size) {\n");
    generateGrowStreamBy1(ccg,streamVar,type);
    ccg.append("}\n");

    // XXX_stream[XXX_size++] = element
    ccg.append(streamVar+"_stream");
    // Post-increment stores at the old count and then advances it, so the stream stays dense from
    // index 0.
    ccg.append("["+streamVar+"_size++"+"]"+" = "+elementValue+";\n");
  }

  public static void generateAddElementToStream(DataFlowCodeGenerationHelper ccg, String streamVar, StreamType type, String[] elementValues, boolean resized)
  {
    // No values emits nothing, and one value takes the single-element path with its own full-array
    // test.
    if (elementValues.length == 0)
    {
      // Nothing
    }
    else if (elementValues.length == 1)
    {
      generateAddElementToStream(ccg,streamVar,type,elementValues[0]);
    }
    else
    {
      // A caller that already made room passes resized = true and gets no test at all.
      if (!resized)
      {
        // If we need to grow then grow!
        // if (len(XXXX_stream) < (elementValues.length + XXXX_size)) {
        ccg.append("if (");
        ccg.append(generateLengthExpression(ccg,streamVar+"_stream"));
        // Tests length < n + size, i.e. whether n more values do not fit.
        ccg.append(" < ("+Integer.toString(elementValues.length) + " + " + streamVar + "_size)) {\n");
        // The extra size passed is "x_size + n", so the new length is 3 * size + n; e.g. size 2, n
        // 3 and length 4 grow to 2 * 2 + 5 = 9.
        generateGrowStream(ccg,streamVar,type,streamVar+"_size + "+elementValues.length);
        ccg.append("}\n");
      }

      for (int i = 0; i < elementValues.length; i++)
      {
        // XXXX_stream[XXXX_size++] = *elements
        ccg.append(streamVar+"_stream");
        // Each value is written at the current count, which is then advanced, preserving the order
        // of elementValues.
        ccg.append("[" + streamVar+"_size++" + "]" +" = " + elementValues[i] + ";\n");
      }
    }
  }

  public static void generateAddElementToStream(FcgCodeGen cg, FcgInstructionList ilb,String streamVar, StreamType type,FcgType elementType)
  {
    // The element value is expected on top of the instruction list's stack; the growth test is
    // emitted first and the value is captured into <streamVar>_temp after it.
    generateGrowStreamBy1(cg,ilb,streamVar,type);
    FcgVariable elementVar = ilb.defineVar(FcgAttrs.NONE,elementType,streamVar+"_temp",true);

    // XXXX_stream[XXXX_size] = XXXX_temp;
    ilb.loadVar(streamVar+"_stream");
    ilb.loadVar(streamVar+"_size");    
    ilb.loadVar(elementVar);      
    // Stores _stream[_size] = _temp; storeArrayElemStmt takes the array, the index and the value.
    ilb.storeArrayElemStmt();

    ilb.loadVar(streamVar+"_size");
    ilb.loadVar(streamVar+"_size");
    ilb.loadLiteral(1);
    ilb.binaryOperationExpr(FcgInstructionList.OP_ADD);
    // _size = _size + 1, in the same target-then-value form as the other assignments.
    ilb.storeAtStmt();
  }

  /**
   * Emits "if (length < size + grow) grow" for a count known at generation time; e.g. length 8,
   * size 7 and grow 2 give 8 < 9, so the stream is resized to 2 * 7 + 2 = 16.
   */
  public static void generateGrowIfNeeded(BCELCodeGenerationHelper cgh,int[] streamInfo,InstructionListBuilder ilb,StreamType type,int grow)
  {
    // If we need to grow then grow!
    ilb.appendALoad(streamInfo[0]); // stream
    ilb.appendArrayLength();
    ilb.appendILoad(streamInfo[1]); // stream size
    ilb.appendConstant(grow);
    ilb.appendIAdd();

    // length >= size + grow means there is already room, so the growth call is skipped.
    final BranchInstruction stage1 = ilb.appendIficmpge();

    // The extra size is pushed first because the resize helper takes it as its first argument,
    // before the stream and size that generateGrowStream pushes itself.
    ilb.appendConstant(grow);
    generateGrowStream(streamInfo,cgh,type,ilb);

    InstructionHandle ih1 = ilb.appendNOP();

    // The skip branch lands after the growth call, where both paths continue.
    stage1.setTarget(ih1);
  }

  public static void generateStartAddElementToStream(BCELCodeGenerationHelper cgh,int[] info,InstructionListBuilder ilb,StreamType type,CodeGenerationTracker tracker)
  {
    // Pushes the stream and the current count as the slot index while appendLocalPlusPlus advances
    // the size register; the caller must then push the value and finish with
    // generateFinishAddElementToStream, after making room with generateGrowIfNeeded.
    ilb.appendALoad(info[0]); // stream variable
    ilb.appendLocalPlusPlus(info[1]); // stream size
  }

  public static void generateFinishAddElementToStream(BCELCodeGenerationHelper cgh,int[] info,InstructionListBuilder ilb,StreamType type,CodeGenerationTracker tracker)
  {
    // The store opcode is chosen by the element type, completing the array, index, value sequence
    // begun by generateStartAddElementToStream.
    ilb.appendArrayStore(type.getElementType()); 
  }

  public static void generateAddStreamToStream(DataFlowCodeGenerationHelper ccg,String streamVar, StreamType type, String collection)
  {
    // The source is another generated stream, so only its _size elements are copied from its
    // _stream, not its whole array; -1 makes the count a runtime value guarded by a test for more
    // than zero.
    generateAddMultipleElementsToStream(ccg,streamVar,type,collection+"_stream",collection+"_size", -1);
  }

  public static void generateAddMultipleElementsToStream(BCELCodeGenerationHelper cgh, int[] info, InstructionListBuilder ilb, StreamType type, CodeGenerationTracker ct, int streamToAddSlot)
  {
    // -1 marks start index, length register and fixed length as not supplied, so the whole source
    // array is appended.
    generateAddMultipleElementsToStream(cgh, info, ilb, type, ct, streamToAddSlot, -1, -1, -1);
  }
  public static void generateAddMultipleElementsToStream(BCELCodeGenerationHelper cgh, int[] info, InstructionListBuilder ilb, StreamType type, CodeGenerationTracker ct, int streamToAddSlot, int fixedLen)
  {
    // A known fixed length skips the runtime length read; 0 emits no copy at all.
    generateAddMultipleElementsToStream(cgh, info, ilb, type, ct, streamToAddSlot, -1, -1, fixedLen);
  }
  //
  // If streamToAddVar == -1 then the stream to add is assumed to be on top of the operand stack
  //
  public static void generateAddMultipleElementsToStream(BCELCodeGenerationHelper helper, int[] streamInfo, InstructionListBuilder ilb, StreamType type, CodeGenerationTracker tracker,
                                                         int streamToAddVar, int startIndexVar, int lengthVar, int fixedLen)
  {
    // If we're adding a fixed length and its 0 then we are done!
    if (fixedLen == 0)
    {
      // A source already on the operand stack must still be popped so the stack stays balanced
      // when nothing is added.
      if (streamToAddVar == -1)
        ilb.appendPop();

      return;
    }

    // The outline form emits one shared static method per type and variant and calls it, instead
    // of writing the test, growth and copy inline at every use.
    if (helper.getSettings().isOutlineStreamAppend())
    {
      // Any of the three optional values selects the five-argument variant that also takes a start
      // index and a count.
      final boolean anySubstrings = ((lengthVar != -1) || (startIndexVar != -1) || (fixedLen != -1));
      // Outline Implementation!!!
      final String generationMemo = "append_stream_" + type.prettyPrint() + (anySubstrings ? "_substr" : "");
      // Keyed by the type's prettyPrint plus "_substr" for the five-argument variant, so each type
      // gets at most two such methods.
      String generatedMethod = (String)helper.generationMemosGet(generationMemo);
      // The plain variant takes (source, destination, destination index) and the other adds (start
      // index, count); both return the possibly grown destination.
      final org.apache.bcel.generic.Type[] argumentTypes = 
        anySubstrings ? new org.apache.bcel.generic.Type[] { 
          type.getImplementationType(helper),type.getImplementationType(helper),BasicType.INT,BasicType.INT,BasicType.INT 
        } : new org.apache.bcel.generic.Type[] { 
          type.getImplementationType(helper),type.getImplementationType(helper),BasicType.INT 
        };

      if (generatedMethod == null)
      {
        generatedMethod = helper.generateNewMemberVariableName("append_stream" + (anySubstrings ? "_substr" : ""));
        helper.generationMemosPut(generationMemo,generatedMethod);
        
        final ClassGenerationHelper cgh = helper.m_cgh;
        
        final InstructionList il = new InstructionList();
        
        final InstructionListBuilder ilb2 = new InstructionListBuilder(helper,il,cgh);
        
        // access flags 25: public static final
        final MethodGen mg = new MethodGen(
            25,
            type.getImplementationType(helper),
            argumentTypes, 
            null, /* parameter names */
            generatedMethod,
            ilb.getClassGenerationHelper().m_cg.getClassName(),
            ilb2.getInstructionList(),
            cgh.m_cpg);
        
        // Arguments: stream to add, destination stream, destination index [, start index, count]
        final int streamToAddArg = 0, destStreamArg = 1, destIndexArg = 2;
        // In the plain variant the count is stored into local 4, the same slot the other variant
        // receives it in, so the rest of the body reads it uniformly.
        final int streamAddStartRefArg = 3, streamAddCountArg = 4; 
        
        BranchInstruction stage1 = null;
        if (anySubstrings)
        {
          // Nothing to copy if count <= 0
          ilb2.appendILoad(streamAddCountArg);
          ilb2.appendConstant(0);
          // A count of zero or less jumps straight to returning the destination unchanged.
          stage1 = ilb2.appendIficmple();
        }
        else
        {
          // count = streamToAdd.length
          ilb2.appendALoad(streamToAddArg); // stream to add
          ilb2.appendArrayLength();
          // The plain variant always copies the whole source array.
          ilb2.appendIStore(streamAddCountArg);
        }
        
        // Grow if destIndex + count > destStream.length
        ilb2.appendILoad(destIndexArg);
        ilb2.appendILoad(streamAddCountArg);
        ilb2.appendIAdd();
        ilb2.appendALoad(destStreamArg); // destination stream
        ilb2.appendArrayLength();
      
        // Growth is skipped when destIndex + count fits in destination.length.
        final BranchInstruction branchIfNoNeedToGrow = ilb2.appendIficmple();
      
        ilb2.appendILoad(streamAddCountArg);
        // The destination index acts as the stream's size here, so only elements before it are
        // carried into the grown array, and the grown array replaces argument 1.
        generateGrowStream(
              new int[] { destStreamArg, destIndexArg },helper,type,ilb2);
      
        final InstructionHandle stage2 = ilb2.appendALoad(streamToAddArg); // stream to add
      
        // Both the grown and the unchanged path continue at the copy.
        branchIfNoNeedToGrow.setTarget(stage2);
      
        // System.arraycopy ( streamToAdd, start, destStream, destIndex, count )
        if (!anySubstrings)
          ilb2.appendConstant(0);
        else
          ilb2.appendILoad(streamAddStartRefArg);
        ilb2.appendALoad(destStreamArg); // destination stream
        ilb2.appendILoad(destIndexArg); // index
        ilb2.appendILoad(streamAddCountArg); // length
      
        // Copies count elements from the source's start position into the destination at
        // destIndex.
        ilb2.appendSystemArrayCopy();
      
        // The early exit for an empty count lands here, just before the return.
        if (anySubstrings)
          stage1.setTarget(ilb2.appendNOP());
      
        ilb2.appendALoad(destStreamArg);
        // The destination is returned because growth may have replaced it; the call site stores it
        // back into the stream register.
        ilb2.appendAReturn();
        
        // Added to the class once; later uses only emit the call.
        helper.addMethodToClass(mg,cgh);
      }
      
      // Put together call sequence
      if (streamToAddVar != -1)
        ilb.appendALoad(streamToAddVar); // stream to add
      else
      {
        // stream to add is on the stack
        if ((fixedLen == -1) && (lengthVar == -1))
        {
          // Need to keep the length of the stream for the size update
          lengthVar = tracker.allocateRegister();
          // The source is consumed by the call, but the size update afterwards needs its length,
          // so the length is saved into a new register first.
          ilb.appendDUP();
          ilb.appendArrayLength();
          ilb.appendIStore(lengthVar);
        }
      }
      
      ilb.appendALoad(streamInfo[0]); // destination stream variable
      
      // The current size is passed as the destination index, so new elements go right after the
      // existing ones.
      ilb.appendILoad(streamInfo[1]); // index
      if (anySubstrings)
      {
        // The start index defaults to 0.
        if (startIndexVar != -1)
        {
          // Start from slot
          ilb.appendILoad(startIndexVar);
        }
        else
        {
          // start from index 0!
          ilb.appendConstant(0);
        }
        
        // The count comes from the fixed length, else the length register, else the source array's
        // length.
        if (fixedLen != -1)
        {
          ilb.appendConstant(fixedLen);
        }
        else if (lengthVar != -1)
        {
          ilb.appendILoad(lengthVar);
        }
        else
        {
          if (streamToAddVar == -1)
            throw new UnsupportedOperationException();
          ilb.appendALoad(streamToAddVar);
          ilb.appendArrayLength();
        }
      }
      
      ilb.appendInvokeStatic(helper.getClassName(), 
          generatedMethod, type.getImplementationType(helper), argumentTypes);
      
      // The returned, possibly grown array replaces the stream register.
      ilb.appendAStore(streamInfo[0]);
      
      ilb.appendILoad(streamInfo[1]); // size
      // The size grows by the same count that was copied, picked by the same precedence as the
      // call arguments.
      if (fixedLen != -1)
      {
        ilb.appendConstant(fixedLen);
      }
      else if (lengthVar != -1)
      {
        ilb.appendILoad(lengthVar);
      }
      else
      {
        if (streamToAddVar == -1)
          throw new UnsupportedOperationException();
        ilb.appendALoad(streamToAddVar);
        ilb.appendArrayLength();      
      }
      
      // new array index 
      ilb.appendIAdd();
      // size = size + count, so the next append lands after the copied block.
      ilb.appendIStore(streamInfo[1]);
    }
    else
    {
      
      // A source on the stack is parked in a new register because it is needed again for the
      // length and the copy.
      if (streamToAddVar == -1)
      {
        streamToAddVar = tracker.allocateRegister();
        ilb.appendAStore(streamToAddVar);
      }
      
      // Without a given length the whole source array is appended.
      if (lengthVar == -1)
      {
        lengthVar = tracker.allocateRegister();
        ilb.appendALoad(streamToAddVar); // stream to add
        ilb.appendArrayLength();
        ilb.appendIStore(lengthVar);
      }
    
      // If length > 0 (ie. add some elements)
      ilb.appendILoad(lengthVar);
      ilb.appendConstant(0);
      // A length of zero or less skips everything, including growth.
      final BranchInstruction predicate = ilb.appendIficmple();

      // Grow if no room on the stream for a copy. 
      // if (XXXX_size + length) > XXXX_stream.length
      ilb.appendILoad(streamInfo[1]); // stream size
      ilb.appendILoad(lengthVar);
      ilb.appendIAdd();
      ilb.appendALoad(streamInfo[0]); // stream variable
      ilb.appendArrayLength();

      // Skips growth when size + length <= stream.length.
      final BranchInstruction stage1b = ilb.appendIficmple();

      ilb.appendILoad(lengthVar);
      // The length pushed just before is the extra size, so the new length is 2 * size + length.
      generateGrowStream(streamInfo,helper,type,ilb);

      // Both paths meet at the copy.
      final InstructionHandle stage2 = ilb.appendALoad(streamToAddVar); // stream to add

      stage1b.setTarget(stage2);

      // System.arraycopy ( streamToAdd, start, destStream, destIndex, length )
      if (startIndexVar == -1)
        ilb.appendConstant(0);
      else
        ilb.appendILoad(startIndexVar);
      ilb.appendALoad(streamInfo[0]); // stream variable
      ilb.appendILoad(streamInfo[1]); // index
      ilb.appendILoad(lengthVar); // length

      // The copy lands at index size in the destination, after the existing elements.
      ilb.appendSystemArrayCopy();

      // XXXX_size = XXXX_size + length
      ilb.appendILoad(streamInfo[1]);
      ilb.appendILoad(lengthVar);
      ilb.appendIAdd();
      // size = size + length.
      ilb.appendIStore(streamInfo[1]);

      // The target for a non-positive length, after the size update.
      predicate.setTarget(ilb.appendNOP());
    }
  }

  public static void generateAddMultipleElementsToStream(FcgCodeGen cg, FcgInstructionList ilb, String streamVar, StreamType type) // Fetch elements to be added on the stack
  {
    // The default expects a stream on the stack and appends all of its elements.
    generateAddMultipleElementsToStream(cg,ilb, streamVar, type, true);
  }
  public static void generateAddMultipleElementsToStream(FcgCodeGen cg, FcgInstructionList ilb, String streamVar, StreamType type, boolean anyLength)
  {
    FcgVariable addCountVar;
    
    if (anyLength)
    {
      // With anyLength the source stream is taken from the top of the stack and its length becomes
      // the count.
      FcgVariable streamToAdd = ilb.defineVar(FcgAttrs.NONE,type.getFCGType(cg),streamVar+"_multiStream",true); // Grab the stream to add from top of stack
      ilb.loadVar(streamToAdd);
      ilb.arrayLengthExpr();
      
      addCountVar = ilb.defineVar(FcgAttrs.NONE,FcgType.INT,streamVar+"_multiStreamLength",true);
      // Source and source position 0 are pushed now and stay pending while the growth code runs;
      // destination, position and length are pushed after it to complete the copy.
      ilb.loadVar(streamToAdd);
      ilb.loadLiteral(0);
    }
    else
    {
      // Without anyLength the count is on top of the stack, and the caller must already have
      // pushed the source and start position beneath it for the copy below.
      addCountVar = ilb.defineVar(FcgAttrs.NONE,FcgType.INT,streamVar+"_multiStreamLength",true); // Number of elements to add    
    }
    // Grows only if size + count exceeds the length, to 2 * size + count.
    generateGrowStream(cg,ilb,streamVar,type,addCountVar);
    
    // XXXX_stream[XXXX_size + (0...index)] = 0...index
    ilb.loadVar(streamVar+"_stream"); // dest
    ilb.loadVar(streamVar+"_size"); // destPos
    ilb.loadVar(addCountVar); // length
    // Completes the copy whose source and source position were pushed earlier, placing the new
    // elements at index size.
    ilb.streamElemCopyStmt();

    // XXXX_size = XXXX_size + elementValues.length;
    ilb.loadVar(streamVar+"_size");
    ilb.loadVar(streamVar+"_size");
    ilb.loadVar(addCountVar);
    ilb.binaryOperationExpr(FcgInstructionList.OP_ADD);
    // size = size + count.
    ilb.storeAtStmt();
  }

  public static void generateAddMultipleElementsToStream(DataFlowCodeGenerationHelper ccg,String streamVar, StreamType type,String collectionName)
  {
    // Appends the whole collection, whose length is read at run time.
    generateAddMultipleElementsToStream(ccg,streamVar,type,collectionName,generateLengthExpression(ccg,collectionName),-1);
  }

  public static void generateAddMultipleElementsToStream(DataFlowCodeGenerationHelper ccg,String streamVar, StreamType type,String collectionName,int elementCount)
  {
    // A known count of 0 emits nothing; -1 uses the length expression at run time.
    generateAddMultipleElementsToStream(ccg,streamVar,type,collectionName,generateLengthExpression(ccg,collectionName),elementCount);
  }

  public static void generateAddMultipleElementsToStream(DataFlowCodeGenerationHelper ccg,String streamVar, StreamType type,String collectionName,String elementCountExpr)
  {
    // Offset 0 and count -1: the count expression is evaluated at run time with a positive check.
    generateAddMultipleElementsToStream(ccg,streamVar,type,collectionName,elementCountExpr,0,-1);
  }

  public static void generateAddMultipleElementsToStream(DataFlowCodeGenerationHelper ccg,String streamVar, StreamType type,String collectionName,String elementCountExpr,int elementCount)
  {
    generateAddMultipleElementsToStream(ccg,streamVar,type,collectionName,elementCountExpr,0,elementCount);
  }

  public static void generateGrowStream(int[] streamInfo, BCELCodeGenerationHelper helper, StreamType type, InstructionListBuilder ilb)
  {
    // Keyed by prettyPrint, so each stream type gets one static resize helper in the class being
    // built.
    final String generationMemo = "resize_stream_" + type.prettyPrint();
    String generatedMethod = (String)helper.generationMemosGet(generationMemo);
    if (generatedMethod == null)
    {
      generatedMethod = helper.generateNewMemberVariableName("resize_stream");
      helper.generationMemosPut(generationMemo,generatedMethod);
      
      ClassGenerationHelper cgh = helper.m_cgh;
      
      InstructionList il = new InstructionList();
      
      // The helper body is built in its own instruction list, separate from the caller's code.
      InstructionListBuilder ilb2 = new InstructionListBuilder(helper,il,cgh);
      
      // access flags 25: public static final
      MethodGen mg = new MethodGen(
          25,
          type.getImplementationType(helper),
          new org.apache.bcel.generic.Type[] { 
            BasicType.INT,
            type.getImplementationType(helper),
            BasicType.INT
          }, 
          null, /* parameter names */
          generatedMethod,
          ilb.getClassGenerationHelper().m_cg.getClassName(),
          ilb2.getInstructionList(),
          cgh.m_cpg);
      
      // Arguments: 0 = required additional size, 1 = stream, 2 = stream size
      ilb2.appendALoad(1);
      // Source and source position 0 are pushed first, so once the new array is built and
      // duplicated the stack already matches System.arraycopy's argument order.
      ilb2.appendConstant(0);

      // new elementType[additional + (size << 1)]
      ilb2.appendILoad(0); // required additional size
      ilb2.appendILoad(2); // stream size
      ilb2.appendConstant(1);
      ilb2.appendIShl();
      // The new length is additional + (size << 1); e.g. additional 3 and size 5 give 3 + 10 = 13.
      ilb2.appendIAdd();
      ilb2.appendNewArray(type.getElementType());
      ilb2.appendDUP();
      // Local 3, the first slot after the three arguments, keeps the new array for the return,
      // since arraycopy consumes the duplicate on the stack.
      ilb2.appendAStore(3);
      
      // System.arraycopy ( previous_stream, 0, new_stream, 0, size )
      ilb2.appendConstant(0);
      ilb2.appendILoad(2);
      // Copies the first size elements of the old stream into the new one.
      ilb2.appendSystemArrayCopy();
      
      ilb2.appendALoad(3);
      ilb2.appendAReturn();
      
      // Added once; later uses only emit the call.
      helper.addMethodToClass(mg,cgh);
    }
    
    // Invoke over current parameters to get updated stream
    ilb.appendALoad(streamInfo[0]);
    // Completes the (additional, stream, size) arguments; the additional size must already be on
    // the stack from the caller.
    ilb.appendILoad(streamInfo[1]);
    ilb.appendInvokeStatic(helper.getClassName(), //target class
        generatedMethod,
        type.getImplementationType(helper),
        new org.apache.bcel.generic.Type[] { 
          BasicType.INT,
          type.getImplementationType(helper),
          BasicType.INT
        });
    
    // The returned array replaces the stream register; the size register is unchanged.
    ilb.appendAStore(streamInfo[0]);
  }
  
  public static void generateGrowStream(DataFlowCodeGenerationHelper ccg,String streamVar, StreamType type, String additionalSize)
  {
    Type elementType = type.getElementType();
    // One helper per element implementation name, distinct from the single-slot helper's
    // "resize_stream_1_" key.
    final String generationMemo = "resize_stream_" + elementType.getImplementationName(ccg);

    String resize_stream = (String)ccg.generationMemosGet(generationMemo);
    if (resize_stream == null)
    {
      resize_stream = ccg.generateNewMemberVariableName("resize_stream");
      ccg.generationMemosPut(generationMemo,resize_stream);

      StringBuffer code = new StringBuffer();
      if (ccg.isTargetJava())
        code.append("static public final ");

      // The helper has the signature T[] name(int len, T[] _stream, int _size); len is the extra
      // room the caller asks for.
      code.append(elementType.getImplementationName(ccg)+ccg.m_arraySuffix+" "+resize_stream+"(int len, "+elementType.getImplementationName(ccg)+ccg.m_arraySuffix+" "+"_stream, "+"int"+" "+"_size"+") {\n");

      if (ccg.getSettings().isBufferDiagnostics())
      {
        code.append("System.err.println(\">> resizing " + elementType.getImplementationName(ccg) + "\");\n");
      }

      code.append(type.getImplementationName(ccg)+" "+"_stream2 = ");

      // The new length is _size * 2 + len, e.g. size 1000 and len 100 give 2100.
      if (ccg.isTargetJava())
        code.append(newArray(elementType.getImplementationName(ccg), "_size * 2 + len") + ";\n");
      else
        code.append("NEW_ARRAY("+elementType.getImplementationName(ccg)+", "+"_size * 2 + len);\n");

      //
      // Copy stuff
      //
      if (ccg.isTargetJava())
      {
        code.append("System.arraycopy(");
        code.append("_stream, 0, ");
        code.append("_stream2, 0, ");
        code.append("_size);\n");
      }
      else
      {
        code.append("memcpy(");
        code.append("_stream2, ");
        code.append("_stream, ");
        // memcpy copies _size * sizeof(element) bytes, with the destination first.
        code.append("_size * sizeof("+elementType.getImplementationName(ccg)+"));\n");
      }

      code.append("return "+"_stream2;\n");

      code.append("}\n");

      //
      // The newly formed code should be appended to the constant pool area
      //
      ccg.appendConstantStatement(code.toString());
    }

    ccg.append(streamVar+"_stream = ");
    ccg.append(ccg.getStaticFieldPrefix()+resize_stream);
    // No bound test is emitted here; each caller emits its own before this call.
    ccg.append("("+additionalSize+", "+streamVar+"_stream, " +streamVar+"_size);\n");
  }

  public static void generateAddMultipleElementsToStream(DataFlowCodeGenerationHelper ccg,String streamVar, StreamType type,String collectionName,String elementCountExpr,int sOffset,int elementCount)
  {
    // The integer offset is turned into text for the general form.
    generateAddMultipleElementsToStream(ccg,streamVar,type,collectionName,elementCountExpr,Integer.toString(sOffset),elementCount);
  } 
  
  public static void generateAddMultipleElementsToStream(DataFlowCodeGenerationHelper ccg,String streamVar, StreamType type,String collectionName,String elementCountExpr,String sOffset)
  {
    // With -1 the count is a runtime value, evaluated once and guarded by a test for more than
    // zero.
    generateAddMultipleElementsToStream(ccg,streamVar,type,collectionName,elementCountExpr,sOffset,-1);
  }

  public static void generateAddMultipleElementsToStream(DataFlowCodeGenerationHelper ccg,String streamVar, StreamType type,String collectionName,String elementCountExpr,String sOffset,int elementCount)
  {
    // A known count of 0 emits nothing.
    if (elementCount == 0)
      return; // NOTHING!!!!

    String actualSizeExpr;

    if (elementCount == -1)
    {
      // A runtime count is evaluated once into a final local, so a side-effecting count expression
      // runs only once and every later use sees the same value.
      String temp = ccg.generateNewLocalVariableName();
      // final int temp = elementCountExpr;
      ccg.append(ccg.m_finalKeyword);
      ccg.append(" int "+temp+" = "+elementCountExpr+";\n");
      // The whole append is wrapped in "if (count > 0) {"; the brace is closed at the end of this
      // method.
      actualSizeExpr = temp;
      // if (actualSizeExpr > 0) {
      ccg.append("if ("+ actualSizeExpr+ " > 0) {\n");
    }
    else
      actualSizeExpr = Integer.toString(elementCount);

    // If we need to grow then grow!
    // if (+actualSizeExpr + XXXX_size) > stream.length
    ccg.append("if (");
    // e.g. size 1000, count 100 and length 1024 give 1100 > 1024, so the stream grows to 2 * 1000
    // + 100 = 2100.
    ccg.append(streamVar+"_size" + " + "+actualSizeExpr);
    ccg.append(" > "+generateLengthExpression(ccg,streamVar+"_stream"));
    ccg.append(") {\n");
    generateGrowStream(ccg,streamVar,type,actualSizeExpr);
    ccg.append("}\n");

    if (ccg.isTargetJava())
    {
      ccg.append("System.arraycopy(");
      ccg.append(collectionName+", ");
      // Copies count elements starting at sOffset of the source to index size of the stream.
      ccg.append(sOffset+", ");
      ccg.append(streamVar+"_stream, ");
      ccg.append(streamVar+"_size, ");
      ccg.append(actualSizeExpr+");\n");
    }
    else
    {
      ccg.append("memcpy(");
      // The C++ form uses pointer arithmetic for both offsets and copies count * sizeof(element)
      // bytes.
      ccg.append(streamVar+"_stream + ");
      ccg.append(streamVar+"_size, ");
      ccg.append(collectionName+" + ");
      ccg.append(sOffset+", ");
      ccg.append(actualSizeExpr+" * sizeof("+type.getElementType().getImplementationName(ccg)+"));\n");
    }

    // XXXX_size = XXXX_size + actualSizeExpr;
    ccg.append(streamVar+"_size" + " += "+actualSizeExpr + ";\n");

    // Closes the block opened by the runtime positivity test.
    if (elementCount == -1)
      ccg.append("}\n");
  }

  /**
   * Declares a result variable named streamVar holding an exact-length array, then emits the
   * buffer release; after this the stream's _stream variable must not be used for the result.
   */
  public static void generateCompactStream(String streamVar, StreamType type, DataFlowCodeGenerationHelper ccg)
  {
    final String streamTypeStr = type.getImplementationName(ccg);
    Type elementType = type.getElementType();

    ccg.append("// Compact stream\n");
    ccg.append(streamTypeStr+" "+streamVar+";\n");

    // The data is copied out when the array is longer than the count, or when it is still the
    // pooled buffer, since that buffer goes back to the pool; e.g. a pooled 1024-element buffer
    // holding 1024 elements is still copied.
    ccg.append("if ("+generateLengthExpression(ccg,streamVar+"_stream")+" != "+streamVar+"_size || ("+streamVar+"_original == "+streamVar+"_stream)) {\n");

    if (ccg.isTargetJava())
    {
      ccg.append(streamVar + " = " + newArray(elementType.getImplementationName(ccg), streamVar + "_size") + ";\n");
      ccg.append("System.arraycopy("+streamVar+"_stream, 0, "+streamVar+", 0, "+streamVar+"_size" +");");
    }
    else
    {
      ccg.append(streamVar+" = NEW_ARRAY("+elementType.getImplementationName(ccg)+", "+streamVar+"_size" +");\n");
      ccg.append("memcpy("+streamVar+", "+streamVar+"_stream, "+streamVar+"_size" +" * sizeof("+elementType.getImplementationName(ccg)+"));");
    }
    ccg.append("\n} else {\n");
    // Only a fresh array already of exact length is handed over without copying.
    ccg.append(streamVar+" = "+streamVar+"_stream;\n");
    ccg.append("}\n");

    // Emitted unconditionally; the generated code decides at run time whether anything was
    // borrowed.
    generateReleaseLastBuffer(streamVar,type,ccg);
  }

  /**
   * Same decision as the text version, but it assigns to an existing variable named streamVar
   * instead of declaring it.
   */
  public static void generateCompactStream(String streamVar, StreamType type, FcgCodeGen cg, FcgInstructionList ilb)
  {
    // if (stream.length != streamVar_size) || (stream == original_stream)    
    ilb.loadVar(streamVar+"_stream");
    ilb.arrayLengthExpr();
    ilb.loadVar(streamVar+"_size");    
    ilb.binaryOperationExpr(FcgInstructionList.OP_COMPARE_NE);      

    ilb.loadVar(streamVar+"_original");
    ilb.loadVar(streamVar+"_stream");    
    ilb.binaryOperationExpr(FcgInstructionList.OP_COMPARE_EQ);      

    // Combines "length != size" and "original == stream" into the one condition for copying.
    ilb.binaryOperationExpr(FcgInstructionList.OP_LOGICAL_OR);
    ilb.beginIf();
    
    // streamVar = new element[streamVar_size]
    ilb.loadVar(streamVar);
    ilb.loadVar(streamVar+"_size");
    ilb.createArrayExpr(type.getElementType().getFCGType(cg),false);      
    // streamVar = new element[size], in target-then-value form.
    ilb.storeAtStmt();
    
    // streamVar[0...streamVar_size] = streamVar_stream[0...streamVar_size]
    ilb.loadVar(streamVar+"_stream"); // src
    ilb.loadLiteral(0); // srcPos
    ilb.loadVar(streamVar); // dest
    ilb.loadLiteral(0); // destPos
    ilb.loadVar(streamVar+"_size"); // length
    // Copies the first size elements of the stream into the new exact-length array.
    ilb.streamElemCopyStmt();
    
    ilb.beginElse();
    ilb.loadVar(streamVar);
    ilb.loadVar(streamVar+"_stream");
    // No copy needed: the result is the stream itself.
    ilb.storeAtStmt();
    ilb.endIf();      

    // Also emits the lazy pool allocation from generateBufferCache before the release.
    generateReleaseLastBuffer(streamVar,type,cg,ilb);
  }

  public static void generateReleaseLastBuffer(String streamVar, StreamType type, DataFlowCodeGenerationHelper ccg)
  {
    // Resolves the pool the same way generateCreateStream did, so the member name matches.
    String buffer_cache = generateBufferCache(type,ccg);
    String memberName = buffer_cache;
    if (!ccg.isTargetCPP())
      memberName = ccg.generateThisVar() + ccg.m_dot + memberName;

    // Release the old buffer
    ccg.append("if ("+streamVar+"_original != "+ccg.m_null+") ");
    // A null _original means the array was freshly allocated, so only borrowed streams give their
    // slot back; a stream grown past its pooled buffer still has a non-null _original and frees
    // its slot too.
    ccg.append(memberName+"_next--;\n");
  }

  public static void generateReleaseLastBuffer(String streamVar, StreamType type, FcgCodeGen cg, FcgInstructionList ilb)
  {
    final FcgType streamType = type.getFCGType(cg);
    // generateBufferCache also emits the lazy slot-array allocation at this point.
    final String buffer_cache = generateBufferCache(type,cg,ilb);
   
    // Release the old buffer
    // if (streamVar_original != null)
    ilb.loadVar(streamVar+"_original");
    ilb.loadNull();
    ilb.binaryOperationExpr(FcgInstructionList.OP_COMPARE_NE);    
    ilb.beginIf();
    // this is pushed twice: once as the store target, once for loading the current _next.
    final FcgClassReferenceType thisVar = cg.generateThisVar(ilb);
    
    cg.generateThisVar(ilb);
    ilb.loadInstanceField(thisVar,buffer_cache + "_next",FcgType.INT);
    ilb.loadLiteral(1);    
    // The stored value is this._next - 1, returning one slot to the pool.
    ilb.binaryOperationExpr(FcgInstructionList.OP_SUBTRACT);
    ilb.storeInstanceField(thisVar,buffer_cache + "_next",FcgType.INT);      
    ilb.endIf();
  }
  
  /**
   * Ends with the compacted array on the operand stack instead of in a register, so the caller
   * consumes it from there.
   */
  public static void generateCompactStream(int[] streamInfo, InstructionListBuilder ilb, StreamType type, BCELCodeGenerationHelper helper, CodeGenerationTracker tracker)
  {
    final Type elementType = type.getElementType();
    // Holds the result until the release code has run, then is loaded as the final value.
    final int replacementStreamVar = tracker.allocateRegister();

    // if (XXXX_stream.length != XXXX_size) || (XXXX_stream == original_stream)
    // then
    //   N = new elementType[XXXX_size]
    //   System.arraycopy(XXXX_stream, 0, N, 0, XXXX_size)
    // else
    //   N = XXXX_stream
    // end
    
    ilb.appendALoad(streamInfo[0]);
    ilb.appendArrayLength();
    ilb.appendILoad(streamInfo[1]);
    
    // length != size goes straight to copying.
    final BranchInstruction stage1 = ilb.appendIficmpne();      

    ilb.appendALoad(streamInfo[0]); // compare the streams
    ilb.appendALoad(streamInfo[2]); // to the original stream
    
    // With length == size, an array that is not the original buffer is reused as is; the pooled
    // buffer falls through to copying.
    final BranchInstruction stage2 = ilb.appendIfacmpne();

    // The copy path starts by pushing size as the new array's length.
    stage1.setTarget(ilb.appendILoad(streamInfo[1]));
    ilb.appendNewArray(elementType);
    ilb.appendAStore(replacementStreamVar);
    
    ilb.appendALoad(streamInfo[0]); // stream variable
    ilb.appendConstant(0);
    ilb.appendALoad(replacementStreamVar); // replacement stream variable
    ilb.appendConstant(0);
    ilb.appendILoad(streamInfo[1]);

    // Copies size elements into the exact-length array.
    ilb.appendSystemArrayCopy();

    final BranchInstruction stage3 = ilb.appendGoto();
    
    // The reuse path takes the stream array itself.
    stage2.setTarget(ilb.appendALoad(streamInfo[0]));
    ilb.appendAStore(replacementStreamVar);

    // Both paths meet here to test whether a buffer was borrowed.
    stage3.setTarget(ilb.appendALoad(streamInfo[2]));

    // Release last buffer if needed
    final BranchInstruction stage4 = ilb.appendIfnull();

    generateReleaseLastBuffer(ilb,type,helper);

    final InstructionHandle nop = ilb.appendNOP();

    stage4.setTarget(nop);
    
    // Leaves the result array on the stack for the caller.
    ilb.appendALoad(replacementStreamVar);
  }

  private static void generateReleaseLastBuffer(InstructionListBuilder ilb, StreamType type, BCELCodeGenerationHelper helper)
  {
    // Same key as in the BCEL generateCreateStream, so this finds the thread-local names created
    // there.
    final String streamMemoryPool = type.prettyPrint() + "_buffer_cache";

    final String buffer_cache = (String) helper
        .generationMemosGet(streamMemoryPool);

    helper.generateThreadLocalVarStartPut(ilb);
   
    helper.generateThreadLocalVarGet(ilb,buffer_cache + "_next");

    ilb.appendConstant(1);

    // Stores _next - 1 back into its thread-local, returning the slot to the pool.
    ilb.appendISub();
    
    helper.generateThreadLocalVarFinishPut(ilb,buffer_cache + "_next"); 
  }

  public boolean isFullySpecified()
  {
    // A stream is fully specified exactly when its element type is.
    return m_elementType.isFullySpecified();
  }

  public String prettyPrint()
  {
    // Also the basis of the BCEL memo keys, e.g. "int[]_buffer_cache" for an element that prints
    // as "int".
    return m_elementType.prettyPrint() + "[]";
  }
  
  public int hashCode()
  {
    // Ten times the element's hash keeps equal streams with equal hashes, as equals compares only
    // element types.
    return 10*m_elementType.hashCode();
  }

  public int getChildTypeCount()
  {
    // The element type is the one child, at index 0.
    return 1;
  }

  public Type getChildType(int i)
  {
    // Any index other than 0 yields null.
    if (i == 0)
      return m_elementType;
    else
      return null;
  }

  public void setChildType(int i, Type type)
  {
    // Indexes other than 0 are ignored; this assignment does not repeat the constructor's
    // nested-stream check.
    if (i == 0)
      m_elementType = type;
  }
  
  public StreamType getStreamType()
  {
    // Streams of streams are not supported, which is why makeStreamType returns a StreamType as is
    // instead of calling this.
    throw new UnsupportedOperationException();
  }
  
  public Type resolveTypeAsMuchAsPossible(TypeEnvironment env, Set visitedTypes)
  {
    // visitedTypes is passed down unchanged, so the element's resolution sees the same set of
    // visited types.
    return m_elementType.resolveTypeAsMuchAsPossible(env,visitedTypes).getStreamType();
  }
  
  public String getDefaultValue()
  {
    // The text placed in generated code for an unset stream variable.
    return "null";
  }
  
  public FcgType getFCGType(FcgCodeGen cg)
  {
    // A one-dimensional FCG array of the element's FCG type, matching the BCEL implementation
    // type.
    return cg.getArrayType(m_elementType.getFCGType(cg),1);
  }
  
  public final static boolean s_inlineResize = false;
  
  public final static boolean s_enableBCELBuffering = true;
  
    public static int s_reallocs = 0;
}
