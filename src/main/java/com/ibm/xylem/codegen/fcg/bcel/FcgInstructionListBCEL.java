/*
 * Generates JVM bytecode through Apache BCEL for one method body, in answer to the genCode_
 * callbacks of FinalCodeGenerator. Statement callbacks append straight onto the shared list _il.
 * Expression callbacks return fragments instead: an Instruction, a PUSH or a fresh
 * InstructionList. The caller later hands each fragment back as StackValue code data, and the
 * private append helper splices it in. setMethod must run before any callback that touches locals
 * or parameters. Defined locals live on _variableStack so loads can find them by name, and if
 * chains share an IfElseHelper holding branches whose targets are still open.
 */
package com.ibm.xylem.codegen.fcg.bcel;

import org.apache.bcel.generic.ASTORE;
import org.apache.bcel.generic.BranchInstruction;
import org.apache.bcel.generic.CompoundInstruction;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.IfInstruction;
import org.apache.bcel.generic.Instruction;
import org.apache.bcel.generic.InstructionConstants;
import org.apache.bcel.generic.InstructionFactory;
import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.LocalVariableGen;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.ObjectType;
import org.apache.bcel.generic.PUSH;
import org.apache.bcel.generic.Type;
import com.ibm.xylem.codegen.fcg.FinalCodeGenerator;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgAttrs;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgBasicType;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgClassGeneration;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgField;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgInstructionList;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgMethodGen;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgOperation;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;
import com.ibm.xylem.utils.XylemError;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Stack;

abstract class FcgInstructionListBCEL extends FinalCodeGenerator implements FcgInstructionList
{
    // ----------------------------------------------------------------------
    // _helpers

    final FcgClassGenImpl classGen;
    
    /**
     * The method's main instruction list: statement callbacks append here directly, whereas
     * expression callbacks return their own fragments for a caller to splice in.
     */
    final InstructionList _il;

    // ----------------------------------------------------------------------
    // _factory
    
    // _factory is a convenience-holder to stuff that comes from the
    // class generator.

    private final InstructionFactory _factory;

    /**
     * Constant pool of the class being built; each PUSH made here registers its constant in it,
     * for example a string or a large int.
     */
    private final ConstantPoolGen _cp;

    // ----------------------------------------------------------------------
    // _methodGen    
    
    private MethodGen _bcelMethGenerator;

    /**
     * True for a static method: slot 0 then holds no 'this', genCode_loadThis throws and
     * parameters start at slot 0. setMethod sets it from the MethodGen, setStaticContext forces it
     * on, and a later setMethod call overwrites it.
     */
    private boolean m_staticContext;
    
    /**
     * Parameter names of the current method in declaration order; getParamIndex searches them when
     * a name is not a defined local.
     */
    String[] _argNames;

    /**
     * LocalVariableGen objects in the order they were defined; lookups search from the top, so the
     * latest definition of a name wins.
     */
    Stack _variableStack = new Stack();
    
    // ----------------------------------------------------------------------
    // Non-public Constructor
    
    FcgInstructionListBCEL (FcgClassGenImpl classGen, InstructionList list)
    {
        super(classGen);

        _il =  list;
        
        this.classGen = classGen;
      
        // _cp and _factory come from the class generator, so every instance built with the same
        // class generator shares one constant pool.
        _cp = classGen._cp;
        
        _factory = classGen._factory;
    }

    public Object getCode()
    {
        unimpl();
        return null;
    }

    // ----------------------------------------------------------------------
    // FinalCodeGenerator

	private void unimpl()
	{
		// Prints a stack trace to System.err and returns normally instead of throwing, so the
		// calling method carries on with its remaining steps.
		new XylemError("ERR_SYSTEM", "NOT IMPLEMENTED").printStackTrace(System.err);
	}

    protected void genCode_popValue(FinalCodeGenerator.StackValue operand)
    {
        unimpl();
    }
    
    protected void genCode_comment(String comment)
    {
        unimpl();
    }
    
