/*
 * Reads a workflow XML tree into transitions that own input and output places, links places to
 * each other by "transid.placeid" references, and builds a child Workflow for each transition that
 * holds a nested workflow element. The constructor does all linking; getIN then turns one level
 * into a graph image, once, and caches it together with nodemap. saveLayout and exportHtml walk
 * the same tree: saveLayout writes node positions back into the kept XML elements, and exportHtml
 * writes one HTML image map per level. Hours per owner are summed lazily by calcWorkInfo into two
 * maps that stay cached. getEditor shows one level in a Swing window whose menu saves or exports
 * from the root.
 */
package lmu.dv.graph;

import edu.uci.ics.jung.visualization.control.GraphMouseListener;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

import lmu.utils.ExceptionManager;
import lmu.utils.FRuntimeException;
import lmu.utils.FileUtils;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.MapBuilder;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.Pair;
import lmu.utils.SimpleOptionParser;
import lmu.utils.StringUtils;
import lmu.utils.XMLUtils;

import org.jdom.Element;

public class Workflow {
	/**
	 * Splits labels at newline characters; formatLabel and Trans.config join the pieces with <br>
	 * so that multi-line labels render as HTML lines.
	 */
	static FileUtils.StringSplitter SSP = FileUtils.getRecordSplitter("\\n");

	/**
	 * Holds the attributes shared by transitions and places, and keeps its source element so that
	 * saveLayout can write positions into the same tree that save later writes out.
	 */
	class N {
		String noderef = "";
		String href;
		String pref;
		String wref;
		File fref;
		int x, y;
		String label;
		String id;
		/**
		 * Each object takes the next value of its enclosing Workflow's NID counter, and getIN uses
		 * that value as the graph node key.
		 */
		int nid = NID++;
		
		Element e; //where to write back even after a change
		
		public N(Element e) {
			this.e = e;
			noderef = XMLUtils.getAttrib(e, "ref", null, false);
			// Integer.MIN_VALUE marks an absent coordinate: saveLayout skips it and config does
			// not copy it.
			x = XMLUtils.getIntAttrib(e, "x", Integer.MIN_VALUE);
			y = XMLUtils.getIntAttrib(e, "y", Integer.MIN_VALUE);
			id = XMLUtils.getAttrib(e, "id", null, false);
			label = XMLUtils.getAttrib(e, "label", null, false);
			fref = XMLUtils.readOptionalPath(e, null);
			href = XMLUtils.getAttrib(e, "href", null, false);
			wref = XMLUtils.getAttrib(e, "wref", null, false);
			pref = XMLUtils.getAttrib(e, "parentref", null, false);			
		}
		
		void saveLayout() {
			if (x == Integer.MIN_VALUE || y == Integer.MIN_VALUE) {
				return;
			}
			if (e == null) {
				throw new FRuntimeException("no element found!");
			}
			e.setAttribute("x", "" + x);
			e.setAttribute("y", "" + y);
		}
		
		/**
		 * The stored position is applied only when both coordinates are nonnegative; otherwise the
		 * node keeps whatever position it was created with.
		 */
		void config(Node<N> n) {
			if (x >= 0 && y >= 0) {
				n.x = x;
				n.y = y;
			}
			n.setHref(href);
		}
		
		public String getLabel() {
			return (label != null) ? label : id;
		}
	}
	
	/**
	 * Null means that the totals are not yet computed; calcWorkInfo creates both maps on its first
	 * call and returns early on every later call.
	 */
	HashMap<String, Double> owner2work = null;
	HashMap<String, Double> owner2workdone = null;
	
	/**
	 * Splits a leaf transition's hours evenly across its owners. For example, time 10, owners [a,
	 * b] and ready 40 give norm 0.5 and done 4.0, so each owner gets 5.0 work and 2.0 done. With
	 * no owners it returns before the division.
	 */
	void addWorkInfo(Trans t) {
		if (t.owners.size() == 0) {
			return;
		}
		double norm = 1.0/t.owners.size();
		double done = (t.ready/100.0)*t.time;
		ObjectGetter.apply(t.owners, owner -> MapBuilder.update(owner2work, owner, norm*t.time));
		ObjectGetter.apply(t.owners, owner -> MapBuilder.update(owner2workdone, owner, done*norm));
	}
	
