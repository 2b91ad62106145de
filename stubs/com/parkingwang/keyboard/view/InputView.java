// Stand-in for the parkingwang plate keyboard (com.parkingwang.keyboard), which no registry serves.
// The plate number in one box per character: 7, or 8 for a new-energy plate. Tapping a box selects it
// (and clicks this view, which opens the attached keyboard).
package com.parkingwang.keyboard.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class InputView extends LinearLayout {
    private final TextView[] cells = new TextView[8];
    private int selected;

    public InputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        int height = (int) (40 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < cells.length; i++) {
            final int index = i;
            TextView cell = new TextView(context);
            cell.setGravity(Gravity.CENTER);
            cell.setTextColor(Color.DKGRAY);
            cell.setTextSize(18);
            cell.setOnClickListener(v -> {
                select(index);
                performClick();
            });
            LayoutParams params = new LayoutParams(0, height, 1);
            params.setMargins(2, 2, 2, 2);
            addView(cell, params);
            cells[i] = cell;
        }
        set8thVisibility(false);
    }

    public void set8thVisibility(boolean visible) {
        cells[7].setVisibility(visible ? View.VISIBLE : View.GONE);
        select(Math.min(selected, size() - 1));
    }

    public void updateNumber(String number) {
        for (int i = 0; i < cells.length; i++) {
            cells[i].setText(i < number.length() ? String.valueOf(number.charAt(i)) : "");
        }
        select(Math.min(number.length(), size() - 1));
    }

    public String getNumber() {
        StringBuilder number = new StringBuilder();
        for (int i = 0; i < size(); i++) {
            number.append(cells[i].getText());
        }
        return number.toString();
    }

    public boolean isCompleted() {
        return getNumber().length() == size();
    }

    public int getSelectedIndex() {
        return selected;
    }

    /**
     * Puts the key into the selected box and moves on to the next one
     */
    public void input(String key) {
        cells[selected].setText(key);
        select(Math.min(selected + 1, size() - 1));
    }

    /**
     * Clears the selected box, or the one before it when it is empty
     */
    public void delete() {
        if (cells[selected].length() == 0 && selected > 0) {
            select(selected - 1);
        }
        cells[selected].setText("");
    }

    private int size() {
        return cells[7].getVisibility() == View.VISIBLE ? 8 : 7;
    }

    private void select(int index) {
        selected = index;
        for (int i = 0; i < cells.length; i++) {
            cells[i].setBackgroundColor(Color.parseColor(i == index ? "#BBD6FF" : "#EEEEEE"));
        }
    }
}
