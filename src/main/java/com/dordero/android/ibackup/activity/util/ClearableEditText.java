/*
 * Composite text field with one action button, inflated from a layout and configured from the same
 * Android-namespace XML attributes as the auto-complete variant. For plain fields the button is
 * set to GONE, with a click handler that clears the text. For password fields a text watcher shows
 * the button while there is text, and its click toggles between masked and revealed input, tracked
 * in passwordVisibility. applyPasswordVisibility sets either mode directly. Instance state freezes
 * only this view and stores the children's hierarchy state inside its own SavedState. This keeps
 * the child ids from clashing when several of these views share one layout.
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
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.backup.FieldFocusToggler;

import com.dordero.android.ibackup.activity.R;

public class ClearableEditText extends RelativeLayout {


	public EditText editText;
	public Button actionButton;

	LayoutInflater inflater = null;
	/**
	 * The inflated layout's root RelativeLayout, found by id and exposed publicly.
	 */
	public RelativeLayout container;
	String androidNamespace = "http://schemas.android.com/apk/res/android";
	/**
	 * Holds "hidden" or "show" and is updated by the toggle click. The starting value "hidden"
	 * means password fields begin masked.
	 */
	public String passwordVisibility = "hidden";
	public ClearableEditText(final Context context, AttributeSet attr) {
		super(context, attr);
		// A literal maxLength is read first; if that gives -1, the value is resolved through a
		// resource id with getInteger.
		int maxLength = attr.getAttributeIntValue(
				"http://schemas.android.com/apk/res/android", "maxLength", -1);
		if (maxLength == -1) {
			maxLength = attr
					.getAttributeResourceValue(androidNamespace, "maxLength", maxLength);
			if (maxLength != -1)
				maxLength = getContext().getResources()
						.getInteger(maxLength);
		}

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
		inflater.inflate(R.layout.clearable_edit_text, this, true);
		// The inner field is found by its tag "edittext" in the inflated layout.
		editText = (EditText) findViewWithTag("edittext");
		editText.setCursorVisible(true);
		editText.setTypeface(Typeface.DEFAULT);
		container = (RelativeLayout) findViewById(R.id.relative_layout);
		if (!editable) {
			editText.setKeyListener(null);
		}

		// Password fields keep the input type from the layout until applyPasswordVisibility sets
		// one.
		if (!password) {
			editText.setInputType(InputType.TYPE_CLASS_TEXT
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

		if (imeOptions == -1) {
			editText.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
			editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

		} else {
			editText.setImeOptions(imeOptions);
		}

		actionButton = (Button) findViewWithTag("button");
		// GONE takes no space. Nothing in this class makes the button visible for non-password
		// fields.
		actionButton.setVisibility(View.GONE);


		// For password fields this clear handler is replaced by the toggle below, because a view
		// keeps only one click listener.
		setupClearButton();

		if (password) {
			setupTextWatcher();
			// Starts password fields masked with the hide icon.
			applyPasswordVisibility(passwordVisibility);
			// For password fields the button toggles the password visibility
			actionButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// InputType.TYPE_CLASS_TEXT is the class set when revealing, here or in
					// applyPasswordVisibility. That case masks again; any other type reveals.
					if ((editText.getInputType() & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_TEXT) {

						// The variation alone (0x80) has class bits 0, so the next click's test,
						// 0x80 & 0x0f = 0, fails and reveals. After a reveal the type is
						// TYPE_CLASS_TEXT (1), so 1 & 0x0f = 1 and the next click masks.
						editText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
						editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
						// Changing the input type can move the selection, so the cursor is put
						// back at the end of the text.
						editText.setSelection(editText.getText().length());
						passwordVisibility = "hidden";
						{

							actionButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.hide_password_icon));;
						}
					} else {
						passwordVisibility = "show";
						editText.setInputType(InputType.TYPE_CLASS_TEXT);
						editText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
						editText.setSelection(editText.getText().length());

						{

							actionButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.show_password_icon));;
						}
					}
				}
			});

		}
	}

	public void addTextChangedListener(TextWatcher listener) {
		editText.addTextChangedListener(listener);
	}

	void setupClearButton() {
		actionButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				editText.setText("");
			}
		});
	}

	/**
	 * Throws NullPointerException on null. Any string other than "hidden", ignoring case, reveals
	 * the text, for example "show". passwordVisibility is left unchanged.
	 */
	public void applyPasswordVisibility(String showPassword) {
		if (showPassword.equalsIgnoreCase("hidden")) {

			{

					editText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
					editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
					editText.setSelection(editText.getText().length());
					actionButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.hide_password_icon));
			}
		} else {
			// The revealed type has TYPE_CLASS_TEXT as its class, so the toggle's next click masks
			// again.
			editText.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			editText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
			editText.setSelection(editText.getText().length());
			{

				actionButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.show_password_icon));
			}
		}
	}

	/**
	 * Called only for password fields. The empty case uses INVISIBLE, so the button keeps its
	 * space.
	 */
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
				if (s.length() > 0) {
					actionButton.setVisibility(View.VISIBLE);
				} else {
					actionButton.setVisibility(View.INVISIBLE);
				}
			}
		});
		// The overridden setOnFocusChangeListener also targets editText, so a later call to it
		// replaces this toggler.
		editText.setOnFocusChangeListener(new FieldFocusToggler(editText, actionButton));
	}

	@Override
	protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
	    // Only this view is frozen; the children's state is kept
	    // inside this view's own saved state
	    dispatchFreezeSelfOnly(container);
	}

	@Override
	protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
	    // Mirrors dispatchSaveInstanceState, so children are not thawed from the shared container
	    // by id.
	    dispatchThawSelfOnly(container);
	}

	@Override
	public Parcelable onSaveInstanceState() {
	    Parcelable superState = super.onSaveInstanceState();
	    SavedState state = new SavedState(superState);
	    // Each child saves its own hierarchy into this private array instead of the activity-wide
	    // container.
	    state.hierarchyState = new SparseArray<Parcelable>();
	    for (int i = 0; i < getChildCount(); i++) {
	        getChildAt(i).saveHierarchyState(state.hierarchyState);
	    }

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
	    // Children are restored from the array that onSaveInstanceState filled, keyed by the same
	    // ids.
	    for (int i = 0; i < getChildCount(); i++) {
	        getChildAt(i).restoreHierarchyState(savedState.hierarchyState);
	    }
	}

	static class SavedState extends BaseSavedState {

		SparseArray hierarchyState;
		/**
		 * The loader is passed through to readSparseArray so that children's Parcelable states can
		 * be rebuilt.
		 */
		private SavedState(Parcel source, ClassLoader loader) {
			super(source);

			hierarchyState = source.readSparseArray(loader);
		}
		SavedState(Parcelable superState) {
			super(superState);
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);

			// Written after the superclass state, in the order the Parcel constructor reads it.
			dest.writeSparseArray(hierarchyState);
		}

		/**
		 * As a ClassLoaderCreator the framework can supply a class loader; the plain variant
		 * passes null.
		 */
		public static final ClassLoaderCreator<SavedState> CREATOR
		  = new ClassLoaderCreator<SavedState>() {

		      @Override
		      public SavedState createFromParcel(Parcel source) {
		          return new SavedState(source, null);
		      }

		      @Override
		      public SavedState createFromParcel(Parcel source, ClassLoader loader) {
		          return new SavedState(source, loader);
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

	public void setText(String text) {
		editText.setText(text);
	}

	public void setHint(int hintId) {
		editText.setHint(hintId);
	}

	public void setHint(String hint) {
		editText.setHint((CharSequence) hint);
	}

	/**
	 * Changes only the content type integer and leaves the key listener and transformation as they
	 * are.
	 */
	public void setRawInputType(int type) {
		editText.setRawInputType(type);
	}

	public void setOnEditorActionListener(
			TextView.OnEditorActionListener listener) {
		editText.setOnEditorActionListener(listener);
	}

	public void setEllipsize(TextUtils.TruncateAt endTruncate) {
		editText.setEllipsize(endTruncate);
	}

	@Override
	public void setOnFocusChangeListener(OnFocusChangeListener listener) {
		editText.setOnFocusChangeListener(listener);
	}

	public void setError(CharSequence error) {
		editText.setError(error);
	}
}
