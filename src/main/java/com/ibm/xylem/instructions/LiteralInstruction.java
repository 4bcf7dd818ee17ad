/*
 * Wraps one constant value and its type as an instruction in the language's tree, and turns that
 * constant into every output form the instruction base class asks for. The forms are Java or C++
 * source text, BCEL bytecode, code from the final code generator, pretty-printed text, interpreter
 * results, object-file records and switch-case labels. Static factories build literals for each
 * primitive kind, for typed nulls and from numeric source strings. The nested KnownValue class
 * holds a constant scalar or array for value comparison. Cloning and reduction return the same
 * instance, so one literal object may sit at several places in a tree.
 */
package com.ibm.xylem.instructions;

import org.apache.bcel.generic.InstructionHandle;
import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.Function;
import com.ibm.xylem.IDebuggerInterceptor;
import com.ibm.xylem.IMatchDestructable;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.PrettyPrinter;
import com.ibm.xylem.ReadObjectFileHelper;
import com.ibm.xylem.ReductionHelper;
import com.ibm.xylem.Type;
import com.ibm.xylem.TypeCheckException;
import com.ibm.xylem.TypeEnvironment;
import com.ibm.xylem.WriteObjectFileHelper;
import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.codegen.fcg.FinalCodeGenerator;
import com.ibm.xylem.codegen.fcg.iface.FcgCodeGen;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgInstructionList;
import com.ibm.xylem.codegen.fcg.ifacecore.FcgType;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.types.BooleanType;
import com.ibm.xylem.types.CharType;
import com.ibm.xylem.types.DecimalType;
import com.ibm.xylem.types.DoubleType;
import com.ibm.xylem.types.FloatType;
import com.ibm.xylem.types.INumericalType;
import com.ibm.xylem.types.IPrimitiveType;
import com.ibm.xylem.types.IntType;
import com.ibm.xylem.types.LongType;
import com.ibm.xylem.types.NullableType;
import com.ibm.xylem.types.ShortType;
import com.ibm.xylem.types.UnitType;
import com.ibm.xylem.utils.XylemError;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.LinkedList;

/**
 * The pair (m_value, m_type) is the literal; m_value is null for the typed null and nullable
 * literals, and every code generator below switches on the value's runtime class or on the type.
 */
public final class LiteralInstruction extends Instruction implements IMatchDestructable {
    protected Object m_value;
    protected Type m_type;

    /**
     * Holds either one constant (m_literalValue) or an array of constants (m_literalArray), never
     * both, since each constructor clears both fields and then fills one.
     */
    public static class KnownValue {
        Object m_literalValue;
        Object[] m_literalArray;

        public KnownValue(Object value) {
            this.m_literalValue = null;
            this.m_literalArray = null;
            this.m_literalValue = value;
        }

        public KnownValue(LiteralInstruction expr) {
            this.m_literalValue = null;
            this.m_literalArray = null;
            this.m_literalValue = expr.getValue();
        }

        public KnownValue(Object[] value) {
            this.m_literalValue = null;
            this.m_literalArray = null;
            this.m_literalArray = value;
        }

        /**
         * Copies out the value of each literal in order, so the array form holds raw constants
         * rather than instructions.
         */
        public KnownValue(LiteralInstruction[] values) {
            this.m_literalValue = null;
            this.m_literalArray = null;
            this.m_literalArray = new Object[values.length];
            for (int i = 0; i < values.length; i++) {
                this.m_literalArray[i] = values[i].getValue();
            }
        }

        public boolean equals(Object o) {
            if (!(o instanceof KnownValue)) {
                return false;
            }
            KnownValue other = (KnownValue) o;
            // A non-null m_literalArray is taken to mean this is the array form. Elements are compared
            // with their own equals, in order.
            if (null != this.m_literalArray) {
                if (null == other.m_literalArray) {
                    return false;
                }
                if (this.m_literalArray.length != other.m_literalArray.length) {
                    return false;
                }
                for (int i = 0; i < this.m_literalArray.length; i++) {
                    if (!this.m_literalArray[i].equals(other.m_literalArray[i])) {
                        return false;
                    }
                }
                return true;
            } else if (null != other.m_literalArray) {
                return false;
            } else if (null == this.m_literalValue) {
                return null == other.m_literalValue;
            } else {
                return this.m_literalValue.equals(other.m_literalValue);
            }
        }