    protected void genCode_defineInstanceField(FinalCodeGenerator.StackValue parent, FcgField field, FinalCodeGenerator.StackValue initial)
    {
        // No bytecode is emitted here: the initial value's code is only attached to the field
        // through setCode. With no initial value nothing happens at all.
        if (initial != null)
        {
            Object fieldInitCode = initial.getCodeData();

            ((FcgFieldGenBCEL) field).setCode(fieldInitCode);
        }
    }
    
    protected void genCode_defineClassField(FinalCodeGenerator.StackValue parent, FcgField field, FinalCodeGenerator.StackValue initial)
    {
        unimpl();
    }
    
    protected void genCode_defineLocalVariable(FinalCodeGenerator.StackValue parent, String name, FcgAttrs attrs, FcgType type, FinalCodeGenerator.StackValue initial)
    {
        LocalVariableGen var;

        // Without an initial value the slot is only reserved in the MethodGen, and no store is
        // emitted.
        if (initial == null)
        {
        var =
            _bcelMethGenerator.addLocalVariable(
                name,
                classGen.convert2BCELType(type),
                null,
                null);
        }
        else {
            MethodGen bcelMethGenerator = _bcelMethGenerator;
            InstructionList il = _il;
            
            var =
                bcelMethGenerator.addLocalVariable(
                    name,
                    classGen.convert2BCELType(type),
                    null,
                    null); // end at end of function
        
            // The value is evaluated onto the operand stack first, and the store that follows pops
            // it into the new slot. The store's handle becomes the variable's start, so its scope
            // in the local variable table begins at the assignment.
            append(il, initial.getCodeData());

            int index = var.getIndex();

            var.setStart(il.append(InstructionFactory.createStore(classGen.convert2BCELType(type), index)));

        }

        // Both branches push the variable, so genCode_loadLocalVariable can resolve its name to
        // the slot index allocated above.
        pushLocalVar(name, var);        

    }
    
    protected void genCode_undefineLocalVariable(FinalCodeGenerator.StackValue loc, String name)
    {

    }
    
    protected void genCode_defineConstantLocalVariable(FinalCodeGenerator.StackValue loc, String name, FcgAttrs attrs, FcgType type, FinalCodeGenerator.StackValue value)
    {
        unimpl();
    }
    
    protected void genCode_endMethod(FinalCodeGenerator.StackValue loc, FinalCodeGenerator.StackValue operandMethodSignature)
    {
        unimpl();
    }
    
    protected void genCode_endClass(FinalCodeGenerator.StackValue loc)
    {
        unimpl();
    }
    
    protected Object genCode_loadInstanceField(FinalCodeGenerator.StackValue parent, String owner, String name, FcgType type)
    {
        // Builds a separate list and returns it; nothing is appended to _il here.
        InstructionList il = new InstructionList ();
      
        Type itype = classGen.convert2BCELType(type);
        
        // A null owner means a field of the class being generated.
        if (owner == null)
        {
            owner = classGen.getClassName();
        }

        // See if we can compile a look up field ref to ALOAD then GETFIELD

        Object pcode = parent.getCodeData();

        // The object reference must arrive as a single Instruction, such as the ALOAD 0 from
        // genCode_loadThis. GETFIELD then pops that reference and pushes the field value.
        if (pcode instanceof Instruction)
            il.append((Instruction) pcode);
        else
            unimpl();

        il.append(
            _factory.createFieldAccess(owner, name, itype, 
                (short) 180)); // GETFIELD
            
        // Called only after parent's code has been copied into the list.
        parent.reset();

        
        return il;
    }
    
    protected void genCode_storeInstanceVariableStmt(StackValue parent,String definingClassName,String name,FcgType type,FinalCodeGenerator.StackValue update)
    {
        unimpl();
    }
    
    protected Object genCode_loadThis()
    {
        // A static method has no receiver in slot 0, so the request is refused instead of loading
        // whatever occupies that slot.
        if (m_staticContext)
            throw new XylemError("ERR_SYSTEM", "Cannot use 'this' in a static context.");
      
        // 0 is reserved to represent 'this'

        return InstructionFactory.createLoad(Type.OBJECT, 0);        
    }

    protected Object genCode_loadNull()
    {
        unimpl();
        return null;
    }

