package lmu.dv.graph;

import edu.uci.ics.jung.algorithms.layout.Layout;
import edu.uci.ics.jung.graph.Graph;
import edu.uci.ics.jung.visualization.VisualizationViewer;
import edu.uci.ics.jung.visualization.annotations.AnnotatingGraphMousePlugin;
import edu.uci.ics.jung.visualization.control.AnimatedPickingGraphMousePlugin;
import edu.uci.ics.jung.visualization.control.CrossoverScalingControl;
import edu.uci.ics.jung.visualization.control.EditingGraphMousePlugin;
import edu.uci.ics.jung.visualization.control.EditingModalGraphMouse;
import edu.uci.ics.jung.visualization.control.EditingPopupGraphMousePlugin;
import edu.uci.ics.jung.visualization.control.LabelEditingGraphMousePlugin;
import edu.uci.ics.jung.visualization.control.ModalGraphMouse;
import edu.uci.ics.jung.visualization.control.PickingGraphMousePlugin;
import edu.uci.ics.jung.visualization.control.RotatingGraphMousePlugin;
import edu.uci.ics.jung.visualization.control.ScalingGraphMousePlugin;
import edu.uci.ics.jung.visualization.control.ShearingGraphMousePlugin;
import edu.uci.ics.jung.visualization.control.TranslatingGraphMousePlugin;
import edu.uci.ics.jung.visualization.picking.ShapePickSupport;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JPopupMenu;

import lmu.utils.LogConfig;
import lmu.utils.Logger;

import org.apache.commons.collections15.Factory;

/**
 * Mouselistener that forwards node, edge and background mouse events to
 * the ClickHandler and BackgroundClickHandler listeners added to it
 */
public class MouseListener extends EditingModalGraphMouse<Node, Edge> {
	Logger log = LogConfig.getLogger();

	Vector<ClickHandler> click_handlers = new Vector<>();

	Vector<BackgroundClickHandler> bgclick_handlers = new Vector<>();

	VisualizationViewer vv;

	Graph<Node, Edge> graph;

	Layout<Node, Edge> layout;

	ShapePickSupport<Node, Edge> access;

	PopupPlugin popupPlugin;

	public void addClickHandler(ClickHandler ch) {
		click_handlers.add(ch);
	}

	public void addBackgroundClickHandler(BackgroundClickHandler ch) {
		bgclick_handlers.add(ch);
	}

	static class EditorVertexFactory implements Factory<Node> {
		static int i = 0;

		public Node create() {
			return new Node("vertex" + ++i);
		}
	}

	static class EditorEdgeFactory implements Factory<Edge> {
		int i = 0;

		public Edge create() {
			return new Edge((Node) null, null, null);
		}
	}

	public class PopupPlugin extends EditingPopupGraphMousePlugin<Node, Edge> {
		public PopupPlugin() {
			super(new EditorVertexFactory(), new EditorEdgeFactory());
		}

		public void clearMenu() {
			popup = new JPopupMenu();
		}

		@Override
		protected void handlePopup(MouseEvent e) {
			// Starts from an empty menu on every popup so entries from an earlier popup do not
			// pile up before super fills it.
			popup = new JPopupMenu();
			System.out.println("handling popup at: " + e);
			super.handlePopup(e);
		}
	}

	int edge_click_width = 8;

	/**
	 * setup a java editor display
	 * 
	 * @param vv
	 */
	public MouseListener(VisualizationViewer<Node, Edge> vv) {
		super(vv.getRenderContext(), new EditorVertexFactory(),
				new EditorEdgeFactory());
		this.vv = vv;
		// Installs this object as the viewer's mouse handler; the key listener lets mode keys
		// switch between picking and editing.
		vv.setGraphMouse(this);
		vv.addKeyListener(getModeKeyListener());
		layout = vv.getGraphLayout();
		graph = layout.getGraph();
		// Assumes the viewer's pick support is a ShapePickSupport; any other kind fails here with
		// a ClassCastException.
		access = (ShapePickSupport) vv.getPickSupport();
		// Pick tolerance uses the same width as the edge probe in handleClick, so both agree on
		// how near a click must be.
		access.setPickSize(edge_click_width);
		// Leaves the mouse in picking mode, whatever mode loadPlugins set.
		setMode(ModalGraphMouse.Mode.PICKING);
	}

	/**
	 * setup a jgml viewpanel
	 * 
	 * @param image
	 */
	public MouseListener(NetworkImage image, ClickHandler handler) {
		this(image.getVisualizationViewer());
		if (handler != null)
			addClickHandler(handler);
	}

