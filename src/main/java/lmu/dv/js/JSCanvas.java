package lmu.dv.js;

import java.util.HashMap;
import java.util.List;

import org.zkoss.json.JSONValue;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.util.Clients;
import org.zkoss.zul.Div;

/**
 * A Div whose drawing is done by a script in the browser: calls go to the browser's object of this
 * component (lmuCanvas in /js/d3graphcanvas.js), and the browser answers with events.
 */
public class JSCanvas extends Div {
	private static final long serialVersionUID = 1L;

	/**
	 * Runs after the browser has sent the data asked for: params[0] is the data, params[1] the id
	 * of the request.
	 */
	public interface JSCallbackHandler {
		void processCallback(Event data, Object[] params);
	}

	HashMap<Integer, JSCallbackHandler> callbacks = new HashMap<Integer, JSCallbackHandler>();

	public JSCanvas() {
		addEventListener("onGraphData", ev -> {
			Object[] params = ev.getData() instanceof List ? ((List<?>) ev.getData()).toArray() : (Object[]) ev.getData();
			receiveData(params[0]);
			callbacks.get(((Number) params[1]).intValue()).processCallback(ev, params);
		});
	}

	/**
	 * A listener that asks the browser for its data; the answer goes to receiveData, then to h.
	 */
	public EventListener<Event> registerDataEventListener(JSCallbackHandler h) {
		int id = callbacks.size();
		callbacks.put(id, h);
		return ev -> callJS("requestGraph", id);
	}

	/**
	 * The data the browser sent, before the handler that asked for it runs.
	 */
	protected void receiveData(Object data) {
	}

	/**
	 * Calls the browser object's function with the arguments as JSON.
	 */
	protected void callJS(String function, Object... args) {
		StringBuilder sb = new StringBuilder("lmuCanvas.call('" + getUuid() + "','" + function + "'");
		for (Object a : args) {
			sb.append(',').append(JSONValue.toJSONString(a));
		}
		Clients.evalJavaScript(sb.append(");").toString());
	}
}
