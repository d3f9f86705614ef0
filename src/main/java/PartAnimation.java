/**
 Animates a geometry's transform from up to six float tracks, stepping frame by frame
 (using the blaze3d frame counter) toward a target. It can run forwards or backwards.
 */
public class PartAnimation implements Drawable {
	
	/**
	 * Each track supplies an offset that is added to one transform component: n, p and q go to
	 * translation x, y and z, and r, s and t go to rotation x, y and z in degrees.
	 */
	FloatTrack nTrack, pTrack, qTrack, rTrack, sTrack, tTrack;
	/**
	 * These sentinels start inverted, so the first updateRange call replaces both bounds.
	 */
	float maxTime = (float)-1e9, minTime = (float)1e9;
	
	boolean playing;
	int endFrame;
	/**
	 * target and current are positions on the tracks' shared timeline, and step is the timeline
	 * distance covered per frame.
	 */
	float target, step, current;
	float nOut, pOut, qOut, rOut, sOut, tOut;
	ScriptObject owner;
	
	public void setScript(ScriptObject owner) {
		this.owner = owner;
	}
	public ScriptObject getScript() {
		return owner;
	}
	public void attachContext(Lighting movie) {
	}
	
	public PartAnimation() {
	}
	
	
	// Keeps a tally of lowest key and highest key.  Will be used for ranges in % animation:
	private void updateRange(float firstTime, float lastTime) {
		
		if (firstTime<minTime) minTime = firstTime;
		if (lastTime>maxTime) maxTime = lastTime;
	}
	
	
	
	/**
	 * The clamped percent maps linearly into the key range. With minTime 0, maxTime 10, percent
	 * 0.5, current 1 and frames 4, this gives target 5, step 1 and endFrame equal to frameCount +
	 * 3.
	 */
	public void setTarget(float percent, int frames) {
		if (percent<0) percent = 0;
		if (percent>1) percent = 1;
		
		target = minTime + percent*(maxTime - minTime);
		if (frames!=0) {
			// The -1 lets an apply call in the current frame already advance one step. In the
			// example, apply at frameCount F gives 5 - 3*1 = 2, and apply at F+3 gives 5.
			endFrame = blaze3d.getInstance().frameCount + frames-1;
			step = (target-current)/frames;
		} else {
			// Zero frames jumps straight to the target. Because step is 0, the next apply writes
			// the transform once and then stops.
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
	
	public void apply(Geometry geometry) {
		
		if (playing) {
			int curTime = blaze3d.getInstance().frameCount;
			
			// Position is recomputed from the frame counter rather than incremented, so skipped
			// frames cost no accuracy.
			current = target-(endFrame-curTime)*step;
			
			// This clamps overshoot when apply runs after endFrame.
			if (current>target && step>0) {
				current = target;
			} else if (current<target && step<0) {
				current = target;
			}
			
			// Track values are offsets added to the geometry's own position and rotation fields,
			// which are read but never changed. Only the transform receives the sums.
			rOut = geometry.rotX;sOut = geometry.rotY;tOut = geometry.rotZ;
			nOut = geometry.posX;pOut = geometry.posY;qOut = geometry.posZ;
			
			
			if (rTrack!=null) rOut+=rTrack.evaluate(current);
			if (sTrack!=null) sOut+=sTrack.evaluate(current);
			if (tTrack!=null) tOut+=tTrack.evaluate(current);

			if (nTrack!=null) nOut+=nTrack.evaluate(current);
			if (pTrack!=null) pOut+=pTrack.evaluate(current);
			if (qTrack!=null) qOut+=qTrack.evaluate(current);
	
			geometry.transform.setTranslation(nOut, pOut, qOut);
			geometry.transform.setRotationDegrees(rOut, sOut, tOut);
				
			if (curTime>=endFrame || step==0) stop();
		}
	}
	
	public void setNTrack(FloatTrack track) {
		nTrack = track;			
		if (track==null) return;
		// updateRange only widens the range, so replacing or clearing a track never narrows it.
		updateRange(nTrack.minTime, nTrack.maxTime);
	}
	public FloatTrack getNTrack() {	
		return nTrack;
	}
	
	public void setPTrack(FloatTrack track) {
		pTrack = track;			
		if (track==null) return;
		updateRange(pTrack.minTime, pTrack.maxTime);
	}
	public FloatTrack getPTrack() {	
		return pTrack;
	}
	
	public void setQTrack(FloatTrack track) {
		qTrack = track;			
		if (track==null) return;
		updateRange(qTrack.minTime, qTrack.maxTime);
	}
	public FloatTrack getQTrack() {	
		return qTrack;
	}
	
	public void setRTrack(FloatTrack track) {
		rTrack = track;			
		if (track==null) return;
		updateRange(rTrack.minTime, rTrack.maxTime);
	}
	public FloatTrack getRTrack() {	
		return rTrack;
	}
	
	public void setSTrack(FloatTrack track) {
		sTrack = track;			
		if (track==null) return;
		updateRange(sTrack.minTime, sTrack.maxTime);
	}
	public FloatTrack getSTrack() {	
		return sTrack;
	}
	
	public void setTTrack(FloatTrack track) {
		tTrack = track;			
		if (track==null) return;
		updateRange(tTrack.minTime, tTrack.maxTime);
	}
	public FloatTrack getTTrack() {	
		return tTrack;
	}
	
}
