package com.miletra.onboard.util;

import java.util.Collection;
import java.util.Map;

/**
 * Utility class to check inputs on methods and constructors.
 * <p>
 * This is similar to javax.validation in its intended usage but not as rich.  Most usages of
 * Assert methods are of the validator.annotation sort to validate incoming values.
 * <p>
 * The checks are intended to fail fast and give clear feedback as to what went
 * wrong.  The caller is responsible for passing in defensible values,
 * and the inputs are not modified in any way.  If there is an alternative
 * to an illegal state or argument, then there should be a different method that can handle any input.
 * <p>
 * The underlying semantics of the checks wrt throwing exceptions is:
 * RE (runtime exceptions) are not required to be declared and NPE is a type of RE.
 * In the javadoc "&#064;throws", list what the unexpected input values are for each argument, and what error
 * will result.
 * <p>
 * Java assert, and when to use it?  Keyword "assert(expr)" has similarity with non-annotated usages.
 * Strictly speaking, 'assert' can be enabled or disabled, typically disabled by default but enabled for testing.
 * Thus it is useful to perform non-required checks like the integrity of a data structure.  Most checks
 * on non-private methods are required always, and thus should be thrown whether asserts are enabled or disabled.
 * Use 'Assert' for all checks that are:
 * <ul>
 *   <li>On inputs to non-private methods</li>
 *   <li>Not-intended to be disabled</li>
 * </ul>
 * <p>
 * Recommended import and usage for conciseness:
 * <pre>
 *  import static com.miletra.onboard.util.Assert.*;
 * </pre>
 *
 */
public class Assert
{
  /** Disallow instantiation of non-constructor class. */
  private Assert() {
  }

  /**
   * Unconditionally throws IllegalStateException with the given message.  This is just for convenience,
   * and is not for usage outside single line if-blocks, for example:
   *
   * <code>Assert.always(b ? "A succeeded" : "A failed because " + reason);</code>
   *
   * Compare the brevity to throwing directly:
   *
   * <code>throw new IllegalStateException(b ? "A succeeded" : "A failed because " + reason);</code>
   *
   * @param message  The message to throw.
   */
  public static void always(String message) {
    // This always throws, so a call never returns normally. A non-void caller still needs its own
    // return or throw after it.
    throw new IllegalStateException(message);
  }

  /*************************************************************************
   * Methods:  that(), isTrue(), isFalse
   *************************************************************************/

  /**
   * Throws IllegalStateException if the given condition is false.
   * Use for conditions that must always hold otherwise the program is in error.
   * 
   * @param condition  The condition that must be true or else IllegalStateException will be thrown
   * @param message    The message to be used in the thrown exception
   */
  public static void that(boolean condition, String message) {
    if (!condition) {
      // Broken internal state gives IllegalStateException, whereas isTrue gives
      // IllegalArgumentException for bad caller input.
      throw new IllegalStateException(message);
    }
  }

  /**
   * Throws IllegalArgumentException if the given condition is false.
   * Use for cases where the caller is required to have a condition hold.
   * 
   * @param condition  The condition that must be true or else IllegalArgumentException will be thrown
   * @param message    The message to be used in the thrown exception
   */
  public static void isTrue(boolean condition, String message) {
    if (!condition) {
      throw new IllegalArgumentException(message);
    }
  }

  /**
   * Throws IllegalStateException if the given condition is true.
   * Use for conditions that must always be false otherwise the program is in error.
   *
   * @param condition  The condition that must be false or else IllegalStateException will be thrown
   * @param message    The message to be used in the thrown exception
   */
  public static void isFalse(boolean condition, String message) {
    // This throws IllegalStateException, not IllegalArgumentException, so it is not the mirror of
    // isTrue.
    if (condition) {
      throw new IllegalStateException(message);
    }
  }

