/*
 * Row view for a scene. Its constructor inflates cell_scene into the cell and injects the name,
 * play and setting views, which callers configure directly.
 */
package cc.megaman.led.view;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import cc.megaman.led.R;

public class SceneCell extends FrameLayout {

	@InjectView(R.id.textview_name)
	public TextView name;
	@InjectView(R.id.button_play)
	public ImageButton play;
	@InjectView(R.id.button_setting)
	public ImageButton setting;

	public SceneCell(Context context) {
		super(context);
		this.inflate(context, R.layout.cell_scene, this);
		ButterKnife.inject(this);
	}
}
