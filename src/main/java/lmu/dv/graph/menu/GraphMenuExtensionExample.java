/*
 * Shows how to extend the graph menu: the constructor takes the canvas's GraphMenu, and each
 * method builds a ZK menu component whose click handler shows a message box with the canvas's
 * selected node ID.
 */
package lmu.dv.graph.menu;

import lmu.dv.js.D3GraphCanvas;

import org.zkoss.zk.ui.event.Event;
import org.zkoss.zul.Menu;
import org.zkoss.zul.Menuitem;
import org.zkoss.zul.Menupopup;
import org.zkoss.zul.Messagebox;

public class GraphMenuExtensionExample {

    GraphMenu menu;
    D3GraphCanvas canvas;

    public GraphMenuExtensionExample(D3GraphCanvas canvas) {
        this.canvas = canvas;
        menu = canvas.getMenu();

    }

    /**
     * Example. Extend the top menu bar with a new entry.
     */
    public void addNewTopMenuBarItem() {
        // This local variable shadows the field of the same name, so the GraphMenu is reached
        // through this.menu below.
        Menu menu = new Menu("NewMenu");
        Menupopup menupopup = new Menupopup();

        Menuitem menuitem = new Menuitem("ClickMe!! I am a dummy! Node: ", "/img/icons/gtk-about.png");
        // ZK IDs must be unique within their ID space, and this fixed ID is set each time the
        // method runs.
        menuitem.setId("newUniqIDinDOMspaceTopMenuBar");
        menuitem.addEventListener("onClick", (Event event) -> {
            // The node ID is read when the item is clicked, not when the item is built.
            Messagebox.show("YOU REALLY CLICKED ME!!!! [TopMenuBar] Node: " + canvas.getSelectedNodeID() );
        });

        menupopup.appendChild(menuitem);
        menu.appendChild(menupopup);

        this.menu.addTopMenuEntry(menu);
        this.menu.moveToEnd(menu);
    }

    /**
     * Example. Extend context menu with a new entry: Add a context menu item.
     */
    public void addNewContextMenuEntry() {

        Menuitem menuitem = new Menuitem("ClickMe!! I am a dummy!", "/img/icons/gtk-about.png");
        menuitem.setId("newUniqIDinDOMspaceNodeContext");
        menuitem.addEventListener("onClick", (Event event) -> {
            Messagebox.show("YOU REALLY CLICKED ME!!!! [NodeContextMenu] Node: " + canvas.getSelectedNodeID());
        });
        // The item is handed to the GraphMenu as it is, without a wrapping popup.
        menu.addNodeContextMenuEntry(menuitem);
    }

}
