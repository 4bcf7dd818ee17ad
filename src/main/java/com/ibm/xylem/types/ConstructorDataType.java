package com.ibm.xylem.types;

import org.apache.bcel.generic.ALOAD;
import org.apache.bcel.generic.BasicType;
import org.apache.bcel.generic.FieldGen;
import org.apache.bcel.generic.ICONST;
import org.apache.bcel.generic.ILOAD;
import org.apache.bcel.generic.InstructionFactory;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.Type;
import com.ibm.xylem.Binding;
import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.PrettyPrinter;
import com.ibm.xylem.ReadObjectFileHelper;
import com.ibm.xylem.WriteObjectFileHelper;
import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.LazyAdditionGenerationState;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.ClassGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.codegen.fcg.iface.FcgCodeGen;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgAttrs;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgClassGeneration;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgClassReferenceType;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgInstructionList;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgMethodGen;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgVariable;
import com.ibm.xylem.instructions.DebugInstruction;
import com.ibm.xylem.instructions.IdentifierInstruction;
import com.ibm.xylem.instructions.LiteralInstruction;
import com.ibm.xylem.utils.XylemError;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A data type defined by one or more constructors, each of which has a list
 * of typed fields. Generated instances carry an "m_type" field holding the
 * index of the constructor that built them.
 */