    protected Object genCode_loadLocalVariable(String name, FcgType type)
    {
        // Defined locals are searched before parameters, so a local shadows a parameter of the
        // same name.
        LocalVariableGen localVar = getLocalVar(name);

        int xlocal;
        Type itype;

        if (localVar == null)
        {
            // Local variable stack could not find
            // the name, try looking thru the function parameters.
            xlocal = getParamIndex(name);

            if (xlocal < 0)
            {
                String malfunction = "FinalByteCodeGenerator: could not load local variable '" + name + "'.";     
                throw new XylemError("ERR_SYSTEM", malfunction);            
            }

            // Long and double arguments take two slots each.
            Type[] argTypes = _bcelMethGenerator.getArgumentTypes();
            int slot = 0;
            for (int i = 0; i < xlocal; ++i)
            {
                // Each parameter's slot is the sum of the sizes of the arguments before it. For
                // arguments (long, int), the int sits at slot 2 before the adjustment for 'this'.
                slot += argTypes[i].getSize();
            }
            xlocal = slot;

            // Slot 0 of an instance method holds 'this', so parameters start at slot 1. For
            // example, a second argument that follows an int loads from slot 2 in an instance
            // method and from slot 1 in a static one.
            if (!m_staticContext)
            {                
                ++xlocal ; // All instance methods 
                          // are passed 'this' 
            }
            
            itype = classGen.convert2BCELType(type);
        }
        else {     
             xlocal = localVar.getIndex();    
    
             itype = classGen.convert2BCELType(type);    
        }

        // createLoad picks the opcode from the type, such as ILOAD for int, LLOAD for long and
        // ALOAD for references.
        return (InstructionFactory.createLoad(itype, xlocal));
    }

    protected Object genCode_loadFromArrayElement(StackValue array, StackValue index, FcgType eleType)
    {
        unimpl();
        return null;
    }

    
    protected Object genCode_loadLiteralValue(Object objectValue, FcgType objectType)
    {
        unimpl();
        return null;
    }

    protected Object genCode_loadLiteralValue(boolean booleanValue)
    {
        // The JVM represents booleans as int 0 or 1, so true becomes ICONST_1. A bare PUSH is
        // returned, which append handles as a CompoundInstruction.
        if (booleanValue)
            return new PUSH(_cp, 1);
        else
            return new PUSH(_cp, 0);
    }
    
    protected Object genCode_loadLiteralValue(long longValue)
    {
        unimpl();
        return null;
    }
    
    protected Object genCode_loadLiteralValue(int i)
    {
        // A fresh list per literal. PUSH picks a form suited to the value: ICONST_5 for 5, BIPUSH
        // for 100, and LDC from the constant pool for 100000.
        InstructionList il = getInstructionList();
        il.append(new PUSH(_cp, i));
        return il;

    }
    
    protected Object genCode_loadLiteralValue(char c)
    {
        unimpl();
        return null;
    }
    
    protected Object genCode_loadLiteralValue(BigDecimal bd)
    {
        unimpl();
        return null;
    }
    
    protected Object genCode_loadLiteralValue(BigInteger bi)
    {
        unimpl();
        return null;
    }
    
    protected Object genCode_loadLiteralValue(String s)
    {
        InstructionList il = getInstructionList();        
        // PUSH adds the string to the constant pool and loads it with LDC.
        il.append(new PUSH(_cp, s));
        return il;
    }
    
    protected Object genCode_loadLiteralValue(float floatValue)
    {
        unimpl();
        return null;
    }
    
    protected Object genCode_loadLiteralValue(double doubleValue)
    {
        unimpl();
        return null;
    }

    /**
     * The println overload is chosen from the BCEL type converted from loc's type.
     */
    protected void genCode_printOut(FinalCodeGenerator.StackValue container, FinalCodeGenerator.StackValue loc)
    {
        FcgType type = loc.getType();

        // System.out is loaded first, so the PrintStream lies beneath the value when println is
        // invoked.
        _il.append(_factory.createFieldAccess("java.lang.System", "out", new ObjectType("java.io.PrintStream"), 
                        (short) 178)); // GETSTATIC

        Object data = loc.getCodeData();
        
        // The value's code arrives either as a whole list or as a single Instruction.
        if (data instanceof InstructionList)
            _il.append((InstructionList) data);
        else if (data instanceof Instruction)
            _il.append((Instruction) data);
        else
            unimpl();
        
        // For example, an int value converts to Type.INT and selects println(I)V, while a String
        // selects println(Ljava/lang/String;)V.
        Type itype = classGen.convert2BCELType(type);

        _il.append(
                _factory.createInvoke("java.io.PrintStream", "println", Type.VOID, new Type[] { itype }, (short) 182)); // INVOKEVIRTUAL
    }
    
