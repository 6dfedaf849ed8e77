/*
 * Shows two modal dialogs: an animated tutorial image and an editor for the text shown before the
 * download and upload figures. The prefix dialog takes its starting values from static fields of
 * NetworkMonitorApp. It redraws a sample preview as the user types or toggles the single-line box.
 * On OK it writes the values back to those fields, saves them as preferences and broadcasts a
 * UI-update intent. Clicks on the buttons and checkbox are reported through AnalyticsManager.
 */
package app.monitor;

import android.app.Activity;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.application.NetworkMonitorApp;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.net.monitor.R;

public enum DialogHelper {
    Instance;

    private DialogHelper() {
    }

    /**
     * Glide loads resId into gifIV with disk and memory caching turned off, so each opening reads
     * the resource afresh. The close view cancels the dialog.
     */
    public void showTutorial(Activity activity, int resId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(R.layout.layout_tutorial, null, false);
        builder.setView(view);
        final AlertDialog dialog = builder.create();
        dialog.show();
        View closeView= view.findViewById(R.id.closeView);
        closeView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        RequestOptions options = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true);
        Glide.with(activity).load(resId).apply(options).into((ImageView) view.findViewById(R.id.gifIV));
    }

    public void showPrefixDialog(Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(R.layout.dialog_layout_up_down_prefix, null, false);
        builder.setView(view);
        // Not cancelable, so the dialog closes only through OK or Cancel.
        builder.setCancelable(false);
        final AlertDialog dialog = builder.create();
        dialog.show();
        final EditText upEdit = (EditText) view.findViewById(R.id.etUp);
        final EditText downEdit = (EditText) view.findViewById(R.id.etdown);
        final CheckBox singleLineCb = (CheckBox) view.findViewById(R.id.singleLineCb);
        // The saved state is set before the checkbox listener is attached at the end, so restoring
        // it sends no analytics event.
        singleLineCb.setChecked(NetworkMonitorApp.overlayLines);
        view.findViewById(R.id.okBtn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The static fields are updated first, then saved under fixed keys, then the
                // broadcast is sent, so receivers of the intent read the new values.
                NetworkMonitorApp app = (NetworkMonitorApp) NetworkMonitorApp.getAppContext();
                NetworkMonitorApp.upPrefix = upEdit.getText()
                        .toString();
                NetworkMonitorApp.downPrefix = downEdit.getText()
                        .toString();
                NetworkMonitorApp.overlayLines = singleLineCb.isChecked();
                app.savePreference("PREF_STR_UP", NetworkMonitorApp.upPrefix);
                app.savePreference("PREF_STR_DOWN", NetworkMonitorApp.downPrefix);
                app.savePreference("PREF_OVERLAY_LINES", NetworkMonitorApp.overlayLines);
                app.sendBroadcast(new Intent("com.net.monitor.UPDATE_UI_BROADCAST"));
                dialog.cancel();
                AnalyticsManager.Instance.trackCategory("Prefix OK Clicked");
            }
        });
        view.findViewById(R.id.cancelBtn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.cancel();
                AnalyticsManager.Instance.trackCategory("Prefix Cancel Clicked");
            }
        });
        // The fields are filled before the text watcher is added, so these calls don't rebuild the
        // preview. The preview below is built once explicitly.
        upEdit.setText(NetworkMonitorApp.upPrefix);
        downEdit.setText(NetworkMonitorApp.downPrefix);

        final TextView preview = view.findViewById(R.id.previewTv);
        // The preview copies the app's text color, background color and transparency. The alpha is
        // applied to the background drawable only, and Drawable.setAlpha expects 0 to 255.
        preview.setTextColor(NetworkMonitorApp.textColor);
        preview.setBackgroundColor(NetworkMonitorApp.backgroundColor);
        preview.getBackground()
                .setAlpha(NetworkMonitorApp.transparency);
        preview.setText(buildPreview(upEdit.getText().toString(),
                downEdit.getText()
                        .toString(), singleLineCb.isChecked()));

        // One watcher serves both fields, and only afterTextChanged acts. It rebuilds the preview
        // from both fields' current text, not just the one that changed.
        TextWatcher textWatcher = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                preview.setText(buildPreview(
                        upEdit.getText().toString(),
                        downEdit.getText().toString(),
                        singleLineCb.isChecked()));
            }
        };
        upEdit.addTextChangedListener(textWatcher);
        downEdit.addTextChangedListener(textWatcher);
        // Rebuilds the preview on each toggle and records the new state, for example "Single Line
        // true".
        CompoundButton.OnCheckedChangeListener chkListener = new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(
                    CompoundButton buttonView, boolean isChecked) {
                preview.setText(buildPreview(
                        upEdit.getText().toString(),
                        downEdit.getText().toString(),
                        singleLineCb.isChecked()));
                AnalyticsManager.Instance.trackCategory("Single Line " + isChecked);
            }
        };
        singleLineCb.setOnCheckedChangeListener(chkListener);
    }

    /**
     * The down prefix comes first, then the sample figures. With up "U" and down "D", singleLine
     * true gives "D123.12KU99.99K", and false puts a line break before "U99.99K". A null prefix
     * counts as empty.
     */
    private String buildPreview(String upPrefix, String downPrefix,
                                boolean singleLine) {
        if (upPrefix == null)
            upPrefix = "";
        if (downPrefix == null)
            downPrefix = "";
        String retValue = "";
        retValue += downPrefix;
        retValue += "123.12K";
        if (!singleLine)
            retValue += "\n";
        retValue += upPrefix;
        retValue += "99.99K";
        return retValue;
    }
}
