package com.dordero.android.ibackup.activity.util;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

/**
 * Shows the clear button only while the field has focus and holds text.
 */
public class ClearableEditTextOnFocusChangeListener implements View.OnFocusChangeListener{
	
	public 	EditText edit_text1;
	public 	Button btn_clear1;

	public ClearableEditTextOnFocusChangeListener(EditText edit_text, Button btn_clear) {
		this.edit_text1	= edit_text;
		this.btn_clear1	= btn_clear;
	}
	
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		
		String filter=edit_text1.getText().toString();
		if (hasFocus){
			if(filter.length() > 0){
				btn_clear1.setVisibility(View.VISIBLE);
			}else{
				// INVISIBLE, unlike GONE, keeps the button's space so the layout does not shift.
				btn_clear1.setVisibility(View.INVISIBLE);
			}
		}else{
			
			btn_clear1.setVisibility(View.INVISIBLE);
		}
	}
}
