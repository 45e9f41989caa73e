/*
 * Edits the timer schedules of one light bulb or of a group of bulbs. The arguments carry one id,
 * onCreate turns it into a bulb list, and the first bulb's settings are the only ones shown and
 * edited. Each accepted change is saved, sent to that bulb as wake-up modes through
 * LightBulbManager, then copied to the other bulbs on a background task and sent to them too.
 * Every change is checked against the current time first, and rejected ones show a warning and
 * leave storage alone. The fragment listens on the manager's event bus only while its view exists,
 * to update the overlays for unconnected bulbs.
 */
package cc.megaman.led.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import butterknife.ButterKnife;
import butterknife.InjectView;

import cc.megaman.led.R;
import cc.megaman.led.database.LBGroup;
import cc.megaman.led.database.LightBulb;
import cc.megaman.led.database.Setting;
import cc.megaman.led.database.Setting.Duration;
import cc.megaman.led.database.Setting.Status;
import cc.megaman.led.service.LightBulbManager;
import cc.megaman.led.view.CheckBoxCell;
import cc.megaman.led.view.SwitchCell;
import cc.megaman.led.view.TwoRowCheckBoxCell;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.eventbus.Subscribe;

import hk.teldato.util.ButterKnifeHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.MutableDateTime;

public class TimerFragment extends MainBaseFragment {
	
	/**
	 * Bound in onCreateSubView and cleared in onDestroyView, so code that touches its views must
	 * run only between those two calls.
	 */
	ViewHolder viewHolder = new ViewHolder();
	
	private static final String BUNDLE_KEY_GROUP = "group";
	private static final String BUNDLE_KEY_LIGHTBULB = "lightbulb";

	/**
	 * Set in onCreate; index 0 drives the screen and is the copy source for the rest, so an empty
	 * list or a missing argument makes onCreateSubView fail on get(0).
	 */
	List<LightBulb> lightBulbs;
	DateFormat dateFormat = new SimpleDateFormat("dd/MM EEEE");
	DateFormat timeFormat = new SimpleDateFormat("HH:mm");

	/**
	 * Only the id goes into the arguments; onCreate loads the bulb again from it.
	 */
	public static final TimerFragment newInstance(LightBulb lightBulb) {
		TimerFragment fragment = new TimerFragment();
		Bundle bundle = new Bundle(1);
		bundle.putLong(BUNDLE_KEY_LIGHTBULB, lightBulb.getId());
		fragment.setArguments(bundle);
		return fragment;
	}

	public static final TimerFragment newInstance(LBGroup group) {
		TimerFragment fragment = new TimerFragment();
		Bundle bundle = new Bundle(1);
		bundle.putLong(BUNDLE_KEY_GROUP, group.getId());
		fragment.setArguments(bundle);
		return fragment;
	}

	/**
	 * Reached through the event bus only while registered, so the overlay views are bound when it
	 * runs.
	 */
	@Subscribe
	public void onDeviceStateChanged(
			LightBulbManager.Event.DeviceStateChanged deviceStateChanged) {
		updateAvailability();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		// The bulb key is checked first, so it wins if both keys are present; the group case
		// copies the group's bulbs into a new list.
		if (bundle.containsKey(BUNDLE_KEY_LIGHTBULB)) {
			lightBulbs = Lists.newArrayList(LightBulb.load(LightBulb.class,
					bundle.getLong(BUNDLE_KEY_LIGHTBULB)));
		} else if (bundle.containsKey(BUNDLE_KEY_GROUP)) {
			lightBulbs = Lists.newArrayList(LBGroup.load(LBGroup.class,
					bundle.getLong(BUNDLE_KEY_GROUP)).lightBulbs());
		}
	}

