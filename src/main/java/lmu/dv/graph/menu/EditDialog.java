/*
 * Builds ZK windows for editing selected graph nodes or edges on a D3GraphCanvas, or for creating
 * one new node or edge. Each public dialog method builds one Row per element, plus an ordered map
 * of column headers and widths, and passes both to editDialog. editDialog assembles a Grid under a
 * random id and wires Ok/Enter to processNodeDialog or processEdgeDialog, chosen by the
 * GraphObjects type. Those methods read the cells back by fixed column index, write the values
 * into node or edge objects, hand them to the canvas and detach the window. A null newobj means
 * edit mode, and a non-null one means creation, so the order in which cells are appended must
 * match the indices used when reading them back.
 */
package lmu.dv.graph.menu;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;

import lmu.dv.graph.BackgroundImage;
import lmu.dv.graph.Edge;
import lmu.dv.graph.GraphObjects;
import lmu.dv.graph.MetaNode;
import lmu.dv.graph.Node;
import lmu.dv.js.D3GraphCanvas;
import lmu.utils.Pair;
import lmu.utils.StringUtils;

import org.jdom.Element;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zul.Button;
import org.zkoss.zul.Checkbox;
import org.zkoss.zul.Column;
import org.zkoss.zul.Columns;
import org.zkoss.zul.Grid;
import org.zkoss.zul.Hbox;
import org.zkoss.zul.Label;
import org.zkoss.zul.ListModelList;
import org.zkoss.zul.Row;
import org.zkoss.zul.Rows;
import org.zkoss.zul.Selectbox;
import org.zkoss.zul.Textbox;
import org.zkoss.zul.Vbox;
import org.zkoss.zul.Window;

public class EditDialog extends Window {

	/**
	 * Shared grid width for every dialog built by editDialog.
	 */
	static String editDialogWidth = "900px";
	private D3GraphCanvas canvas;

	/**
	 * Generic dialog window
	 * 
	 * @param labelText
	 *            title of Window
	 */
	public EditDialog(D3GraphCanvas canvas, String labelText) {

		this.canvas = canvas;

		setBorder(true);
		setClosable(true);
		setFocus(true);
		setTitle(labelText);
		// Centres the window both horizontally and vertically.
		setPosition("center" + "," + "center");

	}

