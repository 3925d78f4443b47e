/*
 * A plain RecyclerView holder that keeps only the row view it is given.
 */
package ru.ralretec;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class AppsViewHolder extends RecyclerView.ViewHolder {
    public AppsViewHolder(View itemView) {
        super(itemView);
    }
}
