/*
 * Stands in for the Android system during Robolectric tests, so that bound and started services
 * run as they would on a device. The constructor resets the local broadcast singleton, creates the
 * two bindable services and registers their binders for the intents the app binds with. pump then
 * repeatedly drains the main looper and the queue of started-service intents. deliver routes each
 * intent to a single cached service instance and runs IntentService work on the test thread
 * itself, so a test sees every result as soon as pump returns.
 */
package com.miritix.bujubanton;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the part of the Android system for the app under Robolectric: binds the bound services to
 * their real binders, and runs the services that the app starts (one instance of each service,
 * each IntentService intent handled in turn), until the app is quiet.
 */
final class AppHost
  {
  /**
   * Every host reads the same application object. Only the broadcast manager and the services are
   * made fresh for each host.
   */
  final Application app = RuntimeEnvironment.getApplication();
  /**
   * Holds one instance per service class, so the service a test takes from service() is the same
   * one the app binds to and starts.
   */
  private final Map<Class<?>, Service> services = new HashMap<>();
  /** Robolectric lists every bindService intent among the started ones; these are only bound. */
  private final Set<Intent.FilterComparison> bindOnly = new HashSet<>();
  /**
   * Increases across all deliveries and all services, mimicking the start ids the system would
   * pass.
   */
  private int startId;

  AppHost()
    {
    forgetLocalBroadcasts();
    // The AudioService binder answers binds made with either the START or the PLAY action.
    bindable(AudioService.class, "com.miritix.bujubanton.audio.action.START", "com.miritix.bujubanton.audio.action.PLAY");
    // The null action matches the plain component intent that binds AudioCacheService.
    bindable(AudioCacheService.class, (String) null);
    // These must equal the bind intents the app builds, because FilterComparison matches on
    // action, data, type, component and categories.
    bindOnly.add(new Intent.FilterComparison(new Intent("com.miritix.bujubanton.audio.action.START", null, app, AudioService.class)));
    bindOnly.add(new Intent.FilterComparison(new Intent(app, AudioCacheService.class)));
    }

  /**
   * Each host is a new run of the app. LocalBroadcastManager's instance is process-wide, so it
   * would still deliver to the receivers of earlier tests' services and screens: it is dropped.
   * Create the host before the screen.
   */
  private static void forgetLocalBroadcasts()
    {
    try
      {
      java.lang.reflect.Field field = LocalBroadcastManager.class.getDeclaredField("mInstance");
      field.setAccessible(true);
      field.set(null, null);
      }
    catch (ReflectiveOperationException e)
      {
      throw new AssertionError(e);
      }
    }

  private void bindable(Class<? extends Service> cls, String... actions)
    {
    // Creating the service here also caches it, so a later start of the same class reaches this
    // same instance.
    Service service = service(cls);
    IBinder binder = service.onBind(new Intent(app, cls));
    for (String action : actions)
      shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, cls), new ComponentName(app, cls), binder);
    }

  @SuppressWarnings("unchecked")
  <S extends Service> S service(Class<S> cls)
    {
    Service service = services.get(cls);
    if (service == null)
      {
      // IntentServices go through the IntentService builder. The double cast only satisfies the
      // builder's parameter type; it does not change the class.
      if (IntentService.class.isAssignableFrom(cls))
        service = Robolectric.buildIntentService((Class<IntentService>) (Class<?>) cls).create().get();
      else
        service = Robolectric.buildService(cls).create().get();
      if (service instanceof IntentService)
        quitWorkerLooper(service);
      services.put(cls, service);
      }
    return (S) service;
    }

  /**
   * Runs the main looper and every started service until nothing is left to do, waiting up to
   * timeoutMillis for background work (downloads, lookups) to post its results.
   */
  void pump(long timeoutMillis)
    {
    // The loop returns early once 300 ms pass with no new started intent; otherwise it stops at
    // the deadline.
    long deadline = System.currentTimeMillis() + timeoutMillis;
    long quietSince = System.currentTimeMillis();
    while (System.currentTimeMillis() < deadline)
      {
      // Posted main-thread work runs first, so results that background threads have posted can
      // start further services before the queue is checked.
      shadowOf(Looper.getMainLooper()).idle();
      Intent intent = shadowOf(app).getNextStartedService();
      // A skipped bind intent does not reset quietSince, so bind traffic alone never keeps the
      // pump running.
      if (intent != null && bindOnly.contains(new Intent.FilterComparison(intent)))
        continue;
      if (intent != null)
        {
        deliver(intent);
        // Each delivered intent restarts the quiet window, because handling it may start more
        // services.
        quietSince = System.currentTimeMillis();
        }
      else if (System.currentTimeMillis() - quietSince > 300)
        return;
      else
        sleep(10);
      }
    }

  void pump()
    {
    pump(5000);
    }

  /**
   * The host hands each intent to onHandleIntent itself, so the IntentService's own worker thread
   * is stopped: onStartCommand then queues nothing that would run the intent a second time.
   */
  private static void quitWorkerLooper(Service service)
    {
    try
      {
      java.lang.reflect.Field field = IntentService.class.getDeclaredField("mServiceLooper");
      // The mServiceLooper field belongs to the platform's IntentService. A platform without it
      // makes the lookup fail with an AssertionError.
      field.setAccessible(true);
      ((Looper) field.get(service)).quit();
      }
    catch (ReflectiveOperationException e)
      {
      throw new AssertionError(e);
      }
    }

  @SuppressWarnings("unchecked")
  void deliver(Intent intent)
    {
    try
      {
      // The class comes from the intent's component, so every intent delivered here must be
      // explicit.
      Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
      Service service = service(cls);
      if (service instanceof IntentService)
        {
        // onStartCommand runs first so the service sees the start as it would on a device.
        // onHandleIntent then runs at once on the test thread, with nothing queued behind it.
        service.onStartCommand(intent, 0, ++startId);
        java.lang.reflect.Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, intent);
        }
      else
        service.onStartCommand(intent, 0, ++startId);
      }
    catch (ReflectiveOperationException e)
      {
      throw new AssertionError(e);
      }
    }

  static void sleep(long millis)
    {
    try
      {
      // An interrupt cuts the sleep short and is recorded again on the thread, so callers further
      // up can still see it.
      Thread.sleep(millis);
      }
    catch (InterruptedException e)
      {
      Thread.currentThread().interrupt();
      }
    }
  }
