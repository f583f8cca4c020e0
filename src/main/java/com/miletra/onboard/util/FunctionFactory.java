package com.miletra.onboard.util;

/**
 * Builds a new V from arguments P and may throw any exception.
 */
@FunctionalInterface
public interface FunctionFactory<P, V> {

    /**
     * Create function with arguments - return new instance of function
     *
     * @param arguments - arguments determining behavior function
     * @return function with arguments
     */
    V create(P arguments) throws Exception;
}
