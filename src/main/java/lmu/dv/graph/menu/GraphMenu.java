/*
 * Builds the graph editor's ZK menus and routes their clicks to a D3GraphCanvas: a menubar, an app
 * menu with a console, and right-click popups for the canvas, nodes, edges and background images.
 * The constructor fills two name-keyed listener maps through registerEvents and attaches itself to
 * the canvas. createMenubar, createContextMenu and createAppMenu then build the components,
 * looking each listener up by name. Most actions call canvas methods directly or open EditDialog
 * or MessageDialog windows. Background image uploads and removals rebuild the removal lists
 * afterwards, and checkable settings live in the options map, read back by id.
 */
package lmu.dv.graph.menu;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import lmu.dv.graph.BackgroundImage;
import lmu.dv.graph.GraphObjects;
import lmu.dv.js.D3GraphCanvas;
import lmu.dv.js.JSCanvas;
import lmu.utils.LogConfig;
import lmu.utils.Logger;

import org.apache.commons.io.IOUtils;
import org.zkoss.util.media.Media;
import org.zkoss.zhtml.Br;
import org.zkoss.zhtml.Text;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zk.ui.event.UploadEvent;
import org.zkoss.zul.Div;
import org.zkoss.zul.Filedownload;
import org.zkoss.zul.Include;
import org.zkoss.zul.Menu;
import org.zkoss.zul.Menubar;
import org.zkoss.zul.Menuitem;
import org.zkoss.zul.Menupopup;
import org.zkoss.zul.Menuseparator;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.Window;

/**
 * Graph menu bar
 */
public class GraphMenu extends Div
{
	private static final long serialVersionUID = 1L;
	/**
	 * Target of every action; also the parent this component attaches itself to in the
	 * constructor.
	 */
	private D3GraphCanvas canvas;
	/**
	 * Container for the four context popups; createContextMenu fills it and appends it to this
	 * component.
	 */
	private Div contextmenu;
	Menubar menubar;
	/**
	 * xmlGraphPopup lists preloaded graph files and is replaced by createMenubar and
	 * resetUserXMLGraphList; the other four are created once here and filled by createContextMenu.
	 */
	Menupopup xmlGraphPopup, nodeContextMenu, edgeContextMenu, bgImgContextMenu, canvasContextMenu;
	/**
	 * Holds the dialog most recently opened by newNode, newEdge, editNodes or editEdges; stays
	 * null until one of them runs.
	 */
	private EditDialog editDialog;
	protected MessageDialog messageDialog;
	/**
	 * The constructor gives this an unattached Div; createAppMenu swaps in the one it actually
	 * shows.
	 */
	private Div menuConsole;
	/**
	 * Action name to click listener; filled by registerEvents and attachEvent, read by getEvent
	 * while the menus are built.
	 */
	private HashMap<String, EventListener<? extends Event>> events;
	/**
	 * Same as events but for file-upload menu items, which receive UploadEvent.
	 */
	private HashMap<String, EventListener<UploadEvent>> uploadEvents;
	/**
	 * Checkable menu items keyed by the name given to addBooleanOption, which is also their
	 * component id.
	 */
	private HashMap<String, Menuitem> options;
	Logger log = LogConfig.getLogger();
	/**
	 * Page name appended to "/dv/graph/doc/" when showHelp builds the Include path.
	 */
	private final String doc="grapheditor.html";

	/**
	 * Instantiates a new graph menu.
	 *
	 * @param canvas
	 */
	public GraphMenu(D3GraphCanvas canvas)
	{
		// Delegates with a horizontal orientation, which goes to the Menubar the other constructor
		// creates.
		this("horizontal", canvas);
	}

	/**
	 * Instantiates a new graph menu.
	 *
	 * @param orient
	 *            "horizontal", "vertical" or null
	 * @param canvas
	 */
	public GraphMenu(String orient, D3GraphCanvas canvas)
	{
		this.canvas = canvas;
		this.contextmenu = new Div();
		this.xmlGraphPopup = new Menupopup();
		this.nodeContextMenu = new Menupopup();
		this.edgeContextMenu = new Menupopup();
		this.bgImgContextMenu = new Menupopup();
		this.canvasContextMenu = new Menupopup();
		// createMenubar later assigns a new Menubar with no orientation, so this orientation only
		// holds if createMenubar is never called.
		this.menubar = new Menubar(orient);
		this.events = new HashMap<String, EventListener<? extends Event>>();
		this.uploadEvents = new HashMap<String, EventListener<UploadEvent>>();
		this.options = new HashMap<String, Menuitem>();
		this.menuConsole = new Div();

		// Must run before any create* method, because those resolve their listeners from the maps
		// at build time.
		registerEvents();
		// Attaching to the canvas puts the menu into the same component tree, so dialogs and
		// queries can work once it is on a page.
		canvas.appendChild(this);
	}

	/**
	 * Gets the edit dialog.
	 *
	 * @return the edit dialog
	 */
	public EditDialog getEditDialog()
	{
		return this.editDialog;
	}

	/**
	 * Register upload event.
	 *
	 * @param eventName
	 *            the event name
	 * @param ueventListener
	 *            the event listener
	 */
	public void registerUploadEvent(String eventName,
			EventListener<UploadEvent> ueventListener)
	{
		// A later registration under the same name replaces the map entry. Items built earlier
		// keep the listener they were given; the one exception is "Load XML", which resolves its
		// listener at click time.
		uploadEvents.put(eventName, ueventListener);
	}

	/**
	 * Adds menu item.
	 *
	 * @param menu
	 *            the menu
	 */
	public void addTopMenuItem(Menu menu)
	{
		// Appends to whichever Menubar the field holds at call time; call after createMenubar so
		// the menu lands on the bar that is shown.
		this.menubar.appendChild(menu);
	}

