/*
 * Builds one process-wide lookup table from formatter name to implementing class. When the class
 * is first initialized, its static block copies every entry of KnownFormatters.formatterClasses
 * into formatterClasses, then registers the classes imported from belvomex.netsuite.formatters
 * under BELVOMEX.FORMATTERS keys. Because Hashtable.put replaces the value of an existing key, a
 * name present in both sets resolves to the class registered later, which is the imported one.
 * Callers read the shared table directly and receive Class objects, not instances.
 */
package belvomex.formatters;

import java.util.Enumeration;
import java.util.Hashtable;

import belvomex.netsuite.formatters.abs2;
import belvomex.netsuite.formatters.acos;
import belvomex.netsuite.formatters.ascii;
import belvomex.netsuite.formatters.asin;
import belvomex.netsuite.formatters.atan;
import belvomex.netsuite.formatters.atn2;
import belvomex.netsuite.formatters.ceiling2;
import belvomex.netsuite.formatters.char2;
import belvomex.netsuite.formatters.charindex;
import belvomex.netsuite.formatters.concat;
import belvomex.netsuite.formatters.cos;
import belvomex.netsuite.formatters.cot;
import belvomex.netsuite.formatters.current_date;
import belvomex.netsuite.formatters.current_timestamp;
import belvomex.netsuite.formatters.dateadd2;
import belvomex.netsuite.formatters.datediff2;
import belvomex.netsuite.formatters.datefromparts;
import belvomex.netsuite.formatters.datename;
import belvomex.netsuite.formatters.datepart;
import belvomex.netsuite.formatters.datetime2fromparts;
import belvomex.netsuite.formatters.datetimefromparts;
import belvomex.netsuite.formatters.day2;
import belvomex.netsuite.formatters.degrees;
import belvomex.netsuite.formatters.eomonth;
import belvomex.netsuite.formatters.exp;
import belvomex.netsuite.formatters.expr2;
import belvomex.netsuite.formatters.flattenxml2;
import belvomex.netsuite.formatters.floor2;
import belvomex.netsuite.formatters.format;
import belvomex.netsuite.formatters.getdate;
import belvomex.netsuite.formatters.getutcdate;
import belvomex.netsuite.formatters.isdate;
import belvomex.netsuite.formatters.isnull;
import belvomex.netsuite.formatters.left;
import belvomex.netsuite.formatters.len;
import belvomex.netsuite.formatters.log;
import belvomex.netsuite.formatters.log10;
import belvomex.netsuite.formatters.lower;
import belvomex.netsuite.formatters.ltrim;
import belvomex.netsuite.formatters.month2;
import belvomex.netsuite.formatters.nchar;
import belvomex.netsuite.formatters.patindex;
import belvomex.netsuite.formatters.pi;
import belvomex.netsuite.formatters.power;
import belvomex.netsuite.formatters.quotename;
import belvomex.netsuite.formatters.radians;
import belvomex.netsuite.formatters.rand2;
import belvomex.netsuite.formatters.replace2;
import belvomex.netsuite.formatters.replicate;
import belvomex.netsuite.formatters.reverse;
import belvomex.netsuite.formatters.right;
import belvomex.netsuite.formatters.round2;
import belvomex.netsuite.formatters.rtrim;
import belvomex.netsuite.formatters.sign;
import belvomex.netsuite.formatters.sin;
import belvomex.netsuite.formatters.smalldatetimefromparts;
import belvomex.netsuite.formatters.soundex;
import belvomex.netsuite.formatters.space;
import belvomex.netsuite.formatters.sqrt2;
import belvomex.netsuite.formatters.square;
import belvomex.netsuite.formatters.str;
import belvomex.netsuite.formatters.stuff;
import belvomex.netsuite.formatters.substring2;
import belvomex.netsuite.formatters.sysdatetime;
import belvomex.netsuite.formatters.sysutcdatetime;
import belvomex.netsuite.formatters.tan;
import belvomex.netsuite.formatters.timefromparts;
import belvomex.netsuite.formatters.unicode;
import belvomex.netsuite.formatters.upper;
import belvomex.netsuite.formatters.year2;

/**
 * Holds only static state, so no instance is needed; the table is filled once during class
 * initialization, before any code can read formatterClasses.
 */
public class ProviderKnownFormatters {
  /**
   * Maps a formatter name to the class implementing it. Keys are case-sensitive strings, so
   * lookups must use the exact upper-case "BELVOMEX.FORMATTERS.X" form used below. Hashtable accepts
   * neither null keys nor null values.
   */
  public static final Hashtable<String, Class> formatterClasses = new Hashtable<String, Class>();

