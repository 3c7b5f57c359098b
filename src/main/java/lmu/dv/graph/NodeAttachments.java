/*
 * Keeps attachment records for objects on a D3GraphCanvas and lets users open an attachment window
 * from the node and edge context menus. The constructor registers the addon under the id
 * "attachments". readXML fills a map keyed by the node UID that the canvas's JSNetworkImage
 * resolves for each node id, and toXML writes back only records holding at least one entry. Each
 * NodeAttachment maps a numeric key to a vector of strings, stored in XML as attributes named "a"
 * plus the key, with values joined by "|". Before posting data to the attach.zul window, the GUI
 * checks that a "brainbook" database exists and that the graph has a database id.
 */
package lmu.dv.graph;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;

import lmu.dv.graph.menu.GraphMenu;
import lmu.dv.graph.menu.MessageDialog;
import lmu.dv.js.D3GraphCanvas;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.Pair;
import lmu.utils.XMLUtils;

import org.jdom.Attribute;
import org.jdom.Element;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zul.Menuitem;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.Window;

/**
 * canvas addon that keeps attachments of nodes, edges and the background
 * image and offers a context menu entry to show them
 * 
 */
public class NodeAttachments<V, E> implements D3GraphCanvas.Addon {

	final String id = "attachments";

	LinkedHashMap<Integer, NodeAttachment> attachments;

	Logger log = LogConfig.getLogger();

	D3GraphCanvas canvas;

	public NodeAttachments(D3GraphCanvas canvas) {
		super();
		this.canvas = canvas;
		this.canvas.addAddon(id, this);
		attachments = new LinkedHashMap<>();
	}

	JSNetworkImage<V, E> getJsim() {
		return canvas.getJSNetworkImage();
	}

	/**
	 * log the id of the given attachment element
	 * 
	 * @param e
	 */
	public NodeAttachments(final Element e) {
		log.debug("nodeattachment: " + XMLUtils.getIntAttrib(e, "id", null));
	}

	/**
	 * add menu entries to that menu
	 * 
	 * @param menu
	 */
	public void addToMenu(GraphMenu menu) {
		GUI gui = new GUI(new MessageDialog(menu));

		// The lambda captures the one GUI instance, and both menu items below reuse this named
		// event, so node and edge entries open the same dialog, which branches on the canvas's
		// selected type.
		menu.attachEvent("showAttachments", (e) -> gui.showAttachments());

		Menuitem attachMenuitemNode = new Menuitem("Attachments",
				"/img/icons/mail-attachment.png");
		attachMenuitemNode.setId("contextAttachmentsNodes");
		attachMenuitemNode.addEventListener("onClick",
				menu.getEvent("showAttachments"));
		menu.addNodeContextMenuEntry(attachMenuitemNode);

		Menuitem attachMenuitemEdge = new Menuitem("Attachments",
				"/img/icons/mail-attachment.png");
		attachMenuitemEdge.setId("contextAttachmentsEdges");
		attachMenuitemEdge.addEventListener("onClick",
				menu.getEvent("showAttachments"));
		menu.addEdgeContextMenuEntry(attachMenuitemEdge);
	}

	public void updateMenu(GraphMenu menu) {

	}

	public void reset() {
		attachments = new LinkedHashMap<>();
	}

