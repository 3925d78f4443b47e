package ru.ralretec;

/** Thrown for a value that no branch of a switch handles. */
public class NoWhenBranchException extends RuntimeException {
}
