/*
 * Holds a span of integers given by a start position and a length, with an exclusive end at
 * position plus length. The setters clamp negative values to zero, and capTo and expandBy adjust
 * the span in place.
 */
package com.dordanor.Utilities;

public final class IRange {

    private int mPosition;
    public int mLength;

    public IRange(final int pos, final int len) {
        set(pos, len);
    }

    public IRange() {
        this(0, 0);
    }

    public int getPosition() {
        return mPosition;
    }

    public void setPosition(final int pos) {
        mPosition = Math.max(pos, 0);
    }

    public int getLength() {
        return mLength;
    }

    public void setLength(final int len) {
        mLength = Math.max(len, 0);
    }

    /**
     * The position is stored as given, without the clamp that setPosition applies; only the length
     * is clamped.
     */
    public void set(final int pos, final int len) {
        mPosition = pos;
        setLength(len);
    }

    public void set(final IRange range) {
        if (range == null) {
            set(0, 0);
            return;
        }

        set(range.getPosition(), range.getLength());
    }

    public boolean equals(final IRange range) {
        if (range == null) return false;

        return (getPosition() == range.getPosition()) &&
                (getLength() == range.getLength());
    }

    public int getMax() {
        return mPosition + mLength;
    }

    /**
     * Only the length shrinks, so the end does not pass max. Position 5, length 10 and max 12 give
     * length 7, and a max below the position leaves length 0.
     */
    public void capTo(final int max) {
        final int nowMax = getMax();
        if (nowMax > max) {
            final int excess = nowMax - max;
            setLength(mLength - excess);
        }
    }

    public boolean contains(final int pos) {
        // The range is half-open: the end itself is outside, and a zero-length range contains
        // nothing.
        return (pos >= mPosition) && (pos < getMax());
    }

    public void expandBy(final int len) {
        setLength(getLength() + len);
        // Integer division puts the extra unit on the right for an odd len: position 10, length 4
        // and expandBy 5 give position 8, length 9. The position cannot drop below 0.
        setPosition(getPosition() - len / 2);
    }
}
