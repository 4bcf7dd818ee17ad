package com.ibm.xylem.instructions;

import org.apache.bcel.generic.InstructionHandle;
import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.Function;
import com.ibm.xylem.IDebuggerInterceptor;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.PrettyPrinter;
import com.ibm.xylem.ReadObjectFileHelper;
import com.ibm.xylem.ReductionHelper;
import com.ibm.xylem.Type;
import com.ibm.xylem.TypeCheckException;
import com.ibm.xylem.TypeEnvironment;
import com.ibm.xylem.WriteObjectFileHelper;
import com.ibm.xylem.codegen.CodeGenerationOptimizationStyle;
import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.IStreamOptimizationInstruction;
import com.ibm.xylem.codegen.StreamOptimizationStyle;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.codegen.fcg.iface.FcgCodeGen;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgAttrs;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgInstructionList;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgVariable;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.interpreter.IStream;
import com.ibm.xylem.interpreter.ListStream;
import com.ibm.xylem.types.IntType;
import com.ibm.xylem.types.StreamType;
import com.ibm.xylem.types.TypeVariable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

/**
 *
 *         Instruction for getting a substream. It takes a stream, a start
 *         index, and optionally a length.
 *
 */
public class SubstreamInstruction extends Instruction implements IStreamOptimizationInstruction {

	/**
	 * Source stream. A substream has the same stream type as its source, so typeCheck returns this
	 * operand's type.
	 */
	protected Instruction m_source;
	protected Instruction m_start;
	/**
	 * Number of elements to take. Null means everything from the start position to the end of the
	 * source.
	 */
	protected Instruction m_length;
	protected boolean m_zeroBased;  // false: the start position is 1-based

	/**
	 * No-args constructor used for reading object files.
	 */
	public SubstreamInstruction() {
	}

	public SubstreamInstruction(
		Instruction source,
		Instruction start,
		Instruction length,
		boolean zeroBased
	) {
		m_source = source;
		m_start = start;
		m_length = length;
		m_zeroBased = zeroBased;
	}

	public int getChildInstructionCount() {
		// Source and start are always present. The length operand adds a third child only when it
		// is set.
		return (m_length == null) ? 2 : 3;
	}

	/**
	 * When a length is present it is child 0, which moves source and start to 1 and 2. Otherwise
	 * source is 0 and start is 1. setChildInstruction must use the same numbering.
	 */
	public Instruction getChildInstruction(int i) {
		if (m_length != null) {
			if (i == 0) {
				return m_length;
			} else {
				--i;
			}
		}
		switch (i) {
		case 0 : return m_source;
		case 1 : return m_start;
		default : return null;
		}
	}

	/**
	 * Uses the same numbering as getChildInstruction. An index past the last child is ignored.
	 */
	public void setChildInstruction(int i, Instruction inst) {
		if (m_length != null) {
			if (i == 0) {
				m_length = inst;
				return;
			} else {
				--i;
			}
		}
		switch (i) {
		case 0 : m_source = inst; break;
		case 1 : m_start = inst; break;
		default: break;
		}
	}

    public Instruction cloneWithoutTypeInformation() {
        return new SubstreamInstruction(m_source.cloneWithoutTypeInformation(),
                                        m_start.cloneWithoutTypeInformation(),
                                        m_length == null ? null : m_length.cloneWithoutTypeInformation(),
                                        m_zeroBased);
    }

	/* @inheritDoc@ */
	public Instruction cloneShallow() {
		// The new instruction shares these child instructions rather than cloning them.
		return new SubstreamInstruction(m_source,
										m_start,
										m_length == null ? null : m_length,
										m_zeroBased);
	}

