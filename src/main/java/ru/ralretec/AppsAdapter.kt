/*
 * Shows the activity's items list in a RecyclerView, with one layout for HeaderItem entries and
 * another for app rows. The adapter keeps no list of its own: count, view type and binding all
 * read activity.items, so the activity must notify the adapter whenever that list changes.
 */
package ru.ralretec

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import com.google.android.material.materialswitch.MaterialSwitch
import com.joevpn.app.AppsActivity
import com.joevpn.app.R

class AppsAdapter(private val activity: AppsActivity) : RecyclerView.Adapter<ViewHolder>() {

    // 0 = section header, 1 = app row
    override fun getItemViewType(position: Int): Int =
        if (activity.items[position] is HeaderItem) 0 else 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // View type 0 selects the header layout; any other value selects the app row.
        val layout = if (viewType == 0) R.layout.item_app_header else R.layout.item_app
        val view = LayoutInflater.from(parent.context).inflate(layout, parent, false)
        return AppsViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val view = holder.itemView
        // A header with count 5 shows its title followed by "  ·  5", while a count of 0 shows
        // only the title.
        when (val item = activity.items[position]) {
            is HeaderItem -> {
                (view as TextView).text = activity.getString(item.titleRes) +
                    if (item.count > 0) "  ·  ${item.count}" else ""
            }
            is AppItem -> {
                view.findViewById<ImageView>(R.id.app_icon).setImageDrawable(item.info.icon)
                view.findViewById<TextView>(R.id.app_name).text = item.info.name
                // The switch is set on every bind, so a reused row never keeps a previous item's
                // state.
                view.findViewById<MaterialSwitch>(R.id.app_switch).isChecked = item.selected
                // Each bind replaces the click listener, tying the reused row to its current item.
                view.setOnClickListener(AppClickListener(activity, item))
            }
        }
    }

    override fun getItemCount(): Int = activity.items.size
}
