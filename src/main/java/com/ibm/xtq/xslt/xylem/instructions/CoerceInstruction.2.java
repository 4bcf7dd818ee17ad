package com.ibm.xtq.xslt.xylem.instructions;

import com.ibm.xtq.bcel.generic.ANEWARRAY;
import com.ibm.xtq.bcel.generic.BasicType;
import com.ibm.xtq.bcel.generic.BranchInstruction;
import com.ibm.xtq.bcel.generic.ICONST;
import com.ibm.xtq.bcel.generic.InstructionConstants;
import com.ibm.xtq.bcel.generic.InstructionHandle;
import com.ibm.xtq.bcel.generic.ObjectType;
import com.ibm.xtq.bcel.generic.PUTFIELD;
import com.ibm.xtq.xml.xdm.XDMCursor;
import com.ibm.xtq.xml.xdm.XDMManagerFactory;
import com.ibm.xtq.xml.xdm.ref.XDMCursorNodeIterator;
import com.ibm.xtq.xml.xdm.ref.XDMCursorNodeList;
import com.ibm.xtq.xslt.runtime.AbstractTranslet;
import com.ibm.xtq.xslt.runtime.BasisLibrary;
import com.ibm.xtq.xslt.runtime.RuntimeLibrary;
import com.ibm.xtq.xslt.runtime.extensions.XSLTObject;
import com.ibm.xtq.xslt.runtime.extensions.XSLTObjectType;
import com.ibm.xtq.xslt.translator.StaticError;
import com.ibm.xtq.xslt.xylem.types.CursorType;
import com.ibm.xtq.xslt.xylem.types.SAXEventsLibrary;
import com.ibm.xylem.Function;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.Type;
import com.ibm.xylem.TypeEnvironment;
import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.IStreamOptimizationInstruction;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.ClassGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.codegen.bcel.SwitchBuilder;
import com.ibm.xylem.instructions.NotInstruction;
import com.ibm.xylem.instructions.PrimitiveToStringInstruction;
import com.ibm.xylem.instructions.UnaryPrimopInstruction;
import com.ibm.xylem.types.BooleanType;
import com.ibm.xylem.types.ByteType;
import com.ibm.xylem.types.CharType;
import com.ibm.xylem.types.DoubleType;
import com.ibm.xylem.types.FloatType;
import com.ibm.xylem.types.INumericalType;
import com.ibm.xylem.types.IPrimitiveType;
import com.ibm.xylem.types.IntType;
import com.ibm.xylem.types.JavaObjectType;
import com.ibm.xylem.types.LongType;
import com.ibm.xylem.types.NamedType;
import com.ibm.xylem.types.ShortType;
import com.ibm.xylem.types.StreamType;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Code generation for coercions between the Xylem value forms used by compiled XSLT: primitives,
 * char arrays standing for strings, cursors for node sets, SAX event streams, XSLTObject values,
 * Java objects and parameterType values.
 */