    /* @inheritDoc@ */
    public Type typeCheck(TypeEnvironment typeEnvironment, BindingEnvironment bindingEnvironment, LinkedList prematurelyTypeCheckedInstructions) throws TypeCheckException {
        super.doDefaultTypeCheck(typeEnvironment, bindingEnvironment, prematurelyTypeCheckedInstructions);
        
        IntType intType = IntType.s_intType;

        // The length, like the start, must unify with int.
        if (m_length != null) {
            typeEnvironment.unify(m_length.typeCheck(typeEnvironment, bindingEnvironment, prematurelyTypeCheckedInstructions),
                                  intType,
                                  this);
        }
        TypeVariable tv = new TypeVariable();
        // The source's type is cached and returned unchanged as this instruction's type.
        Type sourceType = setCachedType(m_source.typeCheck(typeEnvironment, bindingEnvironment, prematurelyTypeCheckedInstructions));
        
        // this should generate an exception if sourceType isn't a StreamType, which it
        // must be to call substream on it.
        typeEnvironment.unify(sourceType,
                              tv.getStreamType(),
                              this);
        typeEnvironment.unify(m_start.typeCheck(typeEnvironment, bindingEnvironment, prematurelyTypeCheckedInstructions),
                              intType,
                              this);
        return sourceType;
    }

    /* @inheritDoc@ */
    public Type getType(TypeEnvironment typeEnvironment, BindingEnvironment bindingEnvironment) {
        return m_source.getType(typeEnvironment, bindingEnvironment);
    }

	/* @inheritDoc@ */
	public String generateCodeBasedOnDataFlow(
		DataFlowCodeGenerationHelper helper,
		CodeGenerationTracker gen,
		String debugInfo,
		boolean hasLocalVariableContainingResult
	) {
		// Generate code for the source stream, then get its type
		String streamVar = gen.generateConventionally(m_source, helper);
		StreamType sourceType  = (StreamType) gen.resolveType(m_source);

		// Convert a 1-based start position to a zero-based one.
		String startPositionVar = "(" + gen.generateConventionally(m_start, helper) + (m_zeroBased ? ")" : " - 1)");
		// The start expression is pasted in as text, so without a length it appears both as the
		// copy offset and inside the count. Example: a 1-based start of 3 over a 10-element array
		// gives offset (3 - 1) = 2 and count 10 - 2 = 8.
		String endVar;
		if (null == m_length) {
			endVar = streamVar + ".length - " + startPositionVar;
		} else {
			// With a length, endVar holds the number of elements to copy, not an end index.
			endVar = gen.generateConventionally(m_length, helper);
		}

		// Create an array of proper size, using the element type to disambiguate
		String resultVar = helper.generateNewLocalVariableName(debugInfo);
		// The new array is exactly count elements long, and the copy below fills it from index 0.
		helper.appendAssignment(resultVar,
								sourceType,
								StreamType.newArray(sourceType.getElementType().getImplementationName(helper), endVar),
								gen);

		// Copy elements into result
		helper.append("System.arraycopy(");
		// System.arraycopy throws IndexOutOfBoundsException if the offset or count is negative or
		// the range runs past the end of the source.
		helper.append(streamVar);
		helper.append(", ");
		helper.append(startPositionVar);
		helper.append(", ");
		helper.append(resultVar);
		helper.append(", 0, ");
		helper.append(endVar);
		helper.append(");\n");

		// The result is a new array holding copies of the selected elements.
		return resultVar;
	}

