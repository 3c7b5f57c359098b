/*
 * Draws one petri-net transition. addTransition packs the input and output places into rows of at
 * most MAX_PLACE_PER_ROW, sizes the width from the widest row and adds a box node for the
 * transition. addPlaces then lays input rows above it and output rows below it, joining each place
 * to it by an undirected edge, before rendering. The font size and row limit take effect only if
 * set before addTransition.
 */
package lmu.dv.graph;

import java.awt.Color;
import java.util.Vector;

import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.Pair;
import lmu.utils.VectorUtils;

/**
 * Class for handling the graphic representation for a petri-net transition
 */
public class ZkTransition extends ZkossNetworkImage<Object,Object> {
  int MAX_PLACE_PER_ROW = 10;

  Node trans;
  void addPlaces(Vector<Vector<Pair<String, Color>>> places, int total_width, int start_x,
      int start_y, int y_step, boolean in, Node trans) {
    int n = 0;
    for (Vector<Pair<String, Color>> nnodes : places) {
      // Spreads the row evenly with one step of margin on each side: width 340 and 3 places give
      // step 85, so x is start_x plus 85, 170 and 255.
      int step = (int) (total_width / (nnodes.size() + 1.0));
      for (int i = 0; i < nnodes.size(); ++i) {
        Edge e;
        // n counts across all rows and is read before it increments, so the first input place
        // holds index 0 while its id reads in1.
        Node p = new Node<Pair<Boolean, Integer>>(nnodes.get(i).getFirst(), Pair.create(in, n++));

        p.id = (in ? "in" : "out") + n;

        p.x = start_x + (i + 1) * step;
        p.y = start_y;

        p.color = nnodes.get(i).getSecond();
        addNode(p);

        if (in)
          e = addEdge(new Edge(p, trans, null));
        else
          e = addEdge(new Edge(trans, p, null));
        e.undirected = true;
      }
      start_y += y_step;
    }
  }

  int fontsize = 30;

  /**
   * Matches the (in, index) pair stored by addPlaces, so n is the zero-based position in the
   * original input or output list.
   */
  public Node getNode(boolean in, int n) {
    Pair<Boolean, Integer> search = Pair.create(in, n);
    Node v = (Node) ObjectGetter.filterOne(
        getNetwork().getNodes(),
         (n_1) ->
            n_1.getObject() != null
        &&(((Pair)n_1.getObject()) == search
            ||  ((Pair)n_1.getObject()).equals(search)));
    System.out.printf("look for: %s users: %s got: %s\n", search,ObjectGetter.map(getNetwork().getNodes(),(n_1)-> n_1.getObject()),v);
    return v;
  }

  public Node getTrans() {
    return trans;
  }

  public void setFontSize(int s) {
    fontsize = s;
  }

  public void setMaxPlacePerRow(int m) {
    MAX_PLACE_PER_ROW = m;
  }

  public void addTransition(Vector<Pair<String, Color>> places_in,Vector<Pair<String, Color>> places_out) {
    network_image = new NetworkImage<>();
    getNetwork().setFontSize(fontsize);

    Vector<Vector<Pair<String, Color>>> in = VectorUtils.pack(places_in,  MAX_PLACE_PER_ROW);    Vector<Vector<Pair<String, Color>>> out = VectorUtils.pack(places_out,  MAX_PLACE_PER_ROW);

    // width depends on the widest row of input or output places
    int max = 200 + Math.max(NumUtils.max(in, (i) -> i.size()),
        NumUtils.max(out, (i) -> i.size())) * 80;

    // If the widest row has 3 places, max is 440, usable width is 340 and the transition is
    // centred at x=220.
    int usable_width = max-100;
    trans = new Node<String>("trans");
    trans.id = "trans.0";

    // Input rows start at y=100 and step by 100, so two input rows put the transition at y=300 and
    // the outputs at 400.
    trans.y = (in.size()+1)*100;
    trans.x = 50+(int) (usable_width *0.5);
    trans.setShape(Node.NodeShape.BOX);
    addNode(trans);

    int node_padding = 100;
    int y_step = 100;


    int off = 0;
    addPlaces(in, usable_width, 50 + off, y_step, node_padding, true,  trans);
    addPlaces(out, usable_width, 50 + off, trans.y + node_padding, node_padding, false,trans);

    render();
  }

  public void clear() {
    getNetwork().setFontSize(fontsize);
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

}
