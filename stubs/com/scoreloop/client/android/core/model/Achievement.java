/*
 * Stand-in for a Scoreloop achievement: the award it counts toward.
 */
package com.scoreloop.client.android.core.model;

public class Achievement {
	private final Award award;

	public Achievement(Award award) {
		this.award = award;
	}

	public Award getAward() {
		return award;
	}

	@Override
	public String toString() {
		return award.getIdentifier();
	}
}
