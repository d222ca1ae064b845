/*
 * Binds a service lazily and queues actions that need its binder until the bind completes.
 * executeWhenConnected runs an action at once if a binder is held, otherwise queues it and binds;
 * onServiceConnected then runs every queued action in order. disconnect unbinds and drops the
 * binder but leaves queued actions in place.
 */
package com.sytanor.android.common;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class BoundServiceConnection<B extends IBinder> implements ServiceConnection {

  protected final Context context;
  /**
   * True from connect until disconnect, so repeated connect calls issue only one bindService.
   */
  protected boolean hasSentBindRequest;
  protected final ArrayList<Action<B>> actions;

  protected B binder;

  public BoundServiceConnection(Context context) {
    this.context = context;
    actions = new ArrayList<Action<B>>();
  }

  protected abstract Intent createStartServiceIntent(Context context);

  public void connect() {
    if (!hasSentBindRequest) {
      hasSentBindRequest = true;
      context.bindService(createStartServiceIntent(context), this, Context.BIND_AUTO_CREATE);
    }
  }

  public void disconnect() {
    if (hasSentBindRequest) {
      try {
        context.unbindService(this);
      } catch (Exception e) {
        // ignore
      }
      hasSentBindRequest = false;
      binder = null;
    }
  }

  public boolean isConnected() {
    return binder != null;
  }

  @Override
  public void onServiceConnected(ComponentName name, IBinder service) {
    // Unchecked cast: the subclass's intent must reach a service whose binder really is B.
    binder = (B) service;

    if (actions.size() > 0) {
      Iterator<Action<B>> iterator = actions.iterator();
      while (iterator.hasNext()) {
        Action<B> action = iterator.next();
        action.execute(binder);
        // Each action is removed only after it runs, so if execute throws, that action and the
        // rest stay queued.
        iterator.remove();
      }
    }
  }

  @Override
  public void onServiceDisconnected(ComponentName name) {
    // hasSentBindRequest stays true here, so connect will not rebind; later actions are only
    // queued until the system reconnects.
    binder = null;
  }

  public boolean executeWhenConnected(Action<B> action) {
    if (isConnected()) {
      action.execute(binder);
      return true;
    } else {
      actions.add(action);
      connect();
      // false tells the caller the action was queued rather than run.
      return false;
    }
  }

  public boolean removeIfPending(Action<B> action) {
    return actions.remove(action);
  }

  public boolean isPending(Action<B> action) {
    return actions.contains(action);
  }

  /**
   * Removes all pending actions.
   */
  public void clearPending() {
    actions.clear();
  }

  public interface Action<B extends IBinder> {
    public void execute(B binder);
  }
}
