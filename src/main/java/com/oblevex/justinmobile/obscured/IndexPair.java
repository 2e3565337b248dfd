/*
 * Holds two ints and records at construction whether they match. The no-argument constructor
 * leaves both at zero and unmatched.
 */
package com.oblevex.justinmobile.obscured;

public class IndexPair {

	private int first;
	private int second;
	private boolean matching;

	public IndexPair() {
	}

	public IndexPair(final int value) {
		set(value, value);
	}

	public IndexPair(final int first, final int second) {
		set(first, second);
	}

	public int getFirst() {
		return first;
	}

	public int getSecond() {
		return second;
	}

	public boolean isMatching() {
		return matching;
	}

	public int getMatchedValue() {
		return matching ? second : -1;
	}

	private void set(final int first, final int second) {
		// A second value of -1 never matches. For example, (3,3) matches and getMatchedValue
		// returns 3, while (-1,-1) does not and returns -1.
		matching = second != -1 && first == second;
		this.first = first;
		this.second = second;
	}
}
