/*
 * Builds a title-less, full-width dialog from a layout and prefills its text field; OK reads the
 * field and the checked colour and font buttons and passes them to the listener before dismissing,
 * while Cancel dismisses without calling it.
 */
package com;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.mivevia.magicbrush.BrushEditActivity;
import com.mivevia.magicbrush.R;

/**
 * Asks for a text, its colour and its font. OK hands a non-empty text to the listener and
 * closes; OK on an empty field keeps the dialog open.
 */
public class TextInputDialog extends Dialog {

    public TextInputDialog(Context context, String text, final BrushEditActivity.TextListener listener) {
        super(context);
        // The window feature must be requested before the content view is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_text_input);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final EditText editText = findViewById(R.id.et_text);
        editText.setText(text);
        final RadioGroup colours = findViewById(R.id.rg_colour);
        final RadioGroup fonts = findViewById(R.id.rg_font);
        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                String entered = editText.getText().toString();
                // Whitespace-only text counts as empty, but the text passed on keeps its spaces.
                if (entered.trim().isEmpty()) {
                    return;
                }
                // The colour is the checked button's own text colour and the font name is the
                // other checked button's label, so the layout's buttons carry both.
                RadioButton colour = findViewById(colours.getCheckedRadioButtonId());
                RadioButton font = findViewById(fonts.getCheckedRadioButtonId());
                // The fonts are the framework's own families, so there is no font file.
                listener.onTextAdded(entered, colour.getCurrentTextColor(), font.getText().toString(), null);
                dismiss();
            }
        });
        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dismiss();
            }
        });
    }
}
