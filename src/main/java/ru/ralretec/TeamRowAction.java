/*
 * Acts on a tap on the Zero Trust row by kind. Kind 0 opens the login screen. Any other kind asks
 * for confirmation, then signs out by deleting the saved registration and the pending token and
 * rebuilding the settings cards.
 */
package ru.ralretec;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.joevpn.app.R;
import com.joevpn.app.ZeroTrustLoginActivity;

/** The Zero Trust row's tap once a team is involved: kind 0 resumes the sign-in, kind 1 signs out. */
public final class TeamRowAction implements View.OnClickListener {
    public final SettingsFragment screen;
    public final String team;
    public final int kind;

    public TeamRowAction(SettingsFragment screen, String team, int kind) {
        this.screen = screen;
        this.team = team;
        this.kind = kind;
    }

    @Override
    public void onClick(View v) {
        Context ctx = screen.requireContext();
        if (kind == 0) {
            ctx.startActivity(new Intent(ctx, ZeroTrustLoginActivity.class));
            return;
        }
        new AlertDialog.Builder(ctx)
                .setMessage(screen.getFormattedString(R.string.joe_zt_row_sign_out_confirm, team))
                .setPositiveButton(R.string.joe_zt_row_sign_out, (d, which) -> {
                    // delete() just returns false when the file is already gone.
                    RouterUtils.registrationFile(ctx).delete();
                    RuntimeHelpers.getDefaultSharedPreferences(ctx).edit().remove("joe_zt_pending").apply();
                    // Rebinding redraws every card from the cleared state.
                    screen.bindCards();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
