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

/**
 * Addon registered with the canvas under "layer", the same name used for the XML elements in
 * readXML and toXML. It keeps the layers by id, plus a separate order list whose index 0 is the
 * front layer.
 */
public class Layers <V,E> implements D3GraphCanvas.Addon {
	final String id = "layer";
	LinkedHashMap<Integer,Layer> layers;
	Vector<Integer> order;
	Logger log = LogConfig.getLogger();
	D3GraphCanvas canvas;


	/**	add support for layers
	 */
	public Layers(D3GraphCanvas canvas) {
		this.canvas	= canvas;
		canvas.addAddon(id, this);
		layers = new LinkedHashMap<Integer,Layers<V,E>.Layer>();
		order = new Vector<Integer>();
	}

	JSNetworkImage<V, E> getJsim() {
		return canvas.getJSNetworkImage();	
	}

	public void addToMenu(final GraphMenu menu) {
		final GUI ui = new GUI(new MessageDialog(menu));

		// menu actions
		menu.attachEvent("showLayers", ev-> {ui.showLayers();});
		menu.attachEvent("newLayer", ev-> {ui.newLayer(false);});
		menu.attachEvent("dialogXMLasLayer", ev->{
			// The target must be set before the load so the loaded XML is handled as a layer.
			canvas.setTarget(GraphObjects.LAYER);
			menu.processXMLdialog(ev.getData()!=null);
		});
		menu.registerUploadEvent("loadXMLasLayer",
				ev->{
					canvas.setTarget(GraphObjects.LAYER);
					canvas.loadXML(ev.getMedia());	
				});


		// build menu
		Menu _xml = new Menu("Layers");
		Menupopup mp3 = new Menupopup();

		Menuitem mci  = new Menuitem("Load XML as Layer", "/img/icons/gtk-open.png");
		mci.setId("loadAsLayer");
		mci.setUpload("true");
		mci.addEventListener("onUpload", menu.getUploadEvent("loadXMLasLayer"));
		mp3.appendChild(mci);

		mci  = new Menuitem("Paste XML as Layer", "/img/icons/edit_paste.png");
		mci.setId("loadInsAsLayer");
		mci.addEventListener("onClick",    menu.getEvent("dialogXMLasLayer"));
		mp3.appendChild(mci);

		mp3.appendChild(new Menuseparator());

		mci  = new Menuitem("Show Layers", "/img/icons/layers.png");
		mci.setId("showLayers");
		mci.addEventListener("onClick",    menu.getEvent("showLayers"));
		mp3.appendChild(mci);

		mci  = new Menuitem("New Layer", "/img/icons/file_new.png");
		mci.setId("newLayer");
		mci.addEventListener("onClick",    menu.getEvent("newLayer"));
		mp3.appendChild(mci);


		_xml.appendChild(mp3);
		menu.addTopMenuEntry(_xml);
	}

	public void updateMenu(GraphMenu menu) {}

	/**
	 * 	class representing the layer GUI
	 */
	private class GUI {
		MessageDialog msgD;

		public GUI(MessageDialog msgD) {
			this.msgD = msgD;
		}

		public void showLayers() {
			msgD.newDialog("Layers");

			// A new random id each time, so opening the dialog again doesn't reuse a component id.
			String listboxID = StringUtils.generateRandomString(8);
			Hbox hbox 		 = new Hbox();
			Listbox listbox = new Listbox();
			listbox.setId(listboxID);
			listbox.setWidth("500px");
			listbox.setHeight("300px");
			// The listbox itself accepts drops, so dropping below the rows appends the item (the
			// else branch in move).
			listbox.setDroppable("true");
			listbox.addEventListener("onDrop", (org.zkoss.zk.ui.event.Event event) -> {
				move(event);
			});
			listbox.setOddRowSclass("non-odd");

			Listhead listhead = new Listhead();
			Listheader label  = new Listheader("Label");
			Listheader duplicate   = new Listheader("Duplicate");
			duplicate.setWidth("70px");
			Listheader remove = new Listheader("Remove");
			remove.setWidth("70px");
			Listheader visible  = new Listheader("Visible");
			visible.setWidth("70px");
			listhead.appendChild(label);
			listhead.appendChild(duplicate);
			listhead.appendChild(remove);
			listhead.appendChild(visible);

			listbox.appendChild(listhead);
			// Rows follow order, so the top row is the front layer.
			for(int layerID:order) {
				Layer layer = layers.get(layerID);
				String visibleState = layer.isShow()?"1":"0";

				Listitem item = new Listitem(); 
				item.setDraggable("true");
				item.setDroppable("true"); 
				item.addEventListener("onDrop", (org.zkoss.zk.ui.event.Event event) -> {
					move(event);
				});


				Listcell label_c = new Listcell(layer.getLabel());
				// Every cell carries layerID. Handlers read it from the clicked cell, and move
				// reads it from the first cell of a row.
				label_c.setAttribute("layerID", layerID);
				label_c.addEventListener("onDoubleClick", (Event ev)-> {renameLayer((Listcell)ev.getTarget()); } );
				item.appendChild(label_c);

				Listcell duplicate_c = new Listcell();
				duplicate_c.setSrc("/img/icons/stock_slide-duplicate.png");
				duplicate_c.setAttribute("layerID", layerID);
				duplicate_c.addEventListener("onClick", (Event ev)-> {duplicateLayer((Listcell)ev.getTarget()); } );
				item.appendChild(duplicate_c);

				Listcell remove_c = new Listcell();
				remove_c.setSrc("/img/icons/gtk-delete.png");
				remove_c.setAttribute("layerID", layerID);
				remove_c.addEventListener("onClick", (Event ev)-> {removeLayer((Listcell) ev.getTarget()); } );
				item.appendChild(remove_c);

				Listcell visible_c = new Listcell();
				visible_c.setSrc("/img/icons/visible_"+visibleState+".png");
				// The visibility is kept on the cell, so toggleLayer can flip it without looking
				// up the layer.
				visible_c.setAttribute("show", layer.isShow());
				visible_c.setAttribute("layerID", layerID);
				visible_c.addEventListener("onClick", (Event ev)-> {toggleLayer((Listcell)ev.getTarget()); } );
				item.appendChild(visible_c);

				listbox.appendChild(item);
			}
			hbox.appendChild(listbox);
			msgD.show(hbox);
		}

