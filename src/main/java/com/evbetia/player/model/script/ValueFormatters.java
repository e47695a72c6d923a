package com.evbetia.player.model.script;

import com.evbetia.player.model.script.ValueNode.AbstractValueFormatter;
import com.evbetia.player.model.script.ValueNode.ValueFormatter;
import com.evbetia.player.model.widget.rss.RssDateParser;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;

/** Singleton holding value formatters for default use in ValueNode **/
class ValueFormatters {
	/**
	 * Shared instance used by ValueNode.evalMember to look formatters up by name; the registered
	 * formatters also call back into it.
	 */
	public static final ValueFormatters DEFAULT = new ValueFormatters();

	static final Map<String, ValueFormatter> standardFunctions = new HashMap<String, ValueFormatter>();

	protected ValueFormatters() {
	}

	static {
		// Registers the built-in formatters under the function names used in expressions; the map
		// is filled once here and only read afterwards.
		standardFunctions
				.put("priceInt", new AbstractValueFormatter() {
					public String format(ValueNode vn, Object[] args)
							throws Exception {
						return DEFAULT.getPrice(vn, PriceType.PRICE_INT);
					}
				});
		standardFunctions.put(
				"priceFract",
				new AbstractValueFormatter() {
					public String format(ValueNode vn, Object[] args)
							throws Exception {
						return DEFAULT.getPrice(vn, PriceType.PRICE_FRACT);
					}
				});
		standardFunctions.put(
				"price", new AbstractValueFormatter() {
					public String format(ValueNode vn, Object[] args)
							throws Exception {
						return DEFAULT.getPrice(vn, PriceType.PRICE);
					}					
				});
		standardFunctions.put("formatTime",
				new AbstractValueFormatter() {

					@Override
					public String format(ValueNode vn, Object[] args) throws Exception {
						String spec = getSpec();
						return DEFAULT
								.formatTime(vn, 
										getStringArg(spec, "pattern", args, 0),
										getStringArg(spec, "timezone", args, 1), 
										getStringArg(spec, "languageid", args, 2));
					}

					public String getSpec() {
						return "formatTime([pattern],[timezone],[languageid])";
					}});

		
		standardFunctions.put("substring",
				new AbstractValueFormatter() {

					@Override
					public String format(ValueNode vn, Object[] args) {
						String spec = getSpec();
						// Both indices go through intValue, so fractional arguments are truncated,
						// e.g. 2.7 becomes 2; an absent startIndex reads as 0 and an absent endIndex
						// selects the end of the display value.
						return DEFAULT.substring(vn, getNumberArg(spec, "startIndex", args, 0).intValue(),
								getArg(args, 1) == null ? vn.getDisplayValue().length()
										: getNumberArg(spec, "endIndex", args, 1).intValue());
					}

					public String getSpec() {
						return "substring(startIndex, [endIndex])";
					}});

		standardFunctions.put("replaceRegex",
				new AbstractValueFormatter() {

					@Override
					public String format(ValueNode vn, Object[] args) {
						String spec = getSpec();
						// A missing third argument arrives as null, which
						// NotFoundStrategy.findByCode maps to noAction.
						return DEFAULT.replaceRegex(vn, getStringArg(spec, "inputRegex", args, 0),
								getStringArg(spec, "replacement", args, 1),
								getStringArg(spec, "notFoundStrategy", args, 2));
					}

					public String getSpec() {
						return "replaceRegex(inputRegex, replacement, notFoundStrategy = \"noAction\")";
					}});
		standardFunctions.put("skipCreativeIfNot",
				new AbstractValueFormatter() {

					@Override
					public String format(ValueNode vn, Object[] args) {
						String spec = getSpec();
						return DEFAULT.skipCreativeIfNot(vn, getStringArg(spec, "subnodePath", args, 0));
					}

					public String getSpec() {
						return "skipCreativeIfNot(subnodePath)";
					}

					/**
					 * Can be applied to composite values as thrown exception
					 * breaks all processing anyway
					 */
					@Override
					public boolean isAllowOnCompositeValue() {
						// Allowed because a SkipCreativeException aborts evaluation before any
						// composite warning is attached.
						return true;
					}});

	}

	public ValueFormatter get(String name) {
		return standardFunctions.get(name);
	}

	// skipCreativeIfNot methods

