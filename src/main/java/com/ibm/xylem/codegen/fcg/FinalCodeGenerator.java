/*
 * Turns a sequence of stack-style calls into generated code. Loads push a VALUE entry holding the
 * backend's codeData, and most operations pop their operands, pass them to an abstract genCode_
 * hook, reset them and push the result. Block constructs (METHOD, IF, ELSE, LOOP, CHOOSE,
 * CHOOSEBLOCK, TRYBLOCK, CATCHBLOCK) sit on the same stack and record how many local variables
 * existed when they opened, so closing one undeclares every variable declared inside it. A
 * parallel variable stack answers name and type lookups, and comments that arrive while a value is
 * pending are held until the next statement. Begin and end calls must nest properly, because pops
 * check the construct kind and raise XylemError on a mismatch.
 */
package com.ibm.xylem.codegen.fcg;

import com.ibm.xylem.codegen.fcg.ifacecore.FcgAttrs;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgBasicType;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgClassGeneration;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgClassReferenceType;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgInstructionList;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgInterfaceType;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgMethodGen;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgOperation;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgReferenceType;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgVariable;
import com.ibm.xylem.codegen.fcg.javasrc.FcgInstructionListJavaSrc;
import com.ibm.xylem.utils.XylemError;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * This class defines the facade of Xylem's Final Code Generation
 */
public abstract class FinalCodeGenerator implements FcgInstructionList {
	
	/**
	 * Supplies the class name used whenever a defining class is null, and the factory for
	 * class-reference and array types.
	 */
	final FcgClassGeneration m_classGen;
	private FinalCodeGenerator(){m_classGen=null;}//Do not use
	
	protected FinalCodeGenerator(FcgClassGeneration classGen){
		this.m_classGen = classGen;
	}
	
	/**
	 * Holds pending operand values and open block constructs together, innermost on top, so a
	 * statement's location is simply whatever entry lies under its popped operands.
	 */
	protected final CodeGenStack m_codeGenerationStack = new CodeGenStack();
	/**
	 * Counts entries on the code stack whose kind is not VALUE and is kept in step by push and
	 * pop. For example, inside a method with one open IF and two pending values it is 2.
	 */
	private int m_nonValueConstructsOnStack = 0;

	/**
	 * Variables visible in the generated code, in declaration order; a scope is trimmed back to
	 * the count its construct saved when it was pushed.
	 */
	private final LocalVarStack m_varStack = new LocalVarStack();

	private final static boolean debug_reset = false;

	/**
	 * Constructs are compared by identity (==), so each kind must be one shared instance; the name
	 * string only appears in messages and toString.
	 */
	protected final static Construct UNDEFINED = new Construct("UNDEFINED");
	protected final static Construct CLASS = new Construct("CLASS");
	protected final static Construct METHOD = new Construct("METHOD");
	protected final static Construct IF = new Construct("IF");
	protected final static Construct ELSE = new Construct("ELSE");
	protected final static Construct TRYBLOCK = new Construct("TRY");
	protected final static Construct CATCHBLOCK = new Construct("CATCH");
	protected final static Construct CHOOSE = new Construct("CHOOSE");
	protected final static Construct CHOOSEBLOCK = new Construct("CHOOSEBLOCK");
	protected final static Construct LOOP = new Construct("LOOP");
	protected final static Construct VALUE = new Construct("VALUE");
	protected final static Construct VAR_SCOPE = new Construct("LOC_VAR_SCOPE");

	/**
	 * Comments received while a VALUE is on top; clearCachedComments emits them in arrival order.
	 */
	private ArrayList m_comments = new ArrayList();
	
	/**
	 * Used for METHOD, TRYBLOCK and CATCHBLOCK, which carry no type or code data; setType turns
	 * the null type into VOID. The saved variable count lets the closing call undeclare everything
	 * declared after this point.
	 */
	private void push(Construct cons) {
		m_codeGenerationStack.push(cons, null, null, m_varStack.numLocalVars());
		increaseConstructCount(cons);
	}
	
	private void push(Construct cons, FcgType type, Object codeData) {
		m_codeGenerationStack.push(cons, type, codeData, m_varStack.numLocalVars());
		increaseConstructCount(cons);
	}
	
	private StackValue peek(){
		return m_codeGenerationStack.peek();
	}

	private StackValue peek(int i){
		return m_codeGenerationStack.peek(i);
	}

	/**
	 * Passing null accepts whatever kind is on top; endIf, beginCatchBlock and invokeMethod use
	 * this and then check the kind themselves.
	 */
	private StackValue pop(Construct cons){
		if(null==cons){ cons = peek().m_constructKind; }
		decreaseConstructCount(cons);
		return m_codeGenerationStack.pop(cons);
	}

	/**
	 * Hands the discarded top value to the backend, then resets it so its slot can be reused. The
	 * extra decreaseConstructCount(VALUE) has no effect, because VALUE entries are never counted.
	 */
	public void popValue(){
		decreaseConstructCount(VALUE);
		StackValue operand = pop(VALUE);
		genCode_popValue(operand);
		operand.reset();
	}
	
	protected abstract void genCode_popValue(StackValue operand);
	
	private void increaseConstructCount(Construct cons){
		if(cons != VALUE){
			m_nonValueConstructsOnStack++;
		}
	}
	
	private void decreaseConstructCount(Construct cons){
		if(cons != VALUE){
			m_nonValueConstructsOnStack--;
		}
	}

	/**
	 * Use this to determine how many non-value constructs are on the stack
	 */
	protected final int getActiveNonValueConstructsCount(){
		return m_nonValueConstructsOnStack;
	}
	
	/**
	 * With a value pending, the comment is held so it is not emitted in the middle of an
	 * expression. Otherwise held comments go out first to keep their order. Trace: loadVar x,
	 * comment "a", storeVarStmt y; the store statement is generated, then its clearCachedComments
	 * emits "a" after it.
	 */
	public final void comment(String comment) {
		StackValue stackTop = peek();
		if((null!=stackTop)&&(stackTop.getConstructKind() == VALUE)){
			cacheComment(comment);
		}else{
			clearCachedComments();
			genCode_comment(comment);
		}
	}
	private void cacheComment(String comment){
		m_comments.add(comment);
	}
	private void clearCachedComments(){
		int num = m_comments.size();
		// The loop count is fixed at the starting size and index 0 is always taken, so comments
		// leave in first-in, first-out order.
		for(;num>0;num--){
			genCode_comment((String)m_comments.get(0));
			m_comments.remove(0);
		}
	}

	protected abstract void genCode_comment(String comment);
	

	/**
	 * A null type is taken from the top entry. VOID returns null without declaring or popping
	 * anything. With initByStackValue the top value is popped as the initializer; otherwise the
	 * top entry is passed only as the location and nothing is popped.
	 */
	public final FcgVariable defineVar(FcgAttrs attrs, FcgType type, String name, boolean initByStackValue) {
		StackValue operand = peek();
		if(null==type){
			type = operand.getType();
		}
		if(type == FcgType.VOID){
			return null;
		}
		// a variable holds an int, never a literal whose value is known here
		if(type == FcgBasicType.INT_LITERAL){
			type = FcgBasicType.INT;
		}
		// autoReuse: a variable of this name and type still in scope takes the value instead of a
		// second declaration of the same name
		LocalVarRecord inScope = initByStackValue && operand != null && operand.getType() != FcgBasicType.VOID ? m_varStack.find(name) : null;
		// Reuse needs the identical type object and either no attributes or the ACC_FINAL bit
		// clear. For example, a non-final INT "i" already in scope plus defineVar(attrs, INT, "i",
		// true) emits "i = value" and pushes no second record, so the scope counts stay unchanged.
		if(inScope != null && inScope.m_varType == type && (inScope.m_varAttrs == null || (inScope.m_varAttrs.getAttrs() & FcgAttrs.ACC_FINAL) == 0)){
			storeVarStmt(name);
			return inScope;
		}

		// Pushed before code generation, so the new variable sits above its enclosing construct's
		// saved count and is undeclared when that construct closes.
		FcgVariable var = m_varStack.push(name, type, attrs);
		
		if(initByStackValue && operand!=null && operand.getType() != FcgBasicType.VOID ){
			StackValue op = pop(VALUE);
			genCode_defineLocalVariable(null, name, attrs, type, op);
			op.reset();
		}else{
			genCode_defineLocalVariable(operand, name, attrs, type, null);
		}
		
		clearCachedComments();
		return var;
	}

	/**
	 * Only registers the name on the variable stack and emits no code. If called after
	 * beginMethod, the parameter lies above the METHOD entry's saved count and endMethod
	 * undeclares it; endMethod also resets the stack index to 0 in every case.
	 */
	public FcgVariable defineMethodParam(FcgAttrs attrs, FcgType type, String name) {
		FcgVariable var = m_varStack.push(name, type, attrs);
		return var;
	}