		/**	allows to create a new layer
		 * @param fromSelection fill the layer with the selected nodes and their edges
		 */
		public void newLayer(final boolean fromSelection) {
			msgD.newDialog("New Layer");
			msgD.textboxInput(
					new GraphMenu.GraphMenuAction() {
						@Override
						public void processMenuAction(Object... args) {
							Layers.this.newLayer((String)args[0], fromSelection);
						}}
					);
			msgD.show();
		}

		public void renameLayer(final Listcell listcell) {
			msgD.newDialog("Rename Layer");
			msgD.textboxInput(new GraphMenu.GraphMenuAction() {
				@Override
				public void processMenuAction(Object...objects) {
					String label = (String)objects[0];
					listcell.setLabel(label);
					int layerID = (Integer) listcell.getAttribute("layerID");
					getLayer(layerID).setLabel((String)objects[0]);
				}
			});
			msgD.show();
		}

		public void removeLayer(Listcell listcell) {
			// The listbox children include the Listhead, so a size of 2 means only one layer row
			// is left.
			if(listcell.getParent().getParent().getChildren().size()==2) {
				Messagebox.show("Last Layer can not be removed!");
			} else {
				listcell.getParent().detach();
				int layerID = (Integer) listcell.getAttribute("layerID");
				Layers.this.removeLayer(layerID);
			}
		}

		public void toggleLayer(Listcell listcell) {
			boolean state = (Boolean) listcell.getAttribute("show");
			int layerID = (Integer) listcell.getAttribute("layerID");

			// The cell flips first, then the model receives the negated old state.
			if(state) {
				listcell.setAttribute("show", false);
				listcell.setSrc("/img/icons/visible_0.png");
			}
			else {
				listcell.setAttribute("show", true);
				listcell.setSrc("/img/icons/visible_1.png");
			}
			Layers.this.toggleLayer(layerID, !state);
		}


		public void duplicateLayer(Listcell listcell) {
			Layer layer = getLayer((Integer) listcell.getAttribute("layerID"));
			Layer copy = new Layer(layer.getLabel() + " (duplicate)");
			copy.nodes.putAll(layer.nodes);
			copy.edges.putAll(layer.edges);
			Layers.this.addLayer(copy);
			// the list is shown again with the new layer on top
			msgD.getDialog().detach();
			showLayers();
		}

		/**	change layer order per drag and drop
		 */
		public void move(Event event) {
			Component in  	= ((DropEvent) event).getTarget();
			Listitem dragged = (Listitem) ((DropEvent) event).getDragged();
			int uid = (int) ((Listcell)dragged.getFirstChild()).getAttribute("layerID");
			int pos = -1;

			// move into list
			if (in instanceof Listitem) {
				// If the dragged item already sits directly above the target, insertBefore would
				// change nothing, so no reorder is sent.
				if(in.getPreviousSibling()!=null && in.getPreviousSibling().equals(dragged)) return;
				in.getParent().insertBefore(dragged, in);
				pos = 0;
				// pos counts only rows, skipping the Listhead, up to the dragged id. With
				// head,A,B,C and C dropped on A, the list is head,C,A,B and pos is 0.
				for (Component component : in.getParent().getChildren()) {
					if (component instanceof Listhead) continue;

					if ( ((Integer) ((Listcell)component.getFirstChild()).getAttribute("layerID")).intValue()== uid) break;
					pos++;
				}
			} else { 
				in.appendChild(dragged);
				// After appending there are the Listhead plus n rows, so the last row's index is
				// size-2. With head and 3 rows, size is 4 and pos is 2.
				pos = in.getChildren().size()-1 - 1;    // -1 to balance the list head
			}
			if(pos>=0)
				reorderLayer(uid, pos);
		}
	}//  END GUI