	@Override
	protected View onCreateSubView(LayoutInflater inflater,
			Bundle savedInstanceState) {
		setTitle(getResources().getString(R.string.timer));
		View contentView = inflater.inflate(R.layout.fragment_timer, null);
		viewHolder.inject(contentView);

		viewHolder.switchCellSpeed.setSwitchThumbResource(R.drawable.switch_speed);

		// refresh the dates of the first bulb's settings
		lightBulbs.get(0).updateSettingsDate();
		updateAvailability();

		// setup speed selector
		viewHolder.switchCellSpeed.setTitle(getResources().getString(R.string.speed));
		viewHolder.switchCellSpeed.setSwitchText(getResources().getString(R.string.fast),
				getResources().getString(R.string.slow));
		// Shows only the first setting's duration, with checked meaning Fast, and fails if the
		// first bulb has no settings.
		viewHolder.switchCellSpeed.setSwitchChecked(lightBulbs.get(0).settings().get(0).duration
				.equals(Duration.Fast));
		viewHolder.switchCellSpeed
				.setOnSwitchCheckChangedListener(new SwitchCell.OnSwitchCheckChangedListener(){

					@Override
					public void onSwitchCheckChanged(final SwitchCell cell,final boolean checked) {
						final List<Setting> settings = lightBulbs.get(0).settings();
						// Every setting is checked with the new duration before any is changed, so
						// one failure rejects the whole change; settings whose on status is Off
						// always pass.
						boolean isInvalid = Iterables.any(settings, new Predicate<Setting>(){

							@Override
							public boolean apply(final Setting input) {
								return !validateSetting(input, input.status, checked?Duration.Fast:Duration.Slow, input.dateTime());
							}
							
						});
						
						if(isInvalid){
							showInvalidWarning();
							// Detaching the listener while the switch is flipped back keeps that
							// revert from calling this handler again; this is the anonymous
							// listener itself.
							cell.setOnSwitchCheckChangedListener(null);
							cell.setSwitchChecked(!checked);
							cell.setOnSwitchCheckChangedListener(this);
						}else{
							for(Setting setting : settings){
								setting.duration = checked ? Duration.Fast
										: Duration.Slow;
								setting.save();
								triggerSetting(setting);
							}
							overwriteSettingFromFirstLightBulbToAllLightBulb();
						}
						updateAllCells();
					}
			
		});

		// setup master selector
		viewHolder.switchCellEnabled.setTitle(getResources().getString(
				R.string.enable_all));
		// Checked only when no setting of the first bulb has its on or off status Off.
		viewHolder.switchCellEnabled.setSwitchChecked(!hasSettingOff(lightBulbs.get(0).settings()));
		viewHolder.switchCellEnabled
				.setOnSwitchCheckChangedListener(new CheckBoxCell.OnSwitchCheckChangedListener() {
					@Override
					public void onSwitchCheckChanged(CheckBoxCell cell,
							boolean checked) {

						List<Setting> settings = lightBulbs.get(0).settings();
						// Only enabling is checked; disabling always passes.
						boolean isValid = validateAllSettings(settings,
								checked);

						if (!isValid) {
							showInvalidWarning();
						} else {
							for (Setting setting : settings) {
								setting.status = checked ? Status.On
										: Status.Off;
								setting.offstatus = checked ? Status.On
										: Status.Off;
								setting.save();
							}

							// Triggering runs in a second loop, only after every setting in the
							// list has its new statuses saved.
							for (Setting setting : settings) {
								triggerSetting(setting);
							}

							overwriteSettingFromFirstLightBulbToAllLightBulb();
						}
						updateAllCells();
					}
				});

		// insert schedules
		for (Setting setting : lightBulbs.get(0).settings()) {
			insertScheduleCell(setting);
		}

		// Registered after the views are bound, because the handler changes their visibility.
		LightBulbManager.getInstance().eventBus.register(this);

		return contentView;
	}

	@Override
	public void onDestroyView() {
		// Unregistered before reset so no event reaches the handler once the views are null.
		LightBulbManager.getInstance().eventBus.unregister(this);
		viewHolder.reset();
		super.onDestroyView();
	}

