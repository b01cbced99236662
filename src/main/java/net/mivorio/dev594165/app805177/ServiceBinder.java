/*
 * Wraps a service in a Binder for local clients, who reach it through serviceReference.get().
 */
package net.mivorio.dev594165.app805177;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands its clients. It only holds a weak reference to the service,
 * so a client that keeps the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder
{
  /**
   * get() returns null once the service has been collected, so every client must check for null.
   */
  public final WeakReference<T> serviceReference;

  public ServiceBinder(T service)
  {
    serviceReference = new WeakReference<>(service);
  }
}
