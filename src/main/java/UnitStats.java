/**
 * One unit's stats and animation state. Base values come from BattleCanvas.unitTemplates rows laid
 * out as hp, attack, defense, range, sprite. toBytes and loadRecord store the unit as a 20-byte
 * record.
 */
public class UnitStats {
    public byte type;
    public byte level;
    public byte facing;
    public short defense;
    private short baseHp;
    private short baseAttack;
    private short baseRange;
    private short baseDefense;
    public short moveRange;
    public byte moveCost;
    public byte tacticCode;
    public byte tacticAux;
    public byte state;
    public short action;
    public byte frame;
    public short extra;
    public byte sprite;
    public byte frameCount;
    private byte[] frameIndexes = new byte[2];

    public void initFromData(byte[] data)
    {
        initAt(data, 0);
    }

    /**
     * Reads a 4-byte entry: unit code, facing, tacticCode, tacticAux.
     */
    public void initAt(byte[] data, int offset)
    {
        // The byte is signed, so only codes 101..127 take this branch. Code 101 becomes type 100
        // at level 1 and uses template row 0, so the row is level - 1.
        if(data[offset] > 100)
        {
            type = 100;
            level = (byte)(data[offset] - 100);
            baseHp = (short)BattleCanvas.unitTemplates[level - 1][0];
            baseAttack = (short)BattleCanvas.unitTemplates[level - 1][1];
            baseDefense = (short)BattleCanvas.unitTemplates[level - 1][2];
            baseRange = (short)BattleCanvas.unitTemplates[level - 1][3];
            sprite = BattleCanvas.unitTemplates[level - 1][4];
        } else
        {
            type = data[offset];
            level = 1;
            // Types above 50 use rows from 10 up: type 51 uses row 10 and type 53 uses row 12. A
            // code of exactly 100 also lands here and uses row 59.
            if(type > 50)
            {
                baseHp = (short)BattleCanvas.unitTemplates[(type - 51) + 10][0];
                baseAttack = (short)BattleCanvas.unitTemplates[(type - 51) + 10][1];
                baseDefense = (short)BattleCanvas.unitTemplates[(type - 51) + 10][2];
                baseRange = (short)BattleCanvas.unitTemplates[(type - 51) + 10][3];
                sprite = BattleCanvas.unitTemplates[(type - 51) + 10][4];
            } else
            {
                baseHp = (short)BattleCanvas.unitTemplates[type][0];
                baseAttack = (short)BattleCanvas.unitTemplates[type][1];
                baseDefense = (short)BattleCanvas.unitTemplates[type][2];
                baseRange = (short)BattleCanvas.unitTemplates[type][3];
                sprite = BattleCanvas.unitTemplates[type][4];
            }
        }
        facing = data[offset + 1];
        tacticCode = data[offset + 2];
        tacticAux = data[offset + 3];
        if(type > 0 && type < 100)
        {
            moveCost = (byte)MIDMain.getMoveCost(type);
            // Types n and n + 50 share a frame pair: type 3 and type 53 both get 4 and 5.
            frameIndexes[0] = (byte)((type % 50 - 1) << 1);
        } else
        {
            // Types 0 and 100 use the pair 16/17, or 18/19 when facing is 0.
            frameIndexes[0] = 16;
            if(facing == 0)
                frameIndexes[0] += 2;
        }
        frameIndexes[1] = (byte)(frameIndexes[0] + 1);
        // frame must be 1 before the two updates below, because they read it. At frame 1 the
        // growth terms in the getters are zero.
        frame = 1;
        updateDefense();
        updateMoveRange();
        state = 0;
        action = 0;
        extra = 0;
        frameCount = 8;
    }

    /**
     * Resets to a fresh level-1 unit of newType. defense and moveRange are left at 0, so call
     * updateDefense and updateMoveRange before reading them.
     */
    public void setType(int newType)
    {
        type = (byte)newType;
        level = 1;
        if(type > 50)
        {
            baseHp = (short)BattleCanvas.unitTemplates[(type - 51) + 10][0];
            baseAttack = (short)BattleCanvas.unitTemplates[(type - 51) + 10][1];
            baseDefense = (short)BattleCanvas.unitTemplates[(type - 51) + 10][2];
            baseRange = (short)BattleCanvas.unitTemplates[(type - 51) + 10][3];
            sprite = BattleCanvas.unitTemplates[(type - 51) + 10][4];
            facing = 1;
        } else
        {
            baseHp = (short)BattleCanvas.unitTemplates[type][0];
            baseAttack = (short)BattleCanvas.unitTemplates[type][1];
            baseDefense = (short)BattleCanvas.unitTemplates[type][2];
            baseRange = (short)BattleCanvas.unitTemplates[type][3];
            sprite = BattleCanvas.unitTemplates[type][4];
            facing = 0;
        }
        tacticCode = 0;
        tacticAux = 0;
        moveCost = (byte)MIDMain.getMoveCost(type);
        defense = 0;
        moveRange = 0;
        state = 0;
        action = 0;
        frame = 1;
        extra = 0;
        frameCount = 8;
        if(type > 0 && type < 100)
        {
            frameIndexes[0] = (byte)((type % 50 - 1) << 1);
        } else
        {
            frameIndexes[0] = 16;
            if(facing == 0)
                frameIndexes[0] += 2;
        }
        frameIndexes[1] = (byte)(frameIndexes[0] + 1);
    }

    public void refreshFrom(byte[] data)
    {
        refreshAt(data, 0);
    }

