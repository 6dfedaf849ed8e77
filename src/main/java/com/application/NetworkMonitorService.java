/*
 * Runs a background service that shows live network speed in a floating overlay text view and in
 * an ongoing status bar notification. onCreate reads the screen and network state into
 * NetworkMonitorApp static fields, registers a receiver for screen and app broadcasts, and sets up
 * the notification. onStartCommand then calls startMonitorThread, whose thread reads
 * NetworkUtility once a second and posts refreshDisplay to the main-thread handler. Screen-off
 * interrupts the thread and removes the overlay, and screen-on restarts both. Settings such as
 * textBoxUpdate, notificationUpdate and viewPosition are read from NetworkMonitorApp static fields
 * on every refresh.
 */
package com.application;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import app.logging.Logger;
import app.monitor.NetworkUtility;
import app.monitor.NetworkUtils;

import com.net.monitor.NetworkMainActivity;
import com.net.monitor.R;

import java.util.Locale;

public class NetworkMonitorService extends Service
{
    private final String logTag = NetworkMonitorService.class.getName();

    // instance of custom application class
    private NetworkMonitorApp app;

    // other member variables
    private WindowManager windowManager;
    /**
     * One layout object is shared by addView and updateViewGravity. The flags make the overlay
     * ignore focus and touches, so input reaches the apps underneath, and TRANSLUCENT lets the
     * background alpha show through. The window type depends on the API level because
     * TYPE_APPLICATION_OVERLAY exists only from O.
     */
    private WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ERROR),
                                                                       WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED, PixelFormat.TRANSLUCENT);
    /**
     * Created in onCreate, so it is bound to the main thread. The polling thread posts through it
     * so that views and the notification are changed on the main thread.
     */
    private Handler handler;
    /**
     * Holds the current polling thread. A new thread is created only when this is null or no
     * longer alive, so repeated starts never run two pollers.
     */
    private Thread monitorThread;

    /**
     * Non-null exactly while the overlay is added to the window manager. addView and removeView
     * keep this rule, and the other methods test for null before touching the view.
     */
    private TextView networkView;

    // Status bar notification
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Shared NetworkUtility instance. The polling thread writes readings through updateSpeed, and
     * refreshDisplay and getStatusBarIconId read them on the main thread.
     */
    NetworkUtility trafficMonitor;

    // The BroadcastReceiver that tracks events
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
    {
        // Runs on the main thread for each registered action. Any exception, including one from an
        // intent with no action, is printed rather than thrown.
        @Override
        public void onReceive(Context context, Intent intent)
        {
            try
            {
                // Check status of the device screen
                if (intent != null)
                {
                    if (intent.getAction().equals(Intent.ACTION_SCREEN_ON))
                    {
                        Logger.debug(logTag, "broadcastReceiver.onReceive() : ACTION_SCREEN_ON");

                        // screenOn mirrors the screen state. updateView and
                        // startMonitorThread read it below.
                        NetworkMonitorApp.screenOn = true;
                    }
                    else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
                    {
                        Logger.debug(logTag, "broadcastReceiver.onReceive() : ACTION_SCREEN_OFF");

                        NetworkMonitorApp.screenOn = false;
                    }
                    else if (intent.getAction().equals("com.net.monitor.UPDATE_UI_BROADCAST"))
                    {
                        // Re-applies the overlay settings (visibility, gravity, font, colours) and
                        // then redraws the text and notification through updateView.
                        Logger.debug(logTag, "broadcastReceiver.onReceive() : UPDATE_UI_BROADCAST");

                        // refresh the overlay view
                        NetworkMonitorService.this.updateView();
                    }
                }

                // Start or stop the monitor when the device screen turns on or off
                if ((intent != null && intent.getAction().equals(Intent.ACTION_SCREEN_ON)) ||
                    (intent != null && intent.getAction().equals(Intent.ACTION_SCREEN_OFF)))
                {
                    // This runs for both screen events. With the screen on, the monitor starts.
                    // With the screen off, screenOn is now false, so the overlay is removed
                    // and the thread is interrupted.
                    NetworkMonitorService.this.startMonitorThread();
                }

                // The notification broadcast
                if (intent != null && intent.getAction().equals("com.net.monitor.NOTIFICATION_MONITOR_BROADCAST"))
                {
                    Logger.debug(logTag, "broadcastReceiver.onReceive() : NOTIFICATION_MONITOR_BROADCAST");

                    // When notifications are enabled, the notification is built or refreshed and
                    // redrawn. Otherwise it is cancelled, which also takes the service out of the
                    // foreground.
                    if (NetworkMonitorApp.notificationUpdate)
                    {
                        NetworkMonitorService.this.showNotification();
                        NetworkMonitorService.this.refreshDisplay();
                    }
                    else
                    {
                        NetworkMonitorService.this.cancelNotification();
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    };

    /**
     * Reconciles the overlay with the current settings: it adds or removes the view, restyles it,
     * and then lets refreshDisplay fill in the text and notification. The box is shown when the
     * screen is on and either the network is up or viewVisible is false, so viewVisible set to
     * true hides the box while offline. It is synchronized on the service together with
     * startMonitorThread and stopMonitorThread.
     */
    private synchronized void updateView()
    {
        // =================================================
        Logger.debug(logTag, "updateView() : Updating the network view request");
        // =================================================

        // consider all previous settings before updating the view
        // Update network view only if the overlay box is visible
        if (NetworkMonitorApp.textBoxUpdate)
        {
            if (NetworkMonitorApp.screenOn && (NetworkMonitorApp.networkAvailable || !NetworkMonitorApp.viewVisible))
            {
                // Update network view only if the overlay view is not added to windowManager
                if (networkView == null)
                {
                    addView();
                }
            }
            else
            {
                removeView();
            }

            // Update the network view only if the overlay view has been added to windowManager
            if (networkView != null)
            {
                // Gravity is re-applied on every update so that a changed viewPosition moves the
                // view without re-adding it.
                updateViewGravity();

                networkView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, NetworkMonitorApp.fontSize);
                networkView.setBackgroundColor(NetworkMonitorApp.backgroundColor);
                // setAlpha takes a value from 0 (clear) to 255 (opaque). It is applied after the
                // colour so that the colour change does not override it.
                networkView.getBackground().setAlpha(NetworkMonitorApp.transparency);

                if (NetworkMonitorApp.networkAvailable)
                {
                    networkView.setTextColor(NetworkMonitorApp.textColor);
                }
                else
                {
                    // Red text marks that there is no network. The box reaches this branch while
                    // offline only when viewVisible is false.
                    networkView.setTextColor(Color.RED);
                }
            }
        }
        else
        {
            removeView();
        }

        // Runs even when the overlay is hidden, so the notification keeps updating.
        this.refreshDisplay();
    }

    /**
     * Maps viewPosition to a gravity on the shared layoutParams. Any unmatched value falls back to
     * top-left. Nothing happens while the overlay is absent.
     */
    private void updateViewGravity()
    {
        if (networkView != null)
        {
            if (NetworkMonitorApp.viewPosition == NetworkMonitorApp.OverlayPosition.TOP_LEFT)
                layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
            else if (NetworkMonitorApp.viewPosition == NetworkMonitorApp.OverlayPosition.TOP_CENTER)
                layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
            else if (NetworkMonitorApp.viewPosition == NetworkMonitorApp.OverlayPosition.TOP_RIGHT)
                layoutParams.gravity = Gravity.RIGHT | Gravity.TOP;
            else if (NetworkMonitorApp.viewPosition == NetworkMonitorApp.OverlayPosition.SCREEN_LEFT)
                layoutParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
            else if (NetworkMonitorApp.viewPosition == NetworkMonitorApp.OverlayPosition.SCREEN_CENTER)
                layoutParams.gravity = Gravity.CENTER;
            else if (NetworkMonitorApp.viewPosition == NetworkMonitorApp.OverlayPosition.SCREEN_RIGHT)
                layoutParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            else if (NetworkMonitorApp.viewPosition == NetworkMonitorApp.OverlayPosition.BOTTOM_LEFT)
                layoutParams.gravity = Gravity.LEFT | Gravity.BOTTOM;
            else if (NetworkMonitorApp.viewPosition == NetworkMonitorApp.OverlayPosition.BOTTOM_CENTER)
                layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
            else if (NetworkMonitorApp.viewPosition == NetworkMonitorApp.OverlayPosition.BOTTOM_RIGHT)
                layoutParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;
            else
                layoutParams.gravity = Gravity.LEFT | Gravity.TOP;

            try
            {
                // Changing layoutParams alone does not move a view that is already added, so the
                // window manager must be told about the new layout.
                windowManager.updateViewLayout(networkView, layoutParams);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Called on start and on every screen on/off event. It first reconciles the overlay. It then
     * starts a polling thread only when the network is available, the screen is on and statistics
     * are supported; otherwise it interrupts any running thread. A thread that is still alive is
     * kept, so repeated calls do not stack threads.
     */
    private synchronized void startMonitorThread()
    {
        updateView();

        // Run the monitor only when the network is available, the screen is on
        // and the device supports network statistics
        if ((NetworkMonitorApp.networkAvailable && NetworkMonitorApp.screenOn) && NetworkUtility.getInstance().isSupported())
        {
            // Start monitor thread
            if (monitorThread == null || !monitorThread.isAlive())
            {
                monitorThread = new Thread()
                {
                    // called by monitorThread.start()
                    public void run()
                    {
                        Logger.debug(logTag, "showNetworkView().Thread.run() : " + "Network Monitor thread is started");

                        // The only way out is an InterruptedException caught from sleep. An
                        // interrupt that arrives during updateSpeed leaves the flag set, so the
                        // next sleep throws at once.
                        while (true)
                        {
                            // Refresh the network speed
                            trafficMonitor.updateSpeed();

                            // The value is read once per tick. A negative value is treated as an
                            // invalid reading and skips the UI refresh.
                            final long speed = trafficMonitor.getTotalSpeed();
                            if (speed >= 0)
                            {
                                // refreshDisplay changes views and the notification, so it is
                                // posted to the main-thread handler instead of being called from
                                // this thread.
                                handler.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        NetworkMonitorService.this.refreshDisplay();
                                    }
                                });

                                try
                                {
                                    // Sets the polling period to one reading per second.
                                    Thread.sleep(1000);
                                }
                                catch (InterruptedException e)
                                {
                                    Logger.debug(logTag, "showNetworkView().Thread.run() :" + "InterruptedException = " + e);

                                    // Reset the counters and leave thread
                                    trafficMonitor.resetTotals();

                                    Logger.debug(logTag, "updateNetworkView().Thread.run() : " + "Network Monitor thread is terminated");

                                    return;
                                }

                                Logger.debug(logTag, "speed = " + speed);
                            }
                            else
                            {
                                Logger.error(logTag, "updateNetworkView().Thread.run() : " + "Nework monitor not supported");
                            }
                        }
                    }
                };
                monitorThread.start();
            }
        }
        else
        {
            stopMonitorThread();
        }
    }

    /**
     * Only requests the stop: the thread ends when its sleep is interrupted. monitorThread keeps
     * the dead reference, which startMonitorThread later replaces.
     */
    private synchronized void stopMonitorThread()
    {
        // Stop the running thread
        if (monitorThread != null)
        {
            if (monitorThread.isAlive())
            {
                monitorThread.interrupt();
            }
        }
    }

    /**
     * The order matters. The handler, window manager and trafficMonitor must exist before any
     * broadcast or onStartCommand uses them. The screen and network state are read before the
     * receiver is registered, so the first update sees current values.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        // get instance of application settings
        app = (NetworkMonitorApp) NetworkMonitorApp.getAppContext();

        this.handler = new Handler();

        // create instance of window manager
        this.windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        // initialize Traffic monitor
        trafficMonitor = NetworkUtility.getInstance();

        // Check if the OS is compatible
        if (!(NetworkUtility.getInstance().isSupported()))
        {
            // stopSelf only schedules the stop, so the rest of onCreate still runs and onDestroy
            // later undoes the setup.
            Toast.makeText(app, "Your device does not support network statistics", Toast.LENGTH_LONG).show();

            // terminate application
            this.stopSelf();
        }

        // check if the device screen is on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH)
        {
            DisplayManager dm = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
            // The screen counts as on if any display is not off. With no displays, screenOn
            // keeps its previous value.
            for (Display display : dm.getDisplays())
            {
                if (display.getState() != Display.STATE_OFF)
                {
                    NetworkMonitorApp.screenOn = true;
                    break;
                }
                else
                {
                    NetworkMonitorApp.screenOn = false;
                }
            }

            Logger.debug(logTag, "onCreate() : isScreenOn(for API>=20) = " + NetworkMonitorApp.screenOn);
        }
        else
        {
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            if (powerManager.isScreenOn())
            {
                NetworkMonitorApp.screenOn = true;
            }
            else
            {
                NetworkMonitorApp.screenOn = false;
            }

            Logger.debug(logTag, "onCreate() : isScreenOn(for API<20) = " + NetworkMonitorApp.screenOn);
        }

        // Check if the network is active
        NetworkMonitorApp.networkAvailable = NetworkUtils.isNetworkAvailable(this);
        Logger.debug(logTag, "onCreate() : isNetworkAvailable = " + NetworkMonitorApp.networkAvailable);

        // Register broadcast receiver to receive device screen on/off event
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction("com.net.monitor.UPDATE_UI_BROADCAST");
        filter.addAction("com.net.monitor.NOTIFICATION_MONITOR_BROADCAST");
        // Screen on/off broadcasts reach only receivers registered at runtime, which is why they
        // are registered here. onDestroy must unregister the receiver.
        registerReceiver(this.broadcastReceiver, filter);

        // Start the Status bar monitor
        if (!NetworkMonitorApp.notificationUpdate)
        {
            cancelNotification();
        }
        else
        {
            showNotification();
        }

        Logger.debug(logTag, "onCreate() : " + "Network Monitor service is created");
        Logger.debug(logTag, "onCreate() : showNotificationUpdate = " + NetworkMonitorApp.notificationUpdate);
    }

    /**
     * Unregisters the receiver first, so no broadcast callback runs on a service being torn down.
     * It then clears the counters, overlay, notification, polling thread and queued refreshes.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Unregister broadcast receiver
        this.unregisterReceiver(this.broadcastReceiver);

        // Reset the traffic counters
        trafficMonitor.resetTotals();

        // remove the view from display
        removeView();

        // cancel the last displayed notification
        cancelNotification();

        // turn off notification foreground mode
        if (NetworkMonitorApp.notificationUpdate)
        {
            this.stopForeground(true); // true - stop service notification
        }

        // Terminate the thread if it is running
        if (monitorThread != null && monitorThread.isAlive())
        {
            monitorThread.interrupt();
        }

        // Drop refreshes still queued, so none brings the notification back once destroyed.
        handler.removeCallbacksAndMessages(null);

        Logger.debug(logTag, "onDestroy() : Network Monitor service is destroyed");
    }

    /**
     * Runs on every start request, including system restarts. With START_STICKY the system may
     * recreate the service after killing it and call this again with a null intent, which this
     * method does not read.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        super.onStartCommand(intent, flags, startId);

        // invoked after the service has been started by some components
        Logger.debug(logTag, "onStartCommand() : flags = " + flags + ", startId = " + startId);

        // Start monitoring thread
        startMonitorThread();

        // the system restarts the service after it has been killed
        return Service.START_STICKY;
    }

    /**
     * When the app's task is removed, an alarm starts this service again about 500 ms later, so
     * monitoring resumes if the process goes down with the task. ELAPSED_REALTIME does not wake a
     * sleeping device, so the restart can wait until the device wakes. FLAG_ONE_SHOT lets the
     * pending intent fire only once.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        Intent restartServiceIntent = new Intent(this.getApplicationContext(), NetworkMonitorService.class);
        restartServiceIntent.setPackage(getPackageName());

        PendingIntent restartServicePendingIntent = PendingIntent.getService(this.getApplicationContext(), 1, restartServiceIntent, PendingIntent.FLAG_ONE_SHOT);

        AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);

        alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 500, restartServicePendingIntent);

        Logger.debug(logTag, "onTaskRemoved() : Process has been removed");
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Not a bound service; components only start it.
        return null;
    }

    // Add the network view to window manager
    private void addView()
    {
        if (networkView == null && NetworkUtils.canDrawOverlays(this))
        {
            try
            {
                networkView = new TextView(this);
                windowManager.addView(networkView, layoutParams);
            }
            catch (Exception e)
            {
                e.printStackTrace();

                // make sure that the textview is not initialized
                networkView = null;
            }
        }
    }

    /**
     * Maps the current total speed to a drawable name and resolves that name to a resource id. It
     * returns 0 on any exception or missing resource, and the caller then uses the default icon.
     * The names are wkbNNN up to 999 after dividing by 1024, wmb0 plus the digits of one decimal
     * up to 9.9 after dividing by 1024*1024, wmbNNN with 90 added for 10 to 200, and wmb291 above
     * that.
     */
    private int getStatusBarIconId()
    {
        double outValue;
        String imageName;

        // Get current network speed
        long speed = 0;
        try
        {
            speed = trafficMonitor.getTotalSpeed();

            outValue = speed;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // return 0 in case of an exception
            return 0;
        }

        // =======================================
        // Find appropriate drawable name
        // =======================================
        try
        {
            // Example: a speed of 512000 gives 512000/1024 = 500 and the name "wkb500". A speed of
            // 1023000 rounds to 999 and gives "wkb999".
            int intValue = (int) Math.round(outValue / 1024);
            if (intValue <= 999)
            {
                // below 1000 KBps
                imageName = "wkb" + String.format(Locale.US, "%03d", intValue);
            }
            else
            {
                outValue = outValue / (1024 * 1024);
                if (outValue <= 9.9)
                {
                    // The number is formatted with one decimal and the dot is removed. For
                    // example, 3.5 becomes "35" and the name "wmb035", while 0.98 formats as "1.0"
                    // and becomes "wmb010".
                    imageName = "wmb0" + String.format(Locale.US, "%.1f", outValue).replace(".", "");
                }
                else
                {
                    intValue = (int) Math.round(outValue);
                    if (intValue <= 200)
                    {
                        // Adding 90 continues the numbering after wmb099: 10 becomes wmb100 and
                        // 200 becomes wmb290, so the names run without gaps. A value such as 9.93
                        // is above 9.9 and rounds to 10, giving wmb100.
                        intValue = intValue + 90;
                        imageName = "wmb" + intValue;
                    }
                    else
                    {
                        // return the last image
                        imageName = "wmb291";
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // return 0 in case of an exception
            return 0;
        }

        // =======================================
        // Convert image name to resource id
        // =======================================
        try
        {
            // Log the resource name
            Logger.debug(logTag, "getStatusBarSmallIcon() : Image name " + imageName);

            if (imageName != null)
            {
                // Convert resource name to resource id
                return getResources().getIdentifier(imageName, "drawable", getPackageName());
            }
            else
            {
                return 0;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // default return value
        return 0;
    }

    /**
     * Always leaves networkView null, even when removal throws, so a later addView creates a new
     * view.
     */
    private void removeView()
    {
        if (networkView != null)
        {
            try
            {
                windowManager.removeView(networkView);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        networkView = null;
    }

    /**
     * Cancels the notification and leaves the foreground only when both the builder and the
     * manager exist. Clearing both makes the next showNotification rebuild the channel and enter
     * the foreground again.
     */
    private void cancelNotification()
    {
        if (notificationBuilder != null && notificationManager != null)
        {
            notificationManager.cancel(R.string.service_started);
            stopForeground(true);

            notificationBuilder = null;
            notificationManager = null;
        }
    }

    // =======================================
    // refreshDisplay() start
    // =======================================
    private void refreshDisplay()
    {
        long speed = trafficMonitor.getTotalSpeed();
        String totalSpeedText = "";
        String txSpeedText = "";
        String rxSpeedText = "";

        // ===============================================
        // Update the overlay textview and status bar
        // ===============================================
        // check if the speed value retrieved is valid
        if (speed >= 0)
        {
            // ===============================
            // Get total network speed
            // ===============================
            totalSpeedText = trafficMonitor.formatSpeed(speed);

            // ===============================
            // Get up & download speed
            // ===============================
            if (NetworkMonitorApp.notificationUpdate || NetworkMonitorApp.showUpDown)
            {
                // Format upload speed to string
                txSpeedText = trafficMonitor.formatSpeed(trafficMonitor.getTxSpeed());

                // Format download speed to string
                rxSpeedText = trafficMonitor.formatSpeed(trafficMonitor.getRxSpeed());
            }
        }

        // ================================================
        // update the overlay box
        // ================================================
        // update overlay textview
        if (networkView != null && NetworkMonitorApp.textBoxUpdate)
        {
            // show up & download speed
            if (NetworkMonitorApp.showUpDown)
            {
                String dwnPrefix = NetworkMonitorApp.downPrefix;
                if (dwnPrefix == null)
                {
                    dwnPrefix = "";
                }

                String upPrefix = NetworkMonitorApp.upPrefix;
                if (upPrefix == null)
                {
                    upPrefix = "";
                }

                // When overlayLines is true both speeds share one line; when false a newline
                // separates them. Example with prefixes "D:" and "U:" and overlayLines false: "D:"
                // + rx, a newline, then "U:" + tx.
                networkView.setText(dwnPrefix + rxSpeedText + (((NetworkMonitorApp.overlayLines) ? "" : "\n")) + upPrefix + txSpeedText);
            }
            else
            {
                networkView.setText(totalSpeedText);
            }
        }

        // ================================================
        // Update the status bar with up & down speed
        // ================================================
        if (NetworkMonitorApp.notificationUpdate)
        {
            // Offline with viewVisible set removes the notification, matching the hidden overlay
            // in updateView, and returns before anything is built.
            if (!NetworkMonitorApp.networkAvailable && NetworkMonitorApp.viewVisible)
            {
                cancelNotification();
                return;
            }

            // Makes sure the builder and manager exist. It also posts the builder's previous
            // content once before the new content below is set.
            showNotification();

            // set the notification content
            notificationBuilder.setContentTitle(totalSpeedText);
            notificationBuilder.setContentText("Up : " + txSpeedText + ", Down : " + rxSpeedText);

            // Show the speed icon in the status bar
            if (NetworkMonitorApp.statusBarUpdate)
            {
                // While offline there is no speed to draw, so the plain icon is used.
                if (!NetworkMonitorApp.networkAvailable)
                {
                    notificationBuilder.setSmallIcon(R.drawable.notification_icon);
                }
                else // Network is available
                {
                    // set the small icon that shows the current speed
                    int smallIconId = this.getStatusBarIconId();
                    if (smallIconId == 0)
                    {
                        smallIconId = R.drawable.notification_icon;
                    }

                    notificationBuilder.setSmallIcon(smallIconId);
                }
                notificationBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
            }
            else // Do not show text in Status bar
            {
                // Priority affects only devices before O. From O onward the channel's low
                // importance applies instead.
                notificationBuilder.setPriority(NotificationCompat.PRIORITY_MIN);

                notificationBuilder.setSmallIcon(R.drawable.notification_icon);
            }

            // Send the notification
            try
            {
                // Uses the same id as startForeground, so this replaces the foreground
                // notification rather than adding a second one.
                notificationManager.notify(R.string.service_started, notificationBuilder.build());
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        // =======================================
        // refreshDisplay() end
        // =======================================
    }

    // =======================================
    // show network information in Status bar
    // =======================================
    private void showNotification()
    {
        // Create the notification builder
        if (notificationBuilder == null || notificationManager == null)
        {
            // Build the notification builder
            notificationBuilder = new NotificationCompat.Builder(this, getString(R.string.service_started));
            notificationBuilder.setContentTitle("");
            notificationBuilder.setSmallIcon(R.drawable.wkb000);
            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher));
            notificationBuilder.setOngoing(true);

            // Open the main activity from the notification
            Intent intent = new Intent(this, NetworkMainActivity.class);
            PendingIntent appPendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
            notificationBuilder.setContentIntent(appPendingIntent);
            notificationBuilder.setContentTitle("Network Monitor"); // app name
            notificationBuilder.setContentText("");

            // Create the notification channel if the android version >= O
            notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                // The channel id matches the one given to the builder. On O and later a
                // notification is posted only to a channel that exists.
                NotificationChannel notificationChannel = new NotificationChannel(getString(R.string.service_started), "Internet Monitor", NotificationManager.IMPORTANCE_LOW);

                notificationChannel.setShowBadge(false);
                notificationChannel.setSound(null, null);
                // Together with the null sound, this keeps the once-a-second updates silent.
                notificationChannel.setVibrationPattern(new long[] { 0 });
                notificationChannel.enableLights(false);

                notificationManager.createNotificationChannel(notificationChannel);
            }

            // Show notification
            this.startForeground(R.string.service_started, notificationBuilder.build());
        }

        // Send the notification
        try
        {
            notificationManager.notify(R.string.service_started, notificationBuilder.build());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
