/*
 * Keeps named subsets of a graph's nodes and links as an add-on to a D3 canvas. Subgraphs live in
 * a map keyed by integer id, plus a separate order list whose first entry is the active subgraph.
 * Each change (add, toggle, delete, reorder, activate) updates the server-side map or order first
 * and then pushes a JSON message to the client through updateClientSideData. Subgraphs come from
 * XML via readXML, from the canvas selection, or from duplicates made in the dialog, and toXML
 * writes them back. The inner GUI class wires the menu and builds a drag-and-drop list whose cells
 * carry the subgraph id as an attribute.
 */
package lmu.dv.graph;

import java.util.LinkedHashMap;
import java.util.Vector;

import lmu.dv.graph.menu.GraphMenu;
import lmu.dv.graph.menu.MessageDialog;
import lmu.dv.js.D3GraphCanvas;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.NumUtils;
import lmu.utils.StringUtils;
import lmu.utils.XMLUtils;

import org.jdom.Element;
import org.zkoss.json.JSONArray;
import org.zkoss.json.JSONObject;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.event.DropEvent;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zul.Hbox;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listcell;
import org.zkoss.zul.Listhead;
import org.zkoss.zul.Listheader;
import org.zkoss.zul.Listitem;
import org.zkoss.zul.Menu;
import org.zkoss.zul.Menuitem;
import org.zkoss.zul.Menupopup;
import org.zkoss.zul.Menuseparator;
import org.zkoss.zul.Messagebox;

public class Subgraphs<V,E> implements D3GraphCanvas.Addon {
	final String id = "subgraph";

	/**
	 * addSubgraph, deleteSubgraph and reset change this map and order together, so lookups by id
	 * and by position refer to the same subgraphs.
	 */
	LinkedHashMap<Integer, Subgraph> subgraphs; // contains subgraph_id/subgraph
	/**
	 * Ids in display order: position 0 is the active subgraph returned by getActiveSubgraph, and
	 * addSubgraph inserts new ids at the front.
	 */
	Vector<Integer> order;
	Logger log = LogConfig.getLogger();

	D3GraphCanvas canvas;

	public Subgraphs(D3GraphCanvas canvas) {
		this.canvas = canvas;
		canvas.addAddon(id, this);
		subgraphs = new LinkedHashMap<Integer, Subgraph>();
		order = new Vector<Integer>();
	}

	/*
	 * get the network image of the canvas
	 */
	JSNetworkImage<V, E> getJsim() {
		return canvas.getJSNetworkImage();
	}

	/**
	 * Node and edge maps are keyed by the UID the network image assigns, not by node id; id stays
	 * null until XML supplies it or addSubgraph assigns one.
	 */
	public class Subgraph {
		Integer id;
		boolean show;
		String label;
		LinkedHashMap<Integer, Node> nodes = new LinkedHashMap<>();
		LinkedHashMap<Integer, Edge> edges = new LinkedHashMap<>();

		public Subgraph() {
			this("");
		}

		public Subgraph(String label) {
			this(label, true);
		}

		public Subgraph(String label, boolean show) {
			this.show = show;
			this.label = label;
		}

		/**
		 * A missing label comes back as null and a missing show flag defaults to true; addSubgraph
		 * later replaces a null label.
		 */
		public Subgraph(Element elem) {
			this(XMLUtils.getAttrib(elem, "label", null, false),
					XMLUtils.getBooleanAttrib(elem, "show", true));
			getContent(elem);
		}

		private void getContent(Element elem) {
			// Node ids are stored as one "|" separated attribute, for example "4|7|9", and links as
			// "from;to" by node id, for example "4;7|7;9".
			Vector<String> rv = XMLUtils.getVectorAttrib(elem, "nodes", new Vector<String>(), false,
					"|");
			id = XMLUtils.getIntAttrib(elem, "id");
			for (String s : rv) {
				// Each stored node id string is turned into the UID used as the map key, and the
				// node is then fetched by that UID.
				int nID = getJsim().getNodeUID(s);
				nodes.put(nID, getJsim().getNode(nID)); // FIXME: handle missing entries
			}
			rv = XMLUtils.getVectorAttrib(elem, "links", new Vector<String>(), false, "|");
			for (String s : rv) {
				// Link strings such as "4;7" are resolved to edge UIDs the same way.
				int lID = getJsim().getEdgeUID(s);
				edges.put(lID, getJsim().getEdge(lID));
			}
		}

