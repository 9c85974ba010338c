import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Entry MIDlet. Holds the Display and the one BattleCanvas in statics so the static helpers can
 * switch screens. Also holds little-endian byte helpers and tables that map codes to text.
 */
public class MIDMain extends MIDlet
{
    public static Display display;
    public static BattleCanvas game;

    static
    {
        System.gc();
    }

    protected void pauseApp()
    {
    }

    protected void startApp()
        throws MIDletStateChangeException
    {
        // Runs on first start and again on every resume after pauseApp. The first call builds the
        // BattleCanvas. A resume over another screen shows the same canvas again, so a battle in
        // progress goes on; with the canvas still current it is left alone, as showing it again
        // would hide it and stop its loop.
        if(display != Display.getDisplay(this))
        {
            display = Display.getDisplay(this);
            game = new BattleCanvas(this);
        } else
        if(display.getCurrent() != game)
        {
            display.setCurrent(game);
        }
    }

    protected void destroyApp(boolean flag)
    {
        // The flag is ignored, so destruction is never refused. The screen is cleared before
        // notifyDestroyed.
        display.setCurrent(null);
        notifyDestroyed();
    }

    /**
     * Every mode lands in the default branch and sets screenState to 2. This must not run before
     * startApp, since display and game are null until then.
     */
    public static void showGame(int mode)
    {
        switch(mode)
        {
        default:
            game.screenState = 2;
            break;
        }
        display.setCurrent(game);
    }

    /**
     * Returns how many leading characters of s go on the first line. A
     * newline at index j gives j + 1, so the newline itself is counted. If width is passed at
     * index j, the result is j, the characters 0..j-1 that fit; with 6-pixel glyphs and width 20
     * that is 3. If all of s fits with no newline, including an empty s, the result is 0. A single
     * glyph wider than width still gives 1, so a caller always advances.
     */
    public static int firstLineLength(String s, Font font, int width, boolean wordBreak)
    {
        int length = 0;
        int k = 0;
        int i = 0;
        int j = 0;
        do
        {
            if(j >= s.length())
                break;
            if(s.charAt(j) == '\n')
            {
                if(j == 0)
                    length = k + 1;
                else
                    length = k + 2;
                break;
            }
            i += font.charWidth(s.charAt(j));
            if(i > width)
            {
                length = k;
                // break before the last character that is not a digit/letter
                if(wordBreak)
                    for(int l = length; l >= 0; l--)
                    {
                        char c = s.charAt(l);
                        // Characters from '0' to '\177' count as part of a word, and that range
                        // includes some ASCII punctuation. Anything below '0', such as a space, or
                        // from '\200' up, such as CJK text, is a break point and stays on the
                        // current line. If none is found back to index 0, length is unchanged
                        // and the result matches the case without wordBreak.
                        if(c >= '0' && c < '\200')
                            continue;
                        length = l;
                        break;
                    }

                length++;
                break;
            }
            k = j;
            j++;
        } while(true);
        return length;
    }

    public static String readUtf16(byte buffer[], int start, int end)
    {
        StringBuffer stringbuffer = new StringBuffer();
        for(int i = start; i <= end && (buffer[i] != 0 || buffer[i + 1] != 0); i += 2)
            stringbuffer.append((char)(buffer[i] & 0xff | buffer[i + 1] << 8));

        return new String(stringbuffer);
    }

    /**
     * Inverse of readUtf16: two bytes per char, low byte first, with no terminating zero pair.
     * "AB" gives 41 00 42 00.
     */
    public static byte[] toUtf16Bytes(String s)
    {
        int length = s.length();
        byte[] buffer = new byte[length << 1];
        int k = 0;
        for(int l = 0; l < length; l++)
        {
            char c = s.charAt(l);
            buffer[k++] = (byte)(c & 0xff);
            buffer[k++] = (byte)(c >> 8);
        }
        return buffer;
    }

    /**
     * UnitStats.defensePower passes the unit's aiType here: 1 adds 4, 3 subtracts 4, and any other
     * value adds 0.
     */
    public static int getDefenseBonus(int aiType)
    {
        switch(aiType)
        {
        case 1: // '\001'
            return 4;

        case 3: // '\003'
            return -4;
        }
        return 0;
    }

    /**
     * UnitStats.attackPower passes the aiType here: 1 subtracts 4, 2 adds 4, and others add 0.
     * Together with getDefenseBonus, aiType 1 means defence +4 and attack -4.
     */
    public static int getAttackBonus(int aiType)
    {
        switch(aiType)
        {
        case 1: // '\001'
            return -4;

        case 2: // '\002'
            return 4;
        }
        return 0;
    }

