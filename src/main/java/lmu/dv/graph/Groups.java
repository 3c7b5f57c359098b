/*
 * Keeps named sets of node and edge ids for a D3 graph canvas and lets them show or hide those
 * parts of the graph. The class registers itself on the canvas as an addon under "group" and reads
 * and writes groups as <group> XML elements. Visibility is worked out by walking the groups in
 * display order, with later groups overriding earlier ones, and the result goes to the client as
 * show and hide lists. The map of groups by id and the order vector are shared state: addGroup,
 * removeGroup and orderGroups keep them in step. The inner GUI class builds the menu entries and a
 * group list dialog whose radios, buttons and drag-and-drop call back into these methods.
 */
package lmu.dv.graph;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.Vector;

import lmu.dv.graph.menu.GraphMenu;
import lmu.dv.graph.menu.MessageDialog;
import lmu.dv.js.D3GraphCanvas;
import lmu.utils.Logger;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.SetInfo;
import lmu.utils.StringUtils;
import lmu.utils.XMLUtils;

import org.jdom.Element;
import org.zkoss.json.JSONArray;
import org.zkoss.json.JSONObject;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.event.DropEvent;
import org.zkoss.zul.Hbox;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listcell;
import org.zkoss.zul.Listhead;
import org.zkoss.zul.Listheader;
import org.zkoss.zul.Listitem;
import org.zkoss.zul.Menu;
import org.zkoss.zul.Menuitem;
import org.zkoss.zul.Menupopup;
import org.zkoss.zul.Radio;
import org.zkoss.zul.Radiogroup;

/**
 * V and E only type the JSNetworkImage returned by getJsim.
 */
public class Groups<V,E> implements D3GraphCanvas.Addon{

	////
	final String id = "group";
	//

	LinkedHashMap<Integer,Group> groups;
	/**
	 * The map finds a group by id, while order holds the display and override order used by
	 * toggleGroup, toXML and the dialog.
	 */
	Vector<Integer> order;

	Logger log = lmu.utils.LogConfig.getLogger();
	D3GraphCanvas canvas;

	/**
	 * Registers this object on the canvas before the collections exist, so both collections start
	 * empty.
	 */
	public Groups(D3GraphCanvas canvas){
		super();
		this.canvas = canvas;
		this.canvas.addAddon("group", this);
		groups = new LinkedHashMap<>();
		order = new Vector<>();
	}
	
	/**
	 * Asked from the canvas on every call rather than kept in a field.
	 */
	JSNetworkImage<V,E> getJsim(){
		return canvas.getJSNetworkImage();
	}

	///// MENU
	public void addToMenu(GraphMenu menu){

		// A single GUI and MessageDialog serve every menu event attached below.
		GUI gui = new GUI(new MessageDialog(menu));
		
		// Get/Show groups dialog
		menu.attachEvent("showGroups", e->{
			gui.showGroups();
		});
		
		// Create new group from menu
		menu.attachEvent("newGroup", e->{
			gui.newGroup(false);
		});
		
		// Create new group from selection menu
		menu.attachEvent("newGroupSelection", e->{
			gui.newGroup(true);
		});

		// XML DIALOG
		menu.attachEvent("dialogXMLasGroup", e->{
			// The target is set to GROUP before processing, as in the upload path below; whether
			// the event carries data becomes the boolean argument.
			canvas.setTarget(GraphObjects.GROUP);
			menu.processXMLdialog(e.getData()!=null);
		});

		// XML LOAD DIRECT
		menu.registerUploadEvent("loadXMLasGroup", e->{
			canvas.setTarget(GraphObjects.GROUP);
			canvas.loadXML(e.getMedia());
		});

		// MENU ENTRY
		Menu topLevelMenu = new Menu("Groups");
		Menupopup mpopup = new Menupopup();
	
		Menuitem showgroups = new Menuitem("Show Groups", "/img/icons/stock_form-image-control.png");
		showgroups.setId("showGroups");
		// The menu items look up the handlers attached above by the same names, so those
		// attachEvent calls have to come first.
		showgroups.addEventListener("onClick", menu.getEvent("showGroups"));
		mpopup.appendChild(showgroups);
		
		Menuitem newgroup = new Menuitem("New Group", "/img/icons/file_new.png");
		newgroup.setId("newGroup");
		newgroup.addEventListener("onClick", menu.getEvent("newGroup"));
		mpopup.appendChild(newgroup);

		Menuitem newselgroup = new Menuitem("New Group from Selection", "/img/icons/file_new.png");
		newselgroup.setId("newGroupSelection");
		newselgroup.addEventListener("onClick", menu.getEvent("newGroupSelection"));
		mpopup.appendChild(newselgroup);

		topLevelMenu.appendChild(mpopup);
		menu.addTopMenuEntry(topLevelMenu);

	}

