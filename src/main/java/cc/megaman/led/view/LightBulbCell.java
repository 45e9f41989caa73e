/*
 * Row view for a single light. The constructor inflates cell_lightbulb into the cell itself and
 * then injects its eight public view fields, which callers read and configure directly. Only a
 * Context constructor exists, so the cell is created in code.
 */
package cc.megaman.led.view;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import cc.megaman.led.R;

public class LightBulbCell extends FrameLayout {

	@InjectView(R.id.textview_name)
	public TextView name;
	@InjectView(R.id.checkbox_bluetooth)
	public FlashingCheckBox bluetooth;
	@InjectView(R.id.checkbox_onoff)
	public CheckBox onOff;
	@InjectView(R.id.textview_progress)
	public TextView seekBarProgress;
	@InjectView(R.id.seekbar)
	public SeekBar seekBar;
	@InjectView(R.id.button_setting)
	public ImageButton setting;
	@InjectView(R.id.container_buttons)
	public View buttonsContainer;
	@InjectView(R.id.container_accessdenied)
	public View accessDeniedView;

	public LightBulbCell(Context context) {
		super(context);
		// Inflating must come before injecting, or the first lookup would throw.
		this.inflate(context, R.layout.cell_lightbulb, this);
		ButterKnife.inject(this);
	}
}
