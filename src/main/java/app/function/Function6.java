/*
 * Function type with six parameter types; it declares no method of its own.
 */
package app.function;

import app.lambda.FunctionType;

public interface Function6<P1, P2, P3, P4, P5, P6, R> extends FunctionType<R>{
}
