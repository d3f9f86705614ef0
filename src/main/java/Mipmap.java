/*
 * Keeps an image as up to ten ARGB pixel levels, each half the size of the one above, rounded up.
 * Pixels come from an ImageSource, which touch asks for when they are absent, or from an array
 * given at construction. acquire and release count users. load adds the mipmap to a static pool,
 * and when an allocation fails the least recently touched pooled mipmap is evicted.
 */
import java.util.Enumeration;
import java.util.Vector;

final class Mipmap extends Resource
{
	ImageSource source;
	Mipmap(ImageSource source)
	{
		kind = 1;
		this.source = source;
	}
	
	/**
	 * No source, so release never drops this data.
	 */
	Mipmap(int data[], int w, int h)
	{
		kind = 1;
		pixels = data;
		levels[0] = data;
		levelCount = 1;
		width = w;
		height = h;
		ready = false;
	}
	
	void dispose()
	{
		Object bundle = null;
		super.dispose();
		pixels = null;
		for (int i = 0; i < levels.length; i++)
			levels[i] = null;
		
		levelCount = 0;
		ready = false;
		if (source != null)
			source.dispose();
		source = null;
		pool.removeElement(this);
		for (; waiting.size() > 0; ((Bundle)bundle).dispose())
			bundle = waiting.firstElement();

		waiting.removeAllElements();
		waiting = null;
	}

	// Clears the top bit of every border pixel on each level.
	void clearAlpha()
	{
		// Columns first, then rows; on a one-pixel-wide level both indexes meet.
		for (int l = 0; l < levelCount; l++)
		{
			int w = levelWidth(l);
			int h = levelHeight(l);
			int level[] = levels[l];
			int first = 0;
			int last = w - 1;
			for (int i = 0; i < h; i++)
			{
				level[first] &= 0x7fffffff;
				level[last] &= 0x7fffffff;
				first += w;
				last += w;
			}

			first = 0;
			last = (h - 1) * w;
			for (int j = 0; j < w; j++)
			{
				level[first] &= 0x7fffffff;
				level[last] &= 0x7fffffff;
				first++;
				last++;
			}

		}
	}
	
	void invalidate()
	{
		ready = false;
	}
	
	// Builds each level by averaging 2x2 blocks of the level above it.
	void generateLevels(int count)
	{
		allocateLevels(count);
		for (int level = 1; level < levelCount; level++)
		{
			int w = levelWidth(level);
			int h = levelHeight(level);
			int dst[] = levels[level];
			int src[] = levels[level - 1];
			int srcWidth = levelWidth(level - 1);
			int srcHeight = levelHeight(level - 1);
			for (int y = 0; y < h; y++)
			{
				int srcIndex = y * srcWidth << 1;
				int dstIndex = y * w;
				for (int x = 0; x < w; x++)
				{
					int topLeft = src[srcIndex];
					int topRight;
					int bottomLeft;
					int bottomRight;
					// An odd source size leaves the last column or row with one source pixel:
					// srcWidth 5 gives w 3, and x == 2 reads only column 4.
					if (x == srcWidth >> 1 && y == srcHeight >> 1)
					{
						bottomRight = topLeft;
						bottomLeft = topLeft;
						topRight = topLeft;
					}
					else
					if (x == srcWidth >> 1)
					{
						bottomLeft = src[srcIndex + srcWidth];
						topRight = topLeft;
						bottomRight = bottomLeft;
					}
					else
					if (y == srcHeight >> 1)
					{
						topRight = src[srcIndex + 1];
						bottomLeft = topLeft;
						bottomRight = topRight;
					}
					else
					{
						topRight = src[srcIndex + 1];
						bottomLeft = src[srcIndex + srcWidth];
						bottomRight = src[srcIndex + srcWidth + 1];
					}
					// Alpha and green are quartered before summing, red and blue after, so no
					// channel carries into the next; reds 0x10, 0x20, 0x30, 0x40 give 0x28.
					dst[dstIndex] = (topLeft >> 2 & 0x3fc03fc0) + (topRight >> 2 & 0x3fc03fc0) + (bottomLeft >> 2 & 0x3fc03fc0) + (bottomRight >> 2 & 0x3fc03fc0) & 0xff00ff00 | (topLeft & 0xff00ff) + (topRight & 0xff00ff) + (bottomLeft & 0xff00ff) + (bottomRight & 0xff00ff) >> 2 & 0xff00ff;
					srcIndex += 2;
					dstIndex++;
				}

			}

		}

	}
	
