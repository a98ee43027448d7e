/*
 * Function type that takes three arguments, P1 to P3, and returns an R.
 */
package app.function;

import app.lambda.FunctionType;

public interface Function3<P1, P2, P3, R> extends FunctionType<R>{
   R apply(P1 arg1, P2 arg2, P3 arg3);
}
