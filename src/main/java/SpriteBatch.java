/*
 * Keeps four texture layers, each with a sprite Bundle, its Mipmap, a packed colour and an
 * optional Effect, plus one optional SoftwareRasterizer shader. addSet registers mesh partitions,
 * and their per-layer texture-coordinate buffers are held in parallel vectors. applyProperty
 * changes layers by string target and key and moves stamp to the current frame. computeStamp lets
 * sprites update their textures and raises stamp to the newest texture stamp, and computeTexCoords
 * runs the effects on a partition's buffers. retain and release count references, and clear runs
 * when the count reaches zero.
 */
import java.util.Hashtable;
import java.util.Vector;

class SpriteBatch implements Drawable
{
	void clear()
	{
		// Each layer's effect is released and its sprite disposed, and generated sprites are
		// reset.
		for (int k = 0; k < 4; k++)
		{
			if (modifiers != null && modifiers[k] != null)
				modifiers[k].release();
			if (mipmaps != null)
				mipmaps[k] = null;
			if (sprites[k] != null)
			{
				sprites[k].dispose();
				if (sprites[k].generated)
					sprites[k].reset();
			}
		}
		mipmaps = null;
		modifiers = null;
		
		if (shader != null)
			shader.release();
		shader = null;
		keys.removeAllElements();
		entries.removeAllElements();
		owners.removeAllElements();
		arrays.removeAllElements();
		
		// owner must be set before clear, since its host is cleared.
		owner.host = null;
		movie = null;
	}
		
	final void addSet(MeshModel model, int i)
	{
		MeshPartitioner partition = model.triangleSets[i];
		// For example, model "car" and partition "body" give "carbody"; a key that is already
		// present makes the call do nothing.
		String key = model.name + partition.name;
		
		if (keys.indexOf(key) != -1)
			return;
		float buffers[][];
		buffers = model.texCoords[i];
		// Texture coordinate buffers are created lazily, four per partition, one for each layer.
		if (model.texCoords[i] == null)
			model.texCoords[i] = (buffers = new float[4][]);
		for (int j = 0; j < 4; j++)
		{
			if (modifiers[j] != null)
			{
				ensureBuffer(partition, buffers, j);
				// The pending count is set one higher than the previous key count, so the new
				// set gets a render pass too.
				modifiers[j].pending = keys.size() + 1;
			}
			// Each added set takes one use on every present mipmap.
			if (mipmaps[j] != null)
				mipmaps[j].acquire();
		}
		active = true;
		// The four vectors stay parallel: index j in each describes the same set, and removeSet
		// removes one index from all four.
		keys.addElement(key);
		entries.addElement(partition);
		arrays.addElement(buffers);
		owners.addElement(model);
	}
	
	final void removeSet(MeshModel model, String name)
	{
		String key = model.name + name;
		int i = keys.indexOf(key);
		if (i == -1)
			return;
		keys.removeElementAt(i);
		entries.removeElementAt(i);
		arrays.removeElementAt(i);
		owners.removeElementAt(i);
		// Only the last removal resets the shader cache and releases the mipmaps taken in
		// addSet.
		if (keys.isEmpty())
		{
			active = false;
			if (shader != null)
				shader.resetCache();
			for (int j = 0; j < 4; j++)
				if (mipmaps[j] != null)
					mipmaps[j].release();

		}
	}
	
	void refreshTimestamp()
	{
		blaze3d.nextStamp();
		stamp = blaze3d.stamp;
	}
	
	/**
	 * Layers with no sprite are skipped; a sprite without a movie borrows the batch's.
	 */
	int computeStamp()
	{
		for (int j = 0; j < 4; j++)
		{
			if (sprites[j] != null)
			{
				boolean hadNoMipmap = false;
				// A mipmap that did not exist before updateTexture is acquired once here, so later
				// releases balance it.
				if (sprites[j].mipmap == null)
					hadNoMipmap = true;
				if (sprites[j].movie == null)
					sprites[j].movie = movie;
				int textureStamp = sprites[j].updateTexture();
				// stamp only grows here; refreshTimestamp is what sets it back to the current frame.
				if (textureStamp > stamp)
					stamp = textureStamp;
				mipmaps[j] = sprites[j].mipmap;
				if (hadNoMipmap && mipmaps[j] != null)
					mipmaps[j].acquire();
			}
		}
		
		return stamp;
	}
	
	boolean computeTexCoords(Geometry geometry, MeshPartitioner partition, float buffers[][])
	{
		boolean flag = true;
		for (int i = 0; i < 4; i++)
			if (mipmaps[i] != null)
			{
				Effect effect = modifiers[i];
				// A non-persistent effect runs on every call. A persistent one runs only while
				// pending is non-zero, and each run lowers pending by one, so pending =
				// keys.size() gives one run per registered set.
				if (effect != null && (!effect.persistent || effect.pending != 0))
				{
					effect.computeTexCoords(geometry, partition, buffers[i], mipmaps[i]);
					effect.pending--;
				}
			}

		return flag;
	}
	
