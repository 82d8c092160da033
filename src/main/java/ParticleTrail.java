/*
 * Draws firework-like bursts: init picks 15 particle drift vectors and an origin, emit advances
 * progress while random-walking an RGB color stored per step, and render draws each particle along
 * a path that rises then falls back under a quadratic term. activate registers trails in the
 * shared active list; tick counts down delay, zeroes length when it runs out (render then draws
 * nothing), and while state is STATE_PLAYING restarts a finished burst after more than 4 ticks.
 * render also calls emit, so drawing advances the burst too.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ParticleTrail {
	public static Vector active;
	static Random random = new Random();
	int spread, count, length, type;
	boolean done = true;
	private int originX, originY, driftX[], driftY[], red, green, blue, progress, timer;
	public boolean fixed;
	public int delay;
	static final int randomBelow(int max)
	{
		if (max == 0)
			return 0;
		// Masking to 12 bits keeps the value in 0..4095 and non-negative before the modulo; max 0
		// returns 0 to avoid dividing by zero.
		return (random.nextInt() & 0xFFF) % max;
	}

	/**
	 * Per-channel linear interpolation with progress clamped to 0..length; for example red 0
	 * toward 255 at progress 130 of 260 gives 127.
	 */
	private static int blendColor(int color0, int color1, int progress,
			int length) {
		if (progress < 0)   progress = 0;
		if (progress > length) progress = length;
		int r0 = (color0 >> 16) & 255, g0 = (color0 >> 8) & 255, b0 = (color0) & 255;
		int r1 = (color1 >> 16) & 255, g1 = (color1 >> 8) & 255, b1 = (color1) & 255;
		int r = (r0 + ((r1 - r0) * progress) / length);
		int g = (g0 + ((g1 - g0) * progress) / length);
		int b = (b0 + ((b1 - b0) * progress) / length);

		return 0xFF000000 + (r << 16) + (g << 8) + b;
	}

	public ParticleTrail(int t) {
		type = t;
	}

	public ParticleTrail(int x, int y) {
		originX = x;
		originY = y;
		fixed = true;
	}

	public static final void activate(ParticleTrail trail, int state, int delay)
	{
		if (active == null) active = new Vector();
		trail.state = state;
		// Delay is scaled by 20 ticks, so delay 3 lets the trail live 60 ticks.
		trail.delay = delay*20;	
		active.addElement(trail);
	}
	
	public final void init(int newSpread, int newLength, boolean small) {
		spread = newSpread;
		count = 15;
		length = newLength;
		this.small = small;
		driftX = new int[count];
		driftY = new int[count];
		// One RGB triple per step of the burst, indexed by progress.
		colors = new byte[length][3];

		red = randomBelow(128) + 128;
		green = randomBelow(128) + 128;
		blue = randomBelow(128) + 128;
		if (!fixed) {
			switch (type) {
			case 0:
				originX = 11 + randomBelow(47) + 30;
				originY = 18 + randomBelow(32) + 10;
				break;
			case 1:
				originX = 11 + randomBelow(47) + 77;
				originY = 18 + randomBelow(32) + 10;
				break;
			case 2:
				originX = 11 + randomBelow(47) + 30;
				originY = 18 + randomBelow(32) + 42;
				break;
			case 3:
				originX = 11 + randomBelow(47) + 77;
				originY = 18 + randomBelow(32) + 42;
				break;
			}
			// launch from near the bottom of the screen
			originY = GameState.screenHeight - 20;
		}

		for (int i = 0; i < count; i++) {
			driftX[i] = randomBelow(spread) - ((spread) >> 1);
			// With spread 16, driftX spans -8..7 and driftY spans 32..45.
			driftY[i] = (randomBelow(spread*7)>>3) + (spread<<1);
		}

		progress = 0;
		done = false;
	}

	// The value activate's callers pass for the playing state (no caller exists yet).
	public static final int STATE_PLAYING = 0;
	public int state;
	final void tick() {
		if (--delay <= 0) {
			length = 0;
		} else {
			if (state != STATE_PLAYING)
				return;
			timer++;
			if (done && timer > 4) {
				// Length spans 151..600 and is capped at 260; spread spans 17..32.
				int newLength = (randomBelow(1800) >> 2) + 150 + 1;
				int newSpread = (randomBelow(32) >> 1) + 16 + 1;
				if (newLength >= 260) newLength = 260;
				init(newSpread, newLength, 
					randomBelow(3) == 0);
				timer = 0;
			}
			emit();
		}
	}

	final void emit() {
		if (!done) {
			// Runs (progress >> 4) + 1 steps per call, so at progress 32 three steps are taken and
			// the burst speeds up.
			for (int step = 0; step <= (progress >> 4); step++) {
				progress++;
				if (progress >= length)
					break;
				int t = 0;
				// Each channel moves by -32..31, and a move leaving 0..255 is dropped.
				if ((t = randomBelow(64) - 32 + red) >= 0 && t < 256)
					red = t;
				if ((t = randomBelow(64) - 32 + green) >= 0 && t < 256)
					green = t;
				if ((t = randomBelow(64) - 32 + blue) >= 0 && t < 256)
					blue = t;

				this.colors[progress][0] = (byte) red;
				this.colors[progress][1] = (byte) green;
				this.colors[progress][2] = (byte) blue;
			}
			// The trail keeps drawing for fadeFrames steps past length before it is done.
			if (progress >= length + fadeFrames)
				done = true;
		}
	}

	static int palette[] = { 0x00FF00, 0xFFFF00, 0xFF0000, 0x0000FF,
			0xEE65DC };
	byte colors[][];
	boolean small;
	int fadeFrames = 6;

	final void render(Graphics g, int cameraX, int cameraY) {
		if (length == 0)
			return;

		int start = progress - fadeFrames;
		int end = progress;
		if (start < 0)
			start = 0;
		if (end >= length)
			end = length - 1;
		emit();

		if (done)
			return;
		for (int step = start; step <= end; step++) {
			// The quadratic drop grows with step: at step 64 it is 600 * 4096 >> 12 = 600 pixels.
			int yOff = 600 * step * step >> 12;
			for (int i = 0; i < count; i++) {
				int x = originX - cameraX + ((driftX[i] * step) >> 6);
				int y = originY - cameraY - ((driftY[i] * step >> 6) - yOff);
				// The newest step is not drawn.
				if (step != end) {
					int c = ((colors[step][0] & 0xFF) << 16)
							+ ((colors[step][1] & 0xFF) << 8)
							+ ((colors[step][2] & 0xFF));
					// In the second half a new random palette color is picked per particle each
					// frame, so the tail flickers.
					if (step > (length >> 1))
						g.setColor(blendColor(c, palette[randomBelow(palette.length)], step, length));
					else
						g.setColor(c);
					if (step > 10 || small)
						g.fillRect(x, y , 2,2);
					else
						g.fillRect(x, y , 1,1);
				}
			}
		}
	}

	final void renderAtOrigin(Graphics g) {
		render(g, 0, 0);
	}
}
