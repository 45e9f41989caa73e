/*
 * A FrameLayout cell that inflates its layout into itself and exposes a label, two checkboxes, a
 * seek bar and a progress label as public fields for callers to fill and read.
 */
package cc.megaman.led.view;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import cc.megaman.led.R;

public class SceneSettingCell extends FrameLayout {

    @InjectView(R.id.textview_name)
    public TextView name;
    @InjectView(R.id.checkbox_enable)
    public CheckBox enable;
    @InjectView(R.id.textview_progress)
    public TextView seekBarProgress;
    @InjectView(R.id.seekbar)
    public SeekBar seekBar;
    @InjectView(R.id.checkbox_onoff)
    public CheckBox onOff;

    public SceneSettingCell(Context context) {
        super(context);
        inflate(context, R.layout.cell_scene_setting, this);
        // Must follow inflate, since injection looks the fields up among the inflated children.
        ButterKnife.inject(this);
    }
}
