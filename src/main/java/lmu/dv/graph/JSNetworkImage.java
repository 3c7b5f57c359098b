/*
 * Keeps a graph image in step with a browser-side D3 canvas by translating between the graph and
 * JSON keyed by integer uids. Loading a net through readNet parses the graph first. convert2uids
 * then rebuilds the uid maps, and the same source is read again for the image id and the addon
 * XML. getJSON writes images, nodes and links with those uids and the layout positions. sync takes
 * the edited JSON back and applies positions, labels, colours, shapes and edge types to the
 * objects those uids name. The properties object supplies the edge weights used in both
 * directions.
 */
package lmu.dv.graph;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.bind.DatatypeConverter;

import lmu.dv.js.D3GraphCanvas;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.ObjectGetter;
import lmu.utils.StringUtils;
import lmu.utils.XMLUtils;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.zkoss.json.JSONArray;
import org.zkoss.json.JSONObject;
import org.zkoss.util.media.Media;

/**
 * Graph image for the D3 canvas. It keeps integer UIDs in three maps: node uid to node id, edge
 * uid to "fromUid-toUid", and meta node uid to the meta node. Nodes, edges and images are
 * converted to JSON and read back from it by these UIDs.
 */
public class JSNetworkImage<V, E> extends NetworkImage<V, E> {
    /**
     * Graph id read from the "id" attribute of the root element (0 if absent) and written back by
     * writeXML.
     */
    private int id;
    private String elem = "graphviewer";
    private JSONObject properties;

    /**
     * Insertion-ordered, so uid lists come out in the order the entries were added; values have
     * the form "fromNodeUid-toNodeUid".
     */
    LinkedHashMap<Integer, String> edgeIDs;
    LinkedHashMap<Integer, String> nodeIDs;
    LinkedHashMap<Integer, MetaNode> metaNodeIDs;
    /**
     * Each counter holds the next uid to hand out for its kind of element.
     */
    AtomicInteger maxEdgeID;
    AtomicInteger maxNodeID;
    AtomicInteger maxMetaNodeID;
    private Collection<D3GraphCanvas.Addon> addons;
    Logger log = LogConfig.getLogger();

    /**
     * Each instance made here has its own three counters, starting at 0.
     */
    public JSNetworkImage() {
        this(new AtomicInteger(), new AtomicInteger(), new AtomicInteger());
    }

    /**
     * Images built with the same AtomicInteger objects draw from one shared numbering. layout()
     * runs at once, so positions exist before the first getJSON.
     */
    public JSNetworkImage(AtomicInteger maxEdgeID, AtomicInteger maxNodeID, AtomicInteger maxMetaNodeID) {
        edgeIDs = new LinkedHashMap<>();
        nodeIDs = new LinkedHashMap<>();
        metaNodeIDs = new LinkedHashMap<>();
        this.maxEdgeID = maxEdgeID;
        this.maxNodeID = maxNodeID;
        this.maxMetaNodeID = maxMetaNodeID;

        addons = new Vector<>();
        setDefaultProperties();
        layout();
    }

    public Vector<Integer> getNodeIds() {
        return ObjectGetter.toVector(nodeIDs.keySet());
    }

    public Vector<Integer> getEdgeIds() {
        return ObjectGetter.toVector(edgeIDs.keySet());
    }

    /**
     * Keeps the values() view of the map, so addons added to or removed from that map later are
     * seen by readNetExtended and writeXML.
     */
    public void setAddons(HashMap<String, D3GraphCanvas.Addon> addons) {
        this.addons = addons.values();
    }