	/**
	 * Edit any panels selected (highlighted) nodes (or edges) w/ a
	 * Hbox/Grid/Vbox
	 * 
	 * First, get the uids and load into hboxes for each node, then call
	 * editDialog() for composing them in a vbox. Then return back to action
	 * listener for buttons which get listened to.
	 */
	@SuppressWarnings("unchecked")
	public void editNodeDialog() {

		// Background-image choices: a leading "" means none, followed by one index string per meta
		// node. With two meta nodes the list is "", "0", "1". processNodeDialog turns "" back into
		// -1.
		ArrayList<String> numbers = new ArrayList<String>();
		int idx = 0;
		numbers.add("");
		for (MetaNode b : canvas.getJSNetworkImage().metaNodes) {
			numbers.add("" + idx++);
		}

		// LinkedHashMap keeps insertion order, so headers line up with the cells appended below:
		// UID 0, Id 1, Label 2, Shape 3, x 4, y 5, Color 6, BgImage 7. processNodeDialog reads
		// exactly these indices.
		LinkedHashMap<String, String> cw = new LinkedHashMap<String, String>();

		cw.put("UID", "30px");
		cw.put("Id", "140px");
		cw.put("Label", "140px");
		cw.put("Shape", "170px");
		cw.put("x", "50px");
		cw.put("y", "50px");
		cw.put("Color", "80px");
		cw.put("BgImage", "50px");

		Vector<Row> rows = new Vector<Row>();

		// One row per selected node uid. The map value is the Pair that supplies the x and y shown
		// further down.
		for (int uid : canvas.getSelectedNodes().keySet()) {

			Node<String> node = (Node<String>) canvas.getJSNetworkImage().getNode(uid);

			Row r = new Row();

			r.appendChild(new Label(uid + "")); 								// uid
			r.appendChild(new Label(canvas.getJSNetworkImage().getNode(uid).getId())); // id
			r.appendChild(new Textbox(node.getLabel())); 						// label

			Selectbox sbox = new Selectbox();
			ListModelList<Node.NodeShape> lm1 = new ListModelList<Node.NodeShape>(Node.NodeShape.values());
			// Preselects the node's current shape among all NodeShape constants.
			lm1.addSelection(lm1.get(lm1.indexOf(node.getShape())));
			sbox.setModel(lm1);

			r.appendChild(sbox);							// shape

			// The x and y fields come from the selection Pair, not from node.x and node.y.
			Pair mp = canvas.getSelectedNodes().get(uid);

			r.appendChild(new Textbox(mp.first + ""));						// x
			r.appendChild(new Textbox(mp.second + ""));						// y
			// Formats the colour as #rrggbb, so red 255, green 0, blue 128 gives "#ff0080".
			// processNodeDialog later drops the leading '#'.
			r.appendChild(new Textbox(String.format("#%02x%02x%02x", node.getColor().getRed(),
					node.getColor().getGreen(), node.getColor().getBlue())));	// color

			// add bgfixed
			Selectbox bgs = new Selectbox();
			ListModelList<String> lm = new ListModelList<String>(numbers);
			// Preselects only when bgfixed is 0 or more, matching the string "" + bgfixed in the
			// list. Otherwise nothing is selected, and processNodeDialog reads that as no image
			// (-1).
			if (node.getBgfixed() > -1) {
				lm.addSelection(lm.get(lm.indexOf("" + node.getBgfixed())));
			}
			bgs.setModel(lm);
			r.appendChild(bgs);									// bg image

			rows.add(r);
		}

		this.editDialog(cw, rows, GraphObjects.NODE, null);
	}

	@SuppressWarnings("unchecked")
	public void editEdgeDialog() {

		// Column order is UID 0, Label 1, From 2, To 3, Color 4, ArrowColor 5, bold 6, dir 7, rev
		// 8, inhibit 9. processEdgeDialog depends on these positions.
		LinkedHashMap<String, String> cw = new LinkedHashMap<String, String>();
		cw.put("UID", "40px");
		cw.put("Label", "150px");
		cw.put("From", "160px");
		cw.put("To", "160px");
		cw.put("Color", "80px");
		cw.put("ArrowColor", "80px");
		cw.put("bold", "50px");
		cw.put("dir", "50px");
		cw.put("rev", "50px");
		cw.put("inhibit", "50px");

		Vector<Row> rows = new Vector<Row>();

		for (int uid : canvas.getSelectedEdges()) {

			Edge<String, String> edge = (Edge<String, String>) canvas.getJSNetworkImage().getEdge(uid);

			Row r = new Row();

			r.appendChild(new Label(uid + ""));
			r.appendChild(new Textbox(edge.getLabel()));

			Selectbox nfrom = new Selectbox();

			// Endpoint choices are node labels, the keys of the label map. processEdgeDialog maps
			// the chosen label back to a node through the same map.
			ListModelList<String> lm1 = new ListModelList<String>(canvas.getJSNetworkImage().getNodeLabelMap().keySet());
			lm1.addSelection(lm1.get(lm1.indexOf(edge.from.getLabel())));

			nfrom.setModel(lm1);
			r.appendChild(nfrom); 								// from node

			Selectbox nto = new Selectbox();
			ListModelList<String> lm12 = new ListModelList<String>(canvas.getJSNetworkImage().getNodeLabelMap().keySet());
			lm12.addSelection(lm12.get(lm12.indexOf(edge.to.getLabel())));
			nto.setModel(lm12);

			r.appendChild(nto); 									// to node selectable list

			r.appendChild(new Textbox(String.format("#%02x%02x%02x", edge.getColor().getRed(),
					edge.getColor().getGreen(), edge.getColor().getBlue())));	// color

			r.appendChild(new Textbox(String.format("#%02x%02x%02x", edge.getArrowColor().getRed(),
					edge.getArrowColor().getGreen(), edge.getArrowColor().getBlue())));						// arrow color

			Checkbox bc = new Checkbox();
			bc.setChecked(edge.bold);
			r.appendChild(bc);										// bold checkbox

			Checkbox dc = new Checkbox();
			// The "dir" box shows the inverse of undirected, and processEdgeDialog inverts it
			// back.
			dc.setChecked(!edge.undirected);
			r.appendChild(dc);										// directed check box

			Checkbox rc = new Checkbox();
			rc.setChecked(edge.reverse_true);
			r.appendChild(rc);										// reverse

			Checkbox ic = new Checkbox();
			ic.setChecked(edge.isInhibit());
			r.appendChild(ic);										// inhibit

			rows.add(r);
		}

		this.editDialog(cw, rows, GraphObjects.EDGE, null);
	}

