package org.belrito.iris.util;

/**
 * Holds the playback progress status for a media item.
 */
public class PlaybackProgress {
	private int progressPercentage = 0;
	/**
	 * seekTime starts at "00:00" so it reads as zero before any update; mediaTotalTime stays null
	 * until setMediaTotalTime is called.
	 */
	private String seekTime = "00:00", mediaTotalTime;

	public PlaybackProgress() {
		
	}

	/**
	 * @param mediaTotalTime the mediaTotalTime to set
	 */
	public void setMediaTotalTime(String mediaTotalTime) {
		this.mediaTotalTime = mediaTotalTime;
	}

	/**
	 * @return the progressPercentage
	 */
	public int getProgressPercentage() {
		return progressPercentage;
	}

	/**
	 * @param progressPercentage the progressPercentage to set
	 */
	public void setProgressPercentage(int progressPercentage) {
		this.progressPercentage = progressPercentage;
	}

	/**
	 * @return the seekTime
	 */
	public String getSeekTime() {
		return seekTime;
	}

	/**
	 * @param seekTime the seekTime to set
	 */
	public void setSeekTime(String seekTime) {
		this.seekTime = seekTime;
	}

}
