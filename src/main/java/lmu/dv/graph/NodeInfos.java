package lmu.dv.graph;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import lmu.dv.graph.menu.GraphMenu;
import lmu.dv.graph.menu.MessageDialog;
import lmu.dv.js.D3GraphCanvas;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.StringUtils;
import lmu.utils.XMLUtils;

import org.jdom.Attribute;
import org.jdom.Element;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zul.Button;
import org.zkoss.zul.Column;
import org.zkoss.zul.Columns;
import org.zkoss.zul.Grid;
import org.zkoss.zul.Hbox;
import org.zkoss.zul.Menuitem;
import org.zkoss.zul.Row;
import org.zkoss.zul.Rows;
import org.zkoss.zul.Textbox;
import org.zkoss.zul.Vbox;

/** nodeinfo canvas addon
 *  A nodeinfo is optional info about a single node, that is 
 *  saved together with the node in the xml-file, but is hidden otherwise.
 *  When selecting a node and choosing "NodeInfos", a small
 *  panel pops up where the user can inspect, change or add nodeinfos.
 *  Exports a list of nodeinfo, which are read on loading the image. */
public class NodeInfos<V,E> implements D3GraphCanvas.Addon {

	/**
	 * This id is also the XML element name for each node's info: readXML reads children named
	 * "nodeinfos" and NodeInfo.toXML writes them, so the two must stay identical.
	 */
	final String id = "nodeinfos";
	Logger log = LogConfig.getLogger();
	/** remember this canvas; use to access info */
	D3GraphCanvas canvas;
	/** nodeinfos here are complex free form text to hang to a node */
	LinkedHashMap<Integer,NodeInfo> nodeinfos;
	
	public NodeInfos(D3GraphCanvas canvas) {
		this.canvas = canvas;
		canvas.addAddon(id, this);
		nodeinfos = new LinkedHashMap<Integer,NodeInfo>();
	}
	
	/** simplify cast as JSNetworkImage */
	JSNetworkImage<V, E> getJsim() { return (JSNetworkImage<V, E>)canvas.getJSNetworkImage(); }
	
	
	
	/** add nodeinfo menu entry */
	public void addToMenu(GraphMenu menu) {
		GUI gui = new GUI(new MessageDialog(menu));
		
		// The node is looked up when the menu event fires, not when the menu is built, so the
		// dialog always edits the node that is currently selected.
		menu.attachEvent("showNodeInfos", 	event->{gui.showNodeInfos(canvas.getSelectedNodeUID());});	
		
		Menuitem menuitem = new Menuitem("NodeInfos", "/img/icons/gtk-about.png");
		menuitem.setId("contextInfosNodes");
		menuitem.addEventListener("onClick", menu.getEvent("showNodeInfos"));
		menu.addNodeContextMenuEntry(menuitem);
	}
	
	/** nothing to be done */
	public void updateMenu(GraphMenu menu) {}
	
	public void reset() { nodeinfos = new LinkedHashMap<Integer,NodeInfo>(); }
	
	/** read all attribs as nodeinfo */
	@SuppressWarnings("unchecked")
	@Override
	public void readXML(Element addonroot) {		
		for(Element child : XMLUtils.getChildren(addonroot, "nodeinfos")) { 
			String id = XMLUtils.getAttrib(child, "id", null, false);
			// Entries are keyed by the uid the image resolves for the node id. A repeated id
			// replaces the earlier entry.
			int uid = getJsim().getNodeUID(id);
			nodeinfos.put(uid, new NodeInfo(child));
			log.debug("nodeinfos: " + uid); 
		}
	}
	
	@Override
	public String getId() { return id; }
	
	
	@Override
	public Vector<Element> toXML() {
		Vector<Element> addonchildren = new Vector<Element>();
		for (NodeInfo info : nodeinfos.values()) {
			// Infos without keys are not written. The empty entries that getNodeInfo creates just
			// by opening the dialog therefore leave no trace in the file.
			if (info.contentMap.size()>0) addonchildren.add(info.toXML());
		}
		return addonchildren;
	}
	
	/** nodeinfo hat mehrere kategorien, wir
	 *  werden key entfernen & neue eintragen o&a */
	private class GUI {
		MessageDialog messageDialog;
		
