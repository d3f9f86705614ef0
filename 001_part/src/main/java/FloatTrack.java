/**
 An animation track. It stores a number of keyframes along a timeline,
 represented as floats.
 */
public class FloatTrack implements Drawable {
	
	Keyframe head;
	/**
	 * Earliest and latest key times, not key values; the opposite extremes let the first key set
	 * both.
	 */
	float minValue = (float)1e9, maxValue = (float)-1e9;
	ScriptObject owner;
	
	public void setContext(ScriptObject owner) {
		this.owner = owner;
	}
	public ScriptObject getContext() {
		return owner;
	}
	public void onUpdate(Lighting lt) {
	}
	
	public void addKey(float time, float value, float in, float out) {
		
		Keyframe newKey = new Keyframe(this,time,value,in,out);
		if (time<minValue) minValue = time;
		if (time>maxValue) maxValue = time;
		
		Keyframe k1; Keyframe k2;
		
		if (head==null) {
			head = newKey;
			return;
		}
		
		// Look for the gap that the newKey time goes into:
		k1 = head;
		// Past the head, keys stay in ascending time order: the new key goes before the first key
		// after head whose time is equal or greater, otherwise at the end.
		while(true) {
			
			if (k1.next==null) {
				newKey.next = k1.next;
				k1.next = newKey;
				k2 = newKey.next;
				if (k2!=null) newKey.recalculate();
				k1.recalculate();
				break;
			} else {
				k2 = k1.next;
				if (k2!=null && k2.time < newKey.time) {
					k1 = k2;
					continue;
				}
				// We found it:
				newKey.next = k1.next;
				k1.next = newKey;
				k2 = newKey.next;
				if (k2!=null) newKey.recalculate();
				k1.recalculate();
				break;
			}
		}
	}
	
	/**
	 * An empty track gives 0 and a single key gives its value. Times before the second key use the
	 * first gap and times past the last key use the last gap, so interpolate also gets
	 * out-of-range times.
	 */
	public float evaluate(float time) {
		
		if (head==null) return 0;
		if (head.next==null) return head.value;
		
		// Find the gap that contains 'time':
		Keyframe k1 = head; Keyframe k2 = head.next;
		while(true) {
			if (time>k2.time && k2.next!=null) {
				k1 = k2; k2 = k2.next;
			} else {
				return k1.interpolate(time);
			}
		}
	}
}
