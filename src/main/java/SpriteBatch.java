import java.util.Hashtable;
import java.util.Vector;

class SpriteBatch implements Drawable
{
	void clear()
	{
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
		// The four vectors are parallel and indexed together, so they must always be cleared and
		// changed as one.
		keys.removeAllElements();
		entries.removeAllElements();
		owners.removeAllElements();
		arrays.removeAllElements();
		
		owner.host = null;
		style = null;
	}
		
	final void addSprite(MeshModel model, int i)
	{
		MeshPartitioner partition = model.triangleSets[i];
		// The key joins the model name and the partition name, so the same partition added twice
		// is ignored.
		String key = model.name + partition.name;
		
		if (keys.indexOf(key) != -1)
			return;
		float buffers[][];
		buffers = model.morphTargets[i];
		// Morph buffers are created lazily, four per partition, one for each layer.
		if (model.morphTargets[i] == null)
			model.morphTargets[i] = (buffers = new float[4][]);
		for (int j = 0; j < 4; j++)
		{
			if (modifiers[j] != null)
			{
				ensureBuffer(partition, buffers, j);
				// The pending count is set one higher than the previous key count, so the new
				// sprite gets a render pass too.
				modifiers[j].pending = keys.size() + 1;
			}
			if (mipmaps[j] != null)
				mipmaps[j].acquire();
		}
		active = true;
		keys.addElement(key);
		entries.addElement(partition);
		arrays.addElement(buffers);
		owners.addElement(model);
	}
	
	final void removeSprite(MeshModel model, String name)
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
		// addSprite.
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
	
	void updateSize()
	{
		blaze3d.nextFrame();
		maxLevel = blaze3d.frame;
	}
	
	int computeMaxLevel()
	{
		for (int j = 0; j < 4; j++)
		{
			if (sprites[j] != null)
			{
				boolean flag = false;
				// A mipmap that did not exist before computeLevels is acquired once here, so later
				// releases balance it.
				if (sprites[j].mipmap == null)
					flag = true;
				if (sprites[j].lighting == null)
					sprites[j].lighting = style;
				int k = sprites[j].computeLevels();
				// maxLevel only grows here; updateSize is what sets it back to the current frame.
				if (k > maxLevel)
					maxLevel = k;
				mipmaps[j] = sprites[j].mipmap;
				if (flag && mipmaps[j] != null)
					mipmaps[j].acquire();
			}
		}
		
		return maxLevel;
	}
	
