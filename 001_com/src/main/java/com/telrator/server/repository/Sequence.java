package com.telrator.server.repository;

/**
 * Defines a <b>Sequence</b> metadata to the repository. A sequence
 * is a sequentially-generated long value.
 */
public interface Sequence {

    /**
     * Gets the name of this sequence.
     * @return The name of this sequence.
     */
    public String getName();

    /**
     * Gets the next sequence value.
     * @return The next sequence value.
     */
    public long getNextValue();

    /**
     * Fills the given array with the next sequence values.
     * @param values The array to fill with the next values.
     */
    public void getNextValues(long[] values);

    /**
     * Gets (but does not use) the next sequence value. Note this only peeks
     * at the value, but does not actually advance the sequence.
     * @return The sequence value that will be used next.
     */
    public long peekNext();

    /**
     * Sets the current sequence value. Use this method to set
     * a default starting value if needed.
     * @param value The new current sequence value.
     */
    public void setCurrentValue(long value);

    /**
     * Gets (but does not use) the last sequence value returned by a call to the
     * {@link #getNextValue()} method.
     * @return The last sequence value used.
     */
    public long getCurrentValue();


}
