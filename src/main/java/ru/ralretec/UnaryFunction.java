/*
 * A one-argument function over untyped values, with an untyped result.
 */
package ru.ralretec;

public interface UnaryFunction {
    Object invoke(Object value);
}
