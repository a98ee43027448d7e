/*
 * Zero-argument function type whose get method produces a value of type R.
 */
package app.function;

import app.lambda.FunctionType;

public interface Supplier<R> extends FunctionType<R>{
   R get();
}
