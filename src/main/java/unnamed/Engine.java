package unnamed;

import java.io.IOException;

/**
 * One dungeon run ("copy"), held in GameWorld.battle from the script command 3_initCopyDate:
 * score counters, time left, the grade and the end-of-run reward dialog (started while it shows,
 * from visible on; state 0 grade shown, 1 rewards shown; awaitingConfirm once the animation is
 * over).
 */
public final class Engine {
    // Hit count at which GameWorld last refreshed the combo display.
    public static int lastComboMark;
    public int id, minLevel, maxLevel, rewardBase, killRate, itemRate, hurtRate;
    public int killScore, itemScore, hurtScore, timeScore, totalScore, score;
    public int rewardExp, rewardGold, state, maxCombo, cooldown, rank;
    // The difficulty, which picks the chest list.
    public byte difficulty, grade;
    public boolean started, awaitingConfirm, visible;
    public String[] chestLists, gradeLimits;
    public int[] xs, offsets, widths;
    public Item rewardItem;
    public Overlay gradeSprite;
    public Object source, rewards;

    public Engine(GameWorld world) {
    }

    /*
     * /gamedb/copy.db, key the difficulty: 1 run id (the target of missions), 2-3 lowest and
     * highest player level of the normal reward band, 4 reward base, 5-7 kill, item and hurt
     * rates, 8 time in ticks, 9 chest ids per difficulty "id,id|id", 10 grade limits "0|300|600".
     */
    public Engine(GameWorld world, int difficulty) {
        // The difficulty must have a row in copy.db with at least 11 cells, since cells 1-10 are
        // read without checks.
        String[] r = GameUtil.getRecord(GameUtil.loadDatabase("/gamedb/copy.db"), "" + difficulty);
        this.difficulty = (byte) difficulty;
        id = Integer.parseInt(r[1]);
        minLevel = Integer.parseInt(r[2]);
        maxLevel = Integer.parseInt(r[3]);
        rewardBase = Integer.parseInt(r[4]);
        killRate = Integer.parseInt(r[5]);
        itemRate = Integer.parseInt(r[6]);
        hurtRate = Integer.parseInt(r[7]);
        timeScore = Integer.parseInt(r[8]);
        chestLists = GameUtil.split(r[9], '|');
        gradeLimits = GameUtil.split(r[10], '|');
    }

    // Field order of the saved run; GameWorld writes it in the same order.
    public void load(RecordStorage in) {
        try {
            id = in.readInt();
            minLevel = in.readInt();
            maxLevel = in.readInt();
            difficulty = in.readSignedByte();
            killScore = in.readInt();
            itemScore = in.readInt();
            hurtScore = in.readInt();
            timeScore = in.readInt();
            // The four rates are read back as signed bytes, so only -128..127 survive a save and
            // load.
            rewardBase = in.readSignedByte();
            killRate = in.readSignedByte();
            itemRate = in.readSignedByte();
            hurtRate = in.readSignedByte();
            chestLists = readTexts(in);
            gradeLimits = readTexts(in);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static String[] readTexts(RecordStorage in) throws IOException {
        String[] texts = new String[in.readInt()];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = in.readUTF();
        }
        return texts;
    }

    // While the run lasts: time runs out and the score follows the counters. At its end: the
    // grade, then the rewards sliding in from the right edge.
    public void draw(int x, int y) {
        if (!visible) {
            if (timeScore > 0) {
                // One tick per call while the run lasts; time left stops at 0.
                timeScore--;
            }
            // For example kills 10 at rate 5, items 2 at rate 10 and hurts 3 at rate 20 give 50 +
            // 20 - 60 = 10; a negative sum shows as 0.
            score = Math.max(0, killScore * killRate + itemScore * itemRate - hurtScore * hurtRate);
            return;
        }
        // The grade state starts the dialog; the reward state draws nothing until the grade has
        // been shown.
        if (state == 0) {
            started = true;
        }
        if (!started) {
            return;
        }
        int cx = GameConfig.screenWidth / 2;
        if (gradeSprite != null) {
            // A grade beyond the sprite's actions keeps its current action.
            if (grade < gradeSprite.getActionCount()) {
                gradeSprite.setAction(grade);
            }
            gradeSprite.nextFrame();
            gradeSprite.draw(cx, y + 40, 2100);
        }
        Draw.drawString(String.valueOf(totalScore), cx, y + 50, 2, 0xffffff, 2100);
        if (state == 0) {
            if (gradeSprite == null || gradeSprite.isFinished()) {
                awaitingConfirm = true;
            }
            return;
        }
        // Three lines, so xs, offsets and widths must hold at most three entries.
        String[] lines = {"经验 +" + rewardExp, "金钱 +" + rewardGold, rewardItem != null ? rewardItem.name : ""};
        boolean arrived = true;
        for (int i = 0; i < xs.length; i++) {
            // offsets[i] frames of delay before line i starts moving, which staggers the lines.
            if (offsets[i] > 0) {
                offsets[i]--;
            } else {
                // Slides left widths[i] * 4 px a frame and stops at x; a width of 20 moves 80 px a
                // frame.
                xs[i] = Math.max(x, xs[i] - (widths[i] << 2));
            }
            arrived &= xs[i] == x;
            Draw.drawString(lines[i], xs[i], y + 70 + i * (GameConfig.fontHeight + 2), 0, 0xffffff, 2100);
        }
        if (arrived) {
            awaitingConfirm = true;
        }
    }
}