	/**
	 * Adds a catch clause variable to the variable stack.
	 */
	private void defineCatchClauseParam(String varName, FcgType varType, FcgAttrs varAttrs) {
		@SuppressWarnings("unused")
		FcgVariable var = m_varStack.push(varName, varType, varAttrs);
	}

	protected abstract void genCode_defineLocalVariable(StackValue loc, String name, FcgAttrs attrs, FcgType type, StackValue initializerStackValue);

	public void undefinelVar(FcgVariable var) {
		undefinelVar(var.getName());
	}

	/**
	 * A null name means the innermost variable. LocalVarStack.pop requires the name to match the
	 * top record, so only the innermost variable can be undeclared; any other name raises an error
	 * after the backend call.
	 */
	private void undefinelVar(String name) {
		StackValue stackTop = peek();
		@SuppressWarnings("unused")
		Construct isVar = VAR_SCOPE;
		if(name==null)name=m_varStack.peek().m_varname;
		genCode_undefineLocalVariable(stackTop, name);
		m_varStack.pop(name);
	}

	protected abstract void genCode_undefineLocalVariable(StackValue loc, String name);

	/**
	 * The variable record is pushed before the value is popped; the location passed to the backend
	 * is the entry that was beneath the value.
	 */
	public final void defineConstantLocalVariableStmt(String name, FcgType type, FcgAttrs attrs){
		m_varStack.push(name, type, attrs);
		StackValue value = pop(VALUE);
		genCode_defineConstantLocalVariable(peek(), name, attrs, type, value);
		value.reset();
		@SuppressWarnings("unused")
		Construct loc = VAR_SCOPE;
	}
	
	protected abstract void genCode_defineConstantLocalVariable(StackValue loc, String name, FcgAttrs attrs, FcgType type, StackValue value);

	FcgMethodGen m_beginMethod;
	
	/**
	 * Requires METHOD on top and m_beginMethod set by beginMethod. Steps run in order: undeclare
	 * the method's locals, let the backend close the method, drop any remaining variables, finish
	 * the method and add it to the class. The instruction list is then cast to
	 * FcgInstructionListJavaSrc and disposed, so another list type throws ClassCastException.
	 */
	public final void endMethod(){
		StackValue operandMethodSignature = pop(METHOD);
		
		undeclareLocals(operandMethodSignature);

		genCode_endMethod(peek(), operandMethodSignature);
		operandMethodSignature.reset();
		
		//make sure local variables are reset...
		m_varStack.m_freeIndex = 0;
				
		FcgInstructionList instr_list = m_beginMethod.getInstructionList();
		FcgClassGeneration classGen = instr_list.getClassGenerationHelper();
		
		m_beginMethod.done();
		classGen.addMethod(m_beginMethod);
		
		((FcgInstructionListJavaSrc)instr_list).dispose();

		clearCachedComments();
	}

	protected abstract void genCode_endMethod(StackValue loc, StackValue operandMethodSignature);

	protected abstract void genCode_endClass(StackValue loc);
	
	/**
	 * Pops the object reference, and the field's value is pushed typed as the caller's fieldType.
	 */
	public final FcgType loadInstanceField(FcgClassReferenceType definingClass, String varName, FcgType fieldType){
		StackValue operand = pop(VALUE);
		Object codeData = genCode_loadInstanceField(operand, definingClass, varName, fieldType);
		push(VALUE, fieldType, codeData);
		return fieldType;
	}
	
	protected abstract Object genCode_loadInstanceField(StackValue loc, FcgClassReferenceType definingClass, String varName, FcgType fieldType);

	/**
	 * The new value is on top with the object reference under it, so callers push the object
	 * first. A null definingClass means the class being generated.
	 */
	public final void storeInstanceField(FcgClassReferenceType definingClass, String name, FcgType type){
		StackValue update = pop(VALUE);
		StackValue loc = pop(VALUE);
		
		String definingClassName;
		if(definingClass != null)
			definingClassName = definingClass.getTypeName();
		else
			definingClassName = m_classGen.getClassName();

		genCode_storeInstanceVariableStmt(loc, definingClassName, name, type, update);
		update.reset();
		loc.reset();
		clearCachedComments();
	}
	protected abstract void genCode_storeInstanceVariableStmt(StackValue loc, String definingClassName, String name, FcgType type, StackValue update);

	/**
	 * Looks up the innermost variable of this name and raises an error if there is none. The
	 * two-argument form skips the lookup, so it also works for names never put on the variable
	 * stack.
	 */
	public final FcgType loadVar(String name){
		FcgType varType = m_varStack.getVarType(name);
		Object codeData = genCode_loadLocalVariable(name, varType);
		push(VALUE, varType, codeData);
		return varType;
	}

	public final FcgType loadVar(String name, FcgType varType){
		Object codeData = genCode_loadLocalVariable(name, varType);
		push(VALUE, varType, codeData);
		return varType;
	}

	/**
	 * The cast accepts only records handed out by a generator of this type, such as defineVar's
	 * result.
	 */
	public FcgType loadVar(FcgVariable var){
		LocalVarRecord localVar = (LocalVarRecord)var;
		Object codeData = genCode_loadLocalVariable(localVar.m_varname, localVar.m_varType);
		push(VALUE, localVar.m_varType, codeData);
		return localVar.m_varType;
	}

	/**
	 * The type is the class-reference type of the class being generated, obtained from the class
	 * generator's factory.
	 */
	public final FcgClassReferenceType loadThis() {
		Object codeData = genCode_loadThis();

		final String className = m_classGen.getClassName();
		final FcgClassReferenceType varType = m_classGen.getFcgCodeGen().getClassReferenceType(className);
	
		push(VALUE, varType, codeData);
		return varType;
	}
	
	protected abstract Object genCode_loadThis();

	/**
	 * Typed OBJECT, whatever reference type the null is later used as.
	 */
	public final FcgType loadNull(){
		Object codeData = genCode_loadNull();
		push(VALUE, FcgType.OBJECT, codeData);
		return FcgType.OBJECT;
	}
	
	protected abstract Object genCode_loadNull();
	protected abstract Object genCode_loadClassRef(String className);
	
	protected abstract Object genCode_loadLocalVariable(String name, FcgType varType);
	
	/**
	 * The index is on top and the array under it, so callers push the array first; the element
	 * type is taken from the caller.
	 */
	public final FcgType loadArrayElement(FcgType eleType){
		StackValue index = pop(VALUE);
		StackValue array = pop(VALUE);
		Object codeData = genCode_loadFromArrayElement(array, index, eleType);
		index.reset();
		array.reset();
		push(VALUE, eleType, codeData);
		return eleType;
	}
	
	protected abstract Object genCode_loadFromArrayElement(StackValue array, StackValue index, FcgType eleType);

	public final FcgType load(Object objectValue, FcgType objectType){
		Object codeData = genCode_loadLiteralValue(objectValue, objectType);
		push(VALUE, objectType, codeData);
		return objectType;
	}

	protected abstract Object genCode_loadLiteralValue(Object objectValue, FcgType objectType);
	
	public final FcgType loadLiteral(boolean booleanValue){
		Object codeData = genCode_loadLiteralValue(booleanValue);
		push(VALUE, FcgBasicType.BOOLEAN, codeData);
		return FcgBasicType.BOOLEAN;
	}
	
	protected abstract Object genCode_loadLiteralValue(boolean booleanValue);

	public final FcgType loadLiteral(long longValue){
		Object codeData = genCode_loadLiteralValue(longValue);
		push(VALUE, FcgBasicType.LONG, codeData);
		return FcgBasicType.LONG;
	}
	
	protected abstract Object genCode_loadLiteralValue(long longValue);

	/**
	 * The int itself is stored in the entry as well, because createArrayExpr reads it to know how
	 * many initializer values to pop. defineVar widens this type to INT.
	 */
	public final FcgType loadLiteral(int i) {
		Object codeData = genCode_loadLiteralValue(i);
		push(VALUE, FcgBasicType.INT_LITERAL, codeData);
		peek().setLiteralValue(i);
		return FcgBasicType.INT_LITERAL;
	}
	
	protected abstract Object genCode_loadLiteralValue(int i);

	public final FcgType loadLiteral(char c){
		Object codeData = genCode_loadLiteralValue(c);
		push(VALUE, FcgBasicType.CHAR, codeData);
		return FcgBasicType.CHAR;
	}

	protected abstract Object genCode_loadLiteralValue(char c);

	public final FcgType loadLiteral(BigDecimal bd){
		Object codeData = genCode_loadLiteralValue(bd);
		push(VALUE, FcgType.BIG_DECIMAL, codeData);
		return FcgType.BIG_DECIMAL;
	}

