/*
 * Subclasses register options, each with a name and an id that is later handed back to their
 * parse. The static parseParams walks the arguments and gives each option to the first parser that
 * registered its name. It checks typed values before that parser sees them and records accepted
 * options in the parser's given set. isInited then compares given against the options that take
 * values and have no default. Errors are gathered in one buffer, one per line, and printed
 * together before false is returned.
 */
package lmu.utils;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;

/**
 * Command-line options: "-name value ..." for an option with n values and "-name" for a switch.
 * Several parsers share one command line in parseParams; each parses its own options.
 */
public abstract class OptionParser<T> {

	enum ParamType {
		INT, LONG, DOUBLE, FILE, OUTFILE, DIR
	}

	public static class Option {
		/**
		 * Passed back as arg_nr to the owning parser's parse, so the subclass can tell its options
		 * apart.
		 */
		int id;
		String name;
		String description;
		public String default_value;
		int nparams;
		/**
		 * Value types keyed by 1-based parameter position; a position without a type is accepted
		 * unchecked.
		 */
		HashMap<Integer, ParamType> param_types = new HashMap<Integer, ParamType>();

		Option(int id, String name, String description, String default_value, int nparams) {
			this.id = id;
			this.name = name;
			this.description = description;
			this.default_value = default_value;
			this.nparams = nparams;
		}

		public String getOptionName() {
			return name;
		}

		public void setNParams(int nparams) {
			this.nparams = nparams;
		}

		public void setIntParam(int param) {
			param_types.put(param, ParamType.INT);
		}

		public void setLongParam(int param) {
			param_types.put(param, ParamType.LONG);
		}

		public void setDoubleParam(int param) {
			param_types.put(param, ParamType.DOUBLE);
		}

		public void setFileParam(int param) {
			param_types.put(param, ParamType.FILE);
		}

		public void setOutFileParam(int param) {
			param_types.put(param, ParamType.OUTFILE);
		}

		public void setDirParam(int param) {
			param_types.put(param, ParamType.DIR);
		}

		/**
		 * The error for the given value of parameter i (1-based), or null when it fits its type.
		 */
		String check(int i, String value) {
			ParamType t = param_types.get(i);
			if (t == null) {
				return null;
			}
			try {
				switch (t) {
				case INT: Integer.parseInt(value); break;
				case LONG: Long.parseLong(value); break;
				case DOUBLE: Double.parseDouble(value); break;
				case FILE: return new File(value).isFile() ? null : "file does not exist: " + value;
				case DIR: return new File(value).isDirectory() ? null : "directory does not exist: " + value;
				case OUTFILE:
					File dir = new File(value).getAbsoluteFile().getParentFile();
					// An output file need not exist yet; only its parent directory must, and
					// getAbsoluteFile supplies one for a bare relative name.
					return dir.isDirectory() ? null : "cannot write to: " + value;
				}
			} catch (NumberFormatException e) {
				// For example, an INT parameter given "x" yields "int expected, got: x".
				return String.format("%s expected, got: %s", t.name().toLowerCase(), value);
			}
			return null;
		}

		@Override
		public String toString() {
			// Only the first parameter's type appears; an option n with one INT parameter, an
			// empty description and default "5" prints "-n <int> (default: 5)".
			String type = nparams == 0 ? "" : " <" + (param_types.containsKey(1) ? param_types.get(1).name().toLowerCase() : "value") + ">";
			String def = nparams == 0 ? "switch" : default_value == null ? "required" : "default: " + default_value;
			return String.format("-%s%s %s(%s)", name, type, description.isEmpty() ? "" : description + " ", def);
		}
	}

	/**
	 * Keeps registration order, which getUsage and isInited follow; registering a name again
	 * replaces the earlier option.
	 */
	LinkedHashMap<String, Option> registered = new LinkedHashMap<String, Option>();
	/**
	 * Filled by parseParams and not cleared here, so parsing a second command line adds to it.
	 */
	HashSet<Option> given = new HashSet<Option>();

	protected Option registerOption(int id, String name, String description, String default_value, int nparams) {
		Option o = new Option(id, name, description, default_value, nparams);
		registered.put(name, o);
		return o;
	}

	public Option getOption(String name) {
		return registered.get(name);
	}

