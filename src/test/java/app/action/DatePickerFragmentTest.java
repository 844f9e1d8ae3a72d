package app.action;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.NumberPicker;

import androidx.appcompat.app.AppCompatActivity;

import com.quaridor.rocketrewards.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DatePickerFragmentTest {
    @Test
    public void customPickerShowsOnlyTheTypesFieldsAndReportsThePickedDate() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        DatePickerFragment picker = new DatePickerFragment();
        picker.setType("MM/yyyy");
        picker.setYear(2030);
        picker.setMonth(4);
        int[] picked = new int[3];
        picker.setOnDateSetListener((view, year, month, day) -> { picked[0] = year; picked[1] = month; picked[2] = day; });
        picker.show(activity.getSupportFragmentManager(), "date");
        ShadowLooper.idleMainLooper();

        AlertDialog dialog = (AlertDialog) picker.getDialog();
        NumberPicker month = dialog.findViewById(R.id.picker_month);
        assertEquals(View.GONE, dialog.findViewById(R.id.picker_day).getVisibility());
        assertEquals("May", month.getDisplayedValues()[month.getValue()]);
        month.setValue(11);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2030, picked[0]);
        assertEquals(11, picked[1]);
    }
}