    protected void genCode_throwObject(FinalCodeGenerator.StackValue stXylem, FinalCodeGenerator.StackValue operand)
    {
        unimpl();
    }

    protected void genCode_printErr(FinalCodeGenerator.StackValue container, FinalCodeGenerator.StackValue loc)
    {
        unimpl();
    }

    protected void genCode_storeLocalVariableStmt(FinalCodeGenerator.StackValue container, String name, FinalCodeGenerator.StackValue update)
    {
        unimpl();
    }

    protected Object genCode_storeLocalVariableExpr(FinalCodeGenerator.StackValue container, String name, FinalCodeGenerator.StackValue update)
    {
        unimpl();
        return null;
    }

    
    protected Object genCode_preIncrementAndLoadLocalVariable(FinalCodeGenerator.StackValue loc, String name, FcgType varType)
    {
        unimpl();
        return null;
    }

    
    protected void genCode_storeAt(FinalCodeGenerator.StackValue container, FinalCodeGenerator.StackValue arrayHandle, FinalCodeGenerator.StackValue update)
    {
        unimpl();
    }
    
    protected Object genCode_startConditionalLoop(String label, FinalCodeGenerator.StackValue op1, FinalCodeGenerator.StackValue op2)
    {
        unimpl();
        return null;
    }

    protected void genCode_endLoop(FinalCodeGenerator.StackValue container, FinalCodeGenerator.StackValue loop)
    {
        unimpl();
    }
    
    protected void genCode_breakFromLoop(FinalCodeGenerator.StackValue container, FinalCodeGenerator.StackValue loop)
    {
        unimpl();
    }
    
    protected void genCode_nextIterationOfLoop(FinalCodeGenerator.StackValue container, FinalCodeGenerator.StackValue loop)
    {
        unimpl();
    }

    
    protected Object genCode_beginChoice(FinalCodeGenerator.StackValue choice)
    {
        unimpl();
        return null;
    }
    
    protected Object genCode_beginChoiceBlock(int i, FinalCodeGenerator.StackValue container)
    {
        unimpl();
        return null;
    }
    
    protected Object genCode_beginChoiceBlock(char c, FinalCodeGenerator.StackValue container)
    {
        unimpl();
        return null;
    }
    
    protected Object genCode_beginChoiceBlockDefault(FinalCodeGenerator.StackValue choice)
    {
        unimpl();
        return null;
    }
    
    protected void genCode_endChoiceBlock(FinalCodeGenerator.StackValue choice, FinalCodeGenerator.StackValue block, boolean acceptFallThru)
    {
        unimpl();
    }
    
    protected void genCode_endChoice(FinalCodeGenerator.StackValue container, FinalCodeGenerator.StackValue choice)
    {
        unimpl();
    }
    
    protected Object genCode_unaryOperation(FcgOperation opcode, FinalCodeGenerator.StackValue operand, FcgType retType)
    {
        unimpl();
        return null;
    }