	/**
	 * @param vn
	 *            a value node.
	 * @param subnodePath
	 *            period separated node's relative path to a sub-node.
	 * @return an empty string.
	 * @throws SkipCreativeException
	 *             If a sub-node does not exist in the value node or if the
	 *             sub-node's value is {@code null}, empty or "false".
	 */
	public String skipCreativeIfNot(ValueNode vn, String subnodePath) {
		// Each period separated segment descends one child level, and the first missing segment
		// throws.
		String[] subnodeNames = subnodePath.split("\\.");
		boolean condition = false;
		for (String name : subnodeNames) {
			if ((vn = vn.getChild(name)) == null) {
				throw new SkipCreativeException();
			}
		}
		// Only null, an empty map, Boolean false, an empty string and the text "false" trigger the
		// skip; numbers and other types always pass. A node with children holds its children map as
		// value, so it passes unless that map is empty.
		Object rawVal = vn.getValue();
		if (rawVal == null) {
			condition = true;
		} else if (rawVal instanceof Map<?, ?>) {
			condition = ((Map<?, ?>) rawVal).isEmpty();
		} else if (rawVal instanceof Boolean) {
			condition = !((Boolean) rawVal).booleanValue();
		} else if (rawVal instanceof String) {
			condition = ((String) rawVal).isEmpty() || "false".equals(rawVal);
		}
		if (condition) {
			throw new SkipCreativeException();
		}
		return "";
	}

	// formatTime methods

	/**
	 * Formats a value node's value as a time string in specified time zone.
	 * 
	 * @param vn
	 *            a value node.
	 * @param format
	 *            specified formatting pattern.
	 * @param timezone
	 *            specified time zone.
	 * @param language
	 *            specified language.
	 * @return formatted time.
	 * @see FastDateFormat
	 */
	public String formatTime(ValueNode vn, String format, String timezone, String language) {
		Object rawVal = vn.getValue();
		if (rawVal == null) {
			return "";
		}

		// defaults:
		if (StringUtils.isBlank(format)) {
			// Used when the pattern argument is absent or blank.
			format = "dd MMMM HH:mm";
		}
		TimeZone tz;
		if (!StringUtils.isBlank(timezone)) {
			if (timezone == null) {
				tz = TimeZone.getDefault();
			} else {
				tz = TimeZone.getTimeZone(timezone);
			}
			// TimeZone.getTimeZone returns GMT for IDs it does not recognise, so a GMT result for
			// any ID other than "GMT" is treated as unknown.
			if ("GMT".equals(tz.getID()) && !timezone.equals("GMT")) {
				// unknown time zone, fall back to the default one
				tz = TimeZone.getDefault();
			}
		} else {
			tz = TimeZone.getDefault();
		}
		Locale locale;
		if (!StringUtils.isBlank(language)) {
			try {
				locale = language == null ? Locale.getDefault() : Locale.forLanguageTag(language);
			} catch (Exception e) {
				locale = Locale.getDefault();
			}
		} else {
			locale = Locale.getDefault();
		}
		// parse raw value
		long time;
		// Numbers and all digit strings are taken as epoch milliseconds; other text goes to
		// RssDateParser, and text it cannot parse is returned unchanged.
		if (rawVal instanceof Number) {
			time = ((Number) rawVal).longValue();
		} else {
			String rawString = rawVal.toString();
			try {
				time = Long.parseLong(rawString);
			} catch (NumberFormatException e) {
				// try to parse it as date
				try {
					time = new RssDateParser().parseDateString(rawString).getTime();
				} catch (Exception parseRssException) {
					return rawString;
				}
			}
		}

		// format time
		try {
			// Pattern errors such as unknown letters end in the catch below and return the raw
			// value's text.
			return FastDateFormat.getInstance(format, tz, locale)
					.format(time);
		} catch (Exception e) {
			return rawVal.toString();
		}
	}

	// substring methods

	/**
	 * @return a view on a section of a value node's display value, starting at
	 *         {@code startIndex}, until {@code endIndex - 1}.
	 * @see String#substring(int, int)
	 */
	public String substring(ValueNode vn, int startIndex, int endIndex) {
		// Out of range indices throw StringIndexOutOfBoundsException, which evalMember reports as
		// a failed result.
		return vn.getDisplayValue().substring(startIndex, endIndex);
	}

	public static enum NotFoundStrategy {
		NO_ACTION("noAction"), EMPTY("empty");
		
		String code;
		NotFoundStrategy(String code) {
			this.code = code;
		}
		
