/*
 * Composite view that inflates an auto-complete text field and a clear button, then applies
 * Android-namespace XML attributes to the inner field: maxLength, hint, imeOptions, background,
 * textColor, password and editable. A text watcher shows the clear button while the field has text
 * and hides it when the field is empty, and a click on the button empties the field. The public
 * getters, setters and listener methods forward to the inner field. Saved state carries one int,
 * savedValue, through save and restore.
 */
package com.dordero.android.ibackup.activity.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.backup.FieldFocusToggler;

import com.dordero.android.ibackup.activity.R;

public class ClearableAutoCompleteEditText extends RelativeLayout {

	/**
	 * Public so callers can reach the inner field and button directly, past the forwarding methods
	 * below.
	 */
	public AutoCompleteTextView editText;
	public Button clearButton;
	static final RelativeLayout.LayoutParams wrapParams = new RelativeLayout.LayoutParams(
			RelativeLayout.LayoutParams.WRAP_CONTENT,
			RelativeLayout.LayoutParams.WRAP_CONTENT);
	static final RelativeLayout.LayoutParams matchHeightParams = new RelativeLayout.LayoutParams(
			RelativeLayout.LayoutParams.WRAP_CONTENT,
			RelativeLayout.LayoutParams.MATCH_PARENT);

	LayoutInflater inflater = null;
	String androidNamespace = "http://schemas.android.com/apk/res/android";
	/**
	 * Only copied into SavedState and back out of it. No code in this class sets it otherwise, so
	 * it stays 0 unless a restore supplies another value.
	 */
	private int savedValue;

	public ClearableAutoCompleteEditText(Context context, AttributeSet attr) {
		super(context, attr);
		// A literal maxLength is read first. If that gives -1, the attribute is read as a resource
		// id and resolved with getInteger, so for example maxLength="@integer/x" still ends up as
		// a number.
		int maxLength = attr.getAttributeIntValue(
				"http://schemas.android.com/apk/res/android", "maxLength", -1);
		if (maxLength == -1) {
			maxLength = attr
					.getAttributeResourceValue(androidNamespace, "maxLength", maxLength);
			if (maxLength != -1)
				maxLength = getContext().getResources()
						.getInteger(maxLength);
		}

		// The hint is read only as a resource id. A literal string hint yields -1 and is ignored.
		int hint = attr.getAttributeResourceValue(androidNamespace, "hint", -1);

		int imeOptions = attr.getAttributeIntValue(androidNamespace,
				"imeOptions", -1);

		int editTextBackGround = attr.getAttributeResourceValue(
				androidNamespace, "background", -1);

		int editTextColor = attr.getAttributeIntValue(androidNamespace,
				"textColor", -1);

		boolean password = attr.getAttributeBooleanValue(androidNamespace,
				"password", false);

		boolean editable = attr.getAttributeBooleanValue(androidNamespace,
				"editable", true);

		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.clearable_edit_autofilltext, this, true);

		editText = (AutoCompleteTextView) findViewById(R.id.id_edittextauto);
		editText.setTypeface(Typeface.DEFAULT);
		// Suggestions appear from the first typed character.
		editText.setThreshold(1);

		// editable="false" removes the key listener, so typing has no effect.
		if (!editable) {
			editText.setKeyListener(null);
		}

		// Only non-password fields get the text, no-suggestions and email input type; password
		// fields keep the input type from the layout.
		if (!password) {
			editText.setInputType(InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
						| InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		}

		if (hint != -1) {
			editText.setHint(hint);
		}

		if (editTextBackGround != -1) {
			editText.setBackgroundResource(editTextBackGround);
		}

		if (editTextColor != -1) {
			editText.setTextColor(editTextColor);
		}
		editText.setTextColor(Color.BLACK);
		if (maxLength != -1) {
			InputFilter[] FilterArray = new InputFilter[1];
			FilterArray[0] = new InputFilter.LengthFilter(maxLength);
			editText.setFilters(FilterArray);
		}

		// -1 means the attribute was absent, so the defaults here are used; otherwise the XML
		// value is applied as given.
		if (imeOptions == -1) {
			editText.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
			editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

		} else {
			editText.setImeOptions(imeOptions);
		}


		// Clicking the field makes the cursor visible.
		editText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				editText.setCursorVisible(true);
			}
		});

		// The button is found by its tag "button" in the inflated layout and starts invisible
		// because the field starts empty.
		clearButton = (Button) findViewWithTag("button");
		clearButton.setVisibility(View.INVISIBLE);

		// Both helpers need editText and clearButton, so they must run after the lookups above.
		setupClearButton();
		setupTextWatcher();
	}

	void setupClearButton() {
		clearButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				editText.setText("");
			}
		});
	}

	void setupTextWatcher() {
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable editable) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Runs on every edit, including the empty setText from the clear button, which
				// hides the button again.
				if (s.length() > 0) {
					clearButton.setVisibility(View.VISIBLE);
				} else {
					clearButton.setVisibility(View.INVISIBLE);
				}
			}
		});

		// The overridden setOnFocusChangeListener below also targets editText, so a later call to
		// it replaces this toggler.
		editText.setOnFocusChangeListener(new FieldFocusToggler(editText, clearButton));
	}

	@Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState state = new SavedState(superState);
        state.savedValue = savedValue;

        return state;
    }

	@Override
	public void onRestoreInstanceState(Parcelable parcelable) {
		// State that is not this class's own goes straight to the superclass.
		if (! (parcelable instanceof SavedState)) {
			super.onRestoreInstanceState(parcelable);
			return;
		}

		SavedState savedState = (SavedState) parcelable;

		super.onRestoreInstanceState(savedState.getSuperState());

		savedValue = savedState.savedValue;
	}

	static class SavedState extends BaseSavedState {

		int savedValue;

		/**
		 * Reads in the order writeToParcel writes: superclass state first, then the int.
		 */
		private SavedState(Parcel source) {
			super(source);

			savedValue = source.readInt();
		}
		SavedState(Parcelable superState) {
			super(superState);
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);

			dest.writeInt(savedValue);
		}

		/**
		 * The Parcelable framework uses this to rebuild SavedState from a Parcel.
		 */
		public static final Creator<SavedState> CREATOR
		  = new Creator<SavedState>() {

		      @Override
		      public SavedState createFromParcel(Parcel source) {
		          return new SavedState(source);
		      }

		      @Override
		      public SavedState[] newArray(int size) {
		          return new SavedState[size];
		      }
		};
	}

	public Editable getText() {
		return editText.getText();
	}

	public void setError(CharSequence error) {
		editText.setError(error);
	}

	public void setText(String text) {
		editText.setText(text);
	}

	public void setHint(int hintId) {
		editText.setHint(hintId);
	}

	public void setHint(String hint) {
		editText.setHint((CharSequence) hint);
	}

	public void setOnEditorActionListener(
			TextView.OnEditorActionListener listener) {
		editText.setOnEditorActionListener(listener);
	}

	/**
	 * The adapter provides the suggestions the field shows while typing.
	 */
	public void setListToPopuplate(ArrayAdapter<String> arrayAdapter) {
		editText.setAdapter(arrayAdapter);
	}

	/**
	 * Focus listeners go to the inner field, not to this layout.
	 */
	@Override
	public void setOnFocusChangeListener(OnFocusChangeListener listener) {
		editText.setOnFocusChangeListener(listener);
	}
}
