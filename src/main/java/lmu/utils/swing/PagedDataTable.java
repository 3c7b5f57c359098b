/*
 * Shows a DataTable in a Swing panel with a filter bar, sortable column headers and a detail view
 * for the selected row, and builds windows around it. A PagedDataTableModel and PagingHeader sit
 * on the data; header clicks go through MouseHandler to DTHeaderRenderer.sort, which asks the
 * model to reorder, while the JTable's own sorter does nothing. Row selections are passed to the
 * registered DataDetailHandlers, which is how DefaultDetailView and MJFrame menu actions get their
 * row. getDetailViewFrame and main wire table, detail view and window together.
 */
package lmu.utils.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableRowSorter;

import lmu.utils.DataFile;
import lmu.utils.DataHeader;
import lmu.utils.DataTable;
import lmu.utils.LogConfig;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.ReflectedObject;
import lmu.utils.SimpleOptionParser;

public class PagedDataTable extends JPanel {

    PagingHeader header;
    DataTable data;
    PagedDataTableModel table;
    JTable jtable;

    // no-op sorter: sorting is done by the model via header clicks
    public class PDSorter extends TableRowSorter {

        /**
         * Builds on the outer table model field, so it can only be created after the constructor
         * has assigned that field.
         */
        public PDSorter() {
            super(table);
        }

        /**
         * Left empty so the sorter itself does not reorder rows; ordering comes from the model
         * when MouseHandler calls DTHeaderRenderer.sort.
         */
        public void toggleSortOrder(int column) {

        }
        public void sort() {

        }
    }

    /**
     * Receives the row object when the selection moves to a different row; PagedDataTable calls
     * the registered handlers in the order they were added.
     */
    public interface DataDetailHandler {
        public void selectData(ObjectGetter data);
    }
    public PagedDataTableModel getModel() {return table;}

    static Icon SORTED_UP = UIManager.getIcon("Table.ascendingSortIcon");
    static Icon SORTED_DOWN = UIManager.getIcon("Table.descendingSortIcon");

    LinkedList<DataDetailHandler> detail_handlers = new LinkedList<>();

    public void addDetailHandler(DataDetailHandler dh) {detail_handlers.add(dh);}
    public void removeDetailHandler(DataDetailHandler dh) {detail_handlers.remove(dh);}


    /**
     * Header renderer that also keeps the column's sort state: sorted is null while unsorted, true
     * for the ascending icon and false for the descending one; index is the data column index
     * handed to the model.
     */
    class DTHeaderRenderer extends DefaultTableCellRenderer {

        Boolean sorted = null;
        int index = 0;

        public DTHeaderRenderer(int index) {
            this.index = index;
            setHorizontalAlignment(SwingConstants.CENTER);
            setHorizontalTextPosition(SwingConstants.LEFT);
            setVerticalAlignment(SwingConstants.BOTTOM);
            setOpaque(false);

        }


        @Override
        public Component getTableCellRendererComponent(JTable table, Object value,
                                                       boolean isSelected, boolean hasFocus, int row, int column) {
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            JTableHeader tableHeader = table.getTableHeader();
            if (tableHeader != null) {
                setForeground(tableHeader.getForeground());
            }
            setIcon(getIcon(table, column));
            setBorder(UIManager.getBorder("TableHeader.cellBorder"));
            return this;
        }

        protected Icon getIcon(JTable table, int column) {
            if (sorted == null) return null;
            return sorted?SORTED_UP:SORTED_DOWN;

        }

        /**
         * Lets the model flip its order for this column and stores the direction it reports;
         * MouseHandler first resets every renderer to null so only the clicked column shows an
         * icon.
         */
        public void sort() {
            sorted = table.toggleSortOrder(index);
        }
    }

    /**
     * DefaultTableCellRenderer calls setValue for each cell, so the text comes from the data
     * column's own formatting; index points into the full header list, not the view position.
     */
    class DTCellRenderer extends DefaultTableCellRenderer {

        int index = 0;

        public DTCellRenderer(int index) {
            this.index = index;
        }


