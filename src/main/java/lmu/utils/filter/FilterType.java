/*
 * Value kinds a VarFilter handles; each subclass passes one upward.
 */
package lmu.utils.filter;

public enum FilterType {
	INTEGER,DOUBLE,SELECTION,MULTISELECTION,STRING,BOOLEAN
}