    /* @inheritDoc@ */
    public FcgType generateCode(
        FcgCodeGen fcgGen,
        CodeGenerationTracker gen,
        String debugInfo,
        boolean hasLocalVariableContainingResult,
        FcgInstructionList instrList
    ) {
        // Get the element type of the source stream, then generate code for the stream
        FcgType outputStreamType = ((StreamType) gen.resolveType(m_source)).getElementType().getFCGType(fcgGen);

        // The source value is stored in a final local so it can be loaded again, for its length
        // and as the copy source.
        String streamVar = fcgGen.generateNewLocalVariableName();
        FcgType streamType = gen.generateConventionally(m_source, fcgGen, instrList);
        FcgVariable streamVariable = instrList.defineVar(
            FcgAttrs.FINAL,
            streamType,
            streamVar,
            true
        );

        // Declare the result array variable
        String resultVar = fcgGen.generateNewLocalVariableName();
        // The result is a one-dimensional array of the source's element type.
        FcgType primArrayType = fcgGen.getArrayType(
            outputStreamType,
            1
        );
        // Declared here, but assigned only after the element count is known.
        FcgVariable resultVariable = instrList.defineVar(
            null,
            primArrayType,
            resultVar,
            false
        );

        // Convert a 1-based start position to a zero-based one.
        String startPositionVar = fcgGen.generateNewLocalVariableName();
        FcgType srcStartType = gen.generateConventionally(m_start, fcgGen, instrList);
        // Subtracts one from the start value still on the stack, before it is stored.
        if (!m_zeroBased) {
            instrList.loadLiteral(1);
            instrList.binaryOperationExpr(FcgInstructionList.OP_SUBTRACT);
        }

        // store the start position
        instrList.defineVar(
            null,
            srcStartType,
            startPositionVar,
            true
        );

        String numElementsVar = fcgGen.generateNewLocalVariableName();
        // Without a length, the count is the source length minus the zero-based start.
        if (null == m_length) {
                // Push stream's length to stack
            instrList.loadVar(streamVariable);
            instrList.unaryOperationExpr(FcgInstructionList.OP_UNARY_LENGTH);

            // start position
            instrList.loadVar(startPositionVar, FcgType.INT);

            // stream length - start position ..
            instrList.binaryOperationExpr(FcgInstructionList.OP_SUBTRACT);

            // above operations leave the result on the stack,
            //  now we save it to a local variable holding the number of elements
            instrList.defineVar(
                null,
                FcgType.INT,
                numElementsVar,
                true
            );
        } else {
            // With a length, the length operand's value is stored as the count as it is.
            FcgType lengthType = gen.generateConventionally(m_length, fcgGen, instrList);

            // store the length
            instrList.defineVar(
                null,
                lengthType,
                numElementsVar,
                true
            );
        }

        // resultVar = new array of numElementsVar elements
        instrList.loadVar(numElementsVar, FcgType.INT);
        instrList.createArrayExpr(outputStreamType, false); // substream input is a stream, output is an array.
        instrList.storeVarStmt(resultVariable);

        // streamElemCopyStmt expects the stack to consist of:
        // <src> <srcOffset> <dest> <destOffset> <numElems>
        instrList.loadVar(streamVariable);
        instrList.loadVar(startPositionVar, srcStartType);
        instrList.loadVar(resultVariable);
        instrList.loadLiteral(0);
        instrList.loadVar(numElementsVar, FcgType.INT);

        // Consumes the five values pushed above. The result array is then loaded again as this
        // instruction's value.
        instrList.streamElemCopyStmt();

        instrList.loadVar(resultVariable);
        return primArrayType;
    }
    