        /**
         * Gives text only for the array form when every element is a Character, e.g. ['a','b']
         * gives "ab"; an empty array gives "", and any other element or the scalar form gives
         * null.
         */
        public String getStringValue() {
            if (this.m_literalArray != null) {
                StringBuffer rtn = new StringBuffer();
                for (int i = 0; i < this.m_literalArray.length; i++) {
                    Object elem = this.m_literalArray[i];
                    if (elem instanceof Character) {
                        rtn.append(((Character) elem).charValue());
                    } else {
                        return null;
                    }
                }
                return rtn.toString();
            }
            return null;
        }
    }

    public LiteralInstruction() {
    }

    @Override
    public int hashCode() {
        // Hashes only the value, which stays consistent with equals because equal literals also
        // have equal values; a null value hashes to 0.
        return this.m_value == null ? 0 : this.m_value.hashCode();
    }

    /**
     * The type is stored both as the cached type and in m_type, so the plain and
     * environment-taking getType calls agree from construction.
     */
    public LiteralInstruction(Type t, Object newInstruction) {
        setCachedType(t);
        this.m_value = newInstruction;
        this.m_type = t;
    }

    public Object getValue() {
        return this.m_value;
    }

    public Type getType() {
        return this.m_type;
    }

    @Override
    public Type getType(TypeEnvironment typeEnv, BindingEnvironment bindingEnv) {
        return this.m_type;
    }

    @Override
    public Type typeCheck(TypeEnvironment lexicalTypeEnv, BindingEnvironment bindingEnv, LinkedList errors) throws TypeCheckException {
        m_bindingEnvironment = null;
        m_hasBeenTypechecked = true;
        return this.m_type;
    }

    @Override
    public boolean equals(Object o) {
        if (!super.equals(o)) {
            return false;
        }
        LiteralInstruction other = (LiteralInstruction) o;
        // Literals with equal values but different types, such as a long 0 and a short 0 that both
        // hold a Long, are unequal.
        if (!other.m_type.equals(this.m_type)) {
            return false;
        }
        if (this.m_value == null) {
            return other.m_value == null;
        }
        return this.m_value.equals(other.m_value);
    }

    @Override
    public Type getTypeParameter(int num) {
        if (num == 0) {
            return this.m_type;
        }
        return null;
    }

    @Override
    public int getTypeParameterCount() {
        return 1;
    }

    @Override
    public void setTypeParameter(int num, Type newType) {
        if (num == 0) {
            this.m_type = newType;
        }
    }

    /**
     * Suffixes are tested first and only in lowercase: "1.5f" gives a float, "2d" a double and
     * "10l" a long. Without a suffix, a string with no '.' (character 46) such as "42" gives an
     * int, and "3.14" gives a double. Any parse failure comes through as NumberFormatException.
     */
    public static final LiteralInstruction numberLiteral(String val) {
        if (val.endsWith("f")) {
            return floatLiteral(Float.parseFloat(val.substring(0, val.length() - 1)));
        }
        if (val.endsWith("d")) {
            return doubleLiteral(Double.parseDouble(val.substring(0, val.length() - 1)));
        }
        if (val.endsWith("l")) {
            return longLiteral(Long.parseLong(val.substring(0, val.length() - 1)));
        }
        if (val.indexOf(46) == -1) {
            return integerLiteral(Integer.parseInt(val));
        }
        return doubleLiteral(Double.parseDouble(val));
    }

    public static final LiteralInstruction integerLiteral(int val) {
        return new LiteralInstruction(IntType.s_intType, new Integer(val));
    }

    public static final LiteralInstruction longLiteral(long val) {
        return new LiteralInstruction(LongType.s_longType, new Long(val));
    }

    /**
     * The short literal stores its value boxed as a Long under the short type; generateValue
     * prints it by casting that number to short.
     */
    public static final LiteralInstruction shortLiteral(long val) {
        return new LiteralInstruction(ShortType.s_shortType, new Long(val));
    }

    public static final LiteralInstruction doubleLiteral(double val) {
        return new LiteralInstruction(DoubleType.s_doubleType, new Double(val));
    }

    public static final LiteralInstruction floatLiteral(float val) {
        return new LiteralInstruction(FloatType.s_floatType, new Float(val));
    }

    public static final LiteralInstruction charLiteral(char val) {
        return new LiteralInstruction(CharType.s_charType, new Character(val));
    }

    public static final LiteralInstruction booleanTrueLiteral() {
        return new LiteralInstruction(BooleanType.s_booleanType, Boolean.TRUE);
    }

    public static final LiteralInstruction unitLiteral() {
        // The unit value is represented by the Integer 0.
        return new LiteralInstruction(UnitType.s_unitType, new Integer(0));
    }

