/*
 * Holds one film's ranking entry: its film id, rate, current and previous position, and vote
 * count. All values are set once in the constructor and are only read afterwards through getters.
 */
package com.sytanor.android.api.methods.get;

public class RankingElement {
	
	private long filmId;
	private float rate;
	private int position;
	private int previousPosition;
	private int votesCount;
	
	public RankingElement(long filmId, float rate, int position,
			int previousPosition, int votesCount) {
		super();
		this.filmId = filmId;
		this.rate = rate;
		this.position = position;
		this.previousPosition = previousPosition;
		this.votesCount = votesCount;
	}

	public long getFilmId() {
		return filmId;
	}

	public float getRate() {
		return rate;
	}

	public int getPosition() {
		return position;
	}

	public int getPreviousPosition() {
		return previousPosition;
	}

	public int getVotesCount() {
		return votesCount;
	}

}