    /**
     * Both operand codes are appended left then right, so operand1 ends up below operand2 on the operand
     * stack. Only int equality on BOOLEAN and int addition on INT or INT_LITERAL produce a result
     * instruction. Any other operator returns just the two operand loads.
     */
    protected Object genCode_binaryOperation(FcgOperation op, FinalCodeGenerator.StackValue operand1, FinalCodeGenerator.StackValue operand2, FcgType type)
    {
        InstructionList result = new InstructionList();

        append(result, operand1.getCodeData());
        append(result, operand2.getCodeData());
        
        if (op == FcgInstructionList.OP_COMPARE_EQ)
        {
            // Trace for 3 == 3: IF_ICMPNE falls through, 1 is pushed and the GOTO skips to the
            // NOP. For 3 == 4 it jumps to push 0 and runs on to the NOP. Either way exactly one
            // int is left on the stack.
            if (type == FcgBasicType.BOOLEAN)
            {
                // IF_ICMPNE: jump to the "push 0" when operands differ
                BranchInstruction b1 = InstructionFactory.createBranchInstruction((short) 160, null);
                
                append(result, b1);
                
                append(result, new PUSH(_cp, 1));
                
                // GOTO past the "push 0"
                BranchInstruction b2 = InstructionFactory.createBranchInstruction((short) 167, null);
                result.append(b2);
                                
                // Targets are set only once the target instructions exist in the list; the
                // trailing NOP gives the GOTO a landing point even when nothing follows.
                b1.setTarget(result.append(new PUSH(_cp, 0)));
                b2.setTarget(result.append(InstructionConstants.NOP));
                
            }
            else
            {
                unimpl();
            }
        }

        else if (op == FcgInstructionList.OP_ADD)
        {
            if ((type == FcgBasicType.INT) || (type == FcgBasicType.INT_LITERAL))
            {
                // IADD pops the two ints and pushes their sum, so 2 and 3 leave 5.
                result.append(InstructionConstants.IADD);
            }
            else
            {
                unimpl();
            }
        }

        return result;
    }



    protected Object genCode_createObject(FcgType type, FinalCodeGenerator.StackValue[] argValues)
    {
        InstructionList result = new InstructionList();
        
        String typeName = type.getTypeName();
        
        // NEW pushes an uninitialised reference. DUP copies it because INVOKESPECIAL <init>
        // consumes one copy, leaving the other as the expression's value.
        result.append(_factory.createNew(typeName));

        result.append(InstructionConstants.DUP);

        // Arguments are evaluated left to right on top of the two references, matching the
        // constructor's parameter order.
        for (int i = 0; i < argValues.length; ++i)
        {
            append(result, argValues[i].getCodeData());
        }

        Type[] args = new Type[argValues.length];
        
        // The constructor descriptor comes from the arguments' own types. An int and a String
        // select <init>(ILjava/lang/String;)V, and no arguments select ()V.
        for (int i = 0; i < args.length; ++i)
        {
            FcgType argtype = argValues[i].getType();
            args[i] = classGen.convert2BCELType(argtype);
        }

        result.append(_factory.createInvoke(typeName, "<init>", 
                Type.VOID, args, (short) 183)); // INVOKESPECIAL

        return result;
    }

    
    protected Object genCode_createArray(FcgType eleType, FinalCodeGenerator.StackValue[] args)
    {
        unimpl();
        return null;
    }
    
    protected Object genCode_createArray(FcgType eleType, FinalCodeGenerator.StackValue arraySize)
    {
        unimpl();
        return null;
    }
    
    protected Object genCode_beginIf(FinalCodeGenerator.StackValue operand)
    {
        // Append the condition, followed by a conditional jump
        // whose target is set by a later else, else-if or end-if.

        InstructionList il = _il;

        append(il, operand.getCodeData());

        // IFEQ
        BranchInstruction conditional_jump = InstructionFactory.createBranchInstruction((short) 153, null); 

        // IFEQ pops the condition and jumps when it is 0, that is false, skipping the then-branch.
        il.append(conditional_jump);

        // The helper becomes the if statement's code data; beginElse, elseIf and endIf receive it
        // back and patch its jumps. Trace for if/else: condition, IFEQ, then-code, GOTO, NOP as
        // the IFEQ target, else-code, NOP as the GOTO target.
        IfElseHelper helper = new IfElseHelper();
        
        helper.m_conditional_jump = conditional_jump;

        return helper;
    }
    
