/*
 * Tests a field value against a set of flags: with include true the value must match some flag,
 * and otherwise it must match none. With a splitter made from cutstr, the value is split into
 * parts and the parts are matched instead. An empty flag set lets every value pass. The static
 * helpers pass only when every filter passes.
 */
package lmu.utils.filter;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lmu.utils.FileUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.ReflectedObject;
import lmu.utils.SetInfo;

public class FlagFilter {

	String header;
	FileUtils.StringSplitter splitter;
	HashSet<String> flags = new  HashSet<>();
	boolean include;
	
	public boolean filterValue(String value) {
		if(flags.size() == 0)
			return true;
		if(splitter == null)
			return include ? flags.contains(value) : ! flags.contains(value);
		// Example: flags {a, b}, and the splitter turns the value into {b, c}; the intersection is
		// {b}, so the value passes with include true and fails without it.
		Set<String> cond =  SetInfo.intersect(flags, ObjectGetter.toSet(splitter.split(value)));
		return include ? cond.size() > 0 : cond.size() == 0;
	}
	
	public boolean filter(Map<String, ReflectedObject> extractors, Object o) {
		if(flags.size() == 0)
			return true;
		// The extracted value is turned into a string by concatenation, so a null value is
		// compared as "null".
		return filterValue(""+extractors.get(header).get(o));
		
	}
	
	public boolean filter(ObjectGetter og) {
		if(flags.size() == 0)
			return true;
		return filterValue(og.getString(header));
	}

	public FlagFilter(String cutstr, boolean include) {
		this(null,cutstr, include);
	}
	
	public FlagFilter(String header, String cutstr, boolean include) {
		this.header  = header;
		this.splitter = cutstr == null?null:FileUtils.getRecordSplitter(cutstr);
		this.include = include;
	}
	
	public void changeFlag(String s, boolean add) {
		// A true add puts the flag in the set and a false one removes it.
		ObjectGetter.decide(add, () -> addFlag(s), () -> removeFlag(s));
	}
	
	
	public void addFlag(String s) {
		flags.add(s);
	}
	
	public void removeFlag(String s) {
		flags.remove(s);

	}
	
	public static boolean filter(Collection<FlagFilter> filters, 	Map<String, ReflectedObject> extractors, Object o) {
		// Stops at the first filter that rejects the object.
		for(FlagFilter f : filters) {
			if(! f.filter(extractors, o))
				return false;
		}
		return true;
	}
	
	public static boolean filter(Collection<FlagFilter> filters,ObjectGetter og) {
		for(FlagFilter f : filters) {
			if(! f.filter(og))
				return false;
		}
		return true;
		
	}
	
}