	@Override
	public void readXML(Element node) {
		// Each child element named id becomes a layer. addLayer puts each one at the front, so the
		// last element read ends up first in order.
		for(Element layerNode : XMLUtils.getChildren(node, id)) {
			Layer layer = new Layer(layerNode);
			addLayer(layer);
			log.debug("layer: "+layer.id);
		}
	}

	public void reset() {
		log.debug("layer reset");
		// Both collections are replaced; nothing is sent to the client.
		layers = new LinkedHashMap<Integer, Layers<V,E>.Layer>();
		order = new Vector<Integer>();

	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public Vector<Element> toXML() {
		Vector<Element> elements = new Vector<Element>();
		// Written from the back of the display order, since readXML puts each layer read in front.
		for(int i=order.size()-1; i>=0; i--)
			elements.add(layers.get(order.get(i)).toXML());
		return elements;
	}

	/**	create a new layer and notify the clients
	 * @param fromSelection fill the layer with the selected nodes and their edges
	 */
	public void newLayer(String label, boolean fromSelection) {
		Layer layer	= new Layer(label);
		if(fromSelection) {
			Vector<Integer> nodes = new Vector<Integer>();
			nodes.addAll(canvas.getSelectedNodes().keySet());
			// Edges are those connected to the selected nodes.
			Vector<Integer> edges = canvas.getNodeConnectedEdges(canvas.getSelectedNodes().keySet());

			for(int n: nodes) layer.addNode(getJsim().getNode(n));
			for(int e: edges) layer.addEdge(getJsim().getEdge(e));
		}
		addLayer(layer);
	}




	/**	adds a new layer, sets the layer id if necessary and notifies the clients.
	 */
	public void addLayer(Layer layer) {
		// A layer read from XML keeps its own id. Otherwise it gets one above every id in use.
		if(layer.id==null) layer.setId(NumUtils.max(layers.keySet(), k -> k + 1, 0));
		// An empty label becomes, for example, "new layer (3)".
		if(layer.label.isEmpty())layer.label = "new layer ("+layer.id+")";
		layers.put(layer.id, layer);
		// The newest layer goes to the front of order, so getActiveLayer returns it.
		order.add(0, layer.id);

		JSONObject json = new JSONObject();
		json.put("id", layer.id);
		json.put("label", layer.label);
		// The client receives the id, the label and the layer's node and link uids.
		json.put("data", layer.getData());
		canvas.updateClientSideData("new_layer", json);
	}

	public LinkedHashMap<Integer,Layer> getLayers() {
		return layers;
	}


	/**	toggles the layer by {@code id} and notifies the javascript
	 * @param id layer id
	 * @param show toggle state
	 */
	@SuppressWarnings("unlikely-arg-type")
	public void toggleLayer(int id, boolean show) {
		// The id must be in order, otherwise index -1 makes elementAt throw.
		getLayerAtPos(getLayerIndex(id)).setShow(show);
		JSONObject json = new JSONObject();
		json.put("id", id);
		json.put("show", show);
		canvas.updateClientSideData("toggle_layer", json);

	}


	/**	remove the layer with the {@code id} on client side
	 * @param id
	 */
	@SuppressWarnings("unlikely-arg-type")
	public void deleteLayer(int id) {
		// The map is keyed by id. order.remove gets an Integer object so it removes by value; the
		// int overload would remove by position instead.
		layers.remove(id);
		order.remove(new Integer(id));
		JSONObject json = new JSONObject();
		json.put("id", id);
		canvas.updateClientSideData("remove_layer", json);

	}

	/**	moves the layer {@code id} to a new position {@code pos} on client side
	 * @param id
	 * @param pos
	 */
	public void reorderLayer(int id, int pos) {
		// The server order is changed before the client is told. pos is an index into order, where
		// 0 is the front.
		orderLayers(id, pos);

		JSONObject json = new JSONObject();
		json.put("id", id);
		json.put("moveTo", pos);
		canvas.updateClientSideData("reorder_layer", json);
	}
	
	/**	sets the layer as active
	 * @param layerID
	 */
	public void setActiveLayer(int layerID) {
		JSONObject json = new JSONObject();
		json.put("id", layerID);
		canvas.updateClientSideData("active_layer", json);
	}


	public Layer getActiveLayer() {
		// Throws NoSuchElementException when no layer exists.
		return layers.get(order.firstElement());
	}




	/**	remove the layer with the {@code id}
	 * @param id
	 */
	public void removeLayer(int id) {
		deleteLayer(id);
	}

	/**	get layer by id
	 * @param id
	 * @return
	 */
	public Layer getLayer(int id) {
		return layers.get(id);
	}

	/**	get position of the layer by id
	 * @param id
	 * @return
	 */
	@SuppressWarnings("unlikely-arg-type")
	public int getLayerIndex(int id) {
		// The Integer object makes indexOf compare values. The result is -1 when the id is not in
		// order.
		return order.indexOf(new Integer(id));
	}

	/**	get layer by index
	 * @param index
	 * @return
	 */
	public Layer getLayerAtPos(int index) {
		return layers.get(order.elementAt(index));
	}


	/**	moves the layer to the given position in the internal order.
	 */
	@SuppressWarnings("unchecked")
	private void orderLayers(int id, int pos) {
		// Remove first, then insert, so pos counts in the list without the layer: [5,3,7] moving 5
		// to 2 gives [3,7,5]. pos outside 0..size-1 throws ArrayIndexOutOfBoundsException.
		order.remove(new Integer(id));
		order.insertElementAt(new Integer(id), pos);
	}

	/**
	 * 	class representing a layer 
	 */
	public class Layer {
		/**
		 * Integer so null means no id assigned yet. getId unboxes and throws NullPointerException
		 * while it is null.
		 */
		Integer id;
		boolean show;
		String label;
		LinkedHashMap<Integer,Node> nodes = new LinkedHashMap<Integer,Node>();
		LinkedHashMap<Integer,Edge> edges = new LinkedHashMap<Integer,Edge>();


		public Layer() {
			this("", true);
		}

		public Layer(String label) {
			this(label, true);
		}
		public Layer(String label, boolean show) {
			this.show	= show;
			this.label	= label;
		}

		/**
		 * A missing label gives "", which addLayer names, and a missing show gives true.
		 */
		public Layer(Element node) {
			this(
					XMLUtils.getAttrib(node, "label", "", false),
					XMLUtils.getBooleanAttrib(node, "show", true)
					);
			getContent(node);
		}
		/**
		 * @param node
		 */
		private void getContent(Element node) {
			Vector<String> nodeIDs = XMLUtils.getVectorAttrib(node, "nodes", new Vector<String>(), false, "|");
			// The id comes from the element, so addLayer keeps it.
			id	 = XMLUtils.getIntAttrib(node, "id");
			// Nodes are stored by their names, links as "from;to" by node name, as toXML writes them.
			for(String nodeID: nodeIDs) {
				int n = getJsim().getNodeUID(nodeID);
				nodes.put(n, getJsim().getNode(n));
			}
			for(String link: XMLUtils.getVectorAttrib(node, "links", new Vector<String>(), false, "|")) {
				int e = getJsim().getEdgeUID(link);
				edges.put(e, getJsim().getEdge(e));
			}
		}

		public int getId() {
			return id;
		}

		public void setId(int id) {
			this.id	= id;
		}

		public boolean isShow() {
			return show;
		}

		public void setShow(boolean show) {
			this.show	= show;			
		}

		public String getLabel() {
			return label;
		}

		public void setLabel(String label) {
			this.label	= label;
		}

		public void addNode(Node n) {
			// Nodes and edges are keyed by the UID from getJsim.
			nodes.put(getJsim().getUID(n), n);
		}

		public void addEdge(Edge e) {
			edges.put(getJsim().getUID(e), e);
		}

		/**	get the nodes as string
		 * @return
		 */
		public String getNodes() {
			StringBuffer sb = new StringBuffer();
			for(Node node: nodes.values()) {
				sb.append(node.getId()+"|");
			}
			// Drops the trailing separator, giving e.g. "4|9". An empty layer gives "".
			if (sb.length()>0) sb.deleteCharAt(sb.length()-1);
			return sb.toString(); 
		}

		public JSONObject getData() {
			JSONObject json = new JSONObject();
			json.put("images", new JSONArray());
			json.put("nodes", new Vector<Integer>(nodes.keySet()));
			json.put("links", new Vector<Integer>(edges.keySet()));
			return json;
		}

		public Element toXML() {
			Element layer = new Element(Layers.this.id);
			layer.setAttribute("id", id+"");
			layer.setAttribute("label", label);

			layer.setAttribute("nodes", getNodes());
			layer.setAttribute("links", getJsim().getLinkNames(edges.values()));
			layer.setAttribute("show", ""+show);
			return layer;
		}
	}//  END class Layer
}
