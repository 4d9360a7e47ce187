package com.telrator.cdms.services.parser;

/**
 * The slice time of a timeseries select: an analytic function over the select's timeseries
 * clause, whose value is the time of the slice a row belongs to.
 */
public class SliceTimeSelectable extends AnalyticalFunction {

    private final Select select;

    public SliceTimeSelectable(Select select) {
        super("SLICETIME");
        this.select = select;
        if (select.hasTimeseriesClause()) {
            setDataType(select.getTimeseriesClause().getDataType());
        }
    }

    public Select getSelect() {
        return select;
    }

    public String getName() {
        return "SLICETIME";
    }

    /**
     * The timeseries clause of the select as SQL text.
     */
    public String toTimeseriesString() {
        AnalyticalFunction clause = select.getTimeseriesClause();
        return clause == null ? getName() : clause.toString();
    }

    public String toString() {
        return "SLICETIME";
    }
}