    /**
     * operand must carry the helper returned by beginIf or elseIf. Anything else throws.
     */
    protected Object genCode_beginElse(FinalCodeGenerator.StackValue operand)
    {
        Object data = operand.getCodeData();

        if (!(data instanceof IfElseHelper))
        {
            String malfunction = "EndIf was expecting a BranchInstruction but got: " + data;
            throw new XylemError("ERR_SYSTEM", malfunction);
        }

        IfElseHelper helper = (IfElseHelper) data;

        //-- Add an unconditional GOTO after current statements
        //-- (if evaluation is going this far, we must have exec-ed
        //-- the code associated with the prior conditionals, and
        //-- thus need to be redirected to the end of the if-else.)

        InstructionList il = _il;

        BranchInstruction unconditional_jump = InstructionFactory.createBranchInstruction((short) 167, null); // GOTO
        il.append(unconditional_jump);  // Ends the code for the last conditional branch
        // Recorded so endIf can point it at the instruction after the whole chain.
        helper.m_unconditional_jumps.add(unconditional_jump);

        //-- provide one NOP to act as target for the conditional jump,
        //-- i.e. the start of the ELSE block.

        InstructionHandle nop = il.append(InstructionConstants.NOP);


        //-- Set the target for the previous conditional to point
        //-- here (so can get out of prior 'if' or 'else if')

        helper.m_conditional_jump.setTarget(nop);
        // Cleared so endIf does not move this IFEQ from the start of the else to the end.
        helper.m_conditional_jump = null;

        return helper;
    }
    
    protected Object genCode_elseIf(FinalCodeGenerator.StackValue operand, FinalCodeGenerator.StackValue condition)
    {
        Object data = operand.getCodeData();

        if (!(data instanceof IfElseHelper))
        {
            String malfunction = "EndIf was expecting a BranchInstruction but got: " + data;
            throw new XylemError("ERR_SYSTEM", malfunction);
        }

        IfElseHelper helper = (IfElseHelper) data;

        //-- Add an unconditional GOTO after current statements
        //-- (if evaluation is going this far, we must have exec-ed
        //-- the code associated with the prior conditionals, and
        //-- and thus need to be redirected to point to the
        //-- the last statement.)

        InstructionList il = _il;

        BranchInstruction unconditional_jump = InstructionFactory.createBranchInstruction((short) 167, null); // GOTO
        il.append(unconditional_jump);        
        helper.m_unconditional_jumps.add(unconditional_jump);

        //-- Set the target for the previous conditional to point
        //-- here (so can get out of prior 'if' or 'else if')
        
        InstructionHandle instruction = il.append(InstructionConstants.NOP);

        // The previous IFEQ now jumps to this else-if's test, so a false earlier condition tries
        // the next one.
        helper.m_conditional_jump.setTarget(instruction);
        helper.m_conditional_jump = null;


        //-- Add new conditional
        
        append(il, condition.getCodeData());

        BranchInstruction conditional_jump = InstructionFactory.createBranchInstruction((short) 153, null); // IFEQ

        il.append(conditional_jump);
        // The new IFEQ stays pending until a further elseIf, beginElse or endIf sets its target.
        helper.m_conditional_jump = conditional_jump;

        return helper;
    }
    
    protected void genCode_endIf(FinalCodeGenerator.StackValue block, FinalCodeGenerator.StackValue operand)
    {
        Object data = operand.getCodeData();

        if (!(data instanceof IfElseHelper))
        {
            String malfunction = "EndIf was expecting a BranchInstruction but got: " + data;
            throw new XylemError("ERR_SYSTEM", malfunction);
        }

        IfElseHelper helper = (IfElseHelper) data;
        
        InstructionList il = _il;

        //-- Arrange to make the helper's jumps point here.
        
        InstructionHandle instruction = il.append(InstructionConstants.NOP);

        // Set target of pending jumps to the instruction we just inserted
        if (helper.m_conditional_jump != null)
        {
            // This jump is non-null only when the chain had no else, so a false last condition
            // skips straight to the end.
            BranchInstruction jump = helper.m_conditional_jump;
            jump.setTarget(instruction);
        }

        // Every branch-ending GOTO from beginElse and elseIf lands on the same trailing NOP.
        int len = helper.m_unconditional_jumps.size();

        for (int i = 0; i < len; ++i)
        {
            BranchInstruction unconditional_jump = (BranchInstruction) helper.m_unconditional_jumps.get(i);
            unconditional_jump.setTarget(instruction);
        }
    }

    
    protected Object genCode_cast(FcgType toType, FinalCodeGenerator.StackValue value)
    {
        unimpl();
        return null;
    }

