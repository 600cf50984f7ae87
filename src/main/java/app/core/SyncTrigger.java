/*
 * Enum naming the events that can start a sync, from explicit calls to timers and thresholds.
 */
package app.core;

public enum SyncTrigger {
  EXPLICIT,
  TIMER,
  SESSION_CHANGE,
  PERSISTED_EVENTS,
  EVENT_THRESHOLD,
  EAGER_FLUSHING_EVENT;
}
