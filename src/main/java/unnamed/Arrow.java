package unnamed;

import javax.microedition.lcdui.Graphics;

// Arrow projectile - travels in its direction or homes in on the hero
public final class Arrow extends Actor {

    // Template info for this arrow (sprite, flags, lifetime, etc.)
    public TemplateInfo templateInfo;

    // X component of per-tick movement step
    private int stepX;

    // Y component of per-tick movement step
    private int stepY;

    // True while stepping along the facing direction; false when equal steps make it fly diagonally
    private boolean alongFacing = true;

    // Start time used for the lifetime and homing checks
    public long spawnTime;

    // Script notified when this arrow arrives or expires
    public ScriptRunner controller;

    // True while the arrow is in flight
    public boolean flying = true;

    // Set once the arrow has hit the hero (or launch() has run)
    public boolean hasHit;

    /**
     * Base steps come from params 0 and 2 of the flight sprite, which also becomes the animated
     * sprite.
     */
    public final void setTemplateInfo(TemplateInfo info) {
        templateInfo = info;
        stepX = info.flightSprite.getStep(0);
        stepY = info.flightSprite.getStep(2);
        action = info.flightSprite;
    }

    // Place the arrow at its start position
    public final void placeAtStart(Actor target) {
        // Aggressive arrows ignore the target and start at a fixed screen point; viewport (0,0)
        // gives (120,110).
        if (templateInfo.aggressive) {
            // Near the bottom centre of the viewport
            int startX = 120 + GameData.world.viewportX;
            int startY = 160 + GameData.world.viewportY - 50;
            GameData.topList.reposition(this, startX, startY);
            return;
        }
        if (templateInfo.mobile) {
            // Just below the hero
            int targetX = GameData.hero.posX;
            // Mobile arrows also ignore the target and start two pixels below the hero.
            int targetY = GameData.hero.posY + 2;
            GameData.topList.reposition(this, targetX, targetY);
            return;
        }
        GameData.topList.reposition(this, target.posX, target.posY);
        // Non-aimed hitsHero arrows always start facing direction 1.
        if (!templateInfo.aimed && templateInfo.hitsHero) {
            direction = 1;
        }
    }

    // Return the step magnitude for per-tick advancement
    public final int getStepSize() {
        return 2 * attackPower;
    }

    // Draw the arrow; optionally draw a red line to the first selected actor
    public final void draw(Graphics g, int offsetX, int offsetY) {
        // Only when bit 0 of flags is set; selected[0] must then be non-null.
        if ((templateInfo.flags & 0x1) == 1) {
            Actor lineTarget = BoardManager.getInstance().selected[0];
            g.setColor(0xff0000);
            g.drawLine(posX - offsetX, posY - offsetY,
                    lineTarget.posX - offsetX, lineTarget.posY - offsetY);
        }

        renderAt(g, offsetX, offsetY);
    }

    // Reset advancement state back to callback start
    public final void restart() {
        frameIndex = 0;
        tickInFrame = 0;
        // lastFrame is the last index of the current callback, so playback runs through all of it.
        lastFrame = frames.getGroupSize(spriteId) - 1;
        loadFrameDuration();
    }

    // Step toward the hero; on arrival hand the arrow over or notify the controller
    private void trackHero() {
        int targetX = GameData.hero.posX;
        int targetY = GameData.hero.posY;
        int prevStepX = stepX;
        int prevStepY = stepY;
        int absDX = Math.abs(targetX - posX);
        int absDY = Math.abs(targetY - posY);

        // Steps are rescaled only during the first 10 ticks (1000 ms) after spawnTime. The shorter
        // axis gets the smaller step: dx=10, dy=40, stepX=8 gives stepX=2. The divisor is the
        // larger distance, so it is never zero here.
        if (GameCanvas.arrowTick - spawnTime < 10L) {
            if (absDX < absDY) {
                stepX = Math.abs(targetX - posX) * stepX / Math.abs(targetY - posY);
            }
            if (absDY < absDX) {
                stepY = Math.abs(targetY - posY) * stepY / Math.abs(targetX - posX);
            }
        }

        // Within one step the arrow snaps to the hero, so it cannot overshoot.
        int newX = (absDX > stepX) ? posX + (targetX > posX ? stepX : -stepX) : targetX;
        int newY = (absDY > stepY) ? posY + (targetY > posY ? stepY : -stepY) : targetY;

        // Arrival hands the arrow to the hero when there is no game state, or notifies the
        // controller once.
        if (newX == targetX && newY == targetY) {
            if (GameData.activeScript == null) {
                GameData.hero.onAttacked(this);
            } else if (controller != null) {
                controller.onAnimDone(absDY, label);
                controller = null;
            }
            flying = false;
            return;
        }

        // The rescaled steps apply to this move only; the base steps are restored for the next
        // tick.
        stepX = prevStepX;
        stepY = prevStepY;
        GameData.topList.reposition(this, newX, newY);
    }

