/**
 * One unit's stats and animation state. Base values come from BattleCanvas.HERO_STATS rows laid
 * out as defence, attack, max hp, max mp, move range. toBytes and loadRecord store the unit as a 20-byte
 * record.
 */
public class UnitStats {
    public byte heroId;
    public byte aiType;
    public byte side;
    public short hp;
    private short baseDefense;
    private short baseAttack;
    private short baseMp;
    private short baseHp;
    public short mp;
    public byte skill;
    public byte col;
    public byte row;
    public byte state;
    public short hpDelta;
    public byte level;
    public short exp;
    public byte moveRange;
    public byte attackRange;
    private byte[] frameIndexes = new byte[2];

    public void initFromData(byte[] data)
    {
        initAt(data, 0);
    }

    /**
     * Reads a 4-byte entry: unit code, side, col, row.
     */
    public void initAt(byte[] data, int offset)
    {
        // The byte is signed, so only codes 101..127 take this branch. Code 101 becomes heroId 100
        // at aiType 1 and uses template row 0, so the row is aiType - 1.
        if(data[offset] > 100)
        {
            heroId = 100;
            aiType = (byte)(data[offset] - 100);
            baseDefense = BattleCanvas.HERO_STATS[aiType - 1][0];
            baseAttack = BattleCanvas.HERO_STATS[aiType - 1][1];
            baseHp = BattleCanvas.HERO_STATS[aiType - 1][2];
            baseMp = BattleCanvas.HERO_STATS[aiType - 1][3];
            moveRange = BattleCanvas.HERO_STATS[aiType - 1][4];
        } else
        {
            heroId = data[offset];
            aiType = 1;
            // Types above 50 use rows from 10 up: heroId 51 uses row 10 and heroId 53 uses row 12. A
            // code of exactly 100 also lands here and uses row 59.
            if(heroId > 50)
            {
                baseDefense = BattleCanvas.HERO_STATS[(heroId - 51) + 10][0];
                baseAttack = BattleCanvas.HERO_STATS[(heroId - 51) + 10][1];
                baseHp = BattleCanvas.HERO_STATS[(heroId - 51) + 10][2];
                baseMp = BattleCanvas.HERO_STATS[(heroId - 51) + 10][3];
                moveRange = BattleCanvas.HERO_STATS[(heroId - 51) + 10][4];
            } else
            {
                baseDefense = BattleCanvas.HERO_STATS[heroId][0];
                baseAttack = BattleCanvas.HERO_STATS[heroId][1];
                baseHp = BattleCanvas.HERO_STATS[heroId][2];
                baseMp = BattleCanvas.HERO_STATS[heroId][3];
                moveRange = BattleCanvas.HERO_STATS[heroId][4];
            }
        }
        side = data[offset + 1];
        col = data[offset + 2];
        row = data[offset + 3];
        if(heroId > 0 && heroId < 100)
        {
            skill = (byte)MIDMain.getHeroSkill(heroId);
            // Types n and n + 50 share a frame pair: heroId 3 and heroId 53 both get 4 and 5.
            frameIndexes[0] = (byte)((heroId % 50 - 1) << 1);
        } else
        {
            // Types 0 and 100 use the pair 16/17, or 18/19 when side is 0.
            frameIndexes[0] = 16;
            if(side == 0)
                frameIndexes[0] += 2;
        }
        frameIndexes[1] = (byte)(frameIndexes[0] + 1);
        // level must be 1 before the two updates below, because they read it. At level 1 the
        // growth terms in the getters are zero.
        level = 1;
        restoreHp();
        restoreMp();
        state = 0;
        hpDelta = 0;
        exp = 0;
        attackRange = 8;
    }

    /**
     * Resets to a fresh level-1 unit of newType. hp and mp are left at 0, so call
     * restoreHp and restoreMp before reading them.
     */
    public void setType(int newType)
    {
        heroId = (byte)newType;
        aiType = 1;
        if(heroId > 50)
        {
            baseDefense = BattleCanvas.HERO_STATS[(heroId - 51) + 10][0];
            baseAttack = BattleCanvas.HERO_STATS[(heroId - 51) + 10][1];
            baseHp = BattleCanvas.HERO_STATS[(heroId - 51) + 10][2];
            baseMp = BattleCanvas.HERO_STATS[(heroId - 51) + 10][3];
            moveRange = BattleCanvas.HERO_STATS[(heroId - 51) + 10][4];
            side = 1;
        } else
        {
            baseDefense = BattleCanvas.HERO_STATS[heroId][0];
            baseAttack = BattleCanvas.HERO_STATS[heroId][1];
            baseHp = BattleCanvas.HERO_STATS[heroId][2];
            baseMp = BattleCanvas.HERO_STATS[heroId][3];
            moveRange = BattleCanvas.HERO_STATS[heroId][4];
            side = 0;
        }
        col = 0;
        row = 0;
        skill = (byte)MIDMain.getHeroSkill(heroId);
        hp = 0;
        mp = 0;
        state = 0;
        hpDelta = 0;
        level = 1;
        exp = 0;
        attackRange = 8;
        if(heroId > 0 && heroId < 100)
        {
            frameIndexes[0] = (byte)((heroId % 50 - 1) << 1);
        } else
        {
            frameIndexes[0] = 16;
            if(side == 0)
                frameIndexes[0] += 2;
        }
        frameIndexes[1] = (byte)(frameIndexes[0] + 1);
    }

    public void refreshFrom(byte[] data)
    {
        refreshAt(data, 0);
    }