	@SuppressWarnings("unchecked")
	public void newEdgeDialog() {

		LinkedHashMap<String, String> cw = new LinkedHashMap<String, String>();
		cw.put("UID", "40px");
		cw.put("Label", "150px");
		cw.put("From", "160px");
		cw.put("To", "160px");
		cw.put("Color", "80px");
		cw.put("ArrowColor", "80px");
		cw.put("bold", "50px");
		cw.put("dir", "50px");
		cw.put("rev", "50px");
		cw.put("inhibit", "50px");

		Vector<Row> rows = new Vector<Row>();

		// Both endpoints default to the first node in the label map. If the graph has no nodes,
		// toArray()[0] throws ArrayIndexOutOfBoundsException before any dialog is built.
		Node<String> f = (Node<String>) canvas.getJSNetworkImage().getNodeLabelMap().values().toArray()[0];
		Node<String> t = f; // default selection if none for new edge

		// A fresh "edge" JDOM element backs the new edge.
		Element e = new Element("edge");

		Edge<String, String> edge = new Edge(f, t, e);
		edge.setLabel("new edge");

		Row r = new Row();

		// Shows maxEdgeUID() as the UID. In creation mode processEdgeDialog parses it but never
		// uses it to look an edge up.
		r.appendChild(new Label(canvas.getJSNetworkImage().maxEdgeUID() + ""));
		r.appendChild(new Textbox(edge.getLabel()));

		Selectbox nfrom = new Selectbox();

		ListModelList<String> lm1 = new ListModelList<String>(canvas.getJSNetworkImage().getNodeLabelMap().keySet());
		lm1.addSelection(lm1.get(lm1.indexOf(edge.from.getLabel())));

		nfrom.setModel(lm1);
		r.appendChild(nfrom); 								// from node

		Selectbox nto = new Selectbox();
		ListModelList<String> lm12 = new ListModelList<String>(canvas.getJSNetworkImage().getNodeLabelMap().keySet());
		lm12.addSelection(lm12.get(lm12.indexOf(edge.to.getLabel())));
		nto.setModel(lm12);

		r.appendChild(nto); 									// to node selectable list

		r.appendChild(new Textbox(String.format("#%02x%02x%02x", edge.getColor().getRed(),
				edge.getColor().getGreen(), edge.getColor().getBlue())));	// color

		r.appendChild(new Textbox(String.format("#%02x%02x%02x", edge.getArrowColor().getRed(),
				edge.getArrowColor().getGreen(), edge.getArrowColor().getBlue())));						// arrow color

		Checkbox bc = new Checkbox();
		bc.setChecked(edge.bold);
		r.appendChild(bc);										// bold checkbox

		Checkbox dc = new Checkbox();
		dc.setChecked(!edge.undirected);
		r.appendChild(dc);										// directed check box

		Checkbox rc = new Checkbox();
		rc.setChecked(edge.reverse_true);
		r.appendChild(rc);										// reverse

		Checkbox ic = new Checkbox();
		ic.setChecked(edge.isInhibit());
		r.appendChild(ic);										// inhibit

		rows.add(r);

		// Passing the new edge makes the Ok handler add it rather than look up existing edges.
		this.editDialog(cw, rows, GraphObjects.EDGE, edge);
	}

