/*
 * An empty, instantiable base class with no state or behaviour.
 */
package ru.ralretec;

public class BaseCheck {
}
