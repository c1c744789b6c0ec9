/*
 * Robolectric tests of the floating bubble service, run against a local trip backend that serves
 * REST, socket.io and Firestore. Each test shapes the static config and starts the service. It
 * then drives the service through backend offers, touch events, clicks, location fixes and the
 * main looper. Finally it checks views, layout params, preferences, started activities and backend
 * records. Results arrive on background threads, so helpers poll with await and advance the main
 * looper with settle.
 */
package com.dormeto.bubble;

import static org.junit.Assert.*;
import static android.view.MotionEvent.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.graphics.drawable.BitmapDrawable;
import android.location.*;
import android.os.*;
import android.view.*;
import android.widget.*;

import com.dormeto.R;
import com.dormeto.backend.TripBackend;
import com.dormeto.model.Config;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class FloatingBubbleServiceTest {
  /**
   * Static because Robolectric builds TestService itself. getConfig hands each service the config
   * of the running test.
   */
  static Config config;
  Application app = RuntimeEnvironment.getApplication();
  TripBackend backend;
  TestService service;

  public static class TestService extends FloatingBubbleService {
    @Override
    protected Config getConfig() {
      return config;
    }
  }

  @Before
  public void setUp() throws Exception {
    backend = new TripBackend();
    config = new Config();
    config.driverId = "d1";
    config.connection.baseUrl = backend.baseUrl;
    config.connection.socketUrl = backend.socketUrl;
    config.connection.enableSocket = true;
    // Grants location permission and registers a MAIN/LAUNCHER activity named Main, so the package
    // has an entry for the app-opening checks to find.
    shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
    ComponentName main = new ComponentName(app, "Main");
    IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
    launcher.addCategory(Intent.CATEGORY_LAUNCHER);
    shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
    shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
  }

  @After
  public void tearDown() {
    service.onDestroy();
    backend.stop();
  }

  void start() {
    service =
        Robolectric.buildService(TestService.class, new Intent()).create().startCommand(0, 1).get();
    boolean socket = config.connection.enableSocket;
    // Waits until the socket client has joined the d1 room, which the backend does when it
    // receives searchTrip. Without the socket there is nothing to wait for.
    await(() -> !socket || backend.socket.getRoomOperations("d1").getClients().size() > 0);
  }

  void restart() {
    service.onDestroy();
    start();
  }

  void await(BooleanSupplier condition) {
    // Polls up to 500 times with 20 ms pauses, about 10 seconds, before failing.
    for (int i = 0; !condition.getAsBoolean(); i++) {
      assertTrue(i < 500);
      settle(20);
    }
  }

  void settle(long millis) {
    // Sleeps the test thread so background work can progress, then runs everything queued on the
    // main looper.
    LockSupport.parkNanos(millis * 1000000);
    shadowOf(Looper.getMainLooper()).idle();
  }

  void showTrip() {
    backend.offer("d1", "t1", 40, 0);
    await(() -> service.layoutConfig.showingModal);
  }

  void touch(int action, int x, int y) {
    // Down time and event time are 0, and the raw coordinates equal x and y, so a drag is measured
    // from the press point.
    service.bubbleView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
  }

  boolean appOpened() {
    return shadowOf(app).getNextStartedActivity() != null;
  }

  void announce() {
    backend.socket.getBroadcastOperations().sendEvent("tripAvailable");
  }

  @Test
  public void startAddsHiddenTrashAndPopupOnceAndPlacesBubble() {
    start();
    View bubble = service.bubbleView;
    assertTrue(service.popupView.isAttachedToWindow());
    assertEquals(View.GONE, service.trashView.getVisibility());
    assertEquals(View.GONE, service.popupView.getVisibility());
    // Expects the bubble flush right, at 320 - 56 = 264 for a 56-wide bubble, and vertically
    // centred.
    assertEquals(320 - 56, service.bubbleParams.x);
    assertEquals((service.windowSize.y - 56) / 2, service.bubbleParams.y);
    // A second start command must reuse the same bubble view.
    service.onStartCommand(new Intent(), 0, 2);
    assertEquals(bubble, service.bubbleView);
    // A stored position outside the window, x 999 and y -9, is expected back clamped to 264 and 0.
    app.getSharedPreferences("bubble_prefs", 0).edit()
        .putInt("bubble_x", 999).putInt("bubble_y", -9).commit();
    restart();
    assertEquals(320 - 56, service.bubbleParams.x);
    assertEquals(0, service.bubbleParams.y);
    // A null intent is expected to give START_NOT_STICKY.
    assertEquals(Service.START_NOT_STICKY, new TestService().onStartCommand(null, 0, 1));
  }

  @Test
  public void bubbleIconIsReadFromUrlElseAppIcon() {
    start();
    ImageView icon = service.bubbleView.findViewById(R.id.bubble_background);
    assertEquals(R.drawable.app_icon, shadowOf(icon.getDrawable()).getCreatedFromResId());
    // With no bubbleIcon the app icon resource is shown. A file URI then goes through the download
    // path and ends as a BitmapDrawable.
    config.bubble.bubbleIcon = new File("src/main/res/drawable/app_icon.png").toURI().toString();
    restart();
    ImageView read = service.bubbleView.findViewById(R.id.bubble_background);
    await(() -> read.getDrawable() instanceof BitmapDrawable);
  }

  @Test
  public void dragShowsTrashThenDropSnapsToNearerSideKeptAtNextStart() {
    start();
    int y = service.bubbleParams.y;
    // Pressing at 0,0 and moving to -200,-50 passes the slop, so x becomes 264 - 200 = 64 and the
    // trash shows.
    touch(ACTION_DOWN, 0, 0);
    touch(ACTION_MOVE, -200, -50);
    assertEquals(320 - 56 - 200, service.bubbleParams.x);
    assertEquals(View.VISIBLE, service.trashView.getVisibility());
    touch(ACTION_UP, -200, -50);
    assertEquals(View.GONE, service.trashView.getVisibility());
    // On release the centre 92 is left of 160, so the snap goes to 0. A second of looper time lets
    // the animation end and save x 0 and y - 50, which the restart reads back.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    restart();
    assertEquals(0, service.bubbleParams.x);
    assertEquals(y - 50, service.bubbleParams.y);
  }

  @Test
  public void trashVibratesAndDropThereStopsService() {
    start();
    // Moves the bubble's top-left corner onto the trash's top-left corner. Entering the trash is
    // expected to vibrate, and dropping there to stop the service.
    int x = service.trashParams.x - service.bubbleParams.x;
    int y = service.trashParams.y - service.bubbleParams.y;
    touch(ACTION_DOWN, 0, 0);
    touch(ACTION_MOVE, x, y);
    assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
    touch(ACTION_UP, x, y);
    assertTrue(shadowOf(service).isStoppedBySelf());
  }

  @Test
  public void tapReopensAppUnlessPopupShows() {
    start();
    // Down and up at one point is a tap. The app should open only when no popup is showing.
    for (boolean modal : new boolean[] {false, true}) {
      service.layoutConfig.showingModal = modal;
      touch(ACTION_DOWN, 0, 0);
      touch(ACTION_UP, 0, 0);
      assertEquals(!modal, appOpened());
    }
  }

  @Test
  public void socketTripNearestLastFixShowsInPopup() {
    start();
    // A fix at latitude 40 comes first. With trips at (0,0) and (40,0), the search should pick the
    // nearer t1, shown as "40.0, 0.0 → Station" with 9.50 and a countdown starting at 30.
    Location fix = new Location("gps");
    fix.setLatitude(40);
    shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
    settle(0);
    backend.offer("d1", "far", 0, 0);
    showTrip();
    TextView trip = service.popupView.findViewById(R.id.trip);
    TextView countdown = service.popupView.findViewById(R.id.countdown);
    assertEquals("40.0, 0.0 \u2192 Station\n9.50", trip.getText().toString());
    assertEquals("30", countdown.getText().toString());
  }

  @Test
  public void firestoreTripShowsInPopup() {
    // Firestore alone carries the offer here.
    config.connection.enableSocket = false;
    config.connection.enableFirestore = true;
    start();
    showTrip();
  }

  @Test
  public void acceptTellsBackendHidesPopupReopensAppThenSendsBotMessage() {
    start();
    showTrip();
    // Timestamp for the check below that the bot message arrives more than 5.5 seconds after the
    // click.
    long clicked = System.currentTimeMillis();
    service.popupView.findViewById(R.id.accept).performClick();
    await(() -> !service.layoutConfig.showingModal);
    assertEquals("accepted", backend.states.get("t1"));
    await(this::appOpened);
    await(() -> backend.botMessages.contains("t1"));
    assertTrue(System.currentTimeMillis() - clicked > 5500);
  }

  @Test
  public void rejectHidesPopupAndTellsBackend() {
    start();
    showTrip();
    service.popupView.findViewById(R.id.reject).performClick();
    settle(0);
    assertFalse(service.layoutConfig.showingModal);
    await(() -> "rejected".equals(backend.states.get("t1")));
  }

  @Test
  public void countdownEndHidesPopup() {
    start();
    showTrip();
    // 31 seconds of looper time passes the 30-second countdown.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
    assertEquals(View.GONE, service.popupView.getVisibility());
  }

  @Test
  public void cancellingShownTripRemovesPopupButNotAnother() {
    start();
    showTrip();
    // Cancelling t2, which is not shown, must leave the popup up. Cancelling the shown t1 must
    // hide it.
    backend.offer("d1", "t2", 2, 0);
    backend.cancel("t2");
    settle(500);
    assertTrue(service.layoutConfig.showingModal);
    backend.cancel("t1");
    await(() -> !service.layoutConfig.showingModal);
  }

  @Test
  public void noSearchInFrontOrWhenLockedAndSearchAgainAfterNoTrip() {
    // An announcement while showOnlyInBackground is set must not search. Neither must one while
    // the keyguard is locked, which opens the app instead. Once unlocked, an announcement makes
    // exactly one search and its trip shows.
    config.popup.showOnlyInBackground = true;
    start();
    announce();
    settle(500);
    config.popup.showOnlyInBackground = false;
    KeyguardManager keyguard = app.getSystemService(KeyguardManager.class);
    shadowOf(keyguard).setKeyguardLocked(true);
    announce();
    await(this::appOpened);
    settle(500);
    assertTrue(backend.searches.isEmpty());
    shadowOf(keyguard).setKeyguardLocked(false);
    announce();
    await(() -> backend.searches.size() == 1);
    showTrip();
  }

  @Test
  public void resumingActivityHidesPopupWhenOnlyInBackground() {
    config.popup.showOnlyInBackground = true;
    start();
    // A paused activity counts as background, so the popup may show. Resuming the activity should
    // hide it.
    var activity = Robolectric.buildActivity(Activity.class).setup().pause();
    showTrip();
    activity.resume();
    settle(0);
    assertFalse(service.layoutConfig.showingModal);
  }

  @Test
  public void destroyRemovesViewsAndStopsListeners() {
    config.connection.enableFirestore = true;
    start();
    View popup = service.popupView;
    // After destroy the popup must be detached, location updates removed and the socket closed.
    // The final offer must not throw.
    service.onDestroy();
    settle(0);
    assertFalse(popup.isAttachedToWindow());
    LocationManager locations = app.getSystemService(LocationManager.class);
    assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
    await(() -> backend.socket.getAllClients().isEmpty());
    backend.offer("d1", "t1", 1, 0);
  }
}
