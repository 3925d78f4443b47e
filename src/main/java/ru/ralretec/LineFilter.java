package ru.ralretec;

/**
 * Kind 2 maps a "key=value" line to a TraceEntry split at the first '=', or a line without '=' to
 * null. Kind 4 tells whether a value is null.
 */
public final class LineFilter implements UnaryFunction {
    public final int kind;

    public LineFilter(int kind) {
        this.kind = kind;
    }

    @Override
    public Object invoke(Object value) {
        if (kind == 4) {
            return value == null;
        }
        String line = (String) value;
        int i = line.indexOf('=');
        return i < 0 ? null : new TraceEntry(line.substring(0, i), line.substring(i + 1));
    }
}
