/*
 * Shows a draggable bubble, a hidden trash target and a hidden trip popup as overlay windows, and
 * links them to REST, Firestore, socket and location sources. A start command with a non-null
 * intent that onGetIntent accepts builds everything once, in this order: window manager and screen
 * size, config and views, layout config, animator, touch handler, connections, and then activity
 * lifecycle callbacks. Events from the touch handler, the clients and the location service come
 * back through listeners made by getDormeToListener. Those listeners share the isBackground and
 * isFetchingTrip flags and the last coordinates through the service's fields. onDestroy removes
 * the windows, finishes the clients and unregisters the callbacks.
 */
package com.dormeto.bubble;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.dormeto.R;
import com.dormeto.api.FirestoreClient;
import com.dormeto.api.RestClient;
import com.dormeto.api.SocketClient;
import com.dormeto.layout.LayoutConfig;
import com.dormeto.listener.DormeToListener;
import com.dormeto.location.LocationService;
import com.dormeto.model.ApiRequest;
import com.dormeto.model.Config;
import com.dormeto.model.Trip;
import com.dormeto.utils.ImageDownload;
import com.dormeto.utils.Logger;
import com.facebook.react.bridge.UiThreadUtil;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class FloatingBubbleService extends Service {

  private Application.ActivityLifecycleCallbacks activityCallback;
  private FloatingBubbleAnimator animator;
  private RestClient apiClient;
  /**
   * Window parameters of the square bubble; its x and y are its top-left position in pixels, and
   * setBubblePosition clamps them to the screen.
   */
  protected WindowManager.LayoutParams bubbleParams;
  protected View bubbleView;
  private Config config;
  protected FirestoreClient firestoreClient;
  protected LayoutInflater inflater;
  protected LayoutConfig layoutConfig;
  protected LocationService locationService;
  /**
   * Last position reported through onUpdateLocation and sent with each trip search; both stay 0.0
   * until the first update arrives.
   */
  public double latitude;
  public double longitude;
  /**
   * Window parameters and view of the popup, which is added hidden and shown or hidden through
   * layoutConfig.
   */
  protected WindowManager.LayoutParams popupParams;
  protected View popupView;
  private SocketClient socketClient;
  private FloatingBubbleTouch touch;
  protected WindowManager.LayoutParams trashParams;
  protected View trashView;
  protected WindowManager windowManager;
  /**
   * Filled with the display size in pixels by setupWindowManager; it is the basis for centering
   * the trash, clamping the bubble and sizing the popup width.
   */
  protected Point windowSize;
  /**
   * Set just before a search request and cleared on its result, its error or a trip removal, so a
   * second trip event cannot start an overlapping search.
   */
  private boolean isFetchingTrip;
  /**
   * Written by the activity lifecycle callbacks and read by onTripAvailable when the popup is
   * configured to show only in the background.
   */
  private boolean isBackground;

  public FloatingBubbleService() {
    this.windowSize = new Point();
    this.isFetchingTrip = false;
    this.isBackground = false;
  }

  public IBinder onBind(Intent intent) {
    return null;
  }

  public void onCreate() {
    super.onCreate();
  }

  /**
   * Hook for subclasses; returning false makes the start non-sticky and skips all setup.
   */
  protected boolean onGetIntent(Intent intent) {
    return true;
  }

  public int onStartCommand(Intent intent, int flags, int startId) {
    // A sticky service can be restarted with a null intent, which is treated like a rejected
    // intent.
    if (intent == null || !onGetIntent(intent)) {
      return START_NOT_STICKY;
    }
    // The bubble already exists, so a repeated start skips setup and does not add duplicate
    // windows or clients.
    if (this.bubbleView != null) {
      return super.onStartCommand(intent, flags, START_STICKY);
    }
    // The order matters: setupViews loads config and creates the views that layoutConfig bundles,
    // the animator needs layoutConfig, the touch handler needs the animator, and setupConnections
    // reads config.
    removeAllViews();
    setupWindowManager();
    setupViews();
    setupLayoutConfig();
    setAnimator();
    setTouchListener();
    setupConnections();
    activityCallback = getActivityCallback();
    getApplication().registerActivityLifecycleCallbacks(activityCallback);

    return super.onStartCommand(intent, flags, START_STICKY);
  }

  /**
   * Must run after setupViews, because it reads the views, their params and config, which are null
   * until then.
   */
  protected void setupLayoutConfig() {
    this.layoutConfig =
        new LayoutConfig.Builder()
            .windowManager(windowManager)
            .bubbleView(bubbleView)
            .bubbleParams(bubbleParams)
            .trashView(trashView)
            .trashParams(trashParams)
            .windowSize(windowSize)
            .popupView(popupView)
            .popupParams(popupParams)
            .context(getContext())
            .listener(getDormeToListener())
            .popupConfig(config.popup)
            .bubbleConfig(config.bubble)
            .build();
  }

  // Tracks whether the app is in the background
  protected Application.ActivityLifecycleCallbacks getActivityCallback() {
    // Any created, started or resumed activity marks the app as in the foreground, and any paused,
    // stopped or destroyed one marks it as in the background; the last callback wins.
    return new Application.ActivityLifecycleCallbacks() {
      @Override
      public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Logger.log("onActivityCreated called");
        isBackground = false;
      }

      @Override
      public void onActivityStarted(Activity activity) {
        Logger.log("onActivityStarted called");
        isBackground = false;
      }

      @Override
      public void onActivityResumed(Activity activity) {
        Logger.log("onActivityResumed called");
        isBackground = false;

        // When the popup is meant only for the background, returning to the app hides it; the call
        // goes to the UI thread because overlay views must change there.
        if (config != null && config.popup != null && config.popup.showOnlyInBackground) {
          UiThreadUtil.runOnUiThread(() -> layoutConfig.hidePopup());
        }
      }

      @Override
      public void onActivityPaused(Activity activity) {
        Logger.log("onActivityPaused called");
        isBackground = true;
      }

      @Override
      public void onActivityStopped(Activity activity) {
        Logger.log("onActivityStopped called");
        isBackground = true;
      }

      @Override
      public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        Logger.log("onActivitySaveInstanceState called");
      }

      @Override
      public void onActivityDestroyed(Activity activity) {
        Logger.log("onActivityDestroyed called");
        isBackground = true;
      }
    };
  }

  protected void setAnimator() {
    this.animator = new FloatingBubbleAnimator.Builder().layoutConfig(layoutConfig).build();
  }

  protected void setupConnections() {

    // Releases any earlier clients first, so calling this again does not leave two location
    // services or sockets running.
    finishConnections();

    this.apiClient =
        new RestClient.Builder()
            .connectionConfig(config.connection)
            .listener(getDormeToListener())
            .userId(config.userId)
            .build();

    locationService =
        new LocationService.Builder()
            .locationInterval(config.locationInterval)
            .locationManager((LocationManager) this.getSystemService(Context.LOCATION_SERVICE))
            .listener(getDormeToListener())
            .build();

    // Location updates reach onUpdateLocation on the listener, which stores them in latitude and
    // longitude.
    locationService.start();

    // Firestore and socket clients are each optional, switched on by flags in the connection
    // config and keyed by driverId.
    if (config.connection.enableFirestore) {
      this.firestoreClient =
          new FirestoreClient.Builder()
              .driverId(config.driverId)
              .context(getContext())
              .listener(getDormeToListener())
              .build();

      this.firestoreClient.start();
    }

    if (config.connection.enableSocket) {

      this.socketClient =
          new SocketClient.Builder()
              .listener(getDormeToListener())
              .driverId(config.driverId)
              .connectionConfig(config.connection)
              .build();

      this.socketClient.searchTrip(config.driverId);
    }
  }

  protected void finishConnections() {

    // The REST client is only dropped; no finish call is made on it.
    if (apiClient != null) {
      apiClient = null;
    }

    if (locationService != null) {
      locationService.finish();
      locationService = null;
    }

    if (socketClient != null) {
      socketClient.finish();
      socketClient = null;
    }

    if (firestoreClient != null) {
      Logger.log("finish firestore listener");
      firestoreClient.finish();
      firestoreClient = null;
    }
  }

  public void onDestroy() {

    Logger.log("onDestroy");

    super.onDestroy();

    // Removing the windows also sets bubbleView to null, so a later start command builds the views
    // again.
    removeAllViews();

    finishConnections();

    // Unregistering stops the lifecycle callbacks from writing isBackground or touching
    // layoutConfig after the service is gone.
    if (activityCallback != null) {
      getApplication().unregisterActivityLifecycleCallbacks(activityCallback);
      activityCallback = null;
    }
  }

  /**
   * Does nothing before setupWindowManager has run; each view is removed and then set to null, so
   * a second call skips it.
   */
  private void removeAllViews() {
    if (windowManager != null) {
      if (bubbleView != null) {
        windowManager.removeView(bubbleView);
        bubbleView = null;
      }

      if (trashView != null) {
        windowManager.removeView(trashView);
        trashView = null;
      }

      if (popupView != null) {
        windowManager.removeView(popupView);
        popupView = null;
      }
    }
  }

  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }

  private void setupWindowManager() {
    this.windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    setLayoutInflater();
    // Fills windowSize in place with the display size in pixels.
    this.windowManager.getDefaultDisplay().getSize(this.windowSize);
  }

  protected LayoutInflater setLayoutInflater() {
    this.inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
    return this.inflater;
  }

  protected void inflateViews() {
    // Inflated without a parent because each view is added straight to the WindowManager as its
    // own window.
    this.bubbleView = this.inflater.inflate(R.layout.floating_bubble_view, null);
    this.trashView = this.inflater.inflate(R.layout.floating_remove_bubble_view, null);
    this.popupView = this.inflater.inflate(R.layout.popup_view, null);
  }

  protected void setupRemoveView() {
    // The navigation bar height keeps the trash target above the system bar.
    int bottomMargin = getExpandableViewBottomMargin();

    this.trashParams = getDefaultWindowParams();
    this.trashParams.gravity = Gravity.TOP | Gravity.START;
    this.trashParams.width = dpToPixels(config.bubble.trashIconSize);
    this.trashParams.height = dpToPixels(config.bubble.trashIconSize);
    // Centered horizontally; for example, with a 1080 px wide screen and a 168 px icon, x = (1080
    // - 168) / 2 = 456.
    this.trashParams.x = (this.windowSize.x - this.trashParams.width) / 2;
    this.trashParams.y = this.windowSize.y - this.trashParams.height - bottomMargin;

    // The trash starts hidden and fully opaque.
    this.trashView.setVisibility(View.GONE);
    this.trashView.setAlpha(1.0F);
    this.windowManager.addView(this.trashView, this.trashParams);
  }

  protected void setupBubbleView() {
    int bubbleWidth = dpToPixels(config.bubble.bubbleSize);
    this.bubbleParams = getDefaultWindowParams();
    this.bubbleParams.gravity = Gravity.TOP | Gravity.START;
    this.bubbleParams.width = bubbleWidth;
    this.bubbleParams.height = bubbleWidth;
    // Runs after width is set, because the bounds in setBubblePosition are computed from
    // bubbleParams.width.
    setBubblePosition();
    this.windowManager.addView(this.bubbleView, this.bubbleParams);
    // The icon is loaded after the window is added, so the background and image size apply to the
    // attached view.
    setBubbleIcon();
  }

  protected void setupPopupView() {
    this.popupParams = getDefaultWindowParams();
    // The popup is anchored to the bottom across the full screen width, with y set to the negated
    // navigation bar height.
    this.popupParams.gravity = Gravity.BOTTOM;
    this.popupParams.width = this.windowSize.x;
    this.popupParams.y = -getExpandableViewBottomMargin();

    this.popupView.setVisibility(View.GONE);

    // A failed add is logged instead of thrown, so setup goes on to the layout config and
    // connections.
    try {
      windowManager.addView(popupView, popupParams);
      Logger.log("View added to WindowManager.");
    } catch (Exception e) {
      Logger.log("Error adding view to WindowManager: " + e.getMessage());
    }
  }

  protected void setBubblePosition() {
    int bubbleMaxX = this.windowSize.x - this.bubbleParams.width;

    // Uses the width for the vertical bound too, since the bubble is square.
    int bubbleMaxY = this.windowSize.y - this.bubbleParams.width;

    // Receives the maximum coordinates before initialPositionX and initialPositionY are read as
    // fallbacks below.
    this.config.bubble.setInitialCoordinates(bubbleMaxX, bubbleMaxY);

    // This method only reads the saved position from these private preferences.
    SharedPreferences prefs = getContext().getSharedPreferences("bubble_prefs", Context.MODE_PRIVATE);
    
    // Check if we have saved coordinates
    if (prefs.contains("bubble_x") && prefs.contains("bubble_y")) {
      // Use saved coordinates - bubble should stay where user placed it
      int savedX = prefs.getInt("bubble_x", this.config.bubble.initialPositionX);
      // The fallbacks apply only if a key is stored with another type; both keys are already known
      // to exist here.
      int savedY = prefs.getInt("bubble_y", this.config.bubble.initialPositionY);
      
      // Ensure saved coordinates are still within screen bounds
      savedX = Math.max(0, Math.min(savedX, bubbleMaxX));
      // Keeps a saved position valid after the screen shrinks or rotates; for example, with maxX =
      // 922, a saved 1200 becomes 922 and a saved -20 becomes 0.
      savedY = Math.max(0, Math.min(savedY, bubbleMaxY));
      
      this.bubbleParams.x = savedX;
      this.bubbleParams.y = savedY;
    } else {
      // No saved coordinates - use default initial position
      this.bubbleParams.x = this.config.bubble.initialPositionX;
      this.bubbleParams.y = this.config.bubble.initialPositionY;
    }
  }

  protected void setBubbleIcon() {
    ImageView circleImage = this.bubbleView.findViewById(R.id.bubble_background);

    // Get the app icon
    int defaultIcon = getContext().getApplicationInfo().icon;

    // Get current bubble size (will be set by config)
    int bubbleSize = dpToPixels(config.bubble.bubbleSize);

    // Calculate corner radius
    int cornerRadius = 0;
    // A radius of half the side turns the white square into a circle; for example, a 158 px bubble
    // gets a radius of 79.
    if (config.bubble.rounded && bubbleSize > 0) {
      // Make it circular by using half of the size
      cornerRadius = bubbleSize / 2;
    }

    GradientDrawable gradientDrawable = new GradientDrawable();
    gradientDrawable.setColor(Color.WHITE);
    gradientDrawable.setCornerRadius(cornerRadius);

    bubbleView.setBackground(gradientDrawable);

    // Dynamically calculate and set view size
    ViewGroup.LayoutParams layoutParams = circleImage.getLayoutParams();

    // The image view fills the whole bubble in pixels, and its layout params are reset below so
    // the size takes effect.
    layoutParams.width = bubbleSize;
    layoutParams.height = bubbleSize;

    circleImage.setLayoutParams(layoutParams);

    // Downloads the configured icon URL into the image view with the same radius and size, using
    // the app's own icon as the error image.
    ImageDownload downloadedImage =
        new ImageDownload.Builder()
            .setImageView(circleImage)
            .setContext(getContext())
            .setError(defaultIcon)
            .setUrl(config.bubble.bubbleIcon)
            .appIcon(defaultIcon)
            .radius(cornerRadius)
            .size(bubbleSize)
            .build();

    downloadedImage.loadImage();
  }

  private void reopenApp() {

    Context context = getApplicationContext();

    String packageName = context.getPackageName();
    Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);

    // Without a launch activity for this package the call does nothing.
    if (launchIntent != null) {
      // NEW_TASK is needed to start an activity from a service context; CLEAR_TOP and SINGLE_TOP
      // bring an existing instance forward instead of stacking a new one.
      launchIntent.addFlags(
          Intent.FLAG_ACTIVITY_NEW_TASK
              | Intent.FLAG_ACTIVITY_CLEAR_TOP
              | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      context.startActivity(launchIntent);
    }
  }

  protected void setupViews() {
    // Config is loaded first because every setup step below reads bubble and popup settings from
    // it.
    this.config = getConfig();
    inflateViews();
    setupRemoveView();
    setupBubbleView();
    setupPopupView();
  }

  /**
   * Hook for subclasses; by default it returns a new Config.
   */
  protected Config getConfig() {
    return new Config();
  }

  protected void setTouchListener() {

    // The trash size in pixels and the bottom margin match setupRemoveView, so the touch handler's
    // idea of where the trash sits matches the window.
    this.touch =
        new FloatingBubbleTouch.Builder()
            .listener(getDormeToListener())
            .bubbleConfig(this.config.bubble)
            .context(getContext())
            .animator(this.animator)
            .layoutConfig(layoutConfig)
            .trashIconSize(dpToPixels(this.config.bubble.trashIconSize))
            .bottomMargin(getExpandableViewBottomMargin())
            .build();

    this.bubbleView.setOnTouchListener(this.touch);
  }

  protected DormeToListener getDormeToListener() {
    // Each call returns a new listener; the only state the listeners share is the service's
    // fields.
    return new DormeToListener() {

      public void onBubbleTap() {
        // A tap is ignored while the popup modal is showing.
        if (layoutConfig.showingModal) {
          return;
        }

        reopenApp();
        super.onBubbleTap();
      }

      public void onBubbleRemove() {
        // Stopping the service leads to onDestroy, which removes the windows and closes the
        // connections.
        stopSelf();
      }

      public void onBubbleInsideTrash() {
        if (config.bubble.vibrateOnTrash) {
          vibrate();
        }
      }

      private boolean isScreenLocked(Context context) {
        KeyguardManager keyguard =
            (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return keyguard != null && keyguard.isKeyguardLocked();
      }

      public void onTripAvailable() {

        // The checks run in order: foreground (when the popup is background-only), then a popup
        // already shown or a search already running, then a locked screen, and only then a new
        // request.
        if (config.popup.showOnlyInBackground && !isBackground) {
          Logger.log("Trip available but App is in foreground");
          return;
        }

        if (layoutConfig.showingModal || isFetchingTrip) {
          Logger.log("Trip available but popup already showing or fetching, ignoring");
          return;
        }

        // On a locked screen the app is opened instead of fetching and showing a popup.
        if (isScreenLocked(getContext())) {
          reopenApp();
          return;
        }

        // Set before the request so that trip events arriving before the reply are ignored.
        isFetchingTrip = true;

        apiClient.searchTrip(ApiRequest.search(config.driverId, config.userId, latitude, longitude));
      }

      public void onSearchTripApiResult(Trip trip) {
        // The flag is cleared first and the popup is then shown on the UI thread, because overlay
        // views can only change there.
        isFetchingTrip = false;
        UiThreadUtil.runOnUiThread(
            () -> {
              layoutConfig.showPopup(trip);
            });
      }

      public void onSearchTripApiError() {
        isFetchingTrip = false;
      }

      public void onAcceptTripApiResult() {
        UiThreadUtil.runOnUiThread(
            () -> {
              layoutConfig.hidePopup();
            });
        // After a successful accept the popup closes and the app comes to the front.
        reopenApp();
      }

      public void onRejectTripApiResult() {
        UiThreadUtil.runOnUiThread(
            () -> {
              layoutConfig.hidePopup();
            });
      }

      public void onPopupAcceptTrip(Trip trip) {

        apiClient.acceptTrip(ApiRequest.accept(config.driverId, trip));

        ScheduledExecutorService scheduled = Executors.newSingleThreadScheduledExecutor();

        // The bot message is sent 6 seconds after the accept request; shutdown right after
        // scheduling still lets this delayed task run, because that is the executor's default
        // policy, and then the thread ends.
        scheduled.schedule(
            new Runnable() {
              @Override
              public void run() {
                apiClient.sendMessageBot(ApiRequest.sendMessageBot(trip));
              }
            },
            6,
            TimeUnit.SECONDS);

        scheduled.shutdown();
      }

      public void onPopupRejectTrip(Trip trip) {

        // The popup is hidden at once without waiting for the reply; onRejectTripApiResult hides
        // it again when the reply arrives.
        UiThreadUtil.runOnUiThread(
            () -> {
              layoutConfig.hidePopup();
            });
        apiClient.rejectTrip(ApiRequest.reject(config.driverId, trip));
      }

      public void onTimerExpired(Trip trip) {
        // An expired timer only hides the popup and sends no request.
        UiThreadUtil.runOnUiThread(
            () -> {
              layoutConfig.hidePopup();
            });
      }

      @Override
      public void onUpdateLocation(double latitude, double longitude) {
        // Qualified with the outer class because the parameters shadow the service's fields.
        FloatingBubbleService.this.latitude = latitude;
        FloatingBubbleService.this.longitude = longitude;
      }

      public void onTripRemoved(String requestId) {
        // Clearing the flag lets the next trip event start a search even if the removed trip's
        // search never replied.
        isFetchingTrip = false;
        UiThreadUtil.runOnUiThread(
            () -> {
              layoutConfig.removePopup(requestId);
            });
      }
    };
  }

  protected WindowManager.LayoutParams getDefaultWindowParams() {
    // Both dimensions default to WRAP_CONTENT; callers then set width, height and position
    // themselves.
    return getDefaultWindowParams(
        WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
  }

  protected WindowManager.LayoutParams getDefaultWindowParams(int width, int height) {
    // From Android O on, overlays must use TYPE_APPLICATION_OVERLAY; older versions use
    // TYPE_SYSTEM_ALERT.
    return new WindowManager.LayoutParams(
        width,
        height,
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
        7078536,
        PixelFormat.TRANSLUCENT);
  }

  protected Context getContext() {
    return getApplicationContext();
  }

  private int getExpandableViewBottomMargin() {
    Resources resources = getContext().getResources();
    // Looks up the platform's navigation bar height dimension and returns 0 when it is not found.
    int id = resources.getIdentifier("navigation_bar_height", "dimen", "android");
    return id > 0 ? resources.getDimensionPixelSize(id) : 0;
  }

  private int dpToPixels(float dp) {
    // A dp value times densityDpi / 160; for example, 60 dp at 420 dpi gives 60 * 2.625 = 157.5,
    // which rounds to 158 px.
    return Math.round(dp * (getResources().getDisplayMetrics().densityDpi / 160f));
  }

  private void vibrate() {
    Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
    // A 500 ms one-shot vibration; VibrationEffect is used from Android O on, and the older
    // millisecond call otherwise.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      vibrator.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
    } else {
      vibrator.vibrate(500);
    }
  }
}
