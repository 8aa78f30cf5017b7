package com.obterex.sdk.utils;

import java.io.Serializable;
import java.io.Writer;

public class LibStringBuilderWriter
        extends Writer
        implements Serializable {

    /** The builder that holds the written text. */
    private final StringBuilder builder;

    /**
     * Constructs a new {@code LibStringBuilderWriter} with a default capacity of
     * 16 with the internal builder built of {@link StringBuilder}.
     */
    public LibStringBuilderWriter() {
        builder = new StringBuilder();
    }

    /**
     * Constructs a new {@code LibStringBuilderWriter} with the specified
     * capacity and the internal builder built of {@link StringBuilder}.
     *
     * @param capacity
     *            the initial size.
     */
    public LibStringBuilderWriter(final int capacity) {
        builder = new StringBuilder(capacity);
    }

    /**
     * Appends a single character to this Writer.
     *
     * @param value
     *            the character to be appended
     * @return this instance
     */
    @Override
    public Writer append(final char value) {
        builder.append(value);
        return this;
    }

    // Override so we can remove <exception>IOException</exception> as it is clearly not thrown
    /**
     * Appends the specified character sequence to this Writer.
     * If {@code csq} is null, the four characters "null" are appended.
     *
     * @param csq
     *            the character sequence to append.
     * @return this instance.
     */
    @Override
    public Writer append(final CharSequence csq) {
        builder.append(csq);
        return this;
    }

    // Override so we can remove <exception>IOException</exception> as it is clearly not thrown
    /**
     * Appends a subsequence of the specified character sequence to this Writer.
     *
     * @param csq
     *            The character sequence from which a subsequence will be
     *            appended, or "null" if null.
     * @param start
     *            The index of the first character in the subsequence.
     * @param end
     *            The index of the character following the last character of the subsequence.
     * @return this instance.
     * @throws IndexOutOfBoundsException
     *            if start or end are negative, start is greater than end or end is
     *            greater than csq.length().
     * @see java.lang.Appendable#append(CharSequence, int, int)
     */
    @Override
    public Writer append(final CharSequence csq, final int start, final int end) {
        builder.append(csq, start, end);
        return this;
    }

    // Override so we can remove <exception>IOException</exception> as it is clearly not thrown
    /**
     * Closing a {@code LibStringBuilderWriter} has no effect. The methods in
     * this class can be called after the stream has been closed without generating
     * an {@code IOException}.
     */
    @Override
    public void close() {
    }

    // Override so we can remove <exception>IOException</exception> as it is clearly not thrown
    /**
     * Flush this {@code LibStringBuilderWriter}. This method has no effect for this implementation.
     */
    @Override
    public void flush() {
    }

    /**
     * Returns the string representation of this writer.
     *
     * @return the string representation.
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return builder.toString();
    }

    /**
     * Writes a string to the builder.
     *
     * @param value
     *            the string to write to the builder.
     */
    @Override
    public void write(final String value) {
        if (value != null) {
            builder.append(value);
        }
    }

    /**
     * Writes a portion of a character array to the builder.
     *
     * @param value
     *            The value to be written
     * @param offset
     *            The index of the first char to write
     * @param length
     *            The number of chars to write
     */
    @Override
    public void write(final char[] value, final int offset, final int length) {
        if (value != null) {
            builder.append(value, offset, length);
        }
    }

}