    /**
     * Replaces any previous properties object. weight_normal and weight_bold must stay integers:
     * edge2jedge and sync cast them with (int).
     */
    public void setDefaultProperties() {
        properties = new JSONObject();
        properties.put("weight_normal", 2);
        properties.put("weight_bold", 4);
        properties.put("minNodeWidth", 25);
        properties.put("scalefrom", -1000);
        properties.put("scaleto", 1000);
        properties.put("manualZoomStepSize", 0.1);
        properties.put("minNodeWidth", 25);
        properties.put("minNodeHeight", 25);
        properties.put("selectionPadding", 15);
        properties.put("ellipseStretchFactor", 0.7);
        properties.put("circleShrinkFactor", 0.6);
        properties.put("roundedRectangleRadius", 5);
        properties.put("fontSize", "12px");
        properties.put("fontFamily", "Arial");
        properties.put("nodePaddingFactorX", 1.2);
        properties.put("nodePaddingFactorY", 2.0);
        properties.put("markerRefX", 8);
        properties.put("markerRefY", 0);
        properties.put("markerWidth", 7);
        properties.put("markerHeight", 7);
        properties.put("initZoom", 0.9);

        log.debug("Default properties set %s", properties.toJSONString());
    }

    public JSONObject getProperties() {
        return properties;
    }

    public void setProperties(JSONObject properties) {
        this.properties = properties;
    }
    /**
     * Stores the node under the counter's current value, and getAndIncrement returns that same
     * value. For example, with the counter at 5 the node is mapped to 5, 5 is returned, and the
     * counter moves to 6.
     */
    private int setUID(Node<V> current) {
        nodeIDs.put(maxNodeID.get(), current.id);
        return maxNodeID.getAndIncrement();
    }

    /**
     * Both end nodes must already have uids, because the key string is built from them. For
     * example, nodes 3 and 7 give "3-7".
     */
    private int setUID(Edge<V, E> current) {
        edgeIDs.put(maxEdgeID.get(), getUID(current.from) + "-" + getUID(current.to));
        return maxEdgeID.getAndIncrement();
    }

    /**
     * The edge keeps its uid, found by the end nodes the graph still holds for it: the edge's own
     * may have changed since.
     */
    private void updateUID(Edge<V, E> current) {
        edgeIDs.put(getEdgeUID(graph.getSource(current), graph.getDest(current)), getUID(current.from) + "-" + getUID(current.to));
    }

    private int setUID(MetaNode bgimg) {
        metaNodeIDs.put(maxMetaNodeID.get(), bgimg);
        return maxMetaNodeID.getAndIncrement();
    }

    /**
     * Linear scan comparing node id strings. It returns the first matching uid, or null when the
     * node has no uid.
     */
    public Integer getUID(Node<V> current) {

        for (Integer key : nodeIDs.keySet())
            if (nodeIDs.get(key).equals(current.id))
                return key;

        return null;
    }

    /**
     * A throwaway node carrying only the id is enough, since getUID(Node) compares ids alone.
     */
    public Integer getNodeUID(String idstr) {
        return getUID(new Node<V>(idstr));
    }

    /**
     * Matches on the "fromUid-toUid" string, so two edges between the same nodes in the same
     * direction resolve to the first uid with that key.
     */
    public Integer getUID(Edge<V, E> current) {
        for (Integer key : edgeIDs.keySet())
            if (edgeIDs.get(key).equals(getUID(current.from) + "-" + getUID(current.to)))
                return key;

        return null;
    }
    /**
     * The temporary edge only supplies its end nodes to the key lookup.
     */
    public Integer getEdgeUID(Node<V> a, Node<V> b) {
        return getUID(new Edge<>(a,b,null));
    }

    /**
     * The uid of the edge written as "from;to" by its nodes' ids, as getLinkNames writes it.
     */
    public Integer getEdgeUID(String fromTo) {
        // For example, "a;b" looks up the nodes with ids a and b and then the uid of the edge a to
        // b.
        String[] ids = fromTo.split(";");
        return getEdgeUID(getNode(getNodeUID(ids[0])), getNode(getNodeUID(ids[1])));
    }