	boolean render(Geometry geometry, MeshPartitioner partition, float buffers[][])
	{
		boolean flag = true;
		for (int i = 0; i < 4; i++)
			if (mipmaps[i] != null)
			{
				Effect effect = modifiers[i];
				// Persistent effects stop rendering once pending reaches zero; non-persistent ones
				// render on every call.
				if (effect != null && (!effect.persistent || effect.pending != 0))
				{
					effect.computeTexCoords(geometry, partition, buffers[i], mipmaps[i]);
					effect.pending--;
				}
			}

		return flag;
	}
	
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
		int j = 0;
		// Persistent layers need six floats per group, or two per island when the unsafe flag is
		// set; other layers need two per island.
		if (modifiers[i].persistent)
		{
			j = partition.groupCount * 3 * 2;
			if (ScriptObject.unsafeFlag != 0)
				j = partition.islandCount * 2;
		}
		else
		{
			j = partition.islandCount * 2;
		}
		// The buffer is reallocated only when it is too small, so a shrinking requirement keeps
		// the larger buffer.
		if (buffers[i] == null || buffers[i].length < j)
		{
			buffers[i] = null;
			buffers[i] = new float[j];
		}
	}
	
	public boolean setProperty(String target, int index, String key, Bundle bundle)
	{
		boolean flag = applyProperty(target, index, key, 0.0F, null, bundle, style);
		return flag;
	}
	
	public boolean setProperty(String target, int index, String key, String text)
	{
		boolean flag = applyProperty(target, index, key, 0.0F, text, null, style);
		return flag;
	}
	
	public boolean setProperty(String target, int index, String key, String text, Bundle bundle)
	{
		boolean flag = applyProperty(target, index, key, 0.0F, text, null, bundle.lighting);
		return flag;
	}
	
	public boolean setProperty(String target, int index, String key, float value)
	{
		boolean flag = applyProperty(target, index, key, value, null, null, style);
		return flag;
	}
	
	public boolean setAttribute(String target, int index, String key, Bundle bundle)
	{
		boolean flag = applyProperty(target, index, key, 0.0F, null, bundle, style);
		return flag;
	}
	
	public boolean setAttribute(String target, int index, String key, String text)
	{
		boolean flag = applyProperty(target, index, key, 0.0F, text, null, style);
		return flag;
	}
	
	public boolean setAttribute(String target, int index, String key, String text, Bundle bundle)
	{
		boolean flag = applyProperty(target, index, key, 0.0F, text, null, bundle.lighting);
		return flag;
	}
	
	public boolean setAttribute(String target, int index, String key, float value)
	{
		boolean flag = applyProperty(target, index, key, value, null, null, style);
		return flag;
	}
	
	boolean applyProperty(String target, int j, String key, float value, String text, Object obj, Lighting lighting)
	{
		// Layer indexes of four or more fall through and the property is rejected.
		if (target.equals("colour") && j < 4)
		{
			int i = (int)value;
			if (key.equals("a"))
			{
				// alpha is kept in 7 bits
				i = i >> 1;
				if (i > 127)
					i = 127;
				if (i < 0)
					i = 0;
				colours[j] = colours[j] & 0xffffff | i << 24;
			}
			else
			if (key.equals("r"))
			{
				if (i > 255)
					i = 255;
				if (i < 0)
					i = 0;
				colours[j] = colours[j] & 0xff00ffff | i << 16;
			}
			else
			if (key.equals("g"))
			{
				if (i > 255)
					i = 255;
				if (i < 0)
					i = 0;
				colours[j] = colours[j] & 0xffff00ff | i << 8;
			}
			else
			if (key.equals("b"))
			{
				if (i > 255)
					i = 255;
				if (i < 0)
					i = 0;
				colours[j] = colours[j] & 0xffffff00 | i;
			}
			else
			{
				return false;
			}
			
		}
		else
		if (target.equals("texture") && j < 4)
		{
			if (key.equals("name"))
			{
				if (obj != null)
				{
					sprites[j] = (Bundle)obj;
					Rect bounds = sprites[j].registry.getBoundsUnion();
					// The mipmap is a twentieth of the texture bounds in each direction, so 200 by
					// 100 gives 10 by 5 pixels.
					int w = (bounds.xMax - bounds.xMin) / 20;
					int h = (bounds.yMax - bounds.yMin) / 20;
					int data[] = new int[w * h];
					sprites[j].mipmap = new Mipmap(data, w, h);
					sprites[j].bounds = bounds;
				}
				else
				if (text != null)
				{
					sprites[j] = new Bundle();
					sprites[j].generated = true;
					sprites[j].textureName = text;
					sprites[j].lighting = lighting;
				}
				// A new texture makes the effect run once more for every sprite in the batch.
				if (modifiers[j] != null)
					modifiers[j].pending = keys.size();
			}
			else
			{
				return false;
			}
		}
		else
		if (target.equals("uvg") && j < 4)
		{
			if (key.equals("type"))
			{
				try
				{
					boolean first = modifiers[j] == null;
					if (modifiers[j] != null)
						modifiers[j].release();
					String className = blaze3d.instance.gc(text);
					modifiers[j] = (Effect)Class.forName(className).newInstance();
					modifiers[j].attach(this);
					if (active)
						if (first || modifiers[j].persistent && (enabledMask & 1 << j) == 0 || !modifiers[j].persistent && (enabledMask & 1 << j) != 0)
							applyToLayer(j);
					if (modifiers[j].persistent)
						enabledMask |= 1 << j;
					else
						enabledMask &= ~(1 << j);
				}
				catch (Exception e)
				{
					// a type that cannot be loaded leaves the layer with no effect and is refused
					modifiers[j] = null;
					return false;
				}
			}
			else
			if (modifiers[j] == null || !modifiers[j].setProperty(key, value, text, obj))
				return false;
			if (modifiers[j] != null)
				modifiers[j].pending = keys.size();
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
					String className = blaze3d.instance.gc(text);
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
				// A property other than type needs a shader to be set already.
				return shader != null && shader.setProperty(key, value, text, obj);
			}
		}
		else
		{
			return false;
		}
		// Every accepted change moves maxLevel to the current frame.
		updateSize();
		return true;
	}
	
	public void setColour(int i)
	{
		// Only the RGB of layer 1 changes; its alpha byte is kept.
		colours[1] = i & 0xffffff | colours[1] & 0xff000000;
		updateSize();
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
		// The batch is cleared when the last holder releases it.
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
		// The first style that is set stays; later calls are ignored.
		if (style == null)
		{
			style = lighting;
		}
	}
	
	public SpriteBatch()
	{
	}
	
	public SpriteBatch(Bundle bundle)
	{
		if (bundle != null)
		{
			style = bundle.lighting;
		}
	}
	
	Bundle sprites[];
	Mipmap mipmaps[];
	int colours[];
	Effect modifiers[];
	int enabledMask;
	int maxLevel;
	private boolean active;
	private Vector keys;
	private Vector entries;
	private Vector arrays;
	private Vector owners;
	int refCount;
	ScriptObject owner;
	SoftwareRasterizer shader;
	Lighting style;
	
	static Hashtable table = null;

	{
		sprites = new Bundle[4];
		mipmaps = new Mipmap[4];
		colours = new int[4];
		modifiers = new Effect[4];
		maxLevel = -1;
		active = false;
		keys = new Vector();
		entries = new Vector();
		arrays = new Vector();
		owners = new Vector();
		refCount = 0;
	}
}
