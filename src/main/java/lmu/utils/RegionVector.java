/*
 * Represents an ordered list of non-overlapping regions [x1, x2) as one Region1D whose span runs
 * from the first region's start to the last region's end. addRegion is the one place that enforces
 * ascending, non-overlapping order; the parsers, constructors and the results of cut, intersect,
 * substract, merge and subRV all add their regions through it. Vectors convert to and from a
 * "x1-x2|x1-x2" text form, XML (jdom or StAX) and a stream of ints. Positions map between global
 * coordinates and offsets in the concatenation of all regions, counted forward or from the end,
 * using start tables built once and then reused. hashCode is cached, and equality compares the
 * span and each region's coordinates.
 */
package lmu.utils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;
import java.util.Vector;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import lmu.utils.tuple.Tuple3;

import org.jdom.Element;

/**
 * Implements the raw Comparable, so compareTo takes Object; an argument that is not a RegionVector
 * falls back to the Region1D comparison.
 */
public class RegionVector extends Region1D implements Comparable {

    public void setIndex (int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    /**
     * A label read from and written to the XML "index" attribute, -1 when unset; it plays no part
     * in equals, compareTo, hashCode or the binary form.
     */
    public int index = -1;

    /**
     * Gap set cached by getInverseRegions(true); once filled, it is returned to every later
     * caller.
     */
    TreeSet<Region1D> inverse_regions = null;
    /**
     * super receives the span 0..1, and the first addRegion overwrites both x1 and x2; the
     * vector's object is the vector itself.
     */
    public RegionVector () {
        super(0, 1, null);
        setObject(this);
    }
    /**
     * Holds the single region [x1, x2); the super call and addRegion set the same span.
     */
    public RegionVector (int x1, int x2) {
        super(x1,x2, null);
        addRegion(x1, x2);
        setObject(this);
    }

    /**
     * Reads the index attribute (default -1) and appends each r1d child in document order; a child
     * out of ascending order makes addRegion throw.
     */
    public void initFromXML (Element elem) {
        index = XMLUtils.getIntAttrib(elem, "index", -1);
        for (Element elemc1 : XMLUtils.getChildren(elem, "r1d")) {
            addRegion(new Region1D(elemc1));
        }
    }

    public RegionVector (Element elem) {
        this();
        initFromXML(elem);
    }

    public List<Region1D> getIntersectingRegions(Region1D query_r) {
        return getIntersectingRegions(query_r, false);
    }

    /**
     * Linear scan keeping the regions whose getOverlap with query_r is above zero; with
     * get_intersection each hit is clipped to query_r, otherwise the stored region itself is
     * returned.
     */
    public List<Region1D> getIntersectingRegions(Region1D query_r, final boolean get_intersection) {
        List<Region1D> intersecting = new ArrayList<Region1D>();
        for (Region1D r : regions) {
            if (query_r.getOverlap(r) > 0)
                intersecting.add(get_intersection ? r.getIntersectedRegion(query_r) : r);
        }
        return intersecting;
    }

    /**
     * Expects the reader on the start tag of the vector's element; consumes events up to the end
     * tag with the same local name, adds a Region1D for each r1d start tag and ignores other
     * elements.
     */
    public RegionVector (XMLStreamReader reader) throws XMLStreamException {
        super(0, 1, null);
        String name = reader.getLocalName();

        index = XMLUtils.getIntAttrib(reader, "index", -1);
        while (reader.hasNext ()) {
            int event = reader.next ();
            if (event == XMLStreamConstants.END_ELEMENT) {
                if (reader.getLocalName().equals(name)) {
                    return;
                }
            }
            if (event != XMLStreamConstants.START_ELEMENT) continue;

            if (reader.getLocalName().equals("r1d")) {
                addRegion(new Region1D(reader));
            }
        }
    }

    /**
     * Each pair becomes the region (first, second); the pairs must come in ascending,
     * non-overlapping order.
     */
    public RegionVector (Vector<Pair<Integer, Integer>> pairs) {
        super(0, 1, null);
        for (Pair<Integer, Integer> p : pairs) {
            addRegion(new Region1D(p.getFirst(), p.getSecond(), null));
        }
    }
    public RegionVector (Vector<Region1D> rv, boolean do_sort) {
        super(0, 1, null);
        // do_sort is not applied here; addRegion rejects regions that are out of order
        ObjectGetter.apply(rv, r -> addRegion(r.getX1(), r.getX2(), null));
    }

    /**
     * Simple-form separators: regions are joined by "|" and each region is written as x1-x2.
     */
    static final String regsep   = "|";
    static final String idxsep   = "-";
    static FileUtils.StringSplitter regSplitter = FileUtils.getRecordSplitter(regsep);
    static FileUtils.StringSplitter XSplitter = FileUtils.getRecordSplitter(idxsep);

    /**
     * Example: [0,10) and [20,30) give "0-10|20-30", and an empty vector gives an empty string;
     * only coordinates are written, so index and objects are lost on a round trip.
     */
    public String getSimpleRepresentation() {
        if (regions.size() == 0) return "";
        BufferPrintWriter bpw = new BufferPrintWriter();
        bpw.printf("%d", regions.get(0).getX1());
        bpw.printf(idxsep + "%d", regions.get(0).getX2());
        for (int i = 1; i < regions.size(); i++) {
            bpw.printf(regsep + "%d", regions.get(i).getX1());
            bpw.printf(idxsep + "%d", regions.get(i).getX2());
        }
        return bpw.getBuffer();
    }
    public static RegionVector parseSimpleRepresentation(String str) {
        return parseSimpleRepresentation(str, false);
    }
    /**
     * Returns the gaps between neighbouring regions as a sorted set. A cached set is returned
     * whatever cache says; with cache false and nothing cached, a fresh set is built and not
     * stored.
     */
    public synchronized TreeSet<Region1D> getInverseRegions(boolean cache) {
        if (inverse_regions != null) return inverse_regions;
        TreeSet<Region1D> inv = new TreeSet<>();
        inv.addAll(getInverseRegionVector().getRegions());
        if (! cache) return inv;
        return inverse_regions = inv;
    }
    /**
     * Each token between "|" must split into exactly two integers, otherwise an FRuntimeException
     * quotes the token and the whole input. resort sorts the parsed regions first; without it,
     * unsorted input makes the constructor throw at the first out-of-order region.
     */
    public synchronized static RegionVector parseSimpleRepresentation(String str, boolean resort) {
        Vector<Region1D> window = new Vector<Region1D>();
        for (String r : regSplitter.split(str)) {
            String[] xs = XSplitter.split(r);
            if (xs.length != 2)
                throw new FRuntimeException("invalid region spec: %s in regvec simple representation: %s", r, str);
            try {
                window.add(new Region1D(Integer.parseInt(xs[0]), Integer.parseInt(xs[1])));
            } catch (NumberFormatException nfe) {
                throw new FRuntimeException("invalid region spec: %s in regvec simple representation: %s", r, str);
            }
        }
        if (resort) Collections.sort(window);

        return new RegionVector(window, true);
    }
    /**
     * Same test as containsRV, but each region is located by binary search; an empty rv gives
     * true.
     */
    public boolean containsRV2(RegionVector rv) {
        for (Region1D r : rv.getRegions())
            if (! contains2(r)) return false;
        return true;
    }

    /**
     * True when every region of rv lies inside some single region of this vector, found by linear
     * scan; an empty rv gives true.
     */
    public boolean containsRV(RegionVector rv) {
        for (Region1D r : rv.getRegions())
            if (! contains(r)) return false;
        return true;
    }

    public boolean containsInRegion(int p) {
        for (Region1D r : getRegions())
            if (r.contains(p))
                return true;
        return false;
    }

    /**
     * Sums getOverlap of region with each stored region, so the parts of region that fall into
     * gaps add nothing.
     */
    public int getCoveredOverlap(Region1D region) {
        return NumUtils.sum(ObjectGetter.map(regions, r -> r.getOverlap(region)));
    }

    public boolean contains2(Region1D r1) {
        return (getContainingIdx(r1) != null);
    }
    /**
     * Turns both binary searches into counts of regions whose x1 is at or below r1's first and last
     * position. r1 fits one region only if both counts are equal and nonzero and that region
     * reaches r1's end. Returns that index, or null. Example with [0,10),[20,30): [22,28) gives
     * counts 2 and 2, so index 1; [5,25) gives 1 and 2, so null.
     */
    public Integer getContainingIdx(Region1D r1) {
        // The comparator matches a region's start against a position, so both searches run over
        // the starts and rely on addRegion keeping them ascending.
        Pair<Boolean, Integer> p1 = VectorUtils.binarySearch(regions, r1.getX1(), (the_r1, pos) -> Integer.compare(the_r1.getX1(), pos));
        Pair<Boolean, Integer> p2 = VectorUtils.binarySearch(regions, r1.getX2() - 1, (the_r2, pos) -> Integer.compare(the_r2.getX1(), pos));

        int startpos = p1.getSecond() + (p1.getFirst() ? 1 : 0);
        int endpos   = p2.getSecond() + (p2.getFirst() ? 1 : 0);

        if (endpos - startpos != 0 || startpos == 0) return null;

        Region1D existingr = regions.get(startpos-1);
        if (existingr.getX2() < r1.getX2()) return null; // the last position is not covered

        // reasons for not being covered: r1 extends into the gap between a r1 and a r2
        return startpos - 1;
    }

    /**
     * A RegionVector argument needs each of its regions inside one region here; any other region
     * must fit inside one stored region.
     */
    @Override
    public boolean contains(Region1D r1) {
        if (r1 instanceof RegionVector) {
            return containsRV((RegionVector) r1);
        }
        for (int i = 0; i < getNumRegions(); i++)
            if (getRegion(i).contains(r1))
                return true;
        return false;
    }

    public boolean isSubVector(RegionVector other) {
        return isSubVector(other, false);
    }
    /**
     * Binary-search form of isSubVector: other must be a run of consecutive regions here, with its
     * first region clipped only at the start and its last only at the end. Example with this
     * [0,10),[20,30),[40,50) and other [5,10),[20,30),[40,45): i1 is 0 and both ends are 10, i2 is
     * 2 and both starts are 40, 3 indices for 3 regions, and the middle [20,30) is equal, so the
     * result is true.
     */
    public boolean isSubVector3(RegionVector other, boolean is_debug) {
        if (other.getNumRegions() == 0) return true;
        // now we know that we have at least one region
        if (other.getNumRegions() == 1) return contains2(other.getRegion(0));

        Integer i1 = getContainingIdx(other.getRegion(0));
        if (is_debug) System.out.printf("first reg check: %s idx: %s : %s\n", other.getRegion(0), i1, i1 == null ? null :
                getRegion(i1));
        if (i1 == null || regions.get(i1).getX2() != other.getRegion(0).getX2()) return false; // first regions must match up

        int last_ri = other.getNumRegions() - 1;
        Integer i2 = getContainingIdx(other.getRegion(last_ri));
        if (is_debug) System.out.printf("last reg check: %s idx: %s : %s\n", other.getRegion(last_ri), i2, i2 == null ? null :
                getRegion(i2));
        if (i2 == null || regions.get(i2).getX1() != other.getRegion(last_ri).getX1()) return false; // last regions must match up

        // implied range - we already know that it starts with 0 and ends with last; has to fill exactly all in between
        if (is_debug) System.out.printf("implied range: %d-%d -> %d vs %d regions\n", i1, i2, i2 - i1 + 1,
                other.getNumRegions());
        // Two or more regions of other inside one region here, or an index span that differs from
        // other's region count, cannot form a run.
        if (i2 == i1 || (i2 - i1 + 1) != other.getNumRegions()) return false;

        // now simply compare region by region
        if (i2 - i1 == 1) return true; // only two region and we checked first and last already

        int ri = 1;
        for (int i = i1 + 1; i < i2; i++, ri++) {
            if (is_debug) System.out.printf("middle check (%d): %s vs %s\n", ri, regions.get(i), other.getRegion(ri));
            if (! regions.get(i).equals(other.getRegion(ri))) return false;
        }
        return true;
    }
    /**
     * Linear form: finds the first region here that contains other's first region, then requires
     * matching ends there, equal middle regions and a last region inside its counterpart. With
     * this [0,10),[20,30),[40,50) and other [5,10),[20,30),[40,45), start_idx is 0, 10 equals 10,
     * [20,30) is equal and [40,50) contains [40,45), so the result is true.
     */
    public boolean isSubVector(RegionVector other, boolean is_debug) {
        if (other.getNumRegions() == 0) return true;
        int ovi = 0;
        int start_idx = -1;
        for (int i = 0; i < getNumRegions(); i++) {
            if (getRegion(i).contains(other.getRegion(ovi))) {
                if (other.getNumRegions() == 1) return true;
                start_idx = i;
                break;
            }
        }
        // Only the first containing region is tried, and other's first region must end where it
        // ends, because other continues past it.
        if (start_idx < 0 || other.getRegion(ovi).getX2() != getRegion(start_idx).getX2()) {
            if (is_debug && start_idx < 0) System.out.printf("HERE %d FALSE (startmatch < 0)\n%s\n%s\n\n", 200, other, this);
            if (is_debug && start_idx >= 0) System.out.printf("HERE %d FALSE %s vs %s\n\n%s\n%s\n\n", 219, other.getRegion(ovi).getX2(), getRegion(start_idx).getX2(), other, this);
            return false; // first region do not even match
        }

        // the last region can be clipped
        if (getNumRegions() - start_idx < other.getNumRegions()) {
            if (is_debug) System.out.printf("HERE %d FALSE\n", 225);
            return false; // too few left to match up...
        }

        // other has at least two regions at this point, so this is 1 and the loop compares only
        // the regions strictly between the first and the last.
        ovi = Math.min(1, other.getNumRegions() - 1);

        for (int ri = start_idx + 1, i = ovi; i < other.getNumRegions() - 1; ri++, i++) {
            if (getRegion(ri).equals(other.getRegion(i))) continue;
            if (is_debug) System.out.printf("HERE %d FALSE %s vs %s\n%s\n%s\n\n" +
                                            " START WAS: %s vs %s\n", 234,
                    getRegion(ri), other.getRegion(i), this, other,
                    other.getRegion(0), getRegion(start_idx));
            return false;
        }

        Region1D last_ovr = other.getRegion(other.getNumRegions()-1);
        Region1D last_tr  = getRegion(start_idx + other.getNumRegions()-1);
        // The last region must start where its counterpart starts, except when the match began at
        // this vector's first region; there, containment alone is enough.
        boolean ret = (last_tr.contains(last_ovr) && (start_idx == 0 || last_ovr.getX1() == last_tr.getX1()));
        if (! ret && is_debug) System.out.printf("HERE %d FALSE\n", 245);
        return ret;
    }

    /**
     * Same checks as isSubVector, always printing trace lines to stdout. It has no one-region
     * shortcut, so a single region also has to pass the final check, which requires a matching
     * start unless the container is the first region here.
     */
    public boolean isSubVector2(RegionVector other) {
        if (other.getNumRegions() == 0) return true;
        int ovi = 0;
        int start_idx = -1;

        for (int i = 0; i < getNumRegions(); i++) {
            if (getRegion(i).contains(other.getRegion(ovi))) {
                start_idx = i;
                break;
            }
        }
        System.out.printf("IS2:\n%s\n%s\n", this, other);
        System.out.printf("startmatch: %d\n", start_idx);
        if (start_idx < 0 || other.getRegion(ovi).getX2() != getRegion(start_idx).getX2()) return false; // first region does not even match
        // the last region can be clipped
        if (getNumRegions() - start_idx < other.getNumRegions()) return false; // too few left to match up...
        ovi = Math.min(1, other.getNumRegions() - 1);

        for (int ri = start_idx+1, i = ovi; i < other.getNumRegions()-1; ri++, i++) {
            System.out.printf("%d, %d check %s vs %s\n", ri, i, getRegion(ri), other.getRegion(i));
            if (getRegion(ri).equals(other.getRegion(i))) continue;
            return false;
        }

        Region1D last_ovr = other.getRegion(other.getNumRegions()-1);
        Region1D last_tr  = getRegion(start_idx + other.getNumRegions()-1);
        return (last_tr.contains(last_ovr) && (start_idx == 0 || last_ovr.getX1() == last_tr.getX1()));
    }

    @Override
    public RegionVector translate (int v) {
        return translate(this, v);
    }

    /**
     * Builds a shifted copy: each region moves by v and keeps its object, the new vector takes
     * rv's object, and index starts at -1.
     */
    public static RegionVector translate(RegionVector rv, int v) {
        RegionVector nrv = new RegionVector();
        nrv.setObject(rv.getObject());
        for (Region1D r : rv.getRegions()) {
            nrv.addRegion(new Region1D(r.getX1()+v, r.getX2()+v, r.getObject()));
        }
        return nrv;
    }

    public int size() {
        return regions.size();
    }
    public Region1D get(int idx) {
        return regions.get(idx);
    }

    @Override
    public void writeXML(XMLStreamWriter writer) throws XMLStreamException {
        writeXML(writer, null);
    }
    public static final String ELEM_NAME = "regvec";
    @Override
    public void writeXML(XMLStreamWriter writer, String elem_name) throws XMLStreamException {
        if (elem_name == null) elem_name = ELEM_NAME;
        writer.writeStartElement(elem_name);
        writer.writeAttribute("index", index+"");
        for (Region1D r : regions) {
            r.writeXML(writer);
        }
        writer.writeEndElement();
    }
    @Override
    public Element getXML () {
        return getXML(ELEM_NAME);
    }
    @Override
    public Element getXML (String elem_name) {
        Element elem = new Element(elem_name);
        elem.setAttribute("index", index + "");
        for (Region1D r : regions) {
            elem.addContent(r.getXML());
        }
        return elem;
    }

    /**
     * Assigned only by the RegionVector(Object) constructor in this class.
     */
    Object vec_obj;
    /**
     * Starts empty and stores r apart from the vector's own object. Overloads are chosen
     * statically: an argument typed Region1D or RegionVector goes to the more specific
     * constructors below, and anything else comes here.
     */
    public RegionVector (Object r) {
        this();
        vec_obj = r;
    }

    public RegionVector (Region1D r) {
        this();
        addRegion(r);
    }
    /**
     * Adds the very Region1D instances of r, so changing one of them changes both vectors; index
     * and r's object are not carried over.
     */
    public RegionVector (RegionVector r) {
        this();
        addRegions(r.getRegions());
    }

    /**
     * Adds in iteration order; at the first overlapping region addRegion throws, and the regions
     * added before it stay.
     */
    public void addRegions(Collection<Region1D> regs) {
        for (Region1D r : regs) addRegion(r);
    }

    public boolean isIn(Integer pos) {
        for (Region1D r : regions)
            if (r.contains(pos.intValue())) return true;
        return false;
    }
    public boolean isIn(int v1, int v2) {
        VectorUtils.binarySearch(regions, v1, (r, v) -> r.getX1() - v);
        // always answers false
        return false;
    }
    public boolean isIn(Region1D r) {
        return isIn(r.getX1(), r.getX2());
    }
    public Region1D addRegion(int v1, int v2) {
        return addRegion(v1, v2, null);
    }
    public Region1D addRegion(int v1, int v2, Object obj) {
        Region1D r = new Region1D(v1, v2, obj);
        return addRegion(r);
    }

    /**
     * Mean abundance over the covered positions: the sum reads only indices below the array
     * length, but n counts each region's full length. Example: [0,2),[5,6) over {1,3,0,0,0,4}
     * gives (1+3+4)/3, about 2.67. An empty vector gives 0.0/0.0, which is NaN.
     */
    public double getCoverage(int[] abundance_by_pos) {
        double fz = 0;
        double n = 0;
        int l = abundance_by_pos.length;
        for (Region1D r : getRegions()) {
            for (int i = r.getX1() ; i < r.getX2() && i < l; i++) {
                fz += abundance_by_pos[i];
            }
            n += r.getLength();
        }
        return fz / n;
    }

    /**
     * A new region must start at or after the current end, so touching is allowed: after [0,10),
     * [10,15) is accepted and [9,15) throws. The first region sets x1 without an order check,
     * since there is nothing to overlap. x2 always follows the last region, the region is stored
     * by reference, and _hashcode is cleared so hashCode recomputes.
     */
    public Region1D addRegion(Region1D r) {
        if (regions.size() == 0) {
            setX1(r.getX1());
        } else {
            if (r.getX1() < getX2())  {
                throw new RuntimeException("cannot add overlapping region: " + r + " to: " + this);
            }
        }
        setX2(r.getX2());
        regions.add(r);
        _hashcode = -1;
        return r;
    }

    /**
     * One region per gap between neighbours: [0,10),[20,30) gives [10,20). Touching neighbours
     * give an empty [x,x) gap, and fewer than two regions give an empty vector.
     */
    public RegionVector getInverseRegionVector() {
        RegionVector inverse = new RegionVector();

        for (int i = 1; i < regions.size(); i++) {
            Region1D last = regions.get(i-1);
            Region1D cur = regions.get(i);
            inverse.addRegion(new Region1D(last.getX2(), cur.getX1(), null));
        }
        return inverse;
    }

    public Vector<Pair<Integer, Integer>> getRegionPairs() {
        Vector<Pair<Integer, Integer>> pairs = new Vector<Pair<Integer, Integer>>();
        for (Region1D r : regions) {
            pairs.add(r.toPair());
        }
        return pairs;
    }
    public int getNumRegions() {
        return regions.size();
    }

    public Region1D getRegion(int idx) {
        return regions.get(idx);
    }

    /**
     * Returns the backing Vector, not a copy; changes made through it bypass addRegion's order
     * check and the cached hash.
     */
    public Vector<Region1D> getRegions() {
        return regions;
    }

    /**
     * Kept in ascending start order and free of overlaps by addRegion.
     */
    Vector<Region1D> regions = new Vector<Region1D>();

    /**
     * Offset of each region's first position in the concatenation of all regions; built on first
     * use by the two getters below and then reused.
     */
    Vector<Integer>  local_starts = null;
    Vector<Integer>  reverse_local_starts = null;

    /**
     * Running sum of the lengths before each region. Example: [0,10),[20,25),[30,40) give 0, 10,
     * 15.
     */
    public synchronized Vector<Integer> getLocalStarts() {
        if (local_starts != null) return local_starts;

        local_starts = new Vector<Integer>();

        int abs_pos = 0;
        for (Region1D r : getRegions()) {
            local_starts.add(abs_pos);
            abs_pos += r.getLength();
        }
        return local_starts;
    }

    /**
     * Same sums taken from the last region backwards, with the last region at index 0: the example
     * above gives 0 for [30,40), 10 for [20,25) and 15 for [0,10).
     */
    public synchronized Vector<Integer> getReverseLocalStarts() {
        if (reverse_local_starts != null) return reverse_local_starts;

        reverse_local_starts = new Vector<Integer>();
        int old_abs_pos = 0;
        for (int i = getNumRegions()-1; i >= 0; i--) {
            Region1D r = getRegion(i);
            reverse_local_starts.add(old_abs_pos);
            old_abs_pos += r.getLength();
        }
        return reverse_local_starts;
    }

    @Override
    public String toString() {
        return "RegVec:: " + regions;
    }

    /**
     * Cached hash; any negative value counts as not computed, so a negative result is recomputed
     * on every call.
     */
    int _hashcode = -1;
    static int[] key_primes = PrimeGenerator.generatePrimes(100, 50*1000);
    static int[] mod_primes = PrimeGenerator.generatePrimes(100+1, 10*1000);

    static int[] old_key_primes = PrimeGenerator.getPrimes(2);
    static int[] old_mod_primes = PrimeGenerator.getPrimes(3);
    static boolean use_old = false;
    @Override
    public int hashCode () {
        if (_hashcode >= 0) return _hashcode;
        if (use_old) return _hashcode = (old_key_primes[0] * x1) % old_mod_primes[1] + (old_key_primes[1]*x2) % old_mod_primes[2];
        _hashcode = (key_primes[0] * x1 % mod_primes[1]) + (key_primes[1]*x2 % mod_primes[2]);
        int i = 1;
        for (Region1D r : getRegions()) {
            i++; i %= 100;
            _hashcode += (key_primes[i]*r.x1 % mod_primes[i+1]) + (key_primes[i]*r.x2 % mod_primes[i+1]);
        }
        return _hashcode;
    }

    @Override
    public RegionVector cut(int s, int e) {
        RegionVector rv = new RegionVector();
        for (Region1D r : regions) {
            if (r.getX2() < s || r.getX1() >= e) continue; // no overlap
            int rs = Math.max(s, r.getX1());
            int re = Math.min(e, r.getX2());
            if (rs >= re) continue;
            rv.addRegion(rs, re);
        }
        return rv;
    }

    /**
     * check_intersect returns at the first overlap of positive length, so no full intersection is
     * built.
     */
    public boolean isRVOverlapping(RegionVector avrv) {
        RegionVector rv = check_intersect(avrv, true);
        return rv.getNumRegions() > 0;
    }

    public RegionVector intersect(RegionVector avrv) {
        return check_intersect(avrv, false);
    }

    /**
     * Two-pointer sweep over both sorted lists: skip whichever current region ends before the
     * other begins, emit the shared part if it has positive length, then advance the one that ends
     * first (the argument's on a tie). Example: [0,10),[20,30) with [5,25) gives [5,10),[20,25).
     * Both inputs ascend, so the pieces come out in order and addRegion accepts them.
     */
    public RegionVector check_intersect(RegionVector avrv, boolean is_overlapping) {
        RegionVector rv = new RegionVector();
        if (getNumRegions() == 0 || avrv.getNumRegions() == 0) return rv;
        PeakableIterator<Region1D> rit1 =  new PeakableIterator<>(regions.iterator());
        PeakableIterator<Region1D> arit1 = new PeakableIterator<>(avrv.regions.iterator());
        while (rit1.hasNext() && arit1.hasNext()) {
            while (arit1.hasNext() && rit1.hasNext() && arit1.peak().getX2() < rit1.peak().getX1()) arit1.next();
            while (arit1.hasNext() && rit1.hasNext() && rit1.peak().getX2() < arit1.peak().getX1()) rit1.next();
            if (!rit1.hasNext() || !arit1.hasNext()) break;
            int x1 = Math.max(rit1.peak().getX1(), arit1.peak().getX1());
            int x2 = Math.min(rit1.peak().getX2(), arit1.peak().getX2());
            if (x1 < x2) {
                rv.addRegion(x1, x2);
                if (is_overlapping) return rv;
            }
            if (rit1.peak().getX2() < arit1.peak().getX2()) rit1.next();
            else arit1.next();
        }
        return rv;
    }
    /**
     * Flattens both vectors into events (position, is start, comes from rv2) sorted by position.
     * Example: [0,10) and [3,5) give 0 start, 3 start, 5 end, 10 end.
     */
    static Vector<Tuple3<Integer, Boolean, Boolean>> getInfos(RegionVector rv1, RegionVector rv2) {
        Vector<Tuple3<Integer, Boolean, Boolean>> infos = new Vector<>();
        for (int arg = 0; arg < 2; arg++) {
            RegionVector rv = arg == 0 ? rv1 : rv2;
            Boolean is_second = arg != 0;
            for (int t = 0; t < 2; t++) {
                Vector<Tuple3<Integer, Boolean, Boolean>> info = ObjectGetter.map(rv.getRegions(), t == 0 ? r -> Tuple3.create(r.getX1(), true, is_second) : r -> Tuple3.create(r.getX2(), false, is_second));
                infos.addAll(info);
            }
        }
        NumUtils.sort(infos, tinfo -> tinfo.get0() + (tinfo.get1() ? 0 : 0.5)); // write the x1 before an x2 for the same pos: a region ends and a new one starts there
        return infos;
    }
    /**
     * Takes local offsets s..e of the concatenated regions and maps them back to global pieces;
     * pos is the local offset of r's start. Example: [0,10),[20,25),[30,40) with 8..17 gives
     * [8,10),[20,25),[30,32), which is 9 positions. A region ending exactly at s still passes and
     * yields an empty [x2,x2) piece.
     */
    public RegionVector subRV(int s, int e) {
        Vector<Region1D> regions = getRegions();
        Vector<Region1D> subregions = new Vector<>();
        int pos = 0;
        for (Region1D r: regions) {
            if (pos >= e) break;
            if (pos + r.getLength() >= s) {
                int rs = r.getX1() + Math.max(0, s-pos);
                int re = r.getX1() + Math.min(r.getLength(), e-pos);
                subregions.add(new Region1D(rs, re));
            }
            pos += r.getLength();
        }
        return new RegionVector(subregions, true);
    }

    /**
     * Joins the substrings of full_str under each region, skipping empty regions; throws when the
     * span starts below 0 or ends past the string.
     */
    public String getCoveredString(String full_str) {
        getRegionPairs();
        if (getX1() < 0) throw new FRuntimeException("cannot extract sequence with region vector starting with negative coordinates (%s)", this);
        if (getX2() > full_str.length()) throw new FRuntimeException("string of length %d is too short for extraction of regionvector (last pos: %d) (%s)", full_str.length(), getX2(), this);
        StringBuffer sb = new StringBuffer();
        for (Region1D r: getRegions()) {
            if (r.getX1() >= r.getX2()) continue;
            sb.append(full_str.substring(r.getX1(), r.getX2()));
        }
        return sb.toString();
    }
    /**
     * Randomised check that subRV agrees with a plain substring of the covered string: five random
     * regions, separate or touching, are cut to the string and sliced 50 times each, and the first
     * mismatch throws.
     */
    static void testSUBRV () {
        int n = 0;
        for (int round = 0; round < 100; round++) {
            String str = StringUtils.generateRandomString(10000);
            for (int k = 0; k < 1000; k++) {
                int p = 0;
                Vector<Region1D> regions = new Vector<>();
                for (int i = 0; i < 5; i++) {
                    int s = p + (int) (Math.random() *500);
                    int e = s + (int) (Math.random()*500);
                    regions.add(new Region1D(s, e));
                    p = e;
                }
                RegionVector rv = new RegionVector(regions, true);
                rv = rv.cut(0, str.length());
                int l = rv.getCoveredLength();
                String sub_str = rv.getCoveredString(str);
                for (int j = 0; j < 50; j++) {
                    int s = (int) (Math.random() * (l * 0.5));
                    int e = s + (int) (Math.random()*(l-s));
                    String exp_str = sub_str.substring(s,e);
                    String found_str = rv.subRV(s,e).getCoveredString(str);
                    n++;
                    if (! exp_str.equals(found_str)) {
                        throw new FRuntimeException("error");
                    } else {
                        if (n % 1000 == 0) System.out.printf("test %d passed\n", n);
                    }
                }
            }
        }
    }
    /**
     * Sweeps the sorted start and end events of both vectors. act_pos is the start of the open own
     * piece (null outside an own region), act_b_pos the start of an open subtracted region, and
     * act_b_ppos the last end of a subtracted region. A piece is emitted when a subtracted region
     * starts, or when an own region ends outside a subtracted one. Example: [0,10) minus [3,5)
     * gives [0,3) and [5,10). Touching regions are merged first, since the sweep meets a start
     * before an end at the same position.
     */
    public RegionVector substract(RegionVector rv) {
        Vector<Tuple3<Integer, Boolean, Boolean>> info = getInfos(merge(this), merge(rv));
        Integer act_pos = null;
        Integer act_b_pos = null;
        Integer act_b_ppos = null;

        RegionVector rvx = new RegionVector();
        for (Tuple3<Integer, Boolean, Boolean> tp : info) {
            if (tp.get2()) { // substract
                if (! tp.get1()) { // end
                    // A subtracted region ended inside an open own piece, so the rest of that
                    // piece now starts here; in the [0,10) minus [3,5) trace act_pos becomes 5.
                    if (act_pos != null) act_pos = tp.get0();

                    act_b_ppos = tp.get0();
                    act_b_pos = null;
                } else { // start
                    // A subtracted region begins: the own piece up to here is emitted, starting no
                    // earlier than the last subtracted end; in the trace act_pos is 0, so [0,3) is
                    // written.
                    if (act_pos != null && act_pos < tp.get0()) {
                        int ppos = act_b_ppos == null ? act_pos : Math.max(act_pos, act_b_ppos);
                        if (ppos < tp.get0())
                            rvx.addRegion(ppos, tp.get0());
                    }
                    act_b_pos    = tp.get0();
                }
            } else {
                if (tp.get1()) { // start
                    act_pos = tp.get0();
                } else {
                    // An own end that is not past act_pos leaves no piece, as when a subtracted
                    // region ended at the same position.
                    if (act_pos == null || tp.get0() <= act_pos) {
                        act_pos = null;
                        continue;
                    }
                    // Emits only outside a subtracted region; in the trace [3,5) has ended and
                    // act_pos and act_b_ppos are both 5, so [5,10) is written.
                    if (act_b_pos == null) {
                        int ppos = act_b_ppos == null ? act_pos : Math.max(act_pos, act_b_ppos);
                        if (ppos < tp.get0())
                            rvx.addRegion(ppos, tp.get0());
                    }
                    act_pos = null;
                }
            }
        }
        return rvx;
    }


    public static RegionVector merge(RegionVector ... rvs) {
        return merge(new CollectionIterator(rvs));
    }
    public static RegionVector merge(Collection<RegionVector> col) {
        return merge(col.iterator());
    }
    /**
     * Union of all regions: they are sorted by Region1D's natural order, which the sweep needs to
     * be by start, then swept with one open region new_r that absorbs each region starting at or
     * before its end, so touching regions join. Example: [0,5),[3,8),[8,9),[10,12) gives
     * [0,9),[10,12). The extra pass with r null flushes the last open region. new_r is a fresh
     * Region1D, so widening it leaves the inputs unchanged.
     */
    public static RegionVector merge(Iterator<RegionVector> it) {
        Vector<Region1D> regions = new Vector<>();
        ObjectGetter.apply(it, rv -> regions.addAll(rv.getRegions()));
        RegionVector rv_new = new RegionVector();
        if (regions.size() == 0) return rv_new;
        Collections.sort(regions);
        Region1D new_r = null;
        for (int i = 0; i <= regions.size(); i++) {
            Region1D r = i == regions.size() ? null : regions.get(i);

            if (r == null || (new_r != null && new_r.getX2() < r.getX1())) {
                rv_new.addRegion(new_r);
                new_r = null;
            }
            if (r == null) continue;
            if (new_r == null) {
                new_r = new Region1D(r);
                continue;
            }

            new_r.setX2(Math.max(new_r.getX2(), r.getX2()));
        }
        return rv_new;
    }
    public int getCoveredLength() {
        if (regions.size() == 0) return 0;
        return NumUtils.sum(regions, r -> r.getLength());
    }

    /**
     * True when compareTo returns 0: same span, same region count and the same coordinates for
     * each region; index and attached objects are ignored.
     */
    @Override
    public boolean equals(Object other) {
        return 0 == compareTo(other);
    }
    /**
     * Mirrors compareTo step for step and adds the reason for the first difference; the two must
     * change together.
     */
    public Pair<Integer, String> compareToDetail (Object other) {
        int diff;
        if (other == null) return Pair.create(-1, "other is null");
        if (! (other instanceof RegionVector)) {
            return Pair.create(super.compareTo(other), "compared super");
        }
        RegionVector o_r = (RegionVector) other;
        if (0 != (diff = getX1() - o_r.getX1())) return Pair.create(diff, "x1 differs");
        if (0 != (diff = getX2() - o_r.getX2())) return Pair.create(diff, "x2 differs");

        if (0 != (diff = o_r.regions.size() - regions.size())) return Pair.create(diff, "num regions differ");
        for (int i = 0, l = regions.size(); i < l; i++) {
            Region1D r1 = regions.get(i);
            Region1D r2 = o_r.regions.get(i);

            if (0 != (diff = r1.getX1() - r2.getX1())) return Pair.create(diff, "region " + i + " differs on X1: " + r1 + " vs " + r2);
            if (0 != (diff = r1.getX2() - r2.getX2())) return Pair.create(diff, "region " + i + " differs on X2: " + r1 + " vs " + r2);
        }
        return Pair.create(0, "equals");
    }
    @Override
    public int compareTo(Object other) {
        if (other == null) return -1;
        if (! (other instanceof RegionVector)) {
            return super.compareTo(other);
        }
        RegionVector o_r = (RegionVector) other;
        int diff;
        if (0 != (diff = getX1() - o_r.getX1())) return diff;
        if (0 != (diff = getX2() - o_r.getX2())) return diff;

        if (0 != (diff = o_r.regions.size() - regions.size())) return diff;
        for (int i = 0, l = regions.size(); i < l; i++) {
            Region1D r1 = regions.get(i);
            Region1D r2 = o_r.regions.get(i);

            if (0 != (diff = r1.getX1() - r2.getX1())) return diff;
            if (0 != (diff = r1.getX2() - r2.getX2())) return diff;
        }
        return 0;
    }

    /**
     * Throws on an empty vector, since index -1 is out of range.
     */
    public Region1D getLastRegion() {
        return get(size()-1);
    }

    /**
     * Layout: the region count, then x1 and x2 for each region, all as ints; index and objects are
     * not written.
     */
    public void serialize(DataOutput dout) throws IOException {
        dout.writeInt(getNumRegions());
        for (Region1D r : getRegions()) {
            dout.writeInt(r.getX1());
            dout.writeInt(r.getX2());
        }
    }
    /**
     * Reads the serialize layout; version does not change what is read. Coordinates go through
     * addRegion, so out-of-order data throws.
     */
    public static RegionVector deserialize(DataInput din, int version) throws IOException {
        int nreg = din.readInt();
        RegionVector rv = new RegionVector();
        for (int i = 0; i < nreg; i++) {
            rv.addRegion(din.readInt(), din.readInt());
        }
        return rv;
    }

    /**
     * Random ascending regions below maxpos, each at least three long; drawing stops at the first
     * region that would be shorter, or once p reaches maxpos.
     */
    static RegionVector getRandom(int maxpos) {
        RegionVector rv = new RegionVector();
        int p = 0;
        while (p < maxpos) {
            int s = p + (int) (Math.random() * (maxpos-p));
            int e = s + (int) (Math.random() * (maxpos-s));
            if (e <= s+2) break;
            rv.addRegion(s,e);
            p = e;
        }
        return rv;
    }
    public Integer toLocalPosition(int pos, boolean is_reverse) {
        return toLocalPosition(pos, is_reverse, false);
    }
    /**
     * Maps a global position to its offset in the concatenation. The search yields the last region
     * starting at or before pos, or null if there is none. Forward, the offset is pos minus that
     * region's start; in reverse it counts back from the region's last position. Example with
     * [0,10),[20,25),[30,40): 22 gives 12 forward, and 32 gives 17 forward and 7 in reverse.
     */
    public Integer toLocalPosition(int pos, boolean is_reverse, boolean debug) {
        Pair<Boolean, Integer> p_ri = VectorUtils.binarySearch(regions, pos, (r, rpos) -> Integer.compare(r.getX1(), rpos));
        int ri = p_ri.getFirst() ? p_ri.getSecond() : p_ri.getSecond()-1;
        if (ri < 0) return null;

        Vector<Integer> local_starts = is_reverse ? getReverseLocalStarts() : getLocalStarts();
        Region1D r_found = regions.get(ri);
        int diff = is_reverse ? r_found.getX2() - pos - 1 : pos - r_found.getX1();
        if (debug) System.out.printf("%d in %s\np: %s idx: %s\nstarts: %s\nwithin: %s (%d)\ndiff: %d reverse: %s\n", pos, this, p_ri, ri, local_starts, r_found, pos, diff, is_reverse);
        return local_starts.get(is_reverse ? getNumRegions()-1-ri : ri) + diff;
    }

    /**
     * The local offsets may arrive in either order because reverse mapping flips them, so the
     * smaller global value becomes the cut start. Example in reverse over [0,10),[20,25),[30,40):
     * 0 and 7 map to 40 and 33, giving [33,40).
     */
    public RegionVector cutLocal(int ls1, int ls2, boolean is_reverse) {
        Integer gs1 = toGlobalPosition(ls1, is_reverse);
        Integer gs2 = toGlobalPosition(ls2, is_reverse);
        if (gs1 == null || gs2 == null) return null;
        return cut(Math.min(gs1, gs2), Math.max(gs1, gs2));
    }
    /**
     * Finds the last local start at or below pos and picks the matching region, counted from the
     * end when reversing. The offset is then added to that region's start, or subtracted from its
     * end in reverse. The total covered length is accepted and maps to the far end. Example: local
     * 12 forward lands in [20,25) at 22.
     */
    public Integer toGlobalPosition(int pos, boolean is_reverse) {
        if (pos < 0) return null;
        Vector<Integer> local_starts = is_reverse ? getReverseLocalStarts() : getLocalStarts();
        Pair<Boolean, Integer> p_ri = VectorUtils.binarySearch(local_starts, pos, (Comparator<Integer>) (r, rpos) -> Integer.compare(r, rpos));
        int ri = p_ri.getFirst() ? p_ri.getSecond() : p_ri.getSecond()-1;
        if (ri < 0) return null;

        int local_start = local_starts.get(ri);
        Region1D r_found = regions.get(is_reverse ? getNumRegions()-1-ri : ri);
        if (pos > local_start + r_found.getLength()) return null;
        int diff = pos - local_start;
        return is_reverse ? r_found.getX2() - diff : r_found.getX1() + diff;
    }
    /**
     * Runs testSUBRV, then checks that the simple text form round-trips with equal hash and
     * equality for random vectors. Each vector is passed to MapBuilder.update under its hash code,
     * and NumUtils.getNumInfo over the bucket sizes is printed every 10000 vectors and at the end.
     */
    public static void main (String[] args) {
        testSUBRV();
        int maxpos = 500;
        HashMap<Integer, HashSet<RegionVector>> mock = new HashMap<>();
        for (int i = 0; i < 100000; i++) {
            RegionVector rv = getRandom(maxpos);
            RegionVector rvx = parseSimpleRepresentation(rv.getSimpleRepresentation());
            if (rvx.hashCode() != rv.hashCode()) throw new RuntimeException("hashcode !=");
            if (!rvx.equals(rv)) throw new RuntimeException("noneq");
            MapBuilder.update(mock, rv.hashCode(), rv);
            if (i > 0 && i % 10000 == 0) System.out.printf("after %d: %s\n", i, NumUtils.getNumInfo(mock.values(), v -> v.size()));
        }
        System.out.printf("final: %s\n", NumUtils.getNumInfo(mock.values(), v -> v.size()));
    }
}
