package com.calvarix.android.activity;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.calvarix.android.R;
import com.calvarix.android.data.preferences.PrimaryActivityFixer;

public class StartActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PrimaryActivityFixer fixer = new PrimaryActivityFixer(this);
		if (fixer.isPaFixNeeded())
			fixer.fixPas();
		setContentView(R.layout.activity_start);
	}
}