    /**
     * Reads only bytes 2 and 3 of the entry. Type, side and base stats stay as they are; hp
     * and mp are recomputed for the current level.
     */
    public void refreshAt(byte[] data, int offset)
    {
        col = data[offset + 2];
        row = data[offset + 3];
        state = 0;
        hpDelta = 0;
        restoreHp();
        restoreMp();
    }

    /**
     * Cycles aiType 1, 2, 3, 1 and so on; 0, or any value of 3 or more, steps to 1. aiType drives
     * the defence and attack bonuses and the pair swap in getFrameIndex.
     */
    public void nextAiType()
    {
        if(aiType >= 3)
            aiType = 0;
        aiType++;
    }

    /**
     * Growth per level is base + (level - 1) * (base + 20) / 13 in integer math. Base 50 at level
     * 3 gives 50 + 140 / 13 = 60. Type 100 skips the aiType offset.
     */
    public short defensePower()
    {
        if(heroId == 100)
            return (short)(baseDefense + (((level - 1) * (baseDefense + 20)) / 13));
        int defense = baseDefense + MIDMain.getDefenseBonus(aiType);
        return (short)(defense + ((level - 1) * (defense + 20)) / 13);
    }

    /**
     * Same curve with +10: base 30 at level 4 gives 30 + 120 / 13 = 39.
     */
    public short attackPower()
    {
        if(heroId == 100)
            return (short)(baseAttack + ((level - 1) * (baseAttack + 10)) / 13);
        int attack = baseAttack + MIDMain.getAttackBonus(aiType);
        return (short)(attack + ((level - 1) * (attack + 10)) / 13);
    }

    public short maxMp()
    {
        // Type 100 has mp only at aiType 4: 20 plus one per level above 1. Other types gain one
        // per level.
        if(heroId == 100)
        {
            if(aiType == 4)
                return (short)(20 + (level - 1));
            else
                return 0;
        } else
        {
            return (short)(baseMp + (level - 1));
        }
    }

    public short maxHp()
    {
        return (short)(baseHp + ((level - 1) * (baseHp + 20)) / 13);
    }

    public void restoreHp()
    {
        hp = maxHp();
    }

    public void restoreMp()
    {
        mp = maxMp();
    }

    public int getFrameIndex(int i)
    {
        // In state 0, an index of 0 or 1 returns the stored frame. Otherwise side picks from the
        // pair, and an aiType of 3 or more swaps it.
        if(state == 0 && (i == 0 || i == 1))
        {
            return frameIndexes[i];
        } else
        {
            if(aiType >= 3)
                return side == 0 ? frameIndexes[1] : frameIndexes[0];
            return side == 0 ? frameIndexes[0] : frameIndexes[1];
        }
    }

    /**
     * Reads the 20-byte record written by toBytes, so the offsets must match it field for field.
     */
    public void loadRecord(byte[] buffer, int offset)
    {
        heroId = buffer[offset];
        aiType = (byte)(buffer[offset + 1] & 0x3f);
        // >> keeps the sign, so only side 0 and 1 read back unchanged. aiType sits in the low 6
        // bits and must stay below 64.
        side = (byte)(buffer[offset + 1] >> 6);
        baseHp = MIDMain.readShort(buffer, offset + 2);
        hp = MIDMain.readShort(buffer, offset + 4);
        baseDefense = MIDMain.readShort(buffer, offset + 6);
        baseAttack = MIDMain.readShort(buffer, offset + 8);
        baseMp = MIDMain.readShort(buffer, offset + 10);
        mp = MIDMain.readShort(buffer, offset + 12);
        skill = buffer[offset + 14];
        level = buffer[offset + 15];
        col = buffer[offset + 16];
        row = buffer[offset + 17];
        state = buffer[offset + 18];
        exp = (short)buffer[offset + 19];
        // moveRange is not stored, so it is looked up again from the templates. Type 100 uses row
        // aiType - 1, as in initAt.
        if(heroId == 100)
            moveRange = BattleCanvas.HERO_STATS[aiType - 1][4];
        else
        if(heroId > 50)
            moveRange = BattleCanvas.HERO_STATS[(heroId - 51) + 10][4];
        else
            moveRange = BattleCanvas.HERO_STATS[heroId][4];
        // attackRange and hpDelta are not in the record and restart from their defaults.
        attackRange = 8;
        hpDelta = 0;
        if(heroId > 0 && heroId < 100)
        {
            frameIndexes[0] = (byte)((heroId % 50 - 1) << 1);
        } else
        {
            frameIndexes[0] = 16;
            if(side == 0)
                frameIndexes[0] += 2;
        }
        frameIndexes[1] = (byte)(frameIndexes[0] + 1);
    }

    public byte[] toBytes()
    {
        // Layout: 0 heroId; 1 aiType plus side << 6; 2-13 six little-endian shorts (baseHp,
        // hp, baseDefense, baseAttack, baseMp, mp); 14 skill; 15 level; 16-17 col and
        // row; 18 state; 19 exp.
        byte record[] = new byte[20];
        record[0] = heroId;
        record[1] = (byte)(aiType + (side << 6));
        MIDMain.writeShort(record, 2, baseHp);
        MIDMain.writeShort(record, 4, hp);
        MIDMain.writeShort(record, 6, baseDefense);
        MIDMain.writeShort(record, 8, baseAttack);
        MIDMain.writeShort(record, 10, baseMp);
        MIDMain.writeShort(record, 12, mp);
        record[14] = skill;
        record[15] = level;
        record[16] = col;
        record[17] = row;
        record[18] = state;
        // exp is cut to its low byte, so only values -128..127 survive loadRecord.
        record[19] = (byte)exp;
        return record;
    }
}
