/*
 * Converts between milliseconds, percentages and time text, so that a player's seek bar position
 * and its time labels stay in step.
 */
package com.melvelix.android.tv5online.helper;

/**
 * Time and progress conversions for the players' seek bars and time texts.
 */
public class Utilities {

	/**
	 * Formats milliseconds as "m:ss", or "h:mm:ss" from one hour on.
	 */
	public String milliSecondsToTimer(long milliseconds) {
		// Example: 3,725,000 ms gives 1 hour, 2 minutes and 5 seconds, shown as 1:02:05, while
		// 65,000 ms has no hours and shows as 1:05.
		int hours = (int) (milliseconds / (1000 * 60 * 60));
		int minutes = (int) (milliseconds % (1000 * 60 * 60)) / (1000 * 60);
		int seconds = (int) ((milliseconds % (1000 * 60 * 60)) % (1000 * 60) / 1000);
		if (hours > 0) {
			return String.format("%d:%02d:%02d", hours, minutes, seconds);
		}
		return String.format("%d:%02d", minutes, seconds);
	}

	/**
	 * Percentage (0-100) of the total that the current position has reached.
	 */
	public int getProgressPercentage(long currentDuration, long totalDuration) {
		if (totalDuration <= 0) {
			return 0;
		}
		// Multiplies before dividing so that integer division keeps the percentage: 10,000 of
		// 60,000 ms gives 1,000,000 / 60,000 = 16, not 0.
		return (int) (currentDuration * 100 / totalDuration);
	}

	/**
	 * Milliseconds at the given percentage of the total duration, for seekTo.
	 */
	public int progressToTimer(int progress, int totalDuration) {
		// Widens to long before multiplying so that a long duration times 100 cannot overflow int;
		// 50 percent of 60,000 gives 30,000.
		return (int) ((long) progress * totalDuration / 100);
	}

	/**
	 * Whole seconds in the given milliseconds.
	 */
	public int getSecondsToTimer(long milliseconds) {
		return (int) (milliseconds / 1000);
	}
}