    public final boolean launch() {
        // Only hitsHero templates launch, and only once. Every path returns false.
        if (!templateInfo.hitsHero) {
            return false;
        }
        if (hasHit) {
            return false;
        }

        // A hero arrow that is still ready is kept; otherwise a new one is taken from the bounce
        // sprite.
        if (GameData.hero.statusEffect == null || !GameData.hero.statusEffect.active) {
            GameData.hero.statusEffect = templateInfo.hitEffect.copyIfTriggered();
        }
        hasHit = true;

        if (!templateInfo.aggressive && !templateInfo.mobile) {
            GameData.topList.reposition(this, GameData.hero.posX, GameData.hero.posY);
            return false;
        }

        return false;
    }

    // Called when this arrow completes; advance icon callback if more frames remain
    public final void onEnd() {
        // When the end sprite finishes, flight stops with no further callbacks.
        if (action == templateInfo.endSprite) {
            flying = false;
            return;
        }
        // While frames remain, step to the next frame in the same direction and restart its
        // callback.
        if (frame < action.stride - 1) {
            frame++;
            spriteId = action.getTableEntry(direction, frame);
            restart();
            action.bind(this);
            return;
        }
        action.bind(this);
        restart();
        super.onEnd();
    }

    // Advance the callback; forward any new event to the world
    public final void tick() {
        byte prevFrameIndex = frameIndex;
        step();
        int eventId;
        // The world event fires only when frameIndex changed this tick. A negative value means no
        // event.
        if (frameIndex != prevFrameIndex && (eventId = action.findEvent(frame, frameIndex)) >= 0) {
            GameData.world.handleEvent(eventId);
        }
    }

    public final void update() {
        System.out.println("arrow logic");

        if (!flying) {
            return;
        }

        // Switch to the end animation once it has hit
        if (hasHit && state != 7 && templateInfo.endSprite != null && !templateInfo.isFlagged()) {
            // Setting animState to 7 stops this switch from repeating on later ticks.
            state = 7;
            action = templateInfo.endSprite;
            reset();
            return;
        }

        // Convert world position to screen-relative coordinates
        int screenX = posX - GameData.world.viewportX;
        int screenY = posY - GameData.world.viewportY;

        // Off-screen: mark done and notify controller
        if (templateInfo.hitsHero && !templateInfo.aggressive &&
                (screenX < 0 || screenX > 240 || screenY < 0 || screenY > 320)) {
            // The visible area is 0..240 by 0..320, edges included. Aggressive arrows are never
            // culled here.
            flying = false;
            if (controller != null) {
                controller.onAnimDone(screenY, label);
                controller = null;
            }
            return;
        }

        // Recompute step and advance position this tick
        advance();

        // Despawn once lifetime expires; handle special templates
        if (GameCanvas.arrowTick - spawnTime >= templateInfo.lifetime && flying) {
            if (!templateInfo.hitsHero) {
                // Template ids 41–43 fire world event 0 and clear inactive; ids 15–17 clear
                // ultimateActive.
                if (templateInfo.templateId >= 41 && templateInfo.templateId <= 43) {
                    GameData.world.handleEvent(0);
                    GameData.world.inactive = false;
                }
                if (templateInfo.templateId >= 15 && templateInfo.templateId <= 17) {
                    GameData.world.ultimateActive = false;
                }
            }
            flying = false;

            // Leave menu state 20 for state 3 after this arrow despawns
            GameScreen gameWorld;
            if (templateInfo.templateId == 15 && (gameWorld = GameData.world).menuActive &&
                    gameWorld.menuState == 20) {
                gameWorld.menuState = 3;
                gameWorld.showHelpText();
                gameWorld.nextScreen = null;
            }

            // The controller is cleared after notifying, so it hears about this arrow only once.
            if (controller != null) {
                controller.onAnimDone(screenY, label);
                controller = null;
            }
        }
    }

