/*
 * Parses positional command-line arguments into a map from option name to string value, and
 * converts those strings into typed values, files and readers on request. Each registered option
 * gets the next index, and parse maps an argument index back to that name to either flip a switch
 * flag or store the following argument. Typed setters mark kinds on the Option objects, and
 * getters read the given value or fall back to the option's default. Named sub-parameter sets are
 * grouped, and isInited requires at least one complete set per group. Register options first, then
 * mark switches, types and groups, then parse, then call isInited before asking isSubParamsetSet.
 */
package lmu.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

/**
 * The type argument is the value map that getObject returns, which is the same live map every
 * getter here reads.
 */
public class SimpleOptionParser extends OptionParser<HashMap<String, String>> {
    String name = "cmdline";
    /**
     * Holds only values given on the command line or by setPreset; presence here is what
     * isOptionSet tests, so defaults never count as given.
     */
    HashMap<String, String> key2value = new HashMap<>();
    HashMap<String, Option> options = new HashMap<>();
    /**
     * Only keys passed to setSwitches appear here, starting false until parse sees them.
     */
    HashMap<String, Boolean> switches = new HashMap<>();
    /**
     * Kept in registration order so that position i holds the option registered with index i,
     * which lets parse turn arg_nr back into a name.
     */
    Vector<Option> options_v = new Vector<>();

    /**
     * A named list of keys that counts as given only when every key in it was given.
     */
    class SubParamSet {
        String name;
        String[] params;
        boolean is_set = false;

        public SubParamSet(String paramset_name, String[] params) {
            this.name  =paramset_name;
            this.params = params;
        }
        /**
         * Short-circuits at the first missing key: switches are tested with isSet (flag true) and
         * other keys with isOptionSet. For params {in, out} with only in given, is_set ends false
         * at out; an empty params array leaves it true.
         */
        void check() {
            is_set = true;
            for(String param: params) {
                if(switches.containsKey(param)) {
                    is_set = isSet(param);
                    if(!is_set) return;
                }else {
                    is_set = isOptionSet(param);
                    if(!is_set) return;
                }
            }
        }
        @Override
        public String toString() {
            return String.format("(%s: %s)", name, StringUtils.buildSet(params));
        }
    }


    HashMap<String, SubParamSet> subparamsets = new HashMap<>();
    /**
     * Each inner vector is one group, and isInited requires at least one complete set in each
     * group.
     */
    Vector<Vector<SubParamSet>> optional_required_parameter_sets = new Vector<>();
    /**
     * Next index handed to registerOption, matching the position in options_v.
     */
    int option_index = 0;

    public SimpleOptionParser(String... simpleOption) {
        addSimpleOptions(simpleOption);
    }

    /**
     * Reports the flag computed by the most recent isInited call; before any call it is still
     * false.
     */
    public boolean isSubParamsetSet(String setname) {
        if(subparamsets.get(setname) == null) {
            throw new RuntimeException("unknown subparam name: "+setname);
        }
        return subparamsets.get(setname).is_set;
    }

    public void addSubParameterSet(String parameterSetName, String... parameterKeys) {
        subparamsets.put(parameterSetName, new SubParamSet(parameterSetName, parameterKeys));}

    /**
     * Each key array becomes a set named by joining its keys with "::", so {in, out} is named
     * "in::out", registered under that name, and all of them form one group.
     */
    public void setRequiredSubParamSets(String[]... parametersSets) {
        String[] subparamset_keys = new String[parametersSets.length];
        int current_subparamset_key_id = 0;
        for(String[] parametersSet : parametersSets) {
            String setname = StringUtils.join("::", parametersSet);
            subparamset_keys[current_subparamset_key_id++] = setname;
            addSubParameterSet(setname, parametersSet);
        }
        setRequiredSubParamSets(subparamset_keys);
    }

    /**
     * Each call adds one separate group; an unknown set name throws instead of being skipped.
     */
    public void setRequiredSubParamSets(String... parameterSetNames) {
        Vector<SubParamSet> v = new Vector<>();
        for(String setname: parameterSetNames) {
            SubParamSet sps = subparamsets.get(setname);
            if(sps == null) {
                throw new RuntimeException("unknown subparam name: "+setname);
            }
            v.add(sps);
        }
        optional_required_parameter_sets.add(v);
    }

