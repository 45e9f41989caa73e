/*
 * A FrameLayout row that shows either a text title or a caller-supplied title view next to a
 * Switch, and forwards switch changes to one optional listener. Every constructor inflates the
 * layout and injects the fields, so the setters can be called right after construction. The inner
 * adapter turns the platform's checked-change callback into a call that names this cell. It is
 * attached to the switch only while a listener is set, and setSwitchChecked detaches it around its
 * own change so that change is not reported.
 */
package cc.megaman.led.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import cc.megaman.led.R;

public class SwitchCell extends FrameLayout {

    @InjectView(R.id.container_view)
    FrameLayout containerView;
    @InjectView(R.id.textview_title)
    TextView title;
    @InjectView(R.id.sswitch)
    Switch sSwitch;
    OnSwitchCheckChangedListener onSwitchCheckChangedListener;


    public SwitchCell(Context context) {
        super(context);
        sharedConstructor(context);
    }

    public SwitchCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        sharedConstructor(context);
    }

    public SwitchCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        sharedConstructor(context);
    }

    private void sharedConstructor(Context context) {
        inflate(context, R.layout.cell_switch, this);
        ButterKnife.inject(this);
    }

    public interface OnSwitchCheckChangedListener {
        public void onSwitchCheckChanged(SwitchCell which, boolean state);
    }

    /**
     * Calls onSwitchCheckChangedListener without a null check. This holds because both methods
     * that attach this adapter do so only when that field is non-null.
     */
    CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean state) {
            onSwitchCheckChangedListener.onSwitchCheckChanged(SwitchCell.this, state);
        }
    };

    public void setOnSwitchCheckChangedListener(OnSwitchCheckChangedListener onSwitchCheckChangedListener) {
        this.onSwitchCheckChangedListener = onSwitchCheckChangedListener;
        sSwitch.setOnCheckedChangeListener(onSwitchCheckChangedListener == null ? null : onCheckedChangeListener);
    }

    public OnSwitchCheckChangedListener getOnSwitchCheckChangedListener() {
        return onSwitchCheckChangedListener;
    }

    public void setTitle(String title) {
        // Clearing the container first means a title view set earlier by setTitleView no longer
        // shows next to the text.
        containerView.removeAllViews();
        this.title.setVisibility(VISIBLE);
        this.title.setText(title);
    }

    public void setTitleView(View titleView) {
        // titleView must not already have a parent, since addView throws IllegalStateException in
        // that case.
        this.title.setVisibility(GONE);
        containerView.removeAllViews();
        containerView.addView(titleView);
    }

    public void setSwitchText(String textOn, String textOff) {
        sSwitch.setTextOn(textOn);
        sSwitch.setTextOff(textOff);
    }

    public void setSwitchChecked(boolean checked) {
        sSwitch.setOnCheckedChangeListener(null);
        sSwitch.setChecked(checked);
        sSwitch.setOnCheckedChangeListener(onSwitchCheckChangedListener != null ? onCheckedChangeListener : null);
    }

    public void setSwitchThumbResource(int resId) {
        sSwitch.setThumbResource(resId);
    }
}