	@SuppressWarnings("unchecked")
	public void newNodeDialog() {

		ArrayList<String> numbers = new ArrayList<String>();
		int idx = 0;
		numbers.add("");
		// Only the size of metaNodes matters here; it yields the same ""/"0".."n-1" numbering as
		// editNodeDialog.
		for (BackgroundImage b : ((List<BackgroundImage>) (List) canvas.getJSNetworkImage().metaNodes)) {
			numbers.add("" + idx++);
		}

		LinkedHashMap<String, String> cw = new LinkedHashMap<String, String>();

		cw.put("UID", "30px");
		cw.put("Id", "60px");
		cw.put("Label", "140px");
		cw.put("Shape", "170px");

		cw.put("x", "50px");
		cw.put("y", "50px");
		cw.put("Color", "80px");
		cw.put("BgImage", "50px");

		Vector<Row> rows = new Vector<Row>();

		// The new node's id is maxNodeUID() as a string, which is also what the UID label shows.
		Node<String> node = new Node(canvas.getJSNetworkImage().maxNodeUID() + "", new Element("node"));

		node.x = 0;
		node.y = 0;

		Row r = new Row();

		r.appendChild(new Label(canvas.getJSNetworkImage().maxNodeUID() + "")); 								// uid
		r.appendChild(new Label(node.getId())); 								// id
		
		// The textbox starts with prompt text; each click on it empties the box.
		Textbox label = new Textbox("New Node id[" + node.getLabel() + "]");
		label.addEventListener(Events.ON_CLICK, evt->label.setText(""));
		
		r.appendChild(label); 						// label

		Selectbox sbox = new Selectbox();
		ListModelList<Node.NodeShape> lm1 = new ListModelList<Node.NodeShape>(Node.NodeShape.values());
		lm1.addSelection(lm1.get(lm1.indexOf(node.getShape())));
		sbox.setModel(lm1);

		r.appendChild(sbox);							// shape

		r.appendChild(new Textbox(node.x + ""));						// x
		r.appendChild(new Textbox(node.y + ""));						// y
		r.appendChild(new Textbox(String.format("#%02x%02x%02x", node.getColor().getRed(),
				node.getColor().getGreen(), node.getColor().getBlue())));	// color

		// add bgfixed
		Selectbox bgs = new Selectbox();
		ListModelList<String> lm = new ListModelList<String>(numbers);
		if (node.getBgfixed() > -1) {
			lm.addSelection(lm.get(lm.indexOf("" + node.getBgfixed())));
		}
		bgs.setModel(lm);
		r.appendChild(bgs);										// bg image

		rows.add(r);

		this.editDialog(cw, rows, GraphObjects.NODE, node);
	}