	/**
	 * Only the scaling plugin is added here, so zooming works in every mode; the mode-specific
	 * plugins are installed by setMode.
	 */
	@Override
	protected void loadPlugins() {
		pickingPlugin = new PickingGraphMousePlugin<Node, Edge>();
		animatedPickingPlugin = new AnimatedPickingGraphMousePlugin<Node, Edge>();
		// Left-button drag pans the view.
		translatingPlugin = new TranslatingGraphMousePlugin(
				InputEvent.BUTTON1_MASK);
		scalingPlugin = new ScalingGraphMousePlugin(
				new CrossoverScalingControl(), 0, in, out);
		rotatingPlugin = new RotatingGraphMousePlugin();
		shearingPlugin = new ShearingGraphMousePlugin();
		editingPlugin = new EditingGraphMousePlugin<Node, Edge>(vertexFactory,
				edgeFactory);
		labelEditingPlugin = new LabelEditingGraphMousePlugin<Node, Edge>();
		annotatingPlugin = new AnnotatingGraphMousePlugin<Node, Edge>(rc);
		popupEditingPlugin = popupPlugin = new PopupPlugin();
		popupPlugin = new PopupPlugin();

		this.add(scalingPlugin);
		setMode(ModalGraphMouse.Mode.EDITING);
	}

	/**
	 * A double click edits a label in editing mode; in picking mode it is the click handlers'
	 * (a workflow opens its sub-workflow there).
	 */
	@Override
	protected void setPickingMode() {
		super.setPickingMode();
		remove(labelEditingPlugin);
	}

	@Override
	protected void setEditingMode() {
		super.setEditingMode();
		add(labelEditingPlugin);
	}

	public void handlePopup(MouseEvent e) {
		System.out.println("handling popup!!");
	}

	/**
	 * Called from both mousePressed and mouseClicked, so one click reaches the ClickHandlers
	 * twice: on press and on click.
	 */
	public void handleClick(MouseEvent event) {
		// get position of click
		int x = event.getX();
		int y = event.getY();

		// check for vertex and create corresponding vertex event
		Node vertex = access.getVertex(layout, x, y);
		// A node hit wins over an edge under the same point.
		if (vertex != null) {
			for (ClickHandler ch : click_handlers)
				ch.onNodeClicked(vertex);
			return;
		}
		// probe points to the right of the click for hitting an edge
		for (int d = 0; d < edge_click_width; d += 2) {
			// check for edge at that offset
			Edge edge = access.getEdge(layout, x + d, y);
			if (edge == null)
				continue;
			// found edge so create Edgeclicked Event
			for (ClickHandler ch : click_handlers) {
				ch.onEdgeclicked(edge);
			}
			return;
		}
		// otherwise handle as background click
		if (event.getID() == MouseEvent.MOUSE_CLICKED)
			for (BackgroundClickHandler ch : bgclick_handlers) {
				ch.onBackgroundClicked(event);
			}
	}

	public void mouseClicked(MouseEvent event) {
		handleClick(event);
		popupPlugin.clearMenu();
		super.mouseClicked(event);
	}

	public void mousePressed(MouseEvent event) {
		popupPlugin.clearMenu();
		handleClick(event);
		// onPressed is sent for every press, including presses on nodes and edges.
		for (BackgroundClickHandler ch : bgclick_handlers)
			ch.onPressed(event);
		// A handler can consume the event to keep the picking and translating plugins from acting
		// on it.
		if (!event.isConsumed())
			super.mousePressed(event);
	}

	public void mouseDragged(MouseEvent event) {
		for (BackgroundClickHandler ch : bgclick_handlers)
			ch.dragged(event);
		// Same rule as mousePressed: a consumed drag stops here.
		if (!event.isConsumed())
			super.mouseDragged(event);
	}

	public interface ClickHandler {
		/**
		 * interface for objects that want to be informed about node clicks
		 * 
		 * @param n
		 *            the node that was clicked on
		 */
		public void onNodeClicked(Node n);

		/**
		 * interface for objects that want to be informed about edge clicks
		 * 
		 * @param e
		 *            the edge that was clicked on
		 */
		public void onEdgeclicked(Edge e);
	}

	/**
	 * onPressed and dragged get every press and drag, not only those on the background.
	 */
	public interface BackgroundClickHandler {
		public void onBackgroundClicked(MouseEvent event);

		public void onPressed(MouseEvent event);
		
		public void dragged(MouseEvent event);
	}
}