	class Trans extends N {
		Workflow subw;
		Workflow containing_workflow;
		Vector<Input> inputs;
		Vector<Output> outputs;
		int time = 0;
		Vector<String> owners = new Vector<String>();
		double ready = 0;
		String subfile_prefix;
		
		/**
		 * When there is a sub-workflow, its totals replace both the owner text and ready. With
		 * work {a:6, b:2} and total 8, the text is "a: 75.00%,b: 25.00%". ready stays 100 when
		 * that total is 0. The green channel is 155 plus ready, so 0 gives 155 and 100 gives 255.
		 */
		@Override
		void config(Node<N> n) {
			super.config(n);
			n.shape = Node.NodeShape.BOX;
			// Defaults to the Vector's own text form, for example "[a, b]".
			String ownerinfo = "" + owners;
			if (subw != null) {
				subw.calcWorkInfo();
				double total = NumUtils.sum(subw.owner2work.values(), 0.0).doubleValue();
				double done = NumUtils.sum(subw.owner2workdone.values(), 0.0).doubleValue();
				ready = 100.0;
				if (total > 0) {
				 ownerinfo = StringUtils.join(",", ObjectGetter.toSortedVector(subw.owner2work.keySet(), true), 
						owner -> String.format("%s: %2.2f%%", owner, 100.0*subw.owner2work.get(owner)/total));				
				 ready = 100.0*(done/total);
				}
			}
			n.color = new Color(120,155+(int) ready,120);
 			n.label = String.format("<html><center>%s<br>%s<br>time: %s hours (done: %2.1f%%)</center></html>", 
					StringUtils.join("\n<br>\n", SSP.split(getLabel())), ownerinfo, time, ready);
			
			// This href, which points to the nested workflow's page, replaces the one that
			// super.config set.
			if (subfile_prefix != null) {
				n.setHref(subfile_prefix+".html");
				n.stroke = NetworkImage.STROKE_DASHED;
			}
		}
		
		/**
		 * The time attribute must end in "h"; for example "12h" gives 12. Otherwise the
		 * constructor throws, and a non-integer number makes parseInt throw. Owners are split at
		 * commas without trimming. Places are created with this transition as their owner, so they
		 * exist before resolveSubWorkflow looks them up.
		 */
		public Trans(Element e, Workflow containing_workflow) {
			super(e);
			this.containing_workflow = containing_workflow;
			String stime = XMLUtils.getAttrib(e, "time", null, false);
			if (stime != null) {
				if (!stime.endsWith("h")) {
					throw new FRuntimeException("expected time ending with h!");
				}
				time = Integer.parseInt(stime.substring(0, stime.length()-1).trim());
			}
			ready = XMLUtils.getDoubleAttrib(e, "ready", 0.0);
			String s_owners = XMLUtils.getAttrib(e, "owner", null, false);
			if (s_owners != null) {
				ObjectGetter.apply(s_owners.split(","), owner ->  owners.add(owner));
			}
			inputs = ObjectGetter.map(XMLUtils.getChildren(e, "input"), child -> new Input(this,child));
			outputs = ObjectGetter.map(XMLUtils.getChildren(e, "output"), child -> new Output(this,child));
		}
		
		/**
		 * Runs from the end of the Workflow constructor, after all places exist, because the
		 * nested constructor resolves parentref names against this transition's inputs and
		 * outputs. time becomes the sum of the nested transitions' times and overrides any time
		 * attribute.
		 */
		public void resolveSubWorkflow() {
			Element te = e.getChild("workflow");
			if (te == null) {
				return;
			}
			// The prefix ends in a dot. The href set in config and the file names in exportHtml
			// must both be built from it the same way, or the links miss their pages. Node numbers
			// restart in each workflow, so a nested prefix starts with its parent's.
			subfile_prefix = (containing_workflow.parent == null ? "" : containing_workflow.parent.subfile_prefix) + String.format("tn%05d.", nid);
			subw = new Workflow(te, this);
			time = NumUtils.sum(subw.transitions, (t) -> t.time, 0);
		}
	}
	
