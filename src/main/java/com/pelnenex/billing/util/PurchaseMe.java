package com.pelnenex.billing.util;

import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

/**
 * Class responsible for determining when, and showing, the "Purchase App" prompt.
 */
public class PurchaseMe implements PurchaseMeFragment.RMMFragInterface {
    private static final String TAG = "PurchaseMe";

    private FragmentActivity mActivity;
    private SharedPreferences mPreferences;

    private int mMinLaunchesUntilInitialPrompt = 0;
    private int mMinDaysUntilInitialPrompt = 0;
    private int mMinLaunchesUntilNextPrompt = 0;
    private int mMinDaysUntilNextPrompt = 0;
    private Boolean mHandleCancelAsNeutral = true;
    private Boolean mRunWithoutPlayStore = false;

    private String mDialogTitle;
    private String mDialogMessage;
    private int mIcon;
    private String mPositiveBtn;
    private String mNeutralBtn;
    private String mNegativeBtn;

    private OnRMMUserChoiceListener mListener;

    public interface OnRMMUserChoiceListener {
        void handlePositive();

        void handleNeutral();

        void handleNegative();
    }

    static class PREF {

        public static final String NAME = "purchase_me_maybe";

        public static final String TIME_OF_ABSOLUTE_FIRST_LAUNCH = "PREF_TIME_OF_ABSOLUTE_FIRST_LAUNCH";
        public static final String TIME_OF_LAST_PROMPT = "PREF_TIME_OF_LAST_PROMPT";
        public static final String LAUNCHES_SINCE_LAST_PROMPT = "PREF_LAUNCHES_SINCE_LAST_PROMPT";
        public static final String TOTAL_LAUNCH_COUNT = "PREF_TOTAL_LAUNCH_COUNT";
        private static final String DONT_SHOW_AGAIN = "PREF_DONT_SHOW_AGAIN";
    }


    /**
     * Constructor.
     *
     * @param activity the activity that is using this tool
     */
    public PurchaseMe(FragmentActivity activity) {
        mActivity = activity;
        mPreferences = mActivity.getSharedPreferences(PREF.NAME, 0);
    }

    /**
     * Optionally set a string as title of the purchase dialog.
     *
     * @param dialogTitle Title of the purchase dialog.
     */
    public void setDialogTitle(String dialogTitle) {
        mDialogTitle = dialogTitle;
    }

    public String getDialogTitle() {
        return (mDialogTitle == null) ?
                "Purchase " + getApplicationName()
                :
                mDialogTitle;
    }

    /**
     * Optionally set a string as content message of the purchase dialog.
     *
     * @param dialogMessage content message of the purchase dialog.
     */
    public void setDialogMessage(String dialogMessage) {
        mDialogMessage = dialogMessage;
    }

    public String getDialogMessage() {
        return (mDialogMessage == null) ?
                "Purchase full version of "
                        + getApplicationName() + " to remove ads"
                :
                mDialogMessage.replace("%totalLaunchCount%", String.valueOf(mPreferences.getInt(PREF.TOTAL_LAUNCH_COUNT, 0)));
    }

    public String getPositiveBtn() {
        return (mPositiveBtn == null) ?
                "Purchase"
                :
                mPositiveBtn;
    }

    public void setPositiveBtn(String positiveBtn) {
        mPositiveBtn = positiveBtn;
    }

    public String getNeutralBtn() {
        return (mNeutralBtn == null) ?
                "Remind Later"
                :
                mNeutralBtn;
    }

    public void setNeutralBtn(String neutralBtn) {
        mNeutralBtn = neutralBtn;
    }

    public String getNegativeBtn() {
        return (mNegativeBtn == null) ?
                "Never"
                :
                mNegativeBtn;
    }

    public void setNegativeBtn(String negativeBtn) {
        mNegativeBtn = negativeBtn;
    }

    public void setIcon(int customIcon) {
        mIcon = customIcon;
    }

    public int getIcon() {
        return mIcon;
    }

    /**
     * Sets the minimum number of days and/or app launches before prompting the user.
     *
     * @param minLaunchesUntilInitialPrompt launches required before the first prompt
     * @param minDaysUntilInitialPrompt     days since the first launch required before the first prompt
     * @param minLaunchesUntilNextPrompt    launches required since the last prompt before prompting again
     * @param minDaysUntilNextPrompt        days since the last prompt required before prompting again
     */
    public void setPromptMinimums(int minLaunchesUntilInitialPrompt, int minDaysUntilInitialPrompt, int minLaunchesUntilNextPrompt, int minDaysUntilNextPrompt) {
        mMinLaunchesUntilInitialPrompt = minLaunchesUntilInitialPrompt;
        mMinDaysUntilInitialPrompt = minDaysUntilInitialPrompt;
        mMinLaunchesUntilNextPrompt = minLaunchesUntilNextPrompt;
        mMinDaysUntilNextPrompt = minDaysUntilNextPrompt;
    }

    /**
     * In case you want that if RMMFragment is canceled then treat as neutralButton.
     * By default it is 'true'.
     *
     * @param handleCancelAsNeutral true if you want to call _handleNeutralChoice() when the dialog
     *                              is canceled, or false to call _handleNegativeChoice().
     */
    public void setHandleCancelAsNeutral(Boolean handleCancelAsNeutral) {
        mHandleCancelAsNeutral = handleCancelAsNeutral;
    }

