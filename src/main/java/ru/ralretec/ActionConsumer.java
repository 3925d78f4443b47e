/*
 * Wraps an owner activity and a kind, and calls the owner's controller to mark its state as not
 * saved whenever a value is accepted.
 */
package ru.ralretec;

public final class ActionConsumer implements ValueConsumer {
    public final int kind;
    public final FragmentHostActivity owner;

    public ActionConsumer(FragmentHostActivity owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void accept(Object obj) {
        // Both branches do the same thing, so the kind and the accepted object do not change the
        // outcome.
        switch (this.kind) {
            case 0:
                this.owner.controller.markStateNotSaved();
                break;
            default:
                this.owner.controller.markStateNotSaved();
                break;
        }
    }
}
