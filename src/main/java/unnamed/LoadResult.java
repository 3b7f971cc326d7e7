package unnamed;

final class LoadResult
{
    private MessageBase content;
    private Throwable error;
    private final BtConnection request;
    public LoadResult(BtConnection request, MessageBase content)
    {
        this.request = request;
        this.content = content;
    }
    public LoadResult(BtConnection request, Throwable error)
    {
        this.request = request;
        this.error = error;
    }
    public boolean hasError()
    {
        return this.error != null;
    }
    public MessageBase getContent()
    {
        return content;
    }
    public Throwable getError()
    {
        return error;
    }
}