    /**
     * Tells PurchaseMe to run even without Play Store installed.
     * @param runWithoutPlayStore true if you want Purchase Me to run even if Play store is not installed. Default is false.
     */
    public void setRunWithoutPlayStore(Boolean runWithoutPlayStore) {
        mRunWithoutPlayStore = runWithoutPlayStore;
    }

    /**
     * Set listener to handle positiveButton, NeutralButton and NegativeButton of RMMFragment.
     * @param listener listener to set.
     */
    public void setAdditionalListener(OnRMMUserChoiceListener listener) {
        mListener = listener;
    }

    /**
     * Reset all data as if 'Purchase Me Maybe' app has just been installed.
     *
     * @param activity the activity that is using this tool.
     */
    public static void resetData(FragmentActivity activity) {
        activity.getSharedPreferences(PREF.NAME, 0).edit().clear().commit();
        Log.d("PurchaseMe", "Cleared Purchase me shared preferences.");
    }


    private void showDialog() {
        Fragment prev = mActivity.getSupportFragmentManager().findFragmentByTag("rmmFragment");
        if (prev == null) {
            PurchaseMeFragment frag = new PurchaseMeFragment();
            frag.setData(getIcon(), getDialogTitle(), getDialogMessage(), getPositiveBtn(), getNeutralBtn(), getNegativeBtn(),
                    this);
            frag.show(mActivity.getSupportFragmentManager(), "rmmFragment");
        }
    }

    /**
     * Shows the pop up manually no matter what.
     */
    public void forceShow() {
        showDialog();
    }

    /**
     * Call this to run Purchase Me.
     */
    public void run() {

        if (mPreferences.getBoolean(PREF.DONT_SHOW_AGAIN, false)) {
            return;
        }
        if (!isPlayStoreInstalled()) {
            Log.d(TAG, "No Play Store installed on device.");
            if (!mRunWithoutPlayStore) return;
        }

        // Increment launch counters
        SharedPreferences.Editor editor = mPreferences.edit();
        int totalLaunchCount = mPreferences.getInt(PREF.TOTAL_LAUNCH_COUNT, 0) + 1;
        editor.putInt(PREF.TOTAL_LAUNCH_COUNT, totalLaunchCount);

        long timeOfThisLaunch = System.currentTimeMillis();

        long timeOfFirstLaunch = mPreferences.getLong(PREF.TIME_OF_ABSOLUTE_FIRST_LAUNCH, 0);// Get date of first launch
        if (timeOfFirstLaunch == 0) {
            timeOfFirstLaunch = timeOfThisLaunch;
            editor.putLong(PREF.TIME_OF_ABSOLUTE_FIRST_LAUNCH, timeOfFirstLaunch);
        }

        long timeOfLastPrompt = mPreferences.getLong(PREF.TIME_OF_LAST_PROMPT, 0);
        int launches_since_last_prompt = mPreferences.getInt(PREF.LAUNCHES_SINCE_LAST_PROMPT, 0) + 1;
        editor.putInt(PREF.LAUNCHES_SINCE_LAST_PROMPT, launches_since_last_prompt);

        // run the logic and show the dialog
        if (totalLaunchCount >= mMinLaunchesUntilInitialPrompt
                &&
                (timeOfThisLaunch - timeOfFirstLaunch >= mMinDaysUntilInitialPrompt * 24L * 60 * 60 * 1000)) {

            if (timeOfLastPrompt == 0
                    ||
                    (launches_since_last_prompt >= mMinLaunchesUntilNextPrompt
                            &&
                            (timeOfThisLaunch - timeOfLastPrompt >= mMinDaysUntilNextPrompt * 24L * 60 * 60 * 1000))) {

                editor.putLong(PREF.TIME_OF_LAST_PROMPT, timeOfThisLaunch);           // Save the new date time of last prompt
                editor.putInt(PREF.LAUNCHES_SINCE_LAST_PROMPT, 0);               // Reset the launch counter since last prompt
                editor.commit();

                showDialog();

                return;
            }
        }
        editor.commit();
    }

    @Override
    public void _handleNegativeChoice() {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(PREF.DONT_SHOW_AGAIN, true);
        editor.commit();
        if (mListener != null)
            mListener.handleNegative();
    }

    @Override
    public void _handleNeutralChoice() {
        if (mListener != null)
            mListener.handleNeutral();
    }

    @Override
    public void _handleCancel() {
        if (mHandleCancelAsNeutral) _handleNeutralChoice();
        else _handleNegativeChoice();
    }

    private String getApplicationName() {
        PackageManager pm = mActivity.getApplicationContext().getPackageManager();
        ApplicationInfo ai;
        try {
            ai = pm.getApplicationInfo(mActivity.getPackageName(), 0);
        } catch (final PackageManager.NameNotFoundException e) {
            ai = null;
        }
        return (String) (ai != null ? pm.getApplicationLabel(ai) : "(unknown)");
    }

    private Boolean isPlayStoreInstalled() {
        PackageManager ctx = mActivity.getPackageManager();
        Boolean play_market_available = false;
        try {
            ApplicationInfo app = ctx.getApplicationInfo("com.android.vending", 0);
            play_market_available = true;
        } catch (PackageManager.NameNotFoundException e) {
            play_market_available = false;
        }
        return play_market_available;
    }


}
