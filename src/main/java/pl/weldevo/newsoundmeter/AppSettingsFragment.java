package pl.weldevo.newsoundmeter;

import android.graphics.Color;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Settings screen with the A-weighting switch. The switch is read from and stored in AppSettings
 * and each change is told to the custom preference listener.
 */
public class AppSettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {

    private static final String A_FILTER_KEY = "aFilter";
    private CustomPreferenceListener customPreferenceListener;

    /**
     * Told when a setting changes.
     */
    public interface CustomPreferenceListener {
        void onAFilterChanged(boolean aFilter);
    }

    public void setCustomPreferenceListener(CustomPreferenceListener customPreferenceListener) {
        this.customPreferenceListener = customPreferenceListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        SwitchPreference aFilterPreference = (SwitchPreference) findPreference(A_FILTER_KEY);
        aFilterPreference.setChecked(AppSettings.getInstance().getAFilter());
        aFilterPreference.setOnPreferenceChangeListener(this);
    }

    /** Gives the screen a background, so the meter under it does not show through. */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        view.setBackgroundColor(Color.rgb(0x26, 0x32, 0x38));
        return view;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        boolean aFilter = (Boolean) newValue;
        AppSettings.getInstance().setAFilter(aFilter);
        customPreferenceListener.onAFilterChanged(aFilter);
        return true;
    }
}