    // Move one step: home in on the hero or follow the direction
    private void advance() {
        // Steps are re-clamped every tick so they keep matching the current direction.
        clampSteps();
        int offsetX = 0;
        int offsetY = 0;

        // Homing templates skip the directional offsets entirely.
        if (templateInfo.homing) {
            trackHero();
            return;
        }

        // Apply directional offset using signed step values per direction
        if (alongFacing) {
            switch (direction) {
                case 0:
                    offsetY = 0 - stepY;
                    offsetX = 0 + stepX;
                    break;
                case 1:
                    offsetY = 0 + stepY;
                    offsetX = 0 + stepX;
                    break;
                case 2:
                    offsetX = 0 - stepX;
                    offsetY = 0 + stepY;
                    break;
                case 3:
                    offsetX = 0 + stepX;
                    offsetY = 0 + stepY;
                    break;
                default:
                    break;
            }
        } else {
            // These quadrants match aimAtPlayer's choice: 0 up-left, 1 down-right, 2 down-left, 3
            // up-right. Screen y grows downward.
            switch (direction) {
                case 0:
                    offsetX = 0 - stepX;
                    offsetY = 0 - stepY;
                    break;
                case 1:
                    offsetX = 0 + stepX;
                    offsetY = 0 + stepY;
                    break;
                case 2:
                    offsetX = 0 - stepX;
                    offsetY = 0 + stepY;
                    break;
                case 3:
                    offsetX = 0 + stepX;
                    offsetY = 0 - stepY;
                    break;
                default:
                    break;
            }
        }

        // pathX/pathY keep the intended position as passed to setPosition.
        pathX = posX + offsetX;
        pathY = posY + offsetY;
        GameData.topList.reposition(this, pathX, pathY);
    }

    // Clamp stepX/Y for the facing direction; when homing, fill a zero step from the other
    private void clampSteps() {
        int stepXRaw = stepX;
        int stepYRaw = stepY;

        if (alongFacing) {
            switch (direction) {
                case 0:
                case 1:
                    // stepX takes the smaller component, stepY the larger
                    stepX = stepXRaw > stepYRaw ? stepYRaw : stepXRaw;
                    stepY = stepXRaw < stepYRaw ? stepYRaw : stepXRaw;
                    break;
                case 2:
                case 3:
                    // stepX takes the larger component, stepY the smaller
                    stepX = stepXRaw < stepYRaw ? stepYRaw : stepXRaw;
                    stepY = stepXRaw > stepYRaw ? stepYRaw : stepXRaw;
                    break;
                default:
                    break;
            }
        }

        // A zero step borrows the other axis, so homing never stalls on one axis: stepX=0, stepY=3
        // gives 3 and 3. If both are zero they stay zero.
        if (templateInfo.homing) {
            stepX = stepX == 0 ? stepY : stepX;
            stepY = stepY == 0 ? stepX : stepY;
            return;
        }
    }

    // Aim the arrow toward the hero
    public final void aimAtPlayer() {
        if (!templateInfo.hitsHero) {
            return;
        }
        if (templateInfo.homing) {
            return;
        }
        if (!templateInfo.aimed) {
            return;
        }

        int dx = GameData.hero.posX - posX;
        int dy = GameData.hero.posY - posY;
        int absDX = Math.abs(dx);
        int absDY = Math.abs(dy);

        // Zero distances become 1 so the ratio divisions below can never divide by zero.
        if (absDX == 0) {
            absDX++;
        }
        if (absDY == 0) {
            absDY++;
        }

        alongFacing = true;
        if (stepX == stepY) {
            // With both steps zero there is nothing to aim, and alongFacing stays true.
            if (stepX == 0) {
                return;
            }
            alongFacing = false;
        }

        if (alongFacing) {
            clampSteps();
            switch (direction) {
                case 0:
                    // Scale stepX to match stepY ratio
                    stepX = absDX * stepY / absDY;
                    stepX = (GameData.hero.posX - posX > 0) ? stepX : -stepX;
                    return;
                case 2:
                    // Scale stepY to match stepX ratio
                    stepY = absDY * stepX / absDX;
                    stepY = (GameData.hero.posY - posY > 0) ? stepY : -stepY;
                    break;
                default:
                    break;
            }
            return;
        }

        // Orient arrow in one of the four diagonal directions toward hero
        if (dx < 0 && dy < 0) {
            setDirection(0);
        } else if (dx < 0 && dy > 0) {
            setDirection(2);
        } else if (dx > 0 && dy < 0) {
            setDirection(3);
        } else {
            setDirection(1);
        }

        // The longer axis is scaled up. absDX=20, absDY=5, step 3 gives stepX=12.
        if (absDX > absDY) {
            stepX = absDX * stepY / absDY;
        } else {
            stepY = absDY * stepX / absDX;
        }
    }

    // Set arrow travel direction, update sprite callback to match
    public final void setDirection(int dir) {
        direction = dir;
        // Registration uses the sprite's frame index before the callback is switched.
        GameData2.getInstance().register(action.spriteResId, this);
        spriteId = action.getTableEntry(direction, 0);
        restart();
    }

    // Re-register and restart the callback for the current direction
    private void resetCallback() {
        // Same as setDirection but keeps the current direction.
        GameData2.getInstance().register(action.spriteResId, this);
        spriteId = action.getTableEntry(direction, 0);
        restart();
    }
}