	/**
	 * When enabling, a setting fails if its on time equals its off time, if its fade start is
	 * already past, or if its off time is past. Example: Fast, on time 07:00, now 06:58, fade
	 * start 06:55 is before now, so false.
	 */
	public boolean validateAllSettings(List<Setting> settings, boolean checked) {
		if (checked) {
			for (Setting setting : settings) {
				if (setting.dateTime().equals(setting.offdateTime())) {
					return false;
				}

				// 300,000 ms for Fast and 600,000 ms for Slow.
				long durationInMillis = setting.duration.equals(Duration.Fast)?5*60*1000:10*60*1000;

				// check if fade in will collide with now
				MutableDateTime tempDateTime = new MutableDateTime(setting
						.dateTime().getMillis());
				tempDateTime.addSeconds((int) (-durationInMillis / 1000));
				if (tempDateTime.isBeforeNow()) {
					return false;
				}

				// check if off time before now, which is bad
				if (setting.offdateTime().isBeforeNow()) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Sends nothing unless the setting's bulb is connected. The on timer uses device slot slot + 1
	 * and the off timer slot + 8.
	 */
	private void triggerSetting(Setting setting) {
		LightBulb lightBulb = setting.lightBulb;

		if (lightBulb.state == LightBulb.STATE_CONNECTED) {

			long durationInMillis = setting.duration.equals(Duration.Fast)?5*60*1000:10*60*1000;

			// handle its own on and off
			{
				MutableDateTime tempDateTime = new MutableDateTime(
						setting.dateTime());
				tempDateTime.addSeconds((int) (-durationInMillis / 1000)); // durationInMillis is in milliseconds, addSeconds takes seconds
				long duration = setting.status.equals(Status.On) ? durationInMillis
						: 0;
				// Holds milliseconds until the fade starts at this point and becomes seconds only
				// in the On branch; the int cast fits about 24.8 days of milliseconds.
				int secsAfter = (int) ((tempDateTime.getMillis() - System
						.currentTimeMillis()));
				int secsDuration = (int) (duration);

				// Example: Fast, on 07:00, now 06:00: the fade starts at 06:55, 3,300,000 ms away,
				// sent as 3300 s after and 300 s duration.
				if (setting.status.equals(Status.On)) {

					// Off timers that end inside this fade window are cancelled, on a separate
					// thread that may run alongside the call below.
					findCollisionAndCancel(setting, true);
					secsAfter /= 1000;
					secsDuration /= 1000;
					LightBulbManager.getInstance().setWakeUpMode(lightBulb,
							setting.slot + 1, secsAfter, secsDuration, 255,
							180, 100);
				} else {
					LightBulbManager.getInstance().cancelWakeUpMode(lightBulb,
							setting.slot + 1);
				}

				// The off timer is sent with zero duration, then the collision scan runs so it is
				// cancelled again if it lands inside an active fade.
				secsAfter = (int) (setting.offdateTime().getMillis() - System
						.currentTimeMillis());
				if (setting.offstatus.equals(Status.On)) {

					secsAfter /= 1000;

					LightBulbManager.getInstance().setWakeUpMode(lightBulb,
							setting.slot + 8, secsAfter, 0, 0, 0,
							100);

					findCollisionAndCancel(setting, false);
				} else {
					LightBulbManager.getInstance().cancelWakeUpMode(lightBulb,
							setting.slot + 8);
				}
			}
		}
	}

	// cancels off timers that fall within the fade-in period of an on timer
	private void findCollisionAndCancel(final Setting setting,
			final boolean onmode) {

		// A window runs from on time minus the fade to on time, both ends included. Example: on
		// 07:00 Slow gives 06:50 to 07:00, so an off time of 06:55 is cancelled.
		Runnable runnable = new Runnable(){
			@Override
			public void run() {
				// Off mode cancels this setting's own off slot at the first On setting whose
				// window holds it, and stops there.
				if (!onmode) {
					long offtime = setting.offdateTime().getMillis();
					for (Setting onsetting : setting.lightBulb.settings()) {
						long ontime = onsetting.dateTime().getMillis();
						long durationInMillis = onsetting.duration
								.equals(Duration.Fast) ? 5 * 60 * 1000
								: 10 * 60 * 1000;

						if (onsetting.status == Status.On) {
							if ((offtime >= (ontime - durationInMillis))
									&& (offtime <= ontime)) {
								LightBulbManager.getInstance().cancelWakeUpMode(
										setting.lightBulb, setting.slot + 8);

								return;
							}
						}
					}
				} else {
					// On mode checks every setting of the bulb, this one included and whatever its
					// off status, and cancels each off slot inside this setting's window.
					long durationInMillis = setting.duration
							.equals(Duration.Fast) ? 5 * 60 * 1000 : 10 * 60 * 1000;
					long ontime = setting.dateTime().getMillis();

					for (Setting offsetting : setting.lightBulb.settings()) {
						long offtime = offsetting.offdateTime().getMillis();
						if (offtime >= (ontime - durationInMillis)
								&& offtime <= ontime) {
							LightBulbManager.getInstance().cancelWakeUpMode(
									setting.lightBulb, offsetting.slot + 8);
						}
					}
				}
			}
			
		};
		// Each call starts a new thread and nothing waits for it.
		Thread t = new Thread(runnable);
		t.start();
	}

	/**
	 * Checks the on timer.
	 */
	private boolean validateSetting(Setting setting, Status status,
			Duration duration, DateTime dateTime) {
		return validateSetting(setting, status, duration, dateTime, true);
	}

	/**
	 * For status On, the on check needs the fade start after now and no active off timer at the
	 * same instant; the off check needs the time after now and no active on timer at it. Status
	 * Off always passes. Example: on 07:00 Fast, now 06:50: the fade starts at 06:55, after now,
	 * so valid.
	 */
	private boolean validateSetting(Setting setting, Status status,
			Duration duration, DateTime dateTime, boolean checkOn) {
		boolean result = true;
		if (checkOn) {
			long durationInMillis = duration.equals(Duration.Fast) ? 5 * 60 * 1000
					: 10 * 60 * 1000;

			MutableDateTime tempDateTime = new MutableDateTime(
					dateTime.getMillis());
			tempDateTime.addSeconds((int) (-durationInMillis / 1000));
			result &= (!(setting.offstatus == Status.On && setting.offdateTime().equals(dateTime)) && tempDateTime
					.isAfterNow())
					|| !status.equals(Status.On);
		} else if (!checkOn) {
			result &= (!(setting.status == Status.On && setting.dateTime()
					.equals(dateTime)) && dateTime.isAfterNow())
					|| !status.equals(Status.On);
		}
		return result;
	}

	/**
	 * Shows a progress dialog the user cannot cancel while the background work runs; subclasses
	 * that override onPostExecute must call super to dismiss it.
	 */
	private abstract class DatabaseOperation extends
			AsyncTask<Void, Void, Void> {
		ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(getActivity());
			dialog.setCancelable(false);
			dialog.setMessage(getResources().getString(R.string.applying_timers));
			dialog.show();
		}

		@Override
		protected void onPostExecute(Void result) {
			dialog.dismiss();
		}
	}

	/**
	 * Copies the first bulb's settings to the others in the background, then sends them on the UI
	 * thread. The serial executor runs repeated calls in order, and with one bulb both loops are
	 * empty but the dialog still shows.
	 */
	private void overwriteSettingFromFirstLightBulbToAllLightBulb() {
		final LightBulb firstBulb = lightBulbs.get(0);
		final int count = lightBulbs.size();
		
		new DatabaseOperation() {
			@Override
			protected Void doInBackground(Void... params) {
				for (int i = 1; i < count; i++) {
					LightBulb bulb = lightBulbs.get(i);
					bulb.overwriteWithSettings(firstBulb.settings());
				}
				
				return null;
			}
			
			@Override
			protected void onPostExecute(Void param) {
				for (int i = 1; i < count; i++) {
					LightBulb bulb = lightBulbs.get(i);
					for (Setting setting : bulb.settings()) {
						triggerSetting(setting);
					}
				}
				
				// Dismisses the progress dialog.
				super.onPostExecute(param);
			}
			
		}.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
	}

	/**
	 * With no bulb connected, or an empty list, the large overlay shows and blocks touches; with
	 * all connected, neither overlay shows; with some connected, the small one shows.
	 */
	private void updateAvailability() {
		int enabled = 0;
		for (LightBulb lb : lightBulbs) {
			if (lb.state == LightBulb.STATE_CONNECTED) {
				enabled++;
			}
		}

		if (enabled == 0) {
			viewHolder.imageDisabledLarge.setVisibility(View.VISIBLE);
			viewHolder.imageDisabledSmall.setVisibility(View.GONE);
		} else if (enabled == lightBulbs.size()) {
			viewHolder.imageDisabledLarge.setVisibility(View.GONE);
			viewHolder.imageDisabledSmall.setVisibility(View.GONE);
		} else {
			viewHolder.imageDisabledLarge.setVisibility(View.GONE);
			viewHolder.imageDisabledSmall.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * An empty list gives false, so the master checkbox shows checked.
	 */
	private boolean hasSettingOff(List<Setting> settings) {
		return Iterables.any(settings, new Predicate<Setting>(){

			@Override
			public boolean apply(Setting input) {
				return input.status.equals(Status.Off)
						|| input.offstatus.equals(Status.Off);
				}
			
		});
	}

	/**
	 * Each cell reloads its setting by the id in its tag, so rejected changes show the stored
	 * state again.
	 */
	private void updateAllCells() {
		viewHolder.switchCellEnabled.setSwitchChecked(!hasSettingOff(lightBulbs
				.get(0).settings()));

		final int childCount = viewHolder.schedules.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View child = viewHolder.schedules.getChildAt(i);
			if (child instanceof ScheduleCell) {
				
				ScheduleCell cell = (ScheduleCell) child;
				
				Setting setting = Setting.load(Setting.class,
						(Long) cell.getTag());
				cell.setDate(new DateTime(setting.date));
				cell.setTime(new DateTime(setting.time));
				cell.setOffTime(new DateTime(setting.offtime));

				TwoRowCheckBoxCell.OnSwitchCheckChangedListener listener = cell.getOnSwitchCheckChangedListener();
				cell.setOnSwitchChecked(setting.status.equals(Status.On));
				cell.setOnSwitchCheckChangedListener(listener);
				
				listener = cell.getOffSwitchCheckChangedListener();
				cell.setOffSwitchChecked(setting.offstatus.equals(Status.On));
				cell.setOffSwitchCheckChangedListener(listener);
			}
		}
	}

	private void showInvalidWarning() {
		new AlertDialog.Builder(getActivity())
				.setMessage(
						getResources().getString(R.string.settings_invalid))
				.setPositiveButton(
						getResources().getString(R.string.ok), null).show();
	}

	/**
	 * The listeners hold this Setting object, while the cell's tag holds its id for reloading.
	 */
	private void insertScheduleCell(final Setting setting) {
		DateTime date = new DateTime(setting.date.getTime());
		DateTime time = new DateTime(setting.time.getTime());

		ScheduleCell cell = new ScheduleCell(parentActivity);
		cell.setDate(date);
		cell.setTime(time);
		cell.setOffTime(new DateTime(setting.offtime.getTime()));
		cell.setOnSwitchChecked(setting.status.equals(Status.On));
		cell.setOffSwitchChecked(setting.offstatus.equals(Status.On));
		cell.setOnSwitchCheckChangedListener(new TwoRowCheckBoxCell.OnSwitchCheckChangedListener(){

			@Override
			public void onSwitchCheckChanged(TwoRowCheckBoxCell cell,
					boolean checked) {
				Status status = checked ? Status.On : Status.Off;
				// Checked against the new status; if rejected, updateAllCells below resets the
				// checkbox from storage.
				boolean isValid = validateSetting(setting, status,
						setting.duration, setting.dateTime());
				if (isValid) {
					setting.status = checked ? Status.On : Status.Off;
					setting.save();
					triggerSetting(setting);
					overwriteSettingFromFirstLightBulbToAllLightBulb();
				} else {
					showInvalidWarning();
				}
				updateAllCells();
			}

		});

		cell.setOffSwitchCheckChangedListener(new TwoRowCheckBoxCell.OnSwitchCheckChangedListener(){

			@Override
			public void onSwitchCheckChanged(TwoRowCheckBoxCell cell,
					boolean checked) {
				Status status = checked ? Status.On : Status.Off;
				// Off-switch check, run against the off time.
				boolean isValid = validateSetting(setting, status,
						setting.duration, setting.offdateTime(), false);
				if (isValid) {
					setting.offstatus = checked ? Status.On : Status.Off;
					setting.save();
					triggerSetting(setting);
					overwriteSettingFromFirstLightBulbToAllLightBulb();
				} else {
					showInvalidWarning();
				}
				updateAllCells();
			}

		

		});

		cell.setTag(setting.getId());

		viewHolder.schedules.addView(cell);
	}
	
	/**
	 * The large overlay eats every touch, so the controls under it cannot be used while it is
	 * visible.
	 */
	class ViewHolder extends ButterKnifeHelper.ViewHolder {
		
		@InjectView(R.id.image_disabled_large) View imageDisabledLarge;
		@InjectView(R.id.image_disabled_small) View imageDisabledSmall;
		@InjectView(R.id.switchcell_speed) SwitchCell switchCellSpeed;
		@InjectView(R.id.switchcell_enable) CheckBoxCell switchCellEnabled;
		@InjectView(R.id.schedules) LinearLayout schedules;

		@Override
		public void inject(View view) {
			super.inject(view);
			
			imageDisabledLarge.setOnTouchListener(new View.OnTouchListener(){

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
				
			});
		}
	}

	private class ScheduleCell extends TwoRowCheckBoxCell {

		public ScheduleCell(Context context) {
			super(context);

			// Assumes the TwoRowCheckBoxCell layout holds button_time and button_time2.
			Button timeButton = ButterKnife.findById(this, R.id.button_time);
			timeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onTimeClicked(ScheduleCell.this);
				}
			});

			Button offTimeButton = ButterKnife.findById(this, R.id.button_time2);
			offTimeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onOffTimeClicked(ScheduleCell.this);
				}
			});
		}
	}

	/**
	 * Reloads the setting by the cell's tag and opens a 24-hour picker set to the stored on time.
	 */
	void onTimeClicked(final ScheduleCell cell) {
		@SuppressWarnings("unchecked")
		final Setting setting = Setting.load(Setting.class,
				(Long) cell.getTag());
		DateTime time = new DateTime(setting.time);
		TimePickerDialog tpd = new TimePickerDialog(parentActivity,
				new TimePickerDialog.OnTimeSetListener() {

					int callCount = 0;

					public void onTimeSet(TimePicker view, int hourOfDay,
							int minute) {
						if (callCount <= 0) {
							callCount++; // handle only the first call, ignore repeated ones

							// The new hour and minute, with seconds zero, go onto the setting's
							// current on date-time so validation sees the real moment.
							MutableDateTime dateTime = new MutableDateTime(
									setting.dateTime().getMillis());
							dateTime.setHourOfDay(hourOfDay);
							dateTime.setMinuteOfHour(minute);
							dateTime.setSecondOfMinute(0);

							boolean isValid = validateSetting(setting,
									setting.status, setting.duration,
									dateTime.toDateTime());
							if (isValid) {
								// Only the time of day is stored, on a fixed 1 January 2000 date.
								DateTime newTime = new DateTime(2000, 1, 1,
										hourOfDay, minute);
								setting.time = newTime.toDate();
								setting.save();
								cell.setTime(newTime);
								triggerSetting(setting);
								overwriteSettingFromFirstLightBulbToAllLightBulb();
							} else {
								showInvalidWarning();
							}
							updateAllCells();
						}
					}

				}, time.getHourOfDay(), time.getMinuteOfHour(), true);
		// Touching outside closes the picker without calling onTimeSet.
		tpd.setCanceledOnTouchOutside(true);
		tpd.show();

	}

	/**
	 * Handles the off time the same way, using offstatus and the off-time check.
	 */
	void onOffTimeClicked(final ScheduleCell cell) {

		@SuppressWarnings("unchecked")
		final Setting setting = Setting.load(Setting.class,
				(Long) cell.getTag());
		DateTime time = new DateTime(setting.offtime);
		TimePickerDialog tpd = new TimePickerDialog(parentActivity,
				new TimePickerDialog.OnTimeSetListener() {

					int callCount = 0;

					public void onTimeSet(TimePicker view, int hourOfDay,
							int minute) {
						if (callCount <= 0) {
							callCount++; // handle only the first call, ignore repeated ones

							MutableDateTime dateTime = new MutableDateTime(
									setting.offdateTime().getMillis());
							dateTime.setHourOfDay(hourOfDay);
							dateTime.setMinuteOfHour(minute);
							dateTime.setSecondOfMinute(0);

							boolean isValid = validateSetting(setting,
									setting.offstatus, setting.duration,
									dateTime.toDateTime(), false);
							if (isValid) {
								DateTime newTime = new DateTime(2000, 1, 1,
										hourOfDay, minute);
								setting.offtime = newTime.toDate();
								setting.save();
								cell.setOffTime(newTime);
								triggerSetting(setting);
								overwriteSettingFromFirstLightBulbToAllLightBulb();
							} else {
								showInvalidWarning();
							}
							updateAllCells();
						}
					}
				}, time.getHourOfDay(), time.getMinuteOfHour(), true);
		tpd.setCanceledOnTouchOutside(true);
		tpd.show();
	}
}
