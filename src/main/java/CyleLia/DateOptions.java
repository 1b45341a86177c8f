package CyleLia;

import java.time.ZoneId;

/**
 * Options of date parsing: the zone of a value written without one (the local zone by default).
 */
public class DateOptions {
    public ZoneId zone = ZoneId.systemDefault();
}
