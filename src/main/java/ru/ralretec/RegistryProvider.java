package ru.ralretec;

/** Kind 17: the result registry of the fragment's host, resolved once the fragment is attached. */
public final class RegistryProvider {
    public final int kind;
    public final Object target;

    public RegistryProvider(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    public Object resolve() {
        return ((BaseFragment) target).requireContext();
    }
}