	/**
	 * Sub-workflows are totalled first and merged in. Only transitions without a sub-workflow add
	 * their own owners, so nested hours are counted once, at the deepest level.
	 */
	public void calcWorkInfo() {
		if (owner2work != null) {
			return;
		}
		
		 owner2work = new HashMap<String, Double>();
		owner2workdone = new HashMap<String, Double>();
		String name = (parent == null) ? "main" : parent.subfile_prefix;
		
		System.out.printf("work info calc for %s\n", name);
		for (Trans t : ObjectGetter.filter(transitions, tr -> tr.subw != null)) {
			t.subw.calcWorkInfo();
			System.out.printf("%s sub: %s : %s\n", name, t.getLabel(), t.subw.owner2work);
			// Both maps are always updated together, so skipping on an empty work map also skips
			// the matching done map.
			if (t.subw.owner2work.size() == 0) {
				continue;
			}
			
			ObjectGetter.apply(t.subw.owner2work.entrySet(), entry -> MapBuilder.update(owner2work, entry.getKey(), entry.getValue()));
			ObjectGetter.apply(t.subw.owner2workdone.entrySet(), entry -> MapBuilder.update(owner2workdone, entry.getKey(), entry.getValue()));
		}
		
		System.out.printf("after subnetworks %s : %s\n", name, owner2work);
		ObjectGetter.apply(ObjectGetter.filter(transitions, tr -> tr.subw == null), tr -> addWorkInfo(tr));
		System.out.printf("after adding transitions %s : %s\n", name, owner2work);
		
	}
	
	/**
	 * t is the owning transition; it is null for workflow-level inputs.
	 */
	class Place extends N {

		Trans t;
		
		Place(Trans t, Element e) {
			super(e);
			this.t = t;
		}
		
		 @Override
		public void config(Node<N> n) {
			super.config(n);			
			if (href == null) {
				return;
			}
			if (href.indexOf("://") > 0) {
				n.setColor(Color.GREEN.brighter());
				return;
			}
			File absref = new File(href);
			File fref = absref.exists() ? absref :  new File(getRoot().getOutDir(), href);
			Color base = fref.exists() ? Color.GREEN.brighter() : Color.RED.brighter();
			Color pastel = new Color(
				    Math.min(base.getRed() + 100, 255),
				    Math.min(base.getGreen() + 100, 255),
				    Math.min(base.getBlue() + 100, 255)
			);
			n.setColor(pastel);			
		}
		
		/**
		 * Afterwards both places share one label and one href, and each prefers this place's
		 * value. For example, a null own label and the other's "data" give "data" on both.
		 */
		public void connect(Place other) {
		
			String label = (this.label != null) ? this.label : other.label;
			String href = (this.href != null) ? this.href : other.href;
			this.href = href;
			other.href = href;
			this.label = label;
			other.label = label;
		}
	}
	
	class Input extends Place {
		/**
		 * Set only by connect with a non-null place; getIN draws an edge from this referenced node
		 * instead of giving the input its own node.
		 */
		Place ref = null;
		Input parent_ref = null;
		Input child_ref = null;
		
		public Input(Trans t, Element e) {
			super(t, e);
		}
		
		@Override
		public void config(Node<N> n) {
			super.config(n);
		}

		/**
		 * getOutput returns null when an input has no ref attribute, so such inputs stay unlinked.
		 */
		@Override
		public void connect(Place ref) {
			if (ref == null) {
				return;
			}
			this.ref = ref;
			super.connect(ref);
		}
		
		/**
		 * The parent's label is used only when this input has no label of its own.
		 */
		@Override
		public String getLabel() {
			if (parent_ref == null) {
				return super.getLabel();
			}
			System.out.printf("input with parent ref: %s.%s  own label: %s parent label: %s\n", t == null ? "no trans" : t.id, id, super.getLabel(), parent_ref.getLabel());
			return parent_ref != null && super.getLabel() == null ? parent_ref.getLabel() : super.getLabel();
		}
	}
	class Output extends Place {
		Output parent_ref = null;
		Output child_ref = null;
		
		public Output(Trans t, Element e) {
			super(t, e);
		}
		
		@Override
		public String getLabel() {
			return parent_ref != null && super.getLabel() == null ? parent_ref.getLabel() : super.getLabel();
		}
	}

	Vector<Trans> transitions = new Vector<>();
	Vector<Input> inputs = new Vector<Input>();
	
	File f;
	Trans parent;
	
	Element e;
	
