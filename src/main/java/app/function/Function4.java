/*
 * Function type with four parameter types; it declares no method of its own.
 */
package app.function;

import app.lambda.FunctionType;

public interface Function4<P1, P2, P3, P4, R> extends FunctionType<R>{
}
