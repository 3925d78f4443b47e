/*
 * Abstract subclass of BaseRequest that declares no members of its own.
 */
package ru.ralretec;

public abstract class AbstractRequest extends BaseRequest {
}