	/**
	 * outdir and f are set only after the whole tree, sub-workflows included, has been built.
	 */
	public Workflow(File f, File outdir) {
		this(XMLUtils.getRootElement(f), null);
		this.outdir = outdir;
		this.f = f;
	}
	
	public Input getInput(String ref) {
		return (Input) getPlace(ref, true);
	}
	
	public Output getOutput(String ref) {
		return (Output) getPlace(ref, false);
	}
	
	/**
	 * A reference must split at dots into exactly two parts, so ids that contain a dot cannot be
	 * referenced. An unknown transition or place throws, and a null reference returns null.
	 */
	Place getPlace(String ref, boolean input) {
		if (ref == null) {
			return null;
		}
		String[] sp = ref.split("\\.");
		if (sp.length != 2) {
			throw new FRuntimeException("invalid reference: %s expected: transid.placeid" , ref);
		}
		Trans reft = ObjectGetter.filterOne(transitions, trans -> (trans.id != null && trans.id.equals(sp[0])));
		if (reft == null){
			throw new FRuntimeException("invalid reference: %s cannot find transition id: %s got: %s" , ref, sp[0], ObjectGetter.map(transitions, t -> t.id));			
		}
		return getPlace(reft, input, sp[1]);
	}
	
	Place getPlace(Trans reft, boolean input, String placename) {
		Place p = ObjectGetter.filterOne(input ? reft.inputs : reft.outputs, 
				    place -> (place.id != null && place.id.equals(placename)));
		if (p == null) {
			throw new FRuntimeException("cannot find place %s in transition: %s" , placename, reft.id);
		}
		return p;
	}

	Logger log = LogConfig.getLogger(); 

	/**
	 * Workflow inputs are built and tied to the parent transition before any transitions exist.
	 * All transitions are then created before any linking, so an input may reference an output of
	 * a later transition. Sub-workflows are resolved last.
	 */
	public Workflow(Element e, Trans parent) {
		this.e = e;
		this.parent = parent;
		inputs = ObjectGetter.map(XMLUtils.getChildren(e, "input"), (child) -> new Input(null, child));
		
		if (parent != null) {
			//copy input references from parent
			for (Input ip : ObjectGetter.filter(inputs, input -> input.pref != null)) {
				ip.parent_ref = (Input) getPlace(parent, true, ip.pref);           
				ip.parent_ref.child_ref = ip;	
				ip.connect(ip.parent_ref);
				log.info("workflow input: %s ref: %s set input to %s label: %s", ip.id, ip.pref, ip.parent_ref.id, ip.getLabel());
			}
		}
		transitions = ObjectGetter.map(XMLUtils.getChildren(e, "trans"), child -> new Trans(child, this));
		for (Trans t : transitions) {
			// noderef must name an output of a transition in this same workflow, because getOutput
			// searches only this level's transitions.
			ObjectGetter.apply(t.inputs, input -> input.connect(getOutput(input.noderef)));			
			for (Input ip : ObjectGetter.filter(t.inputs, input -> input.wref != null)) {
				Input winput = ObjectGetter.filterOne(inputs, candidate -> (candidate.id != null && candidate.id.equals(ip.wref)));
				if (winput == null) {
					throw new FRuntimeException("error at referencing workflow input: >%s< no such input defined", ip.wref);
				}
				log.info("trans: %s set workflow input to %s label: %s", t.id, ip.id, ip.getLabel());
				ip.connect(winput);
			}
			// parentref is ignored at the top level, where there is no parent transition.
			if (parent == null) { //we don't override top level references
				continue;
			}
			for (Input ip : ObjectGetter.filter(t.inputs, input -> input.pref != null)) {
				ip.parent_ref = (Input) getPlace(parent, true, ip.pref);           
				ip.parent_ref.child_ref = ip;
			}
			for (Output op : ObjectGetter.filter(t.outputs, output -> output.pref != null)) {
				op.parent_ref = (Output) getPlace(parent, false, op.pref);           
				op.parent_ref.child_ref = op;
			}
		}
		ObjectGetter.apply(transitions, tr -> tr.resolveSubWorkflow());		
	}
	
	public void write(File f) {
		XMLUtils.writeXML(e, f);
	}
	
	public void save() {
		if (f == null) {
			throw new FRuntimeException("no file to save!");
		}
		write(f);
	}
		