    @Override
    public boolean isInited(StringBuffer errmsg) {
        // first check on all registered parameters...
        if(!super.isInited(errmsg)) {
            return false;
        }
        // every sub-set learns whether it was given, for isSubParamsetSet
        for(SubParamSet sps:subparamsets.values()) {
            sps.check();
        }
        // With no groups nothing more is required.
        if(optional_required_parameter_sets.size() == 0) {
            return true;
        }
        // now check if at least one set must be set...
        for(Vector<SubParamSet> sub_parameter_set: optional_required_parameter_sets) {
            // A group is satisfied as soon as any of its sets is complete.
            if(ObjectGetter.filter(sub_parameter_set, setname -> setname.is_set).size() > 0) continue;
            // Without a buffer the first unsatisfied group ends the check with no message.
            if(errmsg == null) {
                return false;
            }else {
                if(errmsg.length() > 0)  errmsg.append('\n');
                // One message per unsatisfied group, listing its sets in the "(name: keys)" form
                // from SubParamSet.toString.
                errmsg.append("one of the parameter sets must be set:\n\t" + StringUtils.join("\n\t", ObjectGetter.map(sub_parameter_set, set -> ""+set)));
            }
        }
        // With a buffer the result is true only if the buffer is empty, so text already present
        // from the caller also makes this false.
        return errmsg == null || errmsg.length() == 0;
    }

    /**
     * Throws if the name already exists, since ignore_existing is false.
     */
    public Option addSimpleOption(String option_name) {
        addSimpleOptions(false, option_name);
        return getOption(option_name);
    }

    public void addSimpleOptions(String... option_names) {
        addSimpleOptions(false, option_names);
    }

    /**
     * Duplicates are skipped when ignore_existing is true and throw otherwise; each new name gets
     * the next index and is stored in both options_v and options.
     */
    public void addSimpleOptions(boolean ignore_existing,
            String... option_names) {
        for(String option_name:option_names) {
            Option o = getOption(option_name);
            if(o != null) {
                if(ignore_existing) continue;
                throw new RuntimeException("parameter: "+option_name+ " is already  set!");
            }
            o = registerOption(option_index++, option_name, "", null, 1);
            options_v.add(o);
            options.put(option_name, o);
        }
    }

    public DataTable getDataTable(String switchname) {
        return getDataTable(switchname, true, true, "\t");
    }

    /**
     * The one-argument overload reads the file with row keys, column keys and tab separators.
     */
    public DataTable getDataTable(String switchname, boolean rowkey, boolean colkey, String separator) {
        DataTable dt = new DataTable<>();
        dt.readDataFile(getFile(switchname), rowkey, colkey, separator);
        return dt;
    }

    public Vector<Integer> getIntVect(String switchname, String separator) {
        return StringUtils.convert_int_vector(getValue(switchname), separator);
    }

    /**
     * Looks names up directly instead of via getCheckedOption, so an unknown name fails with a
     * NullPointerException rather than the descriptive message.
     */
    public void setDouble(String... switches){
        for(String switchname: switches){
            options.get(switchname).setDoubleParam(1);
        }
    }

    /**
     * Parses getValue, so an option that was not given yields its default; a parse failure is
     * rethrown with the key and the raw text.
     */
    public double getDouble(String key){
        try {
            return Double.parseDouble(getValue(key));
        } catch (NumberFormatException e) {
            throw new RuntimeException("error for parameter: "+key+" excepted double got: "+getValue(key));
        }
    }

    public void setLong(String... switches){
        for(String switchname: switches){
            options.get(switchname).setLongParam(1);
        }
    }

    public Long getLong(String key){
        try {
            return Long.parseLong(getValue(key));
        } catch (NumberFormatException e) {
            throw new RuntimeException("error for parameter: "+key+" excepted long got: "+getValue(key));
        }
    }

    /**
     * Used by the setInt, setFile, setOutFile and setDir setters so unknown names fail with a
     * message naming the switch.
     */
    Option getCheckedOption(String switchname) {
        Option o = options.get(switchname);
        if(o == null) {
            throw new FRuntimeException("switch: %s is unknown", switchname);
        }
        return o;
    }

    public void setInt(String...switches){
        for(String switchname: switches){
            getCheckedOption(switchname).setIntParam(1);
        }
    }
    public void setFile(String...switches){
        for(String switchname: switches){
            getCheckedOption(switchname).setFileParam(1);
        }
    }
    public void setOutFile(String...switches){
        for(String switchname: switches){
            getCheckedOption(switchname).setOutFileParam(1);
        }
    }
    public void setDir(String...switches){
        for(String switchname: switches){
            getCheckedOption(switchname).setDirParam(1);
        }
    }

    public boolean isOptionSet(String key) {
        return key2value.containsKey(key);
    }

    /**
     * Unlike isOptionSet, this is true only for a switch that parse has seen, never for a valued
     * option.
     */
    public boolean isSet(String key) {
        Boolean switch_set = switches.get(key);
        return switch_set != null && switch_set;
    }