        public void setValue(Object value) {
            setText(data.header.headers.get(index).getFormatted(value));
        }
    }

    JLabel filterInfo = new JLabel("unfiltered");
    JTextField filterText = new JTextField();
    JCheckBox clearCB = new JCheckBox();
    JButton filtButton = new JButton("filter");
    JButton clearButton = new JButton("clear");
    JButton exportButton = new JButton("exportCSV");
    Vector<DTHeaderRenderer> headers = new Vector<>();
    ObjectGetter _selected = null;

    public void exportCSV() {
        JFileChooser chooser = new JFileChooser();
        int option = chooser.showSaveDialog(this);
        if (option!=JFileChooser.APPROVE_OPTION) return;
        data.writeCSV(chooser.getSelectedFile());
    }

    public void clear() {
        data.clearFilter();
        filterInfo.setText("unfiltered");
    }

    /**
     * Blank text clears the filter. Otherwise quickFilter gets the expression and the clear
     * checkbox state; if it throws, the message is shown in a dialog and the label is still set to
     * the filtered and total counts, e.g. filtered: 12/300.
     */
    public void filter() {

        String trimmed = filterText.getText().trim();
        if (trimmed.length()==0) {
            data.clearFilter();
            filterInfo.setText("unfiltered");
            return ;
        }
        try {
            data.quickFilter(trimmed,clearCB.isSelected());
        } catch (Exception e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(this,"error at filter: "+e.getMessage());
        }
        filterInfo.setText(String.format("filtered: %d/%d",data.getFilteredSize(),data.getSize()));
    }

    public void setFilter(String s) {
        filterText.setText(s);
        filter();
    }


    /**
     * Splits the text at the caret, puts s there and moves the caret just past it; text xy with
     * the caret at 1 and s = Q becomes xQy with the caret at 2.
     */
    void insertIntoFilter(String s) {
        String prefix = filterText.getText().substring(0,filterText.getCaretPosition());
        String suffix = filterText.getText().substring(filterText.getCaretPosition());
        prefix+=s;
        filterText.setText(prefix+suffix);
        filterText.setCaretPosition(prefix.length());
        filterText.requestFocus();
    }
    class MouseHandler extends MouseAdapter {


        /**
         * A control double click adds a ${name} reference at the caret; a plain single click
         * clears every header's sort icon and sorts by the clicked column. A click beside all
         * columns gives -1 and is ignored.
         */
        public void headerClicked(MouseEvent evt) {
            JTable table = ((JTableHeader)evt.getSource()).getTable();
            TableColumnModel colModel = table.getColumnModel();
            int index = colModel.getColumnIndexAtX(evt.getX());
            if (index==-1) return;

            // visible_headers and headers are both filled in column-model order by the
            // constructor, so the model index of the clicked column picks the matching entry in
            // each, also after the user dragged columns around.
            index = table.convertColumnIndexToModel(index);
            String name = visible_headers.get(index).getName();

            if (evt.getClickCount()==2 && evt.isControlDown()) {
                insertIntoFilter("${"+name+"}");
            }

            if (evt.getClickCount()==1 && !evt.isControlDown()) {
                for(DTHeaderRenderer dth: headers) dth.sorted=null;
                DTHeaderRenderer dth = headers.get(index);
                dth.sort();
                return;
            }

        }

        /**
         * For body cells only a control click acts, turning the cell into a filter condition:
         * string values become ${name} ~ value, others ${name}==value, e.g. ${age}==42.
         */
        public void mouseClicked(MouseEvent evt) {

            if (evt.getSource() instanceof JTableHeader) {
                headerClicked(evt);
                return;
            }

            int row = jtable.rowAtPoint(evt.getPoint());
            int col = jtable.convertColumnIndexToModel(jtable.columnAtPoint(evt.getPoint()));

            if (row >= 0 && row<=data.getFilteredSize()) {

                Object obj = visible_headers.get(col).get(table.getValueAt(row,col));

                String headername = visible_headers.get(col).getName();

                if (evt.isControlDown()) {
                    if (obj instanceof String)
                        insertIntoFilter("${"+headername+"} ~ "+obj);
                    else insertIntoFilter("${"+headername+"}=="+obj);
                    return;
                }

            }
        }
    }