    protected void genCode_returnInstruction(FinalCodeGenerator.StackValue operandContainer)
    {
        if (operandContainer == null)
        {
            // With no container, a plain RETURN for a void method is appended to _il.
            _il.append( InstructionFactory.createReturn(Type.VOID) );
        }
        else {
            unimpl();
        }
    }

    protected void genCode_returnInstruction(FinalCodeGenerator.StackValue operandContainer, FinalCodeGenerator.StackValue operandValue)
    {
        unimpl();
    }
    
    protected void closeImpl()
    {
        unimpl();
    }
    
    protected Object genCode_getField(StackValue owner, String propName)
    {
        unimpl();
        return null;
    }

    
    /**
     * Argument code is appended in order before the call. splitbit selects INVOKESPECIAL (183) over
     * INVOKESTATIC (184).
     */
    protected Object genCode_invokeMethod(boolean splitbit, boolean push, StackValue owner, String className, String methodName, StackValue[] args, FcgType retval)
    {
        // A fresh list rather than _il; the push flag below decides whether it is spliced into
        // _il.
        InstructionList il = getInstructionList();

        Type itype = classGen.convert2BCELType(retval);  
        Type[] argtypes = null;
        
        if (args == null)
        {
            // A null args array is treated as a call with no parameters.
            argtypes = Type.NO_ARGS;
        }
        else
        {
            argtypes = new Type[args.length];
            for (int i = 0; i < args.length; ++i)
            {
                append(il, args[i].getCodeData());
                // Each argument's code goes before the call, and its type joins the descriptor;
                // retval supplies the return type.
                argtypes[i] = classGen.convert2BCELType(args[i].getType());
            }
        }
        
        if (splitbit)
        {
            //-- Invokespecial...
            
            il.append(
                _factory.createInvoke(
                        className,
                        methodName,
                        itype,
                        argtypes,
                        (short) 183));
        }
        else
        {
            //-- Invokestatic...
            
            il.append(
                _factory.createInvoke(
                        className,
                        methodName,
                        itype,
                        argtypes,
                        (short) 184));
        }

        // A call used as a statement goes straight into _il and null is returned. With push set,
        // the list is returned so the caller can use the call as a value.
        if (!push)
        {
            _il.append(il);
            il = null;
        }

        return il;
    }
    
    protected void genCode_makeStmt(FinalCodeGenerator.StackValue expr)
    {
        unimpl();
    }
    
    protected void genCode_invokeSuper(FinalCodeGenerator.StackValue expr)
    {
        unimpl();
    }
    
 //------------------------------------------------------------------
    // Private Methods and Classes

    private InstructionList getInstructionList()
    {
        // Each call returns a new empty list, never _il.
        return new InstructionList();
    }
    
    public void setMethod(MethodGen method)
    {
        // Must precede the local-variable callbacks, since genCode_defineLocalVariable and
        // genCode_loadLocalVariable use the MethodGen and _argNames set here. It also resets
        // m_staticContext, overriding an earlier setStaticContext.
        _bcelMethGenerator = method;
        
        m_staticContext = _bcelMethGenerator.isStatic();
        
        _argNames = _bcelMethGenerator.getArgumentNames();
    }
    
    //------------------------------------------------------------------
    // Local variable service routines (push / pop / contrast against top-of-stack)
    //
    // Support methods added to help maintain the '_variableStack'.
    //

    private LocalVariableGen pushLocalVar(String name, LocalVariableGen var)
    {
        // The name is not used; the LocalVariableGen carries its own name for lookups.
        return (LocalVariableGen) _variableStack.push(var);
    }

    private Object popLocalVar(String name)
    {
        // Removes the latest variable and, when a name is given, checks that it matches, enforcing
        // last-in first-out scoping. A null name skips the check.
        LocalVariableGen var = (LocalVariableGen) _variableStack.pop();

        if ((name != null) && (!name.equals(var.getName())))
        {
            String malfunction = "FinalByteCodeGenerator: expecting local variable '" + var.getName() + "' to go out of scope, but '" + name + "' was requested to go out of scope.";

            throw new XylemError("ERR_SYSTEM", malfunction);
        }

        return var;
    }

