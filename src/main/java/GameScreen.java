/*
 * Runs the menu side of the game as a Runnable singleton. Its run loop shows the splash logos and
 * loads the music, then ticks about every 100 ms to scroll menus, drift petals, advance story and
 * demo text and step the versus intro, repainting the shared BattleCanvas each tick. paint draws
 * whatever screen screenState names, handleKey remaps device keys to keypad codes and moves
 * between states, and goBack unwinds a state toward the main menu or quits. The loop thread and
 * the paint and key calls share the instance fields; images and fighters are loaded lazily and set
 * to null to force a reload. Music is a static set of MIDI clips switched through one Player, and
 * release stops the loop before dropping the singleton.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;


public class GameScreen implements Runnable {

	/**
	 * Lazily creates the single instance and clears exiting on every call, so a screen fetched
	 * again draws and ticks again; release nulls instance, so the next call builds a fresh object
	 * with default field values.
	 */
	public final static GameScreen getInstance() {
		if (instance == null) instance = new GameScreen();
		instance.exiting = false;
		return instance;
	}

	private GameScreen() {
		// Menu rows sit two small-font lines apart and a scroll moves half of that per tick, so
		// with a 10-pixel font rows are 20 pixels apart and one move takes two 10-pixel ticks.
		menuSpacing = BattleCanvas.smallFont.getHeight() * 2;
	}

	public final void run() {
		// Cleared so the versus screen picks and starts an opponent theme the first time it draws.
		opponentSong = -1;
		try {
			// The splash plays once per process because splashActive is static and is cleared at
			// the end; the quit path in goBack sets it again to show the first logo while closing.
			if (splashActive) {
				splashStep = 0;
				logoImage = loadImage("dbi_colour.png");
				// Centres the current logo vertically; paint reads splashY and splashStep from
				// this thread to draw it.
				splashY = BattleCanvas.instance.getHeight() / 2
						- logoImage.getHeight() / 2;
				BattleCanvas.instance.repaint();
				Thread.sleep(2000);
				splashStep = 1;
				logoImage = loadImage("snk_logo.png");
				splashY = BattleCanvas.instance.getHeight() / 2
						- logoImage.getHeight() / 2;
				BattleCanvas.instance.repaint();
				Thread.sleep(2000);
				splashStep = 2;
				logoImage = loadImage("Splash.png");
				splashY = BattleCanvas.instance.getHeight() / 2
						- logoImage.getHeight() / 2;
				BattleCanvas.instance.repaint();
				Thread.sleep(2000);
				// Step -1 keeps the black background and slides the last logo up one pixel every
				// 50 ms until its top reaches y 0, where the menu screens draw the same image.
				splashStep = -1;
				while (splashY > 0) {
					splashY--;
					BattleCanvas.instance.repaint();
					Thread.sleep(50);
				}
				splashActive = false;
			}
			// soundData must be filled before any playSong call, since playSong indexes it
			// directly.
			loadSounds();
			playSong(0);
			// Main tick: repeats until release or the quit path clears running, and any exception
			// inside a tick is swallowed so the loop keeps going.
			while (running) {
				try {
				if (paused && BattleCanvas.instance.isShown()) {
					paused = false;
				}
				// Nothing advances while the canvas is hidden; timers based on lastActionTime
				// still count wall time during that gap.
				if (!paused && BattleCanvas.instance.isShown()) {
					// release sets exiting after its 500 ms wait, so the thread returns on its
					// next shown tick.
					if (exiting) return;
					long currentTime = System.currentTimeMillis();
					// nextFrameTime is the target start of this tick. When the loop has fallen
					// behind, the target is pulled to now + 1 so it sleeps about 1 ms instead of
					// catching up; each tick then schedules the next frameInterval later. At now
					// 1000 with target 950 the target becomes 1001, the loop sleeps 1 ms and the
					// next target is 1101.
					if (currentTime > nextFrameTime) {
						nextFrameTime = currentTime + 1;
					}
					try {
						if (Thread.currentThread() != null) {
							Thread.sleep(nextFrameTime - currentTime);
						}
					} catch (Throwable T) {
					}
					nextFrameTime += frameInterval;
					// Menu scroll started by moveSelectionUp or moveSelectionDown: each tick
					// shifts every row by scrollStep, and a row that leaves the visible band is
					// moved to the other end of the list so the list wraps around.
					if (scrolling) {
						// Rows move down here. They are visited last to first, so a wrapping last
						// row is placed against row 0 before row 0 has moved this tick; the added
						// menuSpacing / 2 is the step row 0 is about to take. Every other wrapping
						// row sits one spacing above the already moved row after it.
						if (scrollStep > 0) {
							for (int i = menuY.length - 1; i >= 0; i--) {
								int nextY = menuY[i] + scrollStep;
								if (nextY > BattleCanvas.instance.getHeight() && scrollStep >= 0) {
									if (i == menuY.length - 1) {
										menuY[i] = menuY[0]
												+ menuSpacing / 2 - menuSpacing;
									} else {
										menuY[i] = menuY[i + 1] - menuSpacing;
									}
								} else {
									menuY[i] = nextY;
								}
							}
						} else {
							// Rows move up here, mirroring the case above. Rows are visited first
							// to last, and a wrapping row 0 is placed after the last row, which
							// has not moved yet; the menuSpacing / 2 accounts for that pending
							// step.
							for (int i = 0; i < menuY.length; i++) {
								int nextY = menuY[i] + scrollStep;
								// Rows above this edge wrap; it matches the band top used by
								// setMenuItems and drawMenuItems: 3 pixels below the logo, or
								// mid-screen with no logo or on fighter select.
								int menuTop = BattleCanvas.instance.getHeight() / 2;
								if (logoImage != null
										&& screenState != stateChooseFighter) {
									menuTop = logoImage.getHeight() + 3;
								}
								if (nextY < menuTop && scrollStep <= 0) {
									if (i == 0) {
										menuY[i] = menuY[menuY.length - 1]
												- menuSpacing / 2 + menuSpacing;
									} else {
										menuY[i] = menuY[i - 1] + menuSpacing;
									}
								} else {
									menuY[i] = nextY;
								}
							}
						}
					}
					// scrollOffset counts how far the current move has gone, and one full
					// menuSpacing ends it. With spacing 20 and step 10 the scroll stops after two
					// ticks, and handleKey takes keys again.
					scrollOffset += scrollStep;
					if (scrollOffset >= menuSpacing || scrollOffset <= -menuSpacing) {
						scrollOffset = 0;
						scrolling = false;
						scrollStep = 0;
					}
					if (screenState == 1 && fighter != null) {
						fighter.act();
					}
					// Story text screen: when the current stage has no text, the story is skipped
					// and the versus intro for the stage group starts at once; otherwise the text
					// keeps scrolling.
					if (screenState == 10) {
						String storyText = getStoryText();
						if (storyText == null) {
							stopSong();
							screenState = 8;
							introStep = 0;
							lastActionTime = System.currentTimeMillis();
							// The player's character comes from the stage group, and fighter is
							// cleared so the versus screen creates it anew.
							byte playerIdx = BattleCanvas.stageGroup();
							fighter = null;
							BattleCanvas.setPlayerIndex(playerIdx);
						} else {
							scrollDialog();
						}
					} else if (screenState == 8) {
						// Versus intro: introStep advances once per idleDelay (1500 ms). Steps 0
						// and 2 wait until paint has created fighter and sideFighter, and step 1
						// blocks this thread while the centre marker slides 4 pixels every 50 ms
						// until it reaches half the width minus 4.
						if (System.currentTimeMillis() - lastActionTime > idleDelay) {
							if ((introStep == 0 && fighter == null)
									|| (introStep == 2 && sideFighter == null)) {
								Thread.yield();
							} else if (introStep == 1) {
								while (slideX < BattleCanvas.instance.getWidth()
										/ 2 - 4) {
									slideX += 4;
									BattleCanvas.instance.repaint();
									Thread.sleep(50);
								}
								introStep++;
								lastActionTime = System.currentTimeMillis();
							} else {
								introStep++;
								lastActionTime = System.currentTimeMillis();
							}
						}
						if (fighter != null) fighter.act();
						if (sideFighter != null) sideFighter.act();
						// Step 8 hands over to the battle: the menu screens are released and the
						// battle launched, with any exception from the launch ignored.
						if (introStep == 8) {
							BattleCanvas.releaseScreens();
							try {
								BattleCanvas.getInstance().launchBattle();
							} catch (Throwable T) {
							}
						}
					} else if (screenState == 2 && fighter != null) {
						try {
							// After the last hint page the demo switches to the next character,
							// wrapping to index 0 after the last name, and rebuilds it at x 20
							// standing on the 175 baseline. savedWeapon is cleared so page 10
							// cannot hand the previous character's weapon to the new one.
							if (textPage >= fighter.hints.length) {
								textPage = 0;
								dialogText = null;
								int nextIndex = fighter.slot;
								nextIndex++;
								if (nextIndex == BattleCanvas.characterNames.length) {
									nextIndex = 0;
								}
								fighter.release();
								fighter = null;
								savedWeapon = null;
								fighter = Fighter.create(
										BattleCanvas.characterNames[nextIndex],
										true, nextIndex, nextIndex);
								fighter.placeX(20);
								fighter.setY(175 - fighter.frameHeight);
							}
						} catch (Throwable T) {
						}
						advanceText();
						// the temple demo plays one move per hint page
						if (System.currentTimeMillis() - lastActionTime > textDelay
								&& (fighter.action == 0 || fighter.action == 3)) {
							// First pass: pages 0-5, 10 and 11 send their input once textDelay
							// (5000 ms) has passed and the fighter is in action 0 or 3. Pages 2-5
							// clear jumpSpeed first, and pages 2-3 also reset groundY to the 175
							// baseline used at creation.
							switch (textPage) {
								case 0: fighter.onKey(Canvas.KEY_NUM6); break;
								case 1: fighter.onKey(Canvas.KEY_NUM4); break;
								case 2: fighter.jumpSpeed = 0; fighter.groundY = 175 - fighter.frameHeight; fighter.onKey(Canvas.KEY_NUM2); break;
								case 3: fighter.jumpSpeed = 0; fighter.groundY = 175 - fighter.frameHeight; fighter.onKey(Canvas.KEY_NUM3); break;
								case 4: fighter.jumpSpeed = 0; fighter.onKey(Canvas.KEY_NUM1); break;
								case 5: fighter.jumpSpeed = 0; fighter.onKey(Canvas.KEY_NUM8); break;
								// Page 10 gives back the weapon stashed on page 9 before
								// attacking; page 11 sets flip to 2 when the fighter stands right
								// of centre with flip 0, then attacks.
								case 10: if (fighter.weapon == null) fighter.weapon = savedWeapon; fighter.tryAttack(1); break;
								case 11: if (fighter.getX() > BattleCanvas.screenWidth / 2 && fighter.flip == 0) fighter.flip = 2; fighter.tryAttack(2); break;
							}
							lastActionTime = System.currentTimeMillis();
							// Pages 6-9 are not in the first switch, so they get their input in
							// this same tick. Page 8 passes key -127 straight to onKey, and page 9
							// stashes the weapon and takes it away.
							if (fighter.action == 0 || fighter.action == 3) {
								switch (textPage) {
									case 6: fighter.onKey(Canvas.KEY_NUM5); break;
									case 7: fighter.onKey(Canvas.KEY_NUM8); fighter.act(); fighter.onKey(Canvas.KEY_NUM9); break;
									case 8: fighter.onKey(-127); fighter.act(); fighter.onKey(Canvas.KEY_NUM9); break;
									case 9: if (savedWeapon == null) savedWeapon = fighter.weapon; fighter.weapon = null; fighter.onKey(Canvas.KEY_NUM5); break;
								}
							}
						}
						fighter.act();
					} else if (screenState == 9) {
						if (fighter != null) fighter.act();
					} else if (weePetals != null) {
						updatePetals();
					}
					// serviceRepaints waits for the pending paint, so each drawn frame shows this
					// tick's state before the next tick starts changing it.
					BattleCanvas.instance.repaint();
					BattleCanvas.instance.serviceRepaints();
				}
				} catch (Throwable T) {
				}
			}
		} catch (Throwable T) {
		}
	}

	/**
	 * Called each tick on the story screen. Text is drawn at canvas height + offsetY, so lowering
	 * offsetY by 4 scrolls it up. The test reduces to offsetY > -(2 x logo height + textLines x
	 * (font height + 4)): with a 60-pixel logo, 10 lines and a 12-pixel font, scrolling runs until
	 * offsetY passes -280, then key 5 is pressed here to move on.
	 */
	public final void scrollDialog() {
		if (dialogText != null) {
			if (logoImage == null) {
				logoImage = loadImage("Splash.png");
			}
			if ((offsetY
					+ BattleCanvas.instance.getHeight()
					+ logoImage.getHeight() + textLines * (BattleCanvas.smallFont.getHeight() + 4)) > BattleCanvas.instance.getHeight()
					- logoImage.getHeight()) {
				offsetY -= 4;
				lastCharTime = System.currentTimeMillis();
			} else {
				handleKey(Canvas.KEY_NUM5);
			}
		}
	}

	/**
	 * Typewriter for the temple hints. charCount is how many characters of the current page
	 * drawPortrait shows; it grows by one per call once charDelay (0) ms have passed, so one
	 * character per tick. A full page turns only after textDelay and while the fighter is in
	 * action 0 or 3, which keeps text and demo move in step; once textPage passes the last page,
	 * the run loop resets it and changes character.
	 */
	public final void advanceText() {
		try {
			if (fighter == null) return;
			if (dialogText == null) {
				dialogText = fighter.hints[textPage];
			} else {
				if (charCount == fighter.hints[textPage].length()) {
					if (System.currentTimeMillis() - lastActionTime > textDelay
							&& (fighter.action == 0 || fighter.action == 3)) {
						charCount = 0;
						textPage++;
					}
					dialogText = fighter.hints[textPage];
				} else if (System.currentTimeMillis() - lastCharTime > charDelay) {
					charCount++;
					lastCharTime = System.currentTimeMillis();
				}
			}
		} catch (Throwable T) {
		}
	}

	/**
	 * Draws the splash while splashActive is set, with white behind the first logo and black
	 * behind the others, then the current screen. An exception during a draw is swallowed, which
	 * can leave that frame partly drawn.
	 */
	public final void paint(Graphics g) {
		try {
			if (splashActive) {
				if (splashStep == 0) {
					g.setColor(0xffffff);
				} else {
					g.setColor(0x000000);
				}
				g.fillRect(0, 0, BattleCanvas.instance.getWidth(),
						BattleCanvas.instance.getHeight());
				if (logoImage != null) {
					g.drawImage(logoImage,
							BattleCanvas.instance.getWidth() / 2 - logoImage.getWidth() / 2,
							splashY, Graphics.TOP | Graphics.LEFT);
				}
				return;
			}
			if (exiting) return;
			drawScreen(g);
		} catch (Throwable T) {
		}
	}

	/**
	 * Clears to black, then dispatches on screenState; values with no case, such as 3 and 14,
	 * leave only the black screen.
	 */
	public final void drawScreen(Graphics g) {
		g.setColor(0x000000);
		g.fillRect(0, 0, BattleCanvas.instance.getWidth(),
				BattleCanvas.instance.getHeight());
		switch (screenState) {
			case 0:  drawMainMenu(g); break;
			case 1:  drawChooseFighter(g); break;
			case 2:  drawPortrait(g); break;
			case 4:  drawModeMenu(g); break;
			case 5:  drawOptions(g); break;
			case 6:  drawAbout(g); break;
			case 7:  drawCredits(g); break;
			case 8:  drawVersusPick(g); break;
			case 9:  drawScore(g); break;
			case 10: drawStoryText(g); break;
			case 11: drawEraseConfirm(g); break;
			case 12: drawNameEntry(g); break;
			case 13: drawQuitConfirm(g); break;
			case 15: drawScoreList(g, BattleCanvas.rankScores, BattleCanvas.rankNames, "STORY MODE"); break;
			case 16: drawScoreList(g, BattleCanvas.rankScoresAlt, BattleCanvas.rankNamesAlt, "SURVIVAL MODE"); break;
			case 17: drawInstructions(g); break;
		}
	}

	/**
	 * Three-letter name entry after a high score: the current letter is drawn large in the middle,
	 * its neighbours small on either side, and the name so far below.
	 */
	private final void drawNameEntry(Graphics g) {
		drawPetals(g);
		if (logoImage == null) {
			logoImage = loadImage("Splash.png");
		}
		g.drawImage(logoImage,
				BattleCanvas.instance.getWidth() / 2 - logoImage.getWidth() / 2,
				0, Graphics.TOP | Graphics.LEFT);
		BattleCanvas.drawMediumOutlined(g, "Enter Name",
				BattleCanvas.instance.getWidth() / 2
						- BattleCanvas.mediumFont.stringWidth("Enter Name") / 2,
				logoImage.getHeight() + 5);
		// Neighbours wrap round the 27-entry ring A to Z then '<'. At index 0 the ring shows '<',
		// A, B, and at the last index, '<' itself, it shows Z, '<', A.
		char[] slice = new char[3];
		if (letterIndex == 0) {
			slice[0] = '<'; slice[1] = 'A'; slice[2] = 'B';
		} else if (letterIndex == letters.length - 1) {
			slice[0] = 'Z'; slice[1] = '<'; slice[2] = 'A';
		} else {
			slice[0] = letters[letterIndex - 1];
			slice[1] = letters[letterIndex];
			slice[2] = letters[letterIndex + 1];
		}
		BattleCanvas.drawWrappedText(g, 2, 0, slice[0] + "",
				BattleCanvas.instance.getWidth() / 2
						- BattleCanvas.smallFont.stringWidth(slice[0] + "") / 2 - 10,
				logoImage.getHeight() + 25, true);
		BattleCanvas.drawMediumOutlined(g, slice[1] + "",
				BattleCanvas.instance.getWidth() / 2
						- BattleCanvas.mediumFont.stringWidth(slice[1] + "") / 2,
				logoImage.getHeight() + 20);
		BattleCanvas.drawWrappedText(g, 2, 0, slice[2] + "",
				BattleCanvas.instance.getWidth() / 2
						- BattleCanvas.smallFont.stringWidth(slice[2] + "") / 2 + 10,
				logoImage.getHeight() + 25, true);
		BattleCanvas.drawWrappedText(g, 2, 0,
				enteredName,
				BattleCanvas.instance.getWidth() / 2
						- BattleCanvas.mediumFont.stringWidth(enteredName) / 2,
				logoImage.getHeight() + 45, true);
	}

	/**
	 * Before the opening is shown, the splash heads the screen and the text is clipped below it.
	 * Afterwards the stage group's fighter and its name take its place and the clip starts below
	 * the sprite. The value returned by drawWrappedText is kept in textLines for scrollDialog's
	 * end test.
	 */
	private final void drawStoryText(Graphics g) {
		try {
			// Only stage 0 and stages past 28 load the splash here.
			if ((BattleCanvas.stage == 0 || BattleCanvas.stage > 28) && logoImage == null) {
				logoImage = loadImage("Splash.png");
				splashY = 0;
			}
			if (!BattleCanvas.openingShown) {
				g.drawImage(logoImage,
						BattleCanvas.instance.getWidth() / 2 - logoImage.getWidth() / 2,
						0, Graphics.TOP | Graphics.LEFT);
				g.setClip(0, logoImage.getHeight(),
						BattleCanvas.instance.getWidth(),
						BattleCanvas.instance.getHeight()
								- logoImage.getHeight());
			} else {
				// A fighter left over from another character is dropped, so loadFighter builds the
				// one for the current stage group.
				if (fighter != null && fighter.slot != BattleCanvas.stageGroup()) {
					fighter = null;
				}
				fighter = loadFighter(fighter, BattleCanvas.hasMoreStages(),
						g, 0, 0, BattleCanvas.stageGroup());
				if (fighter != null) {
					BattleCanvas.drawMediumOutlined(g, fighter.name.toUpperCase(),
							fighter.frameWidth, 8);
					fighter.setState((byte) 0);
					fighter.decide();
				}
				g.setClip(0, fighter.frameHeight + 5,
						BattleCanvas.instance.getWidth(),
						BattleCanvas.instance.getHeight()
								- (fighter.frameHeight + 5));
			}
			if (dialogText == null) {
				dialogText = getStoryText();
			}
			textLines = BattleCanvas.drawWrappedText(g, 5,
					0, dialogText, 2,
					BattleCanvas.instance.getHeight() + offsetY, true);
		} catch (Throwable T) {
		}
	}

	/**
	 * Returns the scripted text for stages that have one and null for all others. Stage 0 has two
	 * texts: the opening before openingShown is set and a second one after. A null result sends
	 * the run loop and handleKey straight to the versus intro.
	 */
	private final String getStoryText() {
		String text = null;
		switch (BattleCanvas.stage) {
			case 0:
				if (BattleCanvas.openingShown) {
					text = "I feel the darkness approaching. Time is short, I must prepare myself in battle against those who deem themselves worthy to fight beside me. Bring on the challengers!";
				} else {
					text = "A new evil is sweeping across the land. From east to west a dark shadow moves silently \t to torment the souls of the Samurai. Again they must rise up to challenge this evil and face their ultimate battle. The battle against the evil within. \t \tFor a Samurai fears not death.\tStruggles to triumph over evil.\tAnd lives for one purpose...\t\tTo destroy all enemies. ";
				}
				break;
			case 7: text = "I am victorious! Yet, even now, I sense such great evil residing hidden beneath my beauty! Now is the time to search within. Victory is assured!"; break;
			case 8: text = "The spread of evil continues across this land, but the just are gaining ground. I frighten you? Looks can be deceiving my friend. I fight for justice and I will triumph!\t\tGEN-AN HAS NOW BEEN UNLOCKED IN SURVIVAL MODE"; break;
			case 11: text = "What pain is this I feel rising up inside my very soul? I am shrouded in death. Magic, come take my side and fight this inner bitterness. To battle!"; break;
			case 12: text = "The tide is turning! The united strength of the Samurai finds evil unable to resist our power! I must now polish my blade and enter battle. En guard!\t\tCHARLOTTE HAS NOW BEEN UNLOCKED IN SURVIVAL MODE"; break;
			case 15: text = "Anger and hatred fills my being yet I must continue. My darkened soul shall find peace through the speed and strength of my sword!"; break;
			case 16: text = "I have defeated the evil within by becoming one with it. Now I shall turn the full force of my power against the remaining darkness in this land... and I shall overcome!"; break;
			case 19: text = "Evil is no match for good! The mountain gods are strong. They will strengthen me as I wipe the shadow of death from this land. Let's go!"; break;
			case 22: text = "The afterlife is no place for me! I will rise up against my dark soul and defeat it. Let us see who is greater, good or evil..."; break;
			case 25: text = "The evil has been cleansed from my soul, now I will face those warriors that still remain in the shadows. Victory is at hand! This hour is ours!"; break;
			case 28: text = "The power of good has overcome! Exhausted from the demands of battle the Samurai return to their homes. Yet, even as they rest in the glow of victory, new enemies are rising up from the deep. An unspeakable plot of willful destruction is created and once more the shadow of darkness arises from the east.\tThe Samurai will not rest long in their victory..."; break;
			case 3: text = "Finally I have earned the right to face the evil that grows within my heart. The toughest battle of my life awaits. I must face the powers that come from the deep. Now I am ready!"; break;
			case 4: text = "The shadow of death is close at hand but I sense the mountain gods watch over me. My beauty and my skills shall bring me victory. Success is already mine!\t\tNAKORURU HAS NOW BEEN UNLOCKED IN SURVIVAL MODE"; break;
		}
		return text;
	}

	/**
	 * Shown after NEW GAME. With menuSelection left at 1 by the caller, the highlighted middle row
	 * starts on NO.
	 */
	private final void drawEraseConfirm(Graphics g) {
		BattleCanvas.drawWrappedText(g, 2, 0,
				"Are you sure you want to erase the last story?",
				2, 10, true);
		if (menuDirty) {
			String[] opts = { "YES", "NO", "YES", "NO", "YES", "NO" };
			setMenuItems(opts, false);
			menuDirty = false;
		}
		drawMenuItems(g);
	}

	private final void drawQuitConfirm(Graphics g) {
		BattleCanvas.drawWrappedText(g, 2, 0,
				"Are you sure you want to quit?",
				2, 10, true);
		if (menuDirty) {
			String[] opts = { "YES", "NO", "YES", "NO", "YES", "NO" };
			setMenuItems(opts, false);
			menuDirty = false;
		}
		drawMenuItems(g);
	}

	/**
	 * Temple screen: a backdrop under a header band 7 pixels plus three small-font lines tall, the
	 * revealed part of the current hint in that band, the demo fighter, and its name at the bottom
	 * in the character's outline colour.
	 */
	public final void drawPortrait(Graphics g) {
		if (logoImage == null) {
			logoImage = DuelScreen.loadBackdropImage(0);
		}
		g.drawImage(logoImage, (BattleCanvas.instance.getWidth()
				- logoImage.getWidth()) / 2,
				7 + BattleCanvas.smallFont.getHeight() * 3, Graphics.TOP | Graphics.LEFT);
		int hdrHeight = 7 + BattleCanvas.smallFont.getHeight() * 3;
		g.setColor(BattleCanvas.highlightColors[0]);
		g.fillRect(0, 0, BattleCanvas.instance.getWidth(), hdrHeight);
		fighter = loadDemoFighter(g, fighter);
		if (dialogText != null) {
			// Shows only the first charCount characters, as counted by advanceText.
			String revealed = dialogText.substring(0, charCount);
			BattleCanvas.drawWrappedText(g, 2, 0,
					revealed, 4, 5, true);
		}
		if (fighter != null) {
			g.setColor(BattleCanvas.outlineColors[fighter.slot]);
			BattleCanvas.drawText(g, fighter.name.toUpperCase(),
					BattleCanvas.instance.getWidth() / 2
							- BattleCanvas.smallFont.stringWidth(fighter.name) / 2,
					BattleCanvas.instance.getHeight() - BattleCanvas.smallFont.getHeight(),
					BattleCanvas.outlineColors[fighter.slot]);
		}
	}

	/**
	 * Versus screen, built up by introStep. Step 0 draws the player's fighter top left with its
	 * name; 1 adds the sliding marker; 2-6 add the opponent bottom right. From step 5 the player's
	 * quote replaces its name, from step 6 the opponent's quote replaces its name, and steps 7-8
	 * make the background flash.
	 */
	public final void drawVersusPick(Graphics g) {
		if (!flashing) {
			g.setColor(0x000000);
		} else {
			// Nothing here clears flashing, so once set the background alternates on each paint;
			// flashColor starts as neither black nor white, so the first flash is white.
			flashColor = flashColor == 0xffffff ? 0x000000 : 0xffffff;
			g.setColor(flashColor);
		}
		g.fillRect(0, 0, BattleCanvas.instance.getWidth(),
				BattleCanvas.instance.getHeight());
		System.gc();
		// Opponent quote 1 is used for a mirror match, otherwise quote 0.
		int hintIndex = 0;
		boolean mirrored = true;
		boolean hasNext = true;
		if (!BattleCanvas.hasMoreStages()) {
			hasNext = false;
		}
		if (BattleCanvas.playerIndex == BattleCanvas.opponentIndex) {
			hintIndex = 1;
		}
		// The opponent's flip argument follows shouldRetryPick, and the player's follows
		// hasMoreStages.
		if (!BattleCanvas.shouldRetryPick()) {
			mirrored = false;
		}
		// later stages fall through to also draw the earlier elements
		switch (introStep) {
			case 7:
			case 8:
				flashing = true;
			case 6:
			case 5:
			case 4:
			case 3:
			case 2:
				sideFighter = loadFighter(sideFighter, mirrored, g,
						BattleCanvas.instance.getWidth() - 76,
						BattleCanvas.instance.getHeight() - 80,
						BattleCanvas.opponentIndex);
				if (sideFighter == null) return;
				sideFighter.flip = 2;
				if (introStep > 5) {
					// The quote is raised one baseline per entry in quotes. The per-slot offset
					// adds 8, 25, 3 or 13 pixels to the text width for slots 0-3, and other slots
					// add nothing.
					int hintH = sideFighter.quotes.length * BattleCanvas.smallFont.getBaselinePosition();
					int offset = 0;
					switch (sideFighter.slot) {
						case 0: offset = 8; break;
						case 1: offset = 25; break;
						case 2: offset = 3; break;
						case 3: offset = 13; break;
					}
					BattleCanvas.drawCenteredText(g, sideFighter.quotes[hintIndex],
							2,
							BattleCanvas.instance.getHeight() - hintH,
							BattleCanvas.instance.getWidth()
									- sideFighter.frameWidth - 10 + offset);
				} else {
					BattleCanvas.drawMediumOutlined(g, sideFighter.name.toUpperCase(),
							2, BattleCanvas.instance.getHeight()
							- sideFighter.frameHeight - 5);
				}
				// The theme is chosen and started only while opponentSong is -1; the four names
				// map to songs 2 to 5.
				if (-1 == opponentSong) {
					if (sideFighter.name.equals("Haohmaru")) {
						opponentSong = 2;
					} else if (sideFighter.name.equals("Charlotte")) {
						opponentSong = 3;
					} else if (sideFighter.name.equals("Gen-An")) {
						opponentSong = 4;
					} else if (sideFighter.name.equals("Nakoruru")) {
						opponentSong = 5;
					}
					playSong(opponentSong);
				}
			case 1:
				BattleCanvas.drawOutlinedText(g, "V", slideX,
						BattleCanvas.instance.getHeight() / 2
								- BattleCanvas.largeFont.getHeight() / 2,
						0xff9f37, 0x000000);
			case 0: {
				fighter = loadFighter(fighter, hasNext, g, 0, 0, BattleCanvas.playerIndex);
				if (fighter == null) return;
				int offset = 0;
				switch (fighter.slot) {
					case 0: offset = 8; break;
					case 1: offset = 25; break;
					case 2: offset = 3; break;
					case 3: offset = 13; break;
				}
				if (introStep > 4) {
					BattleCanvas.drawCenteredText(g, fighter.quotes[0], fighter.frameWidth - offset, 8,
							BattleCanvas.instance.getWidth() - fighter.frameWidth + offset);
				} else {
					BattleCanvas.drawMediumOutlined(g, fighter.name.toUpperCase(), fighter.frameWidth, 8);
				}
				break;
			}
		}
	}

	/**
	 * Survival fighter select. The icon sheet holds iconCount equal tiles in a row, and four slots
	 * show tiles 0, 3, 1 and 2 from left to right. Slots 1-3 unlock when the stage passes 3, 7 and
	 * 11 or the game is complete, and show tile 4 while locked; slots 1 and 2 sit 10 pixels
	 * higher.
	 */
	public final void drawChooseFighter(Graphics g) {
		if (!iconsLoaded) {
			// logoImage holds the icon sheet while this screen is up; iconsLoaded stops a reload
			// on every paint and is cleared when the screen is left.
			logoImage = loadImage("Icons.png");
			iconsLoaded = true;
		}
		if (menuDirty) {
			String[] opts = { "BACK", "CHOOSE FIGHTER", "BACK", "CHOOSE FIGHTER" };
			setMenuItems(opts, false);
			menuDirty = false;
		}
		drawMenuItems(g);
		int iconW = logoImage.getWidth() / BattleCanvas.iconCount;
		// Gap between slots: the screen width modulo four icon widths, split five ways. On a
		// 176-pixel screen with 40-pixel icons, 176 % 160 = 16 and 16 / 5 = 3, so slots start at x
		// 3, 46, 89 and 132.
		int spacing = BattleCanvas.screenWidth % (iconW * 4) / 5;
		int xPos = 0 + spacing;
		drawTiledImage(g, logoImage, iconW, logoImage.getHeight(),
				iconW * 0, 0, xPos,
				BattleCanvas.instance.getHeight() / 3
						- logoImage.getHeight() / 2 - 11, 0);
		xPos += iconW + spacing;
		// locked fighters show the fifth icon
		if (BattleCanvas.stage > 3 || BattleCanvas.gameComplete) {
			drawTiledImage(g, logoImage, iconW, logoImage.getHeight(),
					iconW * 3, 0, xPos,
					BattleCanvas.instance.getHeight() / 3
							- logoImage.getHeight() / 2 - 21, 0);
			xPos += iconW + spacing;
		} else {
			drawTiledImage(g, logoImage, iconW, logoImage.getHeight(),
					iconW * 4, 0, xPos,
					BattleCanvas.instance.getHeight() / 3
							- logoImage.getHeight() / 2 - 21, 0);
			xPos += iconW + spacing;
		}
		if (BattleCanvas.stage > 7 || BattleCanvas.gameComplete) {
			drawTiledImage(g, logoImage, iconW, logoImage.getHeight(),
					iconW * 1, 0, xPos,
					BattleCanvas.instance.getHeight() / 3
							- logoImage.getHeight() / 2 - 21, 0);
			xPos += iconW + spacing;
		} else {
			drawTiledImage(g, logoImage, iconW, logoImage.getHeight(),
					iconW * 4, 0, xPos,
					BattleCanvas.instance.getHeight() / 3
							- logoImage.getHeight() / 2 - 21, 0);
			xPos += iconW + spacing;
		}
		if (BattleCanvas.stage > 11 || BattleCanvas.gameComplete) {
			drawTiledImage(g, logoImage, iconW, logoImage.getHeight(),
					iconW * 2, 0, xPos,
					BattleCanvas.instance.getHeight() / 3
							- logoImage.getHeight() / 2 - 11, 0);
		} else {
			drawTiledImage(g, logoImage, iconW, logoImage.getHeight(),
					iconW * 4, 0, xPos,
					BattleCanvas.instance.getHeight() / 3
							- logoImage.getHeight() / 2 - 11, 0);
		}
		String name = BattleCanvas.characterNames[chooseIndex].toUpperCase();
		BattleCanvas.drawLines(g, 0, name,
				BattleCanvas.instance.getWidth() / 2
						- BattleCanvas.mediumFont.stringWidth(BattleCanvas.characterNames[chooseIndex]) / 2,
				0, BattleCanvas.outlineColors[chooseIndex]);
		int totalW = iconW * (BattleCanvas.iconCount - 1) / 2;
		drawSelector(g, BattleCanvas.instance.getWidth() / 2 - totalW, iconW,
				logoImage.getHeight());
	}

	/**
	 * Frames the slot at chooseIndex using the same gap formula as drawChooseFighter, so it lands
	 * on the icon, raised 10 pixels for slots 1 and 2 like those icons. Five offset rectangles
	 * give a border about three pixels thick; in the example above slot 2 is framed at x 89.
	 */
	public final void drawSelector(Graphics g, int x, int width, int height) {
		int spacing = BattleCanvas.screenWidth % (width * 4) / 5;
		int selX = spacing + chooseIndex * (width + spacing);
		int selY = BattleCanvas.instance.getHeight() / 3
				- logoImage.getHeight() / 2 - 11;
		if (chooseIndex == 1 || chooseIndex == 2) {
			selY = BattleCanvas.instance.getHeight() / 3
					- logoImage.getHeight() / 2 - 21;
		}
		g.setColor(0xff9a09);
		g.drawRect(selX - 1, selY, width, height);
		g.drawRect(selX + 1, selY, width, height);
		g.drawRect(selX, selY - 1, width, height);
		g.drawRect(selX, selY + 1, width, height);
		g.drawRect(selX, selY, width, height);
	}

	/**
	 * High score mode picker (state 4), reached from HIGH SCORE; its first two choices open the
	 * story and survival rank tables.
	 */
	public final void drawModeMenu(Graphics g) {
		if (logoImage == null) {
			logoImage = loadImage("Splash.png");
		}
		if (menuDirty) {
			String[] opts = { "STORY MODE", "SURVIVAL MODE", "BACK", "STORY MODE", "SURVIVAL MODE", "BACK" };
			setMenuItems(opts, false);
			menuDirty = false;
		}
		menuDirty = false;
		if (logoImage != null) {
			g.drawImage(logoImage,
					BattleCanvas.instance.getWidth() / 2
							- logoImage.getWidth() / 2,
					0, Graphics.TOP | Graphics.LEFT);
		}
		drawMenuItems(g);
	}

	/**
	 * Lists each rank as name and score, one small-font line apart below the title; names needs at
	 * least as many entries as scores.
	 */
	public final void drawScoreList(Graphics g, int[] scores, String[] names, String title) {
		drawPetals(g);
		BattleCanvas.drawLargeOutlined(g, title,
				BattleCanvas.instance.getWidth() / 2
						- BattleCanvas.mediumFont.stringWidth(title) / 2, 0, 0xff9f37, 0xff0000);
		int yPos = BattleCanvas.mediumFont.getHeight() + 10;
		for (int i = 0; i < scores.length; i++) {
			String entry = names[i] + " " + scores[i];
			BattleCanvas.drawWrappedText(g, 2, 0, entry,
					BattleCanvas.instance.getWidth() / 2
							- BattleCanvas.smallFont.stringWidth(entry) / 2,
					i * BattleCanvas.smallFont.getHeight() + yPos, true);
		}
	}

	/**
	 * Text scrolls by scrollPos, stepped by keys 2 and 8 in handleKey. scrollMax is taken from
	 * drawWrappedText's result only while scrollPos is 0, so the limit comes from the unscrolled
	 * layout. firstFrame is true only on the first paint after the screen is entered.
	 */
	public final void drawAbout(Graphics g) {
		drawPetals(g);
		BattleCanvas.drawLargeOutlined(g, "ABOUT",
				BattleCanvas.instance.getWidth() / 2
						- BattleCanvas.mediumFont.stringWidth("ABOUT") / 2,
				0, 0xff9f37, 0xff0000);
		int contentY = BattleCanvas.mediumFont.getHeight() + 10;
		g.setClip(0, contentY, BattleCanvas.instance.getWidth(),
				BattleCanvas.instance.getHeight() - contentY);
		int totalHeight = BattleCanvas.drawWrappedText(g, 2, scrollPos,
				"Samurai ShodownTM, is a trademark of Brightmark Corp. All rights reserved.\tPublished and Developed by Northgate Studio Ltd\tSupport contact support@northgate.example \t0.0.4",
				2, contentY, firstFrame);
		firstFrame = false;
		if (scrollPos == 0) {
			int scrollableHeight = totalHeight - 7;
			if (scrollableHeight > 0) {
				scrollMax = scrollableHeight;
			}
		}
	}

	/**
	 * Same scrolling scheme as drawAbout, without the petals.
	 */
	public final void drawInstructions(Graphics g) {
		BattleCanvas.drawLargeOutlined(g, "INSTRUCTIONS",
				BattleCanvas.instance.getWidth() / 2
						- BattleCanvas.mediumFont.stringWidth("INSTRUCTIONS") / 2,
				0, 0xff9f37, 0xff0000);
		int contentY = BattleCanvas.mediumFont.getHeight() + 10;
		g.setClip(0, contentY, BattleCanvas.instance.getWidth(),
				BattleCanvas.instance.getHeight() - contentY);
		int totalHeight = BattleCanvas.drawWrappedText(g, 2, scrollPos,
				"To navigate the menus, press 2 to go up, press 8 to go down, press 5 to select.\tProgress in Story Mode to unlock characters in Survival Mode. Press # to pause the game.\t\tPOWER BAR\t------------\tThe power bar fills up with each successful strike on your opponent. Once full it flashes. During this state a special move will do double the damage.\t\tWEAPON\t------\tWhen a fighter loses their weapon it will flash on screen with text saying P1 or CPU depending on who dropped it.\t\tSPECIAL MOVES\t-------------\t\tHaohmaru\t Press 4,5 then 4 to use the crescent moon slash.\t Press 8,9,6 then 6 to use the hurricane.\t\tNakoruru\tPress 2,5 then 6 to do the high jump attack.\tPress 6,9 then 6 to do the low jump attack.\t\tGen-An\t Press 5,4 then 4 to do the buzz saw.\tPress 5,4 then 6 to use the poison cloud.\t\t Charlotte\tPress 5,8,8 then 5 to activate the power graduation.\tPress 8,5 then 4 to activate the splash font.  ",
				2, contentY, firstFrame);
		firstFrame = false;
		if (scrollPos == 0) {
			int scrollableHeight = totalHeight - 7;
			if (scrollableHeight > 0) {
				scrollMax = scrollableHeight;
			}
		}
	}

	/**
	 * Same scrolling scheme as drawAbout.
	 */
	public final void drawCredits(Graphics g) {
		drawPetals(g);
		BattleCanvas.drawLargeOutlined(g, "CREDITS",
				BattleCanvas.instance.getWidth() / 2
						- BattleCanvas.mediumFont.stringWidth("CREDITS") / 2,
				0, 0xff9f37, 0xff0000);
		int contentY = BattleCanvas.mediumFont.getHeight() + 10;
		g.setClip(0, contentY, BattleCanvas.instance.getWidth(),
				BattleCanvas.instance.getHeight() - contentY);
		int totalHeight = BattleCanvas.drawWrappedText(g, 2, scrollPos,
				"CREDITS \t\tProduction\tAlan Brook\t\tDesign\tCarl Dune\t\tProgrammer\tEvan Frost\t\tArtist\tGlen Hart\tIan Jory\t\tSound\tKurt Lane ",
				2, contentY, firstFrame);
		firstFrame = false;
		if (scrollPos == 0) {
			int scrollableHeight = totalHeight - 7;
			if (scrollableHeight > 0) {
				scrollMax = scrollableHeight;
			}
		}
	}

	/**
	 * Score screen between fights (state 9): the player's fighter at the top right, a quote chosen
	 * by outcome, then BattleCanvas.bonus and a total taken from the survival or story score.
	 */
	public final void drawScore(Graphics g) {
		boolean hasMoreStages = true;
		if (!BattleCanvas.hasMoreStages()) hasMoreStages = false;
		fighter = loadFighter(fighter, hasMoreStages, g,
				BattleCanvas.instance.getWidth() - 76, 5,
				BattleCanvas.playerIndex);
		String score = "";
		if (fighter != null) {
			// Quote 3 is used for a mirror match, quote 4 for stages 19, 22, 25 and any stage past
			// 28, and quote 2 otherwise; at stage 12 against another character, quote 2 is shown.
			if (BattleCanvas.playerIndex == BattleCanvas.opponentIndex) {
				score = fighter.quotes[3];
			} else if (BattleCanvas.stage != 19 && BattleCanvas.stage != 22
					&& BattleCanvas.stage != 25 && BattleCanvas.stage <= 28) {
				score = fighter.quotes[2];
			} else {
				score = fighter.quotes[4];
			}
			BattleCanvas.drawCenteredText(g, score,
					2, 0,
					BattleCanvas.instance.getWidth()
							- fighter.frameWidth - 4);
		}
		score = "SCORE: " + BattleCanvas.bonus;
		BattleCanvas.drawMediumOutlined(g, score,
				(BattleCanvas.instance.getWidth()
						- BattleCanvas.mediumFont.stringWidth(score)) / 2,
				BattleCanvas.instance.getHeight() / 2
						+ BattleCanvas.mediumFont.getHeight());
		int totalScore = BattleCanvas.score;
		if (BattleCanvas.survivalMode) {
			totalScore = BattleCanvas.survivalScore;
		}
		score = "TOTAL: " + totalScore;
		BattleCanvas.drawMediumOutlined(g, score,
				(BattleCanvas.instance.getWidth()
						- BattleCanvas.mediumFont.stringWidth(score)) / 2,
				BattleCanvas.instance.getHeight() / 2
						+ BattleCanvas.mediumFont.getHeight() * 2);
	}

	/**
	 * Creates the sprite only when none is passed in, recording charIndex in fighterIndex, then
	 * places and draws it on every call. Callers keep the returned sprite, so it is built once per
	 * screen. The clip is reset to the full canvas afterwards, so a clip set before the call does
	 * not survive it.
	 */
	public final Fighter loadFighter(Fighter sprite, boolean flip, Graphics g,
			int x, int y, byte charIndex) {
		if (sprite == null) {
			fighterIndex = charIndex;
			sprite = Fighter.create(BattleCanvas.characterNames[fighterIndex],
					flip, charIndex, charIndex);
			sprite.setFrame(0);
		}
		if (sprite != null) {
			sprite.placeX(x);
			sprite.setY(y);
			sprite.drawAt(g);
		}
		g.setClip(0, 0, BattleCanvas.instance.getWidth(),
				BattleCanvas.instance.getHeight());
		return sprite;
	}

	/**
	 * Temple variant: rebuilds the fighter whenever menuSelection names a different character than
	 * fighterIndex, standing at x 50 on the 175 baseline, sends it confirmKey and starts its hint
	 * text. Unlike loadFighter it never repositions an existing sprite, so the demo moves made by
	 * the run loop stay visible.
	 */
	public final Fighter loadDemoFighter(Graphics g, Fighter sprite) {
		if (sprite == null || fighterIndex != menuSelection) {
			fighterIndex = menuSelection;
			sprite = Fighter.create(BattleCanvas.characterNames[fighterIndex],
					true, fighterIndex, fighterIndex);
			sprite.placeX(50);
			sprite.setY(175 - sprite.frameHeight);
			sprite.onKey(confirmKey);
			lastActionTime = System.currentTimeMillis();
			advanceText();
		}
		if (sprite != null) sprite.drawAt(g);
		g.setClip(0, 0, BattleCanvas.instance.getWidth(),
				BattleCanvas.instance.getHeight());
		return sprite;
	}

	/**
	 * Draws one tile of a sprite sheet: clipping to the destination rectangle and drawing the
	 * whole image shifted by destination minus source leaves only the wanted tile visible. Tile 2
	 * of a 40-pixel sheet (srcX 80) drawn at x 89 places the image at x 9. The clip is reset to
	 * the full canvas afterwards.
	 */
	public final void drawTiledImage(Graphics g, Image image, int width,
			int height, int srcX, int srcY, int dstX, int dstY,
			int transform) {
		int dx = dstX - srcX;
		int dy = dstY - srcY;
		g.setClip(dstX, dstY, width, height);
		g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(),
				transform, dx, dy, Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, BattleCanvas.instance.getWidth(),
				BattleCanvas.instance.getHeight());
	}

	/**
	 * Per-tick petal drift: each visible petal falls by petalFall and flips the sign of its sway,
	 * so x swings back and forth by 2. Its frame steps through 0-4 for small petals and 0-2 for
	 * big ones. A petal below the canvas is rerolled, and petals at x -50 are skipped, so they are
	 * not rerolled here.
	 */
	public final void updatePetals() {
		try {
			for (int i = 0; i < petalY.length; i++) {
				if (petalX[i] != -50) {
					if (petalBig[i]) {
						petalY[i] = petalY[i] + petalFall[i];
					} else {
						petalY[i] = petalY[i] + petalFall[i];
					}
					if (petalY[i] > BattleCanvas.instance.getHeight()) {
						resetPetal(i);
					}
					if (petalSway[i] > 0) {
						petalSway[i] = -petalSway[i];
					} else {
						petalSway[i] = petalSway[i] * -1;
					}
					petalX[i] = petalX[i] + petalSway[i];
					int frameCount = petalFrame[i];
					if (!petalBig[i]) {
						if (frameCount >= 4) {
							petalFrame[i] = 0;
						} else {
							petalFrame[i] = petalFrame[i] + 1;
						}
					} else if (frameCount >= 2) {
						petalFrame[i] = 0;
					} else {
						petalFrame[i] = petalFrame[i] + 1;
					}
				}
			}
		} catch (Throwable T) {
		}
	}

	/**
	 * Rerolls one petal as small (fall 3, 4 or 5) or big (fall 5, 7 or 9), and restarts it at the
	 * top with sway 2 and a start frame of 0, 1 or 2. For both speed and frame, rolls below 40
	 * give the first value, about 40-60 the middle one and higher rolls the last.
	 */
	public final void resetPetal(int i) {
		if (BattleCanvas.randomPercent() > 50) {
			petalImages[i] = weePetals;
			petalSway[i] = 2;
			petalBig[i] = false;
			int roll = BattleCanvas.randomPercent();
			if (roll < 40) {
				petalFall[i] = 3;
			} else if (roll < 60) {
				petalFall[i] = 4;
			} else {
				petalFall[i] = 5;
			}
		} else {
			petalImages[i] = bigPetals;
			petalSway[i] = 2;
			petalBig[i] = true;
			int roll = BattleCanvas.randomPercent();
			if (roll < 40) {
				petalFall[i] = 5;
			} else if (roll < 60) {
				petalFall[i] = 7;
			} else {
				petalFall[i] = 9;
			}
		}
		petalY[i] = 0;
		// some petals stay hidden
		if (BattleCanvas.randomPercent() > 60) {
			petalX[i] = -50;
		} else {
			// Visible petals start at a random point across the width; a roll of 50 on a 176-pixel
			// canvas gives x 88.
			petalX[i] = BattleCanvas.instance.getWidth()
					* BattleCanvas.randomPercent() / 100;
		}
		int animRoll = BattleCanvas.randomPercent();
		if (animRoll < 40) {
			petalFrame[i] = 0;
		} else if (animRoll >= 40 && animRoll <= 60) {
			petalFrame[i] = 1;
		} else {
			petalFrame[i] = 2;
		}
	}

	/**
	 * Before a story is started the menu has seven entries; afterwards NEW GAME and CONTINUE STORY
	 * take the place of STORY. The list is rebuilt only when menuDirty is set, which most state
	 * changes do.
	 */
	public final void drawMainMenu(Graphics g) {
		drawPetals(g);
		if (logoImage == null) {
			logoImage = loadImage("Splash.png");
		}
		if (menuDirty) {
			String[] items;
			if (!BattleCanvas.storyStarted) {
				items = new String[] { "STORY", "SURVIVAL", "HIGH SCORE", "OPTIONS", "INSTRUCTIONS", "THE TEMPLE", "EXIT" };
			} else {
				items = new String[] { "NEW GAME", "CONTINUE STORY", "SURVIVAL", "HIGH SCORE", "OPTIONS", "INSTRUCTIONS", "THE TEMPLE", "EXIT" };
			}
			setMenuItems(items, false);
			menuDirty = false;
		}
		g.drawImage(logoImage,
				BattleCanvas.instance.getWidth() / 2 - logoImage.getWidth() / 2,
				0, Graphics.TOP | Graphics.LEFT);
		drawMenuItems(g);
	}

	/**
	 * Reads the whole /menuImages.dat archive through readBlocks on every call and decodes one
	 * block. The five listed names pick blocks 0-4, and any other name, such as Icons.png, gets
	 * block 5. Callers store the result in logoImage or the petal fields so the archive is not
	 * reread every frame.
	 */
	private final Image loadImage(String imageName) {
		Image img = null;
		InputStream is = null;
		DataInputStream dis = null;
		byte[][] images = null;
		is = getClass().getResourceAsStream("/menuImages.dat");
		dis = new DataInputStream(is);
		images = BattleCanvas.readBlocks(dis);
		int idx = 5;
		if (imageName.equals("Big-Petals.png")) {
			idx = 0;
		} else if (imageName.equals("Wee-Petals.png")) {
			idx = 1;
		} else if (imageName.equals("dbi_colour.png")) {
			idx = 2;
		} else if (imageName.equals("snk_logo.png")) {
			idx = 3;
		} else if (imageName.equals("Splash.png")) {
			idx = 4;
		}
		img = Image.createImage(images[idx], 0, images[idx].length);
		System.gc();
		try {
			is.close();
			images = null;
			dis = null;
			is = null;
		} catch (Throwable T) {
		}
		return img;
	}

	/**
	 * Copies the labels and lays the rows menuSpacing apart from the top of the menu band. The
	 * band starts 3 pixels below the logo, or 3 pixels below mid-screen with no logo or on fighter
	 * select. It resets every row position and leaves menuSelection alone.
	 */
	public final void setMenuItems(String[] items, boolean force) {
		menuItems = new String[items.length];
		for (int i = 0; i < items.length; i++) {
			menuItems[i] = items[i];
		}
		menuY = new int[items.length];
		for (int i = 0; i < menuY.length; i++) {
			if (logoImage != null
					&& screenState != stateChooseFighter) {
				menuY[i] = logoImage.getHeight() + 3
						+ menuSpacing * i;
			} else {
				menuY[i] = BattleCanvas.instance.getHeight()
						/ 2 + 3 + menuSpacing * i;
			}
		}
	}

	/**
	 * The sound entry shows the current setting, and handleKey sets menuDirty after a toggle so
	 * the label is rebuilt. logoImage must already hold an image, as it is drawn here without a
	 * null check.
	 */
	public final void drawOptions(Graphics g) {
		drawPetals(g);
		if (menuDirty) {
			String sound = "SOUND ON";
			if (!BattleCanvas.soundOn) {
				sound = "SOUND OFF";
			}
			String[] opts = { "ABOUT", sound, "CREDITS", "BACK" };
			setMenuItems(opts, false);
			menuDirty = false;
		}
		g.drawImage(logoImage,
				BattleCanvas.instance.getWidth() / 2 - logoImage.getWidth() / 2,
				0, Graphics.TOP | Graphics.LEFT);
		drawMenuItems(g);
	}

	/**
	 * Sets up petalCount petals on first use, with weePetals as the marker, then draws each
	 * visible one as a tile of its strip: small tiles 12 wide and big ones 15 wide, stepping 11 or
	 * 22 pixels down the strip per frame. releaseImages clears weePetals, so the next call
	 * rebuilds and rerolls them.
	 */
	public final void drawPetals(Graphics g) {
		if (weePetals == null) {
			petalY = new int[petalCount];
			petalX = new int[petalCount];
			petalImages = new Image[petalCount];
			petalFrame = new int[petalCount];
			petalSway = new int[petalCount];
			petalBig = new boolean[petalCount];
			petalFall = new int[petalCount];
			weePetals = loadImage("Wee-Petals.png");
			bigPetals = loadImage("Big-Petals.png");
			for (int i = 0; i < petalCount; i++) {
				resetPetal(i);
			}
		}
		for (int i = 0; i < petalImages.length; i++) {
			if (petalX[i] != -50) {
				if (!petalBig[i]) {
					drawTiledImage(g, petalImages[i], petalWidthSmall,
							petalStepSmall, 0, petalStepSmall * petalFrame[i],
							petalX[i], petalY[i], 0);
				} else {
					drawTiledImage(g, petalImages[i], petalWidthBig,
							petalStepBig, 0, petalStepBig * petalFrame[i],
							petalX[i], petalY[i], 0);
				}
			}
		}
	}

	/**
	 * Clips to a band one font line plus two spacings tall at the menu top. With a 10-pixel font
	 * and 20-pixel spacing the band is 50 pixels, so rows 0-2 at offsets 0, 20 and 40 fit exactly
	 * when at rest. The selected row gets the highlight colour, and the clip is restored
	 * afterwards.
	 */
	public final void drawMenuItems(Graphics g) {
		if (logoImage != null
				&& screenState != stateChooseFighter) {
			g.setClip(0, logoImage.getHeight() + 3,
					BattleCanvas.instance.getWidth(),
					BattleCanvas.smallFont.getHeight() + (menuSpacing << 1));
		} else {
			g.setClip(0, BattleCanvas.instance.getHeight() / 2 + 3,
					BattleCanvas.instance.getWidth(),
					BattleCanvas.smallFont.getHeight() + (menuSpacing << 1));
		}
		for (int i = 0; i < menuItems.length; i++) {
			if (i == menuSelection) {
				BattleCanvas.drawText(g, menuItems[i],
						BattleCanvas.instance.getWidth() / 2
								- BattleCanvas.smallFont.stringWidth(menuItems[i]) / 2,
						menuY[i], 0xff9f37);
			} else {
				BattleCanvas.drawText(g, menuItems[i],
						BattleCanvas.instance.getWidth() / 2
								- BattleCanvas.smallFont.stringWidth(menuItems[i]) / 2,
						menuY[i], 0x567434);
			}
		}
		g.setClip(0, 0, BattleCanvas.instance.getWidth(),
				BattleCanvas.instance.getHeight());
	}

	/**
	 * Shuts the screen down: clears running, waits 500 ms for the current tick, sets exiting so a
	 * still-running loop returns, frees images, fighters and the stashed weapon, then drops the
	 * singleton. It requires an existing instance.
	 */
	public static final void release() {
		instance.running = false;
		try {
			Thread.sleep(500);
		} catch (Throwable T) {
		}
		instance.exiting = true;
		if (instance != null) {
			instance.logoImage = null;
			instance.releaseImages();
			if (instance.menuItems != null) {
				for (int i = 0; i < instance.menuItems.length; i++) {
					instance.menuItems[i] = null;
				}
				instance.menuItems = null;
			}
			instance.menuY = null;
			if (instance.fighter != null) {
				instance.fighter.release();
				instance.fighter = null;
			}
			if (instance.sideFighter != null) {
				instance.sideFighter.release();
				instance.sideFighter = null;
			}
			instance.letters = null;
			instance.opponentSong = -1;
			instance.dialogText = null;
			instance.enteredName = null;
			if (instance.savedWeapon != null) {
				instance.savedWeapon.release();
				instance.savedWeapon = null;
			}
		}
		instance = null;
		System.gc();
	}

	/**
	 * Drops the petal arrays and images so drawPetals rebuilds them on next use; called before the
	 * temple, survival select, the versus intro and story text.
	 */
	public final void releaseImages() {
		if (petalImages != null) {
			for (int i = 0; i < petalImages.length; i++) {
				petalImages[i] = null;
			}
			petalImages = null;
		}
		weePetals = null;
		bigPetals = null;
		petalBig = null;
		petalX = null;
		petalY = null;
		petalFall = null;
		petalSway = null;
		petalFrame = null;
		System.gc();
	}

	/**
	 * Selecting the next row scrolls the rows up half a spacing per tick, and the index wraps from
	 * the last entry to 0; handleKey ignores keys until the scroll ends.
	 */
	private final void moveSelectionDown() {
		scrollStep = (byte) -(menuSpacing / 2);
		scrolling = true;
		menuSelection++;
		if (menuSelection >= menuItems.length) {
			menuSelection = 0;
		}
	}

	/**
	 * Selecting the previous row scrolls the rows down, and the index wraps from 0 to the last
	 * entry.
	 */
	private final void moveSelectionUp() {
		scrollStep = (byte) (menuSpacing / 2);
		scrolling = true;
		menuSelection--;
		if (menuSelection < 0) {
			menuSelection = (byte) (menuItems.length - 1);
		}
	}

	/**
	 * Returns from the current state, using fall-through. The temple and instructions (2, 17) also
	 * free the demo fighter and its text, then, like options (5), save progress, then, like
	 * fighter select (1), clear iconsLoaded; all of these end on state 0. About and credits return
	 * to options, and quit (13) shows the first splash logo for 3 seconds before destroying the
	 * app.
	 */
	public final void goBack() {
		menuSelection = 1;
		menuDirty = true;
		switch (screenState) {
			case 2:
			case 17:
				logoImage = null;
				screenState = 0;
				menuDirty = true;
				menuSelection = 1;
				charCount = 0;
				if (fighter != null) {
					fighter.release();
				}
				dialogText = null;
				fighter = null;
				savedWeapon = null;
				textPage = 0;
			case 5:
				BattleCanvas.saveProgress();
			case 1:
				iconsLoaded = false;
			case 4:
			case 8:
			case 9:
			case 10:
			case 11:
				screenState = 0;
				break;
			case 6:
			case 7:
				screenState = 5;
				break;
			// Quit: with the loop stopped and splashActive set, paint draws only the logo, so it
			// is repainted here directly.
			case 13:
				BattleCanvas.releaseScreens();
				running = false;
				logoImage = loadImage("dbi_colour.png");
				splashY = BattleCanvas.instance.getHeight() / 2
						- logoImage.getHeight() / 2;
				splashActive = true;
				splashStep = 0;
				BattleCanvas.instance.repaint();
				BattleCanvas.instance.serviceRepaints();
				try {
					Thread.sleep(3000);
					Samurai.instance.destroyApp(true);
				} catch (Throwable T) {
				}
				break;
			case 15:
			case 16:
				screenState = 0;
				break;
		}
	}

	/**
	 * Input is dropped while a menu scroll or the splash runs. Keys are normalised in two passes,
	 * raw codes first and then the canvas game action, so the states below mostly test keypad
	 * codes 2, 4, 5, 6 and 8.
	 */
	public final void handleKey(int keyCode) {
		if (scrolling || splashActive) return;

		int mappedKey = keyCode;
		// soft keys and device-specific codes
		switch (keyCode) {
			case -7:
			case -6:
			case 20:
				mappedKey = Canvas.KEY_NUM5;
				break;
			case -4:
				mappedKey = Canvas.KEY_NUM6;
				break;
			case -3:
				mappedKey = Canvas.KEY_NUM4;
				break;
			case -2:
				mappedKey = Canvas.KEY_NUM8;
				break;
			case -1:
				mappedKey = Canvas.KEY_NUM2;
				break;
		}

		int gameAction = BattleCanvas.instance.getGameAction(mappedKey);
		switch (gameAction) {
			case Canvas.UP:    mappedKey = Canvas.KEY_NUM2; break;
			case Canvas.LEFT:  mappedKey = Canvas.KEY_NUM4; break;
			case Canvas.RIGHT: mappedKey = Canvas.KEY_NUM6; break;
			case Canvas.DOWN:  mappedKey = Canvas.KEY_NUM8; break;
			case Canvas.FIRE:  mappedKey = Canvas.KEY_NUM5; break;
		}

		if (gameAction == Canvas.FIRE) {
			mappedKey = Canvas.KEY_NUM5;
		}

		switch (screenState) {
			case 0:
			case 4:
			case 5:
			case 11:
			case 13:
				// Menu states act on the label of the selected row, not its index, so repeated
				// labels behave alike.
				switch (mappedKey) {
					case Canvas.KEY_NUM2:
						moveSelectionUp();
						break;
					case Canvas.KEY_NUM8:
						moveSelectionDown();
						break;
					case Canvas.KEY_NUM5:
						if (menuItems != null && menuItems[menuSelection] != null) {
							// NEW GAME leads to the erase confirmation with score and difficulty
							// reset; saved progress is wiped only by YES there.
							if (menuItems[menuSelection].equals("NEW GAME")) {
								logoImage = null;
								menuSelection = 1;
								lastActionTime = System.currentTimeMillis();
								BattleCanvas.difficultyLevel = 1;
								BattleCanvas.openingShown = false;
								screenState = 11;
								menuDirty = true;
								BattleCanvas.survivalMode = false;
								BattleCanvas.score = 0;
							} else if (menuItems[menuSelection].equals("STORY") ||
									menuItems[menuSelection].equals("CONTINUE STORY")) {
								stopSong();
								menuSelection = 1;
								lastActionTime = System.currentTimeMillis();
								screenState = 10;
								logoImage = null;
								offsetY = -3;
								BattleCanvas.storyStarted = true;
								BattleCanvas.survivalMode = false;
							} else if (menuItems[menuSelection].equals("THE TEMPLE")) {
								logoImage = null;
								releaseImages();
								menuSelection = 0;
								menuDirty = true;
								lastActionTime = System.currentTimeMillis();
								screenState = 2;
								sideFighter = null;
							} else if (menuItems[menuSelection].equals("OPTIONS")) {
								menuSelection = 1;
								menuDirty = true;
								screenState = 5;
							} else if (menuItems[menuSelection].equals("BACK")) {
								menuSelection = 1;
								menuDirty = true;
								goBack();
							} else if (menuItems[menuSelection].equals("HIGH SCORE")) {
								menuSelection = 1;
								menuDirty = true;
								lastActionTime = System.currentTimeMillis();
								screenState = 4;
							} else if (menuItems[menuSelection].equals("SURVIVAL")) {
								stopSong();
								logoImage = null;
								releaseImages();
								menuSelection = 1;
								BattleCanvas.difficultyLevel = 1;
								BattleCanvas.survivalWins = 0;
								menuDirty = true;
								lastActionTime = System.currentTimeMillis();
								screenState = 1;
								chooseIndex = 0;
								BattleCanvas.survivalMode = true;
								BattleCanvas.survivalScore = 0;
							} else if (menuItems[menuSelection].equals("EXIT")) {
								logoImage = null;
								menuSelection = 1;
								menuDirty = true;
								screenState = 13;
							} else if (menuItems[menuSelection].length() >= "SOUND".length() &&
									menuItems[menuSelection].substring(0, "SOUND".length()).equals("SOUND")) {
								BattleCanvas.soundOn = !BattleCanvas.soundOn;
								if (BattleCanvas.soundOn) {
									playSong(0);
								} else {
									BattleCanvas.releaseScreens();
								}
								menuSelection = 1;
								menuDirty = true;
							} else if (menuItems[menuSelection].equals("ABOUT")) {
								scrollPos = 0;
								scrollMax = 0;
								menuSelection = 1;
								menuDirty = true;
								screenState = 6;
								firstFrame = true;
							} else if (menuItems[menuSelection].equals("CREDITS")) {
								scrollPos = 0;
								scrollMax = 0;
								menuSelection = 1;
								menuDirty = true;
								screenState = 7;
								firstFrame = true;
							} else if (menuItems[menuSelection].equals("STORY MODE")) {
								menuSelection = 1;
								menuDirty = true;
								screenState = 15;
							} else if (menuItems[menuSelection].equals("INSTRUCTIONS")) {
								scrollPos = 0;
								scrollMax = 0;
								menuSelection = 1;
								menuDirty = true;
								screenState = 17;
								firstFrame = true;
							} else if (menuItems[menuSelection].equals("SURVIVAL MODE")) {
								menuSelection = 1;
								menuDirty = true;
								screenState = 16;
							} else if (menuItems[menuSelection].equals("YES")) {
								if (screenState == 11) {
									BattleCanvas.stage = 0;
									BattleCanvas.openingShown = false;
									BattleCanvas.usedSlots = new byte[] { -1, -1, -1 };
									BattleCanvas.saveProgress();
									BattleCanvas.difficultyLevel = 1;
									BattleCanvas.score = 0;
									menuSelection = 1;
									lastActionTime = System.currentTimeMillis();
									screenState = 10;
									logoImage = null;
									BattleCanvas.storyStarted = true;
									BattleCanvas.survivalMode = false;
								} else {
									goBack();
								}
							} else if (menuItems[menuSelection].equals("NO")) {
								if (screenState == 11) {
									menuSelection = 1;
									goBack();
								} else {
									menuDirty = true;
									menuSelection = 1;
									screenState = 0;
								}
							}
						}
						break;
				}
				break;
			case 1:
				// Fighter select: key 2 calls moveSelectionDown and key 8 moveSelectionUp, the
				// reverse of the menu states. Keys 4 and 6 move chooseIndex over unlocked slots
				// only, using the same stage limits as drawChooseFighter, and wrap between slots 3
				// and 0 only once the stage is past 15 or the game is complete.
				switch (mappedKey) {
					case Canvas.UP:
					case Canvas.KEY_NUM2:
						moveSelectionDown();
						break;
					case Canvas.LEFT:
					case Canvas.KEY_NUM4:
						if (chooseIndex > 0) {
							chooseIndex--;
						} else if (BattleCanvas.stage > 15 || BattleCanvas.gameComplete) {
							chooseIndex = 3;
						}
						lastActionTime = System.currentTimeMillis();
						break;
					case Canvas.RIGHT:
					case Canvas.KEY_NUM6:
						switch (chooseIndex) {
							case 0:
								if (BattleCanvas.stage > 3 || BattleCanvas.gameComplete) {
									chooseIndex++;
								}
								break;
							case 1:
								if (BattleCanvas.stage > 7 || BattleCanvas.gameComplete) {
									chooseIndex++;
								}
								break;
							case 2:
								if (BattleCanvas.stage > 11 || BattleCanvas.gameComplete) {
									chooseIndex++;
								}
								break;
							case 3:
								if (BattleCanvas.stage > 15 || BattleCanvas.gameComplete) {
									chooseIndex++;
									if (chooseIndex > 3) {
										chooseIndex = 0;
									}
								}
								break;
						}
						lastActionTime = System.currentTimeMillis();
						break;
					case Canvas.DOWN:
					case Canvas.KEY_NUM8:
						moveSelectionUp();
						break;
					case Canvas.FIRE:
					case Canvas.KEY_NUM5:
						if (menuItems[menuSelection].equals("BACK")) {
							menuSelection = 1;
							logoImage = null;
							menuDirty = true;
							goBack();
						} else {
							// Choosing a fighter frees the menu images and music and opens the
							// versus intro for chooseIndex.
							BattleCanvas.releaseScreens();
							releaseImages();
							stopSong();
							screenState = 8;
							iconsLoaded = false;
							BattleCanvas.setPlayerIndex(chooseIndex);
						}
						break;
				}
				break;
			case 2:
				switch (mappedKey) {
					case Canvas.KEY_NUM5:
						goBack();
						break;
				}
				break;
			case 6:
			case 7:
			case 15:
			case 16:
			case 17:
				// Scrolling text and rank screens: key 5 leaves and resets scrollMax and
				// firstFrame for the next entry, while keys 2 and 8 step scrollPos within 0 to
				// scrollMax.
				switch (mappedKey) {
					case Canvas.FIRE:
					case Canvas.KEY_NUM5:
						scrollMax = 0;
						firstFrame = true;
						goBack();
						break;
					case Canvas.KEY_NUM2:
						if (scrollPos > 0) scrollPos--;
						break;
					case Canvas.KEY_NUM8:
						if (scrollPos < scrollMax) scrollPos++;
						break;
				}
				break;
			case 8:
				// any key skips the versus intro ahead
				if (introStep < 2) {
					// Skipping snaps the marker to its end position. Steps 0-1 jump to 2, which
					// shows the opponent, and steps 2-6 jump to 7, which flashes before the battle
					// at step 8.
					slideX = BattleCanvas.instance.getWidth()/2-4;
					introStep = 2;
				} else if (introStep < 7) {
					slideX = BattleCanvas.instance.getWidth()/2-4;
					introStep = 7;
				}
				break;
			case 9:
			case 10:
				// Score (9) and story text (10) share key 5. After the last story stage the run
				// ends in name entry or the menu, and a score screen with no ended round returns
				// to the menu. Otherwise story text follows in story mode when the stage has any;
				// if not, the next versus intro starts.
				switch (mappedKey) {
					case Canvas.FIRE:
					case Canvas.KEY_NUM5:
						if (BattleCanvas.stage >= 28 && screenState == 10) {
							if (BattleCanvas.newHighScore) {
								screenState = 12;
							} else {
								screenState = 0;
							}
							BattleCanvas.playerIndex = -1;
							BattleCanvas.opponentIndex = -2;
							instance.fighter = null;
							instance.sideFighter = null;
							BattleCanvas.storyStarted = false;
							BattleCanvas.newHighScore = false;
							BattleCanvas.stage = 0;
							dialogText = null;
							BattleCanvas.openingShown = false;
							break;
						}
						if (!BattleCanvas.roundEnded && screenState != 10) {
							screenState = 0;
							break;
						}
						releaseImages();
						// From the story screen this branch is taken only at stage 0 before
						// openingShown is set. Pressing 5 there marks the opening shown and
						// redraws with the second stage 0 text; any other story text leads on to
						// the versus intro.
						if (getStoryText() != null
								&& (screenState != 10 || BattleCanvas.stage <= 0 && !BattleCanvas.openingShown)
								&& !BattleCanvas.survivalMode) {
							BattleCanvas.openingShown = true;
							textLines = 0;
							offsetY = -3;
							dialogText = null;
							screenState = 10;
							logoImage = null;
							break;
						}
						stopSong();
						screenState = 8;
						introStep = 0;
						lastActionTime = System.currentTimeMillis();
						fighter = null;
						if (!BattleCanvas.survivalMode) {
							BattleCanvas.setPlayerIndex(BattleCanvas.stageGroup());
						} else {
							BattleCanvas.setPlayerIndex(BattleCanvas.playerIndex);
						}
						break;
				}
				break;
			case 12:
				// Keys 4 and 6 cycle letterIndex round the ring. Key 5 on '<' steps nameIndex back
				// and writes '-'. Any other letter fills slot nameIndex, and filling slot 2 stores
				// the name with the story or survival score in its rank table, saves, and shows
				// that table; picking A, B then C stores ABC.
				switch (mappedKey) {
					case Canvas.KEY_NUM4:
						if (letterIndex > 0) {
							letterIndex--;
						} else {
							letterIndex = (byte) (letters.length - 1);
						}
						break;
					case Canvas.KEY_NUM6:
						if (letterIndex < letters.length - 1) {
							letterIndex++;
						} else {
							letterIndex = 0;
						}
						break;
					case Canvas.FIRE:
					case Canvas.KEY_NUM5:
						char[] letterBuffer = enteredName.toCharArray();
						if (letters[letterIndex] == '<' && nameIndex > 0) {
							nameIndex--;
							letterBuffer[nameIndex] = '-';
							enteredName = "" + letterBuffer[0] +
									letterBuffer[1] + letterBuffer[2];
						} else if (letters[letterIndex] != '<') {
							letterBuffer[nameIndex] = letters[letterIndex];
							if (nameIndex == 2) {
								enteredName = "" + letterBuffer[0] +
										letterBuffer[1] + letterBuffer[2];
								if (BattleCanvas.survivalMode) {
									BattleCanvas.insertRank(BattleCanvas.rankScoresAlt,
											BattleCanvas.rankNamesAlt, BattleCanvas.survivalScore, enteredName);
									screenState = 16;
									BattleCanvas.score = 0;
									enteredName = "";
								} else {
									BattleCanvas.insertRank(BattleCanvas.rankScores,
											BattleCanvas.rankNames, BattleCanvas.score, enteredName);
									screenState = 15;
									BattleCanvas.score = 0;
									enteredName = "";
								}
								BattleCanvas.saveProgress();
							} else {
								letterBuffer[nameIndex] = letters[letterIndex];
								enteredName = "" + letterBuffer[0] +
										letterBuffer[1] + letterBuffer[2];
								nameIndex++;
							}
						}
						break;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Reads the sound archive: a short count, then for each clip an int length and that many
	 * bytes. A read error ends loading and leaves later entries null. soundData is static, so the
	 * clips outlive any single instance.
	 */
	public final void loadSounds() {
		DataInputStream sampleData = new DataInputStream(getClass().getResourceAsStream("/sounds2.dat"));
		try {
			soundCount = sampleData.readShort();
			soundData = new byte[soundCount][];
			for (int i = 0; i < soundCount; i++) {
				int length = sampleData.readInt();
				byte[] buffer = new byte[length];
				for (int j = 0; j < length; j++) {
					buffer[j] = sampleData.readByte();
				}
				soundData[i] = buffer;
				buffer = null;
			}
		} catch (Throwable T) {
		}
		try {
			sampleData.close();
		} catch (Throwable T) {
		}
	}

	/**
	 * Plays a clip as MIDI when sound is on. The Player is rebuilt only when the song changes;
	 * otherwise the current one is started again. Any failure closes the player and sets
	 * currentSong to -1, so the next call builds a new one.
	 */
	public static final void playSong(int songIndex) {
		if (BattleCanvas.soundOn) {
			try {
				if (currentSong != songIndex) {
					if (musicPlayer != null && currentSong != -1) {
						musicPlayer.stop();
						musicPlayer.close();
						musicPlayer = null;
					}
					musicPlayer = Manager.createPlayer(new ByteArrayInputStream(soundData[songIndex]), "audio/midi");
					currentSong = songIndex;
				}
				musicPlayer.start();
			} catch (Throwable T) {
				currentSong = -1;
				try {
					if (musicPlayer != null) {
						musicPlayer.stop();
						musicPlayer.close();
						musicPlayer = null;
					}
				} catch (Throwable t2) {
				}
			}
		}
	}

	/**
	 * Stops and frees the current player and marks no song as playing, so a later playSong with
	 * the same index builds a new player.
	 */
	public static final void stopSong() {
		try {
			if (musicPlayer != null) {
				musicPlayer.stop();
				musicPlayer.deallocate();
				musicPlayer.close();
				musicPlayer = null;
			}
			currentSong = -1;
		} catch (Throwable T) {
		}
	}

	/**
	 * Singleton set by getInstance and cleared by release.
	 */
	static GameScreen instance = null;
	static boolean splashActive = true;
	/**
	 * Named values for some screenState codes; stateChooseFighter is read by the menu layout to
	 * place the band at mid-screen.
	 */
	final byte stateChooseFighter = 1;
	final byte statePortrait = 2;
	final byte stateModeMenu = 4;
	final byte stateOptions = 5;
	final byte stateAbout = 6;
	final byte stateCredits = 7;
	final byte stateVersusPick = 8;
	final byte stateEraseConfirm = 11;
	final byte stateQuitConfirm = 13;
	final byte stateInstructions = 17;
	public boolean running = true;
	public boolean paused = false;

	/**
	 * Name entry alphabet, where the final '<' deletes; letterIndex 13 starts on N, and
	 * enteredName holds three slots, '-' marking an empty one.
	 */
	char[] letters = { 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K',
			'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X',
			'Y', 'Z', '<' };
	byte letterIndex = 13;
	byte nameIndex = 0;
	String enteredName = "---";

	/**
	 * Petal tiles: width, and the vertical step between animation frames in each strip.
	 */
	byte petalCount = 7;
	byte petalWidthSmall = 12;
	byte petalStepSmall = 11;
	byte petalWidthBig = 15;
	byte petalStepBig = 22;
	/**
	 * Run loop tick length in milliseconds, about ten ticks per second.
	 */
	private long frameInterval = 100;
	private long nextFrameTime = 0;

	/**
	 * Screen shown: 0 main menu, 1 fighter select, 2 temple, 4 high score mode, 5 options, 6
	 * about, 7 credits, 8 versus intro, 9 score, 10 story text, 11 erase confirm, 12 name entry,
	 * 13 quit confirm, 15 and 16 rank tables, 17 instructions.
	 */
	int screenState = 0;
	/**
	 * Image the current screen draws at its top: splash, logo, icon sheet or backdrop. Setting it
	 * to null makes the next screen load its own.
	 */
	Image logoImage = null;
	Image weePetals = null;
	Image bigPetals = null;
	Fighter fighter = null;
	Fighter sideFighter = null;
	byte fighterIndex = -1;
	/**
	 * Weapon stashed on temple page 9 and handed back on page 10.
	 */
	JumpSprite savedWeapon = null;
	int[] petalY = null;
	int[] petalFall = null;
	int[] petalX = null;
	Image[] petalImages = null;
	int[] petalFrame = null;
	int[] petalSway = null;
	boolean[] petalBig = null;
	/**
	 * Index of the highlighted menu row; loadDemoFighter also uses it as the temple character
	 * index.
	 */
	byte menuSelection = 1;
	byte chooseIndex = 0;
	byte splashStep = -1;
	String dialogText = null;
	byte textPage = 0;
	/**
	 * Characters of the current temple hint revealed so far.
	 */
	int charCount = 0;
	int charDelay = 0;
	long lastCharTime = 0;
	boolean exiting = false;
	boolean menuDirty = true;
	String[] menuItems = null;
	int[] menuY = null;
	int menuSpacing = 0;
	int offsetY = 0;
	boolean scrolling = false;
	boolean iconsLoaded = false;
	byte scrollStep = 0;
	byte scrollOffset = 0;
	/**
	 * Wait before a temple page turns, and the wait between versus intro steps, in milliseconds.
	 */
	long textDelay = 5000;
	long idleDelay = 1500;
	long lastActionTime = 0;
	int confirmKey = Canvas.KEY_NUM6;
	private int opponentSong = -1;
	int splashY = 0;
	int textLines = 0;
	boolean firstFrame = true;
	/**
	 * Versus intro progress from 0 to 8, where 8 launches the battle.
	 */
	byte introStep = 0;
	/**
	 * x of the versus centre marker; it starts 20 pixels left of the canvas.
	 */
	int slideX = -20;
	boolean flashing = false;
	int flashColor = 0x0fffffff;
	/**
	 * Scroll position and limit for the about, credits and instructions text.
	 */
	int scrollPos = 0;
	int scrollMax = 0;
	/**
	 * Single static music player shared by playSong and stopSong; currentSong is -1 when nothing
	 * is loaded.
	 */
	private static Player musicPlayer;
	static int soundCount = -1;
	static byte[][] soundData = null;
	static int currentSong = -1;
}
