/*
 * Wraps a service in a Binder that holds it only weakly, so that a bound client can reach the
 * service without keeping it alive.
 */
package com.miritix.bujubanton;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client its service. The reference is weak so a client that outlives the service
 * does not keep it alive.
 */
public class ServiceBinder<S> extends Binder
  {
  /**
   * Read through get(), which returns null once the service has been collected, so every caller
   * must check for null before using the result.
   */
  public final WeakReference<S> serviceReference;

  public ServiceBinder(S service)
    {
    serviceReference = new WeakReference<>(service);
    }
  }
