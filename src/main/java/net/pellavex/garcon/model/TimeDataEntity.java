/*
 * Immutable hour, minute and right-away flag, with a check for the all-default value.
 */
package net.pellavex.garcon.model;

public class TimeDataEntity extends BaseSerializable {
    public final int hour;
    public final int min;

    public final boolean isRightAway;

    public TimeDataEntity(final int hour, final int min, final boolean isRightAway) {
        this.hour = hour;
        this.min = min;
        this.isRightAway = isRightAway;
    }

    /**
     * True only for (0, 0, false); values such as (0, 0, true) or (0, 5, false) count as set.
     */
    public boolean isEmpty() {
        return hour == 0 && min == 0 && !isRightAway;
    }

    @Override
    public String toString() {
        return "TimeDataEntity{" +
                "hour=" + hour +
                ", min=" + min +
                ", isRightAway=" + isRightAway +
                '}';
    }
}
