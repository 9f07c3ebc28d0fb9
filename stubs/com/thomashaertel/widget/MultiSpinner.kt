// Stand-in for the MultiSpinner widget (com.thomashaertel.widget), which is not served here: a
// text field that shows the chosen items; a tap opens a multi-choice list of the adapter's items,
// and confirming it hands the choices to the listener.
package com.thomashaertel.widget

import android.app.AlertDialog
import android.content.Context
import android.util.AttributeSet
import android.widget.ArrayAdapter
import androidx.appcompat.widget.AppCompatTextView

class MultiSpinner(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {

    interface MultiSpinnerListener {
        fun onItemsSelected(selected: BooleanArray?)
    }

    private var items: List<String> = listOf()
    private var selected = BooleanArray(0)
    private var listener: MultiSpinnerListener? = null

    init {
        setOnClickListener { showChoices() }
    }

    fun setAdapter(adapter: ArrayAdapter<String>, allSelected: Boolean, listener: MultiSpinnerListener) {
        items = (0 until adapter.count).map { adapter.getItem(it).toString() }
        selected = BooleanArray(items.size) { allSelected }
        this.listener = listener
        showSelected()
    }

    private fun showChoices() {
        val choices = selected.copyOf()
        AlertDialog.Builder(context)
            .setMultiChoiceItems(items.toTypedArray(), choices) { _, which, isChecked ->
                choices[which] = isChecked
            }
            .setPositiveButton(android.R.string.ok) { _, _ ->
                selected = choices
                showSelected()
                listener?.onItemsSelected(selected.copyOf())
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun showSelected() {
        text = items.filterIndexed { index, _ -> selected[index] }.joinToString(", ")
    }
}
