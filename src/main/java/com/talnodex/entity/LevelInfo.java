/*
 * Holds one user's level figures as a plain bean and, through the nested IntegralInfoDao, keeps a
 * single copy of them in the app's private SharedPreferences file "level_info". Several getters
 * and setters are aliases that read or write the same eight fields under other names, so a value
 * set through one name is seen through all the others. IntegralInfoDao.save writes every field
 * under its own key. query rebuilds a new LevelInfo from those keys and returns null until save
 * has run once.
 */
package com.talnodex.entity;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's level and integral: total points, days of continuous and accumulated use, points
 * still needed for the next level, tasks done today and the monthly rank.
 */
public class LevelInfo {

	/**
	 * A new instance starts at 0 here, and query also gives 0 for any int key that is missing.
	 */
	private int level;
	private int integralCount;
	private int continuousUse;
	private int accumulativeUse;
	private int integralToNext;
	private int completedTaskCount;
	private String rank;
	private String lastUseDate;

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public int getIntegralCount() {
		return integralCount;
	}

	public void setIntegralCount(int integralCount) {
		this.integralCount = integralCount;
	}

	public int getContinuousUse() {
		return continuousUse;
	}

	public void setContinuousUse(int continuousUse) {
		this.continuousUse = continuousUse;
	}

	public int getAccumulativeUse() {
		return accumulativeUse;
	}

	public void setAccumulativeUse(int accumulativeUse) {
		this.accumulativeUse = accumulativeUse;
	}

	public int getIntegralToNext() {
		return integralToNext;
	}

	public void setIntegralToNext(int integralToNext) {
		this.integralToNext = integralToNext;
	}

	public int getCompletedTaskCount() {
		return completedTaskCount;
	}

	public void setCompletedTaskCount(int completedTaskCount) {
		this.completedTaskCount = completedTaskCount;
	}

	public String getRank() {
		return rank;
	}

	public void setRank(String rank) {
		this.rank = rank;
	}

	public String getLastUseDate() {
		return lastUseDate;
	}

	public void setLastUseDate(String lastUseDate) {
		this.lastUseDate = lastUseDate;
	}

	/**
	 * getIntegral, getTotalIntegral and setIntegral all use integralCount, as getIntegralCount and
	 * setIntegralCount do.
	 */
	public int getIntegral() {
		return integralCount;
	}

	public void setIntegral(int value) {
		this.integralCount = value;
	}

	public int getTotalIntegral() {
		return integralCount;
	}

	public int getContinuousDays() {
		return continuousUse;
	}

	public void setContinuousDays(int value) {
		this.continuousUse = value;
	}

	public void setTotalUseDays(int value) {
		this.accumulativeUse = value;
	}

	/**
	 * getIntegralToNextLevel, getPointsToNextLevel and getRemainingPoints all return
	 * integralToNext, and setUpgradeIntegral below writes it.
	 */
	public int getIntegralToNextLevel() {
		return integralToNext;
	}

	public int getPointsToNextLevel() {
		return integralToNext;
	}

	public int getRemainingPoints() {
		return integralToNext;
	}

	public void setUpgradeIntegral(int value) {
		this.integralToNext = value;
	}

	/**
	 * Returns the same field as getRank.
	 */
	public String getMonthRank() {
		return rank;
	}

	/**
	 * Keeps the one LevelInfo of this device in SharedPreferences ("level_info").
	 */
	public static class IntegralInfoDao {

		private SharedPreferences preferences;

		public IntegralInfoDao(Context context) {
			// MODE_PRIVATE makes the file readable only by this app, and every dao made with the
			// name "level_info" works on the same file.
			preferences = context.getSharedPreferences("level_info", Context.MODE_PRIVATE);
		}

		/** The saved info, or null when none was saved yet. */
		public LevelInfo query() {
			// Only the "level" key is checked, and save always writes it together with the other
			// keys. Once it exists the rest were written too, and any missing int still reads back
			// as 0.
			if (!preferences.contains("level")) {
				return null;
			}
			LevelInfo info = new LevelInfo();
			info.setLevel(preferences.getInt("level", 0));
			info.setIntegralCount(preferences.getInt("integralCount", 0));
			info.setContinuousUse(preferences.getInt("continuousUse", 0));
			info.setAccumulativeUse(preferences.getInt("accumulativeUse", 0));
			info.setIntegralToNext(preferences.getInt("integralToNext", 0));
			info.setCompletedTaskCount(preferences.getInt("completedTaskCount", 0));
			info.setRank(preferences.getString("rank", null));
			info.setLastUseDate(preferences.getString("lastUseDate", null));
			return info;
		}

		public void save(LevelInfo info) {
			// apply() updates the in-memory preferences at once, so a following query sees the new
			// values, then writes to disk in the background without reporting failure. A null rank
			// or lastUseDate removes that key, and query reads it back as null.
			preferences.edit()
					.putInt("level", info.getLevel())
					.putInt("integralCount", info.getIntegralCount())
					.putInt("continuousUse", info.getContinuousUse())
					.putInt("accumulativeUse", info.getAccumulativeUse())
					.putInt("integralToNext", info.getIntegralToNext())
					.putInt("completedTaskCount", info.getCompletedTaskCount())
					.putString("rank", info.getRank())
					.putString("lastUseDate", info.getLastUseDate())
					.apply();
		}
	}
}