    /**
     * Captured once by the constructor and used to map model column indexes to headers for names
     * and values.
     */
    Vector<DataHeader> visible_headers = null;

    MouseHandler mouseHandler = new MouseHandler();
    JMenuBar menu = new JMenuBar();
    JPanel controlPanel = new JPanel();
    JScrollPane jcsp = new JScrollPane(controlPanel);

    /**
     * Creates the model, paging header and JTable first because PDSorter and the column setup
     * depend on them; then stacks, top to bottom, the menu bar, the paging header, the scrollable
     * control panel, the filter bar and the table.
     */
    public PagedDataTable(DataTable dt) {
        data = dt;

        table = new PagedDataTableModel(dt);
        header = new PagingHeader(table);
        jtable = new JTable(table);
        jtable.setAutoCreateRowSorter(true);
        jtable.setCellSelectionEnabled(true);
        jtable.setRowSelectionAllowed(true);

        ListSelectionModel cellSelectionModel = jtable.getSelectionModel();
        cellSelectionModel.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Single selection only. A row whose object is the same instance as the last selected one
        // is skipped, so repeated events for one row notify handlers once; an empty selection just
        // forgets the row without calling handlers.
        cellSelectionModel.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {

                int[] selectedRow = jtable.getSelectedRows();

                if (selectedRow != null && selectedRow.length !=0) {

                    if (_selected == table.getRowObject(selectedRow[0])) return;

                    System.out.println(e);
                    System.out.printf("selected : %d\n",selectedRow[0]);
                    _selected = (ObjectGetter) table.getRowObject(selectedRow[0]);


                    System.out.println("infos: "+_selected.getInfos());

                    for(DataDetailHandler ddh: detail_handlers) ddh.selectData(_selected);
                }
                else {
                    _selected = null;
                }
            }
        });

        // Replaces the automatically created sorter with the no-op one, leaving ordering to header
        // clicks.
        PDSorter pds = new PDSorter();
        jtable.setRowSorter(pds);


        setLayout(new BoxLayout(this,BoxLayout.Y_AXIS));

        JPanel menuPanel = new JPanel();
        menuPanel.setLayout(new FlowLayout());
        add(menuPanel);
        menuPanel.add(menu);
        add(header);

        JScrollPane jsp;
        JPanel filterPanel = new JPanel();
        filterText.setColumns(80);

        ReflectedObjectListener filter_listener = new ReflectedObjectListener(new ReflectedObject("filter()"),this);
        filterText.addActionListener(filter_listener);
        filtButton.addActionListener(filter_listener);
        clearButton.addActionListener(new ReflectedObjectListener(new ReflectedObject("clear()"),this));
        exportButton.addActionListener(new ReflectedObjectListener(new ReflectedObject("exportCSV()"),this));

        filterPanel.add(filterInfo);
        filterPanel.add(exportButton);
        filterPanel.add(filtButton);
        filterPanel.add(clearButton);
        clearCB.setSelected(true);
        clearCB.setText("clear");
        filterPanel.add(clearCB);
        filterPanel.add(filterText);

        jsp = new JScrollPane(filterPanel);
        Dimension d = filterPanel.getPreferredSize();
        // The filter bar's scroll pane is made 20 px larger than its contents in each direction.
        jsp.setPreferredSize(new Dimension((int)d.getWidth()+20,(int)d.getHeight()+20));


        add(jcsp);

        add(jsp);

        jsp = new JScrollPane(jtable);
        add(jsp);


        TableColumnModel tcm = jtable.getTableHeader().getColumnModel();

        visible_headers = dt.header.getVisibleHeaders();
        int font_width = 11;
        // Column i of the column model is paired with visible header i, so the model is expected
        // to list exactly the visible headers in that order. Width is 11 px per character of the
        // longest of the name and sampled values, at least 40: a header id with values up to 8
        // characters gets 88 px.
        for(int i=0;i<tcm.getColumnCount();i++) {
            TableColumn tc = tcm.getColumn(i);

            DataHeader dh = visible_headers.get(i);
            int prefwidth = Math.max(40,dh.getName().length()*font_width);
            // calc pref width from the first 100 entries
            for(int j=0;j<100 && j<dt.getSize();j++) {
                int cl = dh.getFormatted(dt.getDataAt(j)).length();
                prefwidth = Math.max(prefwidth,cl*font_width);
            }
            tc.setPreferredWidth(prefwidth);
            DTCellRenderer dtc = new DTCellRenderer(dh.col_index);
            tc.setCellRenderer(dtc);

            DTHeaderRenderer dth = new DTHeaderRenderer(dh.col_index);
            headers.add(dth);
            tc.setHeaderRenderer(dth);

            tc.setHeaderValue(dh.getName());

        }

        // With auto resize off the computed widths hold and the table scrolls sideways instead of
        // squeezing columns.
        jtable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);


        // One handler serves header and body; mouseClicked tells them apart by the event source.
        jtable.getTableHeader().addMouseListener(mouseHandler);
        jtable.addMouseListener(mouseHandler);
    }


    public JPanel getControlPanel() {return controlPanel;}
    /**
     * Clearing the fixed preferred size first lets getPreferredSize measure the layout again
     * including the new panel; otherwise it would report the previous fixed size.
     */
    public void addControl(JPanel jp) {
        controlPanel.add(jp);
        controlPanel.setPreferredSize(null);
        Dimension d = controlPanel.getPreferredSize();
        // The control panel's preferred size is its content's plus 20 px; updateUI then refreshes
        // the scroll pane.
        controlPanel.setPreferredSize(new Dimension((int)d.getWidth()+20,(int)d.getHeight()+20));
        jcsp.updateUI();
    }

    public static abstract class DataDetailView extends JPanel implements DataDetailHandler {
        abstract public void selectData(ObjectGetter data);
    };

    /**
     * Lists every header, visible or not, as name = formatted value for the selected row; before
     * the first selection it shows a single no selection label.
     */
    public static class DefaultDetailView extends DataDetailView {
        JLabel info = new JLabel("no selection");
        DataTable dt;
        Vector<JLabel> comps = new Vector<>();
        BoxLayout layout = null;

        public DefaultDetailView(DataTable dt) {
            this.dt = dt;
            setLayout(layout = new BoxLayout(this, BoxLayout.Y_AXIS));
            addLabel("no selection");
        }

        void addLabel(String l,Object ... data) {
            JLabel jl = new JLabel(String.format(l,data));
            comps.add(jl);
            add(jl);
        }

        /**
         * Removes the labels of the previous selection, rebuilds them from the header list and
         * revalidates so the panel lays out the new labels.
         */
        public void selectData(ObjectGetter data) {

            ObjectGetter.apply(comps, jl->remove(jl));
            comps.clear();

            setLayout(layout = new BoxLayout(this, BoxLayout.Y_AXIS));

            for(DataHeader dh: dt.header.headers) {
                addLabel("%s = %s\n",dh.getName(),dh.getFormatted(data));
            }
            revalidate();
        }
    }

    /**
     * Window around a PagedDataTable that lets callers add menus to the table's menu bar and
     * labelled input boxes or buttons to its control panel.
     */
    public static  class MJFrame extends MultiFrameWindow {
        PagedDataTable pdt;

        public MJFrame(PagedDataTable pdt) {
            this.pdt=pdt;
        }

        public DataTable getDataTable() { return pdt.data;}
        public JMenu addJMenu(String name) {
            JMenu jm = new JMenu(name);
            pdt.menu.add(jm);
            return jm;
        }

        <A> JTextField  check_and_handle(JTextField jt, ObjectGetter.MapGetter<String,String> checker, ObjectGetter.MapGetter<String,A> mg, ObjectGetter.Handler<A> handler) {
            // When the field fires its action, the checker, if any, turns the text into an error
            // message or null; an error is shown in a dialog and the handler is skipped, otherwise
            // mg converts the text and the handler gets the result.
            jt.setAction(new LambdaListener(()->{
                if (checker!=null) {
                    String error = checker.get(jt.getText());

                    if (error!=null) {
                        JOptionPane.showMessageDialog(null,error);
                        return;
                    }
                }
                handler.handle(mg.get(jt.getText()));
            }));
            return jt;
        }

        public JTextField addControlBox(String label, int width, ObjectGetter.Handler<String> handler) {
            return addControlBox(label,width,null,a->a,handler);
        }
        /**
         * The checker parses once to validate and the converter parses again, so the handler only
         * sees text that parsed; 12a instead shows the label followed by expects an integer, got
         * >12a<.
         */
        public JTextField addControlIntBox(String label, int width, ObjectGetter.Handler<Integer> handler) {
            return addControlBox(label,width,a-> {
                try {
                    Integer.parseInt(a);
                    return null;
                } catch (Exception e) {
                    return label+" expects an integer, got >"+a+"<";
                }
            }, a->Integer.parseInt(a),handler);
        }
        public JTextField addControlTextBox(String label, int width, ObjectGetter.Handler<String> handler) {
            return addControlBox(label, width, null, a-> a, handler);
        }
        /**
         * The handler receives the button's own label, so one handler can serve several buttons.
         */
        public void addControlBt(String label, ObjectGetter.Handler<String> handler) {
            JPanel jp = new JPanel();
            JButton jb = new JButton(label);
            jb.addActionListener(e->handler.handle(label));
            jp.add(jb);
            getTable().addControl(jp);
        }

        public JTextField addControlDblBox(String label, int width, ObjectGetter.Handler<Double> handler) {
            return addControlBox(label, width, a-> {
                try {
                    Double.parseDouble(a);
                    return null;
                } catch (Exception e) {
                    return label+" expects a double value, got >"+a+"<";
                }
            }, a-> Double.parseDouble(a), handler);
        }

        public <A> JTextField addControlBox(String label, int width, ObjectGetter.MapGetter<String,String> checker, ObjectGetter.MapGetter<String,A> mg, ObjectGetter.Handler<A> handler) {
            JPanel jp = new JPanel();
            jp.add(new JLabel(label));
            JTextField jt = new JTextField();
            jt.setColumns(width);
            jp.add(jt);
            getTable().addControl(jp);

            return check_and_handle(jt,checker,mg,handler);
        }

        public PagedDataTable getTable() {
            return pdt;
        }

        /**
         * Wraps the handler in a MenuDetailHandler that is registered for selections and only
         * remembers the latest row; choosing the item passes that row on and does nothing before
         * any row was selected. A null parent puts the item straight on the menu bar.
         */
        public MJFrame addMenu(JMenu parent, String name, DataDetailHandler handler) {

            JMenuItem jmi = new JMenuItem(name);
            if (parent==null) {
                pdt.menu.add(jmi);
            } else {
                parent.add(jmi);
            }

            MenuDetailHandler mdh = new MenuDetailHandler(handler);
            pdt.addDetailHandler(mdh);
            jmi.addActionListener(e->{mdh.run();});
            update();

            return this;
        }

        public MJFrame addMenu(String name, DataDetailHandler handler) {
            return addMenu(null, name, handler);
        }
    }

    /**
     * Reads the file into a new DataTable with a null separator and opens a frame for it; the
     * overload below passes a given separator instead.
     */
    public  static  MJFrame getDetailViewFrame(File csv, Container c, DataDetailHandler handler) {
        DataTable dt = new DataTable();
        dt.readDataFile(csv,true,true,null);
        return getDetailViewFrame(dt,c,handler);
    }

    public  static  MJFrame getDetailViewFrame(File csv, String separator, Container c, DataDetailHandler handler) {
        DataTable dt = new DataTable();
        dt.readDataFile(csv,true,true,separator);
        return getDetailViewFrame(dt,c,handler);
    }

    public static MJFrame getDetailViewFrame(DataTable data, Container c, DataDetailHandler handler) {
        return getDetailViewFrame(null,data,c,handler);
    }

    static class MenuDetailHandler implements DataDetailHandler {
        ObjectGetter data;
        DataDetailHandler action_handler;
        public MenuDetailHandler(DataDetailHandler dh) {
            action_handler = dh;
        }

        @Override
        public void selectData(ObjectGetter data) {
            this.data=data;
        }

        public void run() {
            if (data==null) return;
            action_handler.selectData(data);
        }
    }
    /**
     * Without a detail container a DefaultDetailView is created and registered for selections; a
     * given container is only shown, so it gets rows only if also passed as handler. Internal
     * frames are added with addFrame, other components with addFrameComponent.
     */
    public static MJFrame getDetailViewFrame(String title, DataTable data, Container c, DataDetailHandler handler) {

        PagedDataTable pdt = new PagedDataTable(data);
        MJFrame mfw = new MJFrame(pdt);
        if (title!=null) mfw.setTitle(title);

        mfw.addFrameComponent(pdt,"data table");

        if (c==null) {
            c = new DefaultDetailView(data);
            pdt.addDetailHandler((DefaultDetailView)c);
        }

        if (handler !=null) pdt.addDetailHandler(handler);

        if (c instanceof JInternalFrame) {
            mfw.addFrame((JInternalFrame)c,"details");
        } else {
            mfw.addFrameComponent(c,"details");

        }
        mfw.update();

        mfw.setPreferredSize(new Dimension(600,800));
        mfw.setVisible(true);

        return mfw;
    }

    public static void main(String[] args) {

        // Makes String.format and other locale-aware formatting follow UK conventions, such as a
        // dot as decimal separator.
        Locale.setDefault(Locale.UK);

        LogConfig lc = LogConfig.configureLog(null,true);

        SimpleOptionParser cmd = new SimpleOptionParser(
                "i","sep","headers","h","csv","peak","noheader","comment"
        );
        cmd.setFile("i");
        cmd.setSwitches("h","csv","noheader");
        cmd.setInt("peak");
        cmd.setOptional("headers","sep","peak","comment");
        if (!OptionParser.parseParams(args,true,false,true,new OptionParser[]{cmd,lc})) return;
        LogConfig.getLogger();

        String com = cmd.getOptionalValue("comment",null);
        HashSet<String> headers = cmd.getOptionalSet("headers",",",null);
        DataTable dt = new DataTable();
        if (com!=null) dt.setCommentSigns(com);

        // The words tab and space, in any letter case, stand for those characters as separator.
        String sep = cmd.getOptionalValue("sep",null);
        if (sep!=null && sep.equalsIgnoreCase("tab")) sep="\t";
        if (sep!=null && sep.equalsIgnoreCase("space")) sep=" ";

        // The h switch prints an overview of the file's headers and returns without opening a
        // window.
        if (cmd.isSet("h")) {
            DataFile.printHeaderOverview(cmd.getFile("i"),sep);
            return;
        }
        boolean gotheader = !cmd.isSet("noheader");

        dt.readDataFile(cmd.getFile("i"),cmd.isSet("csv"),gotheader,sep,cmd.getOptionalInt("peak",-1));
        // Headers missing from the comma separated headers option are hidden before the frame is
        // built, since the table constructor reads the visible headers only once.
        if (headers !=null) {
            for(String n: dt.header.getHeaderNames()) {
                if (headers.contains(n)) continue;

                DataHeader dh = dt.header.getHeader(n);
                if (dh==null) continue;
                dh.setVisible(false);
            }
        }

        MJFrame jf = getDetailViewFrame(dt,null,null);

        // Sample controls that print the parsed double and integer typed into them.
        jf.addControlDblBox("test1",10,a->{System.out.printf("%2.3f",a);});
        jf.addControlIntBox("test2",10,a->{System.out.printf("%d",a);});


        // Closing the window ends the program.
        jf.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
    }
}
