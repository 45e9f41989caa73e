/*
 * Row view for a group. The constructor inflates cell_group into the cell itself and then injects
 * its ten public view fields. After construction these fields are set, and callers read and
 * configure them directly. Only a Context constructor exists, so the cell is created in code.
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

public class GroupCell extends FrameLayout {

	@InjectView(R.id.textview_name)
	public TextView name;
	@InjectView(R.id.mark_partiallyconnected)
	public View markParitiallyConnected;
	@InjectView(R.id.checkbox_bluetooth)
	public FlashingCheckBox bluetooth;
	@InjectView(R.id.checkbox_onoff)
	public CheckBox onOff;
	@InjectView(R.id.button_setting)
	public ImageButton setting;
	@InjectView(R.id.button_scene)
	public ImageButton scene;
	@InjectView(R.id.textview_progress)
	public TextView seekBarProgress;
	@InjectView(R.id.seekbar)
	public SeekBar seekBar;
	@InjectView(R.id.container_buttons)
	public View buttonsContainer;
	@InjectView(R.id.container_accessdenied)
	public View accessDeniedView;

	public GroupCell(Context context) {
		super(context);
		// Inflating must come first, because injecting before the children exist would throw at
		// the first missing id.
		this.inflate(context, R.layout.cell_group, this);
		ButterKnife.inject(this);
	}
}
