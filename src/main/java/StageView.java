/*
 * Runs the climber stage as one static screen. init() builds three layers and loads images and
 * texts, loadSizes() reads image heights, and reset() starts a round in the playing state. Each
 * frame, handleInput(), update() and paint() work from the shared static fields. While playing,
 * update() moves the layers and scrolls the view after the climber. Switching to game over through
 * setState() adds the combo bonus and submits the score, and a result panel then grows until
 * paint() can fill it with the score breakdown.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class StageView {

	static int hitCount;

	/**
	 * Vertical scroll, scaled by 1000 like scrollLimit. scrollToTarget() keeps it at zero or
	 * below, and paint() moves the background down by its size.
	 */
	static int scrollOffset;

	static final byte STATE_PLAYING = 1;
	static final byte STATE_GAME_OVER = 3;

	static byte state;

	static Layer layerClimber;

	static Layer layerCoin;

	static Layer layerWall;

	/**
	 * Heights in pixels of images 54, 55 and 56, read by loadSizes().
	 */
	static int topImageHeight, tileHeight, bottomImageHeight, scrollLimit;

	/**
	 * Game-over panel size in pixels. update() grows it towards a width of 240 and then towards
	 * panelTargetHeight.
	 */
	static int panelWidth, panelHeight, panelTargetHeight;

	static int rank;

	/** Text buffer for building various texts. */
	static StringBuffer textBuffer;

	static boolean newBest;

	/**
	 * The shown total is always score + extraScore; extraScore holds the bonus added at game over.
	 */
	static int score, extraScore;

	/** Creates the layers, loads the resources and resets the view. */
	static final void init() {
		layerCoin = new Layer((byte) 1);
		layerWall = new Layer((byte) 0);
		layerClimber = new Layer((byte) 2);
		M.loadImage(54);
		M.loadImage(55);
		M.loadImage(56);
		M.loadImage(57);
		M.loadImage(66);
		M.loadText(11);
		M.loadText(12);
		M.loadText(13);
		M.loadText(14);
		M.loadText(15);
		M.loadText(2);
		M.loadText(1);
		M.loadText(6);
		M.loadText(7);
		M.loadQueued();
		textBuffer = new StringBuffer();
		newBest = false;
		reset();
	}

	/**
	 * Reads image heights, so it must run after init() has loaded images 54 to 56.
	 */
	static final void loadSizes() {
		GameCanvas.addCommand(M.strings[1], 1);
		GameCanvas.addCommand(M.strings[2], 2);
		topImageHeight = M.images[54].getHeight();
		tileHeight = M.images[55].getHeight();
		bottomImageHeight = M.images[56].getHeight();
		// The pixel room left above image 54 and ten tiles on a 320-pixel screen, times 1000. For
		// example, heights of 40 and 24 give (320 - 40 - 240) * 1000 = 40000.
		scrollLimit = (320 - topImageHeight - tileHeight * 10) * 1000;
	}

	/** Releases resources held by this view. */
	static final void release() {
		// Afterwards the layers and textBuffer are null, so init() must run again before reset(),
		// update() or paint().
		GameCanvas.clearCommands();
		layerWall = null;
		layerCoin = null;
		layerClimber = null;
		textBuffer = null;
		M.strings[11] = null;
		M.strings[12] = null;
		M.strings[13] = null;
		M.strings[14] = null;
		M.strings[15] = null;
		M.strings[1] = null;
		M.strings[2] = null;
	}

	static final void reset() {
		layerCoin.reset();
		layerWall.reset();
		layerClimber.reset();
		scrollOffset = 0;
		hitCount = 0;
		score = 0;
		extraScore = 0;
		rank = 0;
		// This leaves newBest as it is, so it persists across restarts until init() runs
		// again.
		setState(STATE_PLAYING);
	}

	/** Handles key inputs. */
	static final void handleInput() {
		if ((GameCanvas.pressedKeys & 0x100) != 0) {
			// The same key advances the climber while playing and restarts after game over. It
			// does nothing in any other case.
			if (state == STATE_PLAYING && layerClimber.state == 1)
				layerClimber.setState((byte) 2);
			else if (state == STATE_GAME_OVER) {
				Layer.active = false;
				reset();
			}
			return;
		} else if ((GameCanvas.softKeyPressed & 2) != 0) {
			Layer.active = false;
			reset();
			return;
		} else if ((GameCanvas.softKeyPressed & 1) != 0) {
			// The first screen is chosen only when online scores are available and enabled and
			// newBest has been set since the last init().
			if(M.onlineScoresAvailable && M.onlineScoresEnabled && newBest)
				GameCanvas.switchScreen((byte) 14, (byte) 7);
			else
				GameCanvas.switchScreen((byte) 4, (byte) 6);
			return;
		}

	}

	static final void update() {
		switch (state) {
		case STATE_PLAYING:
			layerWall.update();
			layerClimber.update();

			layerCoin.update();
			scrollToTarget();
			break;
		case STATE_GAME_OVER:
            // Width grows first, 24 per update from 1 until it passes 240 (ten updates, ending at
            // 241). Height then grows by 24 and is clamped, for example 1, 25, 49, 73, then 97
            // clamped to 96.
            if (panelWidth < 240) {
                panelWidth += 24;
            } else if (panelHeight < panelTargetHeight) {
                panelHeight += 24;
                if (panelHeight > panelTargetHeight)
                    panelHeight = panelTargetHeight;
            }
			break;
		}
	}

	static final void paint(Graphics g) {
		// Draw environment.
		int topY = M.fromFixed(-scrollOffset) + 320;
		if (topY - topImageHeight < 320)
			g.drawImage(M.images[54], 0, topY, Graphics.BOTTOM | Graphics.LEFT);
		topY -= topImageHeight;
		Image block = M.images[55];
		final int blockHeight = tileHeight;
		for (int i = 0; i < 10; ++i) {
			// A tile whose top edge is still below the screen is not drawn, but topY still moves
			// past it.
			if (topY - blockHeight > 320) {
				topY -= blockHeight;
				continue;
			}
			g.drawImage(block, 0, topY, Graphics.BOTTOM | Graphics.LEFT);
			topY -= blockHeight;
			// Once topY passes the screen top, the remaining tiles cannot show. topY skips their
			// combined height so it still ends at the column top, which the sky and image 56 rely
			// on.
			if (topY < 0) {
				topY -= blockHeight * (10 - 1 - i);
				break;
			}
		}
		// The sky fill and images 57 and 66 sit on the column top and are drawn only while it is
		// on screen.
		if (topY >= 0) {
			g.setColor(7844563);
			g.fillRect(0, 0, 240, topY);
			g.drawImage(M.images[57], 0, topY, Graphics.BOTTOM
					| Graphics.LEFT);
			g.drawImage(M.images[66], 
					30, topY, Graphics.BOTTOM
							| Graphics.LEFT);
		}
		layerClimber.paint(g);
		layerCoin.paint(g);
		layerWall.paint(g);
		// Image 56 hangs down from the column top over the layers. The clip is set to the full
		// 240x320 screen first.
		if (topY + bottomImageHeight >= 0) {
			g.setClip(0, 0, 240, 320);
			g.drawImage(M.images[56], 0, topY, Graphics.TOP
					| Graphics.LEFT);
		}

		M.numberFormat = 0;
		M.setNumber(score + extraScore);
		M.drawText(g, null, 2, 2);

		switch (state) {
		case STATE_GAME_OVER: {
	        final int x = (240 - panelWidth) >> 1;
	        final int y = (320 - panelHeight) >> 1;
	        final int PADDING = 8;
	        g.setColor(3889720);
	        g.setClip(0, 0, 240, 320);
	        g.fillRect(x, y, panelWidth, panelHeight);
	        g.setColor(2768679);
	        g.drawLine(x, y, x + panelWidth, y);
	        g.drawLine(x, y + panelHeight, x + panelWidth, y + panelHeight);

			// Text appears only once the panel has reached its full height.
			if (panelHeight >= panelTargetHeight) {
				textBuffer.setLength(0);
				if (rank > 0) {
					textBuffer.append(M.strings[15]);
					textBuffer.append(' ');
					textBuffer.append('(').append(rank).append('.').append(')');
				}
				String rankText = textBuffer.toString();
				textBuffer.setLength(0);
				textBuffer.append(M.strings[13]);
				// The X2 mark uses the same test that doubled the bonus in setState(): the climber
				// ended exactly at scrollLimit.
				if (layerClimber.position == scrollLimit)
					textBuffer.append('(').append('X').append('2').append(')');
				textBuffer.append(':');
				String bonusText = textBuffer.toString();

				// w1 sizes the title box, w2 is the widest label, and w3 leaves room for a space
				// and four digits. Labels are right-aligned inside w2, numbers sit against the
				// right edge, and the whole block is centred on x = 120.
				final int w1 = M.textWidth(M.strings[11]);
				final int w2 = Math.max(M.textWidth(M.strings[12]),
						Math.max(M.textWidth(bonusText), M.textWidth(M.strings[14])));
				final int w3 = M.textWidth(" 9999");
				
				g.fillRect(120 - w1 / 2 - PADDING, y, w1
						+ PADDING * 2, 24);
				if(rank > 0)
					g.fillRect(120 - M.textWidth(rankText) / 2 - PADDING, y
						+ panelHeight - 24, M.textWidth(rankText) + PADDING * 2, 24);
				// The white line separates the bonus row from the total row.
				g.setColor(16777215);
				g.drawLine(120 - (w2 + w3) / 2, y + 24 + PADDING + 40,
						120 + (w2 + w3) / 2, y + 24 + PADDING + 40);
				M.drawText(g, M.strings[11],
						120 - w1 / 2, y + 4);
				M.drawText(g, rankText,
						120 - M.textWidth(rankText) / 2, y
								+ panelHeight - 24 + 4);
				final int lineOneY = y + 24 + PADDING;
				final int lineTwoY = y + 24 + PADDING + 20;
				final int lineThreeY = y + 24 + PADDING + 40 + 4;
				M.drawText(g, M.strings[12], 120 - (w2 + w3) / 2
						+ (w2 - M.textWidth(M.strings[12])), lineOneY);
				String scoreText = Integer.toString(score);
				M.drawText(g, scoreText,
						120 + (w2 + w3) / 2 - M.textWidth(scoreText),
						lineOneY);
				M.drawText(g, bonusText, 120 - (w2 + w3) / 2
						+ (w2 - M.textWidth(bonusText)), lineTwoY);
				String extraScoreText = Integer.toString(extraScore);
				M.drawText(g, extraScoreText,
						120 + (w2 + w3) / 2 - M.textWidth(extraScoreText),
						lineTwoY);
				M.drawText(g, M.strings[14], 120 - (w2 + w3) / 2
						+ (w2 - M.textWidth(M.strings[14])), lineThreeY);
				String totalScoreText = Integer.toString(score + extraScore);
				M.drawText(g, totalScoreText,
						120 + (w2 + w3) / 2 - M.textWidth(totalScoreText),
						lineThreeY);
			}
		}
			break;
		}
	}

	static final void scrollToTarget() {
		switch (layerClimber.state) {
		case 1: {
			// Stay put while the climber is in view, otherwise scroll towards it in steps.
			if (-scrollOffset + scrollLimit > 80000
					&& -scrollOffset + layerClimber.position < 211200)
				break;
	        // The view steps 8000 units per update towards the target and snaps once it is within
	        // 8000. For example, from 0 with a target of -20000 it goes -8000, then -16000, then
	        // -20000.
	        final int scrollTarget = Math.min(
	                0, layerClimber.position
	                        - 211200);
	        final int diff = Math.abs(scrollTarget - scrollOffset);
	        if (diff <= 8000)
	            scrollOffset = scrollTarget;
	        else if (scrollOffset < scrollTarget)
	            scrollOffset += 8000;
	        else
	            scrollOffset -= 8000;
		}
			break;
		case 2:
			// Jump straight to the climber once it leaves the view.
	        if (-scrollOffset + layerClimber.position > 211200) {
	            scrollOffset = Math.min(0,
	                    layerClimber.position - 211200);
	        }
			break;
		}
	}

	/**
	 * Changes the view state.
	 * 
	 * @param newState
	 *            new state.
	 */
	static final void setState(byte newState) {
		switch (newState) {
		case STATE_GAME_OVER:
			panelTargetHeight = 96;
			panelHeight = 1;
			panelWidth = 1;
			// The combo bonus is 5c + c(c-1), where c = Layer.comboCount, and it is added to
			// extraScore. For example, c = 3 gives 15 + 6 = 21, doubled to 42 if the climber ended
			// at scrollLimit.
			extraScore += 5 * Layer.comboCount + Layer.comboCount
					* (Layer.comboCount - 1);
			if (layerClimber.position == scrollLimit)
				extraScore *= 2;

			// The score is submitted once per switch to game over. A result of 1 sets newBest,
			// which handleInput() checks when choosing the next screen.
			rank = M.submitScore(score + extraScore);
			if (rank > 0) {
				// A ranked result makes the panel 128 tall so the rank box fits at its bottom
				// edge.
				panelTargetHeight = 128;
				if (rank == 1)
					newBest = true;
			}
			break;
		}

		// Finally, set the new state.
		state = newState;
	}

}