  /*************************************************************************
   * Methods:  notNull(T ...)
   *************************************************************************/
  /**
   * Throws NullPointerException if the given object reference is null.
   * Use when the object being tested should not be expected to be null
   * where there is no logical alternative.
   *
   * <p>Note that the return value on success is the same object in memory.
   * For example, the method can be used as in:
   *
   * <pre>
   *    {@code private static final Pattern LINE_PATTERN = notNull(Pattern.compile(".*\r?\n"), "Bad regex");} 
   * </pre>
   * 
   * @param obj      The object being tested for null
   * @param message  The message to be in the NullPointerException if the object being tested is null
   * @return The object, if it wasn't null
   */
  public static <T> T notNull(T obj, String message) {
    if (obj == null) {
      // Null gives NullPointerException, not IllegalArgumentException. The same reference is
      // returned so the check can sit inside an assignment.
      throw new NullPointerException(message);
    }
    return obj;
  }

  /*************************************************************************
   * Methods:  notBlank(), notEmpty()
   *************************************************************************/
  /**
   * Throws IllegalArgumentException if the given string is blank.
   * Use when the string being supplied should not be blank.
   *
   * @see StringUtil#isBlank
   * @param s        The string being tested for blank
   * @param message  The message to be in the IllegalArgumentException if the string is blank
   * @return The string, if it wasn't blank
   */
  public static String notBlank(String s, String message) {
    // Blankness follows StringUtil.isBlank, and the same string reference is returned on success.
    if (StringUtil.isBlank(s)) {
      throw new IllegalArgumentException(message);
    }
    return s;
  }

  /**
   * Same as {@link #notBlank}
   */
  public static String notEmpty(String s, String message) {
    // This delegates entirely, so notBlank and notEmpty for strings always share one rule and one
    // exception type.
    return notBlank(s, message);
  }

  /**
   * Throws IllegalArgumentException if the given collection is null or empty.
   * Use when the collection being supplied should not be null.
   *
   * @param collection The collection being tested for being null or empty.
   * @param message  The message to be in the IllegalArgumentException if the collection is null or empty.
   * @return The collection, if it wasn't null or empty.
   */
  public static <E, C extends Collection<E>> C notEmpty(C collection, String message) {
    // Null and empty both give IllegalArgumentException here, unlike the int and long array forms,
    // which throw NullPointerException on null.
    if (collection == null || collection.isEmpty()) {
      throw new IllegalArgumentException(message);
    }
    return collection;
  }

  /**
   * Throws IllegalArgumentException if the given map is null or empty.
   * Use when the map being supplied should not be null or empty.
   *
   * @param map The map being tested for being null or empty.
   * @param message  The message to be in the IllegalArgumentException if the map is null or empty.
   * @return The map, if it wasn't null or empty.
   */
  public static <K, V> Map<K, V> notEmpty(Map<K, V> map, String message) {
    // Only emptiness is checked, so null keys or values inside the map pass.
    if (map == null || map.isEmpty()) {
      throw new IllegalArgumentException(message);
    }
    return map;
  }

  /**
   * Throws IllegalArgumentException if the given object array is null, empty, or its first
   * element is null.
   * Use when the array being supplied should not be null or empty.
   *
   * @param array The array being tested for being null or empty [].
   * @param message  The message to be in the IllegalArgumentException if the array is null or empty.
   * @return The array, if it wasn't null or empty.
   */
  public static <T> T[] notEmpty(T[] array, String message) {
    // Only the first element is checked for null, so a null at any later index passes. notNulls
    // checks every element.
    if (array == null || array.length == 0 || array[0] == null) {
      throw new IllegalArgumentException(message);
    }
    return array;
  }

  /**
   * Throws IllegalArgumentException if the given primitive array is null or empty.
   *
   * @param array The array being tested for being null or empty [].
   * @param message  The message to be in the IllegalArgumentException if the array is null or empty.
   */
  public static void notEmpty(short[] array, String message) {
    // Unlike the other notEmpty forms, this returns nothing, so it cannot be used inline.
    if (array == null || array.length == 0) {
      throw new IllegalArgumentException(message);
    }
  }

