/*
 * Tracks use and failures for one device key. It counts as available until five failures are
 * recorded or block is called. It counts as expired once two minutes pass since creation or the
 * last touch. reset clears both the count and the block, and equality compares keys only.
 */
package unnamed;

import java.util.Date;

public final class RetryPolicy
{
    private DeviceBase key;
    private long lastUsed;
    private short failures = 0;
    private boolean blocked = false;
    public RetryPolicy(DeviceBase key)
    {
        this.key = key;
        this.lastUsed = (new Date()).getTime();
    }
    public void touch()
    {
        this.lastUsed = (new Date()).getTime();
    }
    public DeviceBase getKey()
    {
        return this.key;
    }
    public boolean isExpired()
    {
        // 120000 ms is two minutes, so a last touch at 0 and a current time of 120000 already
        // counts as expired.
        return (new Date()).getTime() - this.lastUsed >= 120000L;
    }
    public boolean isAvailable()
    {
        return (!this.blocked) && (this.failures < 5);
    }
    public void reset()
    {
        this.failures = 0;
        this.blocked = false;
    }
    public void recordFailure()
    {
        this.failures++;
    }
    public void block()
    {
        this.blocked = true;
        // With failures zeroed, only the blocked flag keeps the entry unavailable until reset.
        this.failures = 0;
    }
    public boolean equals(Object other)
    {
        if ((other instanceof RetryPolicy) && (other != null))
        {
            RetryPolicy opt = (RetryPolicy) other;
            return this.key.equals(opt.getKey());
        }
        return false;
    }
}
