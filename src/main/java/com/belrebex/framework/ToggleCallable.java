/*
 * Callable that returns the boolean from computeValue and sets pending to true when that value is
 * false.
 */
package com.belrebex.framework;

import java.util.concurrent.Callable;

public abstract class ToggleCallable implements Callable {
  public ToggleCallable() {
    pending = false;
  }
  
  @Override
  public final Object call() {
    boolean lResult = computeValue();
    pending = !lResult;
    
    return lResult;
  }
  
  public abstract boolean computeValue();

  public boolean pending;
}
