/*
 * Drains a queue of raw key events and turns each one into game actions. The handler chooses a
 * branch from the active mode: text entry while a dialog is open, a per-key handler outside the
 * overlay modes, and otherwise a branch picked by the value of contrast. Held-key state is kept in
 * cellRevealed so that one event can also be checked against keys that are still held down. Some
 * key codes stand for a single key and others for a group of keys listed in frameIndexTable;
 * isKeyGroupPressed and matchesKey both decode these. The queue must be filled (counters, flags
 * and animTick) before handleKeys runs, and handleKeys empties it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * A GameCanvas that also implements Runnable; nearly all of its state is static, so every instance
 * shares it.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    /**
     * Fields with no comment are not read in the code here; their meaning comes from other members
     * of the class.
     */
    private static int[] pixels;
    private static int frameCounter;
    private static byte[] rowBuffer = new byte[35020];
    private static boolean busy;
    private static byte[] decodeBuffer = new byte[35020];
    private static Image[] images = new Image[427];
    private static boolean[] frameDone;
    private static int bufferPos;
    private static int selectedIndex = -1;
    private static int cursorCol = -1;
    private static int currentTime;
    private static boolean clearPending;
    private static int comboCount;
    private static int dragX;
    private static int bonusLevel;
    private static byte[] colorTable;
    private static short[] frameIndexTable;
    private static boolean demoMode;
    /**
     * Key-event queue: slot i holds the key code of event i; only the first animTick slots are
     * valid.
     */
    private static int[] counters = new int[20];
    /**
     * Held state for each key code below 264. It is set when a press is dequeued and cleared when
     * a release is dequeued.
     */
    private static boolean[] cellRevealed = new boolean[264];
    /**
     * Parallel to counters: true for a press event and false for a release.
     */
    private static boolean[] flags = new boolean[20];
    /**
     * Number of queued events in counters and flags; handleKeys sets it back to 0 after draining
     * them.
     */
    private static int animTick = 0;
    private static Graphics graphics;
    private static boolean debugMode = false;
    private static boolean dirty;
    private static boolean dirty2;
    private static int[] keyRepeatCounts = new int[5];
    private static int[] enemyStats = new int[5];
    private static int[] menuItemIds = new int[9];
    private static int cursorY;
    private static int stepSize;
    private static int maxDepth;
    private static int[] itemCosts = new int[150];
    private static String[] itemLabels = new String[150];
    private static int bannerHeight;
    private static String messageText;
    private static boolean dialogActive;
    private static int dialogLine;
    /**
     * Multi-tap slot (0..9) of the last text key, or -1 after an erase or key 200, so the next
     * digit key starts a new character.
     */
    private static int dialogResult;
    /**
     * Value of currentTime at the last text edit; a repeat of the same digit key within 1000 of it
     * cycles the letter instead of adding a new one.
     */
    private static int lastBlink;
    /**
     * Position of the current letter inside the current slot's letter run in dialogBitmapB.
     */
    private static int charIndex;
    private static boolean clearOnNextKey;
    /**
     * Start offsets into dialogBitmapB for each slot; slot s owns entries from dialogBitmapA[s] up
     * to, but not including, dialogBitmapA[s + 1].
     */
    private static byte[] dialogBitmapA;
    private static byte[] dialogBitmapB;
    private static boolean helpRequested;
    private static int fadeLevel2;
    private static byte[] imageData;
    private static int fallbackTarget;
    private static boolean hasMoved;
    private static int emptySlot;
    private static int[] cellType;
    private static int[] cellIndex;
    private static int costLevelC;
    private static int emptyMarker;
    private static int[] animY;
    private static int[] animFrame;
    private static int[] altarPending;
    private static int[] altarQueued;
    private static int[] gateHeld;
    private static int[] cardStates;
    private static boolean active;
    private static int bestSlot;
    private static int[] cardType;
    private static int[] cardSpriteId;
    private static int bossNextTime;
    private static int bossStage;
    private static int[] actionTypes;
    private static int actionCount;
    private static int cashCount;
    private static int checksumState;
    private static int checksumValue;
    private static int checksumSeed;
    private static int itemCount;
    private static int cellKindAtCursor;
    private static boolean exitPending;
    private static int hintTick;
    private static boolean canMove;
    private static int entryCount;
    private static boolean exitRequested;
    private static short[] effectBuffer;
    private static int contrast;
    private static int gameTime;

    private static void handleKeys() {
        // Processes events in queue order. A press updates the held state first, so group checks
        // made later for the same event already see that key as held.
        for (int index = 0; index < animTick; index++) {
            int cell = counters[index];
            if (flags[index]) {
                cellRevealed[cell] = true;
                // Text entry: digit keys work as multi-tap input, one code erases, and one group
                // raises helpRequested.
                if (dialogActive) {
                    int key = cell;
                    if (matchesKey(cell, 200)) {
                        dialogResult = -1;
                    } else {
                        int pressedKey = key;
                        int offset;
                        int slot;
                        // Maps codes 252..261 to slots 0..9 and all other codes to -1; for
                        // example, code 255 gives offset 3, which is slot 3.
                        if ((slot = (offset = key - 252) >= 0 && offset <= 9 ? offset : -1) != -1) {
                            resetText();
                            // Same slot again within 1000 time units: cycle to the next letter of
                            // that slot and overwrite the last character.
                            if (dialogResult == slot && currentTime - lastBlink < 1000) {
                                // Wraps modulo the slot's letter count; with 3 letters, charIndex
                                // runs 0, 1, 2, 0.
                                if (++charIndex == dialogBitmapA[slot + 1] - dialogBitmapA[slot]) {
                                    charIndex = 0;
                                }
                                if (messageText.length() > 0) {
                                    messageText = messageText.substring(0, messageText.length() - 1);
                                }
                                String text = messageText;
                                messageText = new StringBuffer().append(text).append((char) dialogBitmapB[dialogBitmapA[slot] + charIndex]).toString();
                            } else if (dialogResult != slot || currentTime - lastBlink >= 1000) {
                                // Starts a new character at the slot's first letter. When the text
                                // already has dialogLine characters, the last one is dropped
                                // first, so the length never goes past that limit.
                                charIndex = 0;
                                if (messageText.length() == dialogLine) {
                                    messageText = messageText.substring(0, messageText.length() - 1);
                                }
                                String text = messageText;
                                messageText = new StringBuffer().append(text).append((char) dialogBitmapB[dialogBitmapA[slot] + charIndex]).toString();
                            }
                            // Any digit key cancels a pending clear-on-next-key.
                            clearOnNextKey = false;
                            lastBlink = currentTime;
                            dialogResult = slot;
                        } else if (matchesKey(key, 196625)) {
                            helpRequested = true;
                        } else if (matchesKey(key, 131102)) {
                            // Erase: removes one character, sets clearPending only if there was
                            // something to remove, and sets dialogResult to -1 so the next digit
                            // starts a fresh letter.
                            resetText();
                            if (messageText.length() > 0) {
                                messageText = messageText.substring(0, messageText.length() - 1);
                                charIndex = 0;
                                clearPending = true;
                            }
                            clearOnNextKey = true;
                            lastBlink = currentTime;
                            dialogResult = -1;
                        }
                    }
                } else if (!dirty2) {
                    // With no overlay active, each pressed key goes straight to handleKey.
                    handleKey(cell);
                } else {
                    int key = cell;
                    // Mode 10: list selection. matchesKey tests only this event, while
                    // isKeyGroupPressed tests held keys, so a held direction repeats once for
                    // every event dequeued while it stays down.
                    if (contrast == 10) {
                        int pressedKey = key;
                        if (matchesKey(key, 198)) {
                            exitRequested = true;
                        }
                        if (matchesKey(pressedKey, 197)) {
                            commitMove(false);
                        }
                        // Moving the selection needs at least two entries.
                        if (isKeyGroupPressed(131076) && entryCount > 1) {
                            moveSelection(-1);
                        }
                        if (isKeyGroupPressed(131078) && entryCount > 1) {
                            moveSelection(1);
                        }
                        // bannerHeight is kept within 0..maxDepth by these guards before it
                        // scrolls either way.
                        if (isKeyGroupPressed(131072) && bannerHeight > 0) {
                            scroll(4);
                        }
                        if (isKeyGroupPressed(131074) && bannerHeight < maxDepth) {
                            scroll(2);
                        }
                    } else if (matchesKey(key, 197)) {
                        resumeGame();
                    } else if (contrast == 1) {
                        // Paging a message: each confirm adds stepSize to bannerHeight. Once
                        // bannerHeight has reached maxDepth, the next confirm either advances the
                        // stage (when hintTick is not -1) or turns paging off.
                        if (canMove && exitPending && !isStageRunning()) {
                            if (matchesKey(key, 196616)) {
                                if (bannerHeight < maxDepth) {
                                    int step = 1;
                                    // The step is undone only if it goes past maxDepth + stepSize
                                    // - 1. For example, with maxDepth 10 and stepSize 4, a
                                    // bannerHeight of 9 becomes 13 and is kept.
                                    if ((bannerHeight += stepSize) > maxDepth + stepSize - 1) {
                                        bannerHeight -= stepSize;
                                    }
                                } else if (hintTick != -1) {
                                    updateStage();
                                } else {
                                    canMove = false;
                                }
                                // Clears key state after a page step, so a held confirm does not
                                // also act on the next page.
                                resetKeys();
                            }
                            if (matchesKey(key, 131072) && bannerHeight > 0) {
                                scroll(4);
                            }
                            if (matchesKey(key, 131074) && bannerHeight < maxDepth) {
                                scroll(2);
                            }
                        } else if (isStageRunning() && matchesKey(key, 262166)) {
                            updateStage();
                        } else if (cashCount >= 0) {
                            int pressedKey = key;
                            if (cashCount > 0 && cashCount < 4) {
                                // Left and right cycle checksumState with wraparound: with
                                // itemCount 4, stepping back from 0 gives 3.
                                if (matchesKey(pressedKey, 131076) && --checksumState < 0) {
                                    checksumState = itemCount - 1;
                                }
                                if (matchesKey(pressedKey, 131078) && ++checksumState >= itemCount) {
                                    checksumState = 0;
                                }
                                // Confirm is accepted only 200 or more gameTime units after the
                                // previous accepted confirm, and checksumSeed records when that
                                // was.
                                if (matchesKey(pressedKey, 131083) && gameTime >= checksumSeed + 200) {
                                    checksumSeed = gameTime;
                                    int done;
                                    applyBlock: {
                                        // While exitPending is set, only fixed pairs are accepted:
                                        // cell kind 2 needs item 0, kind 10 needs item 3, and kind
                                        // 16 needs item 2. Any other pair leaves the picker open
                                        // (done = 0).
                                        if (exitPending) {
                                            int ok;
                                            if (cellKindAtCursor == 2) {
                                                ok = 0;
                                                if (checksumState == 0) {
                                                    ok = 1;
                                                }
                                            } else if (cellKindAtCursor == 10) {
                                                ok = 0;
                                                if (checksumState == 3) {
                                                    ok = 1;
                                                }
                                            } else if (cellKindAtCursor == 16) {
                                                ok = 0;
                                                if (checksumState == 2) {
                                                    ok = 1;
                                                }
                                            } else {
                                                ok = 0;
                                            }
                                            if (ok == 0) {
                                                done = 0;
                                                break applyBlock;
                                            }
                                        }
                                        int oldActionCount = actionCount;
                                        if (cashCount == 1) {
                                            // The last picker entry, itemCount - 1, adds no
                                            // action. All three picker modes add the same action.
                                            if (checksumState != itemCount - 1) {
                                                addAction(checksumValue, checksumState);
                                            }
                                        } else if (cashCount == 2) {
                                            if (checksumState != itemCount - 1) {
                                                addAction(checksumValue, checksumState);
                                            }
                                        } else if (cashCount == 3 && checksumState != itemCount - 1) {
                                            addAction(checksumValue, checksumState);
                                        }
                                        // When this confirm creates the first queued action, that
                                        // action's slot is selected.
                                        if (oldActionCount == 0 && actionCount > 0) {
                                            selectSlot(actionTypes[0]);
                                        }
                                        if (exitPending) {
                                            updateStage();
                                        }
                                        done = 1;
                                    }
                                    // Closes the picker only when the choice was applied.
                                    if (done != 0) {
                                        cashCount = -1;
                                    }
                                }
                            }
                        } else {
                            int flag = 0;
                            // On cell kind 13 only the group-131072 key is accepted; it advances
                            // the stage and then also scrolls by (0, -1) in the chain below.
                            if (cellKindAtCursor == 13) {
                                flag = 1;
                            }
                            if (flag != 0) {
                                // Any other key skips straight to the next queued event.
                                if (!matchesKey(key, 131072)) {
                                    continue;
                                }
                                updateStage();
                            }
                            // Eight directions: the two-key groups move along one axis, and the
                            // single codes 253, 255, 259 and 261 move diagonally.
                            if (matchesKey(key, 131076)) {
                                updateScroll(-1, 0);
                            } else if (matchesKey(key, 131078)) {
                                updateScroll(1, 0);
                            } else if (matchesKey(key, 131072)) {
                                updateScroll(0, -1);
                            } else if (matchesKey(key, 131074)) {
                                updateScroll(0, 1);
                            } else if (matchesKey(key, 253)) {
                                updateScroll(-1, -1);
                            } else if (matchesKey(key, 255)) {
                                updateScroll(1, -1);
                            } else if (matchesKey(key, 259)) {
                                updateScroll(-1, 1);
                            } else if (matchesKey(key, 261)) {
                                updateScroll(1, 1);
                            } else if (matchesKey(key, 131083)) {
                                int currentSlot = findCurrentSlot();
                                // Stamps the time of the confirm in costLevelC before any branch
                                // below can skip the rest.
                                costLevelC = gameTime;
                                // In a pending-exit stage with no category and no blocking
                                // tutorial, confirm only advances the stage.
                                if (exitPending && currentStageCategory() == -1 && !needsBlockingTutorial()) {
                                    updateStage();
                                } else {
                                    if (exitPending) {
                                        // While exitPending is set, confirm goes on only on an
                                        // eligible slot with no earlier move and no queued action;
                                        // otherwise the event is dropped.
                                        if (needsBlockingTutorial() || !isSlotOfCategory(currentSlot) || (hasMoved || actionCount > 0)) {
                                            continue;
                                        }
                                        int stageFlag = 0;
                                        if (cellKindAtCursor == 1 || cellKindAtCursor == 15) {
                                            stageFlag = 1;
                                        }
                                        if (stageFlag != 0) {
                                            updateStage();
                                        }
                                    }
                                    // Works out the target carried by the last special action. A
                                    // move queued after it (moveIndex > specialIndex) clears the
                                    // target. With no special and no move, fallbackTarget is used
                                    // when it is set.
                                    if (currentSlot != emptySlot) {
                                        int specialIndex = findLastSpecialAction();
                                        int moveIndex = findLastMoveAction();
                                        int level;
                                        if (specialIndex != -1) {
                                            if (moveIndex <= specialIndex) {
                                                int actionType = actionTypes[specialIndex];
                                                // The target is the stored state of the cell the
                                                // special action points at, chosen by its cell type;
                                                // type 7 uses bestSlot, and other types give no
                                                // target.
                                                switch (cellType[actionType]) {
                                                    case 1:
                                                        level = altarPending[cellIndex[actionType]];
                                                        break;
                                                    case 2:
                                                        level = gateHeld[cellIndex[actionType]];
                                                        break;
                                                    case 3:
                                                        level = cardStates[cellIndex[actionType]];
                                                        break;
                                                    case 7:
                                                        level = bestSlot;
                                                        break;
                                                    default:
                                                        level = emptyMarker;
                                                        break;
                                                }
                                            } else {
                                                level = emptyMarker;
                                            }
                                        } else if (moveIndex == -1 && fallbackTarget != emptyMarker) {
                                            level = fallbackTarget;
                                        } else {
                                            level = emptyMarker;
                                        }
                                        int target = level;
                                        int oldActionCount = actionCount;
                                        int blocked = 0;
                                        // blocked means there is no target and the frozen state is
                                        // off; several cases below use it to queue action -3 or
                                        // -7.
                                        if (target == emptyMarker && !isFrozenState()) {
                                            blocked = 1;
                                        }
                                        int blockedFlag = blocked;
                                        // Chooses an action by the type of the selected cell. A
                                        // plain break leaves the switch and reaches the shared
                                        // tail (action -4 if there is a target, or -6 if frozen),
                                        // whereas break cellSwitch skips that tail.
                                        cellSwitch: {
                                            switch (cellType[currentSlot]) {
                                                case 0:
                                                    {
                                                        int slotIndex = cellIndex[currentSlot];
                                                        int kind;
                                                        // Card kind 3 needs a target that pairsEqual matches
                                                        // against the card's sprite id; with no target it
                                                        // acts only when frozen.
                                                        if ((kind = cardType[slotIndex]) == 3) {
                                                            if (target != emptyMarker) {
                                                                if (pairsEqual(target, cardSpriteId[slotIndex])) {
                                                                    addAction(currentSlot, -4);
                                                                }
                                                                break;
                                                            }
                                                            if (isFrozenState()) {
                                                                addAction(currentSlot, -6);
                                                            }
                                                            break;
                                                        }
                                                        if (kind == 1) {
                                                            if (isFrozenState()) {
                                                                addAction(currentSlot, -6);
                                                                break;
                                                            }
                                                            addAction(currentSlot, -9);
                                                            break;
                                                        }
                                                        if (kind == 5) {
                                                            addAction(currentSlot, -8);
                                                            break;
                                                        }
                                                        if (kind == 2) {
                                                            if (isFrozenState()) {
                                                                addAction(currentSlot, -6);
                                                            }
                                                            break;
                                                        }
                                                        // Kinds 4 and 6 skip the shared tail; every other
                                                        // kind not handled above reaches it.
                                                        if (kind != 4 && kind != 6) {
                                                            break;
                                                        }
                                                        break cellSwitch;
                                                    }
                                                case 1:
                                                    {
                                                        int slotIndex = cellIndex[currentSlot];
                                                        // Altar: when blocked, an occupied altar queues
                                                        // action -3. When both altar slots are empty, a
                                                        // sub-screen opens and the event ends, so neither
                                                        // the -2 fallback nor auto-select runs.
                                                        if (blockedFlag != 0 && altarPending[slotIndex] != emptyMarker) {
                                                            addAction(currentSlot, -3);
                                                            break cellSwitch;
                                                        }
                                                        if (altarQueued[slotIndex] == emptyMarker && altarPending[slotIndex] == emptyMarker) {
                                                            enterScreen(1, currentSlot);
                                                            continue;
                                                        }
                                                        break cellSwitch;
                                                    }
                                                case 2:
                                                    {
                                                        int slotIndex = cellIndex[currentSlot];
                                                        // Gate: when blocked, a held gate with no tag value
                                                        // queues -3. With a target, a held gate needs
                                                        // canLink and queues -5, while an empty gate queues
                                                        // -4.
                                                        if (blockedFlag != 0 && gateHeld[slotIndex] != emptyMarker && !hasTagValue(slotIndex)) {
                                                            addAction(currentSlot, -3);
                                                            break cellSwitch;
                                                        }
                                                        if (target != emptyMarker) {
                                                            if (gateHeld[slotIndex] != emptyMarker) {
                                                                if (canLink(gateHeld[slotIndex], target)) {
                                                                    // Two animY entries per target. The index is
                                                                    // target*2 + countPairItems(target) - 1; for
                                                                    // example, target 3 with a count of 1 reads entry 6.
                                                                    // A -1 there opens the gate sub-screen instead of
                                                                    // queuing an action.
                                                                    if (animY[(target << 1) + countPairItems(target) - 1] == -1) {
                                                                        enterScreen(2, currentSlot);
                                                                        continue;
                                                                    }
                                                                    addAction(currentSlot, -5);
                                                                }
                                                            } else {
                                                                if (animY[(target << 1) + countPairItems(target) - 1] == -1) {
                                                                    enterScreen(2, currentSlot);
                                                                    continue;
                                                                }
                                                                addAction(currentSlot, -4);
                                                            }
                                                        }
                                                        break cellSwitch;
                                                    }
                                                case 3:
                                                    {
                                                        int slotIndex = cellIndex[currentSlot];
                                                        // Card slot: the same rules as a gate, but it uses
                                                        // cardStates, hasCounterValue and the animFrame
                                                        // table, and opens sub-screen 3.
                                                        if (blockedFlag != 0 && cardStates[slotIndex] != emptyMarker && !hasCounterValue(slotIndex)) {
                                                            addAction(currentSlot, -3);
                                                            break cellSwitch;
                                                        }
                                                        if (target != emptyMarker) {
                                                            if (cardStates[slotIndex] != emptyMarker) {
                                                                if (canLink(cardStates[slotIndex], target)) {
                                                                    if (animFrame[(target << 1) + countPairItems(target) - 1] == -1) {
                                                                        enterScreen(3, currentSlot);
                                                                        continue;
                                                                    }
                                                                    addAction(currentSlot, -5);
                                                                }
                                                            } else {
                                                                if (animFrame[(target << 1) + countPairItems(target) - 1] == -1) {
                                                                    enterScreen(3, currentSlot);
                                                                    continue;
                                                                }
                                                                addAction(currentSlot, -4);
                                                            }
                                                        }
                                                        break cellSwitch;
                                                    }
                                                case 4:
                                                    // When blocked, this cell type queues -7 only if
                                                    // countPendingStops() finds stops.
                                                    if (blockedFlag != 0 && countPendingStops() > 0) {
                                                        addAction(currentSlot, -7);
                                                    }
                                                    break cellSwitch;
                                                case 5:
                                                    break;
                                                case 6:
                                                    // This cell type queues -10 only while active is
                                                    // false.
                                                    if (!active) {
                                                        addAction(currentSlot, -10);
                                                    }
                                                    break cellSwitch;
                                                case 7:
                                                    // Special cell: with no target and a special
                                                    // pending, it queues -3. With a target, it queues -5
                                                    // when pending and canLink with bestSlot allows it,
                                                    // or -4 when nothing is pending.
                                                    if (target == emptyMarker && isPendingSpecial()) {
                                                        addAction(currentSlot, -3);
                                                        break cellSwitch;
                                                    }
                                                    if (target != emptyMarker) {
                                                        if (isPendingSpecial()) {
                                                            if (canLink(bestSlot, target)) {
                                                                addAction(currentSlot, -5);
                                                            }
                                                        } else {
                                                            addAction(currentSlot, -4);
                                                        }
                                                    }
                                                    break cellSwitch;
                                                default:
                                                    break cellSwitch;
                                            }
                                            if (target != emptyMarker) {
                                                addAction(currentSlot, -4);
                                            } else if (isFrozenState()) {
                                                addAction(currentSlot, -6);
                                            }
                                        }
                                        // When no branch added an action, action -2 is queued on
                                        // the slot, so a confirm always records at least one
                                        // action unless the event ended early.
                                        if (oldActionCount == actionCount) {
                                            int idx = currentSlot;
                                            addAction(currentSlot, -2);
                                        }
                                        // Auto-selects the first action's slot, but not when that
                                        // slot's cell type is 6.
                                        if (oldActionCount == 0 && actionCount > 0 && cellType[actionTypes[0]] != 6) {
                                            selectSlot(actionTypes[0]);
                                        }
                                    }
                                }
                            }
                        }
                    } else if (contrast == 7) {
                        int pressedKey = key;
                        // Mode 7: confirm advances the menu, and held group keys scroll within the
                        // bannerHeight limits.
                        if (matchesKey(key, 196616)) {
                            advanceMenu();
                        }
                        if (isKeyGroupPressed(131072) && bannerHeight > 0) {
                            scroll(4);
                        }
                        if (isKeyGroupPressed(131074) && bannerHeight < maxDepth) {
                            scroll(2);
                        }
                    } else if (contrast == 6) {
                        int pressedKey = key;
                        if (matchesKey(key, 196616)) {
                            // Mode 6: confirm records the press time in fadeLevel2.
                            fadeLevel2 = gameTime;
                        }
                        if (isKeyGroupPressed(131072) && bannerHeight > 0) {
                            scroll(4);
                        }
                        if (isKeyGroupPressed(131074) && bannerHeight < maxDepth) {
                            scroll(2);
                        }
                    } else if (contrast == 5 || contrast == 3 || contrast == 9) {
                        int pressedKey = key;
                        // Modes 5, 3 and 9 take input only while bossStage is set and the wait at
                        // bossNextTime (none when it is -1) has not passed. Confirm sets
                        // bossNextTime to gameTime, which ends the wait from then on.
                        if ((bossNextTime == -1 || gameTime < bossNextTime) && bossStage != -1) {
                            if (matchesKey(pressedKey, 131072)) {
                                scroll(4);
                            } else if (matchesKey(pressedKey, 131074)) {
                                scroll(2);
                            } else if (matchesKey(pressedKey, 196616)) {
                                bossNextTime = gameTime;
                            }
                        }
                    }
                }
            } else if (cellRevealed[cell]) {
                // A release clears the held state, but only for a key that is marked as held.
                cellRevealed[cell] = false;
            }
        }
        // The queue is emptied even if no event matched, so each event is handled only once.
        animTick = 0;
    }

    // Codes of 65536 and above name a group: count in the high half, offset into frameIndexTable in the low half.
    private static boolean isKeyGroupPressed(int group) {
        // Example: 196616 is 3 << 16 | 8, so the entries at frameIndexTable[8..10] are checked,
        // and the result is true if any of them is held.
        if (group >= 65536) {
            for (int n = 0; n < group >> 16; n++) {
                short id;
                // The mask (char) -1 keeps the low 16 bits. Entries of 264 or more are skipped,
                // since cellRevealed has only 264 slots.
                if ((id = frameIndexTable[(group & (char) -1) + n]) < 264 && cellRevealed[id]) {
                    return true;
                }
            }
            return false;
        }
        // A plain code counts only if it fits within cellRevealed; any other code returns false.
        if (group < 264) {
            return cellRevealed[group];
        }
        return false;
    }

    // Same group encoding as isKeyGroupPressed.
    private static boolean matchesKey(int key, int code) {
        // A plain code must equal the key exactly. A group code matches when the key appears among
        // its (code >> 16) table entries starting at offset code & 0xFFFF; for example, 131083
        // checks frameIndexTable[11] and [12].
        if (code < 65536) {
            boolean result = false;
            if (key == code) {
                result = true;
            }
            return result;
        }
        for (int j = 0; j < code >> 16; j++) {
            if (frameIndexTable[(code & (char) -1) + j] == key) {
                return true;
            }
        }
        return false;
    }

    private void refreshScreen() {
        // Clears dirty and sets debugMode before painting, so the paint sees the new flags.
        // serviceRepaints then blocks until the requested repaint has been drawn.
        dirty = false;
        debugMode = true;
        repaint();
        serviceRepaints();
    }
}
