/*
 * Shows a date chooser dialog and reports the picked year, zero-based month and day to a
 * DatePickerDialog.OnDateSetListener. The setters store the type string and the initial date
 * fields, and onCreateDialog reads them, so the setters must be called before the dialog is
 * created. A type of "default" gives the platform DatePickerDialog. Any other type builds an
 * AlertDialog from three NumberPickers and hides each picker whose pattern token is missing from
 * the type. Changing the month narrows the day picker through updateDayRange, and the OK button
 * passes all three picker values to the listener.
 */
package app.action

import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.DialogInterface
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.NumberPicker
import androidx.fragment.app.DialogFragment
import com.quaridor.rocketrewards.R
import java.util.Calendar
import java.util.GregorianCalendar

class DatePickerFragment : DialogFragment() {
    /**
     * Pattern string set by setType: "default" selects the platform dialog, otherwise it is
     * searched for "MM", "dd" and "yyyy".
     */
    private var type: String
    private var year = -1
    private val minYear: Int
    private var onDateSetListener: DatePickerDialog.OnDateSetListener? = null
    private var maxYear = 2099
    private var month = -1
    private var day = -1

    /**
     * Defaults the date to today, with the month zero-based as Calendar gives it. It also fixes
     * the year picker range at 150 years either side of the current year, and setYear later
     * changes only the initial value, not this range.
     */
    init {
        this.type = "default"
        val calendar = Calendar.getInstance()
        this.year = calendar[Calendar.YEAR]
        this.month = calendar[Calendar.MONTH]
        this.day = calendar[Calendar.DAY_OF_MONTH]
        this.maxYear = this.year + 150
        this.minYear = this.year - 150
    }

    /**
     * Sets a calendar to day 1 of the given year and zero-based month and returns getActualMaximum
     * of field 5; for example, month 1 in a leap year yields 29.
     */
    private fun daysInMonth(year: Int, month: Int): Int {
        val calendar =
            if (Integer.parseInt("0") != 0) null else GregorianCalendar()
                .also { it[year, month] = 1 }
        return calendar!!.getActualMaximum(5)
    }

    /**
     * Runs on each month change: the day picker's upper bound becomes the length of newVal's month
     * in the fragment's stored year field, not the year picker's current value.
     */
    private fun updateDayRange(
        dayPicker: NumberPicker, fragment: DatePickerFragment, monthPicker: NumberPicker?,
        oldVal: Int, newVal: Int
    ) {
        dayPicker.maxValue = fragment.daysInMonth(fragment.year, newVal)
    }

    /**
     * Reports the three picker values with a null view. The month is the picker's 0 to 11 index,
     * which matches the zero-based month the listener contract uses, and hidden pickers still pass
     * their values.
     */
    private fun onPositiveClick(
        fragment: DatePickerFragment, yearPicker: NumberPicker,
        monthPicker: NumberPicker, dayPicker: NumberPicker, di: DialogInterface?, which: Int
    ) {
        fragment.onDateSetListener?.onDateSet(
            null,
            yearPicker.value,
            monthPicker.value, dayPicker.value
        )
    }

    /**
     * Cancelling closes the dialog without calling the date listener.
     */
    private fun onNegativeClick(fragment: DatePickerFragment, di: DialogInterface?, which: Int) {
        fragment.dialog?.cancel()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val a: Activity?
        val layoutInflater: LayoutInflater
        val parent: View?
        val monthPicker: NumberPicker
        val dayPicker: NumberPicker
        val yearPicker: NumberPicker
        if (type == "default") {
            val dialog = DatePickerDialog(
                activity!!,
                android.R.style.Theme_Holo_Light_Dialog_MinWidth,
                this.onDateSetListener, this.year, this.month, this.day
            )
            // ColorDrawable(0) gives the dialog window a fully transparent background.
            dialog.window!!.setBackgroundDrawable(if (Integer.parseInt("0") != 0) null else ColorDrawable(0))
            return dialog
        }
        val builder = AlertDialog.Builder(
            ContextThemeWrapper(activity, R.style.AlertDialogCustom)
        )
        a = getActivity()
        layoutInflater = a!!.layoutInflater
        val inflate = layoutInflater.inflate(R.layout.date_picker_dialog, null)
        parent = inflate
        monthPicker = inflate.findViewById<View>(R.id.picker_month) as NumberPicker
        var j = 1
        dayPicker = inflate.findViewById<View>(R.id.picker_day) as NumberPicker
        yearPicker = inflate.findViewById<View>(R.id.picker_year) as NumberPicker
        // A picker stays visible only if its token appears in type; for example, "MM/yyyy" hides
        // the day picker.
        if (!type.contains("MM")) {
            monthPicker.visibility = View.GONE
        }
        if (!type.contains("dd")) {
            dayPicker.visibility = View.GONE
        }
        if (!type.contains("yyyy")) {
            yearPicker.visibility = View.GONE
        }
        // Month labels come from the months string array and are shown over values 0 to 11, so the
        // array must give a label for each of the 12 positions.
        val array = activity?.resources?.getStringArray(R.array.months)
        monthPicker.minValue = 0
        if (Integer.parseInt("0") != 0) {
            j = 0
        } else {
            monthPicker.maxValue = 11
            monthPicker.displayedValues = array
        }
        if (j != 0) {
            monthPicker.value = month
            // Blocking descendant focus keeps the picker's inner text field from taking focus, so
            // values change by scrolling rather than typing.
            monthPicker.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        }
        if (Integer.parseInt("0") == 0) {
            monthPicker.setOnValueChangedListener(NumberPicker.OnValueChangeListener { picker: NumberPicker?, oldVal: Int, newVal: Int ->
                updateDayRange(
                    dayPicker,
                    this,
                    picker, oldVal, newVal
                )
            })
        }
        // The day range starts at 1 to 31 whatever the initial month is; only a later month change
        // narrows it.
        dayPicker.minValue = 1
        dayPicker.maxValue = 31
        dayPicker.value = day
        dayPicker.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        if (Integer.parseInt("0") == 0) {
            yearPicker.minValue = minYear
            yearPicker.maxValue = maxYear
            yearPicker.value = year
        }
        if (Integer.parseInt("0") == 0) {
            yearPicker.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
            builder.setView(parent)
                .setPositiveButton(R.string.ok) { di, which ->
                    onPositiveClick(this, yearPicker, monthPicker, dayPicker, di, which)
                }
                .setNegativeButton(R.string.cancel) { di, which ->
                    onNegativeClick(this, di, which)
                }
        }
        return builder.create()
    }

    fun setDay(day: Int) {
        this.day = day
    }

    /**
     * Sets listener to call when the user sets the Date.
     */
    fun setOnDateSetListener(listener: DatePickerDialog.OnDateSetListener) {
        onDateSetListener = listener
    }

    fun setMonth(month: Int) {
        this.month = month
    }

    fun setType(type: String) {
        this.type = type
    }

    fun setYear(year: Int) {
        this.year = year
    }
}