    /**
     * Each edge as "from;to" by its nodes' ids, joined by "|", for example "a;b|b;c".
     */
    public String getLinkNames(Collection<? extends Edge> edges) {
        return StringUtils.joinObjects("|", edges, e -> e.from.getId() + ";" + e.to.getId());
    }
    /**
     * Compares by identity, not equals, so only the exact MetaNode object that was registered is
     * found.
     */
    public Integer getUID(MetaNode bgimg) {
        for (Integer key : metaNodeIDs.keySet())
            if (metaNodeIDs.get(key) == bgimg)
                return key;

        return null;
    }
    
    /**
     * Returns the meta node registered under uid only if that same object is still in metaNodes;
     * otherwise it returns null.
     */
    public MetaNode getBackgroundImage(int uid){
        for (MetaNode mn : this.metaNodes) {
            if (metaNodeIDs.get(uid) == mn)
                return mn;
        }
        return null;
    }

    public List<MetaNode> getMetaNodes() {
        return metaNodes;
    }

    public int maxNodeUID() {
        return maxNodeID.get();
    }

    public int maxEdgeUID() {
        return maxEdgeID.get();
    }

    public int maxBgImgUID() {
        return maxMetaNodeID.get();

    }

    /**
     * Two-step lookup: uid to node id through nodeIDs, then node id to node through the node map.
     */
    public Node<V> getNode(int uid) {
        return getNodeMap().get(nodeIDs.get(uid));
    }

    /**
     * Splits the stored "fromUid-toUid" key, for example "3-7" into [3, 7], resolves both nodes,
     * and asks the graph for the edge between them.
     */
    public Edge<V, E> getEdge(int uid) {
        Vector<Integer> ids = ObjectGetter.map(edgeIDs.get(uid).split("-"), Integer::parseInt);
        log.info("get edge with uid " + uid + " node ids are " + ids + " nodes are " + ObjectGetter.map(ids, this::getNode));
        log.info(edge_lookup);
        return getEdge(getNode(ids.get(0)), getNode(ids.get(1)));
    }

    /**
     * All three elements must have uids; a missing one is null and throws NullPointerException
     * when unboxed into int.
     */
    public boolean linked(Edge<V, E> e, Node<V> n) {
        int from = getUID(e.from);
        int to = getUID(e.to);
        int node = getUID(n);
        return (from == node || to == node);
    }

    /**
     * Counts the edges that touch the node. A self-loop satisfies both tests but is counted once.
     */
    public int getConnectivity(Node<V> node) {
        int c = 0;

        for (Edge e : getEdges())
            if (e.from.equals(node) || e.to.equals(node))
                c++;

        return c;
    }

    public void addNodes(Vector<Node<V>> newnodes) {
        for (Node inew : newnodes)
            addNode(inew);
    }

    /**
     * Only the graph is changed here; the uid maps keep their entries.
     */
    public void remove(Node<V> n) {
        graph.removeVertex(n);
    }

    public void removeNodes(Vector<Node> n) {
        for (Node m : n)
            graph.removeVertex(m);
    }

    /**
     * The edge is removed both from the graph and from the g_edges collection.
     */
    public void remove(Edge<V, E> e) {
        graph.removeEdge(e);
        g_edges.remove(e);
    }

    public void removeEdges(Vector<Edge> e) {
        for (Edge f : e) {
            graph.removeEdge(f);
            g_edges.remove(f);
        }
    }

    @Override
    public Edge<V, E> addEdge(Edge current) {

        //an already existing edge is removed and its uid mapping refreshed before it is added again
        if (getEdges().contains(current)) {
            // This runs while the edge is still in the graph, because updateUID asks the graph for
            // the edge's end nodes.
            updateUID(current);
            remove(current);
        }

        return super.addEdge(current);
    }

    public BackgroundImage addBackgroundImage(byte[] bis) {
        // Encoding and then decoding returns a new array equal to bis, so the image holds its own
        // copy of the bytes.
        byte[] imgData = Base64.getEncoder().encode(bis);
        BackgroundImage bgImg = new BackgroundImage(this, Base64.getDecoder().decode(imgData));
        addMetaNode(bgImg);

        return bgImg;
    }

