/*
 * Generates an HTML page that shows a DataTable as an interactive jQuery DataTables table, with
 * optional checkbox and numeric-range filters. create reads the paths of the jQuery script, the
 * DataTables script and its stylesheet from a config file and builds an instance. Its FileRefs
 * either copy those assets into the output directory or link to them under a prefix. write then
 * emits, in order, the head with asset links and a generated script, the filter inputs, and the
 * table rows, and closes the page. A random tableref ties markup and script together: it appears
 * in the table id, in the generated JavaScript names and in the filter input ids.
 */
package lmu.utils;

import java.io.File;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Vector;

import org.jdom.Element;

public class HtmlDataTable {
	FileRef jq_f, dt_f, css_f;
	DataTable dt;
	/**
	 * Refers to one asset file. When copy is true, the file is copied into the target directory
	 * and referenced by its bare name. Otherwise it is referenced as prefix, separator and name,
	 * and nothing is copied.
	 */
	static class FileRef
	{
		File f;
		String url;
		boolean copy,css;
		public FileRef(File f,boolean copy,String prefix,boolean css)
		{
			this.f=f;
			this.copy=copy;	
			this.css=css;
			// The url is needed only when linking; with prefix lib and file jquery.js it becomes
			// lib, the separator, then jquery.js.
			if (!copy) url=prefix+File.separator+f.getName();
		}
		void docopy(File tdir)
		{
			if (!copy) return;
			FileUtils.copy(f, new File(tdir,f.getName()));
		}
		String getRef()
		{
			if (copy) return f.getName();
			return url;
		}
		public String getLink()
		{
			// Stylesheets become a link tag and scripts a script tag, each pointing at getRef.
			if (css) return String.format("<link rel=\"stylesheet\" type=\"text/css\" href=\"%s\"/>", getRef());
			else return String.format("<script src=\"%s\"></script>",getRef());
		}
	}
	
	/**
	 * gen_link is passed as each FileRef's copy flag, so true copies the assets next to the page
	 * and ignores prefix, while false links into prefix.
	 */
	public HtmlDataTable(File jquery_js, File dt_js, File dt_css, String prefix, boolean gen_link)
	{
		jq_f=new FileRef(jquery_js,gen_link,prefix,false); 
		dt_f=new FileRef(dt_js,gen_link,prefix,false) ; 
		css_f=new FileRef(dt_css,gen_link,prefix,true);
	}
	public DataTable getTable()
	{
		return dt;
	}
	public HtmlDataTable setTable(DataTable table)
	{
		this.dt=table;
		return this;
	}
	
