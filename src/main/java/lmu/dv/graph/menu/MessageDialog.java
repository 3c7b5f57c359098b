/*
 * Builds a modal ZK Window and attaches it under the grandparent of the component given to the
 * constructor. setDefaults registers a do-nothing onOK listener and a detaching onCancel listener
 * on the current window. textboxInput then fills the window with a textbox and two buttons and
 * registers further OK and cancel listeners. Content has to be built before show, which attaches
 * the window and calls doModal. newDialog swaps in a fresh window, and later calls then act on
 * that window.
 */
package lmu.dv.graph.menu;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zul.Button;
import org.zkoss.zul.Hbox;
import org.zkoss.zul.Textbox;
import org.zkoss.zul.Vbox;
import org.zkoss.zul.Window;

public class MessageDialog {

    static int messageWindowWith = 500;
    private Component parent;
    /**
     * Each call to setDefaults or textboxInput reassigns these fields, but a listener already
     * registered on a window stays registered.
     */
    public EventListener<Event> ok, cancel;
    /**
     * Only the OK listener built by textboxInput reads this flag, and newDialog does not reset it.
     */
    private boolean okDetach;
    private Window dialog;

    public MessageDialog(Component parent) {
        this(parent, "");
    }

    public MessageDialog(Component parent, String message) {
        super();
        // show appends to this field's parent, so the constructor argument must have both a parent
        // and a grandparent.
        this.parent = parent.getParent();
        // The message becomes the window title, and the final true makes the window closable.
        dialog = new Window(message, "true", true);
        okDetach = true;
        setDefaults();
    }

    private void setDefaults() {
        dialog.setFocus(true);
        dialog.setPosition("center,center");

        ok = new EventListener<Event>() {
            public void onEvent(Event event) throws Exception {
            }
        };
        this.dialog.addEventListener("onOK", ok);

        cancel = new EventListener<Event>() {
            public void onEvent(Event event) throws Exception {
                dialog.detach();
            }
        };
        this.dialog.addEventListener("onCancel", cancel);

    }

    /**
     * The new window gets only the default listeners, and content built for the previous window is
     * not carried over.
     */
    public void newDialog(String message) {
        this.dialog = new Window(message, "true", true);
        setDefaults();
    }

    public void newDialog(String message, String width, String height) {
        this.dialog = new Window(message, "true", true);
        this.dialog.setWidth(width);
        this.dialog.setHeight(height);
        setDefaults();
    }

    /**
     * The component is added before the window is attached, so it is visible as soon as doModal
     * opens the window.
     */
    public void show(Component component) {
        dialog.appendChild(component);
        parent.getParent().appendChild(dialog);
        dialog.doModal();
    }

    public void show() {
        parent.getParent().appendChild(dialog);
        dialog.doModal();
    }

    public Window getDialog() {
        return this.dialog;
    }

    public void setOkDetach(boolean ok) {
        this.okDetach = ok;
    }

    /**
     * The short overloads default to "Ok" and "Cancel" labels, a 30-column single-row textbox, and
     * no cancel action.
     */
    public void textboxInput(GraphMenu.GraphMenuAction action) {
        textboxInput("", action);
    }

    public void textboxInput(String message, GraphMenu.GraphMenuAction action) {
        textboxInput(message, "Ok", "Cancel", 30, 1, action, null);
    }

    public void textboxInput(String message, GraphMenu.GraphMenuAction actionOK, GraphMenu.GraphMenuAction actionCANCEL) {
        textboxInput(message, "Ok", "Cancel", 30, 1, actionOK, actionCANCEL);
    }

    public void textboxInput(String message, String okButtonMessage, String cancelButtonMessage,
                             int cols, int rows,
                             GraphMenu.GraphMenuAction actionOK,
                             GraphMenu.GraphMenuAction actionCANCEL) {

        Vbox content = new Vbox();

        Hbox hbox = new Hbox();

        Textbox tb = new Textbox(message);
        // The OK listener finds the textbox by this ID through getFellow, which searches the
        // window's ID space.
        tb.setId("tb");

        tb.setCols(cols);
        tb.setRows(rows);

        hbox.appendChild(tb);
        content.appendChild(hbox);

        Hbox buttons = new Hbox();

        Button ok = new Button(okButtonMessage);
        Button cancel = new Button(cancelButtonMessage);

        ok.addEventListener("onClick", this.ok = new EventListener<Event>() {
            public void onEvent(Event event) throws Exception {
                String incomingMessage = ((Textbox) content.getFellow("tb")).getValue();

                actionOK.processMenuAction(incomingMessage);
                // The action runs first, so if it throws, the dialog stays open.
                if (okDetach) dialog.detach();
            }
        });

        cancel.addEventListener("onClick", this.cancel = new EventListener<Event>() {
            public void onEvent(Event event) throws Exception {
                // When a cancel action is given, the dialog is not detached here, and the action
                // must close it itself.
                if (actionCANCEL != null) {
                    actionCANCEL.processMenuAction();
                } else
                    dialog.detach();
            }
        });

        // These listeners make Enter and Escape act like the buttons, and the defaults from
        // setDefaults also stay registered.
        this.dialog.addEventListener("onOK", this.ok);
        this.dialog.addEventListener("onCancel", this.cancel);

        buttons.appendChild(ok);
        buttons.appendChild(cancel);

        content.appendChild(buttons);

        this.dialog.appendChild(content);
    }
}
