package com.ralrino.ivy.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class EditTextCustom extends EditText {

	public EditTextCustom(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