    /**
     * Little-endian 16-bit store, low byte first, matching readShort and the UnitStats record
     * layout.
     */
    public static void writeShort(byte[] buffer, int offset, short value)
    {
        buffer[offset] = (byte)(value & 0xFF);
        buffer[offset + 1] = (byte)((value >> 8) & 0xFF);
    }

    public static short readShort(byte[] buffer, int offset)
    {
        // Java bytes are signed, so negative bytes are lifted to 0..255 before combining. The
        // short cast then restores the sign, so FE FF reads as -2.
        int lo = buffer[offset] < 0 ? 256 + buffer[offset] : buffer[offset];
        int hi = buffer[offset + 1] < 0 ? 256 + buffer[offset + 1] : buffer[offset + 1];
        int value = lo + (hi << 8);
        return (short)value;
    }

    /**
     * Little-endian 32-bit store; readInt reverses it.
     */
    public static void writeInt(byte buffer[], int offset, int value)
    {
        buffer[offset] = (byte)(value & 0xff);
        buffer[offset + 1] = (byte)(value >> 8 & 0xff);
        buffer[offset + 2] = (byte)(value >> 16 & 0xff);
        buffer[offset + 3] = (byte)(value >> 24);
    }

    public static int readInt(byte buffer[], int i)
    {
        int b0 = buffer[i];
        if(b0 < 0)
            b0 += 256;
        int b1 = buffer[i + 1];
        if(b1 < 0)
            b1 += 256;
        b0 += b1 << 8;
        b1 = buffer[i + 2];
        if(b1 < 0)
            b1 += 256;
        b0 += b1 << 16;
        b1 = buffer[i + 3];
        if(b1 < 0)
            b1 += 256;
        // The top byte shifted by 24 lands in the sign bit, so negative values come back intact:
        // FF FF FF FF reads as -1.
        b0 += b1 << 24;
        return b0;
    }

    /**
     * Keys are 1-10, 51-60 and 100. Any other code falls through to the final return.
     */
    public static String getHeroName(int heroId)
    {
        switch(heroId)
        {
        case 1: // '\001'
            return "\u4EC6\u4EBA";

        case 2: // '\002'
            return "\u5B89\u4E1C\u5C3C";

        case 3: // '\003'
            return "\u514B\u91CC\u5965\u4F69\u7279\u62C9";

        case 4: // '\004'
            return "\u607A\u6492";

        case 5: // '\005'
            return "\u963F\u6CE2\u7F57\u591A\u9C81\u65AF";

        case 6: // '\006'
            return "";

        case 7: // '\007'
            return "";

        case 8: // '\b'
            return "";

        case 9: // '\t'
            return "";

        case 10: // '\n'
            return "";

        case 51: // '3'
            return "\u6CE2\u72C4\u8BFA\u65AF";

        case 52: // '4'
            return "\u963F\u57FA\u62C9\u65AF";

        case 53: // '5'
            return "\u963F\u683C\u91CC\u5E15";

        case 54: // '6'
            return "\u5C4B\u5927\u7EF4";

        case 55: // '7'
            return "\u5E9E\u57F9";

        case 56: // '8'
            return "";

        case 57: // '9'
            return "\u6258\u52D2\u5BC6";

        case 58: // ':'
            return "";

        case 59: // ';'
            return "";

        case 60: // '<'
            return "";

        case 100: // 'd'
            return "\u58EB\u5175";
        }
        return "";
    }

