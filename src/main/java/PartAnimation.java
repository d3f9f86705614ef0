/**
 Animates a geometry's transform from up to six float tracks, stepping frame by frame
 (using the blaze3d frame counter) toward a target. It can run forwards or backwards.
 */
public class PartAnimation implements Drawable {
	
	FloatTrack nTrack, pTrack, qTrack, rTrack, sTrack, tTrack;
	/**
	 * Key-time extremes over all tracks ever set; the setters only widen them, so clearing or
	 * replacing a track keeps the old range.
	 */
	float maxValue = (float)-1e9, minValue = (float)1e9;
	
	boolean playing;
	int endFrame;
	float target, step, current;
	float nOut, pOut, qOut, rOut, sOut, tOut;
	ScriptObject owner;
	
	public void setScript(ScriptObject owner) {
		this.owner = owner;
	}
	public ScriptObject getScript() {
		return owner;
	}
	public void attachContext(Lighting lt) {
	}
	
	public PartAnimation() {
	}
	
	
	// Keeps a tally of lowest key and highest key.  Will be used for ranges in % animation:
	private void updateRange(float key1Time, float key2Time) {
		
		if (key1Time<minValue) minValue = key1Time;
		if (key2Time>maxValue) maxValue = key2Time;
	}
	
	
	
	/**
	 * Maps percent, clamped to 0..1, onto the key-time range and spreads the move over frames.
	 * Example: range 0..2, percent 0.25, current 0, frames 5 gives target 0.5, step 0.1 and
	 * endFrame four frames after this one. Zero frames jumps straight to target.
	 */
	public void setTarget(float percent, int frames) {
		if (percent<0) percent = 0;
		if (percent>1) percent = 1;
		
		target = minValue + percent*(maxValue - minValue);
		if (frames!=0) {
			endFrame = blaze3d.getInstance().frameCount + frames-1;
			step = (target-current)/frames;
		} else {
			current = target;
			endFrame = blaze3d.getInstance().frameCount;
			step = 0;
		}
		playing = true;
	}
	
	
	public void stop() {
		playing = false;
		step = 0;
	}
	
	public void apply(Geometry lg) {
		
		if (playing) {
			int curTime = blaze3d.getInstance().frameCount;
			
			// Counting back from target puts current exactly on target at endFrame; on the
			// starting frame of the example it is one step in, 0.1.
			current = target-(endFrame-curTime)*step;
			
			// Frames after endFrame would push current past target, so it is held there.
			if (current>target && step>0) {
				current = target;
			} else if (current<target && step<0) {
				current = target;
			}
			
			// Track values are offsets on the geometry's own position and rotation fields; those
			// fields stay unchanged and only the transform gets the sums.
			rOut = lg.rotX;sOut = lg.rotY;tOut = lg.rotZ;
			nOut = lg.posX;pOut = lg.posY;qOut = lg.posZ;
			
			
			if (rTrack!=null) rOut+=rTrack.evaluate(current);
			if (sTrack!=null) sOut+=sTrack.evaluate(current);
			if (tTrack!=null) tOut+=tTrack.evaluate(current);

			if (nTrack!=null) nOut+=nTrack.evaluate(current);
			if (pTrack!=null) pOut+=pTrack.evaluate(current);
			if (qTrack!=null) qOut+=qTrack.evaluate(current);
	
			lg.transform.setTranslation(nOut, pOut, qOut);
			lg.transform.setRotationDegrees(rOut, sOut, tOut);
				
			// Stops after the final frame; step 0 covers zero-frame jumps and targets equal to
			// current, which are applied once.
			if (curTime>=endFrame || step==0) stop();
		}
	}
	
	public void setNTrack(FloatTrack track) {
		nTrack = track;			
		if (track==null) return;
		updateRange(nTrack.minValue, nTrack.maxValue);
	}
	public FloatTrack getNTrack() {	
		return nTrack;
	}
	
	public void setPTrack(FloatTrack track) {
		pTrack = track;			
		if (track==null) return;
		updateRange(pTrack.minValue, pTrack.maxValue);
	}
	public FloatTrack getPTrack() {	
		return pTrack;
	}
	
	public void setQTrack(FloatTrack track) {
		qTrack = track;			
		if (track==null) return;
		updateRange(qTrack.minValue, qTrack.maxValue);
	}
	public FloatTrack getQTrack() {	
		return qTrack;
	}
	
	public void setRTrack(FloatTrack track) {
		rTrack = track;			
		if (track==null) return;
		updateRange(rTrack.minValue, rTrack.maxValue);
	}
	public FloatTrack getRTrack() {	
		return rTrack;
	}
	
	public void setSTrack(FloatTrack track) {
		sTrack = track;			
		if (track==null) return;
		updateRange(sTrack.minValue, sTrack.maxValue);
	}
	public FloatTrack getSTrack() {	
		return sTrack;
	}
	
	public void setTTrack(FloatTrack track) {
		tTrack = track;			
		if (track==null) return;
		updateRange(tTrack.minValue, tTrack.maxValue);
	}
	public FloatTrack getTTrack() {	
		return tTrack;
	}
	
}
