package app.settings;

import android.os.Bundle;
import android.view.View;

import androidx.preference.PreferenceFragmentCompat;

/**
 * Base of the settings screens. Draws a DividerItemDecoration under the preference rows; each
 * subclass loads its own preferences in onCreatePreferences.
 */
public abstract class BasePrefFragment extends PreferenceFragmentCompat {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getListView().addItemDecoration(new DividerItemDecoration(getContext(), 0, 0));
    }
}
