/*
 * A checkbox with a third, blinking state. setState picks Unchecked, Checked or Flashing, and
 * Flashing flips the checked drawable every 250 ms through a runnable reposted on the animation
 * timer. Both setState and the blinking change the value through setCheckedWithoutCallback. That
 * method calls the superclass setter with the outer listener detached, so neither the listener nor
 * the recorded state sees those changes. The public setChecked is ignored while flashing;
 * otherwise it keeps state in step with the checked value.
 */
package cc.megaman.led.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.CompoundButton;

public class FlashingCheckBox extends CheckBox {

	public enum State {
		Unchecked, Flashing, Checked
	}

	private static final long INTERVAL_FLASHING = 250;

	private FlashingRunnable flashingRunnable;
	private State state;
	private OnCheckedChangeListener onCheckedChangeListener;
	/**
	 * Relays changes to the outer listener and is attached only while that listener is non-null.
	 */
	private OnCheckedChangeListener internalCheckedChangeListener = new OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
			onCheckedChangeListener.onCheckedChanged(compoundButton, isChecked);
		}
	};

	public FlashingCheckBox(Context context) {
		super(context);
		sharedConstructor(context);
	}

	public FlashingCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		sharedConstructor(context);
	}

	public FlashingCheckBox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		sharedConstructor(context);
	}

	private void sharedConstructor(Context context) {
	}

	public void setState(State state) {
		// Flashing leaves the current value in place and starts blinking from it. The other two
		// states stop any blinking before setting the value.
		this.state = state;
		switch (state) {
		case Unchecked:
			this.stopFlashing();
			this.setCheckedWithoutCallback(false);
			break;
		case Checked:
			this.stopFlashing();
			this.setCheckedWithoutCallback(true);
			break;
		case Flashing:
			this.startFlashing();
			break;
		default:
			break;
		}
	}

	public State getState() {
		return state;
	}

	public void setCheckedWithoutCallback(boolean checked) {
		this.superSetOnCheckedChangeListener(null);
		// super.setChecked skips the override below, so state stays unchanged here.
		super.setChecked(checked);
		this.superSetOnCheckedChangeListener(onCheckedChangeListener != null ? internalCheckedChangeListener : null);
	}

	@Override
	public void setChecked(boolean checked) {
		// A null state means setState has not yet run, so the call goes through. While Flashing,
		// the call is dropped entirely.
		if (state == null || !state.equals(State.Flashing)) {
			super.setChecked(checked);
			state = checked ? State.Checked : State.Unchecked;
		}
	}

	@Override
	public void setOnCheckedChangeListener(OnCheckedChangeListener onCheckedChangeListener) {
		this.onCheckedChangeListener = onCheckedChangeListener;
		this.superSetOnCheckedChangeListener(onCheckedChangeListener == null ? null : internalCheckedChangeListener);
	}

	private void superSetOnCheckedChangeListener(OnCheckedChangeListener onCheckedChangeListener) {
		super.setOnCheckedChangeListener(onCheckedChangeListener);
	}

	private void setDrawableChecked(boolean checked) {
		this.setCheckedWithoutCallback(checked);
	}

	private void startFlashing() {
		if (this.flashingRunnable == null) {
			this.flashingRunnable = new FlashingRunnable();
		} else {
			// Reusing the runnable cancels its pending post first, so a second start never runs
			// two loops. isDrawableChecked carries over from the last blink.
			this.stopFlashing();
		}
		this.flashingRunnable.isWorking = true;
		this.postOnAnimation(flashingRunnable);
	}

	private void stopFlashing() {
		if (this.flashingRunnable != null) {
			this.flashingRunnable.isWorking = false;
			this.removeCallbacks(flashingRunnable);
		}
	}

	private class FlashingRunnable implements Runnable {
		boolean isWorking;
		boolean isDrawableChecked = false;

		@Override
		public void run() {
			// Example: starting from false, the first run shows checked, the next run 250 ms later
			// shows unchecked, and so on.
			isDrawableChecked = !isDrawableChecked;
			FlashingCheckBox.this.setDrawableChecked(isDrawableChecked);
			// Once stopFlashing clears this flag and removes the post, the loop ends.
			if (isWorking) {
				FlashingCheckBox.this.postOnAnimationDelayed(this, FlashingCheckBox.INTERVAL_FLASHING);
			}
		}
	}
}
