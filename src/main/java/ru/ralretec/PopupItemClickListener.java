package ru.ralretec;

import android.view.View;
import android.widget.AdapterView;

/** Kind 0 (the only one): selects the picked row in the spinner, closes the drop-down. */
public final class PopupItemClickListener implements AdapterView.OnItemClickListener {
    public final DropdownPopup dropdown;

    public PopupItemClickListener(int kind, DropdownPopup dropdown) {
        this.dropdown = dropdown;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        dropdown.spinner.setSelection(position);
        dropdown.popup.dismiss();
    }
}