	public void updateMenu(GraphMenu menu){
	}
	///// /MENU
	
	@Override
	public void readXML(Element root){
		// Each <group> child goes through the Element constructor, which turns names into ids, and
		// then through addGroup, which keeps an id read from XML; order follows the document.
		Vector<Element> groups = XMLUtils.getChildren(root, "group");
		for(Element gr:groups){
			Group group = new Group(gr);
			addGroup(group);
			log.debug("group: "+group.id);
		}
	}

	/**
	 * Only the stored groups are dropped; nothing is sent to the client, so current visibility
	 * stays as it was.
	 */
	public void reset(){
		log.debug("group reset");
		groups = new LinkedHashMap<>();
		order = new Vector<>();
	}
	
	@Override
	public String getId(){
		return id;
	}

	@Override
	public Vector<Element> toXML(){
		Vector<Element> groupElements = new Vector<>();
		// in display order, which readXML keeps
		for (int gid : order) {
			groupElements.add(getGroup(gid).toXML());
		}
		return groupElements;
	}



	//// MODIFY GROUPS

	public void newGroup(String label, boolean selection){
		// With a selection, nodes are the selected node keys and edges are those the canvas
		// reports as connected to them.
		Group g = new Group(label);
		if(selection){
			Vector<Integer> nodes = new Vector<>();
			nodes.addAll(canvas.getSelectedNodes().keySet());
			Vector<Integer> edges = canvas.getNodeConnectedEdges(canvas.getSelectedNodes().keySet());
			g.setNodes(nodes);
			g.setEdges(edges);
		}
		addGroup(g);
	}

	/**
	 * New groups are appended to order, so they come last and override every earlier group in
	 * toggleGroup.
	 */
	public int addGroup(Group g){
		// With no id given, the group gets one above every id in use.
		if(g.id == null)
			g.setId(NumUtils.max(groups.keySet(), k -> k + 1, 0));

		// label must not be null here; an empty label becomes, for example, "new group (4)" for id
		// 4.
		if(g.label.isEmpty())
			g.label = "new group ("+g.id+")";

		groups.put(g.id, g);
		order.add(order.size(), g.id);
		
		return g.getId();
	}