    /* @inheritDoc@ */
    public void generateCode(BCELCodeGenerationHelper codeGenHelper,
                             CodeGenerationTracker codeGenTracker,
                             String debugInfo,
                             InstructionHandle parentInstructionHandle,
                             InstructionListBuilder instructionList) {
        // Copies the selected range of the source array into a new array
        // using System.arraycopy, leaving the new array on the stack.

        StreamType streamType  = (StreamType)codeGenTracker.resolveType(m_source);
        // Both operands go into registers because each is read more than once below.
        int streamRegister = codeGenTracker.generateConventionallyIntoRegister(m_source, codeGenHelper, instructionList);
        int startPositionRegister = codeGenTracker.generateConventionallyIntoRegister(m_start,
                                                                                      codeGenHelper,
                                                                                      instructionList);
        
        // substream is 1-based (by default)
        if (!m_zeroBased) {
            // Decrements the register in place, so every later load sees the zero-based start.
            instructionList.appendLocalDecrement(startPositionRegister);
        }
        
        int resultArrayLengthRegister;
        if (null == m_length) {
            instructionList.appendALoad(streamRegister);
            instructionList.appendArrayLength();
            instructionList.appendILoad(startPositionRegister);
            instructionList.appendISub();

            // Store the number of elements, so that we can use this down below
            resultArrayLengthRegister = codeGenTracker.allocateRegister();
            // The count is read twice, for the array size and for the copy, so it is kept in a
            // register.
            instructionList.appendIStore(resultArrayLengthRegister);
        } else {
            resultArrayLengthRegister = codeGenTracker.generateConventionallyIntoRegister(m_length,
                                                                                          codeGenHelper,
                                                                                          instructionList);
        }
                 
        // Create an array of the result length with the correct element type
        instructionList.appendILoad(resultArrayLengthRegister);
        instructionList.appendNewArray(streamType.getElementType());

        // Duplicate it on stack, and store it away in result
        int resultArrayRegister = codeGenTracker.allocateRegister();
        // System.arraycopy returns nothing, so the duplicate left on the stack is this
        // instruction's result once the copy is done.
        instructionList.appendDUP();
        instructionList.appendAStore(resultArrayRegister);

        // Copy the elements into the result
        instructionList.appendALoad(streamRegister);
        // System.arraycopy takes its arguments in this order: source, source offset, destination,
        // destination offset 0, count.
        instructionList.appendILoad(startPositionRegister);
        instructionList.appendALoad(resultArrayRegister);
        instructionList.appendConstant(0);
        instructionList.appendILoad(resultArrayLengthRegister);
        instructionList.appendSystemArrayCopy();
    }

    /* @inheritDoc@ */
    public void generateReducedForm(ReductionHelper reductionHelper,
                                    Instruction[] currentInstructionArray,
                                    BindingEnvironment bindingEnvironment) {
        // Each child is replaced by its reduced form. The optional length is reduced only when it
        // is present.
        m_source = reductionHelper.reduceToBasicInstruction(currentInstructionArray,
                                                        m_source,
                                                        bindingEnvironment);
        m_start = reductionHelper.reduceToBasicInstruction(currentInstructionArray,
                                                               m_start,
                                                               bindingEnvironment);
        if (m_length != null) {
            m_length = reductionHelper.reduceToBasicInstruction(currentInstructionArray,
                                                                   m_length,
                                                                   bindingEnvironment);
        }
        // This instruction itself, now holding reduced children, is the reduced form.
        currentInstructionArray[0] = this;
        m_bindingEnvironment = null;
    }

    /* @inheritDoc@ */
    public Object evaluate(Environment env, Function currentFunction, IDebuggerInterceptor interceptor, boolean generateInput) {
        if (null != interceptor) {
            interceptor.enter(this, env, currentFunction);
        }
        
        IStream source = (IStream)m_source.evaluate(env, currentFunction, interceptor, false);
        int start = ((Integer)m_start.evaluate(env, currentFunction, interceptor, false)).intValue();
        // Without a length this 0 is never read, because the loop tests m_length == null first.
        int length = m_length == null ? 0 : ((Integer)m_length.evaluate(env, currentFunction, interceptor, false)).intValue();
        ArrayList list = new ArrayList();
        
        // zero-based index of the first element to keep
        int offset = start - (m_zeroBased ? 0 : 1);
        int i = 0;
        // Walks the whole source, skipping elements before offset and keeping those from offset up
        // to offset + length. Example: a 1-based start of 2 and length 3 over [a, b, c, d, e]
        // gives offset 1 and keeps b, c, d. A range past the end just yields fewer elements. With
        // offset -1 and length 3, only the first two elements are kept.
        for (Iterator iter = source.iterator(); iter.hasNext();) {
            Object object = iter.next();
            if (i < offset) {
                ++i;
                continue;
            } else if (m_length == null || i < offset + length) {
                list.add(object);
            }
            ++i;
        }
        // Returns a new ListStream. The source stream is only iterated, never modified here.
        return Debugger.leave(interceptor, this, env, currentFunction, new ListStream(list));
    }
            
	/* @inheritDoc@ */
	public String innerToString() {
		// The -1 suffix marks the 1-based form in printed output.
		return m_zeroBased ? "substream" : "substream-1";
	}