	protected abstract Object genCode_loadLiteralValue(BigDecimal bd);

	public final FcgType loadLiteral(BigInteger bi){
		Object codeData = genCode_loadLiteralValue(bi);
		push(VALUE, FcgType.BIG_INTEGER, codeData);
		return FcgType.BIG_INTEGER;
	}

	protected abstract Object genCode_loadLiteralValue(BigInteger bi);

	public final FcgType loadLiteral(String s){
		Object codeData = genCode_loadLiteralValue(s);
		push(VALUE, FcgBasicType.STRING, codeData);
		return FcgBasicType.STRING;
	}

	protected abstract Object genCode_loadLiteralValue(String s);

	public final FcgType loadLiteral(float floatValue){
		Object codeData = genCode_loadLiteralValue(floatValue);
		push(VALUE, FcgBasicType.FLOAT, codeData);
		return FcgBasicType.FLOAT;
	}
	
	protected abstract Object genCode_loadLiteralValue(float floatValue);

	public final FcgType loadLiteral(double doubleValue){
		Object codeData = genCode_loadLiteralValue(doubleValue);
		push(VALUE, FcgBasicType.DOUBLE, codeData);
		return FcgBasicType.DOUBLE;
	}

	protected abstract Object genCode_loadLiteralValue(double doubleValue);

	/**
	 * The result is pushed only for a non-VOID return type. The Stmt variants below force
	 * hasResult false, so nothing is pushed even when the method returns a value, and they report
	 * VOID.
	 */
	public final FcgType invokeInstanceMethod(FcgClassReferenceType definingClass, String methodName, FcgType returnType, int numArgs) {
		boolean hasReceiver=true;
		boolean hasResult=(returnType!=FcgType.VOID);
		invokeMethod(hasReceiver, hasResult, definingClass, methodName, returnType, numArgs);
		return returnType;
	}

	public final FcgType invokeInstanceMethodStmt(FcgClassReferenceType definingClass, String methodName, FcgType returnType, int numArgs) {
		boolean hasReceiver=true;
		boolean hasResult=false;
		invokeMethod(hasReceiver, hasResult, definingClass, methodName, returnType, numArgs);
		return FcgType.VOID;
	}

	public final FcgType invokeInterfaceMethod(FcgInterfaceType definingInterface, String methodName, FcgType returnType, int numArgs) {
		boolean hasReceiver=true;
		boolean hasResult=(returnType!=FcgType.VOID);
		invokeMethod(hasReceiver, hasResult, definingInterface, methodName, returnType, numArgs);
		return returnType;
	}

	public final FcgType invokeInterfaceMethodStmt(FcgInterfaceType definingInterface, String methodName, FcgType returnType, int numArgs) {
		boolean hasReceiver=true;
		boolean hasResult=false;
		invokeMethod(hasReceiver, hasResult, definingInterface, methodName, returnType, numArgs);
		return FcgType.VOID;
	}
		
	protected abstract Object genCode_getField(StackValue object, String propName);

	public final FcgType invokeClassMethod(FcgClassReferenceType definingClass, String methodName, FcgType returnType, int numArgs){
		boolean hasReceiver=false;
		boolean hasResult=(returnType!=FcgType.VOID);
		invokeMethod(hasReceiver, hasResult, definingClass, methodName, returnType, numArgs);
		return returnType;
	}

	public final FcgType invokeClassMethodStmt(FcgClassReferenceType definingClass, String methodName, FcgType returnType, int numArgs){
		boolean hasReceiver=false;
		boolean hasResult=false;
		invokeMethod(hasReceiver, hasResult, definingClass, methodName, returnType, numArgs);
		return FcgType.VOID;
	}

	/**
	 * The printed value is popped first, so the location passed is the entry beneath it.
	 */
	public final void printOut(){
		StackValue loc = pop(VALUE);
		genCode_printOut(peek(), loc);
		loc.reset();
		clearCachedComments();
	}
	protected abstract void genCode_printOut(StackValue container, StackValue loc);

	public final void throwObject(){
		StackValue operand = pop(VALUE);
		genCode_throwObject(peek(), operand);
		operand.reset();
		clearCachedComments();
	}
	
	protected abstract void genCode_throwObject(StackValue stXylem, StackValue operand);
	
	public final void printErr(){
		StackValue loc = pop(VALUE);
		genCode_printErr(peek(), loc);
		loc.reset();
		clearCachedComments();
	}
	
	protected abstract void genCode_printErr(StackValue container, StackValue loc);


	/**
	 * The name is not checked against the variable stack here; the backend gets it as given.
	 */
	public final void storeVarStmt(String name){
		StackValue update = pop(VALUE);
		genCode_storeLocalVariableStmt(peek(), name, update);
		update.reset();
		clearCachedComments();
	}
	
	public void storeVarStmt(FcgVariable var){
		LocalVarRecord localVar = (LocalVarRecord)var;
		storeVarStmt(localVar.m_varname);
	}
	
	protected abstract void genCode_storeLocalVariableStmt(StackValue container, String name, StackValue update);

	/**
	 * The pushed result takes the stored value's type, not the variable's declared type.
	 */
	public final FcgType storeVarExpr(FcgVariable var ){
		StackValue update = pop(VALUE);
		FcgType type = update.getType();
		Object codeData = genCode_storeLocalVariableExpr(peek(), var.getName(), update);
		update.reset();
		push(VALUE, type, codeData);
		return type;
	}
	
	protected abstract Object genCode_storeLocalVariableExpr(StackValue container, String name, StackValue update);

	public FcgType preIncrementAndLoadLocalVariable(FcgVariable var){
		return preIncrementAndLoadLocalVariable(var.getName());
	}

	/**
	 * Pops nothing: the top entry serves only as location, and the incremented value is pushed
	 * typed as the variable.
	 */
	private FcgType preIncrementAndLoadLocalVariable(String name){
		StackValue operand = peek();
		FcgType varType = m_varStack.getVarType(name);
		Object codeData = genCode_preIncrementAndLoadLocalVariable(operand, name, varType);
		push(VALUE, varType, codeData);
		return varType;
	}
	
	protected abstract Object genCode_preIncrementAndLoadLocalVariable(StackValue loc, String name, FcgType varType);

	public void incrementVarStmt(FcgVariable var){
		incrementVarStmt(var.getName());
	}
	
	/**
	 * Emits the increment statement without changing either stack or flushing held comments.
	 */
	private void incrementVarStmt(String name){
		genCode_incrementLocalVarStmt(peek(), name, m_varStack.getVarType(name));
	}
	
	protected abstract void genCode_incrementLocalVarStmt(StackValue loc, String name, FcgType varType);

	/**
	 * The update is on top and the array handle under it.
	 */
	public final void storeAtStmt(){
		StackValue update = pop(VALUE);
		StackValue arrayHandle = pop(VALUE);
		genCode_storeAt(peek(),arrayHandle, update);
		arrayHandle.reset();
		update.reset();
		clearCachedComments();
	}
	
	protected abstract void genCode_storeAt(StackValue container, StackValue arrayHandle, StackValue update);

	/**
	 * With numOps 2, op2 is popped first (the top) and op1 next, so [a, b] gives op1 = a and op2 =
	 * b. With 1 only op1 is popped, and with 0 nothing is. The LOOP entry records the variable
	 * count at the start of the body.
	 */
	public final void beginConditionalLoop(String label, int numOps){
		StackValue op2 = 2 == numOps ? pop(VALUE) : null;
		StackValue op1 = 1 <= numOps ? pop(VALUE) : null;
		Object codeData = genCode_startConditionalLoop(label, op1, op2);
		if(op1!=null)op1.reset();
		if(op2!=null)op2.reset();
		push(LOOP, FcgBasicType.VOID, codeData);
		clearCachedComments();
	}
	protected abstract Object genCode_startConditionalLoop(String label, StackValue op1, StackValue op2);


	
	/**
	 * Requires LOOP on top. The locals declared in the body are undeclared before the backend
	 * closes the loop.
	 */
	public final void endConditionalLoop(){
		StackValue operandLoop = pop(LOOP);
		StackValue operandContainer = peek();
		
		undeclareLocals(operandLoop);		

		genCode_endLoop(operandContainer, operandLoop);
		operandLoop.reset();
		clearCachedComments();
	}
	
	protected abstract void genCode_endLoop(StackValue container, StackValue loop);

	
	public final void breakFromLoop() {
		breakFromLoop(1);
		clearCachedComments();
	}

	/**
	 * Undeclaring to the loop's saved count lets the backend close those scopes in the generated
	 * break. Restoring the saved index then brings the same records back, because popping leaves
	 * them in the array, so code after the break in the same block can still use them.
	 */
	public final void breakFromLoop(int i) {
		StackValue loop = getNthEnclosingLoop(i);
		StackValue operand = peek();
		int numVars = m_varStack.m_freeIndex;
		
		undeclareLocals(loop);		
		genCode_breakFromLoop(operand, loop);
		m_varStack.m_freeIndex = numVars;

		clearCachedComments();
	}

