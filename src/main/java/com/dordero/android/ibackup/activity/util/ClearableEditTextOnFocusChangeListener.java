/*
 * Keeps a clear button visible only while its text field has focus and holds text; losing focus
 * always hides it. INVISIBLE, not GONE, is used, so the button keeps its layout space.
 */
package com.dordero.android.ibackup.activity.util;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class ClearableEditTextOnFocusChangeListener implements View.OnFocusChangeListener{
	
	public 	EditText edit_text;
	public 	Button btn_clear;

	public ClearableEditTextOnFocusChangeListener(EditText edit_text, Button btn_clear) {
		this.edit_text	= edit_text;
		this.btn_clear	= btn_clear;
	}
	
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		
		String filter=edit_text.getText().toString();
		if (hasFocus){
			if(filter.length() > 0){
				btn_clear.setVisibility(View.VISIBLE);
			}else{
				btn_clear.setVisibility(View.INVISIBLE);
			}
		}else{
			
			btn_clear.setVisibility(View.INVISIBLE);
		}
	}
}
