/**
 An animation track. It stores a number of keyframes along a timeline,
 represented as floats.
 */
public class FloatTrack implements Drawable {
	
	CubicSegment head;
	/**
	 * Earliest and latest key times, not key values; the opposite extremes let the first key set
	 * both.
	 */
	float minTime = (float)1e9, maxTime = (float)-1e9;
	ScriptObject owner;
	
	public void setScript(ScriptObject owner) {
		this.owner = owner;
	}
	public ScriptObject getScript() {
		return owner;
	}
	public void attachContext(Lighting movie) {
	}
	
	public void addKey(float time, float value, float in, float out) {
		
		CubicSegment newKey = new CubicSegment(this,time,value,in,out);
		if (time<minTime) minTime = time;
		if (time>maxTime) maxTime = time;
		
		CubicSegment k1; CubicSegment k2;
		
		if (head==null) {
			head = newKey;
			return;
		}
		if (time<head.startX) {
			newKey.end = head;
			head = newKey;
			newKey.computeCoefficients();
			return;
		}
		
		// Look for the gap that the newKey time goes into:
		k1 = head;
		// Keys stay in ascending time order: the new key goes before the first key after head whose
		// time is equal or greater, otherwise at the end.
		while(true) {
			
			if (k1.end==null) {
				newKey.end = k1.end;
				k1.end = newKey;
				k2 = newKey.end;
				if (k2!=null) newKey.computeCoefficients();
				k1.computeCoefficients();
				break;
			} else {
				k2 = k1.end;
				if (k2!=null && k2.startX < newKey.startX) {
					k1 = k2;
					continue;
				}
				// We found it:
				newKey.end = k1.end;
				k1.end = newKey;
				k2 = newKey.end;
				if (k2!=null) newKey.computeCoefficients();
				k1.computeCoefficients();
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
		if (head.end==null) return head.startY;
		
		// Find the gap that contains 'time':
		CubicSegment k1 = head; CubicSegment k2 = head.end;
		while(true) {
			if (time>k2.startX && k2.end!=null) {
				k1 = k2; k2 = k2.end;
			} else {
				return k1.evaluate(time);
			}
		}
	}
}