    protected boolean supportsCodeGenerationOptimizationInternal(CodeGenerationOptimizationStyle optimization,
                                                                 TypeEnvironment typeEnvironment,
                                                                 BindingEnvironment bindingEnvironment) {
        // Every stream optimization style is accepted, so the stream-optimized generators below
        // can always be chosen.
        if (optimization instanceof StreamOptimizationStyle) {
            return true;
        } else {
            return super.supportsCodeGenerationOptimizationInternal(optimization,
                                                                    typeEnvironment,
                                                                    bindingEnvironment);
        }
    }

    /* @inheritDoc@ */
    public void generateCodeWithStreamOptimization(DataFlowCodeGenerationHelper codeGenHelper,
                                                   String debugInfo,
                                                   CodeGenerationTracker codeGenTracker,
                                                   boolean isFinal) {
        // Generate code for the source stream, then get its type
        String streamVar = codeGenTracker.generateConventionally(m_source, codeGenHelper);
        StreamType streamType  = (StreamType) codeGenTracker.resolveType(m_source);

        // Convert a 1-based start position to a zero-based one.
        String startPositionVar = "(" + codeGenTracker.generateConventionally(m_start, codeGenHelper) + (m_zeroBased ? ")" : " - 1)");
        // Uses the same offset and count expressions as generateCodeBasedOnDataFlow.
        String endVar;
        if (null == m_length) {
            endVar = streamVar + ".length - " + startPositionVar;
        } else {
            endVar = codeGenTracker.generateConventionally(m_length, codeGenHelper);
        }
        // Instead of building a new array, the selected range is appended to the stream being
        // built.
        StreamType.generateAddMultipleElementsToStream(codeGenHelper,
                                                       debugInfo,
                                                       streamType,
                                                       streamVar,
                                                       endVar,
                                                       startPositionVar,
                                                       -1);
    }

    /* @inheritDoc@ */
    public void generateCodeWithStreamOptimization(BCELCodeGenerationHelper codeGenHelper,
                                                   InstructionListBuilder instructionList,
                                                   int[] stdInFileHandles,
                                                   CodeGenerationTracker codeGenTracker,
                                                   InstructionHandle parentInstructionHandle) {
        StreamType streamType  = (StreamType)codeGenTracker.resolveType(m_source);
        // Same register setup as the plain BCEL generator. Only the final step differs.
        int streamRegister = codeGenTracker.generateConventionallyIntoRegister(m_source, codeGenHelper, instructionList);
        int startPositionRegister = codeGenTracker.generateConventionallyIntoRegister(m_start,
                                                                                      codeGenHelper,
                                                                                      instructionList);
        
        // substream is 1-based (by default)
        if (!m_zeroBased) {
            // The decrement is done in place, so the register passed on below holds the zero-based
            // start.
            instructionList.appendLocalDecrement(startPositionRegister);
        }
        
        int resultArrayLengthRegister;
        if (null == m_length) {
            instructionList.appendALoad(streamRegister);
            instructionList.appendArrayLength();
            instructionList.appendILoad(startPositionRegister);
            instructionList.appendISub();

            // Store the number of elements, so that we can use this down below
            resultArrayLengthRegister = codeGenTracker.allocateRegister();
            instructionList.appendIStore(resultArrayLengthRegister);
        } else {
            resultArrayLengthRegister = codeGenTracker.generateConventionallyIntoRegister(m_length,
                                                                                          codeGenHelper,
                                                                                          instructionList);
        }
        
        // Appends the selected range to the stream under construction rather than creating a
        // result array.
        StreamType.generateAddMultipleElementsToStream(codeGenHelper,
                                                       stdInFileHandles,
                                                       instructionList,
                                                       streamType,
                                                       codeGenTracker,
                                                       streamRegister,
                                                       startPositionRegister,
                                                       resultArrayLengthRegister,
                                                       -1);
    }