	/**
	 * Random per-instance id used as the table's HTML id, as the prefix of the generated names
	 * tableref+sa and tableref+tbl, and inside every filter input id, so two tables on one page
	 * keep separate names.
	 */
	String tableref=StringUtils.generateRandomString(20);
	/**
	 * Assets are copied even when writer is null, so a null writer only installs the files into
	 * tdir. Links come jQuery first, then the DataTables script and css, and the generated script
	 * follows them because it uses $ and DataTable.
	 */
	public void writeHead(PrintWriter writer,File tdir, boolean inclfullhead, boolean smallopenhead)
	{
		if (writer != null&&inclfullhead)
		{
			writer.printf("<html><head><meta charset=\"utf-8\">\n");
		}
		for (FileRef ff : ObjectGetter.toVector(jq_f,dt_f,css_f))
		{
			ff.docopy(tdir);
			if (writer == null) continue;
			writer.println(ff.getLink());
		}
		if (writer == null)return;
		writeScript(writer);
		if (smallopenhead)
		{
			writer.printf("</head><body>\n");
		}
	}
	/**
	 * Writes a standalone page named target_name in tdir_f; writeTable with fullhtml true closes
	 * the body and the writer.
	 */
	public void write(File tdir_f, String target_name)
	{
		PrintWriter writer = FileUtils.getWriter(tdir_f, target_name,new Object[]{});
		writeHead(writer,tdir_f,true,true);
		writeTable(writer,true);
	}
	/**
	 * 
	 * @param writer - to write the table
	 * @param fullhtml - true writes a full html file
	 */
	public void writeTable(PrintWriter writer, boolean fullhtml)
	{
		// Checkbox filters come first, each as its own small table; range filters follow side by
		// side in one row.
		for(FlagFilter ff: flagfilters)
		{
			ff.writeInput(writer);
		}
		writer.printf("<table><tr>");
		for(RangeFilter ff: rangefilters)
		{
			writer.printf("<td>");
			ff.writeInput(writer);
			writer.printf("</td>");
		}
		writer.printf("</tr></table>\n");
		_writeTable(writer);
		// With fullhtml false the writer stays open so the caller can append more to the page.
		if (fullhtml )
		{
			writer.printf("</body></html>\n");
			writer.close();
		}
	}
	/**
	 * Extra columns keyed by their header text; each writer fills one cell per row.
	 */
	HashMap<String, DetailWriter> detail_writers=new HashMap<>();
	public void addDetailWriter(String key, DetailWriter writer)
	{
		detail_writers.put(key, writer);
	}
	/**
	 * Counter shared by range and flag filters, so each filter of this table gets a distinct index
	 * in its input ids.
	 */
	int fidx=0;
	static class TableFilter
	{
		String tableref;
		public TableFilter(String tableref)
		{
			this.tableref=tableref;
		}
	}
	/**
	 * Numeric filter on one column, with an optional max box (upper) and min box (lower).
	 */
	static class RangeFilter extends TableFilter
	{
		int filter_idx;		
		String field;
		boolean upper,lower;
		public RangeFilter(String tableref)
		{
			super(tableref);
		}
		void writeInput(PrintWriter writer)
		{
			writer.printf("<table border=0 cellpadding=5>");
			
			writer.printf("<tr><th colspan=100> %s</th></tr>\n", field);
			
			if (upper)writer.printf("<tr><td>max:</td><td><input id='filt.%s%d.max' type='text' cols='5'></td></tr>\n", tableref,filter_idx);
			if (lower)writer.printf("<tr><td>min:</td><td><input id='filt.%s%d.min' type='text' cols='5'></td></tr>\n", tableref,filter_idx);
			writer.printf("</table>\n");
		}
		void writeFilter(PrintWriter writer)
		{
			// The column is located by header text at filter time. A non-numeric cell parses to
			// NaN and becomes 0, while an empty box parses to NaN and filters nothing. Example:
			// min 5 rejects a cell of 3 because 5 > 3.
			writer.printf("var val = parseFloat(data[%ssa('%s')])  || 0\n", tableref, field);
			if (lower) 
			{
				writer.printf("\nvar min=parseFloat($('input[id=\"filt.%s%d.min\"]').val());\n",tableref,filter_idx);
				writer.printf("if ( !isNaN( min ) && min > val) return false;\n");
			}
			if (upper) 
			{
				writer.printf("\nvar max=parseFloat($('input[id=\"filt.%s%d.max\"]').val());\n",tableref,filter_idx);
				writer.printf("if ( !isNaN( max ) && max < val) return false;\n");
			}
		}		
	}
	/**
	 * Filter on a column whose cells hold flag lists joined by splitter, with one include and one
	 * exclude checkbox per flag; the rel attribute carries the flag value.
	 */
	static class FlagFilter extends TableFilter
	{
		int filter_idx;
		String classname;
		int data_idx;
		Vector<String> flags;
		String header;
		String splitter;
		boolean positive,negative;
		public FlagFilter(String tableref)
		{
			super(tableref);
		}
		void writeInput(PrintWriter writer)
		{
			writer.printf("<table border=0 cellpadding=5>");
			
			writer.printf("<tr><th colspan=100> %s</th></tr>\n", classname);
			
			if (positive) 
			{
				writer.printf("<tr><td>include:</td><td>");
				for (int i=0; i<flags.size(); i++)
				{
					writer.printf("\n\t<label><input type='checkbox' id='filt%s%d.pos.%d' rel='%s'/>%s</label>\n", tableref,filter_idx,i,flags.get(i),flags.get(i));
				}
				writer.printf("</td></tr>");
			}
			if (negative)
			{
				writer.printf("<tr><td>exclude:</td><td>");
				for (int i=0; i<flags.size(); i++)
				{
					writer.printf("\n\t<label><input type='checkbox' id='filt%s%d.neg.%d' rel='%s'/>%s</label>\n", tableref,filter_idx,i,flags.get(i),flags.get(i));
				}
				writer.printf("</td></tr>");
			}
			writer.printf("</table>\n");

		}
		/**
		 * Declares a script variable holding the column index of header; it is emitted once per
		 * flag filter, before the search function.
		 */
		void writeGetIndex(PrintWriter writer)
		{
			writer.printf("var filt%s%d_idx = %ssa('%s');\n", tableref, filter_idx,tableref,header);
		}
		void writeFilter(PrintWriter writer)
		{
			// Every checked include flag must appear among the split cell values, and no checked
			// exclude flag may. For example, with splitter ',' and cell a,b, including a and c
			// rejects the row because c is missing.
			writer.printf("\nvar pt = $(document).find(\"input:checked[id*='filt%s%d.pos']\");\n", tableref,filter_idx);
			writer.printf("for(var pi = 0; pi < pt.length; pi++) \n");
			writer.printf("{ \n      var check = $(pt[pi]).attr('rel');\n       var sp = data[%ssa('%s')].split('%s');\n"
							+ "        if (sp.indexOf(check) < 0) return false; \n     }\n", tableref, header, splitter);

			writer.printf("\nvar pt = $(document).find(\"input:checked[id*='filt%s%d.neg']\");\n", tableref,filter_idx);
			writer.printf("for(var pi = 0; pi < pt.length; pi++) \n");
			writer.printf("{ \n      var check = $(pt[pi]).attr('rel');\n       var sp = data[%ssa('%s')].split('%s');\n"
							+ "        if (sp.indexOf(check) >= 0) return false; \n     }\n", tableref, header, splitter);
		}

	}
	Vector<FlagFilter> flagfilters=new Vector<>();
	Vector<RangeFilter> rangefilters=new Vector<>();
	/**
	 * fn must equal the column's header text as rendered, since the script finds the column by
	 * comparing header cell contents.
	 */
	public void addRangeFilter(String fn, boolean upper, boolean lower)
	{
		RangeFilter rf= new RangeFilter(tableref);
		rf.filter_idx=this.fidx++;
		rf.field=fn;
		rf.upper=upper;
		rf.lower=lower;
		rangefilters.add(rf);
		
	}
	/**
	 * flags lists the checkbox values; header names the column, which is matched by header text as
	 * for range filters.
	 */
	public void addFlagFilters(String classname, Vector<String> flags, String header, String splitter, boolean pos, boolean neg)
	{
		FlagFilter ff=new FlagFilter(tableref);
		ff.filter_idx=fidx++;
		ff.flags=flags;
		ff.classname=classname;
		ff.header=header;
		ff.splitter=splitter;
		ff.positive=pos;
		ff.negative=neg;		
		flagfilters.add(ff);
	}
	/**
	 * Requires dt to be set. Invisible headers are skipped in both the head and the rows; th ids
	 * keep the index from the full header list, so they can have gaps.
	 */
	void _writeTable(PrintWriter writer)
	{
		writer.printf("<table id='%s' class='display' cellspacing='0' width='100%%'>\n",tableref);
		writer.printf("<thead>\n\t<tr>");
		for (int h_idx=0; h_idx<dt.header.headers.size(); h_idx++)
		{
			DataHeader dh =dt.header.headers.get(h_idx); 
			if (!dh.visible) continue;
			writer.printf("\t\t<th id='dh_%d'>%s</th>\n", h_idx,escapeHtml(dh.name));
			}
		// Keys are copied once so that the detail header cells and each row's detail cells follow
		// the same HashMap iteration order.
		Vector<String> detailkeys= ObjectGetter.toVector(detail_writers.keySet());
		for (String key: detailkeys)
		{
			writer.printf("\t\t<th>%s</th>\n", key);
		}
		
		writer.printf("\n\t</tr>\n</thead>\n<tbody>");
		for (int data_idx=0; data_idx < dt.getSize(); data_idx++)
		{
			writer.printf("\t<tr>\n");
			ObjectGetter row=dt.getDataAt(data_idx);
			for (int h_idx=0; h_idx<dt.header.headers.size(); h_idx++)
			{
				DataHeader dh =dt.header.headers.get(h_idx); 
				if (!dh.visible) continue;

				writer.printf("\n\t\t<td>%s</td>\n", escapeHtml(dh.getFormatted(row)));
			}
			for (String key: detailkeys)
			{
				writer.printf("\n\t\t<td>");
				// The detail writer's output goes into the cell unescaped, so it may emit markup.
				detail_writers.get(key).writeDetail(writer, dt,row);
				writer.printf("\n</td>\n");
			}
			writer.printf("\t</tr>\n");
		}
		writer.printf("</tbody>\n</table>\n");
	}
	/**
	 * Replaces the five HTML-special characters with entities, so a<b becomes a&lt;b; null stays
	 * null, which printf then prints as null.
	 */
	private static String escapeHtml(Object o)
	{
		if (o == null) return null;
		String s = o.toString();
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * -1 disables paging, as setPageSize documents.
	 */
	int page_size=10;
	Vector<Integer> page_sizes=ObjectGetter.toVector(10,20,50,-1);
	final static String CONFIGFILE_NAME="htmltable.config";
	/**
	 * set the page size for the generated table
	 * @param page_size 10,20,... -1 switches off paging
	 */
	public void setPageSize(int page_size){ this.page_size=page_size;}
	
	/**
	 * Emits searchheader, which returns the index of the header cell whose innerHTML equals its
	 * argument, or -1. At document ready it initializes the table and redraws it on each keyup in
	 * any text input and each click on any checkbox of the page. It then pushes one search
	 * function that runs all flag filters, then all range filters, keeping a row unless one
	 * returns false.
	 */
	void writeScript(PrintWriter writer)
	{
		String tfn=tableref+"sa";
		String dt_var=tableref+"tbl";
		writer.printf("<script>"
				+ "      var "
				+ tfn
				+ "=function searchheader(a)  \n"
				+ "                   {   \n"
				+ "                       var elems=$(document).find('#"+tableref+" thead th');  \n"
				+ "                       for(var i=0; i<elems.length; i++) \n"
				+ "                       { if(a!=elems[i].innerHTML) continue; return i;}  \n"
				+ "                    return -1;};   "
				+ "\n$(document).ready( \n"
				+ "        function() \n"
				+ "            {       \n"
				+ "               var "+dt_var
				+" = $('#"+tableref+"').DataTable("
				+ "{'pageLength': "+page_size+"}); \n"
				+ "               $(document).find(\"input:text\").on('keyup', function(){"+dt_var+".draw();});"
				+ "                $(document).find(\"input:checkbox\").on('click', function(){"+dt_var+".draw();});"
				+ "              });"
				+ "\n");	
		for (FlagFilter ff: flagfilters)
		{
			ff.writeGetIndex(writer);
		}
		writer.printf("     $.fn.dataTable.ext.search.push(   "
				+ "                                                              "
				+ "   function( oSettings, data, iDataIndex )"
				+ "              {   ");
		for (FlagFilter ff: flagfilters)
		{
			ff.writeFilter(writer);
		}
		for (RangeFilter rf: rangefilters)
		{
			rf.writeFilter(writer);
		}
		writer.printf("     return true; \n}"
				+"              );  </script> ");
	}
	
	/**
	 * Config names looked up, in the order of the constructor's jQuery, script and stylesheet
	 * arguments.
	 */
	static String [] jfiles=new String[] {"jquery","jdatatable","datatable_css"};
	/**
	 * Name-to-file map from the config, loaded on the first create call and reused afterwards.
	 */
	static HashMap<String,File> n2f=null;
	public static HtmlDataTable create(DataTable dt, String prefix, boolean genlink)
	{
		// Each path element of the config adds its name attribute and the path read from it; a
		// missing config file surfaces as FRuntimeException.
		if (n2f==null)
		{
			File config_f = null;
			try {config_f=ConfigFileGetter.getConfigFile(CONFIGFILE_NAME);} catch (ConfigFileGetter.ConfigFileNotFound e) {}
			if (config_f == null)throw new FRuntimeException("cannot find config file (%s) for the javascript file pathes for interactive html tables",CONFIGFILE_NAME);
			Element root=XMLUtils.getResolvedRootElement(config_f);
			n2f=new HashMap<>();
			ObjectGetter.apply(XMLUtils.getChildren(root,"path"),(Element el)->n2f.put(XMLUtils.getAttrib(el,"name",null,true),XMLUtils.readPath(el)));
		}
		Vector<File> files=ObjectGetter.map(jfiles, (String s)-> n2f.get(s));
		// If any of the three names is absent from the config, creation is aborted.
		if (ObjectGetter.filter(files,(File f)->f==null).size() > 0) 
			throw new FRuntimeException("some path to"
					+ "javascript files missing"
				+ " (in config file ("+CONFIGFILE_NAME+")= for interactive html tables looked for: %s",ObjectGetter.toVector(jfiles));
		HtmlDataTable rv=new HtmlDataTable(files.get(0),files.get(1),files.get(2),prefix,genlink);
		return  dt==null? rv: rv.setTable(dt);
	}
	/**
	 * Builds an instance with no table; setTable must be called before writing, since the row
	 * writer reads dt.
	 */
	public static HtmlDataTable create(String prefix, boolean genlink)
	{
		return create((DataTable)null,prefix,genlink);
	}
	/**
	 * Writes the contents of one detail cell for a row, given the whole table as well.
	 */
	public static interface DetailWriter
	{
		public abstract void writeDetail(PrintWriter writer,DataTable dt, ObjectGetter row);
	}
	/**
	 * Reads the table from option i and writes test.html into directory o. genlink is true, so the
	 * assets are copied beside the page and the null prefix is never used.
	 */
	public static void main(String[] args)
	{
		SimpleOptionParser ip=new SimpleOptionParser("i","o");
		ip.setFile("i");
		ip.setDir("o");
		if (!OptionParser.parseParams(args, true, false, true, ip)) return;
		
		DataTable dt=DataTable.readFile(ip.getFile("i"));
		File out_f=new File(ip.getFile("o"),"test.html");
		HtmlDataTable hdt=HtmlDataTable.create(dt,null,true);
		hdt.write(out_f.getParentFile(), out_f.getName());
	}
}
