package unnamed;

/** Helper class that determines a bounds of a list of rectangles */
public class BoundingBox
{
	private int minX;
	private int maxX;
	private int minY;
	private int maxY;
    private boolean hasData;

	public BoundingBox()
	{
		minX = Integer.MAX_VALUE;
		minY = Integer.MAX_VALUE;
		maxX = Integer.MIN_VALUE;
		maxY = Integer.MIN_VALUE;
        hasData = false;
	}

	/**
	 * Extends the rectangle bounds
	 */
	public void extend(int x, int y, int width, int height)
	{
		// determine left-most point
		if (x < minX)
			minX = x;

		// determine top-most point
		if (y < minY)
			minY = y;

		// determine right-most point
		if (x + width > maxX)
			maxX = x + width;

		// determine bottom-most point
		if (y + height > maxY)
			maxY = y + height;

        hasData = true;
	}

	/**
	 * Checks to see if this bounding box contains valid data.
	 *
	 * @return True if at least one rectangle has extended the bounding box since the last reset, otherwise false.
	 */
	public boolean hasData()
	{
		return hasData;
	}
	
	public int getLeft()
	{
		if (minX == Integer.MAX_VALUE)
			return 0;
		return minX;
	}

	public int getTop()
	{
		if (minY == Integer.MAX_VALUE)
			return 0;
		return minY;
	}

	public int getWidth()
	{
		if (maxX == Integer.MIN_VALUE)
			return 0;
		
		return maxX - minX;
	}

	public int getHeight()
	{
		if (maxY == Integer.MIN_VALUE)
			return 0;
		
		return maxY - minY;
	}

    public void reset()
    {
        minX = Integer.MAX_VALUE;
        minY = Integer.MAX_VALUE;
        maxX = Integer.MIN_VALUE;
        maxY = Integer.MIN_VALUE;
        hasData = false;
    }
}
