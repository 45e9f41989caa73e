/*
 * An abstract base that places each subclass's content inside a shared frame with a title, a left
 * and a right button. onCreateView inflates the frame and binds it first. It then asks the
 * subclass for its content through onCreateSubView and adds that content to the frame at full
 * size. Because the frame is bound first, subclasses can call setTitle, setLeftButton and
 * setRightButton from onCreateSubView. parentActivity is set in onAttach and cleared in onDetach.
 */
package cc.megaman.led.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.InjectView;

import cc.megaman.led.R;
import cc.megaman.led.activity.MainActivity;

import hk.teldato.util.ButterKnifeHelper;

public abstract class MainBaseFragment extends BaseFragment {

  MainActivity parentActivity;
  /**
   * Private to this class, so subclasses keep their own holders for their own layouts.
   */
  private ViewHolder viewHolder = new ViewHolder();

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_base, null);
    viewHolder.inject(view);

    // onCreateSubView runs only after inject, while the frame fields are already usable.
    viewHolder.subView.addView(
        onCreateSubView(inflater, savedInstanceState),
        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    return view;
  }

  /**
   * Subclasses reset their own holder before calling super, so this frame holder is cleared last.
   */
  @Override public void onDestroyView() {
    viewHolder.reset();
    super.onDestroyView();
  }

  public void setTitle(String title) {
    viewHolder.title.setText(title);
  }

  /**
   * The button is made visible here and gets the given text and listener.
   */
  public void setRightButton(String right, View.OnClickListener onClickListener) {
    viewHolder.rightButton.setText(right);
    viewHolder.rightButton.setVisibility(View.VISIBLE);
    viewHolder.rightButton.setOnClickListener(onClickListener);
  }

  public void setLeftButton(String left, View.OnClickListener onClickListener) {
    viewHolder.leftButton.setText(left);
    viewHolder.leftButton.setVisibility(View.VISIBLE);
    viewHolder.leftButton.setOnClickListener(onClickListener);
  }

  @Override public void onAttach(Activity activity) {
    super.onAttach(activity);
    // The cast requires the hosting activity to be a MainActivity, otherwise attaching throws
    // ClassCastException.
    this.parentActivity = (MainActivity) activity;
  }

  @Override public void onDetach() {
    parentActivity = null;
    super.onDetach();
  }

  protected abstract View onCreateSubView(LayoutInflater inflater, Bundle savedInstanceState);

  class ViewHolder extends ButterKnifeHelper.ViewHolder{
    @InjectView(R.id.textview_title) TextView title;
    @InjectView(R.id.button_left) Button leftButton;
    @InjectView(R.id.button_right) Button rightButton;
    @InjectView(R.id.container) FrameLayout subView;

  }
}