	// show/ hide
	public void toggleGroup(int id, boolean show, GraphObjects obj){

		// Stores the changed flag for one group, then recomputes visibility from all groups and
		// sends the whole result.
		JSONObject dataPackage = new JSONObject();
		dataPackage.put("id", id);

		JSONArray showNodes = new JSONArray();
		JSONArray hideNodes = new JSONArray();
		JSONArray showLinks = new JSONArray();
		JSONArray hideLinks = new JSONArray();

		Set<Integer> showNodeSet = new HashSet<>();
		Set<Integer> hideNodeSet = new HashSet<>();
		Set<Integer> showLinkSet = new HashSet<>();
		Set<Integer> hideLinkSet = new HashSet<>();

		// GROUP sets all three flags of the group, NODE and EDGE only their own.
		switch(obj){
		case GROUP:
			getGroup(id).setShow(show);
			break;
		case NODE:
			getGroup(id).setShowNodes(show);
			break;
		case EDGE:
			getGroup(id).setShowEdges(show);
			break;
		}

		// Sets are folded in order. If node 5 is in a hidden group A and then in a shown group B,
		// it ends in showNodeSet and leaves hideNodeSet.
		for(Integer gid:order){ // keep order of groups
			Group g = getGroup(gid);

			// get nodes and edges from current group
			Set<Integer> gNodes = new HashSet<>(g.getNodes());
			Set<Integer> gEdges = new HashSet<>(g.getEdges());

			// if there are no edges stored in the group, generate them from its nodes
			if(gEdges.isEmpty()){
				gEdges = new HashSet<>(canvas.getNodeConnectedEdges(gNodes));
			}

			// add the nodes of the current group to those that should be shown (if the group is set to visible)
			if(g.showNodes){
				showNodeSet = SetInfo.union(showNodeSet, gNodes);
				hideNodeSet = SetInfo.minus(hideNodeSet, gNodes); // later groups override earlier ones
			}else{
				showNodeSet = SetInfo.minus(showNodeSet, gNodes);
				hideNodeSet = SetInfo.union(hideNodeSet, gNodes);
			}

			if(g.showEdges){
				showLinkSet = SetInfo.union(showLinkSet, gEdges);
				hideLinkSet = SetInfo.minus(hideLinkSet, gEdges); // same for edges
			}else{
				showLinkSet = SetInfo.minus(showLinkSet, gEdges);
				hideLinkSet = SetInfo.union(hideLinkSet, gEdges);
			}
		}

		// on groups, only add both sets
		// add nodes and edges from groups 
		switch(obj){
		// GROUP sends both node and link lists; NODE sends only node lists and EDGE only link
		// lists, though the passes below still add edges.
		case GROUP:
			showNodes.addAll(showNodeSet);
			hideNodes.addAll(hideNodeSet);
			showLinks.addAll(showLinkSet);
			hideLinks.addAll(hideLinkSet);
			break;
		case NODE:
			showNodes.addAll(showNodeSet);
			hideNodes.addAll(hideNodeSet);
			break;
		case EDGE:
			showLinks.addAll(showLinkSet);
			hideLinks.addAll(hideLinkSet);
			break;
		}

		// correct shown/hidden edges 
		// add edges between visible nodes
		for(Integer ed:canvas.getNodeConnectedEdges(showNodeSet)){ // connected edges
			// An edge touching a visible node is shown only if no group hides it and both
			// endpoints are visible. Edge 7 from node 1 to node 2, both shown and not hidden, is
			// added even on a NODE toggle.
			if(hideLinkSet.contains(ed)) continue; // if hidden: no
			// Endpoints are converted to the same UIDs the sets hold.
			Integer node1 = getJsim().getUID(getJsim().getEdge(ed).from);
			Integer node2 = getJsim().getUID(getJsim().getEdge(ed).to);
			if(!showNodeSet.contains(node1) || !showNodeSet.contains(node2)) continue; // if from or to not visible: no
			// (then) show them
			showLinks.add(ed);
			if(hideLinks.contains(ed)) hideLinks.remove(ed);
		}

		// hide edges between invisible nodes
		for(Integer ed:canvas.getNodeConnectedEdges(hideNodeSet)){
			// This pass runs after the show pass, so an edge between visible node 1 and hidden
			// node 3 ends in links2hide.
			hideLinks.add(ed);
			if(showLinks.contains(ed)) showLinks.remove(ed);
		}

		// set show / hide data
		dataPackage.put("nodes2show", showNodes);
		dataPackage.put("nodes2hide", hideNodes);
		dataPackage.put("links2show", showLinks);
		dataPackage.put("links2hide", hideLinks);
		// The group id and the four lists go to the client under "toggle_visibility".
		canvas.updateClientSideData("toggle_visibility", dataPackage);
	}

	public void removeGroup(int id){
		// Boxing makes Vector.remove remove the value rather than the element at index id.
		order.remove(new Integer(id));
		groups.remove(id); 
	
	}

	public LinkedHashMap<Integer, Group> getGroups(){
		return groups;
	}
	
	public Group getGroup(int id){
		return groups.get(id);
	}
	
	public int getGroupIndex(int id){
		// Boxed for the same reason; the result is -1 when the id is not in order.
		return order.indexOf(new Integer(id));
	}
	
	public Group getGroupAtPos(int pos){
		// pos is a display position, not a group id.
		return groups.get(order.elementAt(pos));
	}

	private void orderGroups(int id, int index){
		// The index applies after the removal, so it counts positions without the moved id.
		order.remove(new Integer(id));
		order.insertElementAt(new Integer(id), index);
	}

	public Vector<Integer> getGroupNodes(int id){
		return groups.get(id).getNodes();
	}

	public Vector<Integer> getGroupEdges(int id){
		return groups.get(id).getEdges();
	}