	/**
	 * Get upload event listener.
	 *
	 * @param uploadEventName
	 *            the event name
	 * @return the upload event listener
	 */
	public EventListener<UploadEvent> getUploadEvent(String uploadEventName)
	{
		// An unknown name yields a listener that only logs a warning, so building an item with an
		// unregistered name never fails; its clicks just do nothing.
		if (!uploadEvents.containsKey(uploadEventName)) return new EventListener<UploadEvent>()
		{
			public void onEvent(UploadEvent eventNotFound) throws Exception
			{
				log.warn("UNDEFINED MENUBAR UPLOADEVENT!");
			}
		};
		return uploadEvents.get(uploadEventName);
	}

	/**
	 * Attach new zk event listener.
	 *
	 * @param eventName
	 *            the given event name
	 * @param listener
	 *            the listener
	 */
	public void attachEvent(String eventName,
			EventListener<? extends Event> listener)
	{
		events.put(eventName, listener);
	}

	/**
	 * Get event listener.
	 *
	 * @param eventName
	 *            the event name
	 * @return the event listener
	 */
	public EventListener<? extends Event> getEvent(final String eventName)
	{
		// As with uploads, an unknown name gets a logging-only listener. This one names the
		// missing event, because eventName is captured by the anonymous class.
		if (!events.containsKey(eventName)) return new EventListener<Event>()
		{
			public void onEvent(Event eventNotFound) throws Exception
			{
				log.warn("UNDEFINED MENUBAR EVENT -> " + eventName);
			}
		};
		return events.get(eventName);
	}

	/**
	 * Creates the context popup menus.
	 */
	@SuppressWarnings("serial")
	public void createContextMenu()
	{
		// Each id set here identifies the item or popup among components; the removal popup ids
		// are looked up again by updateBGimagesList.
		canvasContextMenu.setId("canvasContextMenu");
			Menuitem zoomInCanvasContext = new Menuitem("Zoom: +",
					"/img/icons/gtk-zoom-in.png");
			// The "type" attribute carries "+" or "-" to the shared doZoom listener, which reads
			// it from the event target. One listener thus serves both directions, both here and in
			// the View menu.
			zoomInCanvasContext.setAttribute("type", "+");
			zoomInCanvasContext.addEventListener("onClick",
					getEvent("doZoom"));
			Menuitem zoomOutCanvasContext = new Menuitem("Zoom: -",
					"/img/icons/gtk-zoom-out.png");
			zoomOutCanvasContext.setAttribute("type", "-");
			zoomOutCanvasContext.addEventListener("onClick",
					getEvent("doZoom"));
		canvasContextMenu.appendChild(zoomInCanvasContext);
		canvasContextMenu.appendChild(zoomOutCanvasContext);
		canvasContextMenu.appendChild(new Menuseparator());

			Menuitem fitToViewportContext = new Menuitem(
					"Fit to Viewport", "/img/icons/gtk-zoom-100.png");
			fitToViewportContext.setId("contextMenuResetView");
			fitToViewportContext.addEventListener(Events.ON_CLICK, getEvent("doResetView"));
		canvasContextMenu.appendChild(fitToViewportContext);
		
		canvasContextMenu.appendChild(new Menuseparator());
		
			Menuitem addNodeContextMenu = new Menuitem("New Node", "/img/icons/gtk-new.png");
			addNodeContextMenu.setId("contextNewNode");
			addNodeContextMenu.addEventListener(Events.ON_CLICK, getEvent("newNode"));
		canvasContextMenu.appendChild(addNodeContextMenu);
			Menuitem addEdgeContextMenu = new Menuitem("New Edge", "/img/icons/gtk-new.png");
			addEdgeContextMenu.setId("contextNewEdge");
			addEdgeContextMenu.addEventListener(Events.ON_CLICK, getEvent("newEdge"));
		canvasContextMenu.appendChild(addEdgeContextMenu);
			Menuitem addbgimgContextMenuCanvas = new Menuitem("Add Background Image", "/img/icons/gtk-open.png");
			addbgimgContextMenuCanvas.setId("contextMenuAddbgimgCanvas");
			// Upload mode makes a click open a file chooser, and the chosen file arrives as an
			// ON_UPLOAD event instead of ON_CLICK.
			addbgimgContextMenuCanvas.setUpload("true");
			addbgimgContextMenuCanvas.addEventListener(Events.ON_UPLOAD, getUploadEvent("uploadBgImage"));
		canvasContextMenu.appendChild(addbgimgContextMenuCanvas);
		
		contextmenu.appendChild(canvasContextMenu);
		
		//on node contextmenu
		nodeContextMenu.setId("nodeContextMenu");
			Menuitem editNodesContext = new Menuitem("Edit selected Nodes", "/img/icons/gtk-edit.png");
			editNodesContext.setId("contextMenuEditNodes");
			editNodesContext.addEventListener(Events.ON_CLICK, getEvent("editNodes"));
		nodeContextMenu.appendChild(editNodesContext);
			Menuitem removeNodesContext = new Menuitem("Remove selected Nodes", "/img/icons/gtk-delete.png");
			removeNodesContext.setId("contextMenuRemoveNodes");
			removeNodesContext.addEventListener(Events.ON_CLICK,getEvent("removeNodes"));
		nodeContextMenu.appendChild(removeNodesContext);
		nodeContextMenu.appendChild(new Menuseparator());
		// Before the popup shows, the canvas refreshes its copy of the browser-side selection, so
		// Edit/Remove act on what is selected at right-click time rather than on stale server
		// data.
		nodeContextMenu.addEventListener(Events.ON_OPEN, new EventListener()
		{
			public void onEvent(Event data) throws Exception
			{
				canvas.getClientSideSelections();  //client data update needed here
			}
		});
		contextmenu.appendChild(nodeContextMenu);
		
		//on edge contextmenu
		edgeContextMenu.setId("edgeContextMenu");
			Menuitem editEdgesContext = new Menuitem("Edit selected Edges", "/img/icons/gtk-edit.png");
			editEdgesContext.setId("contextMenuEditEdges");
			editEdgesContext.addEventListener(Events.ON_CLICK,getEvent("editEdges"));
		edgeContextMenu.appendChild(editEdgesContext);
			Menuitem removeEdgesContext = new Menuitem("Remove selected Edges", "/img/icons/gtk-delete.png");
			removeEdgesContext.setId("contextMenuRemoveEdges");
			removeEdgesContext.addEventListener(Events.ON_CLICK,getEvent("removeEdges")); 	
		edgeContextMenu.appendChild(removeEdgesContext);
		edgeContextMenu.appendChild(new Menuseparator());
		edgeContextMenu.addEventListener(Events.ON_OPEN, new EventListener()
		{
			public void onEvent(Event event) throws Exception
			{
				canvas.getClientSideSelections(); //client data update needed here
			}
		});
		contextmenu.appendChild(edgeContextMenu);
		
		//on background image contextmenu
			bgImgContextMenu.setId("bgimageContextMenu");
			Menuitem addbgimgContextMenu = new Menuitem("Add Background Image", "/img/icons/insert-image.png");
			addbgimgContextMenu.setId("contextMenuAddbgimg");
			addbgimgContextMenu.setUpload("true");
			addbgimgContextMenu.addEventListener(Events.ON_UPLOAD, getUploadEvent("uploadBgImage"));
		bgImgContextMenu.appendChild(addbgimgContextMenu);
			Menuitem fixOnBgImageContext = new Menuitem("Fix Nodes on Background Image", "/img/icons/view-sort-descending.png");
			fixOnBgImageContext.setId("contextFixOnBgimg");
			fixOnBgImageContext.addEventListener(Events.ON_CLICK, getEvent("fixOnBgImage"));
		bgImgContextMenu.appendChild(fixOnBgImageContext);
			Menuitem releaseFromBgImageContext = new Menuitem("Release Nodes from Background Image", "/img/icons/view-sort-ascending.png");
			releaseFromBgImageContext.setId("contextReleaseFromBgimg");
			releaseFromBgImageContext.addEventListener(Events.ON_CLICK, getEvent("releaseFromBgImage"));
		bgImgContextMenu.appendChild(releaseFromBgImageContext);
			Menu removebgimgContextMenu = new Menu("Remove Background Image");
			Menupopup removeBgImagesContext = new Menupopup();
			// Starts empty; updateBGimagesList replaces it with one removal entry per background
			// image, reusing this id.
			removeBgImagesContext.setId("contextMenuBgImageList");
		removebgimgContextMenu.appendChild(removeBgImagesContext);
		bgImgContextMenu.appendChild(removebgimgContextMenu);
		
		bgImgContextMenu.addEventListener(Events.ON_OPEN, new EventListener()
		{
			public void onEvent(Event data) throws Exception
			{
				canvas.getClientSideSelections(); //client data update needed here
			}
		});
		
		contextmenu.appendChild(bgImgContextMenu);
		
		// Call once: a second call would re-add items to the same popups and reuse ids.
		appendChild(contextmenu);
	}