  static {
      // The core table is copied first because the puts below run afterwards, so for a duplicated
      // key the provider entry wins; reversing the order would let core classes override provider
      // ones.
      Enumeration<String> coreFormatterNames = KnownFormatters.formatterClasses.keys();
      // Visits each core key once, in Hashtable's internal order; that order does not matter
      // because the copied keys are distinct and only the final mapping per key counts.
      while (coreFormatterNames.hasMoreElements()) {
          String coreFormatterName = coreFormatterNames.nextElement();
          // Reads the value for the key just enumerated; Hashtable.put rejects a null value with a
          // NullPointerException, which would abort class initialization, so the value must still
          // be present here.
          Class coreFormatterClass = KnownFormatters.formatterClasses.get(coreFormatterName);
          // Only the Class reference is copied; the two tables stay separate, so later puts into
          // either one do not show up in the other.
          formatterClasses.put(coreFormatterName, coreFormatterClass);
      }

      // Each class comes from belvomex.netsuite.formatters but is registered under the
      // BELVOMEX.FORMATTERS prefix. Callers therefore resolve these names exactly like core
      // formatters. Several keys carry a trailing 2, for example ABS2 or ROUND2; the name must
      // match what callers request, not the unsuffixed form.
      formatterClasses.put("BELVOMEX.FORMATTERS.ABS2", abs2.class);
      // Keys and classes are paired by hand, so adding a formatter takes one import plus one put
      // whose key spells the requested name exactly; a misspelled key leaves the class
      // unreachable.
      formatterClasses.put("BELVOMEX.FORMATTERS.ACOS", acos.class);
      formatterClasses.put("BELVOMEX.FORMATTERS.ASCII", ascii.class);
      formatterClasses.put("BELVOMEX.FORMATTERS.ASIN", asin.class);
      formatterClasses.put("BELVOMEX.FORMATTERS.ATAN", atan.class);
      // ATN2 is itself the name, not ATN with a suffix like the ABS2-style keys, so this entry
      // does not answer a lookup for ATN.
      formatterClasses.put("BELVOMEX.FORMATTERS.ATN2", atn2.class);
      formatterClasses.put("BELVOMEX.FORMATTERS.CEILING2", ceiling2.class);
      formatterClasses.put("BELVOMEX.FORMATTERS.CHAR2", char2.class);
      formatterClasses.put("BELVOMEX.FORMATTERS.CHARINDEX", charindex.class);
      formatterClasses.put("BELVOMEX.FORMATTERS.CONCAT", concat.class);
      formatterClasses.put("BELVOMEX.FORMATTERS.COS", cos.class);
      formatterClasses.put("BELVOMEX.FORMATTERS.COT", cot.class);
      // Underscores stay in keys such as CURRENT_DATE and CURRENT_TIMESTAMP, so a caller sending
      // CURRENTDATE gets no match.
      formatterClasses.put("BELVOMEX.FORMATTERS.CURRENT_DATE", current_date.class);
      formatterClasses.put("BELVOMEX.FORMATTERS.CURRENT_TIMESTAMP", current_timestamp.class);
      formatterClasses.put("BELVOMEX.FORMATTERS.DATEADD2", dateadd2.class);
      formatterClasses.put("BELVOMEX.FORMATTERS.DATEDIFF2", datediff2.class);
      formatterClasses.put("BELVOMEX.FORMATTERS.DATEFROMPARTS", datefromparts.class);
      formatterClasses.put("BELVOMEX.FORMATTERS.DATENAME", datename.class);
      formatterClasses.put("BELVOMEX.FORMATTERS.DATEPART", datepart.class);
      // The 2 in DATETIME2FROMPARTS sits inside the name, so this key is separate from
      // DATETIMEFROMPARTS on the next line.
      formatterClasses.put("BELVOMEX.FORMATTERS.DATETIME2FROMPARTS", datetime2fromparts.class);
      formatterClasses.put("BELVOMEX.FORMATTERS.DATETIMEFROMPARTS", datetimefromparts.class);
      formatterClasses.put("BELVOMEX.FORMATTERS.DAY2", day2.class);
      formatterClasses.put("BELVOMEX.FORMATTERS.DEGREES", degrees.class);
      formatterClasses.put("BELVOMEX.FORMATTERS.EOMONTH", eomonth.class);
      formatterClasses.put("BELVOMEX.FORMATTERS.EXP", exp.class);
      formatterClasses.put("BELVOMEX.FORMATTERS.EXPR2", expr2.class);
      formatterClasses.put("BELVOMEX.FORMATTERS.FLATTENXML2", flattenxml2.class);
      formatterClasses.put("BELVOMEX.FORMATTERS.FLOOR2", floor2.class);
      // If KnownFormatters already registered this exact key, this put replaces the copied core
      // class; the same holds for every key in this list.
      formatterClasses.put("BELVOMEX.FORMATTERS.FORMAT", format.class);
      formatterClasses.put("BELVOMEX.FORMATTERS.GETDATE", getdate.class);
      formatterClasses.put("BELVOMEX.FORMATTERS.GETUTCDATE", getutcdate.class);
      formatterClasses.put("BELVOMEX.FORMATTERS.ISDATE", isdate.class);
      formatterClasses.put("BELVOMEX.FORMATTERS.ISNULL", isnull.class);
      formatterClasses.put("BELVOMEX.FORMATTERS.LEFT", left.class);
      formatterClasses.put("BELVOMEX.FORMATTERS.LEN", len.class);
      formatterClasses.put("BELVOMEX.FORMATTERS.LOG", log.class);
      // LOG and LOG10 are two independent keys; Hashtable matches whole strings, so no prefix
      // matching links them.
      formatterClasses.put("BELVOMEX.FORMATTERS.LOG10", log10.class);
      formatterClasses.put("BELVOMEX.FORMATTERS.LOWER", lower.class);
      formatterClasses.put("BELVOMEX.FORMATTERS.LTRIM", ltrim.class);
      formatterClasses.put("BELVOMEX.FORMATTERS.MONTH2", month2.class);
      formatterClasses.put("BELVOMEX.FORMATTERS.NCHAR", nchar.class);
      formatterClasses.put("BELVOMEX.FORMATTERS.PATINDEX", patindex.class);
      formatterClasses.put("BELVOMEX.FORMATTERS.PI", pi.class);
      formatterClasses.put("BELVOMEX.FORMATTERS.POWER", power.class);
      formatterClasses.put("BELVOMEX.FORMATTERS.QUOTENAME", quotename.class);
      formatterClasses.put("BELVOMEX.FORMATTERS.RADIANS", radians.class);
      // RAND2, like ROUND2 and REPLACE2 below, is requested with its suffix; the plain names RAND,
      // ROUND and REPLACE are not added here.
      formatterClasses.put("BELVOMEX.FORMATTERS.RAND2", rand2.class);
      formatterClasses.put("BELVOMEX.FORMATTERS.REPLACE2", replace2.class);
      formatterClasses.put("BELVOMEX.FORMATTERS.REPLICATE", replicate.class);
      formatterClasses.put("BELVOMEX.FORMATTERS.REVERSE", reverse.class);
      formatterClasses.put("BELVOMEX.FORMATTERS.RIGHT", right.class);
      formatterClasses.put("BELVOMEX.FORMATTERS.ROUND2", round2.class);
      formatterClasses.put("BELVOMEX.FORMATTERS.RTRIM", rtrim.class);
      formatterClasses.put("BELVOMEX.FORMATTERS.SIGN", sign.class);
      formatterClasses.put("BELVOMEX.FORMATTERS.SIN", sin.class);
      // Entry order has no effect on lookups; keys are listed alphabetically only for reading, so
      // a new key can go anywhere in the block.
      formatterClasses.put("BELVOMEX.FORMATTERS.SMALLDATETIMEFROMPARTS", smalldatetimefromparts.class);
      formatterClasses.put("BELVOMEX.FORMATTERS.SOUNDEX", soundex.class);
      formatterClasses.put("BELVOMEX.FORMATTERS.SPACE", space.class);
      formatterClasses.put("BELVOMEX.FORMATTERS.SQRT2", sqrt2.class);
      formatterClasses.put("BELVOMEX.FORMATTERS.SQUARE", square.class);
      formatterClasses.put("BELVOMEX.FORMATTERS.STR", str.class);
      formatterClasses.put("BELVOMEX.FORMATTERS.STUFF", stuff.class);
      formatterClasses.put("BELVOMEX.FORMATTERS.SUBSTRING2", substring2.class);
      formatterClasses.put("BELVOMEX.FORMATTERS.SYSDATETIME", sysdatetime.class);
      formatterClasses.put("BELVOMEX.FORMATTERS.SYSUTCDATETIME", sysutcdatetime.class);
      formatterClasses.put("BELVOMEX.FORMATTERS.TAN", tan.class);
      formatterClasses.put("BELVOMEX.FORMATTERS.TIMEFROMPARTS", timefromparts.class);
      formatterClasses.put("BELVOMEX.FORMATTERS.UNICODE", unicode.class);
      formatterClasses.put("BELVOMEX.FORMATTERS.UPPER", upper.class);
      // Last of the 70 provider entries; once the block ends, formatterClasses holds every copied
      // core key plus these, with the provider class kept for any key both sets share.
      formatterClasses.put("BELVOMEX.FORMATTERS.YEAR2", year2.class);
  }
}
