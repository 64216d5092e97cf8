/*
 * Runs a prize-wheel screen: sixteen slots ring a 164x175 board, a pointer steps around them
 * during a spin, and the slot it stops on grants its item. The constructor loads images and stored
 * counters, fills the slots and may start a guided tutorial. After that, the host calls paint once
 * per frame and keyPressed for input. paint first plays an intro slide, then advances the spin
 * through four speed stages and draws the board, labels and any open popup, with the shared dialog
 * drawn over the rest. keyPressed starts, charges for, hurries or leaves a spin and drives the
 * tutorial steps, while GameData counters keep spins used, paid spins bought and per-item win
 * counts.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Lifecycle with empty confirm callbacks and a null waiting runner. All state is per
 * instance except the SkillEffect counters and the GameData values it reads and writes.
 */
public final class FortuneWheelCanvas
    implements Lifecycle
{

    /**
     * Runs only the field initializers, so the images, dialog and slot items stay null until the
     * other constructor is used.
     */
    public FortuneWheelCanvas()
    {
    }

    /**
     * freeSpins sets the session mode. A positive value counts free spins before the screen
     * closes; a negative value allows unlimited spins, first from the remaining allowance and then
     * paid in gold. Resources load before the tutorial check, and the tutorial overrides freeSpins
     * to 1.
     */
    public FortuneWheelCanvas(int freeSpins)
    {
        buttonImage = ImageBank.getInstance().getImage((short)51);
        buttonWidth = buttonImage.getWidth();
        backText = StringTable.getInstance().getChars((short)28);
        // The stored counter holds spins already used, so with maxSpins 3 and one used, spinsLeft
        // is 2.
        spinsLeft = maxSpins - GameData.getCount("C\u00f2n th\u1EEBa s\u1ED1 l\u1EA7n ");
        dialog = new SkillPopup();
        dialog.callback = this;
        initResources();
        this.freeSpins = freeSpins;
        // A zero tutorial-done counter means the tutorial has not been finished; step 4 in
        // keyPressed sets it to 1.
        if(GameData.getCount("H\u1ECDc v\u1EC1 Quay \u0111\u0129a") == 0)
        {
            this.freeSpins = 1;
            inTutorial = true;
            tutorialStep = 0;
            tutorialText1 = "Nh\u1EA5n n\u00FAt X\u00E1c \u0111\u1ECBnh \u0111\u1EC3 b\u1EAFt \u0111\u1EA7u ch\u01A1i Quay \u0111\u0129a, \u0111\u0129a quay ng\u1EEBng \u1EDF \u0111\u00E2u s\u1EBD \u0111\u1EA1t \u0111\u01B0\u1EE3c ban th\u01B0\u1EDFng t\u01B0\u01A1ng \u1EE9ng.".toCharArray();
            tutorialText2 = "Tr\u00F2 ch\u01A1i h\u1EA1n ch\u1EBF s\u1ED1 l\u1EA7n".toCharArray();
            tutorialText3 = "C\u1EF1c ph\u1EA9m \u0111\u1EA1o c\u1EE5 s\u1ED1 l\u01B0\u1EE3ng h\u1EA1n ch\u1EBF, h\u00E3y bi\u1EBFt n\u1EAFm b\u1EAFt c\u01A1 h\u1ED9i!".toCharArray();
            tutorialText4 = "Mu\u1ED1n ti\u1EBFp t\u1EE5c ch\u01A1i quay \u0111\u0129a, c\u00F3 th\u1EC3 g\u1EB7p Th\u01B0\u01A1ng nh\u00E2n t\u1EA1i Th\u00E0nh Tr\u1EA5n, ho\u1EB7c m\u1EDF menu B\u00ED t\u1ECBch, l\u1EF1a ch\u1ECDn m\u1EE5c cu\u1ED1i c\u00F9ng \u0111\u1EC3 ch\u01A1i.".toCharArray();
            // Showing the first text at once puts the dialog in front, so paint draws it and
            // keyPressed routes keys to it first.
            dialog.showMessage(tutorialText1);
        }
        // The paid-spin count is loaded only when spins will be charged, so priceOf starts from
        // the stored number of purchases; otherwise spinCount stays 0.
        if(!inTutorial && this.freeSpins < 0 && spinsLeft <= 0)
            spinCount = GameData.getCount("S\u1ED1 l\u1EA7n quay \u0111\u0129a");
    }

    /**
     * During tutorial step 1, draws a red outline over the counter text drawn at y 115, covering x
     * 75 to 167 and y 111 to 132. On even frames a second rectangle one pixel larger is added, so
     * the outline blinks.
     */
    private void drawHighlight(Graphics g)
    {
        if(!inTutorial)
            return;
        switch(tutorialStep)
        {
        case 0:
            break;

        case 1:
            g.setColor(0xff0000);
            g.drawRect(75, 111, 92, 21);
            if((frame & 1) == 0)
                g.drawRect(74, 110, 94, 23);
            break;
        }
    }

    // Gold price of a paid spin, rising with the number of spins already bought
    private static int priceOf(int count)
    {
        // With BASE_PRICE 400 and PRICE_STEP 80, count 0 costs 400 and count 2 costs 400 + 2 * 80
        // = 560.
        return BASE_PRICE + count * PRICE_STEP;
    }

    /**
     * Sets up the same tutorial state as the constructor when the tutorial-done counter is zero,
     * and returns at once otherwise.
     */
    private void startTutorial()
    {
        if(GameData.getCount("H\u1ECDc v\u1ec1 Quay \u0111\u0129a") != 0)
        {
            return;
        } else
        {
            freeSpins = 1;
            inTutorial = true;
            tutorialStep = 0;
            tutorialText1 = "Nh\u1EA5n n\u00FAt X\u00E1c \u0111\u1ECBnh \u0111\u1EC3 b\u1EAFt \u0111\u1EA7u ch\u01A1i Quay \u0111\u0129a, \u0111\u0129a quay ng\u1EEBng \u1EDF \u0111\u00E2u s\u1EBD \u0111\u1EA1t \u0111\u01B0\u1EE3c ban th\u01B0\u1EDFng t\u01B0\u01A1ng \u1EE9ng.".toCharArray();
            tutorialText2 = "Tr\u00F2 ch\u01A1i h\u1EA1n ch\u1EBF s\u1ED1 l\u1EA7n".toCharArray();
            tutorialText3 = "C\u1EF1c ph\u1EA9m \u0111\u1EA1o c\u1EE5 s\u1ED1 l\u01B0\u1EE3ng h\u1EA1n ch\u1EBF, h\u00E3y bi\u1EBFt n\u1EAFm b\u1EAFt c\u01A1 h\u1ED9i!".toCharArray();
            tutorialText4 = "Mu\u1ED1n ti\u1EBFp t\u1EE5c ch\u01A1i quay \u0111\u0129a, c\u00F3 th\u1EC3 g\u1EB7p Th\u01B0\u01A1ng nh\u00E2n t\u1EA1i Th\u00E0nh Tr\u1EA5n, ho\u1EB7c m\u1EDF menu B\u00ED t\u1ECBch, l\u1EF1a ch\u1ECDn m\u1EE5c cu\u1ED1i c\u00F9ng \u0111\u1EC3 ch\u01A1i.".toCharArray();
            dialog.showMessage(tutorialText1);
            return;
        }
    }

    /**
     * Plays the opening animation, one step per paint call, on a 240x320 screen. Frames 0 to 5
     * grow black bars from the top and bottom edges by 5 pixels per frame, so frame 5 gives
     * 25-pixel bars. Frames 6 to 12 draw the board shifted by one introOffsets entry each. Frame
     * 13 ends the intro by clearing animating and resetting introFrame.
     */
    private void drawIntro(Graphics graphics)
    {
        int frameCount = introOffsets.length;
        if(introFrame < 6)
        {
            int slide = introFrame * 5;
            graphics.setColor(0);
            // The top band covers rows 0 to slide and the bottom band covers rows 320 - slide to
            // 320.
            graphics.fillRect(0, 0, 240, slide);
            graphics.fillRect(0, 320 - slide, 240, slide);
            ResourceUtil.drawRegionOrImage(graphics, background, 0, 0, background.getWidth(), background.getHeight(), 1, 0, slide, 0);
            // Anchor 36 is BOTTOM|LEFT, so the image's bottom edge rests on the top of the lower
            // bar.
            graphics.drawImage(background, 0, 320 - slide, 36);
        } else
        if(introFrame - 6 < frameCount)
        {
            // The offset is added only for this draw and subtracted right after, so boardY is back
            // to 72 once the intro ends. With offset -100 the board top sits at -28, and the
            // 30-pixel top bar hides what lies above y 30.
            boardY += introOffsets[introFrame - 6];
            drawScreen(graphics);
            boardY -= introOffsets[introFrame - 6];
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 30);
            graphics.fillRect(0, 290, 240, 30);
            ResourceUtil.drawRegionOrImage(graphics, background, 0, 0, background.getWidth(), background.getHeight(), 1, 0, 30, 0);
            graphics.drawImage(background, 0, 290, 36);
        } else
        {
            // Clearing animating hands later frames and keys to the normal paint and keyPressed
            // paths.
            animating = false;
            drawScreen(graphics);
            introFrame = 0;
        }
        introFrame++;
    }

    /**
     * Must run before any drawing. It creates spinDurations, the translucent overlay pixels, the
     * images and the slot items that drawScreen reads.
     */
    private void initResources()
    {
        spinDurations = new int[speeds.length];
        // Gives each speed stage a random duration; keyPressed draws new ones before every spin.
        for(int i = 0; i < spinDurations.length; i++)
            spinDurations[i] = GameData.randomInt(10, 30);

        caption = new String(StringTable.getInstance().getChars((short)99));
        stopText = "\u0110\u00ecnh ch\u1EC9";
        // A 120x160 ARGB buffer of black with alpha 0xb2, which drawBackground tiles four times to
        // dim the whole screen.
        pixels = new int[120 * 160];
        int length = pixels.length;
        for(int i = 0; i < length; i++)
            pixels[i] = 0xb2000000;

        slotImage = ImageBank.getInstance().getImage((short)73);
        pointerImage = ImageBank.getInstance().getImage((short)77);
        resultFrame = ImageBank.getInstance().getImage((short)64);
        frameImage = ImageBank.getInstance().getImage((short)71);
        // slotItems has one entry per slot position (16), but itemIds has 15, so the last slot
        // starts null and landing on it gives no item.
        slotItems = new SkillEffect[slotPositions.length];
        background = ImageBank.getInstance().getImage((short)56);
        labelImage = ImageBank.getInstance().getImage((short)51);
        int itemCount = itemIds.length;
        // Slot i wraps the item definition found under itemIds[i] in GameData.items.
        for(int i = 0; i < itemCount; i++)
            slotItems[i] = new SkillEffect((ItemDef)GameData.items.get(itemIds[i]));

        // -1 matches no skill id, so this call only applies the unlock thresholds from the stored
        // and SkillEffect counters.
        refreshSlots((short)-1);
    }

    // Draws the button in the bottom-right corner, except during the tutorial
    private final void drawButton(Graphics g, char leftLabel[], char rightLabel[])
    {
        // Nothing is drawn during the tutorial. Only rightLabel is drawn, 7 pixels from the right
        // edge with its text 14 pixels inside the button.
        if(inTutorial)
            return;
        if(rightLabel != null)
        {
            ResourceUtil.drawImageClipped(g, buttonImage, 240 - buttonWidth - 7, 250, 0, 0, buttonWidth, buttonImage.getHeight());
            BitmapFont.getInstance().drawOutlinedText(g, rightLabel, (240 - buttonWidth - 7) + 14, 255, 0xf2eac5, 0);
        }
    }

    /**
     * Records a win of rewardKey and swaps upgraded items into fixed slots. The local tables line
     * up by index: a win of skillIds[i] bumps the counter named by skillSlots[i], and once the
     * threshold is met, slot targetSlots[i] gets item rewards[i]. Example: slot 8 starts with item
     * 19, and after the fifth win of 19 the counter reaches 5 and slot 8 becomes item 32.
     */
    private void refreshSlots(short rewardKey)
    {
        String skillSlots[] = {
            "B\u00e0n quay danh t\u1ef1 1", "B\u00e0n quay danh t\u1ef1 2", "B\u00e0n quay danh t\u1ef1 3", "B\u00e0n quay danh t\u1ef1 4"
        };
        short skillIds[] = {
            19, 20, 21, 30
        };
        int unlockCounts[] = {
            5, 5, 2, 2
        };
        short rewards[] = {
            32, 33, 17, 18
        };
        int targetSlots[] = {
            8, 12, 14, 10
        };
        int n = skillIds.length;
        for(int i = 0; i < n; i++)
            if(skillIds[i] == rewardKey)
            {
                int count = GameData.getCount(skillSlots[i]);
                GameData.setCount(skillSlots[i], ++count);
            }

        // Items 21 and 30 also bump static SkillEffect counters, which decide rows 2 and 3 below
        // in place of the stored counters.
        if(rewardKey == 21)
            SkillEffect.pendingCount++;
        if(rewardKey == 30)
            SkillEffect.queueSize++;
        n = skillIds.length;
        for(int i = 0; i < n; i++)
        {
            int count = GameData.getCount(skillSlots[i]);
            // Rows 2 and 3 unlock when their static SkillEffect counter reaches 3, rather than by
            // unlockCounts.
            if(i == 2)
            {
                if(SkillEffect.pendingCount >= 3)
                    slotItems[targetSlots[i]] = new SkillEffect(GameData.getItem(rewards[i]));
                continue;
            }
            if(i == 3)
            {
                if(SkillEffect.queueSize >= 3)
                    slotItems[targetSlots[i]] = new SkillEffect(GameData.getItem(rewards[i]));
                continue;
            }
            // Rows 0 and 1 unlock at 5 stored wins. The check runs on every call, so once a
            // threshold is reached the swap is applied again each time.
            if(count >= unlockCounts[i])
                slotItems[targetSlots[i]] = new SkillEffect(GameData.getItem(rewards[i]));
        }

    }

    /**
     * Moves the pointer one slot in the spin direction and wraps around the 16 positions:
     * clockwise from 15 to 0, and the other way from 0 to 15.
     */
    private void advancePointer()
    {
        if(clockwise)
            selected++;
        else
            selected--;
        if(selected < 0)
            selected = slotPositions.length - 1;
        if(selected >= slotPositions.length)
            selected = 0;
    }

    /**
     * Called once per frame. During the intro only the intro is drawn. Otherwise the spin advances
     * unless a dialog is open, which holds it still; then the board, pointer, labels and any open
     * popups are drawn in that order.
     */
    public final void paint(Graphics g)
    {
        frame++;
        if(animating)
        {
            drawIntro(g);
            return;
        }
        if(dialog.isActive())
            dialog.update();
        else
        if(spinning)
        {
            tickCounter++;
            // speeds[stage] is a frame interval: 1 advances every frame, 2 every other frame and 4
            // every fourth. A negative value passes the check on every frame and advances that
            // many slots, so -2 moves two slots per frame.
            if(tickCounter >= speeds[spinStage])
            {
                if(speeds[spinStage] > 0)
                    advancePointer();
                else
                for(int d = speeds[spinStage]; d < 0; d++)
                    advancePointer();

                tickCounter = 0;
            }
            stepCounter++;
            // Each stage lasts spinDurations[stage] frames. When the last stage (index 3) ends,
            // the pointer stops and the prize is granted.
            if(stepCounter >= spinDurations[spinStage])
                if(spinStage == spinDurations.length - 1)
                {
                    StringBuffer message = new StringBuffer();
                    // A null slot gives only the fixed consolation message.
                    if(slotItems[selected] == null)
                    {
                        message.append("R\u1EA5t ti\u1EBFc!");
                    } else
                    {
                        short grantedType = slotItems[selected].getType();
                        message.append(StringTable.getInstance().getChars((short)24)).append(slotItems[selected].info.description).append('X').append(slotItems[selected].amount);
                        // Special effects are applied at once through the shared
                        // SkillEffect.EMPTY, whose info is overwritten first; other items are
                        // given to the hero as unlocked skills.
                        if(SkillEffect.isSpecialEffect(grantedType))
                        {
                            message.append(", \u0111\u00e3 l\u1eadp t\u1ee9c s\u1eed d\u1ee5ng");
                            SkillEffect.EMPTY.info = GameData.getItem(grantedType);
                            SkillEffect.EMPTY.applyToPlayer();
                        } else
                        {
                            GameData.hero.unlockSkill(grantedType);
                        }
                        // Counts the win so that a reached threshold can swap slot contents before
                        // the next spin.
                        refreshSlots(slotItems[selected].getType());
                    }
                    dialog.showMessage(message.toString().toCharArray());
                    spinning = false;
                    // A positive freeSpins counts down. When it reaches 0 and the result dialog is
                    // dismissed, keyPressed closes the screen.
                    if(freeSpins > 0)
                        freeSpins--;
                    // The allowance is spent unless the tutorial is running or this spin brought
                    // freeSpins to 0. The stored used count is maxSpins minus spinsLeft, for
                    // example 3 - 1 = 2.
                    if(spinsLeft > 0 && !inTutorial && freeSpins != 0)
                    {
                        spinsLeft--;
                        GameData.setCount("C\u00f2n th\u1eeba s\u1ed1 l\u1ea7n ", maxSpins - spinsLeft);
                    }
                } else
                {
                    // Moving to the next stage restarts both counters, so each stage's duration
                    // and interval count from zero.
                    spinStage++;
                    stepCounter = 0;
                    tickCounter = 0;
                }
        }
        drawScreen(g);
        // The pointer is drawn one pixel up and left of the selected slot's corner, offset by the
        // board origin.
        g.drawImage(pointerImage, (slotPositions[selected][0] + boardX) - 1, (slotPositions[selected][1] + boardY) - 1, 0);
        // In the tutorial, or on the last free spin, the counter text shows a fixed 1 instead of
        // spinsLeft.
        if(!spinning && (inTutorial || freeSpins == 1))
        {
            StringBuffer info = new StringBuffer("C\u00f2n th\u1eeba s\u1ed1 l\u1ea7n :").append(1);
            g.setColor(0xfff8b2);
            BitmapFont.getInstance().drawAlignedString(g, info.toString(), 120, 115, 17);
            g.drawImage(labelImage, 120, 180, 17);
            g.setColor(0xf7f2cb);
            BitmapFont.getInstance().drawAlignedString(g, caption, 120, 185, 17);
        } else
        if(!spinning && !dialog.isActive())
        {
            g.drawImage(labelImage, 120, 180, 17);
            g.setColor(0xf7f2cb);
            BitmapFont.getInstance().drawAlignedString(g, caption, 120, 185, 17);
            // With allowance left, the remaining count is shown; otherwise the text shows the gold
            // price of the next paid spin from priceOf(spinCount).
            if(spinsLeft > 0)
            {
                StringBuffer info = new StringBuffer("C\u00f2n th\u1EEBa s\u1ED1 l\u1EA7n :").append(spinsLeft);
                g.setColor(0xfff8b2);
                BitmapFont.getInstance().drawAlignedString(g, info.toString(), 120, 115, 17);
            } else
            {
                StringBuffer info = new StringBuffer("T\u1ED1n :").append(priceOf(spinCount));
                g.setColor(0xfff8b2);
                BitmapFont.getInstance().drawAlignedString(g, info.toString(), 120, 115, 17);
            }
        }
        // While spinning, the label shows stopText, since the confirm key then hurries the spin.
        if(spinning && !dialog.isActive())
        {
            g.drawImage(labelImage, 120, 180, 17);
            g.setColor(0xf7f2cb);
            BitmapFont.getInstance().drawAlignedString(g, stopText, 120, 185, 17);
        }
        drawHighlight(g);
        // The dialog is drawn last and the method returns early, so the message box and purchase
        // overlay are not drawn while the dialog is open.
        if(dialog.isActive())
        {
            dialog.update();
            dialog.paint(g);
            return;
        }
        if(GameData.world.messageBox.isActive())
        {
            GameData.world.messageBox.update();
            GameData.world.messageBox.paint(g);
        }
        // The message box is drawn again after the purchase overlay so that it stays on top of it.
        if(GameData.purchaseOverlay.isActive())
        {
            GameData.purchaseOverlay.draw(g);
            if(GameData.world.messageBox.isActive())
            {
                GameData.world.messageBox.update();
                GameData.world.messageBox.paint(g);
            }
        }
    }

    /**
     * Ignores keys during the intro. A key goes first to the dialog, then to the world message
     * box, then to the purchase overlay, and reaches the wheel only when none of them is open. 53
     * and -5 act as confirm, and -7 acts as back.
     */
    public final void keyPressed(int key)
    {
        if(animating)
            return;
        if(dialog.isActive())
        {
            dialog.onKey(key);
            // Dismissing the dialog after the last free spin closes the screen, resumes the world
            // and tells the active script that its wait is done.
            if(!dialog.isActive() && freeSpins == 0 && !inTutorial)
            {
                GameCanvas.popScreen();
                GameData.world.paused = false;
                if(GameData.activeScript != null)
                    GameData.activeScript.onAnimDone(0, null);
            }
            // In the tutorial the same key falls through, so it can also advance the tutorial
            // step.
            if(!inTutorial)
                return;
        }
        if(GameData.world.messageBox.isActive())
            GameData.world.messageBox.onKey(key);
        else
        if(GameData.purchaseOverlay != null && GameData.purchaseOverlay.isActive())
            GameData.purchaseOverlay.handleKey(key);
        else
        {
            // During the tutorial, the confirm key steps through the tutorial texts
            if(inTutorial)
                if(key == 53 || key == -5)
                    switch(tutorialStep)
                    {
                    // Step 0 shows the second text, and the key is set to 0 so no spin starts.
                    case 0:
                        key = 0;
                        tutorialStep++;
                        dialog.showMessage(tutorialText2);
                        break;

                    // Step 1 leaves the confirm key as it is, so it goes on to start the
                    // tutorial's free spin below.
                    case 1:
                        tutorialStep++;
                        break;

                    // At step 2, a press while spinning becomes -5 and hurries the spin. Once the
                    // result dialog is gone, the next press shows the third text.
                    case 2:
                        if(spinning)
                        {
                            key = -5;
                            break;
                        }
                        key = 0;
                        tutorialStep++;
                        dialog.showMessage(tutorialText3);
                        break;

                    // Step 3 shows the last text when not spinning, and the press is consumed
                    // either way.
                    case 3:
                        if(!spinning)
                        {
                            key = 0;
                            tutorialStep++;
                            dialog.showMessage(tutorialText4);
                        } else
                        {
                            key = 0;
                        }
                        break;

                    // Step 4 marks the tutorial done in the stored counter and leaves the screen
                    // the same way as the free-spin exit.
                    case 4:
                        key = 0;
                        GameData.setCount("H\u1ecdc v\u1ec1 Quay \u0111\u0129a", 1);
                        GameCanvas.popScreen();
                        GameData.world.paused = false;
                        if(GameData.activeScript != null)
                            GameData.activeScript.onAnimDone(0, null);
                        break;

                    default:
                        key = 0;
                        break;
                    }
                else
                    key = 0;
            // Confirm during a spin jumps to the slowest, last stage without resetting
            // stepCounter, so the spin stops as soon as stepCounter reaches spinDurations[3].
            if(key == -5 || key == 53)
            {
                if(spinning)
                {
                    if(spinStage < LAST_STAGE)
                        spinStage = LAST_STAGE;
                    return;
                }
                // Charging applies only in unlimited mode with no allowance left; for example,
                // with spinCount 1 the spin costs 480 gold.
                if(freeSpins < 0 && spinsLeft <= 0)
                {
                    int price = priceOf(spinCount);
                    // When gold is short, a confirm box with code 8 is shown and no spin starts;
                    // gold and spinCount stay unchanged.
                    if(GameData.hero.gold < price)
                    {
                        StringBuffer info = new StringBuffer();
                        info.append("B\u1EA1n ch\u1EC9 c\u00F2n ");
                        info.append(GameData.hero.gold);
                        info.append(", kh\u00F4ng \u0111\u1EE7 tr\u1EA3 ph\u00ED l\u1EA7n n\u00E0y");
                        info.append(price);
                        info.append(" kim ti\u1EC1n, c\u00F3 mua th\u00EAm kim ti\u1EC1n kh\u00F4ng?");
                        (GameData.world.messageBox).confirmCode = 8;
                        GameData.world.messageBox.showConfirm(info.toString().toCharArray());
                        return;
                    }
                    // Gold is taken and the purchase count stored before the spin, so the shown
                    // price for the next spin is already 80 higher.
                    GameData.hero.gold -= price;
                    spinCount++;
                    GameData.setCount("S\u1ED1 l\u1EA7n quay \u0111\u0129a", spinCount);
                }
                // Each spin gets fresh random stage durations and a direction taken from
                // GameData.randomInt(0, 100) >= 50.
                spinDurations = new int[speeds.length];
                for(int i = 0; i < spinDurations.length; i++)
                    spinDurations[i] = GameData.randomInt(10, 30);

                clockwise = GameData.randomInt(0, 100) >= 50;
                tickCounter = 0;
                stepCounter = 0;
                spinStage = 0;
                spinning = true;
            }
            // Back leaves only when not spinning, and it notifies the world's waiting runner
            // rather than the active script.
            if(key == -7 && !spinning)
            {
                GameCanvas.popScreen();
                GameData.world.paused = false;
                if(GameData.world.waitingRunner != null)
                    GameData.world.waitingRunner.onAnimDone(0, null);
                return;
            }
        }
    }

    /**
     * Maps a key for the tutorial the same way as the inline block in keyPressed. It returns the
     * key unchanged outside the tutorial, 0 when the step consumes it or the key is not confirm,
     * -5 to hurry a running spin at step 2, and the original key at step 1 so it can start a spin.
     */
    private int handleTutorialKey(int key)
    {
        if(!inTutorial)
            return key;
        if(key == 53 || key == -5)
            switch(tutorialStep)
            {
            case 0:
                tutorialStep++;
                dialog.showMessage(tutorialText2);
                return 0;

            case 1:
                tutorialStep++;
                return key;

            case 2:
                if(spinning)
                {
                    return -5;
                } else
                {
                    tutorialStep++;
                    dialog.showMessage(tutorialText3);
                    return 0;
                }

            case 3:
                if(spinning)
                {
                    return 0;
                } else
                {
                    tutorialStep++;
                    dialog.showMessage(tutorialText4);
                    return 0;
                }

            case 4:
                GameData.setCount("H\u1ecdc v\u1ec1 Quay \u0111\u0129a", 1);
                GameCanvas.popScreen();
                GameData.world.paused = false;
                if(GameData.activeScript == null)
                    return 0;
                GameData.activeScript.onAnimDone(0, null);
                return 0;
            }
        return 0;
    }

    /**
     * Performs one frame of the spin in the same way as the spinning branch of paint: an open
     * dialog is updated and holds the spin still; otherwise the pointer advances and stages end as
     * timed.
     */
    private void updateSpin()
    {
        if(dialog.isActive())
        {
            dialog.update();
            return;
        }
        if(!spinning)
            return;
        tickCounter++;
        if(tickCounter >= speeds[spinStage])
        {
            if(speeds[spinStage] > 0)
                advancePointer();
            else
            for(int d = speeds[spinStage]; d < 0; d++)
                advancePointer();

            tickCounter = 0;
        }
        stepCounter++;
        // Returning early keeps the current stage running until its duration is reached.
        if(stepCounter < spinDurations[spinStage])
            return;
        if(spinStage == spinDurations.length - 1)
        {
            StringBuffer message = new StringBuffer();
            if(slotItems[selected] == null)
            {
                message.append("R\u1EA5t ti\u1EBFc!");
            } else
            {
                short grantedType = slotItems[selected].getType();
                message.append(StringTable.getInstance().getChars((short)24)).append(slotItems[selected].info.description).append('X').append(slotItems[selected].amount);
                if(SkillEffect.isSpecialEffect(grantedType))
                {
                    message.append(", \u0111\u00e3 l\u1eadp t\u1ee9c s\u1eed d\u1ee5ng");
                    SkillEffect.EMPTY.info = GameData.getItem(grantedType);
                    SkillEffect.EMPTY.applyToPlayer();
                } else
                {
                    GameData.hero.unlockSkill(grantedType);
                }
                refreshSlots(slotItems[selected].getType());
            }
            dialog.showMessage(message.toString().toCharArray());
            spinning = false;
            if(freeSpins > 0)
                freeSpins--;
            if(spinsLeft > 0 && !inTutorial && freeSpins != 0)
            {
                spinsLeft--;
                GameData.setCount("C\u00f2n th\u1eeba s\u1ed1 l\u1ea7n ", maxSpins - spinsLeft);
            }
        } else
        {
            spinStage++;
            stepCounter = 0;
            tickCounter = 0;
        }
    }

    /**
     * Covers the 240x320 screen with the translucent buffer as four 120x160 tiles at x 0 or 120
     * and y 0 or 160, dimming whatever was drawn beneath.
     */
    private void drawBackground(Graphics g)
    {
        ResourceUtil.drawRgbFrame(g, pixels, 0, 120, 0, 0, 120, 160, true);
        ResourceUtil.drawRgbFrame(g, pixels, 0, 120, 0, 160, 120, 160, true);
        ResourceUtil.drawRgbFrame(g, pixels, 0, 120, 120, 0, 120, 160, true);
        ResourceUtil.drawRgbFrame(g, pixels, 0, 120, 120, 160, 120, 160, true);
    }

    /**
     * Draws the wheel screen apart from the pointer and labels. The board is 164 pixels wide at
     * boardX 38, so its centre column is x 120, and the frame corners, panel, result frame and
     * name label all line up on it.
     */
    private void drawScreen(Graphics g)
    {
        drawBackground(g);
        int topY = boardY;
        int bottomY = boardY + 175;
        int frameW = frameImage.getWidth();
        int frameH = frameImage.getHeight();
        g.setColor(0x181511);
        g.fillRect(boardX, boardY, 164, 175);
        g.setColor(0xb4a599);
        g.fillRect(boardX, boardY, 1, 175);
        g.setColor(0x383259);
        g.fillRect(boardX, boardY, 164, 2);
        g.setColor(0);
        g.fillRect(boardX, (boardY + 175) - 2, 164, 2);
        // The four frame corner pieces meet at x 120, 7 pixels inside the top and bottom edges of
        // the board.
        g.drawImage(frameImage, 120, topY + 7, 40);
        ResourceUtil.drawRegionOrImage(g, frameImage, 0, 0, frameW, frameH, 2, 120, topY + 7, 36);
        ResourceUtil.drawRegionOrImage(g, frameImage, 0, 0, frameW, frameH, 1, 120, bottomY - 7, 24);
        ResourceUtil.drawRegionOrImage(g, frameImage, 0, 0, frameW, frameH, 3, 120, bottomY - 7, 0);
        // The 30-pixel black bands are redrawn after the board, so a board shifted during the
        // intro is cut to the middle 260 rows.
        g.setColor(0);
        g.fillRect(0, 0, 240, 30);
        g.fillRect(0, 290, 240, 30);
        ResourceUtil.drawRegionOrImage(g, background, 0, 0, background.getWidth(), background.getHeight(), 1, 0, 30, 0);
        g.drawImage(background, 0, 290, 36);
        int panelX = boardX + 34;
        int panelY = boardY + 37;
        g.setColor(0x232218);
        g.fillRect(panelX, panelY, 96, 100);
        g.setColor(0x736b63);
        g.fillRect(panelX, panelY, 96, 1);
        g.fillRect(panelX, panelY, 1, 100);
        g.setColor(0);
        g.fillRect(panelX, (panelY + 100) - 1, 96, 1);
        g.fillRect((panelX + 96) - 1, panelY, 1, 100);
        int labelX = boardX + 44;
        int labelY = boardY + 87;
        g.drawImage(resultFrame, 120, boardY + 62, 17);
        // The enlarged view shows the selected slot's item and stays empty for a null slot.
        if(slotItems[selected] != null)
            slotItems[selected].info.draw(g, 112, boardY + 62 + 5);
        g.setColor(0x181511);
        g.fillRect(labelX, labelY, 76, 16);
        g.setColor(0);
        g.fillRect(labelX, labelY, 76, 1);
        g.setColor(0x736b63);
        g.fillRect(labelX, labelY + 1, 1, 15);
        g.fillRect((labelX + 76) - 1, labelY + 1, 1, 15);
        SkillEffect item;
        if((item = slotItems[selected]) != null)
        {
            // The item name is colored by the item's tier.
            g.setColor(SkillEffect.colorForLevel(item.info.tier));
            BitmapFont.getInstance().drawAlignedString(g, new String(item.info.description), 120, labelY + 3, 17);
        }
        // Slots are drawn after the centre panel, with each item icon 6 pixels inside its slot
        // image.
        for(int i = 0; i < slotPositions.length; i++)
        {
            g.drawImage(slotImage, slotPositions[i][0] + boardX, slotPositions[i][1] + boardY, 0);
            if(slotItems[i] != null)
                slotItems[i].info.draw(g, slotPositions[i][0] + boardX + 6, slotPositions[i][1] + boardY + 6);
        }

        drawButton(g, null, backText);
    }

    /**
     * Lifecycle callbacks with no effect on this screen; getWaitingRunner reports no runner.
     */
    public final void onConfirmYes()
    {
    }

    public final void onConfirmNo()
    {
    }

    public final ScriptRunner getWaitingRunner()
    {
        return null;
    }

    /**
     * Index of the slowest speed stage, the last entry of speeds, which the confirm key jumps to
     * during a spin.
     */
    private static final int LAST_STAGE = 3;
    private static final int BASE_PRICE = 400;
    private static final int PRICE_STEP = 80;
    /**
     * Positive: free spins left before exit. 0: exit once the result dialog closes. Negative:
     * unlimited session, spending the allowance and then gold.
     */
    private int freeSpins;
    /**
     * Paid spins bought so far, loaded from and saved to GameData, which sets the price through
     * priceOf.
     */
    private int spinCount;
    /**
     * Free allowance still available, computed as maxSpins minus the stored used count.
     */
    private int spinsLeft;
    private int maxSpins = 3;
    private int boardX = 38;
    /**
     * Board origin; the intro shifts boardY only while it draws.
     */
    private int boardY = 72;
    /**
     * Frame counter whose low bit makes the tutorial highlight blink.
     */
    private int frame;
    private Image buttonImage;
    private int buttonWidth;
    private char backText[];
    private Image slotImage;
    private Image frameImage;
    private Image resultFrame;
    private Image pointerImage;
    private Image background;
    private Image labelImage;
    /**
     * Vertical offsets for intro frames 6 to 12, each applied on its own and undone after drawing.
     */
    private int introOffsets[] = {
        -100, -20, 10, -15, -5, -10, -5
    };
    private SkillPopup dialog;
    private String caption;
    private String stopText;
    /**
     * Frame interval per stage. Negative values step several slots per frame and positive ones
     * wait that many frames per step, so the spin slows from fastest to slowest.
     */
    private int speeds[] = {
        -2, 1, 2, 4
    };
    /**
     * Length in frames of each stage, drawn again for every spin.
     */
    private int spinDurations[];
    private int tickCounter;
    private int spinStage;
    private int stepCounter;
    private boolean clockwise;
    private boolean spinning;
    /**
     * Index into slotPositions and slotItems of the slot under the pointer, kept within 0 to 15 by
     * advancePointer.
     */
    private int selected;
    /**
     * True until the intro finishes; while set, keys are ignored and paint draws only the intro.
     */
    private boolean animating = true;
    private int introFrame;
    private int pixels[];
    /**
     * Slot offsets from the board origin, sixteen in clockwise screen order from the top-left
     * corner, about 32 pixels apart along each side.
     */
    private int slotPositions[][] = {
        {
            3, 6
        }, {
            35, 6
        }, {
            67, 6
        }, {
            99, 6
        }, {
            131, 6
        }, {
            131, 39
        }, {
            131, 73
        }, {
            131, 105
        }, {
            131, 138
        }, {
            99, 138
        }, {
            67, 138
        }, {
            35, 138
        }, {
            3, 138
        }, {
            3, 105
        }, {
            3, 73
        }, {
            3, 39
        }
    };
    /**
     * Item ids for slots 0 to 14 in slot order; slot 15 gets none.
     */
    private short itemIds[] = {
        17, 18, 32, 33, 34, 35, 127, 81, 19, 125, 
        30, 38, 20, 36, 21
    };
    /**
     * Items shown in each slot, replaced by refreshSlots when unlock thresholds are met.
     */
    private SkillEffect slotItems[];
    private boolean inTutorial;
    /**
     * Tutorial step from 0 to 4, advanced by the confirm key in keyPressed and read by
     * drawHighlight.
     */
    private int tutorialStep;
    private char tutorialText1[];
    private char tutorialText2[];
    private char tutorialText3[];
    private char tutorialText4[];

}