    public static final LiteralInstruction booleanLiteral(boolean val) {
        return val ? booleanTrueLiteral() : booleanFalseLiteral();
    }

    public static final LiteralInstruction booleanFalseLiteral() {
        return new LiteralInstruction(BooleanType.s_booleanType, Boolean.FALSE);
    }

    public static final LiteralInstruction decimalLiteral(BigDecimal val) {
        return new LiteralInstruction(DecimalType.s_decimalType, val);
    }

    public static final LiteralInstruction nullLiteral(Type type) {
        // A typed null needs a complete type because generateValue and toString print that type in
        // the cast; a null or partial type throws Error.
        if (type == null || !type.isFullySpecified()) {
            throw new Error("Dead literal must be fully typed, but got " + type);
        }
        return new LiteralInstruction(type, null);
    }

    public static final LiteralInstruction nullableLiteral(Type type) {
        if (type == null || !type.isFullySpecified()) {
            throw new Error("Dead literal must be fully typed, but got " + type);
        }
        // Wraps the given type in NullableType, so the literal's own type is the nullable one, not
        // the one passed in.
        return new LiteralInstruction(new NullableType(type), null);
    }

    /**
     * Joins each element's source text with ", ", e.g. a type printing as int with literals 1 and
     * 2 gives "new int[] {1, 2}".
     */
    public static final String generateValueForArray(Type t, LiteralInstruction[] paramLiterals, DataFlowCodeGenerationHelper helper) {
        String rtn = "new " + t + "[] {";
        for (int i = 0; i < paramLiterals.length; i++) {
            if (0 != i) {
                rtn = rtn + ", ";
            }
            rtn = rtn + paramLiterals[i].generateValue(helper);
        }
        return rtn + "}";
    }

    @Override
    public void generateCode(BCELCodeGenerationHelper helper, CodeGenerationTracker codeGenTracker, String fileName, InstructionHandle tryBlockEnd, InstructionListBuilder il) {
        // Pushes the raw value as a constant; the builder picks the load instruction from its
        // runtime class.
        il.appendConstant(this.m_value);
    }

    @Override
    public void generateBeginSwitchCase(FcgInstructionList il) {
        // Numbers are truncated to int for the case label, so a long or double value is cut by
        // intValue; a Character uses its code. Any other value, including null, throws XylemError.
        Object value = getValue();
        if (value instanceof Number) {
            int i = ((Number) value).intValue();
            il.beginSwitchCaseBlock(i);
        } else if (value instanceof Character) {
            int c = ((Character) value).charValue();
            il.beginSwitchCaseBlock(c);
        } else {
            throw new XylemError("ERR_SYSTEM", "Invalid switch type");
        }
    }

    @Override
    public String generateValue(DataFlowCodeGenerationHelper helper) {
        // A null value becomes a default of its type: a cast zero for numeric types, false for
        // booleans, 0 for unit, and otherwise a cast NULL for C++ targets or a cast null for Java.
        if (this.m_value == null) {
            if (this.m_type instanceof INumericalType) {
                return "((" + this.m_type + ") 0)";
            }
            if (this.m_type instanceof BooleanType) {
                return "(false)";
            }
            if (this.m_type instanceof UnitType) {
                return "0";
            }
            if (helper != null && helper.isTargetCPP()) {
                return "((" + (helper == null ? this.m_type.toString() : this.m_type.getImplementationName(helper)) + ") NULL)";
            }
            return "((" + (helper == null ? this.m_type.toString() : this.m_type.getImplementationName(helper)) + ") null)";
        } else if (this.m_value.equals(new Double(Double.NaN))) {
            return "Double.NaN";
        } else {
            if (this.m_value.equals(new Float(Float.NaN))) {
                return "Float.NaN";
            }
            if (this.m_value.equals(new Float(Float.NEGATIVE_INFINITY))) {
                return "Float.NEGATIVE_INFINITY";
            }
            if (this.m_value.equals(new Float(Float.POSITIVE_INFINITY))) {
                return "Float.POSITIVE_INFINITY";
            }
            if (this.m_value.equals(new Double(Double.NEGATIVE_INFINITY))) {
                return "Double.NEGATIVE_INFINITY";
            }
            if (this.m_value.equals(new Double(Double.POSITIVE_INFINITY))) {
                return "Double.POSITIVE_INFINITY";
            }
            if (this.m_value instanceof Character) {
                return "'" + escape(this.m_value.toString()) + "'";
            } else if (this.m_type.equals(DecimalType.s_decimalType)) {
                return "new java.math.BigDecimal(\"" + this.m_value.toString() + "\")";
            } else {
                if (this.m_type.equals(LongType.s_longType)) {
                    long theVal = ((Long) this.m_value).longValue();
                    // values outside the int range are written as hex long literals
                    if (theVal < -2147483648L || theVal > 2147483647L) {
                        return "0x" + Long.toHexString(theVal) + "L";
                    }
                    return this.m_value.toString();
                } else if (this.m_type.equals(ShortType.s_shortType)) {
                    return "((short)" + this.m_value.toString() + ")";
                } else if (this.m_value instanceof Float) {
                    // The f suffix keeps the number from being read back as a double.
                    return this.m_value.toString() + "f";
                } else {
                    return this.m_value.toString();
                }
            }
        }
    }

