package ru.ralretec;

public interface ZeroTrustLogger {
    Object invoke(Object value);
}
