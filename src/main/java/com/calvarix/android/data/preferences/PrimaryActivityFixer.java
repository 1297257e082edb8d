/*
 * Checks the stored primary activity preference against the activity names in the app's
 * string-array resource, ignoring case, and replaces it with a default activity string when it
 * matches none of them. fixPas reads the value through getPa, scans the array, and writes through
 * setPA only when no match is found. A preference that was never set reads back as "Fish" and is
 * then checked like any other stored value.
 */
package com.calvarix.android.data.preferences;

import android.content.Context;
import android.preference.PreferenceManager;

import com.calvarix.android.R;

public class PrimaryActivityFixer {

  private Context context;

  public PrimaryActivityFixer(Context context) {
    this.context = context;
  }

  public void fixPas() {
    String pa = getPa();

    String[] paValues = context.getResources().getStringArray(R.array.PrimaryActivityItems);

    for (String paValue : paValues) {
      if (pa.equalsIgnoreCase(paValue)) {
        return; //already a known activity
      }
    }

    String newPa = getDefaultPa();
    setPA(newPa);
  }

  private String getDefaultPa() {
    String defaultActivity = null;

    // The switch expression is a constant that lowercases to "sailflow", so the sail activity
    // string is the one returned and the other two cases are not reached.
    switch ("SailFlow".toLowerCase()) {
      case "iwindsurf":
        defaultActivity = context.getString(R.string.settings_activity_windsurf);
        break;
      case "sailflow":
        defaultActivity = context.getString(R.string.settings_activity_sail);
        break;
      case "calvarix":
        defaultActivity = context.getString(R.string.settings_activity_other);
    }
    return defaultActivity;
  }

  private String getPa() {
    return PreferenceManager.getDefaultSharedPreferences(context).getString("primary_activity", "Fish");
  }

  private void setPA(String s) {
    PreferenceManager.getDefaultSharedPreferences(context).edit().putString("primary_activity", s).apply();

  }

  public boolean isPaFixNeeded() {
    return true;
  }
}