		public int getId() {
			return id;
		}

		public void setId(int id) {
			this.id = id;
		}

		public boolean isShow() {
			return show;
		}

		public void setShow(boolean show) {
			this.show = show;
		}

		public String getLabel() {
			return label;
		}

		public void setLabel(String label) {
			this.label = label;
		}

		public void addNode(Node n) {
			nodes.put(getJsim().getUID(n), n);

		}

		public void addEdge(Edge e) {
			edges.put(getJsim().getUID(e), e);

		}


		/**
		 * Joins the nodes' getId values with "|" and drops the trailing separator, so nodes 4 and
		 * 7 give "4|7" and an empty subgraph gives an empty string, which getContent can read
		 * back.
		 */
		public String getNodes() {
			StringBuffer nodeString = new StringBuffer();
			for (Node s: nodes.values()) {
				nodeString.append(s.getId() + "|");
			}
			if (nodeString.length() > 0)
				nodeString.deleteCharAt(nodeString.length()-1);
			return nodeString.toString();
		}

		/**
		 * The client receives UIDs (the map keys), not node ids, together with an empty images
		 * array.
		 */
		public JSONObject getData() {
			JSONObject rv = new JSONObject();
			rv.put("images", new JSONArray());
			rv.put("nodes",  new Vector<Integer>(nodes.keySet()));
			rv.put("links",  new Vector<Integer>(edges.keySet()));
			return rv;
		}

		/**
		 * Writes id, label, nodes, links and show, as getContent reads them.
		 */
		public Element toXML() {
			Element elem = new Element("subgraph");
			elem.setAttribute("id",  id+"");
			elem.setAttribute("label", label);
			elem.setAttribute("nodes", getNodes());
			elem.setAttribute("links", getJsim().getLinkNames(edges.values()));
			elem.setAttribute("show", "" + show);
			return elem;
		}

	}

	/**
	 * Handlers are attached under names that the menu items below fetch again with getEvent or
	 * getUploadEvent, so the names in both places must match.
	 */
	public void addToMenu(GraphMenu gm) {
		GUI gui = new GUI(new MessageDialog(gm));
		gm.attachEvent("showSubgraphs", event -> gui.showSubgraphs());
		gm.attachEvent("newSubgraph", event -> gui.newSubgraph(false));
		gm.attachEvent("dialogXMLasSubgraph", event -> {
			// The canvas target is set to SUBGRAPH before the paste dialog or upload is processed,
			// so the loaded XML is routed to this target.
			canvas.setTarget(GraphObjects.SUBGRAPH);
			gm.processXMLdialog(event.getData() != null);
		});
		gm.registerUploadEvent("loadXMLasSubgraph", event -> {
			canvas.setTarget(GraphObjects.SUBGRAPH);
			canvas.loadXML(event.getMedia());
		});
		// -- Top Menu Bar ---------------------------------------
		Menu menu;
		menu = new Menu("Subgraphs");
		Menupopup mp = new Menupopup();
		Menuitem item;
		item = new Menuitem("Load XML as Subgraph", "/img/icons/gtk-open.png");
		item.setId("loadAsSubgraph");
		item.setUpload("true");
		item.addEventListener(Events.ON_UPLOAD, gm.getUploadEvent("loadXMLasSubgraph"));
		mp.appendChild(item);
		item = new Menuitem("Paste XML as Subgraph", "/img/icons/edit_paste.png");
		item.setId("loadInsAsSubgraph");
		item.addEventListener(Events.ON_CLICK, gm.getEvent("dialogXMLasSubgraph"));
		mp.appendChild(item);
		mp.appendChild(new Menuseparator());
		item = new Menuitem("Show Subgraphs", "/img/icons/subgraphs.png");
		item.setId("showSubgraphs");
		item.addEventListener(Events.ON_CLICK, gm.getEvent("showSubgraphs"));
		mp.appendChild(item);
		item = new Menuitem("New Subgraph", "/img/icons/file_new.png");
		item.setId("newSubgraph");
		item.addEventListener(Events.ON_CLICK, gm.getEvent("newSubgraph"));
		mp.appendChild(item);
		menu.appendChild(mp);
		gm.addTopMenuEntry(menu);

	}

