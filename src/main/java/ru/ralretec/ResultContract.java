package ru.ralretec;

import android.content.Intent;

/** What an activity-result launcher starts; kind 1: the given intent, for its result. */
public final class ResultContract {
    public final int kind;

    public ResultContract(int kind) {
        this.kind = kind;
    }

    public Intent createIntent(Object input) {
        return (Intent) input;
    }
}
