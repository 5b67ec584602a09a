package com.renneza.engine3d.entity;

import com.renneza.glutil.Point2Df;

import java.util.ArrayList;
import java.util.List;

/**
 * Steps a surface's UV offset across tiles of a sheet, choosing key frames by the fraction of
 * duration elapsed.
 */
public class UvAnimation extends Behavior {
	public static class UvKeyFrame {
		/**
		 * Fraction of the duration at which this frame begins. Frames must be ordered by ascending
		 * marker.
		 */
		public float startMarker;
		public int frameIndex;

		public UvKeyFrame(float _startMarker, int _frameIndex) {
			startMarker = _startMarker;
			frameIndex = _frameIndex;
		}

		@Override
		public String toString() {
			return String.format("startMarker %f, frameIndex %d", startMarker,
					frameIndex);
		}
	}

	private ArrayList<UvKeyFrame> frames = new ArrayList<UvKeyFrame>();
	private Point2Df tileSize = new Point2Df();
	private Point2Df direction = new Point2Df();
	private Point2Df currentOffset = new Point2Df();
	private String surfaceName = "";

	/**
	 * set() also copies Behavior fields, including the parent.
	 */
	public UvAnimation(UvAnimation source) {
		set(source);
	}

	public UvAnimation(String _surfaceName, Point2Df _tileSize,
			Point2Df _direction) {
		surfaceName = _surfaceName;
		tileSize.deepCopy(_tileSize);
		direction.deepCopy(_direction);
	}

	public UvAnimation(String _surfaceName, Point2Df _tileSize,
			Point2Df _direction, List<UvKeyFrame> _frames) {
		surfaceName = _surfaceName;
		tileSize.deepCopy(_tileSize);
		direction.deepCopy(_direction);
		setFrames(_frames);
	}

	public ArrayList<UvKeyFrame> getFrames() {
		return frames;
	}

	public void setFrames(List<UvKeyFrame> source) {
		frames.clear();
		frames.addAll(source);
	}

	public Point2Df getCurrentOffset() {
		return currentOffset;
	}

	public String getSurfaceName() {
		return surfaceName;
	}

	public void setSurfaceName(String source) {
		surfaceName = source;
	}

	public void set(UvAnimation source) {
		super.set(source);
		surfaceName = source.surfaceName;
		tileSize.deepCopy(source.tileSize);
		direction.deepCopy(source.direction);
		setFrames(source.frames);
	}

	@Override
	public void behaviorStart(long tick, long lastTick) {
		// Registered before STARTING fires, so listeners find the animation already attached.
		getParent().getModelState().setUvAnimation(surfaceName, this);
		super.behaviorStart(tick, lastTick);
	}

	@Override
	public void behaviorRun(long tick, long lastTick) {
		// general strategy here, loop through and capture the active frame.

		// first, convert current time-tick into percentage complete
		double percent = Math.max(Math.min(
				(tick - getStart()) / (double) getDuration(), 1), 0);

		// next, iterate through the key frame list and get the current key
		// frame.

		int keyFrameIndex = frames.size() - 1;
		// Picks the first frame whose successor starts after percent. Markers 0 and 0.5 with
		// percent 0.25 give index 0. At or beyond the last marker, the last frame is kept. frames
		// must not be empty.
		for (int i = 0; i < frames.size() - 1; i++) {
			if (percent < frames.get(i + 1).startMarker) {
				keyFrameIndex = i;
				break;
			}
		}

		// last, convert the key frame index into the appropriate offset
		UvKeyFrame keyFrame = frames.get(keyFrameIndex);
		// Example: direction (1,0), tile width 0.25 and frameIndex 3 give an x offset of 0.75.
		currentOffset.x = direction.x * keyFrame.frameIndex * tileSize.x;
		currentOffset.y = direction.y * keyFrame.frameIndex * tileSize.y;
	}

	@Override
	public void behaviorLoop(long tick, long lastTick) {
		super.behaviorLoop(tick, lastTick);
		// re-register this animation with the model state for the surface.
		getParent().getModelState().setUvAnimation(surfaceName, this);
	}
}