	@SuppressWarnings("unchecked")
	private void processNodeDialog(EditDialog d, String gridid, Object newobj) {

		// A null newobj means each row's uid is looked up among existing nodes. Otherwise the
		// single row is applied to newobj.
		String type = "new_node";
		if (newobj == null) {
			type = "edit_node";
		}

		// The grid is found by the random id that editDialog assigned to it within this window.
		Grid g = (Grid) d.getFellow(gridid);

		int rows = g.getRows().getChildren().size(); // checking number of rows
														// in grid

		Vector<Node<String>> update = new Vector<Node<String>>();

		for (int i = 0; i < rows; i++) {

			int uid = Integer.parseInt(((Label) g.getCell(i, 0)).getValue());
			String label = ((Textbox) g.getCell(i, 2)).getValue();
			Node.NodeShape ns = (Node.NodeShape) ((Selectbox) g.getCell(i, 3)).getModel()
					.getElementAt(((Selectbox) g.getCell(i, 3)).getSelectedIndex());
			// x and y must parse as integers. A NumberFormatException stops the loop, leaving
			// earlier rows already written to their nodes, the canvas not updated and the window
			// still open.
			int x = Integer.parseInt(((Textbox) g.getCell(i, 4)).getValue());
			int y = Integer.parseInt(((Textbox) g.getCell(i, 5)).getValue());
			String color = ((Textbox) g.getCell(i, 6)).getValue();

			// An index of -1 (nothing selected) and the "" entry both lead to bgfixed -1 below.
			int selection = ((Selectbox) g.getCell(i, 7)).getSelectedIndex();
			String bgimg = "";
			if (selection > -1) {
				bgimg = (String) ((Selectbox) g.getCell(i, 7)).getModel().getElementAt(selection);
			}

			Node<String> n = null;
			if (type.equals("edit_node")) {
				n = (Node<String>) canvas.getJSNetworkImage().getNode(uid);
			} else {
				n = (Node<String>) newobj;
			}
			n.setLabel(label);
			n.setShape(ns);
			n.x = x;
			n.y = y;
			// substring(1) strips the first character, so "#ff0080" becomes "ff0080".
			n.setColor(color.substring(1));

			n.setBgfixed(bgimg.equals("") ? -1 : Integer.parseInt(bgimg));

			update.add(n);
		}

		// Edit mode updates existing nodes and creation adds them. Both post onNodeUpdate to this
		// dialog with the changed node list.
		if (type.equals("edit_node")) {
			canvas.updateNodes(update);
			Events.postEvent("onNodeUpdate", this, update);
		} 
		else {
			canvas.addNodes(update);
			Events.postEvent("onNodeUpdate", this, update);
		}

		// Closes the dialog once the values are applied.
		d.detach();
	}

	@SuppressWarnings("unchecked")
	private void processEdgeDialog(EditDialog d, String gridid, Object newobj) {

		String type = "new_edge";
		if (newobj == null) {
			type = "edit_edge";
		}

		// The grid id comes from the closure created in editDialog.
		Grid g = (Grid) d.getFellow(gridid);

		g.getColumns();
		int rows = g.getRows().getChildren().size(); // checking number of rows
														// in grid

		Vector<Integer> uids = new Vector<Integer>();
		Vector<Edge<String, String>> update = new Vector<Edge<String, String>>();

		for (int i = 0; i < rows; i++) {

			int uid = Integer.parseInt(((Label) g.getCell(i, 0)).getValue());
			String label = ((Textbox) g.getCell(i, 1)).getValue();
			// The selected index picks the node label from the Selectbox model. The builders
			// always preselect an entry.
			int j = ((Selectbox) g.getCell(i, 2)).getSelectedIndex();
			String fromNode = (String) ((Selectbox) g.getCell(i, 2)).getModel().getElementAt(j);
			int k = ((Selectbox) g.getCell(i, 3)).getSelectedIndex();
			String toNode = (String) ((Selectbox) g.getCell(i, 3)).getModel().getElementAt(k);

			String color = ((Textbox) g.getCell(i, 4)).getValue();
			String acolor = ((Textbox) g.getCell(i, 5)).getValue();

			boolean bold = ((Checkbox) g.getCell(i, 6)).isChecked();
			boolean dir = ((Checkbox) g.getCell(i, 7)).isChecked();
			boolean rev = ((Checkbox) g.getCell(i, 8)).isChecked();
			boolean inh = ((Checkbox) g.getCell(i, 9)).isChecked();

			Edge<String, String> e = null;
			if (type.equals("edit_edge")) {
				e = (Edge<String, String>) canvas.getJSNetworkImage().getEdge(uid);
			} else {
				e = (Edge<String, String>) newobj;
			}

			e.setLabel(label);
			// Endpoints are resolved by label through the label map, so the edge points to
			// whichever node that map holds for the label.
			e.from = (Node<String>) canvas.getJSNetworkImage().getNodeLabelMap().get(fromNode);
			e.to = (Node<String>) canvas.getJSNetworkImage().getNodeLabelMap().get(toNode);
			e.setColor(color.substring(1));
			e.setArrowColor(acolor.substring(1));

			e.bold = bold;
			e.undirected = !dir;
			e.reverse_true = rev;
			e.setInhibit(inh);

			update.add(e);
			uids.add(uid);

		}

		// Edit mode passes the parallel uid list along with the edges; creation passes only the
		// edges.
		if (type.equals("edit_edge")) {
			canvas.updateEdges(update, uids);
		} else {
			canvas.addEdges(update);
		}

		d.detach();
	}

