/*
 * Wraps a DataTable together with the names of its entity-index, fold-change, p-value and two
 * condition-mean columns, and pulls per-entity numbers out of those columns. Every public value
 * getter delegates to getData. getData first resolves a set of entity ids, then scans the table
 * row by row and maps each kept entity id to the value in the requested column. The set of all
 * measured entities is computed on the first request and cached, so later changes to the table are
 * not reflected in it. getEntities sets a quick filter on the shared table and clears the filter
 * again before returning.
 */
package lmu.utils.experiment;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import lmu.utils.DataTable;
import lmu.utils.IteratorUtils;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.SetInfo;

/**
 * contains information to construct a diffreg-object from DataTables
 */
public class DiffRegDataTableConfig {
	public DataTable data;
	public String entity_idx_field;
	public String fc_field;
	public String pvalue_field;
	public String mean1_field;
	public String mean2_field;

	public Vector<String> rep1_fields;
	public Vector<String> rep2_fields;
	public Vector<String> fcrep_fields;

	public String entityType = "MappedEntity";
	public String mapping_src = "Mapping";
	
	public String name = null;

	/**
	 * Copy constructor that assigns references only, so the table and the three replicate vectors
	 * are shared with the source object rather than duplicated.
	 */
	public DiffRegDataTableConfig(DiffRegDataTableConfig drdt) {
		this.data = drdt.data;
		this.entity_idx_field = drdt.entity_idx_field;
		this.fc_field = drdt.fc_field;
		this.pvalue_field = drdt.pvalue_field;
		this.mean1_field = drdt.mean1_field;
		this.mean2_field = drdt.mean2_field;

		this.name = drdt.name;
		
		this.rep1_fields = drdt.rep1_fields;
		this.rep2_fields = drdt.rep2_fields;
		this.fcrep_fields = drdt.fcrep_fields;

		this.entityType = drdt.entityType;
		this.mapping_src = drdt.mapping_src;
	}

	/**
	 * Delegates to the six-argument constructor, so the replicate fields stay null while
	 * entityType and mapping_src keep their defaults.
	 */
	public DiffRegDataTableConfig(DataTable data, String entity_idx_field, String fc_field, String pvalue_field, String mean1_field, String mean2_field, String name) {
		this(data, entity_idx_field, fc_field, pvalue_field, mean1_field, mean2_field);
		this.name = name;
	}
	
	Logger log = LogConfig.getLogger();
	
	public DiffRegDataTableConfig(DataTable data, String entity_idx_field, String fc_field, String pvalue_field, String mean1_field, String mean2_field, String name, Vector<String> rep1, Vector<String> rep2, Vector<String> fcrep, String entityType, String mapping_src) {
		this(data, entity_idx_field, fc_field, pvalue_field, mean1_field, mean2_field, name);

		this.rep1_fields = rep1;
		this.rep2_fields = rep2;
		this.fcrep_fields = fcrep;
		this.entityType = entityType;
		this.mapping_src = mapping_src;
	}
	
	public DiffRegDataTableConfig(DataTable data, String entity_idx_field, String fc_field, String pvalue_field, String mean1_field, String mean2_field) {
		this.data = data;
		this.entity_idx_field = entity_idx_field;
		this.fc_field = fc_field;
		this.pvalue_field = pvalue_field;
		this.mean1_field = mean1_field;
		this.mean2_field = mean2_field;
	}

	public DiffRegDataTableConfig(DataTable data, String entity_idx_field, String fc_field, String pvalue_field, String mean1_field, String mean2_field, Vector<String> rep1, Vector<String> rep2, Vector<String> fcrep, String entityType, String mapping_src) {
		this(data, entity_idx_field, fc_field, pvalue_field, mean1_field, mean2_field);

		this.rep1_fields = rep1;
		this.rep2_fields = rep2;
		this.fcrep_fields = fcrep;
		this.entityType = entityType;
		this.mapping_src = mapping_src;
	}
	
	/**
	 * Cache for getAllMeasuredEntities; null means it has not been computed yet.
	 */
	HashSet<Integer> all_entities = null;
	
