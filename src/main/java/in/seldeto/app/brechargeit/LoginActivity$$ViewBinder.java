/*
 * Connects LoginActivity's view fields and click or focus handlers to the views in the inflated
 * layout. bind looks up each required view by id, casts it into the matching field on the target,
 * and attaches the listeners that call back into the activity. unbind clears those fields
 * afterwards so the activity stops holding the views. The string passed with each lookup names the
 * field or method that wanted the view and appears in the error if a view is missing.
 */
package in.seldeto.app.brechargeit;

import android.view.View;

import butterknife.ButterKnife;

public class LoginActivity$$ViewBinder<T extends in.seldeto.app.brechargeit.LoginActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * Every lookup is required, so a layout without one of these ids stops binding there with an
   * error naming the field or method. The single view variable is reused for each id in turn.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.loginlay, "field 'lay_login'");
    target.lay_login = finder.castView(view, R.id.loginlay, "field 'lay_login'");
    view = finder.findRequiredView(source, R.id.otplay, "field 'lay_otp'");
    target.lay_otp = finder.castView(view, R.id.otplay, "field 'lay_otp'");
    view = finder.findRequiredView(source, R.id.login_id, "field 'txtLoginID' and method 'getRemembered'");
    target.txtLoginID = finder.castView(view, R.id.login_id, "field 'txtLoginID'");
    // Fires on both gaining and losing focus, because the focus flag p1 is ignored, so
    // getRemembered runs each time the login field is entered or left.
    view.setOnFocusChangeListener(
      new android.view.View.OnFocusChangeListener() {
        public void onFocusChange(android.view.View p0, boolean p1) {
          target.getRemembered();
        }
      });
    view = finder.findRequiredView(source, R.id.login_password, "field 'txtPassword'");
    target.txtPassword = finder.castView(view, R.id.login_password, "field 'txtPassword'");
    view = finder.findRequiredView(source, R.id.txtOTP, "field 'txtOTP'");
    target.txtOTP = finder.castView(view, R.id.txtOTP, "field 'txtOTP'");
    view = finder.findRequiredView(source, R.id.tv_otpmsg, "field 'tv_otpmsg'");
    target.tv_otpmsg = finder.castView(view, R.id.tv_otpmsg, "field 'tv_otpmsg'");
    view = finder.findRequiredView(source, R.id.chb_remeber_me, "field 'chb_remeber_me'");
    target.chb_remeber_me = finder.castView(view, R.id.chb_remeber_me, "field 'chb_remeber_me'");
    view = finder.findRequiredView(source, R.id.btnLogin, "field 'btnLogin' and method 'login'");
    target.btnLogin = finder.castView(view, R.id.btnLogin, "field 'btnLogin'");
    // ButterKnife's DebouncingOnClickListener drops clicks that arrive in quick succession, so a
    // double tap starts login only once.
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.login();
        }
      });
    view = finder.findRequiredView(source, R.id.btnOTP, "field 'btnOTP' and method 'otpClick'");
    target.btnOTP = finder.castView(view, R.id.btnOTP, "field 'btnOTP'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.otpClick();
        }
      });
    view = finder.findRequiredView(source, R.id.btnCancel, "field 'btnCancel' and method 'CancelClick'");
    target.btnCancel = finder.castView(view, R.id.btnCancel, "field 'btnCancel'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.CancelClick();
        }
      });
    // fab_login is bound only for its click handler, so no field is set and unbind has nothing to
    // clear for it.
    view = finder.findRequiredView(source, R.id.fab_login, "method 'fabAction'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.fabAction();
        }
      });
  }

  /**
   * Clears exactly the fields that bind assigned. The listeners that were attached stay on the
   * views.
   */
  @Override public void unbind(T target) {
    target.lay_login = null;
    target.lay_otp = null;
    target.txtLoginID = null;
    target.txtPassword = null;
    target.txtOTP = null;
    target.tv_otpmsg = null;
    target.chb_remeber_me = null;
    target.btnLogin = null;
    target.btnOTP = null;
    target.btnCancel = null;
  }
}