	private void processBgImageDialog(EditDialog d, String gridid, Object newobj) {
	}

	// edit dialog can edit any objects
	private void editDialog(LinkedHashMap<String, String> colwidths, Vector<Row> rows, GraphObjects gtype,
			Object newobj) {

		// The random 8-character id lets the process methods find this grid again through
		// getFellow.
		String gridid = StringUtils.generateRandomString(8);

		Vbox pvb = new Vbox();
		Hbox grhb = new Hbox();

		Grid emGrid = new Grid();
		emGrid.setId(gridid);
		emGrid.setWidth(EditDialog.editDialogWidth);

		Columns cols = new Columns();
		Rows grRows = new Rows();
		cols.setParent(emGrid);
		grRows.setParent(emGrid);

		// Columns are created in the map's insertion order, which defines the column indices the
		// process methods rely on.
		Iterator it = colwidths.keySet().iterator();
		while (it.hasNext()) {
			String k = (String) it.next();
			Column col = new Column(k);
			col.setWidth(colwidths.get(k));
			col.setParent(cols);
		}

		for (Row r : rows) {
			r.setParent(grRows);
		}

		grhb.appendChild(emGrid);
		pvb.appendChild(grhb);

		Hbox buttonbox = new Hbox(); // holds the Ok and Cancel buttons
		Button ok = new Button("Ok");
		Button cancel = new Button("Cancel");

		// Captures gtype, gridid and newobj so the Ok action knows which reader to run and whether
		// it is creating or editing.
		EventListener el = new EventListener<Event>() {
			public void onEvent(Event event) throws Exception {
				switch (gtype) {
				case NODE:
					processNodeDialog(EditDialog.this, gridid, newobj);
					break;
				case EDGE:
					processEdgeDialog(EditDialog.this, gridid, newobj);
					break;
				case BGIMAGE:
					processBgImageDialog(EditDialog.this, gridid, newobj);
					break;
				}
			}

		};

		// ZK sends onOK to the window when Enter is pressed, so Enter and the Ok button apply the
		// dialog the same way.
		this.addEventListener("onOK", el);
		ok.addEventListener("onClick", el);

		// Cancel and Escape (onCancel) only detach the window. Nothing typed is written back, and
		// no node or edge is changed.
		el = new EventListener<Event>() {
			public void onEvent(Event event) throws Exception {
				EditDialog.this.detach();
			}
		};

		this.addEventListener("onCancel", el);
		cancel.addEventListener("onClick", el);

		// Gives initial focus to Ok, so an immediate Enter applies the shown values.
		ok.setFocus(true);

		buttonbox.appendChild(ok);
		buttonbox.appendChild(cancel);
		pvb.appendChild(buttonbox);

		// The whole layout, grid and button row, goes into this window as a single Vbox.
		this.appendChild(pvb);
	}

}