	/**
	 * Creates the menubar.
	 */
	public void createMenubar()
	{
		// Replaces the Menubar made in the constructor, so menus added before this call stay on
		// the old, unshown bar.
		menubar = new Menubar();

			menubar.setStyle("z-index:2;");
			menubar.setId("menubar");
			Menu fileMenu = new Menu("File");
				Menupopup fileMenupopup = new Menupopup();
					Menuitem fileMenuItem_LoadXML = new Menuitem("Load XML",
							"/img/icons/gtk-open.png");
					fileMenuItem_LoadXML.setId("load");
					fileMenuItem_LoadXML.setUpload("true");
					// Wrapping the lookup in a listener defers getUploadEvent("loadXML") to click
					// time, so a later registerUploadEvent("loadXML", ...) takes effect; the other
					// items bind their listeners now.
					fileMenuItem_LoadXML.addEventListener(Events.ON_UPLOAD,
							new EventListener()
							{
								@Override
								public void onEvent(Event event) throws Exception
								{
									// The cast holds because ON_UPLOAD events from an
									// upload-enabled Menuitem are UploadEvent instances.
									getUploadEvent("loadXML").onEvent(
											(UploadEvent) event);
								}
							});
				fileMenupopup.appendChild(fileMenuItem_LoadXML);
					Menuitem fileMenuItem_LoaddialogXML = new Menuitem(
							"Paste XML", "/img/icons/edit_paste.png");
					fileMenuItem_LoaddialogXML.setId("loadIns");
					fileMenuItem_LoaddialogXML.addEventListener(Events.ON_CLICK,
							getEvent("dialogXML"));
				fileMenupopup.appendChild(fileMenuItem_LoaddialogXML);
				fileMenupopup.appendChild(new Menuseparator());
					Menuitem fileMenuItem_EditXML = new Menuitem(
							"Edit XML", "/img/icons/gtk-edit.png");
					// The id reads "saveIns", but the action is "showXML", which opens the
					// editable XML dialog via a canvas data callback.
					fileMenuItem_EditXML.setId("saveIns");
					fileMenuItem_EditXML.addEventListener(Events.ON_CLICK,
							getEvent("showXML"));
				fileMenupopup.appendChild(fileMenuItem_EditXML);
				fileMenupopup.appendChild(new Menuseparator());
					Menuitem fileMenuItem_SaveXML = new Menuitem(
							"Download XML", "/img/icons/gtk-floppy.png");
					fileMenuItem_SaveXML.setId("save2xml");
					fileMenuItem_SaveXML.addEventListener(Events.ON_CLICK,
							getEvent("saveXML"));
				fileMenupopup.appendChild(fileMenuItem_SaveXML);
			fileMenu.appendChild(fileMenupopup);
			menubar.appendChild(fileMenu);
				Menu viewMenu = new Menu("View");
				Menupopup viewMenupopup = new Menupopup();
					Menuitem viewMenuitemZoomIn = new Menuitem("Zoom: +",
							"/img/icons/gtk-zoom-in.png");
					viewMenuitemZoomIn.setAttribute("type", "+");
					viewMenuitemZoomIn.addEventListener("onClick",
							getEvent("doZoom"));
					Menuitem viewMenuitemZoomOut = new Menuitem("Zoom: -",
							"/img/icons/gtk-zoom-out.png");
					viewMenuitemZoomOut.setAttribute("type", "-");
					viewMenuitemZoomOut.addEventListener("onClick",
							getEvent("doZoom"));
				viewMenupopup.appendChild(viewMenuitemZoomIn);
				viewMenupopup.appendChild(viewMenuitemZoomOut);
				viewMenupopup.appendChild(new Menuseparator());
					Menuitem viewMenuitemResetView = new Menuitem(
							"Fit to Viewport", "/img/icons/gtk-zoom-100.png");
					// The context-menu counterpart uses id contextMenuResetView, because both
					// items can coexist only with distinct ids.
					viewMenuitemResetView.setId("resetView"); 
					viewMenuitemResetView.addEventListener(Events.ON_CLICK,
							getEvent("doResetView"));
				viewMenupopup.appendChild(viewMenuitemResetView);
				viewMenu.appendChild(viewMenupopup);
				viewMenupopup.appendChild(new Menuseparator());
					Menuitem viewMenuitemReset = new Menuitem("Reset Editor","/img/icons/gtk-clear.png");
					viewMenuitemReset.setId("reset");
					viewMenuitemReset.addEventListener(Events.ON_CLICK,
							getEvent("doReset"));
				viewMenupopup.appendChild(viewMenuitemReset);
			menubar.appendChild(viewMenu);

			Menu editMenu = new Menu("Edit");
				Menupopup editMenupopup = new Menupopup();
					Menuitem editMenuitemAddNode = new Menuitem("New Node", "/img/icons/gtk-new.png");
					editMenuitemAddNode.setId("newNode");
					editMenuitemAddNode.addEventListener(Events.ON_CLICK, getEvent("newNode"));
				editMenupopup.appendChild(editMenuitemAddNode);
					Menuitem editMenuitemAddEdge = new Menuitem("New Edge", "/img/icons/gtk-new.png");
					editMenuitemAddEdge.setId("newEdge");
					editMenuitemAddEdge.addEventListener(Events.ON_CLICK,getEvent("newEdge"));
				editMenupopup.appendChild(editMenuitemAddEdge);
				editMenupopup.appendChild(new Menuseparator());
					Menuitem editMenuitemEditNodes = new Menuitem("Edit selected Nodes", "/img/icons/gtk-edit.png");
					editMenuitemEditNodes.setId("editNodes");
					editMenuitemEditNodes.addEventListener(Events.ON_CLICK,getEvent("editNodes"));
				editMenupopup.appendChild(editMenuitemEditNodes);
					Menuitem editMenuitemEditEdges = new Menuitem("Edit selected Edges", "/img/icons/gtk-edit.png");
					editMenuitemEditEdges.setId("editEdges");
					editMenuitemEditEdges.addEventListener(Events.ON_CLICK,getEvent("editEdges"));
				editMenupopup.appendChild(editMenuitemEditEdges);
				editMenupopup.appendChild(new Menuseparator());
					Menuitem editMenuitemAddBgImage = new Menuitem("Add Background Image", "/img/icons/insert-image.png");
					editMenuitemAddBgImage.setId("addbgimg");
					editMenuitemAddBgImage.setUpload("true");
					editMenuitemAddBgImage.addEventListener(Events.ON_UPLOAD, getUploadEvent("uploadBgImage"));
				editMenupopup.appendChild(editMenuitemAddBgImage);
					Menuitem editMenuitemFixOnBgImage = new Menuitem("Fix Nodes on Background Image", "/img/icons/view-sort-descending.png");
					editMenuitemFixOnBgImage.setId("fixOnBgimg");
					editMenuitemFixOnBgImage.addEventListener(Events.ON_CLICK, getEvent("fixOnBgImage"));
				editMenupopup.appendChild(editMenuitemFixOnBgImage);
					Menuitem editMenuitemReleaseFromBgImage = new Menuitem("Release Nodes from Background Image", "/img/icons/view-sort-ascending.png");
					editMenuitemReleaseFromBgImage.setId("releaseFromBgimg");
					editMenuitemReleaseFromBgImage.addEventListener(Events.ON_CLICK, getEvent("releaseFromBgImage"));
				editMenupopup.appendChild(editMenuitemReleaseFromBgImage);
				editMenupopup.appendChild(new Menuseparator());
					Menuitem editMenuitemRemoveNodes = new Menuitem("Remove selected Nodes", "/img/icons/gtk-delete.png");
					editMenuitemRemoveNodes.setId("removeNodes");
					editMenuitemRemoveNodes.addEventListener(Events.ON_CLICK,getEvent("removeNodes"));
				editMenupopup.appendChild(editMenuitemRemoveNodes);
					Menuitem editMenuitemRemoveEdges = new Menuitem("Remove selected Edges", "/img/icons/gtk-delete.png");
					editMenuitemRemoveEdges.setId("removeEdges");
					editMenuitemRemoveEdges.addEventListener(Events.ON_CLICK,getEvent("removeEdges"));
				editMenupopup.appendChild(editMenuitemRemoveEdges);
					Menu removebgimgMenu = new Menu("Remove Background Image", "/img/icons/gtk-delete.png");
					Menupopup removeBgImages = new Menupopup();
					// updateBGimagesList finds this popup by id through getPopup and swaps it for
					// a freshly built one.
					removeBgImages.setId("menuBgImageList"); 
				removebgimgMenu.appendChild(removeBgImages);
			editMenupopup.appendChild(removebgimgMenu);
			editMenu.appendChild(editMenupopup);
			menubar.appendChild(editMenu);

			Menu optionsmenu = new Menu("Settings");
				Menupopup optionsPopup = new Menupopup();
					// Autocheck lets a click toggle the checkmark; the click listener then pushes
					// the resulting state into the canvas.
					addBooleanOption(optionsPopup, "keepTransformations",
							"Keep Transformations", false)
					.addEventListener(Events.ON_CLICK, new EventListener()
					{
						public void onEvent(Event data) throws Exception
						{
							setKeepTransformations();
						}
					});
				optionsPopup.appendChild(new Menuseparator());
					Menuitem dataProperties = new Menuitem("Show Properties",
							"/img/icons/gtk-properties.png");
					dataProperties.setId("properties");
					dataProperties.addEventListener(Events.ON_CLICK,
							getEvent("showProperties"));
				optionsPopup.appendChild(dataProperties);	
			
			optionsPopup.appendChild(new Menuseparator());
					Menuitem helpIt = new Menuitem("Help",
							"/img/icons/gtk-help.png");
					helpIt.setId("help");
					helpIt.addEventListener(Events.ON_CLICK,
						new EventListener() {
								public void onEvent(Event data) throws Exception
								{
									showHelp();
								}
				});
				optionsPopup.appendChild(helpIt);
				
			optionsmenu.appendChild(optionsPopup);
			menubar.appendChild(optionsmenu);
				
			Menu xmlGraphlistmenu = new Menu("XML");
				// A new popup replaces the one from the constructor, so addGraphMenuItem and
				// resetUserXMLGraphList need this call first, since they use its parent Menu.
				xmlGraphPopup = new Menupopup();
			// Hidden until addGraphMenuItem adds the first file entry.
			xmlGraphlistmenu.setVisible(false);
			xmlGraphlistmenu.setId("xmlgraphlist");
			xmlGraphlistmenu.appendChild(xmlGraphPopup);
			menubar.appendChild(xmlGraphlistmenu);

		appendChild(menubar);
	}
	
