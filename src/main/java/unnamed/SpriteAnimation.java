/*
 * Plays one sprite group's frame animation from shared SpriteData. initFrames or restart must run
 * first to set lastFrame and the current frame's tick count. tick and step then count ticks per
 * frame and call onEnd on the final tick of the last frame, which by default restarts the loop.
 * renderAt culls against the screen through one static scratch Rect before drawing. The image
 * fields are filled by ImageSpec.prepare and returned to ImageBank by release.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteAnimation {

	public SpriteData frames;
	public short spriteId;
	public byte frameIndex;
	public byte tickInFrame;
	public int lastFrame;
	private int frameTicks;
	public int posX;
	public int posY;
	public SpriteAnimation next;
	/**
	 * All instances share this rectangle, and each renderAt overwrites it.
	 */
	public static Rect scratch;
	private int offsetX;
	private int offsetY;
	private boolean ended;
	public boolean singleImage;
	public Image image;
	public Image[] images;
	public int[] frameImageIndex;
	public boolean prepared;

	static {
		SpriteAnimation.scratch = new Rect();
	}

	public SpriteAnimation() {
		this.singleImage = true;
	}

	public void draw(final Graphics g, final int x, final int y) {
		if (GameData.world != null && GameData.world.skipSpriteDraw) {
			return;
		}
		
		renderAt(g, x, y);
	}

	public void tick() {
		step();
	}

	public final void renderAt(final Graphics g, final int x, final int y) {
		this.frames.readBounds(this.spriteId, this.frameIndex, SpriteAnimation.scratch);
		// This is the sprite's position relative to the view origin. For example, posX 120 with x
		// 100 draws at 20.
		this.offsetX = this.posX - x;
		this.offsetY = this.posY - y;
		SpriteAnimation.scratch.offset(this.offsetX, this.offsetY);
		if (!GameCanvas.screenBounds.intersects(SpriteAnimation.scratch)) {
			return;
		}
		this.frames.draw(g, this.spriteId, this.frameIndex, this.offsetX, this.offsetY, this);
	}

	public final void getFrameSize(final Rect r) {
		this.frames.readBounds(this.spriteId, this.frameIndex, r);
	}

	public final void getHitBox(final Rect r) {
		this.frames.readHitBox(this.spriteId, this.frameIndex, r);
	}

	public final void getOffset(final Rect r) {
		this.frames.readAttackBox(this.spriteId, this.frameIndex, r);
	}

	public final void advanceFrame() {
		++this.tickInFrame;
		if (this.tickInFrame < this.frameTicks) {
			return;
		}
		this.tickInFrame = 0;
		// The frame index stops at lastFrame here. Wrapping happens only through step and onEnd.
		if (this.frameIndex < this.lastFrame) {
			++this.frameIndex;
			loadFrameDuration();
		}
	}

	public final boolean isLastFrame() {
		// True on the final tick of the last frame. With frameTicks 3 that is tickInFrame 2.
		return this.frameIndex == this.lastFrame && this.tickInFrame == this.frameTicks - 1;
	}

	public void restart() {
		this.frameIndex = 0;
		this.tickInFrame = 0;
		this.lastFrame = this.frames.getGroupSize(this.spriteId) - 1;
		loadFrameDuration();
	}

	public final void initFrames() {
		this.frameIndex = 0;
		this.tickInFrame = 0;
		this.lastFrame = this.frames.getGroupSize(this.spriteId) - 1;
		loadFrameDuration();
	}

	public final void loadFrameDuration() {
		this.frameTicks = this.frames.getFrameTicks(this.spriteId, this.frameIndex);
		if (this.frameTicks == 0) {
			// A zero duration becomes 1, so every frame lasts at least one tick and isLastFrame
			// can match.
			this.frameTicks = 1;
		}
	}

	public final void step() {
		// At the end the frame is not advanced, and onEnd decides what follows. Subclasses can
		// override onEnd.
		if (isLastFrame()) {
			onEnd();
			return;
		}
		advanceFrame();
	}

	public void onEnd() {
		restart();
	}

	public void release() {
		GameData2.getInstance().release(this.frames);
		// Which images go back to the bank depends on singleImage, so that flag must match the
		// fields ImageSpec.prepare filled.
		if (this.singleImage) {
			ImageBank.getInstance().releaseImage(this.image);
			return;
		}
		final ImageBank bank = ImageBank.getInstance();
		final Image[] imgs = this.images;
		for (int i = 0; i < imgs.length; ++i) {
			bank.releaseImage(imgs[i]);
		}
	}
}
