/*
 * Starts an activity for a result through the ResultRegistration held in ref, and fails fast while
 * ref is still empty. The registration supplies both the host that starts the activity and the
 * contract that builds its intent.
 */
package ru.ralretec;

import android.content.Intent;

import com.joevpn.app.MainActivity;

import java.util.concurrent.atomic.AtomicReference;

/** Launches through the registration that fills ref. */
public final class ActivityResultHelper {
    public final AtomicReference ref;

    public ActivityResultHelper(AtomicReference ref) {
        this.ref = ref;
    }

    public void launch(Intent input) {
        ResultRegistration launcher = (ResultRegistration) ref.get();
        if (launcher == null) throw new IllegalStateException("Operation cannot be started before fragment is in created state");
        // Every launch from here uses the same MainActivity.REQUEST_CODE.
        launcher.host.startActivityForResult(launcher.contract.createIntent(input), MainActivity.REQUEST_CODE);
    }
}
