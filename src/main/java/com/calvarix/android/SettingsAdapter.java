/*
 * Shows the choices for one string preference as buttons and marks the chosen one with a check
 * drawable on the right. The constructor reads the stored value once into selectedPref. Each click
 * updates that field, redraws the rows, writes the value back under the same key and then tells
 * the optional listener. When nothing is stored, the item whose value equals defaultValue is shown
 * as checked.
 */
package com.calvarix.android;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;

public class SettingsAdapter extends ArrayAdapter<SettingsAdapter.SettingItem> {

    private LayoutInflater inflater;
    private String prefKey, selectedPref, defaultValue;

    private IOnSettingClickedListener onSettingClickedListener;

    public SettingsAdapter(Context context, String prefKey, String defaultValue, IOnSettingClickedListener onSettingClickedListener) {
        // Resource id 0 because getView inflates item_setting itself instead of using a default
        // row layout.
        super(context, 0);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.prefKey = prefKey;

        // Null when the key has never been written, which makes getView fall back to defaultValue.
        selectedPref = PreferenceManager.getDefaultSharedPreferences(context).getString(prefKey, null);

        this.onSettingClickedListener = onSettingClickedListener;
        this.defaultValue = defaultValue;
    }


    @Override
    public View getView(int position, View view, ViewGroup parent) {

        SettingHolder holder;

        // A new row is inflated once and its button is cached in the tag; recycled rows reuse that
        // holder.
        if (view == null) {
            view = inflater.inflate(R.layout.item_setting, parent, false);
            holder = new SettingHolder();
            holder.btnSetting = (Button) view.findViewById(R.id.btnSetting);
            view.setTag(holder);
        } else {
            holder = (SettingHolder) view.getTag();
        }

        final SettingItem item = getItem(position);

        // && binds tighter than ||, so an item is checked if it matches the stored value, or if it
        // matches the default and nothing (null or empty) is stored. With stored null and default
        // "kts", only the "kts" item gets the check.
        if (TextUtils.equals(item.getValue(), selectedPref) || TextUtils.equals(item.getValue(), defaultValue) && TextUtils.isEmpty(selectedPref)) {
            holder.btnSetting.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.settings_checked, 0);
        } else {
            holder.btnSetting.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

        holder.btnSetting.setText(item.getDisplayText());

        holder.btnSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting the field before notifyDataSetChanged lets the redraw move the check
                // mark at once; commit writes synchronously, and the listener runs only after the
                // value is saved.
                selectedPref = item.getValue();
                SettingsAdapter.this.notifyDataSetChanged();

                PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).edit()
                        .putString(SettingsAdapter.this.prefKey, item.getValue())
                        .commit();
                if (onSettingClickedListener != null)
                    onSettingClickedListener.onSettingClicked();
            }
        });

        return view;
    }

    private static class SettingHolder {
        public Button btnSetting;
    }

    public static class SettingItem {
        private String displayText;
        private String value;

        public SettingItem(String displayText, String value) {
            this.displayText = displayText;
            this.value = value;
        }

        public String getDisplayText() {
            return displayText;
        }

        public String getValue() {
            return value;
        }
    }

    public interface IOnSettingClickedListener {
        public void onSettingClicked();
    }
}
