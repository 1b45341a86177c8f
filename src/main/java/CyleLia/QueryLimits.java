package CyleLia;

/**
 * The LIMIT and OFFSET of a select query; a value of 0 or less is not set.
 */
public class QueryLimits {
    public long limit;
    public long offset;

    public QueryLimits(long limit, long offset) {
        this.limit = limit;
        this.offset = offset;
    }
}