	/**
	 * Resizes layer i's buffer for every registered set, used when a layer's effect changes.
	 */
	private final void applyToLayer(int i)
	{
		for (int j = 0; j < keys.size(); j++)
		{
			MeshPartitioner emitter = (MeshPartitioner)entries.elementAt(j);
			float buffers[][] = (float[][])arrays.elementAt(j);
			ensureBuffer(emitter, buffers, i);
		}
	}
	
	// Makes sure the layer's float buffer is large enough for the partition.
	private final void ensureBuffer(MeshPartitioner partition, float buffers[][], int i)
	{
		// Persistent effects need groupCount * 6 floats, so 10 groups give 60, or islandCount * 2
		// when ScriptObject.unsafeFlag is non-zero; other effects need islandCount * 2.
		int size = 0;
		if (modifiers[i].persistent)
		{
			size = partition.groupCount * 3 * 2;
			if (ScriptObject.unsafeFlag != 0)
				size = partition.islandCount * 2;
		}
		else
		{
			size = partition.islandCount * 2;
		}
		// Buffers only grow; one that is already large enough is kept with its contents.
		if (buffers[i] == null || buffers[i].length < size)
		{
			buffers[i] = null;
			buffers[i] = new float[size];
		}
	}
	
	/**
	 * The setProperty and setAttribute overloads are identical, and all of them go to
	 * applyProperty.
	 */
	public boolean setProperty(String target, int index, String key, Bundle bundle)
	{
		return applyProperty(target, index, key, 0.0F, null, bundle, movie);
	}
	
	public boolean setProperty(String target, int index, String key, String text)
	{
		return applyProperty(target, index, key, 0.0F, text, null, movie);
	}
	
	/**
	 * bundle only supplies the movie passed as lighting and must be non-null; no bundle reaches
	 * applyProperty.
	 */
	public boolean setProperty(String target, int index, String key, String text, Bundle bundle)
	{
		return applyProperty(target, index, key, 0.0F, text, null, bundle.movie);
	}
	
	public boolean setProperty(String target, int index, String key, float value)
	{
		return applyProperty(target, index, key, value, null, null, movie);
	}
	
	public boolean setAttribute(String target, int index, String key, Bundle bundle)
	{
		return applyProperty(target, index, key, 0.0F, null, bundle, movie);
	}
	
	public boolean setAttribute(String target, int index, String key, String text)
	{
		return applyProperty(target, index, key, 0.0F, text, null, movie);
	}
	
	public boolean setAttribute(String target, int index, String key, String text, Bundle bundle)
	{
		return applyProperty(target, index, key, 0.0F, text, null, bundle.movie);
	}
	
	public boolean setAttribute(String target, int index, String key, float value)
	{
		return applyProperty(target, index, key, value, null, null, movie);
	}
	
