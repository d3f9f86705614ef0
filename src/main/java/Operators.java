/**
 * Static helpers that carry out script operators on ScriptObject values, picking a path by each
 * operand's type code. Arithmetic returns new NumberValue or StringValue objects. Every
 * BooleanValue helper returns the shared TRUE or FALSE instance. The static initializer creates
 * ScriptObject's root prototype and the special constants, then points each alias at one of those
 * objects.
 */
public class Operators {
  static BooleanValue TRUE = new BooleanValue(true);
  static BooleanValue FALSE = new BooleanValue(false);
  static NumberValue ONE = new NumberValue(1.0F);
  static BoolHolder nullObject;
  static ConstantValue undefined7;
  static ConstantValue undefined6;
  // The names the other files give the three special values: undefined (version 7 and later),
  // undefined before version 7, and null.
  static ConstantValue UNDEFINED, NOT_FOUND, undefinedValue, LEGACY_UNDEFINED, LEGACY_NOT_FOUND, legacyUndefinedValue;
  static BoolHolder NULL, defaultValue;
  public static boolean flag = false;

  /**
   * Returns undefined7, the same object aliased as UNDEFINED.
   */
  ScriptObject getRootProto()
  {
    return undefined7;
  }

  static void assignPrototype(ScriptObject left, ScriptObject right)
  {
    // Only when both operands have type 6 does the left function get a new instance of the right
    // one as its prototype; otherwise nothing changes.
    if ((right.type == 6) && (left.type == 6))
    {
      FunctionValue fn = (FunctionValue)right;
      ((FunctionValue)left).setPrototype(fn.createInstance());
    }
  }

  static ScriptObject add(ScriptObject left, ScriptObject right)
  {
    ScriptObject leftVal = left.toPrimitive(0);
    ScriptObject rightVal = right.toPrimitive(0);
    // Both sides are reduced to primitives first. If either has type 4, the two toString forms are
    // joined; otherwise the floats are summed.
    if ((leftVal.type == 4) || (rightVal.type == 4)) {
      return new StringValue(new StringBuffer().append(leftVal.toString()).append(rightVal.toString()).toString());
    }
 
    return new NumberValue(leftVal.floatValue() + rightVal.floatValue()); }

  static ScriptObject subtract(ScriptObject left, ScriptObject right) {
    return new NumberValue(left.floatValue() - right.floatValue());
  }

  static ScriptObject multiply(ScriptObject left, ScriptObject right) {
    return new NumberValue(left.floatValue() * right.floatValue());
  }

  static ScriptObject divide(ScriptObject left, ScriptObject right) {
    return new NumberValue(left.floatValue() / right.floatValue());
  }

  /**
   * This goes through add, so a type-4 operand is joined with ONE's string form instead of being
   * incremented. Decrement always subtracts numerically.
   */
  static ScriptObject increment(ScriptObject left) {
    return add(left, ONE);
  }

  static ScriptObject decrement(ScriptObject left) {
    return subtract(left, ONE);
  }

  static BooleanValue logicalAnd(ScriptObject left, ScriptObject right) {
    if (!left.booleanValue()) {
      return FALSE;
    }
    return right.booleanValue() ? TRUE : FALSE;
  }

  static BooleanValue logicalOr(ScriptObject left, ScriptObject right)
  {
    if (left.booleanValue()) {
      return TRUE;
    }
    return right.booleanValue() ? TRUE : FALSE;
  }

  static BooleanValue logicalNot(ScriptObject value) {
    return !value.booleanValue() ? TRUE : FALSE;
  }

  static BooleanValue lessThan(ScriptObject left, ScriptObject right)
  {
    ScriptObject leftVal = left.toPrimitive(3);
    ScriptObject rightVal = right.toPrimitive(3);

    // For two type-4 primitives, prefixes decide first: equal strings give FALSE, "ab" < "abc"
    // gives TRUE and "abc" < "ab" gives FALSE. Other pairs fall through to compareTo. Otherwise
    // floats are compared, and NaN on either side yields FALSE.
    if ((leftVal.type == 4) && (rightVal.type == 4))
    {
      String leftStr = leftVal.toString();
      String rightStr = rightVal.toString();
      if (leftStr.startsWith(rightStr))
        return FALSE;
      if (rightStr.startsWith(leftStr))
        return TRUE;
      if (leftStr.compareTo(rightStr) < 0) {
        return TRUE;
      }
      return FALSE;
    }

    if (leftVal.floatValue() < rightVal.floatValue())
      return TRUE;
    return FALSE;
  }

  static BooleanValue greaterThan(ScriptObject left, ScriptObject right)
  {
    // Swapping the operands reuses lessThan, string rules included.
    return lessThan(right, left);
  }

  static BooleanValue equalValues(ScriptObject left, ScriptObject right)
  {
    int leftType = left.type;
    int rightType = right.type;

    // Mixed types are equal only for a 0/1 pair, or a 3/4 pair with equal floats. Type 5 against
    // type 2, 3 or 4 retries with the type-5 side reduced to a primitive.
    if (leftType != rightType) {
      if ((leftType == 1) && (rightType == 0))
        return TRUE;
      if ((leftType == 0) && (rightType == 1))
        return TRUE;
      if ((leftType == 3) && (rightType == 4))
        return left.floatValue() == right.floatValue() ? TRUE : FALSE;
      if ((leftType == 4) && (rightType == 3))
        return left.floatValue() == right.floatValue() ? TRUE : FALSE;
      if ((rightType == 5) && ((leftType == 4) || (leftType == 3) || (leftType == 2)))
        return equalValues(left, right.toPrimitive(0));
      if ((leftType == 5) && ((rightType == 4) || (rightType == 3) || (rightType == 2))) {
        return equalValues(left.toPrimitive(0), right);
      }
      return FALSE;
    }

    // For the same type: 0 and 1 always match, 3 compares floats, 4 compares text and 2 compares
    // truth values. Any other type compares references.
    if (leftType == 0)
      return TRUE;
    if (leftType == 1)
      return TRUE;
    if (leftType == 3)
      return left.floatValue() == right.floatValue() ? TRUE : FALSE;
    if (leftType == 4)
      return left.toString().equals(right.toString()) ? TRUE : FALSE;
    if (leftType == 2)
      return left.booleanValue() == right.booleanValue() ? TRUE : FALSE;
    return left == right ? TRUE : FALSE;
  }

  static float parseFloat(String s)
  {
    // Returns NaN instead of throwing when the text does not parse.
    try {
      return Float.valueOf(s).floatValue();
    }
    catch (NumberFormatException e) {
    }
    return Float.NaN;
  }

  static int toAbsInt(String s) {
    // NaN casts to 0 and the magnitude is truncated, so "-3.7" gives 3.
    return (int)Math.abs(parseFloat(s));
  }

  static {
    // The root prototype is created first, then the three constants that the aliases share.
    ScriptObject.root_proto = new ScriptObject();
    nullObject = new BoolHolder();
    undefined7 = new ConstantValue((byte)7);
    undefined6 = new ConstantValue((byte)6);
    UNDEFINED = NOT_FOUND = undefinedValue = undefined7;
    LEGACY_UNDEFINED = LEGACY_NOT_FOUND = legacyUndefinedValue = undefined6;
    NULL = defaultValue = nullObject;
  }
}