public class CoerceInstruction extends UnaryPrimopInstruction implements IStreamOptimizationInstruction
{
    /**
     * Appends bytecode that leaves arg's value, converted to toType, on the operand stack. Most
     * branches evaluate arg once. The error branches and the constant-true SAX-stream-to-boolean
     * branch emit no code for arg at all.
     */
    public static void generateCoersion(BCELCodeGenerationHelper helper, Instruction arg, Type toType, CodeGenerationTracker tracker, InstructionListBuilder builder)
    {
        ClassGenerationHelper cgh = helper.m_cgh;
    	TypeEnvironment env = tracker.m_typeEnvironment;
        Type fromType = arg.getType(env, tracker.m_bindingEnvironment).resolveType(env);

        // An argument whose type cannot be resolved is a compile-time error. The message carries
        // the argument and its unresolved type.
        if (fromType == null) {
            throw new StaticError("ERR_SYSTEM","" + arg + " (" + arg.getType(env, tracker.m_bindingEnvironment) + ")");
        }

        // All branch tests below use this resolved target, while conversionUnnecessary receives
        // toType as given.
        Type to = toType.resolveType(tracker.m_typeEnvironment);

        // if there is nothing to convert, just generate the argument
        boolean conversionNeeded = !conversionUnnecessary(arg, toType, tracker);
                                    
        if (conversionNeeded==false) {
            tracker.generateConventionally(arg, helper, null, builder);
            return;
        }

        StreamType saxEventStreamType = SAXEventsLibrary.getSAXEventStream();
        JavaObjectType objectStreamType = new JavaObjectType("java.lang.Object");
        // Parameter values are recognised by this name when the source type is tested far below.
        NamedType namedType = new NamedType("parameterType");

        // conversions to Java objects
        if (to instanceof JavaObjectType) {	
           //from XSLTObjectType to JavaObjectType
            if (fromType.equals(XSLTObjectType.s_xsltObjectType)) {
                // The target class is looked up by name with Class.forName each time the generated
                // code runs, so an unknown name fails there with ClassNotFoundException. The
                // XSLTObject is pushed first so it lies under the Class argument to getJavaObject.
                // The Object result is then cast to the required type.
                String className = ((JavaObjectType)to).getClassName();
                tracker.generateConventionally(arg, helper, null, builder);
                builder.appendConstant(className);
                builder.appendInvokeStatic("java.lang.Class","forName",new ObjectType("java.lang.Class"),new ObjectType("java.lang.String"));
                builder.appendInvokeMethod(XSLTObject.class.getName(), "getJavaObject", objectStreamType,new JavaObjectType("java.lang.Class"));
                // cast to the inferred/required type
                builder.appendCast(objectStreamType, to); 
                return;
            } else if (fromType instanceof JavaObjectType) {	
                // from one java object to another
                tracker.generateConventionally(arg, helper, null, builder);
                // The value is passed on as is, with no cast to the target class.
                return;

            } else {
                // The Java class is compared by identity with Node, NodeList, Boolean, Double,
                // Number and Object.
                Class javaKindOfClass = to.getJavaType();

                // A char-array string becomes a java.lang.String through new String(char[]),
                // whatever Java class the target names.
                if (fromType.equals(CharType.s_charType.getStreamType())) {
                    Class kindOfClass = String.class;
                    builder.appendNew(kindOfClass.getName());
                    builder.appendDUP();
                    tracker.generateConventionally(arg, helper, null, builder);
                    builder.appendInvokeConstructor(kindOfClass.getName(),fromType);
                } else if (fromType.equals(CursorType.s_cursorType)){
                    // The node or wrapper is built from a clone of the cursor, not the cursor arg
                    // produced. A target that is neither Node nor NodeList, Object included, gets
                    // an XDMCursorNodeIterator.
                    if (javaKindOfClass == Node.class) {
                        tracker.generateConventionally(arg, helper, null, builder);
                        builder.appendInvokeInterface(XDMCursor.class.getName(), "cloneXDMCursor", CursorType.s_cursorType);
                        builder.appendInvokeInterface(XDMCursor.class.getName(),"getNode", new JavaObjectType(Node.class.getName()));
                    } else if (javaKindOfClass == NodeList.class) {
                        Class kindOfClass = XDMCursorNodeList.class;
                        builder.appendNew(kindOfClass.getName());
                        builder.appendDUP();
                        tracker.generateConventionally(arg, helper, null, builder);
                        builder.appendInvokeInterface(XDMCursor.class.getName(), "cloneXDMCursor", CursorType.s_cursorType);
                        builder.appendInvokeConstructor(kindOfClass.getName(),CursorType.s_cursorType);
                    } else {
                        Class kindOfClass = XDMCursorNodeIterator.class;
                        builder.appendNew(kindOfClass.getName());
                        builder.appendDUP();
                        tracker.generateConventionally(arg, helper, null, builder);
                        builder.appendInvokeInterface(XDMCursor.class.getName(), "cloneXDMCursor", CursorType.s_cursorType);
                        builder.appendInvokeConstructor(kindOfClass.getName(),CursorType.s_cursorType);
                    }
                } else if (fromType.equals(SAXEventsLibrary.getSAXEventStream())){
                    // A SAX event stream is first turned into a node-set cursor by
                    // NodeSetInstruction, then wrapped as for a cursor, but without a clone.
                    if (javaKindOfClass == Node.class) {
                        NodeSetInstruction.generateNodeset(arg, helper, tracker, builder);
                        builder.appendInvokeInterface(XDMCursor.class.getName(),"getNode", new JavaObjectType(Node.class.getName()));
                    } else if (javaKindOfClass == NodeList.class) {
                        Class kindOfClass = XDMCursorNodeList.class;
                        builder.appendNew(kindOfClass.getName());
                        builder.appendDUP();
                        NodeSetInstruction.generateNodeset(arg, helper, tracker, builder);				
                        builder.appendInvokeConstructor(kindOfClass.getName(),CursorType.s_cursorType);
                    } else {
                        Class kindOfClass = XDMCursorNodeIterator.class;
                        builder.appendNew(kindOfClass.getName());
                        builder.appendDUP();
                        NodeSetInstruction.generateNodeset(arg, helper, tracker, builder);				
                        builder.appendInvokeConstructor(kindOfClass.getName(),CursorType.s_cursorType);
                    }
                } else if (fromType.equals(BooleanType.s_booleanType) &&
                           (javaKindOfClass == Boolean.class ||
                            javaKindOfClass == Object.class)) {
                    // Boolean is boxed only for Boolean or Object targets. Other Java classes fall
                    // through to the later tests.
                    Class kindOfClass = Boolean.class;
                    builder.appendNew(kindOfClass.getName());
                    builder.appendDUP();
                    tracker.generateConventionally(arg, helper, null, builder);
                    builder.appendInvokeConstructor(kindOfClass.getName(),fromType);
                } else if (fromType instanceof INumericalType && 
                           (javaKindOfClass == Double.class ||
                            javaKindOfClass == Number.class ||
                            javaKindOfClass == Object.class)) {					
                    // Every numeric source is boxed as java.lang.Double for Double, Number or
                    // Object targets, whatever its primitive type.
                    Class kindOfClass = Double.class;
                    builder.appendNew(kindOfClass.getName());
                    builder.appendDUP();
                    tracker.generateConventionally(arg, helper, null, builder);
                    builder.appendInvokeConstructor(kindOfClass.getName(),fromType);
                } else if (fromType instanceof INumericalType &&
                           to instanceof INumericalType) {
                    // A numeric Java target takes a plain cast from the source type.
                    tracker.generateConventionally(arg, helper, null, builder);
                    builder.appendCast(fromType, to);
                } else {
                    // Any other pair passes the value unchanged.
                    tracker.generateConventionally(arg, helper, null, builder);
                }
                return;
            }
        }

        // these cases are handled by non-java, and the runtime;
        if (fromType.equals(BooleanType.s_booleanType)&&to instanceof IPrimitiveType) fromType=IntType.s_intType;

        // integer
        if (fromType.equals(IntType.s_intType) && to.equals(BooleanType.s_booleanType)) {
            // Booleans also arrive here, re-typed as int just above because a boolean is an int on
            // the JVM stack. The same re-typing sends boolean-to-primitive coercions into the
            // numeric branches below.
            tracker.generateConventionally(arg, helper, null, builder);
            SwitchBuilder switchBuilder = new SwitchBuilder(builder,1);
            switchBuilder.startTestTrue();
            builder.appendConstant(true);
            switchBuilder.endTest();
            switchBuilder.startElse();
            builder.appendConstant(false);
            switchBuilder.endElse();

            // double
        } else if (fromType.equals(DoubleType.s_doubleType) && to.equals(BooleanType.s_booleanType)) {
            // The double is read twice, once for the comparison with 0.0 and once for
            // Double.isNaN, so it is kept in a register. Both branches land on the false constant.
            // True is pushed only when neither branch is taken, and the goto then skips the false.
            // NaN therefore always yields false.
            int register = tracker.generateConventionallyIntoRegister(arg, helper, builder);
            builder.appendDLoad(register);
            builder.appendConstant(0.0d);
            DoubleType.s_doubleType.generateCodeForOperation(builder,9);
            BranchInstruction if1 = builder.appendIfne();
            builder.appendDLoad(register);
            builder.appendInvokeStatic("java.lang.Double","isNaN",BasicType.BOOLEAN,new BasicType[]{BasicType.DOUBLE});
            BranchInstruction if2 = builder.appendIfne();
            builder.appendConstant(true);
            BranchInstruction gotoInst = builder.appendGoto();
            InstructionHandle falseInst = builder.appendConstant(false);
            if1.setTarget(falseInst);
            if2.setTarget(falseInst);
            // The NOP gives the goto a target just past the false constant, since no later
            // instruction exists yet when the branch is built.
            InstructionHandle H = builder.appendNOP();
            gotoInst.setTarget(H);

            // numbery conversions
        } else if (fromType instanceof INumericalType && to instanceof INumericalType && fromType instanceof IPrimitiveType && to instanceof IPrimitiveType) {
            // Char, byte, short and int all live as int on the JVM stack, so an int-family source
            // bound for IntType needs no instruction and none is emitted.
            tracker.generateConventionally(arg, helper, null, builder);

            if (fromType instanceof CharType || fromType instanceof ByteType ||
                fromType instanceof ShortType || fromType instanceof IntType ) {
                // Narrowing from the int family wraps rather than clamps: I2B turns 300 into 44,
                // and I2C turns -1 into 65535.
                if (to instanceof CharType)         builder.append(InstructionConstants.I2C);
                else if (to instanceof ByteType)    builder.append(InstructionConstants.I2B);
                else if (to instanceof ShortType)   builder.append(InstructionConstants.I2S);
                else if (to instanceof FloatType)   builder.append(InstructionConstants.I2F);
                else if (to instanceof LongType)    builder.append(InstructionConstants.I2L);
                else if (to instanceof DoubleType)  builder.append(InstructionConstants.I2D);	
            } else if (fromType instanceof DoubleType){
                if (to instanceof FloatType)        builder.append(InstructionConstants.D2F); 
                else if (to instanceof LongType)    builder.append(InstructionConstants.D2L);
                else if (to instanceof IntType)     builder.append(InstructionConstants.D2I);
                else if (to instanceof ShortType) {
                    builder.append(InstructionConstants.D2I); 
                    builder.append(InstructionConstants.I2S); 
                } else if (to instanceof CharType) {
                    builder.append(InstructionConstants.D2I); 
                    builder.append(InstructionConstants.I2C); 
                } else if (to instanceof ByteType) {
                    builder.append(InstructionConstants.D2I); 
                    builder.append(InstructionConstants.I2B); 
                }
            }
            
            // double to string
        } else if ( fromType.equals(DoubleType.s_doubleType)&&to.equals(CharType.s_charType.getStreamType())) {
            // This branch must stay ahead of the general primitive-to-string branch, which would
            // otherwise take doubles.
            tracker.generateConventionally(arg, helper, null, builder);
            builder.appendInvokeStatic(RuntimeLibrary.class.getName(),"doubleToCharArray10",BCELCodeGenerationHelper.s_charArrayType,BasicType.DOUBLE);
            // char10 conversion
        } else if(fromType.equals(DoubleType.s_doubleType) && to.equals(SAXEventsLibrary.getSAXEventStream())) {
            // Builds a one-element event array holding one text event. The array copy and index 0
            // are pushed before the event so AASTORE finds array, index, value. The event is DUPed
            // so PUTFIELD consumes one reference with the text while the other is stored. Net
            // effect is the array alone on the stack. This branch must stay ahead of the general
            // primitive-to-SAX branch, which would otherwise take doubles.
            builder.appendNewArray(saxEventStreamType.getElementType().getImplementationType(helper),1);
            builder.appendDUP();
            builder.appendConstant(0);
            // The int constructor argument 5 is the same value used by every text-event branch in
            // this method; keep them in step.
            builder.appendConstant(5);
            builder.appendNewAndInvokeConstructor(saxEventStreamType.getElementType().getImplementationType(helper), BasicType.INT);
            builder.appendDUP();
            tracker.generateConventionally(arg, helper, null, builder);
            builder.appendInvokeStatic(RuntimeLibrary.class.getName(),"doubleToCharArray10",BCELCodeGenerationHelper.s_charArrayType,BasicType.DOUBLE);
            // The field name is assembled as m_<addText>_<text> through getSafeName in every
            // text-event branch, so a change to the event's text field name must be made in all of
            // them.
            builder.appendPutField(BCELCodeGenerationHelper.s_charArrayType,"m_"+helper.getSafeName("addText")+"_"+helper.getSafeName("text"),saxEventStreamType.getElementType());
            builder.appendAAStore();
            
            // string conversions
        } else if (fromType.equals(BooleanType.s_booleanType)&&to.equals(CharType.s_charType.getStreamType())) {
            // A source still typed BooleanType at this point has a target that is not an
            // IPrimitiveType, because primitive targets were re-typed as int above.
            tracker.generateConventionally(arg, helper, null, builder);
            generateBooleanToString(helper,builder,tracker);
            // char10 conversion
        } else if(fromType.equals(BooleanType.s_booleanType) && to.equals(SAXEventsLibrary.getSAXEventStream())) {
            builder.appendNewArray(saxEventStreamType.getElementType().getImplementationType(helper),1);
            builder.appendDUP();
            builder.appendConstant(0);
            builder.appendConstant(5);
            builder.appendNewAndInvokeConstructor(saxEventStreamType.getElementType().getImplementationType(helper), BasicType.INT);
            builder.appendDUP();
            tracker.generateConventionally(arg, helper, null, builder);
            generateBooleanToString(helper,builder,tracker);
            builder.appendPutField(BCELCodeGenerationHelper.s_charArrayType,"m_"+helper.getSafeName("addText")+"_"+helper.getSafeName("text"),saxEventStreamType.getElementType());
            builder.appendAAStore();
            
            // number to CharArray10    
        } else if(fromType instanceof IPrimitiveType && to.equals(SAXEventsLibrary.getSAXEventStream())) {
            // Any remaining primitive source reaches the event text through
            // PrimitiveToStringInstruction. Doubles and plain booleans were already taken by the
            // branches above.
            builder.appendNewArray(saxEventStreamType.getElementType().getImplementationType(helper),1);
            builder.appendDUP();
            builder.appendConstant(0);
            builder.appendConstant(5);
            builder.appendNewAndInvokeConstructor(saxEventStreamType.getElementType().getImplementationType(helper), BasicType.INT);
            builder.appendDUP();
            PrimitiveToStringInstruction.generatePrimitiveToString(helper,tracker,arg,builder);
            builder.appendPutField(BCELCodeGenerationHelper.s_charArrayType,"m_"+helper.getSafeName("addText")+"_"+helper.getSafeName("text"),saxEventStreamType.getElementType());
            builder.appendAAStore();

            // number to string
        } else if (fromType instanceof IPrimitiveType&&to.equals(CharType.s_charType.getStreamType())) {
            PrimitiveToStringInstruction.generatePrimitiveToString(helper,tracker,arg,builder);
            // string to node
        } else if (fromType.equals(CharType.s_charType.getStreamType())&&to.equals(CursorType.s_cursorType)) {
            // A string or other atomic value bound for a node set is rejected at run time, not at
            // compile time, and arg is not evaluated.
            builder.appendThrowRuntimeError("ERR_CONVERT_STRING_NODES",null);
        } else if (fromType instanceof IPrimitiveType&&to.equals(CursorType.s_cursorType)) {
            builder.appendThrowRuntimeError("ERR_CONVERT_ATOMIC_NODES",null);

            // these cases are all carried out by the runtime
            // node to string
        } else if (fromType instanceof CursorType && to.equals(CharType.s_charType.getStreamType())) {
            tracker.generateConventionally(arg, helper, null, builder);
            GetStringValueInstruction.generateCursorToCharArray(helper,tracker,builder);
            // node to double
        } else if (fromType instanceof CursorType && to instanceof DoubleType) {
            tracker.generateConventionally(arg, helper, null, builder);
            builder.appendInvokeStatic(RuntimeLibrary.class.getName(),"cursorToDouble",BasicType.DOUBLE,CursorType.s_bcelType);
            // node to int
        } else if (fromType.equals(CursorType.s_cursorType)&&(to.equals(IntType.s_intType) || to.equals(CharType.s_charType))) {
            tracker.generateConventionally(arg, helper, null, builder);
            builder.appendInvokeStatic(RuntimeLibrary.class.getName(),"cursorToInt",BasicType.INT,CursorType.s_bcelType);
            // string to double	
        } else if (fromType.equals(CharType.s_charType.getStreamType()) && to instanceof DoubleType) {
            tracker.generateConventionally(arg, helper, null, builder);
            builder.appendInvokeStatic(RuntimeLibrary.class.getName(),"stringToDouble",BasicType.DOUBLE,BCELCodeGenerationHelper.s_charArrayType);
            // string to int
        } else if (fromType.equals(CharType.s_charType.getStreamType()) && to instanceof IntType) {
            tracker.generateConventionally(arg, helper, null, builder);
            builder.appendInvokeStatic(RuntimeLibrary.class.getName(),"stringToInt",BasicType.INT,BCELCodeGenerationHelper.s_charArrayType);
            // string to char
        } else if (fromType.equals(CharType.s_charType.getStreamType()) && to.equals(CharType.s_charType)) {
            // The char array is read twice (its length and element 0), so it is kept in a
            // register. An empty array yields char 0 instead of an index error, and "abc" yields
            // 'a'.
            int register=tracker.generateConventionallyIntoRegister(arg, helper, builder);
            builder.appendALoad(register);
            builder.appendArrayLength();
            builder.appendConstant(0);
            SwitchBuilder switchBuilder = new SwitchBuilder(builder,1);

            switchBuilder.startTestIEquals();
            builder.appendConstant(0);
            switchBuilder.endTest();
            switchBuilder.startElse();
            builder.appendALoad(register);
            builder.appendConstant(0);
            builder.appendArrayLoad(CharType.s_charType);
            switchBuilder.endElse();

            // string to boolean
        } else if (fromType.equals(CharType.s_charType.getStreamType()) && to instanceof BooleanType) {
            // Only the length is tested. An empty array gives false and any non-empty one gives
            // true, including the text "false" or "0".
            tracker.generateConventionally(arg, helper, null, builder);
            builder.appendArrayLength();
            builder.appendConstant(0);

            SwitchBuilder switchBuilder = new SwitchBuilder(builder,1);

            switchBuilder.startTestINotEquals();
            builder.appendConstant(1);
            switchBuilder.endTest();
            switchBuilder.startElse();
            builder.appendConstant(0);
            switchBuilder.endElse();


            // node to boolean
        } else if (fromType instanceof CursorType && to instanceof BooleanType) {
            // A node set is true when its cursor is not empty, hence the inversion of isEmpty.
            tracker.generateConventionally(arg, helper, null, builder);
            builder.appendInvokeInterface(CursorType.s_className,"isEmpty",BasicType.BOOLEAN);
            NotInstruction.generateNot(helper,tracker,builder);
            // node to char10
        } else if (fromType instanceof CursorType && to.equals(saxEventStreamType)) {
            builder.appendNewArray(saxEventStreamType.getElementType().getImplementationType(helper),1);
            builder.appendDUP();
            builder.appendConstant(0);
            builder.appendConstant(5);
            builder.appendNewAndInvokeConstructor(saxEventStreamType.getElementType().getImplementationType(helper), BasicType.INT);
            builder.appendDUP();
            tracker.generateConventionally(arg, helper, null, builder);
            GetStringValueInstruction.generateCursorToCharArray(helper,tracker,builder);
            builder.appendPutField(BCELCodeGenerationHelper.s_charArrayType,"m_"+helper.getSafeName("addText")+"_"+helper.getSafeName("text"),saxEventStreamType.getElementType());
            builder.appendAAStore();
        }
        // array of  chars to char10
        else if(fromType.equals(CharType.s_charType.getStreamType()) && to.equals(SAXEventsLibrary.getSAXEventStream())) {
            // The array produced by arg is stored directly as the event's text.
            builder.appendNewArray(saxEventStreamType.getElementType().getImplementationType(helper),1);
            builder.appendDUP();
            builder.appendConstant(0);
            builder.appendConstant(5);
            builder.appendNewAndInvokeConstructor(saxEventStreamType.getElementType().getImplementationType(helper), BasicType.INT);
            builder.appendDUP();
            tracker.generateConventionally(arg, helper, null, builder);
            builder.appendPutField(BCELCodeGenerationHelper.s_charArrayType,"m_"+helper.getSafeName("addText")+"_"+helper.getSafeName("text"),saxEventStreamType.getElementType());
            builder.appendAAStore();
            
        }
        // char10 to array of chars
        else if(fromType.equals(SAXEventsLibrary.getSAXEventStream()) && to.equals(CharType.s_charType.getStreamType())) {
        	String textMethodName = Function.generateFunctionName(helper,"xslt1$processSAXEvents-text");
        	// The translet reference is pushed before the stream because the generated text
        	// method's parameter list puts the class type first.
        	builder.appendThis();
		    tracker.generateConventionally(arg, helper, null, builder);
		    // 184 = invokestatic, 182 = invokevirtual
		    builder.append(builder.getClassGenerationHelper().m_if.createInvoke(helper.getClassName(), textMethodName, CharType.s_charType.getStreamType().getImplementationType(helper), new com.ibm.xtq.bcel.generic.Type[] {new ObjectType(helper.getClassName()), SAXEventsLibrary.getSAXEventStream().getImplementationType(helper)}, helper.getSettings().isMakeAllMethodsStatic() ? (short) 184 : (short) 182));
        }
        // char10 to double	
        else if (fromType.equals(SAXEventsLibrary.getSAXEventStream()) && to.equals(DoubleType.s_doubleType)) {
        	// Same text extraction as the branch above, followed by stringToDouble on the
        	// resulting chars.
        	String textMethodName = Function.generateFunctionName(helper,"xslt1$processSAXEvents-text");
        	builder.appendThis();
		    tracker.generateConventionally(arg, helper, null, builder);
		    builder.append(builder.getClassGenerationHelper().m_if.createInvoke(helper.getClassName(), textMethodName, CharType.s_charType.getStreamType().getImplementationType(helper), new com.ibm.xtq.bcel.generic.Type[] {new ObjectType(helper.getClassName()), SAXEventsLibrary.getSAXEventStream().getImplementationType(helper)}, helper.getSettings().isMakeAllMethodsStatic() ? (short) 184 : (short) 182));
            builder.appendInvokeStatic(RuntimeLibrary.class.getName(),"stringToDouble",BasicType.DOUBLE,BCELCodeGenerationHelper.s_charArrayType);

            // char10 to int
        } else if(fromType.equals(SAXEventsLibrary.getSAXEventStream()) && (to.equals(IntType.s_intType) || to.equals(CharType.s_charType))) {
        	String textMethodName = Function.generateFunctionName(helper,"xslt1$processSAXEvents-text");
        	builder.appendThis();
		    tracker.generateConventionally(arg, helper, null, builder);
		    builder.append(builder.getClassGenerationHelper().m_if.createInvoke(helper.getClassName(), textMethodName, CharType.s_charType.getStreamType().getImplementationType(helper), new com.ibm.xtq.bcel.generic.Type[] {new ObjectType(helper.getClassName()), SAXEventsLibrary.getSAXEventStream().getImplementationType(helper)}, helper.getSettings().isMakeAllMethodsStatic() ? (short) 184 : (short) 182));
            // Both int and char targets go through stringToDouble and a double-to-int cast here,
            // whereas the plain string-to-int branch calls stringToInt.
            builder.appendInvokeStatic(RuntimeLibrary.class.getName(),"stringToDouble",BasicType.DOUBLE,BCELCodeGenerationHelper.s_charArrayType);
            builder.appendCast(BasicType.DOUBLE,BasicType.INT);
            
            // char10 to boolean
        } else if (fromType.equals(SAXEventsLibrary.getSAXEventStream()) && to.equals(BooleanType.s_booleanType)) {
            // A SAX event stream always converts to true. Arg is not generated, so none of its
            // code runs.
            builder.appendConstant(true);

        } else if (fromType.equals(XSLTObjectType.s_xsltObjectType)) {
            // This branch is tested ahead of the generic JavaObjectType source branches, so
            // XSLTObject values get these accessor-based conversions. Numeric targets go through
            // getNumber and a cast from double. A char target uses getJavaChar instead.
            if (to.equals(DoubleType.s_doubleType)) {
                tracker.generateConventionally(arg, helper, null, builder);
                builder.appendInvokeMethod(XSLTObject.class.getName(),"getNumber",DoubleType.s_doubleType);
            } else if (to.equals(FloatType.s_floatType)) {
                tracker.generateConventionally(arg, helper, null, builder);
                builder.appendInvokeMethod(XSLTObject.class.getName(),"getNumber",DoubleType.s_doubleType);
                builder.appendCast(DoubleType.s_doubleType,FloatType.s_floatType);
            } else if (to.equals(LongType.s_longType)) {
                tracker.generateConventionally(arg, helper, null, builder);

                builder.appendInvokeMethod(XSLTObject.class.getName(),"getNumber",DoubleType.s_doubleType);
                builder.appendCast(DoubleType.s_doubleType,LongType.s_longType);
            } else if (to.equals(IntType.s_intType)) {
                tracker.generateConventionally(arg, helper, null, builder);

                builder.appendInvokeMethod(XSLTObject.class.getName(),"getNumber",DoubleType.s_doubleType);
                builder.appendCast(DoubleType.s_doubleType,IntType.s_intType);
            } else if (to.equals(ShortType.s_shortType)) {
                tracker.generateConventionally(arg, helper, null, builder);

                builder.appendInvokeMethod(XSLTObject.class.getName(),"getNumber",DoubleType.s_doubleType);
                builder.appendCast(DoubleType.s_doubleType,ShortType.s_shortType);
            } else if (to.equals(ByteType.s_byteType)) {
                tracker.generateConventionally(arg, helper, null, builder);

                builder.appendInvokeMethod(XSLTObject.class.getName(),"getNumber",DoubleType.s_doubleType);
                builder.appendCast(DoubleType.s_doubleType,ByteType.s_byteType);
            } else if (to.equals(CharType.s_charType)) {
                tracker.generateConventionally(arg, helper, null, builder);

                builder.appendInvokeMethod(XSLTObject.class.getName(),"getJavaChar",CharType.s_charType);
            } else if (to.equals(BooleanType.s_booleanType)) {
                tracker.generateConventionally(arg, helper, null, builder);

                builder.appendInvokeMethod(XSLTObject.class.getName(),"getBoolean",BooleanType.s_booleanType);

            } else if (to.equals(CharType.s_charType.getStreamType())) {
                tracker.generateConventionally(arg, helper, null, builder);

                builder.appendInvokeMethod(XSLTObject.class.getName(),"getString",JavaObjectType.s_javaStringType);
                builder.appendInvokeMethod(String.class.getName(),"toCharArray",CharType.s_charType.getStreamType());

            } else if (to.equals(CursorType.s_cursorType)) {
                tracker.generateConventionally(arg, helper, null, builder);

                builder.appendInvokeMethod(XSLTObject.class.getName(),"getNodeset",CursorType.s_cursorType);
            } else if (to.equals(SAXEventsLibrary.getSAXEventStream())) {
                builder.appendNewArray(saxEventStreamType.getElementType().getImplementationType(helper),1);
                builder.appendDUP();
                builder.appendConstant(0);
                builder.appendConstant(5);
                builder.appendNewAndInvokeConstructor(saxEventStreamType.getElementType().getImplementationType(helper), BasicType.INT);
                builder.appendDUP();
                tracker.generateConventionally(arg, helper, null, builder);

                builder.appendInvokeMethod(XSLTObject.class.getName(),"getString",JavaObjectType.s_javaStringType);
                // The string is turned into chars with appendStringToCharArray, while the
                // XSLTObject-to-string branch calls toCharArray directly.
                builder.appendStringToCharArray();
                builder.appendPutField(BCELCodeGenerationHelper.s_charArrayType,"m_"+helper.getSafeName("addText")+"_"+helper.getSafeName("text"),saxEventStreamType.getElementType());
                builder.appendAAStore();
            }
        } else if (fromType instanceof JavaObjectType && to.equals(SAXEventsLibrary.getSAXEventStream())) {
            // Java objects bound for a SAX stream are stringified with BasisLibrary.stringF before
            // becoming event text.
            builder.appendNewArray(saxEventStreamType.getElementType().getImplementationType(helper),1);
            builder.appendDUP();
            builder.appendConstant(0);
            builder.appendConstant(5);
            builder.appendNewAndInvokeConstructor(saxEventStreamType.getElementType().getImplementationType(helper), BasicType.INT);
            builder.appendDUP();
            tracker.generateConventionally(arg, helper, null, builder);

            builder.appendInvokeStatic(BasisLibrary.class.getName(),"stringF",JavaObjectType.s_javaStringType,objectStreamType);
            builder.appendInvokeMethod(String.class.getName(),"toCharArray",CharType.s_charType.getStreamType());
            builder.appendPutField(BCELCodeGenerationHelper.s_charArrayType,"m_"+helper.getSafeName("addText")+"_"+helper.getSafeName("text"),saxEventStreamType.getElementType());	
            builder.appendAAStore();			
        } else if ( fromType instanceof JavaObjectType) {
            tracker.generateConventionally(arg, helper, null, builder);			

            if (to instanceof JavaObjectType){
                return;
            }

            // convertJavaObject takes the factory first and the object second. The object is
            // already on the stack, so it is parked in a register while this and the factory are
            // pushed.
            int register = tracker.allocateRegister();
            builder.appendAStore(register);
            builder.appendThis();
            builder.appendInvokeMethod(AbstractTranslet.class.getName(),"getXDMManagerFactory",new JavaObjectType("com.ibm.xtq.xml.xdm.XDMManagerFactory"));
            builder.appendALoad(register);
            // The declared parameter type comes from fromType.getJavaType(), so the call
            // descriptor follows the source's Java class.
            builder.appendInvokeStatic(RuntimeLibrary.class.getName(),"convertJavaObject",new ObjectType("java.lang.Object"),new com.ibm.xtq.bcel.generic.Type[]{new ObjectType(XDMManagerFactory.class.getName()),new ObjectType(fromType.getJavaType().getName())});
            // The Object returned by convertJavaObject is reduced with the BasisLibrary function
            // matching the target type.
            if (to.equals(DoubleType.s_doubleType)) {
                builder.appendInvokeStatic(BasisLibrary.class.getName(),"numberF",DoubleType.s_doubleType,objectStreamType);
            } else if (to.equals(BooleanType.s_booleanType)) {
                builder.appendInvokeStatic(BasisLibrary.class.getName(),"booleanF",BooleanType.s_booleanType,objectStreamType);
            } else if (to.equals(CharType.s_charType.getStreamType())) {
                builder.appendInvokeStatic(BasisLibrary.class.getName(),"stringF",JavaObjectType.s_javaStringType,objectStreamType);
                builder.appendInvokeMethod(String.class.getName(),"toCharArray",CharType.s_charType.getStreamType());
            } else if (to.equals(CursorType.s_cursorType)) {
                builder.appendInvokeStatic(BasisLibrary.class.getName(),"nodesetF",CursorType.s_cursorType,objectStreamType);
            }
        }

        // take care of parameter types;
        else if (fromType.equals(namedType)) {
            // These names (the parameter class and its m_type, m_xsltobject_value and safe-named
            // SAX stream fields) must match the class generated for parameterType values.
            String parameterTypeClassName = helper.getClassName()+"$"+helper.getSafeName("parameterType");
            String fieldName = "m_xsltobject_value";
            String saxEventsFieldName = "m_"+helper.getSafeName("saxevent-stream")+"_"+helper.getSafeName("value");

            // In every arm below, m_type selects between reading the XSLTObject field and the SAX
            // event stream field.
            if(to.equals(CharType.s_charType.getStreamType())) {
                tracker.generateConventionally(arg, helper, null, builder);

                // The parameter object is read again in both arms of the m_type test, so it is
                // kept in a register.
                int register = tracker.allocateRegister();
                builder.appendAStore(register);
                builder.appendALoad(register);
                builder.appendGetField(parameterTypeClassName,"m_type",BasicType.INT);
                SwitchBuilder switchBuilder = new SwitchBuilder(builder, 1);
                // 154 = ifne
                switchBuilder.startTest((short) 154);
                builder.appendALoad(register);
                builder.appendGetField(parameterTypeClassName,fieldName,new ObjectType(XSLTObject.class.getName()));
                builder.appendInvokeMethod(XSLTObject.class.getName(),"getString",JavaObjectType.s_javaStringType);
                builder.appendInvokeMethod(String.class.getName(),"toCharArray",CharType.s_charType.getStreamType());
                switchBuilder.endTest();
                // The stream arm extracts text through the same generated method used for
                // SAX-stream-to-string.
                switchBuilder.startElse();
                builder.appendThis();
                builder.appendALoad(register);
                builder.appendGetField(parameterTypeClassName,saxEventsFieldName,SAXEventsLibrary.getSAXEventStream().getImplementationType(helper));
                String textMethodName = Function.generateFunctionName(helper,"xslt1$processSAXEvents-text");
                builder.append(builder.getClassGenerationHelper().m_if.createInvoke(helper.getClassName(), textMethodName, CharType.s_charType.getStreamType().getImplementationType(helper), new com.ibm.xtq.bcel.generic.Type[] {new ObjectType(helper.getClassName()), SAXEventsLibrary.getSAXEventStream().getImplementationType(helper)}, helper.getSettings().isMakeAllMethodsStatic() ? (short) 184 : (short) 182));
                switchBuilder.endElse();

            } else if(to.equals(SAXEventsLibrary.getSAXEventStream())) {
                tracker.generateConventionally(arg, helper, null, builder);

                int register = tracker.allocateRegister();
                builder.appendAStore(register);
                builder.appendALoad(register);
                builder.appendGetField(parameterTypeClassName,"m_type",BasicType.INT);
                SwitchBuilder switchBuilder = new SwitchBuilder(builder, 1);
                switchBuilder.startTest((short) 154);
                // one-element SAXEvent array
                builder.append(new ICONST(1));

                // Unlike the other text-event branches, this one names the event class as the
                // translet class plus "$SAXEvent" and adds the class and field references to the
                // constant pool itself. A change to the event class or its text field has to be
                // mirrored here.
                int classIndex = cgh.m_cpg.addClass(helper.getClassName()+"$SAXEvent");
                builder.append(new ANEWARRAY(classIndex));

                // Stack walk for the one-element array. After ANEWARRAY the array is on the stack
                // once, and the two DUPs leave three copies. AASTORE consumes the first, AALOAD
                // uses the second to fetch the new event back, and the third is what remains after
                // PUTFIELD consumes the event and its text.
                builder.appendDUP();
                builder.appendDUP();

                builder.append(new ICONST(0));
                builder.appendNew(helper.getClassName()+"$SAXEvent");
                builder.appendDUP();
                builder.append(new ICONST(5));
                builder.appendInvokeConstructor(helper.getClassName()+"$SAXEvent",IntType.s_intType);

                builder.appendAAStore();

                builder.append(new ICONST(0));
                builder.appendAALoad();

                builder.appendALoad(register);
                builder.appendGetField(parameterTypeClassName, fieldName,new ObjectType(XSLTObject.class.getName()));
                builder.appendInvokeMethod(XSLTObject.class.getName(),"getString",JavaObjectType.s_javaStringType);
                builder.appendInvokeMethod(String.class.getName(),"toCharArray",CharType.s_charType.getStreamType());

                int index3 = cgh.m_cpg.addFieldref(helper.getClassName()+"$SAXEvent","m_"+helper.getSafeName("addText")+"_"+helper.getSafeName("text"),"[C");
                builder.append(new PUTFIELD(index3));
                switchBuilder.endTest();
                switchBuilder.startElse();
                builder.appendALoad(register);
                // A stream-valued parameter is returned as its stream field with no conversion.
                builder.appendGetField(parameterTypeClassName,saxEventsFieldName,SAXEventsLibrary.getSAXEventStream().getImplementationType(helper));
                switchBuilder.endElse();

            } else if(to.equals(BooleanType.s_booleanType)){
                tracker.generateConventionally(arg, helper, null, builder);

                int register = tracker.allocateRegister();
                builder.appendAStore(register);
                builder.appendALoad(register);
                builder.appendGetField(parameterTypeClassName,"m_type",BasicType.INT);
                SwitchBuilder switchBuilder = new SwitchBuilder(builder, 1);
                switchBuilder.startTest((short) 154);
                builder.appendALoad(register);
                builder.appendGetField(parameterTypeClassName,fieldName,new ObjectType(XSLTObject.class.getName()));
                builder.appendInvokeMethod(XSLTObject.class.getName(),"getBoolean",BooleanType.s_booleanType);
                switchBuilder.endTest();
                switchBuilder.startElse();
                // A stream-valued parameter is true without inspecting the stream, matching the
                // SAX-stream-to-boolean rule above.
                builder.appendConstant(true);
                switchBuilder.endElse();

            } else if(to.equals(DoubleType.s_doubleType)){
                tracker.generateConventionally(arg, helper, null, builder);

                int register = tracker.allocateRegister();
                builder.appendAStore(register);
                builder.appendALoad(register);
                builder.appendGetField(parameterTypeClassName,"m_type",BasicType.INT);
                SwitchBuilder switchBuilder = new SwitchBuilder(builder, 1);
                switchBuilder.startTest((short) 154);
                builder.appendALoad(register);
                builder.appendGetField(parameterTypeClassName,fieldName,new ObjectType(XSLTObject.class.getName()));
                builder.appendInvokeMethod(XSLTObject.class.getName(),"getNumber",DoubleType.s_doubleType);
                switchBuilder.endTest();
                switchBuilder.startElse();
                builder.appendThis();
                builder.appendALoad(register);
                builder.appendGetField(parameterTypeClassName,saxEventsFieldName,SAXEventsLibrary.getSAXEventStream().getImplementationType(helper));
                String textMethodName = Function.generateFunctionName(helper,"xslt1$processSAXEvents-text");
                builder.append(builder.getClassGenerationHelper().m_if.createInvoke(helper.getClassName(), textMethodName, CharType.s_charType.getStreamType().getImplementationType(helper), new com.ibm.xtq.bcel.generic.Type[] {new ObjectType(helper.getClassName()), SAXEventsLibrary.getSAXEventStream().getImplementationType(helper)}, helper.getSettings().isMakeAllMethodsStatic() ? (short) 184 : (short) 182));
                builder.appendInvokeStatic(RuntimeLibrary.class.getName(),"stringToDouble",BasicType.DOUBLE,BCELCodeGenerationHelper.s_charArrayType);

                switchBuilder.endElse();

            } else if(to.equals(IntType.s_intType)){
                tracker.generateConventionally(arg, helper, null, builder);

                int register = tracker.allocateRegister();
                builder.appendAStore(register);
                builder.appendALoad(register);
                builder.appendGetField(parameterTypeClassName,"m_type",BasicType.INT);
                SwitchBuilder switchBuilder = new SwitchBuilder(builder, 1);
                switchBuilder.startTest((short) 154);
                builder.appendALoad(register);
                builder.appendGetField(parameterTypeClassName,fieldName,new ObjectType(XSLTObject.class.getName()));
                builder.appendInvokeMethod(XSLTObject.class.getName(),"getNumber",DoubleType.s_doubleType);
                // The XSLTObject arm takes getNumber and casts the double to int.
                builder.appendCast(DoubleType.s_doubleType,IntType.s_intType);
                switchBuilder.endTest();
                switchBuilder.startElse();
                builder.appendThis();
                builder.appendALoad(register);
                builder.appendGetField(parameterTypeClassName,saxEventsFieldName,SAXEventsLibrary.getSAXEventStream().getImplementationType(helper));
                String textMethodName = Function.generateFunctionName(helper,"xslt1$processSAXEvents-text");
                builder.append(builder.getClassGenerationHelper().m_if.createInvoke(helper.getClassName(), textMethodName, CharType.s_charType.getStreamType().getImplementationType(helper), new com.ibm.xtq.bcel.generic.Type[] {new ObjectType(helper.getClassName()), SAXEventsLibrary.getSAXEventStream().getImplementationType(helper)}, helper.getSettings().isMakeAllMethodsStatic() ? (short) 184 : (short) 182));
                // This arm parses with stringToInt, unlike the direct SAX-stream-to-int branch,
                // which goes through a double.
                builder.appendInvokeStatic(RuntimeLibrary.class.getName(),"stringToInt",BasicType.INT,BCELCodeGenerationHelper.s_charArrayType);
                switchBuilder.endElse();
            }

            // no conversion
        } else {
            // An unsupported pair does not stop compilation. A warning is logged, and code is
            // emitted that throws CONVERSION_FAILED with both type names if this point is reached
            // at run time.
            s_logger.warn("coersion from "+fromType+" to "+to+" not supported");
            builder.appendThrowRuntimeError("CONVERSION_FAILED",fromType.toString(),to.toString());
        }
    }

}
