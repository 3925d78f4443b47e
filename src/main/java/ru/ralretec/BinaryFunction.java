/*
 * A two-argument function over untyped objects that returns an untyped result.
 */
package ru.ralretec;

public interface BinaryFunction {
    Object invoke(Object first, Object second);
}
