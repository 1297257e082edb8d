/*
 * Immutable snapshot of the alert device's id and its sent and allowed message counts, all fixed
 * at construction.
 */
package com.calvarix.android.data;

/**
 * The alert device of the signed-in user, with the alerts sent and the most it may send.
 */
public class AlertDevice {
    /**
     * Boxed, so it may be null, unlike the two int counts.
     */
    private final Integer id;
    private final int messageCount;
    private final int maxMessageCount;

    public AlertDevice(Integer id, int messageCount, int maxMessageCount) {
        this.id = id;
        this.messageCount = messageCount;
        this.maxMessageCount = maxMessageCount;
    }

    public Integer getId() { return id; }
    public int getMessageCount() { return messageCount; }
    public int getMaxMessageCount() { return maxMessageCount; }
}