    /* @inheritDoc@ */
    public void generateCodeWithStreamOptimization(FcgCodeGen fcgGen,
                                                   FcgInstructionList instructionList,
                                                   String debugInfo,
                                                   final StreamType topStreamType,
                                                   CodeGenerationTracker codeGenTracker,
                                                   boolean isFinal) {
        FcgVariable streamTempVar = null;
        FcgVariable locTempVar = null;

        // The source value stays on the stack. It is the first of the three values (stream, start,
        // count) consumed at the end.
        codeGenTracker.generateConventionally(m_source, fcgGen, instructionList);

        // Without a length, the count needs the stream and the start again. Each is saved to a
        // temporary and pushed back, so the stack order is kept.
        if (null == m_length) {
            // save the stream's value as a temp variable so that we can push it several times on he stack
            //  to be used when calling (.length) etc.
            {
                streamTempVar = fcgGen.appendAssignment(debugInfo + "_temp", topStreamType.getFCGType(fcgGen), codeGenTracker, instructionList);

                // now load that saved value back to stack, presuming we'll next be using it for calling (.length)
                instructionList.loadVar(streamTempVar);
            }
        }

        // Convert a 1-based start position to a zero-based one.
        codeGenTracker.generateConventionally(m_start, fcgGen, instructionList);

        // Subtracts one from the start value on the stack, before it is saved or consumed.
        if (!m_zeroBased) {
            instructionList.loadLiteral(1);
            instructionList.binaryOperationExpr(FcgInstructionList.OP_SUBTRACT);
        }

        if (null == m_length) {
            // save the start position value as a temp variable so that we can push it on he stack again and again
            // to be used when calling (.length) but also to be subtracted from the result.
            {
                locTempVar = fcgGen.appendAssignment(debugInfo + "_tempStart", FcgType.INT, codeGenTracker, instructionList);

                // now load that saved value back to stack, presuming we'll next be using it for calling (.length)
                instructionList.loadVar(locTempVar);
            }
        }

        // Either way, the stack now ends with the count: the length operand, or the stream length
        // minus the start.
        if(null != m_length) {
            codeGenTracker.generateConventionally(m_length, fcgGen, instructionList);
        } else {
            // Push stream's length to stack
            instructionList.loadVar(streamTempVar);
            instructionList.arrayLengthExpr();
            instructionList.loadVar(locTempVar);
            instructionList.binaryOperationExpr(FcgInstructionList.OP_SUBTRACT);
        }

        // advance the stream's append-ptr
        StreamType.generateAddMultipleElementsToStream(fcgGen, instructionList, debugInfo, topStreamType, false);
    }
    
    /**
     * Read.
     *
     * @param rs the rs
     *
     * @throws Exception the exception
     */
    public void read(ReadObjectFileHelper rs, BindingEnvironment be) throws Exception {
        // Read order must match write: source, start, a flag for the length, the length if
        // flagged, then m_zeroBased.
        m_source = rs.readInstruction(be);
        m_start = rs.readInstruction(be);
        if (rs.readBoolean()) {
            m_length = rs.readInstruction(be);
        }
        m_zeroBased = rs.readBoolean();
    }
    
    /**
     * Write.
     *
     * @param rs the rs
     *
     * @throws IOException the exception
     */
    public void write(WriteObjectFileHelper rs) throws IOException {
        rs.writeInstruction(m_source);
        rs.writeInstruction(m_start);
        // A presence flag comes before the optional length, so read knows whether to expect one.
        rs.writeBoolean(m_length != null);
        if (m_length != null) {
            rs.writeInstruction(m_length);
        }
        rs.writeBoolean(m_zeroBased);
    }
        
    /* @inheritDoc@ */
    public void toString(PrettyPrinter p, int i) {
        p.printFormOpen(innerToString(), i);
        m_source.toString(p, i+1);
        m_start.toString(p, i+1);
        // Printed in source, start, length order, unlike the child numbering where length comes
        // first.
        if (m_length != null) {
            m_length.toString(p, i+1);
        }
        p.printFormClose(i);
    }

}