	/**
	 * True when every option that takes values and has no default was given; the missing ones are
	 * appended to errmsg, which may be null.
	 */
	public boolean isInited(StringBuffer errmsg) {
		boolean ok = true;
		for (Option o : registered.values()) {
			if (o.nparams > 0 && o.default_value == null && !given.contains(o)) {
				// Without a buffer, the first missing option decides the result and no more are
				// looked at.
				if (errmsg == null) {
					return false;
				}
				ok = false;
				errmsg.append(errmsg.length() > 0 ? "\n" : "").append("missing option: -" + o.name);
			}
		}
		return ok;
	}

	/**
	 * arg_nr is the option's id and argpos the index of its "-name", so the values sit at argpos+1
	 * onward; returning false, optionally with a message in sb, rejects the option.
	 */
	protected abstract boolean parse(int arg_nr, String[] args, int argpos, StringBuffer sb);

	public abstract T getObject();

	protected abstract String getName();

	public String getUsage() {
		StringBuilder sb = new StringBuilder(getName() + ":");
		for (Option o : registered.values()) {
			sb.append("\n\t").append(o);
		}
		return sb.toString();
	}

	public static boolean parseParams(String[] args, boolean print_usage, boolean allow_unknown, boolean check_required, OptionParser... parsers) {
		return parseParams(args, print_usage, allow_unknown, check_required, false, parsers);
	}

	/**
	 * Parses args for all parsers. On an error it prints the errors and, with print_usage, every
	 * parser's usage to stderr, and returns false. Unknown arguments are errors unless allowed;
	 * with check_required each parser's isInited must hold; echo prints the given options.
	 */
	public static boolean parseParams(String[] args, boolean print_usage, boolean allow_unknown, boolean check_required, boolean echo, OptionParser... parsers) {
		StringBuffer err = new StringBuffer();
		for (int i = 0; i < args.length; i++) {
			OptionParser<?> parser = null;
			Option o = null;
			for (OptionParser<?> p : parsers) {
				// Parsers are tried in the order given, so when two register one name the earlier
				// parser takes it.
				if (args[i].startsWith("-") && p.getOption(args[i].substring(1)) != null) {
					parser = p;
					o = p.getOption(args[i].substring(1));
					break;
				}
			}
			// An unmatched argument advances by one only, so values that follow it are examined as
			// arguments in their own right.
			if (o == null) {
				if (!allow_unknown) {
					addError(err, "unknown argument: " + args[i]);
				}
				continue;
			}
			// Too few values left ends the scan; for example, 3 args with -x at index 1 needing 2
			// values gives 1+2 >= 3.
			if (i + o.nparams >= args.length) {
				addError(err, String.format("option -%s needs %d value(s)", o.name, o.nparams));
				break;
			}
			String msg = null;
			// Checking stops at the first bad value, and parse is called only when every value
			// passed.
			for (int p = 1; p <= o.nparams && msg == null; p++) {
				msg = o.check(p, args[i + p]);
			}
			StringBuffer perr = new StringBuffer();
			if (msg == null && !parser.parse(o.id, args, i, perr)) {
				msg = perr.length() > 0 ? perr.toString() : "cannot parse option -" + o.name;
			}
			if (msg != null) {
				addError(err, "option -" + o.name + ": " + msg);
			} else {
				// Only error-free options count as given for the required check.
				parser.given.add(o);
				if (echo) {
					System.err.printf("%s%s%n", args[i], o.nparams > 0 ? " " + String.join(" ", java.util.Arrays.copyOfRange(args, i + 1, i + 1 + o.nparams)) : "");
				}
			}
			// The option's values are skipped whether or not they were accepted.
			i += o.nparams;
		}
		if (check_required) {
			for (OptionParser<?> p : parsers) {
				StringBuffer perr = new StringBuffer();
				if (!p.isInited(perr)) {
					addError(err, perr.length() > 0 ? perr.toString() : "options of " + p.getName() + " are incomplete");
				}
			}
		}
		if (err.length() == 0) {
			return true;
		}
		System.err.println(err);
		if (print_usage) {
			System.err.println("usage:");
			for (OptionParser<?> p : parsers) {
				System.err.println(p.getUsage());
			}
		}
		return false;
	}

	static void addError(StringBuffer err, String msg) {
		err.append(err.length() > 0 ? "\n" : "").append(msg);
	}
}