	/**
	 * Event Handler to set "keepTransformations" -> canvas action
	 */
	public void setKeepTransformations()
	{
		// Reads the checkmark as the click left it, hands it to the canvas, and writes the same
		// value back so item and canvas agree. Throws NullPointerException if createMenubar has
		// not registered the option.
		boolean keep = getBooleanOption("keepTransformations");
		canvas.keepTransformations(keep);
		options.get("keepTransformations").setChecked(keep);
	}

	/**
	 * Creates the app menu.
	 */
	public void createAppMenu()
	{
		Menubar mb = new Menubar();
		// Floats right so this separate bar sits beside the main menubar rather than below it.
		mb.setStyle("float:right");
			Menu helpMenu = new Menu("Help");
				Menupopup helpMenupopup = new Menupopup();
					Menuitem helpitm = new Menuitem("Help Content",
							"/img/icons/gtk-help.png");
					helpitm.setId("helpcontent");
					helpitm.addEventListener(Events.ON_CLICK, getEvent("showHelp"));
			helpMenupopup.appendChild(helpitm);
					Menuitem hideMenuItem = new Menuitem("Hide Menu",
							"/img/icons/gtk-info.png");
					hideMenuItem.setId("hidemenu");
					hideMenuItem.addEventListener(Events.ON_CLICK,
							getEvent("hideMenu"));
			helpMenupopup.appendChild(hideMenuItem);
					Menuitem about = new Menuitem("About",
							"/img/icons/gtk-about.png");
					about.setId("about");
					about.addEventListener(Events.ON_CLICK, getEvent("showAbout"));
			helpMenupopup.appendChild(about);
			helpMenu.appendChild(helpMenupopup);
		mb.appendChild(helpMenu);
		//append a menuconsole
		this.menuConsole = new Div();
		menuConsole.setId("menuConsole");
		menuConsole.setStyle("border:1px solid grey;");
		this.appendChild(mb);
		this.appendChild(menuConsole);
	}