	/**
	 * This add-on has nothing to refresh in the menu.
	 */
	public void updateMenu(GraphMenu gm) {
	}

	// read XML content to addon datatype
	public void readXML(Element c1) {
		// Only children named "subgraph", the add-on id, are read.
		Vector<Element> elems = XMLUtils.getChildren(c1, id);
		for (Element elem : elems) {
			// create a subgraph from the element and register it
			Subgraph subgraph = new Subgraph(elem);
			// addSubgraph inserts at the front and also announces the subgraph to the client, so
			// reading A, B, C leaves order C, B, A.
			addSubgraph(subgraph);
			log.debug(id + ": " + subgraph.id);
		}
	}

	// reset to the original state
	public void reset() {
		log.debug(id + " reset");
		// Only the server-side state is cleared; no message is sent to the client here.
		subgraphs = new LinkedHashMap<Integer, Subgraph>();
		order = new Vector<Integer>();

	}

	// get name of object
	public String getId() {
		return id;
	}

	// get all addon data as XML
	public Vector<Element> toXML() {
		// With order [C, B, A] this writes A, B, C, which readXML turns back into C, B, A.
		Vector<Element> v = new Vector<Element>();
		// from the back of the order, since readXML puts each subgraph read in front
		for (int i = order.size() - 1; i >= 0; i--)
			v.add(subgraphs.get(order.get(i)).toXML());
		return v;
	}

	/**
	 * Without fromSelection the subgraph is empty; an empty name is replaced by addSubgraph with a
	 * generated label.
	 */
	public void newSubgraph(String name, boolean fromSelection) {
		Subgraph subgraph = new Subgraph(name);
		if (fromSelection) {//TODO:handle incomplete nodes / prohibit that!
			Vector<Integer>nIDs=new Vector<>();
			nIDs.addAll(canvas.getSelectedNodes().keySet());
			// Links are those getNodeConnectedEdges returns for the selected node ids.
			Vector<Integer>lIDs=canvas.getNodeConnectedEdges(canvas.getSelectedNodes().keySet());
			for (int nId : nIDs)
				subgraph.addNode(getJsim().getNode(nId));
			for (int lId : lIDs)
				subgraph.addEdge(getJsim().getEdge(lId));
		}
		addSubgraph(subgraph);
	}

	public void addSubgraph(Subgraph subgraph) {
		if (subgraph.id == null)
			subgraph.setId(NumUtils.max(subgraphs.keySet(), k -> k + 1, 0));
		if (subgraph.label == null || subgraph.label.isEmpty())
			subgraph.label="new subgraph (" + subgraph.id + ")";
		subgraphs.put(subgraph.id, subgraph);
		// Putting the id at position 0 makes the new subgraph the active one.
		order.add(0, subgraph.id);
		JSONObject info = new JSONObject();
		info.put("id", subgraph.id);
		info.put("label", subgraph.label);
		info.put("data", subgraph.getData());
		canvas.updateClientSideData("new_subgraph", info);
	}

	public LinkedHashMap<Integer, Subgraph> getSubgraphs(){
		return subgraphs;
	}

	public void toggleSubgraph(int id, boolean newval) {
		// The id is mapped to its position and back to the subgraph; an id not in order gives
		// index -1, and elementAt then throws.
		getSubgraphAtPos(getSubgraphIndex(id)).setShow(newval);
		JSONObject jo = new JSONObject();
		jo.put("id", id);
		jo.put("show", newval);
		canvas.updateClientSideData("toggle_subgraph", jo);
	}

	public void deleteSubgraph(int id) {
		subgraphs.remove(id);
		// Boxing the id selects Vector.remove(Object), which removes the value; an int argument
		// would call remove(int) and remove by index instead.
		order.remove(new Integer(id));
		JSONObject jo = new JSONObject();
		jo.put("id", id);
		canvas.updateClientSideData("remove_subgraph", jo);
	}

	/**
	 * moveTo is the position after the id has been taken out, so order [5, 2, 8] with
	 * reorderSubgraph(8, 0) becomes [8, 5, 2].
	 */
	public void reorderSubgraph(int id, int moveTo) {
		orderSubgraphs(id, moveTo);
		JSONObject jo = new JSONObject();
		jo.put("id", id);
		jo.put("moveTo", moveTo);
		canvas.updateClientSideData("reorder_subgraph", jo);
	}

