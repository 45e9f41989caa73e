/*
 * Shows a row with a title, given either as plain text or as any caller-supplied view, beside a
 * checkbox. Checkbox toggles are forwarded to an OnSwitchCheckChangedListener. Each constructor
 * inflates cell_checkbox into the cell before injecting, so the view fields are set before any
 * other method runs. The internal checkbox listener is attached only while an outer listener is
 * set, and setSwitchChecked detaches it around changes made from code.
 */
package cc.megaman.led.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import cc.megaman.led.R;

public class CheckBoxCell extends FrameLayout {
	@InjectView(R.id.container_view)
	FrameLayout containerView;
	@InjectView(R.id.textview_title)
	TextView title;
	@InjectView(R.id.checkbox)
	CheckBox checkBox;
	OnSwitchCheckChangedListener onSwitchCheckChangedListener;
	/**
	 * Relays checkbox changes to the outer listener and dereferences it, so it may only be
	 * attached while that listener is non-null.
	 */
	CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
			onSwitchCheckChangedListener.onSwitchCheckChanged(CheckBoxCell.this, isChecked);
		}
	};

	public CheckBoxCell(Context context) {
		super(context);
		sharedConstructor(context);
	}

	public CheckBoxCell(Context context, AttributeSet attrs) {
		super(context, attrs);
		sharedConstructor(context);
	}

	public CheckBoxCell(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		sharedConstructor(context);
	}

	private void sharedConstructor(Context context) {
		inflate(context, R.layout.cell_checkbox, this);
		ButterKnife.inject(this);
	}

	public void setOnSwitchCheckChangedListener(OnSwitchCheckChangedListener onSwitchCheckChangedListener) {
		this.onSwitchCheckChangedListener = onSwitchCheckChangedListener;
		// Passing null detaches the adapter, so later toggles notify nobody.
		checkBox.setOnCheckedChangeListener(onSwitchCheckChangedListener == null ? null : onCheckedChangeListener);
	}

	public OnSwitchCheckChangedListener getOnSwitchCheckChangedListener() {
		return onSwitchCheckChangedListener;
	}

	public void setTitle(String text) {
		containerView.removeAllViews();
		title.setVisibility(View.VISIBLE);
		title.setText(text);
	}

	/**
	 * Hides the text title and replaces any earlier custom view. setTitle undoes this by clearing
	 * the container.
	 */
	public void setTitleView(View view) {
		title.setVisibility(View.GONE);
		containerView.removeAllViews();
		containerView.addView(view);
	}

	public void setSwitchChecked(boolean checked) {
		// Detaching first keeps a change made from code from reaching the listener.
		checkBox.setOnCheckedChangeListener(null);
		checkBox.setChecked(checked);
		checkBox.setOnCheckedChangeListener(onSwitchCheckChangedListener == null ? null : onCheckedChangeListener);
	}

	public interface OnSwitchCheckChangedListener {
		public void onSwitchCheckChanged(CheckBoxCell cell, boolean checked);
	}

}
