/*
 * Function type that takes two arguments, P1 and P2, and returns an R.
 */
package app.function;

import app.lambda.FunctionType;

public interface Function2<P1, P2, R> extends FunctionType<R>{
   R apply(P1 arg1, P2 arg2);
}