	@Override
	public void readXML(Element e) {
		for (Element a : XMLUtils.getChildren(e, id)) {

			String nodeId = XMLUtils.getAttrib(a, "id", null, false);
			// A later element with the same node id replaces the earlier record; the LinkedHashMap
			// keeps the key's first insertion position.
			int uid = getJsim().getNodeUID(nodeId);
			NodeAttachment nodeAttachment = new NodeAttachment(a);
			attachments.put(uid, nodeAttachment);
			log.debug("attachments: " + uid);
		}
		syncWithDB();
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public Vector<Element> toXML() {
		Vector<Element> rv = new Vector<>();

		syncWithDB();

		for (NodeAttachment attachment : attachments.values()) {
			if (attachment.attachmentMap.size() > 0) {
				rv.add(attachment.toXML());
			}
		}

		return rv;
	}

	public void syncWithDB() {
	}

	private class GUI {

		MessageDialog messageDialog;

		public GUI(MessageDialog messageDialog) {
			this.messageDialog = messageDialog;
		}

		public void showAttachments() {

			if (canvas.getDB("brainbook") == null) {
				Messagebox.show("No database with linked Attachments found!");
				return;
			} else if (canvas.getDBGraphID() == null) {
				Messagebox
						.show("Graph has to be saved in Database to add Attachments!");
				return;
			}

			log.debug("Attachments for " + canvas.getSelectedNodeID());

			Window window = (Window) Executions.createComponents(
					"/dv/attach.zul", null, null);

			GraphObjects objects = null;

			Integer objId = null;
			switch (canvas.getSelectedType()) {
			case NODE:
				window.setTitle("Node: [" + canvas.getSelectedNodeID() + "]");
				objects = GraphObjects.NODE;
				objId = canvas.getSelectedNodeUID();

				break;
			case BGIMAGE:
				window.setTitle("BgImage: ");
				objects = GraphObjects.BGIMAGE;
				// The background image has no node UID, so it is sent with object id 0.
				objId = 0;
				break;
			case EDGE:
				window.setTitle("Edge: [" + canvas.getSelectedNodeID() + "]");
				objects = GraphObjects.EDGE;
				objId = canvas.getSelectedNodeUID();
				break;
			default:
				break;
			}

			window.setPosition("center,center");
			window.setClosable(true);
			window.setWidth("70%");
			window.setHeight("70%");
			window.setBorder(false);

			log.debug("Fetching attachments for type: %s -> object: %s",
					objects.getType(), canvas.getDBGraphID());

			String prefix = canvas.getDBPrefix("brainbook");

			// onConnection is posted before onData, so the window receives the database and prefix
			// pair ahead of the type and object id pair.
			Events.postEvent("onConnection", window, new Pair<>(
					canvas.getDB("brainbook"), prefix));
			Events.postEvent("onData", window,
					new Pair<Integer, Integer>(objects.getType(), objId));
			
			window.doModal();
		}
	}

	public class NodeAttachment {

		Integer id;

		LinkedHashMap<Integer, Vector<String>> attachmentMap;

		public NodeAttachment(int id) {
			super();
			this.id = id;
			attachmentMap = new LinkedHashMap<Integer, Vector<String>>();
		}

		public NodeAttachment(Element e) {
			// Resolves the element's node id to its UID through the canvas's JSNetworkImage, then
			// reads the remaining attributes as entries.
			this(getJsim().getNodeUID(XMLUtils.getAttrib(e, "id", null, false)));
			getContent(e);
		}

		private void getContent(final Element e) {
			for (Attribute a : (List<Attribute>) e.getAttributes())
				if (!a.getName().equals("id")) {
					Vector<String> vec = XMLUtils.getAttribVector(e,
							a.getName(), "\\|", null);
					// An attribute named "a12" yields key 12 through substring(1); a name whose
					// remainder is not an integer makes parseInt throw NumberFormatException.
					attachmentMap.put(
							Integer.parseInt(a.getName().substring(1)), vec);
				}
		}

		public void addAttachmentDetails(int id, String name, String uri,
				String type) {
			// Entries built here hold name, uri and type in that order.
			Vector<String> vec = new Vector<String>();
			vec.add(name);
			vec.add(uri);
			vec.add(type);
			attachmentMap.put(id, vec);
		}

		public String getValues(Integer key, String splitter) {
			StringBuffer buf = new StringBuffer();
			for (String item : attachmentMap.get(key))
				buf.append(item + splitter);
			// Removes only the trailing splitter character: ["doc","u","pdf"] with "|" builds
			// "doc|u|pdf|" and returns "doc|u|pdf".
			buf.deleteCharAt(buf.length() - 1);
			return buf.toString();
		}

		public int getId() {
			return id;
		}

		public void setId(int id) {
			this.id = id;
		}

		public Element toXML() {
			Element e = new Element("attachments");
			// Maps the stored UID back to the node's string id, so the written element can be read
			// again by the Element constructor.
			e.setAttribute("id", "" +getJsim().getNode(id.intValue()).getId());
			for (Integer iid : attachmentMap.keySet())
				e.setAttribute("a" + iid + "", getValues(iid, "|"));
			return e;
		}
	}
}