	int levelWidth(int i)
	{
		// Ceiling of width / 2^i: width 5 gives 3 at i = 1 and 2 at i = 2.
		return width + (1 << i) - 1 >> i;
	}
	
	int levelHeight(int i)
	{
		return height + (1 << i) - 1 >> i;
	}
	
	/**
	 * Returns loadStamp: the current frame if a request was just made, else the frame of the last
	 * request, or -1 if there was none.
	 */
	final int touch()
	{
		lastUsed = blaze3d.stamp;
		if (pixels == null)
		{
			source.request(this);
			loadStamp = lastUsed;
		}
		return loadStamp;
	}
	
	void acquire()
	{
		useCount++;
	}
	
	void release()
	{
		// Only data with a source to reload from is dropped.
		if (--useCount == 0)
		{
			if (source != null)
			{
				pixels = null;
				for (int i = 0; i < levels.length; i++)
					levels[i] = null;
				ready = false;
				levelCount = 0;
			}
		}
	}
	
	void load()
	{
		pixels = allocatePixels(width, height);
		pool.addElement(this);
	}
	
	/**
	 * Grows only when more levels are wanted; count must not exceed MAX_LEVELS. A null allocation
	 * ends the loop, and levelCount counts the levels built.
	 */
	void allocateLevels(int count)
	{
		if (levelCount < count)
		{
			levels = new int[MAX_LEVELS][];
			levels[0] = pixels;
			for (int level = 1; level < count; level++)
			{
				int w = levelWidth(level);
				int h = levelHeight(level);
				levels[level] = allocatePixels(w, h);
				if (levels[level] == null)
					count = level;
			}
		}
		levelCount = count;
	}
	
	// Retries after evicting pooled mipmaps until nothing is left to free.
	int[] allocatePixels(int w, int h)
	{
		for (;;)
			try
			{
				return new int[w * h];
			}
			catch (OutOfMemoryError e)
			{
				if (!evictOne())
				{
					return null;
				}
			}
	}
	
	// Frees the least recently used mipmap in the pool.
	static synchronized boolean evictOne()
	{
		// Only mipmaps last used before the current stamp qualify; the inner loop runs at most
		// once, keeping the smallest lastUsed.
		int oldest = blaze3d.stamp;
		Mipmap victim = null;
		for (Enumeration enumeration = pool.elements(); enumeration.hasMoreElements();)
		{
			Mipmap candidate = (Mipmap)enumeration.nextElement();
			for (int k = candidate.lastUsed; k < oldest; k = (oldest = candidate.lastUsed))
			{
				victim = candidate;
				oldest = candidate.lastUsed;
			}

		}

		// False when nothing qualifies, which makes allocatePixels give up.
		if (victim == null)
		{
			return false;
		} else
		{
			victim.dispose();
			pool.removeElement(victim);
			return true;
		}
	}
		
	int width;
	int height;
	int[] pixels;
	int useCount;
	static final int MAX_LEVELS = 10;
	int levels[][];
	int levelCount;
	boolean ready;
	static Vector pool = new Vector(10, 10);
	int lastUsed;
	int loadStamp;
	boolean loaded;
	Vector waiting;
	
	{
		useCount = 0;
		levels = new int[MAX_LEVELS][];
		
		loadStamp = -1;
		loaded = false;
		waiting = new Vector(0, 10);
	}
}