    /**
     * The default branch breaks out to the final return, so code 1 and any unlisted code end there
     * too.
     */
    public static String getDefeatText(int heroId)
    {
        switch(heroId)
        {
        default:
            break;

        case 2: // '\002'
            return "\u6211\u6700\u5BB3\u6015\u7684\u5C31\u662F\u5931\u8D25\u3002";

        case 3: // '\003'
            return "\u6211\u4E0D\u4F1A\u5C31\u8FD9\u6837\u5931\u8D25\u7684\uFF01";

        case 4: // '\004'
            return "\u6211\u607A\u6492\u4F1A\u6740\u56DE\u6765\u7684\uFF01";

        case 5: // '\005'
            return "\u5973\u738B\u6BBF\u4E0B\uFF0C\u60A8\u4E00\u5B9A\u8981\u6740\u51FA\u53BB\uFF01";

        case 6: // '\006'
            return "";

        case 7: // '\007'
            return "";

        case 8: // '\b'
            return "";

        case 9: // '\t'
            return "";

        case 51: // '3'
            return "\u514B\u91CC\u5965\u4F69\u7279\u62C9\uFF0C\u4F60\u662F\u5F53\u4E0D\u4E0A\u5973\u738B\u7684\uFF01";

        case 52: // '4'
            return "\u607A\u6492\u7684\u519B\u961F\u679C\u7136\u5389\u5BB3\uFF01";

        case 53: // '5'
            return "\u5B89\u4E1C\u5C3C \uFF0C\u6211\u624D\u662F\u6700\u5F3A\u7684\uFF0C\u4F60\u7B49\u7740\uFF01";

        case 54: // '6'
            return "\u5B89\u4E1C\u5C3C\uFF0C\u7F57\u9A6C\u662F\u4E0D\u4F1A\u539F\u8C05\u4F60\u548C\u90A3\u4E2A\u5973\u4EBA\u7684\uFF01";

        case 55: // '7'
            return "\u7F57\u9A6C\uFF01\u6211\u4E0D\u4F1A\u8F7B\u6613\u653E\u5F03\u7684\uFF01";

        case 56: // '8'
            return "";

        case 57: // '9'
            return "\u59D0\u59D0\uFF0C\u4F60\u7684\u91CE\u5FC3\u4E5F\u4F1A\u5BB3\u6B7B\u4F60\u7684\uFF01";

        case 58: // ':'
            return "";

        case 59: // ';'
            return "";
        }
        return "";
    }

    /**
     * Several codes share one name: 0-2, 3 and 5, 6-7, 10-12, 13-14, 15-18, 19-33 and 34-35. Codes
     * above 35 or below 0 go to the final return.
     */
    public static String getTerrainName(int terrain)
    {
        switch(terrain)
        {
        case 0: // '\0'
        case 1: // '\001'
        case 2: // '\002'
            return "\u8349\u5730";

        case 3: // '\003'
        case 5: // '\005'
            return "\u7816\u5730";

        case 4: // '\004'
            return "\u9053\u8DEF";

        case 6: // '\006'
        case 7: // '\007'
            return "\u6865";

        case 8: // '\b'
            return "\u6CB3\u6D41";

        case 9: // '\t'
            return "\u6751\u5E84";

        case 10: // '\n'
        case 11: // '\013'
        case 12: // '\f'
            return "\u6811\u6797";

        case 13: // '\r'
        case 14: // '\016'
            return "\u5C71";

        case 15: // '\017'
        case 16: // '\020'
        case 17: // '\021'
        case 18: // '\022'
            return "\u6805\u680F";

        case 19: // '\023'
        case 20: // '\024'
        case 21: // '\025'
        case 22: // '\026'
        case 23: // '\027'
        case 24: // '\030'
        case 25: // '\031'
        case 26: // '\032'
        case 27: // '\033'
        case 28: // '\034'
        case 29: // '\035'
        case 30: // '\036'
        case 31: // '\037'
        case 32: // ' '
        case 33: // '!'
            return "\u57CE\u5899";

        case 34: // '\"'
        case 35: // '#'
            return "\u519B\u65D7";
        }
        return "";
    }

    /**
     * Codes 0 and 1 have their own names. From 2 up, the code shifts down by one into the skill
     * table, so command 2 names skill 1 and command 26 names skill 25. Anything above 26 or below 0
     * gets the skill default.
     */
    public static String getCommandName(int commandCode)
    {
        switch(commandCode)
        {
        case 0: // '\0'
            return "\u8FDB\u653B";

        case 1: // '\001'
            return "\u9632\u5B88";
        }
        return getSkillName(commandCode - 1);
    }