	int NID = 0;
	int nodeid;
	int fontsize = 24;
	NetworkImage im;
	/**
	 * Filled only by getIN; until then it is empty and saveLayout returns at once.
	 */
	HashMap<N,Node<N>> nodemap = new HashMap<>();
	
	File outdir = null;
	
	/**
	 * Walks up through the parent transitions until it finds a level with outdir set, which in
	 * practice is the root.
	 */
	File getOutDir() {
		if (outdir != null) {
			return outdir;
		}
		if (parent != null) {
			return parent.containing_workflow.getOutDir();
		}
		throw new FRuntimeException("no outdir specificated!");
	}
	
	public Workflow getRoot() {
		if (parent == null)  { 
			return this;
		} else {
			return parent.containing_workflow.getRoot();
		}
	}
	
	/**
	 * Writes this level's page, named after the root or the parent's prefix, and then recurses
	 * into each sub-workflow. Only the root page lists the work per owner. getIN builds the graph
	 * if it is not yet built. The root's outdir must be set.
	 */
	public void exportHtml() {
		String pngname = parent == null ? "main.png" : parent.subfile_prefix+"png";
		File rod = getRoot().outdir;
		File od = new File(rod.getAbsolutePath());
		File png = new File(od, pngname);
		String htmlname = parent == null ? "index.html" : parent.subfile_prefix+".html";
		System.out.printf("write: %s and %s maxx: %d maxy: %d\n", pngname, htmlname, NumUtils.max(nodemap.keySet(), (n)  -> n.x), NumUtils.max(nodemap.keySet(), (n)  -> n.y));
		PrintWriter pw = FileUtils.getWriter(new File(od, htmlname));
		try {
			if (parent == null) {
				pw.printf("<h2>Work infos</h2><ul>\n");
				calcWorkInfo();
				for (String s : ObjectGetter.toSortedVector(owner2work.keySet(), true)) {
					pw.printf("<li><b>%s</b> work: %2.2f h , done: %2.2f (%2.2f%%)</li>\n", s, owner2work.get(s), owner2workdone.get(s), 100*owner2workdone.get(s)/owner2work.get(s));
				}
			}
			
			pw.println(getIN().getHtmlImageMap(od, png, 7));
		} finally {
			pw.close();
		}
		ObjectGetter.filter_and_apply(transitions, tr -> tr.subw != null, tr -> tr.subw.exportHtml());
	}
	
	/**
	 * Shifts every position so that the smallest x and y become 100. For example, x values 250 and
	 * 400 give minx 150, which stores 100 and 250. Only the root calls save, because nested
	 * workflow elements live inside the root's tree.
	 */
	void saveLayout() {
		if (nodemap == null || nodemap.size() == 0) {
			return;
		}
		int minx = NumUtils.min(nodemap.values(), (n) -> (Integer) im.getLayoutPosition(n).getFirst()) - 100;
		int miny = NumUtils.min(nodemap.values(), (n) -> (Integer) im.getLayoutPosition(n).getSecond()) - 100;
		ObjectGetter.apply(nodemap.values(), n -> {
			N src = n.getObject();
			Pair<Integer, Integer> xy = im.getLayoutPosition(n);
			src.x = xy.getFirst() - minx;
			src.y = xy.getSecond() - miny;
			src.saveLayout();
		});
		ObjectGetter.filter_and_apply(transitions, tr -> tr.subw != null, tr -> tr.subw.saveLayout());
		if (parent != null) {
			return;
		}
		save();
	}
	
	public static String formatLabel(String label) {
		return String.format("<html><center>%s</center></html>", StringUtils.join("\n<br>\n", SSP.split(label)));
	}
	