public class ConstructorDataType extends AbstractDataType 
implements Serializable
{
	private static final long serialVersionUID = 8689177840423252095L;

	/**
	 * read() fills in the name and constructors of an instance built this way.
	 */
	public ConstructorDataType()
	{
	}
	/**
	 * A constructor defined data type needs an identifier name reference
	 * and a set of "symbol" name references and types for the fields.
	 * @param mustBeNull Ignored.
	 * @param name The name
	 * @param constructors The constructors.
	 */
	public ConstructorDataType(String mustBeNull, String name, Constructor[] constructors)
	{
		this(name, constructors);
	}
	/**
	 * A constructor defined data type needs an identifier name reference
	 * and a set of "symbol" name references and types for the fields.
	 * @param name The name
	 * @param constructors The constructors.
	 */
	public ConstructorDataType(String name, Constructor[] constructors)
	{
		super(name, constructors);
	}

	/**
	 * Set comment for potential pretty printing.
	 * @param comment comment
	 */
	public void setComment(String comment)
	{
		// This replaces the list, discarding all earlier comments.
		m_comment = new ArrayList();
		addComment(comment);
	}

	/**
	 * Add comment for potential pretty printing. Multiple calls to this 
	 * result in multiple occurrences.
	 * @param comment comment
	 */
	public void addComment(String comment)
	{
		m_comment.add(comment);
	}

	/**
	 * get comment for potential pretty printing. Multiple occurrences are
	 * possible.
	 */
	public List getComments()
	{
		// The list itself is returned, so a caller's changes show up in pretty printing.
		return m_comment;
	}

	/** Override clone so that the clone of a constructor defined data type
	 *  is simply itself!
	 *  @return This object.
	 */
	public Object clone() throws CloneNotSupportedException
	{
		// All clones are this same instance, so comment changes through any of them are seen by
		// all.
		return this;
	}

	/**
	 * Generate the declaration code for this datatype
	 * @param helper The helper 
	 */
	public void generateDeclarationCode(DataFlowCodeGenerationHelper helper) throws IOException
	{
		// In C++ the type name is a typedef for a pointer to a struct whose name has a trailing
		// underscore. For a safe name Pair this gives "struct Pair_;" and "typedef Pair_* Pair;".
		// That is why construction writes "new Pair_".
		if ( helper.isTargetCPP() )
		{
			helper.appendPreClass("struct " + helper.getSafeName(getName()) + "_;\n");
			helper.appendPreClass("typedef " + helper.getSafeName(getName()) + "_* " + helper.getSafeName(getName()) + ";\n");
		}
		// Pooled types are registered here; generateConstructorConstructionCode later asks
		// m_mmh.isReusable to choose the pool path.
		if ( m_pooled )
		      helper.m_mmh.addPooledClass(getNamedType(), getImplementationName(helper));		
	}


	/**
	 * Generate the actual code for this datatype
	 * @param helper The helper 
	 */
	public void generateCode(BCELCodeGenerationHelper helper) 
	{
		String name = getImplementationName(helper);
		ClassGenerationHelper cgh = helper.makeClassGenerationHelper(name, null);
		InstructionList il = new InstructionList();

		// The BCEL class gets an all-fields <init> when there is exactly one constructor with more
		// than one field, as in the Java source (one int field would clash with the (int type) one).
		if ( (m_constructors.length == 1) && (m_constructors[0].m_parameters.length > 1) )
		{
			Constructor c = m_constructors[0];
			Type[] args = new Type[c.m_parameters.length];
			for ( int i = 0; i < args.length; i++ )
			{
				args[i] = c.m_parameters[i].getBindingType().getImplementationType(helper);
			}
			// public constructor taking all field values
			MethodGen init0 = new MethodGen(1, Type.VOID, 
					args, null, "<init>", getImplementationName(helper), il, cgh.m_cpg);
			il.append(InstructionFactory.createLoad(Type.OBJECT, 0)); // load first arg (this)
			il.append(cgh.m_if.createInvoke("java.lang.Object", "<init>", Type.VOID, Type.NO_ARGS, (short) 183)); // invokespecial java.lang.Object.<init>()
			il.append(InstructionFactory.createLoad(Type.OBJECT, 0)); // load first arg 
			il.append(new ICONST(0)); // load '0'
			// A single constructor always has index 0, so the all-fields constructor stores 0 as
			// the type code.
			il.append(cgh.m_if.createPutField(name, "m_type", Type.INT)); // !put field m_type
			// ... now initialize the rest of the value's fields.
			int slot = 1; // a long or double parameter takes two slots
			for ( int i = 0; i < args.length; i++ )
			{
				il.append(InstructionFactory.createLoad(Type.OBJECT, 0)); // load 'this'  
				il.append(InstructionFactory.createLoad(args[i], slot)); // load 'param i'
				slot += args[i].getSize();
				String fieldName = c.getConstructorQualifiedFieldName(i, helper);
				il.append(cgh.m_if.createPutField(name, fieldName, args[i])); // put field
			}
			// return
			il.append(InstructionFactory.createReturn(Type.VOID)); 
			helper.addMethodToClass(init0, cgh);
			// dispose clears the list so the same InstructionList starts empty for the next
			// method. addMethodToClass has already taken the instructions by this point.
			il.dispose();
		}
			
			
		// public constructor taking only the type code
		MethodGen m_type = new MethodGen(1, Type.VOID, 
				s_oneIntParamType, new String[] { "type" }, "<init>", getImplementationName(helper), il, cgh.m_cpg);

		il.append(InstructionFactory.createLoad(Type.OBJECT, 0)); // load first arg (this)
		il.append(cgh.m_if.createInvoke("java.lang.Object", "<init>", Type.VOID, Type.NO_ARGS, (short) 183)); // invokespecial java.lang.Object.<init>()
		il.append(InstructionFactory.createLoad(Type.OBJECT, 0)); // load first arg 
		il.append(new ILOAD(1)); // load first "non-this" arg
		il.append(cgh.m_if.createPutField(name, "m_type", Type.INT)); // !put field m_type
		il.append(InstructionFactory.createReturn(Type.VOID)); 
		helper.addMethodToClass(m_type, cgh);
		il.dispose();
		
		// add a public field for each constructor parameter.
		for ( int constructorIndex = 0; constructorIndex < m_constructors.length; constructorIndex++ )
		{
			Constructor c = m_constructors[constructorIndex];
			
			for ( int paramIndex = 0; paramIndex < c.m_parameters.length; paramIndex++ )
			{
				// Every constructor's parameters become fields of the one class. An instance
				// therefore carries the fields of all constructors, and construction sets only
				// those of its own constructor.
				FieldGen fg = new FieldGen(1, 
						c.m_parameters[paramIndex].getBindingType().getImplementationType(helper),
						c.getConstructorQualifiedFieldName(paramIndex, helper),
						cgh.m_cpg);
				cgh.m_cg.addField(fg.getField());
			}
		}
		FieldGen fg = new FieldGen(1, BasicType.INT, "m_type", cgh.m_cpg);
		cgh.m_cg.addField(fg.getField());
		// equals and toString, as the Java source's toString and the interpreter's values
		helper.generateDataTypeMethods(this, cgh);
		helper.completeClassGeneration(cgh);
	}

	/**
	 * Generate the actual code for this datatype
	 * @param helper The code-generating helper instance.
	 */
	public void generateCode(DataFlowCodeGenerationHelper helper)
	{
		if ( helper.isTargetJava() )
		{
			helper.append("static class " + helper.getSafeName(getName()) + " {\n"
						+ "public int m_type;\n"
						+ "public " + helper.getSafeName(getName()) + " (int n) { m_type = n; }\n");

			// This is appended at class-body level as an instance initializer block, so the
			// message prints for every constructor of the generated class.
			if(helper.getSettings().isBufferDiagnostics()) {
				helper.append("{ System.err.println(\">> instantiating new "
					+ helper.getSafeName(getName()) + "\"); }\n"
					);
			}
		
			helper.append("public " + helper.getSafeName(getName()) + "() {}\n");
			
			// The all-fields constructor is only emitted when there is a single constructor with
			// more than one field. With one field of type int it would clash with the (int n)
			// constructor, and with no fields it would clash with the no-argument constructor. The
			// construction code at the Java branch tests the same condition, and the two must stay
			// in step.
			if((m_constructors.length == 1) && (m_constructors[0].m_parameters.length > 1)) {
			// a single constructor with several fields also gets a
			// constructor taking all field values.
				Constructor c = m_constructors[0];
				StringBuffer constructorAssigns = new StringBuffer();
				helper.append("public " + helper.getSafeName(getName()) + " (");
				
				for(int i = 0; i < c.m_parameters.length; i++) {
					if(i > 0)
						helper.append(", ");
					helper.append(c.m_parameters[i].getBindingType().getImplementationName(helper));
					helper.append(" ");
					String fieldName = c.getConstructorQualifiedFieldName(i, helper);
					helper.append(fieldName);
					constructorAssigns.append("this." + fieldName + " = " + fieldName + ";\n");
				}
				// The single constructor has index 0.
				helper.append(") {\nm_type = 0;\n" + constructorAssigns + "}\n");
			}
		} else {
			helper.append("struct " + helper.getSafeName(getName()) + "_ {\n"
				+ "int m_type;\n"
				);
		}
		// add a field for each constructor parameter.
		for ( int constructorIndex = 0; constructorIndex < m_constructors.length; constructorIndex++ )
		{
			Constructor c = m_constructors[constructorIndex];
			
			for ( int paramIndex = 0; paramIndex < c.m_parameters.length; paramIndex++ )
			{
				if ( helper.isTargetJava() )
				{
					helper.append("public ");
				}
				helper.append(c.m_parameters[paramIndex].getBindingType().getImplementationName(helper));
				helper.append(" ");
				helper.append(c.getConstructorQualifiedFieldName(paramIndex, helper));
				helper.append(";\n");
			}
		}
		
		if ( helper.isTargetJava() )
		{
				helper.append("public String toString() {\n");
				helper.append("StringBuffer sb = new StringBuffer();\n");
				// The switch has no default, so an m_type outside 0..length-1 yields an empty
				// string. For constructor Cons with two fields, the text is "(Cons ", then each
				// field's text followed by a space, then ")".
				helper.append("switch (m_type) {\n");
				for ( int constructorIndex = 0; constructorIndex < m_constructors.length; constructorIndex++ )
				{
					Constructor c = m_constructors[constructorIndex];
					helper.append("case " + constructorIndex + ":\n");
					helper.append("sb.append(\"(");
					helper.append(LiteralInstruction.escape(c.getName()));
					helper.append(" \");\n");
					for ( int paramIndex = 0; paramIndex < c.m_parameters.length; paramIndex++ )
					{
						String fieldAccessName = c.getConstructorQualifiedFieldName(paramIndex, helper);
						DebugInstruction.generateStringValue(c.m_parameters[paramIndex].getBindingType(), 
								fieldAccessName, "sb", helper);
						
						helper.append("sb.append(' ');\n");
					}
					helper.append("sb.append(\")\");\n");
					helper.append("break;\n");
				}
				helper.append("}\n");
				helper.append("return sb.toString();\n");
				helper.append("}\n");
		}
		helper.append('}');
		// A C++ struct definition needs a semicolon after its closing brace.
		if ( helper.isTargetCPP() )
		{
			helper.append(';');
		}
		helper.append('\n');
	}


	public void toString(PrettyPrinter pp, int indent )
	{
		// Each comment is printed as its own ";; " line ahead of the define-datatype form.
		if ( 0 != m_comment.size() )
		{
			pp.println("");
			for ( int i = 0; i < m_comment.size(); i++ )
			{
				pp.println( "" );
				pp.printToken(";; " + m_comment.get(i), indent);
			}
		}
		pp.printFormOpen("define-datatype", indent);
		pp.printToken(getName(), indent+1);
		for ( int i = 0; i < m_constructors.length; i++ )
		{
			m_constructors[i].toString(pp, indent+1);
		}
		pp.printFormClose(indent);
	}

	/**
	 * Generates the Java code to deconstruct this type value.
	 * This code is generated within a "deconstruction" instruction.
	 * @return The name of the variable containing the type.
	 */
	public String generateConstructorTypeDeconstructionCode(DataFlowCodeGenerationHelper helper, String value)
	{
		String typeVariable = helper.generateNewLocalVariableName();
		helper.append(helper.m_finalKeyword);
		// In objectless mode the type code is a separate variable. For value v the expression is v
		// + "_" + "m_type" instead of a field access through m_dot.
		helper.append(" int " 
			+ typeVariable 
			+ " = " 
			+ value
			+ (m_alwaysObjectless ? s_objectlessDot : helper.m_dot)
			+ "m_type"
			+ ";\n");
		return typeVariable;
	}

	public void generateConstructorTypeDeconstructionCode(BCELCodeGenerationHelper helper, InstructionListBuilder ilb)
	{
		// getfield m_type
		ilb.append(ilb.getClassGenerationHelper().m_if.createFieldAccess(getImplementationName(helper), "m_type", Type.INT, (short) 180));
	}  

	/**
	 * Generates the Java code necessary to deconstruct this type
	 * to access one of its (deconstructable) constructors that
	 * contained one or more fields.
	 * This code is generated within a "deconstruction" instruction.
	 * @return The code generation tracker
	 */
	public CodeGenerationTracker generateConstructorDeconstructionCode(DataFlowCodeGenerationHelper helper, String valueName, CodeGenerationTracker tracker, Binding[] bindings, Constructor constructor, Instruction value, Binding deconstructedBinding)
	{
		boolean[] selector = new boolean[constructor.m_parameters.length];
		for(int i = 0; i < selector.length; i++)
			selector[i] = true;
		return generateConstructorDeconstructionCodeForSome(helper, valueName, tracker, bindings, constructor, value, deconstructedBinding, selector);
	}

	/**
	 * Generates the Java code necessary to deconstruct this type
	 * to access one of its (deconstructable) constructors that
	 * contained one or more fields. The "fields" are selected
	 * for extraction by the boolean array.
	 * This code is generated within a "deconstruction" instruction.
	 * @return The code generation tracker
	 */
	public CodeGenerationTracker generateConstructorDeconstructionCodeForSome(DataFlowCodeGenerationHelper helper, String valueName, CodeGenerationTracker tracker, Binding[] bindings, Constructor constructor, Instruction value, Binding deconstructedBinding, boolean[] selector)
	{
		CodeGenerationTracker myTracker = tracker.cloneBranch();
		// The value is split into variables if this type always is, or if the tracker recorded
		// that this particular value's binding was generated objectless.
		boolean objectless = m_alwaysObjectless || ((value != null) && tracker.isADTBindingGeneratedObjectless(value));
		String sep = objectless ? s_objectlessDot : helper.m_dot;
		// j indexes bindings and advances only for selected fields, so bindings holds one entry
		// per selected field, in field order. For example, selector {true, false, true} pairs
		// bindings[0] with field 0 and bindings[1] with field 2.
		int j = 0;
		for ( int i = 0; i < constructor.m_parameters.length; i++ )
		{
			if(selector[i]) 
			{
				String name = helper.generateNewLocalVariableName(Binding.generateVariableName(bindings[j], helper));
	
				// The deconstructed binding itself already exists as a variable in objectless
				// mode. It is registered under the new name without emitting a declaration.
				if(objectless && (constructor.m_parameters[i] == deconstructedBinding)) {
					myTracker.registerExtantBinding(bindings[j], name); // point to the 'normal' expression.
				} else {
					com.ibm.xylem.Type fieldType = constructor.m_parameters[i].getBindingType();			
					fieldType = fieldType.resolveType(constructor.m_parameters[i].getTypeEnvironment());
					String declaration = helper.m_finalKeyword + " " + fieldType.getImplementationName(helper) 
						+ " " + name + " = " + valueName + sep 
						+ constructor.getConstructorQualifiedFieldName(i, helper)
						+ ";\n";
					// The declaration is handed to the tracker rather than appended here.
					myTracker.registerBinding(bindings[j], new LazyAdditionGenerationState(bindings[j], name, declaration));
				}
				j++;
			}
		}
		return myTracker;
	}
	/**
	 * Generates the Java code necessary to deconstruct this type
	 * to access one of its (deconstructable) constructors that
	 * contained one or more fields.
	 * This code is generated within a "deconstruction" instruction.
	 * @return The code generation tracker
	 */
	public CodeGenerationTracker generateConstructorDeconstructionCode(BCELCodeGenerationHelper helper, int value, CodeGenerationTracker tracker, Binding[] bindings, Constructor constructor, Instruction instruction, Binding deconstructedBinding, InstructionListBuilder ilb)
	{
		boolean[] selector = new boolean[constructor.m_parameters.length];
		for(int i = 0; i < selector.length; i++)
			selector[i] = true;
		return generateConstructorDeconstructionCodeForSome(helper, value, tracker, bindings, constructor, instruction, deconstructedBinding, ilb, selector);
	}

	/**
	 * Generates the Java code necessary to deconstruct this type
	 * to access one of its (deconstructable) constructors that
	 * contained one or more fields.
	 * This code is generated within a "deconstruction" instruction.
	 * @return The code generation tracker
	 */
	public CodeGenerationTracker generateConstructorDeconstructionCodeForSome(BCELCodeGenerationHelper helper, int slot_value, CodeGenerationTracker tracker, Binding[] bindings, Constructor constructor, Instruction instruction, Binding deconstructedBinding, InstructionListBuilder ilb, boolean[] selector)
	{
		CodeGenerationTracker myTracker = tracker.cloneBranch();
		boolean objectless = m_alwaysObjectless || ((instruction != null) && tracker.isADTBindingGeneratedObjectless(instruction));
		// Prepare. For each field, extract its value.
		int slot_field = slot_value;
		int j = 0;
		for ( int i = 0; i < constructor.m_parameters.length; i++ )
		{
			if(selector[i]) 
			{
				InstructionList il = new InstructionList();
				com.ibm.xylem.Type fieldXylemType = constructor.m_parameters[i].getBindingType();
				fieldXylemType = fieldXylemType.resolveType(constructor.m_parameters[i].getTypeEnvironment());
				Type fieldType = fieldXylemType.getImplementationType(helper);
		
				if(objectless && (constructor.m_parameters[i] == deconstructedBinding)) {
					// An extant binding has no slot here, so -1 is registered with its type.
					myTracker.registerExtantBinding(bindings[j], -1, fieldType);
				} else {
					// if the value is from an inner instruction, it will need
					// to access its field from the slot.
					if(slot_field == -1) { 
						throw new RuntimeException();
					}
					if(!objectless) {
						// In object mode the object reference is loaded first, and GETFIELD then
						// replaces it with the field value.
						il.append(new ALOAD(slot_field)); // !Load from the slot.
					}
					
		    		if(objectless) {
		    			il.append(InstructionFactory.createLoad(fieldType, slot_field)); // !Load from the field.
		    			slot_field += fieldType.getSize();
		    		} else {
		    			il.append(ilb.getClassGenerationHelper().m_if.createFieldAccess(getImplementationName(helper), 
		    					constructor.getConstructorQualifiedFieldName(i, helper), 
		    					fieldXylemType.getImplementationType(helper), 
		    					(short) 180)); // !Issue GETFIELD.
		    		}
					// Now register the extracted binding with instructions
					// to load it.
					myTracker.registerBinding(bindings[j], new LazyAdditionGenerationState(
							bindings[j], 
							il, 
							fieldXylemType.getImplementationType(helper)));
				}
			j++;
			}
		}
		return myTracker;	
	}

	/**
	 * Generates the code necessary to deconstruct this type
	 * to access one of its (deconstructable) constructors that
	 * contained one or more fields.
	 * This code is generated within a "deconstruction" instruction.
	 */
	public void generateConstructorDeconstructionCode(DataFlowCodeGenerationHelper helper, String valueName, CodeGenerationTracker tracker, java.lang.String[] names, Constructor constructor)
	{
		String dot = helper.m_dot;
		for ( int i = 0; i < constructor.m_parameters.length; i++ )
		{
			helper.appendAssignment(names[i], constructor.m_parameters[i].getBindingType(),  
				valueName + dot + constructor.getConstructorQualifiedFieldName(i, helper),
				tracker);
		}
	}

	/**
	 * Generates the FCG code necessary to deconstruct this type
	 * to access one of its (deconstructable) constructors that
	 * contained one or more fields.
	 * This code is generated within a "deconstruction" instruction.
	 */
	public void generateConstructorDeconstructionCode(FcgCodeGen gen, String valueName, CodeGenerationTracker tracker, FcgVariable[] names, Constructor constructor, FcgInstructionList ilist)
	{
		for ( int i = 0; i < constructor.m_parameters.length; i++ )
		{
			FcgClassReferenceType baseType = (FcgClassReferenceType)ilist.loadVar(valueName);
			FcgType fieldType = names[i].getType();
			ilist.loadInstanceField(baseType, constructor.getConstructorQualifiedFieldName(i, gen), fieldType);
			ilist.storeVarExpr(names[i]);
		}
	}

	/**
	 * Not supported for this type.
	 */
	public void generateConstructorDeconstructionCode(FcgCodeGen gen, FcgVariable valueName, CodeGenerationTracker tracker, FcgVariable[] names, Constructor constructor, FcgInstructionList ilist)
	{
		// This variant always throws.
		throw new XylemError("ERR_SYSTEM", "not yet implemented");
	}
	/**
	 * Generates the code necessary to construct a value of this type.
	 * @return The expression holding the constructed value.
	 */
	public String generateConstructorConstructionCode(DataFlowCodeGenerationHelper helper, CodeGenerationTracker tracker, Constructor constructor, Instruction[] fieldComponents, NamedType type)
	{
		BindingEnvironment bindingEnvironment = tracker.m_bindingEnvironment;
		String type_im_name = getImplementationName(helper); // !convenience
		// The method returns as soon as one component is not static. Only when all components are
		// static does it fall through to the memoized static value. A constructor with no fields
		// always takes the static path.
		for ( int valueComponentIndex = 0; valueComponentIndex < fieldComponents.length; valueComponentIndex++ ) {
			if(!fieldComponents[valueComponentIndex].isStatic(bindingEnvironment)) {
				// not completely static: build the value at run time.
				String newVariable = helper.generateNewLocalVariableName();
				
				// A pooled instance may be a reused object, so m_type and every field are assigned
				// explicitly instead of relying on a constructor.
				if ( helper.m_mmh.isReusable(type_im_name) )
				{
					// pool-machine strategy; the type field is set explicitly.
					helper.m_mmh.generateNew(helper, newVariable, type_im_name);
					helper.append(newVariable + helper.m_dot + "m_type = " + constructor.getIndex() + ";\n");
					for ( int i = 0; i < constructor.m_parameters.length; i++ )
					{
						String valueComponent = tracker.generateConventionally(fieldComponents[i], helper);
						helper.append(newVariable + helper.m_dot + constructor.getConstructorQualifiedFieldName(i, helper) + " = " + valueComponent + ";\n");
					}
				} else {
		      // In objectless mode no object is created. The type code and each field go to
		      // separate variables named newVariable + "_" + field name.
		      if(m_alwaysObjectless) 
		      {
			// objectless: assign the type code and each field to separate variables.
			helper.appendAssignment(newVariable + s_objectlessDot + "m_type",
				IntType.s_intType,
				Integer.toString(constructor.getIndex()),
				tracker);
			for ( int i = 0; i < constructor.m_parameters.length; i++ )
			{
				String valueComponent = tracker.generateConventionally(fieldComponents[i], helper);
				helper.appendAssignment(newVariable + s_objectlessDot + constructor.getConstructorQualifiedFieldName(i, helper),
					tracker.resolveType(fieldComponents[i]),
					valueComponent,
					tracker);
			}
		      } else
		      {
					// This must be the same condition as in
					// generateCode(DataFlowCodeGenerationHelper), because only then does the
					// generated class declare the all-fields constructor. Its arguments are passed
					// in field order.
					if ( helper.isTargetJava() && (m_constructors.length == 1) && (m_constructors[0].m_parameters.length > 1) )
					{
						StringBuffer arguments = new StringBuffer();
						for ( int i = 0; i < constructor.m_parameters.length; i++ )
						{
							if(i > 0)
								arguments.append(", ");
							String valueComponent = tracker.generateConventionally(fieldComponents[i], helper);
							arguments.append(valueComponent);
						}
						helper.appendAssignment(newVariable, 
							type,
							"new " + type_im_name + "(" + arguments + ")",
							tracker);
					} else {
						// Java calls the (int) constructor, for example "new T(2)" for constructor
						// index 2. C++ allocates the bare struct as "new T_", which has no
						// constructor, so m_type is assigned on the next line.
						helper.appendAssignment(newVariable, 
							type,
							"new " + type_im_name + (helper.isTargetJava() ? "(" + constructor.getIndex() + ")" : "_"),
							tracker);
						// for C++ the type field is set explicitly.
						if(helper.isTargetCPP()) {
							helper.append(newVariable + helper.m_dot + "m_type = " + constructor.getIndex() + ";\n");
						}
						for ( int i = 0; i < constructor.m_parameters.length; i++ )
						{
							String valueComponent = tracker.generateConventionally(fieldComponents[i], helper);
							helper.append(newVariable + helper.m_dot + constructor.getConstructorQualifiedFieldName(i, helper) + " = " + valueComponent + ";\n");
						}
					}
		      }
				}
				return newVariable;
			}
		}
		// If we are here, we are dealing with a completely static value.
		String iu = constructor.getName();
		for(int i = 0; i < fieldComponents.length; i++) {
			Instruction cmp = fieldComponents[i];
			iu = iu + " " + staticIdentifierValue(cmp, bindingEnvironment).toString();
		}
		if(helper.generationMemosContainsKey(iu)) {
			String target = helper.generationMemosGet(iu);
			return helper.getStaticFieldPrefix() + target;
		} else {
			String newVariable = "s_" + helper.generateNewMemberVariableName();
			// Construct with the type code; the fields are set
			// in static statements.
			helper.appendConstantAssignment(newVariable, 
				type,
				"new " + constructor.getAbstractDataType().getImplementationName(helper) + (helper.isTargetJava() ? "(" + constructor.getIndex() + ")" : "_"),
				tracker);
			// for C++ the type field is set explicitly.
			if(helper.isTargetCPP()) {
				helper.appendStaticStatement(helper.getStaticFieldPrefix() + newVariable + helper.m_dot + "m_type = " + constructor.getIndex() + ";\n");
			}
			for ( int i = 0; i < constructor.m_parameters.length; i++ )
			{
				String valueComponent = tracker.generateConventionally(fieldComponents[i], helper);
				helper.appendStaticStatement(helper.getStaticFieldPrefix() + newVariable + helper.m_dot + constructor.getConstructorQualifiedFieldName(i, helper) + " = " + valueComponent + ";\n");
			}
			helper.generationMemosPut(iu, newVariable);
			return helper.getStaticFieldPrefix() + newVariable;
		}
	}



 


	/**
	 * Generates the FCG code necessary to construct this type.
	 * @return The type of the constructed value
	 */
	public FcgType generateConstructorConstructionCode(FcgCodeGen gen, CodeGenerationTracker tracker, Constructor constructor, Instruction[] fieldComponents, NamedType type, FcgInstructionList ilist)
	{
		BindingEnvironment bindingEnvironment = tracker.m_bindingEnvironment;
		String type_im_name = getImplementationName(gen); // !convenience
		// Constructor types here are always class reference types.
		FcgClassReferenceType classType = (FcgClassReferenceType)type.getFCGType(gen);
		for ( int valueComponentIndex = 0; valueComponentIndex < fieldComponents.length; valueComponentIndex++ ) {
			if(!fieldComponents[valueComponentIndex].isStatic(bindingEnvironment)) {
				// not completely static: build the value at run time.
				String newVariable = gen.generateNewLocalVariableName();
				
				if(m_alwaysObjectless)
				{
					// objectless: only the variables for the type
					// field and the constructor fields are initialized.
					ilist.loadLiteral(constructor.getIndex());
					gen.appendAssignment(newVariable + s_objectlessDot + "m_type", 
						FcgType.INT, tracker, ilist);
					for ( int i = 0; i < constructor.m_parameters.length; i++ )
					{
						ilist.loadVar(newVariable + s_objectlessDot + constructor.getConstructorQualifiedFieldName(i, gen));
						tracker.generateConventionally(fieldComponents[i], gen, ilist);
						ilist.storeAtStmt();
					}
				} else if ( (m_constructors.length == 1) && (m_constructors[0].m_parameters.length > 1) )
				{
					for ( int i = 0; i < constructor.m_parameters.length; i++ )
					{
						tracker.generateConventionally(fieldComponents[i], gen, ilist);
					}
					// The field values were pushed in field order and are passed as that many
					// arguments.
					ilist.createObjectExpr(classType, constructor.m_parameters.length);
					gen.appendAssignment(newVariable, classType, tracker, ilist);
				} else {
					ilist.loadLiteral(constructor.getIndex());
					ilist.createObjectExpr(classType, 1);
					gen.appendAssignment(newVariable, classType, tracker, ilist);
					for ( int i = 0; i < constructor.m_parameters.length; i++ )
					{
						ilist.loadVar(newVariable);
						FcgType valueComponent = tracker.generateConventionally(fieldComponents[i], gen, ilist);
						ilist.storeInstanceField(classType, 
								constructor.getConstructorQualifiedFieldName(i, gen), 
								valueComponent);
					}
				}
				return ilist.loadVar(newVariable);
			}
		}
		// If we are here, we are dealing with a completely static value.
		String iu = constructor.getName();
		for(int i = 0; i < fieldComponents.length; i++) {
			Instruction cmp = fieldComponents[i];
			iu = iu + " " + staticIdentifierValue(cmp, bindingEnvironment).toString();
		}
		// insertConstant returns false when no constant with this key exists yet. Only then is the
		// value generated into the constant-initialization list.
		if(!gen.insertConstant(iu, classType, ilist)) {
			// gen it
			String newVariable = "s_" + gen.generateNewMemberVariableName();
			{
				// construct with the type code, then set the fields
				FcgInstructionList gilist = gen.startConstantGeneration();
				gilist.loadLiteral(constructor.getIndex());
				gilist.createObjectExpr(classType, 1);
				FcgVariable anygval = gilist.defineVar(FcgAttrs.NONE, classType, newVariable + "_temp", true); 
				for ( int i = 0; i < constructor.m_parameters.length; i++ )
				{
					gilist.loadVar(anygval);
					// the static value itself: a local of the function is not seen by the constant code
					FcgType valueComponent = staticIdentifierValue(fieldComponents[i], bindingEnvironment).generateCode(gen, tracker, null, false, gilist);
					gilist.storeInstanceField(classType, 
							constructor.getConstructorQualifiedFieldName(i, gen), 
							valueComponent);
				}
				// The constant's value is loaded last, before finishConstantGeneration.
				gilist.loadVar(anygval);
				gen.finishConstantGeneration(iu, classType, ilist);
			}
		}
		return classType;
	}

	protected void generateConstructorConstructionCode_(BCELCodeGenerationHelper helper, CodeGenerationTracker tracker, Constructor constructor, Instruction[] fieldComponents, NamedType type, InstructionListBuilder ilb)
	{
		// The all-fields <init> is only declared and invoked for a single constructor with more
		// than one field. The parameter types taken from the resolved components must equal the
		// declared field types, or invokespecial names a method that does not exist.
		if((m_constructors.length == 1) && (m_constructors[0].m_parameters.length > 1)) {
			Type[] params = new Type[constructor.m_parameters.length]; 
			String c_type_im_name = constructor.getAbstractDataType().getImplementationName(helper);
				// NEW followed by DUP leaves one reference for invokespecial to consume and one as
				// the result.
				ilb.appendNew(c_type_im_name);
				ilb.appendDUP();
			for ( int i = 0; i < constructor.m_parameters.length; i++ )
			{
				tracker.generateConventionally(fieldComponents[i], helper, null, ilb);
				params[i] = tracker.resolveType(fieldComponents[i]).getImplementationType(helper);
			}
			// invoke the constructor taking all field values.
			ilb.append(ilb.getClassGenerationHelper().m_if.createInvoke(c_type_im_name, "<init>", Type.VOID, params, (short) 183)); // invokespecial
		} else {
			String c_type_im_name = constructor.getAbstractDataType().getImplementationName(helper);
			ilb.appendNew(c_type_im_name);
			ilb.appendDUP();
			ilb.appendConstant(constructor.getIndex());
			// invoke the constructor taking the type code.
			ilb.append(ilb.getClassGenerationHelper().m_if.createInvoke(c_type_im_name, "<init>", Type.VOID, s_oneIntParamType, (short) 183)); // invokespecial
			for ( int i = 0; i < constructor.m_parameters.length; i++ )
			{
				// Each field store consumes a copy of the reference. The original stays on the
				// stack as the result.
				ilb.appendDUP();
				tracker.generateConventionally(fieldComponents[i], helper, null, ilb);
				ilb.append(ilb.getClassGenerationHelper().m_if.createPutField(c_type_im_name, constructor.getConstructorQualifiedFieldName(i, helper), tracker.resolveType(fieldComponents[i]).getImplementationType(helper)));
			}
		}
	}

	/**
	 * Non-static values are built inline. Fully static values are built once into a constant and
	 * reused through the same name-plus-values key.
	 */
	public void generateConstructorConstructionCode(BCELCodeGenerationHelper helper, CodeGenerationTracker tracker, Constructor constructor, Instruction[] fieldComponents, NamedType type, InstructionListBuilder ilb)
	{
		BindingEnvironment bindingEnvironment = tracker.m_bindingEnvironment;
		for ( int valueComponentIndex = 0; valueComponentIndex < fieldComponents.length; valueComponentIndex++ ) {
			if(!fieldComponents[valueComponentIndex].isStatic(bindingEnvironment)) {
				// not completely static: build the value at run time.
				generateConstructorConstructionCode_(helper, tracker, constructor, fieldComponents, type, ilb);
				return;
			}
		}
		// If we are here, we are dealing with a completely static value.
		String iu = constructor.getName();
		for(int i = 0; i < fieldComponents.length; i++) {
			Instruction cmp = fieldComponents[i];
			iu = iu + " " + staticIdentifierValue(cmp, bindingEnvironment).toString();
		}
		// insertConstant loads an existing constant and returns true. Otherwise the construction
		// is generated into a separate builder and registered under iu.
		Type itype = getImplementationType(helper);
		if(!helper.insertConstant(iu, itype, ilb)) {
			InstructionListBuilder gilb = helper.startConstantGeneration();
			// The static initialiser computes the components afresh: on a branch whose states for
			// them are new, so it reads no register of the method and the method's states stay as
			// they were.
			CodeGenerationTracker branch = tracker.cloneBranch();
			for (int i = 0; i < fieldComponents.length; i++) {
				if (fieldComponents[i] instanceof IdentifierInstruction && ((IdentifierInstruction) fieldComponents[i]).getBinding(bindingEnvironment).getLet() != null) {
					com.ibm.xylem.IBinding b = ((IdentifierInstruction) fieldComponents[i]).getBinding(bindingEnvironment);
					branch.registerBinding(b, new com.ibm.xylem.codegen.ConventionalGenerationState(b, b.getLet().getValue(), -1));
				}
			}
			generateConstructorConstructionCode_(helper, branch, constructor, fieldComponents, type, gilb);
			helper.finishConstantGeneration(iu, itype, ilb);
		}
	}

	/**
	 * This follows identifiers through their let bindings until a non-identifier instruction is
	 * reached.
	 */
	private Instruction staticIdentifierValue(Instruction instruction, BindingEnvironment bindingEnvironment)
	{
		if ( instruction instanceof IdentifierInstruction )
		{
			// follow the identifier to the value of its let binding.
			return staticIdentifierValue(((IdentifierInstruction)instruction).getBinding(bindingEnvironment).getLet().getValue(), bindingEnvironment);
		} else {
			return instruction;
		}
	}



	/**
	 * Write the object to a file.
	 * @param wofh The generator for writing the object to a file.
	 */
	public void write(WriteObjectFileHelper wofh) throws IOException
	{
		// The format is: name, constructor count, then per constructor its name and parameter
		// binding set. read() must consume the same fields in the same order.
		wofh.writeString(getName());
		int constructorCount = m_constructors.length;
		wofh.writeInt(constructorCount);
		for ( int i = 0; i < constructorCount; i++ )
		{
			Constructor c = m_constructors[i];
			wofh.writeString(c.getName());
			wofh.writeTypeSpecificBindingSet(c.m_parameters);
		}
	}

	/**
	 * Read the object from a file.
	 * @param rofh The generator for reading the object from a file.
	 */
	public void read(ReadObjectFileHelper rofh) throws Exception
	{
		// Comments, m_alwaysObjectless and m_pooled are not in the format, so a read instance
		// keeps their defaults.
		setName(rofh.readString());
		int constructorCount = rofh.readInt();
		m_constructors = new Constructor[constructorCount];
		for ( int i = 0; i < constructorCount; i++ )
		{
			String name = rofh.readString();
			Binding[] parameters = rofh.readTypeSpecificBindingSet();
			m_constructors[i] = new Constructor(name, parameters);
			// Each constructor needs its back link to this type.
			m_constructors[i].m_adt = this;
		}
	}

	static final String s_objectlessDot = "_";
	protected List             m_comment = new ArrayList();
	
	/**
	 * if this is true, then all instances of the constructor will be split
	 * not only in the "let expressions", but also in the "call sites".
	 */
	 protected boolean 					m_alwaysObjectless = false;
	 
	 /**
	  * Stores whether the ADT is pooled.
	  */
	 protected boolean					m_pooled = false;

	/**
	 * Convenience static.
	 */
	private static final Type             s_oneIntParamType[] = new Type[] { Type.INT };

	/**
	 * In objectless mode one parameter per value becomes a flat list. For prefix p this is "final
	 * int p_m_type" followed by ", final <type> p_<field>" for every field of every constructor.
	 * generateParam must produce the arguments in the same order.
	 */
	public void generateParamSpec(StringBuffer sb, DataFlowCodeGenerationHelper helper, String prefix)
	{
		if(!m_alwaysObjectless) {
				super.generateParamSpec(sb, helper, prefix);
		} else {
			sb.append("final int " + prefix + "_" + "m_type");
			for ( int constructorIndex = 0; constructorIndex < m_constructors.length; constructorIndex++ )
			{
				Constructor c = m_constructors[constructorIndex];
				for ( int paramIndex = 0; paramIndex < c.m_parameters.length; paramIndex++ )
				{
					sb.append(", ");
					sb.append("final ");
					sb.append(c.m_parameters[paramIndex].getBindingType().getImplementationName(helper));
					sb.append(" ");
					sb.append(prefix);
					sb.append("_");
					sb.append(c.getConstructorQualifiedFieldName(paramIndex, helper));
				}
			}
		}
	}


	/**
	 * For a split value each field variable is copied as var_<field> = slot_<field>. The extant
	 * binding is skipped, and this skip rule must match appendHolderVariableDeclaration.
	 */
	public void appendHolderVariableAssignment(DataFlowCodeGenerationHelper helper, String var, String slot, boolean isSplit, Binding extant, CodeGenerationTracker tracker) {
		if(isSplit || m_alwaysObjectless) {
			for ( int constructorIndex = 0; constructorIndex < m_constructors.length; constructorIndex++ )
			{
				Constructor c = m_constructors[constructorIndex];
				Binding[] bindings = c.m_parameters;
				for ( int paramIndex = 0; paramIndex < bindings.length; paramIndex++ )
				{
					if(bindings[paramIndex] != extant) {
						String ending = "_" + c.getConstructorQualifiedFieldName(paramIndex, helper); 
						helper.append(var + ending + " = " + slot+ ending + ";\n");
					}
				}
			}
		} else {
			super.appendHolderVariableAssignment(helper, var, slot, isSplit, extant, tracker);
		}
	}

	/**
	 * One variable named var_<field> is declared per field, skipping the extant binding, in line
	 * with appendHolderVariableAssignment.
	 */
	public void appendHolderVariableDeclaration(DataFlowCodeGenerationHelper helper, String var, boolean isSplit, Binding extant, CodeGenerationTracker tracker) {
		if(isSplit || m_alwaysObjectless) {
			for ( int constructorIndex = 0; constructorIndex < m_constructors.length; constructorIndex++ )
			{
				Constructor c = m_constructors[constructorIndex];
				Binding[] bindings = c.m_parameters;
				for ( int paramIndex = 0; paramIndex < bindings.length; paramIndex++ )
				{
					if(bindings[paramIndex] != extant) {
						com.ibm.xylem.Type type = bindings[paramIndex].getBindingType().resolveType(bindings[paramIndex].getTypeEnvironment());
						helper.append(type.getImplementationName(helper) + " " + var + "_" + c.getConstructorQualifiedFieldName(paramIndex, helper) + ";\n");
					}
				}
			}
		} else {
			super.appendHolderVariableDeclaration(helper, var, isSplit, extant, tracker);
		}
	}
	
	
	/**
	 * The order must match generateParamSpec: p_m_type first, then every constructor's fields in
	 * declaration order.
	 */
	public void generateParam(StringBuffer sb, DataFlowCodeGenerationHelper helper, String prefix)
	{
		if(!m_alwaysObjectless) {
				super.generateParam(sb, helper, prefix);
		} else {
			sb.append(prefix + "_" + "m_type");
			for ( int constructorIndex = 0; constructorIndex < m_constructors.length; constructorIndex++ )
			{
				Constructor c = m_constructors[constructorIndex];
				for ( int paramIndex = 0; paramIndex < c.m_parameters.length; paramIndex++ )
				{
					sb.append(", ");
					sb.append(prefix);
					sb.append("_");
					sb.append(c.getConstructorQualifiedFieldName(paramIndex, gen(helper)));
				}
			}
		}
	}

	private static DataFlowCodeGenerationHelper gen(DataFlowCodeGenerationHelper helper)
	{
		return helper;
	}
	
	public void generateCode(FcgCodeGen gen)
	{
		final FcgClassReferenceType myType = gen.getClassReferenceType(getImplementationName(gen));
		FcgClassGeneration cgh = gen.makeClassGenerationHelper(myType, null);
		cgh.setAccessFlags(FcgAttrs.PUBLIC);
		cgh.addInstanceField(null, FcgType.INT, "m_type");
		for ( int constructorIndex = 0; constructorIndex < m_constructors.length; constructorIndex++ )
		{
			Constructor c = m_constructors[constructorIndex];
			
			for ( int paramIndex = 0; paramIndex < c.m_parameters.length; paramIndex++ )
			{
				cgh.addInstanceField(null, c.m_parameters[paramIndex].getBindingType().getFCGType(gen), 
						c.getConstructorQualifiedFieldName(paramIndex, gen));
			}
		}
		FcgInstructionList il = cgh.newInstructionList();

		// constructor taking only the type code
		FcgClassReferenceType baseForType = gen.getClassReferenceType(getImplementationName(gen));
		FcgMethodGen fmg = cgh.newConstructorGen(FcgAttrs.PUBLIC, 
			baseForType, il);
		FcgVariable param = fmg.addParameter(FcgAttrs.NONE, FcgType.INT, "type");
		il.beginMethod(fmg);
		il.loadThis();
		il.loadVar(param);
		il.storeInstanceField(baseForType, "m_type", FcgType.INT);
		il.endMethod();
		fmg.done();

		// with a single constructor of several fields, also add a constructor taking all field values.
		if ( (m_constructors.length == 1) && (m_constructors[0].m_parameters.length > 1) )
		{
			il = cgh.newInstructionList();
			Constructor c = m_constructors[0];
				FcgType[] paramTypes = getParmTypes(c, gen);
				String[] paramNames = getParmNames(c, gen);
				FcgClassReferenceType classType = gen.getClassReferenceType(getImplementationName(gen));
				fmg = cgh.newConstructorGen(FcgAttrs.PUBLIC, 
					classType, il);
				FcgVariable[] locals = new FcgVariable[paramNames.length];
				for(int i = 0; i < paramNames.length; i++) {
					locals[i] = fmg.addParameter(FcgAttrs.NONE, paramTypes[i], paramNames[i]);
				}
				il.beginMethod(fmg);
				// m_type = 0
				il.loadThis();
				il.loadLiteral(0);
				il.storeInstanceField(myType, "m_type", FcgType.INT);
				for ( int i = 0; i < c.m_parameters.length; i++ )
				{
					il.loadThis();
					il.loadVar(locals[i]);
					il.storeInstanceField(classType, 
							c.getConstructorQualifiedFieldName(i, gen), 
							paramTypes[i]);
				}
				il.endMethod();
				fmg.done();
		}
		generateToString(gen, cgh, myType);
		gen.completeClassGeneration(cgh);
	}

	/**
	 * FCG: toString() giving the value as the interpreter prints it (AbstractDataObject): "(Name "
	 * then each field's text and a space, then ")", e.g. (Pair (stream int 1 2) 2 ).
	 */
	private void generateToString(FcgCodeGen gen, FcgClassGeneration cgh, FcgClassReferenceType myType)
	{
		FcgInstructionList il = cgh.newInstructionList();
		FcgMethodGen method = cgh.newMethodGen(FcgAttrs.PUBLIC, FcgType.STRING, "toString", myType, il);
		FcgClassReferenceType sbType = gen.getClassReferenceType("java.lang.StringBuilder");
		il.beginMethod(method);
		il.createObjectExpr(sbType, 0);
		FcgVariable sb = il.defineVar(FcgAttrs.FINAL, sbType, "__sb", true);
		il.loadThis();
		il.loadInstanceField(myType, "m_type", FcgType.INT);
		il.beginSwitchStmt();
		for (int constructorIndex = 0; constructorIndex < m_constructors.length; constructorIndex++)
		{
			Constructor c = m_constructors[constructorIndex];
			il.beginSwitchCaseBlock(constructorIndex);
			appendToString(il, sb, sbType, "(" + c.getName() + " ");
			for (int i = 0; i < c.m_parameters.length; i++)
			{
				com.ibm.xylem.Type fieldType = c.m_parameters[i].getBindingType();
				il.loadThis();
				il.loadInstanceField(myType, c.getConstructorQualifiedFieldName(i, gen), fieldType.getFCGType(gen));
				FcgVariable value = il.defineVar(FcgAttrs.FINAL, fieldType.getFCGType(gen), "__v" + i, true);
				appendValueText(gen, il, sb, sbType, fieldType, value);
				appendToString(il, sb, sbType, " ");
			}
			appendToString(il, sb, sbType, ")");
			il.endSwitchCaseBlock();
		}
		il.endSwitchStatement();
		il.loadVar(sb);
		il.invokeInstanceMethod(sbType, "toString", FcgType.STRING, 0);
		il.returnInstruction(FcgType.STRING);
		il.endMethod();
	}

	/**
	 * The text of a value by its type: (tag t v), a char stream in double quotes,
	 * (stream elementType e ...), (lambda@type), else the value itself.
	 */
	private static void appendValueText(FcgCodeGen gen, FcgInstructionList il, FcgVariable sb, FcgClassReferenceType sbType,
			com.ibm.xylem.Type type, FcgVariable value)
	{
		if (type instanceof TagType)
		{
			appendToString(il, sb, sbType, "(tag " + ((TagType) type).getTag() + " ");
			appendValueText(gen, il, sb, sbType, ((TagType) type).getElementType(), value);
			appendToString(il, sb, sbType, ")");
		}
		else if (type.equals(CharType.s_charType.getStreamType()))
		{
			appendToString(il, sb, sbType, "\"");
			il.loadVar(sb);
			il.loadVar(value);
			il.convertExpr(FcgType.CHAR_ARRAY, FcgType.STRING);
			il.invokeInstanceMethodStmt(sbType, "append", sbType, 1);
			appendToString(il, sb, sbType, "\"");
		}
		else if (type instanceof StreamType)
		{
			com.ibm.xylem.Type elementType = ((StreamType) type).getElementType();
			appendToString(il, sb, sbType, "(stream " + elementType);
			il.loadLiteral(0);
			FcgVariable index = il.defineVar(FcgAttrs.NONE, FcgType.INT, value.getName() + "_i", true);
			il.loadVar(index);
			il.loadVar(value);
			il.arrayLengthExpr();
			il.binaryOperationExpr(FcgInstructionList.OP_COMPARE_LT);
			il.preIncrementAndLoadLocalVariable(index);
			il.beginConditionalLoop(null, 2);
			appendToString(il, sb, sbType, " ");
			il.loadVar(value);
			il.loadVar(index);
			il.loadArrayElement(elementType.getFCGType(gen));
			FcgVariable element = il.defineVar(FcgAttrs.FINAL, elementType.getFCGType(gen), value.getName() + "_e", true);
			appendValueText(gen, il, sb, sbType, elementType, element);
			il.endConditionalLoop();
			appendToString(il, sb, sbType, ")");
		}
		else if (type instanceof LambdaType)
		{
			appendToString(il, sb, sbType, "(lambda@" + ((LambdaType) type).prettyPrint() + ")");
		}
		else
		{
			il.loadVar(sb);
			il.loadVar(value);
			il.invokeInstanceMethodStmt(sbType, "append", sbType, 1);
		}
	}

	private static void appendToString(FcgInstructionList il, FcgVariable sb, FcgClassReferenceType sbType, String text)
	{
		il.loadVar(sb);
		il.loadLiteral(text);
		il.invokeInstanceMethodStmt(sbType, "append", sbType, 1);
	}

	private static FcgType[] getParmTypes(Constructor c, FcgCodeGen gen)
	{
		FcgType[] result = new FcgType[c.m_parameters.length];
		for(int i = 0; i < result.length; i++) {
			result[i] = c.m_parameters[i].getBindingType().getFCGType(gen);
		} 
		return result;
	}

	private static String[] getParmNames(Constructor c, FcgCodeGen gen)
	{
		String[] result = new String[c.m_parameters.length];
		for(int i = 0; i < result.length; i++) {
			result[i] = c.getConstructorQualifiedFieldName(i, gen);
		} 
		return result;
	}


	/**
	 * Generates the FCG code necessary to deconstruct this type
	 * to access one of its (deconstructable) constructors that
	 * contained one or more fields.
	 * This code is generated within a "deconstruction" instruction.
	 * @return The code generation tracker
	 */
	public CodeGenerationTracker generateConstructorDeconstructionCode(FcgCodeGen gen, FcgVariable valueName, CodeGenerationTracker tracker, Binding[] bindings, Constructor constructor, Instruction value, Binding deconstructedBinding, FcgInstructionList ilist)
	{
		boolean[] selector = new boolean[constructor.m_parameters.length];
		for(int i = 0; i < selector.length; i++)
			selector[i] = true;
		return generateConstructorDeconstructionCodeForSome(gen, ilist, valueName, tracker, bindings, constructor, value, deconstructedBinding, selector);
	}

	/**
	 * Generates the FCG code that extracts the type code of a value.
	 * @return The variable holding the type code
	 */
	public FcgVariable generateConstructorTypeDeconstructionCode(FcgCodeGen gen, FcgVariable valueName, FcgInstructionList il)
	{
		// In objectless mode the type code is read from the variable valueName_m_type rather than
		// from a field.
		if(m_alwaysObjectless) {
			il.loadVar(valueName.getName() + "_" + "m_type");
		} else {
			FcgClassReferenceType cty = (FcgClassReferenceType)il.loadVar(valueName);
			il.loadInstanceField(cty, "m_type", FcgType.INT);
		}	
		// The type code is stored in a new final int variable and reloaded, so it is both on the
		// stack and held in that variable.
		FcgVariable var = il.defineVar(FcgAttrs.FINAL, FcgType.INT, gen.generateNewLocalVariableName(), true); 
		il.loadVar(var);
		return var;
	}

	/**
	 * Generates the FCG code necessary to deconstruct this type
	 * to access one of its (deconstructable) constructors that
	 * contained one or more fields. The "fields" are selected
	 * for extraction by the boolean array.
	 * This code is generated within a "deconstruction" instruction.
	 * @return The code generation tracker
	 */
	public CodeGenerationTracker generateConstructorDeconstructionCodeForSome(FcgCodeGen gen, FcgInstructionList filist, FcgVariable valueName, CodeGenerationTracker tracker, Binding[] bindings, Constructor constructor, Instruction value, Binding deconstructedBinding, boolean[] selector)
	{
		CodeGenerationTracker myTracker = tracker.cloneBranch();
		boolean objectless = m_alwaysObjectless || ((value != null) && tracker.isADTBindingGeneratedObjectless(value));
		// j advances only for selected fields, as in the other ForSome variants. bindings has one
		// entry per true entry in selector.
		int j = 0;
		for ( int i = 0; i < constructor.m_parameters.length; i++ )
		{
			if(selector[i]) 
			{
				String name = gen.generateNewLocalVariableName(Binding.generateVariableName(bindings[j], gen));
				if(objectless && (constructor.m_parameters[i] == deconstructedBinding)) {
					myTracker.registerExtantBinding(bindings[j], name); // point to the 'normal' expression.
				} else {
					com.ibm.xylem.Type fieldType = constructor.m_parameters[i].getBindingType();			
					fieldType = fieldType.resolveType(constructor.m_parameters[i].getTypeEnvironment());
					// Each extracted field gets its own instruction list. copyEnvironment gives
					// that list the current variables so valueName can be loaded in it.
					FcgInstructionList myList = gen.getCurrentFcgClassGen().newInstructionList();
					filist.copyEnvironment(myList);
					FcgType myType;
					if(objectless) {
					    myList.loadVar(valueName.getName() + 
					    		s_objectlessDot +
					    		constructor.getConstructorQualifiedFieldName(i, gen)
							);
					    myType = myList.loadVar(myList.defineVar(FcgAttrs.FINAL, fieldType.getFCGType(gen), name, true));
					} else {
						String fieldName = constructor.getConstructorQualifiedFieldName(i, gen);
						myList.loadInstanceField((FcgClassReferenceType)myList.loadVar(valueName), fieldName, fieldType.getFCGType(gen));
					    myType = myList.loadVar(myList.defineVar(FcgAttrs.FINAL, fieldType.getFCGType(gen), name, true));
					}
					// Now register the extracted binding with instructions
					// to load it.
					myTracker.registerBinding(bindings[j], new LazyAdditionGenerationState(
							bindings[j], myType, myList));
				}
				j++;
			}
		}
		return myTracker;
	}
}
