/*
 * Shows a bottom sheet listing one tappable row per string in items, with the rows built in code
 * inside the inflated picker layout. The row at selectedIndex is drawn in a highlight color and
 * the rest in the normal text color. Tapping a row reports its position and text to the listener
 * and then dismisses the sheet; the cancel row only dismisses, with no callback.
 */
package com.quasavo.sacontacts.ui.common;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.quasavo.sacontacts.R;

/**
 * CommonBottomSheetPicker: 通用底部选择器封装
 * 支持居中、选中项高亮、取消按钮、点击外部消失。
 */
public class CommonBottomSheetPicker {

    public interface OnItemSelectedListener {
        void onCommonBottomSheetItemSelected(int index, String value);
    }

    /**
     * selectedIndex matches at most one row, so a value outside 0..items.length-1, such as -1,
     * leaves every row in the normal color. Rows appear in array order, so index i in the callback
     * always refers to items[i].
     */
    public static void show(Context context, String[] items, int selectedIndex, OnItemSelectedListener listener) {
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(context);
        View bottomSheetView = LayoutInflater.from(context).inflate(R.layout.dialog_common_picker, null);

        int primaryColor = context.getColor(R.color.button_text_danger_color);
        int textColor = context.getColor(R.color.button_text_color);
        int cancelColor = context.getColor(R.color.button_cancel_text_color);

        LinearLayout pickerContainer = bottomSheetView.findViewById(R.id.picker_container);

        for (int i = 0; i < items.length; i++) {
            // Copied into a final local so each click lambda captures its own position rather than
            // the changing loop variable.
            final int index = i;
            TextView textView = new TextView(context);
            textView.setText(items[i]);
            textView.setTextSize(18);
            textView.setGravity(Gravity.CENTER);
            textView.setPadding(0, 32, 0, 32);
            textView.setBackgroundResource(R.drawable.bg_picker_item);
            
            if (index == selectedIndex) {
                textView.setTextColor(primaryColor);
            } else {
                textView.setTextColor(textColor);
            }
            
            textView.setOnClickListener(v -> {
                listener.onCommonBottomSheetItemSelected(index, items[index]);
                bottomSheetDialog.dismiss();
            });
            
            pickerContainer.addView(textView);
        }

        TextView cancelText = bottomSheetView.findViewById(R.id.picker_cancel);
        cancelText.setTextColor(cancelColor);
        cancelText.setOnClickListener(v -> bottomSheetDialog.dismiss());
        bottomSheetDialog.setContentView(bottomSheetView);
        bottomSheetDialog.show();
    }
}
