package lmu.dv.graph;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

import lmu.utils.ImageUtils;
import lmu.utils.NumUtils;
import lmu.utils.OptionParser;
import lmu.utils.Pair;
import lmu.utils.SimpleOptionParser;
import lmu.utils.StringUtils;
import lmu.utils.XMLUtils;

import org.jdom.Element;

/** a network image that consists of many different
 *  disconnected networks; place each subnetwork independently
 *  and fix it to its own background image */
public class SetNetworkImage<V,E> extends NetworkImage<V, E>  {
	
	/** a subnetwork that belongs to a separate set */
	public class NetworkSet {
		String id;
		String name;
		HashSet<Node<V>> nodes = new HashSet<Node<V>>();
		
		public NetworkSet(String id, String name, Collection<Node<V>> mynodes) {
			this.id = id;
			this.name = name;
			nodes.addAll(mynodes);
		}
	}
	
	public class NetworkEdge {
		NetworkSet from, to;
	}
	
	HashMap<String, NetworkSet> subsets = new HashMap<String, NetworkSet>();
	
	/** save a subset of nodes, identified by an id */
	public void setSubSet(String id, String name, Collection<Node<V>> nodes) {
		subsets.put(id, new NetworkSet(id, name, nodes));
	}
	
	/** read graphml, then place the members (child elements of given subType)
	 *  of each "subset" element as a grid on its own background image */
	public void readNet(Element graphmlRoot, String subType) {
		super.readNet(graphmlRoot, false);
		HashMap<String, Node<V>> nodes = getNodeMap();
		System.out.printf("after reading got %d nodes\n", nodes.size());
		/** top of the next subset image, starting at 0,0 (upper left corner) */
		int y = 0;
		for (Element subset : XMLUtils.getChildren(graphmlRoot, "subset")) {
			String id = XMLUtils.getAttrib(subset, "id", null, true);
			String name = XMLUtils.getFromMultipleAttrib(subset, id, false, "label", "name");
			System.out.printf("next subset: %s: %s\n", id, name);
			Vector<Node<V>> mynodes = new Vector<Node<V>>();
			/** read one subset; first collect its member nodes */
			for (Element member : XMLUtils.getChildren(subset, subType)) {
				String memberId = XMLUtils.getAttrib(member, "id", null, false);
				// Every member id must name a node read by super.readNet, otherwise a null is
				// added and the label lookup below fails.
				mynodes.add(nodes.get(memberId));
			}
			/** each subset is one subimage; it goes side=sqrt(nodes);
			 *  node distances follow the longest label */
			int longestLabel = NumUtils.max(mynodes, (node)->{return node.getLabel().length();});
			// The grid is square: 10 nodes give side 4, so 4 columns and 3 rows.
			int side = (int)Math.ceil(Math.sqrt(mynodes.size()));
			Pair<Integer, Integer> nodeSize = ImageUtils.getDrawnTextDimension(12, StringUtils.repeat('X', longestLabel));
			int nodeDistx = 10 +nodeSize.getFirst();
			int titleLength=ImageUtils.getDrawnTextDimension(12, name).getFirst();
			// side+1 column steps leave a margin right of the last column at x = side*nodeDistx.
			// The image is never narrower than the title.
			int imageWidth = Math.max((side+1)*nodeDistx, titleLength);
			int nodeDisty = 20 + 4*nodeSize.getSecond();

			// The first row sits one nodeDisty below the image top, hence 1+side row steps plus
			// 20.
			int imageHeight = 20 + (1+side)*nodeDisty;
			
			System.out.printf("%s: %d nodes put in %d rows, make %d x %d subimage\n",
					name, mynodes.size(), side, side*imageWidth, side*imageHeight);
			BufferedImage bufferedImage = ImageUtils.getWhiteImage(imageWidth, imageHeight);
			Graphics2D g2 = (Graphics2D)bufferedImage.getGraphics();
			g2.setColor(Color.LIGHT_GRAY);
			g2.fillRect(0, 0, imageWidth, imageHeight);
			
			g2.setColor(Color.BLACK);
			// Baseline 12 matches the font size 12 used to measure the text.
			g2.drawString(name, 0, 12);
			
			
			g2.dispose();

			/** place nodes row by row in a grid */
			int x = 0;
			int rowY = y;
			for (int k=0; k<mynodes.size(); k++) {
				// Every side nodes a new row starts. Node coordinates are absolute, offset by this
				// image's top y.
				if ((k % side)==0) { x=0; rowY+=nodeDisty; }
				x+=nodeDistx;
				Node<V> n = mynodes.get(k); 
				n.x = x; 
				n.y= rowY;
			}
			BackgroundImage backgroundImage = new BackgroundImage(this, bufferedImage, 0, y);
			addMetaNode(backgroundImage);
			fixNodesToMetaNode(backgroundImage, mynodes);
			// Subset images are stacked vertically with a 10 pixel gap.
			y+=imageHeight + 10;
		}
		// calculateLayout is empty here, so the grid positions set above are not recomputed by it.
		layout();
	}
	
	/** no layout-algo; cells are preplaced */
	public void calculateLayout() {}
	
	public static void main(String[] args) {
		SimpleOptionParser mainParams = new SimpleOptionParser("xml", "subtype");
		mainParams.setFile("xml");
		mainParams.setOptional(new String[]{"subtype"});
		boolean parsed = 
				OptionParser.parseParams(args, true, false, true, new OptionParser[]{mainParams});
		if (!parsed) return;
		
		// Members are read from subelements of this type, "gene" by default.
		String subType = mainParams.getOptionalValue("subtype", "gene");
		SetNetworkImage<String,String> setNetworkImage =
				new SetNetworkImage<String,String>();
		setNetworkImage.setFactories(new CopyNodeFactory(), new CopyEdgeFactory());
		/** read in graphml, use subType subelements (default "gene") to read sets */
		setNetworkImage.readNet(XMLUtils.getRootElement(mainParams.getFile("xml")), subType);
		
		setNetworkImage.getEditor().setVisible(true);
		
	}

	
	
}