		public GUI(MessageDialog messageDialog) {
			this.messageDialog = messageDialog;
		}

		/** show a small dialog with a key/value grid and OK & CANCEL;
		 *  enter in the last row adds a new row */
		public void showNodeInfos(int selected) {
			messageDialog.newDialog("Edit NodeInfo for "+canvas.getSelectedNodeLabel());
			/** grid is semi-anonymous */
			final String gridId = StringUtils.generateRandomString(8);
			/** we will edit this infoblock of a node */
			final NodeInfo nodeInfo = getNodeInfo(selected);
			
			Vbox box = new Vbox();
			Hbox hbox = new Hbox();
			Grid grid = new org.zkoss.zul.Grid();
			grid.setId(gridId);
			grid.setWidth("500px");
			Columns columns = new Columns();
			Rows rows = new Rows();
			columns.setParent(grid);
			rows.setParent(grid);
			
			Column col1 = new Column("Key");
			col1.setWidth("100px");
			col1.setParent(columns);
			
			Column col2 = new Column("Value"); 
			col2.setWidth("400px");
			col2.setParent(columns);
			
			// The "key" attribute keeps the original key, so OK can tell a renamed key from an
			// unchanged one.
			for (String header : nodeInfo.getHeaders()) {
				Row row = new Row();
				Textbox key = new Textbox(header);
				key.setAttribute("key", header);
				row.appendChild(key);
				Textbox value = new Textbox(nodeInfo.getValues(header, ";"));
				value.setWidth("100%");
				row.appendChild(value);
				row.setParent(rows);
			}
			// The trailing input row has no "key" attribute. On OK its old key is null, so
			// alterInfo only adds it, and only if a key was typed.
			Row row = new Row();
			final Textbox lastKey = new Textbox();
			row.appendChild(lastKey);
			final Textbox lastVal = new Textbox();
			row.appendChild(lastVal);		
			row.setParent(rows);
			/** on enter in lastKey/lastVal add new row */
			EventListener enterEvent = new EventListener(){
				@Override
				public void onEvent(Event event) throws Exception {
					Row lastRow = new Row();
					Textbox keyBox = new Textbox(lastKey.getValue());
					keyBox.setAttribute("key", lastKey.getValue());
					lastRow.appendChild(keyBox);
					Textbox lastValBox = new Textbox(lastVal.getValue());
					lastValBox.setWidth("100%");
					lastRow.appendChild(lastValBox);
					lastRow.setParent(rows);
					// This re-appends the input row so it stays the last row, below the row just
					// copied from it.
					rows.appendChild(row);
					lastKey.setId("");
					lastKey.setValue("");
					lastVal.setValue("");
				}
			};
			lastKey.addEventListener("onOK", enterEvent); 
			lastVal.addEventListener("onOK", enterEvent);
			
			hbox.appendChild(grid);
			box.appendChild(hbox);
			/** bottom OK/Cancel-row */
			Hbox hbox2 = new Hbox();
			Button button = new Button("OK");
			Button button2 = new Button("CANCEL");
			
			EventListener eventOK = new EventListener<Event>(){
				@Override
				public void onEvent(Event event) throws Exception {
					// The grid is fetched by its random id from the dialog, not from the local
					// variable.
					Grid grid = (Grid) messageDialog.getDialog().getFellow(gridId);
					int size = grid.getRows().getChildren().size();
					// Rows are applied in order. If two rows end up with the same key, the later
					// row's values win.
					for (int i=0;i<size;i++) {
						String oldKey = (String) ((Textbox)grid.getCell(i, 0)).getAttribute("key");
						String newKey = ((Textbox)grid.getCell(i, 0)).getValue();
						String vals = ((Textbox)grid.getCell(i, 1)).getValue();
						nodeInfo.alterInfo(oldKey, newKey, vals);
					}
					messageDialog.getDialog().detach();
				}
			};
			// The dialog holds the same listener as the OK button.
			messageDialog.ok = eventOK;
			button.addEventListener("onClick", eventOK);
			button2.addEventListener("onClick", messageDialog.cancel);
			button.setFocus(true);
			
			hbox2.appendChild(button);
			hbox2.appendChild(button2);
			
			
			box.appendChild(hbox2);

			messageDialog.show(box);
		}
	}
	