	/**
	 * Built once and cached. The second loop over transitions adds the edges from referenced
	 * outputs, because an output of a later transition has no node until the first loop has
	 * finished.
	 */
	public NetworkImage getIN() {
		if (im != null) {
			return im;
		}
		im = NetworkImage.newImage();
		im.FONT_SIZE = fontsize;
		System.out.printf("font size: %d\n", im.FONT_SIZE);
		Vector<Edge> edges = new Vector<Edge>();
		for (Input ip : inputs) {
			Node<N> in = new Node<>("" + ip.nid, formatLabel(ip.getLabel()), ip);
			ip.config(in);
			nodemap.put(ip, in); 
		}
		for (Trans t : transitions) {
			// Trans.config replaces this label with its HTML summary.
			Node<N> n = new Node<>("" + t.nid, t.getLabel(), t);
			t.config(n);
			nodemap.put(t, n); 
			for (Input ip : ObjectGetter.filter(t.inputs, (tr) -> (tr.ref == null))) {
				Node<N> in = new Node<>("" + ip.nid, formatLabel(ip.getLabel()), ip);
				ip.config(in);
				nodemap.put(ip, in); 
				edges.add(new Edge(in, n, null, false));
			}
			for (Output op : t.outputs) {
				Node<N> on = new Node<>("" + op.nid, formatLabel(op.getLabel()), op);
				op.config(on);
				nodemap.put(op, on); 
				edges.add(new Edge(n, on, null, false));
			}
		}
		for (Trans t: transitions) {
			Node<N> n = nodemap.get(t);
			for (Input ip : ObjectGetter.filter(t.inputs, (tr) -> (tr.ref != null))) {
				Node<N> on = nodemap.get(ip.ref);
				edges.add(new Edge(on, n, null, false));
			} 				
		}		
		ObjectGetter.apply(nodemap.values(), (n) -> im.addNode(n));
		ObjectGetter.apply(edges, (e) -> im.addEdge(e));
		im.layout();
		return im; 
	}
	
	JFrame editor;
	
	/**
	 * Reuses the frame on later calls. Only the root window exits the program when closed.
	 * Double-clicking a transition opens its sub-workflow window, which hides when closed. Both
	 * menu actions work on the root whichever window they are used from, and only export catches
	 * its errors.
	 */
	public JFrame getEditor(boolean root) {
		if (editor != null) {
			editor.setVisible(true);
			editor.requestFocus();
			editor.toFront();
			return editor;
		}
		getIN();
		JFrame frame = new JFrame();
		if (parent == null) {
			frame.setTitle("main workflow");
		} else {
			frame.setTitle("workflow of transition: "+parent.getLabel());
		}
		frame.setDefaultCloseOperation(root ? JFrame.EXIT_ON_CLOSE : JFrame.HIDE_ON_CLOSE);
		NetworkImage.GraphEditor ge = im.getGEditor(null, null, false);
		JMenuItem saveLayout = new JMenuItem("save layout");
		saveLayout.addActionListener((e) -> { 
			getRoot().saveLayout(); 
			JOptionPane.showMessageDialog(null, "layout was saved to "+getRoot().f.getAbsolutePath());
		});
		JMenuItem export = new JMenuItem("export");
		export.addActionListener((e) -> { 
			try {
				getRoot().saveLayout(); 
				getRoot().exportHtml(); 
				JOptionPane.showMessageDialog(null, "exported html(s) to "+getRoot().outdir.getAbsolutePath());
			} catch (Exception ex) {
				JOptionPane.showMessageDialog(null, ExceptionManager.getStackTrace(ex), "error at exporting", JOptionPane.WARNING_MESSAGE);				
			}
		});
		im.vv.addGraphMouseListener(new GraphMouseListener() {
			@Override
			public void graphClicked(Object v, MouseEvent me) {
				if (!(v instanceof Node)) {
					return;
				}
				if (me.getClickCount() != 2) {
					return;
				}
				Node<N> n = (Node) v;
				N p = n.getObject();
				if (!(p instanceof Trans)) {
					return;
				}
				Trans t = (Trans) p;
				if (t.subw == null) {
					return;
				}
				t.subw.getEditor(false);
			}

			@Override
			public void graphPressed(Object v, MouseEvent me) {
			}

			@Override
			public void graphReleased(Object v, MouseEvent me) {
			}});
		ge.addControl(saveLayout);
		ge.addControl(export);
		frame.setContentPane(ge);
		frame.pack();
		frame.setVisible(true);
		editor = frame;
		return frame;
	}
	 
	/**
	 * -i names the workflow XML file and -od the output directory. The program stops if parsing
	 * the options fails.
	 */
	public static void main(String[] args) {
		SimpleOptionParser cmd = new SimpleOptionParser("i","od");
		cmd.setFile("i");
		cmd.setDir("od");
		if (!OptionParser.parseParams(args, true, false, true, true, cmd)) {
			return;
		}
		Workflow w = new Workflow(cmd.getFile("i"), cmd.getFile("od"));
		w.getEditor(true);			
	}
}
