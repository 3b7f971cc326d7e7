/*
 * Pairs a channel with either loaded content or an error, and since each constructor sets only
 * one, hasError tells which getter holds a value.
 */
package unnamed;

final class LoadResult
{
    private DataRecord content;
    private Throwable error;
    private final Channel request;
    public LoadResult(Channel request, DataRecord content)
    {
        this.request = request;
        this.content = content;
    }
    public LoadResult(Channel request, Throwable error)
    {
        this.request = request;
        this.error = error;
    }
    public boolean hasError()
    {
        return this.error != null;
    }
    public DataRecord getContent()
    {
        return content;
    }
    public Throwable getError()
    {
        return error;
    }
}
