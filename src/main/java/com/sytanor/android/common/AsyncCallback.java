/*
 * Combines the finish and error callbacks into one type and adds no members.
 */
package com.sytanor.android.common;

public interface AsyncCallback<F, E, T extends Throwable> extends OnFinishCallback<F>, OnErrorCallback<E, T> {

}
