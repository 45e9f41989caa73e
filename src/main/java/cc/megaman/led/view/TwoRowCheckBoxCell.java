/*
 * A FrameLayout cell with two rows, each holding a date label, a time button and a checkbox. The
 * first checkbox is tied to the on listener and the second to the off listener. Each checkbox has
 * its own optional listener and inner adapter, which reports the change together with this cell
 * and is attached only while that listener is non-null. setOnSwitchChecked and setOffSwitchChecked
 * detach the adapter around setChecked so their own changes are not reported. The date and time
 * setters format Joda DateTime values with the cell's two formatters.
 */
package cc.megaman.led.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import cc.megaman.led.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

import org.joda.time.DateTime;

public class TwoRowCheckBoxCell extends FrameLayout {
    @InjectView(R.id.textview_date) TextView textview_date;
    @InjectView(R.id.button_time) Button button_time;
    @InjectView(R.id.checkbox) CheckBox checkBox;
    @InjectView(R.id.textview_date2) TextView textview_date2;
    @InjectView(R.id.button_time2) Button button_time2;
    @InjectView(R.id.checkbox2) CheckBox checkBox2;
    OnSwitchCheckChangedListener onSwitchCheckChangedListener;
    OnSwitchCheckChangedListener offSwitchCheckChangedListener;
    /**
     * The pattern gives a two-digit day and month separated by a slash, then the full weekday name
     * in the default locale, since no locale is passed.
     */
    DateFormat dateFormat = new SimpleDateFormat("dd/MM EEEE");
    /**
     * Uses a 24-hour clock with two-digit hours and minutes, so a quarter past two in the
     * afternoon shows as 14:15.
     */
    DateFormat timeFormat = new SimpleDateFormat("HH:mm");

    public TwoRowCheckBoxCell(Context context) {
        super(context);
        sharedConstructor(context);
    }

    public TwoRowCheckBoxCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        sharedConstructor(context);
    }

    public TwoRowCheckBoxCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        sharedConstructor(context);
    }

    private void sharedConstructor(Context context) {
        inflate(context, R.layout.cell_tworowcheckbox, this);
        ButterKnife.inject(this);
    }

    public interface OnSwitchCheckChangedListener {
        public void onSwitchCheckChanged(TwoRowCheckBoxCell which, boolean state);
    }

    CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean state) {
            onSwitchCheckChangedListener.onSwitchCheckChanged(TwoRowCheckBoxCell.this, state);
        }
    };


    /**
     * A separate adapter for the second checkbox, so its changes reach
     * offSwitchCheckChangedListener and not the first row's listener.
     */
    CompoundButton.OnCheckedChangeListener offCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean state) {
            offSwitchCheckChangedListener.onSwitchCheckChanged(TwoRowCheckBoxCell.this, state);
        }
    };

    public void setOnSwitchCheckChangedListener(OnSwitchCheckChangedListener onSwitchCheckChangedListener) {
        this.onSwitchCheckChangedListener = onSwitchCheckChangedListener;
        checkBox.setOnCheckedChangeListener(onSwitchCheckChangedListener == null ? null : onCheckedChangeListener);
    }

    public OnSwitchCheckChangedListener getOnSwitchCheckChangedListener() {
        return onSwitchCheckChangedListener;
    }

    public void setOffSwitchCheckChangedListener(OnSwitchCheckChangedListener onSwitchCheckChangedListener) {
        // The parameter shares the on-listener's name, but it is stored in the off field and wired
        // to checkBox2.
        this.offSwitchCheckChangedListener = onSwitchCheckChangedListener;
        checkBox2.setOnCheckedChangeListener(onSwitchCheckChangedListener == null ? null : offCheckedChangeListener);
    }

    public OnSwitchCheckChangedListener getOffSwitchCheckChangedListener() {
        return offSwitchCheckChangedListener;
    }

    public void setOnSwitchChecked(boolean checked) {
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked(checked);
        checkBox.setOnCheckedChangeListener(onSwitchCheckChangedListener != null ? onCheckedChangeListener : null);
    }

    public void setOffSwitchChecked(boolean checked) {
        checkBox2.setOnCheckedChangeListener(null);
        checkBox2.setChecked(checked);
        checkBox2.setOnCheckedChangeListener(offSwitchCheckChangedListener != null ? offCheckedChangeListener : null);
    }

    /**
     * Both rows receive the same formatted date. The DateTime is converted to java.util.Date
     * because DateFormat does not format Joda types directly.
     */
    public void setDate(DateTime date) {
        textview_date.setText(dateFormat.format(date.toDate()));
        textview_date2.setText(dateFormat.format(date.toDate()));
    }

    public void setTime(DateTime time) {
        // Looks the button up again by id instead of using the injected field. The local name
        // shadows that field, and after injection both refer to the same view.
        Button button_time = ButterKnife.findById(this, R.id.button_time);
        button_time.setText(timeFormat.format(time.toDate()));
    }

    public void setOffTime(DateTime time) {
        Button button_time = ButterKnife.findById(this, R.id.button_time2);
        button_time.setText(timeFormat.format(time.toDate()));
    }
}