	/**
	 * layer must be below 4 for colour, texture and uvg; an unknown target or key returns false
	 * without touching stamp.
	 */
	boolean applyProperty(String target, int layer, String key, float value, String text, Object bundle, Lighting lighting)
	{
		if (target.equals("colour") && layer < 4)
		{
			// value is truncated, so 12.7 becomes 12, and each channel is clamped before being
			// packed into the layer's colour.
			int channel = (int)value;
			if (key.equals("a"))
			{
				// alpha is kept in 7 bits
				channel = channel >> 1;
				// For example, 200 becomes 100, while 300 becomes 150 and is clamped to 127.
				if (channel > 127)
					channel = 127;
				if (channel < 0)
					channel = 0;
				colours[layer] = colours[layer] & 0xffffff | channel << 24;
			}
			else
			if (key.equals("r"))
			{
				if (channel > 255)
					channel = 255;
				if (channel < 0)
					channel = 0;
				colours[layer] = colours[layer] & 0xff00ffff | channel << 16;
			}
			else
			if (key.equals("g"))
			{
				if (channel > 255)
					channel = 255;
				if (channel < 0)
					channel = 0;
				colours[layer] = colours[layer] & 0xffff00ff | channel << 8;
			}
			else
			if (key.equals("b"))
			{
				if (channel > 255)
					channel = 255;
				if (channel < 0)
					channel = 0;
				colours[layer] = colours[layer] & 0xffffff00 | channel;
			}
			else
			{
				return false;
			}
			
		}
		else
		if (target.equals("texture") && layer < 4)
		{
			if (key.equals("name"))
			{
				if (bundle != null)
				{
					sprites[layer] = (Bundle)bundle;
					Rect bounds = sprites[layer].layer.getBoundsUnion();
					// Each side is the bounds extent divided by 20, so 2000 gives 100; the mipmap
					// wraps a new array and has no source.
					int w = (bounds.xMax - bounds.xMin) / 20;
					int h = (bounds.yMax - bounds.yMin) / 20;
					int data[] = new int[w * h];
					sprites[layer].mipmap = new Mipmap(data, w, h);
					sprites[layer].bounds = bounds;
				}
				else
				if (text != null)
				{
					// With text only, a generated Bundle records the texture name and takes the
					// given lighting as its movie.
					sprites[layer] = new Bundle();
					sprites[layer].generated = true;
					sprites[layer].textureName = text;
					sprites[layer].movie = lighting;
				}
				// A new texture makes the effect run once more for every set in the batch.
				if (modifiers[layer] != null)
					modifiers[layer].pending = keys.size();
			}
			else
			{
				return false;
			}
		}
		else
		if (target.equals("uvg") && layer < 4)
		{
			if (key.equals("type"))
			{
				try
				{
					boolean first = modifiers[layer] == null;
					if (modifiers[layer] != null)
						modifiers[layer].release();
					String className = blaze3d.instance.javaClassName(text);
					modifiers[layer] = (Effect)Class.forName(className).newInstance();
					modifiers[layer].attach(this);
					// Buffers are resized for all sets when the batch has sets and the layer
					// either had no effect or switches between persistent and non-persistent,
					// since the two need different sizes.
					if (active)
						if (first || modifiers[layer].persistent && (persistentMask & 1 << layer) == 0 || !modifiers[layer].persistent && (persistentMask & 1 << layer) != 0)
							applyToLayer(layer);
					// persistentMask keeps one bit per layer for persistence; layer 2 uses value
					// 4.
					if (modifiers[layer].persistent)
						persistentMask |= 1 << layer;
					else
						persistentMask &= ~(1 << layer);
				}
				catch (Exception e)
				{
					// a type that cannot be loaded leaves the layer with no effect and is refused
					modifiers[layer] = null;
					return false;
				}
			}
			else
			if (modifiers[layer] == null || !modifiers[layer].setProperty(key, value, text, bundle))
				return false;
			// Any accepted uvg change reruns the effect once for each set.
			if (modifiers[layer] != null)
				modifiers[layer].pending = keys.size();
		}
		else
		if (target.equals("shd"))
		{
			if (key.equals("type"))
			{
				try
				{
					if (shader != null)
						shader.release();
					String className = blaze3d.instance.javaClassName(text);
					shader = (SoftwareRasterizer)Class.forName(className).newInstance();
					shader.label = text;
					shader.attach(this);
				}
				catch (Exception e)
				{
					// a type that cannot be loaded leaves the surface with no shader and is refused
					shader = null;
					return false;
				}
			}
			else
			{
				// Shader property results return directly, so they do not refresh stamp.
				return shader != null && shader.setProperty(key, value, text, bundle);
			}
		}
		else
		{
			return false;
		}
		// Every accepted change moves stamp to the current frame.
		refreshTimestamp();
		return true;
	}
	
	public void setColour(int rgb)
	{
		// Only layer 1's red, green and blue change; its alpha byte is kept.
		colours[1] = rgb & 0xffffff | colours[1] & 0xff000000;
		refreshTimestamp();
	}
	
	public int getColour()
	{
		return colours[1] & 0xffffff;
	}
	
	void retain()
	{
		refCount++;
	}
	
	void release()
	{
		if (--refCount == 0)
			clear();
	}
	
	public void setScript(ScriptObject owner)
	{
		this.owner = owner;
	}
	
	public ScriptObject getScript()
	{
		return owner;
	}

	public void attachContext(Lighting lighting)
	{
		// The first movie that is set stays; later calls are ignored.
		if (movie == null)
		{
			movie = lighting;
		}
	}
	
	public SpriteBatch()
	{
	}
	
	public SpriteBatch(Bundle bundle)
	{
		if (bundle != null)
		{
			movie = bundle.movie;
		}
	}
	
	Bundle sprites[];
	Mipmap mipmaps[];
	/**
	 * Each colour is packed as alpha in bits 24 to 30, then red, green and blue bytes.
	 */
	int colours[];
	Effect modifiers[];
	/**
	 * A bit is set for each layer whose current effect is persistent.
	 */
	int persistentMask;
	int stamp;
	private boolean active;
	private Vector keys;
	private Vector entries;
	private Vector arrays;
	private Vector owners;
	int refCount;
	ScriptObject owner;
	SoftwareRasterizer shader;
	Lighting movie;
	
	static Hashtable table = null;

	{
		sprites = new Bundle[4];
		mipmaps = new Mipmap[4];
		colours = new int[4];
		modifiers = new Effect[4];
		stamp = -1;
		active = false;
		keys = new Vector();
		entries = new Vector();
		arrays = new Vector();
		owners = new Vector();
		refCount = 0;
	}
}