    /**
     * Reads only bytes 2 and 3 of the entry. Type, facing and base stats stay as they are; defense
     * and range are recomputed for the current frame.
     */
    public void refreshAt(byte[] data, int offset)
    {
        tacticCode = data[offset + 2];
        tacticAux = data[offset + 3];
        state = 0;
        action = 0;
        updateDefense();
        updateMoveRange();
    }

    /**
     * Cycles level 1, 2, 3, 1 and so on; 0, or any value of 3 or more, steps to 1. level drives
     * the HP and attack offsets and the pair swap in getFrameIndex.
     */
    public void nextFrame()
    {
        if(level >= 3)
            level = 0;
        level++;
    }

    /**
     * Growth per frame is base + (frame - 1) * (base + 20) / 13 in integer math. Base 50 at frame
     * 3 gives 50 + 140 / 13 = 60. Type 100 skips the level offset.
     */
    public short getHp()
    {
        if(type == 100)
            return (short)(baseHp + (((frame - 1) * (baseHp + 20)) / 13));
        int hp = baseHp + MIDMain.getDirectionOffset(level);
        return (short)(hp + ((frame - 1) * (hp + 20)) / 13);
    }

    /**
     * Same curve with +10: base 30 at frame 4 gives 30 + 120 / 13 = 39.
     */
    public short getAttack()
    {
        if(type == 100)
            return (short)(baseAttack + ((frame - 1) * (baseAttack + 10)) / 13);
        int attack = baseAttack + MIDMain.getOppositeOffset(level);
        return (short)(attack + ((frame - 1) * (attack + 10)) / 13);
    }

    public short calcMoveRange()
    {
        // Type 100 has range only at level 4: 20 plus one per frame above 1. Other types gain one
        // per frame.
        if(type == 100)
        {
            if(level == 4)
                return (short)(20 + (frame - 1));
            else
                return 0;
        } else
        {
            return (short)(baseRange + (frame - 1));
        }
    }

    public short getDefense()
    {
        return (short)(baseDefense + ((frame - 1) * (baseDefense + 20)) / 13);
    }

    public void updateDefense()
    {
        defense = getDefense();
    }

    public void updateMoveRange()
    {
        moveRange = calcMoveRange();
    }

    public int getFrameIndex(int i)
    {
        // In state 0, an index of 0 or 1 returns the stored frame. Otherwise facing picks from the
        // pair, and a level of 3 or more swaps it.
        if(state == 0 && (i == 0 || i == 1))
        {
            return frameIndexes[i];
        } else
        {
            if(level >= 3)
                return facing == 0 ? frameIndexes[1] : frameIndexes[0];
            return facing == 0 ? frameIndexes[0] : frameIndexes[1];
        }
    }

    /**
     * Reads the 20-byte record written by toBytes, so the offsets must match it field for field.
     */
    public void loadRecord(byte[] buffer, int offset)
    {
        type = buffer[offset];
        level = (byte)(buffer[offset + 1] & 0x3f);
        // >> keeps the sign, so only facing 0 and 1 read back unchanged. Level sits in the low 6
        // bits and must stay below 64.
        facing = (byte)(buffer[offset + 1] >> 6);
        baseDefense = MIDMain.readShort(buffer, offset + 2);
        defense = MIDMain.readShort(buffer, offset + 4);
        baseHp = MIDMain.readShort(buffer, offset + 6);
        baseAttack = MIDMain.readShort(buffer, offset + 8);
        baseRange = MIDMain.readShort(buffer, offset + 10);
        moveRange = MIDMain.readShort(buffer, offset + 12);
        moveCost = buffer[offset + 14];
        frame = buffer[offset + 15];
        tacticCode = buffer[offset + 16];
        tacticAux = buffer[offset + 17];
        state = buffer[offset + 18];
        extra = (short)buffer[offset + 19];
        // sprite is not stored, so it is looked up again from the templates. Type 100 always uses
        // row 0.
        if(type == 100)
            sprite = BattleCanvas.unitTemplates[0][4];
        else
        if(type > 50)
            sprite = BattleCanvas.unitTemplates[(type - 51) + 10][4];
        else
            sprite = BattleCanvas.unitTemplates[type][4];
        // frameCount and action are not in the record and restart from their defaults.
        frameCount = 8;
        action = 0;
        if(type > 0 && type < 100)
        {
            frameIndexes[0] = (byte)((type % 50 - 1) << 1);
        } else
        {
            frameIndexes[0] = 16;
            if(facing == 0)
                frameIndexes[0] += 2;
        }
        frameIndexes[1] = (byte)(frameIndexes[0] + 1);
    }

    public byte[] toBytes()
    {
        // Layout: 0 type; 1 level plus facing << 6; 2-13 six little-endian shorts (baseDefense,
        // defense, baseHp, baseAttack, baseRange, moveRange); 14 moveCost; 15 frame; 16-17 tactic
        // bytes; 18 state; 19 extra.
        byte record[] = new byte[20];
        record[0] = type;
        record[1] = (byte)(level + (facing << 6));
        MIDMain.writeShort(record, 2, baseDefense);
        MIDMain.writeShort(record, 4, defense);
        MIDMain.writeShort(record, 6, baseHp);
        MIDMain.writeShort(record, 8, baseAttack);
        MIDMain.writeShort(record, 10, baseRange);
        MIDMain.writeShort(record, 12, moveRange);
        record[14] = moveCost;
        record[15] = frame;
        record[16] = tacticCode;
        record[17] = tacticAux;
        record[18] = state;
        // extra is cut to its low byte, so only values -128..127 survive loadRecord.
        record[19] = (byte)extra;
        return record;
    }
}
