package CyleLia;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;
import java.util.Locale;

/**
 * A point in time read from text (java.time underneath): an ISO date, or a date and time with "T"
 * or a space between, seconds and fraction optional, with an offset ("Z", "+02:00") or in the
 * zone of the {@link DateOptions}. Unparsable text throws DateTimeParseException.
 */
public class DateTimeValue {
    private static final DateTimeFormatter FORMAT = new DateTimeFormatterBuilder()
        .append(DateTimeFormatter.ISO_LOCAL_DATE)
        .optionalStart()
        .appendLiteral('T')
        .optionalEnd()
        .optionalStart()
        .appendLiteral(' ')
        .optionalEnd()
        .optionalStart()
        .appendValue(ChronoField.HOUR_OF_DAY, 2).appendLiteral(':').appendValue(ChronoField.MINUTE_OF_HOUR, 2)
        .optionalStart().appendLiteral(':').appendValue(ChronoField.SECOND_OF_MINUTE, 2).optionalEnd()
        .optionalStart().appendFraction(ChronoField.NANO_OF_SECOND, 1, 9, true).optionalEnd()
        .optionalEnd()
        .optionalStart()
        .appendOffset("+HH:MM", "Z")
        .optionalEnd()
        .optionalStart()
        .appendOffset("+HHMM", "Z")
        .optionalEnd()
        .toFormatter(Locale.ROOT);

    private final ZonedDateTime value;

    private DateTimeValue(ZonedDateTime value) {
        this.value = value;
    }

    public static DateTimeValue parse(String text) {
        return parse(text, new DateOptions());
    }

    public static DateTimeValue parse(String text, DateOptions options) {
        TemporalAccessor t = FORMAT.parseBest(text.trim(), OffsetDateTime::from, LocalDateTime::from, LocalDate::from);
        if (t instanceof OffsetDateTime)
            return new DateTimeValue(((OffsetDateTime) t).toZonedDateTime());
        if (t instanceof LocalDateTime)
            return new DateTimeValue(((LocalDateTime) t).atZone(options.zone));
        return new DateTimeValue(((LocalDate) t).atStartOfDay(options.zone));
    }

    /** The same instant in UTC. */
    public DateTimeValue toUtc() {
        return new DateTimeValue(value.withZoneSameInstant(ZoneOffset.UTC));
    }

    /** Formats with a java.time pattern such as "yyyy-MM-dd'T'HH:mm:ss". */
    public String format(String pattern) {
        return DateTimeFormatter.ofPattern(pattern, Locale.ROOT).format(value);
    }
}