	/**
	 * Collects the distinct ids from the entity column (read with false), casting each cell to
	 * Integer, and caches the result; every later call returns that same set object.
	 */
	public HashSet<Integer> getAllMeasuredEntities() {
		if(all_entities != null) return all_entities;
		return all_entities = ObjectGetter.toSet(ObjectGetter.map(data.getColumn(entity_idx_field, false), o -> (Integer) o));
	}

	/**
	 * Applies the filter expression, reads the entity column with true (unlike the other reads
	 * here), sorts the ids ascending, then clears the filter so later reads see the whole table
	 * again.
	 */
	public Vector<Integer> getEntities(String filter) {
		data.quickFilter(filter, true);
		Vector<Integer> ret = ObjectGetter.map(data.getColumn(entity_idx_field, true), o -> (Integer) o);
		Collections.sort(ret);
		data.clearFilter();
		return ret;
	}

	/**
	 * True only when both mean column names are set and both appear in the table header.
	 */
	public boolean hasRawData() {
		return mean1_field != null && mean2_field != null &&
				data.header.checkForHeader(mean1_field) &&
				data.header.checkForHeader(mean2_field);
	}
	
	public boolean hasPval() {
		return pvalue_field != null && data.header.checkForHeader(pvalue_field);
	}
	
	public HashMap<Integer, Double> getPvalueData(Collection<Integer> entities, boolean invert) {
		return getData(entities.iterator(), invert, "p-value", pvalue_field);
	}

	public HashMap<Integer, Double> getFCData(Collection<Integer> entities, boolean invert) {
		return getData(entities.iterator(), invert, "foldchange", fc_field);
	}

	public HashMap<Integer, Double> getCond1MeanData(Collection<Integer> entities, boolean invert) {
		return getData(entities.iterator(), invert, "cond1 mean value", mean1_field);
	}
	public HashMap<Integer, Double> getCond2MeanData(Collection<Integer> entities, boolean invert) {
		return getData(entities.iterator(), invert, "cond2 mean value", mean2_field);
	}

	public HashMap<Integer, Double> getPvalueData(Iterator<Integer> entities, boolean invert) {
		return getData(entities, invert, "p-value", pvalue_field);
	}

	public HashMap<Integer, Double> getFCData(Iterator<Integer> entities, boolean invert) {
		return getData(entities, invert, "foldchange", fc_field);
	}

	public HashMap<Integer, Double> getCond1MeanData(Iterator<Integer> entities, boolean invert) {
		return getData(entities, invert, "cond1 mean value", mean1_field);
	}
	public HashMap<Integer, Double> getCond2MeanData(Iterator<Integer> entities, boolean invert) {
		return getData(entities, invert, "cond2 mean value", mean2_field);
	}
	
	/**
	 * Builds an entity-to-value map for one column and throws if that column name is null;
	 * datatype only labels the error message. A null iterator selects all measured entities, and
	 * invert replaces the selection with its complement, e.g. all {1,2,3} with entities {2} gives
	 * {1,3}. Requested ids that have no row are missing from the result, and if an id occurs in
	 * several rows the last row's value wins.
	 */
	HashMap<Integer, Double> getData(Iterator<Integer> entities, boolean invert, String datatype, String field) {
		if(field == null){
			throw new RuntimeException(datatype+" field is not specified on "+this);
		}
		Set<Integer> eset = (entities == null) ? getAllMeasuredEntities() : ObjectGetter.toSet(entities);
		
		if(invert) {
			eset = SetInfo.minus(getAllMeasuredEntities(), eset);
		}
		// The lambda below needs an effectively final variable, and eset may have been reassigned
		// by the invert step.
		Set<Integer> keptSet = eset; 
		Vector<Integer> Einds = ObjectGetter.map(data.getColumn(entity_idx_field, false), o -> (Integer) o);
		// Cells are converted to Double through NumUtils.convertNumber, so the value column may
		// hold other numeric types.
		Vector<Double> values = ObjectGetter.map(data.getColumn(field, false), o -> NumUtils.convertNumber(o, Double.class));
		HashMap<Integer, Double> ret = new HashMap<Integer, Double>();
		ObjectGetter.apply(IteratorUtils.getIntIterator(0, data.getSize()), i -> {
			if(keptSet.contains(Einds.get(i))) {
				ret.put(Einds.get(i), values.get(i));
			}
		});
		return ret; 
	}

	public void addSigFcAnalysis(double fccutoff) {
	}
}