	/**
	 * Update bgimages list.
	 */
	@SuppressWarnings("serial")
	public void updateBGimagesList()
	{
		log.debug("updating menubar");
		//update menubars , removeBgImages-list
		Menupopup oldPopup = getPopup("menuBgImageList");
		Menu parent4menu = (Menu) oldPopup.getParent();
		// The old popup is detached before the new one gets the same id, since ZK does not allow
		// two components with one id in the same id space.
		oldPopup.detach();  //remove the old popup
		Menupopup newPopup = new Menupopup();
		// The position in canvas.getJSNetworkImage().metaNodes is the item's index and its
		// bgimgID. With three images the items read "remove bgImg [0]" to "[2]".
		int i=0;
		for (BackgroundImage bgImg : (List<BackgroundImage>) (List) canvas.getJSNetworkImage().metaNodes)
		{
			Menuitem rmBgImg = new Menuitem("remove bgImg [" + i + "]",
					"/img/icons/gtk-delete.png");
			rmBgImg.setId("removebgimg"+i);
			// Clicking "[1]" calls processIMGremove(1), which deletes image 1 and rebuilds both
			// lists, so the former "[2]" becomes "[1]". Indices always match the current list
			// order.
			rmBgImg.setAttribute("bgimgID", i);
			rmBgImg.addEventListener(Events.ON_CLICK, new EventListener()
			{
				public void onEvent(Event data) throws Exception
				{
					// The attribute is stored as an autoboxed int, so the cast to Integer matches.
					processIMGremove((Integer) data.getTarget().getAttribute(
							"bgimgID"));
				}
			});
			newPopup.appendChild(rmBgImg);
			i++;
		}
		newPopup.setId("menuBgImageList");  //same id as the old popup
		// Reattaching to the same Menu keeps the "Remove Background Image" entry in place with its
		// new children.
		newPopup.setParent(parent4menu);
		
		// Same rebuild for the copy in the background-image context popup; its item ids carry a
		// "context" prefix so they don't clash with the menubar items.
		oldPopup = getPopup("contextMenuBgImageList");
		parent4menu = (Menu) oldPopup.getParent();
		oldPopup.detach();  //remove the old popup
		newPopup = new Menupopup();
		i=0;
		for (BackgroundImage bgImg : (List<BackgroundImage>) (List) canvas.getJSNetworkImage().metaNodes)
		{
			Menuitem rmBgImg = new Menuitem("remove bgImg [" + i + "]",
					"/img/icons/gtk-delete.png");
			rmBgImg.setId("contextremovebgimg"+i);
			rmBgImg.setAttribute("bgimgID", i);
			rmBgImg.addEventListener(Events.ON_CLICK, new EventListener()
			{
				public void onEvent(Event data) throws Exception
				{
					processIMGremove((Integer) data.getTarget().getAttribute(
							"bgimgID"));
				}
			});
			newPopup.appendChild(rmBgImg);
			i++;
		}
		newPopup.setId("contextMenuBgImageList");  //same id as the old popup
		newPopup.setParent(parent4menu);
	}
	
