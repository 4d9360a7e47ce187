/*
 * Holds one timestamped probe reading of six long values as public fields, with matching getters
 * and setters.
 */
package com.telrator.server.repository;

@SuppressWarnings({"WeakerAccess", "unused"})
public class ProbeSample {
	public long timestamp;
	public long value1;
	public long value2;
	public long value3;
	public long value4;
	public long value5;
	public long value6;
	// Neither constructor sets max and it has no accessor here, so it stays 0 unless assigned
	// directly as a field.
	public long max;

	// Leaves every field at 0 for filling through setters.
	public ProbeSample() {
	}

	// The six values are stored in argument order as value1 through value6.
	public ProbeSample(final long timestamp, final long value1, final long value2, final long value3,
										 final long value4, final long value5, final long value6) {
		this.timestamp = timestamp;
		this.value1 = value1;
		this.value2 = value2;
		this.value3 = value3;
		this.value4 = value4;
		this.value5 = value5;
		this.value6 = value6;
	}

	public void setTimestamp(final long l) {
		timestamp = l;
	}
	public long getTimestamp() {
		return timestamp;
	}
	public void setValue1(final long l) {
		value1 = l;
	}
	public long getValue1() {
		return value1;
	}
	public void setValue2(final long l) {
		value2 = l;
	}
	public long getValue2() {
		return value2;
	}
	public void setValue3(final long l) {
		value3 = l;
	}
	public long getValue3() {
		return value3;
	}
	public void setValue4(final long l) {
		value4 = l;
	}
	public long getValue4() {
		return value4;
	}
	public void setValue5(final long l) {
		value5 = l;
	}
	public long getValue5() {
		return value5;
	}
	public void setValue6(final long l) {
		value6 = l;
	}
	public long getValue6() {
		return value6;
	}
}
