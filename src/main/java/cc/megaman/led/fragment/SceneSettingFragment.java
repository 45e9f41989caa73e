/*
 * Edits a scene's name and, for each bulb in the scene's group, whether the bulb takes part in the
 * scene, its brightness and whether it is on. onCreateSubView copies each bulb's stored
 * SceneSetting into an in-memory SceneSettingTransection held by the adapter. The list cells
 * change only these copies. Save writes the name, then creates, updates or deletes SceneSetting
 * rows to match the copies, and leaves. Cancel and the activity's back key both go through
 * onBackPressed, which asks for confirmation before leaving without saving.
 */
package cc.megaman.led.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SeekBar;

import butterknife.InjectView;

import cc.megaman.led.R;
import cc.megaman.led.activity.BaseActivity;
import cc.megaman.led.database.LightBulb;
import cc.megaman.led.database.Scene;
import cc.megaman.led.database.SceneSetting;
import cc.megaman.led.view.OneLineEditText;
import cc.megaman.led.view.SceneSettingCell;

import com.google.common.collect.Lists;

import hk.teldato.util.ButterKnifeHelper;

import java.util.List;

public class SceneSettingFragment extends MainBaseFragment implements OneLineEditText.OnEnterPressedListener {

  /**
   * A working copy for one bulb. isEnabled means a SceneSetting should exist for it. value and
   * isOn keep their defaults of 0 and false when the bulb had no stored setting.
   */
  private static class SceneSettingTransection {
    LightBulb lightBulb;
    boolean isEnabled;
    int value;
    boolean isOn;
  }

  private static final String BUNDLE_KEY_SCENE = "scene";
  ViewHolder viewHolder = new ViewHolder();
  Scene scene;
  Adapter adapter;


  public static final SceneSettingFragment newInstance(Scene scene) {
    SceneSettingFragment fragment = new SceneSettingFragment();

    Bundle args = new Bundle(1);
    args.putLong(BUNDLE_KEY_SCENE, scene.getId());
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * scene is set only when the key is present, and onCreateSubView reads scene, so the arguments
   * must come from newInstance.
   */
  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Bundle args = getArguments();
    if (args.containsKey(BUNDLE_KEY_SCENE)) {
      this.scene = Scene.load(Scene.class, args.getLong(BUNDLE_KEY_SCENE));
    }
  }

  @Override protected View onCreateSubView(LayoutInflater inflater, Bundle savedInstanceState) {
    setTitle(getResources().getString(R.string.scene_settings));
    setLeftButton(getResources().getString(R.string.cancel), new View.OnClickListener() {
      @Override public void onClick(View view) {
        onBackPressed.onBackPressed();
      }
    });
    setRightButton(getResources().getString(R.string.save), onSavePressed);

    // Sends the activity's back key to the same confirmation as Cancel until onDestroyView clears
    // it.
    parentActivity.onBackPressListener = onBackPressed;

    View view = inflater.inflate(R.layout.fragment_scene_setting, null);
    viewHolder.inject(view);

    adapter = new Adapter();
    viewHolder.listView.setAdapter(adapter);
    viewHolder.name.setText(scene.name);

    // One copy is made per bulb of the scene's group, in the group's order, and the list rows
    // follow this order.
    for (LightBulb b : this.scene.LBGroup.lightBulbs()) {
      SceneSettingTransection t = new SceneSettingTransection();
      SceneSetting s = b.sceneSettingForScene(scene);
      t.lightBulb = b;
      t.isEnabled = s != null;
      if (t.isEnabled) {
        t.value = s.brightness;
        t.isOn = s.isOn;
      }
      adapter.transections.add(t);
    }
    return view;
  }

  @Override public void onDestroyView() {
    parentActivity.onBackPressListener = null;
    viewHolder.reset();
    super.onDestroyView();
  }

  /**
   * Only ends editing. The name is read from the field when Save is pressed.
   */
  @Override public void onEnterPressed(OneLineEditText view) {
    view.setIsEditing(false);
  }

