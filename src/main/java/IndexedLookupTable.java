/*
 * Keeps per-group chains of FunctionValue objects, a case-insensitive map from names to ids, and a
 * doubly linked queue of Bitmap items. read takes the size and group count from the source and
 * sizes both chain arrays before readEntries fills the table, so allocate has to run before any
 * append or release. Chains are linked through each value's owner field. appendSecondary builds a
 * chain that releaseChain later invokes and empties. flushedCount, set by syncCount, lets
 * awaitCount poll until it reaches maxGroups or passes index + 1.
 */
import java.util.Vector;

public class IndexedLookupTable extends Resource {

	public int maxGroups;
	volatile int flushedCount;
	FunctionValue[] primaryChains;
	FunctionValue[] secondaryChains;
	Vector nameIds;
	Vector lowerNames;
	Bitmap oldestPlacement;
	Bitmap newestPlacement;

	IndexedLookupTable() {
		this.flushedCount = -1;
		this.nameIds = new Vector();
		this.lowerNames = new Vector();
		super.kind = 6;
	}

	int read(DataSource source) {
		super.size = source.readUI16();
		this.allocate(source.readUI16());
		source.readEntries(this, new Bitmap[65536]);
		return super.size;
	}

	final void allocate(int count) {
		this.maxGroups = count;
		this.primaryChains = new FunctionValue[this.maxGroups];
		this.secondaryChains = new FunctionValue[this.maxGroups];
	}

	/**
	 * Names are stored lowercased in lowerNames at the same position as their id in nameIds, so
	 * both vectors must always grow together.
	 */
	final void registerName(int id, String name) {
		name = name.toLowerCase();
		this.lowerNames.addElement(name);
		this.nameIds.addElement(new Integer(id));
	}

	final int indexOfName(String name) {
		name = name.toLowerCase();
		int position = this.lowerNames.indexOf(name);
		if(position == -1) {
			return -1;
		}

		// For a name registered twice, indexOf finds the first match, so the id registered first
		// wins.
		return ((Integer)this.nameIds.elementAt(position)).intValue();
	}

	/**
	 * Appends at the tail: the walk follows owner links from the head to the value whose owner is
	 * null and links value there, so each append costs the chain's length. An empty group simply
	 * takes value as its head.
	 */
	final void appendPrimary(int group, FunctionValue value) {
		int unsafe = ScriptObject.unsafeFlag;
		if(this.primaryChains[group] == null) {
			this.primaryChains[group] = value;
			if(unsafe == 0) {
				return;
			}
		}

		// walk to the end of the chain and link the value there
		FunctionValue current = this.primaryChains[group];
		boolean checkNext = unsafe == 0;
		while(true) {
			FunctionValue next;
			if(checkNext) {
				if(current.owner != null) {
					checkNext = false;
					continue;
				}

				next = current;
				if(unsafe == 0) {
					next.owner = value;
					break;
				}
			}
			else {
				next = current.owner;
			}

			current = next;
			checkNext = true;
		}
	}

	/**
	 * Same tail append as appendPrimary, applied to secondaryChains.
	 */
	final void appendSecondary(int group, FunctionValue value) {
		int unsafe = ScriptObject.unsafeFlag;
		if(this.secondaryChains[group] == null) {
			this.secondaryChains[group] = value;
			if(unsafe == 0) {
				return;
			}
		}

		// walk to the end of the chain and link the value there
		FunctionValue current = this.secondaryChains[group];
		boolean checkNext = unsafe == 0;
		while(true) {
			FunctionValue next;
			if(checkNext) {
				if(current.owner != null) {
					checkNext = false;
					continue;
				}

				next = current;
				if(unsafe == 0) {
					next.owner = value;
					break;
				}
			}
			else {
				next = current.owner;
			}

			current = next;
			checkNext = true;
		}
	}

	void syncCount() {
		this.flushedCount = this.maxGroups;
	}

	/**
	 * Polls every 50 ms. flushedCount is volatile, so a syncCount call in another thread ends the
	 * wait. With the initial -1 and index 0, the loop runs until flushedCount exceeds 1 or equals
	 * maxGroups.
	 */
	void awaitCount(int index) {
		while((this.flushedCount != this.maxGroups) && (this.flushedCount <= index + 1)) {
			try {
				Thread.sleep(50);
			}
			catch(Exception ignored) {
			}
		}
	}

	void releaseChain(Bundle bundle, int group) {
		boolean checkEnd = ScriptObject.unsafeFlag == 0;
		FunctionValue current = this.secondaryChains[group];
		while(true) {
			if((checkEnd) && (current == null)) {
				break;
			}

			checkEnd = false;
			// next is read before invokeThis, so the walk continues even if the call changes
			// current's owner link.
			FunctionValue next = current.owner;
			current.invokeThis(bundle, null);
			checkEnd = true;
			current = next;
		}

		this.secondaryChains[group] = null;
	}

	void enqueue(Bitmap item) {
		if(this.newestPlacement != null) {
			this.newestPlacement.previous = item;
			if(ScriptObject.unsafeFlag != 0) {
				this.oldestPlacement = item;
			}
		}
		else {
			this.oldestPlacement = item;
		}

		// The item becomes newestPlacement. The first item enqueued into an empty list also becomes
		// oldestPlacement, from which the previous links lead to the newer items.
		item.previous = null;
		item.next = this.newestPlacement;
		this.newestPlacement = item;
	}
}