		/**
		 * Null selects NO_ACTION; any code other than "noAction" or "empty" throws, which
		 * evalMember turns into an error result.
		 */
		public static NotFoundStrategy findByCode(String code) {
			if (code == null) {
				return NO_ACTION;
			}
			for (NotFoundStrategy v : values()) {
				if (v.code.equals(code)) {
					return v;
				}
			}
			throw new IllegalArgumentException("notFoundStrategy not found: " + code);
		}
	}
	
	/**
	 * Special function replacing {@code inputRegex} by {@code replacement} on a value based on Java String method 
	 * @param vn a value node.
	 * @param inputRegex A regular expression used to match.
	 * @param replacement A replacement expression.
	 * @param notFoundStrategyCode code of the strategy applied when nothing matches.
	 * @return the display value of vn with all matches replaced, or the result of the not found strategy
	 * @see String#replaceAll(String, String)
	 * @see NotFoundStrategy
	 */
	public String replaceRegex(ValueNode vn, String inputRegex, String replacement, String notFoundStrategyCode) {
		String rawValue = vn.getDisplayValue();
		// The strategy is resolved first, so an unknown code fails even when the pattern would
		// match.
		NotFoundStrategy notFoundStrategy = NotFoundStrategy.findByCode(notFoundStrategyCode);
		Pattern pattern = Pattern.compile(inputRegex);
		Matcher matcher = pattern.matcher(rawValue);
		// find() only tests for a match; replaceAll resets the matcher and replaces every match,
		// with $n group references allowed in replacement.
		if (matcher.find()) {
			return matcher.replaceAll(replacement);
		} else if (notFoundStrategy == NotFoundStrategy.EMPTY) {
			return "";
		}
		return rawValue;
	}
	
	// price methods

	enum PriceType {PRICE_INT, PRICE_FRACT, PRICE, RAW}
	
	private String getPrice(ValueNode vn, PriceType format)
			throws Exception {
		String rawStr = vn.getDisplayValue();

		if (StringUtils.isBlank(rawStr)) {
			return "";
		}

		try {
			// A comma counts as the decimal separator only when no period is present, e.g. "12,5"
			// becomes "12.5"; "1,234.50" keeps its comma and fails to parse.
			if (rawStr.indexOf('.') < 0) {
				rawStr = rawStr.replace(',', '.');
			}

			// Truncates toward zero at two decimals, e.g. "12.999" gives 12.99. Scale 2 makes
			// toString always contain a period, so i below is never -1.
			BigDecimal prc = new BigDecimal(rawStr)
						.setScale(2, BigDecimal.ROUND_DOWN);
			
			String resultStr = prc.toString();
			int i = resultStr.lastIndexOf('.');
			// For "12,5": PRICE_INT gives "12", PRICE_FRACT "50" and PRICE "12.50".
			switch (format) {
			case PRICE_INT:
				resultStr = resultStr.substring(0, i);
				break;
			case PRICE_FRACT:
				resultStr = resultStr.substring(i + 1);
				break;
			case PRICE:
				break;
			default:
				// RAW returns the input text after the comma replacement above.
				resultStr = rawStr;
				break;
			}
			return resultStr;
		} catch (Exception e) {
		}
		// Any parse or formatting failure above is swallowed and reported here with the offending
		// text.
		throw new Exception("can't convert to price '" + rawStr + "'");
	}

	private static Object getArg(Object[] args, int index) {
		// Arguments beyond the supplied list, or any argument when args is null, read as null.
		return (args != null && index < args.length) ? args[index] : null;
	}

	private static String getStringArg(String spec, String name, Object[] args, int index) {
		Object arg = getArg(args, index);
		try {
			// A null argument casts to null; any other non-string throws with the function's spec
			// in the message.
			return (String) arg;
		} catch (ClassCastException cce) {
			throw new RuntimeException("string expected, got '" + arg + "' for "
					+ name + " in " + spec);
		}
	}

	private static Number getNumberArg(String spec, String name, Object[] args, int index) {
		Object arg = getArg(args, index);
		try {
			// Null reads as 0. A non-number is parsed from its text, so a quoted '5' still yields
			// 5.
			return arg != null ? (Number)arg : 0;
		} catch (ClassCastException cce) {
			try {
				return new BigDecimal(arg.toString());
			}
			catch (Exception conversionException) {
				throw new RuntimeException("number expected, got '" + arg + "' for "
						+ name + " in " + spec);
			}
		}
	}


}
