/**
 * Base resource: kind starts at 0, read returns 0, place does nothing, and dispose drops context,
 * data and parent.
 */
class Resource
{
	int version;
	int kind;
	Lighting context;
	byte[] data;
	int lockCount;
	Resource parent;
	int size;
	int level;
	String name;

	int read(DataSource source)
	{
		return 0;
	}
	
	void dispose()
	{
		context = null;
		data = null;
		parent = null;
	}
	
	void place(Bundle bundle, Bitmap placement, int depth)
	{
	}
			
	{
		kind = 0;
	}
}