    /**
     * Rebuilds all three uid maps from the current graph and returns whether every node id parsed
     * as an integer. When they all do, each node id doubles as its uid and the edge keys are built
     * from those uids.
     */
    private boolean convert2uids() {
        boolean allints = true;
        edgeIDs = new LinkedHashMap<>();
        nodeIDs = new LinkedHashMap<>();
        metaNodeIDs = new LinkedHashMap<>();
        maxEdgeID.set(0);
        maxNodeID.set(0);
        maxMetaNodeID.set(0);
        
        // Meta nodes get uids 0, 1, 2 and so on, in metaNodes order.
        for (MetaNode current : metaNodes) {
            metaNodeIDs.put(maxMetaNodeID.get(), current);
            maxMetaNodeID.getAndIncrement();
        }

        for (Node current : getNodes())
            try {
                int next = Integer.parseInt(current.id);
                // The counter always ends above every id seen so far. For example, ids 3 then 1
                // move it to 4 and then to 5.
                maxNodeID.set(Math.max(maxNodeID.get(), next) + 1);
                nodeIDs.put(next, current.id);
            } catch (NumberFormatException e) {
                //there are nodes without int ids, so every element gets a new uid below
                allints = false;
            }

        // Edges are numbered from 0 in getEdges order, keyed by the node uids assigned just above.
        for (Edge current : getEdges()) {
            edgeIDs.put(maxEdgeID.get(), getUID(current.from) + "-" + getUID(current.to));
            maxEdgeID.getAndIncrement();
        }

        // Start over so that meta nodes, nodes and edges each get fresh uids from 0, in that
        // order, from their own counters.
        if (!allints) {
            log.info("creating new UIDs");
            edgeIDs = new LinkedHashMap<>();
            nodeIDs = new LinkedHashMap<>();
            metaNodeIDs = new LinkedHashMap<>();
            maxEdgeID.set(0);
            maxNodeID.set(0);
            maxMetaNodeID.set(0);
            
            for (MetaNode current : metaNodes) {
                setUID(current);
            }
            for (Node current : getNodes()) {
                setUID(current);
            }
            for (Edge current : getEdges()) {
                setUID(current);
            }
        } else {
            log.info("using exisitng UIDs");
        }


        return allints;
    }

    /**
     * Each call registers the meta node under a new uid. The JSON width and height are the node
     * size plus 2, and src carries the image bytes as Base64.
     */
    public JSONObject metaNode2jmetaNode(MetaNode current) {
        JSONObject jmetanode = new JSONObject();

        jmetanode.put("uid", setUID(current));
        jmetanode.put("type", "bg");
        jmetanode.put("x", current.x);
        jmetanode.put("y", current.y);
        jmetanode.put("width", current.width + 2);
        jmetanode.put("height", current.height + 2);
        jmetanode.put("src", DatatypeConverter.printBase64Binary(current.getData()));

        return jmetanode;
    }

    /**
     * Converts with a uid chosen by the caller, so no new uid is registered.
     */
    public JSONObject edgeCoverter(Edge<V, E> edge, int uid) {
        return edge2jedge(edge, uid);
    }

    public JSONObject edge2jedge(Edge<V, E> current) {
        return edge2jedge(current, null);
    }
    
    /**
     * Checks run in priority order: an inhibiting edge is "inhibit" even if it is reversed or
     * directed, and only an undirected edge gives "none". sync maps these strings back.
     */
    String getJSEdgeType(Edge<V,E> e) {
    if (e.isInhibit()) return "inhibit";    
    if (e.reverse_true) return "rev";    
    if (!e.undirected) return "dir";  
    return "none";
    }