	public void setActiveSubgraph(int id) {
		// TODO: check range
		orderSubgraphs(id, 0);
		JSONObject jo = new JSONObject();
		jo.put("id", id);
		canvas.updateClientSideData("active_subgraph", jo);
	}

	public Subgraph getActiveSubgraph() {
		// TODO: check range
		return subgraphs.get(order.firstElement());
	}

	public void removeSubgraph(int id) {
		deleteSubgraph(id);
	}

	public Subgraph getSubgraph(int id) {
		return subgraphs.get(id);
	}

	public int getSubgraphIndex(int id) {
		return order.indexOf(new Integer(id));
	}

	/**
	 * The argument is a position in order, not a subgraph id.
	 */
	public Subgraph getSubgraphAtPos(int id) {
		return subgraphs.get(order.elementAt(id));
	}

	private void orderSubgraphs(int key, int moveTo) {
		order.remove(new Integer(key));
		// insertElementAt throws if moveTo exceeds the list size after the removal.
		order.insertElementAt(new Integer(key), moveTo);
	}

	private class GUI {
		MessageDialog md;

		public GUI(MessageDialog messageDialog) {
			md=messageDialog;
		}

		public void showSubgraphs() {
			md.newDialog("Subgraphs");
			String widgetID = StringUtils.generateRandomString(8);
			Hbox hb = new Hbox();
			Listbox lb = new Listbox();
			lb.setId(widgetID);
			lb.setWidth("500px");
			lb.setHeight("300px");
			lb.setDroppable("true");
			// A drop on the listbox itself, outside any row, is handled by move as an append at
			// the end.
			lb.addEventListener("onDrop", event -> move(event));
			lb.setOddRowSclass("non-odd");
			Listhead lh = new Listhead();
			Listheader lh_label = new Listheader("Label");
			Listheader lh_duplicate = new Listheader("Duplicate");
			lh_duplicate.setWidth("70px");
			Listheader lh_remove = new Listheader("Remove");
			lh_remove.setWidth("70px");
			Listheader lh_visible = new Listheader("Visible");
			lh_visible.setWidth("70px");
			lh.appendChild(lh_label);
			lh.appendChild(lh_duplicate);
			lh.appendChild(lh_remove);
			lh.appendChild(lh_visible);
			lb.appendChild(lh);
			// Rows follow order, so the top row is the active subgraph.
			for (int id : order) {
				Subgraph subgraph = subgraphs.get(id);
				String visible = subgraph.isShow() ? "1" : "0";
				Listitem li = new Listitem();
				li.setDraggable("true");
				li.setDroppable("true");
				li.addEventListener("onDrop", event -> move(event));
				Listcell lc = new Listcell(subgraph.getLabel());
				// Every cell stores the subgraph id so that the handlers can find the subgraph
				// from the clicked cell alone.
				lc.setAttribute("subgraphID", id);
				lc.addEventListener("onDoubleClick", event -> renameSubgraph((Listcell) event.getTarget()));
				li.appendChild(lc);
				lc = new Listcell();
				lc.setSrc("/img/icons/stock_slide-duplicate.png");
				lc.setAttribute("subgraphID", id);
				lc.addEventListener("onClick", event -> duplicateSubgraph((Listcell) event.getTarget()));
				li.appendChild(lc);
				lc = new Listcell();
				lc.setSrc("/img/icons/gtk-delete.png");
				lc.setAttribute("subgraphID", id);
				lc.addEventListener("onClick", event -> removeSubgraph((Listcell) event.getTarget()));
				li.appendChild(lc);
				lc = new Listcell();
				lc.setSrc("/img/icons/visible_" + visible + ".png");
				// The cell keeps its own visibility flag, which toggleSubgraph reads and flips.
				lc.setAttribute("show", subgraph.isShow());
				lc.setAttribute("subgraphID", id);
				lc.addEventListener("onClick", event -> toggleSubgraph((Listcell) event.getTarget()));
				li.appendChild(lc);
				lb.appendChild(li);
			}
			hb.appendChild(lb);
			md.show(hb);
		}

