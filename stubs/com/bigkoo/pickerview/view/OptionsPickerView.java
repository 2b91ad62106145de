// Stand-in for Android-PickerView (com.bigkoo.pickerview), which no registry serves:
// a dialog with one wheel per option level; the second level follows the first.
package com.bigkoo.pickerview.view;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.bigkoo.pickerview.listener.OnOptionsSelectListener;

import java.util.List;

public class OptionsPickerView<T> {
    private final Context context;
    private final OnOptionsSelectListener listener;
    private List<T> options1;
    private List<List<T>> options2;

    public OptionsPickerView(Context context, OnOptionsSelectListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void setPicker(List<T> options1) {
        setPicker(options1, null);
    }

    public void setPicker(List<T> options1, List<List<T>> options2) {
        this.options1 = options1;
        this.options2 = options2;
    }

    public void show() {
        LinearLayout layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER);
        final NumberPicker wheel1 = addWheel(layout, options1);
        final NumberPicker wheel2 = options2 == null || options2.isEmpty() ? null : addWheel(layout, options2.get(0));
        if (wheel2 != null) {
            wheel1.setOnValueChangedListener((picker, oldValue, value) -> fill(wheel2, options2.get(value)));
        }
        // The third index is always 0 and the view null here, whereas Android-PickerView passes
        // its third wheel's index and the clicked view; this setPicker also has no three-level
        // form.
        new AlertDialog.Builder(context)
                .setView(layout)
                .setNegativeButton("取消", null)
                .setPositiveButton("确定", (dialog, which) -> listener.onOptionsSelect(
                        wheel1.getValue(), wheel2 == null ? 0 : wheel2.getValue(), 0, null))
                .show();
    }

    private NumberPicker addWheel(LinearLayout layout, List<T> items) {
        NumberPicker wheel = new NumberPicker(context);
        wheel.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        fill(wheel, items);
        layout.addView(wheel);
        return wheel;
    }

    private void fill(NumberPicker wheel, List<T> items) {
        String[] texts = new String[Math.max(items.size(), 1)];
        texts[0] = "";
        for (int i = 0; i < items.size(); i++) {
            texts[i] = String.valueOf(items.get(i));
        }
        // The shown values are swapped while the range may still be longer than the new list
        wheel.setDisplayedValues(null);
        wheel.setMaxValue(texts.length - 1);
        wheel.setDisplayedValues(texts);
        wheel.setValue(0);
    }
}