	/**
	 * Show properties.
	 */
	public void showProperties()
    {
		StringBuffer sb = new StringBuffer();
			// Lists canvas properties first, one "key => value" line each. URL parameters follow
			// after a header with their count; each value is an array printed with
			// Arrays.toString.
			for( Map.Entry e :  canvas.getJSNetworkImage().getProperties().entrySet()) sb.append(e.getKey() + " => " + e.getValue() + "\n");
			sb.append("[" + canvas.getParams().size()  + "] ---- URL Parameters ---- \n");
			// A URL with id=7 appends "[1] ---- URL Parameters ---- " and then "id => [7]".
			for( String k :  canvas.getParams().keySet()) sb.append(k + " => " + Arrays.toString(canvas.getParams().get(k)) + "\n");
		
		Messagebox.show(sb.toString());
    }
    
    /**
	 * Show the readme-manual.
	 */
	public void showHelp()
    {
		// A closable, bordered window titled "Help" that embeds the help page through an Include.
		Window helpDialog = new Window("Help", "true", true);
		helpDialog.appendChild(new Include("/dv/graph/doc/" + doc));
		// The cancel event detaches the window, removing it from the page.
		helpDialog.addEventListener(Events.ON_CANCEL, new EventListener(){
			public void onEvent(Event data) throws Exception
			{
				helpDialog.detach();
			}
		});
		// The window must be in the component tree before doModal, which needs a page to run in.
		canvas.appendChild(helpDialog);
		helpDialog.doModal();
    }
	
	/**
	 * Show about info.
	 */
	public void showAbout()
    {
		Messagebox.show("D3GRaphViewer Revision: 1.0r150302");
    }
	
	/**
	 * Adds a menu item that loads the given graph XML file.
	 *
	 * @param XMLGraphFile
	 *            the file
	 */
	public void addGraphMenuItem(File XMLGraphFile)
	{
		// The label is the file name up to its first dot: "road.net.xml" shows as "road".
		Menuitem preLoadedG = new Menuitem( XMLGraphFile.getName().split("\\.")[0], "/img/icons/folder-new.png");
		// The absolute path is what the loadGraphFromFile listener reads back from the clicked
		// item to load the graph.
		preLoadedG.setAttribute("xml", XMLGraphFile.getAbsolutePath());
		preLoadedG.addEventListener(Events.ON_CLICK, getEvent("loadGraphFromFile"));
		xmlGraphPopup.appendChild(preLoadedG);
		
		// A child was just appended, so the popup is never empty here and the parent XML menu
		// always becomes visible.
		if (xmlGraphPopup.getChildren().isEmpty())xmlGraphPopup.getParent().setVisible(false);
			else xmlGraphPopup.getParent().setVisible(true);
	}
	
	/**
	 * Reset user xml graph list.
	 */
	public void resetUserXMLGraphList()
	{
		// Swaps in an empty popup under the same Menu; the menu's visibility is left as it was.
		Menu menu = (Menu) xmlGraphPopup.getParent();
		xmlGraphPopup.detach();
		xmlGraphPopup = new Menupopup();
		xmlGraphPopup.setParent(menu);
	}

	/**
	 * Adds the boolean option.
	 *
	 * @param popup
	 *            the popup
	 * @param name
	 *            the name
	 * @param label
	 *            the label
	 * @param checked
	 *            the defaulvalue
	 * @return the menuitem
	 */
	public Menuitem addBooleanOption(Menupopup popup,
			String name, String label, boolean checked)
	{
		Menuitem option = new Menuitem(label);
		// The name doubles as component id and map key, so each name may be used once per id
		// space.
		option.setId(name);

		popup.appendChild(option);
		option.setCheckmark(true);
		option.setAutocheck(true);
		option.setChecked(checked);

		// Makes the item reachable by name through getBooleanOption, setBooleanOption and
		// getOption.
		options.put(name, option);

		return option;
	}

	/**
	 * Hide/unvisible.
	 */
	public void hide()
	{
		// Hides the whole component, including the container of the context popups.
		this.setVisible(false);
	}

	/**
	 * Gets the popup with the given id.
	 *
	 * @param id
	 *            the id
	 * @return the popup
	 */
	public Menupopup getPopup(String id)
	{
		// Searches with a CSS-style id selector starting from the current menubar; the result is
		// cast, so the id must belong to a Menupopup.
		return (Menupopup) menubar.query("#" + id);
	}

	/**
	 * Gets the value for checkbox id.
	 *
	 * @param id
	 *            the id
	 * @return boolean value of the status of checkmark
	 */
	public boolean getBooleanOption(String id)
	{
		// The id must have been registered through addBooleanOption, otherwise the null lookup
		// throws.
		return options.get(id).isChecked();
	}
	
	public void setBooleanOption(String id, boolean checked)
	{
		// Changes only the checkmark; unlike setKeepTransformations, nothing is passed on to the
		// canvas.
		options.get(id).setChecked(checked);
	}
	
	/**
	 * Gets the options.
	 *
	 * @param id
	 *            the id
	 * @return menuitem
	 */
	public Menuitem getOption(String id)
	{
		return options.get(id);
	}

	/**
	 * Moves the component to the end of the menubar.
	 *
	 * @param cmp
	 *            the component
	 */
	public void moveToEnd(Component cmp)
	{
		// Detaching first and appending again makes the component the menubar's last child, even
		// if it already was one.
		cmp.detach();
		menubar.appendChild(cmp);
	}
	
	/**
	 * Logging to the menu-inserted menuConsole
	 * @param msg
	 */
	public void log2menuConsole(String msg)
	{
		// Each message becomes a text node followed by a line break, so messages stack one per
		// line.
		Text text = new Text(msg);
		menuConsole.appendChild(text);
		Br line = new Br();
		menuConsole.appendChild(line);
	}