	/** return this node's nodeinfo (create if not exists) */
	public NodeInfo getNodeInfo(int uid) {
		// This creates and stores an empty entry, so later edits land in the map without another
		// put.
		if (nodeinfos.containsKey(uid)) return nodeinfos.get(uid);
		NodeInfo ni = new NodeInfo(uid);
		nodeinfos.put(uid, ni);
		return ni;
	}
	

	/** additional info about a node,
	 *  info that should not be shown ontop of node. 
	 *  Is small yet structured text, from XML-Attributes */
	public class NodeInfo {

		Integer id;
		/** content is small only => organize as XML attrib vector */
		LinkedHashMap<String, Vector<String>> contentMap;
		
		/** read back from XML attribute */
		@SuppressWarnings("unchecked")
		public NodeInfo(Element element) {
			id = getJsim().getNodeUID(XMLUtils.getAttrib(element, "id", null, false));
			contentMap = new LinkedHashMap<String, Vector<String>>();
			getContent(element);
			log.trace("nodeinfo: " + id); 
		}
		
		public NodeInfo(Integer id) { 
			super(); 
			this.id = id; 
			contentMap = new LinkedHashMap<String, Vector<String>>();			
		}
		
		@SuppressWarnings("unchecked")
		private void getContent(Element element) {
			 for (Attribute key : (List<Attribute>) element.getAttributes() ) {
				if (!key.getName().equals("id")) {
					Vector<String> vals = XMLUtils.getAttribVector(element, key.getName(), ";",  null);
					contentMap.put(key.getName(), vals);
				}
			}
		}
	
		/**  delete key if it differs from newKey, add newKey, newValue */
		public void alterInfo(String key, String newKey, String newValue) {
			Vector<String> newVals = new Vector<String>();
			// String.split drops trailing empty parts: "a;b;" gives [a, b], but "" gives one empty
			// value.
			for (String vals : newValue.split(";")) newVals.add(vals);
			
			// An unchanged key keeps its place in the LinkedHashMap, while a renamed key moves to
			// the end. Clearing a key's text removes the entry, and the key id, which names the
			// node in the XML, is not taken.
			if (key!=null && !key.equals(newKey)) 
				contentMap.remove(key);
			if(!newKey.isEmpty() && !newKey.equals("id")) 
				contentMap.put(newKey, newVals);
		}

		/** values from keyed string vector,
		 *  as delimeter-formated string */
		public String getValues(String key, String delim) {
			StringBuffer vals = new StringBuffer();
			// The key must exist; an unknown key yields null here and the loop throws.
			for (String val : contentMap.get(key)) {
				vals.append(val + delim);
			}
			// This drops one trailing character, so the delimiter is assumed to be one character.
			// Example: [a, b] gives "a;b;", then "a;b"; no value gives "".
			if (vals.length() > 0) vals.deleteCharAt(vals.length()-1);
			return vals.toString();
		}

		public Vector<String> getValues(String key) {
			Vector<String> strings = new Vector<String>();
			// This returns a copy, so changing the result does not touch the stored values.
			for(String s : contentMap.get(key)) strings.add(s);
			return strings;
		}

		public Vector<Integer> getIntValues(String key) {
			Vector<Integer> ints = new Vector<Integer>();
			// Every value must be an integer string, otherwise parseInt throws.
			for(String s : contentMap.get(key)) ints.add(Integer.parseInt(s));
			return ints;
		}
		
		public void removeInfo(String key) { contentMap.remove(key); }

		/**
		 * This is the live key set of the map; it changes whenever keys are added or removed.
		 */
		public Set<String> getHeaders() { return contentMap.keySet(); }
		
		public LinkedHashMap<String, Vector<String>> getAttributes() { return contentMap; }
		
		/** write out nodeinfo as XML element */
		public Element toXML() {
			Element element = new Element(NodeInfos.this.id);
			// the node's id, which readXML looks up
			element.setAttribute("id", getJsim().getNode(id).getId());
			for(String key : contentMap.keySet()) {
				// Keys become attribute names, so JDOM rejects keys that are not legal XML names.
				// Values are joined with ";", matching the split used when reading.
				element.setAttribute(key, getValues(key,";"));
			}
			return element;
		}
	}	
}
