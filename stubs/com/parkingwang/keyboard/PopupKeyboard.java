// Stand-in for the parkingwang plate keyboard (com.parkingwang.keyboard), which no registry serves.
// A key board at the bottom of the activity: provinces for the first character, else letters and
// digits, plus delete and done.
package com.parkingwang.keyboard;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.parkingwang.keyboard.view.InputView;

public class PopupKeyboard {
    private static final String PROVINCES = "京津沪渝冀豫云辽黑湘皖鲁新苏浙赣鄂桂甘晋蒙陕吉闽贵粤青藏川宁琼";
    private static final String CHARACTERS = "1234567890QWERTYUPASDFGHJKLZXCVBNM";

    private final LinearLayout keys;
    private final KeyboardInputController controller = new KeyboardInputController(this);
    InputView inputView;
    private Activity activity;

    public PopupKeyboard(Context context) {
        keys = new LinearLayout(context);
        keys.setOrientation(LinearLayout.VERTICAL);
        keys.setBackgroundColor(Color.parseColor("#D5D8DD"));
        keys.setClickable(true);
    }

    public KeyboardInputController getController() {
        return controller;
    }

    public void attach(InputView inputView, Activity activity) {
        this.inputView = inputView;
        this.activity = activity;
        inputView.setOnClickListener(v -> show());
    }

    public boolean isShown() {
        return keys.getParent() != null;
    }

    public void show() {
        if (!isShown()) {
            FrameLayout content = activity.findViewById(android.R.id.content);
            content.addView(keys, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        }
        keys.removeAllViews();
        // This stub has only two key sets: provinces for the first box, and the same letters and
        // digits for every other box. The library picks keys by position and plate type, adding
        // characters such as 港, 澳, 学 and 警 for the last box.
        String characters = inputView.getSelectedIndex() == 0 ? PROVINCES : CHARACTERS;
        LinearLayout row = null;
        for (int i = 0; i < characters.length(); i++) {
            if (i % 10 == 0) {
                row = new LinearLayout(activity);
                keys.addView(row);
            }
            final String key = String.valueOf(characters.charAt(i));
            addKey(row, key).setOnClickListener(v -> {
                inputView.input(key);
                show();
            });
        }
        row = new LinearLayout(activity);
        keys.addView(row);
        addKey(row, "删除").setOnClickListener(v -> {
            inputView.delete();
            show();
        });
        addKey(row, "完成").setOnClickListener(v -> dismiss(activity));
    }

    public void dismiss(Activity activity) {
        if (isShown()) {
            ((ViewGroup) keys.getParent()).removeView(keys);
        }
    }

    private TextView addKey(LinearLayout row, String text) {
        TextView key = new TextView(activity);
        key.setText(text);
        key.setGravity(Gravity.CENTER);
        key.setTextColor(Color.BLACK);
        key.setBackgroundColor(Color.WHITE);
        key.setPadding(0, 24, 0, 24);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        params.setMargins(3, 3, 3, 3);
        row.addView(key, params);
        return key;
    }
}
