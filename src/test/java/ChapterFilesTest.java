/*
 * Loads each of chapters 0 to 4 into the battle canvas through its private initBattle and
 * relinkUnits, after storing a fresh roster of ten units of types 0 to 9 in the units field. It
 * then checks the map size, that the map has all four named terrains, where the living units sit
 * on unitGrid, that both sides are present, and that the condition text names the heroes which the
 * condition tables point to.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.Test;

public class ChapterFilesTest {
	@Test
	public void everyChapterLoadsItsMapUnitsAndConditions() throws Exception {
		Phone.start();
		Method initBattle = BattleCanvas.class.getDeclaredMethod("initBattle", int.class);
		Method relinkUnits = BattleCanvas.class.getDeclaredMethod("relinkUnits");
		initBattle.setAccessible(true);
		relinkUnits.setAccessible(true);
		// A new roster is built on every pass, so units placed by one chapter cannot carry over
		// into the next.
		for (int chapter = 0; chapter < 5; chapter++) {
			Vector roster = new Vector();
			for (int type = 0; type < 10; type++) {
				UnitStats unit = new UnitStats();
				unit.setType(type);
				roster.addElement(unit);
			}
			Phone.set("units", roster);
			Phone.set("chapter", chapter);
			// initBattle is an instance method and is called on the running game with 0;
			// relinkUnits is static, so it is invoked with a null receiver.
			initBattle.invoke(MIDMain.game, 0);
			relinkUnits.invoke(null);

			String where = "chapter " + chapter;
			assertTrue(where, (Integer) Phone.get("mapCols") > 8 && (Integer) Phone.get("mapRows") > 9);
			String terrain = "";
			byte[][] map = (byte[][]) Phone.get("terrainMap");
			for (int row = 0; row < map.length; row++) {
				for (int col = 0; col < map[row].length; col++) {
					// Joining every cell's terrain name into one string lets a single indexOf tell
					// whether a terrain appears anywhere on the map.
					terrain += MIDMain.getTerrainName(map[row][col]);
				}
			}
			assertTrue(where, terrain.indexOf("\u6751\u5E84") >= 0 && terrain.indexOf("\u6865") >= 0
				&& terrain.indexOf("\u6CB3\u6D41") >= 0 && terrain.indexOf("\u6811\u6797") >= 0);
			int own = 0;
			int enemies = 0;
			byte[][] grid = (byte[][]) Phone.get("unitGrid");
			for (int i = 0; i < roster.size(); i++) {
				UnitStats unit = (UnitStats) roster.elementAt(i);
				if (unit.hp > 0) {
					// A living unit must sit on the grid cell at its own row and col, and that
					// cell must hold its roster index.
					assertEquals(where, i, grid[unit.row][unit.col]);
					if (unit.side == 0) {
						own++;
					} else {
						enemies++;
					}
				}
			}
			assertTrue(where, own > 0 && enemies > 0);
			String conditions = (String) Phone.get("battleResultText");
			assertTrue(conditions, conditions.startsWith("\u80DC\u5229\u6761\u4EF6:\n  1.")
				&& conditions.indexOf("\u5931\u8D25\u6761\u4EF6:\n  1.") > 0);
			byte[][][] lists = { (byte[][]) Phone.get("winConditions"), (byte[][]) Phone.get("loseConditions") };
			for (int l = 0; l < 2; l++) {
				for (int i = 0; i < lists[l].length; i++) {
					// Entries whose first byte is 1, and win entries whose first byte is 3 or
					// more, carry a roster index in their second byte; that hero's name must
					// appear in the condition text after its first character.
					if (lists[l][i][0] == 1 || l == 0 && lists[l][i][0] >= 3) {
						assertTrue(where, lists[l][i][1] >= 0);
						assertTrue(conditions, conditions.indexOf(
							MIDMain.getHeroName(((UnitStats) roster.elementAt(lists[l][i][1])).heroId)) > 0);
					}
				}
			}
		}
	}
}
