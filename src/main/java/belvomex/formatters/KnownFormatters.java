/*
 * Builds a fixed lookup table, filled once when the class is initialized, that turns an upper-case
 * formatter name into the Class implementing it in belvomex.netsuite.formatters. The table is the
 * single public static field, and the only code is the static block after it, a run of 159 put
 * calls. There are no methods, so callers read and change the map directly. A caller gets a Class
 * for a known name and null for any other name. The caller does its own instantiation or casting,
 * because nothing here creates an instance or checks what type a class has.
 */
package belvomex.formatters;

import java.util.Hashtable;

/**
 * Maps each formatter name to the class that implements it. The key prefix "BELVOMEX.FORMATTERS." is
 * not taken from the class's package, belvomex.netsuite.formatters. Each pair is written out by
 * hand, so renaming or moving a class means editing its line here. For example,
 * "BELVOMEX.FORMATTERS.TOUPPER" maps to belvomex.netsuite.formatters.toupper.
 */
public class KnownFormatters {
	/**
	 * This map is public, and only its reference is final, so any code can still add, replace or
	 * remove entries after startup. Hashtable locks each call on its own, but a read followed by a
	 * put is not atomic. Keys are matched with String.equals, so a lookup must use the exact
	 * upper-case spelling shown here: "belvomex.formatters.toupper" finds nothing. Hashtable throws
	 * NullPointerException for a null key or value, so neither can be stored, and a get with a
	 * null key also throws instead of returning null.
	 */
	public static final Hashtable<String, Class> formatterClasses = new Hashtable<String, Class>();
	static {
		
		 // The JVM runs this block once, under its class initialization lock, before any thread
		 // can see formatterClasses, so every thread that reads the field finds all of these
		 // entries already in place. Changes made by other code after that point rely only on
		 // Hashtable's locking of each single call.
		 formatterClasses.put("BELVOMEX.FORMATTERS.ABS" , belvomex.netsuite.formatters.abs.class);
		 // Every key is the shared prefix followed by the implementing class's simple name in
		 // upper case, so a lookup name can be worked out from the class: add gives
		 // "BELVOMEX.FORMATTERS.ADD". An entry that broke this pattern would still work, but only
		 // for callers using its exact spelling.
		 formatterClasses.put("BELVOMEX.FORMATTERS.ADD" , belvomex.netsuite.formatters.add.class);
		 // ADD and ADDSTYLE are two keys. Lookups compare whole strings, never prefixes, so
		 // "BELVOMEX.FORMATTERS.ADDS" finds nothing and "BELVOMEX.FORMATTERS.ADD" never reaches
		 // addstyle.
		 formatterClasses.put("BELVOMEX.FORMATTERS.ADDSTYLE" , belvomex.netsuite.formatters.addstyle.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.AND" , belvomex.netsuite.formatters.and.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.ARRAYFIND" , belvomex.netsuite.formatters.arrayfind.class);
		 // The compiler checks each class literal, so renaming or deleting any listed class breaks
		 // the build of this file instead of failing a lookup later. Evaluating a class literal
		 // loads the class but does not initialize it, so filling the map runs none of the
		 // formatters' static initializers.
		 formatterClasses.put("BELVOMEX.FORMATTERS.AZURELINK" , belvomex.netsuite.formatters.azurelink.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.BASE64DECODE" , belvomex.netsuite.formatters.base64decode.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.BASE64ENCODE" , belvomex.netsuite.formatters.base64encode.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.CAPITALIZE" , belvomex.netsuite.formatters.capitalize.class);
		 // Entries are kept in alphabetical key order, which puts near-duplicates such as
		 // CAPITALIZE and CAPITALIZEALL side by side. The order has no effect on lookups, and
		 // iterating a Hashtable does not give keys back in insertion order.
		 formatterClasses.put("BELVOMEX.FORMATTERS.CAPITALIZEALL" , belvomex.netsuite.formatters.capitalizeall.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.CAPTCHA" , belvomex.netsuite.formatters.captcha.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.CEILING" , belvomex.netsuite.formatters.ceiling.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.CENTER" , belvomex.netsuite.formatters.center.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.COMPARE" , belvomex.netsuite.formatters.compare.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.CONTAINS" , belvomex.netsuite.formatters.contains.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.COUNT" , belvomex.netsuite.formatters.count.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.CURRENCY" , belvomex.netsuite.formatters.currency.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.DATE" , belvomex.netsuite.formatters.date.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.DATEADD" , belvomex.netsuite.formatters.dateadd.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.DATEDIFF" , belvomex.netsuite.formatters.datediff.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.DAY" , belvomex.netsuite.formatters.day.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.DAYOFWEEK" , belvomex.netsuite.formatters.dayofweek.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.DAYOFYEAR" , belvomex.netsuite.formatters.dayofyear.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.DECIMAL" , belvomex.netsuite.formatters.decimal.class);
		 // A put with a key already present replaces the earlier class without an error and leaves
		 // the size unchanged. The 159 puts yield 159 entries only because every key is distinct,
		 // as it is now. A copied line with an unchanged key would silently redirect that name to
		 // the new class.
		 formatterClasses.put("BELVOMEX.FORMATTERS.DEF" , belvomex.netsuite.formatters.def.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.DIRECTORY" , belvomex.netsuite.formatters.directory.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.DIREXISTS" , belvomex.netsuite.formatters.direxists.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.DIV" , belvomex.netsuite.formatters.div.class);
		 // DIV and DIVIDE, like MATHMOD and MODULUS or POW and MATHPOW, are separate keys bound to
		 // separate classes. No class appears twice in this table, so replacing the class for one
		 // key leaves its look-alike untouched.
		 formatterClasses.put("BELVOMEX.FORMATTERS.DIVIDE" , belvomex.netsuite.formatters.divide.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.EMPTY" , belvomex.netsuite.formatters.empty.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.ENDSWITH" , belvomex.netsuite.formatters.endswith.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.EQUALS" , belvomex.netsuite.formatters.equals.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.ESCAPECHARACTER" , belvomex.netsuite.formatters.escapecharacter.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.EXPANDTABS" , belvomex.netsuite.formatters.expandtabs.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.EXPR" , belvomex.netsuite.formatters.expr.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.FILECTIME" , belvomex.netsuite.formatters.filectime.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.FILEEXISTS" , belvomex.netsuite.formatters.fileexists.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.FILEEXT" , belvomex.netsuite.formatters.fileext.class);
		 // FILEMTIME and GETFILEMTIME follow the same rule: distinct names and distinct classes.
		 // Removing either entry makes only that exact name return null.
		 formatterClasses.put("BELVOMEX.FORMATTERS.FILEMTIME" , belvomex.netsuite.formatters.filemtime.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.FILENAME" , belvomex.netsuite.formatters.filename.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.FILESIZE" , belvomex.netsuite.formatters.filesize.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.FILETIMENOW" , belvomex.netsuite.formatters.filetimenow.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.FIND" , belvomex.netsuite.formatters.find.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.FLATTENXML" , belvomex.netsuite.formatters.flattenxml.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.FLOOR" , belvomex.netsuite.formatters.floor.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.FROMFILETIME" , belvomex.netsuite.formatters.fromfiletime.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.FULLPATH" , belvomex.netsuite.formatters.fullpath.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.GETCWD" , belvomex.netsuite.formatters.getcwd.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.GETDIRNAME" , belvomex.netsuite.formatters.getdirname.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.GETFILECTIME" , belvomex.netsuite.formatters.getfilectime.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.GETFILEEXT" , belvomex.netsuite.formatters.getfileext.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.GETFILEMTIME" , belvomex.netsuite.formatters.getfilemtime.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.GETFILENAME" , belvomex.netsuite.formatters.getfilename.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.GETFILESIZE" , belvomex.netsuite.formatters.getfilesize.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.GETFULLPATH" , belvomex.netsuite.formatters.getfullpath.class);
		 // Values are stored as the raw Class type, so the compiler does not require these classes
		 // to share a supertype. A caller that needs a particular interface or constructor must
		 // check the returned Class itself before using it.
		 formatterClasses.put("BELVOMEX.FORMATTERS.GETLENGTH" , belvomex.netsuite.formatters.getlength.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.GETROOTPATH" , belvomex.netsuite.formatters.getrootpath.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.GOOGLEMETER" , belvomex.netsuite.formatters.googlemeter.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.GOOGLEQRCODE" , belvomex.netsuite.formatters.googleqrcode.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.GREATERTHAN" , belvomex.netsuite.formatters.greaterthan.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.GUID" , belvomex.netsuite.formatters.guid.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.HIGHLIGHT" , belvomex.netsuite.formatters.highlight.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.HIGHLIGHTWORD" , belvomex.netsuite.formatters.highlightword.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.HTMLDECODE" , belvomex.netsuite.formatters.htmldecode.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.HTMLENCODE" , belvomex.netsuite.formatters.htmlencode.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.IFEQUAL" , belvomex.netsuite.formatters.ifequal.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.IFMATCHES" , belvomex.netsuite.formatters.ifmatches.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.IMPLODE" , belvomex.netsuite.formatters.implode.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.INSERT" , belvomex.netsuite.formatters.insert.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.ISALPHA" , belvomex.netsuite.formatters.isalpha.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.ISALPHABETIC" , belvomex.netsuite.formatters.isalphabetic.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.ISALPHANUM" , belvomex.netsuite.formatters.isalphanum.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.ISALPHANUMERIC" , belvomex.netsuite.formatters.isalphanumeric.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.ISBETWEEN" , belvomex.netsuite.formatters.isbetween.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.ISCHILD" , belvomex.netsuite.formatters.ischild.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.ISDIGIT" , belvomex.netsuite.formatters.isdigit.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.ISEQUAL" , belvomex.netsuite.formatters.isequal.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.ISGREATER" , belvomex.netsuite.formatters.isgreater.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.ISLEAP" , belvomex.netsuite.formatters.isleap.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.ISLESS" , belvomex.netsuite.formatters.isless.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.ISLOWER" , belvomex.netsuite.formatters.islower.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.ISNUMERIC" , belvomex.netsuite.formatters.isnumeric.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.ISSPACE" , belvomex.netsuite.formatters.isspace.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.ISUPPER" , belvomex.netsuite.formatters.isupper.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.JOIN" , belvomex.netsuite.formatters.join.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.JUST" , belvomex.netsuite.formatters.just.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.LESSTHAN" , belvomex.netsuite.formatters.lessthan.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.LFIND" , belvomex.netsuite.formatters.lfind.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.LJUST" , belvomex.netsuite.formatters.ljust.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.LSPLIT" , belvomex.netsuite.formatters.lsplit.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.MATCH" , belvomex.netsuite.formatters.match.class);
		 // If this block fails, for example because a listed class cannot be loaded at run time,
		 // the error escapes class initialization. KnownFormatters then stays unusable in that
		 // class loader: later accesses throw NoClassDefFoundError instead of running the block
		 // again.
		 formatterClasses.put("BELVOMEX.FORMATTERS.MATHADD" , belvomex.netsuite.formatters.mathadd.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.MATHMOD" , belvomex.netsuite.formatters.mathmod.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.MATHPOW" , belvomex.netsuite.formatters.mathpow.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.MATHROUND" , belvomex.netsuite.formatters.mathround.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.MATHSUB" , belvomex.netsuite.formatters.mathsub.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.MD5HASH" , belvomex.netsuite.formatters.md5hash.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.MODULUS" , belvomex.netsuite.formatters.modulus.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.MONTH" , belvomex.netsuite.formatters.month.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.MULTIPLY" , belvomex.netsuite.formatters.multiply.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.NOTEQUALS" , belvomex.netsuite.formatters.notequals.class);
		 // Other code can remove or replace entries after startup, so the class bound to a key
		 // here is only the initial binding. A lookup returns whatever the map holds at the moment
		 // it runs.
		 formatterClasses.put("BELVOMEX.FORMATTERS.NOW" , belvomex.netsuite.formatters.now.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.NOWHITESPACE" , belvomex.netsuite.formatters.nowhitespace.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.OR" , belvomex.netsuite.formatters.or.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.PATHCOMBINE" , belvomex.netsuite.formatters.pathcombine.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.PERCENTAGE" , belvomex.netsuite.formatters.percentage.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.PLATFORM" , belvomex.netsuite.formatters.platform.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.POW" , belvomex.netsuite.formatters.pow.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.PRINT" , belvomex.netsuite.formatters.print.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.RAND" , belvomex.netsuite.formatters.rand.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.RANDOM" , belvomex.netsuite.formatters.random.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.RANDOMTEXT" , belvomex.netsuite.formatters.randomtext.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.READABLESIZE" , belvomex.netsuite.formatters.readablesize.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.REGEX" , belvomex.netsuite.formatters.regex.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.REGEXMATCH" , belvomex.netsuite.formatters.regexmatch.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.REGEXREPLACE" , belvomex.netsuite.formatters.regexreplace.class);
		 // The map starts at Hashtable's default capacity, so it grows by rehashing several times
		 // while these 159 puts run. That cost is paid once, during class initialization, and not
		 // on later lookups.
		 formatterClasses.put("BELVOMEX.FORMATTERS.REMOVE" , belvomex.netsuite.formatters.remove.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.REPLACE" , belvomex.netsuite.formatters.replace.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.RFIND" , belvomex.netsuite.formatters.rfind.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.RJUST" , belvomex.netsuite.formatters.rjust.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.ROOTPATH" , belvomex.netsuite.formatters.rootpath.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.ROUND" , belvomex.netsuite.formatters.round.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.RSPLIT" , belvomex.netsuite.formatters.rsplit.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.RSUBSTRING" , belvomex.netsuite.formatters.rsubstring.class);
		 // A key may contain digits, as S3LINK and SHA1HASH do. Here "S3" sorts before "SH"
		 // because digits come before letters in character order, and a lookup needs only a
		 // character-for-character match.
		 formatterClasses.put("BELVOMEX.FORMATTERS.S3LINK" , belvomex.netsuite.formatters.s3link.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.SHA1HASH" , belvomex.netsuite.formatters.sha1hash.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.SPLIT" , belvomex.netsuite.formatters.split.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.SQLESCAPE" , belvomex.netsuite.formatters.sqlescape.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.SQRT" , belvomex.netsuite.formatters.sqrt.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.STARTSWITH" , belvomex.netsuite.formatters.startswith.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.STRIPHTML" , belvomex.netsuite.formatters.striphtml.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.SUBSTRING" , belvomex.netsuite.formatters.substring.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.SUBTRACT" , belvomex.netsuite.formatters.subtract.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.TOALPHA" , belvomex.netsuite.formatters.toalpha.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.TOALPHANUM" , belvomex.netsuite.formatters.toalphanum.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.TOANCHOR" , belvomex.netsuite.formatters.toanchor.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.TOBOLD" , belvomex.netsuite.formatters.tobold.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.TODATE" , belvomex.netsuite.formatters.todate.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.TOFILENAME" , belvomex.netsuite.formatters.tofilename.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.TOFILETIME" , belvomex.netsuite.formatters.tofiletime.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.TOITALIC" , belvomex.netsuite.formatters.toitalic.class);
		 // A caller that builds keys with String.toUpperCase() under a Turkish default locale
		 // turns "i" into the dotted capital İ. A name derived from tolink would then not equal
		 // "BELVOMEX.FORMATTERS.TOLINK", while upper-casing with Locale.ROOT gives keys that match
		 // these entries.
		 formatterClasses.put("BELVOMEX.FORMATTERS.TOLINK" , belvomex.netsuite.formatters.tolink.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.TOLOWER" , belvomex.netsuite.formatters.tolower.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.TOMAILTO" , belvomex.netsuite.formatters.tomailto.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.TOMONTH" , belvomex.netsuite.formatters.tomonth.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.TOUPPER" , belvomex.netsuite.formatters.toupper.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.TOUTC" , belvomex.netsuite.formatters.toutc.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.TRIM" , belvomex.netsuite.formatters.trim.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.TRIMEND" , belvomex.netsuite.formatters.trimend.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.TRIMSTART" , belvomex.netsuite.formatters.trimstart.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.TRUNCATE" , belvomex.netsuite.formatters.truncate.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.URLDECODE" , belvomex.netsuite.formatters.urldecode.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.URLENCODE" , belvomex.netsuite.formatters.urlencode.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.UTCNOW" , belvomex.netsuite.formatters.utcnow.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.WEEKDAY" , belvomex.netsuite.formatters.weekday.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.YEAR" , belvomex.netsuite.formatters.year.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.YUIBUTTON" , belvomex.netsuite.formatters.yuibutton.class);
		 formatterClasses.put("BELVOMEX.FORMATTERS.YUIDATEPICKER" , belvomex.netsuite.formatters.yuidatepicker.class);
		 // This is the last entry. A new formatter class becomes reachable by name only once a
		 // line for it is added to this block, since nothing in this class scans the package for
		 // implementations.
		 formatterClasses.put("BELVOMEX.FORMATTERS.YUIRTE" , belvomex.netsuite.formatters.yuirte.class);
	}
}