    /**
     * Zero parameters mean parse consumes no following argument; the false entry is what parse and
     * SubParamSet.check use to recognise a switch.
     */
    public void setSwitches(String... switches){
        for(String switchname: switches){
            options.get(switchname).setNParams(0);
            this.switches.put(switchname, false);
        }
    }

    /**
     * Consulted by getValue only when the key was not given.
     */
    public void setDefault(String key, String default_value) {
        options.get(key).default_value = default_value;
    }

    /**
     * Stored like a parsed value, so it counts for isOptionSet and sub-set checks, and a later
     * parse of the same key replaces it.
     */
    public void setPreset(String key, String value){
        key2value.put(key, value);
    }

    /**
     * Sets the default to the literal text "<optional>", which getValue returns when the key is
     * absent, so callers should test isOptionSet before reading.
     */
    public void setOptional(String... keys) {
        for(String key:keys) {
            Option o = options.get(key);
            if(o == null) {
                throw new RuntimeException("cannot set "+key+" optional, it is unknown! known values are: "+options.keySet());
            }
            o.default_value = "<optional>";
        }
    }

    @Override
    protected boolean parse(int arg_nr,  String[] args, int argpos, StringBuffer sb) {
        // An index beyond the registered options is reported as not handled.
        if(options_v.size() <= arg_nr) return false;
        String key = options_v.get(arg_nr).getOptionName();
        // now check if this is a switch...
        Boolean switch_set = switches.get(key);
        // A switch is only marked; no value is read from args.
        if(switch_set != null) {
            switches.put(key, true);
            return true;
        }
        // Takes the argument after argpos as the value, so argpos+1 must lie within args.
        key2value.put(key, args[argpos+1]);
        return true;
    }

    @Override
        public HashMap<String, String> getObject(){
            return key2value;
        }

    @Override
        protected String getName() {
            return name;
        }

    public void setName(String name){
        this.name = name;
    }

    /**
     * Order is given value, then the option's default; an unknown key throws, while a known one
     * with no default can return null.
     */
    public String getValue(String key){
        String ret = key2value.get(key);
        if(ret!=null) return ret;
        Option io = options.get(key);
        if(io == null){
            throw new FRuntimeException("unknown key: >%s< in option parser", key);
        }
        return io.default_value;
    }

    public Double getOptionalDouble(String key, Double opt_val) {
        if(!isOptionSet(key)) {
            return opt_val;
        }
        return getDouble(key);
    }

    /**
     * Delegates with the map's key set, treating a null map as no keys.
     */
    public static void checkKeys(HashMap<String, String> key2value, boolean or, String...keys) {
        checkKeys(key2value == null ? null : key2value.keySet(), or, keys);
    }

    /**
     * With or true the first present key returns at once; otherwise every key must be present. For
     * keys {a, b} with only b present, or=true returns at b, while or=false throws listing a.
     */
    public static void checkKeys(Collection<String> given_keys, boolean or, String...keys) {
        HashSet<String> have_keys = new HashSet<String>();
        if(given_keys != null) {
            have_keys.addAll(given_keys);
        }
        HashSet<String> missing_keys = new HashSet<String>();
        for(String k:keys) {
            if(have_keys.contains(k)) {
                if(or) return;
            }else {
                missing_keys.add(k);
            }
        }
        if(missing_keys.size() == 0) {
            return;
        }
        if(or) {
            throw new RuntimeException("pls. specify at least one of the follwoing keys: "+missing_keys);

        }else {
            throw new RuntimeException("missing keys: "+missing_keys);
        }
    }

    /**
     * For "a=1,b=2" with separator "," this returns {a=1, b=2}; an entry like "a" or "a=b=c"
     * throws. The separator is a regular expression, as String.split takes.
     */
    public HashMap<String,String> getKeyValueMap(String switchname, String separator){
        if(!isOptionSet(switchname)){
            return null;
        }
        String values = getValue(switchname);
        if(values == null) return null;
        HashMap<String, String> key_values = new HashMap<String, String>();

        for(String kvi: values.split(separator)){
            String kvis[] = kvi.split("=");
            if(kvis.length != 2){
                throw new RuntimeException("cannot parse key-value map from "+values+" specified to "+switchname+" param: "+kvi+ " is not in form x=y");
            }else{
                key_values.put(kvis[0], kvis[1]);
            }
        }
        return key_values;
    }

