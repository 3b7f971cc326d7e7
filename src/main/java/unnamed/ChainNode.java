/*
 * One hash-chain entry with a fixed key, a cached hash, a replaceable value and a next link.
 */
package unnamed;

final class ChainNode
{
    public final Object key;
    public final int hash;
    public Object value;
    public ChainNode next;
    public ChainNode(int hash, Object key, Object value)
    {
        this.hash = hash;
        this.key = key;
        this.value = value;
    }
}