	protected abstract void genCode_breakFromLoop(StackValue container, StackValue loop);


	public final void nextIterationOfLoop() {
		nextIterationOfLoop(1);
	}
	
	public final void nextIterationOfLoop(int i) {
		StackValue loop = getNthEnclosingLoop(i);
		genCode_nextIterationOfLoop(peek(), loop);
	}
	
	protected abstract void genCode_nextIterationOfLoop(StackValue container, StackValue loop);

	/**
	 * Scans down from the top and counts LOOP entries until i reaches 0. For example, with METHOD,
	 * LOOP A, IF, LOOP B from bottom to top, i = 2 passes B (i becomes 1) and IF and stops at A.
	 * Too few loops raises an error, and i = 0 returns null.
	 */
	private StackValue getNthEnclosingLoop(int i) {
		int num = m_codeGenerationStack.size();
		StackValue loop = null;
		for(int x = 0;x < num && i!=0;x++){
			loop = peek(x);
			if(loop.getConstructKind() == LOOP){
				i--;
			}
		}
		
		if(0 != i)
			error("Requested break or continue from non-existent loop depth "+i);
		
		return loop;
	}
	@SuppressWarnings("unused")
	private StackValue getEnclosingFunction() {
		int num = m_codeGenerationStack.size();
		StackValue func = null;
		for(int i = 0;i < num;i++){
			func = peek(i);
			if(func.getConstructKind() == METHOD){
				break;
			}
		}
		return func;
	}

	/**
	 * The selector value is popped and CHOOSE pushed; case and default blocks then stack on top of
	 * it one at a time.
	 */
	public final void beginSwitchStmt(){
		StackValue choice = pop(VALUE);
		Object codeData = genCode_beginChoice(choice);
		choice.reset();
		push(CHOOSE, FcgBasicType.VOID, codeData);
		clearCachedComments();
	}

	protected abstract Object genCode_beginChoice(StackValue choice);

	/**
	 * Each case block must be closed before the next begins, since endSwitchCaseBlock pops
	 * CHOOSEBLOCK and endSwitchStatement expects CHOOSE on top.
	 */
	public final void beginSwitchCaseBlock(int choiceInt){
		StackValue container = peek();
		Object codeData = genCode_beginChoiceBlock(choiceInt, container);
		push(CHOOSEBLOCK, FcgBasicType.VOID, codeData);
		clearCachedComments();
	}

	protected abstract Object genCode_beginChoiceBlock(int i, StackValue container);

	public final void beginSwitchCaseBlock(char choiceChar){
		StackValue container = peek();
		Object codeData = genCode_beginChoiceBlock(choiceChar, container);
		push(CHOOSEBLOCK, FcgBasicType.VOID, codeData);
		clearCachedComments();
	}

	protected abstract Object genCode_beginChoiceBlock(char c, StackValue container);

	public final void beginSwitchDefaultBlock(){
		StackValue container = peek();
		Object codeData = genCode_beginChoiceBlockDefault(container);
		push(CHOOSEBLOCK, FcgBasicType.VOID, codeData);
		clearCachedComments();
	}

	protected abstract Object genCode_beginChoiceBlockDefault(StackValue choice);

	public final void endSwitchCaseBlock() {
		endSwitchCaseBlock(true);
	}

	/**
	 * The block's locals are undeclared before the backend closes it; the no-argument form passes
	 * acceptFallThru as true.
	 */
	public final void endSwitchCaseBlock(boolean acceptFallThru){
		StackValue block = pop(CHOOSEBLOCK);
		StackValue container = peek();

		undeclareLocals(block);
				
		genCode_endChoiceBlock(container, block, acceptFallThru);
		block.reset();
		clearCachedComments();
	}

	public final void endSwitchDefaultBlock() {
			endSwitchDefaultBlock(true);
	}

	/**
	 * Default blocks are pushed as CHOOSEBLOCK too, so they close through the case-block path.
	 */
	public final void endSwitchDefaultBlock(boolean acceptFallThru){
		endSwitchCaseBlock(acceptFallThru);
	}

	protected abstract void genCode_endChoiceBlock(StackValue choice, StackValue block, boolean acceptFallThru);

	public final void endSwitchStatement(){
		StackValue choice = pop(CHOOSE);
		StackValue container = peek();

		undeclareLocals(choice);		


		genCode_endChoice(container, choice);
		choice.reset();
		clearCachedComments();
	}
	
	protected abstract void genCode_endChoice(StackValue container, StackValue choice);


	/**
	 * The result type comes from the op code via getUnaryExprType; an operation that is not an
	 * Operation2 fails the cast there.
	 */
	public final FcgType unaryOperationExpr(FcgOperation operation){
		StackValue operand = pop(VALUE);
		FcgType operandType = operand.getType();
		FcgType retType = getUnaryExprType(operation, operandType);

		Object codeData = genCode_unaryOperation(operation, operand, retType);
		operand.reset();
		push(VALUE, retType, codeData);
		return retType;
	}

	/**
	 * Maps each op code to a result type: some keep the operand's type, while others give BOOLEAN,
	 * INT or CHAR_ARRAY. Codes not listed, and operand types a case rejects, throw
	 * UnsupportedOperationException rather than XylemError.
	 */
	private FcgType getUnaryExprType(FcgOperation operation, FcgType type){
		FcgType retType = null;
		int opCode = ((Operation2)operation).getFcgOpCode();
		switch(opCode){
			case 0x6A:
			case 0x46A:
				retType = type;
				break;
			case 0xC9:
				retType = FcgType.BOOLEAN;
				break;
			case 0x12C:
				retType = type;
				break;
			//abs
			case 0x12D:
				if(type == FcgType.FLOAT)
					retType = FcgType.INT;
				else if(type == FcgType.DOUBLE)
					retType = FcgType.LONG;
				else if(type == FcgType.INT || type == FcgType.INT_LITERAL)
					retType = FcgType.INT;
				else
					throw new UnsupportedOperationException("FinalCodeGenerator, abs as unsupported arg type: "+type);
				break;		
				
			//ceiling and floor
			case 0x12E:
			// Both codes accept only a DOUBLE operand and then return DOUBLE.
			case 0x12F:
				if(type == FcgType.DOUBLE)
					retType = FcgType.DOUBLE;
				else
					throw new UnsupportedOperationException("FinalCodeGenerator, ceiling or floor hass unsupported arg type: "+type);
				break;

			case 0x131:
				retType = FcgType.BOOLEAN;
				break;
			case 0x132:
				retType = FcgType.INT;
				break;
			case 0x133:
				retType = FcgType.CHAR_ARRAY;
				break;
			case 0x134:
				retType = FcgType.CHAR_ARRAY;
				break;

			default:
				FcgOperation op = null;
				throw new UnsupportedOperationException("FinalCodeGenerator unsupported op: "+opCode);
		}
		return retType;
	}


	protected abstract Object genCode_unaryOperation(FcgOperation opcode, StackValue operand, FcgType retType);


	/**
	 * The right operand is on top, so callers push the left one first.
	 */
	public final FcgType binaryOperationExpr(FcgOperation operation){
		StackValue operand2 = pop(VALUE);
		StackValue operand1 = pop(VALUE);
		FcgType val1Type = operand1.getType();
		FcgType val2Type = operand2.getType();
		FcgType retType = getBinaryExprType(operation, val1Type, val2Type);
		Object codeData = genCode_binaryOperation(operation, operand1, operand2, retType);
		operand2.reset();
		operand1.reset();
		push(VALUE, retType, codeData);
		return retType;
	}

