/*
 * Function type with five parameter types; it declares no method of its own.
 */
package app.function;

import app.lambda.FunctionType;

public interface Function5<P1, P2, P3, P4, P5, R> extends FunctionType<R>{
}