    private JSONObject edge2jedge(Edge<V, E> current, Integer uid) {
        // A null uid means the edge is registered under a new uid; otherwise the given uid is used
        // as is.
        boolean autoGenerateUIDs = uid == null;
        JSONObject jedge = new JSONObject();

        jedge.put("uid", autoGenerateUIDs ? setUID(current) : uid);
        jedge.put("source", getUID(current.from));
        jedge.put("target", getUID(current.to));
        jedge.put("label", current.getLabel() != null ? current.getLabel() : "");
        // The JSON weight stands for boldness: sync treats an edge as bold exactly when its weight
        // equals weight_bold.
        int weight = (int) this.properties.get("weight_normal");
        if (current.bold)
            weight = (int) this.properties.get("weight_bold");
        jedge.put("weight", weight);

        jedge.put("type", getJSEdgeType(current));
        // Colours are written as lowercase hex; for example, RGB (255, 0, 16) becomes "#ff0010".
        jedge.put("color", String.format("#%02x%02x%02x", current.getColor().getRed(), current.getColor().getGreen(),
                current.getColor().getBlue()));
        jedge.put("arrowcolor", String.format("#%02x%02x%02x", current.getArrowColor().getRed(), current.getArrowColor().getGreen(),
                current.getArrowColor().getBlue()));
        log.trace("Edge: " + jedge.toJSONString());
        return jedge;
    }

    public JSONObject nodeConverter(Node<V> c, int uid) {
        return node2jnode(c, uid);
    }

    public JSONObject node2jnode(Node<V> current) {
        return node2jnode(current, null);
    }

    /**
     * Like edge2jedge, a null uid registers the node under a new uid. The x and y written here are
     * the node's own fields; getJSON then replaces them with layout positions.
     */
    private JSONObject node2jnode(Node<V> current, Integer uid) {
        boolean autoGenerateUIDs = uid == null;
        JSONObject jnode = new JSONObject();

        jnode.put("uid", autoGenerateUIDs ? setUID(current) : uid);
        jnode.put("id", current.getId());
        jnode.put("x", current.x);
        jnode.put("y", current.y);
        jnode.put("label", current.getLabel());
        jnode.put("color", String.format("#%02x%02x%02x", current.getColor().getRed(), current.getColor().getGreen(),
                current.getColor().getBlue()));
        jnode.put("bgfixed", current.bgfixed);
        // The dash pattern "5,5" marks nodes with the unexpanded stroke, and "0,0" draws a solid
        // line.
        jnode.put("stroke_dashed", current.stroke == STROKE_UNEXPANDED_NODE ? "5,5" : "0,0");

        setShape(jnode, current);
        log.trace("Node: " + jnode.toJSONString());
        return jnode;
    }

    public static <NodeType, EdgeType> JSNetworkImage<NodeType, EdgeType> newTypedImage() {
        return new JSNetworkImage<NodeType, EdgeType>();
    }

    /**
     * Installs the copy factories that Element-typed nodes and edges need when a net is read.
     */
    public static JSNetworkImage<Element, Element> newImage() {
        JSNetworkImage<Element, Element> imag = new JSNetworkImage<>();
        imag.nodeFactory = new CopyNodeFactory();
        imag.edgeFactory = new CopyEdgeFactory();
        return imag;

    }

