/*
 * Runs a virtual pet game on a MIDP device. The whole pet state lives in one 315-byte array that
 * is stored as record 1 of the "simpets" record store. Each setter writes its field into that
 * array and calls saveGame at once, unless suspendSave holds the writes back as resetPet and
 * loadGame do. Messages are built in a pending buffer (beginEvent, the append methods,
 * commitEvent), held in a queue of up to 32, and turned into text by takeEvent or
 * takeNegatedEvent, which also mark the message's flag bits as seen. update and paint run the
 * splash screens until splashTimer reaches 0. After that, initGame walks the startup steps,
 * handleCommand reacts to menu choices, and processPending turns pendingOp into the next scene.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class PetsApp extends Game
{
    /**
     * Set to -1 by the constructor, so the first setInputMode call always rebuilds keyLetters.
     */
    public int inputMode;
    /**
     * The key index handled last; a second press of the same key rotates the candidates instead of
     * rebuilding them.
     */
    public int inputKey;
    /**
     * Kept equal to saveData[8] by setLanguage, which compares against it to skip a reload.
     */
    public int language;

    //splash screen
    private int splashTimer;
    /**
     * Row of GameTables.splashScreens being shown; -1 until update moves to the first row.
     */
    private int splashIndex;
    private Image splashImage;
    private Badge splashSprite;

    /**
     * Current entry of GameTables.startupSteps; 0 means the walk has not begun.
     */
    private int menuNav;

    /**
     * getName returns this same array, so its contents change on the next getName call. The
     * eleventh byte copies saveData[20], which setName never writes.
     */
    private byte[] nameBuffer = new byte[11];
    /**
     * Filled by getOwner the same way; the eleventh byte copies saveData[36], which setOwner
     * leaves untouched.
     */
    private byte[] ownerBuffer = new byte[11];

    /**
     * Layout: version int at 0, settings int at 4, language at 8, alive at 9, name at 10,
     * stats at 21, owner at 26, traits at 37, room at 40, visit count at 41. Ints follow: coins 42,
     * hunger 46, health 50, balance 54, stage 58, exp 62, level 66, slots from 70, timers from 90,
     * unlocks 198, skills from 202, seen flags 248 and 252, owned masks from 282, recent items
     * from 298.
     */
    private byte[] saveData = new byte[315];

    /**
     * Static, so it is shared by every instance; while true, saveGame returns without writing.
     */
    public static boolean suspendSave = false;

    /**
     * Created in onStart and painted five times by drawLoading, in frame 0 for empty and frame 1
     * for filled.
     */
    private Badge loadingIcon;

    /**
     * String 111, fetched again after each language change so the loading screen shows the current
     * language.
     */
    private byte[] statusText;

    /**
     * Filled in by the new-game screen before resetPet copies these pending fields into saveData.
     */
    public byte[] pendingName;
    /**
     * Copied to the stat bytes 21 to 24 by resetPet.
     */
    public int[] pendingStats = new int[4];
    public byte[] pendingOwner;
    public int[] pendingTraits = new int[2];

    /**
     * Queued messages, one per row. Column 0 holds the string id, which is negative for those
     * meant for takeNegatedEvent. Columns 1 to 9 hold arguments and end at -9999 unless all nine
     * are used.
     */
    private int[][] eventQueue = new int[32][10];
    /**
     * The triggerEvent flag of each queued row. Its high bit picks the seen word at 252 over the
     * one at 248, and dequeueEvent marks the rest of its bits as seen.
     */
    private int[] eventFlags = new int[32];
    public int eventCount;

    /**
     * Argument texts shared by dequeueEvent and peekEvent; they are set to null again after each
     * formatting.
     */
    private byte[][] eventArgs = new byte[10][];
    /**
     * The message being built, in the same 10-int layout as an eventQueue row.
     */
    private int[] pendingEvent = new int[10];
    /**
     * Number of filled entries in pendingEvent, counting the id; the append methods stop at 10.
     */
    private int pendingCount;
    /**
     * Copied into eventFlags by commitEvent; beginEvent does not reset it.
     */
    private int pendingFlag;
    /**
     * Copy of the last taken message whose id was not 0, so peekEvent can rebuild its text later.
     */
    private int[] lastEvent = new int[10];

    // True from the title until the room opens; the title music plays meanwhile.
    public boolean onTitle;

    // The room clears it when it is unloaded.
    public LayoutGroup mainScreen;

    //More games
    public static int moreGamesMode = -1; //not loaded
    /**
     * Set together with moreGamesMode on the first loadMoreGamesConfig call; mode 2 opens it.
     */
    public static String moreGamesUrl = null;

    /**
     * Fills keyLetters entries 0 to 10 with zero-ended candidate lists, one entry per keypad key
     * index. Modes 0 and 2 give keys 2 to 9 several candidates each, mode 1 gives every key a
     * single candidate, and only mode 2 gives key 10 any.
     */
    public final void setInputMode(int type)
    {
        // Asking for the current mode does nothing, so the arrays are not allocated again.
        if (inputMode == type)
            return;
        switch (type)
        {
            // An unknown mode leaves both keyLetters and inputMode unchanged.
            default:
                return;

            case 0:
                keyLetters[0] = new byte[]{ 48, 0 };
                keyLetters[1] = new byte[]{ 49, 0 };
                keyLetters[2] = new byte[]{ 97, 98, 99, 50, 0 };
                keyLetters[3] = new byte[]{ 100, 101, 102, 51, 0 };
                keyLetters[4] = new byte[]{ 103, 104, 105, 52, 0 };
                keyLetters[5] = new byte[]{ 106, 107, 108, 53, 0 };
                keyLetters[6] = new byte[]{ 109, 110, 111, 54, 0 };
                keyLetters[7] = new byte[]{ 112, 113, 114, 115, 55, 0 };
                keyLetters[8] = new byte[]{ 116, 117, 118, 56, 0 };
                keyLetters[9] = new byte[]{ 119, 120, 121, 122, 57, 0 };
                // Key 10 has no candidate list in this mode.
                keyLetters[10] = null;
                break;

            case 1:
                keyLetters[0] = new byte[]{ 48, 0 };
                keyLetters[1] = new byte[]{ 49, 0 };
                keyLetters[2] = new byte[]{ 50, 0 };
                keyLetters[3] = new byte[]{ 51, 0 };
                keyLetters[4] = new byte[]{ 52, 0 };
                keyLetters[5] = new byte[]{ 53, 0 };
                keyLetters[6] = new byte[]{ 54, 0 };
                keyLetters[7] = new byte[]{ 55, 0 };
                keyLetters[8] = new byte[]{ 56, 0 };
                keyLetters[9] = new byte[]{ 57, 0 };
                keyLetters[10] = null;
                break;

            case 2:
                keyLetters[0] = new byte[]{ 48, 0 };
                keyLetters[1] = new byte[]{ 49, 0 };
                keyLetters[2] = new byte[]{ 97, 98, 99, 50, 0 };
                keyLetters[3] = new byte[]{ 100, 101, 102, 51, 0 };
                keyLetters[4] = new byte[]{ 103, 104, 105, 52, 0 };
                keyLetters[5] = new byte[]{ 106, 107, 108, 53, 0 };
                keyLetters[6] = new byte[]{ 109, 110, 111, 54, 0 };
                keyLetters[7] = new byte[]{ 112, 113, 114, 115, 55, 0 };
                keyLetters[8] = new byte[]{ 116, 117, 118, 56, 0 };
                keyLetters[9] = new byte[]{ 119, 120, 121, 122, 57, 0 };
                keyLetters[10] = new byte[]{ 32, 0 };
                break;
        }
        // Recorded only after one of the three cases has filled keyLetters.
        inputMode = type;
    }

    /**
     * keyEvent.tag is a single key bit mapped to index 0 to 10 (1 to 512, then 2048); any other
     * value gives -1 and no characters. keyEvent.action is the start position within that key's
     * characters and must lie between 0 and their length.
     */
    public final void handleKeyInput(Widget keyEvent, Widget item)
    {
        int key;
        // Tag 1024 has no case, so like any other unlisted value it gives key -1.
        switch (keyEvent.tag)
        {
            default:
                key = -1;
                break;

            case 1:
                key = 0;
                break;

            case 2:
                key = 1;
                break;

            case 4:
                key = 2;
                break;

            case 8:
                key = 3;
                break;

            case 16:
                key = 4;
                break;

            case 32:
                key = 5;
                break;

            case 64:
                key = 6;
                break;

            case 128:
                key = 7;
                break;

            case 256:
                key = 8;
                break;

            case 512:
                key = 9;
                break;

            case 2048:
                key = 10;
                break;
        }
        int offset = keyEvent.action;
        // len stays 0 for key -1, so the next test clears multiTap and nothing is inserted.
        int len = 0;
        if (key != -1)
            len = stringLength(keyLetters[key]);
        // A key with one candidate or none cannot cycle, so the next press builds a fresh list.
        if (len <= 1)
            item.multiTap = false;
        else
        if (inputKey == key && item.multiTap)
        {
            // Same key again while the item is cycling: the first character is removed and
            // inserted at position len, which brings the next candidate to the front.
            byte sep = item.text[0];
            item.removeChar(0);
            item.insertChar(len, sep);
        } else
        {
            // One extra byte for the terminating 0.
            byte arr[] = newBytes(len + 1);
            // The list starts at offset and wraps around. Example: len 4 and offset 2 give the
            // candidate order 2, 3, 0, 1.
            int i = 0;
            for (int j = offset; j < len; j++)
                arr[i++] = keyLetters[key][j];

            for (int j = 0; j < offset; j++)
                arr[i++] = keyLetters[key][j];

            // Candidate bytes equal to 32 are stored in the item as 31.
            for (int j = 0; j < len; j++)
                if (arr[j] == 32)
                    arr[j] = 31;

            // i equals len here, because the two loops together copy every candidate once.
            arr[i] = 0;
            item.setText(arr, true);
            item.multiTap = true;
        }
        // Stored even when key is -1, so a later press of a real key never counts as a repeat.
        inputKey = key;
    }

    /**
     * Languages 1 to 5 load string tables 80 to 84; other values load nothing but are still
     * stored. The byte is saved before language changes, every open scene is refreshed so it
     * rebuilds its text, and statusText is fetched again for the same reason.
     */
    public final void setLanguage(int value)
    {
        if (value != language)
        {
            switch (value)
            {
                default:
                    break;

                case 1:
                    loadStrings(80);
                    break;

                case 2:
                    loadStrings(81);
                    break;

                case 3:
                    loadStrings(82);
                    break;

                case 4:
                    loadStrings(83);
                    break;

                case 5:
                    loadStrings(84);
                    break;
            }
            saveData[8] = (byte) value;
            saveGame();
            language = value;

            // scenes.items holds LayoutGroup objects; each refresh picks up the newly loaded
            // strings.
            for (int i = 0; i < scenes.size; i++)
            {
                LayoutGroup scene = (LayoutGroup)scenes.items[i];
                scene.refresh();
            }
            statusText = getString(111);
        }
    }

    /**
     * 0 means no language has been chosen yet; initGame step 2 uses that to show the language
     * menu.
     */
    public final int getLanguage()
    {
        return saveData[8];
    }

    /**
     * loadGame compares this with 20 and resets everything when they differ.
     */
    private final int getSaveVersion()
    {
        return readInt(saveData, 0);
    }

    private final void setSaveVersion(int value)
    {
        writeInt(value, saveData, 0);
        saveGame();
    }

    private final void setAlive(boolean value)
    {
        saveData[9] = (byte)(value ? 1 : 0);
        saveGame();
    }

    private final void setHunger(int value)
    {
        writeInt(value, saveData, 46);
        saveGame();
    }

    private final void setHealth(int value)
    {
        writeInt(value, saveData, 50);
        saveGame();
    }

    private final void setBalance(int value)
    {
        writeInt(value, saveData, 54);
        saveGame();
    }

    /**
     * Clears the given bits from the unlock word at offset 198.
     */
    private final void clearUnlock(int value)
    {
        int flags = readInt(saveData, 198);
        flags &= ~value;
        writeInt(flags, saveData, 198);
        saveGame();
    }

    /**
     * Before setting the bits, it clears the other members of the first unlock group that shares a
     * bit with value. Example: with a group 0b0110 and value 0b0010, bit 0b0100 is cleared and
     * then 0b0010 is set, so at most one member of such a group stays set.
     */
    private final void addUnlock(int value)
    {
        clearUnlockGroup(value);
        int flags = readInt(saveData, 198);
        flags |= value;
        writeInt(flags, saveData, 198);
        saveGame();
    }

    /**
     * GameTables.unlockGroups ends at a 0 entry. Only the first group that matches is handled.
     */
    private final void clearUnlockGroup(int value)
    {
        for (int i = 0; GameTables.unlockGroups[i] != 0; i++)
        {
            if ((value & GameTables.unlockGroups[i]) != 0)
            {
                // The group's bits minus value, so the bits being added are never cleared here.
                clearUnlock(GameTables.unlockGroups[i] & ~value);
                return;
            }
        }
    }

    /**
     * Owned masks for slots 0 to 3 are four ints at 282, 286, 290 and 294; bit n stands for row n
     * of menuTable in that slot.
     */
    private final void setMenuValue(int index, int value)
    {
        writeInt(value, saveData, 282 + 4 * index);
        saveGame();
    }

    private final int getMenuValue(int index)
    {
        return readInt(saveData, 282 + 4 * index);
    }

    /**
     * The recent list is four ints at 298 to 313. 0 marks an empty entry, and the other entries
     * hold packed slot and bit values.
     */
    private final void setRecentAction(int index, int value)
    {
        writeInt(value, saveData, 298 + 4 * index);
        saveGame();
    }

    private final void setStage(int value)
    {
        writeInt(value, saveData, 58);
        saveGame();
    }

    public final boolean isAlive()
    {
        return saveData[9] != 0;
    }

    /**
     * Copies the 10 name bytes and one following byte into the shared nameBuffer.
     */
    public final byte[] getName()
    {
        System.arraycopy(saveData, 10, nameBuffer, 0, 11);
        return nameBuffer;
    }

    /**
     * Copies at most 10 bytes and fills the rest with 0, so a shorter name keeps none of the old
     * characters.
     */
    public final void setName(byte arr[], int len)
    {
        int i;
        for (i = 0; i < 10 && i < len; i++)
            saveData[10 + i] = arr[i];

        for (; i < 10; i++)
            saveData[10 + i] = 0;

        saveGame();
    }

    /**
     * Traits are the bytes at 37 and 38; masking with 0xff gives 0 to 255 rather than a negative
     * value.
     */
    public final int getTrait(int index)
    {
        return saveData[37 + index] & 0xff;
    }

    /**
     * Only the low 8 bits of level are kept.
     */
    public final void setTrait(int index, int level)
    {
        saveData[37 + index] = (byte)level;
        saveGame();
    }

    /**
     * Settings word at offset 4. Bit 1 gates sound and bit 2 gates vibration; loadGame sets both
     * by default.
     */
    public final boolean hasSetting(int value)
    {
        return (readInt(saveData, 4) & value) != 0;
    }

    /**
     * Clearing bit 1 silences playSound and playMusic from then on, though music already playing
     * is not stopped here.
     */
    public final void clearSetting(int value)
    {
        writeInt(readInt(saveData, 4) & ~value, saveData, 4);
        saveGame();
    }

    public final void addSetting(int value)
    {
        writeInt(readInt(saveData, 4) | value, saveData, 4);
        saveGame();
    }

    /**
     * Owner bytes 26 to 35 and one following byte, copied into the shared ownerBuffer.
     */
    public final byte[] getOwner()
    {
        System.arraycopy(saveData, 26, ownerBuffer, 0, 11);
        return ownerBuffer;
    }

    /**
     * Same 10-byte copy and zero fill as setName, at offset 26.
     */
    public final void setOwner(byte arr[], int len)
    {
        int i;
        for (i = 0; i < 10 && i < len; i++)
            saveData[26 + i] = arr[i];

        for (; i < 10; i++)
            saveData[26 + i] = 0;

        saveGame();
    }

    /**
     * Four stat bytes at 21 to 24, read as 0 to 255.
     */
    public final int getStatValue(int value)
    {
        return saveData[21 + value] & 0xff;
    }

    public final void setStatValue(int value, int sub)
    {
        saveData[21 + value] = (byte)sub;
        saveGame();
    }

    /**
     * 1 when stat 0 (the body chosen for a new pet, which also picks its sound sets) is not 0.
     */
    public final int getMode()
    {
        return getStatValue(0) != 0 ? 1 : 0;
    }

    /**
     * Set by handleCommand from findRoomIndex, or to 0.
     */
    public final int getRoom()
    {
        return saveData[40] & 0xff;
    }

    public final void setRoom(int value)
    {
        saveData[40] = (byte)value;
        saveGame();
    }

    /**
     * Stored in one byte, so values wrap at 256.
     */
    public final int getVisitCount()
    {
        return saveData[41] & 0xff;
    }

    public final void setVisitCount(int value)
    {
        saveData[41] = (byte)value;
        saveGame();
    }

    public final void setCoins(int value)
    {
        writeInt(value, saveData, 42);
        saveGame();
    }

    public final int getCoins()
    {
        return readInt(saveData, 42);
    }

    public final int getHunger()
    {
        return readInt(saveData, 46);
    }

    public final int getHealth()
    {
        return readInt(saveData, 50);
    }

    public final int getBalance()
    {
        return readInt(saveData, 54);
    }

    /**
     * Five ints at 70 to 89. resetPet starts slots 0 to 3 at 0x50000 and slot 4 at 0x28000.
     */
    public final int getSlotValue(int menuIndex)
    {
        return readInt(saveData, 70 + menuIndex * 4);
    }

    public final void setSlotValue(int menuIndex, int value)
    {
        writeInt(value, saveData, 70 + menuIndex * 4);
        saveGame();
    }

    public final int getExp()
    {
        return readInt(saveData, 62);
    }

    public final void setExp(int value)
    {
        writeInt(value, saveData, 62);
        saveGame();
    }

    public final int getLevel()
    {
        return readInt(saveData, 66);
    }

    public final void setLevel(int value)
    {
        writeInt(value, saveData, 66);
        saveGame();
    }

    /**
     * Timer ints run from offset 90 up to the unlock word at 198.
     */
    public final int getTimer(int index)
    {
        return readInt(saveData, 90 + index * 4);
    }

    public final void setTimer(int index, int value)
    {
        writeInt(value, saveData, 90 + index * 4);
        saveGame();
    }

    public final boolean hasUnlock(int value)
    {
        return (readInt(saveData, 198) & value) != 0;
    }

    /**
     * Skill ints start at 202; applyActivity raises them and getActionCost reads them.
     */
    public final int getSkill(int index)
    {
        return readInt(saveData, 202 + index * 4);
    }

    public final void setSkill(int index, int value)
    {
        writeInt(value, saveData, 202 + index * 4);
        saveGame();
    }

    public final int getRecentAction(int index)
    {
        return readInt(saveData, 298 + 4 * index);
    }

    public final int getStage()
    {
        return readInt(saveData, 58);
    }

    /**
     * The high 16 bits pick the slot and the low 16 bits give the mask. Example: 0x00020004 tests
     * bit 2 of slot 2's owned mask.
     */
    public final boolean hasMenuBit(int packed)
    {
        int menu = packed >> 16 & 0xffff;
        int item = packed & 0xffff;
        return (getMenuValue(menu) & item) != 0;
    }

    /**
     * Queues the message for an event flag unless one of its bits is already marked seen, then
     * checks whether the flag chains to a second event.
     */
    public final void triggerEvent(int flags)
    {
        // 0 and the bare high bit carry no event bits; both return before the chained checks as
        // well.
        if (flags == 0 || flags == 0x80000000)
            return;
        // The high bit selects text list 1 and the seen word at 252, and a clear high bit selects
        // list 0 and word 248.
        int pet = ((flags & 0x80000000) == 0) ? 0 : 1;
        int eventsOffset = (flags & 0x80000000) != 0 ? 4 : 0;
        int activeFlags = readInt(saveData, 248 + eventsOffset);
        int bits = flags & 0x7fffffff;
        // Seen bits are written only by dequeueEvent, so a flag can be queued again while its
        // first message is still waiting in the queue.
        if ((bits & activeFlags) == 0)
        {
            int index = 0;
            // For a single-bit flag, index is that bit's position. Example: bits 16 gives index 4.
            // Flags with more than one bit run the loop to index 31.
            for (int bit = 1; index < 31 && (bit & bits) != bits; bit <<= 1)
                index++;

            // An id below 0 means this event has no message.
            int eventId = GameData.TEXT_ID_LISTS[pet][index];
            if (eventId > -1)
            {
                int totalSlots = 0;
                // These flags get the owner's name as their only argument; the -2001 token is
                // resolved by dequeueEvent.
                switch (flags)
                {
                case 1:
                case 8:
                case 16:
                case 1024:
                case 2048:
                case 32:
                case 1048576:
                case 2097152:
                case 4194304:
                case 8388608:
                case 16777216:
                case 33554432:
                case 67108864:
                case 134217728:
                case 268435456:
                case 536870912:
                case -2147483584:
                case -2147483632:
                case -2147483644:
                case -2143289344:
                    beginEvent(eventId);
                    appendNegativeEvent(2001);
                    pendingFlag = flags;
                    commitEvent();
                    break;

                // Flag 0x80008000 passes the total number of menuTable entries in all four slots
                // as a numeric argument.
                case -2147450880:
                    for (int slot = 0; slot < 4; slot++)
                    {
                        // Each menuTable column ends at its first negative entry.
                        for (int j = 0; GameTables.menuTable[j][slot] >= 0; j++)
                            totalSlots++;

                    }
                    beginEvent(eventId);
                    appendEvent(totalSlots);
                    pendingFlag = flags;
                    commitEvent();
                    break;

                // Other flags queue the message with no arguments. pendingFlag is set first,
                // because queueAndCommit's beginEvent leaves it alone.
                default:
                    pendingFlag = flags;
                    queueAndCommit(eventId);
                    break;
                }
            }
        }
        // These chained checks run even when the first event was already seen, and the chained
        // call goes through the same seen test.
        switch (flags)
        {
        default:
            break;

        // With skills 0 to 3 all at 0, this also triggers bit 1 of list 1.
        case 1048576:
        case 2097152:
            if (getSkill(0) == 0 && getSkill(1) == 0 && getSkill(2) == 0 && getSkill(3) == 0)
                triggerEvent(-2147483647);
            break;

        // With skill 7 at 0, this also triggers bit 2 of list 1.
        case 134217728:
        case 268435456:
            if (getSkill(7) == 0)
                triggerEvent(-2147483646);
            break;
        }
    }

    /**
     * Zeroes both seen words, so every event message can be queued again.
     */
    public final void clearFlags()
    {
        writeInt(0, saveData, 248);
        writeInt(0, saveData, 252);
        saveGame();
    }

    /**
     * Builds a new pet from the pending fields; bytes 0 to 8 (version, settings, language)
     * survive. Saving is held off so the many setters below write the record only once, at the
     * end. pendingName and pendingOwner are read here and cleared afterwards.
     */
    public final void resetPet()
    {
        suspendSave = true;
        // Starts at byte 9, so the version, settings and language bytes are kept.
        for (int i = 9; i < 315; i++)
            saveData[i] = 0;

        // pendingName must be set before this call; its length comes from stringLength.
        setName(pendingName, stringLength(pendingName));
        for (int i = 0; i < 4; i++)
            setStatValue(i, pendingStats[i]);

        for (int i = 0; i < 2; i++)
            setTrait(i, pendingTraits[i]);

        setOwner(pendingOwner, stringLength(pendingOwner));
        // Slots 0 to 3 start at 0x50000 and slot 4 at 0x28000.
        for (int i = 0; i < 5; i++)
            if (i == 4)
                setSlotValue(i, 0x28000);
            else
                setSlotValue(i, 0x50000);

        setBalance(0x3c000);
        setCoins(25);
        // startActivities ends at a negative entry. Each entry either grants an unlock or raises a
        // skill, with no coin cost.
        for (int i = 0; GameTables.startActivities[i] >= 0; i++)
            applyActivity(GameTables.startActivities[i]);

        setExp(1);
        setTimer(4, 0x64000);
        // defaultPos ends at 0. The recent list was just cleared, so tryEquip has free entries for
        // these items.
        for (int i = 0; GameTables.defaultPos[i] != 0; i++)
            tryEquip(GameTables.defaultPos[i]);

        setAlive(true);
        pendingName = null;
        pendingOwner = null;
        // Only the count is reset. The queue rows keep old values, but nothing reads them while
        // eventCount is 0.
        eventCount = 0;
        suspendSave = false;
        // The one write that covers every setter call since suspendSave was set.
        saveGame();
    }

    public final void addFood(int amount)
    {
        setHunger(getHunger() + amount);
    }

    public final void addCoins(int amount)
    {
        setCoins(getCoins() + amount);
    }

    public final void spendCoins(int amount)
    {
        setCoins(getCoins() - amount);
    }

    /**
     * Moves hunger into both coins and health, then zeroes it. Example: hunger 30, coins 10 and
     * health 5 become coins 40, health 35 and hunger 0.
     */
    public final void applyCost()
    {
        int hunger = getHunger();
        setCoins(getCoins() + hunger);
        setHealth(getHealth() + hunger);
        setHunger(0);
    }

    /**
     * Column 4 of itemTable is an unlock mask; when it is not 0, the item grants that unlock and
     * no skill changes.
     */
    public final void applyActivity(int index)
    {
        int requiredUnlock = GameConstants.itemTable[index][4];
        if (requiredUnlock != 0)
        {
            addUnlock(requiredUnlock);
        } else
        {
            // Items 0 and 1 add 14, items 2 and 4 add 5, items 5 and 22 add 10, item 3 adds 2, and
            // any other item adds 1. Example: item 2 raises a skill of 3 to 8.
            int boost = 1;
            switch (index)
            {
            case 0:
            case 1:
                boost = 14;
                break;

            case 2:
            case 4:
                boost = 5;
                break;

            case 5:
            case 22:
                boost = 10;
                break;

            case 3:
                boost = 2;
                break;
            }
            // Column 5 names the skill index that is raised.
            int skillIndex = GameConstants.itemTable[index][5];
            setSkill(skillIndex, getSkill(skillIndex) + boost);
        }
    }

    /**
     * Spends the absolute value of column 2, so a negative entry in the table still lowers coins.
     */
    public final void performActivity(int index)
    {
        applyActivity(index);
        spendCoins(abs(GameConstants.itemTable[index][2]));
    }

    /**
     * True when the item grants no unlock, that is, when it raises a skill.
     */
    public static boolean isFreeAction(int index)
    {
        return GameConstants.itemTable[index][4] == 0;
    }

    /**
     * Returns the current value of the item's skill for skill items; for unlock items it returns 1
     * if the unlock is owned and 0 if not.
     */
    public final int getActionCost(int index)
    {
        if (isFreeAction(index))
            return getSkill(GameConstants.itemTable[index][5]);
        else
            return hasUnlock(GameConstants.itemTable[index][4]) ? 1 : 0;
    }

    /**
     * Returns the roomTable row whose text id is textId, checking row 1 and then row 0. A miss
     * also returns 0, the same result as a match on row 0.
     */
    public static int findRoomIndex(int textId)
    {
        int i = 2;
        do
        {
            if (--i < 0)
                break;
            if (GameTables.roomTable[i][1] == textId)
                return i;
        } while (true);
        return 0;
    }
    
    /**
     * Sets defaults, then reads record 1 over them, and falls back to the defaults when the stored
     * version is not 20.
     */
    public final void loadGame()
    {
        // Held until the end, so the setters below write nothing to the store.
        suspendSave = true;
        for (int i = 0; i < 315; i++)
            saveData[i] = 0;

        // Default settings turn on both sound (bit 1) and vibration (bit 2).
        addSetting(3);
        // onStart sets language to 0 after this call, so setLanguage reloads the strings.
        language = 1;
        saveData[8] = 0;
        setSaveVersion(20);

        RecordStore recordStore = null;
        try
        {
            // Opened without creating, so a missing store throws and the defaults stay in place.
            recordStore = RecordStore.openRecordStore("simpets", false);
            if (recordStore != null)
            {
                // A stored record longer than 315 bytes makes getRecord throw, which keeps the
                // defaults; a shorter one overwrites only its own length.
                if (recordStore.getNumRecords() >= 1)
                    recordStore.getRecord(1, saveData, 0);
                recordStore.closeRecordStore();
                recordStore = null;
            }
        }
        catch (Exception exception)
        {
            // A store left open by a failed read is closed here.
            try
            {
                if (recordStore != null)
                    recordStore.closeRecordStore();
            }
            catch (Exception closeException) { }
        }

        // Any other version, including a partly read record, is replaced with the defaults.
        if (getSaveVersion() != 20)
        {
            for (int i = 0; i < 315; i++)
                saveData[i] = 0;
            addSetting(3);
            language = 1;
            saveData[8] = 0;
            setSaveVersion(20);
        }
        // Nothing is written here; the loaded or default state reaches the store on the next
        // setter call.
        suspendSave = false;
    }

    /**
     * Writes all 315 bytes as record 1, adding the record on the first save. It does nothing while
     * suspendSave is set, and storage errors are ignored; the store is closed either way.
     */
    public final void saveGame()
    {
        if (suspendSave)
            return;
        RecordStore recordStore = null;
        try
        {
            // Created on demand, so the first save makes the store.
            recordStore = RecordStore.openRecordStore("simpets", true);
            if (recordStore != null)
            {
                // A new store gives its first added record id 1, which is the id that setRecord
                // and getRecord use afterwards.
                if (recordStore.getNumRecords() >= 1)
                    recordStore.setRecord(1, saveData, 0, 315);
                else
                    recordStore.addRecord(saveData, 0, 315);
                recordStore.closeRecordStore();
                recordStore = null;
            }
        }
        catch (Exception exception)
        {
            // A store left open by a failed write is closed here.
            try
            {
                if (recordStore != null)
                    recordStore.closeRecordStore();
            }
            catch (Exception closeException) { }
        }
    }

    /**
     * A popup whose button id is 38.
     */
    public final void showMessage(int strid)
    {
        showPopup(strid, 38);
    }

    /**
     * The popup is titled by string title and has two slots: 39 with id -1 and 38 with id button.
     * Callers in this class pass 38, which handleCommand's cases 37 and 362 check for.
     */
    public final void showPopup(int title, int button)
    {
        PetCareScreen scene = new PetCareScreen(title, title, null);
        scene.addSlot(39, -1);
        scene.addSlot(38, button);
        queueScene(scene);
    }

    /**
     * Its slot ids 2, 8 and 1 are the values handleCommand's case 35 handles. The method returns
     * true every time.
     */
    public final boolean showMainMenu()
    {
        PetCareScreen scene = new PetCareScreen(35, 35, null);
        scene.addSlot(36, -1);
        scene.addSlot(2, 2);
        scene.addSlot(8, 8);
        scene.addSlot(1, 1);
        queueScene(scene);
        return true;
    }

    /**
     * The room menu's info entry: the pet's details.
     */
    public final void showInfoPanel()
    {
        queueScene(new PetScene());
    }

    /**
     * Formats the head message, records it in lastEvent, marks its flag bits as seen, and shifts
     * the queue up by one. Example: row [121, -2001, 7, -9999] formats string 121 with the owner's
     * name and the digits 7.
     */
    private final byte[] dequeueEvent()
    {
        byte dialog[] = null;
        if (eventCount > 0)
        {
            // A head row with id 0 produces no text but is still removed below.
            if (eventQueue[0][0] != 0)
            {
                byte fmt[] = getString(eventQueue[0][0]);
                int i;
                // At most nine arguments; i ends as the number of arguments read.
                for (i = 0; i < 9; i++)
                {
                    int token = eventQueue[0][i + 1];
                    if (token == -9999)
                        break;
                    // -2001 stands for the owner's name, another negative value for a string id,
                    // and 0 or above for a number shown as digits.
                    if (token == -2001)
                        eventArgs[i] = copyString(getOwner());
                    else
                    if (token < 0)
                        eventArgs[i] = getString(-token);
                    else
                        eventArgs[i] = intToString(token);
                } 

                // With no arguments, the format string is returned as it is.
                if (i > 0)
                {
                    dialog = formatString(fmt, eventArgs, i);
                    // Drops the argument texts so the shared array holds no references.
                    for (; --i >= 0;)
                        if (eventArgs[i] != null)
                            eventArgs[i] = null;

                } else
                {
                    dialog = fmt;
                }
                // Copied before the shift, so peekEvent can rebuild this message later.
                for (int j = 0; j < 10; j++)
                    lastEvent[j] = eventQueue[0][j];

            }
            // The seen bits are merged into the word chosen by the flag's high bit and saved right
            // away.
            if (eventFlags[0] != 0)
            {
                int flags = eventFlags[0];
                int flagsOffset = (flags & 0x80000000) == 0 ? 0 : 4;
                flags = readInt(saveData, 248 + flagsOffset);
                flags |= eventFlags[0] & 0x7fffffff;
                writeInt(flags, saveData, 248 + flagsOffset);
                saveGame();
            }
            // Moves each row up one place and resets the row it came from.
            eventCount--;
            for (int i = 0; i < eventCount; i++)
            {
                eventFlags[i] = eventFlags[i + 1];
                for (int j = 0; j < 10; j++)
                    eventQueue[i][j] = eventQueue[i + 1][j];

                eventQueue[i + 1][0] = 0;
                eventQueue[i + 1][1] = -9999;
                eventFlags[i + 1] = 0;
            }

        }
        return dialog;
    }

    /**
     * Starts a new message, discarding any uncommitted one; pendingFlag is kept.
     */
    public final void beginEvent(int id)
    {
        pendingEvent[0] = id;
        pendingEvent[1] = -9999;
        pendingCount = 1;
    }

    /**
     * A negated id makes takeEvent skip the message, leaving it for takeNegatedEvent.
     */
    public final void beginNegativeEvent(int id)
    {
        pendingEvent[0] = -id;
        pendingEvent[1] = -9999;
        pendingCount = 1;
    }

    /**
     * Adds an argument that dequeueEvent reads as a string id, or the owner's name for 2001. Once
     * nine arguments are held, further ones are ignored.
     */
    public final void appendNegativeEvent(int id)
    {
        if (pendingCount < 10)
        {
            pendingEvent[pendingCount] = -id;
            pendingCount++;
            if (pendingCount < 10)
                pendingEvent[pendingCount] = -9999;
        }
    }

    /**
     * Adds an argument that is shown as its decimal digits; the terminator is written only while
     * there is room for it.
     */
    public final void appendEvent(int id)
    {
        if (pendingCount < 10)
        {
            pendingEvent[pendingCount] = id;
            pendingCount++;
            if (pendingCount < 10)
                pendingEvent[pendingCount] = -9999;
        }
    }

    /**
     * Moves the pending message and its flag to the end of the queue. A pending id of 0 leaves
     * everything unchanged.
     */
    public final void commitEvent()
    {
        if (pendingCount > 0)
        if (pendingEvent[0] != 0)
        {
            // When the queue already holds 32 messages, this one is dropped, but the pending state
            // is still cleared below.
            if (eventCount < 32)
            {
                for (int i = 0; i < 10; i++)
                    eventQueue[eventCount][i] = pendingEvent[i];

                eventFlags[eventCount] = pendingFlag;
                eventCount++;
            }
            pendingEvent[0] = 0;
            pendingEvent[1] = -9999;
            pendingFlag = 0;
            pendingCount = 0;
        }
    }

    /**
     * Takes the head only when its id is positive, so a negative head blocks this method until
     * takeNegatedEvent removes it.
     */
    public final byte[] takeEvent()
    {
        if (eventCount > 0)
        if (eventQueue[0][0] > 0)
        {
            return dequeueEvent();
        }
        return null;
    }

    /**
     * Takes the head only when its id is negative; it is made positive in place so dequeueEvent
     * looks up the real string.
     */
    public final byte[] takeNegatedEvent()
    {
        if (eventCount > 0)
        if (eventQueue[0][0] < 0)
        {
            eventQueue[0][0] = -eventQueue[0][0];
            return dequeueEvent();
        }
        return null;
    }

    /**
     * Empties the queue and the pending message. lastEvent and the seen words are kept, so
     * peekEvent still works afterwards.
     */
    public final void clearEvents()
    {
        for (int i = 0; i < 32; i++)
        {
            eventQueue[i][0] = 0;
            eventQueue[i][1] = -9999;
            eventFlags[i] = 0;
        }

        eventCount = 0;
        pendingEvent[0] = 0;
        pendingEvent[1] = -9999;
        pendingFlag = 0;
        pendingCount = 0;
    }

    /**
     * Rebuilds the text of the last taken message without touching the queue. The owner's name and
     * language in effect now are used, not those in effect when the message was taken.
     */
    public final byte[] peekEvent()
    {
        byte dialog[] = null;
        if (lastEvent[0] != 0)
        {
            byte fmt[] = getString(lastEvent[0]);
            int i;
            for (i = 0; i < 9; i++)
            {
                int token = lastEvent[i + 1];
                if (token == -9999)
                    break;
                if (token == -2001)
                    eventArgs[i] = copyString(getOwner());
                else
                if (token < 0)
                    eventArgs[i] = getString(-token);
                else
                    eventArgs[i] = intToString(token);
            }

            if (i > 0)
            {
                dialog = formatString(fmt, eventArgs, i);
                for (; --i >= 0;)
                    if (eventArgs[i] != null)
                        eventArgs[i] = null;

            } else
            {
                dialog = fmt;
            }
        }
        return dialog;
    }

    /**
     * pendingFlag survives beginEvent, so a flag set just before this call goes into the queue
     * too.
     */
    public final void queueAndCommit(int id)
    {
        beginEvent(id);
        commitEvent();
    }

    /**
     * Indexes 0 to 26 queue string 121 with the owner's name and column 1 of actionTable as
     * arguments; any other index queues nothing.
     */
    public final void showHint(int index)
    {
        if (0 <= index && index < 27)
        {
            beginEvent(121);
            appendNegativeEvent(2001);
            appendNegativeEvent(GameTables.actionTable[index][1]);
            commitEvent();
        }
    }

    /**
     * Formats string prefix with string verb and value as digits.
     */
    private static byte[] buildMessage(int prefix, int verb, int value)
    {
        byte fmt[] = getString(prefix);
        byte subs[][] = new byte[2][];
        subs[0] = getString(verb);
        subs[1] = intToString(value);
        byte msg[] = formatString(fmt, subs, 2);
        return msg;
    }

    /**
     * string 216 with the action's string and id as digits.
     */
    public final byte[] buildDialog(int action, int id)
    {
        return buildMessage(216, action, id);
    }

    /**
     * Returns the packed id of the first row in the slot that is not owned and has a positive
     * menuTable entry, or tries the fallback slot next. The chain runs through slot 3 and ends
     * with 0.
     */
    private final int findBestItem(int slot, int fallback)
    {
        int itemMask = getMenuValue(slot);
        int bestIndex;
        // Skips rows that are owned or have no positive entry; it also stops once the shifted mask
        // is 0, which leaves the index just past the highest owned bit.
        for (bestIndex = 0; itemMask != 0 && bestIndex < 9 && ((itemMask & 1) != 0 || GameTables.menuTable[bestIndex][slot] <= 0); bestIndex++)
            itemMask >>= 1;

        // Example: owned mask 0b011 in slot 1, with rows 0 to 3 positive: the search stops at row
        // 2, giving 0x10004.
        if (GameTables.menuTable[bestIndex][slot] > 0)
            return slot << 16 | 1 << bestIndex;
        // Recursing with fallback + 1 makes the search try slots fallback, fallback + 1 and so on
        // up to 3.
        if (0 <= fallback && fallback < 4)
            return findBestItem(fallback, fallback + 1);
        else
            return 0;
    }

    /**
     * Adds one item that is not yet owned. The packed id must name slot 0 to 3 and exactly one bit
     * below 9, and that row's menuTable entry must be positive.
     */
    private final boolean tryEquip(int packed)
    {
        // A full recent list, with its last entry not 0, refuses every item.
        if (getRecentAction(3) != 0)
            return false;
        // The arithmetic shift makes a packed value with the high bit set give a negative slot,
        // which the range test rejects.
        int slot = (packed & 0xffff0000) >> 16;
        if (slot < 0 || slot >= 4)
            return false;
        int bitCount = 0;
        int bitIndex = -1;
        int itemMask = packed & 0xffff;
        // Counts the set bits and leaves bitIndex at the highest one.
        for (; itemMask != 0; itemMask >>= 1)
        {
            if ((itemMask & 1) != 0)
                bitCount++;
            bitIndex++;
        }

        if (bitCount != 1)
            return false;
        if (bitIndex < 0 || bitIndex >= 9)
            return false;
        // The row must have a positive entry in this slot.
        if (GameTables.menuTable[bitIndex][slot] <= 0)
            return false;
        int mask = packed & 0xffff;
        int equipped = getMenuValue(slot);
        // An item that is already owned is not added twice.
        if ((equipped & mask) != 0)
            return false;
        setMenuValue(slot, equipped | mask);
        int i;
        // Keeps the recent list sorted in ascending order. Example: [0x10002, 0x20001, 0, 0] plus
        // 0x10004 stops at i 1 and gives [0x10002, 0x10004, 0x20001, 0].
        for (i = 0; i < 3; i++)
        {
            int current = getRecentAction(i);
            if (current == 0)
                break;
            if (packed < current)
            {
                for (int j = 3; j > i; j--)
                    setRecentAction(j, getRecentAction(j - 1));

                break;
            }
        }

        // When no entry stopped the loop, i is 3, the entry that was checked to be empty above.
        setRecentAction(i, packed);
        return true;
    }

    /**
     * True when the packed id is in the four-entry recent list.
     */
    public final boolean hasItem(int itemId)
    {
        for (int i = 0; i < 4; i++)
            if (getRecentAction(i) == itemId)
                return true;

        return false;
    }

    /**
     * Removes an item from the recent list and queues its message. It then equips a replacement,
     * counts one more stage and queues the evolution and completion messages. It returns false
     * only when the item is not in the list.
     */
    public final boolean useItem(int itemId)
    {
        int i;
        for (i = 0; i < 4; i++)
            if (getRecentAction(i) == itemId)
                break;

        // The entries after the found one move up one place and the last becomes 0.
        if (i >= 4)
            return false;
        for (; ++i < 4;)
            setRecentAction(i - 1, getRecentAction(i));

        setRecentAction(3, 0);
        // Splits the packed id the same way tryEquip does.
        int slot = (itemId & 0xffff0000) >> 16;
        int index = -1;
        int mask = itemId & 0xffff;

        // index ends at the highest set bit of the mask.
        for (; mask != 0; mask >>= 1)
            index++;

        // Entry 185 gets the owner's name as an argument; other positive entries queue the message
        // with no arguments.
        if (GameTables.itemEvents[index][slot] > 0)
            if (GameTables.itemEvents[index][slot] == 185)
            {
                beginEvent(185);
                appendNegativeEvent(2001);
                commitEvent();
            } else
            {
                queueAndCommit(GameTables.itemEvents[index][slot]);
            }
        // When slot 3 owns nothing, a slot 2 item looks for a replacement in slot 3 first.
        if (slot == 2 && getMenuValue(3) == 0)
            slot = 3;
        // A fallback of 2 lets the search move on to slots 2 and 3.
        int altId = findBestItem(slot, 2);
        if (altId != 0 && tryEquip(altId))
        {
            // Message 222 comes first, then a message naming the new item that depends on its
            // slot.
            queueAndCommit(222);
            int altSlot = (altId & 0xffff0000) >> 16;
            int altIndex = -1;

            for (mask = altId & 0xffff; mask != 0; mask >>= 1)
                altIndex++;

            // Slots 0 and 1 pass the item's menuTable entry as a string argument to 275 or 276,
            // while slots 2 and 3 use that entry as the message id itself.
            if (altIndex >= 0)
                switch (altSlot)
                {
                case 0:
                    beginEvent(275);
                    appendNegativeEvent(GameTables.menuTable[altIndex][altSlot]);
                    commitEvent();
                    break;

                case 1:
                    beginEvent(276);
                    appendNegativeEvent(GameTables.menuTable[altIndex][altSlot]);
                    commitEvent();
                    break;

                case 2:
                case 3:
                    beginEvent(GameTables.menuTable[altIndex][altSlot]);
                    commitEvent();
                    break;
                }
        }
        // The age stage is read before and after the count goes up, to detect a change of age.
        int prevAgeStage = getAgeStage();
        int stages = getStage();
        stages++;
        setStage(stages);
        int ageStage = getAgeStage();
        if (ageStage != prevAgeStage)
        {
            // Column 2 of the new ageStages row is shown as a number and fed through addFood and
            // applyCost.
            int onEvolve = GameTables.ageStages[ageStage][2];
            beginNegativeEvent(234);
            appendEvent(onEvolve);
            commitEvent();
            // Example: onEvolve 20 with hunger 0 raises both coins and health by 20 and leaves
            // hunger at 0.
            addFood(onEvolve);
            applyCost();
        }
        // The same total entry count that triggerEvent computes for its 0x80008000 flag.
        int totalStages = 0;
        for (int slotIndex = 0; slotIndex < 4; slotIndex++)
            for (int optionIndex = 0; GameTables.menuTable[optionIndex][slotIndex] >= 0; optionIndex++)
                totalStages++;

        // Once the stage count reaches the total, message 203 is queued again on each later use.
        if (stages >= totalStages)
        {
            beginEvent(203);
            appendEvent(stages);
            commitEvent();
        }
        return true;
    }

    /**
     * Returns the menuTable entry in slot 0 for the highest owned bit, leaving out the first
     * recent item when it belongs to slot 0; it returns -1 when no bit is left.
     */
    public final int findPreferredAction()
    {
        int itemMask = getMenuValue(0);
        int current = getRecentAction(0);
        current = (current & 0xffff0000) >> 16;
        // An empty recent entry has slot 0 and mask 0, so it removes nothing.
        if (current == 0)
            itemMask &= ~(getRecentAction(0) & 0xffff);
        int bitIndex = -1;
        for (; itemMask != 0; itemMask >>= 1)
            bitIndex++;

        // Example: mask 0b101 with recent entry 0x00004 leaves 0b001, which gives row 0.
        if (bitIndex >= 0 && bitIndex < 9)
            return GameTables.menuTable[bitIndex][0];
        else
            return -1;
    }

    /**
     * Returns the first ageStages row whose column 3 is above the stage count, or the end row
     * marked with -1. Example: thresholds 5, 12 and -1 give 1 for stage 7 and 2 for stage 20.
     */
    public final int getAgeStage()
    {
        int currentStage = getStage();
        int result;
        for (result = 0; GameTables.ageStages[result][3] != -1 && currentStage >= GameTables.ageStages[result][3]; result++);
        return result;
    }

    /**
     * Capped at 0x64000, the same value resetPet writes to timer 4.
     */
    public final void addBalance(int delta)
    {
        int balance = getBalance() + delta;
        if (balance > 0x64000)
            balance = 0x64000;
        setBalance(balance);
    }

    /**
     * Floored at 0.
     */
    public final void subtractBalance(int delta)
    {
        int balance = getBalance() - delta;
        if (balance < 0)
            balance = 0;
        setBalance(balance);
    }

    /**
     * Returns one less than the first threshold index above value. Example: thresholds 10, 20, 30
     * and 40 give -1 for 5, 1 for 25 and 3 for 45.
     */
    public static int getIndexForValue(int value)
    {
        for (int i = 0; i < 4; i++)
            if (value < GameTables.thresholds[i])
                return i - 1;

        return 3;
    }

    /**
     * Scales value by 100/360 with integer division, then returns the first threshold above it, or
     * the last threshold.
     */
    public static int roundToThreshold(int value)
    {
        // Example: 180 becomes 50 and 359 becomes 99.
        value = value * 100 / 360;
        for (int i = 0; i < 4; i++)
            if (value < GameTables.thresholds[i])
                return GameTables.thresholds[i];

        return GameTables.thresholds[3];
    }

    /**
     * gradientTable rows end with -1 in column 0, and the end row's colour applies to values at
     * or above every threshold.
     */
    public static int colorForLevel(int value)
    {
        int index;
        for (index = 0; GameTables.gradientTable[index][0] != -1 && value >= GameTables.gradientTable[index][0]; index++);
        return GameTables.gradientTable[index][1];
    }

    /**
     * Loads every sound id of the 16 sets; each set holds up to six ids and ends early at a
     * negative one.
     */
    private final void loadSounds()
    {
        SoundPlayer sound = super.sound;
        for (int setIndex = 0; setIndex < 16; setIndex++)
            for (int soundIndex = 0; soundIndex < 6 && GameData.SOUND_SETS[setIndex][soundIndex] >= 0; soundIndex++)
                sound.load(GameData.SOUND_SETS[setIndex][soundIndex]);
    }

    /**
     * Returns false whenever sound is switched off, even if a clip is still playing.
     */
    public final boolean isSoundPlaying(int setIndex)
    {
        if (super.sound != null && hasSetting(1))
            for (int soundIndex = 0; soundIndex < 6 && GameData.SOUND_SETS[setIndex][soundIndex] >= 0; soundIndex++)
                if (super.sound.isPlaying(GameData.SOUND_SETS[setIndex][soundIndex]))
                    return true;

        return false;
    }

    /**
     * Does nothing while sound setting bit 1 is clear.
     */
    public final void playSound(int index)
    {
        if (super.sound != null && hasSetting(1))
        {
            // Ids 90, 91 and 92 map to sets 6, 7 and 8 when stat 0 is not 0, and to sets 9, 10 and
            // 11 otherwise.
            switch (index)
            {
            default:
                break;

            case 92:
                index = getStatValue(0) != 0 ? 8 : 11;
                break;

            case 90:
                index = getStatValue(0) != 0 ? 6 : 9;
                break;

            case 91:
                index = getStatValue(0) != 0 ? 7 : 10;
                break;
            }
            int count = 0;
            for (; count < 6 && GameData.SOUND_SETS[index][count] >= 0; count++);
            if (count > 0)
            {
                int selected = 0;
                // Masking off the sign bit keeps the remainder between 0 and count - 1; a set with
                // no ids plays nothing.
                if (count > 1)
                    selected = (nextRandom() & 0x7fffffff) % count;
                super.sound.play(GameData.SOUND_SETS[index][selected]);
            }
        }
    }

    /**
     * Sound 95 is loaded first in onStart and loops until pauseMusic or stopMusic.
     */
    public final void playMusic()
    {
        if (super.sound != null && hasSetting(1))
            super.sound.playLooped(95);
    }

    /**
     * 500 ms, and only while setting bit 2 is set.
     */
    public final void vibrate()
    {
        if (super.sound != null && hasSetting(2))
            super.sound.vibrate(500);
    }

    /**
     * Sound was switched on: the title music resumes on the title, elsewhere a sound of set 0
     * plays.
     */
    public final void onSoundOn()
    {
        if (onTitle)
            playMusic();
        else
            playSound(0);
    }

    /**
     * Vibration was switched on: it vibrates once.
     */
    public final void onVibrationOn()
    {
        vibrate();
    }

    /**
     * Unlike playMusic, it does not check the sound setting, so it also works after sound has been
     * switched off.
     */
    public final void pauseMusic()
    {
        if (super.sound != null)
            super.sound.pause();
    }

    public final void stopMusic()
    {
        if (super.sound != null)
            super.sound.stop();
    }

    public final void setVolume(int level)
    {
        if (super.sound != null)
            super.sound.setVolume(level);
    }

    /**
     * The first call reads the "More games" configuration; each later call acts on it. Mode 1
     * opens a Carousel scene, mode 2 opens the URL, and mode 0 does nothing.
     */
    public final void loadMoreGamesConfig()
    {
        int mode = 0;
        // the first call only reads the configuration from the application descriptor
        if (moreGamesMode == -1)
        {
            // Both values come from the application descriptor and are trimmed; the implementation
            // name is also lowercased.
            String url = getAppProperty("MoreGames_WAP_URI");
            String impl = getAppProperty("MoreGames_Impl");
            if (impl != null)
                impl = impl.trim().toLowerCase();
            if (url != null)
                url = url.trim();
            if (impl != null && impl.length() > 0)
            {
                // "static" gives mode 1, and "wapstatic" gives 1 that becomes 2 when a URL is
                // present. "wap" gives 2 only with a URL and 0 without one, and any other name
                // gives 0.
                if (impl.equals("static"))
                {
                    mode = 1;
                } else
                if (impl.equals("wap") || impl.equals("wapstatic"))
                {
                    if (impl.equals("wapstatic"))
                        mode = 1;
                    if (url != null && url.length() > 0 && url.compareTo("") != 0)
                        mode = 2;
                }
            }
            // A configuration with no usable setting still ends the first call, with mode 0.
            moreGamesMode = mode;
            moreGamesUrl = url;
            return;
        }
        switch (moreGamesMode)
        {
        case 0:
            return;

        case 1:
            queueScene(new Carousel(363, 360));
            return;

        case 2:
            openUrl(moreGamesUrl);
            break;

        default:
            break;
        }
    }

    /**
     * Runs the first loadMoreGamesConfig call, which only reads the descriptor because
     * moreGamesMode starts at -1.
     */
    public PetsApp()
    {
        inputMode = -1; //invalid
        // 1 ms, so the first update ends this placeholder and starts splash row 0.
        splashTimer = 1;
        splashIndex = -1;
        loadMoreGamesConfig();
    }

    /**
     * Saves, waits 100 ms, drops the pending name buffers, saves again, stops the audio, and lets
     * go of the splash and loading sprites.
     */
    public final void releaseResources()
    {
        saveGame();
        try
        {
            Thread.sleep(100L);
        }
        catch (Exception e)
        {
        }
        if (pendingName != null)
            pendingName = null;
        if (pendingOwner != null)
            pendingOwner = null;
        saveGame();
        pauseMusic();
        stopMusic();
        if (splashImage != null)
            splashImage = null;
        if (splashSprite != null)
        {
            splashSprite.onStart();
            splashSprite = null;
        }
        if (loadingIcon != null)
        {
            loadingIcon.onStart();
            loadingIcon = null;
        }
    }

    /**
     * Called by the device when the MIDlet is destroyed.
     */
    public void destroyApp(boolean unconditional)
    {
        releaseResources();
    }

    /**
     * loadGame must run before saveData[8] is read. language is forced to 0 so setLanguage
     * sees a change and loads the language's strings.
     */
    public final void onStart()
    {
        SoundPlayer sound = super.sound;
        // Resource sizes and the animation set must be in place before any Badge is created below.
        super.resourceSizes = Resources.sizes;
        super.animations = new Animations();
        super.animations.init(0);
        loadingIcon = new Badge();
        if (loadingIcon != null)
        {
            loadingIcon.accepts(32);
            loadingIcon.setAnim(0, 0, false);
            // Shifting left by 12 and then right by 1 gives half the screen size in
            // 12-fraction-bit units. Example: width 240 gives 491520, which is 120 pixels.
            loadingIcon.setPosition(super.screenWidth << 12 >> 1, super.screenHeight << 12 >> 1);
        }
        if (sound != null)
        {
            // Music 95 is loaded apart from the sets; the sets are loaded next.
            sound.load(95);
            loadSounds();
        }
        setVolume(100);
        // Takes effect because the constructor left inputMode at -1.
        setInputMode(0);
        loadGame();
        // 0 can never equal a stored language from 1 to 5, so setLanguage goes ahead and loads its
        // strings.
        language = 0;
        // With no language chosen, string table 80 is loaded while saveData[8] stays 0, so
        // initGame still asks for a language.
        if (saveData[8] == 0)
        {
            loadStrings(80);
        } else
        {
            setLanguage(saveData[8]);
        }
        statusText = getString(111);
    }

    /**
     * The music is stopped before the base class suspends.
     */
    public final void suspend()
    {
        pauseMusic();
        stopMusic();
        super.suspend();
    }

    /**
     * Only the title plays music, so the music restarts only there.
     */
    public final void resume()
    {
        super.resume();
        if (onTitle)
            playMusic();
    }

    /**
     * A panel within 4 pixels of the full screen size is filled flat from the origin. Smaller
     * panels get three layers, from dark to light, each made of a rectangle and two fills offset
     * by a pixel so the corners look cut.
     */
    public final void drawPanel(Graphics g, int x, int y, int width, int height)
    {
        if (height >= super.screenHeight - 4 && width >= super.screenWidth - 4)
        {
            g.setColor(0x384d90);
            g.fillRect(0, 0, width, height);
            return;
        }
        g.setColor(0x191a2d);
        g.drawRect(x + 2, y - 1, width - 4, height + 2);
        g.fillRect(x + 3, y - 2, width - 5, height + 5);
        g.fillRect(x + 1, y, width - 1, height + 1);
        g.setColor(0x474a7f);
        g.drawRect(x + 2, y - 1, width - 5, height + 1);
        g.fillRect(x + 3, y - 2, width - 6, height + 4);
        g.fillRect(x + 1, y, width - 2, height);
        g.setColor(0x535d9b);
        g.fillRect(x + 4, y, width - 8, height);
        g.fillRect(x + 3, y + 1, width - 6, height - 2);
    }

    /**
     * Draws five icons across the screen, then redraws in frame 1 those the progress width
     * reaches; progress is capped at 99. Example: a screen width of 240 gives cells of 48. With
     * 20-pixel icons and progress 50 the bar is 50 * 212 / 99 = 107, so the icons at 14 and 62 fill
     * and the one at 110 stays empty.
     */
    public final void drawLoading(Graphics g, int progress)
    {
        // Icon row top: half the screen height, less half the icon height below.
        int baseY = super.screenHeight >> 1;
        int spriteHeight = 0;
        int savedClipX = g.getClipX();
        int savedClipY = g.getClipY();
        int savedClipWidth = g.getClipWidth();
        int savedClipHeight = g.getClipHeight();
        int progressBarWidth = 0;
        if (loadingIcon != null)
        {
            int cellWidth = super.screenWidth / 5;
            int spriteWidth = 0;
            int barStartX = 0;
            // Widget sizes carry 12 fractional bits.
            spriteWidth = loadingIcon.width >> 12;
            spriteHeight = loadingIcon.height >> 12;
            baseY = baseY - (spriteHeight >> 1);
            if (progress > 99)
                progress = 99;
            // The bar spans from 0 to the screen width minus one cell's side margin, so progress
            // 99 reaches the last icon's right edge.
            progressBarWidth = progress * (super.screenWidth - (cellWidth - spriteWidth)) / 99;
            drawPanel(g, 0, 0, super.screenWidth, super.screenHeight);
            // The left margin of the first icon inside its cell.
            barStartX = (cellWidth >> 1) - (spriteWidth >> 1);
            for (int i = 0; i < 5; i++)
            {
                int spriteX = i * cellWidth + (cellWidth >> 1) - (spriteWidth >> 1);
                loadingIcon.setAnim(0, 0, false);
                loadingIcon.paint(g, spriteX, baseY, spriteWidth, spriteHeight, 0, 0);
            }

            for (int i = 0; i < 5; i++)
            {
                int spriteX = i * cellWidth + (cellWidth >> 1) - (spriteWidth >> 1);
                // An icon whose left edge the bar reaches is drawn filled, cut to a narrower width
                // when the bar ends inside it.
                if (spriteX <= progressBarWidth)
                {
                    int displayWidth = spriteWidth;
                    if (spriteX + spriteWidth > progressBarWidth)
                        displayWidth = spriteWidth - ((spriteX + spriteWidth) - progressBarWidth) + barStartX;
                    loadingIcon.setAnim(1, 0, false);
                    loadingIcon.paint(g, spriteX, baseY, displayWidth, spriteHeight, 0, 0);
                }
            }

        }
        // Text lines start below the icons: statusText one line down and the scene message two and
        // a half lines down.
        baseY += spriteHeight;

        LayoutGroup loadingScene = super.loadingScene;
        int textLineHeight = super.animations.lineHeight;
        if (loadingScene != null && loadingScene.message != null)
        {
            byte loadingText[] = loadingScene.message;
            super.animations.drawText(g, 0, baseY + (textLineHeight << 1) + (textLineHeight >> 1), super.screenWidth, textLineHeight, 4, loadingText, 0, 0, stringLength(loadingText), false, null);
        }
        if (statusText != null)
        {
            super.animations.drawText(g, 0, baseY + textLineHeight, super.screenWidth, textLineHeight, 4, statusText, 0, 0, stringLength(statusText), false, null);
        }
        // Restores the clip, which the paint calls may have changed.
        g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }

    /**
     * Runs only after the splashes end. menuNav walks GameTables.startupSteps, where each entry
     * names the next step and -1 ends the walk. Step 2 shows menu 79 when no language is chosen, step
     * 3 asks about sound, and step 4 starts the title scene.
     */
    public final int initGame()
    {
        // Does nothing while a splash is showing. The return value is 1 either way.
        if (splashTimer == 0)
        {
            LayoutGroup scene = null;
            // The walk begins at the step stored in startupSteps[0].
            if (menuNav == 0)
                menuNav = GameTables.startupSteps[0];
            switch (menuNav)
            {
            default:
                break;

            case 2:
                if (saveData[8] == 0)
                {
                    scene = new LayoutGroup(79);
                    break;
                }
                // With a language already chosen, step 2 skips ahead to the sound prompt. menuNav
                // moves on here and again below, so the next call starts past step 3.
                menuNav = GameTables.startupSteps[menuNav];
                // falls through to the sound prompt

            case 3:
                {
                    // The prompt's answers reach handleCommand as type 209, which opens the room
                    // or calls initGame again.
                    PetCareScreen dialog = new PetCareScreen(209, 209, null);
                    dialog.addSlot(38, 38);
                    dialog.addSlot(39, 39);
                    dialog.padding = 25;
                    dialog.spacing = 5;
                    scene = dialog;
                    break;
                }

            // pendingOp 0 makes processPending open the title scene once the scene stack is
            // cleared.
            case 4:
                pendingOp = 0;
                clearScenes();
                break;
            }
            // A step whose next entry is -1 stays current, so later calls repeat it.
            if (GameTables.startupSteps[menuNav] != -1)
                menuNav = GameTables.startupSteps[menuNav];
            if (scene != null)
                queueScene(scene);
        }
        return 1;
    }

    /**
     * Builds the scene named by pendingOp: 0 the title, 1 a new game, 2 screen 73, 3 the room, 4
     * screen 78 and 5 the pet info. Any other value queues nothing.
     */
    public final void processPending()
    {
        LayoutGroup scene = null;
        switch (pendingOp)
        {
        default:
            return;

        case 0:
            // onTitle lets resume and onSoundOn restart the title music.
            onTitle = true;
            scene = new TitleScene();
            break;

        case 5:
            scene = new PetScene();
            break;

        case 2:
            scene = new LayoutGroup(73);
            break;

        case 1:
            scene = new NewGameScene();
            break;

        case 3:
            // Leaving the title ends its music on resume.
            onTitle = false;
            scene = new PetRoomScreen();
            break;

        case 4:
            scene = new LayoutGroup(78);
            break;
        }
        queueScene(scene);
    }

    /**
     * type names the screen or menu the choice came from and value the entry chosen. The method
     * returns 0 every time.
     */
    public final int handleCommand(int value, int type)
    {
        LayoutGroup scene = null;
        switch (type)
        {
        default:
            break;

        // Buys the activity and closes the screen it was bought from.
        case 28:
            performActivity(value);
            discardScene(getCurrentScene());
            break;

        case 122: 
        case 35:
            switch (value)
            {
            default:
                break;

            // Restarts the startup walk from the current menuNav step.
            case 1:
                clearScenes();
                initGame();
                break;

            // Options screen whose slots carry the values 6 and 7.
            case 2:
                {
                    PetCareScreen options = new PetCareScreen(2, 76, null);
                    options.addSlot(400, 6);
                    options.addSlot(401, 7);
                    scene = options;
                    break;
                }

            // The title menu's entries ask first.
            case 362:
            case 37:
                showPopup(value, 38);
                break;

            // String 373 is also the room's speech, so this popup is titled "More games" (404).
            case 373:
                {
                    PetCareScreen popup = new PetCareScreen(373, 404, null);
                    popup.addSlot(39, -1);
                    popup.addSlot(38, 38);
                    scene = popup;
                    break;
                }

            // The button id is looked up as a type, and its row index becomes the room.
            case 175: 
            case 176: 
                setRoom(findRoomIndex(value));
                handleCommand(0, 61);
                break;

            // The same screen 73 that processPending opens for pendingOp 2.
            case 8:
                scene = new LayoutGroup(73);
                break;

            case 124: 
                scene = new LayoutGroup(72);
                break;
            }
            break;

        // Both types open the room in room 0.
        case 98:
        case 95:
            setRoom(0);
            handleCommand(0, 61);
            break;

        // pendingOp 3 makes processPending open the room (PetRoomScreen).
        case 61:
            // Stops the title music and clears the scenes before the room opens.
            pauseMusic();
            stopMusic();
            clearScenes();
            pendingOp = 3;
            break;

        // Confirmed new game: clears the pending name and stats and lets processPending open the
        // new-game scene.
        case 362: 
            if (value == 38)
            {
                if (pendingName != null)
                    pendingName = null;
                for (int i = 0; i < 4; i++)
                    pendingStats[i] = 0;

                clearScenes();
                pendingOp = 1;
            }
            break;

        // Confirmed: acts on the stored "More games" mode.
        case 373: 
            if (value == 38)
            {
                loadMoreGamesConfig();
            }
            break;

        // Confirmed exit sets finished.
        case 37:
            if (value == 38)
                finished = true;
            break;

        // Answer to the sound prompt: 38 switches sound on and 39 switches it off.
        case 209: 
            switch (value)
            {
            default:
                // Any other answer returns without going on.
                return 0;

            case 38:
                addSetting(1);
                break;

            case 39:
                clearSetting(1);
                break;
            }
            // A living pet goes straight to room 0; otherwise the startup walk continues.
            if (isAlive())
            {
                setRoom(0);
                handleCommand(0, 61);
            } else
            {
                initGame();
            }
            break;
        }
        if (scene != null)
            queueScene(scene);
        return 0;
    }

    /**
     * While splashes run, the base update is never called. A pause freezes the timer, and the
     * three key masks below end the current splash at once, using up the press. Each splashScreens
     * row holds an image id (0 for none) and a fill colour, and the table ends at a negative id.
     */
    public final int update(int ms)
    {
        if (splashTimer > 0)
        {
            // While paused, the splash timer stands still.
            if (super.paused)
                return 0;
            if ((super.keysNew & (65568 | 131072 | 262144)) != 0)
            {
                splashTimer = 0;
                super.keysNew = 0;
            }
            // After a key press this takes the timer below 0, so the next splash starts in the
            // same call.
            splashTimer -= ms;
            if (splashTimer <= 0)
            {
                // The previous splash's image and sprite are dropped before the next row loads.
                if (splashImage != null)
                    splashImage = null;
                if (splashSprite != null)
                {
                    splashSprite.onStart();
                    splashSprite = null;
                }
                splashIndex++;
                // A negative image id ends the splash table.
                if (GameTables.splashScreens[splashIndex][0] >= 0)
                {
                    splashTimer = 3000;
                    // Id 0 shows only the fill colour.
                    if (splashImage == null && GameTables.splashScreens[splashIndex][0] > 0)
                        splashImage = loadImage(GameTables.splashScreens[splashIndex][0]);
                    // Splash 1 also shows sprite 2 centred; widget sizes carry 12 fractional bits.
                    if (1 == splashIndex)
                    {
                        splashSprite = new Badge();
                        if (splashSprite != null)
                        {
                            splashSprite.accepts(2);
                            // Centres the sprite by half its size, converted from 12-fraction-bit
                            // units to pixels.
                            splashSprite.setPosition((super.screenWidth >> 1) - (splashSprite.width >> 1 >> 12), (super.screenHeight >> 1) - (splashSprite.height >> 1 >> 12));
                        }
                    }
                } else
                {
                    // splashTimer 0 hands each later update to the base class, and initGame starts
                    // the startup walk.
                    splashTimer = 0;
                    initGame();
                }
            }
            return 0;
        } else
        {
            // Only reached after the splashes have ended.
            return super.update(ms);
        }
    }

    /**
     * While splashes run, it draws the row's fill colour, the centred image and the sprite;
     * afterwards the base class draws everything.
     */
    public final void paint(Graphics g)
    {
        if (splashTimer > 0)
        {
            // Before the first update, splashIndex is -1 and no fill is drawn.
            if (splashIndex >= 0)
            {
                g.setColor(GameTables.splashScreens[splashIndex][1]);
                g.fillRect(0, 0, super.screenWidth, super.screenHeight);
            }
            if (splashImage != null)
            {
                // Subtraction binds tighter than the shift, so this is (screen - image) / 2.
                // Example: a 100-pixel image on a 240-pixel screen starts at 70.
                int x = super.screenWidth - splashImage.getWidth() >> 1;
                int y = super.screenHeight - splashImage.getHeight() >> 1;
                g.drawImage(splashImage, x, y, 0);
            }
            if (splashSprite != null)
                splashSprite.paint(g, splashSprite.posX, splashSprite.posY, super.screenWidth, super.screenHeight, 0, 0);
            return;
        } else
        {
            super.paint(g);
            return;
        }
    }
}