	public void addNodeToGroup(int nodeId, int groupId){
		groups.get(groupId).addNode(nodeId);
	}

	public void addEdgeToGroup(int edgeId, int groupId){
		groups.get(groupId).addEdge(edgeId);
	}

	public void removeNodeFromGroup(int nodeId, int groupId){
		// Boxed so the node id is removed as a value, not as an index.
		groups.get(groupId).removeNode(new Integer(nodeId));
	}

	public void removeEdgeFromGroup(int edgeId, int groupId){
		groups.get(groupId).removeEdge(new Integer(edgeId));
	}


	//// GROUP
	//// GROUP
	//// GROUP

	/**
	 * A group of nodes and edges.
	 */
	public class Group{

		/**
		 * Null until addGroup or the XML attribute sets it; getId unboxes it.
		 */
		Integer id;
		/**
		 * setShow writes all three flags, while setShowNodes and setShowEdges leave show
		 * unchanged.
		 */
		boolean show;
		boolean showNodes;
		boolean showEdges;

		String label;
		Vector<Integer> nodes;
		Vector<Integer> edges;

		public Group(){
			this("");
		}

		public Group(String label){
			this(label,true);
		}

		/**
		 * One show value starts all three flags.
		 */
		public Group(String label, boolean show){
			super();
			this.label = label;
			this.show = show;
			this.showNodes = show;
			this.showEdges = show;
			nodes = new Vector<>();
			edges = new Vector<>();
		}

		/**
		 * The label defaults to "new group" and show to true; both per-kind flags copy show.
		 */
		public Group(Element group){
			this(	XMLUtils.getAttrib(group, "label", "new group", false),
					XMLUtils.getBooleanAttrib(group, "show", true)
					);
			getContent(group);
		}

		private void getContent(Element group){

			id = XMLUtils.getIntAttrib(group, "id");

			// Both attributes are "|"-separated names and default to empty vectors.
			Vector<String> nodeNames = XMLUtils.getVectorAttrib(group, "nodes", new Vector<String>(), false, "|");

			Vector<String> edgeNames = XMLUtils.getVectorAttrib(group, "links", new Vector<String>(), false, "|");

			for(String nodeName:nodeNames){
				// Names are looked up in the image, so the lookup depends on the image already
				// holding those nodes and edges.
				nodes.add(getJsim().getNodeUID(nodeName));
			}

			for(String edgeNameFromTo:edgeNames){
				edges.add(getJsim().getEdgeUID(edgeNameFromTo));
			}

		}

		public int getId(){
			return id;
		}
		public void setId(int id){
			this.id = id;
		}

		/**
		 * NODE and EDGE give their own flags; every other target gives the group flag.
		 */
		public boolean isShow(GraphObjects target){
			switch(target){
			case NODE:return showNodes;
			case EDGE:return showEdges;
			default:return show;		
			}
		}
		public void setShow(boolean show){
			this.show = show;
			setShowNodes(show);
			setShowEdges(show);
		}

		public void setShowNodes(boolean show){
			this.showNodes = show;
		}

		public void setShowEdges(boolean show){
			this.showEdges = show;
		}


		public String getLabel(){
			return label;
		}
		public void setLabel(String name){
			this.label = name;
		}

		public Vector<Integer> getNodes(){
			return nodes;
		}
		/**
		 * The given vector is stored as it is, so the caller and the group share it;
		 * duplicateGroup clones for this reason.
		 */
		public void setNodes(Vector<Integer> nodes){
			this.nodes = nodes;
		}

		public Vector<Integer> getEdges(){
			return edges;
		}
		public void setEdges(Vector<Integer> edges){
			this.edges = edges;
		}

		public void addNode(int node){
			nodes.add(node);
		}
		public void addEdge(int edge){
			edges.add(edge);
		}

		public void removeNode(Integer node){
			// Removes the first element equal to the value, leaving any repeats.
			nodes.remove(node);
		}
		public void removeEdge(Integer edge){
			edges.remove(edge);
		}

		public JSONObject getData(){

			JSONObject dataPackage = new JSONObject();
			// The live vectors go into the package, not copies.
			dataPackage.put("nodes", getNodes());
			dataPackage.put("links", getEdges());

			return dataPackage;

		}