    /**
     * Every uid in the JSON must already be in the uid maps: nodes and images are used without a
     * null check, while unknown edges are logged and skipped.
     */
    public void sync(JSONObject graph) {


        JSONArray nodes = (JSONArray) graph.get("nodes");
        JSONArray edges = (JSONArray) graph.get("links");
        JSONArray images = (JSONArray) graph.get("images");

        log.info("Importing Graph from JSONObject");

        for (Object el : images) {
            JSONObject jmetanode = (JSONObject) el;
            int uid = (int) jmetanode.get("uid");
            // Values may arrive as integers or doubles, so they go through their string form and
            // are truncated; for example, 12.7 becomes 12.
            int metaNodeX = Double.valueOf(jmetanode.get("x") + "").intValue();
            int metaNodeY = Double.valueOf(jmetanode.get("y") + "").intValue();
            
            MetaNode mn = this.getBackgroundImage(uid);
            
            mn.x = metaNodeX;
            mn.y = metaNodeY;

        }

        for (Object el : nodes) {
            JSONObject jnode = (JSONObject) el;
            int uid = (int) jnode.get("uid");
            String label = (String) jnode.get("label");
            String color = (String) jnode.get("color");

            int bgfixed = (int) jnode.get("bgfixed");

            String shape = (String) jnode.get("shape");
            // the js shape names differ from the node shape names


            String shp = shape.equals("rect") ? "box" : shape;
            shp = shp.equals("rectround") ? "round_rectangle" : shp;


            int x = Double.valueOf(jnode.get("x") + "").intValue();
            int y = Double.valueOf(jnode.get("y") + "").intValue();

            Node<V> n = getNode(uid);
            n.setLabel(label);
            // Drops the leading "#", so "#ff0010" is stored as "ff0010".
            n.setColor(color.substring(1));
            n.setBgfixed(bgfixed);

            n.setShape(Node.NodeShape.get(shp));
            n.x = x;
            n.y = y;
        }

        for (Object el : edges) {
            JSONObject jedge = (JSONObject) el;
            int uid = (int) jedge.get("uid");
            String label = (String) jedge.get("label");
            int from = (int) jedge.get("from");
            int to = (int) jedge.get("to");
            String color = (String) jedge.get("color");
            // For example, with the default weight_bold of 4, a weight of 4 is read as bold and 2
            // as not bold.
            boolean bold = ((int) jedge.get("bold") == ((int) properties.get("weight_bold")));
            String shape = (String) jedge.get("type");

            // The type is the string getJSEdgeType wrote. "none" leaves all three flags false,
            // which makes the edge undirected.
            boolean directed = shape.equals("dir");
            boolean reverse = shape.equals("rev");
            boolean inhibit = shape.equals("inhibit");

            String arrowColor = (String) jedge.get("arrowcolor");

            Edge<V, E> edge = getEdge(uid);

            if (edge == null) {
                log.warn("unable to retrieve edge with uid " + uid);
                continue;
            }

            edge.setLabel(label);
            edge.setColor(color.substring(1));
            edge.bold = bold;
            edge.undirected = !directed;
            edge.reverse_true = reverse;
            edge.setInhibit(inhibit);

            edge.setArrowColor(arrowColor.substring(1));

        }

        log.debug("Graph imported from JSON");
    }

    public Element getXML() {
        Element graph = new Element(elem);
        // The layout runs first so the written positions are current.
        layout();
        writeXML(graph);
        return graph;
    }

    public JSONObject getJSON() {
        JSONObject graph = new JSONObject();
        JSONArray nodes = new JSONArray();
        JSONArray links = new JSONArray();
        JSONArray images = new JSONArray();

        // Images are converted first, and each call registers them under fresh uids.
        for (MetaNode bgimg : metaNodes) {
            JSONObject jmetanode = metaNode2jmetaNode(bgimg);
            images.add(jmetanode);
        }

        graph.put("images", images);

        for (Node current : getNodes()) {

            // Nodes and edges keep the uids they already have instead of getting new ones.
            JSONObject jnode = node2jnode(current, getUID(current));
            // Overwrites the x and y from node2jnode with the layout position.
            setCoordinates(jnode, current);

            nodes.add(jnode);
        }
        graph.put("nodes", nodes);

        for (Edge current : getEdges()) {
            JSONObject jedge = edge2jedge(current, getUID(current));

            links.add(jedge);
        }


        graph.put("links", links);

        return graph;
    }

    private void setCoordinates(JSONObject jnode, Node<V> current) {
        int x = getLayoutPosition(current).first;
        int y = getLayoutPosition(current).second;
        jnode.put("x", x);
        jnode.put("y", y);

    }