	/**
	 * The first group widens in the order DOUBLE, FLOAT, LONG, INT: INT with FLOAT gives FLOAT,
	 * INT_LITERAL with LONG gives LONG, and two INT_LITERALs give INT. The second group gives LONG
	 * only when the left operand is LONG, the third keeps the left type, and the remaining groups
	 * give BOOLEAN.
	 */
	private FcgType getBinaryExprType(FcgOperation operation, FcgType val1Type, FcgType val2Type){
		FcgType retType = null;
		int opCode = ((Operation2)operation).getFcgOpCode();
		switch(opCode){
			case 0x64:
			case 0x65:
			case 0x66:
			case 0x67:
			case 0x68:
				if(val1Type == FcgType.DOUBLE || val2Type == FcgType.DOUBLE)
					retType = FcgType.DOUBLE;
				else if(val1Type == FcgType.FLOAT || val2Type == FcgType.FLOAT)
					retType = FcgType.FLOAT;
				else if(val1Type == FcgType.LONG || val2Type == FcgType.LONG)
					retType = FcgType.LONG;
				else
					retType = FcgType.INT;
				break;
	
			case 0x6E:
			case 0x6F:
			case 0x70:
				if(val1Type == FcgType.LONG)
					retType = FcgType.LONG;
				else
					retType = FcgType.INT;
				break;
	
			case 0x72:
			case 0x73:
			case 0x74:
				retType = val1Type;
				break;
	
			case 0x97:
			case 0x98:
			case 0x99:
			case 0x9A:
			case 0x9B:
			case 0x9C:
				retType = FcgType.BOOLEAN;
				break;
				
			case 0xCA:
			case 0xCB:
			case 0xCC:
			case 0xCD:
			case 0xCE:
				retType = FcgType.BOOLEAN;
				break;
			
			default:
				FcgOperation op = null;
				throw new UnsupportedOperationException("FinalCodeGenerator bad opcode: "+opCode);
		}
		return retType;
	}
	
	protected abstract Object genCode_binaryOperation(FcgOperation operation, StackValue operand1, StackValue operand2, FcgType retType);

	/**
	 * Arguments are popped last first into the array, so pushing a, b, c with numArgs 3 yields [a,
	 * b, c].
	 */
	public final FcgType createObjectExpr(FcgType objectType, int numArgs){
		StackValue[] arr = new StackValue[numArgs];
		for(int i = numArgs-1;i >= 0;i--){
			arr[i] = pop(VALUE);
		}
		
		Object codeData = genCode_createObject(objectType, arr);

		for(int i = 0;i < numArgs;i++){
			arr[i].reset();
		}
		
		push(VALUE, objectType, codeData);		
		return objectType;
	}
	
	protected abstract Object genCode_createObject(FcgType objectType, StackValue[] args);

	/**
	 * The size is popped before any elements. With initialize and an INT_LITERAL size, that many
	 * values beneath it become the initializers: push x, y, z, then loadLiteral(3), and you get
	 * [x, y, z]. With initialize and any other size, an error is raised; without initialize, the
	 * size expression goes to the backend.
	 */
	public final FcgType createArrayExpr(FcgType eleType, boolean initialize){
		Object codeData = null;
		StackValue arraySizeSV = pop(VALUE);
		if(arraySizeSV.m_valueType == FcgBasicType.INT_LITERAL && initialize){
			int arraySize = arraySizeSV.getIntLiteralValue();
			StackValue[] arr = new StackValue[arraySize];
			for(int i = arraySize-1;i >= 0;i--){
				arr[i] = pop(VALUE);
			}

			codeData = genCode_createArray(eleType, arr);
			for(int i = 0;i < arraySize;i++){
				arr[i].reset();
			}
			arraySizeSV.reset();			
		}else{
			if(initialize){
				error("FinalCodeGeneration: can't initialize created array, size is not a literal integer.");
			}
			codeData = genCode_createArray(eleType, arraySizeSV);
			arraySizeSV.reset();
		}
		
		
		// The result is always a one-dimensional array of eleType.
		FcgType retType = m_classGen.getFcgCodeGen().getArrayType(eleType, 1);
		push(VALUE, retType, codeData);
		return retType;
	}
	
	protected abstract Object genCode_createArray(FcgType eleType, StackValue[] args);
	protected abstract Object genCode_createArray(FcgType eleType, StackValue arraySize);

	/**
	 * The condition is popped, and the IF entry records the variable count at the start of the
	 * then-branch.
	 */
	public final void beginIf(){
		StackValue operand = pop(VALUE);
		Object codeData = genCode_beginIf(operand);
		operand.reset();
		push(IF, FcgBasicType.VOID, codeData);
		clearCachedComments();
	}

	protected abstract Object genCode_beginIf(StackValue operand);

	/**
	 * Held comments are emitted before the else begins, so they stay in the then-branch. The IF is
	 * replaced by ELSE after its locals are undeclared; endIf accepts either kind.
	 */
	public final void beginElse(){
		clearCachedComments();
		StackValue operand = pop(IF);
		
		undeclareLocals(operand);		
		
		Object codeData = genCode_beginElse(operand);
		operand.reset();
		push(ELSE, FcgBasicType.VOID, codeData);
	}

	protected abstract Object genCode_beginElse(StackValue operand);

	/**
	 * The condition is on top with the current IF under it. The new IF replaces the old one, so a
	 * whole else-if chain uses one slot and one endIf closes it.
	 */
	public final void beginElseIf() {
		StackValue condition = pop(VALUE);
		StackValue ifBlock = pop(IF);

		undeclareLocals(ifBlock);		
		
		Object codeData = genCode_elseIf(ifBlock, condition);
		condition.reset();
		ifBlock.reset();
		push(IF, FcgBasicType.VOID, codeData);
		clearCachedComments();
	}	
	
	protected abstract Object genCode_elseIf(StackValue operand, StackValue condition);


	/**
	 * Pops whatever is on top and raises an error unless it is an IF or an ELSE; the block's
	 * locals are undeclared before the backend closes it.
	 */
	public final void endIf(){
		StackValue operand = pop(null);
		Construct cons = operand.getConstructKind();
		if(cons!=IF && cons!=ELSE){
			error("expecting IF or ELSE Contruct on the stack but got: "+cons);
		}

		StackValue block = peek();
		
		undeclareLocals(operand);		

		genCode_endIf(block, operand);
		operand.reset();
		clearCachedComments();
	}
	
	protected abstract void genCode_endIf(StackValue block, StackValue operand);

	/**
	 * beginCatchBlock replaces TRYBLOCK with CATCHBLOCK and each later catch replaces the previous
	 * one, so a try with no catch fails the kind check here.
	 */
	public final void endTryBlock(){
		StackValue catchBlock = pop(CATCHBLOCK);
		StackValue container = peek();

		undeclareLocals(catchBlock);
				
		genCode_endTry(container, catchBlock);
		catchBlock.reset();
		clearCachedComments();
	}

	protected abstract void genCode_endTry(StackValue container, StackValue catchBlock);

	/**
	 * When the two types are the same object, the stack is untouched. fromType is taken from the
	 * caller and not read from the operand.
	 */
	public final FcgType convertExpr(FcgType fromType, FcgType toType){
		if(fromType != toType){
			StackValue operand = pop(VALUE); 
			Object codeData = genCode_coerce(fromType, toType, operand);
			operand.reset();
			push(VALUE, toType, codeData);
		}
		return toType;
	}

	protected abstract Object genCode_coerce(FcgType fromType, FcgType toType, StackValue operand);

	public final void returnInstruction(){
		returnInstruction(FcgType.VOID);
		clearCachedComments();
	}

	/**
	 * On an empty stack the backend gets null and the method returns at once. For VOID nothing is
	 * popped and the top entry is the container; otherwise the value is popped and the entry
	 * beneath is the container.
	 */
	public final void returnInstruction(FcgType returnType){
		StackValue operandContainer = peek();
		if(operandContainer==null){
			genCode_returnInstruction(null);
			return;

		}else if(operandContainer.getType() != returnType){
		}
		
		if(returnType == FcgType.VOID){
			genCode_returnInstruction(operandContainer);
		}else{
			StackValue operand = pop(VALUE);
			genCode_returnInstruction(peek(), operand);
			operand.reset();
		}		
	}
	
	protected abstract void genCode_returnInstruction(StackValue operandContainer);
	protected abstract void genCode_returnInstruction(StackValue operandContainer, StackValue operandValue);


	/**
	 * arg5 is on top, so the backend receives the five values in the order they were pushed.
	 */
	public void streamElemCopyStmt(){		
		StackValue arg5 = pop(VALUE);
		StackValue arg4 = pop(VALUE);
		StackValue arg3 = pop(VALUE);
		StackValue arg2 = pop(VALUE);
		StackValue arg1 = pop(VALUE);
		
		genCode_streamElemCopyStmt(arg1, arg2, arg3, arg4, arg5);
		arg5.reset();
		arg4.reset();
		arg3.reset();
		arg2.reset();
		arg1.reset();
		clearCachedComments();
	}

	protected abstract void genCode_streamElemCopyStmt(StackValue arg1, StackValue arg2, StackValue arg3, StackValue arg4, StackValue arg5);

	public final void close() {
		closeImpl();
	}
	
	protected abstract void closeImpl();

	/**
	 * Prints to standard error and then throws XylemError with code ERR_SYSTEM; it never returns,
	 * so callers continue only when no error was raised.
	 */
	public static void error(String s){
		System.err.println(s);
		throw new com.ibm.xylem.utils.XylemError("ERR_SYSTEM", s);
	}

	public static void notImplemented(){
		error("not implemented");
	}