		public void newSubgraph(boolean fromSelection) {
			md.newDialog("New Subgraph");
			md.textboxInput(new GraphMenu.GraphMenuAction() {

				@Override
				public void processMenuAction(Object... args) {
					Subgraphs.this.newSubgraph((String) args[0], fromSelection);
				}
			});
			md.show();
		}

		public void renameSubgraph(Listcell subgraph) {
			md.newDialog("Rename Subgraph");
			md.textboxInput(new GraphMenu.GraphMenuAction() {

				@Override
				public void processMenuAction(Object... args) {
					String newName=(String) args[0];
					// Both the visible cell and the model label are updated, but no message goes
					// to the client.
					subgraph.setLabel(newName);
					int subgraphID = (int) subgraph.getAttribute("subgraphID");
					getSubgraph(subgraphID).setLabel((String) args[0]);
				}
			});
			md.show();
		}

		public void removeSubgraph(Listcell subgraph) {
			// keep at least one subgraph (the list also contains the header)
			if (subgraph.getParent().getParent().getChildren().size() == 2) {
				// only one subgraph left
				Messagebox.show("Last Subgraph can not be removed!");

			} else {
				// The row is detached before the model removal, which also sends remove_subgraph
				// to the client.
				subgraph.getParent().detach();
				int subgraphID = (int) subgraph.getAttribute("subgraphID");
				Subgraphs.this.removeSubgraph(subgraphID);
			}

		}

		public void toggleSubgraph(Listcell subgraph) {
			// The cell flag and icon are flipped first, then the model and client get the negated
			// value.
			boolean show = (boolean) subgraph.getAttribute("show");
			int subgraphID =(int) subgraph.getAttribute("subgraphID");
			if (show) {
				subgraph.setAttribute("show", false);
				subgraph.setSrc("/img/icons/visible_0.png");
			} else {
				subgraph.setAttribute("show", true);
				subgraph.setSrc("/img/icons/visible_1.png");
			}
			Subgraphs.this.toggleSubgraph(subgraphID, !show);
		}

		public void duplicateSubgraph(Listcell subgraph) {
			Subgraph original = getSubgraph((int) subgraph.getAttribute("subgraphID"));
			// The copy has no id, so addSubgraph assigns a fresh one and puts it on top; putAll
			// copies the map entries, so both subgraphs point to the same Node and Edge objects.
			Subgraph copy = new Subgraph(original.getLabel() + " (duplicate)");
			copy.nodes.putAll(original.nodes);
			copy.edges.putAll(original.edges);
			addSubgraph(copy);
			// the list is shown again with the new subgraph on top
			md.getDialog().detach();
			showSubgraphs();
		}

		public void move(Event event) {// Listitem dragged, Listitem dropped or Listbox new pos
			Component target = ((DropEvent) event).getTarget();
			Listitem dragged = (Listitem) ((DropEvent) event).getDragged();
			
			int subgraphID = (int) ((Listcell) dragged.getFirstChild()).getAttribute("subgraphID");
			int newPos = -1;
			if (target instanceof Listitem) {
				// If the dragged row already sits just before the target, inserting it there
				// changes nothing, so nothing is sent.
				if (target.getPreviousSibling() != null
						&& target.getPreviousSibling().equals(dragged)) {
					return;
				}

				target.getParent().insertBefore(dragged, target);

				// get position of the item
				newPos = 0;
				// Counts the rows before the dragged one, skipping the header; with rows A, B, C,
				// dropping C on A gives C, A, B and newPos 0.
				for (Component c : target.getParent().getChildren()) {
					if (c instanceof Listhead) {
						continue;
					}
					Listcell lc = (Listcell) c.getFirstChild();

					int checkID =  (int) lc.getAttribute("subgraphID");
					if (checkID == subgraphID) {
						break;

					} else {
						newPos++;
					}
				}
			} else {
				target.appendChild(dragged);
				// Children include the header, so with a header and three rows the appended row
				// gets size 4 - 1 - 1 = 2, the last position in order.
				newPos = target.getChildren().size() - 1 - 1;
			}

			// send position of the item
			if (newPos >= 0) {//TODO: send dragged to target
				reorderSubgraph(subgraphID, newPos);
			}
		}
	}

}