	/**
	 * Register events.
	 */
	private void registerEvents()
	{
		attachEvent("removeNodes", new EventListener()
		{
			@Override
			public void onEvent(Event event) throws Exception
			{
				canvas.removeSelectedNodes();
			}
		});

		attachEvent("removeEdges", new EventListener()
		{
			@Override
			public void onEvent(Event event) throws Exception
			{
				canvas.removeSelectedEdges();
			}
		});

		attachEvent("editNodes", new EventListener()
		{
			@Override
			public void onEvent(Event event) throws Exception
			{
				editNodes();
			}
		});

		attachEvent("editEdges", new EventListener()
		{
			@Override
			public void onEvent(Event event) throws Exception
			{
				editEdges();
			}
		});

		attachEvent("newNode", new EventListener()
		{
			@Override
			public void onEvent(Event event) throws Exception
			{
				newNode();
			}
		});

		attachEvent("newEdge", new EventListener()
		{
			@Override
			public void onEvent(Event event) throws Exception
			{
				newEdge();
			}
		});

		// both act on the positions the browser shows, so they ask for its graph first
		attachEvent("fixOnBgImage", canvas.registerDataEventListener((data, params) -> canvas.fixOnBgImage()));
		attachEvent("releaseFromBgImage", canvas.registerDataEventListener((data, params) -> canvas.releaseFromBgImage()));

		// Serves all three "Add Background Image" items; each upload adds the image and refreshes
		// both removal lists.
		registerUploadEvent("uploadBgImage", new EventListener<UploadEvent>()
		{
			public void onEvent(UploadEvent event) throws Exception
			{
				processIMGupload(event.getMedia());
			}
		});

		registerUploadEvent("loadXML", new EventListener<UploadEvent>()
		{
			@Override
			public void onEvent(UploadEvent event) throws Exception
			{
				// Loading from a file or from pasted text first sets the canvas target to
				// GraphObjects.CANVAS, then loads.
				canvas.setTarget(GraphObjects.CANVAS);
				canvas.loadXML(event.getMedia());
			}
		});

		attachEvent("dialogXML", new EventListener<Event>()
		{
			@Override
			public void onEvent(Event event) throws Exception
			{
				canvas.setTarget(GraphObjects.CANVAS);
				
				// Event data chooses prefilling: with data the dialog starts with the current
				// graph XML, otherwise empty. The Edit XML path reaches the prefilled form through
				// showXmlPopupCallbackHandler.
				processXMLdialog(event.getData() != null);
			}
		});

		attachEvent("doReset", new EventListener()
		{
			@Override
			public void onEvent(Event event) throws Exception
			{
				canvas.resetToDefaults();
			}	
		});

		attachEvent("doResetView", new EventListener()
		{
			@Override
			public void onEvent(Event event) throws Exception
			{
				canvas.fitGraphToViewport();
			}
		});

		attachEvent("doZoom", new EventListener()
		{
			@Override
			public void onEvent(Event event) throws Exception
			{
				// The clicked item's "type" attribute, "+" or "-", selects the zoom direction.
				canvas.zoom((String) event.getTarget().getAttribute("type"));
			}
		});
		attachEvent("loadGraphFromFile", new EventListener()
		{
			@Override
			public void onEvent(Event data) throws Exception
			{
				// The stored path is loaded using the current keep-transformations setting of the
				// canvas.
				canvas.loadXML(
						(String) data.getTarget().getAttribute("xml"), canvas.keepTransformationsOption());
			}
			
		});
		// Both go through the canvas data callback, so the download and the editor reflect the
		// browser's current graph; the handlers below run once it answers.
		attachEvent("saveXML", canvas.registerDataEventListener(new saveToXmlFileCallbackHandler()));
		attachEvent("showXML", canvas.registerDataEventListener(new showXmlPopupCallbackHandler()));
		
		attachEvent("showHelp", new EventListener(){
			public void onEvent(Event data) throws Exception
			{
				showHelp();
			}
		});
		
		attachEvent("showAbout", new EventListener(){
			public void onEvent(Event data) throws Exception
			{
				showAbout();
			}
		});

		attachEvent("showProperties", new EventListener()
		{
			public void onEvent(Event data) throws Exception
			{
				showProperties();
			}
		});
		
		attachEvent("hideMenu", new EventListener()
		{
			@Override
			public void onEvent(Event event) throws Exception
			{
				hide();
			}
		});
	}

	
	public void newEdge()
	{
		// An edge needs existing nodes, so an empty node label map stops here with a logged error
		// and a message box and opens no dialog.
		if(canvas.getJSNetworkImage().getNodeLabelMap().isEmpty())
		{
			log.error("No existing Nodes yet, can't add new Edge!");
			Messagebox.show("No existing Nodes yet, can't add new Edge!");
		}
		else
		{
			editDialog = new EditDialog(canvas, "Insert New Edge");
			editDialog.newEdgeDialog();
			// Attaching to the canvas's parent puts the dialog on the page before doModal, which
			// requires it.
			canvas.getParent().appendChild(editDialog); //add into parent component
			editDialog.doModal();
		}
	}

	/**
	 * Create a new node
	 */
	public void newNode()
	{
		editDialog = new EditDialog(canvas, "Insert New Node");
		editDialog.newNodeDialog();
		// Re-posts the dialog's node update on this menu with the same Vector<Integer> data, so
		// code listening on GraphMenu hears about changes without knowing the dialog. postEvent
		// queues the event rather than calling listeners at once.
		editDialog.addEventListener("onNodeUpdate", new EventListener<Event>(){
			@Override
			public void onEvent(Event event) throws Exception
			{
				Vector<Integer> eventData = (Vector<Integer>) event.getData();
				Events.postEvent("onNodeUpdate",GraphMenu.this,eventData);
			}
		});
		canvas.getParent().appendChild(editDialog); //add into parent component
		editDialog.doModal();
	}

	/**
	 * Edit selected edges
	 */
	public void editEdges()
	{
		editDialog = new EditDialog(canvas, "Edit selected Edges");
		editDialog.editEdgeDialog();
		canvas.getParent().appendChild(editDialog); //add into parent component
		editDialog.doModal();
	}

