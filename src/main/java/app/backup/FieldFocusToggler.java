/*
 * Shows the button only while the text field has focus and holds text, and hides it when focus
 * leaves.
 */
package app.backup;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class FieldFocusToggler implements View.OnFocusChangeListener {

	public EditText input;
	public Button button;
	
	public FieldFocusToggler(EditText input,Button button)
	{
	      this.input=input;
	      this.button=button;
	}
	
	
	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		// Reads the stored input field, not the view argument, so the listener is meant for that
		// field.
		String password=input.getText().toString();
		if(hasFocus)
		{
			if(password.length()>0)
				button.setVisibility(Button.VISIBLE);
			else
				button.setVisibility(Button.INVISIBLE);
		}
		else 
		{
			button.setVisibility(Button.INVISIBLE);
				
		}
			
	}

}
