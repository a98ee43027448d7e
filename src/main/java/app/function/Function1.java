/*
 * Function type that takes one argument of type P1 and returns an R.
 */
package app.function;

import app.lambda.FunctionType;

public interface Function1<P1, R> extends FunctionType<R>{
   R apply(P1 arg1);
}