    /**
     * Shapes without a matching case, including the rounded shape when sync stored it as
     * "round_rectangle", are sent as "path".
     */
    private void setShape(JSONObject jnode, Node<V> current) {

        String shape = current.getShape().name();


        if (shape.equals("ELLIPSE")) {
            jnode.put("type", "shape");
            jnode.put("shape", "ellipse");
        } else if (shape.equals("ROUNDRECTANGLE")) {
            jnode.put("type", "shape");
            jnode.put("shape", "rectround");
        } else if (shape.equals("BOX")) {
            jnode.put("type", "shape");
            jnode.put("shape", "rect");
        } else if (shape.equals("CIRCLE")) {
            jnode.put("type", "shape");
            jnode.put("shape", "circle");
        } else {
            jnode.put("type", "path");
            jnode.put("shape", "path");
        }


    }

    @Override
    public void readNet(InputStream inp) throws IOException, JDOMException {
        // The order matters: the base graph is parsed first, then convert2uids numbers it, then
        // the stream is rewound and read again for the id and addon data.
        super.readNet(new InputStreamReader(inp), nodeFactory, edgeFactory);
        convert2uids();
        // InputStream.reset throws IOException unless the stream supports mark and reset and was
        // marked before this call.
        inp.reset();
        readNetExtended(new InputStreamReader(inp), nodeFactory, edgeFactory);
    }

    @Override
    public void readNet(Element elem) {
        super.readNet(elem, true);
        convert2uids();
        readNetExtended(elem, false);
    }


    @Override
    public void readNet(Media m) throws IOException, JDOMException {
        if (m == null)
            return;

        // Both passes read the Media content, once as a string when it is held in memory and
        // otherwise through its reader.
        if (m.inMemory()) {
            super.readNet(new StringReader(m.getStringData()));
            convert2uids();
            readNetExtended(new StringReader(m.getStringData()));
        } else {
            super.readNet(m.getReaderData());
            convert2uids();
            readNetExtended(m.getReaderData());
        }
    }


    private void readNetExtended(Reader r, Node.NodeFactory<V> nF, Edge.EdgeFactory<E> eF) throws IOException, JDOMException {

        Element graph = XMLUtils.getRootElement(r, "<unknown>");
        readNetExtended(graph, nF, eF);
    }

    private void readNetExtended(Reader r) throws IOException, JDOMException {
        readNetExtended(r, nodeFactory, edgeFactory);
    }

    private void readNetExtended(Element graph, boolean copy) {
        readNetExtended(graph, nodeFactory, edgeFactory);
    }

    /**
     * Each addon reads its own elements from the root. Their element names, plus nodeinfos,
     * attachments and subgraph, are then dropped from saveElems, so saveElems keeps only children
     * that nothing here reads.
     */
    private void readNetExtended(Element graph, Node.NodeFactory<V> nF, Edge.EdgeFactory<E> eF) {
        id = XMLUtils.getIntAttrib(graph, "id", 0);

        // remove already existing attachments from same file
        // and any extended elements which may have been loaded from addons
        HashSet<String> toremove = StringUtils.buildSet("nodeinfos", "attachments", "subgraph");


        for (D3GraphCanvas.Addon a : addons) {
            toremove.add(a.getId());
            a.readXML(graph);
        }

        Vector<Element> filtered = new Vector<Element>();
        for (Element child : saveElems) {
            // don't re-add elements that were already parsed
            if (!toremove.contains(child.getName()))
                filtered.add(child);
        }

        saveElems = filtered;
    }

    @Override
    public void writeXML(Element graph) {
        // The id attribute is set before the base content is written. Each addon's XML is appended
        // after it, as the elements readNetExtended filtered out of saveElems.
        graph.setAttribute("id", id + "");
        super.writeXML(graph);

        for (D3GraphCanvas.Addon a : addons) {
            graph.addContent(a.toXML());
        }
    }


}