  /**
   * Throws NullPointerException if the given Collection is null
   * or if any element of the collection is null.
   * Use when the collection being supplied should not be null or
   * have null elements.
   *
   * @param collection The collection being tested.
   * @param message  The message for exceptions.
   * @return The collection, if there were no exceptions.
   */
  public static <E> Collection<E> notNulls(Collection<E> collection, String message) {
    if (collection == null) {
      throw new NullPointerException(message);
    }
    // An empty collection passes. The first null element throws with the same message as a null
    // collection.
    for (Object e : collection) {
      notNull(e, message);
    }
    return collection;
  }

  /**
   * Throws NullPointerException if the given array is null
   * or if any element of the array is null.
   * Use when the array being supplied should not be null or
   * have null elements.
   *
   * @param array The array being tested.
   * @param message  The message for exceptions.
   * @return The array, if there were no exceptions.
   */
  public static <T> T[] notNulls(T[] array, String message) {
    if (array == null) {
      throw new NullPointerException(message);
    }
    // As in the collection form, an empty array passes.
    for (T e : array) {
      notNull(e, message);
    }
    return array;
  }

  /**
   * Check if two objects are equal.
   *
   * <p>Otherwise, throws an IllegalArgumentException with the given message.
   *
   * @param obj1     The check fails if this object is not equal to obj2
   * @param obj2     The check fails if this object is not equal to obj1
   * @param message  The message to be used in the thrown exception
   */
  public static void equal(Object obj1, Object obj2, String message) {
    boolean e = false;
    // The identity test covers both null. If only one is null the result is unequal, and equals is
    // never called on null.
    if (obj1 == obj2) {
      // Handles both null
      e = true;
    } else if (obj1 != null && obj2 != null) {
      // This relies on obj1's equals, so an asymmetric equals can give a different answer with the
      // arguments swapped.
      e = obj1.equals(obj2);
    }
    if (!e) {
      throw new IllegalArgumentException(message);
    }
  }

  /**
   * Check if an integer array is not null, and has at least one element.
   *
   * @param values   The check fails if the array is null or is empty.
   * @param message  Message to be thrown if a precondition fails.
   *
   * @return The array, mainly to assign to class member variables.
   */
  public static int [] notEmpty(int [] values, String message)
  {
    // Null gives NullPointerException while a zero-length array gives IllegalArgumentException,
    // both with the same message.
    if (values == null) {
      throw new NullPointerException(message);
    }
    if (values.length == 0) {
      throw new IllegalArgumentException(message);
    }
    return values;
  }

  /**
   * Check if a long array is not null, and has at least one element.
   *
   * @param values   The check fails if the array is null or is empty.
   * @param message  Message to be thrown if a precondition fails.
   *
   * @return The array, mainly to assign to class member variables.
   */
  public static long[] notEmpty(long[] values, String message)
  {
    // As in the int form, null and empty throw different exception types.
    if (values == null) {
      throw new NullPointerException(message);
    }
    if (values.length == 0) {
      throw new IllegalArgumentException(message);
    }
    return values;
  }

  /**
   * Checks if an integer is positive.
   * @param value The integer to check
   * @param message The message for the exception, if thrown
   * @return Given value if check does not fail
   * @throws IllegalArgumentException If the integer is not positive
   */
  public static int positive(int value, String message) throws IllegalArgumentException {
    // Zero fails as well as negative values, so the smallest accepted value is 1.
    if (value < 1) {
      throw new IllegalArgumentException(message);
    }
    
    return value;
  }
  
  /**
   * Checks if a long is positive.
   * @param value The long to check
   * @param message The message for the exception, if thrown
   * @return Given value if check does not fail
   * @throws IllegalArgumentException If the long is not positive
   */
  public static long positive(long value, String message) throws IllegalArgumentException {
    // This uses the same bound as the int form, so 0L and below throw.
    if (value < 1) {
      throw new IllegalArgumentException(message);
    }
    
    return value;
  }

}
