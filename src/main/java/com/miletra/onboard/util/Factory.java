package com.miletra.onboard.util;

/**
 * Simple interface for a factory object.
 *
 * <p>Using a Factory object to create an object has the advantage that the creation
 * events can be done according to a given state that is only known at creation
 * time.  A similar thing could be done by the use of a Callable, e.g.:
 *
 * <pre>
 *  new {@literal Callable<T>()} {
 *    public T call() { ... }
 *  }.call()
 * </pre>
 *
 *
 * @param <E> The class of object returned by the Factory's create method.
 */

@FunctionalInterface
public interface Factory<E> {
  /**
   * Used to create an instance of the factory-defined class.
   *
   * @return An instance of the object defined by this factory.
   * @throws Exception        The creator method can fail for any number of reasons.
   * If the factory's creation logic for a new E throws an Exception that is not
   * also an RTE, then that Exception needs to be
   * a permitted throwable (exception or error) on the interface's "create" method
   * below.
   */

  public E create() throws Exception;
}