	/**
	 * Pops the object and passes just the property name to the backend; the result is pushed with
	 * the caller's returnType.
	 */
	public final FcgType loadField(String propName, FcgType returnType) {
		StackValue object = pop(VALUE);
		String className = returnType.getTypeName();
		Object codeData = genCode_getField(object, propName);
		object.reset();
		push(VALUE, returnType, codeData);
		return returnType;
	}

	/**
	 * Arguments are popped last first, then the receiver beneath them must be a VALUE, so the push
	 * order is receiver, arg1 through argN. With numArgs 0 the backend receives a null array. A
	 * null defining class means the class being generated.
	 */
	private void invokeMethod(boolean hasReceiver, boolean hasResult, FcgReferenceType definingClass, String name, FcgType returnType, int numArgs){
		StackValue[] arr = null;
		if(0 < numArgs){
			arr = new StackValue[numArgs];		
			for(int i = numArgs-1;i >= 0;i--){
				arr[i] = pop(VALUE);
			}
		}



		StackValue reference = null;
		if(hasReceiver){			
			reference = pop(null);
			if(reference.getConstructKind()!=VALUE){
				error("Expected 'this' reference, but got "+reference);
			}
		}		
		
		StackValue container = peek();

		String definingClassName;
		if(definingClass==null)
			definingClassName = m_classGen.getClassName();
		else
			definingClassName = definingClass.getTypeName();
		

		Object codeData = genCode_invokeMethod(hasReceiver, hasResult, reference, definingClassName, name, arr, returnType);

		if(reference!=null)reference.reset();
		if(arr!=null){
			for(int i = 0;i < numArgs;i++){
				arr[i].reset();
			}		
		}
	
		// A value is pushed only when there is a non-VOID return type and a result was asked for;
		// statement calls flush held comments instead.
		if(returnType != FcgBasicType.VOID){
			if(hasResult)
				push(VALUE, returnType, codeData);
		}
		if(!hasResult){
			clearCachedComments();
		}
	}

	/**
	 * Generate the code for invoking a single method, 
	 * doesnt assume anything as to the invocation type (static, instance, interface)
	 */
	protected abstract Object genCode_invokeMethod(boolean hasReceiver, boolean hasResult, StackValue reference, String definingClassName, String name, StackValue[] args, FcgType returnType);

	
	/**
	 * Undeclares innermost first until the variable count is back to the scope's saved count. For
	 * example, a saved count of 2 with 5 now makes three calls, for the records at indexes 4, 3
	 * and 2.
	 */
	private void undeclareLocals(StackValue scope) {
		int locVarCount = scope.getNumLocalVars();
		int currVarCount = m_varStack.numLocalVars();
	 	for(int i = locVarCount; i < currVarCount; i++){
	 		undefinelVar((String)null);
	 	}
	}


	/**
	 * Turns the popped expression into a statement; unlike most statements, it leaves held
	 * comments cached.
	 */
	public final void ignoreValue() {
		StackValue expr = pop(VALUE);
		genCode_makeStmt(expr);
		expr.reset();
	}

	protected abstract void genCode_makeStmt(StackValue expr);
	

	public final void invokeSuperConstructor(int numArgs) {
		StackValue expr = pop(VALUE);
		genCode_invokeSuper(expr);
		expr.reset();
		clearCachedComments();
	}
	
	protected abstract void genCode_invokeSuper(StackValue expr);

	public final void dispose(){
	}

	/**
	 * These overloads pass a null defining class, so the call targets the class being generated,
	 * and they return nothing.
	 */
	public final void invokeInstanceMethodStmt(String methodName, FcgBasicType returnType, int numArgs){
		boolean hasReceiver=true;
		boolean hasResult=false;
		invokeMethod(hasReceiver, hasResult, null, methodName, returnType, numArgs);
	}

	public final void invokeInstanceMethod(String methodName, FcgType returnType, int numArgs){
		boolean hasReceiver=true;
		boolean hasResult=(returnType!=FcgType.VOID);
		invokeMethod(hasReceiver, hasResult, null, methodName, returnType, numArgs);
	}

	/**
	 * The backend opens the try before TRYBLOCK is pushed, so the entry records the variable count
	 * at the start of the try body.
	 */
	public final void beginTryBlock() {
		genCode_beginTryBlock();
		clearCachedComments();
		push(TRYBLOCK);
		//No type on stack for this		
	}
	
	protected abstract void genCode_beginTryBlock();

	/**
	 * Accepts TRYBLOCK for the first catch and CATCHBLOCK for each later one. The previous block's
	 * locals are undeclared, and the entry under it is passed as the container. The new CATCHBLOCK
	 * is pushed before the parameter, so the parameter lies inside the catch's scope.
	 */
	public final void beginCatchBlock(FcgType objectType, String name) {
		StackValue operand = pop(null);
		Construct cons = operand.getConstructKind();
		if(cons!=TRYBLOCK && cons!=CATCHBLOCK){
			error("expecting TRYBLOCK or CATCHBLOCK Contruct on the stack but got: "+cons);
		}

		StackValue block = peek();
	
		undeclareLocals(operand);		

		genCode_beginCatchBlock(block, operand, objectType, name);
		
		operand.reset();
		push(CATCHBLOCK);
		//Define the catch clause parameter so that later code can refer to it
		defineCatchClauseParam(name, objectType, null);

		clearCachedComments();
		
	}
	
	protected abstract void genCode_beginCatchBlock(StackValue container, StackValue catchBlock, FcgType objectType, String paramName);

	public final void invokeConstructor(FcgType objectType, int numArgs) {
	}

	/**
	 * Pops nothing; the class is named by classType and the value is pushed with the caller's
	 * type.
	 */
	public final FcgType loadClassField(FcgClassReferenceType classType, String name, FcgType type){
		Object codeData = genCode_loadClassVariable(classType.getTypeName(), name);
		push(VALUE, type, codeData);

		return type;
	}
	protected abstract Object genCode_loadClassVariable(String className, String constName);

	
	
	/**
	 * The value is popped, and a null definingClass stores to the class being generated.
	 */
	public final void storeClassFieldStmt(FcgClassReferenceType definingClass, String name, FcgType type) {
		StackValue operand = pop(VALUE);
		String className;
		if(definingClass != null)
			className = definingClass.getTypeName();
		else
			className = m_classGen.getClassName();
		
		codeGen_storeStaticFieldStmt(className, type, name, operand);
		operand.reset();
		clearCachedComments();
	}
	protected abstract void codeGen_storeStaticFieldStmt(String className, FcgType type, String name, StackValue operand);

	/**
	 * Only one method can be open at a time, since m_beginMethod is overwritten and endMethod uses
	 * the latest one. METHOD is pushed before the backend call, so anything pushed later, such as
	 * parameters, falls inside it.
	 */
	public void beginMethod(FcgMethodGen methodGen) {
		m_beginMethod = methodGen;
		push(METHOD);
		
		genCode_beginMethod(methodGen);
		
		clearCachedComments();
	}

	protected abstract void genCode_beginMethod(FcgMethodGen methodGen);


	/**
	 * The boxed literal overloads below differ only in the pushed type: NUMBER, CHARACTER_OBJ or
	 * BOOLEAN_OBJ.
	 */
	public FcgType loadLiteral(Number num) {
		Object codeData = genCode_loadLiteralValue(num);
		push(VALUE, FcgBasicType.NUMBER, codeData);
		return FcgBasicType.NUMBER;
	}

	protected abstract Object genCode_loadLiteralValue(Number num);

	public FcgType loadLiteral(Character c) {
		Object codeData = genCode_loadLiteralValue(c);
		push(VALUE, FcgBasicType.CHARACTER_OBJ, codeData);
		return FcgBasicType.CHARACTER_OBJ;
	}

	protected abstract Object genCode_loadLiteralValue(Character c);

	public FcgType loadLiteral(Boolean b) {
		Object codeData = genCode_loadLiteralValue(b);
		push(VALUE, FcgBasicType.BOOLEAN_OBJ, codeData);
		return FcgBasicType.BOOLEAN_OBJ;
	}

	protected abstract Object genCode_loadLiteralValue(Boolean b);


	
	
	/**
	 * Counts every entry, values and constructs alike.
	 */
	public int codeGenStackDepth() {
		return m_codeGenerationStack.m_freeIndex;
	}
	
