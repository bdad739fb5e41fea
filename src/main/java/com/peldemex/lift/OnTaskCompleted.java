/*
 * Callback through which a finished LiftClient request reports its type, status and response.
 */
package com.peldemex.lift;

public interface OnTaskCompleted {
  void onTaskCompleted(LiftClient.RequestType type, Integer status, Object response);
}
