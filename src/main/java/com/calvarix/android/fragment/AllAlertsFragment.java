/*
 * Both lists are static, so they are shared by every instance and live as long as the process.
 * activeAlerts stays null until some request sets it.
 */
package com.calvarix.android.fragment;

import com.calvarix.android.data.Alert;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the alerts the alert requests load: AlertRequest fills alertsList, and the spot set request
 * of the alert screens puts the spots of the active alerts in activeAlerts.
 */
public class AllAlertsFragment extends BaseFragment {
	public static List<Alert> alertsList = new ArrayList<Alert>();
	public static List<?> activeAlerts;
}