	/**
	 * Appends the other generator's held comments, then clones its stack entries bottom to top
	 * onto this stack and counts the non-value ones. The other generator's stack is only read.
	 */
	public void append(FcgInstructionList fcgInstructionList) {
		if(! (fcgInstructionList instanceof FinalCodeGenerator)){
			throw new com.ibm.xylem.utils.XylemError("ERR_SYSTEM", "Cannot mix different types of FcgInstructionLists");
		}
		FinalCodeGenerator fcgInstList = (FinalCodeGenerator) fcgInstructionList;
		
	
		this.m_comments.addAll(fcgInstList.m_comments);

		for(int x = 0;x < fcgInstList.m_codeGenerationStack.m_freeIndex;x++){
			// Cloning gives this stack its own objects, so the two generators never reset each
			// other's slots. The clone copies kind, type, code data, variable count and reset
			// flag, but not the int literal.
			StackValue value = (StackValue)(fcgInstList.m_codeGenerationStack.m_stackArr[x].clone());
			m_codeGenerationStack.growIfFull();
			// The write bypasses push's reset check and replaces whatever recycled object sat in
			// the slot.
			m_codeGenerationStack.m_stackArr[m_codeGenerationStack.m_freeIndex++] = value;
			increaseConstructCount(value.getConstructKind());
		}
	}
	public FcgType arrayLengthExpr(){
		StackValue operand = pop(VALUE);
		Object codeData = genCode_arrayLengthExpr(operand);
		operand.reset();
		push(VALUE, FcgType.INT, codeData);
		return FcgType.INT;
	}
	protected abstract Object genCode_arrayLengthExpr(StackValue operand);

	public void storeArrayElemStmt(){
		StackValue operand3 = pop(VALUE);
		StackValue operand2 = pop(VALUE);
		StackValue operand1 = pop(VALUE);
		genCode_storeArrayElemStmt(operand1, operand2, operand3);
		operand3.reset();
		operand2.reset();
		operand1.reset();
		clearCachedComments();
	}
	protected abstract void genCode_storeArrayElemStmt(StackValue operand1, StackValue operand2, StackValue operand3);


	public void fillStmt(){
		StackValue operand4 = pop(VALUE);
		StackValue operand3 = pop(VALUE);
		StackValue operand2 = pop(VALUE);
		StackValue operand1 = pop(VALUE);
		clearCachedComments();
		genCode_fillStmt(operand1, operand2, operand3, operand4);
		operand4.reset();
		operand3.reset();
		operand2.reset();
		operand1.reset();
	}
	protected abstract void genCode_fillStmt(StackValue operand1, StackValue operand2, StackValue operand3, StackValue operand4);

	/**
	 * peek(i) starts at the top, so the top entry is printed first. The depth label is the index
	 * from the bottom; with three entries the top is labelled 2 and the bottom 0.
	 */
	public String toString(){
		StringBuffer buffer = new StringBuffer();
		buffer.append("CODE CURRENTLY PUSHED ON FCG CODE GEN STACK:\n");
		int top = m_codeGenerationStack.m_freeIndex - 1;
		for(int i = 0;i <= top;i++){
			StackValue value = m_codeGenerationStack.peek(i);
			buffer.append("at depth "+(top-i)+" ");
			buffer.append(value.toString());
		}
		return buffer.toString();
	}

	/**
	 * Returns true only for the five compare operations, matched by identity.
	 */
	private final boolean isComparisonOperand(FcgOperation operation){
		if(operation != FcgInstructionList.OP_COMPARE_EQ && operation != FcgInstructionList.OP_COMPARE_GT
				&& operation != FcgInstructionList.OP_COMPARE_GTE && operation != FcgInstructionList.OP_COMPARE_LT
				&& operation != FcgInstructionList.OP_COMPARE_LTE){
			return false;
		}
		return true;
	}

	/**
	 * Maps codes 0 to 15 to operations, so 9 gives OP_COMPARE_EQ; any other code throws
	 * XylemError.
	 */
	public static FcgOperation getFcgOperation(int xylemCode){
		switch(xylemCode){
			case 0:
				return FcgInstructionList.OP_ADD;
			case 1:
				return FcgInstructionList.OP_SUBTRACT;
			case 2:
				return FcgInstructionList.OP_MULTIPLY;
			case 3:
				return FcgInstructionList.OP_DIVIDE;
			case 4:
				return FcgInstructionList.OP_MODULO;
			case 5:
				return FcgInstructionList.OP_COMPARE_GT;
			case 6:
				return FcgInstructionList.OP_COMPARE_GTE;
			case 7:
				return FcgInstructionList.OP_COMPARE_LT;
			case 8:
				return FcgInstructionList.OP_COMPARE_LTE;
			case 9:
				return FcgInstructionList.OP_COMPARE_EQ;
			case 10:
				// xylem's & and | are the bitwise operators (on booleans too, evaluating both)
				return FcgInstructionList.OP_AND;
			case 11:
				return FcgInstructionList.OP_OR;
			case 12:
				return FcgInstructionList.OP_XOR;
			case 13:
				return FcgInstructionList.OP_SHIFT_LEFT;
			case 14:
				return FcgInstructionList.OP_SHIFT_RIGHT;
			case 15:
				return FcgInstructionList.OP_SHIFT_RIGHT_UNSIGNED;
			default:
				throw new XylemError("ERR_SYSTEM", " no conversion for xylem code: "+xylemCode);
		}
	}

	/**
	 * Copies this generator's variables, bottom to top, onto the other generator's variable stack
	 * above its existing records; no code is generated.
	 */
	public void copyEnvironment(FcgInstructionList fcgInstructionList) {
		if(! (fcgInstructionList instanceof FinalCodeGenerator)){
			throw new com.ibm.xylem.utils.XylemError("ERR_SYSTEM", "Cannot mix different types of FcgInstructionLists");
		}
		FinalCodeGenerator fcgInstList = (FinalCodeGenerator) fcgInstructionList;
		for(int i = 0;i < m_varStack.m_freeIndex;i++){
			LocalVarRecord localVar = m_varStack.m_stackArr[i];
			fcgInstList.m_varStack.push(localVar.getName(), localVar.getType(), localVar.getAttrs());
		}
	}

	/**
	 * UnaryOp and BinaryOp add nothing to Operation2; either one registers its op code on
	 * construction.
	 */
	public static final class UnaryOp extends Operation2 {
		public UnaryOp(String name, int opCode){
			super(name, opCode);
		}
	}

	public static final class BinaryOp extends Operation2 {
		public BinaryOp(String name, int opCode){
			super(name, opCode);
		}
	}

	/**
	 * Each constructor records its op code in one static map shared by every Operation2. Building
	 * a second operation with a code already in use throws XylemError naming both operations.
	 */
	public static class Operation2 implements FcgOperation {
		//registered opcodes, to detect duplicates
		private static HashMap s_opCodes = new HashMap();
		protected final String m_name;
		protected final int m_opCode;

		public Operation2(String name, int opCode){
			this.m_name = name;
			this.m_opCode = opCode;
			// The key is the code in decimal, so 0x64 is stored as "100".
			String key = Integer.toString(opCode);
			String existingName;
			if((existingName = (String)s_opCodes.get(key)) != null){
				String msg = "FinalCodeGenerator: opcode "+key+" already in use by '"+existingName+"', now wants to be used by '"+name;
				throw new XylemError("ERR_SYSTEM", msg);
			}
			s_opCodes.put(key, name);
		}

		public int getFcgOpCode(){
			return m_opCode;
		}

		public String toString(){
			return m_name;
		}
	}

	/**
	 * Grows by doubling like CodeGenStack. m_freeIndex is both the count and the next free slot;
	 * endMethod and breakFromLoop set it directly.
	 */
	protected final class LocalVarStack {
		protected static final int INITIAL_STACK_SIZE = 16;
		protected int m_freeIndex = 0;
		protected LocalVarRecord[] m_stackArr = new LocalVarRecord[INITIAL_STACK_SIZE];

		protected int numLocalVars(){
			return m_freeIndex;
		}

		protected int size(){
			return m_freeIndex;
		}

		/**
		 * The record returned is the object kept in the array, so a FcgVariable handed out earlier
		 * takes on the new name, type and attributes once its slot is pushed again after a pop.
		 */
		protected FcgVariable push(String varName, FcgType varType, FcgAttrs varAttrs){
			int length = m_stackArr.length;
			if(m_freeIndex == length){
				LocalVarRecord[] grown = new LocalVarRecord[length * 2];
				System.arraycopy(m_stackArr, 0, grown, 0, length);
				m_stackArr = grown;
			}
			//records are recycled
			LocalVarRecord record = m_stackArr[m_freeIndex];
			if(record == null){
				record = new LocalVarRecord();
				m_stackArr[m_freeIndex] = record;
			}
			record.m_varname = varName;
			record.m_varType = varType;
			record.m_varAttrs = varAttrs;
			m_freeIndex++;
			return record;
		}

		/**
		 * Only the innermost variable may be popped; a different name raises an error.
		 */
		protected void pop(String name){
			int top = --m_freeIndex;
			String poppedName = m_stackArr[top].m_varname;
			if(!name.equals(poppedName)){
				FinalCodeGenerator.error("popped '"+poppedName+"' but expected to pop variable '"+name+"'");
			}
		}