    /**
     * Gives the Integer only when e is a literal whose value is boxed as Integer; Long, Short or
     * any other value gives null.
     */
    public static final Integer getInteger(Instruction e) {
        if (!(e instanceof LiteralInstruction)) {
            return null;
        }
        Object value = ((LiteralInstruction) e).getValue();
        if (!(value instanceof Integer)) {
            return null;
        }
        return (Integer) value;
    }

    @Override
    public boolean isStatic(BindingEnvironment bindingEnv) {
        return true;
    }

    public static String escape(String s) {
        StringBuffer rtn = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\t':
                    rtn.append("\\t");
                    break;
                case '\n':
                    rtn.append("\\n");
                    break;
                case '\r':
                    rtn.append("\\r");
                    break;
                case '\"':
                    rtn.append("\\\"");
                    break;
                case '\'':
                    rtn.append("\\'");
                    break;
                case '\\':
                    rtn.append("\\\\");
                    break;
                default:
                    // non-ASCII characters become four-digit unicode escapes
                    if (c >= 128) {
                        rtn.append("\\u");
                        String hexStr = Integer.toHexString((int) c);
                        rtn.append("000".substring(hexStr.length() - 1));
                        rtn.append(hexStr);
                        break;
                    } else {
                        rtn.append(c);
                        break;
                    }
            }
        }
        return rtn.toString();
    }

    @Override
    public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper helper, CodeGenerationTracker codeGenTracker, String buffer, boolean topLevel) {
        return generateValue(helper);
    }

    @Override
    public void generateCodeBasedOnDataFlow(FinalCodeGenerator generator, CodeGenerationTracker codeGenTracker, String fileName, boolean topLevel) {
        // Types that are neither primitive nor numerical fail the cast and throw
        // ClassCastException.
        if (this.m_type instanceof IPrimitiveType) {
            ((IPrimitiveType) this.m_type).generateLoadLiteralValue(generator, this.m_value);
        } else {
            ((INumericalType) this.m_type).generateLoadLiteralValue(generator, this.m_value);
        }
    }

    @Override
    public Instruction cloneWithoutTypeInformation() {
        // Clones, cloneReduced and the reduced form all return this, so one instance is shared; a
        // later setTypeParameter on it changes the type wherever it appears.
        return this;
    }

    @Override
    public Instruction cloneShallow() {
        return this;
    }

    @Override
    public boolean isReducedExpression() {
        return true;
    }

    @Override
    public void generateReducedForm(ReductionHelper helper, Instruction[] arg, BindingEnvironment bindingEnv) {
        arg[0] = this;
    }

    @Override
    public void typeCheckReduced(TypeEnvironment lexicalTypeEnv, BindingEnvironment bindingEnv, LinkedList errors) {
    }

    @Override
    public void toString(PrettyPrinter output, int properties) {
        // Like generateValue, but the null case prints "(java-null T)" and unit prints "unit".
        // Longs get the "l" suffix that numberLiteral parses, so "10l" round-trips as a long.
        String val;
        if (this.m_value == null) {
            if (this.m_type instanceof INumericalType) {
                val = "((" + this.m_type + ") 0)";
            } else if (this.m_type instanceof BooleanType) {
                val = "(false)";
            } else {
                val = "(java-null " + this.m_type.prettyPrint() + ")";
            }
        } else if (this.m_value.equals(new Double(Double.NaN))) {
            val = "Double.NaN";
        } else if (this.m_value.equals(new Float(Float.NaN))) {
            val = "Float.NaN";
        } else if (this.m_value.equals(new Float(Float.NEGATIVE_INFINITY))) {
            val = "Float.NEGATIVE_INFINITY";
        } else if (this.m_value.equals(new Float(Float.POSITIVE_INFINITY))) {
            val = "Float.POSITIVE_INFINITY";
        } else if (this.m_value.equals(new Double(Double.NEGATIVE_INFINITY))) {
            val = "Double.NEGATIVE_INFINITY";
        } else if (this.m_value.equals(new Double(Double.POSITIVE_INFINITY))) {
            val = "Double.POSITIVE_INFINITY";
        } else if (this.m_type instanceof UnitType) {
            val = "unit";
        } else if (this.m_value instanceof Character) {
            val = "'" + escape(this.m_value.toString()) + "'";
        } else if (this.m_type.equals(DecimalType.s_decimalType)) {
            val = "new java.math.BigDecimal(\"" + this.m_value.toString() + "\")";
        } else if (this.m_value instanceof Long && this.m_type instanceof LongType) {
            val = this.m_value + "l";
        } else if (this.m_value instanceof Float) {
            val = this.m_value + "f";
        } else {
            val = this.m_value.toString();
        }
        output.printToken(val, properties);
    }

    @Override
    public Object evaluate(Environment env, Function currentFunction, IDebuggerInterceptor debugger, boolean tailPosition) {
        // The debugger is entered and left only at verbosity level 0. In that case the result goes
        // out through Debugger.leave, which returns the value that is passed back.
        if (null != debugger && debugger.getVerbosityLevel() == 0) {
            debugger.enter(this, env, currentFunction);
        }
        Object result = getValue();
        if (null != debugger && debugger.getVerbosityLevel() == 0) {
            return Debugger.leave(debugger, this, env, currentFunction, result);
        }
        return result;
    }

    @Override
    public void read(ReadObjectFileHelper rofh, BindingEnvironment bindingEnv) throws Exception {
        super.read(rofh, bindingEnv);
        // Type is read before value, the same order write uses; the cached type is then reset as
        // in the constructor so both type getters agree.
        this.m_type = rofh.readType();
        this.m_value = rofh.readObject();
        setCachedType(this.m_type);
    }

    @Override
    public void write(WriteObjectFileHelper wofh) throws IOException {
        super.write(wofh);
        wofh.writeType(this.m_type);
        wofh.writeObject(this.m_value);
    }

    @Override
    public Type typeCheckDestruction(TypeEnvironment lexicalTypeEnv, BindingEnvironment bindingEnv) throws TypeCheckException {
        return this.m_type;
    }

    @Override
    public Instruction desugarDestruction(Instruction matchExpr, ReductionHelper helper, IMatchDestructable.Generator matchGenerator, IMatchDestructable.Generator noMatchGenerator, BindingEnvironment bindingEnv) {
        // bind the equality test to a fresh name and branch on it
        Object name = helper.generateReducedIdentifier("");
        return new LetInstruction(name, new PrimitiveEqualityInstruction(matchExpr, this), new ChooseInstruction(new IdentifierInstruction(name), matchGenerator.generate(), noMatchGenerator.generate()));
    }

    @Override
    public FcgType generateCode(FcgCodeGen codeGenerator, CodeGenerationTracker codeGenTracker, String fileName, boolean tailCall, FcgInstructionList ilist) {
        return loadConstant(ilist, this.m_value);
    }

    public static FcgType loadConstant(FcgInstructionList il, Object value) {
        if (value == null) {
            return il.loadNull();
        }
        // Specific boxes are tested before the general Number case, so a Short or Byte reaches
        // loadLiteral(Number) while Integer, Long and the others use their own overloads. Any
        // unsupported class throws UnsupportedOperationException.
        if (value instanceof Integer) {
            int i = ((Integer) value).intValue();
            return il.loadLiteral(i);
        } else if (value instanceof Double) {
            return il.loadLiteral(((Double) value).doubleValue());
        } else {
            if (value instanceof Float) {
                return il.loadLiteral(((Float) value).floatValue());
            }
            if (value instanceof Long) {
                return il.loadLiteral(((Long) value).longValue());
            }
            if (value instanceof java.math.BigInteger) {
                return il.loadLiteral((java.math.BigInteger) value);
            }
            if (value instanceof java.math.BigDecimal) {
                return il.loadLiteral((java.math.BigDecimal) value);
            }
            if (value instanceof Number) {
                return il.loadLiteral((Number) value);
            }
            if (value instanceof String) {
                return il.loadLiteral((String) value);
            }
            if (value instanceof Character) {
                return il.loadLiteral(((Character) value).charValue());
            }
            if (value instanceof Boolean) {
                return il.loadLiteral(((Boolean) value).booleanValue());
            }
            throw new UnsupportedOperationException();
        }
    }

    @Override
    public Instruction cloneReduced() {
        return this;
    }
}