	/**
	 * Edit selected nodes
	 */
	public void editNodes()
	{
		editDialog = new EditDialog(canvas, "Edit selected Nodes");
		editDialog.editNodeDialog();
		// Same relay as in newNode, for edits of existing nodes.
		editDialog.addEventListener("onNodeUpdate", new EventListener<Event>(){
			@Override
			public void onEvent(Event event) throws Exception
			{
				Vector<Integer> eventData = (Vector<Integer>) event.getData();
				Events.postEvent("onNodeUpdate",GraphMenu.this,eventData);
			}
		});
		canvas.getParent().appendChild(editDialog); //add into parent component
		editDialog.doModal();
	}

	/**
	 * Append and process a uploaded image to the canvas
	 * @param media
	 */
	public void processIMGupload(Media media)
	{
		// Passes the raw bytes of the upload to the canvas, then rebuilds both removal lists so
		// their indices match.
		canvas.addBgImage(media.getByteData());
		this.updateBGimagesList();
	}
	
	/**
	 * Removes a background image and updates the image lists.
	 * @param id
	 */
	public void processIMGremove(int id)
	{
		// id is the position shown in the removal list; the lists are rebuilt right after, so
		// remaining images renumber from 0.
		canvas.deleteBgImage(id);
		this.updateBGimagesList();
	}

	/**
	 * This fires up a dialog window, offering an user input area for xml-data.
	 * 
	 *
	 * @param loadAsTextOfAvailable
	 *            whether the dialog is prefilled with the current graph XML
	 */
	public void processXMLdialog(boolean loadAsTextOfAvailable)
	{
		messageDialog = new MessageDialog(canvas.getMenu(), "Edit XML");
		// The dialog stays open after Submit, so the action below decides when it closes.
		messageDialog.setOkDetach(false);

		GraphMenuAction xmlInputAction = new GraphMenuAction()
		{
			@Override
			public void processMenuAction(Object... data)
			{
				// The first argument is the text the user entered, trimmed before loading.
				String xml = ((String) data[0]).trim();
				try
				{
					//keep the current graph id when editing the existing graph
					int currentGrahId = loadAsTextOfAvailable
						? ((canvas.getDBGraphID() != null) ? canvas.getDBGraphID() : -1)
						: -1;
						
					// The dialog closes only when loadXML reports success; on failure it stays
					// open with the text so the user can correct it.
					if (canvas.loadXML(IOUtils.toInputStream(xml, "UTF-8")))
					{
						messageDialog.getDialog().detach();
					}
					
					// Reapplies the remembered id after loading so the edited graph keeps its
					// database identity.
					if (currentGrahId >= 0)
						canvas.setDBGraphID(currentGrahId);

				} catch (IOException ex)
				{
					// An IOException from converting or reading the text is logged and shown to
					// the user; the dialog stays open.
					String err = "Error reading XML from user input dialog";
					log.error(err);
					Messagebox.show(err);
				}
			}
		};

		// Prefill uses canvas.toXML(false); both branches give a 70 by 10 text box with Submit and
		// Cancel.
		if (loadAsTextOfAvailable)
			messageDialog.textboxInput(canvas.toXML(false), "Submit", "Cancel", 70, 10,xmlInputAction, null);
		else
			messageDialog.textboxInput("", "Submit", "Cancel", 70, 10,xmlInputAction, null);
		messageDialog.show();
	}

	/**
	 * Callback: Download generated XML as File
	 */
	private void download()
	{
		// Sends canvas.toXML(true) to the browser as a plain-text download named
		// grapheditor_download.xml.
		Filedownload.save(canvas.toXML(true), "text/plain", "grapheditor_download.xml");
	}

	public void addGraph(String graphXML)
	{
		// A relative name resolves against the canvas's real path; an absolute one is used as
		// given.
		addGraph(new File(canvas.getRealpath(), graphXML));
	}

	public void addGraph(File file)
	{
		// Directories, missing files and hidden files are skipped, so only existing regular files
		// get an entry in the XML menu.
		if (file.isFile() && !file.isHidden())
		{
			addGraphMenuItem(file);
		}
	}
	
	public void hideMenu()
	{
		hide();
	}

	public Menubar getTopMenu()
	{
		return this.menubar;
	}
	
	public void addTopMenuEntry(Menu menu)
	{
		this.getTopMenu().appendChild(menu);
	}
	
	public Menupopup getNodeContextMenu()
	{
		return this.nodeContextMenu;
	}
	
	public void addNodeContextMenuEntry(Menuitem menuitem)
	{
		this.getNodeContextMenu().appendChild(menuitem);
	}
	
	public Menupopup getEdgeContextMenu()
	{
		return this.edgeContextMenu;
	}
	
	public void addEdgeContextMenuEntry(Menuitem menuitem)
	{
		this.getEdgeContextMenu().appendChild(menuitem);
	}
	
	public Menupopup getBgImgContextMenu()
	{
		return this.bgImgContextMenu;
	}
	
	public Menupopup getCanvasContextMenu()
	{
		return this.canvasContextMenu;
	}
	
	/**
	 * Callback handler, shows the xml dialog window
	 */
	public class showXmlPopupCallbackHandler implements JSCanvas.JSCallbackHandler
	{
		@Override
		public void processCallback(Event data, Object[] Params)
		{
			// Params[1] must be an Integer or the cast throws; it is only logged, then the
			// prefilled XML dialog opens.
			log.debug("recieved showXML callback -> " + ((Integer)Params[1]).intValue());
			processXMLdialog(true);
		};
	}
	
	/**
	 * Callback handler, shows the download file dialog
	 */
	public class saveToXmlFileCallbackHandler implements JSCanvas.JSCallbackHandler
	{
		@Override
		public void processCallback(Event data, Object[] Params)
		{
			// Same Integer requirement on Params[1]; after logging, the XML is offered as a file
			// download.
			log.debug("recieved saveXML callback -> " + ((Integer)Params[1]).intValue());
			download();
		};
	}

	/**
	 * A action engine for GraphMenu processings
	 */
	public interface GraphMenuAction
	{
		/**
		 * processXMLdialog passes the dialog's entered text as the first element.
		 */
		public void processMenuAction(Object... Params);
	}

}