		public void assertStackIsEmpty(){
			if(m_freeIndex != 0){
				FinalCodeGenerator.error("Var stack is not empty as expected, top of stack is:"+peek().toString());
			}
		}

		/**
		 * Searches from the top down, so a shadowing declaration wins over an outer one of the
		 * same name; no match raises an error.
		 */
		FcgType getVarType(String name){
			FcgType type = null;
			for(int i = m_freeIndex - 1;0 <= i;i--){
				if(name.equals(m_stackArr[i].m_varname)){
					type = m_stackArr[i].m_varType;
					break;
				}
			}
			if(type == null){
				FinalCodeGenerator.error("failed to find variable '"+name+"'");
			}
			return type;
		}

		/**
		 * On an empty stack the index is -1, and the array access throws.
		 */
		public LocalVarRecord peek(){
			return m_stackArr[m_freeIndex - 1];
		}

		/** The innermost variable of that name in scope, or null. */
		LocalVarRecord find(String name){
			for(int i = m_freeIndex - 1;0 <= i;i--){
				if(name.equals(m_stackArr[i].m_varname)){
					return m_stackArr[i];
				}
			}
			return null;
		}
	}

	/**
	 * An inner class, so toString can reach the enclosing generator's m_classGen to print the type
	 * name.
	 */
	private class LocalVarRecord implements FcgVariable {
		String m_varname;
		FcgType m_varType;
		FcgAttrs m_varAttrs;

		public String toString(){
			StringBuffer buffer = new StringBuffer();
			buffer.append("Name: ").append(m_varname).append("   Type: ");
			buffer.append(FinalCodeGenerator.this.m_classGen.fcgType2Name(m_varType));
			return buffer.toString();
		}

		public String getName(){
			return m_varname;
		}

		public FcgAttrs getAttrs(){
			return m_varAttrs;
		}

		public FcgType getType(){
			return m_varType;
		}
	}

	/**
	 * Grows by doubling; popped StackValue objects stay in their slots and are reused by later
	 * pushes.
	 */
	protected static final class CodeGenStack {
		protected static final int INITIAL_STACK_SIZE = 16;
		protected int m_freeIndex = 0;
		protected StackValue[] m_stackArr = new StackValue[INITIAL_STACK_SIZE];

		protected int size(){
			return m_freeIndex;
		}

		/**
		 * Grows by doubling (16 slots become 32, then 64) when every slot is taken.
		 */
		protected void growIfFull(){
			int length = m_stackArr.length;
			if(m_freeIndex == length){
				StackValue[] grown = new StackValue[length * 2];
				System.arraycopy(m_stackArr, 0, grown, 0, length);
				m_stackArr = grown;
			}
		}

		/**
		 * A slot's StackValue is reused on later pushes, so whoever pops a value must call reset()
		 * on it before that slot is pushed again. Otherwise the needsReset check below raises an
		 * error.
		 */
		protected void push(Construct cons, FcgType type, Object codeData, int numLocalVars){
			// Grows first so that m_stackArr[m_freeIndex] is always a valid slot.
			growIfFull();
			//stack values are recycled, so they must have been reset
			StackValue value = m_stackArr[m_freeIndex];
			if(value == null){
				value = new StackValue();
				m_stackArr[m_freeIndex] = value;
			}else if(value.needsReset()){
				FinalCodeGenerator.error("Recycled StackValue was not reset! "+value);
			}
			value.setConstructKind(cons);
			value.setType(type);
			value.setCodeData(codeData);
			value.setNumLocalVars(numLocalVars);
			m_freeIndex++;
		}

		protected Construct peekAtConstructKind(){
			return m_stackArr[m_freeIndex - 1].getConstructKind();
		}

		protected FcgType peekAtType(){
			return m_stackArr[m_freeIndex - 1].getType();
		}

		protected StackValue peek(){
			if(m_freeIndex == 0){
				return null;
			}
			return m_stackArr[m_freeIndex - 1];
		}

		/**
		 * Checks the kind on top and raises an error on a mismatch, but leaves the entry in place.
		 */
		protected StackValue peek(Construct cons){
			peekAtConstructKind();
			if(peekAtConstructKind() != cons){
				FinalCodeGenerator.error("Error in final code generation.  Construct on top of stack is "
						+peekAtConstructKind().toString()+" but the expected kind is "+cons.toString());
			}
			return peek();
		}

		/**
		 * i = 0 is the top; there is no check against the number of entries.
		 */
		protected StackValue peek(int i){
			return m_stackArr[m_freeIndex - 1 - i];
		}

		/**
		 * The returned object is still held in the array, so the caller must reset it before the
		 * next push reaches this slot.
		 */
		protected StackValue pop(Construct cons){
			if(peekAtConstructKind() != cons){
				FinalCodeGenerator.error("Error in final code generation.  Construct on top of stack is "
						+peekAtConstructKind().toString()+" but the expected kind is "+cons.toString());
			}
			m_freeIndex--;
			return m_stackArr[m_freeIndex];
		}

		public StackValue peekAtStackValue(int i){
			return m_stackArr[i];
		}

		/**
		 * After the index check, scans slots until the first null slot and raises an error if any
		 * has not been reset.
		 */
		public void assertStackIsEmpty(){
			if(m_freeIndex != 0){
				FinalCodeGenerator.error("Code generation stack is not empty at end of code generation!");
			}
			for(int i = 0;i < m_stackArr.length && m_stackArr[i] != null;i++){
				if(m_stackArr[i].needsReset()){
					FinalCodeGenerator.error("Recycled StackValue was not reset!");
				}
			}
		}
	}

	protected static class Construct {
		final String m_name;

		protected Construct(String name){
			this.m_name = name;
		}

		public String toString(){
			return m_name;
		}
	}

	/**
	 * m_needsReset is set by setConstructKind, setType and setLiteralValue and cleared only by
	 * reset; CodeGenStack uses it to catch reuse of a slot that was never reset.
	 */
	public static final class StackValue {
		private static int s_id_counter;
		private int m_id;
		private Construct m_constructKind;
		private FcgType m_valueType;
		private Object m_codeData;
		private int m_numLocalVars;
		private boolean m_needsReset = false;
		private int m_int_literal = 0;

		private StackValue(){}

		/**
		 * Copies kind, type, code data, variable count and reset flag; m_id and the int literal
		 * keep their defaults.
		 */
		public Object clone(){
			StackValue value = new StackValue();
			value.m_constructKind = m_constructKind;
			value.m_valueType = m_valueType;
			value.m_codeData = m_codeData;
			value.m_numLocalVars = m_numLocalVars;
			value.m_needsReset = m_needsReset;
			return value;
		}

		/**
		 * Returns the entry to an empty state so its slot can be pushed again; the type becomes
		 * VOID rather than null.
		 */
		public void reset(){
			m_constructKind = null;
			m_valueType = FcgBasicType.VOID;
			m_codeData = null;
			m_numLocalVars = 0;
			m_needsReset = false;
		}

		protected void setConstructKind(Construct constructKind){
			this.m_constructKind = constructKind;
			m_needsReset = true;
		}

		protected Construct getConstructKind(){
			return m_constructKind;
		}

		/**
		 * A null type is stored as VOID, which is why constructs pushed without a type report
		 * VOID.
		 */
		protected void setType(FcgType valueType){
			if(valueType == null){
				this.m_valueType = FcgBasicType.VOID;
			}else{
				this.m_valueType = valueType;
			}
			m_needsReset = true;
		}

		protected void setLiteralValue(int intLiteral){
			this.m_int_literal = intLiteral;
			m_needsReset = true;
		}

		public FcgType getType(){
			return m_valueType;
		}

		protected int getIntLiteralValue(){
			return m_int_literal;
		}

		protected void setCodeData(Object codeData){
			this.m_codeData = codeData;
		}

		public Object getCodeData(){
			return m_codeData;
		}

		protected int getNumLocalVars(){
			return m_numLocalVars;
		}

		protected void setNumLocalVars(int numLocalVars){
			this.m_numLocalVars = numLocalVars;
		}

		protected boolean needsReset(){
			return m_needsReset;
		}

		public String toString(){
			StringBuffer buffer = new StringBuffer();
			buffer.append("StackValue#"+m_id+" ");
			if(m_constructKind != null){
				buffer.append(m_constructKind.toString()).append(' ');
			}
			if(m_valueType != null){
				buffer.append(m_valueType.toString()).append(' ');
			}
			if(m_codeData != null){
				buffer.append(m_codeData.toString()).append(' ');
			}
			if(m_valueType == FcgBasicType.INT_LITERAL){
				buffer.append(" int literal: ").append(m_int_literal).append(' ');
			}
			buffer.append('\n');
			return buffer.toString();
		}
	}
}
