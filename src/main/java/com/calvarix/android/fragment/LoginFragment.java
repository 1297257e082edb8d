/*
 * Builds the account dialogs and ties each one to a RequestManager call. Sign-in and sign-out show
 * the progress bar, and every IAuthentificationListener answer hides it again. The promo and
 * reset-password dialogs are only created by their setup methods; showing them is left to whoever
 * holds mDialogPromo or mDialogResetPass. Sign-out waits for a Handler message and clears the
 * stored account only when that message's what is 1.
 */
package com.calvarix.android.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.calvarix.android.R;
import com.calvarix.android.activity.SignUpActivity;
import com.calvarix.android.interfaces.IAuthentificationListener;
import com.calvarix.android.request.RequestManager;
import com.calvarix.android.request.ResetPassRequest;

/**
 * A screen with the account dialogs: sign in, sign out, promo code and reset password.
 */
public class LoginFragment extends BaseFragment implements IAuthentificationListener {

	/**
	 * Built by setupPromoCodeDialog and null until that runs.
	 */
	protected Dialog mDialogPromo;
	/**
	 * Built by setupResetPassDialog and null until that runs.
	 */
	protected Dialog mDialogResetPass;
	/**
	 * The dialog last opened: 2 sign-out, 3 promo code, 4 reset password.
	 */
	protected int mShowDialog = 0;

	public void showSignInDialog() {
		// The view is final so the button's listener can read both fields from it after the user
		// has typed.
		final View view = getLayoutInflater().inflate(R.layout.dialog_sign_in, null);
		new AlertDialog.Builder(getActivity())
				.setTitle(R.string.sign_in)
				.setView(view)
				.setPositiveButton(R.string.sign_in, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The user name is trimmed but the password is sent as typed, so leading
						// or trailing spaces in it still count.
						String user = ((EditText) view.findViewById(R.id.signInUser)).getText().toString().trim();
						String pass = ((EditText) view.findViewById(R.id.signInPassword)).getText().toString();
						showProgressBar();
						// Answers with loginSuccess or loginFailed.
						RequestManager.getInstance(getActivity()).authUser(user, pass, LoginFragment.this);
					}
				})
				.setNegativeButton(R.string.Cancel, null)
				.show();
	}

	public void createSignOutdialog() {
		new AlertDialog.Builder(getActivity())
				.setTitle(R.string.sign_out)
				.setMessage(R.string.sign_out_confirm)
				.setPositiveButton(R.string.sign_out, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mShowDialog = 0;
						showProgressBar();
						RequestManager.getInstance(getActivity()).purgeToken(new Handler() {
							@Override
							public void handleMessage(Message msg) {
								// The activity check skips the preferences edit when the fragment
								// was detached before the answer came. Any other what value leaves
								// the account stored and only hides the progress bar.
								if (msg.what == 1 && getActivity() != null) {
									// The stored user and token go; the next getUser fetches a guest token.
									getActivity().getSharedPreferences(RequestManager.WFPREFS, Context.MODE_PRIVATE).edit()
											.remove("currentUser").remove("token").putString("signed_in", "false").commit();
									logoutSuccess();
								} else {
									hideProgressBar();
								}
							}
						});
					}
				})
				.setNegativeButton(R.string.Cancel, null)
				.show();
	}

	/**
	 * The code is kept as a promo action, as the sign-in answers' promo buttons do, and the
	 * membership screen takes it to the server.
	 */
	public void setupPromoCodeDialog() {
		final EditText code = new EditText(getActivity());
		code.setId(R.id.promoCode);
		mDialogPromo = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.enter_promo_code)
				.setView(code)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mShowDialog = 0;
						// commit writes synchronously, so both values are stored before
						// SignUpActivity is started.
						PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
								.putString("pref_promo_code", code.getText().toString().trim())
								.putString("pref_promo_action", "true").commit();
						startActivity(new Intent(getActivity(), SignUpActivity.class));
					}
				})
				.setNegativeButton(R.string.Cancel, null)
				.create();
	}

	public void setupResetPassDialog() {
		final EditText email = new EditText(getActivity());
		email.setId(R.id.resetEmail);
		email.setHint(R.string.email);
		mDialogResetPass = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.reset_password)
				.setView(email)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mShowDialog = 0;
						// No progress bar is shown here. The result comes only as a toast, and the
						// activity check drops it once the fragment has left its activity.
						RequestManager.getInstance(getActivity()).resetPassword(email.getText().toString().trim(), new ResetPassRequest.IOnResetPassRequestListener() {
							@Override
							public void onResetPass(boolean sent) {
								if (getActivity() != null)
									Toast.makeText(getActivity(), sent ? R.string.reset_password_sent : R.string.reset_password_failed, Toast.LENGTH_LONG).show();
							}
						});
					}
				})
				.setNegativeButton(R.string.Cancel, null)
				.create();
	}

	/**
	 * Each answer only hides the progress bar shown by the dialog that started the call, so
	 * success and failure look the same on this screen.
	 */
	@Override
	public void loginSuccess() {
		hideProgressBar();
	}

	@Override
	public void loginFailed() {
		hideProgressBar();
	}

	@Override
	public void logoutSuccess() {
		hideProgressBar();
	}

	@Override
	public void loadPreferencesData() {
		hideProgressBar();
	}
}
