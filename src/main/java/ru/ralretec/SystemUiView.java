/*
 * A plain view that always reports zero system UI visibility, whatever the window's actual flags.
 */
package ru.ralretec;

import android.content.Context;
import android.view.View;

public final class SystemUiView extends View {
    @Override // android.view.View
    public final int getWindowSystemUiVisibility() {
        return 0;
    }

    public SystemUiView(Context context) {
        super(context);
    }
}
