/*
 * A NoWhenBranchException subtype that adds no fields or behaviour of its own.
 */
package ru.ralretec;

public final class UnhandledCaseException extends NoWhenBranchException {
}
