package com.calvarix.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.calvarix.android.R;
import com.calvarix.android.data.preferences.PrimaryActivityFixer;
import com.calvarix.android.interfaces.IFragmentLoader;
import com.calvarix.android.interfaces.IResumable;
import com.calvarix.android.interfaces.IStartActivityListener;

/**
 * The start: the shared action bar, the content screen in R.id.root, the left menu and the spot
 * menu on the right. (The part that compiles before the menus do; StartActivity.java.gate is the
 * whole host.)
 */
public class StartActivity extends FragmentActivity implements IFragmentLoader, IStartActivityListener {

	private View leftMenuView;
	private View rightMenuView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PrimaryActivityFixer fixer = new PrimaryActivityFixer(this);
		if (fixer.isPaFixNeeded())
			fixer.fixPas();
		setContentView(R.layout.activity_start);
		leftMenuView = findViewById(R.id.left_menu);
		rightMenuView = findViewById(R.id.right_menu);

		final FragmentManager fm = getSupportFragmentManager();
		findViewById(R.id.btnMenu).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean open = leftMenuView.getVisibility() == View.VISIBLE;
				hideMenu();
				if (!open)
					leftMenuView.setVisibility(View.VISIBLE);
			}
		});

		fm.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				Fragment fragment = fm.findFragmentById(R.id.root);
				if (fragment instanceof IResumable)
					((IResumable) fragment).resume();
			}
		});
	}

	@Override
	public void replaceFragment(Fragment fragment) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction().replace(R.id.root, fragment);
		if (getSupportFragmentManager().findFragmentById(R.id.root) != null)
			transaction.addToBackStack(null);
		transaction.commitAllowingStateLoss();
	}

	@Override
	public void replaceFragmentNoBackstack(Fragment fragment) {
		getSupportFragmentManager().beginTransaction().replace(R.id.root, fragment).commitAllowingStateLoss();
	}

	@Override
	public void addFragment(Fragment fragment) {
		getSupportFragmentManager().beginTransaction().add(R.id.root, fragment).addToBackStack(null).commitAllowingStateLoss();
	}

	@Override
	public void hideMenu() {
		leftMenuView.setVisibility(View.GONE);
		rightMenuView.setVisibility(View.GONE);
	}

	@Override
	public void onBackPressed() {
		if (leftMenuView.getVisibility() == View.VISIBLE || rightMenuView.getVisibility() == View.VISIBLE)
			hideMenu();
		else
			super.onBackPressed();
	}

	/**
	 * The screens start some activities through this activity (ringtone 1000, map 333, 444, 555,
	 * 1337); their results go on to the screen in R.id.root.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if ((requestCode & 0xffff0000) != 0)
			return; // a fragment's own request, already handed on
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.root);
		if (fragment != null)
			fragment.onActivityResult(requestCode, resultCode, data);
	}
}