		public String getNodeIDs(){
			// Joins node ids with "|" and then drops the trailing separator, giving "A|B" for two
			// nodes and "" for none.
			StringBuffer nids = new StringBuffer();
			for(int node:nodes){
				nids.append(getJsim().getNode(node).getId()+"|");
			}
			if(nids.length()>0) nids.deleteCharAt(nids.length()-1); 
			return nids.toString();
		}

		public String getEdgeIDs(){
			// Edge ids become edges through the image, which builds the name string.
			return getJsim().getLinkNames(ObjectGetter.map(edges, edge -> getJsim().getEdge(edge)));
		}

		public Element toXML(){

			Element r = new Element("group");
			r.setAttribute("id", ""+id);
			r.setAttribute("label", label);
			r.setAttribute("nodes", getNodeIDs());
			r.setAttribute("links", getEdgeIDs());
			// Only show is written; on reading, showNodes and showEdges both take this value.
			r.setAttribute("show", ""+show);
			return r;
		}

	}

	
	//// MENU
	//// UI
	//// MENU
	
	private class GUI{
		
		/**
		 * Reused for every dialog; newDialog starts each one over.
		 */
		MessageDialog messageDialog;

		public GUI(MessageDialog messageDialog){
			this.messageDialog = messageDialog;
		}
		
		private void newGroup(boolean fromSel){
			messageDialog.newDialog("New Group");
			messageDialog.textboxInput(new GraphMenu.GraphMenuAction(){
				@Override
				public void processMenuAction(Object... param){
					// fromSel is captured from the call, so the typed label and that flag reach
					// Groups.newGroup together.
					Groups.this.newGroup((String)param[0],fromSel);
				}				
			});
			messageDialog.show();
		}
		
		private void renameGroup(int groupId, Listcell cell){
			messageDialog.newDialog("Rename Group");
			messageDialog.textboxInput(new GraphMenu.GraphMenuAction(){
				@Override
				public void processMenuAction(Object... param){
					String name = (String)param[0];
					cell.setLabel(name);
					// The cell and the stored group are both renamed, so the dialog needs no
					// rebuild.
					getGroup(groupId).setLabel(name);
				}				
			});
			messageDialog.show();
		}
		
		private void showGroups(){
			messageDialog.newDialog("Groups");

			// A random id keeps repeated Listboxes from clashing on one id.
			String id = StringUtils.generateRandomString(8);

			Hbox hbox = new Hbox();
			Listbox listb = new Listbox();
			listb.setId(id);
			listb.setWidth("500px");	
			listb.setHeight("300px");
			// The Listbox also takes drops, so a row dropped below the last one is appended in
			// move.
			listb.setDroppable("true");
			listb.addEventListener("onDrop", e-> move(e));
			listb.setOddRowSclass("non-odd"); 	

			Listhead lhead = new Listhead();
			Listheader lheader0 = new Listheader("Label");
			Listheader lheader2 = new Listheader("Duplicate");
			lheader2.setWidth("70px");
			Listheader lheader3 = new Listheader("Remove");
			lheader3.setWidth("70px");
			Listheader lheader5 = new Listheader("Visible");
			lheader5.setWidth("70px");			
			Listheader lheader6 = new Listheader("Nodes");
			lheader6.setWidth("70px");
			Listheader lheader7 = new Listheader("Edges");
			lheader7.setWidth("70px");
			lhead.appendChild(lheader0);
			lhead.appendChild(lheader2);
			lhead.appendChild(lheader3);
			lhead.appendChild(lheader5);
			lhead.appendChild(lheader6);
			lhead.appendChild(lheader7);
			listb.appendChild(lhead);

			// Rows follow display order, so row position matches the position in order.
			for(int gid:order){
				Groups<V,E>.Group g = getGroup(gid);
				addGroup(listb, g);
			}

			hbox.appendChild(listb);
			messageDialog.show(hbox);
		}
		