    /**
     * The default shares case 0, so any code outside 1..25 gets the same name as 0. Every path
     * returns, so no trailing return is needed.
     */
    public static String getSkillName(int skillCode)
    {
        switch(skillCode)
        {
        case 0: // '\0'
        default:
            return "\u65E0";

        case 1: // '\001'
            return "\u56DB\u9762\u57CB\u4F0F";

        case 2: // '\002'
            return "\u516D\u9762\u57CB\u4F0F";

        case 3: // '\003'
            return "\u5341\u9762\u57CB\u4F0F";

        case 4: // '\004'
            return "\u4EE5\u4E00\u5F53\u4E8C";

        case 5: // '\005'
            return "\u4EE5\u4E00\u5F53\u5341";

        case 6: // '\006'
            return "\u4EE5\u4E00\u5F53\u767E";

        case 7: // '\007'
            return "\u594B\u529B\u65A9";

        case 8: // '\b'
            return "\u5168\u529B\u65A9";

        case 9: // '\t'
            return "\u593A\u547D\u65A9";

        case 10: // '\n'
            return "\u9694\u5899\u6253\u725B";

        case 11: // '\013'
            return "\u9694\u6797\u6253\u725B";

        case 12: // '\f'
            return "\u9694\u5C71\u6253\u725B";

        case 13: // '\r'
            return "\u95EA\u96F7";

        case 14: // '\016'
            return "\u6012\u96F7";

        case 15: // '\017'
            return "\u6674\u5929\u9739\u96F3";

        case 16: // '\020'
            return "\u70C8\u7130";

        case 17: // '\021'
            return "\u65E0\u540D\u706B";

        case 18: // '\022'
            return "\u4E09\u6627\u771F\u706B";

        case 19: // '\023'
            return "\u66B4\u96E8";

        case 20: // '\024'
            return "\u6D2A\u6C34";

        case 21: // '\025'
            return "\u51B0\u51BB\u4E09\u5C3A";

        case 22: // '\026'
            return "\u6551\u52A9";

        case 23: // '\027'
            return "\u6551\u63F4";

        case 24: // '\030'
            return "\u6551\u547D";

        case 25: // '\031'
            return "\u5927\u8865\u7ED9";
        }
    }

    /**
     * Codes 13-21 form three groups (13/16/19, 14/17/20, 15/18/21) reaching 8, 12 and 20. Code 0
     * and unknown codes reach 0.
     */
    public static int getSkillRange(int skill)
    {
        switch(skill)
        {
        case 1: // '\001'
        case 2: // '\002'
        case 3: // '\003'
        case 4: // '\004'
        case 5: // '\005'
        case 6: // '\006'
            return 8;

        case 7: // '\007'
            return 4;

        case 8: // '\b'
            return 8;

        case 9: // '\t'
            return 12;

        case 10: // '\n'
            return 12;

        case 11: // '\013'
            return 24;

        case 12: // '\f'
            return 40;

        case 13: // '\r'
        case 16: // '\020'
        case 19: // '\023'
            return 8;

        case 14: // '\016'
        case 17: // '\021'
        case 20: // '\024'
            return 12;

        case 15: // '\017'
        case 18: // '\022'
        case 21: // '\025'
            return 20;

        case 22: // '\026'
            return 12;

        case 23: // '\027'
            return 12;

        case 24: // '\030'
            return 20;

        case 25: // '\031'
            return 20;

        case 0: // '\0'
        default:
            return 0;
        }
    }

    /**
     * Grouped like getSkillRange. Codes 7-12, 0 and unknown codes give 0.
     */
    public static int getSkillArea(int skill)
    {
        switch(skill)
        {
        case 1: // '\001'
        case 2: // '\002'
        case 3: // '\003'
        case 4: // '\004'
        case 5: // '\005'
        case 6: // '\006'
        case 25: // '\031'
            return 8;

        case 7: // '\007'
        case 8: // '\b'
        case 9: // '\t'
        case 10: // '\n'
        case 11: // '\013'
        case 12: // '\f'
            return 0;

        case 13: // '\r'
        case 16: // '\020'
        case 19: // '\023'
        case 22: // '\026'
            return 4;

        case 14: // '\016'
        case 17: // '\021'
        case 20: // '\024'
        case 23: // '\027'
            return 8;

        case 15: // '\017'
        case 18: // '\022'
        case 21: // '\025'
        case 24: // '\030'
            return 8;

        case 0: // '\0'
        default:
            return 0;
        }
    }

    /**
     * Only heroes 1-9 have a skill. Every other code, including heroIds above 50, gives 0.
     */
    public static int getHeroSkill(int heroId)
    {
        switch(heroId)
        {
        case 1: // '\001'
            return 19;

        case 2: // '\002'
            return 4;

        case 3: // '\003'
            return 22;

        case 4: // '\004'
            return 7;

        case 5: // '\005'
            return 7;

        case 6: // '\006'
            return 1;

        case 7: // '\007'
            return 22;

        case 8: // '\b'
            return 10;

        case 9: // '\t'
            return 7;
        }
        return 0;
    }
}
