package com.talnodex.level;

/**
 * The user levels: level n starts at (n - 1) * 140 integral points (the progress bar of the
 * person screen spans 140 points a level).
 */
public class LevelConfig {

	private static final int POINTS_PER_LEVEL = 140;
	private static final String[] NAMES = {"新手", "学徒", "能手", "骨干", "精英", "专家", "大师", "宗师", "传奇", "王者"};

	private final int level;
	private final String name;

	private LevelConfig(int level, String name) {
		this.level = level;
		this.name = name;
	}

	public int getLevel() {
		return level;
	}

	public String getName() {
		return name;
	}

	/** The definition of this level; levels below 1 count as 1, above the last as the last. */
	public static LevelConfig getLevel(int level) {
		int index = Math.max(1, Math.min(level, NAMES.length));
		return new LevelConfig(index, NAMES[index - 1]);
	}

	public static LevelConfig getByLevel(int level) {
		return getLevel(level);
	}

	public static LevelConfig getLevelDefinition(int level) {
		return getLevel(level);
	}

	/** The points needed to reach this level. */
	public static int getIntegralForLevel(int level) {
		return Math.max(0, level - 1) * POINTS_PER_LEVEL;
	}

	/** The level that this many points reach. */
	public static int getLevelByIntegral(int integral) {
		int level = integral / POINTS_PER_LEVEL + 1;
		return Math.max(1, Math.min(level, NAMES.length));
	}
}