    private LocalVariableGen getLocalVar(String name)
    {
        LocalVariableGen var = null;

        // Scans from the top down, so the newest variable of a name shadows older ones; a null
        // name or no match returns null.
        for (int i = ( _variableStack.size() - 1); 0 <= i; --i)
        {
            LocalVariableGen candidate = (LocalVariableGen) _variableStack.elementAt(i);

            if ((name != null) && (name.equals(candidate.getName())))
            {
                var = candidate;
                break;
            }
        }

        return var;
    }

    private int getParamIndex(String name)
    {
        int index = -1;

        // Returns the position in the argument list, not the slot, or -1 when the name is absent.
        for (int i = 0; i < _argNames.length; ++i)
        {
            if (name.equals(_argNames[i]))
            {
                index = i;
                break;
            }
        }

        return index;
    }

    private static void append(InstructionList il, Object data)
    {
        // CompoundInstruction is tested first because PUSH is one and is not an Instruction.
        // IfInstruction is tested before Instruction so the branch overload of
        // InstructionList.append is chosen. Any other object, such as an IfElseHelper, throws.
        if (data instanceof CompoundInstruction)
            il.append( (CompoundInstruction) data);
        else if (data instanceof InstructionList)
            il.append( (InstructionList) data);
        else if (data instanceof IfInstruction)
            il.append( (IfInstruction) data );  
        else if (data instanceof Instruction)
            il.append( (Instruction) data); 
        else {
            String malfunction = "FcgInstructionListBCEL: failed to append code '" + data.toString() + "'.";

            throw new XylemError("ERR_SYSTEM", malfunction);            
        }
    }

    private static void appendLoadThis(InstructionList il)
    {
        // 0 is reserved to represent 'this'
        
        il.append( InstructionFactory.createLoad(Type.OBJECT, 0) );
    }

    /**
     * Carries the open branches of one if chain from the beginIf, elseIf and beginElse callbacks
     * through to endIf.
     */
    class IfElseHelper
    {
        BranchInstruction m_conditional_jump;
        /**
         * GOTOs that end each branch before an else or else-if; endIf points all of them at the
         * chain's end.
         */
        ArrayList         m_unconditional_jumps = new ArrayList();
        InstructionHandle m_nop_at_very_end;
    }


    ////////////////////////////////////////////////////////////////////////
    //
    //    F C G    I N T E R F A C E
    //
    ////////////////////////////////////////////////////////////////////////

    /**
     * The additional methods as indicated in FcgInstructionList
     */  
    protected void genCode_beginMethod(FcgMethodGen method)
    {
    }

    /**
     * Returns the class generator 
     */
    public FcgClassGeneration getClassGenerationHelper()
    {
        return classGen;
    }

    /**
     * Tell this generator that it is in a static context.
     */
    public void setStaticContext()
    {
        // Affects only code generated afterwards; a later setMethod replaces this with the
        // method's own static flag.
        m_staticContext = true;
    }

    protected void genCode_beginTryBlock() {}
    protected void genCode_endTry(FinalCodeGenerator.StackValue owner, FinalCodeGenerator.StackValue tryBlock) {}
    protected void genCode_beginCatchBlock(FinalCodeGenerator.StackValue owner, FinalCodeGenerator.StackValue tryBlock, FcgType type, String variableName) {}
    protected Object genCode_loadClassRef(String className)           { return null; }
    protected Object genCode_loadLiteralValue(Number value)     { return null; }
    protected Object genCode_loadLiteralValue(Character value)  { return null; }
    protected Object genCode_loadLiteralValue(Boolean value)    { return null; }
    protected Object genCode_arrayLengthExpr(FinalCodeGenerator.StackValue array)     { return null; }
    protected void genCode_storeArrayElemStmt(FinalCodeGenerator.StackValue array, FinalCodeGenerator.StackValue index, FinalCodeGenerator.StackValue value) {}
    protected void codeGen_storeStaticFieldStmt(String className, FcgType type, String fieldName, FinalCodeGenerator.StackValue value) {}
    protected void genCode_fillStmt(FinalCodeGenerator.StackValue array, FinalCodeGenerator.StackValue fromIndex, FinalCodeGenerator.StackValue toIndex, FinalCodeGenerator.StackValue value) {}
}