		private void addGroup(Listbox box, Groups<V,E>.Group group){

			Listitem li = new Listitem();
			// move reads this attribute to learn which group was dragged.
			li.setAttribute("groupID", group.id);
			li.setDraggable("true");
			li.setDroppable("true");
			li.addEventListener("onDrop", e-> move(e));

			Listcell lc1 = new Listcell(group.getLabel());
			lc1.addEventListener("onDoubleClick", e->{renameGroup(group.id,(Listcell)e.getTarget());});
			li.appendChild(lc1);

			Listcell lc2 = new Listcell();
			String duplicate = "/img/icons/stock_slide-duplicate.png";
			lc2.setSrc(duplicate); 
			lc2.addEventListener("onClick", e->{duplicateGroup(group.id, e.getTarget());});
			li.appendChild(lc2);

			Listcell lc3 = new Listcell();
			String delete = "/img/icons/gtk-delete.png";
			lc3.setSrc(delete);
			lc3.addEventListener("onClick", e->{removeGroup(group.id, e.getTarget());});
			li.appendChild(lc3);

			Listcell lc4 = new Listcell();
			Listcell lc5 = new Listcell();
			Listcell lc6 = new Listcell();

			boolean show = group.isShow(GraphObjects.GROUP);
			boolean showNodes = group.isShow(GraphObjects.NODE);
			boolean showEdges = group.isShow(GraphObjects.EDGE);

			Radiogroup rg = new Radiogroup();
			Radio rshow = new Radio("+");
			Radio rhide = new Radio("-"); 
			rg.appendChild(rshow);
			rg.appendChild(rhide);

			// In each Radiogroup the "+" radio is child 0 and "-" is child 1; toggleGroupSelection
			// depends on this.
			if(show) rshow.setChecked(true);
			else rhide.setChecked(true);

			lc4.appendChild(rg);
			// All three cells go to every handler so one toggle can update the other radios.
			lc4.addEventListener("onClick", e->{toggleGroupSelection(group.id, lc4, lc5, lc6, GraphObjects.GROUP);});
			rg.addEventListener("onCheck", e->{toggleGroupSelection(group.id, lc4, lc5, lc6, GraphObjects.GROUP);}); // a click on the radio itself does not reach the cell
			li.appendChild(lc4);


			Radiogroup rgn = new Radiogroup();
			Radio rshown = new Radio("+");
			Radio rhiden = new Radio("-"); 
			rgn.appendChild(rshown);
			rgn.appendChild(rhiden);

			if(showNodes) rshown.setChecked(true);
			else rhiden.setChecked(true);

			lc5.appendChild(rgn);
			lc5.addEventListener("onClick", e->{toggleGroupSelection(group.id, lc4, lc5, lc6,GraphObjects.NODE);});
			rgn.addEventListener("onCheck", e->{toggleGroupSelection(group.id, lc4, lc5, lc6, GraphObjects.NODE);}); // a click on the radio itself does not reach the cell
			li.appendChild(lc5);

			Radiogroup rge = new Radiogroup();
			Radio rshowe = new Radio("+");
			Radio rhide2 = new Radio("-"); 
			rge.appendChild(rshowe);
			rge.appendChild(rhide2);

			if(showEdges) rshowe.setChecked(true);
			else rhide2.setChecked(true);

			lc6.appendChild(rge);		
			lc6.addEventListener("onClick", e->{toggleGroupSelection(group.id, lc4, lc5, lc6, GraphObjects.EDGE);});
			rge.addEventListener("onCheck", e->{toggleGroupSelection(group.id, lc4, lc5, lc6, GraphObjects.EDGE);}); // a click on the radio itself does not reach the cell
			li.appendChild(lc6);
			box.appendChild(li);
		}
		
		private void duplicateGroup(int id, Component target){
			// get group and copy label + data
			Group g = getGroup(id);
			Group g0 = new Group(g.getLabel()+" (duplicate)");
			// Clones keep the copy's lists apart from the original's.
			Vector<Integer> nodes = (Vector<Integer>)g.getNodes().clone();
			Vector<Integer> edges = (Vector<Integer>)g.getEdges().clone();
			g0.setNodes(nodes);
			g0.setEdges(edges);
			// The group gets its id first, so that its row carries it. The cell's parent is the
			// Listitem and its parent the Listbox.
			Groups.this.addGroup(g0);
			
			// The click target's parent is the Listitem and its parent the Listbox, where the new
			// row is appended.
			addGroup((Listbox) target.getParent().getParent(),g0);
		}
		
