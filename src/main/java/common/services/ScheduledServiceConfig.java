/*
 * Holds two timing values in milliseconds for ScheduledServiceBase: the fixed-rate period between
 * run starts and the delay before the first run. toString prints both, for example "[batchPeriod =
 * 60000 ms, batchInitialDelay = 0 ms]".
 */
package common.services;

public class ScheduledServiceConfig {
  private final long batchPeriodMs;
  private final long batchInitialDelayMs;

  public ScheduledServiceConfig(long batchPeriodMs, long batchInitialDelayMs) {
    this.batchPeriodMs = batchPeriodMs;
    this.batchInitialDelayMs = batchInitialDelayMs;
  }

  public long getBatchPeriodMs() {
    return batchPeriodMs;
  }

  public long getBatchInitialDelayMs() {
    return batchInitialDelayMs;
  }

  public String toString() {
    return String.format("[batchPeriod = %d ms, batchInitialDelay = %d ms]", getBatchPeriodMs(), getBatchInitialDelayMs());
  }
}
