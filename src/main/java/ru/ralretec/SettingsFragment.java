/*
 * Shows the settings screen and rebuilds its five cards each time it resumes. Each card is
 * emptied, then handed with its page number to a new SettingsCardBinder. addRow and addSwitch
 * append rows built by inflateRow, and writeLog shows text in a dialog.
 */
package ru.ralretec;

import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.materialswitch.MaterialSwitch;

/** The settings screen: one card per SettingsCardBinder page, bound again each time it shows. */
public final class SettingsFragment extends BaseFragment {
    /**
     * Order matters: index i is bound as page i + 1, so settings_card_zt is page 1 and
     * settings_card_about is page 5.
     */
    private static final int[] CARDS = {com.joevpn.app.R.id.settings_card_zt,
            com.joevpn.app.R.id.settings_card_apps, com.joevpn.app.R.id.settings_card_switches,
            com.joevpn.app.R.id.settings_card_tools, com.joevpn.app.R.id.settings_card_about};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(com.joevpn.app.R.layout.fragment_settings, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Binding here rather than at view creation lets rows show state that changed while
        // another screen was on top.
        bindCards();
    }

    /** Fills the cards afresh, pages 1 to 5. */
    public void bindCards() {
        for (int i = 0; i < CARDS.length; i++) {
            LinearLayout card = ViewUtils.findView(view, CARDS[i]);
            // Without clearing, every resume would append a second copy of the card's rows.
            card.removeAllViews();
            new SettingsCardBinder(this, i + 1).invoke(card);
        }
    }

    private View inflateRow(LinearLayout card, int layout, String title, String summary) {
        // attachToRoot is false so that the row, not the card, is returned, while the row still
        // gets the card's layout params.
        View row = LayoutInflater.from(card.getContext()).inflate(layout, card, false);
        ((TextView) ViewUtils.findView(row, com.joevpn.app.R.id.row_title)).setText(title);
        ((TextView) ViewUtils.findView(row, com.joevpn.app.R.id.row_summary)).setText(summary);
        card.addView(row);
        return row;
    }

    /** Appends a row; a null action leaves it unclickable. */
    public View addRow(LinearLayout card, String title, String summary, View.OnClickListener action) {
        View row = inflateRow(card, com.joevpn.app.R.layout.settings_row, title, summary);
        if (action != null) row.setOnClickListener(action);
        return row;
    }

    /** Appends a row whose switch shows the boolean preference prefKey; a tap flips and saves it. */
    public View addSwitch(LinearLayout card, String title, String summary, String prefKey) {
        View row = inflateRow(card, com.joevpn.app.R.layout.settings_switch_row, title, summary);
        SwitchViewHolder holder = new SwitchViewHolder();
        holder.toggle = (MaterialSwitch) ViewUtils.findView(row, com.joevpn.app.R.id.row_switch);
        // A key that was never saved shows as off.
        holder.toggle.setChecked(RuntimeHelpers.getDefaultSharedPreferences(requireContext()).getBoolean(prefKey, false));
        // Each tap builds a new LogReaderTask of kind 2 with the holder and prefKey.
        row.setOnClickListener(v -> new LogReaderTask(holder, this, prefKey, 2).execute());
        return row;
    }

    /** Shows text under title in a dialog; main thread only. */
    public void writeLog(String title, String text) {
        // The message view exists only after show(), so making its text selectable has to come
        // after that call.
        AlertDialog dialog = new AlertDialog.Builder(requireContext()).setTitle(title).setMessage(text)
                .setPositiveButton(android.R.string.ok, null).show();
        ((TextView) dialog.findViewById(android.R.id.message)).setTextIsSelectable(true);
    }
}