		private void removeGroup(int id, Component target){
			// All members are shown first so the removed group leaves none hidden; then its row,
			// the target cell's parent, is detached.
			toggleGroup(id, true, GraphObjects.GROUP);
			target.getParent().detach();
			Groups.this.removeGroup(id);
			// Passing the first group's own show value changes nothing stored but makes
			// toggleGroup recompute and resend from every remaining group.
			if(groups.size()>0) toggleGroup(order.firstElement(), getGroup(order.firstElement()).show,GraphObjects.GROUP);  // re-apply visibility starting with the first group
		}
		
		private void toggleGroupSelection(int id, Listcell l0, Listcell l1, Listcell l2, GraphObjects group){

			Group g = getGroup(id);

			// The new state is the opposite of the current one; index picks "+" (0) for showing
			// and "-" (1) for hiding.
			boolean show = !g.isShow(group);

			int index = 0;
			if(show)index = 0;
			else index = 1;

			switch(group){
			case GROUP:
				toggleGroup(id, show, group);

				// A cell's first child is its Radiogroup.
				Radio b0 = (Radio) l0.getFirstChild().getChildren().get(index);
				b0.setChecked(true);
				Radio b1 = (Radio) l1.getFirstChild().getChildren().get(index);
				b1.setChecked(true);
				Radio b2 = (Radio) l2.getFirstChild().getChildren().get(index);
				b2.setChecked(true);
				break;

			case NODE:
				toggleGroup(id, show, group);

				Radio b1n = (Radio)l1.getFirstChild().getChildren().get(index);
				b1n.setChecked(true);
				// After a node toggle the group counts as shown while nodes or edges are visible;
				// otherwise setShow(false) clears all three flags.
				if(g.showNodes || g.showEdges){ 
					Radio b0n = (Radio)l0.getFirstChild().getChildren().get(0);
					b0n.setChecked(true);
					g.show=true;
				} else{ 
					Radio b0n = (Radio)l0.getFirstChild().getChildren().get(index);
					b0n.setChecked(true);
					g.setShow(show);
				}
				break;

			case EDGE:
				// Showing edges toggles the whole group, so its nodes become visible too and their
				// radio moves to "+"; hiding edges touches only edges.
				if(show){
					group = GraphObjects.GROUP;
					Radio b1e = (Radio)l1.getFirstChild().getChildren().get(index);
					b1e.setChecked(true);
				}
				toggleGroup(id, show, group);

				Radio b2e = (Radio)l2.getFirstChild().getChildren().get(index); 
				b2e.setChecked(true);
				if(g.showNodes || g.showEdges){
					Radio b0e = 	(Radio)l0.getFirstChild().getChildren().get(0);			
					b0e.setChecked(true);
					g.show=true;
				} else{ 
					Radio b0e = (Radio)l0.getFirstChild().getChildren().get(index);
					b0e.setChecked(true);
					g.setShow(show);
				}
				break;
			}
		}

		
	

		private void move(org.zkoss.zk.ui.event.Event ev){

			Component targetc = ((DropEvent)ev).getTarget();
			Listitem source = (Listitem) ((DropEvent)ev).getDragged();

			int moveid = (Integer)source.getAttribute("groupID");

			int pos = -1;
			if(targetc instanceof Listitem){
				Listitem target = (Listitem)targetc;
				// Dropping a row onto the row just after it would not move it, so nothing happens.
				if(target.getPreviousSibling() != null && target.getPreviousSibling().equals(source)) return;
				target.getParent().insertBefore(source, target);
				int j = 0;
				// Counts only Listitems, skipping the Listhead, so j matches the position in
				// order.
				for(Component c:target.getParent().getChildren()){
					if(c instanceof Listhead) continue;
					if(((Integer)((Listitem)c).getAttribute("groupID")) == moveid){
						pos = j; break;
					}
					j++;
				}
			}else{ // Listbox
				targetc.appendChild(source);
				// Children include the Listhead, so with a head and three rows the size is 4 and
				// the last row's position is 2.
				pos = targetc.getChildren().size()-1-1;
			}

			if(pos>=0)orderGroups(moveid, pos);
			// Visibility is re-applied because order decides which group overrides which.
			toggleGroup(moveid, getGroup(moveid).show,GraphObjects.GROUP);
		}
		
	}
	
}
