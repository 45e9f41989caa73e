/*
 * A single-line text field whose Done key calls an OnEnterPressedListener. setIsEditing moves
 * focus and the soft keyboard into or out of the field. The constructors set plain text input with
 * a Done action and install the editor-action handler, except in the layout editor preview.
 * isEditing only records the last value passed to setIsEditing.
 */
package cc.megaman.led.view;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

public class OneLineEditText extends EditText {

	private boolean isEditing;
	private OnEnterPressedListener onEnterPressedListener;

	public void setOnEnterPressedListener(OnEnterPressedListener onEnterPressedListener) {
		this.onEnterPressedListener = onEnterPressedListener;
	}

	public interface OnEnterPressedListener {
		public void onEnterPressed(OneLineEditText oneLineEditText);
	}

	public OneLineEditText(Context context) {
		super(context);
		this.sharedConstructor(context);
	}

	public OneLineEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.sharedConstructor(context);
	}

	public OneLineEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.sharedConstructor(context);
	}

	private void sharedConstructor(Context context) {
		this.isEditing = false;
		// Skipped in the layout editor preview, where the view is only drawn.
		if (!this.isInEditMode()) {
			this.setInputType(InputType.TYPE_CLASS_TEXT);
			this.setImeOptions(EditorInfo.IME_ACTION_DONE);
			this.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
					boolean handled = false;
					// Only Done is consumed, even when no listener is set. Other actions return
					// false so default handling runs.
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						if (onEnterPressedListener != null) {
							onEnterPressedListener.onEnterPressed(OneLineEditText.this);
						}
						handled = true;
					}
					return handled;
				}
			});
		}
	}

	public void setIsEditing(boolean editing) {
		this.isEditing = editing;
		final InputMethodManager inputMethodManager = (InputMethodManager) this.getContext().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		if (editing) {
			// Posting runs the focus request and showSoftInput on a later pass of the view's
			// message queue instead of during this call.
			this.post(new Runnable() {
				@Override
				public void run() {
					OneLineEditText.this.requestFocus();
					inputMethodManager.showSoftInput(OneLineEditText.this, 0);
				}
			});
		} else {
			this.clearFocus();
			// Hiding goes through this view's window token, so it closes the keyboard shown for
			// this window.
			inputMethodManager.hideSoftInputFromWindow(this.getWindowToken(), 0);
		}
	}

	public boolean isEditing() {
		return isEditing;
	}
}