  /**
   * For each copy: if it is enabled and has no row, a row is created; if it is enabled and has a
   * row, the row is updated. If it is disabled and has a row, the row is deleted; if it is
   * disabled and has none, nothing happens. The name is saved before the bulb settings.
   */
  View.OnClickListener onSavePressed = new View.OnClickListener() {
    @Override public void onClick(View view) {
      scene.name = viewHolder.name.getText().toString();
      scene.save();

      for (SceneSettingTransection t : adapter.transections) {
        SceneSetting s = t.lightBulb.sceneSettingForScene(scene);
        if (t.isEnabled) {
          if (s == null) {
            s = SceneSetting.newSceneSetting(t.lightBulb, scene);
          }
          s.brightness = t.value;
          s.isOn = t.isOn;
          s.save();
        } else if (s != null) {
          s.delete();
        }
      }

      getFragmentManager().popBackStack();
    }
  };

  /**
   * Always returns true. The screen closes only in the Yes callback, and No just closes the
   * dialog.
   */
  BaseActivity.OnBackPressListener onBackPressed = new BaseActivity.OnBackPressListener() {
    @Override public boolean onBackPressed() {
      {
        new AlertDialog.Builder(parentActivity)
            .setTitle(getResources().getString(R.string.warning))
            .setMessage(getResources().getString(R.string.cancel_confirmation))
            .setNegativeButton(getResources().getString(R.string.no), null)
            .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
              @Override public void onClick(DialogInterface dialog, int which) {
                getFragmentManager().popBackStack();
              }
            })
            .show();
        return true;
      }
    }
  };

  class ViewHolder extends ButterKnifeHelper.ViewHolder{
    @InjectView(R.id.edittext_name) OneLineEditText name;
    @InjectView(R.id.listview)ListView listView;
  }

  /**
   * Shows the copies in transections as rows, which edit those copies directly.
   */
  private class Adapter extends BaseAdapter {
    List<SceneSettingTransection> transections = Lists.newArrayList();

    @Override public int getCount() {
      return this.transections.size();
    }

    @Override public Object getItem(int position) {
      return this.transections.get(position);
    }

    /**
     * Every row reports id 0.
     */
    @Override public long getItemId(int position) {
      return 0;
    }

    /**
     * A recycled cell still has listeners bound to its previous row. They are cleared before the
     * new values are set, so setChecked and setProgress do not write this row's values into the
     * old row's copy.
     */
    @Override public View getView(int position, View convertView, ViewGroup parent) {
      final SceneSettingCell cell;
      if (convertView == null) {
        cell = new SceneSettingCell(parentActivity);
      } else {
        cell = (SceneSettingCell) convertView;
        cell.enable.setOnCheckedChangeListener(null);
        cell.onOff.setOnCheckedChangeListener(null);
        cell.seekBar.setOnSeekBarChangeListener(null);
      }

      final SceneSettingTransection transection = (SceneSettingTransection) getItem(position);
      cell.name.setText(transection.lightBulb.name);
      cell.enable.setChecked(transection.isEnabled);
      // Progress is value - 1 and the listener stores progress + 1, so brightness value 1 shows as
      // progress 0.
      cell.seekBar.setProgress(transection.value - 1);
      // Maps value linearly onto a percentage. Value 1 gives 1×90/98 − 0.918 + 10 = 10%, and value
      // 99 gives 90.918 − 0.918 + 10 = 100%.
      cell.seekBarProgress.setText(String.format("%.0f%%", (transection.value * 90.0f / 98.0f - 0.9183673f) + 10));
      cell.onOff.setChecked(transection.isOn);

      // The listeners capture this row's copy, which is why they must be replaced every time the
      // cell is reused.
      cell.enable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
          transection.isEnabled = isChecked;
        }
      });

      cell.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          transection.value = progress + 1;
          cell.seekBarProgress.setText(String.format("%.0f%%", (transection.value * 90.0f / 98.0f - 0.9183673f) + 10));
        }

        @Override public void onStartTrackingTouch(SeekBar seekBar) {}

        @Override public void onStopTrackingTouch(SeekBar seekBar) {}
      });

      cell.onOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
          transection.isOn = isChecked;
        }
      });

      return cell;
    }
  }
}