    public Integer getOptionalInt(String key, Integer opt_value) {
        if(!isOptionSet(key)) {
            return opt_value;
        }
        return getInt(key);
    }
    public HashSet<String> getOptionalSetFromFile(String key, HashSet<String> opt_value) {
        if(!isOptionSet(key)) {
            return opt_value;
        }
        return getSetFromFile(key);
    }
    /**
     * Each line becomes one entry, so repeated lines collapse; a missing file returns null instead
     * of throwing.
     */
    public HashSet<String> getSetFromFile(String key) {
        File setFile = getFile(key);
        if(!setFile.exists()) return null;
        try (BufferedReader setFIS = new BufferedReader(new FileReader(setFile))) {
            HashSet<String> ret = new HashSet<String>();

            String line = null;

            while (null != (line=setFIS.readLine())) {
                ret.add(line);
            }
            return ret;
        } catch (IOException e) {
            throw new FRuntimeException("error at reading set from file: %s to key: %s", e, setFile == null ? null : setFile.getAbsolutePath(), key);
        }
    }
    /**
     * Splits with a regular expression, so "x,y,x" with "," gives {x, y}.
     */
    public HashSet<String> getSet(String key, String separator) {
        String skeysv[] = getValue(key).split(separator);

        HashSet<String> hs = new HashSet<String>();

        for(String skey: skeysv){
            hs.add(skey);
        }
        return hs;
    }

    public HashSet<String> getOptionalSet(String key, String sep, HashSet<String> opt_value) {
        if(!isOptionSet(key)) return opt_value;
        return getSet(key, sep);
    }

    /**
     * Like getDouble, an absent key falls back to its default before parsing.
     */
    public Integer getInt(String key){
        try {
            return Integer.parseInt(getValue(key));
        } catch (NumberFormatException e) {
            throw new RuntimeException("error for parameter: "+key+" excepted int got: "+getValue(key));
        }
    }

    /**
     * Reads only given values, ignoring registered defaults and never checking whether the key is
     * known.
     */
    public String getOptionalValue(String k, String default_) {
        String v = key2value.get(k);
        return v == null ? default_ : v;
    }

    /**
     * An unset key wraps the fallback stream, or yields null when there is none.
     */
    public PrintWriter getOptionalWriter(String key, OutputStream default_zz) {
        if(isOptionSet(key)) {
            return getWriter(key);
        }else {
            return default_zz == null ? null : new PrintWriter(default_zz);
        }
    }

    public PrintWriter getOptionalWriter(String key) {
        return getOptionalWriter(key, null);
    }

    public File getOptionalFile(String key) {
        return getOptionalFile(key, null);
    }

    public File getOptionalFile(String key, File defaultFile) {
        if(!isOptionSet(key)) return defaultFile;
        return getFile(key);
    }

    public File[] getFileArray(String key) {
        Vector<File> v = getFiles(key);
        File[] ret = new File[v.size()];
        for(int i=0;i<v.size();i++) ret[i] = v.get(i);
        return ret;
    }

    /**
     * The named file lists one path per entry as read by FileUtils.readSet, and each becomes a
     * File.
     */
    public Vector<File> getFiles(String key) {
        File filef = getFile(key);
        Vector<File> ret = new Vector<File>();
        for(String file:FileUtils.readSet(filef)) ret.add(new File(file));
        return ret;
    }

    /**
     * Throws when neither a value nor a default exists.
     */
    public File getFile(String switchname){
        String res = getValue(switchname);
        if(res == null){
            throw new RuntimeException("unknown file switch: "+switchname+" requested!");
        }
        return new File(res);
    }
    public File getOutFile(String switchname){
        String res = getValue(switchname);
        if(res == null){
            throw new RuntimeException("unknown outfile switch: "+switchname+" requested!");
        }
        return new File(res);
    }
    public File getOptionalOutFile(String key, File default_value) {
        if(!isOptionSet(key)) return default_value;
        return getOutFile(key);
    }

    /**
     * Returns null for an unset key; opening failures are rethrown with the absolute path and the
     * option name.
     */
    public PrintWriter getWriter(String switchname){
        if(!isOptionSet(switchname)) return null;
        try {
            return new PrintWriter(getFile(switchname));
        } catch (IOException e) {
            throw new RuntimeException("error:"+e.getMessage()+" while openinng "+getFile(switchname).getAbsolutePath()+" set by option: "+switchname+
                    " for writing!", e);
        }
    }

    public Iterator<String[]> getFieldSetIterator(String switchname, String separator){
        return FileUtils.getFieldSetIterator(getFile(switchname), separator);
    }
    public BufferedReader getReader(String switchname){
        return FileUtils.getReader(getFile(switchname));
    }

}
